package apps.syrupy.musicstoptimer;

import android.app.Application;

/**
 * Application class; all behaviour comes from Application.
 */
public class SyrupyApplication extends Application {
}
