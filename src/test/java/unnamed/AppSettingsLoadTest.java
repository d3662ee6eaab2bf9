/*
 * Checks that MapUtils.loadSettings reads stored string and integer preferences into a typed
 * AppSettings: a coordinate system code built from several keys, scaled numeric values, a fallback
 * for an unparsable elevation and a default for a key that was never stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsLoadTest {

    @Test
    public void loadSettingsReadsEachPreferenceUnderItsKey() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so every value is stored before loadSettings reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("gs_setting", "26900").putString("us_zone", "42").putString("ca_zone", "0")
                .putString("units", "2").putString("unitsENZ", "3")
                .putString("ul_lat", "38.5").putInt("imageTransparency", 35)
                .putInt("maxdop", 25).putString("elevation", "not a number")
                .commit();

        // The expected code is 26900 + 42 + 0 = 26942.
        AppSettings settings = MapUtils.loadSettings(context);

        // the CRS code is the base setting plus the zone offsets
        assertEquals(26942, settings.crsCode);
        assertEquals(2, settings.units);
        assertEquals(3, settings.unitsEnz);
        assertEquals("38.5", settings.ulLat);
        // The stored integers are expected back scaled: 35 becomes the fraction 0.35, and maxdop
        // 25 becomes 2.5.
        assertEquals(0.35f, settings.imageTransparency, 1e-6);
        assertEquals(2.5f, settings.maxDop, 1e-6);
        // a bad elevation falls back to 0 instead of failing the load
        assertEquals(0.0, settings.elevation, 0.0);
        // unset preferences keep the defaults
        assertEquals(4, settings.mapBackground);
    }
}
