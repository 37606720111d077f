package device2;

import android.util.Pair;

import java.util.ArrayList;

class YesNoOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	YesNoOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		// No is 0 and Yes is 1, in index order.
		add(new Pair<>("No", (byte) 0));
		add(new Pair<>("Yes", (byte) 1));
	}
}
