package app.upnp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.transport.TransportConfigurationProvider;
import org.jupnp.transport.impl.DatagramProcessorImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * This app's UPnP configuration: jupnp's defaults with the stream server on a free port, bound to
 * the phone's network interfaces. The setting chcontrol.upnpAddress (a loopback address, unset on
 * a phone) binds UPnP to that address alone and sends the SSDP datagrams meant for the multicast
 * group to that address, same port.
 */
public class UpnpConfiguration extends DefaultUpnpServiceConfiguration
{
    public static final String TAG = "l.f";

    public static final String ADDRESS_SETTING = "chcontrol.upnpAddress";

    public UpnpConfiguration()
    {
        // 0: the stream server takes a free port. false: jupnp's check that refuses to run on
        // Android is skipped, as this is the app's own Android configuration.
        super(0, NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
    }

    /**
     * The loopback address UPnP is bound to, or null when the setting is unset, as on a phone.
     * Other addresses are not honoured.
     */
    public static InetAddress getLoopbackAddress()
    {
        String value = System.getProperty(ADDRESS_SETTING);
        if (value == null || value.length() == 0)
        {
            return null;
        }
        try
        {
            InetAddress address = InetAddress.getByName(value);
            if (address.isLoopbackAddress())
            {
                return address;
            }
            Log.w(TAG, "(getLoopbackAddress) not a loopback address: " + value);
        }
        catch (UnknownHostException e)
        {
            Log.w(TAG, "(getLoopbackAddress) " + e);
        }
        return null;
    }

    @Override
    public StreamClient createStreamClient()
    {
        // jupnp 2.7.1 leaves the client's configuration unset; this gives it the default one.
        return TransportConfigurationProvider.getDefaultTransportConfiguration().createStreamClient(
                getSyncProtocolExecutorService(), new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory)
    {
        // jupnp 2.7.1's shared Jetty container never opens a connector; each server gets its own.
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new StreamServerContainer(),
                networkAddressFactory.getStreamListenPort()));
    }

    /**
     * A Jetty server of the stream server's own, listening on the address the router binds it to
     * (the loopback address of the setting, or each of the phone's addresses). Events (GENA) and
     * the descriptions of local devices arrive here.
     */
    public static class StreamServerContainer implements ServletContainerAdapter
    {
        public final Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService)
        {
            // Jetty's own thread pool serves the requests.
        }

        @Override
        public int addConnector(String host, int port) throws IOException
        {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            // The port actually bound, so that a free port (0) is known before the start.
            return connector.getLocalPort();
        }

        @Override
        public void registerServlet(String contextPath, Servlet servlet)
        {
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && contextPath.length() > 0)
            {
                handler.setContextPath(contextPath);
            }
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            handler.addServlet(holder, "/*");
            server.setHandler(handler);
        }

        @Override
        public void startIfNotRunning()
        {
            if (!server.isStarted() && !server.isStarting())
            {
                try
                {
                    server.start();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void stopIfRunning()
        {
            try
            {
                server.stop();
            }
            catch (Exception e)
            {
                Log.w(TAG, "(stopIfRunning) " + e);
            }
        }
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort)
    {
        final InetAddress loopback = getLoopbackAddress();
        if (loopback == null)
        {
            return super.createNetworkAddressFactory(streamListenPort, multicastResponsePort);
        }
        try
        {
            // No multicast interface; the one bind address is the loopback address.
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort)
            {
                @Override
                protected void discoverNetworkInterfaces()
                {
                }

                @Override
                protected void discoverBindAddresses()
                {
                    bindAddresses.clear();
                    bindAddresses.add(loopback);
                }

                @Override
                protected boolean requiresNetworkInterface()
                {
                    return false;
                }

                @Override
                public boolean hasUsableNetwork()
                {
                    return true;
                }

                @Override
                public InetAddress getLocalAddress(NetworkInterface networkInterface, boolean isIPv6, InetAddress remoteAddress)
                {
                    return loopback;
                }

                @Override
                public void logInterfaceInformation()
                {
                }
            };
        }
        catch (InitializationException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected DatagramProcessor createDatagramProcessor()
    {
        final InetAddress loopback = getLoopbackAddress();
        if (loopback == null)
        {
            return super.createDatagramProcessor();
        }
        return new DatagramProcessorImpl()
        {
            @Override
            public DatagramPacket write(OutgoingDatagramMessage message)
            {
                DatagramPacket packet = super.write(message);
                if (packet.getAddress() != null && packet.getAddress().isMulticastAddress())
                {
                    packet.setAddress(loopback);
                }
                return packet;
            }
        };
    }
}
