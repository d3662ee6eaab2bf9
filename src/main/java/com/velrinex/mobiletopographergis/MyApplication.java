/*
 * Holds process-wide static state: the application context, the Backups and zip paths under the
 * app's internal files directory, and the helpers that MTGISService builds and publishes through
 * the setters. Each static stays null, or empty for the paths, until onCreate or the matching
 * service stage has run, so callers reading a getter early must expect that.
 */
package com.velrinex.mobiletopographergis;

import android.app.Application;
import android.content.Context;

import java.io.File;

import unnamed.OrientationSensorTracker;
import androidx.multidex.MultiDex;
import unnamed.LocationMonitor;
import unnamed.LocationTracker;
import unnamed.DataManager;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so getAppContext returns null before then.
     */
    public static Context appContext;
    public static String backupDir = "";
    public static String zipDir = "";

    public static DataManager gisEngine;
    public static LocationMonitor locationMonitor;
    public static OrientationSensorTracker sensorTracker;
    public static LocationTracker locationTracker;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is installed before any
        // other setup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the path strings are built here; no directory is created.
        backupDir = this.getFilesDir().toString() + File.separator + "Backups";
        zipDir = this.getFilesDir().toString() + File.separator + "zip";
        appContext = this.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    //////////////////////////////// Topographer Helper
    public static DataManager getTopographer() {
        return gisEngine;
    }

    public static void setTopographer(DataManager topographer) {
        // Called from MTGISService stage 1, so a later service instance overwrites the previous
        // reference.
        gisEngine = topographer;
    }

    //////////////////////////////// Location Helper
    public static void setLocationHelper(LocationMonitor locationHelper) {
        locationMonitor = locationHelper;
    }

    //////////////////////////////// Location Tracker
    public static LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public static void setLocationTracker(LocationTracker tracker) {
        locationTracker = tracker;
    }

    //////////////////////////////// Sensor Helper
    public static OrientationSensorTracker getSensorHelper() {
        return sensorTracker;
    }

    public static void setSensorHelper(OrientationSensorTracker sensorHelper) {
        sensorTracker = sensorHelper;
    }


}
