/*
 * Fixes the converter to Monte Mario Italy zone 2 by assigning one ProjectionParams in the
 * constructor; all conversion is inherited.
 */
package unnamed;

// Monte Mario / Italy zone 2 (EPSG:3004), shift Monte Mario to WGS 84 (4)
public class Crs3004Converter extends CoordinateConverter {

    /**
     * The field initializer runs before the constructor body, so this.ellipsoid is already built
     * when the constructor passes it to ProjectionParams.
     */
    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs3004Converter() {
        this.coordinateSystem = new ProjectionParams("Monte Mario / Italy zone 2", "3004", 1, 0.0, 15.0, 0.9996,
                2520000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -104.1, -49.1, -9.9, 0.971, -2.917, 0.714, -11.68,
                47.1, 34.76, 12.0, 18.99, 0.0, 0.0,
                2245404.114, 3846423.022, 2885270.607, 5224024.816, "NA", -2, -2);
    }
}
