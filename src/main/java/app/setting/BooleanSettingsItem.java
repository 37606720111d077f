/*
 * Keeps an on/off setting and translates it to and from a one-byte device value through
 * valuePairs. Device bytes enter through updateFrom, which passes the first byte to setChecked,
 * and getValues encodes the stored state back. A user toggle arriving in onCheckedChanged is sent
 * to the ValueListener under keyBytes as the mapped byte, while checked itself changes only
 * through setChecked.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.util.Pair;
import android.widget.CompoundButton;

import java.util.List;

public class BooleanSettingsItem implements Setting, CompoundButton.OnCheckedChangeListener {
    public boolean visible;
    public boolean checked;
    public boolean enabled;
    public ValueListener listener;
    public byte[] keyBytes;
    public String name;
    /**
     * Each entry is a Pair whose first is the wire Byte and whose second is the Boolean state it
     * stands for; lookups stop at the first matching entry.
     */
    public List valuePairs;
    public SettingsSectionAdapter settingsWidget;

    public BooleanSettingsItem(boolean visible,
                               String name,
                               byte[] keyBytes,
                               List valuePairs,
                               boolean checked) {
        this.visible = visible;
        this.enabled = true;
        this.name = name;
        this.keyBytes = keyBytes;
        this.valuePairs = valuePairs;
        this.listener = null;
        this.settingsWidget = null;
        setChecked(checked);
    }

    @Override
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean updateFrom(byte[] values) {
        // Any nonzero first byte means checked; null or empty input changes nothing and returns
        // false.
        if ((values != null) && (values.length > 0)) {
            return setChecked(values[0] != 0);
        } else {
            return false;
        }
    }

    @Override
    public boolean setVisible(boolean visibility) {
        if (visible != visibility) {
            visible = visibility;
            return true;
        } else {
            return false;
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean isVisible() {
        return visible;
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
        // Sends the wire byte that valuePairs maps to the checked state, or 1/0 without valuePairs.
        Byte byteValue = byteForValue(isChecked());
        return new byte[]{byteValue != null ? byteValue.byteValue() : (isChecked() ? (byte) 1 : (byte) 0)};
    }

    public void setWidget(SettingsSectionAdapter settingsWidget) {
        this.settingsWidget = settingsWidget;
    }

    public void setName(String newName) {
        name = newName;
    }

    /**
     * Returns the position of the first pair whose Boolean equals value, or -1 when none does.
     */
    public final int indexOfValue(boolean value) {
        for (int i = 0; i < valuePairs.size(); i++) {
            if (((Boolean)(((Pair)valuePairs.get(i)).second)).booleanValue() == value) {
                return i;
            }
        }

        return -1;
    }

    public final Byte byteForValue(boolean value) {
        Byte byteValue = null;

        if (valuePairs != null) {
            int index = indexOfValue(value);

            // An unmatched state falls back to the first pair's byte, so a list holding only one
            // state still yields a byte.
            if (index == -1) {
                index = 0;
            }

            byteValue = (Byte)((Pair)valuePairs.get(index)).first;
        }

        return byteValue;
    }

    /**
     * Maps the requested state through valuePairs and stores the state held by the matched pair.
     * With no match the first pair's state wins, so a list holding only a true entry turns a false
     * request into true. Returns whether the stored state changed.
     */
    public boolean setChecked(boolean checkThis) {
        boolean newChecked = false;

        if (valuePairs != null) {
            int index = indexOfValue(checkThis);

            if (index == -1) {
                index = 0;
            }

            newChecked = ((Boolean) ((Pair)valuePairs.get(index)).second).booleanValue();
        }

        if (newChecked != checked) {
            checked = newChecked;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean newState) {
        // The button is put back to the stored state and the toggle is only reported. If this
        // listener is attached to the button, the reverting setChecked call comes back with
        // newState equal to state, and the check below sends nothing.
        boolean state = isChecked();

        button.setChecked(state);

        if ((listener != null) && (newState != state)) {
            listener.onValueChanged(this,
                                    keyBytes,
                                    new byte[] {byteForValue(newState)});
        }
    }
}
