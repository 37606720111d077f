package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Code n means -50 + 10n dB, so code 3 is -20 dB.
 */
public class AttenuationOptions extends ArrayList {

    public final Device3 device;

    public AttenuationOptions( Device3 device2 ) {
        super();
        this.device = device2;

        add(new Pair<>("-50 dB",(byte) 0x00));
        add(new Pair<>("-40 dB",(byte) 0x01));
        add(new Pair<>("-30 dB",(byte) 0x02));
        add(new Pair<>("-20 dB",(byte) 0x03));

    }
}
