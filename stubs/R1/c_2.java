// Stand-in for the consent service (not rebuilt here): consent information kept per app in SharedPreferences (2 = required, 3 = obtained).
package R1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class c_2 {

    static final String PREFS = "consent_stand_in";
    static final String KEY_STATUS = "status";
    static final int STATUS_NOT_REQUIRED = 1;
    static final int STATUS_REQUIRED = 2;
    static final int STATUS_OBTAINED = 3;

    public interface a_2 {
        void a(e_2 error);
    }

    public interface b_2 {
        void a();
    }

    private final Context context;

    public c_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void a(Activity act, d_2 params, b_2 onSuccess, a_2 onFailure) {
        if (onSuccess != null) {
            new Handler(Looper.getMainLooper()).post(onSuccess::a);
        }
    }

    public boolean b() {
        int status = c();
        return status == STATUS_OBTAINED || status == STATUS_NOT_REQUIRED;
    }

    public int c() {
        return getStatus(context);
    }

    static int getStatus(Context c) {
        return c.getSharedPreferences(PREFS, 0).getInt(KEY_STATUS, STATUS_REQUIRED);
    }

    static void setStatus(Context c, int status) {
        c.getSharedPreferences(PREFS, 0).edit().putInt(KEY_STATUS, status).apply();
    }
}
