/*
 * Remembers owned products by product id, loading them from the preferences in the constructor and
 * writing the whole set back on every save. The methods are synchronized because the billing
 * listener and the screens reach the same Store through MainApplication.
 */
package com.norvavik.dalratix;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.model.Purchase;
import com.norvavik.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products the user owns, as billing reported them, kept as JSON in the preferences.
 */
public class Store {
    public static final String FULL_VERSION = "full_version";
    public static final String MIDI_EXPORT = "midi_export";
    private static final String KEY = "store.purchases";

    private final SharedPreferences mPrefs;
    /**
     * Keyed by product id, so a repeated product replaces its entry but keeps its first place in
     * the order.
     */
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

    public Store(Context context) {
        mPrefs = Options.getSharedPreferences(context);
        try {
            // Without a saved value the default empty array gives an empty store.
            JSONArray array = new JSONArray(mPrefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                Purchase p = new Purchase(array.getJSONObject(i));
                mPurchases.put(p.productId, p);
            }
        } catch (JSONException e) {
            Log.e("-- store: ", e.getMessage());
        }
    }

    public synchronized boolean isFullPurchased() {
        return mPurchases.containsKey(FULL_VERSION);
    }

    public synchronized boolean isMidiPurchased() {
        return mPurchases.containsKey(MIDI_EXPORT);
    }

    /**
     * Adds the purchases to the ones already owned; an update delivers only those of one flow.
     */
    public synchronized void save(List<Purchase> purchases) {
        JSONArray array = new JSONArray();
        try {
            // Existing entries are never removed here; the new list only adds or replaces.
            for (Purchase p : purchases) mPurchases.put(p.productId, p);
            for (Purchase p : mPurchases.values()) array.put(p.toJson());
        } catch (JSONException e) {
            Log.e("-- store: ", e.getMessage());
        }
        // The merged set is written back, not just the new list; apply writes in the background.
        mPrefs.edit().putString(KEY, array.toString()).apply();
    }
}
