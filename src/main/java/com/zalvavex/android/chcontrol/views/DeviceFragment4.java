/*
 * Builds the status fragment for a device and narrows looked-up devices to Device4. newInstance
 * picks one of two fragment classes from the device type and stores the id under the
 * "deviceIdentity" argument key. findDevice4 and getDevice return null when no device is found and
 * when the found device is not a Device4.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.Device4;
import ui.device.BaseDeviceFragment;

public abstract class DeviceFragment4 extends BaseDeviceFragment {

    /**
     * Callers get null for both a missing id and a device of another kind, so a null result alone
     * cannot tell the two apart.
     */
    public static Device4 findDevice4(CHControl control, String id) {
        Device2 device = BaseDeviceFragment.findDevice(control, id);
        if (device instanceof Device4) {
            return (Device4) device;
        }

        return null;
    }

    public static DeviceFragment4 newInstance(String deviceId, int deviceType) {
        DeviceFragment4 fragment = null;

        // Device type 0x0102 has its own layout, all others use the V0103 one
        switch (deviceType) {
            case 0x0102:
                fragment = new L1StatusFragmentV0102();
                break;
            default:
                fragment = new L1StatusFragmentV0103();
                break;
        }

        // Args
        Bundle args = new Bundle();
        args.putString("deviceIdentity", deviceId);
        fragment.setArguments(args);

        return fragment;
    }

    public Device4 getDevice() {
        Device2 device = super.getDevice5();
        if (device instanceof Device4) {
            return (Device4) device;
        }
        return null;
    }
}
