/*
 * Shows one route's readings and runs the flows to load, save, clear, import, export and add legs,
 * using dialogs, a document chooser and background tasks. Dialog fragments report back through the
 * listener callbacks this class implements. Each callback branches on its tag string, then passes
 * work to the shared MyApplication.topographer data manager, to a task, or to another dialog.
 * Public fields carry state from the moment a dialog is shown to its callback: onLegAdded stores
 * pendingParent so that onResult can attach the collected readings to that leg. onViewCreated
 * builds the views in a fixed order and ends with the first data request, and onSaveInstanceState
 * keeps the id, flags, file name and export uri.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.AddLegFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectRecordFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.DataManager;
import unnamed.MapUtils;
import unnamed.RouteDetails;
import unnamed.Leg;
import unnamed.Reading;
import unnamed.ReadingsAdapter;
import unnamed.Route;
import unnamed.RouteLeg;
import unnamed.RouteLegLink;
import unnamed.ShapefileGroup;
import unnamed.SlideTransition;
import unnamed.TextFileChecker;
import unnamed.TextFormat;
import unnamed.UriResolver;

/**
 * Implements six listener interfaces, so a single instance receives the results of record
 * selection, point entry, leg adding, GNSS collection, export-type choice and import-parameter
 * dialogs.
 */
public class RouteReadingsFragment extends Fragment implements SelectRecordFragment.RecordSelectionListener, GetPointWithAltitudeFragment.PointListener,
        AddLegFragment.LegAddedListener, CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {
    /**
     * The route being shown. updateBottomBarButtons skips its work while this is null, and its
     * size() decides whether save, clear and export are enabled.
     */
    public RouteDetails route;
    /**
     * Set when the user picks an export target in onExport, and saved under the key "uirToExport",
     * spelled as written.
     */
    public Uri exportUri;
    /**
     * Replaced by a fresh load on every onResume. Its lastFolderUri is the starting folder for
     * both document choosers.
     */
    public AppSettings appSettings;
    public ReadingsAdapter readingsAdapter;
    /**
     * Host callback. It may be null, so every use checks it first.
     */
    public ProgressListener listener;
    /**
     * Stays -1 until a route id is assigned, and is saved with the instance state.
     */
    public long routeId = -1L;
    public boolean pendingRequestForData = false;
    /**
     * Computed once, when the fragment is constructed, from one Calendar value. %<t reuses that
     * argument, giving a four-digit year, two-digit month and two-digit day joined by hyphens,
     * followed by "R.pts".
     */
    public String defaultFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "R.pts";
    /**
     * Leg that newly collected readings belong to. onLegAdded sets it before requesting data, and
     * onResult reads it when the readings arrive.
     */
    public Leg pendingParent = null;
    public boolean bottomBarHidden = false;
    /**
     * Set to true when Back is released on the view. Cleared just before each export, import or
     * save task starts.
     */
    public boolean importPending = false;
    /**
     * After addImportedLeg sends a save request, this holds the size of the route it saved; other
     * classes read it through getPendingRequestCode.
     */
    public int pendingRequestCode = 0;
    /**
     * Null until assigned. onExport and openLoadFileChooser call configure on it, so it must be
     * set before either runs.
     */
    public ActivityLauncher fileChooser = null;

    /**
     * Host-side callback. onViewCreated calls onBackRequested, and releasing Back calls
     * onRouteSelected with the id of the current route.
     */
    public interface ProgressListener {
        void onBackRequested();

        void onRouteSelected(long routeId);
    }

    /**
     * Lets the user pick a delimiter before the export runs. OK starts ExportTask with the export
     * type, the chosen delimiter index and the route on the target uri. Cancel reports result -2
     * to the export listener. Back also deletes the file at the target uri, then reports -2.
     */
    public final void showDelimiterDialog(final Uri source, final int fileType, final Route fileSource) {
        // A one-element array, because the anonymous click listener can change its contents but
        // cannot assign a captured local. It starts at 0, the item preselected in the list.
        final int[] index = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());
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
                importPending = false;
                new ExportTask(fileType, index[0], fileSource).execute(source);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyExport(RouteReadingsFragment.this, -2, source);
            }
        });
        AlertDialog dialog = builder.create();
        // Outside taps are blocked, so the dialog can close only through OK, Cancel or Back, and
        // each of those sends a result.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only the key release counts, so one Back press sends a single cancel rather than
                // one on press and another on release.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    //Delete the produced file since we cancelled anyway
                    try {
                        // A NullPointerException while resolving or deleting the uri is logged,
                        // and the cancel is still reported below.
                        UriResolver.resolve(MyApplication.getAppContext(), source).delete();
                    } catch (NullPointerException e) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.showDelimiterDialog.onKey(): Error deleting uri. " + e.getMessage());
                    }
                    notifyExport(RouteReadingsFragment.this, -2, source);
                }
                // Returning false leaves the key to the dialog's default handling, so Back still
                // dismisses it.
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Works like showDelimiterDialog but for import. OK starts ImportFileTask with the chosen
     * delimiter index and the file name. Cancel and Back both report onImportResult(-2, true, 0,
     * fn).
     */
    public final void showImportDialog(final Uri source, String filename) {
        // Copied to a final local so the anonymous listeners can capture it.
        final String fn = filename;
        final int[] index = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());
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
     * Acts only on the collect-readings tag and ignores every other tag. When the code is 0 and
     * the data manager exists, the readings are wrapped in a new RouteLeg and sent to
     * updateLegPoints under pendingParent. Without a data manager it reports -1, and any non-zero
     * code is passed on unchanged to showAddListResult.
     */
    @Override
    public void onResult(int resultCode, ArrayList readings, String tag) {
        if (tag.equals("RouteReadingsFragment.CollectReadings")) {
            if (resultCode == 0) {
                if (MyApplication.topographer != null) {
                    //Add the results to Data Manager
                    RouteLeg rl = new RouteLeg();
                    rl.setReadings(readings);
                    MyApplication.topographer.updateLegPoints(tag, pendingParent, rl);
                } else {
                    showAddListResult(-1);
                }
            } else {
                showAddListResult(resultCode);
            }
        }
    }

    public final void showLoadListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());
        builder.setIcon(R.drawable.load_list_color);
        builder.setTitle(R.string.loadlist);
        builder.setView(R.layout.iam_sure);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLoadList(RouteReadingsFragment.this, true);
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
        // The dialog's views and buttons can be looked up only once it is shown, so the text, the
        // checkbox listener and the first disable of OK are all set up in onShow.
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
                    // The dialog still closes, because false is returned.
                    MapUtils.showToastResource(N0(), R.drawable.load_list, R.string.routereadings_loadinglistcancelled, Toast.LENGTH_LONG);
                    highlightButton(RouteReadingsFragment.this, (ImageButton) getView().findViewById(R.id.routereadings_bb_load), false);
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * loadSave selects the label: 1 loading, 2 saving, 3 importing, 4 exporting, 5 unzipping, and
     * any other value checking. With no view, nothing happens.
     */
    public final void setLoadOrSaveProgress(boolean isVisible, int loadSave) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.route_readings_TVloadorsave)).setText( loadSave == 1 ? R.string.loading :
                    (loadSave == 2 ? R.string.saving :
                            (loadSave == 3 ? R.string.importing : (loadSave == 4 ? R.string.exporting : (loadSave == 5 ? R.string.unzipping : R.string.checking )))) );
            // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
            getView().findViewById(R.id.route_readings_LLloadorsave).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the loaded route to the data manager under its own tag. If there is no data manager,
     * the request is silently skipped.
     */
    public final void storeLoadedContents( RouteDetails routeDetails ) {
        DataManager topographer = MyApplication.topographer;
        if (topographer != null) {
            topographer.requestSaveLegs("RouteReadingsFragment.StoreLoadedContents", routeDetails, true, true, false);
        }
    }

    /**
     * The satellite choice reports -2 to the add-list result, and the keyboard choice opens the
     * dialog for choosing a parent leg. Any other tag does nothing.
     */
    @Override
    public void onAddLegChoice(RouteLegLink rl, String tag) {
        if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaSatellite")) {
            showAddListResult(-2);
        } else if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaKeyboard")) {
            showSelectParentLegDialog();
        }
    }

    /**
     * From API 23, getColor takes a theme argument (here null); older versions use the
     * one-argument form. Passing false removes the tint.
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

    /**
     * A disabled button is drawn at 30% opacity, so it looks inactive as well as rejecting taps.
     */
    public final void setButtonEnabled(ImageButton button, boolean enabled) {
        button.setAlpha(enabled ? 1 : (float)0.3);
        button.setEnabled(enabled);
    }

    /**
     * On success, the new leg is stored as pendingParent before the readings request goes out
     * under the same tag, so onResult can find it. On failure, the result goes to the handler for
     * that input mode: satellite to showAddListResult(-2), keyboard to onAddReadingResult(-2).
     */
    @Override
    public void onLegAdded(int resultCode, Leg leg, RouteLegLink rl, String tag) {
        if (resultCode == 0) {
            this.pendingParent = leg;
            requestReadingsData(tag);
        } else {
            if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaSatellite")) {
                showAddListResult(-2);
            } else if (tag.equals("RouteReadingsFragment.AddLegFragment.ViaKeyboard")) {
                onAddReadingResult(-2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Read new settings:
        AppSettings settingsCompare = new AppSettings(appSettings);
        appSettings = MapUtils.loadSettings(N0());
        if (appSettings.coordinateFormat != settingsCompare.coordinateFormat || appSettings.heightUnit != settingsCompare.heightUnit ||
                appSettings.distanceUnit != settingsCompare.distanceUnit) {
            if (readingsAdapter != null) {
                readingsAdapter.applySettings(appSettings);
            }
        }

        //Handle Hardware BackButton properly
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        //Update toolbar and bottom bar accordingly
        updateBottomBarButtons();
        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones a restore has to read back. pendingParent, importPending and
        // pendingRequestCode are not saved.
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
        // For an unknown exportMode the switch leaves extension null and mimeType null.
        String extension = null;
        // Each mode maps to a suggested name and a MIME type; for example, mode 2 proposes the
        // date, then "R.csv", with text/csv.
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

            // Asks for a new document with request code 6, starting in the last used folder. When
            // a uri is picked, it is stored and the export starts; CSV first goes through the
            // delimiter dialog. A cancel reports -2 with no uri.
            fileChooser.configure(6, Intent.ACTION_CREATE_DOCUMENT, String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "R" + extension, mimeType, Uri.parse(appSettings.lastFolderUri),
                    false, new ActivityLauncher.ResultCallback() {
                        @Override
                        public void onUriSelected(Uri uri, int requestCode) {
                            setExportUri(RouteReadingsFragment.this, uri);
                            accessStartExportTask(RouteReadingsFragment.this, uri, exportMode, null);
                        }

                        @Override
                        public void onCancelled(int requestCode) {
                            notifyExport(RouteReadingsFragment.this, -2, null);
                        }

                        @Override
                        public void onUrisSelected(Uri[] uris, int requestCode) {
                        }
                    });
            fileChooser.launch2();
        } else {
            // A failed or cancelled export-type choice goes straight to the export-list result
            // with no uri.
            onExportListResult(resultCode, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProgressListener progressListener = this.listener;
        // Called on the host every time the view is created, before the key listener and the views
        // are set up.
        if (progressListener != null)
            progressListener.onBackRequested();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Releasing Back marks an import as pending and passes the current route's id to
                // the host.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    importPending = true;
                    if (listener != null)
                        listener.onRouteSelected(getRoute(RouteReadingsFragment.this).getRoute().getId());
                }
                // Only Back is consumed; other keys pass on to the system.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Setup runs in this order and ends with a data request tagged as the initial request.
        setupToolbar();
        setupRecyclerView();
        setRoute(route);
        setupBottomBarButtons();
        setupToolbarMenu();
        setupBottomBarLayout();
        requestReadingsData("RouteReadingsFragment.InitialRequest");
    }

    //Comma separated output asks for a delimiter first
    public final void startExportTask(Uri source, int exportMode, Route routeExport) {
        // Modes other than 2 use delimiter index 0 and start at once, clearing importPending just
        // as the dialog path does.
        if (exportMode == 2) {
            showDelimiterDialog(source, exportMode, routeExport);
        } else {
            importPending = false;
            new ExportTask(exportMode, 0, routeExport).execute(source);
        }
    }

    public final void onGetInfoFromFileFinished( int s, int ss, Uri sourceUri, Uri shxFileUri, Uri dbfFileUri, int fileType, String filename,
                                            boolean hasHeader, int recordCount, int[] columns, int geometryType, ArrayList fields, String tag ) {
        // fields must not be null, because its size goes into this log line.
        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doGetInfoFromFile_ATFinished(" +
                "s=" + s + " " +
                "ss=" + ss + " " +
                "ft=" + fileType + " " +
                "fc=" + fields.size() + " " +
                "rc=" + recordCount + " " +
                "t=" + TextFormat.geometryTypeName(geometryType) + " " +
                "fields=" + "...");

        // s == -1 means failure. A detail code ss > 0 picks a toast by file type: 1, 2 or 5 take
        // the text-file status message, and 6 or 7 take the shapefile error text. For example,
        // s=-1, ss=3, fileType=2 shows TextFileChecker.getStatusMessage(3) and then calls
        // onImportResult(-1, false, recordCount, tag). With ss <= 0 no toast appears and the flag
        // is true.
        if (s == -1) {
            //Error or fail, inform the user
            if (ss > 0) {
                if (fileType == 1 || fileType == 2 || fileType == 5) {
                    MapUtils.showToastText(N0(), R.drawable.ic_import, TextFileChecker.getStatusMessage(ss), Toast.LENGTH_LONG);
                } else if (fileType == 6 || fileType == 7) {
                    MapUtils.showToastText(N0(), R.drawable.ic_import, ShapefileGroup.describeError(ss), Toast.LENGTH_LONG);
                }
            }
            onImportResult(s, ss <= 0, recordCount, tag);
        } else {
            // On success, every detail found in the file is passed to the import-parameters
            // dialog, with request code 0.
            GetImportParametersFragment.newInstance(0, sourceUri, shxFileUri, dbfFileUri, fileType, filename, hasHeader, recordCount, columns, geometryType, fields, tag)
                    .O3(M0(), "GetImportParameters");
        }
    }

    /**
     * On success, adds a leg to route.copy() named "Imported leg", with id -1 and a description
     * holding the current time in the pattern "MMM dd,yyyy HH:mm:ss". The readings go into that
     * new last leg, and the result is sent to be saved. Failure goes to onImportResult(resultCode,
     * true, 0, tag).
     */
    public final void addImportedLeg(int resultCode, int count, ArrayList readings, String tag) {
        if (resultCode == 0) {
            // SimpleDateFormat without a locale follows the device locale, so the month
            // abbreviation changes with the language.
            DateFormat format = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
            RouteDetails details = route.copy();
            Leg l = new Leg(-1L, "Imported leg", "Imported: " + format.format(new Date(System.currentTimeMillis())));
            details.getLegs().add(new RouteLeg(l, new ArrayList(), null, false));
            ((RouteLeg) details.getLegs().get(details.legCount() - 1)).getReadings().addAll(readings);
            DataManager topographer = MyApplication.topographer;
            if (topographer != null) {
                topographer.requestSaveLegs(tag, details, true, true, false);
                // Set only when a save request was sent; with no data manager, the previous value
                // is kept.
                pendingRequestCode = details.size();
            }
        } else {
            onImportResult(resultCode, true, 0, tag);
        }
    }

    /**
     * Shows the progress indicator in mode 2 ("saving") and runs SaveListTask on source.
     */
    public final void readFileInfo(Uri source) {
        importPending = false;
        setLoadOrSaveProgress(true, 2);
        new SaveListTask().execute(source);
    }

    public final void updateBottomBarButtons() {
        // Save, clear and export need at least one item in the route. Each button gets setEnabled
        // and also setButtonEnabled, which dims it as well.
        if (route != null && getView() != null) {
            getView().findViewById(R.id.routereadings_bb_save).setEnabled(route.size() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.routereadings_bb_save), route.size() != 0);
            getView().findViewById(R.id.routereadings_bb_clear).setEnabled(route.size() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.routereadings_bb_clear), route.size() != 0);
            getView().findViewById(R.id.routereadings_bb_export).setEnabled(route.size() != 0);
            setButtonEnabled((ImageButton) getView().findViewById(R.id.routereadings_bb_export), route.size() != 0);
        }
    }

    public final void openLoadFileChooser(final boolean isAllFiles) {
        // Opens an existing document, filtered by the MIME type the platform maps to "pts". When
        // isAllFiles is true, the chosen uri goes into the snapshot request's tag; otherwise
        // LoadListTask reads the file.
        fileChooser.configure(6, Intent.ACTION_OPEN_DOCUMENT, null, MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"), Uri.parse(appSettings.lastFolderUri),
                false, new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int requestCode) {
                        if (isAllFiles) {
                            DataManager topographer = MyApplication.topographer;
                            if (topographer != null)
                                topographer.saveRouteSnapshot("RouteReadingsFragment.LoadList=" + uri.toString(), getRoute(RouteReadingsFragment.this).getRoute());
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
        fileChooser.launch2();
    }

    /**
     * Moves every visible bottom-bar button down by the bar's own height, which puts it just out
     * of view. Buttons that are not visible keep their position. The flag is set even when there
     * is no view.
     */
    public final void hideBottomBar() {
        if (getView() != null) {
            // getHeight() is 0 before layout, which is why setupBottomBarLayout waits for the
            // pre-draw pass before calling this.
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

    public final void setupBottomBarLayout() {
        //Once the bottom bar has been measured, move its buttons below it and show them again
        final ViewTreeObserver vto = getView().findViewById(R.id.routereadings_LL_bottombar).getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the hide-then-show runs only on the first
                // draw and not on every frame.
                if (getView() != null)
                    getView().findViewById(R.id.routereadings_LL_bottombar).getViewTreeObserver().removeOnPreDrawListener(this);
                hideBottomBar();
                showBottomBarButtons();
                // Returning true lets this frame draw.
                return true;
            }
        });
    }

    public final void setupTransitions() {
        // These transition classes exist only from API 21, so older versions keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            p3(new SlideTransition());
            e3(new Fade());
            f3(new Fade());
            r3(new SlideTransition());
        }
    }

    /**
     * The static members below let other classes read and set this fragment's state and call its
     * methods through a fragment reference.
     */
    public static int getPendingRequestCode(RouteReadingsFragment fragment) {
        return fragment.pendingRequestCode;
    }

    public static void notifyImportResult(RouteReadingsFragment fragment, int resultCode, boolean flag, int recordCount, String tag) {
        fragment.onImportResult(resultCode, flag, recordCount, tag);
    }

    public static void notifyClearResult(RouteReadingsFragment fragment, int resultCode) {
        fragment.onClearListResult(resultCode);
    }

    public static boolean isImportPending(RouteReadingsFragment fragment) {
        return fragment.importPending;
    }

    /**
     * Returns the value it stored, so a caller can set the flag and use it in the same expression.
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
        fragment.showDeleteReadingConfirmation(reading, flag);
    }

    public static void notifyLoadListResult(RouteReadingsFragment fragment, int resultCode) {
        fragment.onLoadListResult(resultCode);
    }
}
