/*
 * Runs a file-browser dialog for a FileNamePreference. onBindDialogView copies the preference's
 * path, storage index, filter and sort settings into fields, then builds the storage spinner, the
 * sort controls and the file list. Picking a spinner entry, tapping the sort label or tapping the
 * direction button rebuilds fileItems through loadFiles and refreshes the header through
 * updateHeader. Tapping a readable directory opens it while navigation is allowed; tapping
 * anything else stores its path in the preference and closes the dialog. A positive close stores
 * the current path, and the settings fields are carried in the saved-state bundle when the dialog
 * is recreated.
 */
package com.velrinex.mobiletopographergis.Various;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.FileManager.FileListAdapter;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AnimatedLayoutTransition;
import unnamed.FileEntry;
import unnamed.MapUtils;
import unnamed.StorageItem;
import unnamed.StorageSpinnerAdapter;

public class FileNamePreferenceDialogFragment extends PreferenceDialogFragmentCompat implements FileListAdapter.ItemClickListener {
    /**
     * Dialog content view kept by onBindDialogView; updateHeader does nothing while it is null.
     */
    public View rootView = null;

    /**
     * Spinner entries built by populateStorageRoots; spinner position n shows entry n.
     */
    public StorageItem[] storageRoots;

    /**
     * Entries currently listed. loadFiles rebuilds this list in place, and the adapter is created
     * over this same list.
     */
    public final ArrayList<FileEntry> fileItems = new ArrayList<>();
    /**
     * Directory or file the dialog currently points at. Spinner selections and taps replace it,
     * reloads read it, and a positive close stores it.
     */
    public CharSequence path = "";
    /**
     * The default picks spinner position 6, the second storage path, when the preference supplies
     * no storage index, and position 0 on a device with one storage path.
     */
    public int storageIndex = 6;
    /**
     * With 1, directories go through the file branch of loadFiles; with 2, plain files are left
     * out; any other value lists both normally.
     */
    public int showFilter = 0;
    /**
     * 0 sorts by name, 1 by count (child count for directories, byte length for files), 2 by
     * modification time; tapping the sort label cycles through them.
     */
    public int sortOrder = 0;
    /**
     * 0 is ascending and 1 descending; the direction button toggles between them.
     */
    public int sortAscDesc = 0;
    /**
     * Comma-separated name endings a file must match to be listed, such as ".shp,.dxf"; an empty
     * value lists every file.
     */
    public CharSequence fileType = "";
    public boolean folderSelectable = false;
    /**
     * When false, a tapped directory is stored like a file and closes the dialog instead of being
     * opened.
     */
    public boolean canNavigate = true;

    public RecyclerView recyclerView;
    public FileListAdapter fileAdapter;
    /**
     * Turns from a quarter turn back to rest about the view's centre; it plays on the direction
     * button, and configureAnimation sets its timing.
     */
    public final Animation rotateAnimation = new RotateAnimation(-90.0f, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * When true, the next spinner selection keeps path instead of replacing it with the chosen
     * root; every selection clears the flag again.
     */
    public boolean spinnerSuppressed = false;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        rootView = view;

        // Settings are copied only when the preference is a FileNamePreference; otherwise the
        // field defaults stay.
        final DialogPreference preference = getPreference();
        if (preference instanceof FileNamePreference) {
            final FileNamePreference fnPreference = (FileNamePreference) preference;
            path = fnPreference.filePath;
            storageIndex = fnPreference.storageType;
            showFilter = fnPreference.showMode;
            sortOrder = fnPreference.sortOrder;
            sortAscDesc = fnPreference.sortAscDesc;
            fileType = fnPreference.fileType;
            folderSelectable = fnPreference.folderSelectable;
            canNavigate = fnPreference.canNavigate;
        }

        // loadFiles refreshes the visible list only once setupRecyclerView has created
        // fileAdapter.
        setupLayoutTransitions(view);
        setupStorageSpinner(view);
        setupSortOrderButton(view);
        setupAscDescButton(view);
        setupRecyclerView(view);
        configureAnimation(view);
    }

    @Override
    public void onItemClick(int position) {
        // A position past the list or an unreadable entry only shows the access-denied toast. path
        // is set before branching, so the header shows an opened directory. The leading ".." entry
        // counts as a directory, so tapping it opens the parent.
        if (position < fileItems.size() && fileItems.get(position).getFile().canRead()) {
            path = fileItems.get(position).getFile().toString();
            if (fileItems.get(position).isDirectory() && canNavigate) {
                loadFiles(fileItems.get(position).getFile(), true);
                updateHeader();
            } else {
                ((FileNamePreference) getPreference()).setFilePath(fileItems.get(position).getFile().toString());
                FileNamePreferenceDialogFragment.this.dismiss();
            }
        } else {
            MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
        }
    }

    public final void populateStorageRoots() {
        final boolean sdMounted = isExternalStorageMounted();
        final File[] mediaPaths = ContextCompat.getExternalFilesDirs(getContext(), "");

        // Five fixed roots followed by the storage directories
        storageRoots = new StorageItem[(sdMounted ? mediaPaths.length : 1) + 5];

        int idx = 0;
        // Positions 0 to 4 are the system root, the app folder on shared storage, public
        // Documents, public Downloads and the app-private files directory.
        storageRoots[idx++] = new StorageItem(R.drawable.root, getResources().getText(R.string.root), Environment.getRootDirectory());
        storageRoots[idx++] = new StorageItem(R.drawable.mtgis, getResources().getText(R.string.mtgis),
                new File(Environment.getExternalStorageDirectory().toString() + File.separator + "MobileTopographerGIS"));
        storageRoots[idx++] = new StorageItem(R.drawable.list, getResources().getText(R.string.documents),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
        storageRoots[idx++] = new StorageItem(R.drawable.file, getResources().getText(R.string.download),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        storageRoots[idx++] = new StorageItem(R.drawable.internal, getResources().getText(R.string.internal),
                getContext().getFilesDir());

        // The first storage directory gets the internal-card label and the second the
        // external-card label. Each later one gets the USB label with i − 1 appended, so the third
        // shows suffix 1.
        for (int i = 0; i < mediaPaths.length; i++) {
            if (i != 0) {
                if (i != 1) {
                    storageRoots[idx++] = new StorageItem(R.drawable.usb, getResources().getText(R.string.extstorage)
                            + String.valueOf(i - 1), mediaPaths[i]);
                } else {
                    storageRoots[idx++] = new StorageItem(R.drawable.sdcard,
                            getResources().getText(R.string.extsdcard), mediaPaths[i]);
                }
            } else {
                storageRoots[idx++] = new StorageItem(R.drawable.sdcard,
                        getResources().getText(R.string.intsdcard), mediaPaths[i]);
            }
        }
    }

    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // A read-only mount also counts. Any other state sizes the array for a single storage
        // entry.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;

        return false;
    }

    public final void configureAnimation(View view) {
        // Eases in and out over 250 ms with no delay, so the arrow swings back from a quarter turn
        // each time the direction is toggled.
        rotateAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        rotateAnimation.setStartOffset(0);
        rotateAnimation.setDuration(250);
    }

    public final void setupRecyclerView(View view) {
        if (view != null) {
            recyclerView = view.findViewById(R.id.filemanager_RVfiles);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            // The adapter receives fileItems and this fragment as its click listener, so taps
            // reach onItemClick with positions into that list.
            fileAdapter = new FileListAdapter(getContext(), fileItems, this);
            recyclerView.setAdapter(fileAdapter);
        }
    }

    public final void setupStorageSpinner(View view) {
        // storageRoots must be filled before the spinner adapter is built over it.
        populateStorageRoots();
        if (view != null) {
            final Spinner storageSpinner = view.findViewById(R.id.filemanager_SPstorage);
            final StorageSpinnerAdapter storageAdapter = new StorageSpinnerAdapter(getActivity(), R.layout.fmspinner_row, storageRoots);
            storageSpinner.setAdapter(storageAdapter);
            storageSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // The chosen root replaces path unless the suppress flag is set. In both cases
                    // the listing and the header are rebuilt from path.
                    if (!spinnerSuppressed && storageRoots[position].file != null
                            && !storageRoots[position].file.equals("")) {
                        path = storageRoots[position].file.toString();
                    }
                    spinnerSuppressed = false;
                    loadFiles(new File(path.toString()), true);
                    updateHeader();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Applies the stored storage index as the spinner selection, which the listener above
            // turns into a listing.
            selectStorage(storageSpinner);
        }
    }

    public final void setupLayoutTransitions(View view) {
        if (view != null) {
            ((LinearLayout) view.findViewById(R.id.filemanager_LLroot)).setLayoutTransition(new AnimatedLayoutTransition(false));
            ((RelativeLayout) view.findViewById(R.id.filemanager_RLsortorder)).setLayoutTransition(new AnimatedLayoutTransition(false));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // These keys must match the ones read back in onViewStateRestored.
        outstate.putCharSequence("path", path);
        outstate.putInt("storage", storageIndex);
        outstate.putInt("show", showFilter);
        outstate.putInt("sortOrder", sortOrder);
        outstate.putInt("sortAscDesc", sortAscDesc);
        outstate.putCharSequence("filetype", fileType);
        outstate.putBoolean("folderSelectable", folderSelectable);
        outstate.putBoolean("canNavigate", canNavigate);
    }

    public final void loadFiles(File dirPath, boolean notifyLoad) {
        fileItems.clear();
        // The types are split once per load, and each piece is trimmed before matching, so ".shp,
        // .dxf" still matches ".dxf".
        final String[] types = fileType.toString().split(",");

        try {
            final File[] files = dirPath.listFiles();
            // null means the directory could not be listed. The list stays cleared and the adapter
            // is not told here.
            if (files == null) {
                MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
                return;
            }

            for (File f : files) {
                // A directory's count is its child count, or 0 when it cannot be listed. With
                // showFilter 1 directories skip this branch and take the file branch, so they get
                // the file icon, their length as count, and the type filter.
                if (f.isDirectory() && showFilter != 1) {
                    final File[] dirTemp = f.listFiles();
                    long fileCount;
                    if (dirTemp != null)
                        fileCount = dirTemp.length;
                    else
                        fileCount = 0;

                    fileItems.add(new FileEntry(f.getName(), fileCount, f.lastModified(),
                            f, R.drawable.folder, f.isDirectory()));
                } else if (showFilter != 2) {
                    long fileSize = f.length();

                    if (!fileType.equals("")) {
                        // Each type the name ends with adds one entry, so a name matching two
                        // types is listed twice.
                        for (String type : types) {
                            if (f.getName().endsWith(type.trim())) {
                                fileItems.add(new FileEntry(f.getName(), fileSize, f.lastModified(),
                                        f, R.drawable.file, f.isDirectory()));
                            }
                        }
                    } else {
                        fileItems.add(new FileEntry(f.getName(), fileSize, f.lastModified(),
                                f, R.drawable.file, f.isDirectory()));
                    }
                }
            }

            // Directories always come before files. Within each group the chosen key decides, and
            // equal keys fall back to case-insensitive name order; sortAscDesc 1 reverses both.
            // Example: sorting by count in descending order, files of 10 and 200 bytes list 200
            // first.
            Collections.sort(fileItems, new Comparator<FileEntry>() {
                public int compare(FileEntry o1, FileEntry o2) {
                    if (o1.isDirectory()) {
                        if (!o2.isDirectory())
                            return -1;
                    } else if (o2.isDirectory()) {
                        return 1;
                    }

                    int value = 0;
                    switch (sortOrder) {
                        case 0:
                            break;
                        case 1:
                            value = Long.valueOf(o1.getCount()).compareTo(o2.getCount()) * (sortAscDesc == 0 ? 1 : -1);
                            break;
                        case 2:
                            value = Long.valueOf(o1.getLastModified()).compareTo(o2.getLastModified()) * (sortAscDesc == 0 ? 1 : -1);
                            break;
                    }
                    
                    if (value == 0) {
                        value = o1.getName().compareToIgnoreCase(o2.getName()) * (sortAscDesc == 0 ? 1 : -1);
                    }
                    return value;
                }
            });

            // ".." is added after sorting so it stays first in every order; a filesystem root has
            // no parent and gets no ".." entry.
            if (dirPath.getParent() != null)
                fileItems.add(0, new FileEntry("..", 0, 0, dirPath.getParentFile(),
                        R.drawable.folder, true));
        } catch (Exception ex) {
            // A failure part-way keeps the entries gathered so far, and those are still passed to
            // the adapter below.
            MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
        }

        // Pushes the new list to the adapter and scrolls back to the top; every caller here passes
        // true.
        if (notifyLoad) {
            if (fileAdapter != null) {
                fileAdapter.updateEntries(fileItems);
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            // Stretches the dialog to the full screen width while its height follows the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Maps the stored storage index to the same spinner position; position 5 onwards is one
     * storage path each. Index 8 steps down to position 7 when fewer storage paths exist, and
     * indexes 6 to 8 finally fall back to position 0. Index 2 and unknown values select position 0.
     */
    public final void selectStorage(Spinner spinner) {
        File[] paths = ContextCompat.getExternalFilesDirs(getContext(), "");
        switch (storageIndex) {
            case 0:
                spinner.setSelection(0);
                break;
            case 1:
                spinner.setSelection(1);
                break;
            case 3:
                spinner.setSelection(3);
                break;
            case 4:
                spinner.setSelection(3 + 1);
                break;
            case 5:
                spinner.setSelection(3 + 2);
                break;
            case 6:
                if (paths.length > 1) {
                    spinner.setSelection(3 + 3);
                    break;
                }
                // falls through
            case 7:
                if (paths.length > 2) {
                    spinner.setSelection(3 + 4);
                    break;
                }
                // falls through
            case 8:
                if (paths.length > 3) {
                    spinner.setSelection(3 + 5);
                    break;
                }
                if (paths.length > 2) {
                    spinner.setSelection(3 + 4);
                    break;
                }
                // falls through
            default:
                spinner.setSelection(0);
                break;
        }
    }

    public final void updateHeader() {
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.filemanager_TVpath)).setText(path);
            // A sortOrder outside 0 to 2 leaves the label text as it was.
            switch (sortOrder) {
                case 0:
                    ((TextView) rootView.findViewById(R.id.filemanager_TVsortorder)).setText(R.string.fm_so_name);
                    break;
                case 1:
                    ((TextView) rootView.findViewById(R.id.filemanager_TVsortorder)).setText(R.string.fm_so_contents);
                    break;
                case 2:
                    ((TextView) rootView.findViewById(R.id.filemanager_TVsortorder)).setText(R.string.fm_so_date);
                    break;
            }
            ((FloatingActionButton) rootView.findViewById(R.id.filemanager_FABascdesc)).setImageResource((sortAscDesc == 0 ?
                    R.drawable.arrow_up : R.drawable.arrow_down));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each key falls back to the current field value, so a missing key changes nothing.
        if (savedInstanceState == null)
            return;
        path = savedInstanceState.getCharSequence("path", path);
        storageIndex = savedInstanceState.getInt("storage", storageIndex);
        showFilter = savedInstanceState.getInt("show", showFilter);
        sortOrder = savedInstanceState.getInt("sortOrder", sortOrder);
        sortAscDesc = savedInstanceState.getInt("sortAscDesc", sortAscDesc);
        fileType = savedInstanceState.getCharSequence("filetype", fileType);
        folderSelectable = savedInstanceState.getBoolean("folderSelectable", folderSelectable);
        canNavigate = savedInstanceState.getBoolean("canNavigate", canNavigate);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A positive close stores the current path, which may be an opened directory or a spinner
        // root. Other closes leave the preference untouched here.
        if (positiveResult) {
            ((FileNamePreference) getPreference()).setFilePath(path.toString());
        }
    }

    public final void setupAscDescButton(View view) {
        if (view != null) {
            view.findViewById(R.id.filemanager_FABascdesc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips between 0 and 1, lists the current path again in the new direction,
                    // then spins the button.
                    sortAscDesc = (sortAscDesc == 0 ? 1 : 0);
                    loadFiles(new File(path.toString()), true);
                    updateHeader();
                    view.startAnimation(rotateAnimation);
                }
            });
        }
    }

    public final void setupSortOrderButton(View view) {
        if (view != null) {
            view.findViewById(R.id.filemanager_TVsortorder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cycles through 0, 1 and 2, back to 0, and lists the current path again in
                    // the new order.
                    sortOrder++;
                    if (sortOrder > 2)
                        sortOrder = 0;
                    loadFiles(new File(path.toString()), true);
                    updateHeader();
                }
            });
        }
    }
}
