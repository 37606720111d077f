package device2;

import android.os.Parcelable;
import android.util.Pair;

import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.image.DelayedAction;
import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.FlagsSettingsItem;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import app.state.Device2;
import app.text.Version;

// Part 8 of 9 of the class ContentStream. The members below are declared in other parts
// and are used here:
//   private boolean isSecondaryActive()
//   private boolean applyModeBits(int value)
//   private boolean updateFlagS(byte value)
//   private boolean applyNibbleFlags(int index, byte[] bytes)
//   private void sendThreshold(int value)
//   private boolean checkJ(int a, int b)
//   private boolean updateFlagT(byte value)
//   private boolean checkDFlag(byte value)
//   private boolean applyValues(byte[] bytes)
//   private void sendTemperature(float volume)
//   private void notifyListener(int code, byte[] bytes)
//   private boolean updateMode(int value)
//   private Object[][] buildControlTable()
//   private boolean updateLevels(byte[] bytes)
//   private boolean checkWidth(byte value)
//   private boolean updateModeBits(byte value)
//   private boolean updateGainAndFlags(int value, boolean flag)
//   private String formatDecibels(Float level)
//   private String[] menuItemNames()
//   private boolean setInputIndex(int index)
//   private boolean setSelectedSlot(int index)
//   private boolean setSourceState(byte value)
//   private boolean matchesPowerState(byte value)
//   private boolean checkDisplaySetting(byte value, int index)
//   public final boolean checkSlotMode(int index, byte value)
//   public String getIdentifier()
//   public boolean isSourceReady()
//   public Float getGain()
//   public static class Response
public class ContentStream implements DeviceSettings2, ExtendedDevice, RoutingSettings,
		Setting.ValueListener, Device2 {

	public static String DEFAULT_NAME;
	public static String USER_LABEL;
	public static String PRODUCT_CODE;

	public int lastStatusCode;

	public String firmwareVersion;

	public int bootCount;
	public String host;

	public String host2;

	public DelayedAction configStore;

	public Parcelable parcelState;

	public Date lastCheckTime;
	public Date lastUpdateTime;

	public Device2.FirmwareInfo deviceInfo;

	public Version limitMin;
	public Version limitMax;

	public List entries;

	public int count;
	public int index;

	public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;

	public Device2.CheckState connectionState2;

	public Device2.MediaState lastResponse;
	public Device2.MediaState pendingResponse;

	public long connectedSince;
	public long endTimeMillis;

	public Device2.MediaState lastResponseKind;

	public final Map cache;

	public String audioNames[];
	public String displayNames[];
	public String inputNames[];
	public String clockSourceNames[];
	public String dspTexts[];

	public ProductModel handler;

	public int protocolVersion;

	public int sessionId;

	public boolean ready;
	public boolean locked;
	public boolean connected;

	public Date createdAt;

	public int retryCount;

	public int attempts;

	public int maximumValue;

	public Date lastUpdate;

	public int lastStatus;

	public boolean connected2;

	public int defaultMode;

	public int bandCount;

	public int channelSetting;

	public int displayIndex;

	public byte channelMode;

	public int channelTwo;
	public int channelFour;
	public int channelSix;

	public int capabilityFlags;

	public boolean flagS;
	public boolean modeFlag;

	public float gainDb;

	public boolean dimmed;
	public boolean flagJ;

	public Response activeSegment;

	public boolean flagT0;
	public boolean dirty;

	public ChoiceSetting muteControl;
	public ChoiceSetting controlW;
	public SeekBarSettingsItem balanceControl;
	public ChoiceSetting channelT;
	public SeekBarSettingsItem balanceControl3;
	public ChoiceSetting bassControl;
	public ChoiceSetting controlZ;
	public ChoiceSetting gainSetting;
	public ChoiceSetting controlB;
	public ChoiceSetting filterTypeControl;
	public ChoiceSetting channelD;
	public ChoiceSetting channelControls[];
	public ChoiceSetting channelArray[];
	public ChoiceSetting backoffTimer;
	public ToggleSetting errorCounter;
	public ValueSettingsItem groupFunctions;
	public SeekBarSettingsItem humidityChannel;
	public ValueSettingsItem durationControl;
	public ToggleSetting lockControl;
	public ValueSettingsItem alarmCommand;
	public ChoiceSetting channelD0;
	public ChoiceSetting clockSetting;
	public TextSettingsItem channelI;
	public ValueSettingsItem brightnessGroup;
	public ValueSettingsItem blindCommand;
	public FlagsSettingsItem brightnessRequest;
	public FlagsSettingsItem colorRequest;
	public FlagsSettingsItem counterM;
	public ToggleSetting controllerControl;
	public ToggleSetting displayPowerControl;

	public UpnpManager upnpService;

	/** {@inheritDoc} */
	@Override
	public void onStart() {
	}

	public boolean isStreamAvailable() {
		// Only segment id 1 counts as an available stream.
		return activeSegment != null && activeSegment.isValid() && activeSegment.getId() == 1;
	}

	public boolean hasSecondaryTrack() {
		return activeSegment != null && activeSegment.isValid() && activeSegment.getSetting(2) != null;
	}

	public int getTitleCount() {
		return menuItemNames().length;
	}

	/**
	 * Get name of device.
	 * @return The name of the device.
	 */
	@Override
	public String getName() {
		return channelI.getText();
	}

	/** {@inheritDoc} */
	@Override
	public ProductModel getType() {
		return handler;
	}

	public String getFormatLabel() {
		// Protocol 260 and later use clockSourceNames. Index 5 appends the dspTexts entry, and
		// index 6 returns it alone. Older protocols use inputNames. A dirty state yields null.
		if (protocolVersion >= 260) {
			if (!dirty) {
				if (displayIndex == 5) {
					String name = clockSourceNames[displayIndex];
					if (name != null) {
						return name.concat(dspTexts[lastStatus]);
					}
					return null;
				}
				if (displayIndex == 6) {
					return dspTexts[lastStatus];
				}
				return clockSourceNames[displayIndex];
			}
		} else if (!dirty) {
			return inputNames[displayIndex];
		}
		return null;
	}

	public Option getCurrentTrackInfo() {
		return toTrackInfo(activeSegment);
	}

	public void selectTrack(Option info) {
		sendSelect(findFrameByInfo(info));
	}

	public void setPlayFlag(boolean enabled) {
		channelT.chooseValue(enabled ? (byte) 1 : 0);
	}

	public void setRepeatFlag(boolean enabled) {
		controlW.chooseValue(enabled ? (byte) 1 : 0);
	}

	public void setMuteOn(boolean enabled) {
		muteControl.chooseValue(enabled ? (byte) 1 : 0);
	}

	public void setStatusByte(byte p) {
		backoffTimer.chooseValue(p);
	}

	public void restoreStatus() {
		// A channelMode of -1 means no mode is known yet, so status 3 is restored instead.
		setStatusByte(channelMode == -1 ? 3 : channelMode);
	}

	public String getQualityLabel() {
		if (protocolVersion >= 260) {
			// The sample format is decoded from defaultMode only when not dirty and channelSetting
			// is 18. Every other case, including dirty, reads displayNames.
			if (!(((!dirty) && (channelSetting == 18)))) {
				return displayNames[channelSetting];
			}
			if (Flags.isCategoryHigh(defaultMode)) {
				int temple = Flags.applyConfigMask(defaultMode);
				String r0 = temple == Flags.ConfigFlags.kind16k1792 ? "MQA" :
				temple == Flags.ConfigFlags.kind16k2048 ? "ORFS" :
				temple == Flags.ConfigFlags.kind16k2304 ? "MQA STUDIO" :
				"PCM";
				int r2 = Flags.applyStatusMask(defaultMode);
				String r1 = r2 == Flags.StatusFlags.ext128Two ? "44.1 kHz" :
				r2 == Flags.StatusFlags.ext64Two ? "48 kHz" :
				r2 == Flags.StatusFlags.ext128Three ? "88.2 kHz" :
				r2 == Flags.StatusFlags.ext64Three ? "96 kHz" :
				r2 == Flags.StatusFlags.ext128Four ? "176.4 kHz" :
				r2 == Flags.StatusFlags.ext64Four ? "192 kHz" :
				r2 == Flags.StatusFlags.ext128Five ? "352.8 kHz" :
				r2 == Flags.StatusFlags.ext64Five ? "384 kHz" :
				r2 == Flags.StatusFlags.ext128Six ? "705.6 kHz" :
				r2 == Flags.StatusFlags.ext64Six ? "768 kHz" : null;
				// The two parts are joined by two spaces, for example "PCM  48 kHz". If the rate
				// is not recognised, only the format is returned.
				return r1 != null ? r0.concat("  ").concat(r1) : r0;
			}
			if (Flags.isCategoryZero(defaultMode)) {
				if (Flags.isFourthOrFifthType(defaultMode)) {
					return "DSD 64";
				}
				if (Flags.isFirstType(defaultMode)) {
					return "DSD 128";
				}
				if (Flags.isSecondType(defaultMode)) {
					return "DSD 256";
				}
				return Flags.isThirdType(defaultMode) ? "DSD 512" : null;
			}
			return null;
		}

		if (!dirty) {
			return audioNames[channelSetting];
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setListener(Device2.FirmwareInfo listener) {
		deviceInfo = listener;
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		notifyListener(17, new byte[]{3});
	}

	/** {@inheritDoc} */
	@Override
	public void onSignal(int status) {
		retryCount = status;
	}

	/** {@inheritDoc} */
	@Override
	public void onClose() {
		sendThreshold(20);
	}

	/** {@inheritDoc} */
	@Override
	public Parcelable createParcel() {
		return parcelState;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPaired() {
		// The slot 1 entry must be enabled only when the selected duration exceeds 514 and the
		// power state matches 14. Otherwise this part passes. If there is no cached entry for id 1
		// under that condition, this throws.
		boolean slotEnabled = (durationControl.getSelectedObject() != null ? ((Integer) durationControl.getSelectedObject()).intValue() : 0) > 514
				&& matchesPowerState((byte) 14) ? findFrameById(1).isEnabled() : true;
		return isSecure() && isAvailable() && slotEnabled;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSecure() {
		return matchesPowerState((byte)2) || matchesPowerState((byte)14);
	}

	/** {@inheritDoc} */
	@Override
	public UpnpManager getUpnpDevice() {
		return upnpService;
	}

	/**
	 * position must be valid for both the names array and the control table. A table cell may hold
	 * a single Setting or an array. Null array elements and invisible settings are skipped, so the
	 * list may be empty.
	 */
	public Pair getInfoPair(int position) {
		String[] names = menuItemNames();
		Object[][] controls = buildControlTable();
		List list = new ArrayList();
		int index = 0;
		while (index < controls[position].length) {
			if (controls[position][index] instanceof Setting) {
				if (((Setting)controls[position][index]).isVisible()) {
					list.add(((Setting) controls[position][index]));
				}
			} else if (controls[position][index] instanceof Setting []) {
				Setting[] settings = (Setting[]) controls[position][index];
				for (int i = 0; i < settings.length; i++) {
					if (settings[i] != null && (settings[i].isVisible())) {
						list.add(settings[i]);
					}
				}
			}
			index++;
		}
		return new Pair(names[position], list);
	}

	/** {@inheritDoc} */
	@Override
	public int getLastCode() {
		return protocolVersion;
	}

	/** {@inheritDoc} */
	@Override
	public int getFlags() {
		return clockSetting.getValue() & 0xff;
	}

	/** {@inheritDoc} */
	@Override
	public String getDeviceName() {
		return formatDecibels(getGain());
	}

	/** {@inheritDoc} */
	@Override
	public Float getMasterVolume() {
		// Maps the selected gain step to a level in dB.
		switch (gainSetting.getValue()) {
			case 2:
			return -30F;
			case 3:
			return -20F;
			case 4:
			return -10F;
			case 5:
			return 0F;
			case 6:
			return 24F;
			// Steps 0, 1 and anything above 6 have no level.
			default:
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getFilterPhase() {
		// colorRequest flag 1 takes priority and gives 0x1E (30). Otherwise flagT0 gives 0, and
		// anything else gives 0x14 (20).
		return (colorRequest.getFlag(1)) ? 0x1E : (flagT0) ? 0 : 0x14;
	}

	/** {@inheritDoc} */
	@Override
	public void setPowered(boolean status) {
		ready = status;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPowered() {
		// When ready, power is reported unless flagJ is set without brightnessRequest flag 1.
		return isReady() && ((brightnessRequest.getFlag(1))
				|| (!flagJ));
	}

	public byte getOutputState() {
		return backoffTimer.getValue();
	}

	/** {@inheritDoc} */
	@Override
	public void setMonitor(boolean enabled) {
		setMuteOn(enabled);
	}

	/**
	 * Checks if is paused.
	 * @return true, if is paused
	 */
	public boolean isPaused() {
		return flagJ;
	}

	public boolean isPlaying() {
		return isSourceReady();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Device2.DeviceTime getRangeInfo() {
		Device2.DeviceTime time = new Device2.DeviceTime();
		time.firmwareState = pendingResponse;
		time.timePosition = index;
		time.frequency = lastStatusCode;
		time.duration = firmwareVersion;
		return time;
	}

	/** {@inheritDoc} */
	@Override
	public Float getPeakLevel() {
		// This matches the highest gain step that getMasterVolume reports.
		return 24F;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized String getServerName() {
		return PRODUCT_CODE;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isBusy() {
		return lockControl.getValue() == 1;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReady() {
		return attempts == 2;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAvailable() {
		return controllerControl.getValue() == 1;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void delayTimeout(long milliSecondDelay) {
		Date now = new Date();
		// The deadline is stored as an absolute time. For example, a delay of 5000 ms at time T
		// gives T + 5000.
		lastCheckTime = new Date(now.getTime() + milliSecondDelay);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized long getTimeoutMillis() {
		return lastCheckTime.getTime();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isTimeoutReached() {
		// This is always false unless the device is ready and the selected duration exceeds 514.
		// Then it compares lastUpdateTime, which setTimeout or setRetryDeadline must have set
		// first.
		return isReady() && (((durationControl.getSelectedObject() != null ? ((Integer) durationControl.getSelectedObject()).intValue() : 0) <= 514) ? false : lastUpdateTime.getTime() <= new Date().getTime());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setTimeout(long timeout) {
		Date now = new Date();
		lastUpdateTime = new Date(now.getTime() + timeout);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized long getRetryMillis() {
		return lastUpdateTime.getTime();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isRetryDue() {
		// This uses the same duration gate as isTimeoutReached, but compares lastCheckTime, which
		// delayTimeout sets.
		return isReady() && (((durationControl.getSelectedObject() != null ? ((Integer) durationControl.getSelectedObject()).intValue() : 0) <= 514) ? false : lastCheckTime.getTime() <= new Date().getTime());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setRetryDeadline(long deadline) {
		// This takes an absolute time in milliseconds. setTimeout takes a delay relative to now.
		lastUpdateTime = new Date(deadline);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int getWaitState() {
		return count;
	}

	/** {@inheritDoc} */
	@Override
	public Device2.CheckState getSourceKind() {
		return connectionState2;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setWaitStateValue(int isWaiting) {
		count = isWaiting;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Device2.FirmwareState getPlayState() {
		return firmwareState;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setPlaybackState(Device2.FirmwareState state) {
		this.firmwareState = state;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setPosition(long milliSeconds) {
		connectedSince = milliSeconds;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isStale() {
		Date now = new Date();
		// The device counts as stale once 21 seconds have passed since createdAt.
		return createdAt.getTime() + 21000L < now.getTime();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Device2.StatusInfo getStatusSnapshot() {
		Device2.StatusInfo snapshot = new Device2.StatusInfo();
		snapshot.state = lastResponseKind;
		snapshot.code = bootCount;
		snapshot.message = host;
		snapshot.version = limitMax;
		return snapshot;
	}

	public final Response findFrameById(int id) {
		return (Response) cache.get(id);
	}

	public final Option toTrackInfo(Response entry) {
		if (entry != null) {
			return new Option(entry.getId(), describeFrame(entry), entry == activeSegment);
		} else {
			return null;
		}
	}

	public final String describeFrame(Response entry) {
		if (entry != null) {
			Setting primary = entry.getSetting(0);
			if (primary instanceof TextSettingsItem) {
				return ((TextSettingsItem) primary).getText();
			}
			return entry.getLabel();
		}
		return null;
	}

	public final Response findFrameByInfo(Option info) {
		if (info != null) {
			return findFrameById(info.getId());
		}
		return null;
	}

	public final void sendSelect(Response entry) {
		if (entry != null) {
			// The id is narrowed to one byte. Ids above 127 are sent as negative byte values, and
			// ids above 255 lose their high bits.
			notifyListener(0x15, new byte[]{ (byte) entry.getId()});
		}
	}

	public final Response putFrame(int id, Response entry) {
		// The entry is stored under id after withId(id). The return value is the entry previously
		// stored under that id, or null.
		return (Response) cache.put(id, entry.withId(id));
	}

	/**
	 * Applies a status packet and returns a bit mask of the groups whose values changed.
	 */
	public final int parseStatus(int code, byte[] bytes) {
		int length;
		if (bytes != null) {
			length = bytes.length;
		} else {
			length = 0;
		}
		int changes;
		if (checkJ(1, code)) {
			changes = 13;
		} else {
			changes = 0;
		}
		// This can assign 13 outright because changes is only 0 or 13 at this point. If the packet
		// is shorter than 5 bytes, Arrays.copyOfRange pads the missing bytes with zeros.
		if (length > 0 && applyNibbleFlags(1, Arrays.copyOfRange(bytes, 0, 5))) {
			changes = 13;
		}
		// Bytes 5 and 6 form one value, so both must be present (length of at least 7).
		if (length >= 7 && updateGainAndFlags(Packet.combine(bytes[5], bytes[6]), true)) {
			changes |= 0x104;
		}
		if (length > 7 && updateFlagS(bytes[7])) {
			changes |= 0x205;
		}
		if (length > 8 && updateFlagT(bytes[8])) {
			changes |= 0x805;
		}
		if (length > 9) {
			// The secondary state is captured before the mode bits are applied. A flip adds 0x280
			// on top of the usual 0x407, because 0x687 is 0x407 | 0x280.
			boolean secondaryBefore = isSecondaryActive();
			if (applyModeBits(bytes[9])) {
				int modeChanges = changes | 0x407;
				if (secondaryBefore != isSecondaryActive()) {
					changes |= 0x687;
				} else {
					changes = modeChanges;
				}
			}
		}
		if (length > 10 && setSourceState(bytes[10])) {
			changes |= 4;
		}
		if (length > 11 && updateModeBits(bytes[11])) {
			changes |= 4;
		}
		if (length > 12 && setSelectedSlot(Packet.unsigned(bytes[12]))) {
			changes |= 4;
		}
		if (length > 13 && setInputIndex(Packet.unsigned(bytes[13]))) {
			changes |= 4;
		}
		if (length > 14 && checkDisplaySetting((byte) 3, bytes[14])) {
			changes |= 5;
		}
		if (length > 15 && checkDFlag(bytes[15])) {
			changes |= 1;
		}
		Response slot = activeSegment;
		// This field is only checked while a segment is active. Its id is narrowed to a byte
		// before it is passed as the index.
		if (slot != null && length > 16 && checkSlotMode((byte) slot.getId(), bytes[16])) {
			changes |= 1;
		}
		// Bytes 17 to 22 are six values and are only applied when all six are present.
		if (length >= 23 && applyValues(Arrays.copyOfRange(bytes, 17, 23))) {
			changes |= 4;
		}
		if (length >= 25 && updateLevels(Arrays.copyOfRange(bytes, 23, 25))) {
			changes |= 4;
		}
		if (length > 25 && checkWidth(bytes[25])) {
			changes |= 5;
		}
		// The final field spans bytes 26 and 27, so it needs a packet of at least 28 bytes.
		return length >= 28 && updateMode(Packet.combine(bytes[26], bytes[27])) ? changes | 4 : changes;
	}

	/** Stores a status value in the range 0..72; returns true if it changed. */
	public final boolean updateLastStatus(byte value) {
		// lastStatus is used as an index into dspTexts in getFormatLabel, so out-of-range values
		// are ignored rather than stored.
		if (value >= 0 && value <= 72 && lastStatus != value) {
			lastStatus = value;
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void sendResetCommand(boolean strict) {
		limitMin = null;
		limitMax = null;
		lastResponse = Device2.MediaState.NO_RESPONSE;
		endTimeMillis = 0;
		entries = null;
		count = 0;
		ByteArrayOutputStream write = new ByteArrayOutputStream();
		try {
			// The payload is two bytes: a 0 opcode followed by 1 for strict or 0 otherwise.
			write.write(0);
			write.write(strict ? 1 : 0);
			notifyListener(88, write.toByteArray());
			write.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void sendUri(String uri, String artUri) {
		// Cached limitMax is only cleared when an art uri accompanies the request.
		if (artUri != null) {
			limitMax = null;
		}
		bootCount = -1;
		host = null;
		lastResponseKind = Device2.MediaState.NO_RESPONSE;
		ByteArrayOutputStream write = new ByteArrayOutputStream();
		try {
			write.write(2);
			// The payload is opcode 2, the uri bytes in the platform default charset, and a 0
			// terminator. It then carries the optional art uri bytes and a final 0. Without an art
			// uri the payload ends in two zero bytes. A null uri throws.
			write.write(uri.getBytes());
			write.write(0);
			if (artUri != null) {
				write.write(artUri.getBytes());
			}
			write.write(0);
			notifyListener(88, write.toByteArray());
			write.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Any IdentifiedDevice can compare equal if its identifier and type match, not only
		// another ContentStream.
		if (!(other instanceof IdentifiedDevice)) {
			return false;
		}
		IdentifiedDevice device = (IdentifiedDevice) other;
		String identifier = (String) alarmCommand.getSelectedObject();
		if (identifier == null) {
			if (device.getIdentifier() != null) {
				return false;
			}
		} else if (!identifier.equals(device.getIdentifier())) {
			return false;
		}
		return handler == device.getType();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		String identifier = (String) alarmCommand.getSelectedObject();
		// This uses the same identifier and handler as equals, so equal devices hash alike. With
		// both null the result is 31 * 31 = 961.
		int result = ((identifier == null ? 0 : identifier.hashCode()) + 31) * 31;
		ProductModel model = handler;
		return result + (model != null ? model.hashCode() : 0);
	}

	/** {@inheritDoc} */
	@Override
	public String getIdentity() {
		return getIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public void setVolume(float volume) {
		sendTemperature(volume);
	}

}
