/*
 * Robolectric tests for setting a stop from the main screen, either by a duration from
 * TimeDurationPickerDialog or by a clock time from the platform time picker. They check the exact
 * RTC_WAKEUP alarm, the stored stop time and mode, the toast wording and the switch to
 * TimerActivity. reset clears static flags, allows exact alarms and grants the notification
 * permission, so each test starts from the same state. click performs a click, idles the looper
 * and returns the newest dialog.
 */
package apps.syrupy.musicstoptimer;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Setting a stop from the main screen, by duration and by clock time. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);

    @Before
    public void reset() {
        StopTimerHelper.alarmScheduled = false;
        StopTimerHelper.setAdShowing(false);
        StopTimerHelper.setAdLoadPending(false);
        MainActivity.recreatePending = false;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** As the launcher starts it (the manifest's MAIN/LAUNCHER entry), then the consent flow. */
    private MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        return a;
    }

    private static void assertTimerOpened(MainActivity a) {
        assertEquals(TimerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T click(View button) {
        button.performClick();
        idle();
        // The cast is unchecked, so the caller's variable type picks the dialog class, and a wrong
        // guess fails with ClassCastException at the assignment.
        return (T) ShadowDialog.getLatestDialog();
    }

    @Test
    public void byDurationSetsExactAlarmAndOpensTimer() {
        MainActivity a = open();
        AlertDialog d = click(a.durationButton);
        click(d.getButton(BUTTON_NEGATIVE));
        assertNull(shadowOf(am).getNextScheduledAlarm()); // cancel hands nothing

        d = click(a.durationButton);
        // The picker is the only child of the AlertDialog's custom frame, where setView places it.
        TimeDurationPicker p = (TimeDurationPicker) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        p.hours.setValue(1);
        p.minutes.setValue(30);
        long now = System.currentTimeMillis();
        click(d.getButton(BUTTON_POSITIVE));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(0, alarm.getWindowLengthMs()); // exact
        // 1 h 30 min is 5,400,000 ms after the click, allowing 1 s of slack; the alarm time and
        // the stored stop are the same value.
        assertEquals(now + 90 * 60000, alarm.getTriggerAtMs(), 1000);
        assertEquals(alarm.getTriggerAtMs(), StopTimerHelper.getTimerTimestamp(app));
        assertTrue(StopTimerHelper.isTimerByDuration(app));
        assertEquals(StopMusicForegroundService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // One notification is posted at once, and the main screen finishes after opening the
        // timer.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertEquals("Music will stop in 1 hour 30 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTimerOpened(a);
    }

    @Test
    public void byTimeStoresNextOccurrenceWithZone() {
        MainActivity a = open();
        TimePickerDialog d = click(a.timeButton);
        Calendar at = Calendar.getInstance();
        // The target is three hours ahead with its seconds zeroed, so it lies a few seconds short
        // of 3 h or exactly at it, and the toast regex accepts either form.
        at.add(Calendar.HOUR_OF_DAY, 3);
        at.set(Calendar.SECOND, 0);
        d.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        click(d.getButton(BUTTON_POSITIVE));

        long stop = StopTimerHelper.getTimerTimestamp(app);
        assertEquals(at.getTimeInMillis(), stop, 1000);
        assertFalse(StopTimerHelper.isTimerByDuration(app));
        // The zone id is stored next to the stop, under timertimezone.
        assertEquals(TimeZone.getDefault().getID(),
                android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("timertimezone", null));
        assertEquals(stop, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(ShadowToast.getTextOfLatestToast()
                .matches("Music will stop in (2 hours 59 minutes \\d+ seconds?|3 hours)"));
        assertTimerOpened(a);
    }

    @Test
    public void withoutExactAlarmPermissionButtonsAskForIt() {
        // Without the exact-alarm permission, both buttons show the Allow alarms? dialog, whose OK
        // opens the system request screen, and no picker fragment is ever added.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity a = open();
        for (View button : new View[] {a.durationButton, a.timeButton}) {
            AlertDialog d = click(button);
            assertEquals("Allow alarms?", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            click(d.getButton(BUTTON_POSITIVE));
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        }
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty()); // no picker
    }

    @Test
    public void runningStopGoesStraightToTimer() {
        // With a stop ten minutes ahead, the launch skips the main screen.
        StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() + 600000);
        MainActivity a = open();
        assertTrue(a.isFinishing());
        assertTimerOpened(a);
    }

    @Test
    public void clockTimeAlreadyPastRollsToTomorrow() throws InterruptedException {
        MainActivity a = open();
        while (Calendar.getInstance().get(Calendar.SECOND) == 0) Thread.sleep(100); // at :00 this minute is not past yet
        Calendar now = Calendar.getInstance();
        // Picking the current minute after its second 0 has passed moves the stop to the same
        // minute tomorrow, between 24 h minus 2 min and 24 h away.
        a.onTimeSet(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)); // this minute: past
        long left = StopTimerHelper.getTimerTimestamp(app) - System.currentTimeMillis();
        assertTrue(left > 86400000L - 120000 && left <= 86400000L);
    }

    @Test
    public void durationWords() {
        MainActivity a = open();
        // Zero parts between larger ones stay (1 hour 0 minutes 5 seconds), trailing zero parts
        // are dropped (2 hours), singular units lose the s, and a zero duration reads 0 seconds.
        String[][] cases = {{"3605000", "1 hour 0 minutes 5 seconds"}, {"7200000", "2 hours"},
                {"61000", "1 minute 1 second"}, {"0", "0 seconds"}};
        for (String[] c : cases) {
            a.showTimerSetToast(Long.parseLong(c[0]));
            assertEquals("Music will stop in " + c[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
