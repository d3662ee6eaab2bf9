/*
 * Passes every create call unchanged to the wrapped ItemFactory; the Environment2 argument is
 * accepted but not stored.
 */
package unnamed;

public final class ForwardingItemFactory extends AbstractFactory {
    public final ItemFactory delegate;

    public ForwardingItemFactory(Environment2 environment, ItemFactory delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public final ByteArrayParcel create(int resourceId, int width, int height) {
        return this.delegate.create(resourceId, width, height);
    }
}
