package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Code equals list index: 0 is auto shutdown and 1 is always on.
 */
public class ShutdownModeOptions extends ArrayList {

    public final Device3 device;

    public ShutdownModeOptions( Device3 device2 ) {
        super();
        this.device = device2;

        add(new Pair<>("Auto shutdown", (byte) 0));
        add(new Pair<>("Always on", (byte) 1));

    }
}
