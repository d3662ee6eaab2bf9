/*
 * Covers REGCAN95 UTM zones 27N and 28N with one ProjectionParams whose meridian stays 0.0, while
 * resolveStatus supplies the zone number.
 */
package unnamed;

// REGCAN95 / UTM zones 27N-28N (EPSG:4082-4083)
public class Crs4082Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Crs4082Converter() {
        this.coordinateSystem = new ProjectionParams("REGCAN95/UTMZ27-28", "4082", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                32.76, 24.6, -21.93, -11.75, 0.0, 0.0,
                196206.818, 2720657.503, 803793.182, 3628664.857, "N", 27, 28);
    }

    /**
     * Example: longitude -16.5 gives 163.5 / 6 = 27.25, which floors to 27, plus 1, for zone 28;
     * longitude -18.01 gives zone 27.
     */
    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone) {
        // -1 asks for the 6-degree zone of the longitude; any other value is used as given.
        return zone == -1 ? (int) (Math.floor((longitude + 180.0) / 6.0) + 1.0) : zone;
    }

    /**
     * Both return false although "N" is passed above; hasZoneRange and hasSplitZone keep the
     * CoordinateConverter behaviour.
     */
    @Override
    public boolean hasMultiLetterDesignator() {
        return false;
    }

    @Override
    public boolean hasDesignator() {
        return false;
    }
}
