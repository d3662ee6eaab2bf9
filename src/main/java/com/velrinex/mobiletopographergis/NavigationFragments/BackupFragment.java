/*
 * Shows three tabbed pages that back up, restore or erase the app's GIS database "gis.db" together
 * with the four photo folders in the app's internal files directory. Counts asked of
 * MyApplication.gisEngine arrive in statisticsListener and, with photo-file counts read from disk,
 * fill the labels on each page, decide whether the backup and erase buttons are enabled, and
 * decide whether a restore must be confirmed. A backup lets the user create a zip document through
 * ActivityLauncher, and BackupTask then closes the database, writes gis.db and the photo folders
 * into the zip and reopens the database. A restore takes a picked zip or the bundled demo zip;
 * RestoreTask checks that the zip holds "database/gis.db", deletes the current database and
 * photos, extracts the entries and reopens the database. The three tasks share the fields
 * backingUp, restoring, erasing and cancelling, and erase and restore finish by asking for fresh
 * statistics so that the pages update.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.DataManager;
import unnamed.ExportWriter;
import unnamed.MapUtils;
import unnamed.StorageException;
import unnamed.UriResolver;

/**
 * The operation flags, the suggested file name and every count are written out in
 * onSaveInstanceState and read back in onCreate, so a recreated fragment shows the last known
 * values until new statistics arrive.
 */
public class BackupFragment extends Fragment {
    /**
     * Set in onAttach only when the attaching context implements BackupHost, and cleared in
     * onDetach, so each use has to check it for null first.
     */
    private BackupHost host;

    /**
     * Index of the visible page: 0 is backup, 1 is restore and 2 is erase, matching
     * BackupPagerAdapter. The page listener updates it and setupViewPager moves the pager back to
     * it.
     */
    private int selectedTab = 0;
    /**
     * The name suggested to the document picker for a new backup, built once per instance from the
     * current date as a four-digit year, a two-digit month and a two-digit day joined by hyphens.
     * The %< flag reuses the same Calendar argument for each field, so all three come from one
     * instant.
     */
    private String filename = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + ".zip";
    private String backupFilename;
    /**
     * Set only by the back-key handler in onViewCreated, and only while backingUp is true. Each
     * task clears it in onPreExecute and checks it between steps, returning -2 when it is set.
     */
    private boolean cancelling = false;
    /**
     * At most one of these three is set at a time. The button handlers and the tasks' onPreExecute
     * set them, and each task's onPostExecute clears its own flag.
     */
    private boolean backingUp = false;
    private boolean restoring = false;
    private boolean erasing = false;

    /**
     * Database counts taken from the statistics bundle. The sum of these six and the four icon
     * counts below decides whether backup and erase are enabled and whether a restore shows a
     * confirmation first.
     */
    private int surveysCount = 0, entitiesCount = 0, shapesCount = 0, pointsCount = 0, areasCount = 0, routesCount = 0;

    /**
     * Number of directory entries in each of the four photo folders, counted from disk by
     * countPhotoFiles and not taken from the database.
     */
    private int surveyIconsCount = 0, pointIconsCount = 0, areaIconsCount = 0, routeIconsCount = 0;

    /**
     * The "Backups" folder under the configured app folder as a File, or null when no app folder
     * is set or converting its URI fails.
     */
    private File backupDir;
    /**
     * Loaded in onCreate. Its appFolder string is parsed as a URI to give the start location of
     * both document pickers.
     */
    private AppSettings storageLocation;

    private ViewPager viewPager;
    private BackupPagerAdapter pagerAdapter;

    /**
     * Cached so that onCreateView inflates and sets up the pager only once per fragment instance;
     * later calls return the same view tree.
     */
    private View rootView;

    /**
     * Created in onCreate and configured again before each launch. Backup and restore both use
     * purpose code 2, and only that code is acted on in the callbacks.
     */
    private ActivityLauncher documentPicker = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BackupHost) {
            this.host = (BackupHost)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        storageLocation = MapUtils.loadSettings(getContext());
        try {
            // When uriToFile returns null, the chained toString throws NullPointerException; the
            // catch below turns that into a null backupDir as well.
            backupDir = storageLocation.appFolder == null || storageLocation.appFolder.isEmpty() ? null :
                    new File(MapUtils.uriToFile(Uri.parse(storageLocation.appFolder)).toString() + File.separator + "Backups");
        } catch(NullPointerException ex) {
            backupDir = null;
        }

        // Without an engine no statistics ever arrive, so the counts stay at zero or at their
        // saved values; all zero leaves backup and erase disabled.
        DataManager topographer = MyApplication.gisEngine;
        if(topographer != null) {
            topographer.addListener(statisticsListener);
            topographer.requestInfo("BackupFragmentGetStatistics");
        }

        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
            filename = savedInstanceState.getString("filename", filename);
            backupFilename = savedInstanceState.getString("filenameToBackup", backupFilename);
            cancelling = savedInstanceState.getBoolean("cancelling", cancelling);
            backingUp = savedInstanceState.getBoolean("backingup", backingUp);
            restoring = savedInstanceState.getBoolean("restoring", restoring);
            erasing = savedInstanceState.getBoolean("erasing", erasing);
            surveysCount = savedInstanceState.getInt("surveysCount", surveysCount);
            entitiesCount = savedInstanceState.getInt("entitiesCount", entitiesCount);
            shapesCount = savedInstanceState.getInt("shapesCount", shapesCount);
            pointsCount = savedInstanceState.getInt("pointsCount", pointsCount);
            areasCount = savedInstanceState.getInt("areasCount", areasCount);
            routesCount = savedInstanceState.getInt("routesCount", routesCount);
            surveyIconsCount = savedInstanceState.getInt("surveyIconsCount", surveyIconsCount);
            pointIconsCount = savedInstanceState.getInt("pointIconsCount", pointIconsCount);
            areaIconsCount = savedInstanceState.getInt("areaIconsCount", areaIconsCount);
            routeIconsCount = savedInstanceState.getInt("routeIconsCount", routeIconsCount);
        }

        documentPicker = new ActivityLauncher(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.backup, container, false);
            setupViewPager(rootView);
        }
        return(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DataManager topographer = MyApplication.gisEngine;
        if(topographer != null) {
            topographer.removeListener(statisticsListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    // Receives the database statistics requested with "BackupFragmentGetStatistics"
    private final DataManager.DataCallback statisticsListener = new DataManager.DataCallback() {
        @Override
        public void onInfoLoaded(int status, Bundle data, String tag) {
            surveysCount = data.getInt("surveys", surveysCount);
            entitiesCount = data.getInt("entities", entitiesCount);
            shapesCount = data.getInt("shapes", shapesCount);
            pointsCount = data.getInt("points", pointsCount);
            areasCount = data.getInt("areas", areasCount);
            routesCount = data.getInt("routes", routesCount);

            countPhotoFiles();
            updateBackupCounts(null);
            updateRestoreCounts(null);
            updateEraseCounts(null);
        }

        @Override
        public void onStatusChanged(int status) { }

        @Override
        public void onDatabaseClosed() { }
    };

    /**
     * Builds the pager and tabs on the freshly inflated view, tints the tab icons, then reselects
     * the saved page and gives the pager focus.
     */
    private void setupViewPager(View rootView) {
        if (rootView == null) return;
        pagerAdapter = new BackupPagerAdapter();

        viewPager = rootView.findViewById(R.id.backup_VPcontainer);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageScrollStateChanged(int i) { }

            @Override
            public void onPageSelected(int i) { selectedTab = i; }
        });
        TabLayout tabLayout = rootView.findViewById(R.id.backup_TLmain);
        tabLayout.setupWithViewPager(viewPager);

        // These indices match the three pages returned by BackupPagerAdapter.getCount; the tabs
        // exist only after setupWithViewPager has run.
        tabLayout.getTabAt(0).setIcon(R.drawable.save);
        tabLayout.getTabAt(1).setIcon(R.drawable.load_list);
        tabLayout.getTabAt(2).setIcon(R.drawable.delete);

        // The two-argument getColorStateList with a theme exists from API 23, so older versions
        // use the single-argument form.
        ColorStateList colors = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                getResources().getColorStateList(R.color.tab_icon_color, getActivity().getTheme()) :
                getResources().getColorStateList(R.color.tab_icon_color);

        for (int tabNo = 0; tabNo < tabLayout.getTabCount(); tabNo++) {
            Drawable icon = tabLayout.getTabAt(tabNo).getIcon();
            // The icon is wrapped so that DrawableCompat can apply the tint list on API levels
            // whose drawables lack native tinting.
            if (icon != null) DrawableCompat.setTintList(DrawableCompat.wrap(icon), colors);
        }

        // Restores the page saved in onSaveInstanceState, or page 0 for a new fragment.
        viewPager.setCurrentItem(selectedTab, true);
        viewPager.requestFocus();
    }

    /**
     * Supplies three fixed pages whose views are built on demand and not kept, so each time a page
     * is created its counts are written into it again.
     */
    private class BackupPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.backup);
                case 1:
                    return getString(R.string.restore);
                case 2:
                    return getString(R.string.erase);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            ViewGroup rootView = null;
            switch (position) {
                case 0:
                    rootView = (ViewGroup) layoutInflater.inflate(R.layout.backup_page, container, false);
                    setupBackupButtons(rootView);
                    updateBackupCounts(rootView);
                    break;
                case 1:
                    rootView = (ViewGroup) layoutInflater.inflate(R.layout.restore_page, container, false);
                    setupRestoreButtons(rootView);
                    updateRestoreCounts(rootView);
                    break;
                case 2:
                    rootView = (ViewGroup) layoutInflater.inflate(R.layout.erase_page, container, false);
                    setupEraseButtons(rootView);
                    updateEraseCounts(rootView);
                    break;
            }

            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removes the page view that instantiateItem returned as the key for this position.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison is enough because instantiateItem uses the page view itself as
            // its key object.
            return view == object;
        }
    }

    /**
     * Counts the entries of each photo folder in the internal files directory. listFiles returns
     * null when a folder does not exist or is not a directory, and in that case the earlier count
     * is kept instead of being set to zero. Subfolders count as entries too.
     */
    private void countPhotoFiles() {
        if (getContext() == null || getContext().getFilesDir() == null) return;
        File surveyPhotoDir = new File(getContext().getFilesDir().toString() + File.separator + "surveyphotos");
        if (surveyPhotoDir.listFiles() != null)
            surveyIconsCount = surveyPhotoDir.listFiles().length;
        File pointPhotoDir = new File(getContext().getFilesDir().toString() + File.separator + "pointphotos");
        if (pointPhotoDir.listFiles() != null)
            pointIconsCount = pointPhotoDir.listFiles().length;
        File areaPhotoDir = new File(getContext().getFilesDir().toString() + File.separator + "areaphotos");
        if (areaPhotoDir.listFiles() != null)
            areaIconsCount = areaPhotoDir.listFiles().length;
        File routePhotoDir = new File(getContext().getFilesDir().toString() + File.separator + "routephotos");
        if (routePhotoDir.listFiles() != null)
            routeIconsCount = routePhotoDir.listFiles().length;
    }

    /**
     * A null argument falls back to the fragment's view, whose findViewById also searches the page
     * views attached under the pager; labels on pages not built yet come back null and are
     * skipped. The erase button is enabled when any of the ten counts is non-zero, so 3 point
     * icons and nothing else gives a sum of 3 and an enabled button.
     */
    private void updateEraseCounts(View rootView) {
        if (rootView == null) rootView = getView();
        if (rootView == null) return;

        TextView text = rootView.findViewById(R.id.erase_TV_surveys);
        if (text != null) text.setText("" + surveysCount);
        text = rootView.findViewById(R.id.erase_TV_entities);
        if (text != null) text.setText("" + entitiesCount);
        text = rootView.findViewById(R.id.erase_TV_shapes);
        if (text != null) text.setText("" + shapesCount);
        text = rootView.findViewById(R.id.erase_TV_points);
        if (text != null) text.setText("" + pointsCount);
        text = rootView.findViewById(R.id.erase_TV_areas);
        if (text != null) text.setText("" + areasCount);
        text = rootView.findViewById(R.id.erase_TV_routes);
        if (text != null) text.setText("" + routesCount);

        text = rootView.findViewById(R.id.erase_TV_surveyicons);
        if (text != null) text.setText("" + surveyIconsCount);
        text = rootView.findViewById(R.id.erase_TV_pointicons);
        if (text != null) text.setText("" + pointIconsCount);
        text = rootView.findViewById(R.id.erase_TV_areaicons);
        if (text != null) text.setText("" + areaIconsCount);
        text = rootView.findViewById(R.id.erase_TV_routeicons);
        if (text != null) text.setText("" + routeIconsCount);

        Button button = rootView.findViewById(R.id.erase_BT_erase);
        if(button != null) {
            button.setEnabled(surveysCount + entitiesCount + shapesCount + pointsCount + areasCount +
                    routesCount + surveyIconsCount + pointIconsCount + areaIconsCount + routeIconsCount != 0);
        }
    }

    /**
     * Wires the erase button only when the fragment already has a view; when getView() is null the
     * page keeps an unwired button.
     */
    private void setupEraseButtons(ViewGroup rootView) {
        if (getView() == null) return;
        View button = rootView.findViewById(R.id.erase_BT_erase);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEraseConfirm();
            }
        });
    }

    private void showEraseConfirm() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setIcon(R.drawable.warning);
        alertDialogBuilder.setTitle(R.string.erasedatabase);
        alertDialogBuilder.setView(R.layout.iam_sure);
        // Html.fromHtml with a mode flag exists from API 24, so older versions use the
        // single-argument form. The string resource takes the ten counts in the order given here.
        final Spanned spannedLooseDataMessage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(getString(R.string.loosedatafromerase, surveysCount, entitiesCount, shapesCount, pointsCount, areasCount, routesCount,
                        surveyIconsCount, pointIconsCount, areaIconsCount, routeIconsCount), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(getString(R.string.loosedatafromerase, surveysCount, entitiesCount, shapesCount, pointsCount, areasCount, routesCount,
                        surveyIconsCount, pointIconsCount, areaIconsCount, routeIconsCount));

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With no engine, OK closes the dialog without starting anything or showing a
                // toast.
                if(MyApplication.gisEngine != null) {
                    new EraseTask(MyApplication.gisEngine).execute();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MapUtils.showToastResource(getContext(), R.drawable.delete, R.string.erasecancelled, Toast.LENGTH_LONG);
            }
        });
        AlertDialog erasealertDialog = alertDialogBuilder.create();
        // Tapping outside cannot dismiss the dialog, so it closes only through OK, Cancel or Back,
        // and each of those paths gives the user feedback.
        erasealertDialog.setCanceledOnTouchOutside(false);
        // The views from setView and the dialog's buttons can be looked up once the dialog is
        // shown, so the text, the checkbox listener and the initially disabled OK button are set
        // up here.
        erasealertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView textView = erasealertDialog.findViewById(R.id.iam_sure_textview);
                textView.setText(spannedLooseDataMessage);
                CheckBox cbox = erasealertDialog.findViewById(R.id.iam_sure_checkbox);
                cbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Ticking the box enables OK and unticking disables it again, so the erase
                        // needs an explicit confirmation.
                        erasealertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                erasealertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        erasealertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of Back shows the toast, so one press gives one toast;
                // returning false leaves the default dismissal in place.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    MapUtils.showToastResource(getContext(), R.drawable.delete, R.string.erasecancelled, Toast.LENGTH_LONG);
                }
                return false;
            }
        });
        erasealertDialog.show();
    }

    /**
     * Runs the erase off the main thread: it wipes the database through zap, empties the four
     * photo folders and reopens the database. The result is 0 on success, -2 when cancelled and -1
     * when the reopen fails.
     */
    private class EraseTask extends AsyncTask<Void, Void, Integer> {
        private DataManager database;

        public EraseTask(DataManager topographer) {
            super();
            database = topographer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show the erasing status row
            updateStatusRow(3, true);
            // Marks erase as the running operation and clears any earlier cancel request before
            // work starts.
            backingUp = false;
            restoring = false;
            erasing = true;
            cancelling = false;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Checked again after zap, so a cancel request seen at that point leaves the database
            // wiped but the photo folders untouched.
            if (cancelling) return -2;

            if (database != null) {
                database.zap();
            }

            if (cancelling) return -2;

            // Each photo folder keeps its directory and loses its contents, so later writes into
            // these paths still find the folder.
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "surveyphotos"));
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "pointphotos"));
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "areaphotos"));
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "routephotos"));

            // The database is reopened after zap so the app can keep using it. A failure
            // to reopen reports -1 even though the data is already gone.
            try {
                database.openDatabase();
            } catch (StorageException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Chooses the toast from the result code: 0 means completed, -2 means cancelled,
            // anything else means error. It hides the status row only while a view exists, then
            // asks for statistics so that statisticsListener refreshes the counts and the button
            // states.
            erasing = false;
            if (result == 0)
                MapUtils.showToastResource(getContext(), R.drawable.delete, R.string.erase_completed, Toast.LENGTH_LONG);
            else if (result == -2)
                MapUtils.showToastResource(getContext(), R.drawable.delete, R.string.erase_cancelled, Toast.LENGTH_LONG);
            else
                MapUtils.showToastResource(getContext(), R.drawable.delete, R.string.erase_error, Toast.LENGTH_LONG);
            if (getView() != null)
                updateStatusRow(3, false);
            if (database != null) database.requestInfo("BackupFragmentGetStatistics");
            super.onPostExecute(result);
        }

        /**
         * Removes everything inside the folder but keeps the folder itself; a missing path or a
         * plain file is left alone.
         */
        private void clearDirectory(File targetDirectory) {
            if (!targetDirectory.exists()) return;
            if (targetDirectory.isDirectory()) {
                for (File child : targetDirectory.listFiles()) {
                    deleteRecursively(child);
                }
            }
        }

        /**
         * Deletes children before their parent because File.delete removes a directory only when
         * it is empty. The boolean result of delete is not checked, so a file that cannot be
         * removed is skipped quietly.
         */
        private void deleteRecursively(File fileOrDirectory) {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    for (File child : fileOrDirectory.listFiles()) {
                        deleteRecursively(child);
                    }
                }
                try {
                    fileOrDirectory.delete();
                } catch (SecurityException ex) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Same lookup and null rules as updateEraseCounts, but for the backup page; the backup button
     * is enabled only when some count is non-zero, so an empty store offers nothing to back up.
     */
    private void updateBackupCounts(View rootView) {
        if (rootView == null) rootView = getView();
        if (rootView == null) return;

        TextView text = rootView.findViewById(R.id.backup_TV_surveys);
        if (text != null) text.setText("" + surveysCount);
        text = rootView.findViewById(R.id.backup_TV_entities);
        if (text != null)
            text.setText("" + entitiesCount);
        text = rootView.findViewById(R.id.backup_TV_shapes);
        if (text != null) text.setText("" + shapesCount);
        text = rootView.findViewById(R.id.backup_TV_points);
        if (text != null) text.setText("" + pointsCount);
        text = rootView.findViewById(R.id.backup_TV_areas);
        if (text != null) text.setText("" + areasCount);
        text = rootView.findViewById(R.id.backup_TV_routes);
        if (text != null) text.setText("" + routesCount);

        text = rootView.findViewById(R.id.backup_TV_surveyicons);
        if (text != null) text.setText("" + surveyIconsCount);
        text = rootView.findViewById(R.id.backup_TV_pointicons);
        if (text != null) text.setText("" + pointIconsCount);
        text = rootView.findViewById(R.id.backup_TV_areaicons);
        if (text != null) text.setText("" + areaIconsCount);
        text = rootView.findViewById(R.id.backup_TV_routeicons);
        if (text != null) text.setText("" + routeIconsCount);

        Button button = rootView.findViewById(R.id.backup_BT_backup);
        if(button != null) {
            button.setEnabled(surveysCount + entitiesCount + shapesCount + pointsCount + areasCount +
                    routesCount + surveyIconsCount + pointIconsCount + areaIconsCount + routeIconsCount != 0);
        }
    }

    /**
     * The click marks backup as the running operation before the picker opens, so the back-key
     * handler can set cancelling once the task is running.
     */
    private void setupBackupButtons(ViewGroup rootView) {
        if (getView() == null) return;
        Button button = rootView.findViewById(R.id.backup_BT_backup);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backingUp = true;
                restoring = false;
                erasing = false;
                startBackup();
            }
        });
    }

    /**
     * Builds the picker's start location by appending "Backups" to the app-folder URI, then turns
     * it into a document URI. From API 21 fromTreeUri is used for the tree URI; earlier versions
     * use fromSingleUri. The picker then creates a zip document named by filename, and the URI it
     * returns is handed to BackupTask.
     */
    private void startBackup() {
        Uri uri1 = Uri.parse(storageLocation.appFolder);
        Log.d("MobileTopographerGIS", "BackupFragment.doBackup(uri=" + uri1 + "):...");
        uri1 = Uri.withAppendedPath(uri1, "Backups");
        Log.d("MobileTopographerGIS", "BackupFragment.doBackup(uri2=" + uri1 + "):...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final DocumentFile doc = DocumentFile.fromTreeUri(getContext(), uri1);
            Log.d("MobileTopographerGIS", "BackupFragment.doBackup(doc=" + UriResolver.getDisplayPath(getContext(), doc.getUri()) + "):...");
            uri1 = doc.getUri();
        } else {
            final DocumentFile doc = DocumentFile.fromSingleUri(getContext(), uri1);
            uri1 = doc.getUri();
        }

        documentPicker.configure(
                2,
                Intent.ACTION_CREATE_DOCUMENT,
                filename,
                "application/zip",
                uri1, false,
                new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri folder, int purpose) {
                        // Only purpose 2 is acted on, and a null URI starts no task, so nothing is
                        // written unless the user has created a document.
                        if (purpose == 2) {
                            if (folder != null)
                                new BackupTask(MyApplication.gisEngine).execute(folder);
                        }
                    }

                    @Override
                    public void onUrisSelected(Uri[] uris, int purpose) { }

                    @Override
                    public void onCancelled(int purpose) {
                        // Closing the picker without choosing only shows the backup-cancelled
                        // toast; no task runs and the backingUp flag set on click stays as it is.
                        MapUtils.showToastResource(getContext(), R.drawable.ic_menu_backup_color, R.string.backup_cancelled, Toast.LENGTH_LONG);
                    }
                });
        documentPicker.launch();
    }

    /**
     * Writes the zip in the background: it closes the database, adds gis.db under "database", then
     * the four photo folders under their own names, closes the zip and reopens the database. It
     * returns 0 on success, -2 when cancelled and -1 on failure, and every path that returns after
     * closeDatabase first tries to reopen it.
     */
    private class BackupTask extends AsyncTask<Uri, Void, Integer> {
        private DataManager database;
        private final int bufferSize = 1024 * 1;

        public BackupTask(DataManager topographer) {
            super();
            database = topographer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disables the backup button so that a second backup cannot start while this one runs;
            // onPostExecute enables it again.
            getView().findViewById(R.id.backup_BT_backup).setEnabled(false);
            updateStatusRow(1, true);
            cancelling = false;
        }

        @Override
        protected Integer doInBackground(Uri... params) {
            Log.d("MobileTopographerGIS", "BackupFragment do_backup_AT.doInBackground(" + params[0].toString() + "):...");

            OutputStream fileOutputStream = null;
            ZipOutputStream zos = null;

            if (cancelling) return -2;

            //here we should close database manager.
            database.closeDatabase();

            try {
                // The picker hands back a content URI, so the target is opened through the
                // ContentResolver rather than as a File.
                fileOutputStream = getContext().getContentResolver().openOutputStream(params[0]);
                Log.d("MobileTopographerGIS", "BackupFragment do_backup_AT.doInBackground(): FileOutputStream created (" + fileOutputStream.toString() + ")...");

                // Buffering gathers the zip writer's many small writes into larger writes to the
                // document stream.
                zos = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
                Log.d("MobileTopographerGIS", "BackupFragment do_backup_AT.doInBackground(): ZipOutputStream created (" + zos.toString() + ")...");

                // The database file is taken from the app's database path and stored in the
                // archive under the "database" folder. RestoreTask requires the entry
                // "database/gis.db".
                ExportWriter.addFileToZip(zos, getContext().getDatabasePath("gis.db"), "database");
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                closeQuietly(zos);
                closeQuietly(fileOutputStream);
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -1;
            }

            // A cancel seen here closes the zip with only the database entry, so the chosen
            // document keeps a partial archive and the task reports -2.
            if (cancelling) {
                try { zos.close(); } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                }
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -2;
            }

            // A failure on a photo folder is only logged and the backup goes on, so the result can
            // be 0 even though that folder's photos are missing from the zip.
            try {
                ExportWriter.addFilesInDirToZip(zos, new File(getContext().getFilesDir() + File.separator + "surveyphotos"), "surveyphotos");
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
            }

            if (cancelling) {
                try { zos.close(); } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                }
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -2;
            }
            try {
                ExportWriter.addFilesInDirToZip(zos, new File(getContext().getFilesDir() + File.separator + "pointphotos"), "pointphotos");
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
            }

            if (cancelling) {
                try { zos.close(); } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                }
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -2;
            }
            try {
                ExportWriter.addFilesInDirToZip(zos, new File(getContext().getFilesDir() + File.separator + "areaphotos"), "areaphotos");
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
            }

            if (cancelling) {
                try { zos.close(); } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                }
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -2;
            }
            try {
                ExportWriter.addFilesInDirToZip(zos, new File(getContext().getFilesDir() + File.separator + "routephotos"), "routephotos");
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
            }

            try {
                // Closing the ZipOutputStream finishes the archive and flushes it to the document;
                // if that fails the archive is incomplete and the result is -1.
                zos.close();
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -1;
            }

            try {
                // The archive is already complete here, yet a failed reopen still reports -1. One
                // more reopen is tried after the logged failure.
                database.openDatabase();
            } catch (StorageException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            backingUp = false;
            if (result == 0)
                MapUtils.showToastResource(getContext(), R.drawable.ic_menu_backup_color, R.string.backup_completed, Toast.LENGTH_LONG);
            else if (result == -2)
                MapUtils.showToastResource(getContext(), R.drawable.ic_menu_backup_color, R.string.backup_cancelled, Toast.LENGTH_LONG);
            else
                MapUtils.showToastResource(getContext(), R.drawable.ic_menu_backup_color, R.string.backup_error, Toast.LENGTH_LONG);
            if (getView() != null) {
                getView().findViewById(R.id.backup_BT_backup).setEnabled(true);
                updateStatusRow(1, false);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Builds the same checkbox-guarded dialog as showEraseConfirm, but with the restore warning
     * text. The picked URI is captured and handed to RestoreTask only when OK is pressed.
     */
    private void showRestoreConfirm(final Uri uri) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setIcon(R.drawable.warning);
        alertDialogBuilder.setTitle(R.string.restoredatabase);
        alertDialogBuilder.setView(R.layout.iam_sure);
        final Spanned spannedLooseDataMessage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(getString(R.string.loosedatafromrestore, surveysCount, entitiesCount, shapesCount, pointsCount, areasCount, routesCount,
                        surveyIconsCount, pointIconsCount, areaIconsCount, routeIconsCount), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(getString(R.string.loosedatafromrestore, surveysCount, entitiesCount, shapesCount, pointsCount, areasCount, routesCount,
                        surveyIconsCount, pointIconsCount, areaIconsCount, routeIconsCount));
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(MyApplication.gisEngine != null) {
                    // With no engine, OK closes the dialog without restoring anything.
                    new RestoreTask(MyApplication.gisEngine).execute(uri);
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.restorecancelled, Toast.LENGTH_LONG);
            }
        });
        AlertDialog restorealertDialog = alertDialogBuilder.create();
        restorealertDialog.setCanceledOnTouchOutside(false);
        restorealertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView textView = restorealertDialog.findViewById(R.id.iam_sure_textview);
                textView.setText(spannedLooseDataMessage);
                CheckBox cbox = restorealertDialog.findViewById(R.id.iam_sure_checkbox);
                cbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        restorealertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                restorealertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        restorealertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.restorecancelled, Toast.LENGTH_LONG);
                }
                return false;
            }
        });
        restorealertDialog.show();
    }

    /**
     * Same lookup rules as the other count updates, but no button is enabled or disabled here,
     * because a restore is allowed even into an empty store.
     */
    private void updateRestoreCounts(View rootView) {
        if (rootView == null) rootView = getView();
        if (rootView == null) return;

        TextView text = rootView.findViewById(R.id.restore_TV_surveys);
        if (text != null) text.setText("" + surveysCount);
        text = rootView.findViewById(R.id.restore_TV_entities);
        if (text != null) text.setText("" + entitiesCount);
        text = rootView.findViewById(R.id.restore_TV_shapes);
        if (text != null) text.setText("" + shapesCount);
        text = rootView.findViewById(R.id.restore_TV_points);
        if (text != null) text.setText("" + pointsCount);
        text = rootView.findViewById(R.id.restore_TV_areas);
        if (text != null) text.setText("" + areasCount);
        text = rootView.findViewById(R.id.restore_TV_routes);
        if (text != null) text.setText("" + routesCount);

        text = rootView.findViewById(R.id.restore_TV_surveyicons);
        if (text != null) text.setText("" + surveyIconsCount);
        text = rootView.findViewById(R.id.restore_TV_pointicons);
        if (text != null) text.setText("" + pointIconsCount);
        text = rootView.findViewById(R.id.restore_TV_areaicons);
        if (text != null) text.setText("" + areaIconsCount);
        text = rootView.findViewById(R.id.restore_TV_routeicons);
        if (text != null) text.setText("" + routeIconsCount);
    }

    /**
     * Wires the two restore buttons on the restore page: one opens a picker for a zip file and the
     * other loads the bundled demo archive. Both mark restore as the running operation and go
     * through startRestore, so both get the same confirmation rule.
     */
    private void setupRestoreButtons(ViewGroup rootView) {
        if (getView() == null) return;
        View button = rootView.findViewById(R.id.restore_restore);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backingUp = false;
                restoring = true;
                erasing = false;
                // The start location is derived the same way as in startBackup, with "Backups"
                // appended to the app-folder URI.
                Uri uri1 = Uri.parse(storageLocation.appFolder);
                Log.d("MobileTopographerGIS", "BackupFragment.prepareRestoreButtons(uri=" + uri1 + "):...");
                uri1 = Uri.withAppendedPath(uri1, "Backups");
                Log.d("MobileTopographerGIS", "BackupFragment.prepareRestoreButtons(uri2=" + uri1 + "):...");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final DocumentFile doc = DocumentFile.fromTreeUri(getContext(), uri1);
                    Log.d("MobileTopographerGIS", "BackupFragment.prepareRestoreButtons(doc=" + UriResolver.getDisplayPath(getContext(), doc.getUri()) + "):...");
                    uri1 = doc.getUri();
                } else {
                    final DocumentFile doc = DocumentFile.fromSingleUri(getContext(), uri1);
                    uri1 = doc.getUri();
                }

                // ACTION_OPEN_DOCUMENT takes no suggested name, so null is passed, and the zip
                // MIME type limits which files can be picked.
                documentPicker.configure(
                        2,
                        Intent.ACTION_OPEN_DOCUMENT,
                        null,
                        "application/zip",
                        uri1, false,
                        new ActivityLauncher.ResultCallback() {
                            @Override
                            public void onUriSelected(Uri folder, int purpose) {
                                if (purpose == 2) {
                                    if (folder != null)
                                        startRestore(folder);
                                }
                            }

                            @Override
                            public void onUrisSelected(Uri[] uris, int purpose) { }

                            @Override
                            public void onCancelled(int purpose) {
                                MapUtils.showToastResource(getContext(), R.drawable.ic_menu_backup_color, R.string.restore_cancelled, Toast.LENGTH_LONG);
                            }
                        });
                documentPicker.launch();
            }
        });
        button = rootView.findViewById(R.id.restore_demo);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backingUp = false;
                restoring = true;
                erasing = false;
                // The demo archive is read from the "demo" folder in the internal files directory.
                // A restore clears only the four photo folders, so this archive itself is not
                // removed by the restore.
                String filename = getContext().getFilesDir().toString () + File.separator + "demo" + File.separator + "DemoData_01.zip";
                startRestore(Uri.fromFile(new File(filename)));
            }
        });
    }

    /**
     * When all ten counts are zero, no existing data can be lost, so the restore starts at once;
     * otherwise showRestoreConfirm asks first. With 2 surveys and nothing else, for example, the
     * sum is 2 and the dialog appears.
     */
    public void startRestore(Uri uri) {
        if(surveysCount + entitiesCount + shapesCount + pointsCount + areasCount +
                routesCount + surveyIconsCount + pointIconsCount + areaIconsCount + routeIconsCount == 0) {
            new RestoreTask(MyApplication.gisEngine).execute(uri);
        } else {
            showRestoreConfirm(uri);
        }
    }

    /**
     * Restores an archive in two passes over the zip. The first pass only checks that the entry
     * "database/gis.db" is present; the second, which runs after the current database and photos
     * are deleted, extracts every entry. It returns 0 on success, -2 when cancelled and -1 on
     * failure.
     */
    private class RestoreTask extends AsyncTask<Uri, Void, Integer> {
        private DataManager database;
        private final int bufferSize = 1024 * 1;

        public RestoreTask(DataManager topographer) {
            super();
            database = topographer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show the restoring status row
            updateStatusRow(2, true);
            backingUp = false;
            restoring = true;
            erasing = false;
            cancelling = false;
        }

        @Override
        protected Integer doInBackground(Uri... params) {
            if (cancelling) return -2;

            Uri filename = params[0];
            // A null or empty URI ends the task with -1 before any stream is opened or any data is
            // touched.
            if (null != filename && !filename.toString().isEmpty()) {
                final String fileExt = MapUtils.getFileExtension(getContext(), params[0]);
                if (!fileExt.equalsIgnoreCase("ZIP")) {
                    final DocumentFile doc = DocumentFile.fromSingleUri(getContext(), params[0]);
                    if (doc.getType() == "application/zip") {
                        Log.e("MobileTopographerGIS", "BackupFragment do_restore_AT.doInBackground(): uri=" + params[0]);
                        Log.e("MobileTopographerGIS", "BackupFragment do_restore_AT.doInBackground(): Zip file wrong extension!");
                        return -1;
                    }
                }
            } else {
                Log.e("MobileTopographerGIS", "BackupFragment do_restore_AT.doInBackground(): filename null is empty!");
                return -1;
            }

            // Set only when an entry is named exactly "database/gis.db", the path BackupTask
            // writes. An archive holding only photo entries therefore returns -1 before the
            // database is closed, leaving existing data untouched.
            boolean hasDatabase = false;

            InputStream fileInputStream = null;
            ZipInputStream zis = null;
            try {
                fileInputStream = getContext().getContentResolver().openInputStream(params[0]);
                zis = new ZipInputStream(fileInputStream);

                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if(entry.getName().equals("database/gis.db")) {
                        hasDatabase = true;
                        break;
                    }
                }
                // Both streams are closed after this pass, and the extraction pass below reopens
                // the URI.
                zis.close();
                fileInputStream.close();
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment do_restore_AT.doInBackground(): " + ex.getMessage());
                closeQuietly(zis);
                closeQuietly(fileInputStream);
                return -1;
            }

            if(!hasDatabase) {
                Log.e("MobileTopographerGIS", "BackupFragment do_restore_AT.doInBackground(): Zip file contains no gis.db");
                return -1;
            }

            // The last point where a cancel request prevents any change; past here the old data is
            // being replaced.
            if (cancelling) return -2;

            //here we should close database manager.
            database.closeDatabase();

            // deleteDatabase returns false when no database file was removed; the task then
            // reopens the old database, leaves the photos alone and returns -1.
            boolean didDelete = getContext().deleteDatabase("gis.db");
            if (!didDelete) {
                try {
                    database.openDatabase();
                } catch (StorageException ex) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                }
                return -1;
            }

            // From here on the old data is gone, so a later failure leaves a partly restored store
            // rather than the previous one.
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "surveyphotos"));
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "pointphotos"));
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "areaphotos"));
            clearDirectory(new File(getContext().getFilesDir() + File.separator + "routephotos"));

            FileOutputStream fos = null;
            try {
                // ZipInputStream reads forward only and the first pass consumed and closed the
                // stream, so the URI is opened again for extraction.
                fileInputStream = getContext().getContentResolver().openInputStream(params[0]);
                zis = new ZipInputStream(fileInputStream);
                byte[] buffer = new byte[bufferSize];
                ZipEntry entry = null;

                while ((entry = zis.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        fos = null;
                        // Only the last path part is compared, so an entry named gis.db in any
                        // folder goes to the database path. For example, "database/gis.db" goes to
                        // the database path and "surveyphotos/a.jpg" goes to "surveyphotos/a.jpg"
                        // under the files directory.
                        String entryName = new File(entry.getName()).getName();
                        if (entryName.equals("gis.db")) {
                            // The database is written straight over the app's database path.
                            // deleteDatabase above has already removed the old file.
                            fos = new FileOutputStream (getContext().getDatabasePath("gis.db"));
                        } else {
                            // skip entries that would be written outside the files directory
                            File target = new File(getContext().getFilesDir(), entry.getName());
                            if (!target.getCanonicalPath().startsWith(getContext().getFilesDir().getCanonicalPath() + File.separator)) {
                                zis.closeEntry();
                                continue;
                            }
                            // The entry's parent folder under the files directory is passed to
                            // checkFilePath before FileOutputStream opens the file there.
                            ExportWriter.checkFilePath(getContext().getFilesDir() + File.separator + (new File(entry.getName()).getParent()));
                            fos = new FileOutputStream(getContext().getFilesDir() + File.separator + entry.getName());
                        }

                        int len = 0;
                        // Copies the entry in chunks of at most bufferSize bytes. bo is reset
                        // after each write, so every write carries only the latest chunk. A
                        // 2500-byte entry can arrive as 1024, 1024 and 452 bytes, though read may
                        // return fewer bytes per call.
                        while ((len = zis.read(buffer)) != -1) {
                            bo.write(buffer, 0, len);
                            fos.write(bo.toByteArray());
                            bo.reset();
                        }
                        fos.close();
                    } else {
                        // Only directory entries for the four known photo folders lead to a
                        // checkFilePath call; any other directory entry is passed over.
                        switch(entry.getName()) {
                            case "surveyphotos":
                                ExportWriter.checkFilePath(getContext().getFilesDir() + File.separator + "surveyphotos");
                                break;
                            case "pointphotos":
                                ExportWriter.checkFilePath(getContext().getFilesDir() + File.separator + "pointphotos");
                                break;
                            case "areaphotos":
                                ExportWriter.checkFilePath(getContext().getFilesDir() + File.separator + "areaphotos");
                                break;
                            case "routephotos":
                                ExportWriter.checkFilePath(getContext().getFilesDir() + File.separator + "routephotos");
                                break;
                        }
                    }
                    zis.closeEntry();
                }
                zis.close();
                fileInputStream.close();
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                closeQuietly(fos);
                closeQuietly(zis);
                closeQuietly(fileInputStream);
                try {
                    database.openDatabase();
                } catch (StorageException exc) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + exc.getMessage());
                }
                return -1;
            }

            try {
                database.openDatabase();
            } catch (StorageException ex) {
                Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            restoring = false;
            if (result == 0)
                MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.restore_completed, Toast.LENGTH_LONG);
            else if (result == -2)
                MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.restore_cancelled, Toast.LENGTH_LONG);
            else
                MapUtils.showToastResource(getContext(), R.drawable.load_list, R.string.restore_error, Toast.LENGTH_LONG);
            if (getView() != null)
                updateStatusRow(2, false);
            if (database != null) database.requestInfo("BackupFragmentGetStatistics");
            super.onPostExecute(result);
        }

        /**
         * Empties a photo folder while keeping the folder itself; a missing path is ignored.
         */
        private void clearDirectory(File targetDirectory) {
            if (!targetDirectory.exists()) return;
            if (targetDirectory.isDirectory()) {
                for (File child : targetDirectory.listFiles()) {
                    deleteRecursively(child);
                }
            }
        }
        /**
         * Deletes depth-first so that each directory is already empty when File.delete is called
         * on it; a failed delete is not reported.
         */
        private void deleteRecursively(File fileOrDirectory) {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    for (File child : fileOrDirectory.listFiles()) {
                        deleteRecursively(child);
                    }
                }
                try {
                    fileOrDirectory.delete();
                } catch (SecurityException ex) {
                    Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Used on error paths so that a failure while closing is only logged and does not replace the
     * task's result; null is accepted because a stream may not have been opened yet.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ex) {
            Log.e("MobileTopographerGIS", "BackupFragment " + ex.getMessage());
        }
    }

    /**
     * Drives the single status row on the fragment's view. Status 1 shows the backing-up text, 2
     * shows restoring, and any other value, such as the 3 that EraseTask passes, shows erasing.
     * Without a view nothing happens.
     */
    private void updateStatusRow(int status, boolean visible) {
        if (getView() != null) {
            TextView text = getView().findViewById(R.id.backup_TV_backuprestore);
            text.setText(status == 1 ? R.string.backingup : status == 2 ? R.string.restoring : R.string.erasing);
            getView().findViewById(R.id.backup_LL_backuprestore).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (host != null) {
            host.onPagesReady();
        }

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Releasing Back during a backup that has no pending cancel sets cancelling and
                // consumes the key; the running BackupTask notices the flag at its next check. In
                // every other case the key passes on with false.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!cancelling && backingUp) {
                        cancelling = true;
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("selectedTab", selectedTab);
        state.putString("filename", filename);
        state.putString("filenameToBackup", backupFilename);
        state.putBoolean("cancelling", cancelling);
        state.putBoolean("backingup", backingUp);
        state.putBoolean("restoring", restoring);
        state.putBoolean("erasing", erasing);
        state.putInt("surveysCount", surveysCount);
        state.putInt("entitiesCount", entitiesCount);
        state.putInt("shapesCount", shapesCount);
        state.putInt("pointsCount", pointsCount);
        state.putInt("areasCount", areasCount);
        state.putInt("routesCount", routesCount);
        state.putInt("surveyIconsCount", surveyIconsCount);
        state.putInt("pointIconsCount", pointIconsCount);
        state.putInt("areaIconsCount", areaIconsCount);
        state.putInt("routeIconsCount", routeIconsCount);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Implemented by the attaching activity to learn, through onPagesReady, that the fragment's
     * view and pager have been created.
     */
    public interface BackupHost {
        void onPagesReady();
    }
}
