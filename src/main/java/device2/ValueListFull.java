/*
 * Builds the EQ mode choices for a P10Device as label and code pairs, taking each label from
 * eqMode by its code. Code 0 is always present. Codes 1 to 7 are added only when eqFlag is true,
 * giving one or eight entries.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ValueListFull extends ArrayList<Pair<String, Byte>> {

    public final P10Device device;

    public ValueListFull(P10Device p10Device) {
        super();
        this.device = p10Device;
        add(new Pair(P10Device.eqMode(this.device).get((byte) 0), (byte) 0));
        if (P10Device.eqFlag(this.device)) {
            add(new Pair(P10Device.eqMode(this.device).get((byte) 1), (byte) 1));
            add(new Pair(P10Device.eqMode(this.device).get((byte) 2), (byte) 2));
            add(new Pair(P10Device.eqMode(this.device).get((byte) 3), (byte) 3));
            add(new Pair(P10Device.eqMode(this.device).get((byte) 4), (byte) 4));
            add(new Pair(P10Device.eqMode(this.device).get((byte) 5), (byte) 5));
            add(new Pair(P10Device.eqMode(this.device).get((byte) 6), (byte) 6));
            add(new Pair(P10Device.eqMode(this.device).get((byte) 7), (byte) 7));
        }
    }
}
