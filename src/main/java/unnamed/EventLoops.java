package unnamed;

public abstract class EventLoops {
    /** Creates a new event loop bound to the calling thread. */
    public static final TaskLoop currentEventLoop() {
        // Every call returns a new loop, so no two callers share one.
        return new ThreadLoop(Thread.currentThread());
    }

}
