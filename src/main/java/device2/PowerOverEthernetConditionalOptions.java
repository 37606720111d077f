/*
 * Builds the choices No (0) and If Power-over-Ethernet (1), and adds Yes (2) only when the
 * device's Ethernet value is 0x01 or 0x0E.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class PowerOverEthernetConditionalOptions extends ArrayList {

    public final Device3 device;

    public PowerOverEthernetConditionalOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("No", (byte) 0));
        add(new Pair<>("If Power-over-Ethernet", (byte) 1));
        // Any other device gets a two-entry list, so code 2 has no label for it.
        if( ChDevice.isEthernetOf( device, (byte) 0x01 ) || ChDevice.isEthernetOf( device, (byte) 0x0E ) )
        {
            add(new Pair<>("Yes", (byte) 2));
        }
    }
}
