/*
 * Defines the HGRS 87 projected coordinate system on the GRS 80 ellipsoid. Everything is built
 * once in the constructor and stored in the inherited coordinateSystem field.
 */
package unnamed;

public class Hgrs87Crs extends CoordinateConverter {
    public final Ellipsoid ellipsoid;

    public Hgrs87Crs() {
        // The ellipsoid is kept in its own field as well as passed into the projection parameters.
        Ellipsoid e = new Ellipsoid("GRS 80", "7019", 6378137, 0, 298.2572221008827);
        ellipsoid = e;

        coordinateSystem = new ProjectionParams(
                "HGRS 87",
                "2100",
                1,
                0,
                24,
                0.9996,
                500000,
                0,
                1,
                0,
                0,
                e,
                greenwich,
                -199.87, 74.79, 246.62, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                41.75, 34.6, 19.35, 29.65, 0, 0,
                73307.292, 3828396.751, 1018220.009, 4632193.87,
                "NA",
                -2, -2
        );

    }

}
