package unnamed;

/**
 * A reference point of the indirect-point tools with the distance and azimuth measured from it
 * (NaN where not given).
 */
public class IndirectMeasurement {

    private final FullPoint point;
    private final double distance;
    private final double bearing;

    public IndirectMeasurement(FullPoint point, double distance, double bearing) {
        this.point = point;
        this.distance = distance;
        this.bearing = bearing;
    }

    public FullPoint getPoint() {
        return point;
    }

    public double getDistance() {
        return distance;
    }

    public double getBearing() {
        return bearing;
    }
}
