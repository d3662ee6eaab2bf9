/*
 * Turns a RouteDetails into one Statistics per leg and one for the whole route, then serves them
 * through getters and text formatters. setRouteDetails fills the legs list and the route field: it
 * runs compute on each leg's measurement readings in turn and once more on all of them joined in
 * leg order. compute walks each pair of consecutive readings, summing path length, climb and drop,
 * and tracking speed, slope and height extremes. The format methods read the stored Statistics and
 * print "-" for NaN, so the values mean nothing until route details have been set.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Works out the statistics of a route from the measurement readings of its legs, in leg order:
 * for the whole route and for each leg. Distances are in metres, times in milliseconds, speeds
 * in metres per second, heights are the readings' altitudes; a value that cannot be worked out
 * (fewer than two readings) is NaN.
 */
public class RouteCalculator {

    /**
     * The statistics of one list of readings.
     */
    public static class Statistics {
        /**
         * The number of readings; with 0, startTime stays 0 and every other field stays NaN.
         */
        public int count = 0;
        public long startTime = 0;
        /**
         * Last timestamp minus first timestamp, in milliseconds.
         */
        public double duration = Double.NaN;
        /**
         * Straight-line distance from first to last reading, while length below is the sum of all
         * segment lengths.
         */
        public double distance = Double.NaN;
        public double azimuth = Double.NaN;
        public double length = Double.NaN;
        public double heightStart = Double.NaN;
        public double heightEnd = Double.NaN;
        public double heightMin = Double.NaN;
        public double heightMax = Double.NaN;
        public double heightAverage = Double.NaN;
        public double velocityMin = Double.NaN;
        public double velocityMax = Double.NaN;
        public double velocityAverage = Double.NaN;
        public double ascent = Double.NaN;
        public double descent = Double.NaN;
        public double ascentLength = Double.NaN;
        public double descentLength = Double.NaN;
        public double maxSlope = Double.NaN;
        public double minSlope = Double.NaN;
        public double averageSlope = Double.NaN;
    }

    public RouteDetails details = null;
    /**
     * Starts as an empty Statistics, so the getters return NaN until setRouteDetails runs.
     */
    public Statistics route = new Statistics();
    /**
     * Holds one entry per leg, in the order of details.getLegs(); the leg index taken by the leg
     * methods indexes this list.
     */
    public ArrayList<Statistics> legs = new ArrayList<>();

    public RouteCalculator() {
    }

    public RouteCalculator(RouteDetails details) {
        setRouteDetails(details);
    }

    public void setRouteDetails(RouteDetails details) {
        this.details = details;
        // Cleared first so a second call does not append to the legs of the previous route.
        legs.clear();
        ArrayList<Reading> all = new ArrayList<>();
        if (details != null) {
            for (RouteLeg leg : details.getLegs()) {
                legs.add(compute(leg.getMeasPoints()));
                // Joining the legs' readings means the route statistics also include the segment
                // from the last reading of one leg to the first of the next.
                all.addAll(leg.getMeasPoints());
            }
        }
        // With null details this computes over an empty list, leaving count 0 and all values NaN.
        route = compute(all);
    }

    /**
     * The statistics of the readings in the given order. Segments with no time between their
     * readings give no speed, and segments with no length give no slope.
     */
    public static Statistics compute(List<Reading> readings) {
        Statistics s = new Statistics();
        s.count = readings.size();
        if (readings.isEmpty()) {
            return s;
        }
        Reading first = readings.get(0);
        Reading last = readings.get(readings.size() - 1);
        s.startTime = first.getTimestamp();
        s.heightStart = first.getAltitude();
        s.heightEnd = last.getAltitude();
        s.heightMin = first.getAltitude();
        s.heightMax = first.getAltitude();
        double heightSum = first.getAltitude();
        // A single reading gives its altitude as start, end, min, max and average, while distance,
        // duration, speeds, slopes, ascent and descent stay NaN.
        if (readings.size() < 2) {
            s.heightAverage = heightSum;
            return s;
        }
        float[] result = new float[2];
        Location.distanceBetween(first.getLatitude(), first.getLongitude(), last.getLatitude(), last.getLongitude(), result);
        s.distance = result[0];
        // Location.distanceBetween puts the initial bearing, in the range -180 to 180, in
        // result[1]; adding 360 and taking the remainder maps it to 0 up to 360, so -90 becomes
        // 270.
        s.azimuth = (result[1] + 360.0) % 360.0;
        s.duration = last.getTimestamp() - first.getTimestamp();
        // These sums start at 0 only here, so they are 0 rather than NaN whenever there are at
        // least two readings.
        s.length = 0;
        s.ascent = 0;
        s.descent = 0;
        s.ascentLength = 0;
        s.descentLength = 0;
        // Example: altitudes 100, 110, 105 at times 0, 10000, 30000 ms with two 50 m segments give
        // length 100, ascent 10 over 50 m, descent 5 over 50 m, speeds 5 and 2.5 m/s and slopes
        // 0.2 and -0.1.
        for (int i = 1; i < readings.size(); i++) {
            Reading a = readings.get(i - 1);
            Reading b = readings.get(i);
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
            double segment = result[0];
            double rise = b.getAltitude() - a.getAltitude();
            long time = b.getTimestamp() - a.getTimestamp();
            s.length += segment;
            // A flat segment adds to length but to neither ascentLength nor descentLength.
            if (rise > 0) {
                s.ascent += rise;
                s.ascentLength += segment;
            } else if (rise < 0) {
                s.descent -= rise;
                s.descentLength += segment;
            }
            if (time > 0) {
                double speed = segment / (time / 1000.0);
                // The first valid speed replaces NaN; later ones only widen the min and max.
                s.velocityMin = Double.isNaN(s.velocityMin) ? speed : Math.min(s.velocityMin, speed);
                s.velocityMax = Double.isNaN(s.velocityMax) ? speed : Math.max(s.velocityMax, speed);
            }
            if (segment > 0) {
                double slope = rise / segment;
                s.minSlope = Double.isNaN(s.minSlope) ? slope : Math.min(s.minSlope, slope);
                s.maxSlope = Double.isNaN(s.maxSlope) ? slope : Math.max(s.maxSlope, slope);
            }
            s.heightMin = Math.min(s.heightMin, b.getAltitude());
            s.heightMax = Math.max(s.heightMax, b.getAltitude());
            heightSum += b.getAltitude();
        }
        // A plain mean of all readings' altitudes, in the example 315 / 3 = 105.
        s.heightAverage = heightSum / readings.size();
        if (s.duration > 0) {
            // Total length over total time, not the mean of segment speeds: in the example 100 m /
            // 30 s is about 3.33 m/s.
            s.velocityAverage = s.length / (s.duration / 1000.0);
        }
        if (s.length > 0) {
            // Net height change over path length, not the mean of segment slopes: in the example
            // (105 - 100) / 100 = 0.05.
            s.averageSlope = (s.heightEnd - s.heightStart) / s.length;
        }
        return s;
    }

    // the whole route

    public long getStartTime() {
        return route.startTime;
    }

    public double getDuration() {
        return route.duration;
    }

    public double getDistance() {
        return route.distance;
    }

    public double getAzimuth() {
        return route.azimuth;
    }

    public double getLength() {
        return route.length;
    }

    public double getHeightStart() {
        return route.heightStart;
    }

    public double getHeightEnd() {
        return route.heightEnd;
    }

    public double getHeightMin() {
        return route.heightMin;
    }

    public double getHeightMax() {
        return route.heightMax;
    }

    public double getHeightAverage() {
        return route.heightAverage;
    }

    public double getVelocityMin() {
        return route.velocityMin;
    }

    public double getVelocityMax() {
        return route.velocityMax;
    }

    public double getVelocityAverage() {
        return route.velocityAverage;
    }

    public double getAscent() {
        return route.ascent;
    }

    public double getDescent() {
        return route.descent;
    }

    public double getAscentLength() {
        return route.ascentLength;
    }

    public double getDescentLength() {
        return route.descentLength;
    }

    public double getMaxSlope() {
        return route.maxSlope;
    }

    public double getMinSlope() {
        return route.minSlope;
    }

    public double getAverageSlope() {
        return route.averageSlope;
    }

    public double getLegDuration(int leg) {
        // leg must be from 0 to legs.size() - 1, or ArrayList.get throws; the same holds for every
        // leg method below.
        return legs.get(leg).duration;
    }

    // texts: "-" for a value that cannot be worked out

    public static String formatTime(double milliseconds) {
        if (Double.isNaN(milliseconds)) {
            return "-";
        }
        // The cast drops fractional milliseconds; 3723000 ms prints as "001:02:03", and hours are
        // not wrapped, so 1000 or more hours print with four digits.
        long ms = (long) milliseconds;
        return String.format(Locale.US, "%03d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) % 60, TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
    }

    public static String formatLength(Context context, int unit, double meters, boolean showSuffix) {
        return Double.isNaN(meters) ? "-" : MapUtils.formatDistance(context, unit, meters, 2, showSuffix);
    }

    public static String formatSpeed(Context context, int unit, double metersPerSecond, boolean showSuffix) {
        // Converts metres per second into kilometres per hour before handing the value on, so 5
        // m/s is passed as 18.
        return Double.isNaN(metersPerSecond) ? "-" : MapUtils.formatSpeed(context, unit, metersPerSecond * 3.6, 2, showSuffix);
    }

    public static String formatAngle(double degrees, boolean showSuffix) {
        // Locale.US keeps the decimal point a dot whatever the device locale; 270 prints as
        // "270.00000000".
        return Double.isNaN(degrees) ? "-" : String.format(Locale.US, "%.8f", degrees) + (showSuffix ? "\u00B0" : "");
    }

    public String formatDuration() {
        return formatTime(route.duration);
    }

    public String formatDistance(Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, route.distance, showSuffix);
    }

    public String formatAzimuth(boolean showSuffix) {
        return formatAngle(route.azimuth, showSuffix);
    }

    public String formatLength(Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, route.length, showSuffix);
    }

    public String formatHeightStart(Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, route.heightStart, showSuffix);
    }

    public String formatHeightEnd(Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, route.heightEnd, showSuffix);
    }

    public String formatHeightDiff(Context context, int unit, boolean showSuffix) {
        // If either height is NaN the difference is NaN and the text is "-".
        return formatLength(context, unit, route.heightEnd - route.heightStart, showSuffix);
    }

    public String formatHeightMin(Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, route.heightMin, showSuffix);
    }

    public String formatHeightMax(Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, route.heightMax, showSuffix);
    }

    public String formatHeightAverage(Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, route.heightAverage, showSuffix);
    }

    public String formatHeightRange(Context context, int unit, boolean showSuffix) {
        // Max minus min of the readings' altitudes, for example 110 - 100 = 10 in the example
        // route.
        return formatLength(context, unit, route.heightMax - route.heightMin, showSuffix);
    }

    public String formatVelocityMin(Context context, int unit, boolean showSuffix) {
        return formatSpeed(context, unit, route.velocityMin, showSuffix);
    }

    public String formatVelocityMax(Context context, int unit, boolean showSuffix) {
        return formatSpeed(context, unit, route.velocityMax, showSuffix);
    }

    public String formatVelocityAverage(Context context, int unit, boolean showSuffix) {
        return formatSpeed(context, unit, route.velocityAverage, showSuffix);
    }

    // one leg, by its index in the route

    public String formatLegDuration(int leg) {
        return formatTime(legs.get(leg).duration);
    }

    public String formatLegDistance(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).distance, showSuffix);
    }

    public String formatLegAzimuth(int leg, boolean showSuffix) {
        return formatAngle(legs.get(leg).azimuth, showSuffix);
    }

    public String formatLegLength(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).length, showSuffix);
    }

    public String formatLegHeightStart(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).heightStart, showSuffix);
    }

    public String formatLegHeightEnd(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).heightEnd, showSuffix);
    }

    public String formatLegHeightDiff(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).heightEnd - legs.get(leg).heightStart, showSuffix);
    }

    public String formatLegHeightMin(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).heightMin, showSuffix);
    }

    public String formatLegHeightMax(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).heightMax, showSuffix);
    }

    public String formatLegHeightAverage(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).heightAverage, showSuffix);
    }

    public String formatLegHeightRange(int leg, Context context, int unit, boolean showSuffix) {
        return formatLength(context, unit, legs.get(leg).heightMax - legs.get(leg).heightMin, showSuffix);
    }

    public String formatLegVelocityMin(int leg, Context context, int unit, boolean showSuffix) {
        return formatSpeed(context, unit, legs.get(leg).velocityMin, showSuffix);
    }

    public String formatLegVelocityMax(int leg, Context context, int unit, boolean showSuffix) {
        return formatSpeed(context, unit, legs.get(leg).velocityMax, showSuffix);
    }

    public String formatLegVelocityAverage(int leg, Context context, int unit, boolean showSuffix) {
        return formatSpeed(context, unit, legs.get(leg).velocityAverage, showSuffix);
    }
}
