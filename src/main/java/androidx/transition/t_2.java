/*
 * Runs a delayed transition on a view hierarchy. a() captures start values at once and plays the
 * transition on the root's next pre-draw, when end values reflect whatever the caller changed in
 * between. The static list c marks roots whose transition is waiting for that frame. b() keeps a
 * per-thread map from each root to its running transitions, so older ones are paused while start
 * values are captured and resumed afterwards. One a_2 listener per call waits for either the
 * pre-draw or a detach, whichever comes first, and then removes itself from both.
 */
package androidx.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class t_2 {

   /**
    * Fallback used when the caller passes null; like any other transition, it is cloned before
    * use.
    */
   private static Transition a = new AutoTransition();
   /**
    * Roots with start values captured but not yet played. a() adds an entry and onPreDraw or a
    * detach removes it, so a second call on the same root before the next frame does nothing.
    */
   static ArrayList c = new ArrayList();
   /**
    * Holds a weak reference to the map returned by b(), one per thread.
    */
   private static ThreadLocal b = new ThreadLocal();

   /**
    * Does nothing unless the root is laid out and has no pending transition. Order matters: d()
    * captures start values before the current scene is cleared, and c() then waits for the frame
    * that shows the caller's changes.
    */
   public static void a(ViewGroup sceneRoot, Transition transition) {
      if(!t_2.c.contains(sceneRoot) && sceneRoot.isLaidOut()) {
         t_2.c.add(sceneRoot);
         if(transition == null) {
            transition = t_2.a;
         }

         // A clone is used so captured values and the end listener stay off the instance the
         // caller passed, or off the shared default.
         Transition transitionClone = transition.clone();
         t_2.d(sceneRoot, transitionClone);
         Scene.setCurrentScene(sceneRoot, null);
         t_2.c(sceneRoot, transitionClone);
      }
   }

   /**
    * The map is held only weakly, so once nothing else references it, it can be collected; the
    * next call then makes and stores a fresh empty map.
    */
   static ArrayMap b() {
      WeakReference reference = (WeakReference)t_2.b.get();
      if(reference != null) {
         ArrayMap existing = (ArrayMap)reference.get();
         if(existing != null) {
            return existing;
         }
      }

      ArrayMap runningTransitions = new ArrayMap();
      t_2.b.set(new WeakReference(runningTransitions));
      return runningTransitions;
   }

   /**
    * One listener object is registered for both callbacks, so either a pre-draw or a detach ends
    * the wait.
    */
   private static void c(ViewGroup sceneRoot, Transition transition) {
      if(transition != null && sceneRoot != null) {
         t_2.a_2 listener = new t_2.a_2(transition, sceneRoot);
         sceneRoot.addOnAttachStateChangeListener(listener);
         sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
      }
   }

   private static void d(ViewGroup sceneRoot, Transition transition) {
      // Transitions already running on this root are paused before the new one captures values.
      ArrayList runningList = (ArrayList)t_2.b().get(sceneRoot);
      if(runningList != null && runningList.size() > 0) {
         Iterator iterator = runningList.iterator();

         while(iterator.hasNext()) {
            ((Transition)iterator.next()).pause(sceneRoot);
         }
      }

      if(transition != null) {
         // true selects start values.
         transition.captureValues(sceneRoot, true);
      }

      Scene previousScene = Scene.getCurrentScene(sceneRoot);
      if(previousScene != null) {
         previousScene.exit();
      }
   }

   private static class a_2 implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
      Transition c;
      ViewGroup d;

      a_2(Transition transition, ViewGroup sceneRoot) {
         this.c = transition;
         this.d = sceneRoot;
      }

      /**
       * Unregisters both callbacks so the listener acts at most once.
       */
      private void a() {
         this.d.getViewTreeObserver().removeOnPreDrawListener(this);
         this.d.removeOnAttachStateChangeListener(this);
      }

      @Override
      public boolean onPreDraw() {
         this.a();
         // If the root is no longer pending, for example after a detach, drawing just continues.
         if(!t_2.c.remove(this.d)) {
            return true;
         } else {
            final ArrayMap runningTransitions = t_2.b();
            ArrayList currentTransitions = (ArrayList)runningTransitions.get(this.d);
            ArrayList previousRunningTransitions = null;
            if(currentTransitions == null) {
               currentTransitions = new ArrayList();
               runningTransitions.put(this.d, currentTransitions);
            } else if(currentTransitions.size() > 0) {
               // Snapshot taken before adding, so only older transitions are resumed.
               previousRunningTransitions = new ArrayList(currentTransitions);
            }

            currentTransitions.add(this.c);
            // On its end, the transition leaves the running list and unregisters this listener.
            this.c.addListener(new TransitionListenerAdapter() {
               @Override
               public void onTransitionEnd(Transition transition) {
                  ((ArrayList)runningTransitions.get(a_2.this.d)).remove(transition);
                  transition.removeListener(this);
               }
            });
            // false captures end values, which now include the layout changes made since a().
            this.c.captureValues(this.d, false);
            if(previousRunningTransitions != null) {
               Iterator iterator = previousRunningTransitions.iterator();

               while(iterator.hasNext()) {
                  ((Transition)iterator.next()).resume(this.d);
               }
            }

            // Returning true lets this frame draw.
            this.c.playTransition(this.d);
            return true;
         }
      }

      @Override
      public void onViewAttachedToWindow(View view) {}

      /**
       * A detach before the pre-draw cancels the pending transition: the root leaves the pending
       * list, transitions paused by d() are resumed and the captured start values are dropped.
       */
      @Override
      public void onViewDetachedFromWindow(View view) {
         this.a();
         t_2.c.remove(this.d);
         ArrayList runningList = (ArrayList)t_2.b().get(this.d);
         if(runningList != null && runningList.size() > 0) {
            Iterator iterator = runningList.iterator();

            while(iterator.hasNext()) {
               ((Transition)iterator.next()).resume(this.d);
            }
         }

         this.c.clearValues(true);
      }
   }
}
