/*
 * Sets MAGNA-SIRGAS Colombia Far West as one ProjectionParams, stored at construction.
 */
package unnamed;

// MAGNA-SIRGAS / Colombia Far West zone (EPSG:3114)
public class Crs3114Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3114Converter() {
        // Shares 4.59620041666667 and both 1000000.0 values with the Bogota and East Central
        // files; only the name, code, meridian -80.0775079166667 and area differ.
        this.coordinateSystem = new ProjectionParams("MAGNA-SIRGAS/Far West", "3114", 1, 4.59620041666667, -80.0775079166667, 1.0,
                1000000.0, 1000000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                2.48, 1.23, -79.1, -78.58, 0.0, 0.0,
                1108719.737, 627794.027, 1166682.753, 766087.662, "NA", -2, -2);
    }
}
