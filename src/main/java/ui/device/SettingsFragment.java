/*
 * Shows a device's settings as a sectioned list with a pinned header, kept in step with the
 * hosting CHControl activity's service. The adapter is bound only while the fragment has a device
 * and the service is bound: onResume binds at once when it can, and onStateChanged, registered
 * from onStart to onStop, binds when the service becomes bound and detaches when it is lost.
 * Binding registers for device events, loads sections and restores the list position held by the
 * device; detaching saves that position, unregisters and dismisses the adapter's dialogs. The
 * attached flag guards device events and stops repeated binding from state changes.
 */
package ui.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.SettingsSectionAdapter;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.foound.widget.AmazingListView;

import device2.Device2;

import lifecycle.StateListener;

/**
 * Settings view of a device, shown as a sectioned list with a pinned header.
 */

public class SettingsFragment extends BaseDeviceFragment
        implements CHService.OnCHDeviceListener,StateListener {
    public String deviceIdentity;
    public SettingsSectionAdapter adapter;
    public AmazingListView listView;
    /**
     * Set at the end of bindAdapter and cleared on service loss or onStop; onDeviceEvent ignores
     * events while it is false.
     */
    public boolean attached;
    public CHControl control;

    public SettingsFragment() {
        super();
    }

    private void bindAdapter() {
        control.addDeviceListener(this);
        adapter.loadSections(getDevice5());
        adapter.notifyDataSetChanged();
        // Restored after the sections are loaded, so the saved position applies to a filled list.
        restoreListState();
        attached = true;
    }

    private void detachFromControl() {
        saveListState();
        control.removeDeviceListener(this);
        adapter.dismissDialogs();
    }

    public final void restoreListState() {
        final Device2 device = getDevice5();
        if (device != null) {
            // The list state is kept on the device object rather than in this fragment;
            // saveListState fills it.
            Parcelable state = device.createParcel();
            if (state != null)
                listView.onRestoreInstanceState(state);
        }
    }

    public final void saveListState() {
        final Device2 device = getDevice5();
        if (device != null) {
            Parcelable state = listView.onSaveInstanceState();
            device.restoreState(state);
        }
    }

    @Override
    public void onStateChanged(Object o, StateListener.State state){
        if (!attached && control.isServiceBound()) {
            bindAdapter();
        } else if (attached && !control.isServiceBound()) {
            detachFromControl();
            attached = false;
        }
    }

    @Override
    public void onDeviceEvent(final Device2 device, int deviceState, int sectionState) {
        if (!attached)
            return;
        final Device2 current = getDevice5();
        // Events with a null device are handled as if they were for the current device.
        if (device == null || device.equals(current))
            if ((deviceState & 1) == 1) {
                if ((deviceState & 3) == 3) {
                    adapter.loadSections(current);
                }
                adapter.notifyDataSetChanged();
            }
    }

    public static SettingsFragment newInstance(String deviceIdentity) {
        SettingsFragment f = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("deviceIdentity", deviceIdentity);
        f.setArguments(args);
        return f;
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        control = null;
        if (activity instanceof  CHControl) {
            control = (CHControl) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedSaveInstanceState) {
        super.onCreate(savedSaveInstanceState);
        deviceIdentity = null;
        attached = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Device2 device = null;
        View v = null;
        listView = null;
        adapter = null;
        deviceIdentity = null;
        // With no activity, no arguments or no device for the stored identity the view stays null,
        // and setDevice still runs so the base class records null.
        if (control != null && getArguments() != null) {
            String deviceID = getArguments().getString("deviceIdentity");
            device = findDevice(control, deviceID);
            if (device != null) {
                deviceIdentity = deviceID;
                v = LayoutInflater.from(control).inflate(R.layout.device_settings_fragment, container, false);

                listView = (AmazingListView) v.findViewById(R.id.lsComposer);
                listView.setPinnedHeaderView(LayoutInflater.from(v.getContext())
                        .inflate(R.layout.settings_item_composer_header, listView, false));

                adapter = new SettingsSectionAdapter(control);
                listView.setAdapter(adapter);
            }
        }
        setDevice(device);
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        control = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (attached) {
            detachFromControl();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDevice5() != null && control.isServiceBound()) {
            bindAdapter();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The state listener is added only when onCreateView found a device, so a fragment without
        // one never binds.
        if (getDevice5() != null)
            control.addStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (control != null) { control.removeStateListener(this); }
        attached = false;
    }
}
