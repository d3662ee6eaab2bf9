/*
 * Configures Kalianpur 1975 India zone IIb on Everest 1830 (1975 Definition) by storing one
 * ProjectionParams in coordinateSystem.
 */
package unnamed;

// Kalianpur 1975 / India zone IIb (EPSG:24380), shift Kalianpur 1975 to WGS 84 (1)
public class Crs24380Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Everest 1830 (1975 Definition)", "7045", 6377299.151, 0.0, 300.8017255);

    public Crs24380Converter() {
        // Shares zone IIa's origin latitude 26, also repeated in the tenth slot, and moves the
        // central meridian from 74 to 90.
        this.coordinateSystem = new ProjectionParams("Kalianpur 1975 / India zone IIb", "24380", 2, 26.0, 90.0, 0.99878641,
                2743195.5, 914398.5, 1.0, 26.0, Double.NaN, this.ellipsoid, greenwich,
                295.0, 736.0, 257.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                29.47, 21.0, 82.0, 97.42, 0.0, 0.0,
                1910147.516, 360570.665, 3516480.538, 1322399.198, "NA", -2, -2);
    }
}
