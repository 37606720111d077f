/*
 * Builds the input-source choices from three clock entries picked by whichever
 * ChDevice.isFourthSlotOf check holds, followed by Audio in with code 2 in every case. If neither
 * check holds, Audio in is the only entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class InputSourceOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public InputSourceOptions(ChDevice owner) {
        super();
        this.owner = owner;
        if (ChDevice.isFourthSlotOf(owner, (byte)10)) {
            add(new Pair<>("Sync 75\u2126", (byte)5));
            add(new Pair<>("Sync High-Z", (byte)4));
            add(new Pair<>("Internal clock", (byte)1));
        } else if (ChDevice.isFourthSlotOf(owner, (byte)15)) {
            // Unlike the first branch, code 5 here is the 50Ω sync, and the 75Ω sync moves to code
            // 4.
            add(new Pair<>("Sync 50\u2126", (byte)5));
            add(new Pair<>("Sync 75\u2126", (byte)4));
            add(new Pair<>("Internal clock", (byte)1));
        }
        add(new Pair<>("Audio in", (byte)2));
    }
}
