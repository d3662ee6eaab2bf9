/*
 * Starts the app through AppHarness. Each test creates a survey with a point shape, "Stake set",
 * and a fence line with two posts. It then drives one survey map tool from the tools button
 * through the type chooser, the parent and position dialogs, the typed or picked reference points,
 * OK and the point editor's OK. The stored points are read back from the database. They are
 * checked in local metres from (45, 9) through M45 and N45COS, or through the UTM zone 32
 * projection below for points away from 45 degrees. Other tests cover feet settings, key input,
 * picking projected solutions on the map and held photo loads in the editor.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveyMapFragment;
import com.velrinex.mobiletopographergis.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.DataManager;
import unnamed.DbQueries;
import unnamed.Entity;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.SurveyUnit;

/**
 * The survey map's tools menu, from the app's start: each tool computes from the reference points
 * typed into its dialog, and its result is stored into the shape chosen for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class IndirectPointFragmentTest {

    /** WGS84 radii of curvature at 45 degrees: metres per radian north (M) and east (N cos). */
    private static final double M45 = 6367381.8, N45COS = 4517590.9;

    /**
     * Gathers what DataManager sends to its listeners; reply(tag) is read right after each request
     * in open, so each created object feeds the next request.
     */
    private final AppHarness.Replies replies = new AppHarness.Replies();
    private MainActivity main;
    private DataManager dm;
    /**
     * stakes is the point shape every tool stores into. line is the fence whose posts are picked
     * from the list and edited on the map.
     */
    private Shape stakes;
    private Shape line;

    @Before
    public void open() throws Exception {
        // paid() runs before start, so the app starts in that state; close undoes it with
        // unpaid().
        AppHarness.paid();
        main = AppHarness.start();
        dm = MyApplication.gisEngine;
        dm.addListener(replies);
        dm.addSurvey("T.Survey", "Quarry", main, null, "");
        SurveyUnit survey = (SurveyUnit) replies.reply("T.Survey");
        dm.requestEntityCreate("T.Entity", survey, 2, "Stakes", "", -1, -1, -1, -1);
        dm.requestCreateShape("T.Shape", (Entity) replies.reply("T.Entity"), 2, "Stake set", "", -1, -1);
        stakes = (Shape) replies.reply("T.Shape");
        // a fence from (45, 9) to 60 m east and 80 m north of it
        dm.requestEntityCreate("T.Fence", survey, 3, "Fence", "", -1, -1, -1, -1);
        dm.requestCreateShape("T.Line", (Entity) replies.reply("T.Fence"), 3, "Fence line", "", -1, -1);
        line = (Shape) replies.reply("T.Line");
        // Post A sits at (45, 9). Its altitude of 100 and height of 52 are the values the editing
        // test expects it to keep.
        dm.requestPointCreate("T.A", line, "Post A", 45.0, 9.0, 100.0, 52.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        // Point creation finishes later, so each await holds the next request back. This keeps
        // Post A first in the line, which the editing test checks.
        await(() -> DbQueries.loadPointsOfShape(dm.database, line.getId()).size() == 1);
        // lat(80) and lon(60) place Post B 80 m north and 60 m east of Post A, so the fence is 100
        // m long (a 3-4-5 triangle).
        dm.requestPointCreate("T.B", line, "Post B", lat(80), lon(60), 100.0, 52.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        await(() -> DbQueries.loadPointsOfShape(dm.database, line.getId()).size() == 2);
    }

    @After
    public void close() {
        AppHarness.unpaid();
    }

    /**
     * Waits until the tag is registered, then flushes pending transactions and the looper. Only
     * then has the DialogFragment built its dialog; getDialog returns null just after a show.
     */
    private static AlertDialog dialog(SurveyMapFragment map, String tag) throws InterruptedException {
        await(() -> map.getChildFragmentManager().findFragmentByTag(tag) != null);
        map.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) map.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The tools button, then the tool at this position of its menu; for the indirect point and the
     * parallel, the row of the type chooser. Then the shape the results go into, and its position
     * dialog. Returns the tool's dialog.
     */
    private AlertDialog tool(SurveyMapFragment map, int item, int typeRow) throws InterruptedException {
        map.getView().findViewById(R.id.map_bb_tools).performClick();
        LinearLayout menu = map.getView().findViewById(R.id.mapview_FWM_tools).findViewById(R.id.fwm_LL_container);
        menu.getChildAt(item).findViewById(R.id.fmi_FAB_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A negative typeRow skips the type chooser, for the tools that show none.
        if (typeRow >= 0) {
            AlertDialog type = dialog(map, "IndirectTypeFragment");
            // Selects the chooser row by its position (no view is needed) before its OK.
            type.getListView().performItemClick(null, typeRow, typeRow);
            type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AlertDialog parent = dialog(map, "ChooseParentDialogFragment");
        // The chooser's rows appear some time after its dialog shows, so the row is waited for
        // before it is clicked.
        await(() -> AppHarness.row(parent.getWindow().getDecorView(), "Stake set") != null);
        AppHarness.row(parent.getWindow().getDecorView(), "Stake set").performClick();
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog(map, "IndirectPointFragment");
    }

    private static void type(AlertDialog dialog, int id, Object text) {
        ((EditText) dialog.findViewById(id)).setText(String.valueOf(text));
        // Idles after each setText so anything the dialog posted in reply, such as enabling OK,
        // has run before the next field or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reference point n (1 to 3) typed in: latitude, longitude and height. */
    private static void point(AlertDialog dialog, int n, double lat, double lon, double height) {
        // Rows are reference points 1 to 3; columns are latitude, longitude and height. An n
        // outside 1 to 3 throws ArrayIndexOutOfBoundsException.
        int[][] ids = {{R.id.irp_p1_ETlat, R.id.irp_p1_ETlon, R.id.irp_p1_ETheight},
                {R.id.irp_p2_ETlat, R.id.irp_p2_ETlon, R.id.irp_p2_ETheight},
                {R.id.irp_p3_ETlat, R.id.irp_p3_ETlon, R.id.irp_p3_ETheight}};
        type(dialog, ids[n - 1][0], lat);
        type(dialog, ids[n - 1][1], lon);
        type(dialog, ids[n - 1][2], height);
    }

    /** The list button of a reference point, then the survey's point with this label. */
    private static void pick(SurveyMapFragment map, AlertDialog tool, int button, String label) throws InterruptedException {
        tool.findViewById(button).performClick();
        // The point list is a child of the tool's dialog fragment, not of the map, so it is looked
        // up through ipf's child fragment manager.
        DialogFragment ipf = (DialogFragment) map.getChildFragmentManager().findFragmentByTag("IndirectPointFragment");
        await(() -> ipf.getChildFragmentManager().findFragmentByTag("IndirectPointFragment.SelectObjectFragment") != null);
        ipf.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        View list = ((DialogFragment) ipf.getChildFragmentManager().findFragmentByTag("IndirectPointFragment.SelectObjectFragment"))
                .getDialog().getWindow().getDecorView();
        androidx.recyclerview.widget.RecyclerView rows = list.findViewById(R.id.candidateobject_RV_list);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // the list scrolls down to the point's row
        for (int i = 0; i < rows.getAdapter().getItemCount() && AppHarness.row(list, label) == null; i++) {
            // RecyclerView binds only the rows near the visible range. Scrolling one position at a
            // time until row finds the label brings later rows into view. If no row ever matches,
            // the click below throws NullPointerException.
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppHarness.row(list, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK on the tool's dialog, then OK on the editor of its one point or of its several points. */
    private void store(SurveyMapFragment map, AlertDialog tool, boolean several) throws InterruptedException {
        Button ok = tool.getButton(DialogInterface.BUTTON_POSITIVE);
        // A disabled OK fails here rather than later as a missing stored point.
        assertTrue(ok.isEnabled());
        ok.performClick();
        // A tool giving several points opens EditPointsFragment, and a tool giving one point opens
        // EditPointFragment. The editor's OK stores them.
        AlertDialog editor = dialog(map, several ? "EditPointsFragment" : "EditPointFragment");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The points stored into the stake set, read back from the database. */
    private List<Point2> stored(int count) throws InterruptedException {
        // Waits until exactly count points are in the stake set, so a list is never read while
        // points are still being added.
        await(() -> DbQueries.loadPointsOfShape(dm.database, stakes.getId()).size() == count);
        List<Point2> points = new ArrayList<>();
        for (Object p : DbQueries.loadPointsOfShape(dm.database, stakes.getId())) points.add(((ShapePoint) p).getPoint());
        return points;
    }

    /** Metres north and east of (45, 9) to a point, on the ellipsoid (valid for a few hundred metres). */
    private static double north(Point2 p) {
        // Example: a latitude of 45.0009 is 0.0009 degrees, or 1.5708e-5 rad; times 6367381.8 this
        // is about 100 m north.
        return Math.toRadians(p.getLatitude() - 45.0) * M45;
    }

    private static double east(Point2 p) {
        // Example: lon(100) = 9 + degrees(100 / 4517590.9) = 9.0012683, and east maps it back to
        // 100 m.
        return Math.toRadians(p.getLongitude() - 9.0) * N45COS;
    }

    /** The point at these metres east and north of (45, 9). */
    private static double lat(double north) {
        // These are the inverses of north and east. They place the reference points that the
        // expected metres are measured from.
        return 45.0 + Math.toDegrees(north / M45);
    }

    private static double lon(double east) {
        return 9.0 + Math.toDegrees(east / N45COS);
    }

    @Test
    public void indirectPointFromADistanceAndAzimuth() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // Menu item 0, chooser row 0: a point from a distance and an azimuth.
        AlertDialog indirect = tool(map, 0, 0);
        point(indirect, 1, 45.0, 9.0, 100);
        type(indirect, R.id.irp_p1_ETdistance, 100);
        // An azimuth of 90 is due east, so the result should stay on the 45 degree parallel.
        type(indirect, R.id.irp_p1_ETazimuth, 90);
        store(map, indirect, false);

        // 100 m due east of (45, 9): 100 / (N cos 45) radians of longitude
        Point2 p = stored(1).get(0);
        assertEquals(100.0, east(p), 0.01);
        assertEquals(0.0, north(p), 0.01);
        // The new point takes the reference point's height of 100.
        assertEquals(100.0, p.getHeight(), 1e-3);
    }

    @Test
    public void indirectPointFromTwoDistances() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // Chooser row 1: a point from two distances.
        AlertDialog indirect = tool(map, 0, 1);
        // two points 160 m apart on one parallel; 100 m from each: 80 m east and 60 m north or south
        point(indirect, 1, 45.0, 9.0, 100);
        point(indirect, 2, 45.0, lon(160), 100);
        type(indirect, R.id.irp_p1_ETdistance, 100);
        type(indirect, R.id.irp_p2_ETdistance, 100);
        store(map, indirect, false);

        Point2 p = stored(1).get(0);
        assertEquals(80.0, east(p), 0.1);
        // The two mirror solutions differ only in the sign of north, so abs accepts either.
        assertEquals(60.0, Math.abs(north(p)), 0.1);
    }

    @Test
    public void indirectPointFromTwoAzimuths() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // Chooser row 2: a point where two azimuths cross.
        AlertDialog indirect = tool(map, 0, 2);
        point(indirect, 1, 45.0, 9.0, 100);
        point(indirect, 2, 45.0, lon(160), 120);
        type(indirect, R.id.irp_p1_ETazimuth, 45);
        // 45 degrees from (0, 0) and 315 from (160, 0) meet at (80, 80), the apex of a right
        // isosceles triangle over the 160 m base.
        type(indirect, R.id.irp_p2_ETazimuth, 315);
        store(map, indirect, false);

        Point2 p = stored(1).get(0);
        assertEquals(80.0, east(p), 0.1);
        assertEquals(80.0, north(p), 0.1);
        // The expected height of 110 is the mean of the reference heights 100 and 120.
        assertEquals(110.0, p.getHeight(), 1e-3);
    }

    @Test
    public void indirectPointFromThreeDistances() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog indirect = tool(map, 0, 3);
        // references at (0, 0), (160 east, 0) and (0, 220 north); the point at 150 east, 120 north
        point(indirect, 1, 45.0, 9.0, 100);
        point(indirect, 2, 45.0, lon(160), 100);
        point(indirect, 3, lat(220), 9.0, 100);
        // Distances to (150, 120): sqrt(36900) = 192.094, sqrt(14500) = 120.416 and sqrt(32500) =
        // 180.278. The US locale keeps the decimal point a dot whatever the default locale is.
        type(indirect, R.id.irp_p1_ETdistance, String.format(java.util.Locale.US, "%.3f", Math.hypot(150, 120)));
        type(indirect, R.id.irp_p2_ETdistance, String.format(java.util.Locale.US, "%.3f", Math.hypot(10, 120)));
        type(indirect, R.id.irp_p3_ETdistance, String.format(java.util.Locale.US, "%.3f", Math.hypot(150, 100)));
        store(map, indirect, false);

        Point2 p = stored(1).get(0);
        assertEquals(150.0, east(p), 0.1);
        assertEquals(120.0, north(p), 0.1);
    }

    @Test
    public void aLineIsDividedInFour() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // Menu item 2 with no type chooser: divide the segment between two points.
        AlertDialog divide = tool(map, 2, -1);
        point(divide, 1, 45.0, 9.0, 100);
        // Point 2 is 400 m north, 200 m east and 40 m higher than point 1.
        point(divide, 2, lat(400), lon(200), 140);
        // One press of the up button gives the four parts the test expects, that is three inner
        // points.
        divide.findViewById(R.id.irp_div_IBup).performClick();
        store(map, divide, true);

        List<Point2> points = stored(3);
        for (int i = 0; i < 3; i++) {
            Point2 p = points.get(i);
            // The order of the points is not relied on. Rounding north / 100 gives each point's
            // part (1, 2 or 3), and the expected values follow: (east, north, height) = (50, 100,
            // 110), (100, 200, 120) and (150, 300, 130).
            double part = Math.round(north(p) / 100.0);
            assertEquals(100.0 * part, north(p), 0.05);
            assertEquals(50.0 * part, east(p), 0.05);
            assertEquals(100.0 + 10.0 * part, p.getHeight(), 1e-3);
        }
    }

    /** The line runs 60 m east and 80 m north, extended 50 m beyond its start and 20 m beyond its end. */
    private void extendTheLine(SurveyMapFragment map) throws InterruptedException {
        // Menu item 3 extends the line: distance 1 applies beyond point 1 and distance 2 beyond
        // point 2.
        AlertDialog extend = tool(map, 3, -1);
        point(extend, 1, 45.0, 9.0, 100);
        point(extend, 2, lat(80), lon(60), 100);
        type(extend, R.id.irp_p1_ETdistance, 50);
        type(extend, R.id.irp_p2_ETdistance, 20);
        store(map, extend, true);
    }

    @Test
    public void aLineIsExtendedAtBothEnds() throws Exception {
        extendTheLine(AppHarness.openMap(main));

        List<Point2> points = stored(2);
        // The end with negative north is the one before A, whatever order the points were stored
        // in.
        Point2 before = north(points.get(0)) < 0 ? points.get(0) : points.get(1);
        Point2 after = before == points.get(0) ? points.get(1) : points.get(0);
        // The direction from A to B is (0.6, 0.8) per metre. 50 m before A gives (-30, -40); 20 m
        // past B, at 120 m along, gives (72, 96).
        assertEquals(-30.0, east(before), 0.05);
        assertEquals(-40.0, north(before), 0.05);
        assertEquals(72.0, east(after), 0.05);
        assertEquals(96.0, north(after), 0.05);
    }

    @Test
    public void aParallelLineAtATypedDistance() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // Menu item 4, chooser row 0: a parallel at a typed distance.
        AlertDialog parallel = tool(map, 4, 0);
        point(parallel, 1, 45.0, 9.0, 100);
        point(parallel, 2, lat(80), lon(60), 100);
        type(parallel, R.id.irp_p1_ETdistance, 10);
        store(map, parallel, true);

        // 10 m to one side of the line: 8 m east and 6 m south of each end, or the opposite
        List<Point2> points = stored(2);
        // The start is the end near A, with north below 40, half the line's 80 m.
        Point2 start = north(points.get(0)) < 40 ? points.get(0) : points.get(1);
        Point2 end = start == points.get(0) ? points.get(1) : points.get(0);
        // signum takes whichever side the tool chose. The asserts then require both ends to be
        // offset to that same side.
        double side = Math.signum(east(start));
        assertEquals(8.0 * side, east(start), 0.05);
        assertEquals(-6.0 * side, north(start), 0.05);
        assertEquals(60.0 + 8.0 * side, east(end), 0.05);
        assertEquals(80.0 - 6.0 * side, north(end), 0.05);
    }

    @Test
    public void aPerpendicularFromAPointToALine() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // Menu item 5: the perpendicular from point 3 to the line through points 1 and 2.
        AlertDialog perpendicular = tool(map, 5, -1);
        // the fence's posts picked from the survey; the foot of (0, 100) on the fence is 0.8 of
        // 100 along it
        pick(map, perpendicular, R.id.irp_p1_BTlist, "Post A");
        pick(map, perpendicular, R.id.irp_p2_BTlist, "Post B");
        point(perpendicular, 3, lat(100), 9.0, 100);
        store(map, perpendicular, false);

        Point2 p = stored(1).get(0);
        // The foot is 0.8 × (60, 80) = (48, 64): the dot product of (0, 100) with the direction
        // (0.6, 0.8) is 80.
        assertEquals(48.0, east(p), 0.05);
        assertEquals(64.0, north(p), 0.05);
    }

    @Test
    public void thePerpendicularsFootTakesItsHeightAlongALineRunningWest() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog perpendicular = tool(map, 5, -1);
        // from (60, 80) at height 110 back to (0, 0) at 100; the foot of (0, 100) is 0.2 of the way
        point(perpendicular, 1, lat(80), lon(60), 110);
        point(perpendicular, 2, 45.0, 9.0, 100);
        point(perpendicular, 3, lat(100), 9.0, 100);
        store(map, perpendicular, false);
        // Taken from the first reference point: 110 + 0.2 × (100 - 110) = 108. The 0.2 is the dot
        // product of (-60, 20) with (-0.6, -0.8), which is 20, divided by the length of 100.
        assertEquals(108.0, stored(1).get(0).getHeight(), 0.01);
    }

    @Test
    public void identicalReferencePointsAreRefusedAndPointsOnOneParallelAreNot() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        // Menu item 1: the midpoint of two points.
        AlertDialog midpoint = tool(map, 1, -1);
        point(midpoint, 1, 45.0, 9.0, 100);
        point(midpoint, 2, 45.0, 9.0, 100);
        assertFalse(midpoint.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Only the longitude changes, so both points share one latitude, and OK must still become
        // enabled.
        type(midpoint, R.id.irp_p2_ETlon, 9.002);
        assertTrue(midpoint.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void midpointOfTwoTypedPointsIsStoredInTheChosenShape() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog midpoint = tool(map, 1, -1);
        point(midpoint, 1, 45.0, 9.0, 100);
        point(midpoint, 2, 45.002, 9.004, 120);
        store(map, midpoint, false);

        Point2 p = stored(1).get(0);
        // The expected midpoint is the plain mean of each coordinate and of the two heights.
        assertEquals(45.001, p.getLatitude(), 1e-6);
        assertEquals(9.002, p.getLongitude(), 1e-6);
        assertEquals(110.0, p.getHeight(), 1e-3);
    }

    @Test
    public void theMidpointShowsTheFieldsOfItsTwoPointsOnly() throws Exception {
        AlertDialog midpoint = tool(AppHarness.openMap(main), 1, -1);
        // isShown is false when the view or any ancestor is not visible, so the third point's
        // fields and the distance fields must be hidden.
        assertTrue(midpoint.findViewById(R.id.irp_p2_ETlat).isShown());
        assertFalse(midpoint.findViewById(R.id.irp_p3_ETlat).isShown());
        assertFalse(midpoint.findViewById(R.id.irp_p1_ETdistance).isShown());
        assertFalse(midpoint.findViewById(R.id.irp_div_ETdiv).isShown());
    }

    /** WGS84 UTM zone 32 (Krueger's series to n cubed): easting and northing of a point. */
    private static double[] utm32(double lat, double lon) {
        // f is the WGS84 flattening, n the third flattening and e the first eccentricity. a is the
        // rectifying radius from Krueger's series.
        double f = 1 / 298.257223563, n = f / (2 - f), e = Math.sqrt(f * (2 - f));
        double a = 6378137 / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
        double[] alpha = {n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16, 13 * n * n / 48 - 3 * n * n * n / 5, 61 * n * n * n / 240};
        // l is the longitude measured from 9 degrees, the central meridian of zone 32.
        double s = Math.sin(Math.toRadians(lat)), l = Math.toRadians(lon - 9.0);
        // t is the tangent of the conformal latitude.
        double t = Math.sinh(atanh(s) - e * atanh(e * s));
        // xi and eta are the spherical transverse Mercator coordinates; the loop adds the series
        // corrections to them.
        double xi = Math.atan2(t, Math.cos(l)), eta = atanh(Math.sin(l) / Math.sqrt(1 + t * t)), x = eta, y = xi;
        for (int j = 1; j <= 3; j++) {
            x += alpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            y += alpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
        }
        // The scale factor 0.9996 and false easting of 500000 m are the UTM conventions. There is
        // no false northing because every point here is north of the equator.
        return new double[]{500000 + 0.9996 * a * x, 0.9996 * a * y};
    }

    private static double atanh(double x) {
        // The log form of atanh, valid for |x| < 1. This holds for sin of a latitude and for e
        // times it, at these latitudes.
        return 0.5 * Math.log((1 + x) / (1 - x));
    }

    /** The settings' units and units of E, N, Z set to feet, as the settings screen stores them. */
    private void feet() {
        // commit writes at once, unlike apply, so the map opened next reads the new values.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("units", "2").putString("unitsENZ", "2").commit();
    }

    /** The degrees a result row of the tool's dialog shows. */
    private static double shown(AlertDialog dialog, int id) {
        // The degree sign is removed so that parseDouble gets a bare number.
        return Double.parseDouble(((android.widget.TextView) dialog.findViewById(id)).getText().toString().replace("\u00b0", ""));
    }

    /** Reference points 2.6 degrees east of the zone's central meridian, about 100 m apart. */
    private static final double A_LAT = 45.5, A_LON = 11.6, B_LAT = 45.5006, B_LON = 11.601;

    @Test
    public void aLineIsExtendedInFeetOnItsGridLineAwayFromTheCentralMeridian() throws Exception {
        // Set before openMap, so the map and its tools read feet from the start.
        feet();
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog extend = tool(map, 3, -1);
        point(extend, 1, A_LAT, A_LON, 100);
        point(extend, 2, B_LAT, B_LON, 100);
        type(extend, R.id.irp_p1_ETdistance, 130);
        type(extend, R.id.irp_p2_ETdistance, 80);
        store(map, extend, true);

        // on the grid line A-B: 130 ft (39.624 m) beyond A and 80 ft (24.384 m) beyond B
        double[] a = utm32(A_LAT, A_LON), b = utm32(B_LAT, B_LON);
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
        boolean[] ends = new boolean[2];
        for (Point2 p : stored(2)) {
            double[] g = utm32(p.getLatitude(), p.getLongitude());
            // Each stored point is matched to the nearer grid end, A or B.
            boolean beforeA = Math.hypot(g[0] - a[0], g[1] - a[1]) < Math.hypot(g[0] - b[0], g[1] - b[1]);
            double[] from = beforeA ? a : b, to = beforeA ? b : a;
            // step is the extension as a fraction of the grid length AB, so the expected point is
            // from + (from - to) × step, continuing the grid line outward.
            double step = (beforeA ? 130 : 80) * 0.3048 / length;
            ends[beforeA ? 0 : 1] = true;
            assertEquals(from[0] + (from[0] - to[0]) * step, g[0], 0.02);
            assertEquals(from[1] + (from[1] - to[1]) * step, g[1], 0.02);
        }
        // Both ends must have been seen, so two points beyond the same end fail the test.
        assertTrue(ends[0] && ends[1]);
    }

    @Test
    public void theEditorOfSeveralPointsShowsTheirHeightsInTheUnitsChosen() throws Exception {
        feet();
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog extend = tool(map, 3, -1);
        point(extend, 1, 45.0, 9.0, 100);
        point(extend, 2, lat(80), lon(60), 100);
        type(extend, R.id.irp_p1_ETdistance, 50);
        type(extend, R.id.irp_p2_ETdistance, 20);
        // OK is clicked directly, not through store, so the editor can be inspected before it is
        // confirmed.
        extend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog editor = dialog(map, "EditPointsFragment");
        // the height typed, 100 ft, not 30.48 m
        assertEquals("ft", ((TextView) editor.findViewById(R.id.points_edit_TVhm)).getText().toString());
        assertEquals(100.0, Double.parseDouble(((EditText) editor.findViewById(R.id.points_edit_ETheight)).getText().toString()), 0.006);
    }

    @Test
    public void aPolarPointAndAParallelTakeTheirDistancesInFeet() throws Exception {
        // units in feet, units of E, N, Z in metres
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("units", "2").putString("unitsENZ", "1").commit();
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog polar = tool(map, 0, 0);
        // With units in feet, the altitude, height and distance labels read ft. The grid label
        // follows unitsENZ and reads m.
        for (int id : new int[]{R.id.irp_p1_TValtm, R.id.irp_p1_TVhm, R.id.irp_p1_TVdistancem}) {
            assertEquals("ft", ((TextView) polar.findViewById(id)).getText().toString());
        }
        assertEquals("m", ((TextView) polar.findViewById(R.id.irp_p1_TVgxm)).getText().toString());
        point(polar, 1, A_LAT, A_LON, 100);
        type(polar, R.id.irp_p1_ETdistance, 100);
        type(polar, R.id.irp_p1_ETazimuth, 90);
        // 100 ft = 30.48 m due east on the ellipsoid: 30.48 / (N cos 45.5) radians of longitude
        double e2 = 1 / 298.257223563 * (2 - 1 / 298.257223563), phi = Math.toRadians(A_LAT);
        // nCos is the prime vertical radius N times cos phi: metres along the parallel per radian
        // of longitude at 45.5 degrees.
        double nCos = 6378137 / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi)) * Math.cos(phi);
        store(map, polar, false);
        // the point editor keeps it there with the grid values it shows in metres
        Point2 stored = stored(1).get(0);
        assertEquals(30.48, Math.toRadians(stored.getLongitude() - A_LON) * nCos, 0.01);
        assertEquals(A_LAT, stored.getLatitude(), 1e-7);
        // at the height of its reference point, 100 ft
        assertEquals(30.48, stored.getHeight(), 0.002);

        AlertDialog parallel = tool(map, 4, 0);
        point(parallel, 1, A_LAT, A_LON, 100);
        point(parallel, 2, B_LAT, B_LON, 100);
        type(parallel, R.id.irp_p1_ETdistance, 10);
        store(map, parallel, true);
        // each end 10 ft (3.048 m) square off the grid line A-B
        double[] a = utm32(A_LAT, A_LON), b = utm32(B_LAT, B_LON);
        // The count of 3 includes the polar point, which is then removed by its id, leaving the
        // two ends of the parallel.
        List<Point2> points = stored(3);
        points.removeIf(p -> p.getId() == stored.getId());
        for (Point2 p : points) {
            double[] g = utm32(p.getLatitude(), p.getLongitude());
            double[] end = Math.hypot(g[0] - a[0], g[1] - a[1]) < Math.hypot(g[0] - b[0], g[1] - b[1]) ? a : b;
            // Each end must lie 3.048 m from its nearer reference point. Its component along AB,
            // the dot product divided by |AB|, must be zero, so the offset is square to AB.
            assertEquals(3.048, Math.hypot(g[0] - end[0], g[1] - end[1]), 0.01);
            assertEquals(0.0, ((g[0] - end[0]) * (b[0] - a[0]) + (g[1] - end[1]) * (b[1] - a[1])) / Math.hypot(b[0] - a[0], b[1] - a[1]), 0.01);
        }
        // One end lies south and one north of the mid-latitude of A and B, so the two ends do not
        // both sit beside the same reference point.
        assertTrue(points.get(0).getLatitude() < (A_LAT + B_LAT) / 2 != points.get(1).getLatitude() < (A_LAT + B_LAT) / 2);
    }

    @Test
    public void aLetterTypedIntoADistanceIsRefused() throws Exception {
        AlertDialog polar = tool(AppHarness.openMap(main), 0, 0);
        point(polar, 1, 45.0, 9.0, 100);
        EditText distance = (EditText) polar.findViewById(R.id.irp_p1_ETdistance);
        distance.requestFocus();
        // Key events go through the field's keyboard handling, which setText would not. The letter
        // A must not appear in the field.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_A}) {
            distance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            distance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("12", distance.getText().toString());
        // The refused key leaves the dialog open.
        assertTrue(polar.isShowing());
    }

    @Test
    public void aDistanceBegunWithADecimalPointIsTakenAsTyped() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog polar = tool(map, 0, 0);
        point(polar, 1, 45.0, 9.0, 100);
        type(polar, R.id.irp_p1_ETazimuth, 90);
        // A lone "." is typed first, as a user would begin, then ".5". The stored point must be
        // 0.5 m east.
        type(polar, R.id.irp_p1_ETdistance, ".");
        type(polar, R.id.irp_p1_ETdistance, ".5");
        store(map, polar, false);

        assertEquals(0.5, east(stored(1).get(0)), 0.01);
    }

    /** A finger tap on the map at a place, which stands on the screen; the map's view, which holds the info window. */
    private static ViewGroup tapMap(SurveyMapFragment map, LatLng place) {
        // The first child of FL_container is the map's own view, which receives the touch.
        ViewGroup mapView = (ViewGroup) ((ViewGroup) map.getView().findViewById(R.id.FL_container)).getChildAt(0);
        // The assert ensures the projected pixel lies inside the view; a tap outside it would
        // reach nothing.
        android.graphics.Point at = map.googleMap.getProjection().toScreenLocation(place);
        assertTrue(at.x > 0 && at.x < mapView.getWidth() && at.y > 0 && at.y < mapView.getHeight());
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Advances the paused looper's clock by 500 ms, so that delayed work posted by the tap
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return mapView;
    }

    @Test
    public void aProjectedSolutionIsPickedOnTheMap() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog indirect = tool(map, 0, 1);
        // 50 m from (0, 40 north) and from (60 east, 40 north): 30 m east and 0 or 80 m north
        point(indirect, 1, lat(40), 9.0, 100);
        point(indirect, 2, lat(40), lon(60), 100);
        type(indirect, R.id.irp_p1_ETdistance, 50);
        type(indirect, R.id.irp_p2_ETdistance, 50);
        indirect.findViewById(R.id.irp_FABproject).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(indirect.isShowing());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_bb_back).getVisibility());

        // the southern solution's marker on the screen, then its info window
        ViewGroup mapView = tapMap(map, new LatLng(45.0, lon(30)));
        // The info window is taken to be the map view's last child.
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();

        // the tool's dialog is back on that solution's page
        AlertDialog shown = dialog(map, "IndirectPointFragment");
        ViewPager pages = shown.findViewById(R.id.irp_VPcontainer);
        View page = null;
        // ViewPager keeps neighbouring pages as children too. The shown page is the one whose left
        // edge equals the pager's scroll.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
            if (child.findViewById(R.id.irp_q_TVlat) != null && child.getLeft() == pages.getScrollX()) page = child;
        }
        // A tolerance of 2e-6 degrees of latitude is about 0.2 m.
        assertEquals(45.0, Double.parseDouble(((TextView) page.findViewById(R.id.irp_q_TVlat)).getText().toString().replace("\u00b0", "")), 2e-6);
        store(map, shown, false);

        Point2 p = stored(1).get(0);
        assertEquals(30.0, east(p), 0.1);
        assertEquals(0.0, north(p), 0.1);
    }

    @Test
    public void aProjectedParallelLineIsPickedOnTheMap() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog parallel = tool(map, 4, 0);
        assertEquals("Parallel from Parallel line at a distance",
                ((TextView) parallel.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        point(parallel, 1, 45.0, 9.0, 100);
        point(parallel, 2, lat(80), lon(60), 100);
        type(parallel, R.id.irp_p1_ETdistance, 10);
        parallel.findViewById(R.id.irp_FABproject).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the line 10 m to the left of A-B (8 m west and 6 m north of it), at its middle, then its
        // info window
        ViewGroup mapView = tapMap(map, new LatLng(lat(46), lon(22)));
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();

        AlertDialog shown = dialog(map, "IndirectPointFragment");
        assertTrue(shown.isShowing());
        store(map, shown, true);
        List<Point2> points = stored(2);
        Point2 start = north(points.get(0)) < 40 ? points.get(0) : points.get(1);
        Point2 end = start == points.get(0) ? points.get(1) : points.get(0);
        // The start is (0, 0) + (-8, 6) and the end is (60, 80) + (-8, 6) = (52, 86).
        assertEquals(-8.0, east(start), 0.05);
        assertEquals(6.0, north(start), 0.05);
        assertEquals(52.0, east(end), 0.05);
        assertEquals(86.0, north(end), 0.05);
    }

    @Test
    public void aStoredPointEditedInFeetKeepsItsHeightsAndMovesByTheFeetTyped() throws Exception {
        feet();
        SurveyMapFragment map = AppHarness.openMap(main);
        // Post A tapped on the drawn map, then the bar's edit button
        await(() -> map.backgroundTask != null && map.backgroundTask.getStatus() == android.os.AsyncTask.Status.FINISHED && !map.markerOverlays.isEmpty());
        // Waits for the map's background task to finish with markers drawn, so the tap at (45, 9)
        // finds Post A.
        tapMap(map, new LatLng(45.0, 9.0));
        map.getView().findViewById(R.id.map_bb_edit_object).performClick();
        AlertDialog editor = dialog(map, "EditPointFragment");
        // altitude 100 m is 328.08 ft
        assertEquals(100 / 0.3048, Double.parseDouble(((EditText) editor.findViewById(R.id.point_edit_ETalt)).getText().toString()), 0.006);
        type(editor, R.id.point_edit_ETnotes, "leans");
        // the grid form: X + 100 ft
        editor.findViewById(R.id.point_edit_CGS_button).performClick();
        double x = Double.parseDouble(((EditText) editor.findViewById(R.id.point_edit_ETgx)).getText().toString());
        // X plus 100, in feet, formatted with a dot as the decimal point.
        type(editor, R.id.point_edit_ETgx, String.format(java.util.Locale.US, "%.3f", x + 100));
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Point2[] a = new Point2[1];
        await(() -> {
            // The edited point is found by its new notes, because its coordinates have changed.
            for (Object p : DbQueries.loadPointsOfShape(dm.database, line.getId())) if ("leans".equals(((ShapePoint) p).getPoint().getNotes())) a[0] = ((ShapePoint) p).getPoint();
            return a[0] != null;
        });
        assertEquals("Post A", a[0].getLabel());
        // it keeps its place, first in its line
        assertEquals("Post A", ((ShapePoint) DbQueries.loadPointsOfShape(dm.database, line.getId()).get(0)).getPoint().getLabel());
        // Altitude 100 and height 52 are kept in metres, although the editor showed them in feet.
        assertEquals(100.0, a[0].getAltitude(), 0.002);
        assertEquals(52.0, a[0].getHeight(), 0.002);
        // 30.48 m east on the grid, not north
        double[] before = utm32(45.0, 9.0), after = utm32(a[0].getLatitude(), a[0].getLongitude());
        assertEquals(30.48, after[0] - before[0], 0.01);
        assertEquals(0.0, after[1] - before[1], 0.01);
    }

    /** The page the pager shows. */
    private static View shownPage(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
            // Returns null when no page with a latitude field sits at the current scroll.
            if (child.findViewById(R.id.points_edit_ETlat) != null && child.getLeft() == pages.getScrollX()) return child;
        }
        return null;
    }

    @Test
    public void aPageHoldingOnlyTheMinusSignOfALatitudeIsBuiltAgain() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        AlertDialog divide = tool(map, 2, -1);
        point(divide, 1, 45.0, 9.0, 100);
        point(divide, 2, lat(400), lon(200), 140);
        divide.findViewById(R.id.irp_div_IBup).performClick();
        divide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog editor = dialog(map, "EditPointsFragment");
        ViewPager pages = editor.findViewById(R.id.points_edit_VPcontainer);
        // the first point's latitude typed anew, so far only its minus sign
        EditText latitude = shownPage(pages).findViewById(R.id.points_edit_ETlat);
        assertTrue(latitude.isShown());
        // "-" on its own is not yet a number that can be parsed.
        latitude.setText("-");
        shadowOf(Looper.getMainLooper()).idle();
        // to the third point and back: the first page is dropped with its state and built again
        pages.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pages.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();

        // shown again with no latitude, and the points can't be stored without one
        assertEquals("", ((EditText) shownPage(pages).findViewById(R.id.points_edit_ETlat)).getText().toString());
        assertFalse(editor.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * The extended line's two points in their editor, which is returned; the photo loads of its
     * pages are held in held, so they end only when the test runs them, as on a slow device.
     */
    private AlertDialog editorWithHeldPhotoLoads(SurveyMapFragment map, List<Runnable> held) throws InterruptedException {
        AlertDialog extend = tool(map, 3, -1);
        point(extend, 1, 45.0, 9.0, 100);
        point(extend, 2, lat(80), lon(60), 100);
        type(extend, R.id.irp_p1_ETdistance, 50);
        type(extend, R.id.irp_p2_ETdistance, 20);
        // While the editor's fragment exists, each AsyncTask is kept in held instead of run.
        // Before that, tasks go to the usual pool, so the tool's own work is not held.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (map.getChildFragmentManager().findFragmentByTag("EditPointsFragment") != null) held.add(task);
            else android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        extend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog editor = dialog(map, "EditPointsFragment");
        // Two loads, one for each page of the two extended points.
        await(() -> held.size() == 2);
        // The override is cleared so later tasks run normally.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        return editor;
    }

    @Test
    public void thePointEditorClosedBeforeItsPhotosLoadLeavesTheMapAsItWas() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        List<Runnable> held = new ArrayList<>();
        AlertDialog editor = editorWithHeldPhotoLoads(map, held);
        // Cancel comes first; the held loads then finish against an editor that is already closed.
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(editor.isShowing());
        assertTrue(map.isResumed());
        // Cancelling stores nothing in the stake set.
        assertEquals(0, DbQueries.loadPointsOfShape(dm.database, stakes.getId()).size());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPhotoPickedBeforeThePointsStoredPhotoLoadsIsKept() throws Exception {
        // NATIVE graphics make Bitmap compress and decode do real work, so the picked JPEG can be
        // read back.
        SurveyMapFragment map = AppHarness.openMap(main);
        List<Runnable> held = new ArrayList<>();
        AlertDialog editor = editorWithHeldPhotoLoads(map, held);
        // the gallery answers with a 400 x 300 picture
        android.net.Uri picked = android.net.Uri.parse("content://com.example.gallery/images/1");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The content resolver returns the JPEG's bytes whenever the picked URI is opened.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        View page = shownPage(editor.findViewById(R.id.points_edit_VPcontainer));
        page.findViewById(R.id.points_edit_FAB_photo).performClick();
        AppHarness.popupItem(R.id.fab_photo_action_gallery);
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery's result is delivered as RESULT_OK with the picked URI.
        shadowOf(main).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // then the point's stored photo, none, has loaded
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) page.findViewById(R.id.points_edit_IV_picture)).getDrawable()).getBitmap();
        // 4 × height = 3 × width holds for a 400 × 300 picture, so the picked photo must still be
        // shown after the held loads ran.
        assertEquals(4 * shown.getHeight(), 3 * shown.getWidth());
    }

    @Test
    public void pointsStoredWithTheGridInFeetKeepTheCoordinatesTheToolGaveThem() throws Exception {
        SurveyMapFragment map = AppHarness.openMap(main);
        List<Point2> points = null;
        // the same line extended twice, with the units of E, N, Z in metres, then in feet
        for (String units : new String[]{"1", "2"}) {
            // unitsENZ "1" on the first pass and "2" on the second; the line is extended once in
            // each.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString("unitsENZ", units).commit();
            extendTheLine(map);
            // Each pass adds two points, so the stake set holds 2 and then 4.
            points = stored(units.equals("1") ? 2 : 4);
        }

        // the editor in feet stores each point as given, not as read back from its X rounded to 0.001 ft
        points.sort(java.util.Comparator.comparingDouble(Point2::getLatitude));
        for (int i = 0; i < 4; i += 2) {
            // A tolerance of 1e-12 degrees demands the same coordinates up to double rounding.
            assertEquals(points.get(i).getLatitude(), points.get(i + 1).getLatitude(), 1e-12);
            assertEquals(points.get(i).getLongitude(), points.get(i + 1).getLongitude(), 1e-12);
        }
    }
}
