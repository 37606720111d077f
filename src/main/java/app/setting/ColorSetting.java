/*
 * Holds a color choice in which each entry of choices is a Pair of a color int and a Byte value. A
 * choice whose color is 0 is a custom slot that takes its color from received data. updateFrom
 * decodes a [value, r, g, b] array, whose components are on a 0–10 scale clamped to limits, into a
 * byte and an RGB color. select then rebuilds pairs from choices with that color placed in the
 * custom slot and picks the entry matching the byte. A click asks the adapter to show a picker
 * with the current colors, the selection and the custom slot. The picker's callback, like
 * getValues, encodes an entry back to four bytes for the listener.
 */
package app.setting;

import android.graphics.Color;
import android.util.Pair;
import android.view.View;

import app.adapter.SettingsSectionAdapter;

import java.util.ArrayList;
import java.util.List;

import ui.device.ColorPickerDialog;

public class ColorSetting implements Setting, ColorPickerDialog.ColorSelectedListener, View.OnClickListener {
    public String name;
    public boolean visible;
    public byte[] code;
    /**
     * Lower and upper bound, at indexes 0 and 1, applied to the three color components in
     * decodeColor.
     */
    public byte[] limits;
    /**
     * Index into pairs, not a value byte.
     */
    public int selected;
    /**
     * Copy of choices made by select, with the zero-color entry's color replaced by the decoded
     * one.
     */
    public List pairs;
    public List choices;
    /**
     * Index of the last choice whose color is 0, or -1 when there is none.
     */
    public int zeroIndex;
    public SettingsSectionAdapter widget;
    public ValueListener listener;
    public boolean enabled;

    public ColorSetting(boolean visible, String name, byte[] code, List values, byte[] limits, byte[] data) {
        this.visible = visible;
        this.enabled = Boolean.TRUE;
        this.name = name;
        this.code = code;
        this.limits = limits;
        this.choices = values;
        this.widget = null;

        // Must come after choices and limits are assigned, because decodeColor reads limits and
        // select reads choices. It is also the only place in construction that fills pairs, which
        // getValues and getColors need.
        updateFrom(data);
    }

    @Override
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean updateFrom(byte[] data) {
        int[] info = decodeColor(data);
        return select((byte) info[0], info[1]);
    }

    @Override
    public boolean setVisible(boolean visible) {
        boolean isDirty = false;

        if (this.visible != visible) {
            this.visible = visible;
            isDirty = true;
        }

        return isDirty;

    }

    @Override
    public void onColorSelected(Object picker, int selectColorIndex, int selectedColor) {
        if (listener != null) {
            // selectColorIndex indexes pairs, matching the order getColors handed to the picker.
            byte value = (byte)((Pair)pairs.get(selectColorIndex)).second;
            listener.onValueChanged(this, code, encodeColor(value, selectedColor));
        }

    }

    // 颜色分量按 0-10 级编码
    public final byte[] encodeColor(byte value, int color) {
        // Components are sent only when a custom slot exists; otherwise r, g and b stay 0 and only
        // the value byte carries meaning.
        byte r = 0, g = 0, b = 0;

        if (zeroIndex != -1) {
            // Example: a red channel of 255 gives 2550/255 = 10.0, which rounds to 10, and 128
            // gives about 5.02, which rounds to 5.
            r = (byte)Math.round(Color.red(color) * 10 / 255f);
            g = (byte)Math.round(Color.green(color) * 10 / 255f);
            b = (byte)Math.round(Color.blue(color) * 10 / 255f);
        }

        byte[] bytes = {value, r, g, b};
        return bytes;
    }

    public int getSelectedColor() {
        // For the custom slot this is the color decoded from the last update.
        return (Integer)((Pair)pairs.get(getSelectedIndex())).first;
    }

    public int getSelectedIndex() {
        return selected;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getValues() {
        int selectedIndex = getSelectedIndex();
        byte value = (byte)((Pair)pairs.get(selectedIndex)).second;
        int color = (Integer)((Pair)pairs.get(selectedIndex)).first;
        return encodeColor(value, color);
    }

    public int getZeroIndex() {
        // Maps -1 to 0 so the picker always receives an index inside the color array.
        return (zeroIndex == -1 ? 0 : zeroIndex);
    }

    public int[] getColors() {
        // Built in pairs order so picker indexes line up with pairs indexes.
        int[] colors = new int[pairs.size()];

        for (int i = 0; i < pairs.size(); i++) {
            colors[i] = (Integer)((Pair)pairs.get(i)).first;
        }

        return colors;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public List getChoices() {
        return this.choices;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The first entry with a matching byte wins.
     */
    private int indexOfValue(byte value) {
        for (int i = 0; i < pairs.size(); i++) {
            if (((Byte)((Pair)pairs.get(i)).second).byteValue() == value) {
                return i;
            }
        }

        return -1;
    }


    // 将 0-10 级的颜色分量限制在 limits 范围内后还原为颜色
    public final int[] decodeColor(byte[] data) {
        // Clamps bytes 1 to 3 in place in the caller's array and leaves byte 0 untouched. Example:
        // with limits {0,10}, the array {3,12,-1,5} becomes {3,10,0,5}.
        for (int i = 0; i < data.length; i++) {
            switch (i) {
                case 0:
                    break;
                case 1:
                    data[i] = (byte)Math.max(data[i], limits[0]);
                    data[i] = (byte)Math.min(data[i], limits[1]);
                    break;
                case 2:
                    data[i] = (byte)Math.max(data[i], limits[0]);
                    data[i] = (byte)Math.min(data[i], limits[1]);
                    break;
                case 3:
                    data[i] = (byte)Math.max(data[i], limits[0]);
                    data[i] = (byte)Math.min(data[i], limits[1]);
                    break;
            }
        }

        // Short arrays are accepted, and any missing value or component reads as 0.
        byte value = (data.length > 0) ? data[0] : 0;
        int r = (data.length > 1) ? data[1] : 0;
        int g = (data.length > 2) ? data[2] : 0;
        int b = (data.length > 3) ? data[3] : 0;
        // Scales the 0–10 level by 25.5, so 5 gives 127.5, which rounds to 128. The cap at 255
        // keeps levels above 10 that limits allowed inside the channel range.
        r = Math.min(Math.round(r * (255f / 10)), 255);
        g = Math.min(Math.round(g * (255f / 10)), 255);
        b = Math.min(Math.round(b * (255f / 10)), 255);
        int color = Color.rgb(r, g, b);
        // The value byte is widened to int here and cast back to byte by updateFrom.
        int[] info = { value, color };
        return info;
    }

    public void setWidget(SettingsSectionAdapter widget) {
        this.widget = widget;
    }

    /**
     * Always returns true, whatever the previous selection was.
     */
    public boolean select(byte value, int color) {
        boolean isDirty = false;

        zeroIndex = -1;
        // Rebuilt on every call from the unchanged choices, so a previous custom color does not
        // linger.
        pairs = new ArrayList();

        for (int i = 0; i < choices.size(); i++) {
            int pairColor = (Integer)((Pair)choices.get(i)).first;
            if (pairColor == 0) {
                zeroIndex = i;
                // Keeps the choice's value byte but puts the decoded color in place of 0.
                pairs.add(new Pair(Integer.valueOf(color), (Byte)((Pair)choices.get(i)).second));
            }
            else {
                pairs.add((Pair)choices.get(i));
            }
        }

        selected = indexOfValue(value);

        // An unlisted value falls back to the first entry.
        if (selected == -1) {
            selected = 0;
        }

        isDirty = true;

        return isDirty;
    }

    @Override
    public void onClick(View v) {
        // Without an adapter set, the click does nothing.
        if (widget != null) {
            widget.showColorPicker(getColors(), getSelectedIndex(), getZeroIndex(), this);
        }
    }
}
