/*
 * Lists three filter phase choices coded 1 to 3 in ascending order, with no entry for code 0.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class FilterPhaseOptions extends ArrayList<Pair<String, Byte>> {
	private final DeviceController controller;
	
	FilterPhaseOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		add(new Pair<>("Minimal phase", (byte) 1));
		add(new Pair<>("Linear phase", (byte) 2));
		add(new Pair<>("Spline", (byte) 3));
	}
}
