/*
 * Mirrors the settings and live status of one networked audio device and converts between that
 * mirror and the device's command packets. Incoming packets enter through parseMessage. It gates
 * them on the connection state and flags, then dispatches by command number to parse and update
 * helpers. These write into Setting objects and each returns a bit mask of what changed; when the
 * combined mask has both low bits set, parseMessage reruns updateVisibility and
 * collectActiveInputs. Edits go the other way: every registered Setting reports back through
 * onValueChanged, which builds a payload and passes it to sendCommand and the DataListener. The
 * status layouts depend on the model number learned from a command 0 packet, so a command 0 packet
 * must arrive before the status parsers accept anything.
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

import static java.util.Arrays.copyOfRange;

/**
 * One object serves all the device interfaces. The public fields below are the shared state that
 * the parse helpers write and the getters read, and Setting.ValueListener routes user edits from
 * every Setting built in the constructor back into onValueChanged.
 */
public class DeviceSettings implements DeviceSettings2, ExtendedDevice, RoutingSettings, Setting.ValueListener {
    /**
     * Tag passed to Log.i when a short or full status payload fails its length check in
     * parseMessage.
     */
    public static final String LOG_TAG;

    static {
        LOG_TAG = "";
    }

    /**
     * Stored by restoreState and handed back unchanged by createParcel; nothing else in this class
     * reads it.
     */
    public Parcelable parcelState;
    /**
     * Indexed by shortIndex through getShortLabel; updateShortIndex refuses indices at or past
     * this array's length, and entry 0 is returned whenever flagB is set.
     */
    public String[] shortLabels = {null, "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            ""};
    /**
     * Read by getDescription with the same shortIndex as shortLabels, and with entry 0 when flagB
     * is set.
     */
    public String[] descLabels = {null, null, null, null, null, null, null, null, null, null, null, null, "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Indexed by menuIndex through getMenuLabel; updateMenuIndex rejects any index at or past this
     * array's length, so a bad status byte leaves the previous label in place.
     */
    public String[] menuLabels = {null, "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "--         ", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", ""};
    /**
     * Time of the last status request sent by onUpdate, which skips requests within 5000 ms of it;
     * null lets the next onUpdate send at once, and the first command 0 packet resets it to null.
     */
    public Date lastSend = null;
    /**
     * Set by applyPacket; sendCommand silently drops outgoing commands while this is null.
     */
    public DataListener dataListener = null;
    /**
     * Compared together with the MAC address in equals and hashCode.
     */
    public ProductModel type = ProductModel.C1;
    /**
     * Stays -1 until a command 0 packet carries two payload bytes; values 256 to 259 pick the
     * packet layouts, and any other value makes parseFullStatus and parseShortStatus reject every
     * payload.
     */
    public int model = -1;
    /**
     * Sequence of the last accepted command 0 packet, -1 before the first one; parseMessage uses
     * it to drop command 0 packets that are behind it modulo 256, and clearState resets it.
     */
    public int sequence = -1;
    /**
     * Written by setPowered, read back by isLocked and cleared by clearState.
     */
    public boolean shown = false;
    /**
     * Written by setMuted and cleared by clearState.
     */
    public boolean pending = false;
    public boolean marked = false;
    /**
     * Refreshed only by refreshTimestamp; isStale reports true once it is more than 21000 ms old.
     */
    public Date lastUpdate = new Date();
    /**
     * Stored by onSignal and returned by getIndex.
     */
    public int retryCount = 0;
    /**
     * 0 until a command 0 packet is accepted, 1 afterwards, and 2 once a full status has parsed;
     * isActive accepts 1 or 2, isReady only 2, and clearState returns it to 0.
     */
    public int state = 0;
    /**
     * Integer.MIN_VALUE means no command 0 packet has been seen yet. Bit 0 is set once a model 258
     * or 259 command 0 packet carried extra bytes, and every command other than 0 is dropped until
     * it is set. Bit 1 records a packet whose patch value was not 32 and is read by
     * hasForeignSource.
     */
    public int flags = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE until updateChannel accepts a byte between 0 and 16.
     */
    public int channel = Integer.MIN_VALUE;
    /**
     * Holds 0, 1 or 2 from updateSyncStatus; isSyncLocked maps 0 to null, 2 to true and 1 to
     * false.
     */
    public int syncMode = 0;
    public int shortIndex = 0;
    public int menuIndex = 0;
    /**
     * Accepts only 0 or 1, from byte 11 of a full status; isModeOn reports whether it is 1.
     */
    public byte mode = 0;
    /**
     * Last display mode the device reported among those restoreDisplayMode may return to, -1 when
     * none has been seen; updateDisplayMode never stores the Volume value 2 here.
     */
    public byte selectedMode = -1;
    /**
     * Starts as slot 4 from the constructor and is replaced by updateSelectedInput from the low
     * six bits of a selection byte.
     */
    public InputSlot selectedSlot = null;
    /**
     * Bit 0x40 of the latest selection byte; bit 0x80 goes to flagB, which also forces the label
     * getters to their entry 0.
     */
    public boolean flagA = false;
    public boolean flagB = false;
    /**
     * Bit 0x40 of the latest mute byte, kept apart from the mute choice itself, which takes the
     * low nibble.
     */
    public boolean muteFlag = false;
    /**
     * Bit 0x40 of the latest phase byte; the phase choice takes the low nibble.
     */
    public boolean secondaryInverted = false;
    /**
     * Negative infinity until a volume word arrives; updateVolume then keeps it between -96 and 24
     * in steps of 0.5.
     */
    public float gainValue = Float.NEGATIVE_INFINITY;
    /**
     * Bits 0x8000 and 0x4000 of a volume word, updated only when the word comes from status
     * extras; lockedHigh makes isVolumeAdjustable false and lockedLow feeds isPowered.
     */
    public boolean lockedHigh = false;
    public boolean lockedLow = false;
    /**
     * 29 slots indexed by slot number; the constructor fills every index, so loops such as
     * collectActiveInputs call methods on them without null checks.
     */
    public InputSlot[] inputSlots = new InputSlot[29];
    public ChoiceSetting muteSetting;
    public ChoiceSetting phaseSetting;
    public SeekBarSettingsItem balanceSetting;
    public ChoiceSetting monoModeSetting;
    public ChoiceSetting pcmFilterSetting;
    public ChoiceSetting pcmFilterSimple;
    public ChoiceSetting dsdFilterSetting;
    public ChoiceSetting dsdFilterSimple;
    public ChoiceSetting c1TypeSetting;
    public ChoiceSetting gainValueAll;
    public ChoiceSetting volumeMaxSetting;
    public ChoiceSetting usbAudioClassSetting;
    public ChoiceSetting usbAudioPowerSetting;
    public ChoiceSetting phonoCurveSetting;
    /**
     * Indexed by the shortcut number used in command 96, which updateShortcut accepts only from 2
     * to 7; entries 0 and 1 stay null, so loops over it start at 2.
     */
    public ChoiceSetting[] shortcutSettings;
    public ChoiceSetting displayModeSetting;
    public ChoiceSetting displayModeSettingB;
    public ToggleSetting controllerSetting;
    public ValueSettingsItem brightnessGroup;
    public ValueSettingsItem colorGroup;
    public ValueSettingsItem pcmGroup;
    public ValueSettingsItem noOpAction;
    public ValueSettingsItem analogGroup;
    public SeekBarSettingsItem normalBrightness;
    public SeekBarSettingsItem dimmedBrightness;
    public SeekBarSettingsItem brightnessA;
    public SeekBarSettingsItem brightnessB;
    public SeekBarSettingsItem brightnessC;
    public ColorSetting pcmColor;
    public ColorSetting colorB;
    public ColorSetting analogColor;
    public ColorSetting colorA;
    public ColorSetting colorB2;
    public ColorSetting colorC;
    public ValueSettingsItem firmwareVersion;
    public ValueSettingsItem upsampler;
    public ValueSettingsItem slotSynchro;
    public ValueSettingsItem slotEthernet;
    public ValueSettingsItem slot1;
    public ValueSettingsItem slot2;
    public ValueSettingsItem slot3;
    /**
     * Order is synchro card, ethernet card, then the three card positions; the has...Slot helpers
     * scan only indices 2 to 4.
     */
    public ValueSettingsItem[] slots;
    public ValueSettingsItem macAddress;
    public ValueSettingsItem ipAddress;
    public ChoiceSetting rolePreset;
    public ChoiceSetting room;
    public ChoiceSetting powerOverEthernet;
    public ValueSettingsItem ipSettings;
    public TextSettingsItem nickname;
    public ChoiceSetting powerOffCommand;
    public ValueSettingsItem roomFunctions;
    public ValueSettingsItem groupFunctions;
    public FlagsSettingsItem volumeGroup;
    public FlagsSettingsItem inputGroup;
    public FlagsSettingsItem phaseGroup;
    public FlagsSettingsItem powerGroup;
    public ToggleSetting controller;
    public ToggleSetting gapless;
    /**
     * Inputs offered by getSourceOptions; rebuilt by collectActiveInputs when parseMessage
     * refreshes visibility in state 2.
     */
    public List activeSlots;
    /**
     * Replaced by a new manager when the gapless toggle changes or when updateChoices(2) sees
     * ethernet card type 6; clearState disconnects it.
     */
    public UpnpManager upnpManager;

    /**
     * Builds every Setting with its command heading and option list, then registers this object as
     * their listener. The order matters at two points: getSlot(4) needs the slots built first, and
     * the UpnpManager is created last because isEnabledNow reads the gapless toggle.
     */
    public DeviceSettings(String mac) {
        // Clock source labels keyed by the byte the device uses; updateChoices(2) later swaps in
        // per-slot lists that depend on the synchro card.
        ArrayList clockSources = new ArrayList() { {
            add(new Pair("Sample rate converter", (byte) 0));
            add(new Pair("Audio in", (byte) 1));
            add(new Pair("Sync High-Z", (byte) 2));
            add(new Pair("Sync 75\u2126", (byte) 3));
            add(new Pair("Internal clock", (byte) 4));
        } };
        // Enable toggle values: byte 1 is unchecked and byte 2 checked, matching updateInputType,
        // where a value above 1 enables a slot.
        ArrayList offOn = new ArrayList() { {
            add(new Pair((byte) 1, Boolean.FALSE));
            add(new Pair((byte) 2, Boolean.TRUE));
        }};
        // Only the values 2 and 3 are choices here; updateInputType treats 0 and 1 as unlisted and
        // disabled instead of passing them to this setting.
        ArrayList inOutputTypes = new ArrayList() { {
            add(new Pair("Normal", (byte) 2));
            add(new Pair("Bypass", (byte) 3));
        }};
        FormulaLabeler gainLabeler = new FormulaLabeler(null, "",
                "", new float[]{0, 0.5f},
                2, 2);
        // Confirmation attached to the input Type setting for value 3, which is Bypass in
        // inOutputTypes.
        Setting.Choice applyCancelChoice = new Setting.Choice(new ArrayList<Byte>() { {
            add((byte) 3);
        } }, "Apply setting",
                "This setting will change the output to the maximum level.\n" +
                        "Are you sure to continue ?");

        // Each slot has the same five settings: 0 the enable toggle, command 28; 1 the name,
        // command 70, up to 13 characters; 2 the clock source, command 26; 3 the type, also
        // command 28; and 4 the gain, command 29, from -12 to 12 in 25 steps. Each heading pairs
        // the command with the slot number, so onValueChanged sends [slot, value] and parseMessage
        // reads the same pair back as first and second.
        inputSlots[0] = new InputSlot((byte) 0);
        inputSlots[0].setSetting(0, new BooleanSettingsItem(true, "STREAMING",
                Setting.Packet.encodeShortByte(28, (byte) 0), offOn, true));
        inputSlots[0].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 0), "Input rename", 13, true,
                "STREAMING"));
        inputSlots[0].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 0), clockSources, (byte) 4));
        inputSlots[0].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 0), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[0].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 0), -12, 12, 25, 0));
        inputSlots[1] = new InputSlot((byte) 1);
        inputSlots[1].setSetting(0, new BooleanSettingsItem(true, "Roon Ready",
                Setting.Packet.encodeShortByte(28, (byte) 1), offOn, true));
        inputSlots[1].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 1), "Input rename", 13, true,
                "Roon Ready"));
        inputSlots[1].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 1), clockSources, (byte) 4));
        inputSlots[1].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 1), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[1].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 1), -12, 12, 25, 0));
        inputSlots[2] = new InputSlot((byte) 2);
        inputSlots[2].setSetting(0, new BooleanSettingsItem(true, "CH-LINK 1",
                Setting.Packet.encodeShortByte(28, (byte) 2), offOn, true));
        inputSlots[2].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 2), "Input rename", 13, true,
                "CH-LINK 1"));
        inputSlots[2].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 2), clockSources, (byte) 4));
        inputSlots[2].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 2), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[2].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 2), -12, 12, 25, 0));
        inputSlots[3] = new InputSlot((byte) 3);
        inputSlots[3].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 3), offOn, true));
        inputSlots[3].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 3), "Input rename", 13, true,
                ""));
        inputSlots[3].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 3), clockSources, (byte) 4));
        inputSlots[3].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 3), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[3].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 3), -12, 12, 25, 0));
        inputSlots[4] = new InputSlot((byte) 4);
        inputSlots[4].setSetting(0, new BooleanSettingsItem(true, "COAXIAL 1",
                Setting.Packet.encodeShortByte(28, (byte) 4), offOn, true));
        inputSlots[4].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 4), "Input rename", 13, true,
                "COAXIAL 1"));
        inputSlots[4].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 4), clockSources, (byte) 4));
        inputSlots[4].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 4), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[4].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 4), -12, 12, 25, 0));
        inputSlots[5] = new InputSlot((byte) 5);
        inputSlots[5].setSetting(0, new BooleanSettingsItem(true, "OPTICAL 1",
                Setting.Packet.encodeShortByte(28, (byte) 5), offOn, true));
        inputSlots[5].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 5), "Input rename", 13, true,
                "OPTICAL 1"));
        inputSlots[5].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 5), clockSources, (byte) 4));
        inputSlots[5].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 5), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[5].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 5), -12, 12, 25, 0));
        inputSlots[6] = new InputSlot((byte) 6);
        inputSlots[6].setSetting(0, new BooleanSettingsItem(true, "USB 1",
                Setting.Packet.encodeShortByte(28, (byte) 6), offOn, true));
        inputSlots[6].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 6), "Input rename", 13, true,
                "USB 1"));
        inputSlots[6].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 6), clockSources, (byte) 4));
        inputSlots[6].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 6), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[6].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 6), -12, 12, 25, 0));
        inputSlots[7] = new InputSlot((byte) 7);
        inputSlots[7].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 7), offOn, true));
        inputSlots[7].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 7), "Input rename", 13, true,
                ""));
        // No clock source for this slot, as for slots 7 to 10, 16 to 19 and 25 to 28; code that
        // reads getSetting(2) either lists only the other slots, as updateVisibility and
        // updateChoices do, or checks for null, as updateClockSource does.
        inputSlots[7].setSetting(2, null);
        inputSlots[7].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 7), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[7].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 7), -12, 12, 25, 0));
        inputSlots[8] = new InputSlot((byte) 8);
        inputSlots[8].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 8), offOn, true));
        inputSlots[8].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 8), "Input rename", 13, true,
                ""));
        inputSlots[8].setSetting(2, null);
        inputSlots[8].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 8), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[8].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 8), -12, 12, 25, 0));
        inputSlots[9] = new InputSlot((byte) 9);
        inputSlots[9].setSetting(0, new BooleanSettingsItem(true, "PHONO MC 1",
                Setting.Packet.encodeShortByte(28, (byte) 9), offOn, true));
        inputSlots[9].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 9), "Input rename", 13, true,
                "PHONO MC 1"));
        inputSlots[9].setSetting(2, null);
        inputSlots[9].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 9), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[9].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 9), -12, 12, 25, 0));
        inputSlots[10] = new InputSlot((byte) 10);
        inputSlots[10].setSetting(0, new BooleanSettingsItem(true, "PHONO MM 1",
                Setting.Packet.encodeShortByte(28, (byte) 10), offOn, true));
        inputSlots[10].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 10), "Input rename", 13, true,
                "PHONO MM 1"));
        inputSlots[10].setSetting(2, null);
        inputSlots[10].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 10), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[10].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 10), -12, 12, 25, 0));
        inputSlots[11] = new InputSlot((byte) 11);
        inputSlots[11].setSetting(0, new BooleanSettingsItem(true, "CH-LINK 2",
                Setting.Packet.encodeShortByte(28, (byte) 11), offOn, true));
        inputSlots[11].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 11), "Input rename", 13, true,
                "CH-LINK 2"));
        inputSlots[11].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 11), clockSources, (byte) 4));
        inputSlots[11].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 11), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[11].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 11), -12, 12, 25, 0));
        inputSlots[12] = new InputSlot((byte) 12);
        inputSlots[12].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 12), offOn, true));
        inputSlots[12].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 12), "Input rename", 13, true,
                ""));
        inputSlots[12].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 12), clockSources, (byte) 4));
        inputSlots[12].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 12), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[12].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 12), -12, 12, 25, 0));
        inputSlots[13] = new InputSlot((byte) 13);
        inputSlots[13].setSetting(0, new BooleanSettingsItem(true, "COAXIAL 2",
                Setting.Packet.encodeShortByte(28, (byte) 13), offOn, true));
        inputSlots[13].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 13), "Input rename", 13, true,
                "COAXIAL 2"));
        inputSlots[13].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 13), clockSources, (byte) 4));
        inputSlots[13].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 13), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[13].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 13), -12, 12, 25, 0));
        inputSlots[14] = new InputSlot((byte) 14);
        inputSlots[14].setSetting(0, new BooleanSettingsItem(true, "OPTICAL 2",
                Setting.Packet.encodeShortByte(28, (byte) 14), offOn, true));
        inputSlots[14].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 14), "Input rename", 13, true,
                "OPTICAL 2"));
        inputSlots[14].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 14), clockSources, (byte) 4));
        inputSlots[14].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 14), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[14].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 14), -12, 12, 25, 0));
        inputSlots[15] = new InputSlot((byte) 15);
        inputSlots[15].setSetting(0, new BooleanSettingsItem(true, "USB 2",
                Setting.Packet.encodeShortByte(28, (byte) 15), offOn, true));
        inputSlots[15].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 15), "Input rename", 13, true,
                "USB 2"));
        inputSlots[15].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 15), clockSources, (byte) 4));
        inputSlots[15].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 15), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[15].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 15), -12, 12, 25, 0));
        inputSlots[16] = new InputSlot((byte) 16);
        inputSlots[16].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 16), offOn, true));
        inputSlots[16].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 16), "Input rename", 13, true,
                ""));
        inputSlots[16].setSetting(2, null);
        inputSlots[16].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 16), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[16].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 16), -12, 12, 25, 0));
        inputSlots[17] = new InputSlot((byte) 17);
        inputSlots[17].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 17), offOn, true));
        inputSlots[17].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 17), "Input rename", 13, true,
                ""));
        inputSlots[17].setSetting(2, null);
        inputSlots[17].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 17), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[17].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 17), -12, 12, 25, 0));
        inputSlots[18] = new InputSlot((byte) 18);
        inputSlots[18].setSetting(0, new BooleanSettingsItem(true, "PHONO MC 2",
                Setting.Packet.encodeShortByte(28, (byte) 18), offOn, true));
        inputSlots[18].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 18), "Input rename", 13, true,
                "PHONO MC 2"));
        inputSlots[18].setSetting(2, null);
        inputSlots[18].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 18), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[18].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 18), -12, 12, 25, 0));
        inputSlots[19] = new InputSlot((byte) 19);
        inputSlots[19].setSetting(0, new BooleanSettingsItem(true, "PHONO MM 2",
                Setting.Packet.encodeShortByte(28, (byte) 19), offOn, true));
        inputSlots[19].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 19), "Input rename", 13, true,
                "PHONO MM 2"));
        inputSlots[19].setSetting(2, null);
        inputSlots[19].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 19), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[19].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 19), -12, 12, 25, 0));
        inputSlots[20] = new InputSlot((byte) 20);
        inputSlots[20].setSetting(0, new BooleanSettingsItem(true, "CH-LINK 3",
                Setting.Packet.encodeShortByte(28, (byte) 20), offOn, true));
        inputSlots[20].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 20), "Input rename", 13, true,
                "CH-LINK 3"));
        inputSlots[20].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 20), clockSources, (byte) 4));
        inputSlots[20].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 20), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[20].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 20), -12, 12, 25, 0));
        inputSlots[21] = new InputSlot((byte) 21);
        inputSlots[21].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 21), offOn, true));
        inputSlots[21].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 21), "Input rename", 13, true,
                ""));
        inputSlots[21].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 21), clockSources, (byte) 4));
        inputSlots[21].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 21), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[21].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 21), -12, 12, 25, 0));
        inputSlots[22] = new InputSlot((byte) 22);
        inputSlots[22].setSetting(0, new BooleanSettingsItem(true, "COAXIAL 3",
                Setting.Packet.encodeShortByte(28, (byte) 22), offOn, true));
        inputSlots[22].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 22), "Input rename", 13, true,
                "COAXIAL 3"));
        inputSlots[22].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 22), clockSources, (byte) 4));
        inputSlots[22].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 22), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[22].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 22), -12, 12, 25, 0));
        inputSlots[23] = new InputSlot((byte) 23);
        inputSlots[23].setSetting(0, new BooleanSettingsItem(true, "OPTICAL 3",
                Setting.Packet.encodeShortByte(28, (byte) 23), offOn, true));
        inputSlots[23].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 23), "Input rename", 13, true,
                "OPTICAL 3"));
        inputSlots[23].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 23), clockSources, (byte) 4));
        inputSlots[23].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 23), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[23].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 23), -12, 12, 25, 0));
        inputSlots[24] = new InputSlot((byte) 24);
        inputSlots[24].setSetting(0, new BooleanSettingsItem(true, "USB 3",
                Setting.Packet.encodeShortByte(28, (byte) 24), offOn, true));
        inputSlots[24].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 24), "Input rename", 13, true,
                "USB 3"));
        inputSlots[24].setSetting(2, new ChoiceSetting(true, "\t\tClock source",
                Setting.Packet.encodeShortByte(26, (byte) 24), clockSources, (byte) 4));
        inputSlots[24].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 24), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[24].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 24), -12, 12, 25, 0));
        inputSlots[25] = new InputSlot((byte) 25);
        inputSlots[25].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 25), offOn, true));
        inputSlots[25].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 25), "Input rename", 13, true,
                ""));
        inputSlots[25].setSetting(2, null);
        inputSlots[25].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 25), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[25].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 25), -12, 12, 25, 0));
        inputSlots[26] = new InputSlot((byte) 26);
        inputSlots[26].setSetting(0, new BooleanSettingsItem(true, "",
                Setting.Packet.encodeShortByte(28, (byte) 26), offOn, true));
        inputSlots[26].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 26), "Input rename", 13, true,
                ""));
        inputSlots[26].setSetting(2, null);
        inputSlots[26].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 26), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[26].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 26), -12, 12, 25, 0));
        inputSlots[27] = new InputSlot((byte) 27);
        inputSlots[27].setSetting(0, new BooleanSettingsItem(true, "PHONO MC 3",
                Setting.Packet.encodeShortByte(28, (byte) 27), offOn, true));
        inputSlots[27].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 27), "Input rename", 13, true,
                "PHONO MC 3"));
        inputSlots[27].setSetting(2, null);
        inputSlots[27].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 27), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[27].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 27), -12, 12, 25, 0));
        inputSlots[28] = new InputSlot((byte) 28);
        inputSlots[28].setSetting(0, new BooleanSettingsItem(true, "PHONO MM 3",
                Setting.Packet.encodeShortByte(28, (byte) 28), offOn, true));
        inputSlots[28].setSetting(1, new TextSettingsItem(true, "\t\tName",
                Setting.Packet.encodeShortByte(70, (byte) 28), "Input rename", 13, true,
                "PHONO MM 3"));
        inputSlots[28].setSetting(2, null);
        inputSlots[28].setSetting(3, new ChoiceSetting(true, "\t\tType",
                Setting.Packet.encodeShortByte(28, (byte) 28), inOutputTypes, (byte) 2,
                applyCancelChoice));
        inputSlots[28].setSetting(4, new SeekBarSettingsItem(true, "\t\tGain",
                gainLabeler, 1, Setting.Packet.encodeShortByte(29, (byte) 28), -12, 12, 25, 0));

        // Registers this object on every slot setting, skipping the null clock entries, so user
        // edits in any slot reach onValueChanged.
        for (InputSlot inputSlot : inputSlots) {
            if (inputSlot != null) {
                Setting[] settings = inputSlot.getSettings();

                if (settings != null) {
                    for (Setting setting : settings) {
                        if (setting != null) {
                            setting.setListener(this);
                        }
                    }
                }
            }
        }
        // Mute values: 1 muted and 0 unmuted; updateMute feeds the low nibble of the device byte
        // into this setting.
        ArrayList mute = new ArrayList() { {
            add(new Pair("Muted", (byte) 1));
            add(new Pair("Unmuted", (byte) 0));
        }};
        // The heading carries only the command number, with no index byte, so the device value
        // alone follows it in the payload.
        muteSetting = new ChoiceSetting(true, "Mute",
                Setting.Packet.encodeShort(18), mute, (byte) 0);
        muteSetting.setListener(this);
        ArrayList phase = new ArrayList() { {
            add(new Pair("In phase", (byte) 0));
            add(new Pair("Out of phase", (byte) 1));
        }};
        phaseSetting = new ChoiceSetting(true, "Phase polarity",
                Setting.Packet.encodeShort(23), phase, (byte) 0);
        phaseSetting.setListener(this);
        FormulaLabeler balFL = new FormulaLabeler("", "Centered",
                "", 1, new float[]{0, 0.5f},
                2, 2);
        balanceSetting = new SeekBarSettingsItem(true, "Balance",
                balFL, 1, Setting.Packet.encodeShort(30), -12, 12, 25, 0);
        balanceSetting.setListener(this);
        ArrayList mono = new ArrayList() { {
            add(new Pair("Stereo", (byte) 0));
            add(new Pair("Mono left", (byte) 1));
            add(new Pair("Mono right", (byte) 2));
        }};
        // Mono mode values 0 stereo, 1 left and 2 right; cycleMonoMode steps through them in that
        // order and wraps back to 0.
        monoModeSetting = new ChoiceSetting("Mono mode",
                Setting.Packet.encodeShort(31), mono, (byte) 0);
        monoModeSetting.setListener(this);
        // Filter codes for models other than 258; updateChoices(2) later cuts the list to values 1
        // to 3.
        ArrayList pcmFilter = new ArrayList() { {
            add(new Pair("Minimum phase", (byte) 1));
            add(new Pair("Linear phase apodising", (byte) 2));
            add(new Pair("Linear phase sharp", (byte) 3));
            add(new Pair("Ultra-short spline", (byte) 4));
            add(new Pair("Low-ringing spline", (byte) 5));
        }};
        pcmFilterSetting = new ChoiceSetting(true, "PCM filter type",
                Setting.Packet.encodeShort(24), pcmFilter, (byte) 1);
        pcmFilterSetting.setListener(this);
        // Model 258 codes for the same filter names, one lower: byte 1 selects Linear phase
        // apodising here, but Minimum phase in pcmFilterSetting. updatePcmFilter picks the list by
        // model.
        ArrayList pcmFilterA = new ArrayList() { {
            add(new Pair("Minimum phase", (byte) 0));
            add(new Pair("Linear phase apodising", (byte) 1));
            add(new Pair("Linear phase sharp", (byte) 2));
        }};
        pcmFilterSimple = new ChoiceSetting(true, "PCM filter type",
                Setting.Packet.encodeShort(24), pcmFilterA, (byte) 0);
        pcmFilterSimple.setListener(this);
        ArrayList dsdFilter = new ArrayList() { {
            add(new Pair("None", (byte) 0));
            add(new Pair("Minimum phase", (byte) 1));
            add(new Pair("Linear phase apodising", (byte) 2));
            add(new Pair("Linear phase sharp", (byte) 3));
        }};
        dsdFilterSetting = new ChoiceSetting(true, "DSD filter type",
                Setting.Packet.encodeShort(25), dsdFilter, (byte) 1);
        dsdFilterSetting.setListener(this);
        // Model 258 DSD list, where None is 3 and the phases are 0 to 2; updateDsdFilter uses it
        // only when model is 258.
        ArrayList dsdFilterA = new ArrayList() { {
            add(new Pair("None", (byte) 3));
            add(new Pair("Minimum phase", (byte) 0));
            add(new Pair("Linear phase apodising", (byte) 1));
            add(new Pair("Linear phase sharp", (byte) 2));
        }};
        dsdFilterSimple = new ChoiceSetting(true, "DSD filter type",
                Setting.Packet.encodeShort(25), dsdFilterA, (byte) 0);
        dsdFilterSimple.setListener(this);
        // Confirmation attached to the C1 type setting for value 1, which is D/A converter.
        Setting.Choice typeApplyCancelChoice = new Setting.Choice(new ArrayList<Byte>() { {
            add((byte) 1);
        } }, "Apply setting",
                "This setting will change the output to the maximum level.\n" +
                        "Are you sure to continue ?");
        // isController tests for value 0 and isConverter for value 1; several visibility rules and
        // option lists depend on this one setting.
        ArrayList c1Type = new ArrayList() { {
            add(new Pair("D/A converter", (byte) 1));
            add(new Pair("D/A controller", (byte) 0));
        }};
        c1TypeSetting = new ChoiceSetting(true, "C1 type",
                Setting.Packet.encodeShort(27), c1Type, (byte) 0, typeApplyCancelChoice);
        c1TypeSetting.setListener(this);
        ArrayList gainStart = new ArrayList() { {
            add(new Pair("", (byte) 0));
            add(new Pair("", (byte) 1));
            add(new Pair("", (byte) 2));
            add(new Pair("", (byte) 3));
        }};
        gainValueAll = new ChoiceSetting(true, "Volume start max",
                Setting.Packet.encodeShort(43), gainStart, (byte) 0);
        gainValueAll.setListener(this);
        // Values 2 to 6, which getMasterVolume maps to -30, -20, -10, 0 and 24.
        ArrayList volumeMax = new ArrayList() { {
            add(new Pair("", (byte) 2));
            add(new Pair("", (byte) 3));
            add(new Pair("", (byte) 4));
            add(new Pair("", (byte) 5));
            add(new Pair("", (byte) 6));
        }};
        volumeMaxSetting = new ChoiceSetting(true, "Volume max",
                Setting.Packet.encodeShort(44), volumeMax, (byte) 5);
        volumeMaxSetting.setListener(this);
        ArrayList usbAudioClass = new ArrayList() { {
            add(new Pair("", (byte) 0));
            add(new Pair("2.0 (above 96 kHz)", (byte) 1));
        }};
        usbAudioClassSetting = new ChoiceSetting(true, "USB audio class",
                Setting.Packet.encodeShort(45), usbAudioClass, (byte) 0);
        usbAudioClassSetting.setListener(this);
        ArrayList usbAudioPower = new ArrayList() { {
            add(new Pair("Auto shutdown", (byte) 0));
            add(new Pair("Always on", (byte) 1));
        }};
        usbAudioPowerSetting = new ChoiceSetting(true, "USB audio power",
                Setting.Packet.encodeShort(46), usbAudioPower, (byte) 1);
        usbAudioPowerSetting.setListener(this);
        // Code 13 has no entry, so that byte from the device has no matching option.
        ArrayList powerConfigs = new ArrayList() { {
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
        }};
        phonoCurveSetting = new ChoiceSetting(true, "Phono curve",
                Setting.Packet.encodeShort(47), powerConfigs, (byte) 0);
        phonoCurveSetting.setListener(this);
        ArrayList shortcuts = new ArrayList() { {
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
        }};

        shortcutSettings = new ChoiceSetting[8];
        shortcutSettings[0] = null;
        shortcutSettings[1] = null;

        // Builds shortcuts 2 to 7 with the labels Shortcut 1 to Shortcut 6; each heading is
        // command 96 with the shortcut number, the same range updateShortcut accepts from the
        // device.
        for (byte i = 2; i <= 7; i++) {
            String name = String.format(Locale.US, "Shortcut %d", i - 1);
            shortcutSettings[i] = new ChoiceSetting(true, name,
                    Setting.Packet.encodeShortByte(96, i), shortcuts, (byte) 0);
            shortcutSettings[i].setListener(this);
        }
        // Display modes for models other than 258; updateChoices(2) drops Volume when the unit is
        // not a controller.
        ArrayList operation = new ArrayList() { {
            add(new Pair("Off", (byte) 1));
            add(new Pair("Status", (byte) 0));
            add(new Pair("Volume", (byte) 2));
        }};
        displayModeSetting = new ChoiceSetting(true, "Display mode",
                Setting.Packet.encodeShort(64), operation, (byte) 0);
        displayModeSetting.setListener(this);
        // Model 258 variant with an extra value 3, which is also its default and the fallback in
        // restoreDisplayMode.
        ArrayList operationB = new ArrayList() { {
            add(new Pair("Off", (byte) 1));
            add(new Pair("", (byte) 3));
            add(new Pair("Status", (byte) 0));
            add(new Pair("Volume", (byte) 2));
        }};
        displayModeSettingB = new ChoiceSetting(true, "Display mode",
                Setting.Packet.encodeShort(64), operationB, (byte) 3);
        displayModeSettingB.setListener(this);
        // Maps checked to byte 0 and unchecked to byte 1, the reverse of the two toggles under
        // heading 65535 further down.
        ArrayList controllerChoice = new ArrayList() { {
            add(new Pair(Boolean.TRUE, (byte) 0));
            add(new Pair(Boolean.FALSE, (byte) 1));
        }};
        controllerSetting = new ToggleSetting(true, "",
                Setting.Packet.encodeShort(65), controllerChoice, (byte) 0);
        controllerSetting.setListener(this);
        brightnessGroup = new ValueSettingsItem(true, "Brightness");
        colorGroup = new ValueSettingsItem(true, "Color");
        pcmGroup = new ValueSettingsItem(true, "PCM");
        noOpAction = new ValueSettingsItem(true, "");
        analogGroup = new ValueSettingsItem(true, "Analog");
        FormulaLabeler bl = new FormulaLabeler("",
                new float[]{0, 10});
        normalBrightness = new SeekBarSettingsItem("\t\tNormal",
                bl, Setting.Packet.encodeShortByte(66, (byte) 3), 1, 10, 10, 10);
        normalBrightness.setListener(this);
        dimmedBrightness = new SeekBarSettingsItem("\t\tDimmed",
                bl, Setting.Packet.encodeShortByte(66, (byte) 4), 1, 10, 10, 10);
        dimmedBrightness.setListener(this);
        brightnessA = new SeekBarSettingsItem("\t\tBrightness",
                bl, Setting.Packet.encodeShortByte(66, (byte) 0), 1, 10, 10, 10);
        brightnessA.setListener(this);
        brightnessB = new SeekBarSettingsItem("\t\tBrightness",
                bl, Setting.Packet.encodeShortByte(66, (byte) 1), 1, 10, 10, 10);
        brightnessB.setListener(this);
        brightnessC = new SeekBarSettingsItem("\t\tBrightness",
                bl, Setting.Packet.encodeShortByte(66, (byte) 2), 1, 10, 10, 10);
        brightnessC.setListener(this);
        // Integer colors keyed by bytes 0 to 7, shared by all six color settings.
        ArrayList colors = new ArrayList<Pair<Integer, Byte>>() { {
            add(new Pair(0xffff0000, (byte) 0));
            add(new Pair(0xff00ff00, (byte) 1));
            add(new Pair(0xff0000ff, (byte) 2));
            add(new Pair(0xffffffff, (byte) 3));
            add(new Pair(0xffffff00, (byte) 4));
            add(new Pair(0xffff00ff, (byte) 5));
            add(new Pair(0xff00ffff, (byte) 6));
            add(new Pair(0, (byte) 7));
        }};
        // pcmColor and colorA share index 0, colorB and colorB2 share 1, and analogColor and
        // colorC share 2; updateColor writes both members of a pair, so whichever set the model's
        // settings group shows stays current.
        pcmColor = new ColorSetting(true, "\t\tPCM",
                Setting.Packet.encodeShortByte(67, (byte) 0), colors, new byte[]{0, 10}, new byte[]{});
        pcmColor.setListener(this);
        colorB = new ColorSetting(true, "",
                Setting.Packet.encodeShortByte(67, (byte) 1), colors, new byte[]{0, 10}, new byte[]{});
        colorB.setListener(this);
        analogColor = new ColorSetting(true, "\t\tAnalog",
                Setting.Packet.encodeShortByte(67, (byte) 2), colors, new byte[]{0, 10}, new byte[]{});
        analogColor.setListener(this);
        colorA = new ColorSetting(true, "\t\tColor",
                Setting.Packet.encodeShortByte(67, (byte) 0), colors, new byte[]{0, 10}, new byte[]{});
        colorA.setListener(this);

        colorB2 = new ColorSetting(true, "\t\tColor",
                Setting.Packet.encodeShortByte(67, (byte) 1), colors, new byte[]{0, 10}, new byte[]{});
        colorB2.setListener(this);

        colorC = new ColorSetting(true, "\t\tColor",
                Setting.Packet.encodeShortByte(67, (byte) 2), colors, new byte[]{0, 10}, new byte[]{});
        colorC.setListener(this);
        // Placeholder with a null object, so getSelectedObject stays null until
        // updateFirmwareVersion stores an Integer; the version checks test for null before
        // casting.
        List firmwares = new ArrayList<Pair<String, Byte>>() { {
            add(new Pair(null, (byte) 0));
        }};
        firmwareVersion = new ValueSettingsItem(true, "Firmware version", 0, firmwares, (byte) 0);
        List upsamplingList = new ArrayList<Pair<String, Byte>>() { {
            add(new Pair("None", (byte) 0));
            add(new Pair("Basic", (byte) 1));
            add(new Pair("Spline", (byte) 2));
        }};
        // Read-only display whose value is set by updateChoices(2) from the firmware and card
        // types, not by the device.
        upsampler = new ValueSettingsItem(true, "Upsampler", 0, upsamplingList, (byte) 1);
        List syncList = new ArrayList<Pair<String, Byte>>() { {
            add(new Pair("None", (byte) 0));
            add(new Pair("Sync I/O", (byte) 6));
        }};
        slotSynchro = new ValueSettingsItem(true, "Slot synchro", 0, syncList, (byte) 0);
        List ethernetList = new ArrayList<Pair<String, Byte>>() { {
            add(new Pair("None", (byte) 0));
            add(new Pair("Control", (byte) 5));
            add(new Pair("Streaming", (byte) 6));
            add(new Pair("Streaming HD", (byte) 13));
        }};
        slotEthernet = new ValueSettingsItem(true, "Slot ethernet", 0, ethernetList, (byte) 0);
        // Card type codes shared by the three card positions; updateSlots writes -3 here for a
        // card that does not suit the firmware.
        final ArrayList input = new ArrayList() { {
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
            add(new Pair("Unknown", (byte) -2));
            add(new Pair("Unsupported", (byte) -3));
        }};
        slot1 = new ValueSettingsItem(true, "Slot 1", 0, input, (byte) 0);
        slot2 = new ValueSettingsItem(true, "Slot 2", 0, input, (byte) 0);
        slot3 = new ValueSettingsItem(true, "Slot 3", 0, input, (byte) 0);
        // Same order as the five bytes updateSlots reads: synchro, ethernet, then card positions 1
        // to 3.
        slots = new ValueSettingsItem[]{slotSynchro, slotEthernet, slot1, slot2, slot3};
        List macs = new ArrayList<Pair<String, Byte>>() { {
            add(new Pair(mac, (byte) 0));
        }};
        macAddress = new ValueSettingsItem(true, "MAC address", 0, macs, (byte) 0);
        // Starts as the loopback address, so getInetAddress is non-null when setAddress compares
        // it against the first packet's source.
        List ips = new ArrayList<Pair<InetAddress, Byte>>() { {
            InetAddress inetAddress = InetAddress.getLoopbackAddress();
            add(new Pair(inetAddress, (byte) 0));
        }};
        ipAddress = new ValueSettingsItem(true, "IP address", 0, ips, (byte) 0);
        ArrayList rolePresetChoice = new ArrayList() { {
            add(new Pair("Power master", (byte) 1));
            add(new Pair("Master", (byte) 2));
            add(new Pair("Client", (byte) 3));
            add(new Pair("Custom", (byte) 4));
        }};
        // Room settings share command 80 with a field index: room 0, role preset 1, power group 2,
        // the other groups 3, nickname 6 and power-off command 7, plus PoE at 5. buildRoomPayload
        // matches the edited field by these indices; index 4, IP settings, has no heading and is
        // read-only here.
        rolePreset = new ChoiceSetting(true, "Role preset",
                Setting.Packet.encodeShortByte(80, (byte) 1), rolePresetChoice, (byte) 2);
        rolePreset.setListener(this);
        ArrayList oldSceneChoice = new ArrayList() { {
            add(new Pair("1", (byte) 0));
            add(new Pair("2", (byte) 1));
            add(new Pair("3", (byte) 2));
            add(new Pair("4", (byte) 3));
            add(new Pair("5", (byte) 4));
            add(new Pair("6", (byte) 5));
            add(new Pair("7", (byte) 6));
        }};
        room = new ChoiceSetting(true, "Room",
                Setting.Packet.encodeShortByte(80, (byte) 0), oldSceneChoice, (byte) 0);
        room.setListener(this);
        ArrayList wakeAllChoice = new ArrayList() { {
            add(new Pair("", (byte) 0));
            add(new Pair("If Power-over-Ethernet", (byte) 1));
            add(new Pair("Yes", (byte) 2));
        }};
        powerOverEthernet = new ChoiceSetting(true, "",
                Setting.Packet.encodeShortByte(80, (byte) 5), wakeAllChoice, (byte) 1);
        powerOverEthernet.setListener(this);
        ArrayList ipMode = new ArrayList() { {
            add(new Pair("", (byte) 0));
            add(new Pair("Direct-Link", (byte) 1));
            add(new Pair("Manual", (byte) 2));
        }};
        ipSettings = new ValueSettingsItem(true, "IP settings", 0, ipMode, (byte) 0);
        nickname = new TextSettingsItem(true, "Nickname",
                Setting.Packet.encodeShortByte(80, (byte) 6), "Device rename", 13, true, "");
        nickname.setListener(this);
        ArrayList offMode = new ArrayList() { {
            add(new Pair("", (byte) 0));
            add(new Pair("Yes", (byte) 1));
        }};
        powerOffCommand = new ChoiceSetting(true, "Power off command",
                Setting.Packet.encodeShortByte(80, (byte) 7), offMode, (byte) 1);
        powerOffCommand.setListener(this);
        roomFunctions = new ValueSettingsItem(true, "Room functions");
        groupFunctions = new ValueSettingsItem(true, "Group functions");
        List groups = new ArrayList() { {
            add(new Pair("Group 1", (byte) 0));
            add(new Pair("Group 2", (byte) 1));
            add(new Pair("Group 3", (byte) 2));
            add(new Pair("Group 4", (byte) 3));
            add(new Pair("Group 5", (byte) 4));
            add(new Pair("Group 6", (byte) 5));
            add(new Pair("Group 7", (byte) 6));
            add(new Pair("Group 8", (byte) 7));
        }};
        // Group flag settings on command 80 field 3, with sub-indices 0 volume, 1 input and 2
        // phase; onValueChanged turns the two bytes into the service number that buildRoomPayload
        // compares.
        volumeGroup = new FlagsSettingsItem(true, "\t\tVolume",
                Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 0), groups, (byte) 0, false, false);
        volumeGroup.setListener(this);
        inputGroup = new FlagsSettingsItem(true, "\t\tInput",
                Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 1), groups, (byte) 0, false, false);
        inputGroup.setListener(this);
        phaseGroup = new FlagsSettingsItem(true, "\t\tPhase",
                Setting.Packet.encodeShortBytes2(80, (byte) 3, (byte) 2), groups, (byte) 0, false, false);
        phaseGroup.setListener(this);
        powerGroup = new FlagsSettingsItem(true, "\t\tPower",
                2, Setting.Packet.encodeShortBytes2(80, (byte) 2, (byte) 1), groups, (byte) 0, false, false);
        powerGroup.setListener(this);
        ArrayList mediaControllerChoice = new ArrayList() { {
            add(new Pair(Boolean.TRUE, (byte) 1));
            add(new Pair(Boolean.FALSE, (byte) 0));
        }};
        // Heading command 65535 marks settings kept on the app side: onValueChanged reads the byte
        // after the command to tell controller (0) from gapless (1).
        controller = new ToggleSetting(true, "Controller",
                Setting.Packet.encodeShortByte(65535, (byte) 0), mediaControllerChoice, (byte) 1);
        controller.setListener(this);
        ArrayList gaplessChoice = new ArrayList() { {
            add(new Pair(Boolean.TRUE, (byte) 1));
            add(new Pair(Boolean.FALSE, (byte) 0));
        }};
        gapless = new ToggleSetting(true, "Gapless",
                Setting.Packet.encodeShortByte(65535, (byte) 1), gaplessChoice, (byte) 1);
        gapless.setListener(this);
        // Default selection until a selection byte arrives.
        selectedSlot = getSlot((byte) 4);
        activeSlots = new ArrayList();
        // Receives whether gapless is on at the moment; setAvailable and onValueChanged rebuild
        // the manager when that changes.
        upnpManager = new UpnpManager(this, isEnabledNow(), null, null);
    }

    /**
     * Model 256 full status, exactly 541 bytes. Slot types at 6 to 10, mode at 11, 29 input
     * records at 13 to 505, single settings at 506 to 517, three 5-byte color records at 518 to
     * 532 and shortcuts at 533 to 540. Unlike the later models, the firmware word is not parsed
     * here, so updated starts at 0.
     */
    private int parseFullStatus256(byte[] b) {
        final int newLen = b != null ? b.length : 0;
        int updated = 0;

        if (newLen != 541) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(b[0], b[1]);

        // Cards are read and the option lists rebuilt before inputs are parsed, so the clock lists
        // already match the installed cards when parseInputs selects values from them. 1671 is
        // 0x687; it includes bit 0, so plain assignment loses nothing set before it.
        if (updateSlots(copyOfRange(b, 6, 11))) {
            updateChoices(2);
            updated = 1671;
        }
        if (parseInputs(copyOfRange(b, 13, 506))) {
            updated = 1671;
        }
        // Byte 12 lies between mode and the input block and is not read.
        if (updateMode(b[11])) {
            updated |= 4;
        }
        if (updateBalance(b[506])) {
            updated |= 1;
        }
        if (updateMonoMode(b[507])) {
            updated |= 1;
        }
        // The filter helpers return 0 or 1 rather than a boolean, so their result is ORed straight
        // in.
        updated |= updatePcmFilter(b[508]);
        updated |= updateDsdFilter(b[509]);
        // A C1 type change alters isController, which decides the Volume display option and
        // several visibility rules, so the option lists are rebuilt at once.
        if (updateC1Type(b[510])) {
            updateChoices(2);
            updated |= 7;
        }
        if (updateVolumeStartMax(b[511])) {
            updated |= 1;
        }
        if (updateVolumeMax(b[512])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(b[513])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(b[514])) {
            updated |= 1;
        }
        if (updatePhonoCurve(b[515])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(b[516]);
        if (updateDisplayController(b[517])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(b, 518, 523))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(b, 523, 528))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(b, 528, 533))) {
            updated |= 1;
        }
        // 8 shortcut bytes indexed by shortcut number; bytes 0 and 1 of the block are ignored by
        // updateShortcuts.
        if (updateShortcuts(copyOfRange(b, 533, 541))) {
            updated |= 3;
        }
        return updated;
    }

    /**
     * Recomputes which settings and input slots are shown from the installed cards, firmware,
     * model, C1 type and role preset, ORing every setVisible result so the return value says
     * whether anything changed. parseMessage calls it once a change mask has both low bits set and
     * the state is 2.
     */
    private boolean updateVisibility() {
        boolean changed = pcmFilterSetting.setVisible(!isNewFirmware());

        changed |= dsdFilterSetting.setVisible(!isNewFirmware());
        changed |= upsampler.setVisible(isNewFirmware());
        changed |= usbAudioClassSetting.setVisible(hasUsbSlot((byte) -1));
        changed |= usbAudioPowerSetting.setVisible(hasUsbSlot((byte) -1));
        changed |= phonoCurveSetting.setVisible(hasPhonoMcSlot((byte) -1) || hasPhonoMmSlot((byte) -1));
        // Model 258 uses per-line color and brightness settings and their headers; other models
        // use the three combined color settings.
        if (model == 258) {
            changed |= pcmGroup.setVisible(hasDigitalInput());
            changed |= colorA.setVisible(hasDigitalInput());
            changed |= brightnessA.setVisible(hasDigitalInput());
            changed |= noOpAction.setVisible(hasDigitalInput());
            changed |= colorB2.setVisible(hasDigitalInput());
            changed |= brightnessB.setVisible(hasDigitalInput());
            changed |= analogGroup.setVisible(hasAnalogInput());
            changed |= colorC.setVisible(hasAnalogInput());
            changed |= brightnessC.setVisible(hasAnalogInput());
        } else {
            changed |= pcmColor.setVisible(hasDigitalInput());
            changed |= colorB.setVisible(hasDigitalInput());
            changed |= analogColor.setVisible(hasAnalogInput());
        }
        // Balance and the two volume limits are shown only while the unit is a controller.
        changed |= balanceSetting.setVisible(isController());
        changed |= gainValueAll.setVisible(isController());
        changed |= volumeMaxSetting.setVisible(isController());
        // Listing rules by slot: 0 needs ethernet card 6 or 13 and 1 needs 13. Slots 2 to 5, 11 to
        // 14 and 20 to 23 need a digital card (1 and 16, 2 and 17, 3 and 18). USB, line, MC and MM
        // cards list slots 6 to 10, 15 to 19 and 24 to 28. updateListedIfVisible changes nothing
        // once a slot's enable item is hidden, so only updateInputType can list such a slot again.
        changed |= getSlot((byte) 0).updateListedIfVisible(hasEthernetModule((byte) 6) || hasEthernetModule((byte) 13));
        changed |= getSlot((byte) 1).updateListedIfVisible(hasEthernetModule((byte) 13));
        changed |= getSlot((byte) 2).updateListedIfVisible(hasDigitalSlot((byte) 1) || hasDigitalSlot((byte) 16));
        changed |= getSlot((byte) 3).updateListedIfVisible(hasDigitalSlot((byte) 1) || hasDigitalSlot((byte) 16));
        changed |= getSlot((byte) 4).updateListedIfVisible(hasDigitalSlot((byte) 1) || hasDigitalSlot((byte) 16));
        changed |= getSlot((byte) 5).updateListedIfVisible(hasDigitalSlot((byte) 1) || hasDigitalSlot((byte) 16));
        changed |= getSlot((byte) 6).updateListedIfVisible(hasUsbSlot((byte) 4));
        changed |= getSlot((byte) 7).updateListedIfVisible(hasLineSlot((byte) 7));
        changed |= getSlot((byte) 8).updateListedIfVisible(hasLineSlot((byte) 7));
        changed |= getSlot((byte) 9).updateListedIfVisible(hasPhonoMcSlot((byte) 10));
        changed |= getSlot((byte) 10).updateListedIfVisible(hasPhonoMmSlot((byte) 13));
        changed |= getSlot((byte) 11).updateListedIfVisible(hasDigitalSlot((byte) 2) || hasDigitalSlot((byte) 17));
        changed |= getSlot((byte) 12).updateListedIfVisible(hasDigitalSlot((byte) 2) || hasDigitalSlot((byte) 17));
        changed |= getSlot((byte) 13).updateListedIfVisible(hasDigitalSlot((byte) 2) || hasDigitalSlot((byte) 17));
        changed |= getSlot((byte) 14).updateListedIfVisible(hasDigitalSlot((byte) 2) || hasDigitalSlot((byte) 17));
        changed |= getSlot((byte) 15).updateListedIfVisible(hasUsbSlot((byte) 5));
        changed |= getSlot((byte) 16).updateListedIfVisible(hasLineSlot((byte) 8));
        changed |= getSlot((byte) 17).updateListedIfVisible(hasLineSlot((byte) 8));
        changed |= getSlot((byte) 18).updateListedIfVisible(hasPhonoMcSlot((byte) 11));
        changed |= getSlot((byte) 19).updateListedIfVisible(hasPhonoMmSlot((byte) 14));
        changed |= getSlot((byte) 20).updateListedIfVisible(hasDigitalSlot((byte) 3) || hasDigitalSlot((byte) 18));
        changed |= getSlot((byte) 21).updateListedIfVisible(hasDigitalSlot((byte) 3) || hasDigitalSlot((byte) 18));
        changed |= getSlot((byte) 22).updateListedIfVisible(hasDigitalSlot((byte) 3) || hasDigitalSlot((byte) 18));
        changed |= getSlot((byte) 23).updateListedIfVisible(hasDigitalSlot((byte) 3) || hasDigitalSlot((byte) 18));
        changed |= getSlot((byte) 24).updateListedIfVisible(hasUsbSlot((byte) 6));
        changed |= getSlot((byte) 25).updateListedIfVisible(hasLineSlot((byte) 9));
        changed |= getSlot((byte) 26).updateListedIfVisible(hasLineSlot((byte) 9));
        changed |= getSlot((byte) 27).updateListedIfVisible(hasPhonoMcSlot((byte) 12));
        changed |= getSlot((byte) 28).updateListedIfVisible(hasPhonoMmSlot((byte) 15));
        // Clock sources for the streaming, digital-HD and USB slots are shown only with the Sync
        // I/O card (synchro value 6). The lists here and below name only slots whose clock setting
        // is non-null; slots 7 to 10, 16 to 19 and 25 to 28 would throw.
        if (isSyncIoEnabled()) {
            changed |= getSlot((byte) 0).getSetting(2).setVisible(getSlot((byte) 0).isAvailable());
            changed |= getSlot((byte) 1).getSetting(2).setVisible(getSlot((byte) 1).isAvailable());
            changed |= getSlot((byte) 2).getSetting(2).setVisible(getSlot((byte) 2).isAvailable());
            changed |= getSlot((byte) 11).getSetting(2).setVisible(getSlot((byte) 11).isAvailable());
            changed |= getSlot((byte) 20).getSetting(2).setVisible(getSlot((byte) 20).isAvailable());
            changed |= getSlot((byte) 6).getSetting(2).setVisible(getSlot((byte) 6).isAvailable());
            changed |= getSlot((byte) 15).getSetting(2).setVisible(getSlot((byte) 15).isAvailable());
            changed |= getSlot((byte) 24).getSetting(2).setVisible(getSlot((byte) 24).isAvailable());
        } else {
            changed |= getSlot((byte) 0).getSetting(2).setVisible(false);
            changed |= getSlot((byte) 1).getSetting(2).setVisible(false);
            changed |= getSlot((byte) 2).getSetting(2).setVisible(false);
            changed |= getSlot((byte) 11).getSetting(2).setVisible(false);
            changed |= getSlot((byte) 20).getSetting(2).setVisible(false);
            changed |= getSlot((byte) 6).getSetting(2).setVisible(false);
            changed |= getSlot((byte) 15).getSetting(2).setVisible(false);
            changed |= getSlot((byte) 24).getSetting(2).setVisible(false);
        }
        // Clock source for the other digital slots follows availability alone, whatever the
        // synchro card.
        changed |= getSlot((byte) 3).getSetting(2).setVisible(getSlot((byte) 3).isAvailable());
        changed |= getSlot((byte) 4).getSetting(2).setVisible(getSlot((byte) 4).isAvailable());
        changed |= getSlot((byte) 5).getSetting(2).setVisible(getSlot((byte) 5).isAvailable());
        changed |= getSlot((byte) 12).getSetting(2).setVisible(getSlot((byte) 12).isAvailable());
        changed |= getSlot((byte) 13).getSetting(2).setVisible(getSlot((byte) 13).isAvailable());
        changed |= getSlot((byte) 14).getSetting(2).setVisible(getSlot((byte) 14).isAvailable());
        changed |= getSlot((byte) 21).getSetting(2).setVisible(getSlot((byte) 21).isAvailable());
        changed |= getSlot((byte) 22).getSetting(2).setVisible(getSlot((byte) 22).isAvailable());
        changed |= getSlot((byte) 23).getSetting(2).setVisible(getSlot((byte) 23).isAvailable());
        // The Type setting exists for all 29 slots, so this loop needs no null check; it is shown
        // only for an available slot on a controller.
        for (int i = 0; i < inputSlots.length; i++) {
            changed |= getSlot((byte) i).getSetting(3).setVisible(getSlot((byte) i).isAvailable() && isController());
        }
        changed |= ipSettings.setVisible(hasEthernetModule((byte) 5));
        // The power, volume, input and phase group settings and their two headers appear only for
        // role preset 4, Custom.
        boolean custom = rolePreset.getValue() == 4;

        changed |= powerGroup.setVisible(custom);
        changed |= volumeGroup.setVisible(custom);
        changed |= inputGroup.setVisible(custom);
        changed |= phaseGroup.setVisible(custom);
        changed |= roomFunctions.setVisible(custom);
        changed |= groupFunctions.setVisible(custom);
        // The app-side controller and gapless toggles need ethernet card 6 or 13, the same test
        // isSecure uses.
        changed |= controller.setVisible(hasEthernetModule((byte) 6) || hasEthernetModule((byte) 13));
        changed |= gapless.setVisible(hasEthernetModule((byte) 6) || hasEthernetModule((byte) 13));
        return changed;
    }

    /**
     * Model 257 full status, exactly 557 bytes: the model 256 layout plus role preset at 541, IP
     * settings at 542, PoE at 543 and a 13-byte nickname at 544 to 556.
     */
    private int parseFullStatus257(byte[] b) {
        int newLen = b != null ? b.length : 0;
        int updated;

        if (newLen != 557) {
            return Integer.MIN_VALUE;
        }
        // Firmware word from bytes 0 and 1 seeds the mask, so a version change alone reports bit
        // 0.
        updated = updateFirmwareVersion(Packet.bytesToUnsignedShort(b[0], b[1])) ? 1 : 0;
        if (updateSlots(copyOfRange(b, 6, 11))) {
            updateChoices(2);
            updated = 1671;
        }
        if (parseInputs(copyOfRange(b, 13, 506))) {
            updated = 1671;
        }
        if (updateMode(b[11])) {
            updated |= 4;
        }
        if (updateBalance(b[506])) {
            updated |= 1;
        }
        if (updateMonoMode(b[507])) {
            updated |= 1;
        }
        updated |= updatePcmFilter(b[508]);
        updated |= updateDsdFilter(b[509]);
        if (updateC1Type(b[510])) {
            updateChoices(2);
            // Models 257 to 259 add bit 0x80 to the C1 type change mask, which model 256 reports
            // as plain 7.
            updated |= 0x87;
        }
        if (updateVolumeStartMax(b[511])) {
            updated |= 1;
        }
        if (updateVolumeMax(b[512])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(b[513])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(b[514])) {
            updated |= 1;
        }
        if (updatePhonoCurve(b[515])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(b[516]);
        if (updateDisplayController(b[517])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(b, 518, 523))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(b, 523, 528))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(b, 528, 533))) {
            updated |= 1;
        }
        if (updateShortcuts(copyOfRange(b, 533, 541))) {
            updated |= 3;
        }
        if (updateRolePreset(b[541])) {
            updated |= 5;
        }
        if (updateIpSettings(b[542])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(b[543])) {
            updated |= 5;
        }
        // 0x15 adds bit 4 to the usual room mask 5 for a nickname change.
        if (updateNickname(copyOfRange(b, 544, 557))) {
            updated |= 0x15;
        }
        return updated;
    }

    /**
     * Model 258 full status, exactly 566 bytes: the model 257 layout plus the power link byte at
     * 557 and 8 group bytes at 558 to 565, both applied to room 0.
     */
    private int parseFullStatus258(byte[] b) {
        int newLen = b != null ? b.length : 0;
        int updated;

        if (newLen != 566) {
            return Integer.MIN_VALUE;
        }
        updated = updateFirmwareVersion(Packet.bytesToUnsignedShort(b[0], b[1])) ? 1 : 0;
        if (updateSlots(copyOfRange(b, 6, 11))) {
            updateChoices(2);
            updated = 1671;
        }
        if (parseInputs(copyOfRange(b, 13, 506))) {
            updated = 1671;
        }
        if (updateMode(b[11])) {
            updated |= 4;
        }
        if (updateBalance(b[506])) {
            updated |= 1;
        }
        if (updateMonoMode(b[507])) {
            updated |= 1;
        }
        updated |= updatePcmFilter(b[508]);
        updated |= updateDsdFilter(b[509]);
        if (updateC1Type(b[510])) {
            updateChoices(2);
            updated |= 0x87;
        }
        if (updateVolumeStartMax(b[511])) {
            updated |= 1;
        }
        if (updateVolumeMax(b[512])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(b[513])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(b[514])) {
            updated |= 1;
        }
        if (updatePhonoCurve(b[515])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(b[516]);
        if (updateDisplayController(b[517])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(b, 518, 523))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(b, 523, 528))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(b, 528, 533))) {
            updated |= 1;
        }
        if (updateShortcuts(copyOfRange(b, 533, 541))) {
            updated |= 3;
        }
        if (updateRolePreset(b[541])) {
            updated |= 5;
        }
        if (updateIpSettings(b[542])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(b[543])) {
            updated |= 5;
        }
        if (updateNickname(copyOfRange(b, 544, 557))) {
            updated |= 0x15;
        }
        if (updatePowerLink(0, b[557])) {
            updated |= 0xd;
        }
        if (updateGroups(0, copyOfRange(b, 558, 566))) {
            updated |= 0xd;
        }
        return updated;
    }

    private int parseFullStatus259(byte[] buffer) {
        final int newLen = buffer != null ? buffer.length : 0;
        int updated;

        if (newLen != 570) {
            return Integer.MIN_VALUE;
        }
        updated = updateFirmwareVersion(Packet.bytesToUnsignedShort(buffer[0], buffer[1])) ? 1 : 0;
        if (updateSlots(copyOfRange(buffer, 6, 11))) {
            updateChoices(2);
            updated = 1671;
        }
        if (parseInputs(copyOfRange(buffer, 13, 506))) {
            updated = 1671;
        }
        if (updateMode(buffer[11])) {
            updated |= 4;
        }
        if (updateBalance(buffer[506])) {
            updated |= 1;
        }
        updated |= updatePcmFilter(buffer[507]);
        updated |= updateDsdFilter(buffer[508]);
        if (updateC1Type(buffer[509])) {
            updateChoices(2);
            updated |= 0x87;
        }
        if (updateVolumeStartMax(buffer[510])) {
            updated |= 1;
        }
        if (updateVolumeMax(buffer[511])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(buffer[512])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(buffer[513])) {
            updated |= 1;
        }
        if (updatePhonoCurve(buffer[514])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(buffer[515]);
        if (updateDisplayController(buffer[516])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(buffer, 517, 522))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(buffer, 522, 527))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(buffer, 527, 532))) {
            updated |= 1;
        }
        // In each pair the lower byte is the slider maximum and the higher byte the value: 532 and
        // 533 for normal, 534 and 535 for dimmed.
        if (updateBrightness((byte) 3, buffer[533], buffer[532])) {
            updated |= 1;
        }
        if (updateBrightness((byte) 4, buffer[535], buffer[534])) {
            updated |= 1;
        }
        if (updateShortcuts(copyOfRange(buffer, 536, 544))) {
            updated |= 3;
        }
        if (updateRolePreset(buffer[544])) {
            updated |= 5;
        }
        if (updateIpSettings(buffer[545])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(buffer[546])) {
            updated |= 5;
        }
        if (updatePowerOffCommand(buffer[547])) {
            updated |= 5;
        }
        if (updateNickname(copyOfRange(buffer, 548, 561))) {
            updated |= 0x15;
        }
        if (updatePowerLink(0, buffer[561])) {
            updated |= 0xd;
        }
        if (updateGroups(0, copyOfRange(buffer, 562, 570))) {
            updated |= 0xd;
        }
        return updated;
    }

    /**
     * Models up to 258 get the room record without the trailing power-off command byte; later
     * models get it appended.
     */
    private byte[] buildRoomPayload(int currentSlot, int leadSlot, byte[] updateFlag) {
        if (model <= 258) {
            return buildRoomPayloadV1(currentSlot, leadSlot, updateFlag);
        }
        return buildRoomPayloadV2(currentSlot, leadSlot, updateFlag);
    }

    /**
     * Model 259 short status, exactly 141 bytes. It has compact 3-byte input records at 3 to 89,
     * no mono byte, no nickname and no slot types. It reads the model 259 settings from 90 on,
     * including brightness pairs at 116 to 119, shortcuts at 120 to 127 and room bytes at 128 to
     * 140.
     */
    private int parseShortStatus259(byte[] buffer) {
        final int newLen = buffer != null ? buffer.length : 0;
        int updated;

        if (newLen != 141) {
            return Integer.MIN_VALUE;
        }
        if (parseCompactInputs(copyOfRange(buffer, 3, 90))) {
            updated = 1671;
        } else {
            updated = 0;
        }
        if (updateBalance(buffer[90])) {
            updated |= 1;
        }
        updated |= updatePcmFilter(buffer[91]);
        updated |= updateDsdFilter(buffer[92]);
        if (updateC1Type(buffer[93])) {
            updateChoices(2);
            updated |= 0x87;
        }
        if (updateVolumeStartMax(buffer[94])) {
            updated |= 1;
        }
        if (updateVolumeMax(buffer[95])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(buffer[96])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(buffer[97])) {
            updated |= 1;
        }
        if (updatePhonoCurve(buffer[98])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(buffer[99]);
        if (updateDisplayController(buffer[100])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(buffer, 101, 106))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(buffer, 106, 111))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(buffer, 111, 116))) {
            updated |= 1;
        }
        if (updateBrightness((byte) 3, buffer[117], buffer[116])) {
            updated |= 1;
        }
        if (updateBrightness((byte) 4, buffer[119], buffer[118])) {
            updated |= 1;
        }
        if (updateShortcuts(copyOfRange(buffer, 120, 128))) {
            updated |= 3;
        }
        if (updateRolePreset(buffer[128])) {
            updated |= 5;
        }
        if (updateIpSettings(buffer[129])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(buffer[130])) {
            updated |= 5;
        }
        if (updatePowerOffCommand(buffer[131])) {
            updated |= 5;
        }
        if (updatePowerLink(0, buffer[132])) {
            updated |= 0xd;
        }
        if (updateGroups(0, copyOfRange(buffer, 133, 141))) {
            updated |= 0xd;
        }
        return updated;
    }

    /**
     * Indices at or past the label array's length are ignored, so getMenuLabel cannot index past
     * the end.
     */
    private boolean updateMenuIndex(int activeItem) {
        if (activeItem >= menuLabels.length) {
            return false;
        }
        if (menuIndex != activeItem) {
            menuIndex = activeItem;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the whole room record from current settings, putting updateFlag in place of the
     * field selected by leadMax. The order is room, role, a power byte (0x40 or 0), a packed
     * volume and input byte, a packed phase byte, six zero bytes, IP settings, PoE and a 13-byte
     * nickname. If each getValues call gives one byte, that is 26 bytes, the length
     * parseRoomStatusV1 reads.
     */
    private byte[] buildRoomPayloadV1(int currentSlot, int leadMax, byte[] updateFlag) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();

        try {
            if (leadMax == 0) {
                builder.write(updateFlag);
            } else {
                builder.write(room.getValues());
            }
            if (leadMax == 1) {
                builder.write(updateFlag);
            } else {
                builder.write(rolePreset.getValues());
            }
            // For a power group edit the new flag is updateFlag[1]; otherwise it is the current
            // flag for currentSlot. The 0x40 written here is the bit updatePowerLink reads back.
            if (leadMax == Packet.bytesToUnsignedShort((byte) 2, (byte) 1)
                    ? updateFlag[1] != 0
                    : powerGroup.getFlag(currentSlot)) {
                builder.write(0x40);
            } else {
                builder.write(0x00);
            }
            byte volume;

            // For a group edit, updateFlag[0] is the chosen group and updateFlag[1] its flag. The
            // flag is packed as 0x08 on top of the group number, so group 2 with the flag set
            // gives nibble 0x0A.
            if (leadMax == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
                volume = updateFlag[0];
                if (updateFlag[1] != 0) {
                    volume |= 0x08;
                }
            } else {
                volume = volumeGroup.getSelectedByte();
                if (volumeGroup.getFlag(currentSlot)) {
                    volume |= 0x08;
                }
            }
            byte input;

            if (leadMax == Packet.bytesToUnsignedShort((byte) 3, (byte) 1)) {
                input = updateFlag[0];
                if (updateFlag[1] != 0) {
                    input |= 0x08;
                }
            } else {
                input = inputGroup.getSelectedByte();
                if (inputGroup.getFlag(currentSlot)) {
                    input |= 0x08;
                }
            }
            byte phase;

            if (leadMax == Packet.bytesToUnsignedShort((byte) 3, (byte) 2)) {
                phase = updateFlag[0];
                if (updateFlag[1] != 0) {
                    phase |= 0x08;
                }
            } else {
                phase = phaseGroup.getSelectedByte();
                if (phaseGroup.getFlag(currentSlot)) {
                    phase |= 0x08;
                }
            }
            // Volume goes in the high nibble and input in the low one; phase fills the high nibble
            // of the next byte. updateGroups splits them back the same way; volume 3 and input
            // 0x0A give 0x3A.
            builder.write((volume << 4) | input);
            builder.write((phase << 4));

            for (int i = 0; i < 6; i++) {
                builder.write(0);
            }
            if (leadMax == 4) {
                builder.write(updateFlag);
            } else {
                builder.write(ipSettings.getValues());
            }
            if (leadMax == 5) {
                builder.write(updateFlag);
            } else {
                builder.write(powerOverEthernet.getValues());
            }
            // updateFlag is reused as the nickname source, replaced by the stored name unless the
            // nickname itself is being edited.
            if (leadMax != 6) {
                updateFlag = nickname.getValues();
            }
            // copyOf pads with zeros or truncates to 13 bytes, and byte 12 is forced to zero, so
            // at most 12 characters go out; a 7-letter name gets 6 zero bytes after it.
            byte[] fv = Arrays.copyOf(updateFlag == null ? "".getBytes() : updateFlag, 13);

            fv[12] = 0;
            builder.write(fv);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            builder.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toByteArray();
    }

    private boolean updateShortIndex(int activeItem) {
        if (activeItem >= shortLabels.length) {
            return false;
        }
        if (shortIndex != activeItem) {
            shortIndex = activeItem;
            return true;
        }
        return false;
    }

    /**
     * Model 258 reads the B setting, and there the remembered mode may be 1, 3 or 0; other models
     * remember 1 or 0. Value 2, Volume, is never remembered, so restoreDisplayMode does not return
     * to it.
     */
    private int updateDisplayMode(byte value) {
        if (model == 258) {
            if (displayModeSettingB.selectValue(value)) {
                if (value == 1 || value == 3 || value == 0) {
                    selectedMode = value;
                }
                return 1;
            }
        } else if (displayModeSetting.selectValue(value)) {
            if (value == 1 || value == 0) {
                selectedMode = value;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Same record as buildRoomPayloadV1 with the power-off command appended; leadMax 7 substitutes
     * updateFlag for it.
     */
    private byte[] buildRoomPayloadV2(int currentSlot, int leadMax, byte[] updateFlag) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();

        try {
            if (leadMax == 0) {
                builder.write(updateFlag);
            } else {
                builder.write(room.getValues());
            }
            if (leadMax == 1) {
                builder.write(updateFlag);
            } else {
                builder.write(rolePreset.getValues());
            }
            if (leadMax == Packet.bytesToUnsignedShort((byte) 2, (byte) 1)
                    ? updateFlag[1] != 0
                    : powerGroup.getFlag(currentSlot)) {
                builder.write(0x40);
            } else {
                builder.write(0x00);
            }
            byte volume;

            if (leadMax == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
                volume = updateFlag[0];
                if (updateFlag[1] != 0) {
                    volume |= 0x08;
                }
            } else {
                volume = volumeGroup.getSelectedByte();
                if (volumeGroup.getFlag(currentSlot)) {
                    volume |= 0x08;
                }
            }
            byte input;

            if (leadMax == Packet.bytesToUnsignedShort((byte) 3, (byte) 1)) {
                input = updateFlag[0];
                if (updateFlag[1] != 0) {
                    input |= 0x08;
                }
            } else {
                input = inputGroup.getSelectedByte();
                if (inputGroup.getFlag(currentSlot)) {
                    input |= 0x08;
                }
            }
            byte phase;

            if (leadMax == Packet.bytesToUnsignedShort((byte) 3, (byte) 2)) {
                phase = updateFlag[0];
                if (updateFlag[1] != 0) {
                    phase |= 0x08;
                }
            } else {
                phase = phaseGroup.getSelectedByte();
                if (phaseGroup.getFlag(currentSlot)) {
                    phase |= 0x08;
                }
            }
            builder.write((volume << 4) | input);
            builder.write((phase << 4));

            for (int i = 0; i < 6; i++) {
                builder.write(0);
            }
            if (leadMax == 4) {
                builder.write(updateFlag);
            } else {
                builder.write(ipSettings.getValues());
            }
            if (leadMax == 5) {
                builder.write(updateFlag);
            } else {
                builder.write(powerOverEthernet.getValues());
            }
            // Unlike V1, updateFlag keeps its value here, because it may still be needed for field
            // 7 below.
            byte[] who;

            if (leadMax == 6) {
                who = updateFlag;
            } else {
                who = nickname.getValues();
            }
            byte[] fv = Arrays.copyOf(who == null ? "".getBytes() : who, 13);

            fv[12] = 0;
            builder.write(fv);
            if (leadMax == 7) {
                builder.write(updateFlag);
            } else {
                builder.write(powerOffCommand.getValues());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            builder.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toByteArray();
    }

    /**
     * Stores a new version as a single Integer option only when it differs from the current one;
     * the first call replaces the null placeholder and returns true.
     */
    private boolean updateFirmwareVersion(int firmwareFlag) {
        if (firmwareFlag >= 0 && firmwareFlag <= 65535) {
            if (firmwareVersion.getSelectedObject() != null
                    && ((Integer) firmwareVersion.getSelectedObject()).intValue() == firmwareFlag) {
                return false;
            }
            List firmwares = new ArrayList<>();
            firmwares.add(new Pair(Integer.valueOf(firmwareFlag), Byte.valueOf((byte) 0)));
            firmwareVersion.setValues(firmwares);
            return true;
        }
        return false;
    }

    /**
     * Builds both group layouts and returns the model 258 one (groupsB) only for that model. Index
     * order matches getSectionTitles: audio, display, inputs, shortcuts, installed options,
     * network and a seventh group. Slot entries are whole Setting[] arrays, which getSettingGroup
     * flattens.
     */
    private Object[][] buildSettingGroups() {
        Object[][] groups = new Object[7][];

        groups[0] = new Object[]{muteSetting, phaseSetting, balanceSetting, monoModeSetting, pcmFilterSetting,
                dsdFilterSetting, gainValueAll, volumeMaxSetting, usbAudioClassSetting, usbAudioPowerSetting,
                phonoCurveSetting};
        groups[1] = new Object[]{displayModeSetting, controllerSetting, brightnessGroup, normalBrightness,
                dimmedBrightness, colorGroup, pcmColor, colorB, analogColor};
        groups[2] = new Object[]{getSlot((byte) 0).getSettings(), getSlot((byte) 1).getSettings(),
                getSlot((byte) 2).getSettings(), getSlot((byte) 3).getSettings(), getSlot((byte) 4).getSettings(),
                getSlot((byte) 5).getSettings(), getSlot((byte) 6).getSettings(), getSlot((byte) 7).getSettings(),
                getSlot((byte) 8).getSettings(), getSlot((byte) 9).getSettings(), getSlot((byte) 10).getSettings(),
                getSlot((byte) 11).getSettings(), getSlot((byte) 12).getSettings(), getSlot((byte) 13).getSettings(),
                getSlot((byte) 14).getSettings(), getSlot((byte) 15).getSettings(), getSlot((byte) 16).getSettings(),
                getSlot((byte) 17).getSettings(), getSlot((byte) 18).getSettings(), getSlot((byte) 19).getSettings(),
                getSlot((byte) 20).getSettings(), getSlot((byte) 21).getSettings(), getSlot((byte) 22).getSettings(),
                getSlot((byte) 23).getSettings(), getSlot((byte) 24).getSettings(), getSlot((byte) 25).getSettings(),
                getSlot((byte) 26).getSettings(), getSlot((byte) 27).getSettings(), getSlot((byte) 28).getSettings()};
        groups[3] = new Object[]{shortcutSettings[2], shortcutSettings[3], shortcutSettings[4], shortcutSettings[5],
                shortcutSettings[6], shortcutSettings[7]};
        groups[4] = new Object[]{firmwareVersion, upsampler, slotSynchro, slotEthernet, slot1, slot2, slot3};
        groups[5] = new Object[]{macAddress, ipAddress, ipSettings, nickname, rolePreset, room, powerOverEthernet,
                powerOffCommand, roomFunctions, powerGroup, groupFunctions, volumeGroup, inputGroup, phaseGroup};
        // The null entry is not a Setting, so getSettingGroup skips it.
        groups[6] = new Object[]{controller, null};

        Object[][] groupsB = new Object[7][];

        // The model 258 layout swaps in the short filter lists and per-line display settings, and
        // leaves out the upsampler and the power-off command.
        groupsB[0] = new Object[]{muteSetting, phaseSetting, balanceSetting, monoModeSetting, pcmFilterSimple,
                dsdFilterSimple, gainValueAll, volumeMaxSetting, usbAudioClassSetting, usbAudioPowerSetting,
                phonoCurveSetting};
        groupsB[1] = new Object[]{displayModeSettingB, controllerSetting, pcmGroup, colorA, brightnessA, noOpAction,
                colorB2, brightnessB, analogGroup, colorC, brightnessC};
        groupsB[2] = new Object[]{getSlot((byte) 0).getSettings(), getSlot((byte) 1).getSettings(),
                getSlot((byte) 2).getSettings(), getSlot((byte) 3).getSettings(), getSlot((byte) 4).getSettings(),
                getSlot((byte) 5).getSettings(), getSlot((byte) 6).getSettings(), getSlot((byte) 7).getSettings(),
                getSlot((byte) 8).getSettings(), getSlot((byte) 9).getSettings(), getSlot((byte) 10).getSettings(),
                getSlot((byte) 11).getSettings(), getSlot((byte) 12).getSettings(), getSlot((byte) 13).getSettings(),
                getSlot((byte) 14).getSettings(), getSlot((byte) 15).getSettings(), getSlot((byte) 16).getSettings(),
                getSlot((byte) 17).getSettings(), getSlot((byte) 18).getSettings(), getSlot((byte) 19).getSettings(),
                getSlot((byte) 20).getSettings(), getSlot((byte) 21).getSettings(), getSlot((byte) 22).getSettings(),
                getSlot((byte) 23).getSettings(), getSlot((byte) 24).getSettings(), getSlot((byte) 25).getSettings(),
                getSlot((byte) 26).getSettings(), getSlot((byte) 27).getSettings(), getSlot((byte) 28).getSettings()};
        groupsB[3] = new Object[]{shortcutSettings[2], shortcutSettings[3], shortcutSettings[4], shortcutSettings[5],
                shortcutSettings[6], shortcutSettings[7]};
        groupsB[4] = new Object[]{firmwareVersion, slotSynchro, slotEthernet, slot1, slot2, slot3};
        groupsB[5] = new Object[]{macAddress, ipAddress, ipSettings, nickname, rolePreset, room, powerOverEthernet,
                roomFunctions, powerGroup, groupFunctions, volumeGroup, inputGroup, phaseGroup};
        groupsB[6] = new Object[]{controller, null};
        if (model == 258) {
            return groupsB;
        }
        return groups;
    }

    /**
     * Scans card positions 1 to 3. A code of 4, 5 or 6 matches that exact USB card; -1 matches any
     * of them.
     */
    private boolean hasUsbSlot(byte type) {
        for (int i = 2; i <= 4; i++) {
            byte value = slots[i].getValue();

            if (value == type) {
                return true;
            }
            if (type == (byte) -1 && (value == 4 || value == 5 || value == 6)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The low six bits pick the slot, 0x40 sets flagA and 0x80 flagB; 0x45 selects slot 5 with
     * flagA set and flagB clear. Indices 29 to 63 give a null target, which does not count as a
     * change by itself.
     */
    private boolean updateSelectedInput(byte type) {
        InputSlot target = getSlot((byte) (type & 0x3F));
        boolean changed = target != null && selectedSlot != target;
        boolean on_flag = (type & 0x40) != 0x00;

        changed |= flagA != on_flag;
        selectedSlot = target;
        flagA = on_flag;
        on_flag = (type & 0x80) != 0x00;
        changed |= flagB != on_flag;
        flagB = on_flag;
        return changed;
    }

    /**
     * Volume can be adjusted only with an available selected slot of type 2 (Normal), a unit that
     * is not a converter, and no high lock; parseMessage compares this before and after a
     * selection or type change to choose its mask.
     */
    private boolean isVolumeAdjustable() {
        InputSlot slot = selectedSlot;

        if (slot == null || !slot.isAvailable()) {
            return false;
        }
        ChoiceSetting ct = (ChoiceSetting) selectedSlot.getSetting(3);

        if (ct == null) {
            return false;
        }
        if (ct.getValue() != 2) {
            return false;
        }
        if (isConverter()) {
            return false;
        }
        return !lockedHigh;
    }

    /**
     * Reports a change by comparing the value before and after, because selectValue's own result
     * is not used here.
     */
    private boolean updateDisplayController(byte value) {
        byte previous = controllerSetting.getValue();

        controllerSetting.selectValue(value);
        return controllerSetting.getValue() != previous;
    }

    /**
     * The low nibble is the mute choice and bit 0x40 goes to muteFlag; 0x41 means muted with the
     * flag set. Only a change in the muted state counts, not a change of mute value in general.
     */
    private boolean updateMute(byte value) {
        boolean wasMuted = muteSetting.getValue() == 1;

        muteSetting.selectValue((byte) (value & 0xf));
        boolean changed = wasMuted != (muteSetting.getValue() == 1);
        boolean on_flag = (value & 0x40) != 0;

        changed |= muteFlag != on_flag;
        muteFlag = on_flag;
        return changed;
    }

    /**
     * Models up to 258 read the 26-byte room record and 259 the 48-byte one; any other model gets
     * 0, meaning nothing changed.
     */
    private int parseRoomStatus(int roomId, byte[] updateFlag) {
        if (model <= 258) {
            return parseRoomStatusV1(roomId, updateFlag);
        }
        if (model == 259) {
            return parseRoomStatusV2(roomId, updateFlag);
        }
        return 0;
    }

    /**
     * Layout: 0 room, 1 role preset, 2 power link, 3 to 10 groups, 11 IP settings, 12 PoE and 13
     * to 25 the nickname. The first two tests assign rather than OR, and 7 includes every bit of
     * 5, so a role change reports 7 either way.
     */
    private int parseRoomStatusV1(int roomId, byte[] updateFlag) {
        int updated = 0;

        if ((updateFlag != null ? updateFlag.length : 0) != 26) {
            return Integer.MIN_VALUE;
        }

        if (updateRoom(updateFlag[0])) {
            updated = 5;
        }
        if (updateRolePreset(updateFlag[1])) {
            updated = 7;
        }
        if (updatePowerLink(roomId, updateFlag[2])) {
            updated |= 0xd;
        }
        if (updateGroups(roomId, copyOfRange(updateFlag, 3, 11))) {
            updated |= 0xd;
        }
        if (updateIpSettings(updateFlag[11])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(updateFlag[12])) {
            updated |= 5;
        }
        if (updateNickname(copyOfRange(updateFlag, 13, 26))) {
            updated |= 0x15;
        }
        return updated;
    }

    /**
     * Only bytes 0 to 26 are read: the model 258 record plus the power-off command at 26; the rest
     * of the 48 bytes is ignored.
     */
    private int parseRoomStatusV2(int roomId, byte[] updateFlag) {
        int updated = 0;

        if ((updateFlag != null ? updateFlag.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }

        if (updateRoom(updateFlag[0])) {
            updated = 5;
        }
        if (updateRolePreset(updateFlag[1])) {
            updated = 7;
        }
        if (updatePowerLink(roomId, updateFlag[2])) {
            updated |= 0xd;
        }
        if (updateGroups(roomId, copyOfRange(updateFlag, 3, 11))) {
            updated |= 0xd;
        }
        if (updateIpSettings(updateFlag[11])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(updateFlag[12])) {
            updated |= 5;
        }
        if (updateNickname(copyOfRange(updateFlag, 13, 26))) {
            updated |= 0x15;
        }
        if (updatePowerOffCommand(updateFlag[26])) {
            updated |= 5;
        }
        return updated;
    }

    /**
     * Only the first two bytes are used: b[0] holds volume in the high nibble and input in the low
     * one, and b[1] holds phase in its high nibble. With b[0] = 0x3A, the volume group gets 0x03
     * and the input group 0x0A. Non-short-circuit | makes every group apply its flags.
     */
    private boolean updateGroups(int roomId, byte[] b) {
        int newLen = b != null ? b.length : 0;
        boolean changed = false;

        if (newLen > 0) {
            boolean volumeChanged = volumeGroup.applyPackedFlags(roomId, (byte) (b[0] >> 4));
            changed = inputGroup.applyPackedFlags(roomId, (byte) (b[0] & 0xf)) | volumeChanged;
        }
        if (newLen > 1) {
            return phaseGroup.applyPackedFlags(roomId, (byte) (b[1] >> 4)) | changed;
        }
        return changed;
    }

    private boolean updateIpSettings(byte value) {
        byte previous = ipSettings.getValue();

        ipSettings.setValue(value);
        return ipSettings.getValue() != previous;
    }

    /**
     * Takes the bytes up to the first zero as US-ASCII; [0x41, 0x42, 0, ...] gives "AB". An empty
     * or null array clears the name, and true is returned only when the text differs.
     */
    private boolean updateNickname(byte[] b) {
        String v;

        if (b != null && b.length > 0) {
            int i;

            for (i = 0; i < b.length && b[i] != 0; i++) {
            }
            v = new String(b, 0, i, Charset.forName("US-ASCII"));
            if (v.length() <= 0) {
                v = "";
            }
        } else {
            v = "";
        }
        if (!v.equals(nickname.getText())) {
            nickname.setText(v);
            return true;
        }
        return false;
    }

    private boolean updatePowerOffCommand(byte autoOff) {
        return powerOffCommand.selectValue(autoOff);
    }

    /**
     * Returns whether the value really changed, by comparing before and after.
     */
    private boolean updateRolePreset(byte roleType) {
        byte n = rolePreset.getValue();

        rolePreset.selectValue(roleType);
        return rolePreset.getValue() != n;
    }

    /**
     * The seventh title appears only with ethernet card 6 or 13, and getSettingGroupCount uses
     * this length, so the seventh group of buildSettingGroups is offered only then.
     */
    private String[] getSectionTitles() {
        if (!hasEthernetModule((byte) 6) && !hasEthernetModule((byte) 13)) {
            return new String[]{"Audio", "Display", "Inputs", "Shortcuts", "Installed options", "Network"};
        }
        return new String[]{"Audio", "Display", "Inputs", "Shortcuts", "Installed options", "Network", ""};
    }

    /**
     * Bit 0x40 of the byte sets the power flag for roomId, at index 0 of powerGroup; this is the
     * bit buildRoomPayload writes.
     */
    private boolean updatePowerLink(int roomId, int id) {
        return powerGroup.applyValue(roomId, (byte) 0, (id & 0x40) != 0x00);
    }

    private boolean updateRoom(byte value) {
        byte n = room.getValue();

        room.selectValue(value);
        return room.getValue() != n;
    }

    /**
     * True when any card position holds a line, phono MC or phono MM card.
     */
    private boolean hasAnalogInput() {
        if (hasLineSlot((byte) -1)) {
            return true;
        }
        if (hasPhonoMcSlot((byte) -1)) {
            return true;
        }
        if (hasPhonoMmSlot((byte) -1)) {
            return true;
        }
        return false;
    }

    private boolean updatePowerOverEthernet(byte originType) {
        byte n = powerOverEthernet.getValue();

        powerOverEthernet.selectValue(originType);
        return powerOverEthernet.getValue() != n;
    }

    /**
     * Codes 1 to 3 and 16 to 18 are both digital cards; -1 matches any of the six, and any other
     * code matches only itself.
     */
    private boolean hasDigitalSlot(byte type) {
        for (int i = 2; i <= 4; i++) {
            byte value = slots[i].getValue();
            boolean local, remote;

            if (value == type) {
                return true;
            }
            local = value >= 1 && value <= 3;
            remote = value >= 16 && value <= 18;
            if (type == (byte) -1 && (local || remote)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same split as updateMute: the low nibble is the phase choice and bit 0x40 goes to
     * secondaryInverted.
     */
    private boolean updatePhase(byte value) {
        boolean wasInverted = phaseSetting.getValue() == 1;

        phaseSetting.selectValue((byte) (value & 0xf));
        boolean changed = wasInverted != (phaseSetting.getValue() == 1);
        boolean on_flag = (value & 0x40) != 0;

        changed |= secondaryInverted != on_flag;
        secondaryInverted = on_flag;
        return changed;
    }

    private boolean updateMode(byte value) {
        if (value >= 0 && value <= 1 && mode != value) {
            mode = value;
            return true;
        }
        return false;
    }

    private boolean updateModel(int value) {
        boolean changed = model != value;

        model = value;
        return changed;
    }

    /**
     * Range 2 to 7 matches the non-null entries of shortcutSettings; other targets are ignored
     * rather than indexing null entries or going past the end.
     */
    private boolean updateShortcut(byte target, byte value) {
        if (target >= 2 && target <= 7) {
            byte previous = shortcutSettings[target].getValue();

            applyShortcut(shortcutSettings[target], value);
            if (previous != shortcutSettings[target].getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digital input means a digital or USB card, or ethernet card 6 or 13.
     */
    private boolean hasDigitalInput() {
        if (hasDigitalSlot((byte) -1)) {
            return true;
        }
        if (hasUsbSlot((byte) -1)) {
            return true;
        }
        if (hasEthernetModule((byte) 6)) {
            return true;
        }
        if (hasEthernetModule((byte) 13)) {
            return true;
        }
        return false;
    }

    /**
     * Maps gain to one byte as (gain + 100) * 2, clamped to 1..248, with 0 at -96 or below and 248
     * at 24 or above; -20 gives 160. updateVolume inverts this, so 160 reads back as -20.
     */
    private void sendGain(float gain) {
        sendCommand(19, new byte[]{gain <= -96f ? (byte) 0
                : gain >= 24f ? (byte) -8 : (byte) (int) Math.min(248f, Math.max(1f, (gain + 100f) * 2f))});
    }

    /**
     * Walks from the last shortcut down to 2 and uses byte i for shortcut i. Because shortcut 2 is
     * applied last, the visibility that applyShortcut sets on the later shortcuts is based on
     * their already updated values.
     */
    private boolean updateShortcuts(byte[] b) {
        boolean changed = false;

        for (int i = b.length - 1; i >= 2; i--) {
            byte index = (byte) i;
            changed |= updateShortcut(index, b[index]);
        }
        return changed;
    }

    /**
     * Direction 2 marks an outgoing command; with no listener the command is dropped.
     */
    private void sendCommand(int command, byte[] value) {
        DataListener listener = dataListener;

        if (listener != null) {
            listener.onData(2, this, command, value);
        }
    }

    /**
     * Code -1 matches ethernet cards 5, 6 or 13; any other code matches only itself.
     */
    private boolean hasEthernetModule(byte type) {
        byte value = slotEthernet.getValue();

        if (value == type) {
            return true;
        }
        return type == (byte) -1 && (value == 5 || value == 6 || value == 13);
    }

    private boolean updateBalance(int value) {
        return balanceSetting.setValue(value);
    }

    /**
     * Extras from a model 259 command 0 packet, each read only if present. Bytes 0 to 4 are
     * groups, 5 and 6 the volume word with lock bits, 7 mute, 8 phase, 9 selection, 10 sync, 11
     * channel, 12 and 13 the label indices and 14 mono mode. status is the packet's flag byte; its
     * 0x40 bit sets the power link for room 1.
     */
    private int parseStatusExtrasV259(int status, byte[] updateFlag) {
        int newLen = updateFlag != null ? updateFlag.length : 0;
        int updated;

        if (updatePowerLink(1, status)) {
            updated = 13;
        } else {
            updated = 0;
        }
        // copyOfRange pads with zeros past the end, so a short payload still gives five bytes;
        // updateGroups reads only the first two.
        if (newLen > 0 && updateGroups(1, copyOfRange(updateFlag, 0, 5))) {
            updated = 13;
        }
        if (newLen >= 7 && updateVolume(
                Packet.bytesToUnsignedShort(updateFlag[5], updateFlag[6]), true)) {
            updated |= 0x104;
        }
        if (newLen > 7 && updateMute(updateFlag[7])) {
            updated |= 0x205;
        }
        if (newLen > 8 && updatePhase(updateFlag[8])) {
            updated |= 0x805;
        }
        // Adjustability is captured before the selection changes, so the mask can show whether the
        // volume control changed state: 0x687 if it did, 0x407 if not.
        if (newLen > 9) {
            boolean adjustable = isVolumeAdjustable();

            if (updateSelectedInput(updateFlag[9])) {
                if (adjustable != isVolumeAdjustable()) {
                    updated |= 0x687;
                } else {
                    updated |= 0x407;
                }
            }
        }
        if (newLen > 10 && updateSyncStatus(updateFlag[10])) {
            updated |= 4;
        }
        if (newLen > 11 && updateChannel(updateFlag[11])) {
            updated |= 4;
        }
        if (newLen > 12 && updateShortIndex(Packet.unsignedByte(updateFlag[12]))) {
            updated |= 4;
        }
        if (newLen > 13 && updateMenuIndex(Packet.unsignedByte(updateFlag[13]))) {
            updated |= 4;
        }
        if (newLen > 14 && updateMonoMode(updateFlag[14])) {
            updated |= 5;
        }
        return updated;
    }

    /**
     * Reads up to five type bytes in the order of slots; a shorter array leaves the missing
     * positions as they were.
     */
    private boolean updateSlots(byte[] ss) {
        int newLen = ss.length;
        boolean changed = false;

        if (newLen > 0) {
            changed = slotSynchro.setValue(ss[0]);
        }
        if (newLen > 1) {
            changed |= slotEthernet.setValue(ss[1]);
        }
        if (newLen > 2) {
            changed |= slot1.setValue(ss[2]);
        }
        if (newLen > 3) {
            changed |= slot2.setValue(ss[3]);
        }
        if (newLen > 4) {
            changed |= slot3.setValue(ss[4]);
        }
        // Cards that do not match the firmware generation are marked as unsupported
        for (int i = 2; i <= 4; i++) {
            // For example, with old firmware a card reporting 17 becomes -3 (Unsupported); with
            // new firmware a card reporting 2 becomes -3.
            byte q = slots[i].getValue();

            if (!isNewFirmware()) {
                if (q < 16 || q > 18) {
                    continue;
                }
                changed = slots[i].setValue((byte) -3) | changed;
            } else {
                if (q < 1 || q > 3) {
                    continue;
                }
                changed = slots[i].setValue((byte) -3) | changed;
            }
        }
        return changed;
    }

    private boolean updateUsbAudioClass(byte classId) {
        byte n = usbAudioClassSetting.getValue();

        usbAudioClassSetting.selectValue(classId);
        return usbAudioClassSetting.getValue() != n;
    }

    private boolean updateBrightness(byte line, int value, int maximum) {
        switch (line) {
            case 0:
                return brightnessA.setValue(value);
            case 1:
                return brightnessB.setValue(value);
            case 2:
                return brightnessC.setValue(value);
            case 3:
                if (maximum >= 1) {
                    normalBrightness.setRange(1, maximum, maximum);
                }
                return normalBrightness.setValue(value);
            case 4:
                if (maximum >= 1) {
                    dimmedBrightness.setRange(1, maximum, maximum);
                }
                return dimmedBrightness.setValue(value);
        }
        return false;
    }

    private boolean updateUsbAudioPower(byte autoOn) {
        byte n = usbAudioPowerSetting.getValue();

        usbAudioPowerSetting.selectValue(autoOn);
        return usbAudioPowerSetting.getValue() != n;
    }

    /**
     * Bits 0x8000 and 0x4000 are lock flags, read only when withLocks is true; bits 0 to 9 give
     * gain as value / 2 - 100, clamped to -96..24. 0x80A0 sets lockedHigh with gain -20, and 0x3FF
     * clamps to 24.
     */
    private boolean updateVolume(int value, boolean withLocks) {
        boolean changed = false;

        if (withLocks) {
            boolean high = (value & 0x8000) != 0;
            boolean highChanged = lockedHigh != high;

            lockedHigh = high;
            boolean low = (value & 0x4000) != 0;

            changed = highChanged | lockedLow != low;
            lockedLow = low;
        }
        float gain = Math.min(24f, Math.max(-96f, (value & 0x3ff) / 2f - 100f));

        changed |= gainValue != gain;
        gainValue = gain;
        return changed;
    }

    private boolean updateMonoMode(byte value) {
        byte n = monoModeSetting.getValue();

        monoModeSetting.selectValue(value);
        return monoModeSetting.getValue() != n;
    }

    private boolean updateVolumeMax(byte target) {
        byte vn = volumeMaxSetting.getValue();

        volumeMaxSetting.selectValue(target);
        return volumeMaxSetting.getValue() != vn;
    }

    private boolean updateVolumeStartMax(byte startVolume) {
        byte vn = gainValueAll.getValue();

        gainValueAll.selectValue(startVolume);
        return gainValueAll.getValue() != vn;
    }

    /**
     * Channels outside 0 to 16 are ignored and the last valid channel stays.
     */
    private boolean updateChannel(byte channelNo) {
        if (channelNo >= 0 && channelNo <= 16 && channel != channelNo) {
            channel = channelNo;
            return true;
        }
        return false;
    }

    /**
     * Writes the value into the matching shortcut. With value 0, every later shortcut is hidden.
     * Otherwise later shortcuts are shown up to and including the first whose value is 0. With
     * values 5, 3, 0, 4 for shortcuts 2 to 5, setting shortcut 2 shows 3 and 4, then stops,
     * leaving 5 to 7 as they were.
     */
    private boolean applyShortcut(Setting options, byte by) {
        boolean applied = false;

        // Shortcuts after the changed one stay visible until the first empty one
        for (int i = 2; i <= 7; i++) {
            ChoiceSetting cs = shortcutSettings[i];

            if (cs != null) {
                if (cs.equals(options)) {
                    options.updateFrom(new byte[]{by});
                    applied = true;
                } else if (applied) {
                    if (by == (byte) 0x00) {
                        cs.setVisible(false);
                    } else {
                        cs.setVisible(true);
                        if (cs.getValues()[0] == (byte) 0x00) {
                            return applied;
                        }
                    }
                }
            }
        }
        return applied;
    }

    /**
     * Byte 4 of a record is the line's brightness, applied with maximum -1 so the slider range is
     * unchanged. The whole record goes to both color settings of the line, so model 258 and the
     * other models stay in step. Lines other than 0 to 2 update only the brightness.
     */
    private boolean updateColor(byte type, byte[] b) {
        int newLen = b.length;
        boolean changed = newLen > 4 ? updateBrightness(type, b[4], -1) : false;
        boolean changed2;
        boolean changed3;

        switch (type) {
            case 0:
                changed2 = pcmColor.updateFrom(copyOfRange(b, 0, newLen)) | changed;
                changed3 = colorA.updateFrom(copyOfRange(b, 0, newLen));
                break;
            case 1:
                changed2 = colorB.updateFrom(copyOfRange(b, 0, newLen)) | changed;
                changed3 = colorB2.updateFrom(copyOfRange(b, 0, newLen));
                break;
            case 2:
                changed2 = analogColor.updateFrom(copyOfRange(b, 0, newLen)) | changed;
                changed3 = colorC.updateFrom(copyOfRange(b, 0, newLen));
                break;
            default:
                return changed;
        }
        return changed2 | changed3;
    }

    /**
     * Null gives null; zero and values at or below -96 get their own fixed labels, and any other
     * value is formatted with Locale.US.
     */
    private String formatGain(Float gain) {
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

    /**
     * Needs at least the two version bytes, then hands the whole buffer to the parser for the
     * model. A model outside 256 to 259 gives Integer.MIN_VALUE, which parseMessage logs as a
     * failed parse.
     */
    private int parseFullStatus(byte[] buffer) {
        final int newLen = buffer != null ? buffer.length : 0;

        if (newLen < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(buffer[0], buffer[1]);

        if (model == 256) {
            return parseFullStatus256(buffer);
        }
        if (model == 257) {
            return parseFullStatus257(buffer);
        }
        if (model == 258) {
            return parseFullStatus258(buffer);
        }
        if (model == 259) {
            return parseFullStatus259(buffer);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Case 1 does nothing. Case 2 rebuilds option lists from the current firmware, cards and C1
     * type: filters, upsampler, display modes, shortcuts, clock sources and PoE. It also renames
     * three enable items and may replace the UPnP manager. Callers run it after slots, C1 type or
     * the model change.
     */
    private boolean updateChoices(int p) {
        boolean updated = false;

        switch (p) {
            case 1:

                break;
            case 2:
                ArrayList filter = new ArrayList() { {
                    add(new Pair("Minimum phase", (byte) 1));
                    add(new Pair("Linear phase apodising", (byte) 2));
                    add(new Pair("Linear phase sharp", (byte) 3));
                }};

                pcmFilterSetting.setOptions(filter);
                // The upsampler display is derived here: 0 with old firmware, 2 with new firmware
                // and a digital card, otherwise 1.
                if (!isNewFirmware()) {
                    upsampler.setValue((byte) 0);
                } else if (hasDigitalSlot((byte) -1)) {
                    upsampler.setValue((byte) 2);
                } else {
                    upsampler.setValue((byte) 1);
                }

                ArrayList operation = new ArrayList() { {
                    add(new Pair("Off", (byte) 1));
                    add(new Pair("Status", (byte) 0));
                    if (DeviceSettings.this.isController()) {
                        add(new Pair("Volume", (byte) 2));
                    }
                }};

                displayModeSetting.setOptions(operation);
                ArrayList operationB = new ArrayList() { {
                    add(new Pair("Off", (byte) 1));
                    add(new Pair("", (byte) 3));
                    add(new Pair("Status", (byte) 0));
                    if (DeviceSettings.this.isController()) {
                        add(new Pair("Volume", (byte) 2));
                    }
                }};

                displayModeSettingB.setOptions(operationB);
                // The shortcut choices follow the device: filter entries only with old firmware,
                // Brightness only up to model 258, and Phono curve only with a phono card. The
                // same list goes to all six shortcuts.
                ArrayList shortcuts = new ArrayList() {{
                    add(new Pair("None", (byte) 0));
                    add(new Pair("Mute", (byte) 1));
                    add(new Pair("Phase polarity", (byte) 2));
                    add(new Pair("Clock source", (byte) 3));
                    add(new Pair("Input gain", (byte) 4));
                    if (!DeviceSettings.this.isNewFirmware()) {
                        add(new Pair("PCM filter type", (byte) 5));
                        add(new Pair("DSD filter type ", (byte) 6));
                    }
                    add(new Pair("Display mode", (byte) 7));
                    add(new Pair("", (byte) 8));
                    if (DeviceSettings.this.model <= 258) {
                        add(new Pair("Brightness", (byte) 9));
                    }
                    add(new Pair("Color", (byte) 10));
                    add(new Pair("Mono mode", (byte) 11));
                    if (DeviceSettings.this.hasPhonoMcSlot((byte) -1)
                            || DeviceSettings.this.hasPhonoMmSlot((byte) -1)) {
                        add(new Pair("Phono curve", (byte) 12));
                    }
                }};

                for (byte i = 2; i <= 7; i++) {
                    shortcutSettings[i].setOptions(shortcuts);
                }
                if (hasEthernetModule((byte) 6)) {
                    List filter2 = new ArrayList<>();
                    filter2.add("");
                    Map parse = new HashMap<>();
                    parse.put("^https://", "http://");
                    upnpManager = new UpnpManager(this, isEnabledNow(), filter2, parse);
                }
                // With new firmware, the enable items of slots 2, 11 and 20 are renamed.
                if (isNewFirmware()) {
                    ((BooleanSettingsItem) getSlot((byte) 2)
                            .getSetting(0)).setName("");
                    ((BooleanSettingsItem) getSlot((byte) 11)
                            .getSetting(0)).setName("");
                    ((BooleanSettingsItem) getSlot((byte) 20)
                            .getSetting(0)).setName("");
                }
                // Three clock lists: slots 2, 11 and 20 get Audio in plus the sync and internal
                // clocks; slots 0, 1, 6, 15 and 24 get the sync clocks and internal clock; the
                // other digital slots also add the sample-rate converter. Without the Sync I/O
                // card each list shrinks to the entries outside the isSyncIoEnabled checks.
                ArrayList formatDsdClock = new ArrayList() { {
                    add(new Pair("Audio in", (byte) 1));
                    if (DeviceSettings.this.isSyncIoEnabled()) {
                        add(new Pair("Sync High-Z", (byte) 2));
                        add(new Pair("Sync 75\u2126", (byte) 3));
                        add(new Pair("Internal Clock", (byte) 4));
                    }
                }};
                ArrayList formatDsdClock2 = new ArrayList() { {
                    if (DeviceSettings.this.isSyncIoEnabled()) {
                        add(new Pair("Sync High-Z", (byte) 2));
                        add(new Pair("Sync 75\u2126", (byte) 3));
                    }
                    add(new Pair("Internal clock", (byte) 4));
                }};
                ArrayList formatPcmClock = new ArrayList() { {
                    add(new Pair("Audio in", (byte) 1));
                    if (DeviceSettings.this.isSyncIoEnabled()) {
                        add(new Pair("Sync High-Z", (byte) 2));
                        add(new Pair("Sync 75\u2126", (byte) 3));
                        add(new Pair("Internal clock", (byte) 4));
                    }
                    add(new Pair("Sample rate converter", (byte) 0));
                }};

                ((ChoiceSetting) getSlot((byte) 0)
                        .getSetting(2)).setOptions(formatDsdClock2);

                ((ChoiceSetting) getSlot((byte) 1)
                        .getSetting(2)).setOptions(formatDsdClock2);

                ((ChoiceSetting) getSlot((byte) 2)
                        .getSetting(2)).setOptions(formatDsdClock);

                ((ChoiceSetting) getSlot((byte) 3)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 4)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 5)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 6)
                        .getSetting(2)).setOptions(formatDsdClock2);

                ((ChoiceSetting) getSlot((byte) 11)
                        .getSetting(2)).setOptions(formatDsdClock);

                ((ChoiceSetting) getSlot((byte) 12)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 13)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 14)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 15)
                        .getSetting(2)).setOptions(formatDsdClock2);

                ((ChoiceSetting) getSlot((byte) 20)
                        .getSetting(2)).setOptions(formatDsdClock);

                ((ChoiceSetting) getSlot((byte) 21)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 22)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 23)
                        .getSetting(2)).setOptions(formatPcmClock);

                ((ChoiceSetting) getSlot((byte) 24)
                        .getSetting(2)).setOptions(formatDsdClock2);

                // PoE option Yes (2) is offered only with ethernet card 5 or 13.
                ArrayList streaming = new ArrayList() { {
                    add(new Pair("", (byte) 0));
                    add(new Pair("If Power-over-Ethernet", (byte) 1));
                    if (DeviceSettings.this.hasEthernetModule((byte) 5)
                            || DeviceSettings.this.hasEthernetModule((byte) 13)) {
                        add(new Pair("Yes", (byte) 2));
                    }
                }};

                powerOverEthernet.setOptions(streaming);
                break;
        }
        return updated;
    }

    /**
     * True in state 1 or 2; parseMessage drops every command except 0 while this is false.
     */
    @Override
    public boolean isActive() {
        int current = state;
        return current == 1 || current == 2;
    }

    @Override
    public boolean hasFlagSet() {
        return (flags & 1) != 0;
    }

    /**
     * onDisconnect, onPause, onResume and onStop send command 17 with 0, 1, 2 and 3. An incoming
     * command 17 with 2, or a non-reply with 1, clears the state in parseMessage.
     */
    @Override
    public void onDisconnect() {
        sendCommand(17, new byte[]{0});
    }

    @Override
    public void onPause() {
        sendCommand(17, new byte[]{1});
    }

    @Override
    public void setMuted(boolean pending) {
        this.pending = pending;
    }

    /**
     * Codes 13 to 15 are MM cards; -1 matches any of them.
     */
    public final boolean hasPhonoMmSlot(byte type) {
        for (int i = 2; i <= 4; i++) {
            byte value = slots[i].getValue();

            if (value == type) {
                return true;
            }
            if (type == (byte) -1 && (value == 13 || value == 14 || value == 15)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives null for a negative id or one past the 29 slots; the parsers rely on this to skip bad
     * slot indices.
     */
    public final InputSlot getSlot(byte id) {
        InputSlot[] all = inputSlots;

        if (all != null && id >= 0 && id < all.length) {
            return all[id];
        }
        return null;
    }

    /**
     * The name is the MAC address given to the constructor; getIdentifier returns it too.
     */
    @Override
    public String getDisplayName() {
        return (String) macAddress.getSelectedObject();
    }

    /**
     * Returns to the state before any packet: state, flags, sequence and the two UI flags are
     * reset and the UPnP manager is disconnected. It returns true only if state was not already 0.
     */
    @Override
    public boolean clearState() {
        boolean changed = state != 0;

        state = 0;
        flags = Integer.MIN_VALUE;
        sequence = -1;
        shown = false;
        pending = false;

        UpnpManager manager = upnpManager;
        if (manager != null) {
            manager.disconnect();
            upnpManager.setDevice(null);
        }
        return changed;
    }

    public Boolean isModeOn() {
        return mode == 1;
    }

    /**
     * Short status dispatch by model, after checking only for the two leading bytes; each model
     * parser checks its exact length.
     */
    public final int parseShortStatus(byte[] buffer) {
        final int newLen = buffer != null ? buffer.length : 0;

        if (newLen < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(buffer[0], buffer[1]);

        if (model == 256) {
            return parseShortStatus256(buffer);
        }
        if (model == 257) {
            return parseShortStatus257(buffer);
        }
        if (model == 258) {
            return parseShortStatus258(buffer);
        }
        if (model == 259) {
            return parseShortStatus259(buffer);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Tri-state: null when no volume control applies (no available slot, type not 2 or 3, or a
     * converter), false when the high lock is on, true otherwise.
     */
    public Boolean isVolumeUnlocked() {
        InputSlot slot = selectedSlot;

        if (slot == null || !slot.isAvailable()) {
            return null;
        }
        ChoiceSetting ct = (ChoiceSetting) selectedSlot.getSetting(3);

        if (ct == null) {
            return null;
        }
        if (ct.getValue() != 2 && ct.getValue() != 3) {
            return null;
        }
        if (isConverter()) {
            return null;
        }
        if (lockedHigh) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Model 256 short status, exactly 125 bytes: 87 bytes of compact inputs at 3 to 89, then the
     * same settings order as the full status from balance on, including shortcuts at 117 to 124.
     */
    public final int parseShortStatus256(byte[] buffer) {
        final int newLen = buffer != null ? buffer.length : 0;
        int updated;

        if (newLen != 125) {
            return Integer.MIN_VALUE;
        }
        if (parseCompactInputs(copyOfRange(buffer, 3, 90))) {
            updated = 1671;
        } else {
            updated = 0;
        }
        if (updateBalance(buffer[90])) {
            updated |= 1;
        }
        if (updateMonoMode(buffer[91])) {
            updated |= 1;
        }
        updated |= updatePcmFilter(buffer[92]);
        updated |= updateDsdFilter(buffer[93]);
        if (updateC1Type(buffer[94])) {
            updateChoices(2);
            updated |= 0x87;
        }
        if (updateVolumeStartMax(buffer[95])) {
            updated |= 1;
        }
        if (updateVolumeMax(buffer[96])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(buffer[97])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(buffer[98])) {
            updated |= 1;
        }
        if (updatePhonoCurve(buffer[99])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(buffer[100]);
        if (updateDisplayController(buffer[101])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(buffer, 102, 107))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(buffer, 107, 112))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(buffer, 112, 117))) {
            updated |= 1;
        }
        if (updateShortcuts(copyOfRange(buffer, 117, 125))) {
            updated |= 3;
        }
        return updated;
    }

    @Override
    public boolean refreshTimestamp() {
        lastUpdate = new Date();
        return true;
    }

    /**
     * Reports the power flag of room 1 only once a full status has arrived.
     */
    @Override
    public boolean isFlagged() {
        if (isReady()) {
            return powerGroup.getFlag(1);
        }
        return false;
    }

    /**
     * Model 257 short status, exactly 128 bytes: the 256 layout plus role preset, IP settings and
     * PoE at 125 to 127.
     */
    public final int parseShortStatus257(byte[] buffer) {
        final int newLen = buffer != null ? buffer.length : 0;
        int updated;

        if (newLen != 128) {
            return Integer.MIN_VALUE;
        }
        if (parseCompactInputs(copyOfRange(buffer, 3, 90))) {
            updated = 1671;
        } else {
            updated = 0;
        }
        if (updateBalance(buffer[90])) {
            updated |= 1;
        }
        if (updateMonoMode(buffer[91])) {
            updated |= 1;
        }
        updated |= updatePcmFilter(buffer[92]);
        updated |= updateDsdFilter(buffer[93]);
        if (updateC1Type(buffer[94])) {
            updateChoices(2);
            updated |= 0x87;
        }
        if (updateVolumeStartMax(buffer[95])) {
            updated |= 1;
        }
        if (updateVolumeMax(buffer[96])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(buffer[97])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(buffer[98])) {
            updated |= 1;
        }
        if (updatePhonoCurve(buffer[99])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(buffer[100]);
        if (updateDisplayController(buffer[101])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(buffer, 102, 107))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(buffer, 107, 112))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(buffer, 112, 117))) {
            updated |= 1;
        }
        if (updateShortcuts(copyOfRange(buffer, 117, 125))) {
            updated |= 3;
        }
        if (updateRolePreset(buffer[125])) {
            updated |= 5;
        }
        if (updateIpSettings(buffer[126])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(buffer[127])) {
            updated |= 5;
        }
        return updated;
    }

    @Override
    public void applyPacket(DataListener listener) {
        dataListener = listener;
    }

    /**
     * True when the input group flag of room 1 is set, or when flagA is clear and the firmware is
     * 774 or later. The second test can apply before a full status, as long as a firmware version
     * is known.
     */
    @Override
    public boolean isMuted() {
        if (isReady() || firmwareVersion.getSelectedObject() != null) {
            if (inputGroup.getFlag(1)) {
                return true;
            }
            if (!flagA && firmwareVersion.getSelectedObject() != null
                    && ((Integer) firmwareVersion.getSelectedObject()).intValue() >= 774) {
                return true;
            }
        }
        return false;
    }

    /**
     * Model 258 short status, exactly 137 bytes: the 257 layout plus power link at 128 and group
     * bytes at 129 to 136 for room 0.
     */
    public final int parseShortStatus258(byte[] buffer) {
        final int newLen = buffer != null ? buffer.length : 0;
        int updated;

        if (newLen != 137) {
            return Integer.MIN_VALUE;
        }
        if (parseCompactInputs(copyOfRange(buffer, 3, 90))) {
            updated = 1671;
        } else {
            updated = 0;
        }
        if (updateBalance(buffer[90])) {
            updated |= 1;
        }
        if (updateMonoMode(buffer[91])) {
            updated |= 1;
        }
        updated |= updatePcmFilter(buffer[92]);
        updated |= updateDsdFilter(buffer[93]);
        if (updateC1Type(buffer[94])) {
            updateChoices(2);
            updated |= 0x87;
        }
        if (updateVolumeStartMax(buffer[95])) {
            updated |= 1;
        }
        if (updateVolumeMax(buffer[96])) {
            updated |= 1;
        }
        if (updateUsbAudioClass(buffer[97])) {
            updated |= 1;
        }
        if (updateUsbAudioPower(buffer[98])) {
            updated |= 1;
        }
        if (updatePhonoCurve(buffer[99])) {
            updated |= 1;
        }
        updated |= updateDisplayMode(buffer[100]);
        if (updateDisplayController(buffer[101])) {
            updated |= 1;
        }
        if (updateColor((byte) 0, copyOfRange(buffer, 102, 107))) {
            updated |= 1;
        }
        if (updateColor((byte) 1, copyOfRange(buffer, 107, 112))) {
            updated |= 1;
        }
        if (updateColor((byte) 2, copyOfRange(buffer, 112, 117))) {
            updated |= 1;
        }
        if (updateShortcuts(copyOfRange(buffer, 117, 125))) {
            updated |= 3;
        }
        if (updateRolePreset(buffer[125])) {
            updated |= 5;
        }
        if (updateIpSettings(buffer[126])) {
            updated |= 5;
        }
        if (updatePowerOverEthernet(buffer[127])) {
            updated |= 5;
        }
        if (updatePowerLink(0, buffer[128])) {
            updated |= 0xd;
        }
        if (updateGroups(0, copyOfRange(buffer, 129, 137))) {
            updated |= 0xd;
        }
        return updated;
    }

    @Override
    public void setInvertedPhase(boolean inverted) {
        // chooseValue, unlike the selectValue calls the parsers use, is the path for requests from
        // the app.
        phaseSetting.chooseValue(inverted ? (byte) 1 : (byte) 0);
    }

    @Override
    public Boolean getInvertedPhase() {
        return phaseSetting.getValue() == 1;
    }

    /**
     * Null when no input is active; otherwise one Option per active slot, named by its rename text
     * or the default enable label, with the current selection marked.
     */
    @Override
    public List getSourceOptions() {
        if (activeSlots == null || activeSlots.size() <= 0) {
            return null;
        }
        List list = new ArrayList();

        for (int i = 0; i < activeSlots.size(); i++) {
            InputSlot slot = (InputSlot) activeSlots.get(i);

            if (slot == null) {
                continue;
            }
            boolean selected = slot == selectedSlot;
            int id = slot.getNumber();
            String title = ((TextSettingsItem) slot.getSetting(1)).getText();

            if (title == null) {
                title = ((BooleanSettingsItem) slot.getSetting(0)).getName();
            }
            list.add(new Option(id, title, selected));
        }
        return list;
    }

    @Override
    public boolean isMarked() {
        return marked;
    }

    /**
     * Model 258 selects from the short DSD list, other models from the full one; returns 1 when
     * the selection changed, so callers can OR it into a mask.
     */
    public final int updateDsdFilter(byte inputFlag) {
        if (model == 258) {
            if (dsdFilterSimple.selectValue(inputFlag)) {
                return 1;
            }
        } else if (dsdFilterSetting.selectValue(inputFlag)) {
            return 1;
        }
        return 0;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) ipAddress.getSelectedObject();
    }

    @Override
    public void onResume() {
        sendCommand(17, new byte[]{2});
    }

    @Override
    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    // Returns the changed areas as a bit mask and a delay in milliseconds (-1 for none)
    @Override
    public Pair parseMessage(Packet packet, int direction) {
        // Return value: null for a null packet, for a dropped or unknown command, or for any
        // command but 0 before the link is active and flagged. Otherwise it returns the change
        // mask and a delay in milliseconds.
        Integer volume = null;

        if (packet == null) {
            return null;
        }
        int command = packet.getCmd();
        byte[] payload = packet.getPayload();
        int changed = 0;
        int length = payload != null ? payload.length : 0;
        byte first = length > 0 ? payload[0] : 0;
        byte second = length > 1 ? payload[1] : 0;

        if (length > 2) {
            byte third = payload[2];
        }
        // Commands other than 0 need state 1 or 2 and flags bit 0; command 0 packets are what set
        // both.
        if (command != 0) {
            if (!isActive()) {
                return null;
            }
            if ((flags & 1) == 0) {
                return null;
            }
            if (packet.getPatch() != 32) {
                flags |= 2;
            }
        } else if (flags == Integer.MIN_VALUE) {
            flags = 0;
            if (packet.getPatch() != 32) {
                flags |= 2;
            }
        }
        boolean isReply = direction == 1;
        int delay = -1;

        switch (command) {
            case 0: {
                // The difference is taken modulo 256: after 250, sequence 3 gives 9 and is
                // accepted, while after 3, sequence 250 gives 247, which is over 127, and is
                // dropped as older.
                if (sequence != -1 && (packet.getSequence() - sequence & 0xff) > 127) {
                    return null;
                }
                sequence = packet.getSequence();
                changed = setAddress(packet.getAddress()) ? 1 : 0;
                room.selectValue((byte) packet.getSequence());
                // The first two payload bytes give the model. updateChoices(1) does nothing, so a
                // model change does not rebuild the option lists here.
                if (updateModel(length >= 2 ? Packet.bytesToUnsignedShort(payload[0], payload[1]) : -1)) {
                    updateChoices(1);
                }
                // Models 256 and 257 keep bit 0 as it is; 258 and 259 set it only when extras
                // follow the model bytes; any other model clears it, which makes later commands be
                // dropped.
                if (model != 256 && model != 257) {
                    if (model == 258) {
                        if (length > 2) {
                            byte[] extras = copyOfRange(payload, 2, length);
                            changed |= parseStatusExtras(packet.getFlags(), extras);
                            flags |= 1;
                        }
                    } else if (model == 259) {
                        if (length > 2) {
                            byte[] extras = copyOfRange(payload, 2, length);
                            changed |= parseStatusExtrasV259(packet.getFlags(), extras);
                            flags |= 1;
                        }
                    } else {
                        flags &= ~1;
                    }
                }
                // The first command 0 packet moves state 0 to 1, replaces the mask with 96 or 32
                // depending on bit 0, and asks for a 500 ms delay. In state 1 a flagged packet
                // reports 64; state 2 keeps the extras mask.
                if (state == 0) {
                    lastSend = null;
                    state = 1;
                    if ((flags & 1) != 0) {
                        changed = 96;
                    } else {
                        changed = 32;
                    }
                    delay = 500;
                } else if (state == 1 && (flags & 1) != 0) {
                    changed = 64;
                }
                break;
            }
            // Status payloads are parsed only in the incoming direction; a reply copy is ignored.
            case 2: {
                if (isReply) {
                    break;
                }
                int result = parseShortStatus(payload);

                if (result == Integer.MIN_VALUE) {
                    Log.i(LOG_TAG, Arrays.toString(payload));
                    break;
                }
                changed = result;
                break;
            }
            case 3: {
                if (isReply) {
                    break;
                }
                int result = parseFullStatus(payload);

                if (result == Integer.MIN_VALUE) {
                    Log.i(LOG_TAG, Arrays.toString(payload));
                    break;
                }
                // The first full status moves state 1 to 2 and ORs in 0x23. Its bits 0 and 1 make
                // the check at the end run updateVisibility and collectActiveInputs for the first
                // time.
                if (state == 1) {
                    state = 2;
                    changed = result | 0x23;
                    break;
                }
                changed = result;
                break;
            }
            // Value 2 always clears the state; value 1 clears it only when it is not a reply.
            // clearState returns false when the state is already 0, so a repeat reports nothing.
            case 17:
                if (length > 0 && (first != 1 || !isReply)
                        && (first == 2 || first == 1) && clearState()) {
                    changed = 32;
                }
                break;
            case 18:
                if (length > 0 && updateMute(first)) {
                    changed = 517;
                }
                break;
            // Accepts a two-byte volume word or a single unsigned byte, without lock bits; 160
            // gives gain -20.
            case 19:
                if (!isReply) {
                    if (length > 1) {
                        volume = Packet.bytesToUnsignedShort(first, second);
                    } else if (length > 0) {
                        volume = Packet.unsignedByte(first);
                    }
                    if (volume != null && updateVolume(volume, false)) {
                        changed = 260;
                    }
                }
                break;
            // 1031 is 0x407 and 1159 is 0x487; the extra 0x80 bit marks a change in volume
            // adjustability.
            case 21:
                if (!isReply && length > 0) {
                    boolean adjustable = isVolumeAdjustable();

                    if (updateSelectedInput(first)) {
                        changed = adjustable == isVolumeAdjustable() ? 1031 : 1159;
                    }
                }
                break;
            case 23:
                if (length > 0 && updatePhase(first)) {
                    changed = 2053;
                }
                break;
            case 24:
                if (length > 0) {
                    changed = updatePcmFilter(first);
                }
                break;
            case 25:
                if (length > 0) {
                    changed = updateDsdFilter(first);
                }
                break;
            // Payload is [slot, clock value], as onValueChanged sends it from the slot's heading.
            case 26:
                if (length > 1 && updateClockSource(first, second)) {
                    changed = 5;
                }
                break;
            case 27:
                if (length > 0 && updateC1Type(first)) {
                    updateChoices(2);
                    changed = 135;
                }
                break;
            // Payload [slot, value] serves both the enable toggle and the Type setting, since both
            // use command 28; updateInputType interprets the value.
            case 28:
                if (length > 1) {
                    boolean adjustable = isVolumeAdjustable();

                    if (updateInputType(first, second)) {
                        changed = adjustable == isVolumeAdjustable() ? 1031 : 1159;
                    }
                }
                break;
            case 29:
                if (length > 1 && updateInputGain(first, second)) {
                    changed = 1;
                }
                break;
            case 30:
                if (length > 0 && updateBalance(first)) {
                    changed = 1;
                }
                break;
            case 31:
                if (length > 0 && updateMonoMode(first)) {
                    changed = 5;
                }
                break;
            case 43:
                if (length > 0 && updateVolumeStartMax(first)) {
                    changed = 1;
                }
                break;
            case 44:
                if (length > 0 && updateVolumeMax(first)) {
                    changed = 1;
                }
                break;
            case 45:
                if (length > 0 && updateUsbAudioClass(first)) {
                    changed = 1;
                }
                break;
            case 46:
                if (length > 0 && updateUsbAudioPower(first)) {
                    changed = 1;
                }
                break;
            case 47:
                if (length > 0 && updatePhonoCurve(first)) {
                    changed = 1;
                }
                break;
            case 64:
                if (length > 0) {
                    changed = updateDisplayMode(first);
                }
                break;
            case 65:
                if (length > 0 && updateDisplayController(first)) {
                    changed = 1;
                }
                break;
            // Payload is [line, value]; with no value byte, brightness 10 is used.
            case 66:
                if (length > 0 && updateBrightness(first, length <= 1 ? 10 : (int) second, -1)) {
                    changed = 1;
                }
                break;
            // payload[0] picks the line and the rest is a color record as laid out in the status
            // packets.
            case 67:
                if (length > 1 && updateColor(first, copyOfRange(payload, 1, length))) {
                    changed = 1;
                }
                break;
            case 70:
                if (length > 1 && updateInputName(first, copyOfRange(payload, 1, length))) {
                    changed = 1029;
                }
                break;
            // A room record for room 0; its length picks the V1 or V2 parser, and a wrong length
            // gives Integer.MIN_VALUE as the mask.
            case 80:
                if (length > 0) {
                    changed = parseRoomStatus(0, copyOfRange(payload, 0, length));
                }
                break;
            case 96:
                if (length > 1 && updateShortcut(first, second)) {
                    changed = 3;
                }
                break;
            // Slot type bytes as in the status packets; a change rebuilds the option lists and
            // reports 1671, which triggers the visibility refresh below.
            case 97:
                if (length > 0 && updateSlots(copyOfRange(payload, 0, length))) {
                    updateChoices(2);
                    changed = 1671;
                }
                break;
            // Unknown commands return null, the same as dropped packets.
            default:
                return null;
        }
        // Masks with both low bits, such as 1671, 0x87, 3 or 0x23, refresh visibility and the
        // input list; masks like 1 or 5 do not, and neither does any mask before state 2.
        if ((changed & 3) == 3 && state == 2) {
            updateVisibility();
            activeSlots = collectActiveInputs();
        }
        return new Pair<>(changed, delay);
    }

    /**
     * Maps the volume limit setting to a level: 2 is -30, 3 is -20, 4 is -10, 5 is 0 and 6 is 24;
     * any other value gives null.
     */
    @Override
    public Float getMasterVolume() {
        switch (volumeMaxSetting.getValue()) {
            case 2:
                return -30f;
            case 3:
                return -20f;
            case 4:
                return -10f;
            case 5:
                return 0f;
            case 6:
                return 24f;
        }
        return null;
    }

    /**
     * Synchro card code 6 (Sync I/O) enables the sync clock options and the extra clock source
     * visibility.
     */
    public final boolean isSyncIoEnabled() {
        return slotSynchro.getValue() == 6;
    }

    /**
     * Slots without a clock setting return false, so parseInputs can pass every slot here.
     */
    public final boolean updateClockSource(byte index, byte value) {
        InputSlot slot = getSlot(index);

        if (slot != null) {
            ChoiceSetting ct = (ChoiceSetting) slot.getSetting(2);

            if (ct != null) {
                byte cs = ct.getValue();

                ct.selectValue(value);
                if (cs != ct.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Float getPeakLevel() {
        return 24f;
    }

    @Override
    public int getLastCode() {
        return model;
    }

    /**
     * The signed byte goes straight to the slider, whose range is -12..12.
     */
    public final boolean updateInputGain(byte index, byte value) {
        InputSlot slot = getSlot(index);

        if (slot != null) {
            SeekBarSettingsItem sw = (SeekBarSettingsItem) slot.getSetting(4);

            if (sw != null) {
                int sp = sw.getValue();

                sw.setValue(value);
                if (sp != sw.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSignal(int value) {
        retryCount = value;
    }

    @Override
    public UpnpManager getUpnpDevice() {
        return upnpManager;
    }

    @Override
    public String getIdentifier() {
        return getDisplayName();
    }

    @Override
    public String getDeviceName() {
        return formatGain(getBalance());
    }

    /**
     * A null text stands for the default name, taken from the enable item. If the text is null
     * before or after the update, the result is true; otherwise it is true only when the text
     * changed.
     */
    public final boolean updateInputName(byte index, byte[] value) {
        InputSlot slot = getSlot(index);

        if (slot != null) {
            TextSettingsItem tx = (TextSettingsItem) slot.getSetting(1);

            if (tx != null) {
                String ot, ot2;
                boolean changed;

                ot = tx.getText();
                if (ot == null) {
                    ot = ((BooleanSettingsItem) slot.getSetting(0))
                            .getName();
                    changed = true;
                } else {
                    changed = false;
                }
                tx.updateFrom(value);
                ot2 = tx.getText();
                if (ot2 == null) {
                    ot2 = ((BooleanSettingsItem) slot.getSetting(0))
                            .getName();
                    changed = true;
                }
                if (!ot.equals(ot2)) {
                    return true;
                }
                return changed;
            }
        }
        return false;
    }

    @Override
    public boolean isSecure() {
        return hasEthernetModule((byte) 6) || hasEthernetModule((byte) 13);
    }

    /**
     * Value 0 hides and disables the slot, 1 lists it disabled, and 2 or 3 enable it and also
     * select that type; value 1 leaves the Type setting unchanged. For example, 3 on a hidden slot
     * lists and enables it and selects Bypass.
     */
    public final boolean updateInputType(byte index, byte value) {
        InputSlot slot = getSlot(index);

        if (slot != null) {
            boolean changed = slot.updateEnabled(value > (byte) 0x01);

            if (slot.updateListed(value > (byte) 0x00)) {
                changed = true;
            }
            if (value != (byte) 0x01) {
                ChoiceSetting ct = (ChoiceSetting) slot.getSetting(3);

                if (ct != null) {
                    byte ts = ct.getValue();

                    ct.selectValue(value);
                    if (ts != ct.getValue()) {
                        return true;
                    }
                }
            }
            return changed;
        }
        return false;
    }

    @Override
    public void onReset() {

    }

    /**
     * New firmware is version 1280 or above, or a value from 1 to 255; a null version counts as
     * old.
     */
    public boolean isNewFirmware() {
        if (firmwareVersion.getSelectedObject() != null) {
            if (((Integer) firmwareVersion.getSelectedObject()).intValue() >= 1280) {
                return true;
            }
            if (((Integer) firmwareVersion.getSelectedObject()).intValue() > 0
                    && ((Integer) firmwareVersion.getSelectedObject()).intValue() < 256) {
                return true;
            }
        }
        return false;
    }

    public final boolean parseInputs(byte[] data) {
        int newLen = data.length;

        if (newLen < 493) {
            return false;
        }
        boolean changed = false;

        // 17 bytes per input: type, gain, clock source, (unused), 13 bytes of name
        for (int b = 0; b < 29; b++) {
            // Non-short-circuit | makes all four updates run for every slot, even after an earlier
            // one reported a change.
            int bc = b * 17;
            changed = changed | updateInputType((byte) b, data[bc])
                    | updateInputGain((byte) b, data[bc + 1])
                    | updateClockSource((byte) b, data[bc + 2])
                    | updateInputName((byte) b, copyOfRange(data, bc + 4, bc + 17));
        }
        return changed;
    }

    /**
     * True once ready, if the volume group flag of room 1 is set or the low lock is clear.
     */
    @Override
    public boolean isPowered() {
        if (isReady()) {
            if (volumeGroup.getFlag(1)) {
                return true;
            }
            if (!lockedLow) {
                return true;
            }
        }
        return false;
    }

    public Boolean isMonoLeft() {
        return monoModeSetting.getValue() == 1;
    }

    /**
     * Needs 29 × 3 = 87 bytes; with fewer nothing is updated. Names are not in the compact form,
     * so only the full status renames inputs.
     */
    public final boolean parseCompactInputs(byte[] data) {
        int newLen = data.length;

        if (newLen < 87) {
            return false;
        }
        boolean changed = false;

        // 3 bytes per input: type, gain, clock source
        for (int b = 0; b < 29; b++) {
            int bc = b * 3;
            changed = changed | updateInputType((byte) b, data[bc])
                    | updateInputGain((byte) b, data[bc + 1])
                    | updateClockSource((byte) b, data[bc + 2]);
        }
        return changed;
    }

    /**
     * Flattens the group at index into its visible settings, including those inside each slot's
     * array, and pairs them with the section title. index must be below getSettingGroupCount,
     * since titles may have only six entries.
     */
    public Pair getSettingGroup(int index) {
        String[] titles = getSectionTitles();
        Object[][] groups = buildSettingGroups();
        List list = new ArrayList<>();
        Object[] group = groups[index];

        for (int i = 0; i < group.length; i++) {
            Object item = group[i];

            if (item instanceof Setting) {
                Setting setting = (Setting) item;

                if (setting.isVisible()) {
                    list.add(setting);
                }
            } else if (item instanceof Setting[]) {
                Setting[] settings = (Setting[]) item;

                for (int j = 0; j < settings.length; j++) {
                    Setting setting = settings[j];

                    if (setting != null && setting.isVisible()) {
                        list.add(setting);
                    }
                }
            }
        }
        return new Pair<>(titles[index], list);
    }

    public Boolean isMonoRight() {
        return monoModeSetting.getValue() == 2;
    }

    public int getSettingGroupCount() {
        return getSectionTitles().length;
    }

    public Boolean isStereo() {
        return monoModeSetting.getValue() == 0;
    }

    /**
     * Values other than 0, 1 and 2 are ignored.
     */
    public final boolean updateSyncStatus(byte lockedStatus) {
        if (lockedStatus != 2 && lockedStatus != 1 && lockedStatus != 0) {
            return false;
        }
        if (syncMode != lockedStatus) {
            syncMode = lockedStatus;
            return true;
        }
        return false;
    }

    public Option getSelectedInput() {
        return toOption(selectedSlot);
    }

    /**
     * flagB overrides the sync state and forces false.
     */
    public Boolean isSyncLocked() {
        if (flagB) {
            return Boolean.FALSE;
        }
        int current = syncMode;

        if (current == 0) {
            return null;
        }
        if (current == 2) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * flagB forces entry 0 whatever menuIndex holds.
     */
    public String getMenuLabel() {
        if (flagB) {
            return menuLabels[0];
        }
        return menuLabels[menuIndex];
    }

    /**
     * Value 0 is controller and value 1 converter; both tests are false for any other value.
     */
    public final boolean isController() {
        return c1TypeSetting.getValue() == 0;
    }

    public String getShortLabel() {
        if (flagB) {
            return shortLabels[0];
        }
        return shortLabels[shortIndex];
    }

    public final boolean isConverter() {
        return c1TypeSetting.getValue() == 1;
    }

    @Override
    public void setPowered(boolean shown) {
        this.shown = shown;
    }

    public String getDescription() {
        if (flagB) {
            return descLabels[0];
        }
        return descLabels[shortIndex];
    }

    public boolean isDisplayMode(byte displayMode) {
        return getDisplayMode() == displayMode;
    }

    @Override
    public void setVolume(float gain) {
        sendGain(gain);
    }

    public boolean hasFlagB() {
        return flagB;
    }

    @Override
    public Parcelable createParcel() {
        return parcelState;
    }

    /**
     * Reads the controller toggle under heading 65535, where value 1 is on.
     */
    @Override
    public boolean isAvailable() {
        return controller.getValue() == 1;
    }

    public boolean isMuteFlagged() {
        return muteFlag;
    }

    @Override
    public void onStop() {
        sendCommand(17, new byte[]{3});
    }

    @Override
    public boolean isPaired() {
        return isSecure() && isAvailable();
    }

    public boolean isPhaseFlagged() {
        return secondaryInverted;
    }

    /**
     * Stale once lastUpdate is more than 21000 ms old; a timestamp 20 s old is not stale, one 22 s
     * old is.
     */
    @Override
    public boolean isStale() {
        Date date = new Date();

        return lastUpdate.getTime() + 21000L < date.getTime();
    }

    public boolean hasForeignSource() {
        return (flags & 2) != 0;
    }

    /**
     * Two devices are equal when their MAC strings and product types match; hashCode uses the same
     * two values.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Device2))
            return false;
        Device2 other = (Device2) obj;
        String mac1 = (String) macAddress.getSelectedObject();

        if (mac1 == null) {
            if (other.getDisplayName() != null)
                return false;
        } else if (!mac1.equals(other.getDisplayName()))
            return false;
        return type == other.getType();
    }

    /**
     * Type 2 gives the formatted gain and type 3 the BYPASS label; null otherwise, and also when
     * no available slot is selected.
     */
    public String getInputVolumeLabel() {
        InputSlot slot = selectedSlot;

        if (slot == null || !slot.isAvailable()) {
            return null;
        }
        ChoiceSetting ct = (ChoiceSetting) selectedSlot.getSetting(3);

        if (ct == null) {
            return null;
        }
        if (ct.getValue() == 2) {
            return formatGain(gainValue);
        }
        if (ct.getValue() == 3) {
            return "BYPASS";
        }
        return null;
    }

    public boolean hasFlagA() {
        InputSlot slot = selectedSlot;

        if (slot == null || !slot.isAvailable()) {
            return false;
        }
        if ((ChoiceSetting) selectedSlot.getSetting(3) == null) {
            return false;
        }
        return flagA;
    }

    @Override
    public void setMonitor(boolean mute) {
        muteSetting.chooseValue(mute ? (byte) 1 : (byte) 0);
    }

    public boolean isFirstInputSelected() {
        InputSlot slot = selectedSlot;

        if (slot == null || !slot.isAvailable()) {
            return false;
        }
        return selectedSlot.getNumber() == 0;
    }

    @Override
    public String getName() {
        return nickname.getText();
    }

    @Override
    public ProductModel getType() {
        return type;
    }

    /**
     * An input is active when its slot is available and its Type value is not 0; parseMessage
     * stores the result in activeSlots.
     */
    public final List collectActiveInputs() {
        List list = new ArrayList();

        for (int i = 0; i < inputSlots.length; i++) {
            InputSlot slot = inputSlots[i];

            if (slot.isAvailable()) {
                byte[] values = slot.getSetting(3).getValues();

                if (values != null && values.length >= 1 && values[0] != 0x00) {
                    list.add(slot);
                }
            }
        }
        return list;
    }

    public boolean hasSelectedInputType() {
        InputSlot slot = selectedSlot;

        if (slot == null || !slot.isAvailable()) {
            return false;
        }
        return (ChoiceSetting) selectedSlot.getSetting(3) != null;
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

    /**
     * 30 when the input group flag of room 1 is set, 20 when flagA is clear, otherwise 0.
     */
    @Override
    public int getInputSource() {
        if (inputGroup.getFlag(1)) {
            return 30;
        }
        if (!flagA) {
            return 20;
        }
        return 0;
    }

    public boolean hasSelectedFlagA() {
        InputSlot slot = selectedSlot;

        if (slot == null || !slot.isAvailable()) {
            return false;
        }
        if ((ChoiceSetting) selectedSlot.getSetting(3) == null) {
            return false;
        }
        return flagA;
    }

    @Override
    public boolean isReady() {
        return state == 2;
    }

    @Override
    public void onClose() {
        pingWithTimeout(20);
    }

    @Override
    public void onStart() {}

    public boolean isLockedLow() {
        return lockedLow;
    }

    public final int updatePcmFilter(byte inputFlag) {
        if (model == 258) {
            if (pcmFilterSimple.selectValue(inputFlag)) {
                return 1;
            }
        } else if (pcmFilterSetting.selectValue(inputFlag)) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getFlags() {
        return room.getValue() & 0xff;
    }

    /**
     * Timeouts above 255 are capped and zero or less sends an empty payload; 300 is sent as [-1,
     * 0, 2, -1] because 255 becomes byte -1.
     */
    public void pingWithTimeout(int timeout) {
        if (timeout > 255) {
            timeout = 255;
        }
        sendCommand(16, timeout <= 0 ? new byte[]{} : new byte[]{(byte) -1, 0x00, 0x02, (byte) timeout});
    }

    @Override
    public void restoreState(Parcelable state) {
        parcelState = state;
    }

    /**
     * Replaces the stored address with a single new option when it differs; parseMessage turns the
     * result into change bit 0.
     */
    @Override
    public boolean setAddress(InetAddress address) {
        if (getInetAddress().equals(address)) {
            return false;
        }
        List ips = new ArrayList<>();
        ips.add(new Pair(address, Byte.valueOf((byte) 0)));
        ipAddress.setValues(ips);
        return true;
    }

    /**
     * Uses the chooseValue request path on whichever display setting the model shows.
     */
    public void selectDisplayMode(byte displayMode) {
        if (model == 258) {
            displayModeSettingB.chooseValue(displayMode);
            return;
        }
        displayModeSetting.chooseValue(displayMode);
    }

    public final boolean updatePhonoCurve(byte value) {
        byte n = phonoCurveSetting.getValue();

        phonoCurveSetting.selectValue(value);
        return phonoCurveSetting.getValue() != n;
    }

    public void requestReload() {

    }

    /**
     * Restores the last remembered mode, or the model default (3 on model 258, 0 otherwise) when
     * none has been seen.
     */
    public void restoreDisplayMode() {
        byte displayMode = selectedMode;

        if (displayMode == -1) {
            if (model == 258) {
                displayMode = 3;
            } else {
                displayMode = 0;
            }
        }
        selectDisplayMode(displayMode);
    }

    /**
     * Falls back to the enable item's name when the slot has no rename text, the same fallback
     * getSourceOptions uses.
     */
    public final Option toOption(InputSlot slot) {
        if (slot != null) {
            boolean selected = slot == selectedSlot;
            String name = null;
            Setting sourceName = slot.getSetting(1);

            if (sourceName instanceof TextSettingsItem) {
                name = ((TextSettingsItem) sourceName).getText();
            }
            if (name == null) {
                sourceName = slot.getSetting(0);
                if (sourceName instanceof ValueSettingsItem) {
                    name = ((ValueSettingsItem) sourceName).getName();
                }
            }
            return new Option(slot.getNumber(), name, selected);
        }
        return null;
    }

    @Override
    public int getIndex() {
        return retryCount;
    }

    /**
     * Sends command 21 with the slot number of the option's id; an unknown id sends nothing,
     * because sendInputSelection ignores null.
     */
    public void selectOption(Option option) {
        sendInputSelection(findSlot(option));
    }

    @Override
    public Float getGain() {
        return -96f;
    }

    @Override
    public List getChildren() {
        List list = new ArrayList();

        for (int i = 0; i < getSettingGroupCount(); i++) {
            list.add(getSettingGroup(i));
        }
        return list;
    }

    public final void sendInputSelection(InputSlot slot) {
        if (slot != null) {
            sendCommand(21, new byte[]{(byte) slot.getNumber()});
        }
    }

    /**
     * Versions 1280 and above match only below 1288, and lower versions only below 1029, so 1285
     * and 900 match while 1290 and 1100 do not; with no version known the result is false.
     */
    @Override
    public boolean matchesScope(Device2.AccessScope minScope) {
        if (firmwareVersion.getSelectedObject() != null) {
            if (((Integer) firmwareVersion.getSelectedObject()).intValue() >= 1280) {
                return ((Integer) firmwareVersion.getSelectedObject()).intValue() < 1288;
            }
            if (((Integer) firmwareVersion.getSelectedObject()).intValue() < 1029) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List getServices() {
        return null;
    }

    /**
     * Only while no link exists (state 0); a change of the gapless toggle rebuilds the UPnP
     * manager with the new setting and the old entries and parameters.
     */
    @Override
    public void setAvailable(boolean enabled) {
        if (state == 0 && gapless.selectValue(enabled ? (byte) 1 : (byte) 0)) {
            upnpManager = new UpnpManager(this, isEnabledNow(), upnpManager.getEntries(), upnpManager.getParams());
        }
    }

    /**
     * Extras from a model 258 command 0 packet, in the same layout as parseStatusExtrasV259 but
     * without the mono byte at 14.
     */
    public final int parseStatusExtras(int status, byte[] updateFlag) {
        int newLen = updateFlag != null ? updateFlag.length : 0;
        int updated;

        if (updatePowerLink(1, status)) {
            updated = 13;
        } else {
            updated = 0;
        }
        if (newLen > 0 && updateGroups(1, copyOfRange(updateFlag, 0, 5))) {
            updated = 13;
        }
        if (newLen >= 7 && updateVolume(
                Packet.bytesToUnsignedShort(updateFlag[5], updateFlag[6]), true)) {
            updated |= 0x104;
        }
        if (newLen > 7 && updateMute(updateFlag[7])) {
            updated |= 0x205;
        }
        if (newLen > 8 && updatePhase(updateFlag[8])) {
            updated |= 0x805;
        }
        if (newLen > 9) {
            boolean adjustable = isVolumeAdjustable();

            if (updateSelectedInput(updateFlag[9])) {
                if (adjustable != isVolumeAdjustable()) {
                    updated |= 0x687;
                } else {
                    updated |= 0x407;
                }
            }
        }
        if (newLen > 10 && updateSyncStatus(updateFlag[10])) {
            updated |= 4;
        }
        if (newLen > 11 && updateChannel(updateFlag[11])) {
            updated |= 4;
        }
        if (newLen > 12 && updateShortIndex(Packet.unsignedByte(updateFlag[12]))) {
            updated |= 4;
        }
        if (newLen > 13 && updateMenuIndex(Packet.unsignedByte(updateFlag[13]))) {
            updated |= 4;
        }
        return updated;
    }

    @Override
    public Boolean getDim() {
        return muteSetting.getValue() == 1;
    }

    @Override
    public void setFlags(int sceneNumber) {
        room.selectValue((byte) sceneNumber);
    }

    public final boolean hasLineSlot(byte type) {
        for (int i = 2; i <= 4; i++) {
            byte value = slots[i].getValue();

            if (value == type) {
                return true;
            }
            if (type == (byte) -1 && (value == 7 || value == 8 || value == 9)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setName(String name) {
        nickname.setText(name);
    }

    /**
     * In state 2 the result follows the power-off command setting (1 means true); state 1 is true
     * and state 0 false.
     */
    @Override
    public boolean isOnlineNow() {
        int current = state;

        if (current == 2) {
            return powerOffCommand.getValue() == 1;
        }
        return current == 1;
    }

    @Override
    public int getInputIndex() {
        return isConverter() ? 20 : 30;
    }

    /**
     * Requests a full status (command 3) at most once every 5000 ms; a call 3 s after the last
     * request sends nothing.
     */
    @Override
    public void onUpdate() {
        Date now = new Date();

        if (lastSend != null && lastSend.getTime() + 5000L >= now.getTime()) {
            return;
        }
        sendCommand(3, null);
        lastSend = new Date();
    }

    public final boolean hasPhonoMcSlot(byte type) {
        for (int i = 2; i <= 4; i++) {
            byte value = slots[i].getValue();

            if (value == type) {
                return true;
            }
            if (type == (byte) -1 && (value == 10 || value == 11 || value == 12)) {
                return true;
            }
        }
        return false;
    }

    public final boolean updateC1Type(byte value) {
        return c1TypeSetting.selectValue(value);
    }

    /**
     * Maps an option id straight to a slot index; ids of 29 or more give null.
     */
    public final InputSlot findSlot(Option option) {
        if (option != null) {
            int index = option.getId();

            if (index < inputSlots.length) {
                return inputSlots[option.getId()];
            }
        }
        return null;
    }

    @Override
    public boolean isLocked() {
        return shown;
    }

    /**
     * Sends a selection only for an available slot other than the current one; other indices are
     * ignored.
     */
    @Override
    public void setInputSource(int index) {
        if (index >= 0 && index < inputSlots.length) {
            InputSlot slot = inputSlots[index];

            if (slot.isAvailable() && !slot.equals(selectedSlot)) {
                sendInputSelection(slot);
                return;
            }
        }
    }

    @Override
    public int getFilterPhase() {
        return inputGroup.getSelectedByte();
    }

    /**
     * Steps stereo to left to right and back to stereo: 0 to 1, 1 to 2, 2 to 0.
     */
    public void cycleMonoMode() {
        byte current = monoModeSetting.getValue();
        int next = 1;

        if (current != 0) {
            if (monoModeSetting.getValue() == 1) {
                next = 2;
            } else {
                monoModeSetting.getValue();
                next = 0;
            }
        }
        monoModeSetting.chooseValue((byte) next);
    }

    /**
     * Like setAvailable, this changes the controller toggle only while the state is 0.
     */
    @Override
    public void setEnabled(boolean remote) {
        if (state == 0) {
            controller.selectValue(remote ? (byte) 1 : (byte) 0);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    public byte getDisplayMode() {
        if (model == 258) {
            return displayModeSettingB.getValue();
        }
        return displayModeSetting.getValue();
    }

    /**
     * Called by every registered Setting when the user changes it. Heading bytes 0 and 1 give the
     * command; any bytes after them are indices that go ahead of the new values in the payload.
     * Room settings and the app-side toggles under 65535 are handled separately.
     */
    @Override
    public void onValueChanged(Setting setting, byte[] heading, byte[] values) {
        if (setting != null && heading != null) {
            int command = Packet.bytesToUnsignedShort(heading[0], heading[1]);
            ByteArrayOutputStream builder = new ByteArrayOutputStream();

            try {
                switch (command) {
                    // The service is the field index from heading bytes 2 and 3, or 2 alone, and
                    // is matched by buildRoomPayload with the same conversion. The edited values
                    // are passed as updateFlag, so the whole room record goes out with that one
                    // field replaced.
                    case 80: {
                        int service = heading.length > 3
                                ? Packet.bytesToUnsignedShort(heading[2], heading[3])
                                : heading.length > 2 ? Packet.unsignedByte(heading[2]) : -1;

                        builder.write(buildRoomPayload(0, service, values));
                        sendCommand(command, builder.toByteArray());
                        break;
                    }
                    // Byte 2 picks the toggle: 0 is controller, and 1 is gapless, which also
                    // rebuilds the UPnP manager. A command is sent only when updateFrom reports a
                    // change.
                    case 65535: {
                        int activation = Packet.unsignedByte(heading[2]);

                        if (activation == 0) {
                            if (controller.updateFrom(values)) {
                                builder.write(copyOfRange(heading, 2, heading.length));
                                if (values != null) {
                                    builder.write(values);
                                }
                                sendCommand(command, builder.toByteArray());
                            }
                        } else if (activation == 1 && gapless.updateFrom(values)) {
                            upnpManager = new UpnpManager(this, isEnabledNow(), upnpManager.getEntries(),
                                    upnpManager.getParams());
                            builder.write(copyOfRange(heading, 2, heading.length));
                            if (values != null) {
                                builder.write(values);
                            }
                            sendCommand(command, builder.toByteArray());
                        }
                        break;
                    }
                    // For slot 5 gain, heading (29, 5) with values [3] sends command 29 with
                    // payload [5, 3], which parseMessage reads back as slot 5, value 3.
                    default:
                        builder.write(copyOfRange(heading, 2, heading.length));
                        if (values != null) {
                            builder.write(values);
                        }
                        sendCommand(command, builder.toByteArray());
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                builder.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the current gain only while the volume can be adjusted (see isVolumeAdjustable); null
     * otherwise.
     */
    @Override
    public Float getBalance() {
        if (isVolumeAdjustable()) {
            return gainValue;
        }
        return null;
    }

    /**
     * Gapless value 1 means on; the UPnP manager receives this at each construction.
     */
    @Override
    public boolean isEnabledNow() {
        return gapless.getValue() == 1;
    }

    /**
     * One input slot with five settings: 0 enable toggle, 1 name, 2 clock source (null on some
     * slots), 3 type and 4 gain. Being shown and being enabled are tracked apart, through the
     * visibility and checked state of settings[0].
     */
    public static class InputSlot {
        public Setting[] settings = new Setting[5];
        public int number;

        public InputSlot(int number) {
            this.number = number;
        }

        public Setting getSetting(int index) {
            if (index >= 0 && index <= 4) {
                return settings[index];
            }
            return null;
        }

        public Setting[] getSettings() {
            return settings;
        }

        public int getNumber() {
            return number;
        }

        /**
         * An input counts as available only when it is both enabled and listed.
         */
        public boolean isAvailable() {
            return isEnabled() && isListed();
        }

        public boolean isEnabled() {
            return ((BooleanSettingsItem) settings[0]).isChecked();
        }

        public boolean isListed() {
            return settings[0].isVisible();
        }

        public void setSetting(int index, Setting setting) {
            if (index >= 0 && index <= 4) {
                settings[index] = setting;
            }
        }

        /**
         * Toggles the enabled state and, only while the slot is listed, shows or hides settings 1
         * to 4 to match; a hidden slot keeps its sub-settings as they were.
         */
        public boolean updateEnabled(boolean enabled) {
            boolean changed = ((BooleanSettingsItem) settings[0]).setChecked(enabled);

            if (isListed()) {
                for (int i = 1; i < settings.length; i++) {
                    Setting setting = settings[i];

                    if (setting != null) {
                        changed |= setting.setVisible(enabled);
                    }
                }
            }
            return changed;
        }

        /**
         * Shows or hides the enable item, and the sub-settings too, but only while the slot is
         * enabled; a disabled slot's sub-settings stay hidden when it is listed again.
         */
        public boolean updateListed(boolean listed) {
            boolean changed = settings[0].setVisible(listed);

            if (isEnabled()) {
                for (int i = 1; i < settings.length; i++) {
                    Setting setting = settings[i];

                    if (setting != null) {
                        changed |= setting.setVisible(listed);
                    }
                }
            }
            return changed;
        }

        /**
         * Acts only on a listed slot, so updateVisibility can hide a slot for a missing card but
         * cannot list again a slot that updateInputType has hidden.
         */
        public boolean updateListedIfVisible(boolean listed) {
            if (settings[0].isVisible()) {
                return updateListed(listed);
            }
            return false;
        }

        public InputSlot(byte number) {
            this((int) number);
        }
    }
}
