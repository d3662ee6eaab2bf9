package unnamed;

import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * EGM96 geoid from the 15-minute grid WW15MGH1.DAC. calculateOffset is the geoid fallback that
 * some converters name GridLookup.heightOffset or Ihrs07kas.getUndulation.
 */
public class Egm96Geoid {
    /**
     * Volatile so a thread that skips the lock never sees a partly built instance.
     */
    public static volatile Egm96Geoid instance = null;

    /**
     * Loading this class reads the app context for the data path, so the context must already
     * exist.
     */
    public static Egm96Geoid getInstance() {
        if (instance == null) {
            synchronized (Egm96Geoid.class) {
                if (instance == null) {
                    instance = new Egm96Geoid();
                }
            }
        }
        return instance;
    }

    // Location of EGM96 data file
    public final static String dataFilePath = MyApplication.getAppContext().getFilesDir() + File.separator + "gridfiles" + File.separator
            + "WW15MGH1.DAC";

    // Method to calculate the EGM96 geoid offset, in meters, for a given lat/long (WGS84/EGM96 reference)
    public double calculateOffset(double latitude, double longitude) {
        synchronized (this) {
            double fromy, fromx, dj, di;
            int x, y, i, j;

            double[][] zValue = new double[4][4];

            // round latitude to 8 decimal places
            long testValue = Math.round(latitude * 100000000.0);
            latitude = (double) testValue;
            latitude /= 100000000.0;

            // round longitude to 8 decimal places
            testValue = Math.round(longitude * 100000000.0);
            longitude = (double) testValue;
            longitude /= 100000000.0;

            // Position within the 0.25 degree grid cell
            fromx = longitude % 0.25;

            fromy = latitude % 0.25;

            // Java's % keeps the sign of a negative coordinate; the grid cell is counted from its
            // lower node, so a western or southern position takes the positive remainder.
            if (fromx < 0.0) {
                fromx += 0.25;
            }
            if (fromy < 0.0) {
                fromy += 0.25;
            }

            // Interpolation deltas
            dj = 2 + fromy / 0.25;
            // The point lies between the second and third of four nodes. Example: 10.1N, 10.1E
            // gives dj = di = 2.4, y = 322, x = 40.
            di = 2 + fromx / 0.25;

            RandomAccessFile f = null;
            try {
                f = new RandomAccessFile(dataFilePath, "r");
            } catch (FileNotFoundException e) {
                // Without the data file the offset is 0.0, like a true zero.
                return 0.0;
            }

            // Grid rows start at 90N in 0.25 degree steps
            y = Math.abs((int) Math.floor((latitude - 90) / 0.25)) + 2;

            // Grid columns start at 0 East in 0.25 degree steps
            x = (int) Math.floor((longitude - 0) / 0.25);

            for (i = 0; i < 4; i++) {
                for (j = 0; j < 4; j++) {
                    // Rows run south to north, so in the example zValue[1][1] is 10.0N, 10.0E;
                    // values are hundredths of a meter.
                    zValue[i][j] = (readGridValue(f, y - i, x + j)) / 100.0;
                }
            }

            // bicubicInterpolate names its parameters in the other order: latitude's dj spans
            // rows, longitude's di runs along each row.
            double undulation = -bicubicInterpolate(zValue, dj, di);

            try {
                f.close();
            } catch (IOException ioe) {
                Log.e("GeoSurveyApp", "EGM96.calcoffset(): EGM96 - Error closing data file.");
            }

            return undulation;
        }


    }

    // Read a single grid value from the EGM96 data file
    public final synchronized double readGridValue(RandomAccessFile f, int y, int x_pos) {
        // The file holds 721 rows from 90N by 1440 columns from 0E, 1-based, two bytes each; one
        // wrap handles columns 0 and 1441.
        if (x_pos < 1) {
            x_pos += 1440; // wrap around in longitude
        } else if (x_pos > 1440) {
            x_pos -= 1440;
        }

        // A row past the north pole reflects back and shifts 720 columns, half way round.
        if (y < 1) {
            y = 2 - y;
            x_pos += 720;
            x_pos = ((x_pos - 1) % 1440) + 1;
        } else if (y > 721) {
            y = 1442 - y;
            x_pos += 720;
            x_pos = ((x_pos - 1) % 1440) + 1;
        }

        // Example: row 322, column 41 is byte (321 * 1440 + 40) * 2 = 924560.
        long pos = ((y - 1) * (1440) + x_pos - 1)*2;

        double value;

        try {
            f.seek(pos);
            value = readShortValue(f);
        } catch (Exception e) {
            value = 0.0;
        }

        return value;
    }

    // A Math.floor that returns a int instead of double.

    public final synchronized int toFloorInt(double number) {
        return (int) Math.floor(number);
    }

    // Computes the second-derivative coefficients of a natural cubic spline
    // through four values at unit spacing.
    public final synchronized void computeSplineCoefficients(double[] v, double[] d2) {
        double[] u = new double[4];
        int i;

        // Only d2[1] and d2[2] are solved; both ends stay 0, as a natural spline requires.
        d2[0] = u[0] = 0;
        for (i = 2; i <= 3; i++) {
            double p = u[i - 2] / 2 + 2;
            u[i - 1] = -0.5 / p;
            d2[i - 1] = (3 * (v[i] - 2 * v[i - 1] + v[i - 2]) - d2[i - 2] / 2) / p;
        }
        d2[3] = 0;

        for (i = 3; i >= 2; i--)
            d2[i - 1] = u[i - 1] * d2[i + 1 - 1] + d2[i - 1];
    }

    // Bicubic spline interpolation over a 4x4 grid: first along each row, then across the rows.
    public final synchronized double bicubicInterpolate(double[][] v, double di, double dj) {
        double[] c2 = new double[4];
        double[] r2 = new double[4];
        double[] c4 = new double[4];
        int i, j;

        for (i = 1; i <= 4; i++) {
            for (j = 1; j <= 4; j++) {
                c4[j - 1] = v[i - 1][j - 1];
            }

            computeSplineCoefficients(c4, c2);
            r2[i - 1] = cubicInterpolate(dj, c4, c2);
        }

        computeSplineCoefficients(r2, c2);
        return (cubicInterpolate(di, r2, c2));
    }

    // Reads a big-endian 16-bit signed value
    public final synchronized double readShortValue(RandomAccessFile raf) throws IOException {
        byte[] dbyte = new byte[2];
        dbyte[0] = raf.readByte();
        dbyte[1] = raf.readByte();
        ByteArrayInputStream bais = new ByteArrayInputStream(dbyte);
        DataInputStream dis = new DataInputStream(bais);
        return dis.readShort();
    }

    // Evaluates the cubic spline at di, extrapolating linearly outside [1, 4]
    public final double cubicInterpolate(double di, double[] v, double[] d2) {
        synchronized (this) {
            int i;
            double value;

            if (di < 1.0) {
                value = v[0] + (di - 1) * (v[1] - v[0] - d2[1] / 6);
            } else if (di > 4.0) {
                value = v[3] + (di - 4) * (v[3] - v[2] + d2[2] / 6);
            } else {
                // Example: 2.4 gives segment i = 2 and fraction 0.4, between v[1] and v[2].
                i = toFloorInt(di);
                di -= i;
                value = v[i - 1] + (v[i + 1 - 1] - v[i - 1] - d2[i - 1] / 3 - d2[i + 1 - 1] / 6 + (d2[i - 1] / 2 +
                        (d2[i + 1 - 1] - d2[i - 1]) * di / 6) * di) * di;
            }

            return value;
        }
    }

}
