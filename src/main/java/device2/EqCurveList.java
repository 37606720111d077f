package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Order: fixed placeholder 0, then -64 always, then -127 to -124 only when the channel value is
 * nonzero. Bytes are signed, so -64 is 0xC0 unsigned.
 */
public class EqCurveList extends ArrayList<Pair<String, Byte>> {

    public final P1Device device;

    public EqCurveList(P1Device p1Device) {
        super();
        this.device = p1Device;
        byte b = -127;
        byte b2 = -126;
        byte b3 = -125;
        byte b4 = -124;
        byte b5 = -64;
        // The 0 entry carries a fixed label instead of a looked-up one.
        add(new Pair("Select EQ curve", (byte) 0));
        add(new Pair(P1Device.getCartridgeLabels(this.device).get(Byte.valueOf(b5)), Byte.valueOf(b5)));
        if (P1Device.getChannelValue(this.device) != 0) {
            add(new Pair(P1Device.getCartridgeLabels(this.device).get(Byte.valueOf(b)), Byte.valueOf(b)));
            add(new Pair(P1Device.getCartridgeLabels(this.device).get(Byte.valueOf(b2)), Byte.valueOf(b2)));
            add(new Pair(P1Device.getCartridgeLabels(this.device).get(Byte.valueOf(b3)), Byte.valueOf(b3)));
            add(new Pair(P1Device.getCartridgeLabels(this.device).get(Byte.valueOf(b4)), Byte.valueOf(b4)));
        }
    }
}
