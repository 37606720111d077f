package device2;

import android.util.Pair;

import java.net.InetAddress;
import java.util.ArrayList;

public class LoopbackAddressOptions extends ArrayList {

    public final Device3 device;

    public LoopbackAddressOptions(Device3 device2) {
        super();
        this.device = device2;

        // getLoopbackAddress does no name lookup, so this cannot throw UnknownHostException.
        final InetAddress ina = InetAddress.getLoopbackAddress();

        add(new Pair<>(ina,(byte) 0));

    }
}
