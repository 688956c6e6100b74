/*
 * Robolectric tests for the main screen's options menu, the Options dialog and the pages it leads
 * to, the rate prompt driven by completion_qty, the consent values stored in preferences, and ad
 * gating by daily clicks and the int_count counter. Each test launches MainActivity from the
 * launcher intent and idles the main looper so that dialogs and consent have settled. It then
 * reads results from preferences, the latest dialog or toast, and the next started activity. reset
 * clears the static ad and recreate flags and allows exact alarms.
 */
package apps.syrupy.musicstoptimer;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** The main screen's menu, dialogs, rate prompt, consent and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuAdsTest {
    /**
     * ID builds both the store URI tried first and the web address used as the fallback and as the
     * share text.
     */
    private static final String ID = "details?id=apps.syrupy.musicstoptimer", MARKET = "market://" + ID,
            WEB = "https://play.google.com/store/apps/" + ID;
    /**
     * Tests write this value to keep the rate prompt away, and expect it after a final answer.
     */
    private static final int OFF = Integer.MAX_VALUE; // rating disabled
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void reset() {
        StopTimerHelper.alarmScheduled = false;
        StopTimerHelper.setAdShowing(false);
        StopTimerHelper.setAdLoadPending(false);
        MainActivity.recreatePending = false;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        return c;
    }

    private MainActivity open() { return launch().get(); }

    private static Intent next(MainActivity a) { return shadowOf(a).getNextStartedActivity(); }

    private static void assertOpened(Class<?> screen, MainActivity a) {
        assertEquals(screen.getName(), next(a).getComponent().getClassName());
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static CharSequence title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void put(String key, int value) { prefs.edit().putInt(key, value).commit(); }

    @Test
    public void menuItems() {
        MainActivity a = open();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The third menu item is the rate action, and it is hidden on this launch.
        assertEquals(R.id.rate_action, menu.getItem(2).getItemId());
        assertFalse(menu.getItem(2).isVisible());

        shadowOf(a).clickMenuItem(R.id.settings_menu_button);
        assertOpened(SettingsActivity.class, a);
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(WEB, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.action_options);
        assertEquals("Options", "" + title());

        shadowOf(a).clickMenuItem(R.id.rate_action);
        assertEquals(MARKET, next(a).getDataString());
        // With activity checking on, nothing resolves the market URI and only the browser
        // registered for the web address can take the rate intent, so the fallback opens WEB.
        shadowOf(app).checkActivities(true); // no store app, only a browser
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        shadowOf(a).clickMenuItem(R.id.rate_action);
        assertEquals(WEB, next(a).getDataString());
    }

    @Test
    public void optionsDialogButtons() {
        MainActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_options);
        click(BUTTON_NEUTRAL);
        assertEquals("Timer is running", "" + title());
        put("umpconsentvalue", 0);
        click(BUTTON_NEGATIVE); // privacy settings: the consent flow runs again
        // Status 0 becomes 3 once the consent flow started from the privacy button has finished.
        assertEquals(3, prefs.getInt("umpconsentvalue", 0));

        put("umpconsentvalue", 1); // form not needed: no privacy button
        shadowOf(a).clickMenuItem(R.id.action_options);
        click(BUTTON_NEUTRAL);
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEGATIVE).getVisibility());

        shadowOf(a).clickMenuItem(R.id.action_options);
        click(BUTTON_NEGATIVE); // battery info, its HTML formatted
        // The title is a Spanned with exactly one StyleSpan, so the HTML markup was parsed instead
        // of being shown as text.
        Spanned info = (Spanned) title();
        assertTrue(info.toString().startsWith("Battery optimization"));
        assertEquals(1, info.getSpans(0, info.length(), StyleSpan.class).length);
    }

    @Test
    public void ratePromptFromFourthTimerLeadsToStore() {
        // Three completions bring no prompt; the fourth brings one.
        put("completion_qty", 3);
        open();
        assertNull(dialog());
        put("completion_qty", 4);
        MainActivity a = open();
        assertEquals("Enjoying the app?", "" + title());
        click(BUTTON_POSITIVE);
        assertEquals("Glad to hear it!", "" + title());
        click(BUTTON_POSITIVE);
        assertEquals(MARKET, next(a).getDataString());
        // Yes followed by the store ends the prompt for good, with completion_qty set to OFF.
        assertEquals(OFF, StopTimerHelper.getCompletionQty(app));
    }

    @Test
    public void rateAnswersCancelNoAndReminder() {
        put("completion_qty", 4);
        open();
        // Cancelling does not disable the prompt; it resets the count to 0, so four more
        // completions are needed.
        dialog().cancel();
        idle();
        assertEquals(0, StopTimerHelper.getCompletionQty(app)); // count restarts

        put("completion_qty", 4);
        open();
        click(BUTTON_NEGATIVE);
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        assertEquals(OFF, StopTimerHelper.getCompletionQty(app));

        // With nr_s false, answering yes leads to the reminder dialog on the next launch.
        prefs.edit().putBoolean("nr_s", false).putInt("completion_qty", 4).commit();
        open();
        click(BUTTON_POSITIVE); // yes, feedback left unanswered
        open();
        assertEquals("Rate the app", "" + title());
    }

    @Test
    public void consentOnResumeThenBannerAndInterstitial() {
        // Rating off and int_count at 2 make this launch's check the third, the one that loads an
        // interstitial, as interstitialDueOnThirdCheckOnceRatingDisabled shows.
        put("completion_qty", OFF);
        put("int_count", 2);
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        // The launch ran the consent flow and stored status 3 and eucookie 1.
        assertEquals(3, prefs.getInt("umpconsentvalue", 0));
        assertEquals(1, prefs.getInt("eucookie", 0));
        assertTrue(ConsentHelper.canShowAds(a)); // the banner is requested
        assertEquals(3, prefs.getInt("int_count", 0)); // an interstitial was due and loaded

        put("umpconsentvalue", 0);
        // The 0 stored just before shows whether resume runs consent again, and it stays 0.
        // Choosing a duration shows the loaded interstitial instead of opening the timer, which
        // opens only after pause and resume.
        a.onDurationSelected(60000);
        idle();
        assertEquals(1, prefs.getInt("int_count", 0)); // shown (count reset), next load asked
        assertNull(next(a)); // the ad covers the screen
        c.pause().resume();
        idle();
        assertEquals(0, prefs.getInt("umpconsentvalue", -1)); // consent ran once per screen
        assertOpened(TimerActivity.class, a);
    }

    @Test
    public void adClicksPastDailyLimitStopAds() {
        MainActivity a = open();
        // Eight clicks reach the daily limit; after that canShowAds is false, no interstitial is
        // requested and choosing a duration opens the timer directly.
        for (int i = 0; i < 8; i++) {
            assertTrue(ConsentHelper.canShowAds(a));
            a.findViewById(R.id.adView).performClick();
        }
        assertFalse(ConsentHelper.canShowAds(a));
        put("completion_qty", OFF);
        put("int_count", 2);
        a = open();
        assertEquals(2, prefs.getInt("int_count", 0)); // no interstitial asked for
        a.onDurationSelected(60000);
        assertOpened(TimerActivity.class, a);
    }

    @Test
    public void clickLimitWindowRestarts() {
        long now = System.currentTimeMillis() / 1000;
        // Times are in seconds: a window that began over 24 h ago (86,401 s) or in the future
        // counts as restarted, so 8 stored clicks still leave room.
        for (long start : new long[] {now - 86401, now + 100}) { // expired, or in the future
            put("adlim_clks", 8);
            prefs.edit().putLong("adlim_lastinterval", start).commit();
            assertTrue(AdClickLimiter.isUnderDailyLimit(app));
        }
    }

    @Test
    public void interstitialDueOnThirdCheckOnceRatingDisabled() {
        // Before markRatingDisabled the check is false; after it, the first two checks are false
        // and the third is true.
        assertFalse(StopTimerHelper.shouldShowInterstitialAd(app));
        StopTimerHelper.markRatingDisabled(app);
        assertFalse(StopTimerHelper.shouldShowInterstitialAd(app));
        assertFalse(StopTimerHelper.shouldShowInterstitialAd(app));
        assertTrue(StopTimerHelper.shouldShowInterstitialAd(app));
    }

    @Test
    public void consentStatusMapping() {
        MainActivity a = open();
        // Each row stores a status, expects saveConsentStatus to copy it into umpconsentvalue, and
        // expects eucookie 1 for statuses 1 and 3 and 0 for status 2.
        for (int[] m : new int[][] {{1, 1}, {2, 0}, {3, 1}}) { // stand-in status -> eucookie
            app.getSharedPreferences("consent_stand_in", 0).edit().putInt("status", m[0]).commit();
            ConsentHelper.saveConsentStatus(a);
            assertEquals(m[0], prefs.getInt("umpconsentvalue", -1));
            assertEquals(m[1], prefs.getInt("eucookie", -1));
        }
    }
}
