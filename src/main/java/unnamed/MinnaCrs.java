/*
 * Configures the converter with one fixed projection named Minna West Belt, built from its Clarke
 * 1880 mod. ellipsoid.
 */
package unnamed;

public class MinnaCrs extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 mod.", "7012", 6378249.145, 0.0, 293.465);

    public MinnaCrs() {
        this.coordinateSystem = new ProjectionParams("Minna West Belt", "26391", 1, 4.0, 4.5, 0.99975,
               230738.266, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich, -92.0, -93.0, 122.0 , 0.0, 0.0, 0.0, 0.0, 13.9, 3.57, 2.5, 6.51,
                0.0,  0.0, 8623.699, -47617.383, 454135.236, 1095543.408, "NA", -2, -2);
    }

}
