/*
 * Keeps the stop timer's state in default shared preferences and arms the alarm that ends it. The
 * end instant is stored as epoch milliseconds under timertimestamp, with 0 meaning no timer.
 * startTimerAlarm and startTimerAt write it and arm AlarmManager with the stop service's
 * PendingIntent, and cancelTimer clears it. A wall-clock and uptime pair saved by startTimerAlarm
 * lets getTimerDuration correct for clock changes. The class also holds the completion count that
 * gates rating prompts and interstitials, plus process-wide ad flags.
 */
package apps.syrupy.musicstoptimer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.color.DynamicColors;

import java.util.Calendar;
import java.util.TimeZone;

abstract class StopTimerHelper
{
	/**
	 * Set once startTimerAlarm or startTimerAt arms an alarm; resumeTimer checks it so it does not
	 * arm again in a process that already set one.
	 */
	static boolean alarmScheduled;

	/**
	 * Set true by the MobileAds initialization callback when it receives a status; maybeLoadAd and
	 * loadAd return early while it is true.
	 */
	private static boolean adShowing;

	/**
	 * True from the moment loadAd or preloadAd starts initialization until that callback runs.
	 */
	private static boolean adLoadPending;

	static boolean hasTimeRemainingAtLeast(final Context c, final long l) {
		// Example: an end 10 minutes ahead with l of 5 minutes gives true, but with l of 10
		// minutes gives false because of the strict comparison; a cleared end of 0 gives false for
		// any l of zero or more.
		return getTimerTimestamp(c)
				- l > System.currentTimeMillis();
	}

	static boolean isMuteAsked(final Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c)
				.getBoolean("mute_asked", false);
	}

	static void maybeLoadAd(final Activity a) {
		// canShowAds also needs consent information fetched in this process and headroom under the
		// daily click limit, neither of which loadAd checks.
		if (ConsentHelper.canShowAds(a)) {
			if (!adShowing) {
				loadAd(a);
			}
		}
	}

	static void loadAd(final Activity a) {
		if (!ConsentHelper.canRequestNonPersonalizedAds(a)
				&& !ConsentHelper.canRequestPersonalizedAds(a)) {
			return;
		}

		if (adShowing) {
			return;
		}

		// A pending load from preloadAd() consumes this call
		if (adLoadPending) {
			adLoadPending = false;
			return;
		}

		adLoadPending = true;
		// The callback can run after this method returns, and until it does a second loadAd is
		// absorbed by the pending flag; exceptions from the volume call are swallowed, so the flag
		// is still cleared.
		MobileAds.initialize(a, initializationStatus -> {
			if (initializationStatus != null) {
				setAdShowing(true);

				try {
					MobileAds.setAppVolume(0.501F);
				}
				catch (Exception ignored) {
				}
			}

			setAdLoadPending(false);
		});
	}

	static boolean isAdsEnabled() {
		return true;
	}

	static boolean isDynamicColorSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& DynamicColors.isDynamicColorAvailable();
	}

	static boolean isDynamicColorsEnabled(final Activity a) {
		if (!isDynamicColorSupported()) {
			return false;
		}

		return PreferenceManager.getDefaultSharedPreferences(a)
				.getBoolean("dynamic_colors_enabled", true);
	}

	static boolean isTimerByDuration(final Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c)
				.getBoolean("timer_by_duration", true);
	}

	public static void resetIntCount(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putInt("int_count", 0);
		e.commit();
	}

	static void resetCompletionQty(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putInt("completion_qty", 0);
		e.commit();
	}

	/**
	 * Places the saved date and time of day in the current zone and arms the alarm if that instant
	 * is still ahead. They are read in the saved zone and set in the current one, so a picked 23:00
	 * stays 23:00 after a zone change.
	 */
	private static void scheduleAtTimeOfDay(final Context c) {
		final Calendar selectedTime = Calendar.getInstance();
		selectedTime.setLenient(true);
		selectedTime.setTimeZone(TimeZone.getTimeZone(getTimerTimezone(c)));
		selectedTime.setTimeInMillis(getTimerTimestamp(c));

		final Calendar cal = Calendar.getInstance();
		final Calendar adjustedCalendar = (Calendar) cal.clone();
		adjustedCalendar.setLenient(true);

		// The saved calendar date is used, not today's: a 07:30 saved two days back and resumed at
		// 15:00 takes three added days in the loop below and fires at 07:30 tomorrow.
		adjustedCalendar.set(selectedTime.get(Calendar.YEAR), selectedTime.get(Calendar.MONTH), selectedTime.get(Calendar.DAY_OF_MONTH));
		adjustedCalendar.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
		adjustedCalendar.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
		adjustedCalendar.set(Calendar.SECOND, selectedTime.get(Calendar.SECOND));

		// A morning time picked in the afternoon rolls over to the next day
		if (adjustedCalendar.get(Calendar.HOUR_OF_DAY) < 12
				&& cal.get(Calendar.HOUR_OF_DAY) >= 12) {
			// Example: at 15:00 a saved 07:30 of today is past, so one day is added.
			while (adjustedCalendar.before(cal)) {
				adjustedCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

		// Afternoon times, and morning times checked before noon, are not moved forward: a 14:00
		// dated today and checked at 15:00 returns here, and no alarm is set.
		if (cal.getTimeInMillis() >= adjustedCalendar.getTimeInMillis()) {
			return;
		}

		// The current zone is saved so that the next read of the timestamp uses the zone it was
		// set in.
		saveTimerTimezone(c, adjustedCalendar.getTimeZone().getID());
		startTimerAlarm(c, adjustedCalendar.getTimeInMillis());
	}

	static void resumeTimer(final Context c) {
		final long t = getTimerTimestamp(c);
		// A cleared end of 0 or a past end does nothing; duration timers are re-armed at the
		// stored instant, which also resaves the clock baseline, while time-of-day timers
		// recompute the instant.
		if (!alarmScheduled && t > System.currentTimeMillis()) {
			if (isTimerByDuration(c)) {
				startTimerAlarm(c, t);
			}
			else {
				scheduleAtTimeOfDay(c);
			}
		}
	}

	static void startTimerAfter(final Context c, final long duration) {
		// Example: a duration of 1,800,000 ms arms the end 30 minutes after the current wall-clock
		// time.
		startTimerAlarm(c, System.currentTimeMillis() + duration);
	}

	static void startTimerAlarm(final Context c, final long triggerAtMillis) {
		// The end and the clock baseline are saved before the service or notification starts and
		// before the alarm is armed.
		saveTimerTimestamp(c, triggerAtMillis);
		saveAdjustmentTimes(c);
		final Intent i = createStopServiceIntent(c);

		// From API 34 the persistent notification is posted directly; API 26 to 33 start the
		// service in the foreground after creating its channel, and older versions start it as a
		// plain service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			createForegroundChannel(c);
			PendingStopMusicForegroundService.showPersistentNotification(c);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createForegroundChannel(c);
			c.startForegroundService(i);
		}
		else {
			c.startService(i);
		}

		final PendingIntent pi = getStopPendingIntent(c);
		final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		// Without the exact-alarm grant on API 31 and later, an inexact alarm that may fire late
		// is used; otherwise the alarm is exact. RTC_WAKEUP counts wall-clock time and wakes the
		// device, and the AllowWhileIdle variants also fire in Doze.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& !am.canScheduleExactAlarms()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				am.setAndAllowWhileIdle(
						AlarmManager.RTC_WAKEUP,
						triggerAtMillis,
						pi);
			}
			else {
				am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(
					AlarmManager.RTC_WAKEUP,
					triggerAtMillis,
					pi);
		}
		else {
			am.setExact(
					AlarmManager.RTC_WAKEUP,
					triggerAtMillis,
					pi);
		}

		alarmScheduled = true;
	}

	static void setDynamicColorsEnabled(final Context c, final boolean enabled) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("dynamic_colors_enabled", enabled);
		e.apply();
	}

	static void setMuteAsked(final Context c, final boolean asked) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("mute_asked", asked);
		e.commit();
	}

	static void setTimerByDuration(final Context c, final boolean byDuration) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("timer_by_duration", byDuration);
		e.commit();
	}

	static void setMuteMusicVolume(final Context c, final boolean mute) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("mute_music_volume", mute);
		e.commit();
	}

	static void setRatePromptDismissed(final Context c, final boolean nr) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("nr_s", nr);
		e.apply();
	}

	static void setAndroid13ShowForeground(final Context c, final boolean sf) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("android_13_show_foreground_notification", sf);
		e.apply();
	}

	static void setAndroid13ForegroundRefreshPending(final Context c, final boolean sf) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("android_13_show_foreground_notification_refreshpending", sf);
		e.apply();
	}

	static void saveTimerTimestamp(final Context c, final long timestamp) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putLong("timertimestamp", timestamp);
		e.commit();
	}

	static void saveTimerTimezone(final Context c, final String timezone) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putString("timertimezone", timezone);
		e.commit();
	}

	static boolean isRateEligible(final Context c) {
		// Integer.MAX_VALUE is the disabled marker written by markRatingDisabled. Example: counts
		// of 4 and 100 are eligible, while 3 and the marker are not.
		return getCompletionQty(c) >= 4
				&& getCompletionQty(c) < Integer.MAX_VALUE;
	}

	public static boolean shouldShowInterstitialAd(final Context c) {
		// Interstitials start only after rating is disabled, when the count holds the
		// Integer.MAX_VALUE marker.
		if (getCompletionQty(c) < Integer.MAX_VALUE) {
			return false;
		}

		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();

		final int i = p.getInt("int_count", 0);

		// Each call past that gate increments int_count before deciding: stored values 0 and 1
		// give false, and from 2 on every call gives true until resetIntCount sets it back to 0.
		e.putInt("int_count", i + 1);
		e.commit();

		if (i < 2) {
			return false;
		}

		return true;
	}

	static void stopTimerService(final Context c) {
		// From API 34 only the notification is cancelled, which mirrors startTimerAlarm posting it
		// instead of starting the service; on older versions stopService failures are ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			PendingStopMusicForegroundService.cancelExpiryNotification(c);
		}
		else {
			try {
				c.stopService(createStopServiceIntent(c));
			}
			catch (Exception ignored) {
			}
		}
	}

	static void setAdShowing(final boolean showing) {
		adShowing = showing;
	}

	static void saveAdjustmentTimes(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putLong("adjustment_time", System.currentTimeMillis());
		// Both readings are taken together so that getAdjustmentDelta can later recover the boot
		// instant as the wall clock showed it at this moment.
		e.putLong("adjustment_uptime", SystemClock.elapsedRealtime());
		e.commit();
	}

	static void setAdLoadPending(final boolean pending) {
		adLoadPending = pending;
	}

	static void notifyTimerUpdated(final Context c) {
		final Intent i = createStopServiceIntent(c);
		i.putExtra("timer_updated", true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			createForegroundChannel(c);
			PendingStopMusicForegroundService.showPersistentNotification(c);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createForegroundChannel(c);
			c.startForegroundService(i);
		}
		else {
			c.startService(i);
		}
	}

	static void incrementCompletionQty(final Context c) {
		// Counting stops at Integer.MAX_VALUE, the disabled marker, so the value never wraps.
		if (getCompletionQty(c) < Integer.MAX_VALUE) {
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
			final Editor e = p.edit();
			e.putInt("completion_qty", getCompletionQty(c) + 1);
			e.commit();
		}
	}

	private static void startTimerAt(final Context c, final long timerEndMillis) {
		// Extensions go through this path. Unlike startTimerAlarm, it cancels the previous alarm
		// first and keeps the clock baseline from the original start. It also publishes the end to
		// TimerActivity.timerEndMillis before notifying the service.
		saveTimerTimestamp(c, timerEndMillis);
		final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		final PendingIntent pi = getStopPendingIntent(c);

		try {
			am.cancel(pi);
		}
		catch (final NullPointerException ignored) {
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& !am.canScheduleExactAlarms()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				am.setAndAllowWhileIdle(
						AlarmManager.RTC_WAKEUP,
						timerEndMillis,
						pi);
			}
			else {
				am.set(AlarmManager.RTC_WAKEUP, timerEndMillis, pi);
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(
					AlarmManager.RTC_WAKEUP,
					timerEndMillis,
					pi);
		}
		else {
			am.setExact(
					AlarmManager.RTC_WAKEUP,
					timerEndMillis,
					pi);
		}

		TimerActivity.timerEndMillis = timerEndMillis;
		notifyTimerUpdated(c);
		alarmScheduled = true;
	}

	static void extendTimer(final Context c, final long amount) {
		// Adds to the stored end. Example: an end 5 minutes ahead, extended by 10 minutes, lands
		// 15 minutes ahead.
		startTimerAt(c, getTimerTimestamp(c) + amount);
	}

	static void applyDynamicColors(final Activity a) {
		if (isDynamicColorsEnabled(a)) {
			DynamicColors.applyToActivityIfAvailable(a);
		}
	}

	static void cancelTimer(final Context c) {
		final PendingIntent pi = getStopPendingIntent(c);
		final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		try {
			am.cancel(pi);
		}
		catch (final NullPointerException ignored) {
		}

		// The end becomes 0, so isTimerRunning and resumeTimer treat the timer as stopped.
		clearTimerTimestamp(c);
		stopTimerService(c);
	}

	static void clearTimerTimestamp(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putLong("timertimestamp", 0);
		e.commit();
	}

	private static void createForegroundChannel(final Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager mNotificationManager = (NotificationManager)
					c.getSystemService(Context.NOTIFICATION_SERVICE);

			Resources r = c.getResources();
			final String id = "foreground_service_channel";
			// IMPORTANCE_MIN with lights, vibration and badge turned off keeps the countdown
			// notification quiet; creating a channel whose id already exists does not override
			// settings the user changed.
			final NotificationChannel nc = new NotificationChannel(
					id,
					r.getString(R.string.countdown_channel_name),
					NotificationManager.IMPORTANCE_MIN);
			nc.setDescription(r.getString(R.string.countdown_channel_description));
			nc.enableLights(false);
			nc.enableVibration(false);
			nc.setShowBadge(false);
			mNotificationManager.createNotificationChannel(nc);
		}
	}

	static void markRatingDisabled(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		// Integer.MAX_VALUE is the marker read by isRateEligible, shouldShowInterstitialAd and
		// incrementCompletionQty.
		e.putInt("completion_qty", Integer.MAX_VALUE);
		e.commit();
	}

	static void extendTimerFromNow(final Context c, final long duration) {
		// Extends from the later of the stored end and now. An end that passed 2 minutes ago plus
		// 10 minutes lands 10 minutes from now, while an end 5 minutes ahead lands 15 minutes
		// ahead.
		startTimerAt(c,
				Math.max(getTimerTimestamp(c),
						System.currentTimeMillis())
				+ duration);
	}

	static void preloadAd(final Activity a) {
		// Unlike loadAd, this checks neither adShowing nor a pending load, and it sets the pending
		// flag so the next loadAd call returns without starting another initialization.
		if (ConsentHelper.canRequestNonPersonalizedAds(a)
				|| ConsentHelper.canRequestPersonalizedAds(a)) {
			adLoadPending = true;
			MobileAds.initialize(a, initializationStatus -> {
				if (initializationStatus != null) {
					setAdShowing(true);

					try {
						MobileAds.setAppVolume(0.501F);
					}
					catch (final Exception ignored) {
					}
				}

				setAdLoadPending(false);
			});
		}
	}

	static long getAdjustmentTime(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getLong("adjustment_time", 0L);
	}

	static long getAdjustmentUptime(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getLong("adjustment_uptime", 0L);
	}

	static int getCompletionQty(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getInt("completion_qty", 0);
	}

	static long getBootTimeMillis() {
		// Subtracting the time since boot from the wall clock estimates the boot instant, which
		// shifts by the same amount whenever the wall clock is changed.
		return System.currentTimeMillis()
				- SystemClock.elapsedRealtime();
	}

	// How far the wall clock has moved relative to the saved boot time estimate
	static long getClockSkew(final Context c) {
		return getBootTimeMillis() - getAdjustmentDelta(c);
	}

	static boolean shouldMuteMusicVolume(final Context c) {
		// From API 35 muting is forced on regardless of the stored preference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			return true;
		}
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getBoolean("mute_music_volume", false);
	}

	static boolean isRatePromptDismissed(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getBoolean("nr_s", false);
	}

	private static PendingIntent getStopPendingIntent(final Context c) {
		// The alarm targets StopMusicForegroundService's PendingIntent, while the start and stop
		// intents target PendingStopMusicForegroundService.
		return StopMusicForegroundService.getServicePendingIntent(c);
	}

	static Intent createStopServiceIntent(final Context c) {
		return new Intent(c, PendingStopMusicForegroundService.class);
	}

	static boolean shouldShowForegroundNotification(final Context c) {
		// Below API 33 no permission gates the notification; from API 33 the value written by
		// NotificationPermissionHelper.refreshNotificationState is used, which reads false until
		// it first runs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getBoolean("android_13_show_foreground_notification", false);
	}

	static boolean isAndroid13ForegroundRefreshPending(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getBoolean("android_13_show_foreground_notification_refreshpending", false);
	}

	static long getAdjustmentDelta(final Context c) {
		// Saved wall time minus saved uptime gives the boot instant as the wall clock read it when
		// the timer was started; it is 0 when nothing has been saved.
		return getAdjustmentTime(c) - getAdjustmentUptime(c);
	}

	static long getTimerTimestamp(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getLong("timertimestamp", 0);
	}

	static String getTimerTimezone(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getString("timertimezone", Calendar.getInstance().getTimeZone().getID());
	}

	static boolean isTimerRunning(final Context c) {
		// A cleared end of 0 is never in the future, so it reads as not running.
		return getTimerTimestamp(c) > System.currentTimeMillis();
	}
	/**
	 * Written by the stopped screen's fallback label; read to pick the label it shows next time.
	 */
	static void setUnblocked(final Context c, final boolean unblocked) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("unblocked", unblocked);
		e.commit();
	}

	static boolean hasQuota(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getBoolean("unblocked", false);
	}

	static void setSettingsChanged(final Context c, final boolean changed) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		final Editor e = p.edit();
		e.putBoolean("settings_changed", changed);
		e.commit();
	}

	static boolean hasSettingsChanged(final Context c) {
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		return p.getBoolean("settings_changed", false);
	}

	/**
	 * Real time left of a duration timer after the wall clock moved: the stored end is corrected
	 * by the clock skew since the timer was set.
	 */
	static long getTimerDuration(final Context c) {
		// Example: a 30-minute timer set at wall time 1,000,000 and uptime 400,000 stores an end
		// of 2,800,000 and a delta of 600,000. After 100,000 ms of real time the clock is moved
		// 60,000 ms ahead, so now is 1,160,000 and the skew is 60,000. The result is 1,700,000,
		// which is the true time left.
		return getTimerTimestamp(c) - System.currentTimeMillis() + getClockSkew(c);
	}

	/**
	 * From Android 10 apps in the background may not start activities.
	 */
	static boolean isBackgroundStartRestricted() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
