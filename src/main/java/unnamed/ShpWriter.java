/*
 * Serialises one in-memory block into .shp bytes. writeHeader emits the main header, then each
 * record pairs the RecordHeader and the geometry at the same index, with the contents written into
 * a buffer sized from contentLength. The four write overloads cover multipoints, polygons,
 * polylines and points and share the record, putBox, putPoints and putRange helpers. Every write
 * closes the stream in finally, so a second write on the same instance would go to a closed
 * stream.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Writes a .shp file from one of the in-memory blocks: the 100-byte main header, then for every
 * shape an 8-byte record header (big endian) and its contents (little endian), as the ESRI
 * shapefile technical description lays them out. The stream is closed when done.
 */
public class ShpWriter {

    /**
     * Buffered so the many small record writes are batched before they reach the wrapped stream.
     */
    public OutputStream out;

    public ShpWriter(OutputStream out) {
        this.out = new BufferedOutputStream(out);
    }

    /** Multipoints: types 8, 18 and 28. */
    public void write(ShapeWriter block) throws IOException {
        try {
        writeHeader(out, block.header);
        // Records and geometries are matched by index, so both lists must be the same length and
        // order, as ShapeWriter.addGeometry keeps them.
        for (int i = 0; i < block.geometries.size(); i++) {
            GeometryBuilder g = block.geometries.get(i);
            // The buffer holds 8 + 2*contentLength bytes; contents longer than contentLength words
            // throw BufferOverflowException.
            ByteBuffer b = record(block.records.get(i));
            b.putInt(g.type);
            // A null shape (type 0) writes only its 4-byte type.
            if (g.type != 0) {
                putBox(b, g.minX, g.minY, g.maxX, g.maxY);
                b.putInt(g.numPoints);
                putPoints(b, g.points);
                if (g.type == 18) {
                    putRange(b, g.minZ, g.maxZ, g.zValues);
                }
                // Z comes before M, and M appears only when hasM is set.
                if ((g.type == 18 || g.type == 28) && g.hasM) {
                    putRange(b, g.minM, g.maxM, g.mValues);
                }
            }
            // Writes only the bytes filled so far, not the whole backing array.
            out.write(b.array(), 0, b.position());
        }
        } finally {
            out.close();
        }
    }

    /** Polygons: types 5, 15 and 25. */
    public void write(BoundsAccumulator block) throws IOException {
        try {
        writeHeader(out, block.bounds);
        for (int i = 0; i < block.sources.size(); i++) {
            ShapeGeometry g = (ShapeGeometry) block.sources.get(i);
            ByteBuffer b = record((RecordHeader) block.elements.get(i));
            b.putInt(g.type);
            if (g.type != 0) {
                putBox(b, g.minX, g.minY, g.maxX, g.maxY);
                b.putInt(g.numParts);
                b.putInt(g.numPoints);
                // Each start index points into the points array at the first point of a part.
                for (Object start : g.partIndices) {
                    b.putInt(((Integer) start).intValue());
                }
                putPoints(b, g.points);
                if (g.type == 15) {
                    putRange(b, g.minZ, g.maxZ, g.zValues);
                }
                if ((g.type == 15 || g.type == 25) && g.hasM) {
                    putRange(b, g.minM, g.maxM, g.mValues);
                }
            }
            out.write(b.array(), 0, b.position());
        }
        } finally {
            out.close();
        }
    }

    /** Polylines: types 3, 13 and 23. */
    public void write(ShpFileBlock block) throws IOException {
        try {
        writeHeader(out, block.header);
        for (int i = 0; i < block.shapes.size(); i++) {
            PolyLineShape g = block.shapes.get(i);
            ByteBuffer b = record(block.records.get(i));
            b.putInt(g.type);
            if (g.type != 0) {
                putBox(b, g.minX, g.minY, g.maxX, g.maxY);
                b.putInt(g.numParts);
                b.putInt(g.numPoints);
                for (Object start : g.partIndices) {
                    b.putInt(((Integer) start).intValue());
                }
                putPoints(b, g.points);
                if (g.type == 13) {
                    putRange(b, g.minZ, g.maxZ, g.zValues);
                }
                if ((g.type == 13 || g.type == 23) && g.hasM) {
                    putRange(b, g.minM, g.maxM, g.mValues);
                }
            }
            out.write(b.array(), 0, b.position());
        }
        } finally {
            out.close();
        }
    }

    /** Points: types 1, 11 and 21. */
    public void write(ExtentTracker block) throws IOException {
        try {
        writeHeader(out, block.bounds);
        for (int i = 0; i < block.sources.size(); i++) {
            SampleRecord p = (SampleRecord) block.sources.get(i);
            ByteBuffer b = record((RecordHeader) block.points.get(i));
            b.putInt(p.type);
            if (p.type != 0) {
                b.putDouble(p.x);
                b.putDouble(p.y);
                // Type 11 writes x, y, z, m: 4 + 4*8 = 36 bytes, or 18 words.
                if (p.type == 11) {
                    b.putDouble(p.z);
                }
                if (p.type == 11 || p.type == 21) {
                    b.putDouble(p.value);
                }
            }
            out.write(b.array(), 0, b.position());
        }
        } finally {
            out.close();
        }
    }

    /**
     * The main header shared by .shp and .shx: file code 9994 and the length in 16-bit words (big
     * endian), then version 1000, shape type and the bounding box (little endian). Bounds never
     * set (still infinite) are written as 0.
     */
    public static void writeHeader(OutputStream out, ShapeFileHeader header) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(100);
        b.order(ByteOrder.BIG_ENDIAN);
        // File code, then five unused zero ints, so the length lands at byte 24.
        b.putInt(9994);
        for (int i = 0; i < 5; i++) {
            b.putInt(0);
        }
        b.putInt(header.fileLengthWords);
        // Everything from byte 28 onward is little endian.
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1000);
        b.putInt(header.shapeType);
        // A header with no non-null shapes still holds infinite bounds, so this writes zeros.
        double[] bounds = {header.minX, header.minY, header.maxX, header.maxY, header.minZ, header.maxZ, header.minM, header.maxM};
        for (double value : bounds) {
            b.putDouble(Double.isInfinite(value) ? 0.0 : value);
        }
        out.write(b.array());
    }

    /**
     * A buffer holding the record header, ready for the little-endian contents.
     */
    public static ByteBuffer record(RecordHeader header) {
        // For example, contentLength 18 gives a 44-byte buffer: 8 header bytes and 36 bytes of
        // contents.
        ByteBuffer b = ByteBuffer.allocate(8 + 2 * header.contentLength);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(header.recordNumber);
        b.putInt(header.contentLength);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b;
    }

    public static void putBox(ByteBuffer b, double minX, double minY, double maxX, double maxY) {
        b.putDouble(minX);
        b.putDouble(minY);
        b.putDouble(maxX);
        b.putDouble(maxY);
    }

    public static void putPoints(ByteBuffer b, ArrayList points) {
        for (Object item : points) {
            DoublePoint point = (DoublePoint) item;
            b.putDouble(point.x);
            b.putDouble(point.y);
        }
    }

    /**
     * Writes min, max, then one double per value, with no count, so values must already match
     * numPoints.
     */
    public static void putRange(ByteBuffer b, double min, double max, ArrayList values) {
        b.putDouble(min);
        b.putDouble(max);
        for (Object value : values) {
            b.putDouble(((Double) value).doubleValue());
        }
    }
}
