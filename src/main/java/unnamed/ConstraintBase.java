/*
 * An abstract, empty subclass of WidgetBase that adds no members of its own.
 */
package unnamed;

public abstract class ConstraintBase extends WidgetBase {

}
