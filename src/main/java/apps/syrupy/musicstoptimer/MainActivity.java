/*
 * Main screen of a stop timer. The user picks either a duration or a clock time through dialog
 * fragments, which call back onDurationSelected or onTimeSet. Each callback starts the timer
 * through StopTimerHelper, shows a toast and then either shows a loaded interstitial or moves on
 * to TimerActivity. Starting is gated on exact-alarm permission from API 31. Every resume resets
 * the ad retry counters. The first resume of each instance runs the consent flow, whose callbacks
 * set up ads and call refreshTimerState; later resumes call it directly, so a running timer sends
 * the user to the timer screen, otherwise a rate prompt may appear.
 */
package apps.syrupy.musicstoptimer;

import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.FormError;

import java.util.Calendar;

import adcore.AdScreenCallback;
import adcore.AdShowFailure;
import ads.AdEventListener;
import ads.AdLoadError;
import ui.EdgeToEdge;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, DurationPickerFragment.DurationListener
        , TimePickerDialogFragment.TimePickerListener {

    /**
     * Static so it can be read without a reference to the activity; onResume sets it only after
     * any pending recreate has been handled.
     */
    public static boolean resumed ; // true while the activity is in the foreground
    VectorDrawableButton durationButton;
    VectorDrawableButton timeButton;
    private AdView adView;
    /**
     * Reset in onCreate, so the consent request runs once per activity instance.
     */
    private boolean permissionRequested = false;
    /**
     * Counts banner retries; reset on a successful load and on every resume.
     */
    int bannerLoadFailures = 0;
    /**
     * Non-null only while a loaded ad is waiting to be shown; cleared when it is dismissed or
     * fails to show, and its presence decides whether setting a timer shows an ad or opens the
     * timer screen.
     */
    private InterstitialAd interstitialAd = null;
    int interstitialLoadFailures = 0;

    private void showRatePrompt() {
        // request the rating Dialog
        RateDialogs.showRatePrompt(this);
    }

    private boolean hasExactAlarmPermission() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Below API 31 no permission is needed, so the result is true; from API 31 it depends on
        // whether the system grants exact alarms.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
    }

    private void maybeShowRatePrompt() {
        if(StopTimerHelper.isRateEligible(this)) showRatePrompt();
    }

    /**
     * Splits the time into hour, minute and second parts. Example: 3,725,000 ms gives 3725 s, 62
     * min, 1 h, so hours 1, minutes 2, seconds 5, and three plural strings joined by spaces.
     */
    private String formatDuration(long durationMillis) {
        int totalSeconds = (int) durationMillis / 1000;
        int totalMinutes = totalSeconds / 60;
        int totalHours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int seconds = totalSeconds % 60;

        String result = "";
        if(totalHours > 0) {
            result += getResources()
                    .getQuantityString(R.plurals.duration_hours, totalHours, totalHours);
        }
        // The minutes part is also added when only the seconds are non-zero. For 3,605,000 ms this
        // gives hours 1, minutes 0 and seconds 5, so a zero-minutes string sits between the other
        // two.
        if(minutes > 0 || seconds > 0) {
            if(!result.isEmpty()) result += " ";
            result += getResources()
                    .getQuantityString(R.plurals.duration_minutes, minutes, minutes);
        }
        if(seconds > 0) {
            if(!result.isEmpty()) result += " ";
            result += getResources()
                    .getQuantityString(R.plurals.duration_seconds, seconds, seconds);
        }
        // Under one second every part is zero, so a zero-seconds string is returned instead of an
        // empty one.
        if(result.isEmpty()) {
            result += getResources()
                    .getQuantityString(R.plurals.duration_seconds, seconds, seconds);
        }

        return result;
    }

    private boolean hasInterstitialAd() {
        return interstitialAd != null;
    }

    /**
     * Result of the privacy-settings form opened from the timer dialog. Unlike the first consent
     * path it does not call refreshTimerState, so the user stays on this screen.
     */
    private void onPrivacySettingsDismissed(FormError consentError) {
        if(consentError != null) {
            ConsentHelper.showConsentError(this);
        }

        ConsentHelper.saveConsentStatus(this);
        initializeAds(false);
        refreshBannerAd();
    }

    private void onConsentFormDismissed(FormError consentError) {
        ConsentHelper.saveConsentStatus(this);
        initializeAds(false);
        refreshBannerAd();
        refreshTimerState();
    }

    /**
     * The failure path does the same work as the dismissed path, so the app continues either way.
     */
    private void onConsentInfoUpdateFailed(FormError consentError) {
        ConsentHelper.saveConsentStatus(this);
        initializeAds(false);
        refreshBannerAd();
        refreshTimerState();
    }

    /**
     * Returns early when consent does not allow ads. Loads only if StopTimerHelper allows an
     * interstitial and none is held, so at most one ad is loaded at a time.
     */
    private void loadInterstitialAd() {
        if(!ConsentHelper.canShowAds(this)) {
            return;
        }

        StopTimerHelper.maybeLoadAd(this);
        if(
                StopTimerHelper.shouldShowInterstitialAd(getApplicationContext())
                        && !hasInterstitialAd()
        ) {
            InterstitialAd.load
                    (
                            this
                            , "ca-app-pub-0000000000000000/0000000000"
                            , ConsentHelper.buildAdRequest(this)
                            , new InterstitialAdLoadCallback() {
                                // On failure, the ad is cleared and, while the counter is 0, one
                                // retry is made.
                                @Override
                                public void onAdFailedToLoad(AdLoadError ae) {
                                    interstitialAd = null;
                                    super.onAdFailedToLoad(ae);
                                    // Only 0 passes this check, so doubling leaves 0 and the
                                    // increment makes it 1 before the retry. If the retry also
                                    // fails, the check stops further retries until a load succeeds
                                    // or onResume resets the counter.
                                    if(interstitialLoadFailures < 1) {
                                        if (ae.getCode() == 3 || ae.getCode() == 9) {
                                            interstitialLoadFailures *= 2;
                                        }
                                        interstitialLoadFailures++;
                                        if(ConsentHelper.canShowAds(getApplicationContext())) loadInterstitialAd();
                                    }
                                }

                                @Override
                                public void onAdLoaded(InterstitialAd ad) {
                                    onInterstitialLoaded(ad);
                                }

                                // A successful load stores the ad and resets the retry counter.
                                public void onInterstitialLoaded(InterstitialAd ad) {
                                    interstitialAd = ad;
                                    interstitialLoadFailures = 0;
                                }
                            }
                    )

            ;
        }
    }

    /**
     * The listener is attached before the first request, so the single-retry rule also applies to
     * that request. Needs setContentView to have run, since the banner view comes from the layout.
     */
    private void initBannerAd() {
        StopTimerHelper.maybeLoadAd(this);
        adView = findViewById(R.id.adView);
        adView.setAdListener(new AdEventListener() {
            @Override
            public void onClicked() {
                AdClickLimiter.recordClick(getApplicationContext());
                super.onClicked();
            }

            @Override
            public void onClosed() {
                super.onClosed();
            }

            @Override
            public void onFailedToLoad(AdLoadError adError) {
                super.onFailedToLoad(adError);
                // Same single-retry rule as the interstitial: only 0 enters, so one reload is made
                // per reset.
                if(bannerLoadFailures < 1) {
                    if (adError.getCode() == 3 || adError.getCode() == 9) {
                        bannerLoadFailures *= 2;
                    }
                    if(ConsentHelper.canShowAds(getApplicationContext())) adView.loadAd(ConsentHelper.buildAdRequest(getApplicationContext()));
                    bannerLoadFailures++;
                }
            }

            @Override
            public void onLoaded() {
                bannerLoadFailures = 0;
                super.onLoaded();
            }

            @Override
            public void onOpened() {
                super.onOpened();
            }
        });
        if(ConsentHelper.canShowAds(this)){
            StopTimerHelper.maybeLoadAd(this);
            adView.loadAd(ConsentHelper.buildAdRequest(this));
        }
        interstitialLoadFailures = 0;
    }

    /**
     * An interstitial is preloaded only when no timer is running, because continueToTimer then
     * stays on this screen, where the user may set a timer.
     */
    private void refreshTimerState() {
        if (!StopTimerHelper.isTimerRunning(getApplicationContext())) {
            loadInterstitialAd();
        }
        continueToTimer();
    }

    private void rateApp() {
        // Tries the store app first and falls back to the web page when no activity handles the
        // market link.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the store as a separate task that is not kept in the history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Does nothing when there is no banner view or consent does not allow ads.
     */
    private void refreshBannerAd() {
        if(adView != null && ConsentHelper.canShowAds(getApplicationContext())) {
            adView.loadAd(ConsentHelper.buildAdRequest(getApplicationContext()));
        }
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share)));
    }

    /**
     * Cancel closes the dialog, the neutral button opens the timer-running dialog and the negative
     * button opens the battery info dialog.
     */
    private void showOptionsDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.dialog_settings_title);
        dialogBuilder.setMessage(R.string.dialog_settings_content);
        dialogBuilder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setNeutralButton(R.string.button_show_timer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTimerRunningDialog();
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_settings_extra, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBatteryInfoDialog();
            }
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.create().show();
    }

    private void showExactAlarmDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.dialog_exact_alarm_title);
        dialogBuilder.setMessage(R.string.dialog_exact_alarm_content);
        // The settings action exists only from API 31, so the button is added only there. The
        // dialog is reached only when hasExactAlarmPermission is false, which happens only on API
        // 31 or higher.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dialogBuilder.setPositiveButton(R.string.dialog_exact_alarm_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    startActivity(intent);
                }
            });
        }
        dialogBuilder.setNegativeButton(R.string.dialog_exact_alarm_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }

    private void showPrivacySettings() {
        ConsentHelper.requestConsent(this, this::onPrivacySettingsDismissed);
    }

    /**
     * On the first resume of an instance, the consent flow runs and its callbacks call
     * refreshTimerState. Later resumes skip the flow and call it directly. The flag is set before
     * the request, so resumes while the form is open do not start a second one.
     */
    private void checkConsentAndContinue() {
        if (permissionRequested) {
            refreshTimerState();
            return;
        }
        permissionRequested = true;
        ConsentHelper.requestConsentAndShow(this, this::onConsentFormDismissed, this::onConsentInfoUpdateFailed);
    }

    private void showBatteryInfoDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(Html.fromHtml(getString(R.string.dialog_info_content)));
        dialogBuilder.setMessage(R.string.dialog_info_ok);
        dialogBuilder.setPositiveButton(R.string.dialog_info_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.create().show();
    }

    private void showTimerRunningDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setMessage(R.string.dialog_timer_running_ok);
        dialogBuilder.setTitle(R.string.dialog_timer_running_title);
        dialogBuilder.setPositiveButton(R.string.dialog_timer_running_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        // The privacy settings button is offered only when a consent form applies.
        if(ConsentHelper.isConsentFormNeeded(this)){
            dialogBuilder.setNegativeButton(R.string.dialog_timer_running_privacy_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPrivacySettings();
                }
            });
        }
        dialogBuilder.show();
    }

    /**
     * Starts a clock-time timer. Any running stop service is stopped first, and failures there are
     * ignored so the new timer is still set.
     */
    @Override
    public void onTimeSet(int hour, int minute) {
        try{ // stop the foreground stop serivce
            StopMusicForegroundService.stopStopService(this);
        } catch (Exception e) {
            // do nothing
        }

        Calendar rightNow = Calendar.getInstance();
        Calendar futureDate = (Calendar) rightNow.clone();

        futureDate.setLenient(true);
        futureDate.set(Calendar.HOUR_OF_DAY, hour);
        futureDate.set(Calendar.MINUTE, minute);
        futureDate.set(Calendar.SECOND, 0);
        // Moves the target forward by whole days until it is no longer before now. Example: at
        // 22:30, picking 07:15 gives today 07:15, which is in the past, so the target becomes
        // tomorrow 07:15.
        while (futureDate.before(rightNow)) {
            futureDate.add(Calendar.DATE, 1);
        }

        StopTimerHelper.incrementCompletionQty(getApplicationContext());
        StopTimerHelper.setTimerByDuration(getApplicationContext(), false);
        // The zone the target was computed in is stored next to the absolute time in milliseconds.
        StopTimerHelper.saveTimerTimezone(getApplicationContext(), futureDate.getTimeZone().getID());
        StopTimerHelper.startTimerAlarm(getApplicationContext(), futureDate.getTimeInMillis());
        // The toast shows the time left, for example 8 h 45 min for the case above.
        showTimerSetToast(futureDate.getTimeInMillis() - rightNow.getTimeInMillis());

        // No navigation follows the ad here. The timer screen is reached through continueToTimer
        // when the activity next resumes with a timer running.
        if (hasInterstitialAd()) {
            showInterstitialAd();
        } else {
            startTimerActivity();
        }
    }

    /**
     * Same sequence as onTimeSet, but the timer is set relative to now and the chosen duration
     * goes straight to the toast.
     */
    @Override
    public void onDurationSelected(long durationMillis) {
        try { // stop the foreground stop serivce
            StopMusicForegroundService.stopStopService(this);
        } catch (Exception e) {
            // do nothing
        }

        StopTimerHelper.incrementCompletionQty(getApplicationContext());
        StopTimerHelper.setTimerByDuration(getApplicationContext(), true);
        StopTimerHelper.startTimerAfter(getApplicationContext(), durationMillis);

        showTimerSetToast(durationMillis);

        if (hasInterstitialAd()) {
            showInterstitialAd();
        } else {
            startTimerActivity();
        }
    }

    /**
     * Without exact-alarm permission, shows the dialog and stays here. Otherwise it finishes this
     * activity before starting TimerActivity, so back does not return here.
     */
    void startTimerActivity() {
        if (!hasExactAlarmPermission()) {
            showExactAlarmDialog();
            return;
        }
        finish();
        startActivity(new Intent(this, TimerActivity.class));
    }

    /**
     * Called from refreshTimerState after consent handling. A running timer skips the main screen,
     * otherwise a rate prompt may be shown if StopTimerHelper allows it.
     */
    void continueToTimer() {
        if(StopTimerHelper.isTimerRunning(getApplicationContext())) {
            startTimerActivity();
        } else {
            maybeShowRatePrompt();
        }
    }

    void initializeAds(boolean preload) {
        if (preload) {
            StopTimerHelper.preloadAd(this);
        } else {
            StopTimerHelper.loadAd(this);
        }
    }

    /**
     * The callback is set before show so every event of this ad reaches it. Dismissal clears the
     * ad and loads the next one. A failed show clears it too, but reloads only for code 1. A shown
     * ad resets the counter kept by StopTimerHelper.
     */
    void showInterstitialAd() {
        if (hasInterstitialAd()) {
            interstitialAd.setFullScreenContentCallback
                    (
                            new AdScreenCallback() {
                                @Override
                                public void onClicked() {
                                    AdClickLimiter.recordClick(getApplicationContext());
                                    super.onClicked();
                                }

                                @Override
                                public void onDismissed() {
                                    super.onDismissed();
                                    interstitialAd = null;
                                    loadInterstitialAd(); // pre-load another ad
                                }

                                @Override
                                public void onShowFailed(AdShowFailure adError) {
                                    super.onShowFailed(adError);
                                    interstitialAd = null;
                                    if(adError.getCode() == 1) {
                                        loadInterstitialAd();
                                    }
                                }

                                @Override
                                public void onShown() {
                                    StopTimerHelper.resetIntCount(getApplicationContext());
                                    super.onShown();
                                }
                            }
                    )
            ;
            interstitialAd.show(this);
        }
    }

    /**
     * Uses the application context so the toast does not depend on this activity, which may finish
     * right after.
     */
    void showTimerSetToast(long durationMillis) {
        Toast.makeText(
                getApplicationContext()
                , getString(R.string.message_timer_set, formatDuration(durationMillis))
                , Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Ignores any other view. Permission is checked before a picker opens, so the user is not
     * asked to choose a time that cannot be scheduled.
     */
    @Override
    public void onClick(View view) {
        if(!(view instanceof VectorDrawableButton)) return;
        if (!hasExactAlarmPermission()) {
            showExactAlarmDialog();
            return;
        }
        if(view == durationButton) this.onClickButtonSetByDuration(view);
        else if (view == timeButton) this.onClickButtonSetByTime(view);
    }

    /**
     * Click listener to bring up the duration picker when the button is clicked.
     */
    public void onClickButtonSetByDuration(View view) {
        DurationPickerFragment durationPicker = new DurationPickerFragment();
        durationPicker.show(getSupportFragmentManager(), "duration_fragment");
    }

    /**
     * Click listener to bring up the time picker when the button is clicked.
     */
    public void onClickButtonSetByTime(View view) {
        TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
        timePicker.show(getSupportFragmentManager(), "time_fragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, as the platform requires for it to affect
        // the window.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        StopTimerHelper.applyDynamicColors(this);
        EdgeToEdge.enable(this, getWindow());
        ui.SystemBars.apply(this);
        setContentView(R.layout.activity_main);
        // Ensures the first onResume of this instance runs the consent flow.
        permissionRequested = false;
        initBannerAd();
        durationButton = findViewById(R.id.timer_by_duration_button);
        timeButton = findViewById(R.id.timer_by_time_button);
        durationButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Hides the third item by position, so this depends on the item order in the menu
        // resource.
        menu.getItem(2).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.rate_action:
                rateApp();
                return true;
            case R.id.settings_menu_button:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_options:
                showOptionsDialog();
                return true;
            case R.id.action_share:
                shareApp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Exceptions from pausing the banner are ignored so onPause always completes.
        try {
            if (adView != null) adView.pause();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            NotificationPermissionHelper.refreshNotificationState(this);
        } catch (Exception ignored) {
        }
        // A pending recreate takes priority over the rest of onResume. The flag is cleared first
        // so the recreated activity does not recreate again.
        if (recreatePending) {
            recreatePending = false;
            recreate();
            return;
        }
        resumed = true;
        // Resets both counters so each resume allows one retry per ad type.
        interstitialLoadFailures = 0;
        bannerLoadFailures = 0;
        if(adView!=null&&ConsentHelper.canShowAds(this)) {
            StopTimerHelper.maybeLoadAd(this);
            adView.resume();
        }
        // Runs on every resume, so returning from the exact-alarm settings or an ad goes back
        // through continueToTimer.
        checkConsentAndContinue();
    }

    /**
     * Volatile so a write from another thread is seen by onResume on the main thread; onResume
     * consumes it once.
     */
    static volatile boolean recreatePending;
}
