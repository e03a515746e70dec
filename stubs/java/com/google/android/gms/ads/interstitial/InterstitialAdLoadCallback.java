/*
 * Stand-in for Google Mobile Ads, which no package registry serves here: only the members that
 * BaseActivity calls. No ad ever loads; every load fails with a "no fill" error.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
