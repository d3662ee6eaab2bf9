/*
 * Configures the Minna Nigeria East Belt grid on Clarke 1880 mod. with the shift -92, -93, 122,
 * stored as one ProjectionParams in coordinateSystem.
 */
package unnamed;

// Minna / Nigeria East Belt (EPSG:26393), shift Minna to WGS 84 (2)
public class Crs26393Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public Crs26393Converter() {
        // Matches the 263931 class except for the shift and the last row of values.
        this.coordinateSystem = new ProjectionParams("Minna East Belt", "26393", 1, 4.0, 12.5, 0.99975,
                1110369.7, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -92.0, -93.0, 122.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                13.72, 6.43, 10.49, 14.65, 0.0, 0.0,
                888096.98, 268570.604, 1348277.675, 1075750.502, "NA", -2, -2);
    }
}
