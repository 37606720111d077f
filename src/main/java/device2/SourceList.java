/*
 * Builds a fixed table that pairs source names with byte codes for one ChDevice, stored as
 * android.util.Pair entries in a raw list. The constructor fills the whole table once. It reads
 * the device's right-output value to choose the label of one mono DAC entry. Entries follow
 * display order, not code order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class SourceList extends ArrayList {
    private final ChDevice chDevice;

    public SourceList(ChDevice chDevice2) {
        this.chDevice = chDevice2;
        add(new Pair<>("None", (byte) 0));
        add(new Pair<>("Control", (byte) 1));
        add(new Pair<>("Streaming", (byte) 2));
        add(new Pair<>("Digital in 1", (byte) 3));
        add(new Pair<>("Digital in 2", (byte) 4));
        add(new Pair<>("Digital in 3", (byte) 5));
        add(new Pair<>("USB in 1", (byte) 6));
        add(new Pair<>("USB in 2", (byte) 7));
        add(new Pair<>("USB in 3", (byte) 8));
        // From here list index and code differ: index 9 holds code 16, and codes 10 to 15 come
        // after code 18.
        add(new Pair<>("Analog in 1", (byte) 16));
        add(new Pair<>("Analog in 2", (byte) 17));
        add(new Pair<>("Analog in 3", (byte) 18));
        add(new Pair<>("Sync I/O", (byte) 10));
        add(new Pair<>("Digital in HD 1", (byte) 11));
        add(new Pair<>("Digital in HD 2", (byte) 12));
        add(new Pair<>("Digital in HD 3", (byte) 13));
        add(new Pair<>("Streaming HD", (byte) 14));
        add(new Pair<>("Clock Sync", (byte) 15));
        add(new Pair<>("DAC out left", (byte) 19));
        add(new Pair<>("DAC out right", (byte) 20));
        // Labels repeat across codes, as 19 and 21 both read DAC out left, so only the byte tells
        // these entries apart.
        add(new Pair<>("DAC out left", (byte) 21));
        add(new Pair<>("DAC out right", (byte) 22));
        add(new Pair<>("Digital out left", (byte) 23));
        add(new Pair<>("Digital out right", (byte) 24));
        // The currently selected mono DAC output gets a label built by the device
        if (ChDevice.outRightOf(chDevice2).getValue() == 25) {
            // A right-output value of 25 adds only code 25, labelled by the device from slot id
            // index 1, and code 26 is then absent.
            add(new Pair<>(ChDevice.formatValueOf(chDevice2, "DAC mono left v", ChDevice.slotIdsOf(chDevice2)[1]), (byte) 25));
        } else if (ChDevice.outRightOf(chDevice2).getValue() == 26) {
            add(new Pair<>(ChDevice.formatValueOf(chDevice2, "DAC mono right v", ChDevice.slotIdsOf(chDevice2)[1]), (byte) 26));
        } else {
            add(new Pair<>("DAC mono right", (byte) 26));
        }
        add(new Pair<>("DAC mono left", (byte) 27));
        add(new Pair<>("DAC mono right", (byte) 28));
        add(new Pair<>("DAC out left", (byte) 29));
        add(new Pair<>("DAC out right", (byte) 30));
        add(new Pair<>("Digital out left", (byte) 31));
        add(new Pair<>("Digital out right", (byte) 32));
        add(new Pair<>("Unknown", (byte) -2));
        add(new Pair<>("Unsupported", (byte) -3));
    }
}
