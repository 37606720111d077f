/*
 * Offers Off with code 2 and Status with code 3, and codes 0 and 1 have no entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class StatusLedOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public StatusLedOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Off", (byte)2));
        add(new Pair<>("Status", (byte)3));
    }
}
