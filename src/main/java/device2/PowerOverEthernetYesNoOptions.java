/*
 * Lists No, If Power-over-Ethernet and Yes with codes 0 to 2 in every case, with no check on the
 * owner.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class PowerOverEthernetYesNoOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public PowerOverEthernetYesNoOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("No", (byte)0));
        add(new Pair<>("If Power-over-Ethernet", (byte)1));
        add(new Pair<>("Yes", (byte)2));
    }
}
