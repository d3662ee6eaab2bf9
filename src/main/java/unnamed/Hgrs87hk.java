package unnamed;

import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Converter for HGRS87 (Kas H). Heights go through the TM07 projection and a 2 km grid file. Every
 * public method is synchronized, so calls on one instance run one at a time.
 */
public class Hgrs87hk extends CoordinateConverter {

    public ProjectionParams tm07Projection;//one of the projection types used to compute the height correction

    public final Ellipsoid ellipsoid = new Ellipsoid (

            "GRS 80", //ellipsoid name
            "7019", //ellipsoid code
            6378137.0, //semi-major axis [meter]
            0.0,
            298.2572221008827);//inverse flattening (1/f)


    public final String gridFileName = "HTRS07-Kas_2km_V1-0.1.grd";

    public Hgrs87hk() {
        super();

            //initialize the parameters of the coordinate system
        this.coordinateSystem = new ProjectionParams(

                "HGRS87 (Kas H)",//name
                "210002",//code
                1,//projection method
                0.0,//latitude origin, in degrees
                27.0,//longitude origin, in degrees
                0.9996,// central meridian scale
                500000.0,//eastings constant
                0.0,// northings constant
                1.0,//scale factor
                0.0,
                0.0,
                ellipsoid,
                greenwich,
                5.02, 19.885, 12.244, Double.NaN, Double.NaN, Double.NaN, Double.NaN, //datum shift parameters
                36.23428451, 36.0,29.25,29.64821734, 0.0, 0.0,
                /*     bounds      */		    702186.582, 3986287.772, 738689.267, 4013184.498,
                "NA",-2,-2);


        // Same ellipsoid and bounds as the main system, with zero datum shift values. It is used
        // to get the easting/northing frame the grid is indexed in.
        this.tm07Projection = new ProjectionParams(

                "HTRS07/TM07 (Kas)",//name
                "676001",//code
                1,//projection method
                0.0,//latitude origin, in degrees
                30.0,//longitude origin, in degrees
                1.0,// central meridian scale factor
                500000.0,//eastings constant
                -2000000.0,// northings constant
                1.0,
                0.0,
                0.0,
                ellipsoid,
                greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, //datum shift parameters
                36.23428451, 36.0,29.25,29.64821734, 0.0, 0.0,
                /*     TM07 bounds      */		    432376.632, 1985599.904, 468375.885, 2011800.000,
                "NA",-2,-2);

        this.calcMode = 1;
        this.heightMode = 2;
    }


    /*
     * computes the height from the TM07 height and the correction read from the grid
     */
    @Override
    public synchronized double computeHeight(Coordinate geodeticCoordinate, Coordinate orthometricPoint) {
        // A new Coordinate is passed, so the caller's orthometricPoint object is not handed to the
        // transform.
        Coordinate tm07 = CoordinateTransform.transform(wgs84Datum, this.tm07Projection, new Coordinate(orthometricPoint.x, orthometricPoint.y, orthometricPoint.z), status, statusFlag);
        // Both the geographic values (for the fallback outside the grid) and the TM07 values (for
        // the grid lookup) are needed.
        Coordinate corrections = this.getCorrections(orthometricPoint.x, orthometricPoint.y, tm07.x, tm07.y);

        return corrections.height/*undulation*/ + tm07.z/*ortho. height*/;
    }

    /*
     * removes the grid correction from the given height and converts it back
     */
    @Override
    public synchronized double computeHeightCorrection(double latitude, double longitude, double ellipsoidHeight, int status, String statusFlag) {

        Coordinate geographic = new Coordinate(latitude, longitude, 0.0);
        Coordinate tm07 = CoordinateTransform.transform(wgs84Datum, tm07Projection, geographic, status, statusFlag);
        Coordinate corrections = this.getCorrections(latitude, longitude, tm07.x, tm07.y);

        // The correction is removed before the inverse transform, so the returned height no longer
        // contains it.
        tm07.z = ellipsoidHeight - corrections.height;
        Coordinate result = CoordinateTransform.transform(tm07Projection, wgs84Datum, tm07, status, statusFlag);

        return result.z;
    }

    /*
     * bi-linear interpolation using the values of the 4 nearest nodes in the grid
     */
    public final synchronized double bilinearInterpolate ( double x_diff, double y_diff, double value1, double value2, double value3, double value4 )
    {
        double p1, p2, p3, p4;
        // Fractions are expected in 0..1, and the four weights always sum to 1. For example,
        // x=0.25 and y=0.5 give weights 0.375, 0.125, 0.375, 0.125.
        double frac_part_x = x_diff;
        double frac_part_y = y_diff;


/*      computing of the 4 partial quantities to be interpolated */

        p1 = value1 *(1-frac_part_x) * (1-frac_part_y);
        p2 = value2 *(frac_part_x) * (1-frac_part_y);
        p3 = value3 *(1-frac_part_x) * (frac_part_y);
        p4 = value4 *(frac_part_x) * (frac_part_y);

        return (p1+p2+p3+p4);
    }

    /*
     * applies bilinear interpolation from the geoid model's grid file
     */
    public synchronized Coordinate transformWithCorrection(double latitude,
                                                           double longitude, double h, int status, String statusFlag) {

        //converts latitude and longitude to the national projection
        Coordinate tm07Cart = CoordinateTransform.transform(wgs84Datum, tm07Projection, new Coordinate(latitude, longitude, h), status, statusFlag);
        //compute the geoid height (undulation) by interpolation
        Coordinate result = this.getCorrections(latitude, longitude, tm07Cart.x, tm07Cart.y);

        //apply corrections
        result.height += tm07Cart.z;

        return result;

    }

    /*
     * returns the corrections obtained from the grid-file, or from the EGM96 geoid outside the grid
     */
    public final synchronized Coordinate getCorrections(double latitude,
                                      double longitude, double easting, double northing) {

        //the coordinates you provide are outside the span of the grid
        if ( (easting < 432376.0) || (easting > 468376.00)||
                (northing < 1985800.0) || (northing > 2011800.00) ) {

            // Outside the grid rectangle the undulation comes from the EGM96 geoid instead of the
            // file, negated like the grid values, with x and y set to 0 and z set to NaN.
            return new Coordinate(0, 0, Double.NaN, -this.geodeticCalculator.calculateOffset(latitude, longitude));
        }
        else {

            //append the grid file's name to its location provided by the system
            RandomAccessFile f = null;
            try {
                // The grid is read from "gridfiles" under the app's files directory, and it is
                // reopened on every call.
                f = new RandomAccessFile(
                        MyApplication.getAppContext().getFilesDir().toString() + File.separator +
                                "gridfiles" + File.separator + "HTRS07-Kas_2km_V1-0.1.grd", "r");
            }
            catch (FileNotFoundException e) {
                Log.d("MobileTopographerGIS", "Hgrs87hk.getcorrections(): "+
                        "Error opening file: "+
                        MyApplication.getAppContext().getFilesDir().toString() + File.separator +
                        "gridfiles" + File.separator + "HTRS07-Kas_2km_V1-0.1.grd");
                // A missing file yields a NaN correction, so no height is computed without it.
                return new Coordinate(0, 0, Double.NaN, Double.NaN);
            }
            double dNorthing_part, dEasting_part;
            long offset;
            int int1, int2;
            double xi;
            int high_point;
            int base;
            short short1, short2, short3, short4;
            // The file holds 19 nodes per row, 2000 m apart, as big-endian 16-bit values in row
            // order, starting from the southern row.
            double number_of_columns_of_actual_text_file = 19;
            double geoid_cell_size = 2000;

            try {
                dNorthing_part = (double)(northing-1985800);

                dEasting_part = (double)(easting-432376);

                // Truncation picks the cell's south-west node. For example, easting 436376 and
                // northing 1989800 give int1 = 2 and int2 = 2.
                int1 = (int)(dNorthing_part/geoid_cell_size);
                int2 = (int)(dEasting_part/geoid_cell_size);

                /* we now compute the offset at which we shall find the interesting
                 * grid node's value in the .grd file  */
                base = 1;

                // Each node takes 2 bytes. For that example the offset is (2*19+2)*2 = 80, and the
                // next row's node is at (3*19+2)*2 = 118.
                offset = (int1*(int)number_of_columns_of_actual_text_file+int2)*2*base;
                f.seek(offset);
                /* the two neighbouring nodes of a row are stored one after the other */
                high_point = f.readShort();
                short1 = (short)high_point;

                high_point =  f.readShort();
                short2 = (short)high_point;

                offset = ( (int1+1)*(int)number_of_columns_of_actual_text_file+int2)*2*base;
                f.seek(offset);

                high_point =  f.readShort();
                short3 = (short)high_point;

                high_point =  f.readShort();
                short4 = (short)high_point;

                // The remainders are the metres into the cell, later scaled to 0..1 by dividing by
                // the cell size.
                double dNorthing_part_factor = (double)(dNorthing_part % geoid_cell_size);
                double dEasting_part_factor = (double)(dEasting_part % geoid_cell_size);

                high_point = short1;
                // Stored values are hundredths of a metre, so 3512 becomes 35.12.
                double hxi = (double)high_point/100;

                high_point = short2;
                double hxi_p = (double)high_point/100;

                high_point = short3;
                double hxi_dlambda = (double)high_point/100;

                high_point = short4;
                double hxi_p_dlambda = (double)high_point/100;


                xi = bilinearInterpolate(dEasting_part_factor/(double)geoid_cell_size,
                        dNorthing_part_factor/(double)geoid_cell_size,
                        hxi, hxi_p, hxi_dlambda, hxi_p_dlambda);

            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "Hgrs87hk.getcorrections(): Error reading file" );
                // A read failure returns NaN coordinates instead of throwing.
                return new Coordinate(Double.NaN, Double.NaN, Double.NaN);
            } finally {
                try {
                    // f is never null here, because a failed open has already returned.
                    f.close();
                } catch (IOException e) {
                    // a failed close does not affect the values already read
                }
            }

            // The interpolated grid value is returned negated in the correction field.
            return new Coordinate(0, 0, Double.NaN, -xi);
        }
    }


    /*
     * inverts transformWithCorrection iteratively: the projected coordinates are converted
     * to geographic ones and refined until the corrected result reproduces the input
     */
    @Override
    public synchronized Coordinate solveInverse(double goalX, double goalY, double goalH, double heightCorrection, int operationType, String statusFlag) {
        Coordinate result = new Coordinate(Double.NaN, Double.NaN, Double.NaN, Double.NaN);

        // Only a NaN goalH is solved; any given height returns the all-NaN result.
        if (!Double.isNaN(goalH)) {
            return result;
        }

        Coordinate geographic = CoordinateTransform.transform(this.coordinateSystem,CoordinateConverter.wgs84Datum, new Coordinate(goalX, goalY, heightCorrection), operationType, statusFlag);

        Coordinate withCorrections = transformWithCorrection(geographic.x, geographic.y, geographic.z, operationType, statusFlag);

        double x = goalX;
        double y = goalY;
        double height = heightCorrection;
        //the errors in coordinate transformation should not be higher than this
        double tolerance = 1e-10;
        int iterations = 0;

        // There are at most 10 refinements. After that the last approximation is returned, even if
        // the tolerance was not met.
        while ((Math.abs(goalX - (withCorrections.x + x)) > tolerance || (Math.abs(goalY - (withCorrections.y + y)) > tolerance) || (Math.abs(heightCorrection - withCorrections.height) > tolerance)) && (iterations < 10)) {
            x = goalX - withCorrections.x;
            y = goalY - withCorrections.y;
            // x and y are replaced on each pass, while the height accumulates the remaining
            // correction mismatch.
            height += heightCorrection - withCorrections.height;

            // inverse transformation of the current approximation
            Coordinate coordinateAproximation = CoordinateTransform.transform(this.coordinateSystem, CoordinateConverter.wgs84Datum, new Coordinate(x, y, height), operationType, statusFlag);

            withCorrections = transformWithCorrection(coordinateAproximation.x, coordinateAproximation.y, coordinateAproximation.z, operationType, statusFlag);
            iterations++;
        }

        // The correction field of the result stays NaN.
        result.x = x;
        result.y = y;
        result.z = height;
        return result;
    }

    /*
     * computes cartesian coordinate including geoid height
     */
    @Override
    public synchronized Coordinate computeWithHeight(double goalX, double goalY, int operationType, String statusFlag) {
        // GeoConstants.defaultHeight is used as the height, because none is given.
        return transformWithCorrection(goalX, goalY, GeoConstants.defaultHeight, operationType, statusFlag);
    }
}
