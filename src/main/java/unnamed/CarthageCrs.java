/*
 * Configures the converter with one fixed projection, built in the constructor from the ellipsoid
 * field.
 */
package unnamed;

public class CarthageCrs extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880/IGN", "7011", 6378249.2, 6356515.0, 0.0);

    public CarthageCrs() {
        // Field initialisers run before this body, so the ellipsoid passed here is already set.
        this.coordinateSystem = new ProjectionParams("Carthage / Tunisie Nord", "22391", 2, 36.0, 9.9, 0.999625544,
                500000, 300000, 1.0, 36.0, 0.0 / 0.0, this.ellipsoid, greenwich, -263.0, 6.0, 431.0, 0.0 / 0.0, 0.0 / 0.0, 0.0 / 0.0, 0.0 / 0.0, 37.35, 34.65, 8.18, 11.37, 0.0, 0.0, 342290.607, 150095.403, 634693.610, 450946.333, "NA", -2, -2);
    }
}
