/*
 * Models a device tree whose nodes carry a TorleniaDeviceIdentity and TorleniaService instances,
 * on top of the jupnp Device base. The parent link and the embedded-device list are held in this
 * class's own fields. getRoot, isRoot, getEmbeddedDevices and findEmbeddedDevice all read those
 * two fields. addEmbeddedDevice links both sides, setting the child's parent before inserting it.
 * Hydration is delegated to the services. createDevice builds new devices whose identity comes
 * from the new UDN together with this device's identity.
 */
package torlenia;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jupnp.model.Namespace;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.UDAVersion;
import org.jupnp.model.resource.Resource;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDN;

import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;

/**
 * Device tree for the Torlenia services. Each parent link is set once, and embedded devices are
 * kept in a list.
 */
public class TorleniaDevice extends Device<TorleniaDeviceIdentity, TorleniaDevice, TorleniaService> {

    /**
     * Set at most once through setParentDevice; null marks a root device.
     */
    public TorleniaDevice parentDevice = null;

    /**
     * Children in insertion order; replacing an equal entry keeps its position.
     */
    public List<TorleniaDevice> embeddedDevices = new ArrayList<TorleniaDevice>();

/* Constructors *********************************************************************************************************/

    public TorleniaDevice(TorleniaDeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons, TorleniaService[] services) throws ValidationException {
        super(identity, type, details, icons, services);
    }

    public TorleniaDevice(TorleniaDeviceIdentity identity, UDAVersion version, DeviceType type, DeviceDetails details, Icon[] icons, TorleniaService[] services) throws ValidationException {
        super(identity, version, type, details, icons, services, null);
    }

    @Override
    public TorleniaDevice newInstance(UDN udn, UDAVersion version, DeviceType type, DeviceDetails details, Icon[] icons, TorleniaService[] services, List embeddedDevices) throws ValidationException {
        return createDevice(udn, version, type, details, icons, services, embeddedDevices);
    }

    public TorleniaDevice createDevice(UDN udn, UDAVersion version, DeviceType type, DeviceDetails details, Icon[] icons, TorleniaService[] services, List embeddedDevices) throws ValidationException {
        // The new device starts with no parent and an empty embedded list, and its identity is
        // built from the given UDN and this device's identity.
        return new TorleniaDevice(new TorleniaDeviceIdentity(udn, getIdentity()), version, type, details, icons, services);
    }

    @Override
    public TorleniaService newInstance(ServiceType serviceType, ServiceId serviceId, URI base, URI browse, URI search, Action[] actions, StateVariable[] stateVariables) throws ValidationException {
        return new TorleniaService(serviceType, serviceId, actions, stateVariables);
    }

    @Override
    public TorleniaService[] newServiceArray(int size) {
        return new TorleniaService[size];
    }

    @Override
    public TorleniaDevice[] toDeviceArray(Collection<TorleniaDevice> col) {
        // The array is sized to the collection, so toArray fills and returns that same array.
        return col.toArray(new TorleniaDevice[col.size()]);
    }

    @Override
    public TorleniaService[] toServiceArray(Collection<TorleniaService> col) {
        return col.toArray(new TorleniaService[col.size()]);
    }

/* Non/Embedded Device Relationships ************************************************************************************/

    public void setParentDevice(TorleniaDevice parentDevice) {
        // Once a parent is set, any further call throws, even with the same parent or null, so a
        // device can be attached to one parent only.
        if (this.parentDevice != null)
            throw new IllegalStateException("Final value has been set already, model is immutable");
        this.parentDevice = parentDevice;
    }

    public void addEmbeddedDevice(TorleniaDevice embeddedDevice) {
        if (embeddedDevice == null)
            return;
        // Runs first: a device that already has a parent, including one added here before, throws
        // IllegalStateException before the list changes.
        embeddedDevice.setParentDevice(this);
        // indexOf uses the device's equals, so an equal but distinct instance replaces the old
        // entry in place instead of adding a duplicate.
        int index = embeddedDevices.indexOf(embeddedDevice);
        if (index >= 0) {
            embeddedDevices.set(index, embeddedDevice);// Replace
        } else {
            embeddedDevices.add(embeddedDevice);
        }
    }

    public void removeEmbeddedDevice(TorleniaDevice embeddedDevice) {
        if (embeddedDevice == null)
            return;
        // Only the list entry is removed; the removed device keeps its parentDevice link.
        embeddedDevices.remove(embeddedDevice);
    }

    @Override
    public TorleniaDevice findDevice(UDN udn) {
        return find(udn, this);
    }

    public TorleniaDevice findEmbeddedDevice(UDN udn) {
        // Searches only direct children, not deeper levels, and returns the first match by UDN, or
        // null.
        for (TorleniaDevice embeddedDevice : embeddedDevices) {
            if (embeddedDevice.getIdentity().getUdn().equals(udn)) {
                return embeddedDevice;
            }
        }
        return null;
    }

    
/* Resource Discovery ***************************************************************************************************/

    
    @Override
    public Resource[] discoverResources(Namespace namespace) {
        List<Resource> discovered = new ArrayList<Resource>();
        return discovered.toArray(new Resource[discovered.size()]);
    }

    /**
     * True as soon as any TorleniaService reports hydrated. Among the services here, only a
     * logged-in LoginService does.
     */
    @Override
    public boolean isFullyHydrated() {
        for (Service service : findServices()) {
            if (service instanceof TorleniaService) {
                if (((TorleniaService) service).isFullyHydrated()) return true;
            }
        }
        return false;
    }

/* Tree Traversal *******************************************************************************************************/

    @Override
    public TorleniaDevice getRoot() {
        if (isRoot()) return this;
        TorleniaDevice parent = this;
        // Follows parent links upward until it reaches a device with no parent.
        while (parent.getParentDevice() != null) {
            parent = parent.getParentDevice();
        }
        return parent;
    }

    @Override
    public TorleniaDevice getParentDevice() {
        return parentDevice;
    }

    @Override
    public boolean isRoot() {
        return getParentDevice() == null;
    }

    @Override
    public TorleniaDevice[] getEmbeddedDevices() {
        // Returns a new array on each call, so changes to it do not alter embeddedDevices.
        return embeddedDevices != null ? embeddedDevices.toArray(new TorleniaDevice[embeddedDevices.size()]) : null;
    }

    @Override
    public String getDisplayString() {
        if (isRoot()) {
            // Root devices get a fixed label regardless of any server data.
            return "Torlenia authenticator";
        }

        String secret = null;
        String loginUrl = null;
        if (getIdentity().getServer() != null) {
            secret = getIdentity().getServer().getTitle();
            loginUrl = getIdentity().getServer().getUrl();
        }

        // Without a server URL the display string is empty.
        if (loginUrl == null) {
            return "";
        }

        return String.format(Locale.US, loginUrl, secret);
    }

    @Override
    public TorleniaService[] getServices() {
        // Never returns null, so callers can iterate without a check.
        return services != null ? services : new TorleniaService[0];
    }
}
