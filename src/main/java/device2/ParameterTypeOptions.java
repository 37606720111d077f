/*
 * Holds the same eight parameter labels and codes as ChannelParameterOptions, 0 to 8 without 5, so
 * each entry after Input clock source sits at its code minus one.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class ParameterTypeOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public ParameterTypeOptions(ChDevice owner) {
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
