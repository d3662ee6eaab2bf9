/*
 * Sets up SWEREF99 TM as one ProjectionParams built on GRS 80 and keeps the inherited zone
 * handling.
 */
package unnamed;

// SWEREF99 TM (EPSG:3006)
public class Crs3006Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3006Converter() {
        // Passes zero for the three shift values and NaN for the other four, as each file here
        // whose header names no shift does.
        this.coordinateSystem = new ProjectionParams("SWEREF99 TM", "3006", 1, 0.0, 15.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                69.07, 54.96, 10.03, 24.17, 0.0, 0.0,
                181896.329, 6090340.477, 1086312.942, 7689478.306, "NA", -2, -2);
    }
}
