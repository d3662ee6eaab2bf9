/*
 * Sets Mexico ITRF2008 LCC as a single fixed ProjectionParams on GRS 80.
 */
package unnamed;

// Mexico ITRF2008 / LCC (EPSG:6372)
public class Crs6372Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs6372Converter() {
        // Latitude 12.0 leads and meridian -102.0 follows, with 17.5 and 29.5 as the two later
        // latitudes and 2500000.0 with 0.0 after 1.0.
        this.coordinateSystem = new ProjectionParams("Mexico ITRF2008 / LCC", "6372", 2, 12.0, -102.0, 1.0,
                2500000.0, 0.0, 1.0, 17.5, 29.5, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                32.72, 12.1, -122.19, -84.64, 0.0, 0.0,
                278545.21, 11222.488, 4411724.301, 2428997.54, "NA", -2, -2);
    }
}
