/*
 * ConsentHelper.loadConsentForm uses it as the success half of a form load, paired with
 * ConsentErrorListener for failure; the dismissal listener it carries is the one passed to
 * requestConsent.
 */
package apps.syrupy.musicstoptimer;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Shows the delivered form with the stored activity and listener.
 */
class ConsentInfoListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener
{
    final Activity activity;
    final ConsentForm.OnConsentFormDismissedListener listener;

    ConsentInfoListener(final Activity a, final ConsentForm.OnConsentFormDismissedListener l) {
        this.activity = a;
        this.listener = l;
    }

    @Override
    public void onConsentFormLoadSuccess(final ConsentForm form) {
        form.show(activity, listener);
    }

}
