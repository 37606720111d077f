/*
 * Shows a startup screen driven by a state machine whose steps TimerRunnable runs on a main-looper
 * handler. The steps check battery optimization, possibly showing a dialog, then bind CHService,
 * wait, launch CHControl, wait for a started broadcast or a timeout, and finish. The timer and the
 * dialog listeners reach the activity's fields through the static accessors. The lifecycle methods
 * stop the timer, dismiss the dialog, roll waiting states back and save state, so a restart
 * resumes the sequence.
 */
package com.zalvavex.android.chcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import dialog2.ControlAlertDialog;

import java.util.EnumSet;

public class Splash extends Activity {


    public static final String TAG = Splash.class.getName ();
	
    /**
     * Created in onCreate on the main looper; every timer step and the receiver's reposts go
     * through it.
     */
    public Handler mHandler;
    /**
     * One shared instance, so removeCallbacks with it removes every pending post of the timer.
     */
    public final Runnable mTimerRunnable = new TimerRunnable (this);

    /**
     * Each code equals the constant's position, since onCreate restores a state with
     * values()[code]. Reordering constants or codes would restore the wrong step.
     */
    public enum State {

        CHECK_OPTIMIZATION (0),
        WAIT_OPTIMIZATION (1),
        BIND_SERVICES (2),
        WAIT_SERVICES (3),
        WAIT_DISCOVERY (4),
        START_MAIN (5),
        WAIT_MAIN (6),
        FINISHING (7),
        FINISHED (8);

        public final int code;

        private State (int code) {
            this.code = code;
        }

        public int getCode () {
            return code;
        }

        /**
         * Same order as the declaration, so each array index equals the state's code.
         */
        public static State[] allStates () {
            return new State[] {

                CHECK_OPTIMIZATION,
                WAIT_OPTIMIZATION,
                BIND_SERVICES,
                WAIT_SERVICES,
                WAIT_DISCOVERY,
                START_MAIN,
                WAIT_MAIN,
                FINISHING,
                FINISHED
            };
        }

    }

    /**
     * Preference key for the version code at which the stored skip choice was made; TimerRunnable
     * and SkipAlwaysListener use it.
     */
    static final String SPLASH_SKIP_CHECK_VERSION = "SPLASH_SKIP_CHECK_VERSION";
    /**
     * Preference key for the stored "skip always" choice; it only applies while the version key
     * matches.
     */
    static final String SPLASH_SKIP_CHECK_VALUE = "SPLASH_SKIP_CHECK_VALUE";
    /**
     * Broadcast action that StartedReceiver listens for; receiving it sets mDone.
     */
    private static final String SPLASH_CH_CONTROL_STARTED = "com.zalvavex.android.chcontrol.CHCONTROL_STARTED";

    private static final String SPLASH_START_TIME = "mStartTime";
    private static final String SPLASH_STATE = "mState";
    private static final String SPLASH_DONE = "mDone";

    /**
     * Null until onServiceConnected runs, and again after a disconnect.
     */
    public CHService interconnector = null;
    /**
     * The same connection object is used to bind in BIND_SERVICES and to unbind later, as
     * unbindService requires. The cast works only for a binder from CHService's local binder
     * class.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection () {

        @Override
        public void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            interconnector = ((CHService.LocalBinder)iBinder).getService ();
        }

        @Override
        public void onServiceDisconnected (ComponentName componentName) {
            interconnector = null;
        }
    };

    /**
     * Current step of the sequence; its code is saved in the bundle.
     */
    public State mState;
    public StartedReceiver mReceiver;
    /**
     * True once the started broadcast arrived; WAIT_MAIN then finishes without waiting for its
     * timeout.
     */
    public boolean mDone;

    /**
     * Base for the timeouts; reset at BIND_SERVICES and at START_MAIN.
     */
    public long mStartTime;
    /**
     * Stays -1 when the package lookup in onCreate fails.
     */
    public int mVersionCode;
    /**
     * When true, the battery check is passed; set by the dialog listeners or loaded from
     * preferences.
     */
    public boolean mSkipOnce;
    public ControlAlertDialog mDialog;

    /**
     * Removes the pending delayed post before posting again, so the next step runs at once and
     * only one timer chain stays queued.
     */
    public class StartedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            mDone = true;
            mHandler.removeCallbacks (mTimerRunnable);
            mHandler.post (mTimerRunnable);
        }

    }

    // Static accessors used by the timer and its dialog listeners

    public static long getStartTime (Splash splash) {
        return splash.mStartTime;
    }

    public static StartedReceiver getReceiver (Splash splash) {
        return splash.mReceiver;
    }

    public static StartedReceiver setReceiver (Splash splash, StartedReceiver receiver) {
        splash.mReceiver = receiver;
        return receiver;
    }

    public static long setStartTime (Splash splash, long startTime) {
        splash.mStartTime = startTime;
        return startTime;
    }

    public static Handler getHandler (Splash splash) {
        return splash.mHandler;
    }

    public static Runnable getTimerRunnable (Splash splash) {
        return splash.mTimerRunnable;
    }

    public static State getState (Splash splash) {
        return splash.mState;
    }

    public static State setState (Splash splash, State state) {
        splash.mState = state;
        return state;
    }

    public static int getVersionCode (Splash splash) {
        return splash.mVersionCode;
    }

    public static boolean isSkipOnce (Splash splash) {
        return splash.mSkipOnce;
    }

    public static boolean setSkipOnce (Splash splash, boolean skipOnce) {
        splash.mSkipOnce = skipOnce;
        return skipOnce;
    }

    /**
     * Used by the timer to decide whether the optimization dialog is needed.
     */
    public static boolean isOptimizationIgnored (Splash splash) {
        return splash.checkBatteryOptimizationIgnored ();
    }

    public static ControlAlertDialog getDialog (Splash splash) {
        return splash.mDialog;
    }

    public static ControlAlertDialog setDialog (Splash splash, ControlAlertDialog dialog) {
        splash.mDialog = dialog;
        return dialog;
    }

    public static ServiceConnection getServiceConnection (Splash splash) {
        return splash.serviceConnection;
    }

    public static boolean isDone (Splash splash) {
        return splash.mDone;
    }

    public static boolean setDone (Splash splash, boolean done) {
        splash.mDone = done;
        return done;
    }

    /**
     * Defaults to true, so the check passes if PowerManager is missing or the query throws, and
     * startup is not blocked.
     */
    public final boolean checkBatteryOptimizationIgnored () {
        boolean isIgnoring = true;
        String packageName = getPackageName ();
        try {
            PowerManager powerManager = (PowerManager) getSystemService (POWER_SERVICE);
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations (packageName);
            }
        } catch (Exception e) {
        }
        return isIgnoring;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        if (savedInstanceState == null) {
            mState = State.CHECK_OPTIMIZATION;
            mStartTime = System.currentTimeMillis ();
            mDone = false;
        } else {
            // Restores by code as an index; if the state is missing, it starts at
            // CHECK_OPTIMIZATION. The start time is kept, so timeouts continue from before.
            mState = State.values () [savedInstanceState.getInt (SPLASH_STATE, State.CHECK_OPTIMIZATION.getCode ())];
            mStartTime = savedInstanceState.getLong (SPLASH_START_TIME, System.currentTimeMillis ());
            mDone = savedInstanceState.getBoolean (SPLASH_DONE, false);
        }
        // Only created here; onStart registers it.
        mReceiver = new StartedReceiver ();
        mVersionCode = -1;
        try {
            mVersionCode = this.getPackageManager ().getPackageInfo (getPackageName (), 0).versionCode;
        } catch (Exception e) {
        }
        // Not saved in the bundle: CHECK_OPTIMIZATION reloads it from preferences, and saving
        // turns WAIT_OPTIMIZATION back into that state.
        mSkipOnce = false;
        mDialog = null;

        mHandler = new Handler (Looper.getMainLooper ());

    }

    @Override
    public void onPause () {
        // Leaving the screen, for example for settings, rolls back the wait, so the check runs
        // again when the timer restarts.
        if (mState == State.WAIT_OPTIMIZATION) {
            mState = State.CHECK_OPTIMIZATION;
        }
        super.onPause ();
    }

    @Override
    public void onResume () {
        super.onResume ();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState (savedInstanceState);

        // Stops the timer before anything is torn down, so no step runs on half-cleared state.
        mHandler.removeCallbacks (mTimerRunnable);
        if (mDialog != null) {
            mDialog.dismiss ();
        }
        mDialog = null;

        if (mState == State.WAIT_OPTIMIZATION) {
            mState = State.CHECK_OPTIMIZATION;
        } else if ((EnumSet.range (State.WAIT_SERVICES, State.WAIT_MAIN)).contains (mState)) {
            try {
                unbindService (serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.i (TAG, "(onSaveInstanceState) unbind: " + e);
            }
            if (mState == State.WAIT_SERVICES) {
                mState = State.BIND_SERVICES;
            }
        }
        // Exceptions are ignored: onStop also unregisters, and a second unregister of the same
        // receiver throws.
        try {
            if (mReceiver != null) {
                unregisterReceiver (mReceiver);
            }
        } catch (Exception e) {
        }
        // Cleared so onStart creates a fresh receiver.
        mReceiver = null;

        savedInstanceState.putInt (SPLASH_STATE, mState.getCode ());
        savedInstanceState.putLong (SPLASH_START_TIME, mStartTime);
        savedInstanceState.putBoolean (SPLASH_DONE, mDone);
    }

    @Override
    public void onStart () {
        // Needed after onSaveInstanceState or FINISHING cleared the receiver.
        if (mReceiver == null) {
            mReceiver = new StartedReceiver ();
        }
        try {
            // Only this app sends the broadcast. From target 34 on, a receiver without an export
            // flag is refused, and the catch below would drop it.
            registerReceiver (mReceiver, new IntentFilter (SPLASH_CH_CONTROL_STARTED), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
        }
        // Each start restarts the timer; the saved or current state decides which step runs.
        mHandler.post (mTimerRunnable);
        super.onStart ();
    }

    @Override
    public void onStop () {
        // No steps run while the screen is hidden; onStart posts the timer again.
        mHandler.removeCallbacks (mTimerRunnable);
        if (mDialog != null) {
            mDialog.dismiss ();
        }
        mDialog = null;
        // Same rollback as onPause, in case the pause kept the state.
        if (mState == State.WAIT_OPTIMIZATION) {
            mState = State.CHECK_OPTIMIZATION;
        }
        try {
            if (mReceiver != null) {
                unregisterReceiver (mReceiver);
            }
        } catch (Exception e) {
        }
        super.onStop ();
    }
}
