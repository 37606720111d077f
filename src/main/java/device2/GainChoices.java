/*
 * Lists five gain labels with codes 2 to 6 in rising order, and codes 0 and 1 are absent, so each
 * index is its code minus two; for example, 0 dB, with code 5, is at index 3.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class GainChoices extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public GainChoices(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("-30 dB", (byte)2));
        add(new Pair<>("-20 dB", (byte)3));
        add(new Pair<>("-10 dB", (byte)4));
        add(new Pair<>("0 dB", (byte)5));
        add(new Pair<>("+18 dB", (byte)6));
    }
}
