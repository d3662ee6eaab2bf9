/*
 * Fixed-size ReadOnlyList over the first length slots of an array it stores without copying. It
 * reports itself as not a view, with an array range from 0 to length, and EMPTY is a shared
 * zero-length instance.
 */
package unnamed;

public final class ImmutableObjectList extends ReadOnlyList
{
	public final transient Object[] values;
	public final transient int length;
	
	public ImmutableObjectList(Object[] values, int length) {
		this.values = values;
		this.length = length;
	}

	@Override
	public final boolean isView() {
		return false;
	}

	@Override
	public final int arrayEnd() {
		return this.length;
	}

	@Override
	public final int arrayStart() {
		return 0;
	}

	@Override
	public final Object[] backingArray() {
		return this.values;
	}

	@Override
	public final Object get(int index) {
		// The index is checked against length, not the array size. Then getClass throws
		// NullPointerException on a null element, so get never returns null.
		IndexChecks.checkIndex(index, this.length, "index");
		Object object = this.values[index];
		object.getClass();
		return object;
	}

	@Override
	public final int size() {
		return this.length;
	}

	@Override
	public final int copyInto(Object[] target, int offset) {
		// target must have room for length elements from offset, or arraycopy throws.
		System.arraycopy(this.values, 0, target, offset, this.length);
		return offset + this.length;
	}
	
    public static final ReadOnlyList EMPTY = new ImmutableObjectList(new Object[0], 0);
}
