// Stand-in for the ad service (not rebuilt here): a rewarded ad; load succeeds unless loadErrorCode is set, show reports shown then dismissed.
package adreward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import adcore.AdScreenCallback;
import ads.AdLoadError;

public class RewardAd {

    /** When non-zero, load fails with this code (tests set and reset it). */
    public static int loadErrorCode = 0;

    private AdScreenCallback callback;

    public static void load(Activity a, String unitId, AdRequest request, RewardAdLoadListener l) {
        final int code = loadErrorCode;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code != 0) {
                l.onLoadFailed(new AdLoadError(code));
            } else {
                l.onLoaded(new RewardAd());
            }
        });
    }

    public void setScreenCallback(AdScreenCallback cb) {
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
