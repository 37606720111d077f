/*
 * Holds an on/off choice as two pairs, in this order: true sends byte 1, false sends byte 0.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class FlagToggleOptions extends ArrayList {
    public final Device3 device;


    public FlagToggleOptions(Device3 device2) {
        super();
        this.device = device2;

        add(new Pair<>(true, (byte) 0x01));
        add(new Pair<>(false, (byte) 0x00));
    }
}
