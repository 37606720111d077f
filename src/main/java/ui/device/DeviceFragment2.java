/*
 * Narrows the base fragment's device lookups to audio devices and builds the status fragment for a
 * device identity. Both lookups return null unless the Device2 found is an AudioDevice.
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.AudioDevice;
import device2.Device2;

public abstract class DeviceFragment2 extends BaseDeviceFragment {
	public static AudioDevice findDevice11(CHControl controller, String identity) {
		AudioDevice device = null;
		Device2 baseDevice = findDevice(controller, identity);

		if (baseDevice instanceof AudioDevice)
			device = (AudioDevice) baseDevice;

		return device;
	}

	/**
	 * The returned fragment is always a DeviceD15StatusFragment, and the identity travels in its
	 * arguments under "deviceIdentity".
	 */
	public static DeviceFragment2 createForDevice(String identity, int length) {
		DeviceFragment2 fragment = new DeviceD15StatusFragment();
		Bundle bundle = new Bundle();
		bundle.putString("deviceIdentity", identity);

		fragment.setArguments(bundle);

		return fragment;
	}

	public AudioDevice getDevice() {
		AudioDevice audioDevice = null;
		Device2 baseDevice = super.getDevice5();

		if (baseDevice instanceof AudioDevice)
			audioDevice = (AudioDevice) baseDevice;

		return audioDevice;
	}
}
