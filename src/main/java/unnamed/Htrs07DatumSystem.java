/*
 * Takes a height correction from a binary grid of shorts kept under the app's files directory.
 * extractY calls computeHeightShift, which delegates to readCorrectionHeight; that finds the
 * point's grid cell, reads its four corner posts and returns the negated bilinear value. Points
 * outside the grid, a missing file or a read error all give 0.0. Every method is synchronized on
 * the instance.
 */
package unnamed;

import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Htrs07DatumSystem extends CoordinateConverter{
    public final String label;

    public final Ellipsoid ellipsoid;

    public Htrs07DatumSystem() {
        label = "";
        ellipsoid = new Ellipsoid("", "7019", 6378137.0, 0.0, 298.2572221008827);
        this.coordinateSystem = new ProjectionParams("", "6760", 1, 0.0, 24.0, 0.9996, 500000.0, -2000000.0, 1.0, 0.0, 0.0, ellipsoid, greenwich, 0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.75, 34.75, 19.36, 28.3, 0.0, 0.0, 75144.829, 1845319.586, 893702.144, 2632434.0, "", -2, -2);
        this.calcMode = 2;
        this.heightMode = 1;
    }

    @Override
    public synchronized double computeDelta(Coordinate sourcePoint, Coordinate destinationPoint) {
        // Both parameters are ignored; the result is the z of outputPoint transformed from
        // coordinateSystem to wgs84Datum.
        return CoordinateTransform.transform(this.coordinateSystem, wgs84Datum, outputPoint, -2, "").z;
    }

    /**
     * Weights each corner by the area opposite it: value1 sits at (0,0), value2 at (1,0), value3
     * at (0,1) and value4 at (1,1). For example, deltaX = 0.5 with deltaY = 0 gives the mean of
     * value1 and value2.
     */
    public final synchronized double bilinearInterpolate(double deltaX, double deltaY, double value1, double value2, double value3, double value4) {
        return value1 * (1.0 - deltaX) * (1.0 - deltaY) + value2 * deltaX * (1.0 - deltaY) + value3 * (1.0 - deltaX) * deltaY + value4 * deltaX * deltaY;
    }

    public final synchronized double readCorrectionHeight(double easting, double northing) {
        // Coordinates outside the grid extent return 0.0 without opening the file.
        if (!(easting < 41600.0 || easting > 883600.0)) {
            if (!(northing < 1845619.0d || northing > 2659619.0)) {

                RandomAccessFile raf;
                String appPath =
                        MyApplication.getAppContext().getFilesDir().toString() + File.separator + "gridfiles" + File.separator + "";
                {

                    try {
                        File gridFile = new File(appPath);
                        // On a missing file the method logs and returns 0.0 before the
                        // try/finally, so raf is always assigned by the time close runs.
                        raf = new RandomAccessFile(gridFile, "");
                    } catch (FileNotFoundException f) {
                        Log.e("MobileTopographerGIS", "HTRS07.getcorrectionheight(): Error opening file: " + MyApplication.getAppContext().getFilesDir().toString() + File.separator + "gridfiles" + File.separator + "");
                        return 0.0;
                    }

                    try {
                        double northingOffset = northing - 1845619.0;
                        double eastingOffset = easting - 41600.0;
                        // Example: easting 45600 and northing 1848619 give offsets 4000 and 3000,
                        // so col is 2 and row is 1, and the first seek lands on byte 2 * (422 + 2)
                        // = 848.
                        int row = (int) (northingOffset / 2000.0);
                        int col = (int) (eastingOffset / 2000.0);

                        // grid rows of 422 shorts with 2000 m spacing, values scaled by 100
                        raf.seek(2L * (long) (row * 422 + col));
                        // Each readShort advances the pointer by two bytes, so value2 is the post
                        // in the next column after value1.
                        double value1 = (double) raf.readShort() / 100.0;
                        double value2 = (double) raf.readShort() / 100.0;
                        // value3 and value4 come from the same two columns in row + 1.
                        raf.seek(2L * (long) ((row + 1) * 422 + col));
                        double value3 = (double) raf.readShort() / 100.0;
                        double value4 = (double) raf.readShort() / 100.0;

                        // These are fractions within the cell in [0, 1). In the example deltaX = 0
                        // and deltaY = 0.5, so the method returns -(0.5 * value1 + 0.5 * value3).
                        double deltaX = (eastingOffset - (double) (col * 2000)) / 2000.0;
                        double deltaY = (northingOffset - (double) (row * 2000)) / 2000.0;
                        double interpolatedValue = this.bilinearInterpolate(deltaX, deltaY, value1, value2, value3, value4);
                        return -interpolatedValue;
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "HTRS07.getcorrectionheight(): Error reading file");
                        return 0.0;
                    } finally {
                        try {
                            raf.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else {
                return 0.0;
            }
        } else {
            return 0.0;
        }
    }

    @Override
    public synchronized double computeHeightShift(double easting, double northing, int srzone, String szone) {
        return this.readCorrectionHeight(easting, northing);
    }

    @Override
    public synchronized double extractY(Coordinate point) {
        // The zone arguments are ignored further down. Subtracting the negated grid value adds
        // that value to the height.
        return point.height - this.computeHeightShift(point.x, point.y, this.outputPoint.zone, this.outputPoint.designator);
    }
}
