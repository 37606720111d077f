/*
 * Single callback that delivers an event code, the source device, an integer value and a byte
 * payload.
 */
package device2;

public interface DataListener {
    public void onData(int event, Device2 device, int value, byte[] data);
}
