/*
 * Wraps a context in a scope, adding a createElement value when ContinuationKey.KEY is absent, and
 * starts suspend blocks through UndispatchedStart with a SuspendWrapper built from the caller's
 * continuation.
 */
package unnamed;

public abstract class CoroutineUtils {
    public static final CoroutineScope createCoroutineScope(CoroutineContext context) {
        if (context.get(ContinuationKey.KEY) == null) {
            context = context.plus(CancelHelpersKt.createElement(null, 1, null));
        }
        return new ContextScope(context);
    }

    public static final Object runSuspend(SuspendBlock block, SuspendContinuation continuation) {
        SuspendWrapper factory = new SuspendWrapper(continuation.getContext(), continuation);
        Object result = UndispatchedStart.startOrReturn(factory, factory, block);
        // When the block suspends, the suspended marker is still returned, after probing the
        // continuation.
        if (result == SuspendMarkers.suspendedMarker()) {
            Coroutines.probeSuspended(continuation);
        }
        return result;
    }
}
