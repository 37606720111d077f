/*
 * Builds input choices for an AudioDevice2 as label and byte-code pairs. The internal-clock entry
 * and the two sync entries are added only when the matching accessMatchesDisplayState check
 * passes.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class BasicInputSourceList extends ArrayList<Pair<String, Byte>> {
    public final AudioDevice2 device;
    
    public BasicInputSourceList(AudioDevice2 device) {
        this.device = device;
        // If this check fails, the list starts with "Audio in" at code 2. Code 3 is never produced
        // here.
        if (AudioDevice2.accessMatchesDisplayState(device, (byte)-1)) {
            this.add(new Pair<String,Byte>("Internal clock", (byte)1));
        }
        this.add(new Pair<String,Byte>("Audio in", (byte)2));
        if (AudioDevice2.accessMatchesDisplayState(device, (byte)10)) {
            this.add(new Pair<String,Byte>("Sync High-Z", (byte)4));
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)5));
        } else if (AudioDevice2.accessMatchesDisplayState(device, (byte)15)) {
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)4));
            this.add(new Pair<String,Byte>("Sync 50\u2126", (byte)5));
        }
    }
}
