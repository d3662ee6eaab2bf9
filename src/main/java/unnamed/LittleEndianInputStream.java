/*
 * Reads little-endian short, int, long and double values and fixed-length strings from an
 * InputStream. The class extends DataInputStream, which reads big-endian, and also keeps a second
 * DataInputStream over the same source in stream. The little-endian methods read bytes through
 * stream, while readFixedString uses the inherited readFully. Both wrappers pull directly from the
 * same underlying input.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends DataInputStream {

  public DataInputStream stream;

  public LittleEndianInputStream(InputStream in) {
    super(in);
    // Second wrapper over the same input; it does not buffer, so bytes are consumed in the order
    // the methods are called.
    stream = new DataInputStream(in);
  }

  public int readIntLE() throws IOException {
	synchronized(this) {
		int b1 = stream.read();
		int b2 = stream.read();
		int b3 = stream.read();
		int b4 = stream.read();
		if (b4 == -1) {
			throw new EOFException();
		}
		// The first byte read is the least significant, so bytes 0x01 0x02 0x00 0x00 give 0x0201 =
		// 513.
		return (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
	}
  }
  
  public long readLongLE() throws IOException {
		// Bytes are held as long so that the shifts up to 56 bits below keep every bit instead of
		// overflowing an int.
		long b1 = stream.read();
		long b2 = stream.read();
		long b3 = stream.read();
		long b4 = stream.read();
		long b5 = stream.read();
		long b6 = stream.read();
		long b7 = stream.read();
		long b8 = stream.read();
		if (b8 == -1) {
			throw new EOFException();
		}
		// A first byte of 1 followed by seven zero bytes gives 1, and the eighth byte lands in the
		// top 8 bits.
		return (b8 << 56) + (b7 << 48) + (b6 << 40) + (b5 << 32) + (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
  }
  
  public short readShortLE() throws IOException {
	int b1 = stream.read();
	int b2 = stream.read();
	if (b2 == -1) {
		throw new EOFException();
	}
	// The cast keeps the low 16 bits, so bytes 0xFF 0xFF give -1.
	return (short) ((b2 << 8) + b1);
}
  
  public String readFixedString(int count) throws IOException {
	  byte[] bytes = new byte[count];
	  readFully(bytes);
	  // Decodes with the platform default charset, then trim removes leading and trailing
	  // characters at or below space, including NUL padding.
	  return new String(bytes).trim();
  }
  
  public final double readDoubleLE() throws IOException {
      // Reinterprets the eight little-endian bytes as the bit pattern of an IEEE 754 double.
      return Double.longBitsToDouble(readLongLE());
  }
  
}
