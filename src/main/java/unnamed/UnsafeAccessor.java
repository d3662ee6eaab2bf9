/*
 * Reads and writes primitive values at raw offsets within an object through sun.misc.Unsafe.
 * Boolean and byte access goes to MemoryUtil's big- or little-endian helper, chosen by
 * MemoryUtil.IS_BIG_ENDIAN. Float and double values travel as their int or long bit patterns
 * through the inherited unsafe field.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeAccessor extends UnsafeMemoryBase {
	public UnsafeAccessor(Unsafe unsafe) {
		super(unsafe);
	}
	@Override
	public final void putBoolean(Object obj, long offset, boolean value) {
		if(MemoryUtil.IS_BIG_ENDIAN) {
			MemoryUtil.putBooleanBigEndian(obj, offset, value);
		} else {
			MemoryUtil.putBooleanLittleEndian(obj, offset, value);
		}
	}

	@Override
	public final boolean getBoolean(Object obj, long offset) {
		if(MemoryUtil.IS_BIG_ENDIAN) {
			return MemoryUtil.getBooleanBigEndian(obj, offset);
		} else {
			return MemoryUtil.getBooleanLittleEndian(obj, offset);
		}
	}

	@Override
	public final void putByte(Object obj, long offset, byte value) {
		if(MemoryUtil.IS_BIG_ENDIAN) {
			MemoryUtil.putByteBigEndian(obj, offset, value);
		} else {
			MemoryUtil.putByteLittleEndian(obj, offset, value);
		}
	}

	@Override
	public final float getFloat(Object obj, long offset) {
		return Float.intBitsToFloat(unsafe.getInt(obj, offset));
	}

	@Override
	public final void putDouble(Object obj, long offset, double value) {
		unsafe.putLong(obj, offset, Double.doubleToLongBits(value));
	}

	/**
	 * floatToIntBits collapses every NaN to a single canonical bit pattern, so a NaN's payload
	 * bits are not kept.
	 */
	@Override
	public final void putFloat(Object obj, long offset, float value) {
		unsafe.putInt(obj, offset, Float.floatToIntBits(value));
	}

	@Override
	public final double getDouble(Object obj, long offset) {
		return Double.longBitsToDouble(unsafe.getLong(obj, offset));
	}
}
