package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Code equals index: 0 is stereo, 1 is mono.
 */
public class ChannelModeOptions extends ArrayList {
    public final Device3 device;

    public ChannelModeOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("Stereo", (byte) 0));
        add(new Pair<>("Mono", (byte) 1));
    }
}
