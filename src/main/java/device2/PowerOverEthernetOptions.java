/*
 * Builds the power-over-Ethernet choices. The ChDevice constructor always lists No (0) and If
 * Power-over-Ethernet (1), and adds Yes (2) only when ChDevice.isEthernetOf holds for code 1 or
 * 14. The other two constructors list all three entries with no check.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class PowerOverEthernetOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public PowerOverEthernetOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("No", (byte)0));
        add(new Pair<>("If Power-over-Ethernet", (byte)1));
        // For any other owner the list stops at two entries, so code 2 has no entry to match.
        if (ChDevice.isEthernetOf(owner, (byte)1) || ChDevice.isEthernetOf(owner, (byte)14)) {
            add(new Pair<>("Yes", (byte)2));
        }
    }

    // All three levels are always listed for the C12 and C12m, unlike ConditionalPowerOverEthernetOptions,
    // which may omit Yes.
    public PowerOverEthernetOptions(DeviceController controller) {
        super();
        this.owner = controller;
        add(new Pair<>("No", (byte) 0));
        add(new Pair<>("If Power-over-Ethernet", (byte) 1));
        add(new Pair<>("Yes", (byte) 2));
    }

    public PowerOverEthernetOptions(Device3 device) {
        super();
        this.owner = device;
        add(new Pair<>("No", (byte) 0));
        add(new Pair<>("If Power-over-Ethernet", (byte) 1));
        add(new Pair<>("Yes", (byte) 2));
    }
}
