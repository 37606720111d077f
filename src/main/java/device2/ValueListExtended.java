/*
 * Builds the EQ curve choices for a P10Device as label and code pairs, taking each label from
 * eqCurves by its code. The fixed prompt at code 0 comes first. Codes -127 to -121 (bytes 0x81 to
 * 0x87) follow when eqFlag is true.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ValueListExtended extends ArrayList<Pair<String, Byte>> {

    public final P10Device device;

    public ValueListExtended(P10Device p10Device) {
        super();
        this.device = p10Device;
        add(new Pair("Select EQ curve", (byte) 0));
        if (P10Device.eqFlag(this.device)) {
            add(new Pair(P10Device.eqCurves(this.device).get((byte) -127), (byte) -127));
            add(new Pair(P10Device.eqCurves(this.device).get((byte) -126), (byte) -126));
            add(new Pair(P10Device.eqCurves(this.device).get((byte) -125), (byte) -125));
            add(new Pair(P10Device.eqCurves(this.device).get((byte) -124), (byte) -124));
            add(new Pair(P10Device.eqCurves(this.device).get((byte) -123), (byte) -123));
            add(new Pair(P10Device.eqCurves(this.device).get((byte) -122), (byte) -122));
            add(new Pair(P10Device.eqCurves(this.device).get((byte) -121), (byte) -121));
        }
        // Codes 64 and 65 depend on hasTapeEq, not on eqFlag, so the list may hold 1, 3, 8 or 10
        // entries.
        if (P10Device.hasTapeEq(this.device)) {
            add(new Pair(P10Device.eqCurves(this.device).get((byte) 64), (byte) 64));
            add(new Pair(P10Device.eqCurves(this.device).get((byte) 65), (byte) 65));
        }
    }
}
