/*
 * Maps Local to code 0 and Global to code 100, and the codes between them have no entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ScopeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ScopeOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Local", (byte)0));
        add(new Pair<>("Global", (byte)100));
    }
}
