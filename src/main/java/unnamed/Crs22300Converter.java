/*
 * Configures one fixed grid. The constructor builds a single ProjectionParams and stores it in the
 * inherited coordinateSystem field, and no CoordinateConverter method is overridden.
 */
package unnamed;

// Carthage (Paris) / Tunisia Mining Grid (EPSG:22300), shift Carthage to WGS 84 (1)
public class Crs22300Converter extends CoordinateConverter {

    /**
     * Field initializers run before the constructor body, so this.ellipsoid is already set when it
     * is passed to ProjectionParams.
     */
    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 (IGN)", "7011", 6378249.2, 6356515.0, 0.0);

    public Crs22300Converter() {
        this.coordinateSystem = new ProjectionParams("Carthage (Paris) / Tunisia Mining Grid", "22300", 16, 32.93676, 9.38823417, 1.0,
                270000.0, 360000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -263.0, 6.0, 431.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                37.4, 30.23, 7.49, 11.59, 0.0, 0.0,
                105863.885, 59849.191, 460381.827, 855172.796, "NA", -2, -2);
    }
}
