/*
 * Maps the two phase polarity choices to bytes 0 and 1, so each entry's index equals its code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class PhasePolarityOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    PhasePolarityOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>("In phase", (byte) 0));
        add(new Pair<>("Out of phase", (byte) 1));
    }
}
