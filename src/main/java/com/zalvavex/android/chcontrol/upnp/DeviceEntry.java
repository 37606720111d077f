/*
 * Wraps one UPnP device for the device list and the browsing code. It resolves the device's
 * display name, its content ID type, and an icon that is loaded once and then cached. It also
 * holds a per-device text filter. It asks the device's ContentDirectory for its search and sort
 * capabilities through a control point. The replies are stored on the main thread, and from then
 * on isSearchable and filterSortCriteria check requests against them. Two entries are equal when
 * they wrap equal devices.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.ContentTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.transport.RouterException;
import org.jupnp.util.MimeType;

import torlenia.TorleniaDevice;
import app.browse.task.NameToken;
import app.browse.task.SearchCapsCallback;
import app.browse.task.SortCapsCallback;

@SuppressWarnings({"rawtypes", "unused"})
public class DeviceEntry
{
    public static final String logTag = "com.zalvavex.android.chcontrol.upnp.f";

    // Supplies both the UpnpService whose router fetches remote icons and the Resources that hold
    // the fallback icon.
    public CHService service;

    // Cache for getIcon; null until the first call.
    public Bitmap icon;

    public Device device;

    // Both stay null until a capabilities reply arrives, and a null value is what lets the request
    // methods send a query.
    public NameToken[] searchCapabilities;
    public NameToken[] sortCapabilities;

    public UPNPContentItem.IDType idType;

    // Bound to the main Looper, so the capability fields are written on the main thread whichever
    // thread runs the action callbacks.
    public Handler handler = new Handler(Looper.getMainLooper());

    public ContentFilter filter;

    //---------------------------- CONSTRUCTORS-------------------------------
    public DeviceEntry(CHService service, Device device){
        this.service = service;
        this.device = device;
        // Torlenia devices take their ID type from their identity's type; every other device is
        // UPNP. The cast requires an TorleniaDevice's identity to be an TorleniaDeviceIdentity.
        this.idType =
                (device instanceof TorleniaDevice)
                        ? UPNPContentItem.IDType.of(((TorleniaDevice)device).getIdentity().getType())
                        : UPNPContentItem.IDType.UPNP;
        this.icon = null;
        this.filter = new ContentFilter();
        this.sortCapabilities = null;
        this.searchCapabilities = null;
    }
    //------------------------- GETTERS ---------------------------------------
    public Device getDevice() {
        return device;
    }

    public Bitmap getIcon() {
        // A non-null result is cached, so any network request happens at most once; a null result
        // means the next call tries again.
        if (icon == null) {
            // For a remote device this sends a synchronous HTTP GET through the router and blocks
            // until the reply arrives or the send fails.
            icon = loadIcon(device);
        }
        return icon;
    }

    /**
     * The URL of a remote device's best icon, which an ImageLoader fetches off the main thread;
     * null for devices that hold their icon in memory, or have none.
     */
    public String getIconUrl() {
        Icon iconInfo = findBestIcon(device);
        // A remote device is served by URL; local and Torlenia devices get null even when
        // findBestIcon finds an icon.
        if (iconInfo == null || !(device instanceof RemoteDevice)) {
            return null;
        }
        // normalizeURI resolves the icon's URI, which may be relative, against the remote device's
        // own location.
        return ((RemoteDevice) device).normalizeURI(iconInfo.getUri()).toString();
    }

    public ContentFilter getFilterState() {
        return filter;
    }

    public UPNPContentItem.IDType getIdType() {
        return idType;
    }

    //------------------------- SETTERS ---------------------------------------
    public void setFilter(String text, boolean enabled) {
        // Changes the shared filter object in place, so anyone holding the result of
        // getFilterState sees the new text and flag.
        filter.text = text;
        filter.enabled = enabled;
    }

    public void copyFilter(ContentFilter filter) {

        // A null argument is ignored; otherwise the fields are copied and the entry keeps its own
        // ContentFilter instance.
        if (filter != null) {
            this.filter.text = filter.text;
            this.filter.enabled = filter.enabled;
        }

    }

    //------------------------- OTHER METHODS ---------------------------------

    // Dos entradas son iguales si envuelven el mismo dispositivo.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain DeviceEntry.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceEntry dev = (DeviceEntry) o;

        // Equality follows the wrapped device, and hashCode delegates to the same device, so the
        // two stay consistent.
        return device.equals(dev.device);
    }

    /** Retornara el nombre del dispositivo, con " *" si aun no esta completo. */
    @Override
    public String toString() {
        String name =
                (getDevice().getDetails() != null
                        && getDevice().getDetails().getFriendlyName() != null)
                        ? getDevice().getDetails().getFriendlyName()
                        : getDevice().getDisplayString();
        // Example: a device called "Living Room" whose description is still loading shows as
        // "Living Room *".
        name = device.isFullyHydrated() ? name : name + " *";
        return name;
    }

    public String getDisplayName() {
        return toString();
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    public boolean isSearchable(String dirName) {

        // Before the search capabilities arrive, or for an empty name, nothing counts as
        // searchable.
        if (searchCapabilities == null || dirName == null || searchCapabilities.length == 0 || dirName.length() == 0) {
            return false;
        }

        for (NameToken token : searchCapabilities) {
            // This is a substring test: it returns true as soon as any capability token's name
            // occurs anywhere in dirName.
            if (dirName.contains(token.getName())) {
                return true;
            }
        }

        return false;

    }

    // Nos sirve para actualizar las peticiones de busqueda.
    // cuando el device este preparado o ya lo estaba.
    public void requestSearchCapabilities(ControlPoint controlPoint) {

        Log.i(logTag, "(cmdGetSearchCapabilities)");

        // Nothing is sent until the device is fully hydrated, so callers must call again later. A
        // call made while an earlier request is still unanswered sends another request, because
        // the field is still null.
        if (searchCapabilities == null && device != null && device.isFullyHydrated()) {
            sendSearchCapabilitiesAction(controlPoint);
        }

    }

    public void requestSortCapabilities(ControlPoint controlPoint) {

        Log.i(logTag, "(cmdGetSortCapabilities)");

        if (sortCapabilities == null && device != null && device.isFullyHydrated()) {
            sendSortCapabilitiesAction(controlPoint);
        }

    }

    public Service findServiceWithAction(UDAServiceType type, String method) {

        // Returns null, with a log line, when the device is missing, has no service of that type,
        // or the service lacks the named action.
        Service service = (device != null) ? device.findService(type) : null;

        if (service == null) {
            Log.e(logTag, "Strange... No service?");
            return null;
        }

        if (!service.hasActions()) {
            Log.e(logTag, "Strange... Service without actions?");
            return null;
        }

        if (service.getAction(method) == null) {
            Log.e(logTag, "Strange... Service without " + method +" action?");
            return null;
        }
        return service;
    }

    // Deja solo los criterios por los que el servidor sabe ordenar.
    public SortCriterion[] filterSortCriteria(SortCriterion[] criteria) {

        // The result is never null: it is an empty array when either list is missing or empty.
        SortCriterion[] result = new SortCriterion[0];

        if (sortCapabilities != null && criteria != null && sortCapabilities.length != 0 && criteria.length != 0) {

            List<SortCriterion> validCriteria = new ArrayList<SortCriterion>();

            // Kept criteria stay in their input order. Example: criteria [+dc:title, -dc:date]
            // with capabilities [dc:title] gives [+dc:title]. Names must match exactly, and a
            // criterion matching two tokens of the same name is added twice.
            for (SortCriterion criterion : criteria) {
                for (NameToken cap : sortCapabilities) {
                    if (cap.getName().contentEquals(criterion.getPropertyName())) {
                        validCriteria.add(criterion);
                    }
                }
            }
            result = validCriteria.toArray(new SortCriterion[validCriteria.size()]);

        }

        return result;

    }

    public boolean isFiltered() {
        return filter.isEnabled();
    }

    // --------------------------------- HELPERS -------------------------------
    public final boolean isImageType(MimeType type) {
        // Type and subtype are compared case-sensitively: image/png passes, but image/bmp and
        // image/PNG do not.
        return (type.getType().equals("image")
                && (type.getSubtype().equals("png") ||
                type.getSubtype().equals("jpg") ||
                type.getSubtype().equals("jpeg") ||
                type.getSubtype().equals("gif")));
    }

    // el treated device es el dispositivo remoto sobre el cual se
    // cargara el icono del dispositivo.
    public final Bitmap loadIcon(Device treatedDevice) {

        // Falls back to the bundled unknown-device drawable whenever no icon is found, the request
        // fails, or the bytes do not decode.
        Bitmap result = null;

        // Buscando el mejor icono para el dispositivo.
        Icon iconInfo = findBestIcon(treatedDevice);

        if (iconInfo != null) {

            if (treatedDevice instanceof RemoteDevice) {

                java.net.URL iconURI = ((RemoteDevice)treatedDevice).normalizeURI(iconInfo.getUri());
                StreamRequestMessage iconRequestMesage =
                        new StreamRequestMessage(UpnpRequest.Method.GET, iconURI);

                StreamResponseMessage response = null;
                try {
                    UpnpService upnpService = service.getService().getUpnpService();
                    // Without a running UpnpService or router no request is made, and the fallback
                    // drawable is used.
                    response = (upnpService != null && upnpService.getRouter() != null)
                            ? upnpService.getRouter().send(iconRequestMesage)
                            : null;
                } catch (RouterException ex) {
                    response = null;
                }

                // A failed operation, such as an HTTP error status, is treated like no response.
                if (response != null && !response.getOperation().isFailed()) {

                    ContentTypeHeader contentTypeHeader =
                            response.getHeaders().getFirstHeader(UpnpHeader.Type.CONTENT_TYPE, ContentTypeHeader.class);

                    // The body is decoded only when the response is labelled as one of the image
                    // types isImageType accepts.
                    if (contentTypeHeader != null && isImageType(contentTypeHeader.getValue())) {

                        // jupnp's Jetty client decodes every body to a String, which binary
                        // image data does not survive; only a byte body is decoded.
                        byte[] iconData = response.getBody() instanceof byte[] ? (byte[]) response.getBody() : null;

                        if (iconData != null) {

                            // decodeByteArray returns null for undecodable bytes, which leads to
                            // the fallback below.
                            result = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);

                        }

                    }

                }

            } else if (treatedDevice instanceof LocalDevice) {
                // Local and Torlenia devices hold their icon bytes in memory, so no request is
                // made.
                byte[] iconData = iconInfo.getData();
                result = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            }

            else if (treatedDevice instanceof TorleniaDevice) {
                // Reached only for a Torlenia device that is neither remote nor local; like the
                // local branch, it decodes the icon bytes held in memory.
                byte[] iconData = iconInfo.getData();
                result = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            }

        }

        if (result == null) {
            result = BitmapFactory.decodeResource(
                    service.getResources(),
                    R.drawable.upnp_device_unknown
            );
        }

        return result;
    }

    // Obtenemos el mejor icono para el dispositivo, de acuerdo a los iconos que
    // el dispositivo mismo nos devuelve.
    @SuppressWarnings({ "ConstantConditions" })
    public final Icon findBestIcon(Device treatedDevice) {

        // Stays null when the device is null or lists no icons.
        Icon result = null;

        if (treatedDevice != null) {

            Icon possibleIcon = null;

            for (Icon icon : treatedDevice.getIcons()) {

                if (possibleIcon == null) {
                    // The first icon is kept as a default even if it is too large or not an
                    // accepted image type, unless a later icon beats it.
                    possibleIcon = icon; // Default icon.
                }

                // 3*64 caps both sides at 192 pixels. Example: icons 48x48, 120x120 and 256x256
                // PNG give 120x120, because 256 exceeds the cap.
                if (icon.getWidth() <= 3*64 &&
                        icon.getHeight() <= 3*64 &&
                        isImageType(icon.getMimeType()) &&
                        (icon.getWidth() > possibleIcon.getWidth() || icon.getHeight() > possibleIcon.getHeight())) {

                    possibleIcon = icon;

                }

            }

            // Icono elegido.
            result = possibleIcon;

        }

        return result;

    }

    // Pide al ContentDirectory sus capacidades de busqueda.
    public final boolean sendSearchCapabilitiesAction(ControlPoint controlPoint) {

        Log.i(logTag, "(getSearchCapabilitiesAction) New task");

        // True means only that the control point accepted the request; the capabilities arrive
        // later through the callback.
        boolean result = false;

        Service service  =
                findServiceWithAction(
                        new UDAServiceType("ContentDirectory"),
                        "GetSearchCapabilities"
                );

        if (service != null && controlPoint != null) {

            SearchCapsCallback capsCallback  = new SearchCapsCallback(service) {

                @Override
                public void onSearchCapabilities(ActionInvocation actionInvocation, final String capabilities) {
                    handler.post(new Runnable() {
                        public void run() {
                            Log.i(logTag, "(getSearchCapabilitiesAction) Get Search capabilities: " + capabilities);
                            // Parsed and stored on the main thread, which fills the field checked
                            // by isSearchable and requestSearchCapabilities.
                            searchCapabilities = NameToken.parse(capabilities);
                        }
                    });

                }

                @Override
                public void failure(ActionInvocation arg1, UpnpResponse arg2, final String arg3) {
                    handler.post(new Runnable() {
                        public void run() {
                            Log.e(logTag, "(getSearchCapabilitiesAction) Can't retrieve: " + arg3);
                        }
                    });
                }
            };

            try {

                // execute only hands the callback to the control point; the reply or failure comes
                // back later through the overridden methods.
                controlPoint.execute(capsCallback);
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public final boolean sendSortCapabilitiesAction(ControlPoint controlPoint) {

        Log.i(logTag, "(getSortCapabilitiesAction) New task");

        boolean result = false;

        Service service  =
                findServiceWithAction(
                        new UDAServiceType("ContentDirectory"),
                        "GetSortCapabilities"
                );

        if (service != null && controlPoint != null) {

            SortCapsCallback capsCallback  = new SortCapsCallback(service) {

                @Override
                public void onSortCapabilities(ActionInvocation actionInvocation, final String capabilities) {
                    handler.post(new Runnable() {
                        public void run() {
                            Log.i(logTag, "(getSortCapabilitiesAction) Get sort capabilities: " + capabilities);
                            // Stored on the main thread; filterSortCriteria keeps only criteria
                            // whose property names appear in this list.
                            sortCapabilities = NameToken.parse(capabilities);
                        }
                    });

                }

                @Override
                public void failure(ActionInvocation arg1, UpnpResponse arg2, final String arg3) {
                    handler.post(new Runnable() {
                        public void run() {
                            Log.e(logTag, "(getSortCapabilitiesAction) Can't retrieve: " + arg3);
                        }
                    });
                }
            };

            try {

                controlPoint.execute(capsCallback);
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    // A mutable text and on/off pair; the default constructor starts with no text and disabled.
    public class ContentFilter {

        public String text;
        public Boolean enabled;

        public ContentFilter() {
            this(null, false);
        }

        public ContentFilter(String text, Boolean enabled) {
            this.text = text;
            this.enabled = enabled;
        }

        public String readText() {
            // Reads through the owning entry's filter field, so on any ContentFilter instance it
            // returns the entry's current text rather than this instance's own.
            return DeviceEntry.this.filter.text;
        }

        public boolean isEnabled() {
            // Also reads the owning entry's filter, unboxing its Boolean flag.
            return DeviceEntry.this.filter.enabled;
        }

    }
}
