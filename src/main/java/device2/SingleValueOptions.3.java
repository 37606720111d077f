package device2;

import java.util.ArrayList;

public class SingleValueOptions extends ArrayList {

    public final Device3 device;

    public SingleValueOptions( Device3 device2 ) {
        super();
        this.device = device2;
        // This is a bare Byte, not a Pair, so the list cannot be read as label-code pairs.
        add((byte) 0x03);
    }
}
