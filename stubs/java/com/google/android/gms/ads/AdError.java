/*
 * Stand-in for Google Mobile Ads, which no package registry serves here: only the members that
 * BaseActivity calls. No ad ever loads; every load fails with a "no fill" error.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "AdError " + mCode + ": " + mMessage;
    }
}
