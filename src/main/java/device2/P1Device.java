package device2;

import android.util.Pair;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;

import app.setting.ChoiceSetting;
import app.setting.Setting;

import java.util.HashMap;
import java.util.Map;

/**
 * The P1 phono preamplifier. It follows the session of the other devices: cmd 0 announces it, cmd 3
 * answers the config request and makes it ready, and every control is echoed with its own command:
 * 17 power, 18 mute, 21 input, 23 phase. The option lists read its EQ curve and cartridge labels.
 */
public class P1Device extends SessionDevice {
    // Output channel from cmd 52, -1 until reported.
    public int channel = -1;
    public ChoiceSetting eqCurveSetting;
    public ChoiceSetting cartridgeSetting;
    // High-pass filter state per input code, from cmd 22.
    public final Map<Byte, Boolean> highPass = new HashMap<>();
    public final Map<Byte, String> eqCurveNames = new HashMap<>();
    public final Map<Byte, String> cartridgeLabels = new HashMap<>();
    public int channelValue;

    public P1Device(String identifier) {
        super(identifier, ProductModel.P1, "P1");
        this.eqCurveSetting = new ChoiceSetting(true, "EQ curve", Setting.Packet.encodeShort(47), new EqCurveList(this), (byte) 0);
        this.eqCurveSetting.setListener(this);
        this.cartridgeSetting = new ChoiceSetting(true, "Cartridge", Setting.Packet.encodeShort(54), new CodeListShort(this), (byte) 0);
        this.cartridgeSetting.setListener(this);
    }

    @Override
    protected int parseCommand(final int cmd, final byte[] pdu, final int pduLen, final byte first) {
        int changed = 0;
        switch (cmd) {
            case 22: {
                // [input code, on]
                if (pduLen > 1 && !Boolean.valueOf(pdu[1] != 0).equals(this.highPass.put(pdu[0], pdu[1] != 0))) {
                    changed = 5;
                }
                break;
            }
            case 47: {
                if (pduLen > 0 && this.eqCurveSetting.selectValue(first)) {
                    changed = 5;
                }
                break;
            }
            case 52: {
                if (pduLen > 0 && this.channel != first) {
                    this.channel = first;
                    changed = 5;
                }
                break;
            }
            case 54: {
                if (pduLen > 0 && this.cartridgeSetting.selectValue(first)) {
                    changed = 5;
                }
                break;
            }
            default:
                return -1;
        }
        return changed;
    }

    // Config labels: 47 the EQ curves (-64, and -127 to -124 on a device with more), 54 the
    // cartridges (0 to 5).
    @Override
    protected void applyLabel(final int key, final byte code, final String label) {
        if (key == 47) {
            this.cartridgeLabels.put(code, label);
            if (code != -64) {
                this.channelValue = 1;
            }
        } else if (key == 54) {
            this.eqCurveNames.put(code, label);
        }
        this.eqCurveSetting.setOptions(new EqCurveList(this));
        this.cartridgeSetting.setOptions(new CodeListShort(this));
    }

    public static Map<Byte, String> getEqCurveNames(P1Device device) {
        return device.eqCurveNames;
    }

    public static Map<Byte, String> getCartridgeLabels(P1Device device) {
        return device.cartridgeLabels;
    }

    public static int getChannelValue(P1Device device) {
        return device.channelValue;
    }

    public void setMuteFlag(boolean muted) {
        this.muteSetting.chooseValue(muted ? (byte) 1 : (byte) 0);
    }

    // Channel codes 0-8 as the L1 panel shows them.
    public static final int[] CHANNEL_LABELS = {R.string.status_l1_channel_lr, R.string.status_l1_channel_left,
            R.string.status_l1_channel_right, R.string.status_l1_channel_lsrs, R.string.status_l1_channel_ls,
            R.string.status_l1_channel_rs, R.string.status_l1_channel_csub, R.string.status_l1_channel_center,
            R.string.status_l1_channel_sub};

    public static String channelLabel(final CHControl control, final int channel) {
        return control.getString(channel >= 0 && channel < CHANNEL_LABELS.length ? CHANNEL_LABELS[channel] : R.string.status_l1_channel_invalid);
    }

    public String getChannelLabel(CHControl control) {
        return channelLabel(control, this.channel);
    }

    public Option getSelectedItem() {
        return new Option(this.inputSetting.getValue(), this.inputSetting.getSelectedLabel(), true);
    }

    public void selectSection(Option item) {
        this.inputSetting.chooseValue((byte) item.getId());
    }

    // null while the device has not reported the filter of the selected input.
    public Boolean getSelectedOn() {
        return this.highPass.get(this.inputSetting.getValue());
    }

    public void setSectionFlag(Option item, boolean on) {
        this.sendCommand(22, new byte[]{(byte) item.getId(), (byte) (on ? 1 : 0)});
    }

    public String getEqCurveLabel(CHControl control) {
        return this.eqCurveSetting.getSelectedLabel();
    }

    // Steps to the next curve of the list; the placeholder 0 is not a curve.
    public void refreshEqCurve() {
        this.eqCurveSetting.setOptions(new EqCurveList(this));
        byte next = this.eqCurveSetting.nextValue();
        if (next == 0 && this.eqCurveSetting.options.size() > 1) {
            next = (Byte) ((Pair) this.eqCurveSetting.options.get(1)).second;
        }
        this.eqCurveSetting.chooseValue(next);
    }

    public String getSelectedCartridge() {
        return this.cartridgeSetting.getSelectedLabel();
    }

    // The cartridge applies once an EQ curve is chosen.
    public boolean isDisplayVisible() {
        return this.eqCurveSetting.getValue() != 0;
    }

    public boolean isPowerFlag() {
        return (this.lockBits & 1) != 0;
    }

    // Set when a packet came with another protocol version: the app needs an update.
    public boolean hasStatusFlag() {
        return (this.capabilities & 2) != 0;
    }
}
