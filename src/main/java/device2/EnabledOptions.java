/*
 * Pairs the Boolean enabled state with its byte, listing true as 1 before false as 0.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class EnabledOptions extends ArrayList<Pair<Boolean, Byte>> {
    private final DeviceController controller;

    EnabledOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>(true, (byte) 1));
        add(new Pair<>(false, (byte) 0));
    }
}
