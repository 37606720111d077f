/*
 * Keeps one device's session state from incoming packets and turns its mute, phase and input
 * settings into outgoing commands. parseMessage reads each packet: cmd 0 moves connectionState
 * from 0 to 1, cmd 3 fills the input names, device name and volume limit and moves it to 2
 * (ready), and cmd 17 [1] or [2] returns it to 0 through clearState. Commands other than 0 count
 * only while the session is active and capability bit 1 is set. A chosen setting calls
 * onValueChanged, which sends its command through the DataListener given to applyPacket. A
 * subclass reads its own commands in parseCommand and names its own options in applyLabel.
 */
package device2;

import android.os.Parcelable;
import android.util.Pair;

import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.Setting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The session the L1, P1, P10 and M10 share: cmd 0 announces the device, cmd 3 answers the config
 * request and makes it ready, cmd 17 [1] or [2] ends it, and mute (18), input (21) and phase (23)
 * are echoed with their lock bits. Each device reads its other commands in parseCommand.
 */
public abstract class SessionDevice implements DeviceSettings2, RoutingSettings, Setting.ValueListener {
    public final String identifier;
    public final ProductModel type;
    public InetAddress inetAddress;
    public DataListener listener;
    public Parcelable state;
    /**
     * Set on creation and by refreshTimestamp; isStale compares it with the clock.
     */
    public Date lastSeen;
    /**
     * When onUpdate last sent a config request; null until the first one, so the first call always
     * sends.
     */
    public Date lastRequest;
    public String name;
    /**
     * 0 means no session, 1 announced by cmd 0, 2 ready after the cmd 3 config; isActive accepts 1
     * and 2, isReady only 2.
     */
    public int connectionState;
    /**
     * Bit 1 is set while the last cmd 0 reported a model of 259 or lower, and it gates every other
     * command; bit 2 is set when a packet's patch is not 32. Integer.MIN_VALUE means no cmd 0
     * since creation or clearState.
     */
    public int capabilities;
    /**
     * Target of the last accepted cmd 0, or -1 when none; used to drop late cmd 0 packets.
     */
    public int lastSequence;
    /**
     * First two cmd 0 payload bytes as an unsigned short, or -1 when the payload is shorter;
     * getLastCode returns it.
     */
    public int model;
    /**
     * Sequence field of the last cmd 0 packet, or -1 before one.
     */
    public int flags;
    /**
     * Last value given to onSignal, reported by getIndex.
     */
    public int signal;
    public boolean marked;
    public ChoiceSetting muteSetting;
    public ChoiceSetting phaseSetting;
    public ChoiceSetting inputSetting;
    // Lock bits from the mute (1), input (2) and phase (4) bytes.
    public int lockBits;
    // Volume limit in dB from the config (key 44), null until reported.
    public Float volumeMax;
    // The last cmd 0 payload, applied again once the config has named the inputs.
    public byte[] lastStatus;

    protected SessionDevice(String identifier, ProductModel type, String name) {
        this.identifier = identifier;
        this.type = type;
        this.name = name;
        this.lastSeen = new Date();
        this.connectionState = 0;
        // No cmd 0 packet seen yet.
        this.capabilities = Integer.MIN_VALUE;
        this.lastSequence = -1;
        this.model = -1;
        this.flags = -1;
        // Loopback until a cmd 0 packet brings the device's address through setAddress, which then
        // reports a change.
        this.inetAddress = InetAddress.getLoopbackAddress();
        // Each option pairs a label with the byte the device uses for it; mute and phase both
        // start at 0.
        ArrayList muteOptions = new ArrayList() {{
            add(new Pair("Muted", (byte) 1));
            add(new Pair("Unmuted", (byte) 0));
        }};
        // The key carries the mute command number, which onValueChanged reads back to address the
        // outgoing packet.
        this.muteSetting = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18), muteOptions, (byte) 0);
        this.muteSetting.setListener(this);
        ArrayList phaseOptions = new ArrayList() {{
            add(new Pair("In phase", (byte) 0));
            add(new Pair("Out of phase", (byte) 1));
        }};
        this.phaseSetting = new ChoiceSetting(true, "Phase polarity", Setting.Packet.encodeShort(23), phaseOptions, (byte) 0);
        this.phaseSetting.setListener(this);
        // The inputs and their names come with the config (cmd 3).
        this.inputSetting = new ChoiceSetting(true, "Input", Setting.Packet.encodeShort(21), null, (byte) 1);
        this.inputSetting.setListener(this);
    }

    /**
     * Dropped silently while applyPacket has not given a listener.
     */
    protected void sendCommand(final int cmd, final byte[] payload) {
        if (this.listener != null) {
            this.listener.onData(2, this, cmd, payload);
        }
    }

    @Override
    public void onValueChanged(final Setting setting, final byte[] key, final byte[] value) {
        if (setting != null && key != null) {
            // The first two key bytes give the command number, and the rest of the key followed by
            // the value forms the payload; when the key holds only the command, choosing Muted
            // sends cmd 18 with payload [1].
            final int cmd = Packet.bytesToUnsignedShort(key[0], key[1]);
            final ByteArrayOutputStream s = new ByteArrayOutputStream();
            try {
                s.write(Arrays.copyOfRange(key, 2, key.length));
                if (value != null) {
                    s.write(value);
                }
                this.sendCommand(cmd, s.toByteArray());
                s.close();
            } catch (final IOException err) {
                err.printStackTrace();
            }
        }
    }

    // Handles an incoming packet; returns the change flags and a delay, or null if it is ignored.
    @Override
    public Pair parseMessage(final Packet packet, final int pageNo) {
        if (packet == null) return null;
        int changed = 0;
        int delay = -1;
        final int cmd = packet.getCmd();
        final byte[] pdu = packet.getPayload();
        // A packet without payload reads as length 0 with first byte 0, so the length checks below
        // reject it.
        final int pduLen = pdu != null ? pdu.length : 0;
        final byte first = pduLen > 0 ? pdu[0] : 0;
        // Outside an active session, or before a cmd 0 has set capability bit 1, every other
        // command is dropped.
        if (cmd != 0) {
            if (!this.isActive()) return null;
            if ((this.capabilities & 1) == 0) return null;
            if (packet.getPatch() != 32) {
                this.capabilities |= 2;
            }
        } else if (this.capabilities == Integer.MIN_VALUE) {
            this.capabilities = 0;
            if (packet.getPatch() != 32) {
                this.capabilities |= 2;
            }
        }
        switch (cmd) {
            case 0: {
                // A target that moves back by more than 127 is an old packet.
                if (this.lastSequence != -1 && ((packet.getTarget() - this.lastSequence) & 0xFF) > 127) return null;
                this.lastSequence = packet.getTarget();
                // 1 flags a new address; the state steps below assign changed outright, replacing
                // this and the status flags.
                changed = this.setAddress(packet.getAddress()) ? 1 : 0;
                this.flags = packet.getSequence();
                // A payload shorter than two bytes gives -1, which still passes the 259 test below
                // and counts as a supported model.
                this.model = pduLen < 2 ? -1 : Packet.bytesToUnsignedShort(pdu[0], pdu[1]);
                if (this.model <= 259) {
                    this.capabilities |= 1;
                    // Kept so case 3 can apply it again once the input names are known.
                    this.lastStatus = pdu;
                    changed |= this.applyStatus(pdu, pduLen);
                } else {
                    this.capabilities &= ~1;
                }
                // The first cmd 0 of a session reports 96 for a supported model or 32 otherwise,
                // with a 500 delay; later ones report 64 until the config arrives, and once ready
                // only address and status changes.
                if (this.connectionState == 0) {
                    this.connectionState = 1;
                    changed = (this.capabilities & 1) != 0 ? 96 : 32;
                    delay = 500;
                } else if (this.connectionState == 1 && (this.capabilities & 1) != 0) {
                    changed = 64;
                }
                break;
            }
            case 3: {
                // Config packets are ignored when pageNo is 1; such a packet still returns change
                // 0 rather than null.
                if (pageNo == 1) break;
                changed = this.applyConfig(pdu, pduLen);
                // Input codes in the stored status can only match after the options are set, so
                // the status is applied again.
                if (this.lastStatus != null) {
                    changed |= this.applyStatus(this.lastStatus, this.lastStatus.length);
                }
                // Only the first config makes the session ready; later ones just refresh labels
                // and limits.
                if (this.connectionState == 1) {
                    this.connectionState = 2;
                    changed |= 0x23;
                }
                break;
            }
            case 17: {
                // Only [1] or [2] end the session; after clearState every command but 0 is dropped
                // until the device announces itself again.
                if (pduLen > 0 && (first == 1 || first == 2) && this.clearState()) {
                    changed = 32;
                }
                break;
            }
            case 18: {
                // A changed selection or lock bit reports 5.
                if (pduLen > 0 && this.applyLocked(this.muteSetting, first, 1)) {
                    changed = 5;
                }
                break;
            }
            case 21: {
                if (pduLen > 0 && this.applyLocked(this.inputSetting, first, 2)) {
                    changed = 5;
                }
                break;
            }
            case 23: {
                if (pduLen > 0 && this.applyLocked(this.phaseSetting, first, 4)) {
                    changed = 5;
                }
                break;
            }
            default:
                // A -1 from parseCommand drops the packet, so an unknown command returns null
                // rather than a pair.
                changed = this.parseCommand(cmd, pdu, pduLen, first);
                if (changed < 0) return null;
        }
        return new Pair<>(changed, delay);
    }

    // Handles a command of the device's own; returns the change flags, or -1 if it is not one of them.
    protected abstract int parseCommand(int cmd, byte[] pdu, int pduLen, byte first);

    /**
     * The cmd 0 status block after the protocol bytes, laid out as the L10's: 0-4 group functions,
     * 5-6 volume word, 7 mute, 8 phase, 9 mono mode, 10 input code. Each field is applied as the
     * command that echoes it (19, 18, 23, 31, 21); a device without that command ignores it.
     */
    private int applyStatus(final byte[] pdu, final int pduLen) {
        // Pairs of payload offset and the command that echoes that field.
        final int[] fields = {8, 19, 9, 18, 10, 23, 11, 31, 12, 21};
        int changed = 0;
        for (int i = 0; i < fields.length; i += 2) {
            // A field counts only when the payload reaches its byte: with 11 bytes the volume,
            // mute and phase fields (offsets 8 to 10) are applied, and mono mode and input are
            // skipped.
            if (pduLen > fields[i]) {
                // The volume word also takes the byte before its offset, so cmd 19 gets pdu[7..8];
                // every other field is the single byte at its offset.
                final int start = fields[i + 1] == 19 ? fields[i] - 1 : fields[i];
                final byte[] field = Arrays.copyOfRange(pdu, start, fields[i] + 1);
                final int cmd = fields[i + 1];
                final int result = cmd == 18 || cmd == 21 || cmd == 23 ? (this.applyLocked(cmd == 18 ? this.muteSetting
                        : cmd == 21 ? this.inputSetting : this.phaseSetting, field[0], cmd == 18 ? 1 : cmd == 21 ? 2 : 4) ? 5 : 0)
                        : this.parseCommand(cmd, field, field.length, field[0]);
                // A -1 from parseCommand for a command the device lacks counts as no change.
                changed |= Math.max(result, 0);
            }
        }
        return changed;
    }

    /**
     * The cmd 3 config after the protocol bytes: records of [key, code, label NUL], the key being
     * the command whose option the label names: 21 an input, 80 the device name (code 6, the
     * nickname), 44 the volume limit (code = raw level, no label), others the device's own lists.
     */
    private int applyConfig(final byte[] pdu, final int pduLen) {
        final List inputs = new ArrayList();
        int changed = 0;
        // Records start after the two protocol bytes.
        int i = 2;
        // A record needs at least its key and code; the label runs to the next 0 byte or the
        // payload's end, so the bytes 21, 1, 'L', 'i', 'n', 'e', 0 give input code 1 named Line. A
        // key 44 record is still scanned to its 0 byte.
        while (i + 1 < pduLen) {
            final int key = pdu[i] & 0xff;
            final byte code = pdu[i + 1];
            int end = i + 2;
            while (end < pduLen && pdu[end] != 0) {
                end++;
            }
            final String label = new String(pdu, i + 2, end - i - 2, java.nio.charset.StandardCharsets.UTF_8);
            i = end + 1;
            if (key == 21) {
                inputs.add(new Pair(label, code));
            } else if (key == 80 && code == 6) {
                this.name = label;
            } else if (key == 44) {
                // Half-dB steps below 100: code 200 gives 0 dB, code 0 gives -100 dB, and 255
                // gives 27.5 dB, capped at 18.
                this.volumeMax = Math.min(18.0F, (code & 0xff) / 2.0F - 100.0F);
            } else {
                this.applyLabel(key, code, label);
            }
        }
        // Input options are replaced only when the config lists at least one input, kept in the
        // order given.
        if (!inputs.isEmpty()) {
            this.inputSetting.setOptions(inputs);
            changed = 5;
        }
        return changed;
    }

    // A label of the device's own option lists, by the command that sets the option.
    protected void applyLabel(int key, byte code, String label) {
    }

    public List getSourceOptions() {
        List list = new ArrayList();
        List labels = this.inputSetting.getLabels();
        for (int i = 0; i < labels.size(); i++) {
            // Options are numbered from 1 in label order, and the one at the selected index is
            // marked.
            list.add(new Option(i + 1, (String) labels.get(i), i == this.inputSetting.getSelectedIndex()));
        }
        return list;
    }

    // The low nibble is the choice; bit 0x40 marks the control as locked at the device.
    private boolean applyLocked(final ChoiceSetting setting, final byte value, final int bit) {
        // Bit 0x40 sets or clears this control's lock bit: 0x41 selects choice 1 and locks, 0x01
        // selects choice 1 and unlocks.
        final int bits = (value & 0x40) != 0 ? this.lockBits | bit : this.lockBits & ~bit;
        // True when the selection or this control's lock bit moved.
        final boolean changed = setting.selectValue((byte) (value & 0x0f)) | bits != this.lockBits;
        this.lockBits = bits;
        return changed;
    }

    @Override
    public int getFilterPhase() {
        return this.phaseSetting.getValue();
    }

    @Override
    public int getInputSource() {
        return this.inputSetting.getValue();
    }

    @Override
    public void setInputSource(int source) {
        this.inputSetting.chooseValue((byte) source);
    }

    @Override
    public boolean isMuted() {
        return this.muteSetting.getValue() == 1;
    }

    @Override
    public void setMuted(boolean muted) {
        this.muteSetting.chooseValue(muted ? (byte) 1 : (byte) 0);
    }

    @Override
    public void setInvertedPhase(boolean inverted) {
        this.phaseSetting.chooseValue(inverted ? (byte) 1 : (byte) 0);
    }

    @Override
    public Boolean getInvertedPhase() {
        return this.phaseSetting.getValue() == 1;
    }

    @Override
    public Float getMasterVolume() {
        return this.volumeMax;
    }

    @Override
    public Float getPeakLevel() {
        return null;
    }

    // The name of the selected input.
    @Override
    public String getDeviceName() {
        // Null until a config has given the input options.
        return this.inputSetting.options == null ? null : this.inputSetting.getSelectedLabel();
    }

    @Override
    public boolean isPowered() {
        // Powered here means the session is ready (state 2).
        return this.isReady();
    }

    @Override
    public void setPowered(boolean powered) {
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void setMonitor(boolean monitor) {
        // Monitor maps onto mute, matching getDim.
        this.setMuted(monitor);
    }

    @Override
    public Float getBalance() {
        return null;
    }

    @Override
    public Boolean getDim() {
        return this.isMuted();
    }

    @Override
    public int getInputIndex() {
        return this.inputSetting.getValue();
    }

    @Override
    public boolean isLocked() {
        // Only the input lock counts.
        return (this.lockBits & 2) != 0;
    }

    @Override
    public Float getGain() {
        return null;
    }

    @Override
    public void applyPacket(DataListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean clearState() {
        // Reports whether a session was running, then returns to the never-announced state so the
        // next cmd 0 starts a new session.
        boolean wasActive = this.connectionState != 0;
        this.connectionState = 0;
        this.capabilities = Integer.MIN_VALUE;
        this.lastSequence = -1;
        return wasActive;
    }

    @Override
    public Parcelable createParcel() {
        return this.state;
    }

    @Override
    public boolean hasFlagSet() {
        return (this.capabilities & 1) != 0;
    }

    @Override
    public List getChildren() {
        List sections = new ArrayList();
        List settings = new ArrayList();
        settings.add(this.muteSetting);
        settings.add(this.phaseSetting);
        settings.add(this.inputSetting);
        sections.add(new Pair("Audio", settings));
        return sections;
    }

    @Override
    public String getDisplayName() {
        return this.getIdentifier();
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public InetAddress getInetAddress() {
        return this.inetAddress;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public int getIndex() {
        return this.signal;
    }

    @Override
    public int getLastCode() {
        return this.model;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List getServices() {
        return null;
    }

    @Override
    public int getState() {
        return this.connectionState;
    }

    @Override
    public ProductModel getType() {
        return this.type;
    }

    @Override
    public boolean isActive() {
        return this.connectionState == 1 || this.connectionState == 2;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public boolean isMarked() {
        return this.marked;
    }

    @Override
    public boolean isOnlineNow() {
        return this.isActive();
    }

    @Override
    public boolean isReady() {
        return this.connectionState == 2;
    }

    @Override
    public boolean isStale() {
        // Stale 21 s after the last packet, as every device.
        return this.lastSeen.getTime() + 21000L < new Date().getTime();
    }

    @Override
    public boolean matchesScope(AccessScope scope) {
        return false;
    }

    @Override
    public void onClose() {
        this.sendCommand(16, new byte[]{-1, 0, 2, 20});
    }

    @Override
    public void onDisconnect() {
        // cmd 17 carries 0 on disconnect, 1 on pause, 2 on resume and 3 on stop; parseMessage ends
        // the session when the device sends 1 or 2.
        this.sendCommand(17, new byte[]{0});
    }

    @Override
    public void onPause() {
        this.sendCommand(17, new byte[]{1});
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onResume() {
        this.sendCommand(17, new byte[]{2});
    }

    @Override
    public void onSignal(int signal) {
        this.signal = signal;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        this.sendCommand(17, new byte[]{3});
    }

    @Override
    public void onUpdate() {
        // One config request every five seconds at most.
        final Date now = new Date();
        // With a request at time t, a call at t+5000 ms is skipped and one at t+5001 ms sends.
        if (this.lastRequest != null && this.lastRequest.getTime() + 5000L >= now.getTime()) {
            return;
        }
        this.sendCommand(3, null);
        this.lastRequest = now;
    }

    @Override
    public boolean refreshTimestamp() {
        this.lastSeen = new Date();
        return true;
    }

    @Override
    public void restoreState(Parcelable parcelable) {
        this.state = parcelable;
    }

    @Override
    public boolean setAddress(InetAddress address) {
        // True only for a new non-null address; parseMessage turns that into change flag 1.
        if (address == null || address.equals(this.inetAddress)) {
            return false;
        }
        this.inetAddress = address;
        return true;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Device2)) {
            return false;
        }
        Device2 other = (Device2) obj;
        // Equal to any Device2 with the same non-null identifier and the same type; with a null
        // identifier only the object itself is equal.
        return this.identifier != null && this.identifier.equals(other.getIdentifier()) && this.type == other.getType();
    }

    @Override
    public int hashCode() {
        // Built from the same identifier and type that equals compares.
        return ((this.identifier == null ? 0 : this.identifier.hashCode()) + 31) * 31 + this.type.hashCode();
    }
}
