/*
 * Drives the app's real start in Robolectric. StartApp starts devices on a network and creates
 * CHService as the host would. Splash then waits on its battery dialog, and a button there leads
 * to the Intent that starts CHControl. start builds that chain and waits for the device list to
 * fill, and startAndOpenTheC10 then waits for every device to be ready and opens the first
 * ChDevice's status page for the tests to read and drive. Waits poll through StartApp.run under a
 * time limit, and tearDown destroys the service and stops the devices.
 */
package com.zalvavex.android.chcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.views.DeviceListViewFragment;
import com.zalvavex.android.chcontrol.views.DeviceStatusFragment2;
import com.zalvavex.android.chcontrol.views.UpnpLibraryFragment;
import device2.ChDevice;
import device2.Device2;
import device2.Option;
import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import standin.StandInDevice;
import standin.StartApp;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashTest {
    /**
     * Starts as an empty map, so tearDown can stop the devices even when a test fails before start
     * runs.
     */
    private Map<String, Closeable> standIns = Map.of();
    /**
     * Stays null until start creates it; tearDown destroys it only when it is set.
     */
    private CHService service;
    private Splash splash;
    private CHControl control;
    private DeviceListViewFragment list;
    /**
     * Set inside startAndOpenTheC10 to the first ChDevice in the list; the tests read it after
     * that call returns.
     */
    private ChDevice c10;

    // Without a battery exemption the start waits on the dialog. "Skip always" stores the choice
    // for this version; the start then binds CHService, which the host has created (its onCreate
    // starts the stack), and 5 s after the bind starts CHControl, which lists the stand-in devices.
    @Test
    public void skipAlwaysThenBindsTheServiceAndStartsTheMainScreen() throws Exception {
        // BUTTON_NEUTRAL is the dialog's "Skip always"; startAndOpenTheC10 uses BUTTON_NEGATIVE
        // for "Skip once".
        start(DialogInterface.BUTTON_NEUTRAL);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash)
                .getBoolean(Splash.SPLASH_SKIP_CHECK_VALUE, false));
        // Both the splash and the main screen must hold the very instance createService made,
        // which shows they bound to it rather than to a new service.
        assertSame(service, splash.interconnector);
        assertSame(service, control.service);
        assertEquals(StartApp.deviceCount(standIns), StartApp.deviceCount(control));
    }

    // Both stand-ins get ready. The C10's page shows its name, volume and input; set as master, its
    // inputs are in the menu's Input dialog, and one picked there reaches it and shows on the page.
    @Test
    public void theC10ShowsItsPageAndTheMenusInputPicksItsInputs() throws Exception {
        View page = startAndOpenTheC10();
        // Its name in the list; on the page its volume (full strength: it is known) and input.
        assertEquals("Salon C", ((TextView) list.deviceListView.getChildAt(devices().indexOf(c10))
                .findViewById(R.id.lDeviceItemName)).getText().toString());
        TextView volume = page.findViewById(R.id.deviceC10StatusTextViewVolume);
        // Polls because the page fills from the device's replies. isShown rules out a hidden view
        // whose colour is already opaque.
        assertTrue(StartApp.run(() -> volume.isShown() && Color.alpha(volume.getCurrentTextColor()) == 255, 5000));
        assertTrue(StartApp.run(() -> StatusPagesTest.texts(page).contains("'USB'"), 5000));

        list.onItemSelected(c10, 4); // "Set as master"
        assertTrue(control.getVolumeController().isMaster(c10));
        // menuItem rebuilds the options menu first, so isEnabled reflects the master just set.
        assertTrue(menuItem(R.id.action_inputs).isEnabled());
        control.onOptionsItemSelected(menuItem(R.id.action_inputs));
        assertTrue(StartApp.run(() -> control.inputSelector.mDialog.inputList.getChildCount() > 0, 3000));
        Spinner inputs = control.inputSelector.mDialog.inputList.getChildAt(0).findViewById(R.id.inputPickerItemSpinner);
        // With two options, 1 minus the selected position always gives the other one: 0 gives 1,
        // and 1 gives 0.
        assertEquals(2, inputs.getCount());
        Option other = (Option) inputs.getItemAtPosition(1 - inputs.getSelectedItemPosition());
        inputs.setSelection(1 - inputs.getSelectedItemPosition());
        // Product code 40 is the C10's. applied maps a command number to the bytes the device
        // received, and command 21 carries the picked option's id as one byte.
        assertTrue(StartApp.run(() -> standIn(40).applied.containsKey(21), 5000));
        assertArrayEquals(new byte[] {(byte) other.getId()}, standIn(40).applied.get(21));
        // The page must then show the new input's text in quotes, the form texts gives each shown
        // TextView.
        assertTrue(other.getText(), StartApp.run(() -> StatusPagesTest.texts(page).contains("'" + other.getText() + "'"), 5000));
    }

    // A track played from the C10's Library tab: the album lists in its catalogue order, and the
    // C10's page shows the title and an elapsed time that moves.
    @Test
    public void aTrackPlayedFromTheC10sLibraryShowsOnItsPage() throws Exception {
        startAndOpenTheC10();
        // Waits up to 30 s for the C10's UPnP device to be found before the Library tab is used.
        assertTrue(StartApp.run(() -> c10.getUpnpDevice().getDevice() != null, 30000));
        // Tab 2 is the Library and tab 0 is the Status page, selected further down.
        control.getActionBar().getTabAt(2).select(); // Library
        assertTrue(StartApp.run(() -> list.pagerAdapter.currentFragment() instanceof UpnpLibraryFragment
                && list.pagerAdapter.currentFragment().getView() != null, 5000));
        UpnpLibraryFragment library = (UpnpLibraryFragment) list.pagerAdapter.currentFragment();
        // The media server is picked by its listed name, which is built from the address of the
        // device with product code 40.
        tap(library, "Stand-in media server " + standIn(40).address.getHostAddress());
        tap(library, "Music");
        tap(library, "Short Album");
        // The titles must come in catalogue order, not sorted: alphabetic order would give
        // Evening, Morning, Noon.
        assertTrue(StartApp.run(() -> titles(library).equals(List.of("Morning", "Noon", "Evening")), 10000));
        library.onClick(library.playButton);

        control.getActionBar().getTabAt(0).select(); // Status
        assertTrue(StartApp.run(() -> list.pagerAdapter.currentFragment() instanceof DeviceStatusFragment2, 5000));
        DeviceStatusFragment2 status = (DeviceStatusFragment2) list.pagerAdapter.currentFragment();
        assertTrue(StartApp.run(() -> status.mTitleText != null && status.mTitleText.isShown()
                && "Morning".equals(status.mTitleText.getText().toString()), 20000));
        // Reads the elapsed time once, then polls until the shown text differs, so the test passes
        // only if the time advances.
        String elapsed = status.mTimeCurrentText.getText().toString();
        assertTrue(StartApp.run(() -> !elapsed.equals(status.mTimeCurrentText.getText().toString()), 5000));
    }

    // The start as the host does it, with this button on the battery dialog, until the device list fills.
    private void start(int button) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns = StartApp.startStandIns(app, StartApp.anyNet());
        service = StartApp.createService(app);

        splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Running 300 ms of main-looper time lets Splash reach WAIT_OPTIMIZATION and show its
        // dialog before the button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Splash.State.WAIT_OPTIMIZATION, splash.mState);

        splash.mDialog.getButton(button).performClick();
        Intent[] started = new Intent[1];
        // A one-slot array carries the Intent out of the lambda, which can only capture
        // effectively final locals. The 10 s limit covers the delay between the bind and the start
        // of CHControl.
        StartApp.run(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null, 10000);
        assertEquals(CHControl.class.getName(), started[0].getComponent().getClassName());
        // The activity is built from the Intent Splash sent, so CHControl starts with whatever
        // Splash put in it.
        control = Robolectric.buildActivity(CHControl.class, started[0]).setup().get();
        list = (DeviceListViewFragment) control.getSupportFragmentManager().findFragmentById(R.id.deviceListFragment);
        long devices = StartApp.deviceCount(standIns);
        // The result is not checked here; each caller asserts on the device count itself.
        StartApp.run(() -> StartApp.deviceCount(control) == devices, 20000);
    }

    // "Skip once", both devices ready, then the C10 selected in the list: its status page.
    private View startAndOpenTheC10() throws Exception {
        start(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(StartApp.run(() -> devices().size() == StartApp.deviceCount(standIns)
                && devices().stream().allMatch(Device2::isReady), 20000));
        // Sets c10 and finds its row in one step. get() throws NoSuchElementException if no
        // ChDevice is listed.
        int position = devices().indexOf(c10 = (ChDevice) devices().stream().filter(d -> d instanceof ChDevice).findFirst().get());
        // Clicking with the row's view selects the device the way a tap would, and the pager then
        // shows its status page.
        list.deviceListView.performItemClick(list.deviceListView.getChildAt(position), position, 0);
        assertTrue(StartApp.run(() -> list.pagerAdapter.currentFragment() instanceof DeviceStatusFragment2
                && list.pagerAdapter.currentFragment().getView() != null, 5000));
        return list.pagerAdapter.currentFragment().getView();
    }

    /**
     * Copies the adapter's items in row order, so indexOf gives the row position used for clicks
     * and child lookups.
     */
    private List<Device2> devices() {
        List<Device2> devices = new ArrayList<>();
        for (int i = 0; i < list.deviceListView.getCount(); i++) {
            devices.add((Device2) list.deviceListView.getItemAtPosition(i));
        }
        return devices;
    }

    /**
     * Finds the device by its product code; get() throws NoSuchElementException if none matches.
     */
    private StandInDevice standIn(int product) {
        return (StandInDevice) standIns.values().stream()
                .filter(s -> s instanceof StandInDevice && ((StandInDevice) s).productCode == product).findFirst().get();
    }

    private MenuItem menuItem(int id) {
        // Invalidating the menu and idling the main looper rebuild the options menu, so the
        // returned item's state is current.
        control.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(control).getOptionsMenu().findItem(id);
    }

    private static List<String> titles(UpnpLibraryFragment library) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < library.getActiveListView().getAdapter().getCount(); i++) {
            Object item = library.getActiveListView().getAdapter().getItem(i);
            // A row is either a media server (a DeviceEntry, named by its friendly name) or a
            // content item (named by its DIDL title), depending on how deep the browse has gone.
            titles.add(item instanceof DeviceEntry ? ((DeviceEntry) item).getDevice().getDetails().getFriendlyName()
                    : ((UPNPContentItem) item).getDidlObject().getTitle());
        }
        return titles;
    }

    private static void tap(UpnpLibraryFragment library, String title) throws Exception {
        // Waits up to 10 s for the title to appear. It then clicks that row by its index, passing
        // null for the row view.
        assertTrue(title, StartApp.run(() -> titles(library).contains(title), 10000));
        library.onItemClick(library.getActiveListView(), null, titles(library).indexOf(title), 0);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test fails before start creates the service.
        if (service != null) {
            service.onDestroy();
        }
        StartApp.stopStandIns(standIns);
    }
}
