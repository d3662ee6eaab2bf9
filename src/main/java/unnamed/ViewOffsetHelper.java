/*
 * Keeps a view shifted by the requested offsets from the position it had at its last layout.
 * onViewLayout must run after each layout to record that base position. The setters then store a
 * new offset and call applyOffsets, which moves the view so it sits at the base plus the offset.
 */
package unnamed;

import android.view.View;

public class ViewOffsetHelper {

    public int layoutTop;
    public int layoutLeft;
    public int topAndBottomOffset;
    public int leftAndRightOffset;

    public boolean topAndBottomOffsetEnabled = true;
    public boolean leftAndRightOffsetEnabled = true;

    public final View view;

    public ViewOffsetHelper(View p_view) {
        view = p_view;
    }

    public void applyOffsets() {
        // Moves the view by the difference between the wanted offset and its current one; for
        // example, with layoutTop 100, a current top of 110 and an offset of 25, the view moves
        // down 15 and ends at 125.
        ViewOffsetUtils.offsetTopAndBottom(view, topAndBottomOffset - (view.getTop() - layoutTop));
        ViewOffsetUtils.offsetLeftAndRight(view, leftAndRightOffset - (view.getLeft() - layoutLeft));
    }

    public void onViewLayout() {
        layoutTop = view.getTop();
        layoutLeft = view.getLeft();
    }

    public boolean setLeftAndRightOffset(final int pOffset) {
        // Returns false and leaves the view where it is when this axis is disabled or the offset
        // is unchanged.
        if (leftAndRightOffsetEnabled && leftAndRightOffset != pOffset) {
            leftAndRightOffset = pOffset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public boolean setTopAndBottomOffset(final int pOffset) {
        if (topAndBottomOffsetEnabled && topAndBottomOffset != pOffset) {
            topAndBottomOffset = pOffset;
            applyOffsets();
            return true;
        }
        return false;
    }

    public int getLayoutTop() {
        return layoutTop;
    }

    public int getTopAndBottomOffset() {
        return topAndBottomOffset;
    }
}
