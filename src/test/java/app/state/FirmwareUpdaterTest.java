package app.state;

import static app.network.NetworkControllerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.image.CrcUtils;
import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.views.DeviceFragmentBase;
import device3.DeviceManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import standin.FirmwareServer;
import standin.LoopbackWifi;
import standin.StandInDevice;
import ui.device.A15DeviceFragment;

/**
 * The firmware updater as CHService.onCreate starts it, in mode "download and install", against
 * stand-in devices and the stand-in firmware server: it asks the device for its versions (cmd 88),
 * fetches the latest file, downloads the newer archive, checks its CRC and writes the entries the
 * device asks for over cmd 88.
 */
// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash in a
// worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareUpdaterTest {
    private static final String C10_MAC = "02-00-00-00-00-01";
    private static final String A15_MAC = "02-00-00-00-00-02";
    private static final String OTHER_C10_MAC = "02-00-00-00-00-03";
    /**
     * Different lengths and seeds make the two entries differ, so an entry written under the wrong
     * name fails the byte comparison.
     */
    private static final byte[] MAIN = entry(1500, 7);
    private static final byte[] BOOT = entry(300, 11);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    // A subnet of this run's loopback range: the app .1, stand-in devices .2 and .3, the server .4
    private final String net = "127.12." + ThreadLocalRandom.current().nextInt(0, 256) + ".";
    private final List<AutoCloseable> hosts = new ArrayList<>();
    private ServiceController<CHService> service;
    private FirmwareServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackWifi.connect(app, net + "1");
        System.setProperty("chcontrol.upnpAddress", net + "1");
        // The server serves from the temporary folder, and its baseUrl becomes
        // chcontrol.firmwareUrl so the updater fetches from it.
        server = host(new FirmwareServer(InetAddress.getByName(net + "4"), 0, folder.getRoot().toPath()).start());
        System.setProperty("chcontrol.firmwareUrl", server.baseUrl());
        // Updater mode 2, "download and install"; devices of every room
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FORMAT_VERSION", 0)
                .putInt("DevicesFirmwareUpdater", 2).putInt("DeviceServiceRoom", 7).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        for (AutoCloseable host : hosts) {
            host.close();
        }
        System.clearProperty("chcontrol.bindAddress");
        System.clearProperty("chcontrol.upnpAddress");
        System.clearProperty("chcontrol.firmwareUrl");
    }

    private <T extends AutoCloseable> T host(T host) {
        // Registered before use, so tearDown closes it even if a later step fails.
        hosts.add(host);
        return host;
    }

    private StandInDevice device(int address, int product, String mac) throws Exception {
        StandInDevice device = new StandInDevice(InetAddress.getByName(net + address), product, mac, 0,
                InetAddress.getByName(net + "1"));
        device.wanted = Arrays.asList("main", "boot");
        return host(device).start();
    }

    private DeviceManager startApp() {
        // create runs CHService.onCreate, which reads the preferences written in setUp and starts
        // the device controller and the firmware updater.
        service = Robolectric.buildService(CHService.class).create();
        return service.get().chDevicesService.getStreamController();
    }

    private static byte[] entry(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is the low eight bits of i * seed; for seed 7 at i = 100 that is 700,
            // stored as 188 (0xBC).
            bytes[i] = (byte) (i * seed);
        }
        return bytes;
    }

    /** Puts the archive and the latest file naming it into the server's folder for a model. */
    private void publish(String model, String latestFile, String archive, String version, boolean goodCrc)
            throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(model + "_main.bin"));
            out.write(MAIN);
            out.putNextEntry(new ZipEntry(model + "_boot.bin"));
            out.write(BOOT);
        }
        // The CRC covers the whole zip file; XOR with 1 flips its lowest bit when goodCrc is
        // false, so the published value cannot match.
        int crc = CrcUtils.computeCrc(new ByteArrayInputStream(zip.toByteArray())) ^ (goodCrc ? 0 : 1);
        Path dir = Files.createDirectories(folder.getRoot().toPath().resolve("images/firmwares/" + model));
        Files.write(dir.resolve(archive), zip.toByteArray());
        // The latest file is one line: archive name, version and CRC in decimal, separated by
        // spaces.
        Files.write(dir.resolve(latestFile),
                (archive + " " + version + " " + crc + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] file(StandInDevice device, String name) {
        ByteArrayOutputStream file = device.files.get(name);
        return file == null ? null : file.toByteArray();
    }

    @Test
    public void downloadsChecksAndWritesTheNewerFirmwareOfTwoFamilies() throws Exception {
        publish("c10", "c100_latest.txt", "c10_2.0.zip", "2.0", true);
        publish("a15", "a15_latest.txt", "a15_1.4.zip", "1.4", true);
        StandInDevice c10 = device(2, 40, C10_MAC);
        // An A15 checks only from firmware 263 on (its cmd 3 answer); its announce keeps protocol 259.
        StandInDevice a15 = device(3, 52, A15_MAC);
        a15.protocol = 259;
        a15.version = 263;
        a15.config = new byte[50];
        DeviceManager manager = startApp();

        assertTrue(waitFor(() -> "2.0".equals(c10.uploadVersion) && "1.4".equals(a15.uploadVersion)
                && isDone(manager, C10_MAC) && isDone(manager, A15_MAC), 90000));
        assertArrayEquals(MAIN, file(c10, "c10_main.bin"));
        assertArrayEquals(BOOT, file(c10, "c10_boot.bin"));
        assertArrayEquals(MAIN, file(a15, "a15_main.bin"));
        assertArrayEquals(BOOT, file(a15, "a15_boot.bin"));

        // The status pages, in the main screen bound to the service: the update is on the key.
        Application app = RuntimeEnvironment.getApplication();
        // Binding CHService in the simulated app hands the running service to the activity, so its
        // pages show the devices just updated.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CHService.class),
                service.get().onBind(null));
        CHControl control = Robolectric.buildActivity(CHControl.class).setup().get();
        // Each page is made for one device by its MAC and added straight into the activity's
        // content view.
        Fragment c10Page = DeviceFragmentBase.newFragment(C10_MAC, 259);
        Fragment a15Page = A15DeviceFragment.newInstance(A15_MAC, 0);
        control.getSupportFragmentManager().beginTransaction().add(android.R.id.content, c10Page)
                .add(android.R.id.content, a15Page).commitNow();
        // Half a second of main-looper time lets the pages bind and show their status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String onTheKey = app.getString(R.string.status_update_key);
        TextView c10Text = c10Page.requireView().findViewById(R.id.c10StatusDeviceLayoutTextView);
        TextView a15Text = a15Page.requireView().findViewById(R.id.a15StatusDeviceLayoutTextView);
        assertEquals(onTheKey, c10Text.getText().toString());
        assertEquals(onTheKey, a15Text.getText().toString());
    }

    // A failing CRC leaves the device as it was and its check waits a week. The latest file,
    // shared by the devices of one model, is kept for a week: a device found later reads it from
    // the cache, and is not asked again at once.
    @Test
    public void anArchiveFailingItsCrcIsNotWrittenAndTheLatestFileIsKeptUntilItExpires() throws Exception {
        // goodCrc false publishes a CRC one bit off from the archive's own.
        publish("c10", "c100_latest.txt", "c10_2.0.zip", "2.0", false);
        String[] macs = {C10_MAC, OTHER_C10_MAC};
        StandInDevice[] devices = {device(2, 40, macs[0]), device(3, 40, macs[1])};
        // The second C10 stays silent until the first is done, so it is found while the latest
        // file is already cached.
        devices[1].announcing = false;
        DeviceManager manager = startApp();

        String archive = "/images/firmwares/c10/c10_2.0.zip";
        // One archive request and the first device back in FW_SM_IDLE mean its download finished
        // without being written.
        assertTrue(waitFor(() -> server.requestCount(archive) == 1 && isIdle(manager, macs[0]), 30000));
        devices[1].announcing = true;
        // The second device downloads the archive again, two requests in all, but reads the latest
        // file from the cache.
        assertTrue(waitFor(() -> server.requestCount(archive) == 2 && isIdle(manager, macs), 30000));
        // For three more seconds neither device leaves idle, so the failed check is not retried at
        // once.
        assertFalse(waitFor(() -> !isIdle(manager, macs), 3000));
        assertEquals(1, server.requestCount("/images/firmwares/c10/c100_latest.txt"));
        for (int i = 0; i < devices.length; i++) {
            // Nothing was written to either device, its upload version stays "0" and its check
            // state is IDLE.
            assertTrue(devices[i].files.isEmpty());
            assertEquals("0", devices[i].uploadVersion);
            assertEquals(Device2.CheckState.IDLE, ((Device2) manager.findById(macs[i])).getCheckState());
        }
    }

    private static boolean isIdle(DeviceManager manager, String... macs) {
        for (String mac : macs) {
            // A MAC not found, or not a Device2, counts as not idle, so the wait goes on.
            Object device = manager.findById(mac);
            if (!(device instanceof Device2)
                    || ((Device2) device).getFirmwareState() != Device2.FirmwareState.FW_SM_IDLE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDone(DeviceManager manager, String mac) {
        Object device = manager.findById(mac);
        return device instanceof Device2 && ((Device2) device).getCheckState() == Device2.CheckState.DOWNLOAD_DONE;
    }
}
