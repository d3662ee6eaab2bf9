/*
 * Configures the Egypt 1907 Blue Belt grid on Helmert 1906 by storing one ProjectionParams in
 * coordinateSystem, with nothing overridden.
 */
package unnamed;

// Egypt 1907 / Blue Belt (EPSG:22991), shift Egypt 1907 to WGS 84 (1)
public class Crs22991Converter extends CoordinateConverter {

    /**
     * Helmert 1906 is given by its semi-major axis and inverse flattening 298.3, with 0.0 in the
     * semi-minor slot.
     */
    public final Ellipsoid ellipsoid = new Ellipsoid("Helmert 1906", "7020", 6378200.0, 0.0, 298.3);

    public Crs22991Converter() {
        this.coordinateSystem = new ProjectionParams("Egypt 1907 / Blue Belt", "22991", 1, 30.0, 35.0, 1.0,
                300000.0, 1100000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -130.0, 110.0, -13.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                31.36, 21.97, 33.0, 36.95, 0.0, 0.0,
                93236.607, 210349.632, 501267.615, 1252491.573, "NA", -2, -2);
    }
}
