// Stand-in for the ad service (not rebuilt here): an interstitial ad; load succeeds, show reports shown then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import adcore.AdScreenCallback;

public class InterstitialAd {

    private AdScreenCallback callback;

    public static void load(Context c, String unitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Load here always succeeds on the main looper; the real InterstitialAd.load can report a
        // failure instead.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(AdScreenCallback cb) {
        callback = cb;
    }

    public void show(Activity a) {
        final AdScreenCallback cb = callback;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                cb.onShown();
                cb.onDismissed();
            });
        }
    }
}
