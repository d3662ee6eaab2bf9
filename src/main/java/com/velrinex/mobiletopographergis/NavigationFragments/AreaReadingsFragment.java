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

public class AreaReadingsFragment extends Fragment implements GetPointWithAltitudeFragment.PointListener, CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener, GetImportParametersFragment.ImportParametersListener {

    public RecyclerView recyclerView;
    public ReadingsAdapter adapter;
    public LinearLayoutManager layoutManager;

    public boolean importRunning = false;
    public ActivityLauncher filePicker = null;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Built once, when the fragment is created, as year-month-day followed by "A.pts". The name
     * therefore keeps that day's date even if the fragment stays alive past midnight.
     */
    public String defaultFileName = String.format("%1$tY-%<tm-%<td",Calendar.getInstance()) + "A.pts";

    public AppSettings settings;

    public interface AreaReadingsListener { void onReadingsChanged(); void onAreaSaved(long newAreaId); }

    public AreaReadingsListener listener;

    /**
     * Only "areaId" is copied from the given bundle. It falls back to -1 when absent, so any other
     * extras in args are dropped.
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
     * -1 means no area has been assigned yet. It matches the default used in newInstance.
     */
    public long areaId = -1L;

    public boolean moveInProgress = false;
    public boolean cancelRequested = false;

    /**
     * Every callback dispatches on the tag string passed with the original DataManager request. A
     * tag renamed on one side only will silently match no branch.
     */
    public final DataManager.DataCallback resultListener = new DataManager.DataCallback() {

        @Override
        public void onAreaResult(int result, ArItem newArea, String tag) {

            // Refreshes for any tag, not only tags from this fragment.
            if (result == 0) {
                refreshReadings(AreaReadingsFragment.this);
                refreshCalculation(AreaReadingsFragment.this, false);
            }

        }

        @Override
        public void onMeaspointsListed(int result, ArItem area, int importedCount, String tag) {

            switch (tag) {
                case "AreaReadingsFragment.AddMeaspointsList":
                    if (result == 0) {
                        if (MyApplication.gisEngine != null) {
                            // Recalculates after a list add. This tag is not excluded in
                            // onAreaCalculated, so the recalculation is refreshed with true.
                            MyApplication.gisEngine.requestAreaUpdate("AreaReadingsFragment.ClearCalculation.After.AddMeaspointsList", area);
                        }
                        MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_readinglistadded, Toast.LENGTH_LONG);
                    } else {
                        MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_erroraddingreadinglist, Toast.LENGTH_LONG);
                    }
                    break;
                case "AreaReadingsFragment.LoadList" :
                    if (result == 0) {
                        if (MyApplication.gisEngine != null) {
                            MyApplication.gisEngine.requestAreaUpdate("AreaReadingsFragment.ClearCalculation.After.LoadList", area);
                        }
                    }
                    // Runs whether or not the list was added, so the load always ends its progress
                    // state.
                    loadListFinished(AreaReadingsFragment.this,result);
                    break;
                case "AreaReadingsFragment.ImportReadings" :
                    importReadingsFinished(AreaReadingsFragment.this,result,true,importedCount);
                    break;
            }
        }

        @Override
        public void onMeaspointCreated(int result, Reading point, AreaMeasPointLink measPointRef, String tag) {
            if (tag.equals("AreaReadingsFragment.CreateMeaspoint")) {
                if (result == 0) {
                    if (MyApplication.gisEngine != null) {
                        MyApplication.gisEngine.requestAreaUpdate("AreaReadingsFragment.ClearCalculation.After.CreateMeaspoint", (ArItem) measPointRef.getOwner());
                    }
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_readingadded, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.areareadings_erroraddingreading, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        public void onMeaspointRemoved(int result, Reading point, AreaMeasPointLink measPointRef, String tag) {

            if (tag.equals("AreaReadingsFragment.RemoveMeaspoint")) {
                if (result == 0) {
                    if (MyApplication.gisEngine != null) {
                        MyApplication.gisEngine.requestAreaUpdate("AreaReadingsFragment.ClearCalculation.After.RemoveMeaspoint", measPointRef.getParentArea());
                    }
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.measpointdeleted, Toast.LENGTH_LONG);
                } else if (result == -2) {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.measpointdeletionerror, Toast.LENGTH_LONG);
                }
            }

        }

        @Override
        public void onAreaLoaded(SurveyPlan newArea, String tag) {
            // Only this fragment's own load tags reset the move flag and replace the area. The
            // readings list below is refreshed for every tag.
            if (tag.equals("AreaReadingsFragment") || tag.equals("AreaReadingsFragment.MoveToEnd")) {
                setMoveInProgress(AreaReadingsFragment.this, false);
                forwardSetArea(AreaReadingsFragment.this, newArea);
                if (tag.equals("AreaReadingsFragment.MoveToEnd")) {
                    // Only done for the MoveToEnd variant of the load.
                    layoutManager.F2(true);
                }
            }
            refreshReadings(AreaReadingsFragment.this);
        }

        @Override
        public void onStatus(int result) {
        }

        @Override
        public void onContentsCleared(int result, ArItem area, String tag) {

            // The tag may carry a uri after '='
            String[] scratch = tag.split("=");

            if (result == 0) {
                switch (scratch[0]) {
                    case "AreaReadingsFragment.ClearContents":
                        MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.measpointscleared, Toast.LENGTH_LONG);
                        refreshReadings(AreaReadingsFragment.this);
                        refreshCalculation(AreaReadingsFragment.this, false);
                        break;
                    case "AreaReadingsFragment.LoadList" :
                        // Clears any earlier cancel before starting the CSV task, so a stale
                        // request cannot abort the new load.
                        setCancelRequested(AreaReadingsFragment.this, false);
                        new CsvLoadTask(null).execute(new Uri[]{Uri.parse(scratch[1])});
                        break;
                }
            } else {
                // The error toast shows for any tag. Only LoadList and ImportReadings also end
                // their pending operation.
                MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.errorclearingmeaspoints, Toast.LENGTH_LONG);
                switch (scratch[0]) {
                    case "AreaReadingsFragment.LoadList" :
                        loadListFinished(AreaReadingsFragment.this,result);
                        break;
                    case "AreaReadingsFragment.ImportReadings" :
                        importReadingsFinished(AreaReadingsFragment.this,result,true,0);
                        break;
                }
            }

        }

        @Override
        public void onDataIdle() {
        }

        @Override
        public void onAreaEdited(int result, ArItem newArea, AreaStyle style, String tag) {

            if (tag.equals("AreaReadingsFragment.EditArea")) {
                if (result == 0) {
                    refreshReadings(AreaReadingsFragment.this);
                    refreshCalculation(AreaReadingsFragment.this, false);
                }
            }

        }

        @Override
        public void onAreaCalculated(int result, ArItem newArea, String tag) {
            if (result == 0) {
                refreshReadings(AreaReadingsFragment.this);
                // Passes false only for the three tags below, which recalculate after a removal, a
                // list load or an explicit clear. Every other tag passes true.
                refreshCalculation(AreaReadingsFragment.this, !tag.equals("AreaReadingsFragment.ClearCalculation")
                        && !tag.equals("AreaReadingsFragment.ClearCalculation.After.RemoveMeaspoint")
                        && !tag.equals("AreaReadingsFragment.ClearCalculation.After.LoadList")
                );
            }
        }

    };

    /**
     * Stops the activity's service before exporting. The tinted export button marks the export as
     * running until requestExportListFinished clears it.
     */
    public final void exportReadings() {
        ((MainActivity) getActivity()).getService().stop();
        if (getView() != null) {
            setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_export), true);
        }
        ExportFileTypeFragment.newInstance(getResources().getString(R.string.exportlist), 1, "AreaReadingsFragment.ExportReadings").show(getChildFragmentManager(),"ExportContentsFragment");
    }

    /**
     * 0 is success and -2 is cancellation. Any other value is an error. On cancel and on error the
     * partly written file is deleted, and a failed delete is only logged.
     */
    public final void requestExportListFinished(int result, Uri contentsUri) {

        if (result == 0) {
            MapUtils.showToastResource(getContext(), R.drawable.export, R.string.areareadings_listexported, Toast.LENGTH_LONG);
        } else if (result == -2) {
            if (contentsUri != null) {
                try {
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

        // Progress and tint are reset only while the view exists. Otherwise there is nothing to
        // update.
        if (getView() != null) {
            showLoadOrSaveProgress(false, 4);
            setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_export), false);
        }

    }

    public final void showAddPointDialog() {
        // NaN for all four values gives the dialog no initial point.
        GetPointWithAltitudeFragment.newInstance(Double.NaN, Double.NaN, Double.NaN, Double.NaN, false,getString(R.string.enterpoint), "AreaReadingsFragment.GetPointWithAltitude").show(getParentFragmentManager(),"GetPointWithAltitudeFragment");
    }

    public final void importReadings() {
        ((MainActivity) getActivity()).getService().stop();
        if (getView() != null) {
            setButtonTint((ImageButton) getView().findViewById(R.id.areareadings_bb_import),true);
        }
        // The callback handles a single pick (onUriSelected) and a multi-pick (onUrisSelected).
        filePicker.configure(5,"android.intent.action.OPEN_DOCUMENT",null, null, Uri.parse(settings.appFolder),true, new ActivityLauncher.ResultCallback() {
            @Override
            public void onUriSelected(Uri uri, int action) {
                // Upper-cased so extension matching ignores case, e.g. "data.Csv" goes to the CSV
                // branch.
                String ext = MapUtils.getFileExtension(getContext(), uri).toUpperCase();
                switch (ext) {
                    case "CSV" :
                        importCsv(AreaReadingsFragment.this, uri, "AreaReadingsFragment.ImportReadings");
                        break;
                    case "DBF" :
                    case "SHP" :
                    case "SHX" :
                        // Shapefile parts have to be chosen together and not individually
                        importReadingsFinished(AreaReadingsFragment.this, -5,true,0);
                        break;
                    case "DXF" :
                    case "TXT" :
                    case "ZIP" :
                        // Clears any earlier cancel before the file info task starts.
                        setCancelRequested(AreaReadingsFragment.this, false);
                        new FileInfoTask(0, "AreaReadingsFragment.ImportReadings").execute(new Uri[]{uri});
                        break;
                    default :
                        importReadingsFinished(AreaReadingsFragment.this, -4,true,0);
                }
            }

            @Override
            public void onUrisSelected(Uri[] uris, int action) {
                // The first file's base name is the reference. "roads.shp", "roads.shx" and
                // "roads.dbf" match, but "roads.shp" with "rivers.dbf" does not.
                String uriname = MapUtils.getFileName(uris[0], false);
                Uri shp = null;
                Uri shx = null;
                Uri dbf = null;
                boolean filesMatch = true;
                // A later file with the same extension overwrites the earlier one. Two .shp files
                // plus one .dbf therefore leave shx null and fail below.
                for (Uri u : uris) {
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
                if (uris.length==3 && filesMatch && shp!=null && shx!=null && dbf!=null) {
                    // The task always receives the files in shp, shx, dbf order, whatever order
                    // they were picked in.
                    new FileInfoTask(0, "AreaReadingsFragment.ImportReadings").execute(new Uri[]{shp,shx,dbf});
                } else {
                    importReadingsFinished(AreaReadingsFragment.this, -5,true,0);
                }
            }

            @Override
            public void onCancelled(int action) {
                importReadingsFinished(AreaReadingsFragment.this, -2,true,0);
            }
        });
        // Shown on every import, before the picker opens.
        MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.areareadings_importinglistshapeerror, Toast.LENGTH_LONG);
        filePicker.launch2();
    }

}
