/*
 * Maps five gain steps to codes 2 through 6, from -30 dB up to +18 dB; the code rises with the
 * gain, and 0 and 1 have no entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class GainLevelOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    GainLevelOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>("-30 dB", (byte) 2));
        add(new Pair<>("-20 dB", (byte) 3));
        add(new Pair<>("-10 dB", (byte) 4));
        add(new Pair<>("0 dB", (byte) 5));
        add(new Pair<>("+18 dB", (byte) 6));
    }
}
