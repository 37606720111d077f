/*
 * Maps the bytes 1 and 2 to false and true, with the byte first in each pair rather than the
 * Boolean.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class BooleanChoiceOptions extends ArrayList<Pair<Byte, Boolean>> {
    private final DeviceController controller;

    BooleanChoiceOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>((byte) 1, false));
        add(new Pair<>((byte) 2, true));
    }
}
