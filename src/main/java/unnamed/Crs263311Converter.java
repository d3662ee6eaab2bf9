package unnamed;

// Minna / UTM zones 31N-32N with the shift of Minna to WGS 84 (1)
public class Crs263311Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public Crs263311Converter() {
        this.coordinateSystem = new ProjectionParams("Minna 1996/UTMZ31-32", "263311", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -81.0, -84.0, 115.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                13.9, 1.92, 2.66, 12.0, 0.0, 0.0,
                166286.046, 212104.492, 833873.183, 1538600.975, "N", 31, 32);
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
