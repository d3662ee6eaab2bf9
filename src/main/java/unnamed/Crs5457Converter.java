/*
 * Sets up Ocotepeque 1935 Costa Rica Sur as one fixed ProjectionParams that shares the ellipsoid
 * and shift of Costa Rica Norte.
 */
package unnamed;

// Ocotepeque 1935 / Costa Rica Sur (EPSG:5457), shift Ocotepeque 1935 to WGS 84 (1)
public class Crs5457Converter extends CoordinateConverter {

    /**
     * Passes 6378206.4 and 6356583.8 with 0.0 last, where the GRS 80 files put 0.0 fourth and
     * 298.2572221008827 fifth.
     */
    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1866", "7008", 6378206.4, 6356583.8, 0.0);

    public Crs5457Converter() {
        this.coordinateSystem = new ProjectionParams("Ocotepeque 1935 / Costa Rica Sur", "5457", 2, 9.0, -83.6666666666667, 0.99995696,
                500000.0, 327987.436, 1.0, 9.0, Double.NaN, this.ellipsoid, greenwich,
                213.11, 9.37, -74.95, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                9.94, 7.98, -85.74, -82.53, 0.0, 0.0,
                271177.809, 215324.251, 625118.549, 432749.769, "NA", -2, -2);
    }
}
