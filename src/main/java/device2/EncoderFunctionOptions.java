/*
 * Lists the functions an encoder can be assigned, pairing each label with a byte code from 0 to 8
 * in ascending order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class EncoderFunctionOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    EncoderFunctionOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // Entry positions match byte values, so each entry's index equals its code; "None" at 0
        // means no function.
        add(new Pair<>("None", (byte) 0));
        add(new Pair<>("Mute", (byte) 1));
        add(new Pair<>("Phase polarity", (byte) 2));
        add(new Pair<>("Channel mode", (byte) 3));
        add(new Pair<>("Input clock source", (byte) 4));
        add(new Pair<>("Input gain", (byte) 5));
        add(new Pair<>("Display mode", (byte) 6));
        add(new Pair<>("LED on/off", (byte) 7));
        add(new Pair<>("Color", (byte) 8));
    }
}
