/*
 * Host part of a run under Robolectric: the Wi-Fi state the app reads, set through Robolectric's
 * shadows. Wi-Fi is on and connected, with DHCP address 127.0.0.1 (or the loopback address given)
 * and netmask 255.0.0.0, so the app's subnet is the loopback network where the stand-in devices
 * live. The app's sockets bind that address (chcontrol.bindAddress) so that a stand-in can bind
 * its own loopback address.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class LoopbackWifi {
    private LoopbackWifi() {
    }

    public static void connect(Context context) throws UnknownHostException {
        connect(context, "127.0.0.1");
    }

    public static void connect(Context context, String address) throws UnknownHostException {
        byte[] quads = InetAddress.getByName(address).getAddress();
        if (quads[0] != 127) {
            throw new IllegalArgumentException("loopback addresses only");
        }
        System.setProperty("chcontrol.bindAddress", address);
        Context app = context.getApplicationContext();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        // Lowest byte first, as Android packs it: 127.0.0.1 is 0x0100007F
        dhcp.ipAddress = ByteBuffer.wrap(quads).order(ByteOrder.LITTLE_ENDIAN).getInt();
        dhcp.netmask = 0x000000FF; // 255.0.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
