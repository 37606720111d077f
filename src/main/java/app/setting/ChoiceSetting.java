/*
 * Holds one byte-valued setting chosen from a list of (label, byte value) pairs and links it to an
 * Android list widget. Values from the device arrive through updateFrom or selectValue, which map
 * them to a list position and store both the position and the byte. Picks in the widget go through
 * onItemSelected to selectIndex, which only reports the requested byte to the listener and leaves
 * the stored value unchanged. Some values are held back until the user confirms them in a dialog
 * built by the attached adapter. A pick therefore has no effect unless a listener is set, and for
 * those held-back values a dialog must also be set.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public class ChoiceSetting
    implements Setting, AdapterView.OnItemSelectedListener
{
	public boolean enabled;
    public boolean visible;
    
	/**
	 * Identifier sent back with each change report to the listener.
	 */
	public byte[] key;
	public String name;
	/**
	 * Pairs of (String label, Byte value); when null, the value and index are forced to 0.
	 */
	public List options;
	/**
	 * When bit 0 is set, isWritable reports the setting as read-only.
	 */
	public int flags;
	public int selectedIndex;
	public byte value;

    public SettingsSectionAdapter dialog;
	/**
	 * Optional set of values that need confirmation; the requested value is searched for in its
	 * pairs collection.
	 */
	public Setting.Choice choices;
	
	public Setting.ValueListener listener;
	
	public ChoiceSetting(boolean visible,
        String name, int flags, byte[] key, List options, byte value,
        Setting.Choice choices)
    {
        this.visible = visible;
		this.enabled = true;

        this.name = name;
        this.options = options;
        this.key = key;
		this.flags = flags;
		this.dialog = null;

		this.choices = choices;
		
        // Checks the initial value against the options, so an unknown value snaps to the first
        // option.
        selectValue(value);
    }

	public ChoiceSetting(boolean visible,
        String name, byte[] key, List options, byte value,
        Setting.Choice choices)
    {
        this(visible, name, 0, key, options, value, choices);
    }

	public ChoiceSetting(boolean visible,
		String name, byte[] key, List options, byte value)
	{
		this(visible, name, 0, key, options, value, null);
	}

	public ChoiceSetting(String name, byte[] key, List options, byte value) {
		this(true, name, 0, key, options, value, null);
	}
	
	/**
	 * Linear search for the first option whose byte equals value; returns -1 when it is absent or
	 * options is null.
	 */
	private int indexOfValue(byte value) {
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				Pair option = (Pair) options.get(i);
				if ((Byte)option.second == value) return i;
			}
		}
		return -1;
	}

	@Override
	public void setListener(ValueListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean updateFrom(byte[] values) {
		// Only the first byte is used; a null or empty array changes nothing and returns false.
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
		// Without options or a listener the pick is dropped, because there is nowhere to report
		// it.
		if (options == null || listener == null)
			return;
		
		// Out-of-range positions, including the -1 that chooseValue produces, fall back to the
		// first option.
		if (index < 0 || index >= options.size())
			index = 0;
		
		// Picking the current position sends nothing; selectedIndex changes only when the value
		// comes back through selectValue.
		if (index == selectedIndex)
			return;
		
		final Byte value = (Byte) ((Pair)options.get(index)).second;
		
		Setting.Choice choices = this.choices;
        SettingsSectionAdapter dialog = this.dialog;
		
		// Values listed in the choices are only sent after confirmation in the dialog.
		if (choices != null && choices.pairs.contains(value)) {
            // If no dialog is attached, a value that needs confirmation is not sent at all.
            if (dialog != null) {
                dialog.createConfirmDialog(this.choices,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog, int which)
					{
						// Listener and key are read at click time through the static accessors, so
						// the current listener and key are used even if they changed while the
						// dialog was open.
						getListenerOf(ChoiceSetting.this).onValueChanged(
							ChoiceSetting.this,
							getKeyOf(ChoiceSetting.this),
							new byte[]{ value }
						);
					}
				}).show();
            }
		} else listener.onValueChanged(this, key, new byte[]{ value });
	}
	
	public static Setting.ValueListener getListenerOf(
		ChoiceSetting setting)
	{
		return setting.listener;
	}
	
	public static byte[] getKeyOf(ChoiceSetting setting) {
		return setting.key;
	}
	
	public String getSelectedLabel() {
		// Requires options to be non-null.
		return (String) ((Pair)options.get(selectedIndex)).first;
	}
	
	@Override
	public String getName() {
        return name;
    }

	@Override
	public byte[] getValues() {
		return new byte[] { getValue() };
	}
	
	public String labelOf(byte value) {
		if (options == null)
			return null;
		
		int index = indexOfValue(value);
		// Unknown values get the first option's label, the same way selectValue resolves them.
		if (index == -1)
			index = 0;
		
		return (String) ((Pair) options.get(index)).first;
	}
	
	public List getLabels() {
		ArrayList labels = new ArrayList();
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				String label = (String)((Pair)options.get(i)).first;
				labels.add(label);
			}
		}
		return labels;
	}
	
    @Override
    public boolean isVisible() {
        return visible;
    }
	
	public final int nextIndex() {
		if (options == null)
			return 0;
		
		// Wraps around after the last option: with three options and index 2 selected, the next
		// index is 0.
		int next = selectedIndex + 1;
		return (next < options.size())? next: 0;
	}
	
	public byte nextValue() {
		if (options == null)
			return 0;
		return (Byte) ((Pair) options.get(nextIndex())).second;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public byte getValue() {
		return value;
	}
	
	public boolean isWritable() {
		return (flags & 1) == 0;
	}
	
	// AdapterView.OnItemSelectedListener
	@Override
	public void onItemSelected(
        AdapterView<?> parent, View view, int position, long id)
    {
		selectIndex(position);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean setEnabled(boolean enabling) {
		if (this.enabled != enabling) {
			this.enabled = enabling;
			return true;
		}
		return false;
	}

    public void setDialog(SettingsSectionAdapter dialog) {
        this.dialog = dialog;
    }

	public boolean setOptions(List options) {
		this.options = options;
		// Checks the stored value against the new list; if that value is missing it snaps to the
		// first option, and the method returns true when that option's byte differs.
		return selectValue(this.value);
	}

	/**
	 * Maps value to an option, stores its index and byte, and returns true only when the stored
	 * byte changes. For example, with values {0x10, 0x20} and 0x10 stored, selectValue(0x30)
	 * resolves to index 0 and returns false.
	 */
	public boolean selectValue(byte value) {
		if (options != null) {
			int index = indexOfValue(value);
			if (index == -1)
				index = 0;

			value = (Byte) ((Pair) options.get(index)).second;
			selectedIndex = index;
		} else {
			value = 0;
			selectedIndex = 0;
		}

		if (value != this.value) {
			this.value = value;
			return true;
		}
		return false;
	}

	public void chooseValue(byte value) {
		// An unknown value gives -1, which selectIndex turns into the first option.
		selectIndex(indexOfValue(value));
	}
}
