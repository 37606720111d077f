package device2;

import android.util.Pair;

import java.util.ArrayList;

class ProcessingModeOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    ProcessingModeOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // Codes 2 and 3 match Normal and Bypass in ProcessingStateOptions, which also adds
        // Disabled.
        add(new Pair<>("Normal", (byte) 2));
        add(new Pair<>("Bypass", (byte) 3));
    }
}
