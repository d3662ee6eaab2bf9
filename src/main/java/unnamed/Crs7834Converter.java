/*
 * Supplies one fixed Albanian 1987 Gauss-Kruger zone 4 ProjectionParams on Krassowsky 1940 with a
 * seven-value shift.
 */
package unnamed;

// Albanian 1987 / Gauss-Kruger zone 4 (EPSG:2462), shift Albanian 1987 to WGS 84 (1) (EPSG:7834)
public class Crs7834Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Krassowsky 1940", "7024", 6378245.0, 0.0, 298.3);

    public Crs7834Converter() {
        // Meridian 21.0 with 1.0 and 4500000.0; the seven shift numbers, -44.183 through -8.2703,
        // are passed in place of three values plus NaN.
        this.coordinateSystem = new ProjectionParams("Albanian 1987 / Gauss-Kruger zone 4", "7834", 1, 0.0, 21.0, 1.0,
                4500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -44.183, -0.58, -38.489, 2.3867, 2.7072, -3.5196, -8.2703,
                42.67, 39.64, 19.22, 21.06, 0.0, 0.0,
                4347329.277, 4389687.459, 4505281.87, 4727729.264, "NA", -2, -2);
    }
}
