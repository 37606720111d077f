/*
 * Lists the three IP address modes with codes 0 to 2, so each entry's index equals its code.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class IpAddressModeOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	IpAddressModeOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		add(new Pair<>("DHCP (Auto)", (byte) 0));
		add(new Pair<>("Direct-Link", (byte) 1));
		add(new Pair<>("Manual", (byte) 2));
	}
}
