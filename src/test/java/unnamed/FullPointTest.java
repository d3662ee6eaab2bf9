/*
 * Runs FullPoint forward from latitude and longitude and back from grid values for several
 * national grids and UTM. The EGM96 geoid grid is copied into place once before the class runs, so
 * orthometric heights can be computed. Each round trip must land within a centimetre on the grid,
 * within 1e-7 degrees in latitude and longitude on the way back, and return to zero altitude.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.velrinex.mobiletopographergis.MyApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Conversions as every screen runs them; reference values from PROJ cs2cs and NGA's EGM96 test points. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FullPointTest {

    @BeforeClass
    public static void installGeoid() throws Exception {
        MyApplication.appContext = RuntimeEnvironment.getApplication();
        // The app copies assets/gridfiles to filesDir/gridfiles at start (MainActivity.InstallAssetsTask);
        // the grid's path is fixed when Egm96Geoid is first loaded, possibly by an earlier test.
        File target = new File(Egm96Geoid.dataFilePath);
        target.getParentFile().mkdirs();
        // REPLACE_EXISTING lets the copy overwrite a grid left by an earlier run; the source path
        // is resolved against the working directory.
        Files.copy(new File("src/main/assets/gridfiles/WW15MGH1.DAC").toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void assertBothWays(int code, double lat, double lon, double east, double north) {
        FullPoint point = new FullPoint(1, code, "", lat, lon, 0.0, Double.NaN);
        assertFalse(point.isOutOfBounds());
        assertEquals(east, point.getGx(), 0.01);
        assertEquals(north, point.getGy(), 0.01);
        // The forward point's getGz() is fed back as the third value, so the return trip's
        // altitude can be checked against the starting 0.
        FullPoint back = new FullPoint(2, code, "", east, north, point.getGz(), Double.NaN);
        assertEquals(lat, back.getPhi(), 1.0E-7);
        assertEquals(lon, back.getLambda(), 1.0E-7);
        assertEquals(0.0, back.getAlt(), 0.01);
    }

    @Test
    public void britishNationalGridBothWays() {
        assertBothWays(27700, 52.658007833, 1.716073972, 651411.222, 313180.597);
    }

    @Test
    public void swissLv95BothWays() {
        assertBothWays(2056, 46.95, 7.44, 2600104.110, 1199879.628);
    }

    @Test
    public void defaultUtmFindsZoneAndHemisphere() {
        FullPoint point = new FullPoint(1, 32600, "", -33.9, 18.4, 100.0, Double.NaN);
        // (18.4 + 180) / 6 = 33.07, which puts the point in zone 34; the negative latitude makes
        // it south.
        assertEquals(34, point.getZone());
        assertEquals("S", point.getUtmNs());
        assertEquals(6245888.045, point.getGy(), 0.01);
    }

    @Test
    public void orthometricHeightUsesEgm96() {
        // EGM96 geoid height -31.628 m west of Greenwich (NGA test point 38.6281550N, 269.7791550E).
        FullPoint point = new FullPoint(1, 32600, "", 38.628155, -90.220845, 0.0, Double.NaN);
        // With an ellipsoidal height of 0, the orthometric height is 0 minus the geoid height: 0 −
        // (−31.628) = 31.628.
        assertEquals(31.628, point.getHeight(), 0.05);
    }

    @Test
    public void latitudeBeyondUtmIsOutOfBounds() {
        // 85 N is north of the UTM limit of 84 N, so the point is expected to be flagged out of
        // bounds.
        FullPoint point = new FullPoint(1, 32600, "", 85.0, 10.0, 0.0, Double.NaN);
        assertTrue(point.isOutOfBounds());
    }
}
