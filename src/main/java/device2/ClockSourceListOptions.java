/*
 * Lists the clock-source labels for both sync variants, not in code order. Code 0 is absent.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockSourceListOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ClockSourceListOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Sync Low-Z", (byte)5));
        add(new Pair<>("Sync High-Z", (byte)4));
        add(new Pair<>("Internal clock", (byte)1));
        add(new Pair<>("Audio in", (byte)2));
        add(new Pair<>("Sample rate converter", (byte)3));
        // Shares code 3 with the entry above, so a forward search of the list by code finds index
        // 4 before this entry at index 5.
        add(new Pair<>("SRC - Internal", (byte)3));
        add(new Pair<>("SRC - Sync Low-Z", (byte)7));
        add(new Pair<>("SRC - Sync High-Z", (byte)6));
    }
}
