/*
 * Holds a single placeholder choice whose label is null and whose byte is 0.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class EmptyOptions extends ArrayList<Pair<Object, Byte>> {
    private final DeviceController controller;

    EmptyOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // The only label is null, so any code that reads it needs a null check.
        add(new Pair<>(null, (byte) 0));
    }
}
