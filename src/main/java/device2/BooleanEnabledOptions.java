/*
 * Holds a raw list of two Pair entries that map true to byte 1 and false to byte 0, and keeps the
 * given device in a final field.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class BooleanEnabledOptions extends ArrayList {
    public final Device3 device;

    public BooleanEnabledOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>(true, (byte) 1));
        add(new Pair<>(false, (byte) 0));
    }
}
