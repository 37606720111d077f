/*
 * Wraps a jupnp UpnpServiceImpl built from UpnpConfiguration, whose router comes from newRouter
 * with the CHService passed in as the Android Context. start brings the service up and then sends
 * a search through its control point. stop shuts the service down, disposing the UpnpRouter before
 * the base shutdown runs.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

import app.upnp.UpnpConfiguration;
import app.upnp.UpnpRouter;

public class UpnpManager
{
    public static final String TAG = "l.e";

    public CHService service;
    public UpnpService upnpService;

    public UpnpManager(CHService service)
    {
        Log.i(TAG, "(constructor)");
        this.service = service;
        // jupnp calls createRouter while starting up, so the router type is set by newRouter,
        // which a subclass can override.
        this.upnpService = new UpnpServiceImpl(createConfiguration())
        {
            @Override
            public Router createRouter(ProtocolFactory protocolFactory, Registry registry)
            {
                return newRouter(getConfiguration(), protocolFactory, UpnpManager.this.service);
            }

            // The cast holds because createRouter only returns what newRouter builds, and
            // newRouter's return type is UpnpRouter.
            @Override
            synchronized public void shutdown()
            {
                if (getRouter() != null)
                    ((UpnpRouter) getRouter()).dispose();
                super.shutdown(false);
            }
        };
    }

    public UpnpServiceConfiguration createConfiguration()
    {
        return new UpnpConfiguration();
    }

    public UpnpRouter newRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context)
    {
        return new UpnpRouter(configuration, protocolFactory, context);
    }

    public UpnpService getUpnpService()
    {
        return upnpService;
    }

    public ControlPoint getControlPoint()
    {
        return upnpService.getControlPoint();
    }

    public Registry getRegistry()
    {
        return upnpService.getRegistry();
    }

    public final void prepare()
    {
        // jupnp builds the registry, router and control point only here.
        upnpService.startup();
    }

    /**
     * prepare must run first, because search needs the control point that startup creates; search
     * with no arguments looks for all devices, and the responses reach the registry.
     */
    public void start()
    {
        Log.i(TAG, "(start) UPNP service: " + upnpService);
        prepare();
        getControlPoint().search();
    }

    /**
     * The shutdown flag is only logged.
     */
    public void stop(boolean shutdown)
    {
        Log.i(TAG, "(stop) shutdown: " + shutdown);
        upnpService.shutdown();
    }
}
