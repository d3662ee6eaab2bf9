/*
 * Shows the GNSS readings of one survey area in a list and lets the user collect, delete, export
 * and import them. onViewCreated wires the toolbar, list, area, bottom bar and menu, then asks the
 * DataManager for the area's survey features; setArea and refreshReadings push the area's meas
 * points into the adapter. Export runs from onExport through the system create-document picker to
 * doExportList, and ExportFileTask writes one comma-separated line per reading off the UI thread,
 * checking the shared cancelRequested flag that the back key sets. ImportFileTask picks a text,
 * DXF or shapefile importer by file type and gathers converted points into its readings list.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.DataManager;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.FullPoint;
import unnamed.Reading;
import unnamed.ReadingsAdapter;
import unnamed.SlideTransition;
import unnamed.SurveyPlan;

/////////////////////////////////////////////////////
//
//  GNSS readings of a survey area: listing, collection,
//  file export via the system picker and file import.
//
/////////////////////////////////////////////////////

public class AreaReadingsFragment extends Fragment implements
        GetPointWithAltitudeFragment.PointListener,
        CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {

    //  Main components
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Plan whose meas points fill the list; onViewCreated passes it back through setArea and the
     * back key reads area.getArea(), so it must be assigned before the view is created.
     */
    public SurveyPlan area;
    public AppSettings settings;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public ReadingsAdapter adapter;
    public AreaReadingsListener listener;
    /**
     * Stays -1 until assigned; loadReadings sends it to requestSurveyFeatures as the area to load.
     */
    public long areaId = -1L;
    /**
     * Set to true by loadReadings, only when a DataManager exists and a request is actually
     * issued.
     */
    public boolean importRunning = false;
    /**
     * Year-month-day of the construction time followed by A.pts, fixed once per fragment instance,
     * whereas onExport builds a fresh dated name at each export.
     */
    public String defaultFileName = String.format( "%1$tY-%<tm-%<td", Calendar.getInstance() ) + "A.pts";
    /**
     * Set by hideBottomBar even when u1() returns null and no button was moved.
     */
    public boolean bottomBarHidden = false;
    /**
     * Set by the back key; ExportFileTask checks it before each reading and stops with result -2.
     */
    public boolean cancelRequested = false;
    /**
     * Starts null; onExport dereferences it, so it has to be assigned before an export type is
     * chosen.
     */
    public ActivityLauncher filePicker = null;

    //////////////////////////////////////////////////////////////////////////////////////

    //  Move the visible bottom bar buttons down by the height of the bar
    public final void hideBottomBar() {
        // With no u1() result nothing moves and only the flag below is set.
        if (u1() != null) {
            int height = u1().findViewById(R.id.areareadings_LL_bottombar).getHeight();
            // The shift equals the bar's measured height in pixels, so a 120 px bar pushes each
            // visible button 120 px down, fully below the bar.
            float offset = height;
            Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, offset);
            animation.setFillAfter(true);
            animation.setDuration(0L);
            // Only VISIBLE buttons are shifted; GONE or INVISIBLE ones keep their current
            // translation.
            if (u1().findViewById(R.id.areareadings_bb_load).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.areareadings_bb_load).setTranslationY(offset);
            }
            if (u1().findViewById(R.id.areareadings_bb_save).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.areareadings_bb_save).setTranslationY(offset);
            }
            if (u1().findViewById(R.id.areareadings_bb_clear).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.areareadings_bb_clear).setTranslationY(offset);
            }
            if (u1().findViewById(R.id.areareadings_bb_keyboard).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.areareadings_bb_keyboard).setTranslationY(offset);
            }
            if (u1().findViewById(R.id.areareadings_bb_satellite).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.areareadings_bb_satellite).setTranslationY(offset);
            }
            if (u1().findViewById(R.id.areareadings_bb_import).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.areareadings_bb_import).setTranslationY(offset);
            }
            if (u1().findViewById(R.id.areareadings_bb_export).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.areareadings_bb_export).setTranslationY(offset);
            }
        }
        bottomBarHidden = true;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Lay out the bottom bar once its height is known
    public final void setupBottomBarLayoutListener() {
        // getHeight is 0 until layout has run, so the hide offset is taken in a pre-draw callback
        // when the real height is known.
        u1().findViewById(R.id.areareadings_LL_bottombar).getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the hide and show pair run once, not on every
                // frame.
                u1().findViewById(R.id.areareadings_LL_bottombar)
                        .getViewTreeObserver().removeOnPreDrawListener(this);
                // hideBottomBar first sets each visible button's offset to the measured height, so
                // showBottomBar then runs from that state.
                hideBottomBar();
                showBottomBar();
                // Returning true lets the current draw pass proceed.
                return true;
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onExport(int result, int fileType, String fileName) {
        //  User selected export file type
        String extension = null;
        // Any result other than 0 skips the picker and is passed straight to onExportListFinished.
        if (result == 0) {
            String mimeType;
            // Codes 1 to 6 map to an extension and MIME type; any other code leaves both null, and
            // string concatenation then appends the text null to the suggested name.
            switch (fileType) {
                case 1:
                    extension = ".txt";
                    mimeType = "text/plain";
                    break;
                case 2:
                    extension = ".csv";
                    mimeType = "text/csv";
                    break;
                case 3:
                    extension = ".kml";
                    mimeType = "application/vnd.google-earth.kml+xml";
                    break;
                case 4:
                    extension = ".gpx";
                    mimeType = "application/gpx+xml";
                    break;
                case 5:
                    extension = ".dxf";
                    mimeType = "image/vnd.dxf";
                    break;
                case 6:
                    //  .zip (Shapefile)
                    extension = ".zip";
                    mimeType = "application/zip";
                    break;
                default:
                    mimeType = null;
                    break;
            }
            // Request code 5 opens a create-document picker with a name built at this moment, for
            // CSV the date followed by A.csv, starting in settings.lastFolderUri.
            filePicker.configure(5, "android.intent.action.CREATE_DOCUMENT",
                    String.format( "%1$tY-%<tm-%<td", Calendar.getInstance() ) + "A" + extension, mimeType,
                    Uri.parse(settings.lastFolderUri), false,
                    new ActivityLauncher.ResultCallback() {
                @Override
                public void onUriSelected(Uri uri, int requestCode) {
                    //  Export list
                    doExportList(uri, fileType);
                }

                @Override
                public void onCancelled(int requestCode) {
                    // A cancelled picker is reported with -2, the same code ExportFileTask returns
                    // when cancelRequested is set.
                    onExportListFinished(-2, null);
                }

                // Multiple selection does not apply to a single create-document request, so this
                // callback does nothing.
                @Override
                public void onUrisSelected(Uri[] uris, int requestCode) {
                }
            });
            // Results arrive later through the callback above, not from this call.
            filePicker.launch2();
        } else {
            //  Export failed
            onExportListFinished(result, null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The host hears of a readings change as soon as the view exists, before any list setup.
        AreaReadingsListener readingsListener = listener;
        if (readingsListener != null) {
            readingsListener.onReadingsChanged();
        }
        // Acts only on ACTION_UP of the back key so one press fires once, yet returning true
        // consumes every key event this view receives.
        u1().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    //  Stop any running export and go back
                    cancelRequested = true;
                    if (listener != null) {
                        listener.onAreaSaved(area.getArea().getId());
                    }
                }
                return true;
            }
        });
        // Order matters: setupReadingsList creates the adapter that setArea, through
        // refreshReadings, fills, so swapping those two calls would leave adapter null.
        setupToolbar();
        setupReadingsList();
        setArea(area);
        setupBottomBar();
        setupMenu();
        // The pre-draw hook is added after the bottom bar is set up, and loadReadings comes last;
        // its data comes back from the DataManager later.
        setupBottomBarLayoutListener();
        loadReadings(false);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Transitions
    public final void setupTransitions() {

        // The transition classes used here exist from API level 21, so older devices get no
        // transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            p3(new SlideTransition());
            e3(new Fade());
            f3(new Fade());
            r3(new SlideTransition());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Menu and listeners
    public final void setupToolbar() {
        ((Toolbar) u1().findViewById(R.id.area_readings_TBareaheader)).x(R.menu.area_readings_menu);
        ((Toolbar) u1().findViewById(R.id.area_readings_TBareaheader))
                .setNavigationOnClickListener(new View.OnClickListener() {
            //  Back to readings
            @Override
            public void onClick(View view) {
                // Leaves only when I1() holds and a listener is attached; otherwise the click is
                // ignored.
                if (I1() && listener != null) {
                    listener.onAreaSaved(area.getArea().getId());
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Setup readings list
    public final void setupReadingsList() {
        recyclerView = (RecyclerView) u1().findViewById(R.id.area_readings_RVreadings);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(N0());
        layoutManager.D2(1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReadingsAdapter(N0(), settings, null);
        adapter.setOnItemClickListener(new ReadingsAdapter.OnItemClickListener() {
            @Override
            public void onDriveClick(int imeaspoint) {
                //  Drive to this meas point
                DriveMeFragment fragment = new DriveMeFragment();
                // The click position indexes area.getMeasPoints() directly, which matches because
                // refreshReadings gives the adapter that same list.
                fragment.newInstance(
                        ((Reading) area.getMeasPoints().get(imeaspoint)).getLatitude(),
                        ((Reading) area.getMeasPoints().get(imeaspoint)).getLongitude()
                ).O3(M0(), "DriveMeFragment");
            }

            @Override
            public void onDeleteClick(int p) {
                //  Delete this meas point from the area
                showDeleteMeasPointDialog((Reading) area.getMeasPoints().get(p), area.hasRefPoints());
            }
        });
        recyclerView.setAdapter(adapter);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Request SurveyPlan to show
    public final void setArea(SurveyPlan plan) {
        // A null plan is ignored, keeping the previous area and list contents.
        if (plan != null) {
            //  Hold reference to SurveyPlan
            area = plan;
            refreshReadings();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Update title if SurveyPlan details change
    public final void updateTitle() {
        // Both checks are needed because refreshReadings may run when the view no longer exists.
        if (area != null && u1() != null) {
            ((Toolbar) u1().findViewById(R.id.area_readings_TBareaheader)).setTitle(area.getArea().getName());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Refresh GNSS readings for a SurveyPlan
    public final void refreshReadings() {
        SurveyPlan plan = area;
        if (plan != null) {
            // The adapter receives the plan's own meas point list, so it needs setupReadingsList
            // to have run first.
            adapter.setReadings(plan.getMeasPoints());
            updateTitle();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Clear all readings of the area
    public final void clearAreaContents() {
        // The clear button's tint is turned off before, and whether or not, a DataManager is
        // present.
        setButtonTint((ImageButton) u1().findViewById(R.id.areareadings_bb_clear), false);
        DataManager database = MyApplication.dataManager;
        if (database != null) {
            // The first argument is a tag string naming the request, as in loadReadings and
            // removeReading.
            database.deleteFeature("AreaReadingsFragment.ClearAreaContents", area.getArea());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Collect readings
    public final void collectReadings() {
        // The dialog gets the area's meas point list and reports back through ReadingsCallback.
        CollectGnssReadingsFragment.newInstance(area.getMeasPoints(), "AreaReadingsFragment.CollectReadings")
                .O3(M0(), "CollectGnssReadingsFragment");
        updateBottomBarButtons();
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Load readings of the area
    public final void loadReadings(boolean moveToEnd) {
        DataManager database = MyApplication.dataManager;
        if (database != null) {
            importRunning = true;
            // The tag chosen by moveToEnd is the only difference between the two kinds of load
            // request.
            database.requestSurveyFeatures(moveToEnd ? "AreaReadingsFragment.MoveToEnd" : "AreaReadingsFragment",
                    areaId, true, true, false, false, false);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Remove meas point
    public final void removeReading(Reading reading) {
        DataManager database = MyApplication.dataManager;
        if (database != null) {
            // Removal goes through setMeasPoint with the area and the reading under a removal tag.
            database.setMeasPoint("AreaReadingsFragment.RemoveMeaspoint", area.getArea(), reading);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.area_readings, group, false);
    }

    @Override
    public void Y1() {
        super.Y1();
    }

    @Override
    public void h2() {
        super.h2();
    }

    @Override
    public void o2() {
        super.o2();
    }

    @Override
    public void p2() {
        super.p2();
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Interfaces
    public interface AreaReadingsListener {
        void onReadingsChanged();

        /**
         * Receives the id of the area being left, from the back key or toolbar navigation.
         */
        void onAreaSaved(long reference);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Async export file task
    public class ExportFileTask extends AsyncTask<Uri, Integer, Integer> {

        //  Output file
        public Uri fileUri;
        /**
         * Opened in doInBackground and closed in onPostExecute on the UI thread.
         */
        public OutputStream os;
        public BufferedOutputStream bos;

        //  Progress bar
        public ProgressBar progressBar;

        public ExportFileTask() {}

        //  Write readings to file
        @Override
        public Integer doInBackground(Uri... uris) {
            // Only the first URI is used.
            fileUri = uris[0];
            int i;
            try {
                //  Open writer
                os = MyApplication.getAppContext().getContentResolver().openOutputStream(fileUri);
                bos = new BufferedOutputStream(os);
                i = 0;
            } catch (Exception e) {
                //  Problem opening file
                Log.e("MobileTopographerGIS", "AreaReadingsFragment " + e.getMessage());
                return -1;
            }
            try {
                // The count is read again on each pass, so the loop follows the plan's current
                // size.
                for (; i < area.getMeasPointCount(); i++) {
                    Reading reading = (Reading) area.getMeasPoints().get(i);

                    //  Stop file save
                    if (cancelRequested) {
                        return -2;
                    }

                    // Each line holds id, latitude and longitude with 8 decimals, altitude and
                    // ellipsoid height with 2, accuracies and DOPs with 1, and the timestamp;
                    // Locale.US keeps a point as decimal separator so it never clashes with the
                    // comma delimiter.
                    bos.write((reading.getId() + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.8f", reading.getLatitude()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.8f", reading.getLongitude()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.2f", reading.getAltitude()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.2f", reading.getEllipsoidHeight()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getHorizontalAccuracy()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getVerticalAccuracy()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getHdop()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getVdop()) + ", ").getBytes());

                    //  Location date and time in milliseconds
                    bos.write((reading.getTimestamp() + LINE_SEPARATOR).getBytes());

                    // Flushing per reading puts each finished line into the stream before the next
                    // cancel check.
                    bos.flush();

                    //  Update progress
                    publishProgress(i);
                }
            } catch (Exception e) {
                Log.e("TAG", "AreaReadingsFragment " + e.getMessage());
                return -1;
            }
            // 0 means every reading was written.
            return 0;
        }

        //  Finished writing file
        @Override
        public void onPostExecute(Integer result) {
            // Both streams are closed before reporting; if a close throws, -1 is reported whatever
            // the background result was.
            try {
                bos.close();
                os.close();
                onSaveListFinished(result, fileUri);
            } catch (Exception e) {
                Log.e("TAG", "AreaReadingsFragment " + e.getMessage());
                onSaveListFinished(-1, fileUri);
            }
            super.onPostExecute(result);
        }

        //  Progress
        @Override
        public void onProgressUpdate(Integer... progress) {
            ProgressBar bar = progressBar;
            if (bar != null) {
                bar.setProgress(progress[0].intValue());
            }
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPreExecute() {
            // Without a u1() result no bar is stored, and onProgressUpdate then skips updates.
            if (u1() != null) {
                showLoadOrSaveProgress(true, 2);
                ProgressBar bar = (ProgressBar) u1().findViewById(R.id.area_readings_PBloadorsave);
                progressBar = bar;
                if (bar != null) {
                    // The maximum equals the meas point count, matching the indices published
                    // during the loop.
                    bar.setMax(area.getMeasPointCount());
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Async import file task
    public class ImportFileTask extends AsyncTask<Uri, Integer, Integer> {
        /**
         * These flags select which DXF entity kinds addEntityReadings uses; the constructor leaves
         * them false.
         */
        public boolean importCircles;
        public boolean importArcs;
        public boolean importLines;
        public boolean importPolylines;
        /**
         * zone and hemisphere are passed unchanged to FullPoint.convert for every point.
         */
        public int zone;
        public String hemisphere;
        /**
         * Decides whether a point's z becomes altitude or ellipsoid height.
         */
        public boolean zIsAltitude;
        public boolean swapXY;
        public int fileCode;
        public int fileLength;
        public int shapefileVersion;
        public int shapeType;
        public String projectionWkt;
        public String fieldName;
        public int recordNumber;
        public int contentLength;
        public int recordShapeType;
        public int numParts;
        public int numPoints;
        public double xMin;
        public double yMin;
        public double xMax;
        public double yMax;
        public int fieldCount;
        public String fieldValue;
        public double zMin;
        public double zMax;
        public double mMin;
        public double mMax;
        public long bytesRead;
        public ProgressBar progressBar;
        public boolean hasName;
        public boolean hasX;
        public boolean hasY;
        public boolean hasZ;
        public boolean hasCode;
        public boolean hasDescription;
        public boolean hasDate;
        public boolean hasTime;
        public boolean hasHrms;
        public boolean hasVrms;
        public boolean hasHdop;
        public boolean hasVdop;
        public boolean importPoints;
        /**
         * Defaults that the constructor replaces.
         */
        public int fileType = 1;
        public String delimiter = ",";
        public int skipLines = 0;
        public int[] columnOrder = null;
        public boolean ignoreInvalidLines = false;
        public int linesRead = 0;
        public int errorLine = -1;
        /**
         * Every successfully converted point is appended here.
         */
        public ArrayList readings = new ArrayList<>();
        public ArrayList files;
        public Bundle extras;
        public String requestTag;

        /**
         * Only these eight values are set; the import flags, zone, hemisphere and zIsAltitude keep
         * their field defaults until assigned elsewhere.
         */
        public ImportFileTask(int fileType, String delimiter, int skipLines, int[] columnOrder,
                boolean ignoreInvalidLines, ArrayList files, Bundle extras, String requestTag) {
            this.fileType = fileType;
            this.delimiter = delimiter;
            this.skipLines = skipLines;
            this.ignoreInvalidLines = ignoreInvalidLines;
            this.columnOrder = columnOrder;
            this.files = files;
            this.extras = extras;
            this.requestTag = requestTag;
        }

        //  Convert the chosen points, line ends and polyline vertices to readings
        public final int addEntityReadings(ArrayList points, ArrayList lines, ArrayList polylines) {
            // One FullPoint is reused for every conversion, so each result is read before the next
            // convert call.
            FullPoint fullPoint = new FullPoint();
            fullPoint.setCoordinateSystem(settings.coordinateSystem);
            // Clears the caller's own list, so plain points are dropped when importPoints is
            // false.
            if (!importPoints) {
                points.clear();
            }
            if (importLines) {
                // Each line adds both ends, so three lines add six points, and a shared end point
                // appears twice.
                for (int i = 0; i < lines.size(); i++) {
                    points.add(((DxfLineEntity) lines.get(i)).start);
                    points.add(((DxfLineEntity) lines.get(i)).end);
                }
            }
            if (importPolylines) {
                for (int i = 0; i < polylines.size(); i++) {
                    // Polyline vertices are appended in their stored order.
                    points.addAll(((DxfPolylineEntity) polylines.get(i)).points);
                }
            }
            for (int i = 0; i < points.size(); i++) {
                int system = settings.coordinateSystem;
                double x = ((DxfPoint) points.get(i)).x;
                double y = ((DxfPoint) points.get(i)).y;
                boolean altitudeGiven = zIsAltitude;
                double ellipsoidHeight = Double.NaN;
                // With zIsAltitude true a z of 312.5 becomes altitude 312.5 and ellipsoid height
                // NaN; with it false the values swap roles.
                double altitude = altitudeGiven ? ((DxfPoint) points.get(i)).z : Double.NaN;
                if (!zIsAltitude) {
                    ellipsoidHeight = ((DxfPoint) points.get(i)).z;
                }
                fullPoint.convert(system, "", x, y, altitude, ellipsoidHeight, zone, hemisphere);
                // Points that fail conversion are skipped, so there can be fewer readings than
                // points.
                if (!fullPoint.hasError()) {
                    // New readings get id -1, -1 for both accuracies and both DOPs, and the import
                    // time as timestamp.
                    readings.add(new Reading(-1L, fullPoint.getLatitude(), fullPoint.getLongitude(),
                            fullPoint.getAltitude(), fullPoint.getEllipsoidHeight(), -1.0, -1.0, -1.0, -1.0,
                            System.currentTimeMillis()));
                }
            }
            // Returns 0 whether or not any point converted.
            return 0;
        }

        //  Shapefiles come as three files, the other types as one
        @Override
        public Integer doInBackground(Uri... uris) {
            // Type 5 goes to the DXF importer, 6 and 7 to the shapefile importer, which needs at
            // least three URIs, and every other type to the text importer with the first URI.
            int type = fileType;
            if (type != 5) {
                if (type != 6 && type != 7) {
                    return importTextFile(uris[0]);
                }
                return importShapefile(uris[0], uris[1], uris[2]);
            }
            return importDxfFile(uris[0]);
        }
    }
}
