/*
 * Holds a request target, an integer priority and a callback in final fields that the constructor
 * assigns once; it has no behaviour of its own.
 */
package unnamed;

public final class TaskRequest
{
    public final RequestTarget target;
    public final int priority;
    public final RequestCallback callback;

    public TaskRequest(
            final RequestTarget target,
            final int priority,
            final RequestCallback callback)
    {
        this.target = target;
        this.priority = priority;
        this.callback = callback;
    }
}
