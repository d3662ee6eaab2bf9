/*
 * Abstract hooks for a view group's children: child count, start and end positions, per-index
 * weights, scroll range and drag decisions, plus reading and writing a child's margins.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public abstract class MarginCallback {

    public abstract boolean canDragChild(View anchorView, int pos, boolean canDrag);

    public abstract int getChildEnd(View view);

    public abstract float getWeight(int index);

    public abstract int getScrollRange();

    public abstract int getDragDirection(View view, float velocity, float slop);

    public abstract int getChildCount();

    public abstract int getMarginSize(ViewGroup.MarginLayoutParams lp);

    public abstract void setMargins(ViewGroup.MarginLayoutParams lp, int startMargin, int endMargin);

    public abstract int getChildStart();
}
