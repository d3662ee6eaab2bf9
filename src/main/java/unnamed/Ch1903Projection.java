/*
 * Defines a coordinate converter fixed to one Swiss projected system. It uses the Bessel 1841
 * ellipsoid.
 */
package unnamed;

public class Ch1903Projection extends CoordinateConverter {
    /**
     * Assigned before coordinateSystem because the same instance is passed into ProjectionParams;
     * the later call would otherwise receive null.
     */
    public final Ellipsoid ellipsoid;

    /**
     * CH1903/LV03C, epsg:23782
     */
    public Ch1903Projection() {
        // The Ellipsoid arguments are positional, so their order must match the Ellipsoid
        // constructor; a swapped axis value would silently shift every converted coordinate.
        ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.15281285);
        // Sets the inherited coordinateSystem from a long positional list, so the argument order
        // must match ProjectionParams exactly. The last three arguments are "NA", -2 and -2, the
        // same as in MinnaProjection. In GdaMgaProjection those slots hold "S", 48 and 58. This
        // class overrides neither getZoneDesignator nor resolveStatus, so the inherited versions
        // apply.
        coordinateSystem = new ProjectionParams("CH1903/LV03C-G", "23782",
                                                7,
                                                46.95240555555556,
                                                7.439583333333333,
                                                1.0,
                                                0.0,
                                                0.0,
                                                1.0,
                                                0.0,
                                                0.0,
                                                ellipsoid,
                                                CoordinateConverter.greenwich,
                                                674.4,
                                                15.1,
                                                405.3,
                                                0.0,
                                                0.0,
                                                0.0,
                                                0.0,
                                                47.28,
                                                47.05,
                                                9.47,
                                                9.64,
                                                0.0,
                                                0.0,
                                                153675.709,
                                                12994.396,
                                                167250.651,
                                                38903.236,
                                                "NA", -2, -2);
    }

}
