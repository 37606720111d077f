/*
 * Wraps the caller's label, stored as given even if null, in a single entry with code 0.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class SingleLabelOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public SingleLabelOptions(ChDevice owner, String label) {
        super();
        this.owner = owner;
        add(new Pair<>(label, (byte)0));
    }
}
