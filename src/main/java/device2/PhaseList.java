/*
 * Builds a fixed two-entry list of phase choices, codes 1 and 2. The stored device is not
 * consulted when building it.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class PhaseList extends ArrayList<Pair<String, Byte>> {
    public final Device3 device;
    
    public PhaseList(Device3 device) {
        this.device = device;
        this.add(new Pair<String,Byte>("Minimal phase", (byte)1));
        this.add(new Pair<String,Byte>("Linear phase", (byte)2));
    }
}
