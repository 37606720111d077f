/*
 * Hosts three child tabs, Now Playing, Library and Playlist, for a device that is an
 * ExtendedDevice, and remembers the chosen tab on that device's UpnpManager. Every tab change
 * recolors the tab labels and stores the current tab index through setCount; selectCurrentTab
 * reads it back through getCount and selects that tab on resume and on a STARTED state. The
 * started flag, true from onStart to onStop, makes onStateChanged ignore state changes outside
 * that window. For any other device type no view is built and the device is set to null.
 */
package ui.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTabHost;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;
import com.zalvavex.android.chcontrol.views.PlayerFragment;
import com.zalvavex.android.chcontrol.views.UpnpLibraryFragment;

import device2.Device2;
import device2.ExtendedDevice;

import lifecycle.StateListener;

/**
 * Wrapper that embeds the UPnP tabs: Now Playing, Library, Playlist.
 */

public class StreamingFragment extends BaseDeviceFragment implements  TabHost.OnTabChangeListener, StateListener {
    public String deviceIdentity;
    public FragmentTabHost tabHost;
    public CHControl control;
    /**
     * Set in onStart and cleared in onStop; gates onStateChanged and onPause.
     */
    public boolean started;

    public StreamingFragment() {
        super();
    }

    private UpnpManager getRenderer() {
        final Device2 device = getDevice5();
        // Null for a missing device or one that is not an ExtendedDevice, which makes both
        // selectCurrentTab and the save in onTabChanged do nothing.
        return device instanceof ExtendedDevice ? ((ExtendedDevice)device).getUpnpDevice() : null;
    }

    private void stopUpdates() {
    }

    @Override
    public void onStateChanged(final Object o, State state) {
        if (!started)
            return;
        // Any state other than STARTED goes to stopUpdates.
        if (state == State.STARTED)
            selectCurrentTab();
        else
            stopUpdates();
    }

    public static StreamingFragment newInstance(String deviceIdentity) {
        StreamingFragment f = new StreamingFragment();
        Bundle args = new Bundle();
        args.putString("deviceIdentity", deviceIdentity);
        f.setArguments(args);
        return f;
    }


    private void selectCurrentTab() {
        UpnpManager renderer = getRenderer();
        if (renderer != null) {
            // The count stored by onTabChanged serves as a tab index: 2, stored after the user
            // last picked Playlist, selects Playlist again.
            tabHost.setCurrentTab(renderer.getCount());
        }
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        control = null;
        if (activity instanceof CHControl) {
            control = (CHControl) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedSaveInstanceState) {
        super.onCreate(savedSaveInstanceState);
        deviceIdentity = null;
        started = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Device2 device = null;
        View v = null;
        deviceIdentity = null;
        tabHost = null;

        if (control != null) {
            String deviceID = getArguments().getString("deviceIdentity");
            device = findDevice(control, deviceID);
            // Only an ExtendedDevice gets the tab view; any other found device is replaced by null
            // below, so setDevice records none.
            if (device instanceof ExtendedDevice) {
                deviceIdentity = deviceID;
                v = LayoutInflater.from(control).inflate(R.layout.device_renderer_streaming_fragment, container, false);

                tabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
                // setup must run before addTab; the child fragment manager makes the tab fragments
                // children of this fragment, placed in realtabcontent.
                tabHost.setup(control, getChildFragmentManager(), R.id.realtabcontent);
                // Each tab fragment receives its own bundle holding the device identity and a key
                // naming the tab.
                Bundle bundleTab = new Bundle();
                bundleTab.putString("deviceIdentity", deviceIdentity);
                bundleTab.putString("key", "Now Playing");
                // Tab tags append the device identity to the tab name, so tags differ per device.
                tabHost.addTab(tabHost.newTabSpec("playing" + deviceIdentity).setIndicator( getResources().getString(R.string.tab_name_upnp_control)),
                        PlayerFragment.class, bundleTab);
                Bundle bundleTab1 = new Bundle();
                bundleTab1.putString("deviceIdentity", deviceIdentity);
                bundleTab1.putString("key", "Library");
                tabHost.addTab(tabHost.newTabSpec("library" + deviceIdentity).setIndicator(getResources().getString(R.string.tab_name_upnp_library)),
                        UpnpLibraryFragment.class, bundleTab1);
                Bundle bundleTab2 = new Bundle();
                bundleTab2.putString("deviceIdentity", deviceIdentity);
                bundleTab2.putString("key", "Playlist");
                tabHost.addTab(tabHost.newTabSpec("playlist" + deviceIdentity).setIndicator(getResources().getString(R.string.tab_name_upnp_playlist)),
                        RendererPlaylistFragment.class, bundleTab2);

                ViewGroup tabrow = tabHost.getTabWidget();
                // Child 1 of each tab indicator is cast to TextView, which depends on the
                // indicator layout; the current tab, 0 right after the tabs are added, gets the
                // selected text color.
                for (int i = 0; i<tabrow.getChildCount(); i++) {
                    ViewGroup tab = (ViewGroup) tabrow.getChildAt(i);
                    tab.setBackgroundColor(ContextCompat.getColor(control, R.color.device_renderer_streaming_tab_background));
                    TextView tv = (TextView) tab.getChildAt(1);
                    if(i == tabHost.getCurrentTab()){
                        tv.setTextColor(ContextCompat.getColor(control, R.color.device_renderer_streaming_tab_text_selected));
                    }else{
                        tv.setTextColor(ContextCompat.getColor(control, R.color.device_renderer_streaming_tab_text));
                    }
                    tv.setAllCaps(false);
                }

                // Registered after styling, so the first tab selection made while adding tabs does
                // not reach onTabChanged.
                tabHost.setOnTabChangedListener(this);
            } else {
                device = null;
            }
        }
        setDevice(device);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tabHost != null) {
            // Removes the host's child views when the view is torn down; the reference is cleared
            // even when no host was built.
            tabHost.removeAllViews();
        }
        tabHost = null;
    }

    @Override
    public void onDetach() {
        control = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (started)
            stopUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The remembered tab is selected only while the activity's service is bound.
        if (control != null && control.isServiceBound()) {
            selectCurrentTab();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        ViewGroup tabrow = tabHost.getTabWidget();
        for (int i = 0; i<tabrow.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabrow.getChildAt(i);
            TextView tv = (TextView) tab.getChildAt(1);
            // Only text colors are reset here; backgrounds were set once in onCreateView.
            if(i == tabHost.getCurrentTab()){
                tv.setTextColor(ContextCompat.getColor(control, R.color.device_renderer_streaming_tab_text_selected));
            }else{
                tv.setTextColor(ContextCompat.getColor(control, R.color.device_renderer_streaming_tab_text));
            }
        }
        UpnpManager renderer = getRenderer();
        if (renderer != null) {
            // Saving the index lets selectCurrentTab restore the same tab later, so choosing
            // Library stores 1.
            renderer.setCount(tabHost.getCurrentTab());
        }
    }
}
