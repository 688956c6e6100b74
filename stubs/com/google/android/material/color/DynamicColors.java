// Stand-in for material's DynamicColors (material 1.9+ can't be built here with aapt v1): availability follows the SDK level; applying leaves the palette unchanged.
package com.google.android.material.color;

import android.app.Activity;
import android.os.Build;

public class DynamicColors {

    public static boolean isDynamicColorAvailable() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static void applyToActivityIfAvailable(Activity a) {
        // Leaves the theme as it is.
    }
}
