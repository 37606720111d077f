/*
 * Narrows the device held by the base device fragment to Device3, giving null for any other kind,
 * and builds a status fragment for a device identity. createPlayer creates a DeviceStatusFragment4
 * only when type is 259 or more, storing the identity under "deviceIdentity"; lower types return
 * null.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.Device3;
import ui.device.BaseDeviceFragment;

public abstract class DeviceFragment2 extends BaseDeviceFragment {
    public Device3 getDevice() {
        return this.getDevice5() instanceof Device3 ?(Device3)this.getDevice5():null;
    }

    public static Device3 findPlayerDevice(CHControl context, String deviceId) {
        Device2 device = findDevice(context, deviceId);
        return device instanceof Device3 ?(Device3)device:null;
    }

    public static DeviceFragment2 createPlayer(String deviceId, int type) {
        DeviceStatusFragment4 fragment = null;
        if(type >= 259) {
            fragment = new DeviceStatusFragment4();
        }

        if(fragment != null) {
            Bundle args = new Bundle();
            args.putString("deviceIdentity", deviceId);
            fragment.setArguments(args);
        }

        return fragment;
    }
}
