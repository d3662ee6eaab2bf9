/*
 * Routes a finished task's result back to its continuation. dispatch picks one of three paths:
 * resume directly, hand the task to the continuation's dispatcher when it reports that a dispatch
 * is needed, or run it on the thread's unconfined event loop. resumeWithValue turns the task's
 * stored state into a success or failure outcome. For undispatched resumption, it installs the
 * continuation's thread context and restores it afterwards. Integer modes drive the choice: 4
 * means undispatched, 1 and 2 count as cancellable, and 2 alone counts as atomic.
 */
package unnamed;

public abstract class DispatchUtils
{
    public static final void dispatch(ResumableTask task, int mode)
    {
        Continuation delegate = task.getDelegate();
        boolean undispatched = mode == 4;

        // Resumes directly when undispatched, when the delegate is not dispatcher-bound, or when
        // the mode and the task's resumeMode disagree on cancellability; mode 1 against resumeMode
        // 2 goes on to the dispatcher check, while mode 0 against 1 resumes directly.
        if ((undispatched) || (!(delegate instanceof BoundContinuation)) || isCancellableMode(mode) != isCancellableMode(task.resumeMode))
        {
            resumeWithValue(task, delegate, undispatched);
            return;
        }

        BoundContinuation bound = (BoundContinuation)delegate;

        TaskDispatcher dispatcher = bound.dispatcher;
        ScopeContext context = delegate.getContext();
        if (dispatcher.isDispatchNeeded(context))
        {
            dispatcher.dispatch(context, task);
        }
        else
        {
            // The dispatcher declined, so the task runs on the current thread's unconfined loop.
            runUnconfinedLoop(task);
        }
    }

    public static final void runUnconfinedLoop(ResumableTask task)
    {
        TaskLoop eventLoop = ThreadLoops.INSTANCE.getLoop();
        // A loop already draining unconfined work queues the task for that outer loop instead of
        // resuming here.
        if (eventLoop.isUnconfinedLoopActive())
        {
            eventLoop.dispatchUnconfined(task);
        }
        else
        {
            // The use count is raised before resuming and lowered once on each exit path,
            // including when the fatal-exception handler itself throws.
            eventLoop.incrementUseCount(true);
            try
            {
                // Resume the task, then drain every queued unconfined event before releasing the
                // loop.
                resumeWithValue(task, task.getDelegate(), true);
                while (eventLoop.processUnconfinedEvent()){};
            }
            catch (Throwable e)
            {
                try
                {
                    task.handleFatalException(e, null);
                }
                catch (Throwable th)
                {
                    eventLoop.decrementUseCount(true);
                    throw th;
                }
            }
            eventLoop.decrementUseCount(true);
        }
    }

    public static final void resumeWithValue(ResumableTask task, Continuation delegate, boolean undispatched)
    {
        Object state = task.takeState();
        Throwable exception = task.getExceptionalResult(state);
        Object value;
        if (exception != null)
        {
            Outcome.Companion companion = Outcome.Companion;
            value = OutcomeFailures.createFailure(exception);
        }
        else
        {
            Outcome.Companion companion = Outcome.Companion;
            value = task.getSuccessfulResult(state);
        }
        Object realResult = Outcome.create(value);
        if (undispatched)
        {
            // Resume in place with the continuation's thread context installed.
            BoundContinuation bound = (BoundContinuation)delegate;
            Continuation continuation = bound.continuation;
            Object countOrElement = bound.countOrElement;
            ScopeContext context = continuation.getContext();
            Object oldValue = ThreadContexts.update(context, countOrElement);
            if (oldValue != ThreadContexts.NO_ELEMENTS)
            {
                ContextUtils.updateUndispatchedCompletion(continuation, context, oldValue);
            }
            try
            {
                bound.continuation.resumeWith(realResult);
                UnitValue unit = UnitValue.INSTANCE;
            }
            finally
            {
                // Restoring in finally brings the thread's previous context back even if
                // resumeWith throws.
                ThreadContexts.restore(context, oldValue);
            }
            return;
        }
        delegate.resumeWith(realResult);
    }

    public static final boolean isCancellableMode(int mode)
    {
        // Modes 1 and 2 are cancellable; 0, 4 and any other value are not.
        return (mode == 1) || (mode == 2);
    }

    public static final boolean isAtomicMode(int mode) {

        return mode == 2;
    }
}
