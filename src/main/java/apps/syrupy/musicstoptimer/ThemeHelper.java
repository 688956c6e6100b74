package apps.syrupy.musicstoptimer;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

/**
 * Applies the "theme" setting: "0" follows the system night mode, "1" is light and "2" dark. It
 * must run before super.onCreate so the first inflation already uses the style.
 */
abstract class ThemeHelper
{
	static void applyTheme(final Activity a) {
		final String theme = PreferenceManager.getDefaultSharedPreferences(a)
				.getString("theme", "0");
		final boolean systemNight = (a.getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		final boolean dark = theme.equals("2") || (!theme.equals("1") && systemNight);
		a.setTheme(dark ? R.style.Theme_MusicStopTimer_Dark : R.style.Theme_MusicStopTimer_Light);
	}
}
