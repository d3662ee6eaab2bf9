/*
 * Both dispatch and execute forward to one shared limitedDispatcher, with execute supplying an
 * empty scope context; close is refused with IllegalStateException.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Dispatcher for blocking IO work; it hands tasks to a parallelism-limited view of the unlimited scheduler.
 */
public final class IoDispatcher extends ExecutorTaskDispatcher implements Executor {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    /**
     * The parallelism limit comes from the kotlinx.coroutines.io.parallelism system property,
     * defaulting to MapCapacity.atLeast of 64 and the processor count.
     */
    public static final TaskDispatcher limitedDispatcher =
            UnlimitedScheduler.INSTANCE.limitedParallelism(SystemProps.readIntProperty("kotlinx.coroutines.io.parallelism", MapCapacity.atLeast(64, SystemProps.availableProcessors()), 0, 0, 12, null));

    @Override
    public void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO".toString());
    }

    @Override
    public void dispatch(ScopeContext context, Runnable block) {
        limitedDispatcher.dispatch(context, block);
    }

    @Override
    public void execute(Runnable command) {
        dispatch(EmptyScopeContext.INSTANCE, command);
    }


    @Override
    public String toString() { return "Dispatchers.IO"; };
}
