/*
 * Settings contract layered on Device2. Getters typed Boolean or Float can return null, unlike the
 * primitive isPowered, isLocked and getInputIndex.
 */
package device2;

public interface DeviceSettings2
extends Device2 {
    public void setInvertedPhase(boolean inverted);

    public Boolean getInvertedPhase();

    public Float getMasterVolume();

    public Float getPeakLevel();

    public String getDeviceName();

    public boolean isPowered();

    public void setPowered(boolean powered);

    public void setVolume(float volume);

    public void setMonitor(boolean monitor);

    public Float getBalance();

    public Boolean getDim();

    public int getInputIndex();

    public boolean isLocked();

    public Float getGain();
}
