/*
 * Lists four loopback modes. "Auto" (1) is placed ahead of "Off" (0), so the index and the code
 * differ for the first two entries.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class LoopbackModeOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    LoopbackModeOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>("Auto", (byte) 1));
        add(new Pair<>("Off", (byte) 0));
        add(new Pair<>("Loopback", (byte) 2));
        add(new Pair<>("Internal", (byte) 3));
    }
}
