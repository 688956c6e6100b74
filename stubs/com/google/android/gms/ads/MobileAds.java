// Stand-in for the ad service (not rebuilt here): initialisation reports a "ready" status; the app volume is only stored.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    public interface InitListener {
        void onInitializationComplete(Object status);
    }

    private static float appVolume = 1f;

    public static void a(Context c, InitListener l) {
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onInitializationComplete("ready"));
        }
    }

    public static void b(float volume) {
        appVolume = volume;
    }
}
