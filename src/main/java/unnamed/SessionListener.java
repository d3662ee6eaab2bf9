/*
 * Callback pair notified when a session is opened and when it is closed.
 */
package unnamed;

public interface SessionListener {

    void onOpened();

    void onClosed();
}
