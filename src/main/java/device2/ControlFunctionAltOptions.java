/*
 * Builds a fixed list of nine control function labels with byte codes 0 through 8 in order, so
 * each entry's index equals its code; it matches ControlFunctionOptions entry for entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ControlFunctionAltOptions extends ArrayList {

    public final Device3 device;

    public ControlFunctionAltOptions(Device3 device2 ) {
        super();
        this.device = device2;

        add(new Pair<>("None", (byte) 0));
        add(new Pair<>("Mute", (byte) 1));
        add(new Pair<>("Phase polarity", (byte) 2));
        add(new Pair<>("Channel mode", (byte) 3));
        add(new Pair<>("Input clock source", (byte) 4));
        add(new Pair<>("Input gain", (byte) 5));
        add(new Pair<>("Display mode", (byte) 6));
        add(new Pair<>("LED on/off", (byte) 7));
        add(new Pair<>("Color", (byte) 8));

    }
}
