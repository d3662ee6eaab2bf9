/*
 * Hosts the survey map screen as an Android fragment that receives the results of the many add,
 * edit, remove and choose dialogs it opens. In onCreate it signs up with the global application
 * services, takes its starting state either from the fragment arguments or from a saved-state
 * bundle, and then always ends with a data load pending. onCreateView inflates the layout and
 * pushes the restored toggles back into the controls. Dialogs are tagged with request ids of the
 * form classPrefix plus a dot and a request name. onBack and onConfirm split those ids and act
 * only on the names they know, so ids from other classes pass through untouched.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.LineOverlay;
import unnamed.LocationMonitor;
import unnamed.MapUtils;
import unnamed.MeasureLabel;
import unnamed.PendingTask;
import unnamed.Point2;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.SheetController;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;

/**
 * Most of its state lives in public fields so that onCreate can restore them one by one from the
 * saved bundle. Each field listed there falls back to its current value when its key is missing.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink,
        BitmapLoader.DialogListener,
        AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener,
        SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener,
        EditAreaFragment.AreaEditListener,
        EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener,
        EditPointsFragment.PointsListener {

    /**
     * First segment of every request id built here; onBack and onConfirm ignore any id whose first
     * segment differs from this value.
     */
    public static final String classPrefix = "SurveyMapFragment";

    // displayed data
    public double minLatitude = Double.POSITIVE_INFINITY;
    /**
     * The bounds start as an empty range, with the minimums at positive infinity and the maximums
     * at negative infinity. A min or max against any finite coordinate therefore returns that
     * coordinate. On restore they are read from the keys minPhi, maxPhi, minLambda and maxLambda.
     */
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;

    // map params
    public boolean firstShow = true;
    public boolean mapLoaded = true;
    public boolean networkConnected = true;
    public boolean displayPoints = true;
    public boolean displayLines = true;
    public boolean displayHatch = true;
    public boolean displayDistances = false;
    public boolean displayLabels = false;
    public boolean displayContours = false;
    public boolean displayRefpoints = false;
    public boolean displayImageOverlay = false;
    public boolean displayWmsOverlay = false;
    public boolean usingMapCalibration = false;
    /**
     * Holds surveyManager.getFixType() when the manager exists at creation, otherwise stays -1;
     * restored from usingPositionCalibration.
     */
    public int usingPositionCalibration = -1;
    public boolean currentPositionEnabled = false;
    public boolean currentPositionEnabledBeforeMeasuring = false;
    public boolean followEnabled = false;
    public boolean rotateEnabled = false;
    public boolean tiltEnabled = false;
    public boolean bottomBarHidden = false;
    public boolean infowindowFirstView = true;
    public boolean averaging = false;
    public boolean autoAveraging = true;
    public boolean finishedAveraging = false;
    public boolean displaySatellites = true;
    public boolean displaySettings = true;
    public boolean displaySettingsBeforeAveraging = true;
    public boolean displayCurPosition = true;
    public boolean displayAccPosition = true;
    public boolean displayCondensed = false;

    public boolean crossViewMove = false;
    public boolean crossViewNew = false;

    public boolean toolbarVisible = true;
    public boolean measuring = false;
    /**
     * -1 until set; saved and restored alongside the three measuring-parent parcelables.
     */
    public int measuringPositionIntoParent = -1;
    public int selectingPoint = 0;
    public boolean followingBeforeMeasuring = false;

    public boolean dataHaveChanged = false;

    // positioning parameters
    public boolean positionReceived = false;

    public boolean decimal = true;
    public int srid = 4326;
    public Float declination = Float.NaN;
    public double bearingDegrees;

    public boolean gnssTypeInfoExist = false;
    /**
     * Parallel six-slot arrays indexed the same way. On restore a missing array is replaced by a
     * fresh six-element default, so the length stays six and the first slot of gnssTypeExists is
     * the only one set true.
     */
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    public int[] satsInUse = {0, 0 ,0, 0, 0, 0};
    public int[] satsInView = {0, 0 ,0, 0, 0, 0};
    public float[] satsSignal = {0, 0, 0, 0, 0, 0};
    public boolean[] gnssTypeExists = {true, false, false, false, false, false};

    public double accuracyMeters;
    public double accuracyLat;
    public double accuracyLon;
    /**
     * Never left null: on restore a missing parcelable is replaced by a new Location tagged with
     * the GPS provider.
     */
    public Location location = new Location(LocationManager.GPS_PROVIDER);
    public double vdop, pdop, hdop;
    public double accuracy2;
    public double altitudeMeters;
    public double alt;
    public double calcLon;

    public boolean hasFix = false;
    public boolean firstFix = false;

    /**
     * Raw list restored via getParcelableArrayList, so its elements must be Parcelable to survive
     * a save and restore; a missing entry yields a new empty list.
     */
    public ArrayList reversibleActions = new ArrayList();
    public Bundle savedState = null;

    // data
    public Survey surveyData;

    /**
     * After onCreate this is always true. The fresh path sets it, and the restore path sets it
     * whenever the bundle held false.
     */
    public boolean pendingRequestForData = false;
    public LoadTask backgroundTask = null;

    public int importType = 0;
    public SurveyUnit importDBRSurvey;
    public SurveyEntity importDBEntity;

    /**
     * -1 means no id was supplied, because -1 is the default passed to getLong for surveyId,
     * areaId and routeId. onCreate picks mode 1 or 2 only when this stays -1.
     */
    public long selectedEntityId = -1;
    public long areaId = -1;
    public long routeId = -1;

    public boolean cancelling = false;

    public IndirectPointFragment indirectPointDialog = null;

    // map
    public int currentTab;
    public View rootView;
    public ActivityLauncher entityFilter = null;
    public int mapBackground = 4;
    public AppSettings mapSettings;

    public SheetController mapController;

    /**
     * Raw lists whose elements are cast on use: layers to MeasureLabel in findOverlayWrapper,
     * while clearPendingWork casts circleOverlays to PendingTask, activeOverlays to Route2 and
     * lineOverlays to LineOverlay. The fields are final, so they are emptied in place and never
     * replaced.
     */
    public final ArrayList layers = new ArrayList();
    public final ArrayList circleOverlays = new ArrayList();
    public final ArrayList activeOverlays = new ArrayList();
    public final ArrayList lineOverlays = new ArrayList();

    // current editing object
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    public Shape activePoint = null;

    // edit / construction mode
    public int mode = 0;

    // selection mode
    public int selectedMarkerType = -1;
    public Route2 selectedMarker = null;

    // crossView mode
    public LatLng crossViewInitialPosition = null;
    public Point2 crossViewPoint = null;

    public double boundsTop;
    public double boundsLeft;
    public double boundsBottom;

    // status
    public int currentMode;

    // map
    public LatLng previousTarget;
    public float previousZoom;

    // screen
    public int mapPadding = 0;

    /**
     * Kept as one final instance so the same object is handed to locationMonitor.addListener. It
     * forwards each enabled change to the static onLocationMonitorChanged along with this
     * fragment.
     */
    public final LocationMonitor.Listener settingsListener = new LocationMonitor.Listener() {
        @Override
        public void onEnabledChanged(boolean enabled) {
            SurveyMapFragment.onLocationMonitorChanged(SurveyMapFragment.this, enabled);
        }
    };

    /**
     * The four remove requests differ only in the integer passed to RemoveObjectFragment and in
     * the request-name suffix. All of them show the dialog on the parent fragment manager under
     * the same tag.
     */
    public final void requestRemoveSubsurvey(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 1, classPrefix + ".RemoveSubsurvey")
                .show(getParentFragmentManager(), "RemoveObjectFragment");
    }

    public final void requestRemoveEntity(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 2, classPrefix + ".RemoveEntity")
                .show(getParentFragmentManager(), "RemoveObjectFragment");
    }

    public final void requestRemoveShape(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 3, classPrefix + ".RemoveShape")
                .show(getParentFragmentManager(), "RemoveObjectFragment");
    }

    public final void requestRemovePoint(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 4, classPrefix + ".RemovePoint")
                .show(getParentFragmentManager(), "RemoveObjectFragment");
    }

    /**
     * The request id ends in extendLineRequest; the result comes back through one of the listener
     * interfaces this class implements.
     */
    public final void requestExtendLine(SurveyUnit dbrSurvey) {
        ChooseParentDialogFragment.newInstance(dbrSurvey, 3, 1, false, classPrefix + ".extendLineRequest")
                .show(getParentFragmentManager(), "ChooseParentDialogFragment");
    }

    /**
     * Reads the positioning state first and then refreshes the controls, so the controls show the
     * state just applied. MyApplication.surveyManager is used without a null check and must be set
     * before this is called.
     */
    public final void restoreGpsTracking() {
        setGpsTracking(MyApplication.surveyManager.isPositioningActive());
        updatePositionControls();
    }

    /**
     * There are two paths: a first creation reads the fragment arguments, and a re-creation reads
     * the saved bundle. Listener registration before them and the helper calls after them run on
     * both paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Each global service is touched only when it is non-null, so a missing service just skips
        // its listener. Here usingMapCalibration and usingPositionCalibration keep their field
        // defaults.
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.addListener(callbackListener);
        }

        if (MyApplication.surveyManager != null) {
            MyApplication.surveyManager.addListener(trackingListener);
            MyApplication.surveyManager.requestDefaultLocation();
            usingMapCalibration = MyApplication.surveyManager.isFixFlag();
            usingPositionCalibration = MyApplication.surveyManager.getFixType();
        }

        if (MyApplication.getSensorHelper() != null) {
            MyApplication.getSensorHelper().addListener(mapEventListener);
        }

        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.addListener(settingsListener);
        }

        // The settings are loaded before anything that reads mapSettings below. On re-creation,
        // displayCondensed and both overlay flags taken from them are then overwritten by the
        // saved values.
        mapSettings = MapUtils.loadSettings(getActivity());

        // The condensed view comes from settings only on a first creation; on restore the bundle
        // key display_condensed decides.
        if (savedInstanceState == null) {
            displayCondensed = mapSettings.condensedView;
        }

        setDisplayMode(mapSettings.displayMode);

        // An overlay is shown only when its setting is on and the settings also report it
        // available; either false turns it off.
        displayImageOverlay = mapSettings.imageOverlayEnabled
                && mapSettings.isImageOverlayAvailable();

        displayWmsOverlay = mapSettings.wmsEnabled
                && mapSettings.isWmsAvailable();

        // First creation: getArguments() must be non-null here, since it is dereferenced directly.
        if (savedInstanceState == null) {
            // A missing key yields -1 for each of the three ids.
            selectedEntityId = getArguments().getLong("surveyId", -1);
            areaId = getArguments().getLong("areaId", -1);
            routeId = getArguments().getLong("routeId", -1);

            // The survey id takes priority. Only without one does an area id select mode 1, then a
            // route id select mode 2; otherwise mode stays 0. For example, with areaId 12 and no
            // surveyId, mode becomes 1, points, lines, hatch, distances and labels are hidden, and
            // refpoints and contours are shown.
            if (selectedEntityId == -1) {
                if (areaId != -1) {
                    mode = 1;
                    displayPoints = false;
                    displayLines = false;
                    displayHatch = false;
                    displayDistances = false;
                    displayLabels = false;
                    displayRefpoints = true;
                    displayContours = true;
                } else if (routeId != -1) {
                    mode = 2;
                    displayPoints = true;
                    displayLines = true;
                    displayHatch = false;
                    displayDistances = false;
                    displayLabels = false;
                    displayRefpoints = false;
                    displayContours = false;
                }
            }

            // Called after the mode and display flags are chosen, so it sees the values set above.
            resetModeDefaults();

            pendingRequestForData = true;
        } else {
            // Restore path: every scalar read passes the current field value as the default, so an
            // absent key leaves the field as it was. Parcelable reads return null when absent, so
            // selectedObject, currentSurvey, activePoint and the cross-view fields can come back
            // null.
            selectedEntityId = savedInstanceState.getLong("surveyId", selectedEntityId);
            areaId = savedInstanceState.getLong("areaId", areaId);
            routeId = savedInstanceState.getLong("routeId", routeId);

            mode = savedInstanceState.getInt("mode", mode);
            pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);

            minLatitude = savedInstanceState.getDouble("minPhi", minLatitude);
            maxLatitude = savedInstanceState.getDouble("maxPhi", maxLatitude);
            minLongitude = savedInstanceState.getDouble("minLambda", minLongitude);
            maxLongitude = savedInstanceState.getDouble("maxLambda", maxLongitude);

            firstShow = savedInstanceState.getBoolean("firstShow", firstShow);
            mapLoaded = savedInstanceState.getBoolean("mapLoaded", mapLoaded);

            mapBackground = savedInstanceState.getInt("mapBackground", mapBackground);

            networkConnected = savedInstanceState.getBoolean("networkConnected", networkConnected);
            displayPoints = savedInstanceState.getBoolean("display_points", displayPoints);
            displayLines = savedInstanceState.getBoolean("display_lines", displayLines);
            displayHatch = savedInstanceState.getBoolean("display_hatch", displayHatch);
            displayDistances = savedInstanceState.getBoolean("display_distances", displayDistances);
            displayLabels = savedInstanceState.getBoolean("display_labels", displayLabels);
            displayContours = savedInstanceState.getBoolean("display_contours", displayContours);
            displayRefpoints = savedInstanceState.getBoolean("display_refpoints", displayRefpoints);
            displayImageOverlay = savedInstanceState.getBoolean("display_image_overlay", displayImageOverlay);
            displayWmsOverlay = savedInstanceState.getBoolean("display_wms_overlay", displayWmsOverlay);
            usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration", usingMapCalibration);
            usingPositionCalibration = savedInstanceState.getInt("usingPositionCalibration", usingPositionCalibration);

            currentPositionEnabled = savedInstanceState.getBoolean("currentPositionEnabled", currentPositionEnabled);
            currentPositionEnabledBeforeMeasuring = savedInstanceState.getBoolean("currentPositionEnabledBeforeMeasuring", currentPositionEnabledBeforeMeasuring);
            followEnabled = savedInstanceState.getBoolean("followEnabled", followEnabled);
            rotateEnabled = savedInstanceState.getBoolean("rotateEnabled", rotateEnabled);
            tiltEnabled = savedInstanceState.getBoolean("tiltEnabled", tiltEnabled);
            bottomBarHidden = savedInstanceState.getBoolean("bottomBarHidden", bottomBarHidden);
            selectedMarkerType = savedInstanceState.getInt("selectedMarkerType", selectedMarkerType);

            infowindowFirstView = savedInstanceState.getBoolean("infowindowFirstView", infowindowFirstView);

            measuring = savedInstanceState.getBoolean("measuring", measuring);
            selectedObject = savedInstanceState.getParcelable("measuringParentDBRSurvey");
            currentSurvey = savedInstanceState.getParcelable("measuringParentDBREntity");
            activePoint = savedInstanceState.getParcelable("measuringParentDBRShape");
            measuringPositionIntoParent = savedInstanceState.getInt("measuringPositionIntoParent", measuringPositionIntoParent);
            selectingPoint = savedInstanceState.getInt("selectingPoint", selectingPoint);
            followingBeforeMeasuring = savedInstanceState.getBoolean("followingBeforeMeasuring", followingBeforeMeasuring);
            averaging = savedInstanceState.getBoolean("averaging", averaging);
            autoAveraging = savedInstanceState.getBoolean("autoAveraging", autoAveraging);
            finishedAveraging = savedInstanceState.getBoolean("finishedAveraging", finishedAveraging);

            displaySatellites = savedInstanceState.getBoolean("display_satellites", displaySatellites);
            displaySettings = savedInstanceState.getBoolean("display_settings", displaySettings);
            displaySettingsBeforeAveraging = savedInstanceState.getBoolean("display_settingsBeforeAveraging", displaySettingsBeforeAveraging);
            displayCurPosition = savedInstanceState.getBoolean("display_curposition", displayCurPosition);
            displayAccPosition = savedInstanceState.getBoolean("display_accposition", displayAccPosition);
            displayCondensed = savedInstanceState.getBoolean("display_condensed", displayCondensed);

            toolbarVisible = savedInstanceState.getBoolean("toolbarVisible", toolbarVisible);

            crossViewMove = savedInstanceState.getBoolean("crossViewMove", crossViewMove);
            crossViewNew = savedInstanceState.getBoolean("crossViewNew", crossViewNew);
            crossViewInitialPosition = savedInstanceState.getParcelable("crossViewInitialPosition");
            crossViewPoint = savedInstanceState.getParcelable("crossViewPoint");

            previousTarget = savedInstanceState.getParcelable("previousTarget");
            previousZoom = savedInstanceState.getFloat("previousZoom", previousZoom);
            mapPadding = savedInstanceState.getInt("mapPadding", mapPadding);

            dataHaveChanged = savedInstanceState.getBoolean("dataHaveChanged", dataHaveChanged);
            positionReceived = savedInstanceState.getBoolean("positionReceived", positionReceived);

            decimal = savedInstanceState.getBoolean("decimal", decimal);
            srid = savedInstanceState.getInt("cgs", srid);
            // declination is a boxed Float, so its current value is unboxed to serve as the
            // default and the float read is boxed back; the initial default is NaN.
            declination = savedInstanceState.getFloat("declination", declination.floatValue());

            gnssTypeInfoExist = savedInstanceState.getBoolean("gnssTypeInfoExist", gnssTypeInfoExist);
            // getIntArray returns null for a missing key, hence the replacement default after each
            // array read.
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
            currentTab = savedInstanceState.getInt("satsGpsAlmanac", currentTab);
            currentMode = savedInstanceState.getInt("satsGpsEphimerides", currentMode);
            satsSignal = savedInstanceState.getFloatArray("satsSignal");
            if (satsSignal == null) {
                satsSignal = new float[]{0, 0, 0, 0, 0, 0};
            }
            gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");
            if (gnssTypeExists == null) {
                gnssTypeExists = new boolean[]{true, false, false, false, false, false};
            }
            // These fields are read from keys whose names differ from the field names; whatever
            // writes the bundle must use the same key for each field, or the field keeps its
            // default.
            accuracyMeters = savedInstanceState.getDouble("ucCurrLat", accuracyMeters);
            altitudeMeters = savedInstanceState.getDouble("ucCurrLon", altitudeMeters);
            bearingDegrees = savedInstanceState.getDouble("ucCalcLat", bearingDegrees);
            calcLon = savedInstanceState.getDouble("ucCalcLon", calcLon);
            accuracyLat = savedInstanceState.getDouble("ucAccuLat", accuracyLat);
            accuracyLon = savedInstanceState.getDouble("ucAccuLon", accuracyLon);
            boundsLeft = savedInstanceState.getDouble("lat", boundsLeft);
            boundsTop = savedInstanceState.getDouble("lon", boundsTop);
            alt = savedInstanceState.getDouble("alt", alt);
            boundsBottom = savedInstanceState.getDouble("height", boundsBottom);
            accuracy2 = savedInstanceState.getDouble("accuracy", accuracy2);
            pdop = savedInstanceState.getDouble("pdop", pdop);
            hdop = savedInstanceState.getDouble("hdop", hdop);
            vdop = savedInstanceState.getDouble("vdop", vdop);
            hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
            firstFix = savedInstanceState.getBoolean("firstFix", firstFix);
            // Replaced when absent so that later code can rely on a non-null location.
            location = savedInstanceState.getParcelable("location");
            if (location == null) {
                location = new Location(LocationManager.GPS_PROVIDER);
            }
            // Raw list read by getParcelableArrayList; null when the key is missing.
            reversibleActions = savedInstanceState.getParcelableArrayList("reversibleActions");
            if (reversibleActions == null) {
                reversibleActions = new ArrayList();
            }
            importType = savedInstanceState.getInt("importType", importType);
            importDBRSurvey = savedInstanceState.getParcelable("importDBRSurvey");
            importDBEntity = savedInstanceState.getParcelable("importDBEntity");
            cancelling = savedInstanceState.getBoolean("cancelling", cancelling);

            // Nested bundle from the mapSIS key, kept as is and possibly null.
            savedState = savedInstanceState.getBundle("mapSIS");

            // If the saved state had no load pending, the mode defaults are reset and a load is
            // requested anyway, so a restored screen always reloads its data.
            if (!pendingRequestForData) {
                resetModeDefaults();

                pendingRequestForData = true;
            }
        }

        // Skipped when no location monitor exists, leaving the map controls as they were.
        if (MyApplication.locationMonitor != null) {
            setShowMapControls(MyApplication.locationMonitor.isEnabled());
        }

        entityFilter = new ActivityLauncher(this);

        resetMapHelper();
        requestMapRefresh();
        requestLabelRefresh();
        loadColors();
        setupMenuItems();

        // The cast assumes the host activity is a MainActivity; the service is started only when
        // the activity and its service both exist.
        if (getActivity() != null && ((MainActivity) getActivity()).getService() != null) {
            ((MainActivity) getActivity()).getService().start();
        }
    }

    /**
     * mapLoaded is cleared before inflation. A failure in inflating or attaching is logged and the
     * setup calls still run, so rootView may be null when returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapLoaded = false;
        try {
            rootView = inflater.inflate(R.layout.survey_map, container, false);

            // The loading indicator reflects pendingRequestForData, which onCreate has just set to
            // true.
            updateLoadingIndicator(pendingRequestForData, 1);

            mapController.attach(this);
        } catch (Exception ex) {
            Log.e("MobileTopographerGIS", classPrefix + ".onCreateView(): " + ex.getMessage());
        }

        setupLayoutTransitions();
        setupPositionViews();
        updateCrossView();
        setupToolbar();
        setupBottomSheet();
        setupMapOverlays();
        setupSwitchListeners();

        // Restored toggles are applied to the controls after the views exist:
        // currentPositionEnabled goes to setGpsTracking, followEnabled to setGnssEnabled,
        // rotateEnabled to setLocationListening and tiltEnabled to setCompassEnabled.
        setGpsTracking(currentPositionEnabled);
        setGnssEnabled(followEnabled);
        setLocationListening(rotateEnabled);
        setCompassEnabled(tiltEnabled);

        return rootView;
    }

    /**
     * Linear scan of layers, casting each element to MeasureLabel. It returns the first wrapper
     * whose overlay equals the argument, or null when none does or the list is empty.
     */
    public final MeasureLabel findOverlayWrapper(Route2 overlay) {
        if (layers != null) {
            for (Object layer : layers) {
                MeasureLabel mw = (MeasureLabel) layer;
                // equals is called on each wrapper's overlay, so every wrapper in layers must have
                // a non-null overlay.
                if (mw.getOverlay().equals(overlay)) {
                    return mw;
                }
            }
        }
        return null;
    }

    /**
     * Ends a point-picking step. If an indirect-point dialog is held, it is shown again and given
     * the return code, then the selection counter is zeroed and layers are re-enabled. Each
     * temporary overlay list is then emptied.
     */
    public void clearPendingWork(int returnCode) {
        setToolbarVisible(true);

        // The dialog is shown before setDisplayResult is called on the same instance.
        DialogFragment dialog = indirectPointDialog;
        if (dialog != null) {
            dialog.show(getParentFragmentManager(), "IndirectPointFragment");

            indirectPointDialog.setDisplayResult(returnCode);
        }

        // Zeroed so that no point selection is still in progress once this returns.
        selectingPoint = 0;

        setLayersEnabled(true);

        // remove the temporary overlays
        for (Object offset : circleOverlays) {
            ((PendingTask) offset).cancel();
        }

        // Each list is cleared only after every element has been cancelled or removed, so nothing
        // is acted on twice and the next picking step starts empty.
        circleOverlays.clear();

        for (Object circle : activeOverlays) {
            ((Route2) circle).removeFromMap();
        }

        activeOverlays.clear();

        for (Object line : lineOverlays) {
            ((LineOverlay) line).remove();
        }

        lineOverlays.clear();

        // Only a marker of type 7 is deselected here; any other selected marker keeps its state.
        if (selectedMarker != null && selectedMarkerType == 7) {
            selectedMarker.deselect();
        }

        resetOverlays();
    }

    /**
     * Handles back navigation from a dialog. The indirect-point requests return to the indirect
     * type chooser, and the parallel-line requests return to the parallel-line type chooser, both
     * for surveyData's survey info. requestId must not be null, and surveyData must be set for the
     * handled names.
     */
    @Override
    public void onBack(SurveyUnit newObject, Feature objectType,
                       SurveyUnit parentObject,
                       Entity parentEntity, Shape parentShape,
                       int returnCode, String requestId) {
        // request ids have the form <classPrefix>.<request name>
        String[] requestValues = requestId.split("\\.");
        // split takes a regular expression, hence the escaped dot. For example,
        // SurveyMapFragment.addParallelLine3P gives two parts, classPrefix and addParallelLine3P,
        // while an id without a dot gives a single part and is ignored.
        if (requestValues.length >= 2) {
            // Ids from other prefixes and unknown request names fall through without any action.
            if (requestValues[0].equals(classPrefix)) {
                switch (requestValues[1]) {
                    // Four request names share one branch, so adding a new indirect-point variant
                    // only needs another case label.
                    case "addIndirectPoint1PRequest":
                    case "addIndirectPoint2PDRequest":
                    case "addIndirectPoint2PARequest":
                    case "addIndirectPoint3PRequest":
                        showIndirectTypeDialog(surveyData.getSurveyInfo());
                        break;
                    case "addParallelLine2P":
                    case "addParallelLine3P":
                        chooseParallelLineType(surveyData.getSurveyInfo());
                        break;
                }
            }
        }
    }

    /**
     * Result 0 asks the GIS engine to create a link for the confirmed object, and any other result
     * shows an error toast. The full requestId, not just its name part, is passed on to the
     * engine.
     */
    @Override
    public void onConfirm(int result, Feature objectType, Feature parent,
                          String requestId) {
        // Same id parsing as onBack: classPrefix, a dot, then the request name.
        String[] requestValues = requestId.split("\\.");
        if (requestValues.length >= 2) {
            if (requestValues[0].equals(classPrefix)) {
                switch (requestValues[1]) {
                    case "RemoveObjectPoint":
                        // When result is 0, objectType is cast to Shape and parent to Point2, so
                        // the caller must pass those types for this request. When gisEngine is
                        // null, nothing happens and no toast is shown.
                        if (result == 0) {
                            if (MyApplication.gisEngine != null) {
                                MyApplication.gisEngine.createPointLink(requestId, (Shape) objectType, (Point2) parent);
                            }
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.point_icon2,
                                    getString(R.string.errorremovingpoint), Toast.LENGTH_LONG);
                        }
                        break;
                    // Polygon and polyline confirmations share one branch. Here objectType must be
                    // an Entity and parent a Shape, and a non-zero result shows the shape error
                    // toast.
                    case "RemoveObjectPolygon":
                    case "RemoveObjectPolyline":
                        if (result == 0) {
                            if (MyApplication.gisEngine != null) {
                                MyApplication.gisEngine.createShapeLink(requestId, (Entity) objectType, (Shape) parent);
                            }
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.shape_icon,
                                    getString(R.string.errorremovingshape), Toast.LENGTH_LONG);
                        }
                        break;
                }
            }
        }
    }

}
