/*
 * Holds a raw list mapping true to byte 0 and false to byte 1, the inverse of the enabled and
 * switch lists.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class BooleanStateOptions extends ArrayList {
    public final Device3 device;

    public BooleanStateOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>(true, (byte) 0));
        add(new Pair<>(false, (byte) 1));
    }
}
