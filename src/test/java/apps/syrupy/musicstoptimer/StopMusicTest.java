/*
 * Exercises the stop path from the alarm's pending intent into the foreground stop service: ticks
 * that send pause commands, muting, audio focus, the wake lock and the notifications posted under
 * ids 1, 2, 3 and 9. fire schedules a stop through the helper, takes the saved intent from the
 * next alarm and starts the service with it, so each test sees the intent the alarm would deliver.
 * pauses counts started services aimed at one player package with cmd 2, and idle advances the
 * main looper so the tick chain runs.
 */
package apps.syrupy.musicstoptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.os.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StopMusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Before
    public void reset() {
        // Static flags and the service's isRunning field survive between tests, so they are
        // cleared; volume 7 makes muting visible as a drop to 0.
        StopTimerHelper.alarmScheduled = false;
        MainActivity.resumed = false;
        TimerActivity.resumed = false;
        ReflectionHelpers.setStaticField(StopMusicForegroundService.class, "isRunning", false);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    // Sets the stop (ms from now) as the main screen does, then runs the alarm's pending intent.
    private ServiceController<StopMusicForegroundService> fire(long at) {
        // A negative at puts the stop in the past, as for an alarm that has just fired.
        StopTimerHelper.startTimerAlarm(app, System.currentTimeMillis() + at);
        PendingIntent pi = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        // Clearing started services makes pauses count only what this run sends.
        shadowOf(app).clearStartedServices();
        return Robolectric.buildService(StopMusicForegroundService.class, shadowOf(pi).getSavedIntent())
                .create().startCommand(0, 1);
    }

    private long pauses() {
        // Only intents to that package with a cmd extra of 2 count as pause commands.
        return shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getPackageName().equals("com.maxmpz.audioplayer")
                && i.getIntExtra("cmd", 0) == 2).count();
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String stoppedText() {
        return shadowOf(nm).getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void stopRunsSixteenTicksThenPostsNotification() {
        // The first tick runs on start: one pause, volume 0, music focus requested and the service
        // in the foreground on the stopping channel, with no countdown notification 9.
        ServiceController<StopMusicForegroundService> c = fire(-100);
        assertNull(shadowOf(nm).getNotification(9));
        assertEquals(0, volume());
        assertEquals(1, pauses());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals("stopping_channel_id", shadowOf(c.get()).getLastForegroundNotification().getChannelId());
        // Ticks are more than 1000 ms and at most 1502 ms apart: still one pause after 1000 ms,
        // two after 1502.
        idle(1000);
        assertEquals(1, pauses());
        idle(502);
        assertEquals(2, pauses());

        // Within the next 30 s the chain ends at 16 pauses with progress 15, notification 3
        // reports the stop, and the service stops itself without opening a screen.
        idle(30_000);
        assertEquals(16, pauses());
        assertEquals(15, shadowOf(nm).getNotification(2).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("post_stop_channel_id", shadowOf(nm).getNotification(3).getChannelId());
        assertEquals("The music was stopped and the volume was muted.", stoppedText());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void mutingFollowsSettingBelowSdk35AndFocusRefusal() {
        // At SDK 33 with muting off, the volume stays 7, the pending countdown service is stopped
        // and the text leaves out muting.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        StopTimerHelper.setMuteMusicVolume(app, false);
        fire(-100);
        idle(30_000);
        assertEquals(7, volume());
        assertEquals(PendingStopMusicForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("The music was stopped.", stoppedText());

        // A refused focus request mutes even with the setting off; with focus granted and the
        // setting on it mutes too.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        fire(-100);
        assertEquals(0, volume());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        StopTimerHelper.setMuteMusicVolume(app, true);
        fire(-100);
        assertEquals(0, volume());
    }

    @Test
    public void belowSdk33NotificationsNeedNoRuntimePermission() {
        // At SDK 32 a denied notification permission still lets both the countdown and the stopped
        // notifications post.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StopTimerHelper.startTimerAlarm(app, System.currentTimeMillis() + 150_000);
        Robolectric.buildService(PendingStopMusicForegroundService.class, shadowOf(app).getNextStartedService()).create();
        // With the stop 90 s away, after 1 s about 89 s are left, shown as 2 minutes.
        StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() + 90_000);
        idle(1000);
        assertEquals("Time left until the music stops: 2 minutes",
                shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        fire(-100);
        idle(30_000);
        assertEquals("The music was stopped.", stoppedText());
    }

    @Test
    public void stoppedScreenOpensWhereStartsAllowedOrScreenInFront() {
        // At SDK 35 with the main screen resumed, and at SDK 28 with it not, the stopped screen
        // starts instead of notification 3.
        for (int sdk : new int[] {35, 28}) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            MainActivity.resumed = sdk == 35;
            fire(-100);
            idle(30_000);
            assertEquals(MusicStoppedActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(nm).getNotification(3));
        }
    }

    @Test
    public void lateStartIgnoredAndRestartRunsOneChain() {
        // A stop 606 s past is ignored: no pause, volume kept, and the service stops itself.
        ServiceController<StopMusicForegroundService> c = fire(-606_000);
        assertEquals(0, pauses());
        assertEquals(7, volume());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        c = fire(-100);
        idle(4000);
        // A restart whose stored stop is 700 s past does not stop the running service.
        StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() - 700_000);
        c.startCommand(0, 2);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());

        // A restart with the stop set to now begins the chain again, and 16 pauses are counted
        // from it before the service stops itself.
        StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis());
        shadowOf(app).clearStartedServices();
        c.startCommand(0, 3);
        idle(30_000);
        assertEquals(16, pauses());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void restartsLateInRunsKeepTheWakeLockUntilTheEnd() {
        ServiceController<StopMusicForegroundService> c = fire(-100);
        // Restarts at 14 s and 28 s each begin a new run; 41 s in, the last run still ticks, keeps
        // the service alive and holds the wake lock, which destroy releases.
        for (int k = 2; k <= 3; k++) {
            idle(14_000);
            c.startCommand(0, k);
        }
        idle(13_000); // 41 s in, the third run still ticks
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(c.get().wakeLock.isHeld());
        idle(30_000);
        c.destroy();
        assertFalse(c.get().wakeLock.isHeld());
    }

    @Test
    public void intentServiceHandsOffOnlyWhileStopIsRecent() {
        // The stop action resolves through the manifest to the intent service, which the loop
        // below then drives directly.
        Intent stop = new Intent("apps.syrupy.musicstoptimer.action.stopmusic").setPackage(app.getPackageName());
        assertEquals(StopMusicIntentService.class.getName(),
                app.getPackageManager().resolveService(stop, 0).serviceInfo.name);
        StopMusicIntentService s = Robolectric.buildService(StopMusicIntentService.class).create().get();
        // Stops 600 s and 610 s past with the stop action, then a stop now with another action:
        // only the first hands off to the foreground service, and every call takes the wake lock
        // once and releases it.
        long[] ago = {600_000, 610_000, 0};
        for (int k = 0; k < 3; k++) {
            StopTimerHelper.saveTimerTimestamp(app, System.currentTimeMillis() - ago[k]);
            s.onHandleIntent(k < 2 ? stop : new Intent("other"));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(k == 0, started != null
                    && started.getComponent().getClassName().equals(StopMusicForegroundService.class.getName()));
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertEquals(1, shadowOf(lock).getTimesHeld());
            assertFalse(lock.isHeld());
        }
    }
}
