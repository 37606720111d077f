/*
 * Sums up all devices into two masks, one for active state and one for online state, and keeps the
 * last values. On each device event it recomputes both masks and, only when either changed, calls
 * the flags callback and then cancels mListener. The constructor computes the initial masks before
 * registering for events, so the first event is compared with real values.
 */
package dialog;

import android.util.Pair;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import playlist2.Cancelable;

import device2.Device2;

public class ConnectionStateTracker implements CHService.OnCHDeviceListener {
    public ConnectionStateTracker(CHControl control) {
        mControl = control;
        // mControl must be set before this call; with a null control the masks are both 0.
        Pair<Integer, Integer> flags = computeFlags();
        onlineFlags = flags.first;
        readyFlags = flags.second;
        mListener = null;
        mCallback = null;
        mControl.addDeviceListener(this);
    }

    public int getReadyFlags() {
        return readyFlags;
    }

    public final Pair<Integer, Integer> computeFlags() {
        int flags = 0;
        int readyFlags = 0;

        if (mControl == null)
            return new Pair<>(0, 0);

        if (mControl.isServiceBound()) {
            for (Device2 device : mControl.getPlaybackControl().sortedDevices()) {
                // Bit 0x01 means some device is active and 0x02 means some device is not, so one
                // active and one idle device give 3. No devices, or an unbound service, give 0.
                flags |= (device.isActive() ? 0x01 : 0x02);
                readyFlags |= (device.isOnlineNow() ? 0x01 : 0x02);
            }
        }

        return new Pair<>(Integer.valueOf(flags), Integer.valueOf(readyFlags));
    }
    @Override
    public void onDeviceEvent(Device2 device, int device2MsgCode,
                              int extListenerCode) {

        Pair<Integer, Integer> flags = computeFlags();

        // The int fields are compared with the Integer values after unboxing, so numbers are
        // compared, not object identity.
        if (onlineFlags != flags.first
                || readyFlags != flags.second) {
            onlineFlags = flags.first;
            readyFlags = flags.second;
            // The callback receives the new masks before the listener is cancelled.
            notifyCallback(flags);
            notifyListener();
        }
    }

    public void notifyCallback(Pair<Integer,Integer> flags) {
        FlagsListener listener = mCallback;
        if (listener != null) {
            listener.onFlagsChanged(flags);
        }
    }

    public void notifyListener() {
        if (mListener != null) {
            mListener.cancel();
        }
    }

    public void setCallback(FlagsListener listener) {
        mCallback = listener;
    }

    public void setListener(Cancelable listener) {
        mListener = listener;
    }

    public CHControl mControl;
    public int onlineFlags;
    public int readyFlags;
    public Cancelable mListener;
    public FlagsListener mCallback;

    public static interface FlagsListener {
        public void onFlagsChanged(Pair<Integer,Integer> flags);
    }
}
