package unnamed;

/**
 * The 8-byte header in front of every .shp record: the 1-based record number and the length of
 * the record contents in 16-bit words.
 */
public class RecordHeader {
    public int recordNumber = 0;
    public int contentLength = 0;

    public RecordHeader() {
    }

    public RecordHeader(int recordNumber, int contentLength) {
        this.recordNumber = recordNumber;
        this.contentLength = contentLength;
    }

    @Override
    public String toString() {
        return "RecordHeader [" + recordNumber + "] contentLength: " + contentLength + " (16 bit words)";
    }
}
