/*
 * AbstractJob subtype that always reports itself as not resumable.
 */
package unnamed;

public class NonResumableNode extends AbstractJob {
    @Override
    public boolean isResumable() {
        return false;
    }
}
