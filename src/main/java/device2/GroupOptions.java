/*
 * Lists eight group labels numbered from one, each with a code one lower, so Group 1 has code 0
 * and Group 8 has code 7, and each entry's index matches its code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class GroupOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public GroupOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Group 1", (byte)0));
        add(new Pair<>("Group 2", (byte)1));
        add(new Pair<>("Group 3", (byte)2));
        add(new Pair<>("Group 4", (byte)3));
        add(new Pair<>("Group 5", (byte)4));
        add(new Pair<>("Group 6", (byte)5));
        add(new Pair<>("Group 7", (byte)6));
        add(new Pair<>("Group 8", (byte)7));
    }
}
