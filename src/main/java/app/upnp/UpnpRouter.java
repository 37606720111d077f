package app.upnp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

/**
 * jupnp's router on Android: the phone drops multicast datagrams (SSDP) unless the app holds a
 * Wi-Fi multicast lock, so the router takes one while it is enabled. Bound to loopback (see
 * UpnpConfiguration) it needs none.
 */
public class UpnpRouter extends RouterImpl
{
    public static final String TAG = "l.g";

    public Context context;
    public WifiManager.MulticastLock multicastLock;

    public UpnpRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context)
    {
        super(configuration, protocolFactory);
        this.context = context;
    }

    @Override
    public boolean enable() throws RouterException
    {
        if (multicastLock == null && context != null && UpnpConfiguration.getLoopbackAddress() == null)
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {
                multicastLock = wifiManager.createMulticastLock(TAG);
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        }
        return super.enable();
    }

    /**
     * Releases the multicast lock; the service calls this before it shuts the router down.
     */
    public void dispose()
    {
        Log.i(TAG, "(dispose)");
        if (multicastLock != null)
        {
            multicastLock.release();
            multicastLock = null;
        }
    }
}
