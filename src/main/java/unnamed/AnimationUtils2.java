/*
 * Linear interpolation helpers for floats and ints, plus shared interpolator instances for
 * animations. lerpClamped maps value from the input range [inMin, inMax] onto the output range and
 * pins the result to the ends outside that range.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class AnimationUtils2 {

    public static float lerp(float startValue, float endValue, float fraction) {
        return startValue + (fraction * (endValue - startValue));
    }

    public static float lerpClamped(float startValue, float endValue, float inMin, float inMax, float value) {
        if (value <= inMin) {
            return startValue;
        }
        if (value >= inMax) {
            return endValue;
        }
        // Example: start 0, end 10, inMin 2, inMax 6 and value 3 give fraction 0.25 and result
        // 2.5. The checks above also keep inMax equal to inMin from reaching this division.
        return lerp(startValue, endValue, (value - inMin) / (inMax - inMin));
    }

    public static int lerpInt(int start, int end, float fraction) {
        // Only the offset is rounded, e.g. start 0, end 3, fraction 0.5 gives 0 + round(1.5) = 2.
        return start + Math.round(fraction * (end - start));
    }

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public static final TimeInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
    public static final TimeInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();


}
