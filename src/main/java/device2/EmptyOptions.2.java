package device2;

import android.util.Pair;

import java.util.ArrayList;

public class EmptyOptions extends ArrayList {
    public final Device3 device;

    public EmptyOptions(Device3 device2 ) {
        super();
        this.device = device2;
        // The only label is null, so readers of this entry must handle null.
        add(new Pair<>(null, (byte) 0));
    }
}
