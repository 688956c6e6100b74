package apps.syrupy.musicstoptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

    /**
     * Reschedules a future stop and leaves past stops alone.
     */
    public class RestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Calendar ocurred;
            Calendar nowCalendar;
            Calendar momentTimer;

            long old_systime_stop = StopTimerHelper.getTimerTimestamp(context);
            long now = System.currentTimeMillis();
            if (old_systime_stop > now) {

                // Stops more than 535239000 ms ahead are cancelled instead of rescheduled.
                if (old_systime_stop - now > 535239000L) {
                    // Si falta demasiado tiempo, cancelar el temporizador.
                    StopTimerHelper.cancelTimer(context);
                } else {
                    // Clock-time stops are rebuilt from the saved wall date and time in the
                    // current zone, then moved a day ahead for a passed morning time after noon.
                    if (!StopTimerHelper.isTimerByDuration(context)) {
                        ocurred = Calendar.getInstance();
                        ocurred.setLenient(true);
                        ocurred.setTimeZone(TimeZone.getTimeZone(StopTimerHelper.getTimerTimezone(context)));

                        ocurred.setTimeInMillis(StopTimerHelper.getTimerTimestamp(context));

                        nowCalendar = Calendar.getInstance();

                        // Misma fecha, hora, minuto y segundo.
                        momentTimer = (Calendar) nowCalendar.clone();
                        momentTimer.setLenient(true);

                        momentTimer.set(ocurred.get(Calendar.YEAR), ocurred.get(Calendar.MONTH), ocurred.get(Calendar.DAY_OF_MONTH));

                        momentTimer.set(Calendar.HOUR_OF_DAY, ocurred.get(Calendar.HOUR_OF_DAY));
                        momentTimer.set(Calendar.MINUTE, ocurred.get(Calendar.MINUTE));
                        momentTimer.set(Calendar.SECOND, ocurred.get(Calendar.SECOND));

                        // Hora de la mañana cuando ya es por la tarde: pasar al día siguiente.
                        if (momentTimer.get(Calendar.HOUR_OF_DAY) < 12 && nowCalendar.get(Calendar.HOUR_OF_DAY) >= 12) {
                            while (momentTimer.before(nowCalendar)) {
                                momentTimer.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }

                        // If that time has already passed, nothing is scheduled and the stored
                        // stop is kept.
                        if (nowCalendar.getTimeInMillis() >= momentTimer.getTimeInMillis()) {
                            return;
                        }

                        StopTimerHelper.saveTimerTimezone(context, momentTimer.getTimeZone().getID());
                        old_systime_stop = momentTimer.getTimeInMillis();
                    }

                    StopTimerHelper.startTimerAlarm(context, old_systime_stop);
                }
             }
            }
        }
