/*
 * Builds the list of sample-rate-converter sources, whose sync entries depend on which id
 * ChDevice.isFourthSlotOf matches for the controller: 10, 15, or neither. Every case puts Audio in
 * between a clock block and a converter block. Ids 10 and 15 therefore give seven entries (3 + 1 +
 * 3), and any other id gives two: Audio in and a single generic converter entry.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class SampleRateConverterSourceOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    SampleRateConverterSourceOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // These are boxed Byte constants, so they fit Pair<String, Byte> directly, and the
        // branches below share them.
        final Byte
                SYNC_INPUT_HIGH_Z = 0x04,
                SYNC_INPUT_TERMINATED = 0x05,
                INTERNAL_CLOCK_VALUE = 0x01,
                SYNC_INPUT_HIGH_Z_SOURCE = 0x06,
                SYNC_INPUT_TERMINATED_SOURCE = 0x07,
                AUDIO_INPUT = 0x02,
                SAMPLE_RATE_CONVERTER = 0x03;

        // For id 10 the terminated sync input (0x05) comes first, then high-Z (0x04), then the
        // internal clock (0x01).
        if (ChDevice.isFourthSlotOf(controller,  (byte) 10)) {
            add(new Pair<>("Sync 75\u2126", SYNC_INPUT_TERMINATED));
            add(new Pair<>("Sync High-Z", SYNC_INPUT_HIGH_Z));
            add(new Pair<>("Internal clock", INTERNAL_CLOCK_VALUE));
        }
        else if (ChDevice.isFourthSlotOf(controller,  (byte) 15)) {
            // For id 15 the 75Ω label carries 0x04 and the 50Ω label carries 0x05.
            add(new Pair<>("Sync 75\u2126", SYNC_INPUT_HIGH_Z));
            add(new Pair<>("Sync 50\u2126", SYNC_INPUT_TERMINATED));
            add(new Pair<>("Internal clock", INTERNAL_CLOCK_VALUE));
        }

        // Audio in (0x02) is added in every case, between the clock entries and the converter
        // entries.
        add(new Pair<>("Audio in", AUDIO_INPUT));

        if (ChDevice.isFourthSlotOf(controller,  (byte) 10)) {
            // The SRC block repeats the clock choices with converter codes: 0x03 internal, then
            // 0x07 and 0x06 for the sync inputs.
            add(new Pair<>("SRC - Internal", SAMPLE_RATE_CONVERTER));
            add(new Pair<>("SRC - Sync 75\u2126", SYNC_INPUT_TERMINATED_SOURCE));
            add(new Pair<>("SRC - Sync High-Z", SYNC_INPUT_HIGH_Z_SOURCE));
        }
        else if (ChDevice.isFourthSlotOf(controller,  (byte) 15)) {
            add(new Pair<>("SRC - Internal", SAMPLE_RATE_CONVERTER));
            add(new Pair<>("SRC - Sync 75\u2126", SYNC_INPUT_HIGH_Z_SOURCE));
            add(new Pair<>("SRC - Sync 50\u2126", SYNC_INPUT_TERMINATED_SOURCE));
        }
        else {
            // When neither id matches, this single converter entry with 0x03 replaces the three
            // SRC variants.
            add(new Pair<>("Sample rate converter", SAMPLE_RATE_CONVERTER));
        }

    }
}
