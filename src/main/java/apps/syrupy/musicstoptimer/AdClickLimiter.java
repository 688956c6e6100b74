/*
 * Keeps a daily tally of ad clicks in the default shared preferences and reports whether it is
 * still below eight. The window start and the count are stored under two keys. Every read of the
 * count goes through getClickCount, which restarts the window when it has run out, so
 * incrementClickCount also builds on a fresh count.
 */
package apps.syrupy.musicstoptimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

abstract class AdClickLimiter {
    static boolean isUnderDailyLimit(Context context) {
        return getClickCount(context) < 8L;
    }

    static int getClickCount(Context context) {
        // Restarts the window when its start is more than 86400 seconds old, or lies in the
        // future, for example after the clock was set back. With no stored start, the default 0
        // counts as expired, so the first call resets the count and stamps the current time.
        if (getLastInterval(context) < nowSeconds() - 86400
            || nowSeconds() < getLastInterval(context)
        ) {
            resetClickCount(context);
            saveLastInterval(context);
            return 0;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("adlim_clks", 0);
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    static long getLastInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("adlim_lastinterval", 0L);
    }

    static void recordClick(Context context) {
        incrementClickCount(context);
    }

    static void incrementClickCount(Context context) {
        int newClickCount = getClickCount(context) + 1;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("adlim_clks", newClickCount);
        editor.commit();
    }

    static void resetClickCount(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("adlim_clks", 0);
        editor.commit();
    }

    static void saveLastInterval(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("adlim_lastinterval", nowSeconds());
        editor.commit();
    }
}
