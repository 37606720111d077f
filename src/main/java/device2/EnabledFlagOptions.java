/*
 * Pairs true with code 1 and false with code 0, so the entry order is the reverse of the code
 * order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class EnabledFlagOptions extends ArrayList<Pair<Boolean, Byte>> {
    private final ChDevice owner;

    public EnabledFlagOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>(true, (byte)1));
        add(new Pair<>(false, (byte)0));
    }
}
