// Stand-in for the consent service (not rebuilt here): consent information kept per app in SharedPreferences (2 = required, 3 = obtained).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    static final String PREFS = "consent_stand_in";
    static final String KEY_STATUS = "status";

    public interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    private final Context context;

    public ConsentInformation(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void requestConsentInfoUpdate(Activity act, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        // Always succeeds and never calls onFailure; the real update contacts the consent service
        // and can fail. The status defaults to REQUIRED here, where the real one starts as
        // UNKNOWN.
        if (onSuccess != null) {
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public int getConsentStatus() {
        return getStatus(context);
    }

    static int getStatus(Context c) {
        return c.getSharedPreferences(PREFS, 0).getInt(KEY_STATUS, ConsentStatus.REQUIRED);
    }

    static void setStatus(Context c, int status) {
        c.getSharedPreferences(PREFS, 0).edit().putInt(KEY_STATUS, status).apply();
    }
}
