/*
 * Holds the MAGNA-SIRGAS East Central zone as one ProjectionParams, built when the converter is
 * created.
 */
package unnamed;

// MAGNA-SIRGAS / Colombia East Central zone (EPSG:3117)
public class Crs3117Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3117Converter() {
        // Differs from Crs3116Converter by its meridian, three degrees further east at
        // -71.0775079166667, and by its name, code and area numbers.
        this.coordinateSystem = new ProjectionParams("MAGNA-SIRGAS/East Central", "3117", 1, 4.59620041666667, -71.0775079166667, 1.0,
                1000000.0, 1000000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                12.52, -4.23, -72.59, -69.58, 0.0, 0.0,
                831610.505, 23866.301, 1166720.886, 1876847.178, "NA", -2, -2);
    }
}
