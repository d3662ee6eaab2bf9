/*
 * Supplies CoordinateConverter with one fixed ProjectionParams for Monte Mario Italy zone 1, built
 * once in the constructor.
 */
package unnamed;

// Monte Mario / Italy zone 1 (EPSG:3003), shift Monte Mario to WGS 84 (4)
public class Crs3003Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs3003Converter() {
        // Shares its seven shift numbers with Crs3004Converter; the name, code, meridian 9.0,
        // 1500000.0 and the area numbers differ.
        this.coordinateSystem = new ProjectionParams("Monte Mario / Italy zone 1", "3003", 1, 0.0, 9.0, 0.9996,
                1500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -104.1, -49.1, -9.9, 0.971, -2.917, 0.714, -11.68,
                47.04, 36.53, 5.93, 12.0, 0.0, 0.0,
                1225151.081, 4042736.856, 1768627.067, 5214208.273, "NA", -2, -2);
    }
}
