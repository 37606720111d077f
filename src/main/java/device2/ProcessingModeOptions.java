/*
 * Offers Normal with code 2 and Bypass with code 3, and codes below 2 have no entry here.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ProcessingModeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ProcessingModeOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Normal", (byte)2));
        add(new Pair<>("Bypass", (byte)3));
    }
}
