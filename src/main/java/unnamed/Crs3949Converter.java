/*
 * Fixes the converter to RGF93 CC49 only: a single ProjectionParams from the constructor, and
 * false for all four zone and designator checks.
 */
package unnamed;

// RGF93 / CC49 (EPSG:3949)
public class Crs3949Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3949Converter() {
        // Follows the CC pattern with 49.0, 48.25, 49.75 and 8200000.0; the last two area degrees,
        // -4.87 and 8.23, repeat those of CC48.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC49", "3949", 2, 49.0, 3.0, 1.0,
                1700000.0, 8200000.0, 1.0, 48.25, 49.75, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                50.0, 48.0, -4.87, 8.23, 0.0, 0.0,
                1113711.165, 8088803.879, 2090007.684, 8340438.398, "NA", 49, 49);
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
