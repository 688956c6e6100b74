package apps.syrupy.musicstoptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.preference.PreferenceManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicStoppedTest {
    android.app.Application app;

    /**
     * Each test starts with no pending retry, no ad load error, no ad shown or pending and no
     * consent information, so results do not depend on test order.
     */
    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        MusicStoppedActivity.retryPending = false;
        adreward.RewardAd.loadErrorCode = 0;
        StopTimerHelper.setAdShowing(false);
        StopTimerHelper.setAdLoadPending(false);
        ReflectionHelpers.setStaticField(ConsentHelper.class, "consentInformation", null);
    }

    // The intent StopMusicForegroundService.startStoppedActivity sends.
    ActivityController<MusicStoppedActivity> build() {
        Intent i = new Intent(app, MusicStoppedActivity.class).addFlags(268468224);
        return Robolectric.buildActivity(MusicStoppedActivity.class, i);
    }

    /**
     * setup creates, starts, resumes and makes the activity visible, so label and button states
     * are those a user would see.
     */
    ActivityController<MusicStoppedActivity> open() {
        return build().setup();
    }

    /**
     * Advances the paused main looper by ms, running every task posted or delayed into that
     * window; idle(0) runs only what is already due.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Consent as the app obtains it: MainActivity's consent flow (form stand-in dismissed at once).
    void consentAndUnlimited() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        StopTimerHelper.markRatingDisabled(app);
    }

    // Resumes (without idling the looper) until the ~52 % roll issues a rewarded-ad load.
    MusicStoppedActivity openLoading() {
        // The looper is not idled here, so the load started by resume stays in flight and
        // adLoading can be seen true.
        ActivityController<MusicStoppedActivity> c = build().create().start().resume();
        // Each pause/resume is another roll; with a 48 % miss chance per roll, 60 misses in a row
        // come about once in 1e19 runs, so the assert below fails only if loading never starts.
        for (int i = 0; i < 60 && !c.get().adLoading; i++) c.pause().resume();
        assertTrue(c.get().adLoading);
        return c.get();
    }

    @Test
    public void labelsFollowQuotaFlagAndFallbackGrantsBonus() {
        MusicStoppedActivity a = open().get();
        assertEquals(View.VISIBLE, a.fallbackLabel.getVisibility());
        assertEquals(View.INVISIBLE, a.primaryLabel.getVisibility());
        assertEquals("No quota", a.getTitle().toString());

        // With no quota the fallback label grants one completion by itself, restores quota and
        // closes the screen.
        a.fallbackLabel.performClick();
        assertEquals(1, StopTimerHelper.getCompletionQty(app));
        assertTrue(StopTimerHelper.hasQuota(app));
        assertEquals("Done. You can continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // A second open sees the stored count of 1, so the two labels swap and the title changes.
        MusicStoppedActivity next = open().get();
        assertEquals(View.VISIBLE, next.primaryLabel.getVisibility());
        assertEquals(View.INVISIBLE, next.fallbackLabel.getVisibility());
        assertEquals("Music stopped", next.getTitle().toString());
    }

    @Test
    public void adButtonShowsHeldAdThenClosesAfterDelay() {
        consentAndUnlimited();
        MusicStoppedActivity a = openLoading();
        idle(0); // the stand-in's load succeeds: the ad is held
        a.adButton.performClick();
        assertEquals(View.INVISIBLE, a.adButton.getVisibility());
        assertEquals(View.INVISIBLE, a.shareButton.getVisibility());
        assertEquals(View.VISIBLE, a.loadingBar.getVisibility());

        idle(0); // shown, then dismissed
        assertEquals(View.VISIBLE, a.adButton.getVisibility());
        assertEquals(View.VISIBLE, a.shareButton.getVisibility());
        assertTrue(MusicStoppedActivity.retryPending);
        // The close is delayed after dismissal: still open 851 ms later, finishing once 2002 ms
        // have passed in total.
        idle(851);
        assertFalse(a.isFinishing());
        idle(1151);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backWithNoAdAndNoneLoadingClosesAtOnce() {
        MusicStoppedActivity a = open().get();
        // With no ad held and none loading, back finishes straight away instead of waiting.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backWhileLoadingWaitsForTheAd() {
        consentAndUnlimited();
        MusicStoppedActivity a = openLoading();
        // Back during a load hides the ad button and shows the loading bar instead of finishing.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(View.INVISIBLE, a.adButton.getVisibility());
        assertEquals(View.VISIBLE, a.loadingBar.getVisibility());
        idle(0); // loaded while waiting: shown and dismissed, close scheduled
        assertEquals(View.VISIBLE, a.adButton.getVisibility());
        assertTrue(MusicStoppedActivity.retryPending);
        idle(2002);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backWhileLoadingClosesAfter2014msWhenLoadFails() {
        consentAndUnlimited();
        adreward.RewardAd.loadErrorCode = 3;
        MusicStoppedActivity a = openLoading();
        a.onBackPressed();
        // A failed load closes 2014 ms after back: 2013 ms leaves the screen open, one more ms
        // finishes it.
        idle(2013);
        assertFalse(a.isFinishing());
        idle(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedLoadWhoseRetryIsSkippedLeavesNothingLoading() {
        consentAndUnlimited();
        adreward.RewardAd.loadErrorCode = 1;
        MusicStoppedActivity a = openLoading();
        // Clearing the count makes the retry after the failed load skip, so idle(0) leaves
        // adLoading false and back has nothing to wait for.
        StopTimerHelper.resetCompletionQty(app); // the retry's quota check skips it
        idle(0);
        assertFalse(a.adLoading);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        // Rating disabled makes the share button visible; its click starts a chooser wrapping a
        // SEND intent.
        StopTimerHelper.markRatingDisabled(app);
        MusicStoppedActivity a = open().get();
        assertEquals(View.VISIBLE, a.shareButton.getVisibility());
        a.shareButton.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=apps.syrupy.musicstoptimer",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adsLoadOnlyWithConsentInUnlimitedState() {
        StopTimerHelper.markRatingDisabled(app); // unlimited, no consent
        ActivityController<MusicStoppedActivity> c = build().create().start().resume();
        // Twenty resumes without consent: were loading allowed, all twenty-one rolls missing would
        // be under one chance in a million, so adLoading false shows the consent gate.
        for (int i = 0; i < 20; i++) c.pause().resume();
        assertFalse(c.get().adLoading);

        consentAndUnlimited();
        // Writing completion_qty as 5 after consent still leaves ads unloaded and share hidden, so
        // this count takes the screen out of the state where ads load.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("completion_qty", 5).commit();
        c = build().create().start().resume();
        for (int i = 0; i < 20; i++) c.pause().resume();
        assertFalse(c.get().adLoading);
        assertEquals(View.INVISIBLE, c.get().shareButton.getVisibility());
    }
}
