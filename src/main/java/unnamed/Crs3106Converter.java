/*
 * Gives CoordinateConverter one fixed Gulshan 303 Bangladesh TM set on the Everest 1830 (1937
 * Adjustment) ellipsoid.
 */
package unnamed;

// Gulshan 303 / Bangladesh TM (EPSG:3106), shift Gulshan 303 to WGS 84 (2)
public class Crs3106Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Everest 1830 (1937 Adjustment)", "7015", 6377276.345, 0.0, 300.8017);

    public Crs3106Converter() {
        // Only three shift numbers are given here and the four slots after them stay NaN, unlike
        // the seven-value Monte Mario files.
        this.coordinateSystem = new ProjectionParams("Gulshan 303 / Bangladesh TM", "3106", 1, 0.0, 90.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                283.729, 735.942, 261.143, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                26.64, 18.56, 88.01, 92.67, 0.0, 0.0,
                290260.086, 2051853.64, 782110.387, 2949043.525, "NA", -2, -2);
    }
}
