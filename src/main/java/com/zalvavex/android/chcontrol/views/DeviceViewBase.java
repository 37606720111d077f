/*
 * Base fragment for device screens, with helpers that narrow a Device2 to a DeviceController. It
 * also has a factory that picks a concrete fragment from the firmware version.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.DeviceController;
import ui.device.BaseDeviceFragment;

public abstract class DeviceViewBase extends BaseDeviceFragment {

    /**
     * Returns null when the device found is missing or is not a DeviceController.
     */
    public static DeviceController findDevice5(CHControl control, String deviceIdentity) {
    Device2 d=findDevice(control, deviceIdentity);
    if(d instanceof DeviceController){
        return (DeviceController)d;
    }
    return null;
    }

    /**
     * For example, 258 gives null and 259 gives a DeviceStatusFragment3. Callers must handle the
     * null result.
     */
    public static DeviceViewBase newInstance(String deviceIdentity, int firmwareVersion) {
        DeviceViewBase fragment = null;
        // Only firmware versions from 259 on have a status view
        if (firmwareVersion >= 259) {
            fragment = new DeviceStatusFragment3();
        }
        if (fragment != null) {
            Bundle arguments = new Bundle();
            arguments.putString("deviceIdentity", deviceIdentity);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /**
     * Same narrowing as findDevice5, but applied to this fragment's own device.
     */
    public DeviceController getDevice(){
        Device2 d=this.getDevice5();
        if(d instanceof DeviceController){
            return (DeviceController)d;
        }
        return null;
    }
}
