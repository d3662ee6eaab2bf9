package unnamed;

// Minna / UTM zones 31N-32N (EPSG:26331-26332), shift Minna to WGS 84 (2)
public class Crs26331Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public Crs26331Converter() {
        this.coordinateSystem = new ProjectionParams("Minna/UTMZ31-32", "26331", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -92.0, -93.0, 122.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                13.9, 1.92, 2.66, 12.0, 0.0, 0.0,
                166295.042, 212097.115, 833881.005, 1538591.416, "N", 31, 32);
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone) {
        // -1 asks for the 6-degree zone of the longitude; any other value is used as given.
        return zone == -1 ? (int) (Math.floor((longitude + 180.0) / 6.0) + 1.0) : zone;
    }

    @Override
    public boolean hasMultiLetterDesignator() {
        return false;
    }

    @Override
    public boolean hasDesignator() {
        return false;
    }
}
