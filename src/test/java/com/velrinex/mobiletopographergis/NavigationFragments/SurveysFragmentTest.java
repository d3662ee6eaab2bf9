/*
 * Drives the surveys list through Robolectric as a user would: all tests but one start the whole
 * app behind a paid subscription and reach SurveysFragment as its screen, while the first hosts
 * the fragment alone in a plain activity. Each test gets a fresh DataManager with an open
 * database, and data is stored directly through MyApplication.gisEngine with request tags whose
 * results the replies listener hands back. The helpers chain a card's menu, child dialog fragments
 * found by tag and document picker results. Export tests then wait for a toast before reading the
 * written file, searching nested zips when needed, and the looper is idled after UI steps so
 * posted work runs before the next check.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;

import com.google.android.material.tabs.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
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

import unnamed.ArItem;
import unnamed.DataManager;
import unnamed.DbfReader;
import unnamed.DbQueries;
import unnamed.Entity;
import unnamed.ReferencePoint;
import unnamed.Shape;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;

/** The surveys list, hosted as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SurveysFragmentTest {

    /**
     * The database the fragment-only test sees, registered as the app's topographer in open and
     * closed in close; tests that start the app store their data through MyApplication.gisEngine.
     */
    private DataManager dm;
    /**
     * Plain host for the fragment-only test, built in every setup even when the test goes on to
     * start MainActivity.
     */
    private AppCompatActivity activity;

    @Before
    public void open() throws Exception {
        // A new DataManager per test, opened before it is registered, so each test starts from its
        // own database.
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.openDatabase();
        MyApplication.setTopographer(dm);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void close() {
        // Unregisters before the database closes, then resets the billing state that
        // AppHarness.paid sets, so no test inherits another's subscription.
        MyApplication.setTopographer(null);
        dm.closeDatabase();
        AppHarness.unpaid();
    }

    /**
     * Added to the app's data manager in startApp; reply(tag) gives the object delivered for a
     * request tag and got maps tags to what arrived, which the casts in the tests rely on.
     */
    private final AppHarness.Replies replies = new AppHarness.Replies();

    /** The app started behind a paid subscription, on its Surveys screen. */
    private MainActivity main;

    /**
     * The subscription is marked paid before start, the listener goes on the gisEngine of the
     * started app, and the current screen is cast to SurveysFragment, so start has to land on the
     * surveys screen.
     */
    private SurveysFragment startApp() throws Exception {
        AppHarness.paid();
        main = AppHarness.start();
        MyApplication.gisEngine.addListener(replies);
        return (SurveysFragment) AppHarness.screen(main);
    }

    /** Whether a toast with this text was shown. */
    static boolean toastShows(String text) {
        // Matches only toasts built with a custom view whose text sits in R.id.text.
        return ShadowToast.showedCustomToast(text, R.id.text);
    }

    /** Stores the survey Quarry with one point entity, Wells, whose shape holds the point W1 at 45 N 9 E. */
    private SurveyUnit surveyWithAWell(DataManager data) throws InterruptedException {
        // Each request needs the object the previous one produced, so each reply is taken before
        // the next request goes out: survey, then entity, then shape, then point.
        data.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        SurveyUnit survey = (SurveyUnit) replies.reply("T.Survey");
        data.requestEntityCreate("T.Entity", survey, 1, "Wells", "", -1, -1, -1, -1);
        data.requestCreateShape("T.Shape", (Entity) replies.reply("T.Entity"), 1, "Well", "", -1, -1);
        data.requestPointCreate("T.P1", (Shape) replies.reply("T.Shape"), "W1", 45.0, 9.0, 120.0, 170.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        return survey;
    }

    /** Exports the survey of the card at position as a shapefile set into dest, through its card menu. */
    private void exportShapefile(SurveysFragment list, int position, File dest) throws InterruptedException {
        export(list, position, R.id.get_filename_RBshp, dest);
    }

    /** Exports the survey of the card at position in the format of the radio button into dest, through its card menu. */
    private void export(SurveysFragment list, int position, int format, File dest) throws InterruptedException {
        // Card menu, file type dialog, radio button and OK; idling lets the activity launch the
        // create-document picker, which is answered with a content Uri of dest so the app writes
        // there. The export goes on after this returns, so callers wait for a toast before reading
        // dest.
        AppHarness.cardMenu(main, R.id.RV_surveys, position, R.id.survey_action_export);
        AlertDialog type = dialog(list, "ExportFileTypeFragment");
        ((RadioButton) type.findViewById(format)).setChecked(true);
        type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document(dest)));
    }

    /** A content:// Uri of the file, as a document picker gives it. */
    static Uri document(File file) {
        // FileProvider keeps the roots of the first app it served; each test runs a new app.
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        return androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.velrinex.mobiletopographergis.fileprovider", file);
    }

    /** The bytes of the first entry whose name ends with suffix, looked for in zips inside the zip too. */
    private static byte[] entry(InputStream zip, String suffix) throws Exception {
        // Each entry is copied out in full before its name is tested, since ZipInputStream only
        // reads forward; a nested zip is searched from those bytes, depth first, and null comes
        // back when no name ends with suffix.
        ZipInputStream in = new ZipInputStream(zip);
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            if (e.getName().endsWith(suffix)) return bytes.toByteArray();
            if (e.getName().endsWith(".zip")) {
                byte[] inner = entry(new ByteArrayInputStream(bytes.toByteArray()), suffix);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /** Taps the row of the object tree that reads label. */
    static void tapRow(AlertDialog dialog, String label) throws InterruptedException {
        // A one-element array so the lambda can hand the found row out to the click below.
        View[] row = new View[1];
        await(() -> {
            row[0] = AppHarness.row(dialog.getWindow().getDecorView(), label);
            if (row[0] == null) return false;
            // The row's grandparent is taken as the RecyclerView; the wait ends only once layout
            // has settled and the row is bound to a real adapter position, so the click reaches a
            // bound row.
            RecyclerView rows = (RecyclerView) row[0].getParent().getParent();
            RecyclerView.ViewHolder holder = rows.findContainingViewHolder(row[0]);
            return !rows.isLayoutRequested() && holder != null && holder.getAdapterPosition() != -1;
        });
        row[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void host(Fragment screen) {
        // commitNow attaches the fragment at once; idling then runs whatever its views posted
        // before the test reads them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(Fragment screen, String tag) throws InterruptedException {
        // Waits until the tag is in the child manager, runs pending transactions so the dialog
        // fragment creates its dialog, and idles so it shows; the cast needs that fragment's
        // dialog to be an AlertDialog.
        await(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        screen.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void theListCreatesAndDeletesASurvey() throws Exception {
        SurveysFragment list = new SurveysFragment();
        host(list);
        // Waits for the first load to finish; a fresh database holds no surveys.
        await(() -> !list.pendingRequestForData);
        assertEquals(0, list.surveys.size());

        list.getView().findViewById(R.id.FAB_addSurvey).performClick();
        AlertDialog create = dialog(list, "CreateSurveyFragment");
        ((EditText) create.findViewById(R.id.survey_create_ETlabel)).setText("Quarry");
        // The list grows only once the stored survey comes back, so the wait is on list.surveys
        // and the adapter count is then checked to match it.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.surveys.size() == 1);
        assertEquals(1, ((RecyclerView) list.getView().findViewById(R.id.RV_surveys)).getAdapter().getItemCount());

        // Delete is opened directly rather than through the card menu, and the confirmation
        // checkbox is ticked before OK.
        list.showDeleteSurvey((SurveyUnit) list.surveys.get(0));
        AlertDialog delete = dialog(list, "DeleteSurveyFragment");
        ((CheckBox) delete.findViewById(R.id.survey_delete_checkbox)).setChecked(true);
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.surveys.size() == 0);
    }

    @Test
    public void backOnTheCreateSurveyDialogSaysTheSurveyWasNotCreated() throws Exception {
        SurveysFragment list = startApp();
        list.getView().findViewById(R.id.FAB_addSurvey).performClick();
        AlertDialog create = dialog(list, "CreateSurveyFragment");
        // Both down and up are sent, as a physical back press makes them; idling lets the cancel
        // toast post.
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastShows(main.getString(R.string.surveycreatecancelled)));
        assertFalse(create.isShowing());
    }

    @Test
    public void aPhotoPickedInTheSurveyEditorIsStoredAfterTheScreenTurns() throws Exception {
        SurveysFragment list = startApp();
        DataManager data = MyApplication.gisEngine;
        data.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        SurveyUnit survey = (SurveyUnit) replies.reply("T.Survey");
        // The card has to be in the list before its menu can be used.
        await(() -> list.surveys.size() == 1);

        // the card's Edit, then the photo button's Gallery with a red picture
        AppHarness.cardMenu(main, R.id.RV_surveys, 0, R.id.survey_action_edit);
        AlertDialog editor = dialog(list, "EditSurveyFragment");
        // A real 64 by 64 red PNG in app storage, handed to the app as the gallery's content Uri.
        File picture = new File(main.getFilesDir(), "red.png");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.findViewById(R.id.survey_edit_FAB_photo).performClick();
        AppHarness.popupItem(R.id.fab_photo_action_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(document(picture)));

        // the screen turns; OK in the editor that comes back stores the picked photo
        DialogFragment edit = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("EditSurveyFragment");
        // The dialog fragment was taken before recreate so its dialog can still be reached after
        // the screen turns.
        main.recreate();
        int[] turns = {0};
        // The counter makes the condition true only on its 21st check, so waitFor goes through
        // that many rounds for the recreated activity to settle, whatever its own interval.
        AppHarness.waitFor(() -> ++turns[0] > 20);
        ((AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is gone once OK is handled; the stored icon must then be non-empty.
        await(() -> edit.getDialog() == null);
        assertTrue(DbQueries.loadIconOfSurvey(data.database, survey).length() > 0);
    }

    @Test
    public void aLineTakesThreePointsThroughAddPoint() throws Exception {
        SurveysFragment list = startApp();
        DataManager data = MyApplication.gisEngine;
        data.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        SurveyUnit survey = (SurveyUnit) replies.reply("T.Survey");
        // One entity and one shape, each request waiting on the previous reply; the shape is kept
        // so its points can be counted.
        data.requestEntityCreate("T.Entity", survey, 2, "Fence", "", -1, -1, -1, -1);
        data.requestCreateShape("T.Shape", (Entity) replies.reply("T.Entity"), 2, "Fence line", "", -1, -1);
        Shape line = (Shape) replies.reply("T.Shape");
        await(() -> list.surveys.size() == 1);

        // Three rounds through card menu, parent chooser and add-point dialog; the latitudes come
        // out as 45.001, 45.002 and 45.003.
        for (int i = 1; i <= 3; i++) {
            AppHarness.cardMenu(main, R.id.RV_surveys, 0, R.id.survey_action_add_point);
            tapRow(dialog(list, "SurveysFragment.ChooseParentDialogFragment"), "Fence line");
            AlertDialog add = dialog(list, "SurveysFragment.AddPointFragment");
            ((EditText) add.findViewById(R.id.point_add_new_ETlabel)).setText("P" + i);
            ((EditText) add.findViewById(R.id.point_add_new_ETlat)).setText("45.00" + i);
            ((EditText) add.findViewById(R.id.point_add_new_ETlon)).setText("9.0");
            if (i == 1) {
                // a lone minus typed for the altitude leaves the dialog open, with nothing stored
                ((EditText) add.findViewById(R.id.point_add_new_ETalt)).setText("-");
                add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(add.isShowing());
                assertEquals(0, DbQueries.loadPointsOfShape(data.database, line.getId()).size());
                ((EditText) add.findViewById(R.id.point_add_new_ETalt)).setText("");
            }
            // In round one this is the second OK, after the altitude was emptied: an empty
            // altitude is accepted where a lone minus was not.
            add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A final copy of i for the lambda; each round waits until the shape holds exactly i
            // points.
            final int count = i;
            await(() -> DbQueries.loadPointsOfShape(data.database, line.getId()).size() == count);
        }
    }

    @Test
    public void aShapefileExportOfASurveyInZone32NHasThatZonesXY() throws Exception {
        SurveysFragment list = startApp();
        DataManager data = MyApplication.gisEngine;
        surveyWithAWell(data);
        // The wait covers the list entry with its modified time set and the stored point, so the
        // export reads a complete survey.
        await(() -> list.surveys.size() == 1 && ((SurveyUnit) list.surveys.get(0)).getModified() > 0
                && DbQueries.loadPointsOfShape(data.database, ((Shape) replies.got.get("T.Shape")).getId()).size() == 1);

        File zip = new File(main.getFilesDir(), "2026-01-01S.zip");
        exportShapefile(list, 0, zip);
        String exported = main.getString(R.string.survey_exported);
        await(() -> toastShows(exported));
        // 9 degrees east is the central meridian of zone 32: the point's X there is 500000 m.
        String dbf = new String(entry(Files.newInputStream(zip.toPath()), "_SP.dbf"), StandardCharsets.ISO_8859_1);
        assertTrue(dbf, dbf.contains("500000.000"));
    }

    @Test
    public void anEmptySurveysShapefileExportShowsTheError() throws Exception {
        SurveysFragment list = startApp();
        // A survey with no entities; its shapefile export ends in the error toast rather than the
        // exported one.
        MyApplication.gisEngine.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        await(() -> list.surveys.size() == 1);

        exportShapefile(list, 0, new File(main.getFilesDir(), "2026-01-01S.zip"));
        String error = main.getString(R.string.survey_exportingerror);
        await(() -> toastShows(error));
    }

    @Test
    public void anAreasReferencePointsAreExportedWithTheirHeightInFeet() throws Exception {
        // Set before the app starts; the heights asserted below are in feet.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("units", "2").commit();
        SurveysFragment list = startApp();
        DataManager data = MyApplication.gisEngine;
        SurveyUnit survey = surveyWithAWell(data);
        ArItem[] area = new ArItem[1];
        // Captures the area from the callback, so the area is waited on through this listener
        // rather than a replies tag.
        data.addListener(new DataManager.DataCallback() {
            @Override
            public void onAreaCreated(int status, ArItem created, unnamed.AreaStyle style, String tag) {
                area[0] = created;
            }
        });
        data.requestAreaCreate("T.Area", survey.getId(), "Field", "", null, 1, 10, -1, -1, -1);
        await(() -> area[0] != null);
        // the area's one reference point, at altitude 100 m and height 50 m (164.04 ft), and no readings
        ArrayList<ReferencePoint> refPoints = new ArrayList<>(List.of(new ReferencePoint(-1, 45.0, 9.0, 100.0, 50.0, 1.0, 1.0, 1.0, 1.0)));
        // The reference point reaches the area through a stored area calculation.
        data.requestAreaCalculationStore("T.Calc", new SurveyPlan(area[0], null, refPoints, null, null, 0, 0, 0, true));
        await(() -> DbQueries.loadRefpointsOfArea(data.database, area[0].getId()).size() == 1 && list.surveys.size() == 1
                && DbQueries.loadPointsOfShape(data.database, ((Shape) replies.got.get("T.Shape")).getId()).size() == 1);
        String exported = main.getString(R.string.survey_exported);

        File csv = new File(main.getFilesDir(), "2026-01-01S.csv");
        export(list, 0, R.id.get_filename_RBcsv, csv);
        // The CSV export shows one more dialog, an AlertDialog with a list, which is confirmed
        // with OK before the file is written.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> toastShows(exported));
        List<String> rows = Files.readAllLines(csv.toPath());
        // The reference points section starts at a row holding its title and then 22 commas, 23
        // cells in all; the height is looked for three rows below that title.
        int section = rows.indexOf(main.getString(R.string.refpoints_sc) + ",".repeat(22));
        assertTrue(String.join("\n", rows), section != -1 && rows.get(section + 3).contains("164.04"));

        // Cleared so the previous export's toast can't satisfy the next wait.
        ShadowToast.reset();
        File zip = new File(main.getFilesDir(), "2026-01-01S.zip");
        exportShapefile(list, 0, zip);
        await(() -> toastShows(exported));
        DbfReader dbf = new DbfReader(new ByteArrayInputStream(entry(Files.newInputStream(zip.toPath()), "p.dbf")));
        dbf.read();
        // The HEIGHT column's index is found by name, and the first record's value there must be
        // 164.04.
        int height = 0;
        while (!"HEIGHT".equals(dbf.getFields().get(height).getName())) height++;
        assertEquals(164.04, ((Number) dbf.getRecords().get(0).get(height)).doubleValue(), 0.01);

        ShadowToast.reset();
        File dxf = new File(main.getFilesDir(), "2026-01-01S.dxf");
        export(list, 0, R.id.get_filename_RBdxf, dxf);
        await(() -> toastShows(exported));
        // the reference point's POINT: its layer, then E, N and Z
        List<String> codes = Files.readAllLines(dxf.toPath());
        // lastIndexOf takes the last line with the layer name, past any earlier mention; in DXF
        // each value follows its group code line, so layer - 2 is the entity type and layer + 2, +
        // 4 and + 6 hold E, N and Z.
        int layer = codes.lastIndexOf("SUR_" + survey.getId() + "_ARE_" + area[0].getId() + "_RFP");
        assertEquals("POINT", codes.get(layer - 2).trim());
        assertEquals(164.04, Double.parseDouble(codes.get(layer + 6).trim()), 0.01);
    }

    /** The list position of the survey labelled label. */
    private static int position(SurveysFragment list, String label) {
        // Gives -1 when no survey has that label, which lets the waits below poll until the copy
        // shows up.
        for (int i = 0; i < list.surveys.size(); i++) {
            if (label.equals(((SurveyUnit) list.surveys.get(i)).getLabel())) return i;
        }
        return -1;
    }

    @Test
    public void aSurveyFullCopiedIntoASurveyShowsUnderIt() throws Exception {
        SurveysFragment list = startApp();
        // Each reply is taken before the next add, so both surveys are stored before the list is
        // checked for two.
        MyApplication.gisEngine.addSurvey("T.Quarry", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        replies.reply("T.Quarry");
        MyApplication.gisEngine.addSurvey("T.Ridge", "Ridge", RuntimeEnvironment.getApplication(), null, "");
        replies.reply("T.Ridge");
        await(() -> list.surveys.size() == 2);

        AppHarness.cardMenu(main, R.id.RV_surveys, position(list, "Quarry"), R.id.survey_action_add_subsurvey);
        tapRow(dialog(list, "SurveysFragment.ChooseParentDialogFragment"), "Quarry");
        AlertDialog add = dialog(list, "SurveysFragment.AddSubsurveyFragment");
        ((TabLayout) add.findViewById(R.id.survey_add_TLmain)).getTabAt(1).select();
        // The second tab is selected first; its full-copy option is checked against the string
        // resource, then Ridge is picked from the dialog's own tree as the survey to copy.
        RadioButton fullCopy = add.findViewById(R.id.survey_add_existing_RBfull_copy);
        assertEquals(main.getString(R.string.copymode_full_copy), fullCopy.getText().toString());
        fullCopy.performClick();
        tapRow(add, "Ridge");

        // The copy is made and Quarry's card counts it as its subsurvey.
        await(() -> position(list, "Ridge (" + main.getString(R.string.copy) + ")") != -1);
        // The copy's label is Ridge followed by the copy string in brackets; Quarry's card may be
        // off screen, so it is scrolled to and waited on until bound before its subsurvey count is
        // read.
        RecyclerView cards = list.getView().findViewById(R.id.RV_surveys);
        cards.scrollToPosition(position(list, "Quarry"));
        await(() -> cards.findViewHolderForAdapterPosition(position(list, "Quarry")) != null && ((TextView) cards.findViewHolderForAdapterPosition(position(list, "Quarry"))
                .itemView.findViewById(R.id.TV_numOfSurveys)).getText().toString().startsWith("1"));
    }
}
