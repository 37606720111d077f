package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ValueListFull extends ArrayList<Pair<String, Byte>> {

    public final P10Device device;

    /**
     * Code 0 is always listed. Codes 1 to 7 follow in ascending order only when eqFlag is true,
     * even though the locals are declared in descending order.
     */
    public ValueListFull(P10Device p10Device) {
        super();
        this.device = p10Device;
        byte b = 7;
        byte b2 = 6;
        byte b3 = 5;
        byte b4 = 4;
        byte b5 = 3;
        byte b6 = 2;
        byte b7 = 1;
        // Each byte is both the eqMode lookup key and the stored value.
        add(new Pair(P10Device.eqMode(this.device).get((byte) 0), (byte) 0));
        if (P10Device.eqFlag(this.device)) {
            add(new Pair(P10Device.eqMode(this.device).get(Byte.valueOf(b7)), Byte.valueOf(b7)));
            add(new Pair(P10Device.eqMode(this.device).get(Byte.valueOf(b6)), Byte.valueOf(b6)));
            add(new Pair(P10Device.eqMode(this.device).get(Byte.valueOf(b5)), Byte.valueOf(b5)));
            add(new Pair(P10Device.eqMode(this.device).get(Byte.valueOf(b4)), Byte.valueOf(b4)));
            add(new Pair(P10Device.eqMode(this.device).get(Byte.valueOf(b3)), Byte.valueOf(b3)));
            add(new Pair(P10Device.eqMode(this.device).get(Byte.valueOf(b2)), Byte.valueOf(b2)));
            add(new Pair(P10Device.eqMode(this.device).get(Byte.valueOf(b)), Byte.valueOf(b)));
        }
    }
}
