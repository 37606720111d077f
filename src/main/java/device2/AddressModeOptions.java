/*
 * Lists the three address-mode choices as a display label paired with a byte code, with codes 0 to
 * 2 in list order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class AddressModeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public AddressModeOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("DHCP (Auto)", (byte)0));
        add(new Pair<>("Direct-Link", (byte)1));
        add(new Pair<>("Manual", (byte)2));
    }
}
