/*
 * Fixes the converter to RGF93 CC46 alone, with one ProjectionParams and each zone and designator
 * query overridden to false.
 */
package unnamed;

// RGF93 / CC46 (EPSG:3946)
public class Crs3946Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3946Converter() {
        // Latitude 46.0 sits between 45.25 and 46.75, and 5200000.0 is 1000000.0 above CC45's
        // value; 46 fills both trailing zone numbers even though hasZoneRange is false.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC46", "3946", 2, 46.0, 3.0, 1.0,
                1700000.0, 5200000.0, 1.0, 45.25, 46.75, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                47.0, 45.0, -2.21, 7.16, 0.0, 0.0,
                1289473.773, 5088862.361, 2027875.373, 5324113.396, "NA", 46, 46);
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
