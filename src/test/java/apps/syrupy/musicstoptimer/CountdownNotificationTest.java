/*
 * Robolectric tests for the countdown notification that StopTimerHelper.startTimerAlarm raises,
 * along two paths: a standalone notification with id 9 at the default SDK 35, and a foreground
 * service notification with id 1 when SDK_INT is 33. The text rounds the remaining time up to
 * whole minutes. The first action extends the stop by the minutes chosen in settings, and the
 * second opens the timer screen to cancel it. reset clears static flags that can carry over from
 * an earlier test, and restoreSdk puts SDK_INT back.
 */
package apps.syrupy.musicstoptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CountdownNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void reset() {
        StopTimerHelper.alarmScheduled = false;
        TimerActivity.recreatePending = false;
        TimerActivity.resumed = false;
        TimerActivity.timerEndMillis = 0;
        // Notifications are posted only with this permission; standaloneNotificationOnSdk35 later
        // denies it to show that nothing is posted then.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    // The main screen's call; on SDK 34+ it posts the standalone notification.
    private Notification start(long left) {
        StopTimerHelper.startTimerAlarm(app, System.currentTimeMillis() + left);
        return shadowOf(nm).getNotification(9);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private long stop() {
        return StopTimerHelper.getTimerTimestamp(app);
    }

    @Test
    public void standaloneNotificationOnSdk35() {
        // 3,700,000 ms is 61 min 40 s, which rounds up to 62 minutes and reads as 1 hour 2
        // minutes.
        Notification n = start(3_700_000);
        assertEquals("foreground_service_channel", n.getChannelId());
        assertEquals("Time left until the music stops: 1 hour 2 minutes", text(n));
        assertEquals("+15 minutes", n.actions[0].title.toString());
        assertEquals("Cancel", n.actions[1].title.toString());

        nm.cancelAll();
        // On this SDK, starting the pending-stop service posts the same standalone notification
        // again and then stops itself, so no foreground service stays running.
        Service s = Robolectric.buildService(PendingStopMusicForegroundService.class,
                StopTimerHelper.createStopServiceIntent(app)).create().startCommand(0, 1).get();
        assertEquals("Time left until the music stops: 1 hour 2 minutes", text(shadowOf(nm).getNotification(9)));
        assertTrue(shadowOf(s).isStoppedBySelf());

        nm.cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(3_700_000);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void countdownServiceBelowSdk34() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        start(150_000);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<PendingStopMusicForegroundService> c =
                Robolectric.buildService(PendingStopMusicForegroundService.class, started).create().startCommand(0, 1);
        // 150,000 ms rounds up to 3 minutes, and the notification is owned by the foreground
        // service under id 1 rather than the standalone id 9.
        assertEquals(1, shadowOf(c.get()).getLastForegroundNotificationId());
        Notification fg = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("foreground_service_channel", fg.getChannelId());
        assertEquals("Time left until the music stops: 3 minutes", text(fg));

        // Refreshed when whole minutes remain.
        StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() + 50_000);
        // With 50 s left the text reads 1 minute; 31 s of idling is long enough for the service's
        // periodic refresh to pick up the new stop, and the refreshed notification keeps both
        // actions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Time left until the music stops: 1 minute", text(shadowOf(nm).getNotification(1)));
        assertEquals(2, shadowOf(nm).getNotification(1).actions.length);

        // timer_updated to a passed stop: refreshed at once, then the stop service every ~6 s.
        StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() - 1000);
        StopTimerHelper.notifyTimerUpdated(app);
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Time left until the music stops: none", text(shadowOf(nm).getNotification(1)));
        assertEquals(StopMusicForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Idling just under 6 s already yields another stop-service start, so the repeat interval
        // fits within 5,990 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5990));
        assertEquals(StopMusicForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void remainingTextRoundsUpToWholeMinutes() {
        // Rounding up: 90 s gives 2 minutes, 1 s gives 1 minute, 59 min 50 s gives 1 hour, and any
        // passed stop, one second or two hours back, reads none.
        assertEquals("Time left until the music stops: 2 minutes", text(start(90_000)));
        assertEquals("Time left until the music stops: 1 minute", text(start(1_000)));
        assertEquals("Time left until the music stops: 1 hour", text(start(3_590_000)));
        assertEquals("Time left until the music stops: none", text(start(-1_000)));
        assertEquals("Time left until the music stops: none", text(start(-7_200_000)));
    }

    @Test
    public void extendActionFollowsSettingAndExtends() throws Exception {
        // Each row holds the setting value, the action title and the minutes carried in the
        // duration extra; an unknown value such as 9 falls back to the first choice, 5 minutes.
        String[][] cases = {{"0", "+5 minutes", "5"}, {"1", "+10 minutes", "10"}, {"2", "+15 minutes", "15"},
                {"3", "+30 minutes", "30"}, {"4", "+1 hour", "60"}, {"9", "+5 minutes", "5"}};
        for (String[] k : cases) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("extend_duration_in_notification", k[0]).commit();
            Notification.Action a = start(120_000).actions[0];
            assertEquals(k[1], a.title.toString());
            assertEquals(Long.parseLong(k[2]) * 60_000,
                    shadowOf(a.actionIntent).getSavedIntent().getLongExtra("duration", 0));
        }

        // Fired: from the later of stop and now; the notification follows.
        PendingIntent extend = start(120_000).actions[0].actionIntent;
        // The setting is still 9 from the loop's last pass, so this action extends by 5 minutes
        // (300,000 ms) from the stored stop.
        long before = stop();
        extend.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 300_000, stop());
        // With the stop five minutes past, the extension counts from now instead, giving now + 5
        // min within 2 s, and the reposted notification's when equals the new stop.
        start(-300_000);
        extend.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(System.currentTimeMillis() + 300_000, stop(), 2000);
        assertEquals(stop(), shadowOf(nm).getNotification(9).when);

        // No or a negative duration: a passed stop stays where it is.
        before = start(-300_000).when;
        // before holds the notification's when, which equals the stop; neither a missing duration
        // extra nor -60,000 ms moves a passed stop.
        app.sendBroadcast(new Intent(app, ExtendTimerReceiver.class));
        app.sendBroadcast(new Intent(app, ExtendTimerReceiver.class).putExtra("duration", -60_000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, stop());
    }

    @Test
    public void cancelActionOpensTimerActivityToCancel() throws Exception {
        // Cancel goes through TimerActivity with cancel_timer set; confirming its dialog sets the
        // stored stop to 0 and removes notification 9.
        start(600_000).actions[1].actionIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("cancel_timer", false));

        Robolectric.buildActivity(TimerActivity.class, opened).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stop());
        assertNull(shadowOf(nm).getNotification(9));
    }

    @Test
    public void timeoutLeavesNotificationOnlyWhileTimeRemains() {
        // On timeout, 60 s left keeps notification 9 and 5 s left leaves none, with 8 s as the
        // test's dividing line; in both cases the service stops itself.
        for (long left : new long[] {60_000, 5_000}) {
            nm.cancelAll();
            StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() + left);
            Service s = Robolectric.buildService(PendingStopMusicForegroundService.class).create().get();
            s.onTimeout(1);
            assertEquals(left > 8000, shadowOf(nm).getNotification(9) != null);
            assertTrue(shadowOf(s).isStoppedBySelf());
        }
    }
}
