package device2;

import android.util.Pair;

import java.util.ArrayList;

class ShutdownModeOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    ShutdownModeOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // Code 0 is auto shutdown and code 1 keeps the unit on.
        add(new Pair<>("Auto shutdown", (byte) 0));
        add(new Pair<>("Always on", (byte) 1));
    }
}
