/*
 * Tracks the Wifi connection and the addresses of the current network, and reports changes to one
 * StateListener. start registers for connectivity broadcasts and posts an immediate check, and
 * every broadcast posts a check with a three-second deadline. The checker runs on the main
 * looper's Handler and maps the system's Wifi status to a state code. A not-yet-connected result
 * before the deadline is polled again every 100 ms, and any other result goes to updateState.
 * updateState fills the static address fields, holds a Wifi lock while connected, and calls the
 * listener when the state or the local address changes. stop3 unregisters the receiver, cancels
 * pending checks and clears the state, addresses and lock.
 */
package app.player.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.network2.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiMonitor {
    public static final String TAG = "m.c";

    /**
     * Six hex pairs in any letter case, where each separator is a colon or a dash on its own, so
     * mixed separators such as aa:bb-cc:dd-ee:ff also match; the anchors reject longer text.
     */
    private static final String MAC_ADDRESS_REGEX = "(?i)^([0-9A-F]{2})[:-]([0-9A-F]{2})[:-]([0-9A-F]{2})[:-]([0-9A-F]{2})[:-]([0-9A-F]{2})[:-]([0-9A-F]{2})$";
    public BroadcastReceiver connectivityReceiver;
    public Context context;

    /**
     * State code from the last updateState; only 4 counts as connected.
     */
    public int state = 0;
    /**
     * Static, so these are shared by every instance and read through the static getters;
     * updateState sets them, and the constructor and stop3 clear them.
     */
    public static InetAddress broadcastAddress = null;
    public static InetAddress limitedBroadcastAddress = null;
    public static InetAddress localAddress = null;
    public static InetAddress netmask = null;

    /**
     * Created on the first connected update and held only while the state is 4.
     */
    public WifiManager.WifiLock wifiLock;
    public StateListener listener = null;

    public interface StateListener {
        void onStateChanged(int state);
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public boolean isWifiConnected() {
        return this.state == 4;
    }

    /**
     * Returns null for null or non-matching text. Each pair is parsed in base 16 and cast to a
     * byte, so "ff" becomes -1 and "0A" becomes 10.
     */
    public static byte[] parseMac(String macAddress) {
        if (macAddress != null) {
            Matcher matcher = Pattern.compile(MAC_ADDRESS_REGEX).matcher(macAddress);
            if (matcher.find() && matcher.groupCount() >= 6) {
                byte[] mac = new byte[6];
                for (int i = 0; i < mac.length; i++) {
                    mac[i] = (byte) Long.parseLong(matcher.group(i + 1), 16);
                }
                return mac;
            }
        }
        return null;
    }

    public static boolean isMacAddress(String value) {
        return parseMac(value) != null;
    }

    /**
     * Produces dash-separated lowercase hex of the first six bytes; returns null when mac is null
     * or shorter than six bytes.
     */
    public static String formatMac(byte[] mac) {
        String macString = null;
        if ((mac != null) && (mac.length >= 6)) {
            macString = String.format(Locale.US, "%02x", Packet.unsignedByte(mac[0]));
            for (int i = 1; i < 6; i++) {
                macString += String.format(Locale.US, "-%02x", Packet.unsignedByte(mac[i]));
            }
        }
        return macString;
    }

    public static InetAddress getLimitedBroadcastAddress() {
        return limitedBroadcastAddress;
    }

    public static InetAddress getBroadcastAddress() {
        return broadcastAddress;
    }

    public static InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * The address the app's own sockets bind to, from the system property chcontrol.bindAddress;
     * null, the wildcard address, when it is unset.
     */
    public static InetAddress getBindAddress() throws UnknownHostException {
        String bindAddress = System.getProperty("chcontrol.bindAddress");
        return bindAddress != null ? InetAddress.getByName(bindAddress) : null;
    }

    public static int toInt(InetAddress address) {
        if (address == null) {
            return 0;
        }
        return ByteBuffer.wrap(address.getAddress()).getInt();
    }

    // True when the address lies in the same subnet as the current Wifi address
    public static boolean isInLocalSubnet(InetAddress address) {
        if (address == null) {
            return false;
        }
        if (localAddress != null && netmask != null) {
            int localInt = toInt(localAddress);
            int maskInt = toInt(netmask);
            if ((localInt & maskInt) == (toInt(address) & maskInt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigning the static address fields through this clears them for every instance, not just
     * this one.
     */
    public WifiMonitor(Context context) {
        this.state = 0;
        this.broadcastAddress = null;
        this.limitedBroadcastAddress = null;
        this.localAddress = null;
        this.netmask = null;
        this.listener = null;
        this.context = context;
        this.wifiLock = null;
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each connectivity broadcast posts a check with a deadline three seconds ahead,
                // so a not-connected result is polled again until then before it is reported.
                if ((intent.getAction() != null) && (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
                    networkFilter.scheduleDelayed(context);
                }
            }
        };
    }

    public final InetAddress computeBroadcastAddress(WifiManager wifi) throws UnknownHostException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * Uses the same lowest-byte-first order as computeBroadcastAddress; each call fetches DhcpInfo
     * afresh.
     */
    public final InetAddress computeLocalAddress(WifiManager wifi) throws UnknownHostException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int address = dhcp.ipAddress;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((address >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    public final InetAddress computeNetmaskAddress(WifiManager wifi) throws UnknownHostException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int mask = dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((mask >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * The first check has deadline 0, so it never yields 6 and goes straight to updateState.
     */
    public void start() {
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkFilter.schedule(context);
    }

    /**
     * Must follow start, since unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered. The state drops to 0 without a listener callback.
     */
    public void stop3() {
        context.unregisterReceiver(connectivityReceiver);
        networkFilter.stop();
        this.state = 0;
        this.broadcastAddress = null;
        this.limitedBroadcastAddress = null;
        this.localAddress = null;
        this.netmask = null;
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        this.wifiLock = null;
    }

    /**
     * Addresses are fetched only for status 4; a failed lookup nulls all four, and the check below
     * then turns status 4 into 0.
     */
    public final void updateState(Context context, int status) {
        InetAddress limitedBroadcast = null;
        InetAddress broadcast = null;
        InetAddress localAddressTmp = null;
        InetAddress netmaskTmp = null;
        WifiManager wifi = null;
        if ((context.getApplicationContext() != null) && (status == 4)) {
            wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                try {
                    broadcast = computeBroadcastAddress(wifi);
                    limitedBroadcast = InetAddress.getByName(System.getProperty("chcontrol.wolAddress", "255.255.255.255"));
                    localAddressTmp = computeLocalAddress(wifi);
                    netmaskTmp = computeNetmaskAddress(wifi);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast = null;
                    limitedBroadcast = null;
                    localAddressTmp = null;
                    netmaskTmp = null;
                }
            }

        }
        // After this, status 4 guarantees that localAddressTmp and wifi are non-null, which the
        // equals call and createWifiLock rely on.
        if ((status == 4) && (localAddressTmp == null)) status = 0;

        boolean localAddressChanged = (status == 4) &&
                !localAddressTmp.equals(this.localAddress);
        this.broadcastAddress = broadcast;
        this.limitedBroadcastAddress = limitedBroadcast;
        this.localAddress = localAddressTmp;
        this.netmask = netmaskTmp;
        if (status == 4) {
            // The lock is created once and reused; each later connected update only re-acquires it
            // if it has been released.
            if (this.wifiLock == null) this.wifiLock = wifi.createWifiLock(3, this.getClass().getName());

            if (!this.wifiLock.isHeld()) this.wifiLock.acquire();
        } else if ((this.wifiLock != null) && (this.wifiLock.isHeld())) {
            this.wifiLock.release();
        }

        // A new local address while still connected, for example when the network hands out a
        // different IP, notifies the listener again with state 4.
        if ((status != this.state) || (localAddressChanged)) {
            this.state = status;
            if (this.listener != null) {
                this.listener.onStateChanged(status);
            }
        }
    }

    /**
     * Field initialisers run before the constructor body, so the checker exists before start or
     * the receiver use it.
     */
    public WifiMonitor.NetworkStateChecker networkFilter = new WifiMonitor.NetworkStateChecker();

    public class NetworkStateChecker implements Runnable {
        public Handler handler;
        public Context context;
        /**
         * Epoch milliseconds up to which a not-connected result is polled again; 0 means no grace
         * period.
         */
        public long deadline;

        public NetworkStateChecker() {
            this.handler = new Handler(Looper.getMainLooper());
        }

        public void schedule(Context context) {
            this.scheduleAt(context, 0L);
        }

        public void scheduleDelayed(Context context) {
            this.scheduleAt(context, (new Date()).getTime() + 3000L);
        }

        public void stop() {
            this.handler.removeCallbacks(this);
        }

        /**
         * Removing pending posts first keeps at most one check queued; the check is posted at once
         * whatever the deadline.
         */
        public final void scheduleAt(Context context, long schedule) {
            this.context = context;
            this.deadline = schedule;
            this.handler.removeCallbacks(this);
            this.handler.post(this);
        }

        /**
         * Checks run in order: no managers gives 0, Wifi off gives 1, no Wifi NetworkInfo gives 0,
         * connected gives 4, connecting gives 3, and otherwise the result is 6 before the deadline
         * and 2 after it.
         */
        public final int currentState(long now) {
            ConnectivityManager conn = null;
            WifiManager wifi = null;
            if (this.context.getApplicationContext() != null) {
                conn = (ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                wifi = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            if ((conn != null) && (wifi != null)) {

                if (wifi.isWifiEnabled()) {

                    NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo == null) return 0;

                    if (netInfo.isConnected()) return 4;

                    if (netInfo.isConnectedOrConnecting()) return 3;

                    if (now < this.deadline) return 6;

                    return 2;
                }
                return 1;
            }
            return 0;
        }

        @Override
        public void run() {
            long now = (new Date()).getTime();
            int state = this.currentState(now);
            // State 6 skips updateState and polls again in 100 ms; with a three-second deadline, a
            // network that stays down is checked about 30 times before 2 is reported.
            if (state == 6) {
                Log.i(TAG, "(mNetworkFilter) context: " + this.context + ", remaining ms: " + (this.deadline - now));
                this.handler.postDelayed(this, 100L);
            } else {
                Log.i(TAG, "(mNetworkFilter) context: " + this.context + ", state: " + state);
                updateState(this.context, state);
            }

        }
    }
}
