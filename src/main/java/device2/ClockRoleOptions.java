/*
 * Lists four clock-role labels with codes 1 to 4, and no entry has code 0, so each entry's index
 * is its code minus one.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockRoleOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ClockRoleOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Power master", (byte)1));
        add(new Pair<>("Master", (byte)2));
        add(new Pair<>("Client", (byte)3));
        add(new Pair<>("Custom", (byte)4));
    }

}
