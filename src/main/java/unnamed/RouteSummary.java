package unnamed;

/**
 * The statistics of a route as the routes list shows them: the counts of legs and readings and the
 * values RouteCalculator works out from the measurement readings. The route fields of the base
 * class are not used. Not parcelled.
 */
public class RouteSummary extends Route {

    public int legCount;
    public int readingCount;
    public int secondaryReadingCount;
    public double length;
    public double duration;
    public double velocity;
    public double velocityTo;
    public double heightFrom;
    public double heightTo;
    public double ascent;
    public double descent;
    public double ascentLength;
    public double descentLength;
    public double maxSlope;
    public double minSlope;
    public double averageSlope;
    public double time = Double.NaN;
    public double distance = Double.NaN;
    public double azimuth = Double.NaN;
    public double velocityFrom = Double.NaN;
    public double secondaryHeightFrom = Double.NaN;
    public double secondaryHeightTo = Double.NaN;

    public RouteSummary(long id, String label, String icon, long created, long modified, String notes, int marker, int markerColor, int lineColor,
                        int legCount, int readingCount, int secondaryReadingCount, double length, double duration, double velocity, double velocityTo,
                        double heightFrom, double heightTo, double ascent, double descent, double ascentLength, double descentLength,
                        double maxSlope, double minSlope, double averageSlope) {
        super(id, label, icon, created, modified, notes, marker, markerColor, lineColor);
        this.legCount = legCount;
        this.readingCount = readingCount;
        this.secondaryReadingCount = secondaryReadingCount;
        this.length = length;
        this.duration = duration;
        this.velocity = velocity;
        this.velocityTo = velocityTo;
        this.heightFrom = heightFrom;
        this.heightTo = heightTo;
        this.ascent = ascent;
        this.descent = descent;
        this.ascentLength = ascentLength;
        this.descentLength = descentLength;
        this.maxSlope = maxSlope;
        this.minSlope = minSlope;
        this.averageSlope = averageSlope;
    }

    public int getLegCount() {
        return legCount;
    }

    /** The measurement readings of all legs. */
    public int getReadingCount() {
        return readingCount;
    }

    /** The reference readings of all legs. */
    public int getSecondaryReadingCount() {
        return secondaryReadingCount;
    }

    /** Metres along the readings. */
    public double getLength() {
        return length;
    }

    /** Milliseconds from the first reading to the last. */
    public double getDuration() {
        return duration;
    }

    /** Average speed in metres per second. */
    public double getVelocity() {
        return velocity;
    }

    /** Lowest speed in metres per second. */
    public double getVelocityFrom() {
        return velocityFrom;
    }

    /** Highest speed in metres per second. */
    public double getVelocityTo() {
        return velocityTo;
    }

    /** Lowest height of the readings. */
    public double getHeightFrom() {
        return heightFrom;
    }

    /** Highest height of the readings. */
    public double getHeightTo() {
        return heightTo;
    }

    /** Lowest height of the reference readings. */
    public double getSecondaryHeightFrom() {
        return secondaryHeightFrom;
    }

    /** Highest height of the reference readings. */
    public double getSecondaryHeightTo() {
        return secondaryHeightTo;
    }

    /** Time of the first reading, in milliseconds. */
    public double getTime() {
        return time;
    }

    /** Metres in a straight line from the first reading to the last. */
    public double getDistance() {
        return distance;
    }

    /** Degrees from the first reading to the last. */
    public double getAzimuth() {
        return azimuth;
    }

    public double getAscent() {
        return ascent;
    }

    public double getDescent() {
        return descent;
    }

    public double getAscentLength() {
        return ascentLength;
    }

    public double getDescentLength() {
        return descentLength;
    }

    public double getMaxSlope() {
        return maxSlope;
    }

    public double getMinSlope() {
        return minSlope;
    }

    public double getAverageSlope() {
        return averageSlope;
    }
}
