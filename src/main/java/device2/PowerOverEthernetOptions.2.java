package device2;

import android.util.Pair;

import java.util.ArrayList;

class PowerOverEthernetOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	PowerOverEthernetOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		// All three levels are always listed, unlike ConditionalPowerOverEthernetOptions, which
		// may omit Yes.
		add(new Pair<>("No", (byte) 0));
		add(new Pair<>("If Power-over-Ethernet", (byte) 1));
		add(new Pair<>("Yes", (byte) 2));
	}
}
