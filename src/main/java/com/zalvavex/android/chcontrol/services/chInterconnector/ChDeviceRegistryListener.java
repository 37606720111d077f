/*
 * Tracks the UPnP media servers and media renderers that a jUPnP registry reports. Renderers are
 * kept as plain devices in a list, and servers as DeviceEntry objects in a DeviceList. Each
 * registry callback posts addDevice or removeDevice to the Android main looper, so list changes
 * and listener calls happen on the main thread. addDevice sorts a device by its UDA type and takes
 * a host and a protocol-plus-host base URL from its descriptor URL. It then either replaces an
 * equal entry at the same index or inserts a new one.
 */
package com.zalvavex.android.chcontrol.services.chInterconnector;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.DeviceList;

import torlenia.TorleniaDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class ChDeviceRegistryListener extends DefaultRegistryListener {
    public static final String LOG_TAG = "com.zalvavex.android.chcontrol.services.chInterconnector.a";

    /**
     * Callbacks fired after the lists change. ipAddress is the descriptor URL host of a
     * RemoteDevice. Servers arrive wrapped in a DeviceEntry, renderers as the raw Device.
     */
    public interface ChDeviceListener {
        void onServerAdded(String ipAddress, DeviceEntry device);
        void onServerRemoved(String ipAddress, DeviceEntry device);
        void onRendererAdded(String ipAddress, Device device);
        void onRendererRemoved(String ipAddress, Device device);
    }

    /**
     * Passed into every DeviceEntry built here.
     */
    public CHService service;
    public DeviceList mediaServers;
    /**
     * Raw list whose elements are Device objects; findDeviceByAddress casts each one back to
     * Device.
     */
    public List mediaRenderers;
    /**
     * Stays null until setListener is called; each notify method skips the call while it is null.
     */
    public ChDeviceListener listener;

    public ChDeviceRegistryListener(CHService service) {
        this.service = service;
        mediaServers = new DeviceList();
        mediaRenderers = new ArrayList();
        listener = null;
    }

    /**
     * Empties both lists without notifying the listener.
     */
    public void clearDevices() {
        mediaServers.clear();
        mediaRenderers.clear();
    }

    /* *********************************************************************** *
     *                                   Devices
     * *********************************************************************** */
    /**
     * Adds device to our declared list of device
     */
    public void addDevice(final Device device) {
        // host of a remote device, used for listener notifications
        String ipAddress = null;
        // protocol and host, used for the server filter
        String baseUrl = null;
        boolean mediaServer = false;
        boolean mediaRenderer = false;
        int index;
        // A device whose type is null is neither server nor renderer, so nothing below runs for
        // it.
        DeviceType deviceType = device.getType();
        if (deviceType != null) {
            mediaServer = device.getType().equals(new UDADeviceType("MediaServer"));
            mediaRenderer = device.getType().equals(new UDADeviceType("MediaRenderer"));
            if (device instanceof RemoteDevice) {
                RemoteDeviceIdentity identity = (RemoteDeviceIdentity) device.getIdentity();
                if ((identity != null) && (identity.getDescriptorURL() != null)) {
                    ipAddress = identity.getDescriptorURL().getHost();
                    baseUrl = identity.getDescriptorURL().getProtocol() + "://" + ipAddress;
                }
            } else if (device instanceof TorleniaDevice) {
                // A Torlenia device gets a base URL but no ipAddress, so it is added to the lists
                // without any listener notification.
                TorleniaDeviceIdentity identity = (TorleniaDeviceIdentity) device.getIdentity();
                if ((identity != null) && (identity.getDescriptorURL() != null)) {
                    baseUrl = identity.getDescriptorURL().getProtocol() + "://";
                    baseUrl += identity.getDescriptorURL().getHost();
                }
            }
        }

        if (mediaRenderer) {
            // A rediscovered device that equals a stored one is swapped in at the same index, so
            // list order holds while the newest object is kept.
            index = mediaRenderers.indexOf(device);
            if (index >= 0) {
                mediaRenderers.remove(device);
                mediaRenderers.add(index, device);
            } else {
                mediaRenderers.add(device);
            }
            if (ipAddress != null)
                notifyRendererAdded(ipAddress, device);
        }

        if (mediaServer) {
            // A fresh entry is built even for a known server; indexOf finds the old one only if
            // DeviceEntry equality matches it.
            DeviceEntry deviceEntry = new DeviceEntry(service, device);
            index = mediaServers.indexOf(deviceEntry);

            if (index >= 0) {
                // The old entry is taken out so the new one can reuse its slot. A filtered state
                // carries over; otherwise the filter is reset to unfiltered with the current base
                // URL.
                DeviceEntry oldDeviceEntry = mediaServers.remove(index);
                if (oldDeviceEntry.isFiltered()) {
                    deviceEntry.copyFilter(oldDeviceEntry.getFilterState());
                } else {
                    deviceEntry.setFilter(baseUrl, false);
                }
                mediaServers.insert(index, deviceEntry);
            } else {
                // A new Torlenia server goes first and starts filtered. Other new servers are
                // appended unfiltered.
                if (device instanceof TorleniaDevice) {
                    deviceEntry.setFilter(baseUrl, true);
                    mediaServers.insert(0, deviceEntry);
                } else {
                    deviceEntry.setFilter(baseUrl, false);
                    mediaServers.addDevice(deviceEntry);
                }
            }

            // The listener hears about replacements as well as first additions.
            if (ipAddress != null) {
                notifyServerAdded(ipAddress, deviceEntry);
            }
        }
    }

    /**
     * Removes device from our declared list
     */
    public void removeDevice(Device device) {
        Log.i(LOG_TAG, "(deviceRemoved) Removed: " + device.getDisplayString());

        // Built only so that remove can find an equal entry in mediaServers.
        DeviceEntry deviceEntry = new DeviceEntry(service, device);
        String ipAddress = null;
        boolean mediaServer = false;
        boolean mediaRenderer = false;

        DeviceType deviceType = device.getType();
        if (deviceType != null) {
            mediaServer = device.getType().equals(new UDADeviceType("MediaServer"));
            mediaRenderer = device.getType().equals(new UDADeviceType("MediaRenderer"));
            // Only a RemoteDevice yields an ipAddress, so the removal of any other device updates
            // the lists silently.
            if (device instanceof RemoteDevice) {
                RemoteDeviceIdentity identity = (RemoteDeviceIdentity) device.getIdentity();
                if ((identity != null) && (identity.getDescriptorURL() != null)) {
                    ipAddress = identity.getDescriptorURL().getHost();
                }
            }
        }

        if (mediaRenderer) {
            // Removes the first equal element and does nothing if there is none. The listener is
            // still notified when a host is known.
            mediaRenderers.remove(device);
            if (ipAddress != null)
                notifyRendererRemoved(ipAddress, device);
        }

        if (mediaServer) {
            // As with renderers, the notification is sent even if no equal entry was stored.
            mediaServers.remove(deviceEntry);
            if (ipAddress != null)
                notifyServerRemoved(ipAddress, deviceEntry);
        }
    }

    public void notifyRendererAdded(String ipAddress, Device device) {
        if (listener != null)
            listener.onRendererAdded(ipAddress, device);
    }

    public void notifyRendererRemoved(String ipAddress, Device device) {
        if (listener != null)
            listener.onRendererRemoved(ipAddress, device);
    }

    public void notifyServerAdded(String ipAddress, DeviceEntry device) {
        if (listener != null)
            listener.onServerAdded(ipAddress, device);
    }

    public void notifyServerRemoved(String ipAddress, DeviceEntry device) {
        if (listener != null)
            listener.onServerRemoved(ipAddress, device);
    }

    /**
     * Searches only the renderers. Each descriptor host is resolved with InetAddress.getByName and
     * compared with address, and the first match is returned; null means no renderer matched.
     */
    public Device findDeviceByAddress(InetAddress address) {
        for (int i = 0; i < mediaRenderers.size(); i++) {
            Device device = (Device) mediaRenderers.get(i);
            RemoteDeviceIdentity identity = (RemoteDeviceIdentity) device.getIdentity();
            if ((identity != null) && (identity.getDescriptorURL()) != null) {
                try {
                    InetAddress deviceAddress = InetAddress.getByName(identity.getDescriptorURL().getHost());
                    if (address.equals(deviceAddress))
                        return device;
                } catch (UnknownHostException e) {
                    // A host that cannot be resolved is printed and skipped, and the search
                    // continues with the next renderer.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list, so later add and remove calls show through it.
     */
    public DeviceList getMediaServers() {
        return mediaServers;
    }

    public void setListener(ChDeviceListener listener) {
        this.listener = listener;
    }

    /* *********************************************************************** *
     *                           Registry listener
     * *********************************************************************** */
    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {}

    @Override
    public void localDeviceRemoved(Registry registry, final LocalDevice device) {
        // Like the other callbacks, this defers the list change to the main thread instead of
        // touching the lists from the registry's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeDevice(device);
            }
        });
    }

    @Override
    public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { addDevice(device); }
        });
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, Exception ex) {
        // A failed discovery is handled as a removal, dropping anything added when discovery
        // started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeDevice(device);
            }
        });
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, final RemoteDevice device) {
        // The device enters the lists as soon as discovery starts; a later remoteDeviceAdded for
        // an equal device replaces it in place through addDevice.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { addDevice(device); }
        });
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeDevice(device);
            }
        });
    }

}
