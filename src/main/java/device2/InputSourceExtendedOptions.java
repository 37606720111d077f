/*
 * Builds input source choices as label-to-byte pairs. Most are fixed, but one entry's label
 * depends on the device's left output value. If that value is 25 or 26, the label is formatted
 * through ChDevice.formatValueOf with the device's first slot id; otherwise the entry is a plain
 * DAC mono left with code 25. Two sentinel codes close the list.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class InputSourceExtendedOptions extends ArrayList {
    public final Device3 device;

    public InputSourceExtendedOptions(Device3 device2) {
        super();
        this.device = device2;

        add(new Pair<>("None", (byte) 0));
        add(new Pair<>("Control", (byte) 1));
        add(new Pair<>("Streaming",(byte) 2));
        add(new Pair<>("Digital in 1",(byte) 3));
        add(new Pair<>("Digital in 2",(byte) 4));
        add(new Pair<>("Digital in 3",(byte) 5));
        add(new Pair<>("USB in 1",(byte) 6));
        add(new Pair<>("USB in 2",(byte) 7));
        add(new Pair<>("USB in 3",(byte) 8));
        // Codes do not follow list order: the analog inputs use 16 to 18, while Sync I/O and the
        // HD and clock entries below use 10 to 15.
        add(new Pair<>("Analog in 1",(byte) 16));
        add(new Pair<>("Analog in 2",(byte) 17));
        add(new Pair<>("Analog in 3",(byte) 18));
        add(new Pair<>("Sync I/O",(byte) 10));
        add(new Pair<>("Digital in HD 1",(byte) 0xB));
        add(new Pair<>("Digital in HD 2",(byte) 0xC));
        add(new Pair<>("Digital in HD 3",(byte) 0xD));
        add(new Pair<>("Streaming HD",(byte) 0xE));
        add(new Pair<>("Clock Sync",(byte) 0xF));

        // The labels repeat for codes 19 and 21 and for codes 20 and 22, so a label alone does not
        // identify one code.
        add(new Pair<>("DAC out left",(byte) 19));
        add(new Pair<>("DAC out right",(byte) 20));
        add(new Pair<>("DAC out left",(byte) 21));
        add(new Pair<>("DAC out right",(byte) 22));
        add(new Pair<>("Digital out left",(byte) 23));
        add(new Pair<>("Digital out right",(byte) 24));

        // Exactly one entry is added here: code 25 with a formatted label, code 26 with a
        // formatted label, or code 25 with a fixed label.
        if( ChDevice.outLeftOf(device).getValue() == (byte) 25 )
        {
            add( new Pair<>(ChDevice.formatValueOf( device, "DAC mono left v", ChDevice.slotIdsOf(device)[0]),(byte) 25) );
        }
        else if( ChDevice.outLeftOf(device).getValue() == (byte) 26 )
        {
            add( new Pair<>(ChDevice.formatValueOf( device, "DAC mono right v", ChDevice.slotIdsOf(device)[0]),(byte) 26) );
        }

        else
        {

            add(new Pair<>("DAC mono left",(byte) 25));
        }

        add(new Pair<>("DAC mono left",(byte) 27));

        add(new Pair<>("DAC mono right",(byte) 28));

        // The casts turn 0xFE and 0xFD into the negative bytes -2 and -3, so any match against
        // these codes has to compare byte values.
        add(new Pair<>("Unknown",(byte) 0xFE));
        add(new Pair<>("Unsupported",(byte) 0xFD));

    }
}
