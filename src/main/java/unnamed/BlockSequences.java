package unnamed;

import java.util.Iterator;

/**
 * Builds iterators and sequences whose values are produced on demand by a suspending block.
 */
public abstract class BlockSequences {

    /**
     * Creates an iterator that yields the values produced by {@code block}.
     */
    public static final Iterator iterator(SuspendBlock block) {
        SuspendingIterator iterator = new SuspendingIterator();
        iterator.setNextStep(CoroutineFactory.createUnintercepted(block, iterator, iterator));
        return iterator;
    }

    /**
     * Creates a sequence that runs {@code block} anew for every iterator taken from it.
     */
    public static final ValueSequence sequence(SuspendBlock block) {
        return new ValueSequence() {
            @Override
            public Iterator iterator() {
                return BlockSequences.iterator(block);
            }
        };
    }
}
