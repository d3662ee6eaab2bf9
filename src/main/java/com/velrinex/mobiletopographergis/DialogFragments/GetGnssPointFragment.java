/*
 * A dialog fragment shows live GNSS status, averages the position into one surveyed point, and
 * returns that point through GnssPointListener. Callbacks from the shared location tracker, the
 * orientation tracker and the network monitor arrive in the three listener fields. Those listeners
 * store the raw values and pass calibrated ones through updatePosition, onAveragingProgress and
 * onAveragingCompleted into text views, the sky compass, the constellations view and two map
 * markers. The FAB calls setAveraging to start or stop an estimation run, and a completed run
 * enables the accept button. Listeners are registered in onCreate and removed in onDestroy. View
 * wiring waits for onShow, and onSaveInstanceState and onCreate carry the fields across
 * recreation.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.GnssConstellationsView;
import com.velrinex.mobiletopographergis.CustomViews.SkyCompassView;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.mySupportMapFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.DrawableResources;
import unnamed.FullPoint;
import unnamed.GnssConstellation;
import unnamed.LocationMonitor;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.OrientationSensorTracker;
import unnamed.Point2;

/**
 * This dialog shows live GNSS status and the current position, runs a position averaging, and
 * hands the averaged point to a GnssPointListener. It listens to dataManager, sensorHelper and
 * locationHelper from onCreate until onDestroy.
 */
public class GetGnssPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * setupMapFragment looks a map fragment up by this tag, so a recreated dialog reuses the
     * fragment already held by the child fragment manager instead of adding a second one.
     */
    public static final String MAP_FRAGMENT_TAG = "mySupportMapFragment";

    /**
     * Opaque label that is passed back unchanged in every GnssPointListener callback, so the
     * receiver can match a result to its request. newInstance stores it in the arguments, and
     * onSaveInstanceState keeps it across recreation.
     */
    public String contentDescriptor = "GetGnssPointFragment";

    /**
     * onAttach sets this only when the parent fragment implements the interface, and onDetach
     * clears it. Every button and key handler checks it for null before calling, so a dialog
     * without a receiver just closes.
     */
    public GnssPointListener listener;
    public View rootView;
    /**
     * onCreateDialog sets this. Most update methods find their views through it and return without
     * effect while it is null, so tracker callbacks that arrive before the dialog exists change
     * fields but not the screen.
     */
    public AlertDialog dialog;

    /**
     * MapUtils.loadSettings fills this in onCreate and again on preference or fix-status changes.
     * Its crsCode drives the FullPoint conversions, and the whole object is passed to the
     * calibration helpers.
     */
    public AppSettings coordinateSystem = new AppSettings();
    /**
     * Display mode for coordinates. 4326 shows latitude and longitude through formatPhi and
     * formatLambda, and any other value uses the projected formatters. toggleCoordinateSystem
     * swaps this between 4326 and coordinateSystem.crsCode.
     */
    public int coordinateSystemCode = 4326;
    /**
     * Chooses between decimal and DMS text. The display methods read it, and
     * toggleDecimalCoordinates flips it, only while coordinateSystemCode is 4326.
     */
    public boolean decimalCoordinates = true;

    /**
     * True while an estimation run is active. Only setAveraging sets it, and while it is true the
     * back key shows a warning instead of closing the dialog.
     */
    public boolean averaging = false;
    /**
     * Mirrors the auto switch and is handed to the tracker's startEstimation, notifyConverged and
     * setConvergenceEnabled.
     */
    public boolean autoAveraging = true;
    /**
     * Together with hasMeasurements, this gates the accept button and the neutral text color of
     * the averaged rows. It is cleared when a run starts and set when a run completes.
     */
    public boolean finishedAveraging = false;
    /**
     * While this is false the averaged rows show "-". Each estimate sets it true, and on
     * completion it stays true only if both the horizontal and the vertical counts are above zero.
     */
    public boolean hasMeasurements = false;
    public boolean positionReceived = false;
    public boolean gnssTypeInfoExists = false;
    /**
     * Six per-constellation fix codes. Only slot 0 is read here: 1 means no fix, which gives red
     * text and hasFix false, and any other value counts as a fix.
     */
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    /**
     * Six per-constellation counts. updateSatelliteStatus replaces the array reference with the
     * tracker's array instead of copying values into it.
     */
    public int[] satsInUse = {0, 0, 0, 0, 0, 0};
    public int[] satsInView = {0, 0, 0, 0, 0, 0};

    public int satsWithEphemeris;
    public int satsWithAlmanac;
    public float[] satsSignal = {0, 0, 0, 0, 0, 0};
    /**
     * Per-constellation presence flags, with only slot 0 set by default. setGnssTypeExists
     * replaces the array, and hasAnyGnssType reports whether any flag is set.
     */
    public boolean[] gnssTypeExists = {true, false, false, false, false, false};
    public boolean hasFix = false;
    /**
     * Once set, this stays true until the instance is destroyed. After the first fix, the current
     * rows show "-" instead of the no-fix text, even if the fix is later lost.
     */
    public boolean firstFix = false;

    public Location lastLocation = new Location(LocationManager.GPS_PROVIDER);

    // values used for averaging
    public double averagedLat;
    public double averagedLon;
    public double averagedAlt;
    public double averagedAccuracy;
    // uncorrected coordinates, kept to re-apply the calibration when it changes
    public double currentUncorrectedLat;
    public double currentUncorrectedLon;

    /**
     * Raw, uncalibrated coordinates of the latest running estimate. onFlagChanged uses them to
     * recompute the shown estimate when the calibration changes mid-run.
     */
    public double calculatedLat;
    public double calculatedLon;

    /**
     * DOP values of the running or final estimate. resetAveragingState sets them to NaN, and
     * updateAccuracyViews prints them with one decimal.
     */
    public double averagedPdop;
    public double averagedHdop;
    public double averagedVdop;
    public int horizontalMeasurements;
    public int verticalMeasurements;
    /**
     * Set to System.currentTimeMillis() when averaging completes and to zero on reset. It becomes
     * the time argument of the Point2 built by the accept button.
     */
    public long averagingStartTime;

    /**
     * Raw, uncalibrated coordinates of the converged result, written in onConverged before
     * calibration is applied.
     */
    public double accuracyLat;
    public double accuracyLon;

    // last values received
    public double lastLat;
    public double lastLon;
    public double lastAlt;
    public double lastAccuracy;
    public double lastPdop;
    public double lastHdop;
    public double lastVdop;
    public double lastHeight;
    public double averagedHeight;

    public double positionLat;
    public double positionLon;

    public boolean networkConnected = true;
    /**
     * Result of checkMapsAvailability. When it is false, onShow skips creating the map fragment
     * and both marker refreshes are skipped.
     */
    public boolean mapsAvailability = true;
    /**
     * Set by the map card's expand listener. Markers are redrawn only while the card reports state
     * 1.
     */
    public boolean mapsDetailsVisible = true;
    /**
     * Toggled by a long press on the zoom button. When true, every position or accuracy refresh
     * also moves the camera.
     */
    public boolean followPosition = true;

    /**
     * Starts true so the first camera move can run. Each camera move sets it false and onMapLoaded
     * sets it back, so only one move is in flight at a time. updateMapCamera calls made in between
     * are remembered in pendingZoom.
     */
    public boolean mapIsLoaded = true;
    /**
     * Set in onMapReady. No marker is drawn before then, because googleMap would still be null.
     */
    public boolean mapIsReady = false;

    /**
     * Records an updateMapCamera call that arrived while a camera move was in flight. onMapLoaded
     * replays it once.
     */
    public boolean pendingZoom = false;

    public GoogleMap googleMap;

    public mySupportMapFragment mapFragment;
    public BitmapDescriptor pointMarkerIcon;
    public BitmapDescriptor pointMarkerSelectedIcon;
    /**
     * Markers are replaced, not moved. updateMarker removes the old one and returns a new marker,
     * or null when the coordinates are NaN, so these fields may become null again.
     */
    public Marker positionMarker;
    public Marker accuracyMarker;

    /**
     * Taken from the tracker's hasFix() and passed to MapUtils.addGoogleOffset when markers and
     * camera positions are placed.
     */
    public boolean usingMapCalibration = false;
    /**
     * Taken from the tracker's getFixType() and passed to MapUtils.addPointLatitude and
     * addPointLongitude. It stays -1 until the tracker is first read.
     */
    public int usingPositionCalibration = -1;

    /**
     * Filled by loadColors in onCreate. greenColor and redColor tint markers, and the dark
     * variants color the text rows.
     */
    public int greenColor, redColor, darkGreenColor, darkRedColor, primaryTextColor;

    /**
     * Stays NaN until the orientation tracker reports a declination. While it is NaN,
     * updateDeclinationView shows "-".
     */
    public Float declination = Float.NaN;

    /**
     * Both points are final and reused. setGeodeticDefault overwrites them, and the preference
     * listener only changes their target CRS.
     */
    public final FullPoint currentPosition = new FullPoint();
    public final FullPoint averagedPosition = new FullPoint();

    /**
     * When it runs, it reloads the settings, points both FullPoints at the new crsCode, and
     * refreshes the coordinate button label so the projected display follows the new CRS.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            coordinateSystem = MapUtils.loadSettings(getContext());
            currentPosition.updateConversion(coordinateSystem.crsCode);
            averagedPosition.updateConversion(coordinateSystem.crsCode);
            updateCoordinateButton();
        }

    };


    /**
     * Each callback that carries a position stores the raw coordinates first. It then converts
     * them through MapUtils.addPointLatitude and addPointLongitude with the current
     * usingPositionCalibration before they reach the display methods.
     */
    public final LocationTracker.TrackerListener gpsListener = new LocationTracker.TrackerListener() {

        @Override
        public void onEstimates(double latitude, double longitude, double altitude, double height, double accuracy, double pdop, double hdop, double vdop, int numHorizontalMeasurements, int numVerticalMeasurements) {
            // hasMeasurements is set before onAveragingProgress runs, so the averaged rows show
            // values from the first estimate onward.
            hasMeasurements = true;
            calculatedLat = latitude;
            calculatedLon = longitude;
            onAveragingProgress(MapUtils.addPointLatitude(latitude, coordinateSystem, usingPositionCalibration), MapUtils.addPointLongitude(longitude, coordinateSystem, usingPositionCalibration), altitude, height, accuracy, pdop, hdop, vdop, numHorizontalMeasurements, numVerticalMeasurements);
        }

        @Override
        public void onConverged(double latitude, double longitude, double altitude, double height, double accuracy, double pdop, double hdop, double vdop, int numHorizontalMeasurements, int numVerticalMeasurements) {
            // The averaged FullPoint receives the raw coordinates here, while onAveragingCompleted
            // gets calibrated ones. The raw pair is also kept in accuracyLat and accuracyLon.
            averagedPosition.setGeodeticDefault(coordinateSystem.crsCode, "", latitude, longitude, altitude, height);
            accuracyLat = latitude;
            accuracyLon = longitude;
            onAveragingCompleted(MapUtils.addPointLatitude(latitude, coordinateSystem, usingPositionCalibration), MapUtils.addPointLongitude(longitude, coordinateSystem, usingPositionCalibration), altitude, height, accuracy, pdop, hdop, vdop, numHorizontalMeasurements, numVerticalMeasurements);
        }

        @Override
        public void onLocationUpdate(double latitude, double longitude, double altitude, double height, double accuracy, long gpsTime, double pdop, double hdop, double vdop, int numHorizontalMeasurements, int numVerticalMeasurements) {
            // The raw pair is stored so onFlagChanged can apply a newly selected calibration
            // without waiting for the next fix.
            positionReceived = true;
            currentUncorrectedLat = latitude;
            currentUncorrectedLon = longitude;
            updatePosition(MapUtils.addPointLatitude(latitude, coordinateSystem, usingPositionCalibration), MapUtils.addPointLongitude(longitude, coordinateSystem, usingPositionCalibration), altitude, height, accuracy, pdop, hdop, vdop);
        }

        @Override
        public void onSatellites(ArrayList satellites, int minElevation, int maxElevation, int[] constellationUsed, int[] constellationVisible, int used, int visible) {
            // Elevation limits are ignored. Only the satellite list and the counts reach the
            // views.
            updateSatelliteStatus(satellites, constellationUsed, constellationVisible, used, visible);
        }

        @Override
        public void onEvent(int whichEvent) {
            // Codes 1, -5 and -1 each pull a full snapshot from the tracker into the constellation
            // and sky views. Code 20 records a fix, sets firstFix and refreshes the calibration
            // lamps. Code 21 only clears hasFix, and any other code is ignored.
            switch (whichEvent) {
                case 1: {
                    if (MyApplication.locationTracker != null) {
                        updateSatelliteStatus(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(), MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                        updateGnssInfo(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                    }
                    break;
                }
                case -5: {
                    if (MyApplication.locationTracker != null) {
                        updateSatelliteStatus(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(), MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                        updateGnssInfo(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                    }
                    break;
                }
                case -1: {
                    if (MyApplication.locationTracker != null) {
                        updateSatelliteStatus(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(), MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                        updateGnssInfo(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                    }
                    break;
                }
                case 20: {
                    hasFix = true;
                    firstFix = true;
                    updateCalibrationSwitches();
                    break;
                }
                case 21: {
                    hasFix = false;
                    break;
                }
            }
        }

        @Override
        public void onFlagChanged(int whichFlag, boolean value) {
            // The tracker's calibration choice is read first, so the two recalculations below use
            // the new selector.
            if (MyApplication.locationTracker != null) {
                usingMapCalibration = MyApplication.locationTracker.hasFix();
                usingPositionCalibration = MyApplication.locationTracker.getFixType();
                updateCalibrationSwitches();
            }

            // re-apply the changed calibration to the stored uncorrected coordinates
            if (positionReceived)
                updatePosition(MapUtils.addPointLatitude(currentUncorrectedLat, coordinateSystem, usingPositionCalibration), MapUtils.addPointLongitude(currentUncorrectedLon, coordinateSystem, usingPositionCalibration), lastAlt, lastHeight, lastAccuracy, lastPdop, lastHdop, lastVdop);

            // During a run, the shown estimate is recomputed from calculatedLat and calculatedLon,
            // so the new calibration appears at once.
            if (averaging)
                onAveragingProgress(MapUtils.addPointLatitude(calculatedLat, coordinateSystem, usingPositionCalibration), MapUtils.addPointLongitude(calculatedLon, coordinateSystem, usingPositionCalibration), averagedAlt, averagedHeight, averagedAccuracy, averagedPdop, averagedHdop, averagedVdop, horizontalMeasurements, verticalMeasurements);
            else if (horizontalMeasurements != 0 || verticalMeasurements != 0)
                onAveragingCompleted(MapUtils.addPointLatitude(accuracyLat, coordinateSystem, usingPositionCalibration), MapUtils.addPointLongitude(accuracyLon, coordinateSystem, usingPositionCalibration), averagedAlt, averagedHeight, averagedAccuracy, averagedPdop, averagedHdop, averagedVdop, horizontalMeasurements, verticalMeasurements);

        }

        @Override
        public void onFixStatusChanged(int updatedFixStatus0, int updatedFixStatus1, int updatedFixStatus2) {
            // The settings are reloaded before the calibration fields are refreshed, because the
            // conversion helpers take the whole coordinateSystem object.
            coordinateSystem = MapUtils.loadSettings(getContext());
            if (MyApplication.locationTracker != null) {
                usingMapCalibration = MyApplication.locationTracker.hasFix();
                usingPositionCalibration = MyApplication.locationTracker.getFixType();
            }
            updateCalibrationSwitches();
        }

        @Override
        public void onConstellationStats(int[] fixTypes, float[] snr, float[] AverageSnrs) {
            // The per-constellation average SNRs reach the display. The snr array is not used.
            updateGnssInfo(fixTypes, AverageSnrs);
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean hasFix) {
            setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
        }

    };


    /**
     * Forwards compass azimuth to the sky view and keeps the latest declination for the
     * current-position block.
     */
    public final OrientationSensorTracker.OrientationCallback compassListener = new OrientationSensorTracker.OrientationCallback() {

        @Override
        public void onOrientationChanged(float azimuth, float pitch, float roll, float[] orientation, float[] linearAcceleration, float[] gravityEnu) {
            // updateCompassAzimuth ignores pitch; only azimuth reaches the sky compass.
            updateCompassAzimuth(azimuth, pitch);
        }

        @Override
        public void onDeclinationChanged(double declination) {
            GetGnssPointFragment.this.declination = (float) declination;
            updateDeclinationView();
        }

    };


    /**
     * Each network change re-runs checkMapsAvailability with every message enabled, so each change
     * shows a toast saying maps are online, offline or missing.
     */
    public final LocationMonitor.Listener mapsListener = new LocationMonitor.Listener() {

        @Override
        public void onNetworkChanged(boolean connected) {
            mapsAvailability = checkMapsAvailability(true, true, true);
        }

    };

    /**
     * Use this factory instead of the constructor. onCreate reads the descriptor back from these
     * arguments only on a fresh start.
     */
    public static GetGnssPointFragment newInstance(String contentDescriptor) {
        GetGnssPointFragment frag = new GetGnssPointFragment();

        Bundle args = new Bundle();
        args.putString("contentDescriptor", contentDescriptor);
        frag.setArguments(args);

        return frag;

    }

    /**
     * Called from onShow, when both the fragment view and the dialog exist. It adds or re-attaches
     * the map fragment, then wires touch handling, the expand listener and a single sizing pass.
     */
    public final void setupMapFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        mapFragment = (mySupportMapFragment) fragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment == null) {
            mapFragment = new mySupportMapFragment();
            // Only a newly created map fragment registers onMapReady. A fragment reused by tag
            // keeps its earlier registration.
            mapFragment.getMapAsync(this);
            // Keeping the map fragment's instance lets the lookup by tag above find it again after
            // recreation.
            mapFragment.setRetainInstance(true);
            fragmentManager.beginTransaction().add(R.id.get_gnss_point_FL_mapcontainer, mapFragment, MAP_FRAGMENT_TAG).commit();
        }
        else
            fragmentManager.beginTransaction().replace(R.id.get_gnss_point_FL_mapcontainer, mapFragment, MAP_FRAGMENT_TAG).commit();

        // Both branches above leave mapFragment non-null, so the touch listener is attached every
        // time this runs.
        if (mapFragment != null) {
            mapFragment.setListener(new mySupportMapFragment.TouchListener() {
                @Override
                public void onTouch() {
                    // Stops the surrounding NestedScrollView from taking the gesture, so dragging
                    // on the map pans the map instead of scrolling the dialog.
                    if (dialog != null) {
                        NestedScrollView scrollView = (NestedScrollView) dialog.findViewById(R.id.get_gnss_point_SV_main);
                        scrollView.requestDisallowInterceptTouchEvent(true);
                    }
                }
            });
        }

        WindowView windowView = (WindowView) getView().findViewById(R.id.get_gnss_point_CV_map);
        windowView.setWindowViewListener(new WindowView.WindowViewListener() {
            @Override
            public void onExpandedChanged(WindowView windowView, int i) {
                // State 1 counts as expanded. Any other state hides marker updates through
                // mapsDetailsVisible.
                mapsDetailsVisible = i == 1;
            }
        });

        View fragmentContainer = getView().findViewById(R.id.get_gnss_point_SV_main);
        fragmentContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on its first call, so the map is sized once from the
                // scroll view's first laid-out height and later layout passes are not resized.
                v.removeOnLayoutChangeListener(this);
                // bottom minus top is the scroll view's height. For example, top 0 and bottom 800
                // pass 800 to resizeMapContainer.
                resizeMapContainer(bottom - top);
            }
        });

    }

    /**
     * Produces two tinted copies of the point marker drawable as map icons. If the drawable cannot
     * be loaded, it falls back to the untinted resource for both.
     */
    public final void createMarkerBitmaps() {
        Drawable d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            d = getResources().getDrawable(R.drawable.pointmarker, getActivity().getTheme());
        else
            d = DrawableResources.getDrawable(getContext(), R.drawable.pointmarker);
        if (d != null) {
            Canvas canvas = new Canvas();
            Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // MULTIPLY tints the drawable's own colors instead of replacing them, so its shading
            // and transparency stay visible in the bitmap.
            d.setColorFilter(0xFF00FF33, PorterDuff.Mode.MULTIPLY);
            canvas.setBitmap(bitmap);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            d.draw(canvas);
            pointMarkerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            // The drawable is fetched again so the second tint starts from a fresh instance
            // instead of the one already tinted above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                d = getResources().getDrawable(R.drawable.pointmarker, getActivity().getTheme());
            else
                d = DrawableResources.getDrawable(getContext(), R.drawable.pointmarker);
            if (d != null) {
                d.setColorFilter(0xFFFF1633, PorterDuff.Mode.MULTIPLY);
                bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                d.draw(canvas);
                pointMarkerSelectedIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            }
            else
                pointMarkerSelectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
        }
        else {
            // Without a drawable, both icons use the plain resource, so selected and normal
            // markers look the same.
            pointMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
            pointMarkerSelectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
        }
    }

    /**
     * Animates size changes of the scroll container with a 300 ms delay on all five transition
     * types.
     */
    public final void setupLayoutTransitions() {
        ((LinearLayout) getView().findViewById(R.id.get_gnss_point_LL_scrollcontainer)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition = ((LinearLayout) getView().findViewById(R.id.get_gnss_point_LL_scrollcontainer)).getLayoutTransition();
        // CHANGING is disabled by default in LayoutTransition. Enabling it animates the rows when
        // their content changes size, not only when views are added or removed.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.APPEARING, 300);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        // The animation stays inside this container and does not spread to the enclosing scroll
        // view and dialog.
        transition.setAnimateParentHierarchy(false);
    }

    /**
     * Ignored unless a run is active, so a late or repeated converged callback cannot overwrite a
     * finished result.
     */
    public final void onAveragingCompleted(double lat, double lon, double altitude, double height, double accuracy, double pdop, double hdop, double vdop, int numHorizontalMeasurements, int numVerticalMeasurements) {
        if (!averaging)
            return;
        // Both counts must be positive. For example, H=5/V=0 leaves hasMeasurements false, which
        // keeps the accept button disabled and the averaged rows at "-".
        hasMeasurements = numHorizontalMeasurements > 0 && numVerticalMeasurements > 0;
        averaging = false;
        // averaging is already false, so setAveraging does not call notifyConverged again. It only
        // stops the pulse and refreshes the lamps, the rows and the camera.
        setAveraging(false);
        finishedAveraging = true;
        // This is the completion time, not the start time. The accept button puts it into the
        // returned Point2.
        averagingStartTime = System.currentTimeMillis();

        averagedLat = lat;
        averagedLon = lon;
        averagedAlt = altitude;
        averagedHeight = height;
        averagedAccuracy = accuracy;
        averagedPdop = pdop;
        averagedHdop = hdop;
        averagedVdop = vdop;
        horizontalMeasurements = numHorizontalMeasurements;
        verticalMeasurements = numVerticalMeasurements;
        updateOkButton();
        updateAccuracyViews();
        if (followPosition)
            updateMapCamera();
        updateTextColors();
        // A run that ends with zero measurements shows the no-data toast. Otherwise the completion
        // message depends on whether the fragment is still added.
        if (horizontalMeasurements + verticalMeasurements == 0)
            MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newgnsspointnodata), Toast.LENGTH_LONG);
        else if (isAdded())
            MapUtils.showToastText(getContext(), R.drawable.satellite, getString(R.string.accuratepositioningcompleted), Toast.LENGTH_LONG);
        else
            MapUtils.showToastText(getContext(), R.drawable.satellite, getString(R.string.mtaccuratepositioningcompleted), Toast.LENGTH_LONG);
    }

    /**
     * The averaged fields change only during a run. The refresh below runs in any case, for
     * example when onFlagChanged replays values while idle.
     */
    public final void onAveragingProgress(double lat, double lon, double altitude, double height, double accuracy, double pdop, double hdop, double vdop, int numHorizontalMeasurements, int numVerticalMeasurements) {
        if (averaging) {
            averagedPosition.setGeodeticDefault(coordinateSystem.crsCode, "", lat, lon, altitude, height);
            averagedLat = lat;
            averagedLon = lon;
            averagedAlt = altitude;
            averagedHeight = height;
            averagedAccuracy = accuracy;
            averagedPdop = pdop;
            averagedHdop = hdop;
            averagedVdop = vdop;
            horizontalMeasurements = numHorizontalMeasurements;
            verticalMeasurements = numVerticalMeasurements;
        }
        // Views are refreshed even when not averaging, so the averaged rows keep matching
        // hasMeasurements and the current format settings.
        updateAccuracyViews();
        if (followPosition)
            updateMapCamera();
    }

    /**
     * Skips silently when the dialog or the compass view is missing, so satellite callbacks before
     * onShow have no effect.
     */
    public final void updateSkyCompass(ArrayList satellites) {
        if (dialog != null && dialog.findViewById(R.id.get_gnss_point_CV_compass) != null)
            ((SkyCompassView) dialog.findViewById(R.id.get_gnss_point_CV_compass)).setSatelittes(satellites);
    }

    /**
     * Builds the alert around rootView and connects the accept, cancel, back and key handlers. It
     * also checks maps availability without the online toast.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_menu_survey_color);

        builder.setTitle(R.string.getgnsspoint);
        // rootView may still be null here. onCreateView calls dialog.setView again once the layout
        // is inflated.
        builder.setView(rootView);

        builder.setPositiveButton(R.string.acceptnl, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports button code 0 with a Point2 built from the averaged fields, using id -1L
                // and empty strings. The button is enabled only after a finished run with
                // measurements, as set by updateOkButton.
                if (listener != null)
                    listener.onDialogResult(0, new Point2(-1L, "", averagedLat, averagedLon, averagedAlt, averagedHeight, averagedAccuracy, averagedAccuracy, averagedHdop, averagedVdop, averagingStartTime, horizontalMeasurements, verticalMeasurements, "", ""), contentDescriptor);
            }

        });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports Dialog.BUTTON_NEGATIVE with a null point, the same result
                        // the back key gives when no run is active.
                        if (listener != null)
                            listener.onDialogResult(Dialog.BUTTON_NEGATIVE, null, contentDescriptor);
                    }
                });

        builder.setNeutralButton(R.string.back,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The back button reports through a separate callback, not as a dialog
                        // result.
                        if (listener != null)
                            listener.onDialogBack(contentDescriptor);
                    }
                });

        dialog = builder.create();
        // Touching outside does not close the dialog. The back key and the three buttons are the
        // ways out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Reacting only to ACTION_UP handles each back press once, not once for the press
                // and again for the release.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (averaging) {
                        showInfoDialog(R.drawable.target, R.string.warning, getString(R.string.increasingaccuracyinprogress), false);
                        // Returning true consumes the key, so the dialog stays open while a run is
                        // in progress.
                        return true;
                    }
                    if (listener != null)
                        listener.onDialogResult(Dialog.BUTTON_NEGATIVE, null, contentDescriptor);
                }

                // Returning false lets the dialog handle back in its default way after the
                // negative result has been reported.
                return false;

            }
        });

        // verbose is false here, so opening the dialog gives no online toast, but it still reports
        // missing services or offline maps.
        mapsAvailability = checkMapsAvailability(false, true, true);

        return dialog;
    }

    /**
     * Pushes presence flags, fix types, signal values and satellite counts into the constellations
     * view, and returns early if the dialog or the view is missing.
     */
    public final void updateGnssConstellations() {
        if (dialog != null) {
            GnssConstellationsView gnssConstellations = (GnssConstellationsView) dialog.findViewById(R.id.get_gnss_point_GC_constellations);
            if (gnssConstellations != null) {
                gnssConstellations.setActiveConstellations(gnssTypeExists);
                gnssConstellations.setSignalData(gnssFixTypes, satsSignal);
                gnssConstellations.setCounts(satsInUse, satsInView, satsWithAlmanac, satsWithEphemeris);
            }
        }
    }

    /**
     * The array reference is kept, not copied. The presence summary is recomputed before the
     * constellations view is refreshed.
     */
    public final void setGnssTypeExists(boolean[] gnssTypeExists) {
        this.gnssTypeExists = gnssTypeExists;
        gnssTypeInfoExists = hasAnyGnssType();
        updateGnssConstellations();
    }

    /**
     * Updates the fix codes and signal values, refreshes colors, the FAB pulse and the
     * constellation view, then derives hasFix from slot 0.
     */
    public final void updateGnssInfo(int[] gnssFixTypes, float[] satsSignal) {
        this.gnssFixTypes = gnssFixTypes;
        this.satsSignal = satsSignal;
        updateTextColors();
        updateGetPointAnimation(averaging);
        updateGnssConstellations();
        // Slot 0 decides the fix state. A value of 1 gives false, and a value of 3 gives true.
        boolean fixTypes = this.gnssFixTypes[0] != 1;
        if (hasFix != fixTypes) {
            this.hasFix = fixTypes;
            // The position marker is redrawn only when the fix state flips. Color code 1 is green
            // and 2 is red.
            if (positionMarker != null)
                positionMarker = updateMarker(positionMarker, currentPosition.getPhi(), currentPosition.getLambda(), hasFix ? 1 : 2);
        }
        // firstFix is set and never cleared here.
        if (hasFix)
            firstFix = true;
    }

    /**
     * Stores the calibrated current position and the last DOP values, then redraws the current
     * rows and the marker. onFlagChanged reads the last values back when the calibration changes.
     */
    public final void updatePosition(double latitude, double longitude, double altitude, double height, double accuracy, double pdop, double hdop, double vdop) {

        positionLat = latitude;
        positionLon = longitude;
        positionReceived = true;
        // The FullPoint converts these geodetic values to the selected CRS, which the projected
        // formatters read in updateCurrentViews.
        currentPosition.setGeodeticDefault(coordinateSystem.crsCode, "", latitude, longitude, altitude, height);
        lastLat = latitude;
        lastLon = longitude;
        lastAlt = altitude;
        lastHeight = height;
        lastAccuracy = accuracy;
        lastPdop = pdop;
        lastHdop = hdop;
        lastVdop = vdop;
        updateCurrentViews();
        if (followPosition)
            updateMapCamera();

    }

    /**
     * SkyCompassView takes radians, so 90 degrees becomes about 1.5708.
     */
    public final void updateCompassAzimuth(float azimuth, float pitch) {
        if (dialog != null)
            ((SkyCompassView) dialog.findViewById(R.id.get_gnss_point_CV_compass)).setAzimut((float) Math.toRadians(azimuth));
    }

    /**
     * The third and fourth parameters become the almanac and ephemeris counts shown by the
     * constellations view.
     */
    public final void updateSatelliteStatus(ArrayList satellites, int[] satsInUse, int[] satsInView, int almanac, int ephemerides) {

        this.satsInUse = satsInUse;
        this.satsInView = satsInView;
        this.satsWithAlmanac = almanac;
        this.satsWithEphemeris = ephemerides;
        updateGnssConstellations();
        updateSkyCompass(satellites);

    }

    /**
     * Sets every averaged value to NaN and the counts to zero. NaN values are shown as "-",
     * because hasMeasurements is cleared at the same time in setAveraging.
     */
    public final void resetAveragingState() {

        averagedLat = Double.NaN;
        averagedLon = Double.NaN;
        averagedAlt = Double.NaN;
        averagedHeight = Double.NaN;
        averagedAccuracy = Double.NaN;
        averagedPdop = Double.NaN;
        averagedHdop = Double.NaN;
        averagedVdop = Double.NaN;
        horizontalMeasurements = 0;
        verticalMeasurements = 0;
        averagingStartTime = 0;

    }

    /**
     * Shows a separate alert whose OK button has an empty handler, so pressing it just dismisses
     * the alert and leaves the main dialog open.
     */
    public final void showInfoDialog(int icon, int title, CharSequence message, boolean singleButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog temp = builder.create();
        temp.show();
    }

    /**
     * The listener is set only when the parent fragment implements GnssPointListener. For any
     * other host it keeps whatever value was assigned directly.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof GnssPointListener)
            listener = (GnssPointListener) getParentFragment();
    }

    /**
     * Changes the run state only on a real transition. The view refresh at the end runs on every
     * call, which onAveragingCompleted relies on after it has already cleared averaging.
     */
    public final void setAveraging(boolean averaging) {
        if (averaging != this.averaging) {
            // Starting a run clears the previous result before the tracker begins estimating, so
            // the values of an earlier run cannot appear as part of the new one.
            if (averaging && !this.averaging) {
                resetAveragingState();
                if (MyApplication.locationTracker != null) {
                    MyApplication.locationTracker.startEstimation(autoAveraging);
                    // These flags are reset only when the tracker exists. Without a tracker, the
                    // accept button keeps the state of the previous run.
                    finishedAveraging = false;
                    hasMeasurements = false;
                }
                updateOkButton();
                updateTextColors();
            }
            else if (!averaging && this.averaging)
                if (MyApplication.locationTracker != null)
                    MyApplication.locationTracker.notifyConverged(autoAveraging);
            // The field is assigned after the tracker calls above, so handlers that run during
            // those calls still see the old state.
            this.averaging = averaging;
        }

        // The pulse, lamps, rows and camera are refreshed whether or not the state changed.
        updateGetPointAnimation(averaging);
        updateCalibrationSwitches();
        updateAccuracyViews();
        if (followPosition)
            updateMapCamera();
    }

    /**
     * Toggles between 4326 and the configured CRS. If crsCode is 4326 too, the display stays in
     * degrees and only the views refresh.
     */
    public final void toggleCoordinateSystem() {
        if (coordinateSystemCode == 4326)
            coordinateSystemCode = coordinateSystem.crsCode;
        else
            coordinateSystemCode = 4326;
        updateCoordinateButton();
        updateCurrentViews();
        updateAccuracyViews();
    }

    /**
     * Has no effect in projected mode, where decimal or DMS text does not apply.
     */
    public final void toggleDecimalCoordinates() {
        if (coordinateSystemCode == 4326) {
            decimalCoordinates = !decimalCoordinates;
            updateCurrentViews();
            updateAccuracyViews();
        }

    }

    /**
     * Marks the map free for the next camera move and replays a camera request that arrived while
     * the previous move was running.
     */
    @Override
    public void onMapLoaded() {
        mapIsLoaded = true;
        if (pendingZoom) {
            pendingZoom = false;
            updateMapCamera();
        }
    }

    /**
     * Registers with the shared trackers under the tag that onDestroy uses, then restores state
     * and loads colors and settings, which need the context available after attach.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the listener fields stay registered
        // across rotation and onCreate runs once per instance.
        setRetainInstance(true);
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.addListener(gpsListener);
            // onDestroy releases the request with the same tag, so change both together.
            MyApplication.locationTracker.requestGps("GetGnssPointFragment");
            MyApplication.locationTracker.requestDefaultLocation();
            usingMapCalibration = MyApplication.locationTracker.hasFix();
            usingPositionCalibration = MyApplication.locationTracker.getFixType();
        }

        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.addListener(compassListener);
            MyApplication.sensorTracker.start("GetGnssPointFragment");
        }
        if (MyApplication.locationMonitor != null)
            MyApplication.locationMonitor.addListener(mapsListener);

        // A fresh start reads only the descriptor from the arguments. A recreation restores
        // everything onSaveInstanceState saved, falling back to the current field value or to the same six-entry
        // defaults used at declaration.
        if (savedInstanceState == null)
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        else {
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
            averaging = savedInstanceState.getBoolean("averaging", averaging);
            autoAveraging = savedInstanceState.getBoolean("autoAveraging", autoAveraging);
            finishedAveraging = savedInstanceState.getBoolean("finishedAveraging", finishedAveraging);
            averagingStartTime = savedInstanceState.getLong("timestamp", averagingStartTime);
            positionReceived = savedInstanceState.getBoolean("positionReceived", positionReceived);
            decimalCoordinates = savedInstanceState.getBoolean("decimal", decimalCoordinates);
            coordinateSystemCode = savedInstanceState.getInt("cgs", coordinateSystemCode);
            gnssTypeInfoExists = savedInstanceState.getBoolean("gnssTypeInfoExist", gnssTypeInfoExists);
            // A missing array falls back to the same six-entry defaults as the field declarations,
            // so later code can read slot 0 without a null check.
            gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
            if (gnssFixTypes == null)
                gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
            satsInUse = savedInstanceState.getIntArray("satsInUse");
            if (satsInUse == null)
                satsInUse = new int[]{0, 0, 0, 0, 0, 0};
            satsInView = savedInstanceState.getIntArray("satsInView");
            if (satsInView == null)
                satsInView = new int[]{0, 0, 0, 0, 0, 0};
            satsWithAlmanac = savedInstanceState.getInt("satsGpsAlmanac", satsWithAlmanac);
            satsWithEphemeris = savedInstanceState.getInt("satsGpsEphimerides", satsWithEphemeris);
            satsSignal = savedInstanceState.getFloatArray("satsSignal");
            if (satsSignal == null)
                satsSignal = new float[]{0, 0, 0, 0, 0, 0};
            gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");
            if (gnssTypeExists == null)
                gnssTypeExists = new boolean[]{true, false, false, false, false, false};
            currentUncorrectedLat = savedInstanceState.getDouble("ucCurrLat", currentUncorrectedLat);
            currentUncorrectedLon = savedInstanceState.getDouble("ucCurrLon", currentUncorrectedLon);
            calculatedLat = savedInstanceState.getDouble("ucCalcLat", calculatedLat);
            calculatedLon = savedInstanceState.getDouble("ucCalcLon", calculatedLon);
            accuracyLat = savedInstanceState.getDouble("ucAccuLat", accuracyLat);
            accuracyLon = savedInstanceState.getDouble("ucAccuLon", accuracyLon);
            lastLat = savedInstanceState.getDouble("lat", lastLat);
            lastLon = savedInstanceState.getDouble("lon", lastLon);
            lastAlt = savedInstanceState.getDouble("alt", lastAlt);
            lastHeight = savedInstanceState.getDouble("height", lastHeight);
            lastAccuracy = savedInstanceState.getDouble("accuracy", lastAccuracy);
            lastPdop = savedInstanceState.getDouble("pdop", lastPdop);
            lastHdop = savedInstanceState.getDouble("hdop", lastHdop);
            lastVdop = savedInstanceState.getDouble("vdop", lastVdop);
            hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
            firstFix = savedInstanceState.getBoolean("firstFix", firstFix);
            // A missing location becomes a new GPS-provider Location, keeping the field non-null.
            lastLocation = (Location) savedInstanceState.getParcelable("location");
            if (lastLocation == null)
                lastLocation = new Location(LocationManager.GPS_PROVIDER);
            networkConnected = savedInstanceState.getBoolean("networkConnected", networkConnected);
            mapsAvailability = savedInstanceState.getBoolean("mapsAvailability", mapsAvailability);
            mapsDetailsVisible = savedInstanceState.getBoolean("mapsDetailsVisible", mapsDetailsVisible);
            followPosition = savedInstanceState.getBoolean("follow", followPosition);
            mapIsLoaded = savedInstanceState.getBoolean("mapIsLoaded", mapIsLoaded);
            mapIsReady = savedInstanceState.getBoolean("mapIsReady", mapIsReady);
            pendingZoom = savedInstanceState.getBoolean("pendingRequestForZoom", pendingZoom);
            hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
            usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration", usingMapCalibration);
            usingPositionCalibration = savedInstanceState.getInt("usingPositionCalibration", usingPositionCalibration);
        }
        // loadColors reads theme colors and needs the attached context, so it runs here and not at
        // field initialization.
        loadColors();
        coordinateSystem = MapUtils.loadSettings(getContext());
        // Both FullPoints are pointed at the configured CRS before any callback writes coordinates
        // into them.
        currentPosition.setPrefags(coordinateSystem.crsCode);
        averagedPosition.setPrefags(coordinateSystem.crsCode);
    }

    /**
     * Fits the camera to the position and accuracy markers, or centers it on a single marker, and
     * defers the request while a camera move is still loading.
     */
    public final void updateMapCamera() {
        // move the camera only once the map has finished loading, otherwise remember the request
        if (mapIsLoaded) {
            // Despite the names, leftPoint and rightPoint hold the minimum and maximum latitude,
            // and bottomPoint and topPoint the minimum and maximum longitude, of the markers
            // present. The infinities mark that no marker exists.
            double leftPoint = Double.POSITIVE_INFINITY;
            if (positionMarker != null)
                leftPoint = positionMarker.getPosition().latitude;
            if (accuracyMarker != null)
                leftPoint = Math.min(leftPoint, accuracyMarker.getPosition().latitude);
            double bottomPoint = Double.POSITIVE_INFINITY;
            if (positionMarker != null)
                bottomPoint = positionMarker.getPosition().longitude;
            if (accuracyMarker != null)
                bottomPoint = Math.min(bottomPoint, accuracyMarker.getPosition().longitude);
            double rightPoint = Double.NEGATIVE_INFINITY;
            if (positionMarker != null)
                rightPoint = positionMarker.getPosition().latitude;
            if (accuracyMarker != null)
                rightPoint = Math.max(rightPoint, accuracyMarker.getPosition().latitude);
            double topPoint = Double.NEGATIVE_INFINITY;
            if (positionMarker != null)
                topPoint = positionMarker.getPosition().longitude;
            if (accuracyMarker != null)
                topPoint = Math.max(topPoint, accuracyMarker.getPosition().longitude);
            // Any marker present makes all four values finite. With no marker, nothing moves, but
            // pendingZoom is still cleared below.
            if (leftPoint != Double.POSITIVE_INFINITY && bottomPoint != Double.POSITIVE_INFINITY && rightPoint != Double.NEGATIVE_INFINITY && topPoint != Double.NEGATIVE_INFINITY) {
                // The map is marked busy before the move, so calls made before onMapLoaded are
                // queued in pendingZoom instead of stacking moves.
                mapIsLoaded = false;
                googleMap.setOnMapLoadedCallback(this);
                // With one marker, or two on the same latitude or longitude, the bounds would be
                // flat. The camera centers on the midpoint at the current zoom instead. Example:
                // markers at (10.0, 20.0) and (10.0, 20.002) center on (10.0, 20.001).
                if (leftPoint == rightPoint || bottomPoint == topPoint) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((leftPoint + rightPoint) / 2.0, (bottomPoint + topPoint) / 2.0), googleMap.getCameraPosition().zoom));
                }
                else {
                    LatLng left = new LatLng(leftPoint, bottomPoint);
                    LatLng right = new LatLng(rightPoint, topPoint);
                    LatLngBounds bounds = new LatLngBounds(left, right);
                    // Two separated markers are fitted with the mapzoompadding dimension as the
                    // margin, in pixels. Example: (10.0, 20.0) and (10.001, 20.002) give southwest
                    // (10.0, 20.0) and northeast (10.001, 20.002).
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.mapzoompadding)));
                }
            }
            pendingZoom = false;
        } else
            pendingZoom = true;
    }

    /**
     * Inflates the layout into rootView and attaches it to the dialog if the dialog was already
     * built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.get_gnss_point, container, false);
        // Attaching the view here covers the case where onCreateDialog ran while rootView was
        // still null.
        if (dialog != null)
            dialog.setView(rootView);

        return rootView;

    }

    /**
     * Releases everything onCreate registered, using the same tags, so the shared trackers stop
     * GPS and sensor work for this requester.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This releases what onCreate registered, using the same tags.
        if (MyApplication.locationTracker != null) {
            // Any estimation this dialog started is stopped before its requester and listener are
            // removed, so it does not keep running without a receiver.
            MyApplication.locationTracker.stopEstimation();
            MyApplication.locationTracker.removeRequester("GetGnssPointFragment");
            MyApplication.locationTracker.removeListener(gpsListener);
        }

        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop("GetGnssPointFragment");
            MyApplication.sensorTracker.removeListener(compassListener);
        }

        if (MyApplication.locationMonitor != null)
            MyApplication.locationMonitor.removeListener(mapsListener);
    }

    /**
     * For a retained instance, the dismiss message is cleared before super.onDestroyView. Tearing
     * down the view on recreation is then not delivered as a dismissal of the dialog.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Clearing the listener prevents button handlers from calling into a parent fragment that is
     * gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Checks Google Play services and network state and shows a toast for the chosen case. It
     * returns false only when services are unavailable and showErrorMsg is true.
     */
    public final boolean checkMapsAvailability(boolean verbose, boolean showOfflineMsg, boolean showErrorMsg) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        // A non-zero result means Play services are not usable on this device. When showErrorMsg
        // is false, the call falls through and returns true.
        if (result != 0) {
            if (showErrorMsg) {
                MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark, R.string.nomaps, Toast.LENGTH_LONG);
                return false;
            }
        } else if (MyApplication.locationMonitor != null && MyApplication.locationMonitor.isConnected()) {
            if (verbose)
                MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark, R.string.mapsonline, Toast.LENGTH_LONG);
        } else if (showOfflineMsg)
            MapUtils.showToastResource(getContext(), 0, R.string.mapsoffline, Toast.LENGTH_LONG);
        return true;
    }

    /**
     * Writes the averaged block in the current display mode and redraws the accuracy marker in the
     * accent color. Rows show "-" and "-/-" until hasMeasurements is true.
     */
    public final void updateAccuracyViews() {
        Context context = getContext();
        if (dialog != null) {
            // In degrees mode the rows show latitude, longitude and altitude. Otherwise they show
            // the projected coordinate, its second axis and its vertical value in the unitsEnz
            // units.
            if (coordinateSystemCode == 4326) {
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acclat)).setText(hasMeasurements ? (decimalCoordinates ? averagedPosition.formatPhi() : averagedPosition.phiDms()) : "-");
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acclon)).setText(hasMeasurements ? (decimalCoordinates ? averagedPosition.formatLambda() : averagedPosition.lambdaDms()) : "-");
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accalt)).setText(hasMeasurements ? averagedPosition.formatAlt(context, coordinateSystem.units, true) + " " + getString(R.string.altgeoid) : "-");
            }
            else {
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acclat)).setText(hasMeasurements ? averagedPosition.formatFullCoordinate(context, coordinateSystem.unitsEnz, true) : "-");
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acclon)).setText(hasMeasurements ? averagedPosition.formatGy(context, coordinateSystem.unitsEnz, true) : "-");
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accalt)).setText(hasMeasurements ? averagedPosition.formatGz(context, coordinateSystem.unitsEnz, true) + " " + getString(R.string.altgeoid) : "-");
            }
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acchei)).setText(hasMeasurements ? averagedPosition.formatHeight(context, coordinateSystem.units, true) + " " + getString(R.string.altmsl) : "-");
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accaccurracy)).setText(hasMeasurements ? MapUtils.formatDistance(getContext(), coordinateSystem.units, averagedAccuracy, 2, true) : "-");
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accpdop)).setText(hasMeasurements ? String.format(Locale.US, "%.1f", averagedPdop) : "-");
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acchdop)).setText(hasMeasurements ? String.format(Locale.US, "%.1f", averagedHdop) : "-");
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accvdop)).setText(hasMeasurements ? String.format(Locale.US, "%.1f", averagedVdop) : "-");
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accmeas)).setText(hasMeasurements ? "H=" + horizontalMeasurements + "/V=" + verticalMeasurements : "-/-");

        }
        // The marker needs available maps, a visible map card and a ready map, so updateMarker
        // never runs before googleMap is set.
        if (mapsAvailability && mapsDetailsVisible && mapIsReady) {
            // averagedPosition holds raw coordinates after convergence but calibrated ones during
            // progress. addGoogleOffset in updateMarker then applies the map offset.
            accuracyMarker = updateMarker(accuracyMarker, averagedPosition.getPhi(), averagedPosition.getLambda(), 0);
            if (followPosition)
                updateMapCamera();
        }
    }

    /**
     * Writes the current block in three states: a value once a position has arrived, "-" after a
     * fix without a position, and the no-fix text before any fix. It then redraws the position
     * marker.
     */
    public final void updateCurrentViews() {
        if (dialog != null) {
            Context context = getContext();

            if (coordinateSystemCode == 4326) {
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curlat)).setText(positionReceived ? (decimalCoordinates ? currentPosition.formatPhi() : currentPosition.phiDms()) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curlon)).setText(positionReceived ? (decimalCoordinates ? currentPosition.formatLambda() : currentPosition.lambdaDms()) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curalt)).setText(positionReceived ? currentPosition.formatAlt(context, coordinateSystem.units, true) + " " + getString(R.string.altgeoid) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            }
            else {
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curlat)).setText(positionReceived ? currentPosition.formatFullCoordinate(context, coordinateSystem.unitsEnz, true) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curlon)).setText(positionReceived ? currentPosition.formatGy(context, coordinateSystem.unitsEnz, true) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curalt)).setText(positionReceived ? currentPosition.formatGz(context, coordinateSystem.unitsEnz, true) + " " + getString(R.string.altgeoid) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            }

            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curhei)).setText(positionReceived ? currentPosition.formatHeight(context, coordinateSystem.units, true) + " " + getString(R.string.altmsl) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curaccurracy)).setText(positionReceived ? MapUtils.formatDistance(getContext(), coordinateSystem.units, lastAccuracy, 2, true) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curpdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", lastPdop) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curhdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", lastHdop) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curvdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", lastVdop) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            // The declination row is part of the current block, so it is refreshed with each new
            // position as well as on compass callbacks.
            updateDeclinationView();

        }
        // positionReceived is also required, so no marker is drawn at the FullPoint's initial
        // coordinates before the first update.
        if (mapsAvailability && mapsDetailsVisible && mapIsReady && positionReceived) {
            positionMarker = updateMarker(positionMarker, currentPosition.getPhi(), currentPosition.getLambda(), hasFix ? 1 : 2);
            if (followPosition)
                updateMapCamera();
        }
    }

    /**
     * Shows the declination with two decimals, for example 3.14159 as "3.14" followed by the
     * degrees suffix, or "-" while it is NaN.
     */
    public final void updateDeclinationView() {
        if (dialog != null && dialog.findViewById(R.id.get_gnss_point_TV_curdec) != null)
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curdec)).setText((!declination.isNaN()) ? String.format(Locale.US, "%.2f", declination) + getString(R.string.degrees) : "-");

    }

    /**
     * Writes every field that onCreate restores. A key renamed on only one side loses that value
     * on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here is read back in onCreate. Renaming a key on only one side loses that
        // value on recreation.
        outState.putInt("cgs", coordinateSystemCode);
        outState.putBoolean("decimal", decimalCoordinates);
        outState.putString("contentDescriptor", contentDescriptor);
        outState.putBoolean("averaging", averaging);
        outState.putBoolean("autoAveraging", autoAveraging);
        outState.putBoolean("finishedAveraging", finishedAveraging);
        outState.putLong("timestamp", averagingStartTime);
        outState.putBoolean("positionReceived", positionReceived);
        outState.putBoolean("gnssTypeInfoExist", gnssTypeInfoExists);
        outState.putIntArray("gnssFixTypes", gnssFixTypes);
        outState.putIntArray("satsInUse", satsInUse);
        outState.putIntArray("satsInView", satsInView);
        outState.putInt("satsGpsAlmanac", satsWithAlmanac);
        outState.putInt("satsGpsEphimerides", satsWithEphemeris);
        outState.putFloatArray("satsSignal", satsSignal);
        outState.putBooleanArray("gnssTypeExists", gnssTypeExists);
        outState.putDouble("ucCurrLat", currentUncorrectedLat);
        outState.putDouble("ucCurrLon", currentUncorrectedLon);
        outState.putDouble("ucCalcLat", calculatedLat);
        outState.putDouble("ucCalcLon", calculatedLon);
        outState.putDouble("ucAccuLat", accuracyLat);
        outState.putDouble("ucAccuLon", accuracyLon);
        outState.putDouble("lat", lastLat);
        outState.putDouble("lon", lastLon);
        outState.putDouble("alt", lastAlt);
        outState.putDouble("height", lastHeight);
        outState.putDouble("accuracy", lastAccuracy);
        outState.putDouble("pdop", lastPdop);
        outState.putDouble("hdop", lastHdop);
        outState.putDouble("vdop", lastVdop);
        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("firstFix", firstFix);
        outState.putParcelable("location", lastLocation);
        outState.putBoolean("networkConnected", networkConnected);
        outState.putBoolean("mapsAvailability", mapsAvailability);
        outState.putBoolean("mapsDetailsVisible", mapsDetailsVisible);
        outState.putBoolean("follow", followPosition);
        outState.putBoolean("mapIsLoaded", mapIsLoaded);
        outState.putBoolean("mapIsReady", mapIsReady);
        outState.putBoolean("pendingRequestForZoom", pendingZoom);
        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("usingMapCalibration", usingMapCalibration);
        outState.putInt("usingPositionCalibration", usingPositionCalibration);
    }

    /**
     * Removes the old marker and adds a new one colored by fixType: 0 is accent, 1 green, 2 red,
     * any other accent. With NaN coordinates it returns null. Without a map it returns the old
     * marker unchanged.
     */
    public final Marker updateMarker(Marker marker, double lat, double lon, int fixType) {
        if (googleMap != null) {
            if (marker != null)
                marker.remove();
            // The old marker is already removed, so NaN input clears it from the map and the
            // caller stores null.
            if (Double.isNaN(lat) || Double.isNaN(lon))
                return null;
            int color;
            switch (fixType) {
                case 0: {
                    if (Build.VERSION.SDK_INT >= 23) color = getResources().getColor(R.color.colorAccent, null);
                    else color = getResources().getColor(R.color.colorAccent);
                    break;
                }
                case 1: {
                    color = greenColor;
                    break;
                }
                case 2: {
                    color = redColor;
                    break;
                }
                default: {
                    if (Build.VERSION.SDK_INT >= 23) color = getResources().getColor(R.color.colorAccent, null);
                    else color = getResources().getColor(R.color.colorAccent);
                }
            }
            // The icon is centered on the point by the anchor, and addGoogleOffset shifts the
            // position according to usingMapCalibration before display.
            marker = googleMap.addMarker(new MarkerOptions()
                        .icon(MapUtils.createCurrentPositionMarker(getResources(), color))
                        .position(MapUtils.addGoogleOffset(new LatLng(lat, lon), coordinateSystem, usingMapCalibration))
                        .draggable(false)
                        .visible(true)
                        .anchor(0.5f, 0.5f));
            // When following, the camera is centered on the new marker. It is skipped while
            // another move is still loading, so marker churn does not stack camera moves.
            if (followPosition && mapIsLoaded) {
                mapIsLoaded = false;
                googleMap.setOnMapLoadedCallback(this);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(MapUtils.addGoogleOffset(new LatLng(lat, lon), coordinateSystem, usingMapCalibration)));
            }
        }
        return marker;
    }

    /**
     * Makes the dialog window span the full width while its height follows the content.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The accept button is enabled only after a completed run that had both horizontal and
     * vertical measurements.
     */
    public final void updateOkButton() {
        if (dialog != null)
            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(hasMeasurements && finishedAveraging);
    }

    /**
     * Runs once the dialog views exist. The map is set up first, then transitions, click
     * listeners, a pull of the current tracker state, and finally the switch listeners.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Without Play services or maps, no map fragment is created, so googleMap stays null and
        // the marker methods have no effect.
        if (mapsAvailability)
            setupMapFragment();
        setupLayoutTransitions();
        setupClickListeners();
        // The current tracker state is pulled before the switches are wired, so the views show
        // data at once instead of waiting for the next callback.
        syncWithService();
        // The switch listeners are attached before updateCalibrationSwitches sets the checked
        // states. Any setChecked that changes a switch therefore also runs its listener.
        setupSwitchListeners();
    }

    /**
     * Reads the three fix statuses into lamp icons and sets each switch's checked and enabled
     * state from the tracker. It also pushes autoAveraging to the tracker as the convergence
     * setting.
     */
    public final void updateCalibrationSwitches() {
        if (dialog != null && MyApplication.locationTracker != null) {
            ((ImageView) dialog.findViewById(R.id.get_gnss_point_IV_calmap)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus0()));
            ((ImageView) dialog.findViewById(R.id.get_gnss_point_IV_calonmap)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus1()));
            ((ImageView) dialog.findViewById(R.id.get_gnss_point_IV_calknownpoint)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus2()));
            ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_auto)).setChecked(autoAveraging);
            MyApplication.locationTracker.setConvergenceEnabled(autoAveraging);
            ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_calmap)).setChecked(MyApplication.locationTracker.hasFix());
            // A calibration switch can be operated only when its status is at least 2. Lower
            // statuses leave it greyed out, showing its current checked state.
            dialog.findViewById(R.id.get_gnss_point_SW_calmap).setEnabled(MyApplication.locationTracker.getFixStatus0() >= 2);
            ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_calonmap)).setChecked(MyApplication.locationTracker.getFixType() == 0x01);
            dialog.findViewById(R.id.get_gnss_point_SW_calonmap).setEnabled(MyApplication.locationTracker.getFixStatus1() >= 2);
            ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_calknownpoint)).setChecked(MyApplication.locationTracker.getFixType() == 0x02);
            dialog.findViewById(R.id.get_gnss_point_SW_calknownpoint).setEnabled(MyApplication.locationTracker.getFixStatus2() >= 2);
        }
    }

    /**
     * Colors the current rows dark red when slot 0 reports no fix and dark green otherwise.
     * Averaged rows switch to the primary text color once a run finishes with measurements.
     */
    public final void updateTextColors() {
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curlat)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curlon)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curalt)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curhei)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curaccurracy)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curpdop)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curhdop)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curvdop)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_curdec)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);

            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acclat)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acclon)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accalt)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acchei)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accaccurracy)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accpdop)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_acchdop)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accvdop)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
            ((TextView) dialog.findViewById(R.id.get_gnss_point_TV_accmeas)).setTextColor(hasMeasurements && finishedAveraging ? primaryTextColor : (gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor));
        }
    }

    /**
     * Labels the button with the degrees-mode string in 4326 mode. Otherwise it shows the
     * configured CRS name, with matching mode flags 0 and 1.
     */
    public final void updateCoordinateButton() {
        if (dialog != null && dialog.findViewById(R.id.get_gnss_point_CGS_button) != null) {
            if (coordinateSystemCode == 4326) {
                ((CGSButtonView) dialog.findViewById(R.id.get_gnss_point_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) dialog.findViewById(R.id.get_gnss_point_CGS_button)).setCoordSystem(0, true);
            }
            else {
                ((CGSButtonView) dialog.findViewById(R.id.get_gnss_point_CGS_button)).setText(MapUtils.getCoordinateSystemName(getActivity(), coordinateSystemCode));
                ((CGSButtonView) dialog.findViewById(R.id.get_gnss_point_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Grows the map container so the map card fills the given height. For example, a size of 800,
     * a card of 300 and a container of 200 give 800 - 300 + 200 = 700 pixels.
     */
    public final void resizeMapContainer(int size) {
        if (getView() != null && getView().findViewById(R.id.get_gnss_point_FL_mapcontainer) != null) {
            View focusLayout = getView().findViewById(R.id.get_gnss_point_FL_mapcontainer);
            ViewGroup.LayoutParams layoutParams = focusLayout.getLayoutParams();
            // The card height includes the container, so subtracting the card and adding the
            // container gives the space left for the container alone.
            layoutParams.height = size - getView().findViewById(R.id.get_gnss_point_CV_map).getHeight() + getView().findViewById(R.id.get_gnss_point_FL_mapcontainer).getHeight();
            focusLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Pulses the FAB while averaging and clears the animation otherwise. On API 21 and later the
     * FAB is also tinted red during a run.
     */
    public final void updateGetPointAnimation(boolean averaging) {
        if (dialog != null) {
            if (averaging) {
                if (Build.VERSION.SDK_INT >= 21)
                    dialog.findViewById(R.id.get_gnss_point_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(redColor));
                // Scales between 100% and 75% around the center. With REVERSE and INFINITE
                // repeats, each 300 ms half cycle shrinks or grows until clearAnimation runs.
                Animation anim = new ScaleAnimation(1f, 0.75f, 1f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(300);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                rootView.findViewById(R.id.get_gnss_point_FAB_getpoint).startAnimation(anim);
            }
            else
                dialog.findViewById(R.id.get_gnss_point_FAB_getpoint).clearAnimation();
        }
    }

    /**
     * The zoom button icon shows whether follow mode is on, and is refreshed after each long-press
     * toggle.
     */
    public final void updateZoomButton() {
        if (dialog != null && dialog.findViewById(R.id.get_gnss_point_IB_zoomtopoint) != null)
            ((ImageButton) dialog.findViewById(R.id.get_gnss_point_IB_zoomtopoint)).setImageResource(followPosition ? R.drawable.pointmarker_zoom_follow : R.drawable.pointmarker_zoom);
    }

    /**
     * Asks the tracker for a location fix and copies its current constellation, signal and
     * satellite state into the views. Once a first fix exists, it redraws the stored position with
     * the tracker's latest accuracy and DOP values.
     */
    public final void syncWithService() {
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.requestLocationFix(2, false);
            setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
            updateGnssInfo(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
            updateSatelliteStatus(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(), MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
            // currentPosition's stored coordinates are passed back in, so the last known position
            // reappears in the reopened views without a new location callback.
            if (MyApplication.locationTracker.isFirstFixReceived())
                updatePosition(currentPosition.phi, currentPosition.lambda, currentPosition.alt, currentPosition.height, MyApplication.locationTracker.getAccuracy(), MyApplication.locationTracker.getPdop(), MyApplication.locationTracker.getHdop(), MyApplication.locationTracker.getVdop());
        }
    }

    /**
     * On API 23 and later the colors are resolved through the context theme. Earlier versions use
     * the deprecated getColor without a theme.
     */
    public final void loadColors() {
        if (Build.VERSION.SDK_INT >= 23) {
            greenColor = getResources().getColor(R.color.green_A700, getContext().getTheme());
            redColor = getResources().getColor(R.color.red_A700, getContext().getTheme());
            darkGreenColor = getResources().getColor(R.color.green_900, getContext().getTheme());
            darkRedColor = getResources().getColor(R.color.red_900, getContext().getTheme());
            primaryTextColor = getResources().getColor(android.R.color.primary_text_light, getContext().getTheme());
        }
        else {
            greenColor = getResources().getColor(R.color.green_A700);
            redColor = getResources().getColor(R.color.red_A700);
            darkGreenColor = getResources().getColor(R.color.green_900);
            darkRedColor = getResources().getColor(R.color.red_900);
            primaryTextColor = getResources().getColor(android.R.color.primary_text_light);
        }
    }

    /**
     * Stores the map, marks it ready, registers the load callback and builds the marker bitmaps.
     * Markers start appearing on the next position or accuracy refresh.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        googleMap.setMapType(4);
        mapIsReady = true;
        // The loaded callback is registered at once, so onMapLoaded runs after the first tiles and
        // replays any camera request queued earlier.
        this.googleMap.setOnMapLoadedCallback(this);
        createMarkerBitmaps();

    }

    /**
     * Wires taps and long presses on the dialog controls, then sets the accept, coordinate and
     * zoom buttons and the FAB pulse to match the restored state.
     */
    public final void setupClickListeners() {

        // A tap toggles between degrees and the configured CRS. A long press shows the content
        // description as help.
        dialog.findViewById(R.id.get_gnss_point_CGS_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCoordinateSystem();
            }
        });

        dialog.findViewById(R.id.get_gnss_point_CGS_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), 0, view.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });

        // Tapping any of the four latitude or longitude rows toggles decimal and DMS text, which
        // toggleDecimalCoordinates ignores in projected mode.
        dialog.findViewById(R.id.get_gnss_point_TR_curlatitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDecimalCoordinates();
            }
        });

        dialog.findViewById(R.id.get_gnss_point_TR_curlatitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        dialog.findViewById(R.id.get_gnss_point_TR_curlongitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDecimalCoordinates();
            }
        });

        dialog.findViewById(R.id.get_gnss_point_TR_curlongitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        dialog.findViewById(R.id.get_gnss_point_TR_acclatitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDecimalCoordinates();
            }
        });

        dialog.findViewById(R.id.get_gnss_point_TR_acclatitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        dialog.findViewById(R.id.get_gnss_point_TR_acclongitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDecimalCoordinates();
            }
        });

        dialog.findViewById(R.id.get_gnss_point_TR_acclongitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        // A tap re-fits the camera once, independent of follow mode.
        getView().findViewById(R.id.get_gnss_point_IB_zoomtopoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMapCamera();
            }
        });

        getView().findViewById(R.id.get_gnss_point_IB_zoomtopoint).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press toggles follow mode and confirms it with a toast and a new icon.
                // Later position updates then move, or stop moving, the camera.
                followPosition = !followPosition;
                MapUtils.showToastResource(view.getContext(), 0, followPosition ? R.string.follow_on : R.string.follow_off, Toast.LENGTH_LONG);
                updateZoomButton();
                return true;
            }
        });

        rootView.findViewById(R.id.get_gnss_point_FAB_getpoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap toggles a run. Stopping by hand calls notifyConverged on the tracker
                // instead of waiting for automatic convergence.
                setAveraging(!averaging);
            }
        });

        rootView.findViewById(R.id.get_gnss_point_FAB_getpoint).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        // These refreshes cover state restored in onCreate, such as a run still active after
        // rotation, so the FAB pulses again and the accept button is set correctly.
        updateOkButton();
        updateCoordinateButton();
        updateZoomButton();
        updateGetPointAnimation(averaging);
    }

    /**
     * The auto switch updates the field and the tracker. The three calibration switches forward
     * their state to MainActivity, so this dialog must be hosted by a MainActivity.
     */
    public final void setupSwitchListeners() {

        ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_auto)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The field is updated first, so the next startEstimation or notifyConverged call
                // uses the new value.
                autoAveraging = b;
                if (MyApplication.locationTracker != null)
                    MyApplication.locationTracker.setConvergenceEnabled(autoAveraging);
            }
        });

        ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_calmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((MainActivity) getActivity()).setMapsCalibrationSwitch(b);
            }
        });

        ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_calonmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((MainActivity) getActivity()).setOnMapCalibrationSwitch(b);
            }
        });

        ((SwitchCompat) dialog.findViewById(R.id.get_gnss_point_SW_calknownpoint)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((MainActivity) getActivity()).setKnownPointSwitch(b);
            }
        });

        // Sets the switches from the tracker after the listeners are attached, and also sends
        // autoAveraging to the tracker.
        updateCalibrationSwitches();

    }

    /**
     * Returns true if any constellation flag is set and false otherwise, including for an empty
     * array.
     */
    public final boolean hasAnyGnssType() {
        boolean[] types = gnssTypeExists;
        int length = types.length;
        for (int i = 0; i < length; i++) {
            if (types[i])
                return true;
        }
        return false;
    }

    /**
     * Result contract for the dialog. Every call carries the contentDescriptor given to
     * newInstance.
     */
    public interface GnssPointListener {

        /**
         * Accept gives whichButton 0 and a Point2 of the averaged values. Cancel, and the back key
         * when no run is active, give Dialog.BUTTON_NEGATIVE and a null point.
         */
        void onDialogResult(int whichButton, Point2 point, String contentDescriptor);

        /**
         * Called only by the neutral button. The tag is the same contentDescriptor.
         */
        void onDialogBack(String tag);

    }

}
