package unnamed;

/**
 * One .shx entry: where a .shp record starts and how long its contents are, both in 16-bit words.
 */
public class IndexRecord {
    public int offset;
    public int contentLength;

    public IndexRecord(int offset, int contentLength) {
        this.offset = offset;
        this.contentLength = contentLength;
    }

    @Override
    public String toString() {
        return "IndexRecord offset: " + offset + ", contentLength: " + contentLength;
    }
}
