package apps.syrupy.musicstoptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * After an app update, reschedules a future stop. A stop that passed within the last 100 s stops
 * the music now.
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
        {
            // Tras actualizar la app, volver a programar el temporizador pendiente.

            long old_systime_stop = StopTimerHelper.getTimerTimestamp(context);
            if (old_systime_stop > System.currentTimeMillis())
            {
                // Countdown stops keep their stored absolute instant.
                if (StopTimerHelper.isTimerByDuration(context))
                {
                    StopTimerHelper.startTimerAlarm(context, old_systime_stop);
                }
                else
                {
                    // A clock-time stop is rebuilt from its wall date and time in the saved zone,
                    // placed on that date in the device's current zone. Example: 14:00 tomorrow
                    // stays 14:00 tomorrow. Saved 18:00 in a zone now left behind, where it is
                    // 20:00, is already past, so the stop is stored as now and the music stops.
                    Calendar ocurred;
                    Calendar now;
                    Calendar momentTimer;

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

                    if (now.getTimeInMillis() < momentTimer.getTimeInMillis()) {
                        StopTimerHelper.saveTimerTimezone(context, momentTimer.getTimeZone().getID());
                        StopTimerHelper.startTimerAlarm(context, momentTimer.getTimeInMillis());
                    }
                    else
                    {
                        StopTimerHelper.saveTimerTimestamp(context, System.currentTimeMillis());
                        StopMusicIntentService.launchStopService(context);
                    }
                }
            }

            // La hora de parada acaba de pasar: parar la música ahora.
            else if (old_systime_stop > System.currentTimeMillis() - (100 * 1000)) {
                // Stops more than 100,000 ms old are left as they are.
                StopTimerHelper.saveTimerTimestamp(context, System.currentTimeMillis());
                StopMusicIntentService.launchStopService(context);
            }
        }
    }
}
