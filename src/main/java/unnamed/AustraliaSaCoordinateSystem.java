/*
 * Converter whose constructor fixes one ellipsoid and one ProjectionParams set. Zone lookup works
 * out a six-degree longitude band, and no zone designator is produced.
 */
package unnamed;

public class AustraliaSaCoordinateSystem extends CoordinateConverter{

    public final Ellipsoid ellipsoid;

    public AustraliaSaCoordinateSystem() {
        ellipsoid = new Ellipsoid("Aust_SA", "7003", 6378160.0, 0.0, 298.25);
        this.coordinateSystem = new ProjectionParams("", "", 3, 0.0, 0.0, 0.9996, 500000.0, 0.0, 1.0, 0.0, 0.0, ellipsoid, greenwich, -129.193, -41.212, 130.73, 0.246, 0.374, 0.329, -2.955, -10.0, -56.0, 102.0, 168.0, 0.0, 0.0, 171070.077, 3789836.892, 828929.923, 8893087.332, "", 48, 58);
    }

    @Override
    public synchronized String getZoneDesignator(double latitude, double longitude, String zoneDesignator) {
        return "";
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zoneNumber) {
        // A zoneNumber of -1 means the zone is computed: longitude 138.6 gives floor(318.6 / 6) +
        // 1 = 54. Any other zoneNumber is returned unchanged.
        return zoneNumber == -1 ? (int) (Math.floor((longitude + 180.0) / 6.0) + 1.0) : zoneNumber;
    }
}
