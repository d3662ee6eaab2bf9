/*
 * Holds four fixed projection zones that share one ellipsoid, and switches the inherited
 * coordinateSystem and zone code between them. findZone tests a position against each zone's
 * bounds in order 1 to 4 and returns -3 when none matches. resolveStatus detects the zone when
 * given -1, then applies it through selectZone. updateNoShift applies a given zone only for
 * crsCase 2.
 */
package unnamed;

public class MerchichCrs extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid( "Clarke 1880", "7011", 6378249.2, 6356515.0,0.0);
    public final ProjectionParams zone1 = new ProjectionParams("Merchich Zone 1 (Nord Morocco)", "26191", 2, 33.3, -5.4, 0.999625769,
            500000, 300000, 1.0, 33.3, 0.0/0.0, ellipsoid, greenwich, 31, 146, 47, 0.0/0.0, 0.0/0.0, 0.0/0.0, 0.0/0.0, 35.97,31.5, -13.23, -1.01,
            0.0,  0.0, -243407.629, 12618.729, 895990.962, 604816.689, "NA", 1, 4);
    public final ProjectionParams zone2 = new ProjectionParams("Merchich Zone 2 (Sud Morocco)", "26192", 2, 29.7, -5.4, 0.999615596,
            500000, 300000, 1.0, 29.7, 0.0/0.0, ellipsoid, greenwich, 31, 146, 47, 0.0/0.0, 0.0/0.0, 0.0/0.0, 0.0/0.0, 31.5, 27.66, -13.23, -3.59,
            0.0,  0.0, -272328.956, 100363.263, 671819.543, 501124.755, "NA", 1, 4);
    public final ProjectionParams zone3 = new ProjectionParams("Merchich Zone 3 (Sahara Nord)", "26194", 2, 26.1, -5.4, 0.999616304,
            1200000, 400000, 1.0, 26.1, 0.0/0.0, ellipsoid, greenwich, 31, 146, 47, 0.0/0.0, 0.0/0.0, 0.0/0.0, 0.0/0.0, 27.66, 24.3, -15.42, -8.67,
            0.0,  0.0, 183562.318, 240001.001, 877238.855, 577098.775, "NA", 1, 4);
    public final ProjectionParams zone4 = new ProjectionParams("Merchich Zone 4 (Sahara Sud)", "26195", 2, 22.5, -5.4, 0.999616437,
            1500000, 400000, 1.0, 22.5, 0.0/0.0, ellipsoid, greenwich, 31, 146, 47, 0.0/0.0, 0.0/0.0, 0.0/0.0, 0.0/0.0, 24.3, 20.72, -17.15, -12.0,
            0.0,  0.0, 277061.074, 251167.477, 829990.581, 614284.583, "NA", 1, 4);

    /**
     * Starts on zone 1; the zone code field keeps its inherited value until selectZone runs.
     */
    public MerchichCrs() {
        this.coordinateSystem = zone1;
    }

    // Returns the zone (1..4) whose bounds contain the position, or -3 if none does
    public int findZone(double x, double y) {
        // Bounds are inclusive and tested in order, so a position on an edge shared by two zones
        // gets the lower zone number.
        if((zone1.minLatitude <= x) && ( x <= zone1.maxLatitude) && ( zone1.minLongitude <= y) && ( y <= zone1.maxLongitude))
            return 1;
        if((zone2.minLatitude <= x) && ( x <= zone2.maxLatitude) && ( zone2.minLongitude <= y) && ( y <= zone2.maxLongitude))
            return 2;
        if((zone3.minLatitude <= x) && ( x <= zone3.maxLatitude) && ( zone3.minLongitude <= y) && ( y <= zone3.maxLongitude))
            return 3;
        if((zone4.minLatitude <= x) && ( x <= zone4.maxLatitude) && ( zone4.minLongitude <= y) && ( y <= zone4.maxLongitude))
            return 4;
        return -3;
    }

    /**
     * Values 1 to 3 select their own zone and code; any other value, -3 included, falls to the
     * default and selects zone 4.
     */
    public void selectZone(int zone) {
        switch (zone) {
            case 1:
                this.coordinateSystem = zone1;
                this.zone = 26191;
                break;
            case 2:
                this.coordinateSystem = zone2;
                this.zone = 26192;
                break;
            case 3:
                this.coordinateSystem = zone3;
                this.zone = 26194;
                break;
            default:
                this.coordinateSystem = zone4;
                this.zone = 26195;
        }
    }

    @Override
    public synchronized int resolveStatus(double x, double y, int zone) {
        // -1 asks for the zone to be found from the position.
        if (zone == -1) {
            zone = this.findZone(x, y);
        }
        // If detection fails, -3 reaches selectZone, which selects zone 4, yet -3 is still
        // returned.
        selectZone(zone);
        return zone;
    }

    @Override
    public synchronized boolean isWithinZone(double x, double y, int zone) {
        // -3 is the value findZone uses for a position in no zone.
        if (zone == -3) {
            return false;
        }

        if((zone1.minLatitude <= x) && ( x <= zone1.maxLatitude) && ( zone1.minLongitude <= y) && ( y <= zone1.maxLongitude))
            return true;
        if((zone2.minLatitude <= x) && ( x <= zone2.maxLatitude) && ( zone2.minLongitude <= y) && ( y <= zone2.maxLongitude))
            return true;
        // An explicit zone 3 counts as inside even outside zone 3's bounds, e.g. isWithinZone(x,
        // y, 3) is true once zones 1 and 2 miss; zone 4 is treated the same way below.
        if(((zone3.minLatitude <= x) && ( x <= zone3.maxLatitude) && ( zone3.minLongitude <= y) && ( y <= zone3.maxLongitude)) || zone == 3)
            return true;
        return ((zone4.minLatitude <= x) && ( x <= zone4.maxLatitude) && ( zone4.minLongitude <= y) && ( y <= zone4.maxLongitude)) || zone == 4;
    }

    @Override
    public void updateNoShift(int crsCase, int convNo, double x, double y, int zone, String format) {
        // Only crsCase 2 changes the zone; the other arguments are not read here.
        if (crsCase == 2)
            this.selectZone(zone);
    }
}
