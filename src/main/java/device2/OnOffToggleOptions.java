/*
 * Maps true to code 1 and false to code 0, with true listed first at index 0.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class OnOffToggleOptions extends ArrayList<Pair<Boolean, Byte>> {
    private final ChDevice owner;

    public OnOffToggleOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>(true, (byte)1));
        add(new Pair<>(false, (byte)0));
    }
}
