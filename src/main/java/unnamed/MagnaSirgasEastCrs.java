/*
 * Configures the converter with one fixed projection named MAGNA-SIRGAS/East, built from its GRS
 * 80 ellipsoid.
 */
package unnamed;

public class MagnaSirgasEastCrs extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019",
            6378137, 0.0, 298.2572221008827);
    
    /**
     * The ellipsoid field is initialised before this body runs, so the projection can reference
     * it.
     */
    public MagnaSirgasEastCrs() {
        this.coordinateSystem = new ProjectionParams("MAGNA-SIRGAS/East", "3118", 1,
                4.596200416666666, -68.07750791666666, 1.0, 1000000.0, 1000000.0, 1.0, 0.0, 0.0,
                this.ellipsoid, greenwich, 0.0, 0.0, 0.0, 0.0/0.0, 0.0/0.0, 0.0/0.0, 0.0/0.0, 6.31, -2.25, -69.58, -66.87, 0.0, 0.0, 832724.044, 242888.073, 1134429.185, 1189759.122, "NA", -2, -2);
    }
}
