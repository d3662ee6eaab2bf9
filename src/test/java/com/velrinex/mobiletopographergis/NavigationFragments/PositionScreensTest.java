/*
 * Robolectric tests that drive the current-position, calibration, sky compass and point-entry
 * screens by pushing simulated GPS fixes and GNSS statuses through the shadow LocationManager.
 * Before each test, startTracker grants fine location, enables the GPS provider, installs a fresh
 * LocationTracker on MyApplication, feeds it one fix and builds a bare AppCompatActivity, and
 * dropTracker clears the shared tracker afterwards. show attaches a fragment, lays the window out
 * at 480 by 800 and drains the main looper, so the assertions read views only after all posted
 * work has run. The calibration tests first check the offsets the calibration screen writes to
 * default SharedPreferences, then check that a later fix on the current-position screen is shifted
 * by them.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.velrinex.mobiletopographergis.CustomViews.SkyCompassView;
import com.velrinex.mobiletopographergis.DialogFragments.EraseCalibrationFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import unnamed.LocationTracker;

/** Current position, the calibrations and the sky compass, fed through Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class PositionScreensTest {

    /**
     * Shadow of the system LocationManager: fix and the sky compass test inject locations and GNSS
     * statuses through it.
     */
    private ShadowLocationManager gps;
    /**
     * Kept so that tests can drive the activity through pause, resume, stop and state saving.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    /**
     * Default preferences of the application, where the calibration screens store their keys,
     * which the tests read back.
     */
    private SharedPreferences prefs;

    @Before
    public void startTracker() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Set up before the tracker exists, since the start-up fix below must reach it through
        // this enabled provider.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A new tracker for each test, so that settings such as the fix type do not leak between
        // tests.
        MyApplication.locationTracker = new LocationTracker();
        // the tracker's own start-up single fix takes the first location
        fix(10.0, 10.0);
        // setup() takes the activity through create, start and resume, so fragments can be added
        // to it at once.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void dropTracker() {
        MyApplication.locationTracker = null;
    }

    /**
     * Builds a current GPS fix at the given position with a fixed altitude of 100 m and accuracy
     * of 2 m. It is stamped with now in both the wall clock and the elapsed-realtime clock.
     */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(100);
        location.setAccuracy(2);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // The simulated location reaches listeners through the main looper. Idling here makes
        // every callback and UI update finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens calibration in the mode and averages a base from two fixes; stopping the averaging makes the base. */
    private CalibrateFragment averagedBase(int mode) {
        CalibrateFragment calibrate = show(CalibrateFragment.newInstance(mode));
        // Picks the satellite source, and the first FAB tap starts averaging.
        calibrate.getView().findViewById(R.id.calibrate_bb_satellite).performClick();
        calibrate.getView().findViewById(R.id.calibrate_FAB_getpoint).performClick();
        // Two identical fixes give an average base of exactly 45, 7, the value the tests later
        // find as the stored centre latitude.
        fix(45.0, 7.0);
        fix(45.0, 7.0);
        calibrate.getView().findViewById(R.id.calibrate_FAB_getpoint).performClick();
        return calibrate;
    }

    private <F extends Fragment> F show(F fragment) {
        // commitNow attaches the fragment synchronously, so its view exists when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // laid out before the map reports ready, as on a device
        View decor = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs give every view a real size before the looper is drained.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private String text(Fragment fragment, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void fixShowsInDecimalDmsAndProjected() {
        CurrentPositionFragment screen = show(new CurrentPositionFragment());
        // The fix comes after the screen is shown, so the screen's listener is the one that
        // receives it.
        fix(45.5, -7.25);
        assertTrue(text(screen, R.id.TVcurrlat), text(screen, R.id.TVcurrlat).startsWith("45.5"));
        // Checked with contains, so any sign or prefix in front of the longitude is accepted.
        assertTrue(text(screen, R.id.TVcurrlon), text(screen, R.id.TVcurrlon).contains("7.25"));
        screen.getView().findViewById(R.id.TR_latitude).performClick();
        // Tapping the latitude row switches to degrees-minutes-seconds: 0.5° is 30', so 45.5 reads
        // 45°30', and 0.25° is 15', so 7.25 reads 7°15'.
        assertTrue(text(screen, R.id.TVcurrlat), text(screen, R.id.TVcurrlat).startsWith("45°30'"));
        assertTrue(text(screen, R.id.TVcurrlon), text(screen, R.id.TVcurrlon).contains("7°15'"));
        // the settings' system (UTM on WGS84): easting of 7.25°W at 45.5°N lies in zone 29
        screen.getView().findViewById(R.id.CGS_button).performClick();
        // After the CGS button the latitude label changes to the projected x label.
        assertEquals(activity.getString(R.string.x), text(screen, R.id.TVcurrlatlabel));
        assertTrue(text(screen, R.id.TVcurrlat), text(screen, R.id.TVcurrlat).contains("29"));
    }

    @Test
    public void knownPointCalibrationIsStoredAndAppliedToALaterFix() {
        // the averaged base; the known point is then entered
        CalibrateFragment calibrate = averagedBase(2);
        // The known point is passed straight to the callback. Against the averaged base 45, 7 it
        // yields the stored offsets 0.001 and 0.002, with 45 as the centre latitude.
        calibrate.onPointSelected(0, 45.001, 7.002, "CalibrateFragment.GetPoint.2");
        assertEquals(45.0, Double.parseDouble(prefs.getString("knownpointcenterlat", "")), 1e-9);
        assertEquals(0.001, Double.parseDouble(prefs.getString("knownpointlat", "")), 1e-9);
        assertEquals(0.002, Double.parseDouble(prefs.getString("knownpointlon", "")), 1e-9);
        activity.getSupportFragmentManager().beginTransaction().remove(calibrate).commitNow();

        // the drawer's known-point switch
        MyApplication.locationTracker.setFixType(2);
        CurrentPositionFragment screen = show(new CurrentPositionFragment());
        fix(46.0, 8.0);
        // The offsets are added even to a fix a whole degree away from the centre: 46 + 0.001 and
        // 8 + 0.002.
        assertTrue(text(screen, R.id.TVcurrlat), text(screen, R.id.TVcurrlat).startsWith("46.001"));
        assertTrue(text(screen, R.id.TVcurrlon), text(screen, R.id.TVcurrlon).startsWith("8.002"));
    }

    @Test
    public void mapCalibrationIsSetOnItsScreenAndShiftsALaterFixOnTheMap() {
        CalibrateFragment calibrate = show(CalibrateFragment.newInstance(0));
        // the single fix the screen waits for opens the base dialog, prefilled with it
        fix(45.0, 7.0);
        // The base dialog is found by the tag under which the screen shows it, and its positive
        // button accepts the prefilled fix.
        GetPointFragment base = (GetPointFragment) calibrate.getChildFragmentManager().findFragmentByTag("GetPointFragment");
        base.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the cross is moved onto the base as the imagery shows it, then confirmed
        calibrate.getView().findViewById(R.id.calibrate_bb_move).performClick();
        // Twenty steps up and twenty right. Only the sign of the resulting offsets is asserted, so
        // the step size is not fixed by this test.
        for (int i = 0; i < 20; i++) {
            calibrate.getView().findViewById(R.id.calibrate_bb_move_up).performClick();
            calibrate.getView().findViewById(R.id.calibrate_bb_move_right).performClick();
        }
        calibrate.getView().findViewById(R.id.calibrate_bb_check).performClick();
        assertEquals(45.0, Double.parseDouble(prefs.getString("googlecenterlat", "")), 1e-9);
        double offsetLat = Double.parseDouble(prefs.getString("googlelat", ""));
        double offsetLon = Double.parseDouble(prefs.getString("googlelon", ""));
        assertTrue(offsetLat > 1e-6 && offsetLon > 1e-6);
        activity.getSupportFragmentManager().beginTransaction().remove(calibrate).commitNow();

        // the drawer's map calibration switch
        MyApplication.locationTracker.setHasFix(true);
        CurrentPositionFragment screen = show(new CurrentPositionFragment());
        fix(45.01, 7.01);
        // The marker sits at the fix plus the stored offsets, with no other correction.
        assertEquals(45.01 + offsetLat, screen.positionMarker.getPosition().latitude, 1e-9);
        assertEquals(7.01 + offsetLon, screen.positionMarker.getPosition().longitude, 1e-9);
    }

    @Test
    public void pointOnMapCalibrationIsSetOnItsScreenAndAppliedToALaterFix() {
        // the averaged base; the cross then marks the true point on the map, after the user has
        // left the app for a moment
        CalibrateFragment calibrate = averagedBase(1);
        // The pause and resume come before the cross is moved, so the move button is also checked
        // to survive the round trip.
        controller.pause().resume();
        assertEquals(View.VISIBLE, calibrate.getView().findViewById(R.id.calibrate_bb_move).getVisibility());
        calibrate.getView().findViewById(R.id.calibrate_bb_move).performClick();
        for (int i = 0; i < 20; i++) {
            calibrate.getView().findViewById(R.id.calibrate_bb_move_up).performClick();
        }
        calibrate.getView().findViewById(R.id.calibrate_bb_check).performClick();
        assertEquals(45.0, Double.parseDouble(prefs.getString("pointonmapcenterlat", "")), 1e-9);
        double offsetLat = Double.parseDouble(prefs.getString("pointonmaplat", ""));
        assertTrue(offsetLat > 1e-6);
        activity.getSupportFragmentManager().beginTransaction().remove(calibrate).commitNow();

        // the drawer's point-on-map switch
        MyApplication.locationTracker.setFixType(1);
        // a screen that asks for a single fix (map calibration) leaves it on
        CalibrateFragment maps = show(CalibrateFragment.newInstance(0));
        // This fix feeds the map calibration screen's single-fix request before that screen is
        // removed.
        fix(45.01, 7.01);
        activity.getSupportFragmentManager().beginTransaction().remove(maps).commitNow();
        CurrentPositionFragment screen = show(new CurrentPositionFragment());
        fix(45.01, 7.01);
        // Every character but digits and dots is stripped, so the latitude parses whatever its
        // label format. This also drops any minus sign, which does not matter for this northern
        // latitude.
        assertEquals(45.01 + offsetLat, Double.parseDouble(text(screen, R.id.TVcurrlat).replaceAll("[^0-9.]", "")), 1e-7);
    }

    @Test
    public void eraseClearsOnlyItsModesKeys() {
        // Seeds the known-point keys and one map-calibration key, so the test can show that the
        // erase only touches its own mode.
        prefs.edit().putString("knownpointlat", "0.5").putString("knownpointcenterlat", "45.0")
                .putLong("knownpointtime", 5L).putString("googlelat", "0.25").commit();
        CalibrateFragment calibrate = show(CalibrateFragment.newInstance(2));
        calibrate.getView().findViewById(R.id.calibrate_bb_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EraseCalibrationFragment erase = (EraseCalibrationFragment) calibrate.getChildFragmentManager()
                .findFragmentByTag("EraseCalibrationFragment");
        ((CheckBox) erase.dialog.findViewById(R.id.iam_sure_checkbox)).setChecked(true);
        erase.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The erased string keys become "0.0" rather than being removed, and the time key becomes
        // 0.
        assertEquals("0.0", prefs.getString("knownpointlat", ""));
        assertEquals("0.0", prefs.getString("knownpointcenterlat", ""));
        assertEquals(0L, prefs.getLong("knownpointtime", -1L));
        assertEquals("0.25", prefs.getString("googlelat", ""));
        // leaving the screen saves the map's state too
        controller.pause().stop().saveInstanceState(new Bundle());
    }

    @Test
    public void skyCompassGetsTheSatellitesOfAGnssStatus() {
        SkyCompassFragment screen = show(new SkyCompassFragment());
        // Two satellites, GPS number 5 and Galileo number 11, with C/N0, elevation and azimuth in
        // that order. Only the GPS one is flagged as having ephemeris and almanac and as used in
        // the fix.
        gps.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 30f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 35f, 50f, 200f, false, false, false, false, 0f, false, 0f)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        SkyCompassView compass = screen.getView().findViewById(R.id.si_SV_skyCompassView);
        assertEquals(2, compass.satellites.size());
        assertNotEquals(null, compass.satellites.get(0));
    }

    /**
     * A minimal host fragment that records the dialog's result as code, latitude, longitude,
     * altitude and height.
     */
    public static class PointHost extends Fragment implements GetPointWithAltitudeFragment.PointListener {
        double[] result;

        @Override
        public void onPointResult(int code, double phi, double lambda, double alt, double height, String tag) {
            result = new double[]{code, phi, lambda, alt, height};
        }
    }

    @Test
    public void pointWithAltitudeIsReturnedToItsHost() {
        PointHost host = show(new PointHost());
        // All four starting values are NaN.
        GetPointWithAltitudeFragment dialog = GetPointWithAltitudeFragment.newInstance(Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, false, "point", "test");
        dialog.show(host.getChildFragmentManager(), "point");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.dialog.findViewById(R.id.get_pointwa_ETlat)).setText("45.5");
        ((EditText) dialog.dialog.findViewById(R.id.get_pointwa_ETlon)).setText("-7.25");
        ((EditText) dialog.dialog.findViewById(R.id.get_pointwa_ETalt)).setText("100");
        // No looper idle follows, so the result must reach the host synchronously from the button
        // click.
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Code 0 is expected. The height, result[4], is not checked.
        assertEquals(0, host.result[0], 0);
        assertEquals(45.5, host.result[1], 1e-9);
        assertEquals(-7.25, host.result[2], 1e-9);
        assertEquals(100, host.result[3], 1e-6);
    }
}
