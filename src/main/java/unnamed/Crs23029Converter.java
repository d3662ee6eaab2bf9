/*
 * Fixes the converter to ED50 UTM zone 29 on International 1924. The constructor stores one
 * ProjectionParams, and the four overrides make it report a single zone with no split and no
 * designator.
 */
package unnamed;

// ED50 / UTM zone 29N (EPSG:23029), shift ED50 to WGS 84 (1)
public class Crs23029Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs23029Converter() {
        // Uses a three-value shift, -87, -98, -121, followed by four NaN slots; the same shift
        // recurs in the zone 30, 31 and 35 classes.
        this.coordinateSystem = new ProjectionParams("ED50/UTMZ29", "23029", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -87.0, -98.0, -121.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                62.41, 36.13, -12.0, -6.0, 0.0, 0.0,
                230130.209, 3998574.777, 770090.513, 6923688.842, "N", 29, 29);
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
