/*
 * Runs blocks on a wrapped Executor. When the executor throws RejectedExecutionException, the
 * scope context is cancelled with that exception as the cause, and the block is then dispatched
 * through DispatcherProvider.fallback(). close shuts the executor down only when it is an
 * ExecutorService. Equality, hashing and toString all follow the wrapped executor.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class ExecutorDispatcher extends ExecutorDispatcherBase implements DelaySupport {
    public final Executor executor;

    public ExecutorDispatcher(Executor executor) {
        super();
        this.executor = executor;
        ExecutorSupport.prepare(this.getExecutor());
    }

    @Override
    public void dispatch(ScopeContext context, Runnable block) {
        try {
            Executor executor = this.getExecutor();
            TimeSourceHolder.get();
            executor.execute(block);
        } catch (RejectedExecutionException exception) {
            // The context is cancelled first, and the block is then handed to the fallback
            // dispatcher rather than being dropped here.
            TimeSourceHolder.get();
            this.reportRejection(context, exception);
            DispatcherProvider.fallback().dispatch(context, block);
        }
    }

    public final void reportRejection(ScopeContext context, RejectedExecutionException exception) {
        CancelHelpersKt.cancel(context, CancellationFactory.create("The task was rejected", exception));
    }

    @Override
    public void close() {
        Executor executor = this.getExecutor();
        // A plain Executor has no shutdown method, so close does nothing for it.
        ExecutorService service = executor instanceof ExecutorService ? (ExecutorService) executor : null;
        if (service != null) {
            service.shutdown();
        }
    }

    @Override
    public boolean equals(Object other) {
        // Reference comparison of the executors matches the identityHashCode used in hashCode, so
        // two dispatchers that wrap the same executor are equal and hash alike.
        return other instanceof ExecutorDispatcher && ((ExecutorDispatcher) other).getExecutor() == this.getExecutor();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.getExecutor());
    }

    @Override
    public String toString() {
        return this.getExecutor().toString();
    }

    public Executor getExecutor() {
        return this.executor;
    }
}
