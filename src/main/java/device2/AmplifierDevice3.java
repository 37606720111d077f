/*
 * Models one networked amplifier as a set of Setting objects built in the constructor.
 * parseMessage decodes incoming packets into those settings and returns a Pair of change flags and
 * a delay. User edits reach onValueChanged, which encodes them as outgoing commands;
 * firmware-transfer calls also send commands. All outgoing commands go through sendRaw to the
 * DataListener registered by applyPacket. protocolVersion, taken from command-0 payloads, selects
 * the status and section layouts, the display-mode setting and the packet builder. connectionState
 * goes from 0 to 1 on the first command-0 packet, to 2 on the first accepted status reply, and
 * back to 0 in clearState. The synchronized firmware methods store each reply in fields that
 * snapshot getters copy out.
 */
package device2;

import app.image.DelayedAction;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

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
import java.util.Random;

public class AmplifierDevice3 implements DeviceSettings2, Setting.ValueListener, Device2 {

    /**
     * Used only as the log tag when parseStatus rejects a command 2/3 payload.
     */
    public static final String TAG;

    /**
     * getLatestVersionLink and getArchiveLink use this prefix for every ServerKind except TEST.
     */
    public static String BASE_URL;

    /**
     * Chosen by getLatestVersionLink and getArchiveLink when the ServerKind is TEST.
     */
    public static String TEST_BASE_URL;

    /**
     * getVersionFileName returns this name, and getLatestVersionLink appends it to the chosen base
     * prefix.
     */
    public static String LATEST_FIRMWARE_FILE;

    /**
     * Static, so every instance shares it; getFirmwareFolder returns it.
     */
    public static String statusMessage;

    /**
     * Set by setFirmwareInfo; getArchiveLink builds a link only when this is non-null and carries
     * a fileName.
     */
    public Device2.FirmwareInfo firmwareInfo;

    /**
     * Parsed from the second field of a type-0 reply to command 88; queryVersion clears it before
     * sending a new query.
     */
    public Version currentVersion;

    /**
     * Written by type-0 and type-2 replies to command 88; deleteFile clears it when it is given a
     * version.
     */
    public Version targetVersion;

    /**
     * Null until a long-enough type-0 reply arrives; after that it is a list, empty when the
     * reply's file-list field is empty.
     */
    public List fileList;

    /**
     * queryVersion resets this to 0; setTransferredCount is the only other writer.
     */
    public int transferProgress;

    /**
     * Size word of a type-1 reply; forced back to 0 when it arrived negative, which marks a failed
     * reply.
     */
    public int openValue;

    /**
     * Unsigned 16-bit code from a type-1 reply; reported as crc by getListResult and cleared on
     * error replies.
     */
    public int openCode;

    public String openMessage;

    /**
     * Offset from a type-3 reply; on an append error it is rebuilt from the negative offset the
     * device sent.
     */
    public int writeOffset;

    public int writeCode;

    public String writeMessage;

    /**
     * -1 means no type-2 reply has been parsed since deleteFile or the last reply reset it.
     */
    public int installCode;

    public String installMessage;

    public String mediaMessage;

    public String mediaLabel;

    /**
     * Created lazily by getTimer under this object's lock, so callers always share one instance.
     */
    public DelayedAction sessionState;

    /**
     * Stored by restoreState and handed back unchanged by createParcel.
     */
    public Parcelable parcelData;

    /**
     * Time after which the version file counts as expired; isVersionFileExpired compares it with
     * the current time.
     */
    public Date lastUpdate;

    /**
     * Time after which a firmware check is due; setCheckDelay moves it forward, and
     * resetTransientState resets it only when asked.
     */
    public Date lastCheck;

    public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;

    /**
     * Last state given to setCheckState; unlike downloadState, it can move backwards.
     */
    public Device2.CheckState checkState;

    /**
     * The chained assignment initialises both checkState and downloadState to IDLE. downloadState
     * only ever advances in enum order.
     */
    public Device2.CheckState downloadState = checkState = Device2.CheckState.IDLE;

    /**
     * Status of the last type-0 reply; NO_RESPONSE while a query is pending.
     */
    public Device2.MediaState checkResponse;

    public Device2.MediaState openResponse;

    /**
     * Exposed through getWriteOffset and setWriteOffset; resetTransientState sets it back to 0.
     */
    public long lastRequestTime;

    /**
     * Chunk size from a type-0 reply: (byte + 1) shifted left by four.
     */
    public long checkSize;

    public Device2.MediaState writeResponse;

    public Device2.MediaState installResponse;

    public Device2.MediaState mediaResponse;

    /**
     * Adds jitter of 0 to 7 to coarse readings in decodeLevel.
     */
    public Random random;

    /**
     * The four release runnables clear the matching hold flag. parseMessage posts them 500 ms
     * after it sees an echoed edit.
     */
    public Runnable muteRelease;

    public Runnable modeRelease;

    public Runnable inputRelease;

    public Runnable feedbackRelease;

    /**
     * Receiver of every outgoing command; while it is null, sendRaw drops commands without notice.
     */
    public DataListener listener;

    public ProductModel deviceType;

    /**
     * -1 until a command-0 packet carries at least two payload bytes. The values 256 to 259 select
     * the status, section and page layouts.
     */
    public int protocolVersion;

    /**
     * Sequence of the last accepted command-0 packet; -1 lets the next one through without the age
     * check.
     */
    public int lastSequence;

    public boolean hasBeenSeen;

    public boolean remoteAuthorized;

    /**
     * Refreshed by refreshTimestamp; isStale reports true once 21 seconds pass without a refresh.
     */
    public Date lastContact;

    public int displayValue;

    /**
     * 0 means no announce seen, 1 means announced, 2 means a status reply was parsed; isActive
     * accepts 1 and 2, isReady only 2.
     */
    public int connectionState;

    /**
     * Integer.MIN_VALUE means no packet has set it up yet. Bit 0 means command-0 packets carry
     * live status; bit 1 means a packet with a patch other than 32 was seen.
     */
    public int statusFlags;

    /**
     * Bound to the main looper, so the hold-release runnables run on the UI thread.
     */
    public Handler handler;

    /**
     * While a hold flag is true, device reports for that control are ignored, so a value just sent
     * is not overwritten by a stale report.
     */
    public boolean muteHold;

    public boolean modeHold;

    public boolean inputHold;

    public boolean feedbackHold;

    /**
     * Last display mode seen among the modes applyDisplayMode remembers; -1 makes applyPendingMode
     * fall back to a default.
     */
    public byte pendingMode;

    /**
     * Bit 0x40 of the last mute byte; hasMuteFlag returns it.
     */
    public boolean lastPowerFlag;

    /**
     * Top bit of the first channel's meter value; secondFlag holds the same bit for the second
     * channel.
     */
    public boolean highFlag;

    public boolean secondFlag;

    /**
     * Meter readings for the two channels, replaced as a block by parseStatusV1 or piecewise by
     * updateStatus and updateChannelStatus.
     */
    public int powerMain;

    public int powerSecond;

    public int levelMain;

    public int levelSecond;

    public int temperatureMain;

    public int temperatureSecond;

    public ChoiceSetting muteSetting;

    /**
     * Single gain control, shown unless the amplifier mode is 1 or 2; in those modes applySettings
     * shows the two per-channel items instead.
     */
    public SeekBarSettingsItem gainMain;

    public SeekBarSettingsItem gainChannel1;

    public SeekBarSettingsItem gainChannel2;

    public SeekBarSettingsItem feedbackMain;

    public SeekBarSettingsItem feedbackChannel1;

    public SeekBarSettingsItem feedbackChannel2;

    public ChoiceSetting inputSetting;

    public ChoiceSetting channelSetting;

    public ChoiceSetting amplifierModeSetting;

    /**
     * Six shortcut slots. Slot i is addressed as command 96 with sub-byte i, and applyToShortcuts
     * controls their visibility.
     */
    public ChoiceSetting[] shortcutSettings;

    /**
     * Both display-mode settings use command 64. The V2 list is used whenever protocolVersion is
     * 258.
     */
    public ChoiceSetting displayModeSetting;

    public ChoiceSetting displayModeSettingV2;

    /**
     * Toggle whose true state maps to byte 0 and false to byte 1.
     */
    public ToggleSetting powerSetting;

    /**
     * Header item with no address and no listener; it groups the normal and dimmed brightness
     * sliders on the display page.
     */
    public ValueSettingsItem brightnessSetting;

    public SeekBarSettingsItem brightnessNormal;

    public SeekBarSettingsItem brightnessDimmed;

    public SeekBarSettingsItem brightnessSetting2;

    public ColorSetting colorSetting;

    public ColorSetting colorSetting2;

    /**
     * Holds one Integer entry, null until updateFirmwareVersion stores a version from a status
     * reply.
     */
    public ValueSettingsItem firmwareVersion;

    public ToggleSetting updaterSetting;

    /**
     * The slot items have no listener; only status replies change them. slotOptions indexes them
     * 0, 1 and 2.
     */
    public ValueSettingsItem slotEthernet;

    public ValueSettingsItem slotAnalog1;

    public ValueSettingsItem slotAnalog2;

    public ValueSettingsItem[] slotOptions;

    /**
     * Holds the identifier passed to the constructor; getIdentifier, equals and hashCode read it.
     */
    public ValueSettingsItem macAddress;

    /**
     * Starts as the loopback address, so setAddress always has a non-null value to compare
     * against.
     */
    public ValueSettingsItem ipAddress;

    /**
     * The network items share command 80. Each one's sub-byte is the field number that buildPacket
     * replaces when that item is edited.
     */
    public ChoiceSetting rolePreset;

    public ChoiceSetting roomSetting;

    public ChoiceSetting powerOverEthernetSetting;

    public ValueSettingsItem ipSettings;

    public TextSettingsItem nickname;

    public ChoiceSetting powerOffCommand;

    public ValueSettingsItem roomFunctions;

    public ValueSettingsItem groupFunctions;

    /**
     * Flag sets for group membership; index 0 comes from status and section replies, index 1 from
     * command-0 live status.
     */
    public FlagsSettingsItem muteGroups;

    public FlagsSettingsItem powerGroups;

    static {
        // TAG is assigned here and never changed afterwards.
        TAG = "";
        BASE_URL = "https://service.vendor.example/images/firmwares/m1/";
        // Built from BASE_URL at class load, so changing BASE_URL later does not update it.
        TEST_BASE_URL = BASE_URL + "test/";
        LATEST_FIRMWARE_FILE = "m1_latest.txt";
        statusMessage = "";
    }

    /**
     * Sets every field to its idle value, then builds the settings. Each editable setting gets
     * this object as its listener, so edits arrive in onValueChanged. Read-only ValueSettingsItem
     * entries get no listener.
     */
    public AmplifierDevice3(String identifier) {
        // All five media-reply states start as NO_RESPONSE, so snapshot getters report nothing
        // pending before any reply.
        Device2.MediaState noResponse = Device2.MediaState.NO_RESPONSE;
        checkResponse = noResponse;
        openResponse = noResponse;
        lastRequestTime = 0L;
        checkSize = 0L;
        writeResponse = noResponse;
        installResponse = noResponse;
        mediaResponse = noResponse;
        random = new Random();
        muteRelease = new Runnable() {
            @Override
            public void run() {
                setMuteHold(AmplifierDevice3.this, false);
            }
        };
        modeRelease = new Runnable() {
            @Override
            public void run() {
                setModeHold(AmplifierDevice3.this, false);
            }
        };
        inputRelease = new Runnable() {
            @Override
            public void run() {
                setInputHold(AmplifierDevice3.this, false);
            }
        };
        feedbackRelease = new Runnable() {
            @Override
            public void run() {
                setFeedbackHold(AmplifierDevice3.this, false);
            }
        };
        listener = null;
        deviceType = ProductModel.M1;
        protocolVersion = -1;
        lastSequence = -1;
        hasBeenSeen = false;
        remoteAuthorized = false;
        lastContact = new Date();
        displayValue = 0;
        connectionState = 0;
        // The sentinel makes the first command-0 packet reset statusFlags to 0 before it sets any
        // bits.
        statusFlags = Integer.MIN_VALUE;
        // Passing true also starts lastCheck, so isCheckDue and getEventTime have a time from
        // construction on.
        resetTransientState(true);
        handler = new Handler(Looper.getMainLooper());
        muteHold = false;
        modeHold = false;
        inputHold = false;
        feedbackHold = false;
        // -1 means no remembered display mode; applyPendingMode then picks 4 or 1 depending on the
        // protocol.
        pendingMode = -1;
        lastPowerFlag = false;
        highFlag = false;
        secondFlag = false;
        powerMain = 0;
        powerSecond = 0;
        levelMain = 0;
        levelSecond = 0;
        temperatureMain = 0;
        temperatureSecond = 0;

        // Mute choices map Muted to 1 and Unmuted to 0, the same values updateMute reads from the
        // low nibble of a reply byte.
        List<Pair<String, Byte>> muteOptions = new ArrayList<>();
        muteOptions.add(new Pair<>("Muted", (byte) 1));
        muteOptions.add(new Pair<>("Unmuted", (byte) 0));
        // onValueChanged reads the command from the first two bytes of this address. Command 18 is
        // also the case where parseMessage decodes mute reports.
        muteSetting = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18), muteOptions, (byte) 0);
        muteSetting.setListener(this);

        // One labeler is shared by all three gain items. The third numeric argument is max − min +
        // 1 (36 − (−36) + 1 = 73), the same pattern as the triples applySettings passes to
        // setRange.
        FormulaLabeler gainLabeler = new FormulaLabeler("", "", "", new float[]{0.0F, 0.5F}, 2.0F, 2.0F);
        // Sub-byte 2 marks the combined gain, 0 and 1 the channels. applyGain maps incoming
        // channel 0 or 2 to channel 1 and channel 1 to channel 2.
        gainMain = new SeekBarSettingsItem(false, "Gain", gainLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 2), -36, 36, 73, 0);
        gainMain.setListener(this);
        gainChannel1 = new SeekBarSettingsItem(false, "Gain 1", gainLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 0), -36, 36, 73, 0);
        gainChannel1.setListener(this);
        gainChannel2 = new SeekBarSettingsItem(false, "Gain 2", gainLabeler, 1, Setting.Packet.encodeShortByte(30, (byte) 1), -36, 36, 73, 0);
        gainChannel2.setListener(this);

        FormulaLabeler feedbackLabeler = new FormulaLabeler(null, null, "", new float[]{0.0F, 10.0F}, 2.0F, 2.0F);
        // Feedback runs 0 to 10 in 11 steps on command 49, with the same sub-byte scheme as gain.
        feedbackMain = new SeekBarSettingsItem(false, "Global feedback", feedbackLabeler, 1, Setting.Packet.encodeShortByte(49, (byte) 2), 0, 10, 11, 0);
        feedbackMain.setListener(this);
        feedbackChannel1 = new SeekBarSettingsItem(false, "Global feedback 1", feedbackLabeler, 1, Setting.Packet.encodeShortByte(49, (byte) 0), 0, 10, 11, 0);
        feedbackChannel1.setListener(this);
        feedbackChannel2 = new SeekBarSettingsItem(false, "Global feedback 2", feedbackLabeler, 1, Setting.Packet.encodeShortByte(49, (byte) 1), 0, 10, 11, 0);
        feedbackChannel2.setListener(this);

        // Input values run 1 to 5, matching the low five bits that parseStatusV1 and parseStatusV2
        // mask out of byte 7.
        List<Pair<String, Byte>> inputOptions = new ArrayList<>();
        inputOptions.add(new Pair<>("", (byte) 1));
        inputOptions.add(new Pair<>("", (byte) 2));
        inputOptions.add(new Pair<>("", (byte) 3));
        inputOptions.add(new Pair<>("", (byte) 4));
        inputOptions.add(new Pair<>("", (byte) 5));
        inputSetting = new ChoiceSetting(true, "Input", Setting.Packet.encodeShort(21), inputOptions, (byte) 1);
        inputSetting.setListener(this);

        // Channel values 0 and 1 match the top three bits of byte 7 in the live-status parsers.
        List<Pair<String, Byte>> channelOptions = new ArrayList<>();
        channelOptions.add(new Pair<>("Left", (byte) 0));
        channelOptions.add(new Pair<>("Right", (byte) 1));
        channelSetting = new ChoiceSetting(true, "Channel", Setting.Packet.encodeShort(52), channelOptions, (byte) 0);
        channelSetting.setListener(this);

        // Starting list of amplifier modes; refreshOptions swaps in a reduced or full list after
        // each slot change.
        List<Pair<String, Byte>> modeOptions = new ArrayList<>();
        modeOptions.add(new Pair<>("Stereo", (byte) 0));
        modeOptions.add(new Pair<>("Mono active bi-amp", (byte) 1));
        modeOptions.add(new Pair<>("Mono passive bi-amp", (byte) 2));
        modeOptions.add(new Pair<>("Bridge", (byte) 3));
        modeOptions.add(new Pair<>("Monaural 1", (byte) 4));
        modeOptions.add(new Pair<>("Monaural 2", (byte) 5));
        amplifierModeSetting = new ChoiceSetting(true, "Amplifier mode", Setting.Packet.encodeShort(50), modeOptions, (byte) 0);
        amplifierModeSetting.setListener(this);

        // Starting shortcut list without value 8; refreshOptions rebuilds it and adds 8 only when
        // the protocol is 258 or lower.
        List<Pair<String, Byte>> shortcutOptions = new ArrayList<>();
        shortcutOptions.add(new Pair<>("None", (byte) 0));
        shortcutOptions.add(new Pair<>("Global feedback", (byte) 1));
        shortcutOptions.add(new Pair<>("Input", (byte) 2));
        shortcutOptions.add(new Pair<>("Amplifier mode", (byte) 3));
        shortcutOptions.add(new Pair<>("Gain", (byte) 4));
        shortcutOptions.add(new Pair<>("Channel", (byte) 5));
        shortcutOptions.add(new Pair<>("Display mode", (byte) 6));
        shortcutOptions.add(new Pair<>("", (byte) 7));
        shortcutOptions.add(new Pair<>("Color", (byte) 9));
        shortcutSettings = new ChoiceSetting[6];
        // i runs from 0 to 5, giving labels Shortcut 1 to Shortcut 6 and sub-bytes 0 to 5 on
        // command 96.
        for (byte i = 0; i <= 5; i++) {
            String label = String.format(Locale.US, "Shortcut %d", i + 1);
            shortcutSettings[i] = new ChoiceSetting(true, label, Setting.Packet.encodeShortByte(96, i), shortcutOptions, (byte) 0);
            shortcutSettings[i].setListener(this);
        }

        List<Pair<String, Byte>> displayOptions = new ArrayList<>();
        displayOptions.add(new Pair<>("Off", (byte) 0));
        displayOptions.add(new Pair<>("Status", (byte) 1));
        displayOptions.add(new Pair<>("Power", (byte) 2));
        displayOptions.add(new Pair<>("Temperature", (byte) 3));
        displayModeSetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), displayOptions, (byte) 1);
        displayModeSetting.setListener(this);

        // The V2 list adds value 4 in second place and uses it as the default. applyDisplayMode
        // and applyPendingMode treat 4 like 0 and 1.
        List<Pair<String, Byte>> displayOptionsV2 = new ArrayList<>();
        displayOptionsV2.add(new Pair<>("Off", (byte) 0));
        displayOptionsV2.add(new Pair<>("", (byte) 4));
        displayOptionsV2.add(new Pair<>("Status", (byte) 1));
        displayOptionsV2.add(new Pair<>("Power", (byte) 2));
        displayOptionsV2.add(new Pair<>("Temperature", (byte) 3));
        displayModeSettingV2 = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), displayOptionsV2, (byte) 4);
        displayModeSettingV2.setListener(this);

        // Toggle pairs: true is sent as 0, false as 1, the inverse of the updater toggle below.
        List<Pair<Boolean, Byte>> powerOptions = new ArrayList<>();
        powerOptions.add(new Pair<>(Boolean.TRUE, (byte) 0));
        powerOptions.add(new Pair<>(Boolean.FALSE, (byte) 1));
        powerSetting = new ToggleSetting(true, "", Setting.Packet.encodeShort(65), powerOptions, (byte) 0);
        powerSetting.setListener(this);

        // Brightness sliders start at 1 to 10 with 10 steps. applyBrightness can widen the normal
        // and dimmed ranges when a reply gives a maximum.
        FormulaLabeler brightnessLabeler = new FormulaLabeler("", new float[]{0.0F, 10.0F});
        brightnessSetting = new ValueSettingsItem(true, "Brightness");
        // Sub-bytes 3, 4 and 2 match the which values that applyBrightness dispatches on.
        brightnessNormal = new SeekBarSettingsItem("\t\tNormal", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte) 3), 1, 10, 10, 10);
        brightnessNormal.setListener(this);
        brightnessDimmed = new SeekBarSettingsItem("\t\tDimmed", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte) 4), 1, 10, 10, 10);
        brightnessDimmed.setListener(this);
        brightnessSetting2 = new SeekBarSettingsItem("Brightness", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte) 2), 1, 10, 10, 10);
        brightnessSetting2.setListener(this);

        // Eight packed color ints map to indices 0 to 7. Both color settings share the list and
        // differ only in sub-byte 0 or 2 on command 67.
        List<Pair<Integer, Byte>> colors = new ArrayList<>();
        colors.add(new Pair<>(-65536, (byte) 0));
        colors.add(new Pair<>(-16711936, (byte) 1));
        colors.add(new Pair<>(-16776961, (byte) 2));
        colors.add(new Pair<>(-1, (byte) 3));
        colors.add(new Pair<>(-256, (byte) 4));
        colors.add(new Pair<>(-65281, (byte) 5));
        colors.add(new Pair<>(-16711681, (byte) 6));
        colors.add(new Pair<>(0, (byte) 7));
        colorSetting = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte) 0), colors, new byte[]{0, 10}, new byte[]{});
        colorSetting.setListener(this);
        colorSetting2 = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte) 2), colors, new byte[]{0, 10}, new byte[]{});
        colorSetting2.setListener(this);

        // A null entry leaves getSelectedObject null until a version arrives. isCheckDue,
        // getPowerText and matchesScope each handle that null.
        List<Pair<Integer, Byte>> versionEntries = new ArrayList<>();
        versionEntries.add(new Pair<>(null, (byte) 0));
        firmwareVersion = new ValueSettingsItem(true, "Firmware version", 0, versionEntries, (byte) 0);

        List<Pair<Boolean, Byte>> updaterOptions = new ArrayList<>();
        updaterOptions.add(new Pair<>(Boolean.TRUE, (byte) 1));
        updaterOptions.add(new Pair<>(Boolean.FALSE, (byte) 0));
        // Uses command 65535 with sub-byte 16. It starts at value 1, so isUpgraderEnabled is true
        // until setUpgraderEnabled changes it.
        updaterSetting = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte) 16), updaterOptions, (byte) 1);
        updaterSetting.setListener(this);

        // updateSlots always writes 64, so after any status reply the ethernet slot reads as
        // Control.
        List<Pair<String, Byte>> ethernetOptions = new ArrayList<>();
        ethernetOptions.add(new Pair<>("None", (byte) 0));
        ethernetOptions.add(new Pair<>("Control", (byte) 64));
        slotEthernet = new ValueSettingsItem(true, "Slot ethernet", 0, ethernetOptions, (byte) 0);

        // isOnState and countOnlineSlots count only values 1 and 2 as active analog slots; -1, 0
        // and 3 do not count.
        List<Pair<String, Byte>> analogOptions = new ArrayList<>();
        analogOptions.add(new Pair<>("Unknown", (byte) -1));
        analogOptions.add(new Pair<>("None", (byte) 0));
        analogOptions.add(new Pair<>("Analog in left", (byte) 1));
        analogOptions.add(new Pair<>("Analog in right", (byte) 2));
        analogOptions.add(new Pair<>("Digital in", (byte) 3));
        slotAnalog1 = new ValueSettingsItem(true, "Slot analog 1", 0, analogOptions, (byte) 0);
        slotAnalog2 = new ValueSettingsItem(true, "Slot analog 2", 0, analogOptions, (byte) 0);
        // Index 0 is the ethernet slot; countOnlineSlots and isOnState only look at indices 1 and
        // 2.
        slotOptions = new ValueSettingsItem[]{slotEthernet, slotAnalog1, slotAnalog2};

        List<Pair<String, Byte>> macEntries = new ArrayList<>();
        macEntries.add(new Pair<>(identifier, (byte) 0));
        macAddress = new ValueSettingsItem(true, "MAC address", 0, macEntries, (byte) 0);

        List<Pair<InetAddress, Byte>> ipEntries = new ArrayList<>();
        // getInetAddress starts with this entry, and setAddress replaces it the first time a
        // packet reports a different address.
        InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
        ipEntries.add(new Pair<>(loopbackAddress, (byte) 0));
        ipAddress = new ValueSettingsItem(true, "IP address", 0, ipEntries, (byte) 0);

        // Value 4 (Custom) is the one applySettings uses to show the room and group function
        // items.
        List<Pair<String, Byte>> roleOptions = new ArrayList<>();
        roleOptions.add(new Pair<>("Power master", (byte) 1));
        roleOptions.add(new Pair<>("Master", (byte) 2));
        roleOptions.add(new Pair<>("Client", (byte) 3));
        roleOptions.add(new Pair<>("Custom", (byte) 4));
        rolePreset = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(80, (byte) 1), roleOptions, (byte) 2);
        rolePreset.setListener(this);

        List<Pair<String, Byte>> roomOptions = new ArrayList<>();
        roomOptions.add(new Pair<>("1", (byte) 0));
        roomOptions.add(new Pair<>("2", (byte) 1));
        roomOptions.add(new Pair<>("3", (byte) 2));
        roomOptions.add(new Pair<>("4", (byte) 3));
        roomOptions.add(new Pair<>("5", (byte) 4));
        roomOptions.add(new Pair<>("6", (byte) 5));
        roomOptions.add(new Pair<>("7", (byte) 6));
        // Room values 0 to 6 on command 80 sub-byte 0; parseMessage also selects a room from each
        // command-0 sequence byte.
        roomSetting = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte) 0), roomOptions, (byte) 0);
        roomSetting.setListener(this);

        List<Pair<String, Byte>> poeOptions = new ArrayList<>();
        poeOptions.add(new Pair<>("", (byte) 0));
        poeOptions.add(new Pair<>("If Power-over-Ethernet", (byte) 1));
        poeOptions.add(new Pair<>("Yes", (byte) 2));
        // Sub-byte 5. refreshOptions rebuilds this list and keeps the third option only while the
        // ethernet slot reads 64.
        powerOverEthernetSetting = new ChoiceSetting(true, "", Setting.Packet.encodeShortByte(80, (byte) 5), poeOptions, (byte) 1);
        powerOverEthernetSetting.setListener(this);

        List<Pair<String, Byte>> ipModeEntries = new ArrayList<>();
        ipModeEntries.add(new Pair<>("", (byte) 0));
        ipModeEntries.add(new Pair<>("Direct-Link", (byte) 1));
        ipModeEntries.add(new Pair<>("Manual", (byte) 2));
        // No address and no listener; only status and section replies change it, through
        // updateIpSettings.
        ipSettings = new ValueSettingsItem(true, "IP settings", 0, ipModeEntries, (byte) 0);

        // Sub-byte 6. The 13 matches the 13-byte name field in both packet builders, whose last
        // byte is forced to 0.
        nickname = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13, true, "");
        nickname.setListener(this);

        List<Pair<String, Byte>> powerOffOptions = new ArrayList<>();
        powerOffOptions.add(new Pair<>("", (byte) 0));
        powerOffOptions.add(new Pair<>("Yes", (byte) 1));
        // Sub-byte 7 only appears in buildPacketV2 output, so edits on older protocols are sent
        // without it.
        powerOffCommand = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte) 7), powerOffOptions, (byte) 1);
        powerOffCommand.setListener(this);

        roomFunctions = new ValueSettingsItem(true, "Room functions");
        groupFunctions = new ValueSettingsItem(true, "Group functions");

        List<Pair<String, Byte>> groups = new ArrayList<>();
        groups.add(new Pair<>("Group 1", (byte) 0));
        groups.add(new Pair<>("Group 2", (byte) 1));
        groups.add(new Pair<>("Group 3", (byte) 2));
        groups.add(new Pair<>("Group 4", (byte) 3));
        groups.add(new Pair<>("Group 5", (byte) 4));
        groups.add(new Pair<>("Group 6", (byte) 5));
        groups.add(new Pair<>("Group 7", (byte) 6));
        groups.add(new Pair<>("Group 8", (byte) 7));
        // Mute groups are addressed (80, 3, 0) and power groups (80, 2, 1). buildPacket compares
        // the field number with bytesToUnsignedShort of the same two sub-bytes to find which one
        // was edited.
        muteGroups = new FlagsSettingsItem(true, "\t\tMute", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 0), groups, (byte) 0, false, false);
        muteGroups.setListener(this);
        powerGroups = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(80, (byte) 2, (byte) 1), groups, (byte) 0, false, false);
        powerGroups.setListener(this);
    }

    /**
     * Every outgoing command goes through here with tag 2 and this object as sender. Nothing is
     * queued when no listener is set.
     */
    private void sendRaw(int command, byte[] data) {
        DataListener current = listener;
        if (current != null) {
            current.onData(2, this, command, data);
        }
    }

    /**
     * Callers treat the boolean from selectValue as a change flag when they build result bits.
     */
    private boolean updateAmplifierMode(byte value) {
        return amplifierModeSetting.selectValue(value);
    }

    /**
     * Channel 0 or 2 updates the combined slider and channel 1; channel 1 updates the combined
     * slider and channel 2; other channels change nothing. Only the per-channel result is
     * returned.
     */
    private boolean applyGain(byte channel, int value) {
        if (channel != 0 && channel != 2) {
            if (channel == 1) {
                gainMain.setValue(value);
                return gainChannel2.setValue(value);
            }
            return false;
        }
        gainMain.setValue(value);
        return gainChannel1.setValue(value);
    }

    /**
     * Status replies pass bytes 6 to 8 here. Bytes 0 and 1 set the analog slots and the third byte
     * is not read. The ethernet slot is forced to 64 each call, so it only reports a change the
     * first time.
     */
    private boolean updateSlots(byte[] bytes) {
        int size = bytes.length;
        boolean changed = slotEthernet.setValue((byte) 64);
        if (size > 0) {
            changed |= slotAnalog1.setValue(bytes[0]);
        }
        if (size > 1) {
            return slotAnalog2.setValue(bytes[1]) | changed;
        }
        return changed;
    }

    /**
     * which 0 or 2 sets the single brightness slider; 3 and 4 set normal and dimmed. A max of 1 or
     * more first re-ranges them, so max 16 gives 1..16 in 16 steps; callers pass -1 to keep the
     * range.
     */
    private boolean applyBrightness(byte which, int value, int max) {
        if (which != 0 && which != 2) {
            if (which != 3) {
                if (which != 4) {
                    return false;
                }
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
        return brightnessSetting2.setValue(value);
    }

    private boolean updateChannel(byte value) {
        return channelSetting.selectValue(value);
    }

    /**
     * Byte 4, when present, is a brightness value applied with the same which selector. Any which
     * other than 0 or 2 updates brightness only. The full array, not only bytes 0 to 3, goes to
     * updateFrom.
     */
    private boolean applyColor(byte which, byte[] bytes) {
        int length = bytes.length;
        boolean brightness;
        if (length > 4) {
            brightness = applyBrightness(which, bytes[4], -1);
        } else {
            brightness = false;
        }
        boolean color;
        if (which != 0) {
            if (which != 2) {
                return brightness;
            }
            color = colorSetting2.updateFrom(Arrays.copyOfRange(bytes, 0, length));
        } else {
            color = colorSetting.updateFrom(Arrays.copyOfRange(bytes, 0, length));
        }
        return color | brightness;
    }

    /**
     * Dispatches command 2/3 payloads by protocolVersion. Every layout requires an exact length,
     * and Integer.MIN_VALUE tells parseMessage to log and ignore the payload.
     */
    private int parseStatus(byte[] bytes) {
        if ((bytes != null ? bytes.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(bytes[0], bytes[1]);
        int version = this.protocolVersion;
        if (version == 256) {
            return parseStatus22(bytes);
        }
        if (version == 257) {
            return parseStatus38(bytes);
        }
        if (version == 258) {
            return parseStatus47(bytes);
        }
        if (version == 259) {
            return parseStatus52(bytes);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Layout for protocol 256: slots in bytes 6 to 8, display mode 9, power 10, color 11 to 15,
     * shortcuts 16 to 21. Bits 0 and 1 together mark a change that needs applySettings.
     */
    private int parseStatus22(byte[] bytes) {
        if ((bytes != null ? bytes.length : 0) != 22) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(bytes[0], bytes[1]);
        int flags;
        if (updateSlots(Arrays.copyOfRange(bytes, 6, 9))) {
            refreshOptions(2);
            // 1671 has bits 0 to 2 set, so a slot change always passes the (result & 3) == 3 test
            // in parseMessage and re-runs applySettings.
            flags = 1671;
        } else {
            flags = 0;
        }
        int result = flags | applyDisplayMode(bytes[9]);
        if (updatePowerSetting(bytes[10])) {
            result |= 1;
        }
        if (applyColor((byte) 0, Arrays.copyOfRange(bytes, 11, 16))) {
            result |= 1;
        }
        if (applyShortcuts(Arrays.copyOfRange(bytes, 16, 22))) {
            return result | 3;
        }
        return result;
    }

    /**
     * Protocol 257 adds the firmware version in bytes 0 and 1, then role, IP mode and PoE in bytes
     * 22 to 24 and the nickname in bytes 25 to 37.
     */
    private int parseStatus38(byte[] bytes) {
        if ((bytes != null ? bytes.length : 0) != 38) {
            return Integer.MIN_VALUE;
        }
        int flags = updateFirmwareVersion(Packet.bytesToUnsignedShort(bytes[0], bytes[1])) ? 1 : 0;
        if (updateSlots(Arrays.copyOfRange(bytes, 6, 9))) {
            refreshOptions(2);
            // Assigning rather than OR-ing drops the firmware flag, but 1671 already contains bit
            // 0.
            flags = 1671;
        }
        int result = flags | applyDisplayMode(bytes[9]);
        if (updatePowerSetting(bytes[10])) {
            result |= 1;
        }
        if (applyColor((byte) 0, Arrays.copyOfRange(bytes, 11, 16))) {
            result |= 1;
        }
        if (applyShortcuts(Arrays.copyOfRange(bytes, 16, 22))) {
            result |= 3;
        }
        if (updateRolePreset(bytes[22])) {
            result |= 5;
        }
        if (updateIpSettings(bytes[23])) {
            result |= 5;
        }
        if (updatePoe(bytes[24])) {
            result |= 5;
        }
        if (updateNickname(Arrays.copyOfRange(bytes, 25, 38))) {
            return result | 0x15;
        }
        return result;
    }

    /**
     * Protocol 258 extends the 38-byte layout with the own power-group byte at 38 and mute groups
     * at 39 to 46, both stored under index 0.
     */
    private int parseStatus47(byte[] bytes) {
        if ((bytes != null ? bytes.length : 0) != 47) {
            return Integer.MIN_VALUE;
        }
        int flags = updateFirmwareVersion(Packet.bytesToUnsignedShort(bytes[0], bytes[1])) ? 1 : 0;
        if (updateSlots(Arrays.copyOfRange(bytes, 6, 9))) {
            refreshOptions(2);
            flags = 1671;
        }
        int result = flags | applyDisplayMode(bytes[9]);
        if (updatePowerSetting(bytes[10])) {
            result |= 1;
        }
        if (applyColor((byte) 0, Arrays.copyOfRange(bytes, 11, 16))) {
            result |= 1;
        }
        if (applyShortcuts(Arrays.copyOfRange(bytes, 16, 22))) {
            result |= 3;
        }
        if (updateRolePreset(bytes[22])) {
            result |= 5;
        }
        if (updateIpSettings(bytes[23])) {
            result |= 5;
        }
        if (updatePoe(bytes[24])) {
            result |= 5;
        }
        if (updateNickname(Arrays.copyOfRange(bytes, 25, 38))) {
            result |= 0x15;
        }
        if (applyPowerGroups(0, bytes[38])) {
            result |= 0xd;
        }
        if (applyMuteGroups(0, Arrays.copyOfRange(bytes, 39, 47))) {
            return result | 0xd;
        }
        return result;
    }

    /**
     * Protocol 259 puts two brightness pairs in bytes 16 to 19, which moves shortcuts to 20 to 25.
     * The network fields follow at 26 to 29, the nickname at 30 to 42 and the groups at 43 to 51.
     */
    private int parseStatus52(byte[] bytes) {
        if ((bytes != null ? bytes.length : 0) != 52) {
            return Integer.MIN_VALUE;
        }
        int flags = updateFirmwareVersion(Packet.bytesToUnsignedShort(bytes[0], bytes[1])) ? 1 : 0;
        if (updateSlots(Arrays.copyOfRange(bytes, 6, 9))) {
            refreshOptions(2);
            flags = 1671;
        }
        int result = flags | applyDisplayMode(bytes[9]);
        if (updatePowerSetting(bytes[10])) {
            result |= 1;
        }
        if (applyColor((byte) 0, Arrays.copyOfRange(bytes, 11, 16))) {
            result |= 1;
        }
        // Each pair is sent as maximum then value, so bytes[17] is the value and bytes[16] the new
        // range top for normal brightness.
        if (applyBrightness((byte) 3, bytes[17], bytes[16])) {
            result |= 1;
        }
        if (applyBrightness((byte) 4, bytes[19], bytes[18])) {
            result |= 1;
        }
        if (applyShortcuts(Arrays.copyOfRange(bytes, 20, 26))) {
            result |= 3;
        }
        if (updateRolePreset(bytes[26])) {
            result |= 5;
        }
        if (updateIpSettings(bytes[27])) {
            result |= 5;
        }
        if (updatePoe(bytes[28])) {
            result |= 5;
        }
        if (updatePowerOffCommand(bytes[29])) {
            result |= 5;
        }
        if (updateNickname(Arrays.copyOfRange(bytes, 30, 43))) {
            result |= 0x15;
        }
        if (applyPowerGroups(0, bytes[43])) {
            result |= 0xd;
        }
        if (applyMuteGroups(0, Arrays.copyOfRange(bytes, 44, 52))) {
            return result | 0xd;
        }
        return result;
    }

    /**
     * Returns 1 or 0 so callers can OR it straight into result flags. Protocol 258 uses the V2
     * list, where mode 4 is also remembered for applyPendingMode.
     */
    private int applyDisplayMode(byte mode) {
        if (protocolVersion == 258) {
            if (displayModeSettingV2.selectValue(mode)) {
                if (mode == 0 || mode == 4 || mode == 1) {
                    this.pendingMode = mode;
                }
                return 1;
            }
        } else if (displayModeSetting.selectValue(mode)) {
            if (mode == 0 || mode == 1) {
                this.pendingMode = mode;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Same channel mapping as applyGain: 0 or 2 go to feedback channel 1, 1 to channel 2, and the
     * combined item follows either one.
     */
    private boolean applyFeedback(byte channel, int value) {
        if (channel != 0 && channel != 2) {
            if (channel == 1) {
                feedbackMain.setValue(value);
                return feedbackChannel2.setValue(value);
            }
            return false;
        }
        feedbackMain.setValue(value);
        return feedbackChannel1.setValue(value);
    }

    /**
     * Accepts only 0 to 65535 and reports a change only when the stored Integer differs; receiving
     * 270 twice returns true, then false.
     */
    private boolean updateFirmwareVersion(int version) {
        if (version >= 0 && version <= 65535) {
            if (firmwareVersion.getSelectedObject() != null && ((Integer) firmwareVersion.getSelectedObject()).intValue() == version) {
                return false;
            }
            List list = new ArrayList<>();
            list.add(new Pair(Integer.valueOf(version), Byte.valueOf((byte) 0)));
            firmwareVersion.setValues(list);
            return true;
        }
        return false;
    }

    private boolean updateInput(byte value) {
        return inputSetting.selectValue(value);
    }

    private boolean updatePowerSetting(byte value) {
        return powerSetting.selectValue(value);
    }

    /**
     * The low nibble selects the mute state and bit 0x40 is kept as lastPowerFlag. For 0x41 the
     * state is 1 and the flag true. A change in either one counts.
     */
    private boolean updateMute(byte value) {
        boolean wasMuted = muteSetting.getValue() == 1;
        muteSetting.selectValue((byte) (value & 0xf));
        boolean changed = wasMuted != (muteSetting.getValue() == 1);
        boolean power = (value & 0x40) != 0;
        changed |= lastPowerFlag != power;
        lastPowerFlag = power;
        return changed;
    }

    public static int protocolOf(AmplifierDevice3 session) {
        return session.protocolVersion;
    }

    /**
     * Protocol 258 and lower, including the unset -1, use the 26-byte section; 259 uses 48 bytes;
     * any other version returns 0, meaning no change.
     */
    private int parseSection(int index, byte[] bytes) {
        int version = this.protocolVersion;
        if (version <= 258) {
            return parseSection26(index, bytes);
        }
        if (version == 259) {
            return parseSection48(index, bytes);
        }
        return 0;
    }

    public static boolean ethernetStateOf(AmplifierDevice3 session, byte state) {
        return session.isEthernetState(state);
    }

    /**
     * Byte 0 is room, 1 role, 2 power group, 3 to 10 mute groups, 11 IP mode, 12 PoE, 13 to 25
     * nickname. The index picks which group slot the flags are stored under.
     */
    private int parseSection26(int index, byte[] bytes) {
        int result = 0;
        if ((bytes != null ? bytes.length : 0) != 26) {
            return Integer.MIN_VALUE;
        }
        if (updateRoom(bytes[0])) {
            // Assignments here rather than OR: 7 still contains every bit of 5, so a room change
            // is not lost when the role also changes.
            result = 5;
        }
        if (updateRolePreset(bytes[1])) {
            result = 7;
        }
        if (applyPowerGroups(index, bytes[2])) {
            result |= 0xd;
        }
        if (applyMuteGroups(index, Arrays.copyOfRange(bytes, 3, 11))) {
            result |= 0xd;
        }
        if (updateIpSettings(bytes[11])) {
            result |= 5;
        }
        if (updatePoe(bytes[12])) {
            result |= 5;
        }
        if (updateNickname(Arrays.copyOfRange(bytes, 13, 26))) {
            return result | 0x15;
        }
        return result;
    }

    /**
     * Static setters called by the release runnables; each returns the value it stored.
     */
    public static boolean setMuteHold(AmplifierDevice3 session, boolean value) {
        session.muteHold = value;
        return value;
    }

    /**
     * Same fields as the 26-byte section, plus the power-off command in byte 26; bytes 27 to 47
     * are not read.
     */
    private int parseSection48(int index, byte[] bytes) {
        int result = 0;
        if ((bytes != null ? bytes.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }
        if (updateRoom(bytes[0])) {
            result = 5;
        }
        if (updateRolePreset(bytes[1])) {
            result = 7;
        }
        if (applyPowerGroups(index, bytes[2])) {
            result |= 0xd;
        }
        if (applyMuteGroups(index, Arrays.copyOfRange(bytes, 3, 11))) {
            result |= 0xd;
        }
        if (updateIpSettings(bytes[11])) {
            result |= 5;
        }
        if (updatePoe(bytes[12])) {
            result |= 5;
        }
        if (updateNickname(Arrays.copyOfRange(bytes, 13, 26))) {
            result |= 0x15;
        }
        if (updatePowerOffCommand(bytes[26])) {
            return result | 5;
        }
        return result;
    }

    public static boolean setModeHold(AmplifierDevice3 session, boolean value) {
        session.modeHold = value;
        return value;
    }

    /**
     * Only the high nibble of the first byte is used, so 0x30 gives 3. A byte with its top bit set
     * keeps the sign bits after the arithmetic shift; 0x90 becomes 0xF9.
     */
    private boolean applyMuteGroups(int index, byte[] bytes) {
        if ((bytes != null ? bytes.length : 0) > 0) {
            return muteGroups.applyPackedFlags(index, (byte) (bytes[0] >> 4));
        }
        return false;
    }

    public static boolean setInputHold(AmplifierDevice3 session, boolean value) {
        session.inputHold = value;
        return value;
    }

    private boolean updateIpSettings(byte value) {
        return ipSettings.setValue(value);
    }

    public static boolean setFeedbackHold(AmplifierDevice3 session, boolean value) {
        session.feedbackHold = value;
        return value;
    }

    /**
     * Reads ASCII up to the first zero byte or the array end, so "Amp" followed by zeros becomes
     * "Amp". Null or empty input sets the text to an empty string.
     */
    private boolean updateNickname(byte[] bytes) {
        String name;
        if (bytes != null && bytes.length > 0) {
            int end;
            for (end = 0; end < bytes.length && bytes[end] != 0; end++) {}
            name = new String(bytes, 0, end, Charset.forName("US-ASCII"));
            if (name.length() <= 0) {
                name = "";
            }
        } else {
            name = "";
        }
        return nickname.setText(name);
    }

    /**
     * Returns the firmware-transfer state machine to idle and restarts lastUpdate. With false,
     * lastCheck is kept, so clearState and resetProgress do not move a scheduled check.
     */
    private void resetTransientState(boolean resetCheck) {
        firmwareState = Device2.FirmwareState.FW_SM_IDLE;
        downloadState = checkState = Device2.CheckState.IDLE;
        lastUpdate = new Date();
        if (resetCheck) {
            lastCheck = new Date();
        }
        Device2.MediaState noResponse = Device2.MediaState.NO_RESPONSE;
        checkResponse = noResponse;
        openResponse = noResponse;
        writeResponse = noResponse;
        installResponse = noResponse;
        lastRequestTime = 0L;
    }

    private boolean updatePowerOffCommand(byte value) {
        return powerOffCommand.selectValue(value);
    }

    /**
     * Counts the two analog slots whose value is 1 or 2, giving 0, 1 or 2; refreshOptions and
     * applySettings base their mode choices on it.
     */
    private int countOnlineSlots() {
        int count = 0;
        for (byte i = 1; i <= 2; i++) {
            byte mode = slotOptions[i].getValue();
            if (mode == 2 || mode == 1) {
                count++;
            }
        }
        return count;
    }

    private boolean updateRolePreset(byte value) {
        return rolePreset.selectValue(value);
    }

    /**
     * Only bit 0x40 of the byte matters. It is stored as flag 0 of the given index, so 0x40 sets
     * it and 0x3F clears it.
     */
    private boolean applyPowerGroups(int index, int flags) {
        return powerGroups.applyValue(index, (byte) 0, (flags & 0x40) != 0);
    }

    private boolean isHighBit(int value) {
        return (value & 0x80) != 0;
    }

    private boolean updateRoom(byte value) {
        return roomSetting.selectValue(value);
    }

    /**
     * The unset -1 and all versions up to 258 build the shorter legacy section; 259 adds the
     * power-off byte.
     */
    private byte[] buildPacket(int index, int field, byte[] bytes) {
        if (protocolVersion <= 258) {
            return buildPacketLegacy(index, field, bytes);
        }
        return buildPacketV2(index, field, bytes);
    }

    private boolean updatePoe(byte value) {
        return powerOverEthernetSetting.selectValue(value);
    }

    /**
     * Rebuilds the whole command-80 section from current settings and puts the edited field's
     * bytes in its place. When each getValues yields one byte, the result is the 26 bytes
     * parseSection26 reads.
     */
    private byte[] buildPacketLegacy(int index, int field, byte[] bytes) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (field == 0) {
                stream.write(bytes);
            } else {
                stream.write(roomSetting.getValues());
            }
            if (field == 1) {
                stream.write(bytes);
            } else {
                stream.write(rolePreset.getValues());
            }
            // The power-group field number is bytesToUnsignedShort(2, 1), from that item's
            // address. Its bytes[1] decides whether 0x40 is written; otherwise the stored index
            // flag decides.
            stream.write((field == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? bytes[1] != 0 : powerGroups.getFlag(index)) ? 64 : 0);
            byte mode;
            // The mute group number goes in the low three bits, bit 8 is the flag, and the nibble
            // is shifted up to match the >> 4 in applyMuteGroups. Group 3 with the flag set gives
            // 0xB0.
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
                mode = bytes[0];
                if (bytes[1] != 0) {
                    mode = (byte) (mode | 8);
                }
            } else {
                mode = muteGroups.getSelectedByte();
                if (muteGroups.getFlag(index)) {
                    mode = (byte) (mode | 8);
                }
            }
            stream.write(mode << 4);
            // Seven zero bytes fill positions 4 to 10, so the IP mode lands at offset 11, where
            // the section parsers read it.
            for (int i = 0; i < 7; i++) {
                stream.write(0);
            }
            if (field == 4) {
                stream.write(bytes);
            } else {
                stream.write(ipSettings.getValues());
            }
            if (field == 5) {
                stream.write(bytes);
            } else {
                stream.write(powerOverEthernetSetting.getValues());
            }
            // Field 6 is the nickname. Any other field keeps the stored name. The 13-byte copy
            // pads short names with zeros and truncates long ones.
            if (field != 6) {
                bytes = nickname.getValues();
            }
            byte[] name = Arrays.copyOf(bytes == null ? "".getBytes() : bytes, 13);
            // Forcing the last byte to zero keeps at most 12 characters, so updateNickname always
            // finds a terminator.
            name[12] = 0;
            stream.write(name);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return stream.toByteArray();
    }

    /**
     * Takes six bytes: two 16-bit power words decoded by decodeLevel, then one level byte per
     * channel. It reports whether any of the four stored meters changed.
     */
    private boolean updateStatus(byte[] data) {
        boolean result = false;
        int value1 = Packet.bytesToUnsignedShort(data[0], data[1]);
        int value2 = Packet.bytesToUnsignedShort(data[2], data[3]);
        int value3 = Packet.unsignedByte(data[4]);
        int value4 = Packet.unsignedByte(data[5]);
        int power1 = decodeLevel(value1);
        int power2 = decodeLevel(value2);
        if (powerMain != power1) {
            powerMain = power1;
            result = true;
        }
        if (powerSecond != power2) {
            powerSecond = power2;
            result = true;
        }
        if (levelMain != value3) {
            levelMain = value3;
            result = true;
        }
        if (levelSecond != value4) {
            levelSecond = value4;
            return true;
        }
        return result;
    }

    /**
     * Same layout as buildPacketLegacy plus a trailing power-off byte, which field 7 replaces,
     * giving the 27 bytes that sit at the front of the 48-byte section.
     */
    private byte[] buildPacketV2(int index, int field, byte[] bytes) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (field == 0) {
                stream.write(bytes);
            } else {
                stream.write(roomSetting.getValues());
            }
            if (field == 1) {
                stream.write(bytes);
            } else {
                stream.write(rolePreset.getValues());
            }
            stream.write((field == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? bytes[1] != 0 : powerGroups.getFlag(index)) ? 64 : 0);
            byte mode;
            if (field == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
                mode = bytes[0];
                if (bytes[1] != 0) {
                    mode = (byte) (mode | 8);
                }
            } else {
                mode = muteGroups.getSelectedByte();
                if (muteGroups.getFlag(index)) {
                    mode = (byte) (mode | 8);
                }
            }
            stream.write(mode << 4);
            for (int i = 0; i < 7; i++) {
                stream.write(0);
            }
            if (field == 4) {
                stream.write(bytes);
            } else {
                stream.write(ipSettings.getValues());
            }
            if (field == 5) {
                stream.write(bytes);
            } else {
                stream.write(powerOverEthernetSetting.getValues());
            }
            byte[] nameBytes;
            if (field == 6) {
                nameBytes = bytes;
            } else {
                nameBytes = nickname.getValues();
            }
            byte[] name = Arrays.copyOf(nameBytes == null ? "".getBytes() : nameBytes, 13);
            name[12] = 0;
            stream.write(name);
            if (field == 7) {
                stream.write(bytes);
            } else {
                stream.write(powerOffCommand.getValues());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return stream.toByteArray();
    }

    /**
     * Reports whether the version changed, so parseMessage only runs its refresh hook on a change.
     */
    private boolean setProtocol(int version) {
        boolean changed = this.protocolVersion != version;
        this.protocolVersion = version;
        return changed;
    }

    /**
     * Returns five groups in the order of getSectionNames. The protocol 258 variant uses the V2
     * display, color and brightness items and leaves out the updater and power-off command.
     */
    private Object[][] getPages() {
        Object[] audio = new Object[]{muteSetting, inputSetting, channelSetting, amplifierModeSetting, gainMain, gainChannel1, gainChannel2, feedbackMain, feedbackChannel1, feedbackChannel2};
        Object[] shortcuts = new Object[]{shortcutSettings[0], shortcutSettings[1], shortcutSettings[2], shortcutSettings[3], shortcutSettings[4], shortcutSettings[5]};
        if (protocolVersion == 258) {
            return new Object[][]{
                    audio,
                    new Object[]{displayModeSettingV2, powerSetting, colorSetting2, brightnessSetting2},
                    shortcuts,
                    new Object[]{firmwareVersion, slotEthernet, slotAnalog1, slotAnalog2},
                    new Object[]{macAddress, ipAddress, ipSettings, nickname, rolePreset, roomSetting, powerOverEthernetSetting, roomFunctions, powerGroups, groupFunctions, muteGroups}
            };
        }
        return new Object[][]{
                audio,
                new Object[]{displayModeSetting, powerSetting, brightnessSetting, brightnessNormal, brightnessDimmed, colorSetting},
                shortcuts,
                new Object[]{firmwareVersion, updaterSetting, slotEthernet, slotAnalog1, slotAnalog2},
                new Object[]{macAddress, ipAddress, ipSettings, nickname, rolePreset, roomSetting, powerOverEthernetSetting, powerOffCommand, roomFunctions, powerGroups, groupFunctions, muteGroups}
        };
    }

    /**
     * Indices outside 0 to 5 are ignored. A change is judged by comparing the slot's value before
     * and after applyToShortcuts, not by its return value.
     */
    private boolean applyShortcut(byte index, byte value) {
        if (index >= 0 && index <= 5) {
            byte previous = shortcutSettings[index].getValue();
            applyToShortcuts(shortcutSettings[index], value);
            if (previous != shortcutSettings[index].getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs from slot 5 down to 0, so the later slots already hold new values when an earlier slot
     * decides which following slots to show.
     */
    private boolean applyShortcuts(byte[] bytes) {
        boolean applied = false;
        for (byte i = 5; i >= 0; i--) {
            applied |= applyShortcut(i, bytes[i]);
        }
        return applied;
    }

    // Values above 8192 are coarse (x10) readings; a small random offset is added.
    private int decodeLevel(int value) {
        // For 0x2005 the masked value is 8197, giving 50 plus 0 to 7. Values up to 8192 come back
        // unchanged, and the top two bits of the word are always dropped.
        int masked = value & 0x3fff;
        return masked > 8192 ? (masked - 8192) * 10 + random.nextInt(8) : masked;
    }

    /**
     * Parses protocol 258 live status from a command-0 payload. Bytes 0 to 4 are mute groups (only
     * byte 0 is read), then mute, mode, channel/input, feedback nibbles and two gain bytes. Bytes
     * 11 to 18 are meters. Gain is skipped while feedbackHold is set.
     */
    private int parseStatusV1(int groupFlags, byte[] bytes) {
        boolean second = false;
        int length;
        if (bytes != null) {
            length = bytes.length;
        } else {
            length = 0;
        }
        int result;
        if (applyPowerGroups(1, groupFlags)) {
            result = 13;
        } else {
            result = 0;
        }
        // Mute-group changes share value 13 with power-group changes, so this assignment keeps the
        // same bits.
        if (length > 0 && applyMuteGroups(1, Arrays.copyOfRange(bytes, 0, 5))) {
            result = 13;
        }
        if (length > 5 && !muteHold && updateMute(bytes[5])) {
            result |= 0x205;
        }
        if (length > 6 && !modeHold && updateAmplifierMode(bytes[6])) {
            result |= 7;
        }
        if (length > 7 && !inputHold) {
            // Byte 7 packs the channel in bits 5 to 7 and the input in bits 0 to 4; 0x23 gives
            // channel 1 and input 3.
            if (updateChannel((byte) (bytes[7] >> 5 & 7))) {
                result |= 5;
            }
            if (updateInput((byte) (bytes[7] & 0x1f))) {
                result |= 0x407;
            }
        }
        if (length > 8 && !feedbackHold) {
            if (applyFeedback((byte) 0, (byte) (bytes[8] >> 4 & 0xf))) {
                result |= 5;
            }
            if (applyFeedback((byte) 1, (byte) (bytes[8] & 0xf))) {
                result |= 5;
            }
        }
        if (length > 10 && !feedbackHold) {
            if (applyGain((byte) 0, bytes[9])) {
                result |= 1;
            }
            if (applyGain((byte) 1, bytes[10])) {
                result |= 1;
            }
        }
        // Meters need all 19 bytes; shorter payloads keep the previous meter values.
        if (length < 19) {
            return result;
        }
        int value1 = Packet.bytesToUnsignedShort(bytes[11], bytes[12]);
        int value2 = Packet.bytesToUnsignedShort(bytes[13], bytes[14]);
        int level1 = Packet.unsignedByte(bytes[15]);
        int level2 = Packet.unsignedByte(bytes[16]);
        int temperature1 = Packet.unsignedByte(bytes[17]);
        int temperature2 = Packet.unsignedByte(bytes[18]);
        boolean first;
        // The top bit of each 16-bit power word goes to highFlag or secondFlag and the rest is the
        // power. 0x8064 gives flag true and power 100.
        if ((value1 & 0x8000) != 0) {
            first = true;
        } else {
            first = false;
        }
        if ((0x8000 & value2) != 0) {
            second = true;
        }
        int power1 = value1 & 0x7fff;
        int power2 = value2 & 0x7fff;
        if (powerMain != power1) {
            result |= 4;
        }
        if (powerSecond != power2) {
            result |= 4;
        }
        if (highFlag != first) {
            result |= 4;
        }
        if (secondFlag != second) {
            result |= 4;
        }
        if (levelMain != level1) {
            result |= 4;
        }
        if (levelSecond != level2) {
            result |= 4;
        }
        if (temperatureMain != temperature1) {
            result |= 4;
        }
        // Every meter is compared before any is written, so the change bit reflects old against
        // new for all eight at once.
        int flags = temperatureSecond != temperature2 ? result | 4 : result;
        highFlag = first;
        secondFlag = second;
        powerMain = power1;
        powerSecond = power2;
        levelMain = level1;
        levelSecond = level2;
        temperatureMain = temperature1;
        temperatureSecond = temperature2;
        return flags;
    }

    /**
     * Protocol 259 variant of parseStatusV1. Bytes 0 to 10 are parsed the same way, but bytes 11
     * to 16 go through updateStatus with decodeLevel and bytes 17 and 18 go through
     * updateChannelStatus.
     */
    private int parseStatusV2(int groupFlags, byte[] bytes) {
        int length;
        if (bytes != null) {
            length = bytes.length;
        } else {
            length = 0;
        }
        boolean powerGroupsChanged = applyPowerGroups(1, groupFlags);
        int result = 13;
        // result keeps 13 only when the mute groups changed; otherwise it falls back to 13 or 0
        // depending on the power groups.
        int initial = powerGroupsChanged ? 13 : 0;
        if (length <= 0 || !applyMuteGroups(1, Arrays.copyOfRange(bytes, 0, 5))) {
            result = initial;
        }
        if (length > 5 && !muteHold && updateMute(bytes[5])) {
            result |= 0x205;
        }
        if (length > 6 && !modeHold && updateAmplifierMode(bytes[6])) {
            result |= 7;
        }
        if (length > 7 && !inputHold) {
            if (updateChannel((byte) (bytes[7] >> 5 & 7))) {
                result |= 5;
            }
            if (updateInput((byte) (bytes[7] & 0x1f))) {
                result |= 0x407;
            }
        }
        if (length > 8 && !feedbackHold) {
            if (applyFeedback((byte) 0, (byte) (bytes[8] >> 4 & 0xf))) {
                result |= 5;
            }
            if (applyFeedback((byte) 1, (byte) (bytes[8] & 0xf))) {
                result |= 5;
            }
        }
        if (length > 10 && !feedbackHold) {
            if (applyGain((byte) 0, bytes[9])) {
                result |= 1;
            }
            if (applyGain((byte) 1, bytes[10])) {
                result |= 1;
            }
        }
        if (length >= 17 && updateStatus(Arrays.copyOfRange(bytes, 11, 17))) {
            result |= 4;
        }
        if (length >= 19 && updateChannelStatus(Arrays.copyOfRange(bytes, 17, 19))) {
            return result | 4;
        }
        return result;
    }

    /**
     * Each byte holds a temperature in its low seven bits and a flag in bit 7, so 0xC5 gives 69
     * and true. A change in any of the four fields counts.
     */
    private boolean updateChannelStatus(byte[] data) {
        boolean result = false;
        int value1 = Packet.unsignedByte(data[0]);
        int value2 = Packet.unsignedByte(data[1]);
        int temperature1 = maskLevel(value1);
        int temperature2 = maskLevel(value2);
        boolean flag1 = isHighBit(value1);
        boolean flag2 = isHighBit(value2);
        if (temperatureMain != temperature1) {
            temperatureMain = temperature1;
            result = true;
        }
        if (temperatureSecond != temperature2) {
            temperatureSecond = temperature2;
            result = true;
        }
        if (highFlag != flag1) {
            highFlag = flag1;
            result = true;
        }
        if (secondFlag != flag2) {
            secondFlag = flag2;
            return true;
        }
        return result;
    }

    // Sets the given shortcut and shows following shortcuts up to the first unused one.
    private boolean applyToShortcuts(Setting setting, byte value) {
        // found is true once the given setting is matched; only slots after it are affected.
        // Setting a slot to 0 hides every later slot; a non-zero value stops after showing the
        // first unused later slot, leaving the rest as they were. Returns whether the setting was
        // one of the six.
        boolean found = false;
        for (int i = 0; i <= 5; i++) {
            ChoiceSetting shortcut = shortcutSettings[i];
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

    /**
     * Only stage 2 does anything, and the method returns false either way. With one active analog
     * slot the mode list drops Stereo and Mono active bi-amp; with two it is restored; with none
     * it is left as it was.
     */
    private boolean refreshOptions(int stage) {
        if (stage == 2) {
            int count = countOnlineSlots();
            if (count != 1) {
                if (count == 2) {
                    List<Pair<String, Byte>> fullModes = new ArrayList<>();
                    fullModes.add(new Pair<>("Stereo", (byte) 0));
                    fullModes.add(new Pair<>("Mono active bi-amp", (byte) 1));
                    fullModes.add(new Pair<>("Mono passive bi-amp", (byte) 2));
                    fullModes.add(new Pair<>("Bridge", (byte) 3));
                    fullModes.add(new Pair<>("Monaural 1", (byte) 4));
                    fullModes.add(new Pair<>("Monaural 2", (byte) 5));
                    amplifierModeSetting.setOptions(fullModes);
                }
            } else {
                List<Pair<String, Byte>> singleModes = new ArrayList<>();
                singleModes.add(new Pair<>("Mono passive bi-amp", (byte) 2));
                singleModes.add(new Pair<>("Bridge", (byte) 3));
                singleModes.add(new Pair<>("Monaural 1", (byte) 4));
                singleModes.add(new Pair<>("Monaural 2", (byte) 5));
                amplifierModeSetting.setOptions(singleModes);
            }
            List<Pair<String, Byte>> shortcutOptions = new ArrayList<>();
            shortcutOptions.add(new Pair<>("None", (byte) 0));
            shortcutOptions.add(new Pair<>("Global feedback", (byte) 1));
            shortcutOptions.add(new Pair<>("Input", (byte) 2));
            shortcutOptions.add(new Pair<>("Amplifier mode", (byte) 3));
            shortcutOptions.add(new Pair<>("Gain", (byte) 4));
            shortcutOptions.add(new Pair<>("Channel", (byte) 5));
            shortcutOptions.add(new Pair<>("Display mode", (byte) 6));
            shortcutOptions.add(new Pair<>("", (byte) 7));
            // The brightness shortcut (value 8) is offered only for protocols up to 258, including
            // the unset -1.
            if (protocolOf(this) <= 258) {
                shortcutOptions.add(new Pair<>("Brightness", (byte) 8));
            }
            shortcutOptions.add(new Pair<>("Color", (byte) 9));
            for (byte i = 0; i <= 5; i++) {
                shortcutSettings[i].setOptions(shortcutOptions);
            }
            List<Pair<String, Byte>> poeOptions = new ArrayList<>();
            poeOptions.add(new Pair<>("", (byte) 0));
            poeOptions.add(new Pair<>("If Power-over-Ethernet", (byte) 1));
            // The third PoE option is offered only while the ethernet slot reads 64, which
            // updateSlots always writes.
            if (ethernetStateOf(this, (byte) 64)) {
                poeOptions.add(new Pair<>("Yes", (byte) 2));
            }
            powerOverEthernetSetting.setOptions(poeOptions);
        }
        return false;
    }

    /**
     * Recomputes visibility and gain ranges from the current mode, input and slots. parseMessage
     * calls it when a result has bits 0 and 1 set and the device is in state 2. The return value
     * ORs together the results of every setVisible call.
     */
    private boolean applySettings() {
        byte mode = amplifierModeSetting.getValue();
        // Mode and input are shown when any analog slot is active. Channel is shown only with two
        // active slots and a mode other than 0 or 1.
        boolean changed = amplifierModeSetting.setVisible(isOnState((byte) -128)) | channelSetting.setVisible(countOnlineSlots() == 2 && mode != 0 && mode != 1) | inputSetting.setVisible(isOnState((byte) -128));
        if (isOnState((byte) -128)) {
            InputOption option = getInputOption();
            int id;
            if (option != null) {
                id = option.getCode();
            } else {
                id = -1;
            }
            // Mode 3 with input 1 gives −12..36; neither gives −36..12; exactly one of them gives
            // −24..24. Each range has 49 steps.
            if (mode == 3 && id == 1) {
                gainMain.setRange(-12, 36, 49);
                gainChannel1.setRange(-12, 36, 49);
                gainChannel2.setRange(-12, 36, 49);
            } else if (mode != 3 && id != 1) {
                gainMain.setRange(-36, 12, 49);
                gainChannel1.setRange(-36, 12, 49);
                gainChannel2.setRange(-36, 12, 49);
            } else {
                gainMain.setRange(-24, 24, 49);
                gainChannel1.setRange(-24, 24, 49);
                gainChannel2.setRange(-24, 24, 49);
            }
            // Modes 1 and 2 drive the channels separately, so the per-channel gain and feedback
            // items replace the combined ones.
            if (mode != 2 && mode != 1) {
                changed |= gainMain.setVisible(true) | gainChannel1.setVisible(false) | gainChannel2.setVisible(false) | feedbackMain.setVisible(true) | feedbackChannel1.setVisible(false) | feedbackChannel2.setVisible(false);
            } else {
                changed |= gainMain.setVisible(false) | gainChannel1.setVisible(true) | gainChannel2.setVisible(true) | feedbackMain.setVisible(false) | feedbackChannel1.setVisible(true) | feedbackChannel2.setVisible(true);
            }
        } else {
            changed |= gainMain.setVisible(false) | gainChannel1.setVisible(false) | gainChannel2.setVisible(false) | feedbackMain.setVisible(false) | feedbackChannel1.setVisible(false) | feedbackChannel2.setVisible(false);
        }
        changed |= ipSettings.setVisible(isEthernetState((byte) 64));
        // Room and group function items are shown only for role preset 4.
        if (rolePreset.getValue() == 4) {
            changed |= powerGroups.setVisible(true) | muteGroups.setVisible(true) | roomFunctions.setVisible(true) | groupFunctions.setVisible(true);
        } else {
            changed |= powerGroups.setVisible(false) | muteGroups.setVisible(false) | roomFunctions.setVisible(false) | groupFunctions.setVisible(false);
        }
        return changed;
    }

    private int maskLevel(int value) {
        return value & 0x7f;
    }

    /**
     * Five names; the index passed to buildSection selects a name and the matching getPages group.
     */
    private String[] getSectionNames() {
        return new String[]{"Audio", "Display", "Shortcuts", "Installed options", "Network"};
    }

    // -128 matches any analog slot in mode 1 or 2.
    private boolean isOnState(byte state) {
        // Any other state value must equal one of the two analog slots exactly; the ethernet slot
        // is not checked.
        for (byte i = 1; i <= 2; i++) {
            byte current = slotOptions[i].getValue();
            if (current == state) {
                return true;
            }
            if (state == -128 && (current == 2 || current == 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * -128 also matches 64, which updateSlots always writes, so both 64 and -128 are true after
     * the first status reply.
     */
    private boolean isEthernetState(byte state) {
        byte current = slotEthernet.getValue();
        if (current == state) {
            return true;
        }
        return state == -128 && current == 64;
    }

    @Override
    public boolean isActive() {
        int state = connectionState;
        // The announced state 1 counts as active, so parseMessage handles non-zero commands before
        // the first status reply too.
        return state == 1 || state == 2;
    }

    @Override
    public boolean hasFlagSet() {
        // The MIN_VALUE sentinel has bit 0 clear, so this is false until a live-status packet sets
        // the bit.
        return (statusFlags & 1) != 0;
    }

    @Override
    public void onDisconnect() {
        // onDisconnect, onPause, onResume and onStop send command 17 with bytes 0, 1, 2 and 3.
        // parseMessage clears state when a command-17 report carries 2, or carries 1 and is not an
        // echo.
        sendRaw(17, new byte[]{0});
    }

    @Override
    public void onStop() {
        sendRaw(17, new byte[]{3});
    }

    @Override
    public synchronized long getWriteOffset() {
        // Returns lastRequestTime, which setWriteOffset sets and resetTransientState zeroes.
        return lastRequestTime;
    }

    @Override
    public synchronized void setLatestEventTime(long time) {
        lastUpdate = new Date(time);
    }

    @Override
    public String getIdentifier() {
        return (String) macAddress.getSelectedObject();
    }

    /**
     * Returns to the pre-announce state without touching settings. It returns whether a connection
     * was in place, which lets parseMessage report 32 only when something was reset.
     */
    @Override
    public boolean clearState() {
        boolean changed = connectionState != 0;
        connectionState = 0;
        statusFlags = Integer.MIN_VALUE;
        lastSequence = -1;
        hasBeenSeen = false;
        resetTransientState(false);
        return changed;
    }

    /**
     * Sends command 88 type 1 with the create flag and a zero-terminated path in the platform
     * charset. The reply fills the open fields through case 1 of handleFirmwareReply.
     */
    @Override
    public synchronized void listFile(String path, boolean create) {
        openResponse = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(1);
            stream.write(create ? 1 : 0);
            stream.write(path.getBytes());
            stream.write(0);
            sendRaw(88, stream.toByteArray());
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void resetProgress() {
        resetTransientState(false);
    }

    @Override
    public synchronized void setUpgraderEnabled(boolean enabled) {
        updaterSetting.selectValue(enabled ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean refreshTimestamp() {
        lastContact = new Date();
        return true;
    }

    @Override
    public boolean isFlagged() {
        // Reads power-group flag 1, the one command-0 live status fills, and only once a status
        // reply made the device ready.
        if (isReady()) {
            return powerGroups.getFlag(1);
        }
        return false;
    }

    @Override
    public void applyPacket(DataListener dataListener) {
        // The listener set here receives every command sent through sendRaw; passing null stops
        // all output.
        listener = dataListener;
    }

    @Override
    public void setInvertedPhase(boolean standby) {}

    @Override
    public Boolean getInvertedPhase() {
        return null;
    }

    @Override
    public boolean isLocked() {
        return remoteAuthorized;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) ipAddress.getSelectedObject();
    }

    @Override
    public void onResume() {
        sendRaw(17, new byte[]{2});
    }

    @Override
    public synchronized String getLatestVersionLink(Device2.ServerKind type) {
        // Joins the server prefix for the given kind with getVersionFileName.
        return (type == Device2.ServerKind.TEST ? TEST_BASE_URL : BASE_URL).concat(getVersionFileName());
    }

    @Override
    public void setPowered(boolean authorized) {
        remoteAuthorized = authorized;
    }

    /**
     * Returns null for a null packet, an unknown command, a stale announce or a packet that
     * arrives before live status. Otherwise it returns (result flags, delay), where the delay is
     * 500 only on the first announce and -1 otherwise.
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
        byte first;
        if (length > 0) {
            first = payload[0];
        } else {
            first = 0;
        }
        byte second;
        if (length > 1) {
            second = payload[1];
        } else {
            second = 0;
        }
        // Non-zero commands are dropped until the device is active and bit 0 of statusFlags is
        // set. Either branch marks bit 1 when the patch differs from 32.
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
        // Source 1 marks an echo of a command sent from here; echoes start holds instead of being
        // treated as device state.
        boolean echo = source == 1;
        int delay = -1;
        int result = 0;
        if (command != 0) {
            switch (command) {
                case 2:
                case 3:
                    if (!echo) {
                        int parsed = parseStatus(payload);
                        if (parsed != Integer.MIN_VALUE) {
                            // The first accepted status moves state 1 to 2 and adds 0x23, whose
                            // low bits trigger applySettings below.
                            if (connectionState == 1) {
                                connectionState = 2;
                                result = parsed | 0x23;
                            } else {
                                result = parsed;
                            }
                        } else {
                            Log.i(TAG, Arrays.toString(payload));
                        }
                    }
                    break;
                case 17:
                    // Only payloads starting with 2, or 1 from a non-echo source, reset the
                    // connection; 32 is reported only when clearState found a live connection.
                    if (length > 0 && (first != 1 || !echo) && (first == 2 || first == 1) && clearState()) {
                        result = 32;
                    }
                    break;
                case 18:
                    // An echo holds the control for 500 ms; device reports that arrive during the
                    // hold are dropped so they cannot undo a recent edit.
                    if (echo) {
                        muteHold = true;
                        handler.postDelayed(muteRelease, 500L);
                    } else if (muteHold) {
                        break;
                    }
                    if (length > 0 && updateMute(first)) {
                        result = 517;
                    }
                    break;
                case 21:
                    if (echo) {
                        inputHold = true;
                        handler.postDelayed(inputRelease, 500L);
                    } else if (inputHold) {
                        break;
                    }
                    if (length > 0 && updateInput(first)) {
                        result = 1031;
                    }
                    break;
                case 30:
                    // Gain reports have no hold and need both a channel byte and a value byte.
                    if (length > 1 && applyGain(first, second)) {
                        result = 1;
                    }
                    break;
                case 49:
                    if (echo) {
                        feedbackHold = true;
                        handler.postDelayed(feedbackRelease, 500L);
                    } else if (feedbackHold) {
                        break;
                    }
                    if (length > 1 && applyFeedback(first, second)) {
                        result = 5;
                    }
                    break;
                case 50:
                    if (echo) {
                        modeHold = true;
                        handler.postDelayed(modeRelease, 500L);
                    } else if (modeHold) {
                        break;
                    }
                    if (length > 0 && updateAmplifierMode(first)) {
                        result = 7;
                    }
                    break;
                case 52:
                    // Channel reports share inputHold and inputRelease with input reports.
                    if (echo) {
                        inputHold = true;
                        handler.postDelayed(inputRelease, 500L);
                    } else if (inputHold) {
                        break;
                    }
                    if (length > 0 && updateChannel(first)) {
                        result = 5;
                    }
                    break;
                case 64:
                    if (length > 0) {
                        result = applyDisplayMode(first);
                    }
                    break;
                case 65:
                    if (length > 0 && updatePowerSetting(first)) {
                        result = 1;
                    }
                    break;
                case 66:
                    // With only the selector byte the value defaults to 10; -1 keeps the current
                    // slider range.
                    if (length > 0 && applyBrightness(first, length <= 1 ? 10 : (int) second, -1)) {
                        result = 1;
                    }
                    break;
                case 67:
                    // The selector byte is removed, so applyColor sees only the color bytes and
                    // the optional brightness byte.
                    if (length > 1 && applyColor(first, Arrays.copyOfRange(payload, 1, length))) {
                        result = 1;
                    }
                    break;
                case 80:
                    if (length > 0) {
                        result = parseSection(0, Arrays.copyOfRange(payload, 0, length));
                    }
                    break;
                case 88:
                    // Firmware replies are accepted only from a non-echo source with patch 32; any
                    // other patch just marks bit 1.
                    if (!echo) {
                        if (packet.getPatch() != 32) {
                            statusFlags |= 2;
                        } else if (length > 0) {
                            handleFirmwareReply(first, payload, length);
                        }
                    }
                    break;
                case 96:
                    if (length > 1 && applyShortcut(first, second)) {
                        result = 3;
                    }
                    break;
                // Unknown non-zero commands return null rather than an empty result.
                default:
                    return null;
            }
        } else {
            result = 32;
            // The sequence is compared modulo 256. Last 250 and new 3 gives 9, accepted; last 10
            // and new 5 gives 251, which is above 127 and dropped as older.
            if (lastSequence != -1 && ((packet.getSequence() - lastSequence) & 0xff) > 127) {
                return null;
            }
            lastSequence = packet.getSequence();
            int flags = setAddress(packet.getAddress()) ? 1 : 0;
            roomSetting.selectValue((byte) packet.getSequence());
            // The first two payload bytes are the protocol version; shorter payloads set it to -1.
            if (setProtocol(length >= 2 ? Packet.bytesToUnsignedShort(payload[0], payload[1]) : -1)) {
                refreshOptions(1);
            }
            int version = this.protocolVersion;
            // Protocols 256 and 257 carry no live status here and leave bit 0 alone. 258 and 259
            // parse it and set bit 0; other versions clear it.
            if (version != 256 && version != 257) {
                if (version == 258) {
                    if (length > 2) {
                        byte[] statusData = Arrays.copyOfRange(payload, 2, length);
                        flags |= parseStatusV1(packet.getFlags(), statusData);
                        statusFlags |= 1;
                    }
                } else if (version == 259) {
                    if (length > 2) {
                        byte[] statusData = Arrays.copyOfRange(payload, 2, length);
                        flags |= parseStatusV2(packet.getFlags(), statusData);
                        statusFlags |= 1;
                    }
                } else {
                    statusFlags &= ~1;
                }
            }
            // State 0 becomes 1 and returns 32, or 96 when live status is present, with a 500 ms
            // delay. State 1 with live status returns 64. Otherwise the parsed change flags are
            // returned.
            int state = connectionState;
            if (state == 0) {
                connectionState = 1;
                if ((statusFlags & 1) != 0) {
                    result = 96;
                }
                delay = 500;
            } else if (state == 1 && (statusFlags & 1) != 0) {
                result = 64;
            } else {
                result = flags;
            }
        }
        // Bits 0 and 1 together mean visibility or ranges may need updating, but only once the
        // device is in state 2.
        if ((result & 3) == 3 && connectionState == 2) {
            applySettings();
        }
        return new Pair<>(result, delay);
    }

    /**
     * The first payload byte picks the reply type, and the fields after it are little-endian. Each
     * case resets its result fields first, so a reply that is too short leaves them empty or
     * NOT_READY.
     */
    private synchronized void handleFirmwareReply(byte type, byte[] payload, int length) {
        String defaultVersion = "0";
        switch (type) {
            case 0: {
                checkResponse = Device2.MediaState.NO_RESPONSE;
                checkSize = 0L;
                currentVersion = null;
                targetVersion = null;
                fileList = null;
                int remaining = length - 1;
                // A check reply needs more than five bytes after the type: status, size byte, then
                // zero-terminated current version, target version and a comma list of files.
                if (remaining > 5) {
                    ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = buffer.get();
                    if (status == 0) {
                        checkResponse = Device2.MediaState.NOT_READY;
                    } else if (status == 1) {
                        checkResponse = Device2.MediaState.OK;
                    } else if (status == 2) {
                        checkResponse = Device2.MediaState.NO_MEDIA;
                    } else {
                        checkResponse = Device2.MediaState.ERROR;
                    }
                    // For a size byte of 0x1F the chunk size is (31 + 1) << 4 = 512.
                    checkSize = (Packet.unsignedByte(buffer.get()) + 1) << 4;
                    StringBuilder builder = new StringBuilder();
                    while (buffer.hasRemaining()) {
                        char c = (char) buffer.get();
                        if (c == '\0') {
                            break;
                        }
                        builder.append(c);
                    }
                    // An empty version field is stored as the version "0".
                    currentVersion = new Version(builder.length() > 0 ? builder.toString() : defaultVersion);
                    StringBuilder builder1 = new StringBuilder();
                    while (buffer.hasRemaining()) {
                        char c = (char) buffer.get();
                        if (c == '\0') {
                            break;
                        }
                        builder1.append(c);
                    }
                    targetVersion = new Version(builder1.length() > 0 ? builder1.toString() : defaultVersion);
                    StringBuilder builder2 = new StringBuilder();
                    while (buffer.hasRemaining()) {
                        char c = (char) buffer.get();
                        if (c == '\0') {
                            break;
                        }
                        builder2.append(c);
                    }
                    fileList = new ArrayList<>();
                    if (builder2.length() > 0) {
                        // The split pattern merges runs of commas, so "a,,b" gives [a, b],
                        // although a leading comma still gives an empty first entry.
                        fileList.addAll(Arrays.asList(builder2.toString().split(",+")));
                    }
                }
                break;
            }
            case 1: {
                openResponse = Device2.MediaState.NO_RESPONSE;
                openValue = 0;
                openCode = 0;
                openMessage = null;
                int remaining = length - 1;
                // An open reply needs more than seven bytes: a signed 32-bit size, an unsigned
                // 16-bit code and an optional message. The message stays null when nothing follows
                // the code.
                if (remaining > 7) {
                    ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    openValue = buffer.getInt();
                    openCode = Short.toUnsignedInt(buffer.getShort());
                    openMessage = null;
                    while (buffer.hasRemaining()) {
                        if (openMessage == null) {
                            openMessage = "";
                        }
                        char c = (char) buffer.get();
                        if (c == '\0') {
                            break;
                        }
                        openMessage = openMessage + c;
                    }
                    // A negative size marks failure. Code 0 maps to NOT_READY, 2 to NO_MEDIA and
                    // anything else to ERROR, and the size and code are then zeroed.
                    if (openValue < 0) {
                        int code = openCode;
                        if (code == 0) {
                            openResponse = Device2.MediaState.NOT_READY;
                        } else if (code == 2) {
                            openResponse = Device2.MediaState.NO_MEDIA;
                        } else {
                            openResponse = Device2.MediaState.ERROR;
                        }
                        openValue = 0;
                        openCode = 0;
                    } else {
                        openResponse = Device2.MediaState.OK;
                    }
                } else {
                    openResponse = Device2.MediaState.NOT_READY;
                }
                break;
            }
            case 2: {
                installResponse = Device2.MediaState.NO_RESPONSE;
                installCode = -1;
                installMessage = null;
                int remaining = length - 1;
                // An install reply has a status byte, an unsigned 16-bit code, then
                // zero-terminated message and version strings; a missing or empty version is
                // stored as "0".
                if (remaining > 5) {
                    ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = buffer.get();
                    if (status == 0) {
                        installResponse = Device2.MediaState.NOT_READY;
                    } else if (status == 1) {
                        installResponse = Device2.MediaState.OK;
                    } else if (status == 2) {
                        installResponse = Device2.MediaState.NO_MEDIA;
                    } else {
                        installResponse = Device2.MediaState.ERROR;
                    }
                    installCode = Short.toUnsignedInt(buffer.getShort());
                    installMessage = null;
                    while (buffer.hasRemaining()) {
                        if (installMessage == null) {
                            installMessage = "";
                        }
                        char c = (char) buffer.get();
                        if (c == '\0') {
                            break;
                        }
                        installMessage = installMessage + c;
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
                    targetVersion = new Version(version != null && !version.isEmpty() ? version : defaultVersion);
                }
                break;
            }
            case 3: {
                writeResponse = Device2.MediaState.NO_RESPONSE;
                writeOffset = 0;
                writeCode = 0;
                writeMessage = null;
                int remaining = length - 1;
                // A write reply has a signed offset, a code and a message. A negative offset with
                // code 4 is an append error whose offset is −offset − 1, so −1025 gives 1024.
                if (remaining > 7) {
                    ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    writeOffset = buffer.getInt();
                    writeCode = Short.toUnsignedInt(buffer.getShort());
                    writeMessage = null;
                    while (buffer.hasRemaining()) {
                        if (writeMessage == null) {
                            writeMessage = "";
                        }
                        char c = (char) buffer.get();
                        if (c == '\0') {
                            break;
                        }
                        writeMessage = writeMessage + c;
                    }
                    int offset = writeOffset;
                    if (offset < 0) {
                        int code = writeCode;
                        if (code == 0) {
                            writeResponse = Device2.MediaState.NOT_READY;
                            writeOffset = 0;
                        } else if (code == 2) {
                            writeResponse = Device2.MediaState.NO_MEDIA;
                            writeOffset = 0;
                        } else if (code == 4) {
                            writeResponse = Device2.MediaState.WRITE_APPEND_ERROR;
                            writeOffset = -offset - 1;
                        } else {
                            writeResponse = Device2.MediaState.ERROR;
                            writeOffset = 0;
                        }
                        writeCode = 0;
                    } else {
                        writeResponse = Device2.MediaState.OK;
                    }
                } else {
                    writeResponse = Device2.MediaState.NOT_READY;
                }
                break;
            }
            case 4: {
                mediaResponse = Device2.MediaState.NO_RESPONSE;
                mediaMessage = null;
                mediaLabel = null;
                int remaining = length - 1;
                // A media reply has a status byte and an optional zero-terminated message. It is
                // the only reply case that leaves its label field unset.
                if (remaining > 5) {
                    ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = buffer.get();
                    if (status == 0) {
                        mediaResponse = Device2.MediaState.NOT_READY;
                    } else if (status == 1) {
                        mediaResponse = Device2.MediaState.OK;
                    } else if (status == 2) {
                        mediaResponse = Device2.MediaState.NO_MEDIA;
                    } else {
                        mediaResponse = Device2.MediaState.ERROR;
                    }
                    mediaMessage = null;
                    while (buffer.hasRemaining()) {
                        if (mediaMessage == null) {
                            mediaMessage = "";
                        }
                        char c = (char) buffer.get();
                        if (c == '\0') {
                            break;
                        }
                        mediaMessage = mediaMessage + c;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public Float getMasterVolume() {
        return null;
    }

    /**
     * False until the device is ready. A firmware version of 267 or lower, or no version (counted
     * as 0), is never due. Otherwise the check is due once lastCheck is in the past.
     */
    @Override
    public synchronized boolean isCheckDue() {
        if (!isReady()) {
            return false;
        }
        if ((firmwareVersion.getSelectedObject() != null ? ((Integer) firmwareVersion.getSelectedObject()).intValue() : 0) <= 267) {
            return false;
        }
        Date now = new Date();
        return lastCheck.getTime() <= now.getTime();
    }

    @Override
    public synchronized void setFirmwareState(Device2.FirmwareState state) {
        firmwareState = state;
    }

    @Override
    public synchronized long getEventTime() {
        return lastCheck.getTime();
    }

    /**
     * Clears every check result and the transfer count before sending command 88 type 0 with the
     * force flag; the reply arrives in case 0 of handleFirmwareReply.
     */
    @Override
    public synchronized void queryVersion(boolean force) {
        currentVersion = null;
        targetVersion = null;
        checkResponse = Device2.MediaState.NO_RESPONSE;
        checkSize = 0L;
        fileList = null;
        transferProgress = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(0);
            stream.write(force ? 1 : 0);
            sendRaw(88, stream.toByteArray());
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Float getBalance() {
        return null;
    }

    @Override
    public int getLastCode() {
        // Returns protocolVersion, -1 until an announce carried one.
        return protocolVersion;
    }

    @Override
    public void onSignal(int value) {
        displayValue = value;
    }

    @Override
    public String getDisplayName() {
        return getIdentifier();
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public void onReset() {}

    @Override
    public boolean isPowered() {
        // Reads mute-group flag 1, filled from live status, and only when the device is ready.
        if (isReady()) {
            return muteGroups.getFlag(1);
        }
        return false;
    }

    @Override
    public synchronized boolean isUpgraderEnabled() {
        return updaterSetting.getValue() == 1;
    }

    @Override
    public synchronized void setWriteOffset(long time) {
        lastRequestTime = time;
    }

    /**
     * Copies the install reply fields into a fresh StatusInfo under the lock, so the caller gets
     * one consistent set of fields.
     */
    @Override
    public synchronized Device2.StatusInfo getDeleteResult() {
        Device2.StatusInfo installResult = new Device2.StatusInfo();
        installResult.status = installResponse;
        installResult.code = installCode;
        installResult.text = installMessage;
        installResult.version = targetVersion;
        return installResult;
    }

    @Override
    public synchronized void setEventTime(long time) {
        lastCheck = new Date(time);
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return statusMessage;
    }

    @Override
    public void setMarked(boolean seen) {
        hasBeenSeen = seen;
    }

    /**
     * Sends command 88 type 2: a zero-terminated path, then the version bytes, if any, and a final
     * zero. A null version leaves targetVersion as it was.
     */
    @Override
    public synchronized void deleteFile(String path, String version) {
        if (version != null) {
            targetVersion = null;
        }
        installCode = -1;
        installMessage = null;
        installResponse = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(2);
            stream.write(path.getBytes());
            stream.write(0);
            if (version != null) {
                stream.write(version.getBytes());
            }
            stream.write(0);
            sendRaw(88, stream.toByteArray());
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads whichever display-mode setting the current protocol uses, matching applyDisplayMode
     * and setDisplayMode.
     */
    public byte getDisplayMode() {
        if (protocolVersion == 258) {
            return displayModeSettingV2.getValue();
        }
        return displayModeSetting.getValue();
    }

    /**
     * Same gating as isCheckDue, but compared against lastUpdate, which setVersionFileValidity
     * moves.
     */
    @Override
    public synchronized boolean isVersionFileExpired() {
        if (!isReady()) {
            return false;
        }
        if ((firmwareVersion.getSelectedObject() != null ? ((Integer) firmwareVersion.getSelectedObject()).intValue() : 0) <= 267) {
            return false;
        }
        Date now = new Date();
        return lastUpdate.getTime() <= now.getTime();
    }

    @Override
    public void setVolume(float volume) {}

    @Override
    public Parcelable createParcel() {
        return parcelData;
    }

    @Override
    public void onPause() {
        sendRaw(17, new byte[]{1});
    }

    @Override
    public synchronized Device2.FirmwareState getFirmwareState() {
        return firmwareState;
    }

    @Override
    public boolean isStale() {
        Date now = new Date();
        // Stale means more than 21000 ms since the last refreshTimestamp; the constructor counts
        // as the first refresh.
        return lastContact.getTime() + 21000L < now.getTime();
    }

    /**
     * Equal objects must share the identifier (both may be null) and the product type. The type
     * check is against device2.Device2, so other device classes of that type can compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof device2.Device2)) {
            return false;
        }
        device2.Device2 other = (device2.Device2) object;
        String identifier = (String) macAddress.getSelectedObject();
        if (identifier == null) {
            if (other.getIdentifier() != null) {
                return false;
            }
        } else if (!identifier.equals(other.getIdentifier())) {
            return false;
        }
        return deviceType == other.getType();
    }

    @Override
    public synchronized void setFirmwareInfo(Device2.FirmwareInfo info) {
        firmwareInfo = info;
    }

    @Override
    public Device2.CheckState getCheckState() {
        return checkState;
    }

    @Override
    public synchronized Device2.CheckState getDownloadState() {
        return downloadState;
    }

    /**
     * Sets the mute choice from a boolean, 1 for muted and 0 for not, through chooseValue.
     */
    @Override
    public void setMonitor(boolean muted) {
        muteSetting.chooseValue(muted ? (byte) 1 : (byte) 0);
    }

    /**
     * Schedules the next check delay milliseconds from now; a negative delay makes the check due
     * at once.
     */
    @Override
    public synchronized void setCheckDelay(long delay) {
        Date now = new Date();
        lastCheck = new Date(now.getTime() + delay);
    }

    /**
     * Builds one page: only visible settings are included, and nested Setting arrays are flattened
     * with null entries skipped. index must be 0 to 4.
     */
    public Pair buildSection(int index) {
        String[] names = getSectionNames();
        Object[][] pages = getPages();
        List list = new ArrayList<>();
        Object[] items = pages[index];
        for (Object item : items) {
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
        return new Pair<>(names[index], list);
    }

    @Override
    public String getName() {
        return nickname.getText();
    }

    @Override
    public ProductModel getType() {
        return deviceType;
    }

    @Override
    public synchronized int getTransferredCount() {
        return transferProgress;
    }

    @Override
    public synchronized void setTransferredCount(int count) {
        transferProgress = count;
    }

    @Override
    public int hashCode() {
        String identifier = (String) macAddress.getSelectedObject();
        // Uses the same identifier and type as equals: ((identifierHash + 31) * 31) + typeHash,
        // with 0 for either one when it is null.
        int result = ((identifier == null ? 0 : identifier.hashCode()) + 31) * 31;
        ProductModel type = deviceType;
        return result + (type != null ? type.hashCode() : 0);
    }

    @Override
    public synchronized long getLatestEventTime() {
        return lastUpdate.getTime();
    }

    public int getSectionCount() {
        return getSectionNames().length;
    }

    @Override
    public boolean isReady() {
        return connectionState == 2;
    }

    @Override
    public void onClose() {
        // Sends the wake command with value 20, which sendWake wraps in its four-byte payload.
        sendWake(20);
    }

    @Override
    public synchronized Device2.DeviceTime getListResult() {
        // Copies the open reply fields under the lock: the size word as size and the code as crc.
        Device2.DeviceTime openResult = new Device2.DeviceTime();
        openResult.status = openResponse;
        openResult.size = openValue;
        openResult.crc = openCode;
        openResult.name = openMessage;
        return openResult;
    }

    public InputOption getInputOption() {
        // Null whenever input is hidden, so applySettings and getInputName fall back to -1 and an
        // empty name.
        if (inputSetting.isVisible()) {
            byte value = inputSetting.getValue();
            String name = inputSetting.getSelectedLabel();
            return new InputOption(value, name, true);
        }
        return null;
    }

    @Override
    public synchronized void setVersionFileValidity(long delay) {
        Date now = new Date();
        lastUpdate = new Date(now.getTime() + delay);
    }

    @Override
    public int getFlags() {
        // Masks the signed room byte into 0 to 255.
        return roomSetting.getValue() & 0xff;
    }

    public int getAmplifierMode() {
        // Returns -1 when mode is hidden, that is when no analog slot is active.
        if (amplifierModeSetting.isVisible()) {
            return amplifierModeSetting.getValue();
        }
        return -1;
    }

    @Override
    public void restoreState(Parcelable parcel) {
        parcelData = parcel;
    }

    /**
     * Replaces the stored address only when it differs and reports that, so parseMessage can flag
     * a change.
     */
    @Override
    public boolean setAddress(InetAddress address) {
        if (!getInetAddress().equals(address)) {
            List list = new ArrayList<>();
            list.add(new Pair(address, Byte.valueOf((byte) 0)));
            ipAddress.setValues(list);
            return true;
        }
        return false;
    }

    /**
     * Shows one feedback reading, or both channel readings in modes 1 and 2; it is empty while
     * mode is hidden.
     */
    public String getFeedbackText() {
        if (amplifierModeSetting.isVisible()) {
            byte mode = amplifierModeSetting.getValue();
            if (mode != 2 && mode != 1) {
                return String.format(Locale.US, "Global feedback %s", feedbackMain.getDisplayText());
            }
            return String.format(Locale.US, "Global feedback %s / %s", feedbackChannel1.getDisplayText(), feedbackChannel2.getDisplayText());
        }
        return "";
    }

    @Override
    public synchronized Device2.DiscInfo getWriteResult() {
        // Copies the write reply fields under the lock; on an append error, position is the
        // recovered resume offset.
        Device2.DiscInfo writeResult = new Device2.DiscInfo();
        writeResult.status = writeResponse;
        writeResult.position = writeOffset;
        writeResult.code = writeCode;
        writeResult.text = writeMessage;
        return writeResult;
    }

    @Override
    public void onStart() {}

    public String getInputName() {
        InputOption option = getInputOption();
        if (option != null) {
            return option.getLabel();
        }
        return "";
    }

    @Override
    public synchronized String getVersionFileName() {
        return LATEST_FIRMWARE_FILE;
    }

    @Override
    public int getIndex() {
        return displayValue;
    }

    public String getPowerText() {
        // A missing firmware version counts as 0, which falls into the lowest branch below.
        Integer version = (Integer) firmwareVersion.getSelectedObject();
        if (version == null) {
            version = 0;
        }
        float power;
        int value;
        // Up to 262 the larger channel is used, or channel 1 in mode 3. From 263 to 265, modes 3
        // and 4 use channel 1, mode 5 channel 2, others the sum. Above 265, channel 1 is used. The
        // power is then divided by 10.
        if (version.intValue() <= 262) {
            power = Math.max(this.powerMain, powerSecond);
            if (amplifierModeSetting.getValue() == 3) {
                value = this.powerMain;
                power = value;
            }
        } else {
            if (version.intValue() <= 265) {
                byte mode = amplifierModeSetting.getValue();
                value = mode != 3 && mode != 4 ? mode != 5 ? this.powerMain + powerSecond : powerSecond : this.powerMain;
            } else {
                value = this.powerMain;
            }
            power = value;
        }
        return String.format(Locale.US, "", Float.valueOf(power / 10.0F));
    }

    @Override
    public Float getGain() {
        return null;
    }

    @Override
    public List getChildren() {
        List list = new ArrayList<>();
        for (int i = 0; i < getSectionCount(); i++) {
            list.add(buildSection(i));
        }
        return list;
    }

    /**
     * With levels 51 and 102 in a mode other than 3, the lower 51 gives 1 − 51/255 = 0.8; mode 3
     * uses the first channel only.
     */
    public float getLevelRatio() {
        float level = Math.min(levelMain, levelSecond);
        return 1.0F - Math.min(amplifierModeSetting.getValue() == 3 ? levelMain : level, 255.0F) / 255.0F;
    }

    /**
     * APP reports a known firmware below 268, WEB a finished check, and KEY a finished download.
     * Any other scope reports whether any of the three holds.
     */
    @Override
    public boolean matchesScope(device2.Device2.AccessScope source) {
        Object version = firmwareVersion.getSelectedObject();
        boolean downloaded = false;
        boolean outdated;
        if (version != null && ((Integer) firmwareVersion.getSelectedObject()).intValue() < 268) {
            outdated = true;
        } else {
            outdated = false;
        }
        Device2.CheckState state = downloadState;
        boolean checked;
        if (state == Device2.CheckState.CHECK_DONE) {
            checked = true;
        } else {
            checked = false;
        }
        if (state == Device2.CheckState.DOWNLOAD_DONE) {
            downloaded = true;
        }
        if (source == device2.Device2.AccessScope.APP) {
            return outdated;
        }
        if (source == device2.Device2.AccessScope.WEB) {
            return checked;
        }
        if (source == device2.Device2.AccessScope.KEY) {
            return downloaded;
        }
        return downloaded | outdated | checked;
    }

    @Override
    public synchronized Device2.FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public String getTemperatureText() {
        Object[] args = new Object[1];
        // Addition binds tighter than the shift, so 40 and 45 average to 85 >> 1 = 42.
        int average = temperatureMain + temperatureSecond >> 1;
        Locale locale = Locale.US;
        args[0] = average;
        return String.format(locale, "", args);
    }

    @Override
    public List getServices() {
        return null;
    }

    @Override
    public Boolean getDim() {
        return muteSetting.getValue() == 1;
    }

    /**
     * Sends command 88 type 3 with a zero-terminated path, a 4-byte offset and the data. The
     * offset is cut to int and written in ByteBuffer's default big-endian order.
     */
    @Override
    public synchronized void writeFile(String path, long offset, byte[] data) {
        writeResponse = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(3);
            stream.write(path.getBytes());
            stream.write(0);
            stream.write(ByteBuffer.allocate(4).putInt((int) offset).array());
            stream.write(data);
            sendRaw(88, stream.toByteArray());
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setFlags(int room) {
        // Selects the room directly; the cast keeps only the low eight bits of the argument.
        roomSetting.selectValue((byte) room);
    }

    @Override
    public synchronized void setCheckState(Device2.CheckState state) {
        // downloadState only advances in enum declaration order, so a later lower state is kept in
        // checkState alone.
        if (downloadState.compareTo(state) < 0) {
            downloadState = state;
        }
        checkState = state;
    }

    @Override
    public void setName(String name) {
        nickname.setText(name);
    }

    @Override
    public boolean isOnlineNow() {
        // In state 2 this is decided by the power-off command choice; state 1 is always true and
        // state 0 always false.
        int state = connectionState;
        if (state == 2) {
            return powerOffCommand.getValue() == 1;
        }
        return state == 1;
    }

    @Override
    public int getInputIndex() {
        return 10;
    }

    @Override
    public void onUpdate() {
        // Command 3 with no payload; parseMessage parses the reply with the same status parser as
        // command 2.
        sendRaw(3, null);
    }

    @Override
    public synchronized String getArchiveLink(Device2.ServerKind type) {
        // Needs a FirmwareInfo with a file name; otherwise null, so callers must handle a missing
        // link.
        Device2.FirmwareInfo info = firmwareInfo;
        if (info != null) {
            String fileName = info.fileName;
            if (fileName != null) {
                return (type == Device2.ServerKind.TEST ? TEST_BASE_URL : BASE_URL).concat(fileName);
            }
        }
        return null;
    }

    public boolean isDisplayMode(byte mode) {
        return getDisplayMode() == mode;
    }

    @Override
    public synchronized Device2.FileSnapshot getFileSnapshot() {
        // Copies all check-reply fields under the lock into one FileSnapshot.
        Device2.FileSnapshot checkResult = new Device2.FileSnapshot();
        checkResult.status = checkResponse;
        checkResult.chunkSize = checkSize;
        checkResult.deviceVersion = currentVersion;
        checkResult.uploadVersion = targetVersion;
        checkResult.files = fileList;
        return checkResult;
    }

    @Override
    public boolean isMarked() {
        return hasBeenSeen;
    }

    public boolean hasMuteFlag() {
        return lastPowerFlag;
    }

    public boolean hasIndirectPackets() {
        // Bit 1 is set when any packet has a patch other than 32.
        return (statusFlags & 2) != 0;
    }

    @Override
    public int getState() {
        return connectionState;
    }

    /**
     * Values above 255 are capped at 255, and zero or negative values send an empty payload.
     */
    public void sendWake(int value) {
        if (value > 255) {
            value = 255;
        }
        sendRaw(16, value <= 0 ? new byte[]{} : new byte[]{-1, 0, 2, (byte) value});
    }

    @Override
    public synchronized DelayedAction getTimer() {
        // Synchronized, so concurrent callers never create two timers.
        if (sessionState == null) {
            sessionState = new DelayedAction();
        }
        return sessionState;
    }

    /**
     * The first two address bytes are the command. Most commands are sent as the remaining address
     * bytes plus the new value. Command 80 instead sends a whole rebuilt section, using sub-bytes
     * 2 and 3, or 2 alone, as the field number. Mute groups (80, 3, 0) give field
     * bytesToUnsignedShort(3, 0).
     */
    @Override
    public void onValueChanged(Setting setting, byte[] address, byte[] value) {
        if (setting != null && address != null) {
            int command = Packet.bytesToUnsignedShort(address[0], address[1]);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                if (command != 80) {
                    stream.write(Arrays.copyOfRange(address, 2, address.length));
                    stream.write(value);
                    sendRaw(command, stream.toByteArray());
                } else {
                    stream.write(buildPacket(0, address.length > 3 ? Packet.bytesToUnsignedShort(address[2], address[3]) : address.length > 2 ? Packet.unsignedByte(address[2]) : -1, value));
                    sendRaw(command, stream.toByteArray());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setDisplayMode(byte mode) {
        // Protocol 258 writes through the V2 list; other protocols use the first list.
        if (protocolVersion == 258) {
            displayModeSettingV2.chooseValue(mode);
            return;
        }
        displayModeSetting.chooseValue(mode);
    }

    @Override
    public Float getPeakLevel() {
        return null;
    }

    /**
     * With nothing remembered it picks 4 under protocol 258 and 1 otherwise, then sends it through
     * setDisplayMode.
     */
    public void applyPendingMode() {
        byte mode = this.pendingMode;
        if (mode == -1) {
            if (protocolVersion == 258) {
                mode = 4;
            } else {
                mode = 1;
            }
        }
        setDisplayMode(mode);
    }
}
