/*
 * Fixes the converter to ED50 UTM zone 30 on International 1924 by storing one ProjectionParams in
 * coordinateSystem. The overrides answer false to every zone range, split zone and designator
 * query.
 */
package unnamed;

// ED50 / UTM zone 30N (EPSG:23030), shift ED50 to WGS 84 (1)
public class Crs23030Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs23030Converter() {
        // Zone 30 is both the first and the last zone. The longitude box, -6.0 to 0.01, matches
        // that zone's 6-degree strip.
        this.coordinateSystem = new ProjectionParams("ED50/UTMZ30", "23030", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -87.0, -98.0, -121.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                80.49, 35.26, -6.0, 0.01, 0.0, 0.0,
                227170.651, 3902076.14, 773944.161, 8937951.326, "N", 30, 30);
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
