package unnamed;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Helpers for elevation state list animators of a {@link View}.
 */
public abstract class ElevationHelper {

    /**
     * Enabled views in the os0.Y state without os0.Z animate to 0. Other enabled views animate to
     * the given elevation. Every remaining state drops to 0 at once.
     */
    public static void applyElevation(View view, float elevation) {
        int duration = view.getResources().getInteger(au0.a);
        StateListAnimator stateListAnimator = new StateListAnimator();
        int[] pressed = {android.R.attr.state_enabled, os0.Y, -os0.Z};
        int[] enabled = {android.R.attr.state_enabled};
        // StateListAnimator uses the first state set that matches. This specific entry must
        // precede the plain enabled entry, and the empty set must come last.
        stateListAnimator.addState(pressed,
                                   ObjectAnimator.ofFloat(view, "elevation", 0f).setDuration(duration));
        stateListAnimator.addState(enabled,
                                   ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(duration));
        // The empty state set matches any state. Duration 0 makes disabled views lose elevation
        // instantly.
        stateListAnimator.addState(new int[0],
                                   ObjectAnimator.ofFloat(view, "elevation", 0f).setDuration(0));
        view.setStateListAnimator(stateListAnimator);
    }

    /**
     * Single attribute, so it sits at index 0 in the TypedArray read below.
     */
    public static final int[] stateListAnimatorAttrs =
        {
            android.R.attr.stateListAnimator
        };

    /**
     * Sets up the {@link StateListAnimator} for the {@link View} if one is provided in the
     * style.
     *
     * @param view             The view to set the state list animator on.
     * @param attrs            The attributes for the view.
     * @param defStyleAttr     The default style attribute that may contain a StateListAnimator (or you
     *                         can pass 0 if you don't need defStyleAttr)
     * @param defStyleRes      The default style resource that may contain a StateListAnimator (or you
     *                         can pass 0 if you don't need defStyleRes)
     */
    public static void loadStateListAnimator(View view, AttributeSet attrs,
                                             int defStyleAttr, int defStyleRes) {
        Context context = view.getContext();
        TypedArray a =
            d81.i(context, attrs,
                                   stateListAnimatorAttrs,
                                   defStyleAttr,
                                   defStyleRes);
        try {
            // The animator is only replaced when the style defines one; otherwise the view keeps
            // its current animator.
            if (a.hasValue(0)) {
                StateListAnimator stateListAnimator =
                    AnimatorInflater.loadStateListAnimator(
                        context, a.getResourceId(0, 0));
                view.setStateListAnimator(stateListAnimator);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if inflating the animator
            // throws.
            a.recycle();
        }
    }

    public static void setBoundsOutline(View view){
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }
}
