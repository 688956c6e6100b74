/*
 * Reschedules the stop timer when the wall clock or the time zone changes. onReceive chooses among
 * three cases by the stored adjustment uptime and the timer mode. handleTimeChange restarts a
 * duration timer from its stored duration, or places a clock-time timer in the current zone. When
 * that time has already passed, it schedules the stop service to run right away.
 */
package apps.syrupy.musicstoptimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeChangedReceiver extends BroadcastReceiver {
    private void handleTimeChange(Context context) {
        // Does nothing unless a timer timestamp of at least 1 is stored.
        if (StopTimerHelper.getTimerTimestamp(context) >= 1) {
            boolean resetSleepTimerByDuration = StopTimerHelper.isTimerByDuration(context);
            long stopAt;
            long now;
            PendingIntent pendingIntent;
            if (resetSleepTimerByDuration) {
                // A duration timer is cancelled and its stored duration is handed to
                // startTimerAfter again.
                stopAt = StopTimerHelper.getTimerDuration(context);
                StopTimerHelper.cancelTimer(context);
                StopTimerHelper.startTimerAfter(context, stopAt);
                return;
            }
            // A clock-time timer keeps the stored date, hour, minute and second, read in the
            // stored zone. These are placed in the current zone.
            Calendar stopTime = Calendar.getInstance();
            stopTime.setLenient(true);
            stopTime.setTimeZone(TimeZone.getTimeZone(StopTimerHelper.getTimerTimezone(context)));
            stopTime.setTimeInMillis(StopTimerHelper.getTimerTimestamp(context));
            Calendar now2 = Calendar.getInstance();
            Calendar new_stop_calendar = (Calendar) now2.clone();
            new_stop_calendar.setLenient(true);
            new_stop_calendar.set(stopTime.get(Calendar.YEAR), stopTime.get(Calendar.MONTH), stopTime.get(Calendar.DAY_OF_MONTH));
            new_stop_calendar.set(Calendar.HOUR_OF_DAY, stopTime.get(Calendar.HOUR_OF_DAY));
            new_stop_calendar.set(Calendar.MINUTE, stopTime.get(Calendar.MINUTE));
            new_stop_calendar.set(Calendar.SECOND, stopTime.get(Calendar.SECOND));
            // A morning stop time seen in the afternoon belongs to the next day
            if (new_stop_calendar.get(Calendar.HOUR_OF_DAY) < 12 && now2.get(Calendar.HOUR_OF_DAY) >= 12) {
                // A 06:00 stop seen at 22:00, for example, is moved one day at a time until it is
                // no longer before now. An afternoon stop time is never moved here.
                while (new_stop_calendar.before(now2)) {
                    new_stop_calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            now = now2.getTimeInMillis();
            stopAt = new_stop_calendar.getTimeInMillis();
            // The old timer is cancelled in both outcomes below.
            StopTimerHelper.cancelTimer(context);
            if (now < stopAt) {
                // The current zone is saved for the next change, and startTimerAfter gets the
                // remaining delay; a 23:30 stop seen at 23:00 gives 1800000 ms.
                StopTimerHelper.saveTimerTimezone(context, new_stop_calendar.getTimeZone().getID());
                stopAt = new_stop_calendar.getTimeInMillis() - now;
                StopTimerHelper.startTimerAfter(context, stopAt);
                return;
            }
            // If the stop time has already passed, the stop is stored as now and the stop service
            // fires about 1 s from now. On API 31+ this happens only when exact alarms are allowed;
            // otherwise nothing is scheduled.
            StopTimerHelper.saveTimerTimestamp(context, now);
            pendingIntent = StopMusicForegroundService.getServicePendingIntent(context);
            AlarmManager alarm = (AlarmManager) context.getSystemService("alarm");
            if (Build.VERSION.SDK_INT < 31) {
                try {
                    // Removes an earlier alarm set with the same PendingIntent before setting the
                    // new one.
                    alarm.cancel(pendingIntent);
                } catch (NullPointerException e) {
                }
                // setExactAndAllowWhileIdle can fire in Doze from API 23; older versions use
                // setExact.
                if (Build.VERSION.SDK_INT >= 23) {
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 996, pendingIntent);
                } else {
                    alarm.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 996, pendingIntent);
                }
            } else if (alarm.canScheduleExactAlarms()) {
                try {
                    alarm.cancel(pendingIntent);
                } catch (NullPointerException e2) {
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 996, pendingIntent);
                } else {
                    alarm.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 996, pendingIntent);
                }
            }
        }
    }

    public void onReceive(Context context, Intent intent) {
        // Only clock and time-zone changes are handled; other broadcasts are ignored.
        if ("android.intent.action.TIME_SET".equals(intent.getAction()) || "android.intent.action.TIMEZONE_CHANGED".equals(intent.getAction())) {
            long current_elapsed_real_time = SystemClock.elapsedRealtime();
            // While the stored adjustment uptime is still ahead of elapsedRealtime, a running
            // timer is cancelled and resumed instead of rebuilt.
            if (StopTimerHelper.getAdjustmentUptime(context) > current_elapsed_real_time) {
                if (StopTimerHelper.getTimerTimestamp(context) > 0) {
                    StopTimerHelper.cancelTimer(context);
                    StopTimerHelper.resumeTimer(context);
                }
            } else if ("android.intent.action.TIMEZONE_CHANGED".equals(intent.getAction()) && StopTimerHelper.isTimerByDuration(context)) {
                if (StopTimerHelper.getTimerTimestamp(context) > 0) {
                    StopTimerHelper.resumeTimer(context);
                }
            } else {
                handleTimeChange(context);
            }
        }
    }
}
