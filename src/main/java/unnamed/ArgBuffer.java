/*
 * Holds slot/value pairs in parallel arrays, filled front to back by add, then restores each value
 * through its ThreadContextSlot into a ScopeContext.
 */
package unnamed;

public final class ArgBuffer {
    public final ScopeContext scope;
    public final Object[] values;
    public final ThreadContextSlot[] slots;
    public int count;

    public ArgBuffer(ScopeContext args, int argCount) {
        scope = args;
        values = new Object[argCount];
        slots = new ThreadContextSlot[argCount];
    }

    public final void add(ThreadContextSlot arg, Object value) {
        values[count] = value;
        slots[count] = arg;
        count++;
    }

    public final void applyAll(ScopeContext scope) {
        // Runs from the last index down to 0, reversing add order; each slot must be non-null, so
        // all positions must be filled first.
        int n = slots.length - 1;
        if (n >= 0) {
            while (true) {
                int next = n - 1;
                ThreadContextSlot arg = slots[n];
                RuntimeChecks.requireNotNull(arg);
                arg.restore(scope, values[n]);
                if (next < 0) {
                    return;
                }
                n = next;
            }
        }
    }
}
