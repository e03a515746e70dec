/*
 * Stand-in for Google Mobile Ads, which no package registry serves here: only the members that
 * BaseActivity calls. No ad ever loads; every load fails with a "no fill" error.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
