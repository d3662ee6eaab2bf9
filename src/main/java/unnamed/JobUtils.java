/*
 * Static facade that passes job creation, cancellation and activity checks straight to
 * JobFunctions, forwarding every argument unchanged and adding no logic of its own.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class JobUtils {
    public static final CompletableHandle cancellableOf(Job2 task) {
        return JobFunctions.createJob(task);
    }

    /**
     * Mask and the unused argument are handed on as they are; any meaning they have lies in
     * JobFunctions.
     */
    public static CompletableHandle newDefaultJob(Job2 job, int mask, Object unused) {
        return JobFunctions.createDefaultJob(job, mask, unused);
    }

    public static final void cancel(TaskContext context, CancellationException exception) {
        JobFunctions.cancelContextJob(context, exception);
    }

    public static void cancelDefault(TaskContext context, CancellationException exception, int mask, Object unused) {
        JobFunctions.cancelContextJobDefault(context, exception, mask, unused);
    }

    public static final void checkActive(TaskContext context) {
        JobFunctions.ensureContextActive(context);
    }

    /**
     * Only forwards the task to ensureJobActive; nothing is completed here.
     */
    public static final void completeDeferred(Job2 task) {
        JobFunctions.ensureJobActive(task);
    }
}
