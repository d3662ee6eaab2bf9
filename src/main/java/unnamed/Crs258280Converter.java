/*
 * Covers ETRS89 UTM zones 28 to 38 on GRS 80. It uses one ProjectionParams with a zero shift,
 * picks the zone per call in resolveStatus, and reports no designator of either kind.
 */
package unnamed;

// ETRS89 / UTM zones 28N-38N (EPSG:25828-25838)
public class Crs258280Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs258280Converter() {
        this.coordinateSystem = new ProjectionParams("ETRS89/UTMZ28-38", "258280", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                84.73, 32.88, -16.1, 40.18, 0.0, 0.0,
                219320.691, 3637983.86, 780679.309, 9410391.683, "N", 28, 38);
    }

    /**
     * For example, zone -1 at longitude 3.0 gives floor(183 / 6) + 1 = 31, and at longitude -15.0
     * it gives floor(165 / 6) + 1 = 28.
     */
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
