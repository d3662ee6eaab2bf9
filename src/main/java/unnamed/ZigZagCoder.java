/*
 * Decodes ZigZag-encoded integers back to signed values; the constructor ignores its source.
 */
package unnamed;

public abstract class ZigZagCoder {

    public static final int DEFAULT_VALUE = 0;

    public ZigZagCoder(CodedInputSource source) {
    }

    public static int decodeZigZag32(int i) {
        // For example, 3 decodes to -2 and 4 decodes to 2.
        return (-(i & 1)) ^ (i >>> 1);
    }

    public static long decodeZigZag64(long j) {
        return (j >>> 1) ^ (-(j & 1));
    }
}
