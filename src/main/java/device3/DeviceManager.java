/*
 * Keeps the registry of known devices and turns network traffic into registry changes.
 * handlePacket finds the sender by address or identifier; it then registers, replaces or updates
 * the device from the parsed packet and reports the resulting change flags through notifyListener.
 * A StatusPoller started in the constructor keeps posting removeExpired. buildStatusLines and
 * loadStatus turn the registry into indexed key=value lines and back again. onData handles two
 * commands locally and forwards device data to the DiscoveryService sink, and restart tears down
 * both the poller and the registry.
 */
package device3;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executor;

import app.network.NetworkController;
import app.network2.DiscoveryService;
import app.network2.Packet;
import app.player.config.Settings;

import device2.DataListener;
import device2.Device2;
import device2.ExtendedDevice;
import device2.NetworkDevice;
import device2.ProductModel;

/**
 * Registry of devices keyed by getIdentifier. Listener callbacks are always posted to the main thread.
 */
public class DeviceManager implements DataListener {
	/**
	 * index receives the flag word from parseMessage, or a fixed flag word from the removal and
	 * clearing paths, which pass -1 as event.
	 */
	public interface Listener {
		void onStatusChanged(Device2 device, int index, int event);
	}

	public static final String TAG = "q.c";
	public Listener listener = null;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public NetworkController provider;
	/**
	 * Entries are put by addDevice under getIdentifier and dropped by removeDevice; every loop
	 * over the values skips null entries.
	 */
	public final Map<String, Device2> devices = new HashMap<String, Device2>();

	/** Description text for debug and restore */
	public Set<String> statusLines = new HashSet<String>();

	/**
	 * Active devices sort first; ties fall to type, then name, then identifier.
	 */
	public final Comparator<Device2> deviceOrder = (a, b) -> {
		if (a.isActive() && !b.isActive())
			return -1;
		else if (!a.isActive() && b.isActive())
			return 1;

		int order = a.getType().compareTo(b.getType());
		if (order != 0)
			return order;

		order = a.getName().compareTo(b.getName());
		if (order != 0)
			return order;

		order = a.getIdentifier().compareTo(b.getIdentifier());
		if (order != 0)
			return order;

		return 1;
	};
	/**
	 * Set to null by restart; buildStatusLines rebuilds its lines only while this is non-null.
	 */
	public StatusPoller statusThread;

	public DeviceManager(Executor executor, NetworkController provider) {
		this.provider = provider;
		statusThread = createStatusThread();
		if (statusThread != null) {
			// The executor runs the poller's loop, which keeps posting removeExpired to the main
			// thread until it is stopped.
			executor.execute(statusThread);
		}
	}

	public void resetAll() {
		for (Entry<String, Device2> x : devices.entrySet()) {
			Device2 y = x.getValue();
			if (y == null)
				continue;
			// Only inactive devices are told they disconnected; active ones are left as they are.
			if (!y.isActive()) {
				y.onDisconnect();
			}
		}

	}

	/**
	 * Selects only the specified device.
	 *
	 * @return true if the device was not selected before
	 */
	public boolean selectOnly(Device2 target) {
		boolean result = false;
		// Read before the loop clears every mark, so the result reflects the prior state; a null
		// target just clears all marks and returns false.
		if (target != null && !target.isMarked()) {
			result = true;
		}

		for (Entry<String, Device2> x : devices.entrySet()) {
			Device2 y = x.getValue();

			if (y == null)
				continue;

			y.setMarked(false);
		}

		// The target is marked even if it is not in the registry.
		if (target != null) {
			target.setMarked(true);
		}

		return result;
	}

	/**
	 * Builds the status thread.
	 */
	public StatusPoller createStatusThread() {
		// The poller waits 2000 ms between posts.
		return new StatusPoller(this, 2000);
	}

	/**
	 * Stops the status thread, saves the status lines and removes all devices.
	 */
	public synchronized void restart() {
		// stop only sets a flag, so the loop ends after its current sleep.
		if (statusThread != null)
			statusThread.stop();
		statusThread = null;

		statusLines = buildStatusLines();

		// Both passes are silent: removeAllDevices drops NetworkDevice entries and clears the
		// state of the rest, then removeEverything removes whatever is still registered.
		removeAllDevices(true); // disconnect devices
		removeEverything(true); // disconnect devices
	}

	/**
	 * Handles a packet received from the network.
	 *
	 * @param response
	 *            Received packet.
	 * @param als
	 *            Device built from the packet, registered for new devices.
	 * @param restrictType
	 *            Look the device up by address instead of by identifier.
	 */
	public synchronized void handlePacket(Packet response, Device2 als, boolean restrictType) {
		if (response == null)
			return;

		// Received Packet.
		int row = response.getCmd(),
				payload = response.getPayload() != null ? response.getPayload().length : 0,
				param = payload > 0 ? response.getPayload()[0] : 0, whole = payload > 1 ? response.getPayload()[1] : 0,
				local;
		// first holds the change flags, and second holds the event value passed on to the
		// listener.
		Pair<Integer, Integer> result = null;
		// restrictType selects lookup by address; otherwise the packet text is compared with
		// getIdentifier.
		Device2 dev = restrictType ? findByAddress(response.getAddress()) : findById(response.getText());

		// Command 0 is the only path that can register als; every other command only updates a
		// device that is already known.
		switch (row) {
		case 0:
			if (als == null)
				return;
			// A device built with a last code of -1 is ignored.
			if (als.getLastCode() == -1) {
				return;
			}
			// getSequence carries the room checked by matchesType; a mismatch also drops the known
			// device.
			if (!matchesType(response.getSequence())) {
				// device type is not compatible.
				if (dev != null) {
					remove(dev);
				}
				return;
			}
			if (dev == null) {
				result = als.parseMessage(response, 0);
				addDevice(als);
				// Flag 0x0020 from a newly registered device triggers a heartbeat.
				if (result != null && 0 != (0x0020 & result.first)) {
					getSink().sendHeartbeat();
				}
			} else if (!dev.equals(als)) {
				result = als.parseMessage(response, 0);
				remove(dev);
				addDevice(als);
			} else {
				result = dev.parseMessage(response, 0);
				als = dev;
			}
			break;
		default:
			if (row == 3 && !restrictType) {
				Log.i(TAG, "Config from : " + response.getAddress());
			}
			if (dev == null)
				return;
			if (!matchesType(response.getSequence()))
				return;

			// Mode 1 marks a packet matched by address, and 0 one matched by identifier.
			result = dev.parseMessage(response, restrictType ? 1 : 0);
			als = dev;
			break;
		}

		// Everything Else.
		if (result != null) {
			// Any non-null result refreshes the device's timestamp, even when no flags are set.
			als.refreshTimestamp();
			// Bit 0x0040 triggers onUpdate and is stripped before notifying: a first of 0x60 calls
			// onUpdate and then notifies with 0x20, while 0x40 alone calls onUpdate and notifies
			// nothing.
			local = 0x0040 & result.first;
			if (0 != local) {
				als.onUpdate();
				result = new Pair<>(result.first & ~0x0040, result.second);
			}
			local = result.first;
			if (0 != local) {
				notifyListener(als, result.first, result.second);
			}
		}
	}

	public void notifyListener(Device2 device, int index, int event) {
		// A fresh main-looper Handler is used on each call; listener is read when the post runs,
		// so clearing it first drops pending callbacks.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onStatusChanged(device, index, event);
		});
	}

	public boolean isDownloading(Device2 device) {
		// With no device given, returns true when any registered app.state.Device2 is in
		// DOWNLOAD_DONE; otherwise only the given device is checked.
		if (device == null) {
			for (Entry<String, Device2> x : devices.entrySet()) {
				Device2 y = x.getValue();
				if (y instanceof app.state.Device2) {
					app.state.Device2 a = (app.state.Device2) y;
					if (a.getDownloadState() == app.state.Device2.CheckState.DOWNLOAD_DONE) {
						return true;
					}
				}
			}
		} else if (device instanceof app.state.Device2) {
			app.state.Device2 a = (app.state.Device2) device;
			if (a.getDownloadState() == app.state.Device2.CheckState.DOWNLOAD_DONE) {
				return true;
			}
		}
		return false;
	}

	public void loadStatus(Set<String> lines, int restrictType) {
		// The registry is emptied silently, even when lines is null.
		removeEverything(true); // disconnect devices

		if (lines == null)
			return;
		String line, part;
		String[] pair;
		Map<String, String> properties = new HashMap<String, String>();

		for (Iterator<String> i = lines.iterator(); i.hasNext();) {
			line = i.next();
			// Splits at the first '=', so a value may contain '='; lines without one are ignored,
			// and a repeated key keeps whichever value the set yields last.
			pair = line.split("=", 2);
			if (pair.length == 2) {
				properties.put(pair[0], pair[1]);
			}
		}
		part = properties.get("Version");
		int recordVersion = Settings.parseIntOr(part, -1);
		// Only a version of exactly 0 loads any devices.
		if (recordVersion < 0 || recordVersion > 0)
			return;
		// Count bounds the index scan; indexes without a MAC entry are skipped.
		int size = Settings.parseIntOr(properties.get("Count"), 0);

		String mac, type, name;
		boolean selected, upnpEnabled;
		int roomZone = 0;

		boolean gapless = true;
		boolean found = false;
		for (int i = 0; i < size; ++i) {
			mac = properties.get(String.format(Locale.US, "MAC%d", i));
			if (mac == null)
				continue;

			ProductModel dmt = ProductModel.D10;

			type = properties.get(String.format(Locale.US, "Type%d", i));
			// A numeric Type is a product code and anything else is a product name; an unknown
			// product skips the index.
			if (TextUtils.isDigitsOnly(type)) {
				dmt = ProductModel.fromCode(Settings.parseIntRadix(type, 10, ProductModel.UNKNOWN.getCode()));
			} else {
				dmt = ProductModel.fromName(type);
			}

			if (dmt == ProductModel.UNKNOWN)
				continue;

			name = properties.get(String.format(Locale.US, "Name%d", i));
			if (name == null) {
				name = dmt.name();
			}
			selected = Settings
					.parseBoolean(properties.get(String.format(Locale.US, "Selected%d", i)));
			// Once a loaded device is selected, later ones load unselected, so at most one mark is
			// kept.
			if (found) {
				selected = false;
			}

			part = properties.get(String.format(Locale.US, "UPNPEnabled%d", i));
			// A missing UPNPEnabled, FirmwareUpgraderEnabled or UPNPGapless entry defaults to
			// true.
			upnpEnabled = part != null ? Settings.parseBoolean(part) : true;

			long firmwareEventTime = 0, latestFirmwareEventTime = 0;

			part = properties.get(String.format(Locale.US, "FirmwareEventTime%d", i));
			if (part != null) {
				// An unparsable time falls back to the current time; a missing one stays 0.
				firmwareEventTime = Settings.parseLongOr(part, new Date().getTime());
			}

			part = properties.get(String.format(Locale.US, "FirmwareLatestEventTime%d", i));
			if (part != null) {
				latestFirmwareEventTime = Settings.parseLongOr(part, new Date().getTime());
			}

			part = properties.get(String.format(Locale.US, "FirmwareUpgraderEnabled%d", i));
			boolean firmwareIsEnabled = part != null ? Settings.parseBoolean(part) : true;

			part = properties.get(String.format(Locale.US, "UPNPGapless%d", i));
			gapless = part != null ? Settings.parseBoolean(part) : true;

			roomZone = Settings.parseIntOr(properties.get(String.format(Locale.US, "Room%d", i)), 0);

			Device2 dev = dmt.createDevice(mac);
			if (dev != null) {
				dev.setName(name);
				dev.setMarked(selected);
				dev.setFlags(roomZone);
				if (dev instanceof ExtendedDevice) {
					((ExtendedDevice) dev).setEnabled(upnpEnabled);
					((ExtendedDevice) dev).setAvailable(gapless);
				}

				if (dev instanceof app.state.Device2) {
					app.state.Device2 playerDevice = (app.state.Device2) dev;

					playerDevice.setUpgraderEnabled(firmwareIsEnabled);
					playerDevice.setEventTime(firmwareEventTime);
					playerDevice.setLatestEventTime(latestFirmwareEventTime);
				}

				// restrictType 7 loads every room; otherwise a device loads only when its Room
				// equals restrictType, so Room0=3 loads under 3 but not under 2.
				if (restrictType == 7) {
					// No restrictions!
				} else if (dev.getFlags() != restrictType)
					continue;

				found |= dev.isMarked();
				addDevice(dev);
			}
		}
	}

	public Settings getConfig() {
		return provider.getSettings();
	}

	public DiscoveryService getSink() {
		return provider.getSessionManager();
	}

	/**
	 * Finds the first selected device.
	 */
	public Device2 findSelected() {
		// HashMap order is unspecified, so when several devices are marked, which one is returned
		// is arbitrary.
		Device2 result = null;
		for (Entry<String, Device2> x : devices.entrySet()) {
			Device2 y = x.getValue();

			if (y == null)
				continue;

			if (y.isMarked()) {
				result = y;
				break;
			}
		}
		return result;
	}

	/**
	 * Scans the values comparing getIdentifier with text; a null text matches nothing.
	 */
	public synchronized Device2 findById(String text) {
		for (Entry<String, Device2> x : devices.entrySet()) {
			Device2 y = x.getValue();

			if (y == null)
				continue;

			if (y.getIdentifier().equals(text)) {
				return y;
			}
		}
		return null;
	}

	/**
	 * Returns the first device whose getInetAddress equals address, in unspecified map order.
	 */
	public synchronized Device2 findByAddress(InetAddress address) {
		for (Entry<String, Device2> x : devices.entrySet()) {
			Device2 y = x.getValue();

			if (y == null)
				continue;

			if (y.getInetAddress().equals(address)) {
				return y;
			}
		}
		return null;
	}

	public synchronized List<Device2> sortedDevices() {
		// A sorted, unmodifiable snapshot; later registry changes do not show in it.
		List<Device2> sorted = new ArrayList<Device2>(devices.values());
		sorted.sort(deviceOrder);
		return Collections.unmodifiableList(sorted);
	}

	public synchronized boolean contains(Device2 dev) {
		if (dev == null)
			return false;
		// Membership is decided by identifier, not by instance.
		return null != findById(dev.getIdentifier());
	}

	public final boolean matchesType(int typeFlag) {
		// A configured room of 7 accepts every room; with no config nothing matches.
		if (getConfig() != null) {
			// With room 3 configured, a typeFlag of 3 matches and 5 does not.
			return getConfig().getDeviceServiceRoom() == 7
					|| typeFlag == getConfig().getDeviceServiceRoom();
		}
		return false;
	}

	public synchronized void removeExpired() {
		if (devices.isEmpty())
			return;

		// Expired devices are collected first because remove changes the map being iterated.
		Map<String, Device2> expiredDevices = new HashMap<String, Device2>();
		for (Entry<String, Device2> e : devices.entrySet()) {
			Device2 device = e.getValue();
			if (device == null)
				continue;
			// Only active devices that report isStale expire.
			if (device.isActive()) {
				if (device.isStale())
					expiredDevices.put(e.getKey(), device);
			}
		}

		for (Device2 device : expiredDevices.values()) {
			Log.v(TAG, "Removing expired: " + device);
			// NetworkDevice entries leave the registry; the others stay registered, with their
			// state cleared and the listener notified.
			if (device instanceof NetworkDevice) {
				remove(device);
				continue;
			}

			device.clearState();
			notifyListener(device, 32, -1);
		}
	}

	/**
	 * Removes a device and notifies the listener.
	 *
	 * @return whether the device was removed
	 */
	public synchronized boolean remove(Device2 device) {

		// Not silent, so the listener is notified whenever the device is found registered.
		return removeDevice(device, false);
	}

	public synchronized boolean disconnect(Device2 device, boolean silent) {

		// Special case of device removal
		if (device instanceof NetworkDevice)
			return removeDevice(device, silent);
		if (device != null) {
			// Re-resolved by identifier; an unregistered device returns false.
			device = findById(device.getIdentifier());
			if (device == null)
				return false;
			boolean activated = device.clearState();
			// Notifies unless silent; a silent call still notifies when clearState returns true.
			if (!silent || activated) {
				notifyListener(device, 32, -1);
			}
		}
		// A null device counts as success.
		return true;
	}

	public synchronized void clearAll() {
		removeAllDevices(false);
	}

	public synchronized void removeAllDevices(boolean silent) {
		// Copied first, since disconnect can remove NetworkDevice entries from the map.
		List<Device2> list = new ArrayList<Device2>(devices.values());
		for (Device2 device : list) {
			disconnect(device, silent);
		}
	}

	/**
	 * Removes a registered device; the listener is notified unless silent.
	 */
	public synchronized boolean removeDevice(Device2 device, boolean silent) {
		if (device == null) {
			// technically succeeded
			return true;
		}

		// The registered instance is cleared and removed, but the listener is handed the argument
		// that was passed in.
		Device2 registered = findById(device.getIdentifier());
		if (registered == null)
			return false;

		registered.clearState();

		if (!silent) {
			notifyListener(device, 536870944, -1);
		}

		// Passes null where addDevice passed this manager.
		registered.applyPacket(null);

		// The two-argument remove deletes the entry only while it still maps to this instance, and
		// returns whether it did.
		return devices.remove(registered.getIdentifier(), registered);
	}

	public synchronized void removeEverything(boolean silent) {
		// Copied so removeDevice can delete entries during the loop.
		List<Device2> list = new ArrayList<Device2>(devices.values());
		if (list.isEmpty())
			return;
		for (Device2 device : list) {
			removeDevice(device, silent);
		}
	}

	public synchronized boolean addDevice(Device2 dev) {
		if (dev == null)
			return false;

		Device2 dev2 = findById(dev.getIdentifier());
		// A duplicate identifier is not replaced: the first instance stays, an inactive one
		// triggers a notification, and the call still returns true.
		if (dev2 != null) {
			if (!dev2.isActive()) {
				notifyListener(dev2, 268435455, -1);
			}
			Log.v(TAG, "Ignoring addition, device already registered: " + dev);
			return true;
		}

		// success by default
		devices.put(dev.getIdentifier(), dev);
		// The new device receives this manager before the listener hears of it.
		dev.applyPacket(this);

		notifyListener(dev, 1342177279, -1);
		return true;
	}

	public void flushAll() {
		for (Entry<String, Device2> x : devices.entrySet()) {
			Device2 y = x.getValue();
			// Only active devices are resumed.
			if (y == null || !y.isActive())
				continue;
			y.onResume();
		}
	}

	public void pollAll(boolean initialInterval) {

		List<Device2> list = new ArrayList<Device2>();
		for (Entry<String, Device2> x : devices.entrySet()) {
			Device2 y = x.getValue();
			if (y == null || !y.isActive())
				continue;

			// Flagged active devices are stopped or paused in this first pass; the rest are
			// collected and handled the same way afterwards, after isActive is checked again.
			if (y.isFlagged()) {
				if (isDownloading(y)) {
					y.onStop();
				} else {
					y.onPause();
				}
			} else {
				list.add(y);
			}
		}

		for (Object y : list) {
			if (((Device2) y).isActive()) {
				// onStop when isDownloading reports true, otherwise onPause.
				if (isDownloading((Device2) y)) {
					((Device2) y).onStop();
				} else {
					((Device2) y).onPause();
				}
			}
		}
	}

	/**
	 * Builds the status lines describing the registered devices while the
	 * status thread is running, and returns the last built lines.
	 */
	public Set<String> buildStatusLines() {
		// Without a running poller, the last saved lines are returned unchanged.
		if (statusThread != null) {
			List<Device2> all = sortedDevices();
			Set<String> coded = new HashSet<String>();
			coded.add(String.format(Locale.US, "Version=%d", 0));
			coded.add(String.format(Locale.US, "Count=%d", all.size()));
			int c = 0;
			for (Device2 x : all) {
				// NetworkDevice entries are not written but still use an index: sorted [A,
				// network, B] gives Count=3, MAC0=A and MAC2=B, and loadStatus skips index 1.
				if (x instanceof NetworkDevice) {
					c++;
					continue;
				}

				coded.add(String.format(Locale.US, "MAC%d=%s", c, x.getIdentifier()));
				coded.add(String.format(Locale.US, "Type%d=%d", c, x.getType().getCode()));

				if (x.getName() != null)
					coded.add(String.format(Locale.US, "Name%d=%s", c, x.getName()));

				coded.add(String.format(Locale.US, "Selected%d=%b", c, x.isMarked()));

				coded.add(String.format(Locale.US, "Room%d=%d", c, x.getFlags()));

				if (x instanceof ExtendedDevice) {
					ExtendedDevice y = (ExtendedDevice) x;
					// UPNP entries are written only for secure devices; loadStatus defaults both
					// to true when they are absent.
					if (y.isSecure()) {
						coded.add(String.format(Locale.US, "UPNPEnabled%d=%b", c, y.isAvailable()));
						coded.add(String.format(Locale.US, "UPNPGapless%d=%b", c, y.isEnabledNow()));
					}
				}

				if (x instanceof app.state.Device2) {
					app.state.Device2 y = (app.state.Device2) x;

					long firmwareEventTime, latestFirmwareEventTime;
					// In DOWNLOAD_DONE or CHECK_DONE, both times are saved as 0.
					if (y.getDownloadState() == app.state.Device2.CheckState.DOWNLOAD_DONE || y.getDownloadState() == app.state.Device2.CheckState.CHECK_DONE) {
						// no changes
						firmwareEventTime = latestFirmwareEventTime = 0;
					} else {
						firmwareEventTime = y.getEventTime();
						latestFirmwareEventTime = y.getLatestEventTime();
					}

					boolean firmwareIsEnabled = y.isUpgraderEnabled();
					if (!firmwareIsEnabled) {
						Log.w(TAG, "Saved firmwareIsEnabled cannot be false, because we don't implement the user GUI yet: " + x);
						firmwareIsEnabled = true;
					}

					coded.add(String.format(Locale.US, "FirmwareUpgraderEnabled%d=%b", c, firmwareIsEnabled));
					coded.add(String.format(Locale.US, "FirmwareEventTime%d=%d", c, firmwareEventTime));
					coded.add(String.format(Locale.US, "FirmwareLatestEventTime%d=%d", c, latestFirmwareEventTime));
				}
				c++;
			}
			// Lines go into a set, so their order is not kept; loadStatus relies only on the
			// indexed keys.
			statusLines = coded;
		}

		return statusLines;
	}

	@Override
	public void onData(int flags, Device2 device, int cmd, byte[] buff) {
		// Data is dropped entirely while the sink is not running.
		if (!getSink().isRunning())
			return;

		// ix0 and ix1 hold signed byte values, and a missing byte gives 0.
		int payload = ((buff != null) ? buff.length : 0), ix0 = payload > 0 ? buff[0] : 0,
				ix1 = payload > 1 ? buff[1] : 0,
				last = 0;
		if (cmd == 65535) {
			if (payload <= 0) {
				// An empty payload sets ix0 to -1 so it cannot match 0 or 1.
				ix0 = -1;
			}
			// For an ExtendedDevice, a first byte of 0 or 1 clears its state and notifies only if
			// clearState returned true; the command is still forwarded.
			if (device instanceof ExtendedDevice && (ix0 == 0 || ix0 == 1)) {
				if (device.clearState()) {
					notifyListener(device, 32, -1);
				}
			}
		} else if (cmd == 17) {
			// An empty payload counts as 1; a first byte of 0 broadcasts the identifier instead of
			// sending, so cmd 17 with {0} is broadcast and with {} is sent.
			if ((payload <= 0 ? 1 : ix0) == 0) {
				getSink().broadcastMessage(device.getIdentifier());
				last = 1;
			}
		}

		// Every command not handled by the broadcast is forwarded to the sink.
		if (last == 0) {
			getSink().sendSimpleMessage(flags, device, cmd, buff);
		}
	}

}
