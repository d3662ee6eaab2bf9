/*
 * Configures ISN93 Lambert 1993 as one fixed ProjectionParams and leaves all conversion to
 * CoordinateConverter.
 */
package unnamed;

// ISN93 / Lambert 1993 (EPSG:3057)
public class Crs3057Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3057Converter() {
        // The two later latitudes, 64.25 and 65.75, sit 0.75 either side of 65.0, the same spacing
        // the RGF93 CC files use.
        this.coordinateSystem = new ProjectionParams("ISN93 / Lambert 1993", "3057", 2, 65.0, -19.0, 1.0,
                500000.0, 500000.0, 1.0, 64.25, 65.75, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                69.59, 59.96, -30.87, -5.55, 0.0, 0.0,
                -161615.711, -62369.48, 1248429.41, 1068116.034, "NA", -2, -2);
    }
}
