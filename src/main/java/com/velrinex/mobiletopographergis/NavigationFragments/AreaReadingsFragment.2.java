/*
 * Drives the measured-point list screen for a survey area. Its bottom-bar buttons and toolbar menu
 * items start save, load, clear, keyboard entry, satellite reading, import and export actions, and
 * matching callbacks report how each one ended. Each start path tints its button. Each finish
 * callback receives an integer status, clears the tint, hides the progress indicator and shows a
 * toast chosen by that status, where 0 means success and negative values mean error, cancellation
 * or unsupported input. Saving goes through the shared ActivityLauncher, and import hands the
 * chosen URIs to a FileImportTask.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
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
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.MapUtils;
import unnamed.SurveyPlan;
import unnamed.UriResolver;

/**
 * Acts as the listener for the point entry, GNSS reading, export type and import parameter
 * dialogs, so each dialog can report its result straight to this fragment.
 */
public class AreaReadingsFragment extends Fragment implements GetPointWithAltitudeFragment.PointListener,
                                                       CollectGnssReadingsFragment.ReadingsCallback,
                                                       ExportFileTypeFragment.ExportListener,
                                                       GetImportParametersFragment.ImportParametersListener {

    /** Date used for the default file name in the save dialog */
    public String defaultFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "A.pts";

    /**
     * Cleared by animateBottomBarIn once the buttons are sent back to their resting position.
     */
    public boolean bottomBarAnimated = false;

    /**
     * The area whose measured points the list shows; startLoadList and both clear handlers read
     * its point count, so it must be set before they run.
     */
    public SurveyPlan area;

    public RecyclerView recyclerView;

    /** Settings */
    public AppSettings settings;

    /**
     * Starts null and must be assigned before startSaveList, which configures and launches it
     * directly.
     */
    public ActivityLauncher filePicker = null;


    /**
     * Called when an import ends; importedPoints only feeds the success message. With toastMessage
     * false, only the button tint and progress are reset. onImportParametersResult passes true
     * with zero points when the dialog itself did not succeed.
     */
    public final void onImportListFinished(int importStatus, boolean toastMessage, int importedPoints) {
        // The view can be gone if the import ends after the fragment's view was destroyed; the UI
        // reset is then skipped, but the toast step still runs.
        if (getView() != null) {
            ImageButton button = getView().findViewById(R.id.areareadings_bb_import);
            setButtonTint(button, false);
            // Import passes 3 here, while load passes 1 and save passes 2 in their own finish
            // callbacks.
            showLoadOrSaveProgress(false, 3);
        }
        // Status 0 scrolls the list to its end and reports the count, -1 is an error, -2 and -3
        // both count as cancelled, -4 is an unsupported file type and -5 a shapefile error; any
        // other status shows nothing.
        if (toastMessage) {
            switch (importStatus) {
                case 0:
                    scrollToEnd(true);
                    MapUtils.showToastText(N0(), R.drawable.ic_import,
                            getString(R.string.areareadings_listimported, importedPoints), Toast.LENGTH_LONG);
                    break;
                case -1:
                    MapUtils.showToastResource(N0(), R.drawable.ic_import,
                            R.string.areareadings_importinglisterror, Toast.LENGTH_LONG);
                    break;
                case -3:
                case -2:
                    // cancelled
                    MapUtils.showToastResource(N0(), R.drawable.ic_import,
                            R.string.areareadings_importinglistcancelled, Toast.LENGTH_LONG);
                    break;
                case -4:
                    // unsupported file type
                    MapUtils.showToastResource(N0(), R.drawable.ic_import,
                            R.string.areareadings_importinglistunsupportederror, Toast.LENGTH_LONG);
                    break;
                case -5:
                    // shapefile error
                    MapUtils.showToastResource(N0(), R.drawable.ic_import,
                            R.string.areareadings_importinglistshapeerror, Toast.LENGTH_LONG);
                    break;
            }
        }
    }

    /**
     * Tints the load button. When the area has no measured points it opens the file picker
     * straight away; when points already exist, showLoadListDialog runs instead.
     */
    public final void startLoadList() {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_load);
            setButtonTint(imageButton, true);
        }
        if (area.getMeasPointCount() == 0)
            pickListFile(false);
        else
            showLoadListDialog();
    }

    /**
     * Status 0 reports the list as loaded, -1 and -3 share the error message, and -2 is cancelled.
     * Any other value only resets the button and progress, and no flag suppresses the toast as it
     * can for import.
     */
    public final void onLoadListFinished(int loadStatus) {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_load);
            setButtonTint(imageButton, false);
            showLoadOrSaveProgress(false, 1);
        }
        switch (loadStatus) {
            case 0:
                MapUtils.showToastResource(N0(), R.drawable.load_list,
                        R.string.areareadings_listloaded, Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                MapUtils.showToastResource(N0(), R.drawable.load_list,
                        R.string.areareadings_loadinglisterror, Toast.LENGTH_LONG);
                break;
            case -2:
                MapUtils.showToastResource(N0(), R.drawable.load_list,
                        R.string.areareadings_loadinglistcancelled, Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * A status of 0 starts a FileImportTask with the chosen format, title, sort order, column
     * settings, extra bundle and default title. Any other status goes straight to
     * onImportListFinished with toasts enabled and zero points, so a dialog that ended without
     * success gives the same message an import with that status would.
     */
    @Override
    public void onImportParametersResult(int importStatus, Uri uri1, Uri uri2, Uri uri3, int importFormat,
                                         String listTitle, boolean ascending, int columnIndex, int[] columnPositions,
                                         ArrayList columnPositionsChecked, Bundle bundle,
                                         String defaultTitle) {
        if (importStatus == 0) {
            FileImportTask fileImportTask = new FileImportTask(importFormat, listTitle, columnIndex,
                                        columnPositions, ascending, columnPositionsChecked, bundle, defaultTitle);
            // The three URIs keep their order, so the task receives each one by its position in
            // the array.
            Uri[] uriArray = new Uri[]{uri1, uri2, uri3};
            fileImportTask.execute(uriArray);
        } else {
            onImportListFinished(importStatus, true, 0);
        }
    }

    /**
     * Tints the save button and opens the system create-document picker through filePicker. It
     * uses request code 5, defaultFileName and the save directory from settings as the starting
     * location. defaultFileName is built once when the fragment is constructed, as four-digit
     * year, month and day joined by hyphens followed by A.pts, so a fragment kept alive past
     * midnight still offers the earlier day's name.
     */
    public final void startSaveList() {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_save);
            setButtonTint(imageButton, true);
        }

        // getMimeTypeFromExtension returns null when the platform's map has no entry for pts.
        // ACTION_CREATE_DOCUMENT creates the document as soon as the user confirms, which is why
        // onSaveListFinished deletes it again on failure or cancel.
        filePicker.configure(5,
                Intent.ACTION_CREATE_DOCUMENT,
                defaultFileName,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pts"),
                Uri.parse(settings.saveDirectoryUri),
                false,
                new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int resultCode) {
                        onSaveUriSelected(AreaReadingsFragment.this, uri);
                    }
                    @Override
                    public void onUrisSelected(Uri[] uris, int resultCode) {
                        // not implemented
                    }
                    @Override
                    public void onCancelled(int requestCode) {
                        notifySaveListFinished(AreaReadingsFragment.this, -2, null);
                    }
                });
        filePicker.launch();
    }

    /**
     * Status 0 keeps the written document. -1 and -3 delete it and show the error message, and -2
     * deletes it and shows the cancelled message. With a null uri1, as from a cancelled picker, no
     * delete is tried.
     */
    public final void onSaveListFinished(int exportStatus, Uri uri1) {
        if (getView() != null) {
            ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_save);
            setButtonTint(imageButton, false);
            showLoadOrSaveProgress(false, 2);
        }
        switch (exportStatus) {
            case 0:
                MapUtils.showToastResource(N0(), R.drawable.save,
                        R.string.areareadings_listsaved, Toast.LENGTH_LONG);
                break;
            case -1:
            case -3:
                if (uri1 != null) {
                    try {
                        // Removes the document the picker created, so a failed save leaves no file
                        // behind. A NullPointerException here is caught and logged, and the toast
                        // below still shows.
                        UriResolver.fromUri(MyApplication.getAppContext(), uri1).delete();
                    } catch (NullPointerException ne) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.requestSaveListFinished(): Error deleting uri. " + ne.getMessage());
                    }
                }
                MapUtils.showToastResource(N0(), R.drawable.save,
                        R.string.areareadings_savinglisterror, Toast.LENGTH_LONG);
                break;
            // This is the last case, so falling out of the switch needs no break.
            case -2:
                if (uri1 != null) {
                    try {
                        UriResolver.fromUri(MyApplication.getAppContext(), uri1).delete();
                    } catch (NullPointerException ne) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.requestSaveListFinished(): Error deleting uri. " + ne.getMessage());
                    }
                }
                MapUtils.showToastResource(N0(), R.drawable.save,
                        R.string.areareadings_savinglistcancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Slides each visible bottom-bar button back to translationY 0 in a fixed order: save, load,
     * clear, keyboard, satellite, import, export. The first start is delayed 300 ms and each
     * visible button adds 100 ms, so with only save, clear and export visible they start after
     * 300, 400 and 500 ms. Hidden buttons are skipped and add no delay.
     */
    public final void animateBottomBarIn() {
        int animDelay = 300;
        if (getView() != null) {
            int toolBarHeight = getView().findViewById(R.id.areareadings_LL_bottombar).getHeight();

            if (getView().findViewById(R.id.areareadings_bb_save).getVisibility() == View.VISIBLE) {
                // ViewPropertyAnimator starts by itself on the next frame, so no start() call is
                // needed; withLayer draws the button in a hardware layer while it moves.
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
                // The last button does not raise the delay, since nothing follows it.
                getView().findViewById(R.id.areareadings_bb_export).animate().translationY(0).setStartDelay(animDelay).withLayer();
            }
        }
        // This runs even when getView() is null, so the flag is cleared in that case too.
        bottomBarAnimated = false;
    }

    /**
     * Wires click and long-click handlers for all seven bottom-bar buttons. Each long click shows
     * the button's content description as a toast with its icon. The view must exist when this is
     * called, because getView() is dereferenced directly.
     */
    public final void setBottomBarListeners() {

        getView().findViewById(R.id.areareadings_bb_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSaveClick(AreaReadingsFragment.this);
            }
        });

        getView().findViewById(R.id.areareadings_bb_save).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.save, true, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                // Returning true marks the long press as handled, so the regular click does not
                // also fire.
                return true;
            }
        });
        getView().findViewById(R.id.areareadings_bb_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoadClick(AreaReadingsFragment.this);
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
                // The clear action only goes ahead when the area has measured points. Otherwise a
                // toast says there are none and the button is not tinted. Whether the area also
                // has reference points is passed on to requestClearList.
                if (getArea(AreaReadingsFragment.this).getMeasPointCount() != 0) {
                    ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_clear);
                    forwardSetButtonState(AreaReadingsFragment.this, imageButton1, true);
                    requestClearList(AreaReadingsFragment.this, getArea(AreaReadingsFragment.this).hasRefPoints());
                } else
                    MapUtils.showToastResource(N0(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, Toast.LENGTH_LONG);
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
                // Unlike save, load, import and export, which go straight to a handle method,
                // keyboard and satellite set their button state here first.
                ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_keyboard);
                forwardSetButtonState(AreaReadingsFragment.this, imageButton1, true);
                handleKeyboardClick(AreaReadingsFragment.this);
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
                ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_satellite);
                forwardSetButtonState(AreaReadingsFragment.this, imageButton1, true);
                forwardCollectReadings(AreaReadingsFragment.this);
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
                handleImportClick(AreaReadingsFragment.this);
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
                handleExportClick(AreaReadingsFragment.this);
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
     * Gives the header toolbar's menu items the same actions as the bottom-bar buttons. Each
     * handler runs its action only when I1() returns true. Every handler returns true, so the
     * click counts as handled even when nothing runs.
     */
    public final void setMenuListeners() {
        Menu menu = (((Toolbar)getView().findViewById(R.id.area_readings_TBareaheader))).getMenu();

        menu.findItem(R.id.area_readings_action_load).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (I1())
                    handleLoadClick(AreaReadingsFragment.this);
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (I1())
                    handleSaveClick(AreaReadingsFragment.this);
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (I1()) {
                    if (getArea(AreaReadingsFragment.this).getMeasPointCount() != 0) {
                        // The menu path looks up the bottom-bar clear button, so that button shows
                        // the active state whichever control started the clear; keyboard and
                        // satellite below do the same with their buttons.
                        ImageButton imageButton1 = getView().findViewById(R.id.areareadings_bb_clear);
                        forwardSetButtonState(AreaReadingsFragment.this, imageButton1, true);
                        requestClearList(AreaReadingsFragment.this, getArea(AreaReadingsFragment.this).hasRefPoints());
                    } else
                        MapUtils.showToastResource(N0(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, Toast.LENGTH_LONG);
                }
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_keyboard).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (I1()) {
                    ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_keyboard);
                    forwardSetButtonState(AreaReadingsFragment.this, imageButton, true);
                    handleKeyboardClick(AreaReadingsFragment.this);
                }
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_satellite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (I1()) {
                    ImageButton imageButton = getView().findViewById(R.id.areareadings_bb_satellite);
                    forwardSetButtonState(AreaReadingsFragment.this, imageButton, true);
                    forwardCollectReadings(AreaReadingsFragment.this);
                }
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (I1())
                    handleImportClick(AreaReadingsFragment.this);
                return true;
            }
        });
        menu.findItem(R.id.area_readings_action_export).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (I1())
                    handleExportClick(AreaReadingsFragment.this);
                return true;
            }
        });
    }
}
