/*
 * Maps true to byte 0 and false to byte 1, which is the reverse of the lists that send 1 for true.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class BooleanOptions extends ArrayList<Pair<Boolean, Byte>> {
    private final DeviceController controller;

    BooleanOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>(true, (byte) 0));
        add(new Pair<>(false, (byte) 1));
    }
}
