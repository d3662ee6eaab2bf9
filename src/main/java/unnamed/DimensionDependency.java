/*
 * Holds the resolved size of one widget along one axis and passes it to its dependent nodes the
 * first time it is resolved.
 */
package unnamed;

import java.util.List;

// This class contains the dependency information for a widget's dimension
public class DimensionDependency extends Dependency {
    public int auxValue;

    public DimensionDependency(ConstraintWidget2 widget) {
        super(widget);
        // The axis comes from the widget's class: a HorizontalConstraintWidget gets the horizontal
        // dimension, and any other widget gets the vertical one.
        if (widget instanceof HorizontalConstraintWidget) {
            type = Orientation.HORIZONTAL_DIMENSION;
        } else {
            type = Orientation.VERTICAL_DIMENSION;
        }
    }

    @Override
    public void resolve(int value) {
        // Resolution happens at most once, so later calls keep the first value and do not notify
        // the dependents again.
        if (resolved) {
            return;
        }
        resolved = true;
        this.value = value;
        for (DependencyNode node : (List<DependencyNode>) dependencies) {
            node.update(node);
        }

    }
}
