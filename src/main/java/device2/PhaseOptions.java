package device2;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Polarity codes: 0 is the normal phase and 1 is inverted polarity.
 */
public class PhaseOptions extends ArrayList<Pair<String, Byte>> {
    private final ChDevice owner;

    public PhaseOptions(ChDevice owner) {
        super();
        this.owner = owner;
        add(new Pair<>("In phase", (byte)0));
        add(new Pair<>("Out of phase", (byte)1));
    }
}
