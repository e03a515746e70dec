/*
 * Holds the server reply's success field, filled in by Gson.
 */
package com.norvavik.dalratix.model;

import com.google.gson.annotations.SerializedName;

public class GmResponse {

    @SerializedName("success")
    private Integer success = null;

    public int getSuccess() {
        return success;
    }
}
