/*
 * Abstract type joining AbstractComponent and ValueProvider, adding no members itself.
 */
package unnamed;

public abstract class AbstractCrsBase extends AbstractComponent implements ValueProvider  {

}
