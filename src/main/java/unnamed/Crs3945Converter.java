/*
 * Pins the converter to the single RGF93 CC45 conic zone: one ProjectionParams built in the
 * constructor, and false from all four zone and designator queries.
 */
package unnamed;

// RGF93 / CC45 (EPSG:3945)
public class Crs3945Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs3945Converter() {
        // 45.0 heads the latitudes, flanked by 44.25 and 45.75, and 4200000.0 follows 1700000.0;
        // each step to the next CC file adds 1 degree and 1000000.0.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC45", "3945", 2, 45.0, 3.0, 1.0,
                1700000.0, 4200000.0, 1.0, 44.25, 45.75, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                46.0, 44.0, -1.46, 7.71, 0.0, 0.0,
                1342437.381, 4088881.932, 2077583.387, 4321739.72, "NA", 45, 45);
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
