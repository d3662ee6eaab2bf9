/*
 * Fixes the converter to ED50 UTM zone 31 on International 1924 by storing one ProjectionParams in
 * coordinateSystem. The overrides deny any zone range, split zone or designator.
 */
package unnamed;

// ED50 / UTM zone 31N (EPSG:23031), shift ED50 to WGS 84 (1)
public class Crs23031Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs23031Converter() {
        // The longitude box, 0.0 to 6.01, is zone 31's strip: by floor((lon + 180) / 6) + 1,
        // longitude 3 gives 31, the value passed as both first and last zone.
        this.coordinateSystem = new ProjectionParams("ED50/UTMZ31", "23031", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -87.0, -98.0, -121.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                82.45, 38.56, 0.0, 6.01, 0.0, 0.0,
                238687.135, 4268148.819, 762370.951, 9156437.42, "N", 31, 31);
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
