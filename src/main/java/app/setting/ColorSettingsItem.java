/*
 * Keeps a color setting as a selection within a palette built from colorPairs, where each pair
 * holds an ARGB color Integer and its device selector Byte. It converts between that selection and
 * a four-byte device value: a selector byte plus red, green and blue channels on a 0..10 scale.
 * updateFrom decodes incoming bytes and calls setColor2, which rebuilds palette and picks
 * selectedIndex; getValues and the click and picker callbacks encode through buildValueBytes. User
 * actions do not change the stored selection: onColorSelected and the delete click only send bytes
 * to the ValueListener, under keyBytes or deleteKeyBytes. palette is null until setColor2 runs,
 * which the constructor does through updateFrom.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.util.Pair;
import android.view.View;

import com.zalvavex.android.chcontrol.R;

import java.util.ArrayList;
import java.util.List;

import ui.device.ColorPickerDialog;

public class ColorSettingsItem implements Setting, ColorPickerDialog.ColorSelectedListener,
                                            View.OnClickListener {
    public String name;
    public boolean visible;
    public boolean enabled;
    /**
     * Copy of colorPairs in which each entry with color 0 is replaced by the color last decoded
     * from the device; rebuilt on every setColor2.
     */
    public List palette;
    /**
     * Index of the last colorPairs entry whose color is 0, or -1 when there is none; it also
     * decides whether buildValueBytes fills the channel bytes.
     */
    public int defaultIndex;
    public int selectedIndex;
    public ValueListener listener;
    public byte[] keyBytes;
    public byte[] deleteKeyBytes;
    /**
     * Lowest and highest channel byte accepted by decodeBytes, at indices 0 and 1.
     */
    public byte[] rangeBytes;
    public List colorPairs;
    public SettingsSectionAdapter settingsWidget;
    public Choice deleteTarget;

    public ColorSettingsItem(boolean visible, String name, byte[] keyBytes, byte[] deleteKeyBytes,
                             List colorPairs, byte[] rangeBytes, byte[] values,
                             Choice deleteTarget) {
        this.visible = visible;
        this.enabled = true;
        this.name = name;
        this.keyBytes = keyBytes;
        this.deleteKeyBytes = deleteKeyBytes;
        this.rangeBytes = rangeBytes;
        this.colorPairs = colorPairs;
        this.settingsWidget = null;
        this.deleteTarget = deleteTarget;
        updateFrom(values);
    }

    @Override
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean updateFrom(byte[] values) {
        int[] vals = decodeBytes(values);
        // The first decoded int was read from a byte, so casting it back to byte keeps its value.
        return setColor2((byte)vals[0], vals[1]);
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

    @Override
    public boolean isVisible() {
        return visible;
    }

    public int getDefaultColor() {
        return (Integer)((Pair)palette.get(getDefaultIndex())).first;
    }

    public int getDefaultIndex() {
        // Without a color-0 entry the first palette entry serves as the default.
        return defaultIndex != -1 ? defaultIndex : 0;
    }

    public int getSelectedColor() {
        return (Integer)((Pair)palette.get(getSelectedIndex())).first;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getValues() {
        return buildValueBytes((Byte)(((Pair) palette.get(selectedIndex)).second),
                               (Integer)(((Pair) palette.get(selectedIndex)).first));
    }

    public int[] getColors() {
        int[] colors = new int[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            colors[i] = (Integer)(((Pair) palette.get(i)).first);
        }
        return colors;
    }

    // Scales each color channel down to the 0..10 range used by the device
    private byte[] buildValueBytes(byte value, int color) {
        byte redByte = 0;
        byte greenByte = 0;
        byte blueByte = 0;

        // Channels are filled only when the palette has a color-0 entry; otherwise all three stay
        // 0 and only the selector byte carries meaning. Example: color 0xFF80FF00 gives red
        // round(128*10/255)=round(5.02)=5, green 10 and blue 0.
        if (defaultIndex != -1) {
            redByte = (byte)Math.round((float)android.graphics.Color.red(color) * 10.0F / 255.0F);
            greenByte = (byte)Math.round((float) android.graphics.Color.green(color) *
                                          10.0F / 255.0F);
            blueByte = (byte)Math.round((float) android.graphics.Color.blue(color) *
                                         10.0F / 255.0F);
        }

        return new byte[] {
            value,
            redByte,
            greenByte,
            blueByte
        };
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setWidget(SettingsSectionAdapter settingsWidget) {
        this.settingsWidget = settingsWidget;
    }

    private int indexOfValue(byte value) {
        for (int i = 0; i < palette.size(); i++) {
            if (((Byte)(((Pair) palette.get(i)).second)).byteValue() == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads byte 0 as the selector and bytes 1 to 3 as channels. Each channel is clamped to
     * rangeBytes and written back into the caller's array, then scaled by 255/10 and capped at
     * 255. Example: an in-range channel byte of 5 gives round(127.5)=128. Channels missing from a
     * short array stay 0, and bytes past index 3 are ignored.
     */
    private int[] decodeBytes(byte[] values) {
        int value = 0;
        int red = 0;
        int green = 0;
        int blue = 0;

        for (int i = 0; i < values.length; i++) {
            switch (i) {
                case 0:
                    value = values[i];
                    break;
                case 1:
                    values[i] = (byte)Math.max(values[i], rangeBytes[0]);
                    values[i] = (byte)Math.min(values[i], rangeBytes[1]);
                    red = Math.min(Math.round((float)values[i] * 255.0F / 10.0F), 255);
                    break;
                case 2:
                    values[i] = (byte)Math.max(values[i], rangeBytes[0]);
                    values[i] = (byte)Math.min(values[i], rangeBytes[1]);
                    green = Math.min(Math.round((float)values[i] * 255.0F / 10.0F), 255);
                    break;
                case 3:
                    values[i] = (byte)Math.max(values[i], rangeBytes[0]);
                    values[i] = (byte)Math.min(values[i], rangeBytes[1]);
                    blue = Math.min(Math.round((float)values[i] * 255.0F / 10.0F), 255);
            }
        }

        return new int[] {
            value,
            android.graphics.Color.rgb(red, green, blue)
        };
    }

    @Override
    public void onColorSelected(Object source, int index, int color) {
        // The stored selection is left unchanged; the chosen index only supplies the selector
        // byte, while the color is sent as picked.
        if (listener != null) {
            listener.onValueChanged(this,
                                    keyBytes,
                                    buildValueBytes((Byte)(((Pair) palette.get(index)).second),
                                                    color));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // This id opens the picker with the palette colors, marking the current and default
        // entries, and this item receives the result in onColorSelected.
        if (id == R.id.cSettingsColorDelete) {
            if (settingsWidget != null) {
                settingsWidget.showColorPicker(getColors(),
                                     getSelectedIndex(),
                                     getDefaultIndex(),
                                     this);
            }
        } else if (id == R.id.bSettingsColorDelete) {
            // When deleteTarget is set, sending waits for the user to confirm in the dialog;
            // otherwise it happens at once. Either way the bytes carry the current selector with
            // the color at getDefaultIndex, under deleteKeyBytes.
            if (deleteTarget != null) {
                if (settingsWidget != null) {
                    settingsWidget.createConfirmDialog(deleteTarget, (dialog, which) -> {
                        if (listener != null) {
                            ColorSettingsItem settingsItem = ColorSettingsItem.this;
                            listener.onValueChanged(settingsItem,
                                                    settingsItem.deleteKeyBytes,
                                                    buildValueBytes((Byte)(((Pair) palette.get(getSelectedIndex())).second),
                                                                     getDefaultColor()));
                        }
                    }).show();
                }
            } else if (listener != null) {
                listener.onValueChanged(this,
                                        deleteKeyBytes,
                                        buildValueBytes((Byte)(((Pair) palette.get(getSelectedIndex())).second),
                                                         getDefaultColor()));
            }
        }
    }

    public boolean setColor2(byte value, int newRgb) {
        // defaultIndex is reset before the scan, so a colorPairs list with no color-0 entry leaves
        // it at -1.
        this.defaultIndex = -1;
        this.palette = new ArrayList();

        for (int i = 0; i < colorPairs.size(); i++) {
            // Color 0 in colorPairs marks the slot that takes newRgb; if several entries have it,
            // defaultIndex ends on the last of them.
            if (((Integer)((Pair) colorPairs.get(i)).first).intValue() == 0) {
                this.defaultIndex = i;
                this.palette.add(new Pair(Integer.valueOf(newRgb),
                                           ((Pair) colorPairs.get(i)).second));
            } else {
                this.palette.add((Pair) colorPairs.get(i));
            }
        }

        // An unknown selector byte selects the first palette entry.
        this.selectedIndex = indexOfValue(value);

        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }

        // Always returns true, even when the decoded value matches the previous one.
        return true;
    }
}
