/*
 * Keeps a byte array, an int limit and a current limit. The constructor stores only the buffer and
 * sets limit to zero. pushLimit folds the bytes after the limit back into the limit fields and
 * zeroes the current limit.
 */
package unnamed;

public final class ByteArrayReader extends ZigZagCoder {
    public final byte buffer[];
    public int currentLimit = Integer.MAX_VALUE;
    public int bufferSizeAfterLimit;
    public int limit;

    public ByteArrayReader(byte[] buffer, int off, int len, boolean immutable, RegisterHelper helper) {
        super(null);
        this.buffer = buffer;
        this.limit = 0;
    }

    // Sets the current limit to zero and returns the previous one; the argument is not used.
    public final int pushLimit(int byteLimit) {
        int oldLimit = this.currentLimit;
        this.currentLimit = 0;
        // For example, limit 3 and bufferSizeAfterLimit 5 give bufferEnd 8, which leaves
        // bufferSizeAfterLimit at 8 and limit at 0; a total of zero or less leaves limit at that
        // total and bufferSizeAfterLimit at 0.
        int bufferEnd = limit + bufferSizeAfterLimit;
        limit = bufferEnd;
        if (bufferEnd > 0) {
            bufferSizeAfterLimit = bufferEnd;
            limit = bufferEnd - bufferEnd;
        } else {
            bufferSizeAfterLimit = 0;
        }
        return oldLimit;
    }
}
