package unnamed;

/**
 * The default system, code 32600: WGS 84 / UTM, zones 1 to 60, north or south. The zone and the
 * hemisphere follow from the position when they are not given.
 */
public class DefaultConverter extends CoordinateConverter {

    public DefaultConverter() {
        this.coordinateSystem = new ProjectionParams("WGS 84 / UTM", "32600", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, CoordinateConverter.wgs84Ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                84.0, -80.0, -180.0, 180.0, 0.0, 0.0,
                0.0, 0.0, 1000000.0, 10000000.0, "NS", 1, 60);
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone) {
        // -1 asks for the 6-degree zone of the longitude; 180 degrees east falls in zone 60.
        if (zone == -1) {
            zone = Math.min((int) (Math.floor((longitude + 180.0) / 6.0) + 1.0), 60);
        }
        return zone;
    }

    @Override
    public synchronized String getZoneDesignator(double latitude, double longitude, String designator) {
        if (designator.equals("X")) {
            return latitude < 0.0 ? "S" : "N";
        }
        return designator;
    }
}
