/*
 * Shows the readings of one route and drives the bottom-bar actions on them: load, save, import,
 * export, keyboard entry and GNSS reading lists. Each action tints its button, then does its work
 * through the shared MyApplication.topographer DataManager, the ActivityLauncher file chooser or a
 * child dialog fragment. Matching on...Result methods untint the button, stop the progress display
 * and show a toast chosen by the integer result code. onCreate registers dialogCallbacks with the
 * DataManager and creates the file chooser, and onDestroy removes the listener. The route id,
 * pending-data flag, file name, export uri and bottom-bar state survive recreation through the
 * saved instance state.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.AddLegFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectRecordFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.Calendar;
import unnamed.AppSettings;
import unnamed.ActivityLauncher;
import unnamed.DataManager;
import unnamed.Leg;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.RouteDetails;
import unnamed.RouteLeg;
import unnamed.UriResolver;

/**
 * Implements the listener interfaces of the dialogs it opens, so that those dialogs, shown through
 * the child fragment manager, can hand their results straight back to this fragment.
 */
public class RouteReadingsFragment extends Fragment
        implements SelectRecordFragment.RecordSelectionListener, GetPointWithAltitudeFragment.PointListener,
        AddLegFragment.LegAddedListener, CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {

    /**
     * The route being shown. selectLegForKeyboardInput, removeReading and loadReadingsList use it
     * without a null check, so it must be set before any of them runs.
     */
    public RouteDetails route;
    public Uri exportUri;
    public AppSettings appSettings;
    public ProgressListener listener;
    /**
     * -1 means no route. On first creation it comes from the fragment arguments, and after
     * recreation from the saved state.
     */
    public long routeId = -1L;
    /**
     * Set to true by requestReadingsData while leg data is awaited. When it is restored as true,
     * onCreate skips setRoute.
     */
    public boolean pendingRequestForData = false;
    /**
     * Built from the current date as a four-digit year, two-digit month and two-digit day joined
     * by hyphens, followed by "R.pts". It is the suggested name in the save dialog and is restored
     * from saved state under "filename".
     */
    public String defaultFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "R.pts";
    /**
     * Leg that onPointEntered passes to addMeasurement as the parent of a keyboard-entered
     * reading. It stays null until set.
     */
    public Leg pendingParent = null;
    /**
     * Cleared by showBottomBarButtons and restored from saved state so the bar keeps its state
     * across recreation.
     */
    public boolean bottomBarHidden = false;
    public int pendingRequestCode = 0;
    /**
     * Created in onCreate. importReadingsList and saveReadingsList each call configure and then
     * launch on it, so it must not be used before onCreate.
     */
    public ActivityLauncher fileChooser = null;

    /**
     * Implemented by the host activity. onAttach stores it only if the context implements it;
     * otherwise it stays null.
     */
    public interface ProgressListener {
        void onRouteSelected(long routeId);
        void onBackRequested();
    }

    // Result codes: 0 success, -2 cancelled, -1 and -3 errors.
    public final void onReadingsListResult(int result) {
        // Results can arrive after the view is gone, so the button is untinted only while a view
        // exists.
        if (getView() != null) {
            ImageButton readingsListButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_satellite);
            tintButton(readingsListButton, false);
        }
        // Codes not listed fall to default and show nothing.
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
     * Without a DataManager nothing is requested and the pending flag keeps its old value.
     * requestedBy tags the request so the caller's result can be matched.
     */
    public final void requestReadingsData(String requestedBy) {
        DataManager topographer = MyApplication.topographer;
        if (topographer != null) {
            // Set before the request so the flag is already true when the data comes back.
            pendingRequestForData = true;
            topographer.requestSurveyLegs(requestedBy, routeId, true, true, false);
        }
    }

    /**
     * Sends only the leg's id, tagged with this caller's name. It does nothing when no DataManager
     * exists.
     */
    public final void deleteLeg(Leg leg) {
        DataManager topographer = MyApplication.topographer;
        if (topographer != null) {
            topographer.requestLegDelete("RouteReadingsFragment.DeleteLeg", leg.getId());
        }
    }

    /**
     * Queues the removal against the current route's record, so route must be set.
     */
    public final void removeReading(Reading reading) {
        DataManager topographer = MyApplication.topographer;
        if (topographer != null) {
            topographer.queueRemoveLmeaspoint("RouteReadingsFragment.RemoveLmeaspoint", route.getRoute(), reading);
        }
    }

    /**
     * The cast requires the host activity to be MainActivity. The service view is hidden before
     * the export dialog appears.
     */
    public final void showExportDialog() {
        ((MainActivity) getActivity()).getService().hide();
        // The dialog reports the chosen file type back through ExportListener with this tag.
        ExportFileTypeFragment fragment = ExportFileTypeFragment.newInstance(getResources().getString(R.string.exportlist),
                1, "RouteReadingsFragment.ExportReadings");
        fragment.show(getChildFragmentManager(), ExportFileTypeFragment.class.getSimpleName());
    }

    /**
     * On cancel (-2) or error (-1, -3), the document already created at uriToSave is deleted so no
     * partial file is left behind. A NullPointerException during deletion is only logged.
     */
    public final void onExportListResult(int result, Uri uriToSave) {
        if (getView() != null) {
            ImageButton exportButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_export);
            tintButton(exportButton, false);
            // The second argument names the action: in this class 1 is load, 2 is save, 3 is
            // import and 4 is export.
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
                        UriResolver.fromUri(MyApplication.getAppContext(), uriToSave).delete();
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
                        UriResolver.fromUri(MyApplication.getAppContext(), uriToSave).delete();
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
     * Keeps a reference to the host only when it implements ProgressListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        }
    }

    /**
     * Handles the result of a keyboard-entered reading. onPointEntered itself passes -1 when there
     * is no DataManager and -2 when the point dialog did not return 0.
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
        // Names are added in the order of route.getLegs(), so a position picked in the list
        // matches the leg at the same position.
        ArrayList legNames = new ArrayList<>();
        for (RouteLeg leg : route.getLegs()) {
            legNames.add(leg.getName());
        }
        SelectRecordFragment.newInstance(getString(R.string.routereadings_selectlegtoaddpoint), 9, legNames, true,
                "RouteReadingsFragment.SelectParentLeg.ForKeyboardInput").show(getChildFragmentManager(), "SelectRecordFragment");
    }

    /**
     * Picks files to import and sends each kind down its own path. ZIP, DXF and TXT start an
     * ImportFileTask at once. CSV first asks for import parameters. A lone shapefile part reports
     * -5, an unknown extension reports -4, and cancelling reports -2.
     */
    public final void importReadingsList() {
        ((MainActivity) getActivity()).getService().hide();
        if (getView() != null) {
            ImageButton importButton = (ImageButton) getView().findViewById(R.id.routereadings_bb_import);
            tintButton(importButton, true);
        }
        // Request code 6 with ACTION_OPEN_DOCUMENT, starting in appSettings.defaultFolder. The
        // callback handles both a single selected uri and a set of uris.
        fileChooser.configure(6, Intent.ACTION_OPEN_DOCUMENT, null, null, Uri.parse(appSettings.defaultFolder), true,
                new ActivityLauncher.ResultCallback() {
            @Override
            public void onUriSelected(Uri uri, int requestCode) {
                // Upper-casing makes the match case-insensitive: "survey.txt" and "SURVEY.TXT"
                // both give "TXT".
                String extension = MapUtils.getFileExtension(getContext(), uri).toUpperCase();
                switch(extension) {
                    case "ZIP":
                    case "DXF":
                    case "TXT":
                        // The import-pending flag is cleared before the task starts.
                        RouteReadingsFragment.setImportPending(RouteReadingsFragment.this, false);
                        new ImportFileTask(0, "RouteReadingsFragment.ImportReadings").execute(uri);
                        break;
                    case "SHP":
                    case "DBF":
                    case "SHX":
                        // Shapefiles must always be selected together.
                        RouteReadingsFragment.completeRequest(RouteReadingsFragment.this, -5, true, 0,
                                "RouteReadingsFragment.ImportReadings");
                        break;
                    // CSV needs column parameters before it can be read, so the import dialog
                    // takes over and the task starts from its listener.
                    case "CSV":
                        showImportDialog(uri, "RouteReadingsFragment.ImportReadings");
                        break;
                    // Any other extension completes the request with -4, the code onImportResult
                    // maps to the unsupported-file message.
                    default:
                        RouteReadingsFragment.completeRequest(RouteReadingsFragment.this, -4, true, 0,
                                "RouteReadingsFragment.ImportReadings");
                        break;
                }
            }

            @Override
            public void onUrisSelected(Uri[] uris, int requestCode) {
                // Base name of the first file; every selected file must share it. For example,
                // a.shp, a.shx and a.dbf pass, while a.shp, b.shx and a.dbf fail.
                String name0 = MapUtils.getFileName(uris[0], false);
                Uri shpUri = null;
                Uri shxUri = null;
                Uri dbfUri = null;
                boolean validNames = true;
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
                // Exactly three files are needed, one of each extension. A duplicate such as
                // a.shp, a.shp, a.dbf leaves shxUri null and is rejected with -5.
                if (uris.length != 3 || !validNames || shpUri == null || shxUri == null || dbfUri == null) {
                    RouteReadingsFragment.completeRequest(RouteReadingsFragment.this, -5, true, 0,
                            "RouteReadingsFragment.ImportReadings");
                }
                else {
                    // The task always receives the files in the order shp, shx, dbf, whatever
                    // order they were selected in.
                    Uri[] shpUris = new Uri[3];
                    shpUris[0] = shpUri;
                    shpUris[1] = shxUri;
                    shpUris[2] = dbfUri;
                    new ImportFileTask(0, "RouteReadingsFragment.ImportReadings").execute(shpUris);
                }
            }

            @Override
            public void onCancelled(int requestCode) {
                // Closing the chooser without a choice reports -2, shown as a cancelled import.
                RouteReadingsFragment.completeRequest(RouteReadingsFragment.this, -2, true, 0,
                        "RouteReadingsFragment.ImportReadings");
            }
        });
        MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.routereadings_importinglistshapeerror, Toast.LENGTH_LONG);
        fileChooser.launch();
    }

    /**
     * Registers dialogCallbacks with the DataManager; onDestroy removes it again. On a fresh start
     * only routeId is read, from the arguments. On recreation every persisted field is restored,
     * each falling back to its current value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        DataManager topographer = MyApplication.topographer;
        if (topographer != null) {
            topographer.addListener(dialogCallbacks);
        }
        if (savedInstanceState == null) {
            // getArguments() must not be null here, so the fragment has to be created with
            // arguments.
            this.routeId = getArguments().getLong("routeId", -1L);
        }
        else {
            this.routeId = savedInstanceState.getLong("routeId", this.routeId);
            this.pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);
            this.defaultFileName = savedInstanceState.getString("filename", defaultFileName);
            this.exportUri = (Uri) savedInstanceState.getParcelable("uriToExport");
            this.bottomBarHidden = savedInstanceState.getBoolean("bottomBarHidden", bottomBarHidden);
            if (!pendingRequestForData) {
                setRoute(route);
            }
        }
        // Created on every creation, so the chooser exists before any import or save can launch.
        fileChooser = new ActivityLauncher(this);
        setupTransitions();
        // Supplies defaultFolder, the starting folder for the import and save choosers.
        this.appSettings = MapUtils.loadSettings(getActivity());
    }

    /**
     * When showMessage is false, no toast is shown and no data is reloaded; only the button and
     * progress display are reset.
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
                    // After a successful import the legs are requested again so the list shows the
                    // new readings. count fills the placeholder in the message.
                    requestReadingsData(requestedBy);
                    MapUtils.showToastText(getContext(), R.drawable.ic_import,
                            getString(R.string.routereadings_listimported, count), Toast.LENGTH_LONG);
                    break;
                case -1:
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.routereadings_importinglisterror,
                            Toast.LENGTH_LONG);
                    break;
                case -2:
                // In this handler -3 counts as a cancellation, whereas the other result handlers
                // treat -3 as an error.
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
     * A route with no readings goes straight to the file chooser. Otherwise showLoadListDialog
     * runs first.
     */
    public final void loadReadingsList() {
        if (getView() != null) {
            tintButton((ImageButton) getView().findViewById(R.id.routereadings_bb_load), true);
        }
        if (route.getReadingCount() == 0) {
            openLoadFileChooser(false);
        }
        else {
            showLoadListDialog();
        }
    }

    /**
     * Same pattern as the other handlers, using progress slot 1 and the load-list icon.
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
     * Result 0 means a point was entered. It is stored under pendingParent with the current time
     * as its timestamp. Any other result reports -2 to onAddReadingResult.
     */
    @Override
    public void onPointEntered(int result, double latitude, double longitude, double altitude, double accuracy, String name) {
        if (result == 0) {
            DataManager topographer = MyApplication.topographer;
            if (topographer != null) {
                topographer.addMeasurement("RouteReadingsFragment.CreateLmeaspoint", pendingParent, latitude, longitude,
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
     * Asks for a new document with ACTION_CREATE_DOCUMENT, suggesting defaultFileName and the MIME
     * type that MimeTypeMap knows for "pts", which is null if it knows none. The chosen uri goes
     * to handleUri. Cancelling calls finishExport with -2 and no uri, so there is no file to
     * delete.
     */
    public final void saveReadingsList() {
        if (getView() != null) {
            tintButton((ImageButton) getView().findViewById(R.id.routereadings_bb_save), true);
        }
        fileChooser.configure(6, Intent.ACTION_CREATE_DOCUMENT, defaultFileName,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"), Uri.parse(appSettings.defaultFolder),
                false, new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int requestCode) {
                        RouteReadingsFragment.handleUri(RouteReadingsFragment.this, uri);
                    }
                    @Override
                    public void onCancelled(int requestCode) {
                        RouteReadingsFragment.finishExport(RouteReadingsFragment.this, -2, null);
                    }
                    @Override
                    public void onUrisSelected(Uri[] uris, int requestCode) {
                    }
        });
        fileChooser.launch();
    }

    /**
     * Mirrors onExportListResult but with save progress slot 2. On cancel or error the created
     * document is deleted, and a NullPointerException is only logged.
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
                        UriResolver.fromUri(MyApplication.getAppContext(), uriToSave).delete();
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
                        UriResolver.fromUri(MyApplication.getAppContext(), uriToSave).delete();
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
     * Pairs with addListener in onCreate so the DataManager no longer calls back into a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager topographer = MyApplication.topographer;
        if (topographer != null) {
            topographer.removeListener(dialogCallbacks);
        }
    }

    // Slides the visible bottom bar buttons back in, one after another.
    public final void showBottomBarButtons() {
        // Buttons animate back to translationY 0 one after another. The first visible button
        // starts after 300 ms, and each visible button adds 100 ms for the next one. With all
        // seven visible, the delays are 300, 400, 500, 600, 700, 800 and 900 ms. Hidden buttons
        // are skipped without leaving a gap in the timing.
        if (getView() != null) {
            View buttonBar = getView().findViewById(R.id.routereadings_LL_bottombar);
            int height = buttonBar.getHeight();
            long shortDelay = 100;
            long delay = shortDelay * 3;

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
        // Cleared even when there is no view, so the flag reads as shown before the view exists.
        this.bottomBarHidden = false;
    }

}
