/*
 * Configures the Tananarive Laborde grid on International 1924 by storing one ProjectionParams in
 * the inherited coordinateSystem field.
 */
package unnamed;

// Tananarive (Paris) / Laborde Grid approximation (EPSG:29702), shift Tananarive to WGS 84 (2)
public class Crs29702Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs29702Converter() {
        // This is the only class here with nonzero values, 46.43722917 and 18.9, after the
        // four-value box, and its central meridian slot is 0.0.
        this.coordinateSystem = new ProjectionParams("Tananarive / Laborde Grid", "29702", 10, -18.9, 0.0, 0.9995,
                400000.0, 800000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -198.383, -240.517, -107.909, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                -11.89, -25.64, 43.18, 50.56, 46.43722917, 18.9,
                45120.793, 46898.556, 849612.88, 1575713.742, "NA", -2, -2);
    }
}
