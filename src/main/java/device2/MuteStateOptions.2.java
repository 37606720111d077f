package device2;

import android.util.Pair;

import java.util.ArrayList;

public class MuteStateOptions extends ArrayList {
    public final Device3 device;

    public MuteStateOptions(Device3 device2) {
        super();
        this.device = device2;
        // "Muted" sends 1 and is listed first, so index does not equal code.
        add(new Pair<>("Muted", (byte) 1));
        add(new Pair<>("Unmuted", (byte) 0));
    }
}
