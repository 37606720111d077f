/*
 * Tracks one network device known by its identifier, updating it from incoming packets. A
 * command-0 packet stores the address, flags and last code, derives bit 0 of extraFlags from that
 * code, and moves state from 0 to 1. Packets with any other command return null; at most they set
 * bit 1 of extraFlags, and only while the device is active with bit 0 set. isStale reports a
 * device whose timestamp is more than 21 seconds old. Equality and hashing use the identifier and
 * type only.
 */
package device2;

import android.os.Parcelable;
import android.util.Pair;

import app.network2.Packet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

public class NetworkDevice implements Device2, ReadinessExemptDevice {
    public InetAddress inetAddress;
    /**
     * Holds Integer.MIN_VALUE until the first command-0 packet. Bit 0 (value 1) marks a last code
     * of at most 258 and gates nonzero commands, and bit 1 (value 2) records a packet patch other
     * than 32.
     */
    public int extraFlags;
    /**
     * Starts at -1. parseMessage stores a sign-extended byte here, from -128 to 127, while
     * setFlags may store any int.
     */
    public int flags;
    public String identifier;
    /**
     * Holds -1 before any packet and whenever a command-0 payload has fewer than two bytes.
     */
    public int lastCode;
    public Date lastSeen;
    public boolean marked;
    public String name;
    /**
     * 0 means new or cleared and a first command-0 packet sets 1; isActive accepts 1 or 2, and
     * isReady accepts only 2.
     */
    public int state;
    public ProductModel type;

    public NetworkDevice(String identifier) {
        this.name = "Unknown";
        this.flags = -1;
        this.type = ProductModel.UNKNOWN;
        this.lastCode = -1;
        this.identifier = identifier;
        this.marked = false;
        this.lastSeen = new Date();
        this.state = 0;
        this.extraFlags = Integer.MIN_VALUE;
        // Starts at the loopback address; if the lookup fails, the stack trace is printed and the
        // address stays null.
        try {
            this.inetAddress = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    private boolean updateLastCode(int newCode) {
        boolean changed = this.lastCode != newCode;
        this.lastCode = newCode;
        return changed;
    }

    @Override
    public boolean isActive() {
        return this.state == 1 || this.state == 2;
    }

    @Override
    public boolean hasFlagSet() {
        return (this.extraFlags & 1) != 0;
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Sets extraFlags to -1, so every bit reads set, bit 0 included, until the next command-0
     * packet recomputes it. Because -1 is not the MIN_VALUE sentinel, the first-contact reset in
     * parseMessage does not run again.
     */
    @Override
    public boolean clearState() {
        boolean changed = this.state != 0;
        this.state = 0;
        this.extraFlags = -1;
        return changed;
    }

    @Override
    public boolean refreshTimestamp() {
        this.lastSeen = new Date();
        return true;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public void applyPacket(DataListener callback) {
    }

    @Override
    public boolean isMarked() {
        return this.marked;
    }

    @Override
    public InetAddress getInetAddress() {
        return this.inetAddress;
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void setMarked(boolean isMarked) {
        this.marked = isMarked;
    }

    @Override
    public Pair parseMessage(Packet packet, int connectionIndex) {
        if (packet == null) {
            return null;
        }
        int cmd = packet.getCmd();
        byte[] payloadBytes = packet.getPayload();
        int payloadLength = payloadBytes != null ? payloadBytes.length : 0;
        int connectionMgmt = payloadLength > 0 ? payloadBytes[0] : 0;
        int errorCode = payloadLength > 1 ? payloadBytes[1] : 0;
        int codeLength = payloadLength > 2 ? payloadBytes[2] : 0;
        // 32 is reported on first contact, otherwise whether the address changed
        int stateChange = 32;
        // A nonzero command is dropped unless the device is active and bit 0 is set; even then it
        // can only set bit 1 before returning null below.
        if (cmd != 0) {
            if (!isActive()) {
                return null;
            }
            if ((this.extraFlags & 1) == 0) {
                return null;
            }
            if (packet.getPatch() != 32) {
                this.extraFlags |= 2;
            }
        } else if (this.extraFlags == Integer.MIN_VALUE) {
            this.extraFlags = 0;
            if (packet.getPatch() != 32) {
                this.extraFlags |= 2;
            }
        }
        if (cmd != 0) {
            return null;
        }
        int addressChanged = setAddress(packet.getAddress()) ? 1 : 0;
        int newFlags = packet.getSequence();
        // The cast keeps the low 8 bits and sign-extends them; a sequence of 200 is stored as -56.
        this.flags = (byte) newFlags;
        // With fewer than two payload bytes the code becomes -1, which is at most 258 and so sets
        // bit 0.
        int value = payloadLength >= 2 ? Packet.bytesToUnsignedShort(payloadBytes[0], payloadBytes[1]) : -1;
        updateLastCode(value);
        // A code of 258 sets bit 0 and 259 clears it; -2 has every bit set except bit 0.
        if (this.lastCode <= 258) {
            this.extraFlags |= 1;
        } else {
            this.extraFlags &= -2;
        }
        // Returns (32, -1) when this packet moves state from 0 to 1. Otherwise it returns (1, -1)
        // if the address changed and (0, -1) if not.
        if (this.state == 0) {
            this.state = 1;
        } else {
            stateChange = addressChanged;
        }
        return new Pair<>(stateChange, -1);
    }

    @Override
    public int getLastCode() {
        return this.lastCode;
    }

    @Override
    public void onSignal(int flag) {
    }

    @Override
    public String getDisplayName() {
        return getIdentifier();
    }

    @Override
    public void onStart() {
    }

    @Override
    public Parcelable createParcel() {
        return null;
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean isStale() {
        // If the device was refreshed at time t, it becomes stale only once now passes t + 21000
        // ms, so exactly 21 s later it still counts as fresh.
        Date now = new Date();
        return this.lastSeen.getTime() + 21000 < now.getTime();
    }

    /**
     * Accepts any Device2, comparing identifiers (two nulls match) and types by reference; name,
     * address and state are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Device2)) {
            return false;
        }
        Device2 other = (Device2) obj;
        if (this.identifier == null) {
            if (other.getIdentifier() != null) {
                return false;
            }
        } else if (!this.identifier.equals(other.getIdentifier())) {
            return false;
        }
        if (this.type == other.getType()) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ProductModel getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        // Computes (identifier hash + 31) * 31 + type hash, using 0 for a null part, so it reads
        // the same two fields as equals.
        int hashCode = ((this.identifier == null ? 0 : this.identifier.hashCode()) + 31) * 31;
        int i = 0;
        if (this.type != null) {
            i = this.type.hashCode();
        }
        return i + hashCode;
    }

    @Override
    public boolean isReady() {
        return this.state == 2;
    }

    // An unknown device has no UPnP renderer, so no queue or library tabs.
    public boolean isPaired() {
        return false;
    }

    @Override
    public void onClose() {
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public void restoreState(Parcelable parcelable) {
    }

    @Override
    public boolean setAddress(InetAddress address) {
        // Compares null-safely: null to null is no change, and null to an address or the reverse
        // is a change; the new value is stored either way.
        boolean changed = this.inetAddress == null ? address != null : !this.inetAddress.equals(address);
        this.inetAddress = address;
        return changed;
    }

    @Override
    public void onReset() {
    }

    @Override
    public int getIndex() {
        return -1;
    }

    @Override
    public List getChildren() {
        return null;
    }

    @Override
    public boolean matchesScope(AccessScope scope) {
        return false;
    }

    @Override
    public List getServices() {
        return null;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public void setName(String newName) {
        this.name = newName;
    }

    @Override
    public boolean isOnlineNow() {
        return isActive();
    }

    @Override
    public void onUpdate() {
    }
}
