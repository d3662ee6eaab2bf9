package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a .shx file: the same 100-byte header as the .shp, then for every shape its offset and
 * content length in 16-bit words, both big endian. The stream is closed when done.
 */
public class ShxWriter {

    public OutputStream out;

    public ShxWriter(OutputStream out) {
        this.out = new BufferedOutputStream(out);
    }

    public void write(ShapeIndexWriter index) throws IOException {
        try {
        ShpWriter.writeHeader(out, index.header);
        ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.BIG_ENDIAN);
        for (IndexRecord record : index.indexRecords) {
            b.clear();
            b.putInt(record.offset);
            b.putInt(record.contentLength);
            out.write(b.array());
        }
        } finally {
            out.close();
        }
    }
}
