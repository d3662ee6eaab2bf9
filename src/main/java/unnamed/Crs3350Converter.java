package unnamed;

// Pulkovo 1942 / CS63 zones C0-C2 (EPSG:3350-3352), shift Pulkovo 1942 to WGS 84 (16)
public class Crs3350Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Krassowsky 1940", "7024", 6378245.0, 0.0, 298.3);

    public Crs3350Converter() {
        this.coordinateSystem = new ProjectionParams("Pulkovo 1942 / CS63 zone C", "3350", 9, 0.1, 21.95, 1.0,
                250000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                25.0, -141.0, -78.5, 0.0, 0.35, 0.736, 0.0,
                59.72, 53.89, 19.57, 28.24, 0.0, 0.0,
                93661.449, 5962737.43, 2269194.019, 6614360.62, "NA", 0, 2);
    }

    @Override
    public synchronized int resolveStatus(double latitude, double longitude, int zone) {
        // -1 asks for the zone of the longitude: C0 west of 23.45 E, C1 up to 26.45 E, C2 east of it.
        return zone == -1 ? Math.max(0, Math.min(2, (int) Math.floor((longitude - 20.45) / 3.0))) : zone;
    }

    @Override
    public synchronized int resolveZoneStatus(double x, double y, int zone) {
        // The millions of the easting hold the zone number.
        return zone == -1 ? (int) (x / 1000000.0) : zone;
    }
}
