/*
 * Builds a fixed list of eight clock source labels with byte codes, covering sync, internal, audio
 * in and sample rate converter variants for any device.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockSourceFullOptions extends ArrayList {

    public final Device3 device;

    public ClockSourceFullOptions(Device3 device2) {
        super();
        this.device = device2;

        add( new Pair<>("Sync Low-Z", (byte) 0x05));
        add( new Pair<>("Sync High-Z", (byte) 0x04));
        add( new Pair<>("Internal clock", (byte) 0x01));
        add( new Pair<>("Audio in", (byte) 0x02));
        add( new Pair<>("Sample rate converter", (byte) 0x03));
        // Reuses byte 0x03 from the entry above, so byte 3 maps to two labels in this list.
        add( new Pair<>("SRC - Internal", (byte) 0x03));
        add( new Pair<>("SRC - Sync Low-Z", (byte) 0x07));
        add( new Pair<>("SRC - Sync High-Z", (byte) 0x06));

    }
}
