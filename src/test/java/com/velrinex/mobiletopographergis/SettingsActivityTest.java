/*
 * Checks through Robolectric that the settings screen stores preferences where the app reads them
 * and shows them plainly. Most tests start the app paid, open Settings from its drawer and lay the
 * window out at 480 by 800 so preference rows and seek bars have real sizes; row, slide, summary
 * and corner then work the list as a finger would. Pictures serves one PNG as a document provider
 * for the image picker, and one test carries the picked image through to a survey map's ground
 * overlay. Billing is reset after each test.
 */
package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.TextView;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.GroundOverlay;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SettingsFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveyMapFragment;
import com.velrinex.mobiletopographergis.Various.UrlPreferenceDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppSettings;
import unnamed.DataManager;
import unnamed.MapUtils;
import unnamed.SurveyUnit;

/** The settings screen writes the preferences under the keys the app reads them by. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void clearBilling() {
        AppHarness.unpaid();
    }

    private MainActivity main;

    /** Settings opened from the drawer of the app as it starts, laid out on a phone-sized screen. */
    private SettingsActivity openSettings() throws Exception {
        // The drawer tap only records the started intent under Robolectric, and SettingsActivity
        // is then built from that intent.
        AppHarness.paid();
        main = AppHarness.start();
        AppHarness.tap(main, R.id.nav_settings);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        layout(activity);
        return activity;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact 480 by 800 pixel specs, then layout; without them the list and its seek bars have
        // zero size and slide's touch would land on the padding.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsFragment settings(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** The row of a preference in the list, scrolled into view. */
    private static View row(SettingsActivity activity, String key) {
        RecyclerView list = settings(activity).getListView();
        // The preference list's adapter gives the row index for a key; scrolling and idling lay
        // that row out, since findViewHolderForAdapterPosition has no holder for a row that is not
        // laid out.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on a setting's bar, at a fraction of its length, as a finger sets it. */
    private static void slide(SettingsActivity activity, String key, float fraction) {
        SeekBar bar = row(activity, key).findViewById(R.id.SBpreference);
        // The left padding plus a fraction of the track: a 400 px bar with 16 px padding each side
        // and fraction 0.5 gives 16 + 0.5 * 368 = 200.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap; y is the bar's middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // the row is redrawn once the finger is lifted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void movingOneSettingLeavesTheOthers() throws Exception {
        SettingsActivity activity = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The value this tap stored is read back once more after the rows were reused.
        slide(activity, "maxacc", 0.5f);
        int maxAccuracy = prefs.getInt("maxacc", -1);
        // up the list and down again, as a finger scrolls it: rows are reused for other settings
        RecyclerView list = settings(activity).getListView();
        // Forty steps of 60 px each way, 2400 px up and then down, so the seek bar's row is
        // recycled for other preferences before the final checks.
        for (int dy : new int[]{-60, 60}) {
            for (int i = 0; i < 40; i++) {
                list.scrollBy(0, dy);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // getBoolean's fallback below is true, so reading false shows the click stored a value.
        row(activity, "measuringdetails").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("measuringdetails", true));
        assertEquals(maxAccuracy, prefs.getInt("maxacc", -1));
        // Settings the test never touched keep the values asserted here.
        assertEquals(30, prefs.getInt("maxdop", -1));
        assertEquals(10, prefs.getInt("accthresh", -1));
    }

    private static String summary(SettingsActivity activity, String key) {
        return ((TextView) row(activity, key).findViewById(android.R.id.summary)).getText().toString();
    }

    @Test
    public void summariesReadPlainly() throws Exception {
        SettingsActivity activity = openSettings();
        // The summaries are compared as English text.
        assertEquals("Map background: Hybrid", summary(activity, "mapBackground"));
        assertEquals("Image file: none", summary(activity, "imageUri"));
        assertEquals("WMS server: none", summary(activity, "wmsServer"));
        assertEquals("Default elevation: none", summary(activity, "elevation"));
    }

    /** A document provider holding one picture, as the system picker offers it. */
    public static class Pictures extends ContentProvider {
        /**
         * Static so a test can point it at a file before the provider is registered; openFile
         * serves this file read-only whatever the Uri.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whatever the Uri: every column reads overlay.png except the MIME type
            // column, and a null projection gets the document id column alone, so the display name
            // reads overlay.png even for a numeric document id.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = DocumentsContract.Document.COLUMN_MIME_TYPE.equals(cursor.getColumnName(i)) ? "image/png" : "overlay.png";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Enters a corner in the point dialog that the bounds row opens. */
    private static void corner(SettingsActivity activity, int container, String lat, String lon) {
        // container picks the upper-left or bottom-right corner view of the bounds row; its click
        // opens GetPointFragment in the settings fragment's child manager.
        row(activity, "imageBounds").findViewById(container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GetPointFragment point = (GetPointFragment) settings(activity).getChildFragmentManager().findFragmentByTag("GetPointFragment");
        ((EditText) point.dialog.findViewById(R.id.get_point_ETlat)).setText(lat);
        ((EditText) point.dialog.findViewById(R.id.get_point_ETlon)).setText(lon);
        point.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImagePickedInSettingsShowsOnTheSurveyMap() throws Exception {
        // Native graphics mode, so the PNG written here is a real image the app can decode.
        Pictures.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "overlay.png");
        try (FileOutputStream out = new FileOutputStream(Pictures.picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registered under the authority of the Uri given back as the picker's result.
        Robolectric.setupContentProvider(Pictures.class, "com.velrinex.test.pictures");
        SettingsActivity activity = openSettings();

        row(activity, "imageUri").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.velrinex.test.pictures/document/overlay.png")));
        shadowOf(Looper.getMainLooper()).idle();
        // Turns the overlay on before its corners and transparency are set.
        row(activity, "imageOverlay").performClick();
        // Upper left at 45.002 N 9.0 E and bottom right at 45.0 N 9.003 E, so the overlay's
        // northeast latitude is 45.002 and its southwest longitude is 9.0.
        corner(activity, R.id.ll_ul, "45.002", "9.0");
        corner(activity, R.id.ll_br, "45.0", "9.003");
        // 0.4 of the bar; the stored integer only has to be positive, and the overlay's
        // transparency is asserted as that integer divided by 100.
        slide(activity, "imageTransparency", 0.4f);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("imageOverlay", false));
        int transparency = prefs.getInt("imageTransparency", 0);
        assertTrue(transparency > 0);

        // a survey's map
        DataManager data = MyApplication.gisEngine;
        final SurveyUnit[] added = new SurveyUnit[1];
        // The survey arrives through a callback, and its id opens a survey map fragment added
        // straight to MainActivity.
        data.addListener(new DataManager.DataCallback() {
            @Override
            public void onSurveyAdded(int status, SurveyUnit survey, String tag) {
                added[0] = survey;
            }
        });
        data.addSurvey("SettingsActivityTest.Survey", "Quarry", main, null, "");
        AppHarness.waitFor(() -> added[0] != null);
        SurveyMapFragment map = SurveyMapFragment.newInstance(added[0].getId(), -1, -1);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        // Waits until the map exists and holds a ground overlay, read from its groundOverlays
        // field by reflection.
        AppHarness.waitFor(() -> map.googleMap != null
                && !ReflectionHelpers.<List<GroundOverlay>>getField(map.googleMap, "groundOverlays").isEmpty());
        GroundOverlay overlay = ReflectionHelpers.<List<GroundOverlay>>getField(map.googleMap, "groundOverlays").get(0);
        assertEquals(transparency / 100f, overlay.getTransparency(), 1e-6);
        assertEquals(45.002, overlay.getBounds().northeast.latitude, 1e-9);
        assertEquals(9.0, overlay.getBounds().southwest.longitude, 1e-9);
    }

    @Test
    public void settingsAreReadBackByTheApp() {
        // No app start here: SettingsActivity is built on its own after runService.
        AppHarness.runService();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");

        // the US zone list shows only for the US State Plane system; the code is the sum of both
        assertFalse(settings.usZone.isVisible());
        ((ListPreference) settings.findPreference("gs_setting")).setValue("26929");
        ((ListPreference) settings.findPreference("us_zone")).setValue("3");
        // Choosing that system shows the zone list, and 26929 plus zone 3 gives the read code
        // 26932.
        assertTrue(settings.usZone.isVisible());
        assertEquals(26932, MapUtils.loadSettings(activity).crsCode);

        // a corner picked on the map is stored where the map overlay reads it
        settings.onPointSelected(0, 45.1, 7.25, "SettingsFragment.UpperLeftCorner.GetPointFragment");
        // The tag names the upper-left corner, and the picked coordinates come back as strings
        // with eight decimals, 45.1 as 45.10000000.
        AppSettings read = MapUtils.loadSettings(activity);
        assertEquals("45.10000000", read.ulLat);
        assertEquals("7.25000000", read.ulLon);

        // the WMS server is edited in the URL dialog
        settings.findPreference("wmsServer").performClick();
        // Idling lets the preference dialog fragment commit under the preference library's dialog
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")
                instanceof UrlPreferenceDialogFragment);
    }

    @Test
    public void thePickedImageFileShowsByItsName() throws Exception {
        Robolectric.setupContentProvider(Pictures.class, "com.velrinex.test.pictures");
        SettingsActivity activity = openSettings();
        row(activity, "imageUri").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The document id is a number, not a file name, so the summary can only match if it comes
        // from the provider's display name.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.velrinex.test.pictures/document/4711")));
        shadowOf(Looper.getMainLooper()).idle();
        // the document's display name, not its address
        assertEquals("overlay.png", summary(activity, "imageUri"));
    }
}
