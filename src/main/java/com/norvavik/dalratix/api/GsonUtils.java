/*
 * Parses JSON into a given class with a fresh Gson.
 */
package com.norvavik.dalratix.api;

import com.google.gson.Gson;

public class GsonUtils {
    public static <T> T fromJson(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }
}
