/*
 * Models one networked audio device. Its last reported state is kept in plain fields and in
 * Setting objects, which are grouped into six UI pages, and user edits become outgoing commands.
 * Incoming Packets enter through parseMessage, which dispatches on the command code to parse
 * helpers. Command 0 goes to parseFlags, 0x02/0x03 full frames go to parseResponse, and 0x58
 * transfer replies go to parseTransferReply. Each helper returns a change bitmask, and
 * parseMessage hands it back paired with a delay. Outgoing traffic always passes through
 * sendCommand to the DataListener given to applyPacket, and every listening Setting reports edits
 * back through onValueChanged. connectionState moves from 0 to 1 on the first command-0 packet and
 * to 2 once a full frame parses, and clearState drops it back to 0.
 */
package device2;

import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import app.image.DelayedAction;
import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
import app.setting.FlagsSettingsItem;
import app.setting.FormulaLabeler;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import app.state.Device2;
import app.state.Device2.CheckState;
import app.state.Device2.DeviceTime;
import app.state.Device2.DiscInfo;
import app.state.Device2.FileSnapshot;
import app.state.Device2.FirmwareInfo;
import app.state.Device2.FirmwareState;
import app.state.Device2.MediaState;
import app.state.Device2.ServerKind;
import app.state.Device2.StatusInfo;
import app.text.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as settings provider, as the value listener of the settings it builds (so UI edits come
 * back through onValueChanged), and as the Device2 state object whose firmware-update bookkeeping
 * methods are synchronized.
 */
public class AudioDevice implements DeviceSettings2, Setting.ValueListener, Device2 {

	public static final String LOG_TAG = "";
	/**
	 * getLatestVersionLink and getArchiveLink append a file name to this prefix or to
	 * TEST_BASE_URL; TEST_BASE_URL is computed once at class initialisation, so later reassigning
	 * BASE_URL does not change it.
	 */
	public static String BASE_URL = "https://updates.example/images/firmwares/d15/";
	public static String TEST_BASE_URL = BASE_URL + "test/";
	public static String LATEST_FILE_NAME = "d15_latest.txt";
	/**
	 * Returned as is by getFirmwareFolder.
	 */
	public static String LATEST_VERSION = "";

	/**
	 * Stored by onSignal and returned by both getIndex and getWindowFlagsCount.
	 */
	public int windowFlags = 0;

	/**
	 * Toggled by setMarked and read back by isMarked; nothing else in this class reads it.
	 */
	public boolean online = false;
	public FirmwareInfo firmwareCallback;

	public CheckState checkState;
	/**
	 * The chained assignment starts checkState and downloadState at IDLE; afterwards setCheckState
	 * may move downloadState only forward in enum order.
	 */
	public CheckState downloadState = checkState = CheckState.IDLE;
	/**
	 * Next time a check is due: isCheckDue compares it with now, setCheckDelay sets it to now plus
	 * a delay, and setEventTime overwrites it directly.
	 */
	public Date lastDate;
	/**
	 * Expiry time of the version file, set by setVersionFileValidity or setLatestEventTime;
	 * isVersionFileExpired treats it as expired once now reaches it.
	 */
	public Date deadline;
	/**
	 * Created lazily by getTimer, so it stays null until first requested.
	 */
	public DelayedAction deviceInfo;

	public FirmwareState fwState = FirmwareState.FW_SM_IDLE;
	/**
	 * Offset handed out by getWriteOffset; resetDeviceState returns it to 0.
	 */
	public long syncOffset = 0L;

	/**
	 * Exposed through getTransferredCount/setTransferredCount and zeroed by queryVersion.
	 */
	public int errorCount;

	/**
	 * Fields from here to artistList hold the reply to transfer kind 0 (sent by queryVersion) and
	 * are read together by getFileSnapshot.
	 */
	public MediaState playStatus = MediaState.NO_RESPONSE;
	public long elapsedTime = 0L;
	public Version titleArray;
	public Version titleSetting;
	public List artistList;

	/**
	 * Reply fields for transfer kind 1 (listFile), copied out by getListResult.
	 */
	public MediaState nameStatus = MediaState.NO_RESPONSE;
	public int trackPosition;
	public int trackFlags;
	public String trackLabel;

	/**
	 * Reply fields for transfer kind 3 (writeFile), copied out by getWriteResult.
	 */
	public MediaState discStatus = MediaState.NO_RESPONSE;
	public int discPosition;
	public int discFlags;
	public String discLabel;

	/**
	 * Reply fields for transfer kind 2 (deleteFile), copied out by getDeleteResult.
	 */
	public MediaState trackStatus = MediaState.NO_RESPONSE;
	public int trackNumber;
	public String trackTitle;

	/**
	 * Filled by transfer kind 4 replies in parseTransferReply.
	 */
	public MediaState trackInfo = MediaState.NO_RESPONSE;
	public String albumTitle;
	public String albumDetails;

	/**
	 * Sink for every outgoing command; while null, sendCommand drops commands without error.
	 */
	public DataListener callback = null;
	public Parcelable parcelable;
	public ProductModel deviceType = ProductModel.D15;
	//state
	public int mode = -1;
	/**
	 * Sequence number of the last accepted command-0 packet; -1 means none yet, so the next packet
	 * is accepted whatever its number.
	 */
	public int lastSequence = -1;
	/**
	 * Written only by setPowered and returned by isLocked.
	 */
	public boolean enabled = false;
	/**
	 * Refreshed by refreshTimestamp; isStale reports the device stale once 21 seconds pass without
	 * a refresh.
	 */
	public Date lastActivity = new Date();
	/**
	 * 0 = no contact, 1 = first command-0 packet seen, 2 = a full 0x02/0x03 frame parsed; isActive
	 * accepts 1 or 2, isReady only 2.
	 */
	public int connectionState = 0;
	/**
	 * Integer.MIN_VALUE marks not yet initialised and has bits 0 and 1 clear. Bit 0 means the
	 * status flags were accepted, and non-zero commands are dropped without it. Bit 1 records a
	 * packet whose patch value differed from 32.
	 */
	public int errorFlags = Integer.MIN_VALUE;
	//ext state
	public float volume = Float.NEGATIVE_INFINITY;
	public boolean standby = false;
	public boolean locked = false;
	public boolean outputInverted = false;
	public boolean phaseInverted = false;
	public int sampleRate = 0;
	public int pcmLimit = 0;
	public boolean dsdFlag = false;
	public int outputFormat = 0;
	public int outputMode = 0;
	public boolean dimmed = false;
	/**
	 * Rewritten by parseClock from bits 1 to 23 of the clock word, sign-extended from bit 23.
	 */
	public int pllState = 0xFFC00000;
	public int linkStatus = 0;
	public int sourceCode = 0;
	public boolean auxFlag = false;
	public int sourceFormat = 0;
	public int channelFlag = 0;
	/**
	 * Position within sourceIndexes of the selected source, or -1; sourceIndexes packs the present
	 * source masks at its front and zero-fills the rest, with sourceCount entries in use.
	 */
	public int sourceSlot = -1;
	public int sourceCount = 0;
	public int[] sourceIndexes = new int[] {0, 0, 0, 0};
	public boolean flagB = false;
	public int inputCode = 0;
	public int subCode = 0;
	public boolean dimmedFlag = false;
	//main page
	public ChoiceSetting muteSetting;
	public ChoiceSetting phaseSetting;
	/**
	 * Only 0 or 1 once setPolarity has stored a value; isPolarityInverted compares it with 1.
	 */
	public byte polarity;
	public ChoiceSetting clockSourceSetting;
	public ChoiceSetting dsdOutputSetting;
	public ChoiceSetting pcmOutputSetting;
	public ChoiceSetting[] synchroOutputSettings;
	//output settings
	public ToggleSetting outputsSetting;
	public ToggleSetting aesSetting;
	public ToggleSetting coaxialSetting;
	public ToggleSetting opticalSetting;
	public ToggleSetting analogSetting;
	//display settings
	public ChoiceSetting timeInfoSetting;
	public SparseArray discFormatLabels;
	public SparseArray discStateLabels;
	public ChoiceSetting displayModeSetting;
	public ToggleSetting dimmableSetting;
	public ValueSettingsItem brightnessSetting;
	public ValueSettingsItem colorSetting;
	public SeekBarSettingsItem normalColorSetting;
	public SeekBarSettingsItem dimmedColorSetting;
	public ColorSetting pcmSetting;
	public ColorSetting pcmSetting2;
	public ColorSetting pcmSetting3;
	public ColorSetting pcmSetting4;
	//shortcuts
	public ChoiceSetting[] shortcutSettings;
	//installed options
	public ValueSettingsItem firmwareVersion;
	public ToggleSetting updaterSetting;

	public ValueSettingsItem[] slotSettings;
	public ValueSettingsItem slotSynchroSetting;
	public ValueSettingsItem slotEthernetSetting;
	public ValueSettingsItem slot1Setting;
	public ValueSettingsItem slot2Setting;
	public ValueSettingsItem slot3Setting;
	//network
	public ValueSettingsItem macAddress;
	public ValueSettingsItem ipAddress;
	public ChoiceSetting rolePresetSetting;
	public ChoiceSetting roomSetting;
	public ChoiceSetting powerOverEthernetSetting;
	public ValueSettingsItem ipSettings;
	public TextSettingsItem nicknameSetting;
	public ChoiceSetting powerOffSetting;
	public ValueSettingsItem roomFunctions;
	public ValueSettingsItem groupFunctions;
	public FlagsSettingsItem volumeGroupSetting;
	public FlagsSettingsItem phaseGroupSetting;
	public FlagsSettingsItem powerGroupSetting;

	/**
	 * Each setting is built from a list of (label, byte) pairs, where the byte is the wire value.
	 * Each also gets a command prefix from Setting.Packet.encode*, which onValueChanged later
	 * reads back to build outgoing commands.
	 */
	public AudioDevice(String mac) {
		// Runs first so lastDate and deadline are non-null before any method compares against
		// them.
		resetDeviceState(true);
		// The mute prefix encodeShort(18) and the phase prefix encodeShort(23) make edits to these
		// settings go out as commands 18 and 23 via onValueChanged.
		ArrayList muteOptions = new ArrayList() {
			{
				add(new Pair<>("Muted", (byte) 1));
				add(new Pair<>("Unmuted", (byte) 0));
			}
		};
		(muteSetting = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18), muteOptions, (byte) 0)).setListener(this);
		ArrayList phaseOptions = new ArrayList() {
			{
				add(new Pair<>("In phase", (byte) 0));
				add(new Pair<>("Out of phase", (byte) 1));
			}
		};
		(phaseSetting = new ChoiceSetting(true, "Phase polarity", Setting.Packet.encodeShort(23), phaseOptions, (byte) 0)).setListener(this);
		// Clock options are replaced by rebuildOptions once the slot list is known, so the two
		// non-internal entries can disappear when no synchro slot is fitted.
		ArrayList clockOptions = new ArrayList() {
			{
				add(new Pair<>("Internal clock", (byte) 0));
				add(new Pair<>("Sync High-Z ", (byte) 1));
				add(new Pair<>("", (byte) 2));
			}
		};
		(clockSourceSetting = new ChoiceSetting(false, "Clock source", Setting.Packet.encodeShort(26), clockOptions, (byte) 0)).setListener(this);
		// Keyed by the single-bit source masks (1, 2, 4, 8) that parseSourceIndexes stores, and
		// looked up by getSourceLabels.
		discFormatLabels = new SparseArray() {
			{
				put(0, "None");
				put(4, "SACD multichannel");
				put(1, "SACD stereo");
				put(2, "CD stereo");
				put(8, "Data");
				put(3, "SACD multichannel");
				put(1, "SACD stereo");
				put(2, "CD stereo");
			}
		};
		// Keyed by inputCode and read by getInputLabel, which falls back to "Unknown" for codes
		// not listed.
		discStateLabels = new SparseArray() {
			{
				put(0, "DM_STATE_INIT");
				put(1, "DM_STATE_OPEN");
				put(2, "DM_STATE_OPENING");
				put(3, "DM_STATE_CLOSING");
				put(5, "DM_STATE_NO_DISC");
				put(4, "DM_STATE_READING");
				put(6, "byte DM_STATE_UNPLAYABLE_DISC");
				put(7, "DM_STATE_ERROR");
				put(8, "DM_STATE_STOP");
				put(9, "DM_STATE_PLAY");
				put(10, "DM_STATE_PAUSE");
				put(11, "DM_STATE_SEARCH_RWD");
				put(12, "DM_STATE_SEARCH_FWD");
			}
		};
		// DSD and PCM prefixes both use command 28 (0x1C) followed by a group byte, 3 for DSD and
		// 2 for PCM. parseMessage reads the same group byte as b0 when 0x1C replies arrive.
		ArrayList dsdOptions = new ArrayList() {
			{
				add(new Pair<>("", (byte) 0));
				add(new Pair<>("", (byte) 1));
				add(new Pair<>("", (byte) 2));
				add(new Pair<>("", (byte) 3));
			}
		};
		(dsdOutputSetting = new ChoiceSetting(true, "DSD output format on S/PDIF", Setting.Packet.encodeShortBytes2(28, (byte) 3, (byte) 6), dsdOptions, (byte) 0)).setListener(this);
		ArrayList pcmOptions = new ArrayList() {
			{
				add(new Pair<>("ORIGINAL 44.1 kHz", (byte) 0));
				add(new Pair<>("", (byte) 1));
			}
		};
		(pcmOutputSetting = new ChoiceSetting(true, "PCM output format", Setting.Packet.encodeShortBytes2(28, (byte) 2, (byte) 6), pcmOptions, (byte) 0)).setListener(this);
		// One option list is shared by both synchro outputs; the byte values are out of label
		// order, so the default byte 1 selects "Auto".
		ArrayList synchroOptions = new ArrayList() {
			{
				add(new Pair<>("Auto", (byte) 1));
				add(new Pair<>("Off", (byte) 0));
				add(new Pair<>("Loopback", (byte) 2));
				add(new Pair<>("Internal", (byte) 3));
			}
		};
		// The third prefix byte, 77 or 93, is what parseMessage compares b1 with in a 0x1C group-1
		// reply to pick output 0 or output 1.
		synchroOutputSettings = new ChoiceSetting[2];
		synchroOutputSettings[0] = new ChoiceSetting(true, "Synchro output 1", Setting.Packet.encodeShortBytes2(28, (byte) 1, (byte) 77), synchroOptions, (byte) 1);
		synchroOutputSettings[0].setListener(this);
		synchroOutputSettings[1] = new ChoiceSetting(true, "Synchro output 2", Setting.Packet.encodeShortBytes2(28, (byte) 1, (byte) 93), synchroOptions, (byte) 1);
		synchroOutputSettings[1].setListener(this);
		// The five output toggles share prefix 28/1 with item bytes 16 to 20. applyInputValue maps
		// replies 0x10–0x13 back to the first four, and analog is reached only through bit 4 in
		// applyInputBits.
		ArrayList onOffOptions = new ArrayList() {
			{
				add(new Pair<>(Boolean.FALSE, (byte) 0));
				add(new Pair<>(Boolean.TRUE, (byte) 1));
			}
		};
		(outputsSetting = new ToggleSetting(true, "", Setting.Packet.encodeShortBytes2(28, (byte) 1, (byte) 16), onOffOptions, (byte) 1)).setListener(this);
		(aesSetting = new ToggleSetting(true, "AES L/R", Setting.Packet.encodeShortBytes2(28, (byte) 1, (byte) 17), onOffOptions, (byte) 1)).setListener(this);
		(coaxialSetting = new ToggleSetting(true, "Coaxial L/R", Setting.Packet.encodeShortBytes2(28, (byte) 1, (byte) 18), onOffOptions, (byte) 1)).setListener(this);
		(opticalSetting = new ToggleSetting(true, "Optical L/R", Setting.Packet.encodeShortBytes2(28, (byte) 1, (byte) 19), onOffOptions, (byte) 1)).setListener(this);
		(analogSetting = new ToggleSetting(true, "Analog L/R", Setting.Packet.encodeShortBytes2(28, (byte) 1, (byte) 20), onOffOptions, (byte) 1)).setListener(this);
		// Prefix 32/12 goes out as command 0x20 with first byte 12, the same pattern parseMessage
		// accepts for time info replies.
		ArrayList timeInfoOptions = new ArrayList() {
			{
				add(new Pair<>("Track", (byte) 0));
				add(new Pair<>("Track remain", (byte) 1));
				add(new Pair<>("Disc", (byte) 2));
				add(new Pair<>("Disc remain", (byte) 3));
			}
		};
		(timeInfoSetting = new ChoiceSetting(true, "Time info", Setting.Packet.encodeShortByte(32, (byte) 12), timeInfoOptions, (byte) 0)).setListener(this);
		// Display mode uses command 64 (0x40), the dimmable toggle 65 (0x41), the seek bars 66
		// (0x42), and the colour settings 67 (0x43). These are the same command numbers
		// parseMessage handles for the matching replies.
		ArrayList displayModeOptions = new ArrayList() {
			{
				add(new Pair<>("Off", (byte) 1));
				add(new Pair<>("Status", (byte) 0));
			}
		};
		(displayModeSetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), displayModeOptions, (byte) 0)).setListener(this);
		// Inverted mapping: the toggle reads as on when the wire byte is 0 and off when it is 1.
		ArrayList invertedOptions = new ArrayList() {
			{
				add(new Pair<>(Boolean.TRUE, (byte) 0));
				add(new Pair<>(Boolean.FALSE, (byte) 1));
			}
		};
		(dimmableSetting = new ToggleSetting(true, "", Setting.Packet.encodeShort(65), invertedOptions, (byte) 0)).setListener(this);
		brightnessSetting = new ValueSettingsItem(true, "Brightness");
		colorSetting = new ValueSettingsItem(true, "Color");
		// The seek bars start with range 1 to 10; setSeekValue widens or narrows the range when a
		// frame carries a positive maximum.
		FormulaLabeler labeler = new FormulaLabeler("", new float[] {0.0F, 10.0F});
		(normalColorSetting = new SeekBarSettingsItem("\t\tNormal", labeler, Setting.Packet.encodeShortByte(66, (byte) 3), 1, 10, 10, 10)).setListener(this);
		(dimmedColorSetting = new SeekBarSettingsItem("\t\tDimmed", labeler, Setting.Packet.encodeShortByte(66, (byte) 4), 1, 10, 10, 10)).setListener(this);
		// The option objects are packed ARGB ints passed to ColorSetting; byte 7 pairs with 0.
		ArrayList colorOptions = new ArrayList() {
			{
				add(new Pair<>(-65536, (byte) 0));
				add(new Pair<>(-16711936, (byte) 1));
				add(new Pair<>(-16776961, (byte) 2));
				add(new Pair<>(-1, (byte) 3));
				add(new Pair<>(-256, (byte) 4));
				add(new Pair<>(-65281, (byte) 5));
				add(new Pair<>(-16711681, (byte) 6));
				add(new Pair<>(0, (byte) 7));
			}
		};
		(pcmSetting = new ColorSetting(true, "\t\tPCM", Setting.Packet.encodeShortByte(67, (byte) 0), colorOptions, new byte[] {0, 10}, new byte[] {}))
				.setListener(this);
		(pcmSetting2 = new ColorSetting(true, "", Setting.Packet.encodeShortByte(67, (byte) 3), colorOptions, new byte[] {0, 10}, new byte[] {}))
				.setListener(this);
		(pcmSetting3 = new ColorSetting(true, "", Setting.Packet.encodeShortByte(67, (byte) 4), colorOptions, new byte[] {0, 10}, new byte[] {}))
				.setListener(this);
		(pcmSetting4 = new ColorSetting(true, "", Setting.Packet.encodeShortByte(67, (byte) 1), colorOptions, new byte[] {0, 10}, new byte[] {}))
				.setListener(this);
		// Shortcut option bytes 2 to 10 name the functions a shortcut can trigger; byte 0 ("None")
		// also drives the hiding rule in applyShortcut.
		ArrayList shortcutOptions = new ArrayList() {
			{
				add(new Pair<>("None", (byte) 0));
				add(new Pair<>("", (byte) 1));
				add(new Pair<>("Mute", (byte) 2));
				add(new Pair<>("Phase polarity", (byte) 3));
				add(new Pair<>("Clock source", (byte) 4));
				add(new Pair<>("Disc layer", (byte) 5));
				add(new Pair<>("Repeat mode", (byte) 6));
				add(new Pair<>("Time info", (byte) 7));
				add(new Pair<>("Display mode", (byte) 8));
				add(new Pair<>("", (byte) 9));
				add(new Pair<>("Color", (byte) 10));
			}
		};
		// The array is filled completely by the loop below, giving six shortcuts at indexes 0 to
		// 5.
		ChoiceSetting[] shortcuts = new ChoiceSetting[6];
		shortcutSettings = shortcuts;
		shortcuts[0] = null;
		shortcuts[1] = null;
		for (byte i = 0; i <= 5; i++) {
			// Labels count from 1, so index 0 is shown as "Shortcut 1".
			String label = String.format(Locale.US, "Shortcut %d", Integer.valueOf(i + 1));
			// Each shortcut's prefix is command 96 (0x60) followed by its own index, which
			// parseMessage reads back as b0 in a 0x60 reply.
			shortcutSettings[i] = new ChoiceSetting(true, label, Setting.Packet.encodeShortByte(96, i), shortcutOptions, (byte) 0);
			shortcutSettings[i].setListener(this);
		}
		ArrayList versionOptions = new ArrayList() {
			{
				add(new Pair<>(null, (byte) 0));
			}
		};
		// Holds one pair whose object starts as null and becomes the Integer version code through
		// setLastCode; the version gates in isCheckDue, isVersionFileExpired and matchesScope read
		// that object.
		firmwareVersion = new ValueSettingsItem(true, "Firmware version", 0, versionOptions, (byte) 0);
		// isUpgraderEnabled treats wire byte 1 as enabled, and setUpgraderEnabled selects 1 or 0
		// accordingly.
		ArrayList updaterOptions = new ArrayList() {
			{
				add(new Pair<>(Boolean.TRUE, (byte) 1));
				add(new Pair<>(Boolean.FALSE, (byte) 0));
			}
		};
		(updaterSetting = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte) 16), updaterOptions, (byte) 1)).setListener(this);
		// Array order is fixed: index 0 is the ethernet slot, 1 the synchro slot, 2 to 4 slots 1
		// to 3. updateSlots writes frame bytes in this order, and hasSlotSet and matchesSlot scan
		// only indexes 2 to 4.
		ValueSettingsItem[] slots = new ValueSettingsItem[5];
		ArrayList slotOptions = new ArrayList() {
			{
				add(new Pair<>("None", (byte) 0));
				add(new Pair<>("Control", (byte) 1));
				add(new Pair<>("Sync I/O", (byte) 2));
				add(new Pair<>("Clock Sync", (byte) 7));
				add(new Pair<>("Digital out HD L/R", (byte) 3));
				add(new Pair<>("Analog out left", (byte) 4));
				add(new Pair<>("Analog out right", (byte) 5));
				add(new Pair<>("Analog out L/R", (byte) 6));
				add(new Pair<>("Unknown", (byte) -2));
				add(new Pair<>("Unsupported", (byte) -3));
			}
		};
		slotSynchroSetting = new ValueSettingsItem(true, "Slot synchro", 0, slotOptions, (byte) 0);
		slotEthernetSetting = new ValueSettingsItem(true, "Slot ethernet", 0, slotOptions, (byte) 0);
		slot1Setting = new ValueSettingsItem(true, "Slot 1", 0, slotOptions, (byte) 0);
		slot2Setting = new ValueSettingsItem(true, "Slot 2", 0, slotOptions, (byte) 0);
		slot3Setting = new ValueSettingsItem(true, "Slot 3", 0, slotOptions, (byte) 0);
		slots[0] = slotEthernetSetting;
		slots[1] = slotSynchroSetting;
		slots[2] = slot1Setting;
		slots[3] = slot2Setting;
		slots[4] = slot3Setting;
		slotSettings = slots;
		// The MAC passed in becomes the selected object; getIdentifier, equals and hashCode all
		// read it back from here.
		ArrayList macOptions = new ArrayList() {
			{
				add(new Pair<>(mac, (byte) 0));
			}
		};
		macAddress = new ValueSettingsItem(true, "MAC address", 0, macOptions, (byte) 0);
		ArrayList ipOptions = new ArrayList() {
			{
				// The loopback address is a placeholder so getInetAddress is non-null before the
				// first packet; setAddress replaces it with the packet's address.
				InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
				add(new Pair<>(loopbackAddress, (byte) 0));
			}
		};
		ipAddress = new ValueSettingsItem(true, "IP address", 0, ipOptions, (byte) 0);
		// Byte 4 ("Custom") is the value updateVisibility checks to show the power and volume
		// group settings.
		ArrayList roleOptions = new ArrayList() {
			{
				add(new Pair<>("Power master", (byte) 1));
				add(new Pair<>("Master", (byte) 2));
				add(new Pair<>("Client", (byte) 3));
				add(new Pair<>("Custom", (byte) 4));
			}
		};
		(rolePresetSetting = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(80, (byte) 1), roleOptions, (byte) 2)).setListener(this);
		// Room and the other network settings share command 80 (0x50) with a field byte.
		// onValueChanged treats 0x50 specially and sends a whole configuration block built by
		// encodeState instead of a single value.
		ArrayList roomOptions = new ArrayList() {
			{
				add(new Pair<>("1", (byte) 0));
				add(new Pair<>("2", (byte) 1));
				add(new Pair<>("3", (byte) 2));
				add(new Pair<>("4", (byte) 3));
				add(new Pair<>("5", (byte) 4));
				add(new Pair<>("6", (byte) 5));
				add(new Pair<>("7", (byte) 6));
			}
		};
		(roomSetting = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte) 0), roomOptions, (byte) 0)).setListener(this);
		ArrayList poeOptions = new ArrayList() {
			{
				add(new Pair<>("", (byte) 0));
				add(new Pair<>("If Power-over-Ethernet", (byte) 1));
				add(new Pair<>("Yes", (byte) 2));
			}
		};
		(powerOverEthernetSetting = new ChoiceSetting(true, "", Setting.Packet.encodeShortByte(80, (byte) 5), poeOptions, (byte) 1)).setListener(this);
		ArrayList ipSettingsOptions = new ArrayList() {
			{
				add(new Pair<>("", (byte) 0));
				add(new Pair<>("Direct-Link", (byte) 1));
				add(new Pair<>("Manual", (byte) 2));
			}
		};
		// This item has no command prefix or listener, so it only mirrors the byte that
		// setIpSettingsValue reads from frames.
		ipSettings = new ValueSettingsItem(true, "IP settings", 0, ipSettingsOptions, (byte) 0);
		(nicknameSetting = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13, true, "")).setListener(this);
		ArrayList powerOffOptions = new ArrayList() {
			{
				add(new Pair<>("", (byte) 0));
				add(new Pair<>("Yes", (byte) 1));
			}
		};
		(powerOffSetting = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte) 7), powerOffOptions, (byte) 1)).setListener(this);
		roomFunctions = new ValueSettingsItem(true, "Room functions");
		groupFunctions = new ValueSettingsItem(true, "Group functions");
		// Group prefixes 80/3/0, 80/3/2 and 80/2/1 give four-byte prefixes. onValueChanged turns
		// their last two bytes into the codes that encodeState compares against bytesToShort(3,0),
		// (3,2) and (2,1).
		ArrayList groupOptions = new ArrayList() {
			{
				add(new Pair<>("Group 1", (byte) 0));
				add(new Pair<>("Group 2", (byte) 1));
				add(new Pair<>("Group 3", (byte) 2));
				add(new Pair<>("Group 4", (byte) 3));
				add(new Pair<>("Group 5", (byte) 4));
				add(new Pair<>("Group 6", (byte) 5));
				add(new Pair<>("Group 7", (byte) 6));
				add(new Pair<>("Group 8", (byte) 7));
			}
		};
		(volumeGroupSetting = new FlagsSettingsItem(true, "\t\tVolume", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 0), groupOptions, (byte) 0, false, false)).setListener(this);
		(phaseGroupSetting = new FlagsSettingsItem(true, "\t\tPhase", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 2), groupOptions, (byte) 0, false, false)).setListener(this);
		(powerGroupSetting = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(80, (byte) 2, (byte) 1), groupOptions, (byte) 0, false, false)).setListener(this);
	}

	/**
	 * Accepts only 0 or 1 and returns true only when the stored value actually changes; an
	 * out-of-range byte keeps the old polarity and reports no change.
	 */
	private boolean setPolarity(byte polarity) {
		if (polarity >= 0 && polarity <= 1 && this.polarity != polarity) {
			this.polarity = polarity;
			return true;
		}
		return false;
	}

	/**
	 * Always stores the new mode but returns true only when it differs, so parseMessage rebuilds
	 * options on real changes only.
	 */
	private boolean setMode(int mode) {
		boolean changed = this.mode != mode;
		this.mode = mode;
		return changed;
	}

	/**
	 * Compares the value before and after applyShortcut, because applyShortcut returns true
	 * whenever it finds the setting, changed or not. Indexes outside 0–5 are ignored, so a 0x60
	 * reply with a bad index reports no change.
	 */
	private boolean setShortcutValue(byte index, byte value) {
		if (index >= 0 && index <= 5) {
			byte flag = shortcutSettings[index].getValue();
			applyShortcut(shortcutSettings[index], value);
			if (flag != shortcutSettings[index].getValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks from index 5 down to 0, so when an earlier shortcut is applied its visibility pass
	 * already sees the new values of the later ones. The array must hold at least six bytes.
	 */
	private boolean setShortcutValues(byte[] array) {
		boolean changed = false;
		for (byte i = 5; i >= 0; i--) {
			changed |= setShortcutValue(i, array[i]);
		}
		return changed;
	}

	private int parseFlags(int flags, byte[] value) {
		// Payload layout after the two mode bytes: 0–4 group nibbles, 5–6 volume word, 7 mute, 8
		// phase, 9–10 mode flags, 11–15 sample info, 16–18 clock word, 19 source indexes, 20
		// channel flag, 21 source code. A shorter payload updates only the sections that fit
		// completely.
		int len = value != null ? value.length : 0;
		// The packet flags carry the power-group bit (0x40) for group index 1; a change there
		// starts the mask at 13 (bits 0, 2 and 3).
		int what = updateGroupFlags(1, flags) ? 13 : 0;
		//groups
		if (len > 0 && applyGroupFlags(1, Arrays.copyOfRange(value, 0, 5))) {
			what = 13;
		}
		//volume
		if (len >= 7 && parseVolume(Packet.bytesToShort(value[5], value[6]), true)) {
			// Example: a volume word of 0xC0A0 sets standby and locked, and its low ten bits 160
			// give 160/2 − 100 = −20; a change adds bits 2 and 8 (0x104).
			what |= 0x104;
		}
		//mute flags
		if (len >= 8 && parseMuteFlags(value[7])) {
			// Mute and phase changes add their own high bits (0x200 and 0x800) plus bits 0 and 2.
			what |= 0x205;
		}
		//phase flags
		if (len >= 9 && parsePhaseFlags(value[8])) {
			what |= 0x805;
		}
		// The remaining sections only add bit 2, except the source code, whose change also adds
		// bit 0 before returning.
		if (len >= 11 && parseModeFlags(Packet.bytesToShort(value[9], value[10]))) {
			what |= 4;
		}
		//sample info
		if (len >= 16 && parseSampleInfo(Arrays.copyOfRange(value, 11, 16))) {
			what |= 4;
		}
		//clock sync
		if (len >= 19 && parseClock(Arrays.copyOfRange(value, 16, 19))) {
			what |= 4;
		}
		if (len >= 20 && parseSourceIndexes(value[19])) {
			what |= 4;
		}
		if (len >= 21 && setChannelFlag(value[20])) {
			what |= 4;
		}
		if (len >= 22 && parseSourceCode(value[21])) {
			return what | 5;
		}
		return what;
	}

	/**
	 * Only indexes 0 and 1 exist; any other index reports no change.
	 */
	private boolean setSynchroOutputValue(byte index, byte value) {
		if (index >= 0 && index <= 1) {
			return synchroOutputSettings[index].selectValue(value);
		}
		return false;
	}

	private boolean setTimeInfoValue(byte value) {
		return timeInfoSetting.selectValue(value);
	}

	/**
	 * Reads a big 24-bit word: bit 0 is the link status, and (state << 8) >> 9 drops bit 0 while
	 * sign-extending from bit 23. Example: 0x800003 gives linkStatus 1 and pllState 0xFFC00001.
	 * Fewer than three bytes leave both fields untouched.
	 */
	private boolean parseClock(byte[] value) {
		boolean what = false;
		if (value.length >= 3) {
			int state = Packet.bytesToInt24(value[0], value[1], value[2]);
			int newLinkStatus = state & 1;
			what |= linkStatus != newLinkStatus;
			linkStatus = newLinkStatus;
			int newState = (state << 8) >> 9;
			what |= pllState != newState;
			pllState = newState;
		}
		return what;
	}

	/**
	 * Bytes 0–1 give the sample rate. Bytes 2–4 form a 24-bit word: bit 23 is the DSD flag, bits
	 * 21–22 the output format, and bits 0–15 the PCM limit. Example word 0xC01234 gives dsdFlag
	 * true, outputFormat 2, pcmLimit 0x1234.
	 */
	private boolean parseSampleInfo(byte[] value) {
		boolean what = false;
		int len = value.length;
		if (len >= 2) {
			int newSampleRate = Packet.bytesToShort(value[0], value[1]);
			what |= sampleRate != newSampleRate;
			sampleRate = newSampleRate;
		}

		if (len >= 5) {
			int state = Packet.bytesToInt24(value[2], value[3], value[4]);
			boolean newDsdFlag = (state & 0x800000) == 0x800000;
			what |= dsdFlag != newDsdFlag;
			dsdFlag = newDsdFlag;
			what |= outputFormat != ((state >> 21) & 0x3);
			outputFormat = ((state >> 21) & 0x3);
			what |= pcmLimit != (state & 0xFFFF);
			pcmLimit = (state & 0xFFFF);
		}

		return what;
	}

	/**
	 * The standby (0x8000) and locked (0x4000) bits are read only when flags is true, as for
	 * command-0 payloads. The 0x13 reply passes false so those fields stay as they were.
	 */
	private boolean parseVolume(int value, boolean flags) {
		boolean what = false;
		if (flags) {
			boolean newStandby = (value & 0x8000) != 0;
			what |= this.standby != newStandby;
			this.standby = newStandby;
			boolean newLocked = (value & 0x4000) != 0;
			what |= this.locked != newLocked;
			this.locked = newLocked;
		}

		// The low ten bits are half-dB steps offset by 100 and clamped to −96…−3. Example: 80
		// gives 40 − 100 = −60, and anything above 194 clamps to −3.
		float newVolume = Math.min(-3f, Math.max(-96f, (value & 0x3FF) / 2f - 100));
		what |= this.volume != newVolume;
		this.volume = newVolume;
		return what;
	}

	/**
	 * After the matching shortcut takes the new byte, later shortcuts are processed in order.
	 * Value 0 hides every later one. A non-zero value shows them one at a time, stopping after the
	 * first later shortcut whose own value is 0. Example: setting shortcut 2 to 4 when shortcut 3
	 * holds 0 shows shortcut 3 and leaves 4 and 5 as they were.
	 */
	private boolean applyShortcut(Setting setting, byte value) {
		boolean what = false;
		for (int i = 0; i <= 5; i++) {
			if (shortcutSettings[i] != null) {
				if (shortcutSettings[i].equals(setting)) {
					setting.updateFrom(new byte[] {value});
					what = true;
				} else if (what) {
					if (value == 0) {
						shortcutSettings[i].setVisible(false);
					} else {
						shortcutSettings[i].setVisible(true);
						if (shortcutSettings[i].getValues()[0] == 0) {
							break;
						}
					}
				}
			}
		}

		return what;
	}

	/**
	 * Only flags == 2, passed after the slot bytes change, rebuilds anything; any other value
	 * leaves the option lists alone, and the method always returns false.
	 */
	private boolean rebuildOptions(int flags) {
		if (flags == 2) {
			ArrayList clockOptions = new ArrayList() {
				{
					add(new Pair<>("Internal clock", (byte) 0));
					// The two synchro clock entries are offered only when the synchro slot holds 2
					// or 7 (hasSynchroSlot with −1).
					if (AudioDevice.isSynchroSlotSet(AudioDevice.this, (byte) -1)) {
						add(new Pair<>("Sync High-Z ", (byte) 1));
						add(new Pair<>("", (byte) 2));
					}
				}
			};
			clockSourceSetting.setOptions(clockOptions);

			// All six shortcuts receive the same rebuilt list instance.
			ArrayList shortcuts = new ArrayList() {
				{
					add(new Pair<>("None", (byte) 0));
					add(new Pair<>("", (byte) 1));
					add(new Pair<>("Mute", (byte) 2));
					add(new Pair<>("Phase polarity", (byte) 3));
					add(new Pair<>("Clock source", (byte) 4));
					add(new Pair<>("Disc layer", (byte) 5));
					add(new Pair<>("Repeat mode", (byte) 6));
					add(new Pair<>("Time info", (byte) 7));
					add(new Pair<>("Display mode", (byte) 8));
					add(new Pair<>("", (byte) 9));
					add(new Pair<>("Color", (byte) 10));
				}
			};
			for (byte i = 0; i <= 5; i++) {
				shortcutSettings[i].setOptions(shortcuts);
			}

			ArrayList poeOptions = new ArrayList() {
				{
					add(new Pair<>("", (byte) 0));
					add(new Pair<>("If Power-over-Ethernet", (byte) 1));
					// "Yes" is offered only when the ethernet slot value is exactly 1.
					if (AudioDevice.isEthernetSlotSet(AudioDevice.this, (byte) 1)) {
						add(new Pair<>("Yes", (byte) 2));
					}
				}
			};
			powerOverEthernetSetting.setOptions(poeOptions);
		}
		return false;
	}

	private boolean updateVisibility() {
		// Uses non-short-circuit | so every setVisible call runs even after one has already
		// reported a change. Byte 3 in any of slots 1–3 shows the digital output settings, and 4
		// or 5 shows analog.
		boolean what = clockSourceSetting.setVisible(hasSynchroSlot((byte) -1))
				| dsdOutputSetting.setVisible(hasSlotSet((byte) 3))
				| pcmOutputSetting.setVisible(hasSlotSet((byte) 3))
				| synchroOutputSettings[0].setVisible(hasSynchroSlot((byte) 7))
				| synchroOutputSettings[1].setVisible(hasSynchroSlot((byte) 7))
				| outputsSetting.setVisible(hasSlotSet((byte) 3))
				| aesSetting.setVisible(hasSlotSet((byte) 3))
				| coaxialSetting.setVisible(hasSlotSet((byte) 3))
				| opticalSetting.setVisible(hasSlotSet((byte) 3))
				| analogSetting.setVisible(matchesSlot((byte) 4) || matchesSlot((byte) 5))
				| ipSettings.setVisible(hasEthernetSlot((byte) 1));

		//room/group
		if (rolePresetSetting.getValue() == 4) {
			// Only the "Custom" role preset (4) shows the power and volume group settings and the
			// two function headers; the phase group is hidden in both branches.
			what |= powerGroupSetting.setVisible(true);
			what |= volumeGroupSetting.setVisible(true);
			what |= phaseGroupSetting.setVisible(false);
			what |= roomFunctions.setVisible(true);
			what |= groupFunctions.setVisible(true);
		} else {
			what |= powerGroupSetting.setVisible(false);
			what |= volumeGroupSetting.setVisible(false);
			what |= phaseGroupSetting.setVisible(false);
			what |= roomFunctions.setVisible(false);
			what |= groupFunctions.setVisible(false);
		}

		return what;
	}

	/**
	 * Static wrappers that let the anonymous ArrayList initialisers in rebuildOptions reach the
	 * enclosing instance's slot checks through AudioDevice.this.
	 */
	public static boolean isSynchroSlotSet(AudioDevice device, byte value) {
		return device.hasSynchroSlot(value);
	}

	public static boolean isEthernetSlotSet(AudioDevice device, byte value) {
		return device.hasEthernetSlot(value);
	}

	/**
	 * When the argument is true, deadline is also moved to now; the constructor passes true, while
	 * clearState and resetProgress pass false, so an existing deadline survives them.
	 */
	private void resetDeviceState(boolean keepDeadline) {
		fwState = FirmwareState.FW_SM_IDLE;
		downloadState = checkState = CheckState.IDLE;
		lastDate = new Date();
		if (keepDeadline) deadline = new Date();
		playStatus = MediaState.NO_RESPONSE;
		nameStatus = MediaState.NO_RESPONSE;
		discStatus = MediaState.NO_RESPONSE;
		trackStatus = MediaState.NO_RESPONSE;
		syncOffset = 0;
	}

	/**
	 * Copies callback into a local first, so a concurrent applyPacket(null) between the check and
	 * the call cannot cause a null dereference.
	 */
	private void sendCommand(int command, byte[] data) {
		DataListener listener = callback;
		if (listener != null)
			listener.onData(2, this, command, data);
	}

	/**
	 * Writes slots[i] into slotSettings[i] in array order; callers pass exactly five bytes, one
	 * per slot.
	 */
	private boolean updateSlots(byte[] slots) {
		boolean changed = false;
		for (int i = 0; i < slots.length; i++) {
			changed |= slotSettings[i].setValue(slots[i]);
		}
		return changed;
	}

	/**
	 * Index 3 is the normal seek bar and 4 the dimmed one. A max of 1 or more first resets the
	 * range to 1…max, while −1 keeps the range. Other indexes report no change.
	 */
	private boolean setSeekValue(byte index, int value, int max) {
		switch (index) {
			case 3:
				if (max >= 1) normalColorSetting.setRange(1, max, max);
				return normalColorSetting.setValue(value);
			case 4:
				if (max >= 1) dimmedColorSetting.setRange(1, max, max);
				return dimmedColorSetting.setValue(value);
		}
		return false;
	}

	/**
	 * Bits 0–4 are the source code, bits 5–6 the clock source choice, and bit 7 the aux flag.
	 * Example: 0xA3 gives source 3, clock source 1 and aux true; the & 0x3 mask removes the sign
	 * bits that >> copies from a negative byte.
	 */
	private boolean parseSourceCode(byte b) {
		boolean what = false;
		int sourceCode = b & 0x1f;
		what |= this.sourceCode != sourceCode;
		this.sourceCode = sourceCode;
		what |= setClockSource((byte) ((b >> 5) & 0x3));
		boolean auxFlag = (b & 0x80) != 0;
		what |= this.auxFlag != auxFlag;
		this.auxFlag = auxFlag;
		return what;
	}

	private boolean setClockSource(byte value) {
		return clockSourceSetting.selectValue(value);
	}

	/**
	 * Byte 4 of the five-byte block is also the seek value for indexes 3 and 4, applied with max
	 * −1 so the range stays. The whole block then goes to the ColorSetting chosen by index, using
	 * the same index-to-setting pairing as the command-67 prefixes.
	 */
	private boolean parseColorSetting(byte index, byte[] value) {
		int len = value.length;
		boolean what = false;
		if (len > 4) {
			what = setSeekValue(index, value[4], -1);
		}
		switch (index) {
			case 0:
				what |= pcmSetting.updateFrom(Arrays.copyOfRange(value, 0, len));
				break;
			case 1:
				what |= pcmSetting4.updateFrom(Arrays.copyOfRange(value, 0, len));
				break;
			case 3:
				what |= pcmSetting2.updateFrom(Arrays.copyOfRange(value, 0, len));
				break;
			case 4:
				what |= pcmSetting3.updateFrom(Arrays.copyOfRange(value, 0, len));
				break;
		}
		return what;
	}

	/**
	 * Needs at least two bytes. The layout is chosen by the mode stored from the last command-0
	 * packet, not by the frame itself: 0x103 is the 77-byte status frame, 0x104 the 80-byte info
	 * frame, and anything else returns Integer.MIN_VALUE.
	 */
	private int parseResponse(int version, byte[] data) {
		int len = data != null ? data.length : 0;
		if (len < 2) return Integer.MIN_VALUE;

		Packet.bytesToShort(data[0], data[1]);
		if (mode == 0x103) {
			return parseStatusFrame(data);
		} else if (mode == 0x104) {
			return parseInfoFrame(version, data);
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Offsets: 0–1 firmware version, 6–10 slots, 11 polarity, 12 PCM, 14 DSD, 16 output bits, 17
	 * time info, 19 display mode, 20 dimmable, 21–40 four colour blocks, 41–44 seek max/value
	 * pairs, 45–50 shortcuts, 51–54 network choices, 55–67 nickname, 68 power bit, 69–76 group
	 * nibbles.
	 */
	private int parseStatusFrame(byte[] data) {
		int len = data != null ? data.length : 0;
		if (len != 77) return Integer.MIN_VALUE;
		int what = setLastCode(Packet.bytesToShort(data[0], data[1])) ? 1 : 0;
		// Slots are applied before the later fields so that the shortcut and Power-over-Ethernet
		// values further on are matched against the rebuilt option lists. A slot change resets the
		// mask to 0x687, which sets bits 0 and 1 and so triggers updateVisibility in parseMessage.
		if (updateSlots(Arrays.copyOfRange(data, 6, 11))) {
			rebuildOptions(2);
			what = 1671;
		}
		if (setPolarity(data[11])) {
			what |= 4;
		}
		if (pcmOutputSetting.selectValue(data[12])) {
			what |= 1;
		}
		if (dsdOutputSetting.selectValue(data[14])) {
			what |= 1;
		}
		if (applyInputBits(data[16])) {
			what |= 1;
		}
		if (setTimeInfoValue(data[17])) {
			what |= 1;
		}
		what |= parseDisplayMode(data[19]);
		if (parseDimmable(data[20])) {
			what |= 1;
		}
		if (parseColorSetting((byte) 0, Arrays.copyOfRange(data, 21, 26))) {
			what |= 1;
		}
		if (parseColorSetting((byte) 1, Arrays.copyOfRange(data, 26, 31))) {
			what |= 1;
		}
		if (parseColorSetting((byte) 3, Arrays.copyOfRange(data, 31, 36))) {
			what |= 1;
		}
		if (parseColorSetting((byte) 4, Arrays.copyOfRange(data, 36, 41))) {
			what |= 1;
		}
		// Each seek pair is sent maximum first, then value, so the range is set before the value
		// is checked against it.
		if (setSeekValue((byte) 3, data[42], data[41])) {
			what |= 1;
		}

		if (setSeekValue((byte) 4, data[44], data[43])) {
			what |= 1;
		}

		if (setShortcutValues(Arrays.copyOfRange(data, 45, 51))) {
			what |= 3;
		}
		if (setRolePresetValue(data[51])) {
			what |= 5;
		}
		if (setIpSettingsValue(data[52])) {
			what |= 5;
		}
		if (setPowerOverEthernetValue(data[53])) {
			what |= 5;
		}
		if (setPowerOffValue(data[54])) {
			what |= 5;
		}
		if (setRoomNickname(Arrays.copyOfRange(data, 55, 68))) {
			what |= 0x15;
		}
		if (updateGroupFlags(0, data[68])) {
			what |= 0xd;
		}
		if (applyGroupFlags(0, Arrays.copyOfRange(data, 69, 77))) {
			what |= 0xd;
		}
		return what;
	}

	private byte[] buildPacket(int index, int code, byte[] value) {
		return encodeState(index, code, value);
	}

	/**
	 * Frames from patch versions above 32 may be longer than 80 bytes, and the extra bytes are
	 * ignored; older versions must be exactly 80. Byte 21 carries both synchro outputs, so every
	 * later field sits three bytes further on than in the status frame.
	 */
	private int parseInfoFrame(int version, byte[] data) {
		int len = data != null ? data.length : 0;
		if (version > 32) {
			if (len < 80) return Integer.MIN_VALUE;
		} else {
			if (len != 80) return Integer.MIN_VALUE;
		}
		int what = setLastCode(Packet.bytesToShort(data[0], data[1])) ? 1 : 0;
		if (updateSlots(Arrays.copyOfRange(data, 6, 11))) {
			rebuildOptions(2);
			what = 1671;
		}
		if (setPolarity(data[11])) {
			what |= 4;
		}
		if (pcmOutputSetting.selectValue(data[12])) {
			what |= 1;
		}
		if (dsdOutputSetting.selectValue(data[14])) {
			what |= 1;
		}
		if (applyInputBits(data[16])) {
			what |= 1;
		}
		if (setTimeInfoValue(data[17])) {
			what |= 1;
		}
		// Low nibble is synchro output 1 and high nibble output 2. Example: 0x21 selects byte 1
		// ("Auto") for output 1 and byte 2 ("Loopback") for output 2.
		if (setSynchroOutputValue((byte) 0, (byte) (data[21] & 0xF))) {
			what |= 1;
		}
		if (setSynchroOutputValue((byte) 1, (byte) ((data[21] >> 4) & 0xF))) {
			what |= 1;
		}

		what |= parseDisplayMode(data[22]);
		if (parseDimmable(data[23])) {
			what |= 1;
		}
		if (parseColorSetting((byte) 0, Arrays.copyOfRange(data, 24, 29))) {
			what |= 1;
		}
		if (parseColorSetting((byte) 1, Arrays.copyOfRange(data, 29, 34))) {
			what |= 1;
		}
		if (parseColorSetting((byte) 3, Arrays.copyOfRange(data, 34, 39))) {
			what |= 1;
		}
		if (parseColorSetting((byte) 4, Arrays.copyOfRange(data, 39, 44))) {
			what |= 1;
		}
		if (setSeekValue((byte) 3, data[45], data[44])) {
			what |= 1;
		}

		if (setSeekValue((byte) 4, data[47], data[46])) {
			what |= 1;
		}

		if (setShortcutValues(Arrays.copyOfRange(data, 48, 54))) {
			what |= 3;
		}
		if (setRolePresetValue(data[54])) {
			what |= 5;
		}
		if (setIpSettingsValue(data[55])) {
			what |= 5;
		}
		if (setPowerOverEthernetValue(data[56])) {
			what |= 5;
		}
		if (setPowerOffValue(data[57])) {
			what |= 5;
		}
		if (setRoomNickname(Arrays.copyOfRange(data, 58, 71))) {
			what |= 0x15;
		}

		if (updateGroupFlags(0, data[71])) {
			what |= 0xd;
		}

		if (applyGroupFlags(0, Arrays.copyOfRange(data, 72, 80))) {
			what |= 0xd;
		}
		return what;
	}

	/**
	 * Builds the full 0x50 configuration block from current settings, replacing only the field
	 * named by code with value. Written in order: room, role, power byte, volume nibble byte,
	 * phase nibble byte, six zero bytes, IP settings, Power-over-Ethernet, 13-byte nickname,
	 * power-off.
	 */
	private byte[] encodeState(int index, int code, byte[] value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (code == 0) {
				baos.write(value);
			} else {
				baos.write(roomSetting.getValues());
			}
			if (code == 1) {
				baos.write(value);
			} else {
				baos.write(rolePresetSetting.getValues());
			}
			// The power byte is 64 (bit 6) when the power flag is set. That flag comes from
			// value[1] when code names the power group, otherwise from powerGroupSetting for this
			// index; updateGroupFlags reads the same bit.
			baos.write((code == Packet.bytesToShort((byte) 2, (byte) 1) ? value[1] != 0 : powerGroupSetting.getFlag(index)) ? 64 : 0);
			byte state;
			// The group byte carries the selected group in bits 4–6 and the enabled flag in bit 7.
			// Example: value {2, 1} gives 2 | 8 = 10, written as 10 << 4 = 0xA0, since write(int)
			// keeps only the low eight bits.
			if (code == Packet.bytesToShort((byte) 3, (byte) 0)) {
				state = value[0];
				if (value[1] != 0) {
					state |= 8;
				}
			} else {
				state = volumeGroupSetting.getSelectedByte();
				if (volumeGroupSetting.getFlag(index)) {
					state |= 8;
				}
			}
			byte state2;
			if (code == Packet.bytesToShort((byte) 3, (byte) 2)) {
				state2 = value[0];
				if (value[1] != 0) {
					state2 |= 8;
				}
			} else {
				state2 = phaseGroupSetting.getSelectedByte();
				if (phaseGroupSetting.getFlag(index)) {
					state2 |= 8;
				}
			}
			baos.write(state << 4);
			baos.write(state2 << 4);
			for (int i = 0; i < 6; i++) baos.write(0);
			if (code == 4) {
				baos.write(value);
			} else {
				baos.write(ipSettings.getValues());
			}
			if (code == 5) {
				baos.write(value);
			} else {
				baos.write(powerOverEthernetSetting.getValues());
			}
			byte[] nickname = code == 6 ? value : nicknameSetting.getValues();
			nickname = nickname == null ? "".getBytes() : nickname;
			// room nickname, zero terminated
			byte[] nb = Arrays.copyOf(nickname, 13);
			// copyOf pads with zeros or truncates to 13 bytes, and forcing byte 12 to zero
			// guarantees a terminator, so names longer than 12 bytes are cut to 12.
			nb[12] = 0;
			baos.write(nb);
			if (code == 7) {
				baos.write(value);
			} else {
				baos.write(powerOffSetting.getValues());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * Bits 0–5 give inputCode, 6–8 subCode, 9 dimmedFlag, 11 flagB, 13–14 outputMode and 15
	 * dimmed. Example 0x8244: input 4, subCode 1, dimmedFlag and dimmed true, flagB false,
	 * outputMode 0.
	 */
	private boolean parseModeFlags(int value) {
		boolean what = false;
		int inputCode = (value & 0x3f);
		what |= this.inputCode != inputCode;
		this.inputCode = inputCode;
		int subCode = (value >> 6) & 0x7;
		what |= this.subCode != subCode;
		this.subCode = subCode;
		boolean dimmedFlag = (value & 0x200) != 0;
		what |= this.dimmedFlag != dimmedFlag;
		this.dimmedFlag = dimmedFlag;
		boolean flagB = (value & 0x800) != 0;
		what |= this.flagB != flagB;
		this.flagB = flagB;
		int outputMode = (value >> 13) & 0x3;
		what |= this.outputMode != outputMode;
		this.outputMode = outputMode;
		boolean dimmed = (value & 0x8000) != 0;
		what |= this.dimmed != dimmed;
		this.dimmed = dimmed;
		return what;
	}

	/**
	 * Row order must match getPageNames, because getPage uses one index into both arrays to pair a
	 * page title with its settings.
	 */
	private Object[][] getSettingGroups() {
		Object[][] settings = {
				// main
				{muteSetting, phaseSetting, clockSourceSetting, dsdOutputSetting, pcmOutputSetting,
						synchroOutputSettings[0], synchroOutputSettings[1],},
				//display
				{ timeInfoSetting, displayModeSetting, dimmableSetting, brightnessSetting,
						normalColorSetting, dimmedColorSetting, colorSetting, pcmSetting, pcmSetting2,
						pcmSetting3, pcmSetting4
				},
				//outputs
				{outputsSetting, aesSetting, coaxialSetting, opticalSetting, analogSetting},
				//shortcuts
				{shortcutSettings[0], shortcutSettings[1], shortcutSettings[2],
						shortcutSettings[3], shortcutSettings[4], shortcutSettings[5]},
				//installed options
				{firmwareVersion, updaterSetting, slotEthernetSetting, slotSynchroSetting, slot1Setting, slot2Setting, slot3Setting},
				//network
				{macAddress, ipAddress, ipSettings, nicknameSetting, rolePresetSetting, roomSetting,
						powerOverEthernetSetting, powerOffSetting, roomFunctions, powerGroupSetting,
						groupFunctions, volumeGroupSetting, phaseGroupSetting
				}
		};
		return settings;
	}

	/**
	 * Returns an int rather than a boolean so callers can OR it straight into a change mask.
	 */
	private int parseDisplayMode(byte value) {
		return displayModeSetting.selectValue(value) ? 1 : 0;
	}

	/**
	 * Rejects values outside 0–65535 and reports no change when the stored version already equals
	 * value; otherwise it replaces the list with one (version, 0) pair.
	 */
	private boolean setLastCode(int value) {
		if (value < 0 || value > 65535) return false;
		//check same
		if (firmwareVersion.getSelectedObject() != null && ((Integer) firmwareVersion.getSelectedObject()).intValue() == value) return false;
		List list = new ArrayList<>();
		list.add(new Pair(Integer.valueOf(value), Byte.valueOf((byte) 0)));
		firmwareVersion.setValues(list);
		return true;
	}

	/**
	 * Bits 5–7 pick a format (1–4 map to masks 1, 2, 4, 8), and bits 0–3 say which masks are
	 * present. Present masks are packed to the front of sourceIndexes, and sourceSlot is the
	 * packed position of the chosen mask. Example: 0x4B gives format 2, sourceIndexes {1, 2, 8,
	 * 0}, sourceCount 3, sourceSlot 1.
	 */
	private boolean parseSourceIndexes(byte b) {
		boolean what = false;
		int sourceFormat, index = (b >> 5) & 0x7;
		//switch by format code
		switch (index) {
			case 1:
				sourceFormat = 1;
				break;
			case 2:
				sourceFormat = 2;
				break;
			case 3:
				sourceFormat = 4;
				break;
			case 4:
				sourceFormat = 8;
				break;
			default:
				sourceFormat = 0;
				break;
		}
		//put source indexes
		sourceSlot = -1;
		sourceCount = 0;
		if (sourceFormat != 0) {
			int[] masks = {1, 2, 4, 8};
			for (int i = 0; i < 4; i++) {
				int masked = masks[i] & b;
				int slot = sourceCount;
				what |= sourceIndexes[slot] != masked;
				this.sourceIndexes[slot] = masked;
				if (masked != 0) {
					if (masked == sourceFormat) sourceSlot = slot;
					slot++;
					sourceCount = slot;
				}
			}
			//check
			if (sourceSlot == -1 || sourceCount == 0) {
				sourceSlot = -1;
				sourceCount = 0;
				sourceFormat = 0;
				what = true;
			}
		}
		// Zero-fills every entry past sourceCount, so unused entries never keep masks from an
		// earlier byte.
		for (int i = sourceCount; i < sourceIndexes.length; i++) {
			what |= sourceIndexes[i] != 0;
			this.sourceIndexes[i] = 0;
		}

		what |= this.sourceFormat != sourceFormat;
		this.sourceFormat = sourceFormat;
		return what;
	}

	private boolean parseDimmable(byte value) {
		return dimmableSetting.selectValue(value);
	}

	/**
	 * Keeps only the low three bits of the byte.
	 */
	private boolean setChannelFlag(byte value) {
		boolean what = false;
		int channelFlag = value & 0x7;
		what |= this.channelFlag != channelFlag;
		this.channelFlag = channelFlag;
		return what;
	}

	private String[] getPageNames() {
		return new String[] {"Audio", "Display", "Outputs", "Shortcuts", "Installed options", "Network"};
	}

	/**
	 * The low nibble selects the mute option, and bit 6 (0x40) is stored separately as
	 * outputInverted.
	 */
	private boolean parseMuteFlags(byte value) {
		boolean muteChanged = muteSetting.selectValue((byte) (value & 0x0F));
		boolean newOutputInverted = (value & 0x40) != 0;
		boolean what = muteChanged | (this.outputInverted != newOutputInverted);
		this.outputInverted = newOutputInverted;
		return what;
	}

	private int parseConfig(int index, byte[] value) {
		return parseConfigBlock(index, value);
	}

	/**
	 * Accepts exactly 48 bytes: 0 room, 1 role, 2 power bit, 3–10 group nibbles, 11 IP settings,
	 * 12 Power-over-Ethernet, 13–25 nickname, 26 power-off. These offsets line up with
	 * encodeState's output when each single-value setting contributes one byte.
	 */
	private int parseConfigBlock(int index, byte[] value) {
		int what = 0;
		int len = value != null ? value.length : 0;
		if (len != 48) {
			return Integer.MIN_VALUE;
		}
		if (setRoomValue(value[0])) {
			what = 5;
		}

		if (setRolePresetValue(value[1])) {
			what = 7;
		}

		if (updateGroupFlags(index, value[2])) {
			what |= 0xd;
		}
		if (applyGroupFlags(index, Arrays.copyOfRange(value, 3, 11))) {
			what |= 0xd;
		}
		if (setIpSettingsValue(value[11])) {
			what |= 5;
		}
		if (setPowerOverEthernetValue(value[12])) {
			what |= 5;
		}
		if (setRoomNickname(Arrays.copyOfRange(value, 13, 26))) {
			what |= 0x15;
		}
		if (setPowerOffValue(value[26])) {
			what |= 5;
		}

		return what;
	}

	/**
	 * Only bytes 0 (volume group) and 1 (phase group) are read, each using its upper four bits;
	 * the >> on a byte sign-extends, and the cast back to byte keeps the low eight bits.
	 */
	private boolean applyGroupFlags(final int index, final byte[] flags) {
		int len = flags != null ? flags.length : 0;
		boolean what = false;
		if (len > 0) {
			what = volumeGroupSetting.applyPackedFlags(index, (byte) (flags[0] >> 4));
		}
		if (len > 1) {
			return phaseGroupSetting.applyPackedFlags(index, (byte) (flags[1] >> 4)) | what;
		}
		return what;
	}

	/**
	 * Scans only slots 1–3 (indexes 2–4); −1 acts as a wildcard matching a slot that holds 3.
	 */
	private boolean hasSlotSet(byte value) {
		byte i = 2;
		for (; i <= 4; i++) {
			byte slot = slotSettings[i].getValue();
			if (slot == value) {
				return true;
			}
			if (value == -1 && slot == 3) {
				return true;
			}
		}
		return false;
	}

	private boolean setIpSettingsValue(byte value) {
		return ipSettings.setValue(value);
	}

	/**
	 * −1 acts as a wildcard matching ethernet slot value 1.
	 */
	private boolean hasEthernetSlot(byte slot) {
		byte value = slotEthernetSetting.getValue();
		if (value == slot) return true;
		return slot == -1 && value == 1;
	}

	/**
	 * Decodes up to the first zero byte as US-ASCII; a null or empty array clears the nickname.
	 * setText's result tells callers whether the name changed.
	 */
	private boolean setRoomNickname(byte[] bytes) {
		String title;
		if (bytes != null && bytes.length > 0) {
			int index = 0;
			for (; index < bytes.length; index++) {
				if (bytes[index] == 0) break;
			}
			title = new String(bytes, 0, index, Charset.forName("US-ASCII"));
			if (title.length() <= 0) title = "";
		} else {
			title = "";
		}
		return nicknameSetting.setText(title);
	}

	private boolean setPowerOffValue(byte value) {
		return powerOffSetting.selectValue(value);
	}

	/**
	 * −1 acts as a wildcard matching synchro slot values 2 or 7.
	 */
	private boolean hasSynchroSlot(byte slot) {
		byte value = slotSynchroSetting.getValue();
		if (value == slot) return true;
		if (slot == -1) {
			if (value == 2) return true;
			if (value == 7) return true;
		}
		return false;
	}

	private boolean setRolePresetValue(byte value) {
		return rolePresetSetting.selectValue(value);
	}

	private boolean isGainAvailable() {
		return false;
	}

	/**
	 * Bit 6 (0x40) of the byte sets or clears the power-group flag for the given index, the same
	 * bit encodeState writes as 64.
	 */
	private boolean updateGroupFlags(final int index, final int flags) {
		return powerGroupSetting.applyValue(index, (byte) 0, (flags & 0x40) != 0);
	}

	private boolean setRoomValue(byte value) {
		return roomSetting.selectValue(value);
	}

	private boolean setPowerOverEthernetValue(byte value) {
		return powerOverEthernetSetting.selectValue(value);
	}

	/**
	 * Bit 4 is analog, 3 outputs, 2 AES, 1 coaxial, 0 optical. Example 0x15 turns analog, AES and
	 * optical on and the other two off. The | operators make every selectValue call run.
	 */
	private boolean applyInputBits(byte value) {
		int bits = value & 0x1F;
		boolean what = analogSetting.selectValue((byte) ((bits >> 4) & 1))
				| outputsSetting.selectValue((byte) ((bits >> 3) & 1))
				| aesSetting.selectValue((byte) ((bits >> 2) & 1));
		what = coaxialSetting.selectValue((byte) ((bits >> 1) & 1)) | what;
		return opticalSetting.selectValue((byte) (value & 1)) | what;
	}

	/**
	 * Input codes 0x10–0x13 match the item bytes 16–19 in the output toggles' prefixes; any other
	 * code, including 0x14, reports no change.
	 */
	private boolean applyInputValue(byte input, byte value) {
		switch (input) {
			case 0x10:
				return outputsSetting.selectValue(value);
			case 0x11:
				return aesSetting.selectValue(value);
			case 0x12:
				return coaxialSetting.selectValue(value);
			case 0x13:
				return opticalSetting.selectValue(value);
			default:
				return false;
		}
	}

	/**
	 * The low nibble selects the phase option, and bit 6 is stored separately as phaseInverted.
	 */
	private boolean parsePhaseFlags(byte value) {
		boolean what = phaseSetting.selectValue((byte) (value & 0x0f));
		boolean phaseStatus = (value & 0x40) != 0;
		what |= this.phaseInverted != phaseStatus;
		this.phaseInverted = phaseStatus;
		return what;
	}

	@Override
	public boolean isActive() {
		// True in both connected states, so commands other than 0 are accepted before the first
		// full frame arrives.
		return connectionState == 1 || connectionState == 2;
	}

	@Override
	public boolean hasFlagSet() {
		return (errorFlags & 0x1) != 0;
	}

	@Override
	public int getIndex() {
		return windowFlags;
	}

	public boolean isFlagB() {
		return flagB;
	}

	/**
	 * onPause, onResume, onDisconnect and onStop all send command 0x11 and differ only in the
	 * single payload byte: 1, 2, 0 and 3.
	 */
	@Override
	public void onPause() {
		sendCommand(0x11, new byte[]{1});
	}

	@Override
	public void onResume() {
		sendCommand(0x11, new byte[]{2});
	}

	public boolean isGroupMode() {
		return (errorFlags & 2) != 0;
	}

	@Override
	public synchronized long getWriteOffset() {
		return syncOffset;
	}

	public boolean isLinked() {
		return linkStatus != 0;
	}

	@Override
	public synchronized void setEventTime(long time) {
		this.lastDate = new Date(time);
	}

	@Override
	public String getIdentifier() {
		return (String) macAddress.getSelectedObject();
	}

	public boolean isOutputOn() {
		return dsdFlag;
	}

	/**
	 * Returns whether the device was connected before. Resetting errorFlags to MIN_VALUE and
	 * lastSequence to −1 makes the next command-0 packet start over as a first packet, and
	 * lastDate is moved to now while deadline is kept.
	 */
	@Override
	public boolean clearState() {
		boolean changed = connectionState != 0;
		connectionState = 0;
		errorFlags = Integer.MIN_VALUE;
		lastSequence = -1;
		enabled = false;
		resetDeviceState(false);
		return changed;
	}

	/**
	 * Sends transfer kind 1: a create flag, the path in the platform default charset, then a zero
	 * terminator. nameStatus reads NO_RESPONSE until the kind-1 reply is parsed.
	 */
	@Override
	public synchronized void listFile(String path, boolean create) {
		nameStatus = MediaState.NO_RESPONSE;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(1);
			baos.write(create ? 1 : 0);
			baos.write(path.getBytes());
			baos.write(0);
			sendCommand(0x58, baos.toByteArray());
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses inputCode from parseModeFlags: above 3 counts as playing, 3 as standby, 1 or 2 as
	 * active mode.
	 */
	public boolean isPlaying() {
		return inputCode > 3;
	}

	@Override
	public synchronized void resetProgress() {
		resetDeviceState(false);
	}

	@Override
	public synchronized void setUpgraderEnabled(boolean enabled) {
		updaterSetting.selectValue(enabled ? (byte) 1 : 0);
	}

	public boolean isStandbyMode() {
		return inputCode == 3;
	}

	@Override
	public boolean refreshTimestamp() {
		lastActivity = new Date();
		return true;
	}

	@Override
	public boolean isFlagged() {
		// True only when fully connected and the power-group flag for index 1 is set.
		if (isReady()) {
			return powerGroupSetting.getFlag(1);
		}
		return false;
	}

	public boolean isActiveMode() {
		return inputCode == 1 || inputCode == 2;
	}

	@Override
	public void applyPacket(DataListener callback) {
		this.callback = callback;
	}

	public void sendPing() {
		this.sendCommand(0x10, new byte[] {});
	}

	/**
	 * Delegates to setMuteSetting, whose body chooses the phaseSetting option.
	 */
	@Override
	public void setInvertedPhase(boolean value) {
		setMuteSetting(value);
	}

	@Override
	public Boolean getInvertedPhase() {
		return phaseSetting.getValue() == 1;
	}

	/**
	 * Levels above 255 are clamped. Zero or negative sends an empty payload, and anything else
	 * sends the four bytes 0xFF, 0, 2, level.
	 */
	public void sendVolume(int level) {
		if (level > 0xFF) level = 0xFF;
		sendCommand(0x10, level <= 0 ? new byte[]{} : new byte[]{(byte) 0xFF, 0, 2, (byte) level});
	}

	@Override
	public boolean isMarked() {
		return online;
	}

	/**
	 * Only source indexes 1 to 8 are sent; others are ignored.
	 */
	public void sendSource(byte index) {
		if (index > 0 && index <= 8) {
			sendCommand(0x20, new byte[]{0x0A, index});
		}
	}

	@Override
	public InetAddress getInetAddress() {
		return (InetAddress) ipAddress.getSelectedObject();
	}

	@Override
	public void onDisconnect() {
		sendCommand(0x11, new byte[]{0});
	}

	public void chooseMute(boolean muted) {
		muteSetting.chooseValue(muted ? (byte) 1 : 0);
	}

	@Override
	public synchronized String getLatestVersionLink(ServerKind serverKind) {
		return (serverKind == ServerKind.TEST ? TEST_BASE_URL : BASE_URL).concat(getVersionFileName());
	}

	@Override
	public void setMarked(boolean marked) {
		online = marked;
	}

	public void sendAction() {
		sendCommand(0x20, new byte[]{});
	}

	/**
	 * Returns null for a packet to ignore. Otherwise it returns a Pair of the change mask and a
	 * delay in milliseconds, where −1 means no delay. Unrecognised commands also return null.
	 */
	@Override
	public Pair parseMessage(Packet packet, int code_) {
		if (packet == null) {
			return null;
		}

		final int command = packet.getCmd();
		final byte[] frames = packet.getPayload();
		// read frame data
		int len = frames != null ? frames.length : 0;
		// b0–b2 default to 0 when the payload is shorter, so the checks below can name them before
		// testing len.
		byte b0 = len > 0 ? frames[0] : 0;
		byte b1 = len > 1 ? frames[1] : 0;
		byte b2 = len > 2 ? frames[2] : 0;
		// Non-zero commands are dropped unless the device is active and bit 0 of errorFlags is
		// set; the first command-0 packet turns the MIN_VALUE marker into 0.
		if (command != 0) {
			if (!isActive()) {
				return null;
			}
			if ((errorFlags & 1) == 0) {
				return null;
			}
		} else if (errorFlags == Integer.MIN_VALUE) {
			errorFlags = 0;
		}
		// A code_ of 1 sets linkWithBridge, which makes 0x11 reject b0 == 1 and makes 0x13, 0x58
		// and 0x02/0x03 report no change.
		boolean linkWithBridge = code_ == 1;
		int delayed = -1;
		// Default mask 32 is returned by any case that does not overwrite it.
		int returns = 32;
		switch (command) {
			case 0: {
				// The difference modulo 256 decides order. Example: last 250 and new 3 give 9,
				// which is accepted; last 3 and new 250 give 247, which is above 127 and dropped
				// as older.
				if (lastSequence != -1 && ((packet.getSequence() - lastSequence) & 0xff) > 127) {
					return null;
				}
				lastSequence = packet.getSequence();
				int changes = setAddress(packet.getAddress()) ? 1 : 0;
				roomSetting.selectValue((byte) packet.getSequence());
				// Mode comes from the first two payload bytes, or −1 when shorter; only a real
				// change calls rebuildOptions.
				if (setMode(len >= 2 ? Packet.bytesToShort(frames[0], frames[1]) : -1)) {
					rebuildOptions(1);
				}

				// Modes 0x100–0x102 leave the flags alone. Modes up to 0x104, including −1, parse
				// the status payload, and only a payload longer than two bytes sets bit 0. Higher
				// modes clear bit 0, so later non-zero commands are dropped.
				if (mode != 0x100 && mode != 0x101 && mode != 0x102) {
					if (mode <= 0x104) {
						if (packet.getPatch() != 32) errorFlags |= 0x2;
						if (len > 2) {
							byte[] args = Arrays.copyOfRange(frames, 2, len);
							changes |= parseFlags(packet.getFlags(), args);
							errorFlags |= 0x1;
						}
					} else {
						errorFlags &= ~0x1;
					}
				}

				// The first packet moves state to 1 and asks for a 500 ms delay, returning 96
				// (0x60) if the status was accepted and 32 otherwise. Later accepted packets in
				// state 1 return 64, and everything else returns the change bits.
				if (connectionState == 0) { // first packet
					connectionState = 1;
					if ((errorFlags & 0x1) != 0) {
						returns = 96;
					}
					delayed = 500;
				} else if (connectionState == 1 && (errorFlags & 0x1) != 0) {
					returns = 64;
				} else {
					returns = changes;
				}
				break;
			}
			// Returns 32 only when the patch is 32, the payload is non-empty, b0 is 1 or 2 (1 not
			// over the bridge), and clearState reports the device was connected. clearState comes
			// last in the || chain, so it runs only when the earlier checks pass.
			case 0x11:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else if (len <= 0 || b0 == 1 && linkWithBridge || b0 != 2 && b0 != 1 || !clearState()) {
					returns = 0;
				}
				break;
			case 0x13:
				if (linkWithBridge) {
					returns = 0;
				} else if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else {
					// A two-byte payload is read as a word and a one-byte payload as an unsigned
					// byte. A change returns 260 (0x104), the same bits parseFlags uses for
					// volume.
					Integer value;
					if (len > 1) {
						value = Packet.bytesToShort(b0, b1);
					} else if (len > 0) {
						value = Packet.unsignedByte(b0);
					} else {
						value = null;
					}
					returns = value != null && parseVolume(value, false) ? 260 : 0;
				}
				break;
			case 0x1A:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else {
					returns = len > 0 && setClockSource(b0) ? 1 : 0;
				}
				break;
			case 0x1C:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else if (len > 0) {
					if (b0 == 1) {
						// Group 1: b1 77 or 93 picks a synchro output, 30 carries all output bits
						// in b2, and other b1 values go to applyInputValue. Each needs at least
						// three bytes.
						returns = len > 2 && (b1 == 77 ? setSynchroOutputValue((byte) 0, frames[2])
								: b1 == 93 ? setSynchroOutputValue((byte) 1, frames[2])
								: b1 == 30 ? applyInputBits(b2) : applyInputValue(b1, b2)) ? 1 : 0;
					} else if (b0 == 2) {
						if (len > 2) {
							// PCM accepts item bytes 21 and 16; for any other b1 the result stays
							// 0.
							returns = b1 == 21 && pcmOutputSetting.selectValue(b2) ? 1 : 0;
							if (b1 == 16 && pcmOutputSetting.selectValue(b2)) {
								returns = 1;
							}
						} else {
							returns = 0;
						}
					} else {
						// DSD (group 3) accepts only item byte 21 with a value byte.
						returns = b0 == 3 && len > 2 && b1 == 21 && dsdOutputSetting.selectValue(b2) ? 1 : 0;
					}
				} else {
					returns = 0;
				}
				break;
			case 0x20:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else {
					// Only time info replies (b0 12) with a value byte are applied.
					returns = len > 0 && b0 == 12 && len > 1 && setTimeInfoValue(b1) ? 1 : 0;
				}
				break;
			case 0x50:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else if (len > 0) {
					// Parsed as group index 0; parseConfigBlock returns Integer.MIN_VALUE unless
					// the payload is exactly 48 bytes.
					returns = parseConfig(0, Arrays.copyOfRange(frames, 0, len));
				} else {
					returns = 0;
				}
				break;
			case 0x58:
				if (!linkWithBridge) {
					if (packet.getPatch() != 32) {
						errorFlags |= 0x2;
					} else if (len > 0) {
						// b0 is the transfer reply kind; these replies never produce a change
						// mask, so returns is always 0 here.
						parseTransferReply(b0, frames, len);
					}
				}
				returns = 0;
				break;
			case 0x60:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else {
					// A changed shortcut returns 3, setting both bits that trigger
					// updateVisibility below once the device is ready.
					returns = len > 1 && setShortcutValue(b0, b1) ? 3 : 0;
				}
				break;
			case 0x02:
			case 0x03:
				if (!linkWithBridge) {
					// A patch above 32 is recorded in bit 1 but the frame is still parsed, with
					// the patch passed on as the frame version.
					if (packet.getPatch() > 32) {
						errorFlags |= 0x2;
					}
					int changes = parseResponse(packet.getPatch(), frames);
					if (changes != Integer.MIN_VALUE) {
						// The first full frame completes the connection (state 1 to 2) and adds
						// 0x23, whose low two bits force a visibility update below.
						if (connectionState == 1) {
							connectionState = 2;
							returns = changes | 0x23;
						} else {
							returns = changes;
						}
					} else {
						Log.i(LOG_TAG, Arrays.toString(frames));
						returns = 0;
					}
				} else {
					returns = 0;
				}
				break;
			case 0x40:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else if (len > 0) {
					returns = parseDisplayMode(b0);
				} else {
					returns = 0;
				}
				break;
			case 0x41:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else {
					returns = len > 0 && parseDimmable(b0) ? 1 : 0;
				}
				break;
			case 0x42:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else {
					// A one-byte 0x42 payload applies the value 10; the range is never changed
					// here.
					returns = len > 0 && setSeekValue(b0, len <= 1 ? 10 : (int) b1, -1) ? 1 : 0;
				}
				break;
			case 0x43:
				if (packet.getPatch() != 32) {
					errorFlags |= 0x2;
					returns = 0;
				} else {
					returns = len > 1 && parseColorSetting(b0, Arrays.copyOfRange(frames, 1, len)) ? 1 : 0;
				}
				break;
			default:
				return null;
		}

		// Visibility is recomputed only when bits 0 and 1 are both set and the device is ready,
		// for example masks 3, 0x23 or 0x687.
		if ((returns & 3) == 3 && connectionState == 2) {
			updateVisibility();
		}

		return new Pair<>(returns, delayed);
	}

	// replies to the file transfer commands sent with command 0x58
	private synchronized void parseTransferReply(byte kind, byte[] frames, int len) {
		String defaultVersion = "0";
		int remaining = len - 1;
		ByteBuffer baf;
		switch (kind) {
			case 0x00:
				playStatus = MediaState.NO_RESPONSE;
				elapsedTime = 0L;
				titleArray = null;
				titleSetting = null;
				artistList = null;
				if (remaining <= 5) {
					break;
				}
				baf = ByteBuffer.wrap(frames, 1, remaining);
				baf.order(ByteOrder.LITTLE_ENDIAN);
				// The status byte maps 0 to NOT_READY, 1 to OK, 2 to NO_MEDIA and any other value
				// to ERROR; kinds 2 and 4 use the same mapping.
				switch (baf.get()) {
					case 0:
						playStatus = MediaState.NOT_READY;
						break;
					case 1:
						playStatus = MediaState.OK;
						break;
					case 2:
						playStatus = MediaState.NO_MEDIA;
						break;
					default:
						playStatus = MediaState.ERROR;
						break;
				}
				// + binds tighter than <<, so this is (byte + 1) × 16. Example: a byte of 3 gives
				// 64.
				elapsedTime = Packet.unsignedByte(baf.get()) + 1 << 4;
				StringBuilder first = new StringBuilder();
				while (baf.hasRemaining()) {
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					first.append(c);
				}
				// Three zero-terminated strings follow: device version, upload version, and a file
				// list. Empty versions become "0", and the list is split on runs of commas.
				titleArray = new Version(first.length() > 0 ? first.toString() : "0");
				StringBuilder second = new StringBuilder();
				while (baf.hasRemaining()) {
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					second.append(c);
				}
				titleSetting = new Version(second.length() > 0 ? second.toString() : defaultVersion);
				StringBuilder third = new StringBuilder();
				while (baf.hasRemaining()) {
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					third.append(c);
				}
				artistList = new ArrayList<>();
				if (third.length() > 0) {
					artistList.addAll(Arrays.asList(third.toString().split(",+")));
				}
				break;
			case 0x01:
				nameStatus = MediaState.NO_RESPONSE;
				trackPosition = 0;
				trackFlags = 0;
				trackLabel = null;
				// Kind 1 needs more than seven bytes after the kind byte: a four-byte position, a
				// two-byte flags value, then the label.
				if (remaining <= 7) {
					nameStatus = MediaState.NOT_READY;
					break;
				}
				baf = ByteBuffer.wrap(frames, 1, remaining);
				baf.order(ByteOrder.LITTLE_ENDIAN);
				trackPosition = baf.getInt();
				trackFlags = Short.toUnsignedInt(baf.getShort());
				trackLabel = null;
				// The label stays null when nothing follows the header, and is "" when a
				// terminator comes right away.
				while (baf.hasRemaining()) {
					if (trackLabel == null) trackLabel = "";
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					trackLabel += c;
				}
				// A negative position means an error whose kind is in the flags: 0 NOT_READY, 2
				// NO_MEDIA, anything else ERROR. Both numbers are then zeroed.
				if (trackPosition < 0) {
					switch (trackFlags) {
						case 0:
							nameStatus = MediaState.NOT_READY;
							break;
						case 0x02:
							nameStatus = MediaState.NO_MEDIA;
							break;
						default:
							nameStatus = MediaState.ERROR;
							break;
					}
					trackPosition = 0;
					trackFlags = 0;
				} else {
					nameStatus = MediaState.OK;
				}
				break;
			case 0x02:
				trackStatus = MediaState.NO_RESPONSE;
				trackNumber = -1;
				trackTitle = null;
				if (remaining <= 5) {
					break;
				}
				baf = ByteBuffer.wrap(frames, 1, remaining);
				baf.order(ByteOrder.LITTLE_ENDIAN);
				switch (baf.get()) {
					case 0:
						trackStatus = MediaState.NOT_READY;
						break;
					case 1:
						trackStatus = MediaState.OK;
						break;
					case 0x02:
						trackStatus = MediaState.NO_MEDIA;
						break;
					default:
						trackStatus = MediaState.ERROR;
						break;
				}
				// Kind 2 carries a status byte, a two-byte number, the text and then a version
				// string; the version replaces titleSetting, becoming "0" when empty or absent.
				trackNumber = Short.toUnsignedInt(baf.getShort());
				trackTitle = null;
				while (baf.hasRemaining()) {
					if (trackTitle == null) trackTitle = "";
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					trackTitle += c;
				}
				String version = null;
				while (baf.hasRemaining()) {
					if (version == null) version = "";
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					version += c;
				}
				titleSetting = new Version(version != null && !version.isEmpty() ? version : defaultVersion);
				break;
			case 0x03:
				discStatus = MediaState.NO_RESPONSE;
				discPosition = 0;
				discFlags = 0;
				discLabel = null;
				if (remaining <= 7) {
					discStatus = MediaState.NOT_READY;
					break;
				}
				baf = ByteBuffer.wrap(frames, 1, remaining);
				baf.order(ByteOrder.LITTLE_ENDIAN);
				discPosition = baf.getInt();
				discFlags = Short.toUnsignedInt(baf.getShort());
				discLabel = null;
				while (baf.hasRemaining()) {
					if (discLabel == null) discLabel = "";
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					discLabel += c;
				}
				if (discPosition < 0) {
					switch (discFlags) {
						case 0:
							discStatus = MediaState.NOT_READY;
							discPosition = 0;
							break;
						case 0x02:
							discStatus = MediaState.NO_MEDIA;
							discPosition = 0;
							break;
						// Flags 4 keep the position, decoded as −position − 1. Example: −101
						// becomes 100.
						case 0x04:
							discStatus = MediaState.WRITE_APPEND_ERROR;
							discPosition = -discPosition - 1;
							break;
						default:
							discStatus = MediaState.ERROR;
							discPosition = 0;
							break;
					}
					discFlags = 0;
				} else {
					discStatus = MediaState.OK;
				}
				break;
			case 0x04:
				trackInfo = MediaState.NO_RESPONSE;
				albumTitle = null;
				albumDetails = null;
				if (remaining <= 5) {
					break;
				}
				// Kind 4 carries a status byte and one zero-terminated string, stored as
				// albumTitle.
				baf = ByteBuffer.wrap(frames, 1, remaining);
				baf.order(ByteOrder.LITTLE_ENDIAN);
				switch (baf.get()) {
					case 0:
						trackInfo = MediaState.NOT_READY;
						break;
					case 1:
						trackInfo = MediaState.OK;
						break;
					case 0x02:
						trackInfo = MediaState.NO_MEDIA;
						break;
					default:
						trackInfo = MediaState.ERROR;
						break;
				}
				albumTitle = null;
				while (baf.hasRemaining()) {
					if (albumTitle == null) albumTitle = "";
					char c = (char) baf.get();
					if (c == 0) {
						break;
					}
					albumTitle += c;
				}
				break;
		}
	}

	@Override
	public Float getMasterVolume() {
		return null;
	}

	public void setMuteSetting(boolean value) {
		phaseSetting.chooseValue(value ? (byte) 1 : 0);
	}

	@Override
	public synchronized boolean isVersionFileExpired() {
		// Reports expiry only when fully connected and the firmware version is above 0x0104; a
		// missing version counts as 0 and never expires.
		if (!isReady()) return false;
		int fwVersion = firmwareVersion.getSelectedObject() != null ? ((Integer) firmwareVersion.getSelectedObject()).intValue() : 0;
		if (fwVersion <= 0x0104) return false;
		Date time = new Date();
		return deadline.getTime() <= time.getTime();
	}

	@Override
	public synchronized void setFirmwareState(FirmwareState fwState) {
		this.fwState = fwState;
	}

	public void sendReset() {
		sendCommand(0x20, new byte[]{});
	}

	@Override
	public synchronized long getLatestEventTime() {
		return deadline.getTime();
	}

	@Override
	public synchronized void queryVersion(boolean force) {
		// Clears the kind-0 reply fields before sending, so getFileSnapshot shows NO_RESPONSE
		// until the answer arrives; the payload is kind 0 plus a force flag.
		titleArray = null;
		titleSetting = null;
		playStatus = MediaState.NO_RESPONSE;
		elapsedTime = 0;
		artistList = null;
		errorCount = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(0);
			baos.write(force ? 1 : 0);
			sendCommand(0x58, baos.toByteArray());
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendOutputMode(byte mode) {
		sendCommand(0x20, new byte[]{0x0B, mode});
	}

	@Override
	public Float getPeakLevel() {
		return null;
	}

	@Override
	public int getLastCode() {
		return mode;
	}

	public void syncOutputMode() {
		// Maps outputMode 0 to 1, 1 to 2 and any other value to 0, so repeated calls cycle 0 → 1 →
		// 2 → 0.
		sendOutputMode((byte) (outputMode != 0 ? (outputMode == 1 ? 2 : 0) : 1));
	}

	@Override
	public void onSignal(int flags) {
		windowFlags = flags;
	}

	public void sendRequest() {
		sendCommand(0x20, new byte[]{});
	}

	@Override
	public String getDisplayName() {
		return getIdentifier();
	}

	@Override
	public String getDeviceName() {
		return null;
	}

	public void cycleTimeInfo() {
		timeInfoSetting.chooseValue(timeInfoSetting.nextValue());
	}

	public void sendToggle() {
		sendCommand(0x20, new byte[]{});
	}

	@Override
	public void onStart() {
		sendPing();
	}

	public void sendRefresh() {
		sendCommand(0x20, new byte[]{});
	}

	@Override
	public boolean isPowered() {
		// True when ready and either the volume-group flag for index 1 is set or the locked bit is
		// clear.
		if (isReady()) {
			if (volumeGroupSetting.getFlag(1)) {
				return true;
			}
			if (!locked) {
				return true;
			}
		}
		return false;
	}

	public void sendLevel(int levelIndex) {
		// Only level indexes 1 to 98 are sent.
		if (levelIndex > 0 && levelIndex < 0x63) {
			sendCommand(0x20, new byte[]{0x5, (byte) levelIndex});
		}
	}

	@Override
	public synchronized boolean isUpgraderEnabled() {
		return updaterSetting.getValue() == 1;
	}

	public int getSourceCode() {
		return sourceCode;
	}

	public void resetTimer() {
		sendCommand(0x20, new byte[]{});
	}

	@Override
	public synchronized void setWriteOffset(long offset) {
		this.syncOffset = offset;
	}

	public int getSourceFormat() {
		return sourceFormat;
	}

	public void sendClear() {
		sendCommand(0x20, new byte[]{});
	}

	@Override
	public synchronized StatusInfo getDeleteResult() {
		StatusInfo deviceTime = new StatusInfo();
		deviceTime.status = trackStatus;
		deviceTime.code = trackNumber;
		deviceTime.text = trackTitle;
		deviceTime.version = titleSetting;
		return deviceTime;
	}

	public int getSourceSlot() {
		return sourceSlot;
	}

	@Override
	public synchronized void setLatestEventTime(long milliseconds) {
		this.deadline = new Date(milliseconds);
	}

	public int getChannelFlag() {
		return channelFlag;
	}

	@Override
	public synchronized String getFirmwareFolder() {
		return LATEST_VERSION;
	}

	public int getPcmLimit() {
		return pcmLimit;
	}

	@Override
	public void setPowered(boolean value) {
		enabled = value;
	}

	@Override
	public synchronized void deleteFile(String path, String version) {
		// titleSetting is cleared only when a version is sent, because only then does the kind-2
		// reply carry a replacement. The payload is the path and version, each zero-terminated.
		if (version != null) titleSetting = null;
		trackNumber = -1;
		trackTitle = null;
		trackStatus = MediaState.NO_RESPONSE;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(2);
			baos.write(path.getBytes());
			baos.write(0);
			if (version != null) baos.write(version.getBytes());
			baos.write(0);
			sendCommand(0x58, baos.toByteArray());
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getInputCode() {
		return inputCode;
	}

	@Override
	public synchronized boolean isCheckDue() {
		// Same gate as isVersionFileExpired, but compared against lastDate, so setCheckDelay
		// postpones it.
		if (!isReady()) return false;
		int fwVersion = firmwareVersion.getSelectedObject() != null ? ((Integer) firmwareVersion.getSelectedObject()).intValue() : 0;
		if (fwVersion <= 0x0104) return false;
		Date time = new Date();
		return lastDate.getTime() <= time.getTime();
	}

	@Override
	public void setVolume(float volume) {

	}

	public String getInputLabel() {
		// Falls back to "Unknown" for input codes missing from discStateLabels.
		return (String) discStateLabels.get(inputCode, "Unknown");
	}

	@Override
	public Parcelable createParcel() {
		return parcelable;
	}

	public int[] getSourceIndexes() {
		return sourceIndexes;
	}

	@Override
	public void onStop() {
		sendCommand(0x11, new byte[]{3});
	}

	public int getSourceCount() {
		return sourceCount;
	}

	@Override
	public synchronized FirmwareState getFirmwareState() {
		return fwState;
	}

	@Override
	public boolean isStale() {
		Date time = new Date();
		// Stale once more than 21 seconds pass since the last refreshTimestamp.
		return lastActivity.getTime() + 21000L < time.getTime();
	}

	public String[] getSourceLabels() {
		// Returns null when no source is present; otherwise one label per packed mask, looked up
		// by mask value.
		if (sourceCount > 0) {
			String[] arr = new String[sourceCount];
			for (int i = 0; i < sourceCount; i++) {
				arr[i] = (String) discFormatLabels.get(sourceIndexes[i]);
			}
			return arr;
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Equality uses only the identifier and product type; hashCode hashes the same two fields
		// so the two stay consistent.
		if (!(o instanceof device2.Device2))
			return false;
		device2.Device2 other = (device2.Device2) o;
		String identifier = (String) macAddress.getSelectedObject();
		if (identifier == null) {
			if (other.getIdentifier() != null)
				return false;
		} else if (!identifier.equals(other.getIdentifier()))
			return false;
		return deviceType == other.getType();
	}

	@Override
	public synchronized void setFirmwareInfo(FirmwareInfo firmwareCallback) {
		this.firmwareCallback = firmwareCallback;
	}

	@Override
	public CheckState getCheckState() {
		return checkState;
	}

	@Override
	public void setMonitor(boolean value) {
		chooseMute(value);
	}

	@Override
	public synchronized void setVersionFileValidity(long milliseconds) {
		Date time = new Date();
		this.deadline = new Date(time.getTime() + milliseconds);
	}

	@Override
	public String getName() {
		return nicknameSetting.getText();
	}

	@Override
	public ProductModel getType() {
		return deviceType;
	}

	@Override
	public synchronized int getTransferredCount() {
		return errorCount;
	}

	@Override
	public synchronized void setTransferredCount(int count) {
		errorCount = count;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String identifier = (String) macAddress.getSelectedObject();
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
		result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
		return result;
	}

	@Override
	public synchronized long getEventTime() {
		return lastDate.getTime();
	}

	public Pair getPage(int index) {
		String[] names = getPageNames();
		Object[][] pages = getSettingGroups();
		List list = new ArrayList<>();
		// Hidden settings are skipped. Setting[] entries are flattened with null items skipped.
		// index must be 0 to 5 or the array access throws.
		for (int i = 0; i < pages[index].length; i++) {
			Object obj = pages[index][i];
			if (obj instanceof Setting) {
				if (((Setting) obj).isVisible()) {
					list.add(obj);
				}
			} else if (obj instanceof Setting[]) {
				for (Setting item : (Setting[]) obj) {
					if (item != null && item.isVisible()) {
						list.add(item);
					}
				}
			}
		}
		return new Pair<>(names[index], list);
	}

	@Override
	public boolean isReady() {
		return connectionState == 2;
	}

	@Override
	public void onClose() {
		// Sends volume level 20 through sendVolume.
		sendVolume(20);
	}

	@Override
	public synchronized DeviceTime getListResult() {
		DeviceTime nameInfo = new DeviceTime();
		nameInfo.status = nameStatus;
		nameInfo.size = trackPosition;
		nameInfo.crc = trackFlags;
		nameInfo.name = trackLabel;
		return nameInfo;
	}

	public int getOutputMode() {
		return outputMode;
	}

	@Override
	public synchronized void setCheckDelay(long milliseconds) {
		Date date = new Date();
		this.lastDate = new Date(date.getTime() + milliseconds);
	}

	@Override
	public int getFlags() {
		return roomSetting.getValue() & 0xff;
	}

	public int getPageCount() {
		return getPageNames().length;
	}

	@Override
	public void restoreState(Parcelable parcelable) {
		this.parcelable = parcelable;
	}

	@Override
	public boolean setAddress(InetAddress inetAddress) {
		// Replaces the stored address only when it differs; the resulting true adds change bit 0
		// for a command-0 packet.
		if (!getInetAddress().equals(inetAddress)) {
			List list = new ArrayList<>();
			list.add(new Pair(inetAddress, Byte.valueOf((byte) 0)));
			ipAddress.setValues(list);
			return true;
		}
		return false;
	}

	public int getPllState() {
		return pllState;
	}

	@Override
	public synchronized DiscInfo getWriteResult() {
		DiscInfo discInfo = new DiscInfo();
		discInfo.status = discStatus;
		discInfo.position = discPosition;
		discInfo.code = discFlags;
		discInfo.text = discLabel;
		return discInfo;
	}

	@Override
	public void onReset() {
	}

	@Override
	public synchronized String getVersionFileName() {
		return LATEST_FILE_NAME;
	}

	public int getWindowFlagsCount() {
		return windowFlags;
	}

	public int getOutputFormat() {
		return outputFormat;
	}

	@Override
	public Float getBalance() {
		return null;
	}

	@Override
	public List getChildren() {
		List list = new ArrayList<>();
		for (int i = 0; i < getPageCount(); i++)
			list.add(getPage(i));
		return list;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public boolean matchesScope(device2.Device2.AccessScope scope) {
		// APP matches firmware versions below 261 (0x105), which are exactly the known versions
		// the update checks above skip. WEB and KEY match the download states. Any other scope
		// accepts any of the three.
		boolean app = firmwareVersion.getSelectedObject() != null && ((Integer) firmwareVersion.getSelectedObject()).intValue() < 261;
		boolean checked = downloadState == CheckState.CHECK_DONE;
		boolean downloaded = downloadState == CheckState.DOWNLOAD_DONE;
		if (scope == device2.Device2.AccessScope.APP) return app;
		if (scope == device2.Device2.AccessScope.WEB) return checked;
		if (scope == device2.Device2.AccessScope.KEY) return downloaded;
		return downloaded | app | checked;
	}

	@Override
	public synchronized FirmwareInfo getFirmwareInfo() {
		return firmwareCallback;
	}

	public final boolean matchesSlot(byte slot) {
		byte i = 2;
		for (; i <= 4; i++) {
			byte value = slotSettings[i].getValue();
			if (value == slot) {
				return true;
			}
			// −1 acts as a wildcard matching slot values 4, 5 or 6.
			if (slot == -1 && (value == 4 || value == 5 || value == 6)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List getServices() {
		return null;
	}

	@Override
	public Boolean getDim() {
		return muteSetting.getValue() == 1;
	}

	@Override
	public synchronized void writeFile(String path, long offset, byte[] data) {
		discStatus = MediaState.NO_RESPONSE;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Sends transfer kind 3: the zero-terminated path, the offset as four big-endian bytes
			// (ByteBuffer's default order, while replies are read little-endian), then the data.
			baos.write(3);
			baos.write(path.getBytes());
			baos.write(0);
			baos.write(ByteBuffer.allocate(Integer.BYTES).putInt((int) offset).array());
			baos.write(data);
			sendCommand(0x58, baos.toByteArray());
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFlags(int room) {
		roomSetting.selectValue((byte) room);
	}

	@Override
	public synchronized CheckState getDownloadState() {
		return downloadState;
	}

	@Override
	public synchronized void setCheckState(final CheckState checkState) {
		// downloadState only moves forward in enum declaration order, while checkState always
		// takes the new value.
		if (downloadState.compareTo(checkState) < 0) {
			downloadState = checkState;
		}
		this.checkState = checkState;
	}

	public Boolean isPolarityInverted() {
		return polarity == 1;
	}

	@Override
	public void setName(String name) {
		nicknameSetting.setText(name);
	}

	@Override
	public boolean isOnlineNow() {
		int state = connectionState;
		// When fully connected, the power-off setting must hold byte 1; in state 1 the device
		// counts as online without that check.
		if (state == 2) {
			return powerOffSetting.getValue() == 1;
		}
		return state == 1;
	}

	@Override
	public int getInputIndex() {
		return 0x14;
	}

	@Override
	public void onUpdate() {
		// Sends command 3 with a null payload, which the listener receives as is.
		sendCommand(0x03, null);
	}

	@Override
	public synchronized String getArchiveLink(ServerKind serverKind) {
		FirmwareInfo info = firmwareCallback;
		// Returns null until firmware info with a file name has been set.
		if (info != null) {
			String fileName = info.fileName;
			if (fileName != null) {
				return (serverKind == ServerKind.TEST ? TEST_BASE_URL : BASE_URL).concat(fileName);
			}
		}
		return null;
	}

	@Override
	public synchronized FileSnapshot getFileSnapshot() {
		FileSnapshot fileSnapshot = new FileSnapshot();
		fileSnapshot.status = playStatus;
		fileSnapshot.chunkSize = elapsedTime;
		fileSnapshot.deviceVersion = titleArray;
		fileSnapshot.uploadVersion = titleSetting;
		fileSnapshot.files = artistList;
		return fileSnapshot;
	}

	@Override
	public boolean isLocked() {
		return enabled;
	}

	public Boolean getAuxFlag() {
		return auxFlag;
	}

	public boolean isClockInternal() {
		return clockSourceSetting.getValue() == 0;
	}

	@Override
	public int getState() {
		return connectionState;
	}

	public boolean isDimmedFlag() {
		return dimmedFlag;
	}

	@Override
	public synchronized DelayedAction getTimer() {
		if (deviceInfo == null) {
			deviceInfo = new DelayedAction();
		}
		return deviceInfo;
	}

	@Override
	public void onValueChanged(final Setting setting, final byte[] value, final byte[] value2) {
		// Edits without a value are ignored; the first two value bytes are the command code from
		// the setting's prefix.
		if (setting == null || value == null) return;
		int code = Packet.bytesToShort(value[0], value[1]);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (code != 0x50) {
				//whole frame
				baos.write(Arrays.copyOfRange(value, 2, value.length));
				if (value2 != null) baos.write(value2);
				sendCommand(code, baos.toByteArray());
			} else {
				// For 0x50 the field code is bytes 2–3 of a four-byte prefix (as for the group
				// settings) or the unsigned byte 2 of a three-byte one. encodeState then rebuilds
				// the whole block with value2 in that field.
				int index = value.length > 3 ? Packet.bytesToShort(value[2], value[3]) : value.length > 2 ? Packet.unsignedByte(value[2]) : -1;
				baos.write(buildPacket(0, index, value2));
				sendCommand(code, baos.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isOutputInverted() {
		return outputInverted;
	}

	@Override
	public Float getGain() {
		// isGainAvailable returns false, so this returns null and the stored volume is not exposed
		// here.
		if (isGainAvailable()) {
			return volume;
		}
		return null;
	}

	public boolean isPhaseInverted() {
		return phaseInverted;
	}
}
