/*
 * Lists channel numbers one through seven as labels, and each code is one less than its label, so
 * "3" carries code 2 and each entry's index equals its code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ChannelNumberOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ChannelNumberOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("1", (byte)0));
        add(new Pair<>("2", (byte)1));
        add(new Pair<>("3", (byte)2));
        add(new Pair<>("4", (byte)3));
        add(new Pair<>("5", (byte)4));
        add(new Pair<>("6", (byte)5));
        add(new Pair<>("7", (byte)6));
    }

}
