/*
 * Holds RGF93 CC47 as a single fixed ProjectionParams and turns off the zone range, split zone,
 * multi-letter designator and designator queries.
 */
package unnamed;

// RGF93 / CC47 (EPSG:3947)
public class Crs3947Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3947Converter() {
        // Latitudes 46.25, 47.0 and 47.75 and the value 6200000.0 follow the CC pattern of one
        // degree and 1000000.0 per zone; 47 appears as both zone numbers.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC47", "3947", 2, 47.0, 3.0, 1.0,
                1700000.0, 6200000.0, 1.0, 46.25, 47.75, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                48.0, 46.0, -4.77, 7.63, 0.0, 0.0,
                1099056.839, 6088842.98, 2058469.98, 6339910.234, "NA", 47, 47);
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
