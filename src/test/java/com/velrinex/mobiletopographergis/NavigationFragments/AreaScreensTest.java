/*
 * Robolectric tests of the area and route readings screens and the dialogs they open, driven in
 * two ways. The first two tests build a DataManager on the bare application, install it as the
 * app's topographer and host the screens in a plain AppCompatActivity. The rest start the full app
 * through AppHarness, move through the drawer and card menus, and answer dialogs and document
 * pickers by hand. Helpers chain: areaReadings and routeReadings create a record and open its
 * readings screen, collect and keyboardReading add readings, pick and answer feed the picker, and
 * shapefile and layer read exported zips back. Executor overrides hold background tasks to
 * reproduce slow devices.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.zip.ZipOutputStream;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.CustomViews.ScrollingTableWithHeader;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.R;

import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AreaStyle;
import unnamed.ArItem;
import unnamed.DataManager;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.LocationTracker;
import unnamed.Reading;

/**
 * The area readings screen and the GNSS collector hosted in a plain activity: readings typed in,
 * saved to and loaded from a .pts list, and a fix outside the accuracy limit left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AreaScreensTest {

    /** Stands for the screens that open the GNSS collector. */
    public static class Host extends Fragment implements CollectGnssReadingsFragment.ReadingsCallback {
        /**
         * Empty: the collector only needs a parent that implements ReadingsCallback, and the test
         * reads the collector's fields directly.
         */
        @Override
        public void onResult(int result, ArrayList readings, String contentDescriptor) {
        }

    }

    /**
     * Set by the listener below when the data manager reports a new area; the first test's await
     * polls it.
     */
    private ArItem created;
    /**
     * Registered on the DataManager in open(); only the area-created reply is overridden.
     */
    private final DataManager.DataCallback replies = new DataManager.DataCallback() {
        @Override
        public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
            created = area;
        }
    };

    private DataManager dm;
    private AppCompatActivity activity;

    private void open() throws Exception {
        // A new DataManager on the Robolectric application, with its database opened. It is
        // installed with a fresh tracker as the app's statics, so the fragments find them without
        // the service.
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.openDatabase();
        dm.addListener(replies);
        MyApplication.setTopographer(dm);
        MyApplication.locationTracker = new LocationTracker();
        // A plain AppCompatActivity, set up through resume, hosts the fragments under test.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void close() {
        AppHarness.unpaid();
        // The statics are reset so later tests do not see this manager or tracker; the database is
        // closed only when open() ran.
        MyApplication.setTopographer(null);
        MyApplication.locationTracker = null;
        if (dm != null) {
            dm.closeDatabase();
        }
    }

    @Test
    public void readingsTypedInAreSavedToAndLoadedFromAPtsList() throws Exception {
        open();
        // Requests an area labelled Field; its reply reaches the replies listener, which sets
        // created.
        dm.requestAreaCreate("AreasFragment.CreateArea", -1L, "Field", "", null, 1, 10, -1, -1, -1);
        await(() -> created != null);
        Bundle args = new Bundle();
        args.putLong("areaId", created.getId());
        final AreaReadingsFragment screen = AreaReadingsFragment.newInstance(args);
        // commitNow attaches the fragment synchronously; the await then waits for it to load its
        // area from the areaId argument.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        await(() -> screen.area != null);

        // four readings typed in with the keyboard dialog: latitude, longitude, altitude, height
        for (int i = 0; i < 4; i++) {
            final int count = i + 1;
            // Reading i is 0.0001 × i degrees north of 45, with altitude 100 + i and height 148 +
            // i, so the fourth has altitude 103. Waiting for each count keeps the readings stored
            // in order.
            screen.onPointResult(0, 45.0 + i * 0.0001, 9.0, 100.0 + i, 148.0 + i, "keyboard");
            await(() -> screen.area.getMeasPointCount() == count);
        }

        File list = new File(RuntimeEnvironment.getApplication().getCacheDir(), "2026-01-01A.pts");
        // The list is written through a file Uri into the cache directory.
        screen.saveList(Uri.fromFile(list));
        // Saving runs in the background; a missing or partly written file counts as not ready
        // rather than failing the test.
        await(() -> {
            try {
                return Files.readAllLines(list.toPath()).size() == 4;
            } catch (Exception e) {
                return false;
            }
        });
        List<String> lines = Files.readAllLines(list.toPath());
        String[] first = lines.get(0).split(",");
        // Each line has ten comma-separated fields; field 1 of the first line is its latitude 45.0
        // and field 3 its altitude 100.0.
        assertEquals(10, first.length);
        assertEquals(45.0, Double.parseDouble(first[1].trim()), 1e-8);
        assertEquals(100.0, Double.parseDouble(first[3].trim()), 1e-2);

        // loading the list replaces the readings with the four in the file
        dm.requestAreaContentsClear("AreaReadingsFragment.LoadList=" + Uri.fromFile(list), screen.area.getArea());
        // After the clear, whose tag carries the list's Uri, the screen must hold the file's four
        // readings again, the fourth at 103 m, and show the loaded toast.
        await(() -> screen.area.getMeasPointCount() == 4
                && ((Reading) screen.area.getMeasPoints().get(3)).getAltitude() == 103.0
                && ShadowToast.showedCustomToast(activity.getString(R.string.areareadings_listloaded), R.id.text));
    }

    @Test
    public void aFixOutsideTheAccuracyLimitIsNotCollected() throws Exception {
        open();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        // An empty raw ArrayList as the starting readings, plus the readings screen's tag. The
        // collector is shown in the host's child manager so the host is its parent.
        CollectGnssReadingsFragment collector = CollectGnssReadingsFragment.newInstance(new ArrayList(), "AreaReadingsFragment.CollectReadings");
        collector.show(host.getChildFragmentManager(), "collector");
        // Running pending transactions and idling creates the dialog and its view before the test
        // calls into it.
        host.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        // Collection is switched on directly instead of with the get-point button.
        collector.setCollecting(true);
        // The limit comes from the collector's own settings. Accuracy limit + 1 is dropped while
        // accuracy equal to the limit is kept, so the bound is inclusive.
        double limit = collector.coordinateSettings.maxAcc;
        collector.onPositionUpdate(45.0, 9.0, 100.0, 148.0, limit + 1, 1.0, 1.0, 1.0);
        assertEquals(0, collector.readings.size());
        collector.onPositionUpdate(45.0, 9.0, 100.0, 148.0, limit, 1.0, 1.0, 1.0);
        assertEquals(1, collector.readings.size());
    }

    // ---- the screens opened from the app's start ----

    private static MainActivity app() throws Exception {
        // A paid start, so no buy dialog covers the screens.
        AppHarness.paid();
        return AppHarness.start();
    }

    /** The dialog the screen shows under this tag. */
    private static AlertDialog dialog(Fragment screen, String tag) {
        // Waits for the tagged fragment to be added, then runs pending transactions and idles so
        // its dialog exists before the cast.
        AppHarness.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        screen.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the label into a create dialog and presses OK. */
    private static void create(Fragment screen, int fabId, String tag, int labelId, String label) {
        screen.getView().findViewById(fabId).performClick();
        // dialog() waits for the tag, so the create dialog is built before the label is typed.
        AlertDialog create = dialog(screen, tag);
        ((EditText) create.findViewById(labelId)).setText(label);
        // OK confirms the label; idling runs what the click posts.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(MainActivity main, int listId) {
        // Item count of the RecyclerView with this id in the current screen.
        return ((RecyclerView) AppHarness.screen(main).getView().findViewById(listId)).getAdapter().getItemCount();
    }

    /** Areas: a new area and a second one, with the field area's readings screen opened. */
    private static AreaReadingsFragment areaReadings(MainActivity main) {
        AppHarness.tap(main, R.id.nav_areas);
        create(AppHarness.screen(main), R.id.FAB_addArea, "CreateAreaFragment", R.id.area_create_ETLabel, "Field");
        AppHarness.waitFor(() -> rows(main, R.id.RV_areas) == 1);
        // The first card's menu entry opens the readings screen; the wait covers the area loading
        // into it.
        AppHarness.cardMenu(main, R.id.RV_areas, 0, R.id.area_action_readings);
        AreaReadingsFragment readings = (AreaReadingsFragment) AppHarness.screen(main);
        AppHarness.waitFor(() -> readings.area != null);
        return readings;
    }

    @Test
    public void twoAreasCreatedShowAtOnce() throws Exception {
        MainActivity main = app();
        AppHarness.tap(main, R.id.nav_areas);
        create(AppHarness.screen(main), R.id.FAB_addArea, "CreateAreaFragment", R.id.area_create_ETLabel, "North field");
        // Each wait sees the list grow before the next create, so the second area is added while
        // the list already shows the first.
        AppHarness.waitFor(() -> rows(main, R.id.RV_areas) == 1);
        create(AppHarness.screen(main), R.id.FAB_addArea, "CreateAreaFragment", R.id.area_create_ETLabel, "South field");
        AppHarness.waitFor(() -> rows(main, R.id.RV_areas) == 2);
        assertEquals(2, rows(main, R.id.RV_areas));
    }

    /** Satellite button: the collector started, fed these fixes (latitude, longitude pairs), stopped and accepted. */
    private static void collect(MainActivity main, AreaReadingsFragment readings, double... fixes) {
        // The count before collecting. The final wait expects one more reading per latitude,
        // longitude pair, so 4 values add 2.
        int count = readings.area.getMeasPointCount();
        readings.getView().findViewById(R.id.areareadings_bb_satellite).performClick();
        AlertDialog collector = dialog(readings, "CollectGnssReadingsFragment");
        // the tracker's single fix on opening, then the fixes collected
        AppHarness.fix(main, fixes[0], fixes[1], 100.0);
        // The first click on get-point starts collecting and the second stops it; each fix in
        // between comes with altitude 100.
        collector.findViewById(R.id.collect_gnss_readings_FAB_getpoint).performClick();
        for (int i = 0; i < fixes.length; i += 2) {
            // i steps by 2 over the pairs: for 45.0, 9.0, 45.0001, 9.0001 the fixes are (45.0,
            // 9.0), then (45.0001, 9.0001).
            AppHarness.fix(main, fixes[i], fixes[i + 1], 100.0);
        }
        collector.findViewById(R.id.collect_gnss_readings_FAB_getpoint).performClick();
        // OK hands the collected readings to the readings screen, which stores them in the area.
        collector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> readings.area.getMeasPointCount() == count + fixes.length / 2);
    }

    @Test
    public void gnssReadingsAreCollectedWithFollowOn() throws Exception {
        MainActivity main = app();
        AreaReadingsFragment readings = areaReadings(main);
        collect(main, readings, 45.0, 9.0, 45.0001, 9.0001);
        // opened again the collector shows the two readings on its map and fits them with each fix
        collect(main, readings, 45.0002, 9.0002);
        // Two readings from the first collection and one from the second, each with a row in the
        // list.
        assertEquals(3, readings.area.getMeasPointCount());
        assertEquals(3, rows(main, R.id.area_readings_RVreadings));
    }

    @Test
    public void driveMeFromAReadingShowsTheWayWithItsMap() throws Exception {
        MainActivity main = app();
        AreaReadingsFragment readings = areaReadings(main);
        collect(main, readings, 45.0, 9.0);
        RecyclerView list = readings.getView().findViewById(R.id.area_readings_RVreadings);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // a tap on the row itself asks for no deletion
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog must be closed after a plain tap on the row; the drive button inside
        // the row then opens the drive-me dialog.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reading_IBdrive).performClick();
        // The drive button shows DriveMeFragment as a dialog in the readings screen's child
        // manager.
        AlertDialog drive = dialog(readings, "DriveMeFragment");
        // from 0.001 degrees north and east of the reading: 136 m, fitted on the map with the reading
        AppHarness.fix(main, 45.001, 9.001, 100.0);
        AppHarness.fix(main, 45.001, 9.001, 100.0);
        String distance = ((TextView) drive.findViewById(R.id.driveme_TV_tardis)).getText().toString();
        // At 45 N, 0.001 degrees is about 111.13 m northward and 78.85 m eastward, so the
        // hypotenuse is about 136.3 m.
        assertTrue(distance, distance.startsWith("136."));
        // A positive height shows that the map container was laid out inside the dialog.
        assertTrue(drive.findViewById(R.id.driveme_FLmapcontainer).getHeight() > 0);
    }

    @Test
    public void aLongPressOnEachReadingsButtonSaysWhatItDoes() throws Exception {
        MainActivity main = app();
        // Three parallel arrays: the label each long press must show, and the matching area and
        // route button ids in the same order.
        int[] words = {R.string.savelist, R.string.loadlist, R.string.clearmeaspoints, R.string.enterbykeyboard,
                R.string.collectgnssreadings, R.string.importlist, R.string.exportlist};
        int[] areaButtons = {R.id.areareadings_bb_save, R.id.areareadings_bb_load, R.id.areareadings_bb_clear,
                R.id.areareadings_bb_keyboard, R.id.areareadings_bb_satellite, R.id.areareadings_bb_import, R.id.areareadings_bb_export};
        int[] routeButtons = {R.id.routereadings_bb_save, R.id.routereadings_bb_load, R.id.routereadings_bb_clear,
                R.id.routereadings_bb_keyboard, R.id.routereadings_bb_satellite, R.id.routereadings_bb_import, R.id.routereadings_bb_export};
        View area = areaReadings(main).getView();
        for (int i = 0; i < words.length; i++) {
            area.findViewById(areaButtons[i]).performLongClick();
            assertTrue(main.getString(words[i]), ShadowToast.showedCustomToast(main.getString(words[i]), R.id.text));
        }
        View route = routeReadings(main).getView();
        for (int i = 0; i < words.length; i++) {
            // Toasts are reset before each route button, so a toast shown by the area screen
            // cannot satisfy a route check.
            ShadowToast.reset();
            route.findViewById(routeButtons[i]).performLongClick();
            assertTrue(main.getString(words[i]), ShadowToast.showedCustomToast(main.getString(words[i]), R.id.text));
        }
    }

    /** The system document picker's answer: a file written here. */
    private static void pick(MainActivity main, String name, String contents) throws Exception {
        // Writes the text to a cache file and answers the pending picker with it.
        File file = new File(main.getCacheDir(), name);
        Files.write(file.toPath(), contents.getBytes());
        answer(main, file);
    }

    private static void answer(MainActivity main, File file) {
        // Idles before taking the picker request so that it has been started, and again afterwards
        // so the screen has handled the chosen file.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks "I am sure" in the latest confirmation and presses OK. */
    private static void confirm() {
        // The latest dialog is taken as a confirmation that has the 'I am sure' check box.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) confirm.findViewById(R.id.iam_sure_checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void areaReadingsImportedFromACsv() throws Exception {
        MainActivity main = app();
        AreaReadingsFragment readings = areaReadings(main);
        readings.getView().findViewById(R.id.areareadings_bb_import).performClick();
        // A header line, then three readings with latitude, longitude and altitude in that order.
        pick(main, "walk.csv", "lat,lon,alt\n45.0,9.0,100.5\n45.0001,9.0,101.5\n45.0002,9.0,102.5\n");
        // comma, the first delimiter offered
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The import parameters are accepted as offered.
        dialog(readings, "GetImportParameters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> readings.area.getMeasPointCount() == 5);
        assertEquals(3, rows(main, R.id.area_readings_RVreadings));
        // Index 2 holds the third line's latitude, so the file order is kept.
        assertEquals(45.0002, ((Reading) readings.area.getMeasPoints().get(2)).getLatitude(), 1e-9);
    }

    /** Routes: a new route with its readings screen opened by a long press on its card. */
    private static RouteReadingsFragment routeReadings(MainActivity main) {
        AppHarness.tap(main, R.id.nav_route);
        create(AppHarness.screen(main), R.id.FAB_addRoute, "CreateRouteFragment", R.id.route_create_ETLabel, "Walk");
        AppHarness.waitFor(() -> rows(main, R.id.RV_routes) == 1);
        RecyclerView list = AppHarness.screen(main).getView().findViewById(R.id.RV_routes);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Unlike an area, a route's readings screen opens with a long press on its card; the wait
        // needs both the new screen and its loaded route.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.CV_card).performLongClick();
        AppHarness.waitFor(() -> AppHarness.screen(main) instanceof RouteReadingsFragment
                && ((RouteReadingsFragment) AppHarness.screen(main)).route != null);
        return (RouteReadingsFragment) AppHarness.screen(main);
    }

    /** Keyboard button: the leg at this row of the chooser (or a new leg when a label is given), then a typed point. */
    private static void keyboardReading(RouteReadingsFragment readings, int legRow, String newLeg, double latitude) {
        // The count before, so the final wait expects exactly one new stored point.
        int count = readings.route.getMeaspointCount();
        readings.getView().findViewById(R.id.routereadings_bb_keyboard).performClick();
        // With no legs, the chooser's row 0 is New, which asks for a leg label; once a leg exists,
        // row 0 is that leg.
        RecyclerView legs = dialog(readings, "SelectRecordFragment").findViewById(R.id.RV_records);
        AppHarness.waitFor(() -> legs.findViewHolderForAdapterPosition(legRow) != null);
        legs.findViewHolderForAdapterPosition(legRow).itemView.performClick();
        if (newLeg != null) {
            // Only for New: the leg label dialog comes first, then the point dialog.
            AlertDialog add = dialog(readings, "AddLegFragment");
            ((EditText) add.findViewById(R.id.leg_add_ETLabel)).setText(newLeg);
            add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Longitude 9.0, altitude 100 and height 148 are the same for every typed point; only the
        // latitude varies.
        AlertDialog point = dialog(readings, "GetPointWithAltitudeFragment");
        ((EditText) point.findViewById(R.id.get_pointwa_ETlat)).setText(String.valueOf(latitude));
        ((EditText) point.findViewById(R.id.get_pointwa_ETlon)).setText("9.0");
        ((EditText) point.findViewById(R.id.get_pointwa_ETalt)).setText("100.0");
        ((EditText) point.findViewById(R.id.get_pointwa_ETheight)).setText("148.0");
        point.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> readings.route.getMeaspointCount() == count + 1);
    }

    @Test
    public void keyboardReadingsGoIntoTheChosenLeg() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        keyboardReading(readings, 0, "North", 45.0);
        // the chooser lists the leg first, then "New"
        keyboardReading(readings, 0, null, 45.001);
        // Both points went into the one leg named North.
        assertEquals(1, readings.route.getLegCount());
        assertEquals(2, readings.route.getMeaspointCount());
    }

    @Test
    public void aDeletedLegGoesAndTheScreenKeepsWorking() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        keyboardReading(readings, 0, "North", 45.0);
        RecyclerView list = readings.getView().findViewById(R.id.route_readings_RVreadings);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // A tap on the first row asks to delete the North leg; confirm() ticks the box and
        // accepts.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm();
        AppHarness.waitFor(() -> readings.route.getLegCount() == 0);
        assertEquals(0, readings.route.getLegCount());
        // the data queue still answers: a new leg and reading are stored
        keyboardReading(readings, 0, "South", 45.002);
        assertEquals(1, readings.route.getLegCount());
    }

    @Test
    public void aPtsListSavedIsLoadedBackIntoTheRoute() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        keyboardReading(readings, 0, "North", 45.0);
        keyboardReading(readings, 0, null, 45.001);
        // The list is saved to the cache directory; the wait needs a non-empty file and the
        // load-or-save progress layout hidden.
        File list = new File(main.getCacheDir(), "walk.pts");
        readings.getView().findViewById(R.id.routereadings_bb_save).performClick();
        answer(main, list);
        AppHarness.waitFor(() -> list.length() > 0 && readings.getView().findViewById(R.id.route_readings_LLloadorsave).getVisibility() != View.VISIBLE);
        // a third reading that the list does not hold, then the list loaded over the route
        keyboardReading(readings, 0, null, 45.002);
        // Load first asks to confirm replacing the readings, then opens the picker, which is
        // answered with the saved list.
        readings.getView().findViewById(R.id.routereadings_bb_load).performClick();
        confirm();
        answer(main, list);
        // Loading replaces all three readings with the two saved in the list.
        AppHarness.waitFor(() -> readings.route.getMeaspointCount() == 2);
        assertEquals(1, readings.route.getLegCount());
        assertEquals(2, readings.route.getMeaspointCount());
        // The second point of the first leg is the 45.001 reading; the 45.002 reading added after
        // saving is gone.
        assertEquals(45.001, readings.route.getLegs().get(0).getMeasPoints().get(1).getLatitude(), 1e-8);
    }

    @Test
    public void routeReadingsImportedFromACsv() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        readings.getView().findViewById(R.id.routereadings_bb_import).performClick();
        pick(main, "walk.csv", "lat,lon,alt\n45.0,9.0,100.5\n45.0001,9.0,101.5\n45.0002,9.0,102.5\n");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog(readings, "GetImportParameters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The three lines go into one new leg, since the route had none.
        AppHarness.waitFor(() -> readings.route.getMeaspointCount() == 3);
        assertEquals(1, readings.route.getLegCount());
        assertEquals(4, rows(main, R.id.route_readings_RVreadings));
        assertEquals(45.0002, readings.route.getLegs().get(0).getMeasPoints().get(2).getLatitude(), 1e-9);
    }

    @Test
    public void routeReadingsImportedFromACsvWithTheDelimiterTapped() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        readings.getView().findViewById(R.id.routereadings_bb_import).performClick();
        // Semicolon-separated rows, which the default comma delimiter would not split.
        pick(main, "walk.csv", "lat;lon;alt\n45.0;9.0;100.5\n45.0001;9.0;101.5\n45.0002;9.0;102.5\n");
        // Toasts are cleared so the count at the end covers only this import.
        ShadowToast.reset();
        // semicolon, the second delimiter offered, tapped and then confirmed with OK
        AlertDialog delimiters = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = delimiters.getListView();
        // performItemClick takes the item's view, position and id; the view for position 1 is
        // built from the list's adapter.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, items.getItemIdAtPosition(1));
        delimiters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog(readings, "GetImportParameters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String imported = main.getString(R.string.routereadings_listimported, 3);
        // The toast text is the localized message with the count 3 filled in; both it and the
        // stored count must appear.
        AppHarness.waitFor(() -> ShadowToast.showedCustomToast(imported, R.id.text) && readings.route.getMeaspointCount() == 3);
        assertEquals(45.0002, readings.route.getLegs().get(0).getMeasPoints().get(2).getLatitude(), 1e-9);
        // one import, so no second message (such as a failed import with commas)
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aDamagedZipEndsTheRouteImportWithAnError() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("walk.shp"));
            // One .shp entry of 100 zero bytes; only its compressed form matters here.
            zip.write(new byte[100]);
        }
        // ZipOutputStream deflates entries by default, so the byte overwritten below lies inside
        // the compressed data rather than in the headers.
        byte[] damaged = bytes.toByteArray();
        // the first byte of the entry's compressed data, after its 30-byte header and name
        damaged[30 + "walk.shp".length()] = (byte) 0xFF;
        File file = new File(main.getCacheDir(), "walk.zip");
        Files.write(file.toPath(), damaged);
        readings.getView().findViewById(R.id.routereadings_bb_import).performClick();
        answer(main, file);
        String error = main.getString(R.string.routereadings_importinglisterror);
        // The import must end with the localized error toast.
        AppHarness.waitFor(() -> ShadowToast.showedCustomToast(error, R.id.text));
        assertTrue(ShadowToast.showedCustomToast(error, R.id.text));
        // The error leaves the route with no readings.
        assertEquals(0, readings.route.getMeaspointCount());
    }

    /** The route readings screen loads this .pts list of count readings; then the routes screen shows its one route. */
    private static void routeOnItsScreen(MainActivity main, String pts, int count) throws Exception {
        RouteReadingsFragment readings = routeReadings(main);
        // On the new route, load goes straight to the picker, with no confirmation step.
        readings.getView().findViewById(R.id.routereadings_bb_load).performClick();
        // In a .pts list, a line starting with 1 opens a leg with its number and two labels. A
        // line starting with 2 gives a reading's number, latitude, longitude, altitude and height,
        // then four further values, and last its time in milliseconds.
        pick(main, "walk.pts", pts);
        AppHarness.waitFor(() -> readings.route.getMeaspointCount() == count);
        AppHarness.tap(main, R.id.nav_route);
        // Back on the routes screen, the wait needs the one route's row before the caller opens
        // its menu.
        AppHarness.waitFor(() -> rows(main, R.id.RV_routes) == 1);
    }

    /**
     * A missing or unreadable file gives an empty list, which keeps wait predicates false instead
     * of throwing.
     */
    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Test
    public void aRouteExportListsItsReferencePointsWithAltitudeAndHeight() throws Exception {
        MainActivity main = app();
        // a .pts list of three readings at altitude 100 and height 148, the first two 0.4 m apart
        routeOnItsScreen(main, "1,1,North,walk\n2,1,45.0,9.0,100.0,148.0,0,0,0,0,0\n"
                + "2,2,45.0000036,9.0,100.0,148.0,0,0,0,0,1000\n2,3,45.001,9.0,100.0,148.0,0,0,0,0,60000\n", 3);
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_calculate);
        Fragment routes = AppHarness.screen(main);
        // shownAndClosed waits for the calculation dialog to open and then close, so the route is
        // calculated before the export.
        AppHarness.shownAndClosed(routes, "CalculateRouteFragment");

        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_export);
        // The export dialog belongs to the current screen, the routes list, and CSV is chosen in
        // it.
        AlertDialog type = dialog(AppHarness.screen(main), "ExportContentsFragment");
        ((android.widget.RadioButton) type.findViewById(R.id.get_filename_RBcsv)).setChecked(true);
        type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File csv = new File(main.getCacheDir(), "export.csv");
        // The create-document request is answered with export.csv in the cache directory.
        answer(main, csv);
        // comma, the first delimiter offered
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A leg's points section opens with the localized points word and ' - ['. The file is
        // complete once that header is third from the end, above the two point rows.
        String pointsOfLeg = main.getString(R.string.points) + " - [";
        AppHarness.waitFor(() -> {
            List<String> l = lines(csv);
            return l.size() > 2 && l.get(l.size() - 3).startsWith(pointsOfLeg);
        });
        List<String> l = lines(csv);
        // The All row is found by its localized label. Field 1 holds the 3 readings, and field 2
        // the 2 points left after the two readings 0.4 m apart were merged.
        String[] all = l.stream().filter(line -> line.startsWith(main.getString(R.string.all) + ",")).findFirst().get().split(",");
        assertEquals("3", all[1]);
        assertEquals("2", all[2]);
        // the last point row: name, lat, lon, alt, E, N, Z, height
        String[] point = l.get(l.size() - 1).split(",");
        assertEquals(45.001, Double.parseDouble(point[1]), 1e-8);
        // Altitude and height, fields 3 and 7, both reach the export.
        assertEquals(100.0, Double.parseDouble(point[3]), 1e-9);
        assertEquals(148.0, Double.parseDouble(point[7]), 1e-9);
    }

    @Test
    public void aRouteCalculationCancelledLeavesTheRouteUncalculated() throws Exception {
        MainActivity main = app();
        // Two readings about 111 m apart, taken 20000 ms apart.
        routeOnItsScreen(main, "1,1,North,walk\n2,1,45.0,9.0,100.0,148.0,0,0,0,0,0\n2,2,45.001,9.0,100.0,148.0,0,0,0,0,20000\n", 2);
        Fragment routes = AppHarness.screen(main);
        // the smoothing tasks are held until Cancel is tapped, as on a slow device
        ArrayList<Runnable> held = new ArrayList<>();
        // While the calculation dialog is present, every task given to the AsyncTask executor is
        // held; at other times tasks still go to the thread pool.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (routes.getChildFragmentManager().findFragmentByTag("CalculateRouteFragment") != null) held.add(task);
            else android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        // The override checks for the calculation dialog, so tasks start being held once the
        // calculation opens it.
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_calculate);
        AppHarness.waitFor(() -> !held.isEmpty());
        // The override is removed once a task is held, so the work of Cancel and any later tasks
        // run as usual.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        dialog(routes, "CalculateRouteFragment").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The held tasks run only after Cancel, so their results reach a calculation that is
        // already cancelled.
        held.forEach(Runnable::run);
        await(() -> ShadowToast.showedCustomToast(main.getString(R.string.routecalculationcancelled), R.id.text));

        // calculated again: nothing was stored, so the calculation runs at once with no overwrite question
        AppHarness.waitFor(() -> routes.getChildFragmentManager().findFragmentByTag("CalculateRouteFragment") == null);
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_calculate);
        await(() -> ShadowToast.showedCustomToast(main.getString(R.string.routecalculationsuccessful), R.id.text));
    }

    /** The smoothing tasks a route calculation starts, held as on a slow device; the app's other tasks run. */
    private static List<Runnable> holdSmoothing() {
        List<Runnable> held = new ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            // A task is held only when startSmoothingTasks is on the submitting thread's stack, so
            // tasks the app starts elsewhere run normally.
            if (java.util.Arrays.stream(Thread.currentThread().getStackTrace()).anyMatch(f -> f.getMethodName().equals("startSmoothingTasks"))) held.add(task);
            else android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        return held;
    }

    @Test
    public void anotherRouteSavedDuringACalculationLeavesTheCalculationOpen() throws Exception {
        MainActivity main = app();
        routeOnItsScreen(main, "1,1,North,walk\n2,1,45.0,9.0,100.0,148.0,0,0,0,0,0\n2,2,45.001,9.0,100.0,148.0,0,0,0,0,20000\n", 2);
        RoutesFragment routes = (RoutesFragment) AppHarness.screen(main);
        List<Runnable> held = holdSmoothing();
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_calculate);
        AppHarness.waitFor(() -> !held.isEmpty());
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);

        // meanwhile another screen saves the route, as the route editor does
        boolean[] saved = {false};
        MyApplication.gisEngine.addListener(new DataManager.DataCallback() {
            @Override
            public void onRouteUpdated(int status, unnamed.Route route, String tag) {
                // Only the update tagged as the route editor's sets the flag, so a store made by
                // the calculation itself does not.
                if ("RoutesFragment.EditRouteFragment".equals(tag)) saved[0] = true;
            }
        });
        // The routes screen's first route is saved under the editor's tag while the smoothing is
        // held.
        MyApplication.gisEngine.requestRouteUpdate("RoutesFragment.EditRouteFragment", routes.routes.get(0));
        await(() -> saved[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // That unrelated save must neither close the calculation dialog nor report success.
        assertTrue(routes.getChildFragmentManager().findFragmentByTag("CalculateRouteFragment") != null);
        assertTrue(!ShadowToast.showedCustomToast(main.getString(R.string.routecalculationsuccessful), R.id.text));

        // the calculation's own store closes it
        held.forEach(Runnable::run);
        await(() -> ShadowToast.showedCustomToast(main.getString(R.string.routecalculationsuccessful), R.id.text));
        AppHarness.waitFor(() -> routes.getChildFragmentManager().findFragmentByTag("CalculateRouteFragment") == null);
        assertTrue(routes.getChildFragmentManager().findFragmentByTag("CalculateRouteFragment") == null);
    }

    @Test
    public void aRouteCalculationTurnedWithTheDeviceStoresTheSmoothedRoute() throws Exception {
        MainActivity main = app();
        // two legs of two readings 111 m apart, at altitudes from 100 to 130 m
        routeOnItsScreen(main, "1,1,North,walk\n2,1,45.0,9.0,100.0,148.0,0,0,0,0,0\n2,2,45.001,9.0,110.0,158.0,0,0,0,0,20000\n"
                + "1,2,South,back\n2,1,45.002,9.0,120.0,168.0,0,0,0,0,40000\n2,2,45.003,9.0,130.0,178.0,0,0,0,0,60000\n", 4);
        List<Runnable> held = holdSmoothing();
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_calculate);
        // Two legs, so two smoothing tasks are held before the device turns.
        AppHarness.waitFor(() -> held.size() == 2);
        // the first leg is smoothed, then the device turns and the calculation dialog shows again
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() rebuilds the activity as a turn does. main then refers to the destroyed
        // instance, so the new one is looked up among the resumed activities.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity[] turned = {null};
        for (android.app.Activity shown : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (shown instanceof MainActivity) turned[0] = (MainActivity) shown;
        }
        // The routes screen of the new activity, whose child manager holds the shown calculation
        // dialog.
        Fragment routes = AppHarness.screen(turned[0]);
        assertTrue(dialog(routes, "CalculateRouteFragment").isShowing());
        // Up to here, tasks started during the turn were held as well, which is why held can have
        // more than two entries.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);

        // the second leg's smoothing ends, then any started on the turn, the latest first, until the route is stored
        List<Runnable> order = new ArrayList<>(held.subList(1, 2));
        // With four held tasks the order is held[1], held[3], held[2]; held[0] already ran before
        // the turn.
        for (int i = held.size() - 1; i > 1; i--) order.add(held.get(i));
        java.util.function.BooleanSupplier stored = () -> ShadowToast.showedCustomToast(main.getString(R.string.routecalculationsuccessful), R.id.text);
        // Runs one task at a time and waits for the success toast after each, stopping as soon as
        // the route is stored.
        for (int i = 0; i < order.size() && !stored.getAsBoolean(); i++) {
            order.get(i).run();
            AppHarness.waitFor(stored);
        }
        assertTrue(stored.getAsBoolean());
        RecyclerView list = routes.getView().findViewById(R.id.RV_routes);
        // The card's height line must end with the points' range in brackets, 100 to 130 m, each
        // value with two decimals and the localized metre unit.
        String m = main.getString(R.string.monm), points = "(100.00" + m + "-130.00" + m + ")";
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.TV_height)).getText().toString().endsWith(points));
        String height = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TV_height)).getText().toString();
        assertTrue(height, height.endsWith(points));
    }

    @Test
    public void aNewAreaStartsAtJanuaryWhateverTheLengthUnits() throws Exception {
        MainActivity main = app();
        // Units option 2 is set before the create dialog opens.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("units", "2").commit();
        AppHarness.tap(main, R.id.nav_areas);
        AppHarness.screen(main).getView().findViewById(R.id.FAB_addArea).performClick();
        // The month spinner is read before anything is typed, and must still be at position 0.
        AlertDialog create = dialog(AppHarness.screen(main), "CreateAreaFragment");
        assertEquals(0, ((android.widget.Spinner) create.findViewById(R.id.area_create_SPprefmon)).getSelectedItemPosition());
    }

    @Test
    public void legInfoShowsSpeedsInKilometresPerHour() throws Exception {
        MainActivity main = app();
        // a .pts list: one leg, two readings 0.001 degrees (111.2 m) apart taken 60 s apart
        routeOnItsScreen(main, "1,1,North,walk\n2,1,45.0,9.0,100.0,148.0,2.0,3.0,1.0,1.0,0\n"
                + "2,2,45.001,9.0,100.0,148.0,2.0,3.0,1.0,1.0,60000\n", 2);
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_legs);
        ScrollingTableWithHeader table = AppHarness.screen(main).getView().findViewById(R.id.leginfodata_STWHlegs);
        // Waits for the table to fill; row 0 is the All row and cell 16 holds its average speed.
        AppHarness.waitFor(() -> table.contentTable.getChildCount() > 0);
        // the "All" row's average speed: 111.2 m / 60 s = 1.853 m/s = 6.67 km/h
        TextView average = (TextView) ((TableRow) table.contentTable.getChildAt(0)).getChildAt(16);
        assertEquals("6.67" + main.getString(R.string.monkmph), average.getText().toString());
    }

    /** Three POINTs in UTM 32N, 45 to 50 km west of its central meridian (easting, northing). */
    private static final double[][] WELLS = {{450000.0, 4983000.0}, {452000.0, 4984000.0}, {455000.0, 4985500.0},
            {451000.0, 4982000.0}, {453000.0, 4982500.0}};

    /**
     * The DXF of the wells picked for import: three POINTs and a LINE between the last two wells,
     * read as points and line points in the zone typed, 32 N, their z as ellipsoidal height.
     */
    private static void importWells(MainActivity main, Fragment readings) throws Exception {
        // DXF is written as lines of group code and value: 0 starts a section or entity, 8 gives
        // its layer, 10, 20, 30 its first point, and 11, 21, 31 a line's end point.
        StringBuilder dxf = new StringBuilder("0\nSECTION\n2\nENTITIES\n");
        for (int i = 0; i < 3; i++) {
            // The first three wells as POINTs, each at z 120.
            dxf.append("0\nPOINT\n8\n0\n10\n").append(WELLS[i][0]).append("\n20\n").append(WELLS[i][1]).append("\n30\n120.0\n");
        }
        // Wells 4 and 5 are the two ends of one LINE, also at z 120.
        dxf.append("0\nLINE\n8\n0\n10\n").append(WELLS[3][0]).append("\n20\n").append(WELLS[3][1]).append("\n30\n120.0\n11\n")
                .append(WELLS[4][0]).append("\n21\n").append(WELLS[4][1]).append("\n31\n120.0\n");
        File file = new File(main.getFilesDir(), "wells.dxf");
        Files.write(file.toPath(), dxf.append("0\nENDSEC\n0\nEOF\n").toString().getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        // The picker request is taken after idling, so the import button's request has already
        // started.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // the picker's content:// document: the import checks that the file exists
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(SurveysFragmentTest.document(file)));
        shadowOf(Looper.getMainLooper()).idle();
        // Points and line points are both imported, and zone 32 N is typed, since DXF coordinates
        // carry no zone.
        AlertDialog parameters = dialog(readings, "GetImportParameters");
        ((android.widget.CheckBox) parameters.findViewById(R.id.import_parameters_CB_points)).setChecked(true);
        ((android.widget.CheckBox) parameters.findViewById(R.id.import_parameters_CB_linepoints)).setChecked(true);
        ((EditText) parameters.findViewById(R.id.import_parameters_ET_forcedzone)).setText("32");
        ((EditText) parameters.findViewById(R.id.import_parameters_ET_forcedns)).setText("N");
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** WGS84 UTM inverse, northern hemisphere (Snyder's series): {latitude, longitude}. */
    private static double[] utmToLatLon(double easting, double northing, double centralMeridian) {
        // WGS84 semi-major axis and flattening, and the UTM central scale factor 0.9996.
        double a = 6378137.0, f = 1 / 298.257223563, k0 = 0.9996;
        // e2 and ep2 are the first and second eccentricity squared; e1 feeds the footpoint
        // latitude series.
        double e2 = f * (2 - f), ep2 = e2 / (1 - e2), e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        // mu is the rectifying latitude: the northing divided by the scale factor and the meridian
        // arc factor.
        double mu = northing / k0 / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
        // p1 is the footpoint latitude, where the meridian arc matches the northing.
        double p1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + 151 * Math.pow(e1, 3) / 96 * Math.sin(6 * mu) + 1097 * Math.pow(e1, 4) / 512 * Math.sin(8 * mu);
        double s = Math.sin(p1), c = ep2 * Math.cos(p1) * Math.cos(p1), t = Math.tan(p1) * Math.tan(p1);
        // n1 and r1 are the prime vertical and meridian radii of curvature at the footpoint.
        double n1 = a / Math.sqrt(1 - e2 * s * s), r1 = a * (1 - e2) / Math.pow(1 - e2 * s * s, 1.5);
        // d is the scaled distance from the 500000 m false easting; the wells lie 45 to 50 km west
        // of it, so d is negative.
        double d = (easting - 500000.0) / (n1 * k0);
        // The latitude correction is a series in d², d⁴ and d⁶, taken from the footpoint.
        double lat = p1 - n1 * Math.tan(p1) / r1 * (d * d / 2 - (5 + 3 * t + 10 * c - 4 * c * c - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t + 298 * c + 45 * t * t - 252 * ep2 - 3 * c * c) * Math.pow(d, 6) / 720);
        // The longitude offset is a series in odd powers of d, divided by the cosine of the
        // footpoint latitude.
        double lon = (d - (1 + 2 * t + c) * Math.pow(d, 3) / 6
                + (5 - 2 * c + 28 * t - 3 * c * c + 8 * ep2 + 24 * t * t) * Math.pow(d, 5) / 120) / Math.cos(p1);
        // The caller passes zone 32's central meridian, 9 E, which is added to the longitude
        // offset.
        return new double[]{Math.toDegrees(lat), centralMeridian + Math.toDegrees(lon)};
    }

    private static void assertWells(List<Reading> stored) {
        assertEquals(WELLS.length, stored.size());
        for (int i = 0; i < WELLS.length; i++) {
            // 1e-7 degrees is about 1 cm, so the app's conversion must agree closely with this
            // series.
            double[] expected = utmToLatLon(WELLS[i][0], WELLS[i][1], 9.0);
            assertEquals(expected[0], stored.get(i).getLatitude(), 1e-7);
            assertEquals(expected[1], stored.get(i).getLongitude(), 1e-7);
            assertEquals(120.0, stored.get(i).getAltitude(), 1e-6); // the ellipsoidal height
        }
    }

    @Test
    public void areaReadingsImportedFromADxfInZone32N() throws Exception {
        MainActivity main = app();
        AreaReadingsFragment readings = areaReadings(main);
        readings.getView().findViewById(R.id.areareadings_bb_import).performClick();
        importWells(main, readings);
        // Three points and the two ends of the line make five readings.
        AppHarness.waitFor(() -> readings.area.getMeasPointCount() == 5);
        assertWells(readings.area.getMeasPoints());
    }

    @Test
    public void routeReadingsImportedFromADxfInZone32NAreCountedAsImported() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        keyboardReading(readings, 0, "North", 45.0);
        readings.getView().findViewById(R.id.routereadings_bb_import).performClick();
        importWells(main, readings);
        // the five imported, not the six the route now holds
        String imported = main.getString(R.string.routereadings_listimported, 5);
        // The import goes into a new second leg after North, so the route holds 1 + 5 = 6 readings
        // while the toast counts 5.
        AppHarness.waitFor(() -> ShadowToast.showedCustomToast(imported, R.id.text) && readings.route.getLegCount() == 2);
        assertTrue(ShadowToast.showedCustomToast(imported, R.id.text));
        assertEquals(6, readings.route.getMeaspointCount());
        // The wells are the second leg's readings, in file order.
        assertWells(readings.route.getLegs().get(1).getMeasPoints());
    }

    // ---- the route card and the route shapefile after Calculate ----

    /** WGS84 radii of curvature: meridian (true) or prime vertical (false), in metres. */
    private static double metres(double latitude, boolean meridian) {
        // e2 is the WGS84 first eccentricity squared; the meridian radius is a(1 - e2)/w³ and the
        // prime vertical radius is a/w.
        double a = 6378137.0, e2 = 0.00669437999014, s = Math.sin(Math.toRadians(latitude));
        double w = Math.sqrt(1 - e2 * s * s);
        return meridian ? a * (1 - e2) / (w * w * w) : a / w;
    }

    /** The plane distance of a short line, with the radii at its middle latitude. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        // A flat approximation: the north step uses the meridian radius, and the east step the
        // prime vertical radius times the cosine of the middle latitude. For R1 to R2, 3.6e-6
        // degrees (6.28e-8 rad) × about 6367 km gives 0.40 m.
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
        RouteReadingsFragment readings = routeReadings(main);
        readings.getView().findViewById(R.id.routereadings_bb_load).performClick();
        pick(main, "walk.pts", "1,1,North,walk\n2,1,45.0,9.0,104.0,152.0,2.0,2.0,1.0,1.0,3723000\n"
                + "2,2,45.0000036,9.0,100.0,148.0,2.0,2.0,1.0,1.0,3724000\n"
                + "2,3,45.001,9.001,110.0,158.0,2.0,2.0,1.0,1.0,3783000\n");
        await(() -> readings.route.getMeaspointCount() == 3);

        AppHarness.tap(main, R.id.nav_route);
        Fragment calculated = AppHarness.screen(main);
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_calculate);
        // The walk is loaded on the route's readings screen, then calculated from the routes list,
        // whose fragment is returned once the calculation dialog has closed.
        AppHarness.shownAndClosed(calculated, "CalculateRouteFragment");
        return calculated;
    }

    /** The numbers in a text, in order. */
    private static List<Double> numbers(TextView view) {
        List<Double> found = new ArrayList<>();
        // Only numbers with a decimal point match, so whole numbers in the text are skipped.
        Matcher m = Pattern.compile("\\d+\\.\\d+").matcher(view.getText());
        while (m.find()) found.add(Double.parseDouble(m.group()));
        return found;
    }

    @Test
    public void theRouteCardShowsTheCalculatedWalk() throws Exception {
        MainActivity main = app();
        Fragment routes = calculatedWalk(main);
        RecyclerView list = routes.getView().findViewById(R.id.RV_routes);
        String m = main.getString(R.string.monm), points = "104.00" + m + "-110.00" + m;
        // the list shows the route again once its points are stored
        await(() -> ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TV_height))
                .getText().toString().endsWith("(" + points + ")"));
        View card = list.findViewHolderForAdapterPosition(0).itemView;

        // The first reading's time in the JVM's default zone, formatted with three-digit hours as
        // the card shows it.
        java.time.LocalTime start = java.time.Instant.ofEpochMilli(3723000L).atZone(java.time.ZoneId.systemDefault()).toLocalTime();
        assertEquals(String.format("%03d:%02d:%02d", start.getHour(), start.getMinute(), start.getSecond()),
                ((TextView) card.findViewById(R.id.TV_time)).getText().toString());
        // R1 to R3 takes 60 s.
        assertEquals("000:01:00", ((TextView) card.findViewById(R.id.TV_duration)).getText().toString());
        // R1 to R3 in a straight line, and its azimuth at R1: the mid-line azimuth less half the
        // meridians' convergence dλ·sin φ
        assertEquals(distance(45.0, 9.0, 45.001, 9.001), numbers(card.findViewById(R.id.TV_distance)).get(0), 0.01);
        // North and east steps of the 0.001-degree move at the mid latitude, built the same way as
        // in distance().
        double north = metres(45.0005, true) * Math.toRadians(0.001);
        double east = metres(45.0005, false) * Math.cos(Math.toRadians(45.0005)) * Math.toRadians(0.001);
        double azimuth = Math.toDegrees(Math.atan2(east, north)) - 0.001 * Math.sin(Math.toRadians(45.0005)) / 2;
        // The 1e-4 degree tolerance means the screen's azimuth must follow this mid-line formula
        // closely.
        assertEquals(azimuth, numbers(card.findViewById(R.id.TV_azimuth)).get(0), 1e-4);
        // the readings from 100 to 110 m, the points from 104 to 110 m
        assertEquals("100.00" + m + "-110.00" + m + " \n(" + points + ")", ((TextView) card.findViewById(R.id.TV_height)).getText().toString());
        // km/h: average over the 60 s, slowest R1-R2 (1 s), fastest R2-R3 (59 s)
        List<Double> speeds = numbers(card.findViewById(R.id.TV_velocity));
        // Speeds in km/h are m/s × 3.6. R12 is 0.40 m over 1 s, about 1.44 km/h and the slowest;
        // R23 is about 136 m over 59 s, about 8.3 km/h and the fastest.
        assertEquals((R12 + R23) / 60 * 3.6, speeds.get(0), 0.006);
        assertEquals(R12 * 3.6, speeds.get(1), 0.006);
        assertEquals(R23 / 59 * 3.6, speeds.get(2), 0.006);
    }

    @Test
    public void theRouteShapefileHoldsSpeedsInKilometresPerHour() throws Exception {
        MainActivity main = app();
        Fragment routes = calculatedWalk(main);
        AppHarness.cardMenu(main, R.id.RV_routes, 0, R.id.route_action_export);
        // The table read is the zip entry ending in /l.dbf; its first record is the route.
        DbfReader dbf = shapefile(main, routes, "walk.zip", "/l.dbf");
        List<String> names = names(dbf);
        List<Object> route = dbf.getRecords().get(0);
        // Field names from the DBF header locate the columns; the route record holds the same
        // three speeds as the card.
        assertEquals(R12 * 3.6, ((Number) route.get(names.indexOf("VELOCI_MIN"))).doubleValue(), 0.001);
        assertEquals(R23 / 59 * 3.6, ((Number) route.get(names.indexOf("VELOCI_MAX"))).doubleValue(), 0.001);
        assertEquals((R12 + R23) / 60 * 3.6, ((Number) route.get(names.indexOf("VELOCI_AVE"))).doubleValue(), 0.001);
    }

    /** Chooses the shapefile in the open export dialog, saves it as the named zip and returns its layer's table. */
    private DbfReader shapefile(MainActivity main, Fragment screen, String name, String suffix) throws Exception {
        // The shapefile is chosen in the export dialog, in the same flow as the CSV export.
        AlertDialog type = dialog(screen, "ExportContentsFragment");
        ((RadioButton) type.findViewById(R.id.get_filename_RBshp)).setChecked(true);
        type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File zip = new File(main.getCacheDir(), name);
        // FileProvider keeps its path strategies in a static map; clearing it makes getUriForFile
        // resolve the authority against this run's context.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(Looper.getMainLooper()).idle();
        // The create-document request is answered with the file provider's content Uri for the zip
        // in the cache directory.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(main, "com.velrinex.mobiletopographergis.fileprovider", zip)));
        shadowOf(Looper.getMainLooper()).idle();
        DbfReader[] dbf = new DbfReader[1];
        // Polls until the zip reads whole and holds the layer; an incomplete zip makes layer()
        // return null.
        await(() -> (dbf[0] = layer(zip, suffix)) != null);
        return dbf[0];
    }

    private static List<String> names(DbfReader dbf) {
        List<String> names = new ArrayList<>();
        for (DbfField field : dbf.getFields()) names.add(field.getName());
        return names;
    }

    /** The table of the layer in the exported zip, once the zip is whole. */
    private static DbfReader layer(File zip, String suffix) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // The first entry whose name ends with the suffix is read into memory and parsed
                // as the table.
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

    @Test
    public void theReadingsShapefileHoldsAltitudesInFeetWhenTheUnitsAreFeet() throws Exception {
        MainActivity main = app();
        // Units option 2 is set before the screen opens. The exported ALTITUDE must be the stored
        // metres divided by 0.3048, so 100 m gives about 328.08.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("units", "2").commit();
        AreaReadingsFragment readings = areaReadings(main);
        collect(main, readings, 45.0, 9.0);
        readings.getView().findViewById(R.id.areareadings_bb_export).performClick();
        DbfReader dbf = shapefile(main, readings, "field.zip", ".dbf");
        List<String> names = names(dbf);
        double altitude = ((Reading) readings.area.getMeasPoints().get(0)).getAltitude();
        assertEquals(altitude / 0.3048, ((Number) dbf.getRecords().get(0).get(names.indexOf("ALTITUDE"))).doubleValue(), 0.01);
    }

    @Test
    public void theReadingsToolbarsSaveListWritesTheList() throws Exception {
        MainActivity main = app();
        AreaReadingsFragment readings = areaReadings(main);
        collect(main, readings, 45.0, 9.0);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) readings.getView().findViewById(R.id.area_readings_TBareaheader)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The save item is found by its localized title and run through
            // performIdentifierAction.
            if (main.getString(R.string.savelist).equals(menu.getItem(i).getTitle().toString())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        // peek leaves the create-document request in place for answer() to take.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        File list = new File(main.getCacheDir(), "field.pts");
        answer(main, list);
        // The one collected reading gives one line, which contains its latitude 45.0.
        AppHarness.waitFor(() -> lines(list).size() == 1);
        assertTrue(lines(list).get(0), lines(list).get(0).contains("45.0"));
    }

    @Test
    public void theReadingsToolbarsLoadItemOpensAListToLoad() throws Exception {
        MainActivity main = app();
        android.view.Menu area = ((androidx.appcompat.widget.Toolbar) areaReadings(main).getView().findViewById(R.id.area_readings_TBareaheader)).getMenu();
        assertEquals(main.getString(R.string.loadlist), area.findItem(R.id.area_readings_action_load).getTitle().toString());
        area.performIdentifierAction(R.id.area_readings_action_load, 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        android.view.Menu route = ((androidx.appcompat.widget.Toolbar) routeReadings(main).getView().findViewById(R.id.route_readings_TBrouteheader)).getMenu();
        route.performIdentifierAction(R.id.area_readings_action_load, 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aBrokenListLoadedOverTheReadingsLeavesTheListShowingWhatIsStored() throws Exception {
        MainActivity main = app();
        AreaReadingsFragment readings = areaReadings(main);
        collect(main, readings, 45.0, 9.0, 45.0001, 9.0001);
        AppHarness.waitFor(() -> rows(main, R.id.area_readings_RVreadings) == 2);
        readings.getView().findViewById(R.id.areareadings_bb_load).performClick();
        // confirm() accepts replacing the readings before the picker opens.
        confirm();
        File broken = new File(main.getCacheDir(), "broken.pts");
        Files.write(broken.toPath(), "not a list\n".getBytes());
        // The broken file is returned through a content Uri built by SurveysFragmentTest.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(SurveysFragmentTest.document(broken)));
        String error = main.getString(R.string.areareadings_loadinglisterror);
        AppHarness.waitFor(() -> ShadowToast.showedCustomToast(error, R.id.text));
        assertTrue(ShadowToast.showedCustomToast(error, R.id.text));
        // the clear before the load went through: the list shows the area's 0 stored readings
        AppHarness.waitFor(() -> rows(main, R.id.area_readings_RVreadings) == 0);
        assertEquals(0, rows(main, R.id.area_readings_RVreadings));
    }

    // ---- shapefile readings with their times, and an export cancelled with Back ----

    /**
     * Two readings 60 s apart, their epoch times in a numeric TIME column and their altitudes in whole
     * metres in an ALT column, picked as walk.shp, .shx and .dbf.
     */
    private static void pickTimedShapefile(MainActivity main, Fragment readings) throws Exception {
        // Two numeric DBF fields: TIME, 14 digits wide with no decimals, and ALT, 6 wide.
        unnamed.PointShapefileWriter writer = new unnamed.PointShapefileWriter(1);
        writer.addField(new DbfField("TIME", (byte) 'N', 14, 0));
        writer.addField(new DbfField("ALT", (byte) 'N', 6, 0));
        writer.addRecord(java.util.Arrays.asList(1700000000000L, 120), new unnamed.SampleRecord(1, 9.0, 45.0, Double.NaN, Double.NaN));
        // The second record's TIME is 60000 ms after the first, and its ALT is 1 higher.
        writer.addRecord(java.util.Arrays.asList(1700000060000L, 121), new unnamed.SampleRecord(1, 9.0, 45.001, Double.NaN, Double.NaN));
        // save() is given the base path; walk.shp, walk.shx and walk.dbf are then picked from the
        // files directory.
        writer.save(new File(main.getFilesDir(), "walk").getPath());
        // The three files go back as one multi-select answer: a ClipData holding one Uri for each,
        // with the .shp first.
        android.content.ClipData picked = android.content.ClipData.newRawUri("", SurveysFragmentTest.document(new File(main.getFilesDir(), "walk.shp")));
        picked.addItem(new android.content.ClipData.Item(SurveysFragmentTest.document(new File(main.getFilesDir(), "walk.shx"))));
        picked.addItem(new android.content.ClipData.Item(SurveysFragmentTest.document(new File(main.getFilesDir(), "walk.dbf"))));
        Intent answer = new Intent();
        answer.setClipData(picked);
        shadowOf(Looper.getMainLooper()).idle();
        // Answered after idling, so the import's open-document request is the one taken.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // the timestamp taken from the TIME column, the first offered, and the altitude from the ALT column
        AlertDialog parameters = dialog(readings, "GetImportParameters");
        ((android.widget.CheckBox) parameters.findViewById(R.id.import_parameters_CB_timestamp)).setChecked(true);
        ((android.widget.CheckBox) parameters.findViewById(R.id.import_parameters_CB_altitude)).setChecked(true);
        ((RadioButton) parameters.findViewById(R.id.import_parameters_RB_altdbf)).setChecked(true);
        ((android.widget.Spinner) parameters.findViewById(R.id.import_parameters_SP_altfield)).setSelection(1);
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void routeReadingsImportedFromAShapefileTakeTheirTimesAndAltitudesFromItsColumns() throws Exception {
        MainActivity main = app();
        RouteReadingsFragment readings = routeReadings(main);
        readings.getView().findViewById(R.id.routereadings_bb_import).performClick();
        pickTimedShapefile(main, readings);
        AppHarness.waitFor(() -> readings.route.getMeaspointCount() == 2);
        assertEquals(2, readings.route.getMeaspointCount());
        // The TIME column's value comes through to the millisecond.
        assertEquals(1700000060000L, readings.route.getLegs().get(0).getMeasPoints().get(1).getTimestamp());
        assertEquals(121.0, readings.route.getLegs().get(0).getMeasPoints().get(1).getAltitude(), 1e-9);
    }

    @Test
    public void areaReadingsImportedFromAShapefileTakeTheirTimesAndAltitudesFromItsColumns() throws Exception {
        MainActivity main = app();
        AreaReadingsFragment readings = areaReadings(main);
        readings.getView().findViewById(R.id.areareadings_bb_import).performClick();
        pickTimedShapefile(main, readings);
        AppHarness.waitFor(() -> readings.area.getMeasPointCount() == 2);
        assertEquals(2, readings.area.getMeasPointCount());
        assertEquals(1700000060000L, ((Reading) readings.area.getMeasPoints().get(1)).getTimestamp());
        assertEquals(121.0, ((Reading) readings.area.getMeasPoints().get(1)).getAltitude(), 1e-9);
    }

    /** The system picker's documents, files of the cache folder, which it deletes when asked (as its documents provider does). */
    public static class Documents extends android.content.ContentProvider {
        /**
         * Maps a content Uri to the cache file named by its last path segment, so field.txt under
         * the test authority is field.txt in the cache directory.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the display name, taken from the Uri.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // The documents delete call removes the named cache file, which is how the test can
            // see a part file go.
            if ("android:deleteDocument".equals(method)) file(extras.getParcelable(android.provider.DocumentsContract.EXTRA_URI)).delete();
            return null;
        }
    }

    @Test
    public void anExportCancelledWithBackLeavesNoPartFile() throws Exception {
        MainActivity main = app();
        // Registers the provider under the test.documents authority.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        AreaReadingsFragment readings = areaReadings(main);
        collect(main, readings, 45.0, 9.0);
        readings.getView().findViewById(R.id.areareadings_bb_export).performClick();
        AlertDialog type = dialog(readings, "ExportContentsFragment");
        ((RadioButton) type.findViewById(R.id.get_filename_RBtxt)).setChecked(true);
        // A text file is chosen as the export type.
        type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the picker creates the document; the export is held, as on a slow device, until Back is pressed
        File txt = new File(main.getCacheDir(), "field.txt");
        // An empty field.txt, as the picker leaves a created document.
        Files.write(txt.toPath(), new byte[0]);
        ArrayList<Runnable> held = new ArrayList<>();
        // Every AsyncTask started while the picker is answered is kept, so the export has not run
        // when Back is pressed.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/field.txt")));
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        // Back reaches the screen as a key-up event on its view; the held export tasks run only
        // afterwards.
        readings.getView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        held.forEach(Runnable::run);
        // The cancelled message, shown as a toast, confirms that Back reached the export.
        String cancelled = main.getString(R.string.areareadings_exportinglistcancelled);
        AppHarness.waitFor(() -> ShadowToast.showedCustomToast(cancelled, R.id.text));
        assertTrue(ShadowToast.showedCustomToast(cancelled, R.id.text));
        // The cancelled export removed its document through the provider's delete call.
        assertTrue(!txt.exists());
    }
}
