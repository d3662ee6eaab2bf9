package com.velrinex.mobiletopographergis.CustomViews;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.FileManager.FileListAdapter;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.FileComparator;
import unnamed.FileEntry;
import unnamed.MapUtils;
import unnamed.SortAscDescClickListener;
import unnamed.SortOrderClickListener;
import unnamed.StorageItem;
import unnamed.StorageSelectedListener;
import unnamed.StorageSpinnerAdapter;

/**
 * A Custom View that represents a storage object
 * <p>
 * Attributes:
 * <p>
 *     storage: 0: root storage (full filesystem view), 1: Application's folder, 2: Documents,
 *              3: Downloads, 4: Application's internal files directory,
 *              5: Internal/Emulated SD, 6: External SD #1, 7: External SD #2
 *
 *     show: 0: Folders and Files, 1: Folders only, 2: Files only
 *     sortOrder: 0: Name, 1: Content, 2: Date
 *     sortAscDesc: 0: Ascending: 1: Descending
 *     filetype: comma-separated list of extensions; all files are shown if empty
 *     path: The initial path.
 *     subpath: subpath under the selected storage segment; clears path when set
 *     folderSelectable: if true, folders are selectable in the view
 *     canNavigate: if true, the user will be able to navigate the file system, though they still cannot view folders without access permissions.
 * </p>
 */
public class FileManagerView extends LinearLayout implements FileListAdapter.ItemClickListener {

    public CharSequence path = "";
    public CharSequence subpath = "";
    public int storage = 1;
    public int show = 0;
    public int sortOrder = 0;
    public int sortAscDesc = 0;
    public CharSequence filetype = "";
    public boolean folderSelectable = false;
    public boolean canNavigate = true;
    public ArrayList<FileEntry> entries = new ArrayList<>();
    public RecyclerView recyclerView;
    public FileListAdapter adapter;
    public StorageItem[] storageRoots;
    /**
     * A listener used to dispatch selected file events to listeners.
     */
    public  interface FileSelectListener {
        void onFileSelected(CharSequence path);
    }
    public FileSelectListener listener;
    public boolean hasPath = true;
    /**
     * Rotates from -90 to 0 degrees around the view's centre. The timing is set in
     * configureAnimation.
     */
    public Animation rotateAnimation = new RotateAnimation(-90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    public FileManagerView(Context context) {
        super(context);
        init(context, null);
    }

    public FileManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

   @SuppressWarnings("unused")
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FileManagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FileManagerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Only this view's own state is restored. The inflated children are skipped, so their fixed
     * IDs cannot clash when several of these views share one hierarchy.
     */
    @Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    /**
     * Only this view's own state is saved, through onSaveInstanceState. The children's state is
     * never written under their IDs.
     */
    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    /**
     * Get the currently selected filetype.
     * @return Returns a comma separated list of extensions shown in the View.
     * Empty if no filetypes are selected (all extensions)
     */
    public CharSequence getFiletype() {
        return filetype;
    }

    /**
     * Get the currently selected filematching criteria.
     * @return int: 0: Folders and Files, 1: Folders only, 2: Files only
     */
    @SuppressWarnings("unused")
    public int getShow() {
        return show;
    }

    /**
     * Find whether the sort direction is ascending (0) or descending (1)
     * @return int: 0: Ascending, 1: Descending
     */
    public int getSortAscDesc() {
        return sortAscDesc;
    }

    /**
     * Return the current sort order
     * @return int: 0: Name, 1: Content, 2: Date
     */
    @SuppressWarnings("unused")
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Return the currenly selected storage target
     * @return int: 0: root storage (full filesystem view), 1: Application's folder,
     * 2: Documents, 3: Downloads, 4: Application's internal files directory,
     * 5: Internal/Emulated SD, 6: External SD #1, 7: External SD #2
     */
    public int getStorage() {
        return storage;
    }

    /**
     * Returns the subpath under the selected storage segment.
     * @return CharSequence
     */
    public CharSequence getSubpath() {
        return subpath;
    }

    /**
     * Get the current path.
     * @return CharSequence
     */
    public CharSequence getPath() {
        return path;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The keys here must match those written in onSaveInstanceState. A missing key keeps
            // the current field value.
            super.onRestoreInstanceState(bundle.getParcelable("SuperClass"));
            path = bundle.getCharSequence("path", path);
            subpath = bundle.getCharSequence("subpath", subpath);
            storage = bundle.getInt("storage", storage);
            show = bundle.getInt("show", show);
            sortOrder = bundle.getInt("sortOrder", sortOrder);
            sortAscDesc = bundle.getInt("sortAscDesc", sortAscDesc);
            filetype = bundle.getCharSequence("filetype", filetype);
            folderSelectable = bundle.getBoolean("folderSelectable", folderSelectable);
            canNavigate = bundle.getBoolean("canNavigate", canNavigate);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SuperClass", super.onSaveInstanceState());
        bundle.putCharSequence("path", path);
        bundle.putCharSequence("subpath", subpath);
        bundle.putInt("storage", storage);
        bundle.putInt("show", show);
        bundle.putInt("sortOrder", sortOrder);
        bundle.putInt("sortAscDesc", sortAscDesc);
        bundle.putCharSequence("filetype", filetype);
        bundle.putBoolean("folderSelectable", folderSelectable);
        bundle.putBoolean("canNavigate", canNavigate);
        return bundle;
    }

    /**
     * Allow by code set whether the user can navigate.
     * @param enabled boolean: Sets whether the user can browse the filesystem
     */
    @SuppressWarnings("unused")
    public void setCanNavigate(boolean enabled) {
        this.canNavigate = enabled;
    }

    /**
     * Register the specified listener to receive file selection events.
     * @param fsl FileSelectListener: a valid FileSelectListener
     */
    @SuppressWarnings("unused")
    public void setFileManagerViewListener(FileSelectListener fsl){
        this.listener = fsl;
    }

    /**
     * Allow by code set the filetype extensions to list.
     * You can pass multiple extensions by separating them with commas without the leading dot.
     * eg: "gif,jpg,png"
     * @param filetype CharSequence
     */
    @SuppressWarnings("unused")
    public void setFiletype(CharSequence filetype) {
        this.filetype = filetype;
        // Rebuilds and redisplays the list from the current path with the new filter.
        populateList(new File(path.toString()), true);
        updateViews();
    }

    /**
     * Allow by code set whether the folders are selectable or not.
     * @param selectable boolean: Sets whether folders are selectable in the view
     */
    @SuppressWarnings("unused")
    public void setFolderSelectable(boolean selectable) {
        this.folderSelectable = selectable;
    }

    /**
     * Allow by code set the filesystem path to a file.
     * @param path CharSequence
     */
    @SuppressWarnings("unused")
    public void setPath(CharSequence path) {
        this.path = path;
        populateList(new File(path.toString()), true);
        updateViews();
    }

    /**
     * Allow by code set the types of files to show.
     * @param show int: 0: Folders and Files, 1: Folders only, 2: Files only
     */
    @SuppressWarnings("unused")
    public void setShow(int show) {
        this.show = show;
        populateList(new File(path.toString()), true);
        updateViews();
    }

    /**
     * Allow by code set the sort direction.
     * @param sortAscDesc int: 0: Ascending 1: Descending
     */
    @SuppressWarnings("unused")
    public void setSortAscDesc(int sortAscDesc) {
        this.sortAscDesc = sortAscDesc;
    }

    /**
     * Allow by code set the sort order.
     * @param sortOrder int: 0: By Name, 1: By Content, 2: By Date
     */
    @SuppressWarnings("unused")
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        populateList(new File(path.toString()), true);
        updateViews();
    }

    /**
     * Allow by code set the storage to be shown.
     * @param storage int: 0: root storage (full filesystem view), 1: Application's folder,
     * 2: Documents, 3: Downloads, 4: Application's internal files directory,
     * 5: Internal/Emulated SD, 6: External SD #1, 7: External SD #2
     */
    @SuppressWarnings("unused")
    public void setStorage(int storage) {
        this.storage = storage;
        // Re-selects the spinner entry for the new storage code and refreshes the path and sort
        // views.
        if (getRootView() != null) {
            Spinner sp = findViewById(R.id.filemanager_SPstorage);
            setSpinnerDefault(sp);
            updateViews();
        }
    }

    /**
     * Allow by code set the subpath to add under the current path.
     * @param subpath CharSequence
     */
    @SuppressWarnings("unused")
    public void setSubpath(CharSequence subpath) {
        this.subpath = "";
        // Appends to the current path and clears subpath. For example, "/sdcard" plus "maps" gives
        // "/sdcard/maps", and an empty path gives "/maps".
        this.path = this.path + File.separator + subpath;
        populateList(new File(path.toString()), true);
        updateViews();
    }

    /**
     * Order matters. The layout must be inflated before any findViewById, and attributes must be
     * read before the spinner default is chosen from storage. The adapter only exists after
     * setupRecyclerView, and populateList dispatches nothing until then.
     */
    public final void init(Context context, AttributeSet attrs)
    {
        // inflate the layout and attach it to this view
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filemanager_view, this, true);

        // get the attributes specified in attrs.xml using the name we included
        readAttributes(context, attrs);
        getThemedAssets();

        setupLayoutTransitions();
        setupStorageSpinner();
        bindSortOrderButton();
        bindAscDescButton();
        setupRecyclerView();
        configureAnimation();
    }

    /**
     * Rebuilds entries for the given folder. With dispatch false the list is rebuilt but the
     * adapter is not told and the scroll position is kept.
     */
    public final void populateList(File folder, boolean dispatch) {
        // Cleared first, so any early exit below leaves an empty list rather than the previous
        // folder's contents.
        entries.clear();
        String[] extensions = filetype.toString().split(",");
        try {
            File[] files = folder.listFiles();
            // listFiles returns null when the folder cannot be read or is not a directory. The
            // return here also skips the adapter dispatch at the end.
            if (files == null) {
                MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
                return;
            }
            for (File file : files) {
                if(file.isDirectory() && show != 2) {
                    File[] fls = file.listFiles();
                    // A folder's length is its child count, 0 when its children cannot be listed.
                    // This is the value the "Content" sort order works on.
                    long len = 0;
                    if (fls != null) {
                        len = fls.length;
                    }
                    entries.add(new FileEntry(file.getName(),
                            len,
                            file.lastModified(),
                            file,
                            R.drawable.folder,
                            file.isDirectory()));
                }
                else if (!file.isDirectory() && show != 1) {
                    long len = file.length();
                    if (!filetype.equals("")) {
                        for (String extension : extensions) {
                            // A case-sensitive suffix test on the trimmed extension, so "gif, jpg"
                            // matches "a.jpg" and no leading dot is needed.
                            if (file.getName().endsWith(extension.trim())) {
                                entries.add(new FileEntry(file.getName(),
                                        len,
                                        file.lastModified(),
                                        file,
                                        R.drawable.file,
                                        file.isDirectory()));
                            }
                        }
                    }
                    else {
                        entries.add(new FileEntry(file.getName(),
                                len,
                                file.lastModified(),
                                file,
                                R.drawable.file,
                                file.isDirectory()));
                    }
                }
            }
            Collections.sort(entries, new FileComparator(this));
            // The parent link is added after sorting so it always stays at position 0 whatever the
            // sort order. It is left out when the folder has no parent, such as "/".
            if(folder.getParent() != null) entries.add(0, new FileEntry("..", 0, 0, folder.getParentFile(), R.drawable.folder, true));
        } catch (Exception ex)
        {
            // An exception still falls through to the dispatch below, so the adapter shows
            // whatever was collected before the failure.
            MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
        }
        if (dispatch && adapter != null) {
            adapter.updateEntries(entries);
            if (recyclerView != null) recyclerView.scrollToPosition(0);
        }
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.FileManagerView,
                    0,
                    0
            );

            storage = a.getInt(R.styleable.FileManagerView_storage, storage);
            show = a.getInt(R.styleable.FileManagerView_show, show);
            sortOrder = a.getInt(R.styleable.FileManagerView_sortOrder, sortOrder);
            sortAscDesc = a.getInt(R.styleable.FileManagerView_sortAscDesc, sortAscDesc);
            filetype = a.getText(R.styleable.FileManagerView_filetype);
            if (filetype == null) filetype = "";
            path = a.getText(R.styleable.FileManagerView_path);
            if (path == null) path = "";
            subpath = a.getText(R.styleable.FileManagerView_subpath);
            if (subpath == null) subpath = "";
            else path = "";
            // True when either a path or a subpath was supplied.
            hasPath = !path.equals("") || !subpath.equals("");
            folderSelectable = a.getBoolean(R.styleable.FileManagerView_folderSelectable, folderSelectable);
            canNavigate = a.getBoolean(R.styleable.FileManagerView_canNavigate, canNavigate);
            a.recycle();
        }
    }

    public final void setupLayoutTransitions() {
        // LayoutTransition.enableTransitionType and the CHANGING type need API 16, so older
        // devices get no layout animation.
        if (Build.VERSION.SDK_INT >= 16) {
            // LL animation
            LinearLayout llroot = findViewById(R.id.filemanager_LLroot);
            LayoutTransition layoutTransition = new LayoutTransition();
            llroot.setLayoutTransition(layoutTransition);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            // The change-appearing and change-disappearing types stay disabled, so the 500 ms
            // delays set for them below take no effect.
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTransition.setStartDelay(LayoutTransition.CHANGING, 500);
            layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 500);
            layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 500);
            layoutTransition.setStartDelay(LayoutTransition.APPEARING, 500);
            layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 500);
            // Keeps the animation inside this layout instead of also animating its parents.
            layoutTransition.setAnimateParentHierarchy(false);

            // RL animation
            RelativeLayout rlroot = findViewById(R.id.filemanager_RLsortorder);
            LayoutTransition altLayoutTransition = new LayoutTransition();
            rlroot.setLayoutTransition(altLayoutTransition);
            altLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            altLayoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            altLayoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            altLayoutTransition.enableTransitionType(LayoutTransition.APPEARING);
            altLayoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
            altLayoutTransition.setStartDelay(LayoutTransition.CHANGING, 500);
            altLayoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 500);
            altLayoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 500);
            altLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 500);
            altLayoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 500);
            altLayoutTransition.setAnimateParentHierarchy(false);
        }
    }

    private void getSpinnerItems() {
        boolean b = isStorageMounted();
        int offset = 0;
        if (Build.VERSION.SDK_INT >= 19){
            offset = 1;
        }
        File[] dirs = ContextCompat.getExternalFilesDirs(getContext(), "");
        // Slots are root, app folder, Documents (only from API 19), Downloads and the internal
        // files directory, then one slot per external directory. For example, on API 19 or later
        // with 2 external dirs the length is 2+4+1 = 7. The internal SD is then at index 5 and the
        // external SD at index 6.
        storageRoots = new StorageItem[b?dirs.length+4+offset:1+4+offset];
        storageRoots[0] = new StorageItem(R.drawable.root, getResources().getText(R.string.root), Environment.getRootDirectory());
        storageRoots[1] = new StorageItem(R.drawable.mtgis, getResources().getText(R.string.mtgis), new File(Environment.getExternalStorageDirectory().toString()+File.separator+"MobileTopographerGIS"));
        if (offset == 1){
            storageRoots[2] = new StorageItem(R.drawable.list, getResources().getText(R.string.documents), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
        }
        storageRoots[2+offset] = new StorageItem(R.drawable.file, getResources().getText(R.string.download), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        storageRoots[3+offset] = new StorageItem(R.drawable.internal, getResources().getText(R.string.internal), getContext().getFilesDir());
        for (int i = 0; i < storageRoots.length-4-offset; i++){
            if (i != 0){
                // Directories after the second are labelled with a counter starting at 1, so
                // dirs[2] gets the extstorage text followed by "1".
                if (i != 1) storageRoots[4+offset+i] = new StorageItem(R.drawable.usb, getResources().getText(R.string.extstorage)+String.valueOf(i-1), dirs[i]);
                else storageRoots[4+offset+i] = new StorageItem(R.drawable.sdcard, getResources().getText(R.string.extsdcard), dirs[i]);
            }
            else {
                storageRoots[4+offset+i] = new StorageItem(R.drawable.sdcard, getResources().getText(R.string.intsdcard), dirs[i]);
            }
        }
    }

    /**
     * Maps a storage code to a spinner position, which shifts by one from Documents onward when
     * the Documents slot exists (API 19 and later).
     */
    private void setSpinnerDefault(Spinner sp) {
        int offset = 0;
        if (Build.VERSION.SDK_INT >= 19){
            offset = 1;
        }
        File[] dirs = ContextCompat.getExternalFilesDirs(getContext(), "");
        switch (storage){
            case 0:
                sp.setSelection(0);
                break;
            case 1:
                sp.setSelection(1);
                break;
            case 2:
                if (offset == 1) {
                    sp.setSelection(2);
                }
                else {
                    // Below API 19 there is no Documents slot, so this code selects the root entry
                    // instead.
                    sp.setSelection(0);
                }
                break;
            case 3:
                sp.setSelection(2+offset);
                break;
            case 4:
                sp.setSelection(3+offset);
                break;
            case 5:
                sp.setSelection(4+offset);
                break;
            case 6:
                // With fewer than two external dirs this falls through to the checks for code 7.
                if(dirs.length > 1){
                    sp.setSelection(5+offset);
                    break;
                }
            case 7:
                if(dirs.length > 2){
                    sp.setSelection(6+offset);
                    break;
                }
                else if (dirs.length > 1){
                    sp.setSelection(5+offset);
                    break;
                }
            default:
                sp.setSelection(offset-1);
                break;
        }
    }

    private void getThemedAssets() {}

    public final void bindSortOrderButton() {
        if (getRootView() != null) {
            TextView tv = findViewById(R.id.filemanager_TVsortorder);
            tv.setOnClickListener(new SortOrderClickListener(this));
        }
    }

    public final void bindAscDescButton() {
        if (getRootView() != null) {
            FloatingActionButton fab = findViewById(R.id.filemanager_FABascdesc);
            fab.setOnClickListener(new SortAscDescClickListener(this));
        }
    }

    public final void setupRecyclerView() {
        if (getRootView() != null) {
            recyclerView = findViewById(R.id.filemanager_RVfiles);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            adapter = new FileListAdapter(getContext(), entries, this);
            recyclerView.setAdapter(adapter);
        }
    }

    public final void setupStorageSpinner() {
        getSpinnerItems();
        if (getRootView() != null) {
            Spinner sp = findViewById(R.id.filemanager_SPstorage);
            // The cast requires the view to be created with an Activity context. Any other Context
            // throws ClassCastException here.
            StorageSpinnerAdapter adapter1 = new StorageSpinnerAdapter((Activity) getContext(), R.layout.fmspinner_row, storageRoots);
            sp.setAdapter(adapter1);
            sp.setOnItemSelectedListener(new StorageSelectedListener(this));
            setSpinnerDefault(sp);
        }
    }

    public final void updateViews() {
        if (getRootView() != null) {
            TextView tv = findViewById(R.id.filemanager_TVpath);
            tv.setText(path);
            // set sort order text
            switch (sortOrder) {
                case 0:
                    tv = findViewById(R.id.filemanager_TVsortorder);
                    tv.setText(R.string.fm_so_name);
                    break;
                case 1:
                    tv = findViewById(R.id.filemanager_TVsortorder);
                    tv.setText(R.string.fm_so_contents);
                    break;
                case 2:
                    tv = findViewById(R.id.filemanager_TVsortorder);
                    tv.setText(R.string.fm_so_date);
                    break;
            }
            FloatingActionButton fab = findViewById(R.id.filemanager_FABascdesc);
            // Shows an up arrow for ascending (0) and a down arrow for anything else.
            fab.setImageResource(sortAscDesc == 0 ? R.drawable.arrow_up : R.drawable.arrow_down);
        }
    }

    public final void configureAnimation() {
        rotateAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        rotateAnimation.setStartOffset(0);
        rotateAnimation.setDuration(250);
    }

    /**
     * A click dispatcher from the list of files
     * with a position parameter indicating which item has been clicked
     *
     * @param position Item click position
     */
    @Override
    public void onItemClick(int position) {
        // Positions at or past the current list size are ignored.
        if (position < entries.size()) {
            if(entries.get(position).getFile().canRead()) {
                // The path is updated before branching, so a selected file also becomes the
                // current path.
                this.path = entries.get(position).getFile().toString();
                // When navigation is off, folders are reported to the listener like files instead
                // of being opened.
                if (!entries.get(position).isDirectory() || !canNavigate) {
                    if(listener!=null) listener.onFileSelected(path);
                }
                else {
                    populateList(entries.get(position).getFile(), true);
                    updateViews();
                }
            }
            else {
                // On an unreadable entry the path and list stay unchanged.
                MapUtils.showToastResource(getContext(), R.drawable.warning, R.string.accessdenied, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Checks whether the external storage is mounted (read-write or read-only)
     * @return TRUE if mounted, FALSE if not
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as mounted.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reload View List
     */
    @SuppressWarnings("unused")
    public void reload() {
        // Rereads the current path from disk and refreshes the header views.
        populateList(new File(path.toString()), true);
        updateViews();
    }
}
