/*
 * Stand-in for the Easing interface of the it.sephiroth.android.wheel library, which no registry
 * serves: only the member the app implements (easing/EaseInOutSine).
 */
package it.sephiroth.android.wheel.easing;

public interface Easing {

    /**
     * The eased value at time input of duration, starting at startValue and moving by endValue
     * in all.
     */
    double easeInOut(double input, double startValue, double endValue, double duration);
}
