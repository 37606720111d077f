/*
 * Pins down Packet's static byte helpers with hand-picked values.
 */
package app.network2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketTest {

    @Test
    public void shortsKeepOrDropTheSign() {
        // 0xFF, 0x01 is 0xFF01, which as a signed big-endian short is -255 and as an unsigned one
        // 65281.
        assertEquals(-255, Packet.bytesToShort((byte) 0xFF, (byte) 0x01));
        assertEquals(0x1234, Packet.bytesToShort((byte) 0x12, (byte) 0x34));
        assertEquals(65281, Packet.bytesToUnsignedShort((byte) 0xFF, (byte) 0x01));
    }

    @Test
    public void wideIntegersAreBigEndianAndNeverNegative() {
        assertEquals(0x010203, Packet.bytesToInt24((byte) 1, (byte) 2, (byte) 3));
        assertEquals(0xFFFFFF, Packet.bytesToInt24((byte) 0xFF, (byte) 0xFF, (byte) 0xFF));
        // The top bit of the first byte is dropped: 0xFF, 0, 0, 0 gives 0x7F000000, not a negative
        // int.
        assertEquals(0x7F000000, Packet.bytesToInt32((byte) 0xFF, (byte) 0, (byte) 0, (byte) 0));
        assertEquals(0x01020304, Packet.bytesToInt32((byte) 1, (byte) 2, (byte) 3, (byte) 4));
    }

    @Test
    public void toByteKeepsTheLowEightBits() {
        // 258 is 0x102, so its low eight bits give 2; 255 becomes the signed byte -1, and
        // unsignedByte turns that back into 255.
        assertEquals(2, Packet.toByte(258));
        assertEquals(-1, Packet.toByte(255));
        assertEquals(255, Packet.unsignedByte(Packet.toByte(255)));
    }
}
