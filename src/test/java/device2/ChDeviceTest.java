/*
 * Unit tests of ChDevice as a C10 at a fixed MAC. receive builds the packets it is fed, and sent
 * collects its outgoing commands. announce delivers a cmd 0 status, which makes the device active.
 * configure delivers a cmd 3 config, which makes it ready. Tests call them in that order before
 * checking controls or replies.
 */
package device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.network2.Packet;
import app.state.Device2.FileSnapshot;
import app.state.Device2.MediaState;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChDeviceTest {

    /**
     * Each outgoing command is recorded as "cmd:[bytes]", e.g. "21:[2]" for input 2.
     */
    private final List<String> sent = new ArrayList<>();
    private ChDevice device;
    /**
     * Incremented per packet, so each packet built carries a new value 0, 1, 2 and so on.
     */
    private int counter;

    @Before
    public void setUp() {
        device = new ChDevice("00-11-22-33-44-55", ProductModel.C10);
        device.applyPacket((event, source, cmd, data) -> sent.add(cmd + ":" + Arrays.toString(data)));
    }

    private void receive(int room, int cmd, byte... payload) {
        // Every packet uses room 3, the loopback address and the device's own MAC and product
        // code.
        device.parseMessage(new Packet(InetAddress.getLoopbackAddress(), 32, room, 0, "00-11-22-33-44-55", cmd,
                ProductModel.C10.getCode(), counter++, payload), 2);
    }

    private void announce() {
        // version 258, then status: volume -20 dB, muted, phase inverted, input 1
        receive(3, 0, (byte) 1, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 160, (byte) 1, (byte) 1, (byte) 1);
    }

    private void configure() {
        // version 258, streaming card (14), one input entry (input 2, enabled), nickname "Den"
        byte[] config = new byte[21 + 105];
        config[1] = 2;
        config[6] = 14;
        config[19] = 1;
        config[21] = 21;
        config[22] = 20;
        config[23] = 2;
        config[24] = 2;
        // Only the three name bytes are copied; the zero bytes after them follow.
        System.arraycopy("Den".getBytes(), 0, config, 21 + 83, 3);
        receive(3, 3, config);
    }

    @Test
    public void announceAndConfigChangeWhatTheDeviceReports() {
        announce();
        assertTrue(device.isActive());
        assertEquals(258, device.getLastCode());
        assertEquals(3, device.getFlags());
        assertTrue(device.getDim());
        assertFalse(device.isReady());

        configure();
        assertTrue(device.isReady());
        assertEquals("Den", device.getName());
    }

    @Test
    public void controlsSendTheProtocolBytes() {
        announce();
        configure();
        device.setVolume(-20f);
        device.setMonitor(false);
        device.setInputSource(2);
        // Volume -20 goes out as the announce's byte 160, printed signed as -96.
        assertEquals(Arrays.asList("19:[-96]", "18:[0]", "21:[2]"), sent);
    }

    @Test
    public void firmwareReplyFillsTheSnapshot() {
        announce();
        receive(3, 88, "\0\1\3" .concat("1.2.3\0").concat("0.9\0").concat("a.bin,b.bin\0").getBytes());
        FileSnapshot snapshot = device.getFileSnapshot();
        assertEquals(MediaState.OK, snapshot.status);
        assertEquals(64, snapshot.chunkSize);
        assertEquals("1.2.3", snapshot.deviceVersion.toString());
        // The comma-separated list arrives split into separate file names.
        assertEquals(Arrays.asList("a.bin", "b.bin"), snapshot.files);
    }
}
