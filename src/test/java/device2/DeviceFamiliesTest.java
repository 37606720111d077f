package device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.network2.Packet;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Drives one device of each family with packets made here: the cmd 0 announce (room 3, protocol
 * in the first two payload bytes) makes it active, the cmd 3 config reply makes it ready, and a
 * control goes out through the DataListener as the command and bytes of the protocol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceFamiliesTest {
    private static final String MAC = "02-00-00-00-00-01";
    private final List<Object[]> sent = new ArrayList<>();
    private int target;

    private Device2 announceAndConfigure(ProductModel model, int protocol, int configLength) throws Exception {
        Device2 device = model.createDevice(MAC);
        device.applyPacket((event, source, cmd, data) -> sent.add(new Object[] {cmd, data}));
        assertFalse(device.isActive());
        // The first announce asks for a heartbeat (32) and the config (64), half a second later.
        assertEquals(96, (int) (Integer) device.parseMessage(packet(model, 0, payload(protocol, 30)), 2).first);
        assertTrue(device.isActive());
        assertEquals(3, device.getFlags());
        assertFalse(device.isReady());
        device.parseMessage(packet(model, 3, payload(protocol, configLength)), 2);
        assertTrue(device.isReady());
        return device;
    }

    private Packet packet(ProductModel model, int cmd, byte[] payload) throws Exception {
        return new Packet(InetAddress.getByName("127.0.0.2"), 32, 3, 0, MAC, cmd, model.code, ++target, payload);
    }

    private static byte[] payload(int protocol, int length) {
        byte[] bytes = new byte[length];
        bytes[0] = (byte) (protocol >> 8);
        bytes[1] = (byte) protocol;
        return bytes;
    }

    private void assertSent(int cmd, byte... data) {
        assertEquals(1, sent.size());
        assertEquals(cmd, sent.get(0)[0]);
        assertArrayEquals(data, (byte[]) sent.get(0)[1]);
    }

    @Test
    public void amplifierMutesWithCommand18AndTakesTheEcho() throws Exception {
        AmplifierDevice a1 = (AmplifierDevice) announceAndConfigure(ProductModel.A1, 259, 52);
        sent.clear();
        a1.setMonitor(true);
        assertSent(18, (byte) 1);
        a1.parseMessage(packet(ProductModel.A1, 18, new byte[] {1}), 1);
        assertTrue(a1.getDim());
    }

    // The status's routing byte locks the input with 0x40: a locked I1i is no longer offered to
    // the menu's Input selection, which takes the ready, unlocked devices.
    @Test
    public void integratedAmplifierWithItsRoutingLockedLeavesTheInputSelection() throws Exception {
        AudioDevice2 i1i = (AudioDevice2) announceAndConfigure(ProductModel.I1i, 259, 392);
        assertTrue(i1i.isMuted());
        byte[] status = payload(259, 30);
        status[11] = 0x41;
        i1i.parseMessage(packet(ProductModel.I1i, 0, status), 2);
        assertFalse(i1i.isMuted());
    }

    @Test
    public void playerInvertsPhaseWithCommand23() throws Exception {
        AudioDevice d15 = (AudioDevice) announceAndConfigure(ProductModel.D15, 259, 77);
        assertEquals(259, d15.getLastCode());
        sent.clear();
        d15.setInvertedPhase(true);
        assertSent(23, (byte) 1);
    }

    @Test
    public void trackerGoesToStandbyWithCommand17() throws Exception {
        Device2 t1 = announceAndConfigure(ProductModel.T1, 259, 154);
        sent.clear();
        t1.onPause();
        assertSent(17, (byte) 1);
    }

    @Test
    public void integratedAmplifierI1aMutesWithCommand18() throws Exception {
        DeviceController3 i1a = (DeviceController3) announceAndConfigure(ProductModel.I1a, 259, 116);
        sent.clear();
        i1a.setMonitor(true);
        assertSent(18, (byte) 1);
    }

    @Test
    public void integratedAmplifierI1iSendsVolumeAsHalfDecibelsAbove100() throws Exception {
        AudioDevice2 i1i = (AudioDevice2) announceAndConfigure(ProductModel.I1i, 259, 392);
        sent.clear();
        i1i.setVolume(-20f);
        // (-20 + 100) * 2 = 160
        assertSent(19, (byte) 160);
    }

    // A status of protocol 260 with display index 6 shows the DSP text of status byte 25, here
    // past the 23 texts.
    @Test
    public void integratedAmplifierI1iShowsAStatusBeyondItsDspTexts() throws Exception {
        AudioDevice2 i1i = (AudioDevice2) announceAndConfigure(ProductModel.I1i, 259, 392);
        byte[] status = payload(260, 30);
        status[2 + 13] = 6;
        status[2 + 25] = 30;
        i1i.parseMessage(packet(ProductModel.I1i, 0, status), 2);
        assertEquals("", i1i.getFormatLabel());
    }

    @Test
    public void m10MutesWithCommand18AndTakesTheEcho() throws Exception {
        M10Device m10 = (M10Device) announceAndConfigure(ProductModel.M10, 259, 2);
        sent.clear();
        m10.setMuteOn(true);
        assertSent(18, (byte) 1);
        assertFalse(m10.isMuteOn());
        m10.parseMessage(packet(ProductModel.M10, 18, new byte[] {1}), 1);
        assertTrue(m10.isMuteOn());
    }

    @Test
    public void l1SelectsItsInputWithCommand21() throws Exception {
        Device4 l1 = (Device4) announceAndConfigure(ProductModel.L1, 259, 2);
        // The inputs come with the config: records [21, code, name NUL].
        l1.parseMessage(packet(ProductModel.L1, 3, new byte[] {1, 3, 21, 1, 'A', 0, 21, 2, 'B', 0}), 2);
        sent.clear();
        l1.selectInput(2);
        assertSent(21, (byte) 2);
    }

    @Test
    public void p1SelectsItsInputWithCommand21() throws Exception {
        P1Device p1 = (P1Device) announceAndConfigure(ProductModel.P1, 259, 2);
        // The inputs come with the config: records [21, code, name NUL].
        p1.parseMessage(packet(ProductModel.P1, 3, new byte[] {1, 3, 21, 1, 'A', 0, 21, 2, 'B', 0}), 2);
        sent.clear();
        p1.setInputSource(2);
        assertSent(21, (byte) 2);
    }

    @Test
    public void p10SwitchesToMonoWithCommand31() throws Exception {
        P10Device p10 = (P10Device) announceAndConfigure(ProductModel.P10, 259, 2);
        sent.clear();
        p10.setMonoMode(true);
        assertSent(31, (byte) 1);
    }

    @Test
    public void powerHooksSendCommand17AsDeviceController3AndSelectionOrIdentifySendNone() throws Exception {
        // onPause 17 [1] (the list's "Turn off"), onResume [2], onDisconnect [0] ("Turn on", sent
        // as Wake-on-LAN), onStop [3]; selection (onStart), deselection (onReset) and identify
        // (onClose) send no cmd 17.
        ProductModel[] models = {ProductModel.A1, ProductModel.A15, ProductModel.M1, ProductModel.D15,
                ProductModel.C10, ProductModel.C1m, ProductModel.C1, ProductModel.D1, ProductModel.D10,
                ProductModel.I1a, ProductModel.L10};
        for (ProductModel model : models) {
            Device2 device = model.createDevice(MAC);
            device.applyPacket((event, source, cmd, data) -> sent.add(new Object[] {cmd, data}));
            sent.clear();
            device.onStart();
            device.onReset();
            device.onClose();
            for (Object[] command : sent) {
                assertFalse(model.name(), command[0].equals(17));
            }
            sent.clear();
            device.onPause();
            device.onResume();
            device.onDisconnect();
            device.onStop();
            assertEquals(model.name(), 4, sent.size());
            for (int i = 0; i < 4; i++) {
                assertEquals(model.name(), 17, sent.get(i)[0]);
                assertArrayEquals(model.name(), new byte[] {(byte) new int[] {1, 2, 0, 3}[i]}, (byte[]) sent.get(i)[1]);
            }
        }
    }

    @Test
    public void unknownCodeBecomesANetworkDeviceThatOnlyFollowsTheAnnounce() throws Exception {
        Device2 device = ProductModel.fromCode(99).createDevice(MAC);
        assertTrue(device instanceof NetworkDevice);
        device.parseMessage(packet(ProductModel.UNKNOWN, 0, payload(300, 2)), 2);
        assertTrue(device.isActive());
        assertEquals(300, device.getLastCode());
        // A protocol above 258 makes it drop every later command.
        assertEquals(null, device.parseMessage(packet(ProductModel.UNKNOWN, 18, new byte[] {1}), 2));
    }
}
