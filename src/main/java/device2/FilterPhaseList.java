/*
 * Lists the two filter phase choices as label and byte code pairs, in display order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class FilterPhaseList extends ArrayList {
    private final DeviceController controller;

    public FilterPhaseList (DeviceController dc) {
        controller = dc;
        add(new Pair<>("Minimal phase", (byte) 1));
        add(new Pair<>("Linear phase", (byte) 2));
    }
}
