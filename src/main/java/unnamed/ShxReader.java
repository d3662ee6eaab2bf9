package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of a .shx file; the number of records follows from the file length, 8 bytes
 * per record after the 100-byte header.
 */
public class ShxReader {

    public LittleEndianInputStream reader;
    public int fileCode;
    public int fileLength;
    public int version;
    public int shapeType;
    public int recordCount;

    public ShxReader(InputStream inputStream) {
        reader = new LittleEndianInputStream(new BufferedInputStream(inputStream));
    }

    /**
     * Throws IOException when the file is too short or not a shapefile index (file code 9994).
     */
    public void read() throws IOException {
        fileCode = reader.readInt();
        if (fileCode != 9994) {
            throw new IOException("Not a shapefile index, file code " + fileCode);
        }
        reader.skipBytes(20);
        fileLength = reader.readInt();
        version = reader.readIntLE();
        shapeType = reader.readIntLE();
        recordCount = (fileLength * 2 - 100) / 8;
        reader.close();
    }

    public int getShapeType() {
        return shapeType;
    }

    public int getRecordCount() {
        return recordCount;
    }
}
