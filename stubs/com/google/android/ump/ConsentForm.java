// Stand-in for the consent service (not rebuilt here): a consent form that shows and is dismissed at once, marking consent obtained.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public void show(Activity act, OnConsentFormDismissedListener onDismissed) {
        ConsentInformation.setStatus(act, ConsentInformation.ConsentStatus.OBTAINED);
        if (onDismissed != null) {
            new Handler(Looper.getMainLooper()).post(() -> onDismissed.onConsentFormDismissed(null));
        }
    }
}
