/*
 * Holds one entry whose label is null and whose code is 0, so any code reading that label gets
 * null.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class EmptyLabelOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public EmptyLabelOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>(null, (byte)0));
    }
}
