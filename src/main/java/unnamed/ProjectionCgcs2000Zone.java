/*
 * Configures a coordinate converter on a GRS 80 ellipsoid whose zone is chosen per point. Going
 * forward, the zone comes from the latitude, clamped to 42..50. Going back, it comes from the
 * millions of metres of the northing.
 */
package unnamed;

public class ProjectionCgcs2000Zone extends CoordinateConverter {

    public final Ellipsoid ellipsoid;

    public ProjectionCgcs2000Zone() {
        Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0d, 0.0d, 298.2572221008827d);
        // The same ellipsoid is stored in a field and also passed into the projection parameters.
        this.ellipsoid = ellipsoid;
        this.coordinateSystem = new ProjectionParams("RGF93 / CC42-50 Auto", "39420", 13, 42.0d, 3.0d, 1.0d, 1700000.0d, 1200000.0d, 1.0d, 41.25d, 42.75d, ellipsoid, CoordinateConverter.greenwich, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 51.14d, 41.31d, -4.87d, 9.63d, 0.0d, 0.0d, 1040702.771d, 1144625.964d, 2255354.129d, 9356332.701d, "NA", 42, 50);
    }

    // Picks the zone from the whole degrees of latitude, clamped to 42..50
    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int i) {
        if (i != -1) {
            return i;
        }
        // The cast truncates toward zero. For example, 45.7 gives zone 45, 38.2 clamps up to 42,
        // and 53.0 clamps down to 50.
        return Math.max(Math.min((int) latitude, 50), 42);
    }

    // Derives the zone from the millions of metres of the northing
    @Override
    public synchronized int resolveZoneStatus(double x, double y, int i) {
        // Only the values -3 and -1 trigger derivation; any other i is returned as is. For
        // example, y = 2,200,000 gives 2 + 41 = 43, and this result is not clamped.
        return (i == -3 || i == -1) ? ((int) (y / 1000000.0d)) + 41 : i;
    }

    public boolean isFixedZone() {
        return false;
    }
}
