package device2;

import java.util.ArrayList;

/**
 * Holds raw bytes with no labels, only the single code 0x03.
 */
class SingleValueOptions extends ArrayList<Byte> {
	private final DeviceController controller;
	
	SingleValueOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		add((byte) 0x03);
	}
}
