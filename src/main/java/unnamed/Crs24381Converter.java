/*
 * Configures Kalianpur 1975 India zone IIIa on Everest 1830 (1975 Definition) by storing one
 * ProjectionParams in coordinateSystem.
 */
package unnamed;

// Kalianpur 1975 / India zone IIIa (EPSG:24381), shift Kalianpur 1975 to WGS 84 (1)
public class Crs24381Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Everest 1830 (1975 Definition)", "7045", 6377299.151, 0.0, 300.8017255);

    public Crs24381Converter() {
        // The origin is 19, 80, and 19 is repeated in the tenth slot by the same pattern as the
        // other India zones; the scale and offsets are unchanged.
        this.coordinateSystem = new ProjectionParams("Kalianpur 1975 / India zone IIIa", "24381", 2, 19.0, 80.0, 0.99878641,
                2743195.5, 914398.5, 1.0, 19.0, Double.NaN, this.ellipsoid, greenwich,
                295.0, 736.0, 257.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                21.01, 15.0, 70.14, 87.15, 0.0, 0.0,
                1682201.023, 471798.997, 3513047.277, 1165278.672, "NA", -2, -2);
    }
}
