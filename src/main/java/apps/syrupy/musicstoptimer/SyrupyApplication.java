package apps.syrupy.musicstoptimer;

import base.BaseApplication;

/**
 * Application class; all behaviour comes from BaseApplication.
 */
public class SyrupyApplication extends BaseApplication {
}
