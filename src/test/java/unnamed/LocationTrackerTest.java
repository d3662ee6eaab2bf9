/*
 * Feeds LocationTracker simulated GPS fixes, an NMEA sentence, a GNSS status and a weather request
 * through Robolectric's shadow LocationManager, then checks what reaches its listeners and
 * getters. The setup grants fine location, stores the accuracy and DOP limits in default
 * preferences, enables the GPS provider, registers a listener that copies values into small
 * arrays, and starts estimation after one fix. Each simulated event is followed by idling the main
 * looper, so the tracker's callbacks have run before any assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.velrinex.mobiletopographergis.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import weatherstub.WeatherStubServer;

/** GNSS fixes, NMEA and satellite status fed through Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private LocationTracker tracker;
    private ShadowLocationManager gps;
    /**
     * Slots 0 and 1 take the mean latitude and longitude, and slot 2 takes sampleCountA; arrays
     * let the anonymous listener write into final fields.
     */
    private final double[] estimate = new double[3];
    private final int[] visible = new int[1];

    @Before
    public void startTracker() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // accuracy limit 10 m, DOP limit 3.0
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("maxacc", 10).putInt("maxdop", 30).commit();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tracker = new LocationTracker();
        tracker.addListener(new LocationTracker.TrackerListener() {
            @Override
            public void onEstimates(double meanLat, double meanLon, double meanAlt, double meanNmeaAlt, double pressureEstimate, double combinedEstimate, double latLonEstimate, double altEstimate, int sampleCountA, int sampleCountB) {
                estimate[0] = meanLat;
                estimate[1] = meanLon;
                estimate[2] = sampleCountA;
            }

            @Override
            public void onSatellites(java.util.ArrayList<GnssSatellite> satellites, int usedSatellites, int visibleSatellites, int[] usedSatCounts, int[] visibleSatCounts, int visibleTotal, int usedTotal) {
                visible[0] = visibleSatellites;
            }
        });
        tracker.requestGps("LocationTrackerTest");
        // the tracker's own start-up single fix takes the first location
        fix(44.0, 6.0, 3);
        // Estimation starts only after the start-up fix, so that 44.0, 6.0 fix stays out of the
        // averages checked below.
        tracker.startEstimation(false);
    }

    /**
     * Builds a GPS location stamped with both wall-clock and elapsed-realtime time, hands it to
     * the shadow manager and idles the main looper, so the tracker has handled it by the time this
     * returns.
     */
    private void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void averagesFixesAndSkipsOneOverTheAccuracyLimit() {
        fix(45.0, 7.0, 2);
        fix(45.0002, 7.0004, 2);
        fix(46.0, 8.0, 50); // over the 10 m limit
        // The two 2 m fixes average to (45.0 + 45.0002) / 2 = 45.0001 and (7.0 + 7.0004) / 2 =
        // 7.0002, and the 50 m fix is dropped, so the count is 2.
        assertEquals(2, (int) estimate[2]);
        assertEquals(45.0001, estimate[0], 1e-9);
        assertEquals(7.0002, estimate[1], 1e-9);
        // spread of two samples weighted 1/2^3: (1 / 0.25)^(1/3)
        assertEquals(Math.cbrt(4), tracker.accuracyEstimate, 1e-9);
    }

    @Test
    public void dopOverTheLimitKeepsFixesOut() {
        // A GSA sentence ends with PDOP, HDOP and VDOP, here 5.0, 4.0 and 3.0; an HDOP of 4.0 is
        // over the limit stored as 30, so the 2 m fix that follows must not be counted.
        gps.simulateNmeaMessage("$GPGSA,A,3,01,02,03,04,,,,,,,,,5.0,4.0,3.0*00", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4.0, tracker.getHdop(), 0);
        fix(45.0, 7.0, 2);
        assertEquals(0, tracker.sampleCountA);
    }

    @Test
    public void satelliteListComesFromGnssStatus() {
        // Each addSatellite gives constellation, satellite id, C/N0, elevation, azimuth, then the
        // ephemeris, almanac and used-in-fix flags. Only GPS satellite 5 is marked as used, so the
        // GPS used count is 1 while both satellites count as visible.
        gps.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 30f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 35f, 50f, 200f, false, false, false, false, 0f, false, 0f)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tracker.getSatellites().size());
        GnssSatellite first = tracker.getSatellites().get(0);
        assertEquals(GnssConstellation.GPS, first.getConstellation());
        assertEquals(5, first.getPrn());
        assertTrue(first.isUsedInFix());
        assertEquals(GnssConstellation.GALILEO, tracker.getSatellites().get(1).getConstellation());
        assertEquals(1, tracker.getUsedSatCounts()[GnssConstellation.GPS.getCode()]);
        assertEquals(2, visible[0]);
    }

    @Test
    public void weatherIsFetchedForTheLastPosition() throws Exception {
        WeatherStubServer server = WeatherStubServer.start(0);
        // The system property points the tracker's weather request at the WeatherStubServer; the
        // finally block clears it and stops the server even if the wait fails.
        System.setProperty(WeatherStubServer.URL_PROPERTY, server.getBaseUrl());
        final Object[] weather = new Object[2];
        tracker.addListener(new LocationTracker.TrackerListener() {
            @Override
            public void onWeather(String name, long weatherTime, double temperature, double tempMin, double tempMax, String condition, int cod, int weatherId, double humidity, double seaLevelPressure, double cloudCover, double rainLevel, double snowLevel, double windSpeed, double windDeg, long sunrise, long sunset, int icon, int condition2) {
                weather[0] = name;
                weather[1] = condition2;
            }
        });
        try {
            fix(40.4, -3.7, 3);
            tracker.setWeatherAllowed(true);
            tracker.maybeFetchWeather(true);
            // The fetch completes asynchronously, so this polls up to 100 times at 50 ms
            // intervals, about 5 s in all, idling the main looper each round until the listener
            // has set a name.
            for (int i = 0; i < 100 && weather[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
            System.clearProperty(WeatherStubServer.URL_PROPERTY);
        }
        assertEquals("Madrid, ES", weather[0]);
        assertEquals(R.string.wc800, weather[1]);
    }
}
