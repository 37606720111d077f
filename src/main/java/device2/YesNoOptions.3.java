package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Code equals index: 0 is no, 1 is yes.
 */
public class YesNoOptions extends ArrayList {
    public final Device3 device;


    public YesNoOptions(Device3 device2) {
        super();
        this.device = device2;

        add(new Pair<>("No", (byte) 0));
        add(new Pair<>("Yes", (byte) 1));
    }
}
