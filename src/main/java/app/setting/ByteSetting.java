/*
 * Holds a one-byte setting whose value is kept to the byte values listed in pairs, where each Pair
 * holds a display name first and a Byte second. setValue and updateFrom snap any incoming byte to
 * a listed value, falling back to the first pair when nothing matches. Both return whether the
 * stored byte changed, and setVisible reports changes to the visible flag the same way. A click
 * sends the setting, its code and the current value as a one-byte array to the registered
 * ValueListener.
 */
package app.setting;

import android.util.Pair;
import android.view.View;

import app.adapter.SettingsSectionAdapter;

import java.util.List;

public class ByteSetting implements Setting, View.OnClickListener {
    /**
     * Once pairs is set, this is always the Byte of one of its pairs; when pairs is null, setValue
     * always stores 0.
     */
    public byte value;
    public boolean visible;
    public boolean enabled;
    public byte[] code;
    public String name;
    /**
     * Raw list of Pair objects with a String name first and a Byte value second, as the casts
     * below require.
     */
    public List pairs;
    public int position;
    public ValueListener listener;
    public SettingsSectionAdapter widget;

    public ByteSetting(boolean visible, String name, byte[] code, int position, List pairs, byte selectedValue) {
        this.visible = visible;
        this.enabled = Boolean.TRUE;
        this.code = code;
        this.name = name;
        this.pairs = pairs;
        this.position = position;
        this.listener = null;
        this.widget = null;

        // Called last because setValue reads pairs, so the initial byte is snapped to a listed
        // value.
        setValue(selectedValue);
    }

    @Override
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean updateFrom(byte[] data) {
        // Only the first byte is used; null or empty data leaves the value alone and returns
        // false.
        if (data != null && data.length > 0) {
            return setValue(data[0]);
        }
        else {
            return false;
        }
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

    /**
     * Returns the matching pair's name, the first pair's name when the value is unlisted, or null
     * when pairs is null.
     */
    public String getSelectedName() {
        String name = null;

        if (pairs != null) {
            int index = indexOfValue(value);

            int selectedIndex = (index == -1 ? 0 : index);
            name = (String)((Pair)pairs.get(selectedIndex)).first;
        }

        return name;
    }

    /**
     * Linear scan in which the first match wins when values repeat; pairs must be non-null.
     */
    public final int indexOfValue(byte value) {
        for (int i = 0; i < pairs.size(); i++) {
            if (((Byte)((Pair)pairs.get(i)).second).byteValue() == value) {
                return i;
            }
        }

        return -1;
    }

    public byte getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getValues() {
        byte[] values = { getValue() };
        return values;
    }

    public void setWidget(SettingsSectionAdapter widget) {
        this.widget = widget;
    }

    /**
     * Example: with pairs [("Low",1),("High",2)], setValue(5) finds index -1, falls back to index
     * 0 and stores 1.
     */
    public boolean setValue(byte value) {
        boolean isDirty = false;

        byte selectedValue = 0;
        if (pairs != null) {
            int index = indexOfValue(value);

            int selectedIndex = (index == -1 ? 0 : index);
            selectedValue = (Byte)((Pair)pairs.get(selectedIndex)).second;
        }

        // The dirty check uses the snapped byte, so setValue(5) while already at 1 returns false.
        if (selectedValue != this.value) {
            this.value = selectedValue;
            isDirty = true;
        }

        return isDirty;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void onClick(View v) {
        // With no listener registered, the click is ignored.
        if (listener != null) {
            listener.onValueChanged(this, code, getValues());
        }
    }

}
