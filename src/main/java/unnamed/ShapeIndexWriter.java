package unnamed;

import java.util.ArrayList;

/**
 * Holds the .shx contents: a header and one IndexRecord per shape.
 */
public class ShapeIndexWriter {
    public ShapeFileHeader header;
    public ArrayList<IndexRecord> indexRecords = new ArrayList<IndexRecord>();

    public ShapeIndexWriter(int shapeType) {
        header = new ShapeFileHeader(shapeType);
    }

    /**
     * Each index record takes 8 bytes, 4 words of the file length.
     */
    public void addRecord(IndexRecord record) {
        indexRecords.add(record);
        header.fileLengthWords += 4;
    }
}
