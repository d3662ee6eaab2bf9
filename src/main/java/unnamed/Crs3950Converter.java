/*
 * Configures RGF93 CC50 as one fixed ProjectionParams, with the inherited zone and designator
 * queries overridden to false.
 */
package unnamed;

// RGF93 / CC50 (EPSG:3950)
public class Crs3950Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3950Converter() {
        // 9200000.0 ends the CC run that starts at 4200000.0 in CC45; unlike the other CC files,
        // the first area degree, 51.14, is not the zone latitude plus 1.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC50", "3950", 2, 50.0, 3.0, 1.0,
                1700000.0, 9200000.0, 1.0, 49.25, 50.75, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                51.14, 49.0, -2.03, 8.08, 0.0, 0.0,
                1332198.993, 9088784.764, 2071451.484, 9338881.939, "NA", 50, 50);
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
