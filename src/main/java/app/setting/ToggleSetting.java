/*
 * Links a two-state switch to a byte setting through a list of (Boolean state, Byte value) pairs.
 * A switch change goes to onCheckedChanged, which resets the switch to the stored state and asks
 * selectIndex to report the byte for the new state. The stored value and selectedIndex change only
 * when the device value comes back through updateFrom or selectValue.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.util.Pair;
import android.widget.CompoundButton;

import java.util.List;

public class ToggleSetting
    implements Setting, android.widget.CompoundButton.OnCheckedChangeListener
{
	public boolean enabled;
    public boolean visible;
    
	public byte[] key;
	public String name;
	/**
	 * Pairs of (Boolean state, Byte value); every method except selectIndex requires it to be
	 * non-null.
	 */
	public List options;
	public int selectedIndex;
	public byte value;
	
	public SettingsSectionAdapter dialog;
	public Setting.ValueListener listener;
	
	public ToggleSetting(boolean visible,
        String name, byte[] key, List options, byte value)
    {
        this.visible = visible;
		this.enabled = true;

        this.key = key;
        this.name = name;
        this.options = options;
		this.dialog = null;
		
        selectValue(value);
    }
	
	/**
	 * Returns the index of the first option whose byte equals value, or -1.
	 */
	private int indexOfValue(byte value) {
		for (int i = 0; i < options.size(); ++i) {
			Pair option = (Pair) options.get(i);
			if ((Byte)option.second == value) return i;
		}
		return -1;
	}
	
	/**
	 * Returns the index of the first option whose Boolean equals state, or -1.
	 */
	private int indexOfState(boolean state) {
		for (int i = 0; i < options.size(); ++i) {
			Pair option = (Pair) options.get(i);
			if ((Boolean)option.first == state) return i;
		}
		return -1;
	}
	
	@Override
	public void setListener(ValueListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean updateFrom(byte[] values) {
		if (values != null && values.length > 0)
			return selectValue(values[0]);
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
	
	public void selectIndex(int index) {
		if (options == null || listener == null)
			return;
		
		if (index < 0 || index >= options.size())
			index = 0;
		
		if (index == selectedIndex)
			return;

		final Byte value = (Byte) ((Pair)options.get(index)).second;
		
		// The listener is told only about bytes that differ from the stored value.
		if (value != null && value != this.value) {
            listener.onValueChanged(this, key, new byte[]{ value });
		}
	}
	
	public Boolean getSelectedState() {
		return (Boolean) ((Pair)options.get(selectedIndex)).first;
	}
	
	@Override
	public String getName() {
        return name;
    }
	
	@Override
	public byte[] getValues() {
		return new byte[] { getValue() };
	}
	
	public byte getValue() {
		return value;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setDialog(SettingsSectionAdapter dialog) {
        this.dialog = dialog;
    }

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * An unknown byte snaps to the first option; returns true only when the stored byte changes.
	 */
	public boolean selectValue(byte value) {
		int index = indexOfValue(value);
		if (index == -1)
			index = 0;

		value = (Byte) ((Pair) options.get(index)).second;
		selectedIndex = index;

		if (value != this.value) {
			this.value = value;
			return true;
		}
		return false;
	}

	public void chooseValue(byte value) {
		selectIndex(indexOfValue(value));
	}
	
	// CompoundButton.OnCheckedChangeListener
	@Override
	public void onCheckedChanged(
        CompoundButton button, boolean isChecked)
    {		
		// The button keeps the current state until the new value is reported back.
		button.setChecked(getSelectedState());
		// If no option has the checked state, the -1 makes selectIndex fall back to the first
		// option.
		selectIndex(indexOfState(isChecked));
	}
}
