/*
 * Abstract source of a long value that subclasses return from now().
 */
package unnamed;

public abstract class Clock {
    public abstract long now();
}
