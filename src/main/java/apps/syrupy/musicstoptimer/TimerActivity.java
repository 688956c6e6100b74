/*
 * Shows the running stop timer as an h:mm:ss countdown, with cancel and extend buttons, a banner
 * ad and a chain of first-run prompts. onResume reloads the end time from StopTimerHelper into the
 * static timerEndMillis and starts tickRunnable. tickRunnable redraws every 100 ms until the time
 * passes, then calls cancelTimerOnStop to swap this screen for MainActivity; onPause stops the
 * ticks. Extending or cancelling writes through StopTimerHelper first, then re-reads or clears
 * timerEndMillis. On resume, a cancel request in the intent, a pending recreate, the mute question
 * and the notification prompt are checked in that order, and only the first that applies is
 * handled.
 */
package apps.syrupy.musicstoptimer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

import ads.AdEventListener;
import ads.AdLoadError;
import ui.EdgeToEdge;
import ui.SystemBars;

public class TimerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Declared volatile so a write from another thread is seen by the next onResume, which clears
     * it and recreates the activity unless a cancel request is handled first.
     */
    static volatile boolean recreatePending = false;

    /**
     * True between onResume and onPause; public and static, so it can be read without an instance.
     */
    public static boolean resumed = false;
    /**
     * Counts failed banner loads since the last success. onFailedToLoad retries only while this is
     * below 1, and onLoaded resets it to 0.
     */
    int bannerLoadFailures = 0;
    int adLoadCount = 0;

    /** Epoch millis when the timer should stop. Synced on resume. */
    public static long timerEndMillis = 0;

    TextView countdownText;
    VectorDrawableButton cancelButton;
    VectorDrawableButton extend5Button;
    VectorDrawableButton extend30Button;
    private AdView adView;
    Handler tickHandler = new Handler();

    /**
     * Cleared on every pause, on every resume and whenever the cancel dialog opens. Set when the
     * cancel dialog is refused or dismissed, or when no notification prompt is due.
     */
    boolean dialogDismissed = false;

    /**
     * Reposts itself every 100 ms while the end time is still ahead. The first post comes from
     * onResume with no delay, and onPause removes it, so no ticks run while the screen is hidden.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (timerEndMillis > System.currentTimeMillis()) {
                updateTicker();
                tickHandler.postDelayed(this, 100);
            } else {
                // Time has run out, so cancelTimerOnStop's check passes and the screen leaves for
                // MainActivity; no further tick is posted.
                cancelTimerOnStop();
            }
        }
    };

    void showCancelTimerDialog() {
        dialogDismissed = false;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.cancel_timer);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            StopTimerHelper.cancelTimer(getApplicationContext());
            // Zeroing the end time makes the check in cancelTimerOnStop pass, so confirming always
            // closes this screen.
            timerEndMillis = 0;
            Toast.makeText(getApplicationContext(), R.string.timer_cancelled, Toast.LENGTH_LONG).show();
            cancelTimerOnStop();
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> dialogDismissed = true);
        builder.setCancelable(true);
        builder.setOnCancelListener((dialog) -> dialogDismissed = true);
        builder.create().show();
    }

    /**
     * Acts only once timerEndMillis is not in the future: it finishes this activity and opens
     * MainActivity. While time remains, calling it has no effect.
     */
    public void cancelTimerOnStop() {
        if (timerEndMillis <= System.currentTimeMillis()) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onClick(View view) {
        // Only the three buttons registered in onCreate are dispatched; any other view is ignored.
        if ( !(view instanceof VectorDrawableButton)) return;

        if (view == cancelButton) {
            onClickButtonCancelTimer(view);
        } else if (view == extend5Button) {
            onClickButtonExtend5Mins(view);
        } else if (view == extend30Button) {
            onClickButtonExtend30Mins(view);
        }
    }

    public void onClickButtonCancelTimer(View view) {
        showCancelTimerDialog();
    }

    public void onClickButtonExtend30Mins(View view) {
        // 30 × 60 × 1000 = 1,800,000 ms. The new end is read back from StopTimerHelper rather than
        // computed here, so the display shows the stored value.
        long ms = 30 * 60 * 1000;
        StopTimerHelper.extendTimerFromNow(getApplicationContext(), ms);
        timerEndMillis = StopTimerHelper.getTimerTimestamp(getApplicationContext());
        updateTicker();
    }

    public void onClickButtonExtend5Mins(View view) {
        // 5 × 60 × 1000 = 300,000 ms, following the same store-then-reread flow as the 30-minute
        // extension.
        long ms = 5 * 60 * 1000;
        StopTimerHelper.extendTimerFromNow(getApplicationContext(), ms);
        timerEndMillis = StopTimerHelper.getTimerTimestamp(getApplicationContext());
        updateTicker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the activity's views are built with it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        StopTimerHelper.applyDynamicColors(this);

        EdgeToEdge.enable(this, getWindow( ));

        SystemBars.apply(this);

        setContentView(R.layout.activity_stoptimer_timer);

        setupAds();
        cancelButton = findViewById(R.id.cancelTimerButton);
        extend5Button = findViewById(R.id.extend5MinButton);
        extend30Button = findViewById(R.id.extend30MinButton);

        cancelButton.setOnClickListener(this);
        extend5Button.setOnClickListener(this);
        extend30Button.setOnClickListener(this);

        countdownText = findViewById(R.id.titleLabel2);
        // Stays blank until the first tick from onResume fills in the countdown.
        countdownText.setText( "" );

        StopTimerHelper.resumeTimer( getApplicationContext( ) );
    }

    /**
     * The notification's actions reorder an open screen to the front; onResume reads the new
     * intent, so a cancel request from the notification is seen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the intent that created
        // the activity.
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stoptimer_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_stoptimer_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers a listener that counts clicks toward AdClickLimiter and retries a failed banner
     * load once. The banner is then loaded only if ConsentHelper allows ads.
     */
    private void setupAds() {

        StopTimerHelper.maybeLoadAd(this);
        adView = findViewById(R.id.adView2);
        adView.setAdListener(
            new AdEventListener() {
                @Override
                public void onClicked() {
                    // Counts the click toward the daily limit before the base listener runs.
                    AdClickLimiter.recordClick(getApplicationContext());
                    super.onClicked();
                }
                @Override
                public void onClosed() {
                    super.onClosed();
                }

                @Override
                public void onFailedToLoad(AdLoadError i) {
                    super.onFailedToLoad(i);

                    // Allows one retry per failure streak. After a retry the counter is 1, so
                    // further failures are ignored until onLoaded sets it back to 0.
                    if (bannerLoadFailures < 1) {
                        if (i.getCode() == 3 || i.getCode() == 9) {
                            bannerLoadFailures = bannerLoadFailures * 2;
                        }

                        // The retry is sent only when consent allows ads, as the first load is,
                        // but the counter is bumped either way.
                        if (ConsentHelper.canShowAds(getApplicationContext())) {
                            adView.loadAd(ConsentHelper.buildAdRequest(getApplicationContext()));
                        }
                        bannerLoadFailures++;
                    }
                }
                @Override
                public void onLoaded() {
                    // Code to be executed when an ad request loaded.
                    bannerLoadFailures = 0;
                    super.onLoaded();
                }
                @Override
                public void onOpened() {
                    super.onOpened();
                }
            }
        );

        if (ConsentHelper.canShowAds(this)) {
            StopTimerHelper.maybeLoadAd(this);
            adView.loadAd(ConsentHelper.buildAdRequest(this));
        }

        adLoadCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        dialogDismissed = false;
        resumed = false;
        // Stops the 100 ms loop while the screen is hidden; onResume restarts it.
        tickHandler.removeCallbacks(tickRunnable);
        // Any exception from pausing the ad view is swallowed, so the pause always completes.
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception e) {}
    }

    /**
     * Marks the prompt as shown before displaying it, so leaving the dialog without answering
     * still counts as prompted. Allow goes on to the system request.
     */
    private void showNotificationPermissionDialog() {
        if (NotificationPermissionHelper.shouldPromptPermission(this)) {
            NotificationPermissionHelper.setPermissionPrompted(this, true);
            MaterialAlertDialogBuilder builder = NotificationPermissionHelper.buildPromptDialog(this);
            builder.setPositiveButton(R.string.notification_permission_allow, (dialog, which) -> askNotificationPermission());
            builder.setNegativeButton(R.string.notification_permission_not_now, (dialog, which) -> {
            });
            builder.create().show();
        } else {
            dialogDismissed = true;
        }
    }

    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems skip the
        // request.
        if (Build.VERSION.SDK_INT < 33) return;

        NotificationPermissionHelper.setPermissionAsked(this, true);
        // Request code 300 ties the answer to the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this,
            new String[] {
                android.Manifest.permission.POST_NOTIFICATIONS
            }, // this string array is the permissions array
            300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 300) {
            // An empty result array, as on an interrupted request, is ignored: no flag is set and
            // no toast is shown.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StopTimerHelper.setAndroid13ShowForeground(getApplicationContext(), true);
                    // When permission is granted, the notification of a timer that is already
                    // running is refreshed at once.
                    if (StopTimerHelper.isTimerRunning(this)) {
                        StopTimerHelper.notifyTimerUpdated(this);
                    }
                } else {
                    Toast.makeText(this, R.string.no_notification_permission, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        dialogDismissed = false;

        // Re-read on every resume because the stored timer may have been extended or cancelled
        // while this screen was hidden.
        timerEndMillis = StopTimerHelper.getTimerTimestamp(getApplicationContext());
        // A delay of 0 draws the first tick on the next pass of the message loop instead of after
        // 100 ms.
        tickHandler.postDelayed(tickRunnable, 0);

        if (adView != null && ConsentHelper.canShowAds(this)) {
            StopTimerHelper.maybeLoadAd(this);
            adView.resume();
        }

        // The extra is removed before the dialog opens, so a later resume of this activity does
        // not show it again.
        if (getIntent().getBooleanExtra("cancel_timer", false)) {
            getIntent().removeExtra("cancel_timer");
            showCancelTimerDialog();
        } else if (recreatePending) {
            recreatePending = false;
            recreate();
        } else if (!StopTimerHelper.isMuteAsked(getApplicationContext())) {
            // The mute question comes before the notification prompt, and each path through the
            // question dialogs ends in showNotificationPermissionDialog, so the two are shown one
            // after the other.
            checkAndroid13Prompt();
        } else if (NotificationPermissionHelper.shouldPromptPermission(this)) {
            showNotificationPermissionDialog();
        }
    }

    private void askForegroundServicePermissionAndroid13() {

        // The asked flag and the refresh-pending flag are stored before the dialog shows, so both
        // are set even if it is left unanswered.
        if (!StopTimerHelper.isMuteAsked(getApplicationContext())) {
            StopTimerHelper.setMuteAsked(getApplicationContext(), true);

            StopTimerHelper.setAndroid13ForegroundRefreshPending(getApplicationContext(), true);

            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);

            alertDialogBuilder.setTitle(R.string.android13_dialog_title2);

            alertDialogBuilder.setMessage(R.string.ok);

            // The dialog has only a positive button; pressing it or cancelling the dialog both
            // lead to the notification prompt.
            alertDialogBuilder.setPositiveButton(
                R.string.disable,
                (dialog, which) -> {
                    showNotificationPermissionDialog();
                }
            );

            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showNotificationPermissionDialog();
                    }
                }
            );

            alertDialogBuilder.create().show();
        }
    }

    private void askForegroundServicePermissionAndroid12() {

        if ( !StopTimerHelper.isMuteAsked( getApplicationContext( ) ) ) {
            // When shouldMuteMusicVolume is already true, no question is asked. The flag is set
            // and the flow goes straight to the notification prompt.
            if (!StopTimerHelper.shouldMuteMusicVolume(getApplicationContext())) {
                StopTimerHelper.setAndroid13ForegroundRefreshPending(getApplicationContext(), true);

                StopTimerHelper.setMuteAsked(getApplicationContext(), true);

                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);

                alertDialogBuilder.setTitle(R.string.android12_dialog_title);

                alertDialogBuilder.setMessage(R.string.ok);

                alertDialogBuilder.setPositiveButton(
                    R.string.disable,
                    (dialog, which) -> {
                        showNotificationPermissionDialog();
                    }
                );

                alertDialogBuilder.setCancelable(true);

                alertDialogBuilder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showNotificationPermissionDialog();
                        }
                    }
                );

                alertDialogBuilder.create().show();
            } else {
                StopTimerHelper.setMuteAsked(getApplicationContext(), true);
                showNotificationPermissionDialog();
            }
        }
    }

    private void checkAndroid13Prompt() {
        // API 35 and up get the Android13 dialog; all lower levels get the Android12 variant,
        // which may skip its question.
        if ( Build.VERSION.SDK_INT >=35 ) {
            askForegroundServicePermissionAndroid13();
        } else  {
            askForegroundServicePermissionAndroid12();
        }
    }

    private void updateTicker() {
        // Works in whole seconds, truncating toward zero. For example, 3,725,400 ms left gives
        // 3725 s: 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 62 / 60 = 1 hour, shown as
        // 1:02:05.
        int time = (int) ((timerEndMillis - System.currentTimeMillis()) / 1000);
        int seconds = time % 60;
        time /= 60;
        int minutes = time % 60;
        int hours = time / 60;
        // Hours are neither capped nor padded, so a 25-hour remainder shows as 25:00:00.
        String s = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        countdownText.setText(s);
    }
}
