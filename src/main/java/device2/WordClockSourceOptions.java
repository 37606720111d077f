/*
 * Builds the word-clock source list from the id that ChDevice.isFourthSlotOf matches. Ids 10 and
 * 15 each add two sync inputs and the internal clock before Audio in, giving four entries; any
 * other id gives Audio in alone.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

class WordClockSourceOptions extends ArrayList<Pair<String, Byte>> {
    private final DeviceController controller;

    WordClockSourceOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // These codes have the same values as the clock constants in
        // SampleRateConverterSourceOptions.
        final Byte
                INTERNAL_CLOCK_VALUE = 0x01,
                SYNC_INPUT_HIGH_Z = 0x04,
                SYNC_INPUT_TERMINATED = 0x05,
                AUDIO_INPUT = 0x02;


        if (ChDevice.isFourthSlotOf(controller,  (byte) 10)) {
            add(new Pair<>("Sync 75\u2126", SYNC_INPUT_TERMINATED));
            add(new Pair<>("Sync High-Z", SYNC_INPUT_HIGH_Z));
            add(new Pair<>("Internal clock", INTERNAL_CLOCK_VALUE));
        }
        else if (ChDevice.isFourthSlotOf(controller,  (byte) 15)) {
            // For id 15 the 50Ω label takes the terminated code 0x05 and the 75Ω label takes the
            // high-Z code 0x04.
            add(new Pair<>("Sync 50\u2126", SYNC_INPUT_TERMINATED));
            add(new Pair<>("Sync 75\u2126", SYNC_INPUT_HIGH_Z));
            add(new Pair<>("Internal clock", INTERNAL_CLOCK_VALUE));
        }

        // Audio in (0x02) always comes last, and it is the only entry when neither id matches.
        add(new Pair<>("Audio in", AUDIO_INPUT));
    }
}
