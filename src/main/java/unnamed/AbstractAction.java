/*
 * Abstract subclass of ActionBase that adds no members of its own.
 */
package unnamed;

public abstract class AbstractAction extends ActionBase{
}
