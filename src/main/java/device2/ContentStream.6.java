package device2;
import android.util.Log;
import android.util.Pair;
import device.Device2;
import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.text.Version;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Holds one device's state as reported by its packets; parseMessage updates the fields from each
 * packet and reports what changed as a bit set.
 */
@SuppressWarnings("unused")
public class ContentStream implements DeviceEntity, ConfigListener, DeviceControls, Setting.ValueListener, Device2 {

    public static final String TAG;

    public static String DEFAULT_NAME;

    public int totalSize;
    public String albumName;
    public int boundary;
    public int index;
    public String requestId;
    public int channelCount;
    public String label;
    public String mediaLabel;
    public String mediaDetail;
    public Version limitMin;
    public Version limitMax;
    public List entries;
    public int transferSize;
    public MediaState lastResponse;
    public MediaState pendingResponse;
    public long endTimeMillis;
    public MediaState connectionState;
    public MediaState mediaState;
    public MediaState lastResponseKind;
    public String[] filePaths;
    public int protocolVersion;
    public int sessionId;
    public int attempts;
    public int capabilityFlags;
    public Date lastUpdate;
    public int mode;
    public int bootCount;
    public SeekBarSettingsItem levelItem;
    public ChoiceSetting balanceControl;

    /**
     * Returns null for a null packet, a stale status packet, type 48, an unknown type, or a
     * non-status packet before the device is ready; otherwise returns the result bits paired with
     * a timeout that is -1 unless set.
     */
    @Override
    public Pair parseMessage(Packet packet, int requestEvent)
    {
        if (packet == null) return null;
        int packetType = packet.getCmd();
        byte[] data = packet.getPayload();
        int dataSize = data != null ? data.length : 0;
        // Missing bytes read as 0, which is also a valid value, so each case below still checks
        // dataSize before using them.
        byte b0 = dataSize > 0 ? data[0] : 0;
        byte b1 = dataSize > 1 ? data[1] : 0;
        byte b2 = dataSize > 2 ? data[2] : 0;
        byte b3 = dataSize > 3 ? data[3] : 0;
        boolean override = packetType == 0;
        if (!override) {
            // Non-status packets are dropped until the device is active and capability bit 0 is
            // set; a status packet skips this and turns a MIN_VALUE flag word into 0 first.
            if (!isActive() || ((capabilityFlags&1) == 0)) return null;
        } else if (capabilityFlags == Integer.MIN_VALUE) capabilityFlags = 0;

        boolean responseFlag = requestEvent == 1;
        int resultFlags = 0;
        int timeout = -1;

        if (override) {
            // ignore status packets older than the current session
            if (sessionId != -1 && ((packet.getTarget() - sessionId) & 0xFF) > 127) return null;

            // Because the check above works modulo 256, a target of 2 after session 250 counts as
            // newer ((2 - 250) & 0xFF = 8), while 249 gives 255 and is dropped; a sessionId of -1
            // accepts any target.
            sessionId = packet.getTarget(); //set new session ID

            boolean isSet = setAddress(packet.getAddress()); //set address

            resultFlags |= isSet ? 1 : 0;

            // The sequence number is cut to its low byte before selection.
            balanceControl.selectValue((byte)packet.getSequence());

            // -1 stands for a payload shorter than two bytes; controls are rebuilt only when this
            // count changes.
            int st = dataSize >= 2 ? Packet.bytesToUnsignedShort(data[0], data[1]) : -1;
            boolean stateChanged = setCountIfChanged(st);

            if (stateChanged) setupControls(DeviceConfig.ConfigMode.STATUS);

            // Versions 256 and 257 skip the status body, 259 uses parseStatus, 258, 260, 261 and
            // anything below 256 use parseStatusFlags, and above 261 bit 0 is cleared so later
            // non-status packets are dropped.
            if (protocolVersion != 256 && protocolVersion != 257) {
                if (protocolVersion == 259) {
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    if (dataSize > 2) {
                        // The status body starts after the two count bytes; capability bit 0 is
                        // set only when such a body exists.
                        byte[] d = Arrays.copyOfRange(data, 2, dataSize);
                        final int resp = parseStatus(packet.getFlags(), d);
                        resultFlags |= resp;
                        capabilityFlags |= 1;
                    }
                } else if (protocolVersion <= 261) {
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    if (dataSize > 2) {
                        byte[] d = Arrays.copyOfRange(data, 2, dataSize);
                        final int flags = parseStatusFlags(packet.getFlags(), d);
                        resultFlags |= flags;
                        capabilityFlags |= 1;
                    }
                } else {
                    capabilityFlags &= (~1);
                }
            }

            // attempts steps 0, 1, 2: a status packet moves it from 0 to 1, and the first extended
            // status (type 3) moves it from 1 to 2.
            if (attempts == 0) {
                //reset comm on refresh
                lastUpdate = null;
                attempts = 1;

                if ((capabilityFlags&1) != 0) {
                    // Plain assignment drops the bits gathered above; 96 is 64 | 32, and bit 64 is
                    // added only when status parsing set capability bit 0.
                    resultFlags = 96;
                } else resultFlags = 32;
                // This is the only path that sets a timeout; every other result carries -1.
                timeout = 500;
            } else if (attempts == 1) {
                if ((capabilityFlags&1) != 0) {
                    resultFlags = 64;
                }
            }
        } else {
            switch (packetType) {
                case 2: {
                    if (responseFlag) break;
                    // A patch other than 32 marks capability bit 1; in most cases below it also
                    // skips the payload.
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    int value = parseShortStatus(packet.getPatch(), data);
                    if (value == Integer.MIN_VALUE) {
                        Log.i(TAG, Arrays.toString(data));
                        break;
                    }
                    resultFlags = value;
                } break;
                case 3: {
                    if (responseFlag) break;
                    if (packet.getPatch() > 32) capabilityFlags |= 2;
                    int value = parseExtendedStatus(packet.getPatch(), data);
                    if (value == Integer.MIN_VALUE) {
                        Log.i(TAG, Arrays.toString(data));
                        break;
                    }
                    // 0x23 is 32 | 2 | 1, so this packet moves attempts from 1 to 2 and always
                    // passes the widget refresh check at the end.
                    if (attempts == 1) {
                        attempts = 2;
                        resultFlags = value | 0x23;
                    } else resultFlags = value;
                } break;
                case 17: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // Byte 0 must be 1 or 2, and 1 is ignored when the packet answers a request.
                    if (dataSize > 0 && (b0 != 1 || !responseFlag) && (b0 == 2 || b0 == 1) && clearState()) {
                        resultFlags = 32;
                    }
                } break;
                case 18: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyPhase(b0)) {
                        resultFlags = 517;
                    }
                } break;
                case 19: {
                    if (responseFlag) break;
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    Integer value;
                    // Two bytes are read as an unsigned short and a single byte as unsigned; an
                    // empty payload changes nothing.
                    if (dataSize > 1) {
                        value = Packet.bytesToUnsignedShort(b0, b1);
                    } else if (dataSize > 0) {
                        value = Packet.byteToUnsigned(b0);
                    } else {
                        value = null;
                    }
                    if (value != null && setVolume(value, false)) {
                        resultFlags = 260;
                    }
                } break;
                case 21: {
                    if (!responseFlag) {
                        if (packet.getPatch() != 32) capabilityFlags |= 2;
                        else if (dataSize > 0) {
                            // The secondary state is sampled before the change so that bit 128
                            // (1159 versus 1031) reports whether it flipped.
                            boolean activeSpeaker = isSecondaryActive();
                            boolean res = applyModeBits(b0);
                            if (res) {
                                resultFlags = activeSpeaker != isSecondaryActive() ? 1159 : 1031;
                            }
                        }
                    }
                } break;
                case 23: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyActiveSpeaker(b0)) {
                        resultFlags = 2053;
                    }
                } break;
                case 24: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && applyGroupLevel(b0, b1)) {
                        resultFlags = 1;
                    }
                } break;
                case 25: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    boolean dz = dataSize > 1;
                    // Byte 0 selects the check, 3 for volume and 4 for balance; any other value
                    // leaves the result at 0.
                    if (dz && (b0 != 3 ? b0 == 4 && checkBalanceSetting(b1) : checkVolumeSetting(b1))) {
                        resultFlags = 1;
                    }
                } break;
                case 26: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && checkSlotSetting(b0, b1)) {
                        resultFlags = 5;
                    }
                } break;
                case 28: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1) {
                        boolean activeSpeaker = isSecondaryActive();
                        boolean res = applyByteFlags(b0, b1);
                        if (res) {
                            resultFlags = activeSpeaker != isSecondaryActive() ? 1159 : 1031;
                        }
                    }
                    // A third byte is checked as a slot level against byte 0 and only adds bit 0,
                    // keeping any flags set by applyByteFlags.
                    if (dataSize > 2) {
                        boolean b = checkSlotLevel(b0, b2);
                        if (b) resultFlags |= 1;
                    }
                } break;
                case 29: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && checkSlotLevel(b0, b1)) {
                        resultFlags = 1;
                    }
                } break;
                case 30: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyGroupMode(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 31: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyInputSelect(b0)) {
                        resultFlags = 5;
                    }
                } break;
                case 43: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applySpeakerMode(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 44: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applySpeakerSize(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 45: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyDistance(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 46: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyTrim(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 48: {
                    if (packet.getPatch() != 32) capabilityFlags |= 2;
                    // Unlike the other cases this returns null, so the caller gets no pair
                    // whatever the patch.
                    return null;
                }
                case 49: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && applyChannelLevel(b0, b1)) {
                        resultFlags = 5;
                    }
                } break;
                case 60: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // 77 reads and 93 writes an amplifier register
                    if (dataSize > 0 && b0 == 1 && dataSize > 2
                            && (b1 == 77 ? applyAmpRegister((byte) 0, data[2]) : b1 == 93 && applyAmpRegister((byte) 1, data[2]))) {
                        resultFlags = 1;
                    }
                } break;
                case 64: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0) {
                        resultFlags = decodeStatus(b0);
                    }
                } break;
                case 65: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0 && applyEqualizerEnable(b0)) {
                        resultFlags = 1;
                    }
                } break;
                case 66: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0) {
                        // A missing second byte defaults to 10.
                        boolean b = applyEqualizer(b0, dataSize > 1 ? b1 : 10, -1);
                        if (b) resultFlags = 1;
                    }
                } break;
                case 67: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1) {
                        byte[] dc = Arrays.copyOfRange(data, 1, dataSize);
                        boolean b = applyEqualizerBand(b0, dc);
                        if (b) resultFlags = 1;
                    }
                } break;
                case 70: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && applyBandData(b0, Arrays.copyOfRange(data, 1, dataSize))) {
                        resultFlags = 1029;
                    }
                } break;
                case 80: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0) {
                        resultFlags = parseSavePeq(0, Arrays.copyOfRange(data, 0, dataSize));
                    }
                } break;
                case 88: {
                    if (responseFlag) break;
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 0) {
                        // Stands in for a version string that is empty in the payload.
                        String fallback = "0";
                        switch (b0) {
                            case 0: {
                                lastResponse = MediaState.NO_RESPONSE;
                                endTimeMillis = 0;
                                limitMin = null;
                                limitMax = null;
                                entries = null;
                                // Payload after the sub-command byte; the fields keep the reset
                                // values above unless more than five bytes follow.
                                int s = dataSize - 1;
                                if (s > 5) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    switch (buffer.get()) {
                                        case 0:
                                            lastResponse = MediaState.NOT_READY;
                                            break;
                                        case 1:
                                            lastResponse = MediaState.OK;
                                            break;
                                        case 2:
                                            lastResponse = MediaState.NO_MEDIA;
                                            break;
                                        default:
                                            lastResponse = MediaState.ERROR;
                                    }
                                    // Addition binds tighter than the shift, so this is (byte + 1)
                                    // << 4 with a signed byte: 3 gives 64, 0 gives 16, and 0xFF
                                    // (read as -1) gives 0.
                                    endTimeMillis = buffer.get() + 1 << 4;
                                    StringBuilder ss = new StringBuilder();
                                    // Strings are NUL-terminated, one byte per char; a string that
                                    // runs to the end of the buffer without a NUL is taken whole.
                                    while (buffer.hasRemaining()) {
                                        char ch = (char) buffer.get();
                                        if (ch == 0) break;
                                        ss.append(ch);
                                    }
                                    limitMin = new Version(ss.length() > 0 ? ss.toString() : "0");
                                    ss.setLength(0);
                                    while (buffer.hasRemaining()) {
                                        char ch = (char) buffer.get();
                                        if (ch == 0) break;
                                        ss.append(ch);
                                    }
                                    limitMax = new Version(ss.length() > 0 ? ss.toString() : fallback);
                                    ss.setLength(0);
                                    while (buffer.hasRemaining()) {
                                        char ch = (char) buffer.get();
                                        if (ch == 0) break;
                                        ss.append(ch);
                                    }
                                    entries = new ArrayList<>();
                                    // Runs of commas count as one separator, so "a,,b" gives [a,
                                    // b]; an empty string leaves an empty list rather than null.
                                    if (ss.length() > 0) entries.addAll(Arrays.asList(ss.toString().split(",+")));
                                }
                            }
                            break;
                            case 1: {
                                pendingResponse = MediaState.NO_RESPONSE;
                                transferSize = 0;
                                totalSize = 0;
                                albumName = null;
                                int s = dataSize - 1;
                                if (s > 7) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    // After the sub-command come a little-endian int size, an
                                    // unsigned short and a NUL-terminated name; with seven bytes
                                    // or fewer the state is NOT_READY.
                                    transferSize = buffer.getInt();
                                    // 0xFFFF reads as 65535, not -1.
                                    totalSize = Short.toUnsignedInt(buffer.getShort());
                                    albumName = null;
                                    while (buffer.hasRemaining()) {
                                        if (albumName == null) albumName = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        albumName += c;
                                    }
                                    if (transferSize < 0) {
                                        // a negative size carries an error code instead
                                        switch (totalSize) {
                                            case 0:
                                                pendingResponse = MediaState.NOT_READY;
                                                break;
                                            case 2:
                                                pendingResponse = MediaState.NO_MEDIA;
                                                break;
                                            default:
                                                pendingResponse = MediaState.ERROR;
                                        }
                                        transferSize = 0;
                                        totalSize = 0;
                                    } else {
                                        pendingResponse = MediaState.OK;
                                    }

                                } else {
                                    pendingResponse = MediaState.NOT_READY;
                                }
                            }
                            break;
                            case 2: {
                                mediaState = MediaState.NO_RESPONSE;
                                channelCount = -1;
                                label = null;
                                int s = dataSize - 1;
                                if (s > 5) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    switch (buffer.get()) {
                                        case 0:
                                            mediaState = MediaState.NOT_READY;
                                            break;
                                        case 1:
                                            mediaState = MediaState.OK;
                                            break;
                                        case 2:
                                            mediaState = MediaState.NO_MEDIA;
                                            break;
                                        default:
                                            mediaState = MediaState.ERROR;
                                    }
                                    // requestId is shared with sub-command 3 and limitMax with
                                    // sub-command 0, so whichever packet arrives last sets them.
                                    channelCount = Short.toUnsignedInt(buffer.getShort());
                                    // requestId is reset only on a long enough payload; a short
                                    // one keeps the earlier value.
                                    requestId = null;
                                    while (buffer.hasRemaining()) {
                                        if (requestId == null) requestId = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        requestId += c;
                                    }
                                    String name = null;
                                    while (buffer.hasRemaining()) {
                                        if (name == null) name = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        name += c;
                                    }
                                    // The second string fills limitMax and leaves limitMin as
                                    // sub-command 0 set it.
                                    limitMax = new Version(name != null && !name.isEmpty() ? name : fallback);
                                }
                            }
                            break;
                            case 3: {
                                connectionState = MediaState.NO_RESPONSE;
                                boundary = 0;
                                index = 0;
                                requestId = null;
                                int s = dataSize - 1;
                                if (s > 7) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    boundary = buffer.getInt();
                                    index = Short.toUnsignedInt(buffer.getShort());
                                    requestId = null;
                                    while (buffer.hasRemaining()) {
                                        if (requestId == null) requestId = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        requestId += c;
                                    }
                                    // The raw value is kept because boundary is overwritten inside
                                    // the switch below.
                                    int value = boundary;
                                    if (value < 0) {
                                        // a negative boundary carries an error code instead
                                        switch (index) {
                                            case 0:
                                                connectionState = MediaState.NOT_READY;
                                                boundary = 0;
                                                break;
                                            case 2:
                                                connectionState = MediaState.NO_MEDIA;
                                                boundary = 0;
                                                break;
                                            case 4:
                                                connectionState = MediaState.WRITE_APPEND_ERROR;
                                                // For error code 4 the boundary is negated minus
                                                // one: -1 becomes 0 and -513 becomes 512, while
                                                // Integer.MIN_VALUE wraps to Integer.MAX_VALUE.
                                                boundary = -value - 1;
                                                break;
                                            default:
                                                connectionState = MediaState.ERROR;
                                                boundary = 0;
                                        }
                                        index = 0;
                                    } else {
                                        connectionState = MediaState.OK;
                                    }
                                } else {
                                    connectionState = MediaState.NOT_READY;
                                }
                            }
                            break;
                            case 4: {
                                lastResponseKind = MediaState.NO_RESPONSE;
                                mediaLabel = null;
                                // mediaDetail is only cleared in this method, never filled.
                                mediaDetail = null;
                                int s = dataSize - 1;
                                if (s > 5) {
                                    final ByteBuffer buffer = ByteBuffer.wrap(data, 1, s);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    switch (buffer.get()) {
                                        case 0:
                                            lastResponseKind = MediaState.NOT_READY;
                                            break;
                                        case 1:
                                            lastResponseKind = MediaState.OK;
                                            break;
                                        case 2:
                                            lastResponseKind = MediaState.NO_MEDIA;
                                            break;
                                        default:
                                            lastResponseKind = MediaState.ERROR;
                                    }
                                    // Only the label string follows the status byte.
                                    mediaLabel = null;
                                    while (buffer.hasRemaining()) {
                                        if (mediaLabel == null) mediaLabel = "";
                                        final char c = (char) buffer.get();
                                        if (c == 0) break;
                                        mediaLabel += c;
                                    }
                                }
                            }
                            break;
                        }
                    }
                } break;
                case 96: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    if (dataSize > 1 && applyValuePair(b0, b1)) {
                        resultFlags = 3;
                    }
                } break;
                case 97: {
                    if (packet.getPatch() != 32) {
                        capabilityFlags |= 2;
                        break;
                    }
                    // Controls are rebuilt for CONFIG mode before returning 1671, which is 1024 |
                    // 512 | 128 | 7.
                    if (dataSize > 0 && applyStatusBytes(Arrays.copyOfRange(data, 0, dataSize))) {
                        setupControls(DeviceConfig.ConfigMode.CONFIG);
                        resultFlags = 1671;
                    }
                } break;
                // Unknown packet types also yield null rather than a zero-flag pair.
                default:
                    return null;
            }
        }

        // Widgets refresh only once attempts has reached 2 and both low result bits are set, which
        // the first extended status after a refresh guarantees.
        if ((resultFlags & 3) == 3 && attempts == 2) {
            refreshWidgets();
        }

        // The caller receives the result bits first and the timeout second.
        return new Pair<>(resultFlags, timeout);
    }
}
