/*
 * Holds the client-side model of one networked preamplifier and translates between its packets and
 * a tree of user-facing settings. The constructor builds every setting with the command key it
 * writes to and registers this object as each one's listener. After that, onValueChanged turns
 * user edits into outgoing commands, and parseMessage decodes incoming packets back into the same
 * settings and returns a change bitmask plus a retry delay. Status broadcasts (command 0) move
 * connectionState from 0 to 1, and the first full status reply (command 3) moves it to 2, after
 * which visibility and the selectable-input list are recomputed. Firmware transfer uses command 88
 * with a subcommand byte: each request method clears its reply fields, and the synchronized reply
 * branch of parseMessage fills them for the snapshot getters.
 */
package device2;

import app.image.DelayedAction;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import app.network2.Packet;
import app.setting.BooleanSettingsItem;
import app.setting.ByteSetting;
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
import app.state.Device2.FileSnapshot;
import app.state.Device2.CheckState;
import app.state.Device2.FirmwareInfo;
import app.state.Device2.FirmwareState;
import app.state.Device2.StatusInfo;
import app.state.Device2.MediaState;
import app.state.Device2.DeviceTime;
import app.state.Device2.ServerKind;
import app.state.Device2.DiscInfo;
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
 * Controller for the L10 device.
 */
public class DeviceController4 implements DeviceSettings2, RoutingSettings, Setting.ValueListener, Device2 {
    /** Logging tag. */
    public static final String TAG;
    /** Firmware base url. */
    public static String BASE_URL;
    /** Firmware base url for the test server. */
    public static String BASE_URL_TEST;
    /** Firmware latest info file name. */
    public static String LATEST_FILE_NAME;
    /** Firmware file name pattern. */
    public static String FIRMWARE_FILE_PATTERN;

    /**
     * Name returned by the file open reply (command 88, subcommand 1). It is filled together with
     * openSize and openCode and read back through getListResult.
     */
    public String openName;
    /**
     * Offset from the last file write reply. An append error (code 4) converts it back to a
     * non-negative position, and other errors zero it.
     */
    public int writeOffset;
    public int writeCode;
    public String writeText;
    /**
     * Index from the info reply (subcommand 2). It is -1 while no reply has been parsed since
     * deleteFile or the last reply.
     */
    public int infoIndex;
    public String infoText;
    public String mediaLabel;
    public String mediaText;
    /**
     * Created lazily by getTimer under the object lock, so it can stay null until first requested.
     */
    public DelayedAction viewState;
    /**
     * Parcelable kept by restoreState and handed back unchanged by createParcel.
     */
    public Parcelable helper;
    /**
     * Time at which the next firmware check becomes due. isCheckDue compares it with now, and
     * setCheckDelay and setEventTime move it.
     */
    public Date checkDate;
    /**
     * Time at which the latest-version file is considered expired. isVersionFileExpired compares
     * it with now, and clearState keeps it because resetFirmwareState(false) leaves it alone.
     */
    public Date updateDate;
    public FirmwareInfo firmwareInfo;
    public Version currentVersion;
    public Version latestVersion;
    /**
     * File names from the check reply, split on runs of commas. It is null until a reply with more
     * than five payload bytes arrives.
     */
    public List firmwareFiles;
    /**
     * Counter owned by callers through get/setTransferredCount. queryVersion resets it to 0 at the
     * start of each check.
     */
    public int updateCounter;
    public int openSize;
    public int openCode;
    /**
     * Firmware state machine position. Only resetFirmwareState and setFirmwareState assign it.
     */
    public FirmwareState firmwareState = FirmwareState.FW_SM_IDLE;
    public CheckState checkState;
    /**
     * maxCheckState only ever moves forward in enum order through setCheckState, while checkState
     * follows every call. Both return to IDLE in resetFirmwareState.
     */
    public CheckState maxCheckState = checkState = CheckState.IDLE;
    /**
     * Each MediaState reply field stays NO_RESPONSE between a request and the matching command 88
     * reply, so callers can poll for completion.
     */
    public MediaState checkResponse;
    public MediaState openResponse;
    /**
     * Write progress shared with callers through get/setWriteOffset. resetFirmwareState returns it
     * to 0.
     */
    public long progress;
    /**
     * Transfer chunk size derived from the size byte of the check reply, as worked out in the
     * reply branch of parseMessage.
     */
    public long firmwareSize;
    public MediaState writeResponse;
    public MediaState infoResponse;
    public MediaState mediaResponse;
    /**
     * Outbound sink installed by applyPacket. While it is null, send silently drops every command.
     */
    public DataListener sender;
    public ProductModel type;
    /**
     * Protocol reported in status broadcasts, -1 before the first one. Only 259 has decoders, so
     * any other value leaves every status and network parser returning a sentinel.
     */
    public int protocolVersion;
    /**
     * Sequence number of the last accepted status broadcast. -1 means the next one is accepted
     * unconditionally.
     */
    public int lastSequence;
    public boolean active;
    public boolean busy;
    public boolean hidden;
    /**
     * Refreshed by refreshTimestamp. isStale reports true once 21 seconds pass without a refresh.
     */
    public Date lastSeen;
    public int index;
    /**
     * 0 means nothing heard, 1 means a status broadcast was seen, and 2 means a full status was
     * parsed. isActive accepts 1 or 2, while isReady accepts only 2.
     */
    public int connectionState;
    /**
     * Bit 0 marks that a protocol 259 status payload was parsed, and bit 1 marks a packet whose
     * patch was not 32. Integer.MIN_VALUE is the not-yet-seen sentinel that the first command 0
     * packet replaces with 0.
     */
    public int statusFlags;
    /**
     * Last display mode among Status (0) and Off (1), or -1 if neither was seen.
     * restoreDisplayMode uses it to undo a temporary switch to Volume.
     */
    public byte savedDisplayMode;
    public Input currentInput;
    /**
     * The four status bits are copied from flag bits of device bytes: 0x40 for input, mute and
     * phase, and 0x80 for coupling.
     */
    public boolean inputStatusBit;
    public boolean couplingStatusBit;
    public boolean muteStatusBit;
    public boolean phaseStatusBit;
    /**
     * Volume in dB, clamped to -100..18 by updateVolume. Negative infinity means no report yet,
     * which isVolumeShown does not check.
     */
    public float volume;
    /**
     * Bit 15 and bit 14 of the status volume word. Command 19 replies do not touch them.
     */
    public boolean volumeDisabled;
    public boolean volumeLocked;
    /**
     * Slot configuration 0..7 from the slot report. It decides which channel-gain settings exist
     * and how updateChannelGains routes values.
     */
    public byte slotConfiguration;
    /**
     * Sixteen inputs indexed by the same number the device uses on the wire. getInput, findInput
     * and setInputSource all rely on array position equal to Input.index.
     */
    public Input[] inputs;
    public ChoiceSetting mute;
    public ChoiceSetting phase;
    public ChoiceSetting feedback;
    public SeekBarSettingsItem balance;
    public SeekBarSettingsItem leftGain;
    public SeekBarSettingsItem rightGain;
    public SeekBarSettingsItem leftSurroundGain;
    public SeekBarSettingsItem rightSurroundGain;
    public SeekBarSettingsItem centerGain;
    public SeekBarSettingsItem subGain;
    public ChoiceSetting monoMode;
    public ChoiceSetting volumeStartMax;
    public ChoiceSetting volumeMax;
    /**
     * Eight slots indexed by the shortcut number carried in the command 96 key. Positions 0 and 1
     * stay null, so every loop runs 2..7.
     */
    public ChoiceSetting[] shortcuts;
    public ChoiceSetting displayMode;
    public ToggleSetting led;
    public ValueSettingsItem brightness;
    public SeekBarSettingsItem brightnessNormal;
    public SeekBarSettingsItem brightnessDimmed;
    public ColorSetting color;
    /**
     * Its selected object becomes an Integer once the device reports a version. Until then it is
     * null, which the firmware age checks treat as version 0.
     */
    public ValueSettingsItem firmwareVersion;
    public ToggleSetting updater;
    public ValueSettingsItem ethernetSlot;
    public ValueSettingsItem topSlot;
    public ValueSettingsItem bottomSlot;
    /**
     * Position 0 is the ethernet slot, and positions 1 and 2 are the top and bottom module slots
     * scanned by hasSlotModule.
     */
    public ValueSettingsItem[] slots;
    public ValueSettingsItem macAddress;
    public ValueSettingsItem ipAddress;
    public ChoiceSetting rolePreset;
    public ChoiceSetting room;
    public ChoiceSetting wakeOnLan;
    public ValueSettingsItem ipSettings;
    public TextSettingsItem nickname;
    public ChoiceSetting powerOffCommand;
    public ValueSettingsItem roomFunctions;
    public ValueSettingsItem groupFunctions;
    public FlagsSettingsItem groupVolume;
    public FlagsSettingsItem groupInput;
    public FlagsSettingsItem groupPhase;
    public FlagsSettingsItem groupPower;
    /**
     * Inputs the user may select, rebuilt by collectEnabledInputs after each fully relevant
     * change. getSourceOptions returns null while it is empty.
     */
    public List enabledInputs;

    static {
        // Log tag used when a status payload cannot be decoded.
        TAG = "n.q";
        BASE_URL = "https://firmware.example/images/firmwares/l10/";
        // The test server URL is the production base with a "test/" folder appended, so both links
        // share every file name.
        BASE_URL_TEST = BASE_URL + "test/";
        LATEST_FILE_NAME = "l100_latest.txt";
        // Returned unchanged by getFirmwareFolder.
        FIRMWARE_FILE_PATTERN = "l100_*.*";
    }

    /**
     * @param address MAC address
     */
    public DeviceController4(String address) {
        // Every reply field starts at NO_RESPONSE, so nothing looks answered before the first
        // command 88 reply.
        MediaState none = MediaState.NO_RESPONSE;
        checkResponse = none;
        openResponse = none;
        progress = 0L;
        firmwareSize = 0L;
        writeResponse = none;
        infoResponse = none;
        mediaResponse = none;
        sender = null;
        this.type = ProductModel.L10;
        // -1 marks that no status broadcast has been seen. Any real version replaces it and
        // triggers updateOptions(1).
        protocolVersion = -1;
        lastSequence = -1;
        // Tag values read back by isCurrentInputUnbalanced (0) and isCurrentInputBalanced (1).
        // They are boxed Integers because Input.tag is an Object.
        Integer unbalancedTag = 0;
        active = false;
        busy = false;
        hidden = false;
        lastSeen = new Date();
        index = 0;
        connectionState = 0;
        // Sentinel distinguishing "never received a broadcast" from "received one with no flags".
        // parseMessage turns it into 0 on the first command 0 packet.
        statusFlags = Integer.MIN_VALUE;
        Integer balancedTag = 1;
        // Passing true also stamps updateDate with now, so a fresh object's version file counts as
        // expired as soon as the device is ready and its firmware is above 258.
        resetFirmwareState(true);
        savedDisplayMode = -1;
        currentInput = null;
        inputStatusBit = false;
        couplingStatusBit = false;
        muteStatusBit = false;
        phaseStatusBit = false;
        // Negative infinity rather than a valid dB value marks that no volume was reported yet.
        volume = Float.NEGATIVE_INFINITY;
        volumeDisabled = false;
        volumeLocked = false;
        slotConfiguration = 0;
        // Fixed at sixteen slots. Indices 0..7 are the base bank and 8..15 the extended bank gated
        // by hasExtendedSlotModule.
        inputs = new Input[16];
        // Each option pair maps a display label to the byte the device uses. The same list object
        // is shared by all sixteen coupling settings.
        ArrayList couplingOptions = new ArrayList() {
            {
                add(new Pair<>("Direct", (byte) 0));
                add(new Pair<>("Capacitor", (byte) 1));
            }
        };
        // XLR inputs use this 600 ohm list, while RCA and BNC inputs use the 300 ohm list below.
        // Both encode the alternative as byte 1.
        ArrayList balancedImpedanceOptions = new ArrayList() {
            {
                add(new Pair<>("High impedance", (byte) 0));
                add(new Pair<>("600\u2126", (byte) 1));
            }
        };
        ArrayList unbalancedImpedanceOptions = new ArrayList() {
            {
                add(new Pair<>("High impedance", (byte) 0));
                add(new Pair<>("300\u2126", (byte) 1));
            }
        };
        // Input type bytes 2 and 3. updateInputType treats 0 as hidden and 1 as disabled, so
        // neither appears as a choice here.
        ArrayList typeOptions = new ArrayList() {
            {
                add(new Pair<>("Normal", (byte) 2));
                add(new Pair<>("Bypass", (byte) 3));
            }
        };
        // Maps the device byte to the toggle's checked state: 1 for off and 2 for on. These are
        // the type values where updateInputType flips setEnabled.
        ArrayList enabledOptions = new ArrayList() {
            {
                add(new Pair<>((byte) 1, Boolean.FALSE));
                add(new Pair<>((byte) 2, Boolean.TRUE));
            }
        };
        // Single-option list used by each calibrate item, which writes byte 1 under command 55 for
        // its input.
        ArrayList calibrateOptions = new ArrayList() {
            {
                add(new Pair<>("Start", (byte) 1));
            }
        };
        // One labeler instance shared by all sixteen gain seek bars.
        FormulaLabeler gainLabeler = new FormulaLabeler(null, "0 dB", "%+.1f dB", new float[]{0.0F, 0.5F}, 2.0F, 2.0F);
        // Choosing Bypass (byte 3) in any Type setting must pass this confirmation prompt first.
        Setting.Choice typeConfirmation = new Setting.Choice(new ArrayList() {
            {
                add((byte) 3);
            }
        }, "Apply setting", "This setting will change the output to the maximum level.\nAre you sure to continue ?");
        // Settings are placed by position: 0 toggle, 1 name, 2 coupling, 3 type, 4 impedance, 5
        // gain. Both the toggle and the Type choice write to command 28 with the input index, so
        // both edit the same device field.
        inputs[0] = new Input((byte) 0);
        inputs[0].setSetting(0, new BooleanSettingsItem(true, "XLR 1", Setting.Packet.encodeShortByte(28, (byte) 0), enabledOptions, true));
        inputs[0].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 0), "Input rename", 13, true, "XLR 1"));
        inputs[0].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 0), typeOptions, (byte) 2, typeConfirmation));
        inputs[0].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 0), couplingOptions, (byte) 0));
        inputs[0].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 0), balancedImpedanceOptions, (byte) 0));
        inputs[0].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 0), -12, 12, 25, 0));
        // Position 6 lies outside the 0..5 range that Input.setSetting accepts, so this calibrate
        // item is not stored in the input.
        inputs[0].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 0), 0, calibrateOptions, (byte) 1));
        // XLR inputs (0..3 and 8..11) get the balanced tag, and RCA and BNC inputs (4..7 and
        // 12..15) get the unbalanced tag and the 300 ohm impedance list.
        inputs[0].setTag(balancedTag);
        inputs[1] = new Input((byte) 1);
        inputs[1].setSetting(0, new BooleanSettingsItem(true, "XLR 2", Setting.Packet.encodeShortByte(28, (byte) 1), enabledOptions, true));
        inputs[1].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 1), "Input rename", 13, true, "XLR 2"));
        inputs[1].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 1), typeOptions, (byte) 2, typeConfirmation));
        inputs[1].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 1), couplingOptions, (byte) 0));
        inputs[1].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 1), balancedImpedanceOptions, (byte) 0));
        inputs[1].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 1), -12, 12, 25, 0));
        inputs[1].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 1), 0, calibrateOptions, (byte) 1));
        inputs[1].setTag(balancedTag);
        inputs[2] = new Input((byte) 2);
        inputs[2].setSetting(0, new BooleanSettingsItem(true, "XLR 3", Setting.Packet.encodeShortByte(28, (byte) 2), enabledOptions, true));
        inputs[2].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 2), "Input rename", 13, true, "XLR 3"));
        inputs[2].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 2), typeOptions, (byte) 2, typeConfirmation));
        inputs[2].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 2), couplingOptions, (byte) 0));
        inputs[2].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 2), balancedImpedanceOptions, (byte) 0));
        inputs[2].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 2), -12, 12, 25, 0));
        inputs[2].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 2), 0, calibrateOptions, (byte) 1));
        inputs[2].setTag(balancedTag);
        inputs[3] = new Input((byte) 3);
        inputs[3].setSetting(0, new BooleanSettingsItem(true, "XLR 4", Setting.Packet.encodeShortByte(28, (byte) 3), enabledOptions, true));
        inputs[3].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 3), "Input rename", 13, true, "XLR 4"));
        inputs[3].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 3), typeOptions, (byte) 2, typeConfirmation));
        inputs[3].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 3), couplingOptions, (byte) 0));
        inputs[3].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 3), balancedImpedanceOptions, (byte) 0));
        inputs[3].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 3), -12, 12, 25, 0));
        inputs[3].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 3), 0, calibrateOptions, (byte) 1));
        inputs[3].setTag(balancedTag);
        // Inputs 4 and 5 are RCA, 6 and 7 are BNC. The extended bank 8..15 repeats the XLR, RCA
        // and BNC pattern.
        inputs[4] = new Input((byte) 4);
        inputs[4].setSetting(0, new BooleanSettingsItem(true, "RCA 1", Setting.Packet.encodeShortByte(28, (byte) 4), enabledOptions, true));
        inputs[4].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 4), "Input rename", 13, true, "RCA 1"));
        inputs[4].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 4), typeOptions, (byte) 2, typeConfirmation));
        inputs[4].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 4), couplingOptions, (byte) 0));
        inputs[4].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 4), unbalancedImpedanceOptions, (byte) 0));
        inputs[4].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 4), -12, 12, 25, 0));
        inputs[4].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 4), 0, calibrateOptions, (byte) 1));
        inputs[4].setTag(unbalancedTag);
        inputs[5] = new Input((byte) 5);
        inputs[5].setSetting(0, new BooleanSettingsItem(true, "RCA 2", Setting.Packet.encodeShortByte(28, (byte) 5), enabledOptions, true));
        inputs[5].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 5), "Input rename", 13, true, "RCA 2"));
        inputs[5].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 5), typeOptions, (byte) 2, typeConfirmation));
        inputs[5].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 5), couplingOptions, (byte) 0));
        inputs[5].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 5), unbalancedImpedanceOptions, (byte) 0));
        inputs[5].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 5), -12, 12, 25, 0));
        inputs[5].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 5), 0, calibrateOptions, (byte) 1));
        inputs[5].setTag(unbalancedTag);
        inputs[6] = new Input((byte) 6);
        inputs[6].setSetting(0, new BooleanSettingsItem(true, "BNC 1", Setting.Packet.encodeShortByte(28, (byte) 6), enabledOptions, true));
        inputs[6].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 6), "Input rename", 13, true, "BNC 1"));
        inputs[6].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 6), typeOptions, (byte) 2, typeConfirmation));
        inputs[6].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 6), couplingOptions, (byte) 0));
        inputs[6].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 6), unbalancedImpedanceOptions, (byte) 0));
        inputs[6].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 6), -12, 12, 25, 0));
        inputs[6].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 6), 0, calibrateOptions, (byte) 1));
        inputs[6].setTag(unbalancedTag);
        inputs[7] = new Input((byte) 7);
        inputs[7].setSetting(0, new BooleanSettingsItem(true, "BNC 2", Setting.Packet.encodeShortByte(28, (byte) 7), enabledOptions, true));
        inputs[7].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 7), "Input rename", 13, true, "BNC 2"));
        inputs[7].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 7), typeOptions, (byte) 2, typeConfirmation));
        inputs[7].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 7), couplingOptions, (byte) 0));
        inputs[7].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 7), unbalancedImpedanceOptions, (byte) 0));
        inputs[7].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 7), -12, 12, 25, 0));
        inputs[7].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 7), 0, calibrateOptions, (byte) 1));
        inputs[7].setTag(unbalancedTag);
        // The second bank starts here. updateVisibility shows inputs 8..15 only when a slot holds
        // an extended module.
        inputs[8] = new Input((byte) 8);
        inputs[8].setSetting(0, new BooleanSettingsItem(true, "XLR 5", Setting.Packet.encodeShortByte(28, (byte) 8), enabledOptions, true));
        inputs[8].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 8), "Input rename", 13, true, "XLR 5"));
        inputs[8].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 8), typeOptions, (byte) 2, typeConfirmation));
        inputs[8].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 8), couplingOptions, (byte) 0));
        inputs[8].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 8), balancedImpedanceOptions, (byte) 0));
        inputs[8].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 8), -12, 12, 25, 0));
        inputs[8].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 8), 0, calibrateOptions, (byte) 1));
        inputs[8].setTag(balancedTag);
        inputs[9] = new Input((byte) 9);
        inputs[9].setSetting(0, new BooleanSettingsItem(true, "XLR 6", Setting.Packet.encodeShortByte(28, (byte) 9), enabledOptions, true));
        inputs[9].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 9), "Input rename", 13, true, "XLR 6"));
        inputs[9].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 9), typeOptions, (byte) 2, typeConfirmation));
        inputs[9].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 9), couplingOptions, (byte) 0));
        inputs[9].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 9), balancedImpedanceOptions, (byte) 0));
        inputs[9].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 9), -12, 12, 25, 0));
        inputs[9].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 9), 0, calibrateOptions, (byte) 1));
        inputs[9].setTag(balancedTag);
        inputs[10] = new Input((byte) 10);
        inputs[10].setSetting(0, new BooleanSettingsItem(true, "XLR 7", Setting.Packet.encodeShortByte(28, (byte) 10), enabledOptions, true));
        inputs[10].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 10), "Input rename", 13, true, "XLR 7"));
        inputs[10].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 10), typeOptions, (byte) 2, typeConfirmation));
        inputs[10].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 10), couplingOptions, (byte) 0));
        inputs[10].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 10), balancedImpedanceOptions, (byte) 0));
        inputs[10].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 10), -12, 12, 25, 0));
        inputs[10].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 10), 0, calibrateOptions, (byte) 1));
        inputs[10].setTag(balancedTag);
        inputs[11] = new Input((byte) 11);
        inputs[11].setSetting(0, new BooleanSettingsItem(true, "XLR 8", Setting.Packet.encodeShortByte(28, (byte) 11), enabledOptions, true));
        inputs[11].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 11), "Input rename", 13, true, "XLR 8"));
        inputs[11].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 11), typeOptions, (byte) 2, typeConfirmation));
        inputs[11].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 11), couplingOptions, (byte) 0));
        inputs[11].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 11), balancedImpedanceOptions, (byte) 0));
        inputs[11].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 11), -12, 12, 25, 0));
        inputs[11].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 11), 0, calibrateOptions, (byte) 1));
        inputs[11].setTag(balancedTag);
        inputs[12] = new Input((byte) 12);
        inputs[12].setSetting(0, new BooleanSettingsItem(true, "RCA 3", Setting.Packet.encodeShortByte(28, (byte) 12), enabledOptions, true));
        inputs[12].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 12), "Input rename", 13, true, "RCA 3"));
        inputs[12].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 12), typeOptions, (byte) 2, typeConfirmation));
        inputs[12].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 12), couplingOptions, (byte) 0));
        inputs[12].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 12), unbalancedImpedanceOptions, (byte) 0));
        inputs[12].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 12), -12, 12, 25, 0));
        inputs[12].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 12), 0, calibrateOptions, (byte) 1));
        inputs[12].setTag(unbalancedTag);
        inputs[13] = new Input((byte) 13);
        inputs[13].setSetting(0, new BooleanSettingsItem(true, "RCA 4", Setting.Packet.encodeShortByte(28, (byte) 13), enabledOptions, true));
        inputs[13].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 13), "Input rename", 13, true, "RCA 4"));
        inputs[13].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 13), typeOptions, (byte) 2, typeConfirmation));
        inputs[13].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 13), couplingOptions, (byte) 0));
        inputs[13].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 13), unbalancedImpedanceOptions, (byte) 0));
        inputs[13].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 13), -12, 12, 25, 0));
        inputs[13].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 13), 0, calibrateOptions, (byte) 1));
        inputs[13].setTag(unbalancedTag);
        inputs[14] = new Input((byte) 14);
        inputs[14].setSetting(0, new BooleanSettingsItem(true, "BNC 3", Setting.Packet.encodeShortByte(28, (byte) 14), enabledOptions, true));
        inputs[14].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 14), "Input rename", 13, true, "BNC 3"));
        inputs[14].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 14), typeOptions, (byte) 2, typeConfirmation));
        inputs[14].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 14), couplingOptions, (byte) 0));
        inputs[14].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 14), unbalancedImpedanceOptions, (byte) 0));
        inputs[14].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 14), -12, 12, 25, 0));
        inputs[14].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 14), 0, calibrateOptions, (byte) 1));
        inputs[14].setTag(unbalancedTag);
        inputs[15] = new Input((byte) 15);
        inputs[15].setSetting(0, new BooleanSettingsItem(true, "BNC 4", Setting.Packet.encodeShortByte(28, (byte) 15), enabledOptions, true));
        inputs[15].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 15), "Input rename", 13, true, "BNC 4"));
        inputs[15].setSetting(3, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortByte(28, (byte) 15), typeOptions, (byte) 2, typeConfirmation));
        inputs[15].setSetting(2, new ChoiceSetting(true, "\t\tCoupling", Setting.Packet.encodeShortByte(53, (byte) 15), couplingOptions, (byte) 0));
        inputs[15].setSetting(4, new ChoiceSetting(true, "\t\tImpedance", Setting.Packet.encodeShortByte(54, (byte) 15), unbalancedImpedanceOptions, (byte) 0));
        inputs[15].setSetting(5, new SeekBarSettingsItem(true, "\t\tGain", gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 15), -12, 12, 25, 0));
        inputs[15].setSetting(6, new ByteSetting(false, "\t\tCalibrate", Setting.Packet.encodeShortByte(55, (byte) 15), 0, calibrateOptions, (byte) 1));
        inputs[15].setTag(unbalancedTag);
        // Registers this controller on every stored input setting, so any user edit reaches
        // onValueChanged and becomes a command. Null array slots are skipped.
        for (int i = 0; i < inputs.length; i++) {
            Input input = inputs[i];
            if (input != null) {
                Setting[] settings = input.getSettings();
                if (settings != null) {
                    for (int j = 0; j < settings.length; j++) {
                        Setting setting = settings[j];
                        if (setting != null) {
                            setting.setListener(this);
                        }
                    }
                }
            }
        }
        // Device byte 1 means muted. getDim, updateMute and setMonitor all compare against 1.
        ArrayList muteOptions = new ArrayList() {
            {
                add(new Pair<>("Muted", (byte) 1));
                add(new Pair<>("Unmuted", (byte) 0));
            }
        };
        (mute = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18), muteOptions, (byte) 0)).setListener(this);
        ArrayList phaseOptions = new ArrayList() {
            {
                add(new Pair<>("In phase", (byte) 0));
                add(new Pair<>("Out of phase", (byte) 1));
            }
        };
        (phase = new ChoiceSetting(true, "Phase polarity", Setting.Packet.encodeShort(23), phaseOptions, (byte) 0)).setListener(this);
        // Global feedback is byte 100, not 1. The feedback key carries the extra byte 63 after
        // command 49.
        ArrayList feedbackOptions = new ArrayList() {
            {
                add(new Pair<>("Local", (byte) 0));
                add(new Pair<>("Global", (byte) 100));
            }
        };
        (feedback = new ChoiceSetting("Feedback", Setting.Packet.encodeShortByte(49, (byte) 63), feedbackOptions, (byte) 0)).setListener(this);
        FormulaLabeler balanceLabeler = new FormulaLabeler("L + %.1f dB", "Centered", "R + %.1f dB", 1, new float[]{0.0F, 0.5F}, 2.0F, 2.0F);
        // The channel gain keys use command 30 with a channel byte: 1 left, 2 right, 3 balance, 4
        // left surround, 8 right surround, 16 center and 32 sub. These are the same values
        // updateChannelGain and getSlotChannelMask use.
        FormulaLabeler channelLabeler = new FormulaLabeler("%+.1f dB", "0 dB", "%+.1f dB", new float[]{0.0F, 0.5F}, 2.0F, 2.0F);
        (balance = new SeekBarSettingsItem(false, "Balance", balanceLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 3), -12, 12, 25, 0)).setListener(this);
        (leftGain = new SeekBarSettingsItem(false, "Left gain", channelLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 1), -12, 12, 25, 0)).setListener(this);
        (rightGain = new SeekBarSettingsItem(false, "Right gain", channelLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 2), -12, 12, 25, 0)).setListener(this);
        (leftSurroundGain = new SeekBarSettingsItem(false, "Left surround gain", channelLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 4), -12, 12, 25, 0)).setListener(this);
        (rightSurroundGain = new SeekBarSettingsItem(false, "Right surround gain", channelLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 8), -12, 12, 25, 0)).setListener(this);
        (centerGain = new SeekBarSettingsItem(false, "Center gain", channelLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 16), -12, 12, 25, 0)).setListener(this);
        (subGain = new SeekBarSettingsItem(false, "Sub gain", channelLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 32), -12, 12, 25, 0)).setListener(this);
        // Mono is byte 1, which getMonoMode and setMonoMode compare against.
        ArrayList monoOptions = new ArrayList() {
            {
                add(new Pair<>("Stereo", (byte) 0));
                add(new Pair<>("Mono", (byte) 1));
            }
        };
        (monoMode = new ChoiceSetting("Mono mode", Setting.Packet.encodeShort(31), monoOptions, (byte) 0)).setListener(this);
        // The start maximum uses codes 0..3, from -50 to -20 dB in 10 dB steps.
        ArrayList volumeStartOptions = new ArrayList() {
            {
                add(new Pair<>("-50 dB", (byte) 0));
                add(new Pair<>("-40 dB", (byte) 1));
                add(new Pair<>("-30 dB", (byte) 2));
                add(new Pair<>("-20 dB", (byte) 3));
            }
        };
        (volumeStartMax = new ChoiceSetting(true, "Volume start max", Setting.Packet.encodeShort(43), volumeStartOptions, (byte) 0)).setListener(this);
        // The volume max codes 2..6 are the ones getMasterVolume maps to dB, so code 5 (the
        // default) gives 0 dB.
        ArrayList volumeMaxOptions = new ArrayList() {
            {
                add(new Pair<>("-30 dB", (byte) 2));
                add(new Pair<>("-20 dB", (byte) 3));
                add(new Pair<>("-10 dB", (byte) 4));
                add(new Pair<>("0 dB", (byte) 5));
                add(new Pair<>("+18 dB", (byte) 6));
            }
        };
        (volumeMax = new ChoiceSetting(true, "Volume max", Setting.Packet.encodeShort(44), volumeMaxOptions, (byte) 5)).setListener(this);
        // The option list is ordered by display, not by byte. Feedback (12) appears only in this
        // initial list, because updateOptions(2) rebuilds the list without it.
        ArrayList shortcutOptions = new ArrayList() {
            {
                add(new Pair<>("None", (byte) 0));
                add(new Pair<>("Mute", (byte) 1));
                add(new Pair<>("Phase polarity", (byte) 2));
                add(new Pair<>("Feedback", (byte) 12));
                add(new Pair<>("Input coupling", (byte) 4));
                add(new Pair<>("Input impedance", (byte) 5));
                add(new Pair<>("Input gain", (byte) 6));
                add(new Pair<>("Mono mode", (byte) 7));
                add(new Pair<>("Channel gain", (byte) 8));
                add(new Pair<>("Display mode", (byte) 10));
                add(new Pair<>("LED on/off", (byte) 11));
                add(new Pair<>("Color", (byte) 13));
            }
        };
        // Slots 0 and 1 stay null. The key byte of each shortcut equals its array index, so a
        // command 96 reply's first byte indexes this array directly.
        ChoiceSetting[] shortcutSettings = new ChoiceSetting[8];
        shortcuts = shortcutSettings;
        shortcutSettings[0] = null;
        shortcutSettings[1] = null;
        // shortcut slots 2..7 are shown as "Shortcut 1".."Shortcut 6"
        for (int i = 2; i <= 7; i++) {
            // The title is one less than the slot number, so slot 2 is shown as "Shortcut 1" and
            // slot 7 as "Shortcut 6".
            String title = String.format(Locale.US, "Shortcut %d", Integer.valueOf(i - 1));
            shortcuts[i] = new ChoiceSetting(true, title, Setting.Packet.encodeShortByte(96, (byte) i), shortcutOptions, (byte) 0);
            shortcuts[i].setListener(this);
        }
        // Off is byte 1 and Status is byte 0. updateDisplayMode remembers only these two, so
        // Volume (2) is never restored by restoreDisplayMode.
        ArrayList displayOptions = new ArrayList() {
            {
                add(new Pair<>("Off", (byte) 1));
                add(new Pair<>("Status", (byte) 0));
                add(new Pair<>("Volume", (byte) 2));
            }
        };
        (displayMode = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), displayOptions, (byte) 0)).setListener(this);
        // The LED byte is inverted: 0 means on (TRUE) and 1 means off.
        ArrayList ledOptions = new ArrayList() {
            {
                add(new Pair<>(Boolean.TRUE, (byte) 0));
                add(new Pair<>(Boolean.FALSE, (byte) 1));
            }
        };
        (led = new ToggleSetting(true, "LED on/off", Setting.Packet.encodeShort(65), ledOptions, (byte) 0)).setListener(this);
        // Formats the raw brightness step as a percentage. Under this labeler's factor of 10, step
        // 7 reads as 70%.
        FormulaLabeler percentLabeler = new FormulaLabeler("%.0f%%", new float[]{0.0F, 10.0F});
        // Header item with no command key. It only groups the two brightness seek bars on the
        // Display page.
        brightness = new ValueSettingsItem(true, "Brightness");
        (brightnessNormal = new SeekBarSettingsItem("\t\tNormal", percentLabeler, Setting.Packet.encodeShortByte(66, (byte) 3), 1, 10, 10, 10)).setListener(this);
        (brightnessDimmed = new SeekBarSettingsItem("\t\tDimmed", percentLabeler, Setting.Packet.encodeShortByte(66, (byte) 4), 1, 10, 10, 10)).setListener(this);
        // Each pair maps a color value to its device index 0..7.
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
        (color = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte) 0), colorOptions, new byte[]{0, 10}, new byte[]{2, 0, 0, 10})).setListener(this);
        // Placeholder list whose null object means "version unknown" until updateFirmwareVersion
        // installs an Integer.
        ArrayList versionEntries = new ArrayList() {
            {
                add(new Pair<>(null, (byte) 0));
            }
        };
        firmwareVersion = new ValueSettingsItem(true, "Firmware version", 0, versionEntries, (byte) 0);
        // The updater toggle has a key but is not shown. setUpgraderEnabled and isUpgraderEnabled
        // read and set its byte directly.
        ArrayList updaterOptions = new ArrayList() {
            {
                add(new Pair<>(Boolean.TRUE, (byte) 1));
                add(new Pair<>(Boolean.FALSE, (byte) 0));
            }
        };
        (updater = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte) 16), updaterOptions, (byte) 1)).setListener(this);
        // Code 3 marks a control ethernet module. hasEthernetSlot tests for it before showing IP
        // settings and the Wake-on-LAN "Yes" choice.
        ArrayList ethernetEntries = new ArrayList() {
            {
                add(new Pair<>("None", (byte) 0));
                add(new Pair<>("Control", (byte) 3));
            }
        };
        ethernetSlot = new ValueSettingsItem(true, "Slot ethernet", 0, ethernetEntries, (byte) 0);
        ValueSettingsItem[] slotSettings = new ValueSettingsItem[3];
        // Module codes 16..27 come from decodeSlotModule. Even codes are the standard preamplifier
        // and odd codes its extended variant, and -1 and 1 label unknown and unsupported slots.
        ArrayList moduleEntries = new ArrayList() {
            {
                add(new Pair<>("Unknown", (byte) -1));
                add(new Pair<>("Unsupported combination", (byte) 1));
                add(new Pair<>("None", (byte) 0));
                add(new Pair<>("Left preamplifier", (byte) 16));
                add(new Pair<>("Left preamplifier extended", (byte) 17));
                add(new Pair<>("Right preamplifier", (byte) 18));
                add(new Pair<>("Right preamplifier extended", (byte) 19));
                add(new Pair<>("Left surround preamplifier", (byte) 20));
                add(new Pair<>("Left surround preamplifier extended", (byte) 21));
                add(new Pair<>("Right surround preamplifier", (byte) 22));
                add(new Pair<>("Right surround preamplifier extended", (byte) 23));
                add(new Pair<>("Center preamplifier", (byte) 24));
                add(new Pair<>("Center preamplifier extended", (byte) 25));
                add(new Pair<>("Sub preamplifier", (byte) 26));
                add(new Pair<>("Sub preamplifier extended", (byte) 27));
                add(new Pair<>("Filter", (byte) 2));
            }
        };
        topSlot = new ValueSettingsItem(true, "Top slot", 0, moduleEntries, (byte) 0);
        bottomSlot = new ValueSettingsItem(true, "Bottom slot", 0, moduleEntries, (byte) 0);
        slotSettings[0] = ethernetSlot;
        slotSettings[1] = topSlot;
        slotSettings[2] = bottomSlot;
        slots = slotSettings;
        // The MAC address is stored as the selected object. getDisplayName, equals and hashCode
        // read it back, so it is the identity of the device.
        ArrayList macEntries = new ArrayList() {
            {
                add(new Pair<>(address, (byte) 0));
            }
        };
        macAddress = new ValueSettingsItem(true, "MAC address", 0, macEntries, (byte) 0);
        // The loopback address is a placeholder. setAddress replaces the list as soon as a packet
        // arrives from a different address.
        ArrayList ipEntries = new ArrayList() {
            {
                InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
                add(new Pair<>(loopbackAddress, (byte) 0));
            }
        };
        ipAddress = new ValueSettingsItem(true, "IP address", 0, ipEntries, (byte) 0);
        // Custom (4) is the role that makes updateVisibility show the room and group function
        // settings.
        ArrayList roleOptions = new ArrayList() {
            {
                add(new Pair<>("Power master", (byte) 1));
                add(new Pair<>("Master", (byte) 2));
                add(new Pair<>("Client", (byte) 3));
                add(new Pair<>("Custom", (byte) 4));
            }
        };
        (rolePreset = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(80, (byte) 1), roleOptions, (byte) 2)).setListener(this);
        // Room codes 0..6 are shown as 1..7. The same byte is also overwritten from each status
        // packet's sequence number in parseMessage.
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
        (room = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte) 0), roomOptions, (byte) 0)).setListener(this);
        // "Yes" (2) is kept only while hasEthernetSlot(3) holds, once updateOptions(2) has run
        // after a slot report.
        ArrayList wakeOptions = new ArrayList() {
            {
                add(new Pair<>("No", (byte) 0));
                add(new Pair<>("If Power-over-Ethernet", (byte) 1));
                add(new Pair<>("Yes", (byte) 2));
            }
        };
        (wakeOnLan = new ChoiceSetting(true, "Wake-on-Lan", Setting.Packet.encodeShortByte(80, (byte) 5), wakeOptions, (byte) 1)).setListener(this);
        ArrayList ipModeEntries = new ArrayList() {
            {
                add(new Pair<>("DHCP (Auto)", (byte) 0));
                add(new Pair<>("Direct-Link", (byte) 1));
                add(new Pair<>("Manual", (byte) 2));
            }
        };
        // Display-only list. It is set from status bytes and written back inside
        // encodeNetworkSettings with the rest of the network block.
        ipSettings = new ValueSettingsItem(true, "IP settings", 0, ipModeEntries, (byte) 0);
        (nickname = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13, true, "L10")).setListener(this);
        // "Yes" (1) is what isOnlineNow checks once the device is ready.
        ArrayList powerOffOptions = new ArrayList() {
            {
                add(new Pair<>("No", (byte) 0));
                add(new Pair<>("Yes", (byte) 1));
            }
        };
        (powerOffCommand = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte) 7), powerOffOptions, (byte) 1)).setListener(this);
        // Section headers without keys, shown and hidden with the group settings when the role is
        // Custom.
        roomFunctions = new ValueSettingsItem(true, "Room functions");
        groupFunctions = new ValueSettingsItem(true, "Group functions");
        // Group codes 0..7. encodeNetworkSettings packs a group code and an enable bit (8) into
        // one nibble per function.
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
        (groupVolume = new FlagsSettingsItem(true, "\t\tVolume", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 0), groupOptions, (byte) 0, false, false)).setListener(this);
        (groupInput = new FlagsSettingsItem(true, "\t\tInput", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 1), groupOptions, (byte) 0, false, false)).setListener(this);
        (groupPhase = new FlagsSettingsItem(true, "\t\tPhase", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 2), groupOptions, (byte) 0, false, false)).setListener(this);
        (groupPower = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(80, (byte) 2, (byte) 1), groupOptions, (byte) 0, false, false)).setListener(this);
        // Input 0 is the assumed current input until a status payload or a command 21 reply names
        // another one.
        currentInput = getInput((byte) 0);
        enabledInputs = new ArrayList<>();
    }

    /**
     * Decodes the volume word: bits 0..9 are the level in half dB above -100 dB,
     * bits 14 and 15 are status flags.
     */
    private boolean updateVolume(int raw, boolean withFlags) {
        // Returns true if the level or, when withFlags is set, either flag bit differs from the
        // stored value.
        boolean changed;
        // Only the status payload word carries the flag bits. Command 19 replies pass false so the
        // stored flags survive.
        if (withFlags) {
            boolean disabled = (0x8000 & raw) != 0;
            boolean disabledChanged = volumeDisabled != disabled;
            volumeDisabled = disabled;
            boolean locked = (raw & 0x4000) != 0;
            changed = disabledChanged | volumeLocked != locked;
            volumeLocked = locked;
        } else {
            changed = false;
        }
        // The level is in half dB above -100 dB and clamped to -100..18. For example, raw 0x80C8
        // has low bits 200, so 200 / 2 - 100 = 0 dB, and bit 15 marks volume disabled. Raw 1023
        // would give 411.5 and clamps to 18.
        float value = Math.min(18.0F, Math.max(-100.0F, (raw & 0x3ff) / 2.0F - 100.0F));
        boolean result = changed | volume != value;
        volume = value;
        return result;
    }

    private boolean updateVolumeMax(byte value) {
        // Passes through selectValue's result as the change flag. The parse methods OR it into
        // their result bits.
        return volumeMax.selectValue(value);
    }

    private boolean updateVolumeStartMax(byte value) {
        return volumeStartMax.selectValue(value);
    }

    /**
     * Writes value into the given shortcut, then walks the later slots. If value is 0 (None),
     * every later slot is hidden. Otherwise each later slot is shown until the first one already
     * set to None, which is shown and ends the walk. For example, setting slot 3 to Mute while
     * slot 4 is None shows slot 4 and stops there.
     */
    private boolean applyShortcut(Setting setting, byte value) {
        boolean found = false;
        for (int i = 2; i <= 7; i++) {
            ChoiceSetting shortcut = shortcuts[i];
            if (shortcut != null) {
                if (shortcut.equals(setting)) {
                    setting.updateFrom(new byte[]{value});
                    found = true;
                } else if (found) {
                    if (value == 0) {
                        shortcut.setVisible(false);
                    } else {
                        shortcut.setVisible(true);
                        if (shortcut.getValues()[0] == 0) {
                            return found;
                        }
                    }
                }
            }
        }
        return found;
    }

    private String formatVolume(Float value) {
        if (value != null) {
            // Exact zero is special-cased because "%+.1f" would print "+0.0 dB".
            if (value.floatValue() == 0.0F) {
                return "0.0 dB";
            }
            // Levels at or below -100 dB print as "-- dB". Otherwise the sign is always shown, so
            // -12.5 becomes "-12.5 dB".
            if (value <= -100.0F) {
                return "-- dB";
            }
            return String.format(Locale.US, "%+.1f dB", value);
        }
        return null;
    }

    /**
     * Reason 1 (protocol version changed) does nothing, and reason 2 (slot report changed)
     * rebuilds the shortcut and Wake-on-LAN choices. The method returns false on every path, so
     * callers set their own change bits.
     */
    private boolean updateOptions(int reason) {
        if (reason != 1) {
            if (reason == 2) {
                // This rebuilt list omits the Feedback (12) entry, and it offers Mono mode only
                // while hasStereoConfiguration holds.
                ArrayList shortcutOptions = new ArrayList() {
                    {
                        add(new Pair<>("None", (byte) 0));
                        add(new Pair<>("Mute", (byte) 1));
                        add(new Pair<>("Phase polarity", (byte) 2));
                        add(new Pair<>("Input coupling", (byte) 4));
                        add(new Pair<>("Input impedance", (byte) 5));
                        add(new Pair<>("Input gain", (byte) 6));
                        if (hasStereoConfiguration()) {
                            add(new Pair<>("Mono mode", (byte) 7));
                        }
                        add(new Pair<>("Channel gain", (byte) 8));
                        add(new Pair<>("Display mode", (byte) 10));
                        add(new Pair<>("LED on/off", (byte) 11));
                        add(new Pair<>("Color", (byte) 13));
                    }
                };
                // All six visible slots share one list instance. Slots 0 and 1 are null and must
                // stay outside the loop.
                for (int i = 2; i <= 7; i++) {
                    shortcuts[i].setOptions(shortcutOptions);
                }
                ArrayList wakeOptions = new ArrayList() {
                    {
                        add(new Pair<>("No", (byte) 0));
                        add(new Pair<>("If Power-over-Ethernet", (byte) 1));
                        if (hasEthernetSlot((byte) 3)) {
                            add(new Pair<>("Yes", (byte) 2));
                        }
                    }
                };
                wakeOnLan.setOptions(wakeOptions);
            }
        }
        return false;
    }

    private boolean updateVisibility() {
        // Uses non-short-circuit | so that every setter runs even after one reports a change.
        // Inputs 0..7 need any preamplifier in a slot, inputs 8..15 need an extended one, and
        // refreshVisible leaves inputs already hidden by their type alone. In stereo
        // configurations (1 or 2) mono mode and balance are shown. Otherwise each channel gain
        // appears only when a slot holds that channel's standard module code.
        boolean changed = getInput((byte) 0).refreshVisible(hasSlotModule((byte) -128)) | getInput((byte) 1).refreshVisible(hasSlotModule((byte) -128)) | getInput((byte) 2).refreshVisible(hasSlotModule((byte) -128))
                | getInput((byte) 3).refreshVisible(hasSlotModule((byte) -128)) | getInput((byte) 4).refreshVisible(hasSlotModule((byte) -128)) | getInput((byte) 5).refreshVisible(hasSlotModule((byte) -128))
                | getInput((byte) 6).refreshVisible(hasSlotModule((byte) -128)) | getInput((byte) 7).refreshVisible(hasSlotModule((byte) -128)) | getInput((byte) 8).refreshVisible(hasExtendedSlotModule((byte) -128))
                | getInput((byte) 9).refreshVisible(hasExtendedSlotModule((byte) -128)) | getInput((byte) 10).refreshVisible(hasExtendedSlotModule((byte) -128)) | getInput((byte) 11).refreshVisible(hasExtendedSlotModule((byte) -128))
                | getInput((byte) 12).refreshVisible(hasExtendedSlotModule((byte) -128)) | getInput((byte) 13).refreshVisible(hasExtendedSlotModule((byte) -128)) | getInput((byte) 14).refreshVisible(hasExtendedSlotModule((byte) -128))
                | getInput((byte) 15).refreshVisible(hasExtendedSlotModule((byte) -128)) | monoMode.setVisible(hasStereoConfiguration()) | balance.setVisible(hasStereoConfiguration()) | leftGain.setVisible(!hasStereoConfiguration() && hasSlotModule((byte) 16))
                | rightGain.setVisible(!hasStereoConfiguration() && hasSlotModule((byte) 18)) | leftSurroundGain.setVisible(!hasStereoConfiguration() && hasSlotModule((byte) 20)) | rightSurroundGain.setVisible(!hasStereoConfiguration() && hasSlotModule((byte) 22))
                | centerGain.setVisible(!hasStereoConfiguration() && hasSlotModule((byte) 24)) | subGain.setVisible(!hasStereoConfiguration() && hasSlotModule((byte) 26)) | ipSettings.setVisible(hasEthernetSlot((byte) 3));
        // The group and room settings appear only for the Custom role (4). The result combines
        // their visibility changes with the others above.
        if (rolePreset.getValue() == 4) {
            return groupPower.setVisible(true) | changed | groupVolume.setVisible(true) | groupInput.setVisible(true) | groupPhase.setVisible(true) | roomFunctions.setVisible(true) | groupFunctions.setVisible(true);
        }
        boolean hiddenChanged = changed | groupPower.setVisible(false) | groupVolume.setVisible(false) | groupInput.setVisible(false) | groupPhase.setVisible(false) | roomFunctions.setVisible(false);
        return groupFunctions.setVisible(false) | hiddenChanged;
    }

    /**
     * Forwards to the installed sender with the constant first argument 2. Without a sender the
     * command is dropped, so nothing can be sent before applyPacket.
     */
    private void send(int command, byte[] data) {
        DataListener packetSender = sender;
        if (packetSender != null) {
            packetSender.onData(2, this, command, data);
        }
    }

    /**
     * Selects the gain setting by the same channel byte that the command 30 keys use. For example,
     * channel 16 updates centerGain, and any byte outside 1, 2, 3, 4, 8, 16 and 32 returns false.
     */
    private boolean updateChannelGain(byte channel, int value) {
        if (channel != 1) {
            if (channel != 2) {
                if (channel != 3) {
                    if (channel != 4) {
                        if (channel != 8) {
                            if (channel != 16) {
                                if (channel != 32) {
                                    return false;
                                }
                                return subGain.setValue(value);
                            }
                            return centerGain.setValue(value);
                        }
                        return rightSurroundGain.setValue(value);
                    }
                    return leftSurroundGain.setValue(value);
                }
                return balance.setValue(value);
            }
            return rightGain.setValue(value);
        }
        return leftGain.setValue(value);
    }

    /**
     * Decodes the slot report: byte 0 is the ethernet module, bytes 1..2 and 3..4 are card type
     * and position for the top and bottom slots, and byte 5 is the configuration. Shorter arrays
     * update only what they cover. For example, {3, 1, 0, 1, 2, 4} gives ethernet 3, top 16,
     * bottom 18 and configuration 4.
     */
    private boolean updateSlots(byte[] data) {
        int length = data.length;
        boolean changed;
        if (length > 0) {
            changed = ethernetSlot.setValue(data[0]);
        } else {
            changed = false;
        }
        if (length > 2) {
            changed |= topSlot.setValue(decodeSlotModule(data[1], data[2]));
        }
        if (length > 4) {
            changed |= bottomSlot.setValue(decodeSlotModule(data[3], data[4]));
        }
        if (length > 5) {
            byte previous = this.slotConfiguration;
            byte configuration = data[5];
            // A configuration outside 0..7 is ignored and the previous one kept, since the routing
            // code has cases only for 1..7.
            if (configuration >= 0 && configuration <= 7) {
                this.slotConfiguration = configuration;
            }
            return changed | this.slotConfiguration != previous;
        }
        return changed;
    }

    /**
     * which 0, 2 and 3 address the normal brightness and 4 the dimmed one. Any other value reports
     * no change.
     */
    private boolean updateBrightness(byte which, int value, int max) {
        if (which != 0 && which != 2 && which != 3) {
            if (which != 4) {
                return false;
            }
            // The full status passes the device maximum and resets the seek bar range to 1..max.
            // Packet handlers pass -1, which keeps the current range.
            if (max >= 1) {
                brightnessDimmed.setRange(1, max, max);
            }
            return brightnessDimmed.setValue(value);
        }
        if (max >= 1) {
            brightnessNormal.setRange(1, max, max);
        }
        return brightnessNormal.setValue(value);
    }

    private boolean updateMonoMode(byte value) {
        return monoMode.selectValue(value);
    }

    /**
     * Byte 4, when present, is the brightness for the same target. The color itself is updated
     * only for targets 0 and 2, so a dimmed (4) report changes brightness alone.
     */
    private boolean updateColor(byte which, byte[] data) {
        int length = data.length;
        boolean changed;
        if (length > 4) {
            changed = updateBrightness(which, data[4], -1);
        } else {
            changed = false;
        }
        if (which != 0 && which != 2) {
            return changed;
        }
        return color.updateFrom(Arrays.copyOfRange(data, 0, length)) | changed;
    }

    private int parseFullStatus(byte[] data) {
        // Fewer than two bytes, or any protocol other than 259, yields Integer.MIN_VALUE, which
        // parseMessage logs and ignores.
        if ((data != null ? data.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(data[0], data[1]);
        if (protocolVersion == 259) {
            return parseFullStatusV259(data);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Expects exactly 337 bytes. Bytes 0..1 are the firmware version, 6..11 the slots, 14..285
     * sixteen 17-byte input records, 286..288 channel gains, 289..292 volume start, volume max,
     * display and LED, and 294..302 color and both brightness pairs. Bytes 303..310 are the
     * shortcuts, 311..314 the role, IP, Wake-on-LAN and power-off bytes, 315..327 the nickname,
     * 328 group power and 329..336 the group functions.
     */
    private int parseFullStatusV259(byte[] data) {
        if ((data != null ? data.length : 0) != 337) {
            return Integer.MIN_VALUE;
        }
        int versionResult = updateFirmwareVersion(Packet.bytesToUnsignedShort(data[0], data[1])) ? 1 : 0;
        // Slots are decoded before inputs and channel gains, because updateChannelGains routes by
        // slotConfiguration and the slot modules decoded here.
        boolean slotsChanged = updateSlots(Arrays.copyOfRange(data, 6, 12));
        // The result is 1671 when either the slots or the inputs changed. Otherwise it carries
        // only the version change bit.
        int result = 1671;
        if (slotsChanged) {
            updateOptions(2);
            versionResult = 1671;
        }
        if (!updateInputsFull(Arrays.copyOfRange(data, 14, 286))) {
            result = versionResult;
        }
        // updateChannelGains returns true whenever gain bytes exist and the configuration is 1..7,
        // so this bit is set even for unchanged gains.
        if (updateChannelGains(Arrays.copyOfRange(data, 286, 289))) {
            result |= 1;
        }
        if (updateVolumeStartMax(data[289])) {
            result |= 1;
        }
        int withMax = updateVolumeMax(data[290]) ? result | 1 : result;
        // updateDisplayMode already returns 0 or 1, so it is ORed in directly.
        int flags = updateDisplayMode(data[291]) | withMax;
        if (updateLed(data[292])) {
            flags |= 1;
        }
        if (updateColor((byte) 0, Arrays.copyOfRange(data, 294, 299))) {
            flags |= 1;
        }
        if (updateBrightness((byte) 3, data[300], data[299])) {
            flags |= 1;
        }
        if (updateBrightness((byte) 4, data[302], data[301])) {
            flags |= 1;
        }
        if (updateShortcuts(Arrays.copyOfRange(data, 303, 311))) {
            flags |= 3;
        }
        if (updateRolePreset(data[311])) {
            flags |= 5;
        }
        if (updateIpSettings(data[312])) {
            flags |= 5;
        }
        if (updateWakeOnLan(data[313])) {
            flags |= 5;
        }
        if (updatePowerOffCommand(data[314])) {
            flags |= 5;
        }
        // Nickname changes add 0x15, a superset of the network bits 5 used above.
        if (updateNickname(Arrays.copyOfRange(data, 315, 328))) {
            flags |= 0x15;
        }
        // Scope 0 is used for full status, while the status broadcast path uses scope 1.
        if (updateGroupPower(0, data[328])) {
            flags |= 0xd;
        }
        if (updateGroupFunctions(0, Arrays.copyOfRange(data, 329, 337))) {
            return flags | 0xd;
        }
        return flags;
    }

    private int parseShortStatus(byte[] data) {
        if ((data != null ? data.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(data[0], data[1]);
        if (protocolVersion == 259) {
            return parseShortStatusV259(data);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns every firmware check and transfer field to its idle value. updateDate is reset only
     * when asked, so clearState keeps the version file timing across reconnects.
     */
    private void resetFirmwareState(boolean resetUpdateTime) {
        firmwareState = FirmwareState.FW_SM_IDLE;
        maxCheckState = checkState = CheckState.IDLE;
        checkDate = new Date();
        if (resetUpdateTime) {
            updateDate = new Date();
        }
        MediaState none = MediaState.NO_RESPONSE;
        checkResponse = none;
        openResponse = none;
        writeResponse = none;
        infoResponse = none;
        progress = 0L;
    }

    /**
     * Expects exactly 105 bytes. Bytes 3..66 are sixteen 4-byte input records, 67..69 channel
     * gains, 70..73 volume start, volume max, display and LED, 75..83 color and both brightness
     * pairs, 84..91 shortcuts, 92..95 role, IP, Wake-on-LAN and power-off, 96 group power and
     * 97..104 group functions. There is no version, slot or nickname data in this form.
     */
    private int parseShortStatusV259(byte[] data) {
        if ((data != null ? data.length : 0) != 105) {
            return Integer.MIN_VALUE;
        }
        int result;
        if (updateInputsShort(Arrays.copyOfRange(data, 3, 67))) {
            result = 1671;
        } else {
            result = 0;
        }
        if (updateChannelGains(Arrays.copyOfRange(data, 67, 70))) {
            result |= 1;
        }
        if (updateVolumeStartMax(data[70])) {
            result |= 1;
        }
        int withMax = updateVolumeMax(data[71]) ? result | 1 : result;
        int flags = updateDisplayMode(data[72]) | withMax;
        if (updateLed(data[73])) {
            flags |= 1;
        }
        if (updateColor((byte) 0, Arrays.copyOfRange(data, 75, 80))) {
            flags |= 1;
        }
        if (updateBrightness((byte) 3, data[81], data[80])) {
            flags |= 1;
        }
        if (updateBrightness((byte) 4, data[83], data[82])) {
            flags |= 1;
        }
        if (updateShortcuts(Arrays.copyOfRange(data, 84, 92))) {
            flags |= 3;
        }
        if (updateRolePreset(data[92])) {
            flags |= 5;
        }
        if (updateIpSettings(data[93])) {
            flags |= 5;
        }
        if (updateWakeOnLan(data[94])) {
            flags |= 5;
        }
        if (updatePowerOffCommand(data[95])) {
            flags |= 5;
        }
        if (updateGroupPower(0, data[96])) {
            flags |= 0xd;
        }
        if (updateGroupFunctions(0, Arrays.copyOfRange(data, 97, 105))) {
            return flags | 0xd;
        }
        return flags;
    }

    /**
     * Returns an int (1 or 0) rather than a boolean so both status parsers can OR it straight into
     * their flags.
     */
    private int updateDisplayMode(byte mode) {
        if (displayMode.selectValue(mode)) {
            // Only Status (0) and Off (1) are remembered. The Volume mode is treated as temporary
            // by restoreDisplayMode.
            if (mode == 1 || mode == 0) {
                this.savedDisplayMode = mode;
            }
            return 1;
        }
        return 0;
    }

    private byte[] buildNetworkSettings(int scope, int field, byte[] value) {
        return encodeNetworkSettings(scope, field, value);
    }

    /**
     * Only the first data byte is used. A null or empty array reports no change.
     */
    private boolean updateFeedback(byte channels, byte[] data) {
        return (data != null ? data.length : 0) > 0 ? feedback.selectValue(data[0]) : false;
    }

    /**
     * Encodes the whole network block, taking the changed field from {@code value}
     * and every other field from the current settings.
     */
    private byte[] encodeNetworkSettings(int scope, int field, byte[] value) {
        // Field numbers follow the network key bytes: 0 room, 1 role, 4 IP settings, 5
        // Wake-on-LAN, 6 nickname and 7 power off. The three group fields compare against shorts
        // packed from the same byte pairs as the groupVolume, groupInput, groupPhase and
        // groupPower keys.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (field == 0) {
                stream.write(value);
            } else {
                stream.write(room.getValues());
            }
            if (field == 1) {
                stream.write(value);
            } else {
                stream.write(rolePreset.getValues());
            }
            // The power byte carries only bit 0x40, which updateGroupPower reads back. An edit
            // supplies it in value[1], and otherwise the scope flag is used.
            stream.write((field == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? value[1] != 0 : groupPower.getFlag(scope)) ? (int) (byte) 64 : 0);
            byte volumeGroup;
            // For a group edit, value[0] is the group code and a nonzero value[1] adds the enable
            // bit 8. For example, group 2 enabled becomes 10.
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
                volumeGroup = value[0];
                if (value[1] != 0) {
                    volumeGroup |= 8;
                }
            } else {
                volumeGroup = groupVolume.getSelectedByte();
                if (groupVolume.getFlag(scope)) {
                    volumeGroup |= 8;
                }
            }
            byte inputGroup;
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 1)) {
                inputGroup = value[0];
                if (value[1] != 0) {
                    inputGroup |= 8;
                }
            } else {
                inputGroup = groupInput.getSelectedByte();
                if (groupInput.getFlag(scope)) {
                    inputGroup |= 8;
                }
            }
            byte phaseGroup;
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 2)) {
                phaseGroup = value[0];
                if (value[1] != 0) {
                    phaseGroup = (byte) (phaseGroup | 8);
                }
            } else {
                phaseGroup = groupPhase.getSelectedByte();
                if (groupPhase.getFlag(scope)) {
                    phaseGroup = (byte) (phaseGroup | 8);
                }
            }
            // Volume goes in the high nibble and input in the low nibble. With volume 10 and input
            // 1 this writes 0xA1, since write keeps only the low eight bits of 160 | 1.
            stream.write(volumeGroup << 4 | inputGroup);
            stream.write(phaseGroup << 4);
            // Six zero bytes pad the block to the position where the IP settings byte begins.
            for (int i = 0; i < 6; i++) {
                stream.write(0);
            }
            if (field == 4) {
                stream.write(value);
            } else {
                stream.write(ipSettings.getValues());
            }
            if (field == 5) {
                stream.write(value);
            } else {
                stream.write(wakeOnLan.getValues());
            }
            byte[] name;
            if (field == 6) {
                name = value;
            } else {
                name = nickname.getValues();
            }
            // A missing name falls back to "L10". The copy pads or truncates to 13 bytes, and byte
            // 12 is forced to 0, so at most 12 characters go out.
            byte[] paddedName = Arrays.copyOf(name == null ? "L10".getBytes() : name, 13);
            paddedName[12] = 0;
            stream.write(paddedName);
            if (field == 7) {
                stream.write(value);
            } else {
                stream.write(powerOffCommand.getValues());
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail in practice. The catch only satisfies the
            // IOException declared by OutputStream.write(byte[]).
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toByteArray();
    }

    private boolean updateFirmwareVersion(int version) {
        // Only values that fit an unsigned short are accepted. An equal stored version returns
        // false, so repeated status packets do not report a change.
        if (version >= 0 && version <= 65535) {
            if (firmwareVersion.getSelectedObject() != null && ((Integer) firmwareVersion.getSelectedObject()).intValue() == version) {
                return false;
            }
            // The whole value list is replaced, making the Integer the selected object for the
            // firmware age checks and isMuted.
            List list = new ArrayList<>();
            list.add(new Pair(Integer.valueOf(version), Byte.valueOf((byte) 0)));
            firmwareVersion.setValues(list);
            return true;
        }
        return false;
    }

    /**
     * Returns six pages in the order of getPageTitles. Entries are single settings or whole input
     * arrays, which getPage flattens.
     */
    private Object[][] getPageItems() {
        Object[][] pages = new Object[6][];
        pages[0] = new Object[]{mute, phase, feedback, balance, leftGain, rightGain, leftSurroundGain, rightSurroundGain, centerGain, subGain, monoMode, volumeStartMax, volumeMax};
        // The Inputs page groups by connector rather than by index: XLR 1..8 (0..3 and 8..11), RCA
        // 1..4 (4, 5, 12 and 13), then BNC 1..4 (6, 7, 14 and 15).
        pages[1] = new Object[]{getInput((byte) 0).getSettings(), getInput((byte) 1).getSettings(), getInput((byte) 2).getSettings(), getInput((byte) 3).getSettings(), getInput((byte) 8).getSettings(),
                getInput((byte) 9).getSettings(), getInput((byte) 10).getSettings(), getInput((byte) 11).getSettings(), getInput((byte) 4).getSettings(), getInput((byte) 5).getSettings(),
                getInput((byte) 12).getSettings(), getInput((byte) 13).getSettings(), getInput((byte) 6).getSettings(), getInput((byte) 7).getSettings(), getInput((byte) 14).getSettings(),
                getInput((byte) 15).getSettings()};
        pages[2] = new Object[]{displayMode, led, brightness, brightnessNormal, brightnessDimmed, color};
        pages[3] = new Object[]{shortcuts[2], shortcuts[3], shortcuts[4], shortcuts[5], shortcuts[6], shortcuts[7]};
        pages[4] = new Object[]{macAddress, ipAddress, ipSettings, nickname, rolePreset, room, wakeOnLan, powerOffCommand, roomFunctions, groupPower, groupFunctions, groupVolume, groupInput, groupPhase};
        pages[5] = new Object[]{firmwareVersion, updater, ethernetSlot, topSlot, bottomSlot};
        return pages;
    }

    private boolean updateInputGain(byte inputIndex, byte value) {
        Input input = getInput(inputIndex);
        if (input != null) {
            SeekBarSettingsItem gain = (SeekBarSettingsItem) input.getSetting(5);
            if (gain != null) {
                // Progress is compared before and after, so a value equal to the current one, or
                // one the seek bar maps to the same step, reports no change.
                int before = gain.getProgress();
                gain.setValue(value);
                if (before != gain.getProgress()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean updateInputName(byte inputIndex, byte[] data) {
        Input input = getInput(inputIndex);
        if (input != null) {
            TextSettingsItem name = (TextSettingsItem) input.getSetting(1);
            if (name != null) {
                String before = name.getText();
                boolean fallback;
                // A null text means no custom name, so the toggle's label such as "XLR 1" stands
                // in for the comparison.
                if (before == null) {
                    before = ((BooleanSettingsItem) input.getSetting(0)).getName();
                    fallback = true;
                } else {
                    fallback = false;
                }
                name.updateFrom(data);
                String after = name.getText();
                if (after == null) {
                    after = ((BooleanSettingsItem) input.getSetting(0)).getName();
                    fallback = true;
                }
                // The method returns true when the effective names differ, and also whenever
                // either side used the toggle label, even if both names are equal.
                if (!before.equals(after)) {
                    return true;
                }
                return fallback;
            }
        }
        return false;
    }

    /**
     * Type 0 hides the input, 1 shows it disabled, and 2 (Normal) or 3 (Bypass) show it enabled.
     * Only values other than 1 are written into the Type choice, so a disabled input keeps its
     * last real type. For example, 3 enables and shows the input and selects Bypass.
     */
    private boolean updateInputType(byte inputIndex, byte value) {
        Input input = getInput(inputIndex);
        if (input != null) {
            boolean changed = input.setEnabled(value > 1);
            if (input.setVisible(value > 0)) {
                changed = true;
            }
            if (value != 1) {
                ChoiceSetting inputType = (ChoiceSetting) input.getSetting(3);
                if (inputType != null) {
                    byte before = inputType.getValue();
                    inputType.selectValue(value);
                    if (before != inputType.getValue()) {
                        return true;
                    }
                }
            }
            return changed;
        }
        return false;
    }

    /** Reads 16 input records of 17 bytes: type, coupling, impedance, gain and a 13 byte name. */
    private boolean updateInputsFull(byte[] data) {
        // Each record is 17 bytes: type, coupling, impedance, gain and a 13-byte name. For
        // example, input 2 starts at offset 34 and its name spans 38..50. Fewer than 272 bytes is
        // treated as no change.
        int length = data.length;
        if (length < 272) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < 16; i++) {
            int offset = i * 17;
            changed = changed | updateInputType((byte) i, data[offset]) | updateInputCoupling((byte) i, data[offset + 1]) | updateInputImpedance((byte) i, data[offset + 2])
                    | updateInputGain((byte) i, data[offset + 3]) | updateInputName((byte) i, Arrays.copyOfRange(data, offset + 4, offset + 17));
        }
        return changed;
    }

    /** Reads 16 input records of 4 bytes: type, coupling, impedance and gain. */
    private boolean updateInputsShort(byte[] data) {
        // Each record is 4 bytes, so input 5 occupies offsets 20..23. Fewer than 64 bytes is
        // treated as no change.
        int length = data.length;
        if (length < 64) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < 16; i++) {
            int offset = i * 4;
            changed = changed | updateInputType((byte) i, data[offset]) | updateInputCoupling((byte) i, data[offset + 1]) | updateInputImpedance((byte) i, data[offset + 2])
                    | updateInputGain((byte) i, data[offset + 3]);
        }
        return changed;
    }

    private boolean updateLed(byte value) {
        return led.selectValue(value);
    }

    private String[] getPageTitles() {
        return new String[]{"Audio", "Inputs", "Display", "Shortcuts", "Network", "Installed options"};
    }

    private boolean updateMute(byte value) {
        // The low nibble holds the mute state and bit 0x40 the status bit. For example, 0x41
        // selects Muted and sets muteStatusBit.
        boolean wasMuted = mute.getValue() == 1;
        mute.selectValue((byte) (value & 0xf));
        boolean changed = wasMuted != (mute.getValue() == 1);
        boolean bit = (value & 0x40) != 0;
        boolean result = changed | muteStatusBit != bit;
        muteStatusBit = bit;
        return result;
    }

    /**
     * Keeps inputs that are checked and visible with a nonzero type byte, in index order. It is
     * rebuilt rather than edited, so getSourceOptions sees a consistent list.
     */
    private List collectEnabledInputs() {
        List list = new ArrayList<>();
        for (int i = 0; i < inputs.length; i++) {
            Input input = inputs[i];
            if (input.isActive()) {
                byte[] values = input.getSetting(3).getValues();
                if (values != null && values.length >= 1 && values[0] != 0) {
                    list.add(input);
                }
            }
        }
        return list;
    }

    /**
     * Protocols other than 259 return 0 (no change) here, unlike the status parsers, which return
     * Integer.MIN_VALUE.
     */
    private int parseNetworkStatus(int flags, byte[] data) {
        if (protocolVersion == 259) {
            return parseNetworkStatusV259(flags, data);
        }
        return 0;
    }

    private boolean hasEthernetSlot(byte module) {
        byte current = ethernetSlot.getValue();
        if (current == module) {
            return true;
        }
        // -128 works as a wildcard that matches the control ethernet module (3).
        return module == -128 && current == 3;
    }

    /**
     * Expects exactly 48 bytes. Byte 0 is the room, 1 the role, 2 the power flags, 3..10 group
     * functions, 11 IP settings, 12 Wake-on-LAN, 13..25 the nickname and 26 power off, mirroring
     * the block encodeNetworkSettings writes.
     */
    private int parseNetworkStatusV259(int flags, byte[] data) {
        int result = 0;
        if ((data != null ? data.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }
        if (updateRoom(data[0])) {
            result = 5;
        }
        // Plain assignment is enough here because 7 contains every bit of 5.
        if (updateRolePreset(data[1])) {
            result = 7;
        }
        if (updateGroupPower(flags, data[2])) {
            result |= 0xd;
        }
        if (updateGroupFunctions(flags, Arrays.copyOfRange(data, 3, 11))) {
            result |= 0xd;
        }
        if (updateIpSettings(data[11])) {
            result |= 5;
        }
        if (updateWakeOnLan(data[12])) {
            result |= 5;
        }
        if (updateNickname(Arrays.copyOfRange(data, 13, 26))) {
            result |= 0x15;
        }
        if (updatePowerOffCommand(data[26])) {
            return result | 5;
        }
        return result;
    }

    /**
     * Byte 0 carries the volume group in the high nibble and the input group in the low nibble,
     * and byte 1 carries the phase group in its high nibble. For example, 0x21 gives volume 2 and
     * input 1.
     */
    private boolean updateGroupFunctions(int scope, byte[] data) {
        boolean changed = false;
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        if (length > 0) {
            boolean volumeChanged = groupVolume.applyPackedFlags(scope, (byte) (data[0] >> 4));
            changed = groupInput.applyPackedFlags(scope, (byte) (data[0] & 0xf)) | volumeChanged;
        }
        if (length > 1) {
            return groupPhase.applyPackedFlags(scope, (byte) (data[1] >> 4)) | changed;
        }
        return changed;
    }

    private boolean updateIpSettings(byte value) {
        byte before = ipSettings.getValue();
        ipSettings.setValue(value);
        return ipSettings.getValue() != before;
    }

    /**
     * Decodes US-ASCII up to the first zero byte. An empty or missing name becomes "L10", the same
     * default encodeNetworkSettings sends.
     */
    private boolean updateNickname(byte[] data) {
        String name;
        if (data != null && data.length > 0) {
            int end;
            for (end = 0; end < data.length && data[end] != 0; end++) {}
            name = new String(data, 0, end, Charset.forName("US-ASCII"));
            if (name.length() <= 0) {
                name = "L10";
            }
        } else {
            name = "L10";
        }
        if (!name.equals(nickname.getText())) {
            nickname.setText(name);
            return true;
        }
        return false;
    }

    private boolean updatePowerOffCommand(byte value) {
        return powerOffCommand.selectValue(value);
    }

    private boolean updateRolePreset(byte value) {
        byte before = rolePreset.getValue();
        rolePreset.selectValue(value);
        return rolePreset.getValue() != before;
    }

    /**
     * Volume is shown only for an active current input of type Normal (2) while the device has not
     * flagged volume as disabled.
     */
    private boolean isVolumeShown() {
        Input input = currentInput;
        if (input == null) {
            return false;
        }
        if (!input.isActive()) {
            return false;
        }
        ChoiceSetting inputType = (ChoiceSetting) currentInput.getSetting(3);
        if (inputType == null) {
            return false;
        }
        if (inputType.getValue() != 2) {
            return false;
        }
        return !volumeDisabled;
    }

    private boolean updateGroupPower(int scope, int flags) {
        // Group power is bit 0x40 of either the packet flags (scope 1) or a network status byte
        // (scope 0), matching the 64 written by encodeNetworkSettings.
        return groupPower.applyValue(scope, (byte) 0, (flags & 0x40) != 0);
    }

    private boolean updateRoom(byte value) {
        byte before = room.getValue();
        room.selectValue(value);
        return room.getValue() != before;
    }

    private boolean updateWakeOnLan(byte value) {
        byte before = wakeOnLan.getValue();
        wakeOnLan.selectValue(value);
        return wakeOnLan.getValue() != before;
    }

    private boolean updatePhase(byte value) {
        boolean wasInverted = phase.getValue() == 1;
        // Same layout as mute: the low nibble is the polarity and bit 0x40 the status bit.
        phase.selectValue((byte) (value & 0xf));
        boolean changed = wasInverted != (phase.getValue() == 1);
        boolean bit = (value & 0x40) != 0;
        boolean result = changed | phaseStatusBit != bit;
        phaseStatusBit = bit;
        return result;
    }

    private boolean updateProtocolVersion(int protocolVersion) {
        boolean changed = this.protocolVersion != protocolVersion;
        this.protocolVersion = protocolVersion;
        return changed;
    }

    private boolean updateShortcut(byte slot, byte value) {
        // Slots outside 2..7 are ignored, which also keeps the array access in bounds.
        if (slot >= 2 && slot <= 7) {
            byte before = shortcuts[slot].getValue();
            applyShortcut(shortcuts[slot], value);
            if (before != shortcuts[slot].getValue()) {
                return true;
            }
        }
        return false;
    }

    private boolean updateShortcuts(byte[] data) {
        boolean changed = false;
        // Walks from the last byte down to index 2 so lower slots run last. Their visibility pass
        // in applyShortcut then decides what the later slots show. Bytes 0 and 1 are never read.
        for (int i = data.length - 1; i >= 2; i--) {
            byte slot = (byte) i;
            changed |= updateShortcut(slot, data[slot]);
        }
        return changed;
    }

    /**
     * The payload follows the two protocol bytes. Bytes 0..4 are group functions, 5..6 the volume
     * word, 7 mute, 8 phase, 9 mono, 10..13 the current input record and 14..15 feedback. Each
     * field is read only when the payload reaches it.
     */
    private int parseStatusPayload(int flags, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        // Group power comes from the packet header flags rather than the payload, with scope 1.
        boolean powerChanged = updateGroupPower(1, flags);
        int result = 13;
        int powerResult = powerChanged ? 13 : 0;
        if (length <= 0 || !updateGroupFunctions(1, Arrays.copyOfRange(data, 0, 5))) {
            result = powerResult;
        }
        if (length >= 7 && updateVolume(Packet.bytesToUnsignedShort(data[5], data[6]), true)) {
            result |= 0x104;
        }
        if (length > 7 && updateMute(data[7])) {
            result |= 0x205;
        }
        if (length > 8 && updatePhase(data[8])) {
            result |= 0x805;
        }
        if (length > 9 && updateMonoMode(data[9])) {
            result |= 5;
        }
        if (length >= 14) {
            boolean shown = isVolumeShown();
            // Captures isVolumeShown before and after the input update, because a different input
            // type can show or hide the volume, which needs extra bits.
            if (updateCurrentInput(Arrays.copyOfRange(data, 10, 14))) {
                int inputResult = result | 0x407;
                if (shown != isVolumeShown()) {
                    result |= 0x687;
                } else {
                    result = inputResult;
                }
            }
        }
        if (length >= 16) {
            byte[] feedbackData = {data[14]};
            int channels;
            // In configuration 3 the bottom slot's module picks the byte order and channel pair.
            // For a right surround (22) or sub (26) module the two feedback bytes are swapped.
            // Other modules and configurations fall back to channel mask 63.
            if (slotConfiguration == 3) {
                byte module = bottomSlot.getValue();
                channels = 12;
                if (module == 20) {
                    feedbackData = new byte[]{data[14], data[15]};
                } else if (module == 22) {
                    feedbackData = new byte[]{data[15], data[14]};
                } else {
                    channels = 48;
                    if (module == 24) {
                        feedbackData = new byte[]{data[14], data[15]};
                    } else if (module == 26) {
                        feedbackData = new byte[]{data[15], data[14]};
                    } else {
                        channels = 63;
                    }
                }
            } else {
                channels = 63;
            }
            // Configuration 0 skips feedback entirely.
            if (slotConfiguration != 0 && updateFeedback((byte) channels, feedbackData)) {
                return result | 5;
            }
        }
        return result;
    }

    @Override
    public boolean isActive() {
        int state = connectionState;
        // Both the handshake state (1) and the ready state (2) count as active, so nonzero
        // commands are accepted from state 1 onward.
        return state == 1 || state == 2;
    }

    @Override
    public boolean hasFlagSet() {
        // Integer.MIN_VALUE has bit 0 clear, so before any status this reports false.
        return (statusFlags & 1) != 0;
    }

    public boolean isCurrentInputUnbalanced() {
        Input input = currentInput;
        // Tag 0 was given to the RCA and BNC inputs in the constructor.
        return input != null && input.getTag() instanceof Integer && ((Integer) currentInput.getTag()).intValue() == 0;
    }

    @Override
    public void onPause() {
        // Command 17 carries a one-byte code: 0 from onDisconnect, 1 from onPause, 2 from onResume
        // and 3 from onStop. Incoming codes 1 and 2 reset the connection in parseMessage.
        send(17, new byte[]{1});
    }

    @Override
    public void onResume() {
        send(17, new byte[]{2});
    }

    public boolean hasInputStatusBit() {
        Input input = currentInput;
        if (input == null) {
            return false;
        }
        if (!input.isActive()) {
            return false;
        }
        // The Type setting is required to exist, but its value is not checked.
        if ((ChoiceSetting) currentInput.getSetting(3) == null) {
            return false;
        }
        return inputStatusBit;
    }

    @Override
    public void setMuted(boolean busy) {
        this.busy = busy;
    }

    @Override
    public synchronized long getWriteOffset() {
        return progress;
    }

    public boolean hasInputType() {
        Input input = currentInput;
        if (input == null) {
            return false;
        }
        if (!input.isActive()) {
            return false;
        }
        return (ChoiceSetting) currentInput.getSetting(3) != null;
    }

    @Override
    public synchronized void setEventTime(long time) {
        checkDate = new Date(time);
    }

    @Override
    public String getDisplayName() {
        return (String) macAddress.getSelectedObject();
    }

    public boolean isVolumeLocked() {
        return volumeLocked;
    }

    @Override
    public boolean clearState() {
        // Drops back to state 0, so the next command 0 packet restarts the handshake and a new
        // full status is needed before isReady holds again.
        boolean changed = connectionState != 0;
        connectionState = 0;
        statusFlags = Integer.MIN_VALUE;
        lastSequence = -1;
        active = false;
        busy = false;
        slotConfiguration = 0;
        resetFirmwareState(false);
        return changed;
    }

    @Override
    public synchronized void listFile(String path, boolean create) {
        // Subcommand 1 sends [1, create flag, path bytes, 0]. The path uses the platform default
        // charset. The reply is parsed into the open fields in parseMessage.
        openResponse = MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(1);
            stream.write(create ? 1 : 0);
            stream.write(path.getBytes());
            stream.write(0);
            send(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Maps a slot card type and position to the module code used by the slot settings. */
    public final byte decodeSlotModule(byte cardType, byte position) {
        if (cardType == 0) {
            return 0;
        }
        if (cardType == 1 || cardType == 5) {
            switch (position) {
                case 0:
                    return 16;
                case 1:
                    return 17;
                case 2:
                    return 18;
                case 3:
                    return 19;
                case 4:
                    return 20;
                case 5:
                    return 21;
                case 6:
                    return 22;
                case 7:
                    return 23;
                case 8:
                    return 24;
                case 9:
                    return 25;
                case 10:
                    return 26;
                case 11:
                    return 27;
                default:
                    break;
            }
        }
        return -1;
    }

    @Override
    public synchronized void resetProgress() {
        // Keeps updateDate, since passing false leaves the version file timing untouched.
        resetFirmwareState(false);
    }

    @Override
    public synchronized void setUpgraderEnabled(boolean enabled) {
        updater.selectValue(enabled ? (byte) 1 : (byte) 0);
    }

    public void identifyFor(int duration) {
        // The duration must fit one unsigned byte, so 300 is clamped to 255, which is sent as byte
        // -1. Zero or negative sends the three-byte form without a duration.
        if (duration > 255) {
            duration = 255;
        }
        send(16, duration <= 0 ? new byte[]{-1, 0, 2} : new byte[]{-1, 0, 2, (byte) duration});
    }

    @Override
    public boolean refreshTimestamp() {
        lastSeen = new Date();
        return true;
    }

    @Override
    public boolean isFlagged() {
        if (isReady()) {
            // Only a ready device reports the power group's scope 1 flag. Before that the answer
            // is false.
            return groupPower.getFlag(1);
        }
        return false;
    }

    public void setDisplayMode(byte mode) {
        displayMode.chooseValue(mode);
    }

    @Override
    public void applyPacket(DataListener sender) {
        this.sender = sender;
    }

    @Override
    public boolean isMuted() {
        // Returns true when the input group flag is set at scope 1, or when the input status bit
        // is clear on firmware 261 or newer.
        if (isReady() || firmwareVersion.getSelectedObject() != null) {
            if (groupInput.getFlag(1)) {
                return true;
            }
            if (!inputStatusBit && ((Integer) firmwareVersion.getSelectedObject()).intValue() >= 261) {
                return true;
            }
        }
        return false;
    }

    public void restoreDisplayMode() {
        byte mode = this.savedDisplayMode;
        // Without a remembered mode, Status (0) is restored.
        setDisplayMode(mode == -1 ? (byte) 0 : mode);
    }

    @Override
    public void setInvertedPhase(boolean inverted) {
        phase.chooseValue(inverted ? (byte) 1 : (byte) 0);
    }

    @Override
    public Boolean getInvertedPhase() {
        return phase.getValue() == 1;
    }

    public void selectInputEntry(Option entry) {
        sendInputSelect(findInput(entry));
    }

    @Override
    public List getSourceOptions() {
        // Builds one Option per enabled input, flagging the current one, and uses the toggle label
        // when there is no custom name. It returns null rather than an empty list when nothing is
        // enabled.
        List list = enabledInputs;
        if (list != null && list.size() > 0) {
            List entries = new ArrayList<>();
            for (int i = 0; i < enabledInputs.size(); i++) {
                Input input = (Input) enabledInputs.get(i);
                if (input != null) {
                    boolean current = input == currentInput;
                    int inputIndex = input.getIndex();
                    String name = ((TextSettingsItem) input.getSetting(1)).getText();
                    if (name == null) {
                        name = ((BooleanSettingsItem) input.getSetting(0)).getName();
                    }
                    entries.add(new Option(inputIndex, name, current));
                }
            }
            return entries;
        }
        return null;
    }

    @Override
    public boolean isLocked() {
        return hidden;
    }

    public void sendInputSelect(Input input) {
        if (input != null) {
            // Command 21 carries the input index. The device's command 21 reply is what actually
            // changes currentInput.
            send(21, new byte[]{(byte) input.getIndex()});
        }
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) ipAddress.getSelectedObject();
    }

    @Override
    public void onDisconnect() {
        send(17, new byte[]{0});
    }

    /** Sends the volume in half dB steps above -100 dB, 0 meaning muted. */
    public void sendVolume(float level) {
        send(19, new byte[]{level <= -100.0F ? (byte) 0
                : level >= 18.0F ? (byte) -20 : (byte) (int) Math.min(236.0F, Math.max(1.0F, (level + 100.0F) * 2.0F))});
    }

    @Override
    public synchronized String getLatestVersionLink(ServerKind kind) {
        // The test server kind selects the test base URL, and the file name is the fixed
        // latest-version file.
        return (kind == ServerKind.TEST ? BASE_URL_TEST : BASE_URL).concat(getVersionFileName());
    }

    @Override
    public void setPowered(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public Pair parseMessage(Packet packet, int mode) {
        if (packet == null) {
            return null;
        }
        int command = packet.getCmd();
        byte[] data = packet.getPayload();
        int result = 0;
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        byte first;
        if (length > 0) {
            first = data[0];
        } else {
            first = 0;
        }
        byte second;
        if (length > 1) {
            second = data[1];
        } else {
            second = 0;
        }
        // Commands other than 0 are accepted only after a protocol 259 status payload set bit 0.
        // Any packet whose patch is not 32 marks statusFlags bit 1, which isRemoteControlled
        // reports.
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
        // When mode is 1, replies to commands 2, 3, 19, 21 and 88 are ignored, and command 17 code
        // 1 does not clear the state.
        boolean local = mode == 1;
        int delay = -1;
        if (command != 0) {
            switch (command) {
                case 2: {
                    if (local) {
                        break;
                    }
                    int status = parseShortStatus(data);
                    if (status == Integer.MIN_VALUE) {
                        Log.i(TAG, Arrays.toString(data));
                        break;
                    }
                    result = status;
                    break;
                }
                case 3: {
                    if (local) {
                        break;
                    }
                    int status = parseFullStatus(data);
                    if (status == Integer.MIN_VALUE) {
                        Log.i(TAG, Arrays.toString(data));
                        break;
                    }
                    // The first full status completes the handshake: state 1 becomes 2 and 0x23 is
                    // added to the parsed bits.
                    if (connectionState == 1) {
                        connectionState = 2;
                        result = status | 0x23;
                        break;
                    }
                    result = status;
                    break;
                }
                case 17:
                    // Codes 1 and 2 reset the connection through clearState. Bit 32 is reported
                    // only if the state was not already 0.
                    if (length > 0 && (first != 1 || !local) && (first == 2 || first == 1) && clearState()) {
                        result = 32;
                    }
                    break;
                case 18:
                    if (length > 0 && updateMute(first)) {
                        result = 517;
                    }
                    break;
                case 19:
                    if (!local) {
                        Integer raw;
                        // The volume may arrive as a two-byte word or a single unsigned byte.
                        // Either way the flag bits are not updated.
                        if (length > 1) {
                            raw = Packet.bytesToUnsignedShort(first, second);
                        } else if (length > 0) {
                            raw = Packet.unsignedByte(first);
                        } else {
                            raw = null;
                        }
                        if (raw != null && updateVolume(raw, false)) {
                            result = 260;
                        }
                    }
                    break;
                case 21: {
                    if (local || length <= 0) {
                        break;
                    }
                    boolean shown = isVolumeShown();
                    if (!updateCurrentInput(new byte[]{first})) {
                        break;
                    }
                    // Bit 0x80 is added when the input change also toggled whether volume is
                    // shown.
                    result = shown == isVolumeShown() ? 1031 : 1159;
                    break;
                }
                case 23:
                    if (length > 0 && updatePhase(first)) {
                        result = 2053;
                    }
                    break;
                case 28:
                    if (length > 1) {
                        boolean shown = isVolumeShown();
                        if (updateInputType(first, second)) {
                            result = shown != isVolumeShown() ? 1159 : 1031;
                        }
                    }
                    break;
                case 29:
                    if (length > 1 && updateInputGain(first, second)) {
                        result = 1;
                    }
                    break;
                case 30:
                    if (length > 1 && updateChannelGain(first, second)) {
                        result = 1;
                    }
                    break;
                case 31:
                    if (length > 0 && updateMonoMode(first)) {
                        result = 5;
                    }
                    break;
                case 43:
                    if (length > 0 && updateVolumeStartMax(first)) {
                        result = 1;
                    }
                    break;
                case 44:
                    if (length > 0 && updateVolumeMax(first)) {
                        result = 1;
                    }
                    break;
                case 49:
                    if (length > 1 && updateFeedback(first, Arrays.copyOfRange(data, 1, length))) {
                        result = 5;
                    }
                    break;
                case 53:
                    if (length > 1 && updateInputCoupling(first, second)) {
                        result = 5;
                    }
                    break;
                case 54:
                    if (length > 1 && updateInputImpedance(first, second)) {
                        result = 5;
                    }
                    break;
                case 64:
                    if (length > 0) {
                        result = updateDisplayMode(first);
                    }
                    break;
                case 65:
                    if (length > 0 && updateLed(first)) {
                        result = 1;
                    }
                    break;
                case 66:
                    // A brightness packet without a value byte uses 10, the top of the seek bar
                    // range.
                    if (length > 0 && updateBrightness(first, length <= 1 ? 10 : (int) second, -1)) {
                        result = 1;
                    }
                    break;
                case 67:
                    if (length > 1 && updateColor(first, Arrays.copyOfRange(data, 1, length))) {
                        result = 1;
                    }
                    break;
                case 70:
                    if (length > 1 && updateInputName(first, Arrays.copyOfRange(data, 1, length))) {
                        result = 1029;
                    }
                    break;
                case 80:
                    if (length > 0) {
                        // Command 80 is parsed with scope 0, unlike status broadcasts, which use
                        // scope 1 for group power.
                        result = parseNetworkStatus(0, Arrays.copyOfRange(data, 0, length));
                    }
                    break;
                case 88:
                    if (local) {
                        break;
                    }
                    // Firmware replies are processed only when the patch is 32. Otherwise the
                    // packet just marks bit 1.
                    if (packet.getPatch() != 32) {
                        statusFlags |= 2;
                        break;
                    }
                    // Locks the same monitor as the synchronized request and getter methods, so a
                    // snapshot never mixes old and new reply fields.
                    synchronized (this) {
                    if (length > 0) {
                        String fallbackVersion = "0";
                        switch (first) {
                            case 0: {
                                // firmware check response
                                checkResponse = MediaState.NO_RESPONSE;
                                firmwareSize = 0L;
                                currentVersion = null;
                                latestVersion = null;
                                firmwareFiles = null;
                                // The check reply holds a state byte, a size byte, then three
                                // zero-terminated strings: current version, latest version and a
                                // comma-separated file list. At least six bytes after the
                                // subcommand are required, and otherwise only the reset values
                                // remain.
                                int payloadLength = length - 1;
                                if (payloadLength > 5) {
                                    ByteBuffer buffer = ByteBuffer.wrap(data, 1, payloadLength);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byte state = buffer.get();
                                    if (state != 0) {
                                        if (state != 1) {
                                            if (state != 2) {
                                                checkResponse = MediaState.ERROR;
                                            } else {
                                                checkResponse = MediaState.NO_MEDIA;
                                            }
                                        } else {
                                            checkResponse = MediaState.OK;
                                        }
                                    } else {
                                        checkResponse = MediaState.NOT_READY;
                                    }
                                    // The + binds tighter than <<, so size byte n becomes (n + 1)
                                    // << 4. For example, n = 3 gives 64. The byte is unsigned, so
                                    // 127 gives 2048 and 255 gives 4096.
                                    firmwareSize = Packet.unsignedByte(buffer.get()) + 1 << 4;
                                    StringBuilder current = new StringBuilder();
                                    while (buffer.hasRemaining()) {
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        current.append(c);
                                    }
                                    // An empty version string becomes "0" so that Version always
                                    // has something to parse.
                                    currentVersion = new Version(current.length() > 0 ? current.toString() : "0");
                                    StringBuilder latest = new StringBuilder();
                                    while (buffer.hasRemaining()) {
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        latest.append(c);
                                    }
                                    latestVersion = new Version(latest.length() > 0 ? latest.toString() : fallbackVersion);
                                    StringBuilder files = new StringBuilder();
                                    while (buffer.hasRemaining()) {
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        files.append(c);
                                    }
                                    firmwareFiles = new ArrayList<>();
                                    if (files.length() > 0) {
                                        // Runs of commas are one separator, so "a.bin,,b.bin"
                                        // yields two names. An empty list string leaves an empty,
                                        // non-null list.
                                        firmwareFiles.addAll(Arrays.asList(files.toString().split(",+")));
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // file open response
                                openResponse = MediaState.NO_RESPONSE;
                                openSize = 0;
                                openCode = 0;
                                openName = null;
                                int payloadLength = length - 1;
                                // The open reply holds a little-endian int size, an unsigned short
                                // code and a zero-terminated name, and needs more than seven
                                // bytes. A negative size signals an error given by the code: 0 not
                                // ready, 2 no media, anything else an error. Size and code are
                                // then cleared.
                                if (payloadLength > 7) {
                                    ByteBuffer buffer = ByteBuffer.wrap(data, 1, payloadLength);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    openSize = buffer.getInt();
                                    openCode = Short.toUnsignedInt(buffer.getShort());
                                    openName = null;
                                    while (buffer.hasRemaining()) {
                                        if (openName == null) {
                                            openName = "";
                                        }
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        openName = openName + c;
                                    }
                                    if (openSize < 0) {
                                        int code = openCode;
                                        if (code != 0) {
                                            if (code != 2) {
                                                openResponse = MediaState.ERROR;
                                            } else {
                                                openResponse = MediaState.NO_MEDIA;
                                            }
                                        } else {
                                            openResponse = MediaState.NOT_READY;
                                        }
                                        openSize = 0;
                                        openCode = 0;
                                    } else {
                                        openResponse = MediaState.OK;
                                    }
                                } else {
                                    openResponse = MediaState.NOT_READY;
                                }
                                break;
                            }
                            case 2: {
                                // info response
                                infoResponse = MediaState.NO_RESPONSE;
                                infoIndex = -1;
                                infoText = null;
                                int payloadLength = length - 1;
                                // The info reply holds a state byte, an unsigned short index, a
                                // text string and a version string. The version string replaces
                                // latestVersion, with "0" when empty or absent.
                                if (payloadLength > 5) {
                                    ByteBuffer buffer = ByteBuffer.wrap(data, 1, payloadLength);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byte state = buffer.get();
                                    if (state == 0) {
                                        infoResponse = MediaState.NOT_READY;
                                    } else if (state == 1) {
                                        infoResponse = MediaState.OK;
                                    } else if (state == 2) {
                                        infoResponse = MediaState.NO_MEDIA;
                                    } else {
                                        infoResponse = MediaState.ERROR;
                                    }
                                    infoIndex = Short.toUnsignedInt(buffer.getShort());
                                    infoText = null;
                                    while (buffer.hasRemaining()) {
                                        if (infoText == null) {
                                            infoText = "";
                                        }
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        infoText = infoText + c;
                                    }
                                    String version = null;
                                    while (buffer.hasRemaining()) {
                                        if (version == null) {
                                            version = "";
                                        }
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        version = version + c;
                                    }
                                    latestVersion = new Version(version != null && !version.isEmpty() ? version : fallbackVersion);
                                }
                                break;
                            }
                            case 3: {
                                // file write response
                                writeResponse = MediaState.NO_RESPONSE;
                                writeOffset = 0;
                                writeCode = 0;
                                writeText = null;
                                int payloadLength = length - 1;
                                // The write reply has the same layout as the open reply. A
                                // negative offset is an error chosen by the code, and only code 4
                                // keeps a position, recovered as -offset - 1. For example, -101
                                // gives 100.
                                if (payloadLength > 7) {
                                    ByteBuffer buffer = ByteBuffer.wrap(data, 1, payloadLength);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    writeOffset = buffer.getInt();
                                    writeCode = Short.toUnsignedInt(buffer.getShort());
                                    writeText = null;
                                    while (buffer.hasRemaining()) {
                                        if (writeText == null) {
                                            writeText = "";
                                        }
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        writeText = writeText + c;
                                    }
                                    int offset = writeOffset;
                                    if (offset < 0) {
                                        int code = writeCode;
                                        if (code != 0) {
                                            if (code != 2) {
                                                if (code != 4) {
                                                    writeResponse = MediaState.ERROR;
                                                    writeOffset = 0;
                                                } else {
                                                    writeResponse = MediaState.WRITE_APPEND_ERROR;
                                                    writeOffset = -offset - 1;
                                                }
                                            } else {
                                                writeResponse = MediaState.NO_MEDIA;
                                                writeOffset = 0;
                                            }
                                        } else {
                                            writeResponse = MediaState.NOT_READY;
                                            writeOffset = 0;
                                        }
                                        writeCode = 0;
                                    } else {
                                        writeResponse = MediaState.OK;
                                    }
                                } else {
                                    writeResponse = MediaState.NOT_READY;
                                }
                                break;
                            }
                            case 4: {
                                // media response
                                mediaResponse = MediaState.NO_RESPONSE;
                                mediaLabel = null;
                                mediaText = null;
                                int payloadLength = length - 1;
                                // The media reply holds a state byte and a zero-terminated label.
                                // It is parsed only when more than five bytes follow the
                                // subcommand.
                                if (payloadLength > 5) {
                                    ByteBuffer buffer = ByteBuffer.wrap(data, 1, payloadLength);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byte state = buffer.get();
                                    if (state == 0) {
                                        mediaResponse = MediaState.NOT_READY;
                                    } else if (state == 1) {
                                        mediaResponse = MediaState.OK;
                                    } else if (state == 2) {
                                        mediaResponse = MediaState.NO_MEDIA;
                                    } else {
                                        mediaResponse = MediaState.ERROR;
                                    }
                                    mediaLabel = null;
                                    while (buffer.hasRemaining()) {
                                        if (mediaLabel == null) {
                                            mediaLabel = "";
                                        }
                                        char c = (char) buffer.get();
                                        if (c == '\0') {
                                            break;
                                        }
                                        mediaLabel = mediaLabel + c;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    }
                    break;
                case 96:
                    if (length > 1 && updateShortcut(first, second)) {
                        result = 3;
                    }
                    break;
                case 97:
                    // A changed slot report rebuilds the option lists, because shortcut and
                    // Wake-on-LAN choices depend on the modules present.
                    if (length > 0 && updateSlots(Arrays.copyOfRange(data, 0, length))) {
                        updateOptions(2);
                        result = 1671;
                    }
                    break;
                default:
                    // Unknown commands return null rather than an empty result.
                    return null;
            }
        } else {
            // sequence numbers wrap at 256; drop packets older than the last one
            if (lastSequence != -1 && (packet.getSequence() - lastSequence & 0xff) > 127) {
                // For example, with lastSequence 250, sequence 3 gives (3 - 250) & 0xff = 9 and is
                // accepted, while 200 gives 206, which is over 127, and is dropped.
                return null;
            }
            lastSequence = packet.getSequence();
            // A packet from a new address replaces the stored IP address and contributes bit 1.
            result = setAddress(packet.getAddress()) ? 1 : 0;
            // The room setting is overwritten with the low byte of the sequence number on every
            // accepted broadcast.
            room.selectValue((byte) packet.getSequence());
            if (updateProtocolVersion(length >= 2 ? Packet.bytesToUnsignedShort(data[0], data[1]) : -1)) {
                updateOptions(1);
            }
            int version = this.protocolVersion;
            // Versions 256..258 leave statusFlags as they are. 259 parses the payload and sets bit
            // 0, and any other version clears bit 0 so that nonzero commands are rejected.
            if (version != 256 && version != 257 && version != 258) {
                if (version == 259) {
                    if (length > 2) {
                        byte[] payload = Arrays.copyOfRange(data, 2, length);
                        result |= parseStatusPayload(packet.getFlags(), payload);
                        statusFlags |= 1;
                    }
                } else {
                    statusFlags &= ~1;
                }
            }
            int state = connectionState;
            // The first broadcast moves to state 1 and asks the caller to act again after 500. Bit
            // 64 is added when a 259 payload was already parsed.
            if (state == 0) {
                connectionState = 1;
                if ((statusFlags & 1) != 0) {
                    result = 96;
                } else {
                    result = 32;
                }
                delay = 500;
            } else if (state == 1 && (statusFlags & 1) != 0) {
                result = 64;
            }
        }
        // Only when both low bits are set and the device is ready are input visibility and the
        // selectable inputs recomputed. Earlier packets leave them for the full status.
        if ((result & 3) == 3 && connectionState == 2) {
            updateVisibility();
            enabledInputs = collectEnabledInputs();
        }
        return new Pair<>(result, delay);
    }

    @Override
    public Float getMasterVolume() {
        // Maps the volume max code to dB: 2 is -30, 3 is -20, 4 is -10, 5 is 0 and 6 is +18. Any
        // other code gives null.
        byte selected = volumeMax.getValue();
        if (selected != 2) {
            if (selected != 3) {
                if (selected != 4) {
                    if (selected != 5) {
                        if (selected != 6) {
                            return null;
                        }
                        return 18.0F;
                    }
                    return 0.0F;
                }
                return -10.0F;
            }
            return -20.0F;
        }
        return -30.0F;
    }

    @Override
    public synchronized boolean isVersionFileExpired() {
        // The version file can expire only on a ready device with firmware above 258. A missing
        // version counts as 0.
        boolean ready = isReady();
        if (!ready) {
            return false;
        }
        if ((firmwareVersion.getSelectedObject() != null ? ((Integer) firmwareVersion.getSelectedObject()).intValue() : 0) <= 258) {
            return false;
        }
        Date now = new Date();
        return updateDate.getTime() <= now.getTime();
    }

    @Override
    public synchronized void setFirmwareState(FirmwareState firmwareState) {
        this.firmwareState = firmwareState;
    }

    /** Applies the per-channel gains reported for the current slot configuration. */
    public final boolean updateChannelGains(byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        // present ends up false only for a null or empty array. One or two bytes still count, with
        // missing bytes read as 0.
        boolean present = true;
        byte main;
        boolean any;
        if (length > 0) {
            main = data[0];
            any = true;
        } else {
            main = 0;
            any = false;
        }
        byte top;
        if (length > 1) {
            top = data[1];
            any = true;
        } else {
            top = 0;
        }
        byte bottom;
        if (length > 2) {
            bottom = data[2];
        } else {
            bottom = 0;
            present = any;
        }
        if (present) {
            switch (slotConfiguration) {
                case 1:
                case 2:
                    {
                        balance.setValue(main);
                        break;
                    }
                case 3:
                    {
                        byte topModule = topSlot.getValue();
                        if (topModule == 20) {
                            leftSurroundGain.setValue(top);
                        }
                        if (topModule == 22) {
                            rightSurroundGain.setValue(top);
                        }
                        if (topModule == 24) {
                            centerGain.setValue(top);
                        }
                        if (topModule == 26) {
                            subGain.setValue(top);
                        }
                        byte bottomModule = bottomSlot.getValue();
                        if (bottomModule == 20) {
                            leftSurroundGain.setValue(bottom);
                        }
                        if (bottomModule == 22) {
                            rightSurroundGain.setValue(bottom);
                        }
                        if (bottomModule == 24) {
                            centerGain.setValue(bottom);
                        }
                        if (bottomModule == 26) {
                            subGain.setValue(bottom);
                            return present;
                        }
                        break;
                    }
                case 4:
                case 5:
                    {
                        byte module = topSlot.getValue();
                        if (module == 16) {
                            leftGain.setValue(top);
                        }
                        if (module == 18) {
                            rightGain.setValue(top);
                        }
                        if (module == 17) {
                            leftGain.setValue(top);
                        }
                        if (module == 19) {
                            rightGain.setValue(top);
                        }
                        if (module == 20) {
                            leftSurroundGain.setValue(top);
                        }
                        if (module == 22) {
                            rightSurroundGain.setValue(top);
                        }
                        if (module == 21) {
                            leftSurroundGain.setValue(top);
                        }
                        if (module == 23) {
                            rightSurroundGain.setValue(top);
                        }
                        if (module == 24) {
                            centerGain.setValue(top);
                        }
                        if (module == 26) {
                            subGain.setValue(top);
                        }
                        if (module == 25) {
                            centerGain.setValue(top);
                        }
                        if (module == 27) {
                            subGain.setValue(top);
                            return present;
                        }
                        break;
                    }
                case 6:
                    {
                        byte module = topSlot.getValue();
                        if (module == 16) {
                            leftGain.setValue(top);
                        }
                        if (module == 18) {
                            rightGain.setValue(top);
                        }
                        if (module == 20) {
                            leftSurroundGain.setValue(top);
                        }
                        if (module == 22) {
                            rightSurroundGain.setValue(top);
                        }
                        if (module == 24) {
                            centerGain.setValue(top);
                        }
                        if (module == 26) {
                            subGain.setValue(top);
                            return present;
                        }
                        break;
                    }
                case 7:
                    {
                        byte module = bottomSlot.getValue();
                        if (module == 16) {
                            leftGain.setValue(bottom);
                        }
                        if (module == 18) {
                            rightGain.setValue(bottom);
                        }
                        if (module == 20) {
                            leftSurroundGain.setValue(bottom);
                        }
                        if (module == 22) {
                            rightSurroundGain.setValue(bottom);
                        }
                        if (module == 24) {
                            centerGain.setValue(bottom);
                        }
                        if (module == 26) {
                            subGain.setValue(bottom);
                            return present;
                        }
                        break;
                    }
                default:
                    return false;
            }
        }
        return present;
    }

    @Override
    public synchronized long getLatestEventTime() {
        return updateDate.getTime();
    }

    @Override
    public synchronized void queryVersion(boolean force) {
        // Clears the previous check results and the transfer counter, then sends subcommand 0 with
        // a force byte. The reply refills these fields in parseMessage.
        currentVersion = null;
        latestVersion = null;
        checkResponse = MediaState.NO_RESPONSE;
        firmwareSize = 0L;
        firmwareFiles = null;
        updateCounter = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(0);
            stream.write(force ? 1 : 0);
            send(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Float getPeakLevel() {
        return 18.0F;
    }

    @Override
    public int getLastCode() {
        return protocolVersion;
    }

    @Override
    public void onSignal(int index) {
        this.index = index;
    }

    public void setMonoMode(boolean mono) {
        monoMode.chooseValue(mono ? (byte) 1 : (byte) 0);
    }

    @Override
    public String getIdentifier() {
        return getDisplayName();
    }

    @Override
    public String getDeviceName() {
        // Returns the formatted volume from getBalance, which is null whenever isVolumeShown is
        // false.
        return formatVolume(getBalance());
    }

    @Override
    public void onReset() {}

    @Override
    public boolean isPowered() {
        // A ready device reports true when the volume group flag is set at scope 1 or the volume
        // is not locked.
        if (isReady()) {
            if (groupVolume.getFlag(1)) {
                return true;
            }
            if (!volumeLocked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like getSourceOptions, but it falls back to the toggle's name only when that setting is a
     * ValueSettingsItem. A null input gives a null Option.
     */
    public final Option toEntry(Input input) {
        String name = null;
        if (input != null) {
            boolean current = input == currentInput;
            Setting nameSetting = input.getSetting(1);
            if (nameSetting instanceof TextSettingsItem) {
                name = ((TextSettingsItem) nameSetting).getText();
            }
            if (name == null) {
                Setting toggle = input.getSetting(0);
                if (toggle instanceof ValueSettingsItem) {
                    name = ((ValueSettingsItem) toggle).getName();
                }
            }
            return new Option(input.getIndex(), name, current);
        }
        return null;
    }

    @Override
    public synchronized boolean isUpgraderEnabled() {
        return updater.getValue() == 1;
    }

    public final Input findInput(Option entry) {
        if (entry != null) {
            int entryIndex = entry.getId();
            Input[] all = inputs;
            // The id is used as the array index, matching the index that toEntry and
            // getSourceOptions put into each Option.
            if (entryIndex < all.length) {
                return all[entry.getId()];
            }
        }
        return null;
    }

    @Override
    public synchronized void setWriteOffset(long progress) {
        this.progress = progress;
    }

    @Override
    public synchronized StatusInfo getDeleteResult() {
        // Snapshot of the info reply fields, built under the lock so they come from one reply.
        StatusInfo info = new StatusInfo();
        info.status = infoResponse;
        info.code = infoIndex;
        info.text = infoText;
        info.version = latestVersion;
        return info;
    }

    public byte getDisplayMode() {
        return displayMode.getValue();
    }

    @Override
    public synchronized void setLatestEventTime(long time) {
        updateDate = new Date(time);
    }

    public final Input getInput(byte inputIndex) {
        Input[] all = inputs;
        // Negative or too-large indices return null. Callers such as updateCurrentInput rely on
        // this for masked indices up to 63.
        if (all != null && inputIndex >= 0 && inputIndex < all.length) {
            return all[inputIndex];
        }
        return null;
    }

    public void setFeedback(byte value) {
        feedback.chooseValue(value);
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return FIRMWARE_FILE_PATTERN;
    }

    @Override
    public void setMarked(boolean active) {
        this.active = active;
    }

    /**
     * Subcommand 2 sends [2, path, 0, optional version, 0]. latestVersion is cleared only when a
     * version is sent, since the info reply may bring a new one.
     */
    @Override
    public synchronized void deleteFile(String path, String version) {
        if (version != null) {
            latestVersion = null;
        }
        infoIndex = -1;
        infoText = null;
        infoResponse = MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(2);
            stream.write(path.getBytes());
            stream.write(0);
            if (version != null) {
                stream.write(version.getBytes());
            }
            stream.write(0);
            send(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean isCheckDue() {
        boolean ready = isReady();
        if (!ready) {
            return false;
        }
        // As in isVersionFileExpired: firmware 258 or lower, or no version yet, is never due.
        if ((firmwareVersion.getSelectedObject() != null ? ((Integer) firmwareVersion.getSelectedObject()).intValue() : 0) <= 258) {
            return false;
        }
        Date now = new Date();
        return checkDate.getTime() <= now.getTime();
    }

    @Override
    public void setVolume(float level) {
        sendVolume(level);
    }

    /**
     * The low nibble selects coupling and bit 0x80 is the coupling status bit. If the index has no
     * input or coupling setting, the bit is cleared and a change is reported.
     */
    public final boolean updateInputCoupling(byte inputIndex, byte value) {
        Input input = getInput(inputIndex);
        boolean found;
        boolean changed;
        if (input != null) {
            ChoiceSetting coupling = (ChoiceSetting) input.getSetting(2);
            if (coupling != null) {
                byte before = coupling.getValue();
                coupling.selectValue((byte) (value & 0xf));
                found = true;
                changed = before != coupling.getValue();
            } else {
                found = false;
                changed = false;
            }
        } else {
            found = false;
            changed = false;
        }
        if (found) {
            boolean bit = (value & 0x80) != 0;
            boolean result = changed | couplingStatusBit != bit;
            couplingStatusBit = bit;
            return result;
        }
        couplingStatusBit = false;
        return true;
    }

    @Override
    public Parcelable createParcel() {
        return helper;
    }

    /**
     * Returns the page title and only its visible settings, flattening input arrays and skipping
     * null entries. page must be 0..5.
     */
    public Pair getPage(int page) {
        String[] titles = getPageTitles();
        Object[][] pages = getPageItems();
        List list = new ArrayList<>();
        Object[] items = pages[page];
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            if (item instanceof Setting) {
                Setting setting = (Setting) item;
                if (setting.isVisible()) {
                    list.add(setting);
                }
            } else if (item instanceof Setting[]) {
                for (Setting setting : (Setting[]) item) {
                    if (setting != null && setting.isVisible()) {
                        list.add(setting);
                    }
                }
            }
        }
        return new Pair<>(titles[page], list);
    }

    @Override
    public void onStop() {
        send(17, new byte[]{3});
    }

    public int getPageCount() {
        return getPageTitles().length;
    }

    /**
     * The value is selected as is, without masking. A change is reported only when the stored byte
     * differs afterwards.
     */
    public final boolean updateInputImpedance(byte inputIndex, byte value) {
        Input input = getInput(inputIndex);
        if (input != null) {
            ChoiceSetting impedance = (ChoiceSetting) input.getSetting(4);
            if (impedance != null) {
                byte before = impedance.getValue();
                impedance.selectValue(value);
                if (before != impedance.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public synchronized FirmwareState getFirmwareState() {
        return firmwareState;
    }

    @Override
    public boolean isStale() {
        // A device counts as stale once more than 21 seconds pass since lastSeen. For example, one
        // last seen at t is stale from just after t + 21 s.
        Date now = new Date();
        return lastSeen.getTime() + 21000L < now.getTime();
    }

    public Option getCurrentInputEntry() {
        return toEntry(currentInput);
    }

    /** Reads the current input index (bits 0..5 of the first byte) and its settings. */
    public final boolean updateCurrentInput(byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        byte inputIndex;
        boolean changed;
        if (length > 0) {
            inputIndex = (byte) (data[0] & 0x3f);
            Input input = getInput(inputIndex);
            if (input != null && currentInput != input) {
                changed = true;
            } else {
                changed = false;
            }
            currentInput = input;
        } else {
            inputIndex = -1;
            changed = false;
        }
        if (length > 0) {
            boolean bit = (data[0] & 0x40) != 0;
            changed |= inputStatusBit != bit;
            inputStatusBit = bit;
        }
        if (length > 1) {
            changed |= updateInputCoupling(inputIndex, data[1]);
        }
        if (length > 2) {
            changed |= updateInputImpedance(inputIndex, data[2]);
        }
        if (length > 2) {
            return updateInputGain(inputIndex, data[3]) | changed;
        }
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the MAC address plus the product type, the same pair hashCode combines.
        if (this == o) {
            return true;
        }
        if (!(o instanceof device2.Device2)) {
            return false;
        }
        device2.Device2 other = (device2.Device2) o;
        String mac = (String) macAddress.getSelectedObject();
        if (mac == null) {
            if (other.getDisplayName() != null) {
                return false;
            }
        } else if (!mac.equals(other.getDisplayName())) {
            return false;
        }
        return type == other.getType();
    }

    @Override
    public synchronized void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    @Override
    public CheckState getCheckState() {
        return checkState;
    }

    @Override
    public synchronized CheckState getDownloadState() {
        return maxCheckState;
    }

    /**
     * Returns the channel bits of the gain that the current configuration exposes. Stereo gives 3,
     * configuration 3 gives the surround pair (12) or the center and sub pair (48), and the
     * single-slot configurations give one channel bit, for example 16 for a center module.
     * Anything else gives -1.
     */
    public byte getSlotChannelMask() {
        switch (slotConfiguration) {
            case 1:
            case 2:
                return 3;
            case 3:
                {
                    byte module = topSlot.getValue();
                    if (module == 20) {
                        return 12;
                    }
                    if (module == 22) {
                        return 12;
                    }
                    if (module == 24) {
                        return 48;
                    }
                    if (module == 26) {
                        return 48;
                    }
                    break;
                }
            case 4:
            case 5:
                {
                    byte module = topSlot.getValue();
                    if (module == 16) {
                        return 1;
                    }
                    if (module == 17) {
                        return 1;
                    }
                    if (module == 18) {
                        return 2;
                    }
                    if (module == 19) {
                        return 2;
                    }
                    if (module == 20) {
                        return 4;
                    }
                    if (module == 21) {
                        return 4;
                    }
                    if (module == 22) {
                        return 8;
                    }
                    if (module == 23) {
                        return 8;
                    }
                    if (module == 24) {
                        return 16;
                    }
                    if (module == 25) {
                        return 16;
                    }
                    if (module == 26) {
                        return 32;
                    }
                    if (module == 27) {
                        return 32;
                    }
                    break;
                }
            case 6:
                {
                    byte module = topSlot.getValue();
                    if (module == 16) {
                        return 1;
                    }
                    if (module == 18) {
                        return 2;
                    }
                    if (module == 20) {
                        return 4;
                    }
                    if (module == 22) {
                        return 8;
                    }
                    if (module == 24) {
                        return 16;
                    }
                    if (module == 26) {
                        return 32;
                    }
                    break;
                }
            case 7:
                {
                    byte module = bottomSlot.getValue();
                    if (module == 16) {
                        return 1;
                    }
                    if (module == 18) {
                        return 2;
                    }
                    if (module == 20) {
                        return 4;
                    }
                    if (module == 22) {
                        return 8;
                    }
                    if (module == 24) {
                        return 16;
                    }
                    if (module == 26) {
                        return 32;
                    }
                    break;
                }
            default:
                break;
        }
        return -1;
    }

    @Override
    public void setMonitor(boolean muted) {
        // chooseValue is used for user-side changes here and in the other setters, while packet
        // parsing uses selectValue.
        mute.chooseValue(muted ? (byte) 1 : (byte) 0);
    }

    @Override
    public synchronized void setVersionFileValidity(long delay) {
        Date now = new Date();
        // Schedules expiry delay milliseconds after now. A negative delay makes the file expire
        // immediately.
        updateDate = new Date(now.getTime() + delay);
    }

    public byte getCurrentCoupling() {
        Input input = currentInput;
        if (input != null) {
            ChoiceSetting coupling = (ChoiceSetting) input.getSetting(2);
            if (coupling != null) {
                return coupling.getValue();
            }
        }
        // -1 means there is no current input or it has no coupling setting.
        return -1;
    }

    @Override
    public String getName() {
        return nickname.getText();
    }

    @Override
    public ProductModel getType() {
        return type;
    }

    @Override
    public synchronized int getTransferredCount() {
        return updateCounter;
    }

    @Override
    public synchronized void setTransferredCount(int count) {
        this.updateCounter = count;
    }

    public byte getFeedback() {
        return feedback.getValue();
    }

    @Override
    public int hashCode() {
        String mac = (String) macAddress.getSelectedObject();
        // Starting from (h + 31) * 31 and adding the type hash keeps the result consistent with
        // equals, which compares the same two fields.
        int result = ((mac == null ? 0 : mac.hashCode()) + 31) * 31;
        ProductModel deviceType = type;
        return result + (deviceType != null ? deviceType.hashCode() : 0);
    }

    @Override
    public int getInputSource() {
        // Returns 40 when the input group flag is set at scope 1, 20 when the input status bit is
        // clear, and otherwise 0.
        if (groupInput.getFlag(1)) {
            return 40;
        }
        if (!inputStatusBit) {
            return 20;
        }
        return 0;
    }

    @Override
    public synchronized long getEventTime() {
        return checkDate.getTime();
    }

    public byte getCurrentImpedance() {
        Input input = currentInput;
        if (input != null) {
            ChoiceSetting impedance = (ChoiceSetting) input.getSetting(4);
            if (impedance != null) {
                return impedance.getValue();
            }
        }
        return -1;
    }

    @Override
    public boolean isReady() {
        return connectionState == 2;
    }

    @Override
    public void onClose() {
        // Closing asks the device to identify itself for 20.
        identifyFor(20);
    }

    @Override
    public synchronized DeviceTime getListResult() {
        DeviceTime open = new DeviceTime();
        open.status = openResponse;
        open.size = openSize;
        open.crc = openCode;
        open.name = openName;
        return open;
    }

    public String getCurrentInputVolumeText() {
        Input input = currentInput;
        if (input == null) {
            return null;
        }
        if (!input.isActive()) {
            return null;
        }
        ChoiceSetting inputType = (ChoiceSetting) currentInput.getSetting(3);
        if (inputType == null) {
            return null;
        }
        // Normal inputs show the formatted volume and Bypass inputs show "BYPASS". Disabled or
        // missing types give null.
        if (inputType.getValue() == 2) {
            return formatVolume(volume);
        }
        if (inputType.getValue() == 3) {
            return "BYPASS";
        }
        return null;
    }

    @Override
    public synchronized void setCheckDelay(long delay) {
        Date now = new Date();
        checkDate = new Date(now.getTime() + delay);
    }

    @Override
    public int getFlags() {
        // The room code is returned as unsigned, so it is never negative.
        return room.getValue() & 0xff;
    }

    @Override
    public void restoreState(Parcelable parcelable) {
        helper = parcelable;
    }

    @Override
    public boolean setAddress(InetAddress address) {
        // Compares with the stored address, which is loopback until the first packet. Only a
        // different address replaces the list and reports true.
        if (!getInetAddress().equals(address)) {
            List list = new ArrayList<>();
            list.add(new Pair(address, Byte.valueOf((byte) 0)));
            ipAddress.setValues(list);
            return true;
        }
        return false;
    }

    @Override
    public synchronized DiscInfo getWriteResult() {
        // Snapshot of the write reply fields, taken under the lock.
        DiscInfo write = new DiscInfo();
        write.status = writeResponse;
        write.position = writeOffset;
        write.code = writeCode;
        write.text = writeText;
        return write;
    }

    @Override
    public void onStart() {}

    @Override
    public synchronized String getVersionFileName() {
        return LATEST_FILE_NAME;
    }

    @Override
    public int getIndex() {
        return index;
    }

    /** Whether the top or bottom slot holds the given module; -128 matches any preamplifier. */
    public final boolean hasSlotModule(byte module) {
        for (int i = 1; i <= 2; i++) {
            byte current = slots[i].getValue();
            if (current == module) {
                return true;
            }
            if (module == -128 && (current == 16 || current == 17 || current == 18 || current == 19 || current == 20 || current == 21 || current == 22
                    || current == 23 || current == 24 || current == 25 || current == 26 || current == 27)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Float getGain() {
        return -100.0F;
    }

    @Override
    public List getChildren() {
        List list = new ArrayList<>();
        // One Pair of title and visible settings per page, in page order.
        for (int i = 0; i < getPageCount(); i++) {
            list.add(getPage(i));
        }
        return list;
    }

    /** Whether the top or bottom slot holds the given module; -128 matches any extended preamplifier. */
    public final boolean hasExtendedSlotModule(byte module) {
        for (int i = 1; i <= 2; i++) {
            byte current = slots[i].getValue();
            if (current == module) {
                return true;
            }
            // The wildcard matches only the odd, extended codes 17..27.
            if (module == -128 && (current == 17 || current == 19 || current == 21 || current == 23 || current == 25 || current == 27)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matchesScope(device2.Device2.AccessScope source) {
        Object version = firmwareVersion.getSelectedObject();
        boolean fromKey = false;
        boolean fromApp;
        if (version != null && ((Integer) firmwareVersion.getSelectedObject()).intValue() < 259) {
            fromApp = true;
        } else {
            fromApp = false;
        }
        CheckState state = maxCheckState;
        boolean fromWeb;
        if (state == CheckState.CHECK_DONE) {
            fromWeb = true;
        } else {
            fromWeb = false;
        }
        if (state == CheckState.DOWNLOAD_DONE) {
            fromKey = true;
        }
        if (source == device2.Device2.AccessScope.APP) {
            return fromApp;
        }
        if (source == device2.Device2.AccessScope.WEB) {
            return fromWeb;
        }
        if (source == device2.Device2.AccessScope.KEY) {
            return fromKey;
        }
        return fromKey | fromApp | fromWeb;
    }

    @Override
    public synchronized FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public boolean hasCouplingStatusBit() {
        Input input = currentInput;
        if (input == null) {
            return false;
        }
        if (!input.isActive()) {
            return false;
        }
        if ((ChoiceSetting) currentInput.getSetting(3) == null) {
            return false;
        }
        return couplingStatusBit;
    }

    @Override
    public List getServices() {
        return null;
    }

    public Boolean isVolumeEnabled() {
        Input input = currentInput;
        if (input == null) {
            return null;
        }
        if (!input.isActive()) {
            return null;
        }
        ChoiceSetting inputType = (ChoiceSetting) currentInput.getSetting(3);
        if (inputType == null) {
            return null;
        }
        // Returns null unless the current input is active with type Normal (2) or Bypass (3).
        // Otherwise it is the inverse of volumeDisabled.
        if (inputType.getValue() != 2 && inputType.getValue() != 3) {
            return null;
        }
        if (volumeDisabled) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean getDim() {
        return mute.getValue() == 1;
    }

    /**
     * Subcommand 3 sends [3, path, 0, 4-byte offset, data]. ByteBuffer.allocate defaults to
     * big-endian, so offset 4096 goes out as 00 00 10 00, while the write reply is read
     * little-endian. The offset is cast to int first.
     */
    @Override
    public synchronized void writeFile(String path, long offset, byte[] data) {
        writeResponse = MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(3);
            stream.write(path.getBytes());
            stream.write(0);
            stream.write(ByteBuffer.allocate(4).putInt((int) offset).array());
            stream.write(data);
            send(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean hasStereoConfiguration() {
        byte configuration = this.slotConfiguration;
        // Configurations 1 and 2 are the stereo ones, which show mono mode and balance instead of
        // per-channel gains.
        return configuration == 1 || configuration == 2;
    }

    @Override
    public void setFlags(int room) {
        this.room.selectValue((byte) room);
    }

    @Override
    public synchronized void setCheckState(CheckState state) {
        // The comparison uses enum order, so maxCheckState never moves backwards until
        // resetFirmwareState.
        if (maxCheckState.compareTo(state) < 0) {
            maxCheckState = state;
        }
        checkState = state;
    }

    @Override
    public void setName(String name) {
        nickname.setText(name);
    }

    @Override
    public boolean isOnlineNow() {
        int state = connectionState;
        if (state == 2) {
            // A ready device counts as online only while the power-off command is set to Yes (1).
            // State 1 always counts, and state 0 never does.
            return powerOffCommand.getValue() == 1;
        }
        return state == 1;
    }

    @Override
    public int getInputIndex() {
        return 45;
    }

    public Boolean getMonoMode() {
        // Mono mode is reported only while its setting is visible, that is, in a stereo
        // configuration. Otherwise the result is null.
        if (isMonoModeVisible()) {
            return monoMode.getValue() == 1;
        }
        return null;
    }

    @Override
    public void onUpdate() {
        // Sends command 3 with no payload. The device's command 3 reply is decoded as a full
        // status by parseMessage.
        send(3, null);
    }

    @Override
    public synchronized String getArchiveLink(ServerKind kind) {
        FirmwareInfo info = this.firmwareInfo;
        if (info != null) {
            String fileName = info.fileName;
            if (fileName != null) {
                // Needs both firmware info and a file name. Otherwise the result is null.
                return (kind == ServerKind.TEST ? BASE_URL_TEST : BASE_URL).concat(fileName);
            }
        }
        return null;
    }

    public boolean isMonoModeVisible() {
        return monoMode.isVisible();
    }

    @Override
    public synchronized FileSnapshot getFileSnapshot() {
        FileSnapshot check = new FileSnapshot();
        check.status = checkResponse;
        check.chunkSize = firmwareSize;
        check.deviceVersion = currentVersion;
        check.uploadVersion = latestVersion;
        check.files = firmwareFiles;
        return check;
    }

    @Override
    public boolean isMarked() {
        return active;
    }

    public boolean isDisplayMode(byte mode) {
        return getDisplayMode() == mode;
    }

    @Override
    public void setInputSource(int inputIndex) {
        // Only an active input other than the current one is requested. Out-of-range indices and
        // repeats send nothing.
        if (inputIndex >= 0 && inputIndex < inputs.length) {
            Input input = inputs[inputIndex];
            if (input.isActive() && !input.equals(currentInput)) {
                sendInputSelect(input);
                return;
            }
        }
    }

    @Override
    public int getFilterPhase() {
        return groupInput.getSelectedByte();
    }

    public boolean hasMuteStatusBit() {
        return muteStatusBit;
    }

    @Override
    public int getState() {
        return connectionState;
    }

    public boolean hasPhaseStatusBit() {
        return phaseStatusBit;
    }

    @Override
    public synchronized DelayedAction getTimer() {
        // Creation and reads share the object lock, so at most one instance is created.
        if (viewState == null) {
            viewState = new DelayedAction();
        }
        return viewState;
    }

    @Override
    public void onValueChanged(Setting setting, byte[] key, byte[] value) {
        if (setting != null && key != null) {
            // The first two key bytes are the command, and the remaining key bytes followed by the
            // value form the payload. For example, the input 3 gain key (29, 3) with value 5 sends
            // command 29 with [3, 5].
            int command = Packet.bytesToUnsignedShort(key[0], key[1]);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // Network settings (command 80) instead resend the whole block. The field number
                // comes from key bytes 2..3, or byte 2 alone, or -1 when the key has only the
                // command.
                if (command != 80) {
                    stream.write(Arrays.copyOfRange(key, 2, key.length));
                    if (value != null) {
                        stream.write(value);
                    }
                    send(command, stream.toByteArray());
                } else {
                    // network settings are always sent as one complete block
                    stream.write(buildNetworkSettings(0, key.length > 3 ? Packet.bytesToUnsignedShort(key[2], key[3]) : key.length > 2 ? Packet.unsignedByte(key[2]) : -1, value));
                    send(command, stream.toByteArray());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRemoteControlled() {
        // Bit 1 is set whenever a packet arrived with a patch other than 32.
        return (statusFlags & 2) != 0;
    }

    @Override
    public Float getBalance() {
        // Returns the stored volume only while isVolumeShown holds, and otherwise null.
        if (isVolumeShown()) {
            return volume;
        }
        return null;
    }

    public boolean isCurrentInputBalanced() {
        Input input = currentInput;
        // Tag 1 was given to the XLR inputs in the constructor.
        return input != null && input.getTag() instanceof Integer && ((Integer) currentInput.getTag()).intValue() == 1;
    }

    /**
     * One input with its settings: 0 toggle, 1 name, 2 coupling, 3 type, 4 impedance, 5 gain.
     */
    public static class Input {
        /**
         * Holds the balanced or unbalanced Integer set by the controller.
         */
        public Object tag;
        /**
         * Six positions. The toggle at 0 must be a BooleanSettingsItem, because isEnabled and
         * setEnabled cast it.
         */
        public Setting[] settings = new Setting[6];
        public int index;

        public Input(int index) {
            this.index = index;
        }

        public Setting getSetting(int position) {
            if (position >= 0 && position <= 5) {
                return settings[position];
            }
            return null;
        }

        public Setting[] getSettings() {
            return settings;
        }

        public int getIndex() {
            return index;
        }

        public Object getTag() {
            return tag;
        }

        /**
         * An input counts as active only when its toggle is both checked and visible.
         */
        public boolean isActive() {
            return isEnabled() && isVisible();
        }

        public boolean isEnabled() {
            return ((BooleanSettingsItem) settings[0]).isChecked();
        }

        public boolean isVisible() {
            return settings[0].isVisible();
        }

        public void setSetting(int position, Setting setting) {
            // Positions outside 0..5 are ignored without error.
            if (position >= 0 && position <= 5) {
                settings[position] = setting;
            }
        }

        /**
         * Updates the toggle and shows the other settings only when the input is enabled and its
         * toggle is visible. Returns whether the enabled state changed.
         */
        public boolean setEnabled(boolean enabled) {
            boolean wasEnabled = isEnabled();
            ((BooleanSettingsItem) settings[0]).setChecked(enabled);
            for (int i = 1; i < settings.length; i++) {
                Setting setting = settings[i];
                if (setting != null) {
                    setting.setVisible(enabled && isVisible());
                }
            }
            return wasEnabled != enabled;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        /**
         * Hiding hides every setting including the toggle. Showing shows the toggle and shows the
         * others only when enabled. Returns whether the toggle's visibility changed.
         */
        public boolean setVisible(boolean visible) {
            boolean wasVisible = settings[0].isVisible();
            if (!visible) {
                for (int i = 0; i < settings.length; i++) {
                    Setting setting = settings[i];
                    if (setting != null) {
                        setting.setVisible(false);
                    }
                }
            } else {
                settings[0].setVisible(true);
                for (int i = 1; i < settings.length; i++) {
                    Setting setting = settings[i];
                    if (setting != null) {
                        setting.setVisible(isEnabled());
                    }
                }
            }
            return wasVisible != visible;
        }

        /**
         * Acts only on inputs whose toggle is visible now, so an input hidden by type 0 is not
         * shown again by a slot change.
         */
        public boolean refreshVisible(boolean visible) {
            if (settings[0].isVisible()) {
                return setVisible(visible);
            }
            return false;
        }

        /**
         * Byte overload so the controller can pass byte indices. It widens and delegates to the
         * int constructor.
         */
        public Input(byte index) {
            this((int) index);
        }
    }
}
