/*
 * Builds clock-source choices for an AudioDevice as label and byte-code pairs. Internal clock
 * always has code 0, and the two sync entries that follow take their labels from whichever slot
 * check passes.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class AltClockSourceList extends ArrayList<Pair<String, Byte>> {
    public final AudioDevice device;
    
    public AltClockSourceList(AudioDevice device) {
        this.device = device;
        this.add(new Pair<String,Byte>("Internal clock", (byte)0));
        // The slot-2 check takes precedence over the slot-7 check. With neither set, the list
        // holds only the internal-clock entry.
        if (AudioDevice.isSynchroSlotSet(device, (byte)2)) {
            this.add(new Pair<String,Byte>("Sync High-Z", (byte)1));
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)2));
        } else if (AudioDevice.isSynchroSlotSet(device, (byte)7)) {
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)1));
            this.add(new Pair<String,Byte>("Sync 50\u2126", (byte)2));
        }
    }
}
