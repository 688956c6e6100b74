/*
 * Tracks the Android 13 notification permission with two persisted flags, asked and prompted, and
 * decides when the app should prompt for it. hasNotificationPermission treats versions below
 * Android 13 as granted. shouldPromptPermission combines that live check with both flags, and
 * refreshNotificationState copies the result into StopTimerHelper's preferences. The three dialog
 * builders share one title, message and cancelable setup and return builders without buttons, so
 * callers add actions and show them.
 */
package apps.syrupy.musicstoptimer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class NotificationPermissionHelper {

    public static MaterialAlertDialogBuilder buildAskDialog(final Activity a) {
        return buildDialog(a, R.string.notification_permission_rationale_title, R.string.notification_permission_rationale_message, true);
    }

    public static MaterialAlertDialogBuilder buildSettingsDialog(final Activity a) {
        return buildDialog(a, R.string.notification_permission_settings_title, R.string.notification_permission_settings_message, true);
    }

    public static MaterialAlertDialogBuilder buildPromptDialog(final Activity a) {
        return buildDialog(a, R.string.notification_permission_prompt_title, R.string.notification_permission_prompt_message, true);
    }

    private static MaterialAlertDialogBuilder buildDialog(final Activity a, final int title, final int message, final boolean cancelable) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        return builder;
    }

    public static boolean wasPermissionAsked(final Context c) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("android_13_notification_permission_asked", false);
    }

    public static boolean wasPermissionPrompted(final Context c) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("android_13_notification_prompted", false);
    }

    public static boolean hasNotificationPermission(final Context c) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices need no
        // grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;

    }

    public static void refreshNotificationState(final Context c) {
        // On API 33 and later StopTimerHelper.shouldShowForegroundNotification returns the value
        // stored here, so the foreground notification follows the current grant.
        StopTimerHelper.setAndroid13ShowForeground(c, hasNotificationPermission(c));
        StopTimerHelper.setAndroid13ForegroundRefreshPending(c, false);
    }

    /**
     * Both setters use apply, so the write finishes asynchronously while the new value is visible
     * to readers at once.
     */
    public static void setPermissionAsked(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Editor editor = prefs.edit();
        editor.putBoolean("android_13_notification_permission_asked", value);
        editor.apply();
    }

    public static void setPermissionPrompted(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Editor editor = prefs.edit();
        editor.putBoolean("android_13_notification_prompted", value);
        editor.apply();
    }

    public static boolean shouldPromptPermission(final Activity a) {
        if (hasNotificationPermission(a)) {
            // A granted permission also sets the prompted flag, so if the user later revokes it
            // this method keeps returning false.
            setPermissionPrompted(a, true);
            return false;
        }

        // Example: asked false and prompted false gives true; either flag true gives false.
        return !wasPermissionAsked(a)
            && !wasPermissionPrompted(a);
    }

    public static boolean shouldShowRationale(final Activity a) {
        // Below API 33 there is no notification permission request, so no rationale is due.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(a,
            Manifest.permission.POST_NOTIFICATIONS);
    }
}
