/*
 * Lists three meter modes coded 2 to 4, so each index is its code minus 2; for example, Volume is
 * at index 2 with code 4.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class MeterModeOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    MeterModeOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>("Off", (byte) 2));
        add(new Pair<>("Status", (byte) 3));
        add(new Pair<>("Volume", (byte) 4));
    }
}
