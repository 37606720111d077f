/*
 * Handles OK in the fallback instructions dialog: it sets the splash's skip-once flag, so the
 * polling WAIT_OPTIMIZATION step dismisses the dialog and starts binding services.
 */
package com.zalvavex.android.chcontrol;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {

	public final OpenSettingsListener openSettings;
    
    public DismissListener (OpenSettingsListener openSettings) {
		super ();
		this.openSettings = openSettings;
    }
    
	@Override
	public void onClick (DialogInterface intf, int which) {
        Splash.setSkipOnce (openSettings.timer.splash, true);
	}
	
	
}
