/*
 * Describes Ocotepeque 1935 Costa Rica Norte as one ProjectionParams on Clarke 1866 with a
 * three-value shift.
 */
package unnamed;

// Ocotepeque 1935 / Costa Rica Norte (EPSG:5456), shift Ocotepeque 1935 to WGS 84 (1)
public class Crs5456Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1866", "7008", 6378206.4, 6356583.8, 0.0);

    public Crs5456Converter() {
        // The latitude 10.4666666666667 appears twice and the slot after it is NaN, where
        // two-latitude files such as RGF93 CC45 pass two values.
        this.coordinateSystem = new ProjectionParams("Ocotepeque 1935 / Costa Rica Norte", "5456", 2, 10.4666666666667, -84.3333333333333, 0.99995696,
                500000.0, 271820.522, 1.0, 10.4666666666667, Double.NaN, this.ellipsoid, greenwich,
                213.11, 9.37, -74.95, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                11.22, 9.53, -85.97, -82.53, 0.0, 0.0,
                320075.149, 168377.372, 697799.422, 355872.696, "NA", -2, -2);
    }
}
