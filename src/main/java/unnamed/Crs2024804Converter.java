package unnamed;

// AGD66 / AMG zones 48-58 for Tasmania, shift AGD66 to WGS 84 (14)
public class Crs2024804Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Australian National Spheroid", "7003", 6378160.0, 0.0, 298.25);

    public Crs2024804Converter() {
        this.coordinateSystem = new ProjectionParams("AMG66 (AGD66) Tasmania", "2024804", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -120.271, -64.543, 161.632, 0.217, -0.067, -0.129, 2.499,
                -10.0, -56.0, 102.0, 168.0, 0.0, 0.0,
                170944.869, 3789765.917, 828798.638, 8894423.843, "S", 48, 58);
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
