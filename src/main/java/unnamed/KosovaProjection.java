/*
 * Sets coordinateSystem to a fixed projection definition on a GRS 80 ellipsoid, also kept in
 * reference.
 */
package unnamed;

public class KosovaProjection extends CoordinateConverter {
    public final Ellipsoid reference;

    public KosovaProjection() {
        Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);
        reference = ellipsoid;
        // In the constructor's field order, dx, dy, dz are 0.0 and rx, ry, rz, ds are NaN;
        // latitude spans 41.84 to 43.27, longitude 20.01 to 21.8, and the easting/northing box
        // runs from 7417780.36/4633402.016 to 7566439.985/4792712.279, with both zone limits -2.
        coordinateSystem = new ProjectionParams(
                "KosovaREF01",
                "7392",
                1,
                0.0,
                21.0,
                0.9999,
                7500000.0,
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
                43.27d,
                41.84d,
                20.01d,
                21.8d,
                0.0,
                0.0,
                7417780.36d,
                4633402.016d,
                7566439.985d,
                4792712.279d,
                "NA",
                -2,
                -2);
    }
}
