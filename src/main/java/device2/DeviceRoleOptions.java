/*
 * Lists the four roles a device can take, coded 1 to 4 in list order, so each code is its index
 * plus one and no entry uses 0.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class DeviceRoleOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	DeviceRoleOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		add(new Pair<>("Power master", (byte) 1));
		add(new Pair<>("Master", (byte) 2));
		add(new Pair<>("Client", (byte) 3));
		add(new Pair<>("Custom", (byte) 4));
	}
}
