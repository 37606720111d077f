/*
 * Lists four monitor modes with codes 0 to 3 but puts Auto, code 1, first, so index and code
 * differ for the first two entries.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class MonitorModeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public MonitorModeOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Auto", (byte)1));
        add(new Pair<>("Off", (byte)0));
        add(new Pair<>("Loopback", (byte)2));
        add(new Pair<>("Internal", (byte)3));
    }
}
