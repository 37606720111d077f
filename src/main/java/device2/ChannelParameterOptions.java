/*
 * Pairs parameter-type labels with byte codes 0 to 8 in rising order. Code 5 has no entry, so
 * codes from 6 up sit one index below their value; for example, Display mode, with code 6, is at
 * index 5.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ChannelParameterOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ChannelParameterOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("None", (byte)0));
        add(new Pair<>("Phase polarity", (byte)1));
        add(new Pair<>("Channel mode", (byte)2));
        add(new Pair<>("Feedback", (byte)3));
        add(new Pair<>("Input clock source", (byte)4));
        add(new Pair<>("Display mode", (byte)6));
        add(new Pair<>("LED on/off", (byte)7));
        add(new Pair<>("Color", (byte)8));
    }
}
