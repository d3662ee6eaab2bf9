/*
 * Describes HTRS96 Croatia TM as one fixed ProjectionParams on GRS 80.
 */
package unnamed;

// HTRS96 / Croatia TM (EPSG:3765)
public class Crs3765Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3765Converter() {
        // Meridian 16.5 with 0.9999 and 500000.0; the shift slots hold three zeros and four NaN.
        this.coordinateSystem = new ProjectionParams("HTRS96/TM", "3765", 1, 0.0, 16.5, 0.9999,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                46.54, 42.34, 13.43, 19.43, 0.0, 0.0,
                247020.527, 4688934.027, 741441.983, 5160175.806, "NA", -2, -2);
    }
}
