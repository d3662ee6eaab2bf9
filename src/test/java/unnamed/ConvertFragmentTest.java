/*
 * Drives the Convert screen through its own views under Robolectric. Each case stores a coordinate
 * system and US zone in the default preferences, adds a new ConvertFragment to a freshly built
 * MainActivity, types into the entry fields and clicks convert. It then drains the main looper and
 * parses the shown easting and northing. Cases cover out-of-range minutes in degree, minute and
 * second entry, a point just west of Greenwich, one point per Merchich zone and one State Plane
 * zone picked through the US zone offset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.NavigationFragments.ConvertFragment;
import com.velrinex.mobiletopographergis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Convert screen; reference values from PROJ cs2cs with the systems' EPSG shifts to WGS 84. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConvertFragmentTest {

    /** Opens Convert with the coordinate system chosen in Settings (system list and US zone). */
    private static ConvertFragment open(String system, String usZone) {
        MyApplication.appContext = RuntimeEnvironment.getApplication();
        // The preferences are committed before the activity is built, so the fragment finds the
        // chosen system when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gs_setting", system).putString("us_zone", usZone).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConvertFragment fragment = new ConvertFragment();
        // commitNow runs the transaction at once, so getView() returns the fragment's view as soon
        // as open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static void type(ConvertFragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /** The shown easting and northing, as numbers. */
    private static double[] convert(ConvertFragment fragment) {
        fragment.getView().findViewById(R.id.BTconvert).performClick();
        // The click may post work to the main looper, and idle() runs everything queued before the
        // text views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return new double[]{number(fragment, R.id.TVgxdata), number(fragment, R.id.TVgydata)};
    }

    private static double number(ConvertFragment fragment, int id) {
        String shown = ((TextView) fragment.getView().findViewById(id)).getText().toString();
        // Everything except digits, the point and the minus sign is removed before parsing; for
        // example "E: 530249.22 m" becomes 530249.22.
        return Double.parseDouble(shown.replaceAll("[^0-9.\\-]", ""));
    }

    @Test
    public void minutesPastSixtyShowWrongFormat() {
        ConvertFragment fragment = open("32600", "0");
        // The format button is clicked first so that the degree, minute and second fields the test
        // fills are the ones the conversion reads.
        fragment.getView().findViewById(R.id.IBchangeFormat).performClick();
        type(fragment, R.id.ETlatdeg, "45");
        // 75 minutes is more than 59, so convert is expected to show the wrong-format dialog
        // instead of coordinates.
        type(fragment, R.id.ETlatmin, "75");
        fragment.getView().findViewById(R.id.BTconvert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its tag in the parent fragment manager, which is how the screen
        // shows it.
        assertNotNull(fragment.getParentFragmentManager().findFragmentByTag("WrongFormatDialogFragment"));
    }

    @Test
    public void londonWestOfGreenwichInDms() {
        ConvertFragment fragment = open("27700", "0");
        fragment.getView().findViewById(R.id.IBchangeFormat).performClick();
        type(fragment, R.id.ETlatdeg, "51");
        type(fragment, R.id.ETlatmin, "30");
        type(fragment, R.id.ETlatsec, "26.46");
        // The degrees are zero, so "-0" is the only place the west sign can go; the point is
        // 0°7′28.65″ W.
        type(fragment, R.id.ETlondeg, "-0");
        type(fragment, R.id.ETlonmin, "7");
        type(fragment, R.id.ETlonsec, "28.65");
        double[] en = convert(fragment);
        // A tolerance of 0.05 m is allowed against the cs2cs reference values.
        assertEquals(530249.22, en[0], 0.05);
        assertEquals(180380.18, en[1], 0.05);
    }

    @Test
    public void eachMerchichZoneAndAlaskaZone5() {
        // Rabat, Agadir, Laayoune, Dakhla: one point in each Merchich zone, under the zone's own entry
        Object[][] points = {
                {"26191", 34.0209, -6.8416, 366745.086, 381141.992},
                {"26192", 30.4278, -9.5981, 96748.692, 388236.573},
                {"26194", 27.1536, -13.2033, 427011.428, 540100.164},
                {"26195", 23.6848, -15.9580, 424017.925, 569329.514}};
        for (Object[] point : points) {
            ConvertFragment fragment = open((String) point[0], "0");
            type(fragment, R.id.ETlat, String.valueOf(point[1]));
            type(fragment, R.id.ETlon, String.valueOf(point[2]));
            double[] en = convert(fragment);
            // The code is passed as the assertion message so that a failure names its row.
            assertEquals((String) point[0], (double) point[3], en[0], 0.05);
            assertEquals((String) point[0], (double) point[4], en[1], 0.05);
        }
        // US State Plane, Alaska zone 5 (26929 + 6 = 26935)
        ConvertFragment fragment = open("26929", "6");
        type(fragment, R.id.ETlat, "59.75");
        type(fragment, R.id.ETlon, "-154.91");
        double[] en = convert(fragment);
        assertEquals(448845.555, en[0], 0.05);
        assertEquals(640591.148, en[1], 0.05);
    }
}
