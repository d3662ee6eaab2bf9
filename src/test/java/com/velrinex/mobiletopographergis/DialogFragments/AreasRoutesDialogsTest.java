package com.velrinex.mobiletopographergis.DialogFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.NavigationFragments.RouteReadingsFragment;
import com.velrinex.mobiletopographergis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AreaStyle;
import unnamed.ArItem;
import unnamed.DataManager;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.Feature;
import unnamed.Leg;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.Route;
import unnamed.RouteCalculator;
import unnamed.RouteDetails;
import unnamed.RouteLeg;
import unnamed.RouteLegLink;
import unnamed.SurveyPlan;

/**
 * The area and route dialogs shown on a screen's child fragment manager, answering that screen
 * through their listener interfaces, with the rows they write read back from the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AreasRoutesDialogsTest {

    /** Stands for the Areas, Routes and route readings screens. */
    public static class Host extends Fragment implements CreateAreaFragment.ResultListener,
            CreateRouteFragment.CreateRouteListener, AddLegFragment.LegAddedListener, GetPointFragment.PointListener,
            CalculateAreaFragment.CalculateAreaListener, CalculateRouteFragment.RouteCalculationListener {
        Integer result;
        Object record;
        Integer calculated;

        @Override
        public void onCalculationFinished(int result, ArItem area, String contentDescriptor) {
            calculated = result;
        }

        @Override
        public void onCalculationFinished(int result, Route route, String contentDescriptor) {
            calculated = result;
        }

        @Override
        public void onPointSelected(int resultCode, double phi, double lambda, String contentDescriptor) {
            result = resultCode;
            record = new double[]{phi, lambda};
        }

        @Override
        public void onAreaCreated(int resultCode, ArItem area, String contentDescriptor) {
            result = resultCode;
            record = area;
        }

        @Override
        public void onDialogResult(int resultCode, Route route, String contentDescriptor) {
            result = resultCode;
            record = route;
        }

        @Override
        public void onLegAdded(int resultCode, Leg leg, RouteLegLink link, String contentDescriptor) {
            result = resultCode;
            record = leg;
        }

        @Override
        public void onAddLegChoice(RouteLegLink link, String contentDescriptor) {
        }
    }

    /** Keeps the route details and the area the data manager loads. */
    private RouteDetails details;
    private ArItem created;
    private SurveyPlan loaded;
    private final DataManager.DataCallback replies = new DataManager.DataCallback() {
        @Override
        public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
            created = area;
        }

        @Override
        public void onAreaDetailsLoaded(SurveyPlan plan, String tag) {
            loaded = plan;
        }

        @Override
        public void onRouteDetailsLoaded(int status, Feature route, RouteDetails loaded, String tag) {
            details = loaded;
        }
    };

    private DataManager dm;
    private Host host;

    @Before
    public void open() throws Exception {
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.openDatabase();
        dm.addListener(replies);
        MyApplication.setTopographer(dm);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    @After
    public void close() {
        MyApplication.setTopographer(null);
        dm.closeDatabase();
        AppHarness.unpaid();
    }

    private AlertDialog show(DialogFragment dialog) {
        dialog.show(host.getChildFragmentManager(), "dialog");
        host.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /** Types the label and presses OK; returns what the dialog answered the screen with. */
    private Object create(DialogFragment dialog, int labelId, String label) throws InterruptedException {
        AlertDialog shown = show(dialog);
        ((EditText) shown.findViewById(labelId)).setText(label);
        host.result = null;
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> host.result != null);
        assertEquals(0, (int) host.result);
        assertNotNull(host.record);
        return host.record;
    }

    @Test
    public void createAreaStoresTheAreaAndAnswersTheScreen() throws Exception {
        ArItem area = (ArItem) create(CreateAreaFragment.newInstance("AreasFragment.CreateArea"),
                R.id.area_create_ETLabel, "Field");
        assertTrue(area.getId() > 0);
        assertEquals("Field", area.getLabel());
    }

    @Test
    public void driveMeTargetIsTheTypedPoint() throws Exception {
        double[] target = (double[]) create(GetPointFragment.newInstance(45.5, 9.25, false, "Target",
                "DriveMeFragment.GetPoint"), R.id.get_point_ETlat, "46.25");
        assertEquals(46.25, target[0], 1e-9);
        assertEquals(9.25, target[1], 1e-9);
    }

    @Test
    public void routeWithALegOfReadingsGivesTheLegStatistics() throws Exception {
        Route route = (Route) create(CreateRouteFragment.newInstance("RoutesFragment.CreateRoute"),
                R.id.route_create_ETLabel, "Walk");
        Leg leg = (Leg) create(AddLegFragment.newInstance(route, 0, false, "RouteReadingsFragment.AddLegFragment.ViaSatellite"),
                R.id.leg_add_ETLabel, "North");

        // the readings the GNSS collector returns: 111 m north in 20 s, then 111 m in 40 s
        ArrayList<Reading> readings = new ArrayList<>();
        readings.add(new Reading(-1, 45.000, 10.0, 100, 148, 2, 3, 1, 1, 0));
        readings.add(new Reading(-1, 45.001, 10.0, 110, 158, 2, 3, 1, 1, 20000));
        readings.add(new Reading(-1, 45.002, 10.0, 106, 154, 2, 3, 1, 1, 60000));
        RouteLeg collected = new RouteLeg();
        collected.setMeasPoints(readings);
        dm.queueAddLmeaspointsList("RouteReadingsFragment.CollectReadings", leg, collected);
        dm.requestSurveyLegs("LegInfoDataFragment.RequestData", route.getId(), true, true, true);
        await(() -> details != null && details.getMeaspointCount() == 3);

        RouteCalculator calculator = new RouteCalculator(details);
        assertEquals(1, details.getLegCount());
        assertEquals("000:01:00", calculator.formatLegDuration(0));
        assertEquals(222.4, calculator.legs.get(0).length, 0.5);
        assertEquals(222.4, calculator.legs.get(0).distance, 0.5);
        assertEquals(100.0, calculator.legs.get(0).heightMin, 0.0);
        assertEquals(110.0, calculator.legs.get(0).heightMax, 0.0);
        assertEquals(6.0, calculator.legs.get(0).heightEnd - calculator.legs.get(0).heightStart, 1e-9);
        assertEquals(111.2 / 20, calculator.legs.get(0).velocityMax, 0.1);
    }

    private SurveyPlan load(long areaId) throws InterruptedException {
        loaded = null;
        dm.requestSurveyFeatures("T.Load", areaId, true, true, true, true, true);
        await(() -> loaded != null);
        return loaded;
    }

    @Test
    public void calculatedAreaStoresReferencePointsFacesAndContours() throws Exception {
        dm.requestPhotoAdd("AreasFragment.CreateArea", -1L, "Hill", "", null, 1, 10, -1, -1, -1);
        await(() -> created != null);
        // four corners 11 m apart and a higher middle read twice 0.2 m apart (104 and 106, merged
        // into one point): heights 100 to 105, contours every metre
        double[][] readings = {{45.0, 9.0, 100}, {45.0001, 9.0, 101}, {45.0, 9.00014, 102}, {45.0001, 9.00014, 101},
                {45.00005, 9.00007, 104}, {45.000052, 9.00007, 106}};
        for (double[] r : readings) {
            dm.addMeasPoint("T.Reading", created, r[0], r[1], r[2], r[2], 1.0, 2.0, 1.0, 1.0, 0L);
        }
        await(() -> {
            try {
                return load(created.getId()).getMeasPointCount() == 6;
            } catch (InterruptedException e) {
                return false;
            }
        });

        CalculateAreaFragment.newInstance(loaded, 1, "AreasFragment.calculateArea").show(host.getChildFragmentManager(), "calculate");
        await(() -> host.calculated != null);
        assertEquals(0, (int) host.calculated);

        SurveyPlan area = load(created.getId());
        assertEquals(5, area.getRefPointCount());
        assertEquals(4, area.getFaceCount());
        assertTrue(area.getContourCount() > 0);
        // the merged point: mean altitude, vertical accuracies 2 and 2 combined into sqrt(2)
        ReferencePoint merged = area.getRefPoints().stream().filter(p -> p.getAltitude() > 104.5).findFirst().get();
        assertEquals(105.0, merged.getAltitude(), 1e-9);
        assertEquals(Math.sqrt(2), merged.getVerticalAccuracy(), 1e-9);
    }

    @Test
    public void calculatedRouteMergesReadingsCloserThanOneMetreAndAHalf() throws Exception {
        Route route = (Route) create(CreateRouteFragment.newInstance("RoutesFragment.CreateRoute"),
                R.id.route_create_ETLabel, "Walk");
        Leg leg = (Leg) create(AddLegFragment.newInstance(route, 0, false, "RouteReadingsFragment.AddLegFragment.ViaSatellite"),
                R.id.leg_add_ETLabel, "North");
        // two readings 0.55 m apart with horizontal and vertical accuracies 3 and 4, then one 111 m on
        ArrayList<Reading> readings = new ArrayList<>();
        readings.add(new Reading(-1, 45.0, 10.0, 100, 148, 3, 3, 1, 1, 0));
        readings.add(new Reading(-1, 45.000005, 10.0, 100, 148, 4, 4, 1, 1, 1000));
        readings.add(new Reading(-1, 45.001, 10.0, 100, 148, 2, 3, 1, 1, 20000));
        RouteLeg collected = new RouteLeg();
        collected.setMeasPoints(readings);
        dm.queueAddLmeaspointsList("RouteReadingsFragment.CollectReadings", leg, collected);
        dm.requestSurveyLegs("RoutesFragment.calculateRoute", route.getId(), true, true, true);
        await(() -> details != null && details.getMeaspointCount() == 3);

        CalculateRouteFragment.newInstance(details, 1, "RoutesFragment.calculateRoute").show(host.getChildFragmentManager(), "calculate");
        await(() -> host.calculated != null);
        assertEquals(0, (int) host.calculated);

        details = null;
        dm.requestSurveyLegs("RoutesFragment.requestData", route.getId(), true, true, true);
        await(() -> details != null);
        assertEquals(2, details.getRefpointCount());
        assertEquals(2.4, details.getRefpoints().get(0).getHorizontalAccuracy(), 1e-9);
        assertEquals(2.4, details.getRefpoints().get(0).getVerticalAccuracy(), 1e-9);
    }

    // ---- the Routes screen of the app as it starts ----

    /** The dialog the screen shows under this tag. */
    private static AlertDialog dialog(Fragment screen, String tag) throws InterruptedException {
        await(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        screen.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The system document picker's answer. */
    private static void answer(MainActivity main, Uri uri) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WGS84 radii of curvature: meridian (true) or prime vertical (false), in metres. */
    private static double metres(double latitude, boolean meridian) {
        double a = 6378137.0, e2 = 0.00669437999014, s = Math.sin(Math.toRadians(latitude));
        double w = Math.sqrt(1 - e2 * s * s);
        return meridian ? a * (1 - e2) / (w * w * w) : a / w;
    }

    /** The plane distance of a short line, with the radii at its middle latitude. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double mid = (lat1 + lat2) / 2;
        double north = metres(mid, true) * Math.toRadians(lat2 - lat1);
        double east = metres(mid, false) * Math.cos(Math.toRadians(mid)) * Math.toRadians(lon2 - lon1);
        return Math.hypot(north, east);
    }

    /*
     * The walk: R1 at 45N 9E, altitude 104, at 01:02:03 (3,723,000 ms); R2 0.0000036 degrees (0.40 m)
     * north, altitude 100, 1 s later; R3 at 45.001N 9.001E, altitude 110, 60 s after R1. Calculate
     * merges R1 and R2 (closer than 1.5 m) into one point at R1's altitude: points at 104 and 110.
     */
    private static final double R12 = distance(45.0, 9.0, 45.0000036, 9.0), R23 = distance(45.0000036, 9.0, 45.001, 9.001);

    /** The app started, the walk loaded into a new route from a .pts list, the route calculated. */
    private static Fragment calculatedWalk(MainActivity main) throws Exception {
        AppHarness.tap(main, R.id.nav_route);
        Fragment routes = AppHarness.screen(main);
        routes.getView().findViewById(R.id.FAB_addRoute).performClick();
        AlertDialog create = dialog(routes, "CreateRouteFragment");
        ((EditText) create.findViewById(R.id.route_create_ETLabel)).setText("Walk");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = routes.getView().findViewById(R.id.RV_routes);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.CV_card).performLongClick();
        await(() -> AppHarness.screen(main) instanceof RouteReadingsFragment
                && ((RouteReadingsFragment) AppHarness.screen(main)).route != null);
        RouteReadingsFragment readings = (RouteReadingsFragment) AppHarness.screen(main);
        readings.getView().findViewById(R.id.routereadings_bb_load).performClick();
        File pts = new File(main.getCacheDir(), "walk.pts");
        Files.write(pts.toPath(), ("1,1,North,walk\n2,1,45.0,9.0,104.0,152.0,2.0,2.0,1.0,1.0,3723000\n"
                + "2,2,45.0000036,9.0,100.0,148.0,2.0,2.0,1.0,1.0,3724000\n"
                + "2,3,45.001,9.001,110.0,158.0,2.0,2.0,1.0,1.0,3783000\n").getBytes());
        answer(main, Uri.fromFile(pts));
        await(() -> readings.route.getMeaspointCount() == 3);

        AppHarness.tap(main, R.id.nav_route);
        Fragment calculated = AppHarness.screen(main);
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_calculate);
        AppHarness.waitFor(() -> calculated.getChildFragmentManager().findFragmentByTag("CalculateRouteFragment") == null);
        return calculated;
    }

    /** The numbers in a text, in order. */
    private static List<Double> numbers(TextView view) {
        List<Double> found = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+\\.\\d+").matcher(view.getText());
        while (m.find()) found.add(Double.parseDouble(m.group()));
        return found;
    }

    @Test
    public void theRouteCardShowsTheCalculatedWalk() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        Fragment routes = calculatedWalk(main);
        RecyclerView list = routes.getView().findViewById(R.id.RV_routes);
        String m = main.getString(R.string.monm), points = "104.00" + m + "-110.00" + m;
        // the list shows the route again once its points are stored
        await(() -> ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TV_height))
                .getText().toString().endsWith("(" + points + ")"));
        View card = list.findViewHolderForAdapterPosition(0).itemView;

        java.time.LocalTime start = java.time.Instant.ofEpochMilli(3723000L).atZone(java.time.ZoneId.systemDefault()).toLocalTime();
        assertEquals(String.format("%03d:%02d:%02d", start.getHour(), start.getMinute(), start.getSecond()),
                ((TextView) card.findViewById(R.id.TV_time)).getText().toString());
        assertEquals("000:01:00", ((TextView) card.findViewById(R.id.TV_duration)).getText().toString());
        // R1 to R3 in a straight line, and its azimuth at R1: the mid-line azimuth less half the
        // meridians' convergence dλ·sin φ
        assertEquals(distance(45.0, 9.0, 45.001, 9.001), numbers(card.findViewById(R.id.TV_distance)).get(0), 0.01);
        double north = metres(45.0005, true) * Math.toRadians(0.001);
        double east = metres(45.0005, false) * Math.cos(Math.toRadians(45.0005)) * Math.toRadians(0.001);
        double azimuth = Math.toDegrees(Math.atan2(east, north)) - 0.001 * Math.sin(Math.toRadians(45.0005)) / 2;
        assertEquals(azimuth, numbers(card.findViewById(R.id.TV_azimuth)).get(0), 1e-4);
        // the readings from 100 to 110 m, the points from 104 to 110 m
        assertEquals("100.00" + m + "-110.00" + m + " \n(" + points + ")", ((TextView) card.findViewById(R.id.TV_height)).getText().toString());
        // km/h: average over the 60 s, slowest R1-R2 (1 s), fastest R2-R3 (59 s)
        List<Double> speeds = numbers(card.findViewById(R.id.TV_velocity));
        assertEquals((R12 + R23) / 60 * 3.6, speeds.get(0), 0.006);
        assertEquals(R12 * 3.6, speeds.get(1), 0.006);
        assertEquals(R23 / 59 * 3.6, speeds.get(2), 0.006);
    }

    @Test
    public void theRouteShapefileHoldsSpeedsInKilometresPerHour() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        Fragment routes = calculatedWalk(main);
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_export);
        AlertDialog type = dialog(routes, "ExportContentsFragment");
        ((RadioButton) type.findViewById(R.id.get_filename_RBshp)).setChecked(true);
        type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File zip = new File(main.getCacheDir(), "walk.zip");
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        answer(main, FileProvider.getUriForFile(main, "com.velrinex.mobiletopographergis.fileprovider", zip));

        DbfReader[] dbf = new DbfReader[1];
        await(() -> (dbf[0] = layer(zip, "/l.dbf")) != null);
        List<String> names = new ArrayList<>();
        for (DbfField field : dbf[0].getFields()) names.add(field.getName());
        List<Object> route = dbf[0].getRecords().get(0);
        assertEquals(R12 * 3.6, ((Number) route.get(names.indexOf("VELOCI_MIN"))).doubleValue(), 0.001);
        assertEquals(R23 / 59 * 3.6, ((Number) route.get(names.indexOf("VELOCI_MAX"))).doubleValue(), 0.001);
        assertEquals((R12 + R23) / 60 * 3.6, ((Number) route.get(names.indexOf("VELOCI_AVE"))).doubleValue(), 0.001);
    }

    /** The table of the layer in the exported zip, once the zip is whole. */
    private static DbfReader layer(File zip, String suffix) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().endsWith(suffix)) {
                    DbfReader reader = new DbfReader(new ByteArrayInputStream(in.readAllBytes()));
                    reader.read();
                    return reader;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
