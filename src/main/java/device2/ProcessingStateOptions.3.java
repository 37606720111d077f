package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Codes 1 to 3. The index is the code minus 1, so "Bypass" is index 2.
 */
public class ProcessingStateOptions extends ArrayList {
    public final Device3 device;

    public ProcessingStateOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("Disabled", (byte) 1));
        add(new Pair<>("Normal", (byte) 2));
        add(new Pair<>("Bypass", (byte) 3));
    }
}
