package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.player.config.Settings;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import device2.AmplifierDevice;
import device2.ChDevice;
import device2.Device2;
import device3.DeviceManager;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.LoopbackWifi;
import standin.StandInDevice;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash in a
// worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkControllerTest {
    private static final String C10_MAC = "02-00-00-00-00-01";
    private static final String A1_MAC = "02-00-00-00-00-02";

    private SharedPreferences preferences;
    private CHService service;
    private NetworkController controller;
    private final List<StandInDevice> standIns = new ArrayList<>();
    // A loopback subnet of its own for each test (app .1, stand-ins .2 and .3), so that runs side
    // by side do not share ports.
    private final String net = "127." + ThreadLocalRandom.current().nextInt(1, 255) + "."
            + ThreadLocalRandom.current().nextInt(0, 256) + ".";

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackWifi.connect(app, net + "1");
        System.setProperty("chcontrol.wolAddress", net + "3");
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The firmware updater is off: no firmware server takes part in these runs.
        preferences.edit().putInt("FORMAT_VERSION", 0).putInt("DevicesFirmwareUpdater", 0).commit();
        service = Robolectric.buildService(CHService.class).get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Stops the controller of the last startApp; a test that starts the app again stops
            // the earlier controller itself.
            controller.stop(true);
        }
        for (StandInDevice standIn : standIns) {
            standIn.close();
        }
        System.clearProperty("chcontrol.bindAddress");
        System.clearProperty("chcontrol.wolAddress");
    }

    private StandInDevice standIn(String address, int product, String mac, int room) throws IOException {
        StandInDevice device = new StandInDevice(InetAddress.getByName(address), product, mac, room,
                InetAddress.getByName(net + "1"));
        standIns.add(device);
        return device.start();
    }

    // As CHService.onCreate and start() do it
    private DeviceManager startApp(int room) {
        // Fresh Settings over the same preferences on each call, so a second startApp reads what
        // an earlier run saved.
        service.preferences = new Settings(preferences);
        service.preferences.setDeviceServiceRoom(room);
        controller = new NetworkController(service);
        service.chDevicesService = controller;
        controller.start();
        return controller.getStreamController();
    }

    /**
     * Public and static so other test classes can use it. Each round runs 50 ms of main-looper
     * time so posted work is done, then checks the condition, then sleeps 50 ms of real time for
     * the network threads; false means the time ran out.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean isActive(DeviceManager manager, String mac) {
        Device2 device = manager.findById(mac);
        // A device that is not found counts as inactive rather than failing.
        return device != null && device.isActive();
    }

    @Test
    public void findsTwoFamiliesControlsOneAndDropsTheSilentOne() throws Exception {
        StandInDevice c10 = standIn(net + "2", 40, C10_MAC, 0);
        StandInDevice a1 = standIn(net + "3", 49, A1_MAC, 0);
        DeviceManager manager = startApp(7);

        assertTrue(waitFor(() -> isActive(manager, C10_MAC) && isActive(manager, A1_MAC), 10000));
        assertEquals(2, manager.sortedDevices().size());
        ChDevice chDevice = (ChDevice) manager.findById(C10_MAC);
        assertTrue(manager.findById(A1_MAC) instanceof AmplifierDevice);
        // After discovery the app asks for the config (cmd 3); the stand-in's answer makes it ready.
        assertTrue(waitFor(chDevice::isReady, 5000));

        // The volume is taken from the device's echo only, not from the app's own frame.
        chDevice.setVolume(-20f);
        assertTrue(waitFor(() -> chDevice.volumeDb == -20f, 5000));
        assertArrayEquals(new byte[] {(byte) 160}, c10.applied.get(19));

        a1.announcing = false;
        // With announcing off the A1 goes silent; up to 30 s are allowed for the controller to
        // mark it inactive, while the C10, still announcing, stays active.
        assertTrue(waitFor(() -> !isActive(manager, A1_MAC), 30000));
        assertTrue(isActive(manager, C10_MAC));

        // Power on: cmd 17 [0] goes out as a Wake-on-LAN packet to chcontrol.wolAddress.
        manager.onData(2, manager.findById(A1_MAC), 17, new byte[] {0});
        assertTrue(waitFor(() -> isActive(manager, A1_MAC), 10000));
        assertEquals(1, a1.wakeCount);
    }

    @Test
    public void theSavedListComesBackAfterARestart() throws Exception {
        standIn(net + "2", 40, C10_MAC, 2);
        standIn(net + "3", 49, A1_MAC, 4);
        DeviceManager manager = startApp(7);
        assertTrue(waitFor(() -> isActive(manager, C10_MAC) && isActive(manager, A1_MAC), 10000));

        // As CHService.stop() does it: persistState, then stop
        service.preferences.setDeviceList(manager.buildStatusLines());
        assertTrue(service.preferences.save());
        controller.stop(true);
        for (StandInDevice standIn : standIns) {
            standIn.close();
        }

        DeviceManager restored = startApp(7);
        assertTrue(restored.findById(C10_MAC) instanceof ChDevice);
        assertTrue(restored.findById(A1_MAC) instanceof AmplifierDevice);
        // The C10's flags of 2 come back from its saved status line, with no device answering.
        assertEquals(2, restored.findById(C10_MAC).getFlags());
        assertEquals(2, restored.sortedDevices().size());
        controller.stop(true);

        // Started again with room 4, only one of the two saved devices is listed.
        assertEquals(1, startApp(4).sortedDevices().size());
    }

    @Test
    public void onlyDevicesOfTheChosenRoomAreListed() throws Exception {
        standIn(net + "2", 40, C10_MAC, 3);
        StandInDevice other = standIn(net + "3", 49, A1_MAC, 5);
        DeviceManager manager = startApp(3);

        assertTrue(waitFor(() -> isActive(manager, C10_MAC), 10000));
        // Two extra announces from the room-5 device; for three seconds it must still not appear.
        other.announce();
        other.announce();
        assertFalse(waitFor(() -> manager.findById(A1_MAC) != null, 3000));
    }
}
