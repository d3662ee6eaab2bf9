package unnamed;

// POSGAR 2007 / Argentina zones 1-7 (EPSG:5343-5349)
public class Crs5343Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("WGS 84", "7030", 6378137.0, 0.0, 298.257223563);

    public Crs5343Converter() {
        this.coordinateSystem = new ProjectionParams("POSGAR 2007 / Argentina", "5343", 1, -90.0, -72.0, 1.0,
                1500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                -21.78, -58.41, -73.59, -52.63, 0.0, 0.0,
                1335545.744, 3523918.163, 7641696.16, 7592525.586, "NA", 1, 7);
    }

    // Zone z has central meridian -72 + 3 * (z - 1) and false easting z * 1000000 + 500000; other
    // values keep the current zone.
    public synchronized void selectZone(int zone) {
        if (zone >= 1 && zone <= 7) {
            this.coordinateSystem = this.coordinateSystem.withOrigin(-90.0, -75.0 + 3.0 * zone, zone * 1000000.0 + 500000.0, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public synchronized void updateNoShift(int inOut, int code, double x, double y, int zone, String designator) {
        // A given zone is set before the conversion; -1 is resolved by the two methods below.
        selectZone(zone);
        super.updateNoShift(inOut, code, x, y, zone, designator);
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone) {
        if (zone == -1) {
            zone = (int) Math.floor((longitude + 73.5) / 3.0) + 1;
        }
        selectZone(zone);
        return zone;
    }

    @Override
    public synchronized int resolveZoneStatus(double x, double y, int zone) {
        // The millions of the easting hold the zone number.
        if (zone == -1) {
            zone = (int) (x / 1000000.0);
        }
        selectZone(zone);
        return zone;
    }
}
