package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.AudioDevice2;
import device2.Device2;
import ui.device.BaseDeviceFragment;

public abstract class DeviceFragmentBase2 extends BaseDeviceFragment {
	/**
	 * Helper method to retrieve a device controller
	 *
	 * @param control the activity control
	 * @param id the device's identity value
	 * @return an AudioDevice2 object or null if not found
	 */
	public static AudioDevice2 findDevice6(CHControl control, String id) {
		// Returns null both when no device matches and when the match is not an AudioDevice2.
		Device2 d = BaseDeviceFragment.findDevice(control, id);
		if (d instanceof AudioDevice2) {
			return (AudioDevice2) d;
		}
		return null;
	}

	/**
	 * Returns a device specific fragment
	 *
	 * @param identity the device identity string
	 * @param type the device type
	 * @return a device specific fragment, or null for types below 259
	 */
	public static DeviceFragmentBase2 newInstance(String identity, int type) {
		DeviceFragmentBase2 ret = null;
		if (type >= 259) {
			ret = new ModernDeviceFragment();
		}
		if (ret != null) {
			Bundle args = new Bundle();
			// Stored under the same "deviceIdentity" key that the fragments read in onCreateView.
			args.putString("deviceIdentity", identity);
			ret.setArguments(args);
		}
		return ret;
	}

	/**
	 * Gets the device as an AudioDevice2
	 *
	 * @return the device, or null if it is not an AudioDevice2
	 */
	public AudioDevice2 getDevice() {
		// Narrows the base device the same way as findDevice6; any other type gives null.
		Device2 d = super.getDevice5();
		if (d instanceof AudioDevice2) {
			return (AudioDevice2) d;
		}
		return null;
	}
}
