/*
 * Immutable purchase record that converts to and from a JSON object using the keys productId,
 * orderId, packageName, purchaseTime and token, so toJson output reads back through the JSON
 * constructor.
 */
package com.norvavik.dalratix.model;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    @Nonnull
    public final String productId;
    public final String orderId;
    public final String packageName;
    public final long time;
    @Nonnull public final String token;

    public Purchase(
            @Nonnull String productId,
            String orderId,
            String packageName,
            long time,
            @Nonnull String token
    ) {
        this.productId = productId;
        this.orderId = orderId;
        this.packageName = packageName;
        this.time = time;
        this.token = token;
    }

    public Purchase(@Nonnull JSONObject object) throws JSONException {
        // getString and getLong throw JSONException when productId or purchaseTime is absent,
        // while orderId, packageName and token fall back to empty strings, which keeps token
        // non-null.
        productId = object.getString("productId");
        orderId = object.optString("orderId");
        packageName = object.optString("packageName");
        time = object.getLong("purchaseTime");
        token = object.optString("token", "");
    }

    @Nonnull
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("productId", productId);
        object.put("orderId", orderId);
        object.put("packageName", packageName);
        object.put("purchaseTime", time);
        object.put("token", token);
        return object;
    }
}
