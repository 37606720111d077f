/*
 * Lists routing sources as fixed label and code pairs, built the same way for every owner. Codes 0
 * to 32 appear except 9, not in rising order, because Analog in 16 to 18 come before Sync I/O at
 * 10, and the list ends with -2 and -3.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class RoutingSourceOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public RoutingSourceOptions(ChDevice owner) {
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
        // Labels repeat with different codes, such as DAC out left at 19, 21 and 29, so a label
        // alone does not identify its code.
        add(new Pair<>("DAC out left", (byte)19));
        add(new Pair<>("DAC out right", (byte)20));
        add(new Pair<>("DAC out left", (byte)21));
        add(new Pair<>("DAC out right", (byte)22));
        add(new Pair<>("Digital out left", (byte)23));
        add(new Pair<>("Digital out right", (byte)24));
        // Unlike RoutingDestinationOptions, codes 25 and 26 both always get plain fixed labels
        // here.
        add(new Pair<>("DAC mono left", (byte)25));
        add(new Pair<>("DAC mono right", (byte)26));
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
