package device2;

import android.util.Pair;

import java.util.ArrayList;

class GroupOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	GroupOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		// Labels are one-based and codes zero-based: Group 8 sends 7, so the eight groups use 0 to
		// 7.
		add(new Pair<>("Group 1", (byte) 0));
		add(new Pair<>("Group 2", (byte) 1));
		add(new Pair<>("Group 3", (byte) 2));
		add(new Pair<>("Group 4", (byte) 3));
		add(new Pair<>("Group 5", (byte) 4));
		add(new Pair<>("Group 6", (byte) 5));
		add(new Pair<>("Group 7", (byte) 6));
		add(new Pair<>("Group 8", (byte) 7));
	}
}
