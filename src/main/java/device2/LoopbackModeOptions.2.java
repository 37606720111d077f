package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * "Auto" is listed first but sends 1, so index and code differ: index 1 holds code 0.
 */
public class LoopbackModeOptions extends ArrayList {

    public final Device3 device;

    public LoopbackModeOptions( Device3 device2 ) {
        super();
        this.device = device2;

        add( new Pair<>("Auto", (byte) 1));
        add( new Pair<>("Off", (byte) 0));
        add( new Pair<>("Loopback", (byte) 2));
        add( new Pair<>("Internal", (byte) 3));

    }
}
