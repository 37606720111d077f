/*
 * Builds the clock source choices of an AudioDevice2 as label and code pairs. Audio in and the
 * sample rate converter always appear; the other entries depend on
 * AudioDevice2.accessMatchesDisplayState checks.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class InputClockSourceList extends ArrayList<Pair<String, Byte>> {
    public final AudioDevice2 device;
    
    public InputClockSourceList(AudioDevice2 device) {
        this.device = device;
        // Internal clock, code 1, is listed only when the check with -1 passes.
        if (AudioDevice2.accessMatchesDisplayState(device, (byte)-1)) {
            this.add(new Pair<String,Byte>("Internal clock", (byte)1));
        }
        this.add(new Pair<String,Byte>("Audio in", (byte)2));
        this.add(new Pair<String,Byte>("Sample rate converter", (byte)3));
        // Codes 4 and 5 change labels by branch: High-Z and 75Ω for 10, otherwise 75Ω and 50Ω for
        // 15. With neither, the list ends at code 3.
        if (AudioDevice2.accessMatchesDisplayState(device, (byte)10)) {
            this.add(new Pair<String,Byte>("Sync High-Z", (byte)4));
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)5));
        } else if (AudioDevice2.accessMatchesDisplayState(device, (byte)15)) {
            this.add(new Pair<String,Byte>("Sync 75\u2126", (byte)4));
            this.add(new Pair<String,Byte>("Sync 50\u2126", (byte)5));
        }
    }
}
