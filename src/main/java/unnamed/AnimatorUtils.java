/*
 * Plays a list of animators together in an AnimatorSet, and first adds an empty timing animator
 * that lasts until the latest item ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.List;

public abstract class AnimatorUtils {
    public static void playTogetherWithDelay(AnimatorSet set, List<Animator> items) {
        long start = 0L;
        for(int i = 0, c = items.size(); i < c; i++) {
            Animator animator = items.get(i);
            // An item ends at its start delay plus its duration, so a delay of 100 and a duration
            // of 300 end at 400; start keeps the largest such end.
            start = Math.max(start, animator.getDuration() + animator.getStartDelay());
        }
        ValueAnimator delay = ValueAnimator.ofInt(0, 0);
        delay.setDuration(start);
        // Inserting at index 0 changes the caller's list, so the list must be modifiable.
        items.add(0, delay);
        set.playTogether(items);
    }
}
