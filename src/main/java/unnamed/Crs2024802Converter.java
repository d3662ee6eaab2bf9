package unnamed;

// AGD66 / AMG zones 48-58 for New South Wales, shift AGD66 to WGS 84 (13)
public class Crs2024802Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Australian National Spheroid", "7003", 6378160.0, 0.0, 298.25);

    public Crs2024802Converter() {
        this.coordinateSystem = new ProjectionParams("AMG66 (AGD66) NSW", "2024802", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -119.353, -48.301, 139.484, 0.415, 0.26, 0.437, -0.613,
                -10.0, -56.0, 102.0, 168.0, 0.0, 0.0,
                170930.305, 3789756.808, 828786.042, 8894434.459, "S", 48, 58);
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone) {
        // -1 asks for the 6-degree zone of the longitude; any other value is used as given.
        return zone == -1 ? (int) (Math.floor((longitude + 180.0) / 6.0) + 1.0) : zone;
    }

    @Override
    public synchronized String getZoneDesignator(double latitude, double longitude, String designator) {
        return "S";
    }
}
