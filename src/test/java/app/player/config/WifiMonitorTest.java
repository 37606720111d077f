/*
 * Connects the app to a simulated loopback Wi-Fi, starts a WifiMonitor, and checks the state it
 * reports and the addresses it then exposes through its static getters. The chcontrol.wolAddress
 * property decides the limited broadcast address.
 */
package app.player.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.net.InetAddress;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.LoopbackWifi;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash in a
// worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiMonitorTest {

    /**
     * Both chcontrol properties are cleared so that later tests in the same JVM see their
     * defaults.
     */
    @After
    public void clearSettings() {
        System.clearProperty("chcontrol.bindAddress");
        System.clearProperty("chcontrol.wolAddress");
    }

    @Test
    public void connectedWifiPublishesItsSubnetAndTheWakeOnLanAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackWifi.connect(app);
        System.setProperty("chcontrol.wolAddress", "127.0.0.2");
        // A one-element array lets the listener lambda store the reported state.
        int[] reported = {0};
        WifiMonitor monitor = new WifiMonitor(app);
        monitor.setListener(state -> reported[0] = state);
        monitor.start();
        // Idling the main looper runs what start posted there, so the listener has been called
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, reported[0]);
        assertEquals(InetAddress.getByName("127.0.0.1"), WifiMonitor.getLocalAddress());
        assertEquals(InetAddress.getByName("127.255.255.255"), WifiMonitor.getBroadcastAddress());
        assertEquals(InetAddress.getByName("127.0.0.2"), WifiMonitor.getLimitedBroadcastAddress());
        assertEquals(InetAddress.getByName("127.0.0.1"), WifiMonitor.getBindAddress());
        assertTrue(WifiMonitor.isInLocalSubnet(InetAddress.getByName("127.0.0.2")));
        assertFalse(WifiMonitor.isInLocalSubnet(InetAddress.getByName("192.0.2.1")));
        monitor.stop3();
    }
}
