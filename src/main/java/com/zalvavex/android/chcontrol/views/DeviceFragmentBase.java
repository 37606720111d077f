package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.ChDevice;
import device2.Device2;
import ui.device.BaseDeviceFragment;

/**
 * A device fragment base.
 */
public abstract class DeviceFragmentBase extends BaseDeviceFragment {

	/**
	 * Finds the device that matches the specified unique device identity.
	 * @param control The control.
	 * @param deviceIdentity The unique device identity.
	 * @return The device or null if not found.
	 */
	public static ChDevice findDevice4(CHControl control, String deviceIdentity) {
		// Returns null both when nothing matches and when the match is not a ChDevice.
		Device2 result = BaseDeviceFragment.findDevice(control, deviceIdentity);
		return (result instanceof ChDevice) ? (ChDevice)result : null;
	}

	/**
	 * Checks device version and builds the appropriate fragment
	 * 
	 */
	public static DeviceFragmentBase newFragment(String deviceIdentity, int deviceversion) {
		DeviceStatusFragment2 fragB = null;

		// Only device versions from 259 upward get a fragment. Below that the method returns null,
		// and callers must handle it.
		if(deviceversion >= 259){
			fragB = new DeviceStatusFragment2();
		}

		if (fragB != null){
			Bundle args = new Bundle();
			// This is the same key the status fragments read back in onCreateView.
			args.putString("deviceIdentity", deviceIdentity);
			fragB.setArguments(args);
		}

		return fragB;
	}


	public ChDevice getDevice4() {
		// Null when no device is bound or the bound device is not a ChDevice.
		Device2 result = super.getDevice5();
		return (result instanceof ChDevice) ? (ChDevice)result : null;
	}


}
