/*
 * Pairs eight integer values with byte codes 0 to 7 in order, so each value's list index equals
 * its code. The integer is first in each pair and the code second.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ColorOptions extends ArrayList<Pair<Integer, Byte>> {
    private final ChDevice owner;

    public ColorOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>(0xffff0000, (byte)0));
        add(new Pair<>(0xff00ff00, (byte)1));
        add(new Pair<>(0xff0000ff, (byte)2));
        add(new Pair<>(0xffffffff, (byte)3));
        add(new Pair<>(0xffffff00, (byte)4));
        add(new Pair<>(0xffff00ff, (byte)5));
        add(new Pair<>(0xff00ffff, (byte)6));
        add(new Pair<>(0x00000000, (byte)7));
    }
}
