/*
 * Holds a numeric setting chosen from a list of (label, Number) pairs and edited through a wheel
 * picker. A click asks the attached adapter to show the picker with the current labels and
 * position. The picker's choice goes to onValueSelected, which encodes the chosen Number as
 * big-endian bytes and passes them to the listener without changing the stored value. Data from
 * the device comes back through updateFrom, which decodes the bytes into a Number and matches it
 * to an option with selectValue.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.util.Pair;
import android.view.View;

import com.zalvavex.android.chcontrol.views.WheelPickerDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NumberChoiceSetting
	implements Setting, View.OnClickListener, WheelPickerDialog.WheelPickerListener {
	
	public boolean enabled;
    public boolean visible;
    
	public byte[] key;
	public String name;
	public String title;
	public List options;
	/**
	 * Passed unchanged to the wheel picker; the shorter constructor uses 2.
	 */
	public int flags;
	public int selectedIndex;
	/**
	 * The boxed type matters: indexOfNumber matches with equals, so a Short never matches an
	 * Integer option.
	 */
	public Number value;

	public SettingsSectionAdapter dialog;
	public Setting.ValueListener listener;
	
	public NumberChoiceSetting(boolean visible,
        String name, int flags, byte[] key,
		String title, List options, Number value)
    {
        this.visible = visible;
		this.enabled = true;

        this.key = key;
        this.name = name;
		this.title = title;
        this.options = options;
		this.dialog = null;
		this.flags = flags;
		this.listener = null;

        selectValue(value);
    }

	public NumberChoiceSetting(boolean visible,
		String name, byte[] key, String title, List options, Number value)
	{
		this(visible, name, 2, key, title, options, value);
	}
	
	@Override
	public void setListener(ValueListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean updateFrom(byte[] values) {
		if (values != null && values.length > 0) {
			Number value;
			// The width picks the type, read big-endian: one byte gives a Byte, two or three give
			// a Short from the first two bytes, and four or more give an Integer from the first
			// four. For example, {0x01, 0x2C} gives Short 300.
			switch (values.length) {
			case 1:
				value = ByteBuffer.wrap(values).get();
				break;

			case 2:
			case 3:
				value = ByteBuffer.wrap(values).getShort();
				break;

			case 4:
			default:
				value = ByteBuffer.wrap(values).getInt();
				break;
			}
			return selectValue(value);
		}
		return false;
	}
	
	@Override
	public boolean setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            return true;
        }
        return false;
    }
	
	// Select setting internally.
	@Override
	public void onValueSelected(Object source, String description, int index) {
				
		// Requires options to be non-null; an out-of-range index falls back to the first option,
		// and picking the current option sends nothing.
		if (index < 0 || index >= this.options.size())
			index = 0;
		
		if (index == selectedIndex)
			return;
		
		notifyValue((Number) ((Pair)this.options.get(index)).second);
	}
	
	public final void notifyValue(Number value) {
		// Nothing is sent when no listener is set.
		if (this.listener != null)
			this.listener.onValueChanged(this, this.key, toBytes(value));
	}
	
	public String getSelectedLabel() {
		return (String) ((Pair)options.get(selectedIndex)).first;
	}
	
	public List getLabels() {
		List labels = new ArrayList();
		for (int i = 0; i < this.options.size(); ++i) {
			labels.add(((Pair) this.options.get(i)).first);
		}
		return labels;
	}
	
	@Override
	public String getName() {
        return name;
    }
	
	@Override
	public byte[] getValues() {
		return toBytes(getValue());
	}
	
	/**
	 * Returns the first option whose number equals value by equals, so both the type and the value
	 * must match; otherwise -1.
	 */
	public final int indexOfNumber(Number value) {
		for (int i = 0; i < this.options.size(); ++i) {
			if (((Pair) this.options.get(i)).second.equals(value))
				return i;
		}
		return -1;
	}
	
	public Number getValue() {
		return value;
	}
	
    @Override
    public boolean isVisible() {
        return visible;
    }
	
	/**
	 * Encodes big-endian with the width of the boxed type, so Short 300 becomes {0x01, 0x2C}; any
	 * other Number type gives null.
	 */
	public final byte[] toBytes(Number value) {
		if (value instanceof Byte) {
			return ByteBuffer.allocate(1).put((Byte)value).array();
		} else if (value instanceof Short) {
			return ByteBuffer.allocate(2).putShort((Short)value).array();
		} else if (value instanceof Integer) {
			return ByteBuffer.allocate(4).putInt((Integer)value).array();
		} else if (value instanceof Long) {
			return ByteBuffer.allocate(8).putLong((Long)value).array();
		} else if (value instanceof Float) {
			return ByteBuffer.allocate(4).putFloat((Float)value).array();
		} else if (value instanceof Double) {
			return ByteBuffer.allocate(8).putDouble((Double)value).array();
		}
		return null;
	}

	public boolean isEnabled() {
		return enabled;
	}

    public void setDialog(SettingsSectionAdapter dialog) {
        this.dialog = dialog;
    }

	/**
	 * Unknown values snap to the first option, and with null options the value becomes Integer 0.
	 * Returns true only when the stored Number changes by equals.
	 */
	public boolean selectValue(Number value) {
		if (options != null) {
			int index = indexOfNumber(value);
			if (index == -1)
				index = 0;

			value = (Number) ((Pair) options.get(index)).second;
			selectedIndex = index;
		} else {
			value = 0;
			selectedIndex = 0;
		}

		if (!value.equals(this.value)) {
			this.value = value;
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Nothing is shown until setDialog has supplied an adapter.
		if (dialog != null)
			dialog.showWheelPicker(title, flags, getLabels(), selectedIndex, this);
	}
}
