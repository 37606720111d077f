package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ValueListExtended extends ArrayList<Pair<String, Byte>> {

    public final P10Device device;

    /**
     * Order: fixed placeholder 0, then -127 to -121 ascending when eqFlag is set, then 64 and 65
     * when hasTapeEq is set. The two checks are independent, so the tape entries can directly
     * follow the placeholder.
     */
    public ValueListExtended(P10Device p10Device) {
        super();
        this.device = p10Device;
        byte b = 65;
        byte b2 = 64;
        byte b3 = -121;
        byte b4 = -122;
        byte b5 = -123;
        byte b6 = -124;
        byte b7 = -125;
        byte b8 = -126;
        byte b9 = -127;
        add(new Pair("Select EQ curve", (byte) 0));
        if (P10Device.eqFlag(this.device)) {
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b9)), Byte.valueOf(b9)));
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b8)), Byte.valueOf(b8)));
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b7)), Byte.valueOf(b7)));
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b6)), Byte.valueOf(b6)));
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b5)), Byte.valueOf(b5)));
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b4)), Byte.valueOf(b4)));
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b3)), Byte.valueOf(b3)));
        }
        if (P10Device.hasTapeEq(this.device)) {
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b2)), Byte.valueOf(b2)));
            add(new Pair(P10Device.eqCurves(this.device).get(Byte.valueOf(b)), Byte.valueOf(b)));
        }
    }
}
