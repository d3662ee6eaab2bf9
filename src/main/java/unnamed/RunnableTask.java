/*
 * Scheduled task that runs a Runnable and then notifies its scheduler through afterTask, even when
 * the Runnable throws.
 */
package unnamed;

public final class RunnableTask extends ScheduledTaskBase {
    public final Runnable block;

    public RunnableTask(Runnable runnable, long nanotime, TaskScheduler scheduler) {
        super(nanotime, scheduler);
        this.block = runnable;
    }

    @Override
    public void run() {
        try {
            this.block.run();
        } finally {scheduler.afterTask();}
    }

    @Override
    public String toString() {
        // Names the task by the Runnable's class and identity hash, plus its submission time and
        // scheduler.
        return "Task[" + IdentityUtil.getClassName(this.block) + "@" + IdentityUtil.getIdentityHash(this.block)
                + ", " + submissionTime + ", " + scheduler + "]";
    }
}
