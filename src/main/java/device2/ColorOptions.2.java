package device2;

import android.graphics.Color;
import android.util.Pair;

import java.util.ArrayList;

class ColorOptions extends ArrayList<Pair<Integer, Byte>> {
    private final DeviceController controller;

    ColorOptions(final DeviceController controller) {
        super();

        this.controller = controller;

        // Keys are packed ARGB ints from android.graphics.Color. Code 7 pairs with TRANSPARENT,
        // whose value is 0.
        add(new Pair<>(Color.RED, (byte) 0));
        add(new Pair<>(Color.GREEN, (byte) 1));
        add(new Pair<>(Color.BLUE, (byte) 2));
        add(new Pair<>(Color.WHITE, (byte) 3));
        add(new Pair<>(Color.YELLOW, (byte) 4));
        add(new Pair<>(Color.MAGENTA, (byte) 5));
        add(new Pair<>(Color.CYAN, (byte) 6));
        add(new Pair<>(Color.TRANSPARENT, (byte) 7));
    }
}
