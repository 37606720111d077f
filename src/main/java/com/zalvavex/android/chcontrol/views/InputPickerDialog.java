/*
 * Shows a dialog listing a device's source options; tapping one reports it to an
 * InputPickerListener and closes the dialog. A DelayedAction timer with a 5000 ms delay closes it
 * after inactivity: each touch reschedules the timer, and dismiss cancels it. InputPickerDialogs
 * keeps one static current dialog, so showing a new picker dismisses the previous one, and
 * dismissCurrent closes it from outside.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.DeviceInputItemAdapter;
import device2.Option;
import device2.RoutingSettings;
import app.image.DelayedAction;
import dialog2.ControlDialog;

public class InputPickerDialog extends ControlDialog implements AdapterView.OnItemClickListener, DelayedAction.ActionCallback2 {
    public RoutingSettings device;
    public InputPickerListener listener;
    public DelayedAction timer;

    public static abstract class InputPickerDialogs {
        public static InputPickerDialog current;

        /**
         * Dismisses the current dialog
         */
        public static void dismissCurrent() {
            if (current != null) {
                current.dismiss();
            }
        }

        /**
         * Shows a dialog
         *
         * @param context the dialog's context
         * @param device the device
         * @param listener the event listener
         */
        public static void show(Context context, RoutingSettings device, InputPickerListener listener) {
            // Only one picker stays open across the app; the previous one is dismissed before it
            // is replaced.
            if (current != null) {
                current.dismiss();
            }
            current = new InputPickerDialog(context, device);
            current.setListener(listener);
            current.show();
        }
    }

    public interface InputPickerListener {
        void onInputSelected(Object source, Option selected);
    }

    public InputPickerDialog(Context context, RoutingSettings device) {
        super(context);
        setContentView(R.layout.controls_device_input_picker);
        setTitle("Select an input");
        ((TextView) findViewById(R.id.lDeviceItemName)).setText(device.getName());
        ((TextView) findViewById(R.id.lDeviceItemTypePrimary)).setText(device.getType().getPrefix());
        TextView type = (TextView) findViewById(R.id.lDeviceItemTypeSecondary);
        type.setText(device.getType().getSuffix());
        // 8 and 0 are View.GONE and View.VISIBLE, so the secondary type label is hidden when the
        // suffix is empty.
        type.setVisibility(type.getText().length() == 0 ? 8 : 0);
        ListView list = (ListView) findViewById(R.id.deviceInputPickerList);
        list.setAdapter(new DeviceInputItemAdapter(context, device.getSourceOptions()));
        list.setOnItemClickListener(this);
        // The listener stays null until setListener; show sets it right after construction.
        this.listener = null;
        this.timer = new DelayedAction();
        // The countdown starts in the constructor, before the dialog is shown.
        this.timer.setListener(this).setDelay(5000L).scheduleDefault();
        this.device = device;
    }

    @Override
    public void onAction(Object source) {
        // Only this dialog's own timer closes it.
        if (source.equals(this.timer)) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch, including a tap on the list, restarts the 5-second countdown.
        resetTimer();
        return super.dispatchTouchEvent(event);
    }

    public void resetTimer() {
        if (this.timer != null) {
            this.timer.scheduleDefault();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is told before the dialog closes, and the dialog closes even when no
        // listener is set.
        if (!(this.listener == null || parent == null)) {
            this.listener.onInputSelected(this, (Option) parent.getItemAtPosition(position));
        }
        dismiss();
    }

    public void setListener(InputPickerListener listener) {
        this.listener = listener;
    }
}
