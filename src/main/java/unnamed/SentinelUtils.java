package unnamed;

public abstract class SentinelUtils {
    public static final Object getConditionFalse() {
        return conditionFalse;
    }

    // Returns the task held by a wrapper, or the object itself when it is not wrapped
    public static final AbstractTask unwrap(Object o) {
        WrappedTask wrapper = o instanceof WrappedTask ? (WrappedTask) o : null;
        AbstractTask task;
        if (wrapper != null) {
            task = wrapper.task;
        } else {
            task = null;
        }

        // A wrapper holding a null task falls through to casting the object itself.
        if (task == null) {
            task = (AbstractTask) o;
        }

        return task;
    }

    /**
     * Distinct marker instances. Their identity matters, and the label string only names them.
     */
    public static final Object conditionFalse = new ResultHolder("CONDITION_FALSE");
    public static final Object listEmpty = new ResultHolder("LIST_EMPTY");
}
