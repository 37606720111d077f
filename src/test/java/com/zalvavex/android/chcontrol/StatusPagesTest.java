package com.zalvavex.android.chcontrol;

import static app.network.NetworkControllerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.views.DeviceListViewFragment;
import device2.Device2;
import device2.DeviceSettings2;
import device2.Option;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.LoopbackWifi;
import standin.StandInDevice;
import ui.device.BaseDeviceFragment;
import ui.device.DeviceMessageFragment;

/**
 * The app as it starts (CHService.onCreate, CHControl bound to it) with one stand-in device of a
 * family: selected in the device list, the device shows its status page with what the stand-in
 * reports, and the page's mute and input controls, the master volume and the list's power command
 * reach the stand-in, whose echo the page then shows. Controls: M mute with its echo, k that
 * mute held past the next announces, m mute that comes back with the next status, i input
 * picker, v volume, h the menu's Phase (held past the next announces), p power, o output picker,
 * e EQ curve, z impedance, t track picker, l layer picker, n mono button, u the menu's own mute
 * of the input device it selects, which the page's mute undoes.
 */
// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
public class StatusPagesTest {
    private static final String MAC = "02-00-00-00-00-0A";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> families() {
        return Arrays.asList(new Object[][] {
            {"C1", 33, "Hall C1", "Mivhp", "Net"}, {"C1m", 36, "Hall C1m", "Minvhp", "Net"},
            {"C10", 40, "Salon C", "Mivhp", "USB"}, {"C12", 38, "Salon C", "Mivp", "USB"},
            {"C12m", 41, "Salon C", "Mivp", "USB"}, {"I1a", 51, "Den I1a", "Mip", "Phono"},
            {"I1i", 35, "Den I1i", "uivhp", "-40.0 dB|Phono"}, {"L1", 34, "Living L1", "Mivhp", "-20.0 dB|Line|Left + Right"},
            {"L10", 37, "Study L10", "Mivhp", "-40.0 dB|Line|Left + Right"}, {"D1", 17, "Disc D1", "mtp", ""},
            {"D10", 21, "Disc D10", "mtlhp", ""}, {"D15", 19, "Disc D15", "mtlhp", ""},
            {"P1", 18, "Study P1", "Miep", "MC|Left + Right"}, {"P10", 20, "Den P10", "Miezp", "MC|Left + Right"},
            {"A1", 49, "Amp A1", "Mkp", ""}, {"A15", 52, "Amp A15", "Mkp", ""}, {"M1", 50, "Amp M1", "Mkp", ""},
            {"M10", 54, "Hall M10", "Mip", "RCA"}, {"T1", 81, "Clock T1", "op", "Out A"}, {"T10", 82, "Clock T10", "op", "Out A"},
            // An unknown product code gets the "not supported" message.
            {"unknown", 99, null, "", ""},
        });
    }

    private final String family;
    private final int code;
    private final String name;
    private final String controls;
    private final String shown;
    private final String net = "127." + ThreadLocalRandom.current().nextInt(1, 255) + "."
            + ThreadLocalRandom.current().nextInt(0, 256) + ".";
    private StandInDevice standIn;
    private CHService service;
    private ActivityController<CHControl> activity;

    public StatusPagesTest(String family, int code, String name, String controls, String shown) {
        this.family = family;
        this.code = code;
        this.name = name;
        this.controls = controls;
        this.shown = shown;
    }

    @After
    public void tearDown() {
        if (activity != null) {
            activity.pause().stop();
        }
        if (service != null) {
            service.stop();
        }
        if (standIn != null) {
            standIn.close();
        }
        System.clearProperty("chcontrol.bindAddress");
        System.clearProperty("chcontrol.wolAddress");
        System.clearProperty("chcontrol.upnpAddress");
    }

    @Test
    public void statusPageShowsTheDeviceAndItsControlsReachIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackWifi.connect(app, net + "1");
        System.setProperty("chcontrol.wolAddress", net + "2");
        System.setProperty("chcontrol.upnpAddress", net + "1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FORMAT_VERSION", 0)
                .putInt("DevicesFirmwareUpdater", 0).commit();
        standIn = new StandInDevice(InetAddress.getByName(net + "2"), code, MAC, 0, InetAddress.getByName(net + "1"))
                .familyState();
        standIn.announcePeriodMs = 500; // the holds below see the next announces sooner
        standIn.start();
        service = Robolectric.buildService(CHService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CHService.class),
                service.onBind(null));
        activity = Robolectric.buildActivity(CHControl.class).setup();
        CHControl control = activity.get();
        DeviceListViewFragment list = (DeviceListViewFragment) control.getSupportFragmentManager()
                .findFragmentById(R.id.deviceListFragment);
        assertTrue(waitFor(() -> list.deviceListView.getCount() == 1 && (name == null
                || ((Device2) list.deviceListView.getItemAtPosition(0)).isReady()), 8000));
        ListView devices = list.deviceListView;
        Device2 device = (Device2) devices.getItemAtPosition(0);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        if (name == null) {
            String message = app.getString(R.string.pager_device_unknown);
            assertTrue(waitFor(() -> list.pagerAdapter.currentFragment() instanceof DeviceMessageFragment
                    && texts(list.pagerAdapter.currentFragment().getView()).contains(message), 5000));
            return;
        }
        assertEquals(name, ((TextView) devices.getChildAt(0).findViewById(R.id.lDeviceItemName)).getText().toString());

        assertTrue(waitFor(() -> list.pagerAdapter.currentFragment() instanceof BaseDeviceFragment
                && !(list.pagerAdapter.currentFragment() instanceof DeviceMessageFragment)
                && list.pagerAdapter.currentFragment().getView() != null, 5000));
        View page = list.pagerAdapter.currentFragment().getView();
        String prefix = "device" + family.replace("I1i", "I1") + "Status";
        for (String text : shown.isEmpty() ? new String[0] : shown.split("\\|")) {
            assertTrue(family + " shows " + text + " in " + texts(page), waitFor(() -> texts(page).contains("'" + text + "'"), 3000));
        }
        if (controls.matches(".*[Mm].*")) {
            find(page, prefix + "ImageViewMute").performClick();
            assertTrue(waitFor(() -> standIn.applied.containsKey(18), 3000));
            assertArrayEquals(new byte[] {1}, standIn.applied.get(18));
        }
        if (controls.contains("M")) {
            assertTrue(waitFor(() -> Boolean.TRUE.equals(((DeviceSettings2) device).getDim()), 3000));
        }
        if (controls.matches(".*[Mm].*")) {
            // The page shows the echoed mute at full strength.
            assertTrue(waitFor(() -> find(page, prefix + "ImageViewMute").getAlpha() == 1f, 5000));
        }
        if (controls.contains("u")) {
            // Built with the device ready, the menu selects it for Inputs and mutes it (cmd 18 [1]).
            control.invalidateOptionsMenu();
            assertTrue(waitFor(() -> Boolean.TRUE.equals(((DeviceSettings2) device).getDim()), 3000));
            find(page, prefix + "ImageViewMute").performClick();
            assertTrue(waitFor(() -> standIn.applied.get(18)[0] == 0
                    && find(page, prefix + "ImageViewMute").getAlpha() == 0.125f, 5000));
        }
        if (controls.contains("i")) {
            // The picker lists the inputs the stand-in named; picking another one sends cmd 21.
            find(page, prefix + "TextViewInput").performClick();
            AbsListView picker = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            int other = ((Option) picker.getItemAtPosition(0)).flag ? 1 : 0;
            Option choice = (Option) picker.getItemAtPosition(other);
            picker.performItemClick(null, other, 0);
            assertTrue(waitFor(() -> standIn.applied.containsKey(21), 3000));
            assertTrue(family + " shows " + choice.getText(), waitFor(() -> texts(page).contains("'" + choice.getText() + "'"), 5000));
        }
        if (controls.contains("v")) {
            list.onItemSelected(device, 4); // "Set as master"
            Float level = control.getVolumeController().getVolumeLevel();
            control.getVolumeController().adjustVolume(-0.5f);
            assertTrue(waitFor(() -> standIn.applied.containsKey(19), 3000));
            assertArrayEquals(new byte[] {(byte) ((level + 99.5f) * 2)}, standIn.applied.get(19));
            assertTrue(waitFor(() -> level - 0.5f == control.getVolumeController().getVolumeLevel(), 3000));
            if (shown.contains(" dB")) {
                assertTrue(waitFor(() -> texts(page).contains(String.format(Locale.US, "'%.1f dB'", level - 0.5f)), 3000));
            }
        }
        if (controls.contains("o")) {
            find(page, prefix + "TextViewOutput").performClick();
            findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 0);
            assertTrue(waitFor(() -> standIn.applied.containsKey(24), 3000));
            assertArrayEquals(new byte[] {2}, standIn.applied.get(24));
            assertTrue(waitFor(() -> texts(page).contains("'Out B'"), 5000));
        }
        if (controls.contains("e")) {
            // The EQ curve steps to the first curve the stand-in named, then the impedance to its second.
            find(page, prefix + "TextViewEQCurve").performClick();
            assertTrue(waitFor(() -> standIn.applied.containsKey(47) && texts(page).contains("'RIAA'"), 3000));
        }
        if (controls.contains("z")) {
            find(page, prefix + "TextViewImpedance").performClick();
            assertTrue(waitFor(() -> standIn.applied.containsKey(54) && texts(page).contains("'100'"), 3000));
        }
        if (controls.contains("t")) {
            // The track picker offers the stand-in's nine tracks; track 3 goes out as cmd 32 [5, 3].
            find(page, prefix + "TextViewTrack").performClick();
            AbsListView tracks = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals(9, tracks.getCount());
            tracks.performItemClick(null, 2, 0);
            assertTrue(waitFor(() -> standIn.applied.containsKey(32), 3000));
            assertArrayEquals(new byte[] {5, 3}, standIn.applied.get(32));
        }
        if (controls.contains("l")) {
            // The disc's two layers (status byte 19) are offered; the second goes out as cmd 32 [10, 2].
            View layer = find(page, "device" + family + "PlayerImageLayer");
            assertTrue(waitFor(() -> layer.getAlpha() == 1f, 3000));
            layer.performClick();
            AbsListView layers = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals(Arrays.asList("SACD stereo", "CD stereo"), Arrays.asList(layers.getItemAtPosition(0), layers.getItemAtPosition(1)));
            layers.performItemClick(null, 1, 0);
            assertTrue(waitFor(() -> standIn.applied.get(32)[0] == 10, 3000));
            assertArrayEquals(new byte[] {10, 2}, standIn.applied.get(32));
        }
        if (controls.contains("n")) {
            // The mono button steps to left, then right (cmd 31); each echo shows that channel's icon.
            ImageView mono = (ImageView) find(page, prefix + "ImageViewMono");
            mono.performClick();
            assertTrue(waitFor(() -> standIn.applied.containsKey(31) && icon(mono) == R.drawable.channel_mono_left, 3000));
            mono.performClick();
            assertTrue(waitFor(() -> standIn.applied.get(31)[0] == 2 && icon(mono) == R.drawable.channel_mono_right, 3000));
        }
        String phaseOut = app.getString(R.string.phase_out);
        if (controls.contains("h")) {
            // The menu's Phase inverts the master's phase (cmd 23 [1]); its title then offers to undo it.
            if (!control.getVolumeController().isMaster((DeviceSettings2) device)) {
                list.onItemSelected(device, 4); // "Set as master"
            }
            shadowOf(control).clickMenuItem(R.id.action_phase);
            assertTrue(waitFor(() -> standIn.applied.containsKey(23) && phaseTitle(control).equals(phaseOut), 3000));
            assertArrayEquals(new byte[] {1}, standIn.applied.get(23));
        }
        if (controls.matches(".*[kh].*")) {
            // Mute (k) and phase (h) hold past the next announces, the echoes' holds over.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(waitFor(() -> controls.contains("k") && (!Boolean.TRUE.equals(((DeviceSettings2) device).getDim())
                    || find(page, prefix + "ImageViewMute").getAlpha() != 1f)
                    || controls.contains("h") && !phaseTitle(control).equals(phaseOut), 1500));
        }
        if (controls.contains("h")) {
            shadowOf(control).clickMenuItem(R.id.action_phase);
            assertTrue(waitFor(() -> standIn.applied.get(23)[0] == 0, 3000));
        }
        if (controls.contains("p")) {
            list.onItemSelected(device, 1); // "Turn off"
            assertTrue(waitFor(() -> standIn.applied.containsKey(17), 3000));
        }
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String phaseTitle(CHControl control) {
        return String.valueOf(shadowOf(control).getOptionsMenu().findItem(R.id.action_phase).getTitle());
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append('\'').append(((TextView) view).getText()).append('\'');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View find(View root, String name) {
        View view = root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
        assertNotNull(name, view);
        return view;
    }

    private static AbsListView findList(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof AbsListView ? (AbsListView) view : null;
    }
}
