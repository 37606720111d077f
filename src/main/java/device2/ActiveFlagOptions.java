/*
 * Pairs a Boolean flag with the byte it is sent as: true maps to 1 and false maps to 0, listed in
 * that order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class ActiveFlagOptions extends ArrayList<Pair<Boolean, Byte>> {
	private final DeviceController controller;
	
	ActiveFlagOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		add(new Pair<>(true, (byte) 1));
		add(new Pair<>(false, (byte) 0));
	}
}
