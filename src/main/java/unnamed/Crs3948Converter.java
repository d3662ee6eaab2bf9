/*
 * Sets up RGF93 CC48 as one ProjectionParams and answers false to the four zone and designator
 * checks.
 */
package unnamed;

// RGF93 / CC48 (EPSG:3948)
public class Crs3948Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3948Converter() {
        // 48.0 lies between 47.25 and 48.75, with 7200000.0, one degree and 1000000.0 above CC47;
        // the zone number 48 is passed twice.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC48", "3948", 2, 48.0, 3.0, 1.0,
                1700000.0, 7200000.0, 1.0, 47.25, 48.75, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                49.0, 47.0, -4.87, 8.23, 0.0, 0.0,
                1102438.827, 7088823.329, 2097494.1, 7340564.439, "NA", 48, 48);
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
