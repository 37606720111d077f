/*
 * Holds a raw list mapping byte 0x01 to false and 0x02 to true; each pair puts the byte first,
 * unlike the boolean-keyed lists.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class BooleanPairOptions extends ArrayList {

    public final Device3 device;

    public BooleanPairOptions( Device3 device2 ) {
        super();
        this.device = device2;
        add(new Pair<>((byte) 0x01, false));
        add(new Pair<>((byte) 0x02, true));
    }
}
