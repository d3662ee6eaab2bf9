package unnamed;

// SAD69 / UTM zones 18-25 (EPSG:29168-29195), shift SAD69 to WGS 84 (1)
public class Crs29188Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 1967 mod.", "7050", 6378160.0, 0.0, 298.25);

    public Crs29188Converter() {
        this.coordinateSystem = new ProjectionParams("SAD69/UTMZ18-25", "29188", 3, 0.0, 0.0, 0.9996,
                500000.0, 10000000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -57.0, 1.0, -41.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                12.52, -45.0, -81.41, -34.74, 0.0, 0.0,
                166075.84, 40.984, 834033.715, 10000041.04, "NS", 18, 25);
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone) {
        // -1 asks for the 6-degree zone of the longitude; any other value is used as given.
        return zone == -1 ? (int) (Math.floor((longitude + 180.0) / 6.0) + 1.0) : zone;
    }

    @Override
    public synchronized String getZoneDesignator(double latitude, double longitude, String designator) {
        // Only "X" is resolved, from the sign of the latitude.
        if (designator.equals("X")) {
            return latitude < 0.0 ? "S" : "N";
        }
        return designator;
    }
}
