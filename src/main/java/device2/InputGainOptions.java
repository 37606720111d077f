/*
 * Builds a fixed list of five gain labels from -30 dB to +18 dB with byte codes 2 through 6, so
 * each position plus 2 gives its code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class InputGainOptions extends ArrayList {
    public final Device3 device;

    public InputGainOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("-30 dB", (byte) 2));
        add(new Pair<>("-20 dB", (byte) 3));
        add(new Pair<>("-10 dB", (byte) 4));
        add(new Pair<>("0 dB", (byte) 5));
        add(new Pair<>("+18 dB", (byte) 6));
    }
}
