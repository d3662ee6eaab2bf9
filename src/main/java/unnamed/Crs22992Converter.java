/*
 * Configures the Egypt 1907 Red Belt grid; the one ProjectionParams stored in coordinateSystem
 * holds its whole setup.
 */
package unnamed;

// Egypt 1907 / Red Belt (EPSG:22992), shift Egypt 1907 to WGS 84 (1)
public class Crs22992Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Helmert 1906", "7020", 6378200.0, 0.0, 298.3);

    public Crs22992Converter() {
        // Shares the Blue Belt's shift -130, 110, -13 and origin latitude 30, but uses central
        // meridian 31 and offsets 615000 and 810000.
        this.coordinateSystem = new ProjectionParams("Egypt 1907 / Red Belt", "22992", 1, 30.0, 31.0, 1.0,
                615000.0, 810000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -130.0, 110.0, -13.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                33.82, 21.99, 29.0, 34.27, 0.0, 0.0,
                408269.336, -77440.03, 952662.937, 1238376.791, "NA", -2, -2);
    }
}
