/*
 * Maps No to code 0 and Yes to code 1, so each entry's index is its code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class YesNoOptions  extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public YesNoOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("No", (byte)0));
        add(new Pair<>("Yes", (byte)1));
    }
}
