package unnamed;

/**
 * Cooperative cancellable task.
 */
abstract public class AbstractCoroutine extends Job implements Continuation, CoroutineScope {
    public final ScopeContext context;

    /**
     * With registerTask set, the coroutine is attached to the parent job found in the context
     * before its own context is built. The context includes this coroutine, so work started in it
     * sees this coroutine as its parent.
     */
    public AbstractCoroutine(ScopeContext parentContext, boolean registerTask, boolean active) {
        super(active);
        if (registerTask) this.initParentJob((ContinuationKey) parentContext.get(ContinuationKey.KEY));
        this.context = parentContext.plus(this);
    }

    /**
     * Returns the context of this coroutine.
     */
    @Override
    public ScopeContext getCoroutineContext() {
        return this.context;
    }

    /**
     * Returns `true` when this coroutine is active.
     */
    @Override
    public boolean isActive() {
        return super.isActive();
    }

    /**
     * Returns the context of this coroutine.
     */
    @Override
    public final ScopeContext getContext() {
        return context;
    }

    /**
     * Handles the state reached after resuming.
     */
    public void resumeSuccess(Object value) {
        this.complete(value);
    }

    /**
     * Handle a successful completion.
     */
    public void onSuccess(Object value) {
    }

    @Override
    public String nameString() {
        String coroutineName = CoroutineNames.getName(context);
        return coroutineName == null ? super.nameString() : "\"" + coroutineName + "\":" + super.nameString();
    }

    /**
     * Dispatches the final state to the cancellation or success handler.
     */
    @Override
    public final void onCompletionInternal(Object state) {
        // An exceptional state goes to onCancelled; any other state is treated as the success
        // value.
        if (state instanceof ExceptionalResult) {
            ExceptionalResult failure = (ExceptionalResult) state;
            onCancelled(failure.cause, failure.isHandled());
        } else {
            onSuccess(state);
        }
    }

    /**
     * Handle a cancelled coroutine.
     */
    public void onCancelled(Throwable cause, boolean handled) {
    }

    @Override
    public final void handleJobException(Throwable exception) {
        CoroutineExceptions.handleException(this.context, exception);
    }

    @Override
    public String cancelledDescription() {
        return Intrinsics.stringPlus(IdentityUtil.simpleName(this), " was cancelled");
    }

    /**
     * Processes resumed result
     */
    @Override
    public final void resumeWith(Object result) {
        // When makeCompleting returns the suspended marker, completion is not finished yet, so
        // resumeSuccess must not run here.
        Object state = makeCompleting(CompletionStates.toState(result, null, 1, null));
        if (state == SuspendMarkers.SUSPENDED) {
            return;
        }
        this.resumeSuccess(state);
    }

    /**
     * Starts the block with the given start mode and receiver, using this coroutine as its completion.
     */
    public final void startWith(CoroutineStart start, Object param, SuspendBlock block) {
        start.invoke(block, param, this);
    }
}
