/*
 * Builds clock-source choices for a PlayerDevice. Code 0 is the internal clock, and codes 1 and 2
 * name different sync inputs depending on whether the slot-2 or the slot-7 check passes first.
 * With neither, only code 0 exists.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockSourceList extends ArrayList<Pair<String, Byte>> {
    public final PlayerDevice device;
    
    public ClockSourceList(PlayerDevice device) {
        this.device = device;
        this.add(new Pair<String,Byte>("Internal clock", (byte)0));
        if (PlayerDevice.hasSynchroSlot(device, (byte)2)) {
            this.add(new Pair<String,Byte>("Sync High-Z", (byte)1));
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)2));
        } else if (PlayerDevice.hasSynchroSlot(device, (byte)7)) {
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)1));
            this.add(new Pair<String,Byte>("Sync 50\u2126", (byte)2));
        }
    }
}
