/*
 * Parses a shapefile stream in two stages. First comes a fixed header: file code and length read
 * with readInt, then version, shape type and bounding ranges read with the LE readers. Then come
 * records, each holding a number and a length in 16-bit words, followed by a shape laid out
 * according to the header's shape type. read runs readHeader, then readRecords, and closes the
 * stream in every case. The shared fields recordNumber and contentLength describe the current
 * record; readRecordHeader must set them before any shape reader or checkCounts uses them. Parsed
 * shapes accumulate in one list per kind.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShapefileReader {

    /**
     * Counts the record headers read by the last readRecords call. A record whose body hit end of
     * stream is still counted.
     */
    public int recordCount;
    public int fileCode;
    public int fileLength;
    public int version;
    public int shapeType;
    public double minX, minY, maxX, maxY;
    public double minZ, maxZ;
    public double minM, maxM;
    public int recordNumber;
    /**
     * Content length of the current record in 16-bit words; the shape readers compare byte counts
     * against 2 * contentLength.
     */
    public int contentLength;

    public final ArrayList unusedShapes = new ArrayList();
    public final ArrayList recordHeaders = new ArrayList();
    public final ArrayList multiPatches = new ArrayList();
    public final ArrayList polygons = new ArrayList();
    public final ArrayList polyLines = new ArrayList();
    public final ArrayList multiPoints = new ArrayList();
    public final ArrayList<SampleRecord> points = new ArrayList<SampleRecord>();


    public LittleEndianInputStream reader = null;


    /**
     * Only buffers and wraps the stream; nothing is read until read or readHeader is called.
     */
    public ShapefileReader(InputStream inputStream) {

        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        reader = new LittleEndianInputStream(bufferedInputStream);
    }

    /**
     * Loops until an EOFException, which ends parsing normally. Any other exception propagates and
     * leaves recordCount unchanged. When readGeometries is false, each body is skipped as 2 *
     * contentLength bytes; for example, a content length of 10 words skips 20 bytes.
     */
    public final void readRecords(boolean readGeometries) throws Exception {
        int count = 0;
        try {
            while (true) {
                readRecordHeader();
                count++;
                if (readGeometries) {
                    readShape();
                } else {
                    reader.skipBytes(2 * contentLength);
                }
            }

        } catch (EOFException e) {
            // end of file reached
        }
        recordCount = count;
    }

    public void read(boolean readGeometries) throws Exception {

        try {
            // The header must be read first because readShape dispatches on the shapeType it sets.
            // The finally block closes the reader even when parsing throws.
            readHeader();
            readRecords(readGeometries);
        } finally {
            reader.close();
        }
    }

    /**
     * Consumes 100 bytes: a 4-byte code, 20 skipped bytes, 4-byte length, version and type, and
     * eight 8-byte doubles.
     */
    public final void readHeader() throws IOException {

        fileCode = reader.readInt();
        reader.skipBytes(20);
        fileLength = reader.readInt();
        version = reader.readIntLE();
        shapeType = reader.readIntLE();
        minX = reader.readDoubleLE();
        minY = reader.readDoubleLE();
        maxX = reader.readDoubleLE();
        maxY = reader.readDoubleLE();
        minZ = reader.readDoubleLE();
        maxZ = reader.readDoubleLE();
        minM = reader.readDoubleLE();
        maxM = reader.readDoubleLE();
    }

    public final void readMultiPatch() throws IOException {

        // The shape is appended before anything is read, so a null shape (type 0) or a failure
        // part-way still leaves an entry in multiPatches.
        MultiPatchShape multiPatchGeometry = new MultiPatchShape();
        multiPatches.add(multiPatchGeometry);

        multiPatchGeometry.setType(reader.readIntLE());

        if (multiPatchGeometry.getType() == 0) {
            return;
        }

        multiPatchGeometry.setMinX(reader.readDoubleLE());
        multiPatchGeometry.setMinY(reader.readDoubleLE());
        multiPatchGeometry.setMaxX(reader.readDoubleLE());
        multiPatchGeometry.setMaxY(reader.readDoubleLE());

        multiPatchGeometry.setNumParts(reader.readIntLE());
        multiPatchGeometry.setNumPoints(reader.readIntLE());
        // Each part costs 8 bytes (an index and a type) and each point 24 bytes (X, Y and Z).
        checkCounts(multiPatchGeometry.getNumParts(), multiPatchGeometry.getNumPoints(), 8, 24);

        int previousIndex = 0;
        for (int i = 0; i < multiPatchGeometry.getNumParts(); i++) {
            previousIndex = readPartIndex(multiPatchGeometry.getNumPoints(), previousIndex);
            multiPatchGeometry.getPartIndices().add(previousIndex);
        }

        for (int i = 0; i < multiPatchGeometry.getNumParts(); i++) {
            multiPatchGeometry.getPartTypes().add(reader.readIntLE());
        }

        for (int i = 0; i < multiPatchGeometry.getNumPoints(); i++) {
            multiPatchGeometry.getPoints().add(new DoublePoint(reader.readDoubleLE(), reader.readDoubleLE()));
        }

        multiPatchGeometry.setMinZ(reader.readDoubleLE());
        multiPatchGeometry.setMaxZ(reader.readDoubleLE());

        for (int i = 0; i < multiPatchGeometry.getNumPoints(); i++) {
            multiPatchGeometry.getZValues().add(reader.readDoubleLE());
        }

        // M data is read only when the content exceeds 60 fixed bytes plus the part and point
        // bytes. For example, 1 part and 5 points need more than 60 + 8 + 120 = 188 bytes, so a
        // contentLength of 100 (200 bytes) triggers the M read.
        if (2 * contentLength > 30 * 2 + 8 * multiPatchGeometry.getNumParts() + 24 * multiPatchGeometry.getNumPoints()) {

            multiPatchGeometry.setMinM(reader.readDoubleLE());
            multiPatchGeometry.setMaxM(reader.readDoubleLE());

            for (int i = 0; i < multiPatchGeometry.getNumPoints(); i++) {
                multiPatchGeometry.getMValues().add(reader.readDoubleLE());
            }
        }
    }

    /**
     * Reads an XY-only multipoint; the Z and M ranges stay NaN and their lists stay empty. The
     * byte count must equal 2 * contentLength exactly, otherwise an Exception naming the record is
     * thrown. For example, 3 points give 40 + 48 = 88 bytes, so the record must declare 44 words.
     */
    public final void readMultiPoint() throws Exception {

        int shapeType = reader.readIntLE();

        if (shapeType == 0) {
            multiPoints.add(new GeometryBuilder());
        } else {
            double minX = reader.readDoubleLE();
            double minY = reader.readDoubleLE();
            double maxX = reader.readDoubleLE();
            double maxY = reader.readDoubleLE();
            int numPoints = reader.readIntLE();
            checkCounts(0, numPoints, 0, 16);

            // Starts at 40 bytes: the shape type, four box doubles and the point count.
            int bytesRead = 4 + 4 * 8 + 4;
            ArrayList pointValues = new ArrayList();
            for (int i = 0; i < numPoints; i++) {
                pointValues.add(new DoublePoint(reader.readDoubleLE(), reader.readDoubleLE()));
                bytesRead += 2 * 8;
            }

            double minZ = Double.NaN;
            double maxZ = Double.NaN;
            ArrayList zValues = new ArrayList();
            double minM = Double.NaN;
            double maxM = Double.NaN;
            ArrayList mValues = new ArrayList();

            if (bytesRead != 2 * contentLength) {
                throw new Exception("Error in MultiPoint. Record Header of record: " + recordNumber +
                        " which has " + numPoints + " points claims length to be " + contentLength +
                        " 16 bit words but we have actually read " + bytesRead + " bytes!");
            }

            multiPoints.add(new GeometryBuilder(shapeType, minX, minY, maxX, maxY, numPoints, pointValues,
                    minZ, maxZ, zValues, false, minM, maxM, mValues));
        }
    }

    /**
     * Adds optional M data to the multipoint layout. The M block is read only for types 0x1C and
     * 0x12, and only when bytes remain after the XY points. For example, with 2 points the XY part
     * ends at 72 bytes, and a contentLength of 52 (104 bytes) lets the 16-byte M range and two
     * 8-byte M values bring the count to exactly 104.
     */
    public final void readMultiPointM() throws Exception {

        int shapeType = reader.readIntLE();

        if (shapeType == 0) {
            multiPoints.add(new GeometryBuilder());

        } else {
            double minX = reader.readDoubleLE();
            double minY = reader.readDoubleLE();
            double maxX = reader.readDoubleLE();
            double maxY = reader.readDoubleLE();
            int numPoints = reader.readIntLE();
            checkCounts(0, numPoints, 0, 16);

            int bytesRead = 4 + 4 * 8 + 4;
            ArrayList pointValues = new ArrayList();
            for (int i = 0; i < numPoints; i++) {
                pointValues.add(new DoublePoint(reader.readDoubleLE(), reader.readDoubleLE()));
                bytesRead += 2 * 8;
            }

            double minZ = Double.NaN;
            double maxZ = Double.NaN;
            ArrayList zValues = new ArrayList();
            double minM = Double.NaN;
            double maxM = Double.NaN;
            ArrayList mValues = new ArrayList();

            boolean hasM = false;
            if (shapeType == 0x1C || shapeType == 0x12) {
                if (bytesRead < 2 * contentLength) {
                    hasM = true;
                    minM = reader.readDoubleLE();
                    bytesRead += 8;
                    maxM = reader.readDoubleLE();
                    bytesRead += 8;
                    for (int i = 0; i < numPoints; i++) {
                        mValues.add(reader.readDoubleLE());
                        bytesRead += 8;
                    }
                }
            }

            if (bytesRead != 2 * contentLength) {
                throw new Exception("Error in MultiPointM. Record Header of record: " + recordNumber +
                        " which has " + numPoints + " points claims length to be " + contentLength +
                        " 16 bit words but we have actually read " + bytesRead + " bytes!");
            }

            multiPoints.add(new GeometryBuilder(shapeType, minX, minY, maxX, maxY, numPoints, pointValues,
                    minZ, maxZ, zValues, hasM, minM, maxM, mValues));
        }

    }

    /**
     * Reads the Z range and Z values only for type 0x12, then optional M data as in
     * readMultiPointM. Z is not optional for that type, so a record too short for its Z block
     * fails the final length check or reaches end of stream.
     */
    public final void readMultiPointZ() throws Exception {

        int shapeType = reader.readIntLE();

        if (shapeType == 0) {
            multiPoints.add(new GeometryBuilder());
        } else {
            double minX = reader.readDoubleLE();
            double minY = reader.readDoubleLE();
            double maxX = reader.readDoubleLE();
            double maxY = reader.readDoubleLE();
            int numPoints = reader.readIntLE();
            checkCounts(0, numPoints, 0, 16);

            int bytesRead = 4 + 4 * 8 + 4;
            ArrayList pointValues = new ArrayList();
            for (int i = 0; i < numPoints; i++) {
                pointValues.add(new DoublePoint(reader.readDoubleLE(), reader.readDoubleLE()));
                bytesRead += 2 * 8;
            }

            double minZ = Double.NaN;
            double maxZ = Double.NaN;
            ArrayList zValues = new ArrayList();
            if (shapeType == 0x12) {
                minZ = reader.readDoubleLE();
                bytesRead += 8;
                maxZ = reader.readDoubleLE();
                bytesRead += 8;
                for (int i = 0; i < numPoints; i++) {
                    zValues.add(reader.readDoubleLE());
                    bytesRead += 8;
                }
            }

            boolean hasM = false;
            double minM = Double.NaN;
            double maxM = Double.NaN;
            ArrayList mValues = new ArrayList();
            if (shapeType == 0x1C || shapeType == 0x12) {
                if (bytesRead < 2 * contentLength) {
                    hasM = true;
                    minM = reader.readDoubleLE();
                    bytesRead += 8;
                    maxM = reader.readDoubleLE();
                    bytesRead += 8;
                    for (int i = 0; i < numPoints; i++) {
                        mValues.add(reader.readDoubleLE());
                        bytesRead += 8;
                    }
                }
            }

            if (bytesRead != 2 * contentLength) {
                throw new Exception("Error in MultiPointZ. Record Header of record: " + recordNumber +
                        " which has " + numPoints + " points claims length to be " + contentLength +
                        " 16 bit words but we have actually read " + bytesRead + " bytes!");
            }

            multiPoints.add(new GeometryBuilder(shapeType, minX, minY, maxX, maxY, numPoints, pointValues,
                    minZ, maxZ, zValues, hasM, minM, maxM, mValues));
        }
    }

    /**
     * Type 0 adds an empty SampleRecord. Otherwise X and Y are read, Z only for type 0x0B, and M
     * for 0x0B or 0x15; coordinates that are not read stay NaN.
     */
    public final void readPoint() throws IOException {

        int shapeType = reader.readIntLE();

        if (shapeType == 0) {
            SampleRecord p = new SampleRecord();
            points.add(p);

        } else {
            double x, y, z, m;

            x = reader.readDoubleLE();
            y = reader.readDoubleLE();
            z = Double.NaN;
            m = Double.NaN;

            if (shapeType == 0x0B) {
                z = reader.readDoubleLE();
            }

            if (shapeType == 0x0B || shapeType == 0x15) {
                m = reader.readDoubleLE();
            }

            SampleRecord p = new SampleRecord(shapeType, x, y, z, m);
            points.add(p);
        }
    }

    public final void readPolygon() throws IOException {

        // The polygon is appended first, so a null shape (type 0) is kept as an empty entry, and a
        // failed read leaves a partial one.
        ShapeGeometry polyGon = new ShapeGeometry();
        polygons.add(polyGon);

        polyGon.setType(reader.readIntLE());

        if (polyGon.getType() == 0) {
            return;
        }

        polyGon.setMinX(reader.readDoubleLE());
        polyGon.setMinY(reader.readDoubleLE());
        polyGon.setMaxX(reader.readDoubleLE());
        polyGon.setMaxY(reader.readDoubleLE());

        polyGon.setNumParts(reader.readIntLE());
        polyGon.setNumPoints(reader.readIntLE());
        // Each 4-byte part index and 16-byte XY point must fit within the record's 2 *
        // contentLength bytes.
        checkCounts(polyGon.getNumParts(), polyGon.getNumPoints(), 4, 16);

        // previousIndex is passed through readPartIndex so that part starts are non-decreasing and
        // below numPoints.
        int previousIndex = 0;
        for (int i = 0; i < polyGon.getNumParts(); i++) {
            previousIndex = readPartIndex(polyGon.getNumPoints(), previousIndex);
            polyGon.getPartIndices().add(previousIndex);
        }

        for (int i = 0; i < polyGon.getNumPoints(); i++) {
            polyGon.getPoints().add(new DoublePoint(reader.readDoubleLE(), reader.readDoubleLE()));
        }

        if (polyGon.getType() == 0x0F) {

            polyGon.setMinZ(reader.readDoubleLE());
            polyGon.setMaxZ(reader.readDoubleLE());

            for (int i = 0; i < polyGon.getNumPoints(); i++) {
                polyGon.getZValues().add(reader.readDoubleLE());
            }
        }

        // M data is present when the content exceeds a fixed size plus the part and point bytes.
        // The fixed size is 44 bytes for 0x19 (type, box and counts) or 60 for 0x0F (adding the Z
        // range). For example, type 0x19 with 1 part and 4 points needs 44 + 4 + 64 = 112 bytes,
        // so a contentLength above 56 triggers the M read.
        if ((polyGon.getType() == 0x19
                && (2 * contentLength > 22 * 2 + 4 * polyGon.getNumParts() + 16 * polyGon.getNumPoints()))
                || (polyGon.getType() == 0x0F &&
                (2 * contentLength > 30 * 2 + 4 * polyGon.getNumParts() + 24 * polyGon.getNumPoints()))) {

            polyGon.hasM = true;
            polyGon.setMinM(reader.readDoubleLE());
            polyGon.setMaxM(reader.readDoubleLE());

            for (int i = 0; i < polyGon.getNumPoints(); i++) {
                polyGon.getMValues().add(reader.readDoubleLE());
            }
        }

        // Runs after all points are read, because each part spans from its start index to start +
        // getPartLength(i) - 1. At position i it stores the negation of isConvexTurn for that
        // span.
        for (int i = 0; i < polyGon.getNumParts(); i++) {

            int startPoint = (Integer) polyGon.getPartIndices().get(i);

            int endPoint = (Integer) polyGon.getPartIndices().get(i) + polyGon.getPartLength(i) - 1;

            boolean convex = Geometry.isConvexTurn(polyGon.getPoints(), startPoint, endPoint);

            polyGon.getPartFlags().add(i, !convex);
        }
    }

    public final void readPolyLine() throws IOException {

        // Same layout and rules as readPolygon, using types 0x0D (with Z) and 0x17 (with optional
        // M), and without part flags.
        PolyLineShape polyLine = new PolyLineShape();
        polyLines.add(polyLine);

        polyLine.setType(reader.readIntLE());

        if (polyLine.getType() == 0) {
            return;
        }

        polyLine.setMinX(reader.readDoubleLE());
        polyLine.setMinY(reader.readDoubleLE());
        polyLine.setMaxX(reader.readDoubleLE());
        polyLine.setMaxY(reader.readDoubleLE());

        polyLine.setNumParts(reader.readIntLE());
        polyLine.setNumPoints(reader.readIntLE());
        checkCounts(polyLine.getNumParts(), polyLine.getNumPoints(), 4, 16);

        int previousIndex = 0;
        for (int i = 0; i < polyLine.getNumParts(); i++) {
            previousIndex = readPartIndex(polyLine.getNumPoints(), previousIndex);
            polyLine.getPartIndices().add(previousIndex);
        }

        for (int i = 0; i < polyLine.getNumPoints(); i++) {
            polyLine.getPoints().add(new DoublePoint(reader.readDoubleLE(), reader.readDoubleLE()));
        }

        if (polyLine.getType() == 0x0D) {

            polyLine.setMinZ(reader.readDoubleLE());
            polyLine.setMaxZ(reader.readDoubleLE());

            for (int i = 0; i < polyLine.getNumPoints(); i++) {
                polyLine.getZValues().add(reader.readDoubleLE());
            }
        }

        if ((polyLine.getType() == 0x17
                && (2 * contentLength > 22 * 2 + 4 * polyLine.getNumParts() + 16 * polyLine.getNumPoints()))
                || (polyLine.getType() == 0x0D &&
                (2 * contentLength > 30 * 2 + 4 * polyLine.getNumParts() + 24 * polyLine.getNumPoints()))) {

            polyLine.hasM = true;
            polyLine.setMinM(reader.readDoubleLE());
            polyLine.setMaxM(reader.readDoubleLE());

            for (int i = 0; i < polyLine.getNumPoints(); i++) {
                polyLine.getMValues().add(reader.readDoubleLE());
            }
        }

    }

    /**
     * Dispatches on the header's shapeType rather than the type stored in each record, so every
     * body is parsed with the file-wide layout. Types 1, 11 and 21 read points; 3, 13 and 23 read
     * polylines; 5, 15 and 25 read polygons; 8, 28 and 18 read multipoints. For any other type
     * nothing is read, and the next readRecordHeader starts at the unread body bytes.
     */
    public final void readShape() throws Exception {

        // read the right shape type

        switch (shapeType) {

            case 31:

                readMultiPatch();

                break;

            case 1:

                readPoint();

                break;

            case 11:

                readPoint();

                break;

            case 21:

                readPoint();

                break;

            case 3:

                readPolyLine();

                break;

            case 23:

                readPolyLine();

                break;

            case 13:

                readPolyLine();

                break;

            case 5:

                readPolygon();

                break;

            case 15:

                readPolygon();

                break;

            case 25:

                readPolygon();

                break;

            case 8:

                readMultiPoint();

                break;

            case 28:

                readMultiPointM();

                break;

            case 18:

                readMultiPointZ();

                break;

            default:

                break;

        }

    }

    /**
     * Sets the shared recordNumber and contentLength that the shape readers and checkCounts depend
     * on, and keeps one RecordHeader per record read.
     */
    public final void readRecordHeader() throws IOException {
        recordNumber = reader.readInt();
        contentLength = reader.readInt();

        RecordHeader recordHeader = new RecordHeader(recordNumber, contentLength);
        recordHeaders.add(recordHeader);
    }

    /**
     * Rejects negative counts, and counts whose minimum size exceeds the record content. The sum
     * is computed in long so that large counts cannot overflow. For example, a contentLength of 20
     * allows 40 bytes, so 1 part at 4 bytes plus 3 points at 16 bytes (52 bytes) throws
     * IOException.
     */
    private void checkCounts(int numParts, int numPoints, int bytesPerPart, int bytesPerPoint) throws IOException {
        long available = 2L * contentLength;
        if (numParts < 0 || numPoints < 0
                || (long) numParts * bytesPerPart + (long) numPoints * bytesPerPoint > available) {
            throw new IOException("Invalid part or point count in record " + recordNumber);
        }
    }

    /**
     * Each index must lie in [0, numPoints) and be at least the previous one. For example, with 5
     * points the indices 0 and 3 pass, but 0, 3, 2 throws at 2; with zero points any part index
     * throws.
     */
    private int readPartIndex(int numPoints, int previousIndex) throws IOException {
        int index = reader.readIntLE();
        if (index < 0 || index >= numPoints || index < previousIndex) {
            throw new IOException("Invalid part index " + index + " in record " + recordNumber);
        }
        return index;
    }

    public int getShapeType() {
        return shapeType;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Returns the reader's own list, so later reads and any caller changes affect the same object.
     */
    public ArrayList getPolygons() {
        return polygons;
    }

    public ArrayList getPolyLines() {
        return polyLines;
    }

    public ArrayList getMultiPoints() {
        return multiPoints;
    }

    public ArrayList<SampleRecord> getPoints() {
        return points;
    }
}
