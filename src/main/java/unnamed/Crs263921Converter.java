/*
 * Configures the Minna Nigeria Mid Belt grid on Clarke 1880 mod. with the shift -81, -84, 115,
 * stored as one ProjectionParams in coordinateSystem.
 */
package unnamed;

// Minna / Nigeria Mid Belt with the shift of Minna to WGS 84 (1)
public class Crs263921Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public Crs263921Converter() {
        // Uses the same projection values as the 26392 class; only the shift and the last row of
        // values differ.
        this.coordinateSystem = new ProjectionParams("Minna 1996 Mid Belt", "263921", 1, 4.0, 8.5, 0.99975,
                670553.98, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -81.0, -84.0, 115.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                13.53, 3.57, 6.5, 10.51, 0.0, 0.0,
                448424.816, -47609.993, 893936.775, 1054603.703, "NA", -2, -2);
    }
}
