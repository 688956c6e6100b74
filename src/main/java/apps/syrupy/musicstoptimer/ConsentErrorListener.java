/*
 * Shows the shared consent error toast on the activity given at construction whenever the consent
 * form fails to load, ignoring the error details.
 */
package apps.syrupy.musicstoptimer;

import android.app.Activity;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

class ConsentErrorListener implements UserMessagingPlatform.OnConsentFormLoadFailureListener
{
    final Activity activity;

    @Override
    public void onConsentFormLoadFailure(final FormError error) {
        ConsentHelper.showConsentError(activity);
    }

    ConsentErrorListener(final Activity a) {
        this.activity = a;
    }

}
