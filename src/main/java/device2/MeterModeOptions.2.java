package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Codes 2 to 4. The index is the code minus 2, so "Volume" is index 2.
 */
public class MeterModeOptions extends ArrayList {
    public final Device3 device;

    public MeterModeOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("Off", (byte) 2));
        add(new Pair<>("Status", (byte) 3));
        add(new Pair<>("Volume", (byte) 4));
    }
}
