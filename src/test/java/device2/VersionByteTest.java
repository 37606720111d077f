package device2;

import static org.junit.Assert.assertEquals;

import app.network2.Packet;
import java.net.InetAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A sender is foreign when the version byte of its frames is not 0x20, the one this app speaks;
 * its product code does not count. The status pages of the C1 and the A15 then ask for an app
 * update, and the A15 drops its cmd 88 replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VersionByteTest {
    private static final String MAC = "02-00-00-00-00-01";

    @Test
    public void onlyAnotherVersionByteMarksTheC1AndTheA15AsForeign() throws Exception {
        for (int version : new int[] {0x20, 0x21}) {
            DeviceSettings c1 = (DeviceSettings) ProductModel.C1.createDevice(MAC);
            AmplifierDevice2 a15 = (AmplifierDevice2) ProductModel.A15.createDevice(MAC);
            c1.parseMessage(announce(version, ProductModel.C1), 2);
            a15.parseMessage(announce(version, ProductModel.A15), 2);
            assertEquals(version != 0x20, c1.hasForeignSource());
            assertEquals(version != 0x20, a15.hasFlagTwo());
        }
    }

    private static Packet announce(int version, ProductModel model) throws Exception {
        byte[] payload = new byte[30];
        payload[0] = 1;
        payload[1] = 3; // protocol 259
        return new Packet(InetAddress.getByName("127.0.0.2"), version, 0, 0, MAC, 0, model.code, 1, payload);
    }
}
