/*
 * Configures the Egypt 1907 Extended Purple Belt grid by storing one ProjectionParams in
 * coordinateSystem, with no behaviour overridden.
 */
package unnamed;

// Egypt 1907 / Extended Purple Belt (EPSG:22994), shift Egypt 1907 to WGS 84 (1)
public class Crs22994Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Helmert 1906", "7020", 6378200.0, 0.0, 298.3);

    public Crs22994Converter() {
        // Differs from the Purple Belt settings only in the false northing, 1200000 rather than
        // 200000, and in the last two rows of values.
        this.coordinateSystem = new ProjectionParams("Egypt 1907 / Extended Purple Belt", "22994", 1, 30.0, 27.0, 1.0,
                700000.0, 1200000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -130.0, 110.0, -13.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                28.19, 21.99, 24.99, 29.01, 0.0, 0.0,
                492240.732, 312555.806, 907445.208, 1000996.139, "NA", -2, -2);
    }
}
