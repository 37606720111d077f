/*
 * Lists three output-level labels with codes 0 to 2 in rising order, so each entry's index is its
 * code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class OutputLevelOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public OutputLevelOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("1.0 Vrms", (byte)0));
        add(new Pair<>("2.5 Vrms", (byte)1));
        add(new Pair<>("5.0 Vrms", (byte)2));
    }
}
