package device2;
import android.util.Pair;

import app.setting.ChoiceSetting;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import app.setting.FlagsSettingsItem;
import app.state.Device2;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ContentStream implements DeviceEntity, ExtendedDevice, RoutingSettings, Setting.ValueListener, Device2 {

    public static String defaultPrefix;

    public static String testPrefix;

    public static String altPrefix;

    public static String extraPrefix;

    public int sessionId;

    public String host;

    public int channelFour;

    public int channelFive;

    public String firmwareVersion;

    public int linkFlags;

    public String statusMessage;

    public Date createdAt;

    public Device2.MediaState pendingResponse;

    public long connectedSince;

    public long endTimeMillis;

    public Device2.MediaState connectionState;

    public Device2.MediaState mediaState;

    public Device2.MediaState lastResponseKind;

    public final Map cache;

    public String[] audioNames;

    public String[] displayNames;

    public String[] inputNames;

    public String[] clockSourceNames;

    public String[] dspTexts;

    public Random random;

    public DataListener listener;

    public int protocolVersion;

    public int lastStatusCode;

    public boolean locked;

    public boolean ready;

    public boolean connected;

    public Date lastUpdateTime;

    public int attempts;

    public int capabilityFlags;

    public int displaySlot;

    public int maximumValue;

    public int channelSetting;

    public int displayIndex;

    public byte lastBypassMode;

    public int retryCount;

    public int pendingCount;

    public boolean standby;

    public boolean dimmed;

    public boolean linked;

    public ElementGroup activeSegment;

    public boolean optionEnabled;

    public boolean dirty;

    public ChoiceSetting phaseControl;

    public ChoiceSetting outputControl;

    public SeekBarSettingsItem levelControl;

    public ChoiceSetting filterTypeControl;

    public ChoiceSetting bypassControl;

    public ValueSettingsItem durationControl;

    public ToggleSetting lockControl;

    public ValueSettingsItem relayCommand;

    public ValueSettingsItem[] byteControls;

    public ValueSettingsItem hostNameControl;

    public ValueSettingsItem ipAddressControl;

    public ChoiceSetting auxControl;

    public ChoiceSetting balanceControl;

    public ChoiceSetting extraControl;

    public ValueSettingsItem rangeControl;

    public TextSettingsItem infoText;

    public ChoiceSetting backoffTimer;

    public FlagsSettingsItem optionFlags;

    public FlagsSettingsItem installedFlags;

    public FlagsSettingsItem featureFlags;

    public UpnpManager upnpService;

    private String[] menuItemNames() {
        // The UPnP entry is listed only while the relay value is 2 or 14.
        return (!matchesPowerState((byte) 2) && !matchesPowerState((byte) 14)) ?
                new String[]{"Audio",
                        "Display",
                        "Inputs",
                        "Shortcuts",
                        "Installed options",
                        "Network"} :
                new String[]{"Audio",
                        "Display",
                        "Inputs",
                        "Shortcuts",
                        "Installed options",
                        "Network",
                        "UPnP"};
    }

    /**
     * Parses a status packet; returns a bitmask of the changed areas, or Integer.MIN_VALUE when the length does not match.
     */
    private int parseExtendedStatus(byte[] h) {
        int flags;
        int len = h != null ? h.length : 0;
        byte count = (len > 3 ? h[3] : 0);
        int b = count * 7;
        int s5 = 0;
        // The packet must be exactly 67 bytes plus 7 per record. The record count is the signed
        // byte at index 3. Example: count 2 gives b = 14, so the packet is 81 bytes: records at
        // 4..17, fixed fields from 18. A null or under-4-byte packet gets count 0 and fails the
        // check.
        if (len == 67 + b) {
            // A changed record list sets mask 1671. The per-field checks below only OR in 1, 3, 5
            // or 13 on top of it.
            if (applyRecords7(count, Arrays.copyOfRange(h, 4, b + 4))) flags = 1671;
            else flags = 0;
            if (checkIndexBit(h[b + 4])) flags |= 1;
            if (checkVolumeSetting(h[b + 6])) flags |= 1;
            if (checkMode(h[b + 7])) flags |= 1;
            if (checkRange(h[b + 8])) flags |= 1;
            if (checkBypass(h[b + 9])) flags |= 1;
            if (checkLevel(h[b + 10])) flags |= 1;
            // recordErrorCode returns 0 or 1, so its result can be ORed straight into the mask.
            s5 = recordErrorCode(h[b + 12]);
            flags |= s5;
            if (isStatusSet(h[b + 13])) flags |= 1;
            s5 = b + 14;
            if (checkBlock(((byte) 0), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 1), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 2), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 3), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 4), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
            s5 += 5;
            if (checkBlock(((byte) 5), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
            // The later byte of each pair is passed first. Bytes b+5 and b+11 are not read in this
            // layout.
            if (applyEqualizerBand(((byte) 3), h[b + 45], h[b + 44])) flags |= 1;
            if (applyEqualizerBand(((byte) 4), h[b + 47], h[b + 46])) flags |= 1;
            if (applyFlagArray(Arrays.copyOfRange(h, b + 48, b + 54))) flags |= 3;
            if (checkD(h[b + 54])) flags |= 5;
            if (checkH(h[b + 55])) flags |= 5;
            if (checkF(h[b + 56])) flags |= 5;
            if (checkG(h[b + 57])) flags |= 5;
            if (checkJ(0, h[b + 58])) flags |= 13;
            if (applyNibbleFlags(0, Arrays.copyOfRange(h, b + 59, b + 67))) flags |= 13;
            return flags;
        }
        return Integer.MIN_VALUE;
    }

    private boolean hasPendingState() {
        if (isAudioSlotActive()) return true;
        if (isPowerSlotActive()) return true;
        return false;
    }

    /**
     * Parses a status packet of the newer layout; longer packets are accepted when the version is above 32.
     */
    private int parseStatusBlock(int value, byte[] h) {
        int flags;
        int len = h != null ? h.length : 0;
        byte count = (len > 3 ? h[3] : 0);
        int b = count * 7;
        int s5 = 0;
        if (value > 32) {
            // Newer versions may append trailing bytes, which are ignored. Up to version 32 the
            // length must be exactly 71 plus 7 per record.
            if (len < b + 71) return Integer.MIN_VALUE;
        } else {
            if (len != b + 71) return Integer.MIN_VALUE;
        }
        if (applyRecords7(count, Arrays.copyOfRange(h, 4, b + 4))) flags = 1671;
        else flags = 0;
        if (checkIndexBit(h[b + 4])) flags |= 1;
        if (checkVolumeSetting(h[b + 6])) flags |= 1;
        if (checkMode(h[b + 7])) flags |= 1;
        if (checkRange(h[b + 8])) flags |= 1;
        if (checkBypass(h[b + 9])) flags |= 1;
        if (checkLevel(h[b + 10])) flags |= 1;
        // Byte b+11 packs two 4-bit values: the low nibble for index 0, the high nibble for index
        // 1. The mask drops the sign bits that the shift copies from a negative byte.
        if (applyEFlag(((byte) 0), (byte) ((h[b + 11]) & 15))) flags |= 1;
        if (applyEFlag(((byte) 1), (byte) (((h[b + 11]) >> 4) & 15))) flags |= 1;
        // From here the fields sit 4 bytes later than in parseExtendedStatus, because b+11 to b+15
        // come first. Bytes b+12 to b+15 are not read.
        s5 = recordErrorCode(h[b + 16]);
        flags |= s5;
        if (isStatusSet(h[b + 17])) flags |= 1;
        s5 = b + 18;
        if (checkBlock(((byte) 0), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 1), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 2), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 3), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 4), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
        s5 += 5;
        if (checkBlock(((byte) 5), Arrays.copyOfRange(h, s5, s5 + 5))) flags |= 1;
        if (applyEqualizerBand(((byte) 3), h[b + 49], h[b + 48])) flags |= 1;
        if (applyEqualizerBand(((byte) 4), h[b + 51], h[b + 50])) flags |= 1;
        if (applyFlagArray(Arrays.copyOfRange(h, b + 52, b + 58))) flags |= 3;
        if (checkD(h[b + 58])) flags |= 5;
        if (checkH(h[b + 59])) flags |= 5;
        if (checkF(h[b + 60])) flags |= 5;
        if (checkG(h[b + 61])) flags |= 5;
        if (checkJ(0, h[b + 62])) flags |= 13;
        if (applyNibbleFlags(0, Arrays.copyOfRange(h, b + 63, b + 71))) flags |= 13;
        return flags;
    }

    private boolean setInputIndex(int displayInputIdx) {
        // From protocol 260 the index is bounded by the clock source list, before that by the
        // input list. Returns true only when the index changes.
        int upper = protocolVersion >= 260 ? clockSourceNames.length : inputNames.length;
        if (displayInputIdx >= upper) return false;
        if (displayIndex != displayInputIdx) {
            displayIndex = displayInputIdx;
            return true;
        }
        return false;
    }

    private boolean matchesAudioState(byte val) {
        for (byte x = 2; x <= 3; x++) {
            byte y = byteControls[x].getValue();
            if (y == val) return true;
            boolean f1 = y >= 3 && y <= 5;
            boolean f2 = y >= 11 && y <= 13;
            // -1 is a wildcard: it matches when either control 2 or 3 holds 3..5 or 11..13.
            if (val == -1 && (f1 || f2)) return true;
        }
        return false;
    }

    private boolean setSelectedSlot(int displaySelectedSlot) {
        // From protocol 260 the slot is bounded by the display list, before that by the audio
        // list. Returns true only when the slot changes.
        int upper = protocolVersion >= 260 ? displayNames.length : audioNames.length;
        if (displaySelectedSlot >= upper) return false;
        if (channelSetting != displaySelectedSlot) {
            channelSetting = displaySelectedSlot;
            return true;
        }
        return false;
    }

    private boolean hasActiveSource() {
        if (matchesAudioState((byte) -1)) return true;
        if (matchesInputState((byte) -1)) return true;
        if (matchesPowerState((byte) 2)) return true;
        if (matchesPowerState((byte) 14)) return true;
        return false;
    }

    private boolean setSourceState(byte state) {
        // Only 0, 1 and 2 are accepted. getPowerStatus maps them to null, false and true.
        if (state != 2 && state != 1 && state != 0) {
            return false;
        }
        if (maximumValue != state) {
            maximumValue = state;
            return true;
        }
        return false;
    }

    private boolean matchesPowerState(byte val) {
        byte eness = relayCommand.getValue();
        if (eness == val) return true;
        if (val == -1) {
            // With the -1 wildcard, relay values 1, 2 and 14 count as a match.
            if (eness == 1) return true;
            if (eness == 2) return true;
            if (eness == 14) return true;
        }
        return false;
    }

    private int recordErrorCode(byte mode) {
        if (bypassControl.selectValue(mode)) {
            // Only modes 2 and 3 are remembered, and only when the selection actually changed.
            if (mode == 2 || mode == 3) lastBypassMode = mode;
            return 1;
        }
        return 0;
    }

    private boolean isAudioSlotActive() {
        return byteControls[1].getValue() == 9;
    }

    private boolean checkDisplaySetting(byte i, int message) {
        // Only id 3 maps to the level control; any other id changes nothing.
        if (i == 3) return levelControl.setValue(message);
        return false;
    }

    private boolean isPowerSlotActive() {
        // The value is compared as a signed byte: -119 is 0x89.
        return byteControls[1].getValue() == -119;
    }

    private boolean checkVolumeSetting(byte id) {
        return filterTypeControl.selectValue(id);
    }

    private boolean selectChannel(int value) {
        // Values outside 0..65535 are rejected. An accepted value replaces the whole value list
        // with one (value, 0) pair.
        if (value >= 0 && value <= 65535) {
            if (durationControl.getSelectedObject() != null && ((int) durationControl.getSelectedObject()) == value)
                return false;
            List<Pair> al = new ArrayList<>();
            al.add(new Pair(value, ((byte) 0)));
            durationControl.setValues(al);
            return true;
        }
        return false;
    }

    private boolean matchesDisplayState(byte val) {
        byte eness = byteControls[4].getValue();
        if (eness == val) return true;
        if (val == -1) {
            // With the -1 wildcard, values 10 and 15 count as a match.
            if (eness == 10) return true;
            if (eness == 15) return true;
        }
        return false;
    }

    private boolean checkSlotSetting(int slot, byte val) {
        ElementGroup g = findFrameById(slot);
        if (g != null) {
            // Each slot group keeps its choice at item 1, level at item 3 and toggle at item 4. A
            // missing group or item yields false.
            ChoiceSetting s = (ChoiceSetting) g.getItem(1);
            if (s != null) {
                return s.selectValue(val);
            }
        }
        return false;
    }

    private boolean matchesInputState(byte val) {
        for (byte x = 2; x <= 3; x++) {
            byte eness = byteControls[x].getValue();
            if (eness == val) return true;
            if (val == -1) {
                // With the -1 wildcard, control 2 or 3 holding 6, 7 or 8 counts as a match.
                if (eness == 6) return true;
                if (eness == 7) return true;
                if (eness == 8) return true;
            }
        }
        return false;
    }

    private boolean checkSlotLevel(int i, byte message) {
        ElementGroup g = findFrameById(i);
        if (g != null) {
            SeekBarSettingsItem s = (SeekBarSettingsItem) g.getItem(3);
            if (s != null) {
                return s.setValue(message);
            }
        }
        return false;
    }

    @Override
    public boolean isActive() {
        // Attempt states 1 and 2 count as active; 0 is the idle state set by reset.
        return attempts == 1 || attempts == 2;
    }

    @Override
    public boolean hasFlagSet() {
        return (capabilityFlags & 1) != 0;
    }

    public final boolean setSlotToggle(int slot, byte val) {
        ElementGroup g = findFrameById(slot);
        if (g != null) {
            ToggleSetting s = (ToggleSetting) g.getItem(4);
            if (s != null) {
                return s.setValue(val);
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        byte[] data = new byte[1];
        data[0] = 1;
        // Message 0x11 carries one state byte: 1 on pause, 2 on resume, 0 on disconnect.
        notifyListener(0x11, data);
    }

    @Override
    public void onResume() {
        byte[] data = new byte[1];
        data[0] = 2;
        notifyListener(0x11, data);
    }

    public Boolean getOutputEnabled() {
        if (isOutputControlVisible()) {
            // Null when the output control is hidden, so callers can tell "unknown" from "off".
            return outputControl.getValue() == 1;
        }
        return null;
    }

    @Override
    public void setReady(boolean value) {
        ready = value;
    }

    @Override
    public synchronized long getConnectedSince() {
        return connectedSince;
    }

    public boolean isOutputControlVisible() {
        return outputControl.isVisible();
    }

    @Override
    public synchronized void setTimestamp(long millis) {
        createdAt = new Date(millis);
    }

    @Override
    public String getHostName() {
        return (String) hostNameControl.getSelectedObject();
    }

    public Boolean getPowerStatus() {
        // While dirty the power state reads false whatever the stored value. A stored 0 reads as
        // unknown (null).
        if (dirty) return false;
        int b = maximumValue;
        if (b == 0) return null;
        if (b == 2) return true;
        return false;
    }

    @Override
    public boolean reset() {
        // Returns whether a connection attempt was under way before the reset.
        boolean wasActive = attempts != 0;
        attempts = 0;
        // Only the sign bit is set, so bits 1 and 2 read as clear. hasFlagSet and hasSecondFlag
        // then report false.
        capabilityFlags = Integer.MIN_VALUE;
        lastStatusCode = -1;
        locked = false;
        ready = false;
        UpnpManager service = upnpService;
        // The service is stopped and its listener detached before updateState runs.
        if (service != null) {
            service.stop();
            upnpService.setListener(null);
        }
        updateState(false);
        return wasActive;
    }

    @Override
    public synchronized void sendText(String text, boolean flag) {
        // Marked before sending, so a reply to this text is tracked from a clean state.
        pendingResponse = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Payload: 1, the flag byte, the text in the platform default charset, then a 0
            // terminator. A null text throws before anything is sent.
            stream.write(1);
            stream.write(flag ? 1 : 0);
            stream.write(text.getBytes());
            stream.write(0);
            notifyListener(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isOutputState(byte messageByte) {
        return (getOutputState() == messageByte);
    }

    @Override
    public synchronized void refresh() {
        updateState(false);
    }

    @Override
    public synchronized void setLockEnabled(boolean enabled) {
        lockControl.setValue(enabled ? (byte) 1 : (byte) 0);
    }

    public boolean isChannelVisible() {
        // False when no value is selected. Otherwise true only for 256; hasOtherChannel covers
        // every other value.
        return durationControl.getSelectedObject() != null && ((int) durationControl.getSelectedObject()) == 256;
    }

    @Override
    public boolean refreshTimestamp() {
        lastUpdateTime = new Date();
        return true;
    }

    @Override
    public boolean hasFeatureFlag() {
        // The feature flag counts only once the device is ready.
        if (isReady()) {
            return featureFlags.hasFlag(1);
        }
        return false;
    }

    public boolean hasOtherChannel() {
        return durationControl.getSelectedObject() != null && ((int) durationControl.getSelectedObject()) != 256;
    }

    @Override
    public void setListener(DataListener dataListener) {
        listener = dataListener;
    }

    @Override
    public boolean isOptionAvailable() {
        // Requires readiness or a selected channel. Then either installed flag 1 or a disabled
        // option makes it available.
        if (isReady() || durationControl.getSelectedObject() != null) {
            if (installedFlags.hasFlag(1)) return true;
            if (!optionEnabled) return true;
        }
        return false;
    }

    public boolean isPowerOff() {
        return dirty;
    }

    @Override
    public void setInvertedPhase(boolean channel0PhaseInvert) {
        setPlayFlag(channel0PhaseInvert);
    }

    @Override
    public Boolean getInvertedPhase() {
        return phaseControl.getValue() == 1;
    }

    public boolean isStandby() {
        return standby;
    }

    @Override
    public List getGroupEntries() {
        // Returns null rather than an empty list when no active group has a name.
        List list = null;
        for (ElementGroup group : (Collection<ElementGroup>) cache.values()) {
            if (group.isActive()) {
                String name = getGroupName(group);
                if (name != null) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    // The current segment is matched by identity, not by id.
                    list.add(new GroupEntry(group.getId(), name, group == activeSegment));
                }
            }
        }
        return list;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) ipAddressControl.getSelectedObject();
    }

    @Override
    public void onDisconnect() {
        byte[] data = new byte[1];
        data[0] = 0;
        notifyListener(0x11, data);
    }

    public boolean hasSecondFlag() {
        return (capabilityFlags & 2) != 0;
    }

    @Override
    public synchronized String buildAddress(Device2.Mode mode) {
        // The chosen prefix must already be set, or concat throws.
        return (mode == Device2.Mode.TEST ? testPrefix : defaultPrefix).concat(getIdentifier());
    }

    @Override
    public void setConnected(boolean value) {
        connected = value;
    }

    public boolean isOptionReady() {
        ElementGroup g = activeSegment;
        if (g == null) return false;
        if (!g.isActive()) return false;
        // Needs an active segment that still has its item at position 2.
        if (activeSegment.getItem(2) == null) return false;
        return optionEnabled;
    }
}
