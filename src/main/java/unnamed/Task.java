/*
 * Describes a unit of work carrying inputs, a parallel flag and integer flags; Builder collects an
 * executor, inputs and a parallel choice, and build produces a BuiltTask.
 */
package unnamed;

public abstract class Task {
    public final TaskInput[] inputs;
    public final boolean parallel;
    public final int flags;

    public Task(TaskInput[] inputs, boolean parallel, int flags) {
        this.inputs = inputs;
        // parallel is forced false when inputs is null, whatever was requested.
        this.parallel = inputs != null && parallel;
        this.flags = flags;
    }


    public static class Builder {

        /**
         * No setter exists here, so build passes 0 as flags unless this field is assigned
         * directly.
         */
        public int priority = 0;
        public TaskInput[] inputs;
        public TaskExecutor executor;
        public boolean parallel = true;

        public Builder setExecutor(TaskExecutor executor) {
            this.executor = executor;
            return this;
        }

        public Builder setParallel(boolean parallel) {
            this.parallel = parallel;
            return this;
        }

        public Builder setInputs(TaskInput... inputs) {
            this.inputs = inputs;
            return this;
        }

        public Task build() {
            // build fails the argument check when no executor was set; inputs may still be null,
            // which turns parallel off.
            ArgChecks.checkArgument(getExecutor(this) != null, "execute parameter required");
            return new BuiltTask(this, inputs, parallel, priority);
        }

        public static TaskExecutor getExecutor(Task.Builder builder) {
            return builder.executor;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public abstract void execute(ClientApi.Client library, CompletionWrapper taskWrapper);

    public boolean isParallel() {
        return parallel;
    }

    public final int getFlags() {
        return flags;
    }

    public final TaskInput[] getInputs() {
        return inputs;
    }
}
