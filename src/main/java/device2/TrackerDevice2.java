/*
 * Models one networked tracker unit as a set of UI setting objects that are kept in step with the
 * device over a numbered command protocol. Incoming packets enter parseMessage, which dispatches
 * on the command number to parsers that write into the settings and media status fields, and
 * returns a pair of a change bitmask and a delay. Settings edited locally call back
 * onValueChanged, which encodes a command and hands it through sendCommand to the DataListener set
 * by applyPacket. Command 0 must arrive first: it fixes the protocol value (258 or 259), which
 * selects the frame layouts that commands 2 and 3 are parsed with, and it opens the gate for every
 * other command. Replies to the file commands (88) fill status fields under the object's monitor,
 * and synchronized getters copy them out as snapshots.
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
import app.state.Device2.CheckState;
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

public class TrackerDevice2 implements Device2, Setting.ValueListener, app.state.Device2 {

    /**
     * Tag passed to Log.i when a status frame cannot be parsed.
     */
    public static final String LOG_TAG = "n.f0";

    /**
     * Base address for getLatestVersionLink and getArchiveLink when the server kind is not TEST.
     * TEST_BASE_URL is used for TEST.
     */
    public static String BASE_URL = "https://firmware.example/images/firmwares/t10/";
    public static String TEST_BASE_URL = BASE_URL + "test/";

    /**
     * getVersionFileName returns FIRMWARE_FILE and getFirmwareFolder returns FIRMWARE_PATTERN.
     */
    public static String FIRMWARE_FILE = "t100_latest.txt";
    public static String FIRMWARE_PATTERN = "t100_*.*";

    /**
     * Filled by subtype 1 replies to command 88 and read out together by getListResult.
     * versionFlags is read as an unsigned 16-bit value.
     */
    public int versionCode;
    public int versionFlags;
    public String versionText;

    /**
     * Filled by subtype 2 replies to command 88. mediaIndex is -1 while no reply has been parsed.
     */
    public int mediaIndex;
    public String mediaName;

    /**
     * Filled by subtype 3 replies to command 88 and read out by getWriteResult.
     */
    public int diskSize;
    public int diskFlags;
    public String diskLabel;

    /**
     * Little-endian float taken from bytes 12 to 15 of the command 0 payload that follows the
     * protocol number.
     */
    public float measuredValue;

    /**
     * recordText is filled by subtype 4 replies to command 88. Both fields are cleared when such a
     * reply arrives.
     */
    public String recordText;
    public String recordExtra;

    /**
     * 0 before the first command 0, 1 after it, and 2 after the first full frame (command 3)
     * parses. isActive accepts 1 or 2, while isReady accepts only 2.
     */
    public int connectState;
    /**
     * Integer.MIN_VALUE until the first command 0 is accepted. Bit 0 opens the gate for non-zero
     * commands. Bit 1 is set whenever a packet arrives with a patch value other than 32, and
     * isSlotFault reports it.
     */
    public int statusFlags;

    /**
     * -1 until a command 0 carries at least two payload bytes. Only 258 and 259 select a frame
     * layout. lastSequence is -1 until the first command 0 is accepted, and then holds its target
     * byte.
     */
    public int protocol;
    public int lastSequence;

    /**
     * Each MediaState is NO_RESPONSE while a reply is awaited. Each request method resets the
     * status matching its subtype before it sends.
     */
    public MediaState sourceStatus;
    public Version primaryLabel;
    public Version secondaryLabel;
    public long sourceSize;
    public List<String> tagList;
    public MediaState versionStatus;
    public MediaState sizeStatus;
    public MediaState mediaStatus;
    public MediaState recordStatus;

    public ToggleSetting trackerStateSetting;
    public ChoiceSetting trackerSourceSetting;
    public ValueSettingsItem referenceSourceSetting;
    public ChoiceSetting gpsPowerSetting;
    public ChoiceSetting displayModeSetting;
    public ChoiceSetting dimmedDisplaySetting;
    public ToggleSetting ledSetting;
    public ValueSettingsItem brightnessSetting;
    public SeekBarSettingsItem normalBrightnessSetting;
    public SeekBarSettingsItem dimmedBrightnessSetting;
    public SeekBarSettingsItem brightnessLevelSetting;
    public ColorSetting colorSetting;
    /**
     * Six shortcut choices, indexed 0 to 5. Each is bound to command 96, with its own index as the
     * second prefix byte.
     */
    public ChoiceSetting[] shortcutSettings;
    public ValueSettingsItem firmwareVersionSetting;
    public ToggleSetting updaterSetting;
    public ValueSettingsItem ethernetSlotSetting;
    public ValueSettingsItem gpsSlotSetting;
    /**
     * The ethernet and GPS slot settings in frame byte order, fed by checkSlotFlags.
     */
    public ValueSettingsItem[] slotSettings;
    public ValueSettingsItem macAddressSetting;
    public ValueSettingsItem ipAddressSetting;
    public ValueSettingsItem rolePresetSetting;
    public ChoiceSetting roomSetting;
    public ChoiceSetting wakeOnLanSetting;
    public ValueSettingsItem ipSettingsSetting;
    public TextSettingsItem nicknameSetting;
    public ChoiceSetting powerOffSetting;

    /**
     * Its fileName is appended to the base address by getArchiveLink.
     */
    public FirmwareInfo firmwareInfo;

    /**
     * Reset by queryVersion and exposed as the transferred count.
     */
    public int retryCount;
    /**
     * The write offset kept for the caller. Nothing in this class derives it.
     */
    public long elapsedTime;
    /**
     * isCheckDue compares lastUpdate with the current time, and setCheckDelay moves it into the
     * future. isVersionFileExpired does the same with deadlineTime. isStale measures from
     * lastHeartbeat.
     */
    public Date lastUpdate;
    public Date deadlineTime;
    public Date lastHeartbeat;

    public ProductModel deviceModel;
    /**
     * Set by onSignal and returned by getIndex.
     */
    public int pollCount;

    public boolean linked;
    public Parcelable savedParcelable;

    /**
     * Created on first use by getTimer.
     */
    public DelayedAction settingsStore;
    /**
     * Receives every outgoing command. It stays null until applyPacket, and sendCommand drops
     * commands while it is null.
     */
    public DataListener listener;

    /**
     * The slot the device reports as selected. It starts at placeholder slot 0 and is replaced by
     * applySlotBytes.
     */
    public DeviceSlot activeSlot;
    public DeviceSlot[] slots;

    /**
     * Enabled DeviceSlot objects, rebuilt by parseMessage when a ready device reports a status
     * with bits 0 and 1 set. getServices reads it.
     */
    public List pendingSlots;

    /**
     * Both start at IDLE. setCheckState only moves updateState to states declared later in
     * CheckState, while lastUpdateState takes any state it is given.
     */
    public CheckState lastUpdateState;
    public CheckState updateState = lastUpdateState = CheckState.IDLE;

    public FirmwareState firmwareState = FirmwareState.FW_SM_IDLE;

    /**
     * The 0x60 bits of the tracker byte in command 0. 0x60 reads as on, 0x40 as dimmed and 0x00 as
     * off. The starting value 0x20 matches none of the three.
     */
    public int powerMode;
    /**
     * Follows the 0x80 bit of the same tracker byte. It starts true.
     */
    public boolean outputEnabled;

    /**
     * Groups the settings of one output by tag: 0 is the header toggle, 1 the name, 2 the level
     * and 3 the waveform. items[0] must be a non-null BooleanSettingsItem, because the enable and
     * visibility checks cast it without a null check.
     */
    public static class DeviceSlot {
        public Setting[] items = new Setting[5];
        public int index;

        public DeviceSlot(int index) {
            this.index = index;
        }

        public DeviceSlot(byte index) {
            this((int) index);
        }

        /**
         * Tags outside 0..4 return null instead of throwing, so callers only need a null check.
         */
        public Setting getItem(int tag) {
            if (tag < 0 || tag > 4) {
                return null;
            }
            return items[tag];
        }

        public Setting[] getItems() {
            return items;
        }

        public int getIndex() {
            return index;
        }

        /**
         * A slot counts as enabled only when its header is both checked and visible. This keeps a
         * hidden slot out of collectActiveSlots.
         */
        public boolean isEnabled() {
            return isHeaderEnabled() && isHeaderVisible();
        }

        public boolean isHeaderEnabled() {
            return ((BooleanSettingsItem) items[0]).isChecked();
        }

        public boolean isHeaderVisible() {
            return items[0].isVisible();
        }

        public void setItem(int tag, Setting item) {
            if (tag < 0 || tag > 4) {
                return;
            }
            items[tag] = item;
        }

        /**
         * Sets the header's check state. Children are shown only when enabling and the header
         * itself is visible, so a hidden slot never exposes its children. Returns true when the
         * checked state flipped. For example, a checked header given false hides its children and
         * returns true.
         */
        public boolean updateEnabled(boolean enabled) {
            boolean changed;
            // Records the checked state before the change, so the return value can compare it with
            // the new state.
            changed = isHeaderEnabled();
            ((BooleanSettingsItem)items[0]).setChecked(enabled);
            for (int i = 1; i < items.length; i++) {
                Setting item = items[i];
                if (item == null) {
                    continue;
                }
                item.setVisible(enabled && isHeaderVisible());
            }
            return changed != enabled;
        }

        /**
         * Showing the header brings each child back to match the header's checked state. Hiding
         * removes the header and every child. Returns whether the header's visibility changed.
         */
        public boolean updateVisible(boolean visible) {
            boolean changed;
            changed = items[0].isVisible();
            if (visible) {
                items[0].setVisible(true);
                for (int i = 1; i < items.length; i++) {
                    Setting item = items[i];
                    if (item == null) {
                        continue;
                    }
                    item.setVisible(isHeaderEnabled());
                }
            } else {
                for (int i = 0; i < items.length; i++) {
                    Setting item = items[i];
                    if (item == null) {
                        continue;
                    }
                    item.setVisible(false);
                }
            }
            return changed != visible;
        }
    }

    /**
     * address becomes the MAC value that getIdentifier, equals and hashCode rely on. The
     * constructor builds every setting with its default and registers this object as listener on
     * each setting that should send commands.
     */
    public TrackerDevice2(String address) {
        sourceStatus = MediaState.NO_RESPONSE;
        versionStatus = MediaState.NO_RESPONSE;
        elapsedTime = 0;
        sourceSize = 0;
        sizeStatus = MediaState.NO_RESPONSE;
        mediaStatus = MediaState.NO_RESPONSE;
        recordStatus = MediaState.NO_RESPONSE;
        listener = null;

        // Fixed to T10 here. equals and hashCode include it.
        deviceModel = ProductModel.T10;

        protocol = -1;
        lastSequence = -1;

        linked = false;
        lastHeartbeat = new Date();
        pollCount = 0;
        connectState = 0;
        // MIN_VALUE marks "no command 0 seen", so parseMessage drops all other commands until one
        // arrives.
        statusFlags = Integer.MIN_VALUE;

        // resetState(true) also sets deadlineTime, so the time checks never see a null date.
        resetState(true);
        // Seven entries: slot 0 stands for "no output", and slots 1 to 6 match the output indices
        // 1 to 6 used on the wire.
        slots = new DeviceSlot[6 + 1];

        // Each option pairs a display value with the byte sent and received for it.
        final ArrayList<Pair<String, Byte>> waveform = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("Square", (byte) 0x00));
                add(new Pair<String, Byte>("Sine", (byte) 0x01));
            }
        };

        final ArrayList<Pair<String, Byte>> levels = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("Low", (byte) 0x00));
                add(new Pair<String, Byte>("High", (byte) 0x01));
            }
        };

        // One option list is shared by every slot header.
        final ArrayList<Pair<Byte, Boolean>> namedStates = new ArrayList<Pair<Byte, Boolean>>() {
            {
                add(new Pair<Byte, Boolean>((byte) 0x00, false));
                add(new Pair<Byte, Boolean>((byte) 0x01, true));
            }
        };

        // slot 0 is the placeholder for "no output selected"
        slots[0] = new DeviceSlot((byte) 0);
        // Slot 0 has only a header. Every code path that reads items 1 to 4 of a slot must
        // tolerate null.
        slots[0].setItem(0, new BooleanSettingsItem(false, "...", Setting.Packet.encodeShortByte(25, (byte) 0), namedStates, true));
        slots[0].setItem(1, null);
        slots[0].setItem(3, null);
        slots[0].setItem(2, null);
        slots[0].setItem(4, null);

        // Every output slot uses the same commands: 25 for the header, 29 for the name, 27 for the
        // waveform and 26 for the level, each followed by the slot index byte. Tag 2 holds the
        // level and tag 3 the waveform, and checkLevelValue and checkModeValue depend on that
        // mapping.
        slots[1] = new DeviceSlot((byte) 1);
        slots[1].setItem(0, new BooleanSettingsItem(true, "BNC 1", Setting.Packet.encodeShortByte(25, (byte) 1), namedStates, true));
        // The name starts equal to the header label, and the rename text is limited by the 13
        // passed here. Thirteen bytes is also the size of each name field in applyOutputBytes.
        slots[1].setItem(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(29, (byte) 1), "Output rename", 13, true, "BNC 1"));
        slots[1].setItem(3, new ChoiceSetting(true, "\t\tWaveform", Setting.Packet.encodeShortByte(27, (byte) 1), waveform, (byte) 1));
        slots[1].setItem(2, new ChoiceSetting(true, "\t\tLevel", Setting.Packet.encodeShortByte(26, (byte) 1), levels, (byte) 0));

        slots[2] = new DeviceSlot((byte) 2);
        slots[2].setItem(0, new BooleanSettingsItem(true, "BNC 2", Setting.Packet.encodeShortByte(25, (byte) 2), namedStates, true));
        slots[2].setItem(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(29, (byte) 2), "Output rename", 13, true, "BNC 2"));
        slots[2].setItem(3, new ChoiceSetting(true, "\t\tWaveform", Setting.Packet.encodeShortByte(27, (byte) 2), waveform, (byte) 1));
        slots[2].setItem(2, new ChoiceSetting(true, "\t\tLevel", Setting.Packet.encodeShortByte(26, (byte) 2), levels, (byte) 0));

        slots[3] = new DeviceSlot((byte) 3);
        slots[3].setItem(0, new BooleanSettingsItem(true, "BNC 3", Setting.Packet.encodeShortByte(25, (byte) 3), namedStates, true));
        slots[3].setItem(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(29, (byte) 3), "Output rename", 13, true, "BNC 3"));
        slots[3].setItem(3, new ChoiceSetting(true, "\t\tWaveform", Setting.Packet.encodeShortByte(27, (byte) 3), waveform, (byte) 1));
        slots[3].setItem(2, new ChoiceSetting(true, "\t\tLevel", Setting.Packet.encodeShortByte(26, (byte) 3), levels, (byte) 0));

        slots[4] = new DeviceSlot((byte) 4);
        slots[4].setItem(0, new BooleanSettingsItem(true, "BNC 4", Setting.Packet.encodeShortByte(25, (byte) 4), namedStates, true));
        slots[4].setItem(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(29, (byte) 4), "Output rename", 13, true, "BNC 4"));
        slots[4].setItem(3, new ChoiceSetting(true, "\t\tWaveform", Setting.Packet.encodeShortByte(27, (byte) 4), waveform, (byte) 1));
        slots[4].setItem(2, new ChoiceSetting(true, "\t\tLevel", Setting.Packet.encodeShortByte(26, (byte) 4), levels, (byte) 0));

        slots[5] = new DeviceSlot((byte) 5);
        slots[5].setItem(0, new BooleanSettingsItem(true, "BNC 5", Setting.Packet.encodeShortByte(25, (byte) 5), namedStates, true));
        slots[5].setItem(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(29, (byte) 5), "Output rename", 13, true, "BNC 5"));
        slots[5].setItem(3, new ChoiceSetting(true, "\t\tWaveform", Setting.Packet.encodeShortByte(27, (byte) 5), waveform, (byte) 1));
        slots[5].setItem(2, new ChoiceSetting(true, "\t\tLevel", Setting.Packet.encodeShortByte(26, (byte) 5), levels, (byte) 0));

        slots[6] = new DeviceSlot((byte) 6);
        slots[6].setItem(0, new BooleanSettingsItem(true, "BNC 6", Setting.Packet.encodeShortByte(25, (byte) 6), namedStates, true));
        slots[6].setItem(1, new TextSettingsItem(true, "\t\tName", Setting.Packet.encodeShortByte(29, (byte) 6), "Output rename", 13, true, "BNC 6"));
        slots[6].setItem(3, new ChoiceSetting(true, "\t\tWaveform", Setting.Packet.encodeShortByte(27, (byte) 6), waveform, (byte) 1));
        slots[6].setItem(2, new ChoiceSetting(true, "\t\tLevel", Setting.Packet.encodeShortByte(26, (byte) 6), levels, (byte) 0));

        // Registers this object on every non-null slot setting, so user edits to any output reach
        // onValueChanged.
        for (DeviceSlot slot : slots) {
            if (slot == null) {
                continue;
            }

            Setting[] items = slot.getItems();
            if (items == null) {
                continue;
            }

            for (Setting setting : items) {
                if (setting == null) {
                    continue;
                }

                setting.setListener(this);
            }
        }
        // Starts on placeholder slot 0 until the device reports a selected slot.
        activeSlot = slots[0];

        final ArrayList<Pair<Boolean, Byte>> onOff = new ArrayList<Pair<Boolean, Byte>>() {
            {
                add(new Pair<Boolean, Byte>(false, (byte) 0x00));
                add(new Pair<Boolean, Byte>(true, (byte) 0x01));
            }
        };

        // Command 32 with a single byte: 0 for off, 1 for on. checkTrackerState reads the low four
        // bits of the command 0 tracker byte into this setting.
        trackerStateSetting = new ToggleSetting(true, "Tracker state", Setting.Packet.encodeShort(32), onOff, (byte) 0);
        trackerStateSetting.setListener(this);

        final ArrayList<Pair<String, Byte>> trackerSources = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("Reference in", (byte) 0x00));
                add(new Pair<String, Byte>("GPS", (byte) 0x01));
            }
        };

        // Command 33. isGpsSource and isReferenceSource read this setting, and
        // checkReferenceSource updates it from byte 11 of the command 0 payload.
        trackerSourceSetting = new ChoiceSetting(true, "Tracker source", Setting.Packet.encodeShort(33), trackerSources, (byte) 0);
        trackerSourceSetting.setListener(this);

        final ArrayList<Pair<Object, Byte>> referenceSourceOptions = new ArrayList<Pair<Object, Byte>>() {
            {
                add(new Pair<Object, Byte>("Reference in", (byte) 0x00));
            }
        };

        // Shown instead of trackerSourceSetting when no GPS slot is installed. It gets no listener
        // and has a zero prefix, so it never sends anything.
        referenceSourceSetting = new ValueSettingsItem(true, "Tracker source", 0x00, referenceSourceOptions,(byte) 0);

        final ArrayList<Pair<String, Byte>> gpsOptions = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("Automatic", (byte) 0x00));
                add(new Pair<String, Byte>("Always on", (byte) 0x01));
            }
        };

        // refreshSettings shows this only while the GPS slot is installed.
        gpsPowerSetting = new ChoiceSetting(true, "GPS power", Setting.Packet.encodeShort(34), gpsOptions, (byte) 0);
        gpsPowerSetting.setListener(this);

        final ArrayList<Pair<String, Byte>> t50Displays = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("Off", (byte) 0x02));
                add(new Pair<String, Byte>("Status", (byte) 0x03));
            }
        };

        // Two display settings share command 64 with different option lists. checkDisplayMode
        // writes to dimmedDisplaySetting under protocol 258 and to this one otherwise, and
        // buildSettingGroups shows the matching setting.
        displayModeSetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), t50Displays, (byte) 0x03);
        displayModeSetting.setListener(this);

        final ArrayList<Pair<String, Byte>> t10Displays = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("Off", (byte) 0x01));
                add(new Pair<String, Byte>("Dim", (byte) 0x02));
                add(new Pair<String, Byte>("Status", (byte) 0x03));
            }
        };

        dimmedDisplaySetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), t10Displays, (byte) 0x02);
        dimmedDisplaySetting.setListener(this);

        // the LED value is inverted: 0 means on
        final ArrayList<Pair<Boolean, Byte>> ledStates = new ArrayList<Pair<Boolean, Byte>>() {
            {
                add(new Pair<Boolean, Byte>(true, (byte) 0x00));
                add(new Pair<Boolean, Byte>(false, (byte) 0x01));
            }
        };

        // Command 65. checkLedOn maps the received byte back through the inverted list above.
        ledSetting = new ToggleSetting(true, "LED on/off", Setting.Packet.encodeShort(65), ledStates, (byte) 0);
        ledSetting.setListener(this);

        final FormulaLabeler valueFormula = new FormulaLabeler("%.0f%%", new float[] { 0, 10, });
        brightnessSetting = new ValueSettingsItem(true, "Brightness");
        // Three seek bars share command 66. The second prefix byte (0, 3 or 4) is the type that
        // checkBrightness switches on. Normal and dimmed start with the range that checkBrightness
        // later resets from the frame.
        normalBrightnessSetting = new SeekBarSettingsItem("\t\tNormal", valueFormula, Setting.Packet.encodeShortByte(66, (byte) 3), 0x01, 0x0A, 10, 10);
        normalBrightnessSetting.setListener(this);

        dimmedBrightnessSetting = new SeekBarSettingsItem("\t\tDimmed", valueFormula, Setting.Packet.encodeShortByte(66, (byte) 4), 0x01, 0x0A, 10, 10);
        dimmedBrightnessSetting.setListener(this);

        brightnessLevelSetting = new SeekBarSettingsItem("Brightness", valueFormula, Setting.Packet.encodeShortByte(66, (byte) 0), 0x01, 0x0A, 10, 10);
        brightnessLevelSetting.setListener(this);

        final ArrayList<Pair<Integer, Byte>> colors = new ArrayList<Pair<Integer, Byte>>() {
            {
                add(new Pair<Integer, Byte>(Color.RED, (byte) 0));
                add(new Pair<Integer, Byte>(Color.GREEN, (byte) 1));
                add(new Pair<Integer, Byte>(Color.BLUE, (byte) 2));
                add(new Pair<Integer, Byte>(Color.WHITE, (byte) 3));
                add(new Pair<Integer, Byte>(Color.YELLOW, (byte) 4));
                add(new Pair<Integer, Byte>(Color.MAGENTA, (byte) 5));
                add(new Pair<Integer, Byte>(Color.CYAN, (byte) 6));
                add(new Pair<Integer, Byte>(Color.TRANSPARENT, (byte) 7));
            }
        };

        // Command 67 with type 0. checkOutputBytes hands received color bytes to updateFrom only
        // for type 0.
        colorSetting = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte) 0), colors, new byte[] { 0, 10 }, new byte[] { 2, 0, 0, 10 });
        colorSetting.setListener(this);

        // This first list has no Brightness entry (byte 5). applyFirmwareOptions(2) rebuilds the
        // list and adds it when the protocol is 258 or lower.
        final ArrayList<Pair<String, Byte>> shortcutTypes = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("None", (byte) 0));
                add(new Pair<String, Byte>("Output waveform", (byte) 1));
                add(new Pair<String, Byte>("Output level", (byte) 2));
                add(new Pair<String, Byte>("Display mode", (byte) 3));
                add(new Pair<String, Byte>("LED on/off", (byte) 4));
                add(new Pair<String, Byte>("Color", (byte) 6));
            }
        };

        // i runs 0 to 5, so each shortcut's prefix carries its own index. updateShortcut uses the
        // same index range.
        shortcutSettings = new ChoiceSetting[6];
        for (byte i = 0; i <= 5; i++) {
            String title = String.format(Locale.US, "Shortcut %d", (i + 1));
            shortcutSettings[i] = new ChoiceSetting(true, title, Setting.Packet.encodeShortByte(96, i), shortcutTypes, (byte) 0);
            shortcutSettings[i].setListener(this);
        }

        final ArrayList<Pair<Object, Byte>> firmwareVersion = new ArrayList<Pair<Object, Byte>>() {
            {
                add(new Pair<Object, Byte>(null, (byte) 0));
            }
        };

        // Holds one pair whose object is null until updateFirmwareVersion replaces the list with
        // the reported version as an Integer. Readers cast getSelectedObject to Integer after a
        // null check.
        firmwareVersionSetting = new ValueSettingsItem(true, "Firmware version", 0x00, firmwareVersion, (byte) 0);

        final ArrayList<Pair<Object, Byte>> updaterEnabled = new ArrayList<Pair<Object, Byte>>() {
            {
                add(new Pair<Object, Byte>(true, (byte) 1));
                add(new Pair<Object, Byte>(false, (byte) 0));
            }
        };

        // Command 65535 with subtype 0x10. setUpgraderEnabled selects 1 or 0 on it, and
        // isUpgraderEnabled reads it back.
        updaterSetting = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte) 0x10), updaterEnabled, (byte) 1);
        updaterSetting.setListener(this);

        final ArrayList<Pair<String, Byte>> t50EthernetSlots = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("None", (byte) 0x00));
                add(new Pair<String, Byte>("Control", (byte) 0x01));
            }
        };

        // Set from frame byte 6 by checkSlotFlags. Its value 1 turns on the IP settings row and
        // the "Yes" wake-on-LAN option.
        ethernetSlotSetting = new ValueSettingsItem(true, "Slot ethernet", 0x00, t50EthernetSlots, (byte) 0);

        final ArrayList<Pair<String, Byte>> t50GpsSlots = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("None", (byte) 0x00));
                add(new Pair<String, Byte>("GPS", (byte) 0x02));
            }
        };

        // Set from frame byte 7. A value of 2 makes isGpsSlot true, which shows GPS power and
        // trackerSourceSetting.
        gpsSlotSetting = new ValueSettingsItem(true, "Slot GPS", 0x00, t50GpsSlots, (byte) 0);

        // Order matches frame bytes 6 and 7.
        slotSettings = new ValueSettingsItem[] {
                ethernetSlotSetting,
                gpsSlotSetting,
        };

        final ArrayList<Pair<Object, Byte>> t50MacAddress = new ArrayList<Pair<Object, Byte>>() {
            {
                add(new Pair<Object, Byte>(address, (byte) 0));
            }
        };

        // The only option holds the constructor's address string, which getIdentifier returns.
        macAddressSetting = new ValueSettingsItem(true, "MAC address", 0x00, t50MacAddress, (byte) 0);

        final ArrayList<Pair<Object, Byte>> t50IpAddress = new ArrayList<Pair<Object, Byte>>() {
            {
                // The loopback address keeps getInetAddress non-null until the first command 0
                // replaces it through setAddress. setAddress calls equals on this value.
                add(new Pair<Object, Byte>(InetAddress.getLoopbackAddress(), (byte) 0));
            }
        };

        ipAddressSetting = new ValueSettingsItem(true, "IP address", 0x00, t50IpAddress, (byte) 0);

        final ArrayList<Pair<Object, Byte>> rolePresets = new ArrayList<Pair<Object, Byte>>() {
            {
                add(new Pair<Object, Byte>("Online", (byte) 3));
            }
        };

        // Set from frame bytes by checkRolePreset. It has no listener, so it sends nothing on its
        // own, but buildConfigBytes copies its value into every command 80 block.
        rolePresetSetting = new ValueSettingsItem(true, "Role preset", 0x00, rolePresets, (byte) 3);

        final ArrayList<Pair<String, Byte>> t50Rooms = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("1", (byte) 0x00));
                add(new Pair<String, Byte>("2", (byte) 0x01));
                add(new Pair<String, Byte>("3", (byte) 0x02));
                add(new Pair<String, Byte>("4", (byte) 0x03));
                add(new Pair<String, Byte>("5", (byte) 0x04));
                add(new Pair<String, Byte>("6", (byte) 0x05));
                add(new Pair<String, Byte>("7", (byte) 0x06));
            }
        };

        // Command 80 carries the network block. The second prefix byte (0 here, 5, 6 and 7 below)
        // tells buildConfigBytes which field the edited value replaces.
        roomSetting = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte) 0), t50Rooms, (byte) 0x00);
        roomSetting.setListener(this);

        final ArrayList<Pair<String, Byte>> wakeLan = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("No", (byte) 0));
                add(new Pair<String, Byte>("If Power-over-Ethernet", (byte) 1));
                add(new Pair<String, Byte>("Yes", (byte) 2));
            }
        };

        wakeOnLanSetting = new ChoiceSetting(true, "Wake-on-Lan", Setting.Packet.encodeShortByte(80, (byte) 5), wakeLan, (byte) 1);
        wakeOnLanSetting.setListener(this);

        final ArrayList<Pair<String, Byte>> ipSettingsType = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("DHCP (Auto)", (byte) 0));
                add(new Pair<String, Byte>("Direct-Link", (byte) 1));
                add(new Pair<String, Byte>("Manual", (byte) 2));
            }
        };

        // Filled from frame bytes and copied into command 80 blocks as field 4.
        ipSettingsSetting = new ValueSettingsItem(true, "IP settings", 0x00, ipSettingsType, (byte) 0);

        // Default name T10, which updateNickname and buildConfigBytes also fall back to. Field 6
        // of the command 80 block.
        nicknameSetting = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13, true, "T10");
        nicknameSetting.setListener(this);

        final ArrayList<Pair<String, Byte>> powerModes = new ArrayList<Pair<String, Byte>>() {
            {
                add(new Pair<String, Byte>("No", (byte) 0x00));
                add(new Pair<String, Byte>("Yes", (byte) 0x01));
            }
        };

        // isOnlineNow treats a ready device as online only while this holds 1.
        powerOffSetting = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte) 7), powerModes, (byte) 0x01);
        powerOffSetting.setListener(this);

        // Starting values for the fields that parseShortcutFrame later overwrites from the tracker
        // byte and the float.
        outputEnabled = true;
        powerMode = 0x20;
        measuredValue = 0.0f;
        pendingSlots = new ArrayList();
    }

    //----------------------------------------------------------------------------------------------

    public static int getProtocol(TrackerDevice2 tracker) {
        // Static accessor that lets the anonymous list initializers in applyFirmwareOptions read
        // the protocol of the enclosing object.
        return tracker.protocol;
    }

    /**
     * Static bridge that lets the wake-on-LAN list initializer call the private
     * matchesEthernetSlot.
     */
    public static boolean matchesEthernetSlotOf(TrackerDevice2 tracker, byte value) {
        return tracker.matchesEthernetSlot(value);
    }

    //----------------------------------------------------------------------------------------------

    private void sendCommand(int command, byte[] values) {
        // Commands are dropped without error until applyPacket has set a listener.
        if (listener != null) {
            listener.onData(2, this, command, values);
        }
    }

    /**
     * Byte 0 updates the ethernet slot and byte 1 the GPS slot. A shorter array updates only the
     * bytes it has. Returns true if either value changed.
     */
    private boolean checkSlotFlags(byte[] values) {
        boolean result = false;
        if (values.length > 0) {
            result |= ethernetSlotSetting.setValue(values[0]);
        }
        if (values.length > 1) {
            result |= gpsSlotSetting.setValue(values[1]);
        }
        return result;
    }

    /**
     * type picks the seek bar: 0 for the level, 3 for normal and 4 for dimmed. Any other type
     * returns false. A positive all resets the range to 1..all before the value is applied.
     * Callers pass -1 to keep the range, and so does any received byte of 0x80 or above, since it
     * reads as negative. For example, all=10 and value=7 give a 1..10 range set to 7.
     */
    private boolean checkBrightness(byte type, int value, int all) {
        switch (type) {
            case 0: {
                return brightnessLevelSetting.setValue(value);
            }
            case 3: {
                if (all >= 1) {
                    normalBrightnessSetting.setRange(1, all, all);
                }
                return normalBrightnessSetting.setValue(value);
            }
            case 4: {
                if (all >= 1) {
                    dimmedBrightnessSetting.setRange(1, all, all);
                }
                return dimmedBrightnessSetting.setValue(value);
            }
        }
        return false;
    }

    /**
     * Byte 4, when present, is a brightness value for the given type, with the range left
     * unchanged. Only type 0 also passes the whole array to the color setting, so types 3 and 4
     * never touch the color.
     */
    private boolean checkOutputBytes(byte type, byte[] values) {
        boolean result = false;

        if (values.length > 4) {
            result |= checkBrightness(type, values[4], -1);
        }

        if (type != 0) {
            return result;
        }
        result |= colorSetting.updateFrom(Arrays.copyOfRange(values, 0, values.length));

        return result;
    }

    /**
     * Returns Integer.MIN_VALUE when the payload is shorter than two bytes or no layout is known
     * yet. parseMessage logs that case and turns it into a zero status.
     */
    private int parseFrame(byte[] values) {
        if ((values != null ? values.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }

        // the layout follows the protocol the device announced earlier
        switch (protocol) {
            case 258: {
                return parseFrame50(values);
            }
            case 259: {
                return parseFrame51(values);
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Protocol 258 full frame of exactly 150 bytes. Bytes 0-1 are the firmware version, 2-5 are
     * not read, 6-7 hold slot flags, 8-109 six outputs, 110 GPS power, 111 display, 112 LED,
     * 113-117 the color block (117 is the brightness level), 118-123 shortcuts, 124-127 role, IP
     * settings, wake-on-LAN and power off, 128-140 the nickname, and 141-149 reserved.
     */
    private int parseFrame50(byte[] values) {
        if ((values != null ? values.length : 0) != 150) {
            return Integer.MIN_VALUE;
        }
        int result = (updateFirmwareVersion(Packet.bytesToUnsignedShort(values[0], values[1])) ? 1 : 0);
        if (checkSlotFlags(Arrays.copyOfRange(values, 6, 8))) {
            // A change in installed slots rebuilds the shortcut and wake-on-LAN option lists
            // before the frame's shortcut and wake-on-LAN bytes are applied further down, so those
            // bytes are checked against the new lists.
            applyFirmwareOptions(2);
            // This assigns rather than ORs, replacing any earlier bits. 1671 includes bits 0, 1
            // and 2, so parseMessage's refresh check (status & 3) still passes.
            result = 1671;
        }

        if (applyOutputBytes(Arrays.copyOfRange(values, 8, 110))) {
           result |= 7;
        }
        if (checkGpsPower(values[110])) {
            result |= 1;
        }
        result |= checkDisplayMode(values[111]);
        if (checkLedOn(values[112])) {
            result |= 1;
        }
        if (checkOutputBytes((byte) 0, Arrays.copyOfRange(values, 113, 118))) {
            result |= 1;
        }

        if (updateShortcuts(Arrays.copyOfRange(values, 118, 124))) {
            result |= 3;
        }

        if (checkRolePreset(values[124])) {
            result |= 5;
        }

        if (checkIpSettings(values[125])) {
            result |= 5;
        }
        if (checkWakeOnLan(values[126])) {
            result |= 5;
        }

        if (checkPowerOffCommand(values[127])) {
            result |= 5;
        }

        if (updateNickname(Arrays.copyOfRange(values, 128, 141))) {
            result |= 0x15;
        }

        if (checkReservedFlag(0, values[141])) {
            result |= 0xd;
        }
        if (checkReserved(0, Arrays.copyOfRange(values, 142, 150))) {
            result |= 0xd;
        }

        return result;
    }

    /**
     * Protocol 259 frame of exactly 154 bytes. It matches the 258 layout up to byte 117, then
     * inserts two (all, value) brightness pairs at 118-121, shifting every later field by four
     * bytes.
     */
    private int parseFrame51(byte[] values) {
        if ((values != null ? values.length : 0) != 154) {
            return Integer.MIN_VALUE;
        }

        int result = (updateFirmwareVersion(Packet.bytesToUnsignedShort(values[0], values[1])) ? 1 : 0);

        if (checkSlotFlags(Arrays.copyOfRange(values, 6, 8))) {
            applyFirmwareOptions(2);
            result = 1671;
        }
        if (applyOutputBytes(Arrays.copyOfRange(values, 8, 110))) {
           result |= 7;
        }

        if (checkGpsPower(values[110])) {
            result |= 1;
        }

        result |= checkDisplayMode(values[111]);

        if (checkLedOn(values[112])) {
            result |= 1;
        }

        if (checkOutputBytes((byte) 0, Arrays.copyOfRange(values, 113, 118))) {
            result |= 1;
        }
        // The range byte comes before the value byte. For example, bytes 118=10 and 119=4 set the
        // normal seek bar to 4 of 1..10.
        if (checkBrightness((byte) 3, values[119] /*value*/, values[118] /*all*/)) {
            result |= 1;
        }
        if (checkBrightness((byte) 4, values[121] /*value*/, values[120] /*all*/)) {
            result |= 1;
        }

        if (updateShortcuts(Arrays.copyOfRange(values, 122, 128))) {
            result |= 3;
        }

        if (checkRolePreset(values[128])) {
            result |= 5;
        }
        if (checkIpSettings(values[129])) {
            result |= 5;
        }

        if (checkWakeOnLan(values[130])) {
            result |= 5;
        }

        if (checkPowerOffCommand(values[131])) {
            result |= 5;
        }

        if (updateNickname(Arrays.copyOfRange(values, 132, 145))) {
            result |= 0x15;
        }

        if (checkReservedFlag(0, values[145])) {
            result |= 0xd;
        }
        if (checkReserved(0, Arrays.copyOfRange(values, 146, 154))) {
            result |= 0xd;
        }
        return result;
    }

    /**
     * Same dispatch as parseFrame, for the shorter layout received as command 2.
     */
    private int parseShortFrame(byte[] values) {
        if ((values != null ? values.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }

        switch (protocol) {
            case 258: {
                return parseShortFrame50(values);
            }
            case 259: {
                return parseShortFrame51(values);
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Protocol 258 short frame of exactly 53 bytes: 0-1 version, 2-25 six 4-byte outputs, 26 GPS
     * power, 27 display, 28 LED, 29-33 color block, 34-39 shortcuts, 40-43 role, IP settings,
     * wake-on-LAN and power off, 44-52 reserved. It carries no slot names, nickname or slot flags.
     */
    private int parseShortFrame50(byte[] values) {
        if ((values != null ? values.length : 0) != 53) {
            return Integer.MIN_VALUE;
        }

        int result = (updateFirmwareVersion(Packet.bytesToUnsignedShort(values[0], values[1])) ? 1 : 0);

        if (applyShortOutputs(Arrays.copyOfRange(values, 2, 26))) {
            // This assigns 7, replacing the version bit, which 7 already includes.
            result = 7;
        }

        if (checkGpsPower(values[26])) {
            result |= 1;
        }

        result |= checkDisplayMode(values[27]);

        if (checkLedOn(values[28])) {
            result |= 1;
        }

        if (checkOutputBytes((byte) 0, Arrays.copyOfRange(values, 29, 34))) {
            result |= 1;
        }

        if (updateShortcuts(Arrays.copyOfRange(values, 34, 40))) {
            result |= 3;
        }

        if (checkRolePreset(values[40])) {
            result |= 5;
        }
        if (checkIpSettings(values[41])) {
            result |= 5;
        }
        if (checkWakeOnLan(values[42])) {
            result |= 5;
        }
        if (checkPowerOffCommand(values[43])) {
            result |= 5;
        }
        if (checkReservedFlag(0, values[44])) {
            result |= 0xd;
        }
        if (checkReserved(0, Arrays.copyOfRange(values, 45, 53))) {
            result |= 0xd;
        }
        return result;
    }

    /**
     * Protocol 259 short frame of exactly 57 bytes. Brightness pairs sit at 34-37, and each later
     * field moves four bytes on from the 258 short layout.
     */
    private int parseShortFrame51(byte[] values) {
        if ((values != null ? values.length : 0) != 57) {
            return Integer.MIN_VALUE;
        }

        int result = (updateFirmwareVersion(Packet.bytesToUnsignedShort(values[0], values[1])) ? 1 : 0);

        if (applyShortOutputs(Arrays.copyOfRange(values, 2, 26))) {
            result = 7;
        }

        if (checkGpsPower(values[26])) {
            result |= 1;
        }

        result |= checkDisplayMode(values[27]);

        if (checkLedOn(values[28])) {
            result |= 1;
        }

        if (checkOutputBytes((byte) 0, Arrays.copyOfRange(values, 29, 34))) {
            result |= 1;
        }

        if (checkBrightness((byte) 3, values[35] /*value*/, values[34] /*all*/)) {
            result |= 1;
        }
        if (checkBrightness((byte) 4, values[37] /*value*/, values[36] /*all*/)) {
            result |= 1;
        }

        if (updateShortcuts(Arrays.copyOfRange(values, 38, 44))) {
            result |= 3;
        }
        if (checkRolePreset(values[44])) {
            result |= 5;
        }

        if (checkIpSettings(values[45])) {
            result |= 5;
        }
        if (checkWakeOnLan(values[46])) {
            result |= 5;
        }
        if (checkPowerOffCommand(values[47])) {
            result |= 5;
        }
        if (checkReservedFlag(0, values[48])) {
            result |= 0xd;
        }
        if (checkReserved(0, Arrays.copyOfRange(values, 49, 57))) {
            result |= 0xd;
        }
        return result;
    }

    /**
     * Returns 1 or 0 rather than a boolean, so callers can OR it straight into a status mask.
     */
    private int checkDisplayMode(byte value) {
        boolean changed;
        if (protocol == 258) {
            changed = dimmedDisplaySetting.selectValue(value);
        } else {
            changed = displayModeSetting.selectValue(value);
        }
        return (changed ? 1 : 0);
    }

    /**
     * Values outside 0..0xFFFF are ignored. An unchanged version returns false and keeps the list.
     * Otherwise the single-entry list is replaced, so getSelectedObject yields the new Integer.
     */
    private boolean updateFirmwareVersion(int value) {
        if (value < 0 || value > 0xFFFF) {
            return false;
        }
        if (firmwareVersionSetting.getSelectedObject() != null && ((Integer) firmwareVersionSetting.getSelectedObject()) == value) {
            return false;
        }
        List values = new ArrayList();
        values.add(new Pair(value, (byte) 0));

        firmwareVersionSetting.setValues(values);
        return true;
    }

    private boolean checkLedOn(byte value) {
        return ledSetting.selectValue(value);
    }

    private boolean checkReserved(int id, byte[] values) {
        return false;
    }

    /**
     * setValue on the value item, unlike the choice settings, which use selectValue.
     */
    private boolean checkIpSettings(byte value) {
        return ipSettingsSetting.setValue(value);
    }

    /**
     * Reads up to the first NUL byte as US-ASCII. A null, empty or leading-NUL field falls back to
     * T10. For example, bytes 'L','a','b',0,... give "Lab". Returns whatever setText reports about
     * the change.
     */
    private boolean updateNickname(byte[] values) {
        String value = "T10";
        if (values != null && values.length > 0) {
            int len = 0;
            while (len < values.length && values[len] != 0) {
                len++;
            }
            value = new String(values, 0, len, Charset.forName("US-ASCII"));
            if (value.length() <= 0) {
                value = "T10";
            }
        }
        return nicknameSetting.setText(value);
    }

    private boolean checkPowerOffCommand(byte value) {
        return powerOffSetting.selectValue(value);
    }

    /**
     * True when the installed ethernet slot equals value, or when value is 0xFF and the slot holds
     * 1, so 0xFF also matches the control slot.
     */
    private boolean matchesEthernetSlot(byte value) {
        byte current = ethernetSlotSetting.getValue();
        if (current == value) {
            return true;
        }
        if (value == (byte)0xFF && current == 0x01) {
            return true;
        }
        return false;
    }

    private boolean checkRolePreset(byte value) {
        return rolePresetSetting.setValue(value);
    }

    private boolean checkReservedFlag(int id, int value) {
        return false;
    }

    /**
     * Returns whether selectValue reported a change, so frame parsers can OR it into their status.
     */
    public final boolean checkGpsPower(byte value) {
        return gpsPowerSetting.selectValue(value);
    }

    private boolean checkRoom(byte value) {
        return roomSetting.selectValue(value);
    }

    /**
     * reset=true also moves deadlineTime to now, as the constructor needs. Other callers pass
     * false and keep the deadline. recordStatus is not reset here.
     */
    private void resetState(boolean reset) {
        firmwareState = FirmwareState.FW_SM_IDLE;
        lastUpdateState = updateState = CheckState.IDLE;
        lastUpdate = new Date();
        if (reset) {
            deadlineTime = new Date();
        }
        sourceStatus = MediaState.NO_RESPONSE;
        versionStatus = MediaState.NO_RESPONSE;
        sizeStatus = MediaState.NO_RESPONSE;
        mediaStatus = MediaState.NO_RESPONSE;
        elapsedTime = 0;
    }

    private boolean checkWakeOnLan(byte value) {
        return wakeOnLanSetting.selectValue(value);
    }

    /**
     * Builds the six setting groups in the order of groupNames. Output groups hold each slot's
     * Setting[] array, which buildGroup flattens. Under protocol 258 the display group shows the
     * dimmed display mode and the level bar instead of the brightness header and the normal and
     * dimmed bars, and the installed group leaves out the updater.
     */
    private Object[][] buildSettingGroups() {
        Object[] tracker = new Object[] {
                trackerStateSetting,
                (isGpsSlot() ? trackerSourceSetting : referenceSourceSetting),
                gpsPowerSetting,
        };
        Object[] outputs = new Object[] {
                findSlotByIndex((byte) 1).getItems(),
                findSlotByIndex((byte) 2).getItems(),
                findSlotByIndex((byte) 3).getItems(),
                findSlotByIndex((byte) 4).getItems(),
                findSlotByIndex((byte) 5).getItems(),
                findSlotByIndex((byte) 6).getItems(),
        };

        Object[] display = new Object[] {
                displayModeSetting,
                ledSetting,
                brightnessSetting,
                normalBrightnessSetting,
                dimmedBrightnessSetting,
                colorSetting
        };

        Object[] shortcuts = new Object[] {
                shortcutSettings[0],
                shortcutSettings[1],
                shortcutSettings[2],
                shortcutSettings[3],
                shortcutSettings[4],
                shortcutSettings[5],
        };

        Object[] installed = new Object[] {
                firmwareVersionSetting,
                updaterSetting,
                gpsSlotSetting,
        };

        Object[] network = new Object[] {
                macAddressSetting,
                ipAddressSetting,
                ipSettingsSetting,
                nicknameSetting,
                rolePresetSetting,
                roomSetting,
                wakeOnLanSetting,
                powerOffSetting,
        };

        if (protocol == 258) {
            tracker = new Object[] {
                trackerStateSetting,
                (isGpsSlot() ? trackerSourceSetting : referenceSourceSetting),
                gpsPowerSetting,
            };
            outputs = new Object[] {
                findSlotByIndex((byte) 1).getItems(),
                findSlotByIndex((byte) 2).getItems(),
                findSlotByIndex((byte) 3).getItems(),
                findSlotByIndex((byte) 4).getItems(),
                findSlotByIndex((byte) 5).getItems(),
                findSlotByIndex((byte) 6).getItems(),
            };

            display = new Object[] {
                    dimmedDisplaySetting,
                    ledSetting,
                    colorSetting,
                    brightnessLevelSetting,
            };

            shortcuts = new Object[] {
                shortcutSettings[0],
                shortcutSettings[1],
                shortcutSettings[2],
                shortcutSettings[3],
                shortcutSettings[4],
                shortcutSettings[5],
            };

            installed = new Object[] {
                    firmwareVersionSetting,
                    gpsSlotSetting,
            };

            network = new Object[] {
                    macAddressSetting,
                    ipAddressSetting,
                    ipSettingsSetting,
                    nicknameSetting,
                    rolePresetSetting,
                    roomSetting,
                    wakeOnLanSetting,
                    powerOffSetting,
            };
        }

        return new Object[][] {
                tracker,
                outputs,
                display,
                shortcuts,
                installed,
                network,
        };
    }

    /**
     * Derived from groupNames, so the group count and the names cannot drift apart.
     * buildSettingGroups must return the same number of groups in the same order.
     */
    private int groupCount() {
        return groupNames().length;
    }

    private String[] groupNames() {
        return new String[] {
                "Tracker",
                "Outputs",
                "Display",
                "Shortcuts",
                "Installed options",
                "Network",
        };
    }

    /**
     * Returns whether the stored protocol changed. parseMessage uses this to trigger
     * applyFirmwareOptions(1).
     */
    private boolean setProtocol(int value) {
        boolean changed = (protocol != value);
        protocol = value;
        return changed;
    }

    //----------------------------------------------------------------------------------------------

    private boolean updateShortcut(byte i, byte value) {
        // Only indices 0..5 are valid. Change is judged by comparing the shortcut's value before
        // and after applyShortcutValue, because that method returns whether the item was found,
        // not whether it changed.
        if (i < 0 || i > 5) {
            return false;
        }
        byte old = shortcutSettings[i].getValue();
        applyShortcutValue(shortcutSettings[i], value);
        if (old != shortcutSettings[i].getValue()) {
            return true;
        }
        return false;
    }

    /**
     * values needs at least six bytes. Going from index 5 down to 0 makes shortcut 0's visibility
     * pass the last one to run, so the lowest index decides what later shortcuts show.
     */
    private boolean updateShortcuts(byte[] values) {
        boolean updated = false;
        for (byte i = 5; i >= 0; i--) {
            updated |= updateShortcut(i, values[i]);
        }
        return updated;
    }

    /**
     * values is the command 0 payload after the protocol number. Bytes 0-4 are reserved, 5-9
     * describe the active slot, 10 is the tracker byte, 11 the reference source and 12-15 the
     * measured float. Each part is read only when the payload reaches it, so a short payload
     * updates fewer fields.
     */
    private int parseShortcutFrame(int id, byte[] values) {
        int result = 0;

        int size = (values != null ? values.length : 0);

        if (checkReservedFlag(1, id)) {
            result |= 13;
        }

        if (size >= 5 && checkReserved(1, Arrays.copyOfRange(values, 0, 5))) {
            result |= 13;
        }

        if (size >= 10 && applySlotBytes(Arrays.copyOfRange(values, 5, 10))) {
            result |= 7;
        }

        if (size >= 11) {
            // Example: 0xE1 splits into 0x80 (output flag on), 0x60 (power mode on) and 1 (tracker
            // state on).
            int mutedFlag = values[10] & 0x80;
            int outputMode = values[10] & 0x60;
            byte trackerMode = (byte) (values[10] & 0x0F);

            if (checkTrackerState(trackerMode)) {
                result |= 5;
            }

            // Cast to a byte, 0x80 becomes -128, which is still non-zero and so sets outputEnabled
            // true.
            if (updateOutputFlag((byte) mutedFlag)) {
                result |= 4;
            }

            if (setPowerMode((byte) outputMode)) {
                result |= 4;
            }
        }

        if (size >= 12 && checkReferenceSource(values[11])) {
            result |= 5;
        }

        if (size >= 16 && setMeasuredValue(Arrays.copyOfRange(values, 12, 16))) {
            result |= 4;
        }
        return result;
    }

    /**
     * Selects the received byte on trackerSourceSetting, which isGpsSource and isReferenceSource
     * read.
     */
    public final boolean checkReferenceSource(byte value) {
        return trackerSourceSetting.selectValue(value);
    }

    // a shortcut set to "None" hides all shortcuts after it
    private boolean applyShortcutValue(Setting item, byte value) {
        // Writes value into the matching shortcut, then walks the shortcuts after it. A value of 0
        // hides all of them. Otherwise each later one is shown, and the walk stops after the first
        // that holds 0, leaving one empty shortcut visible. For example, setting 1 to 3 while 2
        // holds 4 and 3 holds 0 shows 2 and 3 and leaves 4 alone. Returns false without changes
        // when item is not a shortcut.
        boolean found = false;
        for (int i = 0; i <= 5; i++) {
            ChoiceSetting current = shortcutSettings[i];
            if (current == null) {
                continue;
            }
            if (current.equals(item)) {
                item.updateFrom(new byte[] {value});
                found = true;
                continue;
            }
            if (!found) {
                continue;
            }
            if (value == 0) {
                current.setVisible(false);
                continue;
            }

            current.setVisible(true);
            if (current.getValues()[0] == 0) {
                return found;
            }
        }
        return found;
    }

    /**
     * Option 1 has no case body. Option 2 rebuilds the shortcut and wake-on-LAN lists for the
     * current protocol and ethernet slot. The initializers of the anonymous lists run here, so
     * they read those values at the moment of the call. The method returns false in every case.
     */
    private boolean applyFirmwareOptions(int option) {
        switch (option) {
            case 1: {
                break;
            }
            case 2: {
                final ArrayList<Pair<String, Byte>> shortcutTypes = new ArrayList<Pair<String, Byte>>() {
                    {
                        add(new Pair<String, Byte>("None", (byte) 0));
                        add(new Pair<String, Byte>("Output waveform", (byte) 1));
                        add(new Pair<String, Byte>("Output level", (byte) 2));
                        add(new Pair<String, Byte>("Display mode", (byte) 3));
                        add(new Pair<String, Byte>("LED on/off", (byte) 4));
                        // Brightness becomes a shortcut choice only for protocol 258 or lower.
                        if (getProtocol(TrackerDevice2.this) <= 258) {
                            add(new Pair<String, Byte>("Brightness", (byte) 5));
                        }
                        add(new Pair<String, Byte>("Color", (byte) 6));
                    }
                };

                for (byte i = 0; i <= 5; i++) {
                    shortcutSettings[i].setOptions(shortcutTypes);
                }

                final ArrayList<Pair<String, Byte>> wakeOptions = new ArrayList<Pair<String, Byte>>() {

                    {
                        add(new Pair<String, Byte>("No", (byte) 0));
                        add(new Pair<String, Byte>("If Power-over-Ethernet", (byte) 1));
                        // "Yes" is offered only while the ethernet slot holds 1.
                        if (matchesEthernetSlotOf(TrackerDevice2.this, (byte) 1)) {
                            add(new Pair<String, Byte>("Yes", (byte) 2));
                        }
                    }
                };

                wakeOnLanSetting.setOptions(wakeOptions);
                break;
            }
        }
        return false;
    }

    /**
     * Hides placeholder slot 0 and shows GPS power and IP settings according to the installed
     * slots. Returns true if any visibility changed.
     */
    private boolean refreshSettings() {
        boolean updated = findSlotByIndex((byte) 0).updateVisible(false);
        updated |= gpsPowerSetting.setVisible(isGpsSlot());
        updated |= ipSettingsSetting.setVisible(matchesEthernetSlot((byte) 1));

        return updated;
    }

    /**
     * Values above 255 are clamped. A value of 0 or below sends the three-byte form without the
     * level byte. For example, 20 sends {-1, 0, 2, 20} as command 16.
     */
    private void sendBrightness(int value) {
        if (value > 255) {
            value = 255;
        }
        byte[] output = new byte[] { (byte) -1, 0x00, 0x02 };
        if (value > 0) {
            output = new byte[] { (byte) -1, 0x00, 0x02, (byte) value };
        }
        sendCommand(16, output);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isActive() {
        // True in both the handshaken state (1) and the ready state (2).
        return (connectState == 1 || connectState == 2);
    }

    /**
     * Bit 0 of statusFlags is the same bit that gates non-zero commands in parseMessage.
     */
    @Override
    public boolean hasFlagSet() {
        return (statusFlags & 1) != 0;
    }

    /**
     * onPause, onResume, onDisconnect and onStop each send command 17 with one byte: 1, 2, 0 and
     * 3. An incoming command 17 with 1 or 2 clears this object's state.
     */
    @Override
    public void onPause() {
        sendCommand(17, new byte[] {0x01});
    }

    @Override
    public void onResume() {
        sendCommand(17, new byte[] {0x02});
    }

    @Override
    public synchronized long getWriteOffset() {
        return elapsedTime;
    }

    @Override
    public synchronized void setEventTime(long connectTime) {
        lastUpdate = new Date(connectTime);
    }

    @Override
    public String getIdentifier() {
        return (String) macAddressSetting.getSelectedObject();
    }

    /**
     * Returns to the state before the handshake. Flags go back to MIN_VALUE so the next command 0
     * starts over, and lastSequence goes back to -1 so any target is accepted. resetState(false)
     * keeps the deadline. Returns true only if a connection state was cleared.
     */
    @Override
    public boolean clearState() {
        boolean changed = (connectState != 0);

        connectState = 0;
        statusFlags = Integer.MIN_VALUE;

        lastSequence = -1;
        resetState(false);

        return changed;
    }

    @Override
    public synchronized void listFile(String path, boolean create) {
        // Clears the status the subtype 1 reply fills. The payload is subtype 1, the create flag,
        // the path in the platform charset and a NUL.
        versionStatus = MediaState.NO_RESPONSE;

        // A null path throws NullPointerException at getBytes, after versionStatus has already
        // been cleared. Only IOException is caught.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(1);
            output.write(create ? 1 : 0);
            output.write(path.getBytes());
            output.write(0);
            sendCommand(88, output.toByteArray());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void resetProgress() {
        resetState(false);
    }

    /**
     * Selects 1 for enabled and 0 for disabled, the values isUpgraderEnabled tests.
     */
    @Override
    public synchronized void setUpgraderEnabled(boolean enabled) {
        updaterSetting.selectValue(enabled ? (byte) 1 : (byte) 0);
    }

    /**
     * Feeds isStale, which reports the device stale 21 seconds after the last call here.
     */
    @Override
    public boolean refreshTimestamp() {
        lastHeartbeat = new Date();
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
        return linked;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) ipAddressSetting.getSelectedObject();
    }

    @Override
    public void onDisconnect() {
        sendCommand(17, new byte[] {0x00});
    }

    /**
     * The link is the base address for the server kind followed by FIRMWARE_FILE.
     */
    @Override
    public synchronized String getLatestVersionLink(ServerKind serverKind) {
        String baseUrl = (serverKind == ServerKind.TEST ? TEST_BASE_URL : BASE_URL);
        return baseUrl.concat(getVersionFileName());
    }

    @Override
    public void setMarked(boolean linked) {
        this.linked = linked;
    }

    /**
     * Decodes one incoming packet into setting and status changes. Returns null for a null packet,
     * an unknown command, or a packet dropped by the gate or the sequence check. Otherwise returns
     * a Pair of the change bitmask and a delay in milliseconds (-1 when none). contactMode 1 marks
     * a reply: replies to 2, 3 and 88 change nothing, and a reply carrying 1 on command 17 does
     * not clear state.
     */
    @Override
    public Pair parseMessage(Packet packet, int contactMode) {
        if (packet == null) {
            return null;
        }

        int command = packet.getCmd();
        byte[] values = packet.getPayload();

        int size = (values != null ? values.length : 0);
        // Missing bytes read as 0 so the values can be taken up front. Each case still checks size
        // before relying on them.
        byte value1 = (size > 0 ? values[0] : 0);
        byte value2 = (size > 1 ? values[1] : 0);

        if (command != 0) {
            // Every non-zero command needs an active connection and bit 0, which only a command 0
            // with a known protocol and extra payload sets. Before any command 0, statusFlags is
            // MIN_VALUE, whose bit 0 is clear, so everything else is dropped.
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
            // Only the first command 0 after a reset turns the MIN_VALUE marker into real flags.
            statusFlags = 0;
            if (packet.getPatch() != 32) {
                statusFlags |= 2;
            }
        }

        // Set only when contactMode is 1. status collects change bits, and delay is set only by
        // the first command 0 of a connection.
        boolean reply = (contactMode == 1);
        int delay = -1;
        int status = 0;

        switch (command) {
            case 0: {
                // sequence numbers older than the last one are ignored
                if (lastSequence != -1 && ((packet.getTarget() - lastSequence) & 0xFF) > 0x7F) {
                    // Targets are compared modulo 256. With lastSequence 250, target 3 gives (3 -
                    // 250) & 0xFF = 9 and is accepted, while target 200 gives 206, which is above
                    // 0x7F, and is dropped. An equal target gives 0 and is accepted.
                    return null;
                }

                lastSequence = packet.getTarget();

                // The first status bit records whether the sender's IP address differs from the
                // stored one.
                status = setAddress(packet.getAddress()) ? 1 : 0;

                // The packet's sequence field carries the room selection.
                roomSetting.selectValue((byte) packet.getSequence());
                // The protocol comes from payload bytes 0-1, or -1 when fewer than two bytes
                // arrive. A -1 falls to the default branch below and closes the gate.
                if (setProtocol(size >= 2 ? Packet.bytesToUnsignedShort(values[0], values[1]) : -1)) {
                    applyFirmwareOptions(1);
                }

                switch (protocol)  {
                    case 258:
                    case 259: {
                        // Bit 0 is set only when the payload has bytes beyond the protocol number,
                        // so a bare command 0 leaves the gate as it was.
                        if (size > 2) {
                            byte[] output = Arrays.copyOfRange(values, 2, size);
                            status |= parseShortcutFrame(packet.getFlags(), output);

                            statusFlags |= 1;
                        }
                        break;
                    }
                    default: {
                        // An unknown protocol closes the gate, so later non-zero commands are
                        // dropped until a valid command 0 arrives.
                        statusFlags &= ~1;
                        break;
                    }
                }

                // These assignments replace any bits parsed above. The first command 0 of a
                // connection gives 96 or 32 and a 500 ms delay. While in state 1, a command 0 with
                // bit 0 gives 64. In state 2 the parsed bits are kept.
                switch (connectState) {
                    case 0: {
                        connectState = 1;
                        status = (statusFlags & 1) != 0 ? 96 : 32;
                        delay = 500;
                        break;
                    }
                    case 1: {
                        if ((statusFlags & 1) != 0) {
                            status = 64;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (reply) {
                    break;
                }
                // Replies are skipped. A frame of the wrong length or protocol is logged and
                // reported as status 0.
                status = parseShortFrame(values);
                if (status == Integer.MIN_VALUE) {
                    Log.i(LOG_TAG, Arrays.toString(values));
                    status = 0;
                }
                break;
            }
            case 3: {
                if (reply) {
                    break;
                }
                // Replies are skipped. A full frame that parses moves the connection from state 1
                // to ready (2) and adds 0x23, which includes both low bits and so triggers the
                // refresh below.
                status = parseFrame(values);
                if (status == Integer.MIN_VALUE) {
                    Log.i(LOG_TAG, Arrays.toString(values));
                    status = 0;
                    break;
                }
                if (connectState == 1) {
                    connectState = 2;
                    status |= 0x23;
                }
                break;
            }
            case 17: {
                // Clears only for payload 1 or 2, and payload 1 counts only when the packet is not
                // a reply. For example, 2 with contactMode 1 clears, while 1 with contactMode 1
                // does not. The 32 status appears only if clearState found a live connection.
                if (size > 0 && (value1 != 1 || !reply) && (value1 == 2 || value1 == 1) && clearState()) {
                    status = 32;
                }
                break;
            }
            case 24: {
                // The command sendSlotChange sends. It is accepted with status 0 rather than
                // rejected as unknown.
                break;
            }
            case 25: {
                // value1 is the slot index and value2 its enabled byte. Status 7 includes both low
                // bits, so the active slot list is rebuilt.
                if (size > 1 && checkSlotEnabled(value1, value2)) {
                    status = 7;
                }
                break;
            }
            case 26: {
                // value1 selects the slot, value2 the level (tag 2).
                if (size > 1 && checkLevelValue(value1, value2)) {
                    status = 5;
                }
                break;
            }
            case 27: {
                // value1 selects the slot, value2 the waveform (tag 3).
                if (size > 1 && checkModeValue(value1, value2)) {
                    status = 5;
                }
                break;
            }
            case 29: {
                // value1 selects the slot. The remaining bytes are the new name text.
                if (size > 1 && updateSlotName(value1, Arrays.copyOfRange(values, 1, size))) {
                    status = 5;
                }
                break;
            }
            case 34: {
                if (size > 0 && checkGpsPower(value1)) {
                    status = 1;
                }
                break;
            }
            case 64: {
                if (size > 0) {
                    // Status comes straight from checkDisplayMode, so it is 1 or 0.
                    status = checkDisplayMode(value1);
                }
                break;
            }
            case 65: {
                if (size > 0 && checkLedOn(value1)) {
                    status = 1;
                }
                break;
            }
            case 66: {
                // value1 is the seek bar type (0, 3 or 4). When only the type arrives, the value
                // defaults to 10.
                if (size > 0 && checkBrightness(value1, size <= 1 ? 10 : value2, -1)) {
                    status = 1;
                }
                break;
            }
            case 67: {
                // value1 is the type and the rest is the color block. checkOutputBytes reads index
                // 4 of the rest, so a brightness value needs at least six payload bytes.
                if (size > 1 && checkOutputBytes(value1, Arrays.copyOfRange(values, 1, size))) {
                    status = 1;
                }
                break;
            }
            case 80: {
                if (size > 0) {
                    // Unlike commands 2 and 3, a payload that is not exactly 48 bytes passes the
                    // MIN_VALUE result on as the status.
                    status = parseFrame48(0, Arrays.copyOfRange(values, 0, size));
                }
                break;
            }
            case 88: {
                // media replies: the first byte selects the kind of answer
                if (reply) {
                    break;
                }
                // File replies are handled only when the patch value is 32.
                if (packet.getPatch() != 32) {
                    statusFlags |= 2;
                    break;
                }
                if (size <= 0) {
                    break;
                }
                // The file status fields are written under the monitor, so the synchronized
                // getters never copy a half-updated reply.
                synchronized (this) {
                switch (value1) {
                    // Subtype 0 reports the source state. After the subtype byte come a state
                    // byte, a size byte and three NUL-terminated strings. More than five bytes
                    // must follow the subtype, otherwise the fields stay cleared with NO_RESPONSE.
                    case 0: {
                        sourceStatus = MediaState.NO_RESPONSE;
                        sourceSize = 0;
                        primaryLabel = null;
                        secondaryLabel = null;
                        tagList = null;
                        if (size - 1 > 5) {
                            ByteBuffer buffer = ByteBuffer.wrap(values, 1, size - 1);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            // The state byte gives 0 for not ready, 1 for OK and 2 for no media.
                            // Anything else is an error.
                            switch (buffer.get()) {
                                case 0: {
                                    sourceStatus = MediaState.NOT_READY;
                                    break;
                                }
                                case 1: {
                                    sourceStatus = MediaState.OK;
                                    break;
                                }
                                case 2: {
                                    sourceStatus = MediaState.NO_MEDIA;
                                    break;
                                }
                                default: {
                                    sourceStatus = MediaState.ERROR;
                                    break;
                                }
                            }
                            // The size byte is unsigned before the shift. Example: 0x0F gives (15 +
                            // 1) << 4 = 256, 0x7F gives 2048, and 0xFF gives 4096.
                            sourceSize = (Packet.unsignedByte(buffer.get()) + 1) << 4;

                            // Each byte is cast straight to a char, so bytes of 0x80 or above
                            // become chars from U+FF80 upward through sign extension. The string
                            // ends at a NUL or at the end of the buffer.
                            StringBuilder primary = new StringBuilder();
                            while (buffer.hasRemaining()) {
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                primary.append(c);
                            }
                            // An empty label becomes version "0", so readers always get a Version
                            // once a long enough reply has parsed.
                            primaryLabel = new Version(primary.length() > 0 ? primary.toString() : "0");

                            StringBuilder secondary = new StringBuilder();
                            while (buffer.hasRemaining()) {
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                secondary.append(c);
                            }
                            secondaryLabel = new Version(secondary.length() > 0 ? secondary.toString() : "0");

                            StringBuilder tags = new StringBuilder();
                            while (buffer.hasRemaining()) {
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                tags.append(c);
                            }
                            // The list is empty rather than null when no tags arrive. Runs of
                            // commas split as one, so "a,,b" gives [a, b], but a leading comma
                            // still yields an empty first entry.
                            tagList = new ArrayList<>();
                            if (tags.length() > 0) {
                                tagList.addAll(Arrays.asList(tags.toString().split(",+")));
                            }
                        }
                        break;
                    }
                    // Subtype 1 answers listFile. After the subtype come a 32-bit little-endian
                    // code, a 16-bit flags field and an optional NUL-terminated text. At most
                    // seven bytes after the subtype give NOT_READY.
                    case 1: {
                        versionStatus = MediaState.NO_RESPONSE;
                        versionCode = 0;
                        versionFlags = 0;
                        versionText = null;
                        if (size - 1 > 7) {
                            ByteBuffer buffer = ByteBuffer.wrap(values, 1, size - 1);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            versionCode = buffer.getInt();
                            versionFlags = Short.toUnsignedInt(buffer.getShort());
                            versionText = null;
                            // versionText stays null when no text bytes follow. It is "" when the
                            // first text byte is NUL.
                            while (buffer.hasRemaining()) {
                                if (versionText == null) {
                                    versionText = "";
                                }
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                versionText += c;
                            }
                            // A negative code signals failure through the flags: 0 for not ready,
                            // 2 for no media, anything else for an error. Both numbers are then
                            // zeroed, so for example code -1 with flags 2 gives NO_MEDIA and size
                            // 0.
                            if (versionCode < 0) {
                                if (versionFlags == 0) {
                                    versionStatus = MediaState.NOT_READY;
                                } else if (versionFlags == 2) {
                                    versionStatus = MediaState.NO_MEDIA;
                                } else {
                                    versionStatus = MediaState.ERROR;
                                }
                                versionCode = 0;
                                versionFlags = 0;
                            } else {
                                versionStatus = MediaState.OK;
                            }
                        } else {
                            versionStatus = MediaState.NOT_READY;
                        }
                        break;
                    }
                    // Subtype 2 answers deleteFile. After the subtype come a state byte, a 16-bit
                    // index, a name and a label. A reply of five bytes or fewer after the subtype
                    // leaves NO_RESPONSE and index -1, unlike subtypes 1 and 3.
                    case 2: {
                        mediaStatus = MediaState.NO_RESPONSE;
                        mediaIndex = -1;
                        mediaName = null;
                        if (size - 1 > 5) {
                            ByteBuffer buffer = ByteBuffer.wrap(values, 1, size - 1);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            switch (buffer.get()) {
                                case 0: {
                                    mediaStatus = MediaState.NOT_READY;
                                    break;
                                }
                                case 1: {
                                    mediaStatus = MediaState.OK;
                                    break;
                                }
                                case 2: {
                                    mediaStatus = MediaState.NO_MEDIA;
                                    break;
                                }
                                default: {
                                    mediaStatus = MediaState.ERROR;
                                    break;
                                }
                            }
                            mediaIndex = Short.toUnsignedInt(buffer.getShort());
                            mediaName = null;
                            while (buffer.hasRemaining()) {
                                if (mediaName == null) {
                                    mediaName = "";
                                }
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                mediaName += c;
                            }
                            String label = null;
                            while (buffer.hasRemaining()) {
                                if (label == null) {
                                    label = "";
                                }
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                label += c;
                            }
                            // The label replaces secondaryLabel, which getFileSnapshot also
                            // reports as the upload version. An absent or empty label becomes "0".
                            secondaryLabel = new Version(label != null && !label.isEmpty() ? label : "0");
                        }
                        break;
                    }
                    // Subtype 3 answers writeFile. After the subtype come a 32-bit size, 16-bit
                    // flags and a label. At most seven bytes after the subtype give NOT_READY.
                    case 3: {
                        sizeStatus = MediaState.NO_RESPONSE;
                        diskSize = 0;
                        diskFlags = 0;
                        diskLabel = null;
                        if (size - 1 > 7) {
                            ByteBuffer buffer = ByteBuffer.wrap(values, 1, size - 1);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            diskSize = buffer.getInt();
                            diskFlags = Short.toUnsignedInt(buffer.getShort());
                            diskLabel = null;
                            while (buffer.hasRemaining()) {
                                if (diskLabel == null) {
                                    diskLabel = "";
                                }
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                diskLabel += c;
                            }
                            // A negative size reports failure through the flags. Flags 4 keeps a
                            // position decoded as -written - 1, so -101 gives 100. Every other
                            // flag value zeroes the size. The flags themselves are then cleared.
                            int written = diskSize;
                            if (written < 0) {
                                switch (diskFlags) {
                                    case 0: {
                                        sizeStatus = MediaState.NOT_READY;
                                        diskSize = 0;
                                        break;
                                    }
                                    case 2: {
                                        sizeStatus = MediaState.NO_MEDIA;
                                        diskSize = 0;
                                        break;
                                    }
                                    case 4: {
                                        sizeStatus = MediaState.WRITE_APPEND_ERROR;
                                        diskSize = -written - 1;
                                        break;
                                    }
                                    default: {
                                        sizeStatus = MediaState.ERROR;
                                        diskSize = 0;
                                        break;
                                    }
                                }
                                diskFlags = 0;
                            } else {
                                sizeStatus = MediaState.OK;
                            }
                        } else {
                            sizeStatus = MediaState.NOT_READY;
                        }
                        break;
                    }
                    // Subtype 4 carries a state byte and a NUL-terminated text. It needs more than
                    // five bytes after the subtype.
                    case 4: {
                        recordStatus = MediaState.NO_RESPONSE;
                        recordText = null;
                        recordExtra = null;
                        if (size - 1 > 5) {
                            ByteBuffer buffer = ByteBuffer.wrap(values, 1, size - 1);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            switch (buffer.get()) {
                                case 0: {
                                    recordStatus = MediaState.NOT_READY;
                                    break;
                                }
                                case 1: {
                                    recordStatus = MediaState.OK;
                                    break;
                                }
                                case 2: {
                                    recordStatus = MediaState.NO_MEDIA;
                                    break;
                                }
                                default: {
                                    recordStatus = MediaState.ERROR;
                                    break;
                                }
                            }

                            recordText = null;
                            while (buffer.hasRemaining()) {
                                if (recordText == null) {
                                    recordText = "";
                                }
                                char c = (char) buffer.get();
                                if (c == 0) {
                                    break;
                                }
                                recordText += c;
                            }
                        }
                        break;
                    }
                }
                }
                break;
            }
            case 96: {
                // value1 is the shortcut index and value2 its new type. Status 3 triggers the
                // refresh below once the device is ready.
                if (size > 1 && updateShortcut(value1, value2)) {
                    status = 3;
                }
                break;
            }
            default: {
                // Unknown commands return null, so the caller can tell them apart from handled
                // commands that changed nothing.
                return null;
            }
        }

        // When both low bits are set on a ready device, visibility is refreshed first. The active
        // slot list is then rebuilt, which keeps hidden slot 0 out of it.
        if ((status & 0x3) == 0x3 && connectState == 2) {
            refreshSettings();
            pendingSlots = collectActiveSlots();
        }

        return new Pair(Integer.valueOf(status), Integer.valueOf(delay));
    }

    /**
     * True only when the device is ready, reports a firmware version above 9, and deadlineTime has
     * passed. A deadline one millisecond in the past gives true.
     */
    @Override
    public synchronized boolean isVersionFileExpired() {
        if (!isReady()) {
            return false;
        }
        int flags = (firmwareVersionSetting.getSelectedObject() != null ? (Integer) firmwareVersionSetting.getSelectedObject() : 0);

        if ((flags <= 9)) {
            return false;
        }

        Date now = new Date();
        if (deadlineTime.getTime() > now.getTime()) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized void setFirmwareState(FirmwareState firmwareSmIdle) {
        firmwareState = firmwareSmIdle;
    }

    @Override
    public synchronized long getLatestEventTime() {
        return deadlineTime.getTime();
    }

    @Override
    public synchronized void queryVersion(boolean force) {
        // Clears the fields the subtype 0 reply fills, so readers see NO_RESPONSE until it
        // arrives. The payload is subtype 0 followed by the force flag.
        primaryLabel = null;
        secondaryLabel = null;
        sourceStatus = MediaState.NO_RESPONSE;
        sourceSize = 0;
        tagList = null;
        retryCount = 0;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(0);
            output.write(force ? 1 : 0);
            sendCommand(88, output.toByteArray());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Network block of exactly 48 bytes: 0 room, 1 role preset, 2-10 reserved, 11 IP settings, 12
     * wake-on-LAN, 13-25 nickname and 26 power off. Bytes 27-47 are not read. Otherwise it returns
     * Integer.MIN_VALUE.
     */
    public final int parseFrame48(int mode, byte[] values) {
        if ((values != null ? values.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }

        int result = 0;
        if (checkRoom(values[0])) {
            result = 5;
        }
        if (checkRolePreset(values[1])) {
            // Assigns 7 over the room result, which keeps all its bits, since 7 includes 5.
            result = 7;
        }
        if (checkReservedFlag(mode, values[2])) {
            result |= 0xd;
        }
        if (checkReserved(mode, Arrays.copyOfRange(values, 3, 11))) {
            result |= 0xd;
        }

        if (checkIpSettings(values[11])) {
            result |= 5;
        }
        if (checkWakeOnLan(values[12])) {
            result |= 5;
        }

        if (updateNickname(Arrays.copyOfRange(values, 13, 26))) {
            result |= 0x15;
        }

        if (checkPowerOffCommand(values[26])) {
            result |= 5;
        }
        return result;
    }

    @Override
    public int getLastCode() {
        return protocol;
    }

    @Override
    public void onSignal(int signal) {
        pollCount = signal;
    }

    @Override
    public String getDisplayName() {
        return getIdentifier();
    }

    @Override
    public void onStart() {
    }

    /**
     * The option's code is used directly as the slot index. Codes at or past the array length give
     * null.
     */
    public final DeviceSlot findSlotFor(InputOption item) {
        DeviceSlot result = null;
        if (item != null && item.getCode() < slots.length) {
            result = slots[item.getCode()];
        }
        return result;
    }

    @Override
    public synchronized boolean isUpgraderEnabled() {
        return updaterSetting.getValue() == 0x1;
    }

    /**
     * The name comes from the slot's text item, falling back to the header label when the text is
     * null. Slot 0 has no text item, so it always falls back. A null slot gives null.
     */
    public final InputOption slotInfoOf(DeviceSlot slot) {
        String name = null;
        if (slot != null) {
            boolean active = slot == activeSlot;

            Setting nameItem = slot.getItem(1);
            if (nameItem instanceof TextSettingsItem) {
                name = ((TextSettingsItem) nameItem).getText();
            }
            if (name == null){
                Setting headerItem = slot.getItem(0);
                if (headerItem != null) {
                    name = headerItem.getName();
                }
            }
            return new InputOption(slot.getIndex(), name, active);
        }
        return null;
    }

    @Override
    public synchronized void setWriteOffset(long recordElapsed) {
        elapsedTime = recordElapsed;
    }

    @Override
    public synchronized StatusInfo getDeleteResult() {
        StatusInfo result = new StatusInfo();
        result.status = mediaStatus;
        result.code = mediaIndex;
        result.text = mediaName;
        result.version = secondaryLabel;
        return result;
    }

    /**
     * Builds a command 80 block with the field selected by id replaced by values and every other
     * field copied from the current settings: 0 room, 1 role, 4 IP settings, 5 wake-on-LAN, 6
     * nickname and 7 power off. When each setting contributes one byte, the offsets line up with
     * parseFrame48, giving a 27-byte block.
     */
    public final byte[] buildConfigBytes(int unused, int id, byte[] values) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            if (id == 0) {
                output.write(values);
            } else {
                output.write(roomSetting.getValues());
            }
            if (id == 1) {
                output.write(values);
            } else {
                output.write(rolePresetSetting.getValues());
            }

            // Nine zero bytes fill the reserved positions 2 to 10 that parseFrame48 skips.
            output.write(0x00);
            output.write(0x00);
            output.write(0x00);

            for (int i = 0; i < 6; i++) {
                output.write(0x00);
            }

            if (id == 4) {
                output.write(values);
            } else {
                output.write(ipSettingsSetting.getValues());
            }
            if (id == 5) {
                output.write(values);
            } else {
                output.write(wakeOnLanSetting.getValues());
            }

            // A null nickname, whether edited or current, falls back to T10.
            byte[] nicknameValues = (id == 6 ? values : nicknameSetting.getValues());

            if (nicknameValues == null) {
                nicknameValues = "T10".getBytes();
            }

            // nickname field is 12 characters plus terminator
            nicknameValues = Arrays.copyOf(nicknameValues, 13);
            // Truncates or pads to 13 bytes and forces a final NUL. For example, a 16-character
            // name keeps its first 12 characters.
            nicknameValues[12] = 0;
            output.write(nicknameValues);

            if (id == 7) {
                output.write(values);
            } else {
                output.write(powerOffSetting.getValues());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            output.close();
        } catch (IOException e){
            e.printStackTrace();
        }
        return output.toByteArray();
    }

    /**
     * Byte 0's low six bits select the active slot, byte 1 is the enabled flag, byte 2 the
     * waveform and byte 3 the level. The method needs only as many bytes as it reads.
     */
    public final boolean applySlotBytes(byte[] values) {
        boolean changed = false;

        int size = (values != null ? values.length : 0);
        if (size == 0) {
            return false;
        }

        // Example: 0xC3 keeps index 3, because the top two bits are masked off.
        byte code = (byte) (values[0] & 0x3F);
        if (size > 0) {
            DeviceSlot slot = findSlotByIndex(code);
            if (slot != null && activeSlot != slot) {
                changed = true;
            }
            // An index above 6 finds no slot and sets activeSlot to null without reporting a
            // change.
            activeSlot = slot;
        }
        if (size > 1) {
            changed |= checkSlotEnabled(code, values[1]);
        }
        if (size > 2) {
            changed |= checkModeValue(code, values[2]);
        }
        if (size > 3) {
            changed |= checkLevelValue(code, values[3]);
        }
        return changed;
    }

    @Override
    public synchronized void setLatestEventTime(long time) {
        deadlineTime = new Date(time);
    }

    /**
     * Tag 2 is the level setting. Slot 0 and out-of-range codes report no change.
     */
    public final boolean checkLevelValue(byte code, byte value) {
        boolean changed = false;
        DeviceSlot slot = findSlotByIndex(code);
        if (slot != null) {
            Setting item = slot.getItem(2);
            if (item instanceof ChoiceSetting) {
                changed |= ((ChoiceSetting)item).selectValue(value);
            }
        }
        return changed;
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return FIRMWARE_PATTERN;
    }

    /**
     * id must be 0..5, the group indices. Only visible settings are listed. Slot arrays are
     * flattened and their null entries skipped. Returns a Pair of the group name and its list.
     */
    public Pair buildGroup(int id) {
        String[] names = groupNames();
        Object[][] items = buildSettingGroups();

        List childItems = new ArrayList();
        for (int i = 0; i < items[id].length; i++) {
            Object current = items[id][i];

            if (current instanceof Setting) {
                Setting item = (Setting)current;
                if (item.isVisible()) {
                    childItems.add(item);
                }
                continue;
            }
            if (current instanceof Setting[]) {
                for (Setting item : (Setting[]) current) {
                    if (item == null || !item.isVisible()) {
                        continue;
                    }
                    childItems.add(item);
                }
            }
        }
        return new Pair(names[id], childItems);
    }

    /**
     * item 1 is cast to TextSettingsItem, and slot 0 has none, so it reports no change. A null
     * text before or after counts as a change and is compared as the header label. Otherwise the
     * old and new texts are compared.
     */
    public final boolean updateSlotName(byte code, byte[] values) {
        boolean changed = false;
        DeviceSlot slot = findSlotByIndex(code);

        if (slot != null) {
            TextSettingsItem item = (TextSettingsItem) slot.getItem(1);
            if (item != null) {
                String currentName = item.getText();
                if (currentName == null) {
                    currentName = slot.getItem(0).getName();
                    changed = true;
                }
                item.updateFrom(values);
                String newName = item.getText();
                if (newName == null) {
                    newName = slot.getItem(0).getName();
                    changed = true;
                }
                if (!currentName.equals(newName)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public synchronized void deleteFile(String path, String version) {
        // The old version is cleared only when a new one is sent. The payload is subtype 2, the
        // path, a NUL, the optional version and a NUL. The status the subtype 2 reply fills is
        // reset.
        if (version != null) {
            secondaryLabel = null;
        }

        mediaIndex = -1;
        mediaName = null;
        mediaStatus = MediaState.NO_RESPONSE;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(2);
            output.write(path.getBytes());
            output.write(0);
            if (version != null) {
                output.write(version.getBytes());
            }
            output.write(0);
            sendCommand(88, output.toByteArray());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes of 0x80 or above read as negative and are rejected along with indices past 6.
     */
    public final DeviceSlot findSlotByIndex(byte value) {
        if (slots != null && value >= 0 && value < slots.length) {
            return slots[value];
        }
        return null;
    }

    /**
     * Any non-zero byte enables the slot. Returns whether the header's checked state flipped.
     */
    public final boolean checkSlotEnabled(byte code, byte value) {
        DeviceSlot slot = findSlotByIndex(code);
        if (slot != null) {
            return slot.updateEnabled(value != 0);
        }
        return false;
    }

    /**
     * Same rule as isVersionFileExpired, but measured against lastUpdate, which setCheckDelay
     * moves forward.
     */
    @Override
    public synchronized boolean isCheckDue() {
        if (!isReady()) {
            return false;
        }
        int flags = (firmwareVersionSetting.getSelectedObject() != null ? (Integer) firmwareVersionSetting.getSelectedObject() : 0);

        if ((flags <= 9)) {
            return false;
        }

        Date now = new Date();
        if (lastUpdate.getTime() > now.getTime()) {
            return false;
        }
        return true;
    }

    /**
     * Any non-zero byte counts as on. Returns true only when the value flips.
     */
    public final boolean updateOutputFlag(byte value) {
        boolean output = (value != 0);
        if (output != outputEnabled) {
            outputEnabled = output;
            return true;
        }
        return false;
    }

    @Override
    public Parcelable createParcel() {
        return savedParcelable;
    }

    public InputOption getActiveSlotInfo() {
        return slotInfoOf(activeSlot);
    }

    /**
     * Tag 3 is the waveform setting.
     */
    public final boolean checkModeValue(byte code, byte value) {
        boolean changed = false;
        DeviceSlot slot = findSlotByIndex(code);
        if (slot != null) {
            Setting item = slot.getItem(3);
            if (item instanceof ChoiceSetting) {
                changed |= ((ChoiceSetting)item).selectValue(value);
            }
        }
        return changed;
    }

    @Override
    public void onStop() {
        sendCommand(17, new byte[] { 0x03 });
    }

    // 6 outputs of 17 bytes: enabled, level, waveform, reserved, 13 name bytes
    public final boolean applyOutputBytes(byte[] values) {
        // Example: slot 3 starts at j=34, with enabled at 34, level at 35, waveform at 36 and name
        // at 38-50. Byte 37 is skipped. Fewer than 102 bytes change nothing.
        boolean updated = false;
        if (values.length < 102) {
            return false;
        }
        for (byte i = 1, j = 0; i <= 6; i++, j+=17) {
            int o = (j);
            int s = (o + 1);
            int m = (s + 1);
            int d = (m + 2);
            int size = (d + 13);

            updated |= checkSlotEnabled(i, values[o]);
            updated |= checkLevelValue(i, values[s]);
            updated |= checkModeValue(i, values[m]);
            updated |= updateSlotName(i, Arrays.copyOfRange(values, d, size));
        }
        return updated;
    }

    @Override
    public synchronized FirmwareState getFirmwareState() {
        return firmwareState;
    }

    /**
     * Stale once more than 21000 ms have passed since the last refreshTimestamp.
     */
    @Override
    public boolean isStale() {
        Date now = new Date();
        if (lastHeartbeat.getTime() + 21000L < now.getTime()) {
            return true;
        }
        return false;
    }

    public float getMeasuredValue() {
        return measuredValue;
    }

    /**
     * Four bytes per output: enabled, level and waveform, with the fourth not read. Slot 6 reads
     * bytes 20-22. Names are not carried in this form.
     */
    public final boolean applyShortOutputs(byte[] values) {
        boolean updated = false;
        if (values.length < 24) {
            return false;
        }
        for (byte i = 1, j = 0; i <= 6; i++, j+=4) {
            int o = (j);
            int s = (o + 1);
            int m = (s + 1);

            updated |= checkSlotEnabled(i, values[o]);
            updated |= checkLevelValue(i, values[s]);
            updated |= checkModeValue(i, values[m]);
        }
        return updated;
    }

    /**
     * Two devices are equal when they have the same MAC identifier (both may be null) and the same
     * model. Any Device2 can compare equal, not only this class.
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

        String thisIdentifier = (String) macAddressSetting.getSelectedObject();

        if (thisIdentifier == null) {
            if (device.getIdentifier() != null) {
                return false;
            }
        } else if (!thisIdentifier.equals(device.getIdentifier())) {
            return false;
        }

        return deviceModel == device.getType();
    }

    @Override
    public synchronized void setFirmwareInfo(FirmwareInfo info) {
        firmwareInfo = info;
    }

    /**
     * Returns the last state given to setCheckState, while getDownloadState returns the highest
     * state reached.
     */
    @Override
    public CheckState getCheckState() {
        return lastUpdateState;
    }

    @Override
    public synchronized CheckState getDownloadState() {
        return updateState;
    }

    /**
     * Returns null, not an empty list, when no slot is enabled. Every slot is created in the
     * constructor, so the loop does not check for null.
     */
    public final List collectActiveSlots() {
        List result = null;
        for (DeviceSlot slot : slots) {
            if (!slot.isEnabled()) {
                continue;
            }
            if (result == null) {
                result = new ArrayList<DeviceSlot>();
            }
            result.add(slot);
        }
        return result;
    }

    /**
     * The deadline is relative to now. For example, 60000 expires the version file one minute
     * after the call.
     */
    @Override
    public synchronized void setVersionFileValidity(long deadline) {
        Date now = new Date();
        deadlineTime = new Date(now.getTime() + deadline);
    }

    @Override
    public String getName() {
        return nicknameSetting.getText();
    }

    @Override
    public ProductModel getType() {
        return deviceModel;
    }

    @Override
    public synchronized int getTransferredCount() {
        return retryCount;
    }

    @Override
    public synchronized void setTransferredCount(int count) {
        retryCount = count;
    }

    public final boolean isGpsSlot() {
        return gpsSlotSetting.getValue() == 0x2;
    }

    /**
     * Uses the same two fields as equals, so equal devices hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;

        String identifier = (String) macAddressSetting.getSelectedObject();
        result = result * 31 + (identifier == null ? 0 : identifier.hashCode());
        result = result * 31 + (deviceModel != null ? deviceModel.hashCode() : 0);
        return result;
    }

    @Override
    public synchronized long getEventTime() {
        return lastUpdate.getTime();
    }

    public boolean isAudioEnabled() {
        return outputEnabled;
    }

    /**
     * Ready only after a full frame parsed while handshaken.
     */
    @Override
    public boolean isReady() {
        return connectState == 2;
    }

    @Override
    public void onClose() {
        sendBrightness(20);
    }

    @Override
    public synchronized DeviceTime getListResult() {
        DeviceTime result = new DeviceTime();
        result.status = versionStatus;
        result.size = versionCode;
        result.crc = versionFlags;
        result.name = versionText;
        return result;
    }

    /**
     * Bit 1 is set by any packet whose patch is not 32.
     */
    public boolean isSlotFault() {
        return (statusFlags & 2) != 0;
    }

    /**
     * Needs at least four bytes, read as a little-endian float. Returns true only when the value
     * changes. A NaN never compares equal, so it always reports a change.
     */
    public final boolean setMeasuredValue(byte[] values) {
        float value = ByteBuffer.wrap(values).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        if (value != measuredValue) {
            measuredValue = value;
            return true;
        }
        return false;
    }

    @Override
    public synchronized void setCheckDelay(long delay) {
        Date now = new Date();
        lastUpdate = new Date(now.getTime() + delay);
    }

    /**
     * The room byte as an unsigned int.
     */
    @Override
    public int getFlags() {
        return (roomSetting.getValue() & 0xFF);
    }

    public boolean hasActiveSlot() {
        return (activeSlot != null && activeSlot.isEnabled());
    }

    /**
     * Receives only the 0x60 bits of the tracker byte, compared as stored.
     */
    public final boolean setPowerMode(byte mode) {
        if (mode != powerMode) {
            powerMode = mode;
            return true;
        }
        return false;
    }

    @Override
    public void restoreState(Parcelable parcelable) {
        savedParcelable = parcelable;
    }

    /**
     * Replaces the stored address when it differs and reports the change. The loopback default
     * keeps getInetAddress non-null for the equals call.
     */
    @Override
    public boolean setAddress(InetAddress address) {
        if (!getInetAddress().equals(address)) {
            ArrayList values = new ArrayList();
            values.add(new Pair(address, Byte.valueOf((byte)0)));
            ipAddressSetting.setValues(values);
            return true;
        }
        return false;
    }

    /**
     * True when the active slot's level is 1. Slot 0 has no level item and gives false.
     */
    public boolean isOutputOn() {
        if (activeSlot == null) {
            return false;
        }
        boolean result = false;
        Setting item = activeSlot.getItem(2);
        if (item instanceof ChoiceSetting) {
            result |= (((ChoiceSetting) item).getValue() == 1);
        }
        return result;
    }

    @Override
    public synchronized DiscInfo getWriteResult() {
        DiscInfo result = new DiscInfo();
        result.status = sizeStatus;
        result.position = diskSize;
        result.code = diskFlags;
        result.text = diskLabel;
        return result;
    }

    @Override
    public void onReset() {
    }

    /**
     * True for level 0, or when the active slot has no level item, which is the case for slot 0.
     */
    public boolean isOutputOff() {
        if (activeSlot == null) {
            return false;
        }
        boolean result = false;
        Setting item = activeSlot.getItem(2);
        if (item instanceof ChoiceSetting) {
            result |= (((ChoiceSetting) item).getValue() == 0);
        } else {
            result |= (activeSlot.getIndex() == 0);
        }
        return result;
    }

    public final boolean checkTrackerState(byte value) {
        return trackerStateSetting.selectValue(value);
    }

    @Override
    public synchronized String getVersionFileName() {
        return FIRMWARE_FILE;
    }

    @Override
    public int getIndex() {
        return pollCount;
    }

    /**
     * Reads the waveform (tag 3) and treats slot 0 as on.
     */
    public boolean isDisplayOn() {
        if (activeSlot == null) {
            return false;
        }
        boolean result = false;
        Setting item = activeSlot.getItem(3);
        if (item instanceof ChoiceSetting) {
            result |= (((ChoiceSetting) item).getValue() == 1);
        } else {
            result |= (activeSlot.getIndex() == 0);
        }
        return result;
    }

    @Override
    public List getChildren() {
        List result = new ArrayList<Pair>();
        for (int i = 0; i < groupCount(); i++) {
            result.add(buildGroup(i));
        }
        return result;
    }

    /**
     * True when the waveform of the active slot is 0.
     */
    public boolean isOutputDisabled() {
        if (activeSlot == null) {
            return false;
        }
        boolean result = false;
        Setting item = activeSlot.getItem(3);
        if (item instanceof ChoiceSetting) {
            result |= (((ChoiceSetting) item).getValue() == 0);
        }
        return result;
    }

    /**
     * APP matches a known firmware version below 0x100, WEB a finished check, and KEY a finished
     * download. Any other scope, including null, matches when any of the three holds.
     */
    @Override
    public boolean matchesScope(Device2.AccessScope scope) {
        boolean plusOnly = (firmwareVersionSetting.getSelectedObject() != null && (Integer) firmwareVersionSetting.getSelectedObject() < 0x100);
        boolean forWeb = (updateState == CheckState.CHECK_DONE);
        boolean forKey = (updateState == CheckState.DOWNLOAD_DONE);

        if (scope == Device2.AccessScope.APP) {
            return (plusOnly);
        }
        if (scope == Device2.AccessScope.WEB) {
            return (forWeb);
        }
        if (scope == Device2.AccessScope.KEY) {
            return (forKey);
        }
        return forKey | plusOnly | forWeb;
    }

    @Override
    public synchronized FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public boolean isDisplayDimmed() {
        return powerMode == 0x40;
    }

    /**
     * Builds one option per pending slot, named by its text or its header label, and flags the
     * active one. Returns null when nothing is pending.
     */
    @Override
    public List getServices() {
        if (pendingSlots == null || pendingSlots.size() <= 0) {
            return null;
        }
        List result = new ArrayList();
        for (int i = 0; i < pendingSlots.size(); i++) {
            DeviceSlot item = (DeviceSlot) pendingSlots.get(i);
            if (item == null) {
                continue;
            }
            boolean active = (item == activeSlot);
            int tag = item.getIndex();
            // Safe only because pendingSlots never includes slot 0, whose item 1 is null.
            // refreshSettings hides slot 0 just before the list is collected.
            String name = ((TextSettingsItem) item.getItem(1)).getText();
            if (name == null) {
                name = item.getItem(0).getName();
            }
            result.add(new InputOption(tag, name, active));
        }
        return result;
    }

    public boolean isPowerOn() {
        return powerMode == 0x60;
    }

    @Override
    public synchronized void writeFile(String path, long offset, byte[] data) {
        // Clears the status that the subtype 3 reply fills. ByteBuffer.allocate is big-endian, so
        // the offset goes out big-endian while replies are read little-endian. Only the low 32
        // bits of offset are sent.
        sizeStatus = MediaState.NO_RESPONSE;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(3);
            output.write(path.getBytes());
            output.write(0);
            output.write(ByteBuffer.allocate(4).putInt((int) offset).array());
            output.write(data);
            sendCommand(88, output.toByteArray());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isPowerOff() {
        return powerMode == 0x00;
    }

    @Override
    public void setFlags(int flags) {
        roomSetting.selectValue((byte) flags);
    }

    /**
     * compareTo uses declaration order, so updateState only moves forward through CheckState until
     * resetState sets it back to IDLE.
     */
    @Override
    public synchronized void setCheckState(CheckState state) {
        if (updateState.compareTo(state) < 0) {
            updateState = state;
        }
        lastUpdateState = state;
    }

    public boolean isGpsSource() {
        return trackerSourceSetting.getValue() == 0x01;
    }

    @Override
    public void setName(String name) {
        nicknameSetting.setText(name);
    }

    /**
     * A ready device counts as online only while the power-off setting holds 1. A device in state
     * 1 counts as online regardless.
     */
    @Override
    public boolean isOnlineNow() {
        if (connectState == 2) {
            if (powerOffSetting.getValue() == 1) {
                return true;
            }
            return false;
        }
        if (connectState == 1) {
            return true;
        }
        return false;
    }

    public boolean isReferenceSource() {
        return trackerSourceSetting.getValue() == 0x00;
    }

    /**
     * Command 3 with a null payload, passed to the listener as it is.
     */
    @Override
    public void onUpdate() {
        sendCommand(3, null);
    }

    /**
     * Null until firmware info with a file name has been set.
     */
    @Override
    public synchronized String getArchiveLink(ServerKind serverKind) {
        if (firmwareInfo == null || firmwareInfo.fileName == null) {
            return null;
        }
        String baseUrl = (serverKind == ServerKind.TEST ? TEST_BASE_URL : BASE_URL);
        return baseUrl.concat(firmwareInfo.fileName);
    }

    public boolean isTrackerStateOn() {
        return trackerStateSetting.getValue() == 0x01;
    }

    @Override
    public synchronized FileSnapshot getFileSnapshot() {
        FileSnapshot result = new FileSnapshot();
        result.status = sourceStatus;
        result.chunkSize = sourceSize;
        result.deviceVersion = primaryLabel;
        result.uploadVersion = secondaryLabel;
        result.files = tagList;
        return result;
    }

    /**
     * Cycles the active slot's level to its next option. Nothing changes unless the active slot is
     * enabled.
     */
    public void refreshOutputState() {
        if (!hasActiveSlot()) {
            return;
        }
        ChoiceSetting item = (ChoiceSetting) activeSlot.getItem(2);
        item.chooseValue(item.nextValue());
    }

    @Override
    public int getState() {
        return connectState;
    }

    /**
     * Command 24 with the slot index as the only byte.
     */
    public void sendSlotChange(DeviceSlot slot) {
        if (slot != null) {
            sendCommand(24, new byte[] { (byte) slot.getIndex() });
        }
    }

    @Override
    public synchronized DelayedAction getTimer() {
        if (settingsStore == null) {
            settingsStore = new DelayedAction();
        }
        return settingsStore;
    }

    /**
     * The first two prefix bytes give the command. Command 80 rebuilds the whole network block
     * through buildConfigBytes, with the field to replace taken from prefix byte 2, or from bytes
     * 2-3 as a short when four prefix bytes exist. Other commands send the rest of the prefix
     * followed by the values.
     */
    @Override
    public void onValueChanged(Setting item, byte[] prefix, byte[] values) {
        if (item == null || prefix == null) {
            return;
        }

        int command = Packet.bytesToUnsignedShort(prefix[0], prefix[1]);
        int option = -1;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            switch (command) {
                case 80: {
                    // network settings are always sent as a complete block
                    if (prefix.length > 3) {
                        option = Packet.bytesToUnsignedShort(prefix[2], prefix[3]);
                    } else if (prefix.length > 2) {
                        option = Packet.unsignedByte(prefix[2]);
                    }
                    output.write(buildConfigBytes(0, option, values));
                    sendCommand(command, output.toByteArray());
                    break;
                }

                default: {
                    // For example, a normal-brightness edit sends command 66 with the subtype byte
                    // from its prefix and then the new value.
                    output.write(Arrays.copyOfRange(prefix, 2, prefix.length));
                    output.write(values);
                    sendCommand(command, output.toByteArray());
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null option or an out-of-range slot sends nothing.
     */
    public void sendSlotSelection(InputOption item) {
        sendSlotChange(findSlotFor(item));
    }

    /**
     * Cycles the active slot's waveform to its next option. It is guarded the same way as
     * refreshOutputState.
     */
    public void refreshDisplayState() {
        if (!hasActiveSlot()) {
            return;
        }
        ChoiceSetting item = (ChoiceSetting) activeSlot.getItem(3);
        item.chooseValue(item.nextValue());
    }
}
