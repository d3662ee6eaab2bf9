/*
 * Sets ETRS89 Portugal TM06 as a single ProjectionParams on GRS 80, built once per instance.
 */
package unnamed;

// ETRS89 / Portugal TM06 (EPSG:3763)
public class Crs3763Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3763Converter() {
        // Puts 0.0 in both slots where other files pass offsets such as 500000.0, and its
        // projected area numbers, from -127096.807 and -301733.143, include negatives.
        this.coordinateSystem = new ProjectionParams("ETRS89 / PT-TM06", "3763", 1, 39.6682583333333, -8.13310833333333, 1.0,
                0.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                42.16, 36.95, -9.56, -6.19, 0.0, 0.0,
                -127096.807, -301733.143, 173081.794, 278541.669, "NA", -2, -2);
    }
}
