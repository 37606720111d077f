/*
 * A debounced timer on an Android Handler: schedule removes any pending post and reposts the
 * runnable after the given delay, so repeated calls keep pushing the action back. When it fires,
 * the listener's onAction receives this DelayedAction. running is true from schedule until the run
 * finishes, unless the listener schedules again. pendingCount is a counter that each schedule
 * lowers by one, never below zero.
 */
package app.image;

import android.os.Handler;
import android.os.Looper;

public class DelayedAction {

  public final Handler handler;
  public final DelayedRunnable runnable;
  public ActionCallback2 listener;
  public long delayMillis;
  public long pendingCount;
  public boolean running;
  private boolean rescheduled;

  public DelayedAction() {
    // Default delay used by scheduleDefault until schedule or setDelay replaces it.
    this.delayMillis = (long)5000;
    this.pendingCount = (long)0;
    // A thread without a Looper gets a handler on the main looper, so the action then runs on the
    // main thread.
    if (Looper.myLooper() == null) {
      this.handler = new Handler(Looper.getMainLooper());
    } else {
      this.handler = new Handler();
    }
    // The runnable's parent is this object, which is what onAction receives.
    this.runnable = new DelayedRunnable(this);
    this.running = false;
  }

  public boolean hasPending() {
    return this.pendingCount > (long)0;
  }

  public DelayedAction cancel() {
    this.handler.removeCallbacks(this.runnable);
    this.running = false;
    return this;
  }

  public boolean isRunning() {
    return this.running;
  }

  public void schedule(long untilIdle) {
    // Example: after setPendingCount(2), two schedule calls bring it to 0 and hasPending turns
    // false; further calls leave it at 0.
    if (this.pendingCount > (long)0) {
      --this.pendingCount;
    }

    // Removing the earlier post first keeps at most one run queued.
    this.handler.removeCallbacks(this.runnable);
    // The delay is stored, so a later scheduleDefault reuses the most recent value.
    this.delayMillis = untilIdle;
    this.handler.postDelayed(this.runnable, untilIdle);
    this.running = true;
    this.rescheduled = true;
  }

  public void scheduleDefault() {
    this.schedule(this.delayMillis);
  }

  public DelayedAction setDelay(long delay) {
    this.delayMillis = delay;
    return this;
  }

  public DelayedAction setListener(ActionCallback2 listener) {
    this.listener = listener;
    return this;
  }

  public DelayedAction setPendingCount(long pendingCount) {
    this.pendingCount = pendingCount;
    return this;
  }

  public class DelayedRunnable implements Runnable {

    public final Object parent;

    public DelayedRunnable(Object parent) {
      this.parent = parent;
    }

    @Override
    public void run() {
      // Reset before the callback, so a schedule call made inside onAction sets it again and keeps
      // running true.
      DelayedAction.this.rescheduled = false;
      if (DelayedAction.this.listener != null) {
        DelayedAction.this.listener.onAction(this.parent);
      }
      // Cleared after the listener returns unless it scheduled again, so isRunning is still true
      // during onAction.
      if (!DelayedAction.this.rescheduled) {
        DelayedAction.this.running = false;
      }
    }
  }

  public interface ActionCallback2 {
    public void onAction(Object parent);
  }

}
