package apps.syrupy.musicstoptimer;

import R1.c_2;
import R1.d_2;
import R1.e_2;
import R1.f_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import x0.g_2;

/**
 * Cached consent in "eucookie": 0 allows no ads, 1 only non-personalized ads, 2 personalized ads.
 */
abstract class ConsentHelper
{
    private static c_2 consentInformation;

    public static g_2 buildAdRequest(final Context c) {
        final g_2 req = new g_2.a_2().g();

        return req;
    }

    /**
     * Needs consent info from this process, a true b(), headroom under AdClickLimiter, and a
     * stored eucookie of 1 or 2.
     */
    public static boolean canShowAds(final Context c) {
        if (consentInformation == null) {
            return false;
        }

        if (!consentInformation.b()) {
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

    /**
     * isConsentSupported always returns true, so these reduce to the stored eucookie.
     */
    public static boolean canRequestPersonalizedAds(final Context c) {
        if (!isConsentSupported(c)) {
            return true;
        }

        return isEuCookieAccepted(c);
    }

    public static boolean canRequestNonPersonalizedAds(final Context c) {
        if (!isConsentSupported(c)) {
            return true;
        }

        return isEuCookieRejected(c);
    }

    /**
     * Any stored value but 1, including the default 0, needs the form.
     */
    public static boolean isConsentFormNeeded(final Context a) {
        return getUmpConsentStatus(a) != 1;
    }

    private static int getEuCookie(final Context c) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        return p.getInt("eucookie", 0);
    }

    private static d_2 buildConsentRequest(final Activity a) {
        final d_2 req = new d_2.a_2()
                .b(false)
                .a();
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

    private static void loadConsentForm(final Activity a, final R1.b_2.a_2 l) {
        final f_2.b_2 ci = new ConsentInfoListener(a, l);

        final f_2.a_2 cu = new ConsentErrorListener(a);

        f_2.c(a, ci, cu);
    }

    private static void onConsentError(final Activity a, final e_2 e) {
        showConsentError(a);
    }

    private static void onConsentFormLoaded(final Activity a, final R1.b_2.a_2 l) {
        f_2.b(a, l);
        saveConsentStatus(a);
    }

    /**
     * Values outside 0 to 2 are dropped, so the checks above always see a known value.
     */
    private static void saveEuCookie(final Context c, final int i) {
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

    /**
     * Replaces the cached consent info. On success the form is loaded for l; errors only show a
     * toast.
     */
    public static void requestConsent(final Activity a, final R1.b_2.a_2 l) {
        consentInformation = f_2.a(a);
        consentInformation.a(a,
                buildConsentRequest(a),
                () -> loadConsentForm(a, l),
                error -> onConsentError(a, error));
    }

    /**
     * Unlike requestConsent, errors go to the caller's err.
     */
    public static void requestConsentAndShow(final Activity a, final R1.b_2.a_2 l, final c_2.a_2 err) {
        consentInformation = f_2.a(a);
        consentInformation.a(a,
                buildConsentRequest(a),
                () -> onConsentFormLoaded(a, l),
                err);
    }

    public static void showConsentError(final Activity a) {
        Toast.makeText(a, a.getText(2131820868), Toast.LENGTH_LONG).show();
    }

    /**
     * Status 1 or 3 stores eucookie 1; anything else stores 0, which blocks ads. This never writes
     * 2.
     */
    public static void saveConsentStatus(Activity a) {
        c_2 i = consentInformation;
        if (i != null) {
            saveUmpConsentValue(a, i.c());
            if (consentInformation.c() != 1
                    && consentInformation.c() != 3) {
                saveEuCookie(a, 0);
            } else {
                saveEuCookie(a, 1);
            }
        }
    }
}
