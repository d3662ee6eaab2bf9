package unnamed;

// Tananarive / UTM zones 38S-39S (EPSG:29738-29739), shift Tananarive to WGS 84 (2)
public class Crs29738Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs29738Converter() {
        this.coordinateSystem = new ProjectionParams("Tananarive/UTMZ38-39", "29738", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -198.383, -240.517, -107.909, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                -11.69, -26.59, 42.53, 51.03, 0.0, 0.0,
                172947.749, 7055593.165, 827111.814, 8707842.73, "S", 38, 39);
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
