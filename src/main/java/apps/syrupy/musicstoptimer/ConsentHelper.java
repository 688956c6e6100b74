/*
 * Runs Google's User Messaging Platform consent flow and turns its result into two stored
 * preferences, umpconsentvalue and eucookie, which decide whether ads may be requested. Both
 * request methods refresh the static consentInformation before a form is loaded or shown.
 * saveConsentStatus then copies the resulting status into preferences. canShowAds returns false
 * until one of those requests has run in the current process.
 */
package apps.syrupy.musicstoptimer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

abstract class ConsentHelper
{
    /**
     * Replaced on every request call and read by canShowAds and saveConsentStatus; null until the
     * first request in this process.
     */
    private static ConsentInformation consentInformation;

    public static AdRequest buildAdRequest(final Context c) {
        final AdRequest req = new AdRequest.Builder().build();

        return req;
    }

    /**
     * Needs consent info from this process, canRequestAds(), headroom under AdClickLimiter, and a
     * stored eucookie of 1 or 2.
     */
    public static boolean canShowAds(final Context c) {
        if (consentInformation == null) {
            return false;
        }

        if (!consentInformation.canRequestAds()) {
            return false;
        }

        if (!AdClickLimiter.isUnderDailyLimit(c)) {
            return false;
        }

        if (!canRequestNonPersonalizedAds(c)
                && !canRequestPersonalizedAds(c)) {
            return false;
        }

        return true;
    }

    public static boolean canRequestPersonalizedAds(final Context c) {
        if (!isConsentSupported(c)) {
            return true;
        }

        // With isConsentSupported returning true, eucookie 2 allows personalized ads and 1 allows
        // non-personalized ones; the default 0 allows neither, which makes canShowAds false.
        return isEuCookieAccepted(c);
    }

    public static boolean canRequestNonPersonalizedAds(final Context c) {
        if (!isConsentSupported(c)) {
            return true;
        }

        return isEuCookieRejected(c);
    }

    public static boolean isConsentFormNeeded(final Context a) {
        // Any stored value other than 1 reports the form as needed, including the default 0 when
        // nothing has been saved yet.
        return getUmpConsentStatus(a) != 1;
    }

    private static int getEuCookie(final Context c) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        return p.getInt("eucookie", 0);
    }

    private static ConsentRequestParameters buildConsentRequest(final Activity a) {
        // Marks the user as not under the age of consent; no other parameters are set.
        final ConsentRequestParameters req = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        return req;
    }

    private static int getUmpConsentStatus(final Context c) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        return p.getInt("umpconsentvalue", 0);
    }

    private static boolean isEuCookieAccepted(final Context c) {
        return getEuCookie(c) == 2;
    }

    private static boolean isEuCookieRejected(final Context c) {
        return getEuCookie(c) == 1;
    }

    private static boolean isConsentSupported(final Context c) {
        return true;
    }

    private static void loadConsentForm(final Activity a, final ConsentForm.OnConsentFormDismissedListener l) {
        final UserMessagingPlatform.OnConsentFormLoadSuccessListener ci = new ConsentInfoListener(a, l);

        final UserMessagingPlatform.OnConsentFormLoadFailureListener cu = new ConsentErrorListener(a);

        UserMessagingPlatform.loadConsentForm(a, ci, cu);
    }

    private static void onConsentError(final Activity a, final FormError e) {
        // The FormError is dropped; only the generic consent_error text is shown.
        showConsentError(a);
    }

    private static void onConsentFormLoaded(final Activity a, final ConsentForm.OnConsentFormDismissedListener l) {
        // The form is shown only if the platform still requires it, and saveConsentStatus runs as
        // soon as this call returns rather than from the dismissal listener.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(a, l);
        saveConsentStatus(a);
    }

    private static void saveEuCookie(final Context c, final int i) {
        // Values outside 0 to 2 are dropped without writing; commit makes this write synchronous,
        // whereas saveUmpConsentValue uses apply.
        if (i != 0 && i != 1 && i != 2) {
            return;
        }

        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        final Editor e = p.edit();
        e.putInt("eucookie", i);
        e.commit();
    }

    private static void saveUmpConsentValue(final Context c, final int i) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        final Editor e = p.edit();
        e.putInt("umpconsentvalue", i);
        e.apply();
    }

    public static void requestConsent(final Activity a, final ConsentForm.OnConsentFormDismissedListener l) {
        consentInformation = UserMessagingPlatform.getConsentInformation(a);
        // On success the form is loaded and shown through ConsentInfoListener, which reports
        // dismissal to l; on failure a toast is shown.
        consentInformation.requestConsentInfoUpdate(a,
                buildConsentRequest(a),
                () -> loadConsentForm(a, l),
                error -> onConsentError(a, error));
    }

    public static void requestConsentAndShow(final Activity a, final ConsentForm.OnConsentFormDismissedListener l, final ConsentInformation.OnConsentInfoUpdateFailureListener err) {
        consentInformation = UserMessagingPlatform.getConsentInformation(a);
        // Unlike requestConsent, failures go to the caller's listener and no toast is shown.
        consentInformation.requestConsentInfoUpdate(a,
                buildConsentRequest(a),
                () -> onConsentFormLoaded(a, l),
                err);
    }

    public static void showConsentError(final Activity a) {
        Toast.makeText(a, a.getText(R.string.consent_error), Toast.LENGTH_LONG).show();
    }

    public static void saveConsentStatus(Activity a) {
        ConsentInformation i = consentInformation;
        // Does nothing until a request method has set consentInformation in this process.
        if (i != null) {
            // The raw status integer goes to umpconsentvalue; NOT_REQUIRED or OBTAINED stores
            // eucookie 1 and any other status stores 0, so after consent is obtained
            // canRequestNonPersonalizedAds returns true.
            saveUmpConsentValue(a, i.getConsentStatus());
            if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED
                    && consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) {
                saveEuCookie(a, 0);
            } else {
                saveEuCookie(a, 1);
            }
        }
    }
}
