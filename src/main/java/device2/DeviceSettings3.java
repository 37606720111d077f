/*
 * Mirrors the settings and playback state of one networked player and keeps them in step with the
 * device in both directions. parseMessage takes each incoming Packet, switches on its command id
 * and hands the payload to model-specific decoders (models 257 to 260) that read fixed byte
 * offsets into the Setting objects and plain fields. Every decoder helper returns whether it
 * changed something, and the callers OR those results into an int bitmask that parseMessage
 * returns, paired with a delay. For the other direction, the constructor registers this object as
 * the listener of each editable setting, so a user change reaches onValueChanged, becomes a
 * command payload and goes to the DataListener stored by applyPacket. buildSettingsTable and
 * getSectionItems arrange the visible settings into six named sections whose contents depend on
 * the reported model.
 */
package device2;

import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static app.network2.Packet.bytesToShort;
import static app.network2.Packet.bytesToUnsignedShort;
import static app.network2.Packet.unsignedByte;
import static app.setting.Setting.Packet.encodeShort;
import static app.setting.Setting.Packet.encodeShortByte;
import static app.setting.Setting.Packet.encodeShortBytes2;

/**
 * Acts both as the device model and as the listener of its own settings. The public fields hold
 * the last decoded device state; only the update helpers below write them, and the accessors near
 * the end read them.
 */
public class DeviceSettings3 implements DeviceSettings2, Setting.ValueListener {
	
	public static final String logTag = "";
	
	/**
	 * Stored by restoreState and handed back unchanged by createParcel.
	 */
	public Parcelable parcelable;
	/**
	 * Written only by updateMode, which accepts only 0 or 1; isModeOne reads it.
	 */
	public byte mode;
	
	/**
	 * Set through applyPacket; while it is null, sendCommand drops every outgoing command.
	 */
	public DataListener listener = null;
	
	/**
	 * Compared together with the MAC string in equals and hashCode.
	 */
	public ProductModel type = ProductModel.D1;
	/**
	 * Stays -1 until the first id-0 packet carries a model word; it picks the status frame
	 * decoder, the network record layout and the section table.
	 */
	public int model = -1;
	
	/**
	 * Target byte of the last accepted id-0 packet, or -1 when none has been seen; clearState puts
	 * it back to -1 so the next announcement is accepted regardless of its number.
	 */
	public int lastSequence = -1;
	/**
	 * Set by setPowered, reported by isLocked and cleared by clearState.
	 */
	public boolean ready = false;
	public boolean busy = false;
	/**
	 * Refreshed by refreshTimestamp; isStale treats the device as gone 21 seconds after this time.
	 */
	public Date lastActivity = new Date();
	
	public int level = 0;
	/**
	 * 0 before contact, 1 after the first id-0 announcement, 2 after the first status frame that
	 * decodes; isActive, isReady and isOnlineNow all branch on it.
	 */
	public int status = 0;
	
	/**
	 * Integer.MIN_VALUE means no id-0 packet since construction or the last clearState. Bit 0 is
	 * set once an extended frame from model 258 to 260 has been decoded, and bit 1 when a packet's
	 * patch byte differs from 0x20. parseMessage drops every non-zero command id until bit 0 is
	 * set.
	 */
	public int flags = Integer.MIN_VALUE;
	
	/**
	 * Filled by updateVolume, always clamped into -96 to -3 dB once a volume has been decoded.
	 */
	public float volumeDb = Float.NEGATIVE_INFINITY;
	/**
	 * upperFlag and lowerFlag come from bits 15 and 14 of the volume word; inverted and
	 * secondInverted come from bit 6 of the mute and the phase bytes.
	 */
	public boolean
		upperFlag = false,
		lowerFlag = false,
		inverted = false,
		secondInverted = false;
	
	/**
	 * Raw second and third bytes of the display flag block, kept as 0 to 255.
	 */
	public int rawValue2 = 0, rawValue1 = 0;
	public boolean highFlag = false;
	/**
	 * mode1, mode2 and highFlag come from updateDisplayFlags, selector and offset from
	 * updateSelector, index and enabled from updateDisplayBits.
	 */
	public int mode2 = 0, mode1 = 0, offset = Short.MIN_VALUE, selector = 0, index = 0;
	public boolean enabled = false;
	
	/**
	 * Written as a unit by updateChannelConfig; selectedIndex is -1 and selectedCount 0 whenever
	 * no listed output matches or none is listed.
	 */
	public int channelMode = 0, selectedIndex = -1, subMode = 0, selectedCount = 0;
	public int[] selectedOutputs = { 0, 0, 0 };
	public boolean highBit = false;
	
	/**
	 * Both come from updateFlagsFromBits; displayMode stays -1 until then, which keeps
	 * sendTransport from sending anything.
	 */
	public int displayMode = -1, transportMode = 4;
	public boolean dimmed = false, flagR = false; 
	
	public ChoiceSetting
		muteSetting, phaseSetting, clockSourceSetting,
		discLayerSetting, dsdFormatSetting, pcmFormatSetting,
		dacFilterSetting, dacPhaseSetting, analogOutSetting;
	/**
	 * Maps disc layer codes 0 to 3 to their labels; the disc layer options and
	 * getSelectedLayerNames both read from it.
	 */
	public SparseArray layerNames;
	
	public ToggleSetting
		digitalOut0, aesLrOut, coaxialLrOut, opticalLrOut, digitalOut5, digitalOut6,
		coaxialLsRsOut, opticalLsRsOut, chLinkCSubOut, aesCSubOut, coaxialCSubOut, opticalCSubOut;
	
	public ChoiceSetting timeInfoSetting, displayModeSetting, displayModeSetting2;
	public ToggleSetting brightnessFlagSetting;
	
	public ValueSettingsItem brightnessSetting, colorHeader, pcmSetting, unnamedSetting;
	public SeekBarSettingsItem normalDimmerSetting, dimmedSetting, brightnessLevelSetting, brightnessLevelSetting2;
	public ColorSetting
		pcmColorSetting, pcmColorSetting2, pcmColorSetting3, pcmColorSetting4, 
		colorSetting2, colorSetting3;
		
	/**
	 * Eight slots where only indices 2 to 7 hold settings; the index also serves as the sub-byte
	 * of the header and as the position read from a shortcut block.
	 */
	public ChoiceSetting[] shortcutSettings;
	public ValueSettingsItem
		firmwareVersion, synchroFunction, ethernetControl,
		slot1, slot2, slot3, slot4;
	/**
	 * Order matters: index 0 is the synchro slot, 1 the ethernet slot, and 2 to 5 the four option
	 * slots that hasSlotFunction, hasSlotOfType and updateSlots scan.
	 */
	public ValueSettingsItem[] slots;
	/**
	 * Read-only holders; the selected object is the MAC string and the current InetAddress
	 * respectively.
	 */
	public ValueSettingsItem macAddress, ipAddress;
		
	public ChoiceSetting rolePreset, room, powerOverEthernet;
	public ValueSettingsItem ipSettings;
	public TextSettingsItem nickname;
	public ChoiceSetting powerOffCommand;
	public ValueSettingsItem groupFunctions;
	public FlagsSettingsItem volumeGroup, phaseGroup;
	
	/**
	 * Builds every setting from a list of label and wire byte pairs plus a header whose first two
	 * bytes are the command id that onValueChanged later reads back. The option order is the
	 * display order and can differ from the wire value order, as with mute, where "Muted" is
	 * listed first but carries byte 1.
	 */
	public DeviceSettings3(String macAddress) {
		ArrayList<Pair<Object,Byte>> muteOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("Muted", (byte)1));
			add(new Pair<Object,Byte>("Unmuted", (byte)0)); 					
		}};
		muteSetting = new ChoiceSetting(true, "Mute", encodeShort(0x12), muteOptions, (byte)0);
		muteSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> phaseOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("In phase", (byte)0));
			add(new Pair<Object,Byte>("Out of phase", (byte)1));
		}};
		phaseSetting = new ChoiceSetting(true, "Phase polarity", encodeShort(0x17), phaseOptions, (byte)0);
		phaseSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> clockOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("Internal clock", (byte)0));
			add(new Pair<Object,Byte>("Sync High-Z ", (byte)1));
			add(new Pair<Object,Byte>("Sync 75\u2126", (byte)2));
		}};
		
		clockSourceSetting = new ChoiceSetting(false, "Clock source", encodeShort(0x1a), clockOptions, (byte)0);
		clockSourceSetting.setListener(this);
		
		// layerNames has to be filled before discLayerOptions below, because that list reads its
		// labels back through getLayerNames.
		layerNames = new SparseArray() {{
			put(0, "None");
			put(1, "SACD multichannel");
			put(2, "SACD stereo");
			put(3, "CD stereo");
		}};
		ArrayList<Pair<Object,Byte>> discLayerOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>((String) getLayerNames(DeviceSettings3.this).get(1), (byte)1));
			add(new Pair<Object,Byte>((String) getLayerNames(DeviceSettings3.this).get(2), (byte)2));
		}};
		discLayerSetting = new ChoiceSetting(true, "Disc default layer", encodeShort(0x27), discLayerOptions, (byte)1);
		discLayerSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> dsdOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("", (byte)0));
			add(new Pair<Object,Byte>("", (byte)1));
			add(new Pair<Object,Byte>("", (byte)2));
			add(new Pair<Object,Byte>("", (byte)3));
		}};
		// The extra header bytes 3 and 6 (2 and 6 for PCM format) match what case 29 of
		// parseMessage expects as sub-command and marker when the device reports these values.
		dsdFormatSetting = new ChoiceSetting(true, "DSD output format on S/PDIF", encodeShortBytes2(0x1d, (byte)3, (byte)6), dsdOptions, (byte)0);
		dsdFormatSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> pcmOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("ORIGINAL 44.1 kHz", (byte)0));
			add(new Pair<Object,Byte>("", (byte) 1));
		}};
		pcmFormatSetting = new ChoiceSetting(true, "PCM output format", encodeShortBytes2(0x1d, (byte)2, (byte)6), pcmOptions, (byte)0);
		pcmFormatSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> filterOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("Minimum phase low ringing", (byte)0));
			add(new Pair<Object,Byte>("Minimum phase apodising", (byte)1));
			add(new Pair<Object,Byte>("Minimum phase sharp", (byte)2));
			add(new Pair<Object,Byte>("Linear phase apodising", (byte)3));
			add(new Pair<Object,Byte>("Linear phase sharp", (byte)4));
		}};
		dacFilterSetting = new ChoiceSetting(true, "DAC PCM filter", encodeShort(0x18), filterOptions, (byte)0);
		dacFilterSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> dacPhaseOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("Minimum phase", (byte)0));
			add(new Pair<Object,Byte>("Linear phase low ringing", (byte)1));
			add(new Pair<Object,Byte>("Linear phase tradeoff", (byte)2));
			add(new Pair<Object,Byte>("Linear phase sharp", (byte)3));
		}};
		dacPhaseSetting = new ChoiceSetting(true, "", encodeShort(0x19), dacPhaseOptions, (byte)0);
		dacPhaseSetting.setListener(this);
		
		// Attaches a title and a warning text to wire value 0 of the analog output setting; the
		// object is passed as the last constructor argument of analogOutSetting.
		Setting.Choice analogOutChoice = new Setting.Choice(new ArrayList<Byte>() {{
			add((byte) 0);
		}}, "Apply setting", "This setting will change the output to the maximum level.\nAre you sure to continue ?");
		ArrayList<Pair<Object,Byte>> analogOutOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("", (byte)0));
			add(new Pair<Object,Byte>("To power amp", (byte)1));
		}};
		analogOutSetting = new ChoiceSetting(true, "Analog out", encodeShort(0x1b), analogOutOptions, (byte)1, analogOutChoice);
		analogOutSetting.setListener(this);
		
		// One option list shared by all twelve output toggles; each toggle's header adds its own
		// position 1 to 12 after sub-byte 0, and updateDigitalOutputs unpacks the same twelve
		// positions from a bit word.
		ArrayList<Pair<Object,Byte>> toggleOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>(true, (byte)1));
			add(new Pair<Object,Byte>(false, (byte)0));
		}};
		digitalOut0 = new ToggleSetting(true, "", encodeShortBytes2(0x1c, (byte)0, (byte)1), toggleOptions, (byte)1);
		digitalOut0.setListener(this);
		
		aesLrOut = new ToggleSetting(true, "AES L/R", encodeShortBytes2(0x1c, (byte)0, (byte)2), toggleOptions, (byte)1);
		aesLrOut.setListener(this);
		
		coaxialLrOut = new ToggleSetting(true, "Coaxial L/R", encodeShortBytes2(0x1c, (byte)0, (byte)3), toggleOptions, (byte)1);
		coaxialLrOut.setListener(this);
		
		opticalLrOut = new ToggleSetting(true, "Optical L/R", encodeShortBytes2(0x1c, (byte)0, (byte)4), toggleOptions, (byte)1);
		opticalLrOut.setListener(this);
		
		digitalOut5 = new ToggleSetting(true, "", encodeShortBytes2(0x1c, (byte)0, (byte)5), toggleOptions, (byte)1);
		digitalOut5.setListener(this);
		
		digitalOut6 = new ToggleSetting(true, "", encodeShortBytes2(0x1c, (byte)0, (byte)6), toggleOptions, (byte)1);
		digitalOut6.setListener(this);
		
		coaxialLsRsOut = new ToggleSetting(true, "Coaxial Ls/Rs", encodeShortBytes2(0x1c, (byte)0, (byte)7), toggleOptions, (byte)1);
		coaxialLsRsOut.setListener(this);
		
		opticalLsRsOut = new ToggleSetting(true, "Optical Ls/Rs", encodeShortBytes2(0x1c, (byte)0, (byte)8), toggleOptions, (byte)1);
		opticalLsRsOut.setListener(this);
		
		chLinkCSubOut = new ToggleSetting(true, "CH-LINK C/Sub", encodeShortBytes2(0x1c, (byte)0, (byte)9), toggleOptions, (byte)1);
		chLinkCSubOut.setListener(this);
		
		aesCSubOut = new ToggleSetting(true, "AES C/Sub", encodeShortBytes2(0x1c, (byte)0, (byte)10), toggleOptions, (byte)1);
		aesCSubOut.setListener(this);
		
		coaxialCSubOut = new ToggleSetting(true, "Coaxial C/Sub", encodeShortBytes2(0x1c, (byte)0, (byte)11), toggleOptions, (byte)1);
		coaxialCSubOut.setListener(this);
		
		opticalCSubOut = new ToggleSetting(true, "Optical C/Sub", encodeShortBytes2(0x1c, (byte)0, (byte)12), toggleOptions, (byte)1);
		opticalCSubOut.setListener(this);
		
		ArrayList<Pair<Object,Byte>> timeInfoOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("Track", (byte)0));
			add(new Pair<Object,Byte>("Track remain", (byte)1));
			add(new Pair<Object,Byte>("Disc", (byte)2));
			add(new Pair<Object,Byte>("Disc remain", (byte)3));
		}};
		timeInfoSetting = new ChoiceSetting(true, "Time info", encodeShort(0x45), timeInfoOptions, (byte)0);
		timeInfoSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> displayOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("Off", (byte)1));
			add(new Pair<Object,Byte>("Status", (byte)0));
		}};
		displayModeSetting = new ChoiceSetting(true, "Display mode", encodeShort(0x40), displayOptions, (byte)0);
		displayModeSetting.setListener(this);
		
		ArrayList<Pair<Object,Byte>> displayOptions2 = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>("Off", (byte)1));
			add(new Pair<Object,Byte>("", (byte) 2));
			add(new Pair<Object,Byte>("Status", (byte) 0));
		}};
		displayModeSetting2 = new ChoiceSetting(true, "Display mode", encodeShort(0x40), displayOptions2, (byte)2);
		displayModeSetting2.setListener(this);
		
		// Reversed against toggleOptions: here true is sent as 0 and false as 1.
		ArrayList<Pair<Object,Byte>> brightnessOptions = new ArrayList<Pair<Object,Byte>>() {{
			add(new Pair<Object,Byte>(true, (byte)0));
			add(new Pair<Object,Byte>(false, (byte)1));
		}};
		brightnessFlagSetting = new ToggleSetting(true, "", encodeShort(0x41), brightnessOptions, (byte) 0);
		brightnessFlagSetting.setListener(this);		
		
		brightnessSetting = new ValueSettingsItem(true, "Brightness");
		colorHeader = new ValueSettingsItem(true, "Color");
		pcmSetting = new ValueSettingsItem(true, "PCM");
		unnamedSetting = new ValueSettingsItem(true, "");
		// Shared by the four seek bars, each built with range 1 to 10; updateChannelSetting may
		// later widen the two dimmer ranges.
		FormulaLabeler levelFormula = new FormulaLabeler("", new float[] { 0.0f, 10.0f });
		
		// Sub-bytes 3, 4, 0 and 1 under id 0x42 match the ids that updateChannelSetting handles,
		// so a report for id 3 lands on normalDimmerSetting.
		normalDimmerSetting = new SeekBarSettingsItem("\t\tNormal", levelFormula, encodeShortByte(0x42, (byte) 3), 1, 10, 10, 10);
		normalDimmerSetting.setListener(this);
		dimmedSetting = new SeekBarSettingsItem("\t\tDimmed", levelFormula, encodeShortByte(0x42, (byte) 4), 1, 10, 10, 10);
		dimmedSetting.setListener(this);
		
		brightnessLevelSetting = new SeekBarSettingsItem("\t\tBrightness", levelFormula, encodeShortByte(0x42, (byte) 0), 1, 10, 10, 10);
		brightnessLevelSetting.setListener(this);
		brightnessLevelSetting2 = new SeekBarSettingsItem("\t\tBrightness", levelFormula, encodeShortByte(0x42, (byte) 1), 1, 10, 10, 10);
		brightnessLevelSetting2.setListener(this);
		
		// Colours are ARGB ints, each tied to a wire index 0 to 7.
		ArrayList<Pair<Object, Byte>> colorOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>(0xffff0000, (byte)0));
			add(new Pair<Object, Byte>(0xff00ff00, (byte)1));
			add(new Pair<Object, Byte>(0xff0000ff, (byte)2));
			add(new Pair<Object, Byte>(0xffffffff, (byte)3));
			add(new Pair<Object, Byte>(0xffffff00, (byte)4));
			add(new Pair<Object, Byte>(0xffff00ff, (byte)5));
			add(new Pair<Object, Byte>(0xff00ffff, (byte)6));
			add(new Pair<Object, Byte>(0x00000000, (byte)7));
		}};
		
		// Sub-bytes 0, 1, 3 and 4 under id 0x43 match the route ids that updateOutputRoute
		// handles.
		pcmColorSetting = new ColorSetting(true, "\t\tPCM", encodeShortByte(0x43, (byte)0), colorOptions, new byte[]{0, 10}, new byte[]{});
		pcmColorSetting.setListener(this);
		
		pcmColorSetting2 = new ColorSetting(true, "", encodeShortByte(0x43, (byte)1), colorOptions, new byte[]{0, 10}, new byte[]{});
		pcmColorSetting2.setListener(this);
		
		pcmColorSetting3 = new ColorSetting(true, "", encodeShortByte(0x43, (byte)3), colorOptions, new byte[]{0, 10}, new byte[]{});
		pcmColorSetting3.setListener(this);
		
		pcmColorSetting4 = new ColorSetting(true, "", encodeShortByte(0x43, (byte)4), colorOptions, new byte[]{0, 10}, new byte[]{});
		pcmColorSetting4.setListener(this);
		
		// colorSetting2 and colorSetting3 reuse headers 0 and 1 of the PCM colour settings; the
		// model-258 section table shows these instead, and updateOutputRoute writes each report
		// into both objects of a pair.
		colorSetting2 = new ColorSetting(true, "\t\tColor", encodeShortByte(0x43, (byte)0), colorOptions, new byte[]{0, 10}, new byte[]{});
		colorSetting2.setListener(this);
		colorSetting3 = new ColorSetting(true, "\t\tColor", encodeShortByte(0x43, (byte)1), colorOptions, new byte[]{0, 10}, new byte[]{});
		colorSetting3.setListener(this);
		
		// Wire value 10 has no entry; the list jumps from 9 to 11. Value 0 ("None") is the one
		// updateShortcutValue uses to hide the shortcuts after it.
		final ArrayList<Pair<Object, Byte>> shortcutOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("None", (byte)0));
			add(new Pair<Object, Byte>("", (byte)1));
			add(new Pair<Object, Byte>("Mute", (byte)2));
			add(new Pair<Object, Byte>("Phase polarity", (byte)3));
			add(new Pair<Object, Byte>("Clock source", (byte)4));
			add(new Pair<Object, Byte>("Disc layer", (byte)5));
			add(new Pair<Object, Byte>("Repeat mode", (byte)6));
			add(new Pair<Object, Byte>("Time info", (byte)7));
			add(new Pair<Object, Byte>("Display mode", (byte)8));
			add(new Pair<Object, Byte>("", (byte)9));
			add(new Pair<Object, Byte>("Color", (byte)11));
		}};
		shortcutSettings = new ChoiceSetting[8];
		shortcutSettings[0] = null;
		shortcutSettings[1] = null;
		// Produces "Shortcut 1" to "Shortcut 6" for array indices 2 to 7, each with header id 0x60
		// and its own index as sub-byte.
		for (int i = 2; i <= 7; i++) {
			String name = String.format(Locale.US, "Shortcut %d", i - 1);
			shortcutSettings[i] = new ChoiceSetting(true, name, encodeShortByte(0x60, (byte)i), shortcutOptions, (byte)0);
			shortcutSettings[i].setListener(this);
		}
		// The option object stays null until isReadyFrame stores the reported version as an
		// Integer; every firmware check tests for null before casting.
		ArrayList<Pair<Object, Byte>> firmwareOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>(null, (byte)0));
		}};
		firmwareVersion = new ValueSettingsItem(true, "Firmware version", 0, firmwareOptions, (byte)0);
		ArrayList<Pair<Object, Byte>> syncOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("None", (byte) 0x0));
			add(new Pair<Object, Byte>("Sync I/O", (byte) 0x4));
		}};
		// These holders get no header and no listener, so they only display values; updateSlots
		// writes them from status frames.
		synchroFunction = new ValueSettingsItem(true, "Slot synchro", 0, syncOptions, (byte) 0);
		ArrayList<Pair<Object, Byte>> ethernetOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("None", (byte) 0));
			add(new Pair<Object, Byte>("Control", (byte) 5));
		}};
		ethernetControl = new ValueSettingsItem(true, "Slot ethernet", 0, ethernetOptions, (byte)0);
		// 0xfe and 0xfd are the byte values -2 and -3; updateSlots writes (byte) -3, which selects
		// the "Unsupported" entry.
		ArrayList<Pair<Object, Byte>> slotOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("None", (byte) 0x0));
			add(new Pair<Object, Byte>("Digital out L/R", (byte) 0x1));
			add(new Pair<Object, Byte>("Digital out Ls/Rs", (byte) 0x2));
			add(new Pair<Object, Byte>("Digital out C/Sub", (byte) 0x3));
			add(new Pair<Object, Byte>("Analog out left", (byte) 0x4));
			add(new Pair<Object, Byte>("Analog out right", (byte) 0x5));
			add(new Pair<Object, Byte>("Analog out L/R", (byte) 0x6));
			add(new Pair<Object, Byte>("Analog out Ls/Rs", (byte) 0x7));
			add(new Pair<Object, Byte>("Analog out C/Sub", (byte) 0x8));
			add(new Pair<Object, Byte>("Digital out HD L/R", (byte) 0x9));
			add(new Pair<Object, Byte>("Digital out HD Ls/Rs", (byte) 0xa));
			add(new Pair<Object, Byte>("Digital out HD C/Sub", (byte) 0xb));
			add(new Pair<Object, Byte>("Unknown", (byte) 0xfe));
			add(new Pair<Object, Byte>("Unsupported", (byte) 0xfd));
		}};
		slot1 = new ValueSettingsItem(true, "Slot 1", 0, slotOptions, (byte) 0);
		slot2 = new ValueSettingsItem(true, "Slot 2", 0, slotOptions, (byte) 0);
		slot3 = new ValueSettingsItem(true, "Slot 3", 0, slotOptions, (byte) 0);
		slot4 = new ValueSettingsItem(true, "Slot 4", 0, slotOptions, (byte) 0);
		slots = new ValueSettingsItem[] { synchroFunction, ethernetControl, slot1, slot2, slot3, slot4 };
		
		ArrayList<Pair<Object, Byte>> macOptions = new ArrayList<Pair<Object, Byte>>() {{
			// The constructor argument becomes the only option; getIdentifier, equals and hashCode
			// all read it back.
			add(new Pair<Object, Byte>(macAddress, (byte)0));
		}};
		this.macAddress = new ValueSettingsItem(true, "MAC address", 0, macOptions, (byte) 0);
		
		ArrayList<Pair<Object, Byte>> addrOptions = new ArrayList<Pair<Object, Byte>>() {{
			// Starting from the loopback address keeps getInetAddress from returning null before
			// setAddress has run, so setAddress can compare safely on its first call.
			InetAddress localAddr = InetAddress.getLoopbackAddress();
			add(new Pair<Object, Byte>(localAddr, (byte)0));
		}};
		this.ipAddress = new ValueSettingsItem(true, "IP address", 0, addrOptions, (byte)0);
		
		ArrayList<Pair<Object, Byte>> rolePresetOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("Online", (byte) 0x3));
			add(new Pair<Object, Byte>("Custom", (byte) 0x4));
		}};
		// Defaults to 3 ("Online"); value 4 ("Custom") is the value that makes updateAllSettings
		// show the group settings, and refreshOptions offers it only for models above 258.
		rolePreset = new ChoiceSetting(true, "Role preset", encodeShortByte(0x50, (byte)1), rolePresetOptions, (byte)0x03);
		rolePreset.setListener(this);
		
		ArrayList<Pair<Object, Byte>> roomOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("1", (byte) 0));
			add(new Pair<Object, Byte>("2", (byte) 1));
			add(new Pair<Object, Byte>("3", (byte) 2));
			add(new Pair<Object, Byte>("4", (byte) 3));
			add(new Pair<Object, Byte>("5", (byte) 4));
			add(new Pair<Object, Byte>("6", (byte) 5));
			add(new Pair<Object, Byte>("7", (byte) 6));
		}};
		// Every id-0x50 setting owns one field of a single network record; its sub-byte (room 0,
		// role 1, power-over-ethernet 5, nickname 6, power off 7) selects the field that
		// buildPacket replaces with the new value.
		room = new ChoiceSetting(true, "Room", encodeShortByte(0x50, (byte) 0), roomOptions, (byte) 0);
		room.setListener(this);
		
		ArrayList<Pair<Object, Byte>> powerOverEthernetOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("", (byte) 0));
			add(new Pair<Object, Byte>("If Power-over-Ethernet", (byte) 1));
			add(new Pair<Object, Byte>("Yes", (byte) 2));
		}};
		powerOverEthernet = new ChoiceSetting(true, "", encodeShortByte(0x50, (byte) 5), powerOverEthernetOptions, (byte) 1);
		powerOverEthernet.setListener(this);
		
		ArrayList<Pair<Object, Byte>> ipSettingsOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("", (byte) 0));
			add(new Pair<Object, Byte>("Direct-Link", (byte) 1));
			add(new Pair<Object, Byte>("Manual", (byte) 2));
		}};
		ipSettings = new ValueSettingsItem(true, "IP settings", 0, ipSettingsOptions, (byte) 0);
		
		// The record stores the name in 13 bytes with a forced zero terminator, so at most 12
		// characters reach the device.
		nickname = new TextSettingsItem(true, "Nickname", encodeShortByte(0x50, (byte) 6), "Device rename", 13, true, "");
		nickname.setListener(this);
		
		ArrayList<Pair<Object, Byte>> powerOffOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("", (byte) 0));
			add(new Pair<Object, Byte>("Yes", (byte) 1));
		}};
		powerOffCommand = new ChoiceSetting(true, "Power off command", encodeShortByte(0x50, (byte) 7), powerOffOptions, (byte) 1);
		powerOffCommand.setListener(this);
		
		groupFunctions = new ValueSettingsItem(true, "Group functions");
		ArrayList<Pair<Object, Byte>> groupOptions = new ArrayList<Pair<Object, Byte>>() {{
			add(new Pair<Object, Byte>("Group 1", (byte) 0));
			add(new Pair<Object, Byte>("Group 2", (byte) 1));
			add(new Pair<Object, Byte>("Group 3", (byte) 2));
			add(new Pair<Object, Byte>("Group 4", (byte) 3));
			add(new Pair<Object, Byte>("Group 5", (byte) 4));
			add(new Pair<Object, Byte>("Group 6", (byte) 5));
			add(new Pair<Object, Byte>("Group 7", (byte) 6));
			add(new Pair<Object, Byte>("Group 8", (byte) 7));
		}};
		
		// Headers 0x50, 3, 0 and 0x50, 3, 2 give the two-byte versions that buildPacket compares
		// against bytesToUnsignedShort(3, 0) and (3, 2).
		volumeGroup = new FlagsSettingsItem(true, "\t\tVolume", 8, encodeShortBytes2(0x50, (byte) 3, (byte) 0), groupOptions, (byte)0, false, false);
		volumeGroup.setListener(this);
		
		phaseGroup = new FlagsSettingsItem(true, "\t\tPhase", encodeShortBytes2(0x50, (byte) 3, (byte) 2), groupOptions, (byte)0, false, false);
		phaseGroup.setListener(this);
	}
	
	// 68-byte status frame (model 258)
	private int parseExtendedStatus(byte[] msg) {
		// Accepts only exactly 0x44 = 68 bytes; any other length yields Integer.MIN_VALUE, which
		// parseMessage logs instead of applying. Bytes 2 to 5, 13, 14 and 17 are not read by this
		// decoder.
		int size = msg != null? msg.length: 0;		
		if (size != 0x44) return Integer.MIN_VALUE;
		// Bytes 0 and 1 carry the firmware version; it must be stored before updateSlots runs
		// because the slot decoding depends on the firmware.
		int update = isReadyFrame(bytesToUnsignedShort(msg[0], msg[1])) ? 1 : 0;
		
		// Replaces rather than ORs: 1671 is 0x687, whose low two bits are both set, so
		// parseMessage runs updateAllSettings once status is 2.
		if (updateSlots(Arrays.copyOfRange(msg, 6, 12)))
			update = 1671;
		// Option lists depend on firmware and slots, so they are rebuilt before the settings that
		// use them are decoded.
		if (update != 0) refreshOptions(2);
		if (updateMode(msg[12]))
			update |= 4;
		if (isDacFilter(msg[15]))
			update |= 1;
		if (updateDacPhase(msg[16]))
			update |= 1;
		
		if (isAnalogOut(msg[18]))
			update |= 0x81;
		if (updateDigitalOutputs(bytesToUnsignedShort(msg[19], msg[20])))
			update |= 1;
		if (updateDiscLayer(msg[21]))
			update |= 1;
		
		if (updateTimeInfo(msg[22]))
			update |= 1;
		// getDisplayFlag returns 0 or 1 directly instead of a boolean.
		update |= getDisplayFlag(msg[23]);
		if (updateBrightnessFlag(msg[24]))
			update |= 1;
		// Two five-byte colour records, bytes 25 to 29 and 30 to 34; the fifth byte of each also
		// carries a brightness level.
		if (updateOutputRoute((byte) 0, Arrays.copyOfRange(msg, 25, 30)))
			update |= 1;
		if (updateOutputRoute((byte) 1, Arrays.copyOfRange(msg, 30, 35)))
			update |= 1;
		// An eight-byte block, bytes 35 to 42, of which updateShortcuts reads positions 2 to 7,
		// i.e. bytes 37 to 42.
		if (updateShortcuts(Arrays.copyOfRange(msg, 35, 43)))
			update |= 3;
		if (updateRolePreset(msg[43]))
			update |= 5;
		if (updateIpSettings(msg[44]))
			update |= 5;
		if (updatePowerOverEthernet(msg[45]))
			update |= 5;
		// Thirteen bytes, 46 to 58, zero-terminated ASCII.
		if (updateNickname(Arrays.copyOfRange(msg, 46, 59)))
			update |= 0x15;
		if (checkUnsupported(0, msg[59]))
			update |= 0xd;
		if (updateGroupLevels(0, Arrays.copyOfRange(msg, 60, 68)))
			update |= 0xd;
		return update;
	}
	
	// Status frame of at least 73 bytes (model 259)
	private int parseLongStatus(byte[] msg) {
		int size = msg != null? msg.length: 0;		
		// Needs at least 0x49 = 73 bytes. Compared with the 68-byte frame, bytes 35 to 38 add
		// dimmer range and value pairs and byte 50 adds the power-off command, which moves
		// shortcuts, network fields and nickname four or five bytes later.
		if (size < 0x49) return Integer.MIN_VALUE;
		int update = isReadyFrame(bytesToUnsignedShort(msg[0], msg[1])) ? 1 : 0;

		if (updateSlots(Arrays.copyOfRange(msg, 6, 12))) update = 1671;
		if (update != 0) refreshOptions(2);
		if (updateMode(msg[12])) update |= 4;
		if (isDacFilter(msg[15])) update |= 1;
		if (updateDacPhase(msg[16])) update |= 1;
		
		if (isAnalogOut(msg[18])) update |= 0x81;
		if (updateDigitalOutputs(bytesToUnsignedShort(msg[19], msg[20]))) update |= 1;
		if (updateDiscLayer(msg[21])) update |= 1;
		
		if (updateTimeInfo(msg[22])) update |= 1;
		update |= getDisplayFlag(msg[23]);
		if (updateBrightnessFlag(msg[24])) update |= 1;
		if (updateOutputRoute((byte)0, Arrays.copyOfRange(msg, 25, 30))) update |= 1;
		if (updateOutputRoute((byte)1, Arrays.copyOfRange(msg, 30, 35))) update |= 1;
		// msg[36] is the level and msg[35] the upper range value; the same pattern follows for the
		// dimmed seek bar with bytes 38 and 37.
		if (updateChannelSetting((byte)3, msg[36], msg[35])) update |= 1;
		if (updateChannelSetting((byte)4, msg[38], msg[37])) update |= 1;
		if (updateShortcuts(Arrays.copyOfRange(msg, 39, 47))) update |= 3;
		if (updateRolePreset(msg[47])) update |= 5;
		if (updateIpSettings(msg[48])) update |= 5;
		if (updatePowerOverEthernet(msg[49])) update |= 5;
		if (updatePowerOffCommand(msg[50])) update |= 5;
		if (updateNickname(Arrays.copyOfRange(msg, 51, 64))) 
			update |= 0x15;
		if (checkUnsupported(0, msg[64]))
			update |= 0xd;
		if (updateGroupLevels(0, Arrays.copyOfRange(msg, 65, 73)))
			update |= 0xd;
		return update;
	}
	
	private boolean isSyncIoSlot() {
		// Slot option value 4 is the "Sync I/O" entry.
		return synchroFunction.getValue() == 4;
	}
	
	// Status frame of variable length (model 260): each field is parsed only if present
	private int parseVariableStatus(byte[] msg) {
		// Each field is applied only when the frame is long enough to contain it, so a short frame
		// updates the leading fields and leaves the rest unchanged.
		int size = msg != null? msg.length: 0;		
		int update = 0;

		// When the version word is missing, update starts at 0 and the slot and option refresh
		// steps below decide on their own.
		if ((size >= 2) && isReadyFrame(bytesToUnsignedShort(msg[0], msg[1]))) 
			update = 1;
		
		if ((size >= 12) && updateSlots(Arrays.copyOfRange(msg, 6, 12))) 
			update = 1671;
		
		if (update != 0) 
			refreshOptions(2);
		
		if ((size >= 13) && updateMode(msg[12])) 
			update |= 4;
		
		if ((size >= 16) && isDacFilter(msg[15])) 
			update |= 1;
		
		if ((size >= 17) && updateDacPhase(msg[16])) 
			update |= 1;
		
		// Only this decoder reads bytes 13 and 14: the full byte 13 is the DSD format and the low
		// nibble of byte 14 the PCM format.
		if ((size >= 15) && updateWithBits(msg[14], msg[13])) 
			update |= 1;
		
		if ((size >= 19) && isAnalogOut(msg[18])) 
			update |= 0x81;
		
		if ((size >= 21) && updateDigitalOutputs(bytesToUnsignedShort(msg[19], msg[20]))) 
			update |= 1;
		
		if ((size >= 22) && updateDiscLayer(msg[21])) 
			update |= 1;
		
		if ((size >= 23) && updateTimeInfo(msg[22])) 
			update |= 1;
		
		if ((size >= 24)) 
			update |= getDisplayFlag(msg[23]);
		
		if ((size >= 25) && updateBrightnessFlag(msg[24])) 
			update |= 1;
		
		if ((size >= 30) && updateOutputRoute((byte) 0, Arrays.copyOfRange(msg, 25, 30))) 
			update |= 1;
		
		if ((size >= 35) && updateOutputRoute((byte) 1, Arrays.copyOfRange(msg, 30, 35))) 
			update |= 1;
		
		// The two extra colour records sit past the group bytes at 73 to 77 and 78 to 82, so
		// frames of 73 to 82 bytes simply skip them.
		if ((size >= 78) && updateOutputRoute((byte) 3, Arrays.copyOfRange(msg, 73, 78))) 
			update |= 1;
		
		if ((size >= 83) && updateOutputRoute((byte) 4, Arrays.copyOfRange(msg, 78, 83))) 
			update |= 1;
		
		if ((size >= 37) && updateChannelSetting((byte) 3, msg[36], msg[35]))
			update |= 1;
		
		if ((size >= 39) && updateChannelSetting((byte) 4, msg[38], msg[37]))
			update |= 1;
		
		if ((size >= 47) && updateShortcuts(Arrays.copyOfRange(msg, 39, 47))) 
			update |= 3;
		
		if ((size >= 48) && updateRolePreset(msg[47])) 
			update |= 5;
		if ((size >= 49) && updateIpSettings(msg[48])) 
			update |= 5;
		
		if ((size >= 50) && updatePowerOverEthernet(msg[49])) 
			update |= 5;
		
		if ((size >= 51) && updatePowerOffCommand(msg[50])) 
			update |= 5;
		
		if ((size >= 64) && updateNickname(Arrays.copyOfRange(msg, 51, 64)))
			update |= 0x15;
		
		if ((size >= 65) && checkUnsupported(0, msg[64]))
			update |= 0xd;
		
		// Returning here gives the same value as ORing and then falling through.
		if ((size >= 73) && updateGroupLevels(0, Arrays.copyOfRange(msg, 65, 73)))
			return update | 0xd;
		
		return update;
	}
	
	private int getDisplayFlag(byte value) {
		// Model 258 uses the three-option display setting, all others the two-option one; both
		// share header 0x40, so the same byte goes to whichever one that model shows.
		if (model == 258) {
			if (displayModeSetting2.selectValue(value))
				return 1;
		}
		else if (displayModeSetting.selectValue(value))
			return 1;
		return 0;
	}

	private boolean isReadyFrame(int version) {
		// Stores the version as a new single Integer option and reports a change on the first
		// frame or when the version differs; an unchanged version leaves the stored option alone.
		if ((version >= 0) && (version <= 65535)) {
			if ((firmwareVersion.getSelectedObject() == null)
					|| (((Integer) firmwareVersion.getSelectedObject()).intValue() != version)) {
				List<Pair<Object, Byte>> options = new ArrayList<>();
				options.add(new Pair<Object, Byte>(version, (byte) 0));
				firmwareVersion.setValues(options);
				return true;
			}
		}
		return false;
	}
	
	private boolean updateBrightnessFlag(byte value) {
		return brightnessFlagSetting.selectValue(value);
	}
	
	private boolean updateMuteAndInvert(byte value) {
		// The low nibble selects the mute choice and bit 6 goes to inverted. For example 0x41
		// selects "Muted" and sets inverted; the result is true if either of them changed.
		boolean muted = muteSetting.getValue() == 0x1;
		muteSetting.selectValue((byte) (value & 0xf));
		muted = muted != (muteSetting.getValue() == 0x1);
		boolean inv = (value & 0x40) != 0;
		if (inv != inverted) muted = true;
		inverted = inv;
		return muted;
	}
	
	private byte[] buildCommand(int sequence, int version, byte[] msg) {
		// Models up to 258, including the unset -1, use the 26-byte layout; later models get the
		// layout that adds the power-off byte.
		if (model <= 258)
			return buildPacket(sequence, version, msg);
		else
			return buildPacketV2(sequence, version, msg);
	}
	
	private int parseStatusByModel(int offset, byte[] msg) {
		// Models up to 258 accept only a 26-byte record, later ones only a 48-byte record; a wrong
		// length returns Integer.MIN_VALUE.
		if (model <= 258)
			return parseStatus26(offset, msg);
		else if (model >= 259)
			return parseStatus48(offset, msg);
		return 0;
	}
	
	private int parseStatus26(int offset, byte[] msg) {
		int size = msg != null? msg.length: 0;		
		// Layout: byte 0 room, 1 role preset, 2 unchecked, 3 to 10 group block, 11 IP settings, 12
		// power-over-ethernet, 13 to 25 nickname.
		if (size != 0x1a) return Integer.MIN_VALUE;
		int update = 0;

		if (updateRoom(msg[0]))
			update = 5;
		// Assigned rather than ORed, but 7 contains every bit of 5, so the room result is kept.
		if (updateRolePreset(msg[1])) 
			update = 7;
		if (checkUnsupported(offset, msg[2]))
			update |= 0xd;
		// Only the first two bytes of this eight-byte block are decoded.
		if (updateGroupLevels(offset, Arrays.copyOfRange(msg, 3, 11)))
			update |= 0xd;
		if (updateIpSettings(msg[11]))
			update |= 5;
		if (updatePowerOverEthernet(msg[12]))
			update |= 5;
		if (updateNickname(Arrays.copyOfRange(msg, 13, 26)))
			update |= 0x15;
		return update;
	}
	
	private byte[] buildPacket(int sequence, int version, byte[] msg) {
		// Rebuilds the whole network record from current values and swaps in msg only for the
		// field named by version, so the device always receives a full record. The byte order
		// mirrors what parseStatus26 reads.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (version == 0)
				out.write(msg);
			else
				out.write(room.getValues());

			if (version == 1)
				out.write(msg);
			else
				out.write(rolePreset.getValues());

			// Position 2 is always written as zero.
			out.write(0x0);

			byte b1, b2;
			// For a group change msg carries the group number and a flag byte; a non-zero flag
			// sets bit 3. For msg 2 and 1 the nibble is 0x0A, written below as 0xA0.
			if (version == bytesToUnsignedShort((byte)3, (byte)0)) {
				b1 = msg[0];
				if (msg[1] != 0)
					b1 |= 8;
			} else {
				b1 = volumeGroup.getSelectedByte();
				// The only caller, onValueChanged through buildCommand, passes sequence 0.
				if (volumeGroup.getFlag(sequence))
					b1 |= 8;
			}
			if (version == bytesToUnsignedShort((byte)3, (byte)2)) {
				b2 = msg[0];
				if (msg[1] != 0)
					b2 |= 8;
			} else {
				b2 = phaseGroup.getSelectedByte();
				if (phaseGroup.getFlag(sequence))
					b2 |= 8;
			}

			// write keeps only the low eight bits, so the group nibble lands in the high half of
			// the byte, where updateGroupLevels takes it back out with >> 4.
			out.write(b1 << 4);
			out.write(b2 << 4);

			// Six zero bytes fill positions 5 to 10 so that, with one-byte fields, the IP settings
			// byte lands at 11 as parseStatus26 reads it.
			for (int i = 0; i < 6; i++)
				out.write(0x0);

			if (version == 4)
				out.write(msg);
			else
				out.write(ipSettings.getValues());

			if (version == 5)
				out.write(msg);
			else
				out.write(powerOverEthernet.getValues());

			byte[] nick = version == 6 ? msg : nickname.getValues();
			if (nick == null)
				nick = "".getBytes();
			// Pads with zeros or truncates to 13 bytes and forces a terminator in the last one; a
			// null name becomes 13 zero bytes.
			nick = Arrays.copyOf(nick, 13);
			nick[12] = 0;
			out.write(nick);
		} catch (IOException e) { e.printStackTrace(); }

		try {
			out.close();
		} catch (IOException e) { e.printStackTrace(); }
		return out.toByteArray();
	}
	
	private int parseStatus48(int offset, byte[] msg) {
		int size = msg != null? msg.length: 0;		
		// Requires exactly 0x30 = 48 bytes; the first 26 follow parseStatus26, byte 26 adds the
		// power-off command, and bytes 27 to 47 are not read.
		if (size != 0x30) return Integer.MIN_VALUE;
		int update = 0;

		if (updateRoom(msg[0]))
			update = 5;
		if (updateRolePreset(msg[1])) 
			update = 7;
		if (checkUnsupported(offset, msg[2]))
			update |= 0xd;
		if (updateGroupLevels(offset, Arrays.copyOfRange(msg, 3, 11)))
			update |= 0xd;
		if (updateIpSettings(msg[11]))
			update |= 5;
		if (updatePowerOverEthernet(msg[12]))
			update |= 5;
		if (updateNickname(Arrays.copyOfRange(msg, 13, 26)))
			update |= 0x15;
		if (updatePowerOffCommand(msg[26]))
			update |= 5;
		return update;
	}
	
	private byte[] buildPacketV2(int sequence, int version, byte[] msg) {
		// Identical to buildPacket up to the nickname, then appends the power-off command as byte
		// 26, where parseStatus48 reads it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (version == 0)
				out.write(msg);
			else
				out.write(room.getValues());

			if (version == 1)
				out.write(msg);
			else
				out.write(rolePreset.getValues());

			out.write(0x0);

			byte b1, b2;
			if (version == bytesToUnsignedShort((byte)3, (byte)0)) {
				b1 = msg[0];
				if (msg[1] != 0)
					b1 |= 8;
			} else {
				b1 = volumeGroup.getSelectedByte();
				if (volumeGroup.getFlag(sequence))
					b1 |= 8;
			}
			if (version == bytesToUnsignedShort((byte)3, (byte)2)) {
				b2 = msg[0];
				if (msg[1] != 0)
					b2 |= 8;
			} else {
				b2 = phaseGroup.getSelectedByte();
				if (phaseGroup.getFlag(sequence))
					b2 |= 8;
			}

			out.write(b1 << 4);
			out.write(b2 << 4);

			for (int i = 0; i < 6; i++)
				out.write(0x0);

			if (version == 4)
				out.write(msg);
			else
				out.write(ipSettings.getValues());

			if (version == 5)
				out.write(msg);
			else
				out.write(powerOverEthernet.getValues());

			byte[] nick = version == 6 ? msg : nickname.getValues();
			if (nick == null)
				nick = "".getBytes();
			nick = Arrays.copyOf(nick, 13);
			nick[12] = 0;
			out.write(nick);
			if (version == 7)
				out.write(msg);
			else
				out.write(powerOffCommand.getValues());
		} catch (IOException e) { e.printStackTrace(); }

		try {
			out.close();
		} catch (IOException e) { e.printStackTrace(); }
		return out.toByteArray();
	}
	
	private boolean updateGroupLevels(int offset, byte[] values) {
		// Each of the first two bytes holds a group nibble in its high half, as buildPacket packs
		// it; the single | evaluates the phase group even when the volume group already changed.
		boolean updated = false;
		int l = values != null? values.length: 0;
		if (l > 0)
			updated = volumeGroup.applyPackedFlags(offset, (byte)(values[0] >> 4));
		if (l > 1)
			return phaseGroup.applyPackedFlags(offset, (byte)(values[1] >> 4)) | updated;
		return updated;
	}
	
	private boolean updateIpSettings(byte value) {
		return ipSettings.setValue(value);
	}
	
	private boolean updateNickname(byte[] nameBytes) {
		// Decodes US-ASCII up to the first zero byte or the end of the array; null or empty input
		// gives an empty name, and setText decides whether anything changed.
		String name = "";
		if ((nameBytes != null) && (nameBytes.length > 0)) {
			int i;
			for(i = 0; i < nameBytes.length; i++)
				if (nameBytes[i] == (byte)0)
					break;
			name = new String(nameBytes, 0, i, Charset.forName("US-ASCII"));
			if (name.length() <= 0)
				name = "";
		}
		return nickname.setText(name);
	}
	
	private boolean updatePowerOffCommand(byte value) {
		return powerOffCommand.selectValue(value);
	}
	
	private boolean updateRolePreset(byte value) {
		return rolePreset.selectValue(value);
	}
	
	private boolean checkUnsupported(int offset, int value) {
		return false;
	}
	
	private boolean updateRoom(byte value) {
		return room.selectValue(value);
	}
	
	// Settings shown per section; the layout depends on the model
	private Object[][] buildSettingsTable() {
		// Rows follow the order of getSectionNames. Model 258 shows the three-option display mode,
		// the alternate colour objects and brightness levels, and has no power-off entry; 259
		// shows the dimmer seek bars and two colours; any other model, including an unset one,
		// also gets the DSD and PCM formats and four colours.
		Object[][] groups;
		if (model == 258) {
			groups = new Object[][] {
				new Object[] { muteSetting, phaseSetting, clockSourceSetting, discLayerSetting,
						dacFilterSetting, dacPhaseSetting },
				
				new Object[] { timeInfoSetting, displayModeSetting2, brightnessFlagSetting, pcmSetting,
						colorSetting2, brightnessLevelSetting, unnamedSetting, colorSetting3,
						brightnessLevelSetting2 },
				
				new Object[] { digitalOut0, aesLrOut, coaxialLrOut, opticalLrOut,
						digitalOut5, digitalOut6, coaxialLsRsOut, opticalLsRsOut, 
						chLinkCSubOut, aesCSubOut, coaxialCSubOut, opticalCSubOut },
				
				new Object[] { shortcutSettings[2], shortcutSettings[3],
						shortcutSettings[4], shortcutSettings[5], 
						shortcutSettings[6], shortcutSettings[7] },
				
				new Object[] { firmwareVersion, synchroFunction, ethernetControl,
						slot1, slot2, slot3, slot4 },
				
				new Object[] { macAddress, ipAddress, ipSettings, nickname,
						rolePreset, room, powerOverEthernet, groupFunctions,
						volumeGroup, phaseGroup }
			};
		} else if (model == 259) {
			groups = new Object[][] {
				new Object[] { muteSetting, phaseSetting, clockSourceSetting, discLayerSetting,
						dacFilterSetting, dacPhaseSetting },
				
				new Object[] { timeInfoSetting, displayModeSetting, brightnessFlagSetting, brightnessSetting,
						normalDimmerSetting, dimmedSetting, colorHeader, pcmColorSetting,
						pcmColorSetting2 },
				
				new Object[] { digitalOut0, aesLrOut, coaxialLrOut, opticalLrOut,
						digitalOut5, digitalOut6, coaxialLsRsOut, opticalLsRsOut, 
						chLinkCSubOut, aesCSubOut, coaxialCSubOut, opticalCSubOut },
				
				new Object[] { shortcutSettings[2], shortcutSettings[3],
						shortcutSettings[4], shortcutSettings[5], 
						shortcutSettings[6], shortcutSettings[7] },
				
				new Object[] { firmwareVersion, synchroFunction, ethernetControl,
						slot1, slot2, slot3, slot4 },
				
				new Object[] { macAddress, ipAddress, ipSettings, nickname,
						rolePreset, room, powerOverEthernet, powerOffCommand, groupFunctions,
						volumeGroup, phaseGroup }
			};
		} else {
			groups = new Object[][] {
				new Object[] { muteSetting, phaseSetting, clockSourceSetting, discLayerSetting,
						dacFilterSetting, dacPhaseSetting, dsdFormatSetting,
						pcmFormatSetting },
				
				new Object[] { timeInfoSetting, displayModeSetting, brightnessFlagSetting, brightnessSetting,
						normalDimmerSetting, dimmedSetting, colorHeader, pcmColorSetting,
						pcmColorSetting3, pcmColorSetting4, pcmColorSetting2 },
				
				new Object[] { digitalOut0, aesLrOut, coaxialLrOut, opticalLrOut,
						digitalOut5, digitalOut6, coaxialLsRsOut, opticalLsRsOut, 
						chLinkCSubOut, aesCSubOut, coaxialCSubOut, opticalCSubOut },
				
				new Object[] { shortcutSettings[2], shortcutSettings[3],
						shortcutSettings[4], shortcutSettings[5], 
						shortcutSettings[6], shortcutSettings[7] },
				
				new Object[] { firmwareVersion, synchroFunction, ethernetControl,
						slot1, slot2, slot3, slot4 },
				
				new Object[] { macAddress, ipAddress, ipSettings, nickname,
						rolePreset, room, powerOverEthernet, powerOffCommand, groupFunctions,
						volumeGroup, phaseGroup }
			};
		}
		return groups;
	}
	
	private boolean updatePowerOverEthernet(byte value) {
		return powerOverEthernet.selectValue(value);
	}
	
	private int getSectionCount() {
		// Six, matching the six rows of every table built by buildSettingsTable.
		return getSectionNames().length;
	}
	
	private String[] getSectionNames() {
		return new String[] { "Audio", "Display", "Digital outputs", "Shortcuts",
			"Installed options", "Network"};
	}
	
	private boolean updatePhasePolarity(byte value) {
		// Same scheme as updateMuteAndInvert: the low nibble selects the phase choice and bit 6
		// goes to secondInverted, and a change in either one reports true.
		boolean orig = phaseSetting.getValue() == 1;
		boolean update = false;
		
		phaseSetting.selectValue((byte) (value & 0xf));
		update |= orig != (phaseSetting.getValue() == 1);
		
		boolean newValue = (value & 0x40) != 0;
		if (secondInverted != newValue) update = true;
		
		secondInverted = newValue;
		
		return update;
	}
	
	public static SparseArray getLayerNames(DeviceSettings3 settings) {
		// Static accessor so that the anonymous option list in the constructor can reach the
		// labels of the instance.
		return settings.layerNames;
	}
	
	private boolean updateMode(byte value) {
		// Out-of-range values are ignored without touching mode.
		if ((value < 0) || (value > 1))
			return false;
		boolean updated = mode != value;
		mode = value;
		return updated;
	}
	
	private boolean updateModel(int value) {
		boolean difference = model != value;
		model = value;
		return difference;
	}
	
	private boolean updateShortcut(byte index, byte value) {
		// Guards the array, since case 96 passes an index taken straight from the payload.
		if ((index < 2) || (index > 7))
			return false;
		byte orig = shortcutSettings[index].getValue();
		updateShortcutValue(shortcutSettings[index], value);
		return orig != shortcutSettings[index].getValue();
	}
	
	public static int getModel(DeviceSettings3 settings) {
		return settings.model;
	}
	
	private boolean updateShortcuts(byte[] values) {
		// Works from index 7 down to 2 so that the lower shortcuts decide visibility last. With
		// values 5, 0, 7 at indices 2, 3, 4, index 3 first hides 4 to 7, then index 2 shows 3,
		// finds its value 0 and stops, leaving 2 and 3 visible. The array must hold at least eight
		// bytes.
		boolean updated = false;
		for (byte i = 7; i >= 2; i--)
			updated |= updateShortcut(i, values[i]);
		return updated;
	}
	
	public static boolean isEthernetControlSlot(DeviceSettings3 settings, byte value) {
		return settings.matchesEthernetSlot(value);
	}
	
	// Frame carried after the model word in a notification (models 258 to 260)
	private int parseExtendedFrame(int target, byte[] msg) {
		// Layout after the model word: 0 to 4 group block, 5 to 6 volume with flags, 7 mute, 8
		// phase, 9 to 10 mode bits, 11 to 13 display flags, 14 to 16 selector and offset, 17
		// channel config, 18 display bits, 19 channel sub-mode.
		int size = msg != null? msg.length: 0;		
		int update = checkUnsupported(1, target) ? 13 : 0;
		// Assigned rather than ORed, but this is the first contribution after the starting value.
		if (size > 0 && updateGroupLevels(1, Arrays.copyOfRange(msg, 0, 5)))
			update = 13;
		if (size >= 7 && updateVolume(bytesToUnsignedShort(msg[5], msg[6]), true))
			update |= 0x104;
		if (size >= 8 && updateMuteAndInvert(msg[7]))
			update |= 0x205;
		if (size >= 9 && updatePhasePolarity(msg[8])) 
			update |= 0x805;
		
		if (size >= 11 && updateFlagsFromBits(bytesToUnsignedShort(msg[9], msg[10])))
			update |= 4;
		
		if (size >= 14 && updateDisplayFlags(Arrays.copyOfRange(msg, 11, 14)))
			update |= 4;
		if (size >= 17 && updateSelector(Arrays.copyOfRange(msg, 14, 17)))
			update |= 4;
		if (size >= 19 && updateDisplayBits(msg[18]))
			update |= 5;
		
		// The sub-mode byte is optional; an 18- or 19-byte frame still decodes the channel config,
		// with a sub-mode of 0.
		byte mode1Bits = size >= 20 ? msg[19] : 0;
		if (size >= 18 && updateChannelConfig(msg[17], mode1Bits))
			return update | 4;
		return update;
	}
	
	private boolean updateTimeInfo(byte value) { 
		return timeInfoSetting.selectValue(value);
	}
	
	private boolean updateSelector(byte[] msg) {
		boolean update = false;
		// Fewer than three bytes leave both fields unchanged and report no change.
		int l = msg.length;

		if (l >= 3) {
			// Only the low two bits count; the next two bytes are read as a signed 16-bit offset.
			int newValue = msg[0] & 0x3;
			update |= selector != newValue;

			selector = newValue;

			newValue = bytesToShort(msg[1], msg[2]);
			update |= offset != newValue;

			offset = newValue;
		}

		return update;
	}
	
	private boolean updateDisplayFlags(byte[] msg) {
		boolean update = false;
		int l = msg.length;

		if (l >= 3) {
			// Byte 0 packs mode1 in bits 0 to 1, mode2 in bits 2 to 3 and highFlag in bit 7; for
			// example 0x86 gives mode1 2, mode2 1 and highFlag true. Bytes 1 and 2 go unmasked
			// into rawValue1 and rawValue2.
			int newValue = msg[0] & 0x3;
			update |= mode1 != newValue;

			mode1 = newValue;

			newValue = (msg[0] & 0x80) == 0x80 ? 1 : 0;
			update |= highFlag != (newValue != 0);

			highFlag = newValue != 0;

			newValue = (msg[0] >> 2) & 0x3;
			update |= mode2 != newValue;

			mode2 = newValue;

			newValue = (msg[2] & 0xff);
			update |= rawValue2 != newValue;

			rawValue2 = newValue;

			newValue = (msg[1] & 0xff);
			update |= rawValue1 != newValue;

			rawValue1 = newValue;
		}

		return update;
	}
	
	// True if an installed slot has the given function; -1 matches any analog output
	private boolean hasSlotFunction(byte value) {
		// Only the four option slots are scanned, and a slot replaced by -3 matches neither an
		// exact value nor the analog range 4 to 8.
		for (int i = 2; i <= 5; i++) {
			byte f = slots[i].getValue();
			if (f == value)
				return true;
			if ((value == -1) && ((f == 4) || (f == 5) || (f == 6) || (f == 7) || (f == 8)))
				return true;
		}
		return false;
	}
	
	private boolean updateVolume(int bits, boolean withFlags) {
		boolean update = false;
		// Callers that pass false, such as command 19, leave both flag bits as they were.
		if (withFlags) {
			boolean newValue = (bits & 0x8000) != 0;
			update |= upperFlag != newValue;
			
			upperFlag = newValue;
			
			newValue = (bits & 0x4000) != 0;
			update |= lowerFlag != newValue;
			
			lowerFlag = newValue;
		}
		// The low ten bits count half-decibel steps from -100 dB, clamped to -96 to -3. A raw 150
		// gives 75 - 100 = -25 dB, 0 gives -100 and becomes -96, and 1023 gives 411.5 and becomes
		// -3.
		int value = bits & 0x3ff;
		float volume = Math.min(-3.0f, Math.max(-96.0f, value / 2.0f - 100.0f));
		
		update |= volumeDb != volume;
		
		volumeDb = volume;
		return update;
	}
	
	// Applies a shortcut value; shortcuts after it are hidden when it is "None"
	private boolean updateShortcutValue(Setting setting, byte chosen) {
		// Applies the value to the matching shortcut and then adjusts only the shortcuts after it:
		// a "None" hides all of them; otherwise they are shown up to and including the first one
		// that is itself "None", so one empty shortcut stays visible for the next choice.
		boolean updated = false;
		for (int i = 2; i <= 7; i++) {
			ChoiceSetting setting2 = shortcutSettings[i];
			if (setting2 != null) {
				if (setting2.equals(setting)) {
					setting.updateFrom(new byte[] { chosen });
					updated = true;
					continue;
				}
				if (updated) {
					if (chosen == 0x0) {
						setting2.setVisible(false);
					} else {
						setting2.setVisible(true);
						if (setting2.getValues()[0] == (byte)0)
							break;
					}
				}
			}
		}
		return updated;
	}
	
	private boolean refreshOptions(int section) {
		// Only section 2 does any work; any other section number leaves options unchanged, and the
		// method returns false either way.
		if (section == 2) {
			if (isFirmwareAtLeast1280()) {
				digitalOut0.setName("");
				digitalOut5.setName("");
				chLinkCSubOut.setName("");
			}
			// The shortcut choices are rebuilt from the features this device reports, which is why
			// the slots must already be updated.
			FeatureList deviceFeatures = new FeatureList(this);
			for (int i = 2; i <= 7; i++) {
				shortcutSettings[i].setOptions(deviceFeatures);
			}
			ArrayList<Pair<Object, Byte>> powerOverEthernetOptions = new ArrayList<Pair<Object, Byte>>() {{
				add(new Pair<Object, Byte>("", (byte) 0));
				add(new Pair<Object, Byte>("If Power-over-Ethernet", (byte) 1));
				
				// "Yes" is offered only when the ethernet slot holds value 5.
				if (isEthernetControlSlot(DeviceSettings3.this, (byte)5)) {
					add(new Pair<Object, Byte>("Yes", (byte) 2));
				}
			}};
			powerOverEthernet.setOptions(powerOverEthernetOptions);
			ArrayList<Pair<Object,Byte>> rolePresetOptions = new ArrayList<Pair<Object, Byte>>() {{
				add(new Pair<Object, Byte>("Online", (byte) 3));
				if (getModel(DeviceSettings3.this) > 258) {
					add(new Pair<Object, Byte>("Custom", (byte) 4));
				}				
			}};
			rolePreset.setOptions(rolePresetOptions);
		}
		return false;
	}
	
	// Shows or hides settings depending on firmware, installed slots and role preset
	private boolean updateAllSettings() {
		// Visibility depends on firmware, slots and role preset. parseMessage calls this only when
		// both low update bits are set and status is 2, so it follows slot or shortcut changes
		// once the device is fully read.
		boolean updated = false;
		
		updated |= pcmColorSetting3.setVisible(isFirmwareAtLeast1284());
		updated |= pcmColorSetting4.setVisible(isFirmwareAtLeast1284());
		updated |= dsdFormatSetting.setVisible(isFirmwareAtLeast1284());
		updated |= pcmFormatSetting.setVisible(isFirmwareAtLeast1284());
		updated |= clockSourceSetting.setVisible(isSyncIoSlot());
		// -1 asks for any analog output slot (values 4 to 8), which is the condition for showing
		// the DAC and analog output settings.
		updated |= dacFilterSetting.setVisible(hasSlotFunction((byte) -1));
		updated |= dacPhaseSetting.setVisible(hasSlotFunction((byte) -1));
		updated |= analogOutSetting.setVisible(hasSlotFunction((byte) -1));
		// Each group of four toggles appears when a slot provides that output in either form: 1 or
		// 9 for L/R, 2 or 10 for Ls/Rs, 3 or 11 for C/Sub.
		updated |= digitalOut0.setVisible(hasSlotOfType((byte) 1) 
				|| hasSlotOfType((byte) 9));
		updated |= aesLrOut.setVisible(hasSlotOfType((byte) 1) 
				|| hasSlotOfType((byte) 9));
		updated |= coaxialLrOut.setVisible(hasSlotOfType((byte) 1) 
				|| hasSlotOfType((byte) 9));
		updated |= opticalLrOut.setVisible(hasSlotOfType((byte) 1) 
				|| hasSlotOfType((byte) 9));
		
		updated |= digitalOut5.setVisible(hasSlotOfType((byte) 2) 
				|| hasSlotOfType((byte) 10));
		updated |= digitalOut6.setVisible(hasSlotOfType((byte) 2) 
				|| hasSlotOfType((byte) 10));
		updated |= coaxialLsRsOut.setVisible(hasSlotOfType((byte) 2) 
				|| hasSlotOfType((byte) 10));
		updated |= opticalLsRsOut.setVisible(hasSlotOfType((byte) 2) 
				|| hasSlotOfType((byte) 10));
		
		updated |= chLinkCSubOut.setVisible(hasSlotOfType((byte) 3) 
				|| hasSlotOfType((byte) 11));
		updated |= aesCSubOut.setVisible(hasSlotOfType((byte) 3) 
				|| hasSlotOfType((byte) 11));
		updated |= coaxialCSubOut.setVisible(hasSlotOfType((byte) 3) 
				|| hasSlotOfType((byte) 11));
		updated |= opticalCSubOut.setVisible(hasSlotOfType((byte) 3) 
				|| hasSlotOfType((byte) 11));
		updated |= ipSettings.setVisible(matchesEthernetSlot((byte) 5));
		
		// Role preset 4 shows the group header and the volume group; the phase group stays hidden
		// in both branches.
		if (rolePreset.getValue() == 4) {
			updated |= volumeGroup.setVisible(true);
			updated |= phaseGroup.setVisible(false);
			updated |= groupFunctions.setVisible(true);
		} else {
			updated |= volumeGroup.setVisible(false);
			updated |= phaseGroup.setVisible(false);
			updated |= groupFunctions.setVisible(false);
		}
		
		return updated;
	}
	
	// True if an installed slot has the given output; -1 matches any digital output
	private boolean hasSlotOfType(byte value) {
		for (int i = 2; i <= 5; i++) {
			byte f = slots[i].getValue();
			if (f == value)
				return true;
			// With -1, any digital output matches, standard 1 to 3 or HD 9 to 11.
			boolean a = ((f >= 1) && (f <= 3));
			boolean b = ((f >= 9) && (f <= 11));
			if ((value == -1) && (a || b))
				return true;
		}
		return false;
	}

	private boolean matchesEthernetSlot(byte value) {
		byte f = ethernetControl.getValue();
		if (f == value)
			return true;
		// With -1, either ethernet value 5 or 6 matches.
		return value == -1 && (f == 0x5 || f == 0x6);
	}
	
	private void sendCommand(int id, byte[] msg) {
		// Every outgoing command uses channel 2 and this object as the source; without a listener
		// the command is dropped.
		if (listener != null)
			listener.onData(2, this, id, msg);
	}
	
	// Stores the installed slots; outputs not supported by the firmware are marked unsupported
	private boolean updateSlots(byte[] values) {
		boolean updated = false;
		// Bytes are taken in slots order, so a shorter array updates only the leading entries.
		int l = values.length;
		if (l > 0)
			updated = synchroFunction.setValue(values[0]);
		if (l > 1)
			updated |= ethernetControl.setValue(values[1]);
		if (l > 2)
			updated |= slot1.setValue(values[2]);
		if (l > 3)
			updated |= slot2.setValue(values[3]);
		if (l > 4)
			updated |= slot3.setValue(values[4]);
		if (l > 5)
			updated |= slot4.setValue(values[5]);
		for (int i = 2; i <= 5; i++) {
			byte f = slots[i].getValue();
			
			// Before firmware 1280, HD outputs 9 to 11 become -3 ("Unsupported"); from 1280 on,
			// the standard outputs 1 to 3 do. This relies on isReadyFrame having stored the
			// firmware from the same frame first.
			if (!isFirmwareAtLeast1280()) {
				if ((f < 9) || (f > 11))
					continue;
				updated |= slots[i].setValue((byte) -3);
			} else {
				if ((f < 1) || (f > 3))
					continue;
				updated |= slots[i].setValue((byte) -3);
			}
		}
		return updated;
	}
	
	private boolean updateChannelSetting(byte id, int value, int value2) {
		// value2 of 1 or more reconfigures the dimmer range through setRange before the value is
		// set; callers pass -1 to leave the range alone. Ids other than 0, 1, 3 and 4 change
		// nothing.
		switch (id) {
		case 0:
			return brightnessLevelSetting.setValue(value);
		case 1:
			return brightnessLevelSetting2.setValue(value);
		case 3:
			if (value2 >= 1)
				normalDimmerSetting.setRange(1, value2, value2);
			return normalDimmerSetting.setValue(value);
		case 4:
			if (value2 >= 1)
				dimmedSetting.setRange(1, value2, value2);
			return dimmedSetting.setValue(value);
		}
		return false;
	}
	
	private boolean updateDisplayBits(byte value) {
		// Bits 0 to 4 hold index, bits 5 to 6 the clock source and bit 7 enabled; for example 0xA3
		// gives index 3, clock source 1 and enabled true.
		int newValue = value & 0x1f;
		boolean difference = index != newValue;
		index = newValue;
		
		difference = updateClockSource((byte) ((value >> 5) & 0x3)) | difference;
		
		boolean newFlag = (value & 0x80) != 0;
		difference |= enabled != newFlag;
		
		enabled = newFlag;
		return difference;
	}
	
	private boolean updateClockSource(byte value) {
		return clockSourceSetting.selectValue(value);
	}
	
	private boolean updateOutputRoute(byte id, byte[] data) {
		// Routes 0 and 1 feed both colour objects that share a header and, when a fifth byte is
		// present, pass it as a brightness level; routes 3 and 4 carry colour only. Other ids
		// report no change.
		int size = data.length;
		boolean updated;
		switch (id) {
		case 0:
			updated = pcmColorSetting.updateFrom(Arrays.copyOfRange(data, 0, size));
			updated = colorSetting2.updateFrom(Arrays.copyOfRange(data, 0, size)) | updated;
			if (size > 4)
				return updateChannelSetting(id, data[4], -1) | updated;
			return updated;
		case 1:
			updated = pcmColorSetting2.updateFrom(Arrays.copyOfRange(data, 0, size));
			updated = colorSetting3.updateFrom(Arrays.copyOfRange(data, 0, size)) | updated;
			if (size > 4)
				return updateChannelSetting(id, data[4], -1) | updated;
			return updated;
		case 3:
			return pcmColorSetting3.updateFrom(Arrays.copyOfRange(data, 0, size));
		case 4:
			return pcmColorSetting4.updateFrom(Arrays.copyOfRange(data, 0, size));
		}
		return false;
	}
	
	private int parseStatusFrame(byte[] msg) {
		// Fewer than two bytes, or a model with no matching decoder such as 256 or the unset -1,
		// returns Integer.MIN_VALUE, which parseMessage logs.
		int size = msg != null? msg.length: 0;		
		if (size < 2) return Integer.MIN_VALUE;
		bytesToUnsignedShort(msg[0], msg[1]);
		if (model == 257)
			return parseStatus59(msg);
		else if (model == 258)
			return parseExtendedStatus(msg);
		else if (model == 259)
			return parseLongStatus(msg);
		else if (model == 260)
			return parseVariableStatus(msg);
		return Integer.MIN_VALUE;
	}
	
	// 59-byte status frame (model 257)
	private int parseStatus59(byte[] msg) {
		// Same offsets as the 68-byte frame up to the nickname at 46 to 58, without the trailing
		// group bytes.
		int size = msg != null? msg.length: 0;		
		if (size != 0x3b) return Integer.MIN_VALUE;
		
		int update = isReadyFrame(bytesToUnsignedShort(msg[0], msg[1])) ? 1 : 0;

		if (updateSlots(Arrays.copyOfRange(msg, 6, 12)))
			update = 1671;

		if (update != 0)
			refreshOptions(2);

		if (updateMode(msg[12]))
			update |= 4;

		if (isDacFilter(msg[15]))
			update |= 1;

		if (updateDacPhase(msg[16]))
			update |= 1;

		if (isAnalogOut(msg[18]))
			update |= 0x81;

		if (updateDigitalOutputs(bytesToUnsignedShort(msg[19], msg[20])))
			update |= 1;

		if (updateDiscLayer(msg[21]))
			update |= 1;

		if (updateTimeInfo(msg[22]))
			update |= 1;

		update |= getDisplayFlag(msg[23]);
		
		if (updateBrightnessFlag(msg[24]))
			update |= 1;

		if (updateOutputRoute((byte) 0, Arrays.copyOfRange(msg, 25, 30)))
			update |= 1;

		if (updateOutputRoute((byte) 1, Arrays.copyOfRange(msg, 30, 35)))
			update |= 1;

		if (updateShortcuts(Arrays.copyOfRange(msg, 35, 43)))
			update |= 3;

		if (updateRolePreset(msg[43]))
			update |= 5;

		if (updateIpSettings(msg[44]))
			update |= 5;

		if (updatePowerOverEthernet(msg[45]))
			update |= 5;

		if (updateNickname(Arrays.copyOfRange(msg, 46, 59)))
			update |= 0x15;

		return update;
	}
	
	@Override
	public boolean isActive() {
		// True once an announcement has arrived, whether or not a status frame has followed.
		return status == 1 || status == 2;
	}
	
	@Override
	public boolean hasFlagSet() {
		// Bit 0 of flags means an extended frame has been decoded, the same gate parseMessage
		// applies to non-zero ids.
		return (flags & 1) != 0;
	}
	
	@Override
	public void onStop() {
		// Command 17 with 3; the pause, resume and disconnect hooks send the same id with 1, 2 and
		// 0.
		sendCommand(17, new byte[] {3});
	}
	
	@Override
	public void onDisconnect() {
		sendCommand(17, new byte[] {0});
	}
	
	public int getSelectedCount() {
		return selectedCount;
	}
	
	@Override
	public String getIdentifier() {
		return (String)macAddress.getSelectedObject();
	}
	
	public final boolean updateDacPhase(byte value) {
		return dacPhaseSetting.selectValue(value);
	}
	
	@Override
	public boolean clearState() {
		// Puts flags back to Integer.MIN_VALUE so the next id-0 packet initialises them again, and
		// reports true only if a session had started.
		boolean changed = status != 0;
		status = 0;
		flags = Integer.MIN_VALUE;
		lastSequence = -1;
		ready = false;
		return changed;
	}
	
	public Boolean getEnabled() {
		return enabled;
	}
	
	public final boolean updateDiscLayer(byte value) {
		return discLayerSetting.selectValue(value);
	}
	
	public String[] getSelectedLayerNames() {
		// Converts the leading non-zero output codes through layerNames, for example codes 2 and 3
		// give "SACD stereo" and "CD stereo"; null when none is listed.
		if (selectedCount > 0) {
			String[] names = new String[selectedCount];
			for (int i = 0; i < selectedCount; i++)
				names[i] = (String) layerNames.get(selectedOutputs[i]);
			return names;
		}
		return null;
	}
	
	public boolean isInternalClock() {
		return clockSourceSetting.getValue() == 0;
	}
	
	// Digital output toggles packed as three nibbles: L/R, Ls/Rs, C/Sub
	public final boolean updateDigitalOutputs(int bits) {
		boolean updated = false;
		// Each nibble maps bit 3 to bit 0 onto its four toggles in declaration order. For 0x0215:
		// nibble 5 sets the AES and optical L/R toggles, nibble 1 the optical Ls/Rs toggle and
		// nibble 2 the coaxial C/Sub toggle.
		int bits2 = bits & 0xf;
		updated |= digitalOut0.selectValue((byte)((bits2 >> 3) & 0x1));
		updated |= aesLrOut.selectValue((byte)((bits2 >> 2) & 0x1));
		updated |= coaxialLrOut.selectValue((byte)((bits2 >> 1) & 0x1));
		updated |= opticalLrOut.selectValue((byte)(bits & 0x1));
		
		bits2 = (bits >> 4) & 0xf;
		updated |= digitalOut5.selectValue((byte)((bits2 >> 3) & 0x1));
		updated |= digitalOut6.selectValue((byte)((bits2 >> 2) & 0x1));
		updated |= coaxialLsRsOut.selectValue((byte)((bits2 >> 1) & 0x1));
		updated |= opticalLsRsOut.selectValue((byte)((bits2) & 0x1));
		
		bits2 = (bits >> 8) & 0xf;
		updated |= chLinkCSubOut.selectValue((byte)((bits2 >> 3) & 0x1));
		updated |= aesCSubOut.selectValue((byte)((bits2 >> 2) & 0x1));
		updated |= coaxialCSubOut.selectValue((byte)((bits2 >> 1) & 0x1));
		updated |= opticalCSubOut.selectValue((byte)((bits2) & 0x1));
		return updated;
	}
	
	@Override
	public boolean refreshTimestamp() {
		lastActivity = new Date();
		return true;
	}
	
	@Override
	public boolean isFlagged() {
		return false;
	}
	
	@Override
	public void applyPacket(DataListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void setInvertedPhase(boolean value) {
		// Maps true to wire value 1 ("Out of phase").
		phaseSetting.chooseValue(value ? (byte) 1 : (byte) 0);
	}
	
	@Override
	public Boolean getInvertedPhase() {
		return phaseSetting.getValue() == 0x1;
	}
	
	public final boolean updateChannelConfig(byte mode0, byte mode1) {
		boolean updated = false;
		// Index and count restart on every call and are not part of the change result.
		selectedIndex = -1;
		selectedCount = 0;
		// The low two bits of mode0 give channelMode; 0 clears the whole output list and sub-mode.
		int newValue = mode0 & 0x3;
		updated |= channelMode != newValue;
		channelMode = newValue;

		if (newValue == 0) {
			selectedOutputs[0] = selectedOutputs[1] = selectedOutputs[2] = 0;
			subMode = 0;
			return updated;
		}

		newValue = mode1 & 0x7;
		updated |= subMode != newValue; 
		subMode = newValue;
		// Up to three two-bit output codes follow in bits 2 to 3, 4 to 5 and 6 to 7; the first
		// zero ends the list and zeroes the rest. For mode0 0x1A: channelMode 2, outputs 2 and 1,
		// count 2, selectedIndex 0 because the first output equals channelMode.
		newValue = (mode0 >> 2) & 0x3;
		updated |= selectedOutputs[0] != newValue;
		selectedOutputs[0] = newValue;
		if (newValue != 0) {
			selectedCount++;
			if (newValue == channelMode) {
				selectedIndex = 0;
			}

			newValue = (mode0 >> 4) & 0x3;
			updated |= selectedOutputs[1] != newValue;
			selectedOutputs[1] = newValue;
			if (newValue != 0) {
				selectedCount++;
				if (newValue == channelMode) {
					selectedIndex = 1;
				}

				newValue = (mode0 >> 6) & 0x3;
				updated |= selectedOutputs[2] != newValue;
				selectedOutputs[2] = newValue;
				if (newValue != 0) {
					selectedCount++;
					if (newValue == channelMode) {
						selectedIndex = 2;
					}
				}
			} else {
				selectedOutputs[2] = 0;
			}
		} else {
			selectedOutputs[1] = selectedOutputs[2] = 0;
		}

		return updated;
	}
	
	@Override
	public boolean isMarked() {
		return busy;
	}
	
	@Override
	public InetAddress getInetAddress() {
		return (InetAddress)ipAddress.getSelectedObject();
	}
	
	@Override
	public void onPause() {
		sendCommand(17, new byte[] {1});
	}
	
	@Override
	public void setMarked(boolean flag) {
		busy = flag;
	}

	@Override
	public Pair parseMessage(final Packet packet, final int activeId) {
		// A null result tells the caller the packet was ignored, while a Pair with update 0 means
		// it was accepted without a visible change.
		if (packet == null)
			return null;
		int id = packet.getCmd();
		byte msg[] = packet.getPayload();
		int size = msg != null? msg.length: 0;
		
		// Shortcuts for the first three payload bytes, each 0 when the payload is shorter.
		byte
			code = size > 0? msg[0]: 0, 
			value2 = size > 1? msg[1]: 0, 
			value = size > 2? msg[2]: 0;
		
		// Non-zero ids are dropped until a session is active and an extended frame has set bit 0.
		// The first id-0 packet turns the unset marker into 0, and a patch byte other than 0x20
		// sets bit 1 (isPatchMismatch).
		if (id != 0) {
			if (!isActive()) return null;
			if ((flags & 1) == 0)
				return null;
			if (packet.getPatch() != 0x20) 
				flags |= 2;
		} else if (flags == Integer.MIN_VALUE) {
			flags = 0;
			if (packet.getPatch() != 0x20) 
				flags |= 2;
		}
		
		int update = 0;
		// While activeId is 1, status frames, volume reports and command 17 with code 1 are not
		// applied.
		boolean selected = activeId == 1;
		int delay = -1;
		
		switch (id) {
		case 0:
			// The target byte works as an 8-bit sequence number: a difference above 127 modulo 256
			// counts as older and is dropped. With last 250, target 3 gives 9 and is accepted;
			// target 200 gives 206 and is dropped.
			if ((lastSequence != -1) && 
					(((packet.getTarget() - lastSequence) & 0xff) > 0x7f))
				return null;
			lastSequence = packet.getTarget();
			update = setAddress(packet.getAddress()) ? 1 : 0;
			room.selectValue((byte) packet.getSequence());

			// The model is the first two payload bytes, or -1 when the payload is shorter.
			if (updateModel(size >= 2 ? bytesToUnsignedShort(msg[0], msg[1]) : -1))
				refreshOptions(1);
			// Models 256 and 257 leave bit 0 as it is; 258 to 260 set it once a frame follows the
			// model word; any other model clears it.
			if (model != 256 && model != 257) {
				if (model == 258 || model == 259 || model == 260) {
					if (size > 2) {
						update |= parseExtendedFrame(packet.getFlags(),
								Arrays.copyOfRange(msg, 2, size));
						flags |= 1;
					}
				} else
					flags &= ~1;
			}
			// The first announcement moves status to 1 and replaces update with 96, or 32 without
			// an extended frame, and asks for a 500 ms delay; later announcements in status 1 with
			// bit 0 report 64.
			if (status == 0) {
				status = 1;
				update = (flags & 1) != 0 ? 96 : 32;
				delay = 500;
			} else if ((status == 1)
					&& ((flags & 1) != 0))
				update = 64;
			break;
		case 2:
		case 3:
			if (selected) break;
			// The first frame that decodes moves status from 1 to 2 and adds bits 0x23 to its
			// result.
			int result = parseStatusFrame(msg);
			if (result == Integer.MIN_VALUE)
				Log.i(logTag, Arrays.toString(msg));
			else if (status == 1) {
				status = 2;
				update = result | 0x23;
			} else
				update = result;
			break;
		case 39:
			if ((size > 0) && updateDiscLayer(code))
				update = 1;
			break;
		case 19:
			if (!selected) {
				Integer volume = null;
				// Two bytes are read as an unsigned word, one byte as an unsigned byte; the flag
				// bits stay as they were.
				if (size > 1)
					volume = bytesToUnsignedShort(code, value2);
				else if (size > 0)
					volume = unsignedByte(code);
				if ((volume != null && updateVolume(volume, false))) {
					update = 260;
				}
			}
			break;
		case 17:
			// Code 2 always resets the state; code 1 does so only while this device is not the
			// selected one.
			if ((size > 0) && ((code != 1) || (!selected))) 
				if ((code == 2) || (code == 1)) {
					if (clearState()) 
						update = 32;
				}
			break;
		case 69:
			if ((size > 0) && updateTimeInfo(code))
				update = 1;
			break;
		case 64:
			if (size > 0)
				update = getDisplayFlag(code);
			break;
		case 65:
			if ((size > 0) && updateBrightnessFlag(code))
				update = 1;
			break;
		case 66:
			// code is the channel id and value2 the level; a one-byte payload uses level 10.
			if ((size > 0) && updateChannelSetting(code, size <= 1? 10: value2, -1))
				update = 1;
			break;
		case 67:
			// code is the route id and the remaining bytes are its colour record.
			if ((size > 1) && updateOutputRoute(code, Arrays.copyOfRange(msg, 1, size)))
				update = 1;
			break;
		case 96:
			// code is the shortcut index 2 to 7 and value2 its new value.
			if ((size > 1) && updateShortcut(code, value2))
				update = 3;
			break;
		case 27:
			if ((size > 0) && isAnalogOut(code))
				update = 129;
			break;
		case 80:
			// The network record is decoded with offset 0; its accepted length depends on the
			// model.
			if (size > 0)
				update = parseStatusByModel(0, Arrays.copyOfRange(msg, 0, size));
			break;
		case 28:
			// Only sub-code 1 is handled; bytes 1 and 2 carry the packed output bits.
			if ((size > 0) && (code == 1) && (size > 2))
				update = updateDigitalOutputs(bytesToUnsignedShort(msg[1], msg[2])) ? 1 : 0;
			break;
		case 24:
			if ((size > 0) && isDacFilter(code))
				update = 1;
			break;
		case 25:
			if ((size > 0) && updateDacPhase(code))
				update = 1;
			break;
		case 29:
			// sub-command 3: DSD format, sub-command 2: PCM format
			if ((size > 0) && ((code != 2)
					? (code == 3 && size > 2 && value2 == 6 && isDsdFormat(value))
					: (size > 2 && value2 == 6 && isPcmFormat(value))))
				update = 1;
			break;
		case 26:
			if ((size > 0) && updateClockSource(code))
				update = 1;
			break;
		default:
			return null;
		}
		// A slot change (1671) or a shortcut change (3) sets both low bits, which is what triggers
		// the visibility pass.
		if (((update & 0x3) == 3) && status == 2)
			updateAllSettings();
		return new Pair(update, delay);
	}
	
	@Override
	public Float getMasterVolume() {
		return -6f;
	}
	
	public boolean isFirmwareAtLeast1280() {
		// False while the firmware is unknown, so the firmware-dependent branches take their
		// older-firmware path.
		return (firmwareVersion.getSelectedObject() != null) && 
				(((Integer) firmwareVersion.getSelectedObject()).intValue() >= 1280);
	}
	
	public boolean isFlagQ() {
		return dimmed;
	}
	
	@Override
	public Float getPeakLevel() {
		return -6f;
	}
	
	@Override
	public int getLastCode() {
		return model;
	}
	
	@Override
	public void onSignal(int seq) {
		level = seq;
	}

	@Override
	public String getDisplayName() {
		return getIdentifier();
	}

	@Override
	public String getDeviceName() {
		return null;
	}
	
	public boolean isFlagM() {
		return inverted;
	}
	
	@Override
	public void onStart() {
		// Sends command 16 with an empty payload, the same as sendStandby.
		sendStandby();
	}
	
	public boolean isSecondInverted() {
		return secondInverted;
	}

	@Override
	public boolean isPowered() {
		return false;
	}
	
	public boolean isHighBitSet() {
		return highBit;
	}
	
	public boolean isPatchMismatch() {
		return (flags & 2) != 0;
	}
	
	public Pair getSectionItems(int section) {
		// Builds the table afresh on each call and keeps only visible settings; Setting[] entries
		// are expanded and null elements skipped. section must be 0 to 5.
		String names[] = getSectionNames();
		Object items[][] = buildSettingsTable();
		List itemList = new ArrayList();
		for(int k = 0; k < items[section].length; k++) {
			if (items[section][k] instanceof Setting) {
				Setting setting = (Setting)items[section][k];
				if (setting.isVisible()) {
					itemList.add(setting);
				}
			} else if (items[section][k] instanceof Setting[]) {
				Setting[] settingChoices = (Setting[]) items[section][k];
				for(Setting setting : settingChoices) {
					if ((setting != null) && (setting.isVisible()))
						itemList.add(setting);
				}				
			}
		}
		return new Pair(names[section], itemList);
	}
	
	public boolean isSelectorOdd() {
		// Tests bit 0 of the two-bit selector; isSelectorHigh tests bit 1.
		return selector == 1 || selector == 3;
	}
	
	public final boolean updateWithBits(byte bitsByte1, byte bitsByte0) {
		// Both settings are applied before returning: the whole of byte 0 for DSD and the low
		// nibble of byte 1 for PCM.
		boolean update = dsdFormatSetting.selectValue(bitsByte0);
		if (pcmFormatSetting.selectValue((byte) (bitsByte1 & 0xf)))
			return true;
		return update;
	}
	
	public int getMode1() {
		return mode1;
	}
	
	public boolean isSelectorHigh() {
		return selector == 2 || selector == 3;
	}
	
	public final boolean isDsdFormat(byte value) {
		return dsdFormatSetting.selectValue(value);
	}
	
	public boolean isHighFlag() {
		return highFlag;
	}
	
	public final boolean isPcmFormat(byte value) {
		return pcmFormatSetting.selectValue(value);
	}
	
	public int getOffset2() {
		return offset;
	}
	
	public boolean isDisplayModeFour() {
		// transportMode starts at 4, so this is true before any mode bits arrive.
		return transportMode == 4;
	}
	
	public final boolean isDacFilter(byte value) {
		return dacFilterSetting.selectValue(value);
	}
	
	@Override
	public void setPowered(boolean p) {
		ready = p;
	}
	
	public boolean isDisplayModeThree() {
		return transportMode == 3;
	}
	
	@Override
	public void setVolume(float volume) {}
	
	public boolean isDisplayModeOneOrTwo() {
		return transportMode == 1 || transportMode == 2;
	}

	@Override
	public Parcelable createParcel() {
		return parcelable;
	}
	
	public boolean isFlagR() {
		return flagR;
	}
	
	@Override
	public void onResume() {
		sendCommand(17, new byte[] {2});
	}
	
	public void sendStandby() {
		sendCommand(16, new byte[] { });
	}

	@Override
	public boolean isStale() {
		Date now = new Date();
		// Stale once more than 21000 ms have passed since the last refreshTimestamp.
		return lastActivity.getTime() + 21000L < now.getTime();
	}
	
	public void sendVolumeCommand(int level) {
		// Levels above 255 are capped; 0 or below sends an empty payload, the same as sendStandby.
		// onClose's 20 becomes -1, 0, 2, 20.
		if (level > 255)
			level = 255;
		sendCommand(16, (level > 0)? new byte[]{ -1, 0, 2, (byte)level}: new byte[]{});
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Device2)) return false;
		final Device2 other = ((Device2)o);
		// Equal when the MAC strings match (both may be null) and the types match; hashCode
		// combines the same two values.
		String mac = (String)macAddress.getSelectedObject();
		if (mac == null) {
			if (other.getIdentifier() != null) return false;
		} else if (!mac.equals(other.getIdentifier())) return false;
		return type == other.getType();
	}
	
	public int getMode2() {
		return mode2;
	}
	
	public void sendSelector(byte value) {
		// Only selector values 1 to 3 are sent.
		if ((value > 0) && (value <= 3))
			sendCommand(32, new byte[] { 0x0a, value });
	}
	
	@Override
	public void setMonitor(boolean mute) {
		muteSetting.chooseValue(mute ? (byte) 1 : (byte) 0);
	}
	
	public int getValue2() {
		return rawValue2;
	}
	
	public void sendTimeQuery() {
		sendCommand(32, new byte[0]);
	}

	@Override
	public String getName() {
		return nickname.getText();
	}
	
	@Override
	public ProductModel getType() {
		return type;
	}
	
	public int getIndex2() {
		return index;
	}
	
	public int getDisplayMode() {
		return displayMode;
	}
	
	public void sendDisplayQuery() {
		sendCommand(32, new byte[0]);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String mac = (String) macAddress.getSelectedObject();
		result = prime * result + ((mac == null) ? 0 : mac.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public String getTransportModeName() {
		// Names the displayMode decoded by updateFlagsFromBits; -1 and values above 32 give
		// "Unknown".
		switch (displayMode) {
		case 0: return "VMK5_MODE_INITIALIZE";
		case 1: return "VMK5_MODE_NO_DISC";
		case 2: return "VMK5_MODE_OPEN";
		case 3: return "VMK5_MODE_CLOSE";
		case 4: return "VMK5_MODE_CLOSE_PLAY";
		case 5: return "VMK5_MODE_CLOSE_PAUSE";
		case 6: return "";
		case 7: return "";
		case 8: return "VMK5_MODE_TOC_PAUSE";
		case 9: return "VMK5_MODE_STOP";
		case 10: return "VMK5_MODE_RESUME_STOP";
		case 11: return "VMK5_MODE_PLAY";
		case 12: return "";
		case 13: return "VMK5_MODE_FF1_PLAY";
		case 14: return "VMK5_MODE_FF2_PLAY";
		case 15: return "VMK5_MODE_FF3_PLAY";
		case 16: return "VMK5_MODE_FR1_PLAY";
		case 17: return "VMK5_MODE_FR2_PLAY";
		case 18: return "VMK5_MODE_FR3_PLAY";
		case 19: return "VMK5_MODE_SF1_PLAY";
		case 20: return "VMK5_MODE_SF2_PLAY";
		case 21: return "VMK5_MODE_SF3_PLAY";
		case 22: return "VMK5_MODE_SR1_PLAY";
		case 23: return "VMK5_MODE_SR2_PLAY";
		case 24: return "VMK5_MODE_SR3_PLAY";
		case 25: return "VMK5_MODE_PAUSE";
		case 26: return "VMK5_MODE_PRE_PAUSE";
		case 27: return "VMK5_MODE_FF1_PAUSE";
		case 28: return "VMK5_MODE_FF2_PAUSE";
		case 29: return "VMK5_MODE_FF3_PAUSE";
		case 30: return "VMK5_MODE_FR1_PAUSE";
		case 31: return "VMK5_MODE_FR2_PAUSE";
		case 32: return "VMK5_MODE_FR3_PAUSE";
		}
		return "Unknown";
	}
	
	// Only sent while the player is in a play or pause mode
	public void sendTransport(byte value) {
		if ((displayMode >= 11) && (displayMode <= 32))
			sendCommand(32, new byte[] { 0x0b, value });
	}
	
	@Override
	public boolean isReady() {
		return status == 2;
	}
	
	@Override
	public void onClose() {
		sendVolumeCommand(20);
	}
	
	// Cycles 0 -> 1 -> 2 -> 0
	public void sendMode1Toggle() {
		// Sends the next mode1 through sendTransport, so nothing is sent outside modes 11 to 32;
		// mode1 itself changes only when the device reports it.
		sendTransport((byte)(mode1 != 0 ? mode1 != 1? 0: 2: 1));
	}
	
	public final boolean updateFlagsFromBits(int bits) {
		// Bits 0 to 5 give displayMode, 6 to 8 transportMode, and 9, 10 and 11 give dimmed, flagR
		// and highBit. For 0x2CB: displayMode 11, transportMode 3, dimmed true, the others false.
		int newValue = bits & 0x3f;
		boolean difference = displayMode != newValue;

		displayMode = newValue;

		newValue = (bits >> 6) & 0x7;
		difference |= transportMode != newValue;

		transportMode = newValue;

		difference |= dimmed != ((bits & 0x200) != 0);

		dimmed = (bits & 0x200) != 0;

		difference |= flagR != ((bits & 0x400) != 0);

		flagR = (bits & 0x400) != 0;

		difference |= highBit != ((bits & 0x800) != 0);

		highBit = (bits & 0x800) != 0;

		return difference;
	}
	
	public int getChannelMode() {
		return channelMode;
	}

	@Override
	public int getFlags() {
		// The room byte doubles as the flags value, read unsigned; setFlags writes it back through
		// selectValue.
		return room.getValue() & 0xff;
	}
	
	public void sendOptionsRequest() {
		sendCommand(32, new byte[0]);
	}
	
	@Override
	public void restoreState(Parcelable parcelable) {
		this.parcelable = parcelable;
	}
	
	@Override
	public boolean setAddress(InetAddress s) {
		// Replaces the single option only when the address differs, so a repeated announcement
		// from the same address reports no change.
		if (!getInetAddress().equals(s)) {
			List<Pair<Object, Byte>> options = new ArrayList<Pair<Object, Byte>>();
			options.add(new Pair<Object, Byte>(s, (byte)0));
			this.ipAddress.setValues(options);
			return true;
		}
		return false;
	}
	
	public void toggleTimeInfo() {
		timeInfoSetting.chooseValue(timeInfoSetting.nextValue());
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	@Override
	public void onReset() {
	}
	
	public void sendNetworkQuery() {
		sendCommand(32, new byte[0]);
	}
	
	public int getSubMode() {
		return subMode;
	}

	@Override
	public int getIndex() {
		return level;
	}
	
	public void sendStatusQuery() {
		sendCommand(32, new byte[0]);
	}
	
	@Override	
	public Float getBalance() {
		return -100f;
	}

	@Override
	public List getChildren() {
		// One Pair of section name and visible settings per section, in table order.
		List childList = new ArrayList();
		for(int i = 0; i < getSectionCount(); i++)
			childList.add(getSectionItems(i));
		return childList;
	}
	
	public void sendOutputSelect(int value) {
		// Only 1 to 98 are sent, behind sub-code 0x5.
		if (value > 0 && value < 99) 
			sendCommand(32, new byte[] { 0x5, (byte) value });
	}
	
	@Override
	public boolean matchesScope(Device2.AccessScope scope) {
		// True for firmware 1280 to 1284 or below 1028, and false while the firmware is unknown.
		if (firmwareVersion.getSelectedObject() != null) {
			if (((Integer) firmwareVersion.getSelectedObject()).intValue() >= 1280) {
				return ((Integer) firmwareVersion.getSelectedObject()).intValue() < 1285;
			} else if (((Integer) firmwareVersion.getSelectedObject()).intValue() < 1028)
				return true;
		}
		return false;
	}
	
	public void sendInfoRequest() {
		sendCommand(32, new byte[0]);
	}
	
	@Override
	public List getServices() {
		return null;
	}
	
	public void sendOutputQuery() {
		sendCommand(32, new byte[0]);
	}

	@Override
	public Boolean getDim() {
		return muteSetting.getValue() == 1;
	}

	@Override
	public void setFlags(int flags) {
		room.selectValue((byte)flags);
	}
	
	public boolean isFirmwareAtLeast1284() {
		return (firmwareVersion.getSelectedObject() != null) && 
				(((Integer) firmwareVersion.getSelectedObject()).intValue() >= 1284);
	}
	
	public final boolean isAnalogOut(byte value) {
		return analogOutSetting.selectValue(value);
	}
	
	@Override
	public void setName(String name) {
		nickname.setText(name);
	}

	@Override	
	public boolean isOnlineNow() {
		if (status == 2) {
			// In status 2 the answer follows the power-off command setting; status 1 counts as
			// online and status 0 does not.
			return powerOffCommand.getValue() == 0x1;
		}
		return status == 1;
	}
	
	@Override
	public int getInputIndex() {
		return 20;
	}
	
	@Override
	public void onUpdate() {
		// Command 3 with no payload.
		sendCommand(0x3, null);
	}
	
	public Boolean isModeOne() {
		return mode == 1;
	}
	
	public int getValue1() {
		return rawValue1;
	}

	@Override
	public boolean isLocked() {
		return ready;
	}

	@Override
	public int getState() {
		return status;
	}
	
	public int[] getSelectedOutputs() {
		return selectedOutputs;
	}
	
	@Override
	public void onValueChanged(Setting setting, byte[] header, byte[] values) {
		if (setting == null || header == null)
			return;
		// The first two header bytes give the command id; for ids other than 0x50 the rest of the
		// header goes ahead of the values as payload.
		int id = bytesToUnsignedShort(header[0], header[1]);
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		try {
			if (id != 0x50) {
				msg.write(Arrays.copyOfRange(header, 2, header.length));
				if (values != null)
					msg.write(values);
				sendCommand(id, msg.toByteArray());
			} else {
				// The version comes from two header sub-bytes, from one, or is -1 for a two-byte
				// header; -1 matches no field, so buildCommand sends the whole record from current
				// values.
				msg.write(buildCommand(0, 
						(header.length > 3) ? bytesToUnsignedShort(header[2], header[3])
								: (header.length > 2) ? unsignedByte(header[2]) : -1,
						values));
				sendCommand(id, msg.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			msg.close();
		} catch (IOException el) {
			el.printStackTrace();
		}
	}

	@Override
	public Float getGain() {
		return null;
	}
	
}
