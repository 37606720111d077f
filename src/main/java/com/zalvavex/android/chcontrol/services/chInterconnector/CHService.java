/*
 * An Android service that owns the app's device networking: a UPnP manager, a network controller
 * with its device store, and a registry listener of discovered UPnP and Torlenia devices. It binds
 * each paired, ready device in the store to the registry device found at its address, provided
 * that device offers AVTransport. Renderer, status and registry events call updateBindings, which
 * waits out a short countdown after start and restarts a 10-second search loop while any paired,
 * ready device is unbound. Bind, unbind and status events reach registered listeners, and the
 * device list and accounts are saved on stop.
 */
package com.zalvavex.android.chcontrol.services.chInterconnector;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;
import com.zalvavex.android.chcontrol.upnp.BrowseController;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;

import torlenia.TorleniaDevice;
import torlenia.TorleniaError;
import torlenia.BrowsableService;

import app.player.config.Settings;

import device2.Device2;
import device2.ExtendedDevice;

import app.image.ImageLoader;

import app.network.NetworkController;
import app.network.UpnpManager;

import device3.DeviceManager;

import app.state.FirmwareUpdater;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.json.JSONObject;

public class CHService extends Service implements ChDeviceRegistryListener.ChDeviceListener, DeviceManager.Listener {
	public static final String TAG = CHService.class.getName();
	public TorleniaManager torleniaManager;

	/**
	 * Receives every status event forwarded from the device store and every notice sent by
	 * notifyBound and notifyUnbound.
	 */
	public interface OnCHDeviceListener {
		public void onDeviceEvent(final Device2 device, final int eventCode, final int componentId);
	}

	/**
	 * Returned from onBind, so clients in the same process reach this instance directly through
	 * getService.
	 */
	public class LocalBinder extends Binder {
		public CHService getService() {
			return CHService.this;
		}
	}

	/**
	 * A countdown in 100 ms ticks that delays the first binding pass after start; while counter is
	 * non-zero, renderer and status callbacks skip updateBindings.
	 */
	public class SearchTask implements Runnable {
		public volatile int counter = 0;

		public boolean isSearching() {
			return counter != 0;
		}

		@Override
		public void run() {
			if (counter > 0) {
				// With counter set to 3 by start, ticks at about 100, 200 and 300 ms take it to 2,
				// 1 and 0, and only the last tick posts the pass. A run with counter already at 0
				// does nothing.
				if (--counter > 0) {
					// Keep counting down
					handler.postDelayed(this, 100);
				} else {
					// Countdown finished: update the bindings on the main thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateBindings(true);
						}
					});
				}
			}
		}
	}

	public UpnpManager upnpService;
	public NetworkController chDevicesService;
	public BrowseController upnpDevices;
	public Settings preferences;
	public LocalBinder binder;
	/**
	 * The LinkedHashMap keeps registration order, which notifyListeners follows; adding the same
	 * listener twice leaves one entry.
	 */
	public Map<OnCHDeviceListener, Object> listeners;
	/**
	 * A partial wake lock, or null when no PowerManager is available; every acquire and release
	 * checks isHeld first.
	 */
	public PowerManager.WakeLock wakeLock;
	public Notification notification;
	public ImageLoader storage;
	public ChDeviceRegistryListener bindingManager;
	/**
	 * Keeps start from running twice and lets stop skip the teardown when start never ran.
	 */
	public boolean started;
	public SearchTask delayedSearch;
	/**
	 * Bound to the main looper, so every posted search and countdown step runs on the main thread.
	 */
	public Handler handler;
	/**
	 * Repeats a UPnP search every 10 s while some paired, ready device is unbound and a binding
	 * pass cannot fix it. The chain ends once everything is bound or no UPnP service exists. It
	 * passes false to updateBindings so that pass does not start this task again itself.
	 */
	public Runnable searchTask = new Runnable() {
		public void run() {
			Log.i(CHService.TAG, "(mSearchTask) UPNPService: " + (upnpService.getUpnpService() == null ? "no" : "yes") + " CHDevicesService: " + (chDevicesService == null ? "no" : "yes"));
			if (!isFullyBound() && !updateBindings(false) && upnpService.getUpnpService() != null) {
				upnpService.getUpnpService().getControlPoint().search();
				handler.postDelayed(searchTask, 10000);
			}
		}
	};

	public CHService() {
		binder = new LocalBinder();
		started = false;
		delayedSearch = new SearchTask();
		handler = new Handler(Looper.getMainLooper());
	}

	public String currentTimeString() {
		// Formats the stored device id in decimal; Locale.US keeps the digits ASCII. The result is
		// the id handed to TorleniaManager.
		return String.format(Locale.US, "%d", preferences.getDeviceId());
	}

	public UpnpManager getService() {
		return upnpService;
	}

	public TorleniaManager getTorleniaManager() {
		return torleniaManager;
	}

	public ChDeviceRegistryListener getBindingManager() {
		return bindingManager;
	}

	public ImageLoader getStorage() {
		return storage;
	}

	public NetworkController getDevicesService() {
		return chDevicesService;
	}

	/**
	 * The store lives inside chDevicesService, so this and getMediaRegistry work only after
	 * onCreate has built it.
	 */
	public DeviceManager getDeviceStore() {
		return chDevicesService.getStreamController();
	}

	public BrowseController getUpnpDevices() {
		return upnpDevices;
	}

	public FirmwareUpdater getMediaRegistry() {
		return chDevicesService.getScheduler();
	}

	public Settings getPreferences() {
		return preferences;
	}

	/**
	 * For each non-null embedded device not yet fully hydrated, runs a TorleniaHydrationTask with
	 * purge false against its ContentDirectory. This happens only when that service is browsable
	 * and has a Request action; other devices are skipped. Called from the RequestDirectory reply
	 * in loadTorleniaDevices.
	 */
	public void requestEmbeddedContentDirectories() {
		for (TorleniaDevice chDevice : torleniaManager.getRootDevice().getEmbeddedDevices()) {
			if (chDevice != null && !chDevice.isFullyHydrated()) {
				org.jupnp.model.meta.Service contentDirectory = chDevice.findService(new UDAServiceType("ContentDirectory"));
				if (contentDirectory instanceof BrowsableService && contentDirectory.getAction("Request") != null) {
					URI requestUri = ((BrowsableService) contentDirectory).getBrowseUri();
					TorleniaHydrationTask task = new TorleniaHydrationTask(this, contentDirectory, requestUri.toString(), false, chDevice);
					upnpService.getUpnpService().getControlPoint().execute(task);
				}
			}
		}
	}

	public boolean isStopped() {
		return !started;
	}

	public void addOnCHDeviceListener(final OnCHDeviceListener listener) {
		Log.i(TAG, "(addOnCHDeviceEvent) listener: " + listener);
		// Key and value are the same object. Removal deletes the key, so notifyListeners no longer
		// reaches it.
		listeners.put(listener, listener);
	}

	public void removeOnCHDeviceListener(final OnCHDeviceListener listener) {
		Log.i(TAG, "(removeOnCHDeviceEvent) listener: " + listener);
		listeners.remove(listener);
	}

	/**
	 * Writes the device store's status lines and the saved Torlenia accounts, then commits with
	 * save(); stop calls this even when the service never started.
	 */
	public void persistState() {
		preferences.setDeviceList(chDevicesService.getStreamController().buildStatusLines());
		preferences.setTorleniaAccounts(torleniaManager.saveAccounts());
		preferences.save();
	}

	/**
	 * Runs once until stop() clears `started`. Accounts are restored before loadTorleniaDevices
	 * reads the root device.
	 */
	public void start() {
		if (started)
			return;

		started = true;
		// Android wake locks are reference counted by default, so acquiring only when not held
		// lets the single release in stop free it.
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
		torleniaManager.restoreAccounts(preferences.getTorleniaAccounts());
		// Starts from an empty binding list; the Torlenia devices and the current registry devices
		// are added again below.
		bindingManager.clearDevices();
		upnpService.start();
		// The answers to the search just sent are bound together when the countdown ends.
		delayedSearch.counter = 3;
		handler.postDelayed(delayedSearch, 100);
		chDevicesService.start();
		loadTorleniaDevices();
		Log.i(TAG, "(start) CH size: " + chDevicesService.getStreamController().sortedDevices().size() + ", UPNP size: " + upnpService.getRegistry().getDevices().size());
		// The current registry devices are copied in before this service becomes the binding
		// listener and before the registry feeds events. The final updateBindings(true) then binds
		// against all of them in one pass.
		chDevicesService.getStreamController().setListener(this);
		for (Device<?, ?, ?> device : upnpService.getRegistry().getDevices()) {
			bindingManager.addDevice(device);
		}
		bindingManager.setListener(this);
		upnpService.getRegistry().addListener(bindingManager);
		updateBindings(true);
	}

	public void stop() {
		// Saving and the wake lock release happen on every call; the teardown below runs only
		// after a start.
		persistState();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if (started) {
			chDevicesService.getStreamController().flushAll();
			// Each bound ExtendedDevice is disconnected and unbound before the services stop, so
			// listeners see every binding end.
			for (Device2 device : chDevicesService.getStreamController().sortedDevices()) {
				if (device instanceof ExtendedDevice) {
					ExtendedDevice upnpDevice = (ExtendedDevice) device;
					Device<?, ?, ?> oldDevice = upnpDevice.getUpnpDevice().getDevice();
					// disconnect() is called only for a device that was bound, and listeners hear
					// about it only after the binding is cleared.
					if (oldDevice != null)
						upnpDevice.getUpnpDevice().disconnect();
					upnpDevice.getUpnpDevice().setDevice(null);
					if (oldDevice != null)
						notifyUnbound(upnpDevice);
				}
			}
			chDevicesService.stop(true);
			upnpService.stop(true);
			bindingManager.setListener(null);
			upnpService.getRegistry().removeListener(bindingManager);
			chDevicesService.getStreamController().setListener(null);
			// Drops any pending search or countdown step posted on this handler.
			handler.removeCallbacksAndMessages(null);
			started = false;
		}
	}

	/**
	 * Promotes the service to the foreground with notification id 1, declaring media playback as
	 * its type on Android 10 and later. Any exception is printed and swallowed, so the service
	 * keeps running in the background when promotion fails.
	 */
	public void startForegroundNotification() {
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			} else {
				this.startForeground(1, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (e instanceof ForegroundServiceStartNotAllowedException) {
					// app not in a valid state to start foreground service (e.g. started from bg)
				}
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters: preferences before torleniaManager (it needs the device id), and
		// everything before start(). start() runs here, so the service starts when bound, not only
		// when started.
		listeners = new LinkedHashMap<OnCHDeviceListener, Object>();
		upnpDevices = new BrowseController();
		storage = new ImageLoader(getApplicationContext());
		preferences = new Settings(PreferenceManager.getDefaultSharedPreferences(this));
		torleniaManager = new TorleniaManager(this.currentTimeString());
		bindingManager = new ChDeviceRegistryListener(this);
		upnpService = new UpnpManager(this);
		chDevicesService = new NetworkController(this);
		// Stays null when no PowerManager is returned; every wake lock use checks for null.
		wakeLock = null;
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null)
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "::lock");
		// Built before start(), so startForegroundNotification has it when onStartCommand arrives.
		notification = createForegroundNotification();
		start();
	}

	@Override
	public void onDestroy() {
		// stop saves state and unbinds devices before the image loader's recycleBitmaps runs.
		stop();
		storage.recycleBitmaps();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request promotes the service to the foreground; START_NOT_STICKY tells the
		// system not to recreate it after it is killed.
		startForegroundNotification();
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Ends the started state when the app's task is removed; onDestroy, and with it stop,
		// follows once no client stays bound.
		stopSelf();
	}

	@Override
	public void onRendererAdded(final String ip, final Device device) {
		Log.i(CHService.TAG, "(onRendererAdd) device: " + device + " ip: " + ip + " hydrated: " + device.isFullyHydrated());
		// Only a fully hydrated renderer triggers a pass, and none while the start countdown runs,
		// since the countdown ends with its own pass.
		if (device.isFullyHydrated() && !delayedSearch.isSearching()) {
			updateBindings(true);
		}
	}

	@Override
	public void onRendererRemoved(final String ip, final Device device) {
		Log.i(CHService.TAG, "(onRendererRemove) device: " + device + " ip: " + ip);
		if (!delayedSearch.isSearching()) {
			updateBindings(true);
		}
	}

	@Override
	public void onStatusChanged(final Device2 device, final int eventCode, final int componentId) {
		// The binding pass waits out the countdown, but listeners still hear every status event.
		if (!delayedSearch.isSearching()) {
			updateBindings(true);
		}
		notifyListeners(device, eventCode, componentId);
	}

	@Override
	public void onServerAdded(final String ip, final DeviceEntry server) {
		// Capability requests need the control point, so a server added while no UPnP service
		// exists gets none.
		if (upnpService.getUpnpService() != null) {
			server.requestSearchCapabilities(upnpService.getUpnpService().getControlPoint());
			server.requestSortCapabilities(upnpService.getUpnpService().getControlPoint());
		}
	}

	@Override
	public void onServerRemoved(final String ip, final DeviceEntry server) {
	}

	/**
	 * Adds the embedded Torlenia devices now, then asks the root's RequestDirectory; its reply
	 * triggers one content directory request per embedded device.
	 */
	public void loadTorleniaDevices() {
		TorleniaDevice rootDevice = torleniaManager.getRootDevice();
		for (TorleniaDevice chDevice : rootDevice.getEmbeddedDevices()) {
			if (chDevice != null) {
				bindingManager.addDevice(chDevice);
			}
		}
		org.jupnp.model.meta.Service contentDirectory = rootDevice.findService(new UDAServiceType("RequestDirectory"));
		// Without a browsable RequestDirectory that has a Request action, nothing is sent and the
		// embedded devices are never hydrated from here.
		if (contentDirectory instanceof BrowsableService && contentDirectory.getAction("Request") != null) {
			URI requestUri = ((BrowsableService) contentDirectory).getBrowseUri();
			ServiceRequest task = new ServiceRequest(contentDirectory, requestUri.toString()) {
				@Override
				public void reportError(ActionInvocation invocation, TorleniaError error, String failure) {
					Log.e(CLASS_NAME, "(fillTorleniaDevices) Can't retrieve: " + failure);
				}

				@Override
				public Boolean onResponse(ActionInvocation invocation, JSONObject serviceCollection, long requestId) {
					requestEmbeddedContentDirectories();
					return true;
				}
			};
			// Relies on the UPnP service that upnpService.start() creates; start() calls that
			// before loadTorleniaDevices.
			upnpService.getUpnpService().getControlPoint().execute(task);
		}
	}

	public final void notifyListeners(final Device2 upnpDevice, final int eventCode, final int componentId) {
		// Iterates a snapshot, so a listener may add or remove listeners during its callback
		// without a ConcurrentModificationException.
		ArrayList<Object> copy = new ArrayList<Object>(listeners.values());
		for (Object listener : copy) {
			OnCHDeviceListener eventListener = (OnCHDeviceListener) listener;
			if (eventListener != null) {
				eventListener.onDeviceEvent(upnpDevice, eventCode, componentId);
			}
		}
	}

	public final void notifyBound(final ExtendedDevice chDevice) {
		notifyListeners(chDevice, 268435456, -1);
	}

	/**
	 * Sends the same event code and componentId -1 as notifyBound; every caller changes the
	 * binding first, so listeners read the new state from the device.
	 */
	public final void notifyUnbound(final ExtendedDevice chDevice) {
		notifyListeners(chDevice, 268435456, -1);
	}

	/**
	 * Matches each paired ExtendedDevice in the store to the registry device at its address and
	 * returns whether all paired, ready devices are bound. Without a UPnP service every binding is
	 * cleared. Otherwise a ready device binds to a hydrated match that offers AVTransport while
	 * retries are not exhausted. A match without AVTransport, or one not yet hydrated, costs a
	 * retry; once retries are exhausted the match is removed from the registry.
	 */
	public final boolean updateBindings(final boolean startSearch) {
		if (upnpService.getUpnpService() == null) {
			for (Device2 device : getDeviceStore().sortedDevices()) {
				if (device instanceof ExtendedDevice) {
					ExtendedDevice chDevice = (ExtendedDevice) device;
					if (chDevice.isPaired()) {
						// Only devices still holding a service or a bound device are reset and
						// reported, so repeated passes send no duplicate unbind events.
						if (chDevice.getUpnpDevice().getUpnpService() != null || chDevice.getUpnpDevice().getDevice() != null) {
							chDevice.getUpnpDevice().disconnect();
							chDevice.getUpnpDevice().setDevice(null);
							chDevice.getUpnpDevice().setUpnpService(null);
							notifyUnbound(chDevice);
						}
					}
				}
			}
		} else {
			for (Device2 device : getDeviceStore().sortedDevices()) {
				if (device instanceof ExtendedDevice) {
					ExtendedDevice chDevice = (ExtendedDevice) device;
					if (chDevice.isPaired()) {
						Device oldBoundDevice = chDevice.getUpnpDevice().getDevice();
						// Looked up fresh on every pass; null when no registry device has this
						// address.
						Device newRemoteDevice = bindingManager.findDeviceByAddress(chDevice.getInetAddress());
						// Only devices that are ready get bound
						if (chDevice.isReady()) {
							chDevice.getUpnpDevice().setUpnpService(upnpService.getUpnpService());
							if (newRemoteDevice != null && newRemoteDevice.isFullyHydrated() && !chDevice.getUpnpDevice().isExhausted()) {
								if (newRemoteDevice.findService(new UDAServiceType("AVTransport")) == null) {
									Log.e(TAG, "(updateBindings) Potential device but no service ?????");
									chDevice.getUpnpDevice().decrementRetries();
								} else {
									// Bind to the found device when it changed
									if (!newRemoteDevice.equals(oldBoundDevice)) {
										chDevice.getUpnpDevice().setDevice(newRemoteDevice);
										notifyBound(chDevice);
									}
									// Runs only while the browser helper has no base dir, so
									// setting the files directory, loadLatest and refreshPlaylist
									// happen once per helper.
									if (!chDevice.getUpnpDevice().getBrowserHelper().hasBaseDir()) {
										chDevice.getUpnpDevice().getBrowserHelper().setBaseDir(getFilesDir().getAbsolutePath());
										chDevice.getUpnpDevice().getBrowserHelper().loadLatest();
										chDevice.getUpnpDevice().getConnector().refreshPlaylist();
									}
								}
							} else {
								if (newRemoteDevice == null) {
									if (oldBoundDevice != null)
										chDevice.getUpnpDevice().disconnect();
									chDevice.getUpnpDevice().setDevice(null);
									if (oldBoundDevice != null)
										notifyUnbound(chDevice);
								} else {
									// Reached when the match is not hydrated or retries are
									// exhausted; the cast requires the match to be a RemoteDevice.
									if (chDevice.getUpnpDevice().isExhausted()) {
										if (upnpService.getUpnpService() != null && upnpService.getUpnpService().getRegistry() != null)
											upnpService.getUpnpService().getRegistry().removeDevice((RemoteDevice) newRemoteDevice);
									} else {
										chDevice.getUpnpDevice().decrementRetries();
									}
								}
							}
						} else if (oldBoundDevice != null) {
							// A device that is no longer ready loses its binding even while its
							// registry match is still present.
							chDevice.getUpnpDevice().disconnect();
							chDevice.getUpnpDevice().setDevice(null);
							notifyUnbound(chDevice);
						}
					}
				}
			}
		}
		// Clears any pending search so at most one chain is queued; with startSearch false the
		// caller, searchTask itself, decides whether to search again.
		handler.removeCallbacks(searchTask);
		if (!isFullyBound()) {
			if (startSearch)
				searchTask.run();
			return false;
		}
		return true;
	}

	/**
	 * Ignores unpaired and not-ready devices and anything that is not an ExtendedDevice, so an
	 * empty store counts as fully bound.
	 */
	public final boolean isFullyBound() {
		for (Device2 device : getDeviceStore().sortedDevices()) {
			if (device instanceof ExtendedDevice) {
				ExtendedDevice extended = (ExtendedDevice) device;
				if (extended.getUpnpDevice().getDevice() == null && extended.isReady() && extended.isPaired()) {
					return false;
				}
			}
		}
		return true;
	}

	public final Notification createForegroundNotification() {
		Intent notificationIntent = new Intent(this, CHControl.class);
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
		// notification opens CHControl.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = new NotificationChannel("CHCONTROL SERVICE CHANNEL", "AuroraControl Service notifications channel", NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setDescription("AuroraControl Service channel");
		notificationChannel.setSound(null, null);
		// Creating a channel whose id already exists keeps the user's settings for it, so each
		// onCreate leaves them as they are.
		notificationManager.createNotificationChannel(notificationChannel);
		return new Notification.Builder(this, "CHCONTROL SERVICE CHANNEL").setContentTitle("Aurora Service").setContentText("Companion service at work").setContentIntent(pendingIntent).setSmallIcon(R.drawable.app_logo_off).setTicker("Aurora ").build();
	}
}
