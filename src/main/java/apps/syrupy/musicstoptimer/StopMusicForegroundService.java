/*
 * Runs the stop sequence as a foreground service. A start within 605000 ms of the stored timer
 * timestamp resets a tick counter, runs performTick at once, and runs it 15 more times, 1001 to
 * 1502 ms apart. Each tick can mute the music stream, sends a pause command to another player,
 * requests audio focus, calls StopTimerHelper.stopTimerService and updates the progress
 * notification. After the last tick, finishStop shows MusicStoppedActivity or posts a
 * notification, and the service stops itself. One shared builder holds the foreground
 * notification, and a 40 s partial wake lock covers the run until onDestroy.
 */
package apps.syrupy.musicstoptimer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

public class StopMusicForegroundService extends Service {
    /**
     * Static so that a start arriving during a run can detect it. Set by an accepted start and
     * cleared only in onDestroy.
     */
    private static boolean isRunning = false;
    PowerManager powerManager;
    /**
     * Counts the ticks of the current run from 0 to 15 and also serves as the progress value out
     * of 15.
     */
    int tickCount = 0;
    PowerManager.WakeLock wakeLock;

    class NoOpFocusListener implements AudioManager.OnAudioFocusChangeListener {
        public void onAudioFocusChange(int focusChange) {
        }
    }

    /**
     * Shared by the stopping and tick notifications. It is created in onCreate and keeps the
     * channel, title and text set by buildStoppingNotification, so later ticks change only the
     * progress.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    Handler handler = new Handler();
    Runnable tickRunnable = new Runnable() {
        public void run() {
            // Incrementing first means the runnable's ticks see counts 1 to 15, after the first
            // tick at count 0 from onStartCommand.
            StopMusicForegroundService.this.tickCount = StopMusicForegroundService.this.tickCount + 1;
            StopMusicForegroundService.this.performTick();
            StopMusicForegroundService.this.scheduleNextTick();
        }
    };

    private Notification buildMusicStoppedNotification() {
        String n;
        Intent intent = new Intent(getBaseContext(), MusicStoppedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 10 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts;
        // FLAG_IMMUTABLE is added from API 23.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // Silent, minimum priority and auto-cancelled, so tapping it opens MusicStoppedActivity
        // and removes the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "post_stop_channel_id").setSmallIcon(R.drawable.stat_timer).setPriority(NotificationCompat.PRIORITY_MIN).setOngoing(false).setAutoCancel(true).setOnlyAlertOnce(false).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setChannelId("post_stop_channel_id").setContentTitle(getString(R.string.music_stopped_title)).setContentIntent(pendingIntent).setSilent(true);
        // The text depends on whether volume muting is enabled.
        if (StopTimerHelper.shouldMuteMusicVolume(getApplicationContext())) {
            n = getString(R.string.music_stopped_text_muted);
        } else {
            n = getString(R.string.music_stopped_text);
        }
        builder.setContentText(n);
        return builder.build();
    }

    private Notification buildStoppingNotification() {
        // setWhen shows the stored timer timestamp as the notification time, and the progress
        // starts at the current tickCount out of 15.
        return this.notificationBuilder.setSmallIcon(R.drawable.stat_timer).setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setWhen(StopTimerHelper.getTimerTimestamp(getApplicationContext())).setChannelId("stopping_channel_id").setContentTitle(getString(R.string.stopping_music_title)).setContentText(getString(R.string.stopping_music_text)).setSilent(true).setProgress(15, this.tickCount, false).build();
    }

    private Notification buildTickNotification() {
        // Only the progress changes; setOnlyAlertOnce from the stopping notification keeps the
        // repeated notify calls quiet.
        return this.notificationBuilder.setSilent(true).setProgress(15, this.tickCount, false).build();
    }

    /**
     * The wake lock times out after 40 s. The longest run is 15 delays of at most 1502 ms, about
     * 22.5 s, so the lock outlasts it. It is not reference counted: each start that begins a run
     * renews the timeout, and one release ends it.
     */
    private void acquireWakeLock() {
        // If the lock cannot be created, the field is set to null and the run goes on without a
        // wake lock.
        this.powerManager = (PowerManager) getSystemService("power");
        try {
            this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StopForeground::Wakelock");
            this.wakeLock.setReferenceCounted(false);
        } catch (Exception e) {
            this.wakeLock = null;
        }
        if (this.wakeLock != null) {
            this.wakeLock.acquire(40000);
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * No sound, lights, vibration or badge. Channels exist only from API 26, and this one must
     * exist before startForeground posts to it.
     */
    private static void createStoppingChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            NotificationChannel channel = new NotificationChannel("stopping_channel_id", context.getString(R.string.stopping_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.stopping_channel_description));
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Created only when the post-stop notification is about to be posted. It uses low importance
     * and no sound, lights or vibration.
     */
    private static void createPostStopChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            NotificationChannel channel = new NotificationChannel("post_stop_channel_id", context.getString(R.string.post_stop_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setDescription(context.getString(R.string.post_stop_channel_description));
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void onCreate() {
        this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "stopping_channel_id");
        // startForeground comes first, as a service started with startForegroundService requires.
        // Each tick later replaces notification id 2, and onDestroy removes it.
        startForeground(2, buildStoppingNotification());
        acquireWakeLock();
    }

    /**
     * Builds the PendingIntent an alarm uses to start this service, as a foreground service from
     * API 26. Request code 1000 with FLAG_CANCEL_CURRENT cancels any earlier matching
     * PendingIntent, and the stopping channel is created ahead of the start.
     */
    public static PendingIntent getServicePendingIntent(Context appContext) {
        PendingIntent servicePendingIntent;
        Intent intent = new Intent(appContext, StopMusicForegroundService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            createStoppingChannel(appContext);
        }
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            servicePendingIntent = PendingIntent.getForegroundService(appContext, 1000, intent, flags);
        } else {
            servicePendingIntent = PendingIntent.getService(appContext, 1000, intent, flags);
        }
        return servicePendingIntent;
    }

    /**
     * From API 26 a background start needs startForegroundService, and the channel must exist
     * before onCreate posts to it.
     */
    public static void startStopService(Context context) {
        Intent startIntent = new Intent(context, StopMusicForegroundService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            createStoppingChannel(context);
            context.startForegroundService(startIntent);
            return;
        }
        context.startService(startIntent);
    }

    public static void stopStopService(Context context) {
        context.stopService(new Intent(context, StopMusicForegroundService.class));
    }

    public int onStartCommand(Intent broadcastIntent, int flags, int startID) {
        try {
            // Removes any expiry notification from PendingStopMusicForegroundService; failures are
            // ignored.
            PendingStopMusicForegroundService.cancelExpiryNotification(this);
        } catch (Exception e) {
        }
        boolean byDuration = StopTimerHelper.isTimerByDuration(getApplicationContext());
        long current_time = System.currentTimeMillis();
        // A start that comes too long after the recorded time is ignored
        if (byDuration) {
            // 605000 ms is 10 min 5 s, and both timer modes use the same limit. A late start stops
            // the service only when no run is in progress, so a run already going continues.
            if (current_time - StopTimerHelper.getTimerTimestamp(getApplicationContext()) > 605000) {
                if (!isRunning) {
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        } else if (current_time - StopTimerHelper.getTimerTimestamp(getApplicationContext()) > 605000) {
            if (!isRunning) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // An accepted start resets the count and the wake lock timeout and drops any pending tick.
        // A second start therefore restarts the 16-tick sequence rather than running two at once.
        isRunning = true;
        this.tickCount = 0;
        if (this.wakeLock != null) {
            this.wakeLock.acquire(40000);
        }
        try {
            this.handler.removeCallbacks(this.tickRunnable);
        } catch (Exception e2) {
        }
        performTick();
        scheduleNextTick();
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        isRunning = false;
        // Removing the pending tick keeps any tick from running after destruction. The wake lock
        // is then released and the foreground notification removed.
        this.handler.removeCallbacks(this.tickRunnable);
        releaseWakeLock();
        stopForeground(true);
    }

    /**
     * Called by the system when the foreground service's time limit runs out; stopping then leads
     * to onDestroy.
     */
    public void onTimeout(int startId) {
        stopSelf();
    }

    private void performTick() {
        // Only the first two ticks, counts 0 and 1, apply the mute setting.
        if (this.tickCount < 2) {
            muteIfEnabled();
        }
        sendPauseCommand();
        // Taking audio focus pauses other players; mute when focus is refused
        try {
            if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(new NoOpFocusListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                muteMusicVolume();
            }
        } catch (NullPointerException e) {
            muteMusicVolume();
        }
        StopTimerHelper.stopTimerService(getApplicationContext());
        updateForegroundNotification();
    }

    void updateForegroundNotification() {
        // Without the POST_NOTIFICATIONS grant the progress update is skipped, and the foreground
        // notification from startForeground stays as it was.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManagerCompat.from(getApplicationContext()).notify(2, buildTickNotification());
    }

    private void scheduleNextTick() {
        // Below 15, the next tick is posted after nextInt(502) + 1001 ms, which is 1001 to 1502
        // ms. At 15 the run ends: finishStop shows the result, and stopSelf leads to onDestroy.
        if (this.tickCount < 15) {
            this.handler.postDelayed(this.tickRunnable, new Random().nextInt(502) + 1001);
            return;
        }
        finishStop();
        stopSelf();
    }

    private void muteMusicVolume() {
        AudioManager audio = (AudioManager) getSystemService("audio");
        try {
            // FLAG_SHOW_UI shows the system volume panel. An exception from a null AudioManager is
            // ignored.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        } catch (NullPointerException e) {
        }
    }

    private void muteIfEnabled() {
        if (StopTimerHelper.shouldMuteMusicVolume(getApplicationContext())) {
            muteMusicVolume();
        }
    }

    /**
     * Id 3 differs from the foreground id 2, so stopForeground(true) in onDestroy does not remove
     * it. Nothing is posted without the notification permission.
     */
    private void postStopNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.notify(3, buildMusicStoppedNotification());
    }

    private void startStoppedActivity() {
        Intent intent = new Intent(getBaseContext(), MusicStoppedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * If StopTimerHelper reports background starts as restricted and neither MainActivity nor
     * TimerActivity is resumed, only the notification is posted. Without the restriction, the
     * activity is started directly. When restricted but one of them is resumed, a start is tried,
     * and a failure falls back to the notification.
     */
    private void finishStop() {
        if (StopTimerHelper.isBackgroundStartRestricted() && !MainActivity.resumed && !TimerActivity.resumed) {
            createPostStopChannel(this);
            postStopNotification();
        } else if (!StopTimerHelper.isBackgroundStartRestricted()) {
            startStoppedActivity();
        } else {
            try {
                startStoppedActivity();
            } catch (Exception e) {
                createPostStopChannel(this);
                postStopNotification();
            }
        }
    }

    /**
     * Sends an explicit command intent to another app's player service. Any exception from
     * startService is ignored so the tick goes on.
     */
    private void sendPauseCommand() {
        String pkgNav = "com.maxmpz.audioplayer";
        String clsNav = "com.maxmpz.audioplayer.player.PlayerService";
        Intent hibIntent = new Intent("com.maxmpz.audioplayer.API_COMMAND").setComponent(new ComponentName(pkgNav, clsNav));
        hibIntent.putExtra("cmd", 2);
        try {
            startService(hibIntent);
        } catch (Exception startError) {
        }
    }

    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
    }
}
