package device2;

import android.util.Pair;

import java.util.ArrayList;

class ClockSourceOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    ClockSourceOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        final Byte
                SYNC_INPUT_HIGH_Z = 0x04,
                SYNC_INPUT_TERMINATED = 0x05,
                INTERNAL_CLOCK_VALUE = 0x01;

        // Sync entries appear only when filterState matches 10 or 15; otherwise the list holds
        // just the internal clock.
        if (DeviceController.filterState(controller,  (byte) 10)) {
            add(new Pair<>("Sync 75\u2126", SYNC_INPUT_TERMINATED));
            add(new Pair<>("Sync High-Z", SYNC_INPUT_HIGH_Z));
        }
        else if (DeviceController.filterState(controller,  (byte) 15)) {
            // Under 15 the 75Ω label carries the high-Z code 0x04.
            add(new Pair<>("Sync 75\u2126", SYNC_INPUT_HIGH_Z));
            add(new Pair<>("Sync 50\u2126", SYNC_INPUT_TERMINATED));
        }

        add(new Pair<>("Internal clock", INTERNAL_CLOCK_VALUE));
    }
}
