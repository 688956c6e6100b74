package apps.syrupy.musicstoptimer;

import R1.f_2;

import android.app.Activity;

/**
 * Calls a() on the delivered form with the stored activity and listener.
 */
class ConsentInfoListener implements f_2.b_2
{
    final Activity activity;
    final R1.b_2.a_2 listener;

    ConsentInfoListener(final Activity a, final R1.b_2.a_2 l) {
        this.activity = a;
        this.listener = l;
    }

    @Override
    public void b(final R1.b_2 form) {
        form.a(activity, listener);
    }

}
