package device2;

import android.util.Pair;

import android.view.View;
import com.zalvavex.android.chcontrol.CHControl;

import app.setting.ChoiceSetting;
import app.setting.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The P10 phono preamplifier. It follows the session of the other devices: cmd 0 announces it, cmd 3
 * answers the config request and makes it ready, and every control is echoed with its own command:
 * 17 power, 18 mute, 21 input, 23 phase. The option lists read its EQ mode and curve labels.
 */
public class P10Device extends SessionDevice {
    // Output channel from cmd 52, -1 until reported.
    public int channel = -1;
    public ChoiceSetting eqCurveSetting;
    public ChoiceSetting impedanceSetting;
    public ChoiceSetting monoSetting;
    public ChoiceSetting feedbackSetting;
    // High-pass filter state per input code, from cmd 22.
    public final Map<Byte, Boolean> highPass = new HashMap<>();
    public final Map<Byte, String> eqModeNames = new HashMap<>();
    public final Map<Byte, String> eqCurveNames = new HashMap<>();
    public boolean eqEnabled;
    public boolean tapeEq;

    public P10Device(String identifier) {
        super(identifier, ProductModel.P10, "P10");
        this.eqCurveSetting = new ChoiceSetting(true, "EQ curve", Setting.Packet.encodeShort(47), new ValueListExtended(this), (byte) 0);
        this.eqCurveSetting.setListener(this);
        this.impedanceSetting = new ChoiceSetting(true, "Impedance", Setting.Packet.encodeShort(54), new ValueListFull(this), (byte) 0);
        this.impedanceSetting.setListener(this);
        ArrayList monoOptions = new ArrayList() {{
            add(new Pair("Stereo", (byte) 0));
            add(new Pair("Mono", (byte) 1));
        }};
        // Shown once the device reports it.
        this.monoSetting = new ChoiceSetting(false, "Mono mode", Setting.Packet.encodeShort(31), monoOptions, (byte) 0);
        this.monoSetting.setListener(this);
        ArrayList feedbackOptions = new ArrayList() {{
            add(new Pair("Local", (byte) 0));
            add(new Pair("Global", (byte) 100));
        }};
        this.feedbackSetting = new ChoiceSetting(true, "Feedback", Setting.Packet.encodeShort(49), feedbackOptions, (byte) 0);
        this.feedbackSetting.setListener(this);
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
            case 31: {
                if (pduLen > 0 && (this.monoSetting.setVisible(true) | this.monoSetting.selectValue(first))) {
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
            case 49: {
                if (pduLen > 0 && this.feedbackSetting.selectValue(first)) {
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
                if (pduLen > 0 && this.impedanceSetting.selectValue(first)) {
                    changed = 5;
                }
                break;
            }
            default:
                return -1;
        }
        return changed;
    }

    // Config labels: 47 the EQ curves (-127 to -121 the EQ set, 64 and 65 the tape curves), 54 the
    // impedances.
    @Override
    protected void applyLabel(final int key, final byte code, final String label) {
        if (key == 47) {
            this.eqCurveNames.put(code, label);
            this.eqEnabled |= code >= -127 && code <= -121;
            this.tapeEq |= code == 64 || code == 65;
            this.eqCurveSetting.setOptions(new ValueListExtended(this));
        } else if (key == 54) {
            this.eqModeNames.put(code, label);
            this.impedanceSetting.setOptions(new ValueListFull(this));
        }
    }

    public static Map<Byte, String> eqMode(P10Device device) {
        return device.eqModeNames;
    }

    public static Map<Byte, String> eqCurves(P10Device device) {
        return device.eqCurveNames;
    }

    public static boolean eqFlag(P10Device device) {
        return device.eqEnabled;
    }

    public static boolean hasTapeEq(P10Device device) {
        return device.tapeEq;
    }

    public boolean isPhaseInverted() {
        return this.phaseSetting.getValue() == 1;
    }

    public void setPhaseInverted(boolean inverted) {
        this.setInvertedPhase(inverted);
    }

    public String getChannelLabel(CHControl control) {
        return P1Device.channelLabel(control, this.channel);
    }

    public Option getSelectedItem() {
        return new Option(this.inputSetting.getValue(), this.inputSetting.getSelectedLabel(), true);
    }

    public void sendItem(Option item) {
        this.inputSetting.chooseValue((byte) item.getId());
    }

    // null while the device has not reported the filter of the selected input.
    public Boolean getUpdaterState() {
        return this.highPass.get(this.inputSetting.getValue());
    }

    public void setItemState(Option item, boolean on) {
        this.sendCommand(22, new byte[]{(byte) item.getId(), (byte) (on ? 1 : 0)});
    }

    public boolean isAvailable() {
        return this.monoSetting.isVisible();
    }

    // Mono mode; null until the device reports it.
    public Boolean getPowerState() {
        return this.isAvailable() ? this.monoSetting.getValue() == 1 : null;
    }

    public void setMonoMode(boolean mono) {
        this.monoSetting.chooseValue(mono ? (byte) 1 : (byte) 0);
    }

    // True while feedback is local (0).
    public boolean getFeedbackState() {
        return this.feedbackSetting.getValue() == 0;
    }

    // Switches between local and global feedback.
    public void resetTapeCurve() {
        this.feedbackSetting.chooseValue(this.feedbackSetting.nextValue());
    }

    public String getEqLabel(CHControl control) {
        return this.eqCurveSetting.getSelectedLabel();
    }

    // Steps to the next curve of the list; the placeholder 0 is not a curve.
    public void resetPhonoCurve() {
        this.eqCurveSetting.setOptions(new ValueListExtended(this));
        byte next = this.eqCurveSetting.nextValue();
        if (next == 0 && this.eqCurveSetting.options.size() > 1) {
            next = (Byte) ((Pair) this.eqCurveSetting.options.get(1)).second;
        }
        this.eqCurveSetting.chooseValue(next);
    }

    public String getMaxLevel() {
        return this.impedanceSetting.getSelectedLabel();
    }

    // The impedance applies once an EQ curve is chosen.
    public boolean isDetailVisible() {
        return this.eqCurveSetting.getValue() != 0;
    }

    // Steps the impedance to the next value of the list.
    public void clickItem(Option item, View view) {
        this.impedanceSetting.setOptions(new ValueListFull(this));
        this.impedanceSetting.chooseValue(this.impedanceSetting.nextValue());
    }

    // Set when a packet came with another protocol version: the app needs an update.
    public boolean isDisplayStatus() {
        return (this.capabilities & 2) != 0;
    }
}
