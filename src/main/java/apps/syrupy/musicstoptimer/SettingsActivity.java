/*
 * Shows the app's settings screen and carries out the side effects of some settings. The activity
 * picks a light or dark theme from the stored "theme" value before it is created, then places
 * SettingsFragment into the content view, where the preference XML is loaded and listeners are
 * attached. Theme and dynamic-color changes restart this screen through the overridden recreate.
 * Below API 35, a mute-volume change sets a flag that onPause acts on by resuming the timer. On
 * API 33+, handlePermissionToggle and the permission result drive the foreground-notification
 * switch, and updatePermissionPreference syncs it through the notificationPreference field.
 */
package apps.syrupy.musicstoptimer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import common.AppInitializer;
import ui.EdgeToEdge;
import ui.SystemBars;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference screen built from R.xml.settings. Each listener below runs when the user changes
     * a value, before the framework stores it, and its return value decides whether the value is
     * stored.
     */
    public static class SettingsFragment extends PreferenceFragment {

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            setHasOptionsMenu(true);
            Preference pref_duration = findPreference("extend_duration_in_notification");
            SettingsActivity.bindSummary(pref_duration);
            // The mute option is watched only below API 35; on newer versions changing it sets no
            // flag.
            if (Build.VERSION.SDK_INT < 35) {
                Preference pref_mute_music_volume = findPreference("mute_music_volume");
                if (pref_mute_music_volume != null) {
                    pref_mute_music_volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // This flag is what makes SettingsActivity.onPause call resumeTimer
                            // when the user leaves the screen.
                            StopTimerHelper.setSettingsChanged(SettingsFragment.this.getActivity(), true);
                            return true;
                        }
                    });
                }
            }
            ListPreference pref_theme = (ListPreference) findPreference("theme");
            // bindSummary only sets the first summary here, because the listener set on the next
            // line replaces summaryListener; the theme listener therefore updates the summary
            // itself.
            SettingsActivity.bindSummary(pref_theme);
            pref_theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    // commit writes synchronously, so the new value is already stored when the
                    // activity restarts below and its onCreate reads it.
                    editor.putString(preference.getKey(), newValue.toString());
                    editor.commit();
                    ListPreference list_pref = (ListPreference) preference;
                    list_pref.setValue(newValue.toString());
                    preference.setSummary(list_pref.getEntry());
                    boolean restart_activity = false;
                    // The list values are parsed as integers: 1 selects light, 2 selects dark, and
                    // any other value follows the system night mode.
                    int new_pref_theme = Integer.valueOf(newValue.toString()).intValue();
                    SettingsActivity act = (SettingsActivity) SettingsFragment.this.getActivity();
                    // A fixed choice restarts only if it differs from the theme in use; with the
                    // system in dark mode appliedTheme is 2, so choosing 2 keeps the screen. Any
                    // other value restarts when it differs from themeSetting, so going from 1 to 0
                    // restarts even when the system is also light.
                    if (new_pref_theme == 1 || new_pref_theme == 2) {
                        if (act.appliedTheme != new_pref_theme) {
                            restart_activity = true;
                        }
                    } else if (act.themeSetting != new_pref_theme) {
                        restart_activity = true;
                    }
                    if (restart_activity) {
                        MainActivity.recreatePending = true;
                        TimerActivity.recreatePending = true;
                        // Calls SettingsActivity.recreate, which finishes the activity and starts
                        // it again from its intent.
                        SettingsFragment.this.getActivity().recreate();
                    }
                    return true;
                }
            });
            if (StopTimerHelper.isDynamicColorSupported()) {
                SwitchPreference switch_preference = (SwitchPreference) findPreference("dynamic_colors_enabled");
                if (switch_preference != null) {
                    switch_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The new value is ignored: the setting is flipped from its stored
                            // state, and it is turned on only when dynamic colors are supported.
                            boolean useDynamic = false;
                            try {
                                if (!StopTimerHelper.isDynamicColorsEnabled(SettingsFragment.this.getActivity())) {
                                    useDynamic = StopTimerHelper.isDynamicColorSupported();
                                }
                                StopTimerHelper.setDynamicColorsEnabled(SettingsFragment.this.getActivity(), useDynamic);
                                MainActivity.recreatePending = true;
                                TimerActivity.recreatePending = true;
                                SettingsFragment.this.getActivity().recreate();
                                return true;
                            } catch (Exception e) {
                                // On failure the change is accepted only where dynamic colors are
                                // supported.
                                return StopTimerHelper.isDynamicColorSupported();
                            }
                        }
                    });
                }
            }
            if (Build.VERSION.SDK_INT >= 33) {
                SwitchPreference prefer_foreground_notification = (SwitchPreference) findPreference("android_13_show_foreground_notification");
                if (prefer_foreground_notification != null) {
                    prefer_foreground_notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        // Always returning false keeps the framework from storing the click or
                        // flipping the switch; handlePermissionToggle changes the stored setting,
                        // and updatePermissionPreference then sets the switch state.
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            try {
                                SettingsActivity act = (SettingsActivity) SettingsFragment.this.getActivity();
                                if (act != null) {
                                    act.handlePermissionToggle();
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });
                    try {
                        SettingsActivity act2 = (SettingsActivity) getActivity();
                        // The switch is disabled while StopTimerHelper reports a refresh pending,
                        // a state that handlePermissionToggle sets after scheduling the
                        // permission's revocation.
                        prefer_foreground_notification.setEnabled(!StopTimerHelper.isAndroid13ForegroundRefreshPending(act2));
                        // Kept so updatePermissionPreference can update this switch after a dialog
                        // or a permission result. If this block throws, the field stays null, and
                        // that method then rebuilds the fragment.
                        act2.notificationPreference = prefer_foreground_notification;
                    } catch (Exception e2) {
                    }
                }
            }
        }

        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() != android.R.id.home) {
                return super.onOptionsItemSelected(item);
            }
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        }
    }

    /**
     * Shows a preference's value as its summary. For a ListPreference the entry label matching the
     * value is used, so value "2" at index 2 shows entries[2]. A value not in the list gives index
     * -1 and clears the summary. Other preferences show the raw string.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            CharSequence text;
            String stringValue = newValue.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                text = index >= 0 ? listPreference.getEntries()[index] : null;
            } else {
                text = stringValue;
            }
            preference.setSummary(text);
            return true;
        }
    };
    /**
     * The stored theme choice read in onCreate: 1 or 2 for a fixed theme, 0 for following the
     * system.
     */
    public int themeSetting = 0;
    /**
     * The theme actually set in onCreate, 1 for light or 2 for dark. When themeSetting is 0, this
     * value depends on the system night mode.
     */
    public int appliedTheme = 1;
    /**
     * Set by SettingsFragment on API 33+. It stays null before then and is reset to null when
     * updating it fails.
     */
    SwitchPreference notificationPreference = null;

    /**
     * Sets the switch's checked state from the stored setting and enables it unless a refresh is
     * pending. If there is no switch, or updating it throws, a new SettingsFragment replaces the
     * current one, and its onCreate reads the same state again.
     */
    private void updatePermissionPreference() {
        boolean recreateFragment = false;
        if (this.notificationPreference != null) {
            try {
                this.notificationPreference.setChecked(StopTimerHelper.shouldShowForegroundNotification(this));
                this.notificationPreference.setEnabled(!StopTimerHelper.isAndroid13ForegroundRefreshPending(this));
            } catch (Exception e) {
                this.notificationPreference = null;
                recreateFragment = true;
            }
        } else {
            recreateFragment = true;
        }
        if (recreateFragment) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    private static void bindSummary(Preference p) {
        applySummary(p);
    }

    /**
     * Installs summaryListener and calls it once with the stored string, or an empty string if
     * none is stored, so the summary is right before any change.
     */
    private static void applySummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName) || SettingsFragment.class.getName().equals(fragmentName);
    }

    /**
     * setTheme runs before super.onCreate so that views inflated later use it.
     * ThemeHelper.applyTheme runs first, so the setTheme calls below take effect after whatever it
     * applies.
     */
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0");
        if (theme.equals("1")) {
            this.themeSetting = 1;
            this.appliedTheme = 1;
            setTheme(R.style.Theme_MusicStopTimer_Light);
        } else if (theme.equals("2")) {
            this.themeSetting = 2;
            this.appliedTheme = 2;
            setTheme(R.style.Theme_MusicStopTimer_Dark);
        } else {
            // Any other setting follows the system night mode
            this.themeSetting = 0;
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean nightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
            if (nightMode) {
                this.appliedTheme = 2;
                setTheme(R.style.Theme_MusicStopTimer_Dark);
            } else {
                this.appliedTheme = 1;
                setTheme(R.style.Theme_MusicStopTimer_Light);
            }
        }
        super.onCreate(savedInstanceState);
        StopTimerHelper.applyDynamicColors(this);
        EdgeToEdge.enable(this, getWindow());
        SystemBars.apply(this);
        AppInitializer.init(this);
        // replace rather than add, so a restored instance does not end up with two fragments in
        // the content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        enableHomeButton();
    }

    /**
     * Home is the up arrow turned on by enableHomeButton, and pressing it closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    private void enableHomeButton() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void onPause() {
        super.onPause();
        // Acts on the flag set by the mute-volume listener in SettingsFragment.
        if (StopTimerHelper.hasSettingsChanged(getApplicationContext())) {
            StopTimerHelper.resumeTimer(getApplicationContext());
        }
    }

    /**
     * Request code 200 is the one used by requestNotificationPermission. An empty result array, as
     * from a cancelled request, or a denial leaves the setting unchanged. Only a grant turns the
     * foreground notification on and refreshes the switch.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionSuccess;
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionSuccess = true;
                    } else {
                        permissionSuccess = false;
                    }
                    if (permissionSuccess) {
                        StopTimerHelper.setAndroid13ShowForeground(getApplicationContext(), true);
                        updatePermissionPreference();
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Restarts by finishing and starting the same intent, so onCreate runs again and reads the
     * theme anew. The theme and dynamic-color listeners in the fragment both call this.
     */
    public void recreate() {
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Does nothing below API 33. The asked flag is stored before the request, so a later toggle
     * can tell a first request apart from one where the system no longer offers a rationale.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        NotificationPermissionHelper.setPermissionAsked(this, true);
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 200);
    }

    /**
     * Turning the option off stores false at once. On API 33+ with the permission held, the
     * permission is then set to be revoked when the process is killed, the refresh-pending flag is
     * set, and a toast is shown. Turning the option on stores true only if the permission is
     * already held; otherwise a dialog or a system request follows, and onRequestPermissionsResult
     * makes the change later.
     */
    public void handlePermissionToggle() {
        if (StopTimerHelper.shouldShowForegroundNotification(this)) {
            StopTimerHelper.setAndroid13ShowForeground(this, false);
            if (Build.VERSION.SDK_INT < 33) {
                return;
            }
            if (NotificationPermissionHelper.hasNotificationPermission(this)) {
                revokeSelfPermissionOnKill("android.permission.POST_NOTIFICATIONS");
                StopTimerHelper.setAndroid13ForegroundRefreshPending(this, true);
                Toast.makeText(this, R.string.settings_remove_permission_instructions, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!NotificationPermissionHelper.hasNotificationPermission(this)) {
                MaterialAlertDialogBuilder builder;
                DialogInterface.OnClickListener dismissListener;
                int negativeText;
                // When the system suggests a rationale, the dialog's enable button starts the
                // permission request. Otherwise, a first toggle requests the permission directly,
                // and later toggles show the settings dialog below.
                if (NotificationPermissionHelper.shouldShowRationale(this)) {
                    builder = NotificationPermissionHelper.buildAskDialog(this);
                    builder.setPositiveButton(R.string.permission_enable, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SettingsActivity.this.requestNotificationPermission();
                        }
                    });
                    dismissListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    negativeText = R.string.permission_disable;
                } else {
                    if (!NotificationPermissionHelper.wasPermissionAsked(this)) {
                        requestNotificationPermission();
                        return;
                    }
                    // The permission can then only be granted from the app's system settings
                    builder = NotificationPermissionHelper.buildSettingsDialog(this);
                    builder.setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i_settings = new Intent();
                            i_settings.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            i_settings.setData(Uri.fromParts("package", SettingsActivity.this.getPackageName(), null));
                            SettingsActivity.this.startActivity(i_settings);
                        }
                    });
                    dismissListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    negativeText = R.string.permission_cancel;
                }
                // The negative button only dismisses the dialog, so the setting stays off.
                builder.setNegativeButton(negativeText, dismissListener);
                builder.create().show();
                return;
            }
            StopTimerHelper.setAndroid13ShowForeground(this, true);
        }
        // Reached after either direct change made here, so the switch matches the stored setting.
        // The dialog and request paths return above and leave this step to the permission result.
        updatePermissionPreference();
    }
}
