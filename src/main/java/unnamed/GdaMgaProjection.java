/*
 * Defines a converter for the GDA94-based MGA grid on the GRS 80 ellipsoid. It overrides two
 * hooks: one always reports the southern designator, and one derives a six-degree zone number from
 * longitude when the caller passes -1.
 */
package unnamed;

public class GdaMgaProjection extends CoordinateConverter {
    public final Ellipsoid ellipsoid;

    /**
     * Instantiates a new Gda mga projection.
     */
    public GdaMgaProjection() {
        // Created before the params because ProjectionParams receives this same instance.
        ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);
        // Arguments are positional and must follow ProjectionParams order. Four of them are NaN
        // here, where the Swiss and Minna converters pass 0.0. The last three are "S", 48 and 58,
        // where those converters pass "NA", -2 and -2.
        coordinateSystem = new ProjectionParams("MGA94 (GDA94)",
                                                "28348",
                                                3,
                                                0.0,
                                                0.0,
                                                0.9996,
                                                500000.0,
                                                0.0,
                                                1.0,
                                                0.0,
                                                0.0,
                                                ellipsoid,
                                                CoordinateConverter.greenwich,
                                                0.0,
                                                0.0,
                                                0.0,
                                                Double.NaN,
                                                Double.NaN,
                                                Double.NaN,
                                                Double.NaN,
                                                -10.0,
                                                -56.0,
                                                102.0,
                                                168.0,
                                                0.0,
                                                0.0,
                                                171070.077,
                                                3789858.673,
                                                828928.736,
                                                8893091.146,
                                                "S",
                                                48,
                                                58);
    }

    /**
     * Ignores all arguments and always returns "S", whatever the latitude or the designator passed
     * in.
     */
    @Override
    public synchronized String getZoneDesignator(double lat, double lon, String zoneDesignator) {

        return "S";
    }

    @Override
    public synchronized int resolveStatus(double lat, double lon, int mga) {
        // A value of -1 means "compute it": floor((lon + 180) / 6) + 1. For lon 115 that is
        // floor(295 / 6) + 1 = 49 + 1 = 50, and -180 gives 1. Any other value is returned
        // unchanged.
        return (mga == -1) ? (int) (Math.floor((lon + 180.0) / 6.0) + 1) : mga;
    }

}
