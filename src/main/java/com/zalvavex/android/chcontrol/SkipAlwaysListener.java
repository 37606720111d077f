/*
 * Handles "skip always": it stores the skip choice together with the current version code, so
 * later CHECK_OPTIMIZATION runs honor it until the version changes, and it skips the current check
 * too.
 */
package com.zalvavex.android.chcontrol;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public class SkipAlwaysListener implements DialogInterface.OnClickListener {

	public final TimerRunnable timer;
    public final SharedPreferences prefs;
    
    public SkipAlwaysListener (TimerRunnable timer, SharedPreferences prefs) {
		super ();
		this.timer = timer;
		this.prefs = prefs;
    }
    
	@Override
	public void onClick (DialogInterface dialog, int which) {
        // With no preferences, only the current run is skipped.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit ();
            edit.putInt (Splash.SPLASH_SKIP_CHECK_VERSION, Splash.getVersionCode (timer.splash));
            edit.putBoolean (Splash.SPLASH_SKIP_CHECK_VALUE, true);
            edit.apply ();
        }
        // Still needed: WAIT_OPTIMIZATION reads only this flag, not the stored preference.
        Splash.setSkipOnce (timer.splash, true);
	}
	
	
}
