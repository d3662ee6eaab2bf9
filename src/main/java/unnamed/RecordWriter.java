package unnamed;

import java.io.IOException;

/**
 * Writes the values of a record.
 */
public interface RecordWriter {
	/**
	 * Writes any object
	 */
	RecordWriter writeValue(FieldDescriptor fd, Object value) throws IOException;
	
	/**
	 * Writes a long value
	 */
	RecordWriter writeLong(FieldDescriptor column, long value) throws IOException;
}
