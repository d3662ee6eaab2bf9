/*
 * Defines a converter for the Minna 1996 West Belt grid on a modified Clarke 1880 ellipsoid. It
 * overrides neither zone hook, so inherited behaviour applies.
 */
package unnamed;

public class MinnaProjection extends CoordinateConverter {
    public final Ellipsoid ellipsoid;

    /**
     * Minna 1996 West Belt projection (epsg:263911)
     */
    public MinnaProjection() {

        // Assigned first because ProjectionParams takes this instance; the five arguments are
        // positional and must match the Ellipsoid constructor.
        ellipsoid = new Ellipsoid("Clarke 1880 mod.",
                                  "7012",
                                  6378249.145,
                                  0.0,
                                  293.465);
        // Positional arguments must follow ProjectionParams order; they include the name, the
        // code, the ellipsoid above and the Greenwich prime meridian shared through
        // CoordinateConverter. The final "NA", -2 and -2 match Ch1903Projection, unlike the "S",
        // 48 and 58 used by GdaMgaProjection.
        coordinateSystem = new ProjectionParams("Minna 1996 West Belt",
                                                "263911",
                                                1,
                                                4.0,
                                                4.5,
                                                0.99975,
                                                230738.266,
                                                0.0,
                                                1.0,
                                                0.0,
                                                0.0,
                                                ellipsoid,
                                                CoordinateConverter.greenwich,
                                                -81.0,
                                                -84.0,
                                                115.0,
                                                0.0,
                                                0.0,
                                                0.0,
                                                0.0,
                                                13.9,
                                                1.65,
                                                2.5,
                                                6.51,
                                                0.0,
                                                0.0,
                                                8277.581,
                                                -259864.808,
                                                454466.833,
                                                1095553.011,
                                                "NA",
                                                -2,
                                                -2);
    }

}
