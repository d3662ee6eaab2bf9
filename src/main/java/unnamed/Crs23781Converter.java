/*
 * Configures the CH1903 LV03 grid on Bessel 1841; the one ProjectionParams built in the
 * constructor is kept in coordinateSystem.
 */
package unnamed;

// CH1903 / LV03 (EPSG:21781), shift CH1903 to WGS 84 (2)
public class Crs23781Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs23781Converter() {
        // Origin 46.9524055555556, 7.43958333333333, offsets 600000 and 200000, and scale exactly
        // 1.0; the shift has three values.
        this.coordinateSystem = new ProjectionParams("CH1903/LV03", "23781", 7, 46.9524055555556, 7.43958333333333, 1.0,
                600000.0, 200000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                674.374, 15.056, 405.346, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                47.81, 45.82, 5.96, 10.49, 0.0, 0.0,
                485071.575, 74261.02, 837119.805, 299941.786, "NA", -2, -2);
    }
}
