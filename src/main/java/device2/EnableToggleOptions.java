/*
 * Maps true to code 1 and false to code 0, listing true first so that index 0 carries code 1.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class EnableToggleOptions  extends ArrayList<Pair<Boolean, Byte>> {
    private final ChDevice owner;

    public EnableToggleOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>(true, (byte)1));
        add(new Pair<>(false, (byte)0));
    }
}
