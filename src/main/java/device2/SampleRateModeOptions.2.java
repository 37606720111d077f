package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Code equals list index: 0 for rates up to 96 kHz, 1 for rates above.
 */
public class SampleRateModeOptions extends ArrayList {
    public final Device3 device;

    public SampleRateModeOptions(Device3 device2) {
        super();
        this.device = device2;
        add(new Pair<>("1.0 (up to 96 kHz)", (byte) 0));
        add(new Pair<>("2.0 (above 96 kHz)", (byte) 1));
    }
}
