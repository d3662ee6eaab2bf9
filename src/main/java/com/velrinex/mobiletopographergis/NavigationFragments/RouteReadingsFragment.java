/*
 * Shows the readings of one route, grouped by leg, and lets the user add readings by keyboard or
 * by GNSS collection, delete legs or single readings, clear the whole route, save and reload a
 * plain-text list, import text, CSV, DXF or shapefile data, and export to six formats. Changes go
 * to the shared DataManager in MyApplication.gisEngine as requests carrying a tag string. The
 * answers arrive in dialogCallbacks, which match on that tag and usually end in
 * requestReadingsData; its answer in onRouteDetailsLoaded stores the new route and redraws the
 * list. File work runs in AsyncTask inner classes that report to the onXxxResult methods, which
 * untint the bottom-bar button, hide the progress strip and show a toast for the result code (0
 * success, -2 cancelled, other negatives errors). The importPending field is a shared stop flag:
 * the Back key sets it, several task launches reset it, and the tasks poll it and return -2.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velrinex.mobiletopographergis.DialogFragments.AddLegFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectRecordFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.Calendar;
import unnamed.AppSettings;
import unnamed.Bounds;
import unnamed.DataManager;

import unnamed.MapUtils;
import unnamed.Leg;
import unnamed.Route;
import unnamed.Reading;

import unnamed.ReadingsAdapter;
import unnamed.RouteLeg;
import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.velrinex.mobiletopographergis.MainActivity;
import unnamed.ActivityLauncher;
import unnamed.RouteDetails;
import unnamed.UriResolver;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import unnamed.Feature;
import android.os.Build;
import android.transition.Fade;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import unnamed.RouteLegLink;
import unnamed.ShapefileGroup;
import android.transition.Slide;
import unnamed.TextFileChecker;
import unnamed.TextFormat;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import unnamed.DbQueries;
import unnamed.ExportWriter;
import unnamed.FullPoint;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import unnamed.DbfField;
import unnamed.DoublePoint;
import unnamed.GeometryBuilder;
import unnamed.ShapefileWriter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import unnamed.DbfReader;
import unnamed.SampleRecord;
import unnamed.DxfEntry;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.DxfUtils;
import unnamed.ShapefileReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import unnamed.DxfFileReader;
import unnamed.DxfLayerEntry;
import unnamed.SurveyPlan;

/**
 * Receives the answers of the record picker, point editor, add-leg dialog, GNSS collector,
 * export-type picker and import-parameter dialog through the listener interfaces below. Several of
 * these callbacks compare the tag the dialog was opened with before acting, so a changed tag
 * string on either side stops the flow silently.
 */
public class RouteReadingsFragment extends Fragment
        implements SelectRecordFragment.RecordSelectionListener,
        GetPointWithAltitudeFragment.PointListener,
        AddLegFragment.LegAddedListener,
        CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {
    /**
     * Platform line separator, written after each leg line and each reading line by
     * FillPointsTask.
     */
    public static final String lineSeparator = System.getProperty("line.separator");
    // App settings
    public AppSettings appSettings;

    /**
     * Route with its legs and readings from the last onRouteDetailsLoaded; null until then.
     * Methods such as showAddLegDialog, selectLegForKeyboardInput, loadReadingsList and the
     * clear-button handler dereference it without a check, so they need a loaded route.
     */
    public RouteDetails route;
    /**
     * Id of the route to show, read from the arguments in onCreate or from saved state, and -1
     * when absent. requestReadingsData asks the DataManager for this id, not for the id held in
     * route.
     */
    public long routeId = -1L;
    // Readings list
    public RecyclerView readingsRecycler;
    /**
     * Kept as a field so onRouteDetailsLoaded can switch it to stack from the end after an import.
     */
    public LinearLayoutManager layoutManager;
    public ReadingsAdapter readingsAdapter;
    /**
     * Implemented by the host activity, which onAttach detects. onRouteSelected receives a route
     * id when the user leaves through the toolbar navigation icon or the Back key; onBackRequested
     * is called from onViewCreated.
     */
    public interface ProgressListener{
        void onRouteSelected(long routeId);
        void onBackRequested();
    }
    /**
     * Set in onAttach only when the context implements ProgressListener and cleared in onDetach,
     * so every use checks it for null first.
     */
    public ProgressListener listener;
    // Datasets
    public boolean pendingRequestForData = false;
    /**
     * Suggested name for a saved list: four-digit year, two-digit month and two-digit day joined
     * by hyphens, followed by "R.pts". It is computed when the fragment object is built and
     * carried across recreation in the saved state.
     */
    public String defaultFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "R.pts";
    /**
     * Leg that the next keyboard point (onPointResult) or GNSS reading list (onResult) is added
     * to. onRecordSelected or onLegAdded set it, and a cancelled leg pick clears it.
     */
    public Leg pendingParent = null;
    /**
     * Records whether hideBottomBar or showBottomBarButtons ran last; saved and restored with the
     * instance state.
     */
    public boolean bottomBarHidden = false;
    /**
     * Stop flag polled by FillPointsTask, ExportTask, RouteImportTask and LoadListTask, which
     * return -2 while it is true. The Back key sets it; several launch paths reset it to false
     * just before starting a task so a flag left from an earlier Back press does not stop the new
     * one at once.
     */
    public boolean importPending = false;
    /**
     * Number of readings in the leg that addImportedLeg last handed to requestRouteContentsStore.
     * When that store answers under the ImportReadings tag, onRouteUpdated passes this value to
     * onImportResult, where it fills the count in the success message.
     */
    public int pendingRequestCode = 0;
    // File I/O
    public Uri exportUri;
    /**
     * Created in onCreate and shared by save, load, import and export. Each use calls configure
     * with its own result callback and then launch, so the most recent configure decides where the
     * picked Uri goes. Every call in this class passes request code 6.
     */
    public ActivityLauncher fileChooser = null;

    // DATA MANAGER LISTENER - Shared for all call backs
    // --------------------------------------------------------------------------------------------------------------------
    public final DataManager.DataCallback dialogCallbacks = new DataManager.DataCallback() {
        // Answers queueCreateLmeaspoint sent by onPointResult for a keyboard-entered reading.
        @Override
        public void onLmeaspointCreated(int status, Reading reading, Bounds bounds, String tag) {
            if (tag.equals("RouteReadingsFragment.CreateLmeaspoint")) {
                // A status of 0 means success. Only then is the route info saved again under
                // a tag naming the change. A null data manager skips the save without any message.
                if (status==0) {
                    DataManager dataManager = MyApplication.gisEngine;
                    // The clear request is answered in onRouteCalculationCleared, which reloads
                    // the route details, so the list is redrawn after a point is added even though
                    // this handler never refreshes it.
                    if (dataManager != null)
                        dataManager.requestRouteCalculationClear("RouteReadingsFragment.ClearCalculation.After.CreateLmeaspoint",
                                route.getRoute());
                }
                // The create result is handled for every status, including failures, and also
                // when no save took place.
                onAddReadingResult(status);
            }
        }

        // Answers queueRemoveLmeaspoint sent by removeReading: 0 deleted, -2 cancelled, any other
        // status an error toast. After a successful delete the list is reloaded through the
        // calculation-clear answer rather than here.
        @Override
        public void onLmeaspointRemoved(int status, Reading reading, Bounds bounds, String tag) {
            if (tag.equals("RouteReadingsFragment.RemoveLmeaspoint")) {
                if (status==0) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null)
                        dataManager.requestRouteCalculationClear("RouteReadingsFragment.ClearCalculation.After.RemoveLmeaspoint",
                                route.getRoute());
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.lmeaspointdeleted, Toast.LENGTH_LONG);
                } else if (status==-2) {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.lmeaspointdeletioncancelled, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.lmeaspointdeletionerror, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        public void onRouteContentsCleared(int status, Route route, String tag) {
            // tag carries the request name and, after '=', an optional Uri
            final String[] modes = tag.split("=");
            // modes[0] is the request tag. For LoadList, modes[1] holds the text of the file Uri
            // that openLoadFileChooser appended after the '='.
            switch (modes[0]) {
                case "RouteReadingsFragment.ClearRouteContents":
                    // Reports first so the clear button is untinted and the toast shown, then on
                    // success redraws from the held route and asks for fresh details under the
                    // same tag.
                    onClearLmeaspointsResult(status);
                    if (status==0) {
                        refreshReadings();
                        requestReadingsData(tag);
                    }
                    break;
                case "RouteReadingsFragment.LoadList":
                    if (status==0) {
                        // Resets the stop flag before starting the parse so a Back press during an
                        // earlier task does not cancel this load at once.
                        RouteReadingsFragment.setImportPending(RouteReadingsFragment.this, false);
                        // The route is now empty, so the chosen list file is parsed; LoadListTask
                        // later stores what it read through storeLoadedContents.
                        new LoadListTask().execute(Uri.parse(modes[1]));
                    } else {
                        // A failed or cancelled clear ends the load here; the file is not read.
                        onLoadListResult(status);
                    }
                    break;
            }
        }

        // Answers route content stores. The refresh after the switch runs for every tag and
        // status, so stores from other screens also redraw this list while it is registered.
        @Override
        public void onRouteUpdated(int status, Route route, String tag) {
            switch (tag) {
                case "RouteReadingsFragment.ImportReadings":
                    // ImportReadings is the tag addImportedLeg stores under. The count passed is
                    // the number of imported readings that addImportedLeg saved in
                    // pendingRequestCode.
                    onImportResult(status, true,
                            RouteReadingsFragment.getPendingRequestCode(RouteReadingsFragment.this), tag);
                    break;
                case "RouteReadingsFragment.StoreLoadedContents":
                    // StoreLoadedContents answers storeLoadedContents, called after LoadListTask
                    // finished parsing.
                    onLoadListResult(status);
                    break;
            }
            // These run for every tag and status, including tags that match neither case and
            // failed stores.
            refreshReadings();
            requestReadingsData(tag);
        }

        // Handles only the EditRoute tag and redraws only on result 0.
        public void onRouteEdited(int clickResult, Route route, String mode) {
            if (mode.equals("RouteReadingsFragment.EditRoute")) {
                if (clickResult==0) {
                    refreshReadings();
                    requestReadingsData(mode);
                }
            }
        }

        // Answers requestLegDelete from deleteLeg with the same codes as a reading removal; a
        // successful delete also reloads the list through the calculation-clear answer.
        @Override
        public void onLegDeleted(int status, Leg leg, String tag){
            if (tag.equals("RouteReadingsFragment.DeleteLeg")) {
                if (status==0 ) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null)
                        dataManager.requestRouteCalculationClear("RouteReadingsFragment.ClearCalculation.After.DeleteLeg",
                                route.getRoute());
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.legdeleted, Toast.LENGTH_LONG);
                } else if (status==-2) {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.legdeletioncancelled, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.legdeletionerror, Toast.LENGTH_LONG);
                }
            }
        }

        // Answers leg updates. The calculation is cleared only after a successful update, while
        // the result toast is shown for every status.
        @Override
        public void onLegUpdated(int status, Leg leg, String tag) {
            switch (tag) {
                // CollectReadings answers queueAddLmeaspointsList from onResult, which added the
                // GNSS readings to pendingParent.
                case "RouteReadingsFragment.CollectReadings":
                    if (status==0) {
                        DataManager dataManager = MyApplication.gisEngine;
                        if (dataManager != null)
                            dataManager.requestRouteCalculationClear("RouteReadingsFragment.ClearCalculation.After.CollectReadings",
                                    route.getRoute());
                    }
                    onReadingsListResult(status);
                    break;
                // LoadList here clears the calculation after a successful update and reports
                // through onLoadListResult.
                case "RouteReadingsFragment.LoadList":
                    if (status==0) {
                        DataManager dataManager = MyApplication.gisEngine;
                        if (dataManager != null)
                            dataManager.requestRouteCalculationClear("RouteReadingsFragment.ClearCalculation.After.LoadList",
                                    route.getRoute());
                    }
                    onLoadListResult(status);
                    break;
            }
        }

        // Adds a calculation clear after a leg point is created under the CreateLmeaspoint tag.
        // This handler shows no message; the add-reading toast comes from onLmeaspointCreated.
        public void onLegPointCreated(int clickResult, Leg leg, Bounds featureLink, String mode) {
            if (mode.equals("RouteReadingsFragment.CreateLmeaspoint")) {
                if (clickResult==0) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null)
                        dataManager.requestRouteCalculationClear("RouteReadingsFragment.ClearCalculation.After.CreateLeg",
                                route.getRoute());
                }
            }
        }

        public void onDataChanged() {
        }

        @Override
        public void onStatusChanged(int status) {
        }

        // No tag check: a successful calculation clear for any tag reloads the route. This is how
        // the add, remove, delete and collect handlers above get their list redrawn.
        @Override
        public void onRouteCalculationCleared(int status, Route route, String tag) {
            if (status==0) {
                refreshReadings();
                requestReadingsData(tag);
            }
        }

        @Override
        public void onRouteDetailsLoaded(int status, Feature route, RouteDetails details, String tag) {
            // The busy state is cleared first so it ends even when no follow-up dialog opens. The
            // route is stored and the view reset before any dialog is shown for the tag.
            pendingRequestForData = false;
            setRoute(details);
            refreshReadings();
            switch (tag) {
                // Reached when onLegAdded succeeded with the ViaSatellite tag and re-requested the
                // details under that tag. Now that the new leg is loaded, the GNSS collector opens
                // with an empty list, and its readings come back to onResult under CollectReadings
                // for pendingParent.
                case "RouteReadingsFragment.AddLegFragment.ViaSatellite":
                    // show Gnss collector
                    CollectGnssReadingsFragment.newInstance(new ArrayList<>(), "RouteReadingsFragment.CollectReadings").show(getChildFragmentManager(), "CollectGnssReadingsFragment");
                    break;
                case "RouteReadingsFragment.ImportReadings":
                    // addImportedLeg appended the imported leg as the last entry of the route's
                    // legs, so the list is anchored at its end where the new readings are.
                    layoutManager.setStackFromEnd(true);
                    break;
                // Keyboard path after a new leg was added: the point editor opens with its four
                // coordinate values set to NaN, and its answer arrives in onPointResult, which
                // adds the point to pendingParent.
                case "RouteReadingsFragment.AddLegFragment.ViaKeyboard":
                    // show getPointEditor
                    GetPointWithAltitudeFragment.newInstance(Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                            false, getString(R.string.enterpoint), "RouteReadingsFragment.GetPointWithAltitude")
                            .show(getChildFragmentManager(), "GetPointWithAltitudeFragment");
                    break;
            }
        }

        // Acts only on the exportSHP tag and only when exactly one route came back; the shapefile
        // export then writes to exportUri with that route passed along.
        @Override
        public void onRoutesLoaded(ArrayList list, String tag) {
            switch (tag) {
                case "RouteReadingsFragment.exportSHP":
                    if (list != null && list.size() == 1)
                        startExportTask(exportUri, 6, (Route) list.get(0));
                    break;
            }
        }
    };

    /**
     * Copies only routeId from the given extras into the arguments, defaulting to -1, so onCreate
     * can read it on first creation.
     */
    public static RouteReadingsFragment newInstance(Bundle extras) {
        Bundle routeBundle = new Bundle();
        routeBundle.putLong("routeId", extras.getLong("routeId", -1L));
        RouteReadingsFragment fragment = new RouteReadingsFragment();
        fragment.setArguments(routeBundle);
        return fragment;
    }

    /**
     * Inflates the menu that setupToolbarMenu wires later; that method looks the items up by id,
     * so this must run first. Does nothing before the view exists.
     */
    public final void setupToolbar() {
        if (getView()!=null) {
            final Toolbar toolbar = getView().findViewById(R.id.route_readings_TBrouteheader);
            toolbar.inflateMenu(R.menu.area_readings_menu);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the id of the current route, or routeId while the route is
                    // still loading.
                    if (isAdded() && RouteReadingsFragment.getListener(RouteReadingsFragment.this) != null) {
                        RouteReadingsFragment.getListener(RouteReadingsFragment.this)
                                .onRouteSelected((route != null) ? route.getRoute().getId() : routeId);
                    }
                }
            });
        }
    }

    /**
     * Unlike the toolbar setup, this does not check getView() for null. The adapter starts with no
     * route and is filled by refreshReadings.
     */
    public final void setupRecyclerView() {
        // Builds a vertical list whose adapter starts with no route; it must run before setRoute
        // or refreshReadings, which call into readingsAdapter.
        readingsRecycler = getView().findViewById(R.id.route_readings_RVreadings);
        readingsRecycler.setHasFixedSize(true);
        //
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        readingsRecycler.setLayoutManager(layoutManager);
        //
        readingsAdapter = new ReadingsAdapter(getContext(), appSettings, null);
        readingsAdapter.setClickListener(new ReadingsAdapter.ClickListener() {
            // Group positions index route.getLegs(). A child position of -1 means the leg row
            // itself was tapped, so a leg delete is offered; any other value is a reading index
            // inside that leg. Both read the current route, so it must be loaded.
            @Override
            public void onItemSelected(int groupPosition, int childPosition) {
                if (childPosition == -1) {
                    showDeleteLegConfirmation((RouteLeg) route.getLegs().get(groupPosition),
                            route.isCalculated());
                } else {
                    showDeleteMeasPointConfirmation((Reading) ((RouteLeg) route.getLegs().get(groupPosition)).getMeasPoints().get(childPosition),
                            route.isCalculated());
                }
            }
            // Tapping a reading's location opens DriveMeFragment for those coordinates as a child
            // dialog.
            @Override
            public void onLocationSelected(double latitude, double longitude) {
                DriveMeFragment df = new DriveMeFragment();
                df = DriveMeFragment.newInstance(latitude, longitude);
                df.show(getChildFragmentManager(), "DriveMeFragment");
            }
        });
        readingsRecycler.setAdapter(readingsAdapter);
    }

    /**
     * Uses the route's label. It is skipped while the route or view is missing, which is why
     * onResume and refreshReadings call it again later.
     */
    public final void updateTitle() {
        if (route!=null && getView()!=null) {
            ((Toolbar) getView().findViewById(R.id.route_readings_TBrouteheader)).setTitle(route.getRoute().getLabel());
        }
    }

    /**
     * A null argument keeps the current route; otherwise the new one is stored and drawn at once.
     */
    public final void setRoute(RouteDetails route) {
        if (route!=null) {
            this.route = route;
            refreshReadings();
        }
    }

    /**
     * Needs readingsAdapter, which exists only after setupRecyclerView; with no route loaded
     * nothing is drawn.
     */
    public final void refreshReadings() {
        if (route!=null) {
            // Put contents in view, and set title to that of the route
            readingsAdapter.setRoute(route);
            updateTitle();
        }
    }

    public final void onClearLmeaspointsResult(int clickResult) {
        // The clear button is untinted and the progress indicator stopped whatever the result, but
        // only while getView() is not null.
        if (getView()!=null) {
            ImageButton ibClear = getView().findViewById(R.id.routereadings_bb_clear);
            tintButton(ibClear, false);
            setLoadOrSaveProgress(false, 1);
        }
        // -1 and -3 both mean failure, and -2 comes from the Cancel button or Back in
        // showClearConfirmation; any other code shows no toast.
        if (clickResult==-3 || clickResult==-1) {
            MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.errorclearinglmeaspoints, Toast.LENGTH_LONG);
        } else if (clickResult==-2) {
            MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.clearlmeaspointscancelled, Toast.LENGTH_LONG);
        } else if (clickResult==0) {
            MapUtils.showToastResource(getContext(), R.drawable.point_icon2, R.string.lmeaspointscleared, Toast.LENGTH_LONG);
        }
    }

    /**
     * On result 0 the chosen parameters drive a RouteImportTask over file1 to file3, which are the
     * .shp, .shx and .dbf for shapefiles while other formats read only file1. fileName travels on
     * as the tag addImportedLeg stores under. Any other result ends the import here with a
     * message.
     */
    @Override
    public void onImportParametersResult(int clickResult, Uri file1, Uri file2, Uri file3, int fileType, String delimiter, boolean hasHeader, int recordCount, int[] columns, ArrayList fields, Bundle options, String fileName) {
        if (clickResult == 0) {
            new RouteImportTask(fileType, delimiter, recordCount, columns, hasHeader, fields, options, fileName).execute(file1, file2, file3);
        } else {
            onImportResult(clickResult, true, 0, fileName);
        }
    }

    /**
     * Passes the route, its leg count, false and the ViaSatellite tag to AddLegFragment. A
     * successful add leads through onLegAdded and onRouteDetailsLoaded to the GNSS collector; a
     * refusal reaches onReadingsListResult(-2).
     */
    public final void showAddLegDialog() {
        AddLegFragment.newInstance(route.getRoute(), route.getLegCount(),
                false,"RouteReadingsFragment.AddLegFragment.ViaSatellite")
                .show(getChildFragmentManager(), "AddLegFragment");
    }

    // Result codes: 0 success, -2 cancelled, -1 and -3 errors.
    public final void onReadingsListResult(int result) {
        // The satellite button was tinted when the add-leg flow began; it is untinted here
        // whatever the result.
        if (getView() != null) {
            ImageButton readingsListButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_satellite);
            tintButton(readingsListButton, false);
        }
        switch (result) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_readinglistadded,
                        Toast.LENGTH_LONG);
                break;
            case -2:
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_addingreadinglistcancelled,
                        Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_erroraddingreadinglist,
                        Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    /**
     * Sets pendingRequestForData before asking. The answer arrives in onRouteDetailsLoaded with
     * requestedBy as its tag, and that tag decides whether a follow-up dialog opens. With no
     * DataManager nothing is sent and the flag keeps its value.
     */
    public final void requestReadingsData(String requestedBy) {
        DataManager topographer = MyApplication.gisEngine;
        if (topographer != null) {
            pendingRequestForData = true;
            topographer.requestRouteDetails(requestedBy, routeId, true, true, false);
        }
    }

    /**
     * The answer arrives in onLegDeleted under the DeleteLeg tag.
     */
    public final void deleteLeg(Leg leg) {
        DataManager topographer = MyApplication.gisEngine;
        if (topographer != null) {
            topographer.requestLegDelete("RouteReadingsFragment.DeleteLeg", leg.getId());
        }
    }

    /**
     * Queues the removal against the current route; the answer arrives in onLmeaspointRemoved.
     */
    public final void removeReading(Reading reading) {
        DataManager topographer = MyApplication.gisEngine;
        if (topographer != null) {
            topographer.queueRemoveLmeaspoint("RouteReadingsFragment.RemoveLmeaspoint", route.getRoute(), reading);
        }
    }

    /**
     * The cast requires the host activity to be a MainActivity. The chosen format comes back to
     * onExport; the tag ExportReadings is passed with it.
     */
    public final void showExportDialog() {
        ((MainActivity) getActivity()).getService().recordFailure();
        ExportFileTypeFragment fragment = ExportFileTypeFragment.newInstance(getResources().getString(R.string.exportlist),
                1, "RouteReadingsFragment.ExportReadings");
        fragment.show(getChildFragmentManager(), ExportFileTypeFragment.class.getSimpleName());
    }

    /**
     * Untints the export button and hides the exporting strip. On a cancel (-2) or an error (-1,
     * -3) with a Uri given, the destination document that the picker already created is deleted; a
     * NullPointerException from that deletion is only logged.
     */
    public final void onExportListResult(int result, Uri uriToSave) {
        if (getView() != null) {
            ImageButton exportButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_export);
            tintButton(exportButton, false);
            setLoadOrSaveProgress(false, 4);
        }
        switch (result) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_listexported,
                        Toast.LENGTH_LONG);
                break;
            case -2:
                if (uriToSave != null) {
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), uriToSave).delete();
                    }
                    catch (NullPointerException e) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.requestExportListFinished(): Error deleting uri. " +
                                e.getMessage());
                    }
                }
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_exportinglistcancelled,
                        Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                if (uriToSave != null) {
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), uriToSave).delete();
                    }
                    catch (NullPointerException e) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.requestExportListFinished(): Error deleting uri. " +
                                e.getMessage());
                    }
                }
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_exportinglisterror,
                        Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    /**
     * The listener must come from the host context; a host that does not implement
     * ProgressListener leaves it null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        }
    }

    /**
     * Untints the keyboard button and shows the message for the result: 0 added, -2 cancelled, -1
     * or -3 error; other codes show nothing.
     */
    public final void onAddReadingResult(int result) {
        if (getView() != null) {
            ImageButton keyboardButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_keyboard);
            tintButton(keyboardButton, false);
        }
        switch (result) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_readingadded,
                        Toast.LENGTH_LONG);
                break;
            case -2:
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_addingreadingcancelled,
                        Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.routereadings_erroraddingreading,
                        Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    // Lets the user pick the leg that a keyboard-entered reading is added to.
    public final void selectLegForKeyboardInput() {
        // Legs keep the order of route.getLegs(), so the picked index lines up with that
        // list. route must already be set.
        ArrayList legNames = new ArrayList<>();
        for (RouteLeg leg : route.getLegs()) {
            legNames.add(leg.getLeg());
        }
        // The values 9 and true are passed to SelectRecordFragment as they stand. The picked leg,
        // or a feature with id -1, arrives in onRecordSelected under the ForKeyboardInput tag.
        SelectRecordFragment.newInstance(getString(R.string.routereadings_selectlegtoaddpoint), 9, legNames, true,
                "RouteReadingsFragment.SelectParentLeg.ForKeyboardInput").show(getChildFragmentManager(), "SelectRecordFragment");
    }

    /**
     * Tints the import button before the picker opens; onImportResult untints it again at the end
     * of every import path.
     */
    public final void importReadingsList() {
        ((MainActivity) getActivity()).getService().recordFailure();
        if (getView() != null) {
            ImageButton importButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_import);
            tintButton(importButton, true);
        }
        // Opens a document picker rooted at the app folder. A single pick arrives in onUriSelected
        // and a multiple pick in onUrisSelected.
        fileChooser.configure(6, Intent.ACTION_OPEN_DOCUMENT, null, null, Uri.parse(appSettings.appFolder), true,
                new ActivityLauncher.ResultCallback() {
            @Override
            public void onUriSelected(Uri uri, int requestCode) {
                // The extension decides the path: ZIP, DXF and TXT are inspected at once with a
                // comma separator, CSV asks for a delimiter first, a lone shapefile part is
                // refused with -5, and anything else with -4 (unsupported).
                String extension = MapUtils.getFileExtension(getContext(), uri).toUpperCase();
                switch(extension) {
                    case "ZIP":
                    case "DXF":
                    case "TXT":
                        // Clears the stop flag left by an earlier Back press so the inspection is
                        // not cancelled straight away.
                        RouteReadingsFragment.setImportPending(RouteReadingsFragment.this, false);
                        new ImportFileTask(0, "RouteReadingsFragment.ImportReadings").execute(uri);
                        break;
                    case "SHP":
                    case "DBF":
                    case "SHX":
                        // Shapefiles must always be selected together.
                        onImportResult(-5, true, 0,
                                "RouteReadingsFragment.ImportReadings");
                        break;
                    case "CSV":
                        showImportDialog(uri, "RouteReadingsFragment.ImportReadings");
                        break;
                    default:
                        onImportResult(-4, true, 0,
                                "RouteReadingsFragment.ImportReadings");
                        break;
                }
            }

            @Override
            public void onUrisSelected(Uri[] uris, int requestCode) {
                // A shapefile set needs exactly three files sharing one base name, one each of
                // .shp, .shx and .dbf. For example roads.shp, roads.shx and roads.dbf pass, while
                // roads.shp, roads.dbf and other.shx fail the name check.
                String name0 = MapUtils.getFileName(uris[0], false);
                Uri shpUri = null;
                Uri shxUri = null;
                Uri dbfUri = null;
                boolean validNames = true;
                // validNames stays true only while every name equals the first one; the extension
                // switch ignores files of other types, which then fail the null checks below.
                for (Uri uri : uris) {
                    String name = MapUtils.getFileName(uri, false);
                    validNames &= name.equals(name0);
                    String extension = MapUtils.getFileExtension(getContext(), uri).toUpperCase();
                    switch(extension) {
                        case "SHP":
                            shpUri = uri;
                            break;
                        case "SHX":
                            shxUri = uri;
                            break;
                        case "DBF":
                            dbfUri = uri;
                            break;
                    }
                }
                if (uris.length != 3 || !validNames || shpUri == null || shxUri == null || dbfUri == null) {
                    onImportResult(-5, true, 0,
                            "RouteReadingsFragment.ImportReadings");
                }
                else {
                    // Reordered to .shp, .shx, .dbf, the order the SHP branch of ImportFileTask
                    // reads from params[0], [1] and [2]. That task also picks its branch from the
                    // extension of the first Uri.
                    Uri[] shpUris = new Uri[3];
                    shpUris[0] = shpUri;
                    shpUris[1] = shxUri;
                    shpUris[2] = dbfUri;
                    new ImportFileTask(0, "RouteReadingsFragment.ImportReadings").execute(shpUris);
                }
            }

            // The picker was dismissed; reported as a cancelled import.
            @Override
            public void onCancelled(int requestCode) {
                onImportResult(-2, true, 0,
                        "RouteReadingsFragment.ImportReadings");
            }
        });
        // Shows the routereadings_importinglistshapeerror message as the picker opens, before any
        // file is picked.
        MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.routereadings_importinglistshapeerror, Toast.LENGTH_LONG);
        fileChooser.launch();
    }

    /**
     * Registers dialogCallbacks before anything is requested, restores state, then builds the
     * chooser and transitions and loads the settings that setupRecyclerView and the export code
     * read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        DataManager topographer = MyApplication.gisEngine;
        if (topographer != null) {
            topographer.addListener(dialogCallbacks);
        }
        if (savedInstanceState == null) {
            // On first creation routeId comes from the arguments set by newInstance, so
            // getArguments() must not be null here.
            this.routeId = getArguments().getLong("routeId", -1L);
        }
        else {
            // On recreation each field is restored from the bundle written by onSaveInstanceState,
            // falling back to its current value.
            this.routeId = savedInstanceState.getLong("routeId", this.routeId);
            this.pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);
            this.defaultFileName = savedInstanceState.getString("filename", defaultFileName);
            this.exportUri = (Uri) savedInstanceState.getParcelable("uriToExport");
            this.bottomBarHidden = savedInstanceState.getBoolean("bottomBarHidden", bottomBarHidden);
            if (!pendingRequestForData) {
                setRoute(route);
            }
        }
        fileChooser = new ActivityLauncher(this);
        setupTransitions();
        // onResume loads these settings again and compares them with this copy.
        this.appSettings = MapUtils.loadSettings(getActivity());
    }

    /**
     * Untints the import button and hides the importing strip when the view exists. With
     * showMessage false the caller has already shown a detailed message, as
     * onGetInfoFromFileFinished does. On 0 the details are reloaded under requestedBy and count
     * fills the success message; -2 and -3 both read as cancelled, -4 as an unsupported file and
     * -5 as a shapefile selection problem.
     */
    public final void onImportResult(int result, boolean showMessage, int count, String requestedBy) {
        if (getView() != null) {
            ImageButton importButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_import);
            tintButton(importButton, false);
            setLoadOrSaveProgress(false, 3);
        }
        if (showMessage) {
            switch (result) {
                case 0:
                    requestReadingsData(requestedBy);
                    MapUtils.showToastText(getContext(), R.drawable.ic_import,
                            getString(R.string.routereadings_listimported, count), Toast.LENGTH_LONG);
                    break;
                case -1:
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.routereadings_importinglisterror,
                            Toast.LENGTH_LONG);
                    break;
                case -2:
                case -3:
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.routereadings_importinglistcancelled,
                            Toast.LENGTH_LONG);
                    break;
                case -4:
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.routereadings_importinglistunsupportederror,
                            Toast.LENGTH_LONG);
                    break;
                case -5:
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.routereadings_importinglistshapeerror,
                            Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tints the load button. An empty route is loaded straight from the picked file, while a route
     * already holding readings first asks for confirmation, because that path clears the route
     * before reading the file.
     */
    public final void loadReadingsList() {
        if (getView() != null) {
            tintButton((ImageButton) getView().findViewById(R.id.routereadings_bb_load), true);
        }
        if (route.getMeaspointCount() == 0) {
            openLoadFileChooser(false);
        }
        else {
            showLoadListDialog();
        }
    }

    /**
     * Untints the load button and hides the loading strip; -1 and -3 show the error text.
     */
    public final void onLoadListResult(int result) {
        if (getView() != null) {
            ImageButton loadButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_load);
            tintButton(loadButton, false);
            setLoadOrSaveProgress(false, 1);
        }
        switch (result) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.routereadings_listloaded,
                        Toast.LENGTH_LONG);
                break;
            case -2:
                MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.routereadings_loadinglistcancelled,
                        Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.routereadings_loadinglisterror,
                        Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    /**
     * Result 0 queues a new reading on pendingParent with the entered latitude, longitude,
     * altitude and accuracy, 0.0 for the four values after them and the current time. Any other
     * result counts as cancelled, and a missing DataManager reports -1.
     */
    @Override
    public void onPointResult(int result, double latitude, double longitude, double altitude, double accuracy, String name) {
        if (result == 0) {
            DataManager topographer = MyApplication.gisEngine;
            if (topographer != null) {
                topographer.queueCreateLmeaspoint("RouteReadingsFragment.CreateLmeaspoint", pendingParent, latitude, longitude,
                        altitude, accuracy, 0.0, 0.0, 0.0, 0.0, System.currentTimeMillis());
            }
            else {
                onAddReadingResult(-1);
            }
        }
        else {
            onAddReadingResult(-2);
        }
    }

    /**
     * Asks where to create the .pts document, suggesting defaultFileName; the picked Uri goes to
     * readFileInfo, which writes the list there. A cancel reports -2 with no Uri, so nothing is
     * deleted.
     */
    public final void saveReadingsList() {
        if (getView() != null) {
            tintButton((ImageButton) getView().findViewById(R.id.routereadings_bb_save), true);
        }
        fileChooser.configure(6, Intent.ACTION_CREATE_DOCUMENT, defaultFileName,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"), Uri.parse(appSettings.appFolder),
                false, new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int requestCode) {
                        readFileInfo(uri);
                    }
                    @Override
                    public void onCancelled(int requestCode) {
                        onSaveListResult(-2, null);
                    }
                    @Override
                    public void onUrisSelected(Uri[] uris, int requestCode) {
                    }
        });
        fileChooser.launch();
    }

    /**
     * Same result handling as onExportListResult, applied to the save button and the saving strip:
     * a cancelled or failed save deletes the document it was writing when a Uri is given.
     */
    public final void onSaveListResult(int result, Uri uriToSave) {
        if (getView() != null) {
            ImageButton saveButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_save);
            tintButton(saveButton, false);
            setLoadOrSaveProgress(false, 2);
        }
        switch (result) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.save, R.string.routereadings_listsaved,
                        Toast.LENGTH_LONG);
                break;
            case -2:
                if (uriToSave != null) {
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), uriToSave).delete();
                    }
                    catch (NullPointerException e) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.requestSaveListFinished(): Error deleting uri. " +
                                e.getMessage());
                    }
                }
                MapUtils.showToastResource(getContext(), R.drawable.save, R.string.routereadings_savinglistcancelled,
                        Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                if (uriToSave != null) {
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), uriToSave).delete();
                    }
                    catch (NullPointerException e) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.requestSaveListFinished(): Error deleting uri. " +
                                e.getMessage());
                    }
                }
                MapUtils.showToastResource(getContext(), R.drawable.save, R.string.routereadings_savinglisterror,
                        Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    /**
     * Unregisters dialogCallbacks so later DataManager answers no longer reach this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager topographer = MyApplication.gisEngine;
        if (topographer != null) {
            topographer.removeListener(dialogCallbacks);
        }
    }

    // Slides the visible bottom bar buttons back in, one after another.
    public final void showBottomBarButtons() {
        if (getView() != null) {
            View buttonBar = getView().findViewById(R.id.routereadings_LL_bottombar);
            int height = buttonBar.getHeight();
            long shortDelay = 100;
            // The first visible button starts after 300 ms and each next visible one 100 ms later;
            // with all seven visible they start at 300, 400, 500, 600, 700, 800 and 900 ms. Hidden
            // buttons are skipped without adding to the delay.
            long delay = shortDelay * 3;

            // Visible buttons slide back to translation 0, the resting place hideBottomBar moved
            // them away from.
            if (getView().findViewById(R.id.routereadings_bb_save).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.routereadings_bb_save).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += shortDelay;
            }
            if (getView().findViewById(R.id.routereadings_bb_load).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.routereadings_bb_load).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += shortDelay;
            }
            if (getView().findViewById(R.id.routereadings_bb_clear).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.routereadings_bb_clear).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += shortDelay;
            }
            if (getView().findViewById(R.id.routereadings_bb_keyboard).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.routereadings_bb_keyboard).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += shortDelay;
            }
            if (getView().findViewById(R.id.routereadings_bb_satellite).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.routereadings_bb_satellite).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += shortDelay;
            }
            if (getView().findViewById(R.id.routereadings_bb_import).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.routereadings_bb_import).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += shortDelay;
            }
            if (getView().findViewById(R.id.routereadings_bb_export).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.routereadings_bb_export).animate().translationY(0).setStartDelay(delay).withLayer();
            }
        }
        // Set even when the view is missing and nothing was animated.
        this.bottomBarHidden = false;
    }
    
    /**
     * <p>Attach the click and long-click actions of each button in the bottom bar.</p>
     */
    public final void setupBottomBarButtons() {
        // Save tints its button and starts the save flow; onSaveListResult removes the tint.
        getView().findViewById(R.id.routereadings_bb_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_save), true);
                saveReadingsList();
            }
        });
        
        // A long press shows the button's content description as a toast and returns true, which
        // consumes the press so no normal click follows.
        getView().findViewById(R.id.routereadings_bb_save).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.save, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        getView().findViewById(R.id.routereadings_bb_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_load), true);
                loadReadingsList();
            }
        });
        
        getView().findViewById(R.id.routereadings_bb_load).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.load_list, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        getView().findViewById(R.id.routereadings_bb_clear).setOnClickListener(new View.OnClickListener() { // Clear all points
            @Override
            public void onClick(View v) {
                // An empty route only shows the "no points" message; the button is not tinted and
                // no confirmation opens.
                if (route.getMeaspointCount() != 0) {
                    RouteReadingsFragment fragment = RouteReadingsFragment.this;
                    fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_clear), true);
                    showClearConfirmation(route.isCalculated());
                }
                else MapUtils.showToastResource(RouteReadingsFragment.this.getContext(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, Toast.LENGTH_LONG);
            }
        });
        
        getView().findViewById(R.id.routereadings_bb_clear).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.clear_list, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        getView().findViewById(R.id.routereadings_bb_keyboard).setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_keyboard), true);
                selectLegForKeyboardInput();
            }
        });
        
        getView().findViewById(R.id.routereadings_bb_keyboard).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.keyboard, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        getView().findViewById(R.id.routereadings_bb_satellite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_satellite), true);
                showAddLegDialog();
            }
        });
        
        getView().findViewById(R.id.routereadings_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.satellite, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        // The import button is not tinted here because importReadingsList tints it itself.
        getView().findViewById(R.id.routereadings_bb_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importReadingsList();
            }
        });

        getView().findViewById(R.id.routereadings_bb_import).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.ic_import, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        // Export tints its button before the format picker opens; onExportListResult removes the
        // tint.
        getView().findViewById(R.id.routereadings_bb_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_export), true);
                showExportDialog();
            }
        });

        getView().findViewById(R.id.routereadings_bb_export).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.export, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });
    }
    
    /**
     * <p>Attach the actions for each menu item in the toolbar menu.</p>
     */
    public final void setupToolbarMenu() {
        // Relies on setupToolbar having inflated the menu; findItem returns null for an item that
        // is not in it.
        Menu menu = ((Toolbar)getView().findViewById(R.id.route_readings_TBrouteheader)).getMenu();

        // Each menu item acts only while isAdded() returns true. It returns true either way, so the
        // menu treats the selection as handled even when nothing happened.
        menu.findItem(R.id.area_readings_action_load).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.isAdded()) loadReadingsList();
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.isAdded()) saveReadingsList();
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.isAdded()) {
                    // Same check as the clear button: an empty route only shows the "no points"
                    // message.
                    if (route.getMeaspointCount() != 0) {
                        RouteReadingsFragment fragment = RouteReadingsFragment.this;
                        fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_clear), true);
                        fragment.showClearConfirmation(fragment.route.isCalculated());
                    }
                    else MapUtils.showToastResource(RouteReadingsFragment.this.getContext(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, Toast.LENGTH_LONG);
                }
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_keyboard).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { // Add point using keyboard input
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.isAdded()) {
                    RouteReadingsFragment fragment = RouteReadingsFragment.this;
                    fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_keyboard), true);
                    selectLegForKeyboardInput();
                }
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_satellite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.isAdded()) {
                    RouteReadingsFragment fragment = RouteReadingsFragment.this;
                    fragment.tintButton((ImageButton) fragment.getView().findViewById(R.id.routereadings_bb_satellite), true);
                    showAddLegDialog();
                }
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.isAdded()) importReadingsList();
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_export).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.isAdded()) showExportDialog();
                return true;
            }
        });
    }
        
    /**
     * Clears the listener so no reference to the detached activity is used afterwards.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * <p>Asks the user to confirm clearing the measurement points of the current route.</p>
     *
     * @param recalculate Selects which confirmation text is shown.
     */
    public final void showClearConfirmation(final boolean recalculate) {
        // The confirmation layout holds a text view and a checkbox; recalculate picks which of two
        // texts the text view shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.point_icon_color);
        builder.setTitle(R.string.clearmeaspoints);
        builder.setView(R.layout.iam_sure);
        
        // OK sends the clear request for the whole route. Its answer comes to
        // onRouteContentsCleared under ClearRouteContents, which reports through
        // onClearLmeaspointsResult and reloads on success.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DataManager dataManager = MyApplication.gisEngine;
                if (dataManager != null) {
                    dataManager.requestRouteContentsClear("RouteReadingsFragment.ClearRouteContents", route.getRoute());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { 
                onClearLmeaspointsResult(-2);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);    // Enforce user to either click OK or Cancel
        // The dialog's buttons exist only once it is shown, so OK is disabled here, and the
        // checkbox listener enables it only while the box is ticked.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override 
            public void onShow(DialogInterface iface) {
                ((TextView) dialog.findViewById(R.id.iam_sure_textview)).setText(recalculate ? R.string.clearmeaspointsconfirmation : R.string.clearmeaspointsconfirmationnocalculation);
                ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override 
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        // Back is reported as a cancel, but the listener returns false so the dialog still handles
        // Back and closes.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) onClearLmeaspointsResult(-2);
                return false;
            }                    
        });
        dialog.show();
    }

    /**
     * Only the ForKeyboardInput tag is handled. An id of -1 opens AddLegFragment with the
     * ViaKeyboard tag; another leg becomes pendingParent and the point editor opens. A null
     * feature means the pick was cancelled: a cancel toast appears and onAddReadingResult(-1) then
     * shows its error text as well.
     */
    @Override
    public void onRecordSelected(Feature feature, String tag) {
        if (tag.equals("RouteReadingsFragment.SelectParentLeg.ForKeyboardInput")) {
            if (feature != null) {
                // An id of -1 asks for a new leg to be added first
                if (feature.getId() == -1L) {
                    AddLegFragment.newInstance(route.getRoute(), route.getLegCount(), true, "RouteReadingsFragment.AddLegFragment.ViaKeyboard").show(getChildFragmentManager(), "AddLegFragment");
                } else {
                    pendingParent = (Leg) feature;
                    GetPointWithAltitudeFragment.newInstance(Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, getString(R.string.enterpoint), "RouteReadingsFragment.GetPointWithAltitude").show(getChildFragmentManager(), "GetPointWithAltitudeFragment");
                }
            } else {
                pendingParent = null;
                MapUtils.showToastResource(getContext(), R.drawable.legs, R.string.routereadings_gettingparentlegcancelled, Toast.LENGTH_LONG);
                onAddReadingResult(-1);
            }
        }
    }
    
    /**
     * Same pattern as showClearConfirmation: OK stays disabled until the checkbox is ticked,
     * recalculate selects the text, and OK sends the delete only when a DataManager exists. Cancel
     * and Back only show a toast.
     */
    public final void showDeleteLegConfirmation(final RouteLeg leg, final boolean recalculate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.legs_color);
        builder.setTitle(R.string.deleteleg);
        builder.setView(R.layout.iam_sure);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // leg.getLeg() is the Leg held inside the displayed RouteLeg; its id is what
                // deleteLeg sends.
                if (MyApplication.gisEngine != null) deleteLeg(leg.getLeg());
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { 
                MapUtils.showToastResource(RouteReadingsFragment.this.getContext(), R.drawable.point_icon2, R.string.legdeletioncancelled, Toast.LENGTH_LONG);
            }
        });
        
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);    // Enforce user to either click OK or Cancel
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override 
            public void onShow(DialogInterface iface) {
                ((TextView) dialog.findViewById(R.id.iam_sure_textview)).setText(recalculate ? R.string.deletelegconfirmation : R.string.deletelegconfirmationnocalculation);
                ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override 
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) MapUtils.showToastResource(RouteReadingsFragment.this.getContext(), R.drawable.legs, R.string.legdeletioncancelled, Toast.LENGTH_LONG);
                return false;
            }                    
        });
        
        dialog.show();
    }

    /**
     * Mirrors showDeleteLegConfirmation for a single reading; the removal answer comes back in
     * onLmeaspointRemoved.
     */
    public final void showDeleteMeasPointConfirmation(final Reading reading, final boolean recalculate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.point_icon_color);
        builder.setTitle(R.string.deletemeaspoint);
        builder.setView(R.layout.iam_sure);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (MyApplication.gisEngine != null) removeReading(reading);
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { 
                MapUtils.showToastResource(RouteReadingsFragment.this.getContext(), R.drawable.point_icon2, R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
            }
        });
        
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);    // Enforce user to either click OK or Cancel
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override 
            public void onShow(DialogInterface iface) {
                ((TextView) dialog.findViewById(R.id.iam_sure_textview)).setText(recalculate ? R.string.deletemeaspointconfirmation : R.string.deletemeaspointconfirmationnocalculation);
                ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override 
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) MapUtils.showToastResource(RouteReadingsFragment.this.getContext(), R.drawable.point_icon2, R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
                return false;
            }                    
        });
        
        dialog.show();
    }

    /**
     * Used for CSV export. The index into R.array.delimiters starts at the preselected 0 and maps
     * in ExportTask to 0 comma, 1 semicolon and 2 tab, with other values falling back to a comma.
     */
    public final void showDelimiterDialog(final Uri source, final int fileType, final Route routeExport) {
        final int[] index = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.export_color);
        builder.setTitle(R.string.selectdelimiter);
        builder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                index[0] = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the stop flag so the new export is not stopped by an earlier Back press.
                importPending = false;
                new ExportTask(fileType, index[0], routeExport).execute(source);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel passes the already created document so onExportListResult deletes it.
                onExportListResult(-2, source);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Back deletes the created document before reporting the cancel; a
                // NullPointerException during the deletion is only logged.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    //Delete the produced file since we cancelled anyway
                    try {
                        DocumentFile.fromSingleUri(MyApplication.getAppContext(), source).delete();
                    } catch (NullPointerException e) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.showDelimiterDialog.onKey(): Error deleting uri. " + e.getMessage());
                    }
                    onExportListResult(-2, source);
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Same delimiter choice for CSV import; ImportFileTask maps the index as 0 comma, 1 semicolon
     * and 2 tab. filename is copied into fn because it is the request tag handed to the task and
     * to onImportResult.
     */
    public final void showImportDialog(final Uri source, String filename) {
        final String fn = filename;
        final int[] index = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_import_color);
        builder.setTitle(R.string.selectdelimiter);
        // Tapping an item here records that delimiter. OK imports with the recorded index,
        // which starts at 0.
        builder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                index[0] = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importPending = false;
                new ImportFileTask(index[0], fn).execute(source);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onImportResult(-2, true, 0, fn);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    onImportResult(-2, true, 0, fn);
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Handles the GNSS collector opened from onRouteDetailsLoaded. On 0 the readings are wrapped
     * in a new RouteLeg and queued for pendingParent, and the answer comes to onLegUpdated under
     * CollectReadings. Other codes go straight to onReadingsListResult; a missing DataManager
     * reports -1.
     */
    @Override
    public void onResult(int resultCode, ArrayList readings, String tag) {
        if (tag.equals("RouteReadingsFragment.CollectReadings")) {
            if (resultCode == 0) {
                if (MyApplication.gisEngine != null) {
                    //Add the results to Data Manager
                    RouteLeg rl = new RouteLeg();
                    rl.setMeasPoints(readings);
                    MyApplication.gisEngine.queueAddLmeaspointsList(tag, pendingParent, rl);
                } else {
                    onReadingsListResult(-1);
                }
            } else {
                onReadingsListResult(resultCode);
            }
        }
    }

    /**
     * Shown before a load replaces readings the route already holds. OK opens the picker with
     * isAllFiles true, which clears the route before reading the file. Back only shows a toast and
     * untints the load button, without calling onLoadListResult.
     */
    public final void showLoadListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.load_list_color);
        builder.setTitle(R.string.loadlist);
        builder.setView(R.layout.iam_sure);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openLoadFileChooser(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onLoadListResult(-2);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((TextView)dialog.findViewById(R.id.iam_sure_textview)).setText(R.string.loadmeaspointsconfirmation);
                ((CheckBox)dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked);
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); //Disable OK button initially
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.routereadings_loadinglistcancelled, Toast.LENGTH_LONG);
                    tintButton((ImageButton) getView().findViewById(R.id.routereadings_bb_load), false);
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * loadSave selects the caption: 1 loading, 2 saving, 3 importing, 4 exporting, 5 unzipping,
     * and anything else, such as the 6 used by ImportFileTask, checking. The caption is set even
     * when hiding, and the strip is shown or removed with GONE.
     */
    public final void setLoadOrSaveProgress(boolean isVisible, int loadSave) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.route_readings_TVloadorsave)).setText( loadSave == 1 ? R.string.loading :
                    (loadSave == 2 ? R.string.saving :
                            (loadSave == 3 ? R.string.importing : (loadSave == 4 ? R.string.exporting : (loadSave == 5 ? R.string.unzipping : R.string.checking )))) );
            getView().findViewById(R.id.route_readings_LLloadorsave).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The answer comes to onRouteUpdated under StoreLoadedContents, which reports through
     * onLoadListResult and redraws the list.
     */
    public final void storeLoadedContents( RouteDetails routeDetails ) {
        DataManager topographer = MyApplication.gisEngine;
        if (topographer != null) {
            topographer.requestRouteContentsStore("RouteReadingsFragment.StoreLoadedContents", routeDetails, true, true, false);
        }
    }

    /**
     * For ViaSatellite this is reported as a cancelled reading list; for ViaKeyboard the leg
     * picker opens again.
     */
    @Override
    public void onAddLegChoice(RouteLegLink rl, String tag) {
        if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaSatellite")) {
            onReadingsListResult(-2);
        } else if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaKeyboard")) {
            selectLegForKeyboardInput();
        }
    }

    /**
     * Tints a button with colorAccent while its action runs. API 23 and later use the getColor
     * overload that takes a theme, passed as null here; older versions use the one-argument form.
     */
    public final void tintButton(ImageButton button, boolean enabled) {
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                button.setColorFilter(getResources().getColor(R.color.colorAccent, null));
            else
                button.setColorFilter(getResources().getColor(R.color.colorAccent));
        } else {
            button.clearColorFilter();
        }
    }

    public final void setButtonEnabled(ImageButton button, boolean enabled) {
        // A disabled button is drawn at 30 percent opacity and stops accepting clicks.
        button.setAlpha(enabled ? 1 : (float)0.3);
        button.setEnabled(enabled);
    }

    /**
     * On success the new leg becomes pendingParent and the details are requested under the same
     * tag, so onRouteDetailsLoaded opens the GNSS collector (ViaSatellite) or the point editor
     * (ViaKeyboard) once the leg is loaded. On failure each tag reports a cancel to its own result
     * handler.
     */
    @Override
    public void onLegAdded(int resultCode, Leg leg, RouteLegLink rl, String tag) {
        if (resultCode == 0) {
            this.pendingParent = leg;
            requestReadingsData(tag);
        } else {
            if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaSatellite")) {
                onReadingsListResult(-2);
            } else if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaKeyboard")) {
                onAddReadingResult(-2);
            }
        }
    }

    /**
     * Settings are read again each time the fragment resumes; the adapter receives them only when
     * the coordinate system or one of the two unit settings changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Read new settings:
        AppSettings settingsCompare = new AppSettings(appSettings);
        // The copy above is taken before reloading so the old and new values can be compared.
        appSettings = MapUtils.loadSettings(getContext());
        if (appSettings.crsCode != settingsCompare.crsCode || appSettings.units != settingsCompare.units ||
                appSettings.unitsEnz != settingsCompare.unitsEnz) {
            if (readingsAdapter != null) {
                readingsAdapter.applySettings(appSettings);
            }
        }

        //Handle Hardware BackButton properly
        getView().setFocusableInTouchMode(true);
        // Taking focus lets the key listener set in onViewCreated receive the Back key.
        getView().requestFocus();

        //Update toolbar and bottom bar accordingly
        updateBottomBarButtons();
        // Both this and the bottom-bar update above do nothing until a route is loaded.
        updateTitle();
    }

    /**
     * Writes the values onCreate restores on recreation. The route itself is not saved;
     * onViewCreated requests it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("routeId", routeId);
        outState.putBoolean("pendingRequestForData", pendingRequestForData);
        outState.putString("filename", defaultFileName);
        outState.putParcelable("uirToExport", exportUri);
        outState.putBoolean("bottomBarHidden", bottomBarHidden);
    }

    //Ask where to write the exported file, then export to it
    @Override
    public void onExport(int resultCode, final int exportMode, String tag) {
        // Result 0 maps exportMode to an extension and MIME type: 1 txt, 2 csv, 3 kml, 4 gpx, 5
        // dxf, 6 zip holding a shapefile set.
        String extension = null;
        if (resultCode == 0) {
            final String mimeType;
            switch (exportMode) {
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
                    extension = ".zip";
                    mimeType = "application/zip";
                    break;
                default:
                    mimeType = null;
                    break;
            }

            // The suggested name is the date pattern of defaultFileName plus "R" and the
            // extension, for example a name ending "R.kml" for mode 3.
            fileChooser.configure(6, Intent.ACTION_CREATE_DOCUMENT, String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "R" + extension, mimeType, Uri.parse(appSettings.appFolder),
                    false, new ActivityLauncher.ResultCallback() {
                        @Override
                        public void onUriSelected(Uri uri, int requestCode) {
                            // Kept so onRoutesLoaded can use it later and so it survives
                            // recreation through the saved state.
                            exportUri = uri;
                            // A null routeExport means the writers read the fragment's current
                            // route.
                            startExportTask(uri, exportMode, null);
                        }

                        @Override
                        public void onCancelled(int requestCode) {
                            onExportListResult(-2, null);
                        }

                        @Override
                        public void onUrisSelected(Uri[] uris, int requestCode) {
                        }
                    });
            fileChooser.launch();
        } else {
            // A non-zero answer from the format picker goes straight to the export handler, with
            // no document to delete.
            onExportListResult(resultCode, null);
        }
    }

    /**
     * Calls the host's onBackRequested as soon as the view exists, then wires the Back key and
     * builds the screen.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProgressListener progressListener = this.listener;
        if (progressListener != null)
            progressListener.onBackRequested();

        // Back on the root view sets the stop flag, so a running save, load, import or export
        // returns -2, and then asks the host to show the route: route's id when loaded, otherwise
        // routeId.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    importPending = true;
                    if (listener != null)
                        listener.onRouteSelected((route != null) ? route.getRoute().getId() : routeId);
                }
                // Only Back is consumed; other keys pass on to the system.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // The order matters: the menu must be inflated before setupToolbarMenu looks up items, and
        // the adapter must exist before setRoute draws. The bottom bar is laid out after its
        // buttons have listeners, and the details request comes last.
        setupToolbar();
        setupRecyclerView();
        setRoute(route);
        setupBottomBarButtons();
        setupToolbarMenu();
        setupBottomBarLayout();
        // The InitialRequest tag matches no case in onRouteDetailsLoaded, so the answer only
        // stores and draws the route.
        requestReadingsData("RouteReadingsFragment.InitialRequest");
    }

    //Comma separated output asks for a delimiter first
    public final void startExportTask(Uri source, int exportMode, Route routeExport) {
        // Mode 2 (CSV) needs a delimiter first; every other mode starts at once with the comma
        // default.
        if (exportMode == 2) {
            showDelimiterDialog(source, exportMode, routeExport);
        } else {
            importPending = false;
            new ExportTask(exportMode, 0, routeExport).execute(source);
        }
    }

    /**
     * Receives the result of ImportFileTask. On success the parameter dialog opens with what the
     * check found (file Uris, type, delimiter, record count, counts or columns, geometry type and
     * fields), and its answer comes to onImportParametersResult.
     */
    public final void onGetInfoFromFileFinished( int status, int detailCode, Uri sourceUri, Uri shxFileUri, Uri dbfFileUri, int fileType, String delimiter,
                                            boolean hasHeader, int recordCount, int[] columns, int geometryType, ArrayList fields, String tag ) {
        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doGetInfoFromFile_ATFinished(" +
                "s=" + status + " " +
                "ss=" + detailCode + " " +
                "ft=" + fileType + " " +
                "fc=" + fields.size() + " " +
                "rc=" + recordCount + " " +
                "t=" + TextFormat.geometryTypeName(geometryType) + " " +
                "fields=" + "...");

        // status == -1 marks a failed check. A positive detailCode says why: text file types 1, 2 and 5
        // take their message from TextFileChecker, and shapefile types 6 and 7 take theirs from
        // ShapefileGroup. Other types show no toast.
        if (status == -1) {
            //Error or fail, inform the user
            if (detailCode > 0) {
                if (fileType == 1 || fileType == 2 || fileType == 5) {
                    MapUtils.showToastText(getContext(), R.drawable.ic_import, TextFileChecker.getStatusMessage(detailCode), Toast.LENGTH_LONG);
                } else if (fileType == 6 || fileType == 7) {
                    MapUtils.showToastText(getContext(), R.drawable.ic_import, ShapefileGroup.describeError(detailCode), Toast.LENGTH_LONG);
                }
            }
            // The second argument is true only when no detail code came back (detailCode <= 0).
            onImportResult(status, detailCode <= 0, recordCount, tag);
        } else {
            // The tag passed here becomes the fileName that returns in onImportParametersResult.
            GetImportParametersFragment.newInstance(0, sourceUri, shxFileUri, dbfFileUri, fileType, delimiter, hasHeader, recordCount, columns, geometryType, fields, tag)
                    .show(getChildFragmentManager(), "GetImportParameters");
        }
    }

    /**
     * Result 0 appends a new leg holding the readings to a copy of the route and asks the
     * DataManager to store the whole copy under tag; the answer reaches onRouteUpdated. Any other
     * result ends the import here with a message.
     */
    public final void addImportedLeg(int resultCode, int fileFormat, ArrayList readings, String tag) {
        if (resultCode == 0) {
            // The leg notes record the import time in the pattern MMM dd,yyyy HH:mm:ss, formatted
            // with the device's default locale.
            DateFormat format = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
            RouteDetails details = route.copy();
            Leg l = new Leg(-1L, "Imported leg", "Imported: " + format.format(new Date(System.currentTimeMillis())));
            // The new RouteLeg starts with an empty list that the next line fills; it is the last
            // leg, so getLegCount() - 1 finds it.
            details.getLegs().add(new RouteLeg(l, new ArrayList(), null, false));
            ((RouteLeg) details.getLegs().get(details.getLegCount() - 1)).getMeasPoints().addAll(readings);
            DataManager topographer = MyApplication.gisEngine;
            if (topographer != null) {
                topographer.requestRouteContentsStore(tag, details, true, true, false);
                // Set only when a DataManager exists to take the save request: the count the
                // import reports.
                pendingRequestCode = readings.size();
            }
        } else {
            onImportResult(resultCode, true, 0, tag);
        }
    }

    /**
     * Starts the save of the current list to source: it clears the stop flag, shows the saving
     * strip and runs FillPointsTask.
     */
    public final void readFileInfo(Uri source) {
        importPending = false;
        setLoadOrSaveProgress(true, 2);
        new FillPointsTask().execute(source);
    }

    public final void updateBottomBarButtons() {
        // Save, clear and export are enabled only when the route has at least one leg; an empty
        // route leaves them dimmed.
        if (route != null && getView() != null) {
            getView().findViewById(R.id.routereadings_bb_save).setEnabled(route.getLegCount() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.routereadings_bb_save), route.getLegCount() != 0);
            getView().findViewById(R.id.routereadings_bb_clear).setEnabled(route.getLegCount() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.routereadings_bb_clear), route.getLegCount() != 0);
            getView().findViewById(R.id.routereadings_bb_export).setEnabled(route.getLegCount() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.routereadings_bb_export), route.getLegCount() != 0);
        }
    }

    /**
     * With isAllFiles true the route is cleared first and the Uri travels inside the tag after
     * '=', so onRouteContentsCleared can start LoadListTask once the clear succeeds; with false
     * the file is parsed at once. The picker filters on the MIME type registered for "pts".
     */
    public final void openLoadFileChooser(final boolean isAllFiles) {
        fileChooser.configure(6, Intent.ACTION_OPEN_DOCUMENT, null, MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"), Uri.parse(appSettings.appFolder),
                false, new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int requestCode) {
                        if (isAllFiles) {
                            DataManager topographer = MyApplication.gisEngine;
                            if (topographer != null)
                                topographer.requestRouteContentsClear("RouteReadingsFragment.LoadList=" + uri.toString(), route.getRoute());
                        } else {
                            new LoadListTask().execute(uri);
                        }
                    }

                    @Override
                    public void onCancelled(int requestCode) {
                        onLoadListResult(-2);
                    }

                    @Override
                    public void onUrisSelected(Uri[] uris, int requestCode) {
                    }
                });
        fileChooser.launch();
    }

    /**
     * Moves each visible button down by the bar's height, below its resting place, so
     * showBottomBarButtons can slide it back. The height is 0 before layout, so
     * setupBottomBarLayout calls this from a pre-draw listener.
     */
    public final void hideBottomBar() {
        if (getView() != null) {
            float height = getView().findViewById(R.id.routereadings_LL_bottombar).getHeight();
            Animation animate = new TranslateAnimation(
                    0, 0, // Start and end values for the X axis
                    0, height); // Start and end values for the Y axis
            animate.setFillAfter(true);
            animate.setDuration(0);
            if (getView().findViewById(R.id.routereadings_bb_load).getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.routereadings_bb_load).setTranslationY(height);
            if (getView().findViewById(R.id.routereadings_bb_save).getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.routereadings_bb_save).setTranslationY(height);
            if (getView().findViewById(R.id.routereadings_bb_clear).getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.routereadings_bb_clear).setTranslationY(height);
            if (getView().findViewById(R.id.routereadings_bb_keyboard).getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.routereadings_bb_keyboard).setTranslationY(height);
            if (getView().findViewById(R.id.routereadings_bb_satellite).getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.routereadings_bb_satellite).setTranslationY(height);
            if (getView().findViewById(R.id.routereadings_bb_import).getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.routereadings_bb_import).setTranslationY(height);
            if (getView().findViewById(R.id.routereadings_bb_export).getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.routereadings_bb_export).setTranslationY(height);
        }
        this.bottomBarHidden = true;
    }

    /**
     * The pre-draw listener runs after layout, when the bar has its real height. It removes itself
     * first so later frames do not repeat the hide and show, then hides and slides the buttons in.
     * Returning true lets the frame draw.
     */
    public final void setupBottomBarLayout() {
        //Once the bottom bar has been measured, move its buttons below it and show them again
        final ViewTreeObserver vto = getView().findViewById(R.id.routereadings_LL_bottombar).getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (getView() != null)
                    getView().findViewById(R.id.routereadings_LL_bottombar).getViewTreeObserver().removeOnPreDrawListener(this);
                hideBottomBar();
                showBottomBarButtons();
                return true;
            }
        });
    }

    /**
     * Transitions are set only on API 21 and later; earlier versions keep the defaults.
     */
    public final void setupTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setReenterTransition(new Slide());
            setEnterTransition(new Fade());
            setExitTransition(new Fade());
            setReturnTransition(new Slide());
        }
    }

    /**
     * Static accessors used by the callbacks and tasks to reach fragment state; each one reads,
     * sets or forwards without further logic.
     */
    public static int getPendingRequestCode(RouteReadingsFragment fragment) {
        return fragment.pendingRequestCode;
    }

    public static void notifyImportResult(RouteReadingsFragment fragment, int resultCode, boolean flag, int recordCount, String tag) {
        fragment.onImportResult(resultCode, flag, recordCount, tag);
    }

    public static void notifyClearResult(RouteReadingsFragment fragment, int resultCode) {
        fragment.onClearLmeaspointsResult(resultCode);
    }

    public static boolean isImportPending(RouteReadingsFragment fragment) {
        return fragment.importPending;
    }

    /**
     * Returns the value it stored, so a caller can use it inline.
     */
    public static boolean setImportPending(RouteReadingsFragment fragment, boolean pending) {
        fragment.importPending = pending;
        return pending;
    }

    public static ProgressListener getListener(RouteReadingsFragment fragment) {
        return fragment.listener;
    }

    public static void callHideBottomBar(RouteReadingsFragment fragment) {
        fragment.hideBottomBar();
    }

    public static void callShowBottomBarButtons(RouteReadingsFragment fragment) {
        fragment.showBottomBarButtons();
    }

    public static void callShowDeleteLegConfirmation(RouteReadingsFragment fragment, RouteLeg leg, boolean flag) {
        fragment.showDeleteLegConfirmation(leg, flag);
    }

    public static void callShowDeleteReadingConfirmation(RouteReadingsFragment fragment, Reading reading, boolean flag) {
        fragment.showDeleteMeasPointConfirmation(reading, flag);
    }

    public static void notifyLoadListResult(RouteReadingsFragment fragment, int resultCode) {
        fragment.onLoadListResult(resultCode);
    }
    //--------------------------------------------

    public final void updateFromRoute() {
        showClearConfirmation(route.isCalculated());
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    /**
     * Inflates the route_readings layout that holds the toolbar, the list, the progress strip and
     * the bottom bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.route_readings, container, false);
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

    /**
     * Writes the current route to a .pts text list in the format LoadListTask reads back. Each leg
     * line reads "1, id, label, notes" and each of its readings follows as "2, id, lat, lon, alt,
     * height, hacc, vacc, hdop, vdop, timestamp". Returns 0, -1 on failure or -2 when stopped.
     */
    public class FillPointsTask extends AsyncTask <Uri,Integer,Integer> {

        public ArrayList createdFiles;
        public Uri targetUri;
        public OutputStream outputStream;
        public BufferedOutputStream bufferedStream;
        public ProgressBar progressBar;

        public FillPointsTask() {
            createdFiles = new ArrayList<String>();
        }


        /**
         * targetUri is kept so onPostExecute can hand it to onSaveListResult, which deletes the
         * document on failure.
         */
        @Override
        public Integer doInBackground(Uri... myUri) {
            targetUri = myUri[0];
            // get outputStream
            // get bufferedStream
            try {
                // If the stream cannot be opened the task returns -1 with bufferedStream still
                // null; the close in onPostExecute then throws, and its catch reports -1 too.
                outputStream = MyApplication.getAppContext().getContentResolver().openOutputStream(targetUri);
                bufferedStream = new BufferedOutputStream(outputStream);
            } catch (FileNotFoundException fne) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.do_fillpts_AT.doInBackground(): " + fne.getMessage());
                return (-1);
            }

            try {
                //Export routes
                RouteLeg currentLeg;
                Reading currentLegReading;
                int readingsDone = 0;
                // The stop flag is checked before the first leg, again before each leg and before
                // each reading.
                if (isImportPending(RouteReadingsFragment.this)) {
                    // Remember to clean up files with partial unfinished data.
                    DbQueries.restoreMovedFiles(this.createdFiles);
                    return (-2);
                }
                for (int i = 0; i < RouteReadingsFragment.this.route.getLegCount(); i++) {
                    currentLeg = route.getLegs().get(i);
                    if (isImportPending(RouteReadingsFragment.this)) {
                        // Remember to clean up files with partial unfinished data.
                        DbQueries.restoreMovedFiles(this.createdFiles);
                        return (-2);
                    }
                    //Write Route Line
                    bufferedStream.write("1, ".getBytes());
                    // Fields are separated by ", ". LoadListTask splits on "," and trims the label
                    // and notes, while Double.valueOf ignores the leading space of each number.
                    bufferedStream.write((currentLeg.getLeg().getId() + ", ").getBytes());
                    bufferedStream.write((currentLeg.getLeg().getLabel() + ", ").getBytes());
                    bufferedStream.write((currentLeg.getLeg().getNotes() + lineSeparator).getBytes());
                    bufferedStream.flush();
                    //Write Readings Lines
                    for (int j = 0; j < currentLeg.getMeasPointCount(); j++) {
                        currentLegReading = currentLeg.getMeasPoints().get(j);
                        if (isImportPending(RouteReadingsFragment.this)) {
                            // Remember to clean up files with partial unfinished data.
                            DbQueries.restoreMovedFiles(this.createdFiles);
                            return (-2);
                        }
                        bufferedStream.write("2, ".getBytes());
                        bufferedStream.write((currentLegReading.getId() + ", ").getBytes());
                        // Locale.US keeps '.' as the decimal mark on every device, which the split
                        // on "," in LoadListTask depends on. Coordinates keep 8 decimals, altitude
                        // and height 2, accuracy and DOP 1; for example a latitude of 37.5 is
                        // written 37.50000000.
                        bufferedStream.write((String.format(Locale.US, "%.8f", currentLegReading.getLatitude()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.8f", currentLegReading.getLongitude()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.2f", currentLegReading.getAltitude()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.2f", currentLegReading.getHeight()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getHorizontalAccuracy()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getVerticalAccuracy()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getHdop()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getVdop()) + ", ").getBytes());
                        // The timestamp is written as a plain long, which LoadListTask reads with
                        // Long.valueOf after trimming.
                        bufferedStream.write((currentLegReading.getTimestamp() + lineSeparator).getBytes());
                        bufferedStream.flush();
                        // Progress counts readings written; onPreExecute set the bar's max to the
                        // route's reading count.
                        publishProgress(++readingsDone);
                    }
                }
            } catch (Exception e) {
                Log.e("TAG", "RouteReadingsFragment.do_fillpts_AT.doInBackground(): " + e.getMessage());
                // Remember to clean up files with partial unfinished data.
                DbQueries.restoreMovedFiles(this.createdFiles);
                return (-1);
            }
            return 0;
        }

        /**
         * Closes the streams on the UI thread after the work, then passes the result and Uri to
         * onSaveListResult, which deletes the document for -1, -2 and -3.
         */
        @Override
        public void onPostExecute(Integer result) {
            try {
                bufferedStream.close();
                outputStream.close();
                  onSaveListResult(result, targetUri);
            } catch (Exception e) {
                Log.e("TAG", "RouteReadingsFragment.do_fillpts_AT.onPostExecute():  " + e.getMessage());
                  onSaveListResult(-1, targetUri);
            }

            super.onPostExecute(result);
        }

        /**
         * Without a view the progress bar stays null and the progress updates are ignored.
         */
        @Override
        public void onPreExecute() {
            if (getView() != null) {
                setLoadOrSaveProgress(true, 2);
                progressBar = getView().findViewById(R.id.route_readings_PBloadorsave);
                progressBar.setMax(route.getMeaspointCount());
                progressBar.setProgress(0);
            }
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (progressBar != null) progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }


    /**
     * Writes the current route to the chosen document in the format named by exportType (1 txt, 2
     * csv, 3 kml, 4 gpx, 5 dxf, 6 zipped shapefile). Each writer returns 0, -1 on an I/O error or
     * -2 when the stop flag is set, and onPostExecute passes that to onExportListResult with the
     * Uri.
     */
    public class ExportTask extends AsyncTask <Uri,Integer,Integer> {
        public int exportType;
        public Uri outputUri;
        public Route routeExport;
        public ProgressBar progressBar;
        /**
         * Progress counter shared by the writers and raised as readings are written.
         */
        public int progress = 0;
        public int separatorType;

        public String separator = ",";

        /**
         * sepType is the delimiter index from showDelimiterDialog: 1 semicolon, 2 tab, anything
         * else a comma.
         */
        public ExportTask(int type, int sepType, Route routeExport) {
            exportType = type;
            separatorType = sepType;
            switch (separatorType) {
                case 1:
                    separator = ";";
                    break;
                case 2:
                    separator = "\t";
                    break;
                default:
                    separator = ",";
                    break;
            }
            this.routeExport = routeExport;
        }

        @Override
        public Integer doInBackground(Uri... myUri) {
            outputUri = myUri[0];
            // A missing Uri fails at once; an unknown exportType also gives -1.
            if (outputUri == null) return -1;
            switch (exportType) {
                case 1:
                    return exportTxt(outputUri);
                case 2:
                    return exportCsv(outputUri);
                case 3:
                    return exportKml(outputUri);
                case 4:
                    return exportGpx(outputUri);
                case 5:
                    return exportDxf(outputUri);
                case 6:
                    return exportShp(outputUri);
                default:
                    return -1;
            }
        }

        /**
         * Writes a title line, a route line and a readings line, then a 13-column header and one
         * row per reading under a caption line for each leg. The title and caption lines are
         * padded with 12 separators so they have the same 13 columns as the data rows.
         */
        public final int exportCsv(Uri outputUri) {
            BufferedOutputStream bos = null;
            try {
                bos = ExportWriter.openOutputStream(outputUri);

                ExportWriter.writeLine(bos,
                        getContext().getString(R.string.genby) + " " +
                                getContext().getString(R.string.app_name) +
                                " " + getContext().getString(R.string.copyright,
                                "" + Calendar.getInstance().get(Calendar.YEAR)) +
                                separator + separator + separator + separator +
                                separator + separator + separator + separator + separator +
                                separator + separator + separator);

                ExportWriter.writeLine(bos,
                        getString(R.string.route_sc) + " " + route.getRoute().getLabel() +
                                separator + separator + separator + separator +
                                separator + separator + separator + separator +
                                separator + separator + separator + separator);

                ExportWriter.writeLine(bos, getString(R.string.readings) +
                        separator + separator + separator + separator +
                        separator + separator + separator + separator +
                        separator + separator + separator + separator);

                // With no readings only the three title lines are written.
                if (route.getMeaspointCount() != 0) {

                    // One FullPoint is reused for every row; it is created from the first reading
                    // and reset per reading by setGeodeticDefault.
                    FullPoint tempPoint = new FullPoint(1, appSettings.crsCode, route.getMeaspointCount() + "",
                            route.getReadings().get(0).getLatitude(), route.getReadings().get(0).getLongitude(),
                            route.getReadings().get(0).getAltitude(), route.getReadings().get(0).getHeight());

                    ExportWriter.writeLine(bos,
                            getString(R.string.point_sc) + separator +
                                    getString(R.string.lat) + separator +
                                    getString(R.string.lon) + separator +
                                    getString(R.string.alt) + separator +
                                    "E:" + separator + "N:" + separator + "Z:" + separator +
                                    getString(R.string.height) + separator +
                                    getString(R.string.hdop_sc) + separator +
                                    getString(R.string.vdop_sc) + separator +
                                    getString(R.string.haccuracy) + separator +
                                    getString(R.string.vaccuracy) + separator +
                                    getString(R.string.timestamp_sc));

                    for (RouteLeg leg : route.getLegs()) {

                        ExportWriter.writeLine(bos,
                                getString(R.string.readings) + " - [" + leg.getLeg().getId() + "] " + leg.getLeg().getLabel() +
                                        separator + separator + separator + separator +
                                        separator + separator + separator + separator +
                                        separator + separator + separator + separator);

                        for (int i = 0; i < leg.getMeasPointCount(); i++) {
                            // The stop check closes the stream before returning -2;
                            // onExportListResult then deletes the partial document.
                            if (isImportPending(RouteReadingsFragment.this)) {
                                ExportWriter.closeStream(bos);
                                return -2;
                            }

                            final Reading currentReading = leg.getMeasPoints().get(i);

                            // The point name is the reading's index inside its leg, so numbering
                            // restarts at 0 in each leg. The E, N and Z columns are in the
                            // coordinate system of appSettings.crsCode, and distances use the
                            // chosen units.
                            tempPoint.setGeodeticDefault(appSettings.crsCode, String.valueOf(i),
                                    currentReading.getLatitude(),
                                    currentReading.getLongitude(),
                                    currentReading.getAltitude(),
                                    currentReading.getHeight());

                            ExportWriter.writeLine(bos,
                                    tempPoint.getName() + separator +
                                            tempPoint.formatPhiWithUnit(false) + separator +
                                            tempPoint.formatLambdaWithUnit(false) + separator +
                                            tempPoint.formatAlt(getContext(), appSettings.units, false) + separator +
                                            tempPoint.formatFullCoordinate(getContext(), appSettings.unitsEnz, false) + separator +
                                            tempPoint.formatGy(getContext(), appSettings.unitsEnz, false) + separator +
                                            tempPoint.formatGz(getContext(), appSettings.unitsEnz, false) + separator +
                                            tempPoint.formatHeight(getContext(), appSettings.units, false) + separator +
                                            String.format(Locale.US, "%.1f", currentReading.getHdop()) + separator +
                                            String.format(Locale.US, "%.1f", currentReading.getVdop()) + separator +
                                            MapUtils.formatDistance(getContext(), appSettings.units, currentReading.getHorizontalAccuracy(), 2, false) + separator +
                                            MapUtils.formatDistance(getContext(), appSettings.units, currentReading.getVerticalAccuracy(), 2, false) + separator +
                                            currentReading.getTimestamp());
                            publishProgress(++progress);
                        }
                    }
                }
                // On an I/O error the catch below closes the stream quietly and reports -1.
                ExportWriter.closeStream(bos);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportCSV(): " + e.getMessage());
                ExportWriter.closeQuietly(bos);
                return (-1);
            }
            return 0;
        }

        /**
         * Writes one GPX track for the route, one track segment per leg and one track point per
         * reading, in list order. The track name is "[id] label - " followed by the readings
         * caption.
         */
        public final int exportGpx(Uri outputUri) {

            try {
                BufferedOutputStream bos = ExportWriter.openOutputStream(outputUri);

                // get the file name from the URI
                String fileName = DocumentFile.fromSingleUri(getContext(), outputUri).getName();
                // The document's display name becomes the name in the GPX header.
                ExportWriter.writeGpxHeader(bos, fileName);

                // a route is a track in the terminology of gpx
                ExportWriter.writeTrackStart(bos, "[" + route.getRoute().getId() + "] " +
                        route.getRoute().getLabel() + " - " + getString(R.string.readings));

                for (RouteLeg leg : route.getLegs()) {

                    ExportWriter.writeTrackSegmentStart(bos);

                    for (Reading reading : leg.getMeasPoints()) {
                        if (isImportPending(RouteReadingsFragment.this)) {
                            ExportWriter.closeStream(bos);
                            return -2;
                        }

                        // The timestamp goes in as its millisecond number in text form, followed
                        // by the position, height and DOP values.
                        ExportWriter.writeTrackPoint(bos,
                                String.valueOf(reading.getTimestamp()),
                                reading.getLatitude(),
                                reading.getLongitude(),
                                reading.getAltitude(),
                                reading.getHeight(),
                                reading.getHdop(),
                                reading.getVdop());
                        publishProgress(++progress);
                    }

                    ExportWriter.writeTrackSegmentEnd(bos);
                }

                ExportWriter.writeTrackEnd(bos);

                ExportWriter.writeGpxFooter(bos);
                ExportWriter.closeStream(bos);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportGPX(): " + e.getMessage());
                return (-1);
            }
            return 0;
        }

        /**
         * Writes a DXF with a HEADER, a TABLES section holding the layers, and an ENTITIES section
         * with one point per reading. Grid coordinates use a single zone and hemisphere for the
         * whole file, so every point lands in the same grid.
         */
        public final int exportDxf(Uri outputUri) {

            try {
                BufferedOutputStream bos = ExportWriter.openOutputStream(outputUri);

                // utmZone stays -1 unless the coordinate system converts to UTM, and utmNorth
                // stays "X" unless the first reading has a zone; both start that way when the
                // route has no readings.
                int utmZone = -1;
                String utmNorth = "X";
                FullPoint tempPoint = new FullPoint();
                if (route.getMeaspointCount() != 0) {
                    final Reading reading = route.getReadings().get(0);
                    tempPoint.setGeodeticDefault(appSettings.crsCode, "",
                            reading.getLatitude(), reading.getLongitude(),
                            reading.getAltitude(), reading.getHeight());

                    if (tempPoint.isUtmConverter()) {
                        int sum = 0;
                        for (Reading synPoint : route.getReadings()) {
                            if (isImportPending(RouteReadingsFragment.this)) {
                                ExportWriter.closeStream(bos);
                                return -2;
                            }

                            tempPoint.setGeodeticDefault(appSettings.crsCode, "",
                                    synPoint.getLatitude(), synPoint.getLongitude(), synPoint.getAltitude(), synPoint.getHeight());
                            sum += tempPoint.zone;
                        }
                        // The mean zone is rounded to the nearest zone: zones 33, 34 and 34 sum
                        // to 101, and 101 / 3 rounds to 34. It is only reached when there is at
                        // least one reading, so the divisor is never zero.
                        utmZone = Math.round((float) sum / route.getMeaspointCount());
                    }
                    // The hemisphere letter comes from the latitude of the first reading.
                    if (tempPoint.hasZone()) {
                        utmNorth = reading.getLatitude() < 0 ? "S" : "N";
                    } else utmNorth = "X";
                }

                // Section order: HEADER, TABLES with layer "0" and two layers per leg, ENTITIES,
                // then the EOF marker.
                ExportWriter.writeDxfSectionStart(bos);
                ExportWriter.writeDxfHeader(bos);
                ExportWriter.writeDxfEndSec(bos);

                ExportWriter.writeDxfSectionStart(bos);
                ExportWriter.writeDxfTablesStart(bos);
                ExportWriter.writeDxfTableStart(bos, "LAYER");
                ExportWriter.writeDxfLayer(bos, "0", "0", "7", "CONTINUOUS");

                // Leg i gets LEG_i_READINGS with colour 2 for its points and LEG_i_READING_LABELS
                // with colour 3 for their labels; for example the third leg uses LEG_2_READINGS.
                for (int i = 0; i < route.getLegCount(); i++) {
                    ExportWriter.writeDxfLayer(bos, "LEG_" + i + "_READINGS", "0", "2",
                            "CONTINUOUS");
                    ExportWriter.writeDxfLayer(bos, "LEG_" + i + "_READING_LABELS", "0", "3",
                            "CONTINUOUS");
                }

                ExportWriter.writeDxfEndTab(bos);
                ExportWriter.writeDxfEndSec(bos);

                ExportWriter.writeDxfSectionStart(bos);
                ExportWriter.writeEntitiesSection(bos);
                for (int i = 0; i < route.getLegCount(); i++) {
                    RouteLeg currentLeg = route.getLegs().get(i);

                    for (int j = 0; j < currentLeg.getMeasPointCount(); j++) {
                        if (isImportPending(RouteReadingsFragment.this)) {
                            ExportWriter.closeStream(bos);
                            return -2;
                        }

                        final Reading reading = currentLeg.getMeasPoints().get(j);
                        // The forced zone and hemisphere replace what each reading would get on
                        // its own, so a reading across a zone border is still placed in the chosen
                        // zone. The timestamp becomes the point's name.
                        tempPoint.setGeodeticForced(appSettings.crsCode, String.valueOf(reading.getTimestamp()),
                                reading.getLatitude(), reading.getLongitude(), reading.getAltitude(),
                                reading.getHeight(), utmZone, utmNorth);
                        ExportWriter.writeDxfPoint(bos, tempPoint, "LEG_" + i + "_READINGS", appSettings, true, "LEG_" + i + "_READING_LABELS");
                        publishProgress(++progress);
                    }
                }
                ExportWriter.writeDxfEndSec(bos);

                ExportWriter.writeEofMarker(bos);

                ExportWriter.closeStream(bos);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportDXF(): " + e.getMessage());
                return (-1);
            }
            return 0;
        }

        /**
         * Shows the exporting caption and sets the bar's max to the reading count; progress starts
         * at the counter's current value.
         */
        @Override
        public void onPreExecute() {
            if (RouteReadingsFragment.this.getView() != null) {
                setLoadOrSaveProgress(true, 4);
                progressBar = (ProgressBar) RouteReadingsFragment.this.getView().findViewById(R.id.route_readings_PBloadorsave);
                if (progressBar != null) {
                    progressBar.setMax(route.getMeaspointCount());
                    progressBar.setProgress(progress);
                }
            }
            super.onPreExecute();
        }

        /**
         * The Uri goes along so cancelled and failed exports delete their document.
         */
        @Override
        public void onPostExecute(Integer result) {
            onExportListResult(result, outputUri);
            super.onPostExecute(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (progressBar != null)
                progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Writes a KML document with nested folders: level 1 for the route, level 2 per leg and
         * level 3 for that leg's readings, each reading a placemark in the green point style.
         */
        public final int exportKml(Uri fileUri) {
            String name;
            ArrayList<RouteLeg> routeLegs;
            ArrayList<Reading> readings;
            FullPoint point = new FullPoint();
            BufferedOutputStream bos = null;

            try {
                bos = ExportWriter.openOutputStream(fileUri);
                ExportWriter.writeKmlHeader(bos, DocumentFile.fromSingleUri(getContext(), fileUri).getName());
                ExportWriter.writeMyPointGreenStyle(bos);
                name = "[" + route.getRoute().getId() + "] " + route.getRoute().getLabel();
                ExportWriter.writeFolderStart(bos, name, 1);
                routeLegs = route.getLegs();
                for (RouteLeg et : routeLegs) {
                    if (isImportPending(RouteReadingsFragment.this)) {
                        ExportWriter.closeStream(bos);
                        return (-2);
                    }
                    name = "[" + et.getLeg().getId() + "] " + et.getLeg().getLabel();
                    ExportWriter.writeFolderStart(bos, name, 2);
                    // Progress is counted twice per reading, once in bulk per leg and once per
                    // placemark, and halved when published. A leg of 4 readings publishes 2, then
                    // 2, 3, 3 and 4, so the bar ends at the reading count.
                    progress += et.getMeasPointCount();
                    publishProgress(progress / 2);
                    ExportWriter.writeFolderStart(bos, getContext().getString(R.string.readings), 3);
                    readings = et.getMeasPoints();
                    for (Reading reading : readings) {
                        // The reading's timestamp becomes the point's name, and so the placemark's
                        // name.
                        point.setGeodeticDefault(appSettings.crsCode, "" + reading.getTimestamp(), reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight());
                        name = point.getName();
                        double latitude = point.getPhi();
                        double longitude = point.getLambda();
                        // The placemark altitude is the point's height value, not its altitude.
                        double altitude = point.getHeight();
                        // Eight description lines: grid X, Y and Z, height, HDOP, VDOP and the
                        // horizontal and vertical accuracy.
                        String[] description = new String[8];
                        description[0] = "X=" + point.formatFullCoordinate(getContext(), appSettings.unitsEnz, true);
                        description[1] = "Y=" + point.formatGy(getContext(), appSettings.unitsEnz, true);
                        description[2] = "Z=" + point.formatGz(getContext(), appSettings.unitsEnz, true);
                        description[3] = "h=" + point.formatHeight(getContext(), appSettings.units, true);
                        description[4] = "HDOP=" + String.format(Locale.US, "%.1f", reading.getHdop());
                        description[5] = "VDOP=" + String.format(Locale.US, "%.1f", reading.getVdop());
                        description[6] = getString(R.string.haccuracy) + "=" + MapUtils.formatDistance(getContext(), appSettings.units, reading.getHorizontalAccuracy(), 2, false);
                        description[7] = getString(R.string.vaccuracy) + "=" + MapUtils.formatDistance(getContext(), appSettings.units, reading.getVerticalAccuracy(), 2, false);
                        ExportWriter.writePointPlacemark(bos, "myPointGreen", name, latitude, longitude, altitude, description, 4);
                        ++progress;
                        publishProgress(progress / 2);
                    }
                    ExportWriter.writeFolderEnd(bos, 3);
                    ExportWriter.writeFolderEnd(bos, 2);
                }
                ExportWriter.writeFolderEnd(bos, 1);
                ExportWriter.writeKmlFooter(bos);
                ExportWriter.closeStream(bos);
                return (0);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportKML(): " + e.getMessage());
                ExportWriter.closeQuietly(bos);
            }
            return (-1);
        }

        /**
         * Builds one shapefile record per leg whose geometry is the leg's readings, with longitude
         * as x, latitude as y and height as the third value, plus the attributes id, name and
         * reading count. The files are saved in MyApplication.zipDir, zipped, and the zip is
         * copied into the chosen document.
         */
        public final int exportShp(Uri fileUri) {
            try {
                ShapefileWriter shp = new ShapefileWriter(18);
                DbfField field;
                // LEG_ID and NUMREADINGS use field type 78, which the import code in this class
                // treats as numeric ('N'); LEG_NAME is 254 characters wide.
                field = new DbfField("LEG_ID", (byte) 78, 20, 0);
                shp.addField(field);
                field = new DbfField("LEG_NAME", (byte) 67, 254, 0);
                shp.addField(field);
                field = new DbfField("NUMREADINGS", (byte) 78, 10, 0);
                shp.addField(field);
                ArrayList<RouteLeg> legs = route.getLegs();
                ArrayList<Object> attrs = new ArrayList<>();
                for (RouteLeg leg : legs) {
                    // The stop checks return -2 before any file is written.
                    if (isImportPending(RouteReadingsFragment.this))
                        return (-2);
                    GeometryBuilder legGeom = new GeometryBuilder(18);
                    // attrs is cleared and refilled per leg in id, name, count order, matching the
                    // three fields added above.
                    attrs.clear();
                    attrs.add(leg.getLeg().getId());
                    attrs.add(leg.getLeg().getLabel());
                    attrs.add(leg.getMeasPointCount());
                    ArrayList<Reading> readings = leg.getMeasPoints();
                    for (Reading reading : readings) {
                        if (isImportPending(RouteReadingsFragment.this))
                            return (-2);
                        legGeom.addPoint(new DoublePoint(reading.getLongitude(), reading.getLatitude())
                                , reading.getHeight(), Double.NaN);
                        ++progress;
                        publishProgress(progress);
                    }
                    shp.addRecordWithGeometry(attrs, legGeom);
                }

                // Save the file into a temporary directory and then copy its contents from the
                //   latter to the original output
                File folder = new File(MyApplication.zipDir);
                // The temporary folder is emptied before saving and removed again once the zip has
                // been copied.
                MapUtils.deleteRecursive(folder);

                // The saved files take the chosen document's name without its extension; a
                // document named roads.zip gives roads.shp, roads.shx, roads.dbf and roads.zip
                // inside zipDir.
                String fileName = MyApplication.zipDir + File.separator + MapUtils.removeFileExtension(DocumentFile.fromSingleUri(getContext(), fileUri).getName());
                // With no records nothing is saved or copied, and the method still returns 0.
                if (shp.shapes.records.size() != 0) {
                    shp.save(fileName);
                    ArrayList<String> inFiles = new ArrayList<>();
                    inFiles.add(fileName + ".shp");
                    inFiles.add(fileName + ".shx");
                    inFiles.add(fileName + ".dbf");
                    ExportWriter.zipFiles(inFiles.toArray(new String[0]), fileName + ".zip");
                    OutputStream os = getContext().getContentResolver().openOutputStream(fileUri);
                    InputStream is = null;
                    try {
                        is = new FileInputStream(fileName + ".zip");
                        // The zip is copied in 1024-byte chunks until read returns -1; the finally
                        // closes both streams quietly after the explicit closes.
                        int byteCount;
                        byte[] buffer = new byte[1024];
                        while ((byteCount = is.read(buffer)) != -1) {
                            os.write(buffer, 0, byteCount);
                        }
                        is.close();
                        os.flush();
                        os.close();
                    } finally {
                        ExportWriter.closeQuietly(is);
                        ExportWriter.closeQuietly(os);
                    }
                }
                // Clean up the temporary directory
                MapUtils.deleteRecursive(new File(MyApplication.zipDir));
                return (0);
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportSHP(): " + e.getMessage());
            }
            return (-1);
        }

        /**
         * Writes an aligned text table: a generated-by line, the route label and readings caption,
         * then per leg a title, a header group row, dashed rules, column labels and right-aligned
         * value rows.
         */
        public final int exportTxt(Uri fileUri) {
            BufferedOutputStream bos = null;
            try {
                bos = ExportWriter.openOutputStream(fileUri);
                ExportWriter.writeGeneratedByLine(bos);
                ExportWriter.writeLine(bos, "");

                ExportWriter.writeLine(bos, getText(R.string.route_sc) + " " + route.getRoute().getLabel());
                ExportWriter.writeLine(bos, "" + getText(R.string.readings));
                ExportWriter.writeLine(bos, "");

                // With no readings only the title lines are written.
                if (route.getMeaspointCount() != 0) {
                    // First find the maximum length of each displayable element
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
                    ArrayList<Reading> readings = route.getReadings();
                    FullPoint point = new FullPoint(1, appSettings.crsCode, "" + route.getMeaspointCount(), readings.get(0).getLatitude(), readings.get(0).getLongitude(), readings.get(0).getAltitude(), readings.get(0).getHeight());

                    // Column widths are the larger of the label and the first reading's formatted
                    // value; the E, N and Z columns have a minimum of 2 for their two-character
                    // labels. The first point is named with the reading count, so with 125
                    // readings the name column is at least 3 wide, enough for names 0 to 124.
                    int[] maxFieldLength = new int[13];
                    maxFieldLength[0] = Math.max(getText(R.string.point_sc).length(), point.getName().length());
                    maxFieldLength[1] = Math.max(getText(R.string.lat).length(), point.formatPhiWithUnit(true).length());
                    maxFieldLength[2] = Math.max(getText(R.string.lon).length(), point.formatLambdaWithUnit(true).length());
                    maxFieldLength[3] = Math.max(getText(R.string.alt).length(), point.formatAlt(getContext(), appSettings.units, true).length());
                    maxFieldLength[4] = Math.max(2, point.formatFullCoordinate(getContext(), appSettings.unitsEnz, true).length());
                    maxFieldLength[5] = Math.max(2, point.formatGy(getContext(), appSettings.unitsEnz, true).length());
                    maxFieldLength[6] = Math.max(2, point.formatGz(getContext(), appSettings.unitsEnz, true).length());
                    maxFieldLength[7] = Math.max(getText(R.string.height).length(), point.formatHeight(getContext(), appSettings.units, true).length());
                    maxFieldLength[8] = Math.max(getText(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", readings.get(0).getHdop()).length());
                    maxFieldLength[9] = Math.max(getText(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", readings.get(0).getVdop()).length());
                    maxFieldLength[10] = Math.max(getText(R.string.haccuracy).length(), MapUtils.formatDistance(getContext(), appSettings.units, readings.get(0).getHorizontalAccuracy(), 2, true).length());
                    maxFieldLength[11] = Math.max(getText(R.string.vaccuracy).length(), MapUtils.formatDistance(getContext(), appSettings.units, readings.get(0).getVerticalAccuracy(), 2, true).length());
                    maxFieldLength[12] = Math.max(getText(R.string.timestamp_sc).length(), sdf.format(readings.get(0).getTimestamp()).length());

                    ArrayList<RouteLeg> legs = route.getLegs();

                    // Write all the separately collected legs, each with its own header
                    for (RouteLeg leg : legs) {
                        ExportWriter.writeLine(bos, "");
                        ExportWriter.writeLine(bos, " [" + leg.getLeg().getId() + "] " + leg.getLeg().getLabel());
                        // The group row spans columns 1 to 3 under the WGS84 caption and columns 4
                        // to 6 under the coordinate system name. Each span adds 2 for the two
                        // inner bars it covers, so widths 12, 13 and 8 give 35.
                        ExportWriter.writeLine(bos, " " + String.format("%-" + "" + maxFieldLength[0] + "s", " ")
                                + "|" + String.format("%-" + "" + (maxFieldLength[1] + maxFieldLength[2] + maxFieldLength[3] + 2) + "s", getText(R.string.cwgs84))
                                + "|" + String.format("%-" + "" + (maxFieldLength[4] + maxFieldLength[5] + maxFieldLength[6] + 2) + "s", MapUtils.getCoordinateSystemName(getContext(), appSettings.crsCode))
                                + "|"
                        );

                        // A rule cell zero-pads 0 to the column width and turns the zeros into
                        // dashes; width 5 gives "00000" and then "-----".
                        ExportWriter.writeLine(bos, "|"
                                + String.format("%0" + "" + maxFieldLength[0] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[1] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[2] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[3] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[4] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[5] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[6] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[7] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[8] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[9] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[10] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[11] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[12] + "d", 0).replace("0", "-")
                                + "|");

                        ExportWriter.writeLine(bos, "|" + String.format("%-" + "" + maxFieldLength[0] + "s", getText(R.string.point_sc))
                                + "|" + String.format("%-" + "" + maxFieldLength[1] + "s", getText(R.string.lat))
                                + "|" + String.format("%-" + "" + maxFieldLength[2] + "s", getText(R.string.lon))
                                + "|" + String.format("%-" + "" + maxFieldLength[3] + "s", getText(R.string.alt))
                                + "|" + String.format("%-" + "" + maxFieldLength[4] + "s", "E:")
                                + "|" + String.format("%-" + "" + maxFieldLength[5] + "s", "N:")
                                + "|" + String.format("%-" + "" + maxFieldLength[6] + "s", "Z:")
                                + "|" + String.format("%-" + "" + maxFieldLength[7] + "s", getText(R.string.height))
                                + "|" + String.format("%-" + "" + maxFieldLength[8] + "s", getText(R.string.hdop_sc))
                                + "|" + String.format("%-" + "" + maxFieldLength[9] + "s", getText(R.string.vdop_sc))
                                + "|" + String.format("%-" + "" + maxFieldLength[10] + "s", getText(R.string.haccuracy))
                                + "|" + String.format("%-" + "" + maxFieldLength[11] + "s", getText(R.string.vaccuracy))
                                + "|" + String.format("%-" + "" + maxFieldLength[12] + "s", getText(R.string.timestamp_sc))
                                + "|");

                        ExportWriter.writeLine(bos, "|"
                                + String.format("%0" + "" + maxFieldLength[0] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[1] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[2] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[3] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[4] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[5] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[6] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[7] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[8] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[9] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[10] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[11] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[12] + "d", 0).replace("0", "-")
                                + "|");
                        // Now write all points included into the current set
                        for (int j = 0; j < leg.getMeasPointCount(); j++) {
                            if (isImportPending(RouteReadingsFragment.this)) {
                                ExportWriter.closeStream(bos);
                                return (-2);
                            }

                            Reading reading = leg.getMeasPoints().get(j);
                            // Point names restart at 0 for each leg.
                            point.setGeodeticDefault(appSettings.crsCode, String.valueOf(j), reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight());

                            // %Ns right-aligns each value to its column width and does not cut
                            // longer values.
                            ExportWriter.writeLine(bos, "|" + String.format("%" + "" + maxFieldLength[0] + "s", point.getName())
                                    + "|" + String.format("%" + "" + maxFieldLength[1] + "s", point.formatPhiWithUnit(true))
                                    + "|" + String.format("%" + "" + maxFieldLength[2] + "s", point.formatLambdaWithUnit(true))
                                    + "|" + String.format("%" + "" + maxFieldLength[3] + "s", point.formatAlt(getContext(), appSettings.units, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[4] + "s", point.formatFullCoordinate(getContext(), appSettings.unitsEnz, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[5] + "s", point.formatGy(getContext(), appSettings.unitsEnz, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[6] + "s", point.formatGz(getContext(), appSettings.unitsEnz, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[7] + "s", point.formatHeight(getContext(), appSettings.units, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[8] + "s", String.format(Locale.US, "%.1f", reading.getHdop()))
                                    + "|" + String.format("%" + "" + maxFieldLength[9] + "s", String.format(Locale.US, "%.1f", reading.getVdop()))
                                    + "|" + String.format("%" + "" + maxFieldLength[10] + "s", MapUtils.formatDistance(getContext(), appSettings.units, reading.getHorizontalAccuracy(), 2, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[11] + "s", MapUtils.formatDistance(getContext(), appSettings.units, reading.getVerticalAccuracy(), 2, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[12] + "s", sdf.format(reading.getTimestamp()))
                                    + "|");
                            ++progress;
                            publishProgress(progress);
                        }
                    }
                }
                ExportWriter.closeStream(bos);
                return (0);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportTXT(): " + e.getMessage());
                ExportWriter.closeQuietly(bos);
            }
            return (-1);
        }
    }
    public DataManager.DataCallback callbacks;
    public long selectedRecordId = -1L;

    /**
     * Reads readings from a DXF file, a shapefile set or a delimited text file using the choices
     * from the import-parameter dialog, collects them in readings and, when done, passes them to
     * addImportedLeg. doInBackground returns 0, -1 on error or -2 when stopped.
     */
    public class RouteImportTask extends AsyncTask<Uri, Integer, Integer> {
        public boolean skipHeader;
        public boolean readAltitude;
        public boolean readTimestamp;
        public int importResult;
        public String errorMessage;
        public boolean appendToLeg;
        public boolean createNewLeg;
        public int fileType;
        public int idColumn;
        public int xColumn;
        public int yColumn;
        public String fieldSeparator;
        public String decimalSeparator;
        public int zColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int hAccuracyColumn;
        public int vAccuracyColumn;
        public double minLatitude;
        public double minLongitude;
        public double maxLatitude;
        public double maxLongitude;
        public int coordinateSystem;
        public String legName;
        public double originX;
        public double originY;
        public double originZ;
        public double rotation;
        public long legId;
        public ProgressBar progressBar;
        public boolean cancelled;
        /**
         * fileFormat selects the reader in doInBackground: 5 DXF, 6 or 7 shapefile, anything else
         * text.
         */
        public int fileFormat = 1;
        public String separator = ",";
        /**
         * Number of records expected, used as the shapefile loop bound and as the progress max.
         */
        public int lineCount = 0;
        public int[] columnIndexes;
        public boolean hasHeader = false;
        /**
         * Field descriptions indexed by the column numbers in options; the text and shapefile
         * readers check their type before reading.
         */
        public ArrayList columns;
        /**
         * Keys read from options: wgs84, the column keys latitude, longitude, altitude, height,
         * haccuracy, vaccuracy, hdop, vdop and timestamp, zone and NS, and for DXF the points,
         * lines, polylines, linePoints, polylinePoints, forcedZone, forcedNs, zellipsoidal and
         * onePolyline values.
         */
        public Bundle options;
        public String filePath;

        public boolean hasLatitude, hasLongitude, hasAltitude, hasHeight, hasZone, hasHemisphere, hasHaccuracy, hasVaccuracy;
        public boolean hasHdop, hasVdop, hasTimestamp, importPoints, importLines;
        public boolean ellipsoidalHeight, onePolyline;
        public int latitudeColumn, longitudeColumn, altitudeColumn, heightColumn;
        public double latitude, longitude, altitude, height;
        public boolean useWgs84;
        public int zone;
        public String prefix, hemisphereText, hemisphere;
        public int haccuracyColumn, vaccuracyColumn, timestampColumn;
        public double haccuracy, vaccuracy, hdop, vdop;
        public boolean importLinePoints, importPolylinePoints;
        public boolean importPolylines;

        /**
         * Zone and hemisphere applied to every DXF point; readDxfFile sets them with defaults -2
         * and "NA".
         */
        public int forcedZone;
        public String forcedNs;

        public long timestamp;
        public int progress = 0;

        public int currentLayer = -1;

        /**
         * Filled by the read methods and handed to addImportedLeg in onPostExecute.
         */
        public ArrayList readings = new ArrayList<>();

        public RouteImportTask(int _fileFormat, String _separator, int _lineCount, int[] _columnIndexes, boolean _hasHeader, ArrayList _columns, Bundle _options, String filePath) {
            fileFormat = _fileFormat;
            separator = _separator;
            lineCount = _lineCount;
            columnIndexes = _columnIndexes;
            hasHeader = _hasHeader;
            columns = _columns;
            options = _options;
            this.filePath = filePath;
        }

        /**
         * Turns the collected DXF entities into readings. POINT entities are kept only when
         * importPoints is set; the start and end of each LINE and every vertex of each polyline
         * are added when their flags are set. Each point is converted with the forced zone and
         * hemisphere, and points out of bounds are dropped. Returns 0.
         */
        public final int buildReadings(ArrayList points, ArrayList lines, ArrayList polylines) {
            FullPoint point = new FullPoint();

            point.updateConversion(appSettings.crsCode);
            if (!importPoints) {
                points.clear();
            }

            if (importLinePoints) {
                if (lines.size() > 0) {
                    for (int i = 0; i < lines.size(); i++) {
                        points.add(((DxfLineEntity) lines.get(i)).start);
                        points.add(((DxfLineEntity) lines.get(i)).end);
                    }
                }
            }

            if (importPolylinePoints) {
                if (polylines.size() > 0) {
                    for (int i = 0; i < polylines.size(); i++) {
                        points.addAll(((DxfPolylineEntity) polylines.get(i)).vertices);
                    }
                }
            }

            for (int i = 0; i < points.size(); i++) {
                // The DXF z goes to the first height argument when zellipsoidal is set and to the
                // second otherwise, the other one being NaN.
                point.setGeodeticWithZone(appSettings.crsCode, "",
                        ((DxfPoint) points.get(i)).x, ((DxfPoint) points.get(i)).y,
                        ellipsoidalHeight ? ((DxfPoint) points.get(i)).z : Double.NaN,
                        ellipsoidalHeight ? Double.NaN : ((DxfPoint) points.get(i)).z, forcedZone, forcedNs);
                if (!point.isOutOfBounds()) {
                    // Readings from DXF get -1 for the four accuracy and DOP values and the
                    // current time as timestamp.
                    readings.add(
                            new Reading(
                                    -1L, point.getPhi(), point.getLambda(),
                                    point.getAlt(), point.getHeight(),
                                    -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis()
                            )
                    );
                }
            }
            return 0;
        }

        @Override
        public Integer doInBackground(Uri... uris) {
            // 5: DXF file, 6 and 7: shapefile, anything else: text file
            switch (fileFormat) {
                case 5:
                    return readDxfFile(uris[0]);
                case 6:
                case 7:
                    return readShapefile(uris[0], uris[1], uris[2]);
                default:
                    return parseFile(uris[0]);
            }
        }

        /**
         * Reads a DXF section by section. Each top-level entry must be "0"/"SECTION", and the next
         * entry names it: TABLES goes to parseTables, ENTITIES to parseEntities, other sections
         * are skipped to their ENDSEC. The EOF marker builds the readings. A missing entry, a null
         * code or value, a failed section parse or a top-level entry that is not a section start
         * returns -1.
         */
        public final int readDxfFile(Uri fileUri) {
            ArrayList layers = new ArrayList<>();
            ArrayList points = new ArrayList<>();
            ArrayList lines = new ArrayList<>();
            ArrayList polylines = new ArrayList<>();
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader;
            int position;

            // DXF options; forcedZone -2 and forcedNs "NA" apply when the options do not set them.
            useWgs84 = options.getBoolean("wgs84", false);
            importPoints = options.getBoolean("points", false);
            importLines = options.getBoolean("lines", false);
            importPolylines = options.getBoolean("polylines", false);
            importLinePoints = options.getBoolean("linePoints", false);
            importPolylinePoints = options.getBoolean("polylinePoints", false);
            forcedZone = options.getInt("forcedZone", -2);
            forcedNs = options.getString("forcedNs", "NA");
            ellipsoidalHeight = options.getBoolean("zellipsoidal", false);
            onePolyline = options.getBoolean("onePolyline", true);

            if (fileUri == null) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): uri is NULL...");
                return -1;
            }
            if (!DocumentFile.fromSingleUri(MyApplication.getAppContext(), fileUri).exists()) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): file not found!");
                return -1;
            }

            try {
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(fileUri);
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                // position sums the lengths of the entries read so far and drives the progress
                // bar.
                position = 0;
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): file [" + defaultFileName + "] cannot be opened!");

                try {
                    if (inputStreamReader != null) inputStreamReader.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                }
                return -1;
            }

            while (true) {
                DxfEntry entry = DxfUtils.readDxfEntry(bufferedReader);
                if (entry == null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    }
                    return -1;
                }
                position += entry.length;

                // Checked after each top-level entry; both a cancelled AsyncTask and the stop flag
                // return -2.
                if (isCancelled() || RouteReadingsFragment.isImportPending(RouteReadingsFragment.this)) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    }
                    return -2;
                }

                publishProgress(position);

                if (entry.code == null || entry.value == null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    }
                    return -1;
                }

                // The EOF marker is accepted where a new section would start; the reader is closed
                // before the readings are built.
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                        return -1;
                    }
                    return buildReadings(points, lines, polylines);
                }

                // Leaves the loop, which logs the bad section start and returns -1.
                if (!entry.code.equals("0") || !entry.value.equals("SECTION")) {
                    break;
                }

                DxfEntry section = DxfUtils.readDxfEntry(bufferedReader);
                if (section != null) {
                    Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section type line=" + section);
                    position += section.length;
                    publishProgress(position);
                    if (section.equals(DxfEntry.TABLES_SECTION)) {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section is TABLES=" + section);
                        position = parseTables(bufferedReader, position, layers);
                        if (position < 0L) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex) {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                            }
                            return -1;
                        }
                        continue;
                    }
                    if (section.equals(DxfEntry.ENTITIES_SECTION)) {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section is ENTITIES =" + section);
                        position = parseEntities(bufferedReader, position, points, lines, polylines);
                        if (position < 0L) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex) {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                            }
                            return -1;
                        }
                    } else {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section is non important =" + section);
                        position = skipToEndOfTable(bufferedReader, position);
                        if (position < 0L) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex) {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                            }
                            return -1;
                        }
                    }
                    continue;
                }
                try {
                    bufferedReader.close();
                    return -1;
                } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    return -1;
                }
            }
            Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): error in first line expected section start.");
            try {
                bufferedReader.close();
                return -1;
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                return -1;
            }
        }

        /**
         * Reads the whole .dbf and then the .shp, closing each stream after reading and checking
         * the stop flag between steps. It then builds one reading per record from options, where
         * -99 means no source, -1 the shape's own coordinate or value, -2 the shape's Z, and any
         * other number a .dbf column that must be numeric.
         */
        public final int readShapefile(Uri fileUri, Uri indexUri, Uri dbfUri) {
            ShapefileReader shpReader;
            boolean cancelled;
            DbfReader dbfReader;
            InputStream dbfStream = null;
            InputStream shpStream = null;

            try {
                dbfStream = MyApplication.getAppContext().getContentResolver().openInputStream(dbfUri);
                dbfReader = new DbfReader(dbfStream);

                if (isImportPending(RouteReadingsFragment.this)) {
                    dbfStream.close();
                    return -2;
                }
                dbfReader.read();
                if (isImportPending(RouteReadingsFragment.this)) {
                    dbfStream.close();
                    return -2;
                }
                dbfStream.close();

                shpStream = MyApplication.getAppContext().getContentResolver().openInputStream(fileUri);
                shpReader = new ShapefileReader(shpStream);

                if (isImportPending(RouteReadingsFragment.this)) {
                    shpStream.close();
                    return -2;
                }
                shpReader.read(true);
                shpStream.close();

                cancelled = isImportPending(RouteReadingsFragment.this);
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                ExportWriter.closeQuietly(dbfStream);
                ExportWriter.closeQuietly(shpStream);
                return -1;
            }
            if (cancelled) {
                return -2;
            }

            // Progress starts at lineCount and rises by one per record; here wgs84 defaults to
            // true when options lack it.
            progress = lineCount;
            publishProgress(progress);

            // -99 marks a value without a source column
            useWgs84 = options.getBoolean("wgs84", true);
            latitudeColumn = options.getInt("latitude", -99);
            hasLatitude = latitudeColumn != -99;
            longitudeColumn = options.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;
            altitudeColumn = options.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99;
            heightColumn = options.getInt("height", -99);
            hasHeight = heightColumn != -99;
            prefix = options.getString("zone", null);
            hasZone = prefix != null;

            hemisphereText = options.getString("NS", null);
            hasHemisphere = hemisphereText != null;
            haccuracyColumn = options.getInt("haccuracy", -99);
            hasHaccuracy = haccuracyColumn != -99;
            vaccuracyColumn = options.getInt("vaccuracy", -99);
            hasVaccuracy = vaccuracyColumn != -99;

            hdopColumn = options.getInt("hdop", -99);
            hasHdop = hdopColumn != -99;
            vdopColumn = options.getInt("vdop", -99);
            hasVdop = vdopColumn != -99;

            timestampColumn = options.getInt("timestamp", -99);
            hasTimestamp = timestampColumn != -99;

            ArrayList<Reading> localReadings = new ArrayList<>();

            FullPoint point = new FullPoint();
            point.updateConversion(appSettings.crsCode);

            // a dbf field type of 78 ('N') is numeric
            for (int r = 0; r < lineCount; r++) {
                if (isImportPending(RouteReadingsFragment.this)) {
                    return -2;
                }

                // Latitude and longitude are required; an unmapped one ends the import with -1 at
                // the first record.
                if (latitudeColumn != -99) {
                    if (latitudeColumn == -1) {
                        // Column -1 takes the shape's Y as latitude, and below its X as longitude.
                        latitude = ((SampleRecord) shpReader.getPoints().get(r)).getY();
                    } else {
                        if (((DbfField) columns.get(latitudeColumn)).getType() == 78) {
                            latitude = ((Number) getCellValue(dbfReader, r, latitudeColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpY!");
                    return -1;
                }

                if (longitudeColumn != -99) {
                    if (longitudeColumn == -1) {
                        longitude = ((SampleRecord) shpReader.getPoints().get(r)).getX();
                    } else {
                        if (((DbfField) columns.get(longitudeColumn)).getType() == 78) {
                            longitude = ((Number) getCellValue(dbfReader, r, longitudeColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpX!");
                    return -1;
                }

                // Altitude -2 takes the shape's Z and -1 its value; an unmapped altitude becomes
                // NaN. Height follows the same rules.
                if (hasAltitude) {
                    if (altitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty altitude!");
                        return -1;
                    } else if (altitudeColumn == -2) {
                        altitude = ((SampleRecord) shpReader.getPoints().get(r)).getZ();
                    } else if (altitudeColumn == -1) {
                        altitude = ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                    } else {
                        if (((DbfField) columns.get(altitudeColumn)).getType() == 78) {
                            altitude = ((Number) getCellValue(dbfReader, r, altitudeColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    altitude = Double.NaN;
                }

                if (hasHeight) {
                    if (heightColumn == -99) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty height!");
                        return -1;
                    } else if (heightColumn == -2) {
                        height = ((SampleRecord) shpReader.getPoints().get(r)).getZ();
                    } else if (heightColumn == -1) {
                        height = ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                    } else {
                        if (((DbfField) columns.get(heightColumn)).getType() == 78) {
                            height = ((Number) getCellValue(dbfReader, r, heightColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + heightColumn + "): heightContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    height = Double.NaN;
                }

                // The zone option's first letter chooses the source: "M" takes the record's value,
                // "Z" followed by a number fixes the zone, so "Z34" gives 34, and any other letter
                // reads the digits after it as a .dbf column index.
                if (hasZone) {
                    switch (prefix.substring(0, 1)) {
                        case "M":
                            zone = (int) ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                            break;
                        case "Z":
                            zone = Integer.parseInt(prefix.substring(1));
                            break;
                        default:
                            if (((DbfField) columns.get(Integer.parseInt(prefix.substring(1)))).getType() == 78) {
                                // The cast on cellValue requires it to return a String for a
                                // hemisphere column. A numeric column, this zone column among
                                // them, may hold any number.
                                zone = ((Number) getCellValue(dbfReader, r, Integer.parseInt(prefix.substring(1)))).intValue();
                            } else {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + Integer.parseInt(prefix.substring(1)) + "): zoneContent not numeric!");
                                return -1;
                            }
                            break;
                    }
                } else {
                    zone = -2;
                }

                // "N" or "S" as the first letter fixes the hemisphere; any other first letter
                // reads the column whose index follows.
                if (hasHemisphere) {
                    switch (hemisphereText.substring(0, 1)) {
                        case "N":
                            hemisphere = "N";
                            break;
                        case "S":
                            hemisphere = "S";
                            break;
                        default:
                            hemisphere = (String) getCellValue(dbfReader, r, Integer.parseInt(hemisphereText.substring(1)));
                            // This reads as useWgs84 || (not "N" and not "S"). A column value
                            // survives only for non-WGS84 input that is exactly "N" or "S"; every
                            // other case becomes "NA".
                            if (useWgs84 || !hemisphere.equals("N") && !hemisphere.equals("S")) {
                                hemisphere = "NA";
                            }
                            break;
                    }
                } else {
                    hemisphere = "NA";
                }

                // The accuracy, DOP and timestamp values follow one pattern: -1 takes the shape's
                // value, another index a numeric .dbf column, and an unmapped value becomes NaN,
                // or 0 for the timestamp.
                if (hasHaccuracy) {
                    if (haccuracyColumn == -99) {
                        return -1;
                    } else if (haccuracyColumn == -1) {
                        haccuracy = ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                    } else {
                        if (((DbfField) columns.get(haccuracyColumn)).getType() == 78) {
                            haccuracy = ((Number) getCellValue(dbfReader, r, haccuracyColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    haccuracy = Double.NaN;
                }

                if (hasVaccuracy) {
                    if (vaccuracyColumn == -99) {
                        return -1;
                    } else if (vaccuracyColumn == -1) {
                        vaccuracy = ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                    } else {
                        if (((DbfField) columns.get(vaccuracyColumn)).getType() == 78) {
                            vaccuracy = ((Number) getCellValue(dbfReader, r, vaccuracyColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    vaccuracy = Double.NaN;
                }

                if (hasHdop) {
                    if (hdopColumn == -99) {
                        return -1;
                    } else if (hdopColumn == -1) {
                        hdop = ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                    } else {
                        if (((DbfField) columns.get(hdopColumn)).getType() == 78) {
                            hdop = ((Number) getCellValue(dbfReader, r, hdopColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + hdopColumn + "): hdopContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    hdop = Double.NaN;
                }

                if (hasVdop) {
                    if (vdopColumn == -99) {
                        return -1;
                    } else if (vdopColumn == -1) {
                        vdop = ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                    } else {
                        if (((DbfField) columns.get(vdopColumn)).getType() == 78) {
                            vdop = ((Number) getCellValue(dbfReader, r, vdopColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vdopColumn + "): vdopContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    vdop = Double.NaN;
                }

                if (hasTimestamp) {
                    if (timestampColumn == -99) {
                        return -1;
                    } else if (timestampColumn == -1) {
                        timestamp = (long) ((SampleRecord) shpReader.getPoints().get(r)).getValue();
                    } else {
                        if (((DbfField) columns.get(timestampColumn)).getType() == 78) {
                            timestamp = ((Number) getCellValue(dbfReader, r, timestampColumn)).longValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + timestampColumn + "): timestampContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    timestamp = 0L;
                }

                // Input type 1 means WGS84 latitude then longitude; type 2 passes the longitude
                // column's value first and the latitude column's second. The zone is -2 when the
                // coordinate system is not a UTM converter, otherwise the read zone or -1; the
                // hemisphere is "NA" without a zone, otherwise the read one or "X".
                point.setCoordinates(useWgs84 ? 1 : 2, appSettings.crsCode, String.format("%d", r),
                        useWgs84 ? latitude : longitude, useWgs84 ? longitude : latitude,
                        altitude, height, !point.isUtmConverter() ? -2 : hasZone ? zone : -1, !point.hasZone() ? "NA" : hasHemisphere ? hemisphere : "X"
                );
                // The reading takes the converted geodetic values and the raw accuracy, DOP and
                // timestamp values.
                readings.add(
                        new Reading(
                                -1L, point.getPhi(), point.getLambda(),
                                point.getAlt(), point.getHeight(),
                                haccuracy, vaccuracy, hdop, vdop, timestamp
                        )
                );

                progress++;
                publishProgress(progress);
            }
            return 0;
        }
        /**
         * Per-line state used by parseFile, parallel to the shapefile fields above.
         */
        public int                 m_latitudeColumn;
        public int                 m_longitudeColumn;
        public int                 m_altitudeColumn;
        public int                 m_heightColumn;
        public String              m_prefix;
        public String              m_hemisphereText;
        public int                 m_haccuracyColumn;
        public int                 m_vaccuracyColumn;
        public int                 m_hdopColumn;
        public int                 m_vdopColumn;
        public int                 m_timestampColumn;
        public double              m_latitude;
        public double              m_longitude;
        public double              m_altitude;
        public double              m_height;
        public int                 m_zoneNumber;
        public String              m_hemisphere;
        public double              m_haccuracy;
        public double              m_vaccuracy;
        public double              m_hdop;
        public double              m_vdop;
        public long                m_timestamp;
        public boolean             m_useWgs84;
        public boolean             m_hasLatitude;
        public boolean             m_hasLongitude;
        public boolean             m_hasAltitude;
        public boolean             m_hasHeight;
        public boolean             m_hasZone;
        public boolean             m_hasHemisphere;
        public boolean             m_hasHaccuracy;
        public boolean             m_hasVaccuracy;
        public boolean             m_hasHdop;
        public boolean             m_hasVdop;
        public boolean             m_hasTimestamp;
        public boolean             m_hasSpeed;
        public boolean             m_hasBearing;
        public int                 m_storedCount = 0;

        /**
         * Reads one reading per text line into readings and returns 0 at end of file, -2 when
         * isImportPending reports a pending import, and -1 on a parse failure or any exception.
         * Column indexes come from options, where -99 means the field was not mapped.
         */
        public final int parseFile(Uri fileUri){
            int     inputType, crsCode, lineNumber;
            String  wLine;
            String[] lines;

            // wgs84 defaults to true when options lack it; every column key defaults to -99,
            // meaning unmapped.
            m_useWgs84 = options.getBoolean("wgs84", true);
            m_latitudeColumn = options.getInt("latitude", -99);
            m_hasLatitude = m_latitudeColumn != -99;
            m_longitudeColumn = options.getInt("longitude", -99);
            m_hasLongitude = m_longitudeColumn != -99;
            m_altitudeColumn = options.getInt("altitude", -99);
            m_hasAltitude = m_altitudeColumn != -99;
            m_heightColumn = options.getInt("height", -99);
            m_hasHeight = m_heightColumn != -99;
            m_prefix = options.getString("zone", null);
            m_hasZone = m_prefix != null;
            m_hemisphereText = options.getString("NS", null);
            m_hasHemisphere = m_hemisphereText != null;
            m_haccuracyColumn = options.getInt("haccuracy", -99);
            m_hasHaccuracy = m_haccuracyColumn != -99;
            m_vaccuracyColumn = options.getInt("vaccuracy", -99);
            m_hasVaccuracy = m_vaccuracyColumn != -99;
            m_hdopColumn = options.getInt("hdop", -99);
            m_hasHdop = m_hdopColumn != -99;
            m_vdopColumn = options.getInt("vdop", -99);
            m_hasVdop = m_vdopColumn != -99;
            m_timestampColumn = options.getInt("timestamp", -99);
            m_hasTimestamp = m_timestampColumn != -99;

            new ArrayList<>();

            FullPoint fp = new FullPoint();
            fp.updateConversion(appSettings.crsCode);
            InputStream inputStream = null;
            try
            {
            // The finally below closes the input quietly on every exit path.
            inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(fileUri);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader wtr = new BufferedReader(streamReader);
            // When hasHeader is set, the first line is a header and is skipped before any data
            // is parsed.
            if (hasHeader)
                wtr.readLine();

            if (isImportPending(RouteReadingsFragment.this)) {
                wtr.close();
                streamReader.close();
                inputStream.close();
                return -2;
            }

            // Replaced by each split below; its first size only matches the number of fields.
            lines = new String[columns.size()];
            lineNumber = 0;
            while (true) {
                wLine = wtr.readLine();
                if (wLine == null) {
                    wtr.close();
                    streamReader.close();
                    inputStream.close();
                    return 0;
                }
                if (isImportPending(RouteReadingsFragment.this)) {
                    wtr.close();
                    streamReader.close();
                    inputStream.close();
                    return -2;
                }
                // lineNumber counts data lines from 1. It names the point and appears in the log
                // messages, so the third data line becomes point "3".
                lineNumber++;
                // String.split takes separator as a regular expression and drops trailing empty
                // fields.
                lines = wLine.split(separator);

              // Latitude and longitude columns are required and must be of type 'N'; the text at
              // that index is parsed as a double. With "," as separator, the line "7,37.98,23.72"
              // and latitude column 1 give 37.98.
              if (m_latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty latitude!");
                return -1;
              } else if (((DbfField) columns.get(m_latitudeColumn)).type == 'N') {
                // A line with fewer fields than the column index, or a value that does not parse,
                // throws, and the catch returns -1.
                m_latitude = Double.parseDouble(lines[m_latitudeColumn]);
              } else {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_latitudeColumn + "): latitudeContent not numeric!");
                return -1;
              }
              if (m_longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty longitude!");
                return -1;
              } else if (((DbfField) columns.get(m_longitudeColumn)).type == 'N') {
                m_longitude = Double.parseDouble(lines[m_longitudeColumn]);
              } else {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_longitudeColumn + "): longitudeContent not numeric!");
                return -1;
              }
              if (m_hasAltitude) {
                if (m_altitudeColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty altitude!");
                  return -1;
                } else if (((DbfField) columns.get(m_altitudeColumn)).type == 'N') {
                  m_altitude = Double.parseDouble(lines[m_altitudeColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_altitudeColumn + "): altitudeContent not numeric!");
                  return -1;
                }
              } else
                m_altitude = Double.NaN;

              if (m_hasHeight) {
                if (m_heightColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty height!");
                  return -1;
                } else if (((DbfField) columns.get(m_heightColumn)).type == 'N') {
                  m_height = Double.parseDouble(lines[m_heightColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_heightColumn + "): heightContent not numeric!");
                  return -1;
                }
              } else
                m_height = Double.NaN;

              // Without a zone option the zone is -2. The named column must be of type 'N', and
              // its text must parse as an integer.
              if (m_hasZone) {
                // "Z<n>" gives a fixed zone, anything else names the column holding it
                switch (m_prefix.substring(0, 1)) {
                  case "Z": {
                    m_zoneNumber = Integer.parseInt(m_prefix.substring(1));
                    break;
                  }
                  default: {
                    if (((DbfField) columns.get(Integer.parseInt(m_prefix.substring(1)))).type != 'N') {
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + " df=" + Integer.parseInt(m_prefix.substring(1)) + "): zoneContent not numeric!");
                      return -1;
                    }
                    m_zoneNumber = Integer.parseInt(lines[Integer.parseInt(m_prefix.substring(1))]);
                  }
                }
              } else
                m_zoneNumber = -2;
              // A column-read hemisphere survives only when it is exactly "N" or "S" and the input
              // is not WGS84; otherwise it becomes "NA".
              if (m_hasHemisphere) {
                switch (m_hemisphereText.substring(0, 1)) {
                  case "N": {
                    m_hemisphere = "N";
                    break;
                  }
                  case "S": {
                    m_hemisphere = "S";
                    break;
                  }
                  default: {
                    m_hemisphere = lines[Integer.parseInt(m_hemisphereText.substring(1))];
                    if (m_useWgs84 || !m_hemisphere.equals("N") && !m_hemisphere.equals("S"))
                      m_hemisphere = "NA";
                  }
                }
              } else
                m_hemisphere = "NA";


              // The optional values become NaN when unmapped, and the timestamp 0.
              if (m_hasHaccuracy) {
                if (m_haccuracyColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty haccuracy!");
                  return -1;
                } else if (((DbfField) columns.get(m_haccuracyColumn)).type == 'N') {
                  m_haccuracy = Double.parseDouble(lines[m_haccuracyColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_haccuracyColumn + "): haccuracyContent not numeric!");
                  return -1;
                }
              } else
                m_haccuracy = Double.NaN;

              if (m_hasVaccuracy) {
                if (m_vaccuracyColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty vaccuracy!");
                  return -1;
                } else if (((DbfField) columns.get(m_vaccuracyColumn)).type == 'N') {
                  m_vaccuracy = Double.parseDouble(lines[m_vaccuracyColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_vaccuracyColumn + "): vaccuracyContent not numeric!");
                  return -1;
                }
              } else
                m_vaccuracy = Double.NaN;


              if (m_hasHdop) {
                if (m_hdopColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty hdop!");
                  return -1;
                } else if (((DbfField) columns.get(m_hdopColumn)).type == 'N') {
                  m_hdop = Double.parseDouble(lines[m_hdopColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_hdopColumn + "): hdopContent not numeric!");
                  return -1;
                }
              } else
                m_hdop = Double.NaN;

              if (m_hasVdop) {
                if (m_vdopColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty vdop!");
                  return -1;
                } else if (((DbfField) columns.get(m_vdopColumn)).type == 'N') {
                  m_vdop = Double.parseDouble(lines[m_vdopColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_vdopColumn + "): vdopContent not numeric!");
                  return -1;
                }
              } else
                m_vdop = Double.NaN;

              if (m_hasTimestamp) {
                if (m_timestampColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + lineNumber + "): empty timestamp!");
                  return -1;
                } else if (((DbfField) columns.get(m_timestampColumn)).type == 'N') {
                  // The timestamp column is parsed as a long, so a value with a decimal part
                  // throws and ends the import with -1.
                  m_timestamp = Long.parseLong(lines[m_timestampColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + lineNumber + " df=" + m_timestampColumn + "): timestampContent not numeric!");
                  return -1;
                }
              } else
                m_timestamp = 0L;


              // inputType is 1 for WGS84 input and 2 otherwise. crsCode is the export coordinate system, the
              // same one given to updateConversion.
              inputType = (m_useWgs84 ? 1 : 2);
              crsCode = appSettings.crsCode;
              String pointName = String.format("%d", Integer.valueOf(lineNumber));

              // WGS84 input is latitude first, projected input is easting first
              double first = m_useWgs84 ? m_latitude : m_longitude;
              double second = m_useWgs84 ? m_longitude : m_latitude;

              // The zone is used only when fp reports a local grid, and the hemisphere only when
              // it reports geocentric support; fp was set up by updateConversion for
              // appSettings.crsCode.
              int zoneNumber;
              if (fp.hasLocalGrid())
                zoneNumber = m_hasZone ? m_zoneNumber : -1;
              else
                zoneNumber = -2;

              String hemisphere;
              if (fp.hasGeocentric())
                hemisphere = m_hasHemisphere ? m_hemisphere : "X";
              else
                hemisphere = "NA";

                fp.setCoordinates(inputType, crsCode, pointName, first, second, m_altitude, m_height, zoneNumber, hemisphere);

                // Each data line adds one reading with id -1 and the converted coordinates.
                readings.add(new Reading(-1L, fp.getPhi(), fp.getLambda(), fp.getAlt(),
                        fp.getHeight(), m_haccuracy, m_vaccuracy, m_hdop,
                        m_vdop, m_timestamp));
                // m_storedCount starts at 0, so the first stored reading reports progress 1.
                publishProgress(new Integer[]{++m_storedCount});

            }
            }
            catch (Exception e){
              Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(): "+e.getMessage());
              // Any exception ends the import with -1. Readings collected before it stay in the
              // list, but addImportedLeg stores them only on result 0.
              return -1;
            }
            finally {
              ExportWriter.closeQuietly(inputStream);
            }
        }

        /**
         * Returns the cell at row tuples, column col, when it is an Integer, Double, Boolean or
         * String, and null otherwise. Callers cast it to Number for numeric columns and to String
         * for hemisphere columns.
         */
        public Object getCellValue(DbfReader dbf, int tuples, int col){
            Object data = ((ArrayList) dbf.getRecords().get(tuples)).get(col);
            if (data instanceof Integer){
                return data;
            } else if (data instanceof Double){
                return data;
            } else if (data instanceof Boolean){
                return data;
            } else if (data instanceof String){
                return data;
            } else
                return null;
        }

        /**
         * Hands the result, fileFormat, the collected readings and the file path to
         * addImportedLeg before the base post-execute runs.
         */
        @Override
        public void onPostExecute(Integer result)
        {
            addImportedLeg(result, fileFormat, readings, filePath);
            super.onPostExecute(result);
        }

        /**
         * Without a view the progress bar is null and updates are ignored.
         */
        @Override
        public void onProgressUpdate(Integer... values)
        {
            if (progressBar != null)
                progressBar.setProgress(values[0].intValue());

            super.onProgressUpdate(values);
        }

        /**
         * Collects POINT, LINE, LWPOLYLINE and POLYLINE entities from the ENTITIES section, using
         * order as the state. Group code 8 sets the layer; 10, 20 and 30 give x, y and z of a
         * point, a line's start or a vertex; 11, 21 and 31 a line's end; 38 an LWPOLYLINE
         * elevation; 70 advances the POLYLINE states. Returns the position at ENDSEC, or -1 at end
         * of input or on an unparsable number.
         */
        public final int parseEntities(BufferedReader reader, int position, ArrayList points, ArrayList lines, ArrayList polylineEntities){
          DxfEntry polylineTag;
          DxfPoint currentPoint = null;
          DxfLineEntity currentLine = null;
          DxfPolylineEntity currentPolyline = null;
          DxfPoint currentVertex = null;
          // 1 point, 2 line, 3 lwpolyline, 4 polyline header, 5 after flags, 6 polyline vertex
          int order = 0;
          // The elevation from code 38 applies to the LWPOLYLINE vertices that follow and is reset
          // to 0 at each new LWPOLYLINE.
          double elevation = 0;
          while (true){
            polylineTag = DxfUtils.readDxfEntry(reader);
            if (polylineTag == null)
              return -1;
            position = (int) (position + polylineTag.length);
            this.publishProgress(new Integer[]{position});
            switch (polylineTag.code){
              case "0":
                if (polylineTag.equals(DxfEntry.SECTION_END)){
                  return position;
                }
                // Entity types not listed set order 0, so their group codes are ignored until the
                // next known entity.
                if (polylineTag.equals(DxfEntry.POINT_TYPE)) {
                  currentPoint = new DxfPoint();
                  points.add(currentPoint);
                  order =1;
                }else if (polylineTag.equals(DxfEntry.LINE_TYPE)) {
                  currentLine = new DxfLineEntity();
                  lines.add(currentLine);
                  order =2;
                }else if (polylineTag.equals(DxfEntry.LWPOLYLINE_TYPE)) {
                  currentPolyline = new DxfPolylineEntity();
                  polylineEntities.add(currentPolyline);
                  elevation = 0;
                  order =3;
                }else if (polylineTag.equals(DxfEntry.POLYLINE_TYPE)) {
                  currentPolyline =new DxfPolylineEntity();
                  // A POLYLINE is not added to polylineEntities here. It is added only once its
                  // code 70 flags with bit 8 set arrive.
                  order =4;
                }
                else if (polylineTag.equals(DxfEntry.VERTEX_TYPE)) {
                  // A VERTEX counts only after a registered POLYLINE header (state 5); vertices of
                  // an unregistered polyline are skipped.
                  if (order == 5)
                    order = 6;
                }
                else
                  order = 0;
                break;
              case "8":
                switch (order){
                  case 1: {
                    currentPoint.layer = polylineTag.value;
                    break;
                  }
                  case 2: {
                    currentLine.layer = polylineTag.value;
                    break;
                  }
                  case 3: {
                    currentPolyline.layer = polylineTag.value;
                    break;
                  }
                  case 4:{
                    currentPolyline.layer = polylineTag.value;
                    break;
                  }
                }
              break;
              case "10":
                switch (order) {
                  case 1: {
                    try{
                    currentPoint.x =  Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }

                    break;
                  }
                  case 2: {
                    try{
                    currentLine.start.x = Double.parseDouble(polylineTag.value);
                    // The start and end points copy the layer the line holds when their x values
                    // arrive.
                    currentLine.start.layer = currentLine.layer;
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 3: {
                    // Each code 10 of an LWPOLYLINE starts a new vertex at the current elevation,
                    // and the following code 20 fills its y. For example 10=1, 20=2, 10=3, 20=4
                    // gives vertices (1,2) and (3,4).
                    currentPolyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, elevation, currentPolyline.layer));
                    try{
                    ((DxfPoint) currentPolyline.vertices.get(currentPolyline.vertices.size()-1)).x = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }

                    break;
                  }
                  case 6: {
                    // A POLYLINE vertex is built on its own and added to the polyline only when
                    // its code 70 arrives.
                    currentVertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, currentPolyline.layer);
                    try{
                    currentVertex.x = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "20":
                switch (order) {
                  case 1: {
                    try{
                    currentPoint.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 2: {
                    try{
                    currentLine.start.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 3: {
                    try{
                      ((DxfPoint) currentPolyline.vertices.get(currentPolyline.vertices.size()-1)).y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 6: {
                    try{
                    currentVertex.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "30":
                switch (order) {
                  case 1: {
                    try{
                    currentPoint.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 2: {
                    try{
                    currentLine.start.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 6: {
                    try{
                    currentVertex.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "11":
                switch (order) {
                  case 2: {
                    try{
                    currentLine.end.x = Double.parseDouble(polylineTag.value);
                    currentLine.end.layer = currentLine.layer;
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "21":
                switch (order) {
                  case 2: {
                    try{
                    currentLine.end.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "31":
                switch (order) {
                  case 2: {
                    try{
                    currentLine.end.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "38":
                // The elevation is read only inside an LWPOLYLINE.
                if (order ==3){
                  try{
                  elevation = Double.parseDouble(polylineTag.value);
                  }
                  catch (NumberFormatException e){
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                    return -1;
                  }
                }

                break;
              case "70":
                // Flags with bit 8 set on the POLYLINE header register it, and the text "32" on
                // a vertex adds that vertex. Both return to state 5 for the next vertex.
                if ((order==4)&&(polylineTag.value.matches("[0-9]+"))&&((Integer.parseInt(polylineTag.value)&8)!=0)){
                  // For example flags 9 (8 + 1) register the polyline, while flags 1 leave it and
                  // its vertices out.
                  polylineEntities.add(currentPolyline);
                  order =5;
                }
                else if ((polylineTag.value.equals("32"))&&(order==6)){
                  currentPolyline.getVertices().add(currentVertex);
                  order =5;
                }
                else if (polylineTag.equals(DxfEntry.SECTION_END)){
                  return position;
                }
                  break;
              default:
                if (polylineTag.equals(DxfEntry.SECTION_END)){
                  return position;
                }
                  break;
            }
          }
        }
        public int recordCount;
        public boolean hasHeader2 = false;

        public int layerIndex2 = 0;
        public Bundle importParameters;

        /**
         * Shows the importing caption; the bar's max is lineCount, plus one when hasHeader2 is
         * set.
         */
        @Override
        public void onPreExecute() {

            if ((getView() != null)) {
                setLoadOrSaveProgress(true, 3);
                progressBar = (ProgressBar) getView().findViewById(R.id.route_readings_PBloadorsave);
                if (progressBar != null) {
                    progressBar.setMax(lineCount + (hasHeader2 ? 1 : 0));
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();

        }

        /**
         * Reads LAYER entries until ENDTAB: each LAYER entry opens a new DxfLayerEntry, code 2
         * names it and code 62 gives its colour. Returns the updated count, or -1 if input ends
         * first.
         */
        public final int parseLayers(final BufferedReader rdr, int lineCount, final ArrayList<DxfLayerEntry> layerList) {

            DxfEntry dxfEntryType;
            DxfLayerEntry lastLayer = null;
            while ((dxfEntryType = DxfUtils.readDxfEntry(rdr)) != null) {

                publishProgress(lineCount += dxfEntryType.length);

                // End of table
                if (dxfEntryType.equals(DxfEntry.TABLE_END)) {
                    return lineCount;

                } else {

                    // Initialize for each new layer
                    if (dxfEntryType.equals(DxfEntry.LAYER_TYPE)) {

                        layerList.add(lastLayer = new DxfLayerEntry());

                    } else {

                        switch (dxfEntryType.code) {

                            case "2":       // Layer name
                                lastLayer.name = dxfEntryType.value;
                                break;

                            case "62":      // Layer color index
                                // Colors less than zero mean layer is off
                                try {

                                    // A colour of -7 gives an invisible layer of colour 7; a
                                    // non-numeric value gives an invisible layer of colour 0.
                                    lastLayer.visible = Integer.valueOf(dxfEntryType.value) >= 0;
                                    lastLayer.color = Math.abs(Integer.valueOf(dxfEntryType.value));

                                } catch (NumberFormatException e) {
                                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseTableLayers(): " + e.getMessage());
                                    lastLayer.visible = false;
                                    lastLayer.color = 0;
                                }

                                break;

                        }

                    }

                }
            }

            // Ran out of entries without finding the end of the table
            return -1;

        }

        /**
         * Reads the TABLES section. The entry after each TABLE start decides whether it is the
         * layer table, parsed by parseLayers, or another table, skipped to its ENDTAB. Returns the
         * count at ENDSEC, or -1 if input ends first or a table start has no following entry.
         */
        public final int parseTables(final BufferedReader rdr, int lineCount, final ArrayList<DxfLayerEntry> layerList) {

            DxfEntry dxfEntryType;
            while ((dxfEntryType = DxfUtils.readDxfEntry(rdr)) != null) {

                publishProgress(lineCount += dxfEntryType.length);

                // The only table we care about is LAYERS
                if (dxfEntryType.equals(DxfEntry.TABLE_START)) {

                    dxfEntryType = DxfUtils.readDxfEntry(rdr);
                    if (dxfEntryType != null) {

                        publishProgress(lineCount += dxfEntryType.length);
                        if (dxfEntryType.equals(DxfEntry.LAYER_NAME_TAG)) {

                            // Parse layers
                            if ((lineCount = parseLayers(rdr, lineCount, layerList)) < 0)
                                return -1;

                        } else {

                            // Skip other tables
                            if ((lineCount = skipToEndOfBlock(rdr, lineCount)) < 0)
                                return -1;

                        }

                    } else
                        return -1;

                } else {
                    if (dxfEntryType.equals(DxfEntry.SECTION_END))
                        return lineCount;        // End of tables section
                }
            }

            return -1;

        }

        /**
         * Skips a whole section to its ENDSEC; readDxfFile uses it for sections other than TABLES
         * and ENTITIES.
         */
        public final int skipToEndOfTable(final BufferedReader rdr, int lineCount) {

            DxfEntry dxfEntryType;
            while ((dxfEntryType = DxfUtils.readDxfEntry(rdr)) != null) {

                publishProgress(lineCount += dxfEntryType.length);

                // End tables section
                if (dxfEntryType.equals(DxfEntry.SECTION_END)) {
                    return lineCount;
                }

            }

            // Return error if we ran out of file without finding section end
            return -1;

        }

        /**
         * Skips one table to its ENDTAB.
         */
        public final int skipToEndOfBlock(final BufferedReader rdr, int lineCount) {

            DxfEntry dxfEntry;
            while ((dxfEntry = DxfUtils.readDxfEntry(rdr)) != null) {
                publishProgress(lineCount += dxfEntry.length);
                if (dxfEntry.equals(DxfEntry.TABLE_END)) {
                    return lineCount;
                }
            }

            return -1;

        }
    }
    public long    m_routeId = -1L;
    public boolean m_pendingRequestForData = false;

    /**
     * Lets a background task show or hide the progress strip through runOnUiThread, since
     * setLoadOrSaveProgress touches views; busy and stage are passed through unchanged.
     */
    public class LoadingStateRunnable implements Runnable {
    
        public final boolean busy;
        public final int stage;
        public LoadingStateRunnable(final boolean busy, final int stage) {
    
            this.busy = busy;
            this.stage = stage;
            
        }
    
        @Override public void run() {
    
            setLoadOrSaveProgress(busy, stage);
            
        }
        
    }

/******************************* Task classes ********************************/

    /**AsyncTask to load a list of legs and their readings from a text file. Files are formatted as follows:
     * <ol>
     *  <li>A line starting with "1," adds a new leg, labelled with the values in columns 2 and 3.</li>
     *  <li>A line starting with "2," adds a reading to the last leg: eight numeric values in columns 2 to 9,
     *  followed by a time in milliseconds in column 10.</li>
     * </ol>
     *
     */
    public class LoadListTask extends AsyncTask<Uri, Integer, Integer> {

        public InputStream input;
        public String line;
        public String[] fields;


        public int maxProgress = 0;
        public int progressCount = 0;

        /**
         * Holds what the file describes; onPreExecute gives it a Route built from the fragment's
         * current route.
         */
        public RouteDetails route = new RouteDetails();

        public ProgressBar progressBar;

        @Override
        public void onPreExecute() {

            if ((getView() != null)) {
                setLoadOrSaveProgress(true, 1);
                progressBar = (ProgressBar) getView().findViewById(R.id.route_readings_PBloadorsave);
                if (progressBar != null) {
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }

            // Runs on the UI thread before the work and reads the fragment's route, which must be
            // loaded.
            route.setRoute(new Route(
                    RouteReadingsFragment.this.route.getRoute()));

            super.onPreExecute();

        }

        @Override
        public Integer doInBackground(Uri... uri) {

            try {
                // The first update passes 0 and the file length, and a non-zero second value sets
                // the bar's max. Later updates add each line's length, which leaves out the line
                // breaks.
                publishProgress(0, (int) DocumentFile.fromSingleUri(MyApplication.getAppContext(), uri[0]).length());

                input = MyApplication.getAppContext().getContentResolver().openInputStream(uri[0]);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                while ((line = reader.readLine()) != null) {

                    // Checked before each line; a stop returns -2 and the finally closes the
                    // input.
                    if (RouteReadingsFragment.isImportPending(RouteReadingsFragment.this)) {
                        return -2;
                    }

                    // Split on plain ","; the leg line "1, 12, North side, notes" gives the label
                    // "North side" and the notes "notes" after trimming.
                    fields = line.split(",");

                    // Lines whose first field is neither 1 nor 2 are skipped, and a first field
                    // that is not an integer throws, failing the load with -1. A reading line
                    // takes fields 2 to 9 as doubles in the order FillPointsTask wrote them and
                    // field 10 as the timestamp; field 1, the old id, is dropped for -1. A reading
                    // line before any leg line makes get(-1) throw, so the load fails with -1.
                    if (Integer.valueOf(fields[0]) == 1) {    // New leg

                        route.getLegs().add(
                              new RouteLeg(
                                      new Leg(-1L, fields[2].trim(), fields[3].trim()),
                                      null,
                                            null,
                                      true
                              )
                        );

                        publishProgress(progressCount += line.length(), 0);

                    } else if (Integer.valueOf(fields[0]) == 2) {    // New reading in the last leg

                        ((RouteLeg) route.getLegs().get(route.getLegCount() - 1)).getMeasPoints().add(
                                new Reading(
                                        -1L,
                                        Double.valueOf(fields[2]),
                                        Double.valueOf(fields[3]),
                                        Double.valueOf(fields[4]),
                                        Double.valueOf(fields[5]),
                                        Double.valueOf(fields[6]),
                                        Double.valueOf(fields[7]),
                                        Double.valueOf(fields[8]),
                                        Double.valueOf(fields[9]),
                                        Long.valueOf(fields[10].trim())
                                )
                        );

                        publishProgress(progressCount += line.length(), 0);

                    }

                }

                reader.close();
                input.close();

            } catch (Exception e) {
                Log.e("TAG", "RouteReadingsFragment.doLoadListFromFile_AT.doInBackground(): " + e.getMessage());
                return -1;
            } finally {
                ExportWriter.closeQuietly(input);
            }
            return 0;
        }

        /**
         * Success stores the parsed route through storeLoadedContents, whose answer in
         * onRouteUpdated reports the load; failures and stops are reported here.
         */
        @Override
        public void onPostExecute(Integer result) {

            if (result == 0) {
                storeLoadedContents(route);
            } else {
                onLoadListResult(result);
            }

            super.onPostExecute(result);

        }

        @Override
        public void onProgressUpdate(Integer... progress) {

            if (progressBar != null) {

                // Assume that if progress[1] != 0, this is the max number
                // of records in the file.
                if (progress[1] != 0) {
                    progressBar.setMax(maxProgress = progress[1]);
                }
                progressBar.setProgress(progress[0]);

            }


            super.onProgressUpdate(progress);

        }

    }

    /**AsyncTask to read information from a file to be imported (*.txt, *.csv, *.dxf, *.shp, or a
     * zipped Shapefile).
    */
    public class ImportFileTask extends AsyncTask<Uri, Integer, Integer> {

        public String fileName;

        /**
         * fileType codes passed on: 1 TXT, 2 CSV, 5 DXF, 6 shapefile, 7 a ZIP not yet unpacked.
         */
        public int fileType = 1;
        public String separator = ",";
        public boolean replaceExisting = false;
        public int maxProgress = 0;
        public int progress = 0;

        public SurveyPlan layerList = new SurveyPlan();
        /**
         * Raw result of the check, later passed on as detailCode.
         */
        public int resultCode = -1;
        public TextFileChecker csvReader;
        public DxfFileReader dxfReader;
        public ShapefileGroup shapeReader;

        public Uri sourceUri = null, shxUri = null, dbfUri = null;

        public ProgressBar progressBar;

        @Override
        public void onPreExecute() {

            if ((getView() != null)) {
                // Stage 6 shows the "checking" caption, the default case of setLoadOrSaveProgress.
                getActivity().runOnUiThread(new LoadingStateRunnable(true, 6));
                progressBar = (ProgressBar) getView().findViewById(R.id.route_readings_PBloadorsave);
                if (progressBar != null) {
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();

        }

        /**
         * separatorType is the delimiter index: 1 semicolon, 2 tab, anything else a comma.
         */
        public ImportFileTask(final int separatorType, final String fileName) {

            switch (separatorType) {

                case 1:
                    separator = ";";
                    break;

                case 2:
                    separator = "\t";
                    break;

                default:

                    // Assume data files use a comma (,) to separate fields.
                    separator = ",";
                    break;

            }

            this.fileName = fileName;

        }

        @Override
        public Integer doInBackground(Uri... params) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.doInBackground(" + params[0] + "." + MapUtils.getFileExtension(getContext(), params[0]).toUpperCase() + "):...");

            // Determine type from file extension
            switch (MapUtils.getFileExtension(getContext(), params[0]).toUpperCase()) {

                case "DXF":

                    fileType = 5;

                    sourceUri = params[0];
                    getActivity().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readDxf(sourceUri);

                    break;


                case "ZIP":

                    fileType = 7;

                    // A ZIP is unpacked into MyApplication.zipDir and then checked as a shapefile
                    // set; if unpacking fails the task returns -1 with fileType 7 and no
                    // shapeReader.
                    if (unzipImport(params[0]) == 0) {

                        fileType = 6;
                        getActivity().runOnUiThread(new LoadingStateRunnable(true, 6));
                        resultCode = readShapefile(sourceUri, shxUri, dbfUri);

                    } else {

                        return -1;

                    }

                    break;

                case "CSV":

                    fileType = 2;

                    sourceUri = params[0];
                    getActivity().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readCsv(sourceUri, separator);

                    break;

                case "TXT":

                    fileType = 1;

                    sourceUri = params[0];
                    getActivity().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readCsv(sourceUri, separator);

                    break;

                case "SHP":

                    fileType = 6;

                    sourceUri = params[0];
                    shxUri = params[1];
                    dbfUri = params[2];
                    getActivity().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readShapefile(sourceUri, shxUri, dbfUri);

                    break;

                default:

                    // Other extensions give -1 with fileType -1, which onPostExecute passes over
                    // without reporting.
                    fileType = -1;
                    resultCode = -1;

            }

            return resultCode;
        }

        @Override
        public void onPostExecute(Integer result) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.onPostExecute(result = " + result + ")");

            // Fills the bar as 1 of 1 before hiding the progress strip.
            onProgressUpdate(1, 1);

            getActivity().runOnUiThread(new LoadingStateRunnable(false, 6));

            int resultValue;
            switch (fileType) {

                case 1:

                case 2:

                    // For text files the raw check result is kept as the detail code and the
                    // status becomes 0 or -1; a check result of 3 gives status -1 with detail 3,
                    // whose message comes from TextFileChecker.
                    resultValue = result;
                    result = (resultValue == 0 ? 0 : -1);

                    onGetInfoFromFileFinished(
                            result,
                            resultValue,
                            sourceUri,
                            null,
                            null,
                            fileType,
                            separator,
                            csvReader.isCheckPending(),
                            csvReader.getLineCount(),
                            null,
                            0,
                            csvReader.getFields(),
                            fileName
                    );
                    break;

                case 5:

                    resultValue = result;
                    result = (resultValue == 0 ? 0 : -1);

                    // For DXF the columns slot carries the entity counts: points, lines, polygons
                    // and others.
                    onGetInfoFromFileFinished(
                            result,
                            resultValue,
                            sourceUri,
                            null,
                            null,
                            fileType,
                            separator,
                            replaceExisting,
                            (int) dxfReader.getEntityCount(),
                            new int[]{dxfReader.pointCount, dxfReader.lineCount, dxfReader.polygonCount, dxfReader.otherCount},
                            0,
                            new ArrayList<>(),
                            fileName
                    );
                    break;

                case 6:

                case 7:

                    resultValue = result;
                    // A failed extraction leaves no shapefile to describe, so the import ends
                    // with -1 here.
                    if (shapeReader == null) {
                        onImportResult(-1, true, 0, fileName);
                        break;
                    }

                    // Accept only shape types 1, 11 and 21
                    if ((result == 0) &&
                            (shapeReader.getShapeType() != 1) &&
                            (shapeReader.getShapeType() != 21) &&
                            (shapeReader.getShapeType() != 11)) {

                        Log.w("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.onPostExecute(): Unexpected shapeType " + TextFormat.geometryTypeName(shapeReader.getShapeType()));
                        // A successful check of another shape type becomes detail code 10, so the
                        // status below turns -1 and the message comes from
                        // ShapefileGroup.describeError.
                        resultValue = 10;

                    }
                    result = (resultValue == 0 ? 0 : -1);

                    onGetInfoFromFileFinished(
                            result,
                            resultValue,
                            sourceUri,
                            shxUri,
                            dbfUri,
                            fileType,
                            separator,
                            replaceExisting,
                            shapeReader.getRecordCount(),
                            null,
                            shapeReader.getShapeType(),
                            shapeReader.getRecords(),
                            fileName
                    );
                    break;

                default:    // Bad file type, abort
                    break;
            }

            super.onPostExecute(result);

        }

        @Override
        public void onProgressUpdate(Integer... progress) {

            if (progressBar != null) {

                // Assume that if progress[1] != 0, this is the max number
                // of records in the file.
                if (progress[1] != 0) {
                    progressBar.setMax(maxProgress = progress[1]);
                }
                progressBar.setProgress(progress[0]);

            }

            super.onProgressUpdate(progress);
        }

        /**
         * Creates the directory and any missing parents; a null argument or an existing directory
         * is left as is.
         */
        public final void ensureDirectory(final File directoryToCheck) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.dirChecker(" + directoryToCheck + "):...");

            if ((directoryToCheck != null) && (!directoryToCheck.isDirectory())) {

                // Create any missing directories in the file path
                final boolean created = directoryToCheck.mkdirs();

                Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.dirChecker(" + directoryToCheck + "): created=" + created);

            }

        }

        /**
         * Parses the DXF to count its entities; onPostExecute reads the counts.
         */
        public final int readDxf(final Uri dxfFileUri) {

            // Read DXF file
            dxfReader = new DxfFileReader(dxfFileUri);
            return dxfReader.parse();

        }

        /**
         * Checks the shapefile set; the varargs are the .shp, .shx and .dbf Uris in that order.
         */
        public final int readShapefile(final Uri... shpFileUri) {

            shapeReader = new ShapefileGroup(shpFileUri);
            return shapeReader.check();

        }

        /**
         * Checks the text file with the chosen separator; onPostExecute reads its fields and line
         * count.
         */
        public final int readCsv(final Uri csvFileUri, final String csvSeparator) {

            csvReader = new TextFileChecker(csvFileUri, csvSeparator);
            return csvReader.check();

        }

        /**
         * Unpacks the ZIP into an emptied MyApplication.zipDir in two passes: the first counts
         * file entries to set the progress max, the second writes them out. It then looks for
         * .shp, .shx and .dbf files named after the ZIP, so survey.zip must hold survey.shp,
         * survey.shx and survey.dbf at its top level. Returns 0, or -1 on any exception.
         */
        public final int unzipImport(final Uri zipUri) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(" + zipUri + "):...");

            getActivity().runOnUiThread(new LoadingStateRunnable(true, 5));

            // Make certain we have a vacant directory
            MapUtils.deleteRecursive(new File(MyApplication.zipDir));

            int fileCount = 0;
            ZipEntry zipEntry;
            ZipInputStream zis = null;
            try {

                // Traverse entries to count files, in zIP file.
                InputStream inputStream = getContext().getContentResolver().openInputStream(zipUri);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                zis = new ZipInputStream(bufferedInputStream);
                // Directory entries are not counted, so the max matches the number of files
                // written in the second pass.
                while ((zipEntry = zis.getNextEntry()) != null) {

                    if (!zipEntry.isDirectory()) {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): parsing: " + zipEntry.getName());
                        fileCount++;
                        zis.closeEntry();
                    } else {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): directory found: " + zipEntry.getName());
                    }

                }
                zis.close();

                bufferedInputStream.close();
                // The ZIP is opened a second time because a ZipInputStream reads forward only and
                // cannot start over.
                inputStream.close();

                publishProgress(0, fileCount);

                // Traverse entries in file and collect unzipped files
                inputStream = getContext().getContentResolver().openInputStream(zipUri);
                zis = new ZipInputStream(new BufferedInputStream(inputStream));
                int unzippedCount = 0;
                while ((zipEntry = zis.getNextEntry()) != null) {

                    if (!zipEntry.isDirectory()) {

                        unzippedCount++;

                        Log.i("MobileTopographerGIS", "exploding: " + zipEntry.getName());

                        // Refuse entries that would be written outside the target directory
                        if (!new File(MyApplication.zipDir + File.separator + zipEntry.getName()).getCanonicalPath()
                                .startsWith(new File(MyApplication.zipDir).getCanonicalPath() + File.separator)) {
                            throw new SecurityException("Zip entry outside target directory: " + zipEntry.getName());
                        }

                        // Let's exploit information on where we're working
                        // and make sure necessary directory structure exists.
                        ensureDirectory(new File(MyApplication.zipDir + File.separator + zipEntry.getName()).getParentFile());

                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[1024];

                        final String zipName = zipEntry.getName();
                        // Each entry is copied in chunks of up to 1024 bytes; the finally closes
                        // the output file even when a read fails.
                        FileOutputStream fileOutputStream = new FileOutputStream(
                                MyApplication.zipDir + File.separator + zipName);

                        int bytesRead;
                        try {
                        while ((bytesRead = zis.read(buffer)) != -1) {

                            byteArrayOutputStream.write(buffer, 0, bytesRead);

                            fileOutputStream.write(byteArrayOutputStream.toByteArray());

                            // Don't forget to reset the ByteArrayOutputStream so we can re-use it!
                            byteArrayOutputStream.reset();

                        }

                        } finally {
                            fileOutputStream.close();
                        }

                    } else {

                        Log.i("MobileTopographerGIS", "exploding: " + zipEntry.getName() + " isDirectory");

                        // Create sub-directory structure
                        ensureDirectory(new File(MyApplication.zipDir + File.separator + zipEntry.getName()));

                    }

                    // Progress is then published as files written so far over the total counted in
                    // the first pass.
                    zis.closeEntry();

                    // Publish number of files processed, which is currently only used for progress reporting
                    publishProgress(unzippedCount, fileCount);

                }
                zis.close();

                getActivity().runOnUiThread(new LoadingStateRunnable(false, 5));

                // Point to shapefile found
                final File shpFile = new File(MyApplication.zipDir + File.separator + MapUtils.getFileName(zipUri, false) + ".shp");
                final File shxFile = new File(MyApplication.zipDir + File.separator + MapUtils.getFileName(zipUri, false) + ".shx");
                final File dbfFile = new File(MyApplication.zipDir + File.separator + MapUtils.getFileName(zipUri, false) + ".dbf");

                // Unless all three files exist, the three Uris keep their starting null values.
                if (shpFile.exists() && shxFile.exists() && dbfFile.exists()) {
                    sourceUri = Uri.fromFile(shpFile);
                    shxUri = Uri.fromFile(shxFile);
                    dbfUri = Uri.fromFile(dbfFile);
                }

            } catch (Exception se) {
                // Any failure, including a rejected entry path, closes the ZIP stream, hides the
                // unzipping caption and returns -1.
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): Error unzipping " + zipUri.getLastPathSegment());
                ExportWriter.closeQuietly(zis);
                getActivity().runOnUiThread(new LoadingStateRunnable(false, 5));
                return -1;
            }

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): Successfully unzipped: " + zipUri);

            getActivity().runOnUiThread(new LoadingStateRunnable(false, 5));

            return 0;

        }

    }
}
