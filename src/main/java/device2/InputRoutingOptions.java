/*
 * Lists the input routing choices of a ChDevice as label and byte code pairs, in the order the
 * constructor adds them. The entries are the same for every controller; the controller is only
 * stored next to them. List order is not code order, and some labels repeat.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class InputRoutingOptions extends ArrayList<Pair<String, Byte>> {
	private final ChDevice controller;
	
	public InputRoutingOptions(final ChDevice controller) {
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
		
		// Analog codes 0x10 to 0x12 come before 0x0A to 0x0F in the list, so an entry's position
		// in the list does not give its code.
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

		// These labels repeat 0x13 and 0x14 under other codes, so only the byte tells these
		// entries apart.
		add(new Pair<>("DAC out left", (byte) 0x15));
		add(new Pair<>("DAC out right", (byte) 0x16));


		add(new Pair<>("Digital out left", (byte) 0x17));
		add(new Pair<>("Digital out right", (byte) 0x18));

		add(new Pair<>("DAC mono left", (byte) 0x19));
		add(new Pair<>("DAC mono right", (byte) 0x1a));


		add(new Pair<>("DAC mono left", (byte) 0x1b));
		add(new Pair<>("DAC mono right", (byte) 0x1c));
		
		// As Java bytes, 0xFE is -2 and 0xFD is -3.
		add(new Pair<>("Unknown", (byte) 0xFE));
		add(new Pair<>("Unsupported", (byte) 0xFD));
	}
}
