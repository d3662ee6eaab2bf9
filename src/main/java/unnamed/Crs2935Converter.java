/*
 * Configures Pulkovo 1942 CS63 zone A1 on Krassowsky 1940 by storing one ProjectionParams in the
 * inherited coordinateSystem field.
 */
package unnamed;

// Pulkovo 1942 / CS63 zone A1 (EPSG:2935), shift Pulkovo 1942 to WGS 84 (16)
public class Crs2935Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Krassowsky 1940", "7024", 6378245.0, 0.0, 298.3);

    public Crs2935Converter() {
        // Origin 0.116666666666667, 41.5333333333333 with false easting 1300000; the seven-value
        // shift has zero in its first rotation and its scale.
        this.coordinateSystem = new ProjectionParams("Pulkovo 1942 / CS63 zone A1", "2935", 1, 0.116666666666667, 41.5333333333333, 1.0,
                1300000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                25.0, -141.0, -78.5, 0.0, 0.35, 0.736, 0.0,
                43.59, 41.37, 39.99, 43.04, 0.0, 0.0,
                1170987.923, 4568859.868, 1426163.775, 4816621.268, "NA", -2, -2);
    }
}
