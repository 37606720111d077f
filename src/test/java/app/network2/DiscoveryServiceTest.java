package app.network2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import device2.Device2;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.StandInDevice;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash in a
// worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoveryServiceTest {

    @Test
    public void everyFrameOfOneTcpReadIsDispatchedOnce() throws Exception {
        List<DiscoveryService.MessageDispatcher> dispatched = new ArrayList<>();
        // A handler that loses its place would dispatch without end; the tenth dispatch stops it.
        DiscoveryService service = new DiscoveryService(task -> {
            if (dispatched.size() == 10) {
                throw new IllegalStateException("too many packets");
            }
            dispatched.add((DiscoveryService.MessageDispatcher) task);
        }, null) {
            @Override
            public void onMessage(Packet packet, Device2 device, boolean quiet) {
            }
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        StandInDevice device = new StandInDevice(loopback, 40, "02-00-00-00-00-01", 0, loopback);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Payloads 140, 150 and 160 let the dispatched packets be told apart and their order
        // checked.
        for (int volume = 140; volume <= 160; volume += 10) {
            frames.writeBytes(device.frame(19, new byte[] {(byte) volume}));
        }

        try (ServerSocket server = new ServerSocket(0, 1, loopback); Socket client = new Socket()) {
            client.connect(new InetSocketAddress(loopback, server.getLocalPort()));
            client.getOutputStream().write(frames.toByteArray());
            Thread handler = new Thread(service.new TcpConnectionHandler(server.accept()));
            handler.start();
            // The handler answers with the byte 0x7F; the blocking read also means the handler has
            // started on the connection.
            assertEquals(0x7F, client.getInputStream().read());
            // Ending the client's output ends the handler's input stream, so its thread can finish
            // before join gives up after five seconds.
            client.shutdownOutput();
            handler.join(5000);
        }

        assertEquals(3, dispatched.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(140 + 10 * i, dispatched.get(i).packet.getPayload()[0] & 0xff);
        }
    }
}
