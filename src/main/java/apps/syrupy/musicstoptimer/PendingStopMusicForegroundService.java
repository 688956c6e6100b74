/*
 * Keeps a low-priority ongoing notification counting down to the saved stop time while a timer is
 * pending, and starts the music-stopping service once that time has passed. onCreate builds the
 * foreground notification with id 1 and starts a repeating runnable that rewrites its text and
 * actions through the shared builder; onStartCommand can rerun that refresh at once. On Android 14
 * and later, and when the system times the service out, it instead posts a separate notification
 * with id 9, built by static helpers that take any Context, and stops itself. Tapping the
 * notification opens TimerActivity; its two actions extend the timer by a preferred duration or
 * open TimerActivity asking it to cancel.
 */
package apps.syrupy.musicstoptimer;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class PendingStopMusicForegroundService extends Service {

    /**
     * Created in onCreate and reused by every refresh, so buildUpdateNotification keeps the icon,
     * title, channel and content intent set there.
     */
    private NotificationCompat.Builder builder;

    /**
     * Built on the thread that constructs the service, so updateRunnable runs on that thread's
     * looper.
     */
    Handler handler = new Handler();

    Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refreshNotification();

            long systime_stop_millis = StopTimerHelper.getTimerTimestamp(getApplicationContext());
            long now = System.currentTimeMillis();

            // Before the stop time the next run lands on the next whole minute of remaining time:
            // with 150500 ms left, 150500 % 60000 gives 30500, so the text changes when 120000 ms
            // remain; with 61000 ms left the remainder 1000 is raised to 2000.
            if (now <= systime_stop_millis) {
                //Use a minimum delay of 2000 milliseconds.
                handler.postDelayed(this, Math.max(2000, (systime_stop_millis - now) % 60000));
            }
            else
            {
                // Tiempo agotado: seguir comprobando y parar la música.
                handler.postDelayed(this, 5990);

                // Reached on every 5990 ms pass after the stop time, so the stop service is
                // started again until the callback is removed in onDestroy.
                StopMusicForegroundService.startStopService(getApplicationContext());
            }
        }
    };

    public static void cancelExpiryNotification(Context context) {
        NotificationManagerCompat manager =
                NotificationManagerCompat.from(context);

        // Removes only the standalone notification posted by showPersistentNotification; the
        // foreground notification uses id 1.
        manager.cancel(9);
    }

    private String remainingTimeText() {
        return buildRemainingText(this);
    }

    private static String buildRemainingText(Context context) {
        long timeLeft = StopTimerHelper.getTimerTimestamp(context) - System.currentTimeMillis();
        // Adding a minute before the integer divisions rounds the minutes up: 90000 ms left gives
        // 150000 ms, that is 2 minutes; 3599000 ms gives 60 minutes, shown as 1 hour with no
        // minute part.
        int minutes = (int) (timeLeft + 60*1000) / 1000 / 60;
        int hours = minutes / 60;
        int minutes_unit = minutes % 60;

        String remainingTime = "";

        if (hours > 0){
            remainingTime = remainingTime + context.getResources().getQuantityString(R.plurals.x_hours, hours, hours);
        }

        if (minutes_unit > 0) {
            if (!remainingTime.isEmpty())
            {
                remainingTime = remainingTime + " ";
            }

            remainingTime = remainingTime + context.getResources().getQuantityString(R.plurals.x_minutes, minutes_unit, minutes_unit);
        }

        // Both parts are zero or below only at or after the stop time: 30000 ms past gives 30000
        // ms, so 0 minutes; under a minute still to go shows as 1 minute.
        if (remainingTime.isEmpty())
        {
            remainingTime = remainingTime + context.getString(R.string.no_time_left);
        }

        return remainingTime;
    }

    private NotificationCompat.Action extendAction() {
        return buildExtendAction(this);
    }

    private static NotificationCompat.Action buildExtendAction(Context context) {

        CharSequence text;

        // Opciones 0 a 4: 5, 10, 15 y 30 minutos o 1 hora.
        Intent intent = new Intent(context, ExtendTimerReceiver.class);
        // The chosen option fixes both the "duration" extra in milliseconds sent to
        // ExtendTimerReceiver and the button label; any value other than "0" to "4" falls back to
        // five minutes.
        switch (PreferenceManager.getDefaultSharedPreferences(context).getString("extend_duration_in_notification", "2"))
        {
            case "0":
                intent.putExtra("duration", 5 * 60 * 1000L);
                text = context.getResources().getQuantityString(R.plurals.extend_x_minutes, 5, 5);
                break;
            case "1":
                intent.putExtra("duration", 10*60 * 1000L);
                text = context.getResources().getQuantityString(R.plurals.extend_x_minutes, 10, 10);
                break;
            case "2":
                intent.putExtra("duration", 15*60 * 1000L);
                text = context.getResources().getQuantityString(R.plurals.extend_x_minutes, 15, 15);
                break;
            case "3":
                intent.putExtra("duration", 30*60 * 1000L);
                text = context.getResources().getQuantityString(R.plurals.extend_x_minutes, 30, 30);
                break;
            case "4":
                intent.putExtra("duration", 60*60 * 1000L);
                text = context.getResources().getQuantityString(R.plurals.extend_x_hours, 1, 1);
                break;
            default:
                intent.putExtra("duration", 5*60 * 1000L);
                text = context.getResources().getQuantityString(R.plurals.extend_x_minutes, 5, 5);
        }

        int intentSpecificFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentSpecificFlags |= PendingIntent.FLAG_IMMUTABLE; //API 23+
        }

        // The request code is the option plus 2, so each option has its own PendingIntent, for
        // example code 5 for "3"; with FLAG_UPDATE_CURRENT a matching PendingIntent takes the new
        // extras.
        PendingIntent exitPender = PendingIntent.getBroadcast(context,
                Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("extend_duration_in_notification", "0")) + 2,
                intent,
                intentSpecificFlags);

        NotificationCompat.Action action;

        action = new NotificationCompat.Action(
                R.drawable.ic_alarm_add,
                text,
                exitPender
        );

        return action;
    }

    private NotificationCompat.Action stopAction() {
        return buildStopAction(this);
    }

    private static NotificationCompat.Action buildStopAction(Context context) {
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_cancel_black_24dp,
                context.getString(R.string.title_menu_cancelTimer_short),
                buildStopIntent(context));

        return action;
    }

    private static PendingIntent buildStopIntent(Context context) {
        Intent frontPanelIntent = new Intent(context, TimerActivity.class);

        // REORDER_TO_FRONT brings a running TimerActivity forward instead of starting another
        // instance.
        frontPanelIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        frontPanelIntent.putExtra("cancel_timer", true);

        int intentSpecificFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentSpecificFlags |= PendingIntent.FLAG_IMMUTABLE; //API 23+
        }

        // Request code 1 keeps this apart from the content intent's code 0; both target
        // TimerActivity and intent matching ignores extras, so with one code FLAG_UPDATE_CURRENT
        // would merge them and the cancel_timer extra would reach both taps or neither.
        PendingIntent frontPanelPendingIntent = PendingIntent.getActivity(
                context,
                1,
                frontPanelIntent,
                intentSpecificFlags);

        return frontPanelPendingIntent;
    }

    private PendingIntent contentIntent() {
        return buildContentIntent(this);
    }

    private static PendingIntent buildContentIntent(Context context) {
        Intent intent = new Intent(context, TimerActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int intentSpecificFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentSpecificFlags |= PendingIntent.FLAG_IMMUTABLE; //API 23+
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, intentSpecificFlags);

        return contentIntent;
    }

    private Notification buildUpdateNotification() {

        // addAction appends to the builder's action list, so clearing first keeps two buttons
        // instead of adding two more on each refresh.
        builder.mActions.clear();

        return builder
                .setContentText(getString(R.string.restarts_until__format, remainingTimeText()))
                .setSilent(true)
                .addAction(extendAction())
                .addAction(stopAction())
                .setWhen(StopTimerHelper.getTimerTimestamp(getApplicationContext()))
                .build();
    }

    private Notification buildForegroundNotification() {

        // Called from onCreate only; it sets every field that later refreshes leave unchanged.
        return builder
                .setSmallIcon(R.drawable.stat_timer)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(StopTimerHelper.getTimerTimestamp(getApplicationContext()))
                .setShowWhen(true)
                .setUsesChronometer(false)
                .setChannelId("foreground_service_channel")
                .setContentTitle(getString(R.string.notification_placeholder_title))
                .setContentText(getString(R.string.restarts_until__format, remainingTimeText()))
                .setSilent(true)
                .setContentIntent(contentIntent())
                .addAction(extendAction())
                .addAction(stopAction())
                .build();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {

        // Builder
        builder = new NotificationCompat.Builder(
                getApplicationContext(), // Context
                "foreground_service_channel" // Channel ID
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this asks the system to show the notification right away
            // rather than deferring it.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        startForeground(
                // The notification ID can't be 0.
                1,
                buildForegroundNotification()
        );

        // The first refresh comes one second after start; later delays are chosen by
        // updateRunnable itself.
        handler.postDelayed(updateRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        // Without removing the callback the runnable would keep reposting itself and starting the
        // stop service after this service is gone.
        handler.removeCallbacks(updateRunnable);

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // From Android 14 the service does not stay in the foreground: it cancels the refresh
        // loop, leaves the standalone notification id 9 and stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                handler.removeCallbacks(updateRunnable);
            } catch (Exception e) {
            }

            showPersistentNotification(this);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // The timer_updated extra drops the pending refresh and runs one now, so a changed stop
        // time shows without waiting for the old delay.
        if (intent.getBooleanExtra("timer_updated", false)) {
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 0);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId) {
        // A standalone notification is left only while more than 8000 ms remain. The service
        // stops either way.
        if (StopTimerHelper.hasTimeRemainingAtLeast(this, 8000)) {
            showPersistentNotification(this);
        }

        stopSelf();
    }

    public static void showPersistentNotification(Context context) {
        // Returns without posting anything when the notification permission is not granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, // Context
                "foreground_service_channel" // Channel ID
        );

        // Repeats the settings of buildForegroundNotification on a fresh builder, because a static
        // method has no service builder to reuse.
        builder.setSmallIcon(R.drawable.stat_timer)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(StopTimerHelper.getTimerTimestamp(context))
                .setShowWhen(true)
                .setUsesChronometer(false)
                .setChannelId("foreground_service_channel")
                .setContentTitle(context.getString(R.string.notification_placeholder_title))
                .setContentText(context.getString(R.string.restarts_until__format, buildRemainingText(context)))
                .setSilent(true)
                .setContentIntent(buildContentIntent(context))
                .addAction(buildExtendAction(context))
                .addAction(buildStopAction(context));

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // Posting again with id 9 replaces any earlier standalone notification.
        notificationManager.notify(9, builder.build());
    }

    void refreshNotification() {

        // Without permission only the display is skipped; updateRunnable still reschedules and can
        // start the stop service.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManagerCompat manager =
                NotificationManagerCompat.from(getApplicationContext());

        // Id 1 is the id passed to startForeground, so this updates the foreground notification in
        // place.
        manager.notify(1, buildUpdateNotification());
    }
}
