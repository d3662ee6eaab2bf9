/*
 * Fixes the converter to ED50 UTM zone 35 on International 1924 by storing one ProjectionParams in
 * coordinateSystem. The overrides deny any zone range, split zone or designator.
 */
package unnamed;

// ED50 / UTM zone 35N (EPSG:23035), shift ED50 to WGS 84 (1)
public class Crs23035Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs23035Converter() {
        // The longitude box, 24.0 to 30.01, is zone 35's strip: longitude 27 gives floor(207 / 6)
        // + 1 = 35, the value passed as both first and last zone.
        this.coordinateSystem = new ProjectionParams("ED50/UTMZ35", "23035", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -87.0, -98.0, -121.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                84.73, 25.71, 24.0, 30.01, 0.0, 0.0,
                198991.745, 2843734.845, 802107.96, 9410594.444, "N", 35, 35);
    }

    // One fixed zone: no zone range, split zone or designator.
    @Override
    public boolean hasZoneRange() {
        return false;
    }

    @Override
    public boolean hasMultiLetterDesignator() {
        return false;
    }

    @Override
    public boolean hasSplitZone() {
        return false;
    }

    @Override
    public boolean hasDesignator() {
        return false;
    }
}
