package device2;

import android.util.Pair;

import java.util.ArrayList;

class AttenuationOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	AttenuationOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		// Code equals index. -30 and -20 dB carry 2 and 3, the same codes as in GainLevelOptions.
		add(new Pair<>("-50 dB", (byte) 0));
		add(new Pair<>("-40 dB", (byte) 1));
		add(new Pair<>("-30 dB", (byte) 2));
		add(new Pair<>("-20 dB", (byte) 3));
	}
}
