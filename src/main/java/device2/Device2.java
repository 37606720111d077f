/*
 * Contract for a device reached over the network. It covers identity and naming, address, flag and
 * state accessors, lifecycle callbacks, and turning incoming packets into results through
 * parseMessage. NetworkDevice is one implementation. The nested enums supply the argument of
 * matchesScope and the mode and signal kinds that callers pick from.
 */
package device2;

import android.os.Parcelable;
import android.util.Pair;

import app.network2.Packet;

import java.net.InetAddress;
import java.util.List;

public interface Device2 {

    /**
     * Passed to matchesScope to ask whether a device serves a given kind of access.
     */
    public enum AccessScope
    {
        ANY,
        APP,
        WEB,
        KEY;

        /**
         * Builds a new array in declaration order on each call, so a caller may change it without
         * affecting other callers.
         */
        public static AccessScope[] listValues() {
            return new AccessScope[]{ANY, APP, WEB, KEY};
        }
    }

    public enum ConfigMode {
        NONE,
        STATUS,
        CONFIG;

        public static ConfigMode[] listValues() {
            return new ConfigMode[]{NONE, STATUS, CONFIG};
        }
    }

    public enum SignalType
    {
        NONE,
        SINGLE_ENDED,
        DIFFERENTIAL;

        public static SignalType[] listValues() {
            return new SignalType[]{NONE, SINGLE_ENDED, DIFFERENTIAL};
        }
    }

    void applyPacket(DataListener deviceListener);

    boolean clearState();

    Parcelable createParcel();

    boolean hasFlagSet();

    List getChildren();

    String getDisplayName();

    int getFlags();

    InetAddress getInetAddress();

    String getIdentifier();

    int getIndex();

    int getLastCode();

    String getName();

    List getServices();

    int getState();

    ProductModel getType();

    boolean isActive();

    boolean isFlagged();

    boolean isMarked();

    boolean isOnlineNow();

    boolean isReady();

    boolean isStale();

    boolean matchesScope(AccessScope scope);

    void onClose();

    void onDisconnect();

    void onPause();

    void onReset();

    void onResume();

    void onSignal(int signal);

    void onStart();

    void onStop();

    void onUpdate();

    /**
     * Implementations may return null. NetworkDevice does so for a null packet and for every
     * packet whose command is nonzero.
     */
    Pair parseMessage(Packet packet, int connectionIndex);

    boolean refreshTimestamp();

    void restoreState(Parcelable parcelable);

    boolean setAddress(InetAddress inetAddress);

    void setFlags(int flags);

    void setMarked(boolean marked);

    void setName(String name);

}
