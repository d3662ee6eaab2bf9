package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveyMapFragment;
import com.velrinex.mobiletopographergis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The survey map's perpendicular tool, from the app's start: the foot point's height is
 * interpolated between the line's two points, whichever way the line runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class PerpendicularHeightTest {

    /** WGS84 radii of curvature at 45 degrees: metres per radian north (M) and east (N cos). */
    private static final double M45 = 6367381.8, N45COS = 4517590.9;

    private final AppHarness.Replies replies = new AppHarness.Replies();
    private MainActivity main;
    private DataManager dm;
    private Shape stakes;

    @Before
    public void open() throws Exception {
        AppHarness.paid();
        main = AppHarness.start();
        dm = MyApplication.gisEngine;
        dm.addListener(replies);
        dm.addSurvey("T.Survey", "Quarry", main, null, "");
        SurveyUnit survey = (SurveyUnit) replies.reply("T.Survey");
        dm.requestEntityCreate("T.Entity", survey, 2, "Stakes", "", -1, -1, -1, -1);
        dm.requestCreateShape("T.Shape", (Entity) replies.reply("T.Entity"), 2, "Stake set", "", -1, -1);
        stakes = (Shape) replies.reply("T.Shape");
    }

    @After
    public void close() {
        AppHarness.unpaid();
    }

    private static AlertDialog dialog(SurveyMapFragment map, String tag) throws InterruptedException {
        await(() -> map.getChildFragmentManager().findFragmentByTag(tag) != null);
        map.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) map.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Reference point n (1 to 3) typed in: latitude, longitude and height. */
    private static void point(AlertDialog dialog, int n, double lat, double lon, double height) {
        int[][] ids = {{R.id.irp_p1_ETlat, R.id.irp_p1_ETlon, R.id.irp_p1_ETheight},
                {R.id.irp_p2_ETlat, R.id.irp_p2_ETlon, R.id.irp_p2_ETheight},
                {R.id.irp_p3_ETlat, R.id.irp_p3_ETlon, R.id.irp_p3_ETheight}};
        double[] values = {lat, lon, height};
        for (int i = 0; i < 3; i++) {
            ((EditText) dialog.findViewById(ids[n - 1][i])).setText(String.valueOf(values[i]));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theFootOfAPerpendicularOnALineRunningWestTakesItsHeightFromAlongTheLine() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // tools button, then the perpendicular tool, the stake set and its position
        map.getView().findViewById(R.id.map_bb_tools).performClick();
        LinearLayout menu = map.getView().findViewById(R.id.mapview_FWM_tools).findViewById(R.id.fwm_LL_container);
        menu.getChildAt(5).findViewById(R.id.fmi_FAB_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog parent = dialog(map, "ChooseParentDialogFragment");
        await(() -> AppHarness.row(parent.getWindow().getDecorView(), "Stake set") != null);
        AppHarness.row(parent.getWindow().getDecorView(), "Stake set").performClick();
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog perpendicular = dialog(map, "IndirectPointFragment");

        // the line runs from 60 m east and 80 m north of (45, 9), at height 110, back to (45, 9) at
        // height 100; the foot of the point 100 m north of (45, 9) is 0.2 of the way along it
        point(perpendicular, 1, 45.0 + Math.toDegrees(80 / M45), 9.0 + Math.toDegrees(60 / N45COS), 110);
        point(perpendicular, 2, 45.0, 9.0, 100);
        point(perpendicular, 3, 45.0 + Math.toDegrees(100 / M45), 9.0, 100);
        Button ok = perpendicular.getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.isEnabled());
        ok.performClick();
        dialog(map, "EditPointFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        await(() -> DbQueries.loadPointsOfShape(dm.database, stakes.getId()).size() == 1);
        Point2 foot = ((ShapePoint) DbQueries.loadPointsOfShape(dm.database, stakes.getId()).get(0)).getPoint();
        assertEquals(64.0, Math.toRadians(foot.getLatitude() - 45.0) * M45, 0.05);
        assertEquals(108.0, foot.getHeight(), 0.01);
    }
}
