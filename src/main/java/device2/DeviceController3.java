/*
 * Keeps the app-side model of one networked device, keyed by the MAC address given to the
 * constructor, and turns its packets into changes on a tree of setting objects. parseMessage
 * dispatches on the command number. Command 0 announces move state from 0 to 1 and fix the
 * protocol version, and the first good status (command 3) moves state to 2; other commands update
 * single settings, and each call returns a Pair of change bits and a delay. In the other direction
 * every registered setting calls onValueChanged, which encodes the setting's address and new value
 * into a command passed to the DataListener stored by applyPacket. Command 88 carries file
 * requests (queryVersion, listFile, deleteFile, writeFile) whose replies fill fields that
 * synchronized getters hand out as snapshots. Firmware check and download timing rests on
 * checkDate, downloadDate and the two check-state fields.
 */
package device2;

import app.image.DelayedAction;
import android.os.Handler;
import android.os.Looper;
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

public class DeviceController3 implements DeviceSettings2, RoutingSettings, Setting.ValueListener, Device2 {
    /**
     * Tag for the Log.i calls that dump status or config payloads rejected by the parsers.
     */
    public static final String LOG_TAG;
    /**
     * Base for the firmware links built by getLatestVersionLink and getArchiveLink, which append a
     * file name to it.
     */
    public static String BASE_URL;
    public static String TEST_BASE_URL;
    /**
     * File name returned by getVersionFileName and appended to a base URL by getLatestVersionLink.
     */
    public static String LATEST_FIRMWARE_FILE;
    /**
     * Returned as-is by getFirmwareFolder.
     */
    public static String FIRMWARE_FILE_PATTERN;
    /**
     * Label from a command 88 subcommand 1 reply, handed out as the name in getListResult; null
     * until a reply long enough to hold it arrives.
     */
    public String deviceLabel;
    /**
     * errorCode, errorFlags and errorMessage come from a command 88 subcommand 3 reply and are
     * reported by getWriteResult as position, code and text.
     */
    public int errorCode;
    public int errorFlags;
    public String errorMessage;
    /**
     * mediaStatusCode and mediaLabel come from a subcommand 2 reply and are reported by
     * getDeleteResult; deleteFile sets the code to -1 and the label to null while a reply is
     * awaited.
     */
    public int mediaStatusCode;
    public String mediaLabel;
    /**
     * Text from a subcommand 4 reply; the subcommand 4 branch also sets firmwareUrlExtra to null
     * and assigns it nothing else.
     */
    public String firmwareUrlSuffix;
    public String firmwareUrlExtra;
    /**
     * Created on first use by getTimer, so every later call returns the same instance.
     */
    public DelayedAction uiState;
    /**
     * Stored by restoreState and returned unchanged by createParcel.
     */
    public Parcelable cachedParcelable;
    /**
     * isCheckDue becomes true once the clock reaches this time; reset sets it to now, setEventTime
     * sets it outright and setCheckDelay sets it to now plus a delay.
     */
    public Date checkDate;
    /**
     * isVersionFileExpired compares the clock against this time; it is renewed by reset(true),
     * setLatestEventTime and setVersionFileValidity, while reset(false) leaves it alone.
     */
    public Date downloadDate;
    /**
     * getArchiveLink builds a link only when this is set and has a file name.
     */
    public FirmwareInfo firmwareInfo;
    /**
     * versionInfo and nameInfo come from a subcommand 0 reply and are reported by getFileSnapshot;
     * a subcommand 2 reply also overwrites nameInfo.
     */
    public Version versionInfo;
    public Version nameInfo;
    /**
     * Comma-separated list from a subcommand 0 reply; empty list when the reply carries no list,
     * null before any reply.
     */
    public List<String> menuItems;
    /**
     * Reset to 0 by queryVersion and otherwise only read and written through getTransferredCount
     * and setTransferredCount.
     */
    public int retryCount;
    /**
     * timeValue and timeFlags come from a subcommand 1 reply as a little-endian int and unsigned
     * short; both are forced to 0 when the int is negative.
     */
    public int timeValue;
    public int timeFlags;
    /**
     * Plain holder behind getFirmwareState and setFirmwareState; reset puts it back to FW_SM_IDLE.
     */
    public FirmwareState firmwareState = FirmwareState.FW_SM_IDLE;
    /**
     * processState is the latest state given to setCheckState, while lastProcessState keeps the
     * furthest one reached in enum order; both start at IDLE.
     */
    public CheckState processState;
    public CheckState lastProcessState = processState = CheckState.IDLE;
    /**
     * Each MediaState field starts as NO_RESPONSE, is set back to NO_RESPONSE when its request is
     * sent, and is replaced once the matching command 88 reply is parsed.
     */
    public MediaState statusState;
    public MediaState timeState;
    /**
     * Write offset read and set through getWriteOffset and setWriteOffset, and set to 0 by reset.
     */
    public long lastTime;
    /**
     * Chunk size from a subcommand 0 reply; the derivation is traced where it is parsed.
     */
    public long spanValue;
    public MediaState discState;
    public MediaState firmwareInfoState;
    public MediaState urlState;
    /**
     * Each runnable clears one pending flag; parseMessage posts it 500 ms after setting that flag,
     * which ends the window in which matching device updates are ignored.
     */
    public Runnable retryCheckRunnable;
    public Runnable retryDownloadRunnable;
    public Runnable retryInstallRunnable;
    /**
     * Supplies the random 0 to 7 added by decodeDelay to scaled delays.
     */
    public Random random;
    /**
     * Receives every outgoing command; while it is null sendCommand drops the data silently.
     */
    public DataListener listener;
    /**
     * Fixed at I1a and compared, with the MAC address, in equals and hashCode.
     */
    public ProductModel type;
    /**
     * Set from the first two payload bytes of each command 0 packet; -1 means unknown. It selects
     * the status, config and network parsers: up to 259 uses the fixed layouts, 260 and 261 use
     * the counted layouts.
     */
    public int protocolVersion;
    /**
     * Sequence number of the last accepted command 0 packet, used to reject older announces; -1
     * means none accepted since creation or clearState.
     */
    public int lastTarget;
    /**
     * Set by setPowered and reported by isLocked; clearState sets it back to false.
     */
    public boolean dirty;
    public boolean marked;
    /**
     * Refreshed by refreshTimestamp; isStale reports true once it is more than 21 seconds old.
     */
    public Date lastSeen;
    public int index;
    /**
     * 0 before the first announce after creation or clearState, 1 after it, and 2 after the first
     * status that parses; isActive accepts 1 and 2, isReady only 2.
     */
    public int state;
    /**
     * Integer.MIN_VALUE until the first command 0 packet. Bit 0x1 means the announced protocol
     * version is handled and gates every other command in parseMessage. Bit 0x2 is set by packets
     * whose flags are not 32 and is never cleared except by clearState.
     */
    public int flags;
    /**
     * Time of the last status poll sent by onUpdate; null forces the next onUpdate to poll at
     * once.
     */
    public Date lastPoll;
    /**
     * Posts the pending-flag runnables on the main looper.
     */
    public Handler mainHandler;
    /**
     * While true, updates for commands 18, 21 and 49 respectively are skipped, both as standalone
     * commands and inside parseDeviceStatus.
     */
    public boolean checkPending;
    public boolean downloadPending;
    public boolean installPending;
    /**
     * Last display mode of 2 or 3 seen from the device, used by applyDefaultInput; -1 until one is
     * seen.
     */
    public byte defaultInput;
    /**
     * Values decoded by updateTimingValues: two delays through decodeDelay and two unsigned bytes.
     */
    public int delayOne;
    public int delayTwo;
    public int valueOne;
    public int valueTwo;
    /**
     * Low 7 bits of two unsigned status bytes; getTemperatureText prints their average.
     */
    public int tempMin;
    public int tempMax;
    /**
     * Channel named by the low 6 bits of the last channel flags byte; null when that id has no
     * Channel.
     */
    public Channel selectedChannel;
    /**
     * Bits 0x40 and 0x80 of the last channel flags byte.
     */
    public boolean selectedActive;
    public boolean powerFlag;
    /**
     * Bit 0x40 of the last mute state byte.
     */
    public boolean flagSet;
    public ChoiceSetting inputSelectSetting;
    /**
     * Indexed by channel id 0 to 5; ids 1 and 2 hold null, so getChannel, findChannel and
     * setInputSource yield nothing for them.
     */
    public Channel[] channels;
    public ChoiceSetting muteSetting;
    public SeekBarSettingsItem globalFeedbackSetting;
    public ChoiceSetting[] shortcutSettings;
    public ChoiceSetting displayModeSetting;
    public ToggleSetting ledSetting;
    public ValueSettingsItem brightnessSetting;
    public SeekBarSettingsItem normalBrightnessSetting;
    public SeekBarSettingsItem dimmedBrightnessSetting;
    public ColorSetting colorSetting;
    public ValueSettingsItem firmwareVersionSetting;
    public ToggleSetting updaterSetting;
    public ValueSettingsItem ethernetSlot;
    public ValueSettingsItem analogSlot;
    public ValueSettingsItem digitalSlot1;
    public ValueSettingsItem digitalSlot2;
    public ValueSettingsItem synchroSlot;
    /**
     * Same order as the bytes read by updateSlotStates, so slots[1] is the analog slot tested by
     * isPowerCode9 and isPowerCode119.
     */
    public ValueSettingsItem[] slots;
    public ValueSettingsItem macAddressSetting;
    public ValueSettingsItem ipAddressSetting;
    public ChoiceSetting rolePresetSetting;
    public ChoiceSetting roomSetting;
    public ChoiceSetting wakeOnLanSetting;
    public ValueSettingsItem ipSettings;
    public TextSettingsItem nicknameSetting;
    public ChoiceSetting powerOffCommandSetting;
    public ValueSettingsItem roomFunctions;
    public ValueSettingsItem groupFunctions;
    public FlagsSettingsItem muteGroupSetting;
    public FlagsSettingsItem powerGroupSetting;
    /**
     * Recomputed by checkApplyChanges and read by getSourceOptions; empty until the first
     * recompute.
     */
    public List<Channel> visibleChannels;

    static {
        LOG_TAG = "n.n";
        BASE_URL = "https://service.vendor.example/images/firmwares/i1/";
        // Built from BASE_URL, so it must come after BASE_URL in this block.
        TEST_BASE_URL = DeviceController3.BASE_URL + "test/";
        LATEST_FIRMWARE_FILE = "i1_latest.txt";
        FIRMWARE_FILE_PATTERN = "i1_*.*";
    }

    /**
     * Builds every setting with its command address and option list and registers this object as
     * the listener of each one that the device can change, so a user edit reaches onValueChanged.
     * macAddress becomes the single value of macAddressSetting and so the identity used by equals
     * and hashCode.
     */
    public DeviceController3(final String macAddress) {
        this.statusState = MediaState.NO_RESPONSE;
        this.timeState = MediaState.NO_RESPONSE;
        this.lastTime = 0L;
        this.spanValue = 0L;
        this.discState = MediaState.NO_RESPONSE;
        this.firmwareInfoState = MediaState.NO_RESPONSE;
        this.urlState = MediaState.NO_RESPONSE;
        this.retryCheckRunnable = new Runnable() {
            @Override
            public void run() {
                DeviceController3.this.checkPending = false;
            }
        };
        this.retryDownloadRunnable = new Runnable() {
            @Override
            public void run() {
                DeviceController3.this.downloadPending = false;
            }
        };
        this.retryInstallRunnable = new Runnable() {
            @Override
            public void run() {
                DeviceController3.this.installPending = false;
            }
        };
        this.random = new Random();
        this.listener = null;
        this.type = ProductModel.I1a;
        this.protocolVersion = -1;
        this.lastTarget = -1;
        this.dirty = false;
        this.marked = false;
        this.lastSeen = new Date();
        this.index = 0;
        this.state = 0;
        this.flags = Integer.MIN_VALUE;
        this.lastPoll = null;
        // Sets the firmware state, both check states, both dates and the media states; it touches
        // no field built later in the constructor.
        this.reset(true);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.checkPending = false;
        this.downloadPending = false;
        this.installPending = false;
        this.defaultInput = -1;
        this.delayOne = 0;
        this.delayTwo = 0;
        this.valueOne = 0;
        this.valueTwo = 0;
        this.tempMin = 0;
        this.tempMax = 0;
        this.selectedChannel = null;
        this.selectedActive = false;
        this.powerFlag = false;
        this.flagSet = false;
        // Initial options only; checkApplyChanges replaces them with the names of the visible
        // channels.
        final List<Pair<String, Byte>> leftoverInputOptions = new ArrayList() {
            {
                this.add(new Pair<>("ANALOG IN 1", (byte) 3));
                this.add(new Pair<>("ANALOG IN 2", (byte) 4));
                this.add(new Pair<>("ANALOG IN 3", (byte) 5));
            }
        };
        (this.inputSelectSetting = new ChoiceSetting(true, "Input", Setting.Packet.encodeShort(21), leftoverInputOptions, (byte) 3)).setListener(this);
        this.channels = new Channel[6];
        // Shared by the enable switches of all four channels.
        final List<Pair<Byte, Boolean>> leftoverMuteOptions = new ArrayList() {
            {
                this.add(new Pair<>((byte) 1, Boolean.FALSE));
                this.add(new Pair<>((byte) 2, Boolean.TRUE));
            }
        };
        // Channel 0 has only an enable switch; its name slot stays null, which updateChannelName
        // and getMenuSection skip.
        this.channels[0] = new Channel((byte) 0);
        this.channels[0].setSetting(0, new BooleanSettingsItem(false, "...", Setting.Packet.encodeShortByte(28, (byte) 0), leftoverMuteOptions, true));
        this.channels[0].setSetting(1, null);
        this.channels[1] = null;
        this.channels[2] = null;
        this.channels[3] = new Channel((byte) 3);
        // The enable switch of each analog channel is addressed as command 28 with the channel id,
        // matching the command 28 handler that reads id and state from the first two bytes.
        this.channels[3].setSetting(0, new BooleanSettingsItem(true, "ANALOG IN 1", Setting.Packet.encodeShortByte(28, (byte) 3), leftoverMuteOptions, true));
        // The name setting is addressed as command 70 with the channel id; it starts with the same
        // text as the switch's name, and updateChannelName keeps it current from status blocks.
        this.channels[3].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 3), "Input rename", 13, true, "ANALOG IN 1"));
        this.channels[4] = new Channel((byte) 4);
        this.channels[4].setSetting(0, new BooleanSettingsItem(true, "ANALOG IN 2", Setting.Packet.encodeShortByte(28, (byte) 4), leftoverMuteOptions, true));
        this.channels[4].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 4), "Input rename", 13, true, "ANALOG IN 2"));
        this.channels[5] = new Channel((byte) 5);
        this.channels[5].setSetting(0, new BooleanSettingsItem(true, "ANALOG IN 3", Setting.Packet.encodeShortByte(28, (byte) 5), leftoverMuteOptions, true));
        this.channels[5].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(70, (byte) 5), "Input rename", 13, true, "ANALOG IN 3"));
        // Registers this object on every channel setting at once; channel 0's empty name slot and
        // the null channels 1 and 2 are skipped.
        for (final Channel channel3 : this.channels) {
            if (channel3 != null) {
                final Setting[] settings = channel3.getSettings();
                if (settings == null) {
                    continue;
                }
                for (final Setting setting : settings) {
                    if (setting != null) {
                        setting.setListener(this);
                    }
                }
            }
        }
        final List<Pair<String, Byte>> leftoverPeqOptions = new ArrayList() {
            {
                this.add(new Pair<>("Muted", (byte) 1));
                this.add(new Pair<>("Unmuted", (byte) 0));
            }
        };
        (this.muteSetting = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18), leftoverPeqOptions, (byte) 0)).setListener(this);
        // Sub-id 3 matches the only id checkGlobalFeedback accepts, for both command 49 and the
        // device status byte.
        this.globalFeedbackSetting = new SeekBarSettingsItem(true, "Global feedback", new FormulaLabeler(null, null, "%.0f%%", new float[] { 0.0f, 20.0f }, 2.0f, 2.0f), 1, Setting.Packet.encodeShortByte(49, (byte) 3), 0, 5, 6, 0);
        this.globalFeedbackSetting.setListener(this);
        final List<Pair<String, Byte>> leftoverDisplayOptions = new ArrayList() {
            {
                this.add(new Pair<>("None", (byte) 0));
                this.add(new Pair<>("Global feedback", (byte) 4));
                this.add(new Pair<>("Display mode", (byte) 9));
                this.add(new Pair<>("LED on/off", (byte) 10));
                this.add(new Pair<>("Color", (byte) 12));
            }
        };
        // Six shortcuts addressed as command 96 with index 0 to 5; the command 96 handler and
        // updateShortcutSettings use the same indexes, and the labels count from 1.
        this.shortcutSettings = new ChoiceSetting[6];
        for (byte b6 = 0; b6 <= 5; ++b6) {
            this.shortcutSettings[b6] = new ChoiceSetting(true, String.format(Locale.US, "Shortcut %d", b6 + 1), Setting.Packet.encodeShortByte(96, b6), leftoverDisplayOptions, (byte) 0);
            this.shortcutSettings[b6].setListener(this);
        }
        final List<Pair<String, Byte>> leftoverLedOptions = new ArrayList() {
            {
                this.add(new Pair<>("Off", (byte) 2));
                this.add(new Pair<>("Status", (byte) 3));
                this.add(new Pair<>("Temperature", (byte) 5));
            }
        };
        (this.displayModeSetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), leftoverLedOptions, (byte) 3)).setListener(this);
        final List<Pair<Boolean, Byte>> leftoverSpecialInputOptions = new ArrayList() {
            {
                this.add(new Pair<>(Boolean.TRUE, (byte) 0));
                this.add(new Pair<>(Boolean.FALSE, (byte) 1));
            }
        };
        (this.ledSetting = new ToggleSetting(true, "LED on/off", Setting.Packet.encodeShort(65), leftoverSpecialInputOptions, (byte) 0)).setListener(this);
        // One labeler shared by the normal and dimmed brightness sliders.
        final FormulaLabeler formula2 = new FormulaLabeler("%.0f%%", new float[] { 0.0f, 10.0f });
        this.brightnessSetting = new ValueSettingsItem(true, "Brightness");
        // Sub-ids 3 and 4 match the two cases of updateBrightness, which can also reset each
        // slider's range from a received maximum.
        this.normalBrightnessSetting = new SeekBarSettingsItem("\t\tNormal", formula2, Setting.Packet.encodeShortByte(66, (byte) 3), 1, 10, 10, 10);
        this.normalBrightnessSetting.setListener(this);
        this.dimmedBrightnessSetting = new SeekBarSettingsItem("\t\tDimmed", formula2, Setting.Packet.encodeShortByte(66, (byte) 4), 1, 10, 10, 10);
        this.dimmedBrightnessSetting.setListener(this);
        final List<Pair<Integer, Byte>> leftoverColorOptions = new ArrayList() {
            {
                this.add(new Pair<>(-65536, (byte) 0));
                this.add(new Pair<>(-16711936, (byte) 1));
                this.add(new Pair<>(-16776961, (byte) 2));
                this.add(new Pair<>(-1, (byte) 3));
                this.add(new Pair<>(-256, (byte) 4));
                this.add(new Pair<>(-65281, (byte) 5));
                this.add(new Pair<>(-16711681, (byte) 6));
                this.add(new Pair<>(0, (byte) 7));
            }
        };
        (this.colorSetting = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte) 2), leftoverColorOptions, new byte[] { 0, 10 }, new byte[] { 2, 0, 0, 10 })).setListener(this);
        final List<Pair<Integer, Byte>> leftoverGlobalFeedbackOptions = new ArrayList() {
            {
                this.add(new Pair<>(null, (byte) 0));
            }
        };
        // Holds one Integer option, null until updateFirmwareVersion replaces the list;
        // isCheckDue, isVersionFileExpired and matchesScope read it through getSelectedObject.
        this.firmwareVersionSetting = new ValueSettingsItem(true, "Firmware version", 0, leftoverGlobalFeedbackOptions, (byte) 0);
        final List<Pair<Boolean, Byte>> leftoverMuteGroupOptions = new ArrayList() {
            {
                this.add(new Pair<>(Boolean.TRUE, (byte) 1));
                this.add(new Pair<>(Boolean.FALSE, (byte) 0));
            }
        };
        (this.updaterSetting = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte) 16), leftoverMuteGroupOptions, (byte) 1)).setListener(this);
        final List<Pair<String, Byte>> leftoverRoomFunctionOptions = new ArrayList() {
            {
                this.add(new Pair<>("None", (byte) 0));
                this.add(new Pair<>("Control", (byte) 1));
                this.add(new Pair<>("Streaming", (byte) 2));
                this.add(new Pair<>("Digital in 1", (byte) 3));
                this.add(new Pair<>("Digital in 2", (byte) 4));
                this.add(new Pair<>("Digital in 3", (byte) 5));
                this.add(new Pair<>("USB in 1", (byte) 6));
                this.add(new Pair<>("USB in 2", (byte) 7));
                this.add(new Pair<>("USB in 3", (byte) 8));
                this.add(new Pair<>("Line in/out", (byte) 9));
                this.add(new Pair<>("Phono + Line in/out", (byte) -119));
                this.add(new Pair<>("Sync I/O", (byte) 10));
                this.add(new Pair<>("Digital in HD 1", (byte) 11));
                this.add(new Pair<>("Digital in HD 2", (byte) 12));
                this.add(new Pair<>("Digital in HD 3", (byte) 13));
                this.add(new Pair<>("Streaming HD", (byte) 14));
                this.add(new Pair<>("Clock Sync", (byte) 15));
                this.add(new Pair<>("Unknown", (byte) -2));
                this.add(new Pair<>("Unsupported", (byte) -3));
            }
        };
        // All five slots share one option list; updateSlotStates can set -3 on a digital slot, and
        // checkEthernetSlotPower and isPowerCode9 read the raw values.
        this.ethernetSlot = new ValueSettingsItem(true, "Slot ethernet", 0, leftoverRoomFunctionOptions, (byte) 0);
        this.analogSlot = new ValueSettingsItem(true, "Slot analog", 0, leftoverRoomFunctionOptions, (byte) 0);
        this.digitalSlot1 = new ValueSettingsItem(true, "Slot digital 1", 0, leftoverRoomFunctionOptions, (byte) 0);
        this.digitalSlot2 = new ValueSettingsItem(true, "Slot digital 2", 0, leftoverRoomFunctionOptions, (byte) 0);
        this.synchroSlot = new ValueSettingsItem(true, "Slot synchro", 0, leftoverRoomFunctionOptions, (byte) 0);
        this.slots = new ValueSettingsItem[] { this.ethernetSlot, this.analogSlot, this.digitalSlot1, this.digitalSlot2, this.synchroSlot };
        final List<Pair<String, Byte>> leftoverGroupFunctionOptions = new ArrayList() {
            {
                // The MAC address is the single option, returned by getIdentifier and compared by
                // equals and hashCode.
                this.add(new Pair<>(macAddress, (byte) 0));
            }
        };
        this.macAddressSetting = new ValueSettingsItem(true, "MAC address", 0, leftoverGroupFunctionOptions, (byte) 0);
        final List<Pair<InetAddress, Byte>> leftoverPowerGroupOptions = new ArrayList() {
            {
                // Starts as the loopback address, so getInetAddress returns a value before the
                // first announce; setAddress replaces it with the sender's address.
                this.add(new Pair<>(InetAddress.getLoopbackAddress(), (byte) 0));
            }
        };
        this.ipAddressSetting = new ValueSettingsItem(true, "IP address", 0, leftoverPowerGroupOptions, (byte) 0);
        final List<Pair<String, Byte>> leftoverShortcutStateOptions = new ArrayList() {
            {
                this.add(new Pair<>("Power master", (byte) 1));
                this.add(new Pair<>("Master", (byte) 2));
                this.add(new Pair<>("Client", (byte) 3));
                this.add(new Pair<>("Custom", (byte) 4));
            }
        };
        (this.rolePresetSetting = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(80, (byte) 1), leftoverShortcutStateOptions, (byte) 2)).setListener(this);
        final List<Pair<String, Byte>> leftoverEthernetSlotOptions = new ArrayList() {
            {
                this.add(new Pair<>("1", (byte) 0));
                this.add(new Pair<>("2", (byte) 1));
                this.add(new Pair<>("3", (byte) 2));
                this.add(new Pair<>("4", (byte) 3));
                this.add(new Pair<>("5", (byte) 4));
                this.add(new Pair<>("6", (byte) 5));
                this.add(new Pair<>("7", (byte) 6));
            }
        };
        (this.roomSetting = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte) 0), leftoverEthernetSlotOptions, (byte) 0)).setListener(this);
        final List<Pair<String, Byte>> leftoverWakeOnLanOptions = new ArrayList() {
            {
                this.add(new Pair<>("No", (byte) 0));
                this.add(new Pair<>("If Power-over-Ethernet", (byte) 1));
                this.add(new Pair<>("Yes", (byte) 2));
            }
        };
        (this.wakeOnLanSetting = new ChoiceSetting(true, "Wake-on-Lan", Setting.Packet.encodeShortByte(80, (byte) 5), leftoverWakeOnLanOptions, (byte) 1)).setListener(this);
        final List<Pair<String, Byte>> leftoverIpSettingsOptions = new ArrayList() {
            {
                this.add(new Pair<>("DHCP (Auto)", (byte) 0));
                this.add(new Pair<>("Direct-Link", (byte) 1));
                this.add(new Pair<>("Manual", (byte) 2));
            }
        };
        // Gets no listener, so it is read-only on screen; updateIpMode sets it and buildPacket
        // copies its value into every network section.
        this.ipSettings = new ValueSettingsItem(true, "IP settings", 0, leftoverIpSettingsOptions, (byte) 0);
        (this.nicknameSetting = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13, true, "I1")).setListener(this);
        final List<Pair<String, Byte>> leftoverPowerGroupSelectOptions = new ArrayList() {
            {
                this.add(new Pair<>("No", (byte) 0));
                this.add(new Pair<>("Yes", (byte) 1));
            }
        };
        (this.powerOffCommandSetting = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte) 7), leftoverPowerGroupSelectOptions, (byte) 1)).setListener(this);
        this.roomFunctions = new ValueSettingsItem(true, "Room functions");
        this.groupFunctions = new ValueSettingsItem(true, "Group functions");
        final List<Pair<String, Byte>> leftoverMuteGroupSelectOptions = new ArrayList() {
            {
                this.add(new Pair<>("Group 1", (byte) 0));
                this.add(new Pair<>("Group 2", (byte) 1));
                this.add(new Pair<>("Group 3", (byte) 2));
                this.add(new Pair<>("Group 4", (byte) 3));
                this.add(new Pair<>("Group 5", (byte) 4));
                this.add(new Pair<>("Group 6", (byte) 5));
                this.add(new Pair<>("Group 7", (byte) 6));
                this.add(new Pair<>("Group 8", (byte) 7));
            }
        };
        (this.muteGroupSetting = new FlagsSettingsItem(true, "\t\tMute", Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 0), leftoverMuteGroupSelectOptions, (byte) 0, false, false)).setListener(this);
        (this.powerGroupSetting = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(80, (byte) 2, (byte) 1), leftoverMuteGroupSelectOptions, (byte) 0, false, false)).setListener(this);
        // Channel 0 until the device reports a selected channel.
        this.selectedChannel = this.getChannel((byte) 0);
        this.visibleChannels = new ArrayList<>();
    }

    /**
     * The field is copied to a local so a concurrent applyPacket(null) between the check and the
     * call cannot cause a NullPointerException.
     */
    private void sendCommand(final int cmd, final byte[] payload) {
        final DataListener listener = this.listener;
        if (listener != null) {
            listener.onData(2, this, cmd, payload);
        }
    }

    /**
     * Writes up to five slot bytes in the order ethernet, analog, digital 1, digital 2, synchro; a
     * shorter array updates only the leading slots. Returns whether any slot value changed.
     */
    private boolean updateSlotStates(final byte[] data) {
        final int n = data.length;
        boolean b = false;
        if (n > 0) {
            b = this.ethernetSlot.setValue(data[0]);
        }
        if (n > 1) {
            b |= this.analogSlot.setValue(data[1]);
        }
        if (n > 2) {
            b |= this.digitalSlot1.setValue(data[2]);
        }
        if (n > 3) {
            b |= this.digitalSlot2.setValue(data[3]);
        }
        if (n > 4) {
            b |= this.synchroSlot.setValue(data[4]);
        }
        // An HD digital board in slot 2 or 3 makes plain digital boards there unsupported
        for (byte b3 = 2; b3 <= 3; ++b3) {
            final byte value = this.slots[b3].getValue();
            if (value >= 11 && value <= 13) {
                for (byte b5 = 2; b5 <= 3; ++b5) {
                    final byte value2 = this.slots[b5].getValue();
                    if (value2 >= 3 && value2 <= 5) {
                        b = this.slots[b5].setValue((byte) -3) | b;
                    }
                }
                return b;
            }
        }
        return b;
    }

    /**
     * Only ids 3 and 4 are handled; any other id returns false. A max below 1, such as the -1 most
     * callers pass, keeps the current range and updates only the value.
     */
    private boolean updateBrightness(final byte id, final int value, final int max) {
        switch (id) {
            default: {
                return false;
            }
            case 3: {
                if (max >= 1) {
                    this.normalBrightnessSetting.setRange(1, max, max);
                }
                return this.normalBrightnessSetting.setValue(value);
            }
            case 4: {
                if (max >= 1) {
                    this.dimmedBrightnessSetting.setRange(1, max, max);
                }
                return this.dimmedBrightnessSetting.setValue(value);
            }
        }
    }

    /**
     * For id 2 the bytes go to colorSetting; both updateBrightness calls then hit its default case
     * and return false. For ids 3 and 4 only data[4] is used, as brightness.
     */
    private boolean updateColor(final byte id, final byte[] data) {
        final int length = data.length;
        boolean b2 = false;
        if (length > 4) {
            b2 = this.updateBrightness(id, data[4], -1);
        }
        if (id != 2) {
            return b2;
        }
        final boolean b4 = this.colorSetting.updateFrom(Arrays.copyOfRange(data, 0, length)) | b2;
        if (length > 4) {
            return this.updateBrightness(id, data[4], -1) | b4;
        }
        return b4;
    }

    /**
     * Needs two bytes to dispatch. Up to 259, which includes the unknown -1, picks the fixed
     * 116-byte layout; 260 and 261 pick the counted layout; other versions give Integer.MIN_VALUE,
     * which parseMessage logs as a rejected payload.
     */
    private int parseStatusV1(final byte[] status) {
        final int size = (status != null) ? status.length : 0;
        if (size < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(status[0], status[1]);
        if (this.protocolVersion <= 259) {
            return this.parseStatusV2(status);
        }
        if (this.protocolVersion == 260) {
            return this.parseStatusV3(status);
        }
        if (this.protocolVersion == 261) {
            return this.parseStatusV3(status);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Accepts exactly 116 bytes: firmware version at 0 and 1, slots at 6 to 10, three 20-byte
     * channel blocks at 12 to 71, display at 73, LED at 74, color at 75 to 79, normal and dimmed
     * max and value at 80 to 83, shortcuts at 84 to 89, network fields at 90 to 93, nickname at 94
     * to 106, power group at 107, mute group from 108.
     */
    private int parseStatusV2(final byte[] status) {
        final int size = (status != null) ? status.length : 0;
        if (size != 116) {
            return Integer.MIN_VALUE;
        }
        int headChanges = this.updateFirmwareVersion(Packet.bytesToUnsignedShort(status[0], status[1])) ? 1 : 0;
        if (this.updateSlotStates(Arrays.copyOfRange(status, 6, 11))) {
            // Runs before the rest of the parse so the Wake-on-Lan options already reflect the new
            // ethernet slot.
            this.requestConfigRefresh(device2.Device2.ConfigMode.CONFIG);
            // Assignment instead of OR loses nothing here, because 1671 already contains the
            // firmware change bit 0x1.
            headChanges = 1671;
        }
        if (this.updateAllChannels(Arrays.copyOfRange(status, 12, 72))) {
            headChanges = 1671;
        }
        int changes = this.applyDisplayMode(status[73]) | headChanges;
        if (this.checkLedState(status[74])) {
            changes |= 0x1;
        }
        if (this.updateColor((byte) 2, Arrays.copyOfRange(status, 75, 80))) {
            changes |= 0x1;
        }
        // The slider value comes after its maximum in the payload, so byte 81 is the value and
        // byte 80 the range upper bound.
        if (this.updateBrightness((byte) 3, status[81], status[80])) {
            changes |= 0x1;
        }
        if (this.updateBrightness((byte) 4, status[83], status[82])) {
            changes |= 0x1;
        }
        if (this.updateShortcutSettings(Arrays.copyOfRange(status, 84, 90))) {
            changes |= 0x3;
        }
        if (this.checkRolePreset(status[90])) {
            changes |= 0x5;
        }
        if (this.updateIpMode(status[91])) {
            changes |= 0x5;
        }
        if (this.checkWakeOnLan(status[92])) {
            changes |= 0x5;
        }
        if (this.updatePowerOffCommand(status[93])) {
            changes |= 0x5;
        }
        if (this.updateNickname(Arrays.copyOfRange(status, 94, 107))) {
            changes |= 0x15;
        }
        if (this.updatePowerGroup(0, status[107])) {
            changes |= 0xD;
        }
        if (this.updateMuteGroup(0, Arrays.copyOfRange(status, 108, 116))) {
            changes |= 0xD;
        }
        return changes;
    }

    /**
     * Byte 12 is the channel block count and fixes the total length at count * 20 + 57. Example:
     * count 3 gives 60 block bytes at 13 to 72, 117 bytes in all, display mode at 74, nickname at
     * 95 to 107 and mute group at 109 to 116.
     */
    private int parseStatusV3(final byte[] status) {
        final int length = (status != null) ? status.length : 0;
        final byte count = (length > 12) ? status[12] : 0;
        // Each channel block is 20 bytes long
        final int blocksLength = count * 20;
        if (length != blocksLength + 57) {
            return Integer.MIN_VALUE;
        }
        int headChanges = this.updateFirmwareVersion(Packet.bytesToUnsignedShort(status[0], status[1])) ? 1 : 0;
        if (this.updateSlotStates(Arrays.copyOfRange(status, 6, 11))) {
            this.requestConfigRefresh(device2.Device2.ConfigMode.CONFIG);
            headChanges = 1671;
        }
        // Byte blocksLength + 13, between the blocks and the display mode, is not read.
        int changes = (this.updateActiveChannels(count, Arrays.copyOfRange(status, 13, blocksLength + 13)) ? 1671 : headChanges) | this.applyDisplayMode(status[blocksLength + 14]);
        if (this.checkLedState(status[blocksLength + 15])) {
            changes |= 0x1;
        }
        if (this.updateColor((byte) 2, Arrays.copyOfRange(status, blocksLength + 16, blocksLength + 21))) {
            changes |= 0x1;
        }
        // As in the fixed layout, each brightness maximum precedes its value.
        if (this.updateBrightness((byte) 3, status[blocksLength + 22], status[blocksLength + 21])) {
            changes |= 0x1;
        }
        if (this.updateBrightness((byte) 4, status[blocksLength + 24], status[blocksLength + 23])) {
            changes |= 0x1;
        }
        if (this.updateShortcutSettings(Arrays.copyOfRange(status, blocksLength + 25, blocksLength + 31))) {
            changes |= 0x3;
        }
        if (this.checkRolePreset(status[blocksLength + 31])) {
            changes |= 0x5;
        }
        if (this.updateIpMode(status[blocksLength + 32])) {
            changes |= 0x5;
        }
        if (this.checkWakeOnLan(status[blocksLength + 33])) {
            changes |= 0x5;
        }
        if (this.updatePowerOffCommand(status[blocksLength + 34])) {
            changes |= 0x5;
        }
        if (this.updateNickname(Arrays.copyOfRange(status, blocksLength + 35, blocksLength + 48))) {
            changes |= 0x15;
        }
        if (this.updatePowerGroup(0, status[blocksLength + 48])) {
            changes |= 0xD;
        }
        if (this.updateMuteGroup(0, Arrays.copyOfRange(status, blocksLength + 49, blocksLength + 57))) {
            changes |= 0xD;
        }
        return changes;
    }

    /**
     * Same version dispatch as parseStatusV1, but for the config payload of command 2: up to 259
     * uses parseConfigV1, 260 and 261 use parseConfigV2.
     */
    private int parseStatusV4(final byte[] config) {
        final int length = (config != null) ? config.length : 0;
        if (length < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(config[0], config[1]);
        if (this.protocolVersion <= 259) {
            return this.parseConfigV1(config);
        }
        if (this.protocolVersion == 260) {
            return this.parseConfigV2(config);
        }
        if (this.protocolVersion == 261) {
            return this.parseConfigV2(config);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Accepts exactly 46 bytes: three 4-byte channel entries at 3 to 14, display at 16, LED at 17,
     * color at 18 to 22, brightness max and value pairs at 23 to 26, shortcuts at 27 to 32,
     * network fields at 33 to 36, power group at 37 and mute group from 38.
     */
    private int parseConfigV1(final byte[] config) {
        final int length = (config != null) ? config.length : 0;
        if (length != 46) {
            return Integer.MIN_VALUE;
        }
        // Only the first byte of each channel entry is read, as the channel state; a change there
        // reports the same 1671 bits as a slot change.
        int changes = (this.updateVisibleChannelsFlag(Arrays.copyOfRange(config, 3, 15)) ? 1671 : 0) | this.applyDisplayMode(config[16]);
        if (this.checkLedState(config[17])) {
            changes |= 0x1;
        }
        if (this.updateColor((byte) 2, Arrays.copyOfRange(config, 18, 23))) {
            changes |= 0x1;
        }
        if (this.updateBrightness((byte) 3, config[24], config[23])) {
            changes |= 0x1;
        }
        if (this.updateBrightness((byte) 4, config[26], config[25])) {
            changes |= 0x1;
        }
        if (this.updateShortcutSettings(Arrays.copyOfRange(config, 27, 33))) {
            changes |= 0x3;
        }
        if (this.checkRolePreset(config[33])) {
            changes |= 0x5;
        }
        if (this.updateIpMode(config[34])) {
            changes |= 0x5;
        }
        if (this.checkWakeOnLan(config[35])) {
            changes |= 0x5;
        }
        if (this.updatePowerOffCommand(config[36])) {
            changes |= 0x5;
        }
        if (this.updatePowerGroup(0, config[37])) {
            changes |= 0xD;
        }
        if (this.updateMuteGroup(0, Arrays.copyOfRange(config, 38, 46))) {
            changes |= 0xD;
        }
        return changes;
    }

    /**
     * Byte 3 is the count of 7-byte channel entries and fixes the length at count * 7 + 35.
     * Example: count 3 gives entries at 4 to 24, display at 26, LED at 27, color at 28 to 32, and
     * 56 bytes in all.
     */
    private int parseConfigV2(final byte[] config) {
        final int length = (config != null) ? config.length : 0;
        final byte count = (length > 3) ? config[3] : 0;
        // Each channel block is 7 bytes long
        final int entriesLength = count * 7;
        if (length != entriesLength + 35) {
            return Integer.MIN_VALUE;
        }
        // updateShortcuts reads these entries as channel id and state, and a change reports 1671.
        int changes = (this.updateShortcuts(count, Arrays.copyOfRange(config, 4, entriesLength + 4)) ? 1671 : 0) | this.applyDisplayMode(config[entriesLength + 5]);
        if (this.checkLedState(config[entriesLength + 6])) {
            changes |= 0x1;
        }
        if (this.updateColor((byte) 2, Arrays.copyOfRange(config, entriesLength + 7, entriesLength + 12))) {
            changes |= 0x1;
        }
        if (this.updateBrightness((byte) 3, config[entriesLength + 13], config[entriesLength + 12])) {
            changes |= 0x1;
        }
        if (this.updateBrightness((byte) 4, config[entriesLength + 15], config[entriesLength + 14])) {
            changes |= 0x1;
        }
        if (this.updateShortcutSettings(Arrays.copyOfRange(config, entriesLength + 16, entriesLength + 22))) {
            changes |= 0x3;
        }
        if (this.checkRolePreset(config[entriesLength + 22])) {
            changes |= 0x5;
        }
        if (this.updateIpMode(config[entriesLength + 23])) {
            changes |= 0x5;
        }
        if (this.checkWakeOnLan(config[entriesLength + 24])) {
            changes |= 0x5;
        }
        if (this.updatePowerOffCommand(config[entriesLength + 25])) {
            changes |= 0x5;
        }
        if (this.updatePowerGroup(0, config[entriesLength + 26])) {
            changes |= 0xD;
        }
        if (this.updateMuteGroup(0, Arrays.copyOfRange(config, entriesLength + 27, entriesLength + 35))) {
            changes |= 0xD;
        }
        return changes;
    }

    /**
     * Returns 1 when selectValue reports a change and 0 otherwise, so parsers can OR it straight
     * into their result. Only modes 2 and 3 are stored in defaultInput, so a later mode 5 does not
     * replace the mode applyDefaultInput restores.
     */
    private int applyDisplayMode(final byte mode) {
        if (this.displayModeSetting.selectValue(mode)) {
            if (mode == 2 || mode == 3) {
                this.defaultInput = mode;
            }
            return 1;
        }
        return 0;
    }

    private boolean checkGlobalFeedback(final byte id, final int value) {
        if (id == 3) {
            return this.globalFeedbackSetting.setValue(value);
        }
        return false;
    }

    /**
     * An unchanged version returns false without touching the option list. A new one replaces the
     * list with a single Integer option, which getSelectedObject then returns.
     */
    private boolean updateFirmwareVersion(final int version) {
        if (version >= 0 && version <= 65535) {
            if (this.firmwareVersionSetting.getSelectedObject() != null && ((Integer) this.firmwareVersionSetting.getSelectedObject()).intValue() == version) {
                return false;
            }
            final List<Pair<Integer, Byte>> list = new ArrayList<Pair<Integer, Byte>>();
            list.add(new Pair<Integer, Byte>(version, (byte) 0));
            this.firmwareVersionSetting.setValues(list);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unpacks one byte: low 6 bits are the channel id, 0x40 the active bit, 0x80 the power bit.
     * Example: 0xC4 selects channel 4 with both bits set. An id with no Channel stores null, and
     * that alone is not counted as a change.
     */
    private boolean updateChannelFlags(final byte flags) {
        final Channel channel = this.getChannel((byte) (flags & 0x3F));
        boolean changed = channel != null && this.selectedChannel != channel;
        final boolean active = (flags & 0x40) != 0x0;
        changed |= (this.selectedActive != active);
        this.selectedChannel = channel;
        this.selectedActive = active;
        final boolean power = (flags & 0x80) != 0x0;
        changed |= (this.powerFlag != power);
        this.powerFlag = power;
        return changed;
    }

    /**
     * Compares the shown name before and after applying the bytes, with the input switch's name
     * standing in for a null text; a null text before or after counts as a change. Channels
     * without a name setting, such as 0, return false.
     */
    private boolean updateChannelName(final byte id, final byte[] name) {
        final Channel channel = this.getChannel(id);
        if (channel != null) {
            final TextSettingsItem textSettingsItem = (TextSettingsItem) channel.getSetting(1);
            if (textSettingsItem != null) {
                String text = textSettingsItem.getText();
                boolean b2;
                if (text == null) {
                    text = channel.getSetting(0).getName();
                    b2 = true;
                }
                else {
                    b2 = false;
                }
                textSettingsItem.updateFrom(name);
                String text2 = textSettingsItem.getText();
                if (text2 == null) {
                    text2 = channel.getSetting(0).getName();
                    b2 = true;
                }
                return !text.equals(text2) || b2;
            }
        }
        return false;
    }

    /**
     * State 2 or more checks the input, and any state above 0 shows it. Example: 0 unchecks and
     * hides, 1 shows an unchecked input, 2 shows a checked one. updateSettings runs first so
     * applySettings sees the new checked state when deciding whether the name follows.
     */
    private boolean updateChannelState(final byte id, final byte state) {
        final Channel channel = this.getChannel(id);
        if (channel != null) {
            final boolean b3 = channel.updateSettings(state > 1);
            return channel.applySettings(state > 0) | b3;
        }
        return false;
    }

    private boolean checkLedState(final byte value) {
        return this.ledSetting.selectValue(value);
    }

    /**
     * Puts the firmware flow back to idle, makes the next check due at once and clears the media
     * states; renewDownload false keeps downloadDate, as clearState and resetProgress do. urlState
     * and the reply values are left as they are.
     */
    private void reset(final boolean renewDownload) {
        this.firmwareState = FirmwareState.FW_SM_IDLE;
        this.lastProcessState = this.processState = CheckState.IDLE;
        this.checkDate = new Date();
        if (renewDownload) {
            this.downloadDate = new Date();
        }
        this.statusState = MediaState.NO_RESPONSE;
        this.timeState = MediaState.NO_RESPONSE;
        this.discState = MediaState.NO_RESPONSE;
        this.firmwareInfoState = MediaState.NO_RESPONSE;
        this.lastTime = 0L;
    }

    /**
     * The low nibble selects the mute choice and bit 0x40 feeds flagSet. Only a flip of muted
     * versus not muted counts as a change, not every value change. Example: 0x41 selects Muted and
     * sets flagSet.
     */
    private boolean updateMuteState(final byte state) {
        final boolean mute = this.muteSetting.getValue() == 1;
        this.muteSetting.selectValue((byte) (state & 0xF));
        final boolean b2 = mute != (this.muteSetting.getValue() == 1);
        final boolean mute2 = (state & 0x40) != 0x0;
        final boolean changed = b2 | (this.flagSet != mute2);
        this.flagSet = mute2;
        return changed;
    }

    /**
     * Versions up to 261 parse the 48-byte network section; later versions report no change and
     * parse nothing.
     */
    private int parseMessageSection(final int n, final byte[] array) {
        if (this.protocolVersion <= 261) {
            return this.parseNetworkSection(n, array);
        }
        return 0;
    }

    /**
     * Layout: room at 0, role at 1, power group at 2, mute group at 3 to 10, IP mode at 11,
     * Wake-on-Lan at 12, nickname at 13 to 25, power-off command at 26; bytes 27 to 47 are not
     * read. A length other than 48 is rejected with Integer.MIN_VALUE.
     */
    private int parseNetworkSection(final int n, final byte[] array) {
        int n2 = 0;
        if (((array != null) ? array.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }
        if (this.checkRoomSetting(array[0])) {
            n2 = 5;
        }
        if (this.checkRolePreset(array[1])) {
            // Plain assignment instead of OR still keeps the room bits, since 7 contains every bit
            // of 5.
            n2 = 7;
        }
        if (this.updatePowerGroup(n, array[2])) {
            n2 |= 0xD;
        }
        if (this.updateMuteGroup(n, Arrays.copyOfRange(array, 3, 11))) {
            n2 |= 0xD;
        }
        if (this.updateIpMode(array[11])) {
            n2 |= 0x5;
        }
        if (this.checkWakeOnLan(array[12])) {
            n2 |= 0x5;
        }
        if (this.updateNickname(Arrays.copyOfRange(array, 13, 26))) {
            n2 |= 0x15;
        }
        if (this.updatePowerOffCommand(array[26])) {
            n2 |= 0x5;
        }
        return n2;
    }

    /**
     * Returns null for protocol versions above 261.
     */
    private byte[] buildPacketIfSupported(final int n, final int n2, final byte[] array) {
        byte[] buildPacket;
        if (this.protocolVersion <= 261) {
            buildPacket = this.buildPacket(n, n2, array);
        }
        else {
            buildPacket = null;
        }
        return buildPacket;
    }

    /**
     * Only the high nibble of the first byte is used. The shift keeps the sign, so a first byte of
     * 0x20 gives 2, while 0xA0 gives a byte with its upper bits also set.
     */
    private boolean updateMuteGroup(final int flag, final byte[] array) {
        if (((array != null) ? array.length : 0) > 0) {
            return this.muteGroupSetting.applyPackedFlags(flag, (byte) (array[0] >> 4));
        }
        return false;
    }

    /**
     * Rebuilds the whole command 80 network section. The selector n names the field whose new
     * value comes from array; every other field is copied from the current settings. Selectors: 0
     * room, 1 role, 4 IP mode, 5 Wake-on-Lan, 6 nickname, 7 power-off command, plus the two-byte
     * pairs for the power and mute groups.
     */
    private byte[] buildPacket(final int value, final int n, final byte[] array) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            if (n == 0) {
                byteArrayOutputStream.write(array);
            }
            else {
                byteArrayOutputStream.write(this.roomSetting.getValues());
            }
            if (n == 1) {
                byteArrayOutputStream.write(array);
            }
            else {
                byteArrayOutputStream.write(this.rolePresetSetting.getValues());
            }
            // The power flag goes into bit 6 (64), where updatePowerGroup reads it back. The
            // selector here is the two-byte sub-address powerGroupSetting was registered with, and
            // a nonzero array[1] means on.
            byteArrayOutputStream.write((n == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? (array[1] != 0) : this.powerGroupSetting.getFlag(value)) ? 64 : 0);
            byte n2;
            // For the mute group, array[0] is the group number and a nonzero array[1] adds 0x8;
            // the nibble goes into the high half of the byte. Example: group 2 with array[1] of 1
            // gives 2 | 8 = 10, written as 160.
            if (n == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
                n2 = array[0];
                if (array[1] != 0) {
                    n2 = (byte) (n2 | 0x8);
                }
            }
            else {
                n2 = this.muteGroupSetting.getSelectedByte();
                if (this.muteGroupSetting.getFlag(value)) {
                    n2 = (byte) (n2 | 0x8);
                }
            }
            byteArrayOutputStream.write(n2 << 4);
            // Seven zero bytes follow the mute group byte, so the IP mode byte comes after a run
            // of eight group bytes.
            for (int i = 0; i < 7; ++i) {
                byteArrayOutputStream.write(0);
            }
            if (n == 4) {
                byteArrayOutputStream.write(array);
            }
            else {
                byteArrayOutputStream.write(this.ipSettings.getValues());
            }
            if (n == 5) {
                byteArrayOutputStream.write(array);
            }
            else {
                byteArrayOutputStream.write(this.wakeOnLanSetting.getValues());
            }
            byte[] authority;
            if (n == 6) {
                authority = array;
            }
            else {
                authority = this.nicknameSetting.getValues();
            }
            // The name is padded or cut to 13 bytes and byte 12 forced to 0, so at most 12
            // characters are sent; a null name falls back to the default nickname.
            final byte[] copyOf = Arrays.copyOf((authority != null) ? authority : "I1".getBytes(), 13);
            copyOf[12] = 0;
            byteArrayOutputStream.write(copyOf);
            if (n == 7) {
                byteArrayOutputStream.write(array);
            }
            else {
                byteArrayOutputStream.write(this.powerOffCommandSetting.getValues());
            }
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (final IOException ex2) {
            ex2.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    private boolean updateIpMode(final byte mode) {
        return this.ipSettings.setValue(mode);
    }

    /**
     * Six rows in the order of getMenuTitles; the inputs row holds Setting arrays, which
     * getMenuSection flattens. getChannel(3) to getChannel(5) are built by the constructor, so
     * their getSettings calls always find a channel.
     */
    private Object[][] getMenuRows() {
        return new Object[][] { { this.muteSetting, this.globalFeedbackSetting, this.inputSelectSetting }, { this.displayModeSetting, this.ledSetting, this.brightnessSetting, this.normalBrightnessSetting, this.dimmedBrightnessSetting, this.colorSetting }, { this.getChannel((byte) 3).getSettings(), this.getChannel((byte) 4).getSettings(), this.getChannel((byte) 5).getSettings() }, { this.shortcutSettings[0], this.shortcutSettings[1], this.shortcutSettings[2], this.shortcutSettings[3], this.shortcutSettings[4], this.shortcutSettings[5] }, { this.firmwareVersionSetting, this.updaterSetting, this.ethernetSlot, this.analogSlot, this.digitalSlot1, this.digitalSlot2, this.synchroSlot }, { this.macAddressSetting, this.ipAddressSetting, this.ipSettings, this.nicknameSetting, this.rolePresetSetting, this.roomSetting, this.wakeOnLanSetting, this.powerOffCommandSetting, this.roomFunctions, this.powerGroupSetting, this.groupFunctions, this.muteGroupSetting } };
    }

    /**
     * Reads ASCII up to the first NUL or the end of the array. Example: bytes 65, 66, 0 give "AB";
     * a leading NUL, an empty array or null gives the default nickname. Returns whatever setText
     * reports.
     */
    private boolean updateNickname(final byte[] name) {
        String s;
        if (name != null && name.length > 0) {
            int n = 0;
            while (n < name.length && name[n] != 0) {
                ++n;
            }
            s = new String(name, 0, n, Charset.forName("US-ASCII"));
            if (s.length() <= 0) {
                s = "I1";
            }
        }
        else {
            s = "I1";
        }
        return this.nicknameSetting.setText(s);
    }

    private boolean updatePowerOffCommand(final byte command) {
        return this.powerOffCommandSetting.selectValue(command);
    }

    /**
     * Keeps the low 14 bits. Values up to 8192 are returned as they are; larger ones are scaled by
     * 10 with a random 0 to 7 added. Example: 8197 gives 5 * 10 plus 0 to 7, so 50 to 57.
     */
    private int decodeDelay(final int raw) {
        final int n2 = raw & 0x3FFF;
        if (n2 > 8192) {
            return (n2 - 8192) * 10 + this.random.nextInt(8);
        }
        return n2;
    }

    private boolean checkRolePreset(final byte role) {
        return this.rolePresetSetting.selectValue(role);
    }

    /**
     * Only bit 0x40 of bits is used, as the flag for group slot index.
     */
    private boolean updatePowerGroup(final int index, final int bits) {
        return this.powerGroupSetting.applyValue(index, (byte) 0, (bits & 0x40) != 0x0);
    }

    private boolean checkRoomSetting(final byte room) {
        return this.roomSetting.selectValue(room);
    }

    private boolean checkWakeOnLan(final byte value) {
        return this.wakeOnLanSetting.selectValue(value);
    }

    /**
     * Reads six bytes: two big-to-int shorts passed through decodeDelay, then two unsigned bytes.
     * Returns whether any of the four stored values changed; the early return on the last field
     * still reports a change.
     */
    private boolean updateTimingValues(final byte[] array) {
        boolean b = false;
        final int bytesToUnsignedShort = Packet.bytesToUnsignedShort(array[0], array[1]);
        final int bytesToUnsignedShort2 = Packet.bytesToUnsignedShort(array[2], array[3]);
        final int unsignedByte = Packet.unsignedByte(array[4]);
        final int unsignedByte2 = Packet.unsignedByte(array[5]);
        final int delay = this.decodeDelay(bytesToUnsignedShort);
        final int delay2 = this.decodeDelay(bytesToUnsignedShort2);
        if (this.delayOne != delay) {
            this.delayOne = delay;
            b = true;
        }
        if (this.delayTwo != delay2) {
            this.delayTwo = delay2;
            b = true;
        }
        if (this.valueOne != unsignedByte) {
            this.valueOne = unsignedByte;
            b = true;
        }
        if (this.valueTwo != unsignedByte2) {
            this.valueTwo = unsignedByte2;
            return true;
        }
        return b;
    }

    private int maskLow7Bits(final int value) {
        return value & 0x7F;
    }

    /**
     * Stores the version and returns whether it differs from the previous one, so the first
     * announce after creation, from -1, always reports a change.
     */
    private boolean updateProtocolVersion(final int protocolVersion) {
        final boolean b = this.protocolVersion != protocolVersion;
        this.protocolVersion = protocolVersion;
        return b;
    }

    private String[] getMenuTitles() {
        return new String[] { "Audio", "Display", "Inputs", "Shortcuts", "Installed options", "Network" };
    }

    /**
     * Indexes outside 0 to 5 are ignored. The change is judged by the target shortcut's value
     * before and after; visibility changes made on later shortcuts by applyShortcutValue are not
     * counted.
     */
    private boolean updateShortcutState(final byte index, final byte shortcutValue) {
        if (index >= 0 && index <= 5) {
            final byte value = this.shortcutSettings[index].getValue();
            this.applyShortcutValue(this.shortcutSettings[index], shortcutValue);
            if (value != this.shortcutSettings[index].getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A channel counts as visible only when its input is both checked and shown.
     */
    private List<Channel> getVisibleChannelList() {
        final List<Channel> list = new ArrayList<>();
        for (final Channel channel : this.channels) {
            if (channel != null && channel.isVisible2()) {
                list.add(channel);
            }
        }
        return list;
    }

    /**
     * Runs from shortcut 5 down to 0. Each update can change the visibility of the shortcuts after
     * it, so the lower indexes, applied last, decide visibility.
     */
    private boolean updateShortcutSettings(final byte[] array) {
        boolean b = false;
        int i = 5;
        while (i >= 0) {
            b |= this.updateShortcutState((byte) i, array[i]);
            final int n = i - 1;
            i = (byte) n;
        }
        return b;
    }

    private boolean isPowerCode9Or119() {
        return this.isPowerCode9() || this.isPowerCode119();
    }

    /**
     * Reads the payload that follows the two version bytes of command 0. The packet flags supply
     * the power group bit. Mute group at 0, mute state at 5, channel flags at 7, global feedback
     * at 8, timing at 11 to 16, temperature at 17 and 18; bytes 6, 9 and 10 are not read, and each
     * field needs enough length to be read.
     */
    private int parseDeviceStatus(final int n, final byte[] array) {
        final int n2 = (array != null) ? array.length : 0;
        final int n3 = this.updatePowerGroup(1, n) ? 13 : 0;
        int n5 = 13;
        // Mute or power group changes report 13; with no such change n5 falls back to the power
        // group result.
        if (n2 <= 0 || !this.updateMuteGroup(1, Arrays.copyOfRange(array, 0, 5))) {
            n5 = n3;
        }
        // A pending flag set by a user action keeps this value from overwriting it before the 500
        // ms window ends.
        if (n2 > 5 && !this.checkPending && this.updateMuteState(array[5])) {
            n5 |= 0x205;
        }
        if (n2 > 7 && !this.downloadPending && this.updateChannelFlags(array[7])) {
            n5 |= 0x407;
        }
        if (n2 > 8 && !this.installPending && this.checkGlobalFeedback((byte) 3, array[8])) {
            n5 |= 0x5;
        }
        if (n2 >= 17 && this.updateTimingValues(Arrays.copyOfRange(array, 11, 17))) {
            n5 |= 0x4;
        }
        if (n2 >= 19 && this.updateTemperatureRange(Arrays.copyOfRange(array, 17, 19))) {
            return n5 | 0x4;
        }
        return n5;
    }

    /**
     * A match of -1 is a wildcard for ethernet slot values 1, 2 and 14. Example: slot 14 matches
     * -1 and 14 but not 1.
     */
    private boolean checkEthernetSlotPower(final byte match) {
        final byte value = this.ethernetSlot.getValue();
        if (value == match) {
            return true;
        }
        return match == -1 && (value == 1 || value == 2 || value == 14);
    }

    /**
     * Each byte is read unsigned and cut to its low 7 bits, so 0xAA stores 42; returns whether
     * either stored value changed.
     */
    private boolean updateTemperatureRange(final byte[] array) {
        boolean b = false;
        final int tempMin = Packet.unsignedByte(array[0]);
        final int tempMax = Packet.unsignedByte(array[1]);
        final int maskLow7Bits = maskLow7Bits(tempMin);
        final int maskLow7Bits2 = maskLow7Bits(tempMax);
        if (this.tempMin != maskLow7Bits) {
            this.tempMin = maskLow7Bits;
            b = true;
        }
        boolean b2 = b;
        if (this.tempMax != maskLow7Bits2) {
            this.tempMax = maskLow7Bits2;
            b2 = true;
        }
        return b2;
    }

    // Shortcuts after the changed one are shown up to the first empty one
    private boolean applyShortcutValue(final Setting setting, final byte shortcutValue) {
        // Example: setting shortcut index 1 to 4 shows indexes 2 onward until one whose first
        // value byte is 0; that one is shown too and the walk stops. Setting it to 0 hides every
        // later shortcut. Returns whether setting was one of the shortcuts.
        int i = 0;
        boolean selectValue = false;
        while (i <= 5) {
            final ChoiceSetting choiceSetting = this.shortcutSettings[i];
            if (choiceSetting != null) {
                if (choiceSetting.equals(setting)) {
                    setting.updateFrom(new byte[] { shortcutValue });
                    selectValue = true;
                }
                else if (selectValue) {
                    if (shortcutValue == 0) {
                        choiceSetting.setVisible(false);
                    }
                    else {
                        choiceSetting.setVisible(true);
                        if (choiceSetting.getValues()[0] == 0) {
                            break;
                        }
                    }
                }
            }
            ++i;
        }
        return selectValue;
    }

    /**
     * Only CONFIG rebuilds the Wake-on-Lan options, offering Yes only when the ethernet slot holds
     * 1 or 14; STATUS changes nothing. The return value is always false.
     */
    private boolean requestConfigRefresh(final device2.Device2.ConfigMode configMode) {
        if (configMode != device2.Device2.ConfigMode.STATUS && configMode == device2.Device2.ConfigMode.CONFIG) {
            final List<Pair<String, Byte>> options = new ArrayList() {
                {
                    this.add(new Pair<>("No", (byte) 0));
                    this.add(new Pair<>("If Power-over-Ethernet", (byte) 1));
                    if (DeviceController3.this.checkEthernetSlotPower((byte) 1) || DeviceController3.this.checkEthernetSlotPower((byte) 14)) {
                        this.add(new Pair<>("Yes", (byte) 2));
                    }
                }
            };
            this.wakeOnLanSetting.setOptions(options);
        }
        return false;
    }

    /**
     * Recomputes visibility after status changes. Color and the three analog inputs depend on the
     * analog slot holding 9 or -119, and channel 0 is hidden. The non-short-circuit | is needed:
     * with || a true early result would skip the later setVisible calls.
     */
    private boolean checkApplyChanges() {
        final boolean b = this.colorSetting.setVisible(this.isPowerCode9Or119()) | this.getChannel((byte) 0).applyVisibleSettings(false) | this.getChannel((byte) 3).applyVisibleSettings(this.isPowerCode9() || this.isPowerCode119()) | this.getChannel((byte) 4).applyVisibleSettings(this.isPowerCode9() || this.isPowerCode119()) | this.getChannel((byte) 5).applyVisibleSettings(this.isPowerCode9() || this.isPowerCode119());
        final List<Channel> list = this.getVisibleChannelList();
        this.visibleChannels = list;
        // Input selection appears only with at least one visible channel and a selected channel
        // other than 0.
        final boolean inputVisible = list != null && list.size() > 0 && this.selectedChannel != null && this.selectedChannel.getId() != 0;
        final boolean b2 = b | this.inputSelectSetting.setVisible(inputVisible);
        List<Pair<String, Byte>> options = null;
        for (final Channel channel : this.visibleChannels) {
            // Option labels are the channels' name texts as stored, which may be null, unlike
            // getSourceOptions, which falls back to the switch name.
            final String text = ((TextSettingsItem) channel.getSetting(1)).getText();
            final Byte id = (byte) channel.getId();
            if (options == null) {
                options = new ArrayList<>();
            }
            options.add(new Pair<>(text, id));
        }
        if (options != null && this.selectedChannel != null && this.selectedChannel.getId() != 0) {
            this.inputSelectSetting.setOptions(options);
            this.inputSelectSetting.selectValue((byte) this.selectedChannel.getId());
        }
        final boolean b3 = b2 | this.ipSettings.setVisible(this.checkEthernetSlotPower((byte) 1));
        final boolean custom = this.rolePresetSetting.getValue() == 4;
        // The four group settings appear only for the Custom role preset, value 4.
        return b3 | this.powerGroupSetting.setVisible(custom) | this.muteGroupSetting.setVisible(custom) | this.roomFunctions.setVisible(custom) | this.groupFunctions.setVisible(custom);
    }

    /**
     * Limits above 255 are clamped. A limit of 0 or less sends the three header bytes with no
     * value byte; otherwise the value follows, so onClose sends -1, 0, 2, 20.
     */
    private void sendVolumeLimit(int limit) {
        if (limit > 255) {
            limit = 255;
        }
        byte[] payload;
        if (limit <= 0) {
            payload = new byte[] { -1, 0, 2 };
        }
        else {
            payload = new byte[] { -1, 0, 2, (byte) limit };
        }
        this.sendCommand(16, payload);
    }

    @Override
    public boolean isActive() {
        return this.state == 1 || this.state == 2;
    }

    @Override
    public boolean hasFlagSet() {
        // Bit 0x1 is the protocol-supported bit; the MIN_VALUE sentinel has it clear.
        return (this.flags & 0x1) != 0x0;
    }

    public void applyDefaultInput() {
        final byte defaultInput = this.defaultInput;
        // Falls back to mode 3 when no mode 2 or 3 has been seen.
        this.setInputSetting(defaultInput == -1 ? (byte) 3 : defaultInput);
    }

    @Override
    public void onPause() {
        // Command 17 carries one byte: onPause sends 1, onResume 2, onDisconnect 0 and onStop 3.
        // Received command 17 packets with 1 or 2 clear the state.
        this.sendCommand(17, new byte[] { 1 });
    }

    @Override
    public void onResume() {
        this.sendCommand(17, new byte[] { 2 });
    }

    public void selectChannel(final Option option) {
        // Resolves the option's id to a channel; ids 1 and 2, ids past the array or a null option
        // send nothing.
        this.sendChannelSelect(this.findChannel(option));
    }

    @Override
    public void setMuted(final boolean muted) {
    }

    @Override
    public synchronized long getWriteOffset() {
        return this.lastTime;
    }

    /**
     * Sends only the channel id; selectedChannel stays as it is until the device answers with
     * command 21.
     */
    public final void sendChannelSelect(final Channel channel) {
        if (channel != null) {
            this.sendCommand(21, new byte[] { (byte) channel.getId() });
        }
    }

    @Override
    public synchronized void setEventTime(final long time) {
        this.checkDate = new Date(time);
    }

    @Override
    public String getIdentifier() {
        return (String) this.macAddressSetting.getSelectedObject();
    }

    /**
     * Drops back to the pre-announce state: flags return to the MIN_VALUE sentinel and lastTarget
     * to -1, so the next command 0 is accepted whatever its sequence. Returns whether the state
     * was nonzero, which parseMessage turns into result 32.
     */
    @Override
    public boolean clearState() {
        final boolean b = this.state != 0;
        this.state = 0;
        this.flags = Integer.MIN_VALUE;
        this.lastTarget = -1;
        this.dirty = false;
        this.reset(false);
        return b;
    }

    /**
     * Payload: 1, the create flag, the path in the default charset, then 0. The reply is command
     * 88 subcommand 1, parsed into the fields getListResult reports.
     */
    @Override
    public synchronized void listFile(final String path, final boolean create) {
        this.timeState = MediaState.NO_RESPONSE;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(create ? 1 : 0);
            byteArrayOutputStream.write(path.getBytes());
            byteArrayOutputStream.write(0);
            this.sendCommand(88, byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void resetProgress() {
        this.reset(false);
    }

    @Override
    public synchronized void setUpgraderEnabled(final boolean enabled) {
        this.updaterSetting.selectValue(enabled ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean refreshTimestamp() {
        this.lastSeen = new Date();
        return true;
    }

    @Override
    public boolean isPowered() {
        if (this.isReady()) {
            // Slot 1 of the power group is filled from the packet flags of command 0 by
            // parseDeviceStatus.
            return this.powerGroupSetting.getFlag(1);
        }
        return false;
    }

    @Override
    public void applyPacket(final DataListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isMuted() {
        return true;
    }

    @Override
    public void setInvertedPhase(final boolean inverted) {
    }

    @Override
    public Boolean getInvertedPhase() {
        return null;
    }

    /**
     * Returns null rather than an empty list when no channel is visible. Each option carries the
     * channel id, its name text or else its switch name, and whether it is the selected channel.
     */
    @Override
    public List getSourceOptions() {
        final List<Channel> visibleChannels = this.visibleChannels;
        if (visibleChannels != null && visibleChannels.size() > 0) {
            final List<Option> list = new ArrayList<>();
            for (int i = 0; i < this.visibleChannels.size(); ++i) {
                final Channel channel = this.visibleChannels.get(i);
                if (channel != null) {
                    final boolean selected = channel == this.selectedChannel;
                    final int id = channel.getId();
                    String text = ((TextSettingsItem) channel.getSetting(1)).getText();
                    if (text == null) {
                        text = channel.getSetting(0).getName();
                    }
                    list.add(new Option(id, text, selected));
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public boolean isMarked() {
        return this.marked;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) this.ipAddressSetting.getSelectedObject();
    }

    @Override
    public void onDisconnect() {
        this.sendCommand(17, new byte[] { 0 });
    }

    @Override
    public synchronized String getLatestVersionLink(final ServerKind serverKind) {
        String s;
        if (serverKind == ServerKind.TEST) {
            s = DeviceController3.TEST_BASE_URL;
        }
        else {
            s = DeviceController3.BASE_URL;
        }
        return s.concat(this.getVersionFileName());
    }

    @Override
    public void setMarked(final boolean marked) {
        this.marked = marked;
    }

    /**
     * Decodes one received packet. Returns null for a null packet, an unknown command, an announce
     * older than the last one, or any other command before an announce with a handled protocol
     * version. Otherwise the Pair holds the change bits and a delay in milliseconds, -1 meaning
     * none.
     */
    @Override
    public Pair parseMessage(final Packet packet, final int connectionIndex) {
        if (packet == null) {
            return null;
        }
        final int cmd = packet.getCmd();
        final byte[] payload = packet.getPayload();
        int result = 0;
        int length;
        if (payload != null) {
            length = payload.length;
        }
        else {
            length = 0;
        }
        // b and b2 stand for the first two payload bytes, or 0 when the payload is shorter.
        byte b;
        if (length > 0) {
            b = payload[0];
        }
        else {
            b = 0;
        }
        byte b2;
        if (length > 1) {
            b2 = payload[1];
        }
        else {
            b2 = 0;
        }
        if (length > 2) {
            final byte b3 = payload[2];
        }
        if (length > 3) {
            final byte b4 = payload[3];
        }
        // Every command but the announce is dropped until the state is 1 or 2 and bit 0x1 says the
        // protocol version is handled.
        if (cmd != 0) {
            if (!this.isActive()) {
                return null;
            }
            if ((this.flags & 0x1) == 0x0) {
                return null;
            }
            if (packet.getFlags() != 32) {
                this.flags |= 0x2;
            }
        }
        else if (this.flags == Integer.MIN_VALUE) {
            this.flags = 0;
            if (packet.getFlags() != 32) {
                this.flags |= 0x2;
            }
        }
        // When a packet is passed with connectionIndex equal to 1, commands 18, 21 and 49 open a
        // 500 ms window. During it, matching updates from other packets are skipped. The window is
        // cleared on the main looper.
        final int n2 = (connectionIndex == 1) ? 1 : 0;
        // Delay returned as the Pair's second element; only the first announce after a clear asks
        // for 500.
        int n3 = -1;
        switch (cmd) {
            case 0: {
                // Sequences are compared modulo 256, and a distance above 127 means older.
                // Example: last 10, new 5 gives (5 - 10) & 0xFF = 251 and the packet is dropped;
                // new 12 gives 2 and it is taken.
                if (this.lastTarget != -1 && (packet.getSequence() - this.lastTarget & 0xFF) > 127) {
                    return null;
                }
                this.lastTarget = packet.getSequence();
                // The sender's address becomes the IP address setting, and a new address reports
                // bit 0x1.
                result = this.setAddress(packet.getAddress()) ? 1 : 0;
                this.roomSetting.selectValue((byte) packet.getSequence());
                // Payloads shorter than two bytes set the version to -1, which no branch below
                // handles, so bit 0x1 is cleared.
                if (this.updateProtocolVersion((length >= 2) ? Packet.bytesToUnsignedShort(payload[0], payload[1]) : -1)) {
                    this.requestConfigRefresh(device2.Device2.ConfigMode.STATUS);
                }
                // Versions 259, 260 and 261 read the rest of the announce as device status and set
                // bit 0x1; any other version clears it, so later commands are dropped until a
                // handled version is announced.
                if (this.protocolVersion == 259) {
                    if (length > 2) {
                        result |= this.parseDeviceStatus(packet.getFlags(), Arrays.copyOfRange(payload, 2, length));
                        this.flags |= 0x1;
                    }
                }
                else if (this.protocolVersion == 260) {
                    if (length > 2) {
                        result |= this.parseDeviceStatus(packet.getFlags(), Arrays.copyOfRange(payload, 2, length));
                        this.flags |= 0x1;
                    }
                }
                else if (this.protocolVersion == 261) {
                    if (length > 2) {
                        result |= this.parseDeviceStatus(packet.getFlags(), Arrays.copyOfRange(payload, 2, length));
                        this.flags |= 0x1;
                    }
                }
                else {
                    this.flags &= ~0x1;
                }
                // The first announce after a clear moves to state 1 and replaces the result with
                // 96, or 32 when the version is not handled, and asks for a 500 ms delay. Later
                // announces in state 1 with a handled version report 64.
                if (this.state == 0) {
                    this.lastPoll = null;
                    this.state = 1;
                    if ((this.flags & 0x1) != 0x0) {
                        result = 96;
                    }
                    else {
                        result = 32;
                    }
                    n3 = 500;
                }
                else if (this.state == 1 && (this.flags & 0x1) != 0x0) {
                    result = 64;
                }
                break;
            }
            case 21: {
                if (n2 != 0) {
                    this.downloadPending = true;
                    this.mainHandler.postDelayed(this.retryDownloadRunnable, 500L);
                }
                else if (this.downloadPending) {
                    break;
                }
                // The first payload byte is the packed channel flags; a change reports 1031.
                if (length > 0 && this.updateChannelFlags(b)) {
                    result = 1031;
                }
                break;
            }
            case 28: {
                // b is the channel id and b2 its state; ids without a Channel report nothing.
                if (length > 1 && this.updateChannelState(b, b2)) {
                    result = 1031;
                }
                break;
            }
            case 49: {
                if (n2 != 0) {
                    this.installPending = true;
                    this.mainHandler.postDelayed(this.retryInstallRunnable, 500L);
                }
                else if (this.installPending) {
                    break;
                }
                if (length > 1 && this.checkGlobalFeedback(b, b2)) {
                    result = 5;
                }
                break;
            }
            case 80: {
                if (length > 0) {
                    // The whole payload is the network section, sub-index 0; a wrong length passes
                    // Integer.MIN_VALUE straight through as the result.
                    result = this.parseMessageSection(0, Arrays.copyOfRange(payload, 0, length));
                }
                break;
            }
            case 88: {
                // Command 88 replies are taken only from packets with connectionIndex other than 1
                // and flags equal to 32. Other packets latch bit 0x2 instead.
                if (n2 != 0) {
                    break;
                }
                if (packet.getFlags() != 32) {
                    this.flags |= 0x2;
                    break;
                }
                if (length <= 0) {
                    break;
                }
                final String fallback = "0";
                synchronized (this) {
                // The first payload byte picks the reply kind: 0 version info, 1 file list, 2
                // delete, 3 write, 4 URL; other values are ignored. Each branch first clears its
                // own fields, so a short reply leaves them cleared.
                switch (b) {
                    case 0: {
                        this.statusState = MediaState.NO_RESPONSE;
                        this.spanValue = 0L;
                        this.versionInfo = null;
                        this.nameInfo = null;
                        this.menuItems = null;
                        // Needs more than five bytes after the kind byte. Layout: status byte,
                        // chunk size byte, then NUL-terminated version, NUL-terminated name and a
                        // comma-separated list; a missing version or name becomes "0".
                        final int size = length - 1;
                        if (size > 5) {
                            final ByteBuffer order = ByteBuffer.wrap(payload, 1, size);
                            order.order(ByteOrder.LITTLE_ENDIAN);
                            final byte value = order.get();
                            // Status 0 is NOT_READY, 1 OK, 2 NO_MEDIA and any other value ERROR;
                            // the other branches map their status bytes the same way.
                            if (value != 0) {
                                if (value != 1) {
                                    if (value != 2) {
                                        this.statusState = MediaState.ERROR;
                                    }
                                    else {
                                        this.statusState = MediaState.NO_MEDIA;
                                    }
                                }
                                else {
                                    this.statusState = MediaState.OK;
                                }
                            }
                            else {
                                this.statusState = MediaState.NOT_READY;
                            }
                            // Shift binds looser than +, so this is (byte + 1) << 4 on an unsigned
                            // byte. A byte of 3 gives 64, 0 gives 16, and 0xFF gives 4096.
                            this.spanValue = Packet.unsignedByte(order.get()) + 1 << 4;
                            final StringBuilder sb = new StringBuilder();
                            while (order.hasRemaining()) {
                                final char c = (char) order.get();
                                if (c == '\0') {
                                    break;
                                }
                                sb.append(c);
                            }
                            this.versionInfo = new Version((sb.length() > 0) ? sb.toString() : "0");
                            final StringBuilder sb2 = new StringBuilder();
                            while (order.hasRemaining()) {
                                final char c2 = (char) order.get();
                                if (c2 == '\0') {
                                    break;
                                }
                                sb2.append(c2);
                            }
                            this.nameInfo = new Version((sb2.length() > 0) ? sb2.toString() : fallback);
                            final StringBuilder sb3 = new StringBuilder();
                            while (order.hasRemaining()) {
                                final char c3 = (char) order.get();
                                if (c3 == '\0') {
                                    break;
                                }
                                sb3.append(c3);
                            }
                            this.menuItems = new ArrayList<String>();
                            if (sb3.length() > 0) {
                                // The regex ",+" treats runs of commas as one separator, so "a,,b"
                                // gives two entries.
                                this.menuItems.addAll(Arrays.asList(sb3.toString().split(",+")));
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.timeState = MediaState.NO_RESPONSE;
                        this.timeValue = 0;
                        this.timeFlags = 0;
                        this.deviceLabel = null;
                        // Needs more than seven bytes: a little-endian int, an unsigned short,
                        // then a NUL-terminated label. If nothing follows the short the label
                        // stays null; if a NUL follows at once it becomes an empty string. A
                        // shorter reply sets NOT_READY.
                        final int size = length - 1;
                        if (size > 7) {
                            final ByteBuffer order5 = ByteBuffer.wrap(payload, 1, size);
                            order5.order(ByteOrder.LITTLE_ENDIAN);
                            this.timeValue = order5.getInt();
                            this.timeFlags = Short.toUnsignedInt(order5.getShort());
                            this.deviceLabel = null;
                            while (order5.hasRemaining()) {
                                if (this.deviceLabel == null) {
                                    this.deviceLabel = "";
                                }
                                final char c7 = (char) order5.get();
                                if (c7 == '\0') {
                                    break;
                                }
                                this.deviceLabel += c7;
                            }
                            // A negative int is an error report: the flags select NOT_READY for 0,
                            // NO_MEDIA for 2 and ERROR otherwise, and both numbers are zeroed.
                            if (this.timeValue < 0) {
                                switch (this.timeFlags) {
                                    case 0: {
                                        this.timeState = MediaState.NOT_READY;
                                        break;
                                    }
                                    case 2: {
                                        this.timeState = MediaState.NO_MEDIA;
                                        break;
                                    }
                                    default: {
                                        this.timeState = MediaState.ERROR;
                                        break;
                                    }
                                }
                                this.timeValue = 0;
                                this.timeFlags = 0;
                            }
                            else {
                                this.timeState = MediaState.OK;
                            }
                        }
                        else {
                            this.timeState = MediaState.NOT_READY;
                        }
                        break;
                    }
                    case 2: {
                        this.firmwareInfoState = MediaState.NO_RESPONSE;
                        this.mediaStatusCode = -1;
                        this.mediaLabel = null;
                        // Needs more than five bytes: status byte, unsigned short code,
                        // NUL-terminated label, NUL-terminated version; an empty or absent version
                        // becomes "0".
                        final int size = length - 1;
                        if (size > 5) {
                            final ByteBuffer order4 = ByteBuffer.wrap(payload, 1, size);
                            order4.order(ByteOrder.LITTLE_ENDIAN);
                            final byte value3 = order4.get();
                            if (value3 == 0) {
                                this.firmwareInfoState = MediaState.NOT_READY;
                            }
                            else if (value3 == 1) {
                                this.firmwareInfoState = MediaState.OK;
                            }
                            else if (value3 == 2) {
                                this.firmwareInfoState = MediaState.NO_MEDIA;
                            }
                            else {
                                this.firmwareInfoState = MediaState.ERROR;
                            }
                            // The text goes into mediaLabel, which getDeleteResult reports.
                            // The version string goes into nameInfo, which getFileSnapshot also
                            // reports.
                            this.mediaStatusCode = Short.toUnsignedInt(order4.getShort());
                            this.mediaLabel = null;
                            while (order4.hasRemaining()) {
                                if (this.mediaLabel == null) {
                                    this.mediaLabel = "";
                                }
                                final char c6 = (char) order4.get();
                                if (c6 == '\0') {
                                    break;
                                }
                                this.mediaLabel += c6;
                            }
                            String version = null;
                            while (order4.hasRemaining()) {
                                if (version == null) {
                                    version = "";
                                }
                                final char partner = (char) order4.get();
                                if (partner == '\0') {
                                    break;
                                }
                                version += partner;
                            }
                            this.nameInfo = new Version((version != null && !version.isEmpty()) ? version : fallback);
                        }
                        break;
                    }
                    case 3: {
                        this.discState = MediaState.NO_RESPONSE;
                        this.errorCode = 0;
                        this.errorFlags = 0;
                        this.errorMessage = null;
                        // Same int, short and text layout as the list reply, but the int is a
                        // position.
                        final int size = length - 1;
                        if (size > 7) {
                            final ByteBuffer order3 = ByteBuffer.wrap(payload, 1, size);
                            order3.order(ByteOrder.LITTLE_ENDIAN);
                            this.errorCode = order3.getInt();
                            this.errorFlags = Short.toUnsignedInt(order3.getShort());
                            this.errorMessage = null;
                            while (order3.hasRemaining()) {
                                if (this.errorMessage == null) {
                                    this.errorMessage = "";
                                }
                                final char c5 = (char) order3.get();
                                if (c5 == '\0') {
                                    break;
                                }
                                this.errorMessage += c5;
                            }
                            final int code = this.errorCode;
                            if (code < 0) {
                                switch (this.errorFlags) {
                                    case 0: {
                                        this.discState = MediaState.NOT_READY;
                                        this.errorCode = 0;
                                        break;
                                    }
                                    case 2: {
                                        this.discState = MediaState.NO_MEDIA;
                                        this.errorCode = 0;
                                        break;
                                    }
                                    // Flag 4 keeps a position decoded from the negative int as
                                    // -code - 1; for example -1 gives 0 and -101 gives 100. The
                                    // other flags zero it.
                                    case 4: {
                                        this.discState = MediaState.WRITE_APPEND_ERROR;
                                        this.errorCode = -code - 1;
                                        break;
                                    }
                                    default: {
                                        this.discState = MediaState.ERROR;
                                        this.errorCode = 0;
                                        break;
                                    }
                                }
                                this.errorFlags = 0;
                            }
                            else {
                                this.discState = MediaState.OK;
                            }
                        }
                        else {
                            this.discState = MediaState.NOT_READY;
                        }
                        break;
                    }
                    case 4: {
                        this.urlState = MediaState.NO_RESPONSE;
                        this.firmwareUrlSuffix = null;
                        this.firmwareUrlExtra = null;
                        // Needs more than five bytes: status byte, then NUL-terminated text read
                        // into firmwareUrlSuffix.
                        final int size = length - 1;
                        if (size > 5) {
                            final ByteBuffer order2 = ByteBuffer.wrap(payload, 1, size);
                            order2.order(ByteOrder.LITTLE_ENDIAN);
                            final byte value2 = order2.get();
                            if (value2 == 0) {
                                this.urlState = MediaState.NOT_READY;
                            }
                            else if (value2 == 1) {
                                this.urlState = MediaState.OK;
                            }
                            else if (value2 == 2) {
                                this.urlState = MediaState.NO_MEDIA;
                            }
                            else {
                                this.urlState = MediaState.ERROR;
                            }
                            this.firmwareUrlSuffix = null;
                            while (order2.hasRemaining()) {
                                if (this.firmwareUrlSuffix == null) {
                                    this.firmwareUrlSuffix = "";
                                }
                                final char c4 = (char) order2.get();
                                if (c4 == '\0') {
                                    break;
                                }
                                this.firmwareUrlSuffix += c4;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                }
                break;
            }
            case 2: {
                // Config is parsed only when connectionIndex is not 1; a rejected layout is logged
                // with the raw bytes and yields 0.
                if (n2 == 0) {
                    final int parsed = this.parseStatusV4(payload);
                    if (parsed == Integer.MIN_VALUE) {
                        Log.i(DeviceController3.LOG_TAG, Arrays.toString(payload));
                    }
                    else {
                        result = parsed;
                    }
                }
                break;
            }
            case 3: {
                // Full status is parsed only when connectionIndex is not 1. The first good status
                // after the announce moves state 1 to 2 and adds bits 0x23. A rejected layout is
                // logged with the raw bytes and yields 0.
                if (n2 == 0) {
                    final int parsed = this.parseStatusV1(payload);
                    if (parsed == Integer.MIN_VALUE) {
                        Log.i(DeviceController3.LOG_TAG, Arrays.toString(payload));
                    }
                    else if (this.state == 1) {
                        this.state = 2;
                        result = parsed | 0x23;
                    }
                    else {
                        result = parsed;
                    }
                }
                break;
            }
            case 17: {
                // State is cleared on b equal to 2, or on b equal to 1 only when connectionIndex is
                // not 1. Other values and empty payloads are ignored. 32 is reported only if the
                // state was not already 0.
                if (length > 0 && (b != 1 || n2 == 0) && (b == 2 || b == 1) && this.clearState()) {
                    result = 32;
                }
                break;
            }
            case 18: {
                // Same window rule as commands 21 and 49; a mute change reports 517.
                if (n2 != 0) {
                    this.checkPending = true;
                    this.mainHandler.postDelayed(this.retryCheckRunnable, 500L);
                }
                else if (this.checkPending) {
                    break;
                }
                if (length > 0 && this.updateMuteState(b)) {
                    result = 517;
                }
                break;
            }
            case 96: {
                // b is the shortcut index and b2 its value; a change reports 3.
                if (length > 1 && this.updateShortcutState(b, b2)) {
                    result = 3;
                }
                break;
            }
            case 97: {
                // The whole payload is the slot list; a change rebuilds the Wake-on-Lan options
                // and reports 1671.
                if (length > 0 && this.updateSlotStates(Arrays.copyOfRange(payload, 0, length))) {
                    this.requestConfigRefresh(device2.Device2.ConfigMode.CONFIG);
                    result = 1671;
                }
                break;
            }
            case 64: {
                if (length > 0) {
                    result = this.applyDisplayMode(b);
                }
                break;
            }
            case 65: {
                if (length > 0 && this.checkLedState(b)) {
                    result = 1;
                }
                break;
            }
            case 66: {
                // A one-byte payload sets the value to 10; the range is kept because max is -1.
                if (length > 0 && this.updateBrightness(b, (length <= 1) ? 10 : b2, -1)) {
                    result = 1;
                }
                break;
            }
            case 67: {
                // Byte 0 selects the target and the rest goes to updateColor. Only 2 feeds
                // the color setting, while 3 and 4 take brightness from the fifth remaining byte.
                if (length > 1 && this.updateColor(b, Arrays.copyOfRange(payload, 1, length))) {
                    result = 1;
                }
                break;
            }
            default: {
                // Unknown commands return null after the flag bookkeeping above has already run.
                return null;
            }
        }
        // Visibility is recomputed only in state 2 and only when both bits 0x1 and 0x2 are set.
        // Example: shortcut changes (3), slot changes (1671) and channel changes (1031) qualify;
        // mute (517) and color (1) do not.
        if ((result & 0x3) == 0x3 && this.state == 2) {
            this.checkApplyChanges();
        }
        return new Pair<>(result, n3);
    }

    @Override
    public Float getGain() {
        return null;
    }

    /**
     * Only a ready device with firmware version above 514 can report an expired version file, and
     * only once downloadDate has passed; an unknown version counts as 0.
     */
    @Override
    public synchronized boolean isVersionFileExpired() {
        if (!this.isReady()) {
            return false;
        }
        int intValue;
        if (this.firmwareVersionSetting.getSelectedObject() != null) {
            intValue = ((Integer) this.firmwareVersionSetting.getSelectedObject()).intValue();
        }
        else {
            intValue = 0;
        }
        return intValue > 514 && this.downloadDate.getTime() <= new Date().getTime();
    }

    @Override
    public synchronized void setFirmwareState(final FirmwareState firmwareState) {
        this.firmwareState = firmwareState;
    }

    @Override
    public synchronized long getLatestEventTime() {
        return this.downloadDate.getTime();
    }

    /**
     * Clears the fields the reply will fill, resets retryCount and sends command 88 with kind 0
     * and the force flag; the reply is parsed by subcommand 0.
     */
    @Override
    public synchronized void queryVersion(final boolean force) {
        this.versionInfo = null;
        this.nameInfo = null;
        this.statusState = MediaState.NO_RESPONSE;
        this.spanValue = 0L;
        this.menuItems = null;
        this.retryCount = 0;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(force ? 1 : 0);
            this.sendCommand(88, byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Float getPeakLevel() {
        return null;
    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    @Override
    public void onSignal(final int index) {
        this.index = index;
    }

    @Override
    public String getDisplayName() {
        return this.getIdentifier();
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public void onStart() {
    }

    /**
     * Takes three 20-byte blocks for channels 3 to 5 in fixed order: state at block byte 0, name
     * at 7 to 19. Fewer than 60 bytes changes nothing.
     */
    public final boolean updateAllChannels(final byte[] blocks) {
        if (blocks.length < 60) {
            return false;
        }
        int offset = 0;
        boolean changed = false;
        for (byte id = 3; id <= 5; ++id) {
            // Each block moves the offset by 20, so channel 4 reads its state at byte 20 and its
            // name at 27 to 39.
            changed = changed | this.updateChannelState(id, blocks[offset]) | this.updateChannelName(id, Arrays.copyOfRange(blocks, offset + 7, offset + 20));
            offset += 20;
        }
        return changed;
    }

    @Override
    public boolean isFlagged() {
        if (this.isReady()) {
            return this.muteGroupSetting.getFlag(1);
        }
        return false;
    }

    /**
     * Here each 20-byte block starts with the channel id, with the state at byte 1 and the name at
     * 7 to 19. Ids outside 3 to 5 are skipped, and blocks may come in any order.
     */
    public final boolean updateActiveChannels(final int count, final byte[] blocks) {
        final int total = count * 20;
        if (blocks.length < total) {
            return false;
        }
        final int[] seen = new int[6];
        boolean changed = false;
        for (int i = 0; i < total; i += 20) {
            final byte id = blocks[i];
            if (id >= 3 && id <= 5) {
                changed = changed | this.updateChannelState(id, blocks[i + 1]) | this.updateChannelName(id, Arrays.copyOfRange(blocks, i + 7, i + 20));
                seen[id] = 1;
            }
        }
        // Every id not seen gets state 0 and is hidden. Ids 1 and 2 have no Channel and return
        // false; channel 0 is never in the 3 to 5 range, so it is set to 0 on each call.
        for (byte id = 0; id < 6; ++id) {
            if (seen[id] == 0) {
                changed = this.updateChannelState(id, (byte) 0) | changed;
            }
        }
        return changed;
    }

    @Override
    public synchronized boolean isUpgraderEnabled() {
        return this.updaterSetting.getValue() == 1;
    }

    /**
     * Takes three 4-byte entries for channels 3 to 5 and reads only byte 0 of each as the state,
     * at offsets 0, 4 and 8; fewer than 12 bytes changes nothing.
     */
    public final boolean updateVisibleChannelsFlag(final byte[] entries) {
        final int length = entries.length;
        boolean changed = false;
        if (length < 12) {
            return false;
        }
        int offset = 0;
        int next = 3;
        while (true) {
            final byte id = (byte) next;
            if (id > 5) {
                break;
            }
            changed |= this.updateChannelState(id, entries[offset]);
            offset += 4;
            next = id + 1;
        }
        return changed;
    }

    @Override
    public synchronized void setWriteOffset(final long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Name order is the name setting's text, then the switch's name; returns null for a null
     * channel.
     */
    public final Option toChannelInfo(final Channel channel) {
        String name = null;
        if (channel != null) {
            final boolean selected = channel == this.selectedChannel;
            final Setting nameSetting = channel.getSetting(1);
            if (nameSetting instanceof TextSettingsItem) {
                name = ((TextSettingsItem) nameSetting).getText();
            }
            if (name == null) {
                final Setting inputSetting = channel.getSetting(0);
                if (inputSetting instanceof ValueSettingsItem) {
                    name = inputSetting.getName();
                }
                else if (inputSetting instanceof BooleanSettingsItem) {
                    name = inputSetting.getName();
                }
            }
            return new Option(channel.getId(), name, selected);
        }
        return null;
    }

    /**
     * Reads count 7-byte entries as channel id at byte 0 and state at byte 1, updating channels 3
     * to 5 only; a short array changes nothing.
     */
    public final boolean updateShortcuts(final int count, final byte[] entries) {
        if (entries.length < count * 7) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < count * 7; i += 7) {
            final byte id = entries[i];
            if (id >= 3 && id <= 5) {
                changed |= this.updateChannelState(id, entries[i + 1]);
            }
        }
        return changed;
    }

    /**
     * Snapshot of the subcommand 2 reply fields, taken under the same lock as the reply parsing.
     */
    @Override
    public synchronized StatusInfo getDeleteResult() {
        final StatusInfo statusInfo = new StatusInfo();
        statusInfo.status = this.firmwareInfoState;
        statusInfo.code = this.mediaStatusCode;
        statusInfo.text = this.mediaLabel;
        statusInfo.version = this.nameInfo;
        return statusInfo;
    }

    /**
     * Maps an option id straight to the channel array, so ids 1 and 2 give null.
     */
    public final Channel findChannel(final Option option) {
        if (option != null && option.getId() < this.channels.length) {
            return this.channels[option.getId()];
        }
        return null;
    }

    @Override
    public synchronized void setLatestEventTime(final long time) {
        this.downloadDate = new Date(time);
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return DeviceController3.FIRMWARE_FILE_PATTERN;
    }

    /**
     * Returns the display mode setting's value, which isPowerSource compares against.
     */
    public int getInputSource() {
        return this.displayModeSetting.getValue();
    }

    @Override
    public void setPowered(final boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Payload: 2, path, 0, optional version, 0. The second terminator is sent even when version
     * is null. nameInfo is cleared only when a version is given.
     */
    @Override
    public synchronized void deleteFile(final String path, final String version) {
        // The reply is parsed by subcommand 2 and fills the fields cleared here.
        if (version != null) {
            this.nameInfo = null;
        }
        this.mediaStatusCode = -1;
        this.mediaLabel = null;
        this.firmwareInfoState = MediaState.NO_RESPONSE;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(2);
            byteArrayOutputStream.write(path.getBytes());
            byteArrayOutputStream.write(0);
            if (version != null) {
                byteArrayOutputStream.write(version.getBytes());
            }
            byteArrayOutputStream.write(0);
            this.sendCommand(88, byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for ids outside 0 to 5 and for 1 and 2, which have no Channel.
     */
    public final Channel getChannel(final byte id) {
        if (this.channels != null && id >= 0 && id < this.channels.length) {
            return this.channels[id];
        }
        return null;
    }

    /**
     * Same rule as isVersionFileExpired, but timed by checkDate: ready state, firmware version
     * above 514 and the check time reached.
     */
    @Override
    public synchronized boolean isCheckDue() {
        if (!this.isReady()) {
            return false;
        }
        int intValue;
        if (this.firmwareVersionSetting.getSelectedObject() != null) {
            intValue = ((Integer) this.firmwareVersionSetting.getSelectedObject()).intValue();
        }
        else {
            intValue = 0;
        }
        return intValue > 514 && this.checkDate.getTime() <= new Date().getTime();
    }

    @Override
    public void setVolume(final float volume) {
    }

    @Override
    public Parcelable createParcel() {
        return this.cachedParcelable;
    }

    @Override
    public void onStop() {
        this.sendCommand(17, new byte[] { 3 });
    }

    @Override
    public synchronized FirmwareState getFirmwareState() {
        return this.firmwareState;
    }

    @Override
    public boolean isStale() {
        // Stale once 21 seconds pass without refreshTimestamp.
        return this.lastSeen.getTime() + 21000L < new Date().getTime();
    }

    /**
     * section must be 0 to 5, and titles and rows share that order. Setting[] entries are flattened,
     * leaving out hidden and null settings.
     */
    public Pair getMenuSection(final int section) {
        // A section outside 0 to 5 throws ArrayIndexOutOfBoundsException on the titles and rows
        // arrays.
        final String[] menuTitles = this.getMenuTitles();
        final Object[][] menuRows = this.getMenuRows();
        final List<Setting> list = new ArrayList<Setting>();
        for (final Object value : menuRows[section]) {
            if (value instanceof Setting) {
                final Setting setting = (Setting) value;
                if (setting.isVisible()) {
                    list.add(setting);
                }
            }
            else if (value instanceof Setting[]) {
                for (final Setting setting : (Setting[]) value) {
                    if (setting != null && setting.isVisible()) {
                        list.add(setting);
                    }
                }
            }
        }
        return new Pair<>(menuTitles[section], list);
    }

    /**
     * Equal when the other Device2 has the same identifier, with null matching only null, and the
     * same product type; hashCode uses the same two values.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof device2.Device2)) {
            return false;
        }
        // Compares through the other object's getIdentifier and getType, so any Device2 type can
        // match, not only this class.
        final device2.Device2 device = (device2.Device2) o;
        final String s = (String) this.macAddressSetting.getSelectedObject();
        if (s == null) {
            if (device.getIdentifier() != null) {
                return false;
            }
        }
        else if (!s.equals(device.getIdentifier())) {
            return false;
        }
        return this.type == device.getType();
    }

    @Override
    public synchronized void setFirmwareInfo(final FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    @Override
    public CheckState getCheckState() {
        return this.processState;
    }

    @Override
    public synchronized CheckState getDownloadState() {
        return this.lastProcessState;
    }

    @Override
    public void setMonitor(final boolean monitor) {
        this.muteSetting.chooseValue(monitor ? (byte) 1 : (byte) 0);
    }

    @Override
    public synchronized void setVersionFileValidity(final long time) {
        // The version file stays valid until now plus time in milliseconds.
        this.downloadDate = new Date(new Date().getTime() + time);
    }

    public int getGroupCount() {
        return this.getMenuTitles().length;
    }

    @Override
    public String getName() {
        return this.nicknameSetting.getText();
    }

    @Override
    public ProductModel getType() {
        return this.type;
    }

    @Override
    public synchronized int getTransferredCount() {
        return this.retryCount;
    }

    @Override
    public synchronized void setTransferredCount(final int count) {
        this.retryCount = count;
    }

    public Option getSelectedChannelInfo() {
        return this.toChannelInfo(this.selectedChannel);
    }

    @Override
    public int hashCode() {
        final String s = (String) this.macAddressSetting.getSelectedObject();
        // Example: a null MAC with a null type gives (0 + 31) * 31 + 0 = 961.
        final int n = ((s == null ? 0 : s.hashCode()) + 31) * 31;
        final ProductModel type = this.type;
        return n + (type != null ? type.hashCode() : 0);
    }

    @Override
    public int getFilterPhase() {
        return 0;
    }

    @Override
    public synchronized long getEventTime() {
        return this.checkDate.getTime();
    }

    public String getGlobalFeedbackText() {
        return String.format(Locale.US, "Global feedback %s", this.globalFeedbackSetting.getDisplayText());
    }

    @Override
    public boolean isReady() {
        return this.state == 2;
    }

    @Override
    public void onClose() {
        this.sendVolumeLimit(20);
    }

    @Override
    public synchronized DeviceTime getListResult() {
        final DeviceTime deviceTime = new DeviceTime();
        deviceTime.status = this.timeState;
        deviceTime.size = this.timeValue;
        deviceTime.crc = this.timeFlags;
        deviceTime.name = this.deviceLabel;
        return deviceTime;
    }

    public String getTemperatureText() {
        // + binds tighter than >>, so this is the sum halved. Example: 40 and 43 give 83 >> 1 =
        // 41, printed as "41°C".
        return String.format(Locale.US, "%d°C", this.tempMin + this.tempMax >> 1);
    }

    @Override
    public synchronized void setCheckDelay(final long time) {
        this.checkDate = new Date(new Date().getTime() + time);
    }

    @Override
    public int getFlags() {
        // Returns the room value as unsigned, so a stored byte of -1 gives 255.
        return this.roomSetting.getValue() & 0xFF;
    }

    @Override
    public void restoreState(final Parcelable cachedParcelable) {
        this.cachedParcelable = cachedParcelable;
    }

    /**
     * Any different address replaces the single option, so getInetAddress returns it next; an
     * equal address returns false and changes nothing.
     */
    @Override
    public boolean setAddress(final InetAddress obj) {
        if (!this.getInetAddress().equals(obj)) {
            final List<Pair<InetAddress, Byte>> values = new ArrayList<Pair<InetAddress, Byte>>();
            values.add(new Pair<InetAddress, Byte>(obj, (byte) 0));
            this.ipAddressSetting.setValues(values);
            return true;
        }
        return false;
    }

    /**
     * Snapshot of the subcommand 3 reply; position is the decoded error offset.
     */
    @Override
    public synchronized DiscInfo getWriteResult() {
        final DiscInfo discInfo = new DiscInfo();
        discInfo.status = this.discState;
        discInfo.position = this.errorCode;
        discInfo.code = this.errorFlags;
        discInfo.text = this.errorMessage;
        return discInfo;
    }

    @Override
    public void onReset() {
    }

    @Override
    public synchronized String getVersionFileName() {
        return DeviceController3.LATEST_FIRMWARE_FILE;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public Float getBalance() {
        return null;
    }

    /**
     * One Pair of title and visible settings for each of the getGroupCount sections.
     */
    @Override
    public List getChildren() {
        final List<Pair> list = new ArrayList<>();
        for (int i = 0; i < this.getGroupCount(); ++i) {
            list.add(this.getMenuSection(i));
        }
        return list;
    }

    /**
     * APP accepts a known firmware version other than 256 and below 515; WEB needs the furthest
     * check state to be exactly CHECK_DONE; KEY needs exactly DOWNLOAD_DONE; any other scope
     * accepts either.
     */
    @Override
    public boolean matchesScope(final device2.Device2.AccessScope accessScope) {
        final boolean b = this.firmwareVersionSetting.getSelectedObject() != null && ((Integer) this.firmwareVersionSetting.getSelectedObject()).intValue() != 256 && ((Integer) this.firmwareVersionSetting.getSelectedObject()).intValue() < 515;
        final CheckState reached = this.lastProcessState;
        final boolean b2 = reached == CheckState.CHECK_DONE;
        final boolean b3 = reached == CheckState.DOWNLOAD_DONE;
        if (accessScope == device2.Device2.AccessScope.APP) {
            return b;
        }
        if (accessScope == device2.Device2.AccessScope.WEB) {
            return b2;
        }
        if (accessScope == device2.Device2.AccessScope.KEY) {
            return b3;
        }
        return b3 | b | b2;
    }

    @Override
    public synchronized FirmwareInfo getFirmwareInfo() {
        return this.firmwareInfo;
    }

    /**
     * The analog slot holding 9 or -119, matching the line in and phono choices, makes the color
     * setting and the three analog inputs visible in checkApplyChanges.
     */
    public final boolean isPowerCode9() {
        return this.slots[1].getValue() == 9;
    }

    @Override
    public List getServices() {
        return null;
    }

    public final boolean isPowerCode119() {
        return this.slots[1].getValue() == -119;
    }

    @Override
    public Boolean getDim() {
        return this.muteSetting.getValue() == 1;
    }

    /**
     * Payload: 3, path, 0, the offset cut to int as 4 bytes in ByteBuffer's default big-endian
     * order, then the data.
     */
    @Override
    public synchronized void writeFile(final String path, final long offset, final byte[] data) {
        // The reply is parsed by subcommand 3 and sets discState and the error fields.
        this.discState = MediaState.NO_RESPONSE;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(3);
            byteArrayOutputStream.write(path.getBytes());
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteBuffer.allocate(4).putInt((int) offset).array());
            byteArrayOutputStream.write(data);
            this.sendCommand(88, byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
        }
        catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    public boolean isPowerSource(final byte source) {
        return this.getInputSource() == source;
    }

    @Override
    public void setFlags(final int n) {
        this.roomSetting.selectValue((byte) n);
    }

    /**
     * lastProcessState only moves forward in enum order. Example: CHECK_DONE followed by IDLE
     * keeps lastProcessState at CHECK_DONE while processState becomes IDLE.
     */
    @Override
    public synchronized void setCheckState(final CheckState processState) {
        if (this.lastProcessState.compareTo(processState) < 0) {
            this.lastProcessState = processState;
        }
        this.processState = processState;
    }

    public boolean isPowerFlagSet() {
        return this.powerFlag;
    }

    @Override
    public void setName(final String text) {
        this.nicknameSetting.setText(text);
    }

    /**
     * A ready device is online only when the power-off command setting holds 1; state 1 counts as
     * online, state 0 does not.
     */
    @Override
    public boolean isOnlineNow() {
        final int state = this.state;
        if (state == 2) {
            return this.powerOffCommandSetting.getValue() == 1;
        }
        return state == 1;
    }

    @Override
    public int getInputIndex() {
        return 10;
    }

    public boolean isFlagSet() {
        return this.flagSet;
    }

    /**
     * Sends a status request, command 3 without payload, at most every 5 seconds. The first
     * announce sets lastPoll to null, so the next call polls at once.
     */
    @Override
    public void onUpdate() {
        final Date date = new Date();
        if (this.lastPoll == null || this.lastPoll.getTime() + 5000L < date.getTime()) {
            this.sendCommand(3, null);
            this.lastPoll = new Date();
        }
    }

    @Override
    public synchronized String getArchiveLink(final ServerKind serverKind) {
        // Without a firmware file name there is no link and null is returned.
        final FirmwareInfo firmwareInfo = this.firmwareInfo;
        if (firmwareInfo != null && firmwareInfo.fileName != null) {
            String s;
            if (serverKind == ServerKind.TEST) {
                s = DeviceController3.TEST_BASE_URL;
            }
            else {
                s = DeviceController3.BASE_URL;
            }
            return s.concat(firmwareInfo.fileName);
        }
        return null;
    }

    public boolean isFlag2Set() {
        return (this.flags & 0x2) != 0x0;
    }

    @Override
    public synchronized FileSnapshot getFileSnapshot() {
        final FileSnapshot fileSnapshot = new FileSnapshot();
        fileSnapshot.status = this.statusState;
        fileSnapshot.chunkSize = this.spanValue;
        fileSnapshot.deviceVersion = this.versionInfo;
        fileSnapshot.uploadVersion = this.nameInfo;
        fileSnapshot.files = this.menuItems;
        return fileSnapshot;
    }

    @Override
    public boolean isLocked() {
        return this.dirty;
    }

    public boolean isSelectedChannelActive() {
        return this.hasSelectedChannel() && this.selectedActive;
    }

    /**
     * Asks the device to switch only to a visible channel that is not already selected; the local
     * selection follows when the device answers.
     */
    @Override
    public void setInputSource(final int source) {
        if (source >= 0 && source < this.channels.length) {
            final Channel channel = this.channels[source];
            if (channel != null && channel.isVisible2() && !channel.equals(this.selectedChannel)) {
                this.sendChannelSelect(channel);
            }
        }
    }

    @Override
    public int getLastCode() {
        return this.protocolVersion;
    }

    public boolean hasSelectedChannel() {
        return this.selectedChannel != null && this.selectedChannel.isVisible2();
    }

    @Override
    public int getState() {
        return this.state;
    }

    public boolean isSelectedChannelOn() {
        return this.hasSelectedChannel() && this.selectedActive;
    }

    @Override
    public synchronized DelayedAction getTimer() {
        if (this.uiState == null) {
            this.uiState = new DelayedAction();
        }
        return this.uiState;
    }

    /**
     * values starts with a two-byte command number. For commands other than 80 the rest of values
     * and then valueType form the payload. For command 80 the whole network section is rebuilt by
     * buildPacket, with valueType as the new value of the field named by the bytes after the
     * command.
     */
    @Override
    public void onValueChanged(final Setting setting, final byte[] values, final byte[] valueType) {
        if (setting != null && values != null) {
            final int bytesToUnsignedShort = Packet.bytesToUnsignedShort(values[0], values[1]);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                if (bytesToUnsignedShort != 80) {
                    byteArrayOutputStream.write(Arrays.copyOfRange(values, 2, values.length));
                    if (valueType != null) {
                        byteArrayOutputStream.write(valueType);
                    }
                    this.sendCommand(bytesToUnsignedShort, byteArrayOutputStream.toByteArray());
                }
                else {
                    // The field selector is an unsigned short when two bytes follow the command,
                    // an unsigned byte when one does, and -1 otherwise; -1 matches no selector, so
                    // buildPacket copies every current value.
                    int n;
                    if (values.length > 3) {
                        n = Packet.bytesToUnsignedShort(values[2], values[3]);
                    }
                    else if (values.length > 2) {
                        n = Packet.unsignedByte(values[2]);
                    }
                    else {
                        n = -1;
                    }
                    byteArrayOutputStream.write(this.buildPacketIfSupported(0, n, valueType));
                    this.sendCommand(bytesToUnsignedShort, byteArrayOutputStream.toByteArray());
                }
            }
            catch (final IOException ex) {
                ex.printStackTrace();
            }
            try {
                byteArrayOutputStream.close();
            }
            catch (final IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    @Override
    public Float getMasterVolume() {
        return null;
    }

    public void setInputSetting(final byte mode) {
        this.displayModeSetting.chooseValue(mode);
    }

    /**
     * A device input with two setting slots: slot 0 is the enable switch, which must be a
     * BooleanSettingsItem because the visibility methods cast it, and slot 1 is an optional name
     * setting.
     */
    public static class Channel
    {
        public Setting[] settings = new Setting[2];
        public int id;

        public Channel(final int id) {
            this.id = id;
        }

        public Setting getSetting(final int index) {
            if (index >= 0 && index <= 1) {
                return this.settings[index];
            }
            return null;
        }

        public Setting[] getSettings() {
            return this.settings;
        }

        public int getId() {
            return this.id;
        }

        public boolean isVisible2() {
            return this.isInputEnabled() && this.isSettingVisible();
        }

        public boolean isInputEnabled() {
            return ((BooleanSettingsItem) this.settings[0]).isChecked();
        }

        public boolean isSettingVisible() {
            return this.settings[0].isVisible();
        }

        public void setSetting(final int index, final Setting setting) {
            if (index >= 0 && index <= 1) {
                this.settings[index] = setting;
            }
        }

        /**
         * Sets the switch, then, if the switch itself is visible, shows or hides the name to match
         * the checked state. Returns whether anything changed.
         */
        public boolean updateSettings(final boolean checked) {
            boolean b = ((BooleanSettingsItem) this.settings[0]).setChecked(checked);
            boolean b2 = b;
            if (this.isSettingVisible()) {
                int n = 1;
                while (true) {
                    b2 = b;
                    if (n >= this.settings.length) {
                        break;
                    }
                    boolean b3 = b;
                    if (this.settings[n] != null) {
                        b3 = (b | this.settings[n].setVisible(checked));
                    }
                    ++n;
                    b = b3;
                }
            }
            return b2;
        }

        /**
         * Shows or hides the switch, and while the input is checked the name follows the same
         * visibility. Returns whether anything changed.
         */
        public boolean applySettings(final boolean visible) {
            boolean b = this.settings[0].setVisible(visible);
            boolean b2 = b;
            if (this.isInputEnabled()) {
                int n = 1;
                while (true) {
                    b2 = b;
                    if (n >= this.settings.length) {
                        break;
                    }
                    boolean b3 = b;
                    if (this.settings[n] != null) {
                        b3 = (b | this.settings[n].setVisible(visible));
                    }
                    ++n;
                    b = b3;
                }
            }
            return b2;
        }

        /**
         * Only a channel whose switch is already visible is changed, so a channel hidden by status
         * stays hidden here and returns false.
         */
        public boolean applyVisibleSettings(final boolean visible) {
            return this.settings[0].isVisible() && this.applySettings(visible);
        }

        public Channel(final byte id) {
            this((int) id);
        }
    }
}
