/*
 * Maps true to code 0 and false to code 1, so true is listed first and gets the lower code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class BooleanIndexOptions extends ArrayList<Pair<Boolean, Byte>> {
    private final ChDevice owner;

    public BooleanIndexOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>(true, (byte)0));
        add(new Pair<>(false, (byte)1));
    }
}
