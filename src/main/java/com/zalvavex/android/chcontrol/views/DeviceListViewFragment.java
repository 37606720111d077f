/*
 * Shows the devices held by the playback DeviceManager in a list beside a ViewPager, whose pages
 * and matching action bar tabs come from the pager adapter's session for the selected device.
 * Device events, settings changes and list or popup clicks arrive through the listener callbacks
 * while subscribed is set. Most of them refill the list through replaceItems, change the selection
 * through selectDevice and then rebuild the tabs through updateTabs. Listening to device events
 * starts in onResume or on a bind, and stops in onPause or on an unbind, while onStop clears
 * subscribed. Pager and tab selection mirror each other, and the selected device is signalled with
 * the current page index.
 */
package com.zalvavex.android.chcontrol.views;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import java.util.ArrayList;
import java.util.List;

import app.adapter.DeviceListAdapter;
import app.adapter.PagerAdapter;
import device2.Device2;
import device2.DeviceSettings2;
import device2.ExtendedDevice;
import device2.NetworkDevice;
import dialog2.ControlAlertDialog;
import ui.device.BaseDeviceFragment;
import lifecycle.StateListener;
import device3.DeviceManager;
import dialog.VolumeController;

public class DeviceListViewFragment extends Fragment
            implements AdapterView.OnItemClickListener,
             ActionBar.TabListener, CHService.OnCHDeviceListener,
            VolumeController.VolumeListener, StateListener,
            ViewPager.OnPageChangeListener, AdapterView.OnItemLongClickListener,
        ItemsPopup.PopupListener
{
    /**
     * Gates the callbacks: device events, settings changes, clicks, long clicks and popup
     * selections are ignored while it is false. It is set only by startListening and cleared in
     * onCreate, on unbind and in onStop.
     */
    public boolean subscribed;
    public ListView deviceListView;
    public ViewPager pager;
    public DeviceListAdapter deviceAdapter;
    public PagerAdapter pagerAdapter;
    public CHControl control;
    /**
     * Kept in step with the manager through selectOnly; it receives onStart when chosen, onReset
     * when replaced or when listening stops, and onSignal with pager positions.
     */
    public Device2 selectedDevice;
    /**
     * Confirmation shown when turning off a device that the manager reports as downloading; an
     * older one is dismissed before a new one replaces it, and onPause dismisses and drops it.
     */
    public ControlAlertDialog shutdownDialog;

    /**
     * Both callers run this only when the service is bound, since the manager from
     * getPlaybackControl is used without a null check. It adopts the manager's already selected
     * device, forces a tab rebuild and fills the list, setting subscribed last.
     */
    private void startListening()
    {
        control.addDeviceListener(this);


        DeviceManager manager = control.getPlaybackControl();
        Device2 device = manager.findSelected();
        if(device != null) {
            // a device already selected in the manager becomes the initial
            // selection, and is reflected in the playback control framework.
            selectedDevice = device;
            manager.selectOnly(device);
            selectedDevice.onStart();
            updateTabs(true);
        }

        // With no devices updateTabs(true) still runs, so the pager adapter is handed the current
        // selection even when nothing was selected above.
        if(manager.sortedDevices().isEmpty())
        {
            updateTabs(true);
        }

        deviceAdapter.replaceItems(manager.sortedDevices());
        subscribed = true;
    }

    /**
     * Leaves subscribed unchanged; callers clear it themselves, as the unbind branch of
     * onStateChanged does, and the reset device stays referenced as the selection.
     */
    private void stopListening()
    {
        control.removeDeviceListener(this);
        if(selectedDevice != null) {
            selectedDevice.onReset();
        }
    }


    /**
     * Moves the pager to the ready selected device's index without animation. Example: with 3
     * pages an index of 2 shows the last page, while an index of 4 sends onSignal(0) to the device
     * and leaves the pager where it is.
     */
    public final void syncPagerToDevice()
    {
        if(selectedDevice != null && selectedDevice.isReady()) {
            if(selectedDevice.getIndex() < pagerAdapter.getCount()) {
                pager.setCurrentItem(selectedDevice.getIndex(), false);
            }
            else {
                // index out of range: the device is signalled with page 0 instead.
                selectedDevice.onSignal(0);
            }
        }
    }

    public final void signalCurrentPage()
    {
        signalCurrentPage(false);
    }

    /**
     * With force false only a ready device is signalled; force lets onDeviceEvent reach a device
     * in state 0 even when isReady reports false.
     */
    public final void signalDevice(int index, boolean force)
    {
        if(selectedDevice != null && (selectedDevice.isReady() || force)) {
            selectedDevice.onSignal(index);
        }
    }

    /**
     * Does nothing before onCreateView has created the pager.
     */
    public final void signalCurrentPage(boolean force)
    {
        if(pager != null) {
            int pos = pager.getCurrentItem();
            signalDevice(pos, force);
        }
    }

    /**
     * Replaces the selection; device may be null, which is passed to selectOnly as is and starts
     * nothing. Tabs are not rebuilt here, so callers such as onItemClick follow with updateTabs.
     */
    public final void selectDevice(Device2 device)
    {
        if(selectedDevice != null) {
            selectedDevice.onReset();
            // Runs while selectedDevice still holds the outgoing device, so that device, just
            // reset, receives the current page index if it is ready.
            signalCurrentPage();
        }

        selectedDevice = device;
        DeviceManager manager = control.getPlaybackControl();
        if(manager != null) {
            manager.selectOnly(device);
        }
        if(selectedDevice != null) {
            selectedDevice.onStart();
        }
    }

    public final boolean updateTabs() {
        return updateTabs(false);
    }

    /**
     * Everything below depends on setSession's result, which is also what this returns;
     * forceRefresh is only passed through to setSession.
     */
    public final boolean updateTabs(boolean forceRefresh)
    {
        boolean flag = pagerAdapter.setSession(selectedDevice, forceRefresh);
        if(flag) {
            pagerAdapter.notifyDataSetChanged();

            ActionBar actionBar = control.getActionBar();
            if (actionBar != null) {

                // the tabs are rebuilt from the pager titles.
                actionBar.removeAllTabs();
                int count = 0;
                String[] array = pagerAdapter.getTitles();
                if (array != null) {
                    count = array.length;
                    for (String labelId : array) {
                        actionBar.addTab(
                                actionBar.newTab()
                                        .setText(labelId)
                                                    .setTabListener(this));
                    }
                }

                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                // Keeps the pager's page if it has a tab, otherwise falls back to the first tab.
                // Example: the pager on item 3 with two titles gives count 2, so tab 0 is
                // selected; with no titles count stays 0 and index 0 is still chosen.
                int index = pager.getCurrentItem();
                if (index < 0 || index >= count) {
                    index = 0;
                }
                actionBar.setSelectedNavigationItem(index);
            }

            // Runs after notifyDataSetChanged, so the device index is checked against the new page
            // count.
            syncPagerToDevice();
        }
        return flag;
    }


    /**
     * Does nothing when no device is selected or when its adapter position falls outside 0 to
     * count minus 1.
     */
    public final void scrollListToSelected()
    {
        if(selectedDevice != null) {
            // scroll the list so that the selected device is visible.
            int position = deviceAdapter.getPosition(selectedDevice);
            if(position >= 0 && position < deviceAdapter.getCount()) {
                int firstItem = deviceListView.getFirstVisiblePosition();

                // Holds the last visible position, not a count, so a device on the last visible
                // row also scrolls. Example: rows 2 to 8 visible, a device at 8 or 12 scrolls
                // down, one at 1 scrolls up, one at 5 does not.
                int visibleItems = deviceListView.getLastVisiblePosition();

                if(position < firstItem) {
                    deviceListView.smoothScrollToPosition(position);
                }

                else if(position >= visibleItems)
                {
                    deviceListView.smoothScrollToPosition(position);
                }
            }
        }
    }


 /* ================= StateListener interface implementation =================*/


    @Override
    public void onStateChanged(Object source, StateListener.State state)
    {
        // Subscribes when the service is bound while unsubscribed, and unsubscribes when it is no
        // longer bound; the source and state arguments are not read.
        if(!subscribed) {
            // the service has been bound before the resumed state,
            // so we simply activate the listener.
            if (control.isServiceBound()) {
                startListening();
            }
        } else {
            // the service has been unbound: the listener is released.
            if(!control.isServiceBound()) {
                stopListening();
                subscribed = false;
            }
        }

    }

    /**
     * Refills the list from the manager's sorted devices on any settings change while subscribed
     * and bound; the local manager variable shadows the control field, hence this.control.
     */
    @Override
    public void onSettingsChanged(DeviceSettings2 originator,
                                  DeviceSettings2 altered)
    {
        if(subscribed) {
            DeviceManager control = this.control.getPlaybackControl();
            if (deviceAdapter != null && this.control.isServiceBound()) {
                deviceAdapter.replaceItems(control.sortedDevices());

            }
        }
    }

    @Override
    public void onItemSelected(Object source, int code) {
        if(subscribed) {
            // Any source that is not a Device2 is ignored; each case number below matches a
            // PopupItem code built in onItemLongClick.
            Device2 device = source instanceof Device2 ? (Device2) source : null;
            if (device != null) {
                switch (code) {
                    case 1:
                        // turn off command
                        if (device.isActive() && control != null) {
                            // Without a manager, or when the device is not downloading, it is
                            // paused at once; otherwise a yes/no dialog chooses onStop for yes and
                            // onPause for no.
                            if (control.getPlaybackControl() == null || !control
                                    .getPlaybackControl()
                                    .isDownloading(device)) {
                                device.onPause();
                            } else {
                                if (shutdownDialog != null) {
                                    shutdownDialog.dismiss();
                                }
                                shutdownDialog = new ControlAlertDialog.Builder(control)
                                        .setTitleResId(R.string.dialog_shutdown_device_title)
                                        .setIconId(android.R.drawable.ic_dialog_alert)
                                        .setMessageResId(R.string.dialog_shutdown_text_upgrade_device)
                                        .setNegativeButton(R.string.no,
                                                (dialog, which) -> device.onPause())
                                        .setPositiveButton(R.string.yes,
                                                (dialog, which) -> device.onStop())
                                        .showDialog();
                            }
                        }
                        break;

                    // Calls onDisconnect on the device and shows a long toast whose message view,
                    // when the toast exposes one, is centred.
                    case 2:
                        // power on command
                        device.onDisconnect();
                        Toast toast = Toast.makeText(control,
                                R.string.pager_toast_device_starting, Toast.LENGTH_LONG);
                        View toastView = toast.getView();
                        if (toastView != null) {
                            TextView toastMessage =
                                    (TextView) toastView.findViewById(android.R.id.message);
                            if (toastMessage != null) {
                                toastMessage.setGravity(Gravity.CENTER);
                            }
                        }
                        toast.show();
                        break;

                    // Unmarks the device, and only while bound removes it from the playlist
                    // manager's stream controller.
                    case 3:
                        // remove device from list
                        if (control != null) {
                            device.setMarked(false);
                            if (control.isServiceBound()) {
                                control.getPlaylistManager()
                                        .getStreamController().remove(device);
                            }
                        }
                        break;

                    // Acts only if the device also implements DeviceSettings2: a current master is
                    // cleared, otherwise a powered device that is not the master becomes it. The
                    // returns end the method just as break would.
                    case 4:
                        // set or reset device as master
                        if (control != null && source instanceof DeviceSettings2) {

                            DeviceSettings2 settings = (DeviceSettings2) source;

                            DeviceSettings2 master =
                                    control.getVolumeController().getMaster();
                            if (control.getVolumeController()
                                    .isMaster(settings)) {
                                control.getVolumeController().setMaster(null);
                                return;
                            }
                            if (settings.isPowered() && master != settings) {
                                control.getVolumeController().setMaster(settings);
                                return;
                            }

                        }
                        break;

                    // Calls onClose on the device.
                    case 5:
                        // identify command
                        device.onClose();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onActionSelected(Object source, int action)
    {
    }

     /* ================= CHService.OnCHDeviceListener interface implementation =================*/


    @Override
    public void onDeviceEvent(Device2 device, int action, int flags)
    {
        if(!subscribed)
        {
            // events received while not subscribed are ignored.
            return;
        }


        // The manager may be null here; each use below checks it.
        DeviceManager manager = control.getPlaybackControl();

        // the selected device is released once the manager no longer holds it.
        if(selectedDevice != null && manager != null && !manager.contains(selectedDevice)) {
            selectedDevice = null;
        }

        // Records whether the selection was adopted or the selected device needed attention, and
        // becomes the forceRefresh argument of the final updateTabs.
        boolean flag = false;
        if(selectedDevice == null && manager != null) {
            Device2 d2 = manager.findSelected();
            if(d2 != null) {
                selectDevice(d2);
                flag = true;
                scrollListToSelected();
            }
        }

        // device is null when the list of devices has been altered.
        if(selectedDevice != null && (device == null ||
                (selectedDevice.equals(device) && (action & 0x20) != 0)
                )) {
            // Reached for a list change, where device is null, or for an event on the selected
            // device with bit 0x20 set. State 2 restarts the device, state 0 signals the current
            // page even if the device is not ready, and other states only set flag.
            switch (selectedDevice.getState()) {
                case 2:
                    selectedDevice.onStart();
                    break;

                case 0:
                    signalCurrentPage(true);
                    break;
            }

            flag = true;
        }

        // Example: action 0x30 carries 0x20 and 0x10 and refills the list, while action 0x01 with
        // a non-null device does not.
        boolean shouldReplaceItems = device == null || (action & 0x20) != 0
                || (action & 0x10) != 0
                || (action & 0x1000) != 0;


        if( deviceAdapter != null && manager != null)
        {
            if(shouldReplaceItems) {
                deviceAdapter.replaceItems(manager.sortedDevices());
            }
        }

        // Runs for every subscribed event, so the tabs can still rebuild without flag when
        // setSession reports a change.
        updateTabs(flag);
    }

    /* ================= Fragment interface override =================*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cleared first so that a host other than CHControl leaves control null, and onCreateView
        // then returns no view.
        control = null;

        if(context instanceof CHControl) {
            control = (CHControl) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        subscribed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Without a CHControl host no view is created, and the adapters, list and pager stay null.
        if(control != null) {
            // the pager content is computed by the pager adapter.
            View rootView = inflater.inflate(R.layout.device_list_fragment, container, false);

            // Starts empty when the service is not yet bound; startListening refills it later.
            List<Device2> items = new ArrayList<>();
            if(control.isServiceBound())
            {
                DeviceManager manager = control.getPlaybackControl();
                items = manager.sortedDevices();
            }

            deviceAdapter = new DeviceListAdapter(control, items);

            deviceListView = (ListView) rootView.findViewById(R.id.deviceListView);
            deviceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            deviceListView.setOnItemClickListener(this);
            deviceListView.setAdapter(deviceAdapter);
            deviceListView.setOnItemLongClickListener(this);

            pagerAdapter = new PagerAdapter(this.control, getChildFragmentManager());
            pager = (ViewPager) rootView.findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(this);
            // Pages within 20 positions of the current one keep their fragments when the user
            // switches tabs.
            pager.setOffscreenPageLimit(20);

            return rootView;
        }
        else {
            return null;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        control = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Subscribes only when already bound; otherwise onStateChanged subscribes once the service
        // binds.
        if(control.isServiceBound())
        {
            // we are bound to the service, so we register the device
            // listener and refresh the device list.
            startListening();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The current page is signalled before the pager adapter drops its items, and
        // stopListening then resets the selected device; subscribed itself is cleared in onStop.
        if(subscribed) {
            // close any open popup.
            ItemsPopup.PopupHelper.dismissCurrent();
            if(shutdownDialog != null) {
                shutdownDialog.dismiss();
            }
            shutdownDialog = null;
            signalCurrentPage();
            pagerAdapter.removeAllItems();
            stopListening();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(control != null) {
            // Stores the pager position under "mViewPagerPosition" only while attached to a
            // CHControl.
            outState.putInt("mViewPagerPosition", pager.getCurrentItem());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers for volume and state callbacks for the started period; onStop removes both.
        control.getVolumeController().setListener(this);
        control.addStateListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(control != null) {
            control.getVolumeController().setListener(null);
            control.removeStateListener(this);
        }
        // Cleared even when control is null, so callbacks arriving after onStop are ignored.
        subscribed = false;
    }


/* ============================== ListView Management ======================== */


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long arg2)
    {
        if(subscribed) {
            if (parent instanceof ListView) {
                ListView listView = (ListView) parent;
                // Only rows holding a Device2 react to a click.
                if (listView.getItemAtPosition(position) instanceof Device2) {
                    Device2 device = (Device2) listView.getItemAtPosition(position);
                    // A marked ExtendedDevice only refreshes the current page fragment, an
                    // unmarked device becomes the selection and rebuilds the tabs, and a marked
                    // device of any other type is ignored.
                    if (device != null) {
                        if (device.isMarked() && device instanceof ExtendedDevice) {
                            // do not change the adapter, just refresh the current page
                            if (pagerAdapter.currentFragment() != null) {
                                ((BaseDeviceFragment)pagerAdapter.currentFragment()).refreshView();
                            }
                        } else if (!device.isMarked()) {
                            // standard replacement
                            selectDevice(device);
                            updateTabs();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // we don't do anything.
    }

    /**
     * Tab positions match pager positions because updateTabs builds the tabs from the pager
     * adapter's titles in order.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // we don't do anything
    }

/* =============== View Pager Management ====================== */
    //Empty callback when a page is scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position)
    {
        // With fewer tabs than pages, or no action bar, the page change is not mirrored.
        if (control.getActionBar() != null && position < control.getActionBar().getTabCount()) {
            // the navigation mode is reset before selecting the matching tab.
            control.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            control.getActionBar().setSelectedNavigationItem(position);
        }
    }

    //Empty callback for when the scrolling state changes
    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Returns true, consuming the long click, only for deviceListView rows while subscribed.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        if(!subscribed) {
            return false;
        }
        else if (parent.getId() == R.id.deviceListView) {
            Device2 item = (Device2) deviceListView.getItemAtPosition(position);
            List<ItemsPopup.PopupItem> items = new ArrayList<>();
            // Network devices get no Identify, master or power items: a ready or active network
            // device gets an empty popup, and one that is neither gets only Remove.
            boolean isNetworkDevice = item instanceof NetworkDevice;

            // Codes: 5 Identify, 4 master toggle, 1 Turn off, 2 Turn on, 3 Remove; the chosen code
            // is what onItemSelected switches on.
            if (item.isReady()) {
                if (!isNetworkDevice) {
                    items.add(new ItemsPopup.PopupItem("Identify", 5));
                    if (item instanceof DeviceSettings2) {
                        DeviceSettings2 settings = (DeviceSettings2) item;
                        DeviceSettings2 master = control.getVolumeController().getMaster();
                        if (control.getVolumeController().isMaster(settings)) {
                            items.add(new ItemsPopup.PopupItem("Reset as master", 4));
                        } else {
                            // Mirrors case 4 of onItemSelected: a device that is not master is
                            // offered the role only when powered.
                            if (master != settings && settings.isPowered()) {
                                items.add(new ItemsPopup.PopupItem("Set as master", 4));
                            }
                        }
                    }
                    items.add(new ItemsPopup.PopupItem("Turn off", 1));
                }
            } else if (item.isActive()) {
                if (!isNetworkDevice) {
                    items.add(new ItemsPopup.PopupItem("Identify", 5));
                    items.add(new ItemsPopup.PopupItem("Turn off", 1));
                }
            } else {
                // turning on is only offered when the playlist manager can tune.
                boolean canThisTune = false;
                // Wifi state is read only while bound; otherwise Turn on is never offered.
                if (control != null && control.isServiceBound()) {
                    canThisTune = control.getPlaylistManager()
                            .isWifiConnected();
                }
                if (!isNetworkDevice && canThisTune) {
                    items.add(new ItemsPopup.PopupItem("Turn on", 2));
                }
                // Remove is offered for every device that is neither ready nor active.
                items.add(new ItemsPopup.PopupItem("Remove", 3));
            }
            // The popup is titled with the device name and given this fragment as its listener.
            ItemsPopup.PopupHelper.show(this.getContext(), item, item.getName(), items, this);
            return true;
        }

        return false;
    }
}
