/*
 * Holds one entry, the address from InetAddress.getLoopbackAddress paired with code 0, obtained
 * once when the list is built.
 */
package device2;

import android.util.Pair;

import java.net.InetAddress;
import java.util.ArrayList;

public class LoopbackAddressOptions extends ArrayList<Pair<InetAddress, Byte>> {
    private final ChDevice owner;

    public LoopbackAddressOptions(ChDevice owner) {
        super();
        this.owner = owner;
        InetAddress localhost = InetAddress.getLoopbackAddress();
        add(new Pair<>(localhost, (byte)0));
    }
}
