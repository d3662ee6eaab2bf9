/*
 * A final DataAdapter that adds no members, so all of its behavior comes from the interface
 * itself.
 */
package unnamed;

public final class EmptyAdapter implements DataAdapter {
}
