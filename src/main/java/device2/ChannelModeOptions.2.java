package device2;

import android.util.Pair;

import java.util.ArrayList;

class ChannelModeOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	ChannelModeOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		// Stereo is 0 and mono is 1, matching the list index.
		add(new Pair<>("Stereo", (byte) 0));
		add(new Pair<>("Mono", (byte) 1));
	}
}
