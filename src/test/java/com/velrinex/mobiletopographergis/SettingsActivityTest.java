package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.NavigationFragments.SettingsFragment;
import com.velrinex.mobiletopographergis.Various.UrlPreferenceDialogFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;
import unnamed.MapUtils;

/** The settings screen writes the preferences under the keys the app reads them by. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void clearBilling() {
        AppHarness.unpaid();
    }

    /** Settings opened from the drawer of the app as it starts, laid out on a phone-sized screen. */
    private static SettingsActivity openSettings() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        MainActivityTest.tap(main, R.id.nav_settings);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        layout(activity);
        return activity;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsFragment settings(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** The row of a preference in the list, scrolled into view. */
    private static View row(SettingsActivity activity, String key) {
        RecyclerView list = settings(activity).getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on a setting's bar, at a fraction of its length, as a finger sets it. */
    private static void slide(SettingsActivity activity, String key, float fraction) {
        SeekBar bar = row(activity, key).findViewById(R.id.SBpreference);
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // the row is redrawn once the finger is lifted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void movingOneSettingLeavesTheOthers() throws Exception {
        SettingsActivity activity = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        slide(activity, "maxacc", 0.5f);
        int maxAccuracy = prefs.getInt("maxacc", -1);
        // up the list and down again, as a finger scrolls it: rows are reused for other settings
        RecyclerView list = settings(activity).getListView();
        for (int dy : new int[]{-60, 60}) {
            for (int i = 0; i < 40; i++) {
                list.scrollBy(0, dy);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        row(activity, "measuringdetails").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("measuringdetails", true));
        assertEquals(maxAccuracy, prefs.getInt("maxacc", -1));
        assertEquals(30, prefs.getInt("maxdop", -1));
        assertEquals(10, prefs.getInt("accthresh", -1));
    }

    @Test
    public void settingsAreReadBackByTheApp() {
        AppHarness.runService();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");

        // the US zone list shows only for the US State Plane system; the code is the sum of both
        assertFalse(settings.usZone.isVisible());
        ((ListPreference) settings.findPreference("gs_setting")).setValue("26929");
        ((ListPreference) settings.findPreference("us_zone")).setValue("3");
        assertTrue(settings.usZone.isVisible());
        assertEquals(26932, MapUtils.loadSettings(activity).crsCode);

        // a corner picked on the map is stored where the map overlay reads it
        settings.onPointSelected(0, 45.1, 7.25, "SettingsFragment.UpperLeftCorner.GetPointFragment");
        AppSettings read = MapUtils.loadSettings(activity);
        assertEquals("45.10000000", read.ulLat);
        assertEquals("7.25000000", read.ulLon);

        // the WMS server is edited in the URL dialog
        settings.findPreference("wmsServer").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")
                instanceof UrlPreferenceDialogFragment);
    }
}
