/*
 * Forwards each call unchanged to android.view.Gravity, passing layoutDirection through so
 * relative gravities resolve to left or right.
 */
package unnamed;

import android.graphics.Rect;
import android.view.Gravity;

public abstract class GravityCompat {
    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }

    public static void apply(int gravity, int w, int h, Rect container, Rect outRect, int layoutDirection) {
        Api.apply(gravity, w, h, container, outRect, layoutDirection);
    }

    public abstract static class Api {
        public static void apply(int gravity, int w, int h, Rect container, Rect outRect, int layoutDirection) {
            Gravity.apply(gravity, w, h, container, outRect, layoutDirection);
        }

        /**
         * Adjusts inoutObj in place so it is placed within display according to gravity.
         */
        public static void applyDisplay(int gravity, Rect display, Rect inoutObj, int layoutDirection) {
            Gravity.applyDisplay(gravity, display, inoutObj, layoutDirection);
        }

        /**
         * Works like apply, except that xAdj and yAdj also offset the placed rectangle within
         * container.
         */
        public static void applyMargins(int gravity, int w, int h, Rect container, int xAdj, int yAdj, Rect outRect, int layoutDirection) {
            Gravity.apply(gravity, w, h, container, xAdj, yAdj, outRect, layoutDirection);
        }
    }
}
