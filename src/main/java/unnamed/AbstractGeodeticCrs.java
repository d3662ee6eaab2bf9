/*
 * Abstract subtype of AbstractCrsBase that adds no members of its own.
 */
package unnamed;

public abstract class AbstractGeodeticCrs extends AbstractCrsBase {
}
