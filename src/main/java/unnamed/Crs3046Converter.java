/*
 * Describes ETRS89 UTM zone 34N as one ProjectionParams and pins the converter to that zone by
 * answering false to the four zone and designator queries.
 */
package unnamed;

// ETRS89 / UTM zone 34N (EPSG:3046)
public class Crs3046Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3046Converter() {
        // Unlike the UTM range files, this passes "N" and 34 for both zone limits, yet the
        // overrides below still report no designator and no range.
        this.coordinateSystem = new ProjectionParams("ETRS89/UTMZ34", "3046", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                46.19, 42.23, 18.81, 23.01, 0.0, 0.0,
                319279.673, 4675313.392, 665865.976, 5117489.385, "N", 34, 34);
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
