/*
 * Bidirectional list iterator over positions 0 to size-1 that leaves element lookup to subclasses
 * through elementAt. One cursor index lies between elements: next reads at the cursor and then
 * advances it, while previous steps back and then reads, so alternating calls return the same
 * element.
 */
package unnamed;

import java.util.NoSuchElementException;

public abstract class IndexedIterator extends AbstractListIterator {
    public final int size;
    public int index;

    public IndexedIterator(int length, int position) {
        // The start may equal length, which places the cursor after the last element.
        Preconditions.checkPositionIndex(position, length);
        this.size = length;
        this.index = position;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        return IndexedIterator.this.elementAt(this.index++);
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object previous() {
        if (!this.hasPrevious()) {
            throw new NoSuchElementException();
        }
        return IndexedIterator.this.elementAt(--this.index);
    }

    @Override
    public final int previousIndex() {
        return this.index - 1;
    }

    public abstract Object elementAt(int index);
}
