/*
 * Checks RouteCalculator's totals for one leg of three readings on the same meridian, and its
 * speed formatting in km/h and mph.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RouteCalculatorTest {

    private static Reading reading(double latitude, double altitude, long time) {
        // Only latitude, altitude and time vary between readings; the longitude is fixed at 10.0,
        // and the altitude is passed in both altitude positions.
        return new Reading(-1, latitude, 10.0, altitude, altitude, 1, 1, 1, 1, time);
    }

    @Test
    public void statisticsOfARouteUpAndDownAMeridian() {
        // three readings about 111 m apart, going up 10 m and down 4 m in 60 s
        ArrayList<Reading> readings = new ArrayList<>();
        readings.add(reading(45.000, 100, 0));
        readings.add(reading(45.001, 110, 20000));
        readings.add(reading(45.002, 106, 60000));
        RouteLeg leg = new RouteLeg(new Leg(1, "leg", ""), readings, null, true);
        ArrayList<RouteLeg> legs = new ArrayList<>();
        legs.add(leg);

        RouteCalculator calculator = new RouteCalculator(new RouteDetails(new Route(), legs, true));

        // 0.001° of latitude is about 111.1 m, so the two steps give about 222.3 m. Altitudes of
        // 100, 110 and 106 give 10 m of ascent and 4 m of descent, and times are in milliseconds.
        assertEquals(222.3, calculator.getLength(), 1.0);
        assertEquals(60000.0, calculator.getDuration(), 0.0);
        assertEquals(10.0, calculator.getAscent(), 1e-9);
        assertEquals(4.0, calculator.getDescent(), 1e-9);
        assertEquals(100.0, calculator.getHeightMin(), 0.0);
        assertEquals(110.0, calculator.getHeightMax(), 0.0);
        // the fastest segment is the first: 111 m in 20 s
        assertEquals(111.1 / 20, calculator.getVelocityMax(), 0.1);
        // The average divides the length by 60 s, not by the 60000 ms duration, so velocities are
        // in metres per second.
        assertEquals(calculator.getLength() / 60, calculator.getVelocityAverage(), 1e-9);
        assertTrue(calculator.getAzimuth() < 1e-6 || calculator.getAzimuth() > 359.999);
        assertEquals("000:01:00", calculator.formatDuration());
    }

    @Test
    public void speedsAreShownInKilometresOrMilesPerHour() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // a 1.64 m/s walk is 5.90 km/h, or 3.67 mph
        assertEquals("5.90" + context.getString(com.velrinex.mobiletopographergis.R.string.monkmph),
                RouteCalculator.formatSpeed(context, 1, 1.64, true));
        // 1.64 × 3.6 = 5.904 rounds to 5.90, and 1.64 / 0.44704 = 3.668 rounds to 3.67. With true,
        // the km/h unit text follows the number; with false, the number stands alone.
        assertEquals("3.67", RouteCalculator.formatSpeed(context, 2, 1.64, false));
    }
}
