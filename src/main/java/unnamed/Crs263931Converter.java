/*
 * Configures the Minna Nigeria East Belt grid on Clarke 1880 mod. with the shift -81, -84, 115,
 * stored as one ProjectionParams in coordinateSystem.
 */
package unnamed;

// Minna / Nigeria East Belt with the shift of Minna to WGS 84 (1)
public class Crs263931Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public Crs263931Converter() {
        // Differs from the Mid Belt only in central meridian 12.5, false easting 1110369.7 and the
        // bounds.
        this.coordinateSystem = new ProjectionParams("Minna 1996 East Belt", "263931", 1, 4.0, 12.5, 0.99975,
                1110369.7, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -81.0, -84.0, 115.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                13.72, 6.43, 10.49, 14.65, 0.0, 0.0,
                888090.164, 268578.979, 1348271.712, 1075760.317, "NA", -2, -2);
    }
}
