/*
 * Configures a Serbia variant of MGI 1901 Balkans zone 7 as a single ProjectionParams.
 */
package unnamed;

// MGI 1901 / Balkans zone 7 for Serbia, shift MGI 1901 to WGS 84 (11)
public class Crs312770Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs312770Converter() {
        // Projection numbers equal those of Crs31277Converter; this file differs by a full
        // seven-value shift instead of three values plus NaN, and by its own area numbers.
        this.coordinateSystem = new ProjectionParams("MGI 1901/Balkans zone 7 (Serbia)", "312770", 1, 0.0, 21.0, 0.9999,
                7500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                577.88891, 165.22205, 391.18289, 4.9145, -0.94729, -13.05098, 7.78664,
                46.19, 42.23, 18.81, 23.01, 0.0, 0.0,
                7319665.496, 4676210.463, 7666355.617, 5118513.512, "NA", -2, -2);
    }
}
