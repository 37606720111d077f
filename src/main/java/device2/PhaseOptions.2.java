package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Code equals index: 0 is in phase, 1 is out of phase.
 */
public class PhaseOptions extends ArrayList {
    public final Device3 device;

    public PhaseOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("In phase", (byte) 0));
        add(new Pair<>("Out of phase", (byte) 1));
    }
}
