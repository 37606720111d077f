/*
 * Offers the two channel-mode labels, Stereo with code 0 and Mono with code 1, in that order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ChannelModeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ChannelModeOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("Stereo", (byte)0));
        add(new Pair<>("Mono", (byte)1));
    }
}
