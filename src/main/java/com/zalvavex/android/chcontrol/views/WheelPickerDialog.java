/*
 * Dialog for choosing one string from a list through two linked controls: a Wheel whose offset
 * spans -1 to 1, and a HorizontalPicker that shows the values. Scrolling the wheel turns its
 * offset into an index with positionFor and selects that index in the picker. Selecting in the
 * picker turns the index back into an offset with valueFor and moves the wheel. A picker item
 * click, a wheel click or the DelayedAction timer firing reports the value and index to the
 * listener and dismisses the dialog; each picker selection or wheel scroll schedules the timer
 * again. WheelPickerLauncher keeps one dialog at a time in a static field.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.zalvavex.android.chcontrol.R;
import com.wefika.horizontalpicker.HorizontalPicker;

import it.sephiroth.android.wheel.view.Wheel;

import app.image.DelayedAction;
import dialog2.ControlDialog;

import java.util.List;

public class WheelPickerDialog extends ControlDialog implements Wheel.OnScrollListener, Wheel.OnLayoutListener, HorizontalPicker.OnItemClicked, HorizontalPicker.OnItemSelected, DelayedAction.ActionCallback2 {

    // VARIABLES
    public CheckBox checkBox;
    public WheelPickerDialog.WheelPickerListener listener;
    /**
     * True from the start of a wheel scroll until onScrollFinished.
     */
    public boolean scrolling;
    /**
     * Index shared by both controls and by the timeout; onScroll, onScrollFinished and
     * onItemSelected keep it in step.
     */
    public int selectedIndex;
    public DelayedAction timer;
    /**
     * Either 1 or -1; it multiplies both valueFor and positionFor, so reversing flips both
     * mappings together and they stay inverse.
     */
    public float direction;
    public Wheel wheel;
    public HorizontalPicker picker;

    // INTERFACES
    public interface WheelPickerListener {

        abstract void onValueSelected(Object sender, String value, int id);
    }

    public static abstract class WheelPickerLauncher {

        public static WheelPickerDialog picker = null;

        public static void dismissCurrent() {

            if (WheelPickerLauncher.picker != null) {
                WheelPickerLauncher.picker.dismiss();
            }
        }

        public static void show(Context context, String title, int maxDivider, List<CharSequence> values, int index, WheelPickerDialog.WheelPickerListener listener) {

            // show always uses the reversed direction.
            WheelPickerLauncher.showPicker(context, title, values, index, true, maxDivider, listener);
        }

        public static void showPicker(Context context, String title, List<CharSequence> values, int index, boolean reverse, int maxDivider, WheelPickerDialog.WheelPickerListener listener) {

            if (WheelPickerLauncher.picker != null) {
                WheelPickerLauncher.picker.dismiss();
            }

            // The constructor leaves listener null, so the launcher sets it before showing.
            WheelPickerLauncher.picker = new WheelPickerDialog(context, title, values, index, reverse, maxDivider);

            WheelPickerLauncher.picker.setListener(listener);
            WheelPickerLauncher.picker.show();
        }
    }

    // CONSTRUCTOR
    public WheelPickerDialog(Context context, String title, List<CharSequence> values, int index, boolean reverse, int maxDivider) {

        super(context);
        this.setContentView(R.layout.controls_settings_wheel_picker);

        this.setTitle(title);

        this.selectedIndex = index;
        this.scrolling = false;
        this.listener = null;

        this.checkBox = this.findViewById(R.id.settingsWheelPickerCheckBox);

        this.wheel = this.findViewById(R.id.settingsWheelPickerWheel);
        this.wheel.setOnScrollListener(this);
        this.wheel.setOnLayoutListener(this);

        this.wheel.setSpeedDividers(maxDivider, maxDivider);
        this.wheel.setOnClickListener(this);

        this.picker = this.findViewById(R.id.settingsWheelPickerDisplay);
        this.picker.setOnItemClickedListener(this);
        this.picker.setOnItemSelectedListener(this);

        // The values are copied into an array once, so later changes to the list do not reach the
        // picker.
        CharSequence[] display = values.toArray(new CharSequence[0]);

        this.picker.setValues(display);
        this.picker.setSelectedItem(this.selectedIndex);

        this.timer = new DelayedAction();
        // The timer is scheduled at construction, before the dialog is shown.
        this.timer.setListener(this).setDelay(5000).scheduleDefault();

        this.direction = 1;

        if (reverse) {
            this.direction = -1;
        }
    }

    @Override
    public void onAction(Object action) {

        // Only callbacks from this dialog's own timer commit the selection.
        if (!action.equals(this.timer)) {
            return;
        }

        // A timeout acts like a click on the current index: it reports the value and closes.
        this.onItemClicked(this.selectedIndex);
    }

    @Override
    public void dismiss() {

        // Cancelling keeps a pending timeout from reporting again after the dialog is closed.
        if (this.timer != null) {
            this.timer.cancel();
        }

        super.dismiss();
    }

    @Override
    public void layout(View v) {

        // Once the wheel is laid out, it is moved to the offset of the initial index.
        this.wheel.setValue(this.valueFor(this.selectedIndex), false);
    }

    // Maps a picker index to a wheel position in [-1, 1]
    public final float valueFor(int index) {

        // With 5 values, index 0 gives 0/5-1 = -1, index 2 gives -0.2 and index 4 gives 0.6;
        // direction -1 flips the sign, and the clamp only affects indices outside the list.
        double delta = this.direction *  ((index * 2) / (double) this.picker.getValues().length - 1.0);
        if (delta < -1) {
            delta = -1;
        }

        else if (delta > 1) {
            delta = 1;
        }

        return (float) delta;
    }

    @Override
    public void onClick(View view) {

        if (this.listener != null) {
            // A wheel click reports the current index.
            this.listener.onValueSelected(this, this.picker.getValues()[this.selectedIndex].toString(), this.selectedIndex);
        }

        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        int height;
        int width;

        super.onCreate(savedInstanceState);

        if (this.getWindow() != null) {

            height = this.getWindow().getDecorView().getMeasuredHeight();
            width = this.getWindow().getDecorView().getMeasuredWidth();

            // A measured decor width below 580 pixels removes the picker's side items.
            if (width < 580) {
                this.picker.setSideItems(0);
            }
        }
    }

    @Override
    public void onItemClicked(int index) {

        if (this.listener != null) {
            this.listener.onValueSelected(this, this.picker.getValues()[index].toString(), index);
        }

        this.dismiss();
    }

    @Override
    public void onItemSelected(int index) {

        // A picker selection moves the wheel to match and counts as activity for the timeout.
        this.selectedIndex = index;
        this.wheel.setValue(this.valueFor(this.selectedIndex), false);

        this.resetTimer();
    }

    @Override
    public void onScroll(Wheel wheel, float offset, int distance) {

        this.scrolling = true;

        // positionFor clamps its result, so the index passed to the picker stays inside the value
        // range.
        this.selectedIndex = this.positionFor(offset);
        this.picker.setSelectedItem(this.selectedIndex);

        this.resetTimer();
    }

    @Override
    public void onScrollFinished(Wheel wheel, float offset, int reason) {

        this.selectedIndex = this.positionFor(offset);
        this.picker.setSelectedItem(this.selectedIndex);

        this.scrolling = false;
    }

    @Override
    public void onScrollStarted(Wheel wheel, float offset, int reason) {
        this.scrolling = true;
    }

    // Maps a wheel position to a picker index, clamped to the value range
    public final int positionFor(float value) {

        double v;
        double maxi;
        int position;
        int min;
        int max;

        // With no values set yet, index 0 is returned.
        if (this.picker.getValues() == null) {

            return 0;
        }

        min = 0;                                    // minimal index
        max = (this.picker.getValues().length - 1);   // maximal index

        // Half the value count is the centre index. With 5 values that is 2.5: offset 0 gives 2,
        // offset 0.6 gives ceil(1.5)=2 and then (int)4.5=4, offset -0.6 gives ceil(-1.5)=-1 and
        // then (int)1.5=1, and offset -1 gives ceil(-2.5)=-2 and then (int)0.5=0.
        maxi = (this.picker.getValues().length / 2.0);

        v = (value * this.direction) * maxi;

        // Rounding is up on both sides, then truncated by the cast, so the offset that valueFor
        // gives an index maps back to that index.
        if (v < 0) {
            v = Math.ceil(v);
        }

        else {
            v = Math.ceil(v);
        }

        // Example with 4 values: maxi is 2.0, and offset 1 gives v = 2 and position 4, which the
        // clamp turns into 3.
        position = (int) (maxi + v);

        if (position < min) {
            position = min;
        }

        else if (position > max) {
            position = max;
        }

        return position;
    }

    /**
     * Schedules the timer again after each interaction, so the timeout counts from the latest one;
     * it does nothing when there is no timer.
     */
    public void resetTimer() {

        if (this.timer != null) {
            this.timer.scheduleDefault();
        }
    }

    public void setListener(WheelPickerDialog.WheelPickerListener listener) {
        this.listener = listener;
    }
}
