/*
 * Offers Auto shutdown with code 0 and Always on with code 1, so each entry's index equals its
 * code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ShutdownModeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ShutdownModeOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Auto shutdown", (byte)0));
        add(new Pair<>("Always on", (byte)1));
    }
}
