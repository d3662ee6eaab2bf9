package unnamed;

// Amersfoort / RD New (EPSG:28992), shift Amersfoort to WGS 84 (1)
public class Crs28992Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 0.0, 299.1528128);

    public Crs28992Converter() {
        this.coordinateSystem = new ProjectionParams("Amersfoort / RD New", "28992", 5, 52.1561605555556, 5.38763888888889, 0.9999079,
                155000.0, 463000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                593.16, 26.15, 478.54, -6.3239, -0.5008, -5.5487, 4.0775,
                53.7, 50.75, 3.2, 7.22, 0.0, 0.0,
                601.816, 306673.633, 284303.89, 637110.427, "NA", -2, -2);
    }
}
