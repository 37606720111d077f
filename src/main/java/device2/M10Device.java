package device2;

import android.util.Pair;

import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * The M10 power amplifier. It follows the session of the other amplifiers (AmplifierDevice): cmd 0
 * announces it, cmd 3 answers the config request and makes it ready, and every control is echoed
 * with its own command: 17 power, 18 mute, 21 input, 23 phase.
 */
public class M10Device extends SessionDevice {
    public ChoiceSetting filterSetting;
    public ChoiceSetting feedbackSetting;
    public ChoiceSetting displaySetting;
    // Last display mode other than Power (2) and Temperature (3), -1 until one is reported.
    public byte savedDisplayMode = -1;
    // Amplifier mode from cmd 50, -1 until reported.
    public int ampMode = -1;
    // From cmd 16: output level 0-255, output power in W and temperature in degrees C; -1 until reported.
    public int level;
    public int power = -1;
    public int temperature = -1;

    public M10Device(String identifier) {
        super(identifier, ProductModel.M10, "M10");
        ArrayList filterOptions = new ArrayList() {{
            add(new Pair("Off", (byte) 0));
            add(new Pair("On", (byte) 1));
        }};
        // Shown once the device reports it.
        this.filterSetting = new ChoiceSetting(false, "Filter", Setting.Packet.encodeShort(24), filterOptions, (byte) 0);
        this.filterSetting.setListener(this);
        ArrayList feedbackOptions = new ArrayList() {{
            add(new Pair("Local", (byte) 0));
            add(new Pair("Global", (byte) 100));
        }};
        this.feedbackSetting = new ChoiceSetting(true, "Feedback", Setting.Packet.encodeShort(49), feedbackOptions, (byte) 0);
        this.feedbackSetting.setListener(this);
        ArrayList displayOptions = new ArrayList() {{
            add(new Pair("Off", (byte) 1));
            add(new Pair("Status", (byte) 0));
            add(new Pair("Power", (byte) 2));
            add(new Pair("Temperature", (byte) 3));
        }};
        this.displaySetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), displayOptions, (byte) 0);
        this.displaySetting.setListener(this);
    }

    @Override
    protected int parseCommand(final int cmd, final byte[] pdu, final int pduLen, final byte first) {
        int changed = 0;
        switch (cmd) {
            case 16: {
                // [level, power hi, power lo, temperature]
                if (pduLen > 3) {
                    this.level = first & 0xff;
                    this.power = Packet.bytesToUnsignedShort(pdu[1], pdu[2]);
                    this.temperature = pdu[3];
                    changed = 5;
                }
                break;
            }
            case 24: {
                if (pduLen > 0 && (this.filterSetting.setVisible(true) | this.filterSetting.selectValue(first))) {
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
            case 50: {
                if (pduLen > 0 && this.ampMode != first) {
                    this.ampMode = first;
                    changed = 5;
                }
                break;
            }
            case 64: {
                if (pduLen > 0 && this.displaySetting.selectValue(first)) {
                    // Power and Temperature are passing modes; sendInputPower returns to the mode before.
                    if (first != 2 && first != 3) {
                        this.savedDisplayMode = first;
                    }
                    changed = 5;
                }
                break;
            }
            default:
                return -1;
        }
        return changed;
    }

    public boolean isMuteOn() {
        return this.muteSetting.getValue() == 1;
    }

    public void setMuteOn(boolean muted) {
        this.muteSetting.chooseValue(muted ? (byte) 1 : (byte) 0);
    }

    public void selectChannel(int code) {
        this.inputSetting.chooseValue((byte) code);
    }

    public String getInputLabel() {
        return this.inputSetting.getSelectedLabel();
    }

    public List getInputList() {
        return this.getSourceOptions();
    }

    public boolean isPowerOn() {
        return (this.lockBits & 1) != 0;
    }

    // null until the device reports its filter.
    public Boolean isFilterOn() {
        return this.filterSetting.isVisible() ? this.filterSetting.getValue() == 1 : null;
    }

    public void setFilterOn(boolean on) {
        this.filterSetting.chooseValue(on ? (byte) 1 : (byte) 0);
    }

    public int getPowerModeIndex() {
        return this.ampMode;
    }

    public String getDisplayNameText() {
        return this.feedbackSetting.getSelectedLabel();
    }

    public float getLevelRatio() {
        return this.level / 255.0F;
    }

    public String getPowerText() {
        return this.power < 0 ? "" : this.power + " W";
    }

    public String getTemperatureText() {
        return this.temperature < 0 ? "" : this.temperature + " \u00b0C";
    }

    public boolean isPowerByte(byte mode) {
        return this.displaySetting.getValue() == mode;
    }

    public void setDimming(byte mode) {
        this.displaySetting.chooseValue(mode);
    }

    // Returns the display to the mode used before Power or Temperature, Status when none was seen.
    public void sendInputPower() {
        this.setDimming(this.savedDisplayMode == -1 ? (byte) 0 : this.savedDisplayMode);
    }

    // Set when a packet came with another protocol version: the app needs an update.
    public boolean isCheckingFlag() {
        return (this.capabilities & 2) != 0;
    }
}
