/*
 * Handles "skip once": it sets the splash's in-memory flag, so the check is passed only for this
 * run, and the flag is reloaded from preferences on the next CHECK_OPTIMIZATION.
 */
package com.zalvavex.android.chcontrol;

import android.content.DialogInterface;

public class SkipOnceListener implements DialogInterface.OnClickListener {

	public final TimerRunnable timer;
    
    public SkipOnceListener (TimerRunnable timer) {
		super ();
		this.timer = timer;
    }
    
	@Override
	public void onClick (DialogInterface dialog, int which) {
        Splash.setSkipOnce (timer.splash, true);
	}
	
	
}
