package apps.syrupy.musicstoptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Extends the timer by the duration passed in the intent.
 */
public class ExtendTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long duration = intent.getLongExtra("duration", 0);
        // A missing extra reads as 0, so absent, zero or negative durations leave the timer
        // unchanged.
        if (duration > 0) {
            StopTimerHelper.extendTimerFromNow(context, duration);
        }
    }
}
