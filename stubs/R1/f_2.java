// Stand-in for the consent service (not rebuilt here): platform entry point; loading gives a form, showing dismisses it at once with consent obtained.
package R1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {

    public interface a_2 {
        void a(e_2 error);
    }

    public interface b_2 {
        void b(R1.b_2 form);
    }

    public static c_2 a(Context c) {
        return new c_2(c);
    }

    public static void b(Activity act, R1.b_2.a_2 onDismissed) {
        new R1.b_2().a(act, onDismissed);
    }

    public static void c(Context c, b_2 onLoaded, a_2 onFailure) {
        if (onLoaded != null) {
            new Handler(Looper.getMainLooper()).post(() -> onLoaded.b(new R1.b_2()));
        }
    }
}
