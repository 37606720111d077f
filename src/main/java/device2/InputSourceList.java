/*
 * Builds the input source choices as label and byte code pairs, in display order rather than code
 * order. One entry's label and code depend on the device's current right-output value, so build
 * the list after that value is available.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class InputSourceList extends ArrayList {
    private final DeviceController controller;

    public InputSourceList (DeviceController dc) {
        controller = dc;
        add(new Pair<>("None", (byte) 0));
        add(new Pair<>("Control", (byte) 1));
        add(new Pair<>("Streaming", (byte) 2));
        add(new Pair<>("Digital in 1", (byte) 3));
        add(new Pair<>("Digital in 2", (byte) 4));
        add(new Pair<>("Digital in 3", (byte) 5));
        add(new Pair<>("USB in 1", (byte) 6));
        add(new Pair<>("USB in 2", (byte) 7));
        add(new Pair<>("USB in 3", (byte) 8));
        // Codes 16 to 18 come before 10 to 15, so an entry's position in the list is not its code;
        // look entries up by code. Code 9 is not listed.
        add(new Pair<>("Analog in 1", (byte) 16));
        add(new Pair<>("Analog in 2", (byte) 17));
        add(new Pair<>("Analog in 3", (byte) 18));
        add(new Pair<>("Sync I/O", (byte) 10));
        add(new Pair<>("Digital in HD 1", (byte) 11));
        add(new Pair<>("Digital in HD 2", (byte) 12));
        add(new Pair<>("Digital in HD 3", (byte) 13));
        add(new Pair<>("Streaming HD", (byte) 14));
        add(new Pair<>("Clock Sync", (byte) 15));
        add(new Pair<>("DAC out left", (byte) 19));
        add(new Pair<>("DAC out right", (byte) 20));
        // These repeat earlier labels but carry codes 21 and 22, so a label alone does not
        // identify an entry.
        add(new Pair<>("DAC out left", (byte) 21));
        add(new Pair<>("DAC out right", (byte) 22));
        add(new Pair<>("Digital out left", (byte) 23));
        add(new Pair<>("Digital out right", (byte) 24));
        // When the right output reads 25 or 26, that code gets a label formatted from the second
        // slot id. Any other value falls back to a fixed label with code 26.
        if (ChDevice.outRightOf(dc).getValue() == (byte) 25)
            add(new Pair<>(ChDevice.formatValueOf(controller, "DAC mono left v", ChDevice.slotIdsOf(dc)[1]), (byte) 25));
        else if (ChDevice.outRightOf(dc).getValue() == (byte) 26)
            add(new Pair<>(ChDevice.formatValueOf(controller,  "DAC mono right v", ChDevice.slotIdsOf(controller)[1]), (byte) 26));
        else {
            add(new Pair<>("DAC mono right", (byte) 26));
        }
        add(new Pair<>("DAC mono left", (byte) 27));
        add(new Pair<>("DAC mono right", (byte) 28));
        // Negative codes mark sources that are not recognised or not supported.
        add(new Pair<>("Unknown", (byte) -2));
        add(new Pair<>("Unsupported", (byte) -3));
    }
}
