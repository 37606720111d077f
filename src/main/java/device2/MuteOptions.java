/*
 * Maps Muted to code 1 and Unmuted to code 0, listing Muted first, ahead of the lower code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class MuteOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public MuteOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Muted", (byte)1));
        add(new Pair<>("Unmuted", (byte)0));
    }
}
