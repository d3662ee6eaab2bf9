/*
 * Configures the Qatar National Grid on International 1924 by storing one ProjectionParams with a
 * seven-value shift in coordinateSystem.
 */
package unnamed;

// QND95 / Qatar National Grid (EPSG:2932), shift QND95 to WGS 84 (1)
public class Crs2932Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs2932Converter() {
        // Origin 24.45, 51.2166666666667, scale 0.99999, and offsets 200000 and 300000.
        this.coordinateSystem = new ProjectionParams("QND95 / Qatar National Grid", "2932", 1, 24.45, 51.2166666666667, 0.99999,
                200000.0, 300000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -119.4248, -303.65872, -11.00061, 1.164298, 0.174458, 1.096259, 3.657065,
                26.2, 24.55, 50.69, 51.68, 0.0, 0.0,
                146718.728, 311001.515, 247019.245, 493889.937, "NA", -2, -2);
    }
}
