package device2;

import android.util.Pair;

import java.util.ArrayList;

public class SingleLabelOptions extends ArrayList {

    public final Device3 device;
    public final String label;

    /**
     * Holds one entry with code 0. The label is stored as given, null included.
     */
    public SingleLabelOptions( Device3 device2, String label ) {
        super();
        this.device = device2;
        this.label = label;

        add(new Pair<>(label, (byte) 0));
    }
}
