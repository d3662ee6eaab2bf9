/*
 * Hosts the app's single screen, which holds a navigation drawer, a toolbar and one fragment
 * container, and runs a staged startup chain before the first screen appears. The int initStep
 * walks from 0 to 8: permissions, exit receiver, service binding, billing connection, asset
 * install, app folders, subscription check, first screen, ready. Each step advances either at once
 * or from the callback it waits on, and pendingInitStep marks a step for onResume to run again.
 * Drawer picks and list clicks go through navigateToItem, which records a pending menu id, pending
 * arguments and a shared-element view that openFragment later consumes. Fragments report what they
 * show through callbacks that set visibleFragment, and onBackPressed uses that code to choose the
 * parent screen.
 */
package com.velrinex.mobiletopographergis;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.velrinex.mobiletopographergis.DialogFragments.AboutDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AppFolderDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.VelrinexDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.BuySubscriptionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DisplaySubscriptionsDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExitDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.HelpDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.OpenLicensesDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.PermissionDialogFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.AreaReadingsFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.AreasFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.BackupFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.BlankFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.CalibrateFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.ConvertFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.CurrentPositionFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.DriveMeFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.LegInfoDataFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.RouteReadingsFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.RoutesFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SkyCompassFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SkyDomeFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.Survey3dTerrainFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveyDetailsFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveyMapFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveysFragment;
import com.velrinex.mobiletopographergis.Weather.WeatherFragment;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.BillingHelper;
import unnamed.CustomTypefaceSpan;
import unnamed.FullPoint;
import unnamed.GnssConstellation;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.ServiceStarter;
import unnamed.SignatureVerifier;
import unnamed.StorageException;
import unnamed.UriResolver;

/**
 * The activity implements the callback interfaces of its fragments and dialogs itself, so each
 * fragment reports to its host and the navigation codes (selectedFragment, visibleFragment,
 * callingFragment) are kept in this one class.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        BlankFragment.BlankFragmentListener,
        SurveysFragment.SurveyActionListener,
        SurveyDetailsFragment.Callback,
        SurveyMapFragment.MapActionListener,
        Survey3dTerrainFragment.TerrainHost,
        AreasFragment.AreaActionListener,
        AreaReadingsFragment.AreaReadingsListener,
        RoutesFragment.RouteActionListener,
        RouteReadingsFragment.ProgressListener,
        LegInfoDataFragment.LegInfoListener,
        PermissionDialogFragment.PermissionListener,
        CurrentPositionFragment.PositionFragmentListener,
        DriveMeFragment.DriveMeCallback,
        ConvertFragment.ConvertListener,
        CalibrateFragment.ModeListener,
        SkyCompassFragment.SkyCompassCallback,
        SkyDomeFragment.SkyDomeListener,
        WeatherFragment.WeatherListener,
        BuySubscriptionDialogFragment.CancelCallback,
        BackupFragment.BackupHost {
    /**
     * Static reference set in onCreate before any init step runs; billing and purchase callbacks
     * use it to reach runOnUiThread and finish, and refreshMenuState uses it as the context for
     * loading settings.
     */
    public static Context activityInstance;
    /**
     * Created fresh in onCreate and overwritten on every onLocationUpdate from the tracker with
     * the latest latitude, longitude, height and horizontal accuracy under the configured CRS
     * code; other code reads it through getDataStore.
     */
    public FullPoint dataStore;

    /**
     * The step of the initialization.
     * <ol start="0">
     *     <li>checkPermissions()
     *     <li>registerExitReceiver()
     *     <li>startAndBindService()
     *     <li>initializeBilling()
     *     <li>checkAssetsInstalled()
     *     <li>prepareAppFolders()
     *     <li>loadSubscriptions()
     *     <li>finishInitialization()
     *     <li>ready
     * </ol>
     */
    public int initStep = 0;

    /**
     * The initialization was interrupted; on resume it continues from the step where it was left.
     */
    public boolean pendingInitStep;

    /**
     * Fragment references are filled both by onAttachFragment, which also covers fragments the
     * manager restores after recreation, and by openFragment when it creates them; list screens
     * are reused once created while detail screens get a new instance per opening.
     */
    public BlankFragment blankFragment;
    public SurveysFragment surveysFragment;
    public SurveyDetailsFragment surveyDetailsFragment;
    public SurveyMapFragment surveyMapFragment;
    public Survey3dTerrainFragment survey3dTerrainFragment;
    public AreasFragment areasFragment;
    public AreaReadingsFragment areaReadingsFragment;
    public RoutesFragment routesFragment;
    public RouteReadingsFragment routeReadingsFragment;
    public LegInfoDataFragment legInfoDataFragment;
    public CurrentPositionFragment currentPositionFragment;
    public ConvertFragment convertFragment;
    public DriveMeFragment driveMeFragment;
    /**
     * The three calibration fields hold the same class; onAttachFragment tells them apart by
     * getMode() 0, 1 or 2, matching the modes openFragment passes to
     * CalibrateFragment.newInstance.
     */
    public CalibrateFragment calibrateMapsFragment;
    public CalibrateFragment calibrateOnMapFragment;
    public CalibrateFragment calibrateKnownPointFragment;
    public SkyCompassFragment skyCompassFragment;
    public SkyDomeFragment skyDomeFragment;
    public WeatherFragment weatherFragment;
    public BackupFragment backupFragment;
    /**
     * Preferences of the application.
     */
    public AppSettings appPreferences;

    /**
     * Fetches the appPreferences
     *
     * @param activity The instance of MainActivity.
     * @return The settings of the application.
     */
    public static AppSettings getAppPreferences(MainActivity activity) {
        return activity.appPreferences;
    }

    /**
     * Sets the appPreferences
     *
     * @param activity        The instance of MainActivity.
     * @param settings        The settings to set.
     * @return The settings that were set.
     */
    public static AppSettings setAppPreferences(MainActivity activity, AppSettings settings) {
        // Replaces the whole settings object; the folder picker callback uses this after writing
        // the new folder preference so later code sees the selected folder.
        activity.appPreferences = settings;
        return settings;
    }

    /**
     * The navigation drawer side panel.
     */
    public NavigationView navigationView;
    /**
     * Used to select the folder for backups and exports.
     */
    public ActivityLauncher folderPicker;

    /**
     * Fetches the navigation drawer side panel.
     *
     * @param activity The instance of MainActivity.
     * @return NavigationView instance
     */
    public static NavigationView getNavigationView(MainActivity activity) {
        return activity.navigationView;
    }

    /**
     * An invisible fragment holding the MTGISService
     */
    public ServiceHolderFragment serviceHolder;

    /**
     * Returns the MTGISService of this app
     *
     * @return Instance of MTGISService
     */
    public MTGISService getService() {
        // Reads the field once into a local so the null check and the call use the same holder
        // reference.
        ServiceHolderFragment serviceHolder = this.serviceHolder;
        if (serviceHolder != null) {
            // The holder only carries a service after onServiceConnected stores it, and loses it
            // again on disconnect, so callers must handle null during init steps 0 to 2.
            return serviceHolder.getService();
        }
        return null;
    }

    /**
     * Created in initializeBilling during init step 3; loadSubscriptions at step 6 passes it to
     * BillingHelper, so it depends on step 3 having run first.
     */
    public BillingClient billingClient;

    /**
     * Fetches the billingClient
     *
     * @return billingClient
     */
    public BillingClient getBillingClient2() {
        return this.billingClient;
    }

    /**
     * Sentinel -99 meaning no fragment is waiting to open; openFragment, onResume and the list
     * click handlers compare pendingItemId against it.
     */
    public final int unsetItemId = -99;
    /**
     * The exit dialog has to be shown as soon as the activity is resumed.
     */
    public boolean requestToExit = false;
    /**
     * A broadcast receiver that handles the exit intent.
     */
    public final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is also registered for connectivity changes, so the action check lets
            // only the exit action through and connectivity broadcasts are ignored.
            if (intent.getAction().equals("com.velrinex.mobiletopographergis.action.EXIT")) {
                // When the activity is in the foreground the exit dialog shows at once; otherwise
                // the request is stored and onResume shows the dialog and clears the flag.
                if (isActivityResumed(MainActivity.this)) {
                    showExitDialogOf(MainActivity.this);
                } else {
                    requestToExit = setRequestToExit(MainActivity.this, true);
                }
            }
        }
    };

    /**
     * True between onResume and onPause; it is saved and restored with the instance state so a
     * recreated activity starts with the value it had.
     */
    public boolean activityResumed = false;

    /**
     * Fetches a flag about whether this activity is on resume state or not.
     *
     * @param activity The instance of MainActivity
     * @return True if this activity is on resume state, otherwise False.
     */
    public static boolean isActivityResumed(MainActivity activity) {
        return activity.activityResumed;
    }

    /**
     * Set while the essential permissions are being asked.
     */
    public boolean askingPermissions = false;

    /**
     * A task for asynchronous installation of the assets folders to the app files folder.
     */
    public class InstallAssetsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Installs the grid files and the demo data.
         *
         * @param params not used
         * @return error code as described in {@link #installFolder(String, String)}
         */
        @Override
        public Integer doInBackground(Void... params) {
            // Grid files are installed before the demo set, and the first nonzero code is returned
            // at once, so a grid failure leaves the demo folder untouched and skips the old demo
            // cleanup.
            int installed = installFolder("gridfiles", getFilesDir().toString());
            if (installed != 0) {
                return installed;
            }
            installed = installFolder("demo", getFilesDir().toString());
            if (installed != 0) {
                return installed;
            }
            // Reached only when both folders returned 0, so the legacy demo folder is moved after
            // the new demo folder exists.
            deleteOldDemoFolder();
            return installed;
        }

        /**
         * Deletes the old "DemoData_01.zip" file from "Backups/Demo", moves the rest of the
         * files of that folder to "demo" and deletes the old folder.
         */
        public final void deleteOldDemoFolder() {
            // Moves a legacy Backups/Demo folder into the installed demo folder: the old zip is
            // deleted first so it is not carried over, each remaining file is moved and its source
            // deleted, then the emptied folder is removed; any exception is logged and ignored.
            String demoPath = getFilesDir() + File.separator + "demo";
            String tmpPath = getFilesDir() + File.separator + "Backups" + File.separator + "Demo";
            try {
                if (new File(tmpPath).exists()) {
                    new File(tmpPath + File.separator + "DemoData_01.zip").delete();
                    // move files
                    for (File file : new File(tmpPath).listFiles()) {
                        // The source is deleted after the move call so the legacy folder can be
                        // removed once it is empty.
                        MapUtils.moveFile(file, new File(demoPath));
                        file.delete();
                    }
                    new File(tmpPath).delete();
                }
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", "MainActivity.installAssets_AT().deleteOldDemoFile(): " + e.getMessage());
            }
        }

        /**
         * Called after the assets have been copied; shows the proper warning dialog on error.
         *
         * @param errorCode the code returned by doInBackground
         */
        @Override
        public void onPostExecute(Integer errorCode) {
            // Runs on the UI thread after doInBackground; showAssetError either shows a warning
            // whose OK button advances the init chain or advances it directly.
            super.onPostExecute(errorCode);
            showAssetErrorOf(MainActivity.this, errorCode);
        }

        /**
         * Copies all files from folder assets->{@code folderName} to {@code path}.
         * <br>
         * Returns:
         * <ul>
         * <li><b>0</b>, operation succeed.
         * <li><b>3</b>, unable to delete files that do not exist in assets.
         * <li><b>4</b>, unable to read the assets or build a path.
         * <li><b>5</b>, unable to create folder.
         * <li><b>6</b>, security exception.
         * <li><b>7</b>, unable to copy asset.
         * <li><b>9</b>, unable to get list of files.
         * </ul>
         *
         * @param folderName    The name of the folder in assets.
         * @param path          path to copy
         * @return error code.
         */
        public final int installFolder(String folderName, String path) {
            // Syncs one asset folder into the files directory: it lists the assets, creates the
            // target folder, copies every asset whose file is missing, then deletes stored files
            // that are no longer listed. Example: assets a and b with stored files a and c copies
            // b, keeps a as it is and deletes c, returning 0 when all of that works.
            AssetManager assetManager = getApplicationContext().getAssets();
            String[] files;

            try {
                // A failure to list the asset folder returns 4 before anything is created on disk.
                files = assetManager.list(folderName);
            } catch (IOException e) {
                return 4;
            }
            File fileOrFolder;
            try {
                fileOrFolder = new File(path + File.separator + folderName);
            } catch (NullPointerException e) {
                Log.e("MobileTopographerGIS", "MainActivity installAssets_AT.installFolder(): checking for existence of folder->" + e.getMessage());
                return 4;
            }

            // The target folder is created with all parents; mkdirs returning false gives 5 and a
            // SecurityException gives 6, both before any file is copied.
            if (!fileOrFolder.exists()) { //create folder
                try {
                    if (!fileOrFolder.mkdirs()) //case of folder creation error
                    {
                        return 5;
                    }
                } catch (SecurityException e) {
                    Log.e("MobileTopographerGIS", "MainActivity.installAssetsAT.doInBackground(): CANNOT write to media: " + fileOrFolder.toString());
                    return 6; //security exception
                }
            }
            boolean success = true;
            for (String filename : files) {
                File dstFile;
                try {
                    dstFile = new File(fileOrFolder.toString() + File.separator + filename);
                } catch (NullPointerException e) {
                    Log.e("MobileTopographerGIS", "MainActivity installAssets_AT.installFolder(): checking for existence of file->" + e.getMessage());
                    return 4;
                }
                // Only missing files are copied; a file already present keeps its contents even
                // when the asset of the same name differs.
                if (!dstFile.exists()) { //copy file
                    // Try-with-resources closes both streams even when the copy fails; one failed
                    // file only sets success to false and the loop goes on with the next asset.
                    try (InputStream in = assetManager.open(folderName + File.separator + filename);
                         OutputStream out = new FileOutputStream(fileOrFolder.toString() + File.separator + filename)) {
                        MapUtils.copyStream(in, out);
                        out.flush();
                    } catch (IOException | NullPointerException e) {
                        Log.e("MobileTopographerGIS", "MainActivity.installAssetsAT.doInBackground(): ERROR copying asset file " + dstFile.toString() + " to storage media");
                        success = false;
                    }
                }
            }
            // Copy errors so far become code 7, which the cleanup below may replace with 9 or keep
            // over 3.
            int result = 0;
            if (!success) {
                result = 7; //copy error
            }

            //check if old files must be deleted
            boolean deleted = true;
            // The stored folder is compared against the asset names so files left from an older
            // asset set are removed.
            List<String> assets = Arrays.asList(files);
            File dir = fileOrFolder;
            String[] storedFiles = dir.list();

            // A null listing of the target folder gives 9, overriding an earlier 7.
            if (storedFiles == null) {
                result = 9;
            } else { //for each file stored check if exist in assets
                for (String fileName : storedFiles) {
                    if (!assets.contains(fileName)) {
                        try {
                            File removeFile = new File(dir.toString() + File.separator + fileName);
                            if (!removeFile.delete()) {
                                deleted = false;
                            }
                        } catch (NullPointerException e) {
                            deleted = false;
                            Log.e("MobileTopographerGIS", "MainActivity installAssets_AT.installFolder(): ERROR deleting file->" + e.getMessage());
                        }
                    }
                }
                if (!deleted) {
                    // Math.max keeps the higher code, so a copy error outranks a delete error:
                    // result 7 with a failed delete stays 7, while result 0 with a failed delete
                    // becomes 3.
                    result = Math.max(result, 3);
                }
            }
            return result;
        }
    }
    /**
     * Default application folder on external storage
     */
    public final String appFolderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "MobileTopographerGIS";

    /**
     * selectedFragment is the code passed to navigateToItem for the chosen destination: 1 surveys,
     * 2 areas, 3 routes, 4 location, 5 convert, 6 drive me, 7 satellites, 8 augmented reality, 9
     * weather, 10 to 12 calibrations, 14 backup, 21 area readings, 22 route readings, 23 leg info,
     * 101 survey details, 102 survey map, 103 terrain.
     */
    public int selectedFragment = 0;
    /**
     * Code of the screen that has reported itself through its ready callback, using the same
     * numbers as selectedFragment; -1 means nothing has been shown yet, which finishInitialization
     * uses to open the surveys list.
     */
    public int visibleFragment = -1;
    /**
     * Set to 1, 2 or 3 when the surveys, areas or routes list reports ready; onBackPressed uses it
     * to return from the map (102) or terrain (103) to the list that opened them.
     */
    public int callingFragment = 0;

    /**
     * Menu id of the current destination, saved and restored; setupDrawer uses it for the checked
     * item and the toolbar subtitle, and onBackPressed sets it to the parent list before
     * navigating back.
     */
    public int selectedItemId = R.id.nav_velrinex;

    /**
     * A tag for the retained fragment holding the service
     */
    public final String serviceHolderTag = "ServiceHolderFragment";
    /**
     * The connection to the service
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // cast the IBinder and get the service instance
            MTGISService.LocalBinder binder = (MTGISService.LocalBinder) service;
            // Without a holder the service is not kept and the init chain stays at step 2.
            if (serviceHolder != null) {
                serviceHolder.setService(binder.getService());
                serviceHolder.getService().setListener(serviceListener); // Register
                serviceHolder.getService().getLocationTracker().addListener(gpsListener);

                // The tracker may have just become available through the service, so the drawer
                // switches and lamps are refreshed here.
                refreshMenuState();
                if (initStep == 2) {
                    initStep++;
                    pendingInitStep = true;
                    runInitStepOf(MainActivity.this, initStep);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i("MobileTopographerGIS", "MainActivity serviceConnection.onServiceDisconnected(): to " + arg0);
            if (serviceHolder != null) {
                serviceHolder.setService(null);
            }
            // Losing the service ends the activity; finish also stops the service.
            finish();
        }
    };

    /**
     * onRetryRequired reruns the subscription query, and onReady publishes the service's
     * topographer helper to MyApplication, which navigateToItem needs before it can open or close
     * the survey database.
     */
    public final MTGISService.ServiceListener serviceListener = new MTGISService.ServiceListener() {

        @Override
        public void onRetryRequired() {
            loadSubscriptionsOf(MainActivity.this);
        }

        @Override
        public void onReady() {
            MyApplication.setTopographer(getService().getTopographerHelper());
        }
    };

    /**
     * State for counting fast clicks on the drawer header logo, updated by the listener set in
     * setupNavigationHeader.
     */
    public long lastLogoClickTime = 0L;
    public int logoClickCount = 0;
    /**
     * Listener to the tracker for location service information
     */
    public final LocationTracker.TrackerListener gpsListener = new LocationTracker.TrackerListener() {

        @Override
        public void onFixStatusChanged(int calibration_status0, int calibration_status1, int calibration_status2) {
            updateCalibrationIconsOf(MainActivity.this);
            updateCalibrationSwitchesOf(MainActivity.this);
        }

        @Override
        public void onLocation(Location location) {
            //update mag declination
            if (location != null && MyApplication.getSensorHelper() != null && MyApplication.getSensorHelper().isActive()) {
                // The declination is derived from the reported latitude, longitude and altitude at
                // the current time, and is only computed while the sensor helper exists and is
                // active.
                GeomagneticField geomagneticField = new GeomagneticField(
                        (float) location.getLatitude(),
                        (float) location.getLongitude(),
                        (float) location.getAltitude(),
                        System.currentTimeMillis());
                MyApplication.getSensorHelper().setDeclination(geomagneticField.getDeclination());
            }
        }

        @Override
        public void onEvent(int code) {
            // Event codes only decide which drawer widgets to refresh; -5 also shows a toast, and
            // the remaining codes are ignored.
            switch (code) {
                case -5:
                    MapUtils.showToastResource(MainActivity.this, R.drawable.satellite_dark, R.string.actgps, Toast.LENGTH_LONG);
                    updateLocationSwitchOf(MainActivity.this);
                    updateLocationIconOf(MainActivity.this);
                    break;
                case -1:
                    updateLocationSwitchOf(MainActivity.this);
                    updateLocationIconOf(MainActivity.this);
                    break;
                case 1:
                case 5:
                    // Codes 1 and 5 also ask the tracker to inject aiding data before the switch
                    // and lamp are refreshed.
                    if (MyApplication.getLocationTracker() != null) {
                        MyApplication.getLocationTracker().injectAidingData();
                    }
                    updateLocationSwitchOf(MainActivity.this);
                    updateLocationIconOf(MainActivity.this);
                    break;
                case 20:
                case 21:
                case 22:
                    updateLocationIconOf(MainActivity.this);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFlagChanged(int flag, boolean status) {
            updateCalibrationSwitchesOf(MainActivity.this);
        }

        @Override
        public void onEstimates(double lat, double lon, double alt, double lastLat, double lastLon, double distance,
                                double scl, double sod, int snrs, int snrsAll) {
            // not needed by the activity
        }

        @Override
        public void onSensorPressure(double mbar, double height) {
            // not needed by the activity
        }

        @Override
        public void onNmeaDop(double pDop, double hDop, double vDop) {
            // not needed by the activity
        }

        @Override
        public void onConverged(double lat, double lon, double height, double hAcc, double vAcc,
                                double geoidHeight, double clkBias, double clkDrift, int fixStatus, int fixType) {
            // not needed by the activity
        }

        @Override
        public void onConstellationStats(int[] totals, float[] snrMean0, float[] snrMean1) {
            // not needed by the activity
        }

        @Override
        public void onWeather(String unit, long sunTime, double sunValue1, double sunValue2, double sunValue3, String phase,
                              int timeZoneDeltaMins, int phaseIndex, double moonValue1, double moonValue2, double moonValue3,
                              double moonValue4, double moonValue5, double moonValue6, double moonValue7, long tideATime,
                              long tideBTime, int tideAHeight, int tideBHeight) {
            // not needed by the activity
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean isFixed) {
            // not needed by the activity
        }

        @Override
        public void onLocationUpdate(double lat, double lon, double height, double hAcc, double vAcc, long time, double geoidHeight, double clkBias, double clkDrift,
                                     int fixStatus, int fixType) {
            // Stores the geodetic position under the CRS code from the current settings, passing
            // an empty string as the second argument; vertical accuracy, time, geoid height and
            // clock values are not stored.
            dataStore.setGeodeticDefault(appPreferences.crsCode, "", lat, lon, height, hAcc);
        }

        @Override
        public void onSatellites(ArrayList satellites, int visibleCount, int usedCount, int[] prns, int[] snrs,
                                 int goodSnrsL1, int goodSnrsL5) {
            // not needed by the activity
        }

        @Override
        public void onNmea(String nmea) {
            // not needed by the activity
        }
    };

    public static MTGISService.ServiceListener getServiceListener(MainActivity activity) {
        return activity.serviceListener;
    }

    public static LocationTracker.TrackerListener getGpsListener(MainActivity activity) {
        return activity.gpsListener;
    }

    /**
     * Selects the item from the navigation drawer and prepares the corresponding fragment.
     *
     * @param item           selected item from the navigation drawer
     * @param fragment       the id of the fragment to open
     * @param needsDatabase  whether the database has to be opened for the fragment
     * @param needsGPS       whether GPS has to be active
     * @param needsCompass   whether Compass has to be active
     * @param forceLandscape whether the orientation has to be locked
     */
    public final void navigateToItem(MenuItem item, int fragment, boolean needsDatabase, boolean needsGPS, boolean needsCompass, boolean forceLandscape) {
        // A true flag locks the screen in its current orientation; otherwise the user's
        // orientation setting applies again.
        if (forceLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        // The database is opened for destinations that need it and closed for those that do, but
        // only once MyApplication has a topographer helper; an open failure shows a toast and
        // navigation still continues.
        if (MyApplication.getTopographer() != null) {
            if (needsDatabase) {
                if (!MyApplication.getTopographer().isDatabaseReady()) {
                    try {
                        MyApplication.getTopographer().openDatabase();
                    } catch (StorageException e) {
                        MapUtils.showToastText(this, R.drawable.warning, "Error opening Surveys Database!", Toast.LENGTH_LONG);
                    }
                }
            } else {
                if (MyApplication.getTopographer().isDatabaseReady()) {
                    MyApplication.getTopographer().closeDatabase();
                }
            }
        }
        updateToolbarSubtitle(item);
        // Choosing the destination that is already selected only refreshes orientation, database
        // and subtitle; pendingItemId stays unset, so the fragment is not opened again.
        if (selectedFragment != fragment) {     // navigate to different fragment
            // Codes 101 to 103 and 21 to 23 are opened with addToBackStack, so leaving one of them
            // pops that transaction first and the back stack does not grow with each visit.
            if (selectedFragment == 101 ||
                    selectedFragment == 102 ||
                    selectedFragment == 103 ||
                    selectedFragment == 21 ||
                    selectedFragment == 22 ||
                    selectedFragment == 23) {
                // pop the transaction from back stack
                getSupportFragmentManager().popBackStack();
            }
            selectedFragment = fragment;
            // Top-level destinations first get the blank placeholder, and the real fragment opens
            // later through openFragment; back-stack destinations skip the placeholder so their
            // shared element transition starts from the list still on screen.
            if (fragment != 101 &&
                    fragment != 102 &&
                    fragment != 103 &&
                    fragment != 21 &&
                    fragment != 22 &&
                    fragment != 23) {
                if (blankFragment == null) {
                    blankFragment = new BlankFragment();
                }
                getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                        replace(R.id.container, blankFragment, "BlankFragment").
                        commitAllowingStateLoss();
            }
            // The menu id waits here until openFragment consumes it, which happens when the drawer
            // closes, on onResume, or right away when a list click handler calls openFragment
            // itself.
            pendingItemId = item.getItemId(); // pending fragment operation
        }
    }

    /**
     * The item id of the next fragment to open.
     */
    public int pendingItemId = unsetItemId;
    /**
     * Next fragment to open may need shared element transition
     */
    public View pendingView = null;
    /**
     * Arguments to send to the next fragment to open when opened.
     */
    public Bundle pendingArgs = new Bundle();
    /**
     * Whether the drawer menu was locked
     */
    public boolean drawerLocked = false;
    /**
     * Last photo path captured
     */
    public String lastPhotoPath = null;

    /**
     * Order matters here: the layout must exist before the drawer is set up, settings are loaded
     * before any init step reads them, and the service holder is ensured before the chain that
     * binds the service. initStep is not restored from the bundle, so a recreated activity runs
     * the chain again from step 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        appPreferences = MapUtils.loadSettings(this);

        // A notification can start the activity with requestToExit set, so onResume shows the exit
        // dialog.
        Bundle extras = getIntent().getExtras();    // pending intents from notifications
        if (extras != null) {
            requestToExit = extras.getBoolean("requestToExit", requestToExit);
        }
        activityInstance = this;

        dataStore = new FullPoint();
        if (savedInstanceState != null) { // recreating from saved instance
            drawerLocked = savedInstanceState.getBoolean("drawerLocked", drawerLocked);
            selectedItemId = savedInstanceState.getInt("selectedItemId", selectedItemId);
            visibleFragment = savedInstanceState.getInt("visibleFragment", visibleFragment);
            selectedFragment = savedInstanceState.getInt("selectedFragment", selectedFragment);
            pendingItemId = savedInstanceState.getInt("pendingItemId", pendingItemId);
            pendingInitStep = savedInstanceState.getBoolean("pendingInitializationStep", pendingInitStep);
            pendingArgs = savedInstanceState.getBundle("pendingArgs");

            callingFragment = savedInstanceState.getInt("callingFragment", callingFragment);
            lastPhotoPath = savedInstanceState.getString("lastPhotoPath");

            requestToExit = savedInstanceState.getBoolean("requestToExit", requestToExit);
            activityResumed = savedInstanceState.getBoolean("isActivityResumed", activityResumed);
            askingPermissions = savedInstanceState.getBoolean("askingPermissions", askingPermissions);
        }
        // firstRun is false after recreation, which makes checkAssetsInstalled skip the asset
        // copy.
        firstRun = (savedInstanceState == null);

        ensureServiceHolder();
        setupDrawer(); // creates navigation drawer menu
        setupNavigationHeader(); // prepares the drawer menu items and header
        setupFolderPicker(); // prepare the folder picker

        runInitStep(initStep);
    }

    /**
     * Creates the fragment holding the service if it is not attached yet
     */
    public final void ensureServiceHolder() {
        // After recreation the retained holder is reported to onAttachFragment when the fragment
        // manager restores it, so the field is already set and no second holder is added.
        FragmentManager fm = getSupportFragmentManager();
        if (serviceHolder == null) {
            // add the fragment
            serviceHolder = new ServiceHolderFragment();
            fm.beginTransaction().
                    add(serviceHolder, serviceHolderTag).
                    commit();
        }
    }

    /**
     * Keeps references to the fragments attached to the activity.
     *
     * @param fragment the attached fragment
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Each attached fragment is matched by type and stored in its field; a fragment that
        // matches none is ignored.
        super.onAttachFragment(fragment);
        if (fragment instanceof BlankFragment)
            blankFragment = (BlankFragment) fragment;
        if (fragment instanceof ServiceHolderFragment)
            serviceHolder = (ServiceHolderFragment) fragment;
        if (fragment instanceof SurveysFragment)
            surveysFragment = (SurveysFragment) fragment;
        if (fragment instanceof SurveyMapFragment)
            surveyMapFragment = (SurveyMapFragment) fragment;
        if (fragment instanceof Survey3dTerrainFragment)
            survey3dTerrainFragment = (Survey3dTerrainFragment) fragment;
        if (fragment instanceof AreasFragment)
            areasFragment = (AreasFragment) fragment;
        if (fragment instanceof AreaReadingsFragment)
            areaReadingsFragment = (AreaReadingsFragment) fragment;
        if (fragment instanceof RoutesFragment)
            routesFragment = (RoutesFragment) fragment;
        if (fragment instanceof RouteReadingsFragment)
            routeReadingsFragment = (RouteReadingsFragment) fragment;
        if (fragment instanceof LegInfoDataFragment)
            legInfoDataFragment = (LegInfoDataFragment) fragment;
        if (fragment instanceof CurrentPositionFragment)
            currentPositionFragment = (CurrentPositionFragment) fragment;
        if (fragment instanceof ConvertFragment)
            convertFragment = (ConvertFragment) fragment;
        if (fragment instanceof DriveMeFragment)
            driveMeFragment = (DriveMeFragment) fragment;
        // CalibrateFragment is checked three times, once per mode, so each mode's instance lands
        // in its own field and a mode other than 0, 1 or 2 is not stored.
        if (fragment instanceof CalibrateFragment) {
            if (((CalibrateFragment) fragment).getMode() == 0)
                calibrateMapsFragment = (CalibrateFragment) fragment;
        }
        if (fragment instanceof CalibrateFragment) {
            if (((CalibrateFragment) fragment).getMode() == 1)
                calibrateOnMapFragment = (CalibrateFragment) fragment;
        }
        if (fragment instanceof CalibrateFragment) {
            if (((CalibrateFragment) fragment).getMode() == 2)
                calibrateKnownPointFragment = (CalibrateFragment) fragment;
        }
        if (fragment instanceof SkyCompassFragment)
            skyCompassFragment = (SkyCompassFragment) fragment;
        if (fragment instanceof SkyDomeFragment)
            skyDomeFragment = (SkyDomeFragment) fragment;
        if (fragment instanceof BackupFragment)
            backupFragment = (BackupFragment) fragment;
        if (fragment instanceof WeatherFragment)
            weatherFragment = (WeatherFragment) fragment;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Inflates the main menu of the app
     *
     * @param menu Menu that contains the main menu of the app
     * @return {@code true} to display the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Called when main menu gets selected
     *
     * @param item selected item of the main menu
     * @return {@code true} if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, company dialog, help, about and exit are handled here; any other id goes to
        // the superclass.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            openSettings();
            return true;
        }
        if (id == R.id.action_velrinex) {
            showVelrinexDialog();
            return true;
        }
        if (id == R.id.action_help) {
            showHelpDialog();
            return true;
        }
        if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        }
        if (id == R.id.action_exit) {
            showExitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when drawer items get selected.
     *
     * @param item Clicked item in the drawer menu
     * @return {@code true}
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        selectedItemId = item.getItemId();
        // Clearing the pending state first keeps arguments and a shared view from an earlier list
        // click out of a drawer navigation.
        pendingItemId = unsetItemId;
        pendingArgs.clear();
        pendingView = null;

        // Each drawer destination passes its fragment code plus database, GPS, compass and
        // orientation-lock flags to navigateToItem; dialog and settings items open directly and
        // leave navigation untouched.
        switch (selectedItemId) {
            case R.id.nav_about:
                showAboutDialog();
                break;
            case R.id.nav_velrinex:
                showVelrinexDialog();
                break;
            case R.id.nav_areas:
                navigateToItem(item, 2, true, false, false, false);
                break;
            case R.id.nav_augmented_reality:
                navigateToItem(item, 8, false, true, true, true);
                break;
            case R.id.nav_backup:
                navigateToItem(item, 14, true, false, false, false);
                break;
            case R.id.nav_cal_knownpoint:
                navigateToItem(item, 12, false, false, false, false);
                break;
            case R.id.nav_cal_maps:
                navigateToItem(item, 10, false, false, false, false);
                break;
            case R.id.nav_cal_onmap:
                navigateToItem(item, 11, false, false, false, false);
                break;
            case R.id.nav_convert:
                navigateToItem(item, 5, false, false, false, false);
                break;
            case R.id.nav_driveme:
                navigateToItem(item, 6, false, true, true, false);
                break;
            case R.id.nav_exit:
                showExitDialog();
                break;
            case R.id.nav_help:
                showHelpDialog();
                break;
            case R.id.nav_location:
                navigateToItem(item, 4, false, true, false, false);
                break;
            case R.id.nav_route:
                navigateToItem(item, 3, true, false, false, false);
                break;
            case R.id.nav_satellites:
                navigateToItem(item, 7, false, true, false, false);
                break;
            case R.id.nav_settings:
                openSettings();
                break;
            case R.id.nav_subbuy:
                showBuySubscriptionDialog();
                break;
            case R.id.nav_subshow:
                showSubscriptionsDialog();
                break;
            case R.id.nav_surveys:
                navigateToItem(item, 1, true, false, false, false);
                break;
            case R.id.nav_weather:
                navigateToItem(item, 9, false, true, false, false);
                break;
            default:
                break;
        }

        // Closing the drawer triggers onDrawerClosed, which opens the pending fragment set by
        // navigateToItem.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Locks or unlocks the drawer menu.
     *
     * @param locked {@code true} to lock
     */
    public void setDrawerLocked(boolean locked) {
        // The flag is saved with the instance state and reapplied by setupNavigationHeader, so a
        // recreated activity keeps the same items disabled.
        drawerLocked = locked;

        navigationView.getMenu().setGroupEnabled(R.id.drawer_group_actions, !locked);
        navigationView.getMenu().findItem(R.id.drawer_item_tools).getSubMenu().setGroupEnabled(R.id.drawer_group_tools, !locked);
        navigationView.getMenu().findItem(R.id.drawer_item_calibrate).getSubMenu().setGroupEnabled(R.id.drawer_group_calibrate, !locked);
        navigationView.getMenu().findItem(R.id.nav_backup).setEnabled(!locked);
    }

    /**
     * Reloads the settings and refreshes the switches and icons of the drawer menu.
     */
    public void refreshMenuState() {
        // Reloads settings from storage so changes made in SettingsActivity are picked up, then
        // asks the tracker for its default location and redraws the location and calibration
        // switches and lamps.
        appPreferences = MapUtils.loadSettings(activityInstance);

        if (MyApplication.getLocationTracker() != null) {
            MyApplication.getLocationTracker().requestDefaultLocation();
        }
        updateLocationSwitch();
        updateLocationIcon();
        updateCalibrationSwitches();
        updateCalibrationIcons();
    }

    @Override
    public void onResume() {
        // Runs deferred work in order: a stored exit request, a drawer refresh, a fragment that
        // could not open while paused, and an init step that was left pending.
        super.onResume();
        activityResumed = true;
        if (requestToExit) { // show app exit dialog
            requestToExit = false;
            showExitDialog();
        }

        refreshMenuState();

        // A navigation that was recorded but not opened, for example while the activity was paused
        // or after recreation, opens here with the pending view.
        if (pendingItemId != unsetItemId) {
            openFragment(pendingItemId, pendingView);
        }
        if (pendingInitStep) {
            runInitStep(initStep);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // initStep itself is not saved; only the pending flag is, and onCreate starts the chain
        // again from step 0.
        super.onSaveInstanceState(outState);
        outState.putBoolean("drawerLocked", drawerLocked);
        outState.putInt("selectedItemId", selectedItemId);
        outState.putInt("selectedFragment", selectedFragment);
        outState.putInt("visibleFragment", visibleFragment);
        outState.putInt("pendingItemId", pendingItemId);
        outState.putInt("callingFragment", callingFragment);
        outState.putBoolean("pendingInitializationStep", pendingInitStep);
        outState.putBundle("pendingArgs", pendingArgs);
        outState.putString("lastPhotoPath", lastPhotoPath);
        outState.putBoolean("requestToExit", requestToExit);
        outState.putBoolean("isActivityResumed", activityResumed);
        outState.putBoolean("askingPermissions", askingPermissions);
    }

    /**
     * Performs the initialization steps of the app.
     *
     * @param step The next step of initialization that should be run.
     */
    public final void runInitStep(int step) {
        // The pending flag is cleared first; a step that cannot finish now sets it again so
        // onResume reruns the same step. The initializing overlay stays visible until step 8 hides
        // it.
        pendingInitStep = false;
        findViewById(R.id.LL_initializing).setVisibility(View.VISIBLE);

        switch (step) {
            case 0: // check permissions first
                // When permissions are missing, checkPermissions shows the dialog and returns
                // false; the chain then continues from onRequestPermissionsResult.
                if (checkPermissions()) {
                    initStep++;
                    pendingInitStep = true;
                    runInitStep(initStep);
                } // else nothing will continue until the permissions are answered
                break;

            case 1: // then register the exit receiver
                registerExitReceiver();
                break;

            case 2: // then start the service
                // The orientation is locked from service start until step 7, so a rotation cannot
                // recreate the activity while the asynchronous steps are in progress.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                ServiceStarter.getInstance().initialize(this);
                // Step 2 advances from onServiceConnected, or is retried on resume when starting
                // the service throws.
                startAndBindService();
                break;
            case 3: // then initialize the billing client
                // Step 3 advances from onBillingSetupFinished when the connection succeeds.
                initializeBilling();
                break;

            case 4: // check asset folder and install if needed
                // Step 4 advances after InstallAssetsTask reports through showAssetError, or at
                // once after recreation.
                checkAssetsInstalled();
                break;
            case 5: // create the app folders
                // Step 5 advances from PrepareAppFoldersTask.onPostExecute, started either
                // directly or by the folder picker callback.
                prepareAppFolders();
                break;
            case 6: // then check purchased subscriptions
                // Step 6 advances when a purchase is found, when a purchase update arrives, or
                // from checkSubscriptionValidity after the buy dialog is cancelled.
                loadSubscriptions();
                break;

            case 7: // open the first navigation point
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                // The orientation is unlocked before the first fragment is opened.
                finishInitialization();
                break;

            case 8: // set ready status
                findViewById(R.id.LL_initializing).setVisibility(View.GONE);
                refreshMenuState();
                break;

            default:
                break;
        }
    }

    /**
     * Performs the initialization steps of activity
     *
     * @param activity The MainActivity of the application
     * @param step     The step to run
     */
    public static void runInitStepOf(MainActivity activity, int step) {
        // Static forwarders such as this one let the inner tasks and anonymous listeners call back
        // into a given activity instance.
        activity.runInitStep(step);
    }

    /**
     * Asks the store for the purchased subscriptions; continues the initialization when one
     * is purchased, otherwise shows the buy subscription dialog.
     */
    public final void loadSubscriptions() {
        // The purchase callbacks may arrive off the UI thread, so advancing the chain is posted to
        // the UI thread. The step check matters because onRetryRequired also calls this after
        // startup, and then only the service backoff is updated.
        BillingHelper.queryPurchasedSubscriptions(billingClient, new BillingHelper.PurchasesListener() {
            @Override
            public void onPurchasesFetched(ArrayList purchases) {
                for (Purchase purchase : (ArrayList<Purchase>) purchases) {
                    // The first purchase in state 1 ends the search; other states are only logged,
                    // and the search goes on with the next purchase.
                    if (purchase.getPurchaseState() == 1) {
                        ((MainActivity) activityInstance).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (initStep == 6) {
                                    initStep++;
                                    runInitStepOf(MainActivity.this, initStep);
                                }
                            }
                        });
                        // A found purchase passes the current time and 0 to the service backoff;
                        // without one it passes -1 and 0.
                        if (getService() != null) {
                            getService().setBackoff(System.currentTimeMillis(), 0);
                        }
                        return;
                    }
                    Log.e("MobileTopographerGIS", "MainActivity.checkPurchasedSubscriptions() Billing.PurchasedSubscriptionsListener.OnPurchasedSubscriptionsFetched(): purchaseState=" + purchase.getPurchaseState());
                }
                // Reached when no purchase is in state 1, including an empty list; the buy dialog
                // is then shown on the UI thread.
                if (getService() != null) {
                    getService().setBackoff(-1L, 0);
                }
                ((MainActivity) activityInstance).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBuySubscriptionOf(MainActivity.this);
                    }
                });
            }

            @Override
            public void onError(int responseCode) {
                // A failed query ends the app after a short toast.
                MapUtils.showShortToastText(MyApplication.getAppContext(), R.drawable.warning, "Cannot get subscriptions from play store");
                ((MainActivity) activityInstance).finish();
            }
        });
    }

    /**
     * Step 1 needs no callback, so it registers the receiver and advances to step 2 at once.
     */
    public final void registerExitReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.velrinex.mobiletopographergis.action.EXIT");
        registerReceiver(exitReceiver, filter);
        initStep++;
        pendingInitStep = true;
        runInitStep(initStep);
    }

    /**
     * Opens the first navigation point if no fragment is visible yet
     */
    public final void finishInitialization() {
        // On a fresh start nothing is visible, so the surveys item is selected and opened:
        // onNavigationItemSelected records the pending id through navigateToItem, and openFragment
        // consumes it without waiting for a drawer close. A recreated activity that already shows
        // a screen keeps it.
        if (visibleFragment == -1) {
            selectedItemId = R.id.nav_surveys;
            navigationView.setCheckedItem(R.id.nav_surveys);
            onNavigationItemSelected(navigationView.getMenu().findItem(selectedItemId));
            openFragment(pendingItemId, pendingView);
        }
        // Advances to step 8 only when the chain is at step 7.
        if (initStep == 7) {
            initStep++;
            pendingInitStep = true;
            runInitStep(initStep);
        }
    }

    /**
     * Updates the switch of the forced location item of the drawer menu.
     */
    public final void updateLocationSwitch() {
        // Changing the checked state here also fires the switch listener from setupMenuSwitches,
        // which adds or removes the tracker's forced GPS requester to match.
        View actionView = navigationView.getMenu().findItem(R.id.nav_activate_location).getActionView();
        if (MyApplication.getLocationTracker() != null) {
            ((SwitchCompat) actionView.findViewById(R.id.ac_extra_switch)).setChecked(MyApplication.getLocationTracker().isForced());
        }
    }

    public static void updateLocationSwitchOf(MainActivity activity) {
        activity.updateLocationSwitch();
    }

    /**
     * Updates the lamp of the location item of the drawer menu.
     */
    public final void updateLocationIcon() {
        // Lamp off while GPS is inactive; when active, green if GNSS is reported available and red
        // otherwise.
        View v = navigationView.getMenu().findItem(R.id.nav_activate_location).getActionView();
        if (MyApplication.getLocationTracker() != null) {
            ((ImageView) v.findViewById(R.id.ac_extra_image)).setImageResource(
                    MyApplication.getLocationTracker().isGpsActive() ?
                            MyApplication.getLocationTracker().isGnssAvailableFlag() ?
                                    R.drawable.lamp_green : R.drawable.lamp_red
                            : R.drawable.lamp_off);
        }
    }

    public static void updateLocationIconOf(MainActivity activity) {
        activity.updateLocationIcon();
    }

    public static FullPoint getDataStore(MainActivity activity) {
        return activity.dataStore;
    }

    public static boolean setRequestToExit(MainActivity activity, boolean flag) {
        activity.requestToExit = flag;
        return flag;
    }

    /**
     * Prepares the picker used to select the app folder
     */
    public final void setupFolderPicker() {
        // The picker asks for a document tree. Selection keeps read and write permission across
        // restarts, writes the tree URI to the appFolder preference with a synchronous commit so
        // the reload sees it, and continues init step 5 with PrepareAppFoldersTask. A cancel
        // continues the same way with the folder still unset, so no backup folders are created.
        folderPicker = new ActivityLauncher(this, 0,
                Intent.ACTION_OPEN_DOCUMENT_TREE, null, null, null, false,
                new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int requestCode) {
                        // keep read and write access to the selected folder
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString("appFolder", uri.toString());
                        editor.commit();
                        setAppPreferences(MainActivity.this, MapUtils.loadSettings(getApplicationContext()));
                        // the main folder has been selected and then prepare its sub-folders
                        new PrepareAppFoldersTask().execute();
                    }

                    @Override
                    public void onCancelled(int requestCode) {
                        MapUtils.showShortToastResource(getApplicationContext(), MapUtils.cachedUnitCode, R.string.nobackupfolderselected);
                        new PrepareAppFoldersTask().execute();
                    }

                    @Override
                    public void onUrisSelected(Uri[] uris, int requestCode) {

                    }
                }
        );
    }

    public boolean firstRun = true;

    /**
     * Installs the assets folders that are used in the app including {@code grid files} and
     * {@code demo set}, on a new activity only.
     */
    public final void checkAssetsInstalled() {
        // Assets are only synced for a new activity; after recreation the step advances at once.
        if (firstRun) {
            findViewById(R.id.LL_loading).setVisibility(View.VISIBLE);
            new InstallAssetsTask().execute();
        } else {
            initStep++;
            pendingInitStep = true;
            runInitStep(initStep);
        }
    }

    /**
     * Creates the internal working folders and the Backups and Exports folders under the selected
     * app folder, then advances the init chain from onPostExecute on the UI thread.
     */
    public class PrepareAppFoldersTask extends AsyncTask<Void, Void, Void> {

        /**
         * Creates a single level only and ignores mkdir failing, so the parent must already exist.
         */
        public final void ensureDirectory(File d) {
            if (!d.exists())
                d.mkdir();
        }

        @Override
        public Void doInBackground(Void... params) {
            String auxDir;
            // The working folders all live directly under the app files directory, which is why
            // the single-level mkdir is enough.
            ensureDirectory(new File(getFilesDir().toString() + File.separator + "cache"));
            ensureDirectory(new File(getFilesDir().toString() + File.separator + "surveyphotos"));
            ensureDirectory(new File(getFilesDir().toString() + File.separator + "pointphotos"));
            ensureDirectory(new File(getFilesDir().toString() + File.separator + "areaphotos"));
            ensureDirectory(new File(getFilesDir().toString() + File.separator + "routephotos"));
            ensureDirectory(new File(getFilesDir().toString() + File.separator + "tmpphotos"));
            // The zip folder is created and then passed to deleteRecursive, which clears its
            // contents at each start.
            ensureDirectory(new File(getFilesDir().toString() + File.separator + "zip"));
            // clean the zip folder
            MapUtils.deleteRecursive(new File(getFilesDir().toString() + File.separator + "zip"));
            // create the backup folders
            if (!appPreferences.appFolder.isEmpty()) {
                // A file URI, as written for the legacy path below Lollipop, gets a Backups folder
                // through plain file calls; a tree URI from the picker goes through DocumentFile,
                // where Backups and Exports are both created.
                if (Uri.parse(appPreferences.appFolder).getScheme().equals("file")) {
                    // it is a file based path
                    ensureDirectory(MapUtils.uriToFile(Uri.parse(appPreferences.appFolder)));
                    auxDir = MapUtils.uriToFile(Uri.parse(appPreferences.appFolder)).toString() + File.separator + "Backups";
                    ensureDirectory(new File(auxDir));
                } else {
                    DocumentFile uriResolver = DocumentFile.fromTreeUri(MyApplication.getAppContext(), Uri.parse(appPreferences.appFolder));
                    try {
                        // Each folder is created only after findFile misses it, so repeated starts
                        // do not add another folder of the same name; any exception from the tree
                        // is logged and the chain still advances.
                        if (uriResolver.findFile("Backups") == null) {
                            uriResolver.createDirectory("Backups");
                        }
                        if (uriResolver.findFile("Exports") == null) {
                            uriResolver.createDirectory("Exports");
                        }
                    } catch (Exception e) {
                        Log.e("MobileTopographerGIS", "MainActivity prepareAppFolders_AT.doInBackground(): " + e.getMessage());
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // incrementInitStep returns the old value, so the new step is read again through
            // getInitStep before it runs.
            incrementInitStep(MainActivity.this);
            setPendingInitStep(MainActivity.this, true);
            runInitStepOf(MainActivity.this, getInitStep(MainActivity.this));
        }
    }

    /**
     * Makes sure an app folder is set and creates the internal folders
     */
    public final void prepareAppFolders() {
        // On Lollipop and later an unset app folder opens the folder dialog and returns, leaving
        // the picker callback to continue step 5. Below Lollipop the legacy external path is
        // stored as a file URI and settings are reloaded before the folders are created.
        File appFolder;
        appFolder = new File(appFolderPath);
        if (appPreferences.appFolder.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showAppFolderDialog();
                return; // the folder picker continues the initialization
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("appFolder", Uri.fromFile(appFolder).toString());
            editor.commit();
            appPreferences = MapUtils.loadSettings(MyApplication.getAppContext());
        }
        // create the internal folders
        new PrepareAppFoldersTask().execute();
    }

    /**
     * Starts the service and binds to it, retrying on failure
     */
    public final void startAndBindService() {
        // The service is started as well as bound so it keeps running on its own;
        // BIND_ABOVE_CLIENT is passed as the bind flag. An exception leaves initStep at 2 with the
        // pending flag set, so onResume tries again.
        Intent mtgisIntent = new Intent(this, MTGISService.class);
        try {
            startService(mtgisIntent);
            bindService(mtgisIntent, serviceConnection, Context.BIND_ABOVE_CLIENT);
        } catch (Exception ex) {
            Log.e("MobileTopographerGIS", "MainActivity.startAndBindService(): " + ex.getMessage());
            pendingInitStep = true; // retry on resume
        }
    }

    /**
     * Shows the title of the selected item as subtitle of the toolbar.
     *
     * @param item The drawer menu item
     */
    public final void updateToolbarSubtitle(MenuItem item) {
        // The toolbar may not exist in every layout, so a missing one is skipped.
        Toolbar toolBar = findViewById(R.id.toolbar);
        if (toolBar != null)
            toolBar.setSubtitle(item.getTitle());
    }

    /**
     * Sets the switch, then forces it off again when it is disabled, so a disabled switch never
     * stays on; each change also reaches the listener in setupMenuSwitches.
     */
    public void setKnownPointSwitch(boolean checked) {
        View actionView = navigationView.getMenu().findItem(R.id.nav_cal_knownpoint).getActionView();
        ((SwitchCompat) actionView.findViewById(R.id.ac_extra_switch)).setChecked(checked);
        if (actionView.findViewById(R.id.ac_extra_switch).isEnabled() == false)
            ((SwitchCompat) actionView.findViewById(R.id.ac_extra_switch)).setChecked(false);
    }

    public void setMapsCalibrationSwitch(boolean checked) {
        View actionView = navigationView.getMenu().findItem(R.id.nav_cal_maps).getActionView();
        ((SwitchCompat) actionView.findViewById(R.id.ac_extra_switch)).setChecked(checked);
        if (actionView.findViewById(R.id.ac_extra_switch).isEnabled() == false)
            ((SwitchCompat) actionView.findViewById(R.id.ac_extra_switch)).setChecked(false);
    }

    public void setOnMapCalibrationSwitch(boolean checked) {
        View actionView = navigationView.getMenu().findItem(R.id.nav_cal_onmap).getActionView();
        ((SwitchCompat) actionView.findViewById(R.id.ac_extra_switch)).setChecked(checked);
        if (actionView.findViewById(R.id.ac_extra_switch).isEnabled() == false)
            ((SwitchCompat) actionView.findViewById(R.id.ac_extra_switch)).setChecked(false);
    }

    /**
     * Each calibration switch is enabled only when its reference is stored in the settings and its
     * tracker status is at least 2. The checked states then mirror the tracker: the maps switch
     * follows hasFix, on-map follows fix type 1 and known-point follows fix type 2. Changing a
     * checked state fires the listeners set in setupMenuSwitches.
     */
    public final void updateCalibrationSwitches() {
        View actionViewCalMaps = navigationView.getMenu().findItem(R.id.nav_cal_maps).getActionView();
        View actionViewCalOnMap = navigationView.getMenu().findItem(R.id.nav_cal_onmap).getActionView();
        View actionViewCalKnownPoint = navigationView.getMenu().findItem(R.id.nav_cal_knownpoint).getActionView();
        // check whether the switches should be enabled
        if (MyApplication.getLocationTracker() != null) {
            actionViewCalMaps.findViewById(R.id.ac_extra_switch).setEnabled(
                    MapUtils.hasGoogleCenter(appPreferences) && MyApplication.getLocationTracker().getFixStatus0() >= 2);
            actionViewCalOnMap.findViewById(R.id.ac_extra_switch).setEnabled(
                    MapUtils.hasPointOnMapPosition(appPreferences) && MyApplication.getLocationTracker().getFixStatus1() >= 2);
            actionViewCalKnownPoint.findViewById(R.id.ac_extra_switch).setEnabled(
                    MapUtils.hasKnownPoint(appPreferences) && MyApplication.getLocationTracker().getFixStatus2() >= 2);
            //set them
            ((SwitchCompat) actionViewCalMaps.findViewById(R.id.ac_extra_switch)).setChecked(MyApplication.getLocationTracker().hasFix());
            ((SwitchCompat) actionViewCalOnMap.findViewById(R.id.ac_extra_switch)).setChecked(MyApplication.getLocationTracker().getFixType() == 1);
            ((SwitchCompat) actionViewCalKnownPoint.findViewById(R.id.ac_extra_switch)).setChecked(MyApplication.getLocationTracker().getFixType() == 2);
        }
    }

    public static void updateCalibrationSwitchesOf(MainActivity activity) {
        activity.updateCalibrationSwitches();
    }

    /**
     * Each calibration lamp shows the drawable MapUtils picks for that calibration's tracker
     * status.
     */
    public final void updateCalibrationIcons() {
        View v0 = navigationView.getMenu().findItem(R.id.nav_cal_maps).getActionView();
        View v1 = navigationView.getMenu().findItem(R.id.nav_cal_onmap).getActionView();
        View v2 = navigationView.getMenu().findItem(R.id.nav_cal_knownpoint).getActionView();
        if (MyApplication.getLocationTracker() != null) {
            ((ImageView) v0.findViewById(R.id.ac_extra_image)).setImageResource(MapUtils.getLampDrawable(MyApplication.getLocationTracker().getFixStatus0()));
            ((ImageView) v1.findViewById(R.id.ac_extra_image)).setImageResource(MapUtils.getLampDrawable(MyApplication.getLocationTracker().getFixStatus1()));
            ((ImageView) v2.findViewById(R.id.ac_extra_image)).setImageResource(MapUtils.getLampDrawable(MyApplication.getLocationTracker().getFixStatus2()));
        }
    }

    /**
     * Updates the calibration lamps of the drawer menu
     */
    public static void updateCalibrationIconsOf(MainActivity activity) {
        activity.updateCalibrationIcons();
    }

    /**
     * Creates the billing client, listens for purchase updates and connects to the store.
     */
    public final void initializeBilling() {
        // Builds the billing client with a purchase update listener. A verified purchase with a
        // token closes the buy dialog, refreshes the subscriptions dialog, advances the chain from
        // step 6 and resets the service backoff. Response code 7 only refreshes the subscriptions
        // dialog, and any other code ends the app.
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                        if (billingResult != null) {
                            int responseCode = billingResult.getResponseCode();
                            // Only response code 0 with a non-empty list is checked purchase by
                            // purchase; code 0 with no purchases matches no branch and is ignored.
                            if (responseCode == 0 && purchases != null && purchases.size() > 0) {
                                try {
                                    for (Purchase purchase : (List<Purchase>) purchases) {
                                        // The signature is checked against the app's public key
                                        // before the purchase is trusted; a failed check is logged
                                        // and the loop moves on to the next purchase.
                                        if (SignatureVerifier.verifyPurchase(BillingHelper.getPublicKey(MyApplication.getAppContext()), purchase.getOriginalJson(), purchase.getSignature())) {
                                            if (!TextUtils.isEmpty(purchase.getPurchaseToken())) {
                                                // 1. close buy subscription dialog
                                                if (getSupportFragmentManager().findFragmentByTag("BuySubscriptionDialogFragment") != null) {
                                                    ((BuySubscriptionDialogFragment) getSupportFragmentManager().findFragmentByTag("BuySubscriptionDialogFragment")).dismiss();
                                                }
                                                // 2. refresh subscriptions dialog
                                                if (getSupportFragmentManager().findFragmentByTag("DisplaySubscriptionsDialogFragment") != null) {
                                                    ((DisplaySubscriptionsDialogFragment) getSupportFragmentManager().findFragmentByTag("DisplaySubscriptionsDialogFragment")).refreshData();
                                                }
                                                ((MainActivity) activityInstance).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (initStep == 6) {
                                                            initStep++;
                                                            runInitStepOf(MainActivity.this, initStep);
                                                        }
                                                    }
                                                });
                                                if (getService() != null) {
                                                    getService().setBackoff(System.currentTimeMillis(), 0);
                                                }
                                                // The first verified purchase with a token ends the
                                                // handling, so later purchases in the list are not
                                                // looked at.
                                                return; // do not continue the for loop
                                            }
                                            // A verified purchase with an empty token is skipped
                                            // without logging.
                                            continue; // next purchase
                                        }
                                        Log.e("MobileTopographerGIS", "MainActivity.initializeBilling() billingClient.onPurchasesUpdated(): security=ERROR.");
                                    }
                                } catch (Exception e) {
                                    Log.e("MobileTopographerGIS", "MainActivity" + e.getMessage());
                                }
                            } else if (responseCode == 7) {
                                if (getSupportFragmentManager().findFragmentByTag("DisplaySubscriptionsDialogFragment") != null) {
                                    ((DisplaySubscriptionsDialogFragment) getSupportFragmentManager().findFragmentByTag("DisplaySubscriptionsDialogFragment")).refreshData();
                                }
                            } else { // error
                                // This branch logs the readable code, shows a toast and finishes
                                // the activity, which also stops the service.
                                Log.e("MobileTopographerGIS", "MainActivity.initializeBilling() billingClient.onPurchasesUpdated(): " +
                                        BillingHelper.responseCodeToString(responseCode));
                                MapUtils.showShortToastResource(MyApplication.getAppContext(), R.drawable.warning, R.string.novalidsub);
                                ((MainActivity) activityInstance).finish();
                            }
                        }
                    }
                }).enablePendingPurchases()
                .build();
        // The setup callback may run off the UI thread, so advancing and finishing are posted.
        // Code 0 moves the chain from step 3 only if it is still there; code 3 finishes with a
        // hint about the store account, and any other code finishes with the readable code.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // A reconnect after startup finds initStep past 3 and does nothing.
                    if (initStep == 3) {
                        ((MainActivity) activityInstance).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initStep++;
                                pendingInitStep = true;
                                runInitStepOf(MainActivity.this, initStep);
                            }
                        });
                    }
                } else if (billingResult.getResponseCode() == 3) {
                    Log.e("MobileTopographerGIS", "MainActivity.initializeInAppBilling().BillingClientStateListener().onBillingSetupFinished(): " +
                            BillingHelper.responseCodeToString(billingResult.getResponseCode()));
                    ((MainActivity) activityInstance).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MapUtils.showShortToastText(MyApplication.getAppContext(), R.drawable.warning, BillingHelper.responseCodeToString(billingResult.getResponseCode()) +
                                    " \nMake sure that you have a valid Google account connected to google play services.");
                            finish();
                        }
                    });
                } else {
                    Log.e("MobileTopographerGIS", "MainActivity.initializeInAppBilling().BillingClientStateListener().onBillingSetupFinished(): " +
                            BillingHelper.responseCodeToString(billingResult.getResponseCode()));
                    ((MainActivity) activityInstance).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MapUtils.showShortToastText(MyApplication.getAppContext(), R.drawable.warning, BillingHelper.responseCodeToString(billingResult.getResponseCode()));
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("MobileTopographerGIS", "MainActivity.initializeInAppBilling().BillingClientStateListener().onBillingServiceDisconnected():...");
                // A lost billing connection ends the activity instead of reconnecting.
                finish();
            }
        });
    }

    /**
     * Finishes the app when the service reports no valid subscription, otherwise continues the initialization.
     *
     * @param code not used
     */
    public void checkSubscriptionValidity(int code) {
        // Called when the buy dialog is cancelled: a service that reports no valid subscription
        // ends the app. With no service the check is skipped and the chain advances from step 6 as
        // if valid.
        if (getService() != null && !getService().isSubscriptionValid()) {
            MapUtils.showToastText(this, MapUtils.cachedUnitCode, getString(R.string.novalidsub), Toast.LENGTH_LONG);
            finish();
        } else if (initStep == 6) {
            initStep++;
            pendingInitStep = true;
            runInitStep(initStep);
        }
    }

    /**
     * Shows the dialog that asks the user to select the app folder
     */
    public final void showAppFolderDialog() {
        // Confirming the dialog launches the tree picker, whose callback continues init step 5; a
        // show attempted after the state is saved throws IllegalStateException, which is only
        // logged.
        DialogFragment dlgFragment = new AppFolderDialogFragment(new AppFolderDialogFragment.OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (folderPicker != null) {
                    folderPicker.launch();
                }
            }
        });
        try {
            dlgFragment.show(getSupportFragmentManager(), "AppFolderDialogFragment");
        } catch (IllegalStateException e) {
            Log.e("MobileTopographerGIS", "MainActivity.showAppFolderDialog(): " + e.getMessage());
        }
    }

    /**
     * Shows the purchased subscriptions, if the dialog is not shown already
     */
    public final void showSubscriptionsDialog() {
        // The tag lookup keeps a second subscriptions dialog from being stacked on one already
        // shown.
        if ((DialogFragment) getSupportFragmentManager().findFragmentByTag("DisplaySubscriptionsDialogFragment") == null) {
            DialogFragment dlgFragment = new DisplaySubscriptionsDialogFragment();
            try {
                dlgFragment.show(getSupportFragmentManager(), "DisplaySubscriptionsDialogFragment");
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Shows the dialog to buy a subscription, if the dialog is not shown already
     */
    public final void showBuySubscriptionDialog() {
        // The tag lookup keeps a second copy from being stacked. When showing fails during step 6,
        // the pending flag makes onResume rerun the subscription query, which shows the dialog
        // again.
        if ((DialogFragment) getSupportFragmentManager().findFragmentByTag("BuySubscriptionDialogFragment") == null) {
            DialogFragment dlgFragment = new BuySubscriptionDialogFragment();
            try {
                dlgFragment.show(getSupportFragmentManager(), "BuySubscriptionDialogFragment");
            } catch (IllegalStateException e) {
                if (initStep == 6) {
                    pendingInitStep = true;
                }
            }
        }
    }

    public static void showBuySubscriptionOf(MainActivity activity) {
        activity.showBuySubscriptionDialog();
    }

    /**
     * Shows the help dialog
     */
    public final void showHelpDialog() {
        new HelpDialogFragment().show(getSupportFragmentManager(), "HelpDialogFragment");
    }

    /**
     * Shows the Velrinex dialog
     */
    public final void showVelrinexDialog() {
        new VelrinexDialogFragment().show(getSupportFragmentManager(), "VelrinexDialogFragment");
    }

    public static void showVelrinexDialogOf(MainActivity activity) {
        activity.showVelrinexDialog();
    }

    /**
     * Shows a dialog that asks the user whether he really wants to exit the application or not.
     */
    public final void showExitDialog() {
        new ExitDialogFragment().show(getSupportFragmentManager(), "ExitDialogFragment");
    }

    /**
     * Shows the open source licenses dialog
     */
    public void showOpenLicensesDialog() {
        new OpenLicensesDialogFragment().show(getSupportFragmentManager(), "OpenLicensesDialogFragment");
    }

    /**
     * Shows a dialog with the application about prompt.
     */
    public final void showAboutDialog() {
        new AboutDialogFragment().show(getSupportFragmentManager(), "AboutDialogFragment");
    }

    public final void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Shows a warning dialog.
     *
     * @param icon              of the dialog
     * @param title             of the dialog
     * @param message           to display
     * @param reinitializeSteps whether the next initialization step runs after user's response
     */
    public final void showWarningDialog(int icon, int title, CharSequence message, final boolean reinitializeSteps) {
        // The dialog is built on activityInstance; its OK button advances the init chain when
        // reinitializeSteps is true. It is not shown while finishing, and a BadTokenException from
        // a dead window is swallowed.
        AlertDialog.Builder alertDgBuilder = new AlertDialog.Builder(activityInstance);
        alertDgBuilder.setIcon(icon);
        alertDgBuilder.setTitle(title);
        alertDgBuilder.setMessage(message);
        alertDgBuilder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (reinitializeSteps) {
                            initStep++;
                            runInitStepOf(MainActivity.this, initStep);
                        }
                    }
                });
        Dialog alertDialog = alertDgBuilder.create();
        if (isFinishing() == false) {
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {

            }
        }
    }

    /**
     * Shows the warning for the result of the assets installation, or continues the initialization on success.
     *
     * @param errorCode the code returned by the assets installation
     */
    public final void showAssetError(int errorCode) {
        // Maps installFolder codes to warnings: 4 to 7 use the assets error text, 8 and 9 the
        // assets warning text, and every warning passes true so OK continues the chain. Code 0 and
        // code 3 fall to the default branch and advance at once, so stale files that could not be
        // deleted do not stop startup.
        findViewById(R.id.LL_loading).setVisibility(View.GONE);
        switch (errorCode) {
            case 4:
                showWarningDialog(R.drawable.warning, R.string.warning,
                        getString(R.string.errorcantreadassets) + "\n\n" + getString(R.string.errorassets), true);
                break;
            case 5:
                showWarningDialog(R.drawable.warning, R.string.warning,
                        getString(R.string.errorcantcreatedir) + "\n\n" + getString(R.string.errorassets), true);
                break;
            case 6:
                showWarningDialog(R.drawable.warning, R.string.warning,
                        getString(R.string.errorwriteerror) + "\n\n" + getString(R.string.errorassets), true);
                break;
            case 7:
                showWarningDialog(R.drawable.warning, R.string.warning,
                        getString(R.string.errornotallfilescopied) + "\n\n" + getString(R.string.errorassets), true);
                break;
            case 8:
                showWarningDialog(R.drawable.warning, R.string.warning,
                        getString(R.string.errornotallfilescopied) + "\n\n" + getString(R.string.warningassets), true);
                break;
            case 9:
                showWarningDialog(R.drawable.warning, R.string.warning,
                        getString(R.string.erroraccessmedia) + "\n\n" + getString(R.string.warningassets), true);
                break;
            default:
                initStep++;
                pendingInitStep = true;
                runInitStep(initStep);
                break;
        }
    }

    public static void showAssetErrorOf(MainActivity activity, int errorCode) {
        activity.showAssetError(errorCode);
    }

    @Override
    public void onPause() {
        // Cleared before the superclass call so the exit receiver already defers its dialog while
        // the pause is in progress.
        activityResumed = false;
        super.onPause();
    }

    /**
     * Removes the location listener, unbinds from the service and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        // The tracker keeps the listener until it is removed here, so it must not call into a
        // destroyed activity.
        if (MyApplication.getLocationTracker() != null) {
            MyApplication.getLocationTracker().removeListener(gpsListener);
        }

        // Unbinds only while the service is still running, since finish may already have unbound
        // and stopped it; a failed unbind is logged.
        if (MapUtils.isServiceRunning(this, MTGISService.class)) {
            if (serviceConnection != null) {
                try {
                    unbindService(serviceConnection);
                } catch (Exception e) {
                    Log.e("MobileTopographerGIS", "MainActivity.onDestroy(sc): " + e.getMessage());
                }
            }
        }

        try {
            // The receiver is registered only in init step 1, so an activity destroyed earlier
            // makes unregisterReceiver throw, which is logged and ignored.
            unregisterReceiver(exitReceiver);
        } catch (Exception e) {
            Log.e("MobileTopographerGIS", "MainActivity" + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Unbinds and stops the service before finishing.
     */
    @Override
    public void finish() {
        // Unbinds while the holder still has the service, then stops the service, so finishing the
        // activity ends the background service too; an unbind of a connection that is no longer
        // registered is ignored.
        if (serviceHolder != null && serviceHolder.getService() != null) {
            if (serviceConnection != null) {
                try {
                    unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                }
            }
        }
        Intent service = new Intent(this, MTGISService.class);
        stopService(service);
        super.finish();
    }


    @Override
    public void onBackPressed() {
        // An open drawer only closes. Otherwise the visible screen picks its parent: 21 to areas,
        // 22 and 23 to routes, 101 to surveys, 102 and 103 to the list in callingFragment, and any
        // other code shows the exit dialog.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            switch (visibleFragment) {
                case 21:
                    selectedFragment = 2;
                    selectedItemId = R.id.nav_areas;
                    break;
                case 22:
                case 23:
                    selectedFragment = 3;
                    selectedItemId = R.id.nav_route;
                    break;
                case 101:
                    selectedFragment = 1;
                    selectedItemId = R.id.nav_surveys;
                    break;
                case 102: // back to the fragment that opened the map
                    // The map blocks leaving while an accuracy procedure runs and first clears an
                    // active selection, returning without navigating in both cases.
                    if (surveyMapFragment.isAccuracyProcedureRunning()) {
                        showWarningDialog(R.drawable.target, R.string.warning,
                                "Increasing accuracy procedure in progress!\n" +
                                        "\nPlease wait. until it has been finished, or terminate it before exiting.", false);
                        return;
                    } else if (surveyMapFragment.isSelectionActive()) {
                        surveyMapFragment.clearSelection(null);
                        return;
                    } else {
                        switch (callingFragment) {
                            case 1:
                                selectedFragment = 1;
                                selectedItemId = R.id.nav_surveys;
                                break;
                            case 2:
                                selectedFragment = 2;
                                selectedItemId = R.id.nav_areas;
                                break;
                            case 3:
                                selectedFragment = 3;
                                selectedItemId = R.id.nav_route;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 103: // terrain can be opened by surveys or areas
                    switch (callingFragment) {
                        case 1:
                            selectedFragment = 1;
                            selectedItemId = R.id.nav_surveys;
                            break;
                        case 2:
                            selectedFragment = 2;
                            selectedItemId = R.id.nav_areas;
                            break;
                        default:
                            break;
                    }
                    break;
                default: // from other fragments: show exit dialog
                    showExitDialog();
                    return;
            }
            // selectedFragment already equals the target, so navigateToItem only opens the
            // database, restores the user orientation and sets the subtitle. super.onBackPressed
            // then pops the back-stack entry. Example: visibleFragment 21 gives selectedFragment
            // 2, and popping the area readings entry brings back the areas list.
            navigateToItem(navigationView.getMenu().findItem(selectedItemId), selectedFragment, true, false, false, false);
            super.onBackPressed();
        }
    }

    @Override
    public void onListChanged() {
        // Surveys list shown: it becomes both the visible screen and the caller that back
        // navigation from the map or terrain returns to.
        visibleFragment = 1;
        callingFragment = 1;
    }

    @Override
    public void onReadingsChanged() {
        visibleFragment = 21;
    }

    @Override
    public void onBack() {
        // The details fragment is looked up by its tag, since after recreation the field may not
        // hold the instance on screen.
        visibleFragment = 101;
        surveyDetailsFragment = (SurveyDetailsFragment) getSupportFragmentManager().findFragmentByTag("SurveyDetailsFragment");
    }

    @Override
    public void onItemSelected(long surveyId) {
        onBackPressed();
    }

    @Override
    public void onClose() {
        // SurveyDetailsFragment declares it but never calls it.
    }

    @Override
    public void onSurveyClick(long surveyId, View surveyNameView) {
        // A click is ignored while another fragment is still pending. navigateToItem with code 102
        // records the map id and clears the pending id only if the map is not already selected;
        // openFragment then consumes it at once, using the clicked name view as the shared
        // element.
        if (pendingItemId == unsetItemId) {
            pendingView = surveyNameView;
            pendingArgs.clear();
            pendingArgs.putLong("surveyId", surveyId);
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_surveymap), 102, true, false, false, false);
            openFragment(pendingItemId, surveyNameView);
        }
    }

    @Override
    public void onSurveyLongClick(long surveyId, View surveyIconView) {
        if (pendingItemId == unsetItemId) {
            pendingView = surveyIconView;
            pendingArgs.clear();
            pendingArgs.putLong("surveyId", surveyId);
            // The terrain opens with code 103, database access, the compass flag and a locked
            // orientation, carrying the survey id in the pending arguments.
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_survey3dterrain), 103, true, false, true, true);
            openFragment(pendingItemId, surveyIconView);
        }
    }

    @Override
    public void onAreaMenuClick(long areaId, View areaNameView) {
        if (pendingItemId == unsetItemId) {
            pendingView = areaNameView;
            pendingArgs.clear();
            pendingArgs.putLong("areaId", areaId);
            // An area long click or menu click opens the same terrain screen, passing areaId
            // instead of surveyId.
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_survey3dterrain), 103, true, false, true, true);
            openFragment(pendingItemId, areaNameView);
        }
    }

    @Override
    public void onAreasReady() {
        visibleFragment = 2;
        callingFragment = 2;
    }

    @Override
    public void onAreaInfoClick(long areaId, View areaNameView) {
        if (pendingItemId == unsetItemId) {
            pendingView = areaNameView;
            pendingArgs.clear();
            pendingArgs.putLong("areaId", areaId);
            // Area info opens the area readings screen, code 21, which the back button returns to
            // the areas list.
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_areareadings), 21, true, false, false, false);
            openFragment(pendingItemId, areaNameView);
        }
    }

    @Override
    public void onAreaClick(long areaId, View areaNameView) {
        if (pendingItemId == unsetItemId) {
            pendingView = areaNameView;
            pendingArgs.clear();
            pendingArgs.putLong("areaId", areaId);
            // The map reads missing ids as -1, so this opens it with only the area id set; the
            // survey and route ids stay -1.
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_surveymap), 102, true, false, false, false);
            openFragment(pendingItemId, areaNameView);
        }
    }

    @Override
    public void onAreaSaved(long areaId) {
        onBackPressed();
    }

    @Override
    public void onRoutesReady() {
        visibleFragment = 3;
        callingFragment = 3;
    }

    @Override
    public void onRouteSelected(long routeId) {
        onBackPressed();
    }

    @Override
    public void onRouteClick(long routeId, View routeNameView) {
        if (pendingItemId == unsetItemId) {
            pendingView = routeNameView;
            pendingArgs.clear();
            pendingArgs.putLong("routeId", routeId);
            // A route click opens the route readings screen, code 22, with the route id in the
            // arguments.
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_routereadings), 22, true, false, false, false);
            openFragment(pendingItemId, routeNameView);
        }
    }

    @Override
    public void onRouteOptionsClick(long routeId, View routeNameView) {
        if (pendingItemId == unsetItemId) {
            pendingView = routeNameView;
            pendingArgs.clear();
            pendingArgs.putLong("routeId", routeId);
            // Route options open the map with only routeId set.
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_surveymap), 102, true, false, false, false);
            openFragment(pendingItemId, routeNameView);
        }
    }

    @Override
    public void onRouteDetailsClick(long routeId, View itemNameView) {
        onRouteLongClick(routeId, itemNameView);
    }

    @Override
    public void onRouteLongClick(long routeId, View routeNameView) {
        if (pendingItemId == unsetItemId) {
            pendingView = routeNameView;
            pendingArgs.clear();
            pendingArgs.putLong("routeId", routeId);
            // Leg info opens with code 23 and a shared element transition from the route name
            // view.
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_leginfodata), 23, true, false, false, false);
            openFragment(pendingItemId, routeNameView);
        }
    }

    @Override
    public void onBackRequested() {
        // Reports the route readings screen as shown, so the back button returns to the routes
        // list.
        visibleFragment = 22;
    }

    @Override
    public void onLegSelected(long routeId) {
        onBackPressed();
    }

    @Override
    public void onReady() {
        // Code 0 is matched by no case of onBackPressed, so pressing back on this screen shows the
        // exit dialog.
        visibleFragment = 0;
    }

    public void onLegInfoReady() {
        visibleFragment = 23;
    }

    @Override
    public void onCancel() {
        // LegInfoDataFragment and SurveyMapFragment both report their shown view through onCancel.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SurveyMapFragment) {
            onSurveyMapRequested();
        } else {
            onLegInfoReady();
        }
    }

    @Override
    public void onDriveReady() {
        visibleFragment = 6;
    }

    @Override
    public void onDriveClosed() {

    }

    @Override
    public void onModeChanged(int calMode) {
        // Calibration modes 0, 1 and 2 map to the visible codes 10, 11 and 12 used by
        // navigateToItem; any other mode leaves visibleFragment unchanged.
        switch (calMode) {
            case 0:
                visibleFragment = 10;
                break;
            case 1:
                visibleFragment = 11;
                break;
            case 2:
                visibleFragment = 12;
                break;
            default:
                break;
        }
    }

    @Override
    public void onSkyCompassReady() {
        visibleFragment = 7;
    }

    @Override
    public void onSkyDomeReady() {
        visibleFragment = 8;
    }

    @Override
    public void onWeatherScreenShown() {
        visibleFragment = 9;
    }

    @Override
    public void onPagesReady() {
        visibleFragment = 14;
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
     * Checks whether all the permissions required to use this application are granted and
     * shows the permission dialog if not.
     *
     * @return {@code true}, all permissions are granted, else {@code false}
     */
    public final boolean checkPermissions() {
        // Collects the names of missing permissions; storage is only required below Android Q.
        // When any are missing and no request is in progress, the dialog found by tag, or a new
        // non-cancelable one with the list in its arguments, is shown. askingPermissions is saved
        // with the instance state, so a recreated activity does not show the dialog twice.
        CharSequence permissions = "";
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions = TextUtils.concat(permissions, "\nACCESS_FINE_LOCATION");
        }
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions = TextUtils.concat(permissions, "\nCAMERA");
        }
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions = TextUtils.concat(permissions, "\nWRITE_EXTERNAL_STORAGE");
        }
        if (permissions.length() != 0) { // missing permissions
            if (!askingPermissions) {
                PermissionDialogFragment dialog = (PermissionDialogFragment) getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment");
                if (dialog == null) {
                    dialog = new PermissionDialogFragment();
                    Bundle args = new Bundle();
                    args.putCharSequence("permissions", permissions);
                    dialog.setArguments(args);
                    dialog.setCancelable(false);
                }
                askingPermissions = true;
                dialog.show(getSupportFragmentManager(), "PermissionDialogFragment");
            }
            return false;
        } else {
           return true;
        }
    }

    /**
     * Handles the results of the permission requests:
     * <ul>
     * <li>1, essential permissions: continues the initialization
     * <li>2, location permission: resumes the location requests when granted
     * <li>3, camera permission
     * </ul>
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 1 shows a toast if any permission was denied but still advances the chain, so
        // the app runs on without it. Request 2 resumes the tracker's location requests when
        // granted. Request 3 comes from requestCameraPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                for (int r : grantResults) {
                    if (r == PackageManager.PERMISSION_DENIED) {
                        MapUtils.showToastResource(this, 0, R.string.cannotrunwithoutpermissions, Toast.LENGTH_LONG);
                        break;
                    }
                }
                askingPermissions = false;
                // The step is incremented before it runs, so the chain moves from 0 to 1 here
                // without checking permissions again.
                runInitStep(++initStep); // go to next step
                break;

            case 3:
                if (grantResults.length > 0) {
                    int cameraResult = grantResults[0];
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && MyApplication.getLocationTracker() != null) {
                    MyApplication.getLocationTracker().resumeRequests();
                }
                break;
            default:
                break;
        }
    }

    public static int incrementInitStep(MainActivity activity) {
        // Post-increment returns the step before it was advanced; callers that need the new value
        // read it with getInitStep.
        return activity.initStep++;
    }

    public static int getInitStep(MainActivity activity) {
        return activity.initStep;
    }

    public static boolean setPendingInitStep(MainActivity activity, boolean pending) {
        activity.pendingInitStep = pending;
        return pending;
    }

    public static boolean openFragmentOf(MainActivity activity, int itemId, View view) {
        return activity.openFragment(itemId, view);
    }

    /**
     * Gets the id of the pending fragment request.
     *
     * @param activity The MainActivity of the application
     * @return pending item Id
     */
    public static int getPendingItemId(MainActivity activity) {
        return activity.pendingItemId;
    }

    /**
     * Gets the View of the pending fragment.
     *
     * @param activity The MainActivity of the application
     * @return pending view
     */
    public static View getPendingView(MainActivity activity) {
        return activity.pendingView;
    }

    /**
     * Opens the pending fragment.
     *
     * @param itemId The drawer item of the fragment to open
     * @param view   View used for shared element transition
     * @return true if the fragment transaction was committed
     */
    public final boolean openFragment(int itemId, View view) {
        // The pending id is cleared before anything else, so a second call, for example from
        // onDrawerClosed after a click handler already opened the fragment, returns false. When
        // the transaction throws IllegalStateException the pending id stays cleared and false is
        // returned.
        if (pendingItemId != unsetItemId) {
            pendingItemId = unsetItemId;
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager == null) {
                    return false;
                }
                selectedItemId = itemId; // remember current fragment
                // List screens reuse their instance and slide in without a back-stack entry.
                // Detail screens are created with the pending arguments, use the given view as a
                // shared element and are added to the back stack, which onBackPressed and
                // navigateToItem pop again.
                switch (itemId) {
                    case R.id.nav_areareadings:
                        areaReadingsFragment = AreaReadingsFragment.newInstance(pendingArgs);
                        fragmentManager.beginTransaction().
                                addSharedElement(view, "AreaReadingsContainer").
                                replace(R.id.container, areaReadingsFragment, "AreaReadingsFragment").
                                addToBackStack(null).
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_areas:
                        if (areasFragment == null)
                            areasFragment = new AreasFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, areasFragment, "AreasFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_augmented_reality:
                        skyDomeFragment = new SkyDomeFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, skyDomeFragment, "SkyDomeFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_backup:
                        if (backupFragment == null)
                            backupFragment = new BackupFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, backupFragment, "BackupFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_cal_knownpoint:
                        calibrateKnownPointFragment = CalibrateFragment.newInstance(2);
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, calibrateKnownPointFragment, "CalKnownPointFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_cal_maps:
                        calibrateMapsFragment = CalibrateFragment.newInstance(0);
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, calibrateMapsFragment, "CalMapsFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_cal_onmap:
                        calibrateOnMapFragment = CalibrateFragment.newInstance(1);
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, calibrateOnMapFragment, "CalOnMapFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_convert:
                        if (convertFragment == null)
                            convertFragment = new ConvertFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, convertFragment, "ConvertFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_driveme:
                        // Drive me starts with NaN coordinates as its target.
                        driveMeFragment = DriveMeFragment.newInstance(Double.NaN, Double.NaN);
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, driveMeFragment, "DriveMeFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_leginfodata:
                        legInfoDataFragment = LegInfoDataFragment.newInstance(pendingArgs);
                        fragmentManager.beginTransaction().
                                addSharedElement(view, "LegInfoDataContainer").
                                replace(R.id.container, legInfoDataFragment, "LegInfoDataFragment").
                                addToBackStack(null).
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_location:
                        currentPositionFragment = new CurrentPositionFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, currentPositionFragment, "CurrentPositionFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_route:
                        if (routesFragment == null)
                            routesFragment = new RoutesFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, routesFragment, "RoutesFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_routereadings:
                        routeReadingsFragment = RouteReadingsFragment.newInstance(pendingArgs);
                        fragmentManager.beginTransaction().
                                addSharedElement(view, "RouteReadingsContainer").
                                replace(R.id.container, routeReadingsFragment, "RouteReadingsFragment").
                                addToBackStack(null).
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_satellites:
                        if (skyCompassFragment == null)
                            skyCompassFragment = new SkyCompassFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, skyCompassFragment, "SkyCompassFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_survey3dterrain:
                        survey3dTerrainFragment = Survey3dTerrainFragment.newInstance(pendingArgs);
                        fragmentManager.beginTransaction().
                                addSharedElement(view, "TerrainContainer").
                                replace(R.id.container, survey3dTerrainFragment, "Survey3dTerrainFragment").
                                addToBackStack(null).
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_surveydetails:
                        // Survey details read surveyId with 0 as the default when none is pending.
                        surveyDetailsFragment = SurveyDetailsFragment.newInstance(pendingArgs.getLong("surveyId", 0L));
                        fragmentManager.beginTransaction().
                                addSharedElement(view, "Icon").
                                replace(R.id.container, surveyDetailsFragment, "SurveyDetailsFragment").
                                addToBackStack(null).
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_surveymap:
                        // Missing ids default to -1; for example an area click gives
                        // newInstance(-1, areaId, -1).
                        surveyMapFragment = SurveyMapFragment.newInstance(pendingArgs.getLong("surveyId", -1L), pendingArgs.getLong("areaId", -1L), pendingArgs.getLong("routeId", -1L));
                        fragmentManager.beginTransaction().
                                addSharedElement(view, "MapContainer").
                                replace(R.id.container, surveyMapFragment, "SurveyMapFragment").
                                addToBackStack(null).
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_surveys:
                        if (surveysFragment == null)
                            surveysFragment = new SurveysFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, surveysFragment, "SurveysFragment").
                                commitAllowingStateLoss();
                        break;
                    case R.id.nav_weather:
                        if (weatherFragment == null)
                            weatherFragment = new WeatherFragment();
                        fragmentManager.beginTransaction().
                                setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out).
                                replace(R.id.container, weatherFragment, "WeatherFragment").
                                commitAllowingStateLoss();
                        break;
                    default:
                        break;
                }
                // Running the transactions now lets the new fragment's ready callback update
                // visibleFragment before this method returns.
                fragmentManager.executePendingTransactions();
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);
                return true;
            } catch (IllegalStateException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void loadSubscriptionsOf(MainActivity activity) {
        activity.loadSubscriptions();
    }

    @Override
    public void onBuySubscriptionCancelled() {
        // Cancelling the buy dialog asks the service whether a subscription is still valid; the
        // argument is not read.
        checkSubscriptionValidity(0);
    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }

    /**
     * Requests the essential permissions.
     *
     * @param permissions the missing permissions
     * @param reqCode     not used, the essential permissions request code is used
     */
    @Override
    public void onPermissionsConfirmed(String permissions, int reqCode) {
        // All essential permissions are requested under code 1 whatever was missing, storage only
        // below Android Q; the result comes back in onRequestPermissionsResult.
        askingPermissions = true;
        // request all user lacking permissions
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
            }, 1);
        }
    }

    public void onSurveyMapRequested() {
        // Marks the map as shown and asks the tracker for a location fix with arguments 2 and
        // false.
        visibleFragment = 102;
        if (MyApplication.getLocationTracker() != null) {
            MyApplication.getLocationTracker().requestLocationFix(2, false);
        }
    }

    @Override
    public void onAreaLongClick(long areaId, View v) {
        onAreaMenuClick(areaId, v);
    }

    @Override
    public void onSurveyMenuClick(long surveyId, View surveyNameView) {
        if (pendingItemId == unsetItemId) {
            pendingView = surveyNameView;
            pendingArgs.clear();
            pendingArgs.putLong("surveyId", surveyId);
            navigateToItem(navigationView.getMenu().findItem(R.id.nav_surveydetails), 101, true, false, false, false);
            openFragment(pendingItemId, surveyNameView);
        }
    }

    @Override
    public void onTerrainReady() {
        visibleFragment = 103;
    }

    @Override
    public void onViewReady() {
        visibleFragment = 5;
    }

    @Override
    public void onCancelled() {
        onBackPressed();
    }

    @Override
    public void onLayoutReady() {
        visibleFragment = 4;
    }

    public void requestCameraPermission() {
        // Request code 3 keeps this result apart from the essential permissions (1) and the
        // location request (2).
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
    }

    public static void showExitDialogOf(MainActivity activity) {
        activity.showExitDialog();
    }

    /**
     * Applies the app font to the title of a drawer menu item
     */
    public final void applyTypeface(MenuItem item) {
        // The font is loaded from the assets and applied as a span over the whole title, so only
        // this item's text changes.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Bariol.ttf");
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new CustomTypefaceSpan("", typeface), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    /**
     * Prepares the state of the drawer menu items and the click listener of the header logo
     */
    public final void setupNavigationHeader() {
        // Depends on navigationView set by setupDrawer, which is why onCreate calls setupDrawer
        // first; the lamps and switches are only drawn when a tracker exists.
        setDrawerLocked(drawerLocked);
        setupMenuSwitches();
        if (MyApplication.getLocationTracker() != null) {
            updateCalibrationIcons();
            updateCalibrationSwitches();
            updateLocationSwitch();
            updateLocationIcon();
        }
        NavigationView navigationView = this.navigationView;
        if (navigationView != null) {
            navigationView.getHeaderView(0).findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // count fast consecutive clicks on the logo
                    long currentTimeMillis = System.currentTimeMillis();
                    // Clicks less than 500 ms apart raise the count and a slower click resets it.
                    // Example: clicks at 0, 300 and 700 ms give counts 0, 1 and 2, and a click at
                    // 1400 ms gives 0 again.
                    if (currentTimeMillis - lastLogoClickTime < 500L) {
                        logoClickCount++;
                    } else {
                        logoClickCount = 0;
                    }
                    lastLogoClickTime = System.currentTimeMillis();
                    int clickCount = logoClickCount;
                }
            });
        }
    }

    /**
     * Attaches the listeners of the switches of the drawer menu
     */
    public final void setupMenuSwitches() {
        // The maps switch turns the tracker's hasFix on and off. The on-map and known-point
        // switches exclude each other: checking known point first unchecks on-map, whose listener
        // sets fix type -1, and then its own listener sets fix type 2, so the final type is 2.
        View locationView = navigationView.getMenu().findItem(R.id.nav_activate_location).getActionView();
        View calMapsView = navigationView.getMenu().findItem(R.id.nav_cal_maps).getActionView();
        final View calOnMapView = navigationView.getMenu().findItem(R.id.nav_cal_onmap).getActionView();
        final View calKnownPointView = navigationView.getMenu().findItem(R.id.nav_cal_knownpoint).getActionView();
        ((SwitchCompat) calMapsView.findViewById(R.id.ac_extra_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (MyApplication.getLocationTracker() != null) {
                    MyApplication.getLocationTracker().setHasFix(checked);
                }
            }
        });
        ((SwitchCompat) calOnMapView.findViewById(R.id.ac_extra_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // on map and known point calibrations exclude each other
                if (checked) {
                    ((SwitchCompat) calKnownPointView.findViewById(R.id.ac_extra_switch)).setChecked(false);
                }
                if (MyApplication.getLocationTracker() != null) {
                    MyApplication.getLocationTracker().setFixType(checked ? 1 : -1);
                }
            }
        });
        ((SwitchCompat) calKnownPointView.findViewById(R.id.ac_extra_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    ((SwitchCompat) calOnMapView.findViewById(R.id.ac_extra_switch)).setChecked(false);
                }
                if (MyApplication.getLocationTracker() != null) {
                    MyApplication.getLocationTracker().setFixType(checked ? 2 : -1);
                }
            }
        });
        ((SwitchCompat) locationView.findViewById(R.id.ac_extra_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The location switch adds or removes a requester named FORCED, which keeps GPS on
                // while checked.
                if (MyApplication.getLocationTracker() != null) {
                    if (checked) {
                        MyApplication.getLocationTracker().requestGps("FORCED");
                    } else {
                        MyApplication.getLocationTracker().removeRequester("FORCED");
                    }
                }
            }
        });
    }

    /**
     * Sets up the toolbar, the navigation drawer and its header
     */
    public final void setupDrawer() {
        // The drawer toggle is wired to the toolbar. A sliding drawer is brought to the front, and
        // closing the drawer calls openFragment with the pending id, which is how drawer
        // navigation finally opens its fragment. navigationView is assigned here and used by every
        // later drawer update.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                getNavigationView(MainActivity.this).bringChildToFront(view);
                getNavigationView(MainActivity.this).requestLayout();
            }

            @Override
            public void onDrawerStateChanged(int newState) {}

            @Override
            public void onDrawerOpened(View view) {}

            @Override
            public void onDrawerClosed(View view) {
                // open the pending fragment once the drawer is closed
                openFragmentOf(MainActivity.this, getPendingItemId(MainActivity.this), getPendingView(MainActivity.this));
            }
        });
        (navigationView = findViewById(R.id.nav_view)).setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(selectedItemId);
        navigationView.getHeaderView(0).findViewById(R.id.nav_header_velrinex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVelrinexDialogOf(MainActivity.this);
            }
        });
        // The subtitle comes from the restored selectedItemId, so after recreation it names the
        // screen that was last chosen.
        toolbar.setSubtitle(navigationView.getMenu().findItem(selectedItemId).getTitle());
        applyTypeface(navigationView.getMenu().findItem(R.id.nav_velrinex));
    }
}
