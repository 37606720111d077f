package device2;

import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.FlagsSettingsItem;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import app.state.Device2;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

/**
 * Device state decoded from status and record frames. Parse methods return a bit mask of changed
 * areas, 0 when nothing changed. Apply and check methods return true only when a stored value
 * changed.
 */
public class ContentStream
        implements
        DeviceSettings2, ExtendedDevice, Setting.ValueListener, RoutingSettings, Device2 {

    public static String PREFERENCE_KEY;
    public static String DEFAULT_NAME;

    public DataListener listener;

    public Date
            lastUpdateTime,
            lastCheckTime;
    public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;
    public Device2.CheckState connectionState2;
    /**
     * This also sets connectionState2, so both start IDLE.
     */
    public Device2.CheckState currentState = connectionState2 = Device2.CheckState.IDLE;
    public Device2.MediaState
            lastResponse,
            pendingResponse,
            connectionState,
            lastResponseKind;
    public long connectedSince;

    public int protocolVersion;
    public boolean flagS;
    public int bandCount;
    public int channelFour;
    public boolean flagT0;
    public boolean dirty;
    public boolean dimmed;
    public boolean flagJ;
    public boolean connected2;
    public ElementGroup activeSegment;

    public ValueSettingsItem channelH;
    public TextSettingsItem channelI;
    public ChoiceSetting[] channelControls;
    public ChoiceSetting channelF0;
    public FlagsSettingsItem brightnessRequest;
    public FlagsSettingsItem colorRequest;
    public FlagsSettingsItem counterJ;
    public FlagsSettingsItem counterM;
    public ToggleSetting displayPowerControl;
    public ChoiceSetting[] channelFArray;

    public int displayIndex;
    public String[] inputNames;
    public ChoiceSetting channelD0;
    public ChoiceSetting bypassControl;

    public SeekBarSettingsItem balanceControl2;

    public int channelOne;
    public int channelTwo;

    public int defaultMode;
    public ChoiceSetting balanceControl;

    public int channelSetting;
    public ChoiceSetting channelT;
    public ChoiceSetting channelD;
    public ChoiceSetting modeChoice;

    public String[] dspTexts;

    public static boolean accessIsPowerSlotActive(ContentStream stream) {
        return stream.isPowerSlotActive();
    }

    public static boolean accessMatchesDisplayState(ContentStream stream, byte flag) {
        return stream.matchesDisplayState(flag);
    }

    public static boolean accessMatchesPowerState(ContentStream stream, byte flag) {
        return stream.matchesPowerState(flag);
    }

    private boolean applyByteFlags(int index, byte value) {
        ContentStream.ElementGroup group = findFrameById(index);
        boolean result = false;
        if (group != null) {
            // value > 1 sets the group and value > 0 refreshes it as positive. 0 clears both,
            // while 1 sets only the refresh.
            boolean changed = group.setValue(value > 1);
            boolean positive;
            if (value > 0) {
                positive = true;
            } else {
                positive = false;
            }

            changed |= group.refresh(positive);
            // Only value 1 skips the choice item. 0 and values of 2 and up are passed to it.
            if (value != 1) {
                ChoiceSetting item = (ChoiceSetting) group.getItem(2);
                if (item != null) {
                    result = item.selectValue(value) | changed;
                    return result;
                }
            }

            result = changed;
        }

        return result;
    }

    private boolean writeSegmentAndCheck(int index, byte[] data) {
        ContentStream.ElementGroup group = findFrameById(index);
        if (group != null) {
            String before = describeFrame(group);
            Setting item = group.getItem(0);
            if (item != null) {
                item.updateFrom(data);
            }

            String after = describeFrame(group);
            // A change is detected by comparing the description text. A null description before
            // the write never counts as a change.
            if (before != null && !before.equals(after)) {
                return true;
            }
        }

        return false;
    }

    // records of 7 bytes: id, flags, level, setting, mode
    private boolean applyRecords7(int count, byte[] data) {
        int len = 7;
        if (data.length < count * len)
            return false;
        boolean changed = false;

        for (int arrIndex = 0; arrIndex < count * len; arrIndex += len) {
            byte id = data[arrIndex];
            if (id < 1 || id > 19)
                continue;
            changed |= applyByteFlags(id, data[arrIndex + 1]);
            changed |= checkSlotLevel(id, data[arrIndex + 2]);
            changed |= checkSlotSetting(id, data[arrIndex + 3]);
            changed |= checkSlotMode(id, data[arrIndex + 4]);
        }
        return changed;
    }

    private int parseStatus(int status, byte[] data) {
        int dataLength = data != null ? data.length : 0;
        int type = 0;

        // This runs even when data is null, so the J flag from status is always applied. The
        // fields below are read only when the frame is long enough, so short frames update only a
        // prefix.
        if (checkJ(1, status)) {
            type |= 13;
        }
        // applyNibbleFlags reads only the first two of these five bytes.
        if (dataLength > 0 && applyNibbleFlags(1, Arrays.copyOfRange(data, 0, 5)))
            type |= 13;

        if (dataLength >= 7 && updateGainAndFlags(Packet.bytesToUnsignedShort(data[5], data[6]), true))
            type |= 0x104;

        if (dataLength > 7 && updateFlagS(data[7]))
            type |= 0x205;

        if (dataLength > 8 && updateFlagT(data[8]))
            type |= 0x805;

        if (dataLength > 9) {
            boolean b = isSecondaryActive();
            if (applyModeBits(data[9])) {
                type |= 0x407;
                // The secondary state is sampled before applyModeBits because that call can
                // replace activeSegment. 0x280 is added only when the result flips.
                if (b != isSecondaryActive())
                    type |= 0x280;
            }
        }

        if (dataLength > 10 && setSourceState(data[10]))
            type |= 4;

        if (dataLength > 11 && updateVersion(data[11]))
            type |= 4;

        if (dataLength > 12 && setSelectedSlot(Packet.unsignedByte(data[12])))
            type |= 4;

        if (dataLength > 13 && setInputIndex(Packet.unsignedByte(data[13])))
            type |= 4;

        if (dataLength > 14 && checkDisplaySetting((byte) 3, data[14]))
            type |= 5;

        if (dataLength > 15 && checkDFlag(data[15]))
            type |= 1;

        // This must run after the mode bits at offset 9, since those pick the segment this byte
        // applies to.
        if (activeSegment != null && dataLength > 16 && checkSlotMode((byte) activeSegment.getOrder(), data[16]))
            type |= 1;

        // Bytes 17 to 22 are exactly the six bytes applyValues reads.
        if (dataLength >= 23 && applyValues(Arrays.copyOfRange(data, 17, 23)))
            type |= 4;

        if (dataLength >= 25 && updateLevels(Arrays.copyOfRange(data, 23, 25)))
            type |= 4;

        if (dataLength > 25 && checkWidth(data[25]))
            type |= 5;

        return type;
    }

    private int parseFrame48(int command, byte[] data) {
        int type = 0;
        // Any length other than 48 returns Integer.MIN_VALUE, which callers can tell apart from 0,
        // a valid frame with no changes.
        if ((data != null ? data.length : 0) != 48) {
            return Integer.MIN_VALUE;
        }

        // Offsets are 0 balance, 1 D0, 2 J flag, 3..10 nibble block, 11 H, 12 F0, 13..25 name and
        // 26 bypass. This is the order encodeFrame writes them in, and bytes 27..47 are not read.
        if (checkE(data[0]))
            type |= 5;

        if (checkD(data[1]))
            type |= 7;

        if (checkJ(command, data[2]))
            type |= 0xd;

        if (applyNibbleFlags(command, Arrays.copyOfRange(data, 3, 11)))
            type |= 0xd;

        if (checkH(data[11]))
            type |= 5;

        if (checkF(data[12]))
            type |= 5;

        if (checkNameString(Arrays.copyOfRange(data, 13, 26)))
            type |= 0x15;

        if (checkG(data[26]))
            type |= 5;

        return type;
    }

    private boolean applyNibbleFlags(int index, byte[] data) {
        boolean b = false;
        int dataLength = data != null ? data.length : 0;

        if (dataLength > 0) {
            b = brightnessRequest.applyPackedFlags(index, (byte) (data[0] >> 4));
            b |= colorRequest.applyPackedFlags(index, (byte) (data[0] & 0x0F));
        }

        // Only the high nibble of the second byte is used.
        if (dataLength > 1)
            b |= counterM.applyPackedFlags(index, (byte) (data[1] >> 4));

        return b;
    }

    private boolean checkIndexBit(int index) {
        return balanceControl2.setValue(index);
    }

    private boolean checkJ(int index, int value) {
        // Only bit 6 (0x40) is read, the same bit encodeFrame writes back.
        boolean b = (value & 0x40) != 0;
        return counterJ.applyValue(index, (byte) 0, b);
    }

    // low 6 bits select the segment, bit 6 and bit 7 are flags
    private boolean applyModeBits(int value) {
        ElementGroup frame = findFrameById((byte) (value & 63));
        // An id with no segment leaves activeSegment null, but that alone is not reported as a
        // change.
        boolean changed = frame != null && activeSegment != frame;
        boolean tFlag = (value & 64) != 0;
        changed |= flagT0 != tFlag;

        activeSegment = frame;
        flagT0 = tFlag;

        boolean dFlag = (value & 128) != 0;
        changed |= dirty != dFlag;

        dirty = dFlag;

        return changed;
    }

    private boolean applyValues(byte[] data) {
        int a = Packet.bytesToUnsignedShort(data[0], data[1]);
        int b = Packet.bytesToUnsignedShort(data[2], data[3]);
        int c = Packet.unsignedByte(data[4]);
        int d = Packet.unsignedByte(data[5]);

        // Both 16-bit fields are compared after decodeFrequency, so only a change in the decoded
        // value counts.
        a = decodeFrequency(a);
        b = decodeFrequency(b);

        // Every field is stored even when the result is false.
        boolean changed = (channelOne != a);
        channelOne = a;

        changed |= (channelTwo != b);
        channelTwo = b;

        changed |= (bandCount != c);
        bandCount = c;

        changed |= (channelFour != d);
        channelFour = d;

        return changed;
    }

    private boolean isSecondaryActive() {
        if (activeSegment == null || !activeSegment.isActive())
            return false;

        ChoiceSetting item = (ChoiceSetting) activeSegment.getItem(2);
        if (item == null)
            return false;

        // This is true only for an active segment whose third item holds 2 or 3, and only while
        // connected2 is false.
        return (item.getValue() == 2 || item.getValue() == 3) && !connected2;
    }

    private boolean updateMode(int mode) {
        if (defaultMode != mode) {
            defaultMode = mode;
            return true;
        }
        return false;
    }

    private boolean checkF(byte value) {
        boolean b = channelF0.selectValue(value);
        return b;
    }

    private boolean checkH(byte value) {
        boolean b = channelH.setValue(value);
        return b;
    }

    // zero-terminated ASCII name, "I1" when empty
    private boolean checkNameString(byte[] data) {
        String path = "I1";
        if (data != null && data.length > 0) {
            int i;
            for (i = 0; i < data.length; ++i) {
                if (data[i] == 0){
                    break;
                }
            }
            path = new String(data, 0, i, Charset.forName("US-ASCII"));
            if (path != null && path.length() <= 0) {
                path = "I1";
            }
        }
        boolean b = channelI.setText(path);
        return b;
    }

    private boolean checkG(byte value) {
        boolean b = bypassControl.selectValue(value);
        return b;
    }

    private boolean checkD(byte value) {
        boolean b = channelD0.selectValue(value);
        return b;
    }

    private void resetState(boolean resetLastOnInit) {

        firmwareState = FirmwareState.FW_SM_IDLE;
        currentState = connectionState2 = CheckState.IDLE;

        lastUpdateTime = new Date();
        // lastUpdateTime always restarts, but lastCheckTime restarts only when the caller asks.
        if (resetLastOnInit)
            lastCheckTime = new Date();

        lastResponse = pendingResponse = connectionState = lastResponseKind = MediaState.NO_RESPONSE;
        connectedSince = 0;
    }

    private boolean applyFlagArray(byte[] data) {
        boolean changed = false;

        // The loop goes from index 5 down to 0, so data needs at least six bytes.
        for (byte i = 5; i >= 0; i--)
            changed |= applyIndexedFlag(i, data[i]);

        return changed;
    }

    private boolean applyIndexedFlag(byte index, byte value) {
        if (index < 0 || index > 5)
            return false;

        // A change is found by comparing the value before and after applyToGroup.
        int old = channelFArray[index].getValue();
        applyToGroup(channelFArray[index], value);

        return old != channelFArray[index].getValue();
    }

    private int parseIfSmall(int command, byte[] data) {
        // 48-byte frames are parsed only up to protocol version 261. Newer versions return 0.
        return protocolVersion <= 261 ? parseFrame48(command, data) : 0;
    }

    private void sendTemperature(float temp) {

        byte[] buffer;

        // Values at or below -96 send 0. Above that the byte is (temp + 100) * 2, capped at 248.
        // For example, 21.5 gives 243, and 24 or more gives 248 (0xF8).
        int val = (temp <= -96.0F) ? 0 :
                (temp >= 24.0F) ? (byte) -8 :
                        (byte) (int) Math.min(248.0F,
                                Math.max(1.0F,
                                        (temp + 100.0F) * 2.0F));

        buffer = new byte[] { (byte) val };

        notifyListener(19, buffer);
    }

    private void sendThreshold(int level) {

        byte[] buffer;
        if (level > 255)
            level = 0xFF;
        // Level is capped at 255. Zero or a negative level sends the 3-byte header only, without a
        // level byte.
        if (level <= 0)
            buffer = new byte[] { (byte) 0xFF, (byte) 0, (byte) 2 };
        else
            buffer = new byte[] { (byte) 0xFF, (byte) 0, (byte) 2, (byte) level };

        notifyListener(16, buffer);
    }

    private void notifyListener(int id, byte[] value) {
        // Without a listener the data is dropped.
        if (null != listener)
            listener.onData(2, this, id, value);
    }

    private boolean applyEFlag(byte index, byte value) {
        // Only indices 0 and 1 have controls.
        if (index < 0 || index > 1)
            return false;

        return channelControls[index].selectValue(value);
    }

    private boolean setCountIfChanged(int i) {
        boolean changed = protocolVersion != i;
        // protocolVersion also gates parseIfSmall and buildFrame.
        protocolVersion = i;
        return changed;
    }

    private boolean updateFlagT(byte value) {

        // Only a move into or out of choice value 1 counts as a change. Other switches are applied
        // without being reported. Bit 6 drives dimmed.
        int old = channelT.getValue() == 1 ? 1 : 0;
        channelT.selectValue((byte) (value & 15));

        boolean changed = old != (channelT.getValue() == 1 ? 1 : 0);

        boolean dimmedNew = (value & 0x40) != 0;
        changed |= dimmed != dimmedNew;
        dimmed = dimmedNew;
        return changed;
    }

    private boolean checkDFlag(byte value) {

        boolean b = channelD.selectValue(value);
        return b;
    }

    private boolean updateFlagS(byte value) {

        // This follows the same rule as updateFlagT: only entering or leaving value 1 counts, and
        // bit 6 drives flagS.
        int old = (modeChoice.getValue() == 1) ? 1 : 0;
        modeChoice.selectValue((byte) (value & 0xF));

        boolean changed = old != (modeChoice.getValue() == 1 ? 1 : 0);

        boolean flagSNew = (value & 0x40) != 0;
        changed |= flagS != flagSNew;
        flagS = flagSNew;
        return changed;
    }

    private boolean checkE(byte value) {

        boolean b = balanceControl.selectValue(value);
        return b;
    }

    private boolean isStatusSet(byte status) {
        return displayPowerControl.selectValue(status);
    }

    // records of 20 bytes: id, flags, level, setting, mode, 2 unused, 13 bytes of segment data
    private boolean applyRecords20(int count, byte[] data) {
        int len = 20;
        // A short buffer returns false before any record or the clearing pass is applied.
        if (data.length < count * len)
            return false;
        boolean changed = false;
        int f = 2;
        int[] checks = new int[len];

        for (int arrIndex = 0; arrIndex < count * len; arrIndex += len) {
            int id = data[arrIndex] & 0xFF;
            if (id < 1 || id > 19)
                continue;
            changed |= applyByteFlags(id, data[arrIndex + 1]);
            changed |= checkSlotLevel(id, data[arrIndex + f]);
            ++f;
            changed |= checkSlotSetting(id, data[arrIndex + f]);
            ++f;
            changed |= checkSlotMode(id, data[arrIndex + f]);
            f = 2;
            // 5 + len - 18 is offset 7, so each record hands bytes 7 to 19, thirteen bytes, to the
            // segment. Record k starts at 20*k.
            changed |= writeSegmentAndCheck(id, Arrays.copyOfRange(data, arrIndex + 5 + len - 18, arrIndex + len));
            // checks has 20 slots, so ids 1 to 19 always fit.
            checks[id] = 1;
        }

        // ids missing from the frame are cleared
        for (byte idx1 = 0; idx1 < len; idx1++)
            if (checks[idx1] == 0)
                changed |= applyByteFlags(idx1, (byte) 0);
        return changed;
    }

    private boolean applyBlock320(byte[] data) {
        int len = 20;
        // These are sixteen fixed records of 20 bytes. The id is the position 1..16 rather than a
        // byte in the data, and absent ids are not cleared.
        if (data.length < 16 * len)
            return false;
        int arrIndex = 0;
        boolean changed = false;
        byte index = 1;

        while (index <= 16) {
            changed |= applyByteFlags(index, data[arrIndex++]);
            changed |= checkSlotLevel(index, data[arrIndex++]);
            changed |= checkSlotSetting(index, data[arrIndex++]);
            changed |= checkSlotMode(index, data[arrIndex++]);
            // After the four header reads arrIndex is base+4, so this copies base+7 up to base+20,
            // the same 13 segment bytes as applyRecords20. The step below then moves arrIndex by
            // 16 to the next record at base+20.
            changed |= writeSegmentAndCheck(index, Arrays.copyOfRange(data, arrIndex + 3, arrIndex + len - 4));
            arrIndex += 3 + len - 7;
            index++;
        }
        return changed;
    }

    private boolean applyBlock64(byte[] data) {
        int len = 16;
        // These are sixteen 4-byte records for ids 1..16, without segment data.
        if (data.length < len * 4)
            return false;
        int arrIndex = 0;
        boolean changed = false;
        byte index = 1;

        while (index <= len) {
            changed |= applyByteFlags(index, data[arrIndex++]);
            changed |= checkSlotLevel(index, data[arrIndex++]);
            changed |= checkSlotSetting(index, data[arrIndex++]);
            changed |= checkSlotMode(index, data[arrIndex++]);
            index++;
        }
        return changed;
    }

    private byte[] buildFrame(int command, int mode, byte[] data) {
        // This uses the same version gate: above 261 no frame is built and null is returned.
        return protocolVersion <= 261 ? encodeFrame(command, mode, data) : null;
    }

    // index2 selects the field that is taken from data instead of the current settings
    private byte[] encodeFrame(int index, int index2, byte[] data) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            os.write(index2 == 0 ? data : balanceControl.getValues());

            os.write(index2 == 1 ? data : channelD0.getValues());

            // When index2 is the code built from bytes 2 and 1, data[1] supplies the J flag
            // instead of counterJ.
            boolean valueJ =
                index2 == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? (data[1] != 0) :
                    counterJ.getFlag(index);

            os.write(valueJ ? 64 : 0);

            // For the codes built from 3 and 0..2, data[0] gives the nibble and data[1] sets its
            // 0x8 bit.
            byte nibble0 = index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 0) ? data[0] : brightnessRequest.getSelectedByte();
            if (index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 0) ? data[1] != 0 : brightnessRequest.getFlag(index))
                nibble0 |= 8;

            byte nibble1 = index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 1) ? data[0] : colorRequest.getSelectedByte();
            if (index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 1) ? data[1] != 0 : colorRequest.getFlag(index))
                nibble1 |= 8;

            byte nibble2 = index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 2) ? data[0] : counterM.getSelectedByte();
            if (index2 == Packet.bytesToUnsignedShort((byte) 3, (byte) 2) ? data[1] != 0 : counterM.getFlag(index))
                nibble2 |= 8;
            // nibble0 goes in the high half and nibble1 in the low half. The second byte holds
            // nibble2 high with a zero low half. write keeps only the low 8 bits.
            os.write(nibble0 << 4 | nibble1);
            os.write(nibble2 << 4);

            // Six zero bytes fill out the 8-byte block that parseFrame48 reads at offsets 3..10.
            for (int i = 0; i < 6; i++)
                os.write(0x00);

            os.write(index2 == 4 ? data : channelH.getValues());

            os.write(index2 == 5 ? data : channelF0.getValues());

            // 13-byte name, always zero-terminated
            byte[] name = index2 == 6 ? data :
                    channelI.getValues() ;
            if (name == null)
                name = "I1".getBytes();
            // copyOf pads with zeros or cuts to 13 bytes, and the last byte is forced to 0, so at
            // most 12 name characters are sent.
            name = Arrays.copyOf(name, 13);
            name[12] = 0;

            os.write(name);

            os.write(index2 == 7 ? data : bypassControl.getValues());

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns what was
            // written. After an IOException it returns the bytes written so far.
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return os.toByteArray();

    }


}
