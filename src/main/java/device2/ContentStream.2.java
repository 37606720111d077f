package device2;

import android.graphics.Color;
import android.util.Pair;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import app.state.Device2;
import app.state.Device2.MediaState;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Device model holding the input frames and the mixer, display, network and group settings of a device.
 * */
public class ContentStream implements DeviceSettings, ExtendedDevice, RoutingSettings, Setting.ValueListener, Device2 {
	// --- Status
	public MediaState connectionState = MediaState.NO_RESPONSE,
			mediaState = MediaState.NO_RESPONSE;
	public long connectedSince = 0L;
	public long endTimeMillis = 0L;
	public MediaState lastResponseKind = MediaState.NO_RESPONSE,
			lastResponse = MediaState.NO_RESPONSE,
			pendingResponse = MediaState.NO_RESPONSE;

	// --- Input frames
	final public Map<Integer, Response> cache = new LinkedHashMap<Integer, Response>();

	@NonNull public String[] audioNames = {
			null, "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", ""};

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
	@NonNull public String[] displayNames = {
			null, "DSP BOOTING", "INITIALIZING", "SETTING UP NETWORK",
			"OFFLINE", "READY", "NO AUDIO SIGNAL", "NO CABLE",
			"INVALID SIGNAL", "Fs UNKNOWN", "LINE", "ADC OVERFLOW", "RIAA","eRIAA",
			"", "COLUMBIA", "DECCA", "TELDEC", null
	};
	@NonNull public String[] inputNames = {
			null, "--         ", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", ""};
	@NonNull public String[] clockSourceNames = {
			null, "--         ", "AUDIO IN   ", "INTERNAL   ", "SRC        ",
			null, null, "CLOCKING ERROR", ""};
	@NonNull public String[] dspTexts = {
			"--         ", "", "", "",
			"", "", "", "",
			"", "", "", "",
			"", "", "","",
			"", "", "", "",
			"", "", ""
	};

	@NonNull
	public Random random = new Random();
	@Nullable public DeviceListener listener = null;
	@NonNull public ProductModel productModel = ProductModel.DEFAULT;
	public int protocolVersion = -1;
	public int sessionId = -1;
	public boolean ready = false;
	public boolean connected = false;
	public boolean locked = false;
	@NonNull public Date createdAt = new Date();
	public int retryCount = 0;
	public int attempts = 0;
	public int capabilityFlags = Integer.MIN_VALUE;
	@Nullable public Date lastUpdate = null;

	// --- Values set after the state reset in the constructor
	public int lastStatus;
	public boolean modeFlag;
	public int defaultMode;
	public int maximumValue;
	public int channelSetting;
	public int displayIndex;
	public byte channelMode;
	public int channelOne;
	public int channelTwo;
	public int bandCount;
	public int channelFour;
	public int channelFive;
	public int channelSix;
	public boolean optionFlag;
	public boolean dimmed;
	public float gainDb;
	public boolean connected2;
	public boolean extraFlag;

	public Response activeSegment;
	public boolean activeSegmentFlag;
	public boolean dirty;

	// --- Setting Choices
	public ChoiceSetting muteSetting, phaseSetting, monoModeSetting, filterTypeControl, volumeStartMaxSetting,
			bassControl, usbAudioClassSetting, clockSetting, phonoEqSetting, backoffTimer;
	public ChoiceSetting[] channelControls, shortcutSettings;
	public ChoiceSetting rolePresetSetting, balanceControl, poeSetting, bypassControl;
	public ToggleSetting displayPowerControl, lockControl, controllerControl, errorCounter;
	public ColorSetting pcmColorControl, colorControl1, analogColorControl, colorControl3, colorControl4, colorControl5;
	public SeekBarSettingsItem balanceControl2, balanceControl3, humidityChannel, auxControl;
	public TextSettingsItem nicknameSetting;
	public ValueSettingsItem durationControl, heaterCommand, relayCommand, dimmerCommand,
			rateControl, channelChoice, offsetControl, alarmCommand, ipAddressControl, ipSettingsItem,
			colorsGroup, brightnessGroup, blindCommand, groupFunctions;
	public ValueSettingsItem[] byteControls;
	public FlagsSettingsItem phaseGroupSetting, brightnessRequest, colorRequest, powerGroupSetting;
	public UpnpManager upnpService;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param macAddress - MAC address of this device
	 */
	public ContentStream (@NonNull String macAddress) {
		resetState(true);
		lastStatus = Integer.MIN_VALUE;
		modeFlag = false;
		defaultMode = Flags.firstGroup;
		maximumValue = 0;
		channelSetting = 0;
		displayIndex = 0;
		channelMode = (byte) 0xFF;
		channelOne = 0;
		channelTwo = 0;
		bandCount = 0;
		channelFour = 0;
		channelFive = 0;
		channelSix = 0;
		optionFlag = false;
		dimmed = false;
		gainDb = Float.NEGATIVE_INFINITY;
		connected2 = false;
		extraFlag = false;

		Setting.Choice applyChoice = new Setting.Choice(new ArrayList() {{ add ((byte) 0x04); }}, "Apply setting",
				"This setting will change the output to the maximum level.\nAre you sure to continue ?");

		ArrayList onOff = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		ArrayList inputOptions = new ArrayList() {{
			add(new Pair<>("Internal clock", (byte) 0x01));
			add(new Pair<>("Audio in", (byte) 0x02));
			add(new Pair<>("Sample rate converter", (byte) 0x03));
			add(new Pair<>("Sync High-Z", (byte) 0x04));
			add(new Pair<>("", (byte) 0x05));
		}};

		ArrayList bitsOptions = new ArrayList() {{
			add(new Pair<>((byte) 0x01, false));
			add(new Pair<>((byte) 0x02, true));
		}};

		ArrayList formatOptions = new ArrayList() {{
			add(new Pair<>("Disabled", (byte) 0x01));
			add(new Pair<>("Normal", (byte) 0x02));
			add(new Pair<>("Phono", (byte) 0x03));
			add(new Pair<>("Bypass", (byte) 0x04));
		}};

		FormulaLabeler sliderFormatter = new FormulaLabeler(null, "", "",
				new float[]{-18f, 1f}, 1f, 1f);

		Response createdResponse;

		cache.clear();

		// --- Inputs - Frame 0
		putFrame(0, new Response(new BooleanSettingsItem(false, "...",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x00), bitsOptions, true)));

		// --- Inputs - Frame 1 (Streaming)
		createdResponse = new Response(new BooleanSettingsItem(false, "STREAMING",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x01), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x01), "Input rename", 13, true, "STREAMING"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x01), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x01), formatOptions, (byte) 2, applyChoice));
		putFrame(1, createdResponse);

		// --- Inputs - Frame 2 (RoonReady)
		createdResponse = new Response(new BooleanSettingsItem(false, "Roon Ready",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x02), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x02), "Input rename", 13, true, "Roon Ready"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x02), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x02), formatOptions, (byte) 2, applyChoice));
		putFrame(2, createdResponse);

		// --- Inputs - Frame 17 (TIDAL Connect)
		createdResponse = new Response(new BooleanSettingsItem(false, "TIDAL Connect",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x11), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x11), "Input rename", 13, true, "TIDAL Connect"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x11), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x11), formatOptions, (byte) 2, applyChoice));
		putFrame(0x11, createdResponse);

		// --- Inputs - Frame 18
		createdResponse = new Response(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x12), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x12), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x12), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x12), formatOptions, (byte) 2, applyChoice));
		putFrame(0x12, createdResponse);

		// --- Inputs - Frame 19
		createdResponse = new Response(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x13), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x13), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x13), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x13), formatOptions, (byte) 2, applyChoice));
		putFrame(0x13, createdResponse);

		// --- Inputs - Frame 7
		createdResponse = new Response(new BooleanSettingsItem(false, "CH-LINK 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x07), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x07), "Input rename", 13, true, "CH-LINK 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x07), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x07), formatOptions, (byte) 2, applyChoice));
		putFrame(7, createdResponse);

		// --- Inputs - Frame 8
		createdResponse = new Response(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x08), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x08), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x08), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x08), formatOptions, (byte) 2, applyChoice));
		putFrame(8, createdResponse);

		// --- Inputs - Frame 9
		createdResponse = new Response(new BooleanSettingsItem(false, "COAXIAL 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x09), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x09), "Input rename", 13, true, "COAXIAL 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x09), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x09), formatOptions, (byte) 2, applyChoice));
		putFrame(9, createdResponse);

		// --- Inputs - Frame 10
		createdResponse = new Response(new BooleanSettingsItem(false, "OPTICAL 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0A), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0A), "Input rename", 13, true, "OPTICAL 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0A), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0A), formatOptions, (byte) 2, applyChoice));
		putFrame(10, createdResponse);

		// --- Inputs - Frame 11
		createdResponse = new Response(new BooleanSettingsItem(false, "USB 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0B), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0B), "Input rename", 13, true, "USB 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0B), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0B), formatOptions, (byte) 2, applyChoice));
		putFrame(11, createdResponse);

		// --- Inputs - Frame 3
		createdResponse = new Response(new BooleanSettingsItem(false, "ANALOG IN 1",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x03), bitsOptions, true), AudioInput.SignalType.DIFFERENTIAL);
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x03), "Input rename", 13, true, "ANALOG IN 1"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x03), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x03), formatOptions, (byte) 2, applyChoice));
		createdResponse.addItem(3, new SeekBarSettingsItem(true, "\t\tGain", sliderFormatter, 1,
				Setting.Packet.encodeShortByte(0x1D, (byte) 0x03), 0, 36, 37, 18));
		putFrame(3, createdResponse);

		// --- Inputs - Frame 4
		createdResponse = new Response(new BooleanSettingsItem(false, "ANALOG IN 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x04), bitsOptions, true), AudioInput.SignalType.SINGLE_ENDED);
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x04), "Input rename", 13, true, "ANALOG IN 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x04), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x04), formatOptions, (byte) 2, applyChoice));
		createdResponse.addItem(3, new SeekBarSettingsItem(true, "\t\tGain", sliderFormatter, 1,
				Setting.Packet.encodeShortByte(0x1D, (byte) 0x04), 0, 36, 37, 18));
		createdResponse.addItem(4, new ToggleSetting(true, "\t\tHigh-pass filter",
				Setting.Packet.encodeShortByte(0x18, (byte) 0x04), onOff, (byte) 1));
		putFrame(4, createdResponse);

		// --- Inputs - Frame 5 (ANALOG IN 3)
		createdResponse = new Response(new BooleanSettingsItem(false, "ANALOG IN 3",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x05), bitsOptions, true), AudioInput.SignalType.SINGLE_ENDED);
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
		createdResponse = new Response(new BooleanSettingsItem(false, "PHONO",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x06), bitsOptions, false));
		createdResponse.addItem(0, new TextSettingsItem(false, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x06), "Input rename", 13, true, "PHONO"));
		createdResponse.addItem(1, new ChoiceSetting(false, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x06), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(false, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x06), formatOptions, (byte) 1, applyChoice));
		putFrame(6, createdResponse);

		// --- Inputs - Frame 12
		createdResponse = new Response(new BooleanSettingsItem(false, "CH-LINK 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0C), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0C), "Input rename", 13, true, "CH-LINK 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0C), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0C), formatOptions, (byte) 2, applyChoice));
		putFrame(12, createdResponse);

		// --- Inputs - Frame 13
		createdResponse = new Response(new BooleanSettingsItem(false, "",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0D), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0D), "Input rename", 13, true, ""));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0D), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0D), formatOptions, (byte) 2, applyChoice));
		putFrame(13, createdResponse);

		// --- Inputs - Frame 14 (COAXIAL 2)
		createdResponse = new Response(new BooleanSettingsItem(false, "COAXIAL 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0E), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0E), "Input rename", 13, true, "COAXIAL 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0E), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0E), formatOptions, (byte) 2, applyChoice));
		putFrame(14, createdResponse);

		// --- Inputs - Frame 15 (OPTICAL 2)
		createdResponse = new Response(new BooleanSettingsItem(false, "OPTICAL 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0F), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x0F), "Input rename", 13, true, "OPTICAL 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x0F), inputOptions, (byte) 2));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x0F), formatOptions, (byte) 2, applyChoice));
		putFrame(15, createdResponse);

		// --- Inputs - Frame 16 (USB 2)
		createdResponse = new Response(new BooleanSettingsItem(false, "USB 2",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x10), bitsOptions, true));
		createdResponse.addItem(0, new TextSettingsItem(true, "\t\tName",
				Setting.Packet.encodeShortByte(0x46, (byte) 0x10), "Input rename", 13, true,"USB 2"));
		createdResponse.addItem(1, new ChoiceSetting(true, "\t\tClock source",
				Setting.Packet.encodeShortByte(0x1A, (byte) 0x10), inputOptions, (byte) 1));
		createdResponse.addItem(2, new ChoiceSetting(true, "\t\tType",
				Setting.Packet.encodeShortByte(0x1C, (byte) 0x10), formatOptions, (byte) 2, applyChoice));
		putFrame(16, createdResponse);

		for (Response response: cache.values()) {
			response.refresh(false);
			response.applyListener(this);
		}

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

		muteSetting = new ChoiceSetting(true, "Mute",
				Setting.Packet.encodeShort(0x12), yesNo, (byte) 0);
		muteSetting.setListener(this);

		ArrayList outOfPhase = new ArrayList() {{
			add(new Pair<>("In phase",(byte)0x00));
			add(new Pair<>("Out of phase",(byte)0x01));
		}};

		phaseSetting = new ChoiceSetting(true, "Phase polarity",
				Setting.Packet.encodeShort(0x17), outOfPhase, (byte) 0);
		phaseSetting.setListener(this);

		FormulaLabeler labeler = new FormulaLabeler("", "Centered", "",
				1, new float[] { 0, 0.5f }, 2f, 2f);
		balanceControl2 = new SeekBarSettingsItem(true, "Balance", labeler, 1,
				Setting.Packet.encodeShort(0x1E), -12, 12, 25, 0);
		balanceControl2.setListener(this);

		ArrayList monoModes = new ArrayList() {{
			add(new Pair<>("Stereo",(byte)0x00));
			add(new Pair<>("Mono",(byte)0x01));
		}};

		monoModeSetting = new ChoiceSetting("Mono mode",
				Setting.Packet.encodeShort(0x1F), monoModes, (byte) 0);
		monoModeSetting.setListener(this);

		FormulaLabeler volumeFormat = new FormulaLabeler(null, null, "", new float[]{0, 20}, 2f, 2f);
		balanceControl3 = new SeekBarSettingsItem(true, "Global feedback", volumeFormat, 1,
				Setting.Packet.encodeShortByte(0x31, (byte) 0x03), 0, 5, 6, 0);
		balanceControl3.setListener(this);

		// === Filter type ===
		ArrayList pickerOptions = new ArrayList() {{
			add(new Pair<>("Minimal phase", (byte) 0x01));
			add(new Pair<>("Linear phase", (byte) 0x02));
			add(new Pair<>("Spline", (byte) 0x03));
		}};

		filterTypeControl = new ChoiceSetting(true, "Filter type",
				Setting.Packet.encodeShortByte(0x19, (byte) 0x03), pickerOptions, (byte) 1);
		filterTypeControl.setListener(this);

		ArrayList volumeChoices = new ArrayList() {{
			add(new Pair<>("" , (byte) 0x00));
			add(new Pair<>("", (byte) 0x01));
			add(new Pair<>("", (byte) 0x02));
			add(new Pair<>("", (byte) 0x03));
		}};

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

		bassControl = new ChoiceSetting(true, "Volume max",
				Setting.Packet.encodeShort(0x2C), maxVolumeOpts, (byte) 5);
		bassControl.setListener(this);

		ArrayList usbClassOpts = new ArrayList() {{
			add(new Pair<>("", (byte) 0x00));
			add(new Pair<>("2.0 (above 96 kHz)", (byte) 0x01));
		}};

		usbAudioClassSetting = new ChoiceSetting(true, "USB audio class",
				Setting.Packet.encodeShort(0x2D), usbClassOpts, (byte) 0);
		usbAudioClassSetting.setListener(this);

		ArrayList usbPower = new ArrayList() {{
			add(new Pair<>("Auto shutdown", (byte) 0x00));
			add(new Pair<>("Always on", (byte) 0x01));
		}};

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

		shortcutSettings = new ChoiceSetting[6];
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

		backoffTimer = new ChoiceSetting(true, "Display mode",
				Setting.Packet.encodeShort(0x40), displayOptions, (byte) 3);
		backoffTimer.setListener(this);

		ArrayList displayToggle = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x00));
			add(new Pair<>(false, (byte) 0x01));
		}};

		displayPowerControl = new ToggleSetting(true, "",
				Setting.Packet.encodeShort(0x41), displayToggle, (byte) 0);
		displayPowerControl.setListener(this);

		// === Brightness ===
		FormulaLabeler brightnessFormat = new FormulaLabeler("", new float[]{0, 10});

		brightnessGroup = new ValueSettingsItem(true, "Brightness");

		humidityChannel = new SeekBarSettingsItem("\t\tNormal", brightnessFormat,
				Setting.Packet.encodeShortByte(0x42, (byte) 3), 1, 10, 10, 10);
		humidityChannel.setListener(this);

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

		durationControl = new ValueSettingsItem(true, "Firmware version", 0, firmwareVersion, (byte) 0);

		ArrayList updateGate = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		lockControl = new ToggleSetting(false, "Updater",
				Setting.Packet.encodeShortByte(0xFFFF, (byte) 0x10), updateGate, (byte) 1);
		lockControl.setListener(this);

		// === Upsampler ===
		ArrayList upsamplerOptions = new ArrayList() {{
			add(new Pair<>("None", (byte) 0x00));
			add(new Pair<>("Basic", (byte) 0x01));
			add(new Pair<>("Spline", (byte) 0x02));
		}};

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

		alarmCommand = new ValueSettingsItem(true, "MAC address", 0, macOptions, (byte) 0);

		// === IP Address ===
		ArrayList ipOptions = new ArrayList() {{
			InetAddress loopback = InetAddress.getLoopbackAddress();
			add(new Pair<>(loopback, (byte) 0x00));
		}};

		ipAddressControl = new ValueSettingsItem(true, "IP address", 0, ipOptions, (byte) 0);

		// === Roles ===
		ArrayList roleOptions = new ArrayList() {{
			add(new Pair<>("Power master", (byte) 0x01));
			add(new Pair<>("Master", (byte) 0x02));
			add(new Pair<>("Client", (byte) 0x03));
			add(new Pair<>("Custom", (byte) 0x04));
		}};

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

		balanceControl = new ChoiceSetting(true, "Room",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x00), roomOptions, (byte) 0);
		balanceControl.setListener(this);

		// === Power Over Ethernet (PoE) ===
		ArrayList poeOptions = new ArrayList() {{
			add(new Pair<>("", (byte) 0x00));
			add(new Pair<>("If Power-over-Ethernet", (byte) 0x01));
			add(new Pair<>("Yes", (byte) 0x02));
		}};

		poeSetting = new ChoiceSetting(true, "",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x05), poeOptions, (byte) 0x01);
		poeSetting.setListener(this);

		// === IP Settings ===
		ArrayList ipSettingsOptions = new ArrayList() {{
			add(new Pair<>("", (byte) 0x00));
			add(new Pair<>("Direct-Link", (byte) 0x01));
			add(new Pair<>("Manual", (byte) 0x02));
		}};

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

		bypassControl = new ChoiceSetting(true, "Power off command",
				Setting.Packet.encodeShortByte(0x50, (byte) 0x07), bypassOptions, (byte) 0x01);
		bypassControl.setListener(this);

		// === Room and group functions ===
		blindCommand = new ValueSettingsItem(true, "Room functions");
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

		brightnessRequest = new FlagsSettingsItem(true, "\t\tVolume", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x00),
				groupTypeOptions, (byte)0,false, false);
		brightnessRequest.setListener(this);

		colorRequest = new FlagsSettingsItem(true, "\t\tInput", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x01),
				groupTypeOptions, (byte)0,false, false);

		colorRequest.setListener(this);

		phaseGroupSetting = new FlagsSettingsItem(true, "\t\tPhase", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x02),
				groupTypeOptions, (byte)0,false, false);

		phaseGroupSetting.setListener(this);

		powerGroupSetting = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(0x50, (byte)0x02, (byte) 0x01),
				groupTypeOptions, (byte)0,false, false);

		powerGroupSetting.setListener(this);


		// === Controller ===
		ArrayList controllerOptions = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		controllerControl = new ToggleSetting(true, "Controller",
				Setting.Packet.encodeShortByte(0xFFFF, (byte) 0x00), controllerOptions, (byte) 0x01);
		controllerControl.setListener(this);

		// === Gapless ===
		ArrayList gaplessOptions = new ArrayList() {{
			add(new Pair<>(true, (byte) 0x01));
			add(new Pair<>(false, (byte) 0x00));
		}};

		errorCounter = new ToggleSetting(true, "Gapless",
				Setting.Packet.encodeShortByte(0xFFFF, (byte) 0x01), gaplessOptions, (byte) 0x01);
		errorCounter.setListener(this);

		// === UPnP Manager ===
		upnpService = new UpnpManager(this, isEnabledNow(), null, null);
	};
}
