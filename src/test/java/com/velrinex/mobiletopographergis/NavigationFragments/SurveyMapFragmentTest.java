/*
 * Robolectric tests that drive the survey map screen of MainActivity through its user interface
 * and check the results both in the database and on the map. The setup builds the survey "Quarry"
 * through the shared DataManager. It holds a fence entity whose line runs through P1 and P2, a
 * field entity whose ring has the three corners R1 to R3, and a well entity with the single point
 * W1. Each request is tagged, and its result is read back under that tag before the next request
 * uses it as a parent. Each test opens the map with openMap. It then acts through synthetic
 * touches (tap, drag), bottom-bar clicks (click) and child dialogs found by their fragment tag
 * (dialog). The effects are checked with stored and order against the database, and with labels
 * against the markers, polylines and polygons the map object holds.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DataManager;
import unnamed.DbQueries;
import unnamed.Entity;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.SurveyUnit;

/** The survey map, hosted in MainActivity: it draws a survey and adds a point at the cross. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyMapFragmentTest {

    /**
     * Collects DataManager replies by request tag; reply(tag) gives back the object created for
     * that tag, which the setup then passes on as a parent.
     */
    private final AppHarness.Replies replies = new AppHarness.Replies();
    private MainActivity main;
    private DataManager dm;
    /**
     * The three shapes and their parents are kept so tests can read their points back by shape id:
     * ring holds R1 to R3, wellShape holds W1, line holds P1 and P2.
     */
    private Shape ring;
    private Shape wellShape;
    private SurveyUnit survey;
    private Entity fence;
    private Shape line;

    @Before
    public void open() throws Exception {
        // Paired with AppHarness.unpaid in close, so every test starts and ends in the same app
        // state.
        AppHarness.paid();
        main = AppHarness.start();
        dm = MyApplication.gisEngine;
        // The listener is added before the first request, so no reply from the setup is missed.
        dm.addListener(replies);
        // The survey label "Quarry" is the row that importFiles later picks as the parent of a new
        // entity.
        dm.addSurvey("T.Survey", "Quarry", main, null, "");
        survey = (SurveyUnit) replies.reply("T.Survey");
        // markers as the entity dialogs store them: 1-based indices into the marker icons
        dm.requestEntityCreate("T.Entity", survey, 3, "Fence", "", 1, 0xFF0000FF, 0xFF0000FF, 0x400000FF);
        // Entity type 3 with a type-3 shape is what the map draws as the survey's one polyline, as
        // the drawing tests check.
        fence = (Entity) replies.reply("T.Entity");
        dm.requestCreateShape("T.Shape", fence, 3, "Fence line", "", -1, -1);
        line = (Shape) replies.reply("T.Shape");
        // Arguments after the label run latitude, longitude, altitude 120 m, height 70 m, accuracy
        // 1.5 m, then 2.5, HDOP 0.9 and VDOP 1.1, the values the point tests read back. P1 sits at
        // (45, 9) and P2 at (45.001, 9.001).
        dm.requestPointCreate("T.P1", line, "P1", 45.0, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        replies.reply("T.P1");
        dm.requestPointCreate("T.P2", line, "P2", 45.001, 9.001, 121.0, 71.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        replies.reply("T.P2");
        // Entity and shape type 4 make the field ring that the map draws as its one polygon.
        dm.requestEntityCreate("T.Field", survey, 4, "Field", "", 2, 0xFF00A000, 0xFF00A000, 0x4000A000);
        Entity field = (Entity) replies.reply("T.Field");
        dm.requestCreateShape("T.Ring", field, 4, "Field ring", "", -1, -1);
        ring = (Shape) replies.reply("T.Ring");
        // The ring is a triangle: R1 (45.002, 9.0), R2 (45.003, 9.0), R3 (45.003, 9.001). Its
        // first corner R1 is the one the drag and reorder tests move.
        dm.requestPointCreate("T.R1", ring, "R1", 45.002, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        replies.reply("T.R1");
        dm.requestPointCreate("T.R2", ring, "R2", 45.003, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        replies.reply("T.R2");
        dm.requestPointCreate("T.R3", ring, "R3", 45.003, 9.001, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        replies.reply("T.R3");
        // Type 1 gives a lone point; W1 at (45.0005, 9.002) lies away from both the line and the
        // ring, so taps on it hit only the well.
        dm.requestEntityCreate("T.Well", survey, 1, "Well", "", 1, 0xFFC00000, 0xFFC00000, 0x40C00000);
        Entity well = (Entity) replies.reply("T.Well");
        dm.requestCreateShape("T.WellShape", well, 1, "Well", "", -1, -1);
        wellShape = (Shape) replies.reply("T.WellShape");
        dm.requestPointCreate("T.W1", wellShape, "W1", 45.0005, 9.002, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        replies.reply("T.W1");
    }

    @After
    public void close() {
        AppHarness.unpaid();
    }

    /** Surveys, the survey card's menu, Map: the screen a user reaches, its survey drawn and framed. */
    private SurveyMapFragment openMap() throws InterruptedException {
        // Goes through the surveys list and the card menu to the map of the one survey created in
        // open.
        SurveyMapFragment map = AppHarness.openMap(main);
        // Waits for four things: the map object, the loaded survey, at least one marker, and a
        // finished drawing task. Without this, the first tap could land on an empty or half-drawn
        // map.
        await(() -> map.googleMap != null && map.surveyData != null && !labels(map, Marker.class).isEmpty() && drawn(map));
        return map;
    }

    /** The markers, lines or polygons the stand-in map holds. */
    private static <T> List<T> labels(SurveyMapFragment map, Class<T> type) {
        // Reads the map object's private lists by reflection and copies them, so later redraws do
        // not change the returned list. Any type other than Marker or Polygon reads the polylines.
        return new ArrayList<>(ReflectionHelpers.<List<T>>getField(map.googleMap,
                type == Marker.class ? "markers" : type == Polygon.class ? "polygons" : "polylines"));
    }

    private static AlertDialog dialog(SurveyMapFragment map, String tag) throws InterruptedException {
        // Dialogs are added asynchronously, so this waits until the fragment manager knows the
        // tag.
        await(() -> map.getChildFragmentManager().findFragmentByTag(tag) != null);
        // Executing the pending transactions and idling the main looper makes the dialog fragment
        // build its AlertDialog before getDialog is called.
        map.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) map.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A finger tap on the map at a place. */
    private static void tap(SurveyMapFragment map, LatLng at) {
        // Converts the geographic place into the map view's pixels, so the tap hits what the map
        // draws there.
        android.graphics.Point p = map.googleMap.getProjection().toScreenLocation(at);
        // The map's own view is the first child of FL_container, and the touch events go straight
        // to it.
        View view = ((android.view.ViewGroup) map.getView().findViewById(R.id.FL_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same pixel 50 ms apart, well under a long press, is read as a
        // single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Running half a second of the main looper lets the tap's handling and anything it posts,
        // such as the info window and the bottom bar, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The survey's point with this label, read back from the database. */
    private Point2 stored(Shape shape, String label) {
        // Scans the shape's points in their stored order and returns the first with the label, or
        // null when none has it. Callers wait on a non-null result to know that a save has reached
        // the database.
        for (Object p : DbQueries.loadPointsOfShape(dm.database, shape.getId())) {
            if (label.equals(((ShapePoint) p).getPoint().getLabel())) return ((ShapePoint) p).getPoint();
        }
        return null;
    }

    /** The map has drawn the survey it last loaded. */
    private static boolean drawn(SurveyMapFragment map) {
        // The drawing task must have finished and left at least one overlay. A task that is still
        // running or was never started does not count as drawn.
        return map.backgroundTask != null && map.backgroundTask.getStatus() == android.os.AsyncTask.Status.FINISHED && !map.markerOverlays.isEmpty();
    }

    private static void click(SurveyMapFragment map, int id) {
        View button = map.getView().findViewById(id);
        // performClick also fires on a hidden view, so the visibility check makes a test fail when
        // the bar does not offer the button.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Idles the main looper so whatever the click posts, usually a dialog, has run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedPointIsEditedThenRemoved() throws Exception {
        SurveyMapFragment map = openMap();
        // Taps W1 at its stored place, which opens its info window and gives the bar the point
        // buttons.
        tap(map, new LatLng(45.0005, 9.002));
        // the info window names the point; the bottom bar offers the point's own buttons
        assertEquals("Point: W1", ((TextView) map.getView().findViewById(R.id.title)).getText().toString());
        // W1 is stored at altitude 120 m, height 70 m, accuracy 1.5 m; on WGS 84 / UTM, Z is the altitude
        assertEquals("120.00m", ((TextView) map.getView().findViewById(R.id.TVl3t)).getText().toString());
        // Both the Z row and the altitude row show 120.00m, while the height row shows the stored
        // 70 m.
        assertEquals("120.00m", ((TextView) map.getView().findViewById(R.id.TVl6t)).getText().toString());
        assertEquals("70.00m", ((TextView) map.getView().findViewById(R.id.TVl7t)).getText().toString());
        // The point editor opens on the selected W1.
        click(map, R.id.map_bb_edit_object);
        AlertDialog editor = dialog(map, "EditPointFragment");
        // W1 is stored with HDOP 0.9 and VDOP 1.1
        assertEquals("0.9", ((TextView) editor.findViewById(R.id.point_edit_TVhdopdata)).getText().toString());
        assertEquals("1.1", ((TextView) editor.findViewById(R.id.point_edit_TVvdopdata)).getText().toString());
        ((EditText) editor.findViewById(R.id.point_edit_ETlabel)).setText("Well head");
        // The positive button saves the new label; the save runs asynchronously, so the next step
        // waits on the database.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> stored(wellShape, "Well head") != null);

        // The redraw after the save gives the marker its new title, "Point: Well head".
        await(() -> labels(map, Marker.class).stream().anyMatch(m -> "Point: Well head".equals(m.getTitle())));
        // The redraw drops the selection, as afterAPointEditTheRedrawnMapOffersAddOnMapAgain
        // checks, so the well has to be tapped again before it can be removed.
        tap(map, new LatLng(45.0005, 9.002));
        click(map, R.id.map_bb_remove_object);
        // Removal asks for confirmation in a dialog tagged UniqueInstanceFragment.
        dialog(map, "UniqueInstanceFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The point has to leave both the database and the map's markers.
        await(() -> DbQueries.loadPointsOfShape(dm.database, wellShape.getId()).isEmpty());
        await(() -> labels(map, Marker.class).stream().noneMatch(m -> "Point: Well head".equals(m.getTitle())));
    }

    @Test
    public void aTappedLineIsEditedThenRemoved() throws Exception {
        SurveyMapFragment map = openMap();
        // (45.0005, 9.0005) is the exact middle of the segment from P1 (45, 9) to P2 (45.001,
        // 9.001), so the tap lands on the line and not on either end marker.
        tap(map, new LatLng(45.0005, 9.0005));
        click(map, R.id.map_bb_edit_object);
        AlertDialog editor = dialog(map, "EditShapeFragment");
        ((EditText) editor.findViewById(R.id.shape_edit_ETLabel)).setText("North fence");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fence has one shape, so index 0 is the renamed line.
        await(() -> "North fence".equals(((PointGroupItem) DbQueries.loadShapesOfEntity(dm.database, fence.getId()).get(0)).getShape().getLabel()));

        // the map redraws the survey with the renamed line
        await(() -> drawn(map) && ((unnamed.PolylineOverlay) map.markerOverlays.get(0)).getParent().getShape().getLabel().equals("North fence"));
        // The rename's redraw drops the selection, so the line is tapped again before removal.
        tap(map, new LatLng(45.0005, 9.0005));
        click(map, R.id.map_bb_remove_object);
        dialog(map, "UniqueInstanceFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the only shape empties the fence entity, and no polyline is left on the map.
        await(() -> DbQueries.loadShapesOfEntity(dm.database, fence.getId()).isEmpty());
        await(() -> labels(map, Polyline.class).isEmpty());
    }

    @Test
    public void aDraggedPointIsStoredAndTheMoveUndone() throws Exception {
        SurveyMapFragment map = openMap();
        // A long press grabs the P1 marker, and the drag lets it go 0.0005 degree south and west.
        drag(map, new LatLng(45.0, 9.0), new LatLng(44.9995, 8.9995), true);
        // The bound sits short of 44.9995, so pixel rounding of the drop point cannot fail the
        // wait; the longitude is checked to within 5e-5 degree for the same reason.
        await(() -> stored(line, "P1").getLatitude() < 44.9998);
        assertEquals(8.9995, stored(line, "P1").getLongitude(), 5e-5);

        // The store triggers a redraw, and the revert button is pressed only once it has finished.
        await(() -> drawn(map));
        click(map, R.id.map_bb_revert);
        // Revert restores the stored value rather than a screen position, so the exact 45.0 is
        // compared with no tolerance.
        await(() -> stored(line, "P1").getLatitude() == 45.0);
        assertEquals(9.0, stored(line, "P1").getLongitude(), 1e-9);
    }

    @Test
    public void theFirstCornerOfAnAreaDraggedLeavesTheOtherCornersInItsRing() throws Exception {
        SurveyMapFragment map = openMap();
        // R1 is the ring's first corner, moved from (45.002, 9.0) to about (45.0015, 8.9995).
        drag(map, new LatLng(45.002, 9.0), new LatLng(45.0015, 8.9995), true);
        await(() -> stored(ring, "R1").getLatitude() < 45.0018);
        // The ring still has three corners, and R2 at index 1 and R3 at index 2 keep their stored
        // places. Moving the first corner neither duplicates nor drops a corner.
        List<LatLng> corners = labels(map, Polygon.class).get(0).getPoints();
        assertEquals(3, corners.size());
        assertEquals(45.003, corners.get(1).latitude, 1e-9);
        assertEquals(9.001, corners.get(2).longitude, 1e-9);
    }

    @Test
    public void aPointIsReorderedInItsShape() throws Exception {
        SurveyMapFragment map = openMap();
        // Tapping R1 selects it, which is what the move-position button acts on.
        tap(map, new LatLng(45.002, 9.0));
        click(map, R.id.map_bb_move_position);
        // The chooser lists the shape's points in order, starting with R1 in the top row.
        AlertDialog chooser = dialog(map, "SurveyMapFragment.MovePoint");
        androidx.recyclerview.widget.RecyclerView rows = chooser.findViewById(R.id.candidateobject_RV_list);
        // R1 is held, then dragged one row and a little further down, past R2
        AppHarness.dragRow(rows, rows.getChildAt(0), 1.2f);
        // Confirming stores the new order.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // R1 now comes after R2 in the stored order of the ring.
        await(() -> order(ring).equals("R2,R1,R3"));
        // the map redraws the ring from R2
        await(() -> drawn(map) && labels(map, Polygon.class).size() == 1 && labels(map, Polygon.class).get(0).getPoints().get(0).latitude == 45.003);
    }

    /** The labels of a shape's points in their stored order. */
    private String order(Shape shape) {
        // Joins the labels with commas in load order; the ring gives "R1,R2,R3" before any
        // reorder.
        List<String> labels = new ArrayList<>();
        for (Object p : DbQueries.loadPointsOfShape(dm.database, shape.getId())) labels.add(((ShapePoint) p).getPoint().getLabel());
        return String.join(",", labels);
    }

    /** The satellite button starts measuring into the fence line, the get-point button starts averaging. */
    private SurveyMapFragment startAveraging() throws InterruptedException {
        // With the GPS provider switched on, fixes from AppHarness.fix reach the app's location
        // handling.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SurveyMapFragment map = openMap();
        // the satellite button starts measuring: the point's shape is chosen first
        click(map, R.id.map_bb_satellite);
        // The measured point's parent is the fence line, so the saved point extends that line.
        choose(dialog(map, "ChooseParentDialogFragment"), "Fence line");
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This fix comes before averaging starts. It is left out of the mean, as
        // aGnssPointIsMeasuredAveragedAndStored shows.
        AppHarness.fix(main, 45.0021, 9.0031, 130);
        // Lets the fix reach the map before the get-point button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first press starts averaging; the caller's next press ends it.
        click(map, R.id.mapview_FAB_getpoint);
        return map;
    }

    @Test
    public void aGnssPointIsMeasuredAveragedAndStored() throws Exception {
        // the get-point button starts averaging and, pressed again, ends it
        SurveyMapFragment map = startAveraging();
        // The mean of the three fixes is (45.0020 + 45.0022 + 45.0027) / 3 = 45.0023 and (9.0030 +
        // 9.0032 + 9.0037) / 3 = 9.0033; the earlier fix at 45.0021 is not part of it.
        AppHarness.fix(main, 45.0020, 9.0030, 130);
        AppHarness.fix(main, 45.0022, 9.0032, 130);
        AppHarness.fix(main, 45.0027, 9.0037, 130);
        // while averaging, the panel shows the mean of the three fixes taken since the button and their count
        View panel = map.getView();
        assertEquals(45.0023, Double.parseDouble(((TextView) panel.findViewById(R.id.mapview_TV_acclat)).getText().toString()), 1e-7);
        assertEquals(9.0033, Double.parseDouble(((TextView) panel.findViewById(R.id.mapview_TV_acclon)).getText().toString()), 1e-7);
        // H=3/V=3 counts the same three fixes in the horizontal and the vertical averages.
        assertEquals("H=3/V=3", ((TextView) panel.findViewById(R.id.mapview_TV_accmeas)).getText().toString());
        // The second press ends averaging and opens the editor for the averaged point.
        click(map, R.id.mapview_FAB_getpoint);
        AlertDialog editor = dialog(map, "EditPointFragment");
        ((EditText) editor.findViewById(R.id.point_edit_ETlabel)).setText("G1");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> stored(line, "G1") != null);
        // The stored point takes the averaged coordinates, not those of the last fix.
        assertEquals(45.0023, stored(line, "G1").getLatitude(), 1e-6);
        assertEquals(9.0033, stored(line, "G1").getLongitude(), 1e-6);
        // the editor closes and the map draws the line through the new point
        await(() -> map.getChildFragmentManager().findFragmentByTag("EditPointFragment") == null);
        // The fence line is redrawn through P1, P2 and the new G1, three points in all.
        await(() -> labels(map, Polyline.class).size() == 1 && labels(map, Polyline.class).get(0).getPoints().size() == 3);
    }

    @Test
    public void anAveragingEndedByItsLastFixShowsTheFinishedValuesInTheAlertColour() throws Exception {
        SurveyMapFragment map = startAveraging();
        TextView latitude = map.getView().findViewById(R.id.mapview_TV_acclat);
        // in automatic mode the averaging ends by itself at the 100th fix (the default count), 2 m each
        for (int i = 0; i < 99; i++) AppHarness.fix(main, 45.0020, 9.0030, 130);
        assertFalse(Color.BLACK == latitude.getCurrentTextColor());
        AppHarness.fix(main, 45.0020, 9.0030, 130);
        // Waiting for the point editor is how the test knows the 100th fix has ended the
        // averaging.
        dialog(map, "EditPointFragment");
        // the finished values show in the alert colour, the framework's black primary text
        assertEquals(Color.BLACK, latitude.getCurrentTextColor());
    }

    /** The system file picker's documents: a CSV named points.csv. */
    public static class Picked extends android.content.ContentProvider {
        /**
         * Static, so each test can set the content before Robolectric's instance of the provider
         * serves it.
         */
        static String csv = "";
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(android.provider.OpenableColumns.DISPLAY_NAME) ? uri.getLastPathSegment()
                        : projection[i].equals(android.provider.OpenableColumns.SIZE) ? (Object) (long) csv.length()
                        : projection[i].equals(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE) ? "text/csv" : null;
            }
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Every document of this provider is reported as CSV, whatever its path.
         */
        @Override public String getType(Uri uri) { return "text/csv"; }
        /**
         * Writes are answered with null or 0 and change nothing.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // Writes the current value of csv to a fresh temporary file, so each open sees
                // whatever the test set last.
                File file = File.createTempFile("picked", ".csv");
                Files.write(file.toPath(), csv.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // openFile can only throw FileNotFoundException, so a write failure is passed on
                // as one with the same message.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }
    }

    @Test
    public void aCsvIsImportedIntoANewEntity() throws Exception {
        // The authority "test.files" matches the URI handed to the import below, so the import's
        // reads reach Picked.
        Robolectric.setupContentProvider(Picked.class, "test.files");
        // The header row gives column 0 the name, column 1 the latitude and column 2 the
        // longitude; the spinner indices below are these positions.
        Picked.csv = "name,lat,lon\nC1,45.004,9.004\nC2,45.005,9.005\n";
        SurveyMapFragment map = openMap();
        // The picker's answer carries only the one CSV URI, so it goes back as plain data and not
        // as ClipData.
        importPoints(map, Uri.parse("content://test.files/points.csv"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog parameters = dialog(map, "GetImportParameters");
        // the point names come from the name column, the longitude from the lon column
        ((CheckBox) parameters.findViewById(R.id.import_parameters_CB_label)).setChecked(true);
        ((android.widget.RadioButton) parameters.findViewById(R.id.import_parameters_RB_labeldbf)).setChecked(true);
        ((android.widget.Spinner) parameters.findViewById(R.id.import_parameters_SP_labelfield)).setSelection(0);
        ((android.widget.Spinner) parameters.findViewById(R.id.import_parameters_SP_lonfield)).setSelection(2);
        // Confirming the parameters runs the import of the two rows C1 and C2.
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // each imported point is an entity named after the new one; the map draws them
        await(() -> DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).size() == 5);
        assertEquals("Boreholes-1", ((unnamed.SurveyEntity) DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).get(4)).getEntity().getLabel());
        // The marker for C2 must sit exactly at the CSV's coordinates, its title ending with the
        // name from the name column.
        await(() -> labels(map, Marker.class).stream().anyMatch(m -> m.getTitle() != null && m.getTitle().endsWith(" C2")
                && Math.abs(m.getPosition().latitude - 45.005) < 1e-9 && Math.abs(m.getPosition().longitude - 9.005) < 1e-9));
        // a tapped imported point shows its info with the entity's marker
        tap(map, new LatLng(45.005, 9.005));
        // Tapping the imported point shows its own info window.
        assertTrue(((TextView) map.getView().findViewById(R.id.title)).getText().toString().endsWith(" C2"));
    }

    @Test
    public void aDamagedZipEndsTheImportWithAnError() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A deflated entry of 100 zero bytes under the name wells.shp makes a small but valid
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("wells.shp"));
            zip.write(new byte[100]);
        }
        byte[] damaged = bytes.toByteArray();
        // the first byte of the entry's compressed data, after its 30-byte header and name
        damaged[30 + "wells.shp".length()] = (byte) 0xFF;
        // A plain file URI is passed, so this import reads from the cache directory and not
        // through a content provider.
        File file = new File(main.getCacheDir(), "wells.zip");
        Files.write(file.toPath(), damaged);
        SurveyMapFragment map = openMap();
        importPoints(map, Uri.fromFile(file));
        String error = main.getString(R.string.surveyimporterror);
        // The import has to end with the app's import-error message shown as a custom toast.
        await(() -> ShadowToast.showedCustomToast(error, R.id.text));
    }

    @Test
    public void aPointShapefileIsImportedIntoANewEntity() throws Exception {
        unnamed.PointShapefileWriter writer = new unnamed.PointShapefileWriter(1);
        writer.addField(new unnamed.DbfField("MEAS", (byte) 78, 6, 0));
        // Coordinates go x then y, longitude before latitude, as the marker check at (45.005,
        // 9.005) below confirms.
        writer.addRecord(java.util.Arrays.asList(4), new unnamed.SampleRecord(1, 9.004, 45.004, Double.NaN, Double.NaN));
        writer.addRecord(java.util.Arrays.asList(6), new unnamed.SampleRecord(1, 9.005, 45.005, Double.NaN, Double.NaN));
        // The base path without extension produces wells.shp, wells.shx and wells.dbf, the three
        // files picked below.
        writer.save(new File(main.getFilesDir(), "wells").getPath());
        SurveyMapFragment map = openMap();
        // With three files picked, importFiles answers the picker with ClipData holding all three.
        importPoints(map, SurveysFragmentTest.document(new File(main.getFilesDir(), "wells.shp")),
                SurveysFragmentTest.document(new File(main.getFilesDir(), "wells.shx")), SurveysFragmentTest.document(new File(main.getFilesDir(), "wells.dbf")));
        // The default import parameters are accepted as they are.
        dialog(map, "GetImportParameters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // each shapefile point is an entity of its own; the map draws them
        await(() -> DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).size() == 5);
        await(() -> labels(map, Marker.class).stream().anyMatch(m -> Math.abs(m.getPosition().latitude - 45.005) < 1e-9 && Math.abs(m.getPosition().longitude - 9.005) < 1e-9));
    }

    @Test
    public void aPolylineShapefileIsImportedIntoANewEntity() throws Exception {
        unnamed.PolylineShapefileWriter writer = new unnamed.PolylineShapefileWriter(3);
        writer.addField(new unnamed.DbfField("ALT", (byte) 78, 9, 2));
        writer.addField(new unnamed.DbfField("NAME", (byte) 67, 10, 0));
        unnamed.PolyLineShape road = new unnamed.PolyLineShape(3);
        road.startPart();
        road.addPoint(new unnamed.DoublePoint(9.004, 45.004), Double.NaN, Double.NaN);
        road.addPoint(new unnamed.DoublePoint(9.005, 45.005), Double.NaN, Double.NaN);
        // The record's values follow the field order: ALT 131.5 at column 0, then NAME "Road" at
        // column 1.
        writer.appendRecord(new ArrayList<Object>(java.util.Arrays.asList(131.5, "Road")), road);
        writer.save(new File(main.getFilesDir(), "roads").getPath());
        SurveyMapFragment map = openMap();
        // Menu position 2 is the import item used for line files, as this test uses it.
        importFiles(map, 2, SurveysFragmentTest.document(new File(main.getFilesDir(), "roads.shp")),
                SurveysFragmentTest.document(new File(main.getFilesDir(), "roads.shx")), SurveysFragmentTest.document(new File(main.getFilesDir(), "roads.dbf")));
        AlertDialog parameters = dialog(map, "GetImportParameters");
        // the point names come from the NAME column, the altitudes from the ALT column
        ((CheckBox) parameters.findViewById(R.id.import_parameters_CB_label)).setChecked(true);
        ((android.widget.RadioButton) parameters.findViewById(R.id.import_parameters_RB_labeldbf)).setChecked(true);
        ((android.widget.Spinner) parameters.findViewById(R.id.import_parameters_SP_labelfield)).setSelection(1);
        // The altitude is read from column 0, the ALT field.
        dbfAltitude(parameters, 0);
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the shapefile's line is an entity of its own, its two vertices where the file has them; the map draws it
        await(() -> DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).size() == 4);
        // The vertices must keep the file's coordinates: the first at latitude 45.004, the second
        // at longitude 9.005.
        await(() -> labels(map, Polyline.class).stream().anyMatch(l -> l.getPoints().size() == 2
                && Math.abs(l.getPoints().get(0).latitude - 45.004) < 1e-9 && Math.abs(l.getPoints().get(1).longitude - 9.005) < 1e-9));
        // Index 3 is the entity added by the import, after the three from the setup.
        Shape imported = ((PointGroupItem) DbQueries.loadShapesOfEntity(dm.database, ((unnamed.SurveyEntity) DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).get(3)).getEntity().getId()).get(0)).getShape();
        // The point named "Road" takes its altitude from the ALT column.
        assertEquals(131.5, stored(imported, "Road").getAltitude(), 1e-9);
    }

    @Test
    public void aPolygonShapefileIsImportedIntoANewEntity() throws Exception {
        unnamed.ShapefileWriter2 writer = new unnamed.ShapefileWriter2(5);
        writer.addField(new unnamed.DbfField("NAME", (byte) 67, 10, 0));
        // Here NAME comes first and ALT second, the reverse of the line test, so the altitude
        // column index is 1.
        writer.addField(new unnamed.DbfField("ALT", (byte) 78, 9, 2));
        unnamed.ShapeGeometry plot = new unnamed.ShapeGeometry(5);
        plot.addPart(true);
        // Four corners with no repeated closing point; the polygon on the map must show exactly
        // these four.
        double[][] corners = {{9.004, 45.004}, {9.004, 45.005}, {9.005, 45.005}, {9.005, 45.004}};
        for (double[] c : corners) plot.addPoint(new unnamed.DoublePoint(c[0], c[1]), Double.NaN, Double.NaN);
        writer.addFeature(new ArrayList<Object>(java.util.Arrays.asList("Plot", 131.5)), plot);
        writer.save(new File(main.getFilesDir(), "plots").getPath());
        SurveyMapFragment map = openMap();
        // Menu position 3 is the import item used for polygon files, as this test uses it.
        importFiles(map, 3, SurveysFragmentTest.document(new File(main.getFilesDir(), "plots.shp")),
                SurveysFragmentTest.document(new File(main.getFilesDir(), "plots.shx")), SurveysFragmentTest.document(new File(main.getFilesDir(), "plots.dbf")));
        AlertDialog parameters = dialog(map, "GetImportParameters");
        dbfAltitude(parameters, 1);
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the shapefile's ring is an entity of its own, its four corners where the file has them; the map draws it
        await(() -> DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).size() == 4);
        // The corner (45.005, 9.004) has to be one of the drawn polygon's four points.
        await(() -> labels(map, Polygon.class).stream().anyMatch(p -> p.getPoints().size() == 4
                && p.getPoints().stream().anyMatch(c -> Math.abs(c.latitude - 45.005) < 1e-9 && Math.abs(c.longitude - 9.004) < 1e-9)));
        // each corner takes the ALT column's altitude
        Shape imported = ((PointGroupItem) DbQueries.loadShapesOfEntity(dm.database, ((unnamed.SurveyEntity) DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).get(3)).getEntity().getId()).get(0)).getShape();
        // Every stored corner takes the ALT value 131.5, not just the first.
        for (Object p : DbQueries.loadPointsOfShape(dm.database, imported.getId())) assertEquals(131.5, ((ShapePoint) p).getPoint().getAltitude(), 1e-9);
    }

    /** The altitude of the imported points read from the DBF column at this position. */
    private static void dbfAltitude(AlertDialog parameters, int column) {
        ((CheckBox) parameters.findViewById(R.id.import_parameters_CB_altitude)).setChecked(true);
        ((android.widget.RadioButton) parameters.findViewById(R.id.import_parameters_RB_altdbf)).setChecked(true);
        ((android.widget.Spinner) parameters.findViewById(R.id.import_parameters_SP_altfield)).setSelection(column);
    }

    /** Import, points, into a new entity of the survey, and these files picked. */
    private void importPoints(SurveyMapFragment map, Uri... files) throws InterruptedException {
        // Position 0 of the import menu is the point import.
        importFiles(map, 0, files);
    }

    /** Import, the import menu's item at this position, into a new entity of the survey, and these files picked. */
    private void importFiles(SurveyMapFragment map, int position, Uri... files) throws InterruptedException {
        // Opens the import menu, presses the item at the position, and idles the looper so the
        // parent chooser is added.
        click(map, R.id.map_bb_import);
        FabWithMenu menu = map.getView().findViewById(R.id.mapview_FWM_import);
        item(menu, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new entity is added directly under the survey "Quarry".
        choose(dialog(map, "ChooseParentDialogFragment"), "Quarry");
        AlertDialog entity = dialog(map, "AddEntityFragment");
        ((EditText) entity.findViewById(R.id.entity_add_new_ETLabel)).setText("Boreholes");
        // Confirming the new entity's label "Boreholes" is what launches the file picker.
        entity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the main activity has started an activity for result, which is the picker
        // the test answers.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        android.content.Intent answer = new android.content.Intent().setData(files[0]);
        if (files.length > 1) {
            // For several files the URIs go into ClipData and the data field is cleared: the first
            // file opens the clip and the others follow as items.
            android.content.ClipData picked = android.content.ClipData.newRawUri("", files[0]);
            for (int i = 1; i < files.length; i++) picked.addItem(new android.content.ClipData.Item(files[i]));
            answer.setData(null).setClipData(picked);
        }
        // Delivers the answer to the main activity as if the picker had returned RESULT_OK.
        shadowOf(main).receiveResult(picker.intent, android.app.Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View item(FabWithMenu menu, int position) {
        android.view.ViewGroup items = menu.findViewById(R.id.fwm_LL_container);
        // Each row of the menu container holds a view whose second child is the clickable item at
        // that position.
        return ((android.view.ViewGroup) ((android.view.ViewGroup) items.getChildAt(position)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void theNetworkLostAfterTheMapIsLeftIsNotReportedByTheClosedMap() throws Exception {
        SurveyMapFragment map = openMap();
        // Back leaves the map and returns to the surveys list.
        main.onBackPressed();
        // back on the surveys list, the map is closed
        await(() -> AppHarness.screen(main) instanceof SurveysFragment && !map.isAdded());
        // the device goes offline
        shadowOf((android.net.ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Sends the connectivity broadcast by hand, so the app reacts to the missing network.
        main.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The disconnected state shows that the broadcast was handled, so the missing toast below
        // is not just an undelivered event.
        assertFalse(MyApplication.locationMonitor.isConnected());
        assertFalse(ShadowToast.showedCustomToast(main.getString(R.string.datanetworknotavailable), R.id.text));
    }

    @Test
    public void aLayerSwitchedOffAndOnRedrawsEachShapeOnce() throws Exception {
        SurveyMapFragment map = openMap();
        // The ring must be drawn before the layer is toggled, so the counts later compare with a
        // complete map.
        await(() -> labels(map, Polygon.class).size() == 1);
        CheckBox lines = map.getView().findViewById(R.id.mapview_contents_lines);
        lines.performClick();
        assertFalse(lines.isChecked());
        // A switched-off layer keeps its one polyline but draws it with width 0.
        await(() -> drawn(map) && labels(map, Polyline.class).size() == 1 && labels(map, Polyline.class).get(0).getWidth() == 0);
        lines.performClick();
        assertTrue(lines.isChecked());
        await(() -> drawn(map) && labels(map, Polyline.class).size() == 1 && labels(map, Polyline.class).get(0).getWidth() > 0);
        // A further second of idling gives any late drawing a chance to add a duplicate, which the
        // counts below would catch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, labels(map, Polyline.class).size());
        assertEquals(1, labels(map, Polygon.class).size());
    }

    @Test
    public void withFixesArrivingTheCameraFollowsThePositionShiftedByTheMapCalibrationSwitchedOn() throws Exception {
        // With the GPS provider on, the calibration screen and the map both receive the fixes from
        // AppHarness.fix.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a map calibration is stored on its screen: the base at the first fix, the cross moved onto the imagery
        AppHarness.tap(main, R.id.nav_cal_maps);
        CalibrateFragment calibrate = (CalibrateFragment) AppHarness.screen(main);
        // The first fix is offered in the GetPointFragment dialog as the calibration's base.
        AppHarness.fix(main, 45.0, 9.0, 130);
        await(() -> calibrate.getChildFragmentManager().findFragmentByTag("GetPointFragment") != null);
        ((AlertDialog) ((DialogFragment) calibrate.getChildFragmentManager().findFragmentByTag("GetPointFragment")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        calibrate.getView().findViewById(R.id.calibrate_bb_move).performClick();
        // Twenty presses of the up button shift the calibration north before the check button
        // stores it.
        for (int i = 0; i < 20; i++) calibrate.getView().findViewById(R.id.calibrate_bb_move_up).performClick();
        calibrate.getView().findViewById(R.id.calibrate_bb_check).performClick();
        // The stored north shift is read back from shared preferences under the key "googlelat",
        // where it is kept as a string.
        double offset = Double.parseDouble(android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("googlelat", ""));
        assertTrue(offset > 1e-6);
        SurveyMapFragment map = openMap();
        // Measuring into the fence line makes the map follow the incoming fixes.
        click(map, R.id.map_bb_satellite);
        choose(dialog(map, "ChooseParentDialogFragment"), "Fence line");
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.fix(main, 45.0100, 9.0100, 130);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) map.getView().findViewById(R.id.TB_map)).getMenu();
        // Once a fix has arrived, the current-position action is enabled and follow is on.
        assertTrue(menu.findItem(R.id.map_action_current).isEnabled());
        assertTrue(menu.findItem(R.id.map_action_follow).isChecked());
        assertTrue(((TextView) map.getView().findViewById(R.id.mapview_TV_curlat)).getText().toString().contains("45"));
        AppHarness.fix(main, 45.0200, 9.0200, 130);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the calibration switched off, the camera centres on the fix itself, (45.02, 9.02).
        assertEquals(45.02, map.googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(9.02, map.googleMap.getCameraPosition().target.longitude, 1e-6);
        // the calibration's switch in the bottom sheet turns it on: the camera follows the shifted position
        androidx.appcompat.widget.SwitchCompat calibration = map.getView().findViewById(R.id.mapview_SW_calmap);
        calibration.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calibration.isChecked());
        AppHarness.fix(main, 45.0300, 9.0300, 130);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Switched on, the camera centres on the fix moved north by the stored shift, for example
        // 45.03 plus the value read from "googlelat".
        assertEquals(45.03 + offset, map.googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void theMapTurnedWithTheDeviceShowsTheSurveyAgain() throws Exception {
        openMap();
        // turning the device saves the screen's state and builds the screen anew
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity turned = null;
        // The recreated activity is found among the resumed activities, since recreate does not
        // return it.
        for (android.app.Activity shown : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (shown instanceof MainActivity) turned = (MainActivity) shown;
        }
        SurveyMapFragment again = (SurveyMapFragment) AppHarness.screen(turned);
        // The new map fragment must load and draw the survey again with no further taps.
        await(() -> again.googleMap != null && !labels(again, Marker.class).isEmpty() && drawn(again));
    }

    @Test
    public void theMapShowsTheSurveyWithItsButtonsAndMenus() throws Exception {
        SurveyMapFragment map = openMap();
        // drawn: what the drawing task posted has run, its line and polygon among it
        await(() -> drawn(map) && labels(map, Polyline.class).size() == 1 && labels(map, Polygon.class).size() == 1);

        List<Polyline> lines = labels(map, Polyline.class);
        assertEquals(1, lines.size());
        // The line's second point is P2 at latitude 45.001.
        assertEquals(45.001, lines.get(0).getPoints().get(1).latitude, 1e-9);
        assertEquals(3, labels(map, Polygon.class).get(0).getPoints().size());
        List<String> points = new ArrayList<>();
        for (Marker marker : labels(map, Marker.class)) {
            // Point markers carry a snippet starting with "0,". The six are P1, P2, R1, R2, R3 and
            // W1.
            if (marker.getSnippet() != null && marker.getSnippet().startsWith("0,")) points.add(marker.getTitle());
        }
        assertEquals(6, points.size());
        // the map fills the screen and the camera frames the survey
        View screen = map.getView();
        // The map container takes more than half of the screen's height.
        assertTrue(screen.findViewById(R.id.FL_container).getHeight() > screen.getHeight() / 2);
        LatLng target = map.googleMap.getCameraPosition().target;
        // The survey's points span latitudes 45.0 to 45.003 and longitudes 9.0 to 9.002. The
        // accepted box adds a margin of 0.001 degree, so any camera framing the survey passes.
        assertTrue(target.latitude > 44.999 && target.latitude < 45.004 && target.longitude > 8.999 && target.longitude < 9.003);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_bb_add).getVisibility());
        // Saves a picture of the screen and prints its path.
        System.out.println("SurveyMapFragmentTest: picture " + picture(main, "survey-map.png"));
    }

    /** Draws the activity into target/<name>. */
    static File picture(MainActivity main, String name) throws Exception {
        View decor = main.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out still
        // gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target when it is
        // missing.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /** A finger on the map: down at from, moved to to, lifted; a long press first drags a marker. */
    private static void drag(SurveyMapFragment map, LatLng from, LatLng to, boolean longPress) {
        // Both ends are converted to pixels with the projection in effect before the finger moves.
        android.graphics.Point a = map.googleMap.getProjection().toScreenLocation(from);
        android.graphics.Point b = map.googleMap.getProjection().toScreenLocation(to);
        View view = ((android.view.ViewGroup) map.getView().findViewById(R.id.FL_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.x, a.y, 0));
        // Holding 700 ms before moving passes the long-press timeout, which makes the map grab the
        // marker under the finger. Without it the finger pans the map.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Ten evenly spaced moves; step 5 is exactly halfway between the two pixels. The last step
        // lands on the end point before the finger is lifted there.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    a.x + (b.x - a.x) * i / 10f, a.y + (b.y - a.y) * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, b.x, b.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In a parent chooser, picks the row with this name, opening the rows above it first. */
    private static void choose(AlertDialog chooser, String name) {
        // Up to 100 rounds of about 20 ms each, plus the idling, give the background load roughly
        // two seconds before the row counts as missing.
        for (int tries = 0; tries < 100; tries++) {
            // the rows load in the background: give the load time on a busy machine
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idle();
            // Looked up again each round, since the rows change as parents are opened.
            androidx.recyclerview.widget.RecyclerView list = chooser.findViewById(R.id.candidateobject_RV_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.candidateobject_list_item_TVItem);
                // Requiring a space after the name keeps "Fence line" from matching a longer label
                // that merely starts with it.
                if (title.getText().toString().startsWith(name + " ")) {
                    title.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            // not shown yet: open the last row that can be opened
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                View expand = list.getChildAt(i).findViewById(R.id.candidateobject_list_item_IVExpand);
                if (expand.getVisibility() == View.VISIBLE) {
                    expand.performClick();
                    break;
                }
            }
        }
        // No match after every round fails the test and names the missing row.
        throw new AssertionError("no row " + name);
    }

    /**
     * With the cross shown: the finger moves the map until the cross stands on place, Check, the parent
     * chosen, the position chooser and the point editor confirmed with the label typed. Where the cross stood.
     */
    private LatLng addAtCross(SurveyMapFragment map, LatLng place, String parent, String label) throws InterruptedException {
        // Without a long press the drag pans the map: the finger carries place to the screen
        // centre, where the cross stands.
        drag(map, place, map.googleMap.getCameraPosition().target, false);
        // The camera target after the pan is where the cross stands. Callers compare the stored
        // point with it to 1e-6 degree and with place to 5e-5 degree.
        LatLng at = map.googleMap.getCameraPosition().target;
        // Check takes the point at the cross; the parent chooser, the position chooser and the
        // point editor then follow in that order.
        click(map, R.id.map_bb_check);
        choose(dialog(map, "ChooseParentDialogFragment"), parent);
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog editor = dialog(map, "EditPointFragment");
        ((EditText) editor.findViewById(R.id.point_edit_ETlabel)).setText(label);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return at;
    }

    @Test
    public void aPointIsAddedAtTheCross() throws Exception {
        SurveyMapFragment map = openMap();
        // Add on map shows the cross that addAtCross then moves over the target place.
        click(map, R.id.map_bb_add_on_map);
        LatLng at = addAtCross(map, new LatLng(45.0025, 9.002), "Fence line", "P3");

        await(() -> stored(line, "P3") != null);
        assertEquals(45.0025, stored(line, "P3").getLatitude(), 5e-5);
        // The stored point equals the cross's own position, not just the target place within pixel
        // rounding.
        assertEquals(at.latitude, stored(line, "P3").getLatitude(), 1e-6);
        assertEquals(at.longitude, stored(line, "P3").getLongitude(), 1e-6);
        // The map reloads the survey and draws the line through the new point.
        await(() -> labels(map, Polyline.class).size() == 1 && labels(map, Polyline.class).get(0).getPoints().size() == 3);
    }

    @Test
    public void aToolTakesItsPointsFromTheMap() throws Exception {
        SurveyMapFragment map = openMap();
        // tools → midpoint, its result into the fence line
        click(map, R.id.map_bb_tools);
        android.widget.LinearLayout menu = map.getView().findViewById(R.id.mapview_FWM_tools).findViewById(R.id.fwm_LL_container);
        // The second item of the tools menu is the midpoint tool used here.
        menu.getChildAt(1).findViewById(R.id.fmi_FAB_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(dialog(map, "ChooseParentDialogFragment"), "Fence line");
        // The tool's result point is stored in the fence line, so its parent and position are
        // chosen first.
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // each From map button hides the dialog; the tapped survey point brings it back with its values
        dialog(map, "IndirectPointFragment").findViewById(R.id.irp_p1_BTmap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping P1 fills the first point with P1's coordinates and brings the dialog back.
        tap(map, new LatLng(45.0, 9.0));
        AlertDialog midpoint = dialog(map, "IndirectPointFragment");
        assertTrue(midpoint.isShowing());
        assertEquals(45.0, Double.parseDouble(((EditText) midpoint.findViewById(R.id.irp_p1_ETlat)).getText().toString()), 1e-7);
        midpoint.findViewById(R.id.irp_p2_BTmap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping W1 fills the second point with W1's coordinates.
        tap(map, new LatLng(45.0005, 9.002));
        midpoint = dialog(map, "IndirectPointFragment");
        assertEquals(9.002, Double.parseDouble(((EditText) midpoint.findViewById(R.id.irp_p2_ETlon)).getText().toString()), 1e-7);
        midpoint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog editor = dialog(map, "EditPointFragment");
        ((EditText) editor.findViewById(R.id.point_edit_ETlabel)).setText("M");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // half way between P1 (45, 9) and W1 (45.0005, 9.002), 167 m apart: the geodesic midpoint is their mean within 1e-8 degree
        await(() -> stored(line, "M") != null);
        // The mean of P1 and W1 is ((45 + 45.0005) / 2, (9 + 9.002) / 2) = (45.00025, 9.001).
        assertEquals(45.00025, stored(line, "M").getLatitude(), 1e-7);
        assertEquals(9.001, stored(line, "M").getLongitude(), 1e-7);
    }

    @Test
    public void aPolygonEditedFromItsInfoWindowThenTakesAPointAtTheCross() throws Exception {
        SurveyMapFragment map = openMap();
        // (45.0027, 9.0003) lies inside the triangle: at latitude 45.0027 the side from R1 to R3
        // runs through longitude 9.0007, and 9.0003 lies between that side and longitude 9.0.
        tap(map, new LatLng(45.0027, 9.0003));
        click(map, R.id.map_bb_edit_object);
        AlertDialog editor = dialog(map, "EditShapeFragment");
        ((EditText) editor.findViewById(R.id.shape_edit_ETLabel)).setText("Field edge");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Index 1 is the field entity, the second one the setup creates.
        long field = ((unnamed.SurveyEntity) DbQueries.loadEntitiesOfSurvey(dm.database, survey.getId(), true).get(1)).getEntity().getId();
        await(() -> "Field edge".equals(((PointGroupItem) DbQueries.loadShapesOfEntity(dm.database, field).get(0)).getShape().getLabel()));
        // the ring keeps its place: the first of its entity
        assertEquals(0, ((PointGroupItem) DbQueries.loadShapesOfEntity(dm.database, field).get(0)).getPosition());

        // The first area entry holds the ring under its new label once the redraw has finished.
        await(() -> drawn(map) && ((unnamed.PolygonOverlay) map.areaEntries.get(0)).getParent().getShape().getLabel().equals("Field edge"));
        click(map, R.id.map_bb_add_on_map);
        // The renamed ring is chosen as the parent by its new label, so the new point R4 goes into
        // it.
        addAtCross(map, new LatLng(45.0025, 9.0025), "Field edge", "R4");
        await(() -> stored(ring, "R4") != null);
        assertEquals(45.0025, stored(ring, "R4").getLatitude(), 5e-5);
    }

    @Test
    public void afterAPointEditTheRedrawnMapOffersAddOnMapAgain() throws Exception {
        SurveyMapFragment map = openMap();
        tap(map, new LatLng(45.0005, 9.002));
        // A selected point replaces add-on-map on the bar.
        assertEquals(View.GONE, map.getView().findViewById(R.id.map_bb_add_on_map).getVisibility());
        // Remembering the task object lets the wait below tell the redraw after the save from the
        // drawing already done.
        Object before = map.backgroundTask;
        click(map, R.id.map_bb_edit_object);
        AlertDialog editor = dialog(map, "EditPointFragment");
        ((EditText) editor.findViewById(R.id.point_edit_ETlabel)).setText("Well head");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> map.backgroundTask != before && drawn(map) && stored(wellShape, "Well head") != null);
        // nothing is selected on the redrawn map: the bar is the one of an empty selection
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_bb_add_on_map).getVisibility());
        assertEquals(View.GONE, map.getView().findViewById(R.id.map_bb_edit_object).getVisibility());
    }

    @Test
    public void aLonePointGrabbedBeforeTheRevertsRedrawIsStoredWhereItIsLetGo() throws Exception {
        SurveyMapFragment map = openMap();
        // Each redraw starts a new task object, so comparing references marks the redraws.
        Object first = map.backgroundTask;
        drag(map, new LatLng(45.0, 9.0), new LatLng(44.9995, 8.9995), true);
        // After the drag is stored, the map redraws with a new task; the bar then offers revert.
        await(() -> map.backgroundTask != first && drawn(map));
        Object moved = map.backgroundTask;
        // the move is undone, and the well is held before the map is redrawn
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_bb_revert).getVisibility());
        // Clicked without idling the looper, so the revert's redraw has not run when the finger
        // comes down on W1.
        map.getView().findViewById(R.id.map_bb_revert).performClick();
        View view = ((android.view.ViewGroup) map.getView().findViewById(R.id.FL_container)).getChildAt(0);
        android.graphics.Point a = map.googleMap.getProjection().toScreenLocation(new LatLng(45.0005, 9.002));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.x, a.y, 0));
        // A 700 ms hold grabs W1 while the old drawing is still on the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Waits for the redraw the revert caused to finish with the finger still down.
        await(() -> map.backgroundTask != moved && drawn(map));
        // let go after the redraw
        android.graphics.Point b = map.googleMap.getProjection().toScreenLocation(new LatLng(45.001, 9.0025));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, b.x, b.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, b.x, b.y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // W1 is stored where the finger was let go, while the revert left P1 at its original 45.0.
        await(() -> stored(wellShape, "W1").getLatitude() > 45.0008);
        assertEquals(9.0025, stored(wellShape, "W1").getLongitude(), 5e-5);
        assertEquals(45.0, stored(line, "P1").getLatitude(), 1e-9);
    }

    @Test
    public void theAreaMapDrawsItsContoursWithTheLineThicknessAndItsReferencePoints() throws Exception {
        final unnamed.ArItem[] area = new unnamed.ArItem[1];
        final int[] stored = new int[1];
        // Captures the created area and counts the stored readings, so the test knows when all
        // five are saved.
        dm.addListener(new DataManager.DataCallback() {
            @Override
            public void onAreaCreated(int status, unnamed.ArItem created, unnamed.AreaStyle style, String tag) {
                area[0] = created;
            }

            @Override
            public void onMeasPointStored(int status, unnamed.Reading reading, unnamed.AreaMeasPointLink link, String tag) {
                stored[0]++;
            }
        });
        // Creates the area with -1 as its parent id, so it does not belong to the test survey.
        dm.requestAreaCreate("T.Area", -1L, "Field", "", null, 1, 10, -1, -1, -1);
        await(() -> area[0] != null);
        // a 40 m by 30 m rectangle rising 4 m to the east, and its middle
        double[][] readings = {{0, 0, 100}, {40, 0, 104}, {40, 30, 104}, {0, 30, 100}, {20, 15, 102}};
        for (double[] r : readings) {
            // Metres are turned into degrees with 111132 m per degree of latitude and 78846 m per
            // degree of longitude near 45 degrees north. The east edge at 40 m is 40 / 78846,
            // about 0.000507 degree, east of 9.0. The height is set 50 m below the altitude.
            dm.addMeasPoint("T.Reading", area[0], 45.0 + r[1] / 111132.0, 9.0 + r[0] / 78846.0, r[2], r[2] - 50, 1.0, 1.0, 0.0, 0.0, 1000L);
        }
        // All five readings must be stored before the area is calculated.
        await(() -> stored[0] == readings.length);
        AppHarness.tap(main, R.id.nav_areas);
        // The area is calculated before it is projected onto the map, and the calculation dialog
        // is shown and closed on the way.
        AppHarness.cardMenu(main, R.id.RV_areas, 0, R.id.area_action_calculate);
        AppHarness.shownAndClosed(AppHarness.screen(main), "CalculateAreaFragment");
        AppHarness.cardMenu(main, R.id.RV_areas, 0, R.id.area_action_project);
        await(() -> AppHarness.screen(main) instanceof SurveyMapFragment);
        SurveyMapFragment map = (SurveyMapFragment) AppHarness.screen(main);
        // A finished drawing task with at least one polyline means the contours are on the map.
        await(() -> map.googleMap != null && map.backgroundTask != null
                && map.backgroundTask.getStatus() == android.os.AsyncTask.Status.FINISHED && !labels(map, Polyline.class).isEmpty());

        float thickness = main.getResources().getDimensionPixelSize(R.dimen.maplinethickness);
        assertTrue(thickness > 0);
        // Every contour is drawn with exactly the line thickness dimension in pixels.
        for (Polyline contour : labels(map, Polyline.class)) assertEquals(thickness, contour.getWidth(), 0f);
        // the south-west reading's reference point: altitude 100 m, height 50 m; on WGS 84 / UTM, Z is the altitude
        tap(map, new LatLng(45.0, 9.0));
        assertEquals("100.00m", ((TextView) map.getView().findViewById(R.id.TVl3t)).getText().toString());
        assertEquals("100.00m", ((TextView) map.getView().findViewById(R.id.TVl6t)).getText().toString());
        assertEquals("50.00m", ((TextView) map.getView().findViewById(R.id.TVl7t)).getText().toString());
    }

    @Test
    public void aSecondOuterRingOfAnAreaIsItsOwnPolygonTakenAndEditedOnTheMap() throws Exception {
        // Parcels as the shape editor stores them: Lot A (outer ring: container 0), its Pond (hole: container 1), Lot B (outer ring: 0)
        dm.requestEntityCreate("T.Parcels", survey, 4, "Parcels", "", 2, 0xFF00A000, 0xFF00A000, 0x4000A000);
        Entity parcels = (Entity) replies.reply("T.Parcels");
        String[] names = {"Lot A", "Pond", "Lot B"};
        double[][] boxes = {{44.996, 44.998, 9.004, 9.007}, {44.9965, 44.997, 9.005, 9.0058}, {44.996, 44.998, 9.008, 9.010}};
        for (int r = 0; r < 3; r++) {
            // The last argument is 1 only for Pond, the hole; Lot A and Lot B get 0 as outer
            // rings.
            dm.requestCreateShape("T.Lot" + r, parcels, 4, names[r], "", -1, r == 1 ? 1 : 0);
            Shape shape = (Shape) replies.reply("T.Lot" + r);
            double[] b = boxes[r];
            // The corners go south-west, north-west, north-east, south-east, so a parcel's first
            // point is its west edge.
            double[][] corners = {{b[0], b[2]}, {b[1], b[2]}, {b[1], b[3]}, {b[0], b[3]}};
            for (int i = 0; i < 4; i++) {
                dm.requestPointCreate("T.V" + r + i, shape, names[r] + i, corners[i][0], corners[i][1], 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
                replies.reply("T.V" + r + i);
            }
        }
        SurveyMapFragment map = openMap();
        // besides the field, two polygons: Lot A with the pond as its one hole, and Lot B
        await(() -> drawn(map) && labels(map, Polygon.class).size() == 3);
        for (Polygon p : labels(map, Polygon.class)) {
            double west = p.getPoints().get(0).longitude;
            // The first point's longitude tells the polygons apart: 9.0 is the field's R1, 9.004
            // is Lot A with one hole, 9.008 is Lot B with none.
            if (west != 9.0) assertEquals(west == 9.004 ? 1 : 0, p.getHoles().size());
        }
        // my figures, on the UTM grid: a box's area on the WGS 84 ellipsoid (M N cos(lat) dlat dlon) times 0.9996^2, the scale this near 9 E
        java.util.function.ToDoubleFunction<double[]> area = b -> {
            // The lambda multiplies the meridian radius a(1 - e2) / w^1.5, the normal radius a /
            // sqrt(w), cos(lat) = sqrt(1 - s^2) and both spans in radians, then scales by 0.9996
            // squared. Lot A's 0.002 by 0.003 degree box comes to roughly 52,500 m², and the pond
            // to about 3,500 m².
            double a = 6378137, e2 = 0.00669437999014, s = Math.sin(Math.toRadians((b[0] + b[1]) / 2)), w = 1 - e2 * s * s;
            return a * (1 - e2) / Math.pow(w, 1.5) * a / Math.sqrt(w) * Math.sqrt(1 - s * s)
                    * Math.toRadians(b[1] - b[0]) * Math.toRadians(b[3] - b[2]) * 0.9996 * 0.9996;
        };
        View screen = map.getView();
        // (44.9975, 9.0045) lies inside Lot A but west of the pond, which starts at longitude
        // 9.005.
        tap(map, new LatLng(44.9975, 9.0045));
        assertEquals("Lot A", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // Lot A shows 1 here and Lot B 0, the same as their hole counts on the map.
        assertEquals("1", ((TextView) screen.findViewById(R.id.TVl2t)).getText().toString());
        // Lot A's area is the outer box less the pond, read from a label of the form "<number>m²"
        // and allowed 1 m² of difference.
        assertEquals(area.applyAsDouble(boxes[0]) - area.applyAsDouble(boxes[1]),
                Double.parseDouble(((TextView) screen.findViewById(R.id.TVl4t)).getText().toString().replace("m²", "")), 1.0);
        // (44.997, 9.009) lies in the middle of Lot B.
        tap(map, new LatLng(44.997, 9.009));
        assertEquals("Lot B", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("0", ((TextView) screen.findViewById(R.id.TVl2t)).getText().toString());
        assertEquals(area.applyAsDouble(boxes[2]),
                Double.parseDouble(((TextView) screen.findViewById(R.id.TVl4t)).getText().toString().replace("m²", "")), 1.0);
        // the bar's edit opens the editor on Lot B, an outer ring
        click(map, R.id.map_bb_edit_object);
        AlertDialog editor = dialog(map, "EditShapeFragment");
        assertEquals("Lot B", ((EditText) editor.findViewById(R.id.shape_edit_ETLabel)).getText().toString());
        // Lot B was stored with 0 as its last argument, and the editor shows it as an outer ring.
        assertEquals("Outer ring", ((android.widget.Spinner) editor.findViewById(R.id.shape_edit_SPSubtype)).getSelectedItem());
    }

    @Test
    public void aTapOnTheEmptyMapDropsTheSelectedPoint() throws Exception {
        SurveyMapFragment map = openMap();
        // Tapping W1 selects it and brings up the point buttons.
        tap(map, new LatLng(45.0005, 9.002));
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_bb_edit_object).getVisibility());
        // beside the fence and below the well and its info window: nothing there
        tap(map, new LatLng(45.0003, 9.0012));
        // The bar falls back to the empty selection: add-on-map shows, while edit and remove hide.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_bb_add_on_map).getVisibility());
        assertEquals(View.GONE, map.getView().findViewById(R.id.map_bb_edit_object).getVisibility());
        assertEquals(View.GONE, map.getView().findViewById(R.id.map_bb_remove_object).getVisibility());
    }

    @Test
    public void labelsSwitchedOnOffAndOnQuicklyLeaveEachStoredPointAndShapeOnceOnTheMap() throws Exception {
        SurveyMapFragment map = openMap();
        CheckBox box = map.getView().findViewById(R.id.mapview_contents_labels);
        // each switch comes while the drawing the last one started still waits for the busy screen
        for (int i = 0; i < 3; i++) {
            // Three clicks in all, so the box ends opposite to its starting state; the assertion
            // after the loop shows that it started unchecked.
            box.performClick();
            // The real sleep lets each drawing start in the background before the next click.
            Thread.sleep(300);
        }
        assertTrue(box.isChecked());
        await(() -> drawn(map) && labels(map, Polygon.class).size() == 1);
        // A further second of idling lets any late drawing add its markers, which the exact counts
        // below would catch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> stored = new ArrayList<>();
        // Point markers are titled "Point: " and the label, so these strings can be compared with
        // the marker titles.
        for (Shape shape : new Shape[]{line, ring, wellShape}) {
            for (Object p : DbQueries.loadPointsOfShape(dm.database, shape.getId())) stored.add("Point: " + ((ShapePoint) p).getPoint().getLabel());
        }
        List<String> points = new ArrayList<>();
        int labelMarkers = 0;
        for (Marker marker : labels(map, Marker.class)) {
            // A snippet starting "0," marks a point marker, and a marker with no snippet is a
            // label. Each stored point must have exactly one of each.
            if (marker.getSnippet() != null && marker.getSnippet().startsWith("0,")) points.add(marker.getTitle());
            else if (marker.getSnippet() == null) labelMarkers++;
        }
        java.util.Collections.sort(stored);
        java.util.Collections.sort(points);
        assertEquals(stored, points);
        assertEquals(stored.size(), labelMarkers);
        assertEquals(1, labels(map, Polyline.class).size());
        assertEquals(1, labels(map, Polygon.class).size());
    }

    @Test
    public void addOnMapTappedWhileTheEditedSurveyIsRedrawnTakesAPointAtTheCross() throws Exception {
        SurveyMapFragment map = openMap();
        tap(map, new LatLng(45.0005, 9.002));
        click(map, R.id.map_bb_edit_object);
        AlertDialog editor = dialog(map, "EditPointFragment");
        ((EditText) editor.findViewById(R.id.point_edit_ETlabel)).setText("Well head");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Add-on-map is tapped the moment the bar offers it again, before the edited survey is drawn
        View addOnMap = map.getView().findViewById(R.id.map_bb_add_on_map);
        // Steps the main looper one task at a time and stops the moment add-on-map shows, so the
        // click comes before the redraw started by the save has finished. The wait gives up after
        // 1000 rounds of 5 ms.
        for (int i = 0; i < 1000 && addOnMap.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(5);
            while (addOnMap.getVisibility() != View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        click(map, R.id.map_bb_add_on_map);
        // The edited survey is drawn in the end, even though add-on-map was pressed during the
        // redraw.
        await(() -> drawn(map) && labels(map, Marker.class).stream().anyMatch(m -> "Point: Well head".equals(m.getTitle())));

        // The cross from add-on-map survives the redraw, so addAtCross can use it.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.CV_Cross).getVisibility());
        addAtCross(map, new LatLng(45.0025, 9.002), "Fence line", "P3");
        await(() -> stored(line, "P3") != null);
        assertEquals(45.0025, stored(line, "P3").getLatitude(), 5e-5);
    }

    @Test
    public void theMapMeasuringAPointLetsGoOfTheSensorWhileTheAppIsPaused() throws Exception {
        // a device with a rotation sensor
        android.hardware.SensorManager sensors = MyApplication.sensorTracker.sensorManager;
        // Without a rotation sensor on the device there would be nothing for the tracker to listen
        // to.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ROTATION_VECTOR));
        // The tracker is built on the same sensor manager the shadow checks below inspect.
        MyApplication.setSensorHelper(new unnamed.OrientationSensorTracker(sensors, main.getWindowManager()));
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SurveyMapFragment map = openMap();
        // measuring a point takes the sensor, with rotation off
        click(map, R.id.map_bb_satellite);
        choose(dialog(map, "ChooseParentDialogFragment"), "Fence line");
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Starting to measure into the fence line registers the app's sensor tracker with the
        // sensor manager.
        assertTrue(shadowOf(sensors).hasListener(MyApplication.sensorTracker));
        // another app comes in front, then the user comes back
        AppHarness.running.pause();
        // Pausing the activity unregisters the tracker.
        assertFalse(shadowOf(sensors).hasListener(MyApplication.sensorTracker));
        // Resuming it registers the tracker again, with the measurement still running.
        AppHarness.running.resume().postResume();
        assertTrue(shadowOf(sensors).hasListener(MyApplication.sensorTracker));
    }

    @Test
    public void aMapScreenshotTakenInTheAreaEditorBecomesTheAreasPhoto() throws Exception {
        // Unlike the area-map test, this area belongs to the test survey, so the map's area editor
        // can select it.
        dm.requestAreaCreate("T.Area", survey.getId(), "Pasture", "", null, 1, 10, -1, -1, -1);
        SurveyMapFragment map = openMap();
        click(map, R.id.map_bb_edit);
        // Item 4 of the edit menu opens the selection of an area to edit.
        item(map.getView().findViewById(R.id.mapview_FWM_edit), 4).performClick();
        choose(dialog(map, "SelectObjectFragment"), "Pasture");
        AlertDialog editor = dialog(map, "EditAreaFragment");
        editor.findViewById(R.id.area_edit_FAB_photo).performClick();
        // The map screenshot option of the photo menu takes the picture from the map itself.
        AppHarness.popupItem(R.id.fab_photo_action_map_screenshoot);
        shadowOf(Looper.getMainLooper()).idle();
        // the photo shown is a square cut from the middle of the map
        View shot = ((android.view.ViewGroup) map.getView().findViewById(R.id.FL_container)).getChildAt(0);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) editor.findViewById(R.id.area_edit_IV_picture)).getDrawable()).getBitmap();
        // The photo is a square whose side is the smaller side of the map view less 2, and never
        // over 512. A map view 480 by 800 pixels would give 478.
        assertEquals(Math.min(512, Math.min(shot.getWidth(), shot.getHeight()) - 2), shown.getWidth());
    }
}
