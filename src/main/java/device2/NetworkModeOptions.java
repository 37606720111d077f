/*
 * Builds a fixed list of three network addressing modes, DHCP, direct link and manual, mapped to
 * byte codes 0, 1 and 2.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class NetworkModeOptions extends ArrayList {

    public final Device3 device;

    public NetworkModeOptions( Device3 device2 ) {
        super();
        this.device = device2;

        add(new Pair<>("DHCP (Auto)", (byte) 0));
        add(new Pair<>("Direct-Link", (byte) 1));
        add(new Pair<>("Manual", (byte) 2));

    }
}
