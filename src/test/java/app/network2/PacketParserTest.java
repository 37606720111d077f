package app.network2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import org.junit.Test;
import standin.StandInDevice;

public class PacketParserTest {

    @Test
    public void standInFramesParseIntoPacketsOneAfterTheOther() throws Exception {
        InetAddress address = InetAddress.getByName("127.0.0.2");
        StandInDevice device = new StandInDevice(address, 40, "02-00-00-00-00-01", 3,
                InetAddress.getByName("127.0.0.1"));
        device.flags = 0x28;
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        byte[] first = device.frame(19, new byte[] {0x01, 0x40});
        two.writeBytes(first);
        two.writeBytes(device.frame(3, new byte[0]));
        byte[] bytes = two.toByteArray();

        PacketParser parser = new PacketParser(address);
        // parse returns the offset where the next frame starts, here the length of the first
        // frame.
        int next = parser.parse(bytes);
        assertEquals(first.length, next);
        Packet packet = parser.buildPacket();
        assertEquals(19, packet.getCmd());
        assertEquals(3, packet.getSequence());
        assertEquals(0x28, packet.getFlags());
        assertEquals("02-00-00-00-00-01", packet.getText());
        assertEquals(40, packet.getSource());
        assertEquals(0, packet.getTarget());
        assertEquals(32, packet.getPatch());
        assertArrayEquals(new byte[] {0x01, 0x40}, packet.getPayload());
        assertEquals(address, packet.getAddress());

        // Given exactly the rest of the buffer, parse returns 0 because nothing follows the second
        // frame; that packet has its own cmd and target and an empty payload.
        assertEquals(0, parser.parse(Arrays.copyOfRange(bytes, next, bytes.length)));
        Packet second = parser.buildPacket();
        assertEquals(3, second.getCmd());
        assertEquals(1, second.getTarget());
        assertEquals(0, second.getPayload().length);
    }
}
