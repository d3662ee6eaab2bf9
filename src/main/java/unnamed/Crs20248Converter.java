package unnamed;

// AGD66 / AMG zones 48-58 (EPSG:20248-20258), shift AGD66 to WGS 84 (18)
public class Crs20248Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Australian National Spheroid", "7003", 6378160.0, 0.0, 298.25);

    public Crs20248Converter() {
        this.coordinateSystem = new ProjectionParams("AMG66 (AGD66)", "20248", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -117.808, -51.536, 137.784, 0.303, 0.446, 0.234, -0.29,
                -10.0, -56.0, 102.0, 168.0, 0.0, 0.0,
                170936.196, 3789762.78, 828791.605, 8894438.598, "S", 48, 58);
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
