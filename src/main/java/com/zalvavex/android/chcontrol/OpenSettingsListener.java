/*
 * Handles OK in the battery-optimization dialog by opening the system list of battery-optimization
 * settings. If that launch throws, it shows a second dialog with manual instructions instead,
 * whose OK button goes to DismissListener. The splash is reached through the timer it was built
 * with.
 */
package com.zalvavex.android.chcontrol;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import dialog2.ControlAlertDialog;

public class OpenSettingsListener implements DialogInterface.OnClickListener {

	public final TimerRunnable timer;
    
    public OpenSettingsListener (TimerRunnable timer) {
		super ();
		this.timer = timer;
    }
    
	@Override
	public void onClick (DialogInterface dialog, int which) {
        try {
            // Opening settings pauses the splash, and onPause turns WAIT_OPTIMIZATION back into
            // CHECK_OPTIMIZATION, so on return the exemption is checked again.
            timer.splash.startActivity (new Intent (Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
            // The new dialog is stored through setDialog so onStop and onSaveInstanceState can
            // dismiss it. The state stays WAIT_OPTIMIZATION, so the timer keeps polling until OK
            // sets the skip-once flag.
            Splash.setDialog (timer.splash, new ControlAlertDialog.Builder (timer.splash)
                .setTitle ("Error")
                .setIconId (android.R.drawable.ic_dialog_alert)
                .setMessage ("An error occured while trying to open needed system dialog."
                    + "\nYou should manually find the 'Battery Optimization' dialog and follow the instructions below:"
                    + "\n\t\u2022 Click on 'Not optimised' and select 'All apps'"
                    + "\n\t\u2022 Navigate to 'CH Control' and click on it"
                    + "\n\t\u2022 Select 'Don't optimise'"
                    + "\n\t\u2022 Click on 'Done'"
                    + "\n\nBy pressing the OK button below, you'll start the application.")
                .setPositiveButton (R.string.ok, new DismissListener (this))
                .showDialog ());
        }
	}
	
	
}
