/*
 * Supplies one fixed LKS94 Lithuania TM ProjectionParams and overrides no zone method.
 */
package unnamed;

// LKS94 / Lithuania TM (EPSG:3346)
public class Crs3346Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3346Converter() {
        // Passes 0.9998 in the slot where the UTM files pass 0.9996, around meridian 24.0 with
        // 500000.0.
        this.coordinateSystem = new ProjectionParams("LKS94 / Lithuania TM", "3346", 1, 0.0, 24.0, 0.9998,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                56.45, 53.89, 19.02, 26.82, 0.0, 0.0,
                172763.813, 5972477.923, 685350.953, 6268543.172, "NA", -2, -2);
    }
}
