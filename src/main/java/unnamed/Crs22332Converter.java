/*
 * Fixes the converter to UTM zone 32 on Clarke 1880 (IGN). The constructor stores one
 * ProjectionParams in coordinateSystem, and the four overrides report no zone range, split zone or
 * designator.
 */
package unnamed;

// Carthage / UTM zone 32N (EPSG:22332), shift Carthage to WGS 84 (2)
public class Crs22332Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Clarke 1880 (IGN)", "7011", 6378249.2, 6356515.0, 0.0);

    public Crs22332Converter() {
        // Zone 32 is passed as both the first and the last zone, with hemisphere "N" and zero
        // false northing.
        this.coordinateSystem = new ProjectionParams("Carthage/UTMZ32", "22332", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -260.1, 5.5, 432.2, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                38.41, 33.22, 7.81, 13.67, 0.0, 0.0,
                389062.026, 3675218.88, 935316.007, 4261191.13, "N", 32, 32);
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
