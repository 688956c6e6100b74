// Stand-in for the consent service (not rebuilt here): platform entry point; loading gives a form, showing dismisses it at once with consent obtained.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public static ConsentInformation getConsentInformation(Context c) {
        return new ConsentInformation(c);
    }

    public static void loadAndShowConsentFormIfRequired(Activity act, ConsentForm.OnConsentFormDismissedListener onDismissed) {
        new ConsentForm().show(act, onDismissed);
    }

    public static void loadConsentForm(Context c, OnConsentFormLoadSuccessListener onLoaded, OnConsentFormLoadFailureListener onFailure) {
        if (onLoaded != null) {
            new Handler(Looper.getMainLooper()).post(() -> onLoaded.onConsentFormLoadSuccess(new ConsentForm()));
        }
    }
}
