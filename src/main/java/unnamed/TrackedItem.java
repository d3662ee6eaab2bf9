/*
 * Exposes an id, a position and a style; create returns a PersistedEvent built from those three
 * values.
 */
package unnamed;

public abstract class TrackedItem {

    public static TrackedItem create(long itemId, Source2 position, SavedValues source) {
        return new PersistedEvent(itemId, position, source);
    }

    public abstract long getId();

    public abstract Source2 getPosition();

    public abstract SavedValues getStyle();
}
