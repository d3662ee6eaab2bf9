/*
 * Reads and writes a view's transition alpha, and falls back to the plain alpha once the
 * transition-alpha methods are found missing at run time.
 */
package unnamed;

import android.view.View;

public class TransitionAlphaHelper extends ViewUtilsBase {

    /**
     * This flag is static and shared by every instance: the first NoSuchMethodError clears it, and
     * from then on each call on any instance goes straight to the plain alpha.
     */
    public static boolean transitionAlphaSupported = true;

    @Override
    public float getAlpha(View view) {
        if (transitionAlphaSupported) {
            try {
                return view.getTransitionAlpha();
            } catch (NoSuchMethodError nse) {
                transitionAlphaSupported = false;
            }
        }
        return view.getAlpha();
    }

    @Override
    public void setAlpha(View view, float alpha) {
        if (transitionAlphaSupported) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError nse) {
                transitionAlphaSupported = false;
            }
        }
        view.setAlpha(alpha);
    }

    /**
     * Both stable-alpha hooks do nothing in this helper.
     */
    @Override
    public void storeStableAlpha(View view) {}

    @Override
    public void restoreStableAlpha(View view) {}
}
