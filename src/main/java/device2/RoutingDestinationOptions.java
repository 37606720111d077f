/*
 * Builds the routing-destination list from fixed label and code pairs plus one entry that depends
 * on the owner's current left output value. Entries are not in code order: Analog in 16 to 18 come
 * before Sync I/O at 10, code 9 never appears, and several labels repeat with different codes. The
 * list ends with two negative codes, -2 and -3.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class RoutingDestinationOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public RoutingDestinationOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("None", (byte)0));
        add(new Pair<>("Control", (byte)1));
        add(new Pair<>("Streaming", (byte)2));
        add(new Pair<>("Digital in 1", (byte)3));
        add(new Pair<>("Digital in 2", (byte)4));
        add(new Pair<>("Digital in 3", (byte)5));
        add(new Pair<>("USB in 1", (byte)6));
        add(new Pair<>("USB in 2", (byte)7));
        add(new Pair<>("USB in 3", (byte)8));
        add(new Pair<>("Analog in 1", (byte)16));
        add(new Pair<>("Analog in 2", (byte)17));
        add(new Pair<>("Analog in 3", (byte)18));
        add(new Pair<>("Sync I/O", (byte)10));
        add(new Pair<>("Digital in HD 1", (byte)11));
        add(new Pair<>("Digital in HD 2", (byte)12));
        add(new Pair<>("Digital in HD 3", (byte)13));
        add(new Pair<>("Streaming HD", (byte)14));
        add(new Pair<>("Clock Sync", (byte)15));
        add(new Pair<>("DAC out left", (byte)19));
        add(new Pair<>("DAC out right", (byte)20));
        add(new Pair<>("DAC out left", (byte)21));
        add(new Pair<>("DAC out right", (byte)22));
        add(new Pair<>("Digital out left", (byte)23));
        add(new Pair<>("Digital out right", (byte)24));
        // A mono DAC source that is currently selected gets a generated label
        if (ChDevice.outLeftOf(owner).getValue() == 25) {
            add(new Pair<>(ChDevice.formatValueOf(owner, "DAC mono left v", ChDevice.slotIdsOf(owner)[0]), (byte)25));
        } else if (ChDevice.outLeftOf(owner).getValue() == 26) {
            add(new Pair<>(ChDevice.formatValueOf(owner, "DAC mono right v", ChDevice.slotIdsOf(owner)[0]), (byte)26));
        } else {
            add(new Pair<>("DAC mono left", (byte)25));
        }
        add(new Pair<>("DAC mono left", (byte)27));
        add(new Pair<>("DAC mono right", (byte)28));
        add(new Pair<>("DAC out left", (byte)29));
        add(new Pair<>("DAC out right", (byte)30));
        add(new Pair<>("Digital out left", (byte)31));
        add(new Pair<>("Digital out right", (byte)32));
        add(new Pair<>("Unknown", (byte)-2));
        add(new Pair<>("Unsupported", (byte)-3));
    }
}
