/*
 * Configures Kalianpur 1975 India zone IVa on Everest 1830 (1975 Definition) by storing one
 * ProjectionParams in coordinateSystem.
 */
package unnamed;

// Kalianpur 1975 / India zone IVa (EPSG:24383), shift Kalianpur 1975 to WGS 84 (1)
public class Crs24383Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Everest 1830 (1975 Definition)", "7045", 6377299.151, 0.0, 300.8017255);

    public Crs24383Converter() {
        // The origin 12, 80 shares zone IIIa's meridian, and the shift 295, 736, 257 is common to
        // all five India zone classes.
        this.coordinateSystem = new ProjectionParams("Kalianpur 1975 / India zone IVa", "24383", 2, 12.0, 80.0, 0.99878641,
                2743195.5, 914398.5, 1.0, 12.0, Double.NaN, this.ellipsoid, greenwich,
                295.0, 736.0, 257.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                15.01, 8.02, 73.94, 80.4, 0.0, 0.0,
                2074587.54, 474198.373, 2787505.184, 1254160.63, "NA", -2, -2);
    }
}
