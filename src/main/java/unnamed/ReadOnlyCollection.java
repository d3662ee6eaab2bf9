/*
 * Base for read-only, serializable collections. Every mutator throws
 * UnsupportedOperationException. toArray either copies a slice of a backing array, when a subclass
 * supplies one with its start and end, or fills the array through copyElements.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;

public abstract class ReadOnlyCollection extends AbstractCollection implements Serializable {
   public static final Object[] EMPTY_ARRAY = new Object[0];

   @Override
   public final Object[] toArray() {
      return this.toArray(EMPTY_ARRAY);
   }

   @Override
   public final Object[] toArray(Object[] target) {
      // getClass makes a null target fail with NullPointerException before any work is done.
      target.getClass();
      int size = this.size();
      int length = target.length;
      // A target that is too small is replaced: either by a copy of the backing slice typed like
      // the target, or by a new array of the target's component type with exactly size slots.
      if (length < size) {
         Object[] backing = this.backingArray();
         if (backing != null) {
            // This path returns directly, so copyElements is never called for array-backed
            // subclasses.
            return Arrays.copyOfRange(backing, this.arrayStart(), this.arrayEnd(), target.getClass());
         } else {
            if (length != 0) {
               target = Arrays.copyOf(target, 0);
            }

            target = Arrays.copyOf(target, size);
         }
      } else if (length > size) {
         // The slot right after the last element is set to null; with size 3 in a length-5 target,
         // index 3 becomes null and index 4 is untouched.
         target[size] = null;
      }

      this.copyElements(target, 0);
      return target;
   }

   /**
    * Null means not array-backed. toArray calls arrayStart and arrayEnd only when this returns
    * non-null, so a subclass overriding one of the three must override all three.
    */
   public Object[] backingArray() {
      return null;
   }

   public int arrayStart() {
      throw new UnsupportedOperationException();
   }

   public int arrayEnd() {
      throw new UnsupportedOperationException();
   }

   @Override
   public abstract boolean contains(Object element);

   @Override
   public final boolean add(Object element) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean remove(Object element) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean addAll(Collection elements) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean removeAll(Collection elements) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean retainAll(Collection elements) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void clear() {
      throw new UnsupportedOperationException();
   }

   public abstract o52 elementIterator();

   public abstract boolean isPartial();

   /**
    * Writes the elements into target from offset onward; toArray ignores the returned int.
    */
   public abstract int copyElements(Object[] target, int offset);
}
