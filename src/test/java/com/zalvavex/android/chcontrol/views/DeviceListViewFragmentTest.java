package com.zalvavex.android.chcontrol.views;

import static app.network.NetworkControllerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import app.adapter.DeviceListAdapter;
import app.setting.Setting;
import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import device2.Device2;
import dialog.VolumeController;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import standin.LoopbackWifi;
import standin.StandInDevice;
import ui.device.ColorPickerDialog;
import ui.device.DeviceOfflineFragment;
import ui.device.NamePickerDialog;
import ui.device.SettingsFragment;

// The device list's long-press popup, the offline page and the settings tab, driven as a user
// would, against stand-in devices of four families. The plain Application: CHControlApplication's
// crash reporting would end the JVM on a crash in a worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceListViewFragmentTest {
    private final String net = "127." + ThreadLocalRandom.current().nextInt(1, 255) + "."
            + ThreadLocalRandom.current().nextInt(0, 256) + ".";
    private final List<StandInDevice> standIns = new ArrayList<>();
    /**
     * Stays null until startApp runs, which is why tearDown checks it.
     */
    private ServiceController<CHService> service;
    private CHControl control;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackWifi.connect(app, net + "1");
        System.setProperty("chcontrol.wolAddress", net + "9"); // the stand-in to be woken
        System.setProperty("chcontrol.upnpAddress", net + "1");
        // All rooms; the firmware updater off (no firmware server takes part).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FORMAT_VERSION", 0)
                .putInt("DeviceServiceRoom", 7).putInt("DevicesFirmwareUpdater", 0).commit();
    }

    @After
    public void tearDown() {
        // Null when a test failed before startApp.
        if (service != null) {
            service.destroy();
        }
        for (StandInDevice standIn : standIns) {
            standIn.close();
        }
        System.clearProperty("chcontrol.bindAddress");
        System.clearProperty("chcontrol.wolAddress");
        System.clearProperty("chcontrol.upnpAddress");
    }

    // Each family's stand-in with the protocol and config length that make the app's class ready
    private StandInDevice standIn(int host, int product, String mac) throws IOException {
        StandInDevice device = new StandInDevice(InetAddress.getByName(net + host), product, mac, 0,
                InetAddress.getByName(net + "1"));
        // Product 19 gets protocol 259 and every other product 258. Config length is 75 for 19, 45
        // for 49 and 103 otherwise (40 and 34 here).
        device.protocol = product == 19 ? 259 : 258;
        device.config = new byte[product == 19 ? 75 : product == 49 ? 45 : 103];
        if (product == 34) {
            device.familyState(); // the L1 reads its session records
        }
        // Registered before start(), so tearDown closes it even if start throws.
        standIns.add(device);
        return device.start();
    }

    // CHService.onCreate builds and starts the stack; CHControl binds it as on a phone.
    private void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate. The binder from onBind(null) is then handed to the shadow, so
        // the activity's bindService gets this service instance.
        service = Robolectric.buildService(CHService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CHService.class), service.get().onBind(null));
        control = Robolectric.buildActivity(CHControl.class).setup().get();
        // Runs the tasks posted to the main looper during activity setup before any test step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView deviceList() {
        return control.findViewById(R.id.deviceListView);
    }

    private int positionOf(StandInDevice standIn) {
        return ((DeviceListAdapter) deviceList().getAdapter()).getPosition(device(standIn));
    }

    private Device2 device(StandInDevice standIn) {
        // The store id is the MAC bytes in hex joined by '-': bytes 02 00 00 00 00 01 give
        // "02-00-00-00-00-01".
        return service.get().getDeviceStore().findById(HexFormat.ofDelimiter("-").formatHex(standIn.mac));
    }

    // What the list row shows for the device
    private String listedName(StandInDevice standIn) {
        int position = positionOf(standIn);
        // Builds a fresh row from the adapter, so the text reflects the adapter's current data,
        // not an on-screen view.
        View row = deviceList().getAdapter().getView(position, null, deviceList());
        return ((TextView) row.findViewById(R.id.lDeviceItemName)).getText().toString();
    }

    // Long press on the device's row, then a tap on the popup's entry; false if it is not offered.
    private boolean popup(StandInDevice standIn, String entry) {
        ListView list = deviceList();
        int position = positionOf(standIn);
        // Calls the list's listener directly, with a null view and the position also used as id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The popup opened by the long press is read from PopupHelper's static field.
        ItemsPopup popup = ItemsPopup.PopupHelper.popup;
        ListView items = popup.findViewById(R.id.chPopupItemsList);
        for (int i = 0; i < items.getCount(); i++) {
            // Entries match by exact toString text.
            if (items.getItemAtPosition(i).toString().equals(entry)) {
                items.performItemClick(null, i, i);
                // Lets the click's main-thread work finish before the caller's next step.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // Closed when nothing matched, so the next long press starts with no popup open.
        popup.dismiss();
        return false;
    }

    @Test
    public void popupIdentifiesSetsTheMasterTurnsOffAndTurnsOn() throws Exception {
        StandInDevice c10 = standIn(2, 40, "02-00-00-00-00-01");
        StandInDevice d15 = standIn(4, 19, "02-00-00-00-00-03");
        StandInDevice a1 = standIn(9, 49, "02-00-00-00-00-02");
        StandInDevice l1 = standIn(5, 34, "02-00-00-00-00-04");
        startApp();
        // Waits up to 15 s until all four are in the store and ready.
        assertTrue(waitFor(() -> device(c10) != null && device(a1) != null && device(d15) != null && device(l1) != null
                && device(c10).isReady() && device(a1).isReady() && device(d15).isReady() && device(l1).isReady(), 15000));

        VolumeController volume = control.getVolumeController();
        for (StandInDevice standIn : new StandInDevice[] {c10, d15, a1, l1}) {
            assertTrue(popup(standIn, "Identify"));
            assertTrue(waitFor(() -> standIn.applied.containsKey(16), 5000));
            assertArrayEquals(new byte[] {-1, 0, 2, 20}, standIn.applied.get(16));
        }
        // Set then Reset toggle the volume controller's master between c10 and none.
        assertTrue(popup(c10, "Set as master"));
        assertSame(device(c10), volume.getMaster());
        assertTrue(popup(c10, "Reset as master"));
        assertNull(volume.getMaster());

        // "Turn off" sends standby; its echo takes the device offline, and it stays listed.
        for (StandInDevice standIn : new StandInDevice[] {c10, d15, a1}) {
            assertTrue(popup(standIn, "Turn off"));
            assertTrue(waitFor(() -> !device(standIn).isActive(), 5000));
            assertArrayEquals(new byte[] {1}, standIn.applied.get(17));
        }
        // All four rows remain, including the three turned off.
        assertEquals(4, deviceList().getCount());
        // "Turn on" sends Wake-on-LAN for the MAC, and the woken device announces itself again.
        assertTrue(popup(a1, "Turn on"));
        assertTrue(waitFor(() -> device(a1).isActive(), 10000));
        // a1 sits at host 9, the Wake-on-LAN address, so it alone counts the wake. l1 was never
        // turned off.
        assertEquals(1, a1.wakeCount);
        assertEquals(0, c10.wakeCount + d15.wakeCount);
    }

    // The row the settings list builds for the named setting
    private static View settingsRow(SettingsFragment settings, String name) {
        // Matches by setting name and throws an AssertionError naming the row when none matches.
        for (int i = 0; i < settings.adapter.getCount(); i++) {
            if (name.equals(((Setting) settings.adapter.getItem(i)).getName())) {
                return settings.adapter.getView(i, null, settings.listView);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private <T> T page(Class<T> type) {
        DeviceListViewFragment list = (DeviceListViewFragment) control.getSupportFragmentManager()
                .findFragmentById(R.id.deviceListFragment);
        for (Fragment fragment : list.getChildFragmentManager().getFragments()) {
            // The child fragments may include pages that aren't resumed; only a resumed one of the
            // type counts.
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void settingsTabRenamesAndChangesAndTheOfflinePageWakes() throws Exception {
        StandInDevice d15 = standIn(9, 19, "02-00-00-00-00-03");
        startApp();
        assertTrue(waitFor(() -> device(d15) != null && device(d15).isReady(), 15000));
        int position = positionOf(d15);
        // Tapping the row selects the device and fills the pager with its pages; index 1 is
        // Settings.
        deviceList().performItemClick(null, position, position);
        ViewPager pager = control.findViewById(R.id.pager);
        assertEquals("Settings", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        assertTrue(waitFor(() -> page(SettingsFragment.class) != null, 5000));
        SettingsFragment settings = page(SettingsFragment.class);

        // Rename: the name goes out in the network block (cmd 80), the list shows the echo.
        settingsRow(settings, "Nickname").findViewById(R.id.eSettingsEdit).performClick();
        NamePickerDialog picker = NamePickerDialog.NamePickerHolder.current;
        picker.nameEdit.setText("Den");
        picker.nameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(() -> listedName(d15).equals("Den"), 5000));
        // The name sits in the cmd 80 payload as 3 ASCII bytes from offset 13.
        assertEquals("Den", new String(d15.applied.get(80), 13, 3, StandardCharsets.US_ASCII));
        EditText name = settingsRow(settings, "Nickname").findViewById(R.id.eSettingsEdit);
        assertEquals("Den", name.getText().toString());

        // A changed setting: display "Off" is cmd 64 [1]; the row follows the echo.
        Spinner display = settingsRow(settings, "Display mode").findViewById(R.id.sSettingsSpinner);
        assertEquals("Status", display.getSelectedItem());
        // Index 0 is the "Off" entry. The assertion below waits for the echoed state rather than
        // the local selection.
        display.setSelection(0);
        assertTrue(waitFor(() -> "Off".equals(((Spinner) settingsRow(settings, "Display mode")
                .findViewById(R.id.sSettingsSpinner)).getSelectedItem()), 5000));
        assertArrayEquals(new byte[] {1}, d15.applied.get(64));

        // Red, green and blue typed, then Done on red: the confirmed colour keeps all three.
        settingsRow(settings, "\t\tPCM").findViewById(R.id.cSettingsColor).performClick();
        ColorPickerDialog colours = ColorPickerDialog.ColorPickerHelper.current;
        colours.redInput.setText("100");
        colours.greenInput.setText("50");
        colours.blueInput.setText("20");
        // Done fires on red only, yet green and blue must also reach the device.
        colours.redInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        colours.outputPanel.performClick();
        assertTrue(waitFor(() -> d15.applied.containsKey(67), 5000));
        byte[] sent = d15.applied.get(67);
        // Only the last three payload bytes are checked; typed 100, 50 and 20 arrive as 10, 5 and
        // 2.
        assertArrayEquals(new byte[] {10, 5, 2}, Arrays.copyOfRange(sent, sent.length - 3, sent.length));

        // Off: the selected device's page becomes the offline page, whose button wakes it.
        assertTrue(popup(d15, "Turn off"));
        assertTrue(waitFor(() -> page(DeviceOfflineFragment.class) != null, 5000));
        // Tapping the offline page's button sends the Wake-on-LAN, not the list popup.
        page(DeviceOfflineFragment.class).getView().findViewById(R.id.messageButton1).performClick();
        assertTrue(waitFor(() -> device(d15).isActive(), 10000));
        // d15 is at host 9, the Wake-on-LAN address set in setUp.
        assertEquals(1, d15.wakeCount);
    }
}
