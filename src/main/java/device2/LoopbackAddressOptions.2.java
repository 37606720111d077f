package device2;

import android.util.Pair;

import java.net.InetAddress;
import java.util.ArrayList;

class LoopbackAddressOptions extends ArrayList<Pair<InetAddress, Byte>> {
	private final DeviceController controller;
	
	LoopbackAddressOptions(final DeviceController controller) {
		super();
		
		this.controller = controller;
		
		// getLoopbackAddress needs no name lookup, so building this list does no network I/O.
		final InetAddress loopbackIpAddress = InetAddress.getLoopbackAddress();
		
		add(new Pair<>(loopbackIpAddress, (byte) 0));
	}
}
