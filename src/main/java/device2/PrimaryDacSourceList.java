/*
 * Builds DAC source choices for a DeviceController2's left output as label and byte-code pairs.
 * Codes 0 to 4 are fixed, and codes 5 and 6 get a versioned label when the left output currently
 * holds that code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class PrimaryDacSourceList
extends ArrayList<Pair<String, Byte>> {
    public final DeviceController2 controller;

    public PrimaryDacSourceList(DeviceController2 controller) {
        this.controller = controller;
        this.add(new Pair<String, Byte>("None", (byte)0));
        this.add(new Pair<String, Byte>("DAC left", (byte)1));
        this.add(new Pair<String, Byte>("DAC right", (byte)2));
        this.add(new Pair<String, Byte>("Digital out left", (byte)3));
        this.add(new Pair<String, Byte>("Digital out right", (byte)4));
        // getValue yields one code, so at most one of the code-5 and code-6 entries is formatted.
        // Both are always present, keeping code order 0 to 6. The formatted label uses element 0
        // of getSlotRates.
        if (DeviceController2.getOutputLeft(controller).getValue() == 5) {
            String template = "DAC mono left v";
            int slotRate = DeviceController2.getSlotRates(controller)[0];
            Pair<String, Byte> pair = new Pair<String, Byte>(DeviceController2.formatLabelOf(controller, template, slotRate), (byte)5);
            this.add(pair);
        } else {
            Pair<String, Byte> pair = new Pair<String, Byte>("DAC mono left", (byte)5);
            this.add(pair);
        }
        if (DeviceController2.getOutputLeft(controller).getValue() == 6) {
            String template = "DAC mono right v";
            int slotRate = DeviceController2.getSlotRates(controller)[0];
            Pair<String, Byte> pair = new Pair<String, Byte>(DeviceController2.formatLabelOf(controller, template, slotRate), (byte)6);
            this.add(pair);
        } else {
            Pair<String, Byte> pair = new Pair<String, Byte>("DAC mono right", (byte)6);
            this.add(pair);
        }
    }
}
