/*
 * Maps the two mute states to bytes, Muted as 1 and Unmuted as 0, with Muted listed first.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class MuteStateOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    MuteStateOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>("Muted", (byte) 1));
        add(new Pair<>("Unmuted", (byte) 0));
    }
}
