/*
 * Lists two sample-rate mode labels with codes 0 and 1, each label stating the rate range it
 * covers.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class SampleRateModeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public SampleRateModeOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("1.0 (up to 96 kHz)", (byte)0));
        add(new Pair<>("2.0 (above 96 kHz)", (byte)1));
    }
}
