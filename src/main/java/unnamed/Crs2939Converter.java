/*
 * Configures Pulkovo 1942 CS63 zone K2 on Krassowsky 1940 by storing one ProjectionParams in the
 * inherited coordinateSystem field.
 */
package unnamed;

// Pulkovo 1942 / CS63 zone K2 (EPSG:2939), shift Pulkovo 1942 to WGS 84 (16)
public class Crs2939Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Krassowsky 1940", "7024", 6378245.0, 0.0, 298.3);

    public Crs2939Converter() {
        // Uses the same shift as zone A1; only the origin 0.133333333333333, 50.7666666666667, the
        // false easting 2300000 and the bounds differ.
        this.coordinateSystem = new ProjectionParams("Pulkovo 1942 / CS63 zone K2", "2939", 1, 0.133333333333333, 50.7666666666667, 1.0,
                2300000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                25.0, -141.0, -78.5, 0.0, 0.35, 0.736, 0.0,
                51.77, 41.15, 49.26, 52.27, 0.0, 0.0,
                2173619.283, 4542570.444, 2426294.632, 5724163.885, "NA", -2, -2);
    }
}
