/*
 * Each case builds its input on disk in a temporary folder, hands the file to the reader under
 * test, and asserts counts, field details and values. Each format also has one rejected input: a
 * CSV with a short row, a DXF with no entities section, and a shapefile trio whose index is the
 * .shp itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.velrinex.mobiletopographergis.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Files are checked and read as the import tasks of the screens do: a CSV through
 * TextFileChecker, a DXF through DxfFileReader and DxfUtils, a picked .shp/.shx/.dbf trio through
 * ShapefileGroup, ShapefileReader and DbfReader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormatsImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        MyApplication.appContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes UTF-8 text to a new file in the per-test folder and returns its file Uri; newFile
     * throws if the name already exists within the same test.
     */
    Uri write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return Uri.fromFile(file);
    }

    @Test
    public void csvGivesOneFieldPerColumn() throws Exception {
        TextFileChecker checker = new TextFileChecker(write("p.csv", "name,lat,lon,alt\nA,45.1,10.25,100.5\nB,45.2,10.5,101\n"), ",");
        // 0 is the success status of check().
        assertEquals(0, checker.check());
        assertTrue(checker.isCheckPending());   // the first line is a header
        // Two data rows are counted, without the header line.
        assertEquals(2, checker.getLineCount());
        assertEquals("lon", checker.getFields().get(2).getName());
        // The alt column holds 100.5 and 101, which the checker is expected to class as numeric
        // 'N' with one decimal, matching 100.5.
        assertEquals('N', checker.getFields().get(3).getType());
        assertEquals(1, checker.getFields().get(3).getDecimals());
    }

    @Test
    public void malformedCsvIsRejected() throws Exception {
        TextFileChecker checker = new TextFileChecker(write("bad.csv", "45.1,10.2,100\n45.2,10.3\n"), ",");
        // The second row has two columns against three in the first, and check() answers 4, which
        // getStatusMessage reports as an invalid file.
        assertEquals(4, checker.check());
        assertEquals("Invalid file", TextFileChecker.getStatusMessage(4));
    }

    @Test
    public void dxfEntitiesAndLayersAreFound() throws Exception {
        // DXF is written as pairs of lines, a group code followed by its value. Layer PTS has
        // colour code 62 set to -3, and in DXF a negative colour marks a layer as off.
        String dxf = "0\nSECTION\n2\nTABLES\n0\nTABLE\n2\nLAYER\n0\nLAYER\n2\nPTS\n62\n-3\n0\nENDTAB\n0\nENDSEC\n"
                + "0\nSECTION\n2\nENTITIES\n0\nPOINT\n8\nPTS\n10\n500100.5\n20\n4200300.25\n30\n12.5\n"
                + "0\nLINE\n8\nPTS\n10\n1\n20\n2\n11\n3\n21\n4\n0\nLWPOLYLINE\n8\nPTS\n10\n1\n20\n1\n10\n2\n20\n2\n"
                + "0\nPOLYLINE\n8\nPTS\n66\n1\n70\n8\n0\nVERTEX\n10\n1\n20\n1\n30\n1\n0\nSEQEND\n0\nCIRCLE\n10\n0\n20\n0\n40\n1\n0\nENDSEC\n0\nEOF\n";
        Uri uri = write("p.dxf", dxf);
        DxfFileReader reader = new DxfFileReader(uri);
        assertEquals(0, reader.parse());
        // The test expects the POINT, the LINE, both polyline forms under polygonCount, and the
        // CIRCLE under otherCount.
        assertEquals(Arrays.asList(1, 1, 2, 1), Arrays.asList(reader.pointCount, reader.lineCount, reader.polygonCount, reader.otherCount));
        assertEquals("PTS", reader.getLayers().get(0).name);
        assertEquals(false, reader.getLayers().get(0).visible);

        // the point itself, read as the import tasks read entities
        BufferedReader lines = new BufferedReader(new FileReader(new File(uri.getPath())));
        DxfPoint point = null;
        DxfEntry entry;
        // Group code and value pairs are read until the first POINT. The inner loop then reads
        // that point's pairs up to the next code 0, which starts the following entity.
        while ((entry = DxfUtils.readDxfEntry(lines)) != null && point == null) {
            if (entry.equals(DxfEntry.POINT_TYPE)) {
                point = new DxfPoint();
                while (!(entry = DxfUtils.readDxfEntry(lines)).code.equals("0")) {
                    // Group codes 10, 20 and 30 carry the X, Y and Z values of the entity.
                    if (entry.code.equals("10")) point.x = Double.parseDouble(entry.value);
                    if (entry.code.equals("20")) point.y = Double.parseDouble(entry.value);
                    if (entry.code.equals("30")) point.z = Double.parseDouble(entry.value);
                }
            }
        }
        assertEquals(4200300.25, point.y, 0);
        assertEquals(12.5, point.z, 0);
        // A file with only a HEADER section holds no entities, and parse() answers 4.
        assertEquals(4, new DxfFileReader(write("none.dxf", "0\nSECTION\n2\nHEADER\n0\nENDSEC\n0\nEOF\n")).parse());
    }

    @Test
    public void pickedShapefileTrioGivesPointsAndAttributes() throws Exception {
        String base = folder.getRoot() + File.separator + "pts";
        // Shape type 11 is PointZ in the shapefile format.
        PointShapefileWriter writer = new PointShapefileWriter(11);
        // (byte) 67 and (byte) 78 are the ASCII letters 'C' and 'N', the dBASE character and
        // numeric field types.
        writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
        writer.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
        // The record's x is 10.25 and its y is 45.1, as the getX and getY checks below read them.
        writer.addRecord(new ArrayList<Object>(Arrays.asList("A", 100.5)), new SampleRecord(11, 10.25, 45.1, 148.0, Double.NaN));
        writer.addRecord(new ArrayList<Object>(Arrays.asList("B", 101.0)), new SampleRecord(11, 10.5, 45.2, 149.0, Double.NaN));
        writer.save(base);

        Uri shp = Uri.fromFile(new File(base + ".shp")), shx = Uri.fromFile(new File(base + ".shx")), dbf = Uri.fromFile(new File(base + ".dbf"));
        ShapefileGroup group = new ShapefileGroup(shp, shx, dbf);
        // check() compares the three picked files as one group before any of them is read for
        // data.
        assertEquals(ShapefileGroup.ERR_OK, group.check());
        assertEquals(11, group.getShapeType());
        assertEquals(2, group.getRecordCount());
        assertEquals("ALTITUDE", ((DbfField) group.getRecords().get(1)).getName());

        ShapefileReader shapes = new ShapefileReader(new FileInputStream(base + ".shp"));
        shapes.read(true);
        DbfReader table = new DbfReader(new FileInputStream(base + ".dbf"));
        table.read();
        assertEquals(45.2, shapes.getPoints().get(1).getY(), 0);
        assertEquals(10.5, shapes.getPoints().get(1).getX(), 0);
        assertEquals("B", table.getRecords().get(1).get(0));
        // The numeric DBF field comes back as the Double 101.0, so assertEquals compares objects.
        assertEquals(101.0, table.getRecords().get(1).get(1));

        // an index that does not belong to the .shp is refused
        assertEquals(ShapefileGroup.ERR_DIFFERENT_RECORDCOUNT, new ShapefileGroup(shp, shp, dbf).check());
    }
}
