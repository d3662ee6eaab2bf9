/*
 * Static helpers over Traversable, each rejecting null arguments through Intrinsics first. map
 * wraps a sequence and a Converter in a TransformingSequence. toMutableList drains the sequence
 * through toCollection into a new ArrayList, and toList then passes that list to
 * CollectionsKt.optimizeReadOnlyList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class SequencesKt extends SequenceBase {
    public static final Traversable map(Traversable sequence, Converter transform) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(transform, "transform");
        return new TransformingSequence(sequence, transform);
    }
    /**
     * Appends the items in iterator order to destination, keeps its existing contents and returns
     * that same collection.
     */
    public static final Collection toCollection(Traversable sequence, Collection destination) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Iterator iterator = sequence.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            destination.add(item);
        }
        return destination;
    }
    public static final List toList(Traversable sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
    }
    public static final List toMutableList(Traversable sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return (List) toCollection(sequence, new ArrayList());
    }
}
