/*
 * Runs as a foreground service that builds the app's shared helpers in numbered stages and tells a
 * bound screen when they are ready. onCreate posts the ongoing notification, loads settings and
 * runs stage 1, which creates the DataManager and opens its database. The database callback then
 * runs stages 2 to 5, which build the location tracker, orientation tracker and location monitor,
 * publish each through MyApplication's static setters, and end in pause. Readiness is handed over
 * through the paused flag by whichever of pause and setListener runs second. resumeTime and
 * failureCount, set through setBackoff, decide what canRetry answers.
 */
package com.velrinex.mobiletopographergis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import unnamed.AppSettings;
import unnamed.MapUtils;
import unnamed.OrientationSensorTracker;
import unnamed.LocationMonitor;
import unnamed.LocationTracker;
import unnamed.DataManager;
import unnamed.StorageException;

public class MTGISService extends Service {

    /**
     * Returned from onBind for every client, which casts it to LocalBinder to reach this instance
     * directly; that cast only works for clients in the same process.
     */
    public final IBinder binder = new LocalBinder();
    public NotificationManager nManager;
    public final int initialStage = 1;
    /**
     * Next stage to run. It starts at 1 and is advanced by the database callback, by each
     * fall-through case and by pause, so after a full start it reads 6 (1, then 2 from the
     * callback, then 3, 4 and 5 in the cases, then 6 in pause).
     */
    public int stage = initialStage;
    public LocationMonitor locationMonitor;
    public OrientationSensorTracker sensorTracker;
    public LocationTracker locationTracker;
    public DataManager gisEngine;
    public ServiceListener callback;
    /**
     * Left true by pause when no listener is attached yet; setListener clears it and delivers the
     * pending onReady, and isResumed reports its inverse.
     */
    public boolean paused = false;
    public AppSettings dataSession;

    /**
     * -1 means no time has been stored. canRetry measures its window from this value, and
     * isSubscriptionValid tests it against -1.
     */
    public long resumeTime = -1;
    public int failureCount = 0;

    // **************************************** LocalBinder ****************************************
    public class LocalBinder extends Binder {
        public MTGISService getService() {
            return MTGISService.this;
        }
    }
    // ********************************* Public ServiceListener Interface *********************************
    public interface ServiceListener {
        void onRetryRequired();

        void onReady();
    }
    // ********************************** DataCallback **********************************
    public final DataManager.DataCallback gisCallback = new DataManager.DataCallback() {
        @Override
        public void onDatabaseOpened(int status) {
            // The callback removes itself before advancing, so a later database event cannot run
            // the staged setup a second time. The status argument is not read here; stage moves
            // from 1 to 2 and initStage(2) builds the remaining helpers.
            gisEngine.removeListener(gisCallback);
            stage++;
            initStage(stage);
        }

        @Override
        public void onStatusChanged(int status) {}
    };

    // ********************************** buildNotification **********************************
    public final Notification buildNotification() {
        // Create Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on Android 8.0 and later, where a notification must name
            // a channel; IMPORTANCE_LOW posts it without sound.
            NotificationChannel notificationChannel = new NotificationChannel("MTGIS_nc_01", "MTGIS_notification_channel", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Mobile Topographer GIS notification channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(0xFFFF6D00);
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mNotificationBuilder;
        // The id given here is replaced by setChannelId below, so the notification goes to the
        // channel created above.
        mNotificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),"MTGIS_NotificationChanel");
        // setOngoing keeps the user from swiping the notification away. The lights blink the
        // channel's orange, on for 300 ms and off for 2700 ms; on versions with channels, the
        // channel's own light settings apply instead.
        mNotificationBuilder
                .setPriority(64)
                .setCategory(android.app.Notification.CATEGORY_SERVICE)
                .setContentTitle("MobileTopographerGIS")
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_outline_white)
                .setContentText(getString(R.string.isactive))
                .setSubText(Html.fromHtml(getString(R.string.app_title_bold)))
                .setChannelId("MTGIS_nc_01")
                .setLights(0xFFFF6D00, 300, 2700);

        Intent intentLaunch = new Intent(getApplicationContext(), MainActivity.class);
        intentLaunch.setAction(Intent.ACTION_MAIN);
        intentLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
        intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require a mutability flag here. This one PendingIntent serves both
        // the notification tap and the Show action.
        PendingIntent piLaunchMain = PendingIntent.getActivity(getApplicationContext(), 0, intentLaunch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The exit intent names only an action, so it reaches whatever receiver is registered for
        // that action. Because it is a broadcast, its request code 0 does not clash with the
        // activity PendingIntent above.
        Intent exitIntent = new Intent();
        exitIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        exitIntent.setAction("com.velrinex.mobiletopographergis.action.EXIT");
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent exitPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, exitIntent, PendingIntent.FLAG_IMMUTABLE);

        mNotificationBuilder
                .setContentIntent(piLaunchMain)
                .addAction(R.drawable.ic_menu_exit_white, getString(R.string.exit), exitPendingIntent)
                .addAction(R.drawable.icon_outline_white, getString(R.string.show), piLaunchMain);

        return mNotificationBuilder.build();
    }
    // ************************************ initStage  ************************************
    public final void initStage(int stage) {
        // Later stages fall through, each one advancing the stage counter
        switch (stage) {
            // The switch reads the parameter, which shadows the field, while the cases write
            // this.stage. Stage 1 ends with break because the later stages wait for gisCallback.
            case initialStage:
                gisEngine = new DataManager(this.getApplicationContext());
                MyApplication.setTopographer(gisEngine);
                gisEngine.addListener(gisCallback);

                try {
                    gisEngine.openDatabase();
                } catch (StorageException ex) {
                    // By now openDatabase has sent onDatabaseOpened(-1) to gisCallback, which ran
                    // the later stages, so the helpers exist and the listener gets onReady; screens
                    // that need the database try to open it again.
                    Log.e("MobileTopographerGIS", "MTGISService " + ex.getMessage());
                }
                break;
            // Reached from gisCallback with stage 2. No break follows, so stages 2, 3, 4 and 5 run
            // in one call, and each bumps the field so it stays in step with the case being run.
            case initialStage + 1:
                locationTracker = new LocationTracker();
                MyApplication.setLocationTracker(locationTracker);
                this.stage++;
            case initialStage + 2:
                SensorManager sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                sensorTracker = new OrientationSensorTracker(sensorManager, windowManager);
                MyApplication.setSensorHelper(sensorTracker);
                this.stage++;
            case initialStage + 3:
                locationMonitor = new LocationMonitor(this);
                MyApplication.setLocationHelper(locationMonitor);
                this.stage++;
            // Final stage: pause either notifies a listener that is already attached or leaves
            // paused set for setListener to handle.
            case initialStage + 4:
                pause();
        }
    }

    /**
     * Returns true inside the window; otherwise it tells an attached, non-paused listener that a
     * retry is needed and returns false. Example: with resumeTime -1, now minus resumeTime is far
     * above 900000, so the test fails. With resumeTime 600000 ms ago and failureCount 3, it
     * returns true.
     */
    public boolean canRetry() {
        // Retrying is allowed for 15 minutes after resumeTime and for fewer than 15 failures
        if (this.resumeTime < System.currentTimeMillis() && System.currentTimeMillis() - this.resumeTime < 900000L && this.failureCount < 15) {
            return true;
        }
        else if (callback != null && isResumed()) {
            callback.onRetryRequired();
            return false;
        } else {
            return false;
        }
    }

    /**
     * True only while the store's last answer found a purchase: loadSubscriptions stores the time
     * of that answer through setBackoff, or -1 when it found none.
     */
    public boolean isSubscriptionValid() {
        return this.resumeTime != -1;
    }

    /**
     * Counts one more failure and calls canRetry only for its side effect, discarding the result:
     * once the window has passed or the count reaches 15, the listener gets onRetryRequired.
     */
    public void recordFailure() {
        failureCount ++;
        canRetry();
    }

    /**
     * Replaces both values together, which restarts the retry window. Passing -1 also makes
     * isSubscriptionValid return false.
     */
    public void setBackoff(long resumeTime, int failureCount) {
        this.resumeTime = resumeTime;
        this.failureCount = failureCount;
    }

    // ********************************* cancelNotification *********************************
    public final void cancelNotification() {
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
    }
    // *********************************** pause ***********************************
    public final void pause() {
        // When a listener is already attached, paused is cleared again before onReady, so
        // isResumed reports true during that callback. Without a listener the flag stays set until
        // setListener runs. In both cases the stage moves on.
        paused = true;
        if (callback != null) {
            paused = false;
            callback.onReady();
        }
        this.stage ++;
    }

    /**
     * Replaces any earlier listener. The listener must be non-null whenever paused is set, because
     * it is called directly.
     */
    public void setListener(ServiceListener listener) {
        callback = listener;
        if (paused) {
            paused = false;
            listener.onReady();
        }
    }

    public LocationTracker getLocationTracker() {
        return this.locationTracker;
    }

    public DataManager getTopographerHelper() {
        return this.gisEngine;
    }

    public boolean isResumed() {
        return !paused;
    }
    // *********************************** onCreate ***********************************
    @Override
    public void onCreate() {
        nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 goes up before settings load and the staged setup begins;
        // cancelNotification later cancels that same id.
        startForeground(1,buildNotification());
        dataSession = MapUtils.loadSettings(this);
        initStage(this.stage); // Initialize
    }
    // ************************************** onBind **************************************
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    // ************************************* onDestroy *************************************
    @Override
    public void onDestroy() {
        super.onDestroy();
        // gisEngine is created in stage 1 during onCreate, so it is non-null here. The other
        // helpers are built once openDatabase has reported, whether or not the database opened.
        cancelNotification();
        if(locationTracker!=null)
            locationTracker.removeRequester("");
        if(sensorTracker!=null)
            sensorTracker.stop("");
        if(locationMonitor !=null)
            locationMonitor.stop(this);
        // The database is closed only when the engine reports it ready.
        if(gisEngine.isDatabaseReady())
            gisEngine.closeDatabase();
    }
}
