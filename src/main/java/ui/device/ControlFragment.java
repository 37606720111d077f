/*
 * Narrows a device looked up through BaseDeviceFragment to a PlayerDevice, giving null for any
 * other kind or for no device, and creates the concrete status fragment for a device identity.
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.PlayerDevice;

public abstract class ControlFragment extends BaseDeviceFragment {

    /**
     * Returns null when this fragment's device is absent or is not a PlayerDevice, so callers must
     * check for null.
     */
    public PlayerDevice getSelectedDevice() {
        Device2 device = super.getDevice5();
        if (device instanceof PlayerDevice)
            return (PlayerDevice) device;
        else
            return null;
    }

    /**
     * Same narrowing as getSelectedDevice, but the device is looked up by identity through the
     * given activity.
     */
    public static PlayerDevice findControl(CHControl activity, String identity) {
        Device2 device = BaseDeviceFragment.findDevice(activity, identity);
        if (device instanceof PlayerDevice)
            return (PlayerDevice) device;
        else
            return null;
    }

    /**
     * Always builds a D10StatusFragment; only the identity is stored in its arguments, under
     * "deviceIdentity".
     */
    public static ControlFragment newInstance(String identity, int typeId) {
        ControlFragment fragment = new D10StatusFragment();

        Bundle args = new Bundle();
        args.putString("deviceIdentity", identity);
        fragment.setArguments(args);

        return fragment;
    }
}
