package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DataManager;
import unnamed.DbQueries;
import unnamed.Entity;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.SurveyUnit;

/** The survey map, hosted in MainActivity: it draws a survey and adds a point at the cross. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyMapFragmentTest {

    /** Keeps the object of each reply by request tag. */
    static class Replies implements DataManager.DataCallback {
        final Map<String, Object> got = new HashMap<>();
        @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { got.put(tag, survey); }
        @Override public void onEntityCreated(int status, Entity entity, unnamed.Attribute link, String tag) { got.put(tag, entity); }
        @Override public void onShapeCreated(int status, Shape shape, unnamed.PlacedEntity link, String tag) { got.put(tag, shape); }
        @Override public void onPointCreated(int status, Point2 point, unnamed.ShapePointLink link, String tag) { got.put(tag, point); }
    }

    private final Replies replies = new Replies();
    private DataManager dm;
    private SurveyUnit survey;
    private Entity fence;
    private Shape line;

    @Before
    public void open() throws Exception {
        // At start the app makes its folders and copies assets/gridfiles to filesDir; the
        // conversions read the geoid there and a new point's photo goes through cache.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, "cache").mkdirs();
        new File(files, "pointphotos").mkdirs();
        File grid = new File(files, "gridfiles/WW15MGH1.DAC");
        grid.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/gridfiles/WW15MGH1.DAC").toPath(), grid.toPath(), StandardCopyOption.REPLACE_EXISTING);
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.addListener(replies);
        dm.openDatabase();
        MyApplication.setTopographer(dm);
        dm.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        survey = (SurveyUnit) reply("T.Survey");
        dm.requestLinkCreate("T.Entity", survey, 3, "Fence", "", -1, -1, -1, -1);
        fence = (Entity) reply("T.Entity");
        dm.requestCreateShape("T.Shape", fence, 3, "Fence line", "", -1, -1);
        line = (Shape) reply("T.Shape");
        dm.createShapeAt("T.P1", line, "P1", 45.0, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        reply("T.P1");
        dm.createShapeAt("T.P2", line, "P2", 45.001, 9.001, 121.0, 71.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        reply("T.P2");
    }

    @After
    public void close() {
        MyApplication.setTopographer(null);
        dm.closeDatabase();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Object reply(String tag) throws InterruptedException {
        await(() -> replies.got.get(tag) != null);
        return replies.got.get(tag);
    }

    private SurveyMapFragment openMap() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurveyMapFragment map = SurveyMapFragment.newInstance(survey.getId(), -1, -1);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        await(() -> map.googleMap != null && map.surveyData != null && !labels(map, Marker.class).isEmpty());
        return map;
    }

    /** The markers, or the lines, the stand-in map holds. */
    private static <T> List<T> labels(SurveyMapFragment map, Class<T> type) {
        return new ArrayList<>(ReflectionHelpers.<List<T>>getField(map.googleMap,
                type == Marker.class ? "markers" : "polylines"));
    }

    private static AlertDialog dialog(SurveyMapFragment map, String tag) throws InterruptedException {
        await(() -> map.getChildFragmentManager().findFragmentByTag(tag) != null);
        map.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) map.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void aSurveyIsDrawnWithItsPointsAndLines() throws Exception {
        SurveyMapFragment map = openMap();

        List<Polyline> lines = labels(map, Polyline.class);
        assertEquals(1, lines.size());
        assertEquals(2, lines.get(0).getPoints().size());
        assertEquals(45.001, lines.get(0).getPoints().get(1).latitude, 1e-9);
        List<String> points = new ArrayList<>();
        for (Marker marker : labels(map, Marker.class)) {
            if (marker.getSnippet() != null && marker.getSnippet().startsWith("0,")) points.add(marker.getTitle());
        }
        assertEquals(2, points.size());
    }

    @Test
    public void aPointIsAddedAtTheCross() throws Exception {
        SurveyMapFragment map = openMap();
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.002, 9.002), 18f));
        shadowOf(Looper.getMainLooper()).idle();

        // The parent dialog answers with the fence line; the position dialog and the point editor follow.
        map.onResult(0, survey, line, survey, fence, line, 3, SurveyMapFragment.classPrefix + ".addNewPointOnMapRequest");
        dialog(map, "ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog editor = dialog(map, "EditPointFragment");
        ((EditText) editor.findViewById(R.id.point_edit_ETlabel)).setText("P3");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> DbQueries.loadPointsOfShape(dm.database, line.getId()).size() == 3);
        Point2 added = null;
        for (Object p : DbQueries.loadPointsOfShape(dm.database, line.getId())) {
            if ("P3".equals(((ShapePoint) p).getPoint().getLabel())) added = ((ShapePoint) p).getPoint();
        }
        assertEquals(45.002, added.getLatitude(), 1e-6);
        assertEquals(9.002, added.getLongitude(), 1e-6);
        // The map reloads the survey and draws the line through the new point.
        await(() -> labels(map, Polyline.class).size() == 1 && labels(map, Polyline.class).get(0).getPoints().size() == 3);
    }
}
