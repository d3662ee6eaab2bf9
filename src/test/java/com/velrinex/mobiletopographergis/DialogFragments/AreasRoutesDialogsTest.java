/*
 * Runs the area, route, leg, point and calculation dialogs against a real DataManager database. A
 * Host fragment implements their listener interfaces. Each dialog is shown on Host's child
 * fragment manager, filled in and confirmed. Host's methods record the result code and the object,
 * while the replies callback keeps what the data manager creates or loads. A fresh data manager is
 * opened before each test and set through MyApplication.setTopographer, then cleared and closed
 * after, and every wait goes through AppHarness.await, which fails if a reply never comes.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.AreaStyle;
import unnamed.ArItem;
import unnamed.DataManager;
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
        /**
         * result and record are written by the point, area, route and leg answers, and create
         * clears result before each OK.
         */
        Integer result;
        Object record;
        /**
         * Both calculation callbacks, for areas and routes, write calculated, and nothing resets
         * it, so each test calculates once.
         */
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
            // The point answer is kept as a two-element array, latitude first, so create can
            // return it like any other record.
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
    /**
     * These replies overwrite their field whatever the tag, so a test that waits on a fresh value
     * clears the field before its request, as load and the route calculation test do.
     */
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
        // The listener is added before any request, so no reply is missed.
        dm.addListener(replies);
        // Setting this data manager makes the dialogs' writes land in the database the test reads
        // back.
        MyApplication.setTopographer(dm);
        // A plain AppCompatActivity is enough to host the fragment; commitNow attaches Host at
        // once, so its child fragment manager is ready for the first show.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    @After
    public void close() {
        // The application's data manager is cleared before the database closes, so nothing keeps
        // pointing at a closed one.
        MyApplication.setTopographer(null);
        dm.closeDatabase();
    }

    private AlertDialog show(DialogFragment dialog) {
        dialog.show(host.getChildFragmentManager(), "dialog");
        // executePendingTransactions creates the dialog now, and idling the looper lets it show,
        // so getDialog returns the AlertDialog to fill in.
        host.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /** Types the label and presses OK; returns what the dialog answered the screen with. */
    private Object create(DialogFragment dialog, int labelId, String label) throws InterruptedException {
        AlertDialog shown = show(dialog);
        ((EditText) shown.findViewById(labelId)).setText(label);
        // Cleared so the wait below sees this dialog's answer, not an earlier one's.
        host.result = null;
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> host.result != null);
        // 0 is the code every test here expects for a stored answer; record is only checked for
        // being set.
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
        // The dialog starts at 45.5, 9.25 and only the latitude field is retyped, so the longitude
        // comes back unchanged.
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
        // The details request is sent right after the queued list; the wait needs all three
        // readings in the loaded details.
        dm.queueAddLmeaspointsList("RouteReadingsFragment.CollectReadings", leg, collected);
        dm.requestRouteDetails("LegInfoDataFragment.RequestData", route.getId(), true, true, true);
        await(() -> details != null && details.getMeaspointCount() == 3);

        RouteCalculator calculator = new RouteCalculator(details);
        assertEquals(1, details.getLegCount());
        // 60000 ms between the first and last reading gives one minute.
        assertEquals("000:01:00", calculator.formatLegDuration(0));
        // Each 0.001 degree step of latitude is about 111.2 m, so two steps make 222.4; length and
        // distance agree because the path runs straight north.
        assertEquals(222.4, calculator.legs.get(0).length, 0.5);
        assertEquals(222.4, calculator.legs.get(0).distance, 0.5);
        // Heights 100, 110 and 106 give a minimum of 100, a maximum of 110 and a rise of 6 from
        // start to end.
        assertEquals(100.0, calculator.legs.get(0).heightMin, 0.0);
        assertEquals(110.0, calculator.legs.get(0).heightMax, 0.0);
        assertEquals(6.0, calculator.legs.get(0).heightEnd - calculator.legs.get(0).heightStart, 1e-9);
        // The top speed is the first step, 111.2 m in 20 s, about 5.56 m/s; the second step is
        // half as fast.
        assertEquals(111.2 / 20, calculator.legs.get(0).velocityMax, 0.1);
    }

    private SurveyPlan load(long areaId) throws InterruptedException {
        loaded = null;
        dm.requestAreaDetails("T.Load", areaId, true, true, true, true, true);
        await(() -> loaded != null);
        return loaded;
    }

    @Test
    public void calculatedAreaStoresReferencePointsFacesAndContours() throws Exception {
        // The area is created straight through the data manager, not the dialog, and its reply
        // sets created.
        dm.requestAreaCreate("AreasFragment.CreateArea", -1L, "Hill", "", null, 1, 10, -1, -1, -1);
        await(() -> created != null);
        // four corners 11 m apart and a higher middle read twice 0.2 m apart (104 and 106, merged
        // into one point): heights 100 to 105, contours every metre
        double[][] readings = {{45.0, 9.0, 100}, {45.0001, 9.0, 101}, {45.0, 9.00014, 102}, {45.0001, 9.00014, 101},
                {45.00005, 9.00007, 104}, {45.000052, 9.00007, 106}};
        for (double[] r : readings) {
            // Each reading passes its height as both altitude arguments.
            dm.addMeasPoint("T.Reading", created, r[0], r[1], r[2], r[2], 1.0, 2.0, 1.0, 1.0, 0L);
        }
        // The area is reloaded until all six readings are stored; load itself waits for each
        // reply, and an interrupt counts as not yet.
        await(() -> {
            try {
                return load(created.getId()).getMeasPointCount() == 6;
            } catch (InterruptedException e) {
                return false;
            }
        });

        // The dialog works on the SurveyPlan that the last load put in loaded, which holds all six
        // readings.
        CalculateAreaFragment.newInstance(loaded, 1, "AreasFragment.calculateArea").show(host.getChildFragmentManager(), "calculate");
        await(() -> host.calculated != null);
        assertEquals(0, (int) host.calculated);

        SurveyPlan area = load(created.getId());
        // The middle pair, about 0.22 m apart, merges, so six readings leave five reference
        // points, and the four corners around the middle give four faces.
        assertEquals(5, area.getRefPointCount());
        assertEquals(4, area.getFaceCount());
        assertTrue(area.getContourCount() > 0);
        // the merged point: mean altitude, vertical accuracies 2 and 2 combined into sqrt(2)
        ReferencePoint merged = area.getRefPoints().stream().filter(p -> p.getAltitude() > 104.5).findFirst().get();
        // The mean of 104 and 106 is 105; accuracies of 2 and 2 combine as 1/sqrt(1/4 + 1/4) =
        // sqrt(2).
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
        // 0.000005 degree of latitude is about 0.55 m, under the 1.5 m merge distance, so the
        // first two readings become one reference point.
        readings.add(new Reading(-1, 45.0, 10.0, 100, 148, 3, 3, 1, 1, 0));
        readings.add(new Reading(-1, 45.000005, 10.0, 100, 148, 4, 4, 1, 1, 1000));
        readings.add(new Reading(-1, 45.001, 10.0, 100, 148, 2, 3, 1, 1, 20000));
        RouteLeg collected = new RouteLeg();
        collected.setMeasPoints(readings);
        dm.queueAddLmeaspointsList("RouteReadingsFragment.CollectReadings", leg, collected);
        dm.requestRouteDetails("RoutesFragment.calculateRoute", route.getId(), true, true, true);
        await(() -> details != null && details.getMeaspointCount() == 3);

        // The dialog gets the loaded details and answers through the route form of
        // onCalculationFinished.
        CalculateRouteFragment.newInstance(details, 1, "RoutesFragment.calculateRoute").show(host.getChildFragmentManager(), "calculate");
        await(() -> host.calculated != null);
        assertEquals(0, (int) host.calculated);

        // Cleared so the wait below sees the details reloaded after the calculation, not those it
        // started from.
        details = null;
        dm.requestRouteDetails("RoutesFragment.requestData", route.getId(), true, true, true);
        await(() -> details != null);
        // The merged pair and the reading 111 m on leave two reference points.
        assertEquals(2, details.getRefpointCount());
        // Accuracies 3 and 4 combine as 1/sqrt(1/9 + 1/16) = 12/5 = 2.4, the same rule that gives
        // sqrt(2) in the area test.
        assertEquals(2.4, details.getRefpoints().get(0).getHorizontalAccuracy(), 1e-9);
        assertEquals(2.4, details.getRefpoints().get(0).getVerticalAccuracy(), 1e-9);
    }
}
