/*
 * Builds the choices for a power-over-Ethernet condition: two entries are always present, and a
 * third depends on the controller.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class ConditionalPowerOverEthernetOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    ConditionalPowerOverEthernetOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>("No", (byte) 0));
        add(new Pair<>("If Power-over-Ethernet", (byte) 1));

        // "Yes" (byte 2) is added only when ChDevice.isEthernetOf matches id 1 or 14; otherwise
        // the list has two entries.
        if (ChDevice.isEthernetOf(controller, (byte) 1) ||
            ChDevice.isEthernetOf(controller, (byte) 14))
        {
            add(new Pair<>("Yes", (byte) 2));
        }
    }
}
