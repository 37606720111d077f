/*
 * Holds a read-only setting that maps a device byte to a display object through values. Each entry
 * is a pair whose first is the object, such as an Integer or an InetAddress, and whose second is
 * its Byte. updateFrom and setValue resolve the byte against values and store the matching byte,
 * and toString renders the selected object for display. setListener does nothing and no UI
 * callbacks exist, so the item only reflects device state; setEnabled and setVisible report
 * whether they changed anything.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.util.Pair;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

public class ValueSettingsItem implements Setting {
    public boolean visible;
    public boolean enabled;
    public byte selectedValue;
    public String name;
    /**
     * When null, setValue stores 0 whatever the input, and getSelectedObject returns null.
     */
    public List values;
    public SettingsSectionAdapter settingsWidget;
    public int flags;

    public ValueSettingsItem(boolean visible, String name) {
        // Defaults to flags 0x01, no values and selected byte 0.
        this(visible, name, 0x01, null, (byte)0);
    }

    public ValueSettingsItem(boolean visible,
                             String name,
                             int flags,
                             List values,
                             byte selected) {
        this.visible = visible;
        this.enabled = true;
        this.name = name;
        this.values = values;
        this.flags = flags;
        this.settingsWidget = null;
        setValue(selected);
    }

    @Override
    public void setListener(ValueListener listener) {
        // Do nothing for non-interactive objects
    }

    @Override
    public boolean updateFrom(byte[] values) {
        if ((values != null) && (values.length > 0)) {
            return setValue(values[0]);
        } else {
            return false;
        }
    }

    public void setValues(List values) {
        this.values = values;
        // Re-resolves the stored byte against the new list, so a byte missing from it becomes the
        // first entry's byte.
        setValue(selectedValue);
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

    public Object getSelectedObject() {
        if (values != null) {
            int index = indexOfValue(selectedValue);

            if (index == -1) {
                index = 0;
            }

            return ((Pair)values.get(index)).first;
        } else {
            return null;
        }
    }

    public byte getValue() {
        return selectedValue;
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
        return new byte[]{getValue()};
    }

    public boolean hasFlagBit() {
        return (flags & 0x01) != 0;
    }

    public void setWidget(SettingsSectionAdapter settingsWidget) {
        this.settingsWidget = settingsWidget;
    }

    private int indexOfValue(byte value) {
        for (int i = 0; i < values.size(); i++) {
            if (((Byte)(((Pair)values.get(i)).second)).byteValue() == value) {
                return i;
            }
        }

        return -1;
    }

    public boolean setEnabled(boolean enabling) {
        if (this.enabled != enabling) {
            this.enabled = enabling;
            return true;
        } else {
            return false;
        }
    }

    public boolean setValue(byte value) {
        // An unknown byte falls back to the first entry's byte; with no list the stored byte
        // becomes 0. Returns whether the stored byte changed.
        byte newSelectedValue = 0;

        if (values != null) {
            int index = indexOfValue(value);

            if (index == -1) {
                index = 0;
            }

            newSelectedValue = ((Byte)((Pair)values.get(index)).second).byteValue();
        }

        if (newSelectedValue != selectedValue) {
            this.selectedValue = newSelectedValue;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        Object selectedObject = getSelectedObject();

        if (selectedObject instanceof Integer) {
            int value = (Integer)selectedObject;

            // Integers in 0..0xFFFF print as high byte, a dot, then low byte. Example: 0x0203
            // (515) prints "2.3". Integers outside that range fall through to "Unknown" without
            // trying name.
            if ((value >= 0) && (value < 0x10000)) {
                return String.format(Locale.US,
                                     "%d.%d",
                                     value >> 8,
                                     value & 0xFF);
            }
        } else if (selectedObject instanceof InetAddress) {
            return ((InetAddress)selectedObject).getHostAddress();
        } else if (selectedObject != null) {
            return selectedObject.toString();
        } else if (name != null) {
            // name is used only when there is no selected object.
            return name;
        }

        return "Unknown";
    }
}
