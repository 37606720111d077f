/*
 * Adds a UPnP manager accessor and availability, enable, pairing and security state to the device
 * contract.
 */
package device2;

import com.zalvavex.android.chcontrol.upnp.UpnpManager;

public interface ExtendedDevice extends Device2 {
    UpnpManager getUpnpDevice();

    boolean isAvailable();

    boolean isEnabledNow();

    boolean isPaired();

    boolean isSecure();

    void setAvailable(boolean available);

    void setEnabled(boolean enabled);
}
