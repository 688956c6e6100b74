/*
 * Opens the settings screen and works its rows through the framework's own list click and alert
 * dialog paths, then checks summaries, stored settings, restarts and side effects. pref finds a
 * row in the PreferenceFragment hosted at android.R.id.content, tap clicks it and optionally picks
 * a dialog item, restarted tells whether the screen finished and relaunched itself, and light
 * reads the theme's isLightTheme attribute. Tests that patch SDK_INT rely on the After method
 * putting it back to 35.
 */
package apps.syrupy.musicstoptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Build;
import android.preference.*;
import android.util.TypedValue;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * The notification permission used for grant, deny and the result callback.
     */
    static final String[] NOTIF = {android.Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Preference key of the foreground notification switch.
     */
    static final String FG = "android_13_show_foreground_notification";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        StopTimerHelper.alarmScheduled = false;
        MainActivity.recreatePending = false;
        // Robolectric binds the permission controller with a null binder: keep it unbound
        shadowOf(app).declareActionUnbindable("android.permission.PermissionControllerService");
    }

    @After
    public void sdk() {
        // SDK_INT is a static field some tests patch, so it is reset after each one, along with
        // the recreate flag the dynamic colors test sets.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        TimerActivity.recreatePending = false;
    }

    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static Preference pref(Activity a, String key) {
        return ((PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Taps the row as its list does, then picks entry item of a list row. */
    static void tap(Activity a, String key, int item) {
        // Finds the row's position in its parent screen's root adapter and calls onItemClick with
        // it, which is how a list tap reaches the preference's click handling.
        PreferenceScreen s = (PreferenceScreen) pref(a, key).getParent();
        for (int i = 0; i < s.getRootAdapter().getCount(); i++)
            if (s.getRootAdapter().getItem(i) == pref(a, key)) s.onItemClick(null, null, i, 0);
        TimerScreenTest.idle(0);
        // item -1 is for rows without a dialog, such as switches; otherwise the entry at that
        // index in the latest dialog is clicked.
        if (item >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TimerScreenTest.idle(0);
    }

    static boolean restarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // isFinishing is checked first, so a screen that did not restart never reads the possibly
        // null next intent.
        return a.isFinishing() && i.getComponent().getClassName().equals(SettingsActivity.class.getName());
    }

    static boolean light(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, v, true);
        // A nonzero isLightTheme value means a light theme.
        return v.data != 0;
    }

    static String summary(Activity a, String key) {
        return pref(a, key).getSummary().toString();
    }

    @Test
    public void extendDurationSummaryAndNotificationAction() {
        SettingsActivity a = open();
        assertEquals("15 min", summary(a, "extend_duration_in_notification"));
        // Index 4 of the duration list is 1 hour; a new timer's notification then carries a +1
        // hour action whose intent holds 3 600 000 ms.
        tap(a, "extend_duration_in_notification", 4);
        assertEquals("1 hour", summary(a, "extend_duration_in_notification"));
        shadowOf(app).grantPermissions(NOTIF);
        StopTimerHelper.startTimerAfter(app, 600_000);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9);
        assertEquals("+1 hour", n.actions[0].title.toString());
        assertEquals(3_600_000, shadowOf(n.actions[0].actionIntent).getSavedIntent().getLongExtra("duration", 0));
    }

    @Test
    public void muteChangeFlagsSettingsAndLeavingRearms() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        long stop = System.currentTimeMillis() + 600_000;
        StopTimerHelper.saveTimerTimestamp(app, stop);
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // Opening and pausing with no change schedules nothing; after the mute switch is toggled,
        // pausing re-arms the alarm at the stored stop.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause(); // no change: nothing re-armed
        assertNull(am.peekNextScheduledAlarm());
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(c.get(), "mute_music_volume", -1);
        assertTrue(StopTimerHelper.shouldMuteMusicVolume(app));
        c.pause();
        assertEquals(stop, am.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void darkThemeRestartsAndEveryScreenFollows() {
        SettingsActivity a = open();
        assertTrue(light(a));
        // Item 2 is Dark: the screen restarts itself, flags the main screen to recreate, and
        // settings, timer and main screens opened later are all dark.
        tap(a, "theme", 2);
        assertTrue(restarted(a));
        assertTrue(MainActivity.recreatePending);
        SettingsActivity b = open();
        assertFalse(light(b));
        assertEquals("Dark", summary(b, "theme"));
        assertFalse(light(Robolectric.buildActivity(TimerActivity.class).setup().get()));
        assertFalse(light(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void themeRestartsOnlyWhenTheStyleOrAnExplicitChoiceChanges() {
        SettingsActivity a = open();
        // From follow system while light, picking light and then follow again changes neither
        // style nor explicit choice, so nothing restarts.
        tap(a, "theme", 1); // follow (light) -> light
        tap(a, "theme", 0); // and back
        assertFalse(restarted(a));
        assertEquals("Follow system", summary(a, "theme"));
        tap(a, "theme", 1);
        a = open();
        // Opened on an explicit light choice, going back to follow system restarts even though the
        // style stays light.
        tap(a, "theme", 0); // opened on explicit light -> follow
        assertTrue(restarted(a));
        RuntimeEnvironment.setQualifiers("+night");
        a = open();
        assertFalse(light(a));
        // Under night qualifiers follow system is already dark, so choosing dark does not restart.
        tap(a, "theme", 2); // follow (dark) -> dark
        assertFalse(restarted(a));
    }

    @Test
    public void dynamicColorsFlipsFlagAndRestarts() {
        SettingsActivity a = open();
        // The switch turns dynamic colors off and restarts, flagging both main and timer screens;
        // a second tap on a fresh screen turns it back on.
        tap(a, "dynamic_colors_enabled", -1);
        assertFalse(StopTimerHelper.isDynamicColorsEnabled(a));
        assertTrue(restarted(a));
        assertTrue(MainActivity.recreatePending && TimerActivity.recreatePending);
        tap(a = open(), "dynamic_colors_enabled", -1);
        assertTrue(StopTimerHelper.isDynamicColorsEnabled(a));
    }

    @Test
    public void notificationSwitchAsksGrantTurnsOnOffRevokes() {
        shadowOf(app).denyPermissions(NOTIF);
        SettingsActivity a = open();
        tap(a, FG, -1);
        // With the permission denied, tapping the switch requests it with code 200; the granted
        // result then checks the switch.
        assertEquals(200, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(NOTIF);
        a.onRequestPermissionsResult(200, NOTIF, new int[] {0});
        assertTrue(((SwitchPreference) pref(a, FG)).isChecked());

        // Turning the switch off stores false, shows the removal instructions and leaves the row
        // unchecked and disabled.
        tap(a, FG, -1);
        assertFalse(StopTimerHelper.shouldShowForegroundNotification(app));
        assertEquals(app.getString(R.string.settings_remove_permission_instructions), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchPreference) pref(a, FG)).isChecked());
        assertFalse(pref(a, FG).isEnabled());
    }

    @Test
    public void notificationSwitchAfterRefusalShowsRationaleOrAppSettings() {
        shadowOf(app).denyPermissions(NOTIF);
        // Marked as asked before, a tap on the switch goes through a dialog, answered here by
        // TimerScreenTest.click(-1).
        NotificationPermissionHelper.setPermissionAsked(app, true);
        SettingsActivity a = open();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIF[0], true);
        tap(a, FG, -1);
        TimerScreenTest.click(-1);
        // With the rationale flag set, answering leads to a new permission request.
        assertEquals(200, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIF[0], false);
        tap(a, FG, -1);
        TimerScreenTest.click(-1);
        // Without the rationale flag, answering opens the app details settings page for this
        // package.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
    }

    @Test
    public void homeClosesTheScreen() {
        SettingsActivity a = open();
        // The home item is handled and finishes the screen.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }
}
