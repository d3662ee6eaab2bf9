/*
 * Gives CoordinateConverter a single fixed CR05 CRTM05 ProjectionParams on the WGS 84 ellipsoid.
 */
package unnamed;

// CR05 / CRTM05 (EPSG:5367)
public class Crs5367Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("WGS 84", "7030", 6378137.0, 0.0, 298.257223563);

    public Crs5367Converter() {
        // Meridian -84.0 with 0.9999 and 500000.0; the shift slots hold zeros and NaN.
        this.coordinateSystem = new ProjectionParams("CR05 / CRTM05", "5367", 1, 0.0, -84.0, 0.9999,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                11.77, 2.21, -86.5, -81.43, 0.0, 0.0,
                221846.091, 244345.933, 785947.394, 1302793.771, "NA", -2, -2);
    }
}
