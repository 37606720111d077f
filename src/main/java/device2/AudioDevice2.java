package device2;

import android.util.Pair;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;
import control.Controllable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
import app.setting.FlagsSettingsItem;
import app.setting.Setting;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;

public class AudioDevice2 implements DeviceEntity, ConfigListener, DeviceControls, Setting.ValueListener, Controllable {
    public static final String TAG;
    public static String DEFAULT_NAME;
    public static String SERIAL_NUMBER;
    public static String USER_LABEL;
    public static String PRODUCT_CODE;
    public String[] clockSourceNames;
    public Random random;
    public DeviceListener listener;
    public DeviceType2 handler;
    public int protocolVersion;
    public Date lastUpdate;
    public int channelSetting;
    public int channelTwo;
    public int channelFour;
    public int channelFive;
    public int bandCount;
    public int displayIndex;
    public float gainDb;
    public boolean dirty;
    public ElementGroup selectedGroup;
    public boolean connected2;
    public ChoiceSetting filterTypeControl;
    public ChoiceSetting controlA;
    public ChoiceSetting controlB;
    public ChoiceSetting slotChoice;
    public ChoiceSetting[] channelControls;
    public ChoiceSetting[] channelOptions;
    public ColorSetting firstColor;
    public ColorSetting secondColor;
    public ColorSetting analogColorControl;
    public ColorSetting thirdColor;
    public ColorSetting fourthColor;
    public ColorSetting fifthColor;
    public ValueSettingsItem heaterCommand;
    public ValueSettingsItem extraValue;
    public ChoiceSetting modeChoice;
    public ChoiceSetting poeChoice;
    public ValueSettingsItem powerValue;
    public ValueSettingsItem blindCommand;
    public ValueSettingsItem groupFunctions;
    public FlagsSettingsItem brightnessRequest;
    public FlagsSettingsItem colorRequest;
    public FlagsSettingsItem auxCounter;
    public FlagsSettingsItem mainCounter;
    public ToggleSetting controllerControl;
    public ToggleSetting errorCounter;
    public UpnpManager upnpService;

    /**
     * Rebuilds option lists and a few values from the current device state. Only ConfigMode.CONFIG
     * has any effect; every other mode leaves everything as it was.
     */
    private boolean setupControls(Device2.ConfigMode configMode) {
        if (configMode != Device2.ConfigMode.STATUS && configMode == Device2.ConfigMode.CONFIG) {
            this.filterTypeControl.setOptions(new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("Minimal phase", (byte) 1));
                    add(new Pair("Linear phase", (byte) 2));
                }
            });
            if (isChannelVisible()) {
                this.heaterCommand.setValue((byte) 0);
            } else {
                if (matchesAudioState((byte) -1)) {
                    this.heaterCommand.setValue((byte) 2);
                } else {
                    this.heaterCommand.setValue((byte) 1);
                }
            }

            // Each anonymous list fills itself in an instance initializer that runs inside this
            // instance, so the conditions it calls read this device's current state. The codes are
            // not in display order: Balance (13) is offered only on newer firmware and follows
            // Phase polarity.
            ArrayList arrayList = new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("None", (byte) 0));
                    add(new Pair("Mute", (byte) 1));
                    add(new Pair("Phase polarity", (byte) 3));
                    if (isNewFirmware()) {
                        add(new Pair("Balance", (byte) 13));
                    }
                    add(new Pair("Channel mode", (byte) 2));
                    add(new Pair("Global feedback", (byte) 4));
                    add(new Pair("Input clock source", (byte) 5));
                    add(new Pair("Input gain", (byte) 6));
                    if (isChannelVisible()) {
                        add(new Pair("Filter type", (byte) 7));
                    }
                    if (hasPendingWork(AudioDevice2.this)) {
                        add(new Pair("Phono EQ curve", (byte) 8));
                    }
                    add(new Pair("Display mode", (byte) 9));
                    add(new Pair("LED on/off", (byte) 10));
                    add(new Pair("Color", (byte) 12));
                }
            };
            // Slots 0 to 5 of channelOptions must exist; null entries are skipped. All slots share
            // this one list instance.
            for (int i = 0; i <= 5; i++) {
                if (this.channelOptions[i] != null) {
                    this.channelOptions[i].setOptions(arrayList);
                }
            }

            // Each CONFIG pass in power state 2 replaces upnpService with a new manager. In other
            // power states the field keeps whatever it held before.
            if (matchesPowerState((byte) 2)) {
                ArrayList arrayList2 = new ArrayList();
                arrayList2.add("aac");
                HashMap hashMap = new HashMap();
                hashMap.put("^https://", "http://");
                this.upnpService = new UpnpManager(this, isEnabledNow(), arrayList2, hashMap);
            }

            if (isChannelHidden()) {
                findFrameById(7).setName2("CH-LINK HD 1");
                findFrameById(12).setName2("CH-LINK HD 2");
            }
            // Frames 7 and 12 get the basic input list, frames 8 to 10 and 13 to 15 the full input
            // list, and all other frames the sync clock list. Each list object is shared by all of
            // its frames.
            SyncClockSourceList syncSource = new SyncClockSourceList(this);
            InputSourceList inputSource = new InputSourceList(this);
            BasicInputSourceList basicInputSource = new BasicInputSourceList(this);
            ((ChoiceSetting) findFrameById(1).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(2).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(17).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(18).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(19).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(3).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(4).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(5).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(7).getItem(1)).setOptions(basicInputSource);
            ((ChoiceSetting) findFrameById(8).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(9).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(10).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(11).getItem(1)).setOptions(syncSource);
            ((ChoiceSetting) findFrameById(12).getItem(1)).setOptions(basicInputSource);
            ((ChoiceSetting) findFrameById(13).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(14).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(15).getItem(1)).setOptions(inputSource);
            ((ChoiceSetting) findFrameById(16).getItem(1)).setOptions(syncSource);

            ArrayList arrayList4 = new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("Normal", (byte) 2));
                    add(new Pair("Bypass", (byte) 4));
                }
            };
            ((ChoiceSetting) findFrameById(1).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(2).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(17).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(18).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(19).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(3).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(7).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(8).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(9).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(10).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(11).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(12).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(13).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(14).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(15).getItem(2)).setOptions(arrayList4);
            ((ChoiceSetting) findFrameById(16).getItem(2)).setOptions(arrayList4);
            // Frames 4 and 5 get Line, Phono and Bypass only when the power slot is active. With
            // neither slot active, their item 2 options are left as they were.
            if (isPowerSlotActive()) {
                ArrayList arrayList5 = new ArrayList<Pair<String, Byte>>() {
                    {
                        add(new Pair("Line", (byte) 2));
                        add(new Pair("Phono", (byte) 3));
                        add(new Pair("Bypass", (byte) 4));
                    }
                };
                ((ChoiceSetting) findFrameById(4).getItem(2)).setOptions(arrayList5);
                ((ChoiceSetting) findFrameById(5).getItem(2)).setOptions(arrayList5);
            } else if (isAudioSlotActive()) {
                ((ChoiceSetting) findFrameById(4).getItem(2)).setOptions(arrayList4);
                ((ChoiceSetting) findFrameById(5).getItem(2)).setOptions(arrayList4);
            }

            ArrayList arrayList6 = new ArrayList<Pair<String, Byte>>() {
                {
                    add(new Pair("No", (byte) 0));
                    add(new Pair("If Power-over-Ethernet", (byte) 1));
                    // "Yes" is offered only when flag 1 or flag 14 is set; otherwise the choice
                    // ends at "If Power-over-Ethernet".
                    if (hasFlag(AudioDevice2.this, (byte) 1) || hasFlag(AudioDevice2.this, (byte) 14)) {
                        add(new Pair("Yes", (byte) 2));
                    }
                }
            };
            this.poeChoice.setOptions(arrayList6);
        }
        // Always returns false, even when options were rebuilt.
        return false;
    }

    /**
     * Parses the layout with a variable number of 20-byte records. The record count is byte 12,
     * and every later field moves by 20 bytes per record. Returns a bit set of what changed, or
     * Integer.MIN_VALUE if the packet is rejected.
     */
    private int parseChannelPacket(int key, byte[] p) {
        int packetLen = p != null ? p.length : 0;
        // The count is a signed byte, so a value above 127 reads as negative and the packet is
        // rejected. A null packet, or one of 12 bytes or fewer, gets a count of 0 and then fails
        // the length check.
        byte channelCount = packetLen > 12 ? p[12] : 0;
        if (channelCount < 0) {
            return Integer.MIN_VALUE;
        }
        // Everything after the channel records moves by 20 bytes per record.
        int shift = channelCount * 20;
        // Worked example: 2 records give shift 40. The records then span bytes 13 to 52, the index
        // byte is 53, and expectedLen is 133. The bytes at shift+14 and at shift+21 to shift+24
        // are not read.
        int recordsEnd = shift + 13;
        int volumeIndex = shift + 15;
        int modeIndex = shift + 16;
        int rangeIndex = shift + 17;
        int bypassIndex = shift + 18;
        int levelIndex = shift + 19;
        int nibbleIndex = shift + 20;
        int errorCodeIndex = shift + 25;
        int statusIndex = shift + 26;
        int block0Start = shift + 27;
        int block1Start = shift + 32;
        int block2Start = shift + 37;
        int block3Start = shift + 42;
        int block4Start = shift + 47;
        int block5Start = shift + 52;
        int block5End = shift + 57;
        int eqIndex = shift + 59;
        int flagsStart = shift + 61;
        int flagsEnd = shift + 67;
        int speedIndex = shift + 68;
        int auxIndex = shift + 69;
        int tempIndex = shift + 70;
        int modeBytesStart = shift + 71;
        int modeBytesEnd = shift + 84;
        int nibbleFlagsStart = shift + 85;
        int expectedLen = shift + 93;
        // Keys above 32 accept trailing bytes past expectedLen and ignore them; every other key
        // needs the exact length. Either way at least expectedLen bytes are present, so no index
        // below can run past the array.
        if (key > 32) {
            if (packetLen < expectedLen) {
                return Integer.MIN_VALUE;
            }
        } else if (packetLen != expectedLen) {
            return Integer.MIN_VALUE;
        }

        // Bytes 0 and 1 form an unsigned 16-bit value. If selectChannel returns true, the result
        // starts at bit 0. Bytes 2 to 5 and byte 11 are not read here.
        int changed = selectChannel(Packet.bytesToUnsignedShort(p[0], p[1])) ? 1 : 0;
        // Bytes 6 to 10. When these five status bytes change, the option lists are rebuilt before
        // any remaining field is applied.
        if (applyStatusBytes(Arrays.copyOfRange(p, 6, 11))) {
            setupControls(Device2.ConfigMode.CONFIG);
            // 1671 sets bits 0, 1, 2, 7, 9 and 10. It is assigned, not ORed. Nothing is lost,
            // because the only earlier bit is bit 0, which 1671 contains, and every later step
            // only ORs.
            changed = 1671;
        }
        if (applyRecords20(channelCount, Arrays.copyOfRange(p, 13, recordsEnd))) {
            changed = 1671;
        }
        if (checkIndexBit(p[recordsEnd])) {
            changed |= 1;
        }
        if (checkVolumeSetting(p[volumeIndex])) {
            changed |= 1;
        }
        if (checkMode(p[modeIndex])) {
            changed |= 1;
        }
        if (checkRange(p[rangeIndex])) {
            changed |= 1;
        }
        if (checkBypass(p[bypassIndex])) {
            changed |= 1;
        }
        if (checkLevel(p[levelIndex])) {
            changed |= 1;
        }
        // The low nibble feeds state 0 and the high nibble feeds state 1.
        if (applyStateNibble((byte) 0, (byte) (p[nibbleIndex] & 15))) {
            changed |= 1;
        }
        // The mask is needed because the byte is sign-extended before the shift: 0xF3 is -13, -13
        // >> 4 is -1, and & 15 gives 15.
        if (applyStateNibble((byte) 1, (byte) (p[nibbleIndex] >> 4 & 15))) {
            changed |= 1;
        }
        changed |= recordErrorCode(p[errorCodeIndex]);
        if (isStatusSet(p[statusIndex])) {
            changed |= 1;
        }
        if (checkBlock((byte) 0, Arrays.copyOfRange(p, block0Start, block1Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 1, Arrays.copyOfRange(p, block1Start, block2Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 2, Arrays.copyOfRange(p, block2Start, block3Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 3, Arrays.copyOfRange(p, block3Start, block4Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 4, Arrays.copyOfRange(p, block4Start, block5Start))) {
            changed |= 1;
        }
        if (checkBlock((byte) 5, Arrays.copyOfRange(p, block5Start, block5End))) {
            changed |= 1;
        }
        // The byte at the higher offset is passed first; the short layout does the same.
        if (applyEqualizerBand((byte) 3, p[shift + 58], p[block5End])) {
            changed |= 1;
        }
        if (applyEqualizerBand((byte) 4, p[shift + 60], p[eqIndex])) {
            changed |= 1;
        }
        // Masks used from here on: 3 adds bit 1, 5 adds bit 2, 13 adds bits 2 and 3, and 21 adds
        // bits 2 and 4. Bits 3 and 4 are not part of 1671.
        if (applyFlagArray(Arrays.copyOfRange(p, flagsStart, flagsEnd))) {
            changed |= 3;
        }
        if (applySourceByte(p[flagsEnd])) {
            changed |= 5;
        }
        if (applySpeedByte(p[speedIndex])) {
            changed |= 5;
        }
        if (applyAuxByte(p[auxIndex])) {
            changed |= 5;
        }
        if (applyTempByte(p[tempIndex])) {
            changed |= 5;
        }
        if (applyModeBytes(Arrays.copyOfRange(p, modeBytesStart, modeBytesEnd))) {
            changed |= 21;
        }
        if (applyMicByte(0, p[modeBytesEnd])) {
            changed |= 13;
        }
        if (applyNibbleFlags(0, Arrays.copyOfRange(p, nibbleFlagsStart, expectedLen))) {
            changed |= 13;
        }
        return changed;
    }

    /**
     * Sets the visibility of every widget from the current device state and returns true if any of
     * them changed. |= is used rather than || so that every setVisible call still runs after one
     * has reported a change.
     */
    private boolean refreshWidgets() {
        boolean visibilityChanged = false;

        visibilityChanged |= this.filterTypeControl.setVisible(isChannelVisible());
        visibilityChanged |= this.heaterCommand.setVisible(isChannelHidden());
        visibilityChanged |= this.controlA.setVisible(matchesInputState((byte) -1));
        visibilityChanged |= this.controlB.setVisible(matchesInputState((byte) -1));
        visibilityChanged |= this.slotChoice.setVisible(isPowerSlotActive());
        visibilityChanged |= this.channelControls[0].setVisible(matchesDisplayState((byte) 15));
        visibilityChanged |= this.channelControls[1].setVisible(matchesDisplayState((byte) 15));
        visibilityChanged |= this.firstColor.setVisible(hasAnyState());
        visibilityChanged |= this.secondColor.setVisible(hasAnyState());
        visibilityChanged |= this.analogColorControl.setVisible(hasPendingState());
        visibilityChanged |= this.thirdColor.setVisible(hasAnyState());
        visibilityChanged |= this.fourthColor.setVisible(hasAnyState());
        visibilityChanged |= this.fifthColor.setVisible(hasAnyState());
        // Frames 0 and 6 are always hidden.
        visibilityChanged |= findFrameById(0).refreshIfVisible(false);
        visibilityChanged |= findFrameById(1).refreshIfVisible(matchesPowerState((byte) 2) || matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(2).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(17).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(18).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(19).refreshIfVisible(matchesPowerState((byte) 14));
        visibilityChanged |= findFrameById(11).refreshIfVisible(matchesInputState((byte) 6) || matchesInputState((byte) 8));
        visibilityChanged |= findFrameById(3).refreshIfVisible(hasPendingState());
        visibilityChanged |= findFrameById(4).refreshIfVisible(hasPendingState());
        visibilityChanged |= findFrameById(5).refreshIfVisible(hasPendingState());
        visibilityChanged |= findFrameById(6).refreshIfVisible(false);
        visibilityChanged |= findFrameById(7).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(8).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(9).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(10).refreshIfVisible(matchesAudioState((byte) 3) || matchesAudioState((byte) 5) || matchesAudioState((byte) 11) || matchesAudioState((byte) 13));
        visibilityChanged |= findFrameById(12).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(13).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(14).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(15).refreshIfVisible(matchesAudioState((byte) 4) || matchesAudioState((byte) 12));
        visibilityChanged |= findFrameById(16).refreshIfVisible(matchesInputState((byte) 7));

        // In display state -1, item 1 of these frames follows its frame's activity; in any other
        // display state it is hidden. These calls come after the frame refreshes above.
        if (matchesDisplayState((byte) -1)) {
            visibilityChanged |= findFrameById(1).getItem(1).setVisible(findFrameById(1).isActive());
            visibilityChanged |= findFrameById(2).getItem(1).setVisible(findFrameById(2).isActive());
            visibilityChanged |= findFrameById(17).getItem(1).setVisible(findFrameById(17).isActive());
            visibilityChanged |= findFrameById(18).getItem(1).setVisible(findFrameById(18).isActive());
            visibilityChanged |= findFrameById(19).getItem(1).setVisible(findFrameById(19).isActive());
            visibilityChanged |= findFrameById(3).getItem(1).setVisible(findFrameById(3).isActive());
            visibilityChanged |= findFrameById(4).getItem(1).setVisible(findFrameById(4).isActive());
            visibilityChanged |= findFrameById(5).getItem(1).setVisible(findFrameById(5).isActive());
            visibilityChanged |= findFrameById(7).getItem(1).setVisible(findFrameById(7).isActive());
            visibilityChanged |= findFrameById(11).getItem(1).setVisible(findFrameById(11).isActive());
            visibilityChanged |= findFrameById(12).getItem(1).setVisible(findFrameById(12).isActive());
            visibilityChanged |= findFrameById(16).getItem(1).setVisible(findFrameById(16).isActive());
        } else {
            visibilityChanged |= findFrameById(1).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(2).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(17).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(18).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(19).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(3).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(4).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(5).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(7).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(11).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(12).getItem(1).setVisible(false);
            visibilityChanged |= findFrameById(16).getItem(1).setVisible(false);
        }

        // Item 1 of frames 8 to 10 and 13 to 15 follows frame activity in every display state.
        visibilityChanged |= findFrameById(8).getItem(1).setVisible(findFrameById(8).isActive());
        visibilityChanged |= findFrameById(9).getItem(1).setVisible(findFrameById(9).isActive());
        visibilityChanged |= findFrameById(10).getItem(1).setVisible(findFrameById(10).isActive());
        visibilityChanged |= findFrameById(13).getItem(1).setVisible(findFrameById(13).isActive());
        visibilityChanged |= findFrameById(14).getItem(1).setVisible(findFrameById(14).isActive());
        visibilityChanged |= findFrameById(15).getItem(1).setVisible(findFrameById(15).isActive());

        // Without a pending state, item 2 of frames 3 to 5 keeps its previous visibility.
        if (hasPendingState()) {
            visibilityChanged |= findFrameById(3).getItem(2).setVisible(findFrameById(3).isActive());
            visibilityChanged |= findFrameById(4).getItem(2).setVisible(findFrameById(4).isActive());
            visibilityChanged |= findFrameById(5).getItem(2).setVisible(findFrameById(5).isActive());
        }

        // Item 4 shows only when item 2 holds 3, the Phono code, and the frame is active. Phono is
        // offered in setupControls only while the power slot is active.
        visibilityChanged |= findFrameById(4).getItem(4).setVisible(((ChoiceSetting) findFrameById(4).getItem(2)).getValue() == 3 && findFrameById(4).isActive());
        visibilityChanged |= findFrameById(5).getItem(4).setVisible(((ChoiceSetting) findFrameById(5).getItem(2)).getValue() == 3 && findFrameById(5).isActive());
        visibilityChanged |= this.powerValue.setVisible(matchesPowerState((byte) 1));

        // Mode value 4 shows all six request and counter items; any other value hides them.
        if (this.modeChoice.getValue() == 4) {
            visibilityChanged |= this.mainCounter.setVisible(true);
            visibilityChanged |= this.brightnessRequest.setVisible(true);
            visibilityChanged |= this.colorRequest.setVisible(true);
            visibilityChanged |= this.auxCounter.setVisible(true);
            visibilityChanged |= this.blindCommand.setVisible(true);
            visibilityChanged |= this.groupFunctions.setVisible(true);
        } else {
            visibilityChanged |= this.mainCounter.setVisible(false);
            visibilityChanged |= this.brightnessRequest.setVisible(false);
            visibilityChanged |= this.colorRequest.setVisible(false);
            visibilityChanged |= this.auxCounter.setVisible(false);
            visibilityChanged |= this.blindCommand.setVisible(false);
            visibilityChanged |= this.groupFunctions.setVisible(false);
        }

        visibilityChanged |= this.controllerControl.setVisible(matchesPowerState((byte) 2) || matchesPowerState((byte) 14));
        visibilityChanged |= this.errorCounter.setVisible(matchesPowerState((byte) 2) || matchesPowerState((byte) 14));

        return visibilityChanged;
    }

    /**
     * Sends the packet to the parser for the current protocol version. Returns Integer.MIN_VALUE
     * for fewer than 2 bytes or for a version above 261. key is passed on only for version 261.
     */
    private int parsePacket(int key, byte[] p) {
        int packetLen = p != null ? p.length : 0;
        if (packetLen < 2) {
            return Integer.MIN_VALUE;
        }
        // The value is discarded; the length check above guarantees that both bytes exist.
        Packet.bytesToUnsignedShort(p[0], p[1]);
        // The packet layout depends on the protocol version.
        if (this.protocolVersion <= 259) {
            return parseShortPacket(p);
        } else if (this.protocolVersion == 260) {
            return parseExtendedStatus(p);
        } else if (this.protocolVersion == 261) {
            return parseStatusBlock(key, p);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Keeps the low 7 bits: 197 (0xC5) becomes 69 (0x45).
     */
    private int maskLowBits(int value) {
        return value & 0x7f;
    }

    /**
     * Layout for protocol versions up to 259. It must be exactly 114 bytes: a 64-byte block at
     * bytes 3 to 66, then single fields from byte 67. It returns the same change bits as the
     * channel layout.
     */
    private int parseShortPacket(byte[] p) {
        int changed = 0;
        int packetLen = p != null ? p.length : 0;
        if (packetLen != 114) {
            return Integer.MIN_VALUE;
        }

        // Bytes 0 to 2 are not read. Assigning 1671 is harmless here because changed is still 0.
        if (applyBlock64(Arrays.copyOfRange(p, 3, 67))) {
            changed = 1671;
        }
        if (checkIndexBit(p[67])) {
            changed |= 1;
        }

        boolean volumeChanged = checkVolumeSetting(p[68]);
        if (volumeChanged) {
            changed |= 1;
        }

        boolean modeChanged = checkMode(p[69]);
        if (modeChanged) {
            changed |= 1;
        }

        boolean rangeChanged = checkRange(p[70]);
        if (rangeChanged) {
            changed |= 1;
        }

        boolean bypassChanged = checkBypass(p[71]);
        if (bypassChanged) {
            changed |= 1;
        }

        boolean levelChanged = checkLevel(p[72]);
        if (levelChanged) {
            changed |= 1;
        }

        // Byte 73 is skipped.
        changed |= recordErrorCode(p[74]);

        boolean synced2State = isStatusSet(p[75]);
        if (synced2State) {
            changed |= 1;
        }

        // This layout has only three 5-byte blocks, at 76, 81 and 86, where the channel layout has
        // six.
        boolean blockA = checkBlock((byte) 0, Arrays.copyOfRange(p, 76, 81));
        if (blockA) {
            changed |= 1;
        }

        boolean blockB = checkBlock((byte) 1, Arrays.copyOfRange(p, 81, 86));
        if (blockB) {
            changed |= 1;
        }

        boolean blockC = checkBlock((byte) 2, Arrays.copyOfRange(p, 86, 91));
        if (blockC) {
            changed |= 1;
        }

        // The byte at the higher offset is passed first, matching the channel layout.
        boolean eqChangedA = applyEqualizerBand((byte) 3, p[92], p[91]);
        if (eqChangedA) {
            changed |= 1;
        }

        boolean eqChangedB = applyEqualizerBand((byte) 4, p[94], p[93]);
        if (eqChangedB) {
            changed |= 1;
        }

        boolean flagsChanged = applyFlagArray(Arrays.copyOfRange(p, 95, 101));
        if (flagsChanged) {
            changed |= 3;
        }

        boolean sourceChanged = applySourceByte(p[101]);
        if (sourceChanged) {
            changed |= 5;
        }

        boolean speedChanged = applySpeedByte(p[102]);
        if (speedChanged) {
            changed |= 5;
        }

        boolean auxChanged = applyAuxByte(p[103]);
        if (auxChanged) {
            changed |= 5;
        }

        boolean tempChanged = applyTempByte(p[104]);
        if (tempChanged) {
            changed |= 5;
        }

        boolean micChanged = applyMicByte(0, p[105]);
        if (micChanged) {
            changed |= 13;
        }

        // Bytes 106 to 113. The copy ends at 114, which is the whole packet length.
        boolean changedNibbleFlags = applyNibbleFlags(0, Arrays.copyOfRange(p, 106, 114));
        if (changedNibbleFlags) {
            changed |= 13;
        }

        return changed;
    }
}
