/*
 * Handles the stop-music action on the IntentService worker thread while holding a 30 s partial
 * wake lock. If the stored timer timestamp is more than 605000 ms in the past, the start is
 * skipped; otherwise StopMusicForegroundService is started. Every return path releases the lock,
 * and other actions only take and release it.
 */
package apps.syrupy.musicstoptimer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class StopMusicIntentService extends IntentService {

    private void startStopServiceFromIntent() {
        StopMusicForegroundService.startStopService(this);
    }

    /**
     * Static entry point with the same effect as the instance helper, usable from any context.
     */
    public static void launchStopService(Context context) {
        StopMusicForegroundService.startStopService(context);
    }

    public StopMusicIntentService() {
        super("StopMusicIntentService");
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            PowerManager powerManager = (PowerManager) getSystemService("power");
            PowerManager.WakeLock wakeLock = null;
            try {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntentService::Wakelock");
            } catch (Exception e) {
            }
            if (wakeLock != null) {
                wakeLock.acquire(30000);
            }
            if ("apps.syrupy.musicstoptimer.action.stopmusic".equals(intent.getAction())) {
                boolean byDuration = StopTimerHelper.isTimerByDuration(getApplicationContext());
                long current_time = System.currentTimeMillis();
                if (byDuration) {
                    // Uses the same 605000 ms limit as StopMusicForegroundService.onStartCommand,
                    // so a late intent is dropped before the service starts.
                    if (current_time - StopTimerHelper.getTimerTimestamp(getApplicationContext()) > 605000) {
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                        return;
                    }
                } else if (current_time - StopTimerHelper.getTimerTimestamp(getApplicationContext()) > 605000) {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                    return;
                }
                startStopServiceFromIntent();
                if (wakeLock != null) {
                    wakeLock.release();
                }
            } else if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }
}
