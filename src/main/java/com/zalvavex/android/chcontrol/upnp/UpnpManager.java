/*
 * Holds the connection state for one UPnP media device: the UpnpService, the chosen Device, a
 * retry budget, browse history, parameters and a list of non-empty device names. Lookups of a
 * content item's device, ContentDirectory service or filter state go through the DeviceList
 * exposed by the registry's ChDeviceRegistryListener. They therefore return null until
 * setUpnpService has supplied a service with that listener. setDevice stops the connector, swaps
 * the device, resets the retries and restarts the connector only for a non-null device.
 */
package com.zalvavex.android.chcontrol.upnp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browse.task.BrowseHistory;
import torlenia.TorleniaDevice;
import device2.ExtendedDevice;

import com.zalvavex.android.chcontrol.services.chInterconnector.ChDeviceRegistryListener;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.RegistryListener;

public class UpnpManager {
    public PlayerControl connector;
    public PlaylistPlayer browserHelper;
    public ExtendedDevice extendedDevice;
    public UpnpService upnpService;
    public Device device;
    /**
     * Retry budget, reset to 10 by the constructor, setDevice and disconnect. decrementRetries
     * stops at 0, where isExhausted becomes true.
     */
    public int retriesLeft;
    public Map<String, String> params;
    public List<String> entries;
    public BrowseHistory cache;
    public int count;

    public UpnpManager(ExtendedDevice extendedDevice, boolean remoteControlOnly, List<String> entries, Map<String, String> extraParams) {
        this.extendedDevice = extendedDevice;
        this.upnpService = null;
        this.device = null;
        this.retriesLeft = 10;
        this.params = new HashMap<String, String>();
        if (extraParams != null) {
            this.params.putAll(extraParams);
        }
        this.entries = new ArrayList<String>();
        if (entries != null) {
            // Null and empty names are dropped, so an input of "a", "" and null keeps only "a".
            for (int i = 0; i < entries.size(); i++) {
                String deviceName = entries.get(i);
                if ((deviceName != null) && (deviceName.length() != 0)) {
                    this.entries.add(deviceName);
                }
            }
        }
        this.cache = new BrowseHistory();

        // The helper and connector receive this manager before the constructor has finished, while
        // device and upnpService are still null.
        this.browserHelper = new PlaylistPlayer(this);

        // remoteControlOnly chooses ActiveConnector; otherwise PassiveConnector is
        // used.
        if (remoteControlOnly) {
            this.connector = new ActiveConnector(this);
        } else {
            this.connector = new PassiveConnector(this);
        }

        count = 0;
    }

    public int getCount() {
        return count;
    }

    /**
     * Tries the item's UDN first. It then falls back to the first TorleniaDevice among the entries
     * of the item's ID type. Returns null when there is no registry bridge.
     */
    public TorleniaDevice findOwner(UPNPContentItem item) {
        if (item != null) {
            DeviceList list = getRegistryBridge();
            if (list != null) {
                DeviceEntry entry = list.findByUdn(item.getUUID());
                if ((entry != null) && (entry.getDevice() instanceof TorleniaDevice)) {
                    return (TorleniaDevice) entry.getDevice();
                }

                // Fallback when the UDN is unknown or does not belong to a TorleniaDevice: the
                // first TorleniaDevice among entries of the item's ID type. Null entries are
                // skipped.
                DeviceEntry[] airables = list.filterByType(item.getIDType());
                if (airables != null) {
                    for (DeviceEntry torleniaEntry : airables) {
                        if ((torleniaEntry != null) && (torleniaEntry.getDevice() instanceof TorleniaDevice)) {
                            return (TorleniaDevice) torleniaEntry.getDevice();
                        }
                    }
                }
            }
        }
        return null;
    }

    public Service findService(UPNPContentItem item) {
        Device owner = findOwner(item);
        if (owner != null) {
            // Looks up the ContentDirectory service type on the owner found by findOwner; with no
            // owner, the result is null.
            return owner.findService(new UDAServiceType("ContentDirectory"));
        }

        return null;
    }

    public Device findDevice(UPNPContentItem.IDType type) {
        if (type != null) {
            DeviceList list = getRegistryBridge();
            if (list != null) {
                DeviceEntry[] entries = list.filterByType(type);
                // Only an unambiguous match counts: with zero entries, or two or more, of the
                // type, null is returned.
                if ((entries != null) && (entries.length == 1)) {
                    return entries[0].getDevice();
                }
            }
        }
        return null;
    }

    public BrowseHistory getCache() {
        return cache;
    }

    public DeviceEntry.ContentFilter findContainer(UPNPContentItem item) {
        if (item != null) {
            DeviceList list = getRegistryBridge();
            if (list != null) {
                DeviceEntry entry = list.findByUdn(item.getUUID());
                if (entry == null) {
                    // The type fallback applies only to torlenia ID types. It takes the first entry
                    // whose ID type is equal.
                    if (UPNPContentItem.IDType.isTorlenia(item.getIDType())) {
                        DeviceEntry[] entries = list.filterByType(item.getIDType());
                        if ((entries != null) && (entries.length != 0)) {
                            for (DeviceEntry e2 : entries) {
                                if (e2.getIdType().equals(item.getIDType())) {
                                    entry = e2;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (entry != null) {
                    return entry.getFilterState();
                }
            }
        }

        return null;
    }

    public List<String> getEntries() {
        return entries;
    }

    public ExtendedDevice getContext() {
        return extendedDevice;
    }

    public PlayerControl getConnector() {
        return connector;
    }

    public PlaylistPlayer getBrowserHelper() {
        return browserHelper;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public DeviceList getRegistryBridge() {
        DeviceList result = null;
        if ((upnpService != null) && (upnpService.getRegistry() != null)) {
            // The first ChDeviceRegistryListener found supplies the media server list. With no
            // such listener, or no service or registry, the result is null.
            for (RegistryListener listener : upnpService.getRegistry().getListeners()) {
                if (listener instanceof ChDeviceRegistryListener) {
                    result = ((ChDeviceRegistryListener) listener).getMediaServers();
                    break;
                }
            }
        }

        return result;
    }

    public Device getDevice() {
        return device;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public boolean isConnected() {
        return device != null;
    }

    public Boolean isExhausted() {
        return retriesLeft == 0;
    }

    public void disconnect() {
        // Only the registry entry is removed; the device field keeps its value, and the retry
        // budget goes back to 10 either way.
        if ((device != null) && (upnpService != null) && (upnpService.getRegistry() != null)) {
            upnpService.getRegistry().removeDevice((RemoteDevice) device);
        }
        retriesLeft = 10;
    }

    public void decrementRetries() {
        // Stops at zero, so calls after the budget is spent change nothing.
        if (retriesLeft > 0) {
            retriesLeft--;
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDevice(Device device) {
        // The connector is stopped before the swap even when the new device is null, which leaves
        // it stopped; it restarts only with a non-null device.
        connector.stop();
        this.device = device;
        retriesLeft = 10;
        if (this.device != null) {
            connector.start();
        }
    }

    public void setUpnpService(UpnpService upnpService) {
        this.upnpService = upnpService;
    }
}
