package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Codes 1 to 3, with no entry for 0. The index is the code minus 1.
 */
public class FilterPhaseOptions extends ArrayList {

    public final Device3 device;

    public FilterPhaseOptions( Device3 device2 ) {
        super();
        this.device = device2;
        add(new Pair<>("Minimal phase", (byte) 1));
        add(new Pair<>("Linear phase", (byte) 2));
        add(new Pair<>("Spline", (byte) 3));

    }
}
