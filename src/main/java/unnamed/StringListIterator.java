/*
 * Read-only list iterator over the list held by a StringListHolder, starting at a given index.
 * Navigation calls forward to the backing list's own iterator and cast each element to String;
 * add, remove and set always throw UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public final class StringListIterator implements ListIterator {
    public final ListIterator delegate;
    public final StringListHolder owner;
    public final int startIndex;

    public StringListIterator(StringListHolder owner, int startIndex) {
        this.owner = owner;
        this.startIndex = startIndex;

        this.delegate = StringListHolder.getList(owner).listIterator(startIndex);
    }

    @Override
    public final void add(Object o) {
        // The argument is cast to String before the throw, so a non-String argument gets
        // ClassCastException instead.
        String string = (String) o;
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final boolean hasPrevious() {
        return this.delegate.hasPrevious();
    }

    @Override
    public final Object next() {
        return (String) this.delegate.next();
    }

    @Override
    public final int nextIndex() {
        return this.delegate.nextIndex();
    }

    @Override
    public final Object previous() {
        return (String) this.delegate.previous();
    }

    @Override
    public final int previousIndex() {
        return this.delegate.previousIndex();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object o) {
        String string = (String) o;
        throw new UnsupportedOperationException();
    }
}
