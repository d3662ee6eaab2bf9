/*
 * Reads a binary grid of float values from a file and interpolates it at arbitrary coordinates.
 * The constructor stores where each header field lies, opens the file read-only and runs
 * readHeader, which fills the grid size, extent, value range and cell sizes that interpolate
 * depends on. interpolate maps a point to a 4x4 block of cell indices, fetches each value through
 * readValue at dataOffset + index * recordSize, and blends the values with cubic weights. Every
 * read shares the one 8-byte buffer and the file's seek position, so each read relies on the seek
 * made just before it.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class GridFile {

    public int columnCount;
    public int rowCount;
    public double minX;
    public double maxX;
    public double minY;
    public double maxY;
    public double minValue;
    public double maxValue;
    public double cellWidth;
    public double cellHeight;

    /**
     * Scratch space for every header and data read; 8 bytes holds a double, the widest field read.
     */
    public byte[] buffer = new byte[8];
    public final String directory;
    public final String fileName;
    public boolean bigEndian;
    /**
     * File position of each header field; a cell size offset of -1 means that size is computed
     * from the extent instead of read.
     */
    public long columnCountOffset;
    public long rowCountOffset;
    public long minXOffset;
    public long maxXOffset;
    public long minYOffset;
    public long maxYOffset;
    public long minValueOffset;
    public long maxValueOffset;
    public long cellWidthOffset;
    public long cellHeightOffset;
    public int dataOffset;
    public int recordSize;
    public final RandomAccessFile file;

    public GridFile(String directory, String fileName) throws IOException {
        // Default layout: bigEndian false, counts at 4 and 6, six doubles at 8 through 48, no
        // stored cell sizes (-1), and values from byte 56 in 4-byte records.
        this(directory, fileName, false, 4, 6, 8, 16, 24, 32, 40, 48, -1, -1, 56, 4);
    }

    public double interpolate(double x, double y) {
        // Bicubic interpolation over the 4x4 neighbourhood of grid cells around the point

        if (x <= minX + cellWidth || x >= maxX - cellWidth || y <= minY + cellHeight || y >= maxY - cellHeight)
            return 0;

        // xKoef is the point's fraction across its cell, e.g. minX 0, cellWidth 2, x 5 gives 0.5;
        // yKoef is the fraction measured from the far side.
        double xKoef = (x - minX) / cellWidth - Math.floor((x - minX) / cellWidth);
        double yKoef = 1 - ((y - minY) / cellHeight - Math.floor((y - minY) / cellHeight));

        int[] points = new int[16];
        // Row-major index of the point's cell, e.g. columnCount 10, column 2.5, row 3.7 gives
        // (int)(2.5 + 30) = 32. The entries below fill a 4x4 block from one row and column before
        // it to two after it.
        points[5] = (int) ((x - minX) / cellWidth + Math.floor((y - minY) / cellHeight) * columnCount);
        points[0] = points[5] - columnCount - 1;
        points[1] = points[5] - columnCount;
        points[2] = points[5] - columnCount + 1;
        points[3] = points[5] - columnCount + 2;
        points[4] = points[5] - 1;
        points[6] = points[5] + 1;
        points[7] = points[5] + 2;
        points[8] = points[5] + columnCount - 1;
        points[9] = points[5] + columnCount;
        points[10] = points[5] + columnCount + 1;
        points[11] = points[5] + columnCount + 2;
        points[12] = points[5] + columnCount * 2 - 1;
        points[13] = points[5] + columnCount * 2;
        points[14] = points[5] + columnCount * 2 + 1;
        points[15] = points[5] + columnCount * 2 + 2;

        double[] v = new double[16];

        for (int i = 0; i < v.length; i++) {
            v[i] = readValue(file, points[i]);
            // A value outside [minValue, maxValue] beyond a 0.0001 tolerance makes the whole
            // result 0.
            if (v[i] > maxValue + 0.0001 || v[i] < minValue - 0.0001)
                return 0;
        }

        double[] a = new double[4];
        // Catmull-Rom weights for the four columns. They sum to 1, and xKoef 0 gives 0, 1, 0, 0,
        // which returns the cell's own column exactly.
        a[0] = -0.5 * xKoef + xKoef * xKoef - 0.5 * xKoef * xKoef * xKoef;
        a[1] = 1 - 2.5 * xKoef * xKoef + 1.5 * xKoef * xKoef * xKoef;
        a[2] = 0.5 * xKoef + 2. * xKoef * xKoef - 1.5 * xKoef * xKoef * xKoef;
        a[3] = -0.5 * xKoef * xKoef + 0.5 * xKoef * xKoef * xKoef;

        double[] b = new double[4];
        b[0] = -0.5 * yKoef + yKoef * yKoef - 0.5 * yKoef * yKoef * yKoef;
        b[1] = 1 - 2.5 * yKoef * yKoef + 1.5 * yKoef * yKoef * yKoef;
        b[2] = 0.5 * yKoef + 2. * yKoef * yKoef - 1.5 * yKoef * yKoef * yKoef;
        b[3] = -0.5 * yKoef * yKoef + 0.5 * yKoef * yKoef * yKoef;

        double[] m = new double[16];
        // The y weights pair with rows in reverse, so points 0-3 take b[3]. yKoef 1, a point on
        // the row of points[5], gives b[2] = 1 and weights only that row.
        m[0] = a[0] * b[3];
        m[1] = a[1] * b[3];
        m[2] = a[2] * b[3];
        m[3] = a[3] * b[3];
        m[4] = a[0] * b[2];
        m[5] = a[1] * b[2];
        m[6] = a[2] * b[2];
        m[7] = a[3] * b[2];
        m[8] = a[0] * b[1];
        m[9] = a[1] * b[1];
        m[10] = a[2] * b[1];
        m[11] = a[3] * b[1];
        m[12] = a[0] * b[0];
        m[13] = a[1] * b[0];
        m[14] = a[2] * b[0];
        m[15] = a[3] * b[0];

        double h = 0;

        for (int i = 0; i < 16; i++)
            h += m[i] * v[i];

        return h;
    }

    /**
     * Returns false instead of throwing on a wrong marker or any read failure; fields may then be
     * partly filled.
     */
    public final boolean readHeader(RandomAccessFile file) {
        try {
            // Read header
            file.seek(0);
            String header = FileReader2.readString(file, 4);
            if (!header.equals("DSBB"))
                return false;

            file.seek(columnCountOffset);
            file.read(buffer);
            columnCount = FileReader2.readShort(buffer, bigEndian);
            file.seek(rowCountOffset);
            file.read(buffer);
            rowCount = FileReader2.readShort(buffer, bigEndian);

            file.seek(minXOffset);
            file.read(buffer);
            minX = FileReader2.readDouble(buffer, bigEndian);
            file.seek(maxXOffset);
            file.read(buffer);
            maxX = FileReader2.readDouble(buffer, bigEndian);

            file.seek(minYOffset);
            file.read(buffer);
            minY = FileReader2.readDouble(buffer, bigEndian);
            file.seek(maxYOffset);
            file.read(buffer);
            maxY = FileReader2.readDouble(buffer, bigEndian);

            file.seek(minValueOffset);
            file.read(buffer);
            minValue = FileReader2.readDouble(buffer, bigEndian);
            file.seek(maxValueOffset);
            file.read(buffer);
            maxValue = FileReader2.readDouble(buffer, bigEndian);

            if (cellWidthOffset != -1) {
                file.seek(cellWidthOffset);
                file.read(buffer);
                cellWidth = FileReader2.readDouble(buffer, bigEndian);
            } else {
                // Without a stored size, cells span the extent over count - 1 gaps, e.g. minX 0,
                // maxX 90 and columnCount 10 give 10.
                cellWidth = (maxX - minX) / (columnCount - 1);
            }
            if (cellHeightOffset != -1) {
                file.seek(cellHeightOffset);
                file.read(buffer);
                cellHeight = FileReader2.readDouble(buffer, bigEndian);
            } else {
                cellHeight = (maxY - minY) / (rowCount - 1);
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Throws IOException when the file cannot be opened or its header is rejected, closing the
     * file in the second case. Otherwise the file stays open for later reads.
     */
    public GridFile(String directory, String fileName, boolean bigEndian, long columnCountOffset, long rowCountOffset, long minXOffset, long maxXOffset, long minYOffset, long maxYOffset, long minValueOffset, long maxValueOffset, long cellWidthOffset, long cellHeightOffset,
                    int dataOffset, int recordSize) throws IOException {
        this.directory = directory;
        this.fileName = fileName;
        this.bigEndian = bigEndian;
        this.columnCountOffset = columnCountOffset;
        this.rowCountOffset = rowCountOffset;
        this.minXOffset = minXOffset;
        this.maxXOffset = maxXOffset;
        this.minYOffset = minYOffset;
        this.maxYOffset = maxYOffset;
        this.minValueOffset = minValueOffset;
        this.maxValueOffset = maxValueOffset;
        this.cellWidthOffset = cellWidthOffset;
        this.cellHeightOffset = cellHeightOffset;
        this.dataOffset = dataOffset;
        this.recordSize = recordSize;

        // Open input file
        file = openFile(directory, fileName);
        if (file == null)
            throw new IOException("Error opening grid file: " + directory + File.separator + fileName);

        // Read header
        if (!readHeader(file)) {
            file.close();
            throw new IOException("Error reading header of grid file: " + directory + File.separator + fileName);
        }
    }

    public final RandomAccessFile openFile(String directory, String fileName) {
        try {
            return new RandomAccessFile(directory + File.separator + fileName, "r");
        } catch (FileNotFoundException e) {
            // A missing file yields null, which the constructor turns into an IOException.
            return null;
        }
    }

    public final double readValue(RandomAccessFile file, int point) {
        try {
            // Example: dataOffset 56, recordSize 4 and point 32 seek to byte 184.
            file.seek(dataOffset + point * recordSize);
            file.read(buffer);
            return FileReader2.readFloat(buffer, bigEndian);
        } catch (IOException e) {
            // On read failure returns 0, which interpolate then range-checks like any stored
            // value.
            return 0;
        }
    }
}
