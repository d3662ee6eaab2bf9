/*
 * Declares three no-argument callbacks named prepare, reset and finish; the interface sets no call
 * order.
 */
package unnamed;

public interface StateCallbacks {
    void prepare();
    void reset();
    void finish();
}
