/*
 * Configures the fixed Sud Tunisie projection on Clarke 1880 (IGN) through the single
 * ProjectionParams built in the constructor.
 */
package unnamed;

// Carthage / Sud Tunisie (EPSG:22392), shift Carthage to WGS 84 (1)
public class Crs22392Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 (IGN)", "7011", 6378249.2, 6356515.0, 0.0);

    public Crs22392Converter() {
        // The value 33.3 appears twice, as the latitude of origin and again as the tenth argument,
        // and the slot after it is NaN.
        this.coordinateSystem = new ProjectionParams("Carthage / Tunisie Sud", "22392", 2, 33.3, 9.9, 0.999625769,
                500000.0, 300000.0, 1.0, 33.3, Double.NaN, this.ellipsoid, greenwich,
                -263.0, 6.0, 431.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                34.66, 30.23, 7.49, 11.59, 0.0, 0.0,
                267733.588, -40626.58, 662795.941, 453181.234, "NA", -2, -2);
    }
}
