/*
 * An immutable list that holds exactly one element, with get, subList, iteration, spliterator and
 * toString all answered from that single field.
 */
package unnamed;

import java.util.Collections;
import java.util.Spliterator;

@SuppressWarnings("serial")
public final class SingletonImmutableList extends ImmutableList{

      public final transient Object element;

      public SingletonImmutableList(Object element) {
        this.element = CheckUtil.checkNotNull(element);
      }
      
	@Override
	public Object get(int paramInt) {
        // Size is fixed at 1, so 0 is the only valid index.
        CheckUtil.checkElementIndex(paramInt, 1);
        return element; 
	}

	@Override
	public ImmutableList subList(int fromIndex, int toIndex) {
        CheckUtil.checkPositionIndexes(fromIndex, toIndex, 1);
        // Bounds run from 0 to 1, so the only sublists are empty, (0,0) or (1,1), or the whole
        // list, which is returned as itself.
        return (fromIndex == toIndex) ? ImmutableList.of() : this;
	}

	@Override
	public UnmodifiableIterator iterator() {
        return Iterators.singletonIterator(element);
	}

	@Override
	public int size() {
		return 1;
	}

    @Override
    public Spliterator spliterator() {
      return Collections.singleton(element).spliterator();
    }

	@Override
    public String toString() {
      // A list holding a prints as [a].
      return '[' + element.toString() + ']';
    }
}
