/*
 * Lets producers complete a ResultFuture with a result or an exception; set methods forward
 * directly, and try variants return the future's boolean outcome.
 */
package unnamed;

public class CompletionWrapper {
    public final ResultFuture future = new ResultFuture();

    /**
     * Returns the same future the setters complete.
     */
    public AsyncResult getFuture() {
        return future;
    }

    public void setException(Exception exception) {
        future.setException(exception);
    }

    public void set(Object boolResult) {
        future.setResult(boolResult);
    }

    public boolean trySetException(Exception exception) {
        return future.trySetException(exception);
    }

    public boolean trySet(Object result) {
        return future.trySetResult(result);
    }
}
