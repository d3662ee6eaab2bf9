/*
 * Fixes the converter to MGI Balkans zone 7 by building one ProjectionParams on Bessel 1841 in the
 * constructor.
 */
package unnamed;

// MGI / Balkans zone 7 (EPSG:31277), shift MGI 1901 to WGS 84 (1)
public class Crs31277Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs31277Converter() {
        // Meridian 21.0 and 7500000.0 continue the 3-degree and 1000000.0 steps from zones 5 and
        // 6.
        this.coordinateSystem = new ProjectionParams("MGI/Balkans zone 7", "31277", 1, 0.0, 21.0, 0.9999,
                7500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                682.0, -203.0, 480.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                46.19, 41.85, 19.5, 22.51, 0.0, 0.0,
                7375876.586, 4633998.727, 7625821.583, 5117290.266, "NA", -2, -2);
    }
}
