/*
 * Holds a Sicily-only variant of Monte Mario zone 2 as a single ProjectionParams stored in the
 * inherited coordinateSystem field.
 */
package unnamed;

// Monte Mario / Italy zone 2 for Sicily, shift Monte Mario to WGS 84 (3)
public class Crs300401Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs300401Converter() {
        // Projection numbers match Crs3004Converter; the seven shift values differ, and the four
        // area degrees shrink to 38.35, 36.59, 12.36 and 15.71.
        this.coordinateSystem = new ProjectionParams("Monte Mario / Italy zone 2 (Sicily)", "300401", 1, 0.0, 15.0, 0.9996,
                2520000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -50.2, -50.4, 84.8, -0.69, -2.012, 0.459, -28.08,
                38.35, 36.59, 12.36, 15.71, 0.0, 0.0,
                2283817.945, 4049384.481, 2583515.755, 4247947.703, "NA", -2, -2);
    }
}
