/*
 * Defines the contract shared by the setting types: visibility with change reporting, a name, the
 * current value as bytes, updating from received bytes, and a listener for user changes. It also
 * holds Choice, a titled and named list of pairs, and Packet helpers that build messages from a
 * two-byte big-endian message type followed by up to three payload bytes.
 */
package app.setting;

import java.util.ArrayList;
import java.util.List;

public interface Setting {

    interface ValueListener {
        /**
         * The implementations shown pass the setting, its code bytes and its encoded value bytes,
         * in that order.
         */
        void onValueChanged(Setting st, byte[] values, byte[] valueType);
    }
    boolean isVisible();

    /**
     * The implementations shown return true only when the flag actually flips.
     */
    boolean setVisible(boolean visible);

    String getName();

    byte[] getValues();

    /**
     * Returns whether the update changed the stored state.
     */
    boolean updateFrom(byte[] data);

    void setListener(ValueListener valueListener);

    class Choice {
        public List pairs;
        public String title;
        public String name;

        public Choice(ArrayList pairs, String title, String name) {
            this.pairs = pairs;
            this.title = title;
            this.name = name;
        }
    }

    /**
     * xx xx msgType 2byte
     * xx    data    0-3byte
     */
    abstract class Packet {
        /**
         * Example: 0x1234 gives {0x12, 0x34}. Masking with 0xFFFF drops higher bits, so 0x12345
         * gives {0x23, 0x45}.
         */
        public static byte[] encodeShort(int msgType) {
            byte[] data = new byte[2];
            data[0] = (byte) ((msgType & 0xFFFF) >> 8);
            data[1] = (byte) (msgType & 0xFF);
            return data;
        }

        /**
         * Same two-byte header as encodeShort, followed by the payload bytes in argument order.
         */
        public static byte[] encodeShortByte(int msgType, byte b1) {
            byte[] data = new byte[3];
            data[0] = (byte) ((msgType & 0xFFFF) >> 8);
            data[1] = (byte) (msgType & 0xFF);
            data[2] = b1;
            return data;
        }

        public static byte[] encodeShortBytes2(int msgType, byte b1, byte b2) {
            byte[] data = new byte[4];
            data[0] = (byte) ((msgType & 0xFFFF) >> 8);
            data[1] = (byte) (msgType & 0xFF);
            data[2] = b1;
            data[3] = b2;
            return data;
        }

        public static byte[] encodeShortBytes3(int msgType, byte b1, byte b2, byte b3) {
            byte[] data = new byte[5];
            data[0] = (byte) ((msgType & 0xFFFF) >> 8);
            data[1] = (byte) (msgType & 0xFF);
            data[2] = b1;
            data[3] = b2;
            data[4] = b3;
            return data;
        }
    }

}
