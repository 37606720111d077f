/*
 * Builds the sample-rate-converter choices in three parts: direct clock entries picked by
 * ChDevice.isFourthSlotOf, then Audio in with code 2, then converter entries picked by the same
 * checks. For example, when the check on 15 holds the codes run 4, 5, 1, 2, 3, 6, 7. When neither
 * check holds, the list is only Audio in (2) and Sample rate converter (3).
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class SampleRateConverterOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public SampleRateConverterOptions(ChDevice owner) {
        super();
        this.owner = owner;
        if (ChDevice.isFourthSlotOf(owner, (byte)10)) {
            add(new Pair<>("Sync 75\u2126", (byte)5));
            add(new Pair<>("Sync High-Z", (byte)4));
            add(new Pair<>("Internal clock", (byte)1));
        } else if (ChDevice.isFourthSlotOf(owner, (byte)15)) {
            add(new Pair<>("Sync 75\u2126", (byte)4));
            add(new Pair<>("Sync 50\u2126", (byte)5));
            add(new Pair<>("Internal clock", (byte)1));
        }
        add(new Pair<>("Audio in", (byte)2));
        // Repeats the tests used above, so both halves of the list always take the matching
        // branch.
        if (ChDevice.isFourthSlotOf(owner, (byte)10)) {
            add(new Pair<>("SRC - Internal", (byte)3));
            add(new Pair<>("SRC - Sync 75\u2126", (byte)7));
            add(new Pair<>("SRC - Sync High-Z", (byte)6));
        } else if (ChDevice.isFourthSlotOf(owner, (byte)15)) {
            add(new Pair<>("SRC - Internal", (byte)3));
            add(new Pair<>("SRC - Sync 75\u2126", (byte)6));
            add(new Pair<>("SRC - Sync 50\u2126", (byte)7));
        } else {
            add(new Pair<>("Sample rate converter", (byte)3));
        }
    }
}
