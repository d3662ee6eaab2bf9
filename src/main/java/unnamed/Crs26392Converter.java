/*
 * Configures the Minna Nigeria Mid Belt grid on Clarke 1880 mod. with the shift -92, -93, 122,
 * stored as one ProjectionParams in coordinateSystem.
 */
package unnamed;

// Minna / Nigeria Mid Belt (EPSG:26392), shift Minna to WGS 84 (2)
public class Crs26392Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public Crs26392Converter() {
        // Uses origin latitude 4, central meridian 8.5, scale 0.99975 and false easting 670553.98.
        this.coordinateSystem = new ProjectionParams("Minna Mid Belt", "26392", 1, 4.0, 8.5, 0.99975,
                670553.98, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -92.0, -93.0, 122.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                13.53, 3.57, 6.5, 10.51, 0.0, 0.0,
                448432.498, -47617.737, 893943.637, 1054594.036, "NA", -2, -2);
    }
}
