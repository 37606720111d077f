/*
 * Stand-in host: a CH audio device on the loopback network, for tests and runs on this machine.
 * It is not app code. It speaks the devices' protocol ('C' 'H' 0x20 'C' 'M' 'D' room mac[6] cmd[2]
 * product counter len[2] payload) on its own loopback address: it announces itself with cmd 0 to
 * the app's UDP port (then reports there the state its status lacks), acks each TCP frame with
 * 0x7F, stores and echoes the commands it gets, answers cmd 3 with its config and cmd 88 from its
 * own file list, and counts Wake-on-LAN packets for its MAC on UDP port 7.
 *
 * Start: java -cp target/test-classes standin.StandInDevice ADDRESS PRODUCT_CODE MAC [ROOM] [APP_ADDRESS]
 *        [STATUS_HEX] [CONFIG_HEX]
 * e.g.   java -cp target/test-classes standin.StandInDevice 127.0.0.2 40 02-00-00-00-00-01 0 127.0.0.1
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInDevice implements Closeable {
    public static final int PORT = 30303;
    public static final int WOL_PORT = 7;

    public final InetAddress address;
    public final InetAddress app;
    public final int productCode;
    public final byte[] mac;
    public volatile int room;
    /** The high five bits of the room byte (status flags in cmd 0). */
    public volatile int flags;

    /** The two bytes after the header of cmd 0 and cmd 3 (258 = 01 02). */
    public volatile int protocol = 258;
    /** The firmware's version code that opens the cmd 3 answer; -1: the protocol. */
    public volatile int version = -1;
    /** cmd 0 status block after the protocol bytes. */
    public volatile byte[] status = new byte[19];
    /** cmd 3 config block after the protocol bytes (a C10 takes 103 bytes). */
    public volatile byte[] config = new byte[103];
    public volatile long announcePeriodMs = 2000;
    /** Pairs of command and the status offset of its value's last byte: a command sets it there. */
    public volatile int[] statusFields = new int[0];
    /** Pairs of command and value that the device reports after each announce: state its status lacks. */
    public volatile int[] reports = new int[0];
    public volatile boolean announcing = true;

    /** The last payload applied for each command. */
    public final Map<Integer, byte[]> applied = new ConcurrentHashMap<>();
    /** Files on the device's media (cmd 88), by path. */
    public final Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
    /** The names the device asks for in its cmd 88 sub 0 answer. */
    public volatile List<String> wanted = new ArrayList<>();
    public volatile String firmwareVersion = "1.0";
    public volatile String uploadVersion = "0";
    public volatile int wakeCount;

    private int counter;
    private volatile boolean closed;
    private DatagramSocket udp;
    private DatagramSocket wol;
    private ServerSocket tcp;
    private final List<Thread> threads = new ArrayList<>();

    public StandInDevice(InetAddress address, int productCode, String mac, int room, InetAddress app) {
        if (!address.isLoopbackAddress() || !app.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback addresses only");
        }
        this.address = address;
        this.app = app;
        this.productCode = productCode;
        this.mac = parseMac(mac);
        this.room = room;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StandInDevice ADDRESS PRODUCT_CODE MAC [ROOM] [APP_ADDRESS] [STATUS_HEX] [CONFIG_HEX]");
            System.exit(2);
        }
        StandInDevice device = new StandInDevice(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 0,
                InetAddress.getByName(args.length > 4 ? args[4] : "127.0.0.1")).familyState();
        if (args.length > 5) {
            device.status = HexFormat.of().parseHex(args[5]);
        }
        if (args.length > 6) {
            device.config = HexFormat.of().parseHex(args[6]);
        }
        device.start();
        System.out.println("stand-in device " + args[2] + " (product " + args[1] + ") on " + args[0]);
        Thread.currentThread().join();
    }

    /** Sets the protocol, status and config blocks of this device's family (see FAMILIES). */
    public StandInDevice familyState() {
        Object[] state = FAMILIES.get(productCode);
        if (state != null) {
            protocol = (Integer) state[0];
            status = ((byte[]) state[1]).clone();
            config = ((byte[]) state[2]).clone();
            statusFields = state.length > 3 ? (int[]) state[3] : new int[0];
            reports = state.length > 4 ? (int[]) state[4] : new int[0];
        }
        return this;
    }

    /** A block of the given length, zero but for the bytes given as offset, hex (or 'text) pairs. */
    public static byte[] block(int length, Object... at) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < at.length; i += 2) {
            String hex = (String) at[i + 1];
            byte[] value = hex.startsWith("'") ? hex.substring(1).getBytes(StandardCharsets.UTF_8)
                    : HexFormat.of().parseHex(hex);
            System.arraycopy(value, 0, bytes, (Integer) at[i], value.length);
        }
        return bytes;
    }

    /** Session config records (L1, P1, P10, M10): "key code label" each, as key, code, label NUL. */
    public static byte[] records(String... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String record : records) {
            String[] parts = record.split(" ", 3);
            out.write(Integer.parseInt(parts[0]));
            out.write(Integer.parseInt(parts[1]));
            out.writeBytes(parts.length > 2 ? parts[2].getBytes(StandardCharsets.UTF_8) : new byte[0]);
            out.write(0);
        }
        return out.toByteArray();
    }

    // Status after the protocol: volume word at 5 (raw 160 = -20 dB), mute 7, phase 8, mono 9, input 10.
    private static final byte[] SESSION_STATUS = block(20, 5, "00a0", 10, "02");
    // C family: status volume word at 5 (raw 120 = -40 dB), routing (input slot; 0x40 locks it) at 9; config with the
    // ethernet slot's type at 4 (14, streaming: with slot 1 routed the app pairs it), two input slots of 21 bytes
    // (length, id, type 2, value, level, 3 spare, name[13]) from 20, their count at 17 and byte length at 18, the
    // nickname 81 bytes after them.
    private static final byte[] C_STATUS = block(20, 5, "0078", 9, "01");
    private static final byte[] C_CONFIG = block(145, 4, "0e", 17, "02002a", 20, "14010200", 28, "'USB", 41, "14020200",
            49, "'Optical", 123, "'Salon C");
    private static final int[] C_FIELDS = {19, 6, 18, 7, 23, 8, 21, 9};
    // The C1m keeps its mono mode (cmd 31) at status byte 14.
    private static final int[] C1M_FIELDS = {19, 6, 18, 7, 23, 8, 21, 9, 31, 14};
    // L10: status as the C family's but the input at 10; config (after the firmware word) slot data at 4-9
    // (ethernet, top and bottom slots' card type and position, configuration: 1 drives the stereo pair, the
    // channel Left + Right), sixteen 17-byte inputs from 12, the nickname at 313.
    private static final int[] L_FIELDS = {19, 6, 18, 7, 23, 8, 21, 10};
    private static final int[] I1A_FIELDS = {18, 5, 21, 7};
    // Players: status mute at 7, phase at 8; the disc's track count at 13 (D1: current track at 12) or 14-15;
    // the D10 and D15 hold a disc (mode word at 9, 0x200) with its layers at 19 (the playing layer's code in
    // bits 5-7, the disc's layers in bits 0-3).
    private static final int[] D_FIELDS = {18, 7, 23, 8};
    // Trackers: status 5-9 the active output (id, enable, waveform, level); config from 6 six outputs
    // of 17 bytes (enable, level, waveform, spare, name[13]).
    private static final byte[] T_STATUS = block(20, 5, "0102");
    private static final int[] T_FIELDS = {24, 5};
    private static final int[] SESSION_FIELDS = {19, 6, 18, 7, 23, 8, 31, 9, 21, 10};
    // The L1, P1 and P10 report their output channel with cmd 52 (0 = Left + Right).
    private static final int[] CHANNEL_REPORT = {52, 0};
    // Amplifiers: status mute at 5 (low nibble; 0x40 the power flag).
    private static final int[] A_FIELDS = {18, 5};

    /**
     * Per product code: the protocol, and the cmd 0 status and cmd 3 config blocks after the
     * protocol bytes, laid out as each family's device class reads them; then the status fields
     * and the reports, if any.
     */
    public static final Map<Integer, Object[]> FAMILIES = Map.ofEntries(
            Map.entry(33, new Object[] {259, block(20, 5, "0078", 9, "01"), block(568, 5, "0d", 11, "02", 15, "'Coax", 28, "02", 32, "'Net", 546, "'Hall C1"), C_FIELDS}), // C1
            Map.entry(36, new Object[] {259, block(20, 5, "0078", 9, "01"), block(574, 5, "0d", 17, "02", 21, "'Coax", 34, "02", 38, "'Net", 552, "'Hall C1m"), C1M_FIELDS}), // C1m
            Map.entry(40, new Object[] {259, C_STATUS, C_CONFIG, C_FIELDS}), // C10
            Map.entry(43, new Object[] {259, C_STATUS, C_CONFIG, C_FIELDS}), // C10m
            Map.entry(38, new Object[] {259, C_STATUS, C_CONFIG, C_FIELDS}), // C12
            Map.entry(41, new Object[] {259, C_STATUS, C_CONFIG, C_FIELDS}), // C12m
            Map.entry(51, new Object[] {259, block(20, 7, "03"), block(114, 5, "09", 10, "02", 17, "'Phono", 30, "02", 37, "'Line", 92, "'Den I1a"), I1A_FIELDS}), // I1a
            Map.entry(35, new Object[] {259, block(20, 5, "0078", 9, "01"), block(390, 4, "0e", 10, "02", 17, "'Phono", 30, "02", 37, "'Line", 368, "'Den I1i"), C_FIELDS}), // I1i
            Map.entry(34, new Object[] {259, SESSION_STATUS, records("80 6 Living L1", "21 1 Phono", "21 2 Line",
                    "21 3 USB", "44 220"), SESSION_FIELDS, CHANNEL_REPORT}), // L1
            Map.entry(37, new Object[] {259, block(20, 5, "0078", 10, "01"), block(335, 5, "0100", 9, "01", 12, "02", 16, "'Phono", 29, "02", 33, "'Line", 313, "'Study L10"), L_FIELDS}), // L10
            Map.entry(17, new Object[] {259, block(20, 12, "0109"), block(71, 49, "'Disc D1"), D_FIELDS}), // D1
            Map.entry(21, new Object[] {260, block(20, 9, "02", 14, "0009", 19, "23"), block(85, 63, "'Disc D10"), D_FIELDS}), // D10
            Map.entry(19, new Object[] {259, block(20, 9, "02", 14, "0009", 19, "23"), block(75, 53, "'Disc D15"), D_FIELDS}), // D15
            Map.entry(18, new Object[] {259, SESSION_STATUS, records("80 6 Study P1", "21 1 MM", "21 2 MC",
                    "47 192 RIAA", "54 0 Cartridge A", "54 1 Cartridge B"), SESSION_FIELDS, CHANNEL_REPORT}), // P1
            Map.entry(20, new Object[] {259, SESSION_STATUS, records("80 6 Den P10", "21 1 MM", "21 2 MC",
                    "47 129 RIAA", "47 130 Decca", "47 64 NAB", "54 0 47k", "54 1 100"), SESSION_FIELDS, CHANNEL_REPORT}), // P10
            Map.entry(49, new Object[] {259, block(20), block(50, 28, "'Amp A1"), A_FIELDS}), // A1
            Map.entry(52, new Object[] {259, block(20), block(50, 28, "'Amp A15"), A_FIELDS}), // A15
            Map.entry(50, new Object[] {259, block(20), block(50, 28, "'Amp M1"), A_FIELDS}), // M1
            Map.entry(54, new Object[] {259, SESSION_STATUS, records("80 6 Hall M10", "21 1 XLR", "21 2 RCA"), SESSION_FIELDS}), // M10
            Map.entry(81, new Object[] {259, T_STATUS, block(152, 6, "02", 10, "'Out A", 23, "02", 27, "'Out B", 130, "'Clock T1"), T_FIELDS}), // T1
            Map.entry(82, new Object[] {259, T_STATUS, block(152, 6, "02", 10, "'Out A", 23, "02", 27, "'Out B", 130, "'Clock T10"), T_FIELDS})); // T10

    public static byte[] parseMac(String mac) {
        String[] parts = mac.split("[:-]");
        if (parts.length != 6) {
            throw new IllegalArgumentException("MAC needs six hex groups: " + mac);
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    public synchronized StandInDevice start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(address, PORT));
        udp.setSoTimeout(500);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, PORT));
        tcp.setSoTimeout(500);
        try {
            wol = new DatagramSocket(new InetSocketAddress(address, WOL_PORT));
            wol.setSoTimeout(500);
            spawn("wol", this::receiveWakeOnLan);
        } catch (SocketException e) {
            wol = null; // port 7 needs privileges; the rest works without it
        }
        spawn("announce", this::announceLoop);
        spawn("udp", this::receiveUdp);
        spawn("tcp", this::acceptTcp);
        return this;
    }

    private void spawn(String name, Runnable body) {
        Thread thread = new Thread(body, "standin-" + name + "-" + address.getHostAddress());
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable c : new Closeable[] {udp, wol, tcp}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException ignored) {
            }
        }
        for (Thread thread : threads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Builds one frame from this device: header, room, MAC, command, product code, counter, payload. */
    public synchronized byte[] frame(int cmd, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'C', 'H', 0x20, 'C', 'M', 'D', (byte) ((flags & 0xF8) | (room & 7))});
        out.writeBytes(mac);
        out.write(cmd >> 8);
        out.write(cmd);
        out.write(productCode);
        out.write(counter++);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private byte[] withProtocol(byte[] block) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(protocol >> 8);
        out.write(protocol);
        out.writeBytes(block);
        return out.toByteArray();
    }

    /** Sends cmd 0 with the protocol and status block to the app's UDP port, then the reports' last values. */
    public void announce() throws IOException {
        byte[] bytes = frame(0, withProtocol(status));
        udp.send(new DatagramPacket(bytes, bytes.length, app, PORT));
        for (int i = 0; i + 1 < reports.length; i += 2) {
            bytes = frame(reports[i], applied.getOrDefault(reports[i], new byte[] {(byte) reports[i + 1]}));
            udp.send(new DatagramPacket(bytes, bytes.length, app, PORT));
        }
    }

    private void announceLoop() {
        while (!closed) {
            try {
                if (announcing) {
                    announce();
                }
                Thread.sleep(announcePeriodMs);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void receiveUdp() {
        byte[] buf = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                handle(Arrays.copyOf(packet.getData(), packet.getLength()));
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void receiveWakeOnLan() {
        byte[] buf = new byte[256];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                wol.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (isMagicPacketFor(data)) {
                    wakeCount++;
                    announcing = true;
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isMagicPacketFor(byte[] data) {
        if (data.length < 102) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (data[i] != (byte) 0xFF) {
                return false;
            }
        }
        for (int copy = 0; copy < 16; copy++) {
            if (!Arrays.equals(Arrays.copyOfRange(data, 6 + copy * 6, 12 + copy * 6), mac)) {
                return false;
            }
        }
        return true;
    }

    /** One frame per connection, as the app sends: read it, ack with 0x7F, then answer. */
    private void acceptTcp() {
        while (!closed) {
            byte[] frame = null;
            try (Socket socket = tcp.accept()) {
                socket.setSoTimeout(3000);
                frame = readFrame(socket.getInputStream());
                if (frame != null) {
                    socket.getOutputStream().write(0x7F);
                    socket.getOutputStream().flush();
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
            if (frame != null) {
                handle(frame);
            }
        }
    }

    /** Reads one whole frame, or returns null at end of stream or on a broken header. */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[19];
        try {
            data.readFully(header);
        } catch (java.io.EOFException e) {
            return null;
        }
        if (header[0] != 'C' || header[1] != 'H' || header[3] != 'C' || header[4] != 'M' || header[5] != 'D') {
            return null;
        }
        int length = ((header[17] & 0xff) << 8) | (header[18] & 0xff);
        byte[] frame = Arrays.copyOf(header, 19 + length);
        data.readFully(frame, 19, length);
        return frame;
    }

    /** Applies one received frame and answers it to the app. */
    public void handle(byte[] frame) {
        if (frame.length < 19 || frame[0] != 'C' || frame[1] != 'H') {
            return;
        }
        int cmd = ((frame[13] & 0xff) << 8) | (frame[14] & 0xff);
        int length = ((frame[17] & 0xff) << 8) | (frame[18] & 0xff);
        byte[] payload = Arrays.copyOfRange(frame, 19, Math.min(frame.length, 19 + length));
        if (frame[15] != 1) {
            return; // only the remote control (product code 1, the app) is obeyed
        }
        switch (cmd) {
            case 0:
                return; // the app's heartbeat
            case 3:
                byte[] answer = withProtocol(config);
                if (version >= 0) {
                    answer[0] = (byte) (version >> 8);
                    answer[1] = (byte) version;
                }
                answer(3, answer);
                return;
            case 88:
                byte[] reply = fileCommand(payload);
                if (reply != null) {
                    answer(88, reply);
                }
                return;
            case 65535:
                return; // app-local toggles
            case 80:
                // Its network block comes back whole: the compact 26 bytes, else the full 48
                // (the app's fields first, the rest reserved).
                payload = payload.length == 26 ? payload : Arrays.copyOf(payload, 48);
                applied.put(cmd, payload);
                answer(cmd, payload);
                return;
            case 17:
                // Standby [1] and off [2] take it off the network until a Wake-on-LAN.
                if (payload.length > 0 && (payload[0] == 1 || payload[0] == 2)) {
                    announcing = false;
                }
                // stored and echoed as any other command
            default:
                applied.put(cmd, payload);
                for (int i = 0; i + 1 < statusFields.length; i += 2) {
                    if (statusFields[i] == cmd && payload.length > 0 && statusFields[i + 1] < status.length) {
                        status[statusFields[i + 1]] = payload[payload.length - 1];
                    }
                }
                answer(cmd, payload);
        }
    }

    /** Sends one frame to the app's TCP port and waits for its 0x7F. */
    public boolean answer(int cmd, byte[] payload) {
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(address, 0));
            socket.connect(new InetSocketAddress(app, PORT), 3000);
            socket.setSoTimeout(750);
            socket.getOutputStream().write(frame(cmd, payload));
            socket.getOutputStream().flush();
            return socket.getInputStream().read() == 0x7F;
        } catch (IOException e) {
            return false;
        }
    }

    // cmd 88: 0 status, 1 list (size and CRC of a file), 2 delete, 3 write at an offset
    private byte[] fileCommand(byte[] payload) {
        if (payload.length == 0) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(payload, 1, payload.length - 1);
        ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        out.put(payload[0]);
        switch (payload[0]) {
            case 0:
                out.put((byte) 1).put((byte) 31); // media ok, chunks of (31 + 1) << 4 = 512 bytes
                putText(out, firmwareVersion);
                putText(out, uploadVersion);
                putText(out, String.join(",", wanted));
                break;
            case 1: {
                in.get(); // clean flag
                String path = getText(in);
                ByteArrayOutputStream file = files.get(path);
                byte[] content = file != null ? file.toByteArray() : new byte[0];
                out.putInt(content.length).putShort((short) crc16(content, content.length));
                putText(out, path);
                break;
            }
            case 2: {
                String path = getText(in);
                String version = in.hasRemaining() ? getText(in) : "";
                int count = 0;
                for (String name : new ArrayList<>(files.keySet())) {
                    if (version.isEmpty() ? name.equals(path) : name.startsWith(path)) {
                        files.remove(name);
                        count++;
                    }
                }
                if (!version.isEmpty()) {
                    uploadVersion = version;
                }
                out.put((byte) 1).putShort((short) count);
                putText(out, path);
                putText(out, uploadVersion);
                break;
            }
            case 3: {
                String path = getText(in);
                int offset = in.getInt(); // big-endian, as the app writes it
                ByteArrayOutputStream file = files.computeIfAbsent(path, p -> new ByteArrayOutputStream());
                int size;
                short code = 0;
                synchronized (file) {
                    if (offset == file.size()) {
                        file.write(payload, in.position(), in.remaining());
                        size = file.size();
                    } else {
                        size = -file.size() - 1; // append error: tells where the file ends
                        code = 4;
                    }
                }
                out.putInt(size).putShort(code);
                putText(out, path);
                break;
            }
            default:
                return null;
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private static void putText(ByteBuffer out, String text) {
        out.put(text.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
    }

    private static String getText(ByteBuffer in) {
        StringBuilder text = new StringBuilder();
        while (in.hasRemaining()) {
            byte b = in.get();
            if (b == 0) {
                break;
            }
            text.append((char) b);
        }
        return text.toString();
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over the first length bytes. */
    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
