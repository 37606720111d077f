package device2;

import android.util.Pair;

import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The L1 line preamplifier. It follows the session of the other devices: cmd 0 announces it, cmd 3
 * answers the config request and makes it ready, and every control is echoed with its own command:
 * 17 power, 18 mute, 21 input, 23 phase.
 */
public class Device4 extends SessionDevice {
    // Output channel from cmd 52, -1 until reported.
    public int channel = -1;
    public ChoiceSetting monoSetting;
    public ChoiceSetting displaySetting;
    // Last display mode other than Volume, -1 until one is reported.
    public byte savedDisplayMode = -1;
    // Cmd 53 sets lock bit 8, the coupling hint.
    public ChoiceSetting couplingSetting;
    public ChoiceSetting impedanceSetting;
    // Connector type per input code from cmd 28: 0 unbalanced, 1 balanced.
    public final Map<Byte, Byte> inputTypes = new HashMap<>();
    // Raw cmd 19 value, -1 until reported.
    public int volumeRaw = -1;

    public Device4(String identifier) {
        super(identifier, ProductModel.L1, "L1");
        ArrayList monoOptions = new ArrayList() {{
            add(new Pair("Stereo", (byte) 0));
            add(new Pair("Mono", (byte) 1));
        }};
        // Shown once the device reports it.
        this.monoSetting = new ChoiceSetting(false, "Mono mode", Setting.Packet.encodeShort(31), monoOptions, (byte) 0);
        this.monoSetting.setListener(this);
        ArrayList displayOptions = new ArrayList() {{
            add(new Pair("Off", (byte) 1));
            add(new Pair("Status", (byte) 0));
            add(new Pair("Volume", (byte) 2));
        }};
        this.displaySetting = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), displayOptions, (byte) 0);
        this.displaySetting.setListener(this);
        ArrayList couplingOptions = new ArrayList() {{
            add(new Pair("Direct", (byte) 0));
            add(new Pair("Capacitor", (byte) 1));
        }};
        this.couplingSetting = new ChoiceSetting(true, "Coupling", Setting.Packet.encodeShort(53), couplingOptions, (byte) 0);
        this.couplingSetting.setListener(this);
        ArrayList impedanceOptions = new ArrayList() {{
            add(new Pair("High Z", (byte) 0));
            add(new Pair("Low", (byte) 1));
        }};
        this.impedanceSetting = new ChoiceSetting(true, "Impedance", Setting.Packet.encodeShort(54), impedanceOptions, (byte) 0);
        this.impedanceSetting.setListener(this);
    }

    @Override
    protected int parseCommand(final int cmd, final byte[] pdu, final int pduLen, final byte first) {
        int changed = 0;
        switch (cmd) {
            case 19: {
                // [hi, lo]: bit 15 volume disabled, bit 14 locked, low 10 bits the level; an echo
                // carries the level byte alone and keeps the flag bits.
                if (pduLen > 0) {
                    final int raw = pduLen > 1 ? Packet.bytesToUnsignedShort(pdu[0], pdu[1])
                            : (Math.max(this.volumeRaw, 0) & 0xc000) | Packet.unsignedByte(first);
                    if (raw != this.volumeRaw) {
                        this.volumeRaw = raw;
                        changed = 5;
                    }
                }
                break;
            }
            case 28: {
                // [input code, type]
                if (pduLen > 1 && !Byte.valueOf(pdu[1]).equals(this.inputTypes.put(pdu[0], pdu[1]))) {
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
            case 52: {
                if (pduLen > 0 && this.channel != first) {
                    this.channel = first;
                    changed = 5;
                }
                break;
            }
            case 53: {
                // Bit 0x80: capacitor coupling is suggested for the selected input.
                if (pduLen > 0) {
                    final int bits = (first & 0x80) != 0 ? this.lockBits | 8 : this.lockBits & ~8;
                    if (this.couplingSetting.selectValue((byte) (first & 0x7f)) | bits != this.lockBits) {
                        changed = 5;
                    }
                    this.lockBits = bits;
                }
                break;
            }
            case 54: {
                if (pduLen > 0 && this.impedanceSetting.selectValue(first)) {
                    changed = 5;
                }
                break;
            }
            case 64: {
                if (pduLen > 0 && this.displaySetting.selectValue(first)) {
                    // Volume (2) is a passing mode; applyDefaultInput returns to the mode before it.
                    if (first != 2) {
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

    public void selectInput(int code) {
        this.inputSetting.chooseValue((byte) code);
    }

    public boolean hasInputSelected() {
        return this.inputSetting.getSelectedIndex() >= 0;
    }

    public Option getCurrentInputInfo() {
        int index = this.inputSetting.getSelectedIndex();
        return index < 0 ? null : new Option(index + 1, this.inputSetting.getSelectedLabel(), true);
    }

    public int getOutputValue() {
        return this.channel;
    }

    public boolean isVisibleMono() {
        return this.monoSetting.isVisible();
    }

    // null until the device reports its mono mode.
    public Boolean getMonoSetting() {
        return this.isVisibleMono() ? this.monoSetting.getValue() == 1 : null;
    }

    public void setMonoMode(boolean mono) {
        this.monoSetting.chooseValue(mono ? (byte) 1 : (byte) 0);
    }

    public boolean isStereoFlag() {
        return (this.lockBits & 1) != 0;
    }

    public boolean isInputLocked() {
        return (this.lockBits & 2) != 0;
    }

    public boolean isMonoFlag() {
        return (this.lockBits & 4) != 0;
    }

    public boolean isPhaseFlagged() {
        return (this.lockBits & 8) != 0;
    }

    // Volume enabled; null until the device reports its volume.
    public Boolean isLimited() {
        return this.volumeRaw < 0 ? null : (this.volumeRaw & 0x8000) == 0;
    }

    public boolean isClipping() {
        return this.volumeRaw >= 0 && (this.volumeRaw & 0x4000) != 0;
    }

    // Raw 200 is 0 dB, one step is 0.5 dB; -100 dB and below show as "-- dB".
    public String getCurrentGainText() {
        if (this.volumeRaw < 0) {
            return null;
        }
        final float db = (this.volumeRaw & 0x3ff) / 2.0F - 100.0F;
        if (db == 0.0F) {
            return "0.0 dB";
        }
        return db <= -100.0F ? "-- dB" : String.format(Locale.US, "%+.1f dB", db);
    }

    @Override
    public Float getBalance() {
        return this.volumeRaw < 0 ? null : Math.min(18.0F, (this.volumeRaw & 0x3ff) / 2.0F - 100.0F);
    }

    @Override
    public Float getGain() {
        return -100.0F;
    }

    @Override
    public Float getPeakLevel() {
        return 18.0F;
    }

    // cmd 19 with the level byte, (dB + 100) * 2, as the L10 sends it.
    @Override
    public void setVolume(float level) {
        this.sendCommand(19, new byte[]{level <= -100.0F ? (byte) 0
                : (byte) (int) Math.min(236.0F, Math.max(1.0F, (level + 100.0F) * 2.0F))});
    }

    public boolean isInputType(byte mode) {
        return this.displaySetting.getValue() == mode;
    }

    public void setDisplayMode(byte mode) {
        this.displaySetting.chooseValue(mode);
    }

    // Returns the display to the mode used before Volume, Status when none was seen.
    public void applyDefaultInput() {
        this.setDisplayMode(this.savedDisplayMode == -1 ? (byte) 0 : this.savedDisplayMode);
    }

    public int getInputCoupling() {
        return this.couplingSetting.getValue();
    }

    public int getInputImpedance() {
        return this.impedanceSetting.getValue();
    }

    public boolean isAnalogInput() {
        return Byte.valueOf((byte) 0).equals(this.inputTypes.get(this.inputSetting.getValue()));
    }

    public boolean isDigitalInput() {
        return Byte.valueOf((byte) 1).equals(this.inputTypes.get(this.inputSetting.getValue()));
    }

    // Set when a packet came with another protocol version: the app needs an update.
    public boolean isAuthenticated() {
        return (this.capabilities & 2) != 0;
    }
}
