package device2;

import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
import app.setting.FlagsSettingsItem;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import util.Bytes;

public class ContentStream implements DeviceEntity, ConfigListener, DeviceControls, Setting.ValueListener, app.state.Device2 {
    public String[] inputSources;
    public Random random;
    public int protocolVersion;
    public int inputIndex;
    public boolean inputFlag;
    public int lastStatus;
    public int statusResponse;
    public int primaryLevel;
    public int secondaryLevel;
    public float gainDb;
    public boolean gainBit15;
    public boolean gainBit14;
    public ChoiceSetting basicChoice1;
    public ChoiceSetting basicChoice2;
    public SeekBarSettingsItem basicSlider1;
    public ChoiceSetting basicChoice3;
    public SeekBarSettingsItem basicSlider2;
    public ChoiceSetting basicChoice5;
    public ChoiceSetting basicChoice6;
    public ChoiceSetting basicChoice7;
    public ChoiceSetting basicChoice8;
    public ChoiceSetting basicChoice4;
    public ChoiceSetting[] basicPair;
    public ChoiceSetting[] chainChoices;
    public ChoiceSetting filterChoice;
    public FlagsSettingsItem filterFlags;
    public ValueSettingsItem filterValue1;
    public SeekBarSettingsItem filterSlider3;
    public SeekBarSettingsItem filterSlider4;
    public ValueSettingsItem filterValue2;
    public ColorSetting filter0;
    public ColorSetting filter1;
    public ColorSetting filter2;
    public ColorSetting filter3;
    public ColorSetting filter4;
    public ColorSetting filter5;
    public ValueSettingsItem configHeader;
    public FlagsSettingsItem configFlags;
    public ValueSettingsItem configMode;
    public ValueSettingsItem config0;
    public ValueSettingsItem config1;
    public ValueSettingsItem config2;
    public ValueSettingsItem config3;
    public ValueSettingsItem config4;
    public ValueSettingsItem[] configSlots;
    public ValueSettingsItem advancedValue1;
    public ValueSettingsItem advancedValue2;
    public ChoiceSetting advancedChoice1;
    public ChoiceSetting advancedChoice2;
    public ChoiceSetting advancedChoice3;
    public ValueSettingsItem advancedValue3;
    public TextSettingsItem advancedText;
    public ChoiceSetting advancedChoice4;
    public ValueSettingsItem advancedValue4;
    public ValueSettingsItem advancedValue5;
    public ToggleSetting advancedToggle2;
    public ToggleSetting advancedToggle3;
    public ToggleSetting advancedToggle4;
    public ToggleSetting advancedToggle1;
    public FlagsSettingsItem footerFlags;

    // Groups every setting into the seven sections shown to the user.
    private Object[][] buildSections() {
        Object[] basic = new Object[12];
        basic[0] = basicChoice1;
        basic[1] = basicChoice2;
        basic[2] = basicSlider1;
        basic[3] = basicChoice3;
        basic[4] = basicSlider2;
        basic[5] = basicChoice4;
        basic[6] = basicChoice5;
        basic[7] = basicChoice6;
        basic[8] = basicChoice7;
        basic[9] = basicChoice8;
        // basicPair must hold at least two entries and chainChoices at least six.
        ChoiceSetting[] pair = basicPair;
        basic[10] = pair[0];
        basic[11] = pair[1];
        ChoiceSetting choice = filterChoice;
        FlagsSettingsItem flags = filterFlags;
        ValueSettingsItem value1 = filterValue1;
        SeekBarSettingsItem slider3 = filterSlider3;
        SeekBarSettingsItem slider4 = filterSlider4;
        ValueSettingsItem value2 = filterValue2;
        ColorSetting second = filter2;
        ColorSetting first = filter0;
        int version = this.protocolVersion;
        // filters 3 to 5 exist only from protocol 260 on
        ColorSetting third = version >= 260 ? filter3 : null;
        ColorSetting fourth = version >= 260 ? filter4 : null;
        ColorSetting fifth = version >= 260 ? filter5 : null;
        // Entries in a section may be null: filters 3 to 5 before protocol 260, and the second
        // footer entry always. Whoever reads the sections must allow for that.
        Object[][] sections = new Object[7][];
        sections[0] = basic;
        // Filters are listed as 2, 0, 3, 4, 5, then 1, not by index.
        sections[1] = new Object[]{choice, flags, value1, slider3, slider4, value2, second, first, third, fourth, fifth, filter1};
        // Channels 17 to 19 are listed right after channels 1 and 2, ahead of 3 to 16, so this
        // order sets the display order rather than the channel number.
        Object[] channels = {getChannel(1).getSettings(), getChannel(2).getSettings(), getChannel(17).getSettings(),
                getChannel(18).getSettings(), getChannel(19).getSettings(), getChannel(3).getSettings(),
                getChannel(4).getSettings(), getChannel(5).getSettings(), getChannel(6).getSettings(),
                getChannel(7).getSettings(), getChannel(8).getSettings(), getChannel(9).getSettings(),
                getChannel(10).getSettings(), getChannel(11).getSettings(), getChannel(12).getSettings(),
                getChannel(13).getSettings(), getChannel(14).getSettings(), getChannel(15).getSettings(),
                getChannel(16).getSettings()};
        Object[] chain = new Object[6];
        ChoiceSetting[] chained = chainChoices;
        chain[0] = chained[0];
        chain[1] = chained[1];
        chain[2] = chained[2];
        chain[3] = chained[3];
        chain[4] = chained[4];
        chain[5] = chained[5];
        Object[] config = new Object[8];
        config[0] = configHeader;
        config[1] = configFlags;
        config[2] = configMode;
        config[3] = config0;
        config[4] = config1;
        config[5] = config2;
        config[6] = config3;
        config[7] = config4;
        Object[] advanced = new Object[14];
        advanced[0] = advancedValue1;
        advanced[1] = advancedValue2;
        advanced[2] = advancedValue3;
        advanced[3] = advancedText;
        advanced[4] = advancedChoice1;
        advanced[5] = advancedChoice2;
        advanced[6] = advancedChoice3;
        advanced[7] = advancedChoice4;
        advanced[8] = advancedValue4;
        advanced[9] = advancedToggle1;
        advanced[10] = advancedValue5;
        advanced[11] = advancedToggle2;
        advanced[12] = advancedToggle3;
        advanced[13] = advancedToggle4;
        Object[] footer = {footerFlags, null};
        sections[2] = channels;
        sections[3] = chain;
        sections[4] = config;
        sections[5] = advanced;
        sections[6] = footer;
        return sections;
    }

    private boolean applyConfig(byte[] bs) {
        // Only the first five bytes are used; an empty array changes nothing apart from the slot
        // reset below.
        int length = bs.length;
        boolean changed = false;
        if (length > 0) {
            changed = config0.setValue(bs[0]);
        }
        if (length > 1) {
            changed |= config1.setValue(bs[1]);
        }
        if (length > 2) {
            changed |= config2.setValue(bs[2]);
        }
        if (length > 3) {
            changed |= config3.setValue(bs[3]);
        }
        if (length > 4) {
            changed |= config4.setValue(bs[4]);
        }
        // slots 2 and 3 are reset when they hold a value of the current mode's range
        for (int slot = 2; slot <= 3; slot++) {
            byte value = configSlots[slot].getValue();
            boolean reset;
            if (isExtendedMode()) {
                if (value < 11 || value > 13) {
                    continue;
                }
                reset = configSlots[slot].setValue((byte) -3);
            } else {
                if (value < 3 || value > 5) {
                    continue;
                }
                reset = configSlots[slot].setValue((byte) -3);
            }
            // The non-short-circuit OR makes sure both slots are checked and reset even once a
            // change is already recorded.
            changed = reset | changed;
        }
        return changed;
    }

    private boolean applyLevels(byte[] bs) {
        boolean changed = false;
        // bs must hold at least two bytes. Both level bytes are read as unsigned before
        // conversion.
        int firstRaw = Bytes.toUnsigned(bs[0]);
        int secondRaw = Bytes.toUnsigned(bs[1]);
        int first = toLevel(firstRaw);
        int second = toLevel(secondRaw);
        if (primaryLevel != first) {
            primaryLevel = first;
            changed = true;
        }
        if (secondaryLevel != second) {
            secondaryLevel = second;
            // Returns true when either level changed; both are always stored.
            return true;
        }
        return changed;
    }

    private boolean applyFilterSlider(byte index, int value, int max) {
        if (index != 3) {
            if (index != 4) {
                return false;
            }
            // A maximum below 1, such as the -1 passed from applyFilter, keeps the current range
            // and sets only the progress.
            if (max >= 1) {
                filterSlider4.setRange(1, max, max);
            }
            return filterSlider4.setProgress(value);
        }
        if (max >= 1) {
            filterSlider3.setRange(1, max, max);
        }
        return filterSlider3.setProgress(value);
    }

    private boolean applyBasicChoice7(byte value) {
        return basicChoice7.select(value);
    }

    // Values above 8192 are in steps of ten, with a small random spread added.
    private int decodeValue(int raw) {
        int value = raw & 0x3fff;
        // For example, raw 8200 gives (8200 - 8192) * 10 = 80 plus 0 to 7, so 80 to 87; 8192
        // itself is returned unchanged. The top two bits of raw are ignored.
        return value > 8192 ? (value - 8192) * 10 + random.nextInt(8) : value;
    }

    private boolean applyBasicChoice3(byte value) {
        return basicChoice3.select(value);
    }

    private boolean applyBasicChoice8(byte value) {
        return basicChoice8.select(value);
    }

    // The high bit is a flag, the low five bits select the input (0 to 22).
    private boolean applyInput(byte value) {
        boolean changed = false;
        boolean flag = (value & 0x80) != 0;
        byte index = (byte) (value & 0x1f);
        // The mask allows 0 to 31. Indexes 23 to 31 are ignored entirely, and the flag is then not
        // updated either.
        if (index >= 0 && index <= 22) {
            if (inputFlag != flag) {
                inputFlag = flag;
                changed = true;
            }
            if (inputIndex != index) {
                inputIndex = index;
                return true;
            }
        }
        return changed;
    }

    // Bits 15 and 14 are flags; the low ten bits are the gain in half dB steps offset by 100 dB.
    private boolean applyGain(int raw, boolean withFlags) {
        boolean changed;
        // Without flags, gainBit15 and gainBit14 keep their previous values and only the gain is
        // compared.
        if (withFlags) {
            boolean high = (0x8000 & raw) != 0;
            boolean highChanged = this.gainBit15 != high;
            this.gainBit15 = high;
            boolean low = (raw & 0x4000) != 0;
            changed = highChanged | gainBit14 != low;
            gainBit14 = low;
        } else {
            changed = false;
        }
        // For example, raw 200 gives 0 dB and raw 0 gives -100, clamped to -96. Anything above raw
        // 248 clamps to +24. Bits 10 to 13 are ignored.
        float gain = Math.min(24.0F, Math.max(-96.0F, (raw & 0x3ff) / 2.0F - 100.0F));
        boolean result = changed | gainDb != gain;
        gainDb = gain;
        return result;
    }

    private boolean applyBasicChoice6(byte value) {
        return basicChoice6.select(value);
    }

    private boolean applyFilter(byte index, byte[] bs) {
        // Each filter receives a copy of the whole block. Indexes other than 0 to 5 are ignored
        // and report no change.
        int length = bs.length;
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        if (index != 4) {
                            if (index != 5) {
                                return false;
                            }
                            return filter5.setBytes(Arrays.copyOfRange(bs, 0, length));
                        }
                        return filter4.setBytes(Arrays.copyOfRange(bs, 0, length));
                    }
                    return filter3.setBytes(Arrays.copyOfRange(bs, 0, length));
                }
                boolean changed = filter2.setBytes(Arrays.copyOfRange(bs, 0, length));
                if (length > 4) {
                    return applyFilterSlider(index, bs[4], -1) | changed;
                }
                return changed;
            }
            boolean changed = filter1.setBytes(Arrays.copyOfRange(bs, 0, length));
            if (length > 4) {
                return applyFilterSlider(index, bs[4], -1) | changed;
            }
            return changed;
        }
        boolean changed = filter0.setBytes(Arrays.copyOfRange(bs, 0, length));
        if (length > 4) {
            return applyFilterSlider(index, bs[4], -1) | changed;
        }
        return changed;
    }

    private boolean applyBasicChoice5(byte value) {
        return basicChoice5.select(value);
    }

    private int parseFrame(int source, byte[] bs) {
        // Integer.MIN_VALUE marks a rejected frame, for a short frame as well as for a protocol
        // version other than up to 259, 260 or 261.
        if ((bs != null ? bs.length : 0) < 2) {
            return Integer.MIN_VALUE;
        }
        Bytes.toInt(bs[0], bs[1]);
        int version = this.protocolVersion;
        if (version <= 259) {
            return parseLegacyFrame(bs);
        }
        if (version == 260) {
            return parseFrameV260(bs);
        }
        if (version == 261) {
            return parseFrameV261(source, bs);
        }
        return Integer.MIN_VALUE;
    }

    // Sets the given chain entry; the entries after it are disabled for 0,
    // otherwise enabled up to the first one whose value is 0.
    private boolean applyChain(Setting setting, byte value) {
        boolean found = false;
        // Entries before the chosen one are never changed. The result is false when the setting is
        // not in the chain.
        for (int i = 0; i <= 5; i++) {
            ChoiceSetting choice = chainChoices[i];
            if (choice != null) {
                if (choice.equals(setting)) {
                    setting.setBytes(new byte[]{value});
                    found = true;
                } else if (found) {
                    // A value of 0 disables every entry after the chosen one.
                    if (value == 0) {
                        choice.setEnabled(false);
                    } else {
                        choice.setEnabled(true);
                        // The entry with first value 0 is still enabled, but it ends the chain,
                        // and later entries keep their current state. getValues() must return at
                        // least one value.
                        if (choice.getValues()[0] == 0) {
                            return found;
                        }
                    }
                }
            }
        }
        return found;
    }

    private int parseLegacyFrame(byte[] bs) {
        // Legacy frames have a fixed 392-byte layout, with the channel area at bytes 12 to 331.
        if ((bs != null ? bs.length : 0) != 392) {
            return Integer.MIN_VALUE;
        }
        int header = applyHeader(Bytes.toInt(bs[0], bs[1])) ? 1 : 0;
        boolean configChanged = applyConfig(Arrays.copyOfRange(bs, 6, 11));
        // Every later change only ORs bits into the result, so a bit set here is never cleared
        // further down.
        int result = 1671;
        if (configChanged) {
            notifyChange(Notifier.Change.CONFIG);
            header = 1671;
        }
        // The channels are applied even after a config change. If they changed, the result is
        // 1671; otherwise it falls back to the header result, which a config change has already
        // raised to 1671.
        if (!applyLegacyChannels(Arrays.copyOfRange(bs, 12, 332))) {
            result = header;
        }
        if (applyFirstOption(bs[332])) {
            result |= 1;
        }
        if (applySecondOption(bs[333])) {
            result |= 1;
        }
        if (applyBasicChoice5(bs[334])) {
            result |= 1;
        }
        if (applyBasicChoice6(bs[335])) {
            result |= 1;
        }
        if (applyBasicChoice7(bs[336])) {
            result |= 1;
        }
        int options = applyBasicChoice8(bs[337]) ? result | 1 : result;
        // The status byte contributes its own bit mask, not a yes/no, so it is merged with OR.
        int flags = applyStatusByte(bs[339]) | options;
        if (applyOutputOption(bs[340])) {
            flags |= 1;
        }
        if (applyFilter((byte) 0, Arrays.copyOfRange(bs, 341, 346))) {
            flags |= 1;
        }
        if (applyFilter((byte) 1, Arrays.copyOfRange(bs, 346, 351))) {
            flags |= 1;
        }
        if (applyFilter((byte) 2, Arrays.copyOfRange(bs, 351, 356))) {
            flags |= 1;
        }
        // The range maximum comes one byte before the value. Both are signed bytes, so a maximum
        // byte of 0 or of 0x80 and up leaves the slider range unchanged.
        if (applyFilterSlider((byte) 3, bs[357], bs[356])) {
            flags |= 1;
        }
        if (applyFilterSlider((byte) 4, bs[359], bs[358])) {
            flags |= 1;
        }
        if (applyExtraBlock(Arrays.copyOfRange(bs, 360, 366))) {
            flags |= 3;
        }
        if (applyFirstStatus(bs[366])) {
            flags |= 5;
        }
        if (applySecondStatus(bs[367])) {
            flags |= 5;
        }
        if (applyThirdStatus(bs[368])) {
            flags |= 5;
        }
        if (applyFourthStatus(bs[369])) {
            flags |= 5;
        }
        if (applyStatusBlock(Arrays.copyOfRange(bs, 370, 383))) {
            flags |= 0x15;
        }
        if (applyTrailerFlag(0, bs[383])) {
            flags |= 0xd;
        }
        if (applyTrailer(0, Arrays.copyOfRange(bs, 384, 392))) {
            return flags | 0xd;
        }
        return flags;
    }

    private String formatDb(Float value) {
        if (value != null) {
            // Exact zero, including -0.0, is printed without a sign, where "%+.1f" would give
            // "+0.0 dB".
            if (value.floatValue() == 0.0F) {
                return "0.0 dB";
            }
            // -96 is the lower clamp used in applyGain, so the floor value prints as "-- dB".
            if (value <= -96.0F) {
                return "-- dB";
            }
            // For example, -6.5 gives "-6.5 dB" and 2 gives "+2.0 dB". Locale.US keeps the decimal
            // point independent of the device locale.
            return String.format(Locale.US, "%+.1f dB", value);
        }
        return null;
    }

    // Byte 12 gives the number of 20-byte channel blocks; all later fields shift by that size.
    private int parseFrameV260(byte[] bs) {
        int length;
        if (bs != null) {
            length = bs.length;
        } else {
            length = 0;
        }
        byte count;
        if (length > 12) {
            count = bs[12];
        } else {
            count = 0;
        }
        // For example, a count of 3 gives base 60: channel bytes 13 to 72, first option at byte
        // 73, and a total length of 149.
        int base = count * 20;
        // The frame must be exactly 89 bytes plus 20 per channel block; any other length is
        // rejected before any setting is touched. A frame of 12 bytes or fewer reads the count as
        // 0 and so needs 89 bytes, which it can't have.
        if (length != base + 89) {
            return Integer.MIN_VALUE;
        }
        int result = applyHeader(Bytes.toInt(bs[0], bs[1])) ? 1 : 0;
        if (applyConfig(Arrays.copyOfRange(bs, 6, 11))) {
            notifyChange(Notifier.Change.CONFIG);
            result = 1671;
        }
        if (applyChannels(count, Arrays.copyOfRange(bs, 13, base + 13))) {
            result = 1671;
        }
        if (applyFirstOption(bs[base + 13])) {
            result |= 1;
        }
        if (applySecondOption(bs[base + 15])) {
            result |= 1;
        }
        if (applyBasicChoice5(bs[base + 16])) {
            result |= 1;
        }
        if (applyBasicChoice6(bs[base + 17])) {
            result |= 1;
        }
        if (applyBasicChoice7(bs[base + 18])) {
            result |= 1;
        }
        int flags = (applyBasicChoice8(bs[base + 19]) ? result | 1 : result) | applyStatusByte(bs[base + 21]);
        if (applyOutputOption(bs[base + 22])) {
            flags |= 1;
        }
        if (applyFilter((byte) 0, Arrays.copyOfRange(bs, base + 23, base + 28))) {
            flags |= 1;
        }
        if (applyFilter((byte) 1, Arrays.copyOfRange(bs, base + 28, base + 33))) {
            flags |= 1;
        }
        if (applyFilter((byte) 2, Arrays.copyOfRange(bs, base + 33, base + 38))) {
            flags |= 1;
        }
        if (applyFilter((byte) 3, Arrays.copyOfRange(bs, base + 38, base + 43))) {
            flags |= 1;
        }
        if (applyFilter((byte) 4, Arrays.copyOfRange(bs, base + 43, base + 48))) {
            flags |= 1;
        }
        if (applyFilter((byte) 5, Arrays.copyOfRange(bs, base + 48, base + 53))) {
            flags |= 1;
        }
        // Same pairing as in the legacy layout: maximum at base+53, value at base+54.
        if (applyFilterSlider((byte) 3, bs[base + 54], bs[base + 53])) {
            flags |= 1;
        }
        if (applyFilterSlider((byte) 4, bs[base + 56], bs[base + 55])) {
            flags |= 1;
        }
        if (applyExtraBlock(Arrays.copyOfRange(bs, base + 57, base + 63))) {
            flags |= 3;
        }
        if (applyFirstStatus(bs[base + 63])) {
            flags |= 5;
        }
        if (applySecondStatus(bs[base + 64])) {
            flags |= 5;
        }
        if (applyThirdStatus(bs[base + 65])) {
            flags |= 5;
        }
        if (applyFourthStatus(bs[base + 66])) {
            flags |= 5;
        }
        if (applyStatusBlock(Arrays.copyOfRange(bs, base + 67, base + 80))) {
            flags |= 0x15;
        }
        if (applyTrailerFlag(0, bs[base + 80])) {
            flags |= 0xd;
        }
        if (applyTrailer(0, Arrays.copyOfRange(bs, base + 81, base + 89))) {
            return flags | 0xd;
        }
        return flags;
    }
}
