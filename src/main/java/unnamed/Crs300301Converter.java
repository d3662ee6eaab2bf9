/*
 * Configures Monte Mario Italy zone 1 for Sardinia on International 1924 by storing one
 * ProjectionParams in the inherited coordinateSystem field.
 */
package unnamed;

// Monte Mario / Italy zone 1 for Sardinia, shift Monte Mario to WGS 84 (2)
public class Crs300301Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs300301Converter() {
        // Uses central meridian 9, scale 0.9996 and false easting 1500000; the shift fills all
        // seven slots.
        this.coordinateSystem = new ProjectionParams("Monte Mario / Italy zone 1 (Sardinia)", "300301", 1, 0.0, 9.0, 0.9996,
                1500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -168.6, -34.0, 38.6, -0.374, -0.679, -1.379, -9.48,
                41.31, 38.82, 8.08, 9.89, 0.0, 0.0,
                1420163.364, 4296806.645, 1577294.786, 4573587.794, "NA", -2, -2);
    }
}
