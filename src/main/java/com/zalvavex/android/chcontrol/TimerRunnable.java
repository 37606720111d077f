/*
 * Runs one step of the splash state machine each time it is posted on the splash's handler. It
 * reads and changes the state only through Splash's static accessors. After the step it posts
 * itself again: at once if the state changed, otherwise after 100 ms. FINISHING swaps in a
 * runnable that finishes the activity, which ends the loop. Dialog buttons act through listeners
 * that set the skip-once flag, which WAIT_OPTIMIZATION polls.
 */
package com.zalvavex.android.chcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import dialog2.ControlAlertDialog;

public class TimerRunnable implements Runnable {
	
	public final Splash splash;
	
	public TimerRunnable (Splash splash) {
		super ();
		this.splash = splash;
    }
	
    public void run () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (splash);
        // Kept to tell at the end whether the step changed the state.
        Splash.State oldState = Splash.getState (splash);
        // Milliseconds since the last time reset, taken before the step. For example, if
        // BIND_SERVICES ran at t, then WAIT_DISCOVERY at t+5100 sees 5100.
        long delay = System.currentTimeMillis () - Splash.getStartTime (splash);
        // The next post defaults to this same runnable; only FINISHING replaces it.
        Runnable next = Splash.getTimerRunnable (splash);

        switch (Splash.getState (splash)) {
            case CHECK_OPTIMIZATION:
                if (prefs != null) {
                    // A stored version other than the current one resets the stored choice. For
                    // example, stored 12 and current 13 writes 13 and false, so a "skip always"
                    // from version 12 no longer applies. An empty preference reads as 0.
                    if (prefs.getInt (Splash.SPLASH_SKIP_CHECK_VERSION, 0) != Splash.getVersionCode (splash)) {
                        SharedPreferences.Editor edit = prefs.edit ();
                        edit.putInt (Splash.SPLASH_SKIP_CHECK_VERSION, Splash.getVersionCode (splash));
                        edit.putBoolean (Splash.SPLASH_SKIP_CHECK_VALUE, false);
                        edit.apply ();
                        Splash.setSkipOnce (splash, false);
                    } else {
                    	// Same version: the stored choice decides, and it is true only after "skip
                    	// always".
                    	Splash.setSkipOnce (splash, prefs.getBoolean (Splash.SPLASH_SKIP_CHECK_VALUE, false));
                    }
                }
                // A skipped check or an existing exemption goes straight to binding.
                if (Splash.isSkipOnce (splash) || Splash.isOptimizationIgnored (splash)) {
                	Splash.setState (splash, Splash.State.BIND_SERVICES);
                } else {
                	// The buttons map to OpenSettingsListener, SkipOnceListener and
                	// SkipAlwaysListener. The dialog is stored so the lifecycle methods and
                	// WAIT_OPTIMIZATION can dismiss it.
                	Splash.setDialog (splash, new ControlAlertDialog.Builder (splash)
                        .setTitle ("Change setting")
                        .setIconId (android.R.drawable.ic_dialog_alert)
                        .setMessage ("This version of the Android operating system comes with a feature called 'Battery Optimization'. "
                            + "In order to increase battery life, this feature defaults to putting the CH Control app to sleep when your tablet "
                            + "is in standby mode, cutting the communication between the tablet and your CH units."
                            + "\nTo keep the communication active, please follow the instructions below:"
                            + "\n\t\u2022 Click on 'Not optimised' and select 'All apps'"
                            + "\n\t\u2022 Navigate to 'CH Control' and click on it"
                            + "\n\t\u2022 Select 'Don't optimise'"
                            + "\n\t\u2022 Click on 'Done'"
                            + "\n\nBy pressing the OK button below, you'll be automatically redirected to the tablet battery optimization settings.")
                        .setPositiveButton (R.string.ok, new OpenSettingsListener (this))
                        .setNegativeButton (R.string.skip_once, new SkipOnceListener (this))
                        .setNeutralButton (R.string.skip_always, new SkipAlwaysListener (this, prefs))
                        .showDialog ());
                	Splash.setState (splash, Splash.State.WAIT_OPTIMIZATION);
                }
                break;
            case WAIT_OPTIMIZATION:
                // Polled every 100 ms until a listener sets the skip-once flag or the exemption
                // has been granted.
                if (Splash.isSkipOnce (splash) || Splash.isOptimizationIgnored (splash)) {
                    if (Splash.getDialog (splash) != null) {
                    	Splash.getDialog (splash).dismiss ();
                    }
                    Splash.setDialog (splash, null);
                    Splash.setState (splash, Splash.State.BIND_SERVICES);
                }
                break;
            case BIND_SERVICES:
            	// Starts the timeouts from the bind, not from the screen's creation.
            	Splash.setStartTime (splash, System.currentTimeMillis ());
                // BIND_AUTO_CREATE starts the service if needed; interconnector is set later, on
                // the connection callback.
                splash.bindService (new Intent (splash, CHService.class), Splash.getServiceConnection (splash), Context.BIND_AUTO_CREATE);
                Splash.setState (splash, Splash.State.WAIT_SERVICES);
                break;
            case WAIT_SERVICES:
                // The checks run in order. With no service and delay 7000, the second branch still
                // picks START_MAIN. Any delay of 5000 or less leads to WAIT_DISCOVERY.
                if ((splash.interconnector == null) && (delay > 10000)) {
                	Splash.setState (splash, Splash.State.START_MAIN);
                } else if (delay > 5000) {
                	Splash.setState (splash, Splash.State.START_MAIN);
                } else {
                	Splash.setState (splash, Splash.State.WAIT_DISCOVERY);
                }
                break;
            case WAIT_DISCOVERY:
                // Waits until more than 5 s after the bind, about 50 polls of 100 ms.
                if (delay > 5000) {
                	Splash.setState (splash, Splash.State.START_MAIN);
                }
                break;
            case START_MAIN:
                Log.i (Splash.TAG, "(timer) start CHControl");
                // Reset so WAIT_MAIN's 10 s timeout counts from the launch.
                Splash.setStartTime (splash, System.currentTimeMillis ());
                splash.startActivity (new Intent (splash, CHControl.class));
                Splash.setState (splash, Splash.State.WAIT_MAIN);
                break;
            case WAIT_MAIN:
                // Proceeds when the started broadcast has set mDone or 10 s have passed since the
                // launch.
                if (Splash.isDone (splash) || (delay > 10000)) {
                    try {
                    	splash.unbindService (Splash.getServiceConnection (splash));
                    } catch (IllegalArgumentException e) {
                        Log.i (Splash.TAG, "(timer) mCHInterconnector: " + e);
                    }
                    Splash.setState (splash, Splash.State.FINISHING);
                }
                break;
            case FINISHING:
                Log.i (Splash.TAG, "(timer) finished, done: " + Splash.isDone (splash) + ", delay: " + delay);
                try {
                    if (Splash.getReceiver (splash) != null) {
                    	splash.unregisterReceiver (Splash.getReceiver (splash));
                    }
                } catch (Exception e) {}
                // Cleared so onStop does not try to unregister it again.
                Splash.setReceiver (splash, null);
                // Replaces the repost, so the state change triggers finish() instead of another
                // step.
                next = () -> {
                	splash.finish ();
                };
                Splash.setState (splash, Splash.State.FINISHED);
                break;
            // FINISHED does nothing here.
            default:
                break;
        }
        // A new state runs its step at once; an unchanged one is polled again after 100 ms.
        if (!Splash.getState (splash).equals (oldState)) {
            Splash.getHandler (splash).post (next);
        } else {
            Splash.getHandler (splash).postDelayed (next, 100);
        }
    }

}
