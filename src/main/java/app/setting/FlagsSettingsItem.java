/*
 * Keeps a setting made of a choice from a list plus two boolean flags, mirrored to the device as a
 * selector byte and two flag bytes. valuePairs pairs a display String with its selector Byte;
 * getNames supplies the list widget's entries and getSelectedIndex its position. updateFrom and
 * applyValues overwrite all three parts from device bytes, while applyValue and applyPackedFlags
 * update the choice and one flag. UI callbacks do not change state: onItemSelected and
 * onCheckedChanged send two-byte values, a selector and a flag, to the ValueListener under
 * keyBytes.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

public class FlagsSettingsItem implements Setting, AdapterView.OnItemSelectedListener,
                                           CompoundButton.OnCheckedChangeListener {
    public boolean visible;
    public boolean enabled;
    public ValueListener listener;
    public byte[] keyBytes;
    /**
     * Selector byte of the entry at selectedIndex; change detection compares this byte rather than
     * the index.
     */
    public byte selectedByte;
    public String name;
    public List valuePairs;
    public int selectedIndex;
    /**
     * Bitmask read only by isFlag1Unset through isFlag8Unset, bits 0x01 to 0x08; the shorter
     * constructor sets it to 0.
     */
    public int flags;
    public boolean flag1;
    public boolean flag2;
    public SettingsSectionAdapter settingsWidget;

    public FlagsSettingsItem(boolean visible,
                             String name,
                             byte[] keyBytes,
                             List valuePairs,
                             byte selected,
                             boolean flag1,
                             boolean flag2) {
        this(visible,
             name,
             0,
             keyBytes,
             valuePairs,
             selected,
             flag1,
             flag2);
    }

    public FlagsSettingsItem(boolean visible,
                             String name,
                             int flags,
                             byte[] keyBytes,
                             List valuePairs,
                             byte selected,
                             boolean flag1,
                             boolean flag2) {
        this.visible = visible;
        this.enabled = true;
        this.keyBytes = keyBytes;
        this.name = name;
        this.valuePairs = valuePairs;
        this.flags = flags;
        // An unknown selected byte falls back to the first entry, so valuePairs must hold at least
        // one pair here.
        this.selectedIndex = indexOfValue(selected);

        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }

        this.selectedByte = (Byte)(((Pair) this.valuePairs.get(this.selectedIndex)).second);
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.settingsWidget = null;
    }

    @Override
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean updateFrom(byte[] values) {
        // Needs at least three bytes: the selector, then flag1 and flag2, each nonzero meaning
        // true; shorter or null input changes nothing.
        if ((values != null) && (values.length > 2)) {
            return applyValues(values[0], values[1] != 0, values[2] != 0);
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

    public List getNames() {
        List names = new ArrayList();

        for (int i = 0; i < valuePairs.size(); i++) {
            names.add((String) ((Pair) valuePairs.get(i)).first);
        }

        return names;
    }

    /**
     * Index 0 reads flag1; every other index reads flag2.
     */
    public boolean getFlag(int index) {
        if (index == 0) {
            return flag1;
        } else {
            return flag2;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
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
        return new byte[]{
            selectedByte,
            toByte(flag1),
            toByte(flag2)
        };
    }

    public void setWidget(SettingsSectionAdapter settingsWidget) {
        this.settingsWidget = settingsWidget;
    }

    private int indexOfValue(byte value) {
        for (int i = 0; i < valuePairs.size(); i++) {
            if (((Byte)(((Pair) valuePairs.get(i)).second)).byteValue() == value) {
                return i;
            }
        }

        return -1;
    }

    public boolean applyValues(byte value, boolean newFlag1, boolean newFlag2) {
        byte newSelectedByte = selectedByte;
        int selected = 0;

        if (valuePairs != null) {
            selected = indexOfValue(value);

            if (selected == -1) {
                selected = 0;
            }

            newSelectedByte = (Byte)(((Pair) valuePairs.get(selected)).second);
        }

        // selectedIndex is updated even when the byte is unchanged and does not count toward the
        // result; a change is reported when the selector byte or either flag differs.
        selectedIndex = selected;
        boolean changed = false;

        if (newSelectedByte != selectedByte) {
            selectedByte = newSelectedByte;
            changed = true;
        }

        if (newFlag1 != this.flag1) {
            this.flag1 = newFlag1;
            changed = true;
        }

        if (newFlag2 != this.flag2) {
            this.flag2 = newFlag2;
            changed = true;
        }

        return changed;
    }

    public final byte toByte(boolean value) {
        return (byte)(value ? 1 : 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean newState) {
        // The button is put back to flag1 and the toggle is only reported; flag1 changes when
        // values arrive through updateFrom, applyValues or applyValue. If this listener is
        // attached to the button, the reverting setChecked call comes back with newState equal to
        // flag1, and the check below sends nothing.
        boolean state = getFlag(0);

        button.setChecked(state);

        if ((listener != null) && (newState != state)) {
            // Sends two bytes: the current selector and the requested flag1 state.
            listener.onValueChanged(this,
                                    keyBytes,
                                    new byte[]{selectedByte, toByte(newState)});
        }
    }

    @Override
    public void onItemSelected(AdapterView view, View layout, int pos, long id) {
        // Selecting the position already stored sends nothing, so a list widget reporting its
        // current selection, as a Spinner does after layout, produces no value. The sent bytes are
        // the new selector and the current flag1.
        if ((listener != null) && (pos != selectedIndex)) {
            listener.onValueChanged(this,
                                    keyBytes,
                                    new byte[]{(Byte)(((Pair)valuePairs.get(pos)).second),
                                               toByte(flag1)});
        }
    }

    @Override
    public void onNothingSelected(AdapterView view) {
        // Do nothing
    }

    public boolean isFlag1Unset() {
        return (flags & 0x01) == 0;
    }

    public boolean isFlag2Unset() {
        return (flags & 0x02) == 0;
    }

    public boolean isFlag4Unset() {
        return (flags & 0x04) == 0;
    }

    public boolean isFlag8Unset() {
        return (flags & 0x08) == 0;
    }

    public boolean applyPackedFlags(int index, byte value) {
        // Splits a packed byte: the low three bits are the selector and bit 0x08 is the flag.
        // Example: 0x0D gives selector 5 and flag true.
        return applyValue(index, (byte)(value & 0x07), (value & 0x08) != 0);
    }

    public boolean applyValue(int index, byte value, boolean flag) {
        byte newSelectedByte = selectedByte;
        int selected = 0;

        if (valuePairs != null) {
            selected = indexOfValue(value);

            if (selected == -1) {
                selected = 0;
            }

            newSelectedByte = (Byte)(((Pair) valuePairs.get(selected)).second);
        }

        selectedIndex = selected;
        boolean changed = false;

        if (newSelectedByte != selectedByte) {
            selectedByte = newSelectedByte;
            changed = true;
        }

        // Index 0 updates flag1 and index 1 updates flag2; any other index updates only the
        // choice.
        if ((index == 0) && (flag != flag1)) {
            flag1 = flag;
            changed = true;
        } else if ((index == 1) && (flag != flag2)) {
            flag2 = flag;
            changed = true;
        }

        return changed;
    }

    public byte getSelectedByte() {
        return selectedByte;
    }
}
