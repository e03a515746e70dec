/*
 * Turns billing purchases into model purchases for the Store, dropping any not yet in the
 * PURCHASED state, such as pending ones.
 */
package com.norvavik.dalratix;

import com.norvavik.dalratix.model.Purchase;

import java.util.ArrayList;
import java.util.List;

public class StoreUtils {
    /**
     * One model purchase for each product of each completed billing purchase.
     */
    public static List<Purchase> convert(List<com.android.billingclient.api.Purchase> purchases) {
        List<Purchase> result = new ArrayList<>();
        if (purchases == null) return result;
        for (com.android.billingclient.api.Purchase p : purchases) {
            if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) continue;
            // A purchase covering two products yields two entries that share its order id,
            // package, time and token.
            for (String product : p.getProducts()) {
                result.add(new Purchase(product, p.getOrderId(), p.getPackageName(),
                        p.getPurchaseTime(), p.getPurchaseToken()));
            }
        }
        return result;
    }
}
