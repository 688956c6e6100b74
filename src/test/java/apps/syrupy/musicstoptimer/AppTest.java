/*
 * Robolectric smoke tests open each screen from its intent and check one visible element on it. A
 * second test checks that a transition passed to t_2.a on a laid-out root reports a start and then
 * an end. The stop time is stored before the timer screen opens, so its countdown has a value to
 * show.
 */
package apps.syrupy.musicstoptimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.t_2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The activity class comes from the intent's component, so one helper serves every screen;
     * idling the main looper runs posted work before any assertion.
     */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachScreenOpensFromItsIntent() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = open(launcher);
        assertTrue(main instanceof MainActivity);
        assertNotNull(main.findViewById(R.id.timer_by_time_button));

        // With a stop ahead, the timer screen shows its countdown.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("timertimestamp", System.currentTimeMillis() + 600000).commit();
        // With ten minutes ahead the label reads 0:10:00 at first, or 0:09:xx once a second has
        // passed, and the regex accepts both.
        Activity timer = open(new Intent(app, TimerActivity.class));
        assertFalse(timer.isFinishing());
        assertTrue(((android.widget.TextView) timer.findViewById(R.id.titleLabel2)).getText().toString().matches("0:(09|10):\\d\\d"));

        Activity settings = open(new Intent(app, SettingsActivity.class));
        // The settings fragment is looked up through the platform fragment manager, where this
        // screen keeps it.
        assertNotNull(settings.getFragmentManager().findFragmentById(android.R.id.content));

        // The screen is opened with the new-task and clear-task flags and must still make watchAds
        // visible.
        Intent stopped = new Intent(app, MusicStoppedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Activity musicStopped = open(stopped);
        assertEquals(View.VISIBLE, musicStopped.findViewById(R.id.watchAds).getVisibility());
    }

    @Test
    public void transitionRunsOnLaidOutRoot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View child = new View(activity);
        root.addView(child, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The root must be laid out before the transition starts.
        assertTrue(root.isLaidOut());

        List<String> events = new ArrayList<>();
        Transition transition = new AutoTransition().addListener(new TransitionListenerAdapter() {
            @Override public void onTransitionStart(Transition t) { events.add("start"); }
            @Override public void onTransitionEnd(Transition t) { events.add("end"); }
        });
        // Hiding the child gives the transition a change to animate; dispatchOnPreDraw and two
        // seconds of idling move the tree and the looper far enough for the listener to record
        // start and then end.
        t_2.a(root, transition);
        child.setVisibility(View.INVISIBLE);
        root.getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("start", "end"), events);
    }
}
