package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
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
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_driveme, 0);
        shadowOf(Looper.getMainLooper()).idle();
        drawer.closeDrawer(Gravity.START, false);
        AppHarness.waitFor(() -> main.pendingItemId == main.unsetItemId);
        DriveMeFragment drive = (DriveMeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        // the target 0.001 degrees north of the fix: about 111 m away, due north
        drive.onPointSelected(0, 45.001, 9.0, "DriveMeFragment.GetPoint");
        for (LocationTracker.TrackerListener listener : MyApplication.surveyManager.listeners) {
            listener.onLocationUpdate(45.0, 9.0, 100.0, 148.0, 3.0, System.currentTimeMillis(), 1.5, 1.0, 1.2, 9, 12);
        }
        shadowOf(Looper.getMainLooper()).idle();

        String distance = ((TextView) drive.getView().findViewById(R.id.driveme_TV_tardis)).getText().toString();
        String bearing = ((TextView) drive.getView().findViewById(R.id.driveme_TV_tarbea)).getText().toString();
        assertTrue(distance, distance.startsWith("111."));
        assertEquals("0.0\u00B0", bearing);
    }

    @Test
    public void theFixAltitudeIsShown() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_driveme, 0);
        shadowOf(Looper.getMainLooper()).idle();
        drawer.closeDrawer(Gravity.START, false);
        AppHarness.waitFor(() -> main.pendingItemId == main.unsetItemId);
        DriveMeFragment drive = (DriveMeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        // the tracker's start-up single fix, then a fix at 123.4 m
        fix(main, 123.4);
        fix(main, 123.4);
        String altitude = ((TextView) drive.getView().findViewById(R.id.driveme_TV_curalt)).getText().toString();
        assertTrue(altitude, altitude.startsWith("123.40"));
    }

    private static void fix(MainActivity main, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.0);
        location.setLongitude(9.0);
        location.setAltitude(altitude);
        location.setAccuracy(2);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
