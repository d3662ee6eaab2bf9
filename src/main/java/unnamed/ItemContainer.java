/*
 * Keeps a growable array of child widgets. addChild ignores null and the container itself, and
 * doubles capacity when full (4, 8, 16 and so on). clear resets the count and nulls every slot.
 */
package unnamed;

import java.util.Arrays;

public abstract class ItemContainer extends ConstraintWidget implements Container {
    public ConstraintWidget[] children = new ConstraintWidget[4];
    public int childCount = 0;

    @Override
    public void addChild(ConstraintWidget widget) {
        if (widget != this && widget != null) {
            if (childCount + 1 > children.length) {
                children = Arrays.copyOf(children, children.length * 2);
            }
            children[childCount] = widget;
            childCount = childCount + 1;
        }
    }

    @Override
    public void clear() {
        childCount = 0;
        // Nulling the slots releases the old children rather than leaving them behind childCount.
        Arrays.fill(children, null);
    }

    @Override
    public void accept(ConstraintWidgetContainer widgetContainer) {
    }
}
