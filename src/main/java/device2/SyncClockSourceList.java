/*
 * Builds clock-source choices for an AudioDevice2. The internal clock at code 1 is always present,
 * followed by codes 4 and 5 labelled by the first accessMatchesDisplayState check that passes.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class SyncClockSourceList extends ArrayList<Pair<String, Byte>> {
    public final AudioDevice2 device;
    
    public SyncClockSourceList(AudioDevice2 device) {
        this.device = device;
        this.add(new Pair<String,Byte>("Internal clock", (byte)1));
        // The check for 10 takes precedence over the check for 15. If neither holds, only the
        // internal-clock entry remains.
        if (AudioDevice2.accessMatchesDisplayState(device, (byte)10)) {
            this.add(new Pair<String,Byte>("Sync High-Z", (byte)4));
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)5));
        } else if (AudioDevice2.accessMatchesDisplayState(device, (byte)15)) {
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)4));
            this.add(new Pair<String,Byte>("Sync 50\u2126", (byte)5));
        }
    }
}
