/*
 * Runs a dialog that records a series of GNSS position readings while showing the live position,
 * DOP values, satellite and constellation state, a compass sky view and an optional map, then
 * hands the recorded readings to the parent fragment. Each tracker location callback goes to
 * onPositionUpdate. It applies the calibration offsets from MapUtils and refreshes the text views
 * and the position marker. While collecting, it also appends a Reading when the accuracy and DOP
 * limits are met. onCreate registers the listeners and restores state. onCreateDialog builds the
 * AlertDialog, and onShow then wires the map, buttons and switches once the dialog views exist.
 * onDestroy unregisters everything. The result goes back through ReadingsCallback as 0 with the
 * readings list, or -2 with null.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppSettings;
import com.google.android.gms.maps.GoogleMap;
import unnamed.FullPoint;
import unnamed.GnssConstellation;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.LocationMonitor;
import unnamed.OrientationSensorTracker;
import unnamed.Reading;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import com.google.android.gms.common.GoogleApiAvailability;
import androidx.core.content.ContextCompat;

/**
 * Implements OnShowListener so that every lookup through dialog.findViewById runs after the
 * AlertDialog has its content. It also implements the two map callbacks so this fragment receives
 * the GoogleMap and its load-finished events directly.
 */
public class CollectGnssReadingsFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Given to every ReadingsCallback.onResult call unchanged, so the caller can tell which
     * request answered. It comes from the arguments on first creation and from saved state after a
     * restore.
     */
    public String contentDescriptor = "CollectGnssReadingsFragment";

    public final String mapFragmentTagConst = "mySupportMapFragment";
    public GoogleMap googleMap;
    public mySupportMapFragment mapFragment;
    /**
     * Starts true so the first zoomToPoints can move the camera at once. zoomToPoints sets it
     * false while a camera move is in flight, and onMapLoaded sets it back to true.
     */
    public boolean mapIsLoaded = true;
    public boolean mapIsReady = false;
    /**
     * Set when a zoom is asked for while the map is still loading. onMapLoaded consumes it and
     * runs zoomToPoints once.
     */
    public boolean pendingZoomRequest = false;
    public boolean mapsAvailable = true; //set on onCreateDialog, it is used to tell onShow to set or not the map fragment
    public boolean mapsDetailsVisible = true;
    public boolean follow = true; //if true, then the app will focus on the user point
    /**
     * Mirrors locationTracker.hasFix() and is passed to MapUtils.addGoogleOffset when marker
     * positions are computed.
     */
    public boolean usingMapCalibration = false;
    /**
     * Mirrors locationTracker.getFixType() and is passed to
     * MapUtils.addPointLatitude/addPointLongitude to correct incoming positions. It stays -1 when
     * no tracker exists at onCreate.
     */
    public int usingPositionCalibration = -1;
    public BitmapDescriptor greenPointMarkerIcon;
    public BitmapDescriptor redPointMarkerIcon;
    public BitmapDescriptor acceptedMarkerIcon;
    public BitmapDescriptor knownPointMarkerIcon;
    public long collectStartTime;
    public boolean collecting = false;
    /**
     * Becomes true when a collection run is stopped and false when one starts. Together with a
     * non-empty readings list, it is the only thing that enables the Accept button.
     */
    public boolean finishedCollecting = false;
    public boolean positionReceived = false; //flag to see if the position has been received
    public boolean decimalCoordinates = true; //coordinates decimal or DMS
    /**
     * 4326 selects the geographic display (labelled WGS84 on the button), with decimal or DMS
     * latitude and longitude. Any other value selects the projected display from
     * positionCalculator. toggleCoordinateSystem sets it to coordinateSettings.crsCode.
     */
    public int coordinateSystemCode = 4326;
    public boolean gnssTypeInfoExists = false;
    /**
     * One entry per constellation, replaced wholesale by onFixTypesChanged. Only index 0 is read
     * in this class: a value of 1 gives red text, a grey collect button and hasFix false.
     */
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    public int[] satsInUse = {0, 0, 0, 0, 0, 0};
    public int[] satsInView = {0, 0, 0, 0, 0, 0};
    public float[] satsSignal = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    public int almanacSatelliteCount;
    public int ephemerisSatelliteCount;
    /**
     * Per-constellation presence flags shown by GnssConstellationsView; anyGnssTypeExists
     * summarises them into gnssTypeInfoExists.
     */
    public boolean[] gnssTypeExists = {true, false, false, false, false, false};
    /**
     * Raw tracker coordinates, kept before calibration so that onFlagChanged can apply a new
     * calibration to the same fix without waiting for the next location update.
     */
    public double uncorrectedLatitude;
    public double uncorrectedLongitude;
    public double latitude;
    public double longitude;
    public double altitude;
    public double ellipsoidalHeight;
    public double positionAccuracy;
    public double pdop;
    public double hdop;
    public double vdop;
    /**
     * The extents start at the opposite infinities, so the first Math.min/Math.max in
     * addReadingMarker always replaces them. zoomToPoints also treats any remaining infinity as
     * "nothing drawn yet". For example, minLatitudeExtent = +inf with a reading at 40.1 gives
     * 40.1.
     */
    public double minLatitudeExtent = Double.POSITIVE_INFINITY;
    public double maxLatitudeExtent = Double.NEGATIVE_INFINITY;
    public double minLongitudeExtent = Double.POSITIVE_INFINITY;
    public double maxLongitudeExtent = Double.NEGATIVE_INFINITY;
    /**
     * Altitude and height ranges of the accepted readings, shown in the stats panel.
     * updateReadingStats prints "-" while a bound is still infinite.
     */
    public double minAltitude = Double.POSITIVE_INFINITY;
    public double maxAltitude = Double.NEGATIVE_INFINITY;
    public double minHeight = Double.POSITIVE_INFINITY;
    public double maxHeight = Double.NEGATIVE_INFINITY;
    /**
     * Boxed so that null can mean the compass has not reported a declination yet.
     * updatePositionViews checks for null before formatting.
     */
    public Double declination;
    public Marker positionMarker;
    public boolean hasFix = false;
    public boolean firstFix = false;

    /**
     * Latest calibrated position from onPositionUpdate. addReadingMarker refuses to draw when
     * either value is NaN.
     */
    public double lastLatitude;
    public double lastLongitude;

    /**
     * Never null after onCreate: a missing saved value is replaced by a fresh Location. In this
     * class it is only saved and restored.
     */
    public Location lastLocation = new Location("gps");

    public int greenAccentColor;
    public int redAccentColor;
    public int primaryTextColor;
    public int darkGreenColor;
    public int darkRedColor;

    public AlertDialog dialog;
    public View rootView; //root of the view for the dialog, needed for some clicks
    public boolean networkConnected = true;
    public ReadingsCallback callback;
    /**
     * Raw list of Reading objects taken from the "existingMeaspoints" argument on every onCreate.
     * They are drawn as known-point markers once the map is ready.
     */
    public ArrayList existingMeasPoints;
    /**
     * Grows by one Reading each time an accepted fix arrives while collecting. It is passed by
     * reference to the callback on Accept. Nothing in this class clears it, so stopping and
     * restarting a collection keeps appending to the same list.
     */
    public final ArrayList readings = new ArrayList();

    // every time position is updated, this field is updated with the current point obtained
    public final FullPoint positionCalculator = new FullPoint();
    /**
     * Supplies crsCode, maxAcc, maxDop, the unit settings and the calibration offsets used by
     * MapUtils. It is reloaded in onCreate, on preference changes and on fix-status changes.
     */
    public AppSettings coordinateSettings = new AppSettings();

    /**
     * Reloads settings before calling updateConversion, because the conversion has to use the new
     * crsCode. The button text then follows coordinateSystemCode, which this listener does not
     * change.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            coordinateSettings = MapUtils.loadSettings(getContext());
            positionCalculator.updateConversion(coordinateSettings.crsCode);
            updateCoordinateSystemButton();
        }
    };

    /**
     * Funnels every tracker callback into this fragment's on*Changed and update* methods, so the
     * same refresh code serves both live updates and the snapshot pulled in requestTrackerState.
     */
    public final LocationTracker.TrackerListener gnssListener = new LocationTracker.TrackerListener() {
        @Override
        public void onLocationUpdate(double latitude2, double longitude2, double altitude2, double ellipsoidalHeight2, double positionAccuracy2, long milliseconds, double pdop2, double hdop2, double vdop2, int sats, int fake) {
            // The raw pair is stored before correction, so that a later calibration change can be
            // applied to it in onFlagChanged.
            positionReceived = true;
            uncorrectedLatitude = latitude2;
            uncorrectedLongitude = longitude2;
            // The position is corrected by MapUtils with the current settings and calibration type
            // before it reaches onPositionUpdate. The time, satellite count and fake-flag
            // arguments are not used here.
            onPositionUpdate(MapUtils.addPointLatitude(latitude2, coordinateSettings, usingPositionCalibration), MapUtils.addPointLongitude(longitude2, coordinateSettings, usingPositionCalibration), altitude2, ellipsoidalHeight2, positionAccuracy2, pdop2, hdop2, vdop2);
        }
        @Override
        public void onConstellationStats(int[] satTypeTotalsInUse, float[] satAvgSnr, float[] satAvgSnrInUse) {
            // Only the per-constellation in-use totals and the in-use SNR averages are forwarded;
            // the all-satellite averages are dropped.
            onFixTypesChanged(satTypeTotalsInUse, satAvgSnrInUse);
        }
        @Override
        public void onFixStatusChanged(int satsUsedNou, int enabledTypes, int satsInViewNou) {
            // Settings are reloaded first because the calibration offsets may have changed. The
            // calibration flags are then re-read from the tracker and shown on the switches and
            // lamps.
            coordinateSettings = MapUtils.loadSettings(getContext());
            usingMapCalibration = MyApplication.locationTracker.hasFix();
            usingPositionCalibration = MyApplication.locationTracker.getFixType();
            updateCalibrationViews();
        }
        @Override
        public void onFlagChanged(int calibrationType, boolean enabled) {
            if (MyApplication.locationTracker != null) {
                usingMapCalibration = MyApplication.locationTracker.hasFix();
                usingPositionCalibration = MyApplication.locationTracker.getFixType();
                updateCalibrationViews();
            }
            // Calibration type 0 during a collection shifts where markers belong. The map is
            // cleared and each accepted reading is redrawn through updateReadingStats with the new
            // offset. This happens only while the map details are visible.
            if (collecting && calibrationType == 0) {
                if (googleMap != null) {
                    googleMap.clear();
                    for (Reading reading : (ArrayList<Reading>) readings) {
                        updateReadingStats(reading);
                    }
                }
            }
            // Reapplies the correction to the stored raw coordinates. Altitude, height, accuracy
            // and DOP reuse the last stored values, so the display moves immediately without a new
            // fix.
            if (positionReceived) {
                onPositionUpdate(MapUtils.addPointLatitude(uncorrectedLatitude, coordinateSettings, usingPositionCalibration), MapUtils.addPointLongitude(uncorrectedLongitude, coordinateSettings, usingPositionCalibration), altitude, ellipsoidalHeight, positionAccuracy, pdop, hdop, vdop);
            }
        }
        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean enabled) {
            // The full constellation usage array is re-read from the tracker instead of applying
            // only the single changed constellation.
            onGnssTypesChanged(MyApplication.locationTracker.getConstellationUsed());
        }
        @Override
        public void onSatellites(ArrayList satellites, int usedCount, int visibleCount, int[] satsInUseNou, int[] satsInViewNou, int almanacNou, int ephemeridesNou) {
            onSatellitesChanged(satellites, satsInUseNou, satsInViewNou, almanacNou, ephemeridesNou);
        }

        @Override
        public void onEvent(int event) {
            // Event codes -5, -1 and 1 trigger a full snapshot refresh of satellites,
            // constellations and fix types. 20 marks a fix and latches firstFix, 21 clears hasFix,
            // and any other value is ignored.
            switch (event) {
                case -5:
                case -1:
                case 1:
                    if (MyApplication.locationTracker != null) {
                        onSatellitesChanged(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(), MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        onGnssTypesChanged(MyApplication.locationTracker.getConstellationUsed());
                        onFixTypesChanged(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                    }
                    break;
                case 20:
                    hasFix = true;
                    firstFix = true;
                    updateCalibrationViews();
                    break;
                case 21:
                    hasFix = false;
                    break;
            }

        }
    };
    /**
     * Only x and y are forwarded, as azimuth and pitch; the rotation matrices and orientation
     * angles are not used here.
     */
    public final OrientationSensorTracker.OrientationCallback compassListener = new OrientationSensorTracker.OrientationCallback() {
        @Override
        public void onOrientationChanged(float x, float y, float z, float[] r, float[] i, float[] orientationAngles) {
            CollectGnssReadingsFragment.this.onOrientationChanged(x, y);
        }

        @Override
        public void onDeclinationChanged(double declinationValue) {
            // This is the only place declination is assigned, so updateDeclinationView is only
            // reached with a non-null value.
            declination = declinationValue;
            updateDeclinationView();
        }

    };

    public final LocationMonitor.Listener networkListener = new LocationMonitor.Listener() {
        @Override
        public void onNetworkChanged(boolean maybeConnected) {
            // Shows a toast for both online and offline changes. The map fragment itself is only
            // added from onShow, so this flag change affects only the mapsAvailable checks in
            // marker drawing.
            mapsAvailable = checkMapsAvailability(true, true, true);
        }
    };


    /**
     * The framework recreates fragments through this public no-argument constructor; newInstance
     * is the way to supply the arguments onCreate reads.
     */
    public CollectGnssReadingsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the opening screen implements ReadingsCallback. Otherwise
        // accept and cancel report nothing.
        if (getParentFragment() instanceof ReadingsCallback) {
            callback = (ReadingsCallback) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps readings, the map fragment and the listener fields across
        // configuration changes. onDestroyView clears the dismiss message to match this.
        setRetainInstance(true);
        if (MyApplication.locationTracker != null) {
            // The listener is registered before GPS is requested so that no update is missed. The
            // tag "CollectGnssReadingsFragment" is the same one released in onDestroy.
            MyApplication.locationTracker.addListener(gnssListener);
            MyApplication.locationTracker.requestGps("CollectGnssReadingsFragment");
            MyApplication.locationTracker.resumeRequests();
            // Initial calibration state. If no tracker exists, the defaults false and -1 remain
            // until a tracker callback arrives.
            usingMapCalibration = MyApplication.locationTracker.hasFix();
            usingPositionCalibration = MyApplication.locationTracker.getFixType();
        }
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.addListener(compassListener);
            MyApplication.sensorTracker.start("CollectGnssReadingsFragment");
        }
        if (MyApplication.locationMonitor != null) { //when network changes, execute this snippet
            MyApplication.locationMonitor.addListener(networkListener);
        }
        // The existing points always come from the arguments. The descriptor comes from the
        // arguments on first creation and from saved state after a restore. Every array has a
        // default when its key is missing.
        if (savedInstanceState == null) {
            existingMeasPoints = (ArrayList) getArguments().getParcelableArrayList("existingMeaspoints");
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            existingMeasPoints = (ArrayList) getArguments().getParcelableArrayList("existingMeaspoints");
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
            collecting = savedInstanceState.getBoolean("collecting", collecting);
            collectStartTime = savedInstanceState.getLong("timestamp", collectStartTime);
            positionReceived = savedInstanceState.getBoolean("positionReceived", positionReceived);
            decimalCoordinates = savedInstanceState.getBoolean("decimal", decimalCoordinates);
            coordinateSystemCode = savedInstanceState.getInt("cgs", coordinateSystemCode);
            gnssTypeInfoExists = savedInstanceState.getBoolean("gnssTypeInfoExist", gnssTypeInfoExists);
            // getIntArray returns null when the key is absent, so each array gets the same default
            // as its field initialiser.
            gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
            if (gnssFixTypes == null) {
                gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
            }
            satsInUse = savedInstanceState.getIntArray("satsInUse");
            if (satsInUse == null) {
                satsInUse = new int[]{0, 0, 0, 0, 0, 0};
            }
            satsInView = savedInstanceState.getIntArray("satsInView");
            if (satsInView == null) {
                satsInView = new int[]{0, 0, 0, 0, 0, 0};
            }
            almanacSatelliteCount = savedInstanceState.getInt("satsGpsAlmanac", almanacSatelliteCount);
            ephemerisSatelliteCount = savedInstanceState.getInt("satsGpsEphimerides", ephemerisSatelliteCount);
            satsSignal = savedInstanceState.getFloatArray("satsSignal");
            if (satsSignal == null) {
                satsSignal = new float[]{0, 0, 0, 0, 0, 0};
            }
            gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");
            if (gnssTypeExists == null) {
                gnssTypeExists = new boolean[]{true, false, false, false, false, false};
            }

            uncorrectedLatitude = savedInstanceState.getDouble("ucCurrLat", uncorrectedLatitude);
            uncorrectedLongitude = savedInstanceState.getDouble("ucCurrLon", uncorrectedLongitude);
            latitude = savedInstanceState.getDouble("lat", latitude);
            longitude = savedInstanceState.getDouble("lon", longitude);
            altitude = savedInstanceState.getDouble("alt", altitude);
            ellipsoidalHeight = savedInstanceState.getDouble("height", ellipsoidalHeight);
            positionAccuracy = savedInstanceState.getDouble("accuracy", positionAccuracy);
            pdop = savedInstanceState.getDouble("pdop", pdop);
            hdop = savedInstanceState.getDouble("hdop", hdop);
            vdop = savedInstanceState.getDouble("vdop", vdop);
            //Map specific
            minLatitudeExtent = savedInstanceState.getDouble("minPhi", minLatitudeExtent);
            maxLatitudeExtent = savedInstanceState.getDouble("maxPhi", maxLatitudeExtent);
            minLongitudeExtent = savedInstanceState.getDouble("minLambda", minLongitudeExtent);
            maxLongitudeExtent = savedInstanceState.getDouble("maxLambda", maxLongitudeExtent);
            minAltitude = savedInstanceState.getDouble("minAltitude", minAltitude);
            maxAltitude = savedInstanceState.getDouble("maxAltitude", maxAltitude);
            minHeight = savedInstanceState.getDouble("minHeight", minHeight);
            maxHeight = savedInstanceState.getDouble("maxHeight", maxHeight);
            hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
            firstFix = savedInstanceState.getBoolean("firstFix", firstFix);
            // getParcelable yields null when nothing was saved, so a fresh "gps" Location keeps
            // lastLocation non-null.
            lastLocation = savedInstanceState.getParcelable("location");
            if (lastLocation == null) {
                lastLocation = new Location("gps");
            }

            networkConnected = savedInstanceState.getBoolean("networkConnected", networkConnected);
            mapsAvailable = savedInstanceState.getBoolean("mapsAvailability", mapsAvailable);
            mapsDetailsVisible = savedInstanceState.getBoolean("mapsDetailsVisible", mapsDetailsVisible);
            follow = savedInstanceState.getBoolean("follow", follow);
            mapIsLoaded = savedInstanceState.getBoolean("mapIsLoaded", mapIsLoaded);
            mapIsReady = savedInstanceState.getBoolean("mapIsReady", mapIsReady);
            pendingZoomRequest = savedInstanceState.getBoolean("pendingRequestForZoom", pendingZoomRequest);
            hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
            usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration", usingMapCalibration);
            usingPositionCalibration = savedInstanceState.getInt("usingPositionCalibration", usingPositionCalibration);
        }

        // onCreate runs after onAttach, so getContext() and getResources() are available for the
        // colour and settings lookups.
        loadColors();

        coordinateSettings = MapUtils.loadSettings(getContext());
        // The conversion must use the freshly loaded crsCode before any position is formatted
        // through positionCalculator.
        positionCalculator.updateConversion(coordinateSettings.crsCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These key names must stay identical to those read in the restore branch of onCreate, or
        // the values silently fall back to their defaults.
        super.onSaveInstanceState(outState);
        outState.putInt("cgs", coordinateSystemCode);
        outState.putBoolean("decimal", decimalCoordinates);
        outState.putString("contentDescriptor", contentDescriptor);
        outState.putBoolean("collecting", collecting);
        outState.putBoolean("finishedCollecting", finishedCollecting);
        outState.putLong("timestamp", collectStartTime);
        outState.putBoolean("positionReceived", positionReceived);
        outState.putBoolean("gnssTypeInfoExist", gnssTypeInfoExists);
        outState.putIntArray("gnssFixTypes", gnssFixTypes);
        outState.putIntArray("satsInUse", satsInUse);
        outState.putIntArray("satsInView", satsInView);
        outState.putInt("satsGpsAlmanac", almanacSatelliteCount);
        outState.putInt("satsGpsEphimerides", ephemerisSatelliteCount);
        outState.putFloatArray("satsSignal", satsSignal);
        outState.putBooleanArray("gnssTypeExists", gnssTypeExists);
        outState.putDouble("ucCurrLat", uncorrectedLatitude);
        outState.putDouble("ucCurrLon", uncorrectedLongitude);
        outState.putDouble("lat", latitude);
        outState.putDouble("lon", longitude);
        outState.putDouble("alt", altitude);
        outState.putDouble("height", ellipsoidalHeight);
        outState.putDouble("accuracy", positionAccuracy);
        outState.putDouble("pdop", pdop);
        outState.putDouble("hdop", hdop);
        outState.putDouble("vdop", vdop);
        //Map specific
        outState.putDouble("minPhi", minLatitudeExtent);
        outState.putDouble("maxPhi", maxLatitudeExtent);
        outState.putDouble("minLambda", minLongitudeExtent);
        outState.putDouble("maxLambda", maxLongitudeExtent);
        outState.putDouble("minAltitude", minAltitude);
        outState.putDouble("maxAltitude", maxAltitude);
        outState.putDouble("minHeight", minHeight);
        outState.putDouble("maxHeight", maxHeight);
        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("firstFix", firstFix);
        outState.putParcelable("location", lastLocation);
        outState.putBoolean("networkConnected", networkConnected);
        outState.putBoolean("mapsAvailability", mapsAvailable);
        outState.putBoolean("mapsDetailsVisible", mapsDetailsVisible);
        outState.putBoolean("follow", follow);
        outState.putBoolean("mapIsLoaded", mapIsLoaded);
        outState.putBoolean("mapIsReady", mapIsReady);
        outState.putBoolean("pendingRequestForZoom", pendingZoomRequest);
        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("usingMapCalibration", usingMapCalibration);
        outState.putInt("usingPositionCalibration", usingPositionCalibration);
    }

    @Override
    public void onMapLoaded() {
        // Fired after a camera move finishes rendering. It reopens zoomToPoints and runs a zoom
        // that was deferred while the previous one was in flight.
        mapIsLoaded = true;
        if (pendingZoomRequest) {
            pendingZoomRequest = false;
            zoomToPoints();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.collect_gnss_readings, container, false);
        // DialogFragment calls onCreateDialog before onCreateView, so the dialog already exists
        // here and receives the newly inflated layout.
        if (dialog != null) {
            dialog.setView(rootView);
        }
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.target);
        builder.setTitle(R.string.collectgnssreadings);
        // On first creation rootView is still null here; the real layout is attached in
        // onCreateView.
        builder.setView(rootView);
        // Accept hands over the live readings list. updateAcceptButton keeps this button disabled
        // until a collection run has finished with at least one reading.
        builder.setPositiveButton(R.string.acceptnl, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onResult(0, readings, contentDescriptor);
                }
            }
        });
        // Cancel reports -2 with a null list, the same result the back key sends when no
        // collection is running.
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onResult(-2, null, contentDescriptor);
                }
            }
        });
        dialog = builder.create();
        // Touches outside the dialog are ignored so that a collection run cannot be dropped by a
        // stray tap.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);
        dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                boolean processed = false;
                // Acts only on the key release. While collecting it warns and consumes the key, so
                // the dialog stays open. Otherwise it reports -2 and returns false, which lets the
                // dialog's default back handling dismiss it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (collecting) {
                        showMessage(R.drawable.target, R.string.warning, getString(R.string.collectinggnsspointsinprogress), false);
                        processed = true;
                    } else {
                        if (callback != null) {
                            callback.onResult(-2, null, contentDescriptor);
                        }
                    }
                }
                return processed;
            }
        });

        // No toast is shown when online at creation. The result decides whether onShow adds the
        // map fragment.
        mapsAvailable = checkMapsAvailability(false, true, true);

        return dialog;
    }

    @Override
    public void onShow(android.content.DialogInterface dialog) {
        // onShow runs once the dialog's views can be found. Buttons are wired before
        // requestTrackerState so that the first position and fix updates find their views and
        // listeners in place.
        if (mapsAvailable) {
            setupMap();
        }

        setupLayoutTransition();
        setupButtons();
        requestTrackerState();
        setupCalibrationSwitches();

    }

    @Override
    public void onStart(){
        super.onStart();
        // Widens the dialog window to the full screen width; the height still follows the content.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog from dismissing
        // itself when its view is torn down during a configuration change.
        Dialog dialog = this.getDialog();
        if (dialog != null && this.getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the GPS request and the sensor under the same tag used in onCreate, and removes
        // every listener so the tracker no longer calls into this fragment.
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.cancelLocationRequest();
            MyApplication.locationTracker.removeRequester("CollectGnssReadingsFragment");
            MyApplication.locationTracker.removeListener(gnssListener);
        }
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop("CollectGnssReadingsFragment");
            MyApplication.sensorTracker.removeListener(compassListener);
        }
        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.removeListener(networkListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that Accept, Cancel and back report nothing once the fragment is detached
        // from its parent.
        callback = null;
    }

    @Override
    public void onMapReady(GoogleMap g) {
        googleMap = g;
        // Map type 4 is the Maps SDK hybrid type (satellite imagery with labels).
        googleMap.setMapType(4);
        mapIsReady = true;
        googleMap.setOnMapLoadedCallback(this);
        // Icons must exist before drawExistingPoints, because addReadingMarker uses
        // knownPointMarkerIcon.
        createMarkerIcons();
        drawExistingPoints();

    }


    /**
     * Returns false only when Google Play services is unavailable and alertWhenNoMaps is true;
     * both calls in this class pass true. The other two flags only choose whether the online or
     * offline toast appears.
     */
    public final boolean checkMapsAvailability(boolean alertWhenOnline, boolean alertWhenOffline, boolean alertWhenNoMaps) {
        int availabilityState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        // 0 is ConnectionResult.SUCCESS. Connectivity then only chooses which toast to show, not
        // the return value.
        if (availabilityState == 0) {
            if (MyApplication.locationMonitor != null && MyApplication.locationMonitor.isConnected()) {
                if (alertWhenOnline) {
                    MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark, R.string.mapsonline, 1);
                }
            } else {
                if (alertWhenOffline) {
                    MapUtils.showToastResource(getContext(), 0, R.string.mapsoffline, 1);
                }
            }
        } else {
            if (alertWhenNoMaps) {
                MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark, R.string.nomaps, 1);
                return false;
            }
        }
        return true;
    }

    public final void setupMap() {
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (mySupportMapFragment) fm.findFragmentByTag(mapFragmentTagConst);
        // A map fragment found by tag after recreation is put back into the new container with
        // replace. Only a newly created one registers getMapAsync, because a retained one has
        // already delivered its map.
        if (mapFragment == null) {
            mapFragment = new mySupportMapFragment();
            mapFragment.getMapAsync(this);
            mapFragment.setRetainInstance(true);
            fm.beginTransaction()
                    .add(R.id.collect_gnss_readings_FL_mapcontainer, mapFragment, mapFragmentTagConst)
                    .commit();
        } else {
            fm.beginTransaction()
                    .replace(R.id.collect_gnss_readings_FL_mapcontainer, mapFragment, mapFragmentTagConst)
                    .commit();
        }

        // Stops the enclosing NestedScrollView from taking over touch events, so pans and zooms on
        // the map are not turned into dialog scrolling.
        mapFragment.setListener(new mySupportMapFragment.TouchListener() {
            @Override
            public void onTouch() {
                if (dialog != null) {
                    NestedScrollView scroller = (NestedScrollView) dialog.findViewById(R.id.collect_gnss_readings_SV_main);
                    scroller.requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        // getView() is non-null once onCreateView has run, which is always true by the time onShow
        // calls this.
        if (this.getView() != null) {
            WindowView mapWindow = (WindowView) getView().findViewById(R.id.collect_gnss_readings_CV_map);
            mapWindow.setWindowViewListener(new WindowView.WindowViewListener() {
                @Override
                public void onExpandedChanged(WindowView windowView, int state) {
                    // Expanded is state 1. When the map card is collapsed, later position and
                    // reading markers are skipped, and they are not redrawn when it is expanded
                    // again.
                    mapsDetailsVisible = state == 1;
                }
            });

            NestedScrollView sv = getView().findViewById(R.id.collect_gnss_readings_SV_main);
            sv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removes itself so the resize happens once, on the first layout. For example,
                    // top 0 and bottom 1200 give a height of 1200 passed to resizeMapContainer.
                    v.removeOnLayoutChangeListener(this);
                    final int height;
                    height = bottom - top;
                    resizeMapContainer(height);
                }
            });
        }
    }

    /**
     * Builds the four marker bitmaps once per map: green and red point markers, plus accent- and
     * indigo-tinted markers for new and known readings.
     */
    public final void createMarkerIcons() {
        this.greenPointMarkerIcon = MapUtils.drawableToBitmap(getContext(), R.drawable.pointmarker, 0xff00ff33);
        this.redPointMarkerIcon = MapUtils.drawableToBitmap(getContext(), R.drawable.pointmarker, 0xffff1633);
        this.acceptedMarkerIcon = MapUtils.drawableToBitmap(getContext(), R.drawable.marker2, ContextCompat.getColor(getContext(), R.color.colorAccent));
        this.knownPointMarkerIcon = MapUtils.drawableToBitmap(getContext(), R.drawable.marker2, ContextCompat.getColor(getContext(), R.color.indigo_A700));
    }

    /**
     * Existing points are drawn with the known-point icon and widen the zoom extents just as new
     * readings do.
     */
    public final void drawExistingPoints() {
        if (this.existingMeasPoints != null) {
            for (Reading reading : (ArrayList<Reading>) existingMeasPoints) {
                addReadingMarker(reading, false);
            }
        }
    }

    /**
     * The reading argument is used only for its marker; the text stats are read from the readings
     * list and the min/max fields.
     */
    public final void updateReadingStats(Reading reading) {
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_numreadings)).setText("" + readings.size());
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_minaltitude)).setText(Double.isInfinite(minAltitude) ? "-" : minAltitude + "");
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_maxaltitude)).setText(Double.isInfinite(maxAltitude) ? "-" : maxAltitude + "");
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_minheight)).setText(Double.isInfinite(minHeight) ? "-" : minHeight + "");
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_maxheight)).setText(Double.isInfinite(maxHeight) ? "-" : maxHeight + "");
        }
        // A marker is drawn only when the map exists, is expanded and is ready. Readings taken
        // while it is collapsed get no marker later.
        if (mapsAvailable && mapsDetailsVisible && mapIsReady) {
            addReadingMarker(reading, true);
        }
    }

    /**
     * updateExtent only chooses the icon: true gives the accepted-reading icon, false the
     * known-point icon. The extents are widened in both cases.
     */
    public final void addReadingMarker(Reading reading, boolean updateExtent) {
        // lastLatitude and lastLongitude are only checked for NaN, so a marker can be drawn before
        // any position has arrived.
        if (googleMap != null && !Double.isNaN(lastLatitude) && !Double.isNaN(lastLongitude)) {
            googleMap.addMarker(new MarkerOptions()
                    .icon(updateExtent ? acceptedMarkerIcon : knownPointMarkerIcon)
                    .position(MapUtils.addGoogleOffset(new LatLng(reading.getLatitude(), reading.getLongitude()),
                            coordinateSettings, usingMapCalibration))
                    .draggable(false)
                    .flat(true)
                    .anchor(0.5f, 0.5f)
            );
            // Extents use the reading's own coordinates, while the marker position has the Google
            // offset applied by addGoogleOffset.
            minLatitudeExtent = Math.min(minLatitudeExtent, reading.getLatitude());
            maxLatitudeExtent = Math.max(maxLatitudeExtent, reading.getLatitude());
            minLongitudeExtent = Math.min(minLongitudeExtent, reading.getLongitude());
            maxLongitudeExtent = Math.max(maxLongitudeExtent, reading.getLongitude());
        }
    }

    /**
     * The old marker is always removed, so the caller must store the returned marker, which can be
     * null, in place of the one it passed.
     */
    public final Marker updatePositionMarker(Marker marker, double latitude, double longitude, int mark) {
        if (googleMap != null) {
            if (marker != null) {
                marker.remove();
            }
            // A NaN coordinate leaves no position marker at all, and null is returned.
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                marker = null;
            } else {
                int tint = 0;
                // mark 1 is green (fix), 2 is red (no fix), and 0 or any other value uses the
                // theme accent colour.
                switch (mark) {
                    case 0: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            tint = getResources().getColor(R.color.colorAccent, null);
                        } else {
                            tint = getResources().getColor(R.color.colorAccent);
                        }
                        break;
                    }
                    case 1: {
                        tint = greenAccentColor;
                        break;
                    }
                    case 2: {
                        tint = redAccentColor;
                        break;
                    }
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            tint = getResources().getColor(R.color.colorAccent, null);
                        } else {
                            tint = getResources().getColor(R.color.colorAccent);
                        }
                }
                marker = googleMap.addMarker(new MarkerOptions()
                        .icon(MapUtils.createCurrentPositionMarker(getResources(), tint))
                        .position(MapUtils.addGoogleOffset(new LatLng(latitude, longitude), coordinateSettings, usingMapCalibration))
                        .draggable(false)
                        .flat(true)
                        .anchor(0.5f, 0.5f)
                );
            }
        }
        return marker;
    }

    /**
     * getButton returns the Accept button only after the dialog has been shown, which is why this
     * is called from onShow and later.
     */
    public final void updateAcceptButton() {
        if (dialog != null) {
            Button btint = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btint.setEnabled(readings.size() != 0 && finishedCollecting);
        }
    }

    /**
     * Grows the map container by however much the scroll viewport exceeds the map card. For
     * example, a 1200 px viewport, a 500 px card and a 300 px container give 1200 - 500 + 300 =
     * 1000 px.
     */
    public final void resizeMapContainer(final int height) {
        if (this.getView() != null && this.getView().findViewById(R.id.collect_gnss_readings_FL_mapcontainer) != null) {
            // at each moment, take my height and subtract the CV.height into FrameLayout.height
            ViewGroup.LayoutParams params = this.getView().findViewById(R.id.collect_gnss_readings_FL_mapcontainer).getLayoutParams();
            params.height = height - getView().findViewById(R.id.collect_gnss_readings_CV_map).getHeight() +
                    getView().findViewById(R.id.collect_gnss_readings_FL_mapcontainer).getHeight();
            this.getView().findViewById(R.id.collect_gnss_readings_FL_mapcontainer).setLayoutParams(params);
        }
    }

    /**
     * Zooms to fit the position marker and every drawn reading. If the map is still loading a
     * previous move, the request is queued in pendingZoomRequest instead.
     */
    public final void zoomToPoints() {
        if (mapIsLoaded) {
            // A missing position marker contributes the neutral infinity, so the bounds then come
            // from the drawn readings alone.
            double minLat = Math.min(positionMarker != null ? positionMarker.getPosition().latitude : Double.POSITIVE_INFINITY, minLatitudeExtent);
            double minLon = Math.min(positionMarker != null ? positionMarker.getPosition().longitude : Double.POSITIVE_INFINITY, minLongitudeExtent);
            double maxLat = Math.max(positionMarker != null ? positionMarker.getPosition().latitude : Double.NEGATIVE_INFINITY, maxLatitudeExtent);
            double maxLon = Math.max(positionMarker != null ? positionMarker.getPosition().longitude : Double.NEGATIVE_INFINITY, maxLongitudeExtent);
            // Any bound still infinite means nothing is drawn yet, and the camera is left alone.
            if (googleMap != null && minLat != Double.POSITIVE_INFINITY && minLon != Double.POSITIVE_INFINITY && maxLat != Double.NEGATIVE_INFINITY && maxLon != Double.NEGATIVE_INFINITY) {
                // Blocks further zooms until onMapLoaded reports that this camera move has
                // rendered.
                mapIsLoaded = false; // when done the callback is triggered, so we switch this flag back to true there
                googleMap.setOnMapLoadedCallback(this);
                // fit the bounds with padding, or just center if there is only one point
                if (minLat != maxLat && minLon != maxLon) {
                    // Both spans must be non-zero to fit bounds. Points from (40.1, -3.7) to
                    // (40.2, -3.6) are fitted with padding, while a single point, or points
                    // sharing one longitude, take the centring branch.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)),
                            getResources().getDimensionPixelSize(R.dimen.mapzoompadding)));
                } else {
                    // Centres on the midpoint and keeps the current zoom level.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2), googleMap.getCameraPosition().zoom));
                }
            }
            // Also cleared when the guard above skipped the camera move.
            pendingZoomRequest = false;
        } else {
            pendingZoomRequest = true;  // it will be executed at onMapLoaded
        }
    }

    public final void onPositionUpdate(double latitude1, double longitude1, double altitude1, double height, double pos_accuracy, double pdop1, double hdop1, double vdop1) {
        lastLatitude = latitude1;
        lastLongitude = longitude1;

        positionReceived = true;
        // positionCalculator must hold the new point before updatePositionViews formats it and
        // before getAlt() and getHeight() feed the new Reading.
        positionCalculator.setGeodeticDefault(coordinateSettings.crsCode, "", latitude1, longitude1, altitude1, height);

        // we will need these elements later on...
        latitude = latitude1;
        longitude = longitude1;
        altitude = altitude1;
        ellipsoidalHeight = height;
        positionAccuracy = pos_accuracy;
        pdop = pdop1;
        hdop = hdop1;
        vdop = vdop1;

        updatePositionViews();

        if (collecting) {
            // A fix is kept only if the accuracy is within maxAcc and both HDOP and VDOP are
            // within maxDop. For example, with maxAcc 5 and maxDop 2, a fix of accuracy 3.2, HDOP
            // 1.1 and VDOP 2.4 is dropped because of its VDOP.
            if (pos_accuracy <= coordinateSettings.maxAcc && hdop <= coordinateSettings.maxDop && vdop <= coordinateSettings.maxDop) {
                // Each Reading gets id -1, the same accuracy value in two positions, and the
                // wall-clock time of acceptance.
                readings.add(new Reading(-1, latitude, longitude, positionCalculator.getAlt(), positionCalculator.getHeight(), pos_accuracy, pos_accuracy, hdop, vdop, System.currentTimeMillis()));

                // The extremes are tested with the raw altitude and height arguments and stored
                // from positionCalculator's values.
                if (altitude < minAltitude) {
                    minAltitude = positionCalculator.getAlt();
                }
                if (altitude > maxAltitude) {
                    maxAltitude = positionCalculator.getAlt();
                }
                if (height < minHeight) {
                    minHeight = positionCalculator.getHeight();
                }
                if (height > maxHeight) {
                    maxHeight = positionCalculator.getHeight();
                }
                // Only the newest reading gets a marker; earlier markers are already on the map.
                updateReadingStats((Reading) readings.get(readings.size() - 1));
            }
        }
        // In follow mode each fix recentres or refits the camera through zoomToPoints.
        if (follow) {
            zoomToPoints();
        }

    }

    /**
     * Each field shows its value once a position is received; otherwise it shows "-" after a first
     * fix has been seen, or the no-fix text before one.
     */
    public final void updatePositionViews() {
        if (dialog != null) {
            Context context = getContext();
            // In geographic mode latitude and longitude use decimal or DMS per decimalCoordinates.
            // Otherwise the three rows show the projected coordinates from positionCalculator in
            // the unitsEnz units.
            if (coordinateSystemCode == 4326) {
                ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curlat)).setText(positionReceived ? decimalCoordinates ? positionCalculator.formatPhi() : positionCalculator.phiDms() : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curlon)).setText(positionReceived ? decimalCoordinates ? positionCalculator.formatLambda() : positionCalculator.lambdaDms() : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curalt)).setText(positionReceived ? positionCalculator.formatAlt(context, coordinateSettings.units, true) + " " + getString(R.string.altgeoid) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            } else {
                ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curlat)).setText(positionReceived ? positionCalculator.formatFullCoordinate(context, coordinateSettings.unitsEnz, true) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curlon)).setText(positionReceived ? positionCalculator.formatGy(context, coordinateSettings.unitsEnz, true) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
                ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curalt)).setText(positionReceived ? positionCalculator.formatGz(context, coordinateSettings.unitsEnz, true) + " " + getString(R.string.altgeoid) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            }
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curhei)).setText(positionReceived ? positionCalculator.formatHeight(context, coordinateSettings.units, true) + " " + getString(R.string.altmsl) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curaccurracy)).setText(positionReceived ? MapUtils.formatDistance(getContext(), coordinateSettings.units, positionAccuracy, 2, true) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));

            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curpdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", pdop) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curhdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", hdop) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curvdop)).setText(positionReceived ?String.format(Locale.US, "%.1f", vdop) : firstFix ? "-" : getResources().getString(R.string.nogpsfix));
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curdec)).setText(declination != null && !Double.isNaN(declination) ? String.format(Locale.US, "%.2f", declination) + getString(R.string.degrees) : "-");

        }

        //marker render
        if (mapsAvailable && mapsDetailsVisible && mapIsReady && positionReceived) {
            // Green when hasFix is true and red otherwise, placed at positionCalculator's phi and
            // lambda.
            positionMarker = updatePositionMarker(positionMarker, positionCalculator.getPhi(), positionCalculator.getLambda(), hasFix ? 1 : 2);
        }
    }

    /**
     * The azimuth is converted from degrees to radians for SkyCompassView; pitch is not used.
     */
    public final void onOrientationChanged(float azimuth, float pitch) {
        if (dialog != null) {
            ((SkyCompassView) dialog.findViewById(R.id.collect_gnss_readings_CV_compass)).setAzimut((float) Math.toRadians(azimuth));
        }
    }

    /**
     * Updates only the declination row, so compass changes do not redraw the position fields.
     */
    public final void updateDeclinationView() {

        if (dialog != null) {
            if (dialog.findViewById(R.id.collect_gnss_readings_TV_curdec) != null) {
                ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curdec)).setText(!Double.isNaN(declination) ? String.format(Locale.US, "%.2f", declination) + getString(R.string.degrees) : "-");
            }
        }
    }

    /**
     * true makes the collect button red and starts an endless pulse between full and 75% size, 300
     * ms each way. false stops the pulse and restores grey (no fix) or the accent colour (fix).
     */
    public final void updateCollectButton(boolean state) {
        if (dialog != null) {
            if (state) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.findViewById(R.id.collect_gnss_readings_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(redAccentColor));
                }
                // Scales about the button centre, from 1 to 0.75 and back, because the repeat mode
                // is REVERSE.
                Animation scale = new ScaleAnimation(1f, 0.75f, 1f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(300);
                scale.setInterpolator(new FastOutSlowInInterpolator());
                scale.setRepeatCount(Animation.INFINITE);
                scale.setRepeatMode(Animation.REVERSE);
                rootView.findViewById(R.id.collect_gnss_readings_FAB_getpoint).startAnimation(scale);
            } else {
                dialog.findViewById(R.id.collect_gnss_readings_FAB_getpoint).clearAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.findViewById(R.id.collect_gnss_readings_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), gnssFixTypes[0] == 1 ? R.color.footer_grey_70 : R.color.colorAccent)));
                }
            }
        }
    }

    /**
     * Every live-value row turns dark red while gnssFixTypes[0] is 1 and dark green otherwise,
     * matching the hasFix rule in onFixTypesChanged.
     */
    public final void updateFixColors() {
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curlat)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curlon)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curalt)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curhei)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curaccurracy)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curpdop)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curhdop)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curvdop)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
            ((TextView) dialog.findViewById(R.id.collect_gnss_readings_TV_curdec)).setTextColor(gnssFixTypes[0] == 1 ? darkRedColor : darkGreenColor);
        }
    }

    /**
     * The label follows coordinateSystemCode: the WGS84 text for 4326, otherwise the name MapUtils
     * gives the selected code.
     */
    public final void updateCoordinateSystemButton() {
        if (dialog != null && dialog.findViewById(R.id.collect_gnss_readings_CGS_button) != null) {
            if (coordinateSystemCode == 4326) {
                ((CGSButtonView) dialog.findViewById(R.id.collect_gnss_readings_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) dialog.findViewById(R.id.collect_gnss_readings_CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView) dialog.findViewById(R.id.collect_gnss_readings_CGS_button)).setText(MapUtils.getCoordinateSystemName(getActivity(), coordinateSystemCode));
                ((CGSButtonView) dialog.findViewById(R.id.collect_gnss_readings_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Pulls the tracker's current snapshot when the dialog appears, so the views are filled
     * without waiting for the next callbacks.
     */
    public final void requestTrackerState() {
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.requestLocationFix(2, false);
            onGnssTypesChanged(MyApplication.locationTracker.getConstellationUsed());
            onFixTypesChanged(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
            onSatellitesChanged(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(), MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
            // Once a first fix exists, the position values already held in positionCalculator are
            // pushed through onPositionUpdate together with the tracker's accuracy and DOP values.
            if (MyApplication.locationTracker.isFirstFixReceived()) {
                onPositionUpdate(positionCalculator.phi, positionCalculator.lambda, positionCalculator.alt, positionCalculator.height, MyApplication.locationTracker.getAccuracy(), MyApplication.locationTracker.getPdop(), MyApplication.locationTracker.getHdop(), MyApplication.locationTracker.getVdop());
            }
        }
    }

    public final void setupButtons() {
        // The tap targets toggle the coordinate system, the decimal/DMS format, follow mode and
        // collecting; a long press shows the view's content description as a toast.
        if (dialog != null) {
            (dialog.findViewById(R.id.collect_gnss_readings_CGS_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCoordinateSystem();
                }
            });
            (dialog.findViewById(R.id.collect_gnss_readings_CGS_button)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToastText(view.getContext(), 0, view.getContentDescription().toString(), 1);
                    return true;
                }
            });
            (dialog.findViewById(R.id.collect_gnss_readings_TR_curlatitude)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDecimalCoordinates();
                }
            });
            (dialog.findViewById(R.id.collect_gnss_readings_TR_curlatitude)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });
            (dialog.findViewById(R.id.collect_gnss_readings_TR_curlongitude)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDecimalCoordinates();
                }
            });
            (dialog.findViewById(R.id.collect_gnss_readings_TR_curlongitude)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });
        }
        // Tap zooms once; a long press toggles follow mode, which makes every fix and every start
        // or stop of collecting zoom automatically.
        if (this.getView() != null) {
            (this.getView().findViewById(R.id.collect_gnss_readings_IB_zoomtopoint)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    zoomToPoints();
                }
            });
            (getView().findViewById(R.id.collect_gnss_readings_IB_zoomtopoint)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    follow = !follow;
                    MapUtils.showToastResource(view.getContext(), 0, follow ? R.string.follow_on : R.string.follow_off, 1);
                    updateFollowButton();
                    return true;
                }
            });
        }
        // The collect button is looked up through rootView, which is set in onCreateView.
        if (rootView != null) {
            (rootView.findViewById(R.id.collect_gnss_readings_FAB_getpoint)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips collecting; setCollecting handles the button look, the Accept
                    // state and the zoom.
                    setCollecting(!collecting);
                }
            });
            (rootView.findViewById(R.id.collect_gnss_readings_FAB_getpoint)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.target, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });
        }
        // Brings the Accept, coordinate-system, follow and collect buttons in line with the
        // current or restored state.
        updateAcceptButton();
        updateCoordinateSystemButton();
        updateFollowButton();
        updateCollectButton(collecting);

    }

    /**
     * Shows the follow icon variant while follow mode is on.
     */
    public final void updateFollowButton() {
        if (dialog != null) {
            if (dialog.findViewById(R.id.collect_gnss_readings_IB_zoomtopoint) != null) {
                ((ImageButton) dialog.findViewById(R.id.collect_gnss_readings_IB_zoomtopoint)).setImageResource(follow ? R.drawable.pointmarker_zoom_follow : R.drawable.pointmarker_zoom);
            }
        }
    }

    public final void setupCalibrationSwitches() {  //Connects the switches from the fragment UI to the MainActivity commands
        // The listeners are attached before updateCalibrationViews runs, so any setChecked call
        // there that changes a switch state is also forwarded to MainActivity. The getActivity()
        // casts require the host activity to be a MainActivity.
        if (dialog != null) {
            ((SwitchCompat) dialog.findViewById(R.id.collect_gnss_readings_SW_calmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity) getActivity()).setMapsCalibrationSwitch(isChecked);
                }
            });
            ((SwitchCompat) dialog.findViewById(R.id.collect_gnss_readings_SW_calonmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity) getActivity()).setOnMapCalibrationSwitch(isChecked);
                }
            });
            ((SwitchCompat) dialog.findViewById(R.id.collect_gnss_readings_SW_calknownpoint)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity) getActivity()).setKnownPointSwitch(isChecked);
                }
            });
        }
        updateCalibrationViews();
    }

    /**
     * Uses the theme-aware getColor overload on API 23 and later, and the older overload below
     * that.
     */
    public final void loadColors() { //can be called at onCreate or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.greenAccentColor = getResources().getColor(R.color.green_A700, getContext().getTheme());
            this.redAccentColor = getResources().getColor(R.color.red_A700, getContext().getTheme());
            this.darkGreenColor = getResources().getColor(R.color.green_900, getContext().getTheme());
            this.darkRedColor = getResources().getColor(R.color.red_900, getContext().getTheme());
            this.primaryTextColor = getResources().getColor(android.R.color.primary_text_light, getContext().getTheme());
        } else {
            this.greenAccentColor = getResources().getColor(R.color.green_A700);
            this.redAccentColor = getResources().getColor(R.color.red_A700);
            this.darkGreenColor = getResources().getColor(R.color.green_900);
            this.darkRedColor = getResources().getColor(R.color.red_900);
            this.primaryTextColor = getResources().getColor(android.R.color.primary_text_light);
        }
    }

    /**
     * Animates size and visibility changes inside the scroll container, each starting after a 300
     * ms delay.
     */
    public final void setupLayoutTransition() {
        ((LinearLayout) getView().findViewById(R.id.collect_gnss_readings_LL_scrollcontainer)).setLayoutTransition(new LayoutTransition());
        LayoutTransition l = ((LinearLayout) getView().findViewById(R.id.collect_gnss_readings_LL_scrollcontainer)).getLayoutTransition();
        // CHANGING is off by default in LayoutTransition, so it must be enabled for child size
        // changes to animate.
        l.enableTransitionType(LayoutTransition.CHANGING);
        l.setStartDelay(LayoutTransition.CHANGING, 300);
        l.setStartDelay(LayoutTransition.APPEARING, 300);
        l.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        l.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        l.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        // Keeps the animation inside the container instead of also animating its ancestors.
        l.setAnimateParentHierarchy(false);
    }

    /**
     * Flips between 4326 and the settings CRS. With a crsCode of 3857 the code goes 4326 → 3857 →
     * 4326; when crsCode is 4326 itself, the display stays geographic.
     */
    public final void toggleCoordinateSystem() { //code for the change of geographic coordinates system
        coordinateSystemCode = coordinateSystemCode == 4326 ? coordinateSettings.crsCode : 4326;
        updateCoordinateSystemButton();
        updatePositionViews();
    }

    /**
     * Decimal or DMS only applies to geographic coordinates, so taps in projected mode change
     * nothing.
     */
    public final void toggleDecimalCoordinates() {
        if (coordinateSystemCode == 4326) {
            decimalCoordinates = !decimalCoordinates;
            updatePositionViews();
        }
    }

    /**
     * Starting sets collecting true and finishedCollecting false, so Accept is disabled. Stopping
     * with, say, 12 readings enables Accept. A repeated call with the same state skips these
     * updates.
     */
    public final void setCollecting(boolean state) {
        if (state != collecting) {
            collecting = state;
            finishedCollecting = !state;
            updateAcceptButton();
            updateFixColors();
        }
        // These refreshes run even when the state did not change, so calling this also
        // resynchronises the button and calibration views.
        updateCollectButton(collecting);
        updateCalibrationViews();
        if (follow) {
            zoomToPoints();
        }
    }

    /**
     * Stores the tracker's array itself, not a copy, and recomputes the summary flag before the
     * redraw.
     */
    public final void onGnssTypesChanged(boolean[] gnssTypeExistsNou) {
        gnssTypeExists = gnssTypeExistsNou;
        gnssTypeInfoExists = anyGnssTypeExists();
        updateConstellationsView();
    }

    /**
     * Both arrays are stored by reference. The fix colours and the collect button update before
     * hasFix is recomputed, because they read gnssFixTypes directly.
     */
    public final void onFixTypesChanged(int[] gnssFixTypesNou, float[] satsSignalNou) {
        gnssFixTypes = gnssFixTypesNou;
        satsSignal = satsSignalNou;
        updateFixColors();
        updateCollectButton(collecting);
        updateConstellationsView();
        // A fix exists when constellation index 0 reports any type other than 1.
        boolean nouHasFix = gnssFixTypes[0] != 1;
        if (hasFix != nouHasFix) {
            hasFix = nouHasFix;
            // Only an existing marker is recoloured; before the first drawn position no marker is
            // created here.
            if (positionMarker != null) {
                positionMarker = updatePositionMarker(positionMarker, latitude, longitude, hasFix ? 1 : 2);
            }
        }
        // firstFix is never reset in this class, so the "-" placeholder replaces the no-fix text
        // for the rest of the session.
        if (hasFix) {
            firstFix = true;
        }
    }

    /**
     * Stores the counts and redraws both the constellation table and the satellite sky plot.
     */
    public final void onSatellitesChanged(ArrayList SkyGnssPosition, int[] satsInUseNou, int[] satsInViewNou, int almanacNou, int ephimeridesNou) {
        satsInUse = satsInUseNou;
        satsInView = satsInViewNou;
        almanacSatelliteCount = almanacNou;
        ephemerisSatelliteCount = ephimeridesNou;
        updateConstellationsView();
        updateSkyView(SkyGnssPosition);
    }

    /**
     * Pushes presence flags, fix types, signal averages and satellite counts into the view
     * together, so all of them stay consistent.
     */
    public final void updateConstellationsView() {
         if (dialog != null) {
            GnssConstellationsView constsView = (GnssConstellationsView) dialog.findViewById(R.id.collect_gnss_readings_GC_constellations);
            if (constsView != null) {
                constsView.setActiveConstellations(gnssTypeExists);
                constsView.setSignalData(gnssFixTypes, satsSignal);
                constsView.setCounts(satsInUse, satsInView, almanacSatelliteCount, ephemerisSatelliteCount);
            }
        }

    }

    /**
     * The satellite list goes unchanged to SkyCompassView, which draws the satellites over the
     * compass.
     */
    public final void updateSkyView(ArrayList SkyGnssPosition) {
        if (dialog != null) {
            SkyCompassView skyMaps = (SkyCompassView) dialog.findViewById(R.id.collect_gnss_readings_CV_compass);
            if (skyMaps != null) {
                ((SkyCompassView) dialog.findViewById(R.id.collect_gnss_readings_CV_compass)).setSatelittes(SkyGnssPosition);
            }
        }
    }

    /**
     * Returns true as soon as one flag is set; an empty array gives false.
     */
    public final boolean anyGnssTypeExists() {
        boolean exists = false;
        for (int i = 0; i < gnssTypeExists.length; i++) {
            if (gnssTypeExists[i]) {
                exists = true;
                break;
            }
        }
        return exists;
    }
    /**
     * Each lamp shows one tracker status. A switch is enabled only when its status is 2 or more,
     * and is checked from hasFix() or from getFixType() equal to 1 or 2.
     */
    public final void updateCalibrationViews() {
        if (dialog != null) {
            Location initialLocation = new Location("");
            initialLocation.setLatitude(lastLatitude);
            initialLocation.setLongitude(lastLongitude);

            ((ImageView) dialog.findViewById(R.id.collect_gnss_readings_IV_calmap)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus0()));
            ((ImageView) dialog.findViewById(R.id.collect_gnss_readings_IV_calonmap)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus1()));
            ((ImageView) dialog.findViewById(R.id.collect_gnss_readings_IV_calknownpoint)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus2()));
            ((SwitchCompat) dialog.findViewById(R.id.collect_gnss_readings_SW_calmap)).setChecked(MyApplication.locationTracker.hasFix());
            dialog.findViewById(R.id.collect_gnss_readings_SW_calmap).setEnabled(MyApplication.locationTracker.getFixStatus0() >= 2);
            ((SwitchCompat) dialog.findViewById(R.id.collect_gnss_readings_SW_calonmap)).setChecked(MyApplication.locationTracker.getFixType() == 1);
            dialog.findViewById(R.id.collect_gnss_readings_SW_calonmap).setEnabled(MyApplication.locationTracker.getFixStatus1() >= 2);
            ((SwitchCompat) dialog.findViewById(R.id.collect_gnss_readings_SW_calknownpoint)).setChecked(MyApplication.locationTracker.getFixType() == 2);
            dialog.findViewById(R.id.collect_gnss_readings_SW_calknownpoint).setEnabled(MyApplication.locationTracker.getFixStatus2() >= 2);
        }
    }

    /**
     * Shows a one-button message on top of this dialog, used to warn that back is blocked while
     * collecting.
     */
    public final void showMessage(int iconId, int titleId, CharSequence message1, boolean cancelleable) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        builder1.setIcon(iconId);
        builder1.setTitle(titleId);
        builder1.setMessage(message1);
        builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder1.create().show();
    }


    /**
     * Packs the existing points and the descriptor under the exact keys that onCreate reads back.
     */
    public static CollectGnssReadingsFragment newInstance(ArrayList existingMeaspoints, String contentDescriptor) {
        CollectGnssReadingsFragment fragment = new CollectGnssReadingsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("existingMeaspoints", existingMeaspoints);
        args.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The parent fragment must implement this to receive results; onAttach only sets the callback
     * when it does.
     */
    public interface ReadingsCallback {
        // result is 0 when accepted and -2 when cancelled
        void onResult(int result, ArrayList readingsNou, String contentDescriptor);
    }

}
