/*
 * Preset coordinate converter built on constant values. The constructor fills the inherited
 * coordinateSystem with fixed projection parameters that include the GRS 80 ellipsoid held in a
 * field, and resolveStatus returns a zone number.
 */
package unnamed;

public class EtrsLaeaCrs extends CoordinateConverter {

    /**
     * Field initializers run before the constructor body, so this.ellipsoid is already set when it
     * is passed into ProjectionParams.
     */
    public final Ellipsoid ellipsoid = new Ellipsoid(
            "GRS 80",
            "7019",
            6378137.0,
            0.0,
            298.2572221008827
    );

    public EtrsLaeaCrs() {
        super.coordinateSystem = new ProjectionParams(
                "REGCAN95/LAEA",
                "5635",
                17,
                52.0,
                10.0,
                1.0,
                4321000.0,
                3210000.0,
                1.0,
                0.0,
                0.0,
                this.ellipsoid,
                CoordinateConverter.greenwich,
                0.0,
                0.0,
                0.0,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                32.76,
                24.60,
                -21.93,
                -11.75,
                0.0,
                0.0,
                1090443.14,
                501635.159,
                2284390.091,
                1698896.68,
                "NA",
                -2,
                -2
        );
    }

    /**
     * Any zone other than -1 is returned unchanged, and latitude is never read. The method is
     * synchronized on the instance.
     */
    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone)
    {
        // Without a given zone, derive the 6-degree zone from the longitude
        if (zone == -1) {
            // Example: longitude 10.0 gives floor(190 / 6) = 31, plus 1, so zone 32. Longitude
            // -180 gives zone 1.
            zone = (int)(1 + Math.floor((longitude + 180) / 6));
        }
        return zone;
    }
}
