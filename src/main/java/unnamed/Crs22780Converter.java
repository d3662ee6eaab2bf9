/*
 * Configures the Levant Stereographic grid on Clarke 1880 (IGN) by storing one ProjectionParams in
 * the inherited coordinateSystem field.
 */
package unnamed;

// Deir ez Zor / Levant Stereographic (EPSG:22780), shift Deir ez Zor to WGS 84 (5)
public class Crs22780Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 (IGN)", "7011", 6378249.2, 6356515.0, 0.0);

    public Crs22780Converter() {
        // The origin 34.2, 39.15 and scale 0.9995341 follow the EPSG definition, and both false
        // offsets are zero.
        this.coordinateSystem = new ProjectionParams("Deir ez Zor / Levant Stereographic", "22780", 5, 34.2, 39.15, 0.9995341,
                0.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -190.421, 8.532, 238.69, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                37.3, 32.31, 35.04, 42.38, 0.0, 0.0,
                -387123.432, -209492.815, 304004.375, 351574.099, "NA", -2, -2);
    }
}
