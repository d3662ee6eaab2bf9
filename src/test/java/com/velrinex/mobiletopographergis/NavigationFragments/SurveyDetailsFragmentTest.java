/*
 * Drives the survey details screen under Robolectric, both hosted alone in a bare activity and
 * reached through the running app from a survey card's menu. Each test sets up data through
 * listener-driven calls, then taps the details screen's buttons, floating menus and child dialogs.
 * It waits with await until the screen's lists or toasts reflect the result. Import tests write
 * CSV, DXF or shapefile data into the app's files directory. They then answer the file picker with
 * those files and accept the import parameters dialog. A shared main field carries the started app
 * from openDetails into importFiles and into the assertions that follow.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

import unnamed.Attribute;
import unnamed.DataManager;
import unnamed.Entity;
import unnamed.PlacedEntity;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.ShapePointLink;
import unnamed.SurveyUnit;

/** The details screen, hosted as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SurveyDetailsFragmentTest {

    /**
     * Opened fresh for every test and installed as the application's topographer, so screens
     * created in a test read this database; close() uninstalls it before closing.
     */
    private DataManager dm;
    /**
     * A bare activity used only by host() for tests that place the details fragment directly
     * instead of starting the app.
     */
    private AppCompatActivity activity;

    @Before
    public void open() throws Exception {
        // The database must be open before setTopographer, since the details screen may query it
        // as soon as it is hosted.
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.openDatabase();
        MyApplication.setTopographer(dm);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void close() {
        // Clears the topographer first, so no screen still running can reach the database after it
        // is closed; unpaid() undoes the paid() state openDetails sets, so the next test starts
        // from the same state.
        MyApplication.setTopographer(null);
        dm.closeDatabase();
        AppHarness.unpaid();
    }

    /**
     * Set only by openDetails; importFiles and the tests that read strings, files or results
     * through it need openDetails to have run first.
     */
    private MainActivity main;

    /** Starts the app, adds a survey and opens its details from its card's menu. */
    private SurveyDetailsFragment openDetails(String label) throws Exception {
        // paid() must come before start() so that the app starts in that state.
        AppHarness.paid();
        main = AppHarness.start();
        SurveysFragment list = (SurveysFragment) AppHarness.screen(main);
        // A one-element array lets the anonymous listener set a flag that the await lambda can
        // read.
        final boolean[] added = new boolean[1];
        MyApplication.gisEngine.addListener(new DataManager.DataCallback() {
            @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { added[0] = true; }
        });
        MyApplication.gisEngine.addSurvey("T.Survey", label, main, null, "");
        // Waits for both the callback and the list to hold exactly one survey, so card 0 of the
        // list is the survey just added.
        await(() -> added[0] && list.surveys.size() == 1);
        AppHarness.cardMenu(main, R.id.RV_surveys, 0, R.id.survey_action_details);
        // Waiting for survey to be non-null as well as for the screen type makes sure the details
        // have loaded before any test reads details.survey.
        await(() -> AppHarness.screen(main) instanceof SurveyDetailsFragment
                && ((SurveyDetailsFragment) AppHarness.screen(main)).survey != null);
        return (SurveyDetailsFragment) AppHarness.screen(main);
    }

    /**
     * Starts an import into a new entity of the survey: the import menu's item, the survey picked
     * as the parent, the entity's label and the file picker answered with the files.
     */
    private void importFiles(SurveyDetailsFragment details, int item, String entity, File... files) throws Exception {
        details.getView().findViewById(R.id.details_bb_import).performClick();
        // Runs the posted main-looper work so that the floating import menu is laid out before its
        // items are searched.
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(details, R.id.survey_details_FWM_import, main.getString(item));
        // The parent chooser is matched by the survey's own label, so the new entity is created
        // under this survey.
        SurveysFragmentTest.tapRow(dialog(details, "ChooseParentDialogFragment"), details.survey.getSurveyInfo().getLabel());
        AlertDialog add = dialog(details, SurveyDetailsFragment.TAG + ".AddEntityFragment");
        ((TextView) add.findViewById(R.id.entity_add_new_ETLabel)).setText(entity);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leads to a file picker started for a result; the shadow returns that
        // intent so the reply can be sent back to it.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        Intent answer = new Intent();
        // One file comes back as the intent's data, as a single pick would. Several files are
        // packed into ClipData, the first through newRawUri with an empty label and the rest as
        // items, as a multiple selection would return them.
        if (files.length == 1) {
            answer.setData(SurveysFragmentTest.document(files[0]));
        } else {
            android.content.ClipData picked = android.content.ClipData.newRawUri("", SurveysFragmentTest.document(files[0]));
            for (int i = 1; i < files.length; i++) picked.addItem(new android.content.ClipData.Item(SurveysFragmentTest.document(files[i])));
            answer.setClipData(picked);
        }
        // Sending the reply to the picker's own intent starts the import; the idle then lets the
        // parameters dialog or delimiter dialog appear.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a shapefile set base.shp, .shx and .dbf (one NAME column) of this type, each record of lon/lat
     * points: one point (type 1), a multipoint (8) or a polygon of one ring (5).
     */
    private static void writeShapefile(File dir, String base, int type, String[] names, double[][][] records) throws Exception {
        // Record content lengths are counted in 16-bit words, as the shapefile format requires. A
        // point is 10 words: 4 bytes of type plus two 8-byte doubles. A multipoint is 20 words for
        // type, box and count, plus 8 words for each point. A polygon adds 4 words for its part
        // count and one part index. For example, a five-point ring gives 20 + 4 + 40 = 64 words.
        int n = names.length;
        int[] words = new int[n];
        int length = 100;
        for (int i = 0; i < n; i++) {
            words[i] = type == 1 ? 10 : 20 + (type == 5 ? 4 : 0) + 8 * records[i].length;
            // File length in bytes: the 100-byte header, then each record's 8-byte header plus its
            // content. Two points give 100 + 2 × (8 + 20) = 156 bytes.
            length += 8 + 2 * words[i];
        }
        java.nio.ByteBuffer shp = java.nio.ByteBuffer.allocate(length);
        // The index holds the same 100-byte header followed by one 8-byte entry for each record.
        java.nio.ByteBuffer shx = java.nio.ByteBuffer.allocate(100 + n * 8);
        for (java.nio.ByteBuffer b : new java.nio.ByteBuffer[]{shp, shx}) {
            // Both headers start with the big-endian file code 9994, 20 unused bytes and the file
            // length in words, taken as half of each buffer's capacity.
            b.order(java.nio.ByteOrder.BIG_ENDIAN).putInt(9994).put(new byte[20]).putInt(b.capacity() / 2);
            // Version and shape type follow in little-endian, the byte order used for the rest of
            // the header and for record contents.
            b.order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
            // The header's x/y range is taken from the first record's first point and the last
            // record's first point. The 32 bytes after it leave the z and m ranges at zero.
            b.putDouble(records[0][0][0]).putDouble(records[0][0][1]).putDouble(records[n - 1][0][0]).putDouble(records[n - 1][0][1]).put(new byte[32]);
        }
        for (int i = 0; i < n; i++) {
            // Each index entry is the record's offset in words, read before its header is written,
            // followed by its content length. The first record sits at 100 / 2 = 50.
            shx.order(java.nio.ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(words[i]);
            // Record headers are big-endian: a record number counted from 1, then the content
            // length in words.
            shp.order(java.nio.ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(words[i]);
            shp.order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(type);
            // Point records hold only their coordinates, so the box and counts apply to
            // multipoint, polygon and type 28 records. Type 28 is written exactly like a
            // multipoint, with no measure section after the points.
            if (type != 1) {
                // box, then (a polygon's part count,) the point count (and its one part's start)
                shp.put(new byte[32]);
                if (type == 5) shp.putInt(1);
                shp.putInt(records[i].length);
                if (type == 5) shp.putInt(0);
            }
            // Coordinates are written in x/y order, so each record entry must be given as lon,
            // lat.
            for (double[] lonLat : records[i]) shp.putDouble(lonLat[0]).putDouble(lonLat[1]);
        }
        // The dBase file is sized as a 32-byte header, one 32-byte field descriptor, the 0x0D
        // terminator, n records of 11 bytes and the 0x1A end marker. Each name must fit in ten
        // ASCII characters or the buffer overflows.
        java.nio.ByteBuffer dbf = java.nio.ByteBuffer.allocate(32 + 32 + 1 + n * 11 + 1).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Header length 65 = 32 + 32 + 1, and record length 11 = one deletion-flag byte plus the
        // 10-character NAME field.
        dbf.put((byte) 3).put((byte) 126).put((byte) 1).put((byte) 1).putInt(n).putShort((short) 65).putShort((short) 11).put(new byte[20]);
        // The field descriptor: the name padded to 11 bytes, type C for character, 4 reserved
        // bytes, length 10, 0 decimals and 14 reserved bytes.
        dbf.put("NAME".getBytes(StandardCharsets.US_ASCII)).put(new byte[7]).put((byte) 'C').put(new byte[4]).put((byte) 10).put((byte) 0).put(new byte[14]);
        dbf.put((byte) 0x0D);
        // Each record begins with a space, which marks it as not deleted, followed by the name
        // left-justified to 10 characters; "W1" becomes " W1        ".
        for (String name : names) dbf.put((" " + String.format("%-10s", name)).getBytes(StandardCharsets.US_ASCII));
        dbf.put((byte) 0x1A);
        Files.write(new File(dir, base + ".shp").toPath(), shp.array());
        Files.write(new File(dir, base + ".shx").toPath(), shx.array());
        Files.write(new File(dir, base + ".dbf").toPath(), dbf.array());
    }

    /** The imported points the details screen holds, as "label lat lon". */
    private static List<String> points(SurveyDetailsFragment details) {
        List<String> points = new ArrayList<>();
        // Points from every entity and shape of the survey are gathered here, not only from one
        // shape.
        for (Object p : details.survey.collectAllPoints()) {
            Point2 point = ((ShapePoint) p).getPoint();
            // Locale.ROOT keeps the decimal separator a dot on any default locale, and latitude
            // comes before longitude. A point labelled W1 at 45.001, 9.001 becomes "W1 45.00100
            // 9.00100".
            points.add(point.getLabel() + String.format(java.util.Locale.ROOT, " %.5f %.5f", point.getLatitude(), point.getLongitude()));
        }
        // Sorting makes the result independent of the order in which the survey stores its points,
        // so tests can compare against a fixed list.
        java.util.Collections.sort(points);
        return points;
    }

    /** The texts of a FAB menu's items, in order. */
    private static List<String> items(SurveyDetailsFragment details, int menuId) {
        List<String> texts = new ArrayList<>();
        // Walks the menu's whole view tree, so item text views at any depth are found, in layout
        // order.
        collect(details.getView().findViewById(menuId), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only views with the menu-item text id count; a view can be both matched and recursed
        // into when it is a group.
        if (view.getId() == R.id.fmi_TV_text) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps the FAB menu item that reads text. */
    private static void tapItem(SurveyDetailsFragment details, int menuId, String text) {
        List<View> found = new ArrayList<>();
        find(details.getView().findViewById(menuId), text, found);
        // Clicks the first matching text view; if no item reads the text, get(0) throws, which
        // fails the test.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getId() == R.id.fmi_TV_text && text.equals(((TextView) view).getText().toString())) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) find(((android.view.ViewGroup) view).getChildAt(i), text, found);
        }
    }

    private void host(Fragment screen) {
        // commitNow attaches the fragment synchronously, and the idle then runs the loading work
        // it posts to the main looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(Fragment screen, String tag) throws InterruptedException {
        // Dialogs are shown as child fragments of the screen, so they are looked up in its child
        // fragment manager, not the activity's.
        await(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        // Executing pending transactions and idling ensures the dialog fragment has built its
        // dialog before getDialog is read. The cast needs that dialog to be an AlertDialog.
        screen.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void theDetailsCountTheTreeAndRemoveAPoint() throws Exception {
        // Slots: 0 survey, 1 entity, 2 shape, 3 and 4 the two points, told apart by their request
        // tags.
        final Object[] got = new Object[5];
        dm.addListener(new DataManager.DataCallback() {
            @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { got[0] = survey; }
            @Override public void onEntityCreated(int status, Entity entity, Attribute link, String tag) { got[1] = entity; }
            @Override public void onShapeCreated(int status, Shape shape, PlacedEntity link, String tag) { got[2] = shape; }
            @Override public void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) { got["T.P1".equals(tag) ? 3 : 4] = point; }
        });
        // Goes straight to the test's own DataManager rather than the started app, so each step
        // waits on its callback before the next request needs its result.
        dm.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        await(() -> got[0] != null);
        SurveyUnit survey = (SurveyUnit) got[0];
        dm.requestEntityCreate("T.Entity", survey, 2, "Fence", "", -1, -1, -1, -1);
        await(() -> got[1] != null);
        dm.requestCreateShape("T.Shape", (Entity) got[1], 2, "Fence line", "", -1, -1);
        await(() -> got[2] != null);
        Shape shape = (Shape) got[2];
        dm.requestPointCreate("T.P1", shape, "P1", 45.0, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        dm.requestPointCreate("T.P2", shape, "P2", 45.1, 9.1, 121.0, 71.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        await(() -> got[3] != null && got[4] != null);

        SurveyDetailsFragment details = SurveyDetailsFragment.newInstance(survey.getId());
        host(details);
        // Waiting for two points means the hosted screen has finished loading the whole tree. The
        // other counts, zero subsurveys and one each of entity and shape, are then checked against
        // that state.
        await(() -> details.pointList.size() == 2);
        assertEquals(0, details.subsurveyList.size());
        assertEquals(1, details.entityList.size());
        assertEquals(1, details.shapeList.size());

        details.removePoint(survey);
        AlertDialog removeDialog = dialog(details, SurveyDetailsFragment.TAG + ".RemoveObjectFragment");
        DialogFragment remove = (DialogFragment) details.getChildFragmentManager().findFragmentByTag(SurveyDetailsFragment.TAG + ".RemoveObjectFragment");
        CandidateObjectView tree = removeDialog.findViewById(R.id.objects_list_COlist);
        await(() -> tree.items.size() > 0);
        // Selecting point P1 in the candidate tree directly through its listener opens the removal
        // confirmation as a child of the remove dialog, not of the details screen.
        tree.listener.onObjectSelected(null, (Point2) got[3], survey, (Entity) got[1], shape, 3);
        AlertDialog confirm = dialog(remove, "UniqueInstanceFragment");
        ((CheckBox) confirm.findViewById(R.id.multiple_instances_checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> details.pointList.size() == 1);
    }

    @Test
    public void theDetailsShowReadableDatesAndMenusWithTheirWords() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        String created = ((TextView) details.getView().findViewById(R.id.survey_details_TVcreated)).getText().toString();
        // The creation time must read as two-digit day and month, four-digit year and a 24-hour
        // clock time with seconds.
        assertTrue(created, created.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // A long press on a bottom-bar button says what it does.
        details.getView().findViewById(R.id.details_bb_add).performLongClick();
        assertTrue(SurveysFragmentTest.toastShows(main.getString(R.string.details_add)));
        List<String> all = new ArrayList<>();
        for (int menu : new int[]{R.id.survey_details_FWM_add, R.id.survey_details_FWM_edit, R.id.survey_details_FWM_remove, R.id.survey_details_FWM_import}) {
            all.addAll(items(details, menu));
        }
        // The four floating menus together hold 19 items, and the set of the same texts also has
        // 19 entries, so no two items share a caption.
        assertEquals(19, all.size());
        assertEquals(19, new java.util.HashSet<>(all).size());

        details.getView().findViewById(R.id.details_bb_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(details, R.id.survey_details_FWM_add, main.getString(R.string.add_point));
        await(() -> details.getChildFragmentManager().findFragmentByTag(SurveyDetailsFragment.TAG + ".ChooseParentDialogFragment") != null);
        // Choosing "add point" opens the parent chooser set to parent type 3.
        assertEquals(3, ((com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment) details.getChildFragmentManager()
                .findFragmentByTag(SurveyDetailsFragment.TAG + ".ChooseParentDialogFragment")).parentOfType);
    }

    @Test
    public void aPhotoPickedForTheSurveyShowsAtOnce() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // A 64×64 solid red PNG is written to app storage as the picked image.
        File picture = new File(main.getFilesDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        details.getView().findViewById(R.id.survey_details_FABsurveyicon).performClick();
        AppHarness.popupItem(R.id.fab_photo_action_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery's result carries the image's document URI back to the intent the popup
        // started.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(SurveysFragmentTest.document(picture)));

        ImageView icon = details.getView().findViewById(R.id.survey_details_IVicon);
        // The icon shows the photo stored for the survey.
        String stored = new File(main.getFilesDir(), "surveyphotos/" + details.survey.getSurveyInfo().getId() + ".jpg").getPath();
        await(() -> icon.getDrawable() instanceof BitmapDrawable
                && stored.equals(shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath()));
    }

    @Test
    public void aCsvWithAHeaderImportsItsPoints() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        File csv = new File(main.getFilesDir(), "wells.csv");
        // A header row plus three data rows, with the columns name, lat, lon and alt in that
        // order.
        Files.write(csv.toPath(), "name,lat,lon,alt\nW1,45.001,9.001,120.5\nW2,45.002,9.002,121.5\nW3,45.003,9.003,122.5\n"
                .getBytes(StandardCharsets.UTF_8));

        importFiles(details, R.string.details_import_points, "Wells", csv);
        // the delimiter: comma
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the columns: the label from "name", the longitude from "lon"
        AlertDialog parameters = dialog(details, "GetImportParameters");
        ((CheckBox) parameters.findViewById(R.id.import_parameters_CB_label)).setChecked(true);
        ((android.widget.RadioButton) parameters.findViewById(R.id.import_parameters_RB_labeldbf)).setChecked(true);
        ((android.widget.Spinner) parameters.findViewById(R.id.import_parameters_SP_labelfield)).setSelection(0);
        ((android.widget.Spinner) parameters.findViewById(R.id.import_parameters_SP_lonfield)).setSelection(2);
        // Spinner positions follow the header's column order: 0 is name and 2 is lon.
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A point import makes an entity with its shape for each point; the header row is no point.
        await(() -> SurveysFragmentTest.toastShows("Survey import completed: 3 entities, 3 shapes, 3 points"));
        await(() -> details.pointList.size() == 3);
        assertEquals(java.util.Arrays.asList("0-0-0 W1 45.00100 9.00100", "1-0-0 W2 45.00200 9.00200", "2-0-0 W3 45.00300 9.00300"),
                points(details));

        // Back on the list, the survey's map draws a marker at each imported point.
        main.onBackPressed();
        await(() -> AppHarness.screen(main) instanceof SurveysFragment);
        AppHarness.cardMenu(main, R.id.RV_surveys, 0, R.id.survey_action_map);
        await(() -> AppHarness.screen(main) instanceof SurveyMapFragment
                && ((SurveyMapFragment) AppHarness.screen(main)).googleMap != null);
        // The map's markers are read by reflection from its "markers" field. The check uses
        // containsAll, so other markers on the map do not fail it.
        SurveyMapFragment map = (SurveyMapFragment) AppHarness.screen(main);
        List<String> drawn = new ArrayList<>();
        await(() -> {
            drawn.clear();
            for (com.google.android.gms.maps.model.Marker m : org.robolectric.util.ReflectionHelpers.<List<com.google.android.gms.maps.model.Marker>>getField(map.googleMap, "markers")) {
                drawn.add(String.format(java.util.Locale.ROOT, "%.5f %.5f", m.getPosition().latitude, m.getPosition().longitude));
            }
            return drawn.containsAll(java.util.Arrays.asList("45.00100 9.00100", "45.00200 9.00200", "45.00300 9.00300"));
        });
    }

    @Test
    public void aDxfImportsItsPointsFromZone32N() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // DXF pairs a group code line with a value line: 0 starts an entity, 8 is its layer, and
        // 10, 20 and 30 are x, y and z.
        File dxf = new File(main.getFilesDir(), "wells.dxf");
        // Two POINT entities on the central meridian of zone 32 (9 degrees east).
        Files.write(dxf.toPath(), ("0\nSECTION\n2\nENTITIES\n"
                + "0\nPOINT\n8\n0\n10\n500000.0\n20\n4983000.0\n30\n120.0\n"
                + "0\nPOINT\n8\n0\n10\n500000.0\n20\n4984000.0\n30\n121.0\n"
                + "0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.UTF_8));

        importFiles(details, R.string.details_import_points, "Wells", dxf);
        AlertDialog parameters = dialog(details, "GetImportParameters");
        ((CheckBox) parameters.findViewById(R.id.import_parameters_CB_points)).setChecked(true);
        ((TextView) parameters.findViewById(R.id.import_parameters_ET_forcedzone)).setText("32");
        ((TextView) parameters.findViewById(R.id.import_parameters_ET_forcedns)).setText("N");
        // Forcing zone 32 north makes the importer read the eastings and northings as UTM in that
        // zone.
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> SurveysFragmentTest.toastShows(main.getString(R.string.surveyimportcompleted, 2, 2, 2)));
        await(() -> details.pointList.size() == 2);
        List<String> points = points(details);
        // An easting of 500000 lies on the zone's central meridian, so both longitudes come out as
        // 9.00000. The 1000 m of northing between the points moves latitude by 0.009, from
        // 45.00045 to 45.00945.
        assertTrue(points.toString(), points.get(0).endsWith(" 45.00045 9.00000") && points.get(1).endsWith(" 45.00945 9.00000"));
    }

    @Test
    public void aShapefileSetImportsItsPoints() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // Two single-point records, given in lon, lat order as writeShapefile expects.
        writeShapefile(main.getFilesDir(), "wells", 1, new String[]{"W1", "W2"}, new double[][][]{{{9.001, 45.001}}, {{9.002, 45.002}}});

        importFiles(details, R.string.details_import_points, "Wells", new File(main.getFilesDir(), "wells.shp"),
                new File(main.getFilesDir(), "wells.shx"), new File(main.getFilesDir(), "wells.dbf"));
        // The default parameters are accepted unchanged.
        dialog(details, "GetImportParameters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> SurveysFragmentTest.toastShows(main.getString(R.string.surveyimportcompleted, 2, 2, 2)));
        await(() -> details.pointList.size() == 2);
        List<String> points = points(details);
        assertTrue(points.toString(), points.get(0).endsWith(" 45.00100 9.00100") && points.get(1).endsWith(" 45.00200 9.00200"));
    }

    @Test
    public void aShapefileCountColumnWithDecimalsGivesEachPointItsCount() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // the measurement counts stand in a numeric column with one decimal: 4.0 and 6.0
        unnamed.PointShapefileWriter writer = new unnamed.PointShapefileWriter(1);
        // Here the shapefile set is written by the library writer instead of writeShapefile, so it
        // carries a numeric column.
        writer.addField(new unnamed.DbfField("MEAS", (byte) 78, 6, 1));
        writer.addRecord(java.util.Arrays.asList(4.0), new unnamed.SampleRecord(1, 9.001, 45.001, Double.NaN, Double.NaN));
        writer.addRecord(java.util.Arrays.asList(6.0), new unnamed.SampleRecord(1, 9.002, 45.002, Double.NaN, Double.NaN));
        writer.save(new File(main.getFilesDir(), "wells").getPath());

        importFiles(details, R.string.details_import_points, "Wells", new File(main.getFilesDir(), "wells.shp"),
                new File(main.getFilesDir(), "wells.shx"), new File(main.getFilesDir(), "wells.dbf"));
        AlertDialog parameters = dialog(details, "GetImportParameters");
        // Clicking the checkbox selects the measurement count taken from the numeric column; 4.0
        // and 6.0 must come back as the whole counts 4 and 6.
        parameters.findViewById(R.id.import_parameters_CB_hmeasurements).performClick();
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> details.pointList.size() == 2);
        List<Integer> counts = new ArrayList<>();
        for (Object p : details.survey.collectAllPoints()) counts.add(((ShapePoint) p).getPoint().getHMeasurements());
        java.util.Collections.sort(counts);
        assertEquals(java.util.Arrays.asList(4, 6), counts);
    }

    @Test
    public void aPolygonShapefileImportsItsRingWhereItLies() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // one square ring, clockwise and closed: its last point repeats the first
        writeShapefile(main.getFilesDir(), "field", 5, new String[]{"F1"},
                new double[][][]{{{9.05, 45.05}, {9.05, 45.052}, {9.052, 45.052}, {9.052, 45.05}, {9.05, 45.05}}});

        importFiles(details, R.string.details_import_polygons, "Field", new File(main.getFilesDir(), "field.shp"),
                new File(main.getFilesDir(), "field.shx"), new File(main.getFilesDir(), "field.dbf"));
        // counted labels with the prefix typed
        AlertDialog parameters = dialog(details, "GetImportParameters");
        parameters.findViewById(R.id.import_parameters_CB_label).performClick();
        parameters.findViewById(R.id.import_parameters_RB_labelcounter).performClick();
        parameters.findViewById(R.id.import_parameters_CB_prefix).performClick();
        ((EditText) parameters.findViewById(R.id.import_parameters_ET_labelprefix)).setText("F");
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Counts 1, 1, 4: one entity and one shape with four points, since the closing point is
        // not kept as a fifth point.
        await(() -> SurveysFragmentTest.toastShows(main.getString(R.string.surveyimportcompleted, 1, 1, 4)));
        await(() -> details.pointList.size() == 4);
        // Labels are the typed prefix "F" followed by counters; the order F0-0-0 to F0-0-3 follows
        // the ring from its first point.
        assertEquals(java.util.Arrays.asList("F0-0-0 45.05000 9.05000", "F0-0-1 45.05200 9.05000", "F0-0-2 45.05200 9.05200",
                "F0-0-3 45.05000 9.05200"), points(details));
    }

    @Test
    public void aMultipointShapefileGivesEachRecordOneShapeWithItsPoints() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // Two multipoint records of 2 and 3 points.
        writeShapefile(main.getFilesDir(), "wells", 8, new String[]{"A", "B"},
                new double[][][]{{{9.01, 45.01}, {9.02, 45.02}}, {{9.03, 45.03}, {9.04, 45.04}, {9.05, 45.05}}});

        importFiles(details, R.string.details_import_multipoints, "Wells", new File(main.getFilesDir(), "wells.shp"),
                new File(main.getFilesDir(), "wells.shx"), new File(main.getFilesDir(), "wells.dbf"));
        dialog(details, "GetImportParameters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Each record becomes one entity holding one shape, which gives 2, 2 and 5 points in all.
        await(() -> SurveysFragmentTest.toastShows(main.getString(R.string.surveyimportcompleted, 2, 2, 5)));
        await(() -> details.pointList.size() == 5);
        List<String> shapes = new ArrayList<>();
        for (unnamed.SurveyEntity entity : details.survey.getEntities()) {
            for (unnamed.PointGroupItem shape : entity.getShapes()) {
                StringBuilder row = new StringBuilder(entity.getEntity().getLabel() + " " + shape.getShape().getLabel());
                // Two decimals keep the comparison tolerant, while the label order shows which
                // record each point came from.
                for (ShapePoint point : shape.getPoints()) row.append(String.format(java.util.Locale.ROOT, " %.2f/%.2f", point.getPoint().getLatitude(), point.getPoint().getLongitude()));
                shapes.add(row.toString());
            }
        }
        assertEquals(java.util.Arrays.asList("Wells - 0 0-0 45.01/9.01 45.02/9.02", "Wells - 1 1-0 45.03/9.03 45.04/9.04 45.05/9.05"), shapes);
    }

    @Test
    public void aMultipointShapefileLabelsEachPointWithItsOwnMeasure() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // Type 28 records written through the library writer carry a measure for each point, given
        // as the third value of each entry below (10, 11, 20, 21, 22).
        unnamed.ShapefileWriter writer = new unnamed.ShapefileWriter(28);
        writer.addField(new unnamed.DbfField("ID", (byte) 78, 20, 0));
        double[][][] records = {{{9.01, 45.01, 10}, {9.02, 45.02, 11}}, {{9.03, 45.03, 20}, {9.04, 45.04, 21}, {9.05, 45.05, 22}}};
        for (int i = 0; i < records.length; i++) {
            unnamed.GeometryBuilder multipoint = new unnamed.GeometryBuilder(28);
            for (double[] p : records[i]) multipoint.addPoint(new unnamed.DoublePoint(p[0], p[1]), Double.NaN, p[2]);
            writer.addRecordWithGeometry(new ArrayList<Object>(java.util.Arrays.asList(i)), multipoint);
        }
        writer.save(new File(main.getFilesDir(), "wells").getPath());

        importFiles(details, R.string.details_import_multipoints, "Wells", new File(main.getFilesDir(), "wells.shp"),
                new File(main.getFilesDir(), "wells.shx"), new File(main.getFilesDir(), "wells.dbf"));
        // the labels from the measures
        AlertDialog parameters = dialog(details, "GetImportParameters");
        parameters.findViewById(R.id.import_parameters_CB_label).performClick();
        // Labels taken from the measures read as "10.0" and so on, since the measures are doubles.
        parameters.findViewById(R.id.import_parameters_RB_labelm).performClick();
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> details.pointList.size() == 5);
        // Sorting by the measure labels gives them in record order here, because the first
        // record's measures are all lower than the second's.
        assertEquals(java.util.Arrays.asList("10.0 45.01000 9.01000", "11.0 45.02000 9.02000", "20.0 45.03000 9.03000",
                "21.0 45.04000 9.04000", "22.0 45.05000 9.05000"), points(details));
    }

    @Test
    public void aGnssPointAddedFromTheDetailsEndsMeasuring() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        AppHarness.Replies replies = new AppHarness.Replies();
        MyApplication.gisEngine.addListener(replies);
        // Waits on each reply before using its object, since the shape needs the entity and the
        // point needs the shape.
        MyApplication.gisEngine.requestEntityCreate("T.Entity", details.survey.getSurveyInfo(), 3, "Fence", "", 1, 0xFF0000FF, 0xFF0000FF, 0x400000FF);
        MyApplication.gisEngine.requestCreateShape("T.Shape", (Entity) replies.reply("T.Entity"), 3, "Fence line", "", -1, -1);
        Shape line = (Shape) replies.reply("T.Shape");
        MyApplication.gisEngine.requestPointCreate("T.P1", line, "P1", 45.0, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        replies.reply("T.P1");
        await(() -> details.shapeList.size() == 1);

        // satellite button, the line as parent, its end as position, then fixes averaged and accepted
        details.getView().findViewById(R.id.details_bb_satellite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog parent = dialog(details, SurveyDetailsFragment.TAG + ".ChooseParentDialogFragment");
        SurveysFragmentTest.tapRow(parent, "Fence line");
        dialog(details, SurveyDetailsFragment.TAG + ".ChoosePositionDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog gnss = dialog(details, SurveyDetailsFragment.TAG + ".GetGnssPointFragment");
        // One fix is sent before the first tap and two between the taps; the stored point is
        // expected at the mean of the two later fixes.
        AppHarness.fix(main, 45.0033, 9.0045, 130);
        gnss.findViewById(R.id.get_gnss_point_FAB_getpoint).performClick();
        AppHarness.fix(main, 45.0032, 9.0044, 130);
        AppHarness.fix(main, 45.0034, 9.0046, 130);
        gnss.findViewById(R.id.get_gnss_point_FAB_getpoint).performClick();
        // OK stays disabled until the averaging has produced a position, so the test waits for it.
        await(() -> gnss.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        gnss.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog editor = dialog(details, SurveyDetailsFragment.TAG + ".EditPointFragment");
        ((TextView) editor.findViewById(R.id.point_edit_ETlabel)).setText("G1");
        // Clears earlier toasts so that only the toast raised by saving this point can satisfy the
        // wait below.
        org.robolectric.shadows.ShadowToast.reset();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // OK stores the point, says so, closes the editor and leaves measuring
        await(() -> SurveysFragmentTest.toastShows(main.getString(R.string.newgnsspointadded)));
        await(() -> details.getChildFragmentManager().findFragmentByTag(SurveyDetailsFragment.TAG + ".EditPointFragment") == null);
        // With measuring ended, the satellite button carries no color filter.
        assertEquals(null, ((ImageView) details.getView().findViewById(R.id.details_bb_satellite)).getColorFilter());
        // the next tap starts measuring again
        details.getView().findViewById(R.id.details_bb_satellite).performClick();
        dialog(details, SurveyDetailsFragment.TAG + ".ChooseParentDialogFragment");
        // the point stands at the mean of the two averaged fixes
        await(() -> points(details).contains("G1 45.00330 9.00450"));
    }

    @Test
    public void aMultipointMShapefileWithoutMeasuresImportsItsPoints() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        // MultiPointM records that end after their points
        writeShapefile(main.getFilesDir(), "wells", 28, new String[]{"A", "B"},
                new double[][][]{{{9.01, 45.01}, {9.02, 45.02}}, {{9.03, 45.03}}});

        importFiles(details, R.string.details_import_multipoints, "Wells", new File(main.getFilesDir(), "wells.shp"),
                new File(main.getFilesDir(), "wells.shx"), new File(main.getFilesDir(), "wells.dbf"));
        // the altitude from the measures
        AlertDialog parameters = dialog(details, "GetImportParameters");
        // Altitude from measures is chosen even though the records carry none, and the three
        // points must still import.
        parameters.findViewById(R.id.import_parameters_CB_altitude).performClick();
        parameters.findViewById(R.id.import_parameters_RB_altshpm).performClick();
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> details.pointList.size() == 3);
        assertEquals(java.util.Arrays.asList("0-0 45.01000 9.01000", "0-1 45.02000 9.02000", "1-0 45.03000 9.03000"), points(details));
    }

    @Test
    public void aRingAddedBeforeThePolygonsLastRingTakesItsPlace() throws Exception {
        SurveyDetailsFragment details = openDetails("Quarry");
        AppHarness.Replies replies = new AppHarness.Replies();
        MyApplication.gisEngine.addListener(replies);
        // Entity type 4 with two shapes, R1 then R2, created in that order.
        MyApplication.gisEngine.requestEntityCreate("T.Entity", details.survey.getSurveyInfo(), 4, "Field", "", 1, 0xFF0000FF, 0xFF0000FF, 0x400000FF);
        Entity field = (Entity) replies.reply("T.Entity");
        for (String ring : new String[]{"R1", "R2"}) {
            MyApplication.gisEngine.requestCreateShape("T." + ring, field, 4, ring, "", -1, 0);
            replies.reply("T." + ring);
        }
        await(() -> details.shapeList.size() == 2);

        // add shape, the field as parent, its label, and the new ring's row dragged up above R2
        details.getView().findViewById(R.id.details_bb_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(details, R.id.survey_details_FWM_add, main.getString(R.string.add_shape));
        SurveysFragmentTest.tapRow(dialog(details, SurveyDetailsFragment.TAG + ".ChooseParentDialogFragment"), "Field");
        AlertDialog add = dialog(details, SurveyDetailsFragment.TAG + ".AddShapeFragment");
        ((TextView) add.findViewById(R.id.shape_add_new_ETLabel)).setText("R3");
        // the field's two rings are loaded: the new ring would go at their end
        await(() -> "2".equals(((TextView) add.findViewById(R.id.shape_add_TVposition)).getText().toString()));
        add.findViewById(R.id.shape_add_TVposition).performClick();
        Fragment addShape = details.getChildFragmentManager().findFragmentByTag(SurveyDetailsFragment.TAG + ".AddShapeFragment");
        AlertDialog chooser = dialog(addShape, "ChoosePositionDialogFragment");
        androidx.recyclerview.widget.RecyclerView rows = chooser.findViewById(R.id.candidateobject_RV_list);
        // the new ring's row, last, is held and dragged up past R2
        AppHarness.dragRow(rows, rows.getChildAt(rows.getChildCount() - 1), -1.2f);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> details.shapeList.size() == 3);
        List<String> rings = new ArrayList<>();
        for (unnamed.PointGroupItem shape : details.survey.getEntities().get(0).getShapes()) rings.add(shape.getShape().getLabel());
        // The new ring is stored between R1 and R2, so the entity's shape order becomes R1, R3,
        // R2.
        assertEquals(java.util.Arrays.asList("R1", "R3", "R2"), rings);
    }
}
