package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ColorOptions extends ArrayList {

    public final Device3 device;

    public ColorOptions(Device3 device2) {
        super();
        this.device = device2;
        // These are Android ARGB color ints. -1 is 0xFFFFFFFF, and the 0 at code 7 has zero alpha.
        add(new Pair<>(0xFFFF0000, (byte) 0));
        add(new Pair<>(0xFF00FF00, (byte) 1));
        add(new Pair<>(0xFF0000FF, (byte) 2));
        add(new Pair<>(-1, (byte) 3));
        add(new Pair<>(0xFFFFFF00, (byte) 4));
        add(new Pair<>(0xFFFF00FF, (byte) 5));
        add(new Pair<>(0xFF00FFFF, (byte) 6));
        add(new Pair<>(0, (byte) 7));
    }
}
