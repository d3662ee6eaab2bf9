/*
 * Provides Carthage / TM 11 NE as kind 1 ProjectionParams with central meridian 11 and false
 * easting 500000, on an ellipsoid given by its two axes instead of inverse flattening; the datum
 * shift is translation only.
 */
package unnamed;

// Carthage / TM 11 NE (EPSG:2088), shift Carthage to WGS 84 (2)
public class Crs2088Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 (IGN)", "7011", 6378249.2, 6356515.0, 0.0);

    public Crs2088Converter() {
        this.coordinateSystem = new ProjectionParams("Carthage / TM 11 NE", "2088", 1, 0.0, 11.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -260.1, 5.5, 432.2, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                38.41, 33.22, 7.81, 13.67, 0.0, 0.0,
                202626.9, 3675219.796, 748781.939, 4255673.849, "NA", -2, -2);
    }
}
