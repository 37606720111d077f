/*
 * Shows an input-picker dialog listing routing devices, keeps the first one selected, and closes
 * the dialog after a delay. collectItems builds the list: it sorts the devices' priority entries,
 * keeps positive priorities and selects the first, muting it. The dismiss timer calls back into
 * onAction, and onDismiss clears the dialog and timer. Registered as a device listener from
 * construction, it dismisses the dialog and cancels mListener on qualifying device events. Picking
 * an input restarts the timer.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import app.adapter.InputPickerAdapter;
import app.image.DelayedAction;
import app.player.config.PriorityEntry;
import ui.device.InputPickerDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import playlist2.Cancelable;

import device2.Device2;
import device2.RoutingSettings;

public class ConnectionDialogController implements DialogInterface.OnDismissListener,
                        DelayedAction.ActionCallback2,
                        InputPickerAdapter.InputSelectionListener,
                        CHService.OnCHDeviceListener {
    public ConnectionDialogController(CHControl control) {
        mControl = control;
        mSelected = null;
        mDialog = null;
        mDismissTimer = null;
        mListener = null;
        // Registration happens in the constructor, so events can arrive before show is ever
        // called.
        mControl.addDeviceListener(this);
    }

    @Override
    public void onSelected(RoutingSettings device, int inputId) {
        if (device != null) {
            // Restarting the countdown on every pick keeps the dialog open while the user is still
            // choosing.
            device.setInputSource(inputId);
            if (mDismissTimer != null)
                mDismissTimer.scheduleDefault();
        }
    }

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void notifyListener() {
        if (mListener != null) {
            mListener.cancel();
        }
    }

    @Override
    public void onAction(Object who) {
        // Only callbacks from the current dismiss timer close the dialog; who must be non-null,
        // and any exception from dismiss is swallowed.
        if (who.equals(mDismissTimer)) {
            try {
                if (mDialog != null)
                    mDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public RoutingSettings getSelected() {
        return mSelected;
    }

    public final List collectItems() {
        final ArrayList<PriorityEntry> entries = new ArrayList<>();

        // When the service is not bound nothing is added, so the method ends up returning null and
        // clearing the selection.
        if (mControl.isServiceBound()) {
            for (Device2 dev : mControl.getPlaybackControl().sortedDevices()) {
                if (dev instanceof RoutingSettings)
                    entries.add(new PriorityEntry((RoutingSettings) dev));
            }
        }

        // Sorting uses PriorityEntry's natural order; the filter below keeps that order and drops
        // entries with priority zero or less.
        Collections.sort(entries);
        List items = new ArrayList<>();
        for (PriorityEntry entry : entries) {
            if (entry.getPriority() > 0)
                items.add(entry.getItem());
        }
        if (items.size() > 0) {
            // Skipping an unchanged selection avoids unmuting and re-muting the same device.
            if (!items.get(0).equals(mSelected))
                setSelected((RoutingSettings) items.get(0));
        } else {
            setSelected(null);
            // An empty result is returned as null, not as an empty list; show relies on null to
            // skip opening the dialog.
            items = null;
        }
        return items;
    }

    public boolean hasAnyItem() {
        // collectItems also updates the selection as a side effect. The result is true when at
        // least one listed device has non-null source options.
        List items = collectItems();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (((RoutingSettings)items.get(i)).getSourceOptions() != null)
                    return true;
            }
        }
        return false;
    }

    public void setSelected(RoutingSettings selected) {
        // The previous device is unmuted before the new one is muted, so at most one device is
        // held muted here; passing null only unmutes.
        if (mSelected != null) {
            mSelected.setMuted(false);
        }
        mSelected = selected;
        if (mSelected != null) {
            mSelected.setMuted(true);
        }
    }

    public void setListener(Cancelable listener) {
        mListener = listener;
    }

    /**
     * Show the dialog
     */
    public void show(Context context) {
        // Replacing an open dialog dismisses it first; onDismiss ignores that old dialog once
        // mDialog points at the new one.
        if (mDialog != null)
            mDialog.dismiss();
        List items = collectItems();
        if (items == null) {
            return;
        }
        try {
            mDialog = new InputPickerDialog(context, items);
            mDialog.setPickerListener(this);
            mDialog.setOnDismissListener(this);
            // Start pop up with auto dismiss code
            mDialog.show();

            // One timer is reused across shows; the 50000 ms delay is 50 seconds.
            if (mDismissTimer == null) {
                mDismissTimer = new DelayedAction();
            }

            mDismissTimer.setListener(this).
                    setDelay(50000L).
                    scheduleDefault();
        } catch (Exception e) {
            // On failure both references are cleared, so the next show creates a fresh timer.
            mDialog = null;
            mDismissTimer = null;
        }
    }

    @Override
    public void onDeviceEvent(Device2 device, int device2MsgCode,
                              int extListenerCode) {
        // Events for a non-null device are ignored unless bit 0x400 is set: code 0x401 dismisses
        // and notifies, while 0x001 does nothing. A null device always dismisses.
        if ((device != null &&
                (device2MsgCode & 0x400) == 0)) {
            return;
        }

        if (mDialog != null)
            mDialog.dismiss();

        notifyListener();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the current dialog's dismissal clears state, so a late dismissal of a replaced
        // dialog cannot cancel the new dialog's timer.
        if (dialog != mDialog)
            return;
        mDialog = null;
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
        }
        mDismissTimer = null;
    }

    public CHControl mControl;
    public RoutingSettings mSelected;
    public InputPickerDialog mDialog;
    public DelayedAction   mDismissTimer;
    public Cancelable mListener;
}
