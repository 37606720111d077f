/*
 * Lists Disabled, Normal and Bypass with codes 1 to 3, so each entry's index is its code minus
 * one.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ProcessingStateOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ProcessingStateOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Disabled", (byte)1));
        add(new Pair<>("Normal", (byte)2));
        add(new Pair<>("Bypass", (byte)3));
    }
}
