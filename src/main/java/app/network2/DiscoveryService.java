/*
 * Runs a small device protocol on the local network. start2 launches two UDP receivers (ports
 * 30304 and 30303), a TCP listener on 30303 and a heartbeat broadcast loop on the shared executor,
 * plus four single-thread pools. Received bytes flow from a receiver through UdpPacketHandler or
 * TcpConnectionHandler into PacketParser. MessageDispatcher then filters each Packet, turns
 * command 0 replies into Device2 objects and posts onMessage to the main looper. Outgoing messages
 * are framed by buildPacket and sent by sendReport, sendData or sendTcp, chosen by the
 * communication type given to sendMessage; stop5 signals every loop and drains the pools before
 * clearing running.
 */
package app.network2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.network.NetworkController;
import app.player.config.Settings;
import app.player.config.WifiMonitor;
import device2.Device2;
import device2.ProductModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply only onMessage; sockets, framing and threads live here, and the inner
 * runnables reach the outer instance's pools through the static accessors below.
 */
public abstract class DiscoveryService {
    public static final String LOG_TAG = "p.a";

    /**
     * Assigned by start2 and kept afterwards so stop5 can signal them; null until the first
     * start2.
     */
    public UdpReportReceiver udpReportReceiver;
    public UdpCommReceiver udpCommReceiver;
    public TcpServer tcpServer;

    public HeartbeatThread heartbeatThread;

    public NetworkController networkController;

    /**
     * True between a completed start2 and a completed stop5; both methods return early on a
     * repeated call, so a second start2 opens no duplicate sockets.
     */
    public boolean running;
    /**
     * Caller-supplied executor that runs the four long-lived loops started by start2 and every
     * MessageDispatcher, so dispatchers only get the threads the loops leave free.
     */
    public Executor executor;
    /**
     * Created in start2 with one thread each: the UDP pools parse datagrams per port, tcpRx serves
     * accepted connections one at a time and tcpTx serializes TCP sends made from the main thread.
     */
    public ThreadPoolExecutor udpReportRxExecutor;
    public ThreadPoolExecutor udpCommRxExecutor;
    public ThreadPoolExecutor tcpRxExecutor;
    public ThreadPoolExecutor tcpTxExecutor;

    /**
     * Only stores collaborators; no sockets or threads exist until start2.
     */
    public DiscoveryService(Executor executor, NetworkController controller) {
        this.executor = executor;
        this.networkController = controller;

        this.running = false;

        udpReportReceiver = null;
        udpCommReceiver = null;
        tcpServer = null;
    }

    /**
     * Used by the inner runnables; returns null before start2 has created the pool, which the
     * receivers check for.
     */
    public static ThreadPoolExecutor getUdpReportRxExecutor(DiscoveryService discoveryService) {
        return discoveryService.udpReportRxExecutor;
    }

    public static ThreadPoolExecutor getTcpRxExecutor(DiscoveryService discoveryService) {
        return discoveryService.tcpRxExecutor;
    }

    public static ThreadPoolExecutor getUdpCommRxExecutor(DiscoveryService discoveryService) {
        return discoveryService.udpCommRxExecutor;
    }

    public static Executor getExecutor(DiscoveryService discoveryService) {
        return discoveryService.executor;
    }

    public static byte[] getPayload(DiscoveryService discoveryService, String mac) {
        return discoveryService.buildPayload(mac);
    }

    public static void sendReportFor(DiscoveryService discoveryService, InetAddress address, byte[] bytes) {
        discoveryService.sendReport(address, bytes);
    }

    public static void sendDataFor(DiscoveryService discoveryService, InetAddress address, byte[] bytes) {
        discoveryService.sendData(address, bytes);
    }

    public static void sendTcpFor(DiscoveryService discoveryService, InetAddress address, byte[] bytes) {
        discoveryService.sendTcp(address, bytes);
    }

    /**
     * Builds a device only from a well-formed reply: the source field must map to a ProductModel,
     * the text must pass the MAC check and the model must produce a device; any failed step
     * returns null instead of throwing.
     */
    public static Device2 createDevice(Packet packet) {
        if (packet == null) {
            return null;
        }

        ProductModel productModel = ProductModel.fromCode(packet.getSource());
        if (productModel == null) {
            return null;
        }

        String mac = packet.getText();
        if (!WifiMonitor.isMacAddress(mac)) {
            return null;
        }

        Device2 device = productModel.createDevice(mac);
        if (device == null) {
            return null;
        }

        // The device's flags are taken from the packet's sequence field, not its flags field, and
        // its address is the sender recorded by the parser.
        device.setFlags(packet.getSequence());
        device.setAddress(packet.getAddress());

        return device;
    }

    // Lower six bytes of the big-endian representation
    public final byte[] longToBytes(long value) {
        // Example: 0x0000112233445566 becomes 11 22 33 44 55 66; the top two bytes of the long are
        // dropped, so ids wider than 48 bits lose their high bits.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        return Arrays.copyOfRange(buffer.array(), 2, 8);
    }

    /**
     * May return null, in which case buildPacket falls back to room 7 and device id 0.
     */
    public Settings getSettings() {
        return networkController.getSettings();
    }

    // Six 0xFF bytes followed by sixteen copies of the MAC address
    public final byte[] buildPayload(String mac) {

        // 102 = 6 + 16 × 6, so with a 6-byte MAC the sixteen copies fill the buffer exactly after
        // the 0xFF prefix.
        byte[] payload = new byte[102];
        Arrays.fill(payload, (byte) -1);

        byte[] macBytes = WifiMonitor.parseMac(mac);
        // If the MAC does not parse, the buffer stays all 0xFF and is still returned.
        if (macBytes != null) {

            // Copying starts at offset macBytes.length, which leaves the leading 0xFF run in
            // place; for a 6-byte MAC the copies occupy bytes 6 through 101.
            int i = macBytes.length;
            for (int j = 0; j < 16; j++) {
                System.arraycopy(macBytes, 0, payload, i, macBytes.length);
                i += macBytes.length;
            }
            return payload;
        }

        return payload;
    }

    public boolean isRunning() {
        return this.running;
    }

    public abstract void onMessage(Packet packet, Device2 device, boolean quiet);

    /**
     * Layout: "CH", opcode byte, "CMD", room byte, 6-byte device id, patch (2 bytes, high
     * first), RC product code, device type code or 0, payload length (2 bytes, high first), then
     * the payload. That makes a 19-byte header, so a 7-byte payload gives 26 bytes.
     */
    public final byte[] buildPacket(Device2 device, int patch, int opcode, byte[] payload) {

        // A null payload is framed with length 0 and no payload bytes.
        int length = payload != null ? payload.length : 0;
        int room = 7;
        long deviceId = 0L;
        if (getSettings() != null) {
            room = getSettings().getDeviceServiceRoom();
            deviceId = getSettings().getDeviceId();
        }

        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            writer.write("CH".getBytes());
            // Opcode 0 writes the space character, byte 0x20, which is also the byte opcode 32
            // writes, so the two produce identical frames.
            if (opcode == 0) {
                writer.write(" ".getBytes());
            } else {
                // write(int) keeps only the low 8 bits, so opcode, room and each half of patch and
                // length become one byte; patch 0x0102 is written as 01 02 and length 300 as 01
                // 2C.
                writer.write(opcode);
            }
            writer.write("CMD".getBytes());
            writer.write(room);
            writer.write(longToBytes(deviceId));
            writer.write(patch >> 8);
            writer.write(patch);
            // The sender always identifies itself with the RC product code, while the following
            // byte carries the target device's type.
            writer.write(ProductModel.RC.getCode());

            if (device != null) {
                writer.write(device.getType().getCode());
            } else {
                writer.write(0);
            }

            writer.write(length >> 8);
            writer.write(length);

            if (payload != null) {
                writer.write(payload);
            }
            // If writing throws, result stays null, and sendMessage then sends nothing.
            result = writer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Chooses the transport by communicationType: 4 sends a UDP report to port 30304, 1 sends UDP
     * data to port 30303 and 2 sends over TCP; any other value builds the frame and discards it.
     */
    public void sendMessage(int communicationType, final Device2 device, int patch, int opcode, byte[] payload) {
        // A null device gives a null address, which the UDP senders turn into a subnet broadcast
        // and the TCP path refuses.
        final InetAddress address = device != null ? device.getInetAddress() : null;

        final byte[] bytes = buildPacket(device, patch, opcode, payload);

        if (bytes != null) {
            if (communicationType == 4) {

                // Each UDP send gets a new thread, so the caller never blocks on socket setup or
                // sending.
                Thread reportThread = new Thread(new Runnable() {
                    public void run() {
                        // Precedence makes this (device active) or (no address): sends with no
                        // address always go out as broadcasts, unicast only while the device
                        // reports active.
                        if (device != null && device.isActive() || address == null) {
                            sendReport(address, bytes);
                        }
                    }
                });
                reportThread.start();

            } else if (communicationType == 1) {

                Thread dataThread = new Thread(new Runnable() {
                    public void run() {
                        if (device != null && device.isActive() || address == null) {
                            sendData(address, bytes);
                        }
                    }
                });
                dataThread.start();

            } else if (communicationType == 2) {

                // On the main thread the blocking sendTcp is queued on tcpTxExecutor; if start2
                // has not created that pool nothing is sent. Off the main thread the send runs
                // inline on the caller.
                if (Looper.myLooper() == Looper.getMainLooper()) {

                    if (tcpTxExecutor != null) {

                        final int mode = communicationType;
                        tcpTxExecutor.execute(new Runnable() {
                            public void run() {
                                // Checked again when the task runs, so a device that went inactive
                                // while the task waited in the queue is skipped.
                                if (device != null && device.isActive() && mode == 2 && address != null) {
                                    sendTcp(address, bytes);
                                }
                            }
                        });
                        return;
                    }

                } else if (device != null && device.isActive() && address != null) {
                    sendTcp(address, bytes);
                    return;
                }
            }
        }
    }

    /**
     * Fixes opcode 32, which buildPacket writes as the byte 0x20.
     */
    public void sendSimpleMessage(int communicationType, Device2 device, int patch, byte[] payload) {
        sendMessage(communicationType, device, patch, 32, payload);
    }

    /**
     * Sent as UDP data with no device, so it is broadcast on port 30303; toByte(258) keeps the low
     * byte, giving 2, so the payload reads 01 02 00 00 00 00 00.
     */
    public void sendHeartbeat() {
        sendSimpleMessage(1, null, 0, new byte[]{
                Packet.toByte(1), Packet.toByte(258), 0, 0, 0, 0, 0});
    }

    /**
     * Sends the buildPayload buffer to the limited broadcast address on UDP port 7 from a new
     * thread; errors are only printed and try-with-resources closes the socket.
     */
    public void broadcastMessage(final String mac) {
        new Thread() {
            @Override
            public void run() {

                try (DatagramSocket datagramSocket = new DatagramSocket()) {
                    datagramSocket.setBroadcast(true);
                    byte[] data = getPayload(DiscoveryService.this, mac);
                    datagramSocket.send(new DatagramPacket(data, data.length, WifiMonitor.getLimitedBroadcastAddress(), 7));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Blocking one-shot exchange on TCP port 30303: connect within 3000 ms, write the frame, then
     * wait up to 750 ms for one reply byte. Negative codes are local outcomes (-2 stream ended
     * without a byte, -3 read timeout, -4 and -5 other read errors, -6 unknown host, -7 connect or
     * write failure); a reply byte other than 127 is logged as its unsigned value.
     */
    public final void sendTcp(final InetAddress address, final byte[] bytes) {
        int errorCode = 0;
        Byte responseCode = null;

        try (Socket socket = new Socket()) {

            socket.connect(new InetSocketAddress(address, 30303), 3000);
            socket.setSoTimeout(750);
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            try {
                InputStream inputStream = socket.getInputStream();
                byte[] buf = new byte[1];
                if (inputStream.read(buf) == 1) {
                    responseCode = buf[0];
                } else {
                    errorCode = -2;
                }
            } catch (SocketTimeoutException e) {
                errorCode = -3;
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = -4;
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -5;
            }
            socket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            errorCode = -6;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -7;
        }

        if (responseCode != null) {
            // The byte is read signed, so masking gives 0..255; a reply of 0xFF becomes 255 rather
            // than -1.
            errorCode = responseCode & 0xff;

            // 127 is the acknowledgement byte
            if (errorCode == 127) {

                // The frame just sent is parsed back as if received from the target and dispatched
                // with quiet set, so onMessage also sees acknowledged outgoing TCP messages
                // without logging them.
                PacketParser parser = new PacketParser(address);

                if (parser.parse(bytes) == 0) {

                    final Packet packet = parser.buildPacket();

                    if (packet != null) {
                        getExecutor(this).execute(new MessageDispatcher(packet.withProtocol(Packet.Protocol2.TCP), true));
                    }
                }

                // An acknowledged send counts as success even when the frame fails to parse back.
                errorCode = 0;
            }
        }

        if (errorCode != 0) {
            if (errorCode > 0) {
                Log.e(LOG_TAG, "Failure: " + errorCode);
            } else {
                Log.w(LOG_TAG, "Failure: " + errorCode);
            }

        }
    }

    /**
     * synchronized on the service, so sendData and sendReport calls from the many short-lived
     * sender threads run one at a time.
     */
    public final synchronized void sendData(InetAddress address, byte[] bytes) {

        // A null address falls back to the subnet broadcast address; if that is also unknown the
        // frame is dropped without a log entry.
        if (address == null) {
            address = WifiMonitor.getBroadcastAddress();
        }

        if (address == null) {
            return;
        }

        // Only unicast sends are logged, which keeps the 4-second heartbeat broadcasts out of the
        // log.
        if (!address.equals(WifiMonitor.getBroadcastAddress()) &&
                !address.equals(WifiMonitor.getLimitedBroadcastAddress())) {

            Log.i(LOG_TAG, "Send data to " + address);
        }

        DatagramSocket socket = null;

        try {

            socket = new DatagramSocket();

            // Enabled for both the subnet and the limited broadcast address, left off for unicast.
            if (address.equals(WifiMonitor.getBroadcastAddress()) ||
                    address.equals(WifiMonitor.getLimitedBroadcastAddress())) {
                socket.setBroadcast(true);
            }

            // Port 30303 is the port UdpCommReceiver binds, so broadcasts from this device can
            // arrive back at it and are filtered in UdpPacketHandler.
            socket.send(new DatagramPacket(bytes, bytes.length, address, 30303));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Same steps as sendData, but it targets port 30304, where UdpReportReceiver listens, and logs
     * every destination including broadcasts.
     */
    public final synchronized void sendReport(InetAddress address, byte[] bytes) {

        if (address == null) {
            address = WifiMonitor.getBroadcastAddress();
        }

        if (address == null) {
            return;
        }

        Log.i(LOG_TAG, "Send report to " + address);

        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            if (address.equals(WifiMonitor.getBroadcastAddress()) ||
                    address.equals(WifiMonitor.getLimitedBroadcastAddress())) {
                socket.setBroadcast(true);
            }

            socket.send(new DatagramPacket(bytes, bytes.length, address, 30304));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (socket != null) {
            socket.close();
        }
    }

    /**
     * The loops start before the pools exist; until the pools are assigned, the receivers' null
     * checks drop whatever arrives.
     */
    public void start2() {

        if (running) {
            return;
        }

        executor.execute(udpReportReceiver = new UdpReportReceiver());
        executor.execute(udpCommReceiver = new UdpCommReceiver());
        executor.execute(tcpServer = new TcpServer());
        executor.execute(heartbeatThread = new HeartbeatThread());

        // At most one thread and a 100-slot queue per pool; when the queue is full
        // DiscardOldestPolicy drops the longest-waiting task to admit the new one. With core size
        // 0 the thread exits after 5 s (TCP) or 2 s (UDP) idle.
        this.tcpTxExecutor = new ThreadPoolExecutor(0, 1, 5000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(100), new ThreadPoolExecutor.DiscardOldestPolicy());
        this.tcpRxExecutor = new ThreadPoolExecutor(0, 1, 5000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(100), new ThreadPoolExecutor.DiscardOldestPolicy());
        this.udpCommRxExecutor = new ThreadPoolExecutor(0, 1, 2000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(100), new ThreadPoolExecutor.DiscardOldestPolicy());
        this.udpReportRxExecutor = new ThreadPoolExecutor(0, 1, 2000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(100), new ThreadPoolExecutor.DiscardOldestPolicy());
        // Set only after every loop and pool field is assigned, so stop5 can dereference them all.
        running = true;

        Log.i(LOG_TAG, "(start) done");
    }

    /**
     * Order: flag the loops, stop the pools, wait for each pool without a time limit, then poll
     * the loops' active flags.
     */
    public void stop5() {
        int waitAttempts;

        if (!running) {
            return;
        }

        // The loops see stopRequested at their next check: receivers and server within their 500
        // ms socket timeout, the heartbeat after its current 4 s sleep.
        heartbeatThread.stop();
        udpReportReceiver.stop();
        udpCommReceiver.stop();
        tcpServer.stop();

        // shutdownNow interrupts the receive-side workers and discards queued parsing work, while
        // tcpTxExecutor gets shutdown so sends already queued still run.
        udpCommRxExecutor.shutdownNow();
        udpReportRxExecutor.shutdownNow();
        tcpRxExecutor.shutdownNow();
        tcpTxExecutor.shutdown();

        try {
            // Repeats in 10 s slices until the pool terminates, so stop5 blocks as long as any
            // task is running; an interrupt abandons only this one wait.
            while (!udpReportRxExecutor.awaitTermination(10L, TimeUnit.SECONDS)) {
                Log.i(LOG_TAG, "Awaiting completion of mUDPReportRxExecutor's threads.");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            while (!udpCommRxExecutor.awaitTermination(10L, TimeUnit.SECONDS)) {
                Log.i(LOG_TAG, "Awaiting completion of mUDPCommRxExecutor's threads.");
            }
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }

        try {
            while (!tcpRxExecutor.awaitTermination(10L, TimeUnit.SECONDS)) {
                Log.i(LOG_TAG, "Awaiting completion of mTCPCommRxExecutor's threads.");
            }
        } catch (InterruptedException e3) {
            e3.printStackTrace();
        }

        try {
            while (!tcpTxExecutor.awaitTermination(10L, TimeUnit.SECONDS)) {
                Log.i(LOG_TAG, "Awaiting completion of mTCPCommTxExecutor's threads.");
            }
        } catch (InterruptedException e3) {
            e3.printStackTrace();
        }

        // Polls at most 30 times 100 ms, about 3 s, and then sets running false whether or not
        // every loop has cleared its active flag.
        for (waitAttempts = 0; waitAttempts < 30 &&
                        (heartbeatThread.isActive() ||
                        udpReportReceiver.isActive() ||
                        udpCommReceiver.isActive() ||
                        tcpServer.isActive()); waitAttempts++) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }

        running = false;

        Log.i(LOG_TAG, "(stop) done");
    }

    /**
     * Broadcasts a heartbeat every 4 s until stopped; active is true from construction so stop5
     * waits for it even before run begins.
     */
    public class HeartbeatThread implements Runnable {

        public volatile boolean stopRequested;
        public volatile boolean active;

        public HeartbeatThread() {
            this.stopRequested = false;
            this.active = true;
        }

        public boolean isActive() {
            return this.active;
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted() && !this.stopRequested) {
                try {
                    sendHeartbeat();
                    Thread.sleep(4000L);
                } catch (Exception e) {
                    // Any exception, including the InterruptedException thrown by sleep when the
                    // thread is interrupted, ends the loop.
                    stopRequested = true;
                }
            }
            this.active = false;
        }

        public void stop() {
            Log.v(LOG_TAG, "Setting stopped status on thread");
            this.stopRequested = true;
        }
    }

    /**
     * Listens on UDP port 30304 and hands each datagram to udpReportRxExecutor for parsing.
     */
    public class UdpReportReceiver implements Runnable {

        public volatile boolean stopRequested;
        public volatile boolean active;

        public UdpReportReceiver() {
            this.stopRequested = false;
            this.active = true;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void run() {

            DatagramSocket datagramSocket = null;

            try {
                // If binding fails the socket stays null, the loop never runs and active becomes
                // false at once.
                datagramSocket = new DatagramSocket(30304, WifiMonitor.getBindAddress());
                // The 500 ms timeout makes receive return regularly so the stop flag and interrupt
                // status are rechecked.
                datagramSocket.setSoTimeout(500);
            } catch (IOException e) {
                e.printStackTrace();
            }

            while ((!Thread.currentThread().isInterrupted()) && (datagramSocket != null) && (!this.stopRequested)) {

                try {
                    // A fresh buffer per datagram is needed because the queued handler keeps the
                    // DatagramPacket that points at it; datagrams longer than 1024 bytes are
                    // truncated.
                    byte[] buf = new byte[1024];
                    DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);

                    datagramSocket.receive(datagramPacket);

                    // Before start2 assigns the pool, the datagram is dropped.
                    if (DiscoveryService.getUdpReportRxExecutor(DiscoveryService.this) != null) {
                        DiscoveryService.getUdpReportRxExecutor(DiscoveryService.this).execute(new DiscoveryService.UdpPacketHandler(datagramPacket));
                    }

                } catch (SocketTimeoutException ignored) {

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (datagramSocket != null) {
                datagramSocket.close();
            }

            this.active = false;
        }

        public void stop() {
            Log.v(LOG_TAG, "Setting stopped status on thread");
            this.stopRequested = true;
        }
    }

    /**
     * Same loop as UdpReportReceiver, but bound to port 30303 and feeding udpCommRxExecutor.
     */
    public class UdpCommReceiver implements Runnable {

        public volatile boolean stopRequested;
        public volatile boolean active;

        public UdpCommReceiver() {
            this.stopRequested = false;
            this.active = true;
        }

        public boolean isActive() {
            return active;
        }

        public void run() {

            DatagramSocket datagramSocket = null;

            try {
                datagramSocket = new DatagramSocket(30303, WifiMonitor.getBindAddress());
                datagramSocket.setSoTimeout(500);
            } catch (IOException e) {
                e.printStackTrace();
            }

            while ((!Thread.currentThread().isInterrupted()) && (datagramSocket != null) && (!this.stopRequested)) {

                try {
                    byte[] buf = new byte[1024];
                    DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);

                    datagramSocket.receive(datagramPacket);

                    if (DiscoveryService.getUdpCommRxExecutor(DiscoveryService.this) != null) {
                        DiscoveryService.getUdpCommRxExecutor(DiscoveryService.this).execute(new DiscoveryService.UdpPacketHandler(datagramPacket));
                    }

                } catch (SocketTimeoutException ignored) {

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (datagramSocket != null) {
                datagramSocket.close();
            }

            this.active = false;
        }

        public void stop() {
            Log.v(LOG_TAG, "Setting stopped status on thread");
            this.stopRequested = true;
        }
    }

    /**
     * Accepts TCP connections on port 30303 with a backlog of 50 and queues each on the
     * single-thread tcpRxExecutor, so connections are served one after another.
     */
    public class TcpServer implements Runnable {

        public volatile boolean stopRequested;
        public volatile boolean active;

        public TcpServer() {
            this.stopRequested = false;
            this.active = true;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void run() {

            ServerSocket socket = null;

            try {
                socket = new ServerSocket(30303, 50, WifiMonitor.getBindAddress());
                // accept times out every 500 ms so the stop flag is rechecked; the timeout is
                // swallowed below.
                socket.setSoTimeout(500);
            } catch (IOException e) {
                e.printStackTrace();
            }

            while ((!Thread.currentThread().isInterrupted()) && (socket != null) && (!this.stopRequested)) {

                try {
                    Socket tcpSocket = socket.accept();
                    if (DiscoveryService.getTcpRxExecutor(DiscoveryService.this) != null) {
                        DiscoveryService.getTcpRxExecutor(DiscoveryService.this).execute(new DiscoveryService.TcpConnectionHandler(tcpSocket));
                    }

                } catch (SocketTimeoutException ignored) {

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.active = false;
        }

        public void stop() {
            Log.v(LOG_TAG, "Setting stopped status on thread");
            this.stopRequested = true;
        }
    }

    /**
     * Reads frames from one accepted connection, answers each parsed frame with byte 127 and
     * closes the socket once the peer stays silent 3.5 s, ends the stream or the parser returns
     * zero.
     */
    public class TcpConnectionHandler implements Runnable {
        public Socket socket;

        public TcpConnectionHandler(Socket tcpSocket) {
            this.socket = tcpSocket;
            try {
                // A read timeout ends the connection rather than being retried.
                this.socket.setSoTimeout(3500);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            InputStream inputStream;

            try {
                inputStream = this.socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            boolean stopped = false;
            // One parser per connection, given the peer address so every Packet it builds carries
            // it.
            PacketParser parser = new PacketParser(this.socket.getInetAddress());
            byte[] buf = new byte[4096];

            int readCount = 0;
            int parsedCount = 0;
            boolean pending = false;

            while ((!Thread.currentThread().isInterrupted()) && (!stopped)) {

                try {

                    readCount = inputStream.read(buf);

                    // A zero-byte read retries without touching the parse state.
                    if (readCount == 0) {
                        continue;
                    }

                    // End of stream sets stopped, and since the parse loop requires !stopped, no
                    // bytes from this last read are parsed.
                    if (readCount == -1) {
                        stopped = true;
                    }

                    pending = true;
                    parsedCount = 0;

                } catch (SocketTimeoutException e) {
                    readCount = 0;
                    pending = false;
                    stopped = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    stopped = true;
                    continue;
                }

                while ((pending) && (parsedCount >= 0) && (parsedCount < readCount) && (!stopped) && (!Thread.currentThread().isInterrupted())) {

                    // parse counts from the start of the slice it gets, so its offset is added to
                    // where that slice began in buf.
                    int next = parser.parse(Arrays.copyOfRange(buf, parsedCount, readCount));
                    // A positive result advances past that many bytes; zero or a negative result
                    // is stored as is. Example: 40 bytes read and 26 consumed gives parsedCount
                    // 26, so bytes 26..39 are parsed next; a negative result leaves the loop
                    // without dispatch and the outer loop reads again.
                    parsedCount = next > 0 ? parsedCount + next : next;
                    if (parsedCount >= 0) {
                        Packet packet = parser.buildPacket();
                        if (packet != null) {
                            DiscoveryService.getExecutor(DiscoveryService.this).execute(new DiscoveryService.MessageDispatcher(packet.withProtocol(Packet.Protocol2.TCP), false));
                        }

                        // Acknowledge the received packet
                        try {
                            // Writes the 127 that sendTcp on the other side waits for, then
                            // half-closes the output so the peer's read ends after that byte.
                            this.socket.getOutputStream().write(127);
                            this.socket.getOutputStream().flush();
                            this.socket.shutdownOutput();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Zero from the parser ends the connection after this frame; a positive
                        // count continues with the remaining bytes.
                        if (parsedCount != 0) {
                            pending = true;
                        } else {
                            pending = false;
                            stopped = true;
                        }
                    }
                }
            }

            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses one datagram from either UDP port and dispatches the result tagged as UDP.
     */
    public class UdpPacketHandler implements Runnable {
        public DatagramPacket packet;

        public UdpPacketHandler(DatagramPacket datagramPacket) {
            this.packet = datagramPacket;
        }

        @Override
        public void run() {

            // Datagrams from this device's own address, such as its own broadcasts coming back,
            // are ignored, as is any datagram reaching a worker interrupted by stop5's
            // shutdownNow.
            if ((!Thread.currentThread().isInterrupted()) && (!this.packet.getAddress().equals(WifiMonitor.getLocalAddress()))) {

                PacketParser parser = new PacketParser(this.packet.getAddress());
                // Only getLength bytes are parsed, since the 1024-byte buffer is usually larger
                // than the datagram; any non-negative parse result is accepted.
                if (parser.parse(Arrays.copyOfRange(this.packet.getData(), 0, this.packet.getLength())) >= 0) {

                    Packet result = parser.buildPacket();
                    if (result != null) {
                        getExecutor(DiscoveryService.this).execute(new MessageDispatcher(result.withProtocol(Packet.Protocol2.UDP), false));
                    }
                }
            }
        }
    }

    /**
     * Runs on the shared executor: logs, filters and possibly builds a device off the main thread,
     * then hands the result to onMessage on the main looper.
     */
    public class MessageDispatcher implements Runnable {
        public Packet packet;
        public boolean quiet;

        public MessageDispatcher(Packet packet, boolean quiet) {
            this.packet = packet;
            this.quiet = quiet;
        }

        @Override
        public void run() {
            // Commands 0 and 88 are never logged, nor are quiet dispatches coming from sendTcp.
            if ((!this.quiet) && (this.packet.getCmd() != 0) && (88 != this.packet.getCmd())) {
                Log.i(LOG_TAG, "IN " + this.packet.toString());
            }

            // Packets from outside the local subnet and packets with source code 129 never reach
            // onMessage.
            if (!WifiMonitor.isInLocalSubnet(this.packet.getAddress())) {
                return;
            }

            if (this.packet.getSource() == 129) {
                return;
            }

            Device2 deviceMessage = null;
            // Only command 0 produces a device; for other commands, or when createDevice fails,
            // onMessage receives null.
            if (this.packet.getCmd() == 0) {

                deviceMessage = DiscoveryService.createDevice(packet);

                if (deviceMessage != null) {
                    deviceMessage.parseMessage(packet, 2);
                }
            }

            final Device2 tempDevice = deviceMessage;
            // Posting to the main looper makes onMessage run on the UI thread, so implementations
            // must not block.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onMessage(packet, tempDevice, quiet);
                }
            });
        }
    }
}
