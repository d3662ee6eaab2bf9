package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.ListPreference;

import com.velrinex.mobiletopographergis.NavigationFragments.SettingsFragment;
import com.velrinex.mobiletopographergis.Various.UrlPreferenceDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;
import unnamed.MapUtils;

/** The settings screen writes the preferences under the keys the app reads them by. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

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
