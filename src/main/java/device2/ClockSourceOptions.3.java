package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ClockSourceOptions extends ArrayList {

    public final Device3 device;

    public ClockSourceOptions( Device3 device2 ) {
        super();
        this.device = device2;

        // Codes 4 and 5 swap meaning between these branches. Here 5 is 75 ohm and 4 is High-Z.
        if( Device3.inputIndex( device, (byte) 0xA ) )
        {
            add( new Pair<>("Sync 75\u2126",(byte) 5));
            add( new Pair<>("Sync High-Z",(byte) 4));
        }
        else if( Device3.inputIndex( device, (byte) 0xF ) )
        {
            // Here 4 is 75 ohm, the reverse of the branch above.
            add( new Pair<>("Sync 75\u2126",(byte) 4));
            add( new Pair<>("Sync 50\u2126",(byte) 5));
        }

        // Added in every case. When neither branch matches, it is the only entry.
        add( new Pair<>("Internal clock",(byte) 1));

    }
}
