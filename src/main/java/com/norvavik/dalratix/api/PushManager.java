/*
 * Keeps a push registration id cached in a private preference file, together with the app version
 * code it was stored under. register loads the cached id and, when none is usable, starts a
 * background thread that runs registerGcm. setId takes a new id, keeps it in memory and stores it
 * with the current version code. Both storage helpers read mContext, so register has to run before
 * setId is given a new id.
 */
package com.norvavik.dalratix.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavik.dalratix.Utils;
import com.norvavik.utils.Log;

public class PushManager {
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final String PROPERTY_REG_ID = "REG_ID";
    private static final String PROPERTY_APP_VERSION = "VERSION";
    /**
     * Set only by register; getRegistrationId and storeRegistrationId both read preferences
     * through this context.
     */
    Context mContext;
    String mId = "";

    public String getId() {
        return mId;
    }

    public void register(Context context) {
        mContext = context;
        // This is empty when no id is stored or when the stored id belongs to another version
        // code.
        mId = getRegistrationId();
        if (mId.isEmpty()) {
            new Thread(new Runnable() {
                public void run() {
                    registerGcm();
                }
            }).start();
        }
    }

    public void setId(String id) {
        Log.d("-- setRegistrationId: ", id);
        // Null ids and the id already held are ignored, so preferences are written only when the
        // id changes.
        if (id != null && !mId.equals(id)) {
            mId = id;
            storeRegistrationId();
        }
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
    }

    private void registerGcm() {
    }

    private String getRegistrationId() {
        SharedPreferences prefs = getPreferences(mContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // With MIN_VALUE as the default, an id saved without a version never matches and is
        // dropped.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utils.getVersionCode();
        // recreate the registration if app version changed
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private void storeRegistrationId() {
        SharedPreferences prefs = getPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, mId);
        editor.putInt(PROPERTY_APP_VERSION, Utils.getVersionCode());
        editor.apply();
    }
}
