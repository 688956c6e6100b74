package apps.syrupy.musicstoptimer;

import R1.f_2;

import android.app.Activity;

/**
 * Any error only shows the toast; consent state is left unchanged.
 */
class ConsentErrorListener implements f_2.a_2
{
    final Activity activity;

    @Override
    public void a(final R1.e_2 error) {
        ConsentHelper.showConsentError(activity);
    }

    ConsentErrorListener(final Activity a) {
        this.activity = a;
    }

}
