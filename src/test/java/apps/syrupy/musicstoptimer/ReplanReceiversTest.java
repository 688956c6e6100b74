/*
 * Checks how the manifest receivers re-plan a stored stop after boot, package replacement, zone,
 * clock and exact-alarm permission changes. setUp picks a GMT offset that makes local time 15:mm
 * and sets it as default, store writes the timer prefs as the app keeps them, and send broadcasts
 * an action and idles the main looper so the receivers run. Results are read back from the next
 * scheduled alarm and the stored timestamp. Clock stops (byDuration false) are expected to keep
 * their wall time in the current zone, duration stops their absolute or real time left.
 */
package apps.syrupy.musicstoptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReplanReceiversTest {
    /**
     * H is one hour in ms; stops farther ahead than now + BOUND are cancelled at boot, as
     * bootRules checks one minute on each side of it.
     */
    static final long H = 3600000L, BOUND = 535239000L;
    /**
     * TimeZone.setDefault is JVM-wide, so the zone in force before the test is kept for tearDown.
     */
    final TimeZone savedZone = TimeZone.getDefault();
    Application app;
    SharedPreferences p;
    TimeZone z;
    int off;
    long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        p = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears the static scheduled flag so each test schedules afresh.
        StopTimerHelper.alarmScheduled = false;
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Offset that turns the UTC hour into 15, kept within -11..12: at 18 UTC,
        // ((15-18)%24+24)%24 is 21, then 21-24 gives -3, so GMT-03:00 shows 15:mm.
        off = ((15 - utc) % 24 + 24) % 24;
        off = off > 12 ? off - 24 : off;
        z = zone(0);
        TimeZone.setDefault(z); // local time is now 15:mm
        // now is read after the zone switch; every past and future offset in the tests is relative
        // to it.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Builds a fixed GMT zone hoursAhead of the test zone: off 5 plus 1 formats as GMT+06:00, off
     * -3 plus 0 as GMT-03:00.
     */
    TimeZone zone(int hoursAhead) {
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", off + hoursAhead));
    }

    // hh:00:00 today (+ days) in zone tz.
    static long at(TimeZone tz, int hour, int days) {
        Calendar c = Calendar.getInstance(tz);
        // Calendar is lenient, so a day of month pushed past the month's end rolls into the next
        // month.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + days, hour, 0, 0);
        // The field-wise set leaves the current milliseconds in place, so they are zeroed here.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    void store(long stop, boolean byDuration, TimeZone tz) {
        // adjustment_time and adjustment_uptime are the wall-clock and uptime references the
        // receivers compare against; later tests shift one of them to fake a clock jump or a
        // reboot.
        p.edit().putLong("timertimestamp", stop).putBoolean("timer_by_duration", byDuration)
                .putString("timertimezone", tz.getID())
                .putLong("adjustment_time", System.currentTimeMillis())
                .putLong("adjustment_uptime", SystemClock.elapsedRealtime()).commit();
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action)); // to the receivers the manifest registers
        shadowOf(Looper.getMainLooper()).idle();
    }

    ScheduledAlarm next() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    long alarm() {
        ScheduledAlarm a = next();
        // -1 means no alarm is scheduled.
        return a == null ? -1 : a.triggerAtTime;
    }

    long stored() {
        return StopTimerHelper.getTimerTimestamp(app);
    }

    // Runs the stop service from that start: the first tick pauses the player and mutes.
    void assertStopsMusic(Intent start) {
        // The start intent must target the stop service; volume 7 makes the drop to 0 visible, and
        // clearing started services leaves the pause command as the first one recorded.
        assertEquals(StopMusicForegroundService.class.getName(), start.getComponent().getClassName());
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(StopMusicForegroundService.class, start).create().startCommand(0, 1);
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(2, pause == null ? 0 : pause.getIntExtra("cmd", 0));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // A rebuilt clock time keeps the milliseconds of "now": compare to the second.
    static void assertNear(long expected, long actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 1000);
    }

    @Test
    public void bootRearmsClockStopAtSameWallTimeInTodaysZone() {
        store(at(zone(1), 20, 0), false, zone(1));
        send(Intent.ACTION_BOOT_COMPLETED);
        // 20:00 in a zone one hour ahead becomes 20:00 here, and the stored zone moves to the
        // current one.
        assertNear(at(z, 20, 0), alarm());
        assertEquals(z.getID(), StopTimerHelper.getTimerTimezone(app));
    }

    @Test
    public void bootRules() {
        // A past duration stop survives boot untouched.
        store(now - 1000, true, z); // past: left alone
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(-1, alarm());
        assertEquals(now - 1000, stored());

        // One minute past BOUND clears the stored stop to 0; one minute inside it is armed
        // exactly.
        store(now + BOUND + 60000, true, z); // beyond the bound: cancelled
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(-1, alarm());
        assertEquals(0, stored());

        store(now + BOUND - 60000, true, z);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(now + BOUND - 60000, alarm());

        // At 15:mm, 14:00 tomorrow is about 23 hours away and is kept at that wall time.
        store(at(z, 14, 1), false, z); // 14:00 tomorrow seen at 15:mm
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNear(at(z, 14, 1), alarm());
    }

    @Test
    public void packageReplacedRearmsFutureStops() {
        store(now + H, true, z);
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(now + H, alarm());

        // 20:00 in a zone two hours behind is likewise moved to 20:00 local.
        store(at(zone(-2), 20, 0), false, zone(-2));
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNear(at(z, 20, 0), alarm());

        store(at(z, 14, 1), false, z); // 14:00 tomorrow seen at 15:mm
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNear(at(z, 14, 1), alarm());
        assertNear(at(z, 14, 1), stored());
    }

    @Test
    public void packageReplacedStopsNowOnlyForJustPassedStops() {
        // Kept at its wall time, 14:00 of a zone three hours behind becomes 14:00 here, an hour
        // gone at 15:mm, so the stored stop becomes now and the stop service starts.
        store(at(zone(-3), 14, 0), false, zone(-3)); // 14:00 of a zone left behind: passed here
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNear(System.currentTimeMillis(), stored());
        assertStopsMusic(shadowOf(app).getNextStartedService());

        // 99 s late still counts as just passed and stops the music; 101 s late is left as stored,
        // with no service and no alarm.
        store(now - 99000, true, z);
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertStopsMusic(shadowOf(app).getNextStartedService());

        store(now - 101000, true, z);
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(now - 101000, stored());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(-1, alarm());
    }

    @Test
    public void zoneChangeKeepsClockStopWallTime() {
        store(at(zone(3), 20, 0), false, zone(3));
        send(Intent.ACTION_TIMEZONE_CHANGED);
        assertNear(at(z, 20, 0), alarm());
        assertEquals(z.getID(), StopTimerHelper.getTimerTimezone(app));
    }

    @Test
    public void clockSetForwardKeepsDurationTimersRealTimeLeft() {
        // 90 min set by the old clock, which has just jumped 1 h ahead
        store(now + 30 * 60000, true, z);
        // A reference an hour earlier with unchanged uptime means the wall clock jumped 1 h; real
        // time left is the 30 min shown plus that hour, so the alarm lands at now + 90 min.
        p.edit().putLong("adjustment_time", now - H).commit();
        send(Intent.ACTION_TIME_CHANGED);
        assertNear(now + 90 * 60000, alarm());
    }

    @Test
    public void timeChangeRules() {
        store(now + H, true, z); // after a reboot: cancelled
        // A stored uptime beyond the current elapsedRealtime reads as a reboot since the
        // reference, so the stop is cancelled.
        p.edit().putLong("adjustment_uptime", SystemClock.elapsedRealtime() + H).commit();
        send(Intent.ACTION_TIME_CHANGED);
        assertEquals(0, stored());
        assertEquals(-1, alarm());

        store(now + H, true, z); // zone change, duration timer: refreshed as it is
        send(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(now + H, alarm());

        store(at(z, 14, 1), false, z); // 14:00 tomorrow: kept
        send(Intent.ACTION_TIME_CHANGED);
        assertNear(at(z, 14, 1), alarm());
        // Cancels the kept alarm so the next check reads only what the following broadcast
        // schedules.
        StopTimerHelper.cancelTimer(app);

        store(at(z, 14, 0), false, z); // passed, exact alarms not allowed: nothing
        send(Intent.ACTION_TIME_CHANGED);
        assertEquals(-1, alarm());

        // Once exact alarms are allowed, the passed clock stop is armed for just after now, and
        // that alarm's intent stops the music.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        store(at(z, 14, 0), false, z);
        send(Intent.ACTION_TIME_CHANGED);
        ScheduledAlarm a = next();
        assertNear(System.currentTimeMillis() + 996, a.triggerAtTime);
        assertStopsMusic(shadowOf(a.operation).getSavedIntent());
    }

    @Test
    public void exactAlarmPermissionChangeRearms() {
        store(at(zone(1), 14, 1), false, zone(1));
        // The permission broadcast re-arms too, moving 14:00 tomorrow of a zone one hour ahead to
        // 14:00 tomorrow here.
        send(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        assertNear(at(z, 14, 1), alarm());
    }
}
