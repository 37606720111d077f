/*
 * Keeps an integer setting clamped to min..max and quantized into a fixed number of seek bar
 * steps, converting between bar progress and value with stepSize. Device bytes enter through
 * updateFrom, and the value leaves as four big-endian bytes from getValues. The optional TextView
 * label shows the value through the ValueLabeler or as a plain decimal. Dragging the bar only
 * relabels through onProgressChanged; releasing it sends the new value to the ValueListener under
 * keyBytes without storing it, since value changes only through setValue.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Locale;

public class SeekBarSettingsItem implements Setting, SeekBar.OnSeekBarChangeListener {
    public boolean visible;
    public boolean enabled;
    public ValueListener listener;
    public byte[] keyBytes;
    public String name;
    public int min;
    public int max;
    public int value;
    public ValueLabeler formatter;
    public TextView label;
    /**
     * Bit 0x01 shows the label; bit 0x02 is read by isFlag2Set.
     */
    public int flags;
    /**
     * Value distance between adjacent progress positions, kept as a float so ranges that do not
     * divide evenly still map onto the steps.
     */
    public float stepSize;
    public int steps;
    public SettingsSectionAdapter settingsWidget;

    public SeekBarSettingsItem(String name,
                               ValueLabeler formatter,
                               byte[] keyBytes,
                               int min,
                               int max,
                               int steps,
                               int value) {
        // Flags of -1 set every bit, so the label is shown.
        this(true,
             name,
             formatter,
             -1, // flags enabled by default
             keyBytes,
             min,
             max,
             steps,
             value);
    }

    public SeekBarSettingsItem(boolean visible,
                               String name,
                               ValueLabeler formatter,
                               int flags,
                               byte[] keyBytes,
                               int min,
                               int max,
                               int steps,
                               int value) {
        this.visible = visible;
        this.enabled = true;
        this.name = name;
        this.keyBytes = keyBytes;
        this.formatter = formatter;
        this.label = null;
        this.flags = flags;
        this.settingsWidget = null;

        // At least two steps are needed because stepSize divides by steps - 1.
        if (steps < 2) {
            throw new SettingsException("SettingsItemSeekbar(" +
                                         name + ") has an invalid 'steps' value");
        }

        if (max < min) {
            throw new SettingsException("SettingsItemSeekbar(" +
                                         name + ") has invalid values: 'min' > 'max'");
        }

        this.steps = steps;
        this.min = min;
        this.max = max;
        // Example: min 0, max 100 and steps 11 give stepSize 10 and progress positions 0..10.
        this.stepSize = (float)(max - min) / (steps - 1);
        setValue(value);
    }

    @Override
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean updateFrom(byte[] values) {
        byte[] valueBuf = values;
        int integer;

        // One byte is read unsigned (0..255), two bytes as a big-endian unsigned short, and any
        // other length as a big-endian int from the first four bytes. That last case needs at
        // least four bytes, or ByteBuffer throws BufferUnderflowException. setValue then clamps
        // the result.
        switch (valueBuf.length) {
            case 1:
                integer = values[0] & 0xFF;
                break;
            case 2:
                integer = ByteBuffer.wrap(values).getShort() & 0xFFFF;
                break;
            default:
                integer = ByteBuffer.wrap(values).getInt();
                break;
        }

        return setValue(integer);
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

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getValues() {
        return ByteBuffer.allocate(4).putInt(getValue()).array();
    }

    public void setWidget(SettingsSectionAdapter settingsWidget) {
        this.settingsWidget = settingsWidget;
    }

    public void setRange(int min, int max, int steps) {
        this.min = min;
        this.max = max;
        this.steps = steps;
        this.stepSize = (float)(max - min) / (steps - 1);
        // Re-clamps the stored value into the new range.
        setValue(this.value);
    }

    public void setLabel(TextView label) {
        if (label != null) {
            this.label = label;
            // Visibility is set before updateLabel, which writes text only to a visible label.
            this.label.setVisibility(isFlag1Set() ? TextView.VISIBLE : TextView.GONE);
            updateLabel(this.value);
        }
    }

    public final int progressToValue(int progress) {
        // Example with min 0 and stepSize 10: progress 3 gives 30. With fractional step sizes the
        // product is truncated toward zero.
        return min + (int)(progress * stepSize);
    }

    public final int valueToProgress(int value) {
        // Truncates toward zero, so with min 0 and stepSize 10 a value of 35 maps to progress 3.
        return (int)((value - min) / stepSize);
    }

    public int getValue() {
        return value;
    }

    public int getProgress() {
        return valueToProgress(this.value);
    }

    /**
     * Clamps to min..max; the label is refreshed and true returned only when the clamped value
     * differs from the stored one.
     */
    public boolean setValue(int newValue) {
        if (newValue > max) {
            newValue = max;
        }

        if (newValue < min) {
            newValue = min;
        }

        if (newValue != value) {
            value = newValue;
            updateLabel(value);
            return true;
        } else {
            return false;
        }
    }

    public int getMaxProgress() {
        return steps - 1;
    }

    public void updateLabel(int currentValue) {
        if ((label != null) && (label.getVisibility() == TextView.VISIBLE)) {
            if (formatter != null) {
                label.setText(formatter.labelFor(currentValue));
            } else {
                label.setText(String.format(Locale.US, "%d", currentValue));
            }
        }
    }

    public String getDisplayText() {
        if (formatter != null) {
            return formatter.labelFor(value);
        } else {
            return Integer.toString(value);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While dragging, shows the value the bar position would produce without storing it.
        updateLabel(progressToValue(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // No action
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            // The converted value is sent as a single byte, its low eight bits.
            int newProgress = progressToValue(seekBar.getProgress());
            listener.onValueChanged(this,
                                    keyBytes,
                                    new byte[] {(byte)newProgress});
        }
    }

    public boolean isFlag1Set() {
        return (flags & 0x01) != 0;
    }

    public boolean isFlag2Set() {
        return (flags & 0x02) != 0;
    }
}
