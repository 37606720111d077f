package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.DeviceController4;
import ui.device.BaseDeviceFragment;

public abstract class ControlDeviceFragmentBase extends BaseDeviceFragment {
    public ControlDeviceFragmentBase() {
    }

    /**
     * Finds a DeviceController4 object from the device identity
     * @param control activity retaining the device
     * @param id device identity string
     * @return a DeviceController4 instance or null if not found
     */
    public static DeviceController4 findDevice7(CHControl control, String id) {
        // Returns null both when no device matches and when the match is not a DeviceController4.
        Device2 d = BaseDeviceFragment.findDevice(control, id);
        if (d instanceof DeviceController4) {
            return (DeviceController4) d;
        }
        return null;
    }

    /**
     * The type is ignored: this always returns a LegacyDeviceFragment with the identity stored
     * under "deviceIdentity".
     */
    public static ControlDeviceFragmentBase newInstance(String identity, int type) {
        LegacyDeviceFragment ret = new LegacyDeviceFragment();
        Bundle args = new Bundle();
        args.putString("deviceIdentity", identity);
        ret.setArguments(args);
        return ret;
    }

    public DeviceController4 getDevice() {
        // Any device type other than DeviceController4 gives null.
        Device2 d = super.getDevice5();
        if (d instanceof DeviceController4) {
            return (DeviceController4) d;
        }
        return null;
    }
}
