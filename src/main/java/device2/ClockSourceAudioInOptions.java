/*
 * Builds label-to-byte clock source choices whose sync entries depend on whether the device's
 * fourth slot value is 0xA or 0xF.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockSourceAudioInOptions extends ArrayList {

    public final Device3 device;

    public ClockSourceAudioInOptions( Device3 device2 ) {
        super();
        this.device = device2;

        // The field is tested, not the parameter, so it has to be assigned first; slot 0xF moves
        // byte 5 to the 50Ω label.
        if( ChDevice.isFourthSlotOf( device, (byte) 0xA ) )
        {
            add( new Pair<>("Sync 75\u2126", (byte) 5));
            add( new Pair<>("Sync High-Z", (byte) 4));
            add( new Pair<>("Internal clock", (byte) 1));
        }
        else if( ChDevice.isFourthSlotOf( device, (byte) 0xF ) )
        {
            add( new Pair<>("Sync 50\u2126", (byte) 5));
            add( new Pair<>("Sync 75\u2126", (byte) 4));
            add( new Pair<>("Internal clock", (byte) 1));
        }

        // Added for every device, so a device matching neither slot gets only this one entry.
        add( new Pair<>("Audio in", (byte) 2));

    }
}
