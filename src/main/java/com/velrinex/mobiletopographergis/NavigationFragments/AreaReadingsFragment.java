/*
 * Shows and edits the GNSS readings of one survey area: adding them by hand or by GNSS collection,
 * deleting or clearing them, saving and reloading a comma text copy, importing text, CSV, DXF or
 * shapefile data, and exporting six formats. Edits go to the shared DataManager as string-tagged
 * requests, and resultListener routes each reply by its tag to refresh the list and toast the
 * outcome. File work runs in AsyncTask inner classes that read area and settings, poll
 * cancelRequested and hand their result back to fragment methods on the UI thread. Imports run
 * FileInfoTask to check a file, then FileImportTask to convert it.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import androidx.documentfile.provider.DocumentFile;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.Calendar;
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.ArItem;
import unnamed.AreaMeasPointLink;
import unnamed.AreaStyle;
import unnamed.DataManager;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.ReadingsAdapter;
import unnamed.SurveyPlan;
import unnamed.UriResolver;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import androidx.appcompat.widget.Toolbar;
import java.util.ArrayList;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import unnamed.ExportWriter;
import unnamed.ShapefileGroup;
import unnamed.TextFileChecker;
import android.os.AsyncTask;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.FullPoint;
import android.transition.Slide;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfUtils;
import unnamed.ShapefileReader;
import java.util.Iterator;
import unnamed.DxfLayerEntry;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import unnamed.PointShapefileWriter;
import unnamed.SampleRecord;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import unnamed.DxfFileReader;
import unnamed.TextFormat;

/**
 * Each of the four implemented listener interfaces receives the result of a child dialog that this
 * fragment shows with getChildFragmentManager: a typed-in point, a list of collected GNSS
 * readings, a chosen export file type, and the parameters for a checked import file. The fragment
 * keeps no readings list of its own. area holds the plan last loaded from the DataManager, and the
 * adapter displays its readings.
 */
public class AreaReadingsFragment extends Fragment implements GetPointWithAltitudeFragment.PointListener, CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener, GetImportParametersFragment.ImportParametersListener {

    /**
     * Created in setupReadingsList from onViewCreated, so it is null before the view exists. Row
     * positions reported by the adapter's click listener are used as indexes into
     * area.getMeasPoints().
     */
    public RecyclerView recyclerView;
    public ReadingsAdapter adapter;
    /**
     * Kept as a field because onAreaDetailsLoaded switches it to stack from the end when a reload
     * was requested with moveToEnd. That makes the list open at its newest rows.
     */
    public LinearLayoutManager layoutManager;

    public boolean importRunning = false;
    /**
     * One launcher serves every file picker here. Each caller first calls configure with its own
     * ResultCallback and then calls launch, so the callback from the latest configure is the one
     * that receives the chosen uri. It is built in onCreate and is null before that.
     */
    public ActivityLauncher filePicker = null;
    /**
     * Platform line ending appended after every record by ExportFileTask. CsvLoadTask reads the
     * records back with BufferedReader.readLine, which accepts any of the usual line endings.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Default name offered by the save picker, in the form yyyy-mm-ddA.pts. %1$tY takes the year
     * from the Calendar, and each %< reuses that same argument for the month and the day. The name
     * is built once, when the instance is created.
     */
    public String defaultFileName = String.format( "%1$tY-%<tm-%<td", Calendar.getInstance() ) + "A.pts";

    /**
     * Loaded in onCreate and replaced in onResume. The picker start folder (appFolder), the
     * coordinate system code used for every conversion and the two unit settings used by the
     * exports all come from here.
     */
    public AppSettings settings;

    /**
     * Implemented by the host activity. onReadingsChanged is called when the view is created.
     * onAreaSaved receives the area id when the user leaves through the back key or the toolbar
     * navigation icon.
     */
    public interface AreaReadingsListener { void onReadingsChanged(); void onAreaSaved(long newAreaId); }

    /**
     * Set in onAttach only when the context implements AreaReadingsListener, and cleared in
     * onDetach, so every call site checks it for null first.
     */
    public AreaReadingsListener listener;

    /**
     * Copies only the areaId entry from args into a fresh Bundle, defaulting to -1 when it is
     * missing. Any other entries in args are dropped.
     */
    public static AreaReadingsFragment newInstance(Bundle args) {
        AreaReadingsFragment fragment = new AreaReadingsFragment();
        Bundle b = new Bundle();
        b.putLong("areaId",args.getLong("areaId",-1L));
        fragment.setArguments(b);
        return fragment;
    }

    // The area being operated on in this instance
    public SurveyPlan area;
    /**
     * Read from the arguments on first creation and from saved state on restore. loadReadings asks
     * the DataManager for the area with this id, and the reply fills area.
     */
    public long areaId = -1L;

    public boolean moveInProgress = false;
    /**
     * Shared stop flag for every background task in this class. Each task's starter sets it to
     * false just before execute, the task loops poll it between records, and the view's back key
     * handler sets it to true. Because one flag serves all tasks, setting it stops whichever task
     * is running.
     */
    public boolean cancelRequested = false;

    /**
     * The single DataManager listener, registered in onCreate and removed in onDestroy. Replies
     * are matched by the tag string sent with each request. Methods that check the tag ignore
     * replies meant for others, while onAreaResult, onAreaLoaded and the refresh at the end of
     * onAreaDetailsLoaded act on any tag.
     */
    public final DataManager.DataCallback resultListener = new DataManager.DataCallback() {

        public void onAreaResult(int result, ArItem newArea, String tag) {

            // Any successful area result redisplays the cached area, then asks for fresh details
            // without scrolling the list to the end.
            if (result == 0) {
                refreshReadings();
                loadReadings(false);
            }

        }

        @Override
        public void onMeaspointsUpdated(int status, ArItem area, int total, String tag) {

            // Status 0 means the list was stored. On success the area's calculation is cleared
            // with a tag that names this step. See onAreaLoaded for how such a tag decides whether
            // the refreshed list scrolls to the end.
            switch (tag) {
                case "AreaReadingsFragment.AddMeaspointsList":
                    if (status == 0) {
                        if (MyApplication.gisEngine != null) {
                            MyApplication.gisEngine.requestAreaCalculationClear("AreaReadingsFragment.ClearCalculation.After.AddMeaspointsList", area);
                        }
                        MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_readinglistadded, Toast.LENGTH_LONG);
                    } else {
                        MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_erroraddingreadinglist, Toast.LENGTH_LONG);
                    }
                    break;
                // The calculation is cleared only after a successful load. onLoadListFinished
                // still runs for every status, so the load button and the progress strip are reset
                // even on failure.
                case "AreaReadingsFragment.LoadList" :
                    if (status == 0) {
                        if (MyApplication.gisEngine != null) {
                            MyApplication.gisEngine.requestAreaCalculationClear("AreaReadingsFragment.ClearCalculation.After.LoadList", area);
                        }
                    }
                    onLoadListFinished(status);
                    break;
                // The DataManager's total becomes the count shown in the import toast. Through
                // onImportListFinished, a status of 0 also reloads the list scrolled to the end.
                case "AreaReadingsFragment.ImportReadings" :
                    onImportListFinished(status,true,total);
                    break;
            }
        }

        @Override
        public void onMeasPointStored(int status, Reading reading, AreaMeasPointLink areaMeasPointLink, String tag) {
            // Reply to the single point added in onPointResult. The toast depends only on status,
            // and the parent area of the new link is passed on for the calculation clear.
            if (tag.equals("AreaReadingsFragment.CreateMeaspoint")) {
                if (status == 0) {
                    if (MyApplication.gisEngine != null) {
                        MyApplication.gisEngine.requestAreaCalculationClear("AreaReadingsFragment.ClearCalculation.After.CreateMeaspoint", (ArItem) areaMeasPointLink.getParentArea());
                    }
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_readingadded, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_erroraddingreading, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        public void onMeasPointRemoved(int status, Reading reading, AreaMeasPointLink areaMeasPointLink, String tag) {

            // Status -2 reports a cancelled deletion and gets its own toast. Any other nonzero
            // status is treated as an error.
            if (tag.equals("AreaReadingsFragment.RemoveMeaspoint")) {
                if (status == 0) {
                    if (MyApplication.gisEngine != null) {
                        MyApplication.gisEngine.requestAreaCalculationClear("AreaReadingsFragment.ClearCalculation.After.RemoveMeaspoint", areaMeasPointLink.getParentArea());
                    }
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.measpointdeleted, Toast.LENGTH_LONG);
                } else if (status == -2) {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.measpointdeletionerror, Toast.LENGTH_LONG);
                }
            }

        }

        @Override
        public void onAreaDetailsLoaded(SurveyPlan surveyPlan, String tag) {
            // Both tags come from loadReadings. The new plan replaces area before the list
            // refreshes, and the MoveToEnd variant also makes the list stack from its end so the
            // newest readings are in view.
            if (tag.equals("AreaReadingsFragment") || tag.equals("AreaReadingsFragment.MoveToEnd")) {
                moveInProgress = false;
                setArea(surveyPlan);
                if (tag.equals("AreaReadingsFragment.MoveToEnd")) {
                    layoutManager.setStackFromEnd(true);
                }
            }
            // Runs for every tag, so details requested elsewhere still redraw the list with
            // whatever area currently holds.
            refreshReadings();
        }

        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onAreaContentsCleared(int status, ArItem area, String tag) {

            // The tag may carry a uri after '='
            String[] scratch = tag.split("=");

            // For example, openLoadListPicker sends AreaReadingsFragment.LoadList= followed by the
            // picked uri string. After the split, scratch[0] is the tag and scratch[1] is the uri
            // that the CSV load reads once the clear has succeeded. Successful replies for tags
            // not listed here, such as ClearAreaContents, cause no action.
            if (status == 0) {
                switch (scratch[0]) {
                    case "AreaReadingsFragment.ClearContents":
                        MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.measpointscleared, Toast.LENGTH_LONG);
                        refreshReadings();
                        loadReadings(false);
                        break;
                    case "AreaReadingsFragment.LoadList" :
                        cancelRequested = false;
                        // The flag is reset before the load starts, so a back press during an
                        // earlier task does not stop this one at its first line.
                        new CsvLoadTask().execute(new Uri[]{Uri.parse(scratch[1])});
                        break;
                }
            } else {
                // A failed clear is toasted for every tag. The load and import flows are also
                // finished here so their buttons and progress strip are reset. On this path
                // CsvLoadTask is not started for the load.
                MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.errorclearingmeaspoints, Toast.LENGTH_LONG);
                switch (scratch[0]) {
                    case "AreaReadingsFragment.LoadList" :
                        onLoadListFinished(status);
                        break;
                    case "AreaReadingsFragment.ImportReadings" :
                        onImportListFinished(status,true,0);
                        break;
                }
            }

        }

        public void onDataIdle() {
        }

        @Override
        public void onAreaUpdated(int status, ArItem area, AreaStyle style, String tag) {

            // Only successful edits tagged EditArea trigger the refresh and the reload.
            if (tag.equals("AreaReadingsFragment.EditArea")) {
                if (status == 0) {
                    refreshReadings();
                    loadReadings(false);
                }
            }

        }

        @Override
        public void onAreaLoaded(int status, ArItem area, String tag) {
            // Every successful load refreshes and then reloads. The reload scrolls to the end
            // unless the tag is one of the three listed. Replies tagged
            // ClearCalculation.After.AddMeaspointsList or ClearCalculation.After.CreateMeaspoint
            // therefore move the list to its newest readings, while after a removal or a list load
            // the list keeps its position.
            if (status == 0) {
                refreshReadings();
                loadReadings(!tag.equals("AreaReadingsFragment.ClearCalculation")
                        && !tag.equals("AreaReadingsFragment.ClearCalculation.After.RemoveMeaspoint")
                        && !tag.equals("AreaReadingsFragment.ClearCalculation.After.LoadList")
                );
            }
        }

    };

    /**
     * Starts an export. The export button is tinted and ExportFileTypeFragment asks for a format.
     * The choice comes back through onExport, which opens a create-document picker.
     */
    public final void exportReadings() {
        ((MainActivity) getActivity()).getService().recordFailure();
        if (getView() != null) {
            setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_export), true);
        }
        ExportFileTypeFragment.newInstance(getResources().getString(R.string.exportlist), 1, "AreaReadingsFragment.ExportReadings").show(getChildFragmentManager(),"ExportContentsFragment");
    }

    /**
     * Result codes: 0 keeps the written document. -2 (cancelled) and any other code delete it when
     * a uri is known, so a partly written file is not left behind. The uri is null when no
     * document exists yet, as after a cancelled picker.
     */
    public final void requestExportListFinished(int result, Uri contentsUri) {

        if (result == 0) {
            MapUtils.showToastResource(getContext(), R.drawable.export, R.string.areareadings_listexported, Toast.LENGTH_LONG);
        } else if (result == -2) {
            if (contentsUri != null) {
                try {
                    // A NullPointerException from the lookup or the delete is logged, and the
                    // cancel toast below still shows.
                    DocumentFile.fromSingleUri(MyApplication.getAppContext(),contentsUri).delete();
                } catch (NullPointerException npe) {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment.requestExportListFinished(): Error deleting uri. " + npe.getMessage());
                }
            }
            MapUtils.showToastResource(getContext(), R.drawable.export, R.string.areareadings_exportinglistcancelled, Toast.LENGTH_LONG);
        } else {
            // delete the incomplete export
            if (contentsUri != null) {
                try {
                    DocumentFile.fromSingleUri(MyApplication.getAppContext(),contentsUri).delete();
                } catch (NullPointerException npe) {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment.requestExportListFinished(): Error deleting uri. " + npe.getMessage());
                }
            }
            MapUtils.showToastResource(getContext(), R.drawable.export, R.string.areareadings_exportinglisterror, Toast.LENGTH_LONG);
        }

        // The progress strip and the tint are reset only while the view exists. After the view is
        // gone there is nothing to update.
        if (getView() != null) {
            showLoadOrSaveProgress(false, 4);
            setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_export), false);
        }

    }

    /**
     * Passes NaN for all four numeric arguments. The entered point arrives in onPointResult
     * together with a result code.
     */
    public final void showAddPointDialog() {
        GetPointWithAltitudeFragment.newInstance(Double.NaN, Double.NaN, Double.NaN, Double.NaN, false,getString(R.string.enterpoint), "AreaReadingsFragment.GetPointWithAltitude").show(getChildFragmentManager(),"GetPointWithAltitudeFragment");
    }

    /**
     * Starts an import. The user picks one file or, for a shapefile, the .shp, .shx and .dbf files
     * together. A single file is routed by its extension, and a group of files must form one
     * complete shapefile. Each path ends either in FileInfoTask, which checks the file, or in
     * onImportListFinished with an error or cancel code.
     */
    public final void importReadings() {
        ((MainActivity) getActivity()).getService().recordFailure();
        if (getView() != null) {
            setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_import),true);
        }
        filePicker.configure(5,"android.intent.action.OPEN_DOCUMENT",null, null, Uri.parse(settings.appFolder),true, new ActivityLauncher.ResultCallback() {
            @Override
            public void onUriSelected(Uri uri, int action) {
                // Upper-casing makes the match case-insensitive, so data.csv and DATA.CSV take the
                // same branch.
                String ext = MapUtils.getFileExtension(getContext(), uri).toUpperCase();
                switch (ext) {
                    case "CSV" :
                        // CSV files first get a delimiter choice. The dialog then starts
                        // FileInfoTask with the chosen index.
                        showImportDelimiterDialog(uri, "AreaReadingsFragment.ImportReadings");
                        break;
                    case "DBF" :
                    case "SHP" :
                    case "SHX" :
                        // Shapefile parts have to be chosen together and not individually
                        onImportListFinished(-5,true,0);
                        break;
                    case "DXF" :
                    case "TXT" :
                    case "ZIP" :
                        // These types are checked with delimiter index 0, a comma. For TXT files
                        // that comma is what readCsv splits on.
                        cancelRequested = false;
                        new FileInfoTask(0, "AreaReadingsFragment.ImportReadings").execute(new Uri[]{uri});
                        break;
                    default :
                        // Code -4 shows the unsupported-file-type toast.
                        onImportListFinished(-4,true,0);
                }
            }

            @Override
            public void onUrisSelected(Uri[] uris, int action) {
                // Names are compared without their extensions. The name of uris[0] is the one
                // every other file must match.
                String uriname = MapUtils.getFileName(uris[0], false);
                Uri shp = null;
                Uri shx = null;
                Uri dbf = null;
                boolean filesMatch = true;
                for (Uri u : uris) {
                    // The non-short-circuit & still evaluates every name. For example, site.shp,
                    // site.shx and other.dbf leave filesMatch false, and the import ends with -5.
                    filesMatch = filesMatch & MapUtils.getFileName(u, false).equals(uriname);
                    String ext = MapUtils.getFileExtension(getContext(), u).toUpperCase();
                    switch (ext) {
                        case "SHP":
                            shp = u;
                            break;
                        case "SHX":
                            shx = u;
                            break;
                        case "DBF":
                            dbf = u;
                            break;
                        default :
                            break;
                    }
                }
                // The selection must be exactly three files, one per extension, sharing one base
                // name. They are passed in shp, shx, dbf order, the order
                // FileInfoTask.doInBackground reads from params. Four files fail here, and so do
                // two .shp files with a .dbf.
                if (uris.length==3 && filesMatch && shp!=null && shx!=null && dbf!=null) {
                    new FileInfoTask(0, "AreaReadingsFragment.ImportReadings").execute(new Uri[]{shp,shx,dbf});
                } else {
                    onImportListFinished(-5,true,0);
                }
            }

            @Override
            public void onCancelled(int action) {
                // Cancelling the picker reports -2, which untints the import button and shows the
                // cancel toast.
                onImportListFinished(-2,true,0);
            }
        });
        MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.areareadings_importinglistshapeerror, Toast.LENGTH_LONG);
        filePicker.launch();
    }

    public boolean bottomBarAnimated = false;


    /**
     * Ends every import path. It untints the import button, hides the progress strip and, when
     * toastMessage is true, toasts the outcome. Callers pass false when a more specific message
     * was already shown. Codes: 0 success (reloads and scrolls to the end), -1 error, -2 and -3
     * cancelled, -4 unsupported type, -5 incomplete shapefile. Any other code shows nothing.
     */
    public final void onImportListFinished(int importStatus, boolean toastMessage, int importedPoints) {
        if (getView() != null) {
            ImageButton button = getView().findViewById(R.id.areareadings_bb_import);
            setButtonTint(button, false);
            showLoadOrSaveProgress(false, 3);
        }
        if (toastMessage) {
            switch (importStatus) {
                case 0:
                    // Success reloads with moveToEnd so the newly added readings are in view, and
                    // importedPoints fills the count in the toast.
                    loadReadings(true);
                    MapUtils.showToastText(getContext(), R.drawable.ic_import,
                            getString(R.string.areareadings_listimported, importedPoints), Toast.LENGTH_LONG);
                    break;
                case -1:
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import,
                            R.string.areareadings_importinglisterror, Toast.LENGTH_LONG);
                    break;
                case -3:
                case -2:
                    // cancelled
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import,
                            R.string.areareadings_importinglistcancelled, Toast.LENGTH_LONG);
                    break;
                case -4:
                    // unsupported file type
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import,
                            R.string.areareadings_importinglistunsupportederror, Toast.LENGTH_LONG);
                    break;
                case -5:
                    // shapefile error
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import,
                            R.string.areareadings_importinglistshapeerror, Toast.LENGTH_LONG);
                    break;
            }
        }
    }

    /**
     * With no readings there is nothing to replace, so the picker opens directly and the file is
     * loaded without a clear. Otherwise a confirmation dialog comes first, and the existing
     * readings are cleared before the file is loaded.
     */
    public final void startLoadList() {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_load);
            setButtonTint(imageButton, true);
        }
        if (area.getMeasPointCount() == 0)
            openLoadListPicker(false);
        else
            showLoadListDialog();
    }

    /**
     * Ends every load path. It untints the load button and hides the progress strip before showing
     * the toast.
     */
    public final void onLoadListFinished(int loadStatus) {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_load);
            setButtonTint(imageButton, false);
            showLoadOrSaveProgress(false, 1);
        }
        // -1 and -3 both show the load error and the readings now stored, as the clear before
        // the load may have gone through. Any code not listed shows no toast.
        switch (loadStatus) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.load_list,
                        R.string.areareadings_listloaded, Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                MapUtils.showToastResource(getContext(), R.drawable.load_list,
                        R.string.areareadings_loadinglisterror, Toast.LENGTH_LONG);
                refreshReadings();
                loadReadings(false);
                break;
            case -2:
                MapUtils.showToastResource(getContext(), R.drawable.load_list,
                        R.string.areareadings_loadinglistcancelled, Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Called when the import parameters dialog closes. Status 0 starts FileImportTask with the
     * chosen format, delimiter, columns and options. uri2 and uri3 carry the shapefile index and
     * attribute files and are not read for other formats. Any other status ends the import, using
     * that status as its toast code.
     */
    @Override
    public void onImportParametersResult(int importStatus, Uri uri1, Uri uri2, Uri uri3, int importFormat,
                                         String delimiter, boolean hasHeader, int recordCount, int[] columns,
                                         ArrayList fields, Bundle options,
                                         String fileName) {
        if (importStatus == 0) {
            FileImportTask fileImportTask = new FileImportTask(importFormat, delimiter, recordCount,
                                        columns, hasHeader, fields, options, fileName);
            Uri[] uriArray = new Uri[]{uri1, uri2, uri3};
            fileImportTask.execute(uriArray);
        } else {
            onImportListFinished(importStatus, true, 0);
        }
    }

    /**
     * Saves the readings as a comma text file. The button is tinted, a create-document picker
     * offers defaultFileName in appFolder, and saveList writes to the chosen uri.
     */
    public final void startSaveList() {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_save);
            setButtonTint(imageButton, true);
        }

        filePicker.configure(5,
                Intent.ACTION_CREATE_DOCUMENT,
                defaultFileName,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"),
                Uri.parse(settings.appFolder),
                false,
                new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int resultCode) {
                        saveList(uri);
                    }
                    @Override
                    public void onUrisSelected(Uri[] uris, int resultCode) {
                        // not implemented
                    }
                    @Override
                    public void onCancelled(int requestCode) {
                        // No document exists yet, so the null uri means nothing is deleted.
                        onSaveListFinished(-2, null);
                    }
                });
        filePicker.launch();
    }

    /**
     * Ends every save path. Code 0 keeps the document. Codes -1 and -3 (error) and -2 (cancelled)
     * delete it when a uri is known, so no partial file is left. Any other code only resets the
     * button and the progress strip.
     */
    public final void onSaveListFinished(int exportStatus, Uri uri1) {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_save);
            setButtonTint(imageButton, false);
            showLoadOrSaveProgress(false, 2);
        }
        switch (exportStatus) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.save,
                        R.string.areareadings_listsaved, Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                if (uri1 != null) {
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), uri1).delete();
                    } catch (NullPointerException ne) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.requestSaveListFinished(): Error deleting uri. " + ne.getMessage());
                    }
                }
                MapUtils.showToastResource(getContext(), R.drawable.save,
                        R.string.areareadings_savinglisterror, Toast.LENGTH_LONG);
                break;
            case -2:
                if (uri1 != null) {
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), uri1).delete();
                    } catch (NullPointerException ne) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.requestSaveListFinished(): Error deleting uri. " + ne.getMessage());
                    }
                }
                MapUtils.showToastResource(getContext(), R.drawable.save,
                        R.string.areareadings_savinglistcancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Slides each visible bottom bar button back to its resting place, staggered by 100 ms. With
     * all seven visible, save starts after 300 ms and export after 900 ms. Hidden buttons take no
     * slot, so with only load and import visible they start at 300 and 400 ms. hideBottomBar must
     * have moved the buttons down first for this to show any motion.
     */
    public final void animateBottomBarIn() {
        int animDelay = 300;
        if (getView() != null) {
            int toolBarHeight = getView().findViewById(R.id.areareadings_LL_bottombar).getHeight();

            // animate() starts on its own on the next frame, so no start call is needed. withLayer
            // draws the button through a hardware layer while it moves.
            if (getView().findViewById(R.id.areareadings_bb_save).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_save).animate().translationY(0).setStartDelay(animDelay).withLayer();
                animDelay += 100;
            }
            if (getView().findViewById(R.id.areareadings_bb_load).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_load).animate().translationY(0).setStartDelay(animDelay).withLayer();
                animDelay += 100;
            }
            if (getView().findViewById(R.id.areareadings_bb_clear).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_clear).animate().translationY(0).setStartDelay(animDelay).withLayer();
                animDelay += 100;
            }
            if (getView().findViewById(R.id.areareadings_bb_keyboard).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_keyboard).animate().translationY(0).setStartDelay(animDelay).withLayer();
                animDelay += 100;
            }
            if (getView().findViewById(R.id.areareadings_bb_satellite).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_satellite).animate().translationY(0).setStartDelay(animDelay).withLayer();
                animDelay += 100;
            }
            if (getView().findViewById(R.id.areareadings_bb_import).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_import).animate().translationY(0).setStartDelay(animDelay).withLayer();
                animDelay += 100;
            }
            if (getView().findViewById(R.id.areareadings_bb_export).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_export).animate().translationY(0).setStartDelay(animDelay).withLayer();
            }
        }
        // Cleared as soon as the animations are scheduled, not when they finish.
        bottomBarAnimated = false;
    }

    /**
     * Wires every bottom bar button. A click starts the action, and a long click shows the
     * button's content description as a toast. It dereferences getView(), so it must run from
     * onViewCreated or later.
     */
    public final void setBottomBarListeners() {

        getView().findViewById(R.id.areareadings_bb_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSaveList();
            }
        });

        getView().findViewById(R.id.areareadings_bb_save).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.save, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });
        getView().findViewById(R.id.areareadings_bb_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadList();
            }
        });
        getView().findViewById(R.id.areareadings_bb_load).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.load_list, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });
        getView().findViewById(R.id.areareadings_bb_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing an empty area only shows a toast. hasRefPoints decides which
                // confirmation text the dialog shows.
                if (area.getMeasPointCount() != 0) {
                    ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_clear);
                    setButtonTint(imageButton1, true);
                    showClearMeasPointsDialog(area.hasRefPoints());
                } else
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, Toast.LENGTH_LONG);
            }
        });
        getView().findViewById(R.id.areareadings_bb_clear).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.clear_list, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });
        getView().findViewById(R.id.areareadings_bb_keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard button stays tinted while the point dialog is open. onPointResult
                // removes the tint.
                ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_keyboard);
                setButtonTint(imageButton1, true);
                showAddPointDialog();
            }
        });
        getView().findViewById(R.id.areareadings_bb_keyboard).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.keyboard, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });
        getView().findViewById(R.id.areareadings_bb_satellite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The satellite button stays tinted while the collection dialog is open. onResult
                // removes the tint when the CollectReadings result arrives.
                ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_satellite);
                setButtonTint(imageButton1, true);
                collectReadings();
            }
        });
        getView().findViewById(R.id.areareadings_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.satellite, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });
        getView().findViewById(R.id.areareadings_bb_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importReadings();
            }
        });
        getView().findViewById(R.id.areareadings_bb_import).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.ic_import, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });
        getView().findViewById(R.id.areareadings_bb_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportReadings();
            }
        });
        getView().findViewById(R.id.areareadings_bb_export).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.export, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });
    }

    /**
     * Gives each toolbar menu item the same action as its bottom bar button. The menu exists only
     * after setupToolbar inflates it, which is why onViewCreated calls setupToolbar first.
     */
    public final void setMenuListeners() {
        Menu menu = (((Toolbar)getView().findViewById(R.id.area_readings_TBareaheader))).getMenu();

        menu.findItem(R.id.area_readings_action_load).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every toolbar item is gated by isAdded() and always returns true, so the click is
                // consumed even when the gate refuses it.
                if (isAdded())
                    startLoadList();
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isAdded())
                    startSaveList();
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isAdded()) {
                    if (area.getMeasPointCount() != 0) {
                        ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_clear);
                        setButtonTint(imageButton1, true);
                        showClearMeasPointsDialog(area.hasRefPoints());
                    } else
                        MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, Toast.LENGTH_LONG);
                }
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_keyboard).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isAdded()) {
                    ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_keyboard);
                    setButtonTint(imageButton, true);
                    showAddPointDialog();
                }
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_satellite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isAdded()) {
                    ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_satellite);
                    setButtonTint(imageButton, true);
                    collectReadings();
                }
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isAdded())
                    importReadings();
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_export).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isAdded())
                    exportReadings();
                return true;
            }
        });
    }
    /**
     * Saved and restored with the instance state. On restore, when it is false, onCreate calls
     * setArea with the current area field.
     */
    public boolean pendingRequestForData = false;
    /**
     * Same yyyy-mm-ddA.pts form as defaultFileName. It is saved and restored across recreation.
     */
    public String filename = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "A.pts";
    /**
     * Set by hideBottomBar and kept in the saved instance state.
     */
    public boolean bottomBarHidden = false;

    /**
     * Asks before clearing all readings, and OK is enabled only while the confirm checkbox is
     * ticked. The OK handler sends a clear request tagged ClearContents, whose success reply
     * toasts and reloads. It then calls clearAreaContents, which untints the clear button and
     * sends a second request tagged ClearAreaContents. Cancel and the back key toast the
     * cancellation and untint the button.
     */
    public final void showClearMeasPointsDialog(final boolean calculated) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setIcon(R.drawable.point_icon_color);
        builder.setTitle(R.string.clearmeaspoints);
        builder.setView(R.layout.iam_sure);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DataManager dataManager = MyApplication.gisEngine;
                if (dataManager != null) {
                    dataManager.requestAreaContentsClear("AreaReadingsFragment.ClearContents",
                            area.getArea());
                    clearAreaContents();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MapUtils.showToastResource(AreaReadingsFragment.this.getContext(), R.drawable.point_icon2,
                        R.string.clearmeaspointscancelled, Toast.LENGTH_LONG);
                AreaReadingsFragment fragment = AreaReadingsFragment.this;
                fragment.setButtonTint(
                        (ImageButton) fragment.getView().findViewById(R.id.areareadings_bb_clear), false);
            }
        });
        final AlertDialog dialog = builder.create();
        // Touching outside cannot dismiss the dialog, so it ends only through a button or the back
        // key, and each of those resets the clear button tint.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //write confirmation message
                TextView t = (TextView) dialog.findViewById(R.id.iam_sure_textview);
                // calculated comes from hasRefPoints, so the wording differs when the area has
                // reference points.
                t.setText(calculated ? R.string.clearmeaspointsconfirmation : R.string.clearmeaspointsconfirmationnocalculation);

                // enable the OK button only while the checkbox is ticked
                CheckBox cb = (CheckBox) dialog.findViewById(R.id.iam_sure_checkbox);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                // AlertDialog creates its buttons when it is shown, so getButton works only from
                // here. Starting with OK disabled forces the user to tick the checkbox before
                // confirming.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP gives one toast per back press instead of one for the
                // down event and one for the up event. Returning false lets the dialog's own back
                // handling still dismiss it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    MapUtils.showToastResource(AreaReadingsFragment.this.getContext(), R.drawable.point_icon2,
                            R.string.clearmeaspointscancelled, Toast.LENGTH_LONG);
                    AreaReadingsFragment fragment = AreaReadingsFragment.this;
                    fragment.setButtonTint(
                            (ImageButton) fragment.getView().findViewById(R.id.areareadings_bb_clear), false);
                }
                return false; // Pass on to other listeners.
            }

        });

        dialog.show();
    }

    /**
     * Same confirm-checkbox dialog as for clearing, for one reading. OK sends the removal request,
     * and onMeasPointRemoved toasts the result later. Cancel and back only show a toast.
     */
    public final void showDeleteMeasPointDialog(final Reading meas, final boolean calculated) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setIcon(R.drawable.point_icon_color);
        builder.setTitle(R.string.deletemeaspoint);
        builder.setView(R.layout.iam_sure);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (MyApplication.gisEngine != null) {
                    // Without a DataManager, the OK press does nothing at all.
                    removeReading(meas);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MapUtils.showToastResource(AreaReadingsFragment.this.getContext(), R.drawable.point_icon2,
                        R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // write confirmation message
                TextView t = (TextView) dialog.findViewById(R.id.iam_sure_textview);
                t.setText(calculated ? R.string.deletemeaspointconfirmation : R.string.deletemeaspointconfirmationnocalculation);
                // enable the OK button only while the checkbox is ticked
                CheckBox cb = (CheckBox) dialog.findViewById(R.id.iam_sure_checkbox);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                // disable OK button to start with
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    MapUtils.showToastResource(AreaReadingsFragment.this.getContext(), R.drawable.point_icon2,
                            R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
                }
                return false; // Pass on to other listeners.
            }

        });

        dialog.show();
    }

    /**
     * The listener is taken from the hosting context only when the context implements the
     * interface. Otherwise listener stays null and the callbacks to the host are skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AreaReadingsListener)
            listener = (AreaReadingsListener) context;
    }

    /**
     * Asks for the CSV delimiter before an export. The choice lives in a one-element array because
     * the anonymous listeners can only capture effectively final locals. Index 0, the first list
     * item, is preselected. OK starts ExportTask with the chosen index, which ExportTask turns
     * into a separator.
     */
    public final void showExportDelimiterDialog(final Uri dFile, final int exportType) {
        final int[] selectedDelimiter = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setIcon(R.drawable.export_color);
        builder.setTitle(R.string.selectdelimiter);
        builder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                selectedDelimiter[0] = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                cancelRequested = false;
                new ExportTask(exportType, selectedDelimiter[0]).execute(new Uri[]{dFile});
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancelling passes the created document to requestExportListFinished, which
                // deletes it.
                requestExportListFinished(-2, dFile);
            }
        });
        Dialog delimiterDialog = builder.create();
        delimiterDialog.setCanceledOnTouchOutside(false);
        delimiterDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // File is no longer needed, delete it
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), dFile).delete();
                    }
                    catch (NullPointerException npe) {
                        Log.e("MobileTopographerGIS",
                                "AreaReadingsFragment.showDelimiterDialog.onKey(): Error deleting uri. " + npe.getMessage());
                    }
                    requestExportListFinished(-2, dFile);
                }
                return false; // Pass on to other listeners.
            }
        });
        delimiterDialog.show();
    }

    /**
     * Same delimiter choice, for a CSV import. OK starts FileInfoTask with the chosen index, and
     * cancel or back end the import as cancelled.
     */
    public final void showImportDelimiterDialog(final Uri sourceUri, final String tag) {
        final int[] selectedDelimiter = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setIcon(R.drawable.ic_import_color);
        builder.setTitle(R.string.selectdelimiter);
        builder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                selectedDelimiter[0] = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                cancelRequested = false;
                new FileInfoTask(selectedDelimiter[0], tag).execute(new Uri[]{sourceUri});
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                onImportListFinished(-2, true, 0);
            }
        });
        Dialog delimiterDialog = builder.create();
        delimiterDialog.setCanceledOnTouchOutside(false);
        delimiterDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onImportListFinished(-2, true, 0);
                }
                return false; // Pass on to other listeners.
            }
        });
        delimiterDialog.show();
    }

    /**
     * Confirms replacing the existing readings with a loaded file. OK opens the picker with
     * clearFirst true, and cancel or back end the load as cancelled.
     */
    public final void showLoadListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setIcon(R.drawable.load_list_color);
        builder.setTitle(R.string.loadlist);
        builder.setView(R.layout.iam_sure);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                openLoadListPicker(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                onLoadListFinished(-2);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // write confirmation message
                TextView t = (TextView) dialog.findViewById(R.id.iam_sure_textview);
                t.setText(R.string.loadmeaspointsconfirmation);
                // enable the OK button only while the checkbox is ticked
                CheckBox cb = (CheckBox) dialog.findViewById(R.id.iam_sure_checkbox);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                // disable OK button to start with
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onLoadListFinished(-2);
                }
                return false; // Pass on to other listeners.
            }
        });
        dialog.show();
    }

    /**
     * Registers the listener, restores or reads the area id, builds the file launcher and loads
     * settings. setRetainInstance keeps this instance, with its area and flags, across
     * configuration changes instead of recreating it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        DataManager dataManager = MyApplication.gisEngine;
        // Registered here and removed in onDestroy; the two must stay paired, or the data manager keeps
        // calling a dead fragment.
        if (dataManager != null)
            dataManager.addListener(resultListener);

        // No saved state means a new fragment, so the id comes from the arguments set by
        // newInstance.
        if (savedInstanceState == null) {
            areaId = getArguments().getLong("areaId", -1L);
        }
        else {
            // On restore each value falls back to its current field value when the key is missing.
            // The keys must match those written in onSaveInstanceState.
            areaId = savedInstanceState.getLong("areaId", areaId);
            pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);
            filename = savedInstanceState.getString("filename", filename);
            bottomBarHidden = savedInstanceState.getBoolean("bottomBarHidden", bottomBarHidden);
            // setArea ignores null, so for a newly created instance this does nothing until the
            // area details arrive.
            if (!pendingRequestForData)
                setArea(area);
        }

        // openLoadListPicker uses this launcher, so it must not run before onCreate has been called.
        filePicker = new ActivityLauncher(this);
        setupTransitions();

        //get preferences
        settings = MapUtils.loadSettings(getActivity());
    }

    //shows or hides the progress indicator together with the status text.
    //showAction: true when showing progress, false when hiding it
    public final void showLoadOrSaveProgress(boolean showAction, int action) {
        // action selects the label: 1 loading, 2 saving, 3 importing, 4 exporting, 5 unzipping.
        // Any other value, such as the 6 used by FileInfoTask, shows checking.
        if (getView() != null) {
            TextView t = (TextView) getView().findViewById(R.id.area_readings_TVloadorsave);
            //set the status text
            t.setText(action == 1 ? R.string.loading : action == 2 ? R.string.saving : action == 3 ?
                    R.string.importing : action == 4 ? R.string.exporting : action == 5 ? R.string.unzipping : R.string.checking);

            View ll = getView().findViewById(R.id.area_readings_LLloadorsave);
            ll.setVisibility(showAction ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tints the icon with the accent colour while its action runs and clears the filter
     * afterwards. From API 23 the colour is read with the two-argument getColor, passing no theme.
     * Older versions use the one-argument form.
     */
    public final void setButtonTint(ImageButton button, boolean isSelected) {
        if (isSelected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                button.setColorFilter(getResources().getColor(R.color.colorAccent, null));
            }
            else
                button.setColorFilter(getResources().getColor(R.color.colorAccent));

        }
        else {
            button.clearColorFilter();
        }
    }

    /**
     * Disables the button and also dims it to 30% opacity, so the disabled state is visible.
     */
    public final void setButtonEnabled(ImageButton button, boolean isEnabled) {
        button.setAlpha(isEnabled ? 1.0F : 0.3F);
        button.setEnabled(isEnabled);
    }

    /**
     * Result of the point entry dialog. The keyboard tint is always removed. Result 0 sends the
     * point to the DataManager, and any other result toasts a cancellation.
     */
    @Override
    public void onPointResult(int result, double latitude, double longitude, double altitude, double accuracy, String entryMethod) {
        setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_keyboard), false);
        //was ok pressed and is topographer available?
        if (result == 0) {
            DataManager dataManager = MyApplication.gisEngine;
            // The four zeros fill the remaining numeric fields of the new point, and the timestamp
            // is the current time. The reply arrives in onMeasPointStored tagged CreateMeaspoint.
            if (dataManager != null)
                dataManager.addMeasPoint("AreaReadingsFragment.CreateMeaspoint", area.getArea(), latitude, longitude, altitude, accuracy,
                        0.0, 0.0, 0.0, 0.0, System.currentTimeMillis());

            else
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_erroraddingreading, Toast.LENGTH_LONG);
        }
        else
            MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_addingreadingcancelled, Toast.LENGTH_LONG);
    }

    /**
     * Removing the listener here matches its registration in onCreate. Because the instance is
     * retained, this runs only when the fragment is finally destroyed, not on a configuration
     * change.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager dataManager = MyApplication.gisEngine;
        if (dataManager != null)
            dataManager.removeListener(resultListener);
    }

    @Override
    public void onDetach() {
        // The host reference is dropped so a detached fragment cannot call back into its former
        // activity.
        super.onDetach();
        listener = null;
    }

    /**
     * Result of the GNSS collection dialog. Tags other than CollectReadings are ignored.
     */
    @Override
    public void onResult(int result, ArrayList meas, String tag) {
        if (tag.equals("AreaReadingsFragment.CollectReadings")) {
            setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_satellite), false);
            // OK button was pressed
            if (result == 0) {
                if (MyApplication.gisEngine != null) {
                    // The collected readings are wrapped in an empty SurveyPlan because the
                    // DataManager takes a plan. The reply comes to onMeaspointsUpdated tagged
                    // AddMeaspointsList.
                    SurveyPlan collected = new SurveyPlan();
                    collected.setMeasPoints(meas);
                    MyApplication.gisEngine.queueAddMeaspointsList("AreaReadingsFragment.AddMeaspointsList", area.getArea(), collected);
                }
                else
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_erroraddingreadinglist, Toast.LENGTH_LONG);
            }
            else
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_addingreadinglistcancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs after the user has picked the export document. CSV (type 2) first asks for a delimiter.
     * Every other type starts ExportTask straight away with delimiter index 0.
     */
    public final void doExportList(Uri uri, int exportType) {
        Log.d("MobileTopographerGIS", "AreaReadingsFragment.doExportList(" + ExportWriter.fileTypeName(exportType) + ")");
        // only this export type asks for a delimiter first
        if (exportType == 2) {
            showExportDelimiterDialog(uri, exportType);
        }
        else {
            cancelRequested = false;
            new ExportTask(exportType, 0).execute(new Uri[]{uri});
        }
    }

    /**
     * Receives FileInfoTask's check. On -1 with a positive errorCount, a detailed message is
     * shown: shapefiles (types 6 and 7) use ShapefileGroup's text, and text, CSV and DXF files
     * (types 1, 2 and 5) use TextFileChecker's. Any other result opens the import parameters
     * dialog with what the check found.
     */
    public final void onImportChecked(int result, int errorCount, Uri uriMeas, Uri uriFaces, Uri uriSegments, int fileType,
                                      String delimiter, boolean hasHeaderRow, int fieldCount, int[] maxValueLengths,
                                      int defaultSymbol, ArrayList pointExamples, String tag) {
        if (result == -1) {
            if (errorCount > 0) {
                if (fileType != 1 && fileType != 2 && fileType != 5) {
                    if (fileType == 6 || fileType == 7) {
                        MapUtils.showToastText(getContext(), R.drawable.ic_import, ShapefileGroup.describeError(errorCount), Toast.LENGTH_LONG);
                    }
                }
                else {
                    MapUtils.showToastText(getContext(), R.drawable.ic_import, TextFileChecker.getStatusMessage(errorCount), Toast.LENGTH_LONG);
                }
            }
            // The general error toast appears only when no detailed message was shown, that is,
            // when errorCount is 0 or less.
            onImportListFinished(result, errorCount <= 0, fieldCount);
        }
        else {
            // ask again for the import parameters
            GetImportParametersFragment.newInstance(0, uriMeas, uriFaces, uriSegments, fileType, delimiter, hasHeaderRow,
                    fieldCount, maxValueLengths, defaultSymbol, pointExamples, tag)
                    .show(getChildFragmentManager(), "GetImportParameters");
        }
    }

    /**
     * Result of FileImportTask. Success queues the converted readings under the task's tag, and
     * onMeaspointsUpdated finishes the import when that tag is ImportReadings. Failure ends the
     * import at once with the task's code.
     */
    public final void addImportedReadings(int result, int count, ArrayList readings, String tag) {
        if (result == 0) {
            SurveyPlan imported = new SurveyPlan(null, readings, null, null, null, -1, -1, -1, false);
            DataManager dataManager = MyApplication.gisEngine;
            if (dataManager != null) {
                dataManager.queueAddMeaspointsList(tag, area.getArea(), imported);
            }
        }
        else {
            onImportListFinished(result, true, 0);
        }
    }

    /**
     * Resets the stop flag, shows the saving strip and writes the readings in the background. The
     * task's onPreExecute sets the bar's maximum.
     */
    public final void saveList(Uri uri) {
        cancelRequested = false;
        showLoadOrSaveProgress(true, 2);
        new ExportFileTask().execute(new Uri[]{uri});
    }

    // buttons that need readings are only enabled when the area has some
    public final void updateBottomBar() {
        if (area != null && getView() != null) {
            getView().findViewById(R.id.areareadings_bb_save).setEnabled(area.getMeasPointCount() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.areareadings_bb_save), area.getMeasPointCount() != 0);
            getView().findViewById(R.id.areareadings_bb_clear).setEnabled(area.getMeasPointCount() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.areareadings_bb_clear), area.getMeasPointCount() != 0);
            getView().findViewById(R.id.areareadings_bb_export).setEnabled(area.getMeasPointCount() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.areareadings_bb_export), area.getMeasPointCount() != 0);
        }
    }

    /**
     * Reloads settings in case they were changed on another screen. The old values are copied
     * first so the three displayed settings can be compared, and the adapter reformats only when
     * one of them changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppSettings oldSettings = new AppSettings(settings);
        AppSettings newSettings = MapUtils.loadSettings(getContext());
        settings = newSettings;
        // refresh the list only when a setting it displays has changed
        if (newSettings.crsCode != oldSettings.crsCode
                || newSettings.unitsEnz != oldSettings.unitsEnz
                || newSettings.units != oldSettings.units) {
            ReadingsAdapter readingsAdapter = adapter;
            if (readingsAdapter != null) {
                readingsAdapter.applySettings(newSettings);
            }
        }
        // The fragment's key listener receives the back key only while its view has focus, so
        // focus is taken again on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        updateBottomBar();
        updateTitle();
    }

    /**
     * Opens the picker for a saved list. With clearFirst, the readings are cleared first and the
     * uri travels inside the clear request's tag, so onAreaContentsCleared starts CsvLoadTask when
     * the clear succeeds. Without clearFirst, the file is loaded at once.
     */
    public final void openLoadListPicker(final boolean clearFirst) {
        filePicker.configure(5, "android.intent.action.OPEN_DOCUMENT", null,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"),
                Uri.parse(settings.appFolder), false, new ActivityLauncher.ResultCallback() {
            @Override
            public void onUriSelected(Uri uri, int requestCode) {
                if (clearFirst) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null) {
                        dataManager.requestAreaContentsClear("AreaReadingsFragment.LoadList=" + uri.toString(),
                                area.getArea());
                    }
                }
                else {
                    new CsvLoadTask().execute(new Uri[]{uri});
                }
            }

            @Override
            public void onCancelled(int requestCode) {
                onLoadListFinished(-2);
            }

            @Override
            public void onUrisSelected(Uri[] uris, int requestCode) {}
        });
        filePicker.launch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate and must stay identical there.
        outState.putLong("areaId", areaId);
        outState.putBoolean("pendingRequestForData", pendingRequestForData);
        outState.putString("filename", filename);
        outState.putBoolean("bottomBarHidden", bottomBarHidden);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Move the visible bottom bar buttons down by the height of the bar
    public final void hideBottomBar() {
        // Moves each visible button down by the bar height at once, so animateBottomBarIn can
        // slide it back to zero. Hidden buttons are skipped, matching the checks there. With a bar
        // 56 px tall, each button ends up 56 px lower.
        if (getView() != null) {
            int height = getView().findViewById(R.id.areareadings_LL_bottombar).getHeight();
            float offset = height;
            Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, offset);
            animation.setFillAfter(true);
            animation.setDuration(0L);
            if (getView().findViewById(R.id.areareadings_bb_load).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_load).setTranslationY(offset);
            }
            if (getView().findViewById(R.id.areareadings_bb_save).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_save).setTranslationY(offset);
            }
            if (getView().findViewById(R.id.areareadings_bb_clear).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_clear).setTranslationY(offset);
            }
            if (getView().findViewById(R.id.areareadings_bb_keyboard).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_keyboard).setTranslationY(offset);
            }
            if (getView().findViewById(R.id.areareadings_bb_satellite).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_satellite).setTranslationY(offset);
            }
            if (getView().findViewById(R.id.areareadings_bb_import).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_import).setTranslationY(offset);
            }
            if (getView().findViewById(R.id.areareadings_bb_export).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.areareadings_bb_export).setTranslationY(offset);
            }
        }
        bottomBarHidden = true;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Lay out the bottom bar once its height is known
    public final void setupBottomBarLayoutListener() {
        // The bar's height is 0 until layout has run, so hiding and animating wait for the first
        // pre-draw pass. The listener removes itself, so this happens only once per view.
        getView().findViewById(R.id.areareadings_LL_bottombar).getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getView().findViewById(R.id.areareadings_LL_bottombar)
                        .getViewTreeObserver().removeOnPreDrawListener(this);
                hideBottomBar();
                animateBottomBarIn();
                // Returning true lets the frame draw, and by then the buttons have already been
                // shifted.
                return true;
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onExport(int result, int fileType, String fileName) {
        //  User selected export file type
        String extension = null;
        // Maps the chosen type to an extension and a MIME type: 1 txt, 2 csv, 3 kml, 4 gpx, 5 dxf,
        // and 6 a zip holding a shapefile. The picker then suggests a name such as yyyy-mm-ddA.kml
        // for type 3.
        if (result == 0) {
            String mimeType;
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
            // configure is called again with a fresh callback, replacing the one set by any
            // earlier picker. The chosen uri goes to doExportList together with the same fileType.
            filePicker.configure(5, "android.intent.action.CREATE_DOCUMENT",
                    String.format( "%1$tY-%<tm-%<td", Calendar.getInstance() ) + "A" + extension, mimeType,
                    Uri.parse(settings.appFolder), false,
                    new ActivityLauncher.ResultCallback() {
                @Override
                public void onUriSelected(Uri uri, int requestCode) {
                    //  Export list
                    doExportList(uri, fileType);
                }

                @Override
                public void onCancelled(int requestCode) {
                    // The picker was cancelled before any document existed, so no uri is passed
                    // and nothing is deleted.
                    requestExportListFinished(-2, null);
                }

                @Override
                public void onUrisSelected(Uri[] uris, int requestCode) {
                }
            });
            filePicker.launch();
        } else {
            //  Export failed
            requestExportListFinished(result, null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Builds the screen in a fixed order. The toolbar menu is inflated before its listeners
        // are set, the adapter exists before setArea refreshes it, and the bottom bar listeners
        // need the view. The final loadReadings fetches fresh details, and their reply replaces
        // area.
        super.onViewCreated(view, bundle);
        AreaReadingsListener readingsListener = listener;
        if (readingsListener != null) {
            readingsListener.onReadingsChanged();
        }
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // The back key sets the stop flag for any running task and hands the area id to
                // the host. The handler returns true for every key, so all key events reaching
                // this view are consumed.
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
        setupToolbar();
        setupReadingsList();
        setArea(area);
        setBottomBarListeners();
        setMenuListeners();
        setupBottomBarLayoutListener();
        loadReadings(false);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Transitions
    public final void setupTransitions() {

        // Transitions from android.transition need API 21, so older devices keep the default
        // fragment animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setReenterTransition(new Slide());
            setEnterTransition(new Fade());
            setExitTransition(new Fade());
            setReturnTransition(new Slide());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Menu and listeners
    public final void setupToolbar() {
        ((Toolbar) getView().findViewById(R.id.area_readings_TBareaheader)).inflateMenu(R.menu.area_readings_menu);
        ((Toolbar) getView().findViewById(R.id.area_readings_TBareaheader))
                .setNavigationOnClickListener(new View.OnClickListener() {
            //  Back to readings
            @Override
            public void onClick(View view) {
                // isAdded guards against a click arriving after the fragment has been removed.
                // Like the back key, the click reports the area id through onAreaSaved.
                if (isAdded() && listener != null) {
                    listener.onAreaSaved(area.getArea().getId());
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Setup readings list
    public final void setupReadingsList() {
        // Builds the vertical list and its adapter. The adapter starts with no readings, and
        // refreshReadings fills it once area is set. Row clicks carry a position that is used as
        // an index into area.getMeasPoints().
        recyclerView = (RecyclerView) getView().findViewById(R.id.area_readings_RVreadings);
        // A fixed size tells RecyclerView that changes to its items do not alter the list's own
        // size, so it can skip a full layout on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReadingsAdapter(getContext(), settings, null);
        adapter.setOnItemClickListener(new ReadingsAdapter.OnItemClickListener() {
            @Override
            public void onDriveClick(int imeaspoint) {
                //  Drive to this meas point
                DriveMeFragment fragment = new DriveMeFragment();
                // The reading at the clicked position supplies the latitude and longitude, and the
                // returned dialog is shown as a child of this fragment.
                fragment.newInstance(
                        ((Reading) area.getMeasPoints().get(imeaspoint)).getLatitude(),
                        ((Reading) area.getMeasPoints().get(imeaspoint)).getLongitude()
                ).show(getChildFragmentManager(), "DriveMeFragment");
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
        // null is ignored, so a missing plan never clears the current one.
        if (plan != null) {
            //  Hold reference to SurveyPlan
            area = plan;
            refreshReadings();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Update title if SurveyPlan details change
    public final void updateTitle() {
        // The title is the area label. It is skipped while area is unset or the view is gone.
        if (area != null && getView() != null) {
            ((Toolbar) getView().findViewById(R.id.area_readings_TBareaheader)).setTitle(area.getArea().getLabel());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Refresh GNSS readings for a SurveyPlan
    public final void refreshReadings() {
        // Hands the area's readings to the adapter and updates the title. It expects the adapter
        // to exist, which setupReadingsList ensures before onViewCreated first calls setArea.
        SurveyPlan plan = area;
        if (plan != null) {
            adapter.setReadings(plan.getMeasPoints());
            updateTitle();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Clear all readings of the area
    public final void clearAreaContents() {
        // Untints the clear button and asks the DataManager to clear the area with the
        // ClearAreaContents tag.
        setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_clear), false);
        DataManager database = MyApplication.gisEngine;
        if (database != null) {
            database.requestAreaContentsClear("AreaReadingsFragment.ClearAreaContents", area.getArea());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Collect readings
    public final void collectReadings() {
        // The collection dialog receives the current readings, and its result comes back to
        // onResult tagged CollectReadings.
        CollectGnssReadingsFragment.newInstance(area.getMeasPoints(), "AreaReadingsFragment.CollectReadings")
                .show(getChildFragmentManager(), "CollectGnssReadingsFragment");
        updateBottomBar();
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Load readings of the area
    public final void loadReadings(boolean moveToEnd) {
        // Requests full details for areaId, and the reply in onAreaDetailsLoaded replaces area.
        // moveToEnd picks the tag that makes the list stack from its end.
        DataManager database = MyApplication.gisEngine;
        if (database != null) {
            importRunning = true;
            database.requestAreaDetails(moveToEnd ? "AreaReadingsFragment.MoveToEnd" : "AreaReadingsFragment",
                    areaId, true, true, false, false, false);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Remove meas point
    public final void removeReading(Reading reading) {
        DataManager database = MyApplication.gisEngine;
        if (database != null) {
            // Removal is requested through requestMeasPointRemove with its own tag; the list is
            // updated only when the DataManager replies.
            database.requestMeasPointRemove("AreaReadingsFragment.RemoveMeaspoint", area.getArea(), reading);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The view is inflated without attaching it to group, because the fragment manager adds
        // it.
        return inflater.inflate(R.layout.area_readings, group, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Async export file task
    public class ExportFileTask extends AsyncTask<Uri, Integer, Integer> {

        //  Output file
        public Uri fileUri;
        /**
         * The streams are fields so onPostExecute can close them on the UI thread after the
         * background loop ends, whether it succeeded, was cancelled or failed.
         */
        public OutputStream os;
        public BufferedOutputStream bos;

        //  Progress bar
        public ProgressBar progressBar;

        public ExportFileTask() {}

        //  Write readings to file
        @Override
        public Integer doInBackground(Uri... uris) {
            // Writes one line per reading to the picked document. It returns 0 when all readings
            // are written, -1 on any open or write failure, and -2 when cancelled.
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
                // Each line holds ten fields separated by a comma and a space: id, latitude and
                // longitude with 8 decimals, altitude and height with 2, the two accuracies, HDOP
                // and VDOP with 1, then the timestamp. For example: 12, 47.10000000, 8.50000000,
                // 500.00, 548.00, 1.5, 2.0, 0.9, 1.2 followed by the time in milliseconds.
                // Locale.US keeps a decimal point, so no comma inside a number can break
                // CsvLoadTask's split on commas.
                for (; i < area.getMeasPointCount(); i++) {
                    Reading reading = (Reading) area.getMeasPoints().get(i);

                    //  Stop file save
                    if (cancelRequested) {
                        // A cancelled save returns -2 with the stream still open. onPostExecute
                        // closes it, and onSaveListFinished deletes the document.
                        return -2;
                    }

                    bos.write((reading.getId() + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.8f", reading.getLatitude()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.8f", reading.getLongitude()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.2f", reading.getAltitude()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.2f", reading.getHeight()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getHorizontalAccuracy()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getVerticalAccuracy()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getHdop()) + ", ").getBytes());
                    bos.write((String.format(Locale.US, "%.1f", reading.getVdop()) + ", ").getBytes());

                    //  Location date and time in milliseconds
                    bos.write((reading.getTimestamp() + LINE_SEPARATOR).getBytes());

                    // Flushing after each line pushes it to the document before the next cancel
                    // check.
                    bos.flush();

                    //  Update progress
                    publishProgress(i);
                }
            } catch (Exception e) {
                Log.e("TAG", "AreaReadingsFragment " + e.getMessage());
                return -1;
            }
            return 0;
        }

        //  Finished writing file
        @Override
        public void onPostExecute(Integer result) {
            // Closing and reporting happen on the UI thread. If closing throws, the save is
            // reported as -1 instead of the background result.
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
            // The published value is the zero-based index of the reading just written, so with 10
            // readings the bar ends at 9 of 10.
            ProgressBar bar = progressBar;
            if (bar != null) {
                bar.setProgress(progress[0].intValue());
            }
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background loop, and the bar's maximum is the
            // reading count. Without a view, progressBar stays null and progress updates are
            // skipped.
            if (getView() != null) {
                showLoadOrSaveProgress(true, 2);
                ProgressBar bar = (ProgressBar) getView().findViewById(R.id.area_readings_PBloadorsave);
                progressBar = bar;
                if (bar != null) {
                    bar.setMax(area.getMeasPointCount());
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    //  Async import file task
    public class FileImportTask extends AsyncTask<Uri, Integer, Integer> {
        public boolean importCircles;
        public boolean importArcs;
        public int zone;
        public String hemisphere;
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
         * Selects the reader in doInBackground: 5 is DXF, 6 and 7 are shapefiles, and anything
         * else is delimited text.
         */
        public int fileType = 1;
        public int linesRead = 0;
        public int errorLine = -1;

        /**
         * Only these values come from the caller. The options Bundle carries the column choices
         * and DXF flags, which each reader unpacks at its start.
         */
        public FileImportTask(int fileType, String separator, int recordCount, int[] columnIndexes,
                boolean hasColumnHeader, ArrayList columnDefs, Bundle options, String fileName) {
            this.fileType = fileType;
            this.separator = separator;
            this.recordCount = recordCount;
            this.hasColumnHeader = hasColumnHeader;
            this.columnIndexes = columnIndexes;
            this.columnDefs = columnDefs;
            this.options = options;
            this.fileName = fileName;
        }

        //  Convert the chosen points, line ends and polyline vertices to readings
        public final int addEntityReadings(ArrayList points, ArrayList lines, ArrayList polylines) {
            // Converts the entities collected by parseEntitiesSection into readings. The first
            // list holds the DXF POINT entities and is emptied first when point import is off.
            // Then each line adds its start and end, and each polyline adds all its vertices.
            // Every point goes through one FullPoint in the configured system, and points outside
            // its bounds are dropped.
            FullPoint fullPoint = new FullPoint();
            fullPoint.updateConversion(settings.crsCode);
            if (!importPoints) {
                points.clear();
            }
            // Each LINE contributes two readings, its start and then its end, so 3 lines add 6.
            if (importLinePoints) {
                for (int i = 0; i < lines.size(); i++) {
                    points.add(((DxfLineEntity) lines.get(i)).start);
                    points.add(((DxfLineEntity) lines.get(i)).end);
                }
            }
            if (importPolylinePoints) {
                for (int i = 0; i < polylines.size(); i++) {
                    // All vertices of every polyline are appended, in file order.
                    points.addAll(((DxfPolylineEntity) polylines.get(i)).vertices);
                }
            }
            for (int i = 0; i < points.size(); i++) {
                int system = settings.crsCode;
                double x = ((DxfPoint) points.get(i)).x;
                double y = ((DxfPoint) points.get(i)).y;
                // z is either altitude or ellipsoid height, chosen by useSecondaryAltitude ("zellipsoidal"); the other value
                // is passed as NaN.
                boolean altitudeGiven = useSecondaryAltitude;
                double ellipsoidHeight = Double.NaN;
                // For a z of 120.5 with the option on, altitude becomes 120.5 and ellipsoidHeight
                // stays NaN. With the option off, the two values swap.
                double altitude = altitudeGiven ? ((DxfPoint) points.get(i)).z : Double.NaN;
                if (!useSecondaryAltitude) {
                    ellipsoidHeight = ((DxfPoint) points.get(i)).z;
                }
                // Type 2 is used with the zone and hemisphere taken from the options, and every
                // DXF point gets an empty name.
                fullPoint.setCoordinates(2, system, "", x, y, altitude, ellipsoidHeight, zone, hemisphere);
                // Readings from DXF carry -1 for all four quality values, and the import time as
                // their timestamp.
                if (!fullPoint.isOutOfBounds()) {
                    items.add(new Reading(-1L, fullPoint.getPhi(), fullPoint.getLambda(),
                            fullPoint.getAlt(), fullPoint.getHeight(), -1.0, -1.0, -1.0, -1.0,
                            System.currentTimeMillis()));
                }
            }
            return 0;
        }

        //  Shapefiles come as three files, the other types as one
        @Override
        public Integer doInBackground(Uri... uris) {
            // Shapefiles take all three uris. The other types use only the first.
            int type = fileType;
            if (type != 5) {
                if (type != 6 && type != 7) {
                    return importFile(uris[0]);
                }
                return readShapefile(uris[0], uris[1], uris[2]);
            }
            return readDxfFile(uris[0]);
        }

        public String fileName;
        public int importMode = 1;
        public int recordCount = 0;
        public Bundle options;

        public String separator = ",";
        public int[] columnIndexes = null;
        public boolean hasColumnHeader = false;

        public boolean useWgs84;
        public int latitudeColumn;
        public int longitudeColumn;
        public int altitudeColumn;
        public int heightColumn;
        public String zoneColumn;
        public String nsColumn;
        public boolean hasLatitude;
        public boolean hasLongitude;
        public boolean hasAltitude;
        public boolean hasHeight;
        public boolean hasZone;
        public boolean hasNs;
        public boolean hasHaccuracy;
        public boolean hasVaccuracy;
        public boolean hasTimestamp;
        public int shpHaccuracyColumn;
        public int vaccuracyColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int timestampColumn;

        public double latitude;
        public double longitude;
        public double altitude;
        public double height;
        public int shpZone;
        public String shpHemisphere;
        public double haccuracy;
        public double shpVaccuracy;
        public double hdop;
        public double shpVdop;
        public long createdTime;
        public ArrayList<DbfField> columnDefs;

        /**
         * Counts converted rows for the progress bar. The shapefile reader starts it at
         * recordCount.
         */
        public int processedCount = 0;
        public int lastIndex = -1;

        /**
         * Readings built by whichever reader ran. onPostExecute hands this list to
         * addImportedReadings.
         */
        public ArrayList<Reading> items = new ArrayList<>();
        public boolean importPolylines;
        public boolean onePolyline;
        public boolean useSecondaryAltitude;

        public boolean importLinePoints;
        public boolean importPolylinePoints;

        /**
         * Reads a DXF file and converts its entities. The top level must be a series of 0/SECTION
         * pairs ended by the EOF marker. TABLES collects layers, ENTITIES collects points, lines
         * and polylines, and any other section is read through skipTable. Any other top-level
         * entry, a read failure or a missing end returns -1, and cancellation returns -2.
         */
        public final int readDxfFile(Uri uri) {
            final ArrayList<String> dxfLayers = new ArrayList<>();
            final ArrayList dxfLineEndPoints = new ArrayList<>();
            final ArrayList dxfPolyVertices = new ArrayList<>();
            final ArrayList dxfPointList = new ArrayList<>();

            // The defaults -2 and "NA" match the values the
            // shapefile path uses for no zone and no hemisphere.
            useWgs84 = options.getBoolean("wgs84", false);
            importPoints = options.getBoolean("points", false);
            importPolylines = options.getBoolean("polylines", false);

            importLinePoints = options.getBoolean("linePoints", false);
            importPolylinePoints = options.getBoolean("polylinePoints", false);

            zone = options.getInt("forcedZone", -2);
            hemisphere = options.getString("forcedNs", "NA");

            useSecondaryAltitude = options.getBoolean("zellipsoidal", false);

            onePolyline = options.getBoolean("onePolyline", true);

            // A null or missing document ends the import with -1 before anything is opened.
            if (uri == null) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): uri is NULL...");
                return -1;
            }

            if (!DocumentFile.fromSingleUri(MyApplication.getAppContext(), uri).exists()) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): file not found!");
                return -1;
            }

            InputStream inputStream = null;
            InputStreamReader isReader = null;
            BufferedReader reader;
            int progress;

            try {
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                isReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(isReader);
                progress = 0;
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): file [" + defaultFileName + "] cannot be opened!");
                try {
                    if (isReader != null) {
                        isReader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                }
                return -1;
            }

            // progress holds the position reached at the end of the last section handled. position
            // adds the length of the entry just read, and both values feed publishProgress.
            while (true) {
                DxfEntry entry = DxfUtils.readDxfEntry(reader);
                if (entry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                // For example, with progress 4000 and an entry.length of 14, position is 4014.
                int position = (int) (progress + entry.length);
                if (this.isCancelled() || cancelRequested) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                        return -2;
                    }
                    return -2;
                }

                publishProgress(position);

                // An entry with a missing code or value ends the import as an error.
                if ((entry.code == null) || (entry.value == null)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return -1;
                }

                // The EOF marker is the only successful exit, and the collected lists are
                // converted at that point.
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return addEntityReadings(dxfLineEndPoints, dxfPolyVertices, dxfPointList);
                }

                // A SECTION marker is followed by its name entry, read next, which picks the
                // parser for that section.
                if (entry.code.equals("0")
                        && entry.value.equals("SECTION")) {

                    DxfEntry entry2 = DxfUtils.readDxfEntry(reader);
                    if (entry2 == null) {
                        try {
                            reader.close();
                            return -1;
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                    }
                    int sectionPosition = (int) (position + entry2.length);
                    publishProgress(sectionPosition);

                    if (entry2.equals(DxfEntry.TABLES_SECTION)) {
                        // Each parser returns the new position, or a negative value on error,
                        // which ends the import.
                        progress = parseTables(reader, sectionPosition, dxfLayers);
                        if (progress < 0L) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else if (entry2.equals(DxfEntry.ENTITIES_SECTION)) {
                        // The three lists receive points, lines and polylines, in that order.
                        progress = parseEntitiesSection(reader, sectionPosition, dxfLineEndPoints, dxfPolyVertices, dxfPointList);
                        if (progress < 0L) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else {
                        // Sections other than TABLES and ENTITIES are read through skipTable,
                        // which consumes entries until its end-of-table marker.
                        progress = skipTable(reader, sectionPosition);
                        if (progress < 0L) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    }
                    continue;
                }

                // Any other top-level entry ends the import with -1.
                try {
                    reader.close();
                    return -1;
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                    return -1;
                }
            } // end while
        } // END readDxfFile(...)

        /**
         * Reads the attribute table first and then the shapes, each from its own stream, closing
         * each stream before the next one opens. Each row r is then converted using the columns
         * chosen in options. The cancel flag is polled between these steps and before every row.
         */
        public final int readShapefile(Uri shapefileUri, Uri shapeIndexUri, Uri shapeAttTableUri) {
            DbfReader dbfReader;
            ShapefileReader shapeReader2;
            InputStream is = null;

            try {
                // read and parse the attribute table
                is = MyApplication.getAppContext().getContentResolver().openInputStream(shapeAttTableUri);
                dbfReader = new DbfReader(is);
                // Cancel checks sit between each open and read, so a long attribute table can be
                // stopped before the shapes are read.
                if (cancelRequested) {
                    is.close();
                    return -2;
                }
                dbfReader.read();
                if (cancelRequested) {
                    is.close();
                    return -2;
                }
                is.close();

                is = MyApplication.getAppContext().getContentResolver().openInputStream(shapefileUri);
                shapeReader2 = new ShapefileReader(is);
                if (cancelRequested) {
                    is.close();
                    return -2;
                }
                // All shapes are read into memory, and rows are later looked up by r in
                // getPoints().
                shapeReader2.read(true);
                is.close();
                if (cancelRequested) {
                    return -2;
                }
            } catch (Exception ex) {
                // Any failure while opening or reading closes the open stream and ends the import
                // with -1.
                Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(): " + ex.getMessage());
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                    }
                }
                return -1;
            }

            // recordCount is published first and bounds the
            // loop below. processedCount starts from it, so with recordCount 50 the rows publish 51
            // through 100.
            publishProgress(processedCount = recordCount);

            // Unlike the DXF path, WGS84 is the default here when the option is missing.
            useWgs84 = options.getBoolean("wgs84", true);
            // Column codes used below: -99 means not chosen, -1 takes the value from the shape
            // geometry, and -2 (altitude and height only) takes the shape's Z. A value of 0 or
            // more is a field index in the attribute table.
            latitudeColumn = options.getInt("latitude", -99);
            hasLatitude = (latitudeColumn != -99);
            longitudeColumn = options.getInt("longitude", -99);
            hasLongitude = (longitudeColumn != -99);
            altitudeColumn = options.getInt("altitude", -99);
            hasAltitude = (altitudeColumn != -99);
            heightColumn = options.getInt("height", -99);
            hasHeight = (heightColumn != -99);
            zoneColumn = options.getString("zone", null);
            hasZone = (zoneColumn != null);
            nsColumn = options.getString("NS", null);
            hasNs = (nsColumn != null);
            shpHaccuracyColumn = options.getInt("haccuracy", -99);
            hasHaccuracy = (shpHaccuracyColumn != -99);
            vaccuracyColumn = options.getInt("vaccuracy", -99);
            hasVaccuracy = (vaccuracyColumn != -99);
            hdopColumn = options.getInt("hdop", -99);
            hasHdop = (hdopColumn != -99);
            vdopColumn = options.getInt("vdop", -99);
            hasVdop = (vdopColumn != -99);
            timestampColumn = options.getInt("timestamp", -99);
            hasTimestamp = (timestampColumn != -99);

            ArrayList<ArrayList<FullPoint>> polylinesPoint = new ArrayList<>();
            // One FullPoint is reused for every row, converting into the configured system.
            FullPoint pnt = new FullPoint();
            pnt.updateConversion(settings.crsCode);
            // parse its content
            for (int r = 0; r < recordCount; r++) {
                if (cancelRequested) {
                    return -2;
                }

                // mandatory fields
                if (latitudeColumn != -99) {
                    // -1 takes latitude from the shape's Y, and a field index must name a numeric
                    // ('N') field.
                    if (latitudeColumn == -1)
                        latitude = shapeReader2.getPoints().get(r).getY();
                    else if (columnDefs.get(latitudeColumn).getType() == 'N')
                        latitude = ((Number) getCellValue(dbfReader, r, latitudeColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                        return -1;
                    }
                } else {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpY!");
                    return -1;
                }

                if (longitudeColumn != -99) {
                    // -1 takes longitude from the shape's X, and a field index must name a numeric
                    // field.
                    if (longitudeColumn == -1)
                        longitude = shapeReader2.getPoints().get(r).getX();
                    else if (columnDefs.get(longitudeColumn).getType() == 'N')
                        longitude = ((Number) getCellValue(dbfReader, r, longitudeColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                        return -1;
                    }
                } else {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpX!");
                    return -1;
                }

                if (hasAltitude) {
                    if (altitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty altitude!");
                        return -1;
                    }
                    // -2 reads the shape's getZ and -1 its getValue. A field index must name a
                    // numeric field.
                    if (altitudeColumn == -2)
                        altitude = shapeReader2.getPoints().get(r).getZ();
                    else if (altitudeColumn == -1)
                        altitude = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(altitudeColumn).getType() == 'N')
                        altitude = ((Number) getCellValue(dbfReader, r, altitudeColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                        return -1;
                    }
                } else
                    altitude = Double.NaN;

                if (hasHeight) {
                    if (heightColumn == -99) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty height!");
                        return -1;
                    }
                    if (heightColumn == -2)
                        height = shapeReader2.getPoints().get(r).getZ();
                    else if (heightColumn == -1)
                        height = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(heightColumn).getType() == 'N')
                        height = ((Number) getCellValue(dbfReader, r, heightColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + heightColumn + "): heightContent not numeric!");
                        return -1;
                    }
                } else
                    height = Double.NaN;

                // The zone option is a string whose first character picks the source. M takes the
                // shape's getValue, truncated to int. Z means a fixed zone given by the rest of
                // the string. Any other first character means the rest is a field index. For
                // example, Z33 gives zone 33, and a code whose tail is 4 reads field 4.
                String fieldIdPrefix;
                if (hasZone) {
                    fieldIdPrefix = zoneColumn.substring(0, 1);
                    switch (fieldIdPrefix) {
                        case "M":
                            shpZone = (int) shapeReader2.getPoints().get(r).getValue();
                            break;
                        case "Z":
                            shpZone = Integer.parseInt(zoneColumn.substring(1));
                            break;
                        default:
                            int df = Integer.parseInt(zoneColumn.substring(1));
                            if (columnDefs.get(df).getType() == 'N') {
                                shpZone = ((Number) getCellValue(dbfReader, r, df)).intValue();
                            } else {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + df + "): zoneContent not numeric!");
                                return -1;
                            }
                    }
                } else
                    shpZone = -2;

                // The NS option works the same way. N or S fixes the hemisphere, and any other
                // first character means the rest is a field index. A field value is kept only when
                // not in WGS84 mode and exactly N or S. A lowercase s, or any value in WGS84 mode,
                // becomes NA.
                if (hasNs) {
                    fieldIdPrefix = nsColumn.substring(0, 1);
                    switch (fieldIdPrefix) {
                        case "N":
                            shpHemisphere = "N";
                            break;
                        case "S":
                            shpHemisphere = "S";
                            break;
                        default:
                            String text = shpHemisphere = (String) getCellValue(dbfReader, r, Integer.parseInt(nsColumn.substring(1)));
                            if (useWgs84 || (!text.equals("N") && !shpHemisphere.equals("S"))) {
                                shpHemisphere = "NA";
                            }
                    }
                } else // use default without reading the file
                    shpHemisphere = "NA";

                // For the quality fields and the timestamp, -1 takes the shape's getValue, and a
                // field index must name a numeric field. Without a chosen column each quality
                // value is NaN.
                if (hasHaccuracy) {
                    if (shpHaccuracyColumn == -99)
                        return -1;
                    if (shpHaccuracyColumn == -1)
                        haccuracy = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(shpHaccuracyColumn).getType() == 'N')
                        haccuracy = ((Number) getCellValue(dbfReader, r, shpHaccuracyColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + shpHaccuracyColumn + "): haccuracyContent not numeric!");
                        return -1;
                    }
                } else
                    haccuracy = Double.NaN;

                if (hasVaccuracy) {
                    if (vaccuracyColumn == -99)
                        return -1;
                    if (vaccuracyColumn == -1)
                        shpVaccuracy = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(vaccuracyColumn).getType() == 'N')
                        shpVaccuracy = ((Number) getCellValue(dbfReader, r, vaccuracyColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                        return -1;
                    }
                } else
                    shpVaccuracy = Double.NaN;

                if (hasHdop) {
                    if (hdopColumn == -99)
                        return -1;
                    if (hdopColumn == -1)
                        hdop = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(hdopColumn).getType() == 'N')
                        hdop = ((Number) getCellValue(dbfReader, r, hdopColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + hdopColumn + "): hdopContent not numeric!");
                        return -1;
                    }
                } else
                    hdop = Double.NaN;

                if (hasVdop) {
                    if (vdopColumn == -99)
                        return -1;
                    if (vdopColumn == -1)
                        shpVdop = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(vdopColumn).getType() == 'N')
                        shpVdop = ((Number) getCellValue(dbfReader, r, vdopColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vdopColumn + "): vdopContent not numeric!");
                        return -1;
                    }
                } else
                    shpVdop = Double.NaN;

                // A timestamp value is cast to long. Without a chosen column the timestamp is 0.
                if (hasTimestamp) {
                    if (timestampColumn == -99)
                        return -1;
                    if (timestampColumn == -1)
                        createdTime = (long) shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(timestampColumn).getType() == 'N')
                        createdTime = ((Number) getCellValue(dbfReader, r, timestampColumn)).longValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + timestampColumn + "): timestampContent not numeric!");
                        return -1;
                    }
                } else
                    createdTime = 0L;

                // create a new Reading object and add it to the list
                int coordinateSystemType = useWgs84 ? 1 : 2;
                // WGS84 rows are type 1 and pass latitude and then longitude. Grid rows are type 2
                // and pass the longitude column's value first, then the latitude column's. The
                // name is the zero-based row number. The zone argument is the row's zone, -1 when
                // no zone was chosen, or -2 when the point has no local grid. The hemisphere
                // argument is the row's value, X when none was chosen, or NA when the point is not
                // geocentric.
                pnt.setCoordinates(coordinateSystemType,
                        settings.crsCode,
                        String.format("%d", r),
                        useWgs84 ? latitude : longitude,
                        useWgs84 ? longitude : latitude,
                        altitude,
                        height,
                        pnt.hasLocalGrid()
                                ? (hasZone ? shpZone : -1)
                                : -2,
                        pnt.hasGeocentric()
                                ? (hasNs ? shpHemisphere : "X")
                                : "NA"
                );
                // The reading takes the converted latitude, longitude, altitude and height, plus
                // the four quality values and the time read above.
                items.add(new Reading(
                        -1L,
                        pnt.getPhi(),
                        pnt.getLambda(),
                        pnt.getAlt(),
                        pnt.getHeight(),
                        haccuracy,
                        shpVaccuracy,
                        hdop,
                        shpVdop,
                        createdTime
                ));

                // processedCount keeps counting on from recordCount, so the bar advances once per
                // converted row.
                publishProgress(++processedCount);
            }

            return 0;
        }
        public int haccuracyColumn;
        public boolean optionEnabled;
        public boolean extraOptionEnabled;
        public double vaccuracy;
        public double vdop;

        /**
         * Reads a delimited text file line by line and converts each line into a reading, using
         * the column indexes from options. The optional header line is skipped, each later line is
         * split by separator, and each chosen column must be numeric in columnDefs. Any missing
         * column, bad number or short line ends the import with -1. Cancellation closes the
         * readers and returns -2.
         */
        public final int importFile(Uri uri)
        {
            InputStream inputStream = null;
            InputStreamReader inputStreamReader;
            BufferedReader bufferedReader = null;
            String readerLine;
            String readerLines[];

            useWgs84 = options.getBoolean("wgs84", true);

            latitudeColumn = options.getInt("latitude", -99);
            hasLatitude = latitudeColumn!=-99;

            longitudeColumn = options.getInt("longitude", -99);
            hasLongitude = longitudeColumn!=-99;

            altitudeColumn = options.getInt("altitude", -99);
            hasAltitude  = altitudeColumn!=-99;

            heightColumn = options.getInt("height", -99);
            hasHeight  = heightColumn!=-99;

            zoneColumn = options.getString("zone", null);
            hasZone = zoneColumn!=null;

            nsColumn = options.getString("NS", null);
            hasNs = nsColumn!=null;

            haccuracyColumn = options.getInt("haccuracy", -99);
            hasHaccuracy = haccuracyColumn!=-99;

            vaccuracyColumn = options.getInt("vaccuracy", -99);
            hasVaccuracy = vaccuracyColumn!=-99;

            hdopColumn = options.getInt("hdop", -99);
            hasHdop = hdopColumn!=-99;

            vdopColumn = options.getInt("vdop", -99);
            hasVdop = vdopColumn!=-99;

            timestampColumn = options.getInt("timestamp", -99);
            hasTimestamp = timestampColumn!=-99;

            ArrayList<Double> rowData = new ArrayList<>();
            FullPoint fullPoint = new FullPoint();
            fullPoint.updateConversion(settings.crsCode);

            try
            {
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);

                // The header line is discarded before the cancel check, so row numbering starts at
                // the first data line.
                if(hasColumnHeader) bufferedReader.readLine();
                if(cancelRequested)
                {
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                    return(-2);
                }

                readerLines = new String[columnDefs.size()];
                int row = 0;

                // row counts data lines from 1 and becomes the point name given to setCoordinates.
                while((readerLine = bufferedReader.readLine())!=null)
                {
                    if(cancelRequested)
                    {
                        bufferedReader.close();
                        inputStreamReader.close();
                        inputStream.close();
                        return(-2);
                    }

                    row++;

                    // split treats separator as a regular expression. If a line has fewer fields
                    // than a chosen index, the array access throws, the catch logs it and the
                    // import returns -1. A NumberFormatException from a non-numeric value ends the
                    // import the same way.
                    readerLines = readerLine.split(separator);

                    if(latitudeColumn==-99)
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty latitude!");
                        return(-1);
                    }
                    else if(columnDefs.get(latitudeColumn).getType()!='N')
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+latitudeColumn+"): latitudeContent not numeric!");
                        return(-1);
                    }
                    else
                    {
                        latitude = Double.parseDouble(readerLines[latitudeColumn]);
                    }

                    if(longitudeColumn==-99)
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty longitude!");
                        return(-1);
                    }
                    else if(columnDefs.get(longitudeColumn).getType()!='N')
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+longitudeColumn+"): longitudeContent not numeric!");
                        return(-1);
                    }
                    else
                    {
                        longitude = Double.parseDouble(readerLines[longitudeColumn]);
                    }

                    if(hasAltitude)
                    {
                        if(altitudeColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty altitude!");
                            return(-1);
                        }
                        else if(columnDefs.get(altitudeColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+altitudeColumn+"): altitudeContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            altitude = Double.parseDouble(readerLines[altitudeColumn]);
                        }
                    }
                    else
                    {
                        altitude = Double.NaN;
                    }

                    if(hasHeight)
                    {
                        if(heightColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty height!");
                            return(-1);
                        }
                        else if(columnDefs.get(heightColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+heightColumn+"): heightContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            height = Double.parseDouble(readerLines[heightColumn]);
                        }
                    }
                    else
                    {
                        height = Double.NaN;
                    }

                    if(hasZone)
                    {
                        // Text zones have two forms: Z plus a fixed number, or any other first
                        // character plus a column index. Unlike shapefiles, there is no M form.
                        switch(zoneColumn.substring(0, 1))
                        {
                            case "Z": // fixed zone number follows the prefix
                            {
                                zone = Integer.parseInt(zoneColumn.substring(1));
                                break;
                            }
                            default: // zone is read from the column whose index follows the prefix
                            {
                                if(columnDefs.get(Integer.parseInt(zoneColumn.substring(1))).getType()!='N')
                                {
                                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+" df="+Integer.parseInt(zoneColumn.substring(1))+"): zoneContent not numeric!");
                                    return(-1);
                                }
                                else
                                {
                                    zone = Integer.parseInt(readerLines[Integer.parseInt(zoneColumn.substring(1))]);
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        zone = -2;
                    }

                    if(hasNs)
                    {
                        switch(nsColumn.substring(0, 1))
                        {
                            case "N":
                            {
                                hemisphere = "N";
                                break;
                            }
                            case "S":
                            {
                                hemisphere = "S";
                                break;
                            }
                            default:
                            {
                                // A hemisphere read from a column is kept only when not in WGS84
                                // mode and exactly N or S. Anything else becomes NA.
                                hemisphere = readerLines[Integer.parseInt(nsColumn.substring(1))];
                                if(useWgs84 || !(hemisphere.equals("N") || hemisphere.equals("S")))
                                {
                                    hemisphere = "NA";
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        hemisphere = "NA";
                    }

                    if(hasHaccuracy)
                    {
                        if(haccuracyColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty haccuracy!");
                            return(-1);
                        }
                        else if(columnDefs.get(haccuracyColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+haccuracyColumn+"): haccuracyContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            haccuracy = Double.parseDouble(readerLines[haccuracyColumn]);
                        }
                    }
                    else
                    {
                        haccuracy = Double.NaN;
                    }

                    if(hasVaccuracy)
                    {
                        if(vaccuracyColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty vaccuracy!");
                            return(-1);
                        }
                        else if(columnDefs.get(vaccuracyColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+vaccuracyColumn+"): vaccuracyContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            vaccuracy = Double.parseDouble(readerLines[vaccuracyColumn]);
                        }
                    }
                    else
                    {
                        vaccuracy = Double.NaN;
                    }

                    if(hasHdop)
                    {
                        if(hdopColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty hdop!");
                            return(-1);
                        }
                        else if(columnDefs.get(hdopColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+hdopColumn+"): hdopContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            hdop = Double.parseDouble(readerLines[hdopColumn]);
                        }
                    }
                    else
                    {
                        hdop = Double.NaN;
                    }

                    if(hasVdop)
                    {
                        if(vdopColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty vdop!");
                            return(-1);
                        }
                        else if(columnDefs.get(vdopColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+vdopColumn+"): vdopContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            vdop = Double.parseDouble(readerLines[vdopColumn]);
                        }
                    }
                    else
                    {
                        vdop = Double.NaN;
                    }

                    if(hasTimestamp)
                    {
                        if (timestampColumn == -99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + row + "): empty timestamp!");
                            return (-1);
                        } else if (columnDefs.get(timestampColumn).getType() != 'N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + row + " df=" + timestampColumn + "): timestampContent not numeric!");
                            return (-1);
                        } else
                        {
                            createdTime = Long.parseLong(readerLines[timestampColumn]);
                        }
                    }
                    else
                    {
                        createdTime = 0L;
                    }

                    // Same conversion as the shapefile path, except that the name is the data row
                    // number, starting at 1.
                    fullPoint.setCoordinates(
                            useWgs84 ? 1 : 2,
                            settings.crsCode,
                            String.format("%d", row),
                            useWgs84 ? latitude : longitude,
                            useWgs84 ? longitude : latitude,
                            altitude,
                            height,
                            fullPoint.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                            fullPoint.hasGeocentric() ? (hasNs ? hemisphere : "X") : "NA");

                    items.add(new Reading(-1L, fullPoint.getPhi(), fullPoint.getLambda(), fullPoint.getAlt(), fullPoint.getHeight(), haccuracy, vaccuracy, hdop, vdop, createdTime));

                    // processedCount starts at 0 for text files, so the bar counts lines read.
                    publishProgress(++processedCount);
                }

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
            }
            catch(Exception e)
            {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(): "+e.getMessage());
                return(-1);
            }
            finally
            {
                // Closing the BufferedReader also closes the streams beneath it. The raw stream is
                // closed directly only when the reader was never built.
                try
                {
                    if(bufferedReader!=null) bufferedReader.close();
                    else if(inputStream!=null) inputStream.close();
                }
                catch(Exception e)
                {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(): "+e.getMessage());
                }
            }

            return(0);
        }

        /**
         * Returns the cell at record r and column c when it holds an Integer, Double, Boolean or
         * String, and null for any other type. Callers cast numeric fields to Number and read them
         * with doubleValue, intValue or longValue.
         */
        public Object getCellValue(DbfReader reader, int r, int c)
        {
            Object cellValue = reader.getRecords().get(r).get(c);

            if(cellValue instanceof Integer)
            {
                return((Integer)cellValue);
            }
            if(cellValue instanceof Double)
            {
                return((Double)cellValue);
            }
            if(cellValue instanceof Boolean)
            {
                return((Boolean)cellValue);
            }
            if(cellValue instanceof String)
            {
                return((String)cellValue);
            }

            return(null);
        }

        /**
         * Hands the readings and the status to the fragment on the UI thread, with fileName used
         * as the DataManager tag.
         */
        @Override
        public void onPostExecute(Integer result)
        {
            addImportedReadings(result, recordCount, items, fileName);
            super.onPostExecute(result);
        }

        @Override
        public void onProgressUpdate(Integer... values)
        {
            // progressBar is set only in onPreExecute, and only when the view exists. A null bar
            // skips the update.
            ProgressBar bar = progressBar;
            if(bar!=null)
            {
                bar.setProgress(values[0].intValue());
            }
            super.onProgressUpdate(values);
        }

        /**
         * Reads entity entries up to the section end, keeping one open entity whose kind is
         * tracked in openEntityType. A code 0 entry opens a new entity or closes the current one.
         * The codes that follow fill its layer (8), coordinates (10/20/30 and, for lines,
         * 11/21/31) and flags (70). Returns the updated position, or -1 on a bad number or at end
         * of file.
         */
        public final int parseEntitiesSection(BufferedReader bufferedReader, int progress, ArrayList<DxfPoint> points, ArrayList<DxfLineEntity> lines, ArrayList<DxfPolylineEntity> polylines)
        {
            DxfPoint point = null;
            DxfLineEntity line = null;
            DxfPolylineEntity polyline = null;
            DxfPoint polylineVertex = null;
            // 0 none, 1 point, 2 line, 3 lwpolyline, 4 polyline header, 5 polyline awaiting vertex, 6 polyline vertex
            int openEntityType = 0;
            double bulge = 0.0;

            DxfEntry entry;

            while((entry = DxfUtils.readDxfEntry(bufferedReader))!=null)
            {
                progress += entry.length; // progress advances by the length of each entry read
                publishProgress(progress);

                if(entry.code.equals("0"))
                {
                    if(entry.equals(DxfEntry.SECTION_END))
                    {
                        break;
                    }
                    // POINT and LINE entities are added to their lists as soon as they start, so
                    // later codes fill objects that are already listed.
                    if(entry.equals(DxfEntry.POINT_TYPE))
                    {
                        point = new DxfPoint();
                        points.add(point);
                        openEntityType = 1;
                    }
                    else if(entry.equals(DxfEntry.LINE_TYPE))
                    {
                        line = new DxfLineEntity();
                        lines.add(line);
                        openEntityType = 2;
                    }
                    else if(entry.equals(DxfEntry.LWPOLYLINE_TYPE))
                    {
                        // An LWPOLYLINE is listed at once, and its code 38 value is reset to 0 for
                        // its vertices.
                        polyline = new DxfPolylineEntity();
                        polylines.add(polyline);
                        openEntityType = 3;
                        bulge = 0.0;
                    }
                    else if(entry.equals(DxfEntry.POLYLINE_TYPE))
                    {
                        // POLYLINE is not added yet. It is added only when its 70 flags have bit 8
                        // set, combined flags such as 9 included; any other header is dropped
                        // along with its vertices.
                        polyline = new DxfPolylineEntity();
                        openEntityType = 4;
                    }
                    else if(entry.equals(DxfEntry.VERTEX_TYPE))
                    {
                        // A VERTEX is accepted only after a listed POLYLINE header. At other times
                        // it leaves the state unchanged.
                        if(openEntityType==5)
                        {
                            openEntityType = 6;
                        }
                    }
                    else
                    {
                        // Any other code 0 entry, for example SEQEND after a polyline's vertices,
                        // returns to state 0, so the codes that follow are ignored.
                        openEntityType = 0;
                    }
                    continue;
                }
                if(entry.code.equals("8"))
                {
                    // States 5 and 6 do not change the layer, so a POLYLINE's vertices take the
                    // layer of its header.
                    switch(openEntityType)
                    {
                        case 1:
                            point.layer = entry.value;
                            break;
                        case 2:
                            line.layer = entry.value;
                            break;
                        case 3:
                        case 4:
                            polyline.layer = entry.value;
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("70") && entry.value.matches("[0-9]+") && (Integer.parseInt(entry.value) & 8) != 0 && openEntityType==4)
                {
                    polylines.add(polyline);
                    openEntityType = 5;
                    continue;
                }
                // A vertex is appended when its 70 flag is exactly 32, and the state returns to 5
                // to wait for the next vertex. A vertex with flag 0, or without a 70 entry, is not
                // added.
                if(entry.code.equals("70") && entry.value.equals("32") && openEntityType==6)
                {
                    polyline.getVertices().add(polylineVertex);
                    openEntityType = 5;
                    continue;
                }
                // Code 38 is read only in state 3. Each later LWPOLYLINE vertex takes this value
                // as its third coordinate.
                if(entry.code.equals("38"))
                {
                    if(openEntityType==3)
                    {
                        try
                        {
                            bulge = Double.parseDouble(entry.value);
                        }
                        catch(NumberFormatException e)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                            return(-1);
                        }
                    }
                    continue;
                }
                // Code 10 is the first coordinate. For a LINE it also copies the line's layer to
                // the start point. For an LWPOLYLINE each 10 starts a new vertex that the
                // following 20 completes. For a POLYLINE vertex it starts a new point that waits
                // for its 70 flag.
                if(entry.code.equals("10"))
                {
                    switch(openEntityType)
                    {
                        case 1:
                            try
                            {
                                point.x = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 2:
                            try
                            {
                                line.start.x = Double.parseDouble(entry.value);
                                line.start.layer = line.layer;
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 3:
                            // The vertex starts with NaN for x and y and with the current code 38
                            // value as its third coordinate.
                            polyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, bulge, polyline.layer));
                            try
                            {
                                polyline.vertices.get(polyline.vertices.size() - 1).x = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 6:
                            polylineVertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, polyline.layer);
                            try
                            {
                                polylineVertex.x = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("20"))
                {
                    switch(openEntityType)
                    {
                        case 1:
                            try
                            {
                                point.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 2:
                            try
                            {
                                line.start.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 3:
                            try
                            {
                                polyline.vertices.get(polyline.vertices.size() - 1).y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 6:
                            try
                            {
                                polylineVertex.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                // State 3 has no case here, so LWPOLYLINE vertices keep the code 38 value.
                if(entry.code.equals("30"))
                {
                    switch(openEntityType)
                    {
                        case 1:
                            try
                            {
                                point.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 2:
                            try
                            {
                                line.start.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 6:
                            try
                            {
                                polylineVertex.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                // Codes 11, 21 and 31 set the end of a LINE. The end point takes the line's layer
                // together with its first coordinate.
                if(entry.code.equals("11"))
                {
                    switch(openEntityType)
                    {
                        case 2:
                            try
                            {
                                line.end.x = Double.parseDouble(entry.value);
                                line.end.layer = line.layer;
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("21"))
                {
                    switch(openEntityType)
                    {
                        case 2:
                            try
                            {
                                line.end.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("31"))
                {
                    switch(openEntityType)
                    {
                        case 2:
                            try
                            {
                                line.end.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.equals(DxfEntry.SECTION_END))
                {
                    break;
                }
            }

            // A null entry means the file ended inside the section.
            if(entry==null)
            {
                return(-1);
            }

            return(progress);
        }
    
        public int importType;
        public boolean hasHeader;
        public boolean replaceExisting;
        public boolean withAltitude;
        public int fileSize = 0; /* Progress bar maximum */
        public boolean extraStep = false; /* Adds one step to the progress bar maximum */
        public int importedCount = 0;
        public int selectedIndex = -1;
        public ArrayList layers = new ArrayList<>();
        public Bundle parameters;

        /**
         * parseTableLayers: Read the entries of a DXF layer table
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @param layers: List receiving the layers found
         * @return int: Bytes read at the end of the table, -1: error
         */
        public final int parseTableLayers(BufferedReader reader, int position, ArrayList layers)
        {
            DxfLayerEntry layer = null;
            while (true)
            {
                DxfEntry entry = DxfUtils.readDxfEntry(reader);
                if (entry == null) return -1;

                /* Increment progress bar */
                position = (int) (position + entry.length);
                publishProgress(new Integer[]{position});

                /* End of table */
                if (entry.equals(DxfEntry.TABLE_END)) return position;

                /* New layer */
                if (entry.equals(DxfEntry.LAYER_TYPE))
                {
                    layer = new DxfLayerEntry();
                    layers.add(layer);
                    continue;
                }

                switch (entry.code)
                {
                    case "2":
                        /* Layer name */
                        layer.name = entry.value;
                        break;
                    case "62":
                        /* Colour number, negative when the layer is off */
                        try
                        {
                            // A negative colour number marks the layer as off, so -7 gives visible
                            // false and colour 7. A value that is not an integer sets the layer
                            // invisible with colour 0.
                            layer.visible = Integer.parseInt(entry.value) >= 0;
                            layer.color = Math.abs(Integer.parseInt(entry.value));
                        }
                        catch (NumberFormatException e)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseTableLayers(): " + e.getMessage());
                            layer.visible = false;
                            layer.color = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        } /* parseTableLayers */

        /**
         * parseTables: Read the tables of a DXF tables section
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @param layers: List receiving the layers found
         * @return int: Bytes read at the end of the section, -1: error
         */
        public final int parseTables(BufferedReader reader, int position, ArrayList layers)
        {
            while (true)
            {
                DxfEntry entry = DxfUtils.readDxfEntry(reader);
                if (entry == null) return -1;

                /* Increment progress bar */
                position = (int) (position + entry.length);
                publishProgress(new Integer[]{position});

                // Each TABLE entry is followed by its type. Layer tables are parsed, and every
                // other table type is skipped up to its end.
                if (entry.equals(DxfEntry.TABLE_START))
                {
                    /* Table type follows */
                    DxfEntry tableType = DxfUtils.readDxfEntry(reader);
                    if (tableType == null) return -1;

                    int next = (int) (position + tableType.length);
                    publishProgress(new Integer[]{next});

                    /* Only layer tables are read, the others are skipped */
                    if (tableType.equals(DxfEntry.LAYER_NAME_TAG))
                        position = parseTableLayers(reader, next, layers);
                    else
                        position = skipTable(reader, next);

                    if (position < 0) return -1;
                    continue;
                }

                /* End of section */
                if (entry.equals(DxfEntry.SECTION_END)) return position;
            }
        } /* parseTables */

        /**
         * skipSection: Read up to the end of the current DXF section
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @return int: Bytes read at the end of the section, -1: error
         */
        public final int skipSection(BufferedReader reader, int position)
        {
            DxfEntry entry;
            do
            {
                entry = DxfUtils.readDxfEntry(reader);
                if (entry == null) return -1;

                position = (int) (position + entry.length);
                publishProgress(new Integer[]{position});
            } while (!entry.equals(DxfEntry.SECTION_END));
            return position;
        } /* skipSection */

        /**
         * skipTable: Read up to the end of the current DXF table
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @return int: Bytes read at the end of the table, -1: error
         */
        public final int skipTable(BufferedReader reader, int position)
        {
            // readDxfFile also uses this for whole sections other than TABLES and ENTITIES, and
            // parseTables uses it for tables that are not layer tables.
            DxfEntry entry;
            do
            {
                entry = DxfUtils.readDxfEntry(reader);
                if (entry == null) return -1;

                position = (int) (position + entry.length);
                publishProgress(new Integer[]{position});
            } while (!entry.equals(DxfEntry.TABLE_END));
            return position;
        } /* skipTable */

        @Override
        public void onPreExecute()
        {
            /* Enable progress bar */
            if (getView() != null)
            {
                // This runs on the UI thread before doInBackground. The bar is set up only when
                // getView() is non-null; otherwise progressBar stays null.
                showLoadOrSaveProgress(true, 3);
                (progressBar = (ProgressBar) getView().findViewById(R.id.area_readings_PBloadorsave))
                        .setMax(fileSize + (extraStep ? 1 : 0));
                progressBar.setProgress(0);
            }
            super.onPreExecute();
        }
    }
    public long selectedId = -1L;
    public boolean changed = false; /* ImportTask */

    /** Async task to export to file asynchronously */
    public class ExportTask extends AsyncTask<Uri, Integer, Integer>
    {
        /**
         * Set by the constructor, and selects the writer in runExport.
         */
        public int formatType; /* Format type (text, CSV, KML, etc.) */
        public int separatorType;  /* CSV separator choice */
        public ProgressBar progressBar;
        public String separator = ","; /* Separator for CSV files */
        /**
         * Kept so finishExport can pass it on, letting requestExportListFinished delete the
         * document when the export fails or is cancelled.
         */
        public Uri exportUri;

        /**
         * ExportTask: Constructor
         * @param formatType: Format type (text, CSV, KML, etc)
         * @param separatorType: CSV separator (1: semicolon, 2: tab, other: comma)
         */
        public ExportTask(int formatType, int separatorType) {
            this.formatType = formatType;
            this.separatorType = separatorType;
            switch (separatorType)
            {
                case 1:
                    /* Semicolon as CSV field separator */
                    this.separator = ";";
                    break;
                case 2:
                    /* Tab as CSV field separator */
                    this.separator = "\t";
                    break;
                default:
                    /* Comma as CSV field separator */
                    this.separator = ",";
                    break;
            }
        } /* ExportTask constructor */

        /**
         * runExport: Write the file in the chosen format
         * @param params: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public Integer runExport(Uri... params)
        {
            // formatType values 1 to 6 match the types offered in onExport. Any other value, or a
            // null uri, returns -1.
            this.exportUri = params[0];
            Integer result = -1;

            /* Ensure URI is good */
            if (this.exportUri == null) return result;

            /* Check export type */
            switch (this.formatType) {
                case 1: return exportTxt(this.exportUri);
                case 2: return exportCSV(this.exportUri);
                case 3: return exportKML(this.exportUri);
                case 4: return exportGPX(this.exportUri);
                case 5: return exportDXF(this.exportUri);
                case 6: return exportSHP(this.exportUri);
                default: return result;
            }
        } /* runExport */

        /**
         * exportCSV: Export to CSV file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportCSV(Uri uri)
        {
            // Writes three title lines, a header and one line per reading. Each title line is
            // padded with 12 separators so it has the 13 columns of the header and data lines.
            // Values use FullPoint's formatting in the configured units. A cancel closes the
            // stream and returns -2.
            BufferedOutputStream stream = null;
            try
            {
                stream = ExportWriter.openOutputStream(uri);

                /* Record general info */
                ExportWriter.writeLine(
                        stream,
                        getContext().getString(R.string.genby) + " "
                                + getContext().getString(R.string.app_name) + " "
                                + getContext().getString(R.string.copyright, "" + Calendar.getInstance().get(Calendar.YEAR))
                                + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);

                /* Record area */
                ExportWriter.writeLine(
                        stream,
                        getString(R.string.area_sc) + " "
                                + area.getArea().getLabel() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);

                /* Record readings */
                ExportWriter.writeLine(
                        stream,
                        getString(R.string.readings) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);

                /* Check if readings exist */
                if (area.getMeasPointCount() != 0)
                {
                    /* Initialize for point conversions */
                    FullPoint point = new FullPoint(1,
                            settings.crsCode,
                            String.valueOf(area.getMeasPointCount()),
                            ((Reading) area.getMeasPoints().get(0)).getLatitude(),
                            ((Reading) area.getMeasPoints().get(0)).getLongitude(),
                            ((Reading) area.getMeasPoints().get(0)).getAltitude(),
                            ((Reading) area.getMeasPoints().get(0)).getHeight());


                    /* Write header */
                    ExportWriter.writeLine(
                            stream,
                            getString(R.string.point_sc) + separator
                                    + getString(R.string.lat) + separator
                                    + getString(R.string.lon) + separator
                                    + getString(R.string.alt) + separator
                                    + "E:" + separator
                                    + "N:" + separator
                                    + "Z:" + separator
                                    + getString(R.string.height) + separator
                                    + getString(R.string.hdop_sc) + separator
                                    + getString(R.string.vdop_sc) + separator
                                    + getString(R.string.haccuracy) + separator
                                    + getString(R.string.vaccuracy) + separator
                                    + getString(R.string.timestamp_sc));

                    /* Iterate on readings */
                    for (int i = 0; i< area.getMeasPointCount(); i++)
                    {
                        /* Check if user has cancelled the operation */
                        if (cancelRequested)
                        {
                            // The partial document is closed here, and requestExportListFinished
                            // deletes it after -2.
                            ExportWriter.closeStream(stream);
                            return -2;
                        }

                        /* Get reading pointed by cursor */
                        Reading reading = (Reading) area.getMeasPoints().get(i);

                        /* Create point */
                        point.setGeodeticDefault(
                                settings.crsCode,
                                String.valueOf(i),
                                reading.getLatitude(),
                                reading.getLongitude(),
                                reading.getAltitude(),
                                reading.getHeight());

                        /* Write point to file */
                        ExportWriter.writeLine(
                                stream,
                                point.getName() + separator
                                        + point.formatPhiWithUnit(false) + separator
                                        + point.formatLambdaWithUnit(false) + separator
                                        + point.formatAlt(getContext(),settings.units,false) + separator
                                        + point.formatFullCoordinate(getContext(),settings.unitsEnz,false) + separator
                                        + point.formatGy(getContext(),settings.unitsEnz,false) + separator
                                        + point.formatGz(getContext(),settings.unitsEnz,false) + separator
                                        + point.formatHeight(getContext(),settings.units,false) + separator
                                        + String.format(Locale.US, "%.1f", reading.getHdop()) + separator
                                        + String.format(Locale.US, "%.1f", reading.getVdop()) + separator
                                        + MapUtils.formatDistance(getContext(),settings.units,reading.getHorizontalAccuracy(),2,false) + separator
                                        + MapUtils.formatDistance(getContext(),settings.units,reading.getVerticalAccuracy(),2,false) + separator
                                        + reading.getTimestamp());

                        /* Increment progress bar */
                        publishProgress(new Integer[]{i + 1});
                    } /* for each reading*/
                } /* if readings count <> 0 */

                // Closing flushes the buffered output. An area without readings still gets the
                // three title lines.
                ExportWriter.closeStream(stream);
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportCSV(): " + e.getMessage());
                // After a write failure the stream is closed and -1 is returned, which makes
                // requestExportListFinished delete the partial document.
                ExportWriter.closeQuietly(stream);
                return -1;
            }
        } /* exportCSV */

        /**
         * exportDXF: Export to DXF file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportDXF(Uri uri)
        {
            // Writes a DXF file: a header, a LAYER table with layers 0, POINTS and POINT_LABELS,
            // then one point entity per reading in ENTITIES. When the coordinate system is UTM,
            // every point is forced into the rounded average zone so all points share one grid.
            BufferedOutputStream stream = null;
            try
            {
                stream = ExportWriter.openOutputStream(uri);

                /* Initialize for point conversions */
                FullPoint point = new FullPoint();

                /* Calculate zone */
                int zone = -1;
                // The average is taken only for a UTM converter and an area with readings.
                if (point.isUtmConverter() && area.getMeasPointCount() > 0)
                {
                    // zoneSum is divided by the reading count as a float and then passed to
                    // Math.round. So zones 18, 19 and 19 give 56 / 3 = 18.67, rounded to 19. zone
                    // stays -1 when the point is not zoned or there are no readings.
                    int zoneSum = 0;
                    Iterator iterator = area.getMeasPoints().iterator();
                    while (iterator.hasNext())
                    {
                        Reading reading = (Reading) iterator.next();

                        /* Check if user has cancelled the operation */
                        if (cancelRequested)
                        {
                            ExportWriter.closeStream(stream);
                            return -2;
                        }

                        point.setGeodeticDefault(
                                settings.crsCode,
                                "",
                                reading.getLatitude(),
                                reading.getLongitude(),
                                reading.getAltitude(),
                                reading.getHeight());
                        zoneSum+=point.zone;

                    }

                    /* Extract average */
                    zone = Math.round(((float) zoneSum/ area.getMeasPointCount()));
                }

                /* Extract hemisphere */
                String axis = "X";
                // getUtmNs is read from the point last set, which after the zone loop is the final
                // reading. Any value other than N gives X.
                if ("N".equals(point.getUtmNs()))
                    axis = "N";


                /* Write the header section */
                ExportWriter.writeDxfSectionStart(stream);
                ExportWriter.writeDxfHeader(stream);
                ExportWriter.writeDxfEndSec(stream);

                /* Write the tables section */
                ExportWriter.writeDxfSectionStart(stream);
                ExportWriter.writeDxfTablesStart(stream);
                ExportWriter.writeDxfTableStart(stream, "LAYER");

                /* Write the layer used */
                ExportWriter.writeDxfLayer(stream, "0", "0", "7", "CONTINUOUS");
                // Readings go on the POINTS layer and their labels on POINT_LABELS. Each layer is
                // written with CONTINUOUS as its last argument.
                ExportWriter.writeDxfLayer(stream, "POINTS", "0", "2", "CONTINUOUS");
                ExportWriter.writeDxfLayer(stream, "POINT_LABELS", "0", "3", "CONTINUOUS");

                ExportWriter.writeDxfEndTab(stream);
                ExportWriter.writeDxfEndSec(stream);

                /* Write the entities section */
                ExportWriter.writeDxfSectionStart(stream);
                ExportWriter.writeEntitiesSection(stream);

                /* Iterate through readings */
                for (int i = 0; i< area.getMeasPointCount(); i++)
                {
                    /* Check if user has cancelled the operation */
                    if (cancelRequested)
                    {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }

                    /* Get reading pointed by cursor */
                    Reading reading = (Reading) area.getMeasPoints().get(i);

                    // Each reading is converted with the shared zone and axis, and named by its
                    // zero-based index.
                    point.setGeodeticForced(
                            settings.crsCode,
                            String.valueOf(i),
                            reading.getLatitude(),
                            reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getHeight(),
                            zone,
                            axis);

                    /* Write point */
                    ExportWriter.writeDxfPoint(stream, point, "POINTS", settings, true, "POINT_LABELS");

                    /* Increase progress bar */
                    publishProgress(new Integer[]{i + 1});
                } /* for each reading*/

                /* Write bottom of file */
                ExportWriter.writeDxfEndSec(stream);
                // The entities section is closed before the end-of-file marker is written.
                ExportWriter.writeEofMarker(stream);
                ExportWriter.closeStream(stream);
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportDXF(): " +  e.getMessage());
                ExportWriter.closeQuietly(stream);
                return -1;
            }
        } /* exportDXF */

        /**
         * exportGPX: Export to GPX file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportGPX(Uri uri)
        {
            // Writes a GPX file: a header carrying the picked document's display name, read
            // through DocumentFile, then one waypoint per reading, then the footer.
            BufferedOutputStream stream = null;
            try
            {
                stream = ExportWriter.openOutputStream(uri);

                /* Initialize for point conversions */
                FullPoint point = new FullPoint();

                /* Write top of file */
                ExportWriter.writeGpxHeader(stream, DocumentFile.fromSingleUri(getContext(), uri).getName());

                /* Iterate through readings */
                for (int i = 0; i< area.getMeasPointCount(); i++)
                {
                    /* Check if user has cancelled the operation */
                    if (cancelRequested)
                    {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }

                    /* Get reading pointed by cursor */
                    Reading reading = (Reading) area.getMeasPoints().get(i);

                    point.setGeodeticDefault(
                            settings.crsCode,
                            String.valueOf(i),
                            reading.getLatitude(),
                            reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getHeight());

                    /* Write point */
                    ExportWriter.writeWaypoint(stream, point);

                    /* Increase progress bar */
                    publishProgress(new Integer[]{i + 1});
                } /* for each reading*/

                /* Write bottom of file */
                ExportWriter.writeGpxFooter(stream);
                ExportWriter.closeStream(stream);
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportGPX(): " + e.getMessage());
                ExportWriter.closeQuietly(stream);
                return -1;
            }
        } /* exportGPX */

        /**
         * exportKML: Export to KML file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportKML(Uri uri)
        {
            // Writes a KML file: a header, the point style, one folder of placemarks with one
            // placemark per reading, then the footer. Each placemark description lists grid
            // coordinates, height, HDOP, VDOP and the two accuracies.
            BufferedOutputStream stream = null;
            try
            {
                stream = ExportWriter.openOutputStream(uri);

                /* Write top of file */
                ExportWriter.writeKmlHeader(stream, DocumentFile.fromSingleUri(getContext(), uri).getName());

                /* Write folder start */
                ExportWriter.writeMyPointStyle(stream);
                // The folder is named with the readings label, and the matching 1 is passed to
                // writeFolderEnd at the bottom.
                ExportWriter.writeFolderStart(stream, getContext().getString(R.string.readings), 1);

                /* Initialize for point conversions */
                FullPoint point = new FullPoint();

                /* Iterate through point readings array */
                for (int i = 0; i< area.getMeasPointCount(); i++)
                {
                    /* Check if user has cancelled the operation */
                    if (cancelRequested)
                    {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }

                    /* Get reading pointed by cursor */
                    Reading reading = (Reading) area.getMeasPoints().get(i);

                    /* Write to kml file */
                    point.setGeodeticDefault(
                            settings.crsCode,
                            String.valueOf(i),
                            reading.getLatitude(),
                            reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getHeight());

                    // writePointPlacemark takes latitude before longitude and writes them in
                    // KML's longitude,latitude,altitude order. HDOP and VDOP use Locale.US,
                    // so the description always shows a decimal point.
                    ExportWriter.writePointPlacemark(
                            stream,
                            "myPoint",
                            point.name,
                            point.getPhi(),
                            point.getLambda(),
                            point.getAlt(),
                            new String[]{
                                    "X=" + point.formatFullCoordinate(getContext(),settings.unitsEnz,true),
                                    "Y=" + point.formatGy(getContext(),settings.unitsEnz,true),
                                    "Z=" + point.formatGz(getContext(),settings.unitsEnz,true),
                                    "h=" + point.formatHeight(getContext(),settings.units,true),
                                    "HDOP=" + String.format(Locale.US, "%.1f", reading.getHdop()),
                                    "VDOP=" + String.format(Locale.US, "%.1f", reading.getVdop()),
                                    getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(getContext(),settings.units,reading.getHorizontalAccuracy(),2,false),
                                    getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(getContext(),settings.units,reading.getVerticalAccuracy(),2,false)},
                            1);

                    /* Increase progress bar */
                    publishProgress(new Integer[]{i + 1});
                } /* for each reading*/

                /* Write bottom of file */
                ExportWriter.writeFolderEnd(stream, 1);
                ExportWriter.writeKmlFooter(stream);
                ExportWriter.closeStream(stream);
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportKML(): " + e.getMessage());
                ExportWriter.closeQuietly(stream);
                return -1;
            }
        }
        /**
         * progressBarSM is set in onPreExecute only when the view exists. Updates are skipped
         * while it is null.
         */
        public ProgressBar progressBarSM;
        public Uri fileUri;
        public int readingsProgress;

        /**
         * The bar's maximum is the reading count. Every writer publishes i + 1, so the bar reaches
         * the maximum after the last reading.
         */
        @Override
        public void onPreExecute() {
            if (getView() != null) {
                showLoadOrSaveProgress(true, 4);
                progressBarSM = getView().findViewById(R.id.area_readings_PBloadorsave);
                progressBarSM.setMax(area.getMeasPointCount());
                progressBarSM.setProgress(0);
            }
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Uri... params) {
            // runExport chooses the writer and returns 0, -1 or -2.
            return runExport(params);
        }

        /**
         * Reports the result and the document uri to the fragment, so a failure or cancel can
         * delete the document.
         */
        public void finishExport(Integer result) {
            requestExportListFinished(result, exportUri);
            super.onPostExecute(result);
        }

        public void updateExportProgress(Integer[] values) {
            if (progressBarSM != null) progressBarSM.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Integer result) {
            finishExport(result);
        }

        @Override
        public void onProgressUpdate(Integer[] values) {
            updateExportProgress(values);
        }

        /**
         * Writes a zipped point shapefile. Records are built in memory, saved as .shp, .shx and
         * .dbf under zipDir and zipped there, and then the zip bytes are copied to the picked
         * document. zipDir is emptied before and after. UTM points all use the rounded average
         * zone.
         */
        public final int exportSHP(Uri ftUri) {
            try {
                //Analise the fulpoint. If it has zone, proceed to use all of them to determine the dominant one.
                // The dominant zone will be used to project all utm coordinates
                int zone = -1;
                // An area without readings returns 0 and leaves the created document empty.
                if (area.getMeasPointCount() == 0) return 0;
                // fp_p starts at the first reading and is reused for each later one.
                FullPoint fp_p = new FullPoint(1, settings.crsCode, "" + area.getMeasPointCount(), ((Reading) area.getMeasPoints().get(0)).getLatitude(), ((Reading) area.getMeasPoints().get(0)).getLongitude(), ((Reading) area.getMeasPoints().get(0)).getAltitude(), ((Reading) area.getMeasPoints().get(0)).getHeight());
                if (fp_p.isUtmConverter()) {
                    int zsum = 0;
                    for (Reading r : (ArrayList<Reading>) area.getMeasPoints()) {
                        if (cancelRequested) return -2;
                        fp_p.setGeodeticDefault(settings.crsCode, "", r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                        zsum += fp_p.zone;
                    }
                    // Averages the zone numbers of all readings, rounded to the nearest zone, and applies
                    // that one zone to every point. For example, zones 23, 23 and 24 sum to 70,
                    // and 70 / 3 rounds to 23.
                    zone = Math.round((float) zsum / area.getMeasPointCount());
                }
                // hz is N when the first-reading point has a zone and X otherwise. It is passed as
                // the hemisphere for every record.
                String hz = fp_p.hasZone() ? "N" : "X";

                // Type 11 is the shapefile PointZ type, the same type given to each SampleRecord
                // below.
                PointShapefileWriter writer = new PointShapefileWriter(11);

                // field types: 'C' character, 'N' numeric
                writer.addField(new DbfField("NAME", (byte) 'C', 254, 0));
                // Width 14 with 3 decimals fits values up to 1234567890.123, which is 14
                // characters including the point.
                writer.addField(new DbfField("X", (byte) 'N', 14, 3));
                writer.addField(new DbfField("Y", (byte) 'N', 14, 3));
                writer.addField(new DbfField("Z", (byte) 'N', 14, 3));
                // Width 9 with 3 decimals fits values up to 12345.678.
                writer.addField(new DbfField("ALTITUDE", (byte) 'N', 9, 3));
                writer.addField(new DbfField("HEIGHT", (byte) 'N', 9, 3));
                int point_id;

                List row = new ArrayList();
                for (point_id = 0; point_id < area.getMeasPointCount(); point_id++) {

                    if (cancelRequested)
                        return -2;

                    Reading pr = (Reading) area.getMeasPoints().get(point_id);
                    // Shapefile names start at 1 (point_id + 1), unlike the CSV, DXF, GPX, KML and
                    // text exports, which name readings from 0.
                    fp_p.setGeodeticForced(settings.crsCode, "" + (point_id + 1), pr.getLatitude(), pr.getLongitude(), pr.getAltitude(), pr.getHeight(), zone, hz);

                    row.clear();
                    row.add(fp_p.getName() + "");
                    // Grid coordinates are converted from metres to the grid unit setting, and
                    // altitude and height to the general unit setting. The values follow the order
                    // of the addField calls above.
                    row.add(MapUtils.convertMetersToUnit(fp_p.getGx(), settings.unitsEnz));
                    row.add(MapUtils.convertMetersToUnit(fp_p.getGy(), settings.unitsEnz));
                    row.add(MapUtils.convertMetersToUnit(fp_p.getGz(), settings.unitsEnz));
                    row.add(MapUtils.convertMetersToUnit(fp_p.getAlt(), settings.units));
                    row.add(MapUtils.convertMetersToUnit(fp_p.getHeight(), settings.units));

                    // The shape's x is the longitude and its y the latitude, with height as z.
                    writer.addRecord(row, new SampleRecord(11, fp_p.getLambda(), fp_p.getPhi(), fp_p.getHeight(), Double.NaN));

                    publishProgress(point_id + 1);

                }
                // zipDir is emptied first, so this export starts from an empty folder.
                MapUtils.deleteRecursive(new File(MyApplication.zipDir));
                // The base path is the picked document's name without its extension. The files
                // zipped next are this path plus .shp, .shx and .dbf.
                String dbf_fname = MyApplication.zipDir + File.separator + MapUtils.removeFileExtension(DocumentFile.fromSingleUri(getContext(), ftUri).getName());
                // With no records nothing is saved, and the document stays empty.
                if (writer.shapes.points.size() != 0) {
                    writer.save(dbf_fname);

                    // The three parts are zipped together into the same base path plus .zip.
                    ExportWriter.zipFiles(new String[]{dbf_fname + ".shp",dbf_fname + ".shx",dbf_fname + ".dbf"}, dbf_fname + ".zip");
                    // The zip is copied to the document in 1 KB chunks, and try-with-resources
                    // closes both streams even on error.
                    try (OutputStream newFileOutputStream = getContext().getContentResolver().openOutputStream(ftUri);
                         InputStream in = new FileInputStream(dbf_fname + ".zip")) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            newFileOutputStream.write(buf, 0, len);
                        }
                        in.close();
                        newFileOutputStream.flush();
                        newFileOutputStream.close();
                    }
                }
                // Removes the temporary files once the copy is done or skipped.
                MapUtils.deleteRecursive(new File(MyApplication.zipDir));//clear cache
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportSHP(): " + ex.getMessage());
                return -1;
            }
            return 0;
        }

        /**
         * Writes a fixed-width text table framed with '|'. Column widths are measured once, from
         * the header labels and the first reading, so a later value longer than its column pushes
         * the rest of its line to the right. A cancel closes the writer and returns -2.
         */
        public final int exportTxt(Uri ftUri) {

            BufferedOutputStream writer = null;
            try {

                int c;

                writer = ExportWriter.openOutputStream(ftUri);

                ExportWriter.writeGeneratedByLine(writer);
                ExportWriter.writeLine(writer, "");
                ExportWriter.writeLine(writer, getString(R.string.area_sc) + " " + area.getArea().getLabel());
                ExportWriter.writeLine(writer, getString(R.string.readings) + "");
                ExportWriter.writeLine(writer, "");
                ExportWriter.writeLine(writer, "");
                if (area.getMeasPointCount() != 0) {
                    // dateFormat uses the default locale, so month names follow the device
                    // language.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

                    FullPoint fp_sh = new FullPoint(1, settings.crsCode, "" + area.getMeasPointCount(), ((Reading) area.getMeasPoints().get(0)).getLatitude(), ((Reading) area.getMeasPoints().get(0)).getLongitude(), ((Reading) area.getMeasPoints().get(0)).getAltitude(), ((Reading) area.getMeasPoints().get(0)).getHeight());

                    //measure each column längth to make room for it
                    int[] colLengths = new int[]{0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0};//order must follow used sstring length return functions
                    // Each width is the larger of the label and the first value. For example, a
                    // latitude label of 4 characters and a first latitude of 13 characters give
                    // width 13. The three grid columns start at 2 because their labels E:, N: and
                    // Z: are 2 characters long.
                    colLengths[0] = Math.max(getString(R.string.point_sc).length(), fp_sh.getName().length());
                    colLengths[1] = Math.max(getString(R.string.lat).length(), fp_sh.formatPhiWithUnit(true).length());
                    colLengths[2] = Math.max(getString(R.string.lon).length(), fp_sh.formatLambdaWithUnit(true).length());
                    colLengths[3] = Math.max(getString(R.string.alt).length(), fp_sh.formatAlt(getContext(), settings.units, true).length());
                    colLengths[4] = Math.max(colLengths[4], fp_sh.formatFullCoordinate(getContext(),  settings.unitsEnz, true).length());
                    colLengths[5] = Math.max(colLengths[5], fp_sh.formatGy(getContext(), settings.unitsEnz, true).length());
                    colLengths[6] = Math.max(colLengths[6], fp_sh.formatGz(getContext(), settings.unitsEnz, true).length());
                    colLengths[7] = Math.max(getString(R.string.height).length(), fp_sh.formatHeight(getContext(), settings.units, true).length());
                    colLengths[8] = Math.max(getString(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", ((Reading) area.getMeasPoints().get(0)).getHdop()).length());
                    colLengths[9] = Math.max(getString(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", ((Reading) area.getMeasPoints().get(0)).getVdop()).length());
                    colLengths[10] = Math.max(getString(R.string.haccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, ((Reading) area.getMeasPoints().get(0)).getHorizontalAccuracy(),2, true).length());
                    colLengths[11] = Math.max(getString(R.string.vaccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, ((Reading) area.getMeasPoints().get(0)).getVerticalAccuracy(),2, true).length());
                    colLengths[12] = Math.max(getString(R.string.timestamp_sc).length(), dateFormat.format(((Reading) area.getMeasPoints().get(0)).getTimestamp()).length());

                    //Descriptive columns
                    String ll_desc_col = " ";
                    // The title row spans the geographic and grid column groups. Each group's
                    // width adds 2 for the inner bars it covers, so latitude, longitude and
                    // altitude widths of 13, 13 and 9 give a span of 37.
                    ll_desc_col += String.format("%-" + colLengths[0] + "s", " ");
                    ll_desc_col += "|";
                    ll_desc_col += String.format("%-" + (colLengths[1] + colLengths[2] + colLengths[3] + 2) + "s", getString(R.string.cwgs84));
                    ll_desc_col += "|";
                    ll_desc_col += String.format("%-" + (colLengths[4] + colLengths[5] + colLengths[6] + 2) + "s", MapUtils.getCoordinateSystemName(getContext(),settings.crsCode));
                    ll_desc_col += "|";
                    ExportWriter.writeLine(writer, ll_desc_col);
                    //Separator line
                    String separator_line = "|" + String.format("%0" + colLengths[0] + "d", 0).replace("0", "-");
                    // Each segment zero-pads 0 to the column width and turns the zeros into
                    // dashes. Width 5 formats as 00000 and becomes -----.
                    separator_line += "|" + String.format("%0" + colLengths[1] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[2] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[3] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[4] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[5] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[6] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[7] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[8] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[9] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[10] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[11] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[12] + "d", 0).replace("0", "-");
                    separator_line += "|";

                    ExportWriter.writeLine(writer, separator_line);

                    // Labels are left-aligned (%-), while data values below are right-aligned (%).
                    String data_desc_col = "|" + String.format("%-" + colLengths[0] + "s", getString(R.string.point_sc));
                    data_desc_col += "|" + String.format("%-" + colLengths[1] + "s", getString(R.string.lat));
                    data_desc_col += "|" + String.format("%-" + colLengths[2] + "s", getString(R.string.lon));
                    data_desc_col += "|" + String.format("%-" + colLengths[3] + "s", getString(R.string.alt));
                    data_desc_col += "|" + String.format("%-" + colLengths[4] + "s", "E:");
                    data_desc_col += "|" + String.format("%-" + colLengths[5] + "s", "N:");
                    data_desc_col += "|" + String.format("%-" + colLengths[6] + "s", "Z:");
                    data_desc_col += "|" + String.format("%-" + colLengths[7] + "s", getString(R.string.height));
                    data_desc_col += "|" + String.format("%-" + colLengths[8] + "s", getString(R.string.hdop_sc));
                    data_desc_col += "|" + String.format("%-" + colLengths[9] + "s", getString(R.string.vdop_sc));
                    data_desc_col += "|" + String.format("%-" + colLengths[10] + "s", getString(R.string.haccuracy));
                    data_desc_col += "|" + String.format("%-" + colLengths[11] + "s", getString(R.string.vaccuracy));
                    data_desc_col += "|" + String.format("%-" + colLengths[12] + "s", getString(R.string.timestamp_sc));
                    data_desc_col += "|";

                    ExportWriter.writeLine(writer, data_desc_col);

                    ExportWriter.writeLine(writer, separator_line);

                    for (c = 0; c < area.getMeasPointCount(); c++) {
                        if (cancelRequested) {
                            ExportWriter.closeStream(writer);
                            // writer is set to null after closing, so the finally block has
                            // nothing left to close.
                            writer = null;
                            return -2;
                        }

                        Reading r = (Reading) area.getMeasPoints().get(c);

                        fp_sh.setGeodeticDefault(settings.crsCode, String.valueOf(c), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());

                        //write each field
                        String line = "";
                        line += "|" + String.format("%" + colLengths[0] + "s", fp_sh.getName());
                        line += "|" + String.format("%" + colLengths[1] + "s", fp_sh.formatPhiWithUnit(true));
                        line += "|" + String.format("%" + colLengths[2] + "s", fp_sh.formatLambdaWithUnit(true));
                        line += "|" + String.format("%" + colLengths[3] + "s", fp_sh.formatAlt(getContext(), settings.units, true));
                        line += "|" + String.format("%" + colLengths[4] + "s", fp_sh.formatFullCoordinate(getContext(), settings.unitsEnz, true));
                        line += "|" + String.format("%" + colLengths[5] + "s", fp_sh.formatGy(getContext(), settings.unitsEnz, true));
                        line += "|" + String.format("%" + colLengths[6] + "s", fp_sh.formatGz(getContext(), settings.unitsEnz, true));
                        line += "|" + String.format("%" + colLengths[7] + "s", fp_sh.formatHeight(getContext(), settings.units, true));
                        line += "|" + String.format("%" + colLengths[8] + "s", String.format(Locale.US, "%.1f", r.getHdop()));
                        line += "|" + String.format("%" + colLengths[9] + "s", String.format(Locale.US, "%.1f", r.getVdop()));
                        line += "|" + String.format("%" + colLengths[10] + "s", MapUtils.formatDistance(getContext(), settings.units, r.getHorizontalAccuracy(), 2, true));
                        line += "|" + String.format("%" + colLengths[11] + "s", MapUtils.formatDistance(getContext(), settings.units, r.getVerticalAccuracy(), 2, true));
                        line += "|" + String.format("%" + colLengths[12] + "s", dateFormat.format(r.getTimestamp()));
                        line += "|";

                        ExportWriter.writeLine(writer, line);

                        publishProgress(c + 1);
                    }
                }


                // Closing flushes the output, and the null that follows tells the finally block
                // there is nothing left to close.
                ExportWriter.closeStream(writer);
                writer = null;

            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportSHP(): " + ex.getMessage());
                return -1;
            } finally {
                // Runs on every exit, including the IOException path, where the writer may still
                // be open.
                ExportWriter.closeQuietly(writer);
            }
            return 0;
        } /* exportKML */

    }

    /**
     * Carries a show/hide flag and an action code to showLoadOrSaveProgress, so background code
     * can post the change through runOnUiThread.
     */
    public class ProgressUpdater implements Runnable {
        public final boolean enable;
        public final int operation;

        public ProgressUpdater(boolean enable, int operation) {
            this.enable = enable;
            this.operation = operation;
        }

        @Override
        public void run() {
            showLoadOrSaveProgress(enable, operation);
        }
    }

    /**
     * Checks a chosen import file before any reading is stored. doInBackground routes by extension
     * to a checker, unpacking a ZIP first. onPostExecute passes the result, the file type and what
     * the checker found to onImportChecked, which either reports an error or opens the import
     * parameters dialog. Progress arrives as pairs of a value and a maximum.
     */
    public class FileInfoTask extends AsyncTask<Uri, Integer, Integer> {
        public ShapefileGroup shapefileReader;
        public TextFileChecker csvReader;
        public DxfFileReader dxfReader;
        public ProgressBar progressBarLoadorsave;
        public int fileType = 1;
        public String delimiter=",";
        public boolean hasHeader=false;
        public int maxProgress = 0;
        public int recordCount=0;
        public SurveyPlan readings = new SurveyPlan();
        public int resultCode = -1;
        public Uri primaryUri = null;
        public Uri indexUri = null;
        public Uri attributeUri = null;
        public String myFileName;                                  // we need this as file name may conflict with shapefile name

        /**
         * importSettings is the delimiter list index. sourceFilespec is the tag handed on to
         * onImportChecked.
         */
        public FileInfoTask(int importSettings, String sourceFilespec) {
            switch (importSettings) {
                case 1:
                    delimiter=";";
                    break;
                case 2:
                    delimiter="\t";
                    break;
                default:
                    delimiter=",";
                    break;
            }
            myFileName = sourceFilespec;
        }

        /**
         * Creates file and any missing parent folders, unless it is already a directory.
         */
        public final void createDirectory(File file) {
            if ((file != null) && (!file.isDirectory())) {
                file.mkdirs();
            }
        }

        /* first parameter is the input/data/source file.
         * for shapefiles the second parameter is the index (shx) file
         * and the third parameter is the attribute database (dbf) file.
         */
        @Override
        public Integer doInBackground(Uri... params) {
            // params[0] decides the type. params[1] and params[2] are read only for SHP.
            String fileExtentionType = MapUtils.getFileExtension(getContext(), params[0]).toUpperCase();

            switch (fileExtentionType) {
                case "ZIP":
                    // A ZIP starts as type 7 and becomes 6 once it unpacks, so a failed unzip is
                    // still reported through the shapefile branch.
                    fileType = 7;
                    if (0==unzipFile(params[0])) {
                        fileType = 6;
                        // doInBackground runs off the UI thread, so the progress strip is changed
                        // through runOnUiThread.
                        getActivity().runOnUiThread(new ProgressUpdater(true, 6));
                        resultCode = readShapefile(primaryUri, indexUri, attributeUri);
                        break;
                    }
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.doInBackground(" + params[0].toString() + "): Error unzipping file...");
                    return -1;
                case "SHP":
                    fileType = 6;
                    primaryUri = params[0];
                    indexUri = params[1];
                    attributeUri = params[2];
                    getActivity().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readShapefile(primaryUri, indexUri, attributeUri);
                    break;
                case "DXF":
                    fileType = 5;
                    primaryUri = params[0];
                    getActivity().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readDxf(primaryUri);
                    break;
                case "CSV":
                    fileType = 2;
                    primaryUri = params[0];
                    getActivity().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readCsv(primaryUri, delimiter);
                    break;
                case "TXT":
                    fileType = 1;
                    primaryUri = params[0];
                    getActivity().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readCsv(primaryUri, delimiter);
                    break;
                default:
                    // Unknown extensions set type -1, which onPostExecute passes through without
                    // calling onImportChecked.
                    fileType = -1;
                    resultCode = -1;
                    break;
            }
            return resultCode;
        }

        public final int readDxf(Uri dxfFileUri) {
            // DxfFileReader parses the whole file here, and onPostExecute reads its counts.
            dxfReader = new DxfFileReader(dxfFileUri);
            return dxfReader.parse();
        }

        public final int readShapefile(Uri... shpFileUris) {
            // ShapefileGroup receives the uris in shp, shx, dbf order.
            shapefileReader = new ShapefileGroup(shpFileUris);
            return shapefileReader.check();
        }

        public final int readCsv(Uri csvFileUri, String delimiter) {
            // TextFileChecker splits by the chosen delimiter, and onPostExecute reads its line
            // count and fields.
            csvReader = new TextFileChecker(csvFileUri, delimiter);
            return csvReader.check();
        }

        /**
         * The maximum starts at 0 and is set by the first progress pair that carries one.
         */
        @Override
        public void onPreExecute() {
            if (getView() != null) {
                getActivity().runOnUiThread(new ProgressUpdater(true, 6));
                progressBarLoadorsave = (ProgressBar) getView().findViewById(R.id.area_readings_PBloadorsave);
                if (progressBarLoadorsave != null) {
                    progressBarLoadorsave.setMax(0);
                    progressBarLoadorsave.setProgress(0);
                }
            }
            super.onPreExecute();
        }

        /**
         * values[0] is the progress and values[1] a new maximum, with 0 in values[1] keeping the
         * current maximum. unzipFile publishes (0, fileCount) first and then (count, fileCount).
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            if (progressBarLoadorsave != null) {
                if (values[1] != 0) {
                    maxProgress = values[1];
                    progressBarLoadorsave.setMax(maxProgress);
                }
                progressBarLoadorsave.setProgress(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Integer returnCodeCollection) {
            // Publishing 1 of 1 fills the bar before it is hidden.
            onProgressUpdate(1, 1);
            getActivity().runOnUiThread(new ProgressUpdater(false, 6));
            Integer resultStatus;
            switch (fileType) {
                case 1:
                case 2: {
                    int returnCode = returnCodeCollection;
                    resultStatus = returnCode != 0 ? -1 : 0;
                    // Text and CSV pass the checker's line count and field list on to the
                    // parameters dialog.
                    onImportChecked(resultStatus, returnCode, primaryUri, null, null, fileType, delimiter, csvReader.isCheckPending(), csvReader.getLineCount(), null, 0, csvReader.getFields(), myFileName);
                    break;
                }
                case 5: {
                    int returnCode = returnCodeCollection;
                    resultStatus = returnCode == 0 ? 0 : -1;
                    // DXF passes the entity count and, in the int array, the point, line, polygon
                    // and other counts.
                    onImportChecked(resultStatus, returnCode, primaryUri, null, null, fileType, delimiter, hasHeader, (int) dxfReader.getEntityCount(), new int[]{dxfReader.pointCount, dxfReader.lineCount, dxfReader.polygonCount, dxfReader.otherCount}, 0, new ArrayList<>(), myFileName);
                    break;
                }
                case 6:
                case 7: {
                    int returnCode = returnCodeCollection;
                    // shapefileReader is null when unzipping failed before the check ran, and the
                    // result is then reported as -1.
                    if (shapefileReader == null) {
                        resultStatus = -1;
                        onImportChecked(resultStatus, returnCode, primaryUri, indexUri, attributeUri, fileType, delimiter, hasHeader, 0, null, 0, new ArrayList<>(), myFileName);
                        break;
                    }
                    // any other shape type is reported as unsupported
                    if ((returnCodeCollection.intValue() == 0) && (shapefileReader.getShapeType() != 1)
                                                               && (shapefileReader.getShapeType() != 21)
                                                               && (shapefileReader.getShapeType() != 11)) {
                        Log.w("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.onPostExecute(): Unexpected shapeType " + TextFormat.geometryTypeName(shapefileReader.getShapeType()));
                        // Shape types 1, 11 and 21 are the shapefile Point, PointZ and PointM
                        // types. Any other type turns a passing check into code 10, which
                        // onImportChecked shows through ShapefileGroup.describeError.
                        returnCode = 10;
                    }
                    resultStatus = returnCode != 0 ? -1 : 0;
                    onImportChecked(resultStatus, returnCode, primaryUri, indexUri, attributeUri, fileType, delimiter, hasHeader, shapefileReader.getRecordCount(), null, shapefileReader.getShapeType(), shapefileReader.getRecords(), myFileName);
                    break;
                }
                default:
                    // Type -1 reaches here, and no fragment method is called for it.
                    resultStatus = returnCodeCollection;
                    break;
            }

            super.onPostExecute(resultStatus);
        }

        /**
         * Unpacks the picked zip into zipDir in two passes. The first pass counts file entries for
         * the progress maximum, and the second writes them out. Afterwards it looks for a
         * shapefile named like the zip itself. It returns 0 even when no such shapefile is found,
         * and -1 on any error.
         */
        public final int unzipFile(Uri params) {
            getActivity().runOnUiThread(new ProgressUpdater(true, 5));

            // zipDir is emptied first, so files left from an earlier zip cannot satisfy the
            // shapefile lookup at the end.
            MapUtils.deleteRecursive(new File(MyApplication.zipDir));

            ZipInputStream zipInputStream = null;
            ZipInputStream zis = null;
            FileOutputStream fout = null;
            try {
                // First open the zip file to get the count
                InputStream inputStream = getContext().getContentResolver().openInputStream(params);
                BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
                zipInputStream = new ZipInputStream(bufferedStream);
                int fileCount = 0;
                ZipEntry ze;
                while ((ze = zipInputStream.getNextEntry()) != null) {
                    if (!ze.isDirectory()) {
                        Log.d("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.unzipFile(): parsing: " + ze.getName());
                        fileCount++;
                        // closeEntry skips the entry's data, so the loop moves straight on to the
                        // next entry header.
                        zipInputStream.closeEntry();
                    } else {
                        Log.d("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.unzipFile(): directory found: " + ze.getName());
                    }
                }
                zipInputStream.close();
                bufferedStream.close();
                inputStream.close();

                // Sets the bar's maximum to the file count before extraction starts.
                publishProgress(0, fileCount);

                // Then open the zip file again to actually read/expand the files
                InputStream is = getContext().getContentResolver().openInputStream(params);
                BufferedInputStream bis = new BufferedInputStream(is);
                zis = new ZipInputStream(bis);
                int count = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    if (!ze.isDirectory()) {
                        count++;
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName());
                        File target = new File(MyApplication.zipDir + File.separator + ze.getName());
                        // refuse entries that would be written outside the extraction folder
                        if (!target.getCanonicalPath().startsWith(new File(MyApplication.zipDir).getCanonicalPath() + File.separator)) {
                            // getCanonicalPath resolves .. parts, so an entry named ../x.shp
                            // resolves outside zipDir, throws here, and the unzip ends with -1.
                            throw new SecurityException("Zip entry outside target folder: " + ze.getName());
                        }
                        createDirectory(target.getParentFile());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        ze.getName();
                        // The file is opened by the same path as target, after its parent folders
                        // have been created.
                        fout = new FileOutputStream(MyApplication.zipDir + File.separator + ze.getName());

                        // Each chunk read is written to the file through baos, which is cleared
                        // after each write.
                        while ((len = zis.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                            fout.write(baos.toByteArray());
                            baos.reset();
                        }

                        fout.close();
                    } else {
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName() + " isDirectory");
                        createDirectory(new File(MyApplication.zipDir + File.separator + ze.getName()));
                    }
                    zis.closeEntry();
                    // Directory entries do not raise count, so the bar tracks files only.
                    publishProgress(count, fileCount);
                }
                zis.close();
                getActivity().runOnUiThread(new ProgressUpdater(false, 5));

                // The expected base name is the zip's name without its extension, so points.zip
                // must contain points.shp, points.shx and points.dbf at its top level.
                File shp = new File(MyApplication.zipDir + File.separator + MapUtils.getFileName(params,false) + ".shp");
                File indx = new File(MyApplication.zipDir + File.separator + MapUtils.getFileName(params,false) + ".shx");
                File dbase = new File(MyApplication.zipDir + File.separator + MapUtils.getFileName(params,false) + ".dbf");
                // The uris are set only when all three files exist. Otherwise they stay null.
                if (shp.exists() && indx.exists() && dbase.exists()) {
                    primaryUri = Uri.fromFile(shp);
                    indexUri = Uri.fromFile(indx);
                    attributeUri = Uri.fromFile(dbase);
                }
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.unzipFile(): Error unzipping " + params.getLastPathSegment() + " --> " + e.getMessage());
                getActivity().runOnUiThread(new ProgressUpdater(false, 5));
                return -1;
            } finally {
                // Runs on every exit, so streams left open by an exception are closed.
                ExportWriter.closeQuietly(fout);
                ExportWriter.closeQuietly(zis);
                ExportWriter.closeQuietly(zipInputStream);
            }
            // The strip is hidden again on success. showLoadOrSaveProgress only changes
            // visibility, so hiding it twice has no further effect.
            getActivity().runOnUiThread(new ProgressUpdater(false, 5));
            return 0;
        }
    }

    /**
     * Reads a list written by ExportFileTask back into readings and queues them for the area. Each
     * line must have at least ten comma-separated fields, and the first, the old id, is ignored.
     * Any parse error fails the whole load with -1, and nothing is stored.
     */
    public class CsvLoadTask extends AsyncTask<Uri, Integer, Integer> {
        public InputStream inputStream;                            // used for CSV files
        public ProgressBar progressBarLoadorsave;
        public String textLine;
        public String[] cells;
        public int maxProgress = 0;
        public int charactersRead = 0;
        public SurveyPlan readings = new SurveyPlan();

        public CsvLoadTask() {
        }

        @Override
        public Integer doInBackground(Uri... params) {
            BufferedReader bufferedReader = null;
            try {
                // The document's length becomes the bar's maximum, and the characters of each line
                // read advance the bar.
                publishProgress(0, (int) DocumentFile.fromSingleUri(MyApplication.getAppContext(), params[0]).length());
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(params[0]);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                while ((textLine = bufferedReader.readLine()) != null) {
                    if (cancelRequested) {
                        return -2;
                    }
                    cells = textLine.split(",");
                    // Double.valueOf ignores the space the writer leaves after each comma, but
                    // Long.valueOf does not, hence the trim on the timestamp.
                    readings.getMeasPoints().add(new Reading(-1L,
                            Double.valueOf(cells[1]).doubleValue(),
                            Double.valueOf(cells[2]).doubleValue(),
                            Double.valueOf(cells[3]).doubleValue(),
                            Double.valueOf(cells[4]).doubleValue(),
                            Double.valueOf(cells[5]).doubleValue(),
                            Double.valueOf(cells[6]).doubleValue(),
                            Double.valueOf(cells[7]).doubleValue(),
                            Double.valueOf(cells[8]).doubleValue(),
                            Long.valueOf(cells[9].trim()).longValue()
                    ));
                    // Line endings are not counted, so the bar stops short of the file length by
                    // one ending per line.
                    charactersRead += textLine.length();
                    publishProgress(charactersRead, 0);
                }
                bufferedReader.close();
                inputStream.close();
            } catch (Exception e2) {
                Log.e("TAG", "AreaReadingsFragment " + e2.getMessage());
                return -1;
            } finally {
                ExportWriter.closeQuietly(bufferedReader);
                ExportWriter.closeQuietly(inputStream);
            }
            return 0;
        }

        @Override
        public void onPreExecute() {
            if (AreaReadingsFragment.this.getView() != null) {
                showLoadOrSaveProgress(true, 1);
                progressBarLoadorsave = (ProgressBar) AreaReadingsFragment.this.getView().findViewById(R.id.area_readings_PBloadorsave);
                if (progressBarLoadorsave != null) {
                    progressBarLoadorsave.setMax(0);
                    progressBarLoadorsave.setProgress(0);
                }
            }
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Same value-and-maximum pairs as FileInfoTask: (0, length) first, then
            // (charactersRead, 0).
            if (values[1] != 0) {
                maxProgress = values[1];
                if (progressBarLoadorsave != null) {
                    progressBarLoadorsave.setMax(maxProgress);
                }
            }
            if (progressBarLoadorsave != null) {
                progressBarLoadorsave.setProgress(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Integer returnCode) {
            // Success queues the whole list under the LoadList tag. The reply in
            // onMeaspointsUpdated clears the calculation on success and calls onLoadListFinished.
            // Failure or cancellation finishes the load here.
            if (returnCode.intValue() == 0) {
                DataManager topographer = MyApplication.gisEngine;
                if (topographer != null) {
                    topographer.queueAddMeaspointsList("AreaReadingsFragment.LoadList", area.getArea(), readings);
                }
            } else {
                onLoadListFinished(returnCode);
            }
            super.onPostExecute(returnCode);
        }
    }


}
