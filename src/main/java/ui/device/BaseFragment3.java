/*
 * Adds tracker lookups to BaseDeviceFragment: findRenderer and getRenderer narrow the found or
 * current device to TrackerDevice2 and give null for any other type, and newInstance builds a
 * DeviceT10StatusFragment whose arguments carry only the device identity.
 */
package ui.device;

import android.os.Bundle;

import com.zalvavex.android.chcontrol.CHControl;

import device2.Device2;
import device2.TrackerDevice2;

/**
 * Base for fragments that show a tracker device.
 */

public abstract class BaseFragment3 extends BaseDeviceFragment {

    public static TrackerDevice2 findRenderer(CHControl activity, String address) {
        Device2 device = findDevice(activity, address);
        if (device instanceof TrackerDevice2)
            return (TrackerDevice2)device;
        return null;
    }

    public TrackerDevice2 getRenderer() {
        final Device2 device = getDevice5();
        return device instanceof TrackerDevice2 ? (TrackerDevice2) device : null;
    }

    public static BaseFragment3 newInstance(String deviceIdentity, int number) {
        DeviceT10StatusFragment f = new DeviceT10StatusFragment();
        Bundle args = new Bundle();
        args.putString("deviceIdentity", deviceIdentity);
        f.setArguments(args);
        return f;
    }
}
