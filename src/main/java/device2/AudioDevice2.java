/*
 * Models one networked amplifier as a set of user-facing settings that mirror the device's
 * reported state and send the user's edits back to it. Incoming packets enter through
 * parseMessage, which checks the session byte and the protocol version and then hands the payload
 * to a layout-specific parser picked by protocolVersion. Each parser feeds single fields to small
 * helpers and merges their change reports into the int mask that parseMessage returns in a Pair
 * with a timeout. Outgoing traffic leaves through notifyListener to the DataListener installed by
 * applyPacket: setting edits arrive in onValueChanged, the file and version requests build their
 * own payloads, and the replies to those requests are decoded in the command 88 branch and read
 * back through synchronized snapshot getters. Input frames are ElementGroup objects in the cache
 * map keyed by id, and setupControls and refreshWidgets reshape option lists and visibility once
 * the installed slot types and firmware word are known.
 */
package device2;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.image.DelayedAction;
import app.network2.Packet;
import app.setting.BooleanSettingsItem;
import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
import app.setting.FlagsSettingsItem;
import app.setting.FormulaLabeler;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import app.text.Version;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import app.state.Device2;

/**
 * The I1i integrated amplifier. Device model holding the input frames and the mixer, display,
 * network and group settings of a device.
 *
 * Holds one device's state as reported by its packets; parseMessage updates the fields from each
 * packet and reports what changed as a bit set. Device state decoded from status and record
 * frames. Parse methods return a bit mask of changed areas, 0 when nothing changed. Apply and check
 * methods return true only when a stored value changed.
 */
public class AudioDevice2 implements DeviceSettings2, ExtendedDevice, RoutingSettings, Setting.ValueListener, device2.Device2, Device2 {

    /**
     * Tag passed to Log.i when a type 2 or type 3 payload cannot be parsed in parseMessage; the
     * raw payload bytes are logged with it.
     */
    public static final String TAG = "n.o";
    // Firmware update server locations
    public static String FIRMWARE_BASE_URL = "https://firmware.service.example/images/firmwares/i1/";
    /**
     * Computed once from FIRMWARE_BASE_URL when the class is initialized, so assigning a new value
     * to FIRMWARE_BASE_URL afterwards leaves this test location unchanged.
     */
    public static String FIRMWARE_TEST_URL = FIRMWARE_BASE_URL + "test/";
    /**
     * Returned by getVersionFileName and appended by getLatestVersionLink to whichever base
     * location the ServerKind selects.
     */
    public static String LATEST_VERSION_FILE = "i1_latest.txt";
    /**
     * Returned as is by getFirmwareFolder; the asterisks are part of the stored string.
     */
    public static String FIRMWARE_FILE_PATTERN = "i1_*.*";
    public String hostName;
/**
     * Has no initializer of its own. It receives IDLE from the chained assignment in the
     * checkState initializer below. An initializer added here would run first and then be
     * overwritten by that assignment.
     */
    // Both check states start out idle
    public Device2.CheckState checkState = currentState = Device2.CheckState.IDLE;
    public Device2.MediaState previousMediaState;
    public Device2.MediaState pendingRequest;
    public String[] outputNames;
    public String[] modeNames;
    public String[] filterNames;
    public Date startDate;
    public int lastResponseCode;
    public int firmwareSize;
    public int statusCode;
    public int protocolMode;
    public int state;
    public int maxSegmentSize;
    public boolean reboot;
    public boolean factoryReset;
    public boolean factoryResetDone;
    public boolean ifmOld;
    public ChoiceSetting mainChoice;
    public ChoiceSetting gainControl;
    public ChoiceSetting inputChoice;
    public ChoiceSetting outputChoice;
    public ChoiceSetting[] channelChoices;
    public ChoiceSetting[] bandChoices;
    public ChoiceSetting sourceChoice;
    public ToggleSetting limitStandbyAnalog;
    public SeekBarSettingsItem delayControl;
    public SeekBarSettingsItem balanceSlider;
    public SeekBarSettingsItem trimSlider;
    public ColorSetting digitalColorControl;
    public ValueSettingsItem[] valueItems;
    public ValueSettingsItem channelValue;
    public ValueSettingsItem serialNumberValue;
    public ChoiceSetting phaseChoice;
    public ChoiceSetting rangeChoice;
    public ChoiceSetting displayChoice;
    public ValueSettingsItem versionValue;
    public ChoiceSetting sampleRateChoice;
    public ValueSettingsItem uptimeValue;
    public ValueSettingsItem temperatureValue;
    public FlagsSettingsItem counterFlags;
    public FlagsSettingsItem errorFlags;
    public FlagsSettingsItem statusFlags;
    public ColorSetting ledColorControl;
    public ColorSetting accentColorControl;


	// --- Status
	public MediaState connectionState = MediaState.NO_RESPONSE,
			mediaState = MediaState.NO_RESPONSE;
	/**
	 * Holds whatever setWriteOffset stores and getWriteOffset returns, despite its name;
	 * resetState sets it back to 0 on construction, clearState and resetProgress.
	 */
	public long connectedSince = 0L;
	/**
	 * Filled from the second byte of a version reply (command 88, sub-op 0) and handed out as
	 * FileSnapshot.chunkSize; queryVersion and every new version reply reset it to 0 before
	 * anything is parsed.
	 */
	public long endTimeMillis = 0L;
	/**
	 * Reply states for the command 88 sub-ops: lastResponse belongs to version replies,
	 * pendingResponse to list replies and lastResponseKind to sub-op 4. All three start at
	 * NO_RESPONSE, and resetState puts them, together with connectionState, back there.
	 */
	public MediaState lastResponseKind = MediaState.NO_RESPONSE,
			lastResponse = MediaState.NO_RESPONSE,
			pendingResponse = MediaState.NO_RESPONSE;

	// --- Input frames
	final public Map<Integer, ElementGroup> cache = new LinkedHashMap<Integer, ElementGroup>();

	/**
	 * Label table for channelSetting below protocol 260. Its 41 entries are the upper bound
	 * setSelectedSlot accepts in that case, and entry 0 is null, so getQualityLabel can return
	 * null for slot 0.
	 */
	@NonNull public String[] audioNames = {
			null, "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", ""};

	/**
	 * Read by getFormatLabel2 below protocol 260 at index channelSetting, so it keeps the same 41
	 * entries as audioNames; indexes 0 to 17 are null.
	 */
	@NonNull public String[] filePaths = {
			null, null, null,null,
			null, null, null, null,
			null, null, null, null,
			null, null, null, null,
			null, null, "","","",
			"", "","","","",
			"", "","","","",
			"", "","","","",
			"", "","","",""};
	/**
	 * Label table for channelSetting from protocol 260 on. Its 19 entries limit setSelectedSlot to
	 * 0..18, and slot 18 is null because getQualityLabel builds that label from defaultMode
	 * instead, as long as dirty is clear.
	 */
	@NonNull public String[] displayNames = {
			null, "DSP BOOTING", "INITIALIZING", "SETTING UP NETWORK",
			"OFFLINE", "READY", "NO AUDIO SIGNAL", "NO CABLE",
			"INVALID SIGNAL", "Fs UNKNOWN", "LINE", "ADC OVERFLOW", "RIAA","eRIAA",
			"", "COLUMBIA", "DECCA", "TELDEC", null
	};
	/**
	 * Label table for displayIndex below protocol 260; its 24 entries bound setInputIndex there
	 * and getFormatLabel indexes it directly.
	 */
	@NonNull public String[] inputNames = {
			null, "--         ", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", ""};
	/**
	 * Label table for displayIndex from protocol 260 on, limiting setInputIndex to 0..8.
	 * getFormatLabel treats index 5 as this entry plus statusText and index 6 as statusText alone.
	 */
	@NonNull public String[] clockSourceNames = {
			null, "--         ", "AUDIO IN   ", "INTERNAL   ", "SRC        ",
			null, null, "CLOCKING ERROR", ""};
	/**
	 * Indexed by lastStatus in statusText. With 23 entries, status values 23 to 72, which
	 * updateLastStatus still accepts, fall back to an empty string.
	 */
	@NonNull public String[] dspTexts = {
			"--         ", "", "", "",
			"", "", "", "",
			"", "", "", "",
			"", "", "","",
			"", "", "", "",
			"", "", ""
	};

	/**
	 * Source of the 0 to 7 spread decodeFrequency adds to values above 8192; it is created without
	 * a seed.
	 */
	@NonNull
	public Random random = new Random();
	/**
	 * Receives every outgoing message through notifyListener. While it is null those messages are
	 * dropped without an error, so requests made before applyPacket go nowhere.
	 */
	@Nullable public DataListener listener = null;
	/**
	 * Compared in equals and mixed into hashCode together with the MAC address string.
	 */
	@NonNull public ProductModel productModel = ProductModel.I1i;
	/**
	 * Read from the first two payload bytes of each type 0 packet, or -1 when that payload is
	 * shorter. It picks the parser for types 0, 2 and 3, the label tables, the color settings
	 * listed in buildControlTable, and whether group frames are parsed and built at all (only up
	 * to 261).
	 */
	public int protocolVersion = -1;
	/**
	 * Target byte of the last accepted type 0 packet. At -1 any first packet is accepted; after
	 * that, packets from an older session are dropped by the modulo-256 test in parseMessage.
	 */
	public int sessionId = -1;
	public boolean ready = false;
	/**
	 * Backs isMarked and setMarked and nothing else in this class.
	 */
	public boolean connected = false;
	/**
	 * Returned by isLocked; clearState sets it back to false.
	 */
	public boolean locked = false;
	/**
	 * Basis of isStale, which turns true once more than 21 seconds pass without setTimestamp or
	 * refreshTimestamp renewing it.
	 */
	@NonNull public Date createdAt = new Date();
	/**
	 * Stores the last status passed to onSignal; getIndex returns it.
	 */
	public int retryCount = 0;
	/**
	 * Connection stage shared across the class: 0 before a session or after clearState, 1 after
	 * the first type 0 packet, 2 after the first type 3 payload parses. isActive accepts 1 or 2,
	 * isReady only 2, and parseMessage drops every non-zero packet type while this is 0.
	 */
	public int attempts = 0;
	/**
	 * Integer.MIN_VALUE means no type 0 packet was seen yet; the first one sets it to 0. Bit 0 is
	 * set after a status payload parses and gates every non-zero packet type in parseMessage; bit
	 * 1 is set whenever a packet's patch value differs from 32 (for type 3, above 32) and is read
	 * by hasSecondFlag. MIN_VALUE has bit 0 clear, so only type 0 gets through before the first
	 * status.
	 */
	public int capabilityFlags = Integer.MIN_VALUE;
	/**
	 * Time of the last refresh request sent by onUpdate, used for its five-second throttle.
	 * parseMessage sets it to null when a session starts so the next onUpdate sends at once.
	 */
	@Nullable public Date lastUpdate = null;

	// --- Values set after the state reset in the constructor
	public int lastStatus;
	public boolean modeFlag;
	/**
	 * Two-byte format word from bytes 26 and 27 of the status payload, read only by
	 * parseStatusFlags; the Flags predicates in getQualityLabel and getFormatLabel2 inspect it.
	 */
	public int defaultMode;
	/**
	 * Source state from status byte 10, limited to 0, 1 or 2 by setSourceState; getPowerStatus
	 * maps 0 to null, 2 to true and 1 to false.
	 */
	public int maximumValue;
	/**
	 * Selected slot from status byte 12, bounded by the label table of the current protocol; picks
	 * the labels in getQualityLabel and getFormatLabel2.
	 */
	public int channelSetting;
	/**
	 * Input index from status byte 13, bounded like channelSetting; getFormatLabel uses it.
	 */
	public int displayIndex;
	/**
	 * Last display mode 2 or 3 noted by recordErrorCode. The start value 0xFF reads as -1 in a
	 * byte, which restoreStatus treats as nothing stored and replaces with 3.
	 */
	public byte channelMode;
	/**
	 * channelOne and channelTwo hold the two 16-bit values of status bytes 17 to 20 after
	 * decodeFrequency; bandCount and channelFour take bytes 21 and 22 unchanged.
	 */
	public int channelOne;
	public int channelTwo;
	public int bandCount;
	public int channelFour;
	public int channelFive;
	public int channelSix;
	public boolean optionFlag;
	public boolean dimmed;
	/**
	 * Gain in dB, clamped by updateGainAndFlags to -96..24. It starts at negative infinity so the
	 * first decoded gain always counts as a change; getBalance returns it and getGainText formats
	 * it.
	 */
	public float gainDb;
	/**
	 * isSecondaryActive can be true only while this is false.
	 */
	public boolean connected2;
	public boolean extraFlag;

	/**
	 * Frame the device reports as selected, taken from the low six bits of the mode byte; null
	 * when that id has no frame. getSourceOptions and toTrackInfo mark the option for this frame
	 * as current, and byte 16 of the status payload applies to its high-pass item.
	 */
	public ElementGroup activeSegment;
	public boolean activeSegmentFlag;
	/**
	 * Bit 7 of the mode byte. While set, getPowerStatus returns false, isPowerOff returns true,
	 * and getFormatLabel and getFormatLabel2 return null.
	 */
	public boolean dirty;

	// --- Setting Choices
	public ChoiceSetting muteSetting, phaseSetting, monoModeSetting, filterTypeControl, volumeStartMaxSetting,
			bassControl, usbAudioClassSetting, clockSetting, phonoEqSetting, backoffTimer;
	/**
	 * channelControls holds the two synchro outputs and shortcutSettings six shortcuts;
	 * applyEFlag, applyIndexedFlag, applyChain and buildControlTable index them without checking
	 * the array length.
	 */
	public ChoiceSetting[] channelControls, shortcutSettings;
	/**
	 * Built in the constructor: balanceControl is the room choice (0x50 sub 0), rolePresetSetting
	 * the role (sub 1), poeSetting the PoE answer (sub 5) and bypassControl the power-off command
	 * (sub 7). Together with the group flags they make up the frame encodeFrame writes.
	 */
	public ChoiceSetting rolePresetSetting, balanceControl, poeSetting, bypassControl;
	/**
	 * lockControl, controllerControl and errorCounter use the local code 0xFFFF with sub-codes
	 * 0x10, 0 and 1; onValueChanged forwards changes of controllerControl and errorCounter only.
	 */
	public ToggleSetting displayPowerControl, lockControl, controllerControl, errorCounter;
	/**
	 * The six color settings carry code 0x43 with sub-bytes 0 to 5 in the order pcm, 1, analog, 3,
	 * 4, 5; checkBlock updates them by that index.
	 */
	public ColorSetting pcmColorControl, colorControl1, analogColorControl, colorControl3, colorControl4, colorControl5;
	/**
	 * balanceControl2 is the balance slider, balanceControl3 global feedback, and humidityChannel
	 * and auxControl the normal and dimmed brightness sliders that applyEqualizerBand addresses as
	 * 3 and 4.
	 */
	public SeekBarSettingsItem balanceControl2, balanceControl3, humidityChannel, auxControl;
	/**
	 * Device name item; checkNameString fills it from the 13 name bytes of the group and config
	 * frames, getName returns it and setName writes it.
	 */
	public TextSettingsItem nicknameSetting;
	public ValueSettingsItem durationControl, heaterCommand, relayCommand, dimmerCommand,
			rateControl, channelChoice, offsetControl, alarmCommand, ipAddressControl, ipSettingsItem,
			colorsGroup, brightnessGroup, blindCommand, groupFunctions;
	/**
	 * The five slot items in order ethernet, analog, digital 1, digital 2 and synchro.
	 * matchesAudioState and matchesInputState read entries 2 and 3, isAudioSlotActive and
	 * isPowerSlotActive entry 1, matchesDisplayState entry 4, and matchesPowerState reads
	 * relayCommand, entry 0, directly.
	 */
	public ValueSettingsItem[] byteControls;
	/**
	 * Group flag items: brightnessRequest, colorRequest and phaseGroupSetting use code 0x50, 3
	 * with a third byte 0 to 2, powerGroupSetting 0x50, 2, 1. applyNibbleFlags and checkJ fill
	 * them from packets and encodeFrame reads them back.
	 */
	public FlagsSettingsItem phaseGroupSetting, brightnessRequest, colorRequest, powerGroupSetting;
	/**
	 * Replaced rather than mutated: the gapless toggle and setupControls build new managers, and
	 * setAvailable and onValueChanged copy the entries and params of the old one, so it must not
	 * be null when those run.
	 */
	public UpnpManager upnpService;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param macAddress - MAC address of this device
	 */
	public AudioDevice2 (@NonNull String macAddress) {
		// Runs before any setting object exists, so resetState may only touch plain fields; true
		// also stamps lastCheckTime with the current time.
		resetState(true);
		// Integer.MIN_VALUE differs from every byte, so the first status byte in 0..72 that
		// updateLastStatus sees counts as a change.
		lastStatus = Integer.MIN_VALUE;
		modeFlag = false;
		// Start value of the format word until parseStatusFlags reads bytes 26 and 27.
		defaultMode = Flags.firstGroup;
		maximumValue = 0;
		channelSetting = 0;
		displayIndex = 0;
		// 0xFF stored in a byte is -1, the value restoreStatus treats as no display mode
		// remembered.
		channelMode = (byte) 0xFF;
		channelOne = 0;
		channelTwo = 0;
		bandCount = 0;
		channelFour = 0;
		channelFive = 0;
		channelSix = 0;
		optionFlag = false;
		dimmed = false;
		// Negative infinity compares unequal to any clamped gain, so the first decoded gain
		// reports a change.
		gainDb = Float.NEGATIVE_INFINITY;
		connected2 = false;
		extraFlag = false;

		// Given to every frame's Type choice together with the byte 0x04, which is the Bypass
		// entry of formatOptions, plus a title and a confirmation message.
		Setting.Choice applyChoice = new Setting.Choice(new ArrayList() {{ add ((byte) 0x04); }}, "Apply setting",
				"This setting will change the output to the maximum level.\nAre you sure to continue ?");

		// Pairs are label object first and wire byte second. Here true maps to 0x01 and false to
		// 0x00; displayToggle further down uses the inverse mapping.
		ArrayList onOff = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		// Clock source options shared by all frames until setupControls replaces them with list
		// objects built from this device.
		ArrayList inputOptions = new ArrayList() {{
			add(new Pair<>("Internal clock", (byte) 0x01));
			add(new Pair<>("Audio in", (byte) 0x02));
			add(new Pair<>("Sample rate converter", (byte) 0x03));
			add(new Pair<>("Sync High-Z", (byte) 0x04));
			add(new Pair<>("", (byte) 0x05));
		}};

		// Here the byte comes first: 0x01 maps to false and 0x02 to true, which fits
		// applyByteFlags checking a root only for flags values above 1.
		ArrayList bitsOptions = new ArrayList() {{
			add(new Pair<>((byte) 0x01, false));
			add(new Pair<>((byte) 0x02, true));
		}};

		// Type values as the device sends them in record flags bytes; applyByteFlags selects one
		// of these for any flags value other than 1, and setupControls later narrows the list per
		// frame.
		ArrayList formatOptions = new ArrayList() {{
			add(new Pair<>("Disabled", (byte) 0x01));
			add(new Pair<>("Normal", (byte) 0x02));
			add(new Pair<>("Phono", (byte) 0x03));
			add(new Pair<>("Bypass", (byte) 0x04));
		}};

		// Shared label formatter for the Gain sliders of frames 3, 4 and 5.
		FormulaLabeler sliderFormatter = new FormulaLabeler(null, "", "",
				new float[]{-18f, 1f}, 1f, 1f);

		// Reused for each frame below; every putFrame stores the current object before the
		// variable points at the next new group.
		ElementGroup createdResponse;

		cache.clear();

		// --- Inputs - Frame 0
		putFrame(0, new ElementGroup(new BooleanSettingsItem(false, "...",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x00), bitsOptions, true)));

		// --- Inputs - Frame 1 (Streaming)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "STREAMING",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x01), bitsOptions, true));
		// Each frame uses the item layout the record parsers rely on: item 0 the name (code 0x46),
		// item 1 the clock source (0x1A), item 2 the type (0x1C, the same code as the root), and
		// on analog frames item 3 the gain (0x1D) and item 4 the high-pass toggle (0x18). The
		// second byte of each code is the frame id.
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x01), "Input rename", 13, true, "STREAMING"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x01), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x01), formatOptions, (byte) 2, applyChoice));
		// putFrame writes the id into the group's order before storing it, so getOrder equals the
		// map key for frames added this way.
		putFrame(1, createdResponse);

		// --- Inputs - Frame 2 (RoonReady)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "Roon Ready",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x02), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x02), "Input rename", 13, true, "Roon Ready"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x02), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x02), formatOptions, (byte) 2, applyChoice));
		putFrame(2, createdResponse);

		// --- Inputs - Frame 17 (TIDAL Connect)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "TIDAL Connect",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x11), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x11), "Input rename", 13, true, "TIDAL Connect"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x11), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x11), formatOptions, (byte) 2, applyChoice));
		// Frames 17, 18 and 19 are added right after frame 2, so the LinkedHashMap order that
		// getSourceOptions and the listener loop follow is not numeric.
		putFrame(0x11, createdResponse);

		// --- Inputs - Frame 18
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x12), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x12), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x12), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x12), formatOptions, (byte) 2, applyChoice));
		putFrame(0x12, createdResponse);

		// --- Inputs - Frame 19
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x13), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x13), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x13), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x13), formatOptions, (byte) 2, applyChoice));
		putFrame(0x13, createdResponse);

		// --- Inputs - Frame 7
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "CH-LINK 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x07), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x07), "Input rename", 13, true, "CH-LINK 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x07), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x07), formatOptions, (byte) 2, applyChoice));
		putFrame(7, createdResponse);

		// --- Inputs - Frame 8
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x08), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x08), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x08), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x08), formatOptions, (byte) 2, applyChoice));
		putFrame(8, createdResponse);

		// --- Inputs - Frame 9
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "COAXIAL 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x09), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x09), "Input rename", 13, true, "COAXIAL 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x09), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x09), formatOptions, (byte) 2, applyChoice));
		putFrame(9, createdResponse);

		// --- Inputs - Frame 10
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "OPTICAL 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0A), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0A), "Input rename", 13, true, "OPTICAL 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0A), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0A), formatOptions, (byte) 2, applyChoice));
		putFrame(10, createdResponse);

		// --- Inputs - Frame 11
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "USB 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0B), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0B), "Input rename", 13, true, "USB 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0B), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0B), formatOptions, (byte) 2, applyChoice));
		putFrame(11, createdResponse);

		// --- Inputs - Frame 3
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "ANALOG IN 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x03), bitsOptions, true), device2.Device2.SignalType.DIFFERENTIAL);
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x03), "Input rename", 13, true, "ANALOG IN 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x03), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x03), formatOptions, (byte) 2, applyChoice));
		// Only frames 3, 4 and 5 get item 3, so checkSlotLevel finds a slider for those ids and
		// returns false for every other id.
		createdResponse.addItem(3, new SeekBarSettingsItem(true, "\t\tGain", sliderFormatter, 1,
				Setting.Packet.encodeShortByte(0x1D, (byte) 0x03), 0, 36, 37, 18));
		putFrame(3, createdResponse);

		// --- Inputs - Frame 4
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "ANALOG IN 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x04), bitsOptions, true), device2.Device2.SignalType.SINGLE_ENDED);
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x04), "Input rename", 13, true, "ANALOG IN 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x04), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x04), formatOptions, (byte) 2, applyChoice));
		createdResponse.addItem(3, new SeekBarSettingsItem(true, "\t\tGain", sliderFormatter, 1,
				Setting.Packet.encodeShortByte(0x1D, (byte) 0x04), 0, 36, 37, 18));
		// Item 4 exists only on frames 4 and 5; checkSlotMode looks for it there, and
		// refreshWidgets shows it only while the frame is active and its Type value is 3.
		createdResponse.addItem(4, new ToggleSetting(true, "\t\tHigh-pass filter",
				Setting.Packet.encodeShortByte(0x18, (byte) 0x04), onOff, (byte) 1));
		putFrame(4, createdResponse);

		// --- Inputs - Frame 5 (ANALOG IN 3)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "ANALOG IN 3",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x05), bitsOptions, true), device2.Device2.SignalType.SINGLE_ENDED);
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x05), "Input rename", 13, true, "ANALOG IN 3"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x05), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x05), formatOptions, (byte) 2, applyChoice));
		createdResponse.addItem(3, new SeekBarSettingsItem(true, "\t\tGain", sliderFormatter, 1,
				Setting.Packet.encodeShortByte(0x1D, (byte) 0x05), 0, 36, 37, 18));
		createdResponse.addItem(4, new ToggleSetting(true, "\t\tHigh-pass filter",
				Setting.Packet.encodeShortByte(0x18, (byte) 0x05), onOff, (byte) 1));
		putFrame(5, createdResponse);

		// --- Inputs - Frame 6 (PHONO)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "PHONO",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x06), bitsOptions, false));
		createdResponse.addItem(0, new TextSettingsItem(false, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x06), "Input rename", 13, true, "PHONO"));
		createdResponse.addItem(1, new ChoiceSetting(false, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x06), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(false, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x06), formatOptions, (byte) 1, applyChoice));
		// refreshWidgets passes false for this frame and for frame 0, so once a record makes
		// either visible, the next refresh hides it again.
		putFrame(6, createdResponse);

		// --- Inputs - Frame 12
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "CH-LINK 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0C), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0C), "Input rename", 13, true, "CH-LINK 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0C), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0C), formatOptions, (byte) 2, applyChoice));
		putFrame(12, createdResponse);

		// --- Inputs - Frame 13
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0D), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0D), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0D), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0D), formatOptions, (byte) 2, applyChoice));
		putFrame(13, createdResponse);

		// --- Inputs - Frame 14 (COAXIAL 2)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "COAXIAL 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0E), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0E), "Input rename", 13, true, "COAXIAL 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0E), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0E), formatOptions, (byte) 2, applyChoice));
		putFrame(14, createdResponse);

		// --- Inputs - Frame 15 (OPTICAL 2)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "OPTICAL 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0F), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0F), "Input rename", 13, true, "OPTICAL 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0F), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0F), formatOptions, (byte) 2, applyChoice));
		putFrame(15, createdResponse);

		// --- Inputs - Frame 16 (USB 2)
		createdResponse = new ElementGroup(new BooleanSettingsItem(false, "USB 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x10), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x10), "Input rename", 13, true,"USB 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x10), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x10), formatOptions, (byte) 2, applyChoice));
		putFrame(16, createdResponse);

		// Every frame starts hidden together with its children, and this object becomes the value
		// listener of every root and item so user edits reach onValueChanged.
		for (ElementGroup response: cache.values()) {
			response.refresh(false);
			response.applyListener(this);
		}

		// Frame 0 serves as the selection until the first mode byte names a frame.
		activeSegment = findFrameById(0);
		activeSegmentFlag = false;
		dirty = false;

		// ===================
		// --- Mixer
		// ===================
		ArrayList yesNo = new ArrayList() {{
			add(new Pair<>("Muted",(byte)0x01));
			add(new Pair<>("Unmuted",(byte)0x00));
		}};

		// Code 0x12 is also packet type 18, which parseMessage routes to updateFlagS, so the same
		// number carries edits out and state updates in; most codes below follow this pairing.
		muteSetting = new ChoiceSetting(true, "Mute",
				Setting.Packet.encodeShort(0x12), yesNo, (byte) 0);
		muteSetting.setListener(this);

		ArrayList outOfPhase = new ArrayList() {{
			add(new Pair<>("In phase",(byte)0x00));
			add(new Pair<>("Out of phase",(byte)0x01));
		}};

		// Code 0x17 pairs with packet type 23, handled by updateFlagT.
		phaseSetting = new ChoiceSetting(true, "Phase polarity",
				Setting.Packet.encodeShort(0x17), outOfPhase, (byte) 0);
		phaseSetting.setListener(this);

		FormulaLabeler labeler = new FormulaLabeler("", "Centered", "",
				1, new float[] { 0, 0.5f }, 2f, 2f);
		// Code 0x1E pairs with packet type 30, which sets the slider through checkIndexBit.
		balanceControl2 = new SeekBarSettingsItem(true, "Balance", labeler, 1,
				Setting.Packet.encodeShort(0x1E), -12, 12, 25, 0);
		balanceControl2.setListener(this);

		ArrayList monoModes = new ArrayList() {{
			add(new Pair<>("Stereo",(byte)0x00));
			add(new Pair<>("Mono",(byte)0x01));
		}};

		// Code 0x1F pairs with packet type 31 through applyBasicChoice3; getOutputEnabled reports
		// it only while the item is visible.
		monoModeSetting = new ChoiceSetting("Mono mode",
				Setting.Packet.encodeShort(0x1F), monoModes, (byte) 0);
		monoModeSetting.setListener(this);

		FormulaLabeler volumeFormat = new FormulaLabeler(null, null, "", new float[]{0, 20}, 2f, 2f);
		// Addressed as 0x31 with sub-id 3; applyChannelLevel accepts only that id for packet type
		// 49, and getStatusText prints this slider's display text.
		balanceControl3 = new SeekBarSettingsItem(true, "Global feedback", volumeFormat, 1,
				Setting.Packet.encodeShortByte(0x31, (byte) 0x03), 0, 5, 6, 0);
		balanceControl3.setListener(this);

		// === Filter type ===
		ArrayList pickerOptions = new ArrayList() {{
			add(new Pair<>("Minimal phase", (byte) 0x01));
			add(new Pair<>("Linear phase", (byte) 0x02));
			add(new Pair<>("Spline", (byte) 0x03));
		}};

		// Shares code 0x19 with the phono curve; sub-id 3 or 4 tells them apart in packet type 25.
		// setupControls later removes the third entry.
		filterTypeControl = new ChoiceSetting(true, "Filter type",
				Setting.Packet.encodeShortByte(0x19, (byte) 0x03), pickerOptions, (byte) 1);
		filterTypeControl.setListener(this);

		ArrayList volumeChoices = new ArrayList() {{
			add(new Pair<>("" , (byte) 0x00));
			add(new Pair<>("", (byte) 0x01));
			add(new Pair<>("", (byte) 0x02));
			add(new Pair<>("", (byte) 0x03));
		}};

		// Packet type 43 updates this through checkMode.
		volumeStartMaxSetting = new ChoiceSetting(true, "Volume start max",
				Setting.Packet.encodeShort(0x2B), volumeChoices, (byte) 0);
		volumeStartMaxSetting.setListener(this);

		ArrayList maxVolumeOpts = new ArrayList() {{
			add(new Pair<>("", (byte) 0x02));
			add(new Pair<>("", (byte) 0x03));
			add(new Pair<>("", (byte) 0x04));
			add(new Pair<>("", (byte) 0x05));
			add(new Pair<>("", (byte) 0x06));
		}};

		// Packet type 44 updates this through checkRange, and getMasterVolume maps its bytes 2 to
		// 6 to fixed decibel levels.
		bassControl = new ChoiceSetting(true, "Volume max",
				Setting.Packet.encodeShort(0x2C), maxVolumeOpts, (byte) 5);
		bassControl.setListener(this);

		ArrayList usbClassOpts = new ArrayList() {{
			add(new Pair<>("", (byte) 0x00));
			add(new Pair<>("2.0 (above 96 kHz)", (byte) 0x01));
		}};

		// Packet type 45 updates this through checkBypass; refreshWidgets shows it only when a
		// digital slot holds type 6, 7 or 8.
		usbAudioClassSetting = new ChoiceSetting(true, "USB audio class",
				Setting.Packet.encodeShort(0x2D), usbClassOpts, (byte) 0);
		usbAudioClassSetting.setListener(this);

		ArrayList usbPower = new ArrayList() {{
			add(new Pair<>("Auto shutdown", (byte) 0x00));
			add(new Pair<>("Always on", (byte) 0x01));
		}};

		// Packet type 46 updates this through checkLevel; it shares the visibility rule of
		// usbAudioClassSetting.
		clockSetting = new ChoiceSetting(true, "USB audio power",
				Setting.Packet.encodeShort(0x2E), usbPower, (byte) 1);
		clockSetting.setListener(this);

		// === Phono EQ curve ===
		ArrayList eqCurves = new ArrayList() {{
			add(new Pair<>("RIAA", (byte) 0x01));
			add(new Pair<>("eRIAA", (byte) 0x02));
			add(new Pair<>("", (byte) 0x03));
			add(new Pair<>("COLUMBIA", (byte) 0x04));
			add(new Pair<>("DECCA", (byte) 0x05));
			add(new Pair<>("TELDEC", (byte) 0x06));
		}};

		// Sub-id 4 of code 0x19; packet type 25 with b0 4 reaches it through checkBalanceSetting.
		// refreshWidgets shows it only while the analog slot holds the byte 0x89.
		phonoEqSetting = new ChoiceSetting(true, "Phono EQ curve",
				Setting.Packet.encodeShortByte(0x19, (byte) 0x04), eqCurves, (byte) 1);
		phonoEqSetting.setListener(this);

		// === Synchro outputs ===
		ArrayList autoOptions = new ArrayList() {{
			add(new Pair<>("Auto", (byte) 0x01));
			add(new Pair<>("Off", (byte) 0x00));
			add(new Pair<>("Loopback", (byte) 0x02));
			add(new Pair<>("Internal", (byte) 0x03));
		}};

		channelControls = new ChoiceSetting[2];
		// Both synchro outputs use code 0x3C with the bytes 0x01 and then 0x4D or 0x5D; packet
		// type 60 matches the same bytes, 77 and 93 in decimal, to pick entry 0 or 1.
		channelControls[0] = new ChoiceSetting(true, "Synchro output 1",
				Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x4D), autoOptions, (byte) 1);
		channelControls[0].setListener(this);
		channelControls[1] = new ChoiceSetting(true, "Synchro output 2",
				Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x5D), autoOptions, (byte) 1);
		channelControls[1].setListener(this);

		// === Shortcuts ===
		ArrayList targetOptions = new ArrayList() {{
			add(new Pair<>("None", (byte) 0x00));
			add(new Pair<>("Mute", (byte) 0x01));
			add(new Pair<>("Phase polarity", (byte) 0x03));
			add(new Pair<>("Balance", (byte) 0x0D));
			add(new Pair<>("Channel mode", (byte) 0x02));
			add(new Pair<>("Global feedback", (byte) 0x04));
			add(new Pair<>("Input clock source", (byte) 0x05));
			add(new Pair<>("Input gain", (byte) 0x06));
			add(new Pair<>("Filter type", (byte) 0x07));
			add(new Pair<>("Phono EQ curve", (byte) 0x08));
			add(new Pair<>("Display mode", (byte) 0x09));
			add(new Pair<>("", (byte) 0x0A));
			add(new Pair<>("Color", (byte) 0x0C));
		}};

		// Six shortcuts with code 0x60 and index 0 to 5. Packet type 96 and applyFlagArray update
		// them through applyIndexedFlag, and setupControls swaps in an option list filtered by
		// installed slots.
		shortcutSettings = new ChoiceSetting[6];
		// A byte counter covers 0..5 and goes straight into the second code byte.
		for ( byte i = 0; i <= 5; i++) {
			String label = String.format(Locale.US, "Shortcut %d", 1+i);
			shortcutSettings[i] = new ChoiceSetting(true, label,
					Setting.Packet.encodeShortByte(0x60, i), targetOptions, (byte) 0);
			shortcutSettings[i].setListener(this);
		}

		// === Display ===
		ArrayList displayOptions = new ArrayList() {{
			add(new Pair<>("Off", (byte) 0x02));
			add(new Pair<>("Status", (byte) 0x03));
			add(new Pair<>("Volume", (byte) 0x04));
			add(new Pair<>("Temperature", (byte) 0x05));
		}};

		// Display mode, code 0x40. recordErrorCode applies incoming values and remembers 2 and 3
		// in channelMode so restoreStatus can go back to them.
		backoffTimer = new ChoiceSetting(true, "Display mode",
				Setting.Packet.encodeShort(0x40), displayOptions, (byte) 3);
		backoffTimer.setListener(this);

		ArrayList displayToggle = new ArrayList() {{
			// Inverse of onOff: true travels as 0x00 and false as 0x01.
			add(new Pair<>(true, (byte) 0x00));
			add(new Pair<>(false, (byte) 0x01));
		}};

		// Code 0x41; isStatusSet applies values from full status layouts and packet type 65
		// handles single updates.
		displayPowerControl = new ToggleSetting(true, "",
				Setting.Packet.encodeShort(0x41), displayToggle, (byte) 0);
		displayPowerControl.setListener(this);

		// === Brightness ===
		FormulaLabeler brightnessFormat = new FormulaLabeler("", new float[]{0, 10});

		// Heading item without a send code; it precedes the two brightness sliders in the display
		// section.
		brightnessGroup = new ValueSettingsItem(true, "Brightness");

		// Normal brightness, code 0x42 sub 3. applyEqualizerBand with index 3 sets its value and,
		// when given a maximum of 1 or more, its range first.
		humidityChannel = new SeekBarSettingsItem("\t\tNormal", brightnessFormat,
				Setting.Packet.encodeShortByte(0x42, (byte) 3), 1, 10, 10, 10);
		humidityChannel.setListener(this);

		// Dimmed brightness, code 0x42 sub 4, reached through applyEqualizerBand with index 4.
		auxControl = new SeekBarSettingsItem("\t\tDimmed", brightnessFormat,
				Setting.Packet.encodeShortByte(0x42, (byte) 4), 1, 10, 10, 10);
		auxControl.setListener(this);

		// === Colors ===
		ArrayList colorPalette = new ArrayList() {{
			add(new Pair<>(Color.RED, (byte) 0x00));
			add(new Pair<>(Color.GREEN, (byte) 0x01));
			add(new Pair<>(Color.BLUE, (byte) 0x02));
			add(new Pair<>(Color.WHITE, (byte) 0x03));
			add(new Pair<>(Color.YELLOW, (byte) 0x04));
			add(new Pair<>(Color.MAGENTA, (byte) 0x05));
			add(new Pair<>(Color.CYAN, (byte) 0x06));
			add(new Pair<>(Color.TRANSPARENT, (byte) 0x07));
		}};

		colorsGroup = new ValueSettingsItem(true, "Colors");

		// Color codes run 0x43 sub 0 to 5, and checkBlock with index n updates the setting whose
		// sub-byte is n.
		pcmColorControl = new ColorSetting(true, "\t\tPCM",
				Setting.Packet.encodeShortByte(0x43, (byte) 0x00), colorPalette, new byte[]{0x00, 0x0A}, new byte[]{});
		pcmColorControl.setListener(this);

		colorControl1 = new ColorSetting(true, "",
				Setting.Packet.encodeShortByte(0x43, (byte) 0x01), colorPalette, new byte[]{0x00, 0x0A}, new byte[]{});
		colorControl1.setListener(this);

		analogColorControl = new ColorSetting(true, "\t\tAnalog",
				Setting.Packet.encodeShortByte(0x43, (byte) 0x02), colorPalette, new byte[]{0x00, 0x0A}, new byte[]{});
		analogColorControl.setListener(this);

		colorControl3 = new ColorSetting(true, "",
				Setting.Packet.encodeShortByte(0x43, (byte) 0x03), colorPalette, new byte[]{0x00, 0x0A}, new byte[]{});
		colorControl3.setListener(this);

		colorControl4 = new ColorSetting(true, "",
				Setting.Packet.encodeShortByte(0x43, (byte) 0x04), colorPalette, new byte[]{0x00, 0x0A}, new byte[]{});
		colorControl4.setListener(this);

		colorControl5 = new ColorSetting(true, "",
				Setting.Packet.encodeShortByte(0x43, (byte) 0x05), colorPalette, new byte[]{0x00, 0x0A}, new byte[]{});
		colorControl5.setListener(this);

		// === Firmware ===
		ArrayList firmwareVersion = new ArrayList() {{
			add(new Pair<>(null, (byte) 0x00));
		}};

		// Firmware version item. It starts with a null object, so every version check treats the
		// device as unknown until selectChannel stores the word from a config frame.
		durationControl = new ValueSettingsItem(true, "Firmware version", 0, firmwareVersion, (byte) 0);

		ArrayList updateGate = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		// Updater toggle on the local code 0xFFFF with sub-byte 0x10. onValueChanged has no case
		// for 0x10, so changes stay local; setUpgraderEnabled writes it and isUpgraderEnabled
		// reads it.
		lockControl = new ToggleSetting(false, "Updater",
				Setting.Packet.encodeShortByte(0xFFFF, (byte) 0x10), updateGate, (byte) 1);
		lockControl.setListener(this);

		// === Upsampler ===
		ArrayList upsamplerOptions = new ArrayList() {{
			add(new Pair<>("None", (byte) 0x00));
			add(new Pair<>("Basic", (byte) 0x01));
			add(new Pair<>("Spline", (byte) 0x02));
		}};

		// Display-only item that setupControls sets to 0, 1 or 2 from the firmware word and the
		// digital slot types.
		heaterCommand = new ValueSettingsItem(true, "Upsampler", 0, upsamplerOptions, (byte) 1);

		// === Slots ===
		ArrayList slotOptions = new ArrayList() {{
			add(new Pair<>("None", (byte) 0x00));
			add(new Pair<>("Control", (byte) 0x01));
			add(new Pair<>("Streaming", (byte) 0x02));
			add(new Pair<>("Digital in 1", (byte) 0x03));
			add(new Pair<>("Digital in 2", (byte) 0x04));
			add(new Pair<>("Digital in 3", (byte) 0x05));
			add(new Pair<>("USB in 1", (byte) 0x06));
			add(new Pair<>("USB in 2", (byte) 0x07));
			add(new Pair<>("USB in 3", (byte) 0x08));
			add(new Pair<>("Line in/out", (byte) 0x09));
			add(new Pair<>("Phono + Line in/out", (byte) 0x89));
			add(new Pair<>("Sync I/O", (byte) 0x0A));
			add(new Pair<>("Digital in HD 1", (byte) 0x0B));
			add(new Pair<>("Digital in HD 2", (byte) 0x0C));
			add(new Pair<>("Digital in HD 3", (byte) 0x0D));
			add(new Pair<>("Streaming HD", (byte) 0x0E));
			add(new Pair<>("Clock Sync", (byte) 0x0F));
			add(new Pair<>("Unknown", (byte) 0xFE));
			add(new Pair<>("Unsupported", (byte) 0xFD));
		}};

		// Slot types reported by the device, in the order applyStatusBytes fills them from bytes 6
		// to 10 of a config payload.
		relayCommand = new ValueSettingsItem(true, "Slot ethernet", 0, slotOptions, (byte) 0);
		dimmerCommand = new ValueSettingsItem(true, "Slot analog", 0, slotOptions, (byte) 0);
		rateControl = new ValueSettingsItem(true, "Slot digital 1", 0, slotOptions, (byte) 0);
		channelChoice = new ValueSettingsItem(true, "Slot digital 2", 0, slotOptions, (byte) 0);
		offsetControl = new ValueSettingsItem(true, "Slot synchro", 0, slotOptions, (byte) 0);

		byteControls = new ValueSettingsItem[]{
				relayCommand,dimmerCommand,rateControl,channelChoice,offsetControl
		};

		// === MAC Address ===
		ArrayList macOptions = new ArrayList() {{
			add(new Pair<>(macAddress, (byte) 0x00));
		}};

		// Its object is the constructor's MAC string, which getDisplayName, getIdentifier, equals
		// and hashCode read.
		alarmCommand = new ValueSettingsItem(true, "MAC address", 0, macOptions, (byte) 0);

		// === IP Address ===
		ArrayList ipOptions = new ArrayList() {{
			InetAddress loopback = InetAddress.getLoopbackAddress();
			add(new Pair<>(loopback, (byte) 0x00));
		}};

		// Starts with the loopback address so setAddress has a stored value to call equals on when
		// the first packet arrives.
		ipAddressControl = new ValueSettingsItem(true, "IP address", 0, ipOptions, (byte) 0);

		// === Roles ===
		ArrayList roleOptions = new ArrayList() {{
			add(new Pair<>("Power master", (byte) 0x01));
			add(new Pair<>("Master", (byte) 0x02));
			add(new Pair<>("Client", (byte) 0x03));
			add(new Pair<>("Custom", (byte) 0x04));
		}};

		// Role preset, code 0x50 sub 1. Value 4 (Custom) makes refreshWidgets show the group flag
		// settings and both headings.
		rolePresetSetting = new ChoiceSetting(true, "Role preset",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x01), roleOptions, (byte) 2);
		rolePresetSetting.setListener(this);

		// === Room ===
		ArrayList roomOptions = new ArrayList() {{
			add(new Pair<>("1", (byte) 0x00));
			add(new Pair<>("2", (byte) 0x01));
			add(new Pair<>("3", (byte) 0x02));
			add(new Pair<>("4", (byte) 0x03));
			add(new Pair<>("5", (byte) 0x04));
			add(new Pair<>("6", (byte) 0x05));
			add(new Pair<>("7", (byte) 0x06));
		}};

		// Room choice, code 0x50 sub 0. parseMessage also selects it from the sequence number of
		// each type 0 packet, and getFlags and setFlags read and write it.
		balanceControl = new ChoiceSetting(true, "Room",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x00), roomOptions, (byte) 0);
		balanceControl.setListener(this);

		// === Power Over Ethernet (PoE) ===
		ArrayList poeOptions = new ArrayList() {{
			add(new Pair<>("", (byte) 0x00));
			add(new Pair<>("If Power-over-Ethernet", (byte) 0x01));
			add(new Pair<>("Yes", (byte) 0x02));
		}};

		// PoE choice, code 0x50 sub 5; setupControls offers the Yes entry only when the ethernet
		// slot type is 1 or 14.
		poeSetting = new ChoiceSetting(true, "",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x05), poeOptions, (byte) 0x01);
		poeSetting.setListener(this);

		// === IP Settings ===
		ArrayList ipSettingsOptions = new ArrayList() {{
			add(new Pair<>("", (byte) 0x00));
			add(new Pair<>("Direct-Link", (byte) 0x01));
			add(new Pair<>("Manual", (byte) 0x02));
		}};

		// Item without a send code; checkH stores incoming bytes in it and encodeFrame writes its
		// bytes at field 4 of the group frame.
		ipSettingsItem = new ValueSettingsItem(true, "IP settings", 0, ipSettingsOptions, (byte) 0x00);

		// === Nickname ===
		nicknameSetting = new TextSettingsItem(true, "Nickname",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x06), "Device rename", 13, true, "");
		nicknameSetting.setListener(this);

		// === Power off command ===
		ArrayList bypassOptions = new ArrayList() {{
			add(new Pair<>("", (byte) 0x00));
			add(new Pair<>("Yes", (byte) 0x01));
		}};

		// Power-off command, code 0x50 sub 7; isOnlineNow reads it once the session is at stage 2.
		bypassControl = new ChoiceSetting(true, "Power off command",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x07), bypassOptions, (byte) 0x01);
		bypassControl.setListener(this);

		// === Room and group functions ===
		blindCommand = new ValueSettingsItem(true, "Room functions");
		// Both headings are shown together with the group flags only while the role preset is
		// Custom.
		groupFunctions = new ValueSettingsItem(true, "Group functions");

		ArrayList groupTypeOptions = new ArrayList() {{
			add(new Pair<>("Group 1", (byte) 0x00));
			add(new Pair<>("Group 2", (byte) 0x01));
			add(new Pair<>("Group 3", (byte) 0x02));
			add(new Pair<>("Group 4", (byte) 0x03));
			add(new Pair<>("Group 5", (byte) 0x04));
			add(new Pair<>("Group 6", (byte) 0x05));
			add(new Pair<>("Group 7", (byte) 0x06));
			add(new Pair<>("Group 8", (byte) 0x07));
		}};

		// Codes 0x50, 3, n for n 0 to 2 match the index2 values encodeFrame compares with
		// bytesToUnsignedShort(3, n), so an edit of one of these items replaces only its own
		// nibble in the outgoing frame.
		brightnessRequest = new FlagsSettingsItem(true, "\t\tVolume", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x00),
				groupTypeOptions, (byte)0,false, false);
		brightnessRequest.setListener(this);

		colorRequest = new FlagsSettingsItem(true, "\t\tInput", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x01),
				groupTypeOptions, (byte)0,false, false);

		colorRequest.setListener(this);

		phaseGroupSetting = new FlagsSettingsItem(true, "\t\tPhase", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x02),
				groupTypeOptions, (byte)0,false, false);

		phaseGroupSetting.setListener(this);

		// Only this item receives the extra 2 before its code; its code bytes 2 and 1 match the J
		// flag branch in encodeFrame.
		powerGroupSetting = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(0x50, (byte)0x02, (byte) 0x01),
				groupTypeOptions, (byte)0,false, false);

		powerGroupSetting.setListener(this);


		// === Controller ===
		ArrayList controllerOptions = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		// Controller toggle on local code 0xFFFF sub 0; setEnabled changes it only at stage 0 and
		// isAvailable reads it.
		controllerControl = new ToggleSetting(true, "Controller",
				Setting.Packet.encodeShortByte(0xFFFF, (byte) 0x00), controllerOptions, (byte) 0x01);
		controllerControl.setListener(this);

		// === Gapless ===
		ArrayList gaplessOptions = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		// Toggle on local code 0xFFFF sub 1, read by isEnabledNow; a change through onValueChanged
		// or setAvailable rebuilds upnpService.
		errorCounter = new ToggleSetting(true, "Gapless",
				Setting.Packet.encodeShortByte(0xFFFF, (byte) 0x01), gaplessOptions, (byte) 0x01);
		errorCounter.setListener(this);

		// === UPnP Manager ===
		upnpService = new UpnpManager(this, isEnabledNow(), null, null);
	};



    public static String PREFERENCE_KEY;

    /**
     * lastUpdateTime is the deadline for the version file (setVersionFileValidity,
     * isVersionFileExpired) and lastCheckTime the deadline for the next check (setCheckDelay,
     * isCheckDue). Both hold absolute times; resetState renews the first and, only on
     * construction, the second.
     */
    public Date
            lastUpdateTime,
            lastCheckTime;
    /**
     * Firmware transfer state behind get and setFirmwareState; resetState puts it back to
     * FW_SM_IDLE.
     */
    public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;
    public Device2.CheckState connectionState2;
    /**
     * getDownloadState returns currentState and getCheckState returns connectionState2; resetState
     * puts both back to IDLE.
     */
    public Device2.CheckState currentState = connectionState2 = Device2.CheckState.IDLE;
    /**
     * Bit 6 of the mute byte, stored by updateFlagS.
     */
    public boolean flagS;
    /**
     * Bit 6 of the mode byte, stored by applyModeBits. isOptionReady returns it, while isMuted and
     * getFilterPhase treat a clear bit as muted and as phase 0x14.
     */
    public boolean flagT0;
    /**
     * Returned by isPaused; isPowered counts the device as powered at stage 2 whenever this is
     * clear.
     */
    public boolean flagJ;

    /**
     * Static bridges called from the anonymous list initializers in setupControls with
     * AudioDevice2.this as the argument.
     */
    public static boolean accessIsPowerSlotActive(AudioDevice2 stream) {
        return stream.isPowerSlotActive();
    }

    public static boolean accessMatchesDisplayState(AudioDevice2 stream, byte flag) {
        return stream.matchesDisplayState(flag);
    }

    public static boolean accessMatchesPowerState(AudioDevice2 stream, byte flag) {
        return stream.matchesPowerState(flag);
    }

    /**
     * Applies a record flags byte to frame index: values above 1 check the root, values above 0
     * make it visible, and every value except 1 is also selected in the Type item (item 2). So 0
     * hides and unchecks, 1 shows but unchecks and keeps the type, and 2 shows, checks and selects
     * type 2; negative bytes count as 0 for both tests. Returns false when no frame has that id.
     */
    private boolean applyByteFlags(int index, byte value) {
        ElementGroup group = findFrameById(index);
        boolean result = false;
        if (group != null) {
            boolean changed = group.setValue(value > 1);
            boolean positive;
            if (value > 0) {
                positive = true;
            } else {
                positive = false;
            }

            // refresh must run after setValue: setValue sets child visibility from the root's old
            // visibility, and refresh recomputes it from the new checked state and the new
            // visibility.
            changed |= group.refresh(positive);
            // Flags value 1 carries no type, so the stored Type selection stays as it was.
            if (value != 1) {
                ChoiceSetting item = (ChoiceSetting) group.getItem(2);
                if (item != null) {
                    result = item.selectValue(value) | changed;
                    return result;
                }
            }

            result = changed;
        }

        return result;
    }

    /**
     * Writes name bytes into item 0 of frame index and reports whether describeFrame's text
     * differs afterwards. A frame whose item 0 is not a text item compares its unchanged root name
     * and reports false; frame 0 has no item 0 and unknown ids have no frame, both giving false.
     */
    private boolean writeSegmentAndCheck(int index, byte[] data) {
        ElementGroup group = findFrameById(index);
        if (group != null) {
            String before = describeFrame(group);
            Setting item = group.getItem(0);
            if (item != null) {
                item.updateFrom(data);
            }

            String after = describeFrame(group);
            // A null description before the write counts as no change.
            if (before != null && !before.equals(after)) {
                return true;
            }
        }

        return false;
    }

    // records of 7 bytes: id, flags, level, setting, mode
    private boolean applyRecords7(int count, byte[] data) {
        // Bytes 5 and 6 of each record are skipped. A buffer shorter than count times 7 applies
        // nothing at all; for count 2 the records start at offsets 0 and 7.
        int len = 7;
        if (data.length < count * len)
            return false;
        boolean changed = false;

        for (int arrIndex = 0; arrIndex < count * len; arrIndex += len) {
            byte id = data[arrIndex];
            // Ids outside 1..19 are skipped without touching any frame, and the remaining records
            // are still applied.
            if (id < 1 || id > 19)
                continue;
            changed |= applyByteFlags(id, data[arrIndex + 1]);
            changed |= checkSlotLevel(id, data[arrIndex + 2]);
            changed |= checkSlotSetting(id, data[arrIndex + 3]);
            changed |= checkSlotMode(id, data[arrIndex + 4]);
        }
        return changed;
    }

    /**
     * Decodes the status payload used at protocol 259, the bytes after the two version bytes, and
     * ORs a mask for each field that changed. Each field is read only if the payload reaches it,
     * so a short payload updates a prefix of the fields. The field order equals parseStatusFlags
     * except that bytes 26 and 27, the format word, are not read here.
     */
    private int parseStatus(int status, byte[] data) {
        int dataLength = data != null ? data.length : 0;
        int type = 0;

        // The J bit (0x40) comes from the packet's flags value, not the payload, and is applied to
        // powerGroupSetting under index 1.
        if (checkJ(1, status)) {
            type |= 13;
        }
        // copyOfRange pads with zeros, so even a one-byte payload yields a five-byte slice;
        // applyNibbleFlags reads only its first two bytes.
        if (dataLength > 0 && applyNibbleFlags(1, Arrays.copyOfRange(data, 0, 5)))
            type |= 13;

        // Bytes 5 and 6 form the gain word with its two flag bits; see updateGainAndFlags.
        if (dataLength >= 7 && updateGainAndFlags(Packet.bytesToUnsignedShort(data[5], data[6]), true))
            type |= 0x104;

        if (dataLength > 7 && updateFlagS(data[7]))
            type |= 0x205;

        if (dataLength > 8 && updateFlagT(data[8]))
            type |= 0x805;

        if (dataLength > 9) {
            // isSecondaryActive is sampled before the mode byte is applied, so the extra 0x280
            // bits are added only when the new selection or flags flip it.
            boolean b = isSecondaryActive();
            if (applyModeBits(data[9])) {
                type |= 0x407;
                if (b != isSecondaryActive())
                    type |= 0x280;
            }
        }

        if (dataLength > 10 && setSourceState(data[10]))
            type |= 4;

        if (dataLength > 11 && applyInput(data[11]))
            type |= 4;

        if (dataLength > 12 && setSelectedSlot(Packet.unsignedByte(data[12])))
            type |= 4;

        if (dataLength > 13 && setInputIndex(Packet.unsignedByte(data[13])))
            type |= 4;

        if (dataLength > 14 && checkDisplaySetting((byte) 3, data[14]))
            type |= 5;

        if (dataLength > 15 && checkDFlag(data[15]))
            type |= 1;

        // Byte 16 is the high-pass state of the frame selected by byte 9, so it must be read after
        // applyModeBits; frames other than 4 and 5 have no such item and report no change.
        if (activeSegment != null && dataLength > 16 && checkSlotMode((byte) activeSegment.getOrder(), data[16]))
            type |= 1;

        // Bytes 17 to 22 carry two 16-bit values run through decodeFrequency and two single bytes;
        // see applyValues.
        if (dataLength >= 23 && applyValues(Arrays.copyOfRange(data, 17, 23)))
            type |= 4;

        if (dataLength >= 25 && updateLevels(Arrays.copyOfRange(data, 23, 25)))
            type |= 4;

        if (dataLength > 25 && updateLastStatus(data[25]))
            type |= 5;

        return type;
    }

    /**
     * Decodes the group frame of packet type 80 into the network settings; any length other than
     * 48 returns Integer.MIN_VALUE. Byte 0 is the room, 1 the role, 2 the J bit, 3 and 4 the group
     * nibbles, 11 IP settings, 12 PoE, 13 to 25 the name and 26 the power-off command; bytes 5 to
     * 10 and 27 onward are not read. When each getValues array has one byte, encodeFrame writes
     * the same offsets.
     */
    private int parseFrame48(int command, byte[] data) {
        int type = 0;
        if ((data != null ? data.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }

        if (checkE(data[0]))
            type |= 5;

        if (checkD(data[1]))
            type |= 7;

        // command is the index for the power group flag; parseIfSmall passes 0.
        if (checkJ(command, data[2]))
            type |= 0xd;

        if (applyNibbleFlags(command, Arrays.copyOfRange(data, 3, 11)))
            type |= 0xd;

        if (checkH(data[11]))
            type |= 5;

        if (checkF(data[12]))
            type |= 5;

        if (checkNameString(Arrays.copyOfRange(data, 13, 26)))
            type |= 0x15;

        if (checkG(data[26]))
            type |= 5;

        return type;
    }

    /**
     * Unpacks three 4-bit group values under index: the high and low nibbles of byte 0 go to
     * brightnessRequest and colorRequest, the high nibble of byte 1 to phaseGroupSetting. The
     * shift works on the signed byte, so with bit 7 set the upper bits are set too: 0x9A passes
     * 0xF9 for the high nibble and 0x0A for the low one. encodeFrame packs the same nibbles, with
     * bit 3 as each item's flag.
     */
    private boolean applyNibbleFlags(int index, byte[] data) {
        boolean b = false;
        int dataLength = data != null ? data.length : 0;

        if (dataLength > 0) {
            b = brightnessRequest.applyPackedFlags(index, (byte) (data[0] >> 4));
            b |= colorRequest.applyPackedFlags(index, (byte) (data[0] & 0x0F));
        }

        if (dataLength > 1)
            b |= phaseGroupSetting.applyPackedFlags(index, (byte) (data[1] >> 4));

        return b;
    }

    /**
     * Applies a raw byte to the balance slider, code 0x1E; used by packet type 30 and by the
     * balance byte of every full status layout.
     */
    private boolean checkIndexBit(int index) {
        return balanceControl2.setValue(index);
    }

    /**
     * Takes only bit 6 (0x40) of value as powerGroupSetting's flag for index, with 0 as the
     * selected byte: 0x41 sets the flag and 0x3F clears it.
     */
    private boolean checkJ(int index, int value) {
        boolean b = (value & 0x40) != 0;
        return powerGroupSetting.applyValue(index, (byte) 0, b);
    }

    // low 6 bits select the segment, bit 6 and bit 7 are flags
    private boolean applyModeBits(int value) {
        // Examples: 0xC3 selects frame 3 and sets both flagT0 and dirty, while 0x03 selects frame
        // 3 and clears both. An id with no frame still sets activeSegment to null, but that alone
        // does not count as a change.
        ElementGroup frame = findFrameById((byte) (value & 63));
        boolean changed = frame != null && activeSegment != frame;
        boolean tFlag = (value & 64) != 0;
        changed |= flagT0 != tFlag;

        activeSegment = frame;
        flagT0 = tFlag;

        boolean dFlag = (value & 128) != 0;
        changed |= dirty != dFlag;

        dirty = dFlag;

        return changed;
    }

    /**
     * Needs at least six bytes. The first two byte pairs go through decodeFrequency into
     * channelOne and channelTwo, and bytes 4 and 5 are stored unchanged in bandCount and
     * channelFour. Because values above 8192 get a random spread, the same input can compare as
     * different from one packet to the next.
     */
    private boolean applyValues(byte[] data) {
        int a = Packet.bytesToUnsignedShort(data[0], data[1]);
        int b = Packet.bytesToUnsignedShort(data[2], data[3]);
        int c = Packet.unsignedByte(data[4]);
        int d = Packet.unsignedByte(data[5]);

        a = decodeFrequency(a);
        b = decodeFrequency(b);

        boolean changed = (channelOne != a);
        channelOne = a;

        changed |= (channelTwo != b);
        channelTwo = b;

        changed |= (bandCount != c);
        bandCount = c;

        changed |= (channelFour != d);
        channelFour = d;

        return changed;
    }

    /**
     * True when the selected frame is active, its Type is 2 or 3 and connected2 is clear. The
     * status parsers and packet types 21 and 28 compare it before and after a change to flag a
     * switch, and getBalance returns the gain only while it holds.
     */
    private boolean isSecondaryActive() {
        if (activeSegment == null || !activeSegment.isActive())
            return false;

        ChoiceSetting item = (ChoiceSetting) activeSegment.getItem(2);
        if (item == null)
            return false;

        return (item.getValue() == 2 || item.getValue() == 3) && !connected2;
    }

    /**
     * Stores the format word and reports whether it differed from the old one.
     */
    private boolean updateMode(int mode) {
        if (defaultMode != mode) {
            defaultMode = mode;
            return true;
        }
        return false;
    }

    /**
     * PoE byte from the group and status frames.
     */
    private boolean checkF(byte value) {
        boolean b = poeSetting.selectValue(value);
        return b;
    }

    /**
     * IP settings byte, stored with setValue rather than matched against an option list.
     */
    private boolean checkH(byte value) {
        boolean b = ipSettingsItem.setValue(value);
        return b;
    }

    // zero-terminated ASCII name, "I1" when empty
    private boolean checkNameString(byte[] data) {
        // Bytes after the first zero are ignored, and a slice without a zero is used whole, so the
        // 13-byte slices give at most 13 characters. A null or empty array, or one starting with a
        // zero, gives the fallback name.
        String path = "I1";
        if (data != null && data.length > 0) {
            int i;
            for (i = 0; i < data.length; ++i) {
                if (data[i] == 0){
                    break;
                }
            }
            // US-ASCII decoding turns bytes above 0x7F into the replacement character.
            path = new String(data, 0, i, Charset.forName("US-ASCII"));
            if (path != null && path.length() <= 0) {
                path = "I1";
            }
        }
        boolean b = nicknameSetting.setText(path);
        return b;
    }

    /**
     * Power-off command byte.
     */
    private boolean checkG(byte value) {
        boolean b = bypassControl.selectValue(value);
        return b;
    }

    /**
     * Selects the phono EQ curve; packet type 25 calls it for sub-id 4.
     */
    private boolean checkBalanceSetting(byte value) {
        boolean b = phonoEqSetting.selectValue(value);
        return b;
    }

    private boolean applyChannelLevel(byte index, byte value) {
        // Only id 3, the global feedback, has a control here.
        if (index == 3) return balanceControl3.setValue(value);
        return false;
    }

    /**
     * Role preset byte.
     */
    private boolean checkD(byte value) {
        boolean b = rolePresetSetting.selectValue(value);
        return b;
    }

    /**
     * Returns firmware and check states to idle, moves the version-file deadline to now and clears
     * every media reply state and the write offset. The argument also moves the check deadline to
     * now; clearState and resetProgress pass false so a scheduled check time survives.
     */
    private void resetState(boolean resetLastOnInit) {

        firmwareState = FirmwareState.FW_SM_IDLE;
        currentState = connectionState2 = CheckState.IDLE;

        lastUpdateTime = new Date();
        if (resetLastOnInit)
            lastCheckTime = new Date();

        lastResponse = pendingResponse = connectionState = lastResponseKind = MediaState.NO_RESPONSE;
        connectedSince = 0;
    }

    /**
     * Applies six shortcut bytes from index 5 down to 0. Going backwards means that when entry i
     * is applied, the entries after it already hold this packet's values, so applyChain's enable
     * pass stops at the right zero entry. The array must hold at least six bytes.
     */
    private boolean applyFlagArray(byte[] data) {
        boolean changed = false;

        for (byte i = 5; i >= 0; i--)
            changed |= applyIndexedFlag(i, data[i]);

        return changed;
    }

    /**
     * Updates shortcut index and returns true only when its value changed; enable states changed
     * by applyChain are not reported. Indexes outside 0..5 return false.
     */
    private boolean applyIndexedFlag(byte index, byte value) {
        if (index < 0 || index > 5)
            return false;

        int old = shortcutSettings[index].getValue();
        applyChain(shortcutSettings[index], value);

        return old != shortcutSettings[index].getValue();
    }

    /**
     * Group frames are parsed only up to protocol 261; later versions return 0, so packet type 80
     * reports no change.
     */
    private int parseIfSmall(int command, byte[] data) {
        return protocolVersion <= 261 ? parseFrame48(command, data) : 0;
    }

    /**
     * Converts a volume in dB to the one-byte level (dB + 100) * 2 and sends it as message 19, the
     * inverse of the half-dB steps updateGainAndFlags decodes. Examples: -20 dB gives 160, -95.5
     * gives 9, -96 or lower gives 0, and 24 or higher gives 248.
     */
    private void sendTemperature(float temp) {

        byte[] buffer;

        // The byte casts keep the bit pattern, so 248 is held as (byte) -8 and 160 as (byte) -96;
        // the buffer byte carries the same bits in either case.
        int val = (temp <= -96.0F) ? 0 :
                (temp >= 24.0F) ? (byte) -8 :
                        (byte) (int) Math.min(248.0F,
                                Math.max(1.0F,
                                        (temp + 100.0F) * 2.0F));

        buffer = new byte[] { (byte) val };

        notifyListener(19, buffer);
    }

    /**
     * Sends message 16 as FF 00 02 followed by the level. Levels above 255 are capped at 255, and
     * a level of 0 or less sends only the three-byte prefix; onClose passes 20 and produces FF 00
     * 02 14.
     */
    private void sendThreshold(int level) {

        byte[] buffer;
        if (level > 255)
            level = 0xFF;
        if (level <= 0)
            buffer = new byte[] { (byte) 0xFF, (byte) 0, (byte) 2 };
        else
            buffer = new byte[] { (byte) 0xFF, (byte) 0, (byte) 2, (byte) level };

        notifyListener(16, buffer);
    }

    /**
     * Single exit for outgoing messages: forwards id and payload to the listener with the fixed
     * first argument 2 and this device, and does nothing while no listener is set.
     */
    private void notifyListener(int id, byte[] value) {
        if (null != listener)
            listener.onData(2, this, id, value);
    }

    /**
     * Sets synchro output 0 or 1 from a value; other indexes return false.
     */
    private boolean applyEFlag(byte index, byte value) {
        if (index < 0 || index > 1)
            return false;

        return channelControls[index].selectValue(value);
    }

    /**
     * Stores the protocol version from a status packet; parseMessage calls setupControls with
     * STATUS when it changed.
     */
    private boolean setCountIfChanged(int i) {
        boolean changed = protocolVersion != i;
        protocolVersion = i;
        return changed;
    }

    /**
     * The low four bits select the phase polarity and bit 6 is the dimmed flag: 0x41 selects out
     * of phase and sets dimmed. The change test only compares whether the phase equals 1, so a
     * move between two other values is not reported.
     */
    private boolean updateFlagT(byte value) {

        int old = phaseSetting.getValue() == 1 ? 1 : 0;
        phaseSetting.selectValue((byte) (value & 15));

        boolean changed = old != (phaseSetting.getValue() == 1 ? 1 : 0);

        boolean dimmedNew = (value & 0x40) != 0;
        changed |= dimmed != dimmedNew;
        dimmed = dimmedNew;
        return changed;
    }

    /**
     * Display mode byte from status byte 15, applied without the channelMode bookkeeping
     * recordErrorCode does.
     */
    private boolean checkDFlag(byte value) {

        boolean b = backoffTimer.selectValue(value);
        return b;
    }

    /**
     * Same shape as updateFlagT for mute: the low four bits select the mute choice and bit 6 goes
     * to flagS, so 0x41 mutes and sets flagS and 0x00 unmutes and clears it.
     */
    private boolean updateFlagS(byte value) {

        int old = (muteSetting.getValue() == 1) ? 1 : 0;
        muteSetting.selectValue((byte) (value & 0xF));

        boolean changed = old != (muteSetting.getValue() == 1 ? 1 : 0);

        boolean flagSNew = (value & 0x40) != 0;
        changed |= flagS != flagSNew;
        flagS = flagSNew;
        return changed;
    }

    /**
     * Room byte from the group frame.
     */
    private boolean checkE(byte value) {

        boolean b = balanceControl.selectValue(value);
        return b;
    }

    /**
     * Display power byte; the return value is the change report of the selection.
     */
    private boolean isStatusSet(byte status) {
        return displayPowerControl.selectValue(status);
    }

    // records of 20 bytes: id, flags, level, setting, mode, 2 unused, 13 bytes of segment data
    private boolean applyRecords20(int count, byte[] data) {
        // Segment data lies at record offsets 7 to 19, since arrIndex + 5 + 20 - 18 equals
        // arrIndex + 7; bytes 5 and 6 are skipped. The caller rejects a negative count before this
        // runs.
        int len = 20;
        if (data.length < count * len)
            return false;
        boolean changed = false;
        // f walks record offsets 2, 3 and 4 and is set back to 2 for the next record.
        int f = 2;
        int[] checks = new int[len];

        for (int arrIndex = 0; arrIndex < count * len; arrIndex += len) {
            int id = data[arrIndex] & 0xFF;
            if (id < 1 || id > 19)
                continue;
            changed |= applyByteFlags(id, data[arrIndex + 1]);
            changed |= checkSlotLevel(id, data[arrIndex + f]);
            ++f;
            changed |= checkSlotSetting(id, data[arrIndex + f]);
            ++f;
            changed |= checkSlotMode(id, data[arrIndex + f]);
            f = 2;
            changed |= writeSegmentAndCheck(id, Arrays.copyOfRange(data, arrIndex + 5 + len - 18, arrIndex + len));
            // checks has 20 slots, enough for every accepted id; afterwards each id from 0 to 19
            // not seen here, frame 0 included, is cleared with flags 0.
            checks[id] = 1;
        }

        // ids missing from the frame are cleared
        for (byte idx1 = 0; idx1 < len; idx1++)
            if (checks[idx1] == 0)
                changed |= applyByteFlags(idx1, (byte) 0);
        return changed;
    }

    /**
     * Fixed block of 16 records of 20 bytes for ids 1 to 16 in order, without id bytes. After the
     * four reads arrIndex sits at record offset 4, so the name slice covers offsets 7 to 19 and
     * the step 3 + 20 - 7 = 16 reaches the next record. Ids 17 to 19 are not covered by this
     * layout.
     */
    private boolean applyBlock320(byte[] data) {
        int len = 20;
        if (data.length < 16 * len)
            return false;
        int arrIndex = 0;
        boolean changed = false;
        byte index = 1;

        while (index <= 16) {
            changed |= applyByteFlags(index, data[arrIndex++]);
            changed |= checkSlotLevel(index, data[arrIndex++]);
            changed |= checkSlotSetting(index, data[arrIndex++]);
            changed |= checkSlotMode(index, data[arrIndex++]);
            changed |= writeSegmentAndCheck(index, Arrays.copyOfRange(data, arrIndex + 3, arrIndex + len - 4));
            arrIndex += 3 + len - 7;
            index++;
        }
        return changed;
    }

    /**
     * Sixteen 4-byte records for ids 1 to 16, each flags, level, setting and mode, with no name
     * data; needs at least 64 bytes.
     */
    private boolean applyBlock64(byte[] data) {
        int len = 16;
        if (data.length < len * 4)
            return false;
        int arrIndex = 0;
        boolean changed = false;
        byte index = 1;

        while (index <= len) {
            changed |= applyByteFlags(index, data[arrIndex++]);
            changed |= checkSlotLevel(index, data[arrIndex++]);
            changed |= checkSlotSetting(index, data[arrIndex++]);
            changed |= checkSlotMode(index, data[arrIndex++]);
            index++;
        }
        return changed;
    }

    /**
     * Returns null above protocol 261, which makes onValueChanged send nothing for code 80.
     */
    private byte[] buildFrame(int command, int mode, byte[] data) {
        return protocolVersion <= 261 ? encodeFrame(command, mode, data) : null;
    }

    // index2 selects the field that is taken from data instead of the current settings
    private byte[] encodeFrame(int index, int index2, byte[] data) {

        // Builds the full group frame in parseFrame48's field order, taking every field except the
        // one named by index2 from the current settings, so a single edit travels inside a whole
        // frame. index selects which group entry the J flag and the three nibble flags are read
        // from.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // index2 0 is the room and 1 the role preset, the sub-bytes of their 0x50 codes.
            os.write(index2 == 0 ? data : balanceControl.getValues());

            os.write(index2 == 1 ? data : rolePresetSetting.getValues());

            // When index2 is the code built from bytes 2 and 1, data[1] supplies the J flag
            // instead of powerGroupSetting.
            boolean valueJ =
                index2 == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? (data[1] != 0) :
                    powerGroupSetting.getFlag(index);

            os.write(valueJ ? 64 : 0);

            // For the nibble fields data[0] is the new selection and data[1] the flag, which lands
            // in bit 3: data 2, 1 gives the nibble 0x0A.
            byte nibble0 = index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 0) ? data[0] : brightnessRequest.getSelectedByte();
            if (index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 0) ? data[1] != 0 : brightnessRequest.getFlag(index))
                nibble0 |= 8;

            byte nibble1 = index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 1) ? data[0] : colorRequest.getSelectedByte();
            if (index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 1) ? data[1] != 0 : colorRequest.getFlag(index))
                nibble1 |= 8;

            byte nibble2 = index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 2) ? data[0] : phaseGroupSetting.getSelectedByte();
            if (index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 2) ? data[1] != 0 : phaseGroupSetting.getFlag(index))
                nibble2 |= 8;
            // Example: nibbles 0x0A and 0x03 give the byte 0xA3, and nibble2 0x09 gives 0x90.
            os.write(nibble0 << 4 | nibble1);
            os.write(nibble2 << 4);

            // Six zero bytes fill offsets 5 to 10, which parseFrame48 skips.
            for (int i = 0; i < 6; i++)
                os.write(0x00);

            // index2 4 to 7 replace, in turn, IP settings, PoE, the name and the power-off
            // command.
            os.write(index2 == 4 ? data : ipSettingsItem.getValues());

            os.write(index2 == 5 ? data : poeSetting.getValues());

            // 13-byte name, always zero-terminated
            byte[] name = index2 == 6 ? data :
                    nicknameSetting.getValues() ;
            if (name == null)
                name = "I1".getBytes();
            // copyOf pads short names with zeros and cuts long ones, and the last byte is then
            // forced to 0, so at most 12 name characters go out; getBytes here uses the platform
            // default charset.
            name = Arrays.copyOf(name, 13);
            name[12] = 0;

            os.write(name);

            os.write(index2 == 7 ? data : bypassControl.getValues());

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // written bytes.
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return os.toByteArray();

    }







    public static String altPrefix;

    public static String extraPrefix;

    public String host;

    public String firmwareVersion;

    public int linkFlags;

    public String statusMessage;

    public int lastStatusCode;

    public int displaySlot;


    public int pendingCount;

    public boolean standby;

    public boolean linked;



    public ChoiceSetting extraControl;

    public ValueSettingsItem rangeControl;

    public TextSettingsItem infoText;

    public FlagsSettingsItem optionFlags;



    /**
     * Section titles indexed like buildControlTable. The seventh title, and with it the last
     * section in getChildren, appears only when the ethernet slot type is 2 or 14.
     */
    private String[] menuItemNames() {
        return (!matchesPowerState((byte) 2) && !matchesPowerState((byte) 14)) ?
                new String[]{"Audio",
                        "Display",
                        "Inputs",
                        "Shortcuts",
                        "Installed options",
                        "Network"} :
                new String[]{"Audio",
                        "Display",
                        "Inputs",
                        "Shortcuts",
                        "Installed options",
                        "Network",
                        "UPnP"};
    }

    /**
     * Parses a status packet; returns a bitmask of the changed areas, or Integer.MIN_VALUE when the length does not match.
     */
    private int parseExtendedStatus(byte[] status) {
        // Layout used at protocol 260 for type 2 packets: byte 3 is the record count n, n 7-byte
        // records start at offset 4, and 63 fixed bytes follow, so the length must be exactly 67 +
        // 7n. With n 2 the fixed part starts at 18 and the balance byte is status[18].
        int flags;
        int len = status != null ? status.length : 0;
        byte count = (len > 3 ? status[3] : 0);
        int b = count * 7;
        int s5 = 0;
        if (len == 67 + b) {
            // Any record change sets the full mask 1671, which is 0x687; flags is assigned here,
            // so the later fields OR into it.
            if (applyRecords7(count, Arrays.copyOfRange(status, 4, b + 4))) flags = 1671;
            else flags = 0;
            if (checkIndexBit(status[b + 4])) flags |= 1;
            if (checkVolumeSetting(status[b + 6])) flags |= 1;
            if (checkMode(status[b + 7])) flags |= 1;
            if (checkRange(status[b + 8])) flags |= 1;
            if (checkBypass(status[b + 9])) flags |= 1;
            if (checkLevel(status[b + 10])) flags |= 1;
            // recordErrorCode returns the mask bit itself, 1 or 0.
            s5 = recordErrorCode(status[b + 12]);
            flags |= s5;
            if (isStatusSet(status[b + 13])) flags |= 1;
            s5 = b + 14;
            // Six 5-byte color blocks follow from b + 14 to b + 43.
            if (checkBlock(((byte) 0), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 1), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 2), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 3), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 4), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 5), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
            // Brightness comes with the maximum first and the value second, for the normal (3) and
            // the dimmed (4) slider.
            if (applyEqualizerBand(((byte) 3), status[b + 45], status[b + 44])) flags |= 1;
            if (applyEqualizerBand(((byte) 4), status[b + 47], status[b + 46])) flags |= 1;
            // Six shortcut bytes from b + 48; the mask 3 also satisfies the (resultFlags & 3) == 3
            // test that makes parseMessage call refreshWidgets at stage 2.
            if (applyFlagArray(Arrays.copyOfRange(status, b + 48, b + 54))) flags |= 3;
            if (checkD(status[b + 54])) flags |= 5;
            if (checkH(status[b + 55])) flags |= 5;
            if (checkF(status[b + 56])) flags |= 5;
            if (checkG(status[b + 57])) flags |= 5;
            // Index 0 here, while type 0 status packets use index 1 for the same J and nibble
            // fields.
            if (checkJ(0, status[b + 58])) flags |= 13;
            if (applyNibbleFlags(0, Arrays.copyOfRange(status, b + 59, b + 67))) flags |= 13;
            return flags;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * True when the analog slot holds type 9 or the byte 0x89; decides the visibility of analog
     * frames 3 to 5 and the analog color.
     */
    private boolean hasPendingState() {
        if (isAudioSlotActive()) return true;
        if (isPowerSlotActive()) return true;
        return false;
    }

    /**
     * Parses a status packet of the newer layout; longer packets are accepted when the version is above 32.
     */
    private int parseStatusBlock(int value, byte[] status) {
        // Protocol 261 variant of the 7-byte record layout. The fixed part is 67 bytes, four more
        // than at 260: byte b + 11 holds the two synchro output nibbles and b + 12 to b + 15 are
        // skipped. value is the packet's patch, and above 32 trailing extra bytes are allowed.
        int flags;
        int len = status != null ? status.length : 0;
        byte count = (len > 3 ? status[3] : 0);
        int b = count * 7;
        int s5 = 0;
        if (value > 32) {
            if (len < b + 71) return Integer.MIN_VALUE;
        } else {
            if (len != b + 71) return Integer.MIN_VALUE;
        }
        if (applyRecords7(count, Arrays.copyOfRange(status, 4, b + 4))) flags = 1671;
        else flags = 0;
        if (checkIndexBit(status[b + 4])) flags |= 1;
        if (checkVolumeSetting(status[b + 6])) flags |= 1;
        if (checkMode(status[b + 7])) flags |= 1;
        if (checkRange(status[b + 8])) flags |= 1;
        if (checkBypass(status[b + 9])) flags |= 1;
        if (checkLevel(status[b + 10])) flags |= 1;
        // The low nibble of b + 11 is synchro output 1 and the high nibble output 2.
        if (applyEFlag(((byte) 0), (byte) ((status[b + 11]) & 15))) flags |= 1;
        if (applyEFlag(((byte) 1), (byte) (((status[b + 11]) >> 4) & 15))) flags |= 1;
        s5 = recordErrorCode(status[b + 16]);
        flags |= s5;
        if (isStatusSet(status[b + 17])) flags |= 1;
        s5 = b + 18;
        if (checkBlock(((byte) 0), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 1), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 2), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 3), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 4), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 5), Arrays.copyOfRange(status, s5, s5 + 5))) flags |= 1;
        if (applyEqualizerBand(((byte) 3), status[b + 49], status[b + 48])) flags |= 1;
        if (applyEqualizerBand(((byte) 4), status[b + 51], status[b + 50])) flags |= 1;
        if (applyFlagArray(Arrays.copyOfRange(status, b + 52, b + 58))) flags |= 3;
        if (checkD(status[b + 58])) flags |= 5;
        if (checkH(status[b + 59])) flags |= 5;
        if (checkF(status[b + 60])) flags |= 5;
        if (checkG(status[b + 61])) flags |= 5;
        if (checkJ(0, status[b + 62])) flags |= 13;
        if (applyNibbleFlags(0, Arrays.copyOfRange(status, b + 63, b + 71))) flags |= 13;
        return flags;
    }

    /**
     * Bounds the index by the table getFormatLabel will read for the current protocol; an index
     * out of range is ignored, not clamped.
     */
    private boolean setInputIndex(int displayInputIdx) {
        int upper = protocolVersion >= 260 ? clockSourceNames.length : inputNames.length;
        if (displayInputIdx >= upper) return false;
        if (displayIndex != displayInputIdx) {
            displayIndex = displayInputIdx;
            return true;
        }
        return false;
    }

    /**
     * Checks the two digital slots, entries 2 and 3, for val; -1 matches types 3 to 5 or 11 to 13
     * in either slot.
     */
    private boolean matchesAudioState(byte val) {
        for (byte x = 2; x <= 3; x++) {
            byte y = byteControls[x].getValue();
            if (y == val) return true;
            boolean f1 = y >= 3 && y <= 5;
            boolean f2 = y >= 11 && y <= 13;
            if (val == -1 && (f1 || f2)) return true;
        }
        return false;
    }

    /**
     * Bounds the slot by the table the label getters read for the current protocol; values out of
     * range are ignored.
     */
    private boolean setSelectedSlot(int displaySelectedSlot) {
        int upper = protocolVersion >= 260 ? displayNames.length : audioNames.length;
        if (displaySelectedSlot >= upper) return false;
        if (channelSetting != displaySelectedSlot) {
            channelSetting = displaySelectedSlot;
            return true;
        }
        return false;
    }

    /**
     * True when a digital slot holds a type matched by -1 in matchesAudioState or
     * matchesInputState, or the ethernet slot type is 2 or 14; decides five of the color settings
     * in refreshWidgets.
     */
    private boolean hasActiveSource() {
        if (matchesAudioState((byte) -1)) return true;
        if (matchesInputState((byte) -1)) return true;
        if (matchesPowerState((byte) 2)) return true;
        if (matchesPowerState((byte) 14)) return true;
        return false;
    }

    /**
     * Only 0, 1 and 2 are accepted; other values keep maximumValue and report no change.
     */
    private boolean setSourceState(byte state) {
        if (state != 2 && state != 1 && state != 0) {
            return false;
        }
        if (maximumValue != state) {
            maximumValue = state;
            return true;
        }
        return false;
    }

    /**
     * Compares the ethernet slot type, relayCommand, with val; -1 matches 1, 2 or 14.
     */
    private boolean matchesPowerState(byte val) {
        byte relay = relayCommand.getValue();
        if (relay == val) return true;
        if (val == -1) {
            if (relay == 1) return true;
            if (relay == 2) return true;
            if (relay == 14) return true;
        }
        return false;
    }

    /**
     * Applies a display mode byte and returns 1 on change, else 0, so callers can OR it straight
     * into their mask. Modes 2 and 3 are remembered for restoreStatus, and only when the selection
     * changed.
     */
    private int recordErrorCode(byte mode) {
        if (backoffTimer.selectValue(mode)) {
            if (mode == 2 || mode == 3) channelMode = mode;
            return 1;
        }
        return 0;
    }

    /**
     * Analog slot type 9.
     */
    private boolean isAudioSlotActive() {
        return byteControls[1].getValue() == 9;
    }

    /**
     * Only i 3, the normal brightness slider, is handled; both callers pass 3.
     */
    private boolean checkDisplaySetting(byte i, int message) {
        if (i == 3) return humidityChannel.setValue(message);
        return false;
    }

    /**
     * -119 is the byte 0x89 read as signed, the slotOptions entry 0x89.
     */
    private boolean isPowerSlotActive() {
        return byteControls[1].getValue() == -119;
    }

    /**
     * Filter type byte, sub-id 3 of code 0x19.
     */
    private boolean checkVolumeSetting(byte id) {
        return filterTypeControl.selectValue(id);
    }

    /**
     * Stores the firmware word in durationControl when it lies in 0..65535 and differs from the
     * stored one. The option list is rebuilt with a single entry, and the comparison casts the
     * stored object to int, which expects an Integer there.
     */
    private boolean selectChannel(int value) {
        if (value >= 0 && value <= 65535) {
            if (durationControl.getSelectedObject() != null && ((int) durationControl.getSelectedObject()) == value)
                return false;
            List<Pair> al = new ArrayList<>();
            al.add(new Pair(value, ((byte) 0)));
            durationControl.setValues(al);
            return true;
        }
        return false;
    }

    /**
     * Compares the synchro slot type, entry 4, with val; -1 matches 10 or 15.
     */
    private boolean matchesDisplayState(byte val) {
        byte eness = byteControls[4].getValue();
        if (eness == val) return true;
        if (val == -1) {
            if (eness == 10) return true;
            if (eness == 15) return true;
        }
        return false;
    }

    /**
     * Clock source choice of frame slot (item 1); frame 0 has no items and unknown ids have no
     * frame, and both return false.
     */
    private boolean checkSlotSetting(int slot, byte val) {
        ElementGroup g = findFrameById(slot);
        if (g != null) {
            ChoiceSetting s = (ChoiceSetting) g.getItem(1);
            if (s != null) {
                return s.selectValue(val);
            }
        }
        return false;
    }

    /**
     * Digital slots again, with -1 matching the types 6, 7 or 8.
     */
    private boolean matchesInputState(byte val) {
        for (byte x = 2; x <= 3; x++) {
            byte eness = byteControls[x].getValue();
            if (eness == val) return true;
            if (val == -1) {
                if (eness == 6) return true;
                if (eness == 7) return true;
                if (eness == 8) return true;
            }
        }
        return false;
    }

    /**
     * Gain slider of frame i (item 3); only frames 3 to 5 have one.
     */
    private boolean checkSlotLevel(int i, byte message) {
        ElementGroup g = findFrameById(i);
        if (g != null) {
            SeekBarSettingsItem s = (SeekBarSettingsItem) g.getItem(3);
            if (s != null) {
                return s.setValue(message);
            }
        }
        return false;
    }

    /**
     * Stages 1 and 2 both count; parseMessage requires this before any non-zero packet type is
     * processed.
     */
    @Override
    public boolean isActive() {
        return attempts == 1 || attempts == 2;
    }

    /**
     * Bit 0 of capabilityFlags, which is clear while the field still holds Integer.MIN_VALUE.
     */
    @Override
    public boolean hasFlagSet() {
        return (capabilityFlags & 1) != 0;
    }

    /**
     * High-pass toggle of frame slot (item 4); only frames 4 and 5 carry it, and the cast expects
     * a ToggleSetting at that index.
     */
    public final boolean checkSlotMode(int slot, byte val) {
        ElementGroup g = findFrameById(slot);
        if (g != null) {
            ToggleSetting s = (ToggleSetting) g.getItem(4);
            if (s != null) {
                return s.selectValue(val);
            }
        }
        return false;
    }

    /**
     * Lifecycle notices share message 0x11 with a one-byte code: 0 from onDisconnect, 1 from
     * onPause, 2 from onResume and 3 from onStop.
     */
    @Override
    public void onPause() {
        byte[] data = new byte[1];
        data[0] = 1;
        notifyListener(0x11, data);
    }

    @Override
    public void onResume() {
        byte[] data = new byte[1];
        data[0] = 2;
        notifyListener(0x11, data);
    }

    /**
     * Null while the mono mode item is hidden, otherwise whether mono (1) is selected.
     */
    public Boolean getOutputEnabled() {
        if (isOutputControlVisible()) {
            return monoModeSetting.getValue() == 1;
        }
        return null;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    @Override
    public synchronized long getWriteOffset() {
        return connectedSince;
    }

    public boolean isOutputControlVisible() {
        return monoModeSetting.isVisible();
    }

    public synchronized void setTimestamp(long millis) {
        createdAt = new Date(millis);
    }

    /**
     * Returns the MAC address string stored at construction, not the nickname.
     */
    @Override
    public String getDisplayName() {
        return (String) alarmCommand.getSelectedObject();
    }

    /**
     * dirty, bit 7 of the mode byte, wins over the source state; after that 0 is unknown and
     * returns null, 2 returns true and 1 returns false.
     */
    public Boolean getPowerStatus() {
        if (dirty) return false;
        int b = maximumValue;
        if (b == 0) return null;
        if (b == 2) return true;
        return false;
    }

    /**
     * Drops the session back to stage 0 with unknown capabilities, disconnects and detaches the
     * UPnP manager and resets the transfer state while keeping the check deadline. Returns whether
     * a session was in progress, which packet type 17 uses to report the mask 32.
     */
    @Override
    public boolean clearState() {
        boolean wasActive = attempts != 0;
        attempts = 0;
        capabilityFlags = Integer.MIN_VALUE;
        lastStatusCode = -1;
        locked = false;
        ready = false;
        UpnpManager service = upnpService;
        if (service != null) {
            service.disconnect();
            upnpService.setDevice(null);
        }
        resetState(false);
        return wasActive;
    }

    @Override
    public synchronized void listFile(String path, boolean create) {
        // Marked before sending, so a reply to this path is tracked from a clean state.
        pendingResponse = Device2.MediaState.NO_RESPONSE;
        // The reply comes back as command 88 sub-op 1, and getListResult reads it.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Payload: 1, the create byte, the path in the platform default charset, then a 0
            // terminator. A null path throws before anything is sent.
            stream.write(1);
            stream.write(create ? 1 : 0);
            stream.write(path.getBytes());
            stream.write(0);
            notifyListener(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the current display mode byte with messageByte.
     */
    public boolean isOutputState(byte messageByte) {
        return (getOutputState() == messageByte);
    }

    @Override
    public synchronized void resetProgress() {
        resetState(false);
    }

    /**
     * Selects 1 or 0 on the updater toggle; onValueChanged keeps sub-code 0x10 local, so nothing
     * is sent from this call.
     */
    @Override
    public synchronized void setUpgraderEnabled(boolean enabled) {
        lockControl.selectValue(enabled ? (byte) 1 : (byte) 0);
    }

    /**
     * True only for firmware word 256; it controls the filter type item, the upsampler value and
     * the filter shortcut.
     */
    public boolean isChannelVisible() {
        return durationControl.getSelectedObject() != null && ((int) durationControl.getSelectedObject()) == 256;
    }

    @Override
    public boolean refreshTimestamp() {
        createdAt = new Date();
        return true;
    }

    /**
     * At stage 2 only: powerGroupSetting's flag for index 1, the entry that type 0 status packets
     * write.
     */
    @Override
    public boolean isFlagged() {
        if (isReady()) {
            return powerGroupSetting.getFlag(1);
        }
        return false;
    }

    /**
     * Any known firmware word other than 256; it also triggers the renaming of frames 7 and 12 in
     * setupControls.
     */
    public boolean hasOtherChannel() {
        return durationControl.getSelectedObject() != null && ((int) durationControl.getSelectedObject()) != 256;
    }

    /**
     * Installs the listener that notifyListener forwards to; null turns sending off.
     */
    @Override
    public void applyPacket(DataListener dataListener) {
        listener = dataListener;
    }

    /**
     * Muted when colorRequest's index 1 flag is set or flagT0 is clear, but only at stage 2 or
     * once a firmware word is known.
     */
    @Override
    public boolean isMuted() {
        if (isReady() || durationControl.getSelectedObject() != null) {
            if (colorRequest.getFlag(1)) return true;
            if (!flagT0) return true;
        }
        return false;
    }

    public boolean isPowerOff() {
        return dirty;
    }

    @Override
    public void setInvertedPhase(boolean channel0PhaseInvert) {
        setPlayFlag(channel0PhaseInvert);
    }

    @Override
    public Boolean getInvertedPhase() {
        return phaseSetting.getValue() == 1;
    }

    public boolean isStandby() {
        return standby;
    }

    /**
     * Lists the active frames in cache order with their display names and marks the selected one.
     * Returns null, not an empty list, when no frame is active or named.
     */
    @Override
    public List getSourceOptions() {
        List list = null;
        for (ElementGroup group : cache.values()) {
            if (group.isActive()) {
                String name = describeFrame(group);
                if (name != null) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(new Option(group.getOrder(), name, group == activeSegment));
                }
            }
        }
        return list;
    }

    @Override
    public boolean isMarked() {
        return connected;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    /**
     * Cast of the IP item's object; it starts as loopback and setAddress replaces it from packet
     * addresses.
     */
    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) ipAddressControl.getSelectedObject();
    }

    @Override
    public void onDisconnect() {
        byte[] data = new byte[1];
        data[0] = 0;
        notifyListener(0x11, data);
    }

    public boolean hasSecondFlag() {
        return (capabilityFlags & 2) != 0;
    }

    /**
     * Joins the test or production base with the version file name.
     */
    @Override
    public synchronized String getLatestVersionLink(Device2.ServerKind mode) {
        return (mode == Device2.ServerKind.TEST ? FIRMWARE_TEST_URL : FIRMWARE_BASE_URL).concat(getVersionFileName());
    }

    @Override
    public void setMarked(boolean value) {
        connected = value;
    }

    /**
     * True when the selected frame is active, has a Type item and flagT0 is set; isPlaying returns
     * this.
     */
    public boolean isOptionReady() {
        ElementGroup g = activeSegment;
        if (g == null) return false;
        if (!g.isActive()) return false;
        if (activeSegment.getItem(2) == null) return false;
        return flagT0;
    }



    /**
     * Unsigned 16-bit field of a list reply, handed out as DeviceTime.crc; zeroed when the reply
     * carries an error.
     */
    public int totalSize;
    /**
     * Zero-terminated name of a list reply; null until a reply with name bytes arrives.
     */
    public String albumName;
    /**
     * Position from a write reply; for WRITE_APPEND_ERROR it is derived from the negative value,
     * otherwise errors leave 0.
     */
    public int boundary;
    /**
     * Code from a write reply, set to 0 after an error.
     */
    public int index;
    /**
     * Text of delete and write replies; each of those replies clears it before parsing.
     */
    public String requestId;
    /**
     * Unsigned 16-bit value of a delete reply, -1 until one arrives; getDeleteResult hands it out
     * as code.
     */
    public int channelCount;
    public String label;
    public String mediaLabel;
    public String mediaDetail;
    /**
     * limitMin and limitMax come from version replies, and delete replies also set limitMax; both
     * feed the snapshots.
     */
    public Version limitMin;
    public Version limitMax;
    /**
     * Comma-split list from a version reply; null until a long enough reply arrives.
     */
    public List entries;
    /**
     * Signed size of a list reply, 0 when the reply reports an error.
     */
    public int transferSize;
    public int mode;
    public int bootCount;
    public SeekBarSettingsItem levelItem;

    /**
     * Entry point for incoming packets. Type 0 is the status packet that starts and keeps the
     * session; every other type is processed only at stage 1 or 2 with capability bit 0 set, else
     * null comes back. The result pairs the change mask with a timeout, -1 except 500 on the first
     * status; null also means an unknown type or type 48.
     */
    @Override
    public Pair parseMessage(Packet packet, int requestEvent)
    {
        if (packet == null) return null;
        int packetType = packet.getCmd();
        byte[] data = packet.getPayload();
        int dataSize = data != null ? data.length : 0;
        // First four payload bytes, 0 where the payload is shorter; the cases still check dataSize
        // before relying on them.
        byte b0 = dataSize > 0 ? data[0] : 0;
        byte b1 = dataSize > 1 ? data[1] : 0;
        byte b2 = dataSize > 2 ? data[2] : 0;
        byte b3 = dataSize > 3 ? data[3] : 0;
        // Type 0 skips the stage check because it is the packet that moves attempts out of 0.
        boolean override = packetType == 0;
        if (!override) {
            if (!isActive() || ((capabilityFlags&1) == 0)) return null;
        } else if (capabilityFlags == Integer.MIN_VALUE) capabilityFlags = 0;

        boolean responseFlag = requestEvent == 1;
        int resultFlags = 0;
        int timeout = -1;

        // Target bytes are compared modulo 256: with sessionId 250, target 3 gives (3 - 250) &
        // 0xFF = 9 and is accepted as newer, while target 240 gives 246, above 127, and is
        // dropped.
        if (override) {
            // ignore status packets older than the current session
            if (sessionId != -1 && ((packet.getTarget() - sessionId) & 0xFF) > 127) return null;

            sessionId = packet.getTarget(); //set new session ID

            // A changed packet address replaces the IP item's value and sets bit 1 of the mask.
            boolean isSet = setAddress(packet.getAddress()); //set address

            resultFlags |= isSet ? 1 : 0;

            // The sequence byte selects the room choice on every status packet.
            balanceControl.selectValue((byte)packet.getSequence());

            // The first two payload bytes give the protocol version, or -1 with fewer than two.
            int st = dataSize >= 2 ? Packet.bytesToUnsignedShort(data[0], data[1]) : -1;
            boolean stateChanged = setCountIfChanged(st);

            // setupControls does nothing for STATUS; only CONFIG reshapes controls.
            if (stateChanged) setupControls(device2.Device2.ConfigMode.STATUS);

            // 256 and 257 parse no status payload; 259 uses parseStatus, which lacks the format
            // word; other versions up to 261, 258 and 260 included, use parseStatusFlags; above
            // 261 bit 0 is cleared, so non-zero packet types are dropped afterwards.
            if (protocolVersion != 256 && protocolVersion != 257) {
                if (protocolVersion == 259) {
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    if (dataSize > 2) {
                        byte[] d = Arrays.copyOfRange(data, 2, dataSize);
                        // The payload after the version word is parsed, and the packet's flags
                        // value supplies the J bit.
                        final int resp = parseStatus(packet.getFlags(), d);
                        resultFlags |= resp;
                        capabilityFlags |= 1;
                    }
                } else if (protocolVersion <= 261) {
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    if (dataSize > 2) {
                        byte[] d = Arrays.copyOfRange(data, 2, dataSize);
                        final int flags = parseStatusFlags(packet.getFlags(), d);
                        resultFlags |= flags;
                        capabilityFlags |= 1;
                    }
                } else {
                    capabilityFlags &= (~1);
                }
            }

            // First status of a session: the mask is replaced, not ORed, by 96 when status
            // decoding works or 32 otherwise, with a 500 timeout, so the field changes of this
            // packet are not reported.
            if (attempts == 0) {
                //reset comm on refresh
                lastUpdate = null;
                attempts = 1;

                if ((capabilityFlags&1) != 0) {
                    resultFlags = 96;
                } else resultFlags = 32;
                timeout = 500;
            } else if (attempts == 1) {
                if ((capabilityFlags&1) != 0) {
                    resultFlags = 64;
                }
            }
        } else {
            // Each case maps one packet type to a field update. In most cases a patch other than
            // 32 only sets capability bit 1 and skips the update; types 2 and 3 set the bit (type
            // 3 only above 32) and still parse. Types 2, 3, 19, 21 and 88 are ignored when
            // requestEvent is 1.
            switch (packetType) {
                case 2: {
                    if (responseFlag) break;
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    // The patch value also serves as the length rule of the protocol 261 layouts.
                    int value = parseShortStatus(packet.getPatch(), data);
                    if (value == Integer.MIN_VALUE) {
                        // An unparseable payload is logged and leaves the mask at 0.
                        Log.i(TAG, Arrays.toString(data));
                        break;
                    }
                    resultFlags = value;
                } break;
                case 3: {
                    if (responseFlag) break;
                    if (packet.getPatch() > 32) capabilityFlags |= 2;
                    int value = parseExtendedStatus(packet.getPatch(), data);
                    if (value == Integer.MIN_VALUE) {
                        Log.i(TAG, Arrays.toString(data));
                        break;
                    }
                    // The first type 3 payload that parses moves the session to stage 2 and adds
                    // 0x23 to the mask.
                    if (attempts == 1) {
                        attempts = 2;
                        resultFlags = value | 0x23;
                    } else resultFlags = value;
                } break;
                case 17: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // Codes 1 and 2 end the session through clearState, code 1 only when it is not
                    // a response; 32 is reported only if a session was in progress.
                    if (dataSize > 0 && (b0 != 1 || !responseFlag) && (b0 == 2 || b0 == 1) && clearState()) {
                        resultFlags = 32;
                    }
                } break;
                case 18: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // 517 is 0x205, the mask the status parsers use for the mute byte.
                    if (dataSize > 0 && updateFlagS(b0)) {
                        resultFlags = 517;
                    }
                } break;
                case 19: {
                    if (responseFlag) break;
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    Integer value;
                    // Two bytes form the gain word, a single byte is used alone; the flag bits are
                    // not applied here, only the gain.
                    if (dataSize > 1) {
                        value = Packet.bytesToUnsignedShort(b0, b1);
                    } else if (dataSize > 0) {
                        value = Packet.unsignedByte(b0);
                    } else {
                        value = null;
                    }
                    // 260 is 0x104, the gain mask of the status parsers.
                    if (value != null && updateGainAndFlags(value, false)) {
                        resultFlags = 260;
                    }
                } break;
                case 21: {
                    if (!responseFlag) {
                        if (packet.getPatch() != 32) capabilityFlags |= 2;
                        else if (dataSize > 0) {
                            boolean activeSpeaker = isSecondaryActive();
                            boolean res = applyModeBits(b0);
                            if (res) {
                                // 1159 (0x487) is 1031 (0x407) plus 0x80, used when the switch
                                // also changed isSecondaryActive.
                                resultFlags = activeSpeaker != isSecondaryActive() ? 1159 : 1031;
                            }
                        }
                    }
                } break;
                case 23: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && updateFlagT(b0)) {
                        // 2053 is 0x805, the phase mask of the status parsers.
                        resultFlags = 2053;
                    }
                } break;
                case 24: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && checkSlotMode(b0, b1)) {
                        resultFlags = 1;
                    }
                } break;
                case 25: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    boolean dz = dataSize > 1;
                    // b0 chooses the target: 3 is the filter type, 4 the phono curve, and any
                    // other sub-id changes nothing.
                    if (dz && (b0 != 3 ? b0 == 4 && checkBalanceSetting(b1) : checkVolumeSetting(b1))) {
                        resultFlags = 1;
                    }
                } break;
                case 26: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && checkSlotSetting(b0, b1)) {
                        resultFlags = 5;
                    }
                } break;
                case 28: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // A type 28 packet carries the frame id, the flags byte and optionally a level
                    // byte, which is applied afterwards and ORed in as bit 1.
                    if (dataSize > 1) {
                        boolean activeSpeaker = isSecondaryActive();
                        boolean res = applyByteFlags(b0, b1);
                        if (res) {
                            resultFlags = activeSpeaker != isSecondaryActive() ? 1159 : 1031;
                        }
                    }
                    if (dataSize > 2) {
                        boolean b = checkSlotLevel(b0, b2);
                        if (b) resultFlags |= 1;
                    }
                } break;
                case 29: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && checkSlotLevel(b0, b1)) {
                        resultFlags = 1;
                    }
                } break;
                case 30: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && checkIndexBit(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 31: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyBasicChoice3(b0)) {
                        resultFlags = 5;
                    }
                } break;
                case 43: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && checkMode(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 44: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && checkRange(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 45: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && checkBypass(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 46: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && checkLevel(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 48: {
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    // Type 48 returns null whatever the patch.
                    return null;
                }
                case 49: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && applyChannelLevel(b0, b1)) {
                        resultFlags = 5;
                    }
                } break;
                case 60: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // 77 reads and 93 writes an amplifier register
                    if (dataSize > 0 && b0 == 1 && dataSize > 2
                            && (b1 == 77 ? applyEFlag((byte) 0, data[2]) : b1 == 93 && applyEFlag((byte) 1, data[2]))) {
                        resultFlags = 1;
                    }
                } break;
                case 64: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0) {
                        // The mask is exactly recordErrorCode's 1 or 0.
                        resultFlags = recordErrorCode(b0);
                    }
                } break;
                case 65: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && isStatusSet(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 66: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0) {
                        // Without a second byte the value defaults to 10, and -1 as the maximum
                        // keeps the slider's range.
                        boolean b = applyEqualizerBand(b0, dataSize > 1 ? b1 : 10, -1);
                        if (b) resultFlags = 1;
                    }
                } break;
                case 67: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1) {
                        // The leading index byte is stripped; checkBlock gets the remaining bytes.
                        byte[] dc = Arrays.copyOfRange(data, 1, dataSize);
                        boolean b = checkBlock(b0, dc);
                        if (b) resultFlags = 1;
                    }
                } break;
                case 70: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && writeSegmentAndCheck(b0, Arrays.copyOfRange(data, 1, dataSize))) {
                        resultFlags = 1029;
                    }
                } break;
                case 80: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0) {
                        // The whole payload goes to parseFrame48 with index 0 through
                        // parseIfSmall.
                        resultFlags = parseIfSmall(0, Arrays.copyOfRange(data, 0, dataSize));
                    }
                } break;
                case 88: {
                    if (responseFlag) break;
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // Locked like the request methods and snapshot getters, so getters holding the
                    // same lock see either the old or the new reply fields.
                    synchronized (this) {
                    if (dataSize > 0) {
                        String fallback = "0";
                        // b0 is the sub-op: 0 version, 1 list, 2 delete and 3 write, matching the
                        // first byte queryVersion, listFile, deleteFile and writeFile send; 4
                        // fills lastResponseKind and mediaLabel.
                        switch (b0) {
                            case 0: {
                                lastResponse = MediaState.NO_RESPONSE;
                                endTimeMillis = 0;
                                limitMin = null;
                                limitMax = null;
                                entries = null;
                                int s = dataSize - 1;
                                // Needs more than five bytes after the sub-op; the buffer covers
                                // data from index 1 and reads little-endian.
                                if (s > 5) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    // The first byte is the status: 0 not ready, 1 ok, 2 no media,
                                    // anything else error; sub-ops 2 and 4 use the same mapping.
                                    switch (buffer.get()) {
                                        case 0:
                                            lastResponse = MediaState.NOT_READY;
                                            break;
                                        case 1:
                                            lastResponse = MediaState.OK;
                                            break;
                                        case 2:
                                            lastResponse = MediaState.NO_MEDIA;
                                            break;
                                        default:
                                            lastResponse = MediaState.ERROR;
                                    }
                                    // Addition binds tighter than the shift, so this is (byte + 1)
                                    // << 4 with an unsigned byte: 3 gives 64, 0 gives 16, and 0xFF
                                    // gives 4096.
                                    endTimeMillis = Packet.unsignedByte(buffer.get()) + 1 << 4;
                                    StringBuilder ss = new StringBuilder();
                                    // Three zero-terminated strings follow: the device version,
                                    // the upload version and a comma list. Bytes are cast straight
                                    // to char, so only ASCII text maps one to one.
                                    while (buffer.hasRemaining()) {
                                        char ch = (char) buffer.get();
                                        if (ch == 0) break;
                                        ss.append(ch);
                                    }
                                    // An empty first string becomes the version 0.
                                    limitMin = new Version(ss.length() > 0 ? ss.toString() : "0");
                                    ss.setLength(0);
                                    while (buffer.hasRemaining()) {
                                        char ch = (char) buffer.get();
                                        if (ch == 0) break;
                                        ss.append(ch);
                                    }
                                    limitMax = new Version(ss.length() > 0 ? ss.toString() : fallback);
                                    ss.setLength(0);
                                    while (buffer.hasRemaining()) {
                                        char ch = (char) buffer.get();
                                        if (ch == 0) break;
                                        ss.append(ch);
                                    }
                                    entries = new ArrayList<>();
                                    // split(",+") treats a run of commas as one separator, so a,,b
                                    // gives a and b. An empty third string leaves entries empty
                                    // rather than null.
                                    if (ss.length() > 0) entries.addAll(Arrays.asList(ss.toString().split(",+")));
                                }
                            }
                            break;
                            case 1: {
                                pendingResponse = MediaState.NO_RESPONSE;
                                transferSize = 0;
                                totalSize = 0;
                                albumName = null;
                                int s = dataSize - 1;
                                // Needs more than seven bytes, a 4-byte size, a 2-byte value and
                                // at least one name byte; shorter replies count as NOT_READY.
                                if (s > 7) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    transferSize = buffer.getInt();
                                    totalSize = Short.toUnsignedInt(buffer.getShort());
                                    albumName = null;
                                    while (buffer.hasRemaining()) {
                                        // albumName becomes an empty string on the first byte
                                        // read, and since at least two bytes follow the header
                                        // here it is never left null.
                                        if (albumName == null) albumName = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        albumName += c;
                                    }
                                    if (transferSize < 0) {
                                        // a negative size carries an error code instead
                                        switch (totalSize) {
                                            case 0:
                                                pendingResponse = MediaState.NOT_READY;
                                                break;
                                            case 2:
                                                pendingResponse = MediaState.NO_MEDIA;
                                                break;
                                            default:
                                                pendingResponse = MediaState.ERROR;
                                        }
                                        // After an error both numbers are zeroed, so getListResult
                                        // reports the status alone.
                                        transferSize = 0;
                                        totalSize = 0;
                                    } else {
                                        pendingResponse = MediaState.OK;
                                    }

                                } else {
                                    pendingResponse = MediaState.NOT_READY;
                                }
                            }
                            break;
                            case 2: {
                                mediaState = MediaState.NO_RESPONSE;
                                channelCount = -1;
                                label = null;
                                int s = dataSize - 1;
                                if (s > 5) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    switch (buffer.get()) {
                                        case 0:
                                            mediaState = MediaState.NOT_READY;
                                            break;
                                        case 1:
                                            mediaState = MediaState.OK;
                                            break;
                                        case 2:
                                            mediaState = MediaState.NO_MEDIA;
                                            break;
                                        default:
                                            mediaState = MediaState.ERROR;
                                    }
                                    // Unsigned 16-bit value handed out as StatusInfo.code.
                                    channelCount = Short.toUnsignedInt(buffer.getShort());
                                    requestId = null;
                                    while (buffer.hasRemaining()) {
                                        if (requestId == null) requestId = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        requestId += c;
                                    }
                                    String name = null;
                                    while (buffer.hasRemaining()) {
                                        if (name == null) name = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        name += c;
                                    }
                                    // The second string replaces limitMax, the field version
                                    // replies also fill; an empty or absent one becomes 0.
                                    limitMax = new Version(name != null && !name.isEmpty() ? name : fallback);
                                }
                            }
                            break;
                            case 3: {
                                connectionState = MediaState.NO_RESPONSE;
                                boundary = 0;
                                index = 0;
                                requestId = null;
                                int s = dataSize - 1;
                                // Layout: a 4-byte boundary, a 2-byte index and a zero-terminated
                                // text; more than seven bytes are needed, else NOT_READY.
                                if (s > 7) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    boundary = buffer.getInt();
                                    index = Short.toUnsignedInt(buffer.getShort());
                                    requestId = null;
                                    while (buffer.hasRemaining()) {
                                        if (requestId == null) requestId = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        requestId += c;
                                    }
                                    int value = boundary;
                                    if (value < 0) {
                                        // a negative boundary carries an error code instead
                                        switch (index) {
                                            case 0:
                                                connectionState = MediaState.NOT_READY;
                                                boundary = 0;
                                                break;
                                            case 2:
                                                connectionState = MediaState.NO_MEDIA;
                                                boundary = 0;
                                                break;
                                            case 4:
                                                connectionState = MediaState.WRITE_APPEND_ERROR;
                                                // -value - 1 equals ~value, so a boundary of -1001
                                                // becomes 1000.
                                                boundary = -value - 1;
                                                break;
                                            default:
                                                connectionState = MediaState.ERROR;
                                                boundary = 0;
                                        }
                                        index = 0;
                                    } else {
                                        connectionState = MediaState.OK;
                                    }
                                } else {
                                    connectionState = MediaState.NOT_READY;
                                }
                            }
                            break;
                            case 4: {
                                lastResponseKind = MediaState.NO_RESPONSE;
                                mediaLabel = null;
                                mediaDetail = null;
                                int s = dataSize - 1;
                                if (s > 5) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    switch (buffer.get()) {
                                        case 0:
                                            lastResponseKind = MediaState.NOT_READY;
                                            break;
                                        case 1:
                                            lastResponseKind = MediaState.OK;
                                            break;
                                        case 2:
                                            lastResponseKind = MediaState.NO_MEDIA;
                                            break;
                                        default:
                                            lastResponseKind = MediaState.ERROR;
                                    }
                                    // Only one string is read, and mediaDetail stays null.
                                    mediaLabel = null;
                                    while (buffer.hasRemaining()) {
                                        if (mediaLabel == null) mediaLabel = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        mediaLabel += c;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    }
                } break;
                case 96: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // 3 marks the shortcut section and also meets the (resultFlags & 3) == 3 test
                    // that refreshes widgets at stage 2.
                    if (dataSize > 1 && applyIndexedFlag(b0, b1)) {
                        resultFlags = 3;
                    }
                } break;
                case 97: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // Slot types changed, so controls are rebuilt for the new hardware and the
                    // full 1671 mask is reported.
                    if (dataSize > 0 && applyStatusBytes(Arrays.copyOfRange(data, 0, dataSize))) {
                        setupControls(device2.Device2.ConfigMode.CONFIG);
                        resultFlags = 1671;
                    }
                } break;
                default:
                    // Unknown packet types return null without touching the mask.
                    return null;
            }
        }

        // Visibility is recomputed only at stage 2 and only when the mask has both of its lowest
        // bits.
        if ((resultFlags & 3) == 3 && attempts == 2) {
            refreshWidgets();
        }

        return new Pair<>(resultFlags, timeout);
    }



	public String host2;

	/**
	 * Created on first use by getTimer.
	 */
	public DelayedAction configStore;

	/**
	 * Opaque saved state stored by restoreState and returned by createParcel.
	 */
	public Parcelable parcelState;

	/**
	 * Firmware info from setFirmwareInfo; getArchiveLink needs its fileName.
	 */
	public Device2.FirmwareInfo deviceInfo;

	/**
	 * Counter behind getTransferredCount and setTransferredCount; queryVersion resets it.
	 */
	public int count;

	public ChoiceSetting controlZ;
	public ChoiceSetting channelArray[];

	/** {@inheritDoc} */
	@Override
	public void onStart() {
	}

	/**
	 * True when frame 1 is the selected and active frame.
	 */
	public boolean isStreamAvailable() {
		return activeSegment != null && activeSegment.isActive() && activeSegment.getOrder() == 1;
	}

	public boolean hasSecondaryTrack() {
		return activeSegment != null && activeSegment.isActive() && activeSegment.getItem(2) != null;
	}

	/**
	 * Six or seven, following menuItemNames.
	 */
	public int getTitleCount() {
		return menuItemNames().length;
	}

	/**
	 * Get name of device.
	 * @return The name of the device.
	 */
	@Override
	public String getName() {
		return nicknameSetting.getText();
	}

	/** {@inheritDoc} */
	@Override
	public ProductModel getType() {
		return productModel;
	}

	/**
	 * From protocol 260 on, displayIndex picks a clockSourceNames entry, with 5 adding and 6
	 * returning statusText; earlier versions read inputNames. Null while dirty is set.
	 */
	public String getFormatLabel() {
		if (protocolVersion >= 260) {
			if (!dirty) {
				if (displayIndex == 5) {
					String name = clockSourceNames[displayIndex];
					if (name != null) {
						return name.concat(statusText());
					}
					return null;
				}
				if (displayIndex == 6) {
					return statusText();
				}
				return clockSourceNames[displayIndex];
			}
		} else if (!dirty) {
			return inputNames[displayIndex];
		}
		return null;
	}

	/**
	 * Empty for a lastStatus outside dspTexts, including the starting Integer.MIN_VALUE.
	 */
	private String statusText() {
		return lastStatus >= 0 && lastStatus < dspTexts.length ? dspTexts[lastStatus] : "";
	}

	public Option getCurrentTrackInfo() {
		return toTrackInfo(activeSegment);
	}

	/**
	 * Looks the frame up by the option's id and sends a select; an unknown id sends nothing.
	 */
	public void selectTrack(Option info) {
		sendSelect(findFrameByInfo(info));
	}

	/**
	 * Requests out of phase (1) or in phase (0) on the phase choice.
	 */
	public void setPlayFlag(boolean enabled) {
		phaseSetting.chooseValue(enabled ? (byte) 1 : 0);
	}

	/**
	 * Requests mono (1) or stereo (0).
	 */
	public void setRepeatFlag(boolean enabled) {
		monoModeSetting.chooseValue(enabled ? (byte) 1 : 0);
	}

	/**
	 * Requests muted (1) or unmuted (0).
	 */
	public void setMuted(boolean enabled) {
		muteSetting.chooseValue(enabled ? (byte) 1 : 0);
	}

	public void setStatusByte(byte value) {
		backoffTimer.chooseValue(value);
	}

	/**
	 * Reselects the last display mode 2 or 3 noted by recordErrorCode, or 3 when none was noted.
	 */
	public void restoreStatus() {
		setStatusByte(channelMode == -1 ? 3 : channelMode);
	}

	/**
	 * From protocol 260 on, slot 18 with dirty clear builds the label from defaultMode: a format
	 * name plus rate for the high category, a fixed name for the zero category, else null. Every
	 * other case reads displayNames. Below 260 audioNames is read unless dirty is set.
	 */
	public String getQualityLabel() {
		if (protocolVersion >= 260) {
			if (!(((!dirty) && (channelSetting == 18)))) {
				return displayNames[channelSetting];
			}
			if (Flags.getIsCategoryHigh(defaultMode)) {
				int formatKind = Flags.applyConfigMask(defaultMode);
				String format = formatKind == Flags.ConfigFlags.kind16k1792 ? "MQA" :
				formatKind == Flags.ConfigFlags.kind16k2048 ? "ORFS" :
				formatKind == Flags.ConfigFlags.kind16k2304 ? "MQA STUDIO" :
				"PCM";
				int rateKind = Flags.applyStatusMask(defaultMode);
				String rate = rateKind == Flags.StatusFlags.ext128Two ? "44.1 kHz" :
				rateKind == Flags.StatusFlags.ext64Two ? "48 kHz" :
				rateKind == Flags.StatusFlags.ext128Three ? "88.2 kHz" :
				rateKind == Flags.StatusFlags.ext64Three ? "96 kHz" :
				rateKind == Flags.StatusFlags.ext128Four ? "176.4 kHz" :
				rateKind == Flags.StatusFlags.ext64Four ? "192 kHz" :
				rateKind == Flags.StatusFlags.ext128Five ? "352.8 kHz" :
				rateKind == Flags.StatusFlags.ext64Five ? "384 kHz" :
				rateKind == Flags.StatusFlags.ext128Six ? "705.6 kHz" :
				rateKind == Flags.StatusFlags.ext64Six ? "768 kHz" : null;
				// Two spaces separate format and rate; an unmatched rate leaves the format alone.
				return rate != null ? format.concat("  ").concat(rate) : format;
			}
			if (Flags.getIsCategoryZero(defaultMode)) {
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
	public synchronized void setFirmwareInfo(Device2.FirmwareInfo listener) {
		deviceInfo = listener;
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		// Sends lifecycle code 3 on message 17.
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
		// Sends the threshold message with level 20.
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
		// With a firmware word above 514 and ethernet slot type 14, frame 1 must be enabled; in
		// every other case this condition holds. The result also needs ethernet type 2 or 14 and
		// the controller toggle at 1.
		boolean slotEnabled = (durationControl.getSelectedObject() != null ? ((Integer) durationControl.getSelectedObject()).intValue() : 0) > 514
				&& matchesPowerState((byte) 14) ? findFrameById(1).isEnabled() : true;
		return isSecure() && isAvailable() && slotEnabled;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSecure() {
		// Ethernet slot type 2 or 14.
		return matchesPowerState((byte)2) || matchesPowerState((byte)14);
	}

	/** {@inheritDoc} */
	@Override
	public UpnpManager getUpnpDevice() {
		return upnpService;
	}

	/**
	 * Returns the title at position with the visible settings of that section; array entries such
	 * as frame contents are flattened and null entries skipped. position must be below
	 * getTitleCount.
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
		// Room selection read as an unsigned byte.
		return balanceControl.getValue() & 0xff;
	}

	/** {@inheritDoc} */
	@Override
	public String getDeviceName() {
		// Formats getGain's value, which is fixed at -96 here, so it prints as -- dB.
		return formatDecibels(getGain());
	}

	/** {@inheritDoc} */
	@Override
	public Float getMasterVolume() {
		// Maps the selected gain step to a level in dB.
		switch (bassControl.getValue()) {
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
			default:
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getFilterPhase() {
		// 0x1E when colorRequest's index 1 flag is set, else 0 with flagT0 set and 0x14 without
		// it.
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
		// Needs stage 2; then powered when brightnessRequest's index 1 flag is set or flagJ is
		// clear.
		return isReady() && ((brightnessRequest.getFlag(1))
				|| (!flagJ));
	}

	/**
	 * Current display mode byte.
	 */
	public byte getOutputState() {
		return backoffTimer.getValue();
	}

	/** {@inheritDoc} */
	@Override
	public void setMonitor(boolean enabled) {
		setMuted(enabled);
	}

	/**
	 * Checks if is paused.
	 * @return true, if is paused
	 */
	public boolean isPaused() {
		return flagJ;
	}

	public boolean isPlaying() {
		return isOptionReady();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Device2.DeviceTime getListResult() {
		// Snapshot of the last list reply, taken under the lock the reply parser holds.
		Device2.DeviceTime time = new Device2.DeviceTime();
		time.status = pendingResponse;
		time.size = transferSize;
		time.crc = totalSize;
		time.name = albumName;
		return time;
	}

	/** {@inheritDoc} */
	@Override
	public Float getPeakLevel() {
		return 24F;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized String getVersionFileName() {
		return LATEST_VERSION_FILE;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isUpgraderEnabled() {
		return lockControl.getValue() == 1;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReady() {
		// Stage 2, reached after the first type 3 payload parses.
		return attempts == 2;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAvailable() {
		// Controller toggle at 1.
		return controllerControl.getValue() == 1;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setCheckDelay(long milliSecondDelay) {
		// Schedules the next check delay milliseconds from now; isCheckDue compares against it.
		Date now = new Date();
		lastCheckTime = new Date(now.getTime() + milliSecondDelay);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized long getEventTime() {
		return lastCheckTime.getTime();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isVersionFileExpired() {
		// False before stage 2 or for a firmware word of 514 or less, with a null version counted
		// as 0; otherwise true once the validity deadline has passed.
		return isReady() && (((durationControl.getSelectedObject() != null ? ((Integer) durationControl.getSelectedObject()).intValue() : 0) <= 514) ? false : lastUpdateTime.getTime() <= new Date().getTime());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setVersionFileValidity(long timeout) {
		Date now = new Date();
		lastUpdateTime = new Date(now.getTime() + timeout);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized long getLatestEventTime() {
		return lastUpdateTime.getTime();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isCheckDue() {
		// Same gating as isVersionFileExpired, applied to the check deadline.
		return isReady() && (((durationControl.getSelectedObject() != null ? ((Integer) durationControl.getSelectedObject()).intValue() : 0) <= 514) ? false : lastCheckTime.getTime() <= new Date().getTime());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setEventTime(long time) {
		// An absolute time in milliseconds, as getEventTime returns it.
		lastCheckTime = new Date(time);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setLatestEventTime(long deadline) {
		lastUpdateTime = new Date(deadline);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int getTransferredCount() {
		return count;
	}

	/** {@inheritDoc} */
	@Override
	public Device2.CheckState getCheckState() {
		return connectionState2;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Device2.CheckState getDownloadState() {
		return currentState;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setTransferredCount(int count) {
		this.count = count;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Device2.FirmwareState getFirmwareState() {
		return firmwareState;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setFirmwareState(Device2.FirmwareState state) {
		this.firmwareState = state;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setWriteOffset(long milliSeconds) {
		connectedSince = milliSeconds;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isStale() {
		Date now = new Date();
		// Example: createdAt at 10 000 ms is stale from 31 001 ms on.
		return createdAt.getTime() + 21000L < now.getTime();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Device2.StatusInfo getDeleteResult() {
		// Snapshot of the last delete reply, taken under the reply parser's lock.
		Device2.StatusInfo snapshot = new Device2.StatusInfo();
		snapshot.status = mediaState;
		snapshot.code = channelCount;
		snapshot.text = requestId;
		snapshot.version = limitMax;
		return snapshot;
	}

	/**
	 * The id is autoboxed, so a byte argument such as b0 widens first and a negative byte finds no
	 * frame.
	 */
	public final ElementGroup findFrameById(int id) {
		return cache.get(id);
	}

	/**
	 * Null for a null frame; otherwise id, display name and whether it is the selected frame.
	 */
	public final Option toTrackInfo(ElementGroup entry) {
		if (entry != null) {
			return new Option(entry.getOrder(), describeFrame(entry), entry == activeSegment);
		} else {
			return null;
		}
	}

	/**
	 * Uses the name item's text when item 0 is a text setting and the root name otherwise; null
	 * for a null frame.
	 */
	public final String describeFrame(ElementGroup entry) {
		if (entry != null) {
			Setting primary = entry.getItem(0);
			if (primary instanceof TextSettingsItem) {
				return ((TextSettingsItem) primary).getText();
			}
			return entry.getName4();
		}
		return null;
	}

	public final ElementGroup findFrameByInfo(Option info) {
		if (info != null) {
			return findFrameById(info.getId());
		}
		return null;
	}

	/**
	 * Sends message 0x15 with the frame id; type 21 packets update activeSegment through
	 * applyModeBits.
	 */
	public final void sendSelect(ElementGroup entry) {
		if (entry != null) {
			notifyListener(0x15, new byte[]{ (byte) entry.getOrder()});
		}
	}

	/**
	 * Returns the frame stored under id before, or null.
	 */
	public final ElementGroup putFrame(int id, ElementGroup entry) {
		return cache.put(id, entry.setOrder(id));
	}

	/**
	 * Applies a status packet and returns a bit mask of the groups whose values changed.
	 */
	public final int parseStatusFlags(int code, byte[] bytes) {
		// Same field order as parseStatus, plus the format word from bytes 26 and 27 when at least
		// 28 bytes arrive; used for status payloads at protocols up to 261 other than 256, 257 and
		// 259.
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
		// This assignment replaces rather than ORs, with the same result because changes is only 0
		// or 13 here.
		if (length > 0 && applyNibbleFlags(1, Arrays.copyOfRange(bytes, 0, 5))) {
			changes = 13;
		}
		if (length >= 7 && updateGainAndFlags(Packet.bytesToUnsignedShort(bytes[5], bytes[6]), true)) {
			changes |= 0x104;
		}
		if (length > 7 && updateFlagS(bytes[7])) {
			changes |= 0x205;
		}
		if (length > 8 && updateFlagT(bytes[8])) {
			changes |= 0x805;
		}
		if (length > 9) {
			boolean secondaryBefore = isSecondaryActive();
			if (applyModeBits(bytes[9])) {
				// 0x687 is 0x407 plus 0x280, the extra bits for a flip of isSecondaryActive.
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
		if (length > 11 && applyInput(bytes[11])) {
			changes |= 4;
		}
		if (length > 12 && setSelectedSlot(Packet.unsignedByte(bytes[12]))) {
			changes |= 4;
		}
		if (length > 13 && setInputIndex(Packet.unsignedByte(bytes[13]))) {
			changes |= 4;
		}
		if (length > 14 && checkDisplaySetting((byte) 3, bytes[14])) {
			changes |= 5;
		}
		if (length > 15 && checkDFlag(bytes[15])) {
			changes |= 1;
		}
		ElementGroup slot = activeSegment;
		if (slot != null && length > 16 && checkSlotMode((byte) slot.getOrder(), bytes[16])) {
			changes |= 1;
		}
		if (length >= 23 && applyValues(Arrays.copyOfRange(bytes, 17, 23))) {
			changes |= 4;
		}
		if (length >= 25 && updateLevels(Arrays.copyOfRange(bytes, 23, 25))) {
			changes |= 4;
		}
		if (length > 25 && updateLastStatus(bytes[25])) {
			changes |= 5;
		}
		return length >= 28 && updateMode(Packet.bytesToUnsignedShort(bytes[26], bytes[27])) ? changes | 4 : changes;
	}

	/** Stores a status value in the range 0..72; returns true if it changed. */
	public final boolean updateLastStatus(byte value) {
		if (value >= 0 && value <= 72 && lastStatus != value) {
			lastStatus = value;
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void queryVersion(boolean force) {
		// Clears every field a version reply fills, and the transfer count, so getFileSnapshot
		// shows NO_RESPONSE until sub-op 0 comes back.
		limitMin = null;
		limitMax = null;
		lastResponse = Device2.MediaState.NO_RESPONSE;
		endTimeMillis = 0;
		entries = null;
		count = 0;
		ByteArrayOutputStream write = new ByteArrayOutputStream();
		try {
			// The payload is two bytes: a 0 opcode followed by 1 for force or 0 otherwise.
			write.write(0);
			write.write(force ? 1 : 0);
			notifyListener(88, write.toByteArray());
			write.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void deleteFile(String path, String version) {
		// Cached limitMax is only cleared when a version accompanies the request.
		if (version != null) {
			limitMax = null;
		}
		// Fields of the delete reply are cleared before sending, so getDeleteResult starts from
		// NO_RESPONSE.
		channelCount = -1;
		requestId = null;
		mediaState = Device2.MediaState.NO_RESPONSE;
		ByteArrayOutputStream write = new ByteArrayOutputStream();
		try {
			write.write(2);
			// The payload is opcode 2, the path bytes in the platform default charset, and a 0
			// terminator. It then carries the optional version bytes and a final 0. Without a
			// version the payload ends in two zero bytes. A null path throws.
			write.write(path.getBytes());
			write.write(0);
			if (version != null) {
				write.write(version.getBytes());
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
		// Any device2.Device2 can compare equal if its identifier and type match, not only
		// another AudioDevice2.
		if (!(other instanceof device2.Device2)) {
			return false;
		}
		device2.Device2 device = (device2.Device2) other;
		String identifier = (String) alarmCommand.getSelectedObject();
		if (identifier == null) {
			if (device.getIdentifier() != null) {
				return false;
			}
		} else if (!identifier.equals(device.getIdentifier())) {
			return false;
		}
		return productModel == device.getType();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		String identifier = (String) alarmCommand.getSelectedObject();
		// This uses the same identifier and productModel as equals, so equal devices hash alike. With
		// both null the result is 31 * 31 = 961.
		int result = ((identifier == null ? 0 : identifier.hashCode()) + 31) * 31;
		ProductModel model = productModel;
		return result + (model != null ? model.hashCode() : 0);
	}

	/** {@inheritDoc} */
	@Override
	public String getIdentifier() {
		return getDisplayName();
	}

	/** {@inheritDoc} */
	@Override
	public void setVolume(float volume) {
		// Sends the level through sendTemperature, which encodes dB in half steps.
		sendTemperature(volume);
	}



    public ValueSettingsItem extraValue;

    /**
     * Acts only for CONFIG; STATUS and any other mode fall through. Rebuilds option lists and
     * labels for the installed slot types and firmware word, so it must run after applyStatusBytes
     * and selectChannel stored them. It returns false in every case.
     */
    private boolean setupControls(device2.Device2.ConfigMode configMode) {
        if (configMode != device2.Device2.ConfigMode.STATUS && configMode == device2.Device2.ConfigMode.CONFIG) {
            // The third filter entry is dropped here.
            this.filterTypeControl.setOptions(new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("Minimal phase", (byte) 1));
                    add(new Pair("Linear phase", (byte) 2));
                }
            });
            // Upsampler value: 0 for firmware word 256, 2 when a digital slot holds type 3 to 5 or
            // 11 to 13, else 1.
            if (isChannelVisible()) {
                this.heaterCommand.setValue((byte) 0);
            } else {
                if (matchesAudioState((byte) -1)) {
                    this.heaterCommand.setValue((byte) 2);
                } else {
                    this.heaterCommand.setValue((byte) 1);
                }
            }

            // The Balance entry needs firmware word 516 or above, Filter type needs word 256 and
            // the phono curve needs the analog slot byte 0x89; the byte values stay those of the
            // constructor list.
            ArrayList arrayList = new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("None", (byte) 0));
                    add(new Pair("Mute", (byte) 1));
                    add(new Pair("Phase polarity", (byte) 3));
                    if (isNewFirmware()) {
                        add(new Pair("Balance", (byte) 13));
                    }
                    add(new Pair("Channel mode", (byte) 2));
                    add(new Pair("Global feedback", (byte) 4));
                    add(new Pair("Input clock source", (byte) 5));
                    add(new Pair("Input gain", (byte) 6));
                    if (isChannelVisible()) {
                        add(new Pair("Filter type", (byte) 7));
                    }
                    if (accessIsPowerSlotActive(AudioDevice2.this)) {
                        add(new Pair("Phono EQ curve", (byte) 8));
                    }
                    add(new Pair("Display mode", (byte) 9));
                    add(new Pair("LED on/off", (byte) 10));
                    add(new Pair("Color", (byte) 12));
                }
            };
            // Slots 0 to 5 of shortcutSettings must exist; null entries are skipped. All slots share
            // this one list instance.
            for (int i = 0; i <= 5; i++) {
                if (this.shortcutSettings[i] != null) {
                    this.shortcutSettings[i].setOptions(arrayList);
                }
            }

            if (matchesPowerState((byte) 2)) {
                ArrayList arrayList2 = new ArrayList();
                arrayList2.add("aac");
                HashMap hashMap = new HashMap();
                hashMap.put("^https://", "http://");
                this.upnpService = new UpnpManager(this, isEnabledNow(), arrayList2, hashMap);
            }

            if (hasOtherChannel()) {
                findFrameById(7).setName2("CH-LINK HD 1");
                findFrameById(12).setName2("CH-LINK HD 2");
            }
            SyncClockSourceList syncSource = new SyncClockSourceList(this);
            InputClockSourceList inputSource = new InputClockSourceList(this);
            BasicInputSourceList basicInputSource = new BasicInputSourceList(this);
            ((ChoiceSetting) findFrameById(1).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(2).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(17).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(18).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(19).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(3).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(4).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(5).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(7).getItem(1)).setOptions(basicInputSource);
            ((ChoiceSetting) findFrameById(8).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(9).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(10).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(11).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(12).getItem(1)).setOptions(basicInputSource);
            ((ChoiceSetting) findFrameById(13).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(14).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(15).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(16).getItem(1)).setOptions(syncSource);

            ArrayList arrayList4 = new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("Normal", (byte) 2));
                    add(new Pair("Bypass", (byte) 4));
                }
            };
            ((ChoiceSetting) findFrameById(1).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(2).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(17).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(18).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(19).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(3).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(7).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(8).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(9).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(10).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(11).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(12).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(13).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(14).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(15).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(16).getItem(2)).setOptions(arrayList4);
            if (isPowerSlotActive()) {
                ArrayList arrayList5 = new ArrayList<Pair<String, Byte>>() {
                    {
                        add(new Pair("Line", (byte) 2));
                        add(new Pair("Phono", (byte) 3));
                        add(new Pair("Bypass", (byte) 4));
                    }
                };
                ((ChoiceSetting) findFrameById(4).getItem(2)).setOptions(arrayList5);
                ((ChoiceSetting) findFrameById(5).getItem(2)).setOptions(arrayList5);
            } else if (isAudioSlotActive()) {
                ((ChoiceSetting) findFrameById(4).getItem(2)).setOptions(arrayList4);
                ((ChoiceSetting) findFrameById(5).getItem(2)).setOptions(arrayList4);
            }

            ArrayList arrayList6 = new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("No", (byte) 0));
                    add(new Pair("If Power-over-Ethernet", (byte) 1));
                    if (accessMatchesPowerState(AudioDevice2.this, (byte) 1) || accessMatchesPowerState(AudioDevice2.this, (byte) 14)) {
                        add(new Pair("Yes", (byte) 2));
                    }
                }
            };
            this.poeSetting.setOptions(arrayList6);
        }
        return false;
    }

    private int parseChannelPacket(int key, byte[] payload) {
        int packetLen = payload != null ? payload.length : 0;
        byte channelCount = packetLen > 12 ? payload[12] : 0;
        if (channelCount < 0) {
            return Integer.MIN_VALUE;
        }
        // Everything after the channel records moves by 20 bytes per record.
        int shift = channelCount * 20;
        int recordsEnd = shift + 13;
        int volumeIndex = shift + 15;
        int modeIndex = shift + 16;
        int rangeIndex = shift + 17;
        int bypassIndex = shift + 18;
        int levelIndex = shift + 19;
        int nibbleIndex = shift + 20;
        int errorCodeIndex = shift + 25;
        int statusIndex = shift + 26;
        int block0Start = shift + 27;
        int block1Start = shift + 32;
        int block2Start = shift + 37;
        int block3Start = shift + 42;
        int block4Start = shift + 47;
        int block5Start = shift + 52;
        int block5End = shift + 57;
        int eqIndex = shift + 59;
        int flagsStart = shift + 61;
        int flagsEnd = shift + 67;
        int speedIndex = shift + 68;
        int auxIndex = shift + 69;
        int tempIndex = shift + 70;
        int modeBytesStart = shift + 71;
        int modeBytesEnd = shift + 84;
        int nibbleFlagsStart = shift + 85;
        int expectedLen = shift + 93;
        if (key > 32) {
            if (packetLen < expectedLen) {
                return Integer.MIN_VALUE;
            }
        } else if (packetLen != expectedLen) {
            return Integer.MIN_VALUE;
        }

        int changed = selectChannel(Packet.bytesToUnsignedShort(payload[0], payload[1])) ? 1 : 0;
        if (applyStatusBytes(Arrays.copyOfRange(payload, 6, 11))) {
            setupControls(device2.Device2.ConfigMode.CONFIG);
            changed = 1671;
        }
        if (applyRecords20(channelCount, Arrays.copyOfRange(payload, 13, recordsEnd))) {
            changed = 1671;
        }
        if (checkIndexBit(payload[recordsEnd])) {
            changed |= 1;
        }
        if (checkVolumeSetting(payload[volumeIndex])) {
            changed |= 1;
        }
        if (checkMode(payload[modeIndex])) {
            changed |= 1;
        }
        if (checkRange(payload[rangeIndex])) {
            changed |= 1;
        }
        if (checkBypass(payload[bypassIndex])) {
            changed |= 1;
        }
        if (checkLevel(payload[levelIndex])) {
            changed |= 1;
        }
        if (applyEFlag((byte) 0, (byte) (payload[nibbleIndex] & 15))) {
            changed |= 1;
        }
        if (applyEFlag((byte) 1, (byte) (payload[nibbleIndex] >> 4 & 15))) {
            changed |= 1;
        }
        changed |= recordErrorCode(payload[errorCodeIndex]);
        if (isStatusSet(payload[statusIndex])) {
            changed |= 1;
        }
        if (checkBlock((byte) 0, Arrays.copyOfRange(payload, block0Start, block1Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 1, Arrays.copyOfRange(payload, block1Start, block2Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 2, Arrays.copyOfRange(payload, block2Start, block3Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 3, Arrays.copyOfRange(payload, block3Start, block4Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 4, Arrays.copyOfRange(payload, block4Start, block5Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 5, Arrays.copyOfRange(payload, block5Start, block5End))) {
            changed |= 1;
        }
        if (applyEqualizerBand((byte) 3, payload[shift + 58], payload[block5End])) {
            changed |= 1;
        }
        if (applyEqualizerBand((byte) 4, payload[shift + 60], payload[eqIndex])) {
            changed |= 1;
        }
        if (applyFlagArray(Arrays.copyOfRange(payload, flagsStart, flagsEnd))) {
            changed |= 3;
        }
        if (checkD(payload[flagsEnd])) {
            changed |= 5;
        }
        if (checkH(payload[speedIndex])) {
            changed |= 5;
        }
        if (checkF(payload[auxIndex])) {
            changed |= 5;
        }
        if (checkG(payload[tempIndex])) {
            changed |= 5;
        }
        if (checkNameString(Arrays.copyOfRange(payload, modeBytesStart, modeBytesEnd))) {
            changed |= 21;
        }
        if (checkJ(0, payload[modeBytesEnd])) {
            changed |= 13;
        }
        if (applyNibbleFlags(0, Arrays.copyOfRange(payload, nibbleFlagsStart, expectedLen))) {
            changed |= 13;
        }
        return changed;
    }

    private boolean refreshWidgets() {
        boolean visibilityChanged = false;

        visibilityChanged |= this.filterTypeControl.setVisible(isChannelVisible());
        visibilityChanged |= this.heaterCommand.setVisible(hasOtherChannel());
        visibilityChanged |= this.usbAudioClassSetting.setVisible(matchesInputState((byte) -1));
        visibilityChanged |= this.clockSetting.setVisible(matchesInputState((byte) -1));
        visibilityChanged |= this.phonoEqSetting.setVisible(isPowerSlotActive());
        visibilityChanged |= this.channelControls[0].setVisible(matchesDisplayState((byte) 15));
        visibilityChanged |= this.channelControls[1].setVisible(matchesDisplayState((byte) 15));
        visibilityChanged |= this.pcmColorControl.setVisible(hasActiveSource());
        visibilityChanged |= this.colorControl1.setVisible(hasActiveSource());
        visibilityChanged |= this.analogColorControl.setVisible(hasPendingState());
        visibilityChanged |= this.colorControl3.setVisible(hasActiveSource());
        visibilityChanged |= this.colorControl4.setVisible(hasActiveSource());
        visibilityChanged |= this.colorControl5.setVisible(hasActiveSource());
        visibilityChanged |= findFrameById(0).refreshIfVisible(false);
        visibilityChanged |= findFrameById(1).refreshIfVisible(matchesPowerState((byte) 2) || matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(2).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(17).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(18).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(19).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(11).refreshIfVisible(matchesInputState((byte) 6) || matchesInputState((byte) 8));
        visibilityChanged |= findFrameById(3).refreshIfVisible(hasPendingState());
        visibilityChanged |= findFrameById(4).refreshIfVisible(hasPendingState());
        visibilityChanged |= findFrameById(5).refreshIfVisible(hasPendingState());
        visibilityChanged |= findFrameById(6).refreshIfVisible(false);
        visibilityChanged |= findFrameById(7).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(8).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(9).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(10).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(12).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(13).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(14).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(15).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(16).refreshIfVisible(matchesInputState((byte) 7));

        if (matchesDisplayState((byte) -1)) {
            visibilityChanged |= findFrameById(1).getItem(1).setVisible(findFrameById(1).isActive());
            visibilityChanged |= findFrameById(2).getItem(1).setVisible(findFrameById(2).isActive());
            visibilityChanged |= findFrameById(17).getItem(1).setVisible(findFrameById(17).isActive());
            visibilityChanged |= findFrameById(18).getItem(1).setVisible(findFrameById(18).isActive());
            visibilityChanged |= findFrameById(19).getItem(1).setVisible(findFrameById(19).isActive());
            visibilityChanged |= findFrameById(3).getItem(1).setVisible(findFrameById(3).isActive());
            visibilityChanged |= findFrameById(4).getItem(1).setVisible(findFrameById(4).isActive());
            visibilityChanged |= findFrameById(5).getItem(1).setVisible(findFrameById(5).isActive());
            visibilityChanged |= findFrameById(7).getItem(1).setVisible(findFrameById(7).isActive());
            visibilityChanged |= findFrameById(11).getItem(1).setVisible(findFrameById(11).isActive());
            visibilityChanged |= findFrameById(12).getItem(1).setVisible(findFrameById(12).isActive());
            visibilityChanged |= findFrameById(16).getItem(1).setVisible(findFrameById(16).isActive());
        } else {
            visibilityChanged |= findFrameById(1).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(2).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(17).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(18).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(19).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(3).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(4).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(5).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(7).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(11).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(12).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(16).getItem(1).setVisible(false);
        }

        visibilityChanged |= findFrameById(8).getItem(1).setVisible(findFrameById(8).isActive());
        visibilityChanged |= findFrameById(9).getItem(1).setVisible(findFrameById(9).isActive());
        visibilityChanged |= findFrameById(10).getItem(1).setVisible(findFrameById(10).isActive());
        visibilityChanged |= findFrameById(13).getItem(1).setVisible(findFrameById(13).isActive());
        visibilityChanged |= findFrameById(14).getItem(1).setVisible(findFrameById(14).isActive());
        visibilityChanged |= findFrameById(15).getItem(1).setVisible(findFrameById(15).isActive());

        if (hasPendingState()) {
            visibilityChanged |= findFrameById(3).getItem(2).setVisible(findFrameById(3).isActive());
            visibilityChanged |= findFrameById(4).getItem(2).setVisible(findFrameById(4).isActive());
            visibilityChanged |= findFrameById(5).getItem(2).setVisible(findFrameById(5).isActive());
        }

        visibilityChanged |= findFrameById(4).getItem(4).setVisible(((ChoiceSetting) findFrameById(4).getItem(2)).getValue() == 3 && findFrameById(4).isActive());
        visibilityChanged |= findFrameById(5).getItem(4).setVisible(((ChoiceSetting) findFrameById(5).getItem(2)).getValue() == 3 && findFrameById(5).isActive());
        visibilityChanged |= this.ipSettingsItem.setVisible(matchesPowerState((byte) 1));

        if (this.rolePresetSetting.getValue() == 4) {
            visibilityChanged |= this.powerGroupSetting.setVisible(true);
            visibilityChanged |= this.brightnessRequest.setVisible(true);
            visibilityChanged |= this.colorRequest.setVisible(true);
            visibilityChanged |= this.phaseGroupSetting.setVisible(true);
            visibilityChanged |= this.blindCommand.setVisible(true);
            visibilityChanged |= this.groupFunctions.setVisible(true);
        } else {
            visibilityChanged |= this.powerGroupSetting.setVisible(false);
            visibilityChanged |= this.brightnessRequest.setVisible(false);
            visibilityChanged |= this.colorRequest.setVisible(false);
            visibilityChanged |= this.phaseGroupSetting.setVisible(false);
            visibilityChanged |= this.blindCommand.setVisible(false);
            visibilityChanged |= this.groupFunctions.setVisible(false);
        }

        visibilityChanged |= this.controllerControl.setVisible(matchesPowerState((byte) 2) || matchesPowerState((byte) 14));
        visibilityChanged |= this.errorCounter.setVisible(matchesPowerState((byte) 2) || matchesPowerState((byte) 14));

        return visibilityChanged;
    }

    private int parseShortStatus(int key, byte[] payload) {
        int packetLen = payload != null ? payload.length : 0;
        if (packetLen < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(payload[0], payload[1]);
        // The packet layout depends on the protocol version.
        if (this.protocolVersion <= 259) {
            return parseShortPacket(payload);
        } else if (this.protocolVersion == 260) {
            return parseExtendedStatus(payload);
        } else if (this.protocolVersion == 261) {
            return parseStatusBlock(key, payload);
        }
        return Integer.MIN_VALUE;
    }

    private int maskLowBits(int value) {
        return value & 0x7f;
    }

    private int parseShortPacket(byte[] payload) {
        int changed = 0;
        int packetLen = payload != null ? payload.length : 0;
        if (packetLen != 114) {
            return Integer.MIN_VALUE;
        }

        if (applyBlock64(Arrays.copyOfRange(payload, 3, 67))) {
            changed = 1671;
        }
        if (checkIndexBit(payload[67])) {
            changed |= 1;
        }

        boolean volumeChanged = checkVolumeSetting(payload[68]);
        if (volumeChanged) {
            changed |= 1;
        }

        boolean modeChanged = checkMode(payload[69]);
        if (modeChanged) {
            changed |= 1;
        }

        boolean rangeChanged = checkRange(payload[70]);
        if (rangeChanged) {
            changed |= 1;
        }

        boolean bypassChanged = checkBypass(payload[71]);
        if (bypassChanged) {
            changed |= 1;
        }

        boolean levelChanged = checkLevel(payload[72]);
        if (levelChanged) {
            changed |= 1;
        }

        changed |= recordErrorCode(payload[74]);

        boolean synced2State = isStatusSet(payload[75]);
        if (synced2State) {
            changed |= 1;
        }

        boolean blockA = checkBlock((byte) 0, Arrays.copyOfRange(payload, 76, 81));
        if (blockA) {
            changed |= 1;
        }

        boolean blockB = checkBlock((byte) 1, Arrays.copyOfRange(payload, 81, 86));
        if (blockB) {
            changed |= 1;
        }

        boolean blockC = checkBlock((byte) 2, Arrays.copyOfRange(payload, 86, 91));
        if (blockC) {
            changed |= 1;
        }

        boolean eqChangedA = applyEqualizerBand((byte) 3, payload[92], payload[91]);
        if (eqChangedA) {
            changed |= 1;
        }

        boolean eqChangedB = applyEqualizerBand((byte) 4, payload[94], payload[93]);
        if (eqChangedB) {
            changed |= 1;
        }

        boolean flagsChanged = applyFlagArray(Arrays.copyOfRange(payload, 95, 101));
        if (flagsChanged) {
            changed |= 3;
        }

        boolean sourceChanged = checkD(payload[101]);
        if (sourceChanged) {
            changed |= 5;
        }

        boolean speedChanged = checkH(payload[102]);
        if (speedChanged) {
            changed |= 5;
        }

        boolean auxChanged = checkF(payload[103]);
        if (auxChanged) {
            changed |= 5;
        }

        boolean tempChanged = checkG(payload[104]);
        if (tempChanged) {
            changed |= 5;
        }

        boolean micChanged = checkJ(0, payload[105]);
        if (micChanged) {
            changed |= 13;
        }

        boolean changedNibbleFlags = applyNibbleFlags(0, Arrays.copyOfRange(payload, 106, 114));
        if (changedNibbleFlags) {
            changed |= 13;
        }

        return changed;
    }


    public String[] inputSources;
    public int inputIndex;
    public boolean inputFlag;
    public int statusResponse;
    public int primaryLevel;
    public int secondaryLevel;
    public boolean gainBit15;
    public boolean gainBit14;

    // Groups every setting into the seven sections shown to the user.
    private Object[][] buildControlTable() {
        Object[] basic = new Object[12];
        basic[0] = muteSetting;
        basic[1] = phaseSetting;
        basic[2] = balanceControl2;
        basic[3] = monoModeSetting;
        basic[4] = balanceControl3;
        basic[5] = filterTypeControl;
        basic[6] = volumeStartMaxSetting;
        basic[7] = bassControl;
        basic[8] = usbAudioClassSetting;
        basic[9] = clockSetting;
        // channelControls must hold at least two entries and shortcutSettings at least six.
        ChoiceSetting[] pair = channelControls;
        basic[10] = pair[0];
        basic[11] = pair[1];
        ChoiceSetting choice = backoffTimer;
        ToggleSetting flags = displayPowerControl;
        ValueSettingsItem value1 = brightnessGroup;
        SeekBarSettingsItem slider3 = humidityChannel;
        SeekBarSettingsItem slider4 = auxControl;
        ValueSettingsItem value2 = colorsGroup;
        ColorSetting second = analogColorControl;
        ColorSetting first = pcmColorControl;
        int version = this.protocolVersion;
        // filters 3 to 5 exist only from protocol 260 on
        ColorSetting third = version >= 260 ? colorControl3 : null;
        ColorSetting fourth = version >= 260 ? colorControl4 : null;
        ColorSetting fifth = version >= 260 ? colorControl5 : null;
        Object[][] sections = new Object[7][];
        sections[0] = basic;
        sections[1] = new Object[]{choice, flags, value1, slider3, slider4, value2, second, first, third, fourth, fifth, colorControl1};
        Object[] channels = {findFrameById(1).toArray(), findFrameById(2).toArray(), findFrameById(17).toArray(),
                findFrameById(18).toArray(), findFrameById(19).toArray(), findFrameById(3).toArray(),
                findFrameById(4).toArray(), findFrameById(5).toArray(), findFrameById(6).toArray(),
                findFrameById(7).toArray(), findFrameById(8).toArray(), findFrameById(9).toArray(),
                findFrameById(10).toArray(), findFrameById(11).toArray(), findFrameById(12).toArray(),
                findFrameById(13).toArray(), findFrameById(14).toArray(), findFrameById(15).toArray(),
                findFrameById(16).toArray()};
        Object[] chain = new Object[6];
        ChoiceSetting[] chained = shortcutSettings;
        chain[0] = chained[0];
        chain[1] = chained[1];
        chain[2] = chained[2];
        chain[3] = chained[3];
        chain[4] = chained[4];
        chain[5] = chained[5];
        Object[] config = new Object[8];
        config[0] = durationControl;
        config[1] = lockControl;
        config[2] = heaterCommand;
        config[3] = relayCommand;
        config[4] = dimmerCommand;
        config[5] = rateControl;
        config[6] = channelChoice;
        config[7] = offsetControl;
        Object[] advanced = new Object[14];
        advanced[0] = alarmCommand;
        advanced[1] = ipAddressControl;
        advanced[2] = ipSettingsItem;
        advanced[3] = nicknameSetting;
        advanced[4] = rolePresetSetting;
        advanced[5] = balanceControl;
        advanced[6] = poeSetting;
        advanced[7] = bypassControl;
        advanced[8] = blindCommand;
        advanced[9] = powerGroupSetting;
        advanced[10] = groupFunctions;
        advanced[11] = brightnessRequest;
        advanced[12] = colorRequest;
        advanced[13] = phaseGroupSetting;
        Object[] footer = {controllerControl, null};
        sections[2] = channels;
        sections[3] = chain;
        sections[4] = config;
        sections[5] = advanced;
        sections[6] = footer;
        return sections;
    }

    private boolean applyStatusBytes(byte[] bs) {
        int length = bs.length;
        boolean changed = false;
        if (length > 0) {
            changed = relayCommand.setValue(bs[0]);
        }
        if (length > 1) {
            changed |= dimmerCommand.setValue(bs[1]);
        }
        if (length > 2) {
            changed |= rateControl.setValue(bs[2]);
        }
        if (length > 3) {
            changed |= channelChoice.setValue(bs[3]);
        }
        if (length > 4) {
            changed |= offsetControl.setValue(bs[4]);
        }
        // slots 2 and 3 are reset when they hold a value of the current mode's range
        for (int slot = 2; slot <= 3; slot++) {
            byte value = byteControls[slot].getValue();
            boolean reset;
            if (isNewFirmware()) {
                if (value < 11 || value > 13) {
                    continue;
                }
                reset = byteControls[slot].setValue((byte) -3);
            } else {
                if (value < 3 || value > 5) {
                    continue;
                }
                reset = byteControls[slot].setValue((byte) -3);
            }
            changed = reset | changed;
        }
        return changed;
    }

    private boolean updateLevels(byte[] bs) {
        boolean changed = false;
        int firstRaw = Packet.unsignedByte(bs[0]);
        int secondRaw = Packet.unsignedByte(bs[1]);
        int first = maskLowBits(firstRaw);
        int second = maskLowBits(secondRaw);
        if (primaryLevel != first) {
            primaryLevel = first;
            changed = true;
        }
        if (secondaryLevel != second) {
            secondaryLevel = second;
            return true;
        }
        return changed;
    }

    private boolean applyEqualizerBand(byte index, int value, int max) {
        if (index != 3) {
            if (index != 4) {
                return false;
            }
            // A maximum below 1, such as the -1 passed from checkBlock, keeps the current range
            // and sets only the progress.
            if (max >= 1) {
                auxControl.setRange(1, max, max);
            }
            return auxControl.setValue(value);
        }
        if (max >= 1) {
            humidityChannel.setRange(1, max, max);
        }
        return humidityChannel.setValue(value);
    }

    private boolean checkBypass(byte value) {
        return usbAudioClassSetting.selectValue(value);
    }

    // Values above 8192 are in steps of ten, with a small random spread added.
    private int decodeFrequency(int raw) {
        int value = raw & 0x3fff;
        return value > 8192 ? (value - 8192) * 10 + random.nextInt(8) : value;
    }

    private boolean applyBasicChoice3(byte value) {
        return monoModeSetting.selectValue(value);
    }

    private boolean checkLevel(byte value) {
        return clockSetting.selectValue(value);
    }

    // The high bit is a flag, the low five bits select the input (0 to 22).
    private boolean applyInput(byte value) {
        boolean changed = false;
        boolean flag = (value & 0x80) != 0;
        byte index = (byte) (value & 0x1f);
        if (index >= 0 && index <= 22) {
            if (inputFlag != flag) {
                inputFlag = flag;
                changed = true;
            }
            if (inputIndex != index) {
                inputIndex = index;
                return true;
            }
        }
        return changed;
    }

    // Bits 15 and 14 are flags; the low ten bits are the gain in half dB steps offset by 100 dB.
    private boolean updateGainAndFlags(int raw, boolean withFlags) {
        boolean changed;
        if (withFlags) {
            boolean high = (0x8000 & raw) != 0;
            boolean highChanged = this.gainBit15 != high;
            this.gainBit15 = high;
            boolean low = (raw & 0x4000) != 0;
            changed = highChanged | gainBit14 != low;
            gainBit14 = low;
        } else {
            changed = false;
        }
        float gain = Math.min(24.0F, Math.max(-96.0F, (raw & 0x3ff) / 2.0F - 100.0F));
        boolean result = changed | gainDb != gain;
        gainDb = gain;
        return result;
    }

    private boolean checkRange(byte value) {
        return bassControl.selectValue(value);
    }

    private boolean checkBlock(byte index, byte[] bs) {
        int length = bs.length;
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        if (index != 4) {
                            if (index != 5) {
                                return false;
                            }
                            return colorControl5.updateFrom(Arrays.copyOfRange(bs, 0, length));
                        }
                        return colorControl4.updateFrom(Arrays.copyOfRange(bs, 0, length));
                    }
                    return colorControl3.updateFrom(Arrays.copyOfRange(bs, 0, length));
                }
                boolean changed = analogColorControl.updateFrom(Arrays.copyOfRange(bs, 0, length));
                if (length > 4) {
                    return applyEqualizerBand(index, bs[4], -1) | changed;
                }
                return changed;
            }
            boolean changed = colorControl1.updateFrom(Arrays.copyOfRange(bs, 0, length));
            if (length > 4) {
                return applyEqualizerBand(index, bs[4], -1) | changed;
            }
            return changed;
        }
        boolean changed = pcmColorControl.updateFrom(Arrays.copyOfRange(bs, 0, length));
        if (length > 4) {
            return applyEqualizerBand(index, bs[4], -1) | changed;
        }
        return changed;
    }

    private boolean checkMode(byte value) {
        return volumeStartMaxSetting.selectValue(value);
    }

    private int parseExtendedStatus(int source, byte[] bs) {
        if ((bs != null ? bs.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(bs[0], bs[1]);
        int version = this.protocolVersion;
        if (version <= 259) {
            return parseLegacyFrame(bs);
        }
        if (version == 260) {
            return parseFrameV260(bs);
        }
        if (version == 261) {
            return parseChannelPacket(source, bs);
        }
        return Integer.MIN_VALUE;
    }

    // Sets the given chain entry; the entries after it are disabled for 0,
    // otherwise enabled up to the first one whose value is 0.
    private boolean applyChain(Setting setting, byte value) {
        boolean found = false;
        for (int i = 0; i <= 5; i++) {
            ChoiceSetting choice = shortcutSettings[i];
            if (choice != null) {
                if (choice.equals(setting)) {
                    setting.updateFrom(new byte[]{value});
                    found = true;
                } else if (found) {
                    if (value == 0) {
                        choice.setEnabled(false);
                    } else {
                        choice.setEnabled(true);
                        if (choice.getValues()[0] == 0) {
                            return found;
                        }
                    }
                }
            }
        }
        return found;
    }

    private int parseLegacyFrame(byte[] bs) {
        if ((bs != null ? bs.length : 0) != 392) {
            return Integer.MIN_VALUE;
        }
        int header = selectChannel(Packet.bytesToUnsignedShort(bs[0], bs[1])) ? 1 : 0;
        boolean configChanged = applyStatusBytes(Arrays.copyOfRange(bs, 6, 11));
        int result = 1671;
        if (configChanged) {
            setupControls(device2.Device2.ConfigMode.CONFIG);
            header = 1671;
        }
        if (!applyBlock320(Arrays.copyOfRange(bs, 12, 332))) {
            result = header;
        }
        if (checkIndexBit(bs[332])) {
            result |= 1;
        }
        if (checkVolumeSetting(bs[333])) {
            result |= 1;
        }
        if (checkMode(bs[334])) {
            result |= 1;
        }
        if (checkRange(bs[335])) {
            result |= 1;
        }
        if (checkBypass(bs[336])) {
            result |= 1;
        }
        int options = checkLevel(bs[337]) ? result | 1 : result;
        int flags = recordErrorCode(bs[339]) | options;
        if (isStatusSet(bs[340])) {
            flags |= 1;
        }
        if (checkBlock((byte) 0, Arrays.copyOfRange(bs, 341, 346))) {
            flags |= 1;
        }
        if (checkBlock((byte) 1, Arrays.copyOfRange(bs, 346, 351))) {
            flags |= 1;
        }
        if (checkBlock((byte) 2, Arrays.copyOfRange(bs, 351, 356))) {
            flags |= 1;
        }
        if (applyEqualizerBand((byte) 3, bs[357], bs[356])) {
            flags |= 1;
        }
        if (applyEqualizerBand((byte) 4, bs[359], bs[358])) {
            flags |= 1;
        }
        if (applyFlagArray(Arrays.copyOfRange(bs, 360, 366))) {
            flags |= 3;
        }
        if (checkD(bs[366])) {
            flags |= 5;
        }
        if (checkH(bs[367])) {
            flags |= 5;
        }
        if (checkF(bs[368])) {
            flags |= 5;
        }
        if (checkG(bs[369])) {
            flags |= 5;
        }
        if (checkNameString(Arrays.copyOfRange(bs, 370, 383))) {
            flags |= 0x15;
        }
        if (checkJ(0, bs[383])) {
            flags |= 0xd;
        }
        if (applyNibbleFlags(0, Arrays.copyOfRange(bs, 384, 392))) {
            return flags | 0xd;
        }
        return flags;
    }

    private String formatDecibels(Float value) {
        if (value != null) {
            if (value.floatValue() == 0.0F) {
                return "0.0 dB";
            }
            // -96 is the lower clamp used in updateGainAndFlags, so the floor value prints as "-- dB".
            if (value <= -96.0F) {
                return "-- dB";
            }
            return String.format(Locale.US, "%+.1f dB", value);
        }
        return null;
    }

    // Byte 12 gives the number of 20-byte channel blocks; all later fields shift by that size.
    private int parseFrameV260(byte[] bs) {
        int length;
        if (bs != null) {
            length = bs.length;
        } else {
            length = 0;
        }
        byte count;
        if (length > 12) {
            count = bs[12];
        } else {
            count = 0;
        }
        int base = count * 20;
        if (length != base + 89) {
            return Integer.MIN_VALUE;
        }
        int result = selectChannel(Packet.bytesToUnsignedShort(bs[0], bs[1])) ? 1 : 0;
        if (applyStatusBytes(Arrays.copyOfRange(bs, 6, 11))) {
            setupControls(device2.Device2.ConfigMode.CONFIG);
            result = 1671;
        }
        if (applyRecords20(count, Arrays.copyOfRange(bs, 13, base + 13))) {
            result = 1671;
        }
        if (checkIndexBit(bs[base + 13])) {
            result |= 1;
        }
        if (checkVolumeSetting(bs[base + 15])) {
            result |= 1;
        }
        if (checkMode(bs[base + 16])) {
            result |= 1;
        }
        if (checkRange(bs[base + 17])) {
            result |= 1;
        }
        if (checkBypass(bs[base + 18])) {
            result |= 1;
        }
        int flags = (checkLevel(bs[base + 19]) ? result | 1 : result) | recordErrorCode(bs[base + 21]);
        if (isStatusSet(bs[base + 22])) {
            flags |= 1;
        }
        if (checkBlock((byte) 0, Arrays.copyOfRange(bs, base + 23, base + 28))) {
            flags |= 1;
        }
        if (checkBlock((byte) 1, Arrays.copyOfRange(bs, base + 28, base + 33))) {
            flags |= 1;
        }
        if (checkBlock((byte) 2, Arrays.copyOfRange(bs, base + 33, base + 38))) {
            flags |= 1;
        }
        if (checkBlock((byte) 3, Arrays.copyOfRange(bs, base + 38, base + 43))) {
            flags |= 1;
        }
        if (checkBlock((byte) 4, Arrays.copyOfRange(bs, base + 43, base + 48))) {
            flags |= 1;
        }
        if (checkBlock((byte) 5, Arrays.copyOfRange(bs, base + 48, base + 53))) {
            flags |= 1;
        }
        if (applyEqualizerBand((byte) 3, bs[base + 54], bs[base + 53])) {
            flags |= 1;
        }
        if (applyEqualizerBand((byte) 4, bs[base + 56], bs[base + 55])) {
            flags |= 1;
        }
        if (applyFlagArray(Arrays.copyOfRange(bs, base + 57, base + 63))) {
            flags |= 3;
        }
        if (checkD(bs[base + 63])) {
            flags |= 5;
        }
        if (checkH(bs[base + 64])) {
            flags |= 5;
        }
        if (checkF(bs[base + 65])) {
            flags |= 5;
        }
        if (checkG(bs[base + 66])) {
            flags |= 5;
        }
        if (checkNameString(Arrays.copyOfRange(bs, base + 67, base + 80))) {
            flags |= 0x15;
        }
        if (checkJ(0, bs[base + 80])) {
            flags |= 0xd;
        }
        if (applyNibbleFlags(0, Arrays.copyOfRange(bs, base + 81, base + 89))) {
            return flags | 0xd;
        }
        return flags;
    }


    public static final String DEVICE_TAG = "AudioDevice2";
    public boolean mBoolean;
    public int mInt2;
    public int mInt3;
    public int mInt4;
    public int mInt5;
    public int mInt6;
    public Date mDate;
    public int mIndex;
    public int mCount2;
    public MediaState mMediaState3;
    public int mIndex2;
    public int mIndex3;
    public boolean mBoolean3;
    public boolean mBoolean4;
    public boolean mBoolean5;
    public SeekBarSettingsItem mSeekBarSettingsItem3;
    public ToggleSetting mToggleSetting;
    public ValueSettingsItem mValueSettingsItem3;
    public ValueSettingsItem mValueSettingsItem4;
    public ValueSettingsItem mValueSettingsItem5;
    public ValueSettingsItem mValueSettingsItem6;
    public ValueSettingsItem mValueSettingsItem7;
    public ValueSettingsItem mValueSettingsItem8;
    public ValueSettingsItem mValueSettingsItem9;

    public String getFormatLabel2() {
        String formatText = null;
        // From protocol 260 on, a label is produced only while not connected and with channelSetting at
        // 18; any flag value not matched below leaves the result null.
        if (protocolVersion >= 260) {
            if (!dirty && channelSetting == 18) {
                if (Flags.getIsCategoryHigh(defaultMode)) {
                    int flags = Flags.applyStatusMask(defaultMode);
                    if (flags == Flags.StatusFlags.ext128Two) {
                        formatText = "44.1 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Two) {
                        formatText = "48 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Three) {
                        formatText = "88.2 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Three) {
                        formatText = "96 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Four) {
                        formatText = "176.4 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Four) {
                        formatText = "192 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Five) {
                        formatText = "352.8 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Five) {
                        formatText = "384 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Six) {
                        formatText = "705.6 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Six) {
                        formatText = "768 kHz";
                    }
                } else if (Flags.getIsCategoryZero(defaultMode)) {
                    if (Flags.isFourthOrFifthType(defaultMode)) {
                        formatText = "1x";
                    } else if (Flags.isFirstType(defaultMode)) {
                        formatText = "2x";
                    } else if (Flags.isSecondType(defaultMode)) {
                        formatText = "4x";
                    } else if (Flags.isThirdType(defaultMode)) {
                        formatText = "8x";
                    }
                }
            }
        } else if (!dirty) {
            // Older protocols take the label from filePaths, so channelSetting must be a valid index into
            // that array here.
            formatText = filePaths[channelSetting];
        }
        return formatText;
    }

    @Override
    public void restoreState(Parcelable state) {
        parcelState = state;
    }

    @Override
    public boolean setAddress(InetAddress address) {
        boolean result = false;
        if (!getInetAddress().equals(address)) {
            result = true;
            List<Pair<?, Byte>> values = new ArrayList<>();
            values.add(new Pair<>(address, (byte) 0));
            ipAddressControl.setValues(values);
        }
        return result;
    }

    public String getStatusText() {
        return String.format(Locale.US, "GFB: %s", balanceControl3.getDisplayText());
    }

    @Override
    public synchronized DiscInfo getWriteResult() {
        DiscInfo snapshot = new DiscInfo();
        snapshot.status = connectionState;
        snapshot.position = boundary;
        snapshot.code = index;
        snapshot.text = requestId;
        return snapshot;
    }

    @Override
    public void onReset() {

    }

    public String getTemperatureText() {
        return String.format(Locale.US, "%d°C", (mIndex2 + mIndex3) >> 1);
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return FIRMWARE_FILE_PATTERN;
    }

    @Override
    public int getIndex() {
        return retryCount;
    }

    public String getGainText() {
        String gainText = null;
        if (activeSegment == null) {
            return gainText;
        }
        if (!activeSegment.isActive()) {
            return gainText;
        }
        ChoiceSetting volumeConfig = (ChoiceSetting) activeSegment.getItem(2);
        if (volumeConfig == null) {
            return gainText;
        }
        if (volumeConfig.getValue() == 2 || volumeConfig.getValue() == 3) {
            gainText = formatDecibels(gainDb);
        } else if (volumeConfig.getValue() == 4) {
            gainText = "BYPASS";
        }
        return gainText;
    }

    @Override
    public Float getGain() {
        return -96.0F;
    }

    @Override
    public List getChildren() {
        List children = new ArrayList<>();
        for (int i = 0; i < getTitleCount(); i++) {
            children.add(getInfoPair(i));
        }
        return children;
    }

    @Override
    public boolean matchesScope(device2.Device2.AccessScope scope) {
        boolean isPeriod = (durationControl.getSelectedObject() != null) && (Integer) durationControl.getSelectedObject() != 256 && (Integer) durationControl.getSelectedObject() < 515;
        boolean isClaimed = currentState == CheckState.CHECK_DONE;
        boolean isProduct = currentState == CheckState.DOWNLOAD_DONE;

        if (scope == device2.Device2.AccessScope.APP) {
            return isPeriod;
        }
        else if (scope == device2.Device2.AccessScope.WEB) {
            return isClaimed;
        }
        else if (scope == device2.Device2.AccessScope.KEY) {
            return isProduct;
        }

        return (isPeriod | isClaimed) | isProduct;
    }

    @Override
    public synchronized FirmwareInfo getFirmwareInfo() {
        return deviceInfo;
    }

    @Override
    public List getServices() {
        return null;
    }

    @Override
    public void setAvailable(boolean enabled) {
        // The manager is rebuilt only in mode 0 and only when selectValue returns true. It keeps
        // the previous entries and params, so upnpService must already be set.
        if ((attempts == 0) && errorCounter.selectValue(enabled ? (byte) 1 : (byte) 0)) {
            upnpService = new UpnpManager(this, isEnabledNow(), upnpService.getEntries(), upnpService.getParams());
        }
    }

    @Override
    public Boolean getDim() {
        return muteSetting.getValue() == 1;
    }

    @Override
    public synchronized void writeFile(String path, long offset, byte[] data) {
        connectionState = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Layout: byte 3, the command bytes in the platform charset, a zero terminator, the
            // offset as 4 big-endian bytes, then data. For "ab", 1 and an empty array this
            // gives 03 61 62 00 00 00 00 01.
            stream.write(3);
            stream.write(path.getBytes());
            stream.write(0);
            // Only the low 32 bits of the offset are sent.
            stream.write(ByteBuffer.allocate(4).putInt((int) offset).array());
            // data must not be null; an empty array adds nothing.
            stream.write(data);
            notifyListener(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isNewFirmware() {
        return (durationControl.getSelectedObject() != null) && (Integer) durationControl.getSelectedObject() >= 516;
    }

    @Override
    public void setFlags(int flags) {
        balanceControl.selectValue((byte) flags);
    }

    @Override
    public synchronized void setCheckState(CheckState state) {
        // Enum order makes currentState a high-water mark that never moves back. connectionState2
        // always holds the latest state.
        if (currentState.compareTo(state) < 0) {
            currentState = state;
        }
        connectionState2 = state;
    }

    @Override
    public void setName(String name) {
        nicknameSetting.setText(name);
    }

    @Override
    public boolean isOnlineNow() {
        if (attempts == 2) {
            return bypassControl.getValue() == 1;
        }

        return attempts == 1;
    }

    @Override
    public int getInputIndex() {
        return 30;
    }

    @Override
    public void onUpdate() {
        Date currentTime = new Date();
        // Skip the request if the last one was sent less than five seconds ago
        if (lastUpdate != null && lastUpdate.getTime() + 5000L >= currentTime.getTime()) {
            return;
        }
        notifyListener(3, null);
        lastUpdate = new Date();
    }

    @Override
    public synchronized String getArchiveLink(ServerKind kind) {
        if (deviceInfo == null || deviceInfo.fileName == null) return null;
        String token = (kind == ServerKind.TEST) ? FIRMWARE_TEST_URL : FIRMWARE_BASE_URL;
        return token + deviceInfo.fileName;
    }

    @Override
    public synchronized FileSnapshot getFileSnapshot() {
        FileSnapshot snapshot = new FileSnapshot();
        snapshot.status = lastResponse;
        snapshot.chunkSize = endTimeMillis;
        snapshot.deviceVersion = limitMin;
        snapshot.uploadVersion = limitMax;
        snapshot.files = entries;
        return snapshot;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setInputSource(int index) {
        ElementGroup group = findFrameById(index);
        if (group != null && group.isActive() && !group.equals(activeSegment)) {
            sendSelect(group);
        }
    }

    @Override
    public int getInputSource() {
        return colorRequest.getSelectedByte();
    }

    @Override
    public void setEnabled(boolean value) {
        if (attempts == 0) {
            controllerControl.selectValue(value ? (byte) 1 : (byte) 0);
        }
    }

    @Override
    public int getState() {
        return attempts;
    }

    public Boolean getMuted() {
        if (activeSegment == null) {
            return null;
        }
        if (!activeSegment.isActive()) {
            return null;
        }
        ChoiceSetting volumeConfig = (ChoiceSetting) activeSegment.getItem(2);
        if (volumeConfig == null) {
            return null;
        }
        if (volumeConfig.getValue() == 2 || volumeConfig.getValue() == 3 || volumeConfig.getValue() == 4) {
            return !mBoolean4;
        }
        return null;
    }

    @Override
    public synchronized DelayedAction getTimer() {
        if (configStore == null) {
            configStore = new DelayedAction();
        }
        return configStore;
    }

    @Override
    public void onValueChanged(Setting setting, byte[] param, byte[] data) {
        if (setting == null || param == null) {
            return;
        }
        int code = Packet.bytesToUnsignedShort(param[0], param[1]);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            switch (code) {
                case 80:
                    byte[] frame = buildFrame(0, param.length > 3 ? Packet.bytesToUnsignedShort(param[2], param[3]) : param.length > 2 ? Packet.unsignedByte(param[2]) : -1, data);
                    if (frame != null) {
                        stream.write(frame);
                        notifyListener(code, stream.toByteArray());
                    }
                    break;
                case 65535:
                    // The third byte selects which toggle the update is for
                    boolean updated = false;
                    switch (Packet.unsignedByte(param[2])) {
                        case 0:
                            updated = controllerControl.updateFrom(data);
                            break;
                        case 1:
                            updated = errorCounter.updateFrom(data);
                            if (updated) {
                                upnpService = new UpnpManager(this, isEnabledNow(), upnpService.getEntries(), upnpService.getParams());
                            }
                            break;
                    }
                    if (updated) {
                        stream.write(Arrays.copyOfRange(param, 2, param.length));
                        if (data != null) {
                            stream.write(data);
                        }
                        notifyListener(code, stream.toByteArray());
                    }
                    break;
                default:
                    stream.write(Arrays.copyOfRange(param, 2, param.length));
                    if (data != null) {
                        stream.write(data);
                    }
                    notifyListener(code, stream.toByteArray());
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }

        try {
            stream.close();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Float getBalance() {
        if (isSecondaryActive()) {
            return gainDb;
        }

        return null;
    }

    @Override
    public boolean isEnabledNow() {
        return errorCounter.getValue() == 1;
    }

    public static class ElementGroup {
        public int order;
        public final Map items = new LinkedHashMap();
        public final BooleanSettingsItem root;

        public device2.Device2.SignalType type;

        public ElementGroup(Setting setting, device2.Device2.SignalType signalType) {
            if (!(setting instanceof BooleanSettingsItem)) {
                throw new IllegalArgumentException();
            }
            this.root = (BooleanSettingsItem) setting;
            this.type = signalType;
        }

        public ElementGroup(Setting setting) {
            this(setting, device2.Device2.SignalType.NONE);
        }

        public Setting getItem(int index) {
            return (Setting) items.get(index);
        }

        public void addItem(int index, Setting setting) {
            if (setting == null) {
                throw new IllegalArgumentException();
            }
            items.put(index, setting);
        }

        // The root setting comes first, followed by the items in insertion order
        public Setting[] toArray() {
            Setting[] settings = new Setting[items.size() + 1];
            settings[0] = root;
            int i = 1;
            for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
                settings[i] = (Setting) iterator.next();
                i += 1;
            }
            return settings;
        }

        public String getName4() {
            return root.getName();
        }

        public void setName2(String name) {
            root.setName(name);
        }

        public int getOrder() {
            return order;
        }

        public ElementGroup setOrder(int order) {
            this.order = order;
            return this;
        }

        public boolean isActive() {
            return isEnabled() && isShown();
        }

        public boolean isEnabled() {
            return root.isChecked();
        }

        public boolean isShown() {
            return root.isVisible();
        }

        public boolean setValue(boolean enabled) {
            boolean update = root.setChecked(enabled);
            return update | updateChildren(enabled && isShown());
        }

        public void applyListener(Setting.ValueListener listener) {
            root.setListener(listener);
            for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
                ((Setting) iterator.next()).setListener(listener);
            }
        }

        public boolean refresh(boolean flag) {
            boolean update = root.setVisible(flag);
            return update | updateChildren(isEnabled() && flag);
        }

        public final boolean updateChildren(boolean flag) {
            boolean update = false;
            for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
                update |= ((Setting) iterator.next()).setVisible(flag);
            }
            return update;
        }

        public boolean refreshIfVisible(boolean flag) {
            if (root.isVisible()) {
                return refresh(flag);
            }
            return false;
        }
    }

}
