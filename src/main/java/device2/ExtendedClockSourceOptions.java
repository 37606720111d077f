/*
 * Lists clock-source labels with their byte codes; the list order is the display order, not the
 * byte order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class ExtendedClockSourceOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	ExtendedClockSourceOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		// The two Sync entries come first, 0x05 before 0x04, so walking the list does not give
		// rising codes.
		add(new Pair<>("Sync Low-Z", (byte) 0x05));
		add(new Pair<>("Sync High-Z", (byte) 0x04));
		add(new Pair<>("Internal clock", (byte) 0x01));
		add(new Pair<>("Audio in", (byte) 0x02));
		add(new Pair<>("Sample rate converter", (byte) 0x03));
		// The SRC entries pair the converter with a clock: internal first, then the two Sync
		// inputs.
		add(new Pair<>("SRC - Internal", (byte) 0x03));
		add(new Pair<>("SRC - Sync Low-Z", (byte) 0x07));
		add(new Pair<>("SRC - Sync High-Z", (byte) 0x06));
	}
}
