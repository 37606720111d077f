/*
 * Builds clock source choices in three groups: device-specific sync and internal entries, then the
 * shared Audio in entry, then sample rate converter entries. A fourth slot value of 0xA or 0xF
 * picks the sync labels in both groups. Any other device gets only Audio in and a single Sample
 * rate converter entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockSourceSrcOptions extends ArrayList {

    public final Device3 device;

    public ClockSourceSrcOptions( Device3 device2 ) {
        super();
        this.device = device2;

        if( ChDevice.isFourthSlotOf( device, (byte) 0xA ) )
        {
            add( new Pair<>("Sync 75\u2126", (byte) 5));
            add( new Pair<>("Sync High-Z", (byte) 4));
            add( new Pair<>("Internal clock", (byte) 1));
        }
        else if( ChDevice.isFourthSlotOf( device, (byte) 0xF ) )
        {
            // For slot 0xF, 75Ω is byte 4 and 50Ω is byte 5, listed in the opposite order from
            // ClockSourceAudioInOptions.
            add( new Pair<>("Sync 75\u2126", (byte) 4));
            add( new Pair<>("Sync 50\u2126", (byte) 5));
            add( new Pair<>("Internal clock", (byte) 1));
        }

        add( new Pair<>("Audio in", (byte) 2));

        if( ChDevice.isFourthSlotOf( device, (byte) 0xA ) )
        {
            add( new Pair<>("SRC - Internal", (byte) 3));
            // Each SRC variant adds 2 to its plain sync code: Sync 75Ω at 5 becomes 7, and High-Z
            // at 4 becomes 6.
            add( new Pair<>("SRC - Sync 75\u2126", (byte) 7));
            add( new Pair<>("SRC - Sync High-Z", (byte) 6));

        }
        else if( ChDevice.isFourthSlotOf( device, (byte) 0xF ) )
        {
            add( new Pair<>("SRC - Internal", (byte) 3));
            add( new Pair<>("SRC - Sync 75\u2126",(byte) 6));
            add( new Pair<>("SRC - Sync 50\u2126",(byte) 7));
        }
        else
        {
            add( new Pair<>("Sample rate converter", (byte) 3));
        }

    }
}
