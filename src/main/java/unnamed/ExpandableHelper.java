/*
 * Keeps an expanded flag and a component id hint for one view and round-trips them through a
 * Bundle. When restoreState finds the view expanded, it calls notifyParentLayout, which reaches
 * the view's parent only when that parent is a CoordinatorLayout.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {

    public final View view;

    public boolean expanded = false;

    public int expandedComponentIdHint = 0;

    /**
     * The component must itself be a View, or the cast throws ClassCastException.
     */
    public ExpandableHelper(ExpandableComponent component) {
        this.view = (View) component;
    }

    /**
     * Calls g with this view only when the parent is a CoordinatorLayout. Any other parent, or no
     * parent, is ignored.
     */
    public final void notifyParentLayout() {
        ViewParent parent = this.view.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).g(this.view);
        }
    }

    /**
     * Missing keys fall back to false and 0, so an empty Bundle leaves the helper collapsed with
     * hint 0 and never touches the parent.
     */
    public void restoreState(Bundle bundle) {
        this.expanded = bundle.getBoolean("expanded", false);
        this.expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        if (this.expanded) {
            notifyParentLayout();
        }
    }

    /**
     * Uses the same keys that restoreState reads, so saving and then restoring gives back both
     * values.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
        return bundle;
    }

    public int getExpandedComponentIdHint() {
        return this.expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpandedComponentIdHint(int hint) {
        this.expandedComponentIdHint = hint;
    }
}
