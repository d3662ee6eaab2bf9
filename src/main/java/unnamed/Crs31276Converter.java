/*
 * Holds MGI Balkans zone 6 as one ProjectionParams, stored in the inherited coordinateSystem at
 * construction.
 */
package unnamed;

// MGI / Balkans zone 6 (EPSG:31276), shift MGI 1901 to WGS 84 (1)
public class Crs31276Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs31276Converter() {
        // The three shift numbers 682.0, -203.0 and 480.0, followed by four NaN, repeat those of
        // zones 5 and 7.
        this.coordinateSystem = new ProjectionParams("MGI/Balkans zone 6", "31276", 1, 0.0, 18.0, 0.9999,
                6500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                682.0, -203.0, 480.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                46.55, 41.79, 16.5, 19.51, 0.0, 0.0,
                6375729.807, 4627349.792, 6625908.928, 5157318.823, "NA", -2, -2);
    }
}
