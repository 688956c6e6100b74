// Stand-in for the ad service (not rebuilt here): interstitial load callback with no-op methods.
package com.google.android.gms.ads.interstitial;

import ads.AdLoadError;

public abstract class InterstitialAdLoadCallback {

    public void onAdFailedToLoad(AdLoadError e) {
    }

    public void onAdLoaded(InterstitialAd ad) {
    }
}
