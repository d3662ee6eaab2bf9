/*
 * Static helpers for jobs and for the job stored in a ScopeContext under ContinuationKey.KEY. The
 * $-prefixed variants treat bit 0 of mask as "argument omitted", replace that argument with null
 * and delegate to CancelHelpersKt.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class JobKt {
    public static final CompletableJob createJob(ContinuationKey parent) {
        return new JobImpl(parent);
    }

    /**
     * Bit 0 set drops the given parent. This variant builds its job through
     * CancelHelpersKt.cancellableOf rather than createJob.
     */
    public static CompletableJob $createDefaultJob(ContinuationKey parent, int mask, Object marker) {
        if ((mask & 1) != 0) {
            parent = null;
        }

        return CancelHelpersKt.cancellableOf(parent);
    }

    /**
     * Does nothing when the context holds no job under ContinuationKey.KEY.
     */
    public static final void cancelContextJob(ScopeContext context, CancellationException cause) {
        ContinuationKey job = (ContinuationKey) context.get(ContinuationKey.KEY);
        if (job != null) {
            job.cancel(cause);
        }
    }

    public static void $cancelContextJobdesc(ScopeContext context, CancellationException cause, int mask, Object marker) {
        if ((mask & 1) != 0) {
            cause = null;
        }

        CancelHelpersKt.cancel(context, cause);
    }

    /**
     * Passes the context's job, if one exists, to CancelHelpersKt.completeDeferred.
     */
    public static final void ensureContextActive(ScopeContext context) {
        ContinuationKey job = (ContinuationKey) context.get(ContinuationKey.KEY);
        if (job != null) {
            CancelHelpersKt.completeDeferred(job);
        }

    }

    /**
     * Throws the job's own cancellation exception once it is no longer active; otherwise returns
     * normally.
     */
    public static final void ensureJobActive(ContinuationKey job) {
        if (!job.isActive()) {
            throw job.getCancellationException();
        }
    }
}
