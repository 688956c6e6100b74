/*
 * Robolectric tests of the countdown screen. Each test sets a duration through MainActivity, opens
 * TimerActivity from the Intent that MainActivity started, then presses buttons and dialog
 * choices. It then checks the saved stop time, the scheduled alarm, the notification and the
 * countdown text. The @Before step clears static flags, marks the first-run prompts as answered
 * and grants notification permission, so dialogs appear only where firstRun() undoes this. The
 * @After step puts SDK_INT back to 35 after tests that lower it.
 */
package apps.syrupy.musicstoptimer;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest {
    /**
     * One minute in milliseconds, the unit for the durations given to open() and for the
     * alarm-time arithmetic.
     */
    static final long MIN = 60_000;
    static final String[] NOTIF = {android.Manifest.permission.POST_NOTIFICATIONS};
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // These are static fields, so a value set by one test would otherwise carry into the next
        // test in the same run.
        StopTimerHelper.alarmScheduled = false;
        TimerActivity.recreatePending = MainActivity.recreatePending = false;
        // Marks both first-run prompts as already handled so opening the screen shows no dialog;
        // firstRun() reverses this.
        StopTimerHelper.setMuteAsked(app, true);
        NotificationPermissionHelper.setPermissionPrompted(app, true);
        shadowOf(app).grantPermissions(NOTIF);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void sdk() {
        // SDK_INT is static, so a test that lowers it would leave that level for every later test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Sets a duration timer through MainActivity and opens the screen from the Intent it sends. */
    ActivityController<TimerActivity> openScreen(long ahead) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onDurationSelected(ahead);
        // started() checks that MainActivity's next start targets TimerActivity, and that Intent
        // builds the screen under test.
        return Robolectric.buildActivity(TimerActivity.class, started(main, TimerActivity.class)).setup();
    }

    TimerActivity open(long ahead) {
        return openScreen(ahead).get();
    }

    static Intent started(Activity a, Class<?> c) {
        // getNextStartedActivity removes the Intent from the shadow's queue, so repeated calls
        // check successive starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks due by then; idle(0)
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void click(int id) {
        dialog().getButton(id).performClick();
        // Runs what the click posted, such as the next dialog, before the test reads dialog()
        // again.
        idle(0);
    }

    static String shown(Activity a) {
        return ((TextView) a.findViewById(R.id.titleLabel2)).getText().toString();
    }

    long alarmAt() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs();
    }

    ShadowNotificationManager notes() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void countdownTicksThenClosesToMain() throws Exception {
        // 120 minutes shows as 2:00:00, or as 1:59:5x if a second passes between saving the stop
        // and drawing the text.
        assertTrue(shown(open(120 * MIN)).matches("2:00:00|1:59:5\\d"));
        TimerActivity a = open(2000);
        assertTrue(shown(a).matches("0:00:0\\d"));
        // The stop is a wall-clock time, so real time must pass it (plus 50 ms of margin) before
        // the looper is advanced.
        Thread.sleep(StopTimerHelper.getTimerTimestamp(app) - System.currentTimeMillis() + 50);
        idle(200);
        assertTrue(a.isFinishing());
        started(a, MainActivity.class);
    }

    @Test
    public void cancelAsksNoKeepsYesClearsEverything() {
        TimerActivity a = open(10 * MIN);
        long stop = StopTimerHelper.getTimerTimestamp(app);
        assertEquals(1, notes().size());
        a.findViewById(R.id.cancelTimerButton).performClick();
        // Answering No must leave the saved stop, the alarm and the screen untouched.
        click(BUTTON_NEGATIVE);
        assertEquals(stop, StopTimerHelper.getTimerTimestamp(app));
        assertEquals(stop, alarmAt());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.cancelTimerButton).performClick();
        click(BUTTON_POSITIVE);
        assertEquals(0, StopTimerHelper.getTimerTimestamp(app));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(0, notes().size());
        assertEquals(app.getString(R.string.timer_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        started(a, MainActivity.class);
    }

    @Test
    public void extendMovesStopAlarmNotificationAndDisplay() {
        TimerActivity a = open(10 * MIN);
        long stop = StopTimerHelper.getTimerTimestamp(app);
        a.findViewById(R.id.extend5MinButton).performClick();
        assertEquals(stop + 5 * MIN, alarmAt());
        // Adding 5 minutes to a 10-minute timer gives 15 minutes, shown as 0:15:00 or 0:14:5x once
        // a second has passed.
        assertTrue(shown(a).matches("0:1[45]:\\d\\d"));
        a.findViewById(R.id.extend30MinButton).performClick();
        assertEquals(stop + 35 * MIN, alarmAt());
        // Notification 9 carries the new stop as its time: 10 + 5 + 30 = 45 minutes after opening.
        assertEquals(stop + 35 * MIN, notes().getNotification(9).when);
        assertTrue(shown(a).matches("0:4[45]:\\d\\d"));

        // a stop already past: the extension counts from now
        StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() - 5 * MIN);
        long before = System.currentTimeMillis();
        a.findViewById(R.id.extend5MinButton).performClick();
        // The stop was 5 minutes in the past, so adding 5 minutes to it would land at about the
        // moment the stop was rewound, just before "before". The base must instead fall between
        // the two clock readings, which shows that the extension counted from the click.
        long from = StopTimerHelper.getTimerTimestamp(app) - 5 * MIN;
        assertTrue(from >= before && from <= System.currentTimeMillis());
    }

    @Test
    public void notificationCancelActionAsksOnTheOpenScreen() {
        // Pausing and stopping the activity stands in for leaving with Home while the timer runs.
        ActivityController<TimerActivity> c = openScreen(10 * MIN).pause().stop(); // Home
        // actions[1] is taken as the notification's cancel action; its saved Intent reaches the
        // stopped screen through newIntent.
        PendingIntent cancel = notes().getNotification(9).actions[1].actionIntent;
        c.newIntent(shadowOf(cancel).getSavedIntent()).restart().resume();
        assertEquals(app.getString(R.string.cancel_timer), title());
        // After the cancel dialog opens, the cancel_timer extra must be gone from the activity's
        // Intent.
        assertFalse(c.get().getIntent().hasExtra("cancel_timer"));
    }

    @Test
    public void menuOpensSettingsWhoseThemeTheScreenFollows() {
        ActivityController<TimerActivity> c = openScreen(10 * MIN);
        TimerActivity a = c.get();
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.action_stoptimer_settings)));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started(a, SettingsActivity.class)).setup().get();
        c.pause().stop();
        // Picks entry 2 of the "theme" preference while the timer screen is stopped; the last
        // check expects that screen not to be light.
        SettingsScreenTest.tap(s, "theme", 2);
        c.restart().resume();
        // Runs the recreation posted on resume, so c.get() then returns a new activity instance.
        idle(0); // recreated
        assertNotSame(a, c.get());
        assertFalse(SettingsScreenTest.light(c.get()));
    }

    void firstRun() {
        StopTimerHelper.setMuteAsked(app, false);
        NotificationPermissionHelper.setPermissionPrompted(app, false);
        NotificationPermissionHelper.setPermissionAsked(app, false);
        shadowOf(app).denyPermissions(NOTIF);
    }

    @Test
    public void firstRunMutePromptThenPermissionRequest() {
        firstRun();
        TimerActivity a = open(10 * MIN);
        // With both first-run flags cleared, the mute prompt comes first; Yes leads to the
        // permission explanation, and Yes there requests the permission with code 300.
        assertEquals(app.getString(R.string.android13_dialog_title2), title());
        click(BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.notification_permission_prompt_title), title());
        click(BUTTON_POSITIVE);
        assertEquals(300, shadowOf(a).getLastRequestedPermission().requestCode);

        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED; a grant must bring the ongoing
        // notification back.
        a.onRequestPermissionsResult(300, NOTIF, new int[] {-1});
        assertEquals(app.getString(R.string.no_notification_permission), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(NOTIF);
        a.onRequestPermissionsResult(300, NOTIF, new int[] {0});
        assertTrue(StopTimerHelper.shouldShowForegroundNotification(app));
        assertEquals(1, notes().size());
    }

    @Test
    public void olderMutePromptOrSkippedWhenMuting() {
        // At SDK 33 the mute prompt uses the android12 title.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        firstRun();
        open(10 * MIN);
        assertEquals(app.getString(R.string.android12_dialog_title), title());
        // Cancelling the mute prompt instead of answering it still moves on to the permission
        // prompt.
        dialog().cancel();
        idle(0);
        assertEquals(app.getString(R.string.notification_permission_prompt_title), title());

        firstRun();
        // With muting already on, the mute prompt is skipped but still recorded as asked.
        StopTimerHelper.setMuteMusicVolume(app, true);
        open(10 * MIN);
        assertEquals(app.getString(R.string.notification_permission_prompt_title), title());
        assertTrue(StopTimerHelper.isMuteAsked(app));
    }
}
