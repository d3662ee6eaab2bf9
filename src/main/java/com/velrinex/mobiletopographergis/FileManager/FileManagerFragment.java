/*
 * Shows a file-browser dialog: onCreate loads its settings from the arguments or the saved state,
 * onCreateDialog builds the AlertDialog, and onShow wires the storage spinner, sort controls and
 * list once the dialog's views exist. Choosing a storage item, tapping a folder or changing the
 * sort all set path and call readContents, which refills the fragment's entries list and pushes it
 * to FileListAdapter. updateControls then refreshes the path label and the sort controls. The
 * adapter works on the same entries object, not a copy. onSaveInstanceState writes the same keys
 * onCreate reads, so the settings survive recreation.
 */
package com.velrinex.mobiletopographergis.FileManager;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AppSettings;
import unnamed.MapUtils;
import unnamed.FileEntry;
import unnamed.StorageSpinnerAdapter;
import unnamed.StorageItem;

/**
 * The class encapsulates an Android DialogFragment implementation of the File Manager to present
 * the user with a standardized interface for navigating the contents of Android file systems.
 * File entries can be filtered by file type and sorted by name, contents or date. A spinner can
 * be used for quickly moving between standard locations: root, the app's data folder, demo data,
 * documents, downloads, internal storage and the external storage roots.
 */

public class FileManagerFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener,
        FileListAdapter.ItemClickListener
{
    public interface FragmentCallback
    {
    }

    /**
     * Turns the view from -90 to 0 degrees about its own centre; setupRotateAnimation sets its
     * timing, and it plays on the sort-direction button each time the direction is toggled.
     */
    public final Animation rotateAnimation = new RotateAnimation(-90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Built by loadSpinnerItems; the spinner position is used directly as an index into this
     * array.
     */
    public StorageItem[] storageItems;
    public int titleResId = R.string.filemanager;
    public int iconResId = R.drawable.file;
    /**
     * Current directory, or the last readable item tapped; it feeds the path label and every
     * reload after a sort change.
     */
    public CharSequence path = "";
    /**
     * Spinner index that restoreStorageSelection selects when the dialog opens; the default 5 is
     * the app's files directory.
     */
    public int storage = 5;
    /**
     * 0 lists directories and files; 1 sends directories through the file branch of readContents,
     * so they are counted by length and filtered by type; 2 lists directories only.
     */
    public int mode = 0;
    /**
     * 0 sorts by name, 1 by size or child count, 2 by modification date; setupSortOrderButton
     * cycles through these values.
     */
    public int sortOrder = 0;
    /**
     * 0 is ascending, 1 descending; the value reverses both the sort key and the name tie-break.
     */
    public int sortAscDesc = 0;
    /**
     * Comma-separated name suffixes such as "shp, dbf"; each is trimmed and matched with endsWith,
     * and an empty value disables the filter.
     */
    public CharSequence fileType = "";
    public boolean folderSelectable = false;
    /**
     * When false, tapping a folder only records it in path without opening it.
     */
    public boolean canNavigate = true;
    public AlertDialog alertDialog;
    public Spinner storageSpinner;
    public FileListAdapter adapter;
    public RecyclerView recyclerView;
    public String contentDescriptor = "FileManagerFragment";
    /**
     * Refilled in place by readContents and shared with the adapter by reference, so it must never
     * be reassigned.
     */
    public final ArrayList<FileEntry> entries = new ArrayList<>();
    /**
     * While true, the first spinner selection keeps the path given in the arguments instead of
     * replacing it with the chosen storage root.
     */
    public boolean forceInitialPath = true;


    //Empty public constructor, required by Android
    public FileManagerFragment(){}


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        getParentFragment();
    }


    /** Reads the settings from the arguments on first creation, or the saved state otherwise.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The retained instance keeps its fields across configuration changes; onDestroyView pairs
        // with this so the dialog is not dismissed when its view is torn down.
        setRetainInstance(true);

        // Only on first creation are the settings read from the arguments. On recreation, the
        // settings, forceInitialPath and contentDescriptor are restored from the saved bundle.
        if (savedInstanceState == null)
        {
            // On first creation the arguments bundle must be present, since getArguments is
            // dereferenced without a check; each missing key keeps the field's default.
            titleResId = getArguments().getInt("titleId", titleResId);
            iconResId = getArguments().getInt("iconId", iconResId);
            path = getArguments().getCharSequence("path", path);
            storage = getArguments().getInt("storage", storage);
            mode = getArguments().getInt("mode", mode);
            sortOrder = getArguments().getInt("sortOrder", sortOrder);
            sortAscDesc = getArguments().getInt("sortAscDesc", sortAscDesc);
            fileType = getArguments().getCharSequence("filetype", fileType);
            folderSelectable = getArguments().getBoolean("folderSelectable", folderSelectable);
            canNavigate = getArguments().getBoolean("canNavigate", canNavigate);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        }
        else
        {
            titleResId = savedInstanceState.getInt("titleId", titleResId);
            iconResId = savedInstanceState.getInt("iconId", iconResId);
            path = savedInstanceState.getCharSequence("path", path);
            storage = savedInstanceState.getInt("storage", storage);
            mode = savedInstanceState.getInt("mode", mode);
            sortOrder = savedInstanceState.getInt("sortOrder", sortOrder);
            sortAscDesc = savedInstanceState.getInt("sortAscDesc", sortAscDesc);
            fileType = savedInstanceState.getCharSequence("filetype", fileType);
            folderSelectable = savedInstanceState.getBoolean("folderSelectable", folderSelectable);
            canNavigate = savedInstanceState.getBoolean("canNavigate", canNavigate);
            // forceInitialPath is read only from the saved state, so a fresh dialog always starts
            // with it true.
            forceInitialPath = savedInstanceState.getBoolean("forceInitialPath", forceInitialPath);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
    }


    /**
     * Spinner layout: 0 root, 1 app folder, 2 demo data, 3 documents, 4 downloads, 5 app files
     * dir, then one item per root returned by
     * ContextCompat.getExternalFilesDirs. storage holds an index into this array and
     * defaults to 5.
     */
    public final void loadSpinnerItems()
    {
        Log.d("MobileTopographerGIS", "FileManagerFragment.getSpinnerItems():...");

        int hlen; // Array length
        // When storage is not mounted, only one external slot is reserved regardless of how many
        // roots the system reports.
        boolean external = isExternalStorageMounted();

        File[] extStgRoots = ContextCompat.getExternalFilesDirs(getContext(), "");

        AppSettings aps = MapUtils.loadSettings(getContext());

        // Example: mounted with two roots gives hlen 2 + 6 = 8; not mounted gives 1 + 6 = 7.
        if (!external)
            hlen = 1;
        else
            hlen = extStgRoots.length;

        // Six fixed entries come first (indexes 0 to 5), followed by the external roots from index
        // 6.
        hlen += 6;

        storageItems = new StorageItem[hlen];

        storageItems[0] = new StorageItem(R.drawable.root,
                getResources().getText(R.string.root),
                Environment.getRootDirectory());

        try
        {
            Log.d("MobileTopographerGIS", "FileManagerFragment.getSpinnerItems():... Utils.uriToFile =" + MapUtils.uriToFile(Uri.parse(aps.appFolder)));

            // An empty appFolder leaves the item's file null. The item is still created, as in
            // the catch below, so later indexes do not shift.
            File p = aps.appFolder.isEmpty() ? null : MapUtils.uriToFile(Uri.parse(aps.appFolder));

            storageItems[1] = new StorageItem(R.drawable.mtgis,
                    getResources().getText(R.string.mtgis),
                    p);
        }
        catch (NullPointerException e)
        {
            Log.e("MobileTopographerGIS", "FileManagerFragment.getSpinnerItems(): " + e.getMessage());
            storageItems[1] = new StorageItem(R.drawable.mtgis,
                    getResources().getText(R.string.mtgis),
                    null);
        }

        try
        {
            // Demo data sits in a "demo" folder under the app's private files directory.
            storageItems[2] = new StorageItem(R.drawable.survey,
                    getResources().getText(R.string.demodata),
                    new File(getContext().getFilesDir().toString() + File.separator + "demo"));
        }
        catch (NullPointerException e)
        {
            Log.e("MobileTopographerGIS", "FileManagerFragment.getSpinnerItems(): " + e.getMessage());
            storageItems[2] = new StorageItem(R.drawable.survey,
                    getResources().getText(R.string.demodata),
                    null);
        }

        // Documents and Downloads are the shared public directories on primary external storage.
        storageItems[3] = new StorageItem(R.drawable.list,
                getResources().getText(R.string.documents),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));


        storageItems[4] = new StorageItem(R.drawable.file,
                getResources().getText(R.string.download),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));


        storageItems[5] = new StorageItem(R.drawable.internal,
                getResources().getText(R.string.internal),
                getContext().getFilesDir());


        // The min() keeps the loop inside the array when storage is unmounted and only one slot
        // was reserved.
        for (int i = 0; i < Math.min(extStgRoots.length, hlen - 6); i++)
        {
            // Root 0 is labelled as internal SD card and root 1 as external SD card; from the
            // third root the label gets a number, e.g. root 2 becomes the external storage label
            // followed by "1".
            if (i == 0)
                storageItems[i+6] = new StorageItem(R.drawable.sdcard, getResources().getText(R.string.intsdcard), extStgRoots[i]);
            else if (i == 1)
                storageItems[i+6] = new StorageItem(R.drawable.sdcard, getResources().getText(R.string.extsdcard), extStgRoots[i]);
            else
                storageItems[i+6] = new StorageItem(R.drawable.usb, getResources().getText(R.string.extstorage) + String.valueOf(i-1), extStgRoots[i]);
        }
    }


    // Helper method for determining if external storage is mounted.
    public boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        // Read-only media counts as mounted, since the browser only reads.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }


    @Override
    public void onDestroyView()
    {

        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the destruction of the view
        // from sending a dismissal for the dialog.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }


    public final void setupRotateAnimation()
    {
        // Uses an ease-in-out curve over 250 ms with no start delay.
        rotateAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        rotateAnimation.setStartOffset(0);
        rotateAnimation.setDuration(250);
    }


    public final void setupSortDirectionButton()
    {
        if (alertDialog != null)
        {
            FloatingActionButton fab = alertDialog.findViewById(R.id.filemanager_FABascdesc);
            fab.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Flips between 0 and 1, then reloads the current path so the comparator picks
                    // up the new direction.
                    sortAscDesc = sortAscDesc == 0 ? 1 : 0;
                    readContents(new File(path.toString()), true);
                    updateControls();
                    view.startAnimation(rotateAnimation);
                }
            });
        }
    }


    @Override
    public void onItemClick(int itemPosition)
    {
        // Positions past the list, or entries the process cannot read, show an access-denied toast
        // and change nothing.
        if (itemPosition >= entries.size() || !entries.get(itemPosition).getFile().canRead())
        {
            MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);

            return;
        }

        // path is set for files as well as folders, so tapping a file records it as the current
        // selection.
        path = entries.get(itemPosition).getFile().toString(); // This should be in list so we know the user will have read permission.

        // Only directories are opened, and only when navigation is allowed; readContents refills
        // the list and updateControls shows the new path.
        if (entries.get(itemPosition).isDirectory() && canNavigate)
        {
            readContents(entries.get(itemPosition).getFile(), true);
            updateControls();
        }
    }


    public final void setupSortOrderButton()
    {
        if (alertDialog != null)
        {
            TextView tvso = alertDialog.findViewById(R.id.filemanager_TVsortorder);
            tvso.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Cycles 0 → 1 → 2 → 0, i.e. name, contents, date, then back to name.
                    if (++sortOrder > 2)
                        sortOrder = 0;
                    readContents(new File(path.toString()), true);
                    updateControls();
                }
            });
        }
    }


    public final void setupRecyclerView()
    {
        if (alertDialog != null) {
            recyclerView = alertDialog.findViewById(R.id.filemanager_RVfiles);

            LinearLayoutManager llm = new LinearLayoutManager(getContext());

            llm.setOrientation(RecyclerView.VERTICAL);

            recyclerView.setLayoutManager(llm);

            // Passes the fragment's own entries list, so later calls to readContents change what
            // the adapter shows.
            adapter = new FileListAdapter(getContext(), entries, this);

            recyclerView.setAdapter(adapter);
        }
    }


    public final void setupStorageSpinner()
    {
        // The spinner items are built before the null check, so storageItems exists even when
        // there is no dialog.
        loadSpinnerItems();
        if (alertDialog != null)
        {
            storageSpinner = alertDialog.findViewById(R.id.filemanager_SPstorage);

            StorageSpinnerAdapter spinnerAdapter = new StorageSpinnerAdapter(getActivity(), R.layout.fmspinner_row, storageItems);
            storageSpinner.setAdapter(spinnerAdapter);
            storageSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // On the first selection forceInitialPath is true and the path from the
                    // arguments is kept; on later ones the chosen item's file becomes the path
                    // when it is not null.
                    if (!forceInitialPath)
                    {
                        if (storageItems[position].file != null &&
                                !storageItems[position].file.equals(""))
                            path = storageItems[position].file.toString();
                    }

                    // Cleared after every selection and saved in onSaveInstanceState, so a recreated fragment keeps
                    // the cleared state.
                    forceInitialPath = false;
                    // Every selection reloads, including the programmatic one made by
                    // restoreStorageSelection below.
                    readContents(new File(path.toString()), true);
                    updateControls();
                }

                // Called when selection is removed, e.g., when adapter disconnected.
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // Initialize the spinner
            restoreStorageSelection(storageSpinner);
        }
    }


    public final void setupLayoutTransitions()
    {
        // Both containers get their own transition with the same settings: resizes and child
        // show/hide are animated after a 300 ms delay.
        @SuppressLint("CutPasteId") LinearLayout llroot = alertDialog.findViewById(R.id.filemanager_LLroot);
        LayoutTransition lt = new LayoutTransition();

        llroot.setLayoutTransition(lt);
        // CHANGING is off by default in LayoutTransition and has to be enabled for plain size
        // changes to animate.
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.APPEARING);
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);

        lt.setStartDelay(LayoutTransition.CHANGING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.APPEARING, 300);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);

        // Keeps the animation inside this container instead of also animating the layout changes
        // of its ancestors.
        lt.setAnimateParentHierarchy(false);

        RelativeLayout rllayout = alertDialog.findViewById(R.id.filemanager_RLsortorder);
        LayoutTransition rllayoutLT = new LayoutTransition();

        rllayout.setLayoutTransition(rllayoutLT);
        rllayoutLT.enableTransitionType(LayoutTransition.CHANGING);
        rllayoutLT.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        rllayoutLT.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        rllayoutLT.enableTransitionType(LayoutTransition.APPEARING);
        rllayoutLT.enableTransitionType(LayoutTransition.DISAPPEARING);

        rllayoutLT.setStartDelay(LayoutTransition.CHANGING, 300);
        rllayoutLT.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        rllayoutLT.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        rllayoutLT.setStartDelay(LayoutTransition.APPEARING, 300);
        rllayoutLT.setStartDelay(LayoutTransition.DISAPPEARING, 300);

        rllayoutLT.setAnimateParentHierarchy(false);
    }


    public final void readContents(File file, boolean reload)
    {
        Log.d("MobileTopographerGIS", "FileManagerFragment.readContents(" + file.toString() + ", " + reload + "):...");


        // Clearing the shared list first means every exit path, including the warning and
        // exception paths, leaves at most the newly read entries.
        this.entries.clear();
        // Example: "shp, dbf" splits into "shp" and " dbf", which are trimmed before the suffix
        // test.
        String[] fileTypesArray = fileType.toString().split(",");

        long count;

        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();

                if (!(files == null))
                {
                    for (File f : files)
                    {
                        Log.d("MobileTopographerGIS", "FileManagerFragment.readContents(): processing file: " + f.toString() + " " + (f.isDirectory() ? "[D]" : ""));

                        // In mode 1 directories skip this branch and are handled like files below.
                        if (f.isDirectory() && mode != 1)
                        {
                            // determine how many entries in file f
                            File[] f2 = f.listFiles();

                            // The child count is 0 when listFiles returns null, which happens for
                            // unreadable folders or I/O errors.
                            count = f2 == null ? 0 : f2.length;

                            this.entries.add(new FileEntry(f.getName(), count, f.lastModified(), f, R.drawable.folder, f.isDirectory()));
                        }
                        else
                        {
                            // Mode 2 drops everything that reaches the file branch, leaving only
                            // directories.
                            if (mode == 2)
                                continue;
                            count = f.length();

                            // With a filter set, an entry is added when its name ends with a
                            // listed suffix; names matching none are left out.
                            if (!fileType.equals("")) {
                                for (String s : fileTypesArray) {
                                    if (!f.getName().endsWith(s.trim()))
                                        continue;

                                    this.entries.add(new FileEntry(f.getName(), count, f.lastModified(), f, R.drawable.file, f.isDirectory()));

                                }
                            }
                            else
                                this.entries.add(new FileEntry(f.getName(), count, f.lastModified(), f, R.drawable.file, f.isDirectory()));
                        }

                    } // end-for
                }
            }
            else
            {
                // A path that is not a directory shows the warning, refreshes the adapter with the
                // emptied list and returns.
                MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
                if ((reload) && (adapter != null))
                    adapter.updateEntries(this.entries);
                return;
            }
            // Directories always come before files, and within each group the chosen key is
            // applied.
            Collections.sort(this.entries, new Comparator<FileEntry>()
            {
                public int compare(FileEntry a, FileEntry b)
                {
                    // A directory against a file returns -1, a file against a directory returns 1;
                    // two of the same kind fall through to the key comparison.
                    if (a.isDirectory())
                    {
                        if (!b.isDirectory())
                            return -1;
                    }
                    else if (b.isDirectory())
                        return 1;

                    int val;

                    switch (sortOrder)
                    {
                        case 0:
                            val = 0;
                            break;
                        // Example: with sortAscDesc 1, sizes 10 and 20 compare as -1 × -1 = 1, so
                        // the larger file comes first.
                        case 1:
                            val = Long.valueOf(a.getCount()).compareTo(b.getCount()) * (sortAscDesc ==
                                    0 ? 1 : -1);
                            break;
                        case 2:
                            val = Long.valueOf(a.getLastModified()).compareTo(b.getLastModified()) * (sortAscDesc ==
                                    0 ? 1 : -1);
                            break;
                        default:
                            val = 0;
                            break;
                    }

                    // Equal keys, and sortOrder 0, fall back to a case-insensitive name comparison
                    // that is also reversed when descending.
                    if (val == 0)
                        val = a.getName().compareToIgnoreCase(b.getName()) * (sortAscDesc ==
                                0 ? 1 : -1);

                    return val;
                }
            }
            );

            File parent = file.getParentFile();

            Log.d("MobileTopographerGIS", "FileManagerFragment.readContents(): parent=" + (parent != null ? parent.getName() : "null"));

            // The ".." entry is inserted after sorting so it stays at the top; it is left out at
            // the filesystem root or when the parent is unreadable.
            if (!(parent == null) && parent.canRead())
                this.entries.add(0, new FileEntry("..", 0L, 0L, parent, R.drawable.folder, true));
        }
        catch (Exception e)
        {
            // Any exception during listing shows the warning, and the method still goes on to push
            // whatever entries were collected.
            MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
        }

        // Without reload, only entries changes and the adapter is not notified; with it the list
        // is redrawn and scrolled back to the top.
        if ((reload) && (adapter != null))
        {
            adapter.updateEntries(this.entries);

            if (recyclerView != null)
                recyclerView.scrollToPosition(0);
        }
    }


    public final void restoreStorageSelection(Spinner storageSpinner)
    {
        File[] extStgRoots = ContextCompat.getExternalFilesDirs(getContext(), "");

        // Indexes 0 to 5 map straight to spinner positions; 6 and 7 depend on how many external
        // roots are present now.
        switch (storage)
        {
            case 0:
                storageSpinner.setSelection(0);
                break;
            case 1:
                storageSpinner.setSelection(1);
                break;
            case 2:
                storageSpinner.setSelection(2);
                break;
            case 3:
                storageSpinner.setSelection(3);
                break;
            case 4:
                storageSpinner.setSelection(4);
                break;
            case 5:
                storageSpinner.setSelection(5);
                break;
            case 6:
                // Index 6 is kept only when more than one root is reported; otherwise control
                // falls through to the case 7 checks.
                if (extStgRoots.length > 1)
                {
                    storageSpinner.setSelection(6);
                    break;
                }

                // Falls through when the storage root is missing.
            case 7:
                // Index 7 needs more than two roots; with exactly two it drops back to 6, and with
                // fewer it falls through to root.
                if (extStgRoots.length > 2)
                {
                    storageSpinner.setSelection(7);
                    break;
                }

                if (extStgRoots.length > 1)
                {
                    storageSpinner.setSelection(6);
                    break;
                }

                // Falls through when no external storage root is present.
            default:
                // Unknown indexes, and external indexes without enough roots, select the root
                // item.
                storageSpinner.setSelection(0);
        }


    }


    public final void updateControls()
    {
        if (alertDialog != null)
        {
            TextView textView = alertDialog.findViewById(R.id.filemanager_TVpath);

            textView.setText(path);

            // Only 0, 1 and 2 change the label; any other value leaves the previous text in place.
            switch (sortOrder)
            {
                case 0:
                    ((TextView) alertDialog.findViewById(R.id.filemanager_TVsortorder)).setText(R.string.fm_so_name);
                    break;

                case 1:
                    ((TextView) alertDialog.findViewById(R.id.filemanager_TVsortorder)).setText(R.string.fm_so_contents);
                    break;
                case 2:
                    ((TextView) alertDialog.findViewById(R.id.filemanager_TVsortorder)).setText(R.string.fm_so_date);
            }
            FloatingActionButton fab = alertDialog.findViewById(R.id.filemanager_FABascdesc);
            // The arrow points up for ascending (0) and down for descending (1).
            fab.setImageResource(sortAscDesc == 0 ? R.drawable.arrow_up : R.drawable.arrow_down);
        } // end-if
    }


    /** Creates the File Manager AlertDialog that is shown by this fragment.
     *
     * @param savedInstanceState
     * @return the File Manager dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(iconResId);
        builder.setTitle(titleResId);
        // The custom layout is inflated into the dialog when it is created, so its child views are
        // looked up in onShow and not here.
        builder.setView(R.layout.filemanager);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The result is ignored; in the code shown here resolveCallback always returns
                // null.
                resolveCallback();
            }
        });


        alertDialog = builder.create();

        // Taps outside the window do not close the dialog; only Cancel or Back do.
        alertDialog.setCanceledOnTouchOutside(false);

        // The control setup in onShow runs only after the dialog is on screen and its views exist.
        alertDialog.setOnShowListener(this);

        return alertDialog;
    }


    public FileManagerFragment.FragmentCallback resolveCallback()
    {
        // Returns null unconditionally, so the Cancel and Back handlers have no callback to
        // notify.
        return null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Uses the same key names that onCreate reads, so one set of names serves both the settings
        // bundle and the saved state.
        outState.putInt("titleId", titleResId);
        outState.putInt("iconId", iconResId);
        // path is saved as last set, so a recreated dialog reopens the same folder or selection.
        outState.putCharSequence("path", path);
        outState.putInt("storage", storage);
        outState.putInt("mode", mode);
        outState.putInt("sortOrder", sortOrder);
        outState.putInt("sortAscDesc", sortAscDesc);
        outState.putCharSequence("filetype", fileType);
        outState.putBoolean("folderSelectable", folderSelectable);
        outState.putBoolean("canNavigate", canNavigate);
        outState.putBoolean("forceInitialPath", forceInitialPath);
        outState.putString("contentDescriptor", contentDescriptor);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Resize the dialog window.
        Dialog dialog = getDialog();

        // Full width with content height; this runs after the dialog window exists, which the
        // builder alone cannot arrange.
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public void onShow(DialogInterface dialog)
    {
        // Layout transitions are installed first so that the list changes caused by the later
        // setup steps are already animated.
        setupLayoutTransitions();
        setupStorageSpinner();
        setupSortOrderButton();
        setupSortDirectionButton();
        // Created after the spinner; readContents skips the adapter while it is null, but still
        // fills entries, which this adapter then shows.
        setupRecyclerView();
        setupRotateAnimation();

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Acts on the key release only, so one Back press calls resolveCallback once
                // rather than on both down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    resolveCallback();

                // Returning false leaves the key unconsumed, so the dialog's own Back handling
                // still cancels it.
                return false;
            }
        }
        );


    }

}
