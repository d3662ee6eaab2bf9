/*
 * Shows and edits the GNSS readings of one survey area, and lets the user clear, delete, load,
 * save, import and export those readings. Each destructive action goes through a confirmation
 * dialog whose OK button stays disabled until a checkbox is ticked. Confirmed actions either call
 * the shared MyApplication.topographer DataManager with a tag string naming the request, or start
 * a background task on the chosen Uri. R1 registers resultListener with that DataManager and W1
 * removes it, so the two must stay paired. The area id, pending-request flag, filename and
 * bottom-bar state are written to the saved-state bundle by n2 and read back by R1 under the same
 * keys.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.Calendar;
import unnamed.AppSettings;
import unnamed.ActivityLauncher;
import unnamed.DataManager;
import unnamed.ExportWriter;
import unnamed.MapUtils;
import unnamed.ReadingsAdapter;
import unnamed.Reading;
import unnamed.ShapefileGroup;
import unnamed.SurveyPlan;
import unnamed.TextFileChecker;
import unnamed.UriResolver;

/**
 * Receives results from four dialog fragments: a single typed point, a batch of collected
 * readings, the chosen export file type and the import parameters.
 */
public class AreaReadingsFragment extends Fragment
        implements GetPointWithAltitudeFragment.PointListener,
        CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {
    /**
     * The area whose readings are shown; its getArea() value is what every DataManager call here
     * passes as the target feature.
     */
    public SurveyPlan area;
    /**
     * Display settings; m2 reloads them and compares them with the previous copy to decide whether
     * the list must be redrawn.
     */
    public AppSettings settings;
    public RecyclerView recyclerView;
    public ReadingsAdapter adapter;
    /**
     * Set in onAttach only when the host implements AreaReadingsListener and cleared in Z1, so it
     * can be null at any time.
     */
    public AreaReadingsListener listener;
    /**
     * -1 when no id was supplied; restored from the saved bundle or read from L0() under the key
     * "areaId".
     */
    public long areaId = -1L;
    /**
     * Saved and restored across recreation; when it is true on restore, R1 skips setArea.
     */
    public boolean pendingRequestForData = false;
    /**
     * Default file name: the current year, month and day joined by dashes, followed by "A.pts", in
     * the form YYYY-MM-DDA.pts.
     */
    public String filename = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "A.pts";
    public boolean bottomBarHidden = false;
    /**
     * Reset to false just before each export, import or save task starts.
     */
    public boolean cancelRequested = false;
    /**
     * Created in R1; openLoadListPicker configures and launches it, so it must not be used before
     * R1 has run.
     */
    public ActivityLauncher filePicker = null;

    /**
     * Callbacks to the host that contains this fragment.
     */
    public interface AreaReadingsListener {
        /**
         * For the host when the list of readings has changed.
         */
        void onReadingsChanged();

        /**
         * For the host after the area has been saved, with that area's id.
         */
        void onAreaSaved(long areaId);
    }

    /**
     * Asks for confirmation before all readings of the area are cleared; calculated selects which
     * confirmation text is shown.
     */
    public final void showClearMeasPointsDialog(final boolean calculated) {
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());

        builder.setIcon(R.drawable.point_icon_color);
        builder.setTitle(R.string.clearmeaspoints);
        builder.setView(R.layout.iam_sure);
        // OK deletes the area feature through the DataManager and then clears the local contents;
        // if the DataManager is null, nothing happens.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DataManager dataManager = MyApplication.topographer;
                if (dataManager != null) {
                    dataManager.deleteFeature("AreaReadingsFragment.ClearContents",
                            area.getArea());
                    clearAreaContents();
                }
            }
        });
        // Cancel shows a toast and removes the highlight from the clear button so that it looks
        // unselected again.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MapUtils.showToastResource(AreaReadingsFragment.this.N0(), R.drawable.point_icon2,
                        R.string.clearmeaspointscancelled, Toast.LENGTH_LONG);
                AreaReadingsFragment fragment = AreaReadingsFragment.this;
                fragment.setButtonTint(
                        (ImageButton) fragment.u1().findViewById(R.id.areareadings_bb_clear), false);
            }
        });
        final AlertDialog dialog = builder.create();
        // Touching outside is blocked so that the dialog closes only through its buttons or the
        // back key, and those are the only paths that reset the button tint.
        dialog.setCanceledOnTouchOutside(false);
        // The message, checkbox and buttons of the inflated layout exist only once the dialog is
        // shown, so they are configured here and not on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //write confirmation message
                TextView t = (TextView) dialog.findViewById(R.id.iam_sure_textview);
                t.setText(calculated ? R.string.clearmeaspointsconfirmation : R.string.clearmeaspointsconfirmationnocalculation);

                // enable the OK button only while the checkbox is ticked
                CheckBox cb = (CheckBox) dialog.findViewById(R.id.iam_sure_checkbox);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                // The positive button starts disabled; only ticking the checkbox enables it, so OK
                // cannot be pressed by accident.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back sends both a key-down and a key-up event; reacting only to ACTION_UP shows
                // the cancel toast once per press.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    MapUtils.showToastResource(AreaReadingsFragment.this.N0(), R.drawable.point_icon2,
                            R.string.clearmeaspointscancelled, Toast.LENGTH_LONG);
                    AreaReadingsFragment fragment = AreaReadingsFragment.this;
                    fragment.setButtonTint(
                            (ImageButton) fragment.u1().findViewById(R.id.areareadings_bb_clear), false);
                }
                // Returning false keeps the normal back handling, so the dialog is still dismissed
                // after the toast.
                return false; // Pass on to other listeners.
            }

        });

        dialog.show();
    }

    /**
     * Same confirmation pattern as the clear dialog, but for a single reading, meas, which is
     * removed only when the DataManager exists.
     */
    public final void showDeleteMeasPointDialog(final Reading meas, final boolean calculated) {
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());

        builder.setIcon(R.drawable.point_icon_color);
        builder.setTitle(R.string.deletemeaspoint);
        builder.setView(R.layout.iam_sure);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (MyApplication.topographer != null) {
                    removeReading(meas);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MapUtils.showToastResource(AreaReadingsFragment.this.N0(), R.drawable.point_icon2,
                        R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
            }
        });
        final AlertDialog dialog = builder.create();
        // Blocking outside touches makes cancel and back the only ways out without deleting, and
        // both show the cancellation toast.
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
                    MapUtils.showToastResource(AreaReadingsFragment.this.N0(), R.drawable.point_icon2,
                            R.string.measpointdeletioncancelled, Toast.LENGTH_LONG);
                }
                return false; // Pass on to other listeners.
            }

        });

        dialog.show();
    }

    /**
     * The host is kept as listener only if it implements AreaReadingsListener, so a host without
     * it gets no callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AreaReadingsListener)
            listener = (AreaReadingsListener) context;
    }

    /**
     * Lets the user choose a field delimiter before exporting to dFile, then starts ExportTask
     * with the chosen index.
     */
    public final void showExportDelimiterDialog(final Uri dFile, final int exportType) {
        // A one-element array so the anonymous click listener can write the choice; it starts at 0
        // to match the item checked by default.
        final int[] selectedDelimiter = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());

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
                // Cleared before the task starts so that an earlier cancellation does not stop
                // this export.
                cancelRequested = false;
                new ExportTask(exportType, selectedDelimiter[0]).execute(new Uri[]{dFile});
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel reports -2 for this Uri, the same value the back-key path passes.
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
                        // On back, the output file that was already chosen is deleted; a
                        // NullPointerException while resolving or deleting it is logged, and the
                        // finish call below still runs.
                        UriResolver.fromUri(MyApplication.getAppContext(), dFile).delete();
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
     * Import counterpart of the export delimiter dialog: the chosen delimiter index and the tag
     * are handed to ImportTask for sourceUri.
     */
    public final void showImportDelimiterDialog(final Uri sourceUri, final String tag) {
        final int[] selectedDelimiter = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());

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
                new ImportTask(selectedDelimiter[0], tag).execute(new Uri[]{sourceUri});
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel and back both report -2 with true and 0 through onImportListFinished, so
                // both ways out end the import the same way.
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
     * Confirms that loading a list may replace the current readings, then opens the file picker
     * with clearFirst set to true.
     */
    public final void showLoadListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());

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
                // Cancel and back both end the flow with -2 through onLoadListFinished.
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
     * Registers for DataManager results, restores state either from L0() or from the saved bundle,
     * and loads settings. The file picker is created here before any dialog can launch it.
     */
    @Override
    public void R1(Bundle savedInstanceState) {
        super.R1(savedInstanceState);
        o3(true);
        DataManager dataManager = MyApplication.topographer;
        if (dataManager != null)
            dataManager.addListener(resultListener);

        if (savedInstanceState == null) {
            // With no saved state this is a fresh start, so only the area id is read; -1 stands
            // for no id.
            areaId = L0().getLong("areaId", -1L);
        }
        else {
            // Each restored value falls back to the field's current value when its key is missing
            // from the bundle.
            areaId = savedInstanceState.getLong("areaId", areaId);
            pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);
            filename = savedInstanceState.getString("filename", filename);
            bottomBarHidden = savedInstanceState.getBoolean("bottomBarHidden", bottomBarHidden);
            // setArea runs on restore only when no request for data was pending.
            if (!pendingRequestForData)
                setArea(area);
        }

        filePicker = new ActivityLauncher(this);
        setupTransitions();

        //get preferences
        settings = MapUtils.loadSettings(G0());
    }

    //shows or hides the progress indicator together with the status text.
    //showAction: true when showing progress, false when hiding it
    public final void showLoadOrSaveProgress(boolean showAction, int action) {
        if (u1() != null) {
            TextView t = (TextView) u1().findViewById(R.id.area_readings_TVloadorsave);
            //set the status text
            t.setText(action == 1 ? R.string.loading : action == 2 ? R.string.saving : action == 3 ?
                    R.string.importing : action == 4 ? R.string.exporting : action == 5 ? R.string.unzipping : R.string.checking);

            View ll = u1().findViewById(R.id.area_readings_LLloadorsave);
            ll.setVisibility(showAction ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selected buttons are tinted with colorAccent and unselected ones have the filter removed.
     * getColor with a theme argument exists only from API 23 (M), so older versions use the
     * one-argument form.
     */
    public final void setButtonTint(ImageButton button, boolean isSelected) {
        if (isSelected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                button.setColorFilter(j1().getColor(R.color.colorAccent, null));
            }
            else
                button.setColorFilter(j1().getColor(R.color.colorAccent));

        }
        else {
            button.clearColorFilter();
        }
    }

    /**
     * A disabled button is drawn at 30% opacity as well as being disabled, so the user can see it
     * cannot be pressed.
     */
    public final void setButtonEnabled(ImageButton button, boolean isEnabled) {
        button.setAlpha(isEnabled ? 1.0F : 0.3F);
        button.setEnabled(isEnabled);
    }

    @Override
    public void onPointResult(int result, double latitude, double longitude, double altitude, double accuracy, String entryMethod) {
        setButtonTint((ImageButton) u1().findViewById(R.id.areareadings_bb_keyboard), false);
        //was ok pressed and is topographer available?
        if (result == 0) {
            DataManager dataManager = MyApplication.topographer;
            if (dataManager != null)
                dataManager.addMeasPoint("AreaReadingsFragment.CreateMeaspoint", area.getArea(), latitude, longitude, altitude, accuracy,
                        0.0, 0.0, 0.0, 0.0, System.currentTimeMillis());

            else
                MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.areareadings_erroraddingreading, Toast.LENGTH_LONG);
        }
        else
            MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.areareadings_addingreadingcancelled, Toast.LENGTH_LONG);
    }

    /**
     * Removes the resultListener that R1 added, so the DataManager stops calling back into this
     * fragment.
     */
    @Override
    public void W1() {
        super.W1();
        DataManager dataManager = MyApplication.topographer;
        if (dataManager != null)
            dataManager.removeListener(resultListener);
    }

    /**
     * Drops the host reference taken in onAttach.
     */
    @Override
    public void Z1() {
        super.Z1();
        listener = null;
    }

    @Override
    public void onResult(int result, ArrayList meas, String tag) {
        if (tag.equals("AreaReadingsFragment.CollectReadings")) {
            setButtonTint((ImageButton) u1().findViewById(R.id.areareadings_bb_satellite), false);
            // OK button was pressed
            if (result == 0) {
                if (MyApplication.topographer != null) {
                    // The collected readings are wrapped in a new SurveyPlan and added to this
                    // area as one face in a single DataManager call.
                    SurveyPlan collected = new SurveyPlan();
                    collected.setMeasPoints(meas);
                    MyApplication.topographer.addFaceToArea("AreaReadingsFragment.AddMeaspointsList", area.getArea(), collected);
                }
                else
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.areareadings_erroraddingreadinglist, Toast.LENGTH_LONG);
            }
            else
                MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.areareadings_addingreadinglistcancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Only export type 2 asks for a delimiter first; every other type starts ExportTask at once
     * with delimiter index 0.
     */
    public final void doExportList(Uri uri, int exportType) {
        Log.d("MobileTopographerGIS", "AreaReadingsFragment.doExportList(" + ExportWriter.formatName(exportType) + ")");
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
     * A result of -1 ends the import: an error toast is shown only when errorCount is positive,
     * and its text depends on fileType. Any other result reopens the parameter dialog with the
     * same values so the user can correct them.
     */
    public final void onImportChecked(int result, int errorCount, Uri uriMeas, Uri uriFaces, Uri uriSegments, int fileType,
                                      String delimiter, boolean hasHeaderRow, int fieldCount, int[] maxValueLengths,
                                      int defaultSymbol, ArrayList pointExamples, String tag) {
        if (result == -1) {
            if (errorCount > 0) {
                // Types 1, 2 and 5 take their message from TextFileChecker, and types 6 and 7 from
                // ShapefileGroup; any other type with errors gets no toast.
                if (fileType != 1 && fileType != 2 && fileType != 5) {
                    if (fileType == 6 || fileType == 7) {
                        MapUtils.showToastText(N0(), R.drawable.ic_import, ShapefileGroup.errorMessage(errorCount), Toast.LENGTH_LONG);
                    }
                }
                else {
                    MapUtils.showToastText(N0(), R.drawable.ic_import, TextFileChecker.errorMessage(errorCount), Toast.LENGTH_LONG);
                }
            }
            // The second argument is true only when no errors were counted; for example errorCount
            // 3 passes false.
            finishImport(result, errorCount <= 0, fieldCount);
        }
        else {
            // ask again for the import parameters
            GetImportParametersFragment.newInstance(0, uriMeas, uriFaces, uriSegments, fileType, delimiter, hasHeaderRow,
                    fieldCount, maxValueLengths, defaultSymbol, pointExamples, tag)
                    .O3(M0(), "GetImportParameters");
        }
    }

    /**
     * Result 0 wraps the imported readings in a SurveyPlan with no other parts and adds it to the
     * area under the caller's tag. Any other result ends the import at once, passing true and 0.
     */
    public final void addImportedReadings(int result, int count, ArrayList readings, String tag) {
        if (result == 0) {
            SurveyPlan imported = new SurveyPlan(null, readings, null, null, null, -1, -1, -1, false);
            DataManager dataManager = MyApplication.topographer;
            if (dataManager != null) {
                dataManager.addFaceToArea(tag, area.getArea(), imported);
            }
        }
        else {
            finishImport(result, true, 0);
        }
    }

    /**
     * The saving status is shown before SaveTask starts, so the user sees progress while the task
     * runs.
     */
    public final void saveList(Uri uri) {
        cancelRequested = false;
        showLoadOrSaveProgress(true, 2);
        new SaveTask(null).execute(new Uri[]{uri});
    }

    // buttons that need readings are only enabled when the area has some
    public final void updateBottomBar() {
        if (area != null && u1() != null) {
            u1().findViewById(R.id.areareadings_bb_save).setEnabled(area.getReadingCount() != 0);
            setButtonEnabled((ImageButton) u1().findViewById(R.id.areareadings_bb_save), area.getReadingCount() != 0);
            u1().findViewById(R.id.areareadings_bb_clear).setEnabled(area.getReadingCount() != 0);
            setButtonEnabled((ImageButton) u1().findViewById(R.id.areareadings_bb_clear), area.getReadingCount() != 0);
            u1().findViewById(R.id.areareadings_bb_export).setEnabled(area.getReadingCount() != 0);
            setButtonEnabled((ImageButton) u1().findViewById(R.id.areareadings_bb_export), area.getReadingCount() != 0);
        }
    }

    @Override
    public void m2() {
        super.m2();
        // The old settings are copied before reloading so that the comparison below sees the
        // values from before this resume.
        AppSettings oldSettings = new AppSettings(settings);
        AppSettings newSettings = MapUtils.loadSettings(N0());
        settings = newSettings;
        // refresh the list only when a setting it displays has changed
        if (newSettings.coordinateFormat != oldSettings.coordinateFormat
                || newSettings.distanceUnits != oldSettings.distanceUnits
                || newSettings.altitudeUnits != oldSettings.altitudeUnits) {
            ReadingsAdapter readingsAdapter = adapter;
            if (readingsAdapter != null) {
                readingsAdapter.applySettings(newSettings);
            }
        }
        // Makes u1()'s result focusable in touch mode and asks for focus.
        u1().setFocusableInTouchMode(true);
        u1().requestFocus();
        // The bottom bar and title are refreshed because the readings may have changed while the
        // fragment was away.
        updateBottomBar();
        updateTitle();
    }

    /**
     * Opens a document picker for .pts files starting at the import folder from settings. With
     * clearFirst, the chosen file only triggers a delete request whose tag carries the Uri string;
     * without it, LoadTask reads the file directly.
     */
    public final void openLoadListPicker(final boolean clearFirst) {
        filePicker.configure(5, "android.intent.action.OPEN_DOCUMENT", null,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"),
                Uri.parse(settings.importFolderUri), false, new ActivityLauncher.Callback() {
            @Override
            public void onResult(Uri uri, int requestCode) {
                if (clearFirst) {
                    DataManager dataManager = MyApplication.topographer;
                    if (dataManager != null) {
                        dataManager.deleteFeature("AreaReadingsFragment.LoadList=" + uri.toString(),
                                area.getArea());
                    }
                }
                else {
                    new LoadTask(null).execute(new Uri[]{uri});
                }
            }

            @Override
            public void onCancelled(int requestCode) {
                // Closing the picker without a choice ends the load flow with -2.
                onLoadListFinished(-2);
            }

            @Override
            public void onResults(Uri[] uris, int requestCode) {}
        });
        filePicker.launch();
    }

    @Override
    public void n2(Bundle outState) {
        super.n2(outState);
        outState.putLong("areaId", areaId);
        outState.putBoolean("pendingRequestForData", pendingRequestForData);
        outState.putString("filename", filename);
        outState.putBoolean("bottomBarHidden", bottomBarHidden);
    }
}
