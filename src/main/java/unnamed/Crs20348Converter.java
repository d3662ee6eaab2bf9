package unnamed;

// AGD84 / AMG zones 48-58 (EPSG:20348-20358), shift AGD84 to WGS 84 (7)
public class Crs20348Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Australian National Spheroid", "7003", 6378160.0, 0.0, 298.25);

    public Crs20348Converter() {
        this.coordinateSystem = new ProjectionParams("AMG84 (AGD84)", "20348", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -117.763, -51.51, 139.061, 0.292, 0.443, 0.277, -0.191,
                -10.0, -56.0, 102.0, 168.0, 0.0, 0.0,
                170934.947, 3789762.378, 828790.334, 8894437.69, "S", 48, 58);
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
