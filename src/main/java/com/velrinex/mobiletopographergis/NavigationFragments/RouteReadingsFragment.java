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
import unnamed.FileChooser;
import unnamed.MapUtils;
import unnamed.Leg;
import unnamed.Leg;
import unnamed.Route;
import unnamed.Reading;
import unnamed.PointLink;
import unnamed.ReadingsAdapter;
import unnamed.Route;
import unnamed.RouteLeg;

public class RouteReadingsFragment extends Fragment
        implements SelectRecordFragment.RecordSelectionListener,
        GetPointWithAltitudeFragment.PointListener,
        AddLegFragment.LegAddedListener,
        CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {
    public static final String lineSeparator = System.getProperty("line.separator");
    // App settings
    public AppSettings appSettings;
    // Survey contents
    public Leg route;
    /**
     * -1 stands for no route chosen yet.
     */
    public long routeId = -1L;
    // Readings list
    public RecyclerView readingsRecycler;
    public LinearLayoutManager layoutManager;
    public ReadingsAdapter readingsAdapter;
    public interface ProgressListener{
        void onRouteSelected(long id);
        void onBackRequested();
    }
    public ProgressListener listener;
    // Datasets
    public boolean pendingRequestForData = false;
    /**
     * This is computed once, when the fragment object is created, not when a file is written. It
     * is the current year, month and day joined by '-' with "R.pts" appended, and the month and
     * day are padded to two digits.
     */
    public String defaultFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "R.pts";
    public Leg pendingParent = null;
    public boolean bottomBarHidden = false;
    public boolean importPending = false;
    public int pendingRequestCode = 0;
    // File I/O
    public Uri exportUri;
    public FileChooser fileChooser = null;

    // DATA MANAGER LISTENER - Shared for all call backs
    // --------------------------------------------------------------------------------------------------------------------
    public final DataManager.DataManagerListener dialogCallbacks = new DataManager.DataManagerListener() {
        @Override
        public void onMarkCreated(int clickResult, Reading markPoint, Bounds extents, String mode) {
            if (mode.equals("RouteReadingsFragment.CreateLmeaspoint")) {
                // A clickResult of 0 means success. Only then is the route info saved again under
                // a tag naming the change. A null data manager skips the save without any message.
                if (clickResult==0) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null)
                        dataManager.saveRoute("RouteReadingsFragment.ClearCalculation.After.CreateLmeaspoint",
                                RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getInfo());
                }
                // The create result is handled for every clickResult, including failures, and also
                // when no save took place.
                RouteReadingsFragment.handleCreateMarkResult(RouteReadingsFragment.this, clickResult);
            }
        }

        @Override
        public void onMarkRemoved(int clickResult, Reading markPoint, Bounds extents, String mode) {
            if (mode.equals("RouteReadingsFragment.RemoveLmeaspoint")) {
                if (clickResult==0) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null)
                        dataManager.saveRoute("RouteReadingsFragment.ClearCalculation.After.RemoveLmeaspoint",
                                RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getInfo());
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.lmeaspointdeleted, Toast.LENGTH_LONG);
                } else if (clickResult==-2) {
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.lmeaspointdeletioncancelled, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.lmeaspointdeletionerror, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        public void onRouteCleared(int clickResult, Route route, String mode) {
            // mode carries the request tag and, after '=', an optional Uri
            final String[] modes = mode.split("=");
            switch (modes[0]) {
                case "RouteReadingsFragment.ClearRouteContents":
                    RouteReadingsFragment.handleRequestCodeFor(RouteReadingsFragment.this, clickResult);
                    if (clickResult==0) {
                        RouteReadingsFragment.resetView(RouteReadingsFragment.this);
                        RouteReadingsFragment.setTitleText(RouteReadingsFragment.this, mode);
                    }
                    break;
                case "RouteReadingsFragment.LoadList":
                    if (clickResult==0) {
                        // The pending-import flag is cleared before the load task starts, and only
                        // when the clear succeeded. A failed or cancelled clear goes to
                        // cancelRequestFor instead.
                        RouteReadingsFragment.setImportPending(RouteReadingsFragment.this, false);
                        // Only the text between the first and second '=' is parsed, so a LoadList
                        // tag must carry the Uri after '='. Without one, modes[1] does not exist.
                        new LoadListTask().execute(Uri.parse(modes[1]));
                    } else {
                        RouteReadingsFragment.cancelRequestFor(RouteReadingsFragment.this, clickResult);
                    }
                    break;
            }
        }

        @Override
        public void onRouteStored(int clickResult, Route route, String mode) {
            switch (mode) {
                case "RouteReadingsFragment.ImportReadings":
                    RouteReadingsFragment.completeRequest(RouteReadingsFragment.this, clickResult, true,
                            RouteReadingsFragment.getReadingCount(RouteReadingsFragment.this), mode);
                    break;
                case "RouteReadingsFragment.StoreLoadedContents":
                    RouteReadingsFragment.cancelRequestFor(RouteReadingsFragment.this, clickResult);
                    break;
            }
            // These run for every mode and result, including tags that match neither case and
            // failed stores.
            RouteReadingsFragment.resetView(RouteReadingsFragment.this);
            RouteReadingsFragment.setTitleText(RouteReadingsFragment.this, mode);
        }

        @Override
        public void onRouteEdited(int clickResult, Route route, String mode) {
            if (mode.equals("RouteReadingsFragment.EditRoute")) {
                if (clickResult==0) {
                    RouteReadingsFragment.resetView(RouteReadingsFragment.this);
                    RouteReadingsFragment.setTitleText(RouteReadingsFragment.this, mode);
                }
            }
        }

        @Override
        public void onLegDeleted(int clickResult, Leg leg, String mode){
            if (mode.equals("RouteReadingsFragment.DeleteLeg")) {
                if (clickResult==0 ) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null)
                        dataManager.saveRoute("RouteReadingsFragment.ClearCalculation.After.DeleteLeg",
                                RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getInfo());
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.legdeleted, Toast.LENGTH_LONG);
                } else if (clickResult==-2) {
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.legdeletioncancelled, Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.legdeletionerror, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        public void onLegReadingsStored(int clickResult, Leg leg, String mode) {
            switch (mode) {
                case "RouteReadingsFragment.CollectReadings":
                    if (clickResult==0) {
                        DataManager dataManager = MyApplication.gisEngine;
                        if (dataManager != null)
                            dataManager.saveRoute("RouteReadingsFragment.ClearCalculation.After.CollectReadings",
                                    RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getInfo());
                    }
                    RouteReadingsFragment.handleCollectReadingsResult(RouteReadingsFragment.this, clickResult);
                    break;
                // The LoadList tag also arrives in onRouteCleared, where a successful clear starts
                // LoadListTask. Here it marks the stored readings of that load.
                case "RouteReadingsFragment.LoadList":
                    if (clickResult==0) {
                        DataManager dataManager = MyApplication.gisEngine;
                        if (dataManager != null)
                            dataManager.saveRoute("RouteReadingsFragment.ClearCalculation.After.LoadList",
                                    RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getInfo());
                    }
                    RouteReadingsFragment.cancelRequestFor(RouteReadingsFragment.this, clickResult);
                    break;
            }
        }

        @Override
        public void onLegPointCreated(int clickResult, Leg leg, PointLink featureLink, String mode) {
            if (mode.equals("RouteReadingsFragment.CreateLmeaspoint")) {
                if (clickResult==0) {
                    DataManager dataManager = MyApplication.gisEngine;
                    if (dataManager != null)
                        dataManager.saveRoute("RouteReadingsFragment.ClearCalculation.After.CreateLeg",
                                RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getInfo());
                }
            }
        }

        @Override
        public void onDataChanged() {
        }

        @Override
        public void onProgressChanged(int clickResult) {
        }

        @Override
        public void onRouteChanged(int clickResult, Route route, String mode) {
            if (clickResult==0) {
                RouteReadingsFragment.resetView(RouteReadingsFragment.this);
                RouteReadingsFragment.setTitleText(RouteReadingsFragment.this, mode);
            }
        }

        @Override
        public void onRouteLoaded(Leg route, String mode) {
            // The busy state is cleared first so it ends even when no follow-up dialog opens. The
            // route is stored and the view reset before any dialog is shown for the mode.
            RouteReadingsFragment.setBusy(RouteReadingsFragment.this, false);
            RouteReadingsFragment.setRouteState(RouteReadingsFragment.this, route);
            RouteReadingsFragment.resetView(RouteReadingsFragment.this);
            switch (mode) {
                case "RouteReadingsFragment.AddLegFragment.ViaSatellite":
                    // show Gnss collector
                    CollectGnssReadingsFragment.newInstance(new ArrayList<>(), "RouteReadingsFragment.CollectReadings").O3(M0(), "CollectGnssReadingsFragment");
                    break;
                case "RouteReadingsFragment.ImportReadings":
                    layoutManager.F2(true);
                    break;
                case "RouteReadingsFragment.AddLegFragment.ViaKeyboard":
                    // show getPointEditor
                    GetPointWithAltitudeFragment.newInstance(Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                            false, q1(R.string.enterpoint), "RouteReadingsFragment.GetPointWithAltitude")
                            .O3(M0(), "GetPointWithAltitudeFragment");
                    break;
            }
        }

        @Override
        public void onLegItemsLoaded(ArrayList legs, String mode) {
            switch (mode) {
                case "RouteReadingsFragment.exportSHP":
                    // Export starts only when exactly one leg item arrives. An empty, null or
                    // larger list does nothing and shows no message.
                    if (legs != null && legs.size() == 1)
                        RouteReadingsFragment.startExportTask(RouteReadingsFragment.this,
                                RouteReadingsFragment.getOutputUri(RouteReadingsFragment.this), 6, (Route) legs.get(0));
                    break;
            }
        }
    };

    /**
     * Only routeId is copied from the extras, and extras must not be null. A missing key gives
     * -1L, the same value as the field's no-route default.
     */
    public static RouteReadingsFragment newInstance(Bundle extras) {
        Bundle routeBundle = new Bundle();
        routeBundle.putLong("routeId", extras.getLong("routeId", -1L));
        RouteReadingsFragment fragment = new RouteReadingsFragment();
        fragment.d3(routeBundle);
        return fragment;
    }

    public final void setupToolbar() {
        if (u1()!=null) {
            final Toolbar toolbar = u1().findViewById(R.id.route_readings_TBrouteheader);
            toolbar.x(R.menu.area_readings_menu);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the id of the current route, so route must already be set
                    // when the navigation button is pressed.
                    if (I1() && RouteReadingsFragment.getListener(RouteReadingsFragment.this) != null) {
                        RouteReadingsFragment.getListener(RouteReadingsFragment.this)
                                .onRouteSelected(RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getInfo().getId());
                    }
                }
            });
        }
    }

    /**
     * Unlike the toolbar setup, this does not check u1() for null. The adapter starts with no
     * route and is filled by refreshReadings.
     */
    public final void setupRecyclerView() {
        readingsRecycler = u1().findViewById(R.id.route_readings_RVreadings);
        // With a fixed size, item changes do not make the RecyclerView relayout itself.
        readingsRecycler.setHasFixedSize(true);
        //
        layoutManager = new LinearLayoutManager(N0());
        layoutManager.D2(RecyclerView.VERTICAL);
        readingsRecycler.setLayoutManager(layoutManager);
        //
        readingsAdapter = new ReadingsAdapter(N0(), appSettings, null);
        readingsAdapter.setClickListener(new ReadingsAdapter.ClickListener() {
            @Override
            public void onItemSelected(int groupPosition, int childPosition) {
                // A childPosition of -1 means the leg header itself was tapped. Any other value
                // indexes a mark within that leg.
                if (childPosition == -1) {
                    RouteReadingsFragment.addLegFor(RouteReadingsFragment.this,
                            (RouteLeg) RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getLegs().get(groupPosition),
                            RouteReadingsFragment.getRoute(RouteReadingsFragment.this).isEditable());
                } else {
                    RouteReadingsFragment.applyReadingsFor(RouteReadingsFragment.this,
                            (Reading) ((RouteLeg) RouteReadingsFragment.getRoute(RouteReadingsFragment.this).getLegs().get(groupPosition)).getMarks().get(childPosition),
                            RouteReadingsFragment.getRoute(RouteReadingsFragment.this).isEditable());
                }
            }
            @Override
            public void onLocationSelected(double latitude, double longitude) {
                DriveMeFragment df = new DriveMeFragment();
                df = DriveMeFragment.newInstance(latitude, longitude);
                df.O3(M0(), "DriveMeFragment");
            }
        });
        readingsRecycler.setAdapter(readingsAdapter);
    }

    public final void updateTitle() {
        if (route!=null && u1()!=null) {
            ((Toolbar) u1().findViewById(R.id.route_readings_TBrouteheader)).setTitle(route.getInfo().getName());
        }
    }

    /**
     * A null route is ignored, so the previous route and view stay as they are.
     */
    public final void setRoute(Leg route) {
        if (route!=null) {
            this.route = route;
            refreshReadings();
        }
    }

    /**
     * readingsAdapter must exist, so setupRecyclerView has to run before the first refresh with a
     * route.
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
        // only while u1() is not null.
        if (u1()!=null) {
            ImageButton ibClear = u1().findViewById(R.id.routereadings_bb_clear);
            tintButton(ibClear, false);
            setLoadOrSaveProgress(false, 1);
        }
        // -3 and -1 are errors, -2 is cancelled and 0 is cleared. Any other code shows no toast.
        if (clickResult==-3 || clickResult==-1) {
            MapUtils.showToastResource(N0(), R.drawable.load_list, R.string.errorclearinglmeaspoints, Toast.LENGTH_LONG);
        } else if (clickResult==-2) {
            MapUtils.showToastResource(N0(), R.drawable.point_icon2, R.string.clearlmeaspointscancelled, Toast.LENGTH_LONG);
        } else if (clickResult==0) {
            MapUtils.showToastResource(N0(), R.drawable.point_icon2, R.string.lmeaspointscleared, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onImportParametersResult(int clickResult, Uri xModel, Uri yModel, Uri zModel, int mapping, String mode, boolean createDefinedLegs, int expressionsMask, int[] columnsMask, ArrayList units, Bundle centre, String fileName) {
        // Any non-zero result skips the import task and reports the outcome with a count of 0.
        if (clickResult == 0) {
            new RouteImportTask(mapping, mode, expressionsMask, columnsMask, createDefinedLegs, units, centre, fileName).execute(xModel, yModel, zModel);
        } else {
            onImportResult(clickResult, true, 0, fileName);
        }
    }

    /**
     * route must be set before this is called, because its info and details go into the dialog.
     * The dialog is always tagged ViaSatellite.
     */
    public final void showAddLegDialog() {
        AddLegFragment.newInstance(route.getInfo(), route.getDetails(),
                false,"RouteReadingsFragment.AddLegFragment.ViaSatellite")
                .O3(M0(), "AddLegFragment");
    }
}
