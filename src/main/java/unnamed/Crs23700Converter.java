/*
 * Configures the HD72 EOV grid on GRS 1967 by storing one ProjectionParams in the inherited
 * coordinateSystem field.
 */
package unnamed;

// HD72 / EOV (EPSG:23700), shift HD72 to WGS 84 (3)
public class Crs23700Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 1967", "7036", 6378160.0, 0.0, 298.247167427);

    public Crs23700Converter() {
        // Unlike the three-value shifts, this one fills all seven shift slots: three translations,
        // three rotations and a scale term.
        this.coordinateSystem = new ProjectionParams("HD72 / EOV", "23700", 7, 47.1443937222222, 19.0485717777778, 0.99993,
                650000.0, 200000.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                52.684, -71.194, -13.975, -0.312, -0.1063, -0.3729, 1.0191,
                48.58, 45.74, 16.11, 22.9, 0.0, 0.0,
                421391.534, 43912.213, 949769.917, 366661.537, "NA", -2, -2);
    }
}
