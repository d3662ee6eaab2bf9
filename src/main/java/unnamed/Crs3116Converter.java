/*
 * Holds the MAGNA-SIRGAS Bogota zone as a single ProjectionParams assigned in the constructor.
 */
package unnamed;

// MAGNA-SIRGAS / Colombia Bogota zone (EPSG:3116)
public class Crs3116Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3116Converter() {
        // Its meridian, -74.0775079166667, sits 6 degrees east of the Far West value and 3 degrees
        // west of East Central; its other projection numbers match both.
        this.coordinateSystem = new ProjectionParams("MAGNA-SIRGAS/Bogota", "3116", 1, 4.59620041666667, -74.0775079166667, 1.0,
                1000000.0, 1000000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                11.82, -2.51, -75.59, -72.58, 0.0, 0.0,
                831610.461, 214127.061, 1166720.929, 1799385.867, "NA", -2, -2);
    }
}
