/*
 * Holds the Kastellorizo TM07 grid as one fixed ProjectionParams and overrides no zone method.
 */
package unnamed;

// HTRS07 / TM07 for Kastellorizo, the grid frame Hgrs87hk uses
public class Crs676001Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs676001Converter() {
        // Meridian 30.0 with 1.0, then 500000.0 and -2000000.0; the four area degrees end at
        // decimals such as 36.23428451 and 29.64821734.
        this.coordinateSystem = new ProjectionParams("HTRS07/TM07 (Kas)", "676001", 1, 0.0, 30.0, 1.0,
                500000.0, -2000000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                36.23428451, 36.0, 29.25, 29.64821734, 0.0, 0.0,
                432376.632, 1985599.904, 468375.999, 2011799.999, "NA", -2, -2);
    }
}
