/*
 * Listener for lifecycle and view changes. Each of its six abstract methods receives a
 * ViewportOwner.
 */
package unnamed;

public interface ViewportListener extends ListenerBase {
    public void onCreated(ViewportOwner owner);

    public void onDestroyed(ViewportOwner owner);

    public void onPaused(ViewportOwner owner);

    public void onResumed(ViewportOwner owner);

    public void onSaved(ViewportOwner owner);

    public void onViewChanged(ViewportOwner owner);
}
