/*
 * Builds the pager's tab list for the selected device session and turns each tab's string key back
 * into a fragment. updateSession stores the session, rebuildItems fills items with one key per tab
 * by checking service binding, Wi-Fi, selection, readiness and then the session's runtime type,
 * and updateItems makes the pager's pages match that list. Each key is made by buildKey from an
 * int code packed by encodeKey plus session fields, and createPage splits it on colons to choose a
 * message, offline, status, queue, library or settings fragment. setPrimaryItem hands the visible
 * fragment to CHControl as its back handler.
 */
package app.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.views.ControlDeviceFragmentBase;
import com.zalvavex.android.chcontrol.views.DeviceFragment2;
import com.zalvavex.android.chcontrol.views.DeviceFragment4;
import com.zalvavex.android.chcontrol.views.DeviceFragmentBase;
import com.zalvavex.android.chcontrol.views.DeviceFragmentBase2;
import com.zalvavex.android.chcontrol.views.DeviceViewBase;
import com.zalvavex.android.chcontrol.views.PageView0;
import com.zalvavex.android.chcontrol.views.PlayerFragment;
import com.zalvavex.android.chcontrol.views.Type259AndUpFragment;
import com.zalvavex.android.chcontrol.views.Type259Fragment;
import com.zalvavex.android.chcontrol.views.UpnpLibraryFragment;

import java.util.ArrayList;
import java.util.List;

import device2.AmplifierDevice;
import device2.AmplifierDevice2;
import device2.AmplifierDevice3;
import device2.AudioDevice;
import device2.AudioDevice2;
import device2.Device2;
import device2.Device3;
import device2.Device4;
import device2.DeviceController;
import device2.DeviceController2;
import device2.DeviceController3;
import device2.DeviceController4;
import device2.DeviceSettings;
import device2.DeviceSettings3;
import device2.M10Device;
import device2.ChDevice;
import device2.P10Device;
import device2.P1Device;
import device2.PlayerDevice;
import device2.ReadinessExemptDevice;
import device2.TrackerDevice;
import device2.TrackerDevice2;

import playlist2.BackHandler;

import app.network.NetworkController;

import pager.PagerBase;

import ui.device.BaseDeviceFragment;
import ui.device.DeviceControlFragment;
import ui.device.DeviceFragment;
import ui.device.DeviceFragment3;
import ui.device.DeviceMessageFragment;
import ui.device.DeviceOfflineFragment;
import ui.device.RendererPlaylistFragment;
import ui.device.SettingsFragment;
import ui.device.StreamingFragment;
import ui.device.T1DeviceFragment;

import tabs.TabItem;
import tabs.TabItemImpl;

public class PagerAdapter extends PagerBase {

	/**
	 * Group 1 codes stand for whole-pager states rather than device pages; rebuildItems shows
	 * exactly one tab carrying one of them. Example: STATE_EMPTY is (1 << 16) | 2 = 65538, and
	 * STATE_NONE is 65536.
	 */
	public static final int STATE_NONE = encodeKey(1, 0);
	public static final int STATE_NO_WIFI = encodeKey(1, 1);
	public static final int STATE_EMPTY = encodeKey(1, 2);
	public static final int STATE_NOT_SELECTED = encodeKey(1, 3);
	public static final int STATE_OFFLINE = encodeKey(1, 10);
	public static final int STATE_PREPARING = encodeKey(1, 11);
	public static final int STATE_WAITING_CONFIRM = encodeKey(1, 12);
	public static final int STATE_UNKNOWN = encodeKey(1, 13);
	/**
	 * Device page codes: the group picks the session kind and the low index the tab. Index 0 is
	 * the status page, which rebuildItems keys with the session's last code, and each group's
	 * settings tab uses the largest index of that group. Example: STREAMING_0 is 33 << 16 =
	 * 2162688.
	 */
	public static final int STREAMING_0 = encodeKey(33, 0);
	public static final int STREAMING_1 = encodeKey(33, 1);
	public static final int STREAMING_2 = encodeKey(33, 2);
	public static final int STREAMING_3 = encodeKey(33, 3);
	public static final int STREAMING_4 = encodeKey(33, 4);
	public static final int STREAMING_5 = encodeKey(33, 5);
	public static final int PLAYING_0 = encodeKey(36, 0);
	public static final int PLAYING_3 = encodeKey(36, 3);
	public static final int PLAYING_4 = encodeKey(36, 4);
	public static final int PLAYING_5 = encodeKey(36, 5);
	public static final int QUEUE_0 = encodeKey(34, 0);
	public static final int QUEUE_1 = encodeKey(34, 1);
	public static final int QUEUE_2 = encodeKey(34, 2);
	public static final int LIBRARY_0 = encodeKey(37, 0);
	public static final int LIBRARY_1 = encodeKey(37, 1);
	public static final int DISC_0 = encodeKey(17, 0);
	public static final int DISC_1 = encodeKey(17, 1);
	public static final int SETTINGS_0 = encodeKey(19, 0);
	public static final int SETTINGS_1 = encodeKey(19, 1);
	public static final int STATUS_0 = encodeKey(21, 0);
	public static final int STATUS_1 = encodeKey(21, 1);
	public static final int INFO_0 = encodeKey(49, 0);
	public static final int INFO_1 = encodeKey(49, 1);
	/**
	 * Constant names do not follow group numbers: INFO_2 and INFO_3 are in group 52 and INFO_4 and
	 * INFO_5 in group 50, so codes are matched only by value.
	 */
	public static final int INFO_2 = encodeKey(52, 0);
	public static final int INFO_3 = encodeKey(52, 1);
	public static final int INFO_4 = encodeKey(50, 0);
	public static final int INFO_5 = encodeKey(50, 1);
	public static final int INFO_6 = encodeKey(54, 0);
	public static final int INFO_7 = encodeKey(54, 1);
	public static final int SOURCE_0 = encodeKey(18, 0);
	public static final int SOURCE_1 = encodeKey(18, 1);
	public static final int SOURCE_2 = encodeKey(20, 0);
	public static final int SOURCE_3 = encodeKey(20, 1);
	public static final int CONTENT_0 = encodeKey(35, 0);
	public static final int CONTENT_1 = encodeKey(35, 1);
	public static final int CONTENT_2 = encodeKey(35, 2);
	public static final int CONTENT_3 = encodeKey(35, 3);
	public static final int CONTENT_4 = encodeKey(35, 4);
	public static final int CONTENT_5 = encodeKey(35, 5);
	public static final int CONTENT_6 = encodeKey(51, 0);
	public static final int CONTENT_7 = encodeKey(51, 1);
	/**
	 * CONTENT_8 to CONTENT_11 sit in groups 81 and 82, not in group 35 like CONTENT_0 to
	 * CONTENT_5.
	 */
	public static final int CONTENT_8 = encodeKey(81, 0);
	public static final int CONTENT_9 = encodeKey(81, 1);
	public static final int CONTENT_10 = encodeKey(82, 0);
	public static final int CONTENT_11 = encodeKey(82, 1);
	public static final int MEDIA_0 = encodeKey(38, 0);
	public static final int MEDIA_1 = encodeKey(38, 1);
	public static final int MEDIA_2 = encodeKey(38, 2);
	public static final int MEDIA_3 = encodeKey(38, 3);
	public static final int MEDIA_4 = encodeKey(38, 4);
	public static final int MEDIA_5 = encodeKey(38, 5);
	public static final int DEVICE_0 = encodeKey(41, 0);
	public static final int DEVICE_3 = encodeKey(41, 3);
	public static final int DEVICE_4 = encodeKey(41, 4);
	public static final int DEVICE_5 = encodeKey(41, 5);
	public static final int ZONE_0 = encodeKey(40, 0);
	public static final int ZONE_1 = encodeKey(40, 1);
	public static final int ZONE_2 = encodeKey(40, 2);
	public static final int ZONE_3 = encodeKey(40, 3);
	public static final int ZONE_4 = encodeKey(40, 4);
	public static final int ZONE_5 = encodeKey(40, 5);

	/**
	 * Host used for string resources, the bound service's managers and the back handler;
	 * rebuildItems tolerates null here, but the constructor and setPrimaryItem dereference it.
	 */
	public CHControl chControl;
	/**
	 * Wanted tabs in display order, rebuilt from scratch by rebuildItems; updateItems compares it
	 * with the pager's pages and getTitles reads titles from it.
	 */
	public List<TabItem> items;
	/**
	 * Session whose tabs are shown; null means none is selected, which makes buildKey write "*" in
	 * both the first and third key fields.
	 */
	public Device2 currentSession;
	/**
	 * Tab titles read once in the constructor; informationTitle labels every single state tab, and
	 * discTitle the first tab of the DeviceSettings3, AudioDevice and PlayerDevice groups.
	 */
	public String informationTitle;
	public String streamingTitle;
	public String playingTitle;
	public String libraryTitle;
	public String queueTitle;
	public String discTitle;
	public String settingsTitle;
	public String statusTitle;

	// Packs a page group into the high 16 bits and a page index into the low 16 bits.
	public static int encodeKey(int t, int v) {
		// v is masked to 16 bits so it cannot spill into the group, while t is not: a t of 32768
		// or more would set the sign bit and give a negative code. Example: encodeKey(17, 1) is
		// 1114112 | 1 = 1114113, which is DISC_1, and encodeKey(1, -1) keeps only 0xFFFF, giving
		// 131071.
		return (t << 16) | (v & 0x0000FFFF);
	}

	/**
	 * Starts with no session and an empty item list; items stays empty until rebuildItems runs,
	 * normally through setSession or updateSession.
	 */
	public PagerAdapter(CHControl chC, FragmentManager fm) {
		super(fm, null);
		currentSession = null;
		chControl = chC;
		items = new ArrayList<>();
		informationTitle = chControl.getResources().getString(R.string.tab_name_information);
		streamingTitle = chControl.getResources().getString(R.string.tab_name_streaming);
		playingTitle = chControl.getResources().getString(R.string.tab_name_playing);
		libraryTitle = chControl.getResources().getString(R.string.tab_name_library);
		queueTitle = chControl.getResources().getString(R.string.tab_name_queue);
		discTitle = chControl.getResources().getString(R.string.tab_name_disc);
		settingsTitle = chControl.getResources().getString(R.string.tab_name_settings);
		statusTitle = chControl.getResources().getString(R.string.tab_name_status);
	}

	@Override
	public BaseDeviceFragment createPage(TabItem tabItem) {
		// A null key yields no fragment at all, unlike the malformed keys below, which still get a
		// message page.
		String input = tabItem.getKey();
		if (input == null) {
			return null;
		} else {
			// Key layout: type:page:suffix[:param...]
			String[] keys = input.split(":");
			String deviceSerial;
			int paramType;

			int keysLen = keys.length;
			// split drops trailing empty strings, so the length is zero only for a key made solely
			// of colons such as ":::"; an empty key gives one empty field and ends at the
			// STATE_NONE message.
			if (keysLen == 0) {
				return null;
			} else {
				// Defaults for missing or unparsable fields: a key with fewer than two fields, or
				// a non-numeric second field, resolves to the STATE_NONE message page.
				paramType = STATE_NONE;

				deviceSerial = "*";
				String deviceType = "*";

				List<Integer> params = new ArrayList<>();

				// Field 0 goes to deviceSerial, field 1 to paramType, field 2 to deviceType and
				// every later field to params; in buildKey's order that puts the session type name
				// in deviceSerial and the identifier in deviceType.
				for (int i = 0; i < keysLen; i++) {
					if (i != 0) {
						if (i != 1) {
							if (i != 2) {
								try {
									// Dropped fields do not leave gaps, so params.get(0) is the
									// first numeric field after the third, not necessarily the
									// fourth field.
									params.add(Integer.parseInt(keys[i]));
								} catch (NumberFormatException e) {
									// non-numeric parameters are skipped
								}
							} else {
								deviceType = keys[i];
							}
						} else {
							try {
								paramType = Integer.parseInt(keys[i]);
							} catch (NumberFormatException e) {
								// keep the default page
							}
						}
					} else {
						deviceSerial = keys[i];
					}
				}

				// The two session-independent states are tested before the "*" check, so they give
				// the same page whatever the other fields hold.
				if (paramType == STATE_NONE) {
					return DeviceMessageFragment.newInstance(null, null, null);
				} else if (paramType == STATE_NO_WIFI) {
					return DeviceMessageFragment.newInstance(null, R.string.pager_general_no_wifi, R.drawable.message_exclamation_mark);
				} else {
					BaseDeviceFragment page;
					// A "*" first field means buildKey had no session; only STATE_EMPTY and
					// STATE_NOT_SELECTED have pages here, and any other code drops to the generic
					// message at the end. Example: "*:65538:*" gives the pager_device_empty
					// message.
					if (deviceSerial.equalsIgnoreCase("*")) {
						if (paramType == STATE_EMPTY) {
							return DeviceMessageFragment.newInstance(null, R.string.pager_device_empty, R.drawable.message_exclamation_mark);
						} else if (paramType == STATE_NOT_SELECTED) {
							return DeviceMessageFragment.newInstance(null, R.string.pager_device_not_selected, R.drawable.message_exclamation_mark);
						}
					} else if (deviceType != null && !"*".equals(deviceType)) {
						// State codes written by rebuildItems while a session is selected but not
						// ready carry the session identifier in the third field, which the offline
						// page receives as its first argument.
						if (paramType == STATE_OFFLINE) {
							return DeviceOfflineFragment.newInstance(deviceType, null, null);
						} else if (paramType == STATE_PREPARING) {
							return DeviceMessageFragment.newInstance(null, R.string.pager_device_update, R.drawable.message_exclamation_mark);
						} else if (paramType == STATE_WAITING_CONFIRM) {
							return DeviceMessageFragment.newInstance(null, R.string.pager_device_waiting_conf, R.drawable.message_information_mark);
						} else if (paramType == STATE_UNKNOWN) {
							return DeviceMessageFragment.newInstance(null, R.string.pager_device_unknown, R.drawable.message_exclamation_mark);
						} else if (paramType == QUEUE_0) {
							page = null;

							// params is empty when buildKey was given a last code of 0, because
							// that value is not appended to the key.
							if (!params.isEmpty()) {
								page = DeviceFragment4.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == QUEUE_2) {
							// Settings branches need only the identifier; any extra parameters in
							// the key are ignored.
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == LIBRARY_0) {
							page = null;

							if (!params.isEmpty()) {
								page = ControlDeviceFragmentBase.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == LIBRARY_1) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == STREAMING_0) {
							page = null;

							if (!params.isEmpty()) {
								page = com.zalvavex.android.chcontrol.views.DeviceFragment3.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == STREAMING_1) {
							return StreamingFragment.newInstance(deviceType);
						} else if (paramType == STREAMING_2) {
							return PlayerFragment.newInstance(deviceType);
						} else if (paramType == STREAMING_3) {
							return UpnpLibraryFragment.newInstance(deviceType);
						} else if (paramType == STREAMING_4) {
							return RendererPlaylistFragment.newInstance(deviceType);
						} else if (paramType == STREAMING_5) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == PLAYING_0) {
							page = null;

							if (!params.isEmpty()) {
								page = Type259Fragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == PLAYING_3) {
							return UpnpLibraryFragment.newInstance(deviceType);
						} else if (paramType == PLAYING_4) {
							return RendererPlaylistFragment.newInstance(deviceType);
						} else if (paramType == PLAYING_5) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == DISC_0) {
							page = null;

							if (!params.isEmpty()) {
								page = DeviceControlFragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == DISC_1) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == SETTINGS_0) {
							page = null;

							if (!params.isEmpty()) {
								// Written in full because the views package's DeviceFragment2 is
								// the imported one, used for DEVICE_0.
								page = ui.device.DeviceFragment2.createForDevice(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == SETTINGS_1) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == STATUS_0) {
							page = null;

							if (!params.isEmpty()) {
								page = ui.device.ControlFragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == STATUS_1) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == INFO_0) {
							page = null;

							if (!params.isEmpty()) {
								page = DeviceFragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == INFO_1) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == INFO_2) {
							page = null;

							if (!params.isEmpty()) {
								page = ui.device.A15DeviceFragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == INFO_3) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == INFO_4) {
							page = null;

							if (!params.isEmpty()) {
								page = DeviceFragment3.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == INFO_5) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == INFO_6) {
							page = null;

							if (!params.isEmpty()) {
								page = PageView0.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == INFO_7) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == SOURCE_0) {
							page = null;

							if (!params.isEmpty()) {
								page = com.zalvavex.android.chcontrol.views.DeviceStatusFragment.create(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == SOURCE_1) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == SOURCE_2) {
							page = null;

							if (!params.isEmpty()) {
								// Written in full because ui.device.DeviceFragment is the imported
								// one, used for INFO_0.
								page = com.zalvavex.android.chcontrol.views.DeviceFragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == SOURCE_3) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_0) {
							page = null;

							if (!params.isEmpty()) {
								page = DeviceFragmentBase2.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == CONTENT_1) {
							return StreamingFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_2) {
							return PlayerFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_3) {
							return UpnpLibraryFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_4) {
							return RendererPlaylistFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_5) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_6) {
							page = null;

							if (!params.isEmpty()) {
								page = Type259AndUpFragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == CONTENT_7) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_8) {
							page = null;

							if (!params.isEmpty()) {
								page = T1DeviceFragment.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == CONTENT_9) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == CONTENT_10) {
							page = null;

							if (!params.isEmpty()) {
								page = ui.device.BaseFragment3.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == CONTENT_11) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == MEDIA_0) {
							page = null;

							if (!params.isEmpty()) {
								page = DeviceViewBase.newInstance(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == MEDIA_1) {
							return StreamingFragment.newInstance(deviceType);
						} else if (paramType == MEDIA_2) {
							return PlayerFragment.newInstance(deviceType);
						} else if (paramType == MEDIA_3) {
							return UpnpLibraryFragment.newInstance(deviceType);
						} else if (paramType == MEDIA_4) {
							return RendererPlaylistFragment.newInstance(deviceType);
						} else if (paramType == MEDIA_5) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == DEVICE_0) {
							page = null;

							if (!params.isEmpty()) {
								page = DeviceFragment2.createPlayer(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == DEVICE_3) {
							return UpnpLibraryFragment.newInstance(deviceType);
						} else if (paramType == DEVICE_4) {
							return RendererPlaylistFragment.newInstance(deviceType);
						} else if (paramType == DEVICE_5) {
							return SettingsFragment.newInstance(deviceType);
						} else if (paramType == ZONE_0) {
							page = null;

							if (!params.isEmpty()) {
								page = DeviceFragmentBase.newFragment(deviceType, params.get(0));
							}

							if (page == null) {
								return DeviceMessageFragment.newInstance(deviceType, R.string.pager_device_update, R.drawable.message_exclamation_mark);
							}

							return page;
						} else if (paramType == ZONE_3) {
							return UpnpLibraryFragment.newInstance(deviceType);
						} else if (paramType == ZONE_4) {
							return RendererPlaylistFragment.newInstance(deviceType);
						} else if (paramType == ZONE_5) {
							return SettingsFragment.newInstance(deviceType);
						}
					}

					// Reached for a "*" first field with a code other than the two selection
					// states, for a "*" third field, or for any code with no branch above; it
					// gives the same blank message page as STATE_NONE.
					return DeviceMessageFragment.newInstance(null, null, null);
				}
			}
		}
	}

	/**
	 * Builds "type:code:identifier[:v]" from the current session, or "*:code:*" with no session,
	 * in the field order createPage parses. Example: with no session, buildKey(STATE_EMPTY, 0) is
	 * "*:65538:*"; for a session with type name T and identifier D, buildKey(STREAMING_0, 7) is
	 * "T:2162688:D:7".
	 */
	public final String buildKey(int pos, int v) {
		String res;

		if (currentSession == null) {
			res = "*:";
			res += pos;
			res += ":";
			res += "*";
		} else {
			res = currentSession.getType().name();
			res += ":";
			res += pos;
			res += ":";
			res += currentSession.getIdentifier();
		}

		// A zero v is left out, so keys from titleFor carry no parameter and createPage sees an
		// empty params list for them.
		if (v != 0) {
			res += ":";
			res += v;
		}

		return res;
	}

	/**
	 * Returns null rather than an empty array when items is empty, which is the case before
	 * rebuildItems first runs.
	 */
	public String[] getTitles() {
		int count = items.size();
		String[] titles;

		if (count > 0) {
			titles = new String[count];

			for (int i = 0; i < count; i++) {
				titles[i] = items.get(i).getTitle();
			}
		} else {
			titles = null;
		}

		return titles;
	}

	/**
	 * Replaces items with the tabs for currentSession; the first matching case wins, in this
	 * order: no bound service or st set, no Wi-Fi, no session, session not ready, then session
	 * type. Each state case adds one information tab and returns at once.
	 */
	public final void rebuildItems(boolean st) {
		// Sessions of this type skip the readiness check and go straight to the type-based tabs.
		boolean readinessExempt = currentSession instanceof ReadinessExemptDevice;
		boolean empty;
		boolean hasWiFi;
		NetworkController network;

		// When the service is not bound, network stays null and the next check returns with the
		// STATE_NONE tab, so the Wi-Fi and device values set in this branch are never read.
		if (chControl != null && chControl.isServiceBound()) {
			network = chControl.getPlaylistManager();
			hasWiFi = network.isWifiConnected();
			empty = chControl.getPlaybackControl().sortedDevices().isEmpty();
		} else {
			empty = true;
			hasWiFi = false;
			network = null;
		}

		// Cleared before any early return, so every path leaves only the tabs it adds below.
		items.clear();
		if (network == null || st) {
			items.add(new TabItemImpl(titleFor(STATE_NONE), informationTitle));
			return;
		}
		if (!hasWiFi) {
			items.add(new TabItemImpl(titleFor(STATE_NO_WIFI), informationTitle));
			return;
		}
		if (currentSession == null) {
			// empty comes from the playback control's sorted device list and picks the no-devices
			// message over the not-selected one.
			if (empty) {
				items.add(new TabItemImpl(titleFor(STATE_EMPTY), informationTitle));
			} else {
				items.add(new TabItemImpl(titleFor(STATE_NOT_SELECTED), informationTitle));
			}
			return;
		}
		// Readiness cases: an inactive session is offline, an active one without the flag is
		// preparing, and an active one with the flag is waiting for confirmation.
		if (!currentSession.isReady() && !readinessExempt) {
			if (!currentSession.isActive()) {
				items.add(new TabItemImpl(titleFor(STATE_OFFLINE), informationTitle));
			} else if (!currentSession.hasFlagSet()) {
				items.add(new TabItemImpl(titleFor(STATE_PREPARING), informationTitle));
			} else {
				items.add(new TabItemImpl(titleFor(STATE_WAITING_CONFIRM), informationTitle));
			}
			return;
		}
		// The instanceof checks run top to bottom, so a session matching more than one of these
		// types gets the first group listed, and reordering them changes its pages. The first
		// seven groups give two or four tabs depending on pairing, the rest exactly two.
		if (currentSession instanceof DeviceSettings) {
			DeviceSettings deviceSettings = (DeviceSettings) currentSession;
			// The status tab's key carries the last code as its parameter for createPage to pass
			// to the status fragment; the other tabs use titleFor and carry none.
			items.add(new TabItemImpl(buildKey(STREAMING_0, deviceSettings.getLastCode()), statusTitle));
			// Queue and library tabs appear only when isPaired() is true (UPnP streaming is set
			// up), giving four tabs instead of two.
			if (deviceSettings.isPaired()) {
				items.add(new TabItemImpl(titleFor(STREAMING_4), queueTitle));
				items.add(new TabItemImpl(titleFor(STREAMING_3), libraryTitle));
			}
			items.add(new TabItemImpl(titleFor(STREAMING_5), settingsTitle));
		} else if (currentSession instanceof DeviceController) {
			DeviceController deviceController = (DeviceController) currentSession;
			items.add(new TabItemImpl(buildKey(MEDIA_0, deviceController.getLastCode()), statusTitle));
			if (deviceController.isPaired()) {
				items.add(new TabItemImpl(titleFor(MEDIA_4), queueTitle));
				items.add(new TabItemImpl(titleFor(MEDIA_3), libraryTitle));
			}
			items.add(new TabItemImpl(titleFor(MEDIA_5), settingsTitle));
		} else if (currentSession instanceof Device3) {
			Device3 device3 = (Device3) currentSession;
			items.add(new TabItemImpl(buildKey(DEVICE_0, device3.getLastCode()), statusTitle));
			if (device3.isPaired()) {
				items.add(new TabItemImpl(titleFor(DEVICE_4), queueTitle));
				items.add(new TabItemImpl(titleFor(DEVICE_3), libraryTitle));
			}
			items.add(new TabItemImpl(titleFor(DEVICE_5), settingsTitle));
		} else if (currentSession instanceof ChDevice) {
			ChDevice networkDevice = (ChDevice) currentSession;
			items.add(new TabItemImpl(buildKey(ZONE_0, networkDevice.getLastCode()), statusTitle));
			if (networkDevice.isPaired()) {
				items.add(new TabItemImpl(titleFor(ZONE_4), queueTitle));
				items.add(new TabItemImpl(titleFor(ZONE_3), libraryTitle));
			}
			items.add(new TabItemImpl(titleFor(ZONE_5), settingsTitle));
		} else if (currentSession instanceof DeviceController2) {
			DeviceController2 deviceController2 = (DeviceController2) currentSession;
			items.add(new TabItemImpl(buildKey(PLAYING_0, deviceController2.getLastCode()), statusTitle));
			if (deviceController2.isPaired()) {
				items.add(new TabItemImpl(titleFor(PLAYING_4), queueTitle));
				items.add(new TabItemImpl(titleFor(PLAYING_3), libraryTitle));
			}
			items.add(new TabItemImpl(titleFor(PLAYING_5), settingsTitle));
		} else if (currentSession instanceof AudioDevice2) {
			AudioDevice2 audioDevice2 = (AudioDevice2) currentSession;
			items.add(new TabItemImpl(buildKey(CONTENT_0, audioDevice2.getLastCode()), statusTitle));
			if (audioDevice2.isPaired()) {
				items.add(new TabItemImpl(titleFor(CONTENT_4), queueTitle));
				items.add(new TabItemImpl(titleFor(CONTENT_3), libraryTitle));
			}
			items.add(new TabItemImpl(titleFor(CONTENT_5), settingsTitle));
		} else if (currentSession instanceof DeviceController3) {
			// From here on no group checks isPaired, so the session gets only a first tab and a
			// settings tab.
			DeviceController3 deviceController3 = (DeviceController3) currentSession;
			items.add(new TabItemImpl(buildKey(CONTENT_6, deviceController3.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(CONTENT_7), settingsTitle));
		} else if (currentSession instanceof Device4) {
			Device4 device4 = (Device4) currentSession;
			items.add(new TabItemImpl(buildKey(QUEUE_0, device4.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(QUEUE_2), settingsTitle));
		} else if (currentSession instanceof DeviceController4) {
			DeviceController4 deviceController4 = (DeviceController4) currentSession;
			items.add(new TabItemImpl(buildKey(LIBRARY_0, deviceController4.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(LIBRARY_1), settingsTitle));
		} else if (currentSession instanceof DeviceSettings3) {
			DeviceSettings3 deviceSettings3 = (DeviceSettings3) currentSession;
			// These three groups label their first tab with discTitle instead of statusTitle.
			items.add(new TabItemImpl(buildKey(DISC_0, deviceSettings3.getLastCode()), discTitle));
			items.add(new TabItemImpl(titleFor(DISC_1), settingsTitle));
		} else if (currentSession instanceof AudioDevice) {
			AudioDevice audioDevice = (AudioDevice) currentSession;
			items.add(new TabItemImpl(buildKey(SETTINGS_0, audioDevice.getLastCode()), discTitle));
			items.add(new TabItemImpl(titleFor(SETTINGS_1), settingsTitle));
		} else if (currentSession instanceof PlayerDevice) {
			PlayerDevice playerDevice = (PlayerDevice) currentSession;
			items.add(new TabItemImpl(buildKey(STATUS_0, playerDevice.getLastCode()), discTitle));
			items.add(new TabItemImpl(titleFor(STATUS_1), settingsTitle));
		} else if (currentSession instanceof P1Device) {
			P1Device p1Device = (P1Device) currentSession;
			items.add(new TabItemImpl(buildKey(SOURCE_0, p1Device.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(SOURCE_1), settingsTitle));
		} else if (currentSession instanceof P10Device) {
			P10Device p10Device = (P10Device) currentSession;
			items.add(new TabItemImpl(buildKey(SOURCE_2, p10Device.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(SOURCE_3), settingsTitle));
		} else if (currentSession instanceof AmplifierDevice) {
			AmplifierDevice amplifierDevice = (AmplifierDevice) currentSession;
			items.add(new TabItemImpl(buildKey(INFO_0, amplifierDevice.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(INFO_1), settingsTitle));
		} else if (currentSession instanceof AmplifierDevice2) {
			AmplifierDevice2 amplifierDevice2 = (AmplifierDevice2) currentSession;
			items.add(new TabItemImpl(buildKey(INFO_2, amplifierDevice2.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(INFO_3), settingsTitle));
		} else if (currentSession instanceof AmplifierDevice3) {
			AmplifierDevice3 amplifierDevice3 = (AmplifierDevice3) currentSession;
			items.add(new TabItemImpl(buildKey(INFO_4, amplifierDevice3.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(INFO_5), settingsTitle));
		} else if (currentSession instanceof M10Device) {
			M10Device m10Device = (M10Device) currentSession;
			items.add(new TabItemImpl(buildKey(INFO_6, m10Device.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(INFO_7), settingsTitle));
		} else if (currentSession instanceof TrackerDevice) {
			TrackerDevice trackerDevice = (TrackerDevice) currentSession;
			items.add(new TabItemImpl(buildKey(CONTENT_8, trackerDevice.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(CONTENT_9), settingsTitle));
		} else if (currentSession instanceof TrackerDevice2) {
			TrackerDevice2 trackerDevice2 = (TrackerDevice2) currentSession;
			items.add(new TabItemImpl(buildKey(CONTENT_10, trackerDevice2.getLastCode()), statusTitle));
			items.add(new TabItemImpl(titleFor(CONTENT_11), settingsTitle));
		} else {
			// A ready session of none of these types gets the single STATE_UNKNOWN tab, which
			// createPage turns into the pager_device_unknown message.
			items.add(new TabItemImpl(titleFor(STATE_UNKNOWN), informationTitle));
		}
	}

	/**
	 * Removes from the front until getCount reaches zero, so each removeItem(0) must lower the
	 * count for the loop to end; items itself is left unchanged.
	 */
	public void removeAllItems() {
		while (getCount() > 0) {
			removeItem(0);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The back handler is set after the base class settles the primary page; the cast needs
		// every fragment this pager shows to implement BackHandler, or currentFragment to be null.
		super.setPrimaryItem(container, position, object);
		chControl.setBackHandler((BackHandler) currentFragment());
	}

	public boolean setSession(Device2 session, boolean force) {
		// Always passes false for the state flag, so only a direct updateSession call can force
		// the STATE_NONE tab.
		return updateSession(session, false, force);
	}

	public boolean updateSession(Device2 session, boolean nn, boolean force) {
		// The session is stored before rebuildItems because both it and buildKey read
		// currentSession; updateItems then applies the new list and reports whether the pager
		// changed. Passing nn as true leaves only the STATE_NONE tab.
		currentSession = session;
		rebuildItems(nn);
		return updateItems(force);
	}

	public final String titleFor(int v) {
		// Key with no parameter, used by every state, queue, library and settings tab.
		return buildKey(v, 0);
	}

	/**
	 * Makes the pager match items: first trims surplus pages, then adds or replaces each item
	 * whose indexOfItem differs from its list position, or every item when force is true. Returns
	 * true if anything was removed, added or updated.
	 */
	public final boolean updateItems(boolean force) {
		int size = items.size();
		int count = getCount();
		int res = size;
		boolean changed = false;

		// drop surplus pages from the end
		while (res < count) {
			// Removes at the index equal to the new list size, once per surplus page. Example: 4
			// pages and 2 items remove index 2 twice.
			removeItem(items.size());
			res++;
			changed = true;
		}

		res = 0;
		while (res < size) {
			// An item already reported at its own position is skipped unless force is set.
			if (indexOfItem(items.get(res)) != res || force) {
				// Positions at or past the pager's current count are appended; lower ones are
				// updated in place.
				if (res >= getCount()) {
					addItem(items.get(res));
				} else {
					updateItem(items.get(res), res);
				}

				changed = true;
			}

			res++;
		}

		return changed;
	}
}
