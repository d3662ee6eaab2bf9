package unnamed;

/**
 * Calculates sunrise and sunset times for a given time and latitude/longitude.
 */
public class SunTimes {

    public int status;
    public long sunriseMillis;
    public long sunsetMillis;

    /**
     * Shared instance whose results live in fields, so each calculate call overwrites the previous
     * result.
     */
    public static SunTimes instance;


    public static SunTimes getInstance() {
        if(instance == null) {
            instance = new SunTimes();
        }
        return instance;
    }

    /**
     * Calculates sunrise and sunset for the day of the given time at the given position.
     * When the sun neither rises nor sets, both times are set to -1.
     */
    public void calculate(long currentTimeMs, double latitude, double longitude) {

        // Days since 2000-01-01 12:00 UTC (946728000000 ms), a day being 86400000 ms
        float daysSince2000 = (currentTimeMs - 946728000000L) / 8.64E07F;


        // Mean anomaly of the Sun
        float sunMeanAnomaly = 0.01720197F * daysSince2000 + 6.24006F;

        // Ecliptic longitude: mean anomaly plus equation of center, perihelion and PI
        double sunEclipticLongitudeCorrected = Math.sin(sunMeanAnomaly) * 0.03341960161924362
                + sunMeanAnomaly
                + Math.sin(2.0F * sunMeanAnomaly) * 0.00034906598739326
                + Math.sin(sunMeanAnomaly * 3.0F) * 5.236000106378924e-06
                + 1.796593063 + Math.PI;

        // Solar transit in days since 2000
        double jStar = -longitude / 360.0;

        // Rounds to the whole day of solar transit at this longitude. For example, longitude 90
        // east gives jStar -0.25.
        double n = Math.round(daysSince2000 - 0.0009F - jStar) + 0.0009F;
        double momentJul = n + jStar + Math.sin(sunMeanAnomaly) * 0.0053 + Math.sin(2.0 * sunEclipticLongitudeCorrected) * -0.0069;

        // Declination of the Sun
        double sinSunDecl = Math.sin(sunEclipticLongitudeCorrected) * Math.sin(0.4092797040939331);

        double asinSunDecl = Math.asin(sinSunDecl);

        // Degrees to radians; for example, 45 degrees gives about 0.785.
        double rad = 0.01745329238474369 * latitude;

        double PI2 = 2 * Math.PI;

        // A ratio outside the range -1 to 1 means there is no crossing that day. Both branches
        // below catch this before acos, which would otherwise return NaN.
        double cosSunHourAngle =
                (Math.sin(-0.10471975803375244) - Math.sin(rad) * Math.sin(asinSunDecl))
                        / (Math.cos(rad) * Math.cos(asinSunDecl));

        if (cosSunHourAngle >= 1) {
            // Never rises
            status = 1;
            sunriseMillis = -1;
            sunsetMillis = -1;
            return;
        }

        if (cosSunHourAngle <= -1) {
            // Never sets
            status = 0;
            sunriseMillis = -1;
            sunsetMillis = -1;
            return;
        }

        // Sun's hour angle as a fraction of a day
        double sunNormalHourAngle = (float)(Math.acos(cosSunHourAngle) / PI2);

        // sunriseMillis takes the earlier of the two times, transit minus hour angle, and
        // sunsetMillis takes the later one.
        double transit = momentJul + sunNormalHourAngle;
        double timeStartSunrise = momentJul - sunNormalHourAngle;

        // Converts days back to epoch milliseconds. For example, 0.5 days gives 43200000 ms past
        // the reference time.
        sunriseMillis = Math.round(timeStartSunrise * 8.64E07) + 946728000000L;
        sunsetMillis = Math.round(transit * 8.64E07) + 946728000000L;

        // 0 while the current time lies between the two computed times, else 1
        if (sunriseMillis < currentTimeMs && sunsetMillis > currentTimeMs) {
            status = 0;
        } else {
            status = 1;
        }
    }
}
