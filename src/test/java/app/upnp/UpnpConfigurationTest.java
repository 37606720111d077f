/*
 * Checks that when UpnpConfiguration's address setting names loopback, a jUPnP service built with
 * UpnpRouter runs one stream server on that address and sends its SSDP search there. The system
 * property is set before the configuration is built. It is cleared after each test, so the setting
 * does not carry into other tests.
 */
package app.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpnpConfigurationTest {

    @After
    public void clearSetting() {
        // Done in @After so the property is cleared even when an assertion fails.
        System.clearProperty(UpnpConfiguration.ADDRESS_SETTING);
    }

    @Test
    public void loopbackSettingBindsLoopbackAndSendsSearchThere() throws Exception {
        System.setProperty(UpnpConfiguration.ADDRESS_SETTING, "127.0.0.1");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Binding UDP port 1900 on loopback before startup lets the test catch the search. The 10
        // s timeout makes receive throw rather than hang if no search arrives.
        try (DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(loopback, 1900))) {
            ssdp.setSoTimeout(10000);
            UpnpServiceImpl upnp = new UpnpServiceImpl(new UpnpConfiguration()) {
                @Override
                public Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                    // The default router is replaced by UpnpRouter, which is built with the
                    // Robolectric application as its context.
                    return new UpnpRouter(getConfiguration(), protocolFactory, RuntimeEnvironment.getApplication());
                }
            };
            upnp.startup();
            try {
                assertEquals(1, upnp.getRouter().getActiveStreamServers(loopback).size());
                upnp.getControlPoint().search();
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                ssdp.receive(packet);
                // The packet's source must be loopback, so the search went out from the configured
                // address.
                assertEquals(loopback, packet.getAddress());
                assertTrue(new String(packet.getData(), 0, packet.getLength()).startsWith("M-SEARCH"));
            } finally {
                ((UpnpRouter) upnp.getRouter()).dispose();
                upnp.shutdown();
            }
        }
    }
}
