/*
 * Abstract subtype of AbstractTask that adds no members of its own.
 */
package unnamed;

public abstract class AbstractWorker extends AbstractTask
{
}
