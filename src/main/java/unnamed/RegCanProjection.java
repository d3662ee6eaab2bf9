package unnamed;

/**
 * Coordinate converter whose constructor sets a GRS 80 ellipsoid and the REGCAN95/LCC parameter
 * set. Beyond that setup, it only overrides how a status value is resolved.
 */
public class RegCanProjection extends CoordinateConverter {

    public final Ellipsoid ellipsoid;

    public RegCanProjection() {
        ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);
        this.coordinateSystem = new ProjectionParams("REGCAN95/LCC", "5634", 2, 52.0, 10.0, 1.0, 4000000.0, 2800000.0, 1.0, 35.0, 65.0, this.ellipsoid, CoordinateConverter.greenwich, 0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 32.76, 24.6, -21.93, -11.75, 0.0, 0.0, 679090.188, 112597.492, 1970552.812, 1349067.854, "NA", -2, -2);
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int status) {
        // A status of -1 becomes a 6-degree longitude band number. For example, longitude -15.5
        // gives floor(164.5 / 6) = 27, plus 1, so 28. Any other status is returned unchanged.
        return status == -1 ? (int) (Math.floor((longitude + 180.0) / 6.0) + 1.0) : status;
    }
}
