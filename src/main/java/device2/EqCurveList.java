/*
 * Builds the EQ curve choices for a P1Device as label and code pairs. It starts with a fixed
 * prompt at code 0 and the cartridge label for code -64. Codes -127 to -124 (bytes 0x81 to 0x84)
 * are added only when the channel value is nonzero.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class EqCurveList extends ArrayList<Pair<String, Byte>> {

    public final P1Device device;

    public EqCurveList(P1Device p1Device) {
        super();
        this.device = p1Device;
        add(new Pair("Select EQ curve", (byte) 0));
        add(new Pair(P1Device.getCartridgeLabels(this.device).get((byte) -64), (byte) -64));
        if (P1Device.getChannelValue(this.device) != 0) {
            add(new Pair(P1Device.getCartridgeLabels(this.device).get((byte) -127), (byte) -127));
            add(new Pair(P1Device.getCartridgeLabels(this.device).get((byte) -126), (byte) -126));
            add(new Pair(P1Device.getCartridgeLabels(this.device).get((byte) -125), (byte) -125));
            add(new Pair(P1Device.getCartridgeLabels(this.device).get((byte) -124), (byte) -124));
        }
    }
}
