/*
 * Mirrors the state of one remote device that has six output channels, and keeps a tree of Setting
 * objects in step with what the device reports. parseMessage is the entry point for incoming
 * packets. It gates each packet on connectionState and the flags word, then decodes status
 * broadcasts, full and short status frames, single-setting replies and storage replies into
 * Settings and fields, and returns a change bitmask with an optional delay. Outgoing traffic goes
 * through sendCommand to the DataListener set by applyPacket, and user edits reach onValueChanged
 * through the listeners registered in the constructor. buildSection and getChildren expose the
 * same Setting objects as six named sections, while the firmware-update methods only read and
 * write the deadlines, states and storage-reply fields.
 */
package device2;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import app.image.DelayedAction;
import app.network2.Packet;
import app.setting.BooleanSettingsItem;
import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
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

public class TrackerDevice implements device2.Device2, Setting.ValueListener, Device2 {
    public static final String logTag = "n.e0";
    /**
     * Firmware links are formed by appending a file name to baseUrl, or to testBaseUrl for the
     * test server kind. testBaseUrl is derived once when the class loads, so reassigning baseUrl
     * later leaves testBaseUrl unchanged.
     */
    public static String baseUrl = "https://service.firmware-vendor.example/images/firmwares/t1/";
    public static String testBaseUrl = baseUrl + "test/";
    public static String latestFileName = "t1_latest.txt";
    /**
     * Returned unchanged by getFirmwareFolder.
     */
    public static String firmwareFileMask = "t1_*.*";
    /**
     * Results of the last storage reply, command 88, sub-type 3 (freeBytes, errorCode, fileName).
     * parseMessage fills them under the object lock and getWriteResult copies them out.
     */
    public int freeBytes;
    public int errorCode;
    public String fileName;
    /**
     * Results of storage sub-type 2, copied out by getDeleteResult; deleteFile resets them to -1
     * and null before it sends its request.
     */
    public int fileIndex;
    public String folderName;
    /**
     * exportName is filled by storage sub-type 4; recordName is only cleared there.
     */
    public String exportName;
    public String recordName;
    /**
     * Created on first use by getTimer and then reused.
     */
    public DelayedAction deviceInfo;
    /**
     * Held for the host by restoreState and handed back by createParcel.
     */
    public Parcelable savedState;
    /**
     * isCheckDue compares checkDeadline with the current time, and isVersionFileExpired does the
     * same with updateDeadline. resetState sets both to "now", which is why neither is null once
     * the constructor has run.
     */
    public Date checkDeadline;
    public Date updateDeadline;
    public Device2.FirmwareInfo firmwareInfo;
    /**
     * recordFile, backupFile and fileList come from storage sub-type 0 (backupFile also from
     * sub-type 2) and are read together by getFileSnapshot.
     */
    public Version recordFile;
    public Version backupFile;
    public List fileList;
    /**
     * Read and written only through getTransferredCount and setTransferredCount; queryVersion sets
     * it back to 0.
     */
    public int pendingCount;
    /**
     * Results of storage sub-type 1, copied out by getListResult.
     */
    public int fileLength;
    public int fileFlags;
    public String fileLabel;
    public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;
    public Device2.CheckState lastUpdateStep;
    /**
     * updateStep holds the furthest CheckState reached and lastUpdateStep the most recent one;
     * setCheckState keeps that difference.
     */
    public Device2.CheckState updateStep = lastUpdateStep = Device2.CheckState.IDLE;
    /**
     * Each media status starts at NO_RESPONSE. A request sets its status to NO_RESPONSE, and the
     * matching storage reply replaces it.
     */
    public Device2.MediaState sdStatus;
    public Device2.MediaState usbStatus;
    /**
     * Set by setWriteOffset, read by getWriteOffset, and cleared to 0 by resetState.
     */
    public long deviceTime;
    public long fileSize;
    public Device2.MediaState ethStatus;
    public Device2.MediaState ftpStatus;
    public Device2.MediaState webStatus;
    /**
     * While this is null, sendCommand drops every command without reporting it.
     */
    public DataListener listener;
    public ProductModel deviceType;
    /**
     * Set from the first two payload bytes of each status broadcast, and -1 when the payload is
     * shorter. 258 and 259 select between the two frame layouts. Every other value, -1 included,
     * makes the frame parsers return Integer.MIN_VALUE.
     */
    public int protocolVersion;
    /**
     * Sequence number of the last accepted status broadcast, used for the ordering check in
     * parseMessage. -1 means the next broadcast is accepted whatever its number.
     */
    public int lastSeq;
    public boolean debugEnabled;
    /**
     * Reset by refreshTimestamp; isStale reports true once 21 seconds have passed since this time.
     */
    public Date lastActivity;
    public int groupId;
    /**
     * 0 before any broadcast, 1 after the first broadcast, and 2 after the first full status frame
     * (command 3) that parses. isActive accepts 1 and 2; isReady accepts only 2.
     */
    public int connectionState;
    /**
     * Bit 1 is set once a broadcast body for a known protocol has been parsed; non-zero commands
     * are dropped while it is clear. Bit 2 is set when a packet's patch value is not 32.
     * Integer.MIN_VALUE means no broadcast has arrived yet; it has bit 1 clear, so it also blocks
     * non-zero commands.
     */
    public int flags;
    /**
     * Indexed by output id. Index 0 carries only a header setting, and indexes 1 to 6 carry full
     * channels.
     */
    public OutputChannel[] outputs;
    /**
     * Output named by the status broadcast; the level, waveform and refresh helpers act on it.
     */
    public OutputChannel activeOutput;
    /**
     * Editable settings carry a key whose first two bytes form the command that onValueChanged
     * sends; the items built with a key of 0 are display-only and get no listener.
     */
    public ToggleSetting trackerMode;
    public ChoiceSetting trackerSource;
    public ValueSettingsItem trackerSourceInfo;
    public ChoiceSetting gpsPower;
    public ChoiceSetting displayMode;
    /**
     * Used in place of displayMode when protocolVersion is 258, by both checkDisplayMode and
     * buildSettingRows; both share command 64.
     */
    public ChoiceSetting displayModeLimited;
    public ToggleSetting ledEnable;
    public ValueSettingsItem brightness;
    public SeekBarSettingsItem brightnessNormal;
    public SeekBarSettingsItem brightnessDimmed;
    public SeekBarSettingsItem brightnessMain;
    public ColorSetting colorSetting;
    public ChoiceSetting[] shortcuts;
    /**
     * Holds a single pair whose object is an Integer version once updateVersion has run, and null
     * before that.
     */
    public ValueSettingsItem firmwareVersion;
    public ToggleSetting updaterEnable;
    public ValueSettingsItem slotEthernet;
    public ValueSettingsItem slotGps;
    /**
     * slotEthernet and slotGps as set by readSlotStatus. hasOption and isGpsMode test their
     * values, and updateVisibility and refreshShortcutList depend on them.
     */
    public ValueSettingsItem[] slots;
    /**
     * macAddress holds the identifier, which getIdentifier, equals and hashCode all read.
     * ipAddress holds the sender address that setAddress stores.
     */
    public ValueSettingsItem macAddress;
    public ValueSettingsItem ipAddress;
    public ValueSettingsItem rolePreset;
    public ChoiceSetting roomSetting;
    public ChoiceSetting wakeOnLan;
    public ValueSettingsItem ipSettings;
    public TextSettingsItem nickname;
    public ChoiceSetting powerOffCommand;
    /**
     * Taken from bit 0x80 of the status byte in parseOutputFlags.
     */
    public boolean autoRefresh;
    /**
     * Taken from bits 0x60 of the status byte, so it holds 0, 32, 64 or 96; the isPage* methods
     * test 0, 64 and 96.
     */
    public int displayPage;
    public float temperature;
    /**
     * Outputs collected by collectVisibleOutputs after a change that sets bits 1 and 2 in the
     * ready state; getServices builds its list from it. It can be null when no output was visible
     * at the last refresh.
     */
    public List pendingOutputs;

    /**
     * Builds every Setting with its default value and wire key, then registers this object as
     * listener on each editable one so that edits reach onValueChanged. The identifier argument
     * becomes the only value of macAddress. Because equals and hashCode are derived from it, it
     * should not be replaced while the object sits in a hash-based collection.
     */
    public TrackerDevice(String identifier) {
        Device2.MediaState noResponse = Device2.MediaState.NO_RESPONSE;
        this.sdStatus = noResponse;
        this.usbStatus = noResponse;
        this.deviceTime = 0L;
        this.fileSize = 0L;
        this.ethStatus = noResponse;
        this.ftpStatus = noResponse;
        this.webStatus = noResponse;
        this.listener = null;
        this.deviceType = ProductModel.T1;
        this.protocolVersion = -1;
        this.lastSeq = -1;
        this.debugEnabled = false;
        this.lastActivity = new Date();
        this.groupId = 0;
        this.connectionState = 0;
        // Integer.MIN_VALUE marks that no status broadcast has been seen. The first command-0
        // packet replaces it with 0.
        this.flags = Integer.MIN_VALUE;
        // Called with true so that both deadlines are initialised along with the update state
        // machine and the media statuses.
        this.resetState(true);
        // Seven slots so that an output id can be used directly as the array index, as
        // getOutputById and findOutput do.
        this.outputs = new OutputChannel[7];
        List waveforms = new ArrayList() {
            {
                this.add(new Pair<>("Square", (byte) 0));
                this.add(new Pair<>("Sine", (byte) 1));
            }
        };
        List levels = new ArrayList() {
            {
                this.add(new Pair<>("Low", (byte) 0));
                this.add(new Pair<>("High", (byte) 1));
            }
        };
        // Pairs of wire code and checked state, shared by all seven header settings.
        List enableStates = new ArrayList() {
            {
                this.add(new Pair<>((byte) 0, Boolean.FALSE));
                this.add(new Pair<>((byte) 1, Boolean.TRUE));
            }
        };
        this.outputs[0] = new OutputChannel((byte) 0);
        // Output 0 gets only a header, and its other slots stay null. Callers such as
        // checkOutputLevelValue and isLevelLow therefore treat a missing or non-Choice setting as
        // a separate case.
        this.outputs[0].setSetting(0, new BooleanSettingsItem(false, "...", Setting.Packet.encodeShortByte(25, (byte) 0), enableStates, true));
        this.outputs[0].setSetting(1, null);
        this.outputs[0].setSetting(3, null);
        this.outputs[0].setSetting(2, null);
        this.outputs[0].setSetting(4, null);

        // For outputs 1 to 6, each key pairs a command with the output id: 25 for enable, 29 for
        // name, 26 for level and 27 for waveform. parseMessage handles replies carrying the same
        // four command numbers with the id as the first payload byte.
        for (int index = 1; index <= 6; index++) {
            byte id = (byte) index;
            String outputName = "BNC " + index;
            this.outputs[index] = new OutputChannel(id);
            this.outputs[index].setSetting(0, new BooleanSettingsItem(true, outputName, Setting.Packet.encodeShortByte(25, id), enableStates, true));
            this.outputs[index].setSetting(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(29, id), "Output rename", 13, true, outputName));
            this.outputs[index].setSetting(3, new ChoiceSetting(true, "\t\tWaveform", Setting.Packet.encodeShortByte(27, id), waveforms, (byte) 1));
            // Slot 2 holds the level and slot 3 the waveform, whatever order the calls appear in;
            // getSetting(2) and getSetting(3) rely on these indexes.
            this.outputs[index].setSetting(2, new ChoiceSetting(true, "\t\tLevel", Setting.Packet.encodeShortByte(26, id), levels, (byte) 0));
        }

        // Registers the listener on every non-null setting of all seven outputs; the null slots of
        // output 0 are skipped.
        for (OutputChannel output : this.outputs) {
            if (output != null) {
                Setting[] settings = output.getSettings();
                if (settings != null) {
                    for (Setting setting : settings) {
                        if (setting != null) {
                            setting.setListener(this);
                        }
                    }
                }
            }
        }

        // Output 0 stays active until a status broadcast's output block names another id.
        this.activeOutput = this.outputs[0];
        List trackerStates = new ArrayList() {
            {
                this.add(new Pair<>(Boolean.FALSE, (byte) 0));
                this.add(new Pair<>(Boolean.TRUE, (byte) 1));
            }
        };
        // Codes 0 and 1. parseOutputFlags selects them from the low four bits of the status byte,
        // and isTrackerOn tests for 1.
        this.trackerMode = new ToggleSetting(true, "Tracker state", Setting.Packet.encodeShort(32), trackerStates, (byte) 0);
        this.trackerMode.setListener(this);
        List sources = new ArrayList() {
            {
                this.add(new Pair<>("Reference in", (byte) 0));
                this.add(new Pair<>("GPS", (byte) 1));
            }
        };
        // isReferenceIn tests code 0 and isTrackerSourceGps code 1. buildSettingRows shows this
        // setting only while the GPS slot is installed.
        this.trackerSource = new ChoiceSetting(true, "Tracker source", Setting.Packet.encodeShort(33), sources, (byte) 0);
        this.trackerSource.setListener(this);
        List sourceInfo = new ArrayList() {
            {
                this.add(new Pair<>("Reference in", (byte) 0));
            }
        };
        // Read-only item shown in place of trackerSource when isGpsMode is false. It has no
        // command key and no listener.
        this.trackerSourceInfo = new ValueSettingsItem(true, "Tracker source", 0, sourceInfo, (byte) 0);
        List gpsModes = new ArrayList() {
            {
                this.add(new Pair<>("Automatic", (byte) 0));
                this.add(new Pair<>("Always on", (byte) 1));
            }
        };
        this.gpsPower = new ChoiceSetting(true, "GPS power", Setting.Packet.encodeShort(34), gpsModes, (byte) 0);
        this.gpsPower.setListener(this);
        List displayModes = new ArrayList() {
            {
                this.add(new Pair<>("Off", (byte) 2));
                this.add(new Pair<>("Status", (byte) 3));
            }
        };
        // For protocols other than 258, the codes are 2 and 3 with 3 as the default.
        // displayModeLimited adds code 1 and defaults to 2.
        this.displayMode = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), displayModes, (byte) 3);
        this.displayMode.setListener(this);
        List limitedDisplayModes = new ArrayList() {
            {
                this.add(new Pair<>("Off", (byte) 1));
                this.add(new Pair<>("Dim", (byte) 2));
                this.add(new Pair<>("Status", (byte) 3));
            }
        };
        this.displayModeLimited = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), limitedDisplayModes, (byte) 2);
        this.displayModeLimited.setListener(this);
        List ledStates = new ArrayList() {
            {
                this.add(new Pair<>(Boolean.TRUE, (byte) 0));
                this.add(new Pair<>(Boolean.FALSE, (byte) 1));
            }
        };
        this.ledEnable = new ToggleSetting(true, "LED on/off", Setting.Packet.encodeShort(65), ledStates, (byte) 0);
        this.ledEnable.setListener(this);
        // One labeler shared by all three brightness seek bars.
        FormulaLabeler labeler = new FormulaLabeler("%.0f%%", new float[]{0.0F, 10.0F});
        this.brightness = new ValueSettingsItem(true, "Brightness");
        // The three brightness seek bars share command 66, and their sub-byte is the target that
        // checkBrightness switches on: 3 for normal, 4 for dimmed and 0 for main.
        this.brightnessNormal = new SeekBarSettingsItem("\t\tNormal", labeler, Setting.Packet.encodeShortByte(66, (byte) 3), 1, 10, 10, 10);
        this.brightnessNormal.setListener(this);
        this.brightnessDimmed = new SeekBarSettingsItem("\t\tDimmed", labeler, Setting.Packet.encodeShortByte(66, (byte) 4), 1, 10, 10, 10);
        this.brightnessDimmed.setListener(this);
        this.brightnessMain = new SeekBarSettingsItem("Brightness", labeler, Setting.Packet.encodeShortByte(66, (byte) 0), 1, 10, 10, 10);
        this.brightnessMain.setListener(this);
        // Maps each Android color constant to a wire code from 0 to 7; colorSetting is keyed to
        // command 67 with target 0.
        List colors = new ArrayList() {
            {
                this.add(new Pair<>(Color.RED, (byte) 0));
                this.add(new Pair<>(Color.GREEN, (byte) 1));
                this.add(new Pair<>(Color.BLUE, (byte) 2));
                this.add(new Pair<>(Color.WHITE, (byte) 3));
                this.add(new Pair<>(Color.YELLOW, (byte) 4));
                this.add(new Pair<>(Color.MAGENTA, (byte) 5));
                this.add(new Pair<>(Color.CYAN, (byte) 6));
                this.add(new Pair<>(Color.TRANSPARENT, (byte) 7));
            }
        };
        this.colorSetting = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte) 0), colors, new byte[]{0, 10}, new byte[]{2, 0, 0, 10});
        this.colorSetting.setListener(this);
        // Code 5 is not offered here. refreshShortcutList(2) rebuilds the list and adds it when
        // protocolVersion is 258 or lower.
        List shortcutActions = new ArrayList() {
            {
                this.add(new Pair<>("None", (byte) 0));
                this.add(new Pair<>("Output waveform", (byte) 1));
                this.add(new Pair<>("Output level", (byte) 2));
                this.add(new Pair<>("Display mode", (byte) 3));
                this.add(new Pair<>("LED on/off", (byte) 4));
                this.add(new Pair<>("Color", (byte) 6));
            }
        };
        this.shortcuts = new ChoiceSetting[6];

        // Six shortcuts, labelled from 1 but indexed from 0. Each key is command 96 followed by
        // the zero-based index, the same index that applyShortcut receives in a command-96 reply.
        for (int index = 0; index <= 5; index++) {
            String label = String.format(Locale.US, "Shortcut %d", Integer.valueOf(index + 1));
            this.shortcuts[index] = new ChoiceSetting(true, label, Setting.Packet.encodeShortByte(96, (byte) index), shortcutActions, (byte) 0);
            this.shortcuts[index].setListener(this);
        }

        List versions = new ArrayList() {
            {
                // A null object, so getSelectedObject returns null until updateVersion stores a
                // real version; isCheckDue and isVersionFileExpired then use 0.
                this.add(new Pair<>(null, (byte) 0));
            }
        };
        this.firmwareVersion = new ValueSettingsItem(true, "Firmware version", 0, versions, (byte) 0);
        List updaterStates = new ArrayList() {
            {
                this.add(new Pair<>(Boolean.TRUE, (byte) 1));
                this.add(new Pair<>(Boolean.FALSE, (byte) 0));
            }
        };
        // Starts at code 1, so isUpgraderEnabled is true until setUpgraderEnabled(false) or the
        // user changes it.
        this.updaterEnable = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte) 16), updaterStates, (byte) 1);
        this.updaterEnable.setListener(this);
        List ethernetOptions = new ArrayList() {
            {
                this.add(new Pair<>("None", (byte) 0));
                this.add(new Pair<>("Control", (byte) 1));
            }
        };
        // hasOption and refreshShortcutList look for code 1 here; updateVisibility shows
        // ipSettings only then.
        this.slotEthernet = new ValueSettingsItem(true, "Slot ethernet", 0, ethernetOptions, (byte) 0);
        List gpsOptions = new ArrayList() {
            {
                this.add(new Pair<>("None", (byte) 0));
                this.add(new Pair<>("GPS", (byte) 2));
            }
        };
        // isGpsMode looks for code 2 here.
        this.slotGps = new ValueSettingsItem(true, "Slot GPS", 0, gpsOptions, (byte) 0);
        this.slots = new ValueSettingsItem[]{this.slotEthernet, this.slotGps};
        List macAddresses = new ArrayList() {
            {
                this.add(new Pair<>(identifier, (byte) 0));
            }
        };
        this.macAddress = new ValueSettingsItem(true, "MAC address", 0, macAddresses, (byte) 0);
        List ipAddresses = new ArrayList() {
            {
                // Starts as the loopback address, so setAddress has a non-null value to compare
                // with when the first broadcast arrives.
                this.add(new Pair<>(InetAddress.getLoopbackAddress(), (byte) 0));
            }
        };
        this.ipAddress = new ValueSettingsItem(true, "IP address", 0, ipAddresses, (byte) 0);
        List roles = new ArrayList() {
            {
                this.add(new Pair<>("Online", (byte) 3));
            }
        };
        this.rolePreset = new ValueSettingsItem(true, "Role preset", 0, roles, (byte) 3);
        List rooms = new ArrayList() {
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
        // Codes 0 to 6 are shown as rooms 1 to 7. The code is also selected from the low byte of
        // each broadcast's sequence number, and through setFlags; getFlags reads it back as an
        // unsigned int.
        this.roomSetting = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte) 0), rooms, (byte) 0);
        this.roomSetting.setListener(this);
        List wakeOptions = new ArrayList() {
            {
                this.add(new Pair<>("No", (byte) 0));
                this.add(new Pair<>("If Power-over-Ethernet", (byte) 1));
                this.add(new Pair<>("Yes", (byte) 2));
            }
        };
        // The byte after command 80 in the wake-on-LAN, nickname and power-off keys (5, 6 and 7)
        // is the field index that buildSettingsBlock replaces with the new value; the room key
        // uses 0.
        this.wakeOnLan = new ChoiceSetting(true, "Wake-on-Lan", Setting.Packet.encodeShortByte(80, (byte) 5), wakeOptions, (byte) 1);
        this.wakeOnLan.setListener(this);
        List ipModes = new ArrayList() {
            {
                this.add(new Pair<>("DHCP (Auto)", (byte) 0));
                this.add(new Pair<>("Direct-Link", (byte) 1));
                this.add(new Pair<>("Manual", (byte) 2));
            }
        };
        this.ipSettings = new ValueSettingsItem(true, "IP settings", 0, ipModes, (byte) 0);
        this.nickname = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13, true, "T1");
        this.nickname.setListener(this);
        List powerOffOptions = new ArrayList() {
            {
                this.add(new Pair<>("No", (byte) 0));
                this.add(new Pair<>("Yes", (byte) 1));
            }
        };
        this.powerOffCommand = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte) 7), powerOffOptions, (byte) 1);
        this.powerOffCommand.setListener(this);
        this.autoRefresh = true;
        // 32 is the page value that none of the isPage* methods tests for.
        this.displayPage = 32;
        this.temperature = 0.0F;
        this.pendingOutputs = new ArrayList<>();
    }

    /**
     * The first argument to onData is always 2 for messages sent from here. With no listener
     * registered the command is silently lost, so requests made before applyPacket have no effect.
     */
    private void sendCommand(int command, byte[] data) {
        DataListener target = this.listener;
        if (target != null) {
            target.onData(2, this, command, data);
        }
    }

    /**
     * Byte 0 is the ethernet slot and byte 1 the GPS slot. A shorter array leaves the missing slot
     * untouched.
     */
    private boolean readSlotStatus(byte[] data) {
        int length = data.length;
        boolean changed = false;
        if (length > 0) {
            changed = this.slotEthernet.setValue(data[0]);
        }

        if (length > 1) {
            // Non-short-circuit | so the GPS slot is still updated after the ethernet slot has
            // reported a change.
            return this.slotGps.setValue(data[1]) | changed;
        }

        return changed;
    }

    /**
     * Target 0 sets the main brightness, 3 the normal one and 4 the dimmed one; any other target
     * changes nothing and returns false. For targets 3 and 4, a maximum of 1 or more first resets
     * the seek bar range to 1..maximum, so the value is judged against the new range. For example,
     * a version-259 frame carrying maximum 8 and value 5 ranges the normal bar to 1..8 and then
     * sets 5. The -1 that command 66 and the color block pass keeps the current range.
     */
    private boolean checkBrightness(byte target, int value, int maximum) {
        if (target != 0) {
            if (target != 3) {
                if (target != 4) {
                    return false;
                } else {
                    if (maximum >= 1) {
                        this.brightnessDimmed.setRange(1, maximum, maximum);
                    }

                    return this.brightnessDimmed.setValue(value);
                }
            } else {
                if (maximum >= 1) {
                    this.brightnessNormal.setRange(1, maximum, maximum);
                }

                return this.brightnessNormal.setValue(value);
            }
        } else {
            return this.brightnessMain.setValue(value);
        }
    }

    /**
     * data is the color block. Byte 4, when present, is a brightness for the same target; for
     * target 0 the whole block, byte 4 included, is also handed to colorSetting. For target 3 or
     * 4, only the brightness is applied.
     */
    private boolean checkColorSetting(byte target, byte[] data) {
        int length = data.length;
        boolean changed;
        if (length > 4) {
            changed = this.checkBrightness(target, data[4], -1);
        } else {
            changed = false;
        }

        if (target != 0) {
            return changed;
        }

        return this.colorSetting.updateFrom(Arrays.copyOfRange(data, 0, length)) | changed;
    }

    /**
     * The layout is chosen by the protocolVersion of the last broadcast, not by the frame's own
     * first bytes. Integer.MIN_VALUE means the frame is shorter than two bytes or the version is
     * unknown; the command-3 handler logs the payload and counts it as no change.
     */
    private int parseFrame(byte[] frame) {
        if ((frame != null ? frame.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(frame[0], frame[1]);
        int version = this.protocolVersion;
        if (version == 258) {
            return this.parseFrame150(frame);
        }
        if (version == 259) {
            return this.parseFrame154(frame);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Full frame for protocol 258. Offsets 0-1 are the firmware version, 6-7 the slots, 8-109 the
     * six 17-byte output records, then GPS power, display mode, LED, the 5-byte color block at
     * 113, the shortcuts at 118-123, then role, IP mode, wake-on-LAN and power-off at 124-127. The
     * 13-byte nickname follows at 128, a reserved option at 141 and 8 reserved bytes at 142. Bytes
     * 2-5 are not read. Each field that changes ORs a fixed bit pattern into the result.
     */
    private int parseFrame150(byte[] frame) {
        if ((frame != null ? frame.length : 0) != 150) {
            return Integer.MIN_VALUE;
        }
        int result = this.updateVersion(Packet.bytesToUnsignedShort(frame[0], frame[1])) ? 1 : 0;
        // A slot change rebuilds the shortcut and wake-on-LAN choice lists, because both depend on
        // which options are installed.
        if (this.readSlotStatus(Arrays.copyOfRange(frame, 6, 8))) {
            this.refreshShortcutList(2);
            result = 1671;
        }
        if (this.parseOutputBlock(Arrays.copyOfRange(frame, 8, 110))) {
            result |= 7;
        }
        // GPS power sits at 110 and display mode at 111; checkDisplayMode already returns 0 or 1,
        // so it is ORed in directly.
        int changes = (this.checkGpsFlag(frame[110]) ? result | 1 : result) | this.checkDisplayMode(frame[111]);
        if (this.checkLedFlag(frame[112])) {
            changes |= 1;
        }
        if (this.checkColorSetting((byte) 0, Arrays.copyOfRange(frame, 113, 118))) {
            changes |= 1;
        }
        if (this.checkShortcuts(Arrays.copyOfRange(frame, 118, 124))) {
            changes |= 3;
        }
        if (this.checkRolePreset(frame[124])) {
            changes |= 5;
        }
        if (this.checkIpSettings(frame[125])) {
            changes |= 5;
        }
        if (this.checkWakeOnLan(frame[126])) {
            changes |= 5;
        }
        if (this.checkPowerOffCommand(frame[127])) {
            changes |= 5;
        }
        // The nickname field is zero-padded; checkNickname stops at the first zero byte.
        if (this.checkNickname(Arrays.copyOfRange(frame, 128, 141))) {
            changes |= 0x15;
        }
        if (this.isReservedOption(0, frame[141])) {
            changes |= 0xd;
        }
        if (this.checkReserved(0, Arrays.copyOfRange(frame, 142, 150))) {
            return changes | 0xd;
        }
        return changes;
    }

    /**
     * Same layout as the 150-byte frame, except that four brightness bytes at 118-121 come before
     * the shortcuts, so every later field moves four bytes further on. Example: the shortcuts
     * start at 122 instead of 118, and the nickname at 132 instead of 128.
     */
    private int parseFrame154(byte[] frame) {
        if ((frame != null ? frame.length : 0) != 154) {
            return Integer.MIN_VALUE;
        }
        int result = this.updateVersion(Packet.bytesToUnsignedShort(frame[0], frame[1])) ? 1 : 0;
        if (this.readSlotStatus(Arrays.copyOfRange(frame, 6, 8))) {
            this.refreshShortcutList(2);
            result = 1671;
        }
        if (this.parseOutputBlock(Arrays.copyOfRange(frame, 8, 110))) {
            result |= 7;
        }
        int changes = (this.checkGpsFlag(frame[110]) ? result | 1 : result) | this.checkDisplayMode(frame[111]);
        if (this.checkLedFlag(frame[112])) {
            changes |= 1;
        }
        if (this.checkColorSetting((byte) 0, Arrays.copyOfRange(frame, 113, 118))) {
            changes |= 1;
        }
        // Each pair holds the maximum first and then the value: 118/119 for normal and 120/121 for
        // dimmed.
        if (this.checkBrightness((byte) 3, frame[119], frame[118])) {
            changes |= 1;
        }
        if (this.checkBrightness((byte) 4, frame[121], frame[120])) {
            changes |= 1;
        }
        if (this.checkShortcuts(Arrays.copyOfRange(frame, 122, 128))) {
            changes |= 3;
        }
        if (this.checkRolePreset(frame[128])) {
            changes |= 5;
        }
        if (this.checkIpSettings(frame[129])) {
            changes |= 5;
        }
        if (this.checkWakeOnLan(frame[130])) {
            changes |= 5;
        }
        if (this.checkPowerOffCommand(frame[131])) {
            changes |= 5;
        }
        if (this.checkNickname(Arrays.copyOfRange(frame, 132, 145))) {
            changes |= 0x15;
        }
        if (this.isReservedOption(0, frame[145])) {
            changes |= 0xd;
        }
        if (this.checkReserved(0, Arrays.copyOfRange(frame, 146, 154))) {
            return changes | 0xd;
        }
        return changes;
    }

    /**
     * Same dispatch as parseFrame, for the short frames of command 2, which carry no slot bytes,
     * no output names and no nickname.
     */
    private int parseShortFrame(byte[] frame) {
        if ((frame != null ? frame.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(frame[0], frame[1]);
        int version = this.protocolVersion;
        if (version == 258) {
            return this.parseFrame53(frame);
        }
        if (version == 259) {
            return this.parseFrame57(frame);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Short frame for protocol 258. Offsets 0-1 are the version and 2-25 six 4-byte output
     * records, followed by GPS power at 26, display mode 27, LED 28, the color block 29-33,
     * shortcuts 34-39, role 40, IP mode 41, wake-on-LAN 42, power-off 43, a reserved option 44 and
     * reserved bytes 45-52.
     */
    private int parseFrame53(byte[] frame) {
        if ((frame != null ? frame.length : 0) != 53) {
            return Integer.MIN_VALUE;
        }
        int result = this.updateVersion(Packet.bytesToUnsignedShort(frame[0], frame[1])) ? 1 : 0;
        // Assignment is enough here: result can only be 0 or 1 at this point, and 7 already
        // contains bit 1.
        if (this.parseChannelBlock(Arrays.copyOfRange(frame, 2, 26))) {
            result = 7;
        }
        int changes = (this.checkGpsFlag(frame[26]) ? result | 1 : result) | this.checkDisplayMode(frame[27]);
        if (this.checkLedFlag(frame[28])) {
            changes |= 1;
        }
        if (this.checkColorSetting((byte) 0, Arrays.copyOfRange(frame, 29, 34))) {
            changes |= 1;
        }
        if (this.checkShortcuts(Arrays.copyOfRange(frame, 34, 40))) {
            changes |= 3;
        }
        if (this.checkRolePreset(frame[40])) {
            changes |= 5;
        }
        if (this.checkIpSettings(frame[41])) {
            changes |= 5;
        }
        if (this.checkWakeOnLan(frame[42])) {
            changes |= 5;
        }
        if (this.checkPowerOffCommand(frame[43])) {
            changes |= 5;
        }
        if (this.isReservedOption(0, frame[44])) {
            changes |= 0xd;
        }
        if (this.checkReserved(0, Arrays.copyOfRange(frame, 45, 53))) {
            return changes | 0xd;
        }
        return changes;
    }

    /**
     * Short frame for protocol 259. It adds the brightness maximum and value pairs at 34-37
     * (normal, then dimmed), which moves the shortcuts to 38-43 and every later field four bytes
     * on.
     */
    private int parseFrame57(byte[] frame) {
        if ((frame != null ? frame.length : 0) != 57) {
            return Integer.MIN_VALUE;
        }
        int result = this.updateVersion(Packet.bytesToUnsignedShort(frame[0], frame[1])) ? 1 : 0;
        if (this.parseChannelBlock(Arrays.copyOfRange(frame, 2, 26))) {
            result = 7;
        }
        int changes = (this.checkGpsFlag(frame[26]) ? result | 1 : result) | this.checkDisplayMode(frame[27]);
        if (this.checkLedFlag(frame[28])) {
            changes |= 1;
        }
        if (this.checkColorSetting((byte) 0, Arrays.copyOfRange(frame, 29, 34))) {
            changes |= 1;
        }
        if (this.checkBrightness((byte) 3, frame[35], frame[34])) {
            changes |= 1;
        }
        if (this.checkBrightness((byte) 4, frame[37], frame[36])) {
            changes |= 1;
        }
        if (this.checkShortcuts(Arrays.copyOfRange(frame, 38, 44))) {
            changes |= 3;
        }
        if (this.checkRolePreset(frame[44])) {
            changes |= 5;
        }
        if (this.checkIpSettings(frame[45])) {
            changes |= 5;
        }
        if (this.checkWakeOnLan(frame[46])) {
            changes |= 5;
        }
        if (this.checkPowerOffCommand(frame[47])) {
            changes |= 5;
        }
        if (this.isReservedOption(0, frame[48])) {
            changes |= 0xd;
        }
        if (this.checkReserved(0, Arrays.copyOfRange(frame, 49, 57))) {
            return changes | 0xd;
        }
        return changes;
    }

    /**
     * Version 258 selects from displayModeLimited. Any other version, -1 included, selects from
     * displayMode, so a 258 device whose version has not yet arrived is matched against the wrong
     * list.
     */
    private int checkDisplayMode(byte value) {
        if (this.protocolVersion == 258) {
            if (this.displayModeLimited.selectValue(value)) {
                return 1;
            }
        } else if (this.displayMode.selectValue(value)) {
            return 1;
        }

        return 0;
    }

    /**
     * Stores the version as the only value of firmwareVersion and reports a change only when it
     * differs. Example: storing 259 returns true, a second 259 returns false, and 260 returns
     * true. A value outside 0..65535 is ignored.
     */
    private boolean updateVersion(int version) {
        if (version >= 0 && version <= 65535) {
            if (this.firmwareVersion.getSelectedObject() != null && ((Integer) this.firmwareVersion.getSelectedObject()).intValue() == version) {
                return false;
            }
            List list = new ArrayList<>();
            list.add(new Pair(Integer.valueOf(version), Byte.valueOf((byte) 0)));
            this.firmwareVersion.setValues(list);
            return true;
        }
        return false;
    }

    private boolean checkGpsFlag(byte value) {
        return this.gpsPower.selectValue(value);
    }

    private boolean checkLedFlag(byte value) {
        return this.ledEnable.selectValue(value);
    }

    /**
     * Body of a command-80 reply; it must be exactly 48 bytes, or the result is Integer.MIN_VALUE.
     * Fields: room 0, role 1, reserved option 2, reserved bytes 3-10, IP mode 11, wake-on-LAN 12,
     * nickname 13-25 and power-off 26. buildSettingsBlock writes the same order when sending.
     */
    private int parseFrame48(int option, byte[] data) {
        int changes = 0;
        if ((data != null ? data.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }
        if (this.checkRoomSetting(data[0])) {
            changes = 5;
        }
        if (this.checkRolePreset(data[1])) {
            // Plain assignment is enough because changes is 0 or 5 here and 7 contains every bit
            // of 5.
            changes = 7;
        }
        if (this.isReservedOption(option, data[2])) {
            changes |= 0xd;
        }
        if (this.checkReserved(option, Arrays.copyOfRange(data, 3, 11))) {
            changes |= 0xd;
        }
        if (this.checkIpSettings(data[11])) {
            changes |= 5;
        }
        if (this.checkWakeOnLan(data[12])) {
            changes |= 5;
        }
        if (this.checkNickname(Arrays.copyOfRange(data, 13, 26))) {
            changes |= 0x15;
        }
        if (this.checkPowerOffCommand(data[26])) {
            return changes | 5;
        }
        return changes;
    }

    private boolean checkReserved(int option, byte[] data) {
        return false;
    }

    private boolean checkIpSettings(byte value) {
        return this.ipSettings.setValue(value);
    }

    /**
     * Reads bytes up to the first zero, or to the end when there is none, as US-ASCII; a missing
     * or empty name falls back to "T1". Example: {'A','B',0,'C'} gives "AB". Bytes above 0x7F
     * decode to the Unicode replacement character.
     */
    private boolean checkNickname(byte[] data) {
        String name;
        if (data != null && data.length > 0) {
            int end = 0;

            while (end < data.length && data[end] != 0) {
                ++end;
            }

            name = new String(data, 0, end, Charset.forName("US-ASCII"));
            if (name.length() <= 0) {
                name = "T1";
            }
        } else {
            name = "T1";
        }

        return this.nickname.setText(name);
    }

    private boolean checkPowerOffCommand(byte value) {
        return this.powerOffCommand.selectValue(value);
    }

    private boolean checkRolePreset(byte value) {
        return this.rolePreset.setValue(value);
    }

    private boolean isReservedOption(int option, int value) {
        return false;
    }

    private boolean checkRoomSetting(byte value) {
        return this.roomSetting.selectValue(value);
    }

    /**
     * Puts the firmware state machine back to idle and both CheckStates to IDLE, and restarts
     * checkDeadline from now. It also resets the SD, USB, ethernet-storage and FTP statuses and
     * deviceTime; webStatus is left as it is. clearState and resetProgress pass false, which keeps
     * updateDeadline and so keeps the point at which the version file expires.
     */
    private void resetState(boolean resetUpdateDeadline) {
        this.firmwareState = Device2.FirmwareState.FW_SM_IDLE;
        this.updateStep = this.lastUpdateStep = Device2.CheckState.IDLE;
        this.checkDeadline = new Date();
        if (resetUpdateDeadline) {
            this.updateDeadline = new Date();
        }

        Device2.MediaState noResponse = Device2.MediaState.NO_RESPONSE;
        this.sdStatus = noResponse;
        this.usbStatus = noResponse;
        this.ethStatus = noResponse;
        this.ftpStatus = noResponse;
        this.deviceTime = 0L;
    }

    private boolean checkWakeOnLan(byte value) {
        return this.wakeOnLan.selectValue(value);
    }

    // Builds the network settings block sent with command 80, replacing one field with the new value
    private byte[] buildSettingsBlock(int unused, int field, byte[] value) {
        // The key sub-byte of the setting being edited selects the field: 0 for room, 1 for role,
        // 4 for IP mode, 5 for wake-on-LAN, 6 for nickname and 7 for power-off. For any other
        // field, -1 included, every field is written from the current settings.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            if (field == 0) {
                stream.write(value);
            } else {
                stream.write(this.roomSetting.getValues());
            }

            if (field == 1) {
                stream.write(value);
            } else {
                stream.write(this.rolePreset.getValues());
            }

            // Three zero bytes and then six more fill the nine positions that parseFrame48 reads
            // as the reserved option and the reserved bytes.
            stream.write(0);
            stream.write(0);
            stream.write(0);

            for (int index = 0; index < 6; ++index) {
                stream.write(0);
            }

            if (field == 4) {
                stream.write(value);
            } else {
                stream.write(this.ipSettings.getValues());
            }

            if (field == 5) {
                stream.write(value);
            } else {
                stream.write(this.wakeOnLan.getValues());
            }

            byte[] name;
            if (field == 6) {
                name = value;
            } else {
                name = this.nickname.getValues();
            }

            // Copying to 13 bytes pads a short name with zeros or cuts a long one, and byte 12 is
            // forced to zero. Example: "Lab" becomes 'L','a','b' plus ten zeros, while a 20-byte
            // name keeps only its first 12 bytes.
            byte[] paddedName = Arrays.copyOf(name == null ? "T1".getBytes() : name, 13);
            paddedName[12] = 0;
            stream.write(paddedName);
            if (field == 7) {
                stream.write(value);
            } else {
                stream.write(this.powerOffCommand.getValues());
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
     * Five-byte output record from a status broadcast. The low six bits of byte 0 name the active
     * output, byte 1 is enable, byte 2 waveform and byte 3 level; byte 4 is not read. The enable,
     * waveform and level updates use that same id.
     */
    private boolean applyOutputBlock(byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }

        if (length == 0) {
            return false;
        }
        byte id = (byte) (data[0] & 0x3f);
        boolean changed = false;
        if (length > 0) {
            OutputChannel output = this.getOutputById(id);
            // A switch counts as a change only when it goes to a different existing output. An id
            // above 6 leaves activeOutput null without reporting a change.
            if (output != null && this.activeOutput != output) {
                changed = true;
            }

            this.activeOutput = output;
        }

        if (length > 1) {
            changed |= this.applyOutputEnable(id, data[1]);
        }

        if (length > 2) {
            changed |= this.checkOutputWaveformValue(id, data[2]);
        }

        if (length > 3) {
            return this.checkOutputLevelValue(id, data[3]) | changed;
        }

        return changed;
    }

    /**
     * One row per section, in the order of getSectionNames. A row entry is either a Setting or a
     * whole output's Setting array, which buildSection flattens.
     */
    private Object[][] buildSettingRows() {
        ToggleSetting mode = this.trackerMode;
        Object source;
        if (this.isGpsMode()) {
            source = this.trackerSource;
        } else {
            source = this.trackerSourceInfo;
        }

        // Protocol 258 shows the limited display list and a single brightness, with no updater.
        // Other versions show the normal and dimmed brightness under a header and include the
        // updater toggle.
        return this.protocolVersion == 258
                ? new Object[][]{
                        {mode, source, this.gpsPower},
                        {this.getOutputById((byte) 1).getSettings(), this.getOutputById((byte) 2).getSettings(), this.getOutputById((byte) 3).getSettings(), this.getOutputById((byte) 4).getSettings(), this.getOutputById((byte) 5).getSettings(), this.getOutputById((byte) 6).getSettings()},
                        {this.displayModeLimited, this.ledEnable, this.colorSetting, this.brightnessMain},
                        {this.shortcuts[0], this.shortcuts[1], this.shortcuts[2], this.shortcuts[3], this.shortcuts[4], this.shortcuts[5]},
                        {this.firmwareVersion, this.slotGps},
                        {this.macAddress, this.ipAddress, this.ipSettings, this.nickname, this.rolePreset, this.roomSetting, this.wakeOnLan, this.powerOffCommand}}
                : new Object[][]{
                        {mode, source, this.gpsPower},
                        {this.getOutputById((byte) 1).getSettings(), this.getOutputById((byte) 2).getSettings(), this.getOutputById((byte) 3).getSettings(), this.getOutputById((byte) 4).getSettings(), this.getOutputById((byte) 5).getSettings(), this.getOutputById((byte) 6).getSettings()},
                        {this.displayMode, this.ledEnable, this.brightness, this.brightnessNormal, this.brightnessDimmed, this.colorSetting},
                        {this.shortcuts[0], this.shortcuts[1], this.shortcuts[2], this.shortcuts[3], this.shortcuts[4], this.shortcuts[5]},
                        {this.firmwareVersion, this.updaterEnable, this.slotGps},
                        {this.macAddress, this.ipAddress, this.ipSettings, this.nickname, this.rolePreset, this.roomSetting, this.wakeOnLan, this.powerOffCommand}};
    }

    /**
     * Output 0 has no level setting, so it returns false; otherwise the ChoiceSetting's boolean
     * result is treated as the change.
     */
    private boolean checkOutputLevelValue(byte id, byte value) {
        OutputChannel output = this.getOutputById(id);
        if (output != null) {
            Setting level = output.getSetting(2);
            if (level instanceof ChoiceSetting) {
                return ((ChoiceSetting) level).selectValue(value);
            }
        }
        return false;
    }

    /**
     * Applies new name bytes to output id's name setting. A null name on either side is replaced
     * by the header's name ("BNC n"), and in that case a change is reported even if the names
     * match. Example: "Left" updated to "Left" returns false, "Left" to "Right" returns true, and
     * an update that leaves the text null returns true.
     */
    private boolean applyOutputName(byte id, byte[] data) {
        OutputChannel output = this.getOutputById(id);
        if (output != null) {
            TextSettingsItem nameSetting = (TextSettingsItem) output.getSetting(1);
            if (nameSetting != null) {
                String oldName = nameSetting.getText();
                boolean usedDefault;
                if (oldName == null) {
                    oldName = output.getSetting(0).getName();
                    usedDefault = true;
                } else {
                    usedDefault = false;
                }

                nameSetting.updateFrom(data);
                String newName = nameSetting.getText();
                if (newName == null) {
                    newName = output.getSetting(0).getName();
                    usedDefault = true;
                }

                if (!oldName.equals(newName)) {
                    return true;
                }
                return usedDefault;
            }
        }

        return false;
    }

    /**
     * Any non-zero byte switches the output on; the result is whether the header's checked state
     * flipped.
     */
    private boolean applyOutputEnable(byte id, byte value) {
        OutputChannel output = this.getOutputById(id);
        if (output != null) {
            return output.setEnabled(value != 0);
        }
        return false;
    }

    private int getSectionCount() {
        return this.getSectionNames().length;
    }

    /**
     * Any non-zero byte enables refresh. parseOutputFlags passes the 0x80 bit cast to byte, which
     * is -128 and therefore counts as on.
     */
    private boolean setAutoRefresh(byte value) {
        boolean enabled = value != 0;

        if (enabled != this.autoRefresh) {
            this.autoRefresh = enabled;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkOutputWaveformValue(byte id, byte value) {
        OutputChannel output = this.getOutputById(id);
        if (output != null) {
            Setting waveform = output.getSetting(3);
            if (waveform instanceof ChoiceSetting) {
                return ((ChoiceSetting) waveform).selectValue(value);
            }
        }
        return false;
    }

    private String[] getSectionNames() {
        return new String[]{"Tracker", "Outputs", "Display", "Shortcuts", "Installed options", "Network"};
    }

    // Six output records of 17 bytes: enable, level, waveform, spare byte, 13-byte name
    private boolean parseOutputBlock(byte[] data) {
        // Fewer than 102 bytes changes nothing; a longer array is read only for its first 102.
        int length = data.length;
        boolean changed = false;
        if (length < 102) {
            return false;
        }
        int id = 1;
        int offset = 0;
        while (id <= 6) {
            // Non-short-circuit | runs all four updates for every output even after changed
            // becomes true; with || the later ones would be skipped.
            changed = changed | this.applyOutputEnable((byte) id, data[offset]) | this.checkOutputLevelValue((byte) id, data[offset + 1])
                    | this.checkOutputWaveformValue((byte) id, data[offset + 2])
                    | this.applyOutputName((byte) id, Arrays.copyOfRange(data, offset + 4, offset + 17));
            id++;
            offset += 17;
        }
        return changed;
    }

    // Six output records of 4 bytes: enable, level, waveform, spare byte
    private boolean parseChannelBlock(byte[] data) {
        int length = data.length;
        boolean changed = false;
        // Fewer than 24 bytes changes nothing; otherwise the enable, level and waveform bytes of
        // each 4-byte record are applied in the same way as parseOutputBlock.
        if (length < 24) {
            return false;
        }
        int id = 1;
        int offset = 0;
        while (id <= 6) {
            changed = changed | this.applyOutputEnable((byte) id, data[offset]) | this.checkOutputLevelValue((byte) id, data[offset + 1])
                    | this.checkOutputWaveformValue((byte) id, data[offset + 2]);
            id++;
            offset += 4;
        }
        return changed;
    }

    /**
     * Returns the outputs whose header is both checked and visible, or null rather than an empty
     * list when there are none. After updateVisibility has hidden output 0's header, output 0 is
     * never included.
     */
    private List collectVisibleOutputs() {
        List list = null;

        for (OutputChannel output : this.outputs) {
            if (output.isEnabled()) {
                if (list == null) {
                    list = new ArrayList<>();
                }

                list.add(output);
            }
        }

        return list;
    }

    private boolean setProtocolVersion(int version) {
        boolean changed = this.protocolVersion != version;
        this.protocolVersion = version;
        return changed;
    }

    /**
     * Compares the option with the ethernet slot code. -1 also matches when the slot code is 1.
     * Example: with slot code 1, hasOption(1) and hasOption(-1) are both true; with slot code 0,
     * only hasOption(0) is true.
     */
    private boolean hasOption(byte option) {
        byte installed = this.slotEthernet.getValue();
        if (installed == option) {
            return true;
        }
        return option == -1 && installed == 1;
    }

    /**
     * The value is compared before and after because applyShortcutValue only reports whether the
     * target was found, not whether it changed. Indexes outside 0..5 return false.
     */
    private boolean applyShortcut(byte index, byte value) {
        if (index >= 0 && index <= 5) {
            byte before = this.shortcuts[index].getValue();
            this.applyShortcutValue(this.shortcuts[index], value);
            if (before != this.shortcuts[index].getValue()) {
                return true;
            }
        }
        return false;
    }

    private boolean isGpsMode() {
        return this.slotGps.getValue() == 2;
    }

    /**
     * Runs from shortcut 6 down to 1, so the cascade started by a lower shortcut runs last and
     * decides the visibility of the shortcuts after it. data must hold at least six bytes.
     */
    private boolean checkShortcuts(byte[] data) {
        boolean changed = false;

        for (int index = 5; index >= 0; --index) {
            changed |= this.applyShortcut((byte) index, data[index]);
        }

        return changed;
    }

    /**
     * data is the broadcast body after the two version bytes. Bytes 0-4 are reserved, 5-9 the
     * active output record, 10 the status byte, 11 the tracker source and 12-15 a little-endian
     * float temperature. Each group is read only when the body is long enough to contain it.
     */
    private int parseOutputFlags(int options, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }

        boolean reserved = this.isReservedOption(1, options);
        // changes starts at 13 when either reserved check reports a change, and at 0 otherwise.
        int changes = 13;
        int initial = reserved ? 13 : 0;
        if (length < 5 || !this.checkReserved(1, Arrays.copyOfRange(data, 0, 5))) {
            changes = initial;
        }

        if (length >= 10 && this.applyOutputBlock(Arrays.copyOfRange(data, 5, 10))) {
            changes |= 7;
        }

        // The low four bits of the status byte select the tracker mode, bit 0x80 auto-refresh and
        // bits 0x60 the display page. Example: 0xC1 gives mode 1, auto-refresh on and page 0x40
        // (64), which isPageDisplay reports.
        if (length >= 11) {
            byte status = data[10];
            int refreshBit = status & 0x80;
            int page = status & 0x60;
            if (this.checkTrackerMode((byte) (status & 0xf))) {
                changes |= 5;
            }

            if (this.setAutoRefresh((byte) refreshBit)) {
                changes |= 4;
            }

            if (this.updateDisplayPage((byte) page)) {
                changes |= 4;
            }
        }

        if (length >= 12 && this.checkTrackerSource(data[11])) {
            changes |= 5;
        }

        if (length >= 16 && this.updateTemperature(Arrays.copyOfRange(data, 12, 16))) {
            return changes | 4;
        }

        return changes;
    }

    /**
     * Reads four bytes as a little-endian float. A NaN never equals the stored value, so a NaN
     * reading reports a change on every frame.
     */
    private boolean updateTemperature(byte[] data) {
        float value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        if (value != this.temperature) {
            this.temperature = value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only 0, 32, 64 and 96 arrive here, and all of them fit in a positive byte, so comparing with
     * the int field gives the expected result.
     */
    private boolean updateDisplayPage(byte page) {
        if (page != this.displayPage) {
            this.displayPage = page;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkTrackerSource(byte value) {
        return this.trackerSource.selectValue(value);
    }

    private boolean checkTrackerMode(byte value) {
        return this.trackerMode.selectValue(value);
    }

    // Sets the given shortcut; the following shortcuts are shown only while the chain is not broken by "None"
    private boolean applyShortcutValue(Setting target, byte value) {
        // Shortcuts are compared with equals, and only the one matching target receives the value.
        boolean found = false;

        for (int index = 0; index <= 5; ++index) {
            ChoiceSetting shortcut = this.shortcuts[index];
            if (shortcut != null) {
                if (shortcut.equals(target)) {
                    target.updateFrom(new byte[]{value});
                    found = true;
                } else if (found) {
                    // Setting a shortcut to 0 ("None") hides all later shortcuts. Any other value
                    // shows later shortcuts until it reaches one whose own first value byte is 0;
                    // that one stays shown and the loop stops. Example: with values [2,4,0,0,0,0],
                    // setting shortcut 2 to 3 shows shortcut 3 and stops there, while setting it
                    // to 0 hides shortcuts 3 to 6.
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
     * Mode 1, used when the protocol version changes, does nothing. Mode 2, used when the slots
     * change, rebuilds the choice lists. Both modes return false, so no change bits come from
     * here.
     */
    private boolean refreshShortcutList(int mode) {
        if (mode == 1) {
            return false;
        } else {
            if (mode == 2) {
                List actions = new ArrayList() {
                    {
                        this.add(new Pair<>("None", (byte) 0));
                        this.add(new Pair<>("Output waveform", (byte) 1));
                        this.add(new Pair<>("Output level", (byte) 2));
                        this.add(new Pair<>("Display mode", (byte) 3));
                        this.add(new Pair<>("LED on/off", (byte) 4));
                        // protocolVersion is read when the list is built, so the brightness action
                        // reflects the version at the last slot change, not at a later version
                        // change.
                        if (TrackerDevice.this.protocolVersion <= 258) {
                            this.add(new Pair<>("Brightness", (byte) 5));
                        }

                        this.add(new Pair<>("Color", (byte) 6));
                    }
                };

                for (int index = 0; index <= 5; ++index) {
                    this.shortcuts[index].setOptions(actions);
                }

                List wakeOptions = new ArrayList() {
                    {
                        this.add(new Pair<>("No", (byte) 0));
                        this.add(new Pair<>("If Power-over-Ethernet", (byte) 1));
                        // hasOption reads the ethernet slot that readSlotStatus has just updated,
                        // because the frame parsers call this right after it.
                        if (TrackerDevice.this.hasOption((byte) 1)) {
                            this.add(new Pair<>("Yes", (byte) 2));
                        }
                    }
                };
                this.wakeOnLan.setOptions(wakeOptions);
            }

            return false;
        }
    }

    /**
     * Hides output 0 entirely, shows GPS power only with the GPS slot installed, and shows IP mode
     * only with ethernet option 1. Non-short-circuit | makes all three updates run.
     */
    private boolean updateVisibility() {
        return this.getOutputById((byte) 0).setSectionEnabled(false) | this.gpsPower.setVisible(this.isGpsMode())
                | this.ipSettings.setVisible(this.hasOption((byte) 1));
    }

    /**
     * Levels above 255 are clamped to 255 and sent as a fourth byte. A level of 0 or below omits
     * that byte. Example: 300 sends {-1,0,2,(byte)255}, and -5 sends just {-1,0,2}.
     */
    private void sendBrightness(int level) {
        byte[] data;
        if (level > 255) {
            level = 255;
        }

        if (level <= 0) {
            data = new byte[]{-1, 0, 2};
        } else {
            data = new byte[]{-1, 0, 2, (byte) level};
        }

        this.sendCommand(16, data);
    }

    @Override
    public boolean isActive() {
        int state = this.connectionState;
        return state == 1 || state == 2;
    }

    /**
     * Bit 1 is set once a broadcast body for a known protocol has been parsed; the
     * Integer.MIN_VALUE starting value has it clear.
     */
    @Override
    public boolean hasFlagSet() {
        return (this.flags & 1) != 0;
    }

    /**
     * onStart, onPause, onResume and onStop send command 17 with codes 0, 1, 2 and 3. An incoming
     * command 17 with code 1 or 2 drops the connection through clearState.
     */
    @Override
    public void onPause() {
        this.sendCommand(17, new byte[]{1});
    }

    @Override
    public void onResume() {
        this.sendCommand(17, new byte[]{2});
    }

    @Override
    public synchronized long getWriteOffset() {
        return this.deviceTime;
    }

    @Override
    public synchronized void setEventTime(long time) {
        this.checkDeadline = new Date(time);
    }

    @Override
    public String getIdentifier() {
        return (String) this.macAddress.getSelectedObject();
    }

    /**
     * Drops back to state 0, restores the flags sentinel and forgets the last sequence number, so
     * the next broadcast is accepted whatever its number. Returns true only if the device was in
     * state 1 or 2.
     */
    @Override
    public boolean clearState() {
        boolean changed = this.connectionState != 0;
        this.connectionState = 0;
        this.flags = Integer.MIN_VALUE;
        this.lastSeq = -1;
        this.resetState(false);
        return changed;
    }

    /**
     * Storage request sub-type 1: the create flag, then the path bytes in the platform charset and
     * a zero byte. usbStatus stays NO_RESPONSE until the sub-type 1 reply arrives.
     */
    @Override
    public synchronized void listFile(String path, boolean create) {
        this.usbStatus = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            stream.write(1);
            stream.write(create ? 1 : 0);
            stream.write(path.getBytes());
            stream.write(0);
            this.sendCommand(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void resetProgress() {
        this.resetState(false);
    }

    @Override
    public synchronized void setUpgraderEnabled(boolean enabled) {
        this.updaterEnable.selectValue(enabled ? (byte) 1 : (byte) 0);
    }

    /**
     * Restarts the 21-second window that isStale measures; the result is always true.
     */
    @Override
    public boolean refreshTimestamp() {
        this.lastActivity = new Date();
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
    public boolean isMarked() {
        return this.debugEnabled;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) this.ipAddress.getSelectedObject();
    }

    @Override
    public void onStart() {
        this.sendCommand(17, new byte[]{0});
    }

    /**
     * Appends latestFileName to the base link chosen by server kind.
     */
    @Override
    public synchronized String getLatestVersionLink(Device2.ServerKind kind) {
        return (kind == Device2.ServerKind.TEST ? testBaseUrl : baseUrl).concat(this.getVersionFileName());
    }

    @Override
    public void setMarked(boolean marked) {
        this.debugEnabled = marked;
    }

    /**
     * Decodes one incoming packet and returns a pair of change bits and a delay (-1, or 500 for a
     * first broadcast). It returns null when the packet is null, dropped by the gates or carries
     * an unknown command. mode 1 marks a reply, which several commands ignore. The change bits are
     * ORed together from the helpers; any packet whose result has both bits 1 and 2 set while
     * ready also refreshes visibility.
     */
    @Override
    public Pair parseMessage(Packet packet, int mode) {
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

        // Missing payload bytes read as 0, so handlers that test length first can use first and
        // second freely.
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

        // Non-zero commands are dropped until the device is active and a broadcast body for a
        // known protocol has set flag bit 1.
        if (command != 0) {
            if (!this.isActive()) {
                return null;
            }

            if ((this.flags & 1) == 0) {
                return null;
            }

            if (packet.getPatch() != 32) {
                this.flags |= 2;
            }
        } else if (this.flags == Integer.MIN_VALUE) {
            this.flags = 0;
            if (packet.getPatch() != 32) {
                this.flags |= 2;
            }
        }

        boolean reply = mode == 1;
        int delay = -1;
        int result;
        if (command == 0) {
            // Status broadcast: sequence check, address, room and model-specific status block
            if (this.lastSeq != -1 && ((packet.getSequence() - this.lastSeq) & 0xff) > 127) {
                return null;
            }
            this.lastSeq = packet.getSequence();
            result = this.setAddress(packet.getAddress()) ? 1 : 0;
            // The sequence number's low byte also selects the room code.
            this.roomSetting.selectValue((byte) packet.getSequence());
            // A payload shorter than two bytes sets the version to -1, which sends control to the
            // else branch that clears flag bit 1.
            if (this.setProtocolVersion(length >= 2 ? Packet.bytesToUnsignedShort(payload[0], payload[1]) : -1)) {
                this.refreshShortcutList(1);
            }
            int version = this.protocolVersion;
            if (version == 258) {
                if (length > 2) {
                    byte[] body = Arrays.copyOfRange(payload, 2, length);
                    result |= this.parseOutputFlags(packet.getFlags(), body);
                    this.flags |= 1;
                }
            } else if (version == 259) {
                if (length > 2) {
                    byte[] body = Arrays.copyOfRange(payload, 2, length);
                    result |= this.parseOutputFlags(packet.getFlags(), body);
                    this.flags |= 1;
                }
            } else {
                this.flags &= ~1;
            }
            // The first broadcast moves state 0 to 1 and replaces the result with 96, or with 32
            // when the body did not parse, plus a delay of 500. Later broadcasts in state 1 with
            // flag bit 1 set return 64, again discarding the earlier bits.
            int state = this.connectionState;
            if (state == 0) {
                this.connectionState = 1;
                if ((this.flags & 1) != 0) {
                    result = 96;
                } else {
                    result = 32;
                }
                delay = 500;
            } else if (state == 1 && (this.flags & 1) != 0) {
                result = 64;
            }
        } else {
            result = 0;
            switch (command) {
                case 17:
                    // Codes 1 and 2 drop the connection, except that code 1 is ignored on a reply,
                    // and 32 is reported only if the device was connected. Example: code 2 from a
                    // device in state 2 returns 32 and leaves state 0.
                    if (length > 0 && (first != 1 || !reply) && (first == 2 || first == 1) && this.clearState()) {
                        result = 32;
                    }
                    break;
                case 29:
                    // The first byte is the output id and the rest are the name bytes.
                    if (length > 1 && this.applyOutputName(first, Arrays.copyOfRange(payload, 1, length))) {
                        result = 5;
                    }
                    break;
                case 34:
                    if (length > 0 && this.checkGpsFlag(first)) {
                        result = 1;
                    }
                    break;
                case 80:
                    if (length > 0) {
                        // The whole payload goes to parseFrame48, which needs exactly 48 bytes;
                        // its result, Integer.MIN_VALUE included, becomes the packet's result.
                        result = this.parseFrame48(0, Arrays.copyOfRange(payload, 0, length));
                    }
                    break;
                case 88:
                    // Storage and update replies, selected by the first payload byte
                    if (reply) {
                        break;
                    }
                    if (packet.getPatch() != 32) {
                        this.flags |= 2;
                        break;
                    }
                    // Held while the storage fields are written, so the synchronized getters such
                    // as getFileSnapshot never see half of a reply.
                    synchronized (this) {
                    if (length > 0) {
                        String fallbackVersion = "0";
                        // Sub-type 0: a status byte and a size byte, then three zero-terminated
                        // strings holding the record version, the backup version and a
                        // comma-separated file list. With five or fewer bytes after the sub-type,
                        // the status stays NO_RESPONSE and the fields stay cleared.
                        if (first == 0) {
                            this.sdStatus = Device2.MediaState.NO_RESPONSE;
                            this.fileSize = 0L;
                            this.recordFile = null;
                            this.backupFile = null;
                            this.fileList = null;
                            int remaining = length - 1;
                            if (remaining > 5) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                byte status = buffer.get();
                                if (status == 0) {
                                    this.sdStatus = Device2.MediaState.NOT_READY;
                                } else if (status == 1) {
                                    this.sdStatus = Device2.MediaState.OK;
                                } else if (status == 2) {
                                    this.sdStatus = Device2.MediaState.NO_MEDIA;
                                } else {
                                    this.sdStatus = Device2.MediaState.ERROR;
                                }
                                // The size byte is unsigned; one is added and the sum is shifted
                                // left by four. So 3 gives 64, 15 gives 256 and 255 gives 4096.
                                this.fileSize = (Packet.unsignedByte(buffer.get()) + 1) << 4;
                                // Each byte is cast straight to char, so bytes 0x80 to 0xFF become
                                // U+FF80 to U+FFFF. A string ends at a zero byte or at the end of
                                // the buffer.
                                StringBuilder record = new StringBuilder();
                                while (buffer.hasRemaining()) {
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    record.append(ch);
                                }
                                // An empty version string becomes version "0".
                                this.recordFile = new Version(record.length() > 0 ? record.toString() : "0");
                                StringBuilder backup = new StringBuilder();
                                while (buffer.hasRemaining()) {
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    backup.append(ch);
                                }
                                this.backupFile = new Version(backup.length() > 0 ? backup.toString() : fallbackVersion);
                                StringBuilder files = new StringBuilder();
                                while (buffer.hasRemaining()) {
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    files.append(ch);
                                }
                                // split(",+") treats runs of commas as one separator, so "a,,b"
                                // yields [a, b]. An empty list string gives an empty list, whereas
                                // a short reply leaves fileList null.
                                this.fileList = new ArrayList<>();
                                if (files.length() > 0) {
                                    this.fileList.addAll(Arrays.asList(files.toString().split(",+")));
                                }
                            }
                        } else if (first == 1) {
                            this.usbStatus = Device2.MediaState.NO_RESPONSE;
                            this.fileLength = 0;
                            this.fileFlags = 0;
                            this.fileLabel = null;
                            int remaining = length - 1;
                            if (remaining > 7) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                this.fileLength = buffer.getInt();
                                this.fileFlags = Short.toUnsignedInt(buffer.getShort());
                                this.fileLabel = null;
                                // fileLabel stays null when nothing follows the short, and becomes
                                // "" when the next byte is zero.
                                while (buffer.hasRemaining()) {
                                    if (this.fileLabel == null) {
                                        this.fileLabel = "";
                                    }
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    this.fileLabel = this.fileLabel + ch;
                                }
                                // A negative length reports an error whose code sits in the short
                                // field: 0 is NOT_READY, 2 NO_MEDIA and anything else ERROR.
                                // Length and flags are then zeroed.
                                if (this.fileLength < 0) {
                                    int code = this.fileFlags;
                                    if (code == 0) {
                                        this.usbStatus = Device2.MediaState.NOT_READY;
                                    } else if (code == 2) {
                                        this.usbStatus = Device2.MediaState.NO_MEDIA;
                                    } else {
                                        this.usbStatus = Device2.MediaState.ERROR;
                                    }
                                    this.fileLength = 0;
                                    this.fileFlags = 0;
                                } else {
                                    this.usbStatus = Device2.MediaState.OK;
                                }
                            } else {
                                this.usbStatus = Device2.MediaState.NOT_READY;
                            }
                        } else if (first == 2) {
                            this.ftpStatus = Device2.MediaState.NO_RESPONSE;
                            this.fileIndex = -1;
                            this.folderName = null;
                            int remaining = length - 1;
                            if (remaining > 5) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                byte status = buffer.get();
                                if (status == 0) {
                                    this.ftpStatus = Device2.MediaState.NOT_READY;
                                } else if (status == 1) {
                                    this.ftpStatus = Device2.MediaState.OK;
                                } else if (status == 2) {
                                    this.ftpStatus = Device2.MediaState.NO_MEDIA;
                                } else {
                                    this.ftpStatus = Device2.MediaState.ERROR;
                                }
                                this.fileIndex = Short.toUnsignedInt(buffer.getShort());
                                this.folderName = null;
                                while (buffer.hasRemaining()) {
                                    if (this.folderName == null) {
                                        this.folderName = "";
                                    }
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    this.folderName = this.folderName + ch;
                                }
                                String version = null;
                                while (buffer.hasRemaining()) {
                                    if (version == null) {
                                        version = "";
                                    }
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    version = version + ch;
                                }
                                this.backupFile = new Version(version != null && !version.isEmpty() ? version : fallbackVersion);
                            }
                        } else if (first == 3) {
                            this.ethStatus = Device2.MediaState.NO_RESPONSE;
                            this.freeBytes = 0;
                            this.errorCode = 0;
                            this.fileName = null;
                            int remaining = length - 1;
                            if (remaining > 7) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                this.freeBytes = buffer.getInt();
                                this.errorCode = Short.toUnsignedInt(buffer.getShort());
                                this.fileName = null;
                                while (buffer.hasRemaining()) {
                                    if (this.fileName == null) {
                                        this.fileName = "";
                                    }
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    this.fileName = this.fileName + ch;
                                }
                                // A negative count reports an error whose code is in the short
                                // field. Code 4 keeps a position of -free-1. Example: -1 gives 0
                                // and -4097 gives 4096. Every other code zeroes the count, and the
                                // code itself is cleared.
                                int free = this.freeBytes;
                                if (free < 0) {
                                    int code = this.errorCode;
                                    if (code == 0) {
                                        this.ethStatus = Device2.MediaState.NOT_READY;
                                        this.freeBytes = 0;
                                    } else if (code == 2) {
                                        this.ethStatus = Device2.MediaState.NO_MEDIA;
                                        this.freeBytes = 0;
                                    } else if (code == 4) {
                                        this.ethStatus = Device2.MediaState.WRITE_APPEND_ERROR;
                                        this.freeBytes = -free - 1;
                                    } else {
                                        this.ethStatus = Device2.MediaState.ERROR;
                                        this.freeBytes = 0;
                                    }
                                    this.errorCode = 0;
                                } else {
                                    this.ethStatus = Device2.MediaState.OK;
                                }
                            } else {
                                this.ethStatus = Device2.MediaState.NOT_READY;
                            }
                        } else if (first == 4) {
                            this.webStatus = Device2.MediaState.NO_RESPONSE;
                            this.exportName = null;
                            this.recordName = null;
                            int remaining = length - 1;
                            if (remaining > 5) {
                                ByteBuffer buffer = ByteBuffer.wrap(payload, 1, remaining);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                byte status = buffer.get();
                                if (status == 0) {
                                    this.webStatus = Device2.MediaState.NOT_READY;
                                } else if (status == 1) {
                                    this.webStatus = Device2.MediaState.OK;
                                } else if (status == 2) {
                                    this.webStatus = Device2.MediaState.NO_MEDIA;
                                } else {
                                    this.webStatus = Device2.MediaState.ERROR;
                                }
                                this.exportName = null;
                                while (buffer.hasRemaining()) {
                                    if (this.exportName == null) {
                                        this.exportName = "";
                                    }
                                    char ch = (char) buffer.get();
                                    if (ch == '\0') {
                                        break;
                                    }
                                    this.exportName = this.exportName + ch;
                                }
                            }
                        }
                    }
                    }
                    break;
                case 96:
                    // The first byte is the shortcut index and the second its value. The result of
                    // 3 triggers the visibility refresh at the end when the device is ready.
                    if (length > 1 && this.applyShortcut(first, second)) {
                        result = 3;
                    }
                    break;
                case 2:
                    // Short status frame. A payload that matches no known length or version is
                    // logged and counted as no change.
                    if (!reply) {
                        result = this.parseShortFrame(payload);
                        if (result == Integer.MIN_VALUE) {
                            Log.i(logTag, Arrays.toString(payload));
                            result = 0;
                        }
                    }
                    break;
                case 3:
                    if (!reply) {
                        // Full status frame. The first one that parses in state 1 moves to state 2
                        // and ORs in 0x23 (bits 1, 2 and 32), so the visibility refresh below runs
                        // in the same call.
                        result = this.parseFrame(payload);
                        if (result == Integer.MIN_VALUE) {
                            Log.i(logTag, Arrays.toString(payload));
                            result = 0;
                        } else if (this.connectionState == 1) {
                            this.connectionState = 2;
                            result |= 0x23;
                        }
                    }
                    break;
                case 24:
                    // Accepted with a result of 0; it is the command sendOutputCommand sends.
                    break;
                case 25:
                    // For commands 25, 26 and 27, the first byte is the output id and the second
                    // the new enable, level or waveform value.
                    if (length > 1 && this.applyOutputEnable(first, second)) {
                        result = 7;
                    }
                    break;
                case 26:
                    if (length > 1 && this.checkOutputLevelValue(first, second)) {
                        result = 5;
                    }
                    break;
                case 27:
                    if (length > 1 && this.checkOutputWaveformValue(first, second)) {
                        result = 5;
                    }
                    break;
                case 64:
                    if (length > 0) {
                        result = this.checkDisplayMode(first);
                    }
                    break;
                case 65:
                    if (length > 0 && this.checkLedFlag(first)) {
                        result = 1;
                    }
                    break;
                case 66:
                    // The first byte is the brightness target and the second the value; a one-byte
                    // payload uses 10. Passing -1 as the maximum keeps the current range.
                    if (length > 0 && this.checkBrightness(first, length <= 1 ? 10 : (int) second, -1)) {
                        result = 1;
                    }
                    break;
                case 67:
                    // The first byte is the target and the rest is the color block, whose fifth
                    // byte, when present, is the brightness.
                    if (length > 1 && this.checkColorSetting(first, Arrays.copyOfRange(payload, 1, length))) {
                        result = 1;
                    }
                    break;
                default:
                    return null;
            }
        }

        // Both bits 1 and 2 must be set, and the device must be ready, before output visibility is
        // recomputed and pendingOutputs rebuilt for getServices.
        if ((result & 3) == 3 && this.connectionState == 2) {
            this.updateVisibility();
            this.pendingOutputs = this.collectVisibleOutputs();
        }
        return new Pair<>(result, delay);
    }

    /**
     * False unless the device is ready and reports a firmware version above 264 (a missing version
     * counts as 0); otherwise true once updateDeadline has passed.
     */
    @Override
    public synchronized boolean isVersionFileExpired() {
        if (!this.isReady()) {
            return false;
        }
        int version;
        if (this.firmwareVersion.getSelectedObject() != null) {
            version = ((Integer) this.firmwareVersion.getSelectedObject()).intValue();
        } else {
            version = 0;
        }
        if (version <= 264) {
            return false;
        }
        Date now = new Date();
        return this.updateDeadline.getTime() <= now.getTime();
    }

    @Override
    public synchronized void setFirmwareState(Device2.FirmwareState state) {
        this.firmwareState = state;
    }

    @Override
    public synchronized long getLatestEventTime() {
        return this.updateDeadline.getTime();
    }

    /**
     * Storage request sub-type 0 with the force flag. The sub-type 0 results and pendingCount are
     * cleared first, so getFileSnapshot shows NO_RESPONSE until the reply arrives.
     */
    @Override
    public synchronized void queryVersion(boolean force) {
        this.recordFile = null;
        this.backupFile = null;
        this.sdStatus = Device2.MediaState.NO_RESPONSE;
        this.fileSize = 0L;
        this.fileList = null;
        this.pendingCount = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            stream.write(0);
            stream.write(force ? 1 : 0);
            this.sendCommand(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLastCode() {
        return this.protocolVersion;
    }

    @Override
    public void onSignal(int group) {
        this.groupId = group;
    }

    @Override
    public String getDisplayName() {
        return this.getIdentifier();
    }

    @Override
    public void onReset() {
    }

    /**
     * The option's code is used directly as the output index; codes at or past the array length
     * give null.
     */
    public final OutputChannel findOutput(InputOption option) {
        if (option != null) {
            int code = option.getCode();
            if (code < this.outputs.length) {
                return this.outputs[option.getCode()];
            }
        }
        return null;
    }

    @Override
    public synchronized boolean isUpgraderEnabled() {
        return this.updaterEnable.getValue() == 1;
    }

    /**
     * The name falls back to the header's label when the name setting is missing or has no text.
     * active marks whether this is the current active output.
     */
    public final InputOption toOutputRef(OutputChannel output) {
        String name = null;
        if (output != null) {
            boolean active = output == this.activeOutput;
            Setting nameSetting = output.getSetting(1);
            if (nameSetting instanceof TextSettingsItem) {
                name = ((TextSettingsItem) nameSetting).getText();
            }

            if (name == null) {
                Setting header = output.getSetting(0);
                if (header != null) {
                    name = header.getName();
                }
            }

            return new InputOption(output.getId(), name, active);
        }
        return null;
    }

    @Override
    public synchronized void setWriteOffset(long time) {
        this.deviceTime = time;
    }

    @Override
    public synchronized Device2.StatusInfo getDeleteResult() {
        Device2.StatusInfo info = new Device2.StatusInfo();
        info.status = this.ftpStatus;
        info.code = this.fileIndex;
        info.text = this.folderName;
        info.version = this.backupFile;
        return info;
    }

    @Override
    public synchronized void setLatestEventTime(long time) {
        this.updateDeadline = new Date(time);
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return firmwareFileMask;
    }

    /**
     * Flattens one row of buildSettingRows, keeping only visible settings and skipping null array
     * slots; section must be from 0 to 5. The row is rebuilt on every call, so it follows the
     * current protocol and GPS slot.
     */
    public Pair buildSection(int section) {
        String[] names = this.getSectionNames();
        Object[][] rows = this.buildSettingRows();
        List list = new ArrayList<>();

        for (int index = 0; index < rows[section].length; ++index) {
            Object entry = rows[section][index];
            if (entry instanceof Setting) {
                Setting setting = (Setting) entry;
                if (setting.isVisible()) {
                    list.add(setting);
                }
            } else if (entry instanceof Setting[]) {
                for (Setting setting : (Setting[]) entry) {
                    if (setting != null && setting.isVisible()) {
                        list.add(setting);
                    }
                }
            }
        }

        return new Pair<>(names[section], list);
    }

    /**
     * Storage request sub-type 2: the path and a zero byte, then the version bytes, if any, and
     * another zero. Example: path "a" with no version sends {2,'a',0,0}. Passing a version also
     * clears backupFile until the reply refills it.
     */
    @Override
    public synchronized void deleteFile(String path, String version) {
        if (version != null) {
            this.backupFile = null;
        }

        this.fileIndex = -1;
        this.folderName = null;
        this.ftpStatus = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            stream.write(2);
            stream.write(path.getBytes());
            stream.write(0);
            if (version != null) {
                stream.write(version.getBytes());
            }

            stream.write(0);
            this.sendCommand(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids are bytes, so negative ids and ids of 7 or more both return null.
     */
    public final OutputChannel getOutputById(byte id) {
        OutputChannel[] channels = this.outputs;
        if (channels != null && id >= 0 && id < channels.length) {
            return channels[id];
        }
        return null;
    }

    /**
     * Same gate as isVersionFileExpired (ready state and a version above 264), but measured
     * against checkDeadline.
     */
    @Override
    public synchronized boolean isCheckDue() {
        if (!this.isReady()) {
            return false;
        }
        int version;
        if (this.firmwareVersion.getSelectedObject() != null) {
            version = ((Integer) this.firmwareVersion.getSelectedObject()).intValue();
        } else {
            version = 0;
        }
        if (version <= 264) {
            return false;
        }
        Date now = new Date();
        return this.checkDeadline.getTime() <= now.getTime();
    }

    @Override
    public Parcelable createParcel() {
        return this.savedState;
    }

    public InputOption getActiveRef() {
        return this.toOutputRef(this.activeOutput);
    }

    @Override
    public void onStop() {
        this.sendCommand(17, new byte[]{3});
    }

    @Override
    public synchronized Device2.FirmwareState getFirmwareState() {
        return this.firmwareState;
    }

    /**
     * Stale once more than 21000 ms have passed since the last refreshTimestamp or since
     * construction.
     */
    @Override
    public boolean isStale() {
        Date now = new Date();
        return this.lastActivity.getTime() + 21000L < now.getTime();
    }

    public float getTemperature() {
        return this.temperature;
    }

    /**
     * Two devices are equal when their identifiers match, both null counting as a match, and their
     * product models are the same object; hashCode uses the same two values.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof device2.Device2)) {
            return false;
        }
        device2.Device2 device = (device2.Device2) other;
        String identifier = (String) this.macAddress.getSelectedObject();
        if (identifier == null) {
            if (device.getIdentifier() != null) {
                return false;
            }
        } else if (!identifier.equals(device.getIdentifier())) {
            return false;
        }
        return this.deviceType == device.getType();
    }

    @Override
    public synchronized void setFirmwareInfo(Device2.FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    @Override
    public Device2.CheckState getCheckState() {
        return this.lastUpdateStep;
    }

    @Override
    public synchronized Device2.CheckState getDownloadState() {
        return this.updateStep;
    }

    /**
     * Measured from the current time. Example: a delay of 60000 makes isVersionFileExpired true
     * one minute from now.
     */
    @Override
    public synchronized void setVersionFileValidity(long delay) {
        Date now = new Date();
        this.updateDeadline = new Date(now.getTime() + delay);
    }

    @Override
    public String getName() {
        return this.nickname.getText();
    }

    @Override
    public ProductModel getType() {
        return this.deviceType;
    }

    @Override
    public synchronized int getTransferredCount() {
        return this.pendingCount;
    }

    @Override
    public synchronized void setTransferredCount(int count) {
        this.pendingCount = count;
    }

    /**
     * Example: a null identifier with a null type gives (0+31)*31 + 0 = 961.
     */
    @Override
    public int hashCode() {
        String identifier = (String) this.macAddress.getSelectedObject();
        int result = ((identifier == null ? 0 : identifier.hashCode()) + 31) * 31;
        ProductModel type = this.deviceType;
        return result + (type != null ? type.hashCode() : 0);
    }

    @Override
    public synchronized long getEventTime() {
        return this.checkDeadline.getTime();
    }

    public boolean isAutoRefresh() {
        return this.autoRefresh;
    }

    @Override
    public boolean isReady() {
        return this.connectionState == 2;
    }

    /**
     * Sends brightness level 20, which goes out as a four-byte command-16 payload.
     */
    @Override
    public void onClose() {
        this.sendBrightness(20);
    }

    @Override
    public synchronized Device2.DeviceTime getListResult() {
        Device2.DeviceTime snapshot = new Device2.DeviceTime();
        snapshot.status = this.usbStatus;
        snapshot.size = this.fileLength;
        snapshot.crc = this.fileFlags;
        snapshot.name = this.fileLabel;
        return snapshot;
    }

    public boolean hasFaultFlag() {
        return (this.flags & 2) != 0;
    }

    @Override
    public synchronized void setCheckDelay(long delay) {
        Date now = new Date();
        this.checkDeadline = new Date(now.getTime() + delay);
    }

    /**
     * The room code read as unsigned, so it lies from 0 to 255 regardless of the byte's sign.
     */
    @Override
    public int getFlags() {
        return this.roomSetting.getValue() & 0xff;
    }

    /**
     * True only when an active output exists and its header is both checked and visible.
     */
    public boolean hasActiveOutput() {
        OutputChannel output = this.activeOutput;
        return output != null && output.isEnabled();
    }

    @Override
    public void restoreState(Parcelable state) {
        this.savedState = state;
    }

    /**
     * Stores the address as the only value of ipAddress when it differs from the current one; the
     * status broadcast counts a change as bit 1.
     */
    @Override
    public boolean setAddress(InetAddress address) {
        if (!this.getInetAddress().equals(address)) {
            List list = new ArrayList<>();
            list.add(new Pair(address, Byte.valueOf((byte) 0)));
            this.ipAddress.setValues(list);
            return true;
        }
        return false;
    }

    public boolean isLevelHigh() {
        OutputChannel output = this.activeOutput;
        if (output == null) {
            return false;
        }
        Setting level = output.getSetting(2);
        return level instanceof ChoiceSetting && ((ChoiceSetting) level).getValue() == 1;
    }

    @Override
    public synchronized Device2.DiscInfo getWriteResult() {
        Device2.DiscInfo info = new Device2.DiscInfo();
        info.status = this.ethStatus;
        info.position = this.freeBytes;
        info.code = this.errorCode;
        info.text = this.fileName;
        return info;
    }

    @Override
    public void onDisconnect() {
    }

    /**
     * Output 0 has no level setting, so this falls back to checking for id 0 and reports true for
     * it.
     */
    public boolean isLevelLow() {
        OutputChannel output = this.activeOutput;
        if (output == null) {
            return false;
        }
        Setting level = output.getSetting(2);
        if (level instanceof ChoiceSetting) {
            return ((ChoiceSetting) level).getValue() == 0;
        }
        return this.activeOutput.getId() == 0;
    }

    @Override
    public synchronized String getVersionFileName() {
        return latestFileName;
    }

    @Override
    public int getIndex() {
        return this.groupId;
    }

    /**
     * As in isLevelLow, output 0 has no waveform setting and is reported as true by its id.
     */
    public boolean isSineWaveform() {
        OutputChannel output = this.activeOutput;
        if (output == null) {
            return false;
        }
        Setting waveform = output.getSetting(3);
        if (waveform instanceof ChoiceSetting) {
            return ((ChoiceSetting) waveform).getValue() == 1;
        }
        return this.activeOutput.getId() == 0;
    }

    /**
     * One (name, settings) pair per section, built fresh on each call.
     */
    @Override
    public List getChildren() {
        List list = new ArrayList<>();

        for (int section = 0; section < this.getSectionCount(); ++section) {
            list.add(this.buildSection(section));
        }

        return list;
    }

    public boolean isSquareWaveform() {
        OutputChannel output = this.activeOutput;
        if (output == null) {
            return false;
        }
        Setting waveform = output.getSetting(3);
        return waveform instanceof ChoiceSetting && ((ChoiceSetting) waveform).getValue() == 0;
    }

    /**
     * Old firmware means a known version below 265. APP scope tests only that, WEB tests whether
     * updateStep is CHECK_DONE, KEY tests for DOWNLOAD_DONE, and any other scope accepts any of
     * the three. Example: firmware 260 with updateStep IDLE matches APP and the catch-all, but not
     * WEB or KEY.
     */
    @Override
    public boolean matchesScope(device2.Device2.AccessScope scope) {
        Object version = this.firmwareVersion.getSelectedObject();
        boolean oldFirmware = version != null && ((Integer) this.firmwareVersion.getSelectedObject()).intValue() < 265;
        Device2.CheckState step = this.updateStep;
        boolean checked = step == Device2.CheckState.CHECK_DONE;
        boolean downloaded = step == Device2.CheckState.DOWNLOAD_DONE;
        if (scope == device2.Device2.AccessScope.APP) {
            return oldFirmware;
        }
        if (scope == device2.Device2.AccessScope.WEB) {
            return checked;
        }
        if (scope == device2.Device2.AccessScope.KEY) {
            return downloaded;
        }
        return downloaded | oldFirmware | checked;
    }

    @Override
    public synchronized Device2.FirmwareInfo getFirmwareInfo() {
        return this.firmwareInfo;
    }

    public boolean isPageDisplay() {
        return this.displayPage == 64;
    }

    /**
     * Builds a reference for each output collected at the last visibility refresh, using the
     * header's label when the name setting has no text. Returns null rather than an empty list
     * when nothing is pending.
     */
    @Override
    public List getServices() {
        List pending = this.pendingOutputs;
        if (pending != null && pending.size() > 0) {
            List list = new ArrayList<>();

            for (int index = 0; index < this.pendingOutputs.size(); ++index) {
                OutputChannel output = (OutputChannel) this.pendingOutputs.get(index);
                if (output != null) {
                    boolean active = output == this.activeOutput;
                    int id = output.getId();
                    String name = ((TextSettingsItem) output.getSetting(1)).getText();
                    if (name == null) {
                        name = output.getSetting(0).getName();
                    }

                    list.add(new InputOption(id, name, active));
                }
            }

            return list;
        }
        return null;
    }

    public boolean isPageShortcuts() {
        return this.displayPage == 96;
    }

    /**
     * Storage request sub-type 3: the path and a zero byte, the offset as four bytes, then the
     * data. ByteBuffer's default order writes the offset big-endian, while replies are read
     * little-endian. Example: offset 5 writes {0,0,0,5}. Offsets beyond the int range are
     * truncated by the cast.
     */
    @Override
    public synchronized void writeFile(String path, long offset, byte[] data) {
        this.ethStatus = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            stream.write(3);
            stream.write(path.getBytes());
            stream.write(0);
            stream.write(ByteBuffer.allocate(4).putInt((int) offset).array());
            stream.write(data);
            this.sendCommand(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isPageTracker() {
        return this.displayPage == 0;
    }

    @Override
    public void setFlags(int room) {
        this.roomSetting.selectValue((byte) room);
    }

    /**
     * updateStep only moves forward in enum order, while lastUpdateStep always takes the latest
     * step. Example: moving from DOWNLOAD_DONE back to a lower step changes only lastUpdateStep.
     */
    @Override
    public synchronized void setCheckState(Device2.CheckState step) {
        if (this.updateStep.compareTo(step) < 0) {
            this.updateStep = step;
        }

        this.lastUpdateStep = step;
    }

    public boolean isTrackerSourceGps() {
        return this.trackerSource.getValue() == 1;
    }

    @Override
    public void setName(String name) {
        this.nickname.setText(name);
    }

    /**
     * In state 2 this depends on the power-off command setting holding code 1; state 1 always
     * counts, and state 0 never does.
     */
    @Override
    public boolean isOnlineNow() {
        int state = this.connectionState;
        if (state == 2) {
            return this.powerOffCommand.getValue() == 1;
        }
        return state == 1;
    }

    public boolean isReferenceIn() {
        return this.trackerSource.getValue() == 0;
    }

    @Override
    public void onUpdate() {
        // Sends command 3 with no payload; command 3 is also the number of the full status frame
        // that parseMessage decodes.
        this.sendCommand(3, null);
    }

    /**
     * Null until setFirmwareInfo supplies info with a file name.
     */
    @Override
    public synchronized String getArchiveLink(Device2.ServerKind kind) {
        Device2.FirmwareInfo info = this.firmwareInfo;
        if (info != null) {
            String file = info.fileName;
            if (file != null) {
                return (kind == Device2.ServerKind.TEST ? testBaseUrl : baseUrl).concat(file);
            }
        }
        return null;
    }

    public boolean isTrackerOn() {
        return this.trackerMode.getValue() == 1;
    }

    @Override
    public synchronized Device2.FileSnapshot getFileSnapshot() {
        Device2.FileSnapshot snapshot = new Device2.FileSnapshot();
        snapshot.status = this.sdStatus;
        snapshot.chunkSize = this.fileSize;
        snapshot.deviceVersion = this.recordFile;
        snapshot.uploadVersion = this.backupFile;
        snapshot.files = this.fileList;
        return snapshot;
    }

    /**
     * Advances the active output's level to whatever nextValue returns; nothing happens unless the
     * active output's header is checked and visible.
     */
    public void refreshOutputLevel() {
        if (!this.hasActiveOutput()) {
            return;
        }
        ChoiceSetting level = (ChoiceSetting) this.activeOutput.getSetting(2);
        level.chooseValue(level.nextValue());
    }

    @Override
    public int getState() {
        return this.connectionState;
    }

    /**
     * Sends command 24 with the output id as its only byte.
     */
    public void sendOutputCommand(OutputChannel output) {
        if (output != null) {
            this.sendCommand(24, new byte[]{(byte) output.getId()});
        }
    }

    /**
     * Synchronized so that concurrent callers get the same instance.
     */
    @Override
    public synchronized DelayedAction getTimer() {
        if (this.deviceInfo == null) {
            this.deviceInfo = new DelayedAction();
        }
        return this.deviceInfo;
    }

    /**
     * The first two key bytes form the command. For any command other than 80, the remaining key
     * bytes, such as an output id, come before the value; for example, editing output 3's waveform
     * sends command 27 with the payload {3, value}. Command 80 resends the whole network block
     * with the field named by the key replaced. Edits whose key is null send nothing.
     */
    @Override
    public void onValueChanged(Setting setting, byte[] key, byte[] value) {
        if (setting != null && key != null) {
            int command = Packet.bytesToUnsignedShort(key[0], key[1]);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            try {
                if (command != 80) {
                    stream.write(Arrays.copyOfRange(key, 2, key.length));
                    stream.write(value);
                    this.sendCommand(command, stream.toByteArray());
                } else {
                    // A four-byte key names the field by a short, a three-byte key by its unsigned
                    // third byte, and a shorter key uses -1, which replaces no field.
                    stream.write(this.buildSettingsBlock(0, key.length > 3 ? Packet.bytesToUnsignedShort(key[2], key[3])
                            : key.length > 2 ? Packet.unsignedByte(key[2]) : -1, value));
                    this.sendCommand(command, stream.toByteArray());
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

    public void sendOutputRef(InputOption option) {
        this.sendOutputCommand(this.findOutput(option));
    }

    public void refreshOutputWaveform() {
        if (!this.hasActiveOutput()) {
            return;
        }
        ChoiceSetting waveform = (ChoiceSetting) this.activeOutput.getSetting(3);
        waveform.chooseValue(waveform.nextValue());
    }

    /**
     * Holds up to five settings: slot 0 is the enable header (a BooleanSettingsItem), 1 the name,
     * 2 the level and 3 the waveform; slot 4 is left null by TrackerDevice. Slot 0 must be
     * non-null before isEnabled, setEnabled or setSectionEnabled is called.
     */
    public static class OutputChannel {
        public Setting[] settings = new Setting[5];
        public int id;

        public OutputChannel(int id) {
            this.id = id;
        }

        public Setting getSetting(int index) {
            if (index >= 0 && index <= 4) {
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

        /**
         * An output counts as enabled only when its header is checked and also visible.
         */
        public boolean isEnabled() {
            return this.isHeaderEnabled() && this.isHeaderVisible();
        }

        public boolean isHeaderEnabled() {
            return ((BooleanSettingsItem) this.settings[0]).isChecked();
        }

        public boolean isHeaderVisible() {
            return this.settings[0].isVisible();
        }

        public void setSetting(int index, Setting setting) {
            if (index >= 0 && index <= 4) {
                this.settings[index] = setting;
            }
        }

        /**
         * The sub-settings are shown only when the output is enabled and its header is visible, so
         * a hidden channel stays hidden after being switched on. The result is whether the checked
         * state flipped.
         */
        public boolean setEnabled(boolean enabled) {
            boolean wasEnabled = this.isHeaderEnabled();
            ((BooleanSettingsItem) this.settings[0]).setChecked(enabled);

            for (int index = 1; index < this.settings.length; ++index) {
                Setting setting = this.settings[index];
                if (setting != null) {
                    setting.setVisible(enabled && this.isHeaderVisible());
                }
            }

            return wasEnabled != enabled;
        }

        /**
         * Showing the section restores the header and shows the sub-settings only if the header is
         * checked; hiding it hides every setting, header included. The result is whether the
         * header's visibility changed.
         */
        public boolean setSectionEnabled(boolean visible) {
            boolean wasVisible = this.settings[0].isVisible();
            if (visible) {
                this.settings[0].setVisible(true);

                for (int index = 1; index < this.settings.length; ++index) {
                    Setting setting = this.settings[index];
                    if (setting != null) {
                        setting.setVisible(this.isHeaderEnabled());
                    }
                }
            } else {
                for (Setting setting : this.settings) {
                    if (setting != null) {
                        setting.setVisible(false);
                    }
                }
            }

            return wasVisible != visible;
        }

        /**
         * Widens a byte id to int, so negative bytes keep their negative value.
         */
        public OutputChannel(byte id) {
            this((int) id);
        }
    }
}
