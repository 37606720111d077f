package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Group numbers are one-based and codes zero-based, so Group 1 sends 0 and Group 8 sends 7.
 */
public class GroupOptions extends ArrayList {
    public final Device3 device;


    public GroupOptions(Device3 device2) {
        super();
        this.device = device2;

        add(new Pair<>("Group 1", (byte) 0));
        add(new Pair<>("Group 2", (byte) 1));
        add(new Pair<>("Group 3", (byte) 2));
        add(new Pair<>("Group 4", (byte) 3));
        add(new Pair<>("Group 5", (byte) 4));
        add(new Pair<>("Group 6", (byte) 5));
        add(new Pair<>("Group 7", (byte) 6));
        add(new Pair<>("Group 8", (byte) 7));
    }
}
