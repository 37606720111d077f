/*
 * Models one networked audio device: a table of 29 input slots, each with five settings controls,
 * plus the device-wide settings. Incoming packets enter through parseMessage. Command 0 carries
 * the sequence, address, model and an extended status frame, and the other commands update single
 * settings or, for commands 2 and 3, whole settings frames; each call returns a bit mask of what
 * changed together with a delay. User edits on any control come back through onValueChanged, which
 * turns the control's address and new value into a command sent to the DataListener.
 * connectionState goes from 0 to 1 on the first command-0 packet, to 2 when a full frame is parsed
 * while at 1, and back to 0 in clearState; once it is 2, any result with both low bits set runs
 * refreshVisibility and rebuilds slotList.
 */
package device2;

import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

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
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the value listener of every control it creates, so each user edit arrives in
 * onValueChanged and leaves as a device command through sendCommand.
 */
public class DeviceController2 implements DeviceSettings2, ExtendedDevice, RoutingSettings, Setting.ValueListener {
	public static final String LOG_TAG = "";

	/**
	 * Net
	 */
	public int lastSeq = -1;
	/**
	 * Set only by onSignal and returned unchanged by getIndex.
	 */
	public int index = 0;
	/**
	 * Together with the MAC address control, this forms the identity used by equals and hashCode.
	 */
	public ProductModel type = ProductModel.C1m;
	/**
	 * Time of the last poll sent by onUpdate, which skips polling within 5000 ms of it; null means
	 * the next onUpdate polls at once, which is why the first command-0 packet clears it.
	 */
	public Date lastPollTime = null;
	/**
	 * Written by setPowered, read by isLocked, and cleared by clearState.
	 */
	public boolean sessionActive = false;
	/**
	 * Written by setMuted and cleared by clearState; nothing else in this class reads it.
	 */
	public boolean pendingFlag = false;

	/**
	 * State
	 */
	public boolean enabled = false;
	/**
	 * Stays -1 until a command-0 payload of at least two bytes arrives; only model 259 lets full,
	 * small and extended frames be parsed.
	 */
	public int model = -1;
	/**
	 * 0 means not connected, 1 means announced but not yet synchronised, and 2 means a full status
	 * frame has been parsed while at 1; isActive accepts 1 or 2, and isReady accepts only 2.
	 */
	public int connectionState = 0;
	/**
	 * Integer.MIN_VALUE marks that no command-0 packet has been seen yet. Bit 0 is set after a
	 * model-259 extended frame is parsed and must be set before any non-zero command is accepted;
	 * bit 1 is set when a packet's patch value is not 32, and hasRemoteFlag reports it.
	 */
	public int statusFlags = Integer.MIN_VALUE;

	/**
	 * Data
	 */
	public int mode = Integer.MIN_VALUE;
	/**
	 * Only 0, 1 or 2 is stored, by setPolarity. getPolarityNullable maps 0 to null, 2 to TRUE and
	 * 1 to FALSE.
	 */
	public int polarity = 0;
	/**
	 * Index into primaryLabels and secondaryLabels. setPageIndex keeps it below
	 * primaryLabels.length, which is 45, the same length as secondaryLabels.
	 */
	public int pageIndex = 0;
	/**
	 * Index into statusLabels, kept below its length of 36 by setStatusIndex.
	 */
	public int statusIndex = 0;
	/**
	 * Holds 0 or 1 from byte 17 of a full frame; isMono reports whether it is 1.
	 */
	public byte channelMode = 0;
	/**
	 * Last display mode received that was 0 or 1, so restoreDisplayMode can return to it; -1 until
	 * one arrives, in which case 0 is restored.
	 */
	public byte savedMode = -1;
	/**
	 * Starts as slot 4 and becomes null when a selection byte names an index of 29 or more.
	 */
	public InputSlot selectedSlot = null;
	/**
	 * Bit 6 of the selected-input byte, checked by hasLevelEnabled, isTypeZeroSelected, isMuted
	 * and getInputSource.
	 */
	public boolean extendedFlag = false;
	/**
	 * Bit 7 of the selected-input byte; while it is set, the three label getters return entry 0 of
	 * their arrays and getPolarityNullable returns FALSE.
	 */
	public boolean flagBit7 = false;
	/**
	 * Bit 6 of the mute byte, kept by setMuteMode.
	 */
	public boolean flagA = false;
	/**
	 * Bit 6 of the phase byte, kept by setPhaseMode.
	 */
	public boolean flagB = false;
	/**
	 * Level in dB, clamped to -96..24 by setLevelAndFlags; negative infinity until the first level
	 * value arrives.
	 */
	public float gainDb = Float.NEGATIVE_INFINITY;
	/**
	 * Bit 15 of the two-byte level word in the extended frame; while set, isControlEnabled is
	 * false and isPhaseNormal returns FALSE.
	 */
	public boolean muteFlag = false;
	/**
	 * Bit 14 of the two-byte level word; isPowered returns true when it is clear.
	 */
	public boolean linkFlag = false;
	/**
	 * 45 entries indexed by pageIndex; entry 0 is null and is what getNicknameLabel returns while
	 * flagBit7 is set.
	 */
	public String[] primaryLabels = {null, "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			""};
	/**
	 * 45 entries indexed by pageIndex, the same range as primaryLabels; entries 0 to 11 are null,
	 * so getLabel returns null for those pages.
	 */
	public String[] secondaryLabels = {null, null, null, null, null, null, null, null, null, null, null, null, "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""};
	/**
	 * 36 entries indexed by statusIndex; entry 0 is null and is returned by getStatusLabel while
	 * flagBit7 is set.
	 */
	public String[] statusLabels = {null, "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "--         ", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", ""};
	/**
	 * Filled for indices 0..28 in the constructor; each slot's typeId equals its index, which
	 * findSlot, getSlot and sendSlotSelect rely on.
	 */
	public InputSlot[] slots = new InputSlot[29];
	/**
	 * Replaced with a new instance whenever the gapless toggle changes or refreshOptions sees
	 * ethernet card type 6; clearState disconnects it.
	 */
	public UpnpManager upnpClient;
	/**
	 * Rebuilt by collectActiveSlots in parseMessage once the device is ready; getSourceOptions
	 * reads it.
	 */
	public List slotList;
	/**
	 * Refreshed by refreshTimestamp; isStale reports true once it is more than 21000 ms old.
	 */
	public Date lastResponseTime = new Date();
	/**
	 * Receiver of every outgoing command; sendCommand does nothing while it is null.
	 */
	public DataListener listener = null;
	/**
	 * Stored by restoreState and handed back unchanged by createParcel.
	 */
	public Parcelable savedState;

	/**
	 * Settings
	 */
	public ChoiceSetting muteControl;
	public ChoiceSetting phaseControl;
	public SeekBarSettingsItem balanceControl;
	public ChoiceSetting monoControl;
	public ChoiceSetting pcmFilterControl;
	public ChoiceSetting dsdFilterControl;
	public ChoiceSetting c1TypeControl;
	public ChoiceSetting volumeStartControl;
	public ChoiceSetting volumeMaxControl;
	public ChoiceSetting usbAudioClassControl;
	public ChoiceSetting usbPowerControl;
	public ChoiceSetting phonoCurveControl;
	/**
	 * Eight entries so the shortcut number in a packet indexes the array directly; entries 0 and 1
	 * stay null and 2..7 hold the six shortcuts.
	 */
	public ChoiceSetting[] shortcutControls;
	public ChoiceSetting displayModeControl;
	public ToggleSetting standbyControl;
	public ValueSettingsItem brightnessControl;
	public SeekBarSettingsItem normalBrightnessControl;
	public SeekBarSettingsItem dimmedBrightnessControl;
	public ValueSettingsItem colorControl;
	public ColorSetting pcmColorControl;
	public ColorSetting auxColorControl;
	public ColorSetting analogColorControl;
	public ValueSettingsItem firmwareVersionControl;
	public ValueSettingsItem upsamplerControl;
	public ValueSettingsItem slotSynchroControl;
	public ValueSettingsItem slotEthernetControl;
	public ValueSettingsItem slot1Control;
	public ValueSettingsItem slot2Control;
	public ValueSettingsItem slot3Control;
	public ValueSettingsItem outputLeftControl;
	public ValueSettingsItem outputRightControl;
	/**
	 * Two values read from the slot-info record next to the left and right output bytes;
	 * refreshOptions uses them to relabel the two output controls.
	 */
	public int[] slotRates;
	/**
	 * The order is relied on: indices 2..4 are the three card slots that matchesInputTypeA..D and
	 * matchesVisibleSlot scan, and setSlotInfo marks unsupported cards at those same indices.
	 */
	public ValueSettingsItem[] outputSlots;
	public ValueSettingsItem macAddressControl;
	public ValueSettingsItem ipAddressControl;
	public ChoiceSetting rolePresetControl;
	public ChoiceSetting roomControl;
	public ChoiceSetting powerOverEthernetControl;
	public ValueSettingsItem ipSettingsControl;
	public TextSettingsItem nicknameControl;
	public ChoiceSetting powerOffControl;
	public ValueSettingsItem roomFunctionsControl;
	public ValueSettingsItem groupFunctionsControl;
	public FlagsSettingsItem volumeGroupControl;
	public FlagsSettingsItem inputGroupControl;
	public FlagsSettingsItem phaseGroupControl;
	public FlagsSettingsItem powerGroupControl;
	public ToggleSetting controllerControl;
	public ToggleSetting gaplessControl;

	/**
	 * Builds every control with its option list and packet address, registers this object as
	 * listener of each one, selects slot 4, and creates the UPnP client last because isEnabledNow
	 * reads gaplessControl. The first number in each encodeShortByte address is the command
	 * parseMessage handles for the same setting, so that device reports and user edits share one
	 * address scheme.
	 */
	public DeviceController2(String macAddress) {
		// This one list object is shared by the clock-source control of every slot that has one;
		// refreshOptions later gives those controls new lists.
		ArrayList clockSources = new ArrayList() {
			{
				add(new Pair("Sample rate converter", (byte) 0));
				add(new Pair("Audio in", (byte) 1));
				add(new Pair("Sync High-Z", (byte) 2));
				add(new Pair("Sync 75\u2126", (byte) 3));
				add(new Pair("Internal clock", (byte) 4));
			}
		};

		ArrayList boolOptions = new ArrayList() {
			{
				add(new Pair((byte) 0x01, false));
				add(new Pair((byte) 0x02, true));
			}
		};
		// Value 2 is the normal type and 3 is bypass: isControlEnabled requires 2, isPhaseNormal
		// accepts 2 or 3, and getGainValueText returns BYPASS for 3.
		ArrayList typeOptions = new ArrayList() {
			{
				add(new Pair("Normal", (byte) 0x02));
				add(new Pair("Bypass", (byte) 0x03));
			}
		};

		FormulaLabeler gainFormula = new FormulaLabeler(null, "", "", new float[] { 0.f, 0.5f }, 2.f, 2.f);
		// Confirmation tied to value 3, the bypass entry of typeOptions, and shared by the type
		// control of every slot.
		Setting.Choice applySetting = new Setting.Choice(new ArrayList() {
			{
				add((byte) 3);
			}
		}, "Apply setting", "This setting will change the output to the maximum level.\nAre you sure to continue ?");

		// Each slot has the same five positions, which the rest of the class casts by index: 0 is
		// the enable toggle whose name is the default label, 1 the name, 2 the clock source, 3 the
		// type and 4 the gain (-12..12 in 25 steps). The commands 0x1C, 0x46, 0x1A and 0x1D are
		// 28, 70, 26 and 29, the parseMessage cases for type, name, clock and gain, and the second
		// byte is the slot index.
		slots[0] = new InputSlot((byte) 0);
		slots[0].setControl(0, new BooleanSettingsItem(true, "STREAMING", Setting.Packet.encodeShortByte(0x1C, (byte) 0), boolOptions, true));
		slots[0].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 0), "Input rename", 13, true, "STREAMING"));
		slots[0].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 0), clockSources, (byte) 0x04));
		slots[0].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 0), typeOptions, (byte) 0x02, applySetting));
		slots[0].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 0), -12, 12, 25, 0));

		slots[1] = new InputSlot((byte) 1);
		slots[1].setControl(0, new BooleanSettingsItem(true, "Roon Ready", Setting.Packet.encodeShortByte(0x1C, (byte) 1), boolOptions, true));
		slots[1].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 1), "Input rename", 13, true, "Roon Ready"));
		slots[1].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 1), clockSources, (byte) 0x04));
		slots[1].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 1), typeOptions, (byte) 0x02, applySetting));
		slots[1].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 1), -12, 12, 25, 0));

		slots[2] = new InputSlot((byte) 2);
		slots[2].setControl(0, new BooleanSettingsItem(true, "CH-LINK 1", Setting.Packet.encodeShortByte(0x1C, (byte) 2), boolOptions, true));
		slots[2].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 2), "Input rename", 13, true, "CH-LINK 1"));
		slots[2].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 2), clockSources, (byte) 0x04));
		slots[2].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 2), typeOptions, (byte) 0x02, applySetting));
		slots[2].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 2), -12, 12, 25, 0));

		slots[3] = new InputSlot((byte) 3);
		slots[3].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 3), boolOptions, true));
		slots[3].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 3), "Input rename", 13, true, ""));
		slots[3].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 3), clockSources, (byte) 0x04));
		slots[3].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 3), typeOptions, (byte) 0x02, applySetting));
		slots[3].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 3), -12, 12, 25, 0));

		slots[4] = new InputSlot((byte) 4);
		slots[4].setControl(0, new BooleanSettingsItem(true, "COAXIAL 1", Setting.Packet.encodeShortByte(0x1C, (byte) 4), boolOptions, true));
		slots[4].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 4), "Input rename", 13, true, "COAXIAL 1"));
		slots[4].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 4), clockSources, (byte) 0x04));
		slots[4].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 4), typeOptions, (byte) 0x02, applySetting));
		slots[4].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 4), -12, 12, 25, 0));

		slots[5] = new InputSlot((byte) 5);
		slots[5].setControl(0, new BooleanSettingsItem(true, "OPTICAL 1", Setting.Packet.encodeShortByte(0x1C, (byte) 5), boolOptions, true));
		slots[5].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 5), "Input rename", 13, true, "OPTICAL 1"));
		slots[5].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 5), clockSources, (byte) 0x04));
		slots[5].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 5), typeOptions, (byte) 0x02, applySetting));
		slots[5].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 5), -12, 12, 25, 0));

		slots[6] = new InputSlot((byte) 6);
		slots[6].setControl(0, new BooleanSettingsItem(true, "USB 1", Setting.Packet.encodeShortByte(0x1C, (byte) 6), boolOptions, true));
		slots[6].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 6), "Input rename", 13, true, "USB 1"));
		slots[6].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 6), clockSources, (byte) 0x04));
		slots[6].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 6), typeOptions, (byte) 0x02, applySetting));
		slots[6].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 6), -12, 12, 25, 0));

		slots[7] = new InputSlot((byte) 7);
		slots[7].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 7), boolOptions, true));
		slots[7].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 7), "Input rename", 13, true, ""));
		// Slots 7-10, 16-19 and 25-28 have no clock-source control; setClockSource null-checks it,
		// while refreshOptions and refreshVisibility only touch slots that have one.
		slots[7].setControl(2, null);
		slots[7].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 7), typeOptions, (byte) 0x02, applySetting));
		slots[7].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 7), -12, 12, 25, 0));

		slots[8] = new InputSlot((byte) 8);
		slots[8].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 8), boolOptions, true));
		slots[8].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 8), "Input rename", 13, true, ""));
		slots[8].setControl(2, null);
		slots[8].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 8), typeOptions, (byte) 0x02, applySetting));
		slots[8].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 8), -12, 12, 25, 0));

		slots[9] = new InputSlot((byte) 9);
		slots[9].setControl(0, new BooleanSettingsItem(true, "PHONO MC 1", Setting.Packet.encodeShortByte(0x1C, (byte) 9), boolOptions, true));
		slots[9].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 9), "Input rename", 13, true, "PHONO MC 1"));
		slots[9].setControl(2, null);
		slots[9].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 9), typeOptions, (byte) 0x02, applySetting));
		slots[9].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 9), -12, 12, 25, 0));

		slots[10] = new InputSlot((byte) 10);
		slots[10].setControl(0, new BooleanSettingsItem(true, "PHONO MM 1", Setting.Packet.encodeShortByte(0x1C, (byte) 10), boolOptions, true));
		slots[10].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 10), "Input rename", 13, true, "PHONO MM 1"));
		slots[10].setControl(2, null);
		slots[10].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 10), typeOptions, (byte) 0x02, applySetting));
		slots[10].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 10), -12, 12, 25, 0));

		slots[11] = new InputSlot((byte) 11);
		slots[11].setControl(0, new BooleanSettingsItem(true, "CH-LINK 2", Setting.Packet.encodeShortByte(0x1C, (byte) 11), boolOptions, true));
		slots[11].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 11), "Input rename", 13, true, "CH-LINK 2"));
		slots[11].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 11), clockSources, (byte) 0x04));
		slots[11].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 11), typeOptions, (byte) 0x02, applySetting));
		slots[11].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 11), -12, 12, 25, 0));

		slots[12] = new InputSlot((byte) 12);
		slots[12].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 12), boolOptions, true));
		slots[12].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 12), "Input rename", 13, true, ""));
		slots[12].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 12), clockSources, (byte) 0x04));
		slots[12].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 12), typeOptions, (byte) 0x02, applySetting));
		slots[12].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 12), -12, 12, 25, 0));

		slots[13] = new InputSlot((byte) 13);
		slots[13].setControl(0, new BooleanSettingsItem(true, "COAXIAL 2", Setting.Packet.encodeShortByte(0x1C, (byte) 13), boolOptions, true));
		slots[13].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 13), "Input rename", 13, true, "COAXIAL 2"));
		slots[13].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 13), clockSources, (byte) 0x04));
		slots[13].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 13), typeOptions, (byte) 0x02, applySetting));
		slots[13].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 13), -12, 12, 25, 0));

		slots[14] = new InputSlot((byte) 14);
		slots[14].setControl(0, new BooleanSettingsItem(true, "OPTICAL 2", Setting.Packet.encodeShortByte(0x1C, (byte) 14), boolOptions, true));
		slots[14].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 14), "Input rename", 13, true, "OPTICAL 2"));
		slots[14].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 14), clockSources, (byte) 0x04));
		slots[14].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 14), typeOptions, (byte) 0x02, applySetting));
		slots[14].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 14), -12, 12, 25, 0));

		slots[15] = new InputSlot((byte) 15);
		slots[15].setControl(0, new BooleanSettingsItem(true, "USB 2", Setting.Packet.encodeShortByte(0x1C, (byte) 15), boolOptions, true));
		slots[15].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 15), "Input rename", 13, true, "USB 2"));
		slots[15].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 15), clockSources, (byte) 0x04));
		slots[15].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 15), typeOptions, (byte) 0x02, applySetting));
		slots[15].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 15), -12, 12, 25, 0));

		slots[16] = new InputSlot((byte) 16);
		slots[16].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 16), boolOptions, true));
		slots[16].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 16), "Input rename", 13, true, ""));
		slots[16].setControl(2, null);
		slots[16].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 16), typeOptions, (byte) 0x02, applySetting));
		slots[16].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 16), -12, 12, 25, 0));

		slots[17] = new InputSlot((byte) 17);
		slots[17].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 17), boolOptions, true));
		slots[17].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 17), "Input rename", 13, true, ""));
		slots[17].setControl(2, null);
		slots[17].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 17), typeOptions, (byte) 0x02, applySetting));
		slots[17].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 17), -12, 12, 25, 0));

		slots[18] = new InputSlot((byte) 18);
		slots[18].setControl(0, new BooleanSettingsItem(true, "PHONO MC 2", Setting.Packet.encodeShortByte(0x1C, (byte) 18), boolOptions, true));
		slots[18].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 18), "Input rename", 13, true, "PHONO MC 2"));
		slots[18].setControl(2, null);
		slots[18].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 18), typeOptions, (byte) 0x02, applySetting));
		slots[18].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 18), -12, 12, 25, 0));

		slots[19] = new InputSlot((byte) 19);
		slots[19].setControl(0, new BooleanSettingsItem(true, "PHONO MM 2", Setting.Packet.encodeShortByte(0x1C, (byte) 19), boolOptions, true));
		slots[19].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 19), "Input rename", 13, true, "PHONO MM 2"));
		slots[19].setControl(2, null);
		slots[19].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 19), typeOptions, (byte) 0x02, applySetting));
		slots[19].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 19), -12, 12, 25, 0));

		slots[20] = new InputSlot((byte) 20);
		slots[20].setControl(0, new BooleanSettingsItem(true, "CH-LINK 3", Setting.Packet.encodeShortByte(0x1C, (byte) 20), boolOptions, true));
		slots[20].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 20), "Input rename", 13, true, "CH-LINK 3"));
		slots[20].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 20), clockSources, (byte) 0x04));
		slots[20].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 20), typeOptions, (byte) 0x02, applySetting));
		slots[20].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 20), -12, 12, 25, 0));

		slots[21] = new InputSlot((byte) 21);
		slots[21].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 21), boolOptions, true));
		slots[21].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 21), "Input rename", 13, true, ""));
		slots[21].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 21), clockSources, (byte) 0x04));
		slots[21].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 21), typeOptions, (byte) 0x02, applySetting));
		slots[21].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 21), -12, 12, 25, 0));

		slots[22] = new InputSlot((byte) 22);
		slots[22].setControl(0, new BooleanSettingsItem(true, "COAXIAL 3", Setting.Packet.encodeShortByte(0x1C, (byte) 22), boolOptions, true));
		slots[22].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 22), "Input rename", 13, true, "COAXIAL 3"));
		slots[22].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 22), clockSources, (byte) 0x04));
		slots[22].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 22), typeOptions, (byte) 0x02, applySetting));
		slots[22].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 22), -12, 12, 25, 0));

		slots[23] = new InputSlot((byte) 23);
		slots[23].setControl(0, new BooleanSettingsItem(true, "OPTICAL 3", Setting.Packet.encodeShortByte(0x1C, (byte) 23), boolOptions, true));
		slots[23].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 23), "Input rename", 13, true, "OPTICAL 3"));
		slots[23].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 23), clockSources, (byte) 0x04));
		slots[23].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 23), typeOptions, (byte) 0x02, applySetting));
		slots[23].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 23), -12, 12, 25, 0));

		slots[24] = new InputSlot((byte) 24);
		slots[24].setControl(0, new BooleanSettingsItem(true, "USB 3", Setting.Packet.encodeShortByte(0x1C, (byte) 24), boolOptions, true));
		slots[24].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 24), "Input rename", 13, true, "USB 3"));
		slots[24].setControl(2, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortByte(0x1A, (byte) 24), clockSources, (byte) 0x04));
		slots[24].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 24), typeOptions, (byte) 0x02, applySetting));
		slots[24].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 24), -12, 12, 25, 0));

		slots[25] = new InputSlot((byte) 25);
		slots[25].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 25), boolOptions, true));
		slots[25].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 25), "Input rename", 13, true, ""));
		slots[25].setControl(2, null);
		slots[25].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 25), typeOptions, (byte) 0x02, applySetting));
		slots[25].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 25), -12, 12, 25, 0));

		slots[26] = new InputSlot((byte) 26);
		slots[26].setControl(0, new BooleanSettingsItem(true, "", Setting.Packet.encodeShortByte(0x1C, (byte) 26), boolOptions, true));
		slots[26].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 26), "Input rename", 13, true, ""));
		slots[26].setControl(2, null);
		slots[26].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 26), typeOptions, (byte) 0x02, applySetting));
		slots[26].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 26), -12, 12, 25, 0));

		slots[27] = new InputSlot((byte) 27);
		slots[27].setControl(0, new BooleanSettingsItem(true, "PHONO MC 3", Setting.Packet.encodeShortByte(0x1C, (byte) 27), boolOptions, true));
		slots[27].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 27), "Input rename", 13, true, "PHONO MC 3"));
		slots[27].setControl(2, null);
		slots[27].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 27), typeOptions, (byte) 0x02, applySetting));
		slots[27].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 27), -12, 12, 25, 0));

		slots[28] = new InputSlot((byte) 28);
		slots[28].setControl(0, new BooleanSettingsItem(true, "PHONO MM 3", Setting.Packet.encodeShortByte(0x1C, (byte) 28), boolOptions, true));
		slots[28].setControl(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(0x46, (byte) 28), "Input rename", 13, true, "PHONO MM 3"));
		slots[28].setControl(2, null);
		slots[28].setControl(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(0x1C, (byte) 28), typeOptions, (byte) 0x02, applySetting));
		slots[28].setControl(4, new SeekBarSettingsItem(true, "\t\tGain", gainFormula, 1, Setting.Packet.encodeShortByte(0x1D, (byte) 28), -12, 12, 25, 0));

		// Has to run after all 29 slots are built, so that every non-null slot control reports
		// edits to onValueChanged.
		for (InputSlot slot : slots) {
			if (slot != null) {
				Setting[] controls = slot.getControls();

				if (controls != null) {
					for (Setting control : controls) {
						if (control != null) {
							control.setListener(this);
						}
					}
				}
			}
		}

		ArrayList muteOptions = new ArrayList() {
			{
				add(new Pair("Muted", (byte) 1));
				add(new Pair("Unmuted", (byte) 0));
			}
		};
		// Command 0x12 is 18, the parseMessage case that reads back the mute byte.
		muteControl = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(0x0012), muteOptions, (byte) 0);
		muteControl.setListener(this);

		ArrayList phaseOptions = new ArrayList() {
			{
				add(new Pair("In phase", (byte) 0));
				add(new Pair("Out of phase", (byte) 1));
			}
		};
		// Command 0x17 is 23, read back by setPhaseMode.
		phaseControl = new ChoiceSetting(true, "Phase polarity", Setting.Packet.encodeShort(0x0017), phaseOptions, (byte) 0);
		phaseControl.setListener(this);

		FormulaLabeler balanceFormula = new FormulaLabeler("", "Centered", "", 1, new float[] { 0.f, 0.5f }, 2.f, 2.f);
		// Command 0x1E is 30; the range -12..12 with 25 steps allows one step per unit.
		balanceControl = new SeekBarSettingsItem(true, "Balance", balanceFormula, 1, Setting.Packet.encodeShort(0x001E), -12, 12, 25, 0);
		balanceControl.setListener(this);

		ArrayList monoOptions = new ArrayList() {
			{
				add(new Pair("Stereo", (byte) 0));
				add(new Pair("Mono left", (byte) 1));
				add(new Pair("Mono right", (byte) 2));
			}
		};
		// Command 0x1F is 31; cycleRoomMode steps through the three values 0, 1, 2 in that order.
		monoControl = new ChoiceSetting("Mono mode", Setting.Packet.encodeShort(0x001F), monoOptions, (byte) 0);
		monoControl.setListener(this);

		ArrayList pcmFilterOptions = new ArrayList() {
			{
				add(new Pair("Minimum phase", (byte) 1));
				add(new Pair("Linear phase apodising", (byte) 2));
				add(new Pair("Linear phase sharp", (byte) 3));
				add(new Pair("Ultra-short spline", (byte) 4));
				add(new Pair("Low-ringing spline", (byte) 5));
			}
		};
		// Command 0x18 is 24; refreshOptions later cuts this list down to the first three entries.
		pcmFilterControl = new ChoiceSetting(true, "PCM filter type", Setting.Packet.encodeShort(0x18), pcmFilterOptions, (byte) 1);
		pcmFilterControl.setListener(this);

		ArrayList dsdFilterOptions = new ArrayList() {
			{
				add(new Pair("None", (byte) 0));
				add(new Pair("Minimum phase", (byte) 1));
				add(new Pair("Linear phase apodising", (byte) 2));
				add(new Pair("Linear phase sharp", (byte) 3));
			}
		};
		// Command 0x19 is 25; the option with value 0 exists only for DSD, not for PCM.
		dsdFilterControl = new ChoiceSetting(true, "DSD filter type", Setting.Packet.encodeShort(0x19), dsdFilterOptions, (byte) 1);
		dsdFilterControl.setListener(this);

		// Confirmation tied to value 1 of the C1 type control.
		Setting.Choice applySetting2 = new Setting.Choice(new ArrayList() {
			{
				add((byte) 1);
			}
		}, "Apply setting", "This setting will change the output to the maximum level.\nAre you sure to continue ?");

		ArrayList c1TypeOptions = new ArrayList() {
			{
				add(new Pair("D/A converter", (byte) 1));
				add(new Pair("D/A controller", (byte) 0));
			}
		};
		// Command 0x1B is 27. Value 0 is read by isDacController and 1 by isDacConverter; a change
		// triggers refreshOptions because the display-mode list depends on it.
		c1TypeControl = new ChoiceSetting(true, "C1 type", Setting.Packet.encodeShort(0x001B), c1TypeOptions, (byte) 0, applySetting2);
		c1TypeControl.setListener(this);

		ArrayList volumeStartOptions = new ArrayList() {
			{
				add(new Pair("", (byte) 0));
				add(new Pair("", (byte) 1));
				add(new Pair("", (byte) 2));
				add(new Pair("", (byte) 3));
			}
		};
		// Command 0x2B is 43; visible only while isDacController is true.
		volumeStartControl = new ChoiceSetting(true, "Volume start max", Setting.Packet.encodeShort(0x002B), volumeStartOptions, (byte) 0);
		volumeStartControl.setListener(this);

		ArrayList volumeMaxOptions = new ArrayList() {
			{
				add(new Pair("", (byte) 2));
				add(new Pair("", (byte) 3));
				add(new Pair("", (byte) 4));
				add(new Pair("", (byte) 5));
				add(new Pair("", (byte) 6));
			}
		};
		// Command 0x2C is 44; getMasterVolume maps values 2..6 to -30, -20, -10, 0 and 24 dB.
		volumeMaxControl = new ChoiceSetting(true, "Volume max", Setting.Packet.encodeShort(0x002C), volumeMaxOptions, (byte) 5);
		volumeMaxControl.setListener(this);

		ArrayList usbAudioClassOptions = new ArrayList() {
			{
				add(new Pair("", (byte) 0));
				add(new Pair("2.0 (above 96 kHz)", (byte) 1));
			}
		};
		// Command 0x2D is 45, shown only while a USB card is installed.
		usbAudioClassControl = new ChoiceSetting(true, "USB audio class", Setting.Packet.encodeShort(0x002D), usbAudioClassOptions, (byte) 0);
		usbAudioClassControl.setListener(this);

		ArrayList usbPowerOptions = new ArrayList() {
			{
				add(new Pair("Auto shutdown", (byte) 0));
				add(new Pair("Always on", (byte) 1));
			}
		};
		// Command 0x2E is 46, shown under the same USB condition as the class setting.
		usbPowerControl = new ChoiceSetting(true, "USB audio power", Setting.Packet.encodeShort(0x002E), usbPowerOptions, (byte) 1);
		usbPowerControl.setListener(this);

		// Value 13 has no entry, so the byte values are not contiguous and options must be matched
		// by value, not by position.
		ArrayList phonoCurveOptions = new ArrayList() {
			{
				add(new Pair("RIAA", (byte) 0));
				add(new Pair("", (byte) 1));
				add(new Pair("", (byte) 2));
				add(new Pair("", (byte) 3));
				add(new Pair("Columbia N78", (byte) 4));
				add(new Pair("Columbia LP M33", (byte) 5));
				add(new Pair("", (byte) 6));
				add(new Pair("", (byte) 7));
				add(new Pair("AES", (byte) 8));
				add(new Pair("LGC DECCA", (byte) 9));
				add(new Pair("CCIR-134", (byte) 10));
				add(new Pair("", (byte) 11));
				add(new Pair("", (byte) 12));
				add(new Pair("TELDEC", (byte) 14));
			}
		};
		// Command 0x2F is 47, shown only with a phono MC or MM card.
		phonoCurveControl = new ChoiceSetting(true, "Phono curve", Setting.Packet.encodeShort(0x002F), phonoCurveOptions, (byte) 0);
		phonoCurveControl.setListener(this);

		// Value 9 has no entry; refreshOptions rebuilds this list to drop the filter and phono
		// entries when they do not apply.
		ArrayList shortcutOptions = new ArrayList() {
			{
				add(new Pair("None", (byte) 0));
				add(new Pair("Mute", (byte) 1));
				add(new Pair("Phase polarity", (byte) 2));
				add(new Pair("Clock source", (byte) 3));
				add(new Pair("Input gain", (byte) 4));
				add(new Pair("PCM filter type", (byte) 5));
				add(new Pair("DSD filter type", (byte) 6));
				add(new Pair("Display mode", (byte) 7));
				add(new Pair("", (byte) 8));
				add(new Pair("Color", (byte) 10));
				add(new Pair("Mono mode", (byte) 11));
				add(new Pair("Phono curve", (byte) 12));
			}
		};
		shortcutControls = new ChoiceSetting[8];
		shortcutControls[0] = null;
		shortcutControls[1] = null;
		// For i = 2..7 the label number is i - 1 and the sub-byte is i, so i = 2 gives "Shortcut
		// 1" at command 96 sub 2, the same index parseShortcutBlock and setShortcutValue use.
		for (byte i = 2; i <= 7; i++) {
			String shortcutLabel = String.format(Locale.US, "Shortcut %d", i - 1);

			shortcutControls[i] = new ChoiceSetting(true, shortcutLabel, Setting.Packet.encodeShortByte(96, i), shortcutOptions, (byte) 0);
			shortcutControls[i].setListener(this);
		}

		ArrayList displayModeOptions = new ArrayList() {
			{
				add(new Pair<String, Byte>("Off", (byte) 1));
				add(new Pair<String, Byte>("Status", (byte) 0));
				add(new Pair<String, Byte>("Volume", (byte) 2));
			}
		};
		// Command 0x40 is 64. Value 1 is listed first, so list order does not follow value order;
		// applyModeByte remembers 0 or 1 for restoreDisplayMode.
		displayModeControl = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(0x0040), displayModeOptions, (byte) 0);
		displayModeControl.setListener(this);

		ArrayList standbyOptions = new ArrayList() {
			{
				add(new Pair<Boolean, Byte>(true, (byte) 0));
				add(new Pair<Boolean, Byte>(false, (byte) 1));
			}
		};
		// Command 0x41 is 65; the pairs map true to 0 and false to 1.
		standbyControl = new ToggleSetting(true, "", Setting.Packet.encodeShort(0x0041), standbyOptions, (byte) 0);
		standbyControl.setListener(this);

		// Brightness and Color carry no address and only act as headings on the Display page.
		brightnessControl = new ValueSettingsItem(true, "Brightness");
		colorControl = new ValueSettingsItem(true, "Color");

		FormulaLabeler dfmt = new FormulaLabeler("", new float[] { 0.f, 10.f });
		// Command 0x42 is 66 with sub 3 for normal and 4 for dimmed, the channel numbers
		// updateBrightness switches on; the 1..10 range can be widened by a maximum sent from the
		// device.
		normalBrightnessControl = new SeekBarSettingsItem("\t\tNormal", dfmt, Setting.Packet.encodeShortByte(0x42, (byte) 3), 1, 10, 10, 10);
		normalBrightnessControl.setListener(this);
		dimmedBrightnessControl = new SeekBarSettingsItem("\t\tDimmed", dfmt, Setting.Packet.encodeShortByte(0x42, (byte) 4), 1, 10, 10, 10);
		dimmedBrightnessControl.setListener(this);

		// Eight ARGB colours mapped to bytes 0..7; the last entry is fully transparent black.
		ArrayList colorOptions = new ArrayList() {
			{
				add(new Pair(0xFFFF0000, (byte) 0));
				add(new Pair(0xFF00FF00, (byte) 1));
				add(new Pair(0xFF0000FF, (byte) 2));
				add(new Pair(0xFFFFFFFF, (byte) 3));
				add(new Pair(0xFFFFFF00, (byte) 4));
				add(new Pair(0xFFFF00FF, (byte) 5));
				add(new Pair(0xFF00FFFF, (byte) 6));
				add(new Pair(0x00000000, (byte) 7));
			}
		};

		// Command 0x43 is 67 with sub 0, 1 and 2, the channel numbers matchChannelData uses to
		// pick among these three controls.
		pcmColorControl = new ColorSetting(true, "\t\tPCM", Setting.Packet.encodeShortByte(0x43, (byte) 0), colorOptions, new byte[] { 0x00, 0x0A }, new byte[] { });
		pcmColorControl.setListener(this);

		auxColorControl = new ColorSetting(true, "", Setting.Packet.encodeShortByte(0x43, (byte) 1), colorOptions, new byte[] { 0x00, 0x0A }, new byte[] { });
		auxColorControl.setListener(this);

		analogColorControl = new ColorSetting(true, "\t\tAnalog", Setting.Packet.encodeShortByte(0x43, (byte) 2), colorOptions, new byte[] { 0x00, 0x0A }, new byte[] { });
		analogColorControl.setListener(this);

		// Holds a null object until updateFirmwareVersion replaces the list with one Integer,
		// which is why every firmware check tests for null before casting.
		ArrayList firmwareOptions = new ArrayList() {
			{
				add(new Pair(null, (byte) 0));
			}
		};
		firmwareVersionControl = new ValueSettingsItem(true, "Firmware version", 0, firmwareOptions, (byte) 0);

		ArrayList upsamplerOptions = new ArrayList() {
			{
				add(new Pair("None", (byte) 0));
				add(new Pair("Basic", (byte) 1));
				add(new Pair("Spline", (byte) 2));
			}
		};
		upsamplerControl = new ValueSettingsItem(true, "Upsampler", 0, upsamplerOptions, (byte) 1);

		ArrayList slotSyncOptions = new ArrayList() {
			{
				add(new Pair("None", (byte) 0));
				add(new Pair("Sync I/O", (byte) 6));
			}
		};
		// Value 6 marks the synchro card, which isSlotSynchro tests to decide which clock options
		// and controls apply.
		slotSynchroControl = new ValueSettingsItem(true, "Slot synchro", 0, slotSyncOptions, (byte) 0);

		ArrayList slotEthernetOptions = new ArrayList() {
			{
				add(new Pair("None", (byte) 0));
				add(new Pair("Control", (byte) 5));
				add(new Pair("Streaming", (byte) 6));
				add(new Pair("Streaming HD", (byte) 13));
			}
		};
		// Values 5, 6 and 13 are the ones isSlotOfType checks; 6 and 13 add the streaming page,
		// controller and gapless toggles.
		slotEthernetControl = new ValueSettingsItem(true, "Slot ethernet", 0, slotEthernetOptions, (byte) 0);

		// Values come in groups of three that the matching helpers test: 1-3 digital, 4-6 USB, 7-9
		// line, 10-12 phono MC, 13-15 phono MM and 16-18 digital HD. The value -3 that setSlotInfo
		// writes equals (byte) 0xFD.
		ArrayList inputSourceOptions = new ArrayList() {
			{
				add(new Pair("None", (byte) 0));
				add(new Pair("Digital in 1", (byte) 1));
				add(new Pair("Digital in 2", (byte) 2));
				add(new Pair("Digital in 3", (byte) 3));
				add(new Pair("USB in 1", (byte) 4));
				add(new Pair("USB in 2", (byte) 5));
				add(new Pair("USB in 3", (byte) 6));
				add(new Pair("Line in 1", (byte) 7));
				add(new Pair("Line in 2", (byte) 8));
				add(new Pair("Line in 3", (byte) 9));
				add(new Pair("Phono MC 1", (byte) 10));
				add(new Pair("Phono MC 2", (byte) 11));
				add(new Pair("Phono MC 3", (byte) 12));
				add(new Pair("Phono MM 1", (byte) 13));
				add(new Pair("Phono MM 2", (byte) 14));
				add(new Pair("Phono MM 3", (byte) 15));
				add(new Pair("Digital in HD 1", (byte) 16));
				add(new Pair("Digital in HD 2", (byte) 17));
				add(new Pair("Digital in HD 3", (byte) 18));
				add(new Pair("Unknown", (byte) 0xFE));
				add(new Pair("Unsupported", (byte) 0xFD));
			}
		};
		slot1Control = new ValueSettingsItem(true, "Slot 1", 0, inputSourceOptions, (byte) 0);
		slot2Control = new ValueSettingsItem(true, "Slot 2", 0, inputSourceOptions, (byte) 0);
		slot3Control = new ValueSettingsItem(true, "Slot 3", 0, inputSourceOptions, (byte) 0);

		ArrayList outputOptions = new ArrayList() {
			{
				add(new Pair("None", (byte) 0));
				add(new Pair("", (byte) 1));
				add(new Pair("DAC right", (byte) 2));
				add(new Pair("Digital out left", (byte) 3));
				add(new Pair("Digital out right", (byte) 4));
				add(new Pair("", (byte) 5));
				add(new Pair("", (byte) 6));
			}
		};
		outputLeftControl = new ValueSettingsItem(true, "Output left", 0, outputOptions, (byte) 0);
		outputRightControl = new ValueSettingsItem(true, "Output right", 0, outputOptions, (byte) 0);

		// Index 0 belongs to the left output and 1 to the right; 0 means no rate has been
		// received, and refreshOptions then leaves that output's list alone.
		slotRates = new int[]{0, 0};
		outputSlots = new ValueSettingsItem[]{slotSynchroControl, slotEthernetControl, slot1Control, slot2Control, slot3Control, outputLeftControl, outputRightControl};

		ArrayList macOptions = new ArrayList() {
			{
				add(new Pair(macAddress, (byte) 0));
			}
		};
		// The constructor's MAC address becomes the device identity returned by getIdentifier and
		// compared in equals and hashCode.
		macAddressControl = new ValueSettingsItem(true, "MAC address", 0, macOptions, (byte) 0);

		ArrayList ipOptions = new ArrayList() {
			{
				// Starts as the loopback address, so getInetAddress is not null before the first
				// packet; setAddress compares against it and replaces it.
				InetAddress loopback = InetAddress.getLoopbackAddress();
				add(new Pair(loopback, (byte) 0));
			}
		};
		ipAddressControl = new ValueSettingsItem(true, "IP address", 0, ipOptions, (byte) 0);

		ArrayList presetOptions = new ArrayList() {
			{
				add(new Pair("Power master", (byte) 1));
				add(new Pair("Master", (byte) 2));
				add(new Pair("Client", (byte) 3));
				add(new Pair("Custom", (byte) 4));
			}
		};
		// Command 0x50 sub 1 belongs to the network record that buildPacket rewrites as a whole;
		// value 4 shows the group controls in refreshVisibility.
		rolePresetControl = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(0x0050, (byte) 1), presetOptions, (byte) 2);
		rolePresetControl.setListener(this);

		ArrayList roomOptions = new ArrayList() {
			{
				add(new Pair("1", (byte) 0));
				add(new Pair("2", (byte) 1));
				add(new Pair("3", (byte) 2));
				add(new Pair("4", (byte) 3));
				add(new Pair("5", (byte) 4));
				add(new Pair("6", (byte) 5));
				add(new Pair("7", (byte) 6));
			}
		};
		// Sub 0 of command 0x50; parseMessage also selects this control from each command-0
		// sequence number.
		roomControl = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(0x0050, (byte) 0), roomOptions, (byte) 0);
		roomControl.setListener(this);

		ArrayList powerOverEthernetOptions = new ArrayList() {
			{
				add(new Pair("", (byte) 0));
				add(new Pair("If Power-over-Ethernet", (byte) 1));
				add(new Pair("Yes", (byte) 2));
			}
		};
		// Sub 5 of command 0x50; refreshOptions keeps the value-2 option only for ethernet cards 5
		// or 13.
		powerOverEthernetControl = new ChoiceSetting(true, "", Setting.Packet.encodeShortByte(0x0050, (byte) 5), powerOverEthernetOptions, (byte) 1);
		powerOverEthernetControl.setListener(this);

		ArrayList ipSettingsOptions = new ArrayList() {
			{
				add(new Pair("", (byte) 0));
				add(new Pair("Direct-Link", (byte) 1));
				add(new Pair("Manual", (byte) 2));
			}
		};
		ipSettingsControl = new ValueSettingsItem(true, "IP settings", 0, ipSettingsOptions, (byte) 0);

		// Sub 6 of command 0x50, at most 13 characters here; buildPacket sends 13 bytes with the
		// last one forced to zero.
		nicknameControl = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(0x0050, (byte) 6), "Device rename", 13, true, "");
		nicknameControl.setListener(this);

		ArrayList powerOffOptions = new ArrayList() {
			{
				add(new Pair("", (byte) 0));
				add(new Pair("Yes", (byte) 1));
			}
		};
		powerOffControl = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(0x0050, (byte) 7), powerOffOptions, (byte) 1);
		powerOffControl.setListener(this);

		roomFunctionsControl = new ValueSettingsItem(true, "Room functions");
		groupFunctionsControl = new ValueSettingsItem(true, "Group functions");

		ArrayList groupOptions = new ArrayList() {
			{
				add(new Pair("Group 1", (byte) 0));
				add(new Pair("Group 2", (byte) 1));
				add(new Pair("Group 3", (byte) 2));
				add(new Pair("Group 4", (byte) 3));
				add(new Pair("Group 5", (byte) 4));
				add(new Pair("Group 6", (byte) 5));
				add(new Pair("Group 7", (byte) 6));
				add(new Pair("Group 8", (byte) 7));
			}
		};
		// The address bytes after 0x50 are 3 then 0, 1 or 2, which buildPacket compares with
		// bytesToUnsignedShort(3, n) to find the group being edited; the power group uses 2 then
		// 1.
		volumeGroupControl = new FlagsSettingsItem(true, "\t\tVolume", Setting.Packet.encodeShortBytes2(0x0050, (byte) 3, (byte) 0), groupOptions, (byte) 0, false, false);
		volumeGroupControl.setListener(this);
		inputGroupControl = new FlagsSettingsItem(true, "\t\tInput", Setting.Packet.encodeShortBytes2(0x0050, (byte) 3, (byte) 1), groupOptions, (byte) 0, false, false);
		inputGroupControl.setListener(this);
		phaseGroupControl = new FlagsSettingsItem(true, "\t\tPhase", Setting.Packet.encodeShortBytes2(0x0050, (byte) 3, (byte) 2), groupOptions, (byte) 0, false, false);
		phaseGroupControl.setListener(this);
		powerGroupControl = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(0x0050, (byte) 2, (byte) 1), groupOptions, (byte) 0, false, false);
		powerGroupControl.setListener(this);

		ArrayList controllerOptions = new ArrayList() {
			{
				add(new Pair<Boolean, Byte>(true, (byte) 1));
				add(new Pair<Boolean, Byte>(false, (byte) 0));
			}
		};
		// Command 0xFFFF is 65535, which onValueChanged handles on the client: sub 0 is this
		// controller toggle and sub 1 the gapless toggle.
		controllerControl = new ToggleSetting(true, "Controller", Setting.Packet.encodeShortByte(0xFFFF, (byte) 0), controllerOptions, (byte) 1);
		controllerControl.setListener(this);

		ArrayList gaplessOptions = new ArrayList() {
			{
				add(new Pair<Boolean, Byte>(true, (byte) 1));
				add(new Pair<Boolean, Byte>(false, (byte) 0));
			}
		};
		gaplessControl = new ToggleSetting(true, "Gapless", Setting.Packet.encodeShortByte(0xFFFF, (byte) 1), gaplessOptions, (byte) 1);
		gaplessControl.setListener(this);

		// Until a selection byte arrives, slot 4 counts as selected.
		selectedSlot = getSlot((byte) 4);

		slotList = new ArrayList();

		upnpClient = new UpnpManager(this, isEnabledNow(), null, null);
	}

	/**
	 * Hands the whole record to the colour control of channel 0, 1 or 2 and passes byte 4, if
	 * present, to updateBrightness. For channels 0-2 updateBrightness returns false, so only
	 * channels 3 and 4 change brightness here, and those fall to the default case without touching
	 * a colour control.
	 */
	private boolean matchChannelData(byte channel, byte[] data) {
		int length = data.length;
		boolean levelChanged;

		if (length > 4) {
			levelChanged = updateBrightness(channel, data[4], -1);
		} else {
			levelChanged = false;
		}

		boolean changed;

		switch (channel) {
		case 0:
			changed = pcmColorControl.updateFrom(Arrays.copyOfRange(data, 0, length));
			break;
		case 1:
			changed = auxColorControl.updateFrom(Arrays.copyOfRange(data, 0, length));
			break;
		case 2:
			changed = analogColorControl.updateFrom(Arrays.copyOfRange(data, 0, length));
			break;
		default:
			return levelChanged;
		}

		return changed | levelChanged;
	}

	private int parseStatusFrame(byte[] data) {
		// Frames shorter than two bytes or from a model other than 259 yield Integer.MIN_VALUE,
		// which parseMessage logs and treats as no change.
		if ((data != null ? data.length : 0) < 2) {
			return Integer.MIN_VALUE;
		}
		Packet.bytesToUnsignedShort(data[0], data[1]);
		if (model == 259) {
			return parseFullFrame(data);
		}
		return Integer.MIN_VALUE;
	}

	// Line inputs 1-3
	private boolean matchesInputTypeA(byte type) {
		// Scans the three card slots; a type of -1 matches any line-input card (7, 8 or 9), any
		// other type must match a slot value exactly, so 7 matches only line input 1.
		for (int i = 2; i <= 4; i++) {
			byte value = outputSlots[i].getValue();
			if (value == type) {
				return true;
			}
			if (type == -1 && (value == 7 || value == 8 || value == 9)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the 576-byte full status frame and returns a change mask. Firmware is read first
	 * because setSlotInfo calls isHighFirmware. Bytes 6-16 are slot info, 17 channel mode, 19-511
	 * slot records, then single settings from 512, colour records at 523-537, brightness at
	 * 538-541, shortcuts at 542-549, network fields at 550-553, nickname at 554-566 and group
	 * bytes at 567-575.
	 */
	private int parseFullFrame(byte[] data) {
		if ((data != null ? data.length : 0) != 576) {
			return Integer.MIN_VALUE;
		}

		int res = updateFirmwareVersion(Packet.bytesToUnsignedShort(data[0], data[1])) ? 1 : 0;

		// 1671 is 0x687, bits 0, 1, 2, 7, 9 and 10; this plain assignment replaces the firmware
		// bit, which is included in it.
		if (setSlotInfo(Arrays.copyOfRange(data, 6, 17))) {
			refreshOptions(2);
			res = 1671;
		}

		// 29 records of 17 bytes take 493 bytes, from index 19 to 511.
		if (parseSlotBlock(Arrays.copyOfRange(data, 19, 512))) {
			res = 1671;
		}

		if (setChannelMode(data[17])) {
			res |= 4;
		}

		if (setBalance(data[512])) {
			res |= 1;
		}

		// The filter setters return 0 or 1 as ints, so they can be OR-ed into the mask without a
		// branch.
		res |= setPcmFilter(data[513]) | setDsdFilter(data[514]);

		if (setC1Type(data[515])) {
			refreshOptions(2);
			res |= 0x87;
		}

		if (setVolumeStart(data[516])) {
			res |= 1;
		}

		if (setVolumeMax(data[517])) {
			res |= 1;
		}

		if (setUsbAudioClass(data[518])) {
			res |= 1;
		}

		if (setUsbAudioPower(data[519])) {
			res |= 1;
		}

		if (setPhonoCurve(data[520])) {
			res |= 1;
		}

		res |= applyModeByte(data[521]);

		if (setStandby(data[522])) {
			res |= 1;
		}

		// Each colour record is five bytes; its byte 4 goes to updateBrightness, which ignores
		// channels 0-2.
		if (matchChannelData((byte) 0, Arrays.copyOfRange(data, 523, 528))) {
			res |= 1;
		}

		if (matchChannelData((byte) 1, Arrays.copyOfRange(data, 528, 533))) {
			res |= 1;
		}

		if (matchChannelData((byte) 2, Arrays.copyOfRange(data, 533, 538))) {
			res |= 1;
		}

		// Each brightness pair is stored maximum first, then value: 538 and 539 for normal, 540
		// and 541 for dimmed.
		if (updateBrightness((byte) 3, data[539], data[538])) {
			res |= 1;
		}

		if (updateBrightness((byte) 4, data[541], data[540])) {
			res |= 1;
		}

		// Eight bytes whose positions are the shortcut indices; only positions 2..7 are used.
		if (parseShortcutBlock(Arrays.copyOfRange(data, 542, 550))) {
			res |= 3;
		}

		if (setRolePreset(data[550])) {
			res |= 5;
		}

		if (setIpSetting(data[551])) {
			res |= 5;
		}

		if (setPowerOverEthernet(data[552])) {
			res |= 5;
		}

		if (setPowerOffCommand(data[553])) {
			res |= 5;
		}

		if (setNickname(Arrays.copyOfRange(data, 554, 567))) {
			res |= 0x15;
		}

		// Bit 6 of byte 567 is the power-group flag for zone 0.
		if (applyPowerGroupBit(0, data[567])) {
			res |= 0xd;
		}

		if (applyGroupBytes(0, Arrays.copyOfRange(data, 568, 576))) {
			return res | 0xd;
		}

		return res;
	}

	/**
	 * For a version within 0..65535 the result is String.format of base with the high and low
	 * bytes; 1031 is 0x0407, so 4 and 7 are passed. Any other version leaves base unchanged.
	 */
	private String formatLabel(String base, int version) {
		if (version >= 0 && version < 65536) {
			base = String.format(Locale.US, "", base, version >> 8, version & 0xff);
		}
		return base;
	}

	private int parseSmallFrame(byte[] data) {
		// Same checks as parseStatusFrame, for the 141-byte small frame.
		if ((data != null ? data.length : 0) < 2) {
			return Integer.MIN_VALUE;
		}
		Packet.bytesToUnsignedShort(data[0], data[1]);
		if (model == 259) {
			return parseSmallFrameBody(data);
		}
		return Integer.MIN_VALUE;
	}

	// Phono MC inputs 1-3
	private boolean matchesInputTypeB(byte type) {
		// Same scan as matchesInputTypeA for phono MC values; -1 matches 10, 11 or 12.
		for (int i = 2; i <= 4; i++) {
			byte value = outputSlots[i].getValue();
			if (value == type) {
				return true;
			}
			if (type == -1 && (value == 10 || value == 11 || value == 12)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The 141-byte small frame holds 29 three-byte slot summaries at 3-89, followed by the same
	 * single settings as the full frame shifted from 512 to 90. It has no firmware, slot info,
	 * channel mode or nickname, so the result leaves those unchanged.
	 */
	private int parseSmallFrameBody(byte[] data) {
		if ((data != null ? data.length : 0) != 141) {
			return Integer.MIN_VALUE;
		}

		int res = parseSlotSummary(Arrays.copyOfRange(data, 3, 90)) ? 1671 : 0;

		if (setBalance(data[90])) {
			res |= 1;
		}

		res |= setPcmFilter(data[91]) | setDsdFilter(data[92]);

		if (setC1Type(data[93])) {
			refreshOptions(2);
			res |= 0x87;
		}

		if (setVolumeStart(data[94])) {
			res |= 1;
		}

		if (setVolumeMax(data[95])) {
			res |= 1;
		}

		if (setUsbAudioClass(data[96])) {
			res |= 1;
		}

		if (setUsbAudioPower(data[97])) {
			res |= 1;
		}

		if (setPhonoCurve(data[98])) {
			res |= 1;
		}

		res |= applyModeByte(data[99]);

		if (setStandby(data[100])) {
			res |= 1;
		}

		if (matchChannelData((byte) 0, Arrays.copyOfRange(data, 101, 106))) {
			res |= 1;
		}

		if (matchChannelData((byte) 1, Arrays.copyOfRange(data, 106, 111))) {
			res |= 1;
		}

		if (matchChannelData((byte) 2, Arrays.copyOfRange(data, 111, 116))) {
			res |= 1;
		}

		if (updateBrightness((byte) 3, data[117], data[116])) {
			res |= 1;
		}

		if (updateBrightness((byte) 4, data[119], data[118])) {
			res |= 1;
		}

		if (parseShortcutBlock(Arrays.copyOfRange(data, 120, 128))) {
			res |= 3;
		}

		if (setRolePreset(data[128])) {
			res |= 5;
		}

		if (setIpSetting(data[129])) {
			res |= 5;
		}

		if (setPowerOverEthernet(data[130])) {
			res |= 5;
		}

		if (setPowerOffCommand(data[131])) {
			res |= 5;
		}

		if (applyPowerGroupBit(0, data[132])) {
			res |= 0xd;
		}

		if (applyGroupBytes(0, Arrays.copyOfRange(data, 133, 141))) {
			return res | 0xd;
		}

		return res;
	}

	// Phono MM inputs 1-3
	private boolean matchesInputTypeC(byte type) {
		// Same scan for phono MM values; -1 matches 13, 14 or 15.
		for (int i = 2; i <= 4; i++) {
			byte value = outputSlots[i].getValue();
			if (value == type) {
				return true;
			}
			if (type == -1 && (value == 13 || value == 14 || value == 15)) {
				return true;
			}
		}
		return false;
	}

	private int setDsdFilter(byte value) {
		return dsdFilterControl.selectValue(value) ? 1 : 0;
	}

	private boolean setStatusIndex(int v) {
		// Rejects out-of-range indices so getStatusLabel cannot index past the array; callers pass
		// unsigned bytes, so negatives do not occur.
		if (v >= statusLabels.length) {
			return false;
		}
		if (statusIndex != v) {
			statusIndex = v;
			return true;
		}
		return false;
	}

	private boolean setPageIndex(int v) {
		// Bounded by primaryLabels, which has the same length as secondaryLabels, so both label
		// getters stay in range.
		if (v >= primaryLabels.length) {
			return false;
		}
		if (pageIndex != v) {
			pageIndex = v;
			return true;
		}
		return false;
	}

	private int applyModeByte(byte value) {
		// Values 1 and 0 are remembered for restoreDisplayMode, value 2 is not, so the display
		// returns to off or status after a temporary volume display.
		if (displayModeControl.selectValue(value)) {
			if (value == 1 || value == 0) {
				savedMode = value;
			}
			return 1;
		}
		return 0;
	}

	private boolean updateFirmwareVersion(int version) {
		// Replaces the single option with the new version as an Integer; returns false for an
		// unchanged version and for values outside 0..65535.
		if (version >= 0 && version <= 65535) {
			if (firmwareVersionControl.getSelectedObject() != null && ((Integer) firmwareVersionControl.getSelectedObject()).intValue() == version) {
				return false;
			}
			List list = new ArrayList<>();
			list.add(new Pair(Integer.valueOf(version), Byte.valueOf((byte) 0)));
			firmwareVersionControl.setValues(list);
			return true;
		}
		return false;
	}

	private boolean setClockSource(byte slotIndex, byte value) {
		// The result of selectValue is not used; the value is compared before and after, so a
		// rejected or unknown value counts as no change.
		InputSlot slot = getSlot(slotIndex);
		if (slot != null) {
			ChoiceSetting setting = (ChoiceSetting) slot.getControl(2);
			if (setting != null) {
				byte oldValue = setting.getValue();
				setting.selectValue(value);
				if (oldValue != setting.getValue()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean setGainValue(byte slotIndex, byte value) {
		// Same before-and-after comparison on the gain control at position 4; the byte is passed
		// signed, so 0xF4 arrives as -12.
		InputSlot slot = getSlot(slotIndex);
		if (slot != null) {
			SeekBarSettingsItem control = (SeekBarSettingsItem) slot.getControl(4);
			if (control != null) {
				int oldValue = control.getValue();
				control.setValue(value);
				if (oldValue != control.getValue()) {
					return true;
				}
			}
		}
		return false;
	}

	// Bits 0-5 select the input, bit 6 and bit 7 are status flags
	private boolean updateSelectedInput(byte value) {
		// The low six bits give indices 0..63; for 29 and above getSlot returns null and
		// selectedSlot becomes null, but that alone is not reported as a change. For 0x45 slot 5
		// is selected and extendedFlag is set.
		InputSlot slot = getSlot((byte) (value & 0x3f));
		boolean changed = slot != null && selectedSlot != slot;
		boolean extended = (value & 0x40) != 0;
		changed = changed | extendedFlag != extended;
		selectedSlot = slot;
		extendedFlag = extended;
		boolean bit7 = (value & 0x80) != 0;
		changed = changed | flagBit7 != bit7;
		flagBit7 = bit7;
		return changed;
	}

	/**
	 * Compares the shown label before and after the update, using the toggle's name when the text
	 * is null. The method returns true whenever the default name is in use, even when the label
	 * did not change.
	 */
	private boolean updateLabel(byte slotIndex, byte[] data) {
		InputSlot slot = getSlot(slotIndex);
		if (slot != null) {
			TextSettingsItem nameCtrl = (TextSettingsItem) slot.getControl(1);
			if (nameCtrl != null) {
				String oldName = nameCtrl.getText();
				boolean defName;
				if (oldName == null) {
					oldName = ((BooleanSettingsItem) slot.getControl(0)).getName();
					defName = true;
				} else {
					defName = false;
				}
				nameCtrl.updateFrom(data);
				String newName = nameCtrl.getText();
				if (newName == null) {
					newName = ((BooleanSettingsItem) slot.getControl(0)).getName();
					defName = true;
				}
				if (!oldName.equals(newName)) {
					return true;
				}
				return defName;
			}
		}
		return false;
	}

	private boolean updateInputType(byte slotIndex, byte inputType) {
		InputSlot slot = getSlot(slotIndex);
		if (slot != null) {
			// Checked is set only for types above 1 and visible for types above 0, so 0 hides the
			// slot, 1 shows it unchecked and leaves the type control alone, and 2 or 3 also select
			// the normal or bypass type.
			boolean changed = slot.updateVisibility(inputType > 1);
			if (slot.updateControls(inputType > 0)) {
				changed = true;
			}
			if (inputType != 1) {
				ChoiceSetting typeSetting = (ChoiceSetting) slot.getControl(3);
				if (typeSetting != null) {
					byte oldValue = typeSetting.getValue();
					typeSetting.selectValue(inputType);
					if (oldValue != typeSetting.getValue()) {
						return true;
					}
				}
			}
			return changed;
		}
		return false;
	}

	private boolean parseSlotBlock(byte[] slotData) {
		// Each 17-byte record holds type at 0, gain at 1, clock at 2, an unused byte at 3 and a
		// 13-byte name at 4-16; slot 2 starts at offset 34. The non-short-circuit | makes all four
		// updates run for every slot.
		if (slotData.length < 493) {
			return false;
		}
		boolean changed = false;
		for (int i = 0; i < 29; i++) {
			int offset = i * 17;
			changed = changed | updateInputType((byte) i, slotData[offset]) | setGainValue((byte) i, slotData[offset + 1])
					| setClockSource((byte) i, slotData[offset + 2])
					| updateLabel((byte) i, Arrays.copyOfRange(slotData, offset + 4, offset + 17));
		}
		return changed;
	}

	private boolean parseSlotSummary(byte[] summaryData) {
		// Three bytes per slot (type, gain, clock) with no name, 87 bytes for 29 slots.
		if (summaryData.length < 87) {
			return false;
		}
		boolean changed = false;
		for (int i = 0; i < 29; i++) {
			int offset = i * 3;
			changed = changed | updateInputType((byte) i, summaryData[offset]) | setGainValue((byte) i, summaryData[offset + 1])
					| setClockSource((byte) i, summaryData[offset + 2]);
		}
		return changed;
	}

	private boolean setStandby(byte value) {
		// Compares before and after, so a byte with no matching option is not a change.
		byte oldValue = standbyControl.getValue();
		standbyControl.selectValue(value);
		return standbyControl.getValue() != oldValue;
	}

	private boolean isSlotSynchro() {
		// Only value 6 of the synchro control counts, which decides the clock-source options and
		// controls.
		return slotSynchroControl.getValue() == 6;
	}

	private boolean setPolarity(byte value) {
		// Values other than 0, 1 and 2 are ignored and reported as no change.
		if (value != 2 && value != 1 && value != 0) {
			return false;
		}
		if (polarity != value) {
			polarity = value;
			return true;
		}
		return false;
	}

	// USB inputs 1-3
	private boolean matchesInputTypeD(byte type) {
		// Same scan for USB values; -1 matches 4, 5 or 6.
		for (int i = 2; i <= 4; i++) {
			byte value = outputSlots[i].getValue();
			if (value == type) {
				return true;
			}
			if (type == -1 && (value == 4 || value == 5 || value == 6)) {
				return true;
			}
		}
		return false;
	}

	private boolean setMuteMode(byte value) {
		// The low nibble selects the mute option and bit 6 is flagA. Only a change in whether
		// value 1 is selected counts, so 0x41 from unmuted reports a change, sets muted and sets
		// flagA.
		boolean oldIsMuted = muteControl.getValue() == 1;
		muteControl.selectValue((byte) (value & 0xf));
		boolean changed = oldIsMuted != (muteControl.getValue() == 1);
		boolean flag6 = (value & 0x40) != 0;
		changed = changed | (flagA != flag6);
		flagA = flag6;
		return changed;
	}

	private boolean isControlEnabled() {
		// True only when the selected slot is active, its type control exists and is 2, the device
		// is not a converter, and the level word is not muted; getBalance and the level mask bits
		// depend on it.
		InputSlot slot = this.selectedSlot;
		if (slot == null) {
			return false;
		}
		if (!slot.isActive()) {
			return false;
		}
		ChoiceSetting setting = (ChoiceSetting) this.selectedSlot.getControl(3);
		if (setting == null) {
			return false;
		}
		if (setting.getValue() != 2) {
			return false;
		}
		if (isDacConverter()) {
			return false;
		}
		return !muteFlag;
	}

	private int parseInputFrame(int zone, byte[] data) {
		// Parses the 48-byte network record of zone 0: room, role, power bit, eight group bytes at
		// 3-10, IP setting, PoE, 13-byte nickname at 13-25 and power-off at 26. A role change
		// assigns 7 and so replaces the room bits. Any other length yields Integer.MIN_VALUE.
		int res = 0;
		if ((data != null ? data.length : 0) != 48) {
			return Integer.MIN_VALUE;
		}
		if (setRoomIndex(data[0])) {
			res = 5;
		}
		if (setRolePreset(data[1])) {
			res = 7;
		}
		if (applyPowerGroupBit(zone, data[2])) {
			res |= 0xd;
		}
		if (applyGroupBytes(zone, Arrays.copyOfRange(data, 3, 11))) {
			res |= 0xd;
		}
		if (setIpSetting(data[11])) {
			res |= 5;
		}
		if (setPowerOverEthernet(data[12])) {
			res |= 5;
		}
		if (setNickname(Arrays.copyOfRange(data, 13, 26))) {
			res |= 0x15;
		}
		if (setPowerOffCommand(data[26])) {
			return res | 5;
		}
		return res;
	}

	private byte[] buildPacket(int zone, int value, byte[] values) {
		// Rebuilds the whole command-80 record in the layout parseInputFrame reads, putting values
		// in the field named by value and current control values everywhere else: 0 room, 1 role,
		// 0x0201 power, 0x0300..0x0302 groups, 4 IP setting, 5 PoE, 6 nickname, 7 power-off. Value
		// -1 matches no field and sends the current state.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			if (value == 0) {
				os.write(values);
			} else {
				os.write(roomControl.getValues());
			}
			if (value == 1) {
				os.write(values);
			} else {
				os.write(rolePresetControl.getValues());
			}
			// Writes 64, the bit 6 that applyPowerGroupBit reads back, from values[1] when the
			// power group is edited and from the stored zone flag otherwise.
			os.write((value == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? values[1] != 0 : powerGroupControl.getFlag(zone)) ? 64 : 0);

			byte volumeFlags;
			// The edited group byte is values[0], with bit 3 set when values[1] is non-zero; group
			// 2 with the flag gives 2 | 8 = 10.
			if (value == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
				volumeFlags = values[0];
				if (values[1] != 0) {
					volumeFlags |= 8;
				}
			} else {
				volumeFlags = volumeGroupControl.getSelectedByte();
				if (volumeGroupControl.getFlag(zone)) {
					volumeFlags |= 8;
				}
			}

			byte inputFlags;
			if (value == Packet.bytesToUnsignedShort((byte) 3, (byte) 1)) {
				inputFlags = values[0];
				if (values[1] != 0) {
					inputFlags |= 8;
				}
			} else {
				inputFlags = inputGroupControl.getSelectedByte();
				if (inputGroupControl.getFlag(zone)) {
					inputFlags |= 8;
				}
			}

			byte phaseFlags;
			if (value == Packet.bytesToUnsignedShort((byte) 3, (byte) 2)) {
				phaseFlags = values[0];
				if (values[1] != 0) {
					phaseFlags |= 8;
				}
			} else {
				phaseFlags = phaseGroupControl.getSelectedByte();
				if (phaseGroupControl.getFlag(zone)) {
					phaseFlags |= 8;
				}
			}

			// Volume goes in the high nibble and input in the low nibble, matching
			// applyGroupBytes; volume 10 with input 3 gives 0xA3, since write keeps only the low
			// eight bits.
			os.write(volumeFlags << 4 | inputFlags);
			os.write(phaseFlags << 4);

			// Six zero bytes pad the group area to eight bytes, so the IP setting lands at index
			// 11 as parseInputFrame expects.
			for (int i = 0; i < 6; i++) {
				os.write(0);
			}

			if (value == 4) {
				os.write(values);
			} else {
				os.write(ipSettingsControl.getValues());
			}

			if (value == 5) {
				os.write(values);
			} else {
				os.write(powerOverEthernetControl.getValues());
			}

			byte[] nicknameBytes;
			if (value == 6) {
				nicknameBytes = values;
			} else {
				nicknameBytes = nicknameControl.getValues();
			}
			// Pads or truncates to 13 bytes and zeroes the last, so at most 12 name bytes are sent
			// and the field always ends with a zero.
			byte[] paddedBytes = Arrays.copyOf(nicknameBytes == null ? "".getBytes() : nicknameBytes, 13);
			paddedBytes[12] = 0;
			os.write(paddedBytes);

			if (value == 7) {
				os.write(values);
			} else {
				os.write(powerOffControl.getValues());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return os.toByteArray();
	}

	private boolean applyGroupBytes(int zone, byte[] data) {
		// Byte 0 carries volume in its high nibble and input in its low nibble, byte 1 carries
		// phase in its high nibble; each goes to its group control for the given zone. A null or
		// empty array changes nothing.
		boolean changed = false;
		int len = data != null ? data.length : 0;

		if (len > 0) {
			boolean volumeChanged = volumeGroupControl.applyPackedFlags(zone, (byte) (data[0] >> 4));
			changed = inputGroupControl.applyPackedFlags(zone, (byte) (data[0] & 0xf)) | volumeChanged;
		}

		if (len > 1) {
			return phaseGroupControl.applyPackedFlags(zone, (byte) (data[1] >> 4)) | changed;
		}

		return changed;
	}

	private Object[][] collectControls() {
		// The seven pages line up with getPageTitles. Page 2 holds each slot's control array,
		// which getPageItems flattens; page 6 lists only the controller toggle and a null.
		Object[][] pages = new Object[7][];
		pages[0] = new Object[]{muteControl, phaseControl, balanceControl, monoControl, pcmFilterControl, dsdFilterControl,
				volumeStartControl, volumeMaxControl, usbAudioClassControl, usbPowerControl, phonoCurveControl};
		pages[1] = new Object[]{displayModeControl, standbyControl, brightnessControl, normalBrightnessControl,
				dimmedBrightnessControl, colorControl, pcmColorControl, auxColorControl, analogColorControl};
		Object[] inputs = new Object[29];
		for (byte i = 0; i < 29; i++) {
			inputs[i] = getSlot(i).getControls();
		}
		pages[2] = inputs;
		pages[3] = new Object[]{shortcutControls[2], shortcutControls[3], shortcutControls[4], shortcutControls[5],
				shortcutControls[6], shortcutControls[7]};
		pages[4] = new Object[]{firmwareVersionControl, upsamplerControl, slotSynchroControl, slotEthernetControl,
				slot1Control, slot2Control, slot3Control, outputLeftControl, outputRightControl};
		pages[5] = new Object[]{macAddressControl, ipAddressControl, ipSettingsControl, nicknameControl, rolePresetControl,
				roomControl, powerOverEthernetControl, powerOffControl, roomFunctionsControl, powerGroupControl,
				groupFunctionsControl, volumeGroupControl, inputGroupControl, phaseGroupControl};
		pages[6] = new Object[]{controllerControl, null};
		return pages;
	}

	private boolean setIpSetting(byte value) {
		// ValueSettingsItem has setValue rather than selectValue, so change is judged by comparing
		// before and after.
		byte oldValue = ipSettingsControl.getValue();
		ipSettingsControl.setValue(value);
		return ipSettingsControl.getValue() != oldValue;
	}

	private boolean setNickname(byte[] nickname) {
		// Reads up to the first zero byte as US-ASCII, so 'A', 'B', 0, ... gives "AB"; null or
		// empty input gives the empty name. Returns true only when the text differs from the
		// stored one.
		String name;
		if (nickname != null && nickname.length > 0) {
			int i;
			for (i = 0; i < nickname.length && nickname[i] != 0; i++) {
			}
			name = new String(nickname, 0, i, Charset.forName("US-ASCII"));
			if (name.length() <= 0) {
				name = "";
			}
		} else {
			name = "";
		}
		if (!name.equals(nicknameControl.getText())) {
			nicknameControl.setText(name);
			return true;
		}
		return false;
	}

	private boolean setPowerOffCommand(byte value) {
		return powerOffControl.selectValue(value);
	}

	private boolean setRolePreset(byte value) {
		byte oldRole = rolePresetControl.getValue();
		rolePresetControl.selectValue(value);
		return rolePresetControl.getValue() != oldRole;
	}

	private boolean isDacController() {
		// Value 0 of the C1 type; balance, volume start, volume max and the volume display mode
		// depend on it.
		return c1TypeControl.getValue() == 0;
	}

	private boolean applyPowerGroupBit(int zone, int bits) {
		// Only bit 6 counts: 0x40 sets the flag for the zone and 0x3F clears it.
		return powerGroupControl.applyValue(zone, (byte) 0, (bits & 0x40) != 0);
	}

	/**
	 * Static accessors such as this one let the nested option-list classes read private state of a
	 * given device.
	 */
	public static ValueSettingsItem getOutputLeft(DeviceController2 device) {
		return device.outputLeftControl;
	}

	private boolean isDacConverter() {
		// Value 1 of the C1 type; blocks isControlEnabled and isPhaseNormal and makes
		// getInputIndex return 20.
		return c1TypeControl.getValue() == 1;
	}

	private boolean setRoomIndex(byte value) {
		// The sequence number of each command-0 packet is also selected here, so this result is
		// only used for network records.
		byte oldRoom = roomControl.getValue();
		roomControl.selectValue(value);
		return roomControl.getValue() != oldRoom;
	}

	private boolean setPowerOverEthernet(byte value) {
		byte oldValue = powerOverEthernetControl.getValue();
		powerOverEthernetControl.selectValue(value);
		return powerOverEthernetControl.getValue() != oldValue;
	}

	private int setPcmFilter(byte value) {
		return pcmFilterControl.selectValue(value) ? 1 : 0;
	}

	public static int[] getSlotRates(DeviceController2 device) {
		return device.slotRates;
	}

	private boolean setPhaseMode(byte value) {
		// Mirrors setMuteMode for the phase control: the low nibble selects the option and bit 6
		// becomes flagB.
		boolean oldInverted = phaseControl.getValue() == 1;
		phaseControl.selectValue((byte) (value & 0xf));
		boolean changed = oldInverted != (phaseControl.getValue() == 1);
		boolean flag6 = (value & 0x40) != 0;
		changed = changed | (flagB != flag6);
		flagB = flag6;
		return changed;
	}

	public static String formatLabelOf(DeviceController2 device, String base, int version) {
		return device.formatLabel(base, version);
	}

	private boolean setPhonoCurve(byte value) {
		byte oldValue = phonoCurveControl.getValue();
		phonoCurveControl.selectValue(value);
		return phonoCurveControl.getValue() != oldValue;
	}

	private boolean setChannelMode(byte value) {
		// Only 0 and 1 are accepted; any other byte leaves channelMode unchanged.
		if (value >= 0 && value <= 1 && channelMode != value) {
			channelMode = value;
			return true;
		}
		return false;
	}

	public static ValueSettingsItem getOutputRight(DeviceController2 device) {
		return device.outputRightControl;
	}

	private boolean setModel(int model) {
		// parseMessage calls refreshOptions(1) on a change, which refreshOptions does not act on.
		boolean changed = this.model != model;
		this.model = model;
		return changed;
	}

	private String[] getPageTitles() {
		// A seventh title is added only with ethernet card 6 or 13, so getPageCount keeps the
		// seventh page of collectControls out of getChildren otherwise.
		if (!isSlotOfType((byte) 6) && !isSlotOfType((byte) 13)) {
			return new String[]{"Audio", "Display", "Inputs", "Shortcuts", "Installed options", "Network"};
		}
		return new String[]{"Audio", "Display", "Inputs", "Shortcuts", "Installed options", "Network", ""};
	}

	private boolean setShortcutValue(byte index, byte value) {
		// Indices outside 2..7 are ignored, which protects the null entries 0 and 1 of
		// shortcutControls.
		if (index >= 2 && index <= 7) {
			byte oldValue = shortcutControls[index].getValue();
			applyShortcut(shortcutControls[index], value);
			if (oldValue != shortcutControls[index].getValue()) {
				return true;
			}
		}
		return false;
	}

	private List collectActiveSlots() {
		// A slot counts when it is checked and visible and the first byte of its type control's
		// values is non-zero; every slot has a type control, so getControl(3) is not null here.
		List list = new ArrayList<>();
		for (int index = 0; index < slots.length; index++) {
			InputSlot slot = slots[index];
			if (slot.isActive()) {
				byte[] values = slot.getControl(3).getValues();
				if (values != null && values.length >= 1 && values[0] != 0) {
					list.add(slot);
				}
			}
		}
		return list;
	}

	private boolean parseShortcutBlock(byte[] shortcutData) {
		// Walks from the last index down to 2; for an 8-byte block it handles indices 7 to 2. Each
		// applyShortcut call can show or hide the shortcuts after its own, so setting the lower
		// indices last lets the first shortcuts decide the final visibility.
		boolean changed = false;
		for (int i = shortcutData.length - 1; i >= 2; i--) {
			byte index = (byte) i;
			changed |= setShortcutValue(index, shortcutData[index]);
		}
		return changed;
	}

	public static boolean isDacControllerOf(DeviceController2 device) {
		return device.isDacController();
	}

	/**
	 * Parses the extended frame from a command-0 packet, for zone 1. Bit 6 of the packet flags is
	 * the power group, bytes 0-4 groups, 5-6 the level word, 7 mute, 8 phase, 9 selected input, 10
	 * polarity, 11 selection, 12 page, 13 status and 14 mono. The length checks let shorter frames
	 * update only their leading fields.
	 */
	private int parseExtendedFrame(int flags, byte[] data) {
		int len = data != null ? data.length : 0;
		int res;

		if (applyPowerGroupBit(1, flags)) {
			res = 13;
		} else {
			res = 0;
		}

		// copyOfRange pads with zeros when fewer than five bytes are present, so a one-byte frame
		// still gives applyGroupBytes a full array.
		if (len > 0 && applyGroupBytes(1, Arrays.copyOfRange(data, 0, 5))) {
			res = 13;
		}

		if (len >= 7 && setLevelAndFlags(Packet.bytesToUnsignedShort(data[5], data[6]), true)) {
			res |= 0x104;
		}

		if (len > 7 && setMuteMode(data[7])) {
			res |= 0x205;
		}

		if (len > 8 && setPhaseMode(data[8])) {
			res |= 0x805;
		}

		if (len > 9) {
			// The enabled state is sampled before the update so a flip can add bits 0x280, giving
			// 0x687 instead of 0x407.
			boolean wasEnabled = isControlEnabled();
			if (updateSelectedInput(data[9])) {
				if (wasEnabled != isControlEnabled()) {
					res |= 0x687;
				} else {
					res |= 0x407;
				}
			}
		}

		if (len > 10 && setPolarity(data[10])) {
			res |= 4;
		}

		if (len > 11 && setSelection(data[11])) {
			res |= 4;
		}

		if (len > 12 && setPageIndex(Packet.unsignedByte(data[12]))) {
			res |= 4;
		}

		if (len > 13 && setStatusIndex(Packet.unsignedByte(data[13]))) {
			res |= 4;
		}

		return len > 14 && setMonoMode(data[14]) ? res | 5 : res;
	}

	private boolean setUsbAudioClass(byte value) {
		byte oldValue = usbAudioClassControl.getValue();
		usbAudioClassControl.selectValue(value);
		return usbAudioClassControl.getValue() != oldValue;
	}

	public static boolean matchesInputTypeBOf(DeviceController2 device, byte type) {
		return device.matchesInputTypeB(type);
	}

	private boolean setUsbAudioPower(byte value) {
		byte oldValue = usbPowerControl.getValue();
		usbPowerControl.selectValue(value);
		return usbPowerControl.getValue() != oldValue;
	}

	public static boolean matchesInputTypeCOf(DeviceController2 device, byte type) {
		return device.matchesInputTypeC(type);
	}

	// Bit 15 mute, bit 14 link, bits 0-9 level in half dB steps above -100 dB
	private boolean setLevelAndFlags(int value, boolean withFlags) {
		// With withFlags, bit 15 sets muteFlag and bit 14 linkFlag; the level is then read from
		// the low ten bits in either case. Command 19 passes false, so single-byte level reports
		// leave both flags alone.
		boolean changed;
		if (withFlags) {
			boolean muted = (0x8000 & value) != 0;
			boolean muteChanged = muteFlag != muted;
			muteFlag = muted;
			boolean linked = (value & 0x4000) != 0;
			changed = muteChanged | linkFlag != linked;
			linkFlag = linked;
		} else {
			changed = false;
		}
		// Level is (value & 0x3FF) / 2 - 100, clamped to -96..24: 200 gives 0 dB, 120 gives -40
		// dB, and 1023 gives 411.5, clamped to 24.
		float level = Math.min(24.0F, Math.max(-96.0F, (value & 0x3ff) / 2.0F - 100.0F));
		changed = changed | (gainDb != level);
		gainDb = level;
		return changed;
	}

	private boolean setVolumeMax(byte value) {
		byte oldValue = volumeMaxControl.getValue();
		volumeMaxControl.selectValue(value);
		return volumeMaxControl.getValue() != oldValue;
	}

	private boolean hasAnySlotMatch() {
		// True when any card slot holds a line, phono MC or phono MM card; refreshVisibility uses
		// it to show the analog colour.
		if (matchesInputTypeA((byte) -1)) {
			return true;
		}
		if (matchesInputTypeB((byte) -1)) {
			return true;
		}
		if (matchesInputTypeC((byte) -1)) {
			return true;
		}
		return false;
	}

	private boolean setVolumeStart(byte value) {
		byte oldValue = volumeStartControl.getValue();
		volumeStartControl.selectValue(value);
		return volumeStartControl.getValue() != oldValue;
	}

	// Shortcuts after the changed one are shown up to the first unset one
	private boolean applyShortcut(Setting control, byte value) {
		// The control named by index is updated from the value, and the loop then handles the
		// later shortcuts. A value of 0 hides them all; otherwise each is shown until one whose
		// value is 0 is reached, which is shown and ends the loop. With shortcuts 3 and 4 both
		// unset, setting shortcut 2 to 5 shows only shortcut 3.
		boolean changed = false;
		for (int i = 2; i <= 7; i++) {
			ChoiceSetting shortcutItem = shortcutControls[i];
			if (shortcutItem != null) {
				if (shortcutItem.equals(control)) {
					control.updateFrom(new byte[]{value});
					changed = true;
				} else if (changed) {
					if (value == 0) {
						shortcutItem.setVisible(false);
					} else {
						shortcutItem.setVisible(true);
						if (shortcutItem.getValues()[0] == 0) {
							return changed;
						}
					}
				}
			}
		}
		return changed;
	}

	// Digital inputs 1-3 or digital HD inputs 1-3
	private boolean matchesVisibleSlot(byte type) {
		// A -1 type matches digital values 1-3 or digital HD values 16-18. An exact type such as 1
		// matches only itself, which is why refreshVisibility tests 1 and 16 separately.
		for (int i = 2; i <= 4; i++) {
			byte value = outputSlots[i].getValue();
			if (value == type) {
				return true;
			}
			boolean isDigital = value >= 1 && value <= 3;
			boolean isDigitalHd = value >= 16 && value <= 18;
			if (type == -1 && (isDigital || isDigitalHd)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Encodes the level as one byte, the inverse of setLevelAndFlags: (volume + 100) * 2 clamped
	 * to 1..248, 0 at -96 dB or below, and -8 (248 unsigned) at 24 dB or above. -40 dB sends 120.
	 */
	private void sendVolume(float volume) {
		sendCommand(19, new byte[]{volume <= -96.0F ? (byte) 0
				: volume >= 24.0F ? (byte) -8 : (byte) (int) Math.min(248.0F, Math.max(1.0F, (volume + 100.0F) * 2.0F))});
	}

	private String formatGain(Float gain) {
		// Null gives null; exactly 0 and anything at or below -96 get their own fixed text; other
		// values go through String.format.
		if (gain != null) {
			if (gain.floatValue() == 0.0F) {
				return "";
			}
			if (gain <= -96.0F) {
				return "";
			}
			return String.format(Locale.US, "", gain);
		}
		return null;
	}

	private boolean anySlotMatches() {
		// True for a digital, digital HD or USB card, or for ethernet card 6 or 13;
		// refreshVisibility uses it for the PCM and aux colour controls.
		if (matchesVisibleSlot((byte) -1)) {
			return true;
		}
		if (matchesInputTypeD((byte) -1)) {
			return true;
		}
		if (isSlotOfType((byte) 6)) {
			return true;
		}
		if (isSlotOfType((byte) 13)) {
			return true;
		}
		return false;
	}

	private void sendCommand(int cmd, byte[] data) {
		// Origin 2 is passed to the listener; with no listener the command is dropped without
		// error.
		DataListener l = listener;
		if (l != null) {
			l.onData(2, this, cmd, data);
		}
	}

	/**
	 * Acts only for mode 2, which parseMessage and the frame parsers pass after slot info or C1
	 * type changes, and returns false in every case. It rebuilds the option lists that depend on
	 * firmware, installed cards, the synchro card and the C1 type, replaces the UPnP client for
	 * ethernet card 6, and relabels the output controls from slotRates.
	 */
	private boolean refreshOptions(int updateMode) {
		if (updateMode != 1 && updateMode == 2) {
			if (slotRates[0] != 0) {
				outputLeftControl.setValues(new PrimaryDacSourceList(this));
			}
			if (slotRates[1] != 0) {
				outputRightControl.setValues(new SecondaryDacSourceList(this));
			}

			ArrayList pcmFilterOptions = new ArrayList() {
				{
					add(new Pair("Minimum phase", (byte) 1));
					add(new Pair("Linear phase apodising", (byte) 2));
					add(new Pair("Linear phase sharp", (byte) 3));
				}
			};
			pcmFilterControl.setOptions(pcmFilterOptions);

			// Unknown or low firmware shows no upsampler; high firmware shows 2 when a digital or
			// digital HD card is present and 1 otherwise.
			if (!isHighFirmware()) {
				upsamplerControl.setValue((byte) 0);
			} else if (matchesVisibleSlot((byte) -1)) {
				upsamplerControl.setValue((byte) 2);
			} else {
				upsamplerControl.setValue((byte) 1);
			}

			ArrayList displayModeOptions = new ArrayList() {
				{
					add(new Pair("Off", (byte) 1));
					add(new Pair("Status", (byte) 0));
					// The volume display mode is offered only when the device is a DAC controller.
					if (DeviceController2.isDacControllerOf(DeviceController2.this)) {
						add(new Pair("Volume", (byte) 2));
					}
				}
			};
			displayModeControl.setOptions(displayModeOptions);

			ArrayList shortcutOptions = new ArrayList() {
				{
					add(new Pair("None", (byte) 0));
					add(new Pair("Mute", (byte) 1));
					add(new Pair("Phase polarity", (byte) 2));
					add(new Pair("Clock source", (byte) 3));
					add(new Pair("Input gain", (byte) 4));
					// High firmware drops the PCM and DSD filter shortcuts, matching
					// refreshVisibility hiding those controls.
					if (!DeviceController2.this.isHighFirmware()) {
						add(new Pair("PCM filter type", (byte) 5));
						add(new Pair("DSD filter type ", (byte) 6));
					}
					add(new Pair("Display mode", (byte) 7));
					add(new Pair("", (byte) 8));
					add(new Pair("Color", (byte) 10));
					add(new Pair("Mono mode", (byte) 11));
					if (DeviceController2.matchesInputTypeBOf(DeviceController2.this, (byte) -1)
							|| DeviceController2.matchesInputTypeCOf(DeviceController2.this, (byte) -1)) {
						add(new Pair("Phono curve", (byte) 12));
					}
				}
			};
			for (int i = 2; i <= 7; i++) {
				shortcutControls[i].setOptions(shortcutOptions);
			}

			// For ethernet card type 6 the client is rebuilt with a one-entry feature list and a
			// replacement map, in place of the one the constructor made with nulls.
			if (isSlotOfType((byte) 6)) {
				List featureList = new ArrayList<>();
				featureList.add("");
				Map serviceMap = new HashMap<>();
				serviceMap.put("^https://", "http://");
				upnpClient = new UpnpManager(this, isEnabledNow(), featureList, serviceMap);
			}

			// On high firmware the first-slot toggles of the three card groups (slots 2, 11 and
			// 20) get a new name.
			if (isHighFirmware()) {
				((BooleanSettingsItem) getSlot((byte) 2).getControl(0)).setName("");
				((BooleanSettingsItem) getSlot((byte) 11).getControl(0)).setName("");
				((BooleanSettingsItem) getSlot((byte) 20).getControl(0)).setName("");
			}

			ArrayList clockSources = new ArrayList() {
				{
					add(new Pair("Audio in", (byte) 1));
					if (DeviceController2.isSlotSynchroOf(DeviceController2.this)) {
						add(new Pair("Sync High-Z", (byte) 2));
						add(new Pair("Sync 75\u2126", (byte) 3));
						add(new Pair("Internal Clock", (byte) 4));
					}
				}
			};

			ArrayList clockSources2 = new ArrayList() {
				{
					if (DeviceController2.isSlotSynchroOf(DeviceController2.this)) {
						add(new Pair("Sync High-Z", (byte) 2));
						add(new Pair("Sync 75\u2126", (byte) 3));
					}
					add(new Pair("Internal clock", (byte) 4));
				}
			};

			// Slots 2, 11 and 20 get clockSources, slots 0, 1, 6, 15 and 24 get clockSources2, and
			// the other digital slots 3-5, 12-14 and 21-23 get clockSources3; the sync choices
			// appear only with the synchro card.
			ArrayList clockSources3 = new ArrayList() {
				{
					add(new Pair("Audio in", (byte) 1));
					if (DeviceController2.isSlotSynchroOf(DeviceController2.this)) {
						add(new Pair("Sync High-Z", (byte) 2));
						add(new Pair("Sync 75\u2126", (byte) 3));
						add(new Pair("Internal clock", (byte) 4));
					}
					add(new Pair("Sample rate converter", (byte) 0));
				}
			};

			((ChoiceSetting) getSlot((byte) 0).getControl(2)).setOptions(clockSources2);
			((ChoiceSetting) getSlot((byte) 1).getControl(2)).setOptions(clockSources2);
			((ChoiceSetting) getSlot((byte) 2).getControl(2)).setOptions(clockSources);
			((ChoiceSetting) getSlot((byte) 3).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 4).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 5).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 6).getControl(2)).setOptions(clockSources2);
			((ChoiceSetting) getSlot((byte) 11).getControl(2)).setOptions(clockSources);
			((ChoiceSetting) getSlot((byte) 12).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 13).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 14).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 15).getControl(2)).setOptions(clockSources2);
			((ChoiceSetting) getSlot((byte) 20).getControl(2)).setOptions(clockSources);
			((ChoiceSetting) getSlot((byte) 21).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 22).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 23).getControl(2)).setOptions(clockSources3);
			((ChoiceSetting) getSlot((byte) 24).getControl(2)).setOptions(clockSources2);

			// Value 2 is offered only for ethernet cards 5 or 13.
			ArrayList powerOverEthernetList = new ArrayList() {
				{
					add(new Pair("", (byte) 0));
					add(new Pair("If Power-over-Ethernet", (byte) 1));
					if (DeviceController2.isSlotOfTypeOf(DeviceController2.this, (byte) 5)
							|| DeviceController2.isSlotOfTypeOf(DeviceController2.this, (byte) 13)) {
						add(new Pair("Yes", (byte) 2));
					}
				}
			};
			powerOverEthernetControl.setOptions(powerOverEthernetList);
		}
		return false;
	}

	private boolean setBalance(int value) {
		// Takes an int so raw frame bytes pass through as signed values.
		return balanceControl.setValue(value);
	}

	private boolean refreshVisibility() {
		// Every visibility call is joined with | rather than ||, so all of them run and any change
		// makes the result true. Slots 0 and 1 follow the streaming card; from slot 2 each card
		// number k = 0..2 owns nine slots starting at 2 + 9k: four digital, one USB, two line, one
		// phono MC and one phono MM, so slot 15 is USB 2. updateIfVisible leaves slots whose
		// toggle is hidden untouched.
		boolean changed = pcmFilterControl.setVisible(!isHighFirmware()) | dsdFilterControl.setVisible(!isHighFirmware())
				| upsamplerControl.setVisible(isHighFirmware()) | usbAudioClassControl.setVisible(matchesInputTypeD((byte) -1))
				| usbPowerControl.setVisible(matchesInputTypeD((byte) -1))
				| phonoCurveControl.setVisible(matchesInputTypeB((byte) -1) || matchesInputTypeC((byte) -1))
				| pcmColorControl.setVisible(anySlotMatches()) | auxColorControl.setVisible(anySlotMatches())
				| analogColorControl.setVisible(hasAnySlotMatch()) | balanceControl.setVisible(isDacController())
				| volumeStartControl.setVisible(isDacController()) | volumeMaxControl.setVisible(isDacController())
				| getSlot((byte) 0).updateIfVisible(isSlotOfType((byte) 6) || isSlotOfType((byte) 13))
				| getSlot((byte) 1).updateIfVisible(isSlotOfType((byte) 13))
				| getSlot((byte) 2).updateIfVisible(matchesVisibleSlot((byte) 1) || matchesVisibleSlot((byte) 16))
				| getSlot((byte) 3).updateIfVisible(matchesVisibleSlot((byte) 1) || matchesVisibleSlot((byte) 16))
				| getSlot((byte) 4).updateIfVisible(matchesVisibleSlot((byte) 1) || matchesVisibleSlot((byte) 16))
				| getSlot((byte) 5).updateIfVisible(matchesVisibleSlot((byte) 1) || matchesVisibleSlot((byte) 16))
				| getSlot((byte) 6).updateIfVisible(matchesInputTypeD((byte) 4))
				| getSlot((byte) 7).updateIfVisible(matchesInputTypeA((byte) 7))
				| getSlot((byte) 8).updateIfVisible(matchesInputTypeA((byte) 7))
				| getSlot((byte) 9).updateIfVisible(matchesInputTypeB((byte) 10))
				| getSlot((byte) 10).updateIfVisible(matchesInputTypeC((byte) 13))
				| getSlot((byte) 11).updateIfVisible(matchesVisibleSlot((byte) 2) || matchesVisibleSlot((byte) 17))
				| getSlot((byte) 12).updateIfVisible(matchesVisibleSlot((byte) 2) || matchesVisibleSlot((byte) 17))
				| getSlot((byte) 13).updateIfVisible(matchesVisibleSlot((byte) 2) || matchesVisibleSlot((byte) 17))
				| getSlot((byte) 14).updateIfVisible(matchesVisibleSlot((byte) 2) || matchesVisibleSlot((byte) 17))
				| getSlot((byte) 15).updateIfVisible(matchesInputTypeD((byte) 5))
				| getSlot((byte) 16).updateIfVisible(matchesInputTypeA((byte) 8))
				| getSlot((byte) 17).updateIfVisible(matchesInputTypeA((byte) 8))
				| getSlot((byte) 18).updateIfVisible(matchesInputTypeB((byte) 11))
				| getSlot((byte) 19).updateIfVisible(matchesInputTypeC((byte) 14))
				| getSlot((byte) 20).updateIfVisible(matchesVisibleSlot((byte) 3) || matchesVisibleSlot((byte) 18))
				| getSlot((byte) 21).updateIfVisible(matchesVisibleSlot((byte) 3) || matchesVisibleSlot((byte) 18))
				| getSlot((byte) 22).updateIfVisible(matchesVisibleSlot((byte) 3) || matchesVisibleSlot((byte) 18))
				| getSlot((byte) 23).updateIfVisible(matchesVisibleSlot((byte) 3) || matchesVisibleSlot((byte) 18))
				| getSlot((byte) 24).updateIfVisible(matchesInputTypeD((byte) 6))
				| getSlot((byte) 25).updateIfVisible(matchesInputTypeA((byte) 9))
				| getSlot((byte) 26).updateIfVisible(matchesInputTypeA((byte) 9))
				| getSlot((byte) 27).updateIfVisible(matchesInputTypeB((byte) 12))
				| getSlot((byte) 28).updateIfVisible(matchesInputTypeC((byte) 15));

		boolean clockChanged;
		// Without the synchro card the clock control of slots 0, 1, 2, 6, 11, 15, 20 and 24 is
		// hidden; with it, each follows its slot's active state.
		if (isSlotSynchro()) {
			changed = changed | getSlot((byte) 0).getControl(2).setVisible(getSlot((byte) 0).isActive())
					| getSlot((byte) 1).getControl(2).setVisible(getSlot((byte) 1).isActive())
					| getSlot((byte) 2).getControl(2).setVisible(getSlot((byte) 2).isActive())
					| getSlot((byte) 11).getControl(2).setVisible(getSlot((byte) 11).isActive())
					| getSlot((byte) 20).getControl(2).setVisible(getSlot((byte) 20).isActive())
					| getSlot((byte) 6).getControl(2).setVisible(getSlot((byte) 6).isActive())
					| getSlot((byte) 15).getControl(2).setVisible(getSlot((byte) 15).isActive());
			clockChanged = getSlot((byte) 24).getControl(2).setVisible(getSlot((byte) 24).isActive());
		} else {
			changed = changed | getSlot((byte) 0).getControl(2).setVisible(false) | getSlot((byte) 1).getControl(2).setVisible(false)
					| getSlot((byte) 2).getControl(2).setVisible(false) | getSlot((byte) 11).getControl(2).setVisible(false)
					| getSlot((byte) 20).getControl(2).setVisible(false) | getSlot((byte) 6).getControl(2).setVisible(false)
					| getSlot((byte) 15).getControl(2).setVisible(false);
			clockChanged = getSlot((byte) 24).getControl(2).setVisible(false);
		}

		// The clock control of the other digital slots follows the slot's active state whether or
		// not the synchro card is present.
		changed = changed | clockChanged
				| getSlot((byte) 3).getControl(2).setVisible(getSlot((byte) 3).isActive())
				| getSlot((byte) 4).getControl(2).setVisible(getSlot((byte) 4).isActive())
				| getSlot((byte) 5).getControl(2).setVisible(getSlot((byte) 5).isActive())
				| getSlot((byte) 12).getControl(2).setVisible(getSlot((byte) 12).isActive())
				| getSlot((byte) 13).getControl(2).setVisible(getSlot((byte) 13).isActive())
				| getSlot((byte) 14).getControl(2).setVisible(getSlot((byte) 14).isActive())
				| getSlot((byte) 21).getControl(2).setVisible(getSlot((byte) 21).isActive())
				| getSlot((byte) 22).getControl(2).setVisible(getSlot((byte) 22).isActive())
				| getSlot((byte) 23).getControl(2).setVisible(getSlot((byte) 23).isActive());

		// The type control appears only for active slots and only while the device is a DAC
		// controller.
		for (int i = 0; i < slots.length; i++) {
			changed |= getSlot((byte) i).getControl(3).setVisible(getSlot((byte) i).isActive() && isDacController());
		}

		changed = changed | ipSettingsControl.setVisible(isSlotOfType((byte) 5));

		boolean groupChanged;
		// Group controls appear only for role preset 4.
		if (rolePresetControl.getValue() == 4) {
			changed = changed | powerGroupControl.setVisible(true) | volumeGroupControl.setVisible(true)
					| inputGroupControl.setVisible(true) | phaseGroupControl.setVisible(true) | roomFunctionsControl.setVisible(true);
			groupChanged = groupFunctionsControl.setVisible(true);
		} else {
			changed = changed | powerGroupControl.setVisible(false) | volumeGroupControl.setVisible(false)
					| inputGroupControl.setVisible(false) | phaseGroupControl.setVisible(false) | roomFunctionsControl.setVisible(false);
			groupChanged = groupFunctionsControl.setVisible(false);
		}

		return changed | groupChanged | controllerControl.setVisible(isSlotOfType((byte) 6) || isSlotOfType((byte) 13))
				| gaplessControl.setVisible(isSlotOfType((byte) 6) || isSlotOfType((byte) 13));
	}

	private boolean isSlotOfType(byte type) {
		// A -1 type matches ethernet values 5, 6 or 13; any other type must match exactly.
		byte value = slotEthernetControl.getValue();
		if (value == type) {
			return true;
		}
		return type == -1 && (value == 5 || value == 6 || value == 13);
	}

	private boolean setSlotInfo(byte[] data) {
		// Layout: 0 synchro, 1 ethernet, 2-4 card slots, 5 left output with rate at 6-7, 8 right
		// output with rate at 9-10. A rate is stored only when its output value changes, so a new
		// rate with an unchanged output is ignored.
		int length = data.length;
		boolean changed;
		if (length > 0) {
			changed = slotSynchroControl.setValue(data[0]);
		} else {
			changed = false;
		}
		if (length > 1) {
			changed |= slotEthernetControl.setValue(data[1]);
		}
		if (length > 2) {
			changed |= slot1Control.setValue(data[2]);
		}
		if (length > 3) {
			changed |= slot2Control.setValue(data[3]);
		}
		if (length > 4) {
			changed |= slot3Control.setValue(data[4]);
		}
		if (length > 7 && outputLeftControl.setValue(data[5])) {
			slotRates[0] = Packet.bytesToUnsignedShort(data[6], data[7]);
			changed = true;
		}
		if (length > 10 && outputRightControl.setValue(data[8])) {
			slotRates[1] = Packet.bytesToUnsignedShort(data[9], data[10]);
			changed = true;
		}
		// Mark cards the current firmware does not support
		for (int i = 2; i <= 4; i++) {
			// Low firmware turns digital HD values 16-18 into -3, and high firmware turns plain
			// digital values 1-3 into -3; this depends on the firmware version already being
			// known.
			byte source = outputSlots[i].getValue();
			if (!isHighFirmware()) {
				if (source < 16 || source > 18) {
					continue;
				}
			} else {
				if (source < 1 || source > 3) {
					continue;
				}
			}
			changed = outputSlots[i].setValue((byte) -3) | changed;
		}
		return changed;
	}

	public static boolean isSlotSynchroOf(DeviceController2 device) {
		return device.isSlotSynchro();
	}

	private boolean updateBrightness(byte channel, int value, int max) {
		// Channel 3 is normal brightness and 4 dimmed; anything else is ignored. A maximum of at
		// least 1 resets the range to 1..max before the value is set, while -1 keeps the range.
		// Channel 4 with value 6 and maximum 8 sets range 1..8, then 6.
		if (channel != 3) {
			if (channel != 4) {
				return false;
			}
			if (max >= 1) {
				dimmedBrightnessControl.setRange(1, max, max);
			}
			return dimmedBrightnessControl.setValue(value);
		}
		if (max >= 1) {
			normalBrightnessControl.setRange(1, max, max);
		}
		return normalBrightnessControl.setValue(value);
	}

	private boolean setC1Type(byte value) {
		return c1TypeControl.selectValue(value);
	}

	private boolean setMonoMode(byte value) {
		byte oldValue = monoControl.getValue();
		monoControl.selectValue(value);
		return monoControl.getValue() != oldValue;
	}

	public static boolean isSlotOfTypeOf(DeviceController2 device, byte type) {
		return device.isSlotOfType(type);
	}

	private boolean setSelection(byte value) {
		// Accepts only 0..16 and stores it in mode; other bytes are not a change.
		if (value >= 0 && value <= 16 && mode != value) {
			mode = value;
			return true;
		}
		return false;
	}

	/**
	 * Active means announced or synchronised, states 1 or 2.
	 */
	@Override
	public boolean isActive() {
		int state = connectionState;
		return state == 1 || state == 2;
	}

	/**
	 * Bit 0 is clear in the Integer.MIN_VALUE sentinel, so this is false before the first
	 * model-259 extended frame.
	 */
	@Override
	public boolean hasFlagSet() {
		return (statusFlags & 1) != 0;
	}

	/**
	 * Command 17 with payload 1; onResume sends 2, onDisconnect 0 and onStop 3. parseMessage
	 * clears state when 1 or 2 comes back, except an echoed 1.
	 */
	@Override
	public void onPause() {
		sendCommand(17, new byte[]{1});
	}

	@Override
	public void onResume() {
		sendCommand(17, new byte[]{2});
	}

	@Override
	public void setMuted(boolean flag) {
		pendingFlag = flag;
	}

	@Override
	public String getIdentifier() {
		return (String) macAddressControl.getSelectedObject();
	}

	/**
	 * Resets the connection to state 0 and the status flags to the sentinel, forgets the last
	 * sequence, and disconnects the UPnP client; returns true only if the device was connected
	 * before.
	 */
	@Override
	public boolean clearState() {
		boolean changed = connectionState != 0;
		connectionState = 0;
		statusFlags = Integer.MIN_VALUE;
		lastSeq = -1;
		sessionActive = false;
		pendingFlag = false;
		UpnpManager client = upnpClient;
		if (client != null) {
			client.disconnect();
			upnpClient.setDevice(null);
		}
		return changed;
	}

	/**
	 * The label is the name text, or the toggle's name when no text is set; the Option id is the
	 * typeId, which findSlot uses as an index into slots.
	 */
	public final Option makeSlotInfo(InputSlot slot) {
		String label = null;
		if (slot != null) {
			boolean selected = slot == selectedSlot;
			Setting nameCtrl = slot.getControl(1);
			if (nameCtrl instanceof TextSettingsItem) {
				label = ((TextSettingsItem) nameCtrl).getText();
			}
			if (label == null) {
				Setting enableCtrl = slot.getControl(0);
				if (enableCtrl instanceof ValueSettingsItem) {
					label = ((ValueSettingsItem) enableCtrl).getName();
				}
			}
			return new Option(slot.getTypeId(), label, selected);
		}
		return null;
	}

	@Override
	public boolean refreshTimestamp() {
		lastResponseTime = new Date();
		return true;
	}

	/**
	 * Reports the zone-1 power-group flag, and only once the device is ready.
	 */
	@Override
	public boolean isFlagged() {
		if (isReady()) {
			return powerGroupControl.getFlag(1);
		}
		return false;
	}

	@Override
	public void applyPacket(DataListener l) {
		listener = l;
	}

	/**
	 * True when the zone-1 input-group flag is set, or when extendedFlag is clear on firmware 774
	 * or later.
	 */
	@Override
	public boolean isMuted() {
		if (isReady() || firmwareVersionControl.getSelectedObject() != null) {
			if (inputGroupControl.getFlag(1)) {
				return true;
			}
			if (!extendedFlag && ((Integer) firmwareVersionControl.getSelectedObject()).intValue() >= 774) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setInvertedPhase(boolean phase) {
		phaseControl.chooseValue(phase ? (byte) 1 : (byte) 0);
	}

	@Override
	public Boolean getInvertedPhase() {
		return phaseControl.getValue() == 1;
	}

	/**
	 * Returns null until slotList has entries; labels use the same fallback as makeSlotInfo.
	 */
	@Override
	public List getSourceOptions() {
		List active = slotList;
		if (active != null && active.size() > 0) {
			List options = new ArrayList<>();
			for (int i = 0; i < slotList.size(); i++) {
				InputSlot slot = (InputSlot) slotList.get(i);
				if (slot != null) {
					boolean selected = slot == selectedSlot;
					int id = slot.getTypeId();
					String label = ((TextSettingsItem) slot.getControl(1)).getText();
					if (label == null) {
						label = ((BooleanSettingsItem) slot.getControl(0)).getName();
					}
					options.add(new Option(id, label, selected));
				}
			}
			return options;
		}
		return null;
	}

	@Override
	public boolean isMarked() {
		return enabled;
	}

	@Override
	public InetAddress getInetAddress() {
		return (InetAddress) ipAddressControl.getSelectedObject();
	}

	@Override
	public void onDisconnect() {
		sendCommand(17, new byte[]{0});
	}

	/**
	 * Looks the Option id up in slots directly; ids of 29 or more give null.
	 */
	public final InputSlot findSlot(Option opt) {
		if (opt != null) {
			int id = opt.getId();
			InputSlot[] all = slots;
			if (id < all.length) {
				return all[opt.getId()];
			}
		}
		return null;
	}

	@Override
	public void setMarked(boolean marked) {
		enabled = marked;
	}

	/**
	 * Applies one incoming packet and returns the change mask with a delay, or null for a dropped
	 * packet, a null packet or an unknown command. Origin 1 marks an echo of our own command, and
	 * frames, level and selection reports are then ignored. Each case sets the bits for what its
	 * setter changed; command 0 also manages the sequence, address, model and connection state.
	 */
	@Override
	public Pair parseMessage(Packet packet, int origin) {
		Integer levelValue = null;
		if (packet == null) {
			return null;
		}
		int command = packet.getCmd();
		byte[] payload = packet.getPayload();
		int res = 0;
		int length = payload != null ? payload.length : 0;
		byte first = length > 0 ? payload[0] : 0;
		byte second = length > 1 ? payload[1] : 0;
		if (length > 2) {
			byte third = payload[2];
		}

		// Non-zero commands are dropped until the device is active and bit 0 has been set by a
		// model-259 extended frame.
		if (command != 0) {
			if (!isActive()) {
				return null;
			}
			if ((statusFlags & 1) == 0) {
				return null;
			}
			if (packet.getPatch() != 32) {
				statusFlags |= 2;
			}
		} else if (statusFlags == Integer.MIN_VALUE) {
			statusFlags = 0;
			if (packet.getPatch() != 32) {
				statusFlags |= 2;
			}
		}

		boolean isEcho = origin == 1;
		int delay = -1;

		if (command != 0) {
			switch (command) {
			case 2: {
				if (isEcho) {
					break;
				}
				int frameResult = parseSmallFrame(payload);
				if (frameResult == Integer.MIN_VALUE) {
					Log.i(LOG_TAG, Arrays.toString(payload));
					break;
				}
				res = frameResult;
				break;
			}
			case 3: {
				if (isEcho) {
					break;
				}
				int frameResult = parseStatusFrame(payload);
				if (frameResult == Integer.MIN_VALUE) {
					Log.i(LOG_TAG, Arrays.toString(payload));
					break;
				}
				// The first full frame parsed while announced moves the device to ready and adds
				// 0x23 to the mask.
				if (connectionState == 1) {
					connectionState = 2;
					res = frameResult | 0x23;
					break;
				}
				res = frameResult;
				break;
			}
			case 17:
				// Payload 1 or 2 clears the state unless it is an echo of 1; bit 32 is set only if
				// the device was connected.
				if (length > 0 && (first != 1 || !isEcho) && (first == 2 || first == 1) && clearState()) {
					res = 32;
				}
				break;
			case 18:
				if (length > 0 && setMuteMode(first)) {
					res = 517;
				}
				break;
			case 19:
				if (!isEcho) {
					// Two bytes form a word via bytesToUnsignedShort, one byte is taken unsigned;
					// withFlags is false, so mute and link stay unchanged.
					if (length > 1) {
						levelValue = Packet.bytesToUnsignedShort(first, second);
					} else if (length > 0) {
						levelValue = Packet.unsignedByte(first);
					}
					if (levelValue != null && setLevelAndFlags(levelValue, false)) {
						res = 260;
					}
				}
				break;
			case 21:
				if (!isEcho && length > 0) {
					boolean wasEnabled = isControlEnabled();
					if (updateSelectedInput(first)) {
						// 1031 is 0x407; 1159 adds 0x80 when the enabled state flipped.
						res = wasEnabled == isControlEnabled() ? 1031 : 1159;
					}
				}
				break;
			case 23:
				if (length > 0 && setPhaseMode(first)) {
					res = 2053;
				}
				break;
			case 24:
				if (length > 0) {
					res = setPcmFilter(first);
				}
				break;
			case 25:
				if (length > 0) {
					res = setDsdFilter(first);
				}
				break;
			case 26:
				if (length > 1 && setClockSource(first, second)) {
					res = 5;
				}
				break;
			case 27:
				if (length > 0 && setC1Type(first)) {
					refreshOptions(2);
					res = 135;
				}
				break;
			case 28:
				if (length > 1) {
					boolean wasEnabled = isControlEnabled();
					if (updateInputType(first, second)) {
						res = wasEnabled != isControlEnabled() ? 1159 : 1031;
					}
				}
				break;
			case 29:
				if (length > 1 && setGainValue(first, second)) {
					res = 1;
				}
				break;
			case 30:
				if (length > 0 && setBalance(first)) {
					res = 1;
				}
				break;
			case 31:
				if (length > 0 && setMonoMode(first)) {
					res = 5;
				}
				break;
			case 43:
				if (length > 0 && setVolumeStart(first)) {
					res = 1;
				}
				break;
			case 44:
				if (length > 0 && setVolumeMax(first)) {
					res = 1;
				}
				break;
			case 45:
				if (length > 0 && setUsbAudioClass(first)) {
					res = 1;
				}
				break;
			case 46:
				if (length > 0 && setUsbAudioPower(first)) {
					res = 1;
				}
				break;
			case 47:
				if (length > 0 && setPhonoCurve(first)) {
					res = 1;
				}
				break;
			case 64:
				if (length > 0) {
					res = applyModeByte(first);
				}
				break;
			case 65:
				if (length > 0 && setStandby(first)) {
					res = 1;
				}
				break;
			case 66:
				// A payload with only the channel byte sets brightness 10; the second byte is
				// passed signed.
				if (length > 0 && updateBrightness(first, length <= 1 ? 10 : (int) second, -1)) {
					res = 1;
				}
				break;
			case 67:
				if (length > 1 && matchChannelData(first, Arrays.copyOfRange(payload, 1, length))) {
					res = 1;
				}
				break;
			case 70:
				if (length > 1 && updateLabel(first, Arrays.copyOfRange(payload, 1, length))) {
					res = 1029;
				}
				break;
			case 80:
				if (length > 0) {
					// Anything but a 48-byte record makes parseInputFrame return
					// Integer.MIN_VALUE, which becomes the result; its low bits are clear, so no
					// refresh follows.
					res = parseInputFrame(0, Arrays.copyOfRange(payload, 0, length));
				}
				break;
			case 96:
				if (length > 1 && setShortcutValue(first, second)) {
					res = 3;
				}
				break;
			case 97:
				// New slot info rebuilds the option lists and reports 1671 (0x687).
				if (length > 0 && setSlotInfo(Arrays.copyOfRange(payload, 0, length))) {
					refreshOptions(2);
					res = 1671;
				}
				break;
			default:
				return null;
			}
		} else {
			// Drop packets older than the last one seen
			if (lastSeq != -1 && (packet.getSequence() - lastSeq & 0xff) > 127) {
				return null;
			}
			// Sequence numbers wrap at 256: after 250, sequence 3 gives (3 - 250) & 0xFF = 9 and
			// is accepted, while 200 gives 206, above 127, and is dropped.
			lastSeq = packet.getSequence();
			res = setAddress(packet.getAddress()) ? 1 : 0;
			// The room control is also set from the sequence number of every command-0 packet.
			roomControl.selectValue((byte) packet.getSequence());
			// The model is read from the first two payload bytes, or -1 when fewer are present.
			if (setModel(length >= 2 ? Packet.bytesToUnsignedShort(payload[0], payload[1]) : -1)) {
				refreshOptions(1);
			}
			int currentModel = this.model;
			// Models 256-258 leave bit 0 alone; 259 parses the payload from byte 2 as an extended
			// frame and sets bit 0; any other model clears it, so later non-zero commands are
			// dropped.
			if (currentModel != 256 && currentModel != 257 && currentModel != 258) {
				if (currentModel == 259) {
					if (length > 2) {
						byte[] frame = Arrays.copyOfRange(payload, 2, length);
						res |= parseExtendedFrame(packet.getFlags(), frame);
						statusFlags |= 1;
					}
				} else {
					statusFlags &= ~1;
				}
			}
			int state = connectionState;
			// The first announce moves to state 1, clears lastPollTime so onUpdate polls at once,
			// replaces the mask with 96 or 32, and asks for a 500 ms delay.
			if (state == 0) {
				lastPollTime = null;
				connectionState = 1;
				if ((statusFlags & 1) != 0) {
					res = 96;
				} else {
					res = 32;
				}
				delay = 500;
			} else if (state == 1 && (statusFlags & 1) != 0) {
				res = 64;
			}
		}

		// Visibility and slotList are refreshed only when bits 0 and 1 are both set and the device
		// is ready: 1671 qualifies, 5 does not.
		if ((res & 3) == 3 && connectionState == 2) {
			refreshVisibility();
			slotList = collectActiveSlots();
		}
		// The delay is -1 except for the first announce.
		return new Pair<>(res, delay);
	}

	@Override
	public Float getMasterVolume() {
		// Values without a case, including unknown ones, give null.
		switch (volumeMaxControl.getValue()) {
		case 2:
			return -30.0f;
		case 3:
			return -20.0f;
		case 4:
			return -10.0f;
		case 5:
			return 0.0f;
		case 6:
			return 24.0f;
		}

		return null;
	}

	public byte getDisplayMode() {
		return displayModeControl.getValue();
	}

	public Boolean isMono() {
		return channelMode == 1;
	}

	/**
	 * Returns null for negative ids and ids of 29 or more.
	 */
	public final InputSlot getSlot(byte id) {
		InputSlot[] all = slots;
		if (all != null && id >= 0 && id < all.length) {
			return all[id];
		}
		return null;
	}

	/**
	 * Null unless an active slot of type 2 or 3 is selected and the device is not a converter;
	 * then FALSE while the level word is muted, TRUE otherwise.
	 */
	public Boolean isPhaseNormal() {
		InputSlot slot = this.selectedSlot;
		if (slot == null) {
			return null;
		}
		if (!slot.isActive()) {
			return null;
		}
		ChoiceSetting typeSetting = (ChoiceSetting) this.selectedSlot.getControl(3);
		if (typeSetting == null) {
			return null;
		}
		if (typeSetting.getValue() != 2 && typeSetting.getValue() != 3) {
			return null;
		}
		if (isDacConverter()) {
			return null;
		}
		if (muteFlag) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	@Override
	public Float getPeakLevel() {
		return 24.0F;
	}

	@Override
	public int getLastCode() {
		return model;
	}

	@Override
	public void onSignal(int v) {
		index = v;
	}

	@Override
	public UpnpManager getUpnpDevice() {
		return upnpClient;
	}

	@Override
	public String getDisplayName() {
		return getIdentifier();
	}

	/**
	 * Formats the level from getBalance, so it is null whenever isControlEnabled is false.
	 */
	@Override
	public String getDeviceName() {
		return formatGain(getBalance());
	}

	/**
	 * True for ethernet cards 6 or 13; isPaired also requires the controller toggle.
	 */
	@Override
	public boolean isSecure() {
		return isSlotOfType((byte) 6) || isSlotOfType((byte) 13);
	}

	@Override
	public void onStart() {}

	/**
	 * Only once ready: true when the zone-1 volume-group flag is set or linkFlag is clear.
	 */
	@Override
	public boolean isPowered() {
		if (isReady()) {
			if (volumeGroupControl.getFlag(1)) {
				return true;
			}
			if (!linkFlag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 1280 is 0x0500, a high byte of 5; unknown firmware counts as low.
	 */
	public boolean isHighFirmware() {
		return firmwareVersionControl.getSelectedObject() != null && ((Integer) firmwareVersionControl.getSelectedObject()).intValue() >= 1280;
	}

	public Boolean isMonoLeft() {
		return monoControl.getValue() == 1;
	}

	/**
	 * Collects the visible controls of one page, flattening slot control arrays and skipping
	 * nulls. The page must be below getPageCount, since titles has six entries when the seventh
	 * page does not apply.
	 */
	public Pair getPageItems(int page) {
		String[] titles = getPageTitles();
		Object[][] pages = collectControls();
		List items = new ArrayList<>();

		for (int i = 0; i < pages[page].length; i++) {
			Object obj = pages[page][i];

			if (obj instanceof Setting) {
				Setting setting = (Setting) obj;
				if (setting.isVisible()) {
					items.add(setting);
				}
			} else if (obj instanceof Setting[]) {
				Setting[] nestedArray = (Setting[]) obj;
				for (int j = 0; j < nestedArray.length; j++) {
					Setting group = nestedArray[j];

					if (group != null && group.isVisible()) {
						items.add(group);
					}
				}
			}
		}

		return new Pair<>(titles[page], items);
	}

	public Boolean isMonoRight() {
		return monoControl.getValue() == 2;
	}

	public int getPageCount() {
		return getPageTitles().length;
	}

	public Boolean isStereo() {
		return monoControl.getValue() == 0;
	}

	public Option getSelectedSlotInfo() {
		return makeSlotInfo(selectedSlot);
	}

	/**
	 * flagBit7 forces FALSE; otherwise 0 gives null, 2 TRUE, and 1 FALSE.
	 */
	public Boolean getPolarityNullable() {
		if (flagBit7) {
			return Boolean.FALSE;
		}
		int value = polarity;
		if (value == 0) {
			return null;
		}
		if (value == 2) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public void setPowered(boolean locked) {
		sessionActive = locked;
	}

	public String getStatusLabel() {
		if (flagBit7) {
			return statusLabels[0];
		}
		return statusLabels[statusIndex];
	}

	@Override
	public void setVolume(float volume) {
		sendVolume(volume);
	}

	@Override
	public Parcelable createParcel() {
		return savedState;
	}

	@Override
	public boolean isAvailable() {
		return controllerControl.getValue() == 1;
	}

	public boolean isModeEqual2(byte value) {
		return getDisplayMode() == value;
	}

	@Override
	public void onStop() {
		sendCommand(17, new byte[]{3});
	}

	@Override
	public boolean isPaired() {
		return isSecure() && isAvailable();
	}

	public boolean isFlagBit7() {
		return flagBit7;
	}

	@Override
	public boolean isStale() {
		// More than 21000 ms since the last refreshTimestamp counts as stale.
		Date now = new Date();
		return lastResponseTime.getTime() + 21000L < now.getTime();
	}

	public boolean isFlagA() {
		return flagA;
	}

	/**
	 * Equal to any Device2 with the same identifier, both possibly null, and the same
	 * ProductModel; hashCode combines the same two values.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Device2)) {
			return false;
		}
		Device2 other = (Device2) obj;
		String selected = (String) macAddressControl.getSelectedObject();
		if (selected == null) {
			if (other.getIdentifier() != null) {
				return false;
			}
		} else if (!selected.equals(other.getIdentifier())) {
			return false;
		}
		return type == other.getType();
	}

	public String getNicknameLabel() {
		if (flagBit7) {
			return primaryLabels[0];
		}
		return primaryLabels[pageIndex];
	}

	public boolean isFlagB() {
		return flagB;
	}

	@Override
	public void setMonitor(boolean muted) {
		muteControl.chooseValue(muted ? (byte) 1 : (byte) 0);
	}

	public String getLabel() {
		if (flagBit7) {
			return secondaryLabels[0];
		}
		return secondaryLabels[pageIndex];
	}

	public boolean hasRemoteFlag() {
		return (statusFlags & 2) != 0;
	}

	@Override
	public String getName() {
		return nicknameControl.getText();
	}

	@Override
	public ProductModel getType() {
		return type;
	}

	/**
	 * Null unless an active slot with a type control is selected; type 2 formats gainDb, type 3
	 * returns BYPASS, other types give null.
	 */
	public String getGainValueText() {
		InputSlot slot = this.selectedSlot;
		if (slot == null) {
			return null;
		}
		if (!slot.isActive()) {
			return null;
		}
		ChoiceSetting typeSetting = (ChoiceSetting) this.selectedSlot.getControl(3);
		if (typeSetting == null) {
			return null;
		}
		if (typeSetting.getValue() == 2) {
			return formatGain(gainDb);
		}
		if (typeSetting.getValue() == 3) {
			return "BYPASS";
		}
		return null;
	}

	/**
	 * isTypeZeroSelected below applies the same checks and returns the same extendedFlag.
	 */
	public boolean hasLevelEnabled() {
		InputSlot slot = this.selectedSlot;
		if (slot == null) {
			return false;
		}
		if (!slot.isActive()) {
			return false;
		}
		if ((ChoiceSetting) this.selectedSlot.getControl(3) == null) {
			return false;
		}
		return extendedFlag;
	}

	@Override
	public int hashCode() {
		String selected = (String) macAddressControl.getSelectedObject();
		int result = ((selected == null ? 0 : selected.hashCode()) + 31) * 31;
		ProductModel model = type;
		return result + (model != null ? model.hashCode() : 0);
	}

	@Override
	public int getInputSource() {
		// 30 while the zone-1 input-group flag is set, 20 while extendedFlag is clear, 0
		// otherwise.
		if (inputGroupControl.getFlag(1)) {
			return 30;
		}
		if (!extendedFlag) {
			return 20;
		}
		return 0;
	}

	/**
	 * typeId 0 is slot 0, so this asks whether the first slot is selected and active.
	 */
	public boolean isSelectedTypeZero() {
		InputSlot slot = this.selectedSlot;
		if (slot == null) {
			return false;
		}
		if (!slot.isActive()) {
			return false;
		}
		return this.selectedSlot.getTypeId() == 0;
	}

	@Override
	public boolean isReady() {
		return connectionState == 2;
	}

	@Override
	public void onClose() {
		sendPing(20);
	}

	public boolean hasSelectedLevel() {
		InputSlot slot = this.selectedSlot;
		if (slot == null) {
			return false;
		}
		if (!slot.isActive()) {
			return false;
		}
		return (ChoiceSetting) this.selectedSlot.getControl(3) != null;
	}

	@Override
	public int getFlags() {
		// The room byte is masked with 0xFF so it comes back as 0..255.
		return roomControl.getValue() & 0xff;
	}

	public boolean isTypeZeroSelected() {
		InputSlot slot = this.selectedSlot;
		if (slot == null) {
			return false;
		}
		if (!slot.isActive()) {
			return false;
		}
		if ((ChoiceSetting) this.selectedSlot.getControl(3) == null) {
			return false;
		}
		return extendedFlag;
	}

	@Override
	public void restoreState(Parcelable obj) {
		this.savedState = obj;
	}

	/**
	 * Relies on the current address not being null, which the loopback entry from the constructor
	 * ensures.
	 */
	@Override
	public boolean setAddress(InetAddress inetAddress) {
		if (!getInetAddress().equals(inetAddress)) {
			List ipValues = new ArrayList<>();
			ipValues.add(new Pair(inetAddress, Byte.valueOf((byte) 0)));
			ipAddressControl.setValues(ipValues);
			return true;
		}
		return false;
	}

	public boolean isLinked() {
		return linkFlag;
	}

	@Override
	public void onReset() {}

	/**
	 * Command 16: a timeout of 0 or less sends an empty payload; otherwise the timeout, capped at
	 * 255, is the last of four bytes, so onClose sends -1, 0, 2, 20.
	 */
	public void sendPing(int timeout) {
		if (timeout > 255) {
			timeout = 255;
		}
		sendCommand(16, timeout <= 0 ? new byte[]{} : new byte[]{-1, 0, 2, (byte) timeout});
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void setDisplayModeRaw(byte v) {
		displayModeControl.chooseValue(v);
	}

	@Override
	public Float getGain() {
		return -96.0F;
	}

	@Override
	public List getChildren() {
		List result = new ArrayList<>();
		for (int i = 0; i < getPageCount(); i++) {
			result.add(getPageItems(i));
		}
		return result;
	}

	public void restoreDisplayMode() {
		byte mode = savedMode;
		setDisplayModeRaw(mode == -1 ? (byte) 0 : mode);
	}

	@Override
	public boolean matchesScope(Device2.AccessScope scope) {
		if (firmwareVersionControl.getSelectedObject() != null) {
			if (((Integer) firmwareVersionControl.getSelectedObject()).intValue() >= 1280) {
				return ((Integer) firmwareVersionControl.getSelectedObject()).intValue() < 1288;
			}
			if (((Integer) firmwareVersionControl.getSelectedObject()).intValue() < 1031) {
				return true;
			}
		}
		return false;
	}

	public void selectSlot(Option opt) {
		sendSlotSelect(findSlot(opt));
	}

	@Override
	public List getServices() {
		return null;
	}

	@Override
	public void setAvailable(boolean gapless) {
		if (connectionState == 0 && gaplessControl.selectValue(gapless ? (byte) 1 : (byte) 0)) {
			upnpClient = new UpnpManager(this, isEnabledNow(), upnpClient.getEntries(), upnpClient.getParams());
		}
	}

	/**
	 * Command 21 with the slot index, the same command and byte that parseMessage reads back
	 * through updateSelectedInput.
	 */
	public final void sendSlotSelect(InputSlot slot) {
		if (slot != null) {
			sendCommand(21, new byte[]{(byte) slot.getTypeId()});
		}
	}

	@Override
	public Boolean getDim() {
		return muteControl.getValue() == 1;
	}

	@Override
	public void setFlags(int room) {
		roomControl.selectValue((byte) room);
	}

	@Override
	public void setName(String name) {
		nicknameControl.setText(name);
	}

	@Override
	public boolean isOnlineNow() {
		int state = connectionState;
		if (state == 2) {
			return powerOffControl.getValue() == 1;
		}
		return state == 1;
	}

	@Override
	public int getInputIndex() {
		if (isDacConverter()) {
			return 20;
		}
		return 30;
	}

	@Override
	public void onUpdate() {
		Date now = new Date();
		Date last = lastPollTime;
		if (last != null && last.getTime() + 5000L >= now.getTime()) {
			return;
		}
		sendCommand(3, null);
		lastPollTime = new Date();
	}

	@Override
	public boolean isLocked() {
		return sessionActive;
	}

	@Override
	public void setInputSource(int source) {
		if (source >= 0 && source < slots.length) {
			InputSlot slot = slots[source];
			if (slot.isActive() && !slot.equals(selectedSlot)) {
				sendSlotSelect(slot);
				return;
			}
		}
	}

	@Override
	public int getFilterPhase() {
		return inputGroupControl.getSelectedByte();
	}

	@Override
	public void setEnabled(boolean controller) {
		if (connectionState == 0) {
			controllerControl.selectValue(controller ? (byte) 1 : (byte) 0);
		}
	}

	@Override
	public int getState() {
		return connectionState;
	}

	/**
	 * Turns a control edit into a command. The first two address bytes give the command. Command
	 * 80 rebuilds the whole network record with buildPacket; 65535 stays on the client, with sub 0
	 * the controller toggle and sub 1 gapless, and is sent only when updateFrom reports a change.
	 * Other commands send the remaining address bytes followed by the new values, so shortcut 2
	 * (command 96, sub 3) sends 3 and the value, as case 96 reads them.
	 */
	@Override
	public void onValueChanged(Setting control, byte[] address, byte[] newValues) {
		if (control != null && address != null) {
			int cmd = Packet.bytesToUnsignedShort(address[0], address[1]);
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			try {
				if (cmd != 80) {
					if (cmd != 65535) {
						ms.write(Arrays.copyOfRange(address, 2, address.length));
						if (newValues != null) {
							ms.write(newValues);
						}
						sendCommand(cmd, ms.toByteArray());
					} else {
						int sub = Packet.unsignedByte(address[2]);
						if (sub != 0) {
							if (sub == 1 && gaplessControl.updateFrom(newValues)) {
								upnpClient = new UpnpManager(this, isEnabledNow(), upnpClient.getEntries(), upnpClient.getParams());
								ms.write(Arrays.copyOfRange(address, 2, address.length));
								if (newValues != null) {
									ms.write(newValues);
								}
								sendCommand(cmd, ms.toByteArray());
							}
						} else if (controllerControl.updateFrom(newValues)) {
							ms.write(Arrays.copyOfRange(address, 2, address.length));
							if (newValues != null) {
								ms.write(newValues);
							}
							sendCommand(cmd, ms.toByteArray());
						}
					}
				} else {
					// A four-byte address names a two-byte field (the group controls), a
					// three-byte address a one-byte field, and a shorter one gives -1, which
					// buildPacket matches to no field.
					ms.write(buildPacket(0, address.length > 3 ? Packet.bytesToUnsignedShort(address[2], address[3])
							: address.length > 2 ? Packet.unsignedByte(address[2]) : -1, newValues));
					sendCommand(cmd, ms.toByteArray());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				ms.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void cycleRoomMode() {
		// Cycles stereo to mono left, mono left to mono right, and mono right back to stereo.
		byte currentMode = monoControl.getValue();
		int newMode = 1;
		if (currentMode != 0) {
			if (monoControl.getValue() == 1) {
				newMode = 2;
			} else {
				newMode = 0;
			}
		}
		monoControl.chooseValue((byte) newMode);
	}

	@Override
	public Float getBalance() {
		// The level is exposed only while isControlEnabled is true, otherwise null.
		if (isControlEnabled()) {
			return gainDb;
		}
		return null;
	}

	@Override
	public boolean isEnabledNow() {
		return gaplessControl.getValue() == 1;
	}

	private static class PrimaryDacSourceList extends ArrayList<Pair<String, Byte>> {
		/**
		 * Builds a single option that keeps the left output's byte value and relabels its current
		 * name with the left slot rate through formatLabel; SecondaryDacSourceList does the same
		 * for the right output.
		 */
		public PrimaryDacSourceList(DeviceController2 dev) {
			ValueSettingsItem output = getOutputLeft(dev);
			add(new Pair<>(formatLabelOf(dev, (String) output.getSelectedObject(), getSlotRates(dev)[0]), output.getValue()));
		}
	}

	private static class SecondaryDacSourceList extends ArrayList<Pair<String, Byte>> {
		public SecondaryDacSourceList(DeviceController2 dev) {
			ValueSettingsItem output = getOutputRight(dev);
			add(new Pair<>(formatLabelOf(dev, (String) output.getSelectedObject(), getSlotRates(dev)[1]), output.getValue()));
		}
	}

	/**
	 * Holds one input's five controls at fixed positions; typeId is the slot's index in the device
	 * table and is what selection commands carry.
	 */
	public static class InputSlot {

		public Setting[] controls = new Setting[5];
		public int typeId;

		public InputSlot(int typeId) {
			this.typeId = typeId;
		}

		public Setting getControl(int index) {
			// Indices outside 0..4 give null instead of throwing.
			if (index >= 0 && index <= 4) {
				return controls[index];
			}
			return null;
		}

		public Setting[] getControls() {
			return controls;
		}

		public int getTypeId() {
			return typeId;
		}

		public boolean isActive() {
			// A slot counts as active only when its toggle is both checked and visible.
			return isPrimaryEnabled() && isPrimaryVisible();
		}

		public boolean isPrimaryEnabled() {
			return ((BooleanSettingsItem) controls[0]).isChecked();
		}

		public boolean isPrimaryVisible() {
			return controls[0].isVisible();
		}

		public void setControl(int index, Setting control) {
			if (index >= 0 && index <= 4) {
				controls[index] = control;
			}
		}

		public boolean updateVisibility(boolean visible) {
			// Sets the toggle's checked state, and shows or hides controls 1-4 only while the
			// toggle itself is visible.
			boolean changed = ((BooleanSettingsItem) controls[0]).setChecked(visible);

			if (isPrimaryVisible()) {
				for (int i = 1; i < controls.length; i++) {
					if (controls[i] != null) {
						changed |= controls[i].setVisible(visible);
					}
				}
			}

			return changed;
		}

		public boolean updateControls(boolean state) {
			// Sets the toggle's visibility, and passes it on to controls 1-4 only while the toggle
			// is checked.
			boolean changed = controls[0].setVisible(state);

			if (isPrimaryEnabled()) {
				for (int i = 1; i < controls.length; i++) {
					if (controls[i] != null) {
						changed |= controls[i].setVisible(state);
					}
				}
			}

			return changed;
		}

		public boolean updateIfVisible(boolean state) {
			// Leaves the slot alone while its toggle is hidden, so only slots already shown are
			// updated.
			if (controls[0].isVisible()) {
				return updateControls(state);
			}
			return false;
		}

		public InputSlot(byte typeId) {
			this((int) typeId);
		}
	}
}
