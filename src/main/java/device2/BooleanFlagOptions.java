/*
 * Maps byte code 1 to false and code 2 to true, with the byte first in each pair.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class BooleanFlagOptions extends ArrayList<Pair<Byte, Boolean>> {
    private final ChDevice owner;

    public BooleanFlagOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>((byte)1, false));
        add(new Pair<>((byte)2, true));
    }
}
