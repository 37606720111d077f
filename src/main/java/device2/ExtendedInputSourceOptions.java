/*
 * Builds the full set of input-source labels and their byte codes, grouped as control and
 * streaming, digital, USB, analog, sync, HD digital, DAC and digital outputs, mono DAC, and two
 * status codes. Most entries are fixed, but one mono-DAC entry depends on the controller's current
 * left output value, so the list reflects device state when it is constructed and has to be built
 * again to follow later changes.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class ExtendedInputSourceOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	ExtendedInputSourceOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		add(new Pair<>("None", (byte) 0x00));
		add(new Pair<>("Control", (byte) 0x01));
		add(new Pair<>("Streaming", (byte) 0x02));
		
		add(new Pair<>("Digital in 1", (byte) 0x03));
		add(new Pair<>("Digital in 2", (byte) 0x04));
		add(new Pair<>("Digital in 3", (byte) 0x05));
		
		add(new Pair<>("USB in 1", (byte) 0x06));
		add(new Pair<>("USB in 2", (byte) 0x07));
		add(new Pair<>("USB in 3", (byte) 0x08));
		
		// Analog codes start at 0x10, after the HD and clock entries that use 0x0B to 0x0F, so
		// list order does not follow byte order.
		add(new Pair<>("Analog in 1", (byte) 0x10));
		add(new Pair<>("Analog in 2", (byte) 0x11));
		add(new Pair<>("Analog in 3", (byte) 0x12));
		
		add(new Pair<>("Sync I/O", (byte) 0x0A));
		
		add(new Pair<>("Digital in HD 1", (byte) 0x0B));
		add(new Pair<>("Digital in HD 2", (byte) 0x0C));
		add(new Pair<>("Digital in HD 3", (byte) 0x0D));
		
		add(new Pair<>("Streaming HD", (byte) 0x0E));
		add(new Pair<>("Clock Sync", (byte) 0x0F));


		add(new Pair<>("DAC out left", (byte) 0x13));
		add(new Pair<>("DAC out right", (byte) 0x14));

		add(new Pair<>("DAC out left", (byte) 0x15));
		add(new Pair<>("DAC out right", (byte) 0x16));


		add(new Pair<>("Digital out left", (byte) 0x17));
		add(new Pair<>("Digital out right", (byte) 0x18));

		// The selected mono DAC source is labelled with its current state
		add(ChDevice.outLeftOf(controller).getValue() == 0x19
				? new Pair<>(ChDevice.formatValueOf(controller, "DAC mono left v", ChDevice.slotIdsOf(controller)[0]), (byte) 0x19)
				: ChDevice.outLeftOf(controller).getValue() == 0x1a
					? new Pair<>(ChDevice.formatValueOf(controller, "DAC mono right v", ChDevice.slotIdsOf(controller)[0]), (byte) 0x1a)
					: new Pair<>("DAC mono left", (byte) 0x19)
		);


		// These fixed codes follow the state-dependent mono entry. That entry takes 0x19 with a
		// formatValueOf label when outLeftOf is 0x19, and takes 0x1a with the right-channel label
		// when it is 0x1a. Any other value gives plain "DAC mono left" at 0x19.
		add(new Pair<>("DAC mono left", (byte) 0x1b));
		add(new Pair<>("DAC mono right", (byte) 0x1c));
		
		// Java bytes are signed, so 0xFE and 0xFD are stored as -2 and -3, and comparisons must be
		// made as bytes.
		add(new Pair<>("Unknown", (byte) 0xFE));
		add(new Pair<>("Unsupported", (byte) 0xFD));
	}
}
