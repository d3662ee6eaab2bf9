/*
 * Supplies CH1903+/LV95 as kind 7 ProjectionParams on the Bessel ellipsoid, with a
 * translation-only shift to WGS 84, since the rotation and scale slots are NaN and
 * CoordinateTransform reads NaN as 0.
 */
package unnamed;

// CH1903+ / LV95 (EPSG:2056), shift CH1903+ to WGS 84 (1)
public class Crs2056Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs2056Converter() {
        this.coordinateSystem = new ProjectionParams("CH1903+/LV95", "2056", 7, 46.9524055555556, 7.43958333333333, 1.0,
                2600000.0, 1200000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                674.374, 15.056, 405.346, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                47.81, 45.82, 5.96, 10.49, 0.0, 0.0,
                2485071.575, 1074261.02, 2837119.805, 1299941.786, "NA", -2, -2);
    }
}
