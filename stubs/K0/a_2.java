// Stand-in for the ad service (not rebuilt here): an interstitial ad; load succeeds, show reports shown then dismissed.
package K0;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import adcore.AdScreenCallback;
import x0.g_2;

public class a_2 {

    private AdScreenCallback callback;

    public static void b(Activity a, String unitId, g_2 request, b_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.b(new a_2()));
    }

    public void c(AdScreenCallback cb) {
        callback = cb;
    }

    public void e(Activity a) {
        final AdScreenCallback cb = callback;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                cb.onShown();
                cb.onDismissed();
            });
        }
    }
}
