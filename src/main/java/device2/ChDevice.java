/*
 * Models one networked audio device: it keeps every user-facing setting (mute, phase, balance,
 * volume limits, display, colors, inputs, shortcuts, network role) as setting objects. It decodes
 * packets from the device in parseMessage into those settings and returns a change mask plus a
 * delay. User edits reach onValueChanged and go back out as packets through the DataListener
 * stored by applyPacket. Input sources are InputSlot entries keyed by slot id, and refreshControls
 * recomputes which slots and controls are visible from the card types held in outputSlots. A
 * connection state (0, 1, 2) and a flags word decide which incoming commands are accepted.
 * File-service and firmware-check bookkeeping runs through command 88 and synchronized fields that
 * snapshot getters copy out.
 */
package device2;

import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The instance passes itself as the listener to every setting it builds, so user edits arrive in
 * onValueChanged. Methods that touch file-transfer and firmware-check fields are synchronized; the
 * setting, routing and connection fields are read and written without a lock, so callers must keep
 * those on one thread.
 */
public class ChDevice implements DeviceSettings2, ExtendedDevice, RoutingSettings, Setting.ValueListener, app.state.Device2 {
    public static final String logTag;
    public static String firmwareBaseUrl;
    public static String testFirmwareBaseUrl;
    public static String latestFirmwareFile;
    public static String label;
    /**
     * Filled from a file-service listing reply (command 88, subtype 1): timeValue holds the signed
     * 32-bit field, timeCode the unsigned 16-bit field and timeLabel the NUL-terminated text;
     * getListResult copies all of them together with timeState.
     */
    public int timeCode;
    public String timeLabel;
    /**
     * Filled from a file-service write reply (command 88, subtype 3) and copied out by
     * getWriteResult; on an error reply discNumber and discType are rewritten as described in
     * parseMessage.
     */
    public int discNumber;
    public int discType;
    public String discLabel;
    /**
     * Filled from a file-service delete reply (command 88, subtype 2); deleteFile sets
     * statusNumber to -1 and statusText to null before sending, so getDeleteResult shows a pending
     * state until the reply arrives.
     */
    public int statusNumber;
    public String statusText;
    /**
     * Name text from a file-service reply with subtype 4, paired with mediaState.
     */
    public String mediaName;
    public String mediaPath;
    public DelayedAction delayedAction;
    /**
     * Opaque state handed in by restoreState and returned unchanged by createParcel.
     */
    public Parcelable savedState;
    /**
     * Raw DAC mode byte from config packets: 0 makes isDacVariable true, 1 makes isDacBypassed
     * true, and any other value makes both false.
     */
    public byte dacMode;
    /**
     * Moment after which isCheckDue reports true; setCheckDelay moves it to now plus a delay and
     * resetUpdateState moves it to now.
     */
    public Date checkTime;
    /**
     * Moment after which isVersionFileExpired reports true; setVersionFileValidity and
     * setLatestEventTime set it, and resetUpdateState resets it only when asked to.
     */
    public Date deadline;
    public app.state.Device2.FirmwareInfo firmwareInfo;
    public Version firmwareVersion;
    public Version bootVersion;
    public List optionList;
    /**
     * Transfer counter exposed through getTransferredCount and setTransferredCount; queryVersion
     * resets it to 0.
     */
    public int counter;
    public int timeValue;
    /**
     * Starts idle; resetUpdateState puts it back to idle and setFirmwareState changes it.
     */
    public app.state.Device2.FirmwareState firmwareState = app.state.Device2.FirmwareState.FW_SM_IDLE;
    public app.state.Device2.CheckState checkState;
    /**
     * The chained assignment starts both check states at IDLE. setCheckState raises
     * highestCheckState but never lowers it, so it records the furthest stage reached; only
     * resetUpdateState brings it back to IDLE.
     */
    public app.state.Device2.CheckState highestCheckState = checkState = app.state.Device2.CheckState.IDLE;
    public app.state.Device2.MediaState fileState;
    public app.state.Device2.MediaState timeState;
    public long elapsed;
    public long fileSize;
    public app.state.Device2.MediaState discState;
    public app.state.Device2.MediaState statusState;
    public app.state.Device2.MediaState mediaState;
    /**
     * Maps slot id to InputSlot. The LinkedHashMap keeps constructor insertion order, which
     * getSourceOptions and the listener loop follow. Ids 0 to 24, 26 and 27 get entries; 25 has
     * none, so getSlot(25) returns null.
     */
    public final Map inputSlots;
    /**
     * Text tables: statusNames is indexed by inputIndex (13 entries, so setInputIndex accepts 0 to
     * 12), displayNames by displayIndex (8 entries) and sampleRateNames by sampleRateIndex (23
     * entries, the same 0 to 22 range applySampleRate accepts).
     */
    public String[] statusNames;
    public String[] displayNames;
    public String[] sampleRateNames;
    public DataListener dataListener;
    public ProductModel productModel;
    /**
     * Protocol version taken from the first two payload bytes of command 0; -1 until then. Every
     * decoder and builder here only handles versions up to 259.
     */
    public int protocolVersion;
    /**
     * Target byte of the last accepted command 0, used to drop older hellos after a wrap-around
     * compare; -1 means none seen yet.
     */
    public int lastTarget;
    public boolean paused;
    public boolean suspended;
    public boolean linked;
    public Date lastActivity;
    public int zone;
    /**
     * Connection state: 0 not connected, 1 hello seen, 2 configuration received. isActive accepts
     * 1 or 2, isReady only 2; clearState drops it back to 0.
     */
    public int connectionState;
    /**
     * Bit 0 means a status block was decoded, so other commands are accepted; bit 1 records a
     * packet whose patch value was not 32 (see hasProtocolError). Integer.MIN_VALUE marks that no
     * command 0 has been seen and is cleared to 0 by the first one.
     */
    public int flags;
    /**
     * Time of the last configuration request sent by onUpdate; null lets the next call send at
     * once.
     */
    public Date lastRequest;
    /**
     * Integer.MIN_VALUE until applySampleRate stores a valid index 0 to 22.
     */
    public int sampleRateIndex;
    public boolean sampleRateHigh;
    /**
     * Packed format flags from bytes 12 and 13 of the status block; getStatusText and getRateText
     * decode them through Flags.
     */
    public int configFlags;
    public int processingMode;
    public int inputIndex;
    public int displayIndex;
    /**
     * Last display mode 2 or 3 reported by the device, kept so restoreDisplayMode can return to
     * it; -1 means none yet.
     */
    public byte lastDisplayMode;
    public boolean muteFlag;
    public boolean phaseFlag;
    /**
     * Decoded volume in dB, from -100 to 18 in 0.5 dB steps. It starts at negative infinity, so
     * the first report always counts as a change.
     */
    public float volumeDb;
    /**
     * Bit 15 of a status volume word; when set, isRoutingActive is false and getVolumeControlState
     * reports FALSE.
     */
    public boolean remoteControlActive;
    /**
     * Bit 14 of a status volume word; isPowered reads it.
     */
    public boolean phaseInverted;
    /**
     * Slot named by the last routing byte; null when that byte names an id with no slot.
     */
    public InputSlot selectedInput;
    /**
     * selectedFlag is bit 6 and standbyFlag bit 7 of the routing byte; standby makes the display,
     * status and processing getters report their standby values.
     */
    public boolean selectedFlag;
    public boolean standbyFlag;
    public ChoiceSetting muteControl;
    public ChoiceSetting phaseControl;
    public SeekBarSettingsItem balanceControl;
    public ChoiceSetting channelModeControl;
    public ChoiceSetting feedbackControl;
    public ChoiceSetting volumeStartControl;
    public ChoiceSetting volumeMaxControl;
    public ChoiceSetting usbClassControl;
    public ChoiceSetting usbPowerControl;
    /**
     * Two synchro output choices addressed by command 60, subcommand 1, with field bytes 77 and
     * 93; command 60 replies use the same bytes to pick index 0 or 1.
     */
    public ChoiceSetting[] synchroOutputs;
    public ChoiceSetting dacLevelControl;
    /**
     * Six shortcut choices at addresses (96, index). A shortcut's value also decides whether the
     * shortcuts after it are shown; see applyChoiceIndexValue.
     */
    public ChoiceSetting[] shortcutControls;
    public ChoiceSetting displayModeControl;
    public ToggleSetting blankToggle;
    public ValueSettingsItem brightnessGroup;
    public SeekBarSettingsItem normalBrightness;
    public SeekBarSettingsItem dimmedBrightness;
    public ValueSettingsItem colorsGroup;
    public ColorSetting pcmColor;
    public ColorSetting colorSecond;
    public ColorSetting colorAnalog;
    public ColorSetting colorThird;
    public ColorSetting colorFourth;
    public ColorSetting colorFifth;
    public ValueSettingsItem firmwareVersionControl;
    public ToggleSetting updaterToggle;
    public ValueSettingsItem slotEthernet;
    public ValueSettingsItem slotOption3;
    public ValueSettingsItem slotOption2;
    public ValueSettingsItem slotOption1;
    public ValueSettingsItem slotSynchro;
    public ValueSettingsItem slotOutLeft;
    public ValueSettingsItem slotOutRight;
    /**
     * Two 16-bit ids read by applySlotFlags, one for the left output and one for the right;
     * refreshOptions rebuilds an output's option list only when its id is non-zero.
     */
    public int[] slotIds;
    /**
     * Card positions in fixed order: 0 ethernet, 1 to 3 option cards 3, 2 and 1, 4 synchro, 5 and
     * 6 outputs. hasSlotType, hasDigitalSlotType and hasUsbSlotType scan positions 1 to 3, and
     * isFourthSlotType reads position 4.
     */
    public ValueSettingsItem[] outputSlots;
    public ValueSettingsItem addressControl;
    public ValueSettingsItem address;
    public ChoiceSetting rolePreset;
    public ChoiceSetting roomControl;
    public ChoiceSetting extraControl;
    public ValueSettingsItem ipSettings;
    public TextSettingsItem nicknameControl;
    public ChoiceSetting powerOffCommand;
    public ValueSettingsItem roomFunctions;
    public ValueSettingsItem groupFunctions;
    public FlagsSettingsItem volumeFlags;
    public FlagsSettingsItem inputFlags;
    public FlagsSettingsItem phaseFlags;
    public FlagsSettingsItem powerFlags;
    public ToggleSetting controllerToggle;
    public ToggleSetting gaplessToggle;
    public UpnpManager upnpClient;

    static {
        logTag = "";
        // Base address for firmware downloads; getLatestVersionLink and getArchiveLink append a
        // file name either to it or to the test variant built from it.
        firmwareBaseUrl = "https://firmware.example/images/firmwares/c10/";
        testFirmwareBaseUrl = firmwareBaseUrl + "test/";
        latestFirmwareFile = "c100_latest.txt";
        // Returned unchanged by getFirmwareFolder.
        label = "";
    }

    /**
     * Construction order matters: media states and update timing are reset first, then the slots
     * are built and hidden, then each control is created and gets this as its listener.
     * UpnpManager comes last because isEnabledNow reads gaplessToggle, which must already exist.
     */
    public ChDevice(String identifier, ProductModel productModel) {
        app.state.Device2.MediaState noResponse = app.state.Device2.MediaState.NO_RESPONSE;
        fileState = noResponse;
        timeState = noResponse;
        elapsed = 0L;
        fileSize = 0L;
        discState = noResponse;
        statusState = noResponse;
        mediaState = noResponse;
        inputSlots = new LinkedHashMap<>();
        this.statusNames = new String[]{null, "DSP BOOTING", "INITIALIZING", "SETTING UP NETWORK", "OFFLINE", "READY",
                "NO AUDIO SIGNAL", "NO CABLE", "INVALID SIGNAL", "Fs UNKNOWN", "LINE IN", "ADC OVERFLOW", null};
        this.displayNames = new String[]{null, "--         ", "AUDIO IN   ", "INTERNAL   ", "SRC        ", "SRC  ", null,
                "CLOCKING ERROR"};
        this.sampleRateNames = new String[]{"--         ", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", ""};
        dataListener = null;
        this.productModel = productModel;
        protocolVersion = -1;
        lastTarget = -1;
        paused = false;
        suspended = false;
        linked = false;
        lastActivity = new Date();
        zone = 0;
        connectionState = 0;
        // Sentinel value; the first command 0 in parseMessage clears it to 0 before any bits are
        // OR-ed in.
        flags = Integer.MIN_VALUE;
        lastRequest = null;
        // With true, both checkTime and deadline become now, so isCheckDue and
        // isVersionFileExpired can already report true once the device is ready and its firmware
        // code is above 7.
        resetUpdateState(true);
        sampleRateIndex = Integer.MIN_VALUE;
        sampleRateHigh = false;
        configFlags = Flags.firstGroup;
        processingMode = 0;
        this.inputIndex = 0;
        this.displayIndex = 0;
        // -1 means no display mode recorded, so restoreDisplayMode falls back to mode 3.
        lastDisplayMode = -1;
        muteFlag = false;
        phaseFlag = false;
        this.volumeDb = Float.NEGATIVE_INFINITY;
        this.remoteControlActive = false;
        this.phaseInverted = false;
        // Confirmation dialog shared by every slot's Type control; its text warns that the output
        // will go to maximum level.
        Setting.Choice choice201 = new Setting.Choice(new SingleValueOptions(this), "Apply setting",
                "This setting will change the output to the maximum level.\nAre you sure to continue ?");
        ClockSourceListOptions clockSourceOptions = new ClockSourceListOptions(this);
        BooleanFlagOptions booleanFlagOptions = new BooleanFlagOptions(this);
        ProcessingStateOptions processingStateOptions = new ProcessingStateOptions(this);
        new FormulaLabeler(null, "", "", new float[]{-6.0F, 0.5F}, 2.0F, 2.0F);
        inputSlots.clear();

        // Slot 0 has only a header and no controls. It is the initial selectedInput, and since
        // getControl(2) returns null for it, the routing checks report false while it is selected.
        putSlot(0, new InputSlot(new BooleanSettingsItem(false, "...",
                Setting.Packet.encodeShortBytes2(22, (byte) 0, (byte) 0), booleanFlagOptions, true)));

        // Every real slot follows one pattern: header at address (22, id, 0), name at (22, id, 1),
        // clock source at (22, id, 5) and type at (22, id, 0). The controls sit at positions 0
        // name, 1 clock and 2 type, the positions that getSlotName, applyRoutingLevel and
        // applyRoutingValue look up.
        InputSlot slot1 = new InputSlot(new BooleanSettingsItem(false, "STREAMING",
                Setting.Packet.encodeShortBytes2(22, (byte) 1, (byte) 0), booleanFlagOptions, true));
        // The 13 matches the 13-byte name field that applySlotList cuts out of each slot record
        // and hands to applyRoutingText.
        slot1.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 1, (byte) 1),
                "Input rename", 13, true, "STREAMING"));
        // The trailing byte of the clock control follows the slot family: 1 for streaming, USB and
        // analog slots, 2 for digital-card slots 3 to 6, 10 to 13 and 17 to 20.
        slot1.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 1, (byte) 5),
                clockSourceOptions, (byte) 1));
        // Type value 2 is the one isRoutingActive and getProcessingText treat as
        // volume-controlled, and value 3 is shown as bypass; choice201 asks for confirmation
        // first.
        slot1.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 1, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(1, slot1);

        InputSlot slot2 = new InputSlot(new BooleanSettingsItem(false, "Roon Ready",
                Setting.Packet.encodeShortBytes2(22, (byte) 2, (byte) 0), booleanFlagOptions, true));
        slot2.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 2, (byte) 1),
                "Input rename", 13, true, "Roon Ready"));
        slot2.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 2, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot2.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 2, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(2, slot2);

        // Slot 24 is inserted right after slot 2, and 26 and 27 follow. The map keeps insertion
        // order, so these streaming slots are listed before slot 3 in getSourceOptions, not in
        // numeric order.
        InputSlot slot24 = new InputSlot(new BooleanSettingsItem(false, "TIDAL Connect",
                Setting.Packet.encodeShortBytes2(22, (byte) 24, (byte) 0), booleanFlagOptions, true));
        slot24.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 24, (byte) 1),
                "Input rename", 13, true, "TIDAL Connect"));
        slot24.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 24, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot24.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 24, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(24, slot24);

        // Slots built with an empty label still get a name control, so getSlotName returns
        // whatever text the device later sends for them.
        InputSlot slot26 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 26, (byte) 0), booleanFlagOptions, true));
        slot26.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 26, (byte) 1),
                "Input rename", 13, true, ""));
        slot26.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 26, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot26.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 26, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(26, slot26);

        InputSlot slot27 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 27, (byte) 0), booleanFlagOptions, true));
        slot27.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 27, (byte) 1),
                "Input rename", 13, true, ""));
        slot27.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 27, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot27.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 27, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(27, slot27);

        InputSlot slot3 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 3, (byte) 0), booleanFlagOptions, true));
        slot3.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 3, (byte) 1),
                "Input rename", 13, true, ""));
        slot3.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 3, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot3.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 3, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(3, slot3);

        InputSlot slot4 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 4, (byte) 0), booleanFlagOptions, true));
        slot4.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 4, (byte) 1),
                "Input rename", 13, true, ""));
        slot4.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 4, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot4.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 4, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(4, slot4);

        InputSlot slot5 = new InputSlot(new BooleanSettingsItem(false, "COAXIAL 1",
                Setting.Packet.encodeShortBytes2(22, (byte) 5, (byte) 0), booleanFlagOptions, true));
        slot5.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 5, (byte) 1),
                "Input rename", 13, true, "COAXIAL 1"));
        slot5.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 5, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot5.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 5, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(5, slot5);

        InputSlot slot6 = new InputSlot(new BooleanSettingsItem(false, "OPTICAL 1",
                Setting.Packet.encodeShortBytes2(22, (byte) 6, (byte) 0), booleanFlagOptions, true));
        slot6.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 6, (byte) 1),
                "Input rename", 13, true, "OPTICAL 1"));
        slot6.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 6, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot6.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 6, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(6, slot6);

        InputSlot slot7 = new InputSlot(new BooleanSettingsItem(false, "USB 1",
                Setting.Packet.encodeShortBytes2(22, (byte) 7, (byte) 0), booleanFlagOptions, true));
        slot7.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 7, (byte) 1),
                "Input rename", 13, true, "USB 1"));
        slot7.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 7, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot7.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 7, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(7, slot7);

        // The signal type is captured here and reused for slots 15 and 22; singleEnded below is
        // reused for 16 and 23. Each analog card thus has one differential and one single-ended
        // slot.
        Device2.SignalType differential;
        InputSlot slot8 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 8, (byte) 0), booleanFlagOptions, true),
                differential = Device2.SignalType.DIFFERENTIAL);
        slot8.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 8, (byte) 1),
                "Input rename", 13, true, ""));
        slot8.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 8, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot8.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 8, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(8, slot8);

        // Single-ended counterpart of slot 8, shared with slots 16 and 23.
        Device2.SignalType singleEnded;
        InputSlot slot9 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 9, (byte) 0), booleanFlagOptions, true),
                singleEnded = Device2.SignalType.SINGLE_ENDED);
        slot9.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 9, (byte) 1),
                "Input rename", 13, true, ""));
        slot9.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 9, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot9.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 9, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(9, slot9);

        InputSlot slot10 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 10, (byte) 0), booleanFlagOptions, true));
        slot10.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 10, (byte) 1),
                "Input rename", 13, true, ""));
        slot10.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 10, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot10.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 10, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(10, slot10);

        InputSlot slot11 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 11, (byte) 0), booleanFlagOptions, true));
        slot11.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 11, (byte) 1),
                "Input rename", 13, true, ""));
        slot11.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 11, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot11.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 11, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(11, slot11);

        InputSlot slot12 = new InputSlot(new BooleanSettingsItem(false, "COAXIAL 2",
                Setting.Packet.encodeShortBytes2(22, (byte) 12, (byte) 0), booleanFlagOptions, true));
        slot12.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 12, (byte) 1),
                "Input rename", 13, true, "COAXIAL 2"));
        slot12.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 12, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot12.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 12, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(12, slot12);

        InputSlot slot13 = new InputSlot(new BooleanSettingsItem(false, "OPTICAL 2",
                Setting.Packet.encodeShortBytes2(22, (byte) 13, (byte) 0), booleanFlagOptions, true));
        slot13.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 13, (byte) 1),
                "Input rename", 13, true, "OPTICAL 2"));
        slot13.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 13, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot13.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 13, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(13, slot13);

        InputSlot slot14 = new InputSlot(new BooleanSettingsItem(false, "USB 2",
                Setting.Packet.encodeShortBytes2(22, (byte) 14, (byte) 0), booleanFlagOptions, true));
        slot14.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 14, (byte) 1),
                "Input rename", 13, true, "USB 2"));
        slot14.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 14, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot14.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 14, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(14, slot14);

        InputSlot slot15 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 15, (byte) 0), booleanFlagOptions, true), differential);
        slot15.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 15, (byte) 1),
                "Input rename", 13, true, ""));
        slot15.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 15, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot15.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 15, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(15, slot15);

        InputSlot slot16 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 16, (byte) 0), booleanFlagOptions, true), singleEnded);
        slot16.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 16, (byte) 1),
                "Input rename", 13, true, ""));
        slot16.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 16, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot16.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 16, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(16, slot16);

        InputSlot slot17 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 17, (byte) 0), booleanFlagOptions, true));
        slot17.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 17, (byte) 1),
                "Input rename", 13, true, ""));
        slot17.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 17, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot17.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 17, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(17, slot17);

        InputSlot slot18 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 18, (byte) 0), booleanFlagOptions, true));
        slot18.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 18, (byte) 1),
                "Input rename", 13, true, ""));
        slot18.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 18, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot18.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 18, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(18, slot18);

        InputSlot slot19 = new InputSlot(new BooleanSettingsItem(false, "COAXIAL 3",
                Setting.Packet.encodeShortBytes2(22, (byte) 19, (byte) 0), booleanFlagOptions, true));
        slot19.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 19, (byte) 1),
                "Input rename", 13, true, "COAXIAL 3"));
        slot19.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 19, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot19.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 19, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(19, slot19);

        InputSlot slot20 = new InputSlot(new BooleanSettingsItem(false, "OPTICAL 3",
                Setting.Packet.encodeShortBytes2(22, (byte) 20, (byte) 0), booleanFlagOptions, true));
        slot20.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 20, (byte) 1),
                "Input rename", 13, true, "OPTICAL 3"));
        slot20.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 20, (byte) 5),
                clockSourceOptions, (byte) 2));
        slot20.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 20, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(20, slot20);

        InputSlot slot21 = new InputSlot(new BooleanSettingsItem(false, "USB 3",
                Setting.Packet.encodeShortBytes2(22, (byte) 21, (byte) 0), booleanFlagOptions, true));
        slot21.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 21, (byte) 1),
                "Input rename", 13, true, "USB 3"));
        slot21.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 21, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot21.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 21, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(21, slot21);

        InputSlot slot22 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 22, (byte) 0), booleanFlagOptions, true), differential);
        slot22.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 22, (byte) 1),
                "Input rename", 13, true, ""));
        slot22.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 22, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot22.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 22, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(22, slot22);

        InputSlot slot23 = new InputSlot(new BooleanSettingsItem(false, "",
                Setting.Packet.encodeShortBytes2(22, (byte) 23, (byte) 0), booleanFlagOptions, true), singleEnded);
        slot23.addControl(0, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortBytes2(22, (byte) 23, (byte) 1),
                "Input rename", 13, true, ""));
        slot23.addControl(1, new ChoiceSetting(true, "\t\tClock source", Setting.Packet.encodeShortBytes2(22, (byte) 23, (byte) 5),
                clockSourceOptions, (byte) 1));
        slot23.addControl(2, new ChoiceSetting(true, "\t\tType", Setting.Packet.encodeShortBytes2(22, (byte) 23, (byte) 0),
                processingStateOptions, (byte) 2, choice201));
        putSlot(23, slot23);

        // Every slot starts hidden and gets this as listener on its header and controls. Slots
        // reappear only when a slot list marks them (applySlotList or applyGroupPacket) and
        // refreshControls finds the matching card.
        for (InputSlot slot : (Collection<InputSlot>) inputSlots.values()) {
            slot.setVisibleAll(false);
            slot.setListener(this);
        }
        // Slot 0 is the placeholder selection until a routing byte names a real slot.
        selectedInput = getSlot(0);
        selectedFlag = false;
        standbyFlag = false;

        MuteOptions muteOptions = new MuteOptions(this);
        // Command 18 here matches case 18 in parseMessage, which feeds applyModeBits; the other
        // controls below likewise use the command numbers parseMessage handles.
        muteControl = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18), muteOptions, (byte) 0);
        muteControl.setListener(this);

        PhaseOptions phaseOptions = new PhaseOptions(this);
        phaseControl = new ChoiceSetting(true, "Phase polarity", Setting.Packet.encodeShort(23), phaseOptions, (byte) 0);
        phaseControl.setListener(this);

        FormulaLabeler balanceLabeler = new FormulaLabeler("", "Centered", "", 1, new float[]{0.0F, 0.5F}, 2.0F, 2.0F);
        // Balance runs from -12 to 12 in 25 positions, starting at 0; command 30 and the config
        // block write it through applyBalance.
        balanceControl = new SeekBarSettingsItem(true, "Balance", balanceLabeler, 1, Setting.Packet.encodeShort(30), -12, 12, 25, 0);
        balanceControl.setListener(this);

        ChannelModeOptions channelModeOptions = new ChannelModeOptions(this);
        channelModeControl = new ChoiceSetting("Channel mode", Setting.Packet.encodeShort(31), channelModeOptions, (byte) 0);
        channelModeControl.setListener(this);

        ScopeOptions scopeOptions = new ScopeOptions(this);
        // Address (49, 63); the 63 matches the byte passed to applyFeedbackBytes from the status
        // block.
        feedbackControl = new ChoiceSetting("Feedback", Setting.Packet.encodeShortByte(49, (byte) 63), scopeOptions, (byte) 0);
        feedbackControl.setListener(this);

        AttenuationOptions attenuationOptions = new AttenuationOptions(this);
        volumeStartControl = new ChoiceSetting(true, "Volume start max", Setting.Packet.encodeShort(43), attenuationOptions, (byte) 0);
        volumeStartControl.setListener(this);

        GainChoices gainChoices = new GainChoices(this);
        // Starting value 5, which getMasterVolume maps to 0 dB.
        volumeMaxControl = new ChoiceSetting(true, "Volume max", Setting.Packet.encodeShort(44), gainChoices, (byte) 5);
        volumeMaxControl.setListener(this);

        SampleRateModeOptions sampleRateModeOptions = new SampleRateModeOptions(this);
        usbClassControl = new ChoiceSetting(true, "USB audio class", Setting.Packet.encodeShort(45), sampleRateModeOptions, (byte) 0);
        usbClassControl.setListener(this);

        ShutdownModeOptions shutdownModeOptions = new ShutdownModeOptions(this);
        usbPowerControl = new ChoiceSetting(true, "USB audio power", Setting.Packet.encodeShort(46), shutdownModeOptions, (byte) 1);
        usbPowerControl.setListener(this);

        MonitorModeOptions monitorModeOptions = new MonitorModeOptions(this);
        // Two synchro outputs share one option set; they are shown only when the synchro card
        // position holds type 15 (see refreshControls).
        synchroOutputs = new ChoiceSetting[2];
        synchroOutputs[0] = new ChoiceSetting(true, "Synchro output 1",
                Setting.Packet.encodeShortBytes2(60, (byte) 1, (byte) 77), monitorModeOptions, (byte) 1);
        synchroOutputs[0].setListener(this);
        synchroOutputs[1] = new ChoiceSetting(true, "Synchro output 2",
                Setting.Packet.encodeShortBytes2(60, (byte) 1, (byte) 93), monitorModeOptions, (byte) 1);
        synchroOutputs[1].setListener(this);

        OutputLevelOptions outputLevelOptions = new OutputLevelOptions(this);
        // Address (60, 4, 13); command 60 replies with bytes 4 and 13 update it through
        // applyRoomBit.
        dacLevelControl = new ChoiceSetting(true, "DAC output level",
                Setting.Packet.encodeShortBytes2(60, (byte) 4, (byte) 13), outputLevelOptions, (byte) 2);
        dacLevelControl.setListener(this);

        ChannelParameterOptions channelParameterOptions = new ChannelParameterOptions(this);
        shortcutControls = new ChoiceSetting[6];
        // Builds "Shortcut 1" to "Shortcut 6" at addresses (96, 0) to (96, 5); case 96 in
        // parseMessage carries the same index in its first byte.
        for (int index = 0; index <= 5; index++) {
            String shortcutLabel = String.format(Locale.US, "Shortcut %d", Integer.valueOf(index + 1));
            shortcutControls[index] = new ChoiceSetting(true, shortcutLabel, Setting.Packet.encodeShortByte(96, (byte) index),
                    channelParameterOptions, (byte) 0);
            shortcutControls[index].setListener(this);
        }

        StatusLedOptions statusLedOptions = new StatusLedOptions(this);
        // Starting mode 3, the same mode restoreDisplayMode falls back to.
        displayModeControl = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), statusLedOptions, (byte) 3);
        displayModeControl.setListener(this);

        BooleanIndexOptions booleanIndexOptions = new BooleanIndexOptions(this);
        blankToggle = new ToggleSetting(true, "", Setting.Packet.encodeShort(65), booleanIndexOptions, (byte) 0);
        blankToggle.setListener(this);

        FormulaLabeler brightnessLabeler = new FormulaLabeler("", new float[]{0.0F, 10.0F});
        brightnessGroup = new ValueSettingsItem(true, "Brightness");
        // Both brightness sliders start at range 1 to 10 with value 10; applyBrightness can widen
        // the range when a config block carries a maximum.
        normalBrightness = new SeekBarSettingsItem("\t\tNormal", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte) 3),
                1, 10, 10, 10);
        normalBrightness.setListener(this);
        dimmedBrightness = new SeekBarSettingsItem("\t\tDimmed", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte) 4),
                1, 10, 10, 10);
        dimmedBrightness.setListener(this);

        ColorOptions colorOptions = new ColorOptions(this);
        colorsGroup = new ValueSettingsItem(true, "Colors");
        // The six colors sit at (67, 0) to (67, 5); a command 67 reply uses its first byte as that
        // index in applyDataByType.
        pcmColor = new ColorSetting(true, "\t\tPCM", Setting.Packet.encodeShortByte(67, (byte) 0), colorOptions,
                new byte[]{0, 10}, new byte[]{});
        pcmColor.setListener(this);
        colorSecond = new ColorSetting(true, "", Setting.Packet.encodeShortByte(67, (byte) 1), colorOptions,
                new byte[]{0, 10}, new byte[]{});
        colorSecond.setListener(this);
        colorAnalog = new ColorSetting(true, "\t\tAnalog", Setting.Packet.encodeShortByte(67, (byte) 2), colorOptions,
                new byte[]{0, 10}, new byte[]{});
        colorAnalog.setListener(this);
        colorThird = new ColorSetting(true, "", Setting.Packet.encodeShortByte(67, (byte) 3), colorOptions,
                new byte[]{0, 10}, new byte[]{});
        colorThird.setListener(this);
        colorFourth = new ColorSetting(true, "", Setting.Packet.encodeShortByte(67, (byte) 4), colorOptions,
                new byte[]{0, 10}, new byte[]{});
        colorFourth.setListener(this);
        colorFifth = new ColorSetting(true, "", Setting.Packet.encodeShortByte(67, (byte) 5), colorOptions,
                new byte[]{0, 10}, new byte[]{});
        colorFifth.setListener(this);

        EmptyLabelOptions firmwareVersionOptions = new EmptyLabelOptions(this);
        // Display-only item with address 0. Its selected object is the Integer firmware code
        // stored by updateFirmwareVersion, and many checks compare it against thresholds such as
        // 6, 7, 256 and 257.
        firmwareVersionControl = new ValueSettingsItem(true, "Firmware version", 0, firmwareVersionOptions, (byte) 0);

        EnableToggleOptions updaterOptions = new EnableToggleOptions(this);
        // 65535 is a local pseudo-command in onValueChanged; subcommand 16 matches neither 0 nor 1
        // there, so an edit to this toggle sends nothing.
        updaterToggle = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte) 16), updaterOptions,
                (byte) 1);
        updaterToggle.setListener(this);

        RoutingSourceOptions routingSourceOptions = new RoutingSourceOptions(this);
        // Card-type items are display-only (address 0); applySlotFlags fills them from config
        // bytes 6 to 12.
        this.slotEthernet = new ValueSettingsItem(true, "Slot ethernet", 0, routingSourceOptions, (byte) 0);
        this.slotOption3 = new ValueSettingsItem(true, "Slot option 3", 0, routingSourceOptions, (byte) 0);
        this.slotOption2 = new ValueSettingsItem(true, "Slot option 2", 0, routingSourceOptions, (byte) 0);
        this.slotOption1 = new ValueSettingsItem(true, "Slot option 1", 0, routingSourceOptions, (byte) 0);
        this.slotSynchro = new ValueSettingsItem(true, "Slot synchro", 0, routingSourceOptions, (byte) 0);
        this.slotOutLeft = new ValueSettingsItem(true, "Slot out left", 0, routingSourceOptions, (byte) 0);
        this.slotOutRight = new ValueSettingsItem(true, "Slot out right", 0, routingSourceOptions, (byte) 0);
        // Both ids start at 0, so refreshOptions leaves the output option lists alone until
        // applySlotFlags stores a non-zero id.
        slotIds = new int[]{0, 0};
        // The array order is what the card-type helpers index into, so reordering it changes which
        // card each check reads.
        ValueSettingsItem[] slots = new ValueSettingsItem[7];
        slots[0] = slotEthernet;
        slots[1] = slotOption3;
        slots[2] = slotOption2;
        slots[3] = slotOption1;
        slots[4] = slotSynchro;
        slots[5] = slotOutLeft;
        slots[6] = slotOutRight;
        outputSlots = slots;

        // Shows the identifier passed to the constructor; getDisplayName, getIdentifier, equals
        // and hashCode all read this item's selected object.
        SingleLabelOptions macAddressOptions = new SingleLabelOptions(this, identifier);
        addressControl = new ValueSettingsItem(true, "MAC address", 0, macAddressOptions, (byte) 0);
        LoopbackAddressOptions loopbackAddressOptions = new LoopbackAddressOptions(this);
        // Replaced by setAddress whenever a hello arrives from a new address; getInetAddress reads
        // it.
        address = new ValueSettingsItem(true, "IP address", 0, loopbackAddressOptions, (byte) 0);

        ClockRoleOptions clockRoleOptions = new ClockRoleOptions(this);
        // Value 4 makes refreshControls show the power, volume, input and phase group flags and
        // both function headers; any other value hides them.
        rolePreset = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(80, (byte) 1), clockRoleOptions, (byte) 2);
        rolePreset.setListener(this);

        ChannelNumberOptions channelNumberOptions = new ChannelNumberOptions(this);
        // Also set from the sequence field of every command 0, and read back by getFlags as an
        // unsigned byte.
        roomControl = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte) 0), channelNumberOptions, (byte) 0);
        roomControl.setListener(this);

        PowerOverEthernetYesNoOptions poeOptions = new PowerOverEthernetYesNoOptions(this);
        // Address (80, 5); buildNetworkPayload writes its values as byte 12 of the network block.
        extraControl = new ChoiceSetting(true, "", Setting.Packet.encodeShortByte(80, (byte) 5), poeOptions, (byte) 1);
        extraControl.setListener(this);

        AddressModeOptions addressModeOptions = new AddressModeOptions(this);
        ipSettings = new ValueSettingsItem(true, "IP settings", 0, addressModeOptions, (byte) 0);

        // Address (80, 6). buildNetworkPayload pads or cuts the name to 13 bytes and forces the
        // last byte to 0, so at most 12 characters go out.
        nicknameControl = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13,
                true, "");
        nicknameControl.setListener(this);

        YesNoOptions powerOffOptions = new YesNoOptions(this);
        // Address (80, 7); isOnlineNow in the ready state reports whether this value is 1.
        powerOffCommand = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte) 7),
                powerOffOptions, (byte) 1);
        powerOffCommand.setListener(this);

        roomFunctions = new ValueSettingsItem(true, "Room functions");
        groupFunctions = new ValueSettingsItem(true, "Group functions");

        GroupOptions groupOptions = new GroupOptions(this);
        // Field bytes 3,0 to 3,2 match the field numbers buildNetworkPayload recognizes for
        // volume, input and phase flags; the incoming side unpacks them in applyBalancePacket.
        volumeFlags = new FlagsSettingsItem(true, "\t\tVolume", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 0),
                groupOptions, (byte) 0, false, false);
        volumeFlags.setListener(this);
        inputFlags = new FlagsSettingsItem(true, "\t\tInput", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 1),
                groupOptions, (byte) 0, false, false);
        inputFlags.setListener(this);
        phaseFlags = new FlagsSettingsItem(true, "\t\tPhase", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 2),
                groupOptions, (byte) 0, false, false);
        phaseFlags.setListener(this);
        // Address (80, 2, 1); only bit 6 of the incoming byte feeds it (applyPowerFlags), and
        // buildNetworkPayload sends it back as 64 or 0.
        powerFlags = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(80, (byte) 2, (byte) 1),
                groupOptions, (byte) 0, false, false);
        powerFlags.setListener(this);

        OnOffToggleOptions controllerOptions = new OnOffToggleOptions(this);
        // Both toggles use local pseudo-command 65535: subcommand 0 is this controller toggle and
        // 1 the gapless toggle, handled specially in onValueChanged.
        controllerToggle = new ToggleSetting(true, "Controller", Setting.Packet.encodeShortByte(65535, (byte) 0),
                controllerOptions, (byte) 1);
        controllerToggle.setListener(this);

        EnabledFlagOptions gaplessOptions = new EnabledFlagOptions(this);
        gaplessToggle = new ToggleSetting(true, "Gapless", Setting.Packet.encodeShortByte(65535, (byte) 1), gaplessOptions,
                (byte) 1);
        gaplessToggle.setListener(this);

        // Created last so that isEnabledNow can read gaplessToggle; the manager starts with no
        // entries or parameters.
        upnpClient = new UpnpManager(this, isEnabledNow(), null, null);
    }

    private boolean applyBlank(byte value) {
        return blankToggle.selectValue(value);
    }

    /**
     * Low nibble selects the mute choice. A change counts only when the "value is 1" state flips,
     * not when one non-1 value replaces another, or when bit 6 (held) changes. Example: 0x41
     * selects 1 and sets muteFlag; if the previous value was 0, this returns true.
     */
    private boolean applyModeBits(byte value) {
        byte previous = muteControl.getValue();
        boolean unchanged = false;
        int wasMuted = previous == 1 ? 1 : 0;
        muteControl.selectValue((byte) (value & 0xf));
        boolean changed = wasMuted != (muteControl.getValue() == 1 ? 1 : 0);
        boolean held;
        if ((value & 0x40) != 0) {
            held = true;
        } else {
            held = false;
        }
        boolean result = changed | (muteFlag != held ? true : unchanged);
        muteFlag = held;
        return result;
    }

    /**
     * Network blocks are only decoded for protocol versions up to 259; newer ones report no change
     * (0).
     */
    private int applyNetworkPacket(int target, byte[] data) {
        if (protocolVersion <= 259) {
            return applyNetworkSettings(target, data);
        }
        return 0;
    }

    /**
     * Expects exactly 48 bytes, else Integer.MIN_VALUE. Layout: 0 room, 1 role preset, 2 power
     * flag (bit 6), 3 to 10 group flags, 11 IP settings, 12 extra choice, 13 to 25 nickname, 26
     * power-off choice; bytes 27 to 47 are not read. The returned mask bits are OR-ed into
     * parseMessage's result.
     */
    private int applyNetworkSettings(int target, byte[] data) {
        int result = 0;
        if ((data != null ? data.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }
        if (applyRoomByte(data[0])) {
            result = 5;
        }
        if (applyRolePreset(data[1])) {
            result = 7;
        }
        if (applyPowerFlags(target, data[2])) {
            result |= 0xd;
        }
        if (applyBalancePacket(target, Arrays.copyOfRange(data, 3, 11))) {
            result |= 0xd;
        }
        if (applyIpSettingsByte(data[11])) {
            result |= 5;
        }
        if (applyGroupByte(data[12])) {
            result |= 5;
        }
        if (applyNickname(Arrays.copyOfRange(data, 13, 26))) {
            result |= 0x15;
        }
        if (applyPowerOffByte(data[26])) {
            return result | 5;
        }
        return result;
    }

    /**
     * Unpacks group flags as nibbles: byte 0 high nibble is volume, low nibble input, byte 1 high
     * nibble phase. This mirrors buildNetworkPayload, which packs volumeByte << 4 | inputByte and
     * phaseByte << 4 with bit 3 of each nibble as the per-target flag.
     */
    private boolean applyBalancePacket(int target, byte[] data) {
        boolean changed = false;
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        if (length > 0) {
            boolean volume = volumeFlags.applyPackedFlags(target, (byte) (data[0] >> 4));
            changed = inputFlags.applyPackedFlags(target, (byte) (data[0] & 0xf)) | volume;
        }
        // The phase nibble is applied only when a second byte exists; a one-byte block updates
        // volume and input alone.
        if (length > 1) {
            return phaseFlags.applyPackedFlags(target, (byte) (data[1] >> 4)) | changed;
        }
        return changed;
    }

    private boolean applyIpSettingsByte(byte value) {
        return ipSettings.setValue(value);
    }

    /**
     * Cuts the bytes at the first NUL and decodes them as US-ASCII; an empty or missing array
     * gives "". Example: bytes 'A','B',0,'X' give "AB".
     */
    private boolean applyNickname(byte[] nameBytes) {
        String name;
        if (nameBytes != null && nameBytes.length > 0) {
            int end;
            for (end = 0; end < nameBytes.length && nameBytes[end] != 0; end++) {}
            name = new String(nameBytes, 0, end, Charset.forName("US-ASCII"));
            if (name.length() <= 0) {
                name = "";
            }
        } else {
            name = "";
        }
        return nicknameControl.setText(name);
    }

    private boolean applyPowerOffByte(byte value) {
        return powerOffCommand.selectValue(value);
    }

    private boolean applyRolePreset(byte value) {
        return rolePreset.selectValue(value);
    }

    /**
     * Only bit 6 of the byte matters; it sets flag 0 of the given target in powerFlags.
     */
    private boolean applyPowerFlags(int target, int value) {
        return powerFlags.applyValue(target, (byte) 0, (value & 0x40) != 0);
    }

    private boolean applyRoomByte(byte value) {
        return roomControl.selectValue(value);
    }

    private boolean applyGroupByte(byte value) {
        return extraControl.selectValue(value);
    }

    /**
     * Despite its name it stores the protocol version and reports whether it changed; parseMessage
     * calls refreshOptions when it does.
     */
    private boolean setInputFs(int protocolVersion) {
        boolean changed = this.protocolVersion != protocolVersion;
        this.protocolVersion = protocolVersion;
        return changed;
    }

    /**
     * Indexes outside 0 to 5 are ignored. The return value is true only when the shortcut's value
     * really changed, compared before and after the update.
     */
    private boolean applyShortcut(byte index, byte value) {
        if (index >= 0 && index <= 5) {
            byte previous = shortcutControls[index].getValue();
            applyChoiceIndexValue(shortcutControls[index], value);
            if (previous != shortcutControls[index].getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Levels above 255 are clamped to 255; zero or negative sends an empty payload, otherwise a
     * four-byte payload that ends with the level. onClose uses level 20.
     */
    private void sendLevel(int level) {
        if (level > 255) {
            level = 255;
        }
        sendPacket(16, level <= 0 ? new byte[]{} : new byte[]{-1, 0, 2, (byte) level});
    }

    /**
     * Needs at least six bytes; the config decoders pass eight. Runs from shortcut 5 down to 0, so
     * when an earlier shortcut is applied, the visibility pass in applyChoiceIndexValue already
     * sees the new values of the later ones.
     */
    private boolean applyShortcuts(byte[] values) {
        boolean changed = false;
        for (int index = 5; index >= 0; index--) {
            changed |= applyShortcut((byte) index, values[index]);
        }
        return changed;
    }

    /**
     * Decodes the status block that follows the protocol version in command 0. Offsets: 0 to 4
     * group flags, 5 and 6 volume word with flag bits, 7 mute bits, 8 phase, 9 routing, 10 channel
     * mode, 11 sample rate, 12 and 13 format flags, 14 processing mode, 15 status index, 16
     * display index, 17 and 18 feedback. Each field is read only when the block is long enough.
     */
    private int applyStatus(int packetFlags, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        int result;
        if (applyPowerFlags(1, packetFlags)) {
            result = 13;
        } else {
            result = 0;
        }
        if (length > 0 && applyBalancePacket(1, Arrays.copyOfRange(data, 0, 5))) {
            result = 13;
        }
        if (length >= 7 && applyVolume(Packet.bytesToUnsignedShort(data[5], data[6]), true)) {
            result |= 0x104;
        }
        if (length > 7 && applyModeBits(data[7])) {
            result |= 0x205;
        }
        if (length > 8 && applyPhaseSetting(data[8])) {
            result |= 0x805;
        }
        // A routing change adds 0x407; if it also flips isRoutingActive, the mask becomes 0x687,
        // adding bits 0x80 and 0x200.
        if (length > 9) {
            boolean wasActive = isRoutingActive();
            if (applyRouting(data[9])) {
                int updated = result | 0x407;
                if (wasActive != isRoutingActive()) {
                    result |= 0x687;
                } else {
                    result = updated;
                }
            }
        }
        if (length > 10 && applyChannelMode(data[10])) {
            result |= 5;
        }
        if (length > 11 && applySampleRate(data[11])) {
            result |= 4;
        }
        if (length > 14 && setProcessingMode(data[14])) {
            result |= 4;
        }
        if (length > 15 && setInputIndex(Packet.unsignedByte(data[15]))) {
            result |= 4;
        }
        // Checked after byte 15 even though the format flags sit at 12 and 13, so any block of at
        // least 14 bytes updates them.
        if (length >= 14 && setConfigFlags(Packet.bytesToUnsignedShort(data[12], data[13]))) {
            result |= 4;
        }
        if (length > 16 && setDisplayIndex(Packet.unsignedByte(data[16]))) {
            result |= 4;
        }
        return length >= 19 && applyFeedbackBytes((byte) 63, Arrays.copyOfRange(data, 17, 19)) ? result | 5 : result;
    }

    /**
     * Static accessors let the option helper classes built in the constructor reach private
     * members of a given device.
     */
    public static ValueSettingsItem outLeftOf(ChDevice device) {
        return device.slotOutLeft;
    }

    public static int[] slotIdsOf(ChDevice device) {
        return device.slotIds;
    }

    public static String formatValueOf(ChDevice device, String text, int value) {
        return device.formatValue(text, value);
    }

    public static ValueSettingsItem outRightOf(ChDevice device) {
        return device.slotOutRight;
    }

    public static boolean isFourthSlotOf(ChDevice device, byte value) {
        return device.isFourthSlotType(value);
    }

    public static boolean isEthernetOf(ChDevice device, byte value) {
        return device.isEthernetType(value);
    }

    /**
     * Finds setting among the shortcuts and updates it, then walks the later shortcuts: value 0
     * hides every later one; any other value shows later ones in turn and stops after showing the
     * first whose own value is 0. Example: setting shortcut 2 to 5 while shortcut 3 is 0 shows 3
     * and leaves 4 and 5 as they were.
     */
    private boolean applyChoiceIndexValue(Setting setting, byte value) {
        boolean found = false;
        for (int index = 0; index <= 5; index++) {
            ChoiceSetting choice = shortcutControls[index];
            if (choice != null) {
                if (choice.equals(setting)) {
                    setting.updateFrom(new byte[]{value});
                    found = true;
                } else if (found) {
                    if (value == 0) {
                        choice.setVisible(false);
                    } else {
                        choice.setVisible(true);
                        // Shortcuts after an unassigned one stay hidden
                        if (choice.getValues()[0] == 0) {
                            return found;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Encodes dB as one byte, (dB + 100) * 2 clamped to 1 to 248, with 0 for -100 or below and 248
     * (the byte -8) for 18 or above. Example: -20 dB gives 160, which applyVolume decodes back to
     * 160 / 2 - 100 = -20.
     */
    private void sendVolume(float dB) {
        sendPacket(19, new byte[]{dB <= -100.0F ? (byte) 0
                : dB >= 18.0F ? (byte) -8 : (byte) (int) Math.min(248.0F, Math.max(1.0F, (dB + 100.0F) * 2.0F))});
    }

    /**
     * The listener is read once into a local so a concurrent applyPacket(null) cannot cause a null
     * dereference mid-call; with no listener the packet is dropped.
     */
    private void sendPacket(int packetType, byte[] data) {
        DataListener listener = dataListener;
        if (listener != null) {
            listener.onData(2, this, packetType, data);
        }
    }

    /**
     * Uses the non-short-circuit | so every setVisible and refreshVisible call runs and the result
     * reports whether any visibility changed. Ethernet type 2 shows streaming slot 1 and type 14
     * adds 2, 24, 26 and 27; digital types 3/11, 4/12, 5/13 show slots 3-6, 10-13 and 17-20; USB
     * types 6, 7, 8 show slots 7, 14, 21; analog types 16, 17, 18 show slot pairs 8-9, 15-16,
     * 22-23.
     */
    private boolean refreshControls() {
        boolean changed = usbClassControl.setVisible(hasUsbSlotType((byte) -1)) | usbPowerControl.setVisible(hasUsbSlotType((byte) -1))
                | synchroOutputs[0].setVisible(isFourthSlotType((byte) 15)) | synchroOutputs[1].setVisible(isFourthSlotType((byte) 15))
                | pcmColor.setVisible(hasAnyInputCard()) | colorSecond.setVisible(hasAnyInputCard())
                | colorAnalog.setVisible(hasAnalogCard()) | colorThird.setVisible(hasAnyInputCard())
                | colorFourth.setVisible(hasAnyInputCard()) | colorFifth.setVisible(hasAnyInputCard())
                | volumeStartControl.setVisible(isDacVariable()) | volumeMaxControl.setVisible(isDacVariable())
                | getSlot(0).refreshVisible(false) | getSlot(1).refreshVisible(isEthernetType((byte) 2) || isEthernetType((byte) 14))
                | getSlot(2).refreshVisible(isEthernetType((byte) 14))
                | getSlot(24).refreshVisible(isEthernetType((byte) 14)) | getSlot(26).refreshVisible(isEthernetType((byte) 14))
                | getSlot(27).refreshVisible(isEthernetType((byte) 14))
                | getSlot(3).refreshVisible(hasDigitalSlotType((byte) 3) || hasDigitalSlotType((byte) 11))
                | getSlot(4).refreshVisible(hasDigitalSlotType((byte) 3) || hasDigitalSlotType((byte) 11))
                | getSlot(5).refreshVisible(hasDigitalSlotType((byte) 3) || hasDigitalSlotType((byte) 11))
                | getSlot(6).refreshVisible(hasDigitalSlotType((byte) 3) || hasDigitalSlotType((byte) 11))
                | getSlot(7).refreshVisible(hasUsbSlotType((byte) 6)) | getSlot(8).refreshVisible(hasSlotType((byte) 16))
                | getSlot(9).refreshVisible(hasSlotType((byte) 16))
                | getSlot(10).refreshVisible(hasDigitalSlotType((byte) 4) || hasDigitalSlotType((byte) 12))
                | getSlot(11).refreshVisible(hasDigitalSlotType((byte) 4) || hasDigitalSlotType((byte) 12))
                | getSlot(12).refreshVisible(hasDigitalSlotType((byte) 4) || hasDigitalSlotType((byte) 12))
                | getSlot(13).refreshVisible(hasDigitalSlotType((byte) 4) || hasDigitalSlotType((byte) 12))
                | getSlot(14).refreshVisible(hasUsbSlotType((byte) 7)) | getSlot(15).refreshVisible(hasSlotType((byte) 17))
                | getSlot(16).refreshVisible(hasSlotType((byte) 17))
                | getSlot(17).refreshVisible(hasDigitalSlotType((byte) 5) || hasDigitalSlotType((byte) 13))
                | getSlot(18).refreshVisible(hasDigitalSlotType((byte) 5) || hasDigitalSlotType((byte) 13))
                | getSlot(19).refreshVisible(hasDigitalSlotType((byte) 5) || hasDigitalSlotType((byte) 13))
                | getSlot(20).refreshVisible(hasDigitalSlotType((byte) 5) || hasDigitalSlotType((byte) 13))
                | getSlot(21).refreshVisible(hasUsbSlotType((byte) 8)) | getSlot(22).refreshVisible(hasSlotType((byte) 18))
                | getSlot(23).refreshVisible(hasSlotType((byte) 18));
        boolean clockChanged;
        boolean lastClockChanged;
        // With a synchro card (type 10 or 15), each listed slot shows its clock source while it is
        // enabled; without one, those clock controls are hidden. The digital-card slots after this
        // branch show their clock source whenever enabled, card or not.
        if (isFourthSlotType((byte) -1)) {
            clockChanged = changed | getSlot(1).getControl(1).setVisible(getSlot(1).isEnabled())
                    | getSlot(2).getControl(1).setVisible(getSlot(2).isEnabled())
                    | getSlot(24).getControl(1).setVisible(getSlot(24).isEnabled())
                    | getSlot(26).getControl(1).setVisible(getSlot(26).isEnabled())
                    | getSlot(27).getControl(1).setVisible(getSlot(27).isEnabled())
                    | getSlot(3).getControl(1).setVisible(getSlot(3).isEnabled())
                    | getSlot(7).getControl(1).setVisible(getSlot(7).isEnabled())
                    | getSlot(8).getControl(1).setVisible(getSlot(8).isEnabled())
                    | getSlot(9).getControl(1).setVisible(getSlot(9).isEnabled())
                    | getSlot(10).getControl(1).setVisible(getSlot(10).isEnabled())
                    | getSlot(14).getControl(1).setVisible(getSlot(14).isEnabled())
                    | getSlot(15).getControl(1).setVisible(getSlot(15).isEnabled())
                    | getSlot(16).getControl(1).setVisible(getSlot(16).isEnabled())
                    | getSlot(17).getControl(1).setVisible(getSlot(17).isEnabled())
                    | getSlot(21).getControl(1).setVisible(getSlot(21).isEnabled())
                    | getSlot(22).getControl(1).setVisible(getSlot(22).isEnabled());
            lastClockChanged = getSlot(23).getControl(1).setVisible(getSlot(23).isEnabled());
        } else {
            clockChanged = changed | getSlot(1).getControl(1).setVisible(false) | getSlot(2).getControl(1).setVisible(false)
                    | getSlot(24).getControl(1).setVisible(false) | getSlot(26).getControl(1).setVisible(false)
                    | getSlot(27).getControl(1).setVisible(false) | getSlot(3).getControl(1).setVisible(false)
                    | getSlot(7).getControl(1).setVisible(false) | getSlot(8).getControl(1).setVisible(false)
                    | getSlot(9).getControl(1).setVisible(false) | getSlot(10).getControl(1).setVisible(false)
                    | getSlot(14).getControl(1).setVisible(false) | getSlot(15).getControl(1).setVisible(false)
                    | getSlot(16).getControl(1).setVisible(false) | getSlot(17).getControl(1).setVisible(false)
                    | getSlot(21).getControl(1).setVisible(false) | getSlot(22).getControl(1).setVisible(false);
            lastClockChanged = getSlot(23).getControl(1).setVisible(false);
        }
        boolean result = clockChanged | lastClockChanged
                | getSlot(4).getControl(1).setVisible(getSlot(4).isEnabled())
                | getSlot(5).getControl(1).setVisible(getSlot(5).isEnabled())
                | getSlot(6).getControl(1).setVisible(getSlot(6).isEnabled())
                | getSlot(11).getControl(1).setVisible(getSlot(11).isEnabled())
                | getSlot(12).getControl(1).setVisible(getSlot(12).isEnabled())
                | getSlot(13).getControl(1).setVisible(getSlot(13).isEnabled())
                | getSlot(18).getControl(1).setVisible(getSlot(18).isEnabled())
                | getSlot(19).getControl(1).setVisible(getSlot(19).isEnabled())
                | getSlot(20).getControl(1).setVisible(getSlot(20).isEnabled());
        // Shows each slot's Type control only when the slot is enabled and the DAC is variable;
        // the null check skips id 25, which has no slot.
        for (int index = 1; index <= 27; index++) {
            if (getSlot(index) != null) {
                result |= getSlot(index).getControl(2).setVisible(getSlot(index).isEnabled() && isDacVariable());
            }
        }
        boolean withIp = result | ipSettings.setVisible(isEthernetType((byte) 1));
        // Group-function controls follow role preset 4; the controller and gapless toggles follow
        // the same ethernet types that add the seventh section in getSectionNames.
        return (rolePreset.getValue() == 4
                ? withIp | powerFlags.setVisible(true) | volumeFlags.setVisible(true) | inputFlags.setVisible(true)
                        | phaseFlags.setVisible(true) | roomFunctions.setVisible(true) | groupFunctions.setVisible(true)
                : withIp | powerFlags.setVisible(false) | volumeFlags.setVisible(false) | inputFlags.setVisible(false)
                        | phaseFlags.setVisible(false) | roomFunctions.setVisible(false) | groupFunctions.setVisible(false))
                | controllerToggle.setVisible(isEthernetType((byte) 2) || isEthernetType((byte) 14))
                | gaplessToggle.setVisible(isEthernetType((byte) 2) || isEthernetType((byte) 14));
    }

    /**
     * With resetDeadline false the version-file deadline survives, which clearState and
     * resetProgress rely on. mediaState is not reset here.
     */
    private void resetUpdateState(boolean resetDeadline) {
        firmwareState = app.state.Device2.FirmwareState.FW_SM_IDLE;
        highestCheckState = checkState = app.state.Device2.CheckState.IDLE;
        checkTime = new Date();
        if (resetDeadline) {
            deadline = new Date();
        }
        app.state.Device2.MediaState noResponse = app.state.Device2.MediaState.NO_RESPONSE;
        fileState = noResponse;
        timeState = noResponse;
        discState = noResponse;
        statusState = noResponse;
        elapsed = 0L;
    }

    /**
     * Reads the 11 card bytes from a config block: 0 ethernet, 1 to 3 option cards, 4 synchro, 5
     * and 6 outputs, 7-8 left id, 9-10 right id. An output's id is only refreshed when that
     * output's type byte changed; the left id is cleared to 0 first when too short.
     */
    private boolean applySlotFlags(byte[] values) {
        int length = values.length;
        boolean changed;
        if (length > 0) {
            changed = slotEthernet.setValue(values[0]);
        } else {
            changed = false;
        }
        int index = 1;
        if (length > 1) {
            changed |= slotOption3.setValue(values[1]);
        }
        if (length > 2) {
            changed |= slotOption2.setValue(values[2]);
        }
        if (length > 3) {
            changed |= slotOption1.setValue(values[3]);
        }
        if (length > 4) {
            changed |= slotSynchro.setValue(values[4]);
        }
        if (length > 5 && slotOutLeft.setValue(values[5])) {
            int[] ids = slotIds;
            ids[0] = 0;
            if (length > 8) {
                ids[0] = Packet.bytesToUnsignedShort(values[7], values[8]);
            }
            changed = true;
        }
        if (length > 6 && slotOutRight.setValue(values[6])) {
            if (length > 10) {
                slotIds[1] = Packet.bytesToUnsignedShort(values[9], values[10]);
            }
            changed = true;
        }
        // Option card types 3 to 5 are stored as -3 after being read, and that rewrite also counts
        // as a change.
        for (; index <= 3; index++) {
            byte type = outputSlots[index].getValue();
            if (type >= 3 && type <= 5) {
                changed = outputSlots[index].setValue((byte) -3) | changed;
            }
        }
        return changed;
    }

    /**
     * Id 3 is the normal slider and 4 the dimmed one; any other id returns false. A maxValue of at
     * least 1 resets the range to 1..max first; -1 keeps the range. Example: max 15, value 12
     * gives range 1 to 15, then value 12.
     */
    private boolean applyBrightness(byte id, int value, int maxValue) {
        if (id != 3) {
            if (id != 4) {
                return false;
            }
            if (maxValue >= 1) {
                dimmedBrightness.setRange(1, maxValue, maxValue);
            }
            return dimmedBrightness.setValue(value);
        }
        if (maxValue >= 1) {
            normalBrightness.setRange(1, maxValue, maxValue);
        }
        return normalBrightness.setValue(value);
    }

    /**
     * Only protocol versions up to 259 have a network block builder; newer ones return null.
     */
    private byte[] buildPacket(int target, int field, byte[] payload) {
        if (protocolVersion <= 259) {
            return buildNetworkPayload(target, field, payload);
        }
        return null;
    }

    /**
     * Routes a color record to one of the six color settings by index 0 to 5; a full copy of the
     * record is passed on. For indexes 0 to 2 the fifth byte, when present, is also passed to
     * applyBrightness with that same index.
     */
    private boolean applyDataByType(byte id, byte[] data) {
        int length = data.length;
        if (id != 0) {
            if (id != 1) {
                if (id != 2) {
                    if (id != 3) {
                        if (id != 4) {
                            if (id != 5) {
                                return false;
                            }
                            return colorFifth.updateFrom(Arrays.copyOfRange(data, 0, length));
                        }
                        return colorFourth.updateFrom(Arrays.copyOfRange(data, 0, length));
                    }
                    return colorThird.updateFrom(Arrays.copyOfRange(data, 0, length));
                }
                boolean changed = colorAnalog.updateFrom(Arrays.copyOfRange(data, 0, length));
                if (length > 4) {
                    return applyBrightness(id, data[4], -1) | changed;
                }
                return changed;
            }
            boolean changed = colorSecond.updateFrom(Arrays.copyOfRange(data, 0, length));
            if (length > 4) {
                return applyBrightness(id, data[4], -1) | changed;
            }
            return changed;
        }
        boolean changed = pcmColor.updateFrom(Arrays.copyOfRange(data, 0, length));
        if (length > 4) {
            return applyBrightness(id, data[4], -1) | changed;
        }
        return changed;
    }

    /**
     * Rebuilds the full network block sent for command 80, using payload for the field being
     * edited and current settings for every other field. Byte order: room, role, power (64 or 0),
     * volume and input nibbles, phase nibble, six zero bytes, IP settings, extra choice, 13-byte
     * nickname, power-off choice; with one-byte values that is 27 bytes, matching offsets 0 to 26
     * of applyNetworkSettings.
     */
    private byte[] buildNetworkPayload(int target, int field, byte[] payload) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (field == 0) {
                stream.write(payload);
            } else {
                stream.write(roomControl.getValues());
            }
            if (field == 1) {
                stream.write(payload);
            } else {
                stream.write(rolePreset.getValues());
            }
            // Field numbers for flag edits are built from two address bytes: (2,1) is the power
            // flag and (3,0), (3,1), (3,2) are volume, input and phase. For those edits payload[0]
            // is the selected value and payload[1] the flag.
            stream.write((field == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? payload[1] != 0 : powerFlags.getFlag(target))
                    ? (int) (byte) 64 : 0);
            byte volumeByte;
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
                volumeByte = payload[0];
                if (payload[1] != 0) {
                    volumeByte |= 8;
                }
            } else {
                volumeByte = volumeFlags.getSelectedByte();
                if (volumeFlags.getFlag(target)) {
                    volumeByte |= 8;
                }
            }
            byte inputByte;
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 1)) {
                inputByte = payload[0];
                if (payload[1] != 0) {
                    inputByte |= 8;
                }
            } else {
                inputByte = inputFlags.getSelectedByte();
                if (inputFlags.getFlag(target)) {
                    inputByte |= 8;
                }
            }
            byte phaseByte;
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 2)) {
                phaseByte = payload[0];
                if (payload[1] != 0) {
                    phaseByte = (byte) (phaseByte | 8);
                }
            } else {
                phaseByte = phaseFlags.getSelectedByte();
                if (phaseFlags.getFlag(target)) {
                    phaseByte = (byte) (phaseByte | 8);
                }
            }
            stream.write(volumeByte << 4 | inputByte);
            stream.write(phaseByte << 4);
            // Six zero bytes fill offsets 5 to 10, which the incoming side reads as part of the
            // group-flag range.
            for (int index = 0; index < 6; index++) {
                stream.write(0);
            }
            if (field == 4) {
                stream.write(payload);
            } else {
                stream.write(ipSettings.getValues());
            }
            if (field == 5) {
                stream.write(payload);
            } else {
                stream.write(extraControl.getValues());
            }
            byte[] nickname;
            if (field == 6) {
                nickname = payload;
            } else {
                nickname = nicknameControl.getValues();
            }
            // A null nickname becomes empty; the copy pads with zeros or cuts to 13 bytes, and
            // byte 12 is forced to 0 so the field always ends in NUL.
            byte[] padded = Arrays.copyOf(nickname == null ? "".getBytes() : nickname, 13);
            padded[12] = 0;
            stream.write(padded);
            if (field == 7) {
                stream.write(payload);
            } else {
                stream.write(powerOffCommand.getValues());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toByteArray();
    }

    /**
     * Builds the seven settings groups in section order; getSection filters each for visible
     * items. Section 2 holds whole Setting arrays (header followed by controls) per slot, and
     * section 6 holds the controller toggle plus a null entry that getSection skips.
     */
    private Object[][] buildControlGroups() {
        Object[][] groups = new Object[7][];
        groups[0] = new Object[]{muteControl, phaseControl, channelModeControl, feedbackControl, volumeStartControl,
                volumeMaxControl, usbClassControl, usbPowerControl, synchroOutputs[0], synchroOutputs[1], dacLevelControl};
        groups[1] = new Object[]{displayModeControl, blankToggle, brightnessGroup, normalBrightness, dimmedBrightness,
                colorsGroup, colorAnalog, pcmColor, colorThird, colorFourth, colorFifth, colorSecond};
        groups[2] = new Object[]{getSlot(1).getSettings(), getSlot(2).getSettings(), getSlot(24).getSettings(),
                getSlot(26).getSettings(), getSlot(27).getSettings(), getSlot(3).getSettings(), getSlot(4).getSettings(),
                getSlot(5).getSettings(), getSlot(6).getSettings(), getSlot(7).getSettings(), getSlot(8).getSettings(),
                getSlot(9).getSettings(), getSlot(10).getSettings(), getSlot(11).getSettings(), getSlot(12).getSettings(),
                getSlot(13).getSettings(), getSlot(14).getSettings(), getSlot(15).getSettings(), getSlot(16).getSettings(),
                getSlot(17).getSettings(), getSlot(18).getSettings(), getSlot(19).getSettings(), getSlot(20).getSettings(),
                getSlot(21).getSettings(), getSlot(22).getSettings(), getSlot(23).getSettings()};
        groups[3] = new Object[]{shortcutControls[0], shortcutControls[1], shortcutControls[2], shortcutControls[3],
                shortcutControls[4], shortcutControls[5]};
        groups[4] = new Object[]{firmwareVersionControl, updaterToggle, slotEthernet, slotOption1, slotOption2, slotOption3,
                slotSynchro, slotOutLeft, slotOutRight};
        groups[5] = new Object[]{addressControl, address, ipSettings, nicknameControl, rolePreset, roomControl, extraControl,
                powerOffCommand, roomFunctions, powerFlags, groupFunctions, volumeFlags, inputFlags, phaseFlags};
        groups[6] = new Object[]{controllerToggle, null};
        return groups;
    }

    /**
     * The seventh section is listed only for ethernet types 2 or 14; getSectionCount and
     * getChildren use this array's length, so group 6 is reached only then.
     */
    private String[] getSectionNames() {
        if (!isEthernetType((byte) 2) && !isEthernetType((byte) 14)) {
            return new String[]{"Audio", "Display", "Inputs", "Shortcuts", "Installed options", "Network"};
        }
        return new String[]{"Audio", "Display", "Inputs", "Shortcuts", "Installed options", "Network", ""};
    }

    /**
     * Returns 1 or 0 so callers can OR it into a change mask. Only modes 2 and 3 are remembered
     * for restoreDisplayMode.
     */
    private int applyGroupMode(byte mode) {
        if (displayModeControl.selectValue(mode)) {
            if (mode == 2 || mode == 3) {
                lastDisplayMode = mode;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Checks option positions 1 to 3; -1 matches any analog card type 16, 17 or 18.
     */
    private boolean hasSlotType(byte slotType) {
        for (int index = 1; index <= 3; index++) {
            byte type = outputSlots[index].getValue();
            if (type == slotType) {
                return true;
            }
            if (slotType == -1 && (type == 16 || type == 17 || type == 18)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts 0 to 65535; an equal code returns false without touching the item. A new code
     * replaces the item's values with a single pair (code, 0).
     */
    private boolean updateFirmwareVersion(int versionCode) {
        if (versionCode >= 0 && versionCode <= 65535) {
            if (firmwareVersionControl.getSelectedObject() != null
                    && ((Integer) firmwareVersionControl.getSelectedObject()).intValue() == versionCode) {
                return false;
            }
            List list = new ArrayList<>();
            list.add(new Pair(Integer.valueOf(versionCode), Byte.valueOf((byte) 0)));
            firmwareVersionControl.setValues(list);
            return true;
        }
        return false;
    }

    /**
     * -1 matches any of ethernet types 1, 2 or 14.
     */
    private boolean isEthernetType(byte slotType) {
        byte type = slotEthernet.getValue();
        if (type == slotType) {
            return true;
        }
        return slotType == -1 && (type == 1 || type == 2 || type == 14);
    }

    @Override
    public boolean isActive() {
        int state = connectionState;
        return state == 1 || state == 2;
    }

    @Override
    public boolean hasFlagSet() {
        return (flags & 1) != 0;
    }

    /**
     * True only when the selected slot is enabled, its Type is 2, the DAC is not bypassed and
     * remote control is off; getBalance and the routing change masks depend on this.
     */
    public final boolean isRoutingActive() {
        InputSlot slot = selectedInput;
        if (slot == null) {
            return false;
        }
        if (!slot.isEnabled()) {
            return false;
        }
        ChoiceSetting type = (ChoiceSetting) selectedInput.getControl(2);
        if (type == null) {
            return false;
        }
        if (type.getValue() != 2) {
            return false;
        }
        if (isDacBypassed()) {
            return false;
        }
        return !remoteControlActive;
    }

    /**
     * Legacy slot list: each record starts with a length byte (at least 4) followed by slot id,
     * routing value, slot value and clock level. The first loop walks |count| records and rejects
     * the list unless the lengths add up exactly. Example: count 2 with records
     * [4,5,2,0,1][4,6,2,0,2] ends at 10 and is accepted. Length bytes are signed, so a record over
     * 127 bytes is rejected.
     */
    public final boolean applyGroupPacket(int count, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        int end = 0;
        for (int step = 0; step < Math.abs(count); step++) {
            if (length > end) {
                if (data[end] < 4) {
                    return false;
                }
                end += data[end] + 1;
            }
        }
        if (length != end) {
            return false;
        }
        List remaining = new ArrayList<>(inputSlots.keySet());
        boolean changed = false;
        for (int offset = 0; offset < end; offset += data[offset] + 1) {
            byte slotId = data[offset + 1];
            if (slotId >= 1 && slotId <= 27) {
                remaining.remove(Integer.valueOf(slotId));
                changed = changed | getSlot(slotId).setVisibleAll(true) | applyRoutingValue(slotId, data[offset + 2])
                        | applySlotValue(slotId, data[offset + 3]) | applyRoutingLevel(slotId, data[offset + 4]);
            }
        }
        // A non-negative count means the list is complete, so slots it did not mention are
        // unchecked; a negative count leaves them alone.
        if (count >= 0) {
            for (int index = 0; index < remaining.size(); index++) {
                changed |= getSlot((Integer) remaining.get(index)).updateVisibility(false);
            }
        }
        return changed;
    }

    @Override
    public void onResume() {
        // Command 17 carries a one-byte code: onResume sends 2, onPause 1, onDisconnect 0 and
        // onStop 3.
        sendPacket(17, new byte[]{2});
    }

    @Override
    public void onPause() {
        sendPacket(17, new byte[]{1});
    }

    /**
     * Null when the channel mode control is hidden; otherwise whether it is 1.
     */
    public Boolean isChannelVisible() {
        if (isChannelModeAvailable()) {
            return channelModeControl.getValue() == 1;
        }
        return null;
    }

    @Override
    public void setMuted(boolean suspended) {
        this.suspended = suspended;
    }

    @Override
    public synchronized long getWriteOffset() {
        return elapsed;
    }

    public boolean isChannelModeAvailable() {
        return channelModeControl.isVisible();
    }

    @Override
    public synchronized void setEventTime(long time) {
        checkTime = new Date(time);
    }

    @Override
    public String getDisplayName() {
        return (String) addressControl.getSelectedObject();
    }

    /**
     * Standby always reports FALSE; otherwise mode 0 gives null (unknown), 2 TRUE and 1 FALSE.
     */
    public Boolean getProcessingState() {
        if (standbyFlag) {
            return Boolean.FALSE;
        }
        int mode = processingMode;
        if (mode == 0) {
            return null;
        }
        if (mode == 2) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns whether the device was connected. Flags go back to their sentinel so the next
     * command 0 starts clean; the version-file deadline is kept.
     */
    @Override
    public boolean clearState() {
        boolean changed = connectionState != 0;
        connectionState = 0;
        flags = Integer.MIN_VALUE;
        lastTarget = -1;
        paused = false;
        suspended = false;
        UpnpManager manager = upnpClient;
        if (manager != null) {
            manager.disconnect();
            upnpClient.setDevice(null);
        }
        resetUpdateState(false);
        return changed;
    }

    /**
     * Sends file-service subtype 1: the subtype byte, a create flag, the path in the platform's
     * default charset and a NUL. timeState is set to NO_RESPONSE first so getListResult shows a
     * pending state until parseMessage decodes the reply.
     */
    @Override
    public synchronized void listFile(String path, boolean create) {
        timeState = app.state.Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(1);
            stream.write(create ? 1 : 0);
            stream.write(path.getBytes());
            stream.write(0);
            sendPacket(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isDisplayMode(byte mode) {
        return getDisplayMode() == mode;
    }

    @Override
    public synchronized void resetProgress() {
        resetUpdateState(false);
    }

    @Override
    public synchronized void setUpgraderEnabled(boolean enabled) {
        updaterToggle.selectValue(enabled ? (byte) 1 : (byte) 0);
    }

    public Boolean isFeedbackDisabled() {
        return feedbackControl.getValue() == 0;
    }

    @Override
    public boolean refreshTimestamp() {
        lastActivity = new Date();
        return true;
    }

    @Override
    public boolean isFlagged() {
        // Only meaningful once ready; it reports power flag 0 for target 1.
        if (isReady()) {
            return powerFlags.getFlag(1);
        }
        return false;
    }

    public boolean isStandby() {
        return standbyFlag;
    }

    @Override
    public void applyPacket(DataListener listener) {
        dataListener = listener;
    }

    /**
     * True when the device is ready or reported a firmware code, and either input flag 0 for
     * target 1 is set or the routing byte's bit 6 is clear.
     */
    @Override
    public boolean isMuted() {
        if (isReady() || firmwareVersionControl.getSelectedObject() != null) {
            if (inputFlags.getFlag(1)) {
                return true;
            }
            if (!selectedFlag) {
                return true;
            }
        }
        return false;
    }

    public boolean isMuteHeld() {
        return muteFlag;
    }

    @Override
    public void setInvertedPhase(boolean inverted) {
        sendPhase(inverted);
    }

    @Override
    public Boolean getInvertedPhase() {
        return phaseControl.getValue() == 1;
    }

    public boolean isPhaseHeld() {
        return phaseFlag;
    }

    /**
     * Lists enabled slots that have a name in map insertion order, marking the selected one. It
     * returns null rather than an empty list when none qualify.
     */
    @Override
    public List getSourceOptions() {
        List list = null;
        for (InputSlot slot : (Collection<InputSlot>) inputSlots.values()) {
            if (slot.isEnabled()) {
                String name = getSlotName(slot);
                if (name != null) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(new Option(slot.getIndex(), name, slot == selectedInput));
                }
            }
        }
        return list;
    }

    @Override
    public boolean isMarked() {
        return linked;
    }

    public boolean hasProtocolError() {
        return (flags & 2) != 0;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) address.getSelectedObject();
    }

    @Override
    public void onDisconnect() {
        sendPacket(17, new byte[]{0});
    }

    public boolean isRoutingSelected() {
        InputSlot slot = selectedInput;
        if (slot == null) {
            return false;
        }
        if (!slot.isEnabled()) {
            return false;
        }
        if (selectedInput.getControl(2) == null) {
            return false;
        }
        return selectedFlag;
    }

    /**
     * Appends the fixed version-file name to the test or the normal base address.
     */
    @Override
    public synchronized String getLatestVersionLink(app.state.Device2.ServerKind channel) {
        return (channel == app.state.Device2.ServerKind.TEST ? testFirmwareBaseUrl : firmwareBaseUrl).concat(getVersionFileName());
    }

    @Override
    public void setMarked(boolean linked) {
        this.linked = linked;
    }

    /**
     * True when the selected slot is enabled and is slot 1, the first streaming slot.
     */
    public boolean isStreamingSelected() {
        InputSlot slot = selectedInput;
        if (slot == null) {
            return false;
        }
        if (!slot.isEnabled()) {
            return false;
        }
        return selectedInput.getIndex() == 1;
    }

    /**
     * Returns null when the packet is dropped; otherwise a pair of change mask and delay in ms (-1
     * for none). Callers read the mask bits; bits 0 and 1 together trigger refreshControls once
     * the device is ready.
     */
    @Override
    public Pair parseMessage(Packet packet, int source) {
        if (packet == null) {
            return null;
        }
        int command = packet.getCmd();
        byte[] payload = packet.getPayload();
        int length;
        if (payload != null) {
            length = payload.length;
        } else {
            length = 0;
        }
        // Missing payload bytes read as 0, so short payloads must still be guarded by the length
        // checks below.
        byte byte0 = length > 0 ? payload[0] : 0;
        byte byte1 = length > 1 ? payload[1] : 0;
        byte byte2 = length > 2 ? payload[2] : 0;
        // Until a hello has moved the device to state 1 or 2 and a status block has set flag bit
        // 0, every command other than 0 is ignored.
        if (command != 0) {
            if (!isActive()) {
                return null;
            }
            if ((flags & 1) == 0) {
                return null;
            }
        } else if (flags == Integer.MIN_VALUE) {
            flags = 0;
        }
        // Source 1 is a second link; commands 88, 2, 3, 19, 21 and 22, and subtype 1 of command
        // 17, are ignored when they come from it.
        boolean secondarySource = source == 1;
        int delay = -1;
        int result = 0;
        switch (command) {
            case 0: {
                // Compares target bytes modulo 256: a difference above 127 means an older packet.
                // Example: last 250, new 3 gives (3 - 250) & 0xff = 9, accepted; last 5, new 250
                // gives 245, dropped.
                if (lastTarget != -1 && (packet.getTarget() - lastTarget & 0xff) > 127) {
                    return null;
                }
                lastTarget = packet.getTarget();
                result = setAddress(packet.getAddress()) ? 1 : 0;
                roomControl.selectValue((byte) packet.getSequence());
                if (setInputFs(length >= 2 ? Packet.bytesToUnsignedShort(payload[0], payload[1]) : -1)) {
                    refreshOptions(Device2.ConfigMode.STATUS);
                }
                // Status blocks are only decoded for protocol versions up to 259; a newer version
                // clears bit 0, so the other commands are ignored afterwards.
                if (protocolVersion <= 259) {
                    if (packet.getPatch() != 32) {
                        flags |= 2;
                    }
                    if (length > 2) {
                        byte[] status = Arrays.copyOfRange(payload, 2, length);
                        result |= applyStatus(packet.getFlags(), status);
                        flags |= 1;
                    }
                } else {
                    flags &= ~1;
                }
                // The first hello moves state 0 to 1 with a 500 ms delay and replaces the mask
                // with 96 (status decoded) or 32. In state 1, a hello with a status block replaces
                // the mask with 64. lastRequest is cleared so onUpdate can request the config at
                // once.
                int state = connectionState;
                if (state == 0) {
                    lastRequest = null;
                    connectionState = 1;
                    if ((flags & 1) != 0) {
                        result = 96;
                    } else {
                        result = 32;
                    }
                    delay = 500;
                } else if (state == 1 && (flags & 1) != 0) {
                    result = 64;
                }
                break;
            }
            case 48:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                }
                return null;
            // Byte 0 value 1 addresses a synchro output, byte 1 choosing 77 for output 0 and 93
            // for output 1; value 4 with byte 1 of 13 sets the DAC level. Byte 2 carries the
            // value.
            case 60:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && (byte0 != 1 ? byte0 == 4 && length > 2 && byte1 == 13 && applyRoomBit(byte2)
                        : length > 2 && (byte1 == 77 ? applySynchroSetting((byte) 0, byte2)
                                : byte1 == 93 && applySynchroSetting((byte) 1, byte2)))) {
                    result = 1;
                }
                break;
            case 80:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0) {
                    result = applyNetworkPacket(0, Arrays.copyOfRange(payload, 0, length));
                }
                break;
            // File-service replies. This block locks the object, as the matching getters do, so a
            // getter never sees half-decoded fields. Byte 0 selects the reply: 0 version info, 1
            // listing, 2 delete, 3 write, 4 media.
            case 88:
                if (!secondarySource) {
                    if (packet.getPatch() != 32) {
                        flags |= 2;
                    } else if (length > 0) {
                        synchronized (this) {
                        String defaultVersion = "0";
                        if (byte0 == 0) {
                            fileState = app.state.Device2.MediaState.NO_RESPONSE;
                            fileSize = 0L;
                            firmwareVersion = null;
                            bootVersion = null;
                            optionList = null;
                            int remaining = length - 1;
                            if (remaining > 5) {
                                // The reply body after the subtype byte is read little-endian; the
                                // state byte maps 0 to NOT_READY, 1 to OK, 2 to NO_MEDIA and
                                // anything else to ERROR.
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                byte state = buffer.get();
                                if (state != 0) {
                                    if (state != 1) {
                                        if (state != 2) {
                                            fileState = app.state.Device2.MediaState.ERROR;
                                        } else {
                                            fileState = app.state.Device2.MediaState.NO_MEDIA;
                                        }
                                    } else {
                                        fileState = app.state.Device2.MediaState.OK;
                                    }
                                } else {
                                    fileState = app.state.Device2.MediaState.NOT_READY;
                                }
                                // + binds tighter than <<, so the size is (unsigned byte + 1) *
                                // 16. Example: byte 15 gives 256, byte 255 gives 4096.
                                fileSize = Packet.unsignedByte(buffer.get()) + 1 << 4;
                                StringBuilder versionText = new StringBuilder();
                                // Three NUL-terminated strings follow: firmware version, boot
                                // version and a comma-separated list. Each byte is cast straight
                                // to a char, and an empty version string becomes "0".
                                while (buffer.hasRemaining()) {
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    versionText.append(character);
                                }
                                firmwareVersion = new Version(versionText.length() > 0 ? versionText.toString() : "0");
                                StringBuilder bootText = new StringBuilder();
                                while (buffer.hasRemaining()) {
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    bootText.append(character);
                                }
                                bootVersion = new Version(bootText.length() > 0 ? bootText.toString() : defaultVersion);
                                StringBuilder optionsText = new StringBuilder();
                                while (buffer.hasRemaining()) {
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    optionsText.append(character);
                                }
                                optionList = new ArrayList<>();
                                if (optionsText.length() > 0) {
                                    // The pattern ",+" treats runs of commas as one separator.
                                    // When the stored firmware code is 256, an empty entry is put
                                    // at the front.
                                    optionList.addAll(Arrays.asList(optionsText.toString().split(",+")));
                                    if (firmwareVersionControl.getSelectedObject() != null
                                            && ((Integer) firmwareVersionControl.getSelectedObject()).intValue() == 256) {
                                        optionList.add(0, "");
                                    }
                                }
                            }
                        } else if (byte0 == 1) {
                            timeState = app.state.Device2.MediaState.NO_RESPONSE;
                            timeValue = 0;
                            timeCode = 0;
                            timeLabel = null;
                            int remaining = length - 1;
                            // Needs more than 7 body bytes: a 4-byte value, a 2-byte code and
                            // text. A negative value reports an error by code (0 NOT_READY, 2
                            // NO_MEDIA, else ERROR) and both numbers are zeroed.
                            if (remaining > 7) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                timeValue = buffer.getInt();
                                timeCode = Short.toUnsignedInt(buffer.getShort());
                                timeLabel = null;
                                while (buffer.hasRemaining()) {
                                    if (timeLabel == null) {
                                        timeLabel = "";
                                    }
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    timeLabel = timeLabel + character;
                                }
                                if (timeValue < 0) {
                                    int code = timeCode;
                                    if (code != 0) {
                                        if (code != 2) {
                                            timeState = app.state.Device2.MediaState.ERROR;
                                        } else {
                                            timeState = app.state.Device2.MediaState.NO_MEDIA;
                                        }
                                    } else {
                                        timeState = app.state.Device2.MediaState.NOT_READY;
                                    }
                                    timeValue = 0;
                                    timeCode = 0;
                                } else {
                                    timeState = app.state.Device2.MediaState.OK;
                                }
                            } else {
                                timeState = app.state.Device2.MediaState.NOT_READY;
                            }
                        } else if (byte0 == 2) {
                            statusState = app.state.Device2.MediaState.NO_RESPONSE;
                            statusNumber = -1;
                            statusText = null;
                            int remaining = length - 1;
                            // Body: state byte, unsigned 16-bit number, status text, then a
                            // version string that becomes bootVersion, "0" when empty or missing.
                            if (remaining > 5) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                byte state = buffer.get();
                                if (state == 0) {
                                    statusState = app.state.Device2.MediaState.NOT_READY;
                                } else if (state == 1) {
                                    statusState = app.state.Device2.MediaState.OK;
                                } else if (state == 2) {
                                    statusState = app.state.Device2.MediaState.NO_MEDIA;
                                } else {
                                    statusState = app.state.Device2.MediaState.ERROR;
                                }
                                statusNumber = Short.toUnsignedInt(buffer.getShort());
                                statusText = null;
                                while (buffer.hasRemaining()) {
                                    if (statusText == null) {
                                        statusText = "";
                                    }
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    statusText = statusText + character;
                                }
                                String version = null;
                                while (buffer.hasRemaining()) {
                                    if (version == null) {
                                        version = "";
                                    }
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    version = version + character;
                                }
                                bootVersion = new Version(version != null && !version.isEmpty() ? version : defaultVersion);
                            }
                        } else if (byte0 == 3) {
                            discState = app.state.Device2.MediaState.NO_RESPONSE;
                            discNumber = 0;
                            discType = 0;
                            discLabel = null;
                            int remaining = length - 1;
                            // A negative position reports an error by type: 0 NOT_READY, 2
                            // NO_MEDIA, 4 WRITE_APPEND_ERROR with position rewritten as -number -
                            // 1 (example: -5 becomes 4), anything else ERROR. The type is then
                            // zeroed.
                            if (remaining > 7) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                discNumber = buffer.getInt();
                                discType = Short.toUnsignedInt(buffer.getShort());
                                discLabel = null;
                                while (buffer.hasRemaining()) {
                                    if (discLabel == null) {
                                        discLabel = "";
                                    }
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    discLabel = discLabel + character;
                                }
                                int number = discNumber;
                                if (number < 0) {
                                    int type = discType;
                                    if (type != 0) {
                                        if (type != 2) {
                                            if (type != 4) {
                                                discState = app.state.Device2.MediaState.ERROR;
                                                discNumber = 0;
                                            } else {
                                                discState = app.state.Device2.MediaState.WRITE_APPEND_ERROR;
                                                discNumber = -number - 1;
                                            }
                                        } else {
                                            discState = app.state.Device2.MediaState.NO_MEDIA;
                                            discNumber = 0;
                                        }
                                    } else {
                                        discState = app.state.Device2.MediaState.NOT_READY;
                                        discNumber = 0;
                                    }
                                    discType = 0;
                                } else {
                                    discState = app.state.Device2.MediaState.OK;
                                }
                            } else {
                                discState = app.state.Device2.MediaState.NOT_READY;
                            }
                        } else if (byte0 == 4) {
                            mediaState = app.state.Device2.MediaState.NO_RESPONSE;
                            mediaName = null;
                            mediaPath = null;
                            int remaining = length - 1;
                            // Body: state byte followed by a NUL-terminated name.
                            if (remaining > 5) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                byte state = buffer.get();
                                if (state == 0) {
                                    mediaState = app.state.Device2.MediaState.NOT_READY;
                                } else if (state == 1) {
                                    mediaState = app.state.Device2.MediaState.OK;
                                } else if (state == 2) {
                                    mediaState = app.state.Device2.MediaState.NO_MEDIA;
                                } else {
                                    mediaState = app.state.Device2.MediaState.ERROR;
                                }
                                mediaName = null;
                                while (buffer.hasRemaining()) {
                                    if (mediaName == null) {
                                        mediaName = "";
                                    }
                                    char character = (char) buffer.get();
                                    if (character == '\0') {
                                        break;
                                    }
                                    mediaName = mediaName + character;
                                }
                            }
                        }
                        }
                    }
                }
                break;
            // Legacy configuration: a patch other than 32 is flagged but the block is still
            // decoded. Integer.MIN_VALUE means the block was rejected, and the payload is logged.
            case 2:
                if (!secondarySource) {
                    if (packet.getPatch() != 32) {
                        flags |= 2;
                    }
                    int parsed = applyLegacyConfigPacket(packet.getPatch(), payload);
                    if (parsed != Integer.MIN_VALUE) {
                        result = parsed;
                        break;
                    }
                    Log.i(logTag, Arrays.toString(payload));
                }
                break;
            // Only a patch above 32 is flagged here, because applyConfigData accepts longer blocks
            // for such patches. The first accepted config while in state 1 moves the device to
            // ready and adds bits 0x23 to the mask.
            case 3:
                if (!secondarySource) {
                    if (packet.getPatch() > 32) {
                        flags |= 2;
                    }
                    int parsed = applyConfigPacket(packet.getPatch(), payload);
                    if (parsed != Integer.MIN_VALUE) {
                        if (connectionState == 1) {
                            connectionState = 2;
                            result = parsed | 0x23;
                        } else {
                            result = parsed;
                        }
                        break;
                    }
                    Log.i(logTag, Arrays.toString(payload));
                }
                break;
            case 30:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyBalance(byte0)) {
                    result = 1;
                }
                break;
            case 31:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyChannelMode(byte0)) {
                    result = 5;
                }
                break;
            // Byte 0 is the shortcut index and byte 1 its value.
            case 96:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 1 && applyShortcut(byte0, byte1)) {
                    result = 3;
                }
                break;
            // A card-type change also rebuilds the option lists; 1671 is the same full-change mask
            // the config decoder uses for slot changes.
            case 97:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applySlotFlags(Arrays.copyOfRange(payload, 0, length))) {
                    refreshOptions(Device2.ConfigMode.CONFIG);
                    result = 1671;
                }
                break;
            case 17:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                    break;
                }
                // Subtype 2 always resets the connection; subtype 1 does so only from the primary
                // link. The mask is 32 only when the device had been connected.
                if (length > 0 && (byte0 != 1 || !secondarySource) && (byte0 == 2 || byte0 == 1) && clearState()) {
                    result = 32;
                }
                break;
            case 18:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                    break;
                }
                if (length > 0 && applyModeBits(byte0)) {
                    result = 517;
                }
                break;
            // Two bytes form a 16-bit word and one byte is read unsigned. withFlags is false, so
            // bits 14 and 15 do not touch remoteControlActive or phaseInverted.
            case 19: {
                if (secondarySource) {
                    break;
                }
                if (packet.getPatch() != 32) {
                    flags |= 2;
                    break;
                }
                Integer volume;
                if (length > 1) {
                    volume = Packet.bytesToUnsignedShort(byte0, byte1);
                } else if (length > 0) {
                    volume = Packet.unsignedByte(byte0);
                } else {
                    volume = null;
                }
                if (volume != null && applyVolume(volume, false)) {
                    result = 260;
                }
                break;
            }
            case 21:
                if (secondarySource) {
                    break;
                }
                if (packet.getPatch() != 32) {
                    flags |= 2;
                    break;
                }
                if (length > 0) {
                    boolean wasActive = isRoutingActive();
                    if (applyRouting(byte0)) {
                        result = wasActive != isRoutingActive() ? 1159 : 1031;
                    }
                }
                break;
            // Byte 0 is the slot id and byte 1 the field: 0 routing value, 1 name text, 2 slot
            // value, 5 clock choice. Other fields end the case without change.
            case 22:
                if (secondarySource) {
                    break;
                }
                if (packet.getPatch() != 32) {
                    flags |= 2;
                    break;
                }
                if (length > 2) {
                    if (byte1 != -1) {
                        if (byte1 == 0) {
                            boolean wasActive = isRoutingActive();
                            if (applyRoutingValue(byte0, byte2)) {
                                result = wasActive != isRoutingActive() ? 1159 : 1031;
                            }
                            break;
                        }
                        if (byte1 == 1) {
                            if (applyRoutingText(byte0, Arrays.copyOfRange(payload, 2, length))) {
                                result = 1029;
                            }
                            break;
                        }
                        if (byte1 == 2) {
                            if (applySlotValue(byte0, byte2)) {
                                result = 5;
                            }
                            break;
                        }
                        if (byte1 != 5) {
                            break;
                        }
                        result = applyRoutingLevel(byte0, byte2) ? 5 : 0;
                    }
                    // The slot list is called with count -1, which walks exactly one record and
                    // leaves unlisted slots untouched.
                    boolean wasActive = isRoutingActive();
                    if (applySlotList(-1, Arrays.copyOfRange(payload, 2, length))) {
                        if (wasActive != isRoutingActive()) {
                            result = 3207;
                        } else {
                            result = 3079;
                        }
                    }
                }
                break;
            case 23:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                    break;
                }
                if (length > 0 && applyPhaseSetting(byte0)) {
                    result = 2053;
                }
                break;
            case 43:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyVolumeStart(byte0)) {
                    result = 1;
                }
                break;
            case 44:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyVolumeMax(byte0)) {
                    result = 1;
                }
                break;
            case 45:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyUsbClass(byte0)) {
                    result = 1;
                }
                break;
            case 46:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyUsbPower(byte0)) {
                    result = 1;
                }
                break;
            case 64:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0) {
                    result = applyGroupMode(byte0);
                }
                break;
            case 65:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyBlank(byte0)) {
                    result = 1;
                }
                break;
            // Byte 0 is the slider id (3 normal, 4 dimmed); with no second byte the value defaults
            // to 10. The range is kept.
            case 66:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 0 && applyBrightness(byte0, length <= 1 ? 10 : (int) byte1, -1)) {
                    result = 1;
                }
                break;
            case 67:
                if (packet.getPatch() != 32) {
                    flags |= 2;
                } else if (length > 1 && applyDataByType(byte0, Arrays.copyOfRange(payload, 1, length))) {
                    result = 1;
                }
                break;
            default:
                return null;
        }
        if ((result & 3) == 3 && connectionState == 2) {
            refreshControls();
        }
        return new Pair<>(result, delay);
    }

    /**
     * Maps volume-max choices 2 to 6 to -30, -20, -10, 0 and 18 dB; other values give null.
     */
    @Override
    public Float getMasterVolume() {
        byte value = volumeMaxControl.getValue();
        if (value != 2) {
            if (value != 3) {
                if (value != 4) {
                    if (value != 5) {
                        if (value != 6) {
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

    public boolean isRoutingReady() {
        InputSlot slot = selectedInput;
        if (slot == null) {
            return false;
        }
        if (!slot.isEnabled()) {
            return false;
        }
        return (ChoiceSetting) selectedInput.getControl(2) != null;
    }

    /**
     * Reports expiry only when ready, the firmware code is above 7 and the deadline is now or
     * past.
     */
    @Override
    public synchronized boolean isVersionFileExpired() {
        boolean ready = isReady();
        boolean passed = false;
        if (!ready) {
            return false;
        }
        if ((firmwareVersionControl.getSelectedObject() != null
                ? ((Integer) firmwareVersionControl.getSelectedObject()).intValue() : 0) <= 7) {
            return false;
        }
        Date now = new Date();
        return deadline.getTime() <= now.getTime() ? true : passed;
    }

    @Override
    public synchronized void setFirmwareState(app.state.Device2.FirmwareState firmwareState) {
        this.firmwareState = firmwareState;
    }

    public boolean isInputLocked() {
        return isRoutingSelected();
    }

    /**
     * Same scheme as applyModeBits: low nibble selects the phase choice, a change counts only when
     * the "value is 1" state flips or bit 6 (held) changes.
     */
    public final boolean applyPhaseSetting(byte value) {
        byte previous = phaseControl.getValue();
        boolean unchanged = false;
        int wasInverted = previous == 1 ? 1 : 0;
        phaseControl.selectValue((byte) (value & 0xf));
        boolean changed = wasInverted != (phaseControl.getValue() == 1 ? 1 : 0);
        boolean held;
        if ((value & 0x40) != 0) {
            held = true;
        } else {
            held = false;
        }
        boolean result = changed | (phaseFlag != held ? true : unchanged);
        phaseFlag = held;
        return result;
    }

    @Override
    public synchronized long getLatestEventTime() {
        return deadline.getTime();
    }

    /**
     * Clears the version snapshot and transfer counter, then sends file-service subtype 0 with a
     * force flag; the reply fills the snapshot in parseMessage.
     */
    @Override
    public synchronized void queryVersion(boolean force) {
        firmwareVersion = null;
        bootVersion = null;
        fileState = app.state.Device2.MediaState.NO_RESPONSE;
        fileSize = 0L;
        optionList = null;
        counter = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(0);
            stream.write(force ? 1 : 0);
            sendPacket(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isPhaseInverted() {
        return phaseInverted;
    }

    @Override
    public Float getPeakLevel() {
        return 18.0F;
    }

    @Override
    public int getLastCode() {
        return protocolVersion;
    }

    /**
     * Stamps the slot with its id before storing it, and returns any slot previously stored under
     * that id.
     */
    public final InputSlot putSlot(int index, InputSlot slot) {
        return (InputSlot) inputSlots.put(index, slot.withIndex(index));
    }

    @Override
    public void onSignal(int zone) {
        this.zone = zone;
    }

    @Override
    public UpnpManager getUpnpDevice() {
        return upnpClient;
    }

    @Override
    public String getIdentifier() {
        return getDisplayName();
    }

    @Override
    public String getDeviceName() {
        // Formats the routing volume; null when routing is not active.
        return formatVolume(getBalance());
    }

    public void setChannelMode(boolean stereo) {
        channelModeControl.chooseValue(stereo ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean isSecure() {
        return isEthernetType((byte) 2) || isEthernetType((byte) 14);
    }

    public void setDisplayMode(byte mode) {
        displayModeControl.chooseValue(mode);
    }

    public final boolean applySynchroSetting(byte index, byte value) {
        if (index >= 0 && index <= 1) {
            return synchroOutputs[index].selectValue(value);
        }
        return false;
    }

    @Override
    public void onReset() {}

    /**
     * Falls back to mode 3 when no mode 2 or 3 was ever reported.
     */
    public void restoreDisplayMode() {
        byte mode = lastDisplayMode;
        setDisplayMode(mode == -1 ? (byte) 3 : mode);
    }

    public final boolean applyUsbClass(byte value) {
        return usbClassControl.selectValue(value);
    }

    /**
     * Only when ready: true if volume flag 0 for target 1 is set or phaseInverted is false.
     */
    @Override
    public boolean isPowered() {
        if (isReady()) {
            if (volumeFlags.getFlag(1)) {
                return true;
            }
            if (!phaseInverted) {
                return true;
            }
        }
        return false;
    }

    public void toggleFeedback() {
        ChoiceSetting feedback = feedbackControl;
        feedback.chooseValue(feedback.nextValue());
    }

    public final boolean applyUsbPower(byte value) {
        return usbPowerControl.selectValue(value);
    }

    @Override
    public synchronized boolean isUpgraderEnabled() {
        return updaterToggle.getValue() == 1;
    }

    /**
     * Sends a selection request for the slot behind the option; selectedInput itself only changes
     * when the device answers with a routing byte.
     */
    public void selectInput(Option input) {
        selectSlot(findSlot(input));
    }

    /**
     * With withFlags, bit 15 sets remoteControlActive and bit 14 phaseInverted. The low 10 bits
     * give dB as value / 2 - 100, clamped to -100 to 18. Example: 0x8000 | 236 sets remote on and
     * gives 236 / 2 - 100 = 18 dB; 1023 would give 411.5, clamped to 18.
     */
    public final boolean applyVolume(int value, boolean withFlags) {
        boolean changedValue = true;
        boolean changed;
        if (withFlags) {
            boolean remote;
            if ((0x8000 & value) != 0) {
                remote = true;
            } else {
                remote = false;
            }
            boolean remoteChanged = remoteControlActive != remote;
            remoteControlActive = remote;
            boolean inverted;
            if ((value & 0x4000) != 0) {
                inverted = true;
            } else {
                inverted = false;
            }
            changed = remoteChanged | phaseInverted != inverted;
            phaseInverted = inverted;
        } else {
            changed = false;
        }
        float level = Math.min(18.0F, Math.max(-100.0F, (value & 0x3ff) / 2.0F - 100.0F));
        boolean result = changed | (volumeDb == level ? false : changedValue);
        volumeDb = level;
        return result;
    }

    @Override
    public synchronized void setWriteOffset(long elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * A null slot sends nothing.
     */
    public final void selectSlot(InputSlot slot) {
        if (slot != null) {
            sendPacket(21, new byte[]{(byte) slot.getIndex()});
        }
    }

    public final boolean applyVolumeMax(byte value) {
        return volumeMaxControl.selectValue(value);
    }

    @Override
    public synchronized app.state.Device2.StatusInfo getDeleteResult() {
        app.state.Device2.StatusInfo report = new app.state.Device2.StatusInfo();
        report.status = statusState;
        report.code = statusNumber;
        report.text = statusText;
        report.version = bootVersion;
        return report;
    }

    public void sendMute(boolean muted) {
        muteControl.chooseValue(muted ? (byte) 1 : (byte) 0);
    }

    public final boolean applyVolumeStart(byte value) {
        return volumeStartControl.selectValue(value);
    }

    @Override
    public synchronized void setLatestEventTime(long time) {
        deadline = new Date(time);
    }

    /**
     * Values 0 to 65535 are split into a high byte and a low byte for formatting; other values
     * return the text unchanged.
     */
    public final String formatValue(String text, int value) {
        if (value >= 0 && value < 65536) {
            Object[] args = new Object[3];
            args[0] = text;
            Locale locale = Locale.US;
            args[1] = value >> 8;
            args[2] = value & 0xff;
            text = String.format(locale, "", args);
        }
        return text;
    }

    public void sendPhase(boolean inverted) {
        phaseControl.chooseValue(inverted ? (byte) 1 : (byte) 0);
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return label;
    }

    /**
     * Null for a null slot; otherwise an option with the slot id, its current name and whether it
     * is selected.
     */
    public final Option toInputInfo(InputSlot slot) {
        if (slot != null) {
            boolean selected = slot == selectedInput;
            String name = getSlotName(slot);
            return new Option(slot.getIndex(), name, selected);
        }
        return null;
    }

    /**
     * Null input gives null. 0 dB and anything at or below -100 dB take the fixed texts in the
     * first two branches.
     */
    public final String formatVolume(Float volume) {
        if (volume != null) {
            if (volume.floatValue() == 0.0F) {
                return "";
            }
            if (volume <= -100.0F) {
                return "";
            }
            return String.format(Locale.US, "", volume);
        }
        return null;
    }

    @Override
    public void setPowered(boolean paused) {
        this.paused = paused;
    }

    /**
     * Sends file-service subtype 2: path, NUL, optional version, NUL. The version field is simply
     * empty when version is null. Status fields are reset first so getDeleteResult shows a pending
     * state.
     */
    @Override
    public synchronized void deleteFile(String path, String version) {
        if (version != null) {
            bootVersion = null;
        }
        statusNumber = -1;
        statusText = null;
        statusState = app.state.Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(2);
            stream.write(path.getBytes());
            stream.write(0);
            if (version != null) {
                stream.write(version.getBytes());
            }
            stream.write(0);
            sendPacket(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final InputSlot findSlot(Option input) {
        if (input != null) {
            return getSlot(input.getId());
        }
        return null;
    }

    /**
     * Only CONFIG mode does anything, since any other mode fails the condition. Fresh option
     * objects are built so each list reflects the current card types: streaming, USB and analog
     * slots share one clock list, slots 3, 10 and 17 use another, and the remaining digital slots
     * a third. It returns false in every case.
     */
    public final boolean refreshOptions(Device2.ConfigMode mode) {
        if (mode != Device2.ConfigMode.STATUS && mode == Device2.ConfigMode.CONFIG) {
            if (slotIds[0] != 0) {
                RoutingDestinationOptions outLeftOptions = new RoutingDestinationOptions(this);
                slotOutLeft.setValues(outLeftOptions);
            }
            if (slotIds[1] != 0) {
                SourceList outRightOptions = new SourceList(this);
                slotOutRight.setValues(outRightOptions);
            }
            ChannelParameterOptions shortcutOptions = new ChannelParameterOptions(this);
            for (int index = 0; index <= 5; index++) {
                ChoiceSetting shortcut = shortcutControls[index];
                if (shortcut != null) {
                    shortcut.setOptions(shortcutOptions);
                }
            }
            ClockSourceOptions clockOptions = new ClockSourceOptions(this);
            InputSourceOptions digitalClockOptions = new InputSourceOptions(this);
            SampleRateConverterOptions cardClockOptions = new SampleRateConverterOptions(this);
            ((ChoiceSetting) getSlot(1).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(2).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(24).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(26).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(27).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(3).getControl(1)).setOptions(cardClockOptions);
            ((ChoiceSetting) getSlot(4).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(5).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(6).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(7).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(8).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(9).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(10).getControl(1)).setOptions(cardClockOptions);
            ((ChoiceSetting) getSlot(11).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(12).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(13).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(14).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(15).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(16).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(17).getControl(1)).setOptions(cardClockOptions);
            ((ChoiceSetting) getSlot(18).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(19).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(20).getControl(1)).setOptions(digitalClockOptions);
            ((ChoiceSetting) getSlot(21).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(22).getControl(1)).setOptions(clockOptions);
            ((ChoiceSetting) getSlot(23).getControl(1)).setOptions(clockOptions);
            ProcessingStateOptions inputTypeOptions = new ProcessingStateOptions(this);
            ((ChoiceSetting) getSlot(1).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(2).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(24).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(26).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(27).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(3).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(4).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(5).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(6).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(7).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(8).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(9).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(10).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(11).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(12).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(13).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(14).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(15).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(16).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(17).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(18).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(19).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(20).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(21).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(22).getControl(2)).setOptions(inputTypeOptions);
            ((ChoiceSetting) getSlot(23).getControl(2)).setOptions(inputTypeOptions);
            PowerOverEthernetOptions extraOptions = new PowerOverEthernetOptions(this);
            extraControl.setOptions(extraOptions);
        }
        return false;
    }

    /**
     * Same test as isVersionFileExpired but against checkTime.
     */
    @Override
    public synchronized boolean isCheckDue() {
        boolean ready = isReady();
        boolean due = false;
        if (!ready) {
            return false;
        }
        if ((firmwareVersionControl.getSelectedObject() != null
                ? ((Integer) firmwareVersionControl.getSelectedObject()).intValue() : 0) <= 7) {
            return false;
        }
        Date now = new Date();
        return checkTime.getTime() <= now.getTime() ? true : due;
    }

    @Override
    public void setVolume(float dB) {
        sendVolume(dB);
    }

    public final boolean isDacBypassed() {
        return dacMode == 1;
    }

    public final boolean setConfigFlags(int value) {
        if (configFlags != value) {
            configFlags = value;
            return true;
        }
        return false;
    }

    @Override
    public Parcelable createParcel() {
        return savedState;
    }

    @Override
    public boolean isAvailable() {
        return controllerToggle.getValue() == 1;
    }

    public final boolean isDacVariable() {
        return dacMode == 0;
    }

    public final boolean applyBalance(int balance) {
        return balanceControl.setValue(balance);
    }

    @Override
    public void onStop() {
        sendPacket(17, new byte[]{3});
    }

    /**
     * Needs the secure ethernet types and the controller toggle on; when the firmware code is
     * above 6, the streaming slot's header must also be checked.
     */
    @Override
    public boolean isPaired() {
        boolean streamingActive = (firmwareVersionControl.getSelectedObject() != null
                ? ((Integer) firmwareVersionControl.getSelectedObject()).intValue() : 0) > 6 ? getSlot(1).isActive() : true;
        return isSecure() && isAvailable() && streamingActive;
    }

    @Override
    public synchronized app.state.Device2.FirmwareState getFirmwareState() {
        return firmwareState;
    }

    /**
     * Stale once more than 21 seconds have passed since refreshTimestamp last ran.
     */
    @Override
    public boolean isStale() {
        Date now = new Date();
        return lastActivity.getTime() + 21000L < now.getTime();
    }

    public byte getDisplayMode() {
        return displayModeControl.getValue();
    }

    /**
     * Devices are equal when their MAC text matches (both null counts as a match) and their
     * product model is the same object; hashCode uses the same two values.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Device2)) {
            return false;
        }
        Device2 device = (Device2) other;
        String mac = (String) addressControl.getSelectedObject();
        if (mac == null) {
            if (device.getDisplayName() != null) {
                return false;
            }
        } else if (!mac.equals(device.getDisplayName())) {
            return false;
        }
        return productModel == device.getType();
    }

    @Override
    public synchronized void setFirmwareInfo(app.state.Device2.FirmwareInfo info) {
        firmwareInfo = info;
    }

    @Override
    public app.state.Device2.CheckState getCheckState() {
        return checkState;
    }

    @Override
    public synchronized app.state.Device2.CheckState getDownloadState() {
        return highestCheckState;
    }

    public final InputSlot getSlot(int index) {
        return (InputSlot) inputSlots.get(index);
    }

    public final boolean applyChannelMode(byte value) {
        return channelModeControl.selectValue(value);
    }

    @Override
    public void setMonitor(boolean muted) {
        sendMute(muted);
    }

    /**
     * Sets the version-file deadline to now plus delay ms.
     */
    @Override
    public synchronized void setVersionFileValidity(long delay) {
        Date now = new Date();
        deadline = new Date(now.getTime() + delay);
    }

    /**
     * Prefers the text of the position-0 name control; a slot without one falls back to its header
     * label.
     */
    public final String getSlotName(InputSlot slot) {
        if (slot != null) {
            Setting nameControl = slot.getControl(0);
            if (nameControl instanceof TextSettingsItem) {
                return ((TextSettingsItem) nameControl).getText();
            }
            return slot.getDefaultName();
        }
        return null;
    }

    /**
     * Bit 7 is the high flag and the low 5 bits the index. Indexes 23 to 31 are outside the name
     * table, and then the whole byte is ignored, high flag included. Example: 0x85 stores index 5
     * with the high flag set.
     */
    public final boolean applySampleRate(byte value) {
        boolean changed = false;
        boolean high;
        if ((value & 0x80) != 0) {
            high = true;
        } else {
            high = false;
        }
        byte index = (byte) (value & 0x1f);
        if (index >= 0 && index <= 22) {
            if (sampleRateHigh != high) {
                sampleRateHigh = high;
                changed = true;
            }
            if (sampleRateIndex != index) {
                sampleRateIndex = index;
                return true;
            }
        }
        return changed;
    }

    @Override
    public String getName() {
        return nicknameControl.getText();
    }

    @Override
    public ProductModel getType() {
        return productModel;
    }

    @Override
    public synchronized int getTransferredCount() {
        return counter;
    }

    @Override
    public synchronized void setTransferredCount(int count) {
        this.counter = count;
    }

    @Override
    public int hashCode() {
        String mac = (String) addressControl.getSelectedObject();
        // Example: a null MAC gives (0 + 31) * 31 = 961, to which the model's hash is added.
        int hash = ((mac == null ? 0 : mac.hashCode()) + 31) * 31;
        ProductModel model = productModel;
        return hash + (model != null ? model.hashCode() : 0);
    }

    /**
     * 30 when input flag 0 for target 1 is set, 20 when the routing byte's bit 6 is clear, else 0.
     */
    @Override
    public int getInputSource() {
        if (inputFlags.getFlag(1)) {
            return 30;
        }
        if (!selectedFlag) {
            return 20;
        }
        return 0;
    }

    @Override
    public synchronized long getEventTime() {
        return checkTime.getTime();
    }

    /**
     * Needs at least two bytes; the leading 16-bit value is read and discarded. Only versions up
     * to 259 are decoded, and the rest are rejected with Integer.MIN_VALUE.
     */
    public final int applyConfigPacket(int patch, byte[] data) {
        if ((data != null ? data.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(data[0], data[1]);
        if (protocolVersion <= 259) {
            return applyConfigData(patch, data);
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean isReady() {
        return connectionState == 2;
    }

    @Override
    public void onClose() {
        sendLevel(20);
    }

    @Override
    public synchronized app.state.Device2.DeviceTime getListResult() {
        app.state.Device2.DeviceTime report = new app.state.Device2.DeviceTime();
        report.status = timeState;
        report.size = timeValue;
        report.crc = timeCode;
        report.name = timeLabel;
        return report;
    }

    /**
     * Config block layout: 0-1 firmware code, 6-16 card bytes, 19 slot count, 20-21 slot list
     * length base, then base bytes of slot records from 22. Every later field sits at base plus a
     * fixed offset; with base 0 the block must be exactly 105 bytes.
     */
    public final int applyConfigData(int patch, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        byte slotCount = length > 20 ? data[19] : (byte) 0;
        int base;
        if (length > 22) {
            base = Packet.bytesToUnsignedShort(data[20], data[21]);
        } else {
            base = 0;
        }
        // Offsets after the variable-length slot list
        int slotsEnd = base + 22;
        int balanceIndex = base + 23;
        int volumeStartIndex = base + 25;
        int volumeMaxIndex = base + 26;
        int usbClassIndex = base + 27;
        int usbPowerIndex = base + 28;
        int dacIndex = base + 29;
        int synchroIndex = base + 31;
        int displayModeIndex = base + 35;
        int blankIndex = base + 36;
        int color0Start = base + 37;
        int color1Start = base + 42;
        int color2Start = base + 47;
        int color3Start = base + 52;
        int color4Start = base + 57;
        int color5Start = base + 62;
        int colorsEnd = base + 67;
        int dimmedMaxIndex = base + 69;
        int rolePresetIndex = base + 79;
        int ipSettingsIndex = base + 80;
        int extraIndex = base + 81;
        int powerOffIndex = base + 82;
        int nicknameStart = base + 83;
        int groupStart = base + 97;
        int totalLength = base + 105;
        int powerIndex = base + 96;
        int shortcutsStart = base + 71;
        // Patches above 32 may carry trailing bytes beyond the known fields; other patches must
        // match the length exactly.
        if (patch > 32) {
            if (length < totalLength) {
                return Integer.MIN_VALUE;
            }
        } else if (length != totalLength) {
            return Integer.MIN_VALUE;
        }
        // Mask starts at 1671 when the card bytes or the slot list changed, otherwise at 1 for a
        // new firmware code, otherwise 0. Every later field only ORs in more bits.
        int versionResult = updateFirmwareVersion(Packet.bytesToUnsignedShort(data[0], data[1])) ? 1 : 0;
        boolean slotsChanged = applySlotFlags(Arrays.copyOfRange(data, 6, 17));
        int result = 1671;
        if (slotsChanged) {
            refreshOptions(Device2.ConfigMode.CONFIG);
            versionResult = 1671;
        }
        if (!applySlotList(slotCount, Arrays.copyOfRange(data, 22, slotsEnd))) {
            result = versionResult;
        }
        if (applyBalance(data[balanceIndex])) {
            result |= 1;
        }
        if (applyVolumeStart(data[volumeStartIndex])) {
            result |= 1;
        }
        if (applyVolumeMax(data[volumeMaxIndex])) {
            result |= 1;
        }
        if (applyUsbClass(data[usbClassIndex])) {
            result |= 1;
        }
        if (applyUsbPower(data[usbPowerIndex])) {
            result |= 1;
        }
        if (applyDacSetting(data[dacIndex])) {
            result |= 1;
        }
        if (applySynchroSetting((byte) 0, (byte) (data[synchroIndex] & 0xf))) {
            result |= 1;
        }
        if (applySynchroSetting((byte) 1, (byte) (data[synchroIndex] >> 4 & 0xf))) {
            result |= 1;
        }
        // The byte right after the slot list (base + 22) is the DAC level choice.
        int withDac = applyRoomBit(data[slotsEnd]) ? result | 1 : result;
        int combined = applyGroupMode(data[displayModeIndex]) | withDac;
        if (applyBlank(data[blankIndex])) {
            combined |= 1;
        }
        if (applyDataByType((byte) 0, Arrays.copyOfRange(data, color0Start, color1Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 1, Arrays.copyOfRange(data, color1Start, color2Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 2, Arrays.copyOfRange(data, color2Start, color3Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 3, Arrays.copyOfRange(data, color3Start, color4Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 4, Arrays.copyOfRange(data, color4Start, color5Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 5, Arrays.copyOfRange(data, color5Start, colorsEnd))) {
            combined |= 1;
        }
        // Each brightness pair is a maximum followed by a value: normal has max at base + 67 and
        // value at base + 68, dimmed max at base + 69 and value at base + 70.
        if (applyBrightness((byte) 3, data[base + 68], data[colorsEnd])) {
            combined |= 1;
        }
        if (applyBrightness((byte) 4, data[base + 70], data[dimmedMaxIndex])) {
            combined |= 1;
        }
        if (applyShortcuts(Arrays.copyOfRange(data, shortcutsStart, rolePresetIndex))) {
            combined |= 3;
        }
        if (applyRolePreset(data[rolePresetIndex])) {
            combined |= 5;
        }
        if (applyIpSettingsByte(data[ipSettingsIndex])) {
            combined |= 5;
        }
        if (applyGroupByte(data[extraIndex])) {
            combined |= 5;
        }
        if (applyPowerOffByte(data[powerOffIndex])) {
            combined |= 5;
        }
        // Nickname occupies base + 83 to base + 95 (13 bytes), the power flag base + 96 and the
        // group flags base + 97 to base + 104.
        if (applyNickname(Arrays.copyOfRange(data, nicknameStart, powerIndex))) {
            combined |= 0x15;
        }
        if (applyPowerFlags(0, data[powerIndex])) {
            combined |= 0xd;
        }
        if (applyBalancePacket(0, Arrays.copyOfRange(data, groupStart, totalLength))) {
            return combined | 0xd;
        }
        return combined;
    }

    @Override
    public synchronized void setCheckDelay(long delay) {
        Date now = new Date();
        checkTime = new Date(now.getTime() + delay);
    }

    @Override
    public int getFlags() {
        return roomControl.getValue() & 0xff;
    }

    /**
     * Returns the section title with its visible settings; Setting arrays are flattened, skipping
     * null or hidden entries.
     */
    public Pair getSection(int index) {
        String[] names = getSectionNames();
        Object[][] groups = buildControlGroups();
        List list = new ArrayList<>();
        int position = 0;
        while (true) {
            Object[] group = groups[index];
            if (position >= group.length) {
                return new Pair<>(names[index], list);
            }
            Object item = group[position];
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
            position++;
        }
    }

    /**
     * Same checks as applyConfigPacket, for the legacy block layout.
     */
    public final int applyLegacyConfigPacket(int patch, byte[] data) {
        if ((data != null ? data.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(data[0], data[1]);
        if (protocolVersion <= 259) {
            return applyLegacyConfigData(patch, data);
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public void restoreState(Parcelable parcelable) {
        savedState = parcelable;
    }

    /**
     * Replaces the address item only when the new address differs from the current one.
     */
    @Override
    public boolean setAddress(InetAddress newAddress) {
        if (!getInetAddress().equals(newAddress)) {
            List list = new ArrayList<>();
            list.add(new Pair(newAddress, Byte.valueOf((byte) 0)));
            address.setValues(list);
            return true;
        }
        return false;
    }

    public int getSectionCount() {
        return getSectionNames().length;
    }

    /**
     * Legacy layout: slot count at byte 3, list length base at 4-5, slot list from 6. Fields
     * follow at base offsets sixteen lower than in applyConfigData, with no firmware code, card
     * bytes or nickname. With base 0 the block must be exactly 76 bytes.
     */
    public final int applyLegacyConfigData(int patch, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        byte slotCount = length > 4 ? data[3] : (byte) 0;
        int base;
        if (length > 6) {
            base = Packet.bytesToUnsignedShort(data[4], data[5]);
        } else {
            base = 0;
        }
        // Offsets after the variable-length slot list
        int slotsEnd = base + 6;
        int balanceIndex = base + 7;
        int volumeStartIndex = base + 9;
        int volumeMaxIndex = base + 10;
        int usbClassIndex = base + 11;
        int usbPowerIndex = base + 12;
        int dacIndex = base + 13;
        int synchroIndex = base + 15;
        int displayModeIndex = base + 19;
        int blankIndex = base + 20;
        int color0Start = base + 21;
        int color1Start = base + 26;
        int color2Start = base + 31;
        int color3Start = base + 36;
        int color4Start = base + 41;
        int color5Start = base + 46;
        int colorsEnd = base + 51;
        int dimmedMaxIndex = base + 53;
        int rolePresetIndex = base + 63;
        int ipSettingsIndex = base + 64;
        int extraIndex = base + 65;
        int powerOffIndex = base + 66;
        int powerIndex = base + 67;
        int totalLength = base + 76;
        int groupStart = base + 68;
        int shortcutsStart = base + 55;
        if (patch > 32) {
            if (length < totalLength) {
                return Integer.MIN_VALUE;
            }
        } else if (length != totalLength) {
            return Integer.MIN_VALUE;
        }
        int result;
        // Legacy slot records are at least 4 bytes, read by applyGroupPacket instead of
        // applySlotList.
        if (applyGroupPacket(slotCount, Arrays.copyOfRange(data, 6, slotsEnd))) {
            result = 1671;
        } else {
            result = 0;
        }
        if (applyBalance(data[balanceIndex])) {
            result |= 1;
        }
        if (applyVolumeStart(data[volumeStartIndex])) {
            result |= 1;
        }
        if (applyVolumeMax(data[volumeMaxIndex])) {
            result |= 1;
        }
        if (applyUsbClass(data[usbClassIndex])) {
            result |= 1;
        }
        if (applyUsbPower(data[usbPowerIndex])) {
            result |= 1;
        }
        if (applyDacSetting(data[dacIndex])) {
            result |= 1;
        }
        if (applySynchroSetting((byte) 0, (byte) (data[synchroIndex] & 0xf))) {
            result |= 1;
        }
        if (applySynchroSetting((byte) 1, (byte) (data[synchroIndex] >> 4 & 0xf))) {
            result |= 1;
        }
        int combined = (applyRoomBit(data[slotsEnd]) ? result | 1 : result) | applyGroupMode(data[displayModeIndex]);
        if (applyBlank(data[blankIndex])) {
            combined |= 1;
        }
        if (applyDataByType((byte) 0, Arrays.copyOfRange(data, color0Start, color1Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 1, Arrays.copyOfRange(data, color1Start, color2Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 2, Arrays.copyOfRange(data, color2Start, color3Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 3, Arrays.copyOfRange(data, color3Start, color4Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 4, Arrays.copyOfRange(data, color4Start, color5Start))) {
            combined |= 1;
        }
        if (applyDataByType((byte) 5, Arrays.copyOfRange(data, color5Start, colorsEnd))) {
            combined |= 1;
        }
        if (applyBrightness((byte) 3, data[base + 52], data[colorsEnd])) {
            combined |= 1;
        }
        if (applyBrightness((byte) 4, data[base + 54], data[dimmedMaxIndex])) {
            combined |= 1;
        }
        if (applyShortcuts(Arrays.copyOfRange(data, shortcutsStart, rolePresetIndex))) {
            combined |= 3;
        }
        if (applyRolePreset(data[rolePresetIndex])) {
            combined |= 5;
        }
        if (applyIpSettingsByte(data[ipSettingsIndex])) {
            combined |= 5;
        }
        if (applyGroupByte(data[extraIndex])) {
            combined |= 5;
        }
        if (applyPowerOffByte(data[powerOffIndex])) {
            combined |= 5;
        }
        if (applyPowerFlags(0, data[powerIndex])) {
            combined |= 0xd;
        }
        if (applyBalancePacket(0, Arrays.copyOfRange(data, groupStart, totalLength))) {
            return combined | 0xd;
        }
        return combined;
    }

    @Override
    public synchronized app.state.Device2.DiscInfo getWriteResult() {
        app.state.Device2.DiscInfo report = new app.state.Device2.DiscInfo();
        report.status = discState;
        report.position = discNumber;
        report.code = discType;
        report.text = discLabel;
        return report;
    }

    @Override
    public void onStart() {}

    public Option getSelectedInput() {
        return toInputInfo(selectedInput);
    }

    public final boolean applyRoomBit(byte value) {
        return dacLevelControl.selectValue(value);
    }

    @Override
    public synchronized String getVersionFileName() {
        return latestFirmwareFile;
    }

    @Override
    public int getIndex() {
        return zone;
    }

    /**
     * Standby uses entry 0. Index 5 joins its label to the sample-rate name, and index 6 shows the
     * sample-rate name alone.
     */
    public String getDisplayText() {
        if (standbyFlag) {
            return displayNames[0];
        }
        int index = this.displayIndex;
        if (index == 5) {
            String text = displayNames[index];
            if (text != null) {
                return text.concat(sampleRateNames[sampleRateIndex]);
            }
            return null;
        }
        if (index == 6) {
            return sampleRateNames[sampleRateIndex];
        }
        return displayNames[index];
    }

    public final boolean applyDacSetting(byte mode) {
        boolean changed = this.dacMode != mode;
        this.dacMode = mode;
        return changed;
    }

    @Override
    public Float getGain() {
        return -100.0F;
    }

    @Override
    public List getChildren() {
        List list = new ArrayList<>();
        for (int index = 0; index < getSectionCount(); index++) {
            list.add(getSection(index));
        }
        return list;
    }

    /**
     * Standby uses entry 0. Index 12 is computed from configFlags: the high category gives an
     * encoding label plus a rate label joined by two spaces, the zero category one of four fixed
     * texts, anything else null.
     */
    public String getStatusText() {
        if (standbyFlag) {
            return statusNames[0];
        }
        int index = this.inputIndex;
        if (index == 12) {
            boolean pcm = Flags.getIsCategoryHigh(configFlags);
            String rateText = null;
            if (pcm) {
                int encoding = Flags.applyConfigMask(configFlags);
                String encodingText;
                if (encoding == Flags.ConfigFlags.kind16k1792) {
                    encodingText = "";
                } else if (encoding == Flags.ConfigFlags.kind16k2048) {
                    encodingText = "ORFS";
                } else if (encoding == Flags.ConfigFlags.kind16k2304) {
                    encodingText = "MQA STUDIO";
                } else {
                    encodingText = "PCM";
                }
                int rate = Flags.applyStatusMask(configFlags);
                if (rate == Flags.StatusFlags.ext128Two) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext64Two) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext128Three) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext64Three) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext128Four) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext64Four) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext128Five) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext64Five) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext128Six) {
                    rateText = "";
                } else if (rate == Flags.StatusFlags.ext64Six) {
                    rateText = "";
                }
                return rateText != null ? encodingText.concat("  ").concat(rateText) : encodingText;
            }
            if (Flags.getIsCategoryZero(configFlags)) {
                if (Flags.isFourthOrFifthType(configFlags)) {
                    return "";
                }
                if (Flags.isFirstType(configFlags)) {
                    return "";
                }
                if (Flags.isSecondType(configFlags)) {
                    return "";
                }
                if (Flags.isThirdType(configFlags)) {
                    return "";
                }
            }
            return null;
        }
        return statusNames[index];
    }

    /**
     * Indexes beyond the display table are ignored so getDisplayText cannot read past it.
     */
    public final boolean setDisplayIndex(int index) {
        if (index >= displayNames.length) {
            return false;
        }
        if (this.displayIndex != index) {
            this.displayIndex = index;
            return true;
        }
        return false;
    }

    /**
     * APP reports a known firmware code below 257, WEB whether the highest check state is
     * CHECK_DONE, KEY whether it is DOWNLOAD_DONE; any other scope reports any of the three.
     */
    @Override
    public boolean matchesScope(Device2.AccessScope source) {
        Object version = firmwareVersionControl.getSelectedObject();
        boolean downloaded = false;
        boolean outdated;
        if (version != null && ((Integer) firmwareVersionControl.getSelectedObject()).intValue() < 257) {
            outdated = true;
        } else {
            outdated = false;
        }
        app.state.Device2.CheckState highest = this.highestCheckState;
        boolean checked;
        if (highest == app.state.Device2.CheckState.CHECK_DONE) {
            checked = true;
        } else {
            checked = false;
        }
        if (highest == app.state.Device2.CheckState.DOWNLOAD_DONE) {
            downloaded = true;
        }
        if (source == Device2.AccessScope.APP) {
            return outdated;
        }
        if (source == Device2.AccessScope.WEB) {
            return checked;
        }
        if (source == Device2.AccessScope.KEY) {
            return downloaded;
        }
        return downloaded | outdated | checked;
    }

    @Override
    public synchronized app.state.Device2.FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    /**
     * Rate label only, under the same standby and index-12 conditions as getStatusText; null in
     * every other case.
     */
    public String getRateText() {
        if (!standbyFlag && inputIndex == 12) {
            if (Flags.getIsCategoryHigh(configFlags)) {
                int rate = Flags.applyStatusMask(configFlags);
                if (rate == Flags.StatusFlags.ext128Two) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext64Two) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext128Three) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext64Three) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext128Four) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext64Four) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext128Five) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext64Five) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext128Six) {
                    return "";
                }
                if (rate == Flags.StatusFlags.ext64Six) {
                    return "";
                }
            } else if (Flags.getIsCategoryZero(configFlags)) {
                if (Flags.isFourthOrFifthType(configFlags)) {
                    return "";
                }
                if (Flags.isFirstType(configFlags)) {
                    return "";
                }
                if (Flags.isSecondType(configFlags)) {
                    return "";
                }
                if (Flags.isThirdType(configFlags)) {
                    return "";
                }
            }
        }
        return null;
    }

    public final boolean setInputIndex(int index) {
        if (index >= statusNames.length) {
            return false;
        }
        if (this.inputIndex != index) {
            this.inputIndex = index;
            return true;
        }
        return false;
    }

    @Override
    public List getServices() {
        return null;
    }

    /**
     * Only while disconnected. When the gapless value actually changes, the UPnP manager is
     * rebuilt carrying over the previous entries and parameters, since its constructor takes the
     * gapless state.
     */
    @Override
    public void setAvailable(boolean enabled) {
        if (connectionState == 0 && gaplessToggle.selectValue(enabled ? (byte) 1 : (byte) 0)) {
            upnpClient = new UpnpManager(this, isEnabledNow(), upnpClient.getEntries(), upnpClient.getParams());
        }
    }

    /**
     * Null without an enabled selected slot with a Type control. A bypassed DAC, type 2 (formatted
     * volume) and type 3 each give their own text.
     */
    public String getProcessingText() {
        InputSlot slot = selectedInput;
        if (slot == null) {
            return null;
        }
        if (!slot.isEnabled()) {
            return null;
        }
        ChoiceSetting type = (ChoiceSetting) selectedInput.getControl(2);
        if (type == null) {
            return null;
        }
        if (isDacBypassed()) {
            return "";
        }
        if (type.getValue() == 2) {
            return formatVolume(volumeDb);
        }
        if (type.getValue() == 3) {
            return "BYPASS";
        }
        return null;
    }

    /**
     * Only 0, 1 and 2 are accepted; other bytes leave the mode as it was.
     */
    public final boolean setProcessingMode(byte mode) {
        if (mode != 2 && mode != 1 && mode != 0) {
            return false;
        }
        if (processingMode != mode) {
            processingMode = mode;
            return true;
        }
        return false;
    }

    @Override
    public Boolean getDim() {
        return muteControl.getValue() == 1;
    }

    /**
     * Sends file-service subtype 3: path, NUL, the offset cast to int as 4 big-endian bytes
     * (ByteBuffer's default order), then the data. The reply is decoded in parseMessage.
     */
    @Override
    public synchronized void writeFile(String path, long offset, byte[] data) {
        discState = app.state.Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(3);
            stream.write(path.getBytes());
            stream.write(0);
            stream.write(ByteBuffer.allocate(4).putInt((int) offset).array());
            stream.write(data);
            sendPacket(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFlags(int room) {
        roomControl.selectValue((byte) room);
    }

    /**
     * Enum order decides the comparison, so the highest state only moves forward.
     */
    @Override
    public synchronized void setCheckState(app.state.Device2.CheckState state) {
        if (this.highestCheckState.compareTo(state) < 0) {
            this.highestCheckState = state;
        }
        checkState = state;
    }

    public final boolean applyFeedbackBytes(byte unused, byte[] data) {
        return (data != null ? data.length : 0) > 0 ? feedbackControl.selectValue(data[0]) : false;
    }

    @Override
    public void setName(String name) {
        nicknameControl.setText(name);
    }

    /**
     * When ready, true only if the power-off command is 1; while the hello is still pending, true;
     * disconnected, false.
     */
    @Override
    public boolean isOnlineNow() {
        int state = connectionState;
        if (state == 2) {
            return powerOffCommand.getValue() == 1;
        }
        return state == 1;
    }

    @Override
    public int getInputIndex() {
        if (isDacBypassed()) {
            return 20;
        }
        return 30;
    }

    public final boolean hasAnalogCard() {
        if (hasSlotType((byte) -1)) {
            return true;
        }
        return false;
    }

    /**
     * Sends command 3 with no payload to request the config block.
     */
    @Override
    public void onUpdate() {
        Date now = new Date();
        Date previous = lastRequest;
        // At most one request every five seconds
        if (previous != null && previous.getTime() + 5000L >= now.getTime()) {
            return;
        }
        sendPacket(3, null);
        lastRequest = new Date();
    }

    @Override
    public synchronized String getArchiveLink(app.state.Device2.ServerKind channel) {
        app.state.Device2.FirmwareInfo info = firmwareInfo;
        if (info != null) {
            String fileName = info.fileName;
            if (fileName != null) {
                return (channel == app.state.Device2.ServerKind.TEST ? testFirmwareBaseUrl : firmwareBaseUrl).concat(fileName);
            }
        }
        return null;
    }

    /**
     * Scans option positions 1 to 3; -1 matches any digital type 3 to 5 or 11 to 13.
     */
    public final boolean hasDigitalSlotType(byte slotType) {
        int index = 1;
        while (true) {
            int secondGroup = 0;
            if (index > 3) {
                return false;
            }
            byte type = outputSlots[index].getValue();
            if (type == slotType) {
                return true;
            }
            int firstGroup = type >= 3 && type <= 5 ? 1 : 0;
            if (type >= 11 && type <= 13) {
                secondGroup = 1;
            }
            if (slotType == -1 && (firstGroup != 0 || secondGroup != 0)) {
                return true;
            }
            index++;
        }
    }

    /**
     * Position 1 of a slot is its clock source choice; unknown slots report no change.
     */
    public final boolean applyRoutingLevel(int slotId, byte value) {
        InputSlot slot = getSlot(slotId);
        if (slot != null) {
            ChoiceSetting clock = (ChoiceSetting) slot.getControl(1);
            if (clock != null) {
                return clock.selectValue(value);
            }
        }
        return false;
    }

    @Override
    public synchronized app.state.Device2.FileSnapshot getFileSnapshot() {
        app.state.Device2.FileSnapshot report = new app.state.Device2.FileSnapshot();
        report.status = fileState;
        report.chunkSize = fileSize;
        report.deviceVersion = firmwareVersion;
        report.uploadVersion = bootVersion;
        report.files = optionList;
        return report;
    }

    @Override
    public boolean isLocked() {
        return paused;
    }

    /**
     * True for any digital or USB card, or ethernet type 2 or 14; refreshControls uses this for
     * most color controls.
     */
    public final boolean hasAnyInputCard() {
        if (hasDigitalSlotType((byte) -1)) {
            return true;
        }
        if (hasUsbSlotType((byte) -1)) {
            return true;
        }
        if (isEthernetType((byte) 2)) {
            return true;
        }
        if (isEthernetType((byte) 14)) {
            return true;
        }
        return false;
    }

    /**
     * Expects a slider at position 3 of the slot; with none there the value is ignored and false
     * is returned.
     */
    public final boolean applySlotValue(int slotId, byte value) {
        InputSlot slot = getSlot(slotId);
        if (slot != null) {
            SeekBarSettingsItem level = (SeekBarSettingsItem) slot.getControl(3);
            if (level != null) {
                return level.setValue(value);
            }
        }
        return false;
    }

    /**
     * Sends a selection request only for an enabled slot that is not already selected.
     */
    @Override
    public void setInputSource(int index) {
        InputSlot slot = getSlot(index);
        if (slot != null && slot.isEnabled() && !slot.equals(selectedInput)) {
            selectSlot(slot);
        }
    }

    @Override
    public int getFilterPhase() {
        return inputFlags.getSelectedByte();
    }

    /**
     * Low 6 bits pick the slot, bit 6 is the selected flag and bit 7 standby. An id with no slot
     * sets selectedInput to null, and that move alone does not count as a change. Example: 0x45
     * selects slot 5 with selectedFlag true and standby off.
     */
    public final boolean applyRouting(int value) {
        InputSlot slot = getSlot((byte) (value & 0x3f));
        boolean unchanged = false;
        boolean slotChanged = slot != null && selectedInput != slot;
        boolean selected;
        if ((value & 0x40) != 0) {
            selected = true;
        } else {
            selected = false;
        }
        boolean changed = slotChanged | selectedFlag != selected;
        selectedInput = slot;
        selectedFlag = selected;
        boolean standby;
        if ((value & 0x80) != 0) {
            standby = true;
        } else {
            standby = false;
        }
        boolean result = changed | (standbyFlag != standby ? true : unchanged);
        standbyFlag = standby;
        return result;
    }

    /**
     * Only while disconnected.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (connectionState == 0) {
            controllerToggle.selectValue(enabled ? (byte) 1 : (byte) 0);
        }
    }

    @Override
    public int getState() {
        return connectionState;
    }

    /**
     * Null unless the selected slot is enabled with Type 2 or 3 and the DAC is not bypassed; FALSE
     * while remote control is active, else TRUE.
     */
    public Boolean getVolumeControlState() {
        InputSlot slot = selectedInput;
        if (slot == null) {
            return null;
        }
        if (!slot.isEnabled()) {
            return null;
        }
        ChoiceSetting type = (ChoiceSetting) selectedInput.getControl(2);
        if (type == null) {
            return null;
        }
        if (type.getValue() != 2 && type.getValue() != 3) {
            return null;
        }
        if (isDacBypassed()) {
            return null;
        }
        if (remoteControlActive) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Reports a change only when the name before the update was non-null and differs from the name
     * after it.
     */
    public final boolean applyRoutingText(int slotId, byte[] data) {
        InputSlot slot = getSlot(slotId);
        if (slot != null) {
            String previous = getSlotName(slot);
            Setting nameControl = slot.getControl(0);
            if (nameControl != null) {
                nameControl.updateFrom(data);
            }
            String current = getSlotName(slot);
            if (previous != null && !previous.equals(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the action lazily and keeps reusing it; synchronized so two callers cannot create
     * two.
     */
    @Override
    public synchronized DelayedAction getTimer() {
        if (delayedAction == null) {
            delayedAction = new DelayedAction();
        }
        return delayedAction;
    }

    /**
     * Address bytes 0-1 form the command. Command 80 rebuilds the whole network block with the
     * edited field (from address bytes 2-3, or byte 2 alone). 65535 is local: subcommand 0 is the
     * controller toggle and 1 gapless, sent only when the toggle accepts the value. Any other
     * command sends the rest of the address followed by the value.
     */
    @Override
    public void onValueChanged(Setting setting, byte[] address, byte[] value) {
        if (setting != null && address != null) {
            int command = Packet.bytesToUnsignedShort(address[0], address[1]);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                if (command != 80) {
                    if (command != 65535) {
                        stream.write(Arrays.copyOfRange(address, 2, address.length));
                        if (value != null) {
                            stream.write(value);
                        }
                        sendPacket(command, stream.toByteArray());
                    } else {
                        int localCommand = Packet.unsignedByte(address[2]);
                        if (localCommand != 0) {
                            // A gapless change rebuilds the UPnP manager with the new state before
                            // the packet is sent.
                            if (localCommand == 1 && gaplessToggle.updateFrom(value)) {
                                upnpClient = new UpnpManager(this, isEnabledNow(), upnpClient.getEntries(),
                                        upnpClient.getParams());
                                stream.write(Arrays.copyOfRange(address, 2, address.length));
                                if (value != null) {
                                    stream.write(value);
                                }
                                sendPacket(command, stream.toByteArray());
                            }
                        } else if (controllerToggle.updateFrom(value)) {
                            stream.write(Arrays.copyOfRange(address, 2, address.length));
                            if (value != null) {
                                stream.write(value);
                            }
                            sendPacket(command, stream.toByteArray());
                        }
                    }
                } else {
                    stream.write(buildPacket(0, address.length > 3 ? Packet.bytesToUnsignedShort(address[2], address[3])
                            : address.length > 2 ? Packet.unsignedByte(address[2]) : -1, value));
                    sendPacket(command, stream.toByteArray());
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

    /**
     * Reads the synchro card position; -1 matches type 10 or 15.
     */
    public final boolean isFourthSlotType(byte slotType) {
        byte type = outputSlots[4].getValue();
        if (type == slotType) {
            return true;
        }
        if (slotType == -1) {
            if (type == 10) {
                return true;
            }
            if (type == 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Value 0 unchecks and hides the slot, 1 shows the header unchecked with its controls hidden,
     * and 2 or more checks and shows it. Any value other than 1 is also stored as the slot's Type.
     */
    public final boolean applyRoutingValue(int slotId, byte value) {
        InputSlot slot = getSlot(slotId);
        boolean changed = false;
        if (slot != null) {
            boolean enabledChanged = slot.updateVisibility(value > 1);
            if (value > 0) {
                changed = true;
            }
            changed = slot.setVisibleAll(changed) | enabledChanged;
            if (value != 1) {
                ChoiceSetting type = (ChoiceSetting) slot.getControl(2);
                if (type != null) {
                    return type.selectValue(value) | changed;
                }
            }
        }
        return changed;
    }

    @Override
    public Float getBalance() {
        if (isRoutingActive()) {
            return volumeDb;
        }
        return null;
    }

    @Override
    public boolean isEnabledNow() {
        return gaplessToggle.getValue() == 1;
    }

    /**
     * Scans option positions 1 to 3; -1 matches any USB type 6, 7 or 8.
     */
    public final boolean hasUsbSlotType(byte slotType) {
        for (int index = 1; index <= 3; index++) {
            byte type = outputSlots[index].getValue();
            if (type == slotType) {
                return true;
            }
            if (slotType == -1 && (type == 6 || type == 7 || type == 8)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Current slot list: records of at least 7 length-prefixed bytes holding id, routing value,
     * slot value and clock level, then a 13-byte name starting at offset 8. Validation matches
     * applyGroupPacket. copyOfRange pads with zeros when the name runs past the end of the array.
     */
    public final boolean applySlotList(int count, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }
        int end = 0;
        for (int step = 0; step < Math.abs(count); step++) {
            if (length > end) {
                if (data[end] < 7) {
                    return false;
                }
                end += data[end] + 1;
            }
        }
        if (length != end) {
            return false;
        }
        List remaining = new ArrayList<>(inputSlots.keySet());
        boolean changed = false;
        for (int offset = 0; offset < end; offset += data[offset] + 1) {
            byte slotId = data[offset + 1];
            if (slotId >= 1 && slotId <= 27) {
                remaining.remove(Integer.valueOf(slotId));
                changed = changed | getSlot(slotId).setVisibleAll(true) | applyRoutingValue(slotId, data[offset + 2])
                        | applySlotValue(slotId, data[offset + 3]) | applyRoutingLevel(slotId, data[offset + 4])
                        | applyRoutingText(slotId, Arrays.copyOfRange(data, offset + 8, offset + 21));
            }
        }
        // A non-negative count means a full list, so every slot it did not name is unchecked, slot
        // 0 included.
        if (count >= 0) {
            for (int index = 0; index < remaining.size(); index++) {
                changed |= getSlot((Integer) remaining.get(index)).updateVisibility(false);
            }
        }
        return changed;
    }

    /**
     * One input source: a checkbox header plus controls at fixed positions (0 name, 1 clock, 2
     * type). A slot counts as enabled only while its header is both checked and visible.
     */
    public static class InputSlot {
        public int index;
        public final Map controls = new LinkedHashMap<>();
        public final BooleanSettingsItem header;
        public Device2.SignalType signalType;

        /**
         * Rejects any header that is not a BooleanSettingsItem, since the slot reads its checked
         * state.
         */
        public InputSlot(Setting setting, Device2.SignalType signalType) {
            if (!(setting instanceof BooleanSettingsItem)) {
                throw new IllegalArgumentException();
            }
            header = (BooleanSettingsItem) setting;
            this.signalType = signalType;
        }

        public Setting getControl(int position) {
            return (Setting) controls.get(position);
        }

        /**
         * Returns the header first, then the controls in insertion order, the shape getSection
         * flattens.
         */
        public Setting[] getSettings() {
            int size = controls.size();
            int position = 1;
            Setting[] settings = new Setting[size + 1];
            settings[0] = header;
            Iterator iterator = controls.values().iterator();
            while (iterator.hasNext()) {
                settings[position] = (Setting) iterator.next();
                position++;
            }
            return settings;
        }

        public String getDefaultName() {
            return header.getName();
        }

        public int getIndex() {
            return index;
        }

        public boolean isEnabled() {
            return isActive() && isVisible();
        }

        public boolean isActive() {
            return header.isChecked();
        }

        public boolean isVisible() {
            return header.isVisible();
        }

        /**
         * Null controls are rejected; a position already in use is replaced.
         */
        public void addControl(int position, Setting setting) {
            if (setting == null) {
                throw new IllegalArgumentException();
            }
            controls.put(position, setting);
        }

        /**
         * Sets the checked state; controls are shown only when the slot is now checked and its
         * header is visible.
         */
        public boolean updateVisibility(boolean active) {
            boolean changed = header.setChecked(active);
            return setControlsVisible(active && isVisible()) | changed;
        }

        /**
         * Returns the slot itself so putSlot can stamp and store it in one expression.
         */
        public InputSlot withIndex(int index) {
            this.index = index;
            return this;
        }

        public void setListener(Setting.ValueListener listener) {
            header.setListener(listener);
            for (Setting setting : (Collection<Setting>) controls.values()) {
                setting.setListener(listener);
            }
        }

        /**
         * Header visibility follows visible; controls are shown only when the slot is also
         * checked.
         */
        public boolean setVisibleAll(boolean visible) {
            boolean changed = header.setVisible(visible);
            return setControlsVisible(isActive() && visible) | changed;
        }

        public final boolean setControlsVisible(boolean visible) {
            boolean changed = false;
            for (Setting setting : (Collection<Setting>) controls.values()) {
                changed |= setting.setVisible(visible);
            }
            return changed;
        }

        /**
         * Only acts on slots whose header is visible, so slots the device has not listed stay
         * hidden even when their card is present.
         */
        public boolean refreshVisible(boolean visible) {
            if (header.isVisible()) {
                return setVisibleAll(visible);
            }
            return false;
        }

        /**
         * Slots without an explicit signal type get NONE.
         */
        public InputSlot(Setting setting) {
            this(setting, Device2.SignalType.NONE);
        }
    }
}
