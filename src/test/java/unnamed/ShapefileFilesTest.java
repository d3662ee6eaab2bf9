/*
 * Writes a two-record PointZ shapefile with its index, and a four-field dBase table, to temporary
 * files, then checks raw bytes at fixed offsets and reads the files back. The point loop shows the
 * order of steps needed: each sample goes into the ExtentTracker first. Only then is its index
 * record made, from the offset reached before it and the content length of its record header.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The low-level .shp, .shx and .dbf writers lay files out as the ESRI shapefile description and
 * dBase III do, and the readers get the same values back.
 */
public class ShapefileFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pointZFilesFollowTheShapefileLayout() throws Exception {
        ExtentTracker points = new ExtentTracker(11);
        ShapeIndexWriter index = new ShapeIndexWriter(11);
        // Offsets are counted in 16-bit words; the 100-byte file header puts the first record at
        // word 50.
        int offset = 50;
        for (SampleRecord p : Arrays.asList(new SampleRecord(11, 10.5, 45.25, 120.0, Double.NaN), new SampleRecord(11, 11.0, 44.0, 80.0, Double.NaN))) {
            points.addSample(p);
            index.addRecord(new IndexRecord(offset, ((RecordHeader) points.points.get(points.points.size() - 1)).contentLength));
            // After each sample, the file length so far is where the next record will start: 50 +
            // 4 + 18 = 72 words for the second point.
            offset = points.bounds.fileLengthWords;
        }
        File shp = folder.newFile("p.shp");
        File shx = folder.newFile("p.shx");
        new ShpWriter(new FileOutputStream(shp)).write(points);
        new ShxWriter(new FileOutputStream(shx)).write(index);

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
        assertEquals(9994, b.getInt(0));
        assertEquals(shp.length(), 2L * b.getInt(24));
        // Each PointZ record is an 8-byte header plus 36 bytes of type, X, Y, Z and M, so 100 + 2
        // × 44 = 188 bytes, stored as 94 words at byte 24.
        assertEquals(100 + 2 * (8 + 36), shp.length());
        // The file code, the file length and the record headers are big-endian, and the rest is
        // little-endian. The buffer therefore switches order here, and the record header below is
        // read with reverseBytes.
        b.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1000, b.getInt(28));
        assertEquals(11, b.getInt(32));
        assertEquals(10.5, b.getDouble(36), 0);   // Xmin
        assertEquals(45.25, b.getDouble(60), 0);  // Ymax
        assertEquals(80.0, b.getDouble(68), 0);   // Zmin
        // first record: header (big endian) then type, x, y, z, m
        assertEquals(1, Integer.reverseBytes(b.getInt(100)));
        assertEquals(18, Integer.reverseBytes(b.getInt(104)));
        assertEquals(11, b.getInt(108));
        assertEquals(45.25, b.getDouble(120), 0);
        assertEquals(120.0, b.getDouble(128), 0);
        assertEquals(-1E38, b.getDouble(136), 0);

        ShxReader shxReader = new ShxReader(new FileInputStream(shx));
        shxReader.read();
        assertEquals(11, shxReader.getShapeType());
        assertEquals(2, shxReader.getRecordCount());
        ByteBuffer x = ByteBuffer.wrap(Files.readAllBytes(shx.toPath()));
        assertEquals(72, x.getInt(108));          // second record starts after 50 + 4 + 18 words
    }

    @Test
    public void dbfTableReadsBackItsFieldsAndValues() throws Exception {
        ListPair table = new ListPair();
        DbfField[] fields = {new DbfField("NAME", (byte) 'C', 254, 0), new DbfField("ID", (byte) 'N', 20, 0),
                new DbfField("HEIGHT", (byte) 'N', 14, 3), new DbfField("OK", (byte) 'L', 1, 0)};
        table.items.addAll(Arrays.asList(fields));
        Object[][] rows = {{"Pt ü1", 7, 12.3456, true}, {"", 42, Double.NaN, false}};
        for (Object[] row : rows) {
            ArrayList<Object> values = new ArrayList<>();
            for (int i = 0; i < row.length; i++) {
                values.add(TextFormat.formatValue(row[i], fields[i].type, fields[i].length, fields[i].decimals));
            }
            table.extras.add(values);
        }
        File dbf = folder.newFile("p.dbf");
        new DbfWriter(new FileOutputStream(dbf)).write(table);
        // The file has a 32-byte header, 32 bytes per field and a 1-byte terminator, then for each
        // row a deletion flag plus 254 + 20 + 14 + 1 bytes, and finally 1 end byte, 742 bytes in
        // all.
        assertEquals(32 + 4 * 32 + 1 + 2 * (1 + 254 + 20 + 14 + 1) + 1, dbf.length());

        DbfReader reader = new DbfReader(new FileInputStream(dbf));
        reader.read();
        assertEquals(2, reader.getRecordCount());
        assertEquals("HEIGHT", reader.getFields().get(2).getName());
        assertEquals(3, reader.getFields().get(2).getDecimals());
        // The HEIGHT value 12.3456 comes back rounded to its 3 decimals. Numeric fields without
        // decimals come back as Integer, and the logical field comes back as Boolean.
        assertEquals(Arrays.asList("Pt ü1", 7, 12.346, true), reader.getRecords().get(0));
        // A NaN height reads back as null.
        assertNull(reader.getRecords().get(1).get(2));
        assertEquals(42, reader.getRecords().get(1).get(1));
    }
}
