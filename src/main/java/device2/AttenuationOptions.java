/*
 * Holds four attenuation labels paired with byte codes 0 to 3 in rising order, so each entry's
 * list index matches its code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class AttenuationOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public AttenuationOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("-50 dB", (byte)0));
        add(new Pair<>("-40 dB", (byte)1));
        add(new Pair<>("-30 dB", (byte)2));
        add(new Pair<>("-20 dB", (byte)3));
    }
}
