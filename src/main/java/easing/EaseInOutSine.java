/*
 * Sine ease-in-out curve: it returns startValue at input 0, adds half of endValue midway, and
 * reaches startValue plus endValue when input equals duration.
 */
package easing;

import it.sephiroth.android.wheel.easing.Easing;

public class EaseInOutSine implements Easing {
    @Override
    public double easeInOut(double input, double startValue, double endValue, double duration) {
        double change = -endValue;
        return (change / 2) * (Math.cos(Math.PI * input / duration) - 1) + startValue;
    }
}
