package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Unlike PowerOverEthernetConditionalOptions, "Yes" (2) is always present here.
 */
public class PowerOverEthernetOptions extends ArrayList {

    public final Device3 device;

    public PowerOverEthernetOptions( Device3 device2 ) {
        super();
        this.device = device2;

        add(new Pair<>("No", (byte) 0));
        add(new Pair<>("If Power-over-Ethernet", (byte) 1));
        add(new Pair<>("Yes", (byte) 2));

    }
}
