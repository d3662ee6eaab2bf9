/*
 * Robolectric tests of the drive-me screen, opened from the drawer after a paid start. One test
 * sets a target and pushes a fix straight to every tracker listener, then reads the distance and
 * bearing; the other feeds fixes through the harness and reads the altitude.
 */
package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.velrinex.mobiletopographergis.NavigationFragments.DriveMeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.LocationTracker;

/** Drive me opened from the drawer: a typed target, a fix, and the distance and bearing shown. */
@RunWith(RobolectricTestRunner.class)
public class DriveMeTest {

    @After
    public void clearBilling() {
        AppHarness.unpaid();
    }

    @Test
    public void distanceAndBearingToTheTarget() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        AppHarness.tap(main, R.id.nav_driveme);
        DriveMeFragment drive = (DriveMeFragment) AppHarness.screen(main);

        // the target 0.001 degrees north of the fix: about 111 m away, due north
        drive.onPointSelected(0, 45.001, 9.0, "DriveMeFragment.GetPoint");
        // Calling the listeners directly skips the tracker's own provider path. The fix sits 0.001
        // degrees of latitude south of the target, on the same longitude.
        for (LocationTracker.TrackerListener listener : MyApplication.locationTracker.listeners) {
            listener.onLocationUpdate(45.0, 9.0, 100.0, 148.0, 3.0, System.currentTimeMillis(), 1.5, 1.0, 1.2, 9, 12);
        }
        shadowOf(Looper.getMainLooper()).idle();

        String distance = ((TextView) drive.getView().findViewById(R.id.driveme_TV_tardis)).getText().toString();
        String bearing = ((TextView) drive.getView().findViewById(R.id.driveme_TV_tarbea)).getText().toString();
        // Only the prefix is checked: 0.001 degrees of latitude near 45 N is about 111.13 m, and
        // the later decimals depend on the screen's distance formula.
        assertTrue(distance, distance.startsWith("111."));
        // A target due north gives exactly zero, shown with one decimal and a degree sign.
        assertEquals("0.0\u00B0", bearing);
    }

    @Test
    public void theFixAltitudeIsShown() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        AppHarness.tap(main, R.id.nav_driveme);
        DriveMeFragment drive = (DriveMeFragment) AppHarness.screen(main);

        // the tracker's start-up single fix, then a fix at 123.4 m
        AppHarness.fix(main, 45.0, 9.0, 123.4);
        AppHarness.fix(main, 45.0, 9.0, 123.4);
        String altitude = ((TextView) drive.getView().findViewById(R.id.driveme_TV_curalt)).getText().toString();
        // 123.4 is expected with two decimals, followed by whatever unit text the screen appends.
        assertTrue(altitude, altitude.startsWith("123.40"));
    }
}
