/*
 * Holds one bare byte, 3, with no label, unlike the pair-based lists.
 */
package device2;

import java.util.ArrayList;

public class SingleValueOptions  extends ArrayList<Byte> {
    private final ChDevice owner;

    public SingleValueOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add((byte)3);
    }
}
