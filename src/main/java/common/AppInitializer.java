package common;

import android.content.Context;
import android.preference.PreferenceManager;

import apps.syrupy.musicstoptimer.R;

/**
 * Stores the settings' default values once, so their summaries show them from the first visit.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }
}
