/*
 * Robolectric tests of the main activity around the subscription check: an unpaid start shows the
 * buy dialog, whose cancel closes the app unless the user is paid. With a paid start the tests
 * walk every drawer entry and drive the coordinate converter. They back up, erase and restore the
 * database through a faked document picker, and restore the bundled demo. They also fetch weather
 * from a local stub server for a simulated GPS fix. Each test ends by setting billing back to
 * unpaid.
 */
package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrinex.mobiletopographergis.NavigationFragments.AreasFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.BackupFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.CalibrateFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.ConvertFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.CurrentPositionFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.DriveMeFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.RoutesFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SkyCompassFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SkyDomeFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveysFragment;
import com.velrinex.mobiletopographergis.Weather.WeatherFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

import unnamed.DataManager;
import weatherstub.WeatherStubServer;

/** The app shell behind the subscription check: its drawer, backup and restore, and weather. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearBilling() {
        AppHarness.unpaid();
    }

    /**
     * Reads a text view in whichever fragment the harness reports as the current screen. It
     * returns null when that id is not in the view tree, so wait predicates can compare strings
     * with equals.
     */
    private static String text(MainActivity main, int id) {
        TextView view = AppHarness.screen(main).getView().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void cancellingTheBuyDialogUnpaidClosesTheApp() {
        // Without a paid state the start leaves the buy-subscription dialog showing, and its
        // negative button then finishes the activity.
        MainActivity main = AppHarness.start();
        ((AlertDialog) AppHarness.dialog(main, "BuySubscriptionDialogFragment").getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** Both classes read System.currentTimeMillis(); instrumented, they read Robolectric's clock, which the test runs on. */
    @Test
    @Config(instrumentedPackages = {"com.velrinex.mobiletopographergis.MainActivity", "com.velrinex.mobiletopographergis.MTGISService"})
    public void aPaidUserCancellingTheBuyDialogAnHourAfterTheStartStaysIn() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        // An hour passes on the looper clock, which the instrumented classes also read, before the
        // dialog is reopened from the drawer and cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        AppHarness.tap(main, R.id.nav_subbuy);
        ((AlertDialog) AppHarness.dialog(main, "BuySubscriptionDialogFragment").getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        // The test expects initStep to have reached 8 after the start, with the surveys list as
        // the first screen shown.
        assertEquals(8, main.initStep);
        assertTrue(AppHarness.screen(main) instanceof SurveysFragment);

        // Pairs of drawer item id and the fragment class it must show. The three calibration items
        // share one class, and surveys comes last so the shell ends on its first screen.
        Object[][] screens = {
                {R.id.nav_areas, AreasFragment.class}, {R.id.nav_route, RoutesFragment.class},
                {R.id.nav_location, CurrentPositionFragment.class}, {R.id.nav_convert, ConvertFragment.class},
                {R.id.nav_driveme, DriveMeFragment.class}, {R.id.nav_satellites, SkyCompassFragment.class},
                {R.id.nav_augmented_reality, SkyDomeFragment.class}, {R.id.nav_weather, WeatherFragment.class},
                {R.id.nav_cal_maps, CalibrateFragment.class}, {R.id.nav_cal_onmap, CalibrateFragment.class},
                {R.id.nav_cal_knownpoint, CalibrateFragment.class}, {R.id.nav_backup, BackupFragment.class},
                {R.id.nav_surveys, SurveysFragment.class}};
        for (Object[] item : screens) {
            AppHarness.tap(main, (Integer) item[0]);
            // assertSame on Class objects: the screen must be exactly that class, not a subclass.
            assertSame(item[1], AppHarness.screen(main).getClass());
        }
        String[] dialogs = {"AboutDialogFragment", "VelrinexDialogFragment", "HelpDialogFragment",
                "BuySubscriptionDialogFragment", "DisplaySubscriptionsDialogFragment", "ExitDialogFragment"};
        int[] dialogItems = {R.id.nav_about, R.id.nav_velrinex, R.id.nav_help, R.id.nav_subbuy, R.id.nav_subshow, R.id.nav_exit};
        // Parallel arrays of dialog tag and drawer id; each dialog is dismissed and the looper
        // idled so the next tap does not land on it.
        for (int i = 0; i < dialogs.length; i++) {
            AppHarness.tap(main, dialogItems[i]);
            assertNotNull(dialogs[i], AppHarness.dialog(main, dialogs[i]));
            AppHarness.dialog(main, dialogs[i]).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppHarness.tap(main, R.id.nav_settings);
        // Settings is a separate activity, so it shows up as the next started intent instead of as
        // a fragment.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoneMinusSignTypedAsLatitudeConvertsAsZero() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        AppHarness.tap(main, R.id.nav_convert);
        ((EditText) AppHarness.screen(main).getView().findViewById(R.id.ETlat)).setText("-");
        ((EditText) AppHarness.screen(main).getView().findViewById(R.id.ETlon)).setText("7.5");
        AppHarness.screen(main).getView().findViewById(R.id.BTconvert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Everything but digits, dot and minus is stripped before parsing, so units or degree
        // signs around the number do not matter; the lone minus must have been read as 0.
        assertEquals(0.0, Double.parseDouble(text(main, R.id.TVlatdata).replaceAll("[^0-9.-]", "")), 1e-9);
        assertEquals(7.5, Double.parseDouble(text(main, R.id.TVlondata).replaceAll("[^0-9.-]", "")), 1e-9);
    }

    @Test
    public void typedDecimalsShownInDegreesMinutesSecondsCarryWholeMinutes() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        AppHarness.tap(main, R.id.nav_convert);
        // 10.1 and 4.1 typed, then shown in degrees, minutes and seconds, carry over as 10°6'0" and 4°6'0"
        ((EditText) AppHarness.screen(main).getView().findViewById(R.id.ETlat)).setText("10.1");
        ((EditText) AppHarness.screen(main).getView().findViewById(R.id.ETlon)).setText("4.1");
        // 0.1 degree is exactly 6 minutes (0.1 × 60), so both values split into whole degrees, 6
        // minutes and 0 seconds, with the seconds shown to six decimals.
        AppHarness.screen(main).getView().findViewById(R.id.IBchangeFormat).performClick();
        String dms = "";
        for (int id : new int[]{R.id.ETlatdeg, R.id.ETlatmin, R.id.ETlatsec, R.id.ETlondeg, R.id.ETlonmin, R.id.ETlonsec}) {
            // Each field is followed by a space, including the last, which the expected string
            // keeps.
            dms += text(main, id) + " ";
        }
        assertEquals("10 6 0.000000 4 6 0.000000 ", dms);
    }

    @Test
    public void backupErasedAndRestoredBringsTheSurveyBack() throws Exception {
        AppHarness.paid();
        final MainActivity main = AppHarness.start();
        DataManager data = MyApplication.gisEngine;
        final boolean[] added = new boolean[1];
        data.addListener(new DataManager.DataCallback() {
            @Override
            public void onSurveyAdded(int status, unnamed.SurveyUnit survey, String tag) {
                // Only status 0 sets the flag, so a failed add leaves it false.
                added[0] = status == 0;
            }
        });
        data.addSurvey("MainActivityTest.Survey", "Quarry", main, null, "north side");
        AppHarness.waitFor(() -> added[0]);
        AppHarness.tap(main, R.id.nav_backup);
        // The backup screen reads its survey count from the database; one survey is expected
        // before backing up.
        AppHarness.waitFor(() -> "1".equals(text(main, R.id.backup_TV_surveys)));

        File zip = new File(main.getFilesDir(), "backup.zip");
        // The backup asks for a document to create; answerPicker returns a file Uri in the app's
        // files directory.
        AppHarness.screen(main).getView().findViewById(R.id.backup_BT_backup).performClick();
        answerPicker(main, Uri.fromFile(zip));
        // Done once the progress layout is no longer VISIBLE (the constant 0) and the zip has
        // bytes.
        AppHarness.waitFor(() -> AppHarness.screen(main).getView().findViewById(R.id.backup_LL_backuprestore).getVisibility() != 0 && zip.length() > 0);
        try (ZipFile archive = new ZipFile(zip)) {
            // The archive must hold the database file under a database folder.
            assertNotNull(archive.getEntry("database/gis.db"));
        }

        ((androidx.viewpager.widget.ViewPager) AppHarness.screen(main).getView().findViewById(R.id.backup_VPcontainer)).setCurrentItem(2, false);
        // With the pager moved without animation to index 2, where the erase button lives, idling
        // builds that page.
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.screen(main).getView().findViewById(R.id.erase_BT_erase).performClick();
        // The erase asks for confirmation in a dialog whose OK needs the 'I am sure' box ticked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) confirm.findViewById(R.id.iam_sure_checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the erase, the restore page counts 0 surveys.
        AppHarness.waitFor(() -> "0".equals(text(main, R.id.restore_TV_surveys)));
        assertEquals("0", text(main, R.id.restore_TV_surveys));

        AppHarness.screen(main).getView().findViewById(R.id.restore_restore).performClick();
        answerPicker(main, Uri.fromFile(zip));
        // Restoring from the zip written above brings the count back to 1.
        AppHarness.waitFor(() -> "1".equals(text(main, R.id.restore_TV_surveys)));
        assertEquals("1", text(main, R.id.restore_TV_surveys));
    }

    @Test
    public void theBundledDemoRestores() throws Exception {
        AppHarness.paid();
        final MainActivity main = AppHarness.start();
        AppHarness.tap(main, R.id.nav_backup);
        // A fresh database: the restore page reads 0 before the demo is restored.
        AppHarness.waitFor(() -> "0".equals(text(main, R.id.restore_TV_surveys)));
        AppHarness.screen(main).getView().findViewById(R.id.restore_demo).performClick();
        // The demo ships with the app, so no picker is answered, and any count above 0 passes.
        AppHarness.waitFor(() -> !"0".equals(text(main, R.id.restore_TV_surveys)));
        assertTrue(Integer.parseInt(text(main, R.id.restore_TV_surveys)) > 0);
    }

    @Test
    public void weatherScreenShowsTheReportForTheFix() throws Exception {
        // Port 0 lets the stub bind a free port. The system property points the app's weather
        // requests at the stub's base url, and the finally block undoes both.
        WeatherStubServer server = WeatherStubServer.start(0);
        System.setProperty(WeatherStubServer.URL_PROPERTY, server.getBaseUrl());
        try {
            AppHarness.paid();
            final MainActivity main = AppHarness.start();
            AppHarness.tap(main, R.id.nav_weather);
            // A complete fix with provider, accuracy, wall time and elapsed realtime, so it counts
            // as a current location.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.4);
            fix.setLongitude(-3.7);
            fix.setAccuracy(3);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
            // The provider is enabled first so that simulateLocation delivers the fix to the app's
            // location listeners.
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).simulateLocation(fix);
            // The city line comes from the stub's report for these coordinates; waitFor covers the
            // request and its reply.
            AppHarness.waitFor(() -> "Madrid, ES".equals(text(main, R.id.TV_wCity)));
            assertEquals("Madrid, ES", text(main, R.id.TV_wCity));
        } finally {
            server.stop();
            System.clearProperty(WeatherStubServer.URL_PROPERTY);
        }
    }

    /** The system document picker's answer. */
    private static void answerPicker(MainActivity main, Uri document) {
        // Idles first so the click's picker request has been started; receiveResult then answers
        // that very request with RESULT_OK and the document Uri as its data.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    }
}
