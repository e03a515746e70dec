/*
 * Stand-in for Google Mobile Ads, which no package registry serves here: only the members that
 * BaseActivity calls. No ad ever loads; every load fails with a "no fill" error.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
