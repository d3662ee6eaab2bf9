/*
 * Configures the British National Grid on Airy 1830 by storing one ProjectionParams in the
 * inherited coordinateSystem field.
 */
package unnamed;

// OSGB36 / British National Grid (EPSG:27700), shift OSGB36 to WGS 84 (6)
public class Crs27700Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Airy 1830", "7001", 6377563.396, 0.0, 299.3249646);

    public Crs27700Converter() {
        // Origin 49, -2, scale 0.9996012717 and offsets 400000 and -100000; the shift fills all
        // seven slots.
        this.coordinateSystem = new ProjectionParams("OSGB36 / British National Grid", "27700", 1, 49.0, -2.0, 0.9996012717,
                400000.0, -100000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                446.448, -125.157, 542.06, 0.15, 0.247, 0.842, -20.489,
                61.01, 49.75, -9.0, 2.01, 0.0, 0.0,
                -103976.298, -16703.857, 688937.965, 1256634.951, "NA", -2, -2);
    }
}
