package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Codes start at 2, and code 1 from ProcessingStateOptions has no entry here.
 */
public class ProcessingModeOptions extends ArrayList {
    public final Device3 device;

    public ProcessingModeOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("Normal", (byte) 2));
        add(new Pair<>("Bypass", (byte) 3));
    }
}
