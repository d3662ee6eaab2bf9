/*
 * Defines LUREF / Luxembourg TM as kind 1 ProjectionParams on the International 1924 ellipsoid,
 * with a full seven-parameter Helmert shift to WGS 84 (rotations in arc seconds, scale in parts
 * per million).
 */
package unnamed;

// LUREF / Luxembourg TM (EPSG:2169), shift LUREF to WGS 84 (3)
public class Crs2169Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs2169Converter() {
        this.coordinateSystem = new ProjectionParams("LUREF / Luxembourg TM", "2169", 1, 49.8333333333333, 6.16666666666667, 1.0,
                80000.0, 100000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -189.6806, 18.3463, -42.7695, -0.33746, -3.09264, 2.53861, 0.4598,
                50.19, 49.44, 5.73, 6.53, 0.0, 0.0,
                48225.167, 56133.69, 106245.563, 139644.911, "NA", -2, -2);
    }
}
