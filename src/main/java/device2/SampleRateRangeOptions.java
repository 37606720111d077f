/*
 * Maps the two sample-rate ranges to bytes: 0 for rates up to 96 kHz and 1 for rates above 96 kHz.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class SampleRateRangeOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    SampleRateRangeOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        add(new Pair<>("1.0 (up to 96 kHz)", (byte) 0));
        add(new Pair<>("2.0 (above 96 kHz)", (byte) 1));
    }
}
