/*
 * Configures Amersfoort RD New on Bessel 1841 through one ProjectionParams with a seven-value
 * shift, kept in coordinateSystem.
 */
package unnamed;

// Amersfoort / RD New (EPSG:28992), shift Amersfoort to WGS 84 (4), EPSG:4833
public class Crs28992Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs28992Converter() {
        // The origin, scale 0.9999079 and offsets 155000 and 463000 follow the EPSG:28992
        // definition.
        this.coordinateSystem = new ProjectionParams("Amersfoort / RD New", "28992", 5, 52.1561605555556, 5.38763888888889, 0.9999079,
                155000.0, 463000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                565.4171, 50.3319, 465.5524, -0.398957, 0.343988, -1.877402, 4.0725,
                53.7, 50.75, 3.2, 7.22, 0.0, 0.0,
                601.816, 306673.633, 284303.89, 637110.427, "NA", -2, -2);
    }
}
