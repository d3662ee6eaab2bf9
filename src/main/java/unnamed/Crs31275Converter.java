/*
 * Sets up MGI Balkans zone 5 on Bessel 1841 as a fixed ProjectionParams; the conversion logic is
 * inherited.
 */
package unnamed;

// MGI / Balkans zone 5 (EPSG:31275), shift MGI 1901 to WGS 84 (1)
public class Crs31275Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs31275Converter() {
        // Zones 5, 6 and 7 step the meridian by 3 degrees and 5500000.0 by 1000000.0, giving 15.0
        // here and 18.0 and 21.0 in the next two files.
        this.coordinateSystem = new ProjectionParams("MGI/Balkans zone 5", "31275", 1, 0.0, 15.0, 0.9999,
                5500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                682.0, -203.0, 480.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                46.88, 42.95, 13.38, 16.5, 0.0, 0.0,
                5368179.787, 4756205.046, 5622773.113, 5194181.26, "NA", -2, -2);
    }
}
