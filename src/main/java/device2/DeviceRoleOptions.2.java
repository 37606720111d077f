package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Codes 1 to 4, with no 0. The index is the code minus 1, so "Custom" is index 3.
 */
public class DeviceRoleOptions extends ArrayList {

    public final Device3 device;

    public DeviceRoleOptions(Device3 device2 ) {
        super();
        this.device = device2;

        add(new Pair<>("Power master", (byte) 1));
        add(new Pair<>("Master", (byte) 2));
        add(new Pair<>("Client", (byte) 3));
        add(new Pair<>("Custom", (byte) 4));
    }
}
