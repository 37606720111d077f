/*
 * Builds the clock-source choices for one owner. Two sync entries are chosen by whichever
 * ChDevice.isFourthSlotOf check holds, and then Internal clock with code 1 is added in every case.
 * If neither check holds, the list has only that one entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockSourceOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ClockSourceOptions(ChDevice owner) {
        super();
        this.owner = owner;
        // The available sync inputs depend on the device model
        if (ChDevice.isFourthSlotOf(owner, (byte)10)) {
            add(new Pair<>("Sync 75\u2126", (byte)5));
            add(new Pair<>("Sync High-Z", (byte)4));
        } else if (ChDevice.isFourthSlotOf(owner, (byte)15)) {
            // Here the 75Ω sync takes code 4, not the code 5 it has in the branch above, so the
            // same label maps to a different code in each branch.
            add(new Pair<>("Sync 75\u2126", (byte)4));
            add(new Pair<>("Sync 50\u2126", (byte)5));
        }
        add(new Pair<>("Internal clock", (byte)1));
    }
}
