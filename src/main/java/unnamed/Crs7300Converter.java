/*
 * Configures the Cyprus LTM grid on WGS 84 as one ProjectionParams that carries a seven-value
 * shift.
 */
package unnamed;

// CGRS93 / Cyprus Local Transverse Mercator (EPSG:6312), shift CGRS93 to WGS 84 (1)
public class Crs7300Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("WGS 84", "7030", 6378137.0, 0.0, 298.257223563);

    public Crs7300Converter() {
        // Meridian 33.0 with 0.99995, then 200000.0 and -3500000.0; the seven shift values run
        // from 8.846 to 0.783926.
        this.coordinateSystem = new ProjectionParams("CGRS93 / Cyprus LTM", "7300", 1, 0.0, 33.0, 0.99995,
                200000.0, -3500000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                8.846, -4.394, -1.122, -0.00237, -0.146528, 0.130428, 0.783926,
                35.74, 34.59, 32.2, 34.65, 0.0, 0.0,
                126613.588, 328917.39, 351376.697, 457751.751, "NA", -2, -2);
    }
}
