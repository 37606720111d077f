/*
 * Builds the label and code pairs for a P1Device, taking each label from the device's EQ curve
 * names by its byte code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class CodeListShort extends ArrayList<Pair<String, Byte>> {

    public final P1Device device;

    public CodeListShort(P1Device p1Device) {
        super();
        this.device = p1Device;
        add(new Pair(P1Device.getEqCurveNames(this.device).get((byte) 0), (byte) 0));
        add(new Pair(P1Device.getEqCurveNames(this.device).get((byte) 1), (byte) 1));
        // Codes 0 and 1 are always added, and codes 2 to 5 only when the channel value is nonzero,
        // giving two or six entries.
        if (P1Device.getChannelValue(this.device) != 0) {
            add(new Pair(P1Device.getEqCurveNames(this.device).get((byte) 2), (byte) 2));
            add(new Pair(P1Device.getEqCurveNames(this.device).get((byte) 3), (byte) 3));
            add(new Pair(P1Device.getEqCurveNames(this.device).get((byte) 4), (byte) 4));
            add(new Pair(P1Device.getEqCurveNames(this.device).get((byte) 5), (byte) 5));
        }
    }
}
