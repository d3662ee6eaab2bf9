package unnamed;

// Nord Sahara 1959 / UTM zones 29N-32N (EPSG:30729-30732), shift Nord Sahara 1959 to WGS 84 (9)
public class Crs30729Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public Crs30729Converter() {
        this.coordinateSystem = new ProjectionParams("Nord Sahara 1959/UTMZ29-32", "30729", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -209.3622, -87.8162, 404.6198, 0.0046, 3.4784, 0.5805, -1.4547,
                38.8, 18.97, -8.67, 11.99, 0.0, 0.0,
                184174.994, 2097201.953, 816019.099, 4298571.757, "N", 29, 32);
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
