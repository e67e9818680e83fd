package org.lorvolin.evnolix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

/**
 * Application class that registers itself as an activity lifecycle callback
 * and reacts when the GT3R game activity comes to the foreground.
 */
public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
  private static boolean registered;
  private static boolean shown;
  private static WeakReference<Activity> current = new WeakReference<>(null);

  @Override public void onCreate() {
    super.onCreate();
    install(this);
  }

  /** Registers the lifecycle callbacks once per process. */
  public static void install(Application application) {
    if (!registered) {
      // Callbacks read only static state, so this separate instance behaves like the application
      // itself.
      application.registerActivityLifecycleCallbacks(new Entry());
      registered = true;
    }
  }

  @Override public void onActivityResumed(Activity activity) {
    // Only the GT3R game activity is handled.
    if (!activity.getClass().getName().equals("org.evnolix.gt3r.GT3Activity")) return;
    current = new WeakReference<>(activity);
    try {
      s.g(activity);
    } catch (RuntimeException failure) {
      // A failing update check must not break the game.
      Log.w("AV-GT3R", "Update check unavailable", failure);
    }
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      int retries;

      @Override public void run() {
        // Identity check against current means a newer resume or a pause, stop or destroy drops
        // this pending callback, so only the latest resume can show the toast.
        if (shown || current.get() != activity || activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        // Wait for window focus, retrying every 250 ms up to 20 times.
        if (!activity.hasWindowFocus()) {
          // The first check runs after 700 ms, then up to 20 retries: 700 + 20 × 250 = 5700 ms at
          // most. The retry count is per resume.
          if (retries++ < 20) handler.postDelayed(this, 250L);
          return;
        }
        Toast.makeText(activity, "LORVOLIN.ORG", Toast.LENGTH_LONG).show();
        // Static and set only after the toast is shown, so it appears once per process.
        shown = true;
        Log.i("AV-GT3R", "ready");
      }
    }, 700L);
  }

  private void forget(Activity activity) {
    // Clears only when the same activity leaves, so other activities pausing leave the game
    // activity tracked.
    if (current.get() == activity) current = new WeakReference<>(null);
  }

  @Override public void onActivityPaused(Activity activity) {
    forget(activity);
  }

  @Override public void onActivityStopped(Activity activity) {
    forget(activity);
  }

  @Override public void onActivityDestroyed(Activity activity) {
    forget(activity);
  }

  @Override public void onActivityCreated(Activity activity, Bundle state) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
  @Override public void onActivityStarted(Activity activity) {}
}
