package app.upnp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.transport.TransportConfigurationProvider;
import org.jupnp.transport.impl.DatagramProcessorImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;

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
