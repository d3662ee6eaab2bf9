package unnamed;

// SIRGAS 2000 / UTM zones 11-25 (EPSG:31965-31985)
public class Crs31965Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs31965Converter() {
        this.coordinateSystem = new ProjectionParams("SIRGAS 2000/UTMZ11-25", "31965", 3, 0.0, 0.0, 0.9996,
                500000.0, 10000000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                32.72, -59.87, -122.19, -25.28, 0.0, 0.0,
                166021.443, 0.0, 833978.557, 10000000.0, "NS", 11, 25);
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
