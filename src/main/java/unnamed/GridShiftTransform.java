/*
 * Computes corrections from binary grid files by bicubic interpolation over a 4x4 stencil of grid
 * nodes. interpolateOffset reads one double per node and interpolateShift reads an east/north pair
 * per node. Both read the six-value header with readGridDouble, find the cell holding the point
 * and build 16 monomial weights from the point's fractional position in that cell. They then
 * gather the 16 surrounding node values and pass weights and values to dotWeights. The two
 * overrides at the end route the inherited entry points to these methods with fixed file paths,
 * and the constructor sets the inherited projection parameters and mode fields.
 */
package unnamed;

import com.velrinex.mobiletopographergis.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * Performs grid shift conversion
 *
 */

public class GridShiftTransform extends CoordinateConverter {

    /**
     * Full path of the grid file under the app's private files directory, in a "gridfiles"
     * subfolder. createEmptyPoint reads shifts from it.
     */
    public static final String etrs89GridPath =
        MyApplication.getAppContext().getFilesDir().toString() + File.separator
            + "gridfiles" + File.separator + "ETRS89_KRASOVSCHI42_2DJ.1.GRD";

    /**
     * Same folder with only a trailing separator and no file name. This is the path
     * computeDistance passes on.
     */
    public static final String gridFilesPath =
        MyApplication.getAppContext().getFilesDir().toString() + File.separator
            + "gridfiles" + File.separator + "";

    public final Ellipsoid ellipsoid;

    public GridShiftTransform() {
        super();
        // The one ellipsoid instance is both kept in the field and handed to the projection
        // parameters below, so both refer to the same object.
        final Ellipsoid etrs89Ellipsoid = new Ellipsoid("", "7024", 6378137.0, 0.0, 298.2572221008827);
        ellipsoid = etrs89Ellipsoid;
        coordinateSystem =
            new ProjectionParams(
                "S-42(58) / Stereo 70",
                "3844",
                6,
                46.0,
                25.0,
                0.99975,
                500000.0,
                500000.0,
                1.0,
                0.0,
                0.0,
                etrs89Ellipsoid,
                CoordinateConverter.greenwich,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                48.26,
                43.43,
                20.26,
                31.41,
                0.0,
                0.0,
                116331.631,
                214460.594,
                1019005.804,
                770778.8,
                "",
                -2,
                -2);
        correctionType = 3;
        calcMode = 1;
        heightMode = 0;
    }

    // evaluates the bicubic surface through the 16 node values; values is overwritten with the coefficients
    public final double dotWeights(double[] weights, double[] values) {
        // Inputs are 1-based, row-major over the 4x4 stencil: nodes 1-4 are the southern row and
        // 13-16 the northern one, so 6, 7, 10 and 11 surround the cell. Index 0 of both arrays is
        // ignored.
        double result = 0;
        // node values and derivatives at the four central nodes
        double[] value = new double[17];
        value[1] = values[6];
        value[2] = values[7];
        value[3] = values[10];
        value[4] = values[11];
        // East derivatives at the four central nodes use one-sided second-order differences. Node
        // 6 looks forward through 7 and 8, and node 7 looks back through 6 and 5; the same pattern
        // holds for nodes 10 and 11.
        value[5] = (-values[8] + value[2] * 4.0 - value[1] * 3.0) / 2.0;
        value[6] = (value[2] * 3.0 - value[1] * 4.0 + values[5]) / 2.0;
        value[7] = (-values[12] + value[4] * 4.0 - value[3] * 3.0) / 2.0;
        value[8] = (value[4] * 3.0 - value[3] * 4.0 + values[9]) / 2.0;
        // North derivatives: nodes 6 and 7 look forward through the next two rows, and nodes 10
        // and 11 look back through the rows below them.
        value[9] = (-values[14] + value[3] * 4.0 - values[6] * 3.0) / 2.0;
        value[10] = (-values[15] + value[4] * 4.0 - values[7] * 3.0) / 2.0;
        value[11] = (values[10] * 3.0 - values[6] * 4.0 + values[2]) / 2.0;
        value[12] = (values[11] * 3.0 - values[7] * 4.0 + values[3]) / 2.0;
        // Cross derivatives come from central differences of the four diagonal neighbours; for
        // node 6 these are nodes 1, 3, 9 and 11, divided by 4.
        value[13] = (values[1] + values[11] - (values[3] + values[9])) / 4.0;
        value[14] = (values[2] + values[12] - (values[4] + values[10])) / 4.0;
        value[15] = (values[5] + values[15] - (values[7] + values[13])) / 4.0;
        value[16] = (values[6] + values[16] - (values[8] + values[14])) / 4.0;

        // coefficients of the surface function
        values[1] = value[1];
        values[2] = value[5];
        values[3] = value[1] * -3.0 + value[2] * 3.0 - value[5] * 2.0 - value[6];
        values[4] = value[1] * 2.0 - value[2] * 2.0 + value[5] + value[6];
        values[5] = value[9];
        values[6] = value[13];
        values[7] = value[9] * -3.0 + value[10] * 3.0 - value[13] * 2.0 - value[14];
        values[8] = value[9] * 2.0 - value[10] * 2.0 + value[13] + value[14];
        values[9] = value[1] * -3.0 + value[3] * 3.0 - value[9] * 2.0 - value[11];
        values[10] = -3.0 * value[5] + value[7] * 3.0 - value[13] * 2.0 - value[15];
        values[11] = value[1] * 9.0 - value[2] * 9.0 - value[3] * 9.0 + 9.0 * value[4] + value[5] * 6.0
            + value[6] * 3.0 - value[7] * 6.0 - value[8] * 3.0 + value[9] * 6.0 - value[10] * 6.0
            + value[11] * 3.0 - value[12] * 3.0 + value[13] * 4.0 + value[14] * 2.0 + value[15] * 2.0
            + value[16];
        values[12] = -6.0 * value[1] + value[2] * 6.0 + value[3] * 6.0 - value[4] * 6.0 - value[5] * 3.0
            - value[6] * 3.0 + value[7] * 3.0 + value[8] * 3.0 - value[9] * 4.0 + value[10] * 4.0
            - value[11] * 2.0 + value[12] * 2.0 - value[13] * 2.0 - value[14] * 2.0 - value[15]
            - value[16];
        values[13] = value[1] * 2.0 - value[3] * 2.0 + value[9] + value[11];
        values[14] = value[5] * 2.0 - value[7] * 2.0 + value[13] + value[15];
        values[15] = -6.0 * value[1] + value[2] * 6.0 + value[3] * 6.0 - 6.0 * value[4] - value[5] * 4.0
            - value[6] * 2.0 + value[7] * 4.0 + value[8] * 2.0 - value[9] * 3.0 + value[10] * 3.0
            - value[11] * 3.0 + 3.0 * value[12] - value[13] * 2.0 - value[14] - value[15] * 2.0
            - value[16];
        values[16] = value[1] * 4.0 - value[2] * 4.0 - value[3] * 4.0 + value[4] * 4.0 + value[5] * 2.0
            + value[6] * 2.0 - value[7] * 2.0 - value[8] * 2.0 + value[9] * 2.0 - value[10] * 2.0
            + value[11] * 2.0 - value[12] * 2.0 + value[13] + value[14] + value[15] + value[16];

        // The result is the sum of coefficient times weight over indices 1 to 16. At We = Wn = 0
        // only index 1 counts, so the result equals node 6's value.
        int i = 1;
        while (i < 17) {
            result += values[i] * weights[i];
            i++;
        }
        return result;
    }

    /**
     * Latitude-like n comes first here, the reverse of interpolateShift's argument order. The
     * result is 0.0 when the point is not strictly inside the usable grid, when any stencil node
     * holds the 999 marker, or when an IOException occurs.
     */
    public final double interpolateOffset(double n, double e, String gridFilePath) {

        // extract correction value from grid file
        // create weights for calculating correction value
        long pos;
        long n1;
        long arrayRow, arrayCol;
        long arrayLineEntries;
        double temp;
        long[] findPointsArrayPos = new long[17];
        double Wn;
        double We;
        long tempLong;
        double[] weights = new double[17];
        double[] corrVals = new double[17];
        long gridFileRecordPos;

        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(gridFilePath, "");

            raf.seek(0);    // set read to position to start of file

            double swlon, swlat, nelon, nelat, loninc, latinc;

            // The header is six little-endian doubles in this fixed order, filling bytes 0 to 47;
            // node records start at byte 48.
            swlon = readGridDouble(raf);
            nelon = readGridDouble(raf);
            swlat = readGridDouble(raf);
            nelat = readGridDouble(raf);
            loninc = readGridDouble(raf);
            latinc = readGridDouble(raf);

            //number of node points in the checkpoint array
            arrayLineEntries = Math.round((nelon - swlon) / loninc + 1.0);

            // The stencil reaches one node west and south of the cell and two nodes east and
            // north. The point must therefore lie more than one increment inside every edge, or
            // the reads would leave the grid rows.
            if (e <= swlon + loninc || e >= nelon - loninc
                || n <= swlat + latinc || n >= nelat - latinc) {
                return 0.0;
            } else {

                //The node point array starts from the South West corner,
                //So reference from (0,0) there.

                arrayCol = (int) ((e - swlon) / loninc);
                // The cell's south-west node index is taken by truncation. With e − swlon = 2.3
                // and loninc 0.5, arrayCol is 4 and We below becomes (2.3 − 2.0) / 0.5 = 0.6.
                arrayRow = (int) ((n - swlat) / latinc);

                arrayCol = Math.abs(Math.round(arrayCol));
                arrayRow = Math.abs(Math.round(arrayRow));

                // Wn and We are the fractional offsets, each in the range 0 to 1, of the point
                // from the cell's south-west node.
                Wn = ((n - (swlat + (latinc * arrayRow))) / latinc);
                We = ((e - (swlon + (loninc * arrayCol))) / loninc);

                //create weights for the curvature surface function
                weights[1] = 1.0;
                weights[2] = We;
                weights[3] = We * We;
                weights[4] = We * We * We;
                weights[5] = Wn;
                weights[6] = We * Wn;
                weights[7] = We * We * Wn;
                weights[8] = We * We * We * Wn;
                weights[9] = Wn * Wn;
                weights[10] = We * Wn * Wn;
                weights[11] = We * We * Wn * Wn;
                weights[12] = We * We * We * Wn * Wn;
                weights[13] = Wn * Wn * Wn;
                weights[14] = We * Wn * Wn * Wn;
                weights[15] = We * We * Wn * Wn * Wn;
                weights[16] = We * We * We * Wn * Wn * Wn;

                //get the 16 node positions surrounding the point
                pos = (arrayRow * arrayLineEntries) + (arrayCol);

                //sixth point
                tempLong = pos + 1;
                findPointsArrayPos[6] = tempLong;
                //first point
                tempLong = ((arrayRow - 1) * arrayLineEntries) + (arrayCol);
                findPointsArrayPos[1] = tempLong;
                findPointsArrayPos[2] = tempLong + 1;
                findPointsArrayPos[3] = tempLong + 2;
                findPointsArrayPos[4] = tempLong + 3;
                //fifth point
                findPointsArrayPos[5] = pos;
                findPointsArrayPos[7] = pos + 2;
                findPointsArrayPos[8] = pos + 3;
                //ninth point
                tempLong = ((arrayRow + 1) * arrayLineEntries) + (arrayCol);
                findPointsArrayPos[9] = tempLong;
                findPointsArrayPos[10] = tempLong + 1;
                findPointsArrayPos[11] = tempLong + 2;
                findPointsArrayPos[12] = tempLong + 3;
                //thirteenth point
                tempLong = ((arrayRow + 2) * arrayLineEntries) + (arrayCol);
                findPointsArrayPos[13] = tempLong;
                findPointsArrayPos[14] = tempLong + 1;
                findPointsArrayPos[15] = tempLong + 2;
                findPointsArrayPos[16] = tempLong + 3;

                int numNotBurnCorrections = 0;
                int i = 1;
                while (i < 17) {

                    n1 = findPointsArrayPos[i];
                    // Each node is one 8-byte double, and node number k sits at byte 48 + 8(k −
                    // 1). With pos = 25, stencil node 6 is number 26 and lies at byte 248.
                    gridFileRecordPos = 48 + (n1 * 0x8) - 0x8;
                    raf.seek(gridFileRecordPos);
                    temp = readGridDouble(raf);
                    // The value is truncated to int, so anything from 999.0 up to just under 1000
                    // counts as the marker. A single marked node discards the whole interpolation.
                    if (Math.round((int) temp) == 999) {
                        numNotBurnCorrections = -1;
                    }
                    corrVals[i] = temp;
                    i++;
                }
                raf.close();

                if (numNotBurnCorrections == 0) {
                    return dotWeights(weights, corrVals);
                } else {
                    return 0.0;
                }
            }
        } catch (IOException ignored) {
        }
        return 0.0;
    }

    /**
     * East comes first here, the reverse of interpolateOffset. Every node stores an east and a
     * north double. The result is a Coordinate of east and north shifts with NaN as the third
     * value, or an empty Coordinate in the same failure cases as interpolateOffset.
     */
    public final Coordinate interpolateShift(double e, double n, String gridFilePath) {

        // extract correction value from grid file
        // create weights for calculating correction value
        long pos;
        long n1;
        double N, E;
        long arrayRow, arrayCol;
        long arrayLineEntries;
        double temp;
        long[] findPointsArrayPos = new long[17];
        double Wn;
        double We;
        long tempLong;
        double[] weights = new double[17];
        double[] corrValsE = new double[17];
        double[] corrValsN = new double[17];
        long gridFileRecordPos;

        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(gridFilePath, "");

            raf.seek(0);    // set read to position to start of file

            double swlon, swlat, nelon, nelat, loninc, latinc;

            swlon = readGridDouble(raf);
            nelon = readGridDouble(raf);
            swlat = readGridDouble(raf);
            nelat = readGridDouble(raf);
            loninc = readGridDouble(raf);
            latinc = readGridDouble(raf);

            //number of node points in the checkpoint array
            arrayLineEntries = Math.round((nelon - swlon) / loninc + 1.0);

            if (e <= swlon + loninc || e >= nelon - loninc
                || n <= swlat + latinc || n >= nelat - latinc) {
                return
                    new Coordinate();
            } else {

                //The node point array starts from the South West corner,
                //So reference from (0,0) there.

                arrayCol = (int) ((e - swlon) / loninc);
                arrayRow = (int) ((n - swlat) / latinc);

                arrayCol = Math.abs(Math.round(arrayCol));
                arrayRow = Math.abs(Math.round(arrayRow));

                Wn = ((n - (swlat + (latinc * arrayRow))) / latinc);
                We = ((e - (swlon + (loninc * arrayCol))) / loninc);

                //create weights for the curvature surface function
                weights[1] = 1.0;
                weights[2] = We;
                weights[3] = We * We;
                weights[4] = We * We * We;
                weights[5] = Wn;
                weights[6] = We * Wn;
                weights[7] = We * We * Wn;
                weights[8] = We * We * We * Wn;
                weights[9] = Wn * Wn;
                weights[10] = We * Wn * Wn;
                weights[11] = We * We * Wn * Wn;
                weights[12] = We * We * We * Wn * Wn;
                weights[13] = Wn * Wn * Wn;
                weights[14] = We * Wn * Wn * Wn;
                weights[15] = We * We * Wn * Wn * Wn;
                weights[16] = We * We * We * Wn * Wn * Wn;

                //get the 16 node positions surrounding the point
                pos = (arrayRow * arrayLineEntries) + (arrayCol);

                //sixth point
                tempLong = pos + 1;
                findPointsArrayPos[6] = tempLong;
                //first point
                tempLong = ((arrayRow - 1) * arrayLineEntries) + (arrayCol);
                findPointsArrayPos[1] = tempLong;
                findPointsArrayPos[2] = tempLong + 1;
                findPointsArrayPos[3] = tempLong + 2;
                findPointsArrayPos[4] = tempLong + 3;
                //fifth point
                findPointsArrayPos[5] = pos;
                findPointsArrayPos[7] = pos + 2;
                findPointsArrayPos[8] = pos + 3;
                //ninth point
                tempLong = ((arrayRow + 1) * arrayLineEntries) + (arrayCol);
                findPointsArrayPos[9] = tempLong;
                findPointsArrayPos[10] = tempLong + 1;
                findPointsArrayPos[11] = tempLong + 2;
                findPointsArrayPos[12] = tempLong + 3;
                //thirteenth point
                tempLong = ((arrayRow + 2) * arrayLineEntries) + (arrayCol);
                findPointsArrayPos[13] = tempLong;
                findPointsArrayPos[14] = tempLong + 1;
                findPointsArrayPos[15] = tempLong + 2;
                findPointsArrayPos[16] = tempLong + 3;

                int numNotBurnCorrections = 0;
                int i = 1;
                while (i < 17) {

                    n1 = findPointsArrayPos[i];
                    // Node records are 16 bytes: the east shift at 48 + 16(k − 1) and the north
                    // shift 8 bytes after it.
                    gridFileRecordPos = 48 + (n1 * 0x10) - 0x10;
                    raf.seek(gridFileRecordPos);
                    temp = readGridDouble(raf);
                    if (Math.round((int) temp) == 999) {
                        numNotBurnCorrections = -1;
                    }
                    corrValsE[i] = temp;
                    gridFileRecordPos = 48 + (n1 * 0x10) - 0x8;
                    raf.seek(gridFileRecordPos);
                    temp = readGridDouble(raf);
                    if (Math.round((int) temp) == 999) {
                        numNotBurnCorrections = -1;
                    }
                    corrValsN[i] = temp;
                    i++;
                }
                raf.close();

                // The marker check covers both components of all 16 nodes, so one bad value
                // cancels both shifts.
                if (numNotBurnCorrections != 0) {
                    return
                        new Coordinate();
                }

                // dotWeights overwrites its values argument but not the weights. That is why the
                // same weights array can serve both components.
                E = dotWeights(weights, corrValsE);
                N = dotWeights(weights, corrValsN);

            } //end of else block, p is in grid

            return new Coordinate(E, N, Double.NaN);
        } catch (IOException ignored) {
        }
        return
            new Coordinate();
    }

    // reads a little-endian double from grid file

    public double readGridDouble(RandomAccessFile raf) throws IOException {

        // The eight bytes are stored in reverse so that DataInputStream's big-endian readDouble
        // decodes the file's little-endian value. Each call advances the file pointer by 8.
        byte array[] = new byte[8];

        array[7] = raf.readByte();
        array[6] = raf.readByte();
        array[5] = raf.readByte();
        array[4] = raf.readByte();
        array[3] = raf.readByte();
        array[2] = raf.readByte();
        array[1] = raf.readByte();
        array[0] = raf.readByte();

        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        DataInputStream dais = new DataInputStream(bais);
        double result = dais.readDouble();

        return result;
    }


    /**
     * The first argument reaches interpolateOffset as n and the second as e. The returned value is
     * the negated interpolated offset. Both overrides are synchronized on this instance.
     */
    @Override
    public synchronized double computeDistance(double x, double y, int zone, String designator) {
        return -interpolateOffset(x, y, gridFilesPath);
    }

    /**
     * Here x is passed as e and y as n, the reverse of computeDistance's mapping.
     */
    @Override
    public synchronized Coordinate createEmptyPoint(double x, double y, int zone, String designator) {
        return interpolateShift(x, y, etrs89GridPath);
    }

}
