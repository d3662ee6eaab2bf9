/*
 * Configures the Egypt 1907 Purple Belt grid on Helmert 1906 by storing one ProjectionParams in
 * the inherited coordinateSystem field.
 */
package unnamed;

// Egypt 1907 / Purple Belt (EPSG:22993), shift Egypt 1907 to WGS 84 (1)
public class Crs22993Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Helmert 1906", "7020", 6378200.0, 0.0, 298.3);

    public Crs22993Converter() {
        // Uses central meridian 27 with false northing 200000; the Extended Purple Belt keeps this
        // meridian and raises the northing to 1200000.
        this.coordinateSystem = new ProjectionParams("Egypt 1907 / Purple Belt", "22993", 1, 30.0, 27.0, 1.0,
                700000.0, 200000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -130.0, 110.0, -13.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                31.68, 28.18, 24.7, 29.0, 0.0, 0.0,
                473953.887, -1748.037, 896261.082, 388531.864, "NA", -2, -2);
    }
}
