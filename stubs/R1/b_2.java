// Stand-in for the consent service (not rebuilt here): a consent form that shows and is dismissed at once, marking consent obtained.
package R1;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class b_2 {

    public interface a_2 {
        void a(e_2 error);
    }

    public void a(Activity act, a_2 onDismissed) {
        c_2.setStatus(act, c_2.STATUS_OBTAINED);
        if (onDismissed != null) {
            new Handler(Looper.getMainLooper()).post(() -> onDismissed.a(null));
        }
    }
}
