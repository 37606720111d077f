package dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import ui.device.VolumePickerDialog;

import device2.Device2;
import device2.DeviceSettings2;

import java.util.Locale;

/**
 * Volume, mute and phase of the master device, for the options menu, the volume keys and the
 * volume dialog. The master is the device picked in the device list; with none picked every
 * getter returns null. On DeviceSettings2 the level is getBalance, the mute state getDim (set with
 * setMonitor), the lowest level getGain, the highest getPeakLevel and the volume limit
 * getMasterVolume.
 */
public class VolumeController implements DialogInterface.OnDismissListener,
                        VolumePickerDialog.VolumeListener,
                        CHService.OnCHDeviceListener {

    /**
     * Told when the master changes, with the old master and the new one (either may be null).
     */
    public interface VolumeListener {
        public void onSettingsChanged(DeviceSettings2 originator, DeviceSettings2 altered);
    }

    public VolumeController(CHControl control) {
        mControl = control;
        mActivity = null;
        mMaster = null;
        mDialog = null;
        mListener = null;
        mControl.addDeviceListener(this);
    }

    /**
     * The activity whose options menu shows the master's state.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setListener(VolumeListener listener) {
        mListener = listener;
    }

    public DeviceSettings2 getMaster() {
        return mMaster;
    }

    public boolean isMaster(DeviceSettings2 device) {
        return mMaster != null && mMaster.equals(device);
    }

    /**
     * A dialog open for the old master is closed.
     */
    public void setMaster(DeviceSettings2 master) {
        DeviceSettings2 old = mMaster;
        mMaster = master;
        release();
        if (mListener != null) {
            mListener.onSettingsChanged(old, master);
        }
        refreshMenu();
    }

    public Boolean getMute() {
        return mMaster != null ? mMaster.getDim() : null;
    }

    public void setMute(boolean mute) {
        if (mMaster != null) {
            mMaster.setMonitor(mute);
        }
    }

    public Boolean getPhase() {
        return mMaster != null ? mMaster.getInvertedPhase() : null;
    }

    public void setPhase(boolean inverted) {
        if (mMaster != null) {
            mMaster.setInvertedPhase(inverted);
        }
    }

    public Float getVolumeLevel() {
        return mMaster != null ? mMaster.getBalance() : null;
    }

    /**
     * For example "-20.5 dB"; null while no level is known.
     */
    public String getVolumeLabel() {
        Float level = getVolumeLevel();
        return level != null ? String.format(Locale.US, "%.1f dB", level) : null;
    }

    /**
     * Moves the master's level by delta dB, kept between its lowest level and its limit. Nothing
     * is sent while the level is unknown.
     */
    public void adjustVolume(float delta) {
        Float level = getVolumeLevel();
        if (level == null) {
            return;
        }
        float value = level + delta;
        Float limit = mMaster.getMasterVolume() != null ? mMaster.getMasterVolume() : mMaster.getPeakLevel();
        if (limit != null && value > limit) {
            value = limit;
        }
        if (mMaster.getGain() != null && value < mMaster.getGain()) {
            value = mMaster.getGain();
        }
        mMaster.setVolume(value);
        if (mDialog != null) {
            mDialog.applyVolume(value);
        }
    }

    /**
     * Opens the volume dialog for the master, or leaves an open one in place. It needs the level
     * and the range: without them no dialog is shown.
     */
    public void showVolume(Context context) {
        if (mDialog != null || mMaster == null) {
            return;
        }
        Float level = mMaster.getBalance();
        Float min = mMaster.getGain();
        Float max = mMaster.getPeakLevel();
        Float limit = mMaster.getMasterVolume();
        Boolean muted = mMaster.getDim();
        if (level == null || min == null || max == null) {
            return;
        }
        mDialog = new VolumePickerDialog(context, level, limit != null ? limit : max, min, max,
                muted != null && muted);
        mDialog.setListener(this);
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    /**
     * Closes the volume dialog.
     */
    public void release() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    @Override
    public void onStepRequested(Object sender) {
        adjustVolume(+0.5f);
    }

    @Override
    public void onVolumeChanged(Object sender, float value, boolean seeking) {
        if (mMaster != null) {
            mMaster.setVolume(value);
        }
    }

    @Override
    public void onMuteToggled(Object sender, boolean mute) {
        setMute(mute);
        if (mDialog != null) {
            mDialog.setMuted(mute);
        }
    }

    @Override
    public void onDeviceEvent(Device2 device, int action, int result) {
        // Only events of the master, or of the service (null device), change what is shown.
        if (device != null && !device.equals(mMaster)) {
            return;
        }
        // While the user moves the wheel the dialog keeps its own value.
        if (mDialog != null && mDialog.isSettled()) {
            Boolean muted = getMute();
            mDialog.setMuted(muted != null && muted);
            Float level = getVolumeLevel();
            if (level != null && level != mDialog.getVolume()) {
                mDialog.applyVolume(level);
            }
        }
        refreshMenu();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == mDialog) {
            mDialog = null;
        }
    }

    public final void refreshMenu() {
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    public CHControl mControl;
    public Activity mActivity;
    public DeviceSettings2 mMaster;
    public VolumePickerDialog mDialog;
    public VolumeListener mListener;
}
