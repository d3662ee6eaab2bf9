/*
 * Abstract job and converter whose subclasses must handle errors in onError.
 */
package unnamed;

public abstract class AbstractErrorHandler extends AbstractJob implements Converter {
    public abstract void onError(Throwable throwable);
}
