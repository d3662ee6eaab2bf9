/*
 * Configures Kalianpur 1975 India zone IIa on Everest 1830 (1975 Definition) by storing one
 * ProjectionParams in coordinateSystem.
 */
package unnamed;

// Kalianpur 1975 / India zone IIa (EPSG:24379), shift Kalianpur 1975 to WGS 84 (1)
public class Crs24379Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Everest 1830 (1975 Definition)", "7045", 6377299.151, 0.0, 300.8017255);

    public Crs24379Converter() {
        // Keeps zone I's scale 0.99878641 and offsets 2743195.5 and 914398.5; only the origin 26,
        // 74, repeated as 26 in the tenth slot, and the bounds change.
        this.coordinateSystem = new ProjectionParams("Kalianpur 1975 / India zone IIa", "24379", 2, 26.0, 74.0, 0.99878641,
                2743195.5, 914398.5, 1.0, 26.0, Double.NaN, this.ellipsoid, greenwich,
                295.0, 736.0, 257.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                28.01, 21.0, 68.13, 82.01, 0.0, 0.0,
                2131630.958, 360589.83, 3577663.504, 1160977.9, "NA", -2, -2);
    }
}
