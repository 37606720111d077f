package device2;

import android.util.Pair;

import java.util.ArrayList;

class ProcessingStateOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    ProcessingStateOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // Adds Disabled at 1 ahead of the two codes in ProcessingModeOptions.
        add(new Pair<>("Disabled", (byte) 1));
        add(new Pair<>("Normal", (byte) 2));
        add(new Pair<>("Bypass", (byte) 3));
    }
}
