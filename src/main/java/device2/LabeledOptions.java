/*
 * Wraps a single caller-supplied label as the only choice, always paired with byte 0, and also
 * keeps the label in a field.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class LabeledOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	private final String label;
	
	LabeledOptions(final DeviceController controller, final String label) {
		super();
		
		this.controller = controller;
		this.label = label;
		
		add(new Pair<>(label, (byte) 0));
	}
}
