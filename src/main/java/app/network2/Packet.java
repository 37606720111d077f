/*
 * Holds one parsed frame, with its sender address, header fields, text and payload, plus static
 * helpers that assemble integers from wire bytes. The shorter constructor leaves the transport as
 * NONE; receivers set it afterwards through withProtocol, which changes this instance in place.
 */
package app.network2;

import java.net.InetAddress;

public class Packet {

    /**
     * Transport that delivered the frame, set through withProtocol and printed first by toString.
     */
    public Protocol2 service;
    public InetAddress address;
    public int patch;
    public int sequence;
    public int flags;
    public String text;
    public int cmd;
    public int source;
    public int target;
    public byte[] payload;

    public Packet(Protocol2 protocol, InetAddress address, int patch, int sequence, int flags, String text, int cmd, int source, int target, byte[] payload) {
        this.service = protocol;
        this.address = address;
        this.patch = patch;
        this.sequence = sequence;
        this.flags = flags;
        this.text = text;
        this.cmd = cmd;
        this.source = source;
        this.target = target;
        this.payload = payload;
    }

    /**
     * The high byte keeps its sign: 0xFF, 0x01 gives (-1 << 8) + 1 = -255, whereas
     * bytesToUnsignedShort gives 65281.
     */
    public static int bytesToShort(byte high, byte low) {
        return (high << 8) + (low & 0xff);
    }

    public static int unsignedByte(byte value) {
        return value & 0xff;
    }

    public static int bytesToUnsignedShort(byte high, byte low) {
        return ((high & 0xff) << 8) + (low & 0xff);
    }

    /**
     * + binds tighter than <<, so this is ((b0 << 8) + b1) << 8 plus b2; bytes 01 02 03 give
     * 66051.
     */
    public static int bytesToInt24(byte b0, byte b1, byte b2) {
        return (((b0 & 0xff) << 8) + (b1 & 0xff) << 8) + (b2 & 0xff);
    }

    /**
     * The top bit of b0 is masked off, so the result is never negative: FF 00 00 00 gives
     * 0x7F000000 = 2130706432.
     */
    public static int bytesToInt32(byte b0, byte b1, byte b2, byte b3) {
        return ((((b0 & 0x7f) << 8) + (b1 & 0xff) << 8) + (b2 & 0xff) << 8) + (b3 & 0xff);
    }

    /**
     * Keeps the low 8 bits, so 258 becomes 2.
     */
    public static byte toByte(int value) {
        return (byte) (value & 0xff);
    }

    public int getCmd() {
        return this.cmd;
    }

    public int getFlags() {
        return this.flags;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public String getText() {
        return this.text;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getSource() {
        return this.source;
    }

    public int getTarget() {
        return this.target;
    }

    public int getPatch() {
        return this.patch;
    }

    /**
     * Mutates this packet and returns it, so callers can pass the result straight into a
     * dispatcher.
     */
    public Packet withProtocol(Protocol2 protocol) {
        this.service = protocol;
        return this;
    }

    public String toString() {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("From(");
        stringBuilder.append(this.service);
        stringBuilder.append("): ");
        stringBuilder.append(this.address);
        stringBuilder.append(", Source: ");
        stringBuilder.append(this.source);
        stringBuilder.append(", Target: ");
        stringBuilder.append(this.target);
        stringBuilder.append(", Cmd: ");
        stringBuilder.append(this.cmd);
        stringBuilder.append(", Patch: ");
        stringBuilder.append(this.patch);
        stringBuilder.append(", Flags: ");
        stringBuilder.append(this.flags);
        stringBuilder.append(", Payload:");

        // Each byte is printed as unpadded lowercase hex, so 0x05 appears as 5 and 0xAB as ab.
        for (final byte b : this.payload) {
            stringBuilder.append(" ");
            stringBuilder.append(Integer.toHexString(Packet.unsignedByte(b)));
        }

        return stringBuilder.toString();
    }

    /**
     * Leaves the protocol as NONE until withProtocol is called.
     */
    public Packet(InetAddress address, int patch, int sequence, int flags, String text, int cmd, int source, int target, byte[] payload) {
        this(Protocol2.NONE, address, patch, sequence, flags, text, cmd, source, target, payload);
    }

    public static enum Protocol2 {
        NONE,
        UDP,
        TCP;

        private Protocol2() {
        }

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static Protocol2[] getAll() {
            return new Protocol2[]{NONE, UDP, TCP};
        }
    }
}
