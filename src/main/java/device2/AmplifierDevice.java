/*
 * Mirrors one networked amplifier's settings as Setting objects and keeps them in step with the
 * device in both directions. Incoming packets enter through parseMessage, which moves a connection
 * state from 0 to 1 to 2, switches on the command number and passes payloads to field decoders
 * whose returned bit masks tell the caller what changed; the model number (256 to 259) picks which
 * frame layout is decoded. Each setting given a command key registers this object as its listener,
 * so edits come back through onValueChanged and leave through the DataListener set by applyPacket.
 * pushSettings and refreshOptionLists then recompute visibility, option lists and gain ranges, and
 * getChildren exposes the visible settings in five sections.
 */
package device2;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AmplifierDevice implements DeviceSettings2, Setting.ValueListener {
    public static final String LOG_TAG = "";
    /**
     * Bit field that holds 0x80000000 until the first command-0 packet is handled (and again after
     * clearState). Bit 0 is set once a model 258 or 259 status frame has been decoded, and
     * parseMessage rejects every non-zero command while it is clear. Bit 1 is set when that first
     * command-0 packet, or any accepted non-zero command, carries a patch other than 32.
     */
    public int capabilities;

    /**
     * 0 before any command-0 packet or after clearState, 1 once a command-0 packet has been
     * handled, 2 once a response frame has also been decoded; isActive accepts 1 or 2, isReady
     * only 2.
     */
    public int connectionState;
    public int currentPage;
    public Date lastContact;
    public boolean suppressed;
    public DataListener listener;
    /**
     * Target value of the last accepted command-0 packet, -1 until the first one; parseMessage
     * uses it to drop command-0 packets that arrive behind it in an 8-bit wrapping sequence.
     */
    public int lastSequence;
    public boolean active;
    public int model;
    public Parcelable state;
    public ProductModel type;
    /**
     * Only decodeLevel draws from it, adding 0 to 7 to scaled level values.
     */
    public Random random;

    /**
     * Bound to the main looper, so the clear-holding runnables run on the main thread 500 ms after
     * a field is set with pageNo 1.
     */
    public Handler handler;

    /**
     * Each runnable resets its matching holding flag; parseMessage posts them with a 500 ms delay.
     */
    public Runnable clearHoldingDRunnable;
    public Runnable clearHoldingARunnable;
    public Runnable clearHoldingBRunnable;
    public Runnable clearHoldingCRunnable;

    public boolean powerFlag;
    public boolean flagP;
    public boolean flagQ;
    public int levelA;
    public int levelB;
    public int minGain;
    public int maxGain;
    public int levelC;
    public int levelD;
    public ChoiceSetting muteSetting;
    public SeekBarSettingsItem gainMain;
    public SeekBarSettingsItem gainOne;
    public SeekBarSettingsItem gainTwo;
    public ChoiceSetting inputSetting;
    public ChoiceSetting channelSetting;
    public ChoiceSetting amplifierModeSetting;
    public SeekBarSettingsItem feedbackMain;
    public SeekBarSettingsItem feedbackOne;
    public SeekBarSettingsItem feedbackTwo;
    public ChoiceSetting[] shortcuts;
    public ValueSettingsItem ipSettings;
    public ChoiceSetting displayModeSetting;
    public ChoiceSetting displayModeLegacy;
    public ToggleSetting enabledSetting;
    public ValueSettingsItem brightnessHeader;
    public SeekBarSettingsItem normalBrightness;
    public SeekBarSettingsItem dimmedBrightness;
    public ColorSetting colorOne;
    public ColorSetting colorTwo;
    public SeekBarSettingsItem brightness;
    public ValueSettingsItem firmwareVersion;
    public ValueSettingsItem slotEthernet;
    public ValueSettingsItem slotAnalog1;
    public ValueSettingsItem slotAnalog2;
    public ValueSettingsItem[] slots;
    public ValueSettingsItem macAddress;
    public ValueSettingsItem ipAddress;
    public ChoiceSetting rolePreset;
    public ChoiceSetting room;
    public ChoiceSetting powerOverEthernet;
    public TextSettingsItem nickname;
    public ChoiceSetting powerOffCommand;
    public ValueSettingsItem roomFunctions;
    public ValueSettingsItem groupFunctions;
    public FlagsSettingsItem groupPower;
    public FlagsSettingsItem groupMute;
    /**
     * Last display mode that applyDefaultMode can return to: 0 or 1, or also 4 on model 258; -1
     * until applyStatusByte has seen one.
     */
    public byte savedMode;
    /**
     * While a holding flag is true, reports for its field that do not come with pageNo 1 are
     * ignored, both as single commands and inside status frames: A guards mute and power, B
     * amplifier mode, C channel and input, D feedback and, inside status frames, gain.
     */
    public boolean holdingA;
    public boolean holdingB;
    public boolean holdingC;
    public boolean holdingD;

    /**
     * Builds every setting with its default, key and option list. The first number in each key
     * matches the parseMessage case that reports the same field: 18 mute, 30 gain, 21 input, 52
     * channel, 50 amplifier mode, 96 shortcuts, 64 display mode, 65 enabled, 66 brightness, 67
     * color, 49 feedback and 80 for the room, role and group block. The MAC string passed in
     * becomes the identifier that equals, hashCode and getDisplayName rely on.
     */
    public AmplifierDevice(final String macAddr) {
        random = new Random();
        clearHoldingARunnable = new Runnable() {

            @Override
            public void run() {
                AmplifierDevice.this.holdingA = false;
            }
        };
        clearHoldingBRunnable = new Runnable() {

            @Override
            public void run() {
                AmplifierDevice.this.holdingB = false;
            }
        };
        clearHoldingCRunnable = new Runnable() {

            @Override
            public void run() {
                AmplifierDevice.this.holdingC = false;
            }
        };
        clearHoldingDRunnable = new Runnable() {

            @Override
            public void run() {
                AmplifierDevice.this.holdingD = false;
            }
        };
        this.listener = null;
        this.type = ProductModel.A1;
        this.model = -1;
        this.lastSequence = -1;
        this.active = false;
        this.suppressed = false;
        this.lastContact = new Date();
        this.currentPage = 0;
        this.connectionState = 0;
        // The same value clearState restores; parseMessage reads it as "no command-0 packet
        // handled yet" and replaces it with 0 on the first one.
        this.capabilities = 0x80000000;
        this.handler = new Handler(Looper.getMainLooper());
        this.holdingA = false;
        this.holdingB = false;
        this.holdingC = false;
        this.holdingD = false;
        this.powerFlag = false;
        this.flagP = false;
        this.flagQ = false;
        this.levelA = 0;
        this.levelB = 0;
        this.minGain = 0;
        this.maxGain = 0;
        this.levelC = 0;
        this.levelD = 0;
        this.savedMode = -1;

        // applyPowerState, setMonitor and getDim all treat option value 1 as muted and 0 as
        // unmuted.
        muteSetting = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18),
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"Muted", (byte)1));
                    add(new Pair<>((Object)"Unmuted", (byte)0));
                }}, (byte)0);
        muteSetting.setListener(this);
        FormulaLabeler gainFormula = new FormulaLabeler("", "", "", new float[]{0, 0.5f}, 2, 2);
        // Range -36..36 in 73 steps, one per whole unit of the 72-unit span; pushSettings later
        // narrows all three sliders to 49-step windows. The sub-byte 0, 1 or 2 in each key matches
        // the channel numbers setGainLevel switches on.
        gainMain = new SeekBarSettingsItem(false, "Gain", gainFormula, 1, Setting.Packet.encodeShortByte(30, (byte)2), -36, 36, 73, 0);
        gainMain.setListener(this);
        gainOne = new SeekBarSettingsItem(false, "Gain 1", gainFormula, 1, Setting.Packet.encodeShortByte(30, (byte)0), -36, 36, 73, 0);
        gainOne.setListener(this);
        gainTwo = new SeekBarSettingsItem(false, "Gain 2", gainFormula, 1, Setting.Packet.encodeShortByte(30, (byte)1), -36, 36, 73, 0);
        gainTwo.setListener(this);
        // Input values 1 to 5; status byte 7's low five bits and command 21 select among them, and
        // pushSettings gives input value 1 its own gain window.
        inputSetting = new ChoiceSetting(true, "Input", Setting.Packet.encodeShort(21),
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"", (byte)1));
                    add(new Pair<>((Object)"", (byte)2));
                    add(new Pair<>((Object)"", (byte)3));
                    add(new Pair<>((Object)"", (byte)4));
                    add(new Pair<>((Object)"", (byte)5));
                }}, (byte)1);
        inputSetting.setListener(this);
        // Channel values come from the top three bits of status byte 7 or from command 52;
        // pushSettings shows this choice only with two active analog slots and an amplifier mode
        // other than 0 or 1.
        channelSetting = new ChoiceSetting(true, "Channel", Setting.Packet.encodeShort(52),
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"Left", (byte)0));
                    add(new Pair<>((Object)"Right", (byte)1));
                }}, (byte)0);
        channelSetting.setListener(this);
        // Values 1 and 2 split gain and feedback into per-channel sliders and value 3 changes the
        // gain window and label handling; refreshOptionLists replaces this list when the installed
        // analog slots change.
        amplifierModeSetting = new ChoiceSetting(true, "Amplifier mode", Setting.Packet.encodeShort(50),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("Stereo", (byte) 0));
                    add(new Pair<Object, Byte>("Mono active bi-amp", (byte) 1));
                    add(new Pair<Object, Byte>("Mono passive bi-amp", (byte) 2));
                    add(new Pair<Object, Byte>("Bridge", (byte) 3));
                    add(new Pair<Object, Byte>("Monaural 1", (byte) 4));
                    add(new Pair<Object, Byte>("Monaural 2", (byte) 5));
                }}, (byte)0);
        amplifierModeSetting.setListener(this);
        // Six shortcut slots keyed 96 plus their index byte 0..5, all sharing one option list;
        // applyShortcut manages which of them are visible.
        shortcuts = new ChoiceSetting[6];
        // Value 8 is left out here; refreshOptionLists adds it for models up to 258 once slot data
        // has been decoded.
        final ArrayList<Pair<Object, Byte>> options = new ArrayList<Pair<Object,Byte>>(){{
            add(new Pair<Object, Byte>("None", (byte) 0));
            add(new Pair<Object, Byte>("Global feedback", (byte) 1));
            add(new Pair<Object, Byte>("Input", (byte) 2));
            add(new Pair<Object, Byte>("Amplifier mode", (byte) 3));
            add(new Pair<Object, Byte>("Gain", (byte) 4));
            add(new Pair<Object, Byte>("Channel", (byte) 5));
            add(new Pair<Object, Byte>("Display mode", (byte) 6));
            add(new Pair<Object, Byte>("", (byte) 7));
            add(new Pair<Object, Byte>("Color", (byte) 9));
        }};
        for (byte i=0;i<=5;i++) {
            shortcuts[i] = new ChoiceSetting(true, String.format(Locale.US, "Shortcut %d", i + 1),
                    Setting.Packet.encodeShortByte(96, i), options, (byte)0);
            shortcuts[i].setListener(this);
        }
        // Display modes for every model except 258; applyStatusByte, getMode and setMode switch
        // between this and displayModeLegacy by model, and both share key 64.
        displayModeSetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("Off", (byte) 0));
                    add(new Pair<Object, Byte>("Status", (byte) 1));
                    add(new Pair<Object, Byte>("Power", (byte) 2));
                    add(new Pair<Object, Byte>("Temperature", (byte) 3));
                }}, (byte)1);
        displayModeSetting.setListener(this);
        // Model 258 variant with the extra value 4, which is both its default and what
        // applyDefaultMode falls back to on that model.
        displayModeLegacy = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("Off", (byte) 0));
                    add(new Pair<Object, Byte>("", (byte) 4));
                    add(new Pair<Object, Byte>("Status", (byte) 1));
                    add(new Pair<Object, Byte>("Power", (byte) 2));
                    add(new Pair<Object, Byte>("Temperature", (byte) 3));
                }}, (byte)4);
        displayModeLegacy.setListener(this);
        // Toggle mapping is inverted: true is sent as 0 and false as 1, so byte 0 from command 65
        // or frame byte 10 selects true.
        enabledSetting = new ToggleSetting(true, "", Setting.Packet.encodeShort(65),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>(true, (byte) 0));
                    add(new Pair<Object, Byte>(false, (byte) 1));
                }}, (byte)0);
        enabledSetting.setListener(this);
        FormulaLabeler brightnessLabeler = new FormulaLabeler("", new float[]{0, 10});
        brightnessHeader = new ValueSettingsItem(true, "Brightness");
        // Sub-bytes 3, 4 and 2 match the channels checkSlotLevel switches on; each slider starts
        // at 1..10 in 10 steps, and the extended frame can replace the normal and dimmed maxima.
        normalBrightness = new SeekBarSettingsItem("\t\tNormal", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte)3), 1, 10, 10, 10);
        normalBrightness.setListener(this);
        dimmedBrightness = new SeekBarSettingsItem("\t\tDimmed", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte)4), 1, 10, 10, 10);
        dimmedBrightness.setListener(this);
        brightness = new SeekBarSettingsItem("Brightness", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte)2), 1, 10, 10, 10);
        brightness.setListener(this);
        final ArrayList<Pair<Object,Byte>> colors = new ArrayList<Pair<Object,Byte>>(){{
            add(new Pair<>((Object)0xffff0000, (byte)0));
            add(new Pair<>((Object)0xff00ff00, (byte)1));
            add(new Pair<>((Object)0xff0000ff, (byte)2));
            add(new Pair<>((Object)0xffffffff, (byte)3));
            add(new Pair<>((Object)0xffffff00, (byte)4));
            add(new Pair<>((Object)0xffff00ff, (byte)5));
            add(new Pair<>((Object)0xff00ffff, (byte)6));
            add(new Pair<>((Object)0x00000000, (byte)7));
        }};
        // Sub-bytes 0 and 2 match the channels applyAnalogSlot uses to route color data to
        // colorOne or colorTwo; buildSettingGroups shows colorTwo only on model 258.
        colorOne = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte)0),
                colors,
                new byte[]{0, 10}, new byte[]{});
        colorOne.setListener(this);
        colorTwo = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte)2),
                colors,
                new byte[]{0, 10}, new byte[]{});
        colorTwo.setListener(this);
        FormulaLabeler feedbackFormula = new FormulaLabeler(null, null, "", new float[]{0, 20}, 2, 2);
        // Feedback 0..5 in 6 steps; sub-bytes 0, 1 and 2 match the setFeedbackLevel channels, and
        // status frames fill each channel from one nibble of byte 8.
        feedbackMain = new SeekBarSettingsItem(false, "Global feedback", feedbackFormula, 1, Setting.Packet.encodeShortByte(49, (byte)2), 0, 5, 6, 0);
        feedbackMain.setListener(this);
        feedbackOne = new SeekBarSettingsItem(false, "Global feedback 1", feedbackFormula, 1, Setting.Packet.encodeShortByte(49, (byte)0), 0, 5, 6, 0);
        feedbackOne.setListener(this);
        feedbackTwo = new SeekBarSettingsItem(false, "Global feedback 2", feedbackFormula, 1, Setting.Packet.encodeShortByte(49, (byte)1), 0, 5, 6, 0);
        feedbackTwo.setListener(this);
        // Holds a single entry whose object is null until updateEthernetSlot stores the integer
        // read from the first two bytes of a response frame; matchesScope compares that integer.
        firmwareVersion = new ValueSettingsItem(true, "Firmware version", 0,
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)null,(byte)0));
                }}, (byte)0);
        slotEthernet = new ValueSettingsItem(true, "Slot ethernet", 0,
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"None", (byte)0));
                    add(new Pair<>((Object)"Control", (byte)0x40));
                }}, (byte)0);
        // Shared by both analog slots; values 1 and 2 count as active in countActiveSlots and as
        // analog inputs in anySlotMatches.
        final ArrayList<Pair<Object,Byte>> analogOptions = new ArrayList<Pair<Object,Byte>>(){{
            add(new Pair<>((Object)"Unknown", (byte)0xff));
            add(new Pair<>((Object)"None", (byte)0x00));
            add(new Pair<>((Object)"Analog in left", (byte)0x01));
            add(new Pair<>((Object)"Analog in right", (byte)0x02));
            add(new Pair<>((Object)"Digital in", (byte)0x03));
        }};
        slotAnalog1 = new ValueSettingsItem(true, "Slot analog 1", 0,
                analogOptions, (byte)0);
        slotAnalog2 = new ValueSettingsItem(true, "Slot analog 2", 0,
                analogOptions, (byte)0);
        // Index 0 is the ethernet slot; anySlotMatches and countActiveSlots loop only over indices
        // 1 and 2, so the order here must stay.
        slots = new ValueSettingsItem[]{slotEthernet, slotAnalog1, slotAnalog2};
        macAddress = new ValueSettingsItem(true, "MAC address", 0,
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)macAddr, (byte)0));
                }}, (byte)0);
        // Starts as the loopback address so getInetAddress has a value before setAddress stores
        // the address taken from a command-0 packet.
        ipAddress = new ValueSettingsItem(true, "IP address", 0,
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)InetAddress.getLoopbackAddress(), (byte)0));
                }}, (byte)0);
        ipSettings = new ValueSettingsItem(true, "IP settings", 0,
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"", (byte)0));
                    add(new Pair<>((Object)"Direct-Link", (byte)1));
                    add(new Pair<>((Object)"Manual", (byte)2));
                }}, (byte)0);
        // The settings keyed 80 together make up the block buildPacket assembles; role value 4
        // (Custom) makes pushSettings show the room and group settings.
        rolePreset = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(80, (byte)1),
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"Power master", (byte)1));
                    add(new Pair<>((Object)"Master", (byte)2));
                    add(new Pair<>((Object)"Client", (byte)3));
                    add(new Pair<>((Object)"Custom", (byte)4));
                }}, (byte)2);
        rolePreset.setListener(this);
        // Command-0 packets select the room from the packet's sequence field, and getFlags and
        // setFlags read and write it.
        room = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte)0),
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"1", (byte)0));
                    add(new Pair<>((Object)"2", (byte)1));
                    add(new Pair<>((Object)"3", (byte)2));
                    add(new Pair<>((Object)"4", (byte)3));
                    add(new Pair<>((Object)"5", (byte)4));
                    add(new Pair<>((Object)"6", (byte)5));
                    add(new Pair<>((Object)"7", (byte)6));
                }}, (byte)0);
        room.setListener(this);
        powerOverEthernet = new ChoiceSetting(true, "", Setting.Packet.encodeShortByte(80, (byte)5),
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"", (byte)0));
                    add(new Pair<>((Object)"If Power-over-Ethernet", (byte)1));
                    add(new Pair<>((Object)"Yes", (byte)2));

                }}, (byte)1);
        powerOverEthernet.setListener(this);
        // Sub-byte 6 matches the name section in buildPacket, which pads or cuts the name to 13
        // bytes with a zero last byte.
        nickname = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte)6),
                "Device rename", 13, true, "");
        nickname.setListener(this);
        powerOffCommand = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte)7),
                new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<>((Object)"", (byte)0));
                    add(new Pair<>((Object)"Yes", (byte)1));
                }}, (byte)1);
        powerOffCommand.setListener(this);
        roomFunctions = new ValueSettingsItem(true, "Room functions");
        groupFunctions = new ValueSettingsItem(true, "Group functions");
        final ArrayList<Pair<Object,Byte>> groups = new ArrayList<Pair<Object,Byte>>(){{
            add(new Pair<>((Object)"Group 1", (byte)0));
            add(new Pair<>((Object)"Group 2", (byte)1));
            add(new Pair<>((Object)"Group 3", (byte)2));
            add(new Pair<>((Object)"Group 4", (byte)3));
            add(new Pair<>((Object)"Group 5", (byte)4));
            add(new Pair<>((Object)"Group 6", (byte)5));
            add(new Pair<>((Object)"Group 7", (byte)6));
            add(new Pair<>((Object)"Group 8", (byte)7));
        }};
        // Its key sub-bytes (3, 0) and groupPower's (2, 1) are the pairs buildLegacyPacket and
        // buildPacketV2 compare with the section number to recognise group edits.
        groupMute = new FlagsSettingsItem(true, "\t\tMute", Setting.Packet.encodeShortBytes2(80, (byte)3, (byte)0),
                groups, (byte)0, false, false);
        groupMute.setListener(this);
        groupPower = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(80, (byte)2, (byte)1),
                groups, (byte)0, false, false);
        groupPower.setListener(this);
    }

    /**
     * Decodes the status part of a model 259 command-0 packet. The packet flags give group power;
     * then byte 0 the mute group flags, byte 5 mute and power, byte 6 amplifier mode, byte 7
     * channel and input, byte 8 the two feedback nibbles, bytes 9 and 10 the two gains, bytes 11
     * to 16 the level words and gain bounds, and bytes 17 and 18 two more levels with flag bits.
     * Each group is read only when the payload reaches it and, for settable fields, its holding
     * flag is clear. Returns the OR of the change bits.
     */
    private int parseStatusFrame(final int flags, final byte[] pdu){
        int len = 0;

        // Calculate the frame length.
        if(pdu != null){ len = pdu.length; }

        // Group power flag.
        int modified = this.matchesLevel(1, flags) ? 0xd : 0;

        // Parse the frame fields.
        if(len > 0){ // Mute group flags
            // Only the first byte of this five-byte copy is read, and a hit sets the mask to 0xd.
            if(this.matchesAddress(1, Arrays.copyOfRange(pdu, 0, 5))){ modified = 0xd; }
        }
        if((len > 5) && (!this.holdingA)){ // Mute and power
            if(this.applyPowerState(pdu[5])){ modified |= 0x205; }
        }
        if((len > 6) && (!this.holdingB)){ // Amplifier mode
            if(this.isModeValid(pdu[6])){ modified |= 7; }
        }
        // Example: byte 0x23 gives channel (0x23 >> 5) & 7 = 1 and input 0x23 & 0x1f = 3.
        if((len > 7) && (!this.holdingC)){ // Channel
            if(this.isInputValid((byte)((pdu[7] >> 5) & 0x07))){ modified |= 5; }

            // Input.
            if(this.isGroupActive((byte)(pdu[7] & 0x1f))){ modified |= 0x407; }
        }
        // Example: byte 0x35 sets feedback channel 0 to 3 and channel 1 to 5; both calls also
        // write feedbackMain, which ends holding the channel 1 value. The gain pair below behaves
        // the same way.
        if((len > 8) && (!this.holdingD)){ // Global feedback.
            if(this.setFeedbackLevel((byte)0, (byte)((pdu[8] >> 4) & 0x0f))){ modified |= 5; }
            if(this.setFeedbackLevel((byte)1, (byte)(pdu[8] & 0x0f))){ modified |= 5; }
        }
        if((len > 10) && (!this.holdingD)){ // Gain.
            if(this.setGainLevel((byte)0, pdu[9])){ modified |= 1; }
            if(this.setGainLevel((byte)1, pdu[10])){ modified |= 1; }
        }
        // Bytes 11 to 16 hold two 16-bit levels, each passed through decodeLevel, followed by the
        // min and max gain bytes.
        if(len >= 17){
            if(this.updateLevelsFromFrame(Arrays.copyOfRange(pdu, 11, 17))){ modified |= 4; }
        }
        // Bytes 17 and 18 carry levels C and D in their low seven bits and flags P and Q in bit 7.
        if(len >= 19){
            if(this.updateLevels(Arrays.copyOfRange(pdu, 17, 19))){ modified |= 4; }
        }

        return modified;
    }

    // Decodes the two level bytes and their flag bits.
    private boolean updateLevels(final byte[] pdu){
        boolean modified = false;

        // Example: 0x85 gives level 5 with the flag set, 0x05 level 5 with it clear; a difference
        // in any of the four stored values reports a change.
        final int ulC = (Packet.unsignedByte(pdu[0]));
        final int ulD = (Packet.unsignedByte(pdu[1]));
        final int pC = this.stripFlag(ulC);
        final int pD = this.stripFlag(ulD);
        final boolean pFlagP = this.hasHighBit(ulC);
        final boolean pFlagQ = this.hasHighBit(ulD);

        if(this.levelC != pC){ this.levelC = pC; modified = true; }
        if(this.levelD != pD){ this.levelD = pD; modified = true; }
        if(this.flagP != pFlagP){ this.flagP = pFlagP; modified = true; }
        if(this.flagQ != pFlagQ){ this.flagQ = pFlagQ; modified = true; }

        return modified;
    }

    /**
     * Stores value in the given shortcut, then walks the shortcuts after it: a 0 hides every later
     * one, while a non-zero value shows the following slots up to and including the first whose
     * value is 0, so one empty slot stays open after the filled ones when there is one. Returns
     * whether the setting was one of the six shortcuts.
     */
    private boolean applyShortcut(Setting setting, byte value) {
        boolean matched = false;
        for (int lps = 0; lps <= 5; lps += 1) {
            final ChoiceSetting shortcut = shortcuts[lps];
            if (shortcut == null) continue;
            if (shortcut.equals(setting)) {
                setting.updateFrom(new byte[]{value});

                matched = true;
            }
            else if (matched) {
                if (value == 0) shortcut.setVisible(false);
                else {
                    shortcut.setVisible(true);
                    // Stops at the first empty slot just shown; slots beyond it keep the
                    // visibility left by earlier calls, which is why applyShortcuts works from
                    // index 5 down.
                    if (shortcut.getValues()[0] == 0) break;
                }
            }
        }
        return matched;
    }

    /**
     * Models up to 258, including -1 before any model is known, get the block without the
     * power-off byte; every other model gets buildPacketV2.
     */
    private byte[] buildPacket(final int destination, int section, final byte[] value){
        if(this.model <= 258){
            return this.buildLegacyPacket(destination, section, value);
        }else{
            return this.buildPacketV2(destination, section, value);
        }
    }

    /**
     * Only flags value 2, passed when updateSlots reports a change, rebuilds the lists; any other
     * value leaves them as they are, and the result is false either way. With 2 active analog
     * slots all six amplifier modes are offered, with 1 only values 2 to 5, and with none the list
     * stays unchanged. Shortcut lists gain value 8 on models up to 258, and the
     * Power-over-Ethernet list offers value 2 only while the ethernet slot holds 0x40.
     */
    private boolean refreshOptionLists(int flags){
        if(flags == 2){
            int slotCount = this.countActiveSlots();

            if(slotCount == 2){
                // Two active slots: all modes.
                final ArrayList<Pair<Object,Byte>> options = new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<Object,Byte>("Stereo", (byte)0));
                    add(new Pair<Object,Byte>("Mono active bi-amp", (byte)1));
                    add(new Pair<Object,Byte>("Mono passive bi-amp", (byte)2));
                    add(new Pair<Object,Byte>("Bridge", (byte)3));
                    add(new Pair<Object,Byte>("Monaural 1", (byte)4));
                    add(new Pair<Object,Byte>("Monaural 2", (byte)5));
                }};
                amplifierModeSetting.setOptions(options);
            }else if(slotCount == 1){
                // One active slot: no stereo or active bi-amp modes.
                final ArrayList<Pair<Object,Byte>> options = new ArrayList<Pair<Object,Byte>>(){{
                    add(new Pair<Object,Byte>("Mono passive bi-amp", (byte)2));
                    add(new Pair<Object,Byte>("Bridge", (byte)3));
                    add(new Pair<Object,Byte>("Monaural 1", (byte)4));
                    add(new Pair<Object,Byte>("Monaural 2", (byte)5));
                }};
                amplifierModeSetting.setOptions(options);
            }

            final ArrayList<Pair<Object,Byte>> options = new ArrayList<Pair<Object,Byte>>(){{
                add(new Pair<Object,Byte>("None", (byte)0));
                add(new Pair<Object,Byte>("Global feedback", (byte)1));
                add(new Pair<Object,Byte>("Input", (byte)2));
                add(new Pair<Object,Byte>("Amplifier mode", (byte)3));
                add(new Pair<Object,Byte>("Gain", (byte)4));
                add(new Pair<Object,Byte>("Channel", (byte)5));
                add(new Pair<Object,Byte>("Display mode", (byte)6));
                add(new Pair<Object,Byte>("", (byte)7));
                // Evaluated when refreshOptionLists runs, so it follows the model stored by the
                // latest command-0 packet.
                if (AmplifierDevice.this.model <= 258)
                    add(new Pair<Object, Byte>("Brightness", (byte) 8));
                add(new Pair<Object,Byte>("Color", (byte)9));
            }};
            for(byte b=0;b<=5;b++) {
                shortcuts[b].setOptions(options);
            }

            final ArrayList<Pair<Object,Byte>> poeOptions = new ArrayList<Pair<Object,Byte>>(){{
                add(new Pair<Object,Byte>("", (byte)0));
                add(new Pair<Object,Byte>("If Power-over-Ethernet", (byte)1));
                if((AmplifierDevice.this.slotEthernet.getValue() == (byte)0x40)){
                    add(new Pair<Object,Byte>("Yes", (byte)2));
                }
            }};
            powerOverEthernet.setOptions(poeOptions);
        }

        return false;
    }

    /**
     * Recomputes visibility and gain windows from the slots, amplifier mode, input and role
     * preset; parseMessage calls it when a change mask has bits 0 and 1 both set while
     * connectionState is 2. Returns true if any setVisible call reported a change; the setRange
     * calls do not count.
     */
    private boolean pushSettings() {
        boolean modified = false;
        final byte bridgeValue = this.amplifierModeSetting.getValue();

        modified |= this.amplifierModeSetting.setVisible(this.anySlotMatches((byte)0x80));
        // Example: two analog slots in mode 3 show the channel choice; mode 0 or 1, or only one
        // active slot, hides it.
        modified |= this.channelSetting.setVisible((this.countActiveSlots() == 2) && (bridgeValue != 0) && (bridgeValue != 1));
        modified |= this.inputSetting.setVisible(this.anySlotMatches((byte)0x80));

        if(this.anySlotMatches((byte)0x80)) {
            // getSelectedSource returns null when inputSetting is hidden, so inputIndex becomes -1
            // and counts as "not input 1" below.
            Option option = this.getSelectedSource();
            final int inputIndex = (option != null) ? option.getId() : -1;

            // Set the gain range.
            if(bridgeValue == 3 && inputIndex == 1){
                // Each window spans 48 units in 49 whole steps: bridge mode 3 with input 1 gives
                // -12..36, neither condition gives -36..12, and exactly one of the two gives
                // -24..24.
                this.gainMain.setRange(-12, 36, 49);
                this.gainOne.setRange(-12, 36, 49);
                this.gainTwo.setRange(-12, 36, 49);
            }else if(bridgeValue != 3 && inputIndex != 1){
                this.gainMain.setRange(-36, 12, 49);
                this.gainOne.setRange(-36, 12, 49);
                this.gainTwo.setRange(-36, 12, 49);
            }else{
                this.gainMain.setRange(-24, 24, 49);
                this.gainOne.setRange(-24, 24, 49);
                this.gainTwo.setRange(-24, 24, 49);
            }

            // Bi-amp modes 1 and 2 show the per-channel gain and feedback sliders; every other
            // mode shows the single main sliders, which setGainLevel and setFeedbackLevel keep
            // equal to the last channel written.
            if ((bridgeValue == 2) || (bridgeValue == 1)) {
                // Set the individual gain and global feedback for two channels.
                modified |= this.gainMain.setVisible(false);
                modified |= this.gainOne.setVisible(true);
                modified |= this.gainTwo.setVisible(true);

                modified |= this.feedbackMain.setVisible(false);
                modified |= this.feedbackOne.setVisible(true);
                modified |= this.feedbackTwo.setVisible(true);
            } else {
                // Set the unified gain and global feedback.
                modified |= this.gainMain.setVisible(true);
                modified |= this.gainOne.setVisible(false);
                modified |= this.gainTwo.setVisible(false);

                modified |= this.feedbackMain.setVisible(true);
                modified |= this.feedbackOne.setVisible(false);
                modified |= this.feedbackTwo.setVisible(false);
            }
        }else{
            modified |= this.gainMain.setVisible(false);
            modified |= this.gainOne.setVisible(false);
            modified |= this.gainTwo.setVisible(false);

            modified |= this.feedbackMain.setVisible(false);
            modified |= this.feedbackOne.setVisible(false);
            modified |= this.feedbackTwo.setVisible(false);
        }

        // The IP settings are shown only while the ethernet slot holds 0x40, which updateSlots
        // writes on every slot update.
        modified |= this.ipSettings.setVisible(this.matchesPowerOn((byte)0x40));

        // Role preset 4 (Custom) exposes the room and group function settings; any other preset
        // hides them.
        if(this.rolePreset.getValue() == 4){
            modified |= this.groupPower.setVisible(true);
            modified |= this.groupMute.setVisible(true);
            modified |= this.roomFunctions.setVisible(true);
            modified |= this.groupFunctions.setVisible(true);
        }else{
            modified |= this.groupPower.setVisible(false);
            modified |= this.groupMute.setVisible(false);
            modified |= this.roomFunctions.setVisible(false);
            modified |= this.groupFunctions.setVisible(false);
        }

        return modified;
    }

    /**
     * Builds the whole command-80 block from current setting values, putting value in place of the
     * one section being changed. Layout: room, role preset, group power byte (0x40 or 0), mute
     * group byte, seven zero bytes, IP settings, Power-over-Ethernet and a 13-byte name. With one
     * byte per setting the block is 26 bytes, the same length and field order parseCompactFrame
     * reads back.
     */
    private byte[] buildLegacyPacket(final int destination, final int section, final byte[] value){
        final ByteArrayOutputStream s = new ByteArrayOutputStream();

        try{
            // System
            if(section == 0x00){ // Room
                s.write(value);
            }else{
                s.write(this.room.getValues());
            }
            if(section == 0x01){ // Role preset
                s.write(value);
            }else{
                s.write(this.rolePreset.getValues());
            }
            // For a group power edit, value[1] non-zero turns the flag on; for any other section
            // the stored flag for destination is sent.
            if(section == Packet.bytesToUnsignedShort((byte)0x02, (byte)0x01)){ // Group power select
                s.write((value[1] != 0) ? (byte)0x40 : 0);
            }else{
                s.write((byte)(this.groupPower.getFlag(destination) ? 0x40 : 0));
            }

            // Mute group.
            byte intMute = 0;
            // Example: value {1, 1} gives 1 | 0x08 = 0x09, written as 0x90 after the four-bit
            // shift below.
            if(section == Packet.bytesToUnsignedShort((byte)0x03, (byte)0x00)){ // Mute group select
                intMute = value[0];

                if(value[1] != 0){
                    intMute |= 0x08;
                }
            }else{
                intMute = this.groupMute.getSelectedByte();

                if(this.groupMute.getFlag(destination)){
                    intMute |= 0x08;
                }
            }
            s.write((byte)((intMute) << 4));

            // Reserved bytes.
            for(int lpz = 0; lpz < 7; lpz += 1){
                // These zeros fill block positions 4 to 10, so the mute byte and this padding form
                // the eight bytes parseCompactFrame hands to matchesAddress.
                s.write(0);
            }

            // Add the rest.
            if(section == 0x04){ // IP settings
                s.write(value);
            }else{
                s.write(this.ipSettings.getValues());
            }
            if(section == 0x05){ // Power-over-Ethernet
                s.write(value);
            }else{
                s.write(this.powerOverEthernet.getValues());
            }
            byte[] name = (section == 0x06) ? value : this.nickname.getValues(); // Name

            // Correct or add the null-termination byte.
            byte[] newName = (name != null) ? name : "".getBytes();
            // copyOf pads a short name with zeros or cuts a long one, and forcing the last byte to
            // 0 keeps at most 12 characters. Example: "Stage left amp" (14 bytes) goes out as
            // "Stage left a" followed by 0.
            newName = Arrays.copyOf(newName, 13);
            newName[newName.length - 1] = (byte)0x00;

            // Add the name with a null terminator.
            s.write(newName);
        }catch(final IOException err){
            err.printStackTrace();
        }

        try {
            s.close();
        } catch (final IOException err) {
            err.printStackTrace();
        }

        return s.toByteArray();
    }

    /**
     * Same layout as buildLegacyPacket followed by one power-off command byte; buildPacket picks
     * it for models above 258.
     */
    private byte[] buildPacketV2(final int destination, final int section, final byte[] value){
        final ByteArrayOutputStream s = new ByteArrayOutputStream();

        try{
            // System
            if(section == 0x00){ // Room
                s.write(value);
            }else{
                s.write(this.room.getValues());
            }
            if(section == 0x01){ // Role preset
                s.write(value);
            }else{
                s.write(this.rolePreset.getValues());
            }
            if(section == Packet.bytesToUnsignedShort((byte)0x02, (byte)0x01)){ // Group power select
                s.write((value[1] != 0) ? (byte)0x40 : 0);
            }else{
                s.write((byte)(this.groupPower.getFlag(destination) ? 0x40 : 0));
            }

            // Mute group.
            byte intMute = 0;
            if(section == Packet.bytesToUnsignedShort((byte)0x03, (byte)0x00)){ // Mute group select
                intMute = value[0];

                if(value[1] != 0){
                    intMute |= 0x08;
                }
            }else{
                intMute = this.groupMute.getSelectedByte();

                if(this.groupMute.getFlag(destination)){
                    intMute |= 0x08;
                }
            }
            s.write((byte)((intMute) << 4));

            // Reserved bytes.
            for(int lpz = 0; lpz < 7; lpz += 1){
                s.write(0);
            }

            // Add the rest.
            if(section == 0x04){ // IP settings
                s.write(value);
            }else{
                s.write(this.ipSettings.getValues());
            }
            if(section == 0x05){ // Power-over-Ethernet
                s.write(value);
            }else{
                s.write(this.powerOverEthernet.getValues());
            }
            byte[] name = (section == 0x06) ? value : this.nickname.getValues(); // Name

            // Correct or add the null-termination byte.
            byte[] newName = (name != null) ? name : "".getBytes();
            newName = Arrays.copyOf(newName, 13);
            newName[newName.length - 1] = (byte)0x00;

            // Add the name with a null terminator.
            s.write(newName);
            // Section 7 is the power-off command, the one field the legacy block does not carry.
            if(section == 0x07){ // Power off command
                s.write(value);
            }else{
                s.write(this.powerOffCommand.getValues());
            }
        }catch(final IOException err){
            err.printStackTrace();
        }

        try {
            s.close();
        } catch (final IOException err) {
            err.printStackTrace();
        }

        return s.toByteArray();
    }

    /**
     * Lists the settings of each section in the order of getSectionNames; model 258 swaps in the
     * legacy display mode, colorTwo and the single brightness slider and drops the power-off
     * command. A new array is built on every call, so buildSection always follows the current
     * model.
     */
    private Object[][] buildSettingGroups() {
        // Create the setting groups.
        Object[][] groups = new Object[][]{
                new Object[]{ // Audio
                        muteSetting, inputSetting, channelSetting, amplifierModeSetting, gainMain, gainOne, gainTwo, feedbackMain, feedbackOne, feedbackTwo
                },
                new Object[]{ // Display
                        displayModeSetting, enabledSetting, brightnessHeader, normalBrightness, dimmedBrightness, colorOne
                },
                new Object[]{ // Shortcuts
                        shortcuts[0], shortcuts[1], shortcuts[2], shortcuts[3], shortcuts[4], shortcuts[5]
                },
                new Object[]{ // Installed options
                        firmwareVersion, slotEthernet, slotAnalog1, slotAnalog2
                },
                new Object[]{ // Network
                        macAddress, ipAddress, ipSettings, nickname, rolePreset, room, powerOverEthernet, powerOffCommand, roomFunctions, groupPower, groupFunctions, groupMute
                }
        };
        if (this.model == 258) {
            groups = new Object[][]{
                    new Object[]{ // Audio
                            muteSetting, inputSetting, channelSetting, amplifierModeSetting, gainMain, gainOne, gainTwo, feedbackMain, feedbackOne, feedbackTwo
                    },
                    new Object[]{ // Display
                            displayModeLegacy, enabledSetting, colorTwo, brightness
                    },
                    new Object[]{ // Shortcuts
                            shortcuts[0], shortcuts[1], shortcuts[2], shortcuts[3], shortcuts[4], shortcuts[5]
                    },
                    new Object[]{ // Installed options
                            firmwareVersion, slotEthernet, slotAnalog1, slotAnalog2
                    },
                    new Object[]{ // Network
                            macAddress, ipAddress, ipSettings, nickname, rolePreset, room, powerOverEthernet, roomFunctions, groupPower, groupFunctions, groupMute
                    }
            };
        }
        return groups;
    }

    /**
     * Drops the command when applyPacket has not set a listener; otherwise forwards it with 2 as
     * the first argument.
     */
    private void sendCommand(final int cmd, final byte[] payload) {
        if (this.listener != null) {
            this.listener.onData(2, this, cmd, payload);
        }
    }

    /**
     * Selects the amplifier mode value and returns what selectValue reports.
     */
    private boolean isModeValid(final byte mode){
        return this.amplifierModeSetting.selectValue(mode);
    }

    /**
     * Channels 0 and 2 update the first per-channel slider and channel 1 the second; the main
     * slider copies every value, but only the per-channel slider's result is returned.
     */
    private boolean setGainLevel(final byte channel, final int level){
        switch(channel){
            case 0:
            case 2:
                this.gainMain.setValue(level);
                return this.gainOne.setValue(level);
            case 1:
                this.gainMain.setValue(level);
                return this.gainTwo.setValue(level);
            default:
                return false;
        }
    }

    /**
     * Example: 0x2100 (8448) is above 8192, so it becomes (8448 - 8192) * 10 = 2560 plus 0 to 7;
     * 0x1000 (4096) and exactly 8192 pass through unchanged.
     */
    private int decodeLevel(final int value){
        // Only the low 14 bits are used.
        int out = value & 0x3fff;

        if(out > 8192) {
            // Values above 8192 are scaled and get a small random offset.
            out = (out - 8192) * 10 + this.random.nextInt(8);
        }

        return out;
    }
    /**
     * The ethernet slot is set to 0x40 on every call, whatever the payload holds; bytes 0 and 1
     * set analog slots 1 and 2 when present.
     */
    private boolean updateSlots(final byte[] pdu){
        boolean modified = false;
        final int len = pdu.length;

        // Add the ethernet slot value.
        modified |= this.slotEthernet.setValue(
                (byte)0x40
        );

        // Add the analog slot 1 value.
        if(len > 0){
            modified |= this.slotAnalog1.setValue(pdu[0]);
        }

        // Add the analog slot 2 value.
        if(len > 1){
            modified |= this.slotAnalog2.setValue(pdu[1]);
        }

        return modified;
    }

    // Updates a brightness level; a positive maximum also sets the range.
    private boolean checkSlotLevel(final byte channel, final int level, final int maximumLevel){
        switch(channel){
            case 0:
            case 2:
                return this.brightness.setValue(level);
            // Example from the extended frame: maximum 8 and level 5 make the normal slider 1..8
            // in 8 steps set to 5; callers pass -1 to keep the current range.
            case 0x03:
                if(maximumLevel >= 1) {
                    this.normalBrightness.setRange(1, maximumLevel, maximumLevel);
                }
                return this.normalBrightness.setValue(level);
            case 0x04:
                if(maximumLevel >= 1) {
                    this.dimmedBrightness.setRange(1, maximumLevel, maximumLevel);
                }
                return this.dimmedBrightness.setValue(level);
            default:
                return false;
        }
    }

    /**
     * Selects the channel value, not an input.
     */
    private boolean isInputValid(final byte pInput){
        return this.channelSetting.selectValue(pInput);
    }

    /**
     * pdu[4] goes through checkSlotLevel with the same channel, so channel 0 data also sets the
     * single brightness slider; the whole array, brightness byte included, is then handed to the
     * color setting.
     */
    private boolean applyAnalogSlot(final byte channel, final byte[] pdu){
        final int len = pdu.length;

        boolean modified = false;

        // Add the brightness value.
        if(len > 4){
            modified |= this.checkSlotLevel(channel, pdu[4], -1);
        }

        // Update the color setting of the addressed display.
        switch(channel){
            case 0:
                modified |= this.colorOne.updateFrom(Arrays.copyOfRange(pdu, 0, len));

                break;
            case 2:
                modified |= this.colorTwo.updateFrom(Arrays.copyOfRange(pdu, 0, len));

                break;
            default:
                break;
        }

        return modified;
    }

    /**
     * Picks the frame decoder by model: 256 expects 22 bytes, 257 expects 38, 258 expects 47 and
     * 259 expects 52. Fewer than two bytes or any other model returns 0x80000000, which
     * parseMessage logs instead of applying.
     */
    private int parseResponse(final byte[] pdu){
        // Calculate the length.
        int len = 0;
        if(pdu != null){ len = pdu.length; }

        // Length check.
        if(len < 2){ return 0x80000000; }

        Packet.bytesToUnsignedShort(pdu[0], pdu[1]);

        if(this.model == 256) {
            return this.parseFrameShort(pdu);
        }else if(this.model == 257) {
            return this.parseFrameMedium(pdu);
        } else if (this.model == 258) {
            return this.parseFrameLong(pdu);
        } else if (this.model == 259) {
            return this.parseFrameExtended(pdu);
        }

        return 0x80000000;
    }

    /**
     * Layout of the 22-byte frame: slots at 6 to 8, display mode at 9, enabled state at 10, color
     * and brightness at 11 to 15, shortcuts at 16 to 21. Slots are decoded first so the shortcut
     * and mode lists are rebuilt before the later fields are applied.
     */
    private int parseFrameShort(final byte[] pdu){
        // Calculate the length.
        int len = 0;
        if(pdu != null) { len = pdu.length; }
        if(len != 22) { return 0x80000000; }

        Packet.bytesToUnsignedShort(pdu[0], pdu[1]);

        int modified = 0;

        // Slots.
        if(this.updateSlots( // Updates the slot values.
                Arrays.copyOfRange(pdu, 6, 9)
        )){ modified |= 0x687; this.refreshOptionLists(2); }

        // Display mode.
        modified |= this.applyStatusByte(
                pdu[9]
        );

        // Enabled state.
        if(this.isNetworkOn(
                pdu[10]
        )){ modified |= 1; }

        // Color.
        if(this.applyAnalogSlot(
                (byte)0,
                Arrays.copyOfRange(pdu, 11, 16)
        )){ modified |= 1; }

        // Shortcuts.
        if (this.applyShortcuts(
                Arrays.copyOfRange(pdu, 16, 22)
        )) {
            modified |= 3;
        }

        return modified;
    }

    /**
     * Short-frame fields plus the firmware word in bytes 0 and 1, role preset at 22, IP settings
     * at 23, Power-over-Ethernet at 24 and a 13-byte name at 25 to 37.
     */
    private int parseFrameMedium(final byte[] pdu) {
        int len = 0;
        if (pdu != null) len = pdu.length;
        if (len != 38) return 0x80000000;

        int modified = 0;

        // Firmware version.
        if(this.updateEthernetSlot(Packet.bytesToUnsignedShort(pdu[0], pdu[1]))){ modified |= 1; }

        if (this.updateSlots( // Updates the slot values.
                Arrays.copyOfRange(pdu, 6, 9)
        )) {
            modified |= 0x687;
            this.refreshOptionLists(2);
        }

        // Display mode.
        modified |= this.applyStatusByte(
                pdu[9]
        );

        // Enabled state.
        if (this.isNetworkOn(
                pdu[10]
        )) {
            modified |= 1;
        }

        // Color.
        if (this.applyAnalogSlot(
                (byte) 0,
                Arrays.copyOfRange(pdu, 11, 16)
        )) {
            modified |= 1;
        }

        // Shortcuts.
        if (this.applyShortcuts(
                Arrays.copyOfRange(pdu, 16, 22)
        )) {
            modified |= 3;
        }

        // Role preset.
        if (this.matchesRoomPreset(pdu[22])) {
            modified |= 5;
        }

        // IP settings.
        if (this.matchesMode(pdu[23])) {
            modified |= 5;
        }

        // Power-over-Ethernet.
        if (this.matchesPoeSetting(pdu[24])) {
            modified |= 5;
        }

        // Read the device's name.
        if (this.applyName(
                Arrays.copyOfRange(pdu, 25, 38)
        )) {
            modified |= 0x15;
        }

        return modified;
    }

    /**
     * Medium-frame fields followed by the group power byte at 38 and eight mute-group bytes at 39
     * to 46, both applied for destination 0.
     */
    private int parseFrameLong(final byte[] pdu){
        // Calculate the length.
        int len = 0;
        if(pdu != null) { len = pdu.length; }
        if(len != 47) { return 0x80000000; }

        int modified = 0;

        // Firmware version.
        if(this.updateEthernetSlot(Packet.bytesToUnsignedShort(pdu[0], pdu[1]))){ modified |= 1; }

        // Slots.
        if(this.updateSlots( // Updates the slot values.
                Arrays.copyOfRange(pdu, 6, 9)
        )){ modified |= 0x687; this.refreshOptionLists(2); }

        // Display mode.
        modified |= this.applyStatusByte(
                pdu[9]
        );

        // Enabled state.
        if(this.isNetworkOn(
                pdu[10]
        )){ modified |= 1; }

        // Color.
        if(this.applyAnalogSlot(
                (byte)0,
                Arrays.copyOfRange(pdu, 11, 16)
        )){ modified |= 1; }

        // Shortcuts.
        if(this.applyShortcuts(
                Arrays.copyOfRange(pdu, 16, 22)
        )){ modified |= 3; }

        // Role preset.
        if(this.matchesRoomPreset(pdu[22])){ modified |= 5; }

        // IP settings.
        if(this.matchesMode(pdu[23])){ modified |= 5; }

        // Power-over-Ethernet.
        if(this.matchesPoeSetting(pdu[24])){ modified |= 5; }

        // Read the device's name.
        if(this.applyName(
                Arrays.copyOfRange(pdu, 25, 38)
        )){ modified |= 0x15; }

        // Group power and mute flags.
        if(this.matchesLevel(0, pdu[38])){ modified |= 0xd; }
        if(this.matchesAddress(0, Arrays.copyOfRange(pdu, 39, 47))){ modified |= 0xd; }

        return modified;
    }

    /**
     * Matches the long frame up to byte 15, then: normal brightness maximum and level at 16 and
     * 17, dimmed at 18 and 19, shortcuts at 20 to 25, role, IP and Power-over-Ethernet at 26 to
     * 28, power-off command at 29, name at 30 to 42, group power at 43 and mute group at 44 to 51.
     */
    private int parseFrameExtended(final byte[] pdu){
        // Calculate the length.
        int len = 0;
        if(pdu != null) { len = pdu.length; }
        if(len != 52) { return 0x80000000; }

        int modified = 0;

        // Firmware version.
        if(this.updateEthernetSlot(Packet.bytesToUnsignedShort(pdu[0], pdu[1]))){ modified |= 1; }

        // Slots.
        if(this.updateSlots( // Updates the slot values.
                Arrays.copyOfRange(pdu, 6, 9)
        )){ modified |= 0x687; this.refreshOptionLists(2); }

        // Display mode.
        modified |= this.applyStatusByte(
                pdu[9]
        );

        // Enabled state.
        if(this.isNetworkOn(
                pdu[10]
        )){ modified |= 1; }

        // Color.
        if(this.applyAnalogSlot(
                (byte)0,
                Arrays.copyOfRange(pdu, 11, 16)
        )){ modified |= 1; }
        // The frame stores the maximum before the level, so the two bytes are passed in reverse
        // order.
        if(this.checkSlotLevel((byte)0x03, pdu[17], pdu[16])){ modified |= 1; }
        if(this.checkSlotLevel((byte)0x04, pdu[19], pdu[18])){ modified |= 1; }

        // Shortcuts.
        if(this.applyShortcuts(
                Arrays.copyOfRange(pdu, 20, 26)
        )){ modified |= 3; }

        // Role preset.
        if(this.matchesRoomPreset(pdu[26])){ modified |= 5; }

        // IP settings.
        if(this.matchesMode(pdu[27])){ modified |= 5; }

        // Power-over-Ethernet.
        if(this.matchesPoeSetting(pdu[28])){ modified |= 5; }

        if(this.matchesPowerOffCommand(pdu[29])){ modified |= 5; }

        // Read the device's name.
        if(this.applyName(
                Arrays.copyOfRange(pdu, 30, 43)
        )){ modified |= 0x15; }

        // Group power and mute flags.
        if(this.matchesLevel(0, pdu[43])){ modified |= 0xd; }
        if(this.matchesAddress(0, Arrays.copyOfRange(pdu, 44, 52))){ modified |= 0xd; }

        return modified;
    }

    /**
     * Sets the IP settings value.
     */
    private boolean matchesMode(byte value){
        return this.ipSettings.setValue(value);
    }

    /**
     * Checks only the analog slots at indices 1 and 2. 0x80 acts as a wildcard that also matches
     * values 1 and 2, so anySlotMatches(0x80) is true when either slot holds an analog input.
     */
    private boolean anySlotMatches(final byte value){
        for(byte b = 1; b <= 2; b += 1) {
            final byte slotValue = this.slots[b].getValue();

            if(slotValue == value){
                return true;
            }else if(value == (byte)0x80 && (slotValue == 2 || slotValue == 1)){
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 1 if the mode selection changed, else 0. Only modes 0 and 1, plus 4 on model 258,
     * are kept in savedMode; the power and temperature views are never saved.
     */
    private int applyStatusByte(final byte pByte){
        if(this.model == 258) {
            if(this.displayModeLegacy.selectValue(pByte)){
                if(pByte == 0 || pByte == 4 || pByte == 1){
                    this.savedMode = pByte;
                }
                return 1;
            }
        } else {
            if(this.displayModeSetting.selectValue(pByte)){
                if(pByte == 0 || pByte == 1){
                    this.savedMode = pByte;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Example: slots holding 0x01 and 0x03 count as 1; values 0x00, 0x03 and 0xff never count.
     */
    private int countActiveSlots(){
        int out = 0;

        for(byte b = 0x01; b <= 0x02; b += 1) {
            final byte slotValue = this.slots[b].getValue();

            // Analog slots 1 and 2 only.
            if(slotValue == 0x02 || slotValue == 0x01) {
                out += 1;
            }
        }

        return out;
    }

    /**
     * Reads only the first byte and passes it shifted right by four bits; an empty or null array
     * reports no change.
     */
    private boolean matchesAddress(final int destination, final byte[] pdu){
        if((pdu != null ? pdu.length : 0) > 0){
            // The flags are packed in the high nibble.
            return this.groupMute.applyPackedFlags(destination, (byte)(pdu[0] >> 4));
        }else{
            return false;
        }
    }

    /**
     * Takes the bytes up to the first zero, or all of them when none is zero. Example: 'A', 'm',
     * 'p', 0, ... gives "Amp", and a leading zero gives "". Returns what nickname.setText reports.
     */
    private boolean applyName(final byte[] nameData){
        String stringName = "";
        if(nameData != null && nameData.length > 0){
            int len = 0;

            // Get the string length excluding the null termination byte.
            while(len < nameData.length && nameData[len] != 0){ len += 1; }

            // Create the string.
            stringName = (new String(nameData, 0, len, Charset.forName("US-ASCII")));

            // Null string check.
            if(stringName.length() <= 0){ stringName = ""; }
        }

        return this.nickname.setText(stringName);
    }

    /**
     * Selects the power-off command value.
     */
    private boolean matchesPowerOffCommand(final byte value) {
        return this.powerOffCommand.selectValue(value);
    }

    /**
     * Same wildcard rule as anySlotMatches, for the ethernet slot: 0x80 also matches 0x40.
     */
    private boolean matchesPowerOn(final byte value){
        final byte slotValue = this.slotEthernet.getValue();

        if(slotValue == value){
            return true;
        }else if(value == (byte)0x80 && slotValue == 0x40){
            return true;
        }

        return false;
    }

    /**
     * Selects the role preset value.
     */
    private boolean matchesRoomPreset(final byte value){
        return this.rolePreset.selectValue(value);
    }

    /**
     * Only bit 0x40 counts: 0x40 or 0xC0 sets the group power flag for destination, any byte
     * without that bit clears it.
     */
    private boolean matchesLevel(final int destination, final int pByte){
        return this.groupPower.applyValue(destination, (byte)0, (pByte & 0x40) != 0);
    }

    private boolean matchesRoom(final byte value){
        return this.room.selectValue(value);
    }

    /**
     * Stores the 16-bit value as an Integer; returns false without touching the setting when the
     * stored value already equals it.
     */
    private boolean updateEthernetSlot(final int value){
        if(value >= 0 && value <= 0xffff){
            if(this.firmwareVersion.getSelectedObject() != null && (int)(this.firmwareVersion.getSelectedObject()) == value){ return false; }

            // Update the setting values.
            final List<Pair<Object, Byte>> values = new ArrayList<>();
            values.add(new Pair<>((Object)(Integer)value, (byte)0));
            this.firmwareVersion.setValues(values);

            return true;
        }else{
            return false;
        }
    }

    /**
     * Selects the enabled toggle value.
     */
    private boolean isNetworkOn(final byte pByte){
        return this.enabledSetting.selectValue(pByte);
    }

    /**
     * Indices outside 0..5 are refused. A change is judged by comparing the shortcut's value
     * before and after, so visibility changes to later slots alone do not count.
     */
    private boolean applyShortcutValue(final byte i, final byte pByte){
        if(i < 0 || i > 5){ return false; }

        final byte oldValue = this.shortcuts[i].getValue();

        this.applyShortcut(this.shortcuts[i], pByte);

        final byte newValue = this.shortcuts[i].getValue();

        return oldValue != newValue;
    }

    /**
     * Runs from 5 down to 0 so each earlier shortcut's visibility pass sees the later slots
     * already holding their new values. Example: {3, 0, 0, 0, 0, 0} ends with slot 1 shown and
     * slots 2 to 5 hidden.
     */
    private boolean applyShortcuts(final byte[] pdu){
        boolean modified = false;

        // Loop through the values backwards.
        for(byte b = 5; b >= 0; b -= 1){
            modified |= this.applyShortcutValue(b,
                    pdu[b]
            );
        }

        return modified;
    }

    // Tests the flag bit.
    private boolean hasHighBit(final int value){
        return (value & 0x80) != 0;
    }

    // Strips the flag bit.
    private int stripFlag(final int value){
        return value & 0x7f;
    }

    private String[] getSectionNames() {
        return new String[]{
                "Audio",
                "Display",
                "Shortcuts",
                "Installed options",
                "Network",
        };
    }

    // Applies the mute state (low nibble) and the power flag (0x40).
    private boolean applyPowerState(final byte pByte){
        boolean modified = false;

        // Example: 0x41 selects mute value 1 and sets powerFlag; the change test compares the
        // muted state and the power flag, not the raw byte.
        boolean origMuted = (this.muteSetting.getValue() == 1);
        this.muteSetting.selectValue((byte)(pByte & 0xf));
        boolean newMuted = (this.muteSetting.getValue() == 1);

        if(origMuted != newMuted){ modified = true; }

        boolean origPowerFlag = this.powerFlag;
        this.powerFlag = ((pByte & 0x40) != 0);
        if(origPowerFlag != this.powerFlag){ modified = true; }

        return modified;
    }

    /**
     * Same routing as setGainLevel: the main slider follows the last channel written, and only the
     * per-channel result is returned.
     */
    private boolean setFeedbackLevel(final byte channel, final int level){
        switch(channel){
            case 0:
            case 2:
                this.feedbackMain.setValue(level);
                return this.feedbackOne.setValue(level);
            case 1:
                this.feedbackMain.setValue(level);
                return this.feedbackTwo.setValue(level);
            default:
                return false;
        }
    }

    /**
     * Selects the input value.
     */
    private boolean isGroupActive(final byte inputIndex){
        return this.inputSetting.selectValue(inputIndex);
    }

    /**
     * Resets connection, capability and sequence state so the next command-0 packet starts the
     * 0-1-2 progression again; returns whether the state had been non-zero.
     */
    @Override
    public boolean clearState() {
        boolean flagged = this.connectionState != 0;

        this.connectionState = 0;
        this.capabilities = 0x80000000;
        this.lastSequence = -1;
        this.active = false;

        return flagged;
    }

    /**
     * Command-80 payloads use the 26-byte compact layout for models up to 258 and the 48-byte full
     * layout for model 259; any other model returns 0.
     */
    private int parseDispatch(final int channel, final byte[] pdu) {
        if (this.model <= 258) {
            return parseCompactFrame(channel, pdu);
        } else if (this.model == 259) {
            return parseFullFrame(channel, pdu);
        }
        return 0;
    }

    /**
     * Field order matches the block buildLegacyPacket sends. A role-preset change sets the mask to
     * 7, replacing the 5 from a room change, and later fields OR their bits on top.
     */
    private int parseCompactFrame(final int channel, final byte[] pdu) {
        int len = 0;
        if (pdu != null) len = pdu.length;
        if (len != 26) return 0x80000000;

        int modified = 0;
        if (this.matchesRoom(pdu[0])) modified = 5;
        if (this.matchesRoomPreset(pdu[1])) {
            modified = 7;
        }
        if (this.matchesLevel(channel, pdu[2])) modified |= 0xd;

        if (this.matchesAddress(channel, Arrays.copyOfRange(pdu, 3, 11))) modified |= 0xd;

        if (this.matchesMode(pdu[11])) modified |= 5;

        if (this.matchesPoeSetting(pdu[12])) modified |= 5;

        if (this.applyName(Arrays.copyOfRange(pdu, 13, 26))) modified |= 0x15;

        return modified;
    }

    /**
     * Reads the compact fields plus the power-off command at byte 26; the rest of the 48 bytes is
     * not read here.
     */
    private int parseFullFrame(final int channel, final byte[] pdu) {
        int len = 0;
        if (pdu != null) len = pdu.length;
        if (len != 48) return 0x80000000;

        int modified = 0;
        if (this.matchesRoom(pdu[0])) modified = 5;
        if (this.matchesRoomPreset(pdu[1])) {
            modified = 7;
        }
        if (this.matchesLevel(channel, pdu[2])) modified |= 0xd;

        if (this.matchesAddress(channel, Arrays.copyOfRange(pdu, 3, 11))) modified |= 0xd;

        if (this.matchesMode(pdu[11])) modified |= 5;

        if (this.matchesPoeSetting(pdu[12])) modified |= 5;

        if (this.applyName(Arrays.copyOfRange(pdu, 13, 26))) modified |= 0x15;

        if (this.matchesPowerOffCommand(pdu[26])) modified |= 5;

        return modified;
    }

    private boolean matchesPoeSetting(final byte pByte) {
        return this.powerOverEthernet.selectValue(pByte);
    }

    /**
     * Levels A and B go through decodeLevel; the gain bounds are kept as unsigned bytes 0..255,
     * which getGainValue later scales.
     */
    private boolean updateLevelsFromFrame(final byte[] pdu){
        boolean modified = false;

        final int pA = Packet.bytesToUnsignedShort(pdu[0], pdu[1]);
        final int pB = Packet.bytesToUnsignedShort(pdu[2], pdu[3]);
        final int pMinGain = (Packet.unsignedByte(pdu[4]));
        final int pMaxGain = (Packet.unsignedByte(pdu[5]));
        final int pDA = this.decodeLevel(pA);
        final int pDB = this.decodeLevel(pB);

        if(this.levelA != pDA){ this.levelA = pDA; modified = true; }
        if(this.levelB != pDB){ this.levelB = pDB; modified = true; }
        if(this.minGain != pMinGain){ this.minGain = pMinGain; modified = true; }
        if(this.maxGain != pMaxGain){ this.maxGain = pMaxGain; modified = true; }

        return modified;
    }

    /**
     * Reads whichever display mode setting applies to the current model, as setMode writes it.
     */
    public byte getMode(){
        if(this.model == 258) {
            return this.displayModeLegacy.getValue();
        }else{
            return this.displayModeSetting.getValue();
        }
    }

    /**
     * Model 258 counterpart of parseStatusFrame, with the same fields up to byte 10. From byte 11
     * the two level words carry flags P and Q in bit 15 and a 15-bit level with no decodeLevel
     * scaling, and bytes 17 and 18 are stored whole as levels C and D.
     */
    private int parseExtendedStatus(final int flags, final byte[] pdu){
        // Calculate the frame length.
        int len = 0;
        if(pdu != null){ len = pdu.length; }

        // Group power flag.
        int modified = this.matchesLevel(1, flags) ? 0xd : 0;

        // Parse the frame fields.
        if(len > 0){ // Mute group flags
            if(this.matchesAddress(1, Arrays.copyOfRange(pdu, 0, 5))){ modified = 0xd; }
        }
        if((len > 5) && (!this.holdingA)){ // Mute and power
            if(this.applyPowerState(pdu[5])){ modified |= 0x205; }
        }
        if((len > 6) && (!this.holdingB)){ // Amplifier mode
            if(this.isModeValid(pdu[6])){ modified |= 7; }
        }
        if((len > 7) && (!this.holdingC)){ // Channel
            if(this.isInputValid((byte)((pdu[7] >> 5) & 0x07))){ modified |= 5; }

            // Input.
            if(this.isGroupActive((byte)(pdu[7] & 0x1f))){ modified |= 0x407; }
        }
        if((len > 8) && (!this.holdingD)){ // Global feedback.
            if(this.setFeedbackLevel((byte)0, (byte)((pdu[8] >> 4) & 0x0f))){ modified |= 5; }
            if(this.setFeedbackLevel((byte)1, (byte)(pdu[8] & 0x0f))){ modified |= 5; }
        }
        if((len > 10) && (!this.holdingD)){ // Gain.
            if(this.setGainLevel((byte)0, pdu[9])){ modified |= 1; }
            if(this.setGainLevel((byte)1, pdu[10])){ modified |= 1; }
        }
        if(len >= 19){ // Levels and their flag bits.
            final int pDA = Packet.bytesToUnsignedShort(pdu[11], pdu[12]);
            final int pDB = Packet.bytesToUnsignedShort(pdu[13], pdu[14]);
            final int pMinGain = (Packet.unsignedByte(pdu[15]));
            final int pMaxGain = (Packet.unsignedByte(pdu[16]));
            final int pC = (Packet.unsignedByte(pdu[17]));
            final int pD = (Packet.unsignedByte(pdu[18]));
            // Example: word 0x8123 sets the flag and leaves level 0x0123.
            final boolean pFlagP = (pDA & 0x8000) != 0;
            final boolean pFlagQ = (pDB & 0x8000) != 0;
            final int pDAA = pDA & 0x7fff;
            final int pDDA = pDB & 0x7fff;

            // All eight comparisons run before anything is stored, so each compares against the
            // previous frame's values.
            if(this.levelA != pDAA){ modified |= 4; }
            if(this.levelB != pDDA){ modified |= 4; }
            if(this.flagP != pFlagP){ modified |= 4; }
            if(this.flagQ != pFlagQ){ modified |= 4; }
            if(this.minGain != pMinGain){ modified |= 4; }
            if(this.maxGain != pMaxGain){ modified |= 4; }
            if(this.levelC != pC){ modified |= 4; }
            if(this.levelD != pD){ modified |= 4; }

            this.flagP = pFlagP;
            this.flagQ = pFlagQ;
            this.levelA = pDAA;
            this.levelB = pDDA;
            this.minGain = pMinGain;
            this.maxGain = pMaxGain;
            this.levelC = pC;
            this.levelD = pD;
        }
        return modified;
    }

    /**
     * Returns true only when the model differs, so parseMessage refreshes option lists just on a
     * change.
     */
    private boolean setModel(int value) {
        final boolean old = this.model != value;

        this.model = value;

        return old;
    }

    public void setMode(byte value) {
        if (this.model == 258) {
            this.displayModeLegacy.chooseValue(value);
        }else{
            this.displayModeSetting.chooseValue(value);
        }
    }

    /**
     * Keeps only the settings visible at call time, so the result changes after pushSettings;
     * groupIndex must be 0..4 or the array lookups throw.
     */
    public Pair<String,List<Setting>> buildSection(final int groupIndex){
        final String[] sectionNames = this.getSectionNames();
        final Object[][] settingGroups = this.buildSettingGroups();
        final List<Setting> settings = new ArrayList<Setting>();

        for (int i = 0; i < settingGroups[groupIndex].length; i++) {
            final Object thisSetting = settingGroups[groupIndex][i];

            if(thisSetting instanceof Setting) {
                if((((Setting)thisSetting).isVisible())) {
                    settings.add((Setting) thisSetting);
                }
            }else if(thisSetting instanceof Setting[]) {
                for(final Setting lpb : ((Setting[])thisSetting)){
                    if((lpb != null) && (lpb.isVisible())) {
                        settings.add(lpb);
                    }
                }
            }
        }

        return new Pair<>(sectionNames[groupIndex], settings);
    }

    @Override
    public Boolean getInvertedPhase() {
        return null;
    }

    @Override
    public Parcelable createParcel() {
        return this.state;
    }

    @Override
    public void restoreState(final Parcelable parcel) {
        this.state = parcel;
    }

    /**
     * Compares with equals, so a new but equal address object reports no change.
     */
    @Override
    public boolean setAddress(final InetAddress inetAddressFirst) {
        // Check if the address has changed.
        if(!this.getInetAddress().equals(inetAddressFirst)){
            // Update the setting values.
            final List<Pair<Object, Byte>> values = new ArrayList<>();
            values.add(new Pair<>((Object)inetAddressFirst, (byte)0));
            this.ipAddress.setValues(values);

            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean refreshTimestamp() {
        this.lastContact = new Date();

        return true;
    }

    /**
     * Example: with savedMode still -1, model 258 selects 4 and any other model 1.
     */
    public void applyDefaultMode(){
        byte mode = this.savedMode;
        if (mode == -1) {
            if (this.model == 258) {
                mode = 4;
            } else {
                mode = 1;
            }
        }
        this.setMode(mode);
    }

    /**
     * Lifecycle notices all go out as command 0x11 with one byte: 0 disconnect, 1 pause, 2 resume,
     * 3 stop; incoming command 17 (0x11) with 1 or 2 resets the connection state.
     */
    @Override
    public void onDisconnect() {
        this.sendCommand(0x11, new byte[]{0});
    }

    @Override
    public void onPause() {
        this.sendCommand(0x11, new byte[]{1});
    }

    @Override
    public void onResume() {
        this.sendCommand(0x11, new byte[]{2});
    }

    @Override
    public void applyPacket(final DataListener listener) {
        // sendCommand uses this listener; until it is set every outgoing command is dropped.
        this.listener = listener;
    }

    @Override
    public void setInvertedPhase(boolean enabled) {}

    @Override
    public boolean isMarked() {
        return this.suppressed;
    }

    @Override
    public void setMarked(final boolean marked) {
        this.suppressed = marked;
    }

    @Override
    public void onStop() {
        this.sendCommand(0x11, new byte[]{3});
    }

    /**
     * One entry per section name, each listing only the settings visible at call time.
     */
    @Override
    public List<Pair<String, List<Setting>>> getChildren() {
        final List<Pair<String, List<Setting>>> devices = new ArrayList<>();
        for (int i = 0; i < this.sectionCount(); i++) {
            devices.add(this.buildSection(i));
        }
        return devices;
    }

    @Override
    public List getServices() {
        return null;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress)this.ipAddress.getSelectedObject();
    }

    /**
     * Masking to 0..255 keeps a negative room byte from sign-extending.
     */
    @Override
    public int getFlags() {
        return this.room.getValue() & 0x000000ff;
    }

    /**
     * Returns null when the input choice is hidden, which makes getSourceName return "" and
     * pushSettings treat the input as not 1.
     */
    public Option getSelectedSource(){
        if(this.inputSetting.isVisible()){
            final byte inputIndex = this.inputSetting.getValue();
            final String inputLabel = this.inputSetting.getSelectedLabel();

            return new Option(inputIndex, inputLabel, true);
        }else{
            return null;
        }
    }

    @Override
    public boolean isReady() {
        return this.connectionState == 2;
    }

    /**
     * Returns -1 while the amplifier mode is hidden, which pushSettings does when no analog input
     * slot is installed.
     */
    public int getModeIndex() {
        if(this.amplifierModeSetting.isVisible()){
            return this.amplifierModeSetting.getValue();
        }else{
            return -1;
        }
    }

    public boolean isPowerFlagSet(){
        return this.powerFlag;
    }

    /**
     * Matches any Device2 with the same identifier string and product type, consistent with
     * hashCode.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Device2)) return false;
        final Device2 device = (Device2) o;
        if (this.macAddress.getSelectedObject() == null) {
            if (device.getIdentifier() != null) return false;
        } else if (!((String)this.macAddress.getSelectedObject()).equals(device.getIdentifier())) return false;
        return this.type == device.getType();
    }

    @Override
    public int getIndex() {
        return currentPage;
    }

    /**
     * Shows both per-channel feedback texts in bi-amp modes 1 and 2, the main text in other modes,
     * and "" while the amplifier mode is hidden.
     */
    public String getFeedbackLabel(){
        if(this.amplifierModeSetting.isVisible()) {
            byte modeLabel = this.amplifierModeSetting.getValue();
            if ((modeLabel == 2) || (modeLabel == 1)) {
                return String.format(Locale.US, "Global feedback %s / %s", this.feedbackOne.getDisplayText(), this.feedbackTwo.getDisplayText());
            } else {
                return String.format(Locale.US, "Global feedback %s", this.feedbackMain.getDisplayText());
            }
        }

        return "";
    }

    public String getSourceName(){
        final Option option = this.getSelectedSource();

        if(option != null){
            return option.getText();
        }else{
            return "";
        }
    }

    /**
     * Example: levels 40 and 45 average to 85 >> 1 = 42.
     */
    public String getVolumeLabel(){
        return String.format(Locale.US, "", ((this.levelC + this.levelD) >> 1));
    }

    /**
     * Bridge mode 3 uses level A alone, other modes the larger of A and B; the float division by
     * 10 keeps the fraction, e.g. 2565 gives 256.5.
     */
    public String getGainLabel() {
        float level = Math.max(this.levelA, this.levelB);
        if (this.amplifierModeSetting.getValue() == 3) level = this.levelA;
        return String.format(Locale.US, "", level / 10);
    }

    @Override
    public int getState() {
        return this.connectionState;
    }

    @Override
    public ProductModel getType() {
        return this.type;
    }

    /**
     * Stale once more than 21000 ms have passed since refreshTimestamp last ran, or since
     * construction.
     */
    @Override
    public boolean isStale() {
        final Date newMoment = new Date();
        return this.lastContact.getTime() + 21000 < newMoment.getTime();
    }

    /**
     * Reads group power for destination 1, the destination status frames write; before state 2 it
     * is false.
     */
    @Override
    public boolean isPowered() {
        if(this.isReady()){
            return this.groupPower.getFlag(1);
        }else{
            return false;
        }
    }

    @Override
    public void setPowered(boolean powered) {
        this.active = powered;
    }

    /**
     * Reads the group mute flag for destination 1, and only in state 2.
     */
    @Override
    public boolean isFlagged() {
        if(this.isReady()){
            return this.groupMute.getFlag(1);
        }else{
            return false;
        }
    }

    @Override
    public Float getPeakLevel() {
        return null;
    }

    @Override
    public Float getBalance() {
        return null;
    }

    @Override
    public void setFlags(int value) {
        this.room.selectValue((byte)value);
    }

    /**
     * Example: 300 is clamped to 255 and sent as {-1, 0, 2, (byte)255}; zero or negative levels
     * send an empty payload.
     */
    public void sendLevelCommand(int level) {
        if (level > 255) {
            level = 255;
        }
        byte[] data = new byte[]{};
        if (level > 0) {
            data = new byte[]{ -1, 0, 2, (byte) level };
        }
        this.sendCommand(16, data);
    }

    public int sectionCount() {
        return this.getSectionNames().length;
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
    public String getName() {
        return this.nickname.getText();
    }

    @Override
    public void setMonitor(boolean state) {
        this.muteSetting.chooseValue(state ? (byte)1 : (byte)0);
    }

    /**
     * Bit 1 of capabilities, which parseMessage sets when a packet's patch is not 32.
     */
    public boolean hasErrorFlag() {
        return (this.capabilities & 0x00000002) != 0;
    }

    @Override
    public Boolean getDim() {
        final byte value = this.muteSetting.getValue();

        return value == 1;
    }

    /**
     * Example: gain bounds 51 and 200 give 1 - 51/255 = 0.8; in bridge mode 3 minGain is used even
     * when it is the larger bound.
     */
    public float getGainValue() {
        float min = Math.min(this.minGain, this.maxGain);
        if (this.amplifierModeSetting.getValue() == 3) min = this.minGain;
        return 1 - (Math.min(min, 255) / 255);
    }

    @Override
    public void setVolume(final float channel) {}

    @Override
    public boolean isLocked() {
        return this.active;
    }

    public boolean isModeEqualTo(byte model) {
        return this.getMode() == model;
    }

    @Override
    public Float getGain() {
        return null;
    }

    @Override
    public boolean hasFlagSet() {
        return (this.capabilities & 0x00000001) != 0;
    }

    @Override
    public int getLastCode() {
        return this.model;
    }

    /**
     * Flags P and Q come from the level bytes of the latest status frame.
     */
    public Boolean hasActiveFlags(){
        return this.flagP || this.flagQ;
    }

    @Override
    public Float getMasterVolume() {
        return null;
    }

    /**
     * Uses the same two fields as equals, so equal devices hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + ((this.macAddress.getSelectedObject() == null) ? 0 : this.macAddress.getSelectedObject().hashCode());
        result = 31 * result + ((this.type == null) ? 0 : this.type.hashCode());
        return result;
    }

    @Override
    public void onClose() {
        this.sendLevelCommand(20);
    }

    /**
     * In state 2 the result depends on the power-off command being 1; state 1 gives true and state
     * 0 false.
     */
    @Override
    public boolean isOnlineNow() {
        if(this.connectionState == 2){
            return (int)this.powerOffCommand.getValue() == 1;
        }else return this.connectionState == 1;
    }

    @Override
    public void onReset() {

    }

    @Override
    public String getIdentifier() {
        return (String)this.macAddress.getSelectedObject();
    }

    @Override
    public int getInputIndex() {
        return 10;
    }

    @Override
    public void setName(String paramName) {
        this.nickname.setText(paramName);
    }

    @Override
    public boolean isActive() {
        return this.connectionState == 1 || this.connectionState == 2;
    }

    @Override
    public void onStart() {

    }

    /**
     * The scope argument is not consulted; only a known firmware value below 0x109 passes.
     */
    @Override
    public boolean matchesScope(final Device2.AccessScope paramScope) {
        return this.firmwareVersion.getSelectedObject() != null && (int)this.firmwareVersion.getSelectedObject() < 0x109;
    }

    /**
     * Sends command 3 with no payload; incoming commands 2 and 3 are decoded by parseResponse.
     */
    @Override
    public void onUpdate() {
        this.sendCommand(3, null);
    }

    @Override
    public void onSignal(final int pulseIndex) {
        // getIndex returns this value.
        this.currentPage = pulseIndex;
    }

    // Sends a changed setting value to the device.
    @Override
    public void onValueChanged(final Setting setting, final byte[] key, final byte[] value) {
        if (setting != null && key != null) {
            // Nothing is sent when setting or key is null. The key's first two bytes form the
            // command number; for every command but 80 the key bytes after them, such as a channel
            // sub-byte, are sent ahead of the value.
            final int cmd = Packet.bytesToUnsignedShort(key[0], key[1]);
            final ByteArrayOutputStream s = new ByteArrayOutputStream();
            try {
                // Command 80 settings are sent as the whole block from buildPacket for destination
                // 0: a key of four or more bytes gives a two-byte section number, a three-byte key
                // its third byte, and a shorter key -1, which matches no section so every field
                // comes from stored values.
                if (cmd != 80) {
                    s.write(Arrays.copyOfRange(key, 2, key.length));
                    s.write(value);
                    this.sendCommand(cmd, s.toByteArray());
                } else {
                    // Group function settings are sent as one whole block.
                    s.write(this.buildPacket(0, key.length > 3 ? Packet.bytesToUnsignedShort(key[2], key[3]) : key.length > 2 ? Packet.unsignedByte(key[2]) : -1, value));
                    this.sendCommand(cmd, s.toByteArray());
                }
            } catch (final IOException err) {
                err.printStackTrace();
            }
            try {
                s.close();
            } catch (final IOException err) {
                err.printStackTrace();
            }
        }
    }

    // Handles an incoming packet; returns the change flags and a delay, or null if it is ignored.
    @Override
    public Pair<Integer,Integer> parseMessage(final Packet packet, final int pageNo) {
        // Returns null for a null packet, for commands the switch does not list and for packets
        // refused by the activity, capability or sequence checks; otherwise the change mask and a
        // delay that is -1 except for the 500 ms on first contact.
        if (packet == null) return null;
        int mlogical = 0;
        int delay = -1;
        final int usCmd = packet.getCmd();
        final byte[] pdu = packet.getPayload();
        int pduLen = 0;
        if (pdu != null) pduLen = pdu.length;
        // Absent payload bytes read as 0, so each case checks pduLen before trusting ALPHA, BETA
        // or GAMMA.
        final byte ALPHA = (pduLen > 0) ? pdu[0] : 0;
        final byte BETA = (pduLen > 1) ? pdu[1] : 0;
        final byte GAMMA = (pduLen > 2) ? pdu[2] : 0;
        // Any command other than 0 is dropped until a command-0 packet has made the device active
        // and set capability bit 0.
        if (usCmd != 0) {
            if (!this.isActive()) return null;
            if ((this.capabilities & 0x00000001) == 0) return null;
            if (packet.getPatch() != 32) {
                this.capabilities |= 0x00000002;
            }
        } else if (this.capabilities == 0x80000000) {
            // The first command-0 packet after construction or clearState replaces the 0x80000000
            // marker with 0.
            this.capabilities = 0;
            if (packet.getPatch() != 32) {
                this.capabilities |= 0x00000002;
            }
        }
        // pageNo 1 packets raise the holding flag of their field and are applied; other packets
        // for a held field are dropped.
        boolean set = pageNo == 1;
        switch (usCmd) {
            case 0: {
                // Example: last target 250 and new 3 give (3 - 250) & 0xFF = 9 and are accepted
                // across the wrap; last 10 and new 5 give 251, above 127, and are dropped.
                if (this.lastSequence != -1 && ((packet.getTarget() - this.lastSequence) & 0xFF) > 127) return null;
                this.lastSequence = packet.getTarget();
                mlogical = this.setAddress(packet.getAddress()) ? 1 : 0;
                this.room.selectValue((byte) packet.getSequence());
                // The first two payload bytes give the model number, or -1 when the payload is
                // shorter.
                final int model = (pduLen < 2) ? -1 : Packet.bytesToUnsignedShort(pdu[0], pdu[1]);
                if (this.setModel(model)) {
                    this.refreshOptionLists(1);
                }
                // Only models 258 and 259 carry a status frame after the model bytes and set
                // capability bit 0; unknown models clear it, while 256 and 257 leave it as it was.
                switch (this.model) {
                    case 256:
                    case 257: {
                        break;
                    }
                    case 258: {
                        if (pduLen > 2) {
                            final byte[] pdu2 = Arrays.copyOfRange(pdu, 2, pdu.length);
                            mlogical |= this.parseExtendedStatus(packet.getFlags(), pdu2);
                            this.capabilities |= 0x00000001;
                            break;
                        }
                        break;
                    }
                    case 259: {
                        if (pduLen > 2) {
                            final byte[] pdu2 = Arrays.copyOfRange(pdu, 2, pdu.length);
                            mlogical |= this.parseStatusFrame(packet.getFlags(), pdu2);
                            this.capabilities |= 0x00000001;
                            break;
                        }
                        break;
                    }
                    default: {
                        this.capabilities &= 0xFFFFFFFE;
                        break;
                    }
                }
                // The first command-0 packet moves state 0 to 1, replaces the collected change
                // mask with 96 or 32 depending on capability bit 0, and asks for a 500 ms delay;
                // later ones in state 1 with bit 0 set report 64.
                if (this.connectionState == 0) {
                    this.connectionState = 1;
                    if ((this.capabilities & 0x00000001) != 0x0) {
                        mlogical = 96;
                    } else {
                        mlogical = 32;
                    }
                    delay = 500;
                    break;
                } else if (this.connectionState == 1 && (this.capabilities & 0x00000001) != 0x0) {
                    mlogical = 64;
                    break;
                }
                break;
            }
            case 96: {
                // Payload is the shortcut index followed by its value.
                if (pduLen > 1 && this.applyShortcutValue(ALPHA, BETA)) {
                    mlogical = 3;
                    break;
                }
                break;
            }
            case 50: {
                // Pattern shared by commands 50, 52, 21, 49 and 18: a pageNo 1 packet holds its
                // field for 500 ms and is applied, while other packets are ignored during the
                // hold. Commands 52 and 21 share holdingC.
                if (set) {
                    this.holdingB = true;
                    this.handler.postDelayed(this.clearHoldingBRunnable, 500L);
                } else if (this.holdingB) break;
                if (pduLen > 0 && this.isModeValid(ALPHA)) {
                    mlogical = 7;
                    break;
                }
                break;
            }
            case 52: {
                if (set) {
                    this.holdingC = true;
                    this.handler.postDelayed(this.clearHoldingCRunnable, 500L);
                } else if (this.holdingC) break;
                if (pduLen > 0 && this.isInputValid(ALPHA)) {
                    mlogical = 5;
                    break;
                }
                break;
            }
            case 21: {
                if (set) {
                    this.holdingC = true;
                    this.handler.postDelayed(this.clearHoldingCRunnable, 500L);
                } else if (this.holdingC) break;
                if (pduLen > 0 && this.isGroupActive(ALPHA)) {
                    mlogical = 0x407;
                    break;
                }
                break;
            }
            case 49: {
                if (set) {
                    this.holdingD = true;
                    this.handler.postDelayed(this.clearHoldingDRunnable, 500L);
                } else if (this.holdingD) break;
                if (pduLen > 1 && this.setFeedbackLevel(ALPHA, BETA)) {
                    mlogical = 5;
                    break;
                }
                break;
            }
            case 30: {
                // Gain packets carry channel and level and take no holding flag.
                if (pduLen > 1 && this.setGainLevel(ALPHA, BETA)) {
                    mlogical = 1;
                    break;
                }
                break;
            }
            case 18: {
                if (set) {
                    this.holdingA = true;
                    this.handler.postDelayed(this.clearHoldingARunnable, 500L);
                } else if (this.holdingA) break;
                if (pduLen > 0 && this.applyPowerState(ALPHA)) {
                    mlogical = 0x205;
                    break;
                }
                break;
            }
            case 66: {
                // A one-byte payload defaults the level to 10; -1 keeps the slider range.
                if (pduLen > 0 && this.checkSlotLevel(ALPHA, (pduLen > 1) ? BETA : 10, -1)) {
                    mlogical = 1;
                    break;
                }
                break;
            }
            case 67: {
                // The channel byte picks colorOne (0) or colorTwo (2); the rest of the payload is
                // the color data, with brightness at its index 4.
                if (pduLen > 1 && this.applyAnalogSlot(ALPHA, Arrays.copyOfRange(pdu, 1, pduLen))) {
                    mlogical = 1;
                    break;
                }
                break;
            }
            case 65: {
                if (pduLen > 0 && this.isNetworkOn(ALPHA)) {
                    mlogical = 1;
                    break;
                }
                break;
            }
            case 64: {
                if (pduLen > 0) {
                    mlogical = this.applyStatusByte(ALPHA);
                }
                break;
            }
            case 80: {
                if (pduLen > 0) {
                    mlogical = this.parseDispatch(0, Arrays.copyOfRange(pdu, 0, pduLen));
                }
                break;
            }
            case 17: {
                // Value 2 always resets the connection, value 1 only when pageNo is not 1; a reset
                // from a non-zero state reports 32.
                if (pduLen > 0 && (ALPHA != 1 || !set) && (ALPHA == 2 || ALPHA == 1) && this.clearState()) {
                    mlogical = 32;
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                // Responses are decoded only when pageNo is not 1; a successful decode in state 1
                // moves to state 2 and adds 0x23, whose bits 0 and 1 make the check below run
                // pushSettings.
                if (!set) {
                    final int status = this.parseResponse(pdu);
                    if (status == 0x80000000) {
                        Log.i(LOG_TAG, Arrays.toString(pdu));
                    } else if (this.connectionState == 1) {
                        this.connectionState = 2;
                        mlogical = status | 0x23;
                    } else {
                        mlogical = status;
                    }
                }
                break;
            }
            default:
                return null;
        }
        // Runs pushSettings when bits 0 and 1 are both set in state 2, e.g. after shortcut (3),
        // amplifier mode (7), input (0x407) or slot (0x687) changes, or the 0x23 added on reaching
        // state 2.
        if ((mlogical & 3) == 3 && this.connectionState == 2) {
            this.pushSettings();
        }
        return new Pair<>(mlogical, delay);
    }
}
