/*
 * Applies a gridded correction on top of a datum transformation. Points are projected from WGS84
 * into gridProjection, and the grid position locates a 2000-unit cell in a binary file under the
 * app's gridfiles directory. The four corner nodes of that cell are bilinearly blended into two
 * planar shifts and a height value. computeHeight, computeHeightCorrection and
 * transformWithCorrection all go through readGridCorrection, while solveInverse repeats the
 * forward path to undo it. Every public method is synchronized on the instance.
 */
package unnamed;

import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class GeoidGridTransform extends CoordinateConverter {
    public final String label = "";
    public final Ellipsoid ellipsoid;
    public ProjectionParams gridProjection;

    /**
     * Both projections share the same ellipsoid. gridProjection differs from coordinateSystem in
     * its eighth argument (-2000000.0 against 0.0), in zeros and NaN in place of the seven values
     * after the greenwich argument, and in the four large values before the trailing string.
     * correctionType, calcMode and heightMode are inherited settings, set here to 2, 1 and 2.
     */
    public GeoidGridTransform() {
        this.ellipsoid = new Ellipsoid("", "7019", 6378137.0d, 0.0d, 298.2572221008827d);
        this.coordinateSystem = new ProjectionParams("", "", 1, 0.0d, 24.0d, 0.9996d, 500000.0d, 0.0d, 1.0d, 0.0d, 0.0d, this.ellipsoid, CoordinateConverter.greenwich, -203.437d, 73.461d, 243.594d, -0.17000004998d, -0.06000001764d, -0.151000044394d, 0.294d, 41.75d, 34.75d, 19.36d, 28.3d, 0.0d, 0.0d, 74994.664d, 3845031.099d, 893553.713d, 4632148.52d, "", -2, -2);
        this.correctionType = 2;
        this.calcMode = 1;
        this.heightMode = 2;
        this.gridProjection = new ProjectionParams("", "6760", 1, 0.0d, 24.0d, 0.9996d, 500000.0d, -2000000.0d, 1.0d, 0.0d, 0.0d, this.ellipsoid, CoordinateConverter.greenwich, 0.0d, 0.0d, 0.0d, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 41.75d, 34.75d, 19.36d, 28.3d, 0.0d, 0.0d, 75144.829d, 1845319.586d, 893702.144d, 2632434.0d, "", -2, -2);
    }

    /**
     * coordinateOut's x and y serve both as the point to project and as the latitude and longitude
     * for readGridCorrection's out-of-grid fallback. The result is the projected z plus the grid
     * height value, which readGridCorrection has already negated. The inherited status and
     * statusFlag fields are passed to the transform.
     */
    @Override
    public synchronized double computeHeight(Coordinate coordinateIn, Coordinate coordinateOut) {
        Coordinate utmGridConverted = CoordinateTransform.transform(CoordinateConverter.wgs84Datum, this.gridProjection, new Coordinate(coordinateOut.x, coordinateOut.y, coordinateOut.z), this.status, this.statusFlag);
        Coordinate gridcorrections = readGridCorrection(coordinateOut.x, coordinateOut.y, utmGridConverted.x, utmGridConverted.y);
        return utmGridConverted.z + gridcorrections.height;
    }

    /**
     * The point is projected with height zero only to find its grid position. The grid height
     * value h is then subtracted from the given height, and the inverse transform back to WGS84
     * turns that into the returned height. For example, a height of 50.0 with an h of -2.5 sends
     * 52.5 through the inverse. If the file cannot be read, h is 0 and the height goes through
     * unchanged.
     */
    @Override
    public synchronized double computeHeightCorrection(double latDeg, double lonDeg, double height, int status, String statusFlag) {
        double h;
        double altHt;
        double longitudeOffset = 0;
        Coordinate wgsPointGrid = CoordinateTransform.transform(CoordinateConverter.wgs84Datum, this.gridProjection, new Coordinate(latDeg, lonDeg, longitudeOffset), status, statusFlag);
        h = readGridCorrection(latDeg, lonDeg, wgsPointGrid.x, wgsPointGrid.y).height;
        wgsPointGrid.z = height - h;
        Coordinate coordinateOutLatLon = CoordinateTransform.transform(this.gridProjection, CoordinateConverter.wgs84Datum, wgsPointGrid, status, statusFlag);
        altHt = coordinateOutLatLon.z;
        return altHt;
    }

    /**
     * Bilinear blend on the unit square, with a at corner (0,0), b at (1,0), c at (0,1) and d at
     * (1,1), and x and y as fractions in [0,1]. At x=0.5 and y=0.25 the four weights are 0.375,
     * 0.375, 0.125 and 0.125.
     */
    public final synchronized double bilinearInterpolate(double x, double y, double a, double b, double c, double d) {
        double interpolatedValue;
        double term1 = a * (1.0d - x) * (1.0d - y);
        double term2 = b * x * (1.0d - y);
        double term3 = c * (1.0d - x) * y;
        double term4 = d * x * y;
        interpolatedValue = term1 + term2 + term3 + term4;
        return interpolatedValue;
    }

    /**
     * Returns readGridCorrection's Coordinate with the projected z added into its height field.
     * Its x and y stay the interpolated planar shifts, and its height becomes the projected z
     * minus the interpolated grid height. readGridCorrection builds a new object on each call, so
     * adding to it here does not carry into later calls.
     */
    public synchronized Coordinate transformWithCorrection(double latDeg, double lonDeg, double height, int zone, String designator) {
        Coordinate correctionNH;
        Coordinate wgsPointGrid = CoordinateTransform.transform(CoordinateConverter.wgs84Datum, this.gridProjection, new Coordinate(latDeg, lonDeg, height), zone, designator);
        correctionNH = readGridCorrection(latDeg, lonDeg, wgsPointGrid.x, wgsPointGrid.y);
        correctionNH.height += wgsPointGrid.z;
        return correctionNH;
    }

    /**
     * The grid covers 41600 to 883600 in x and 1845619 to 2659619 in y at 2000-unit spacing, which
     * gives 422 nodes per row and 408 rows. Points outside the grid get zero shifts and a height
     * taken from geodeticCalculator.calculateOffset. A file that cannot be opened or read instead
     * yields zero shifts and zero height, and the failure is logged.
     */
    public final synchronized Coordinate readGridCorrection(double latDeg, double lonDeg, double utmX, double utmY) {
        int gridRow;
        int gridColumn;
        long correctionOffset;
        RandomAccessFile geoidFile;

        String fileName;
        String filesDir;
        if ((utmX < 41600.0d || utmX > 883600.0d) || (utmY < 1845619.0d || utmY > 2659619.0d)) {
            return new Coordinate(0.0d, 0.0d, Double.NaN, this.geodeticCalculator.calculateOffset(latDeg, lonDeg));
        }
        filesDir = MyApplication.getAppContext().getFilesDir().toString();
        fileName = File.separator;
        try {
            geoidFile = new RandomAccessFile(filesDir + fileName + "gridfiles" + File.separator + "", "");
            // Integer truncation picks the cell's lower-left node. For example, utmX 46600 and
            // utmY 1849619 give column 2 (5000/2000 truncated) and row 2 (4000/2000). The byte
            // offset is then (2*422+2)*6 = 5076.
            double relativeUtmY = utmY - 1845619;
            gridRow = (int) (relativeUtmY / 2000.0d);
            double relativeUtmX = utmX - 41600;
            gridColumn = (int) (relativeUtmX / 2000.0d);
            // 422 nodes per grid row, each node holds three shorts
            correctionOffset = (gridRow * 422 + gridColumn) * 2 * 3;
        } catch (FileNotFoundException e) {
            filesDir = MyApplication.getAppContext().getFilesDir().toString();
            fileName = File.separator;
            Log.e("MobileTopographerGIS", "Hgrs87h.getcorrections(): Error opening file: " + filesDir + fileName + "gridfiles" + File.separator + "");
            return new Coordinate(0.0d, 0.0d, Double.NaN, 0.0d);
        }

        // try-with-resources closes the file after both reads, including when a read throws.
        try (geoidFile) {
            geoidFile.seek(correctionOffset);
            // Whatever the lat and lon names say, the six shorts are read in file order: three
            // values for node (row, column), then three for (row, column+1). The later seek reads
            // the same two nodes of the next row. Each short is divided by 100.
            int latGridCorrection1 = geoidFile.readShort();
            double latScaleFactor = 100.0d;
            double latSectorCorrection1 = latGridCorrection1 / latScaleFactor;
            double latGridCorrection2 = (double) geoidFile.readShort() / latScaleFactor;
            double latSectorCorrection2 = (double) geoidFile.readShort() / latScaleFactor;
            double lonGridCorrection1 = (double) geoidFile.readShort() / latScaleFactor;
            double lonSectorCorrection1 = (double) geoidFile.readShort() / latScaleFactor;
            double lonGridCorrection2 = (double) geoidFile.readShort() / latScaleFactor;
            long correctionOffset2 = ((gridRow + 1) * 422 + gridColumn) * 2 * 3;
            geoidFile.seek(correctionOffset2);
            double latGridCorrection3 = geoidFile.readShort() / latScaleFactor;
            double latSectorCorrection3 = geoidFile.readShort() / latScaleFactor;
            double latGridCorrection4 = geoidFile.readShort() / latScaleFactor;
            double lonSectorCorrection2 = geoidFile.readShort() / latScaleFactor;
            double lonGridCorrection3 = geoidFile.readShort() / latScaleFactor;
            double lonGridCorrection4 = geoidFile.readShort() / latScaleFactor;
            // dx and dy are the fractional positions inside the cell. Continuing the example, utmX
            // 46600 gives dx = 1000/2000 = 0.5, and utmY 1849619 gives dy = 0.
            double dx = (utmX - 41600.0d) % 2000.0d / 2000.0d;
            double dy = (utmY - ((double) 1845619)) % 2000.0d / 2000.0d;
            // Each call blends one of the three per-node values across the four corners, in the
            // order (row, col), (row, col+1), (row+1, col), (row+1, col+1). The first value goes
            // into a, the second into b and the third into terrainHeightCorrection. a and b are
            // divided by 100 again, so stored shorts end up scaled by 1/10000 for the shifts and
            // 1/100 for the height.
            double a = bilinearInterpolate(dx, dy, latSectorCorrection1, lonGridCorrection1, latGridCorrection3, lonSectorCorrection2);
            double b = bilinearInterpolate(dx, dy, latGridCorrection2, lonSectorCorrection1, latSectorCorrection3, lonGridCorrection3);
            double terrainHeightCorrection = bilinearInterpolate(dx, dy, latSectorCorrection2, lonGridCorrection2, latGridCorrection4, lonGridCorrection4);
            double interpolatedLatCorrection = a / 100.0d;
            double interpolatedLonCorrection = b / 100.0d;

            // The height is negated. Callers that add it, computeHeight and
            // transformWithCorrection, therefore subtract the interpolated grid value, while
            // computeHeightCorrection's subtraction adds it.
            return new Coordinate(interpolatedLatCorrection, interpolatedLonCorrection, Double.NaN, -terrainHeightCorrection);
        } catch (IOException e) {
            Log.e("MobileTopographerGIS", "Hgrs87h.getcorrections(): Error reading file");
            return new Coordinate(0.0d, 0.0d, Double.NaN, 0.0d);
        }
    }

    /**
     * Inverts the corrected forward path by fixed-point iteration. When phi_or_h is NaN, h_or_h is
     * both the starting height and a target, and the result holds easting, northing and height in
     * x, y and z, with the height field left NaN. Otherwise phi_or_h is passed unchanged as the z
     * of every transform, only x and y are matched, and the final grid value goes into the height
     * field while z stays NaN.
     */
    @Override
    public synchronized Coordinate solveInverse(double x_or_phi, double y_or_lam, double phi_or_h, double h_or_h, int zone, String designator) {
        double easting;
        double northing;
        double height;
        Coordinate iii;
        int iter;
        iii = new Coordinate(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        if (Double.isNaN(phi_or_h)) {
            // Iterate at most 10 times until the corrected point reproduces the input
            Coordinate finalCoor = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(x_or_phi, y_or_lam, h_or_h), zone, designator);
            Coordinate approxCoor = transformWithCorrection(finalCoor.x, finalCoor.y, finalCoor.z, zone, designator);
            easting = x_or_phi;
            northing = y_or_lam;
            iter = 0;
            height = h_or_h;
            // Each round, easting and northing become the input minus the latest shifts, and the
            // height moves by the remaining height error. Because easting and northing start as
            // the raw input, the loop is skipped only if the first shifts are already within 1e-10
            // and the first height matches. An unconverged estimate is returned as is after the
            // cap.
            while (Math.abs(x_or_phi - (easting + approxCoor.x)) > 1.0E-10d || Math.abs(y_or_lam - (northing + approxCoor.y)) > 1.0E-10d || Math.abs(h_or_h - approxCoor.height) > 1.0E-10d) {
                if (iter >= 10) {
                    break;
                }
                easting = x_or_phi - approxCoor.x;
                northing = y_or_lam - approxCoor.y;
                height += h_or_h - approxCoor.height;
                int iter2 = iter + 1;
                Coordinate iii2 = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(easting, northing, height), zone, designator);
                approxCoor = transformWithCorrection(iii2.x, iii2.y, iii2.z, zone, designator);
                iter = iter2;
            }
            iii.x = easting;
            iii.y = northing;
            iii.z = height;
        } else {
            // The first pass takes the corrections at the raw input and subtracts them to get a
            // starting estimate. Each round then recomputes the corrections at the current
            // estimate, and the loop stops once estimate plus shifts reproduces the input within
            // 1e-10 or after 10 rounds.
            ProjectionParams projectionParams = this.coordinateSystem;
            ProjectionParams dstCoordSys = CoordinateConverter.wgs84Datum;
            Coordinate latLonHeightTmp = CoordinateTransform.transform(projectionParams, dstCoordSys, new Coordinate(x_or_phi, y_or_lam, phi_or_h), zone, designator);
            Coordinate finalCoor2 = computeWithHeight(latLonHeightTmp.x, latLonHeightTmp.y, latLonHeightTmp.zone, latLonHeightTmp.designator);
            easting = x_or_phi - finalCoor2.x;
            northing = y_or_lam - finalCoor2.y;
            Coordinate latLonHeightTmp2 = CoordinateTransform.transform(this.coordinateSystem, dstCoordSys, new Coordinate(easting, northing, phi_or_h), zone, designator);
            Coordinate finalCoor3 = computeWithHeight(latLonHeightTmp2.x, latLonHeightTmp2.y, latLonHeightTmp2.zone, latLonHeightTmp2.designator);
            iter = 0;
            while ((Math.abs(x_or_phi - (easting + finalCoor3.x)) > 1.0E-10d || Math.abs(y_or_lam - (northing + finalCoor3.y)) > 1.0E-10d) && iter < 10) {
                easting = x_or_phi - finalCoor3.x;
                northing = y_or_lam - finalCoor3.y;
                Coordinate latLonHeightTmp3 = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(easting, northing, phi_or_h), zone, designator);
                finalCoor3 = computeWithHeight(latLonHeightTmp3.x, latLonHeightTmp3.y, latLonHeightTmp3.zone, latLonHeightTmp3.designator);
                iter++;
            }
            iii.x = easting;
            iii.y = northing;
            iii.height = finalCoor3.height;
        }
        return iii;
    }

    /**
     * Runs the forward correction with GeoConstants.defaultHeight in place of a caller height, for
     * callers that work in plan only.
     */
    @Override
    public synchronized Coordinate computeWithHeight(double latDeg, double lonDeg, int zone, String designator) {
        return transformWithCorrection(latDeg, lonDeg, GeoConstants.defaultHeight, zone, designator);
    }
}
