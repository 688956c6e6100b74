// Stand-in for the ad service (not rebuilt here): initialisation reports a "ready" status; setting the app volume has no effect here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    public interface InitListener {
        void onInitializationComplete(Object status);
    }

    public static void a(Context c, InitListener l) {
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onInitializationComplete("ready"));
        }
    }

    public static void b(float volume) {
    }
}
