package apps.syrupy.musicstoptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reschedules a future stop; the intent action is not checked. Countdown stops keep their instant.
 * Clock-time stops are rebuilt on their saved date in the current zone and moved a day ahead for a
 * passed morning time after noon.
 */
public class PermissionChangeListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar ocurred;
        Calendar now;
        Calendar momentTimer;

        long old_systime_stop = StopTimerHelper.getTimerTimestamp(context);
        if (old_systime_stop > System.currentTimeMillis()) {

            if (!StopTimerHelper.isTimerByDuration(context)) {
                ocurred = Calendar.getInstance();
                ocurred.setLenient(true);
                ocurred.setTimeZone(TimeZone.getTimeZone(StopTimerHelper.getTimerTimezone(context)));

                ocurred.setTimeInMillis(StopTimerHelper.getTimerTimestamp(context));

                now = Calendar.getInstance();

                // Misma fecha, hora, minuto y segundo.
                momentTimer = (Calendar) now.clone();
                momentTimer.setLenient(true);

                momentTimer.set(ocurred.get(Calendar.YEAR), ocurred.get(Calendar.MONTH), ocurred.get(Calendar.DAY_OF_MONTH));

                momentTimer.set(Calendar.HOUR_OF_DAY, ocurred.get(Calendar.HOUR_OF_DAY));
                momentTimer.set(Calendar.MINUTE, ocurred.get(Calendar.MINUTE));
                momentTimer.set(Calendar.SECOND, ocurred.get(Calendar.SECOND));

                // Hora de la mañana cuando ya es por la tarde: pasar al día siguiente.
                if (momentTimer.get(Calendar.HOUR_OF_DAY) < 12 && now.get(Calendar.HOUR_OF_DAY) >= 12) {
                    while (momentTimer.before(now)) {
                        momentTimer.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }

                // If the rebuilt time has already been reached, nothing is scheduled and the
                // stored stop is kept.
                if (now.getTimeInMillis() >= momentTimer.getTimeInMillis()) {
                    return;
                }

                StopTimerHelper.saveTimerTimezone(context, momentTimer.getTimeZone().getID());
                old_systime_stop = momentTimer.getTimeInMillis();
            }

            StopTimerHelper.startTimerAlarm(context, old_systime_stop);
        }
    }
}
