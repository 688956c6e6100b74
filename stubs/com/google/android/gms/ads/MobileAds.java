// Stand-in for the ad service (not rebuilt here): initialisation reports a status; setting the app volume has no effect here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context c, OnInitializationCompleteListener l) {
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onInitializationComplete(new InitializationStatus() { }));
        }
    }

    public static void setAppVolume(float volume) {
    }
}
