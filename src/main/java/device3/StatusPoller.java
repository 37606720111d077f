/*
 * Runs a loop that posts manager.removeExpired to the main looper and then sleeps pause
 * milliseconds, until stop is called or the thread is interrupted. The pruning itself runs on the
 * main thread, not on the loop's own thread. stopped is volatile, so a stop from another thread is
 * seen at the next loop check, after the current sleep.
 */
package device3;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Maintenance loop that periodically asks the manager, on the main thread, to
 * remove expired devices.
 */
public class StatusPoller implements Runnable {
    public static final String TAG = "q.d";
    public volatile boolean stopped = false;
    public final DeviceManager manager;
    public final int pause;

    public StatusPoller(DeviceManager manager, int pause) {
        this.manager = manager;
        this.pause = pause;
    }

    @Override
    public void run() {
        stopped = false;

        while (!stopped) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        manager.removeExpired();
                    }
                });
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                // An interrupt ends the loop the same way stop does.
                stopped = true;
            }
        }
        Log.v(TAG, "Stopped status on thread received, ending maintenance loop");
    }

    public void stop() {
        Log.v(TAG, "Setting stopped status on thread");
        stopped = true;
    }
}
