/*
 * Supplier that assembles an ExecutorBoundScheduler from four providers: an Executor, a
 * BackendSource, an EventStorage and a TimeSource. get() asks each provider for its value on every
 * call and passes the cast results to newInstance, so each call builds a new scheduler. create is
 * a static shorthand for the constructor.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorBoundFactory implements Supplier
{
    public final Provider2 executorProvider;

    public final Provider2 backendProvider;

    public final Provider2 eventStoreProvider;

    public final Provider2 clockProvider;

    public ExecutorBoundFactory(
            Provider2 executorProvider,
            Provider2 backendProvider,
            Provider2 eventStoreProvider,
            Provider2 clockProvider)
    {
        this.executorProvider = executorProvider;
        this.backendProvider = backendProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.clockProvider = clockProvider;
    }

    @Override
    public ExecutorBoundScheduler get()
    {
        // Each provider must yield the type it is cast to, or the cast throws ClassCastException.
        return newInstance(
                (Executor) executorProvider.get(),
                (BackendSource) backendProvider.get(),
                (EventStorage) eventStoreProvider.get(),
                (TimeSource) clockProvider.get());
    }

    public static ExecutorBoundFactory create(
            Provider2 executorProvider,
            Provider2 backendProvider,
            Provider2 eventStoreProvider,
            Provider2 clockProvider)
    {
        return new ExecutorBoundFactory(
                executorProvider, backendProvider, eventStoreProvider, clockProvider);
    }

    public static ExecutorBoundScheduler newInstance(
            Executor executor, BackendSource backend, EventStorage eventStore, TimeSource clock)
    {
        return new ExecutorBoundScheduler(
                executor, backend, eventStore, clock);
    }
}
