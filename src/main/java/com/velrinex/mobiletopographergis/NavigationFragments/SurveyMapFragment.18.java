/*
 * Hosts a survey map, routes results from many dialog fragments back into it, and saves its whole
 * UI, measuring and GNSS state across recreation. Requests go out to dialogs with tags of the form
 * LOG_TAG + "." + action. Results come back through the listener methods here, which check the tag
 * or result code and then show a short icon message or reopen a parent chooser. The selection
 * methods search one of the overlay lists for the touched map object, add a marker at the stored
 * drag offset, record a selection type code, show the info window and call centerMapOn. Methods
 * that use googleMap do nothing while it is null.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.CustomViews.CrossView;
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
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Iterator;
import unnamed.AreaOverlay;
import unnamed.CameraFactory;
import unnamed.MarkerOverlay;
import unnamed.DialogAction;
import unnamed.SurveyUnit;
import unnamed.AppSettings;
import unnamed.MapUtils;
import unnamed.SurveyDatabase;
import unnamed.BitmapUtils;
import unnamed.Projection;
import unnamed.FullPoint;
import unnamed.BitmapLoader;
import unnamed.MapsSetup;
import unnamed.Entity;
import unnamed.DrawableResource;
import unnamed.Environment2;
import unnamed.TileSource;
import unnamed.ContoursePolyline;
import unnamed.Point2;
import unnamed.SheetController;
import unnamed.ReferenceObject;
import unnamed.ProjectionHelper;
import unnamed.SurveyEntity;
import unnamed.Shape;
import unnamed.ResponseSink;
import unnamed.Polyline;
import unnamed.Route2;

/**
 * A fragment that shows a survey on a map.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink,
        BitmapLoader.DialogListener,
        AddSubsurveyFragment.SubsurveyAddListener,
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
     * Prefix of the request tags sent to the dialog fragments
     */
    public static final String LOG_TAG = "SurveyMapFragment";

    /**
     * Callbacks to the host of this fragment
     */
    public interface MapActionListener {

        /**
         * Called from onViewCreated once the map view has been added to its container, but only
         * when a listener has been set.
         */
        void onCancel();

        void onCancelled();
    }

    /**
     * Persisted as "networkConnected"; showNetworkStatus takes its value as a parameter rather
     * than reading this field.
     */
    public boolean networkConnected = true;
    /**
     * Saved under the key "vdop", next to pdop and hdop.
     */
    public double vdop;

    /**
     * Optional host callback; the only shown call site checks it for null before calling onCancel.
     */
    public MapActionListener listener = null;
    /**
     * Persisted under the key "height", not under its own name.
     */
    public double boundsBottom;
    /**
     * Persisted under the key "accuracy".
     */
    public double accuracy2;
    public double pdop;
    public double hdop;

    /**
     * Stored under "satsGpsAlmanac", and currentMode under "satsGpsEphimerides". Restoring code
     * must read these keys, not the field names.
     */
    public int currentTab;
    public int currentMode;
    /**
     * Saved under "ucCurrLat". The next fields are mapped the same way: altitudeMeters to
     * "ucCurrLon", bearingDegrees to "ucCalcLat", calcLon to "ucCalcLon", accuracyLat to
     * "ucAccuLat" and accuracyLon to "ucAccuLon".
     */
    public double accuracyMeters;
    public double altitudeMeters;
    public double bearingDegrees;
    public double calcLon;
    public double accuracyLat;
    public double alt;
    public double accuracyLon;
    /**
     * Saved under the key "lat", and boundsTop under "lon".
     */
    public double boundsLeft;
    public double boundsTop;

    /**
     * The view that holds the map
     */
    public SheetController mapController;

    /**
     * Its coordinateSystem is used both to convert the camera target in addPointAtCurrentPosition
     * and to compute area values in placeAreaPoint.
     */
    public AppSettings mapSettings;

    /**
     * Supplies the root survey that onBack passes to every reopened chooser, and is handed to the
     * point editor.
     */
    public SurveyDatabase surveyDatabase;

    public CrossView crossView;

    /**
     * Identifier of the displayed survey
     */
    public long selectedEntityId = -1L;
    /**
     * Like selectedEntityId, these ids start at -1 and are persisted as "areaId" and "routeId".
     */
    public long areaId = -1L;
    public long routeId = -1L;
    /**
     * Persisted under "mode". It is separate from currentMode, which has its own key.
     */
    public int mode = 0;
    /**
     * Does the map have any pending requests for data?
     */
    public boolean hasSelection = false;
    public boolean firstShow = true;
    public boolean mapLoaded = true;
    /**
     * The display toggles are saved under snake_case keys such as "display_points". Changing a key
     * breaks restoring earlier saved state.
     */
    public boolean displayPoints = true;
    public boolean displayLines = true;
    public boolean displayHatch = true;
    public boolean displayDistances = false;
    public boolean displayLabels = false;
    public boolean displayContours = false;
    public boolean displayRefpoints = false;
    public boolean displayImageOverlay = false;
    public boolean displayWmsOverlay = false;
    /**
     * Passed to MapUtils when the camera target is turned into survey coordinates for a new point.
     */
    public boolean usingMapCalibration = false;
    public int usingPositionCalibration = -1;
    public boolean currentPositionEnabled = false;
    /**
     * Locate me button state before map measuring started
     */
    public boolean currentPositionEnabledBeforeMeasuring = false;
    public boolean followEnabled = false;
    public boolean rotateEnabled = false;
    public boolean tiltEnabled = false;
    public boolean bottomBarHidden = false;

    /**
     * The type of the marker whose information window is shown
     */
    public int selectedMarkerType = -1;

    /**
     * Persisted as "infowindowFirstView" together with selectedMarkerType.
     */
    public boolean infowindowFirstView = true;

    /**
     * Handed to setSurveyMode2 in onViewCreated, so the restored value decides the initial
     * measuring layout.
     */
    public boolean measuring = false;

    /**
     * The point selection state; 4 while indirect points are picked, 5 while one of their solutions is picked
     */
    public int selectingPoint = 0;

    /**
     * Null until a map is available; the map-dependent methods here return without effect while it
     * is null.
     */
    public BitmapLoader googleMap;

    // Parents of a point measured in real time
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    /**
     * Together with selectedObject and currentSurvey, this is the parent chain handed to
     * EditPointFragment. The three are saved under the "measuringParentDBR" keys and may be null,
     * which putParcelable accepts.
     */
    public Shape activePoint = null;
    /**
     * Point index to measure into for a parent point
     */
    public int measuringPositionIntoParent = -1;
    /**
     * Follow state before real-time measure gets started
     */
    public boolean followingBeforeMeasuring = false;
    /**
     * Handed to setSurveyMode in onViewCreated, right after the measuring mode is applied.
     */
    public boolean averaging = false;
    public boolean autoAveraging = true;
    public boolean finishedAveraging = false;
    public boolean displaySatellites = true;
    public boolean displaySettings = true;
    public boolean displaySettingsBeforeAveraging = true;
    public boolean displayCurPosition = true;
    public boolean displayAccPosition = true;
    public boolean displayCondensed = false;
    public boolean toolbarVisible = true;
    public boolean crossViewMove = false;
    public boolean crossViewNew = false;
    /**
     * Persisted as "mapPadding" so the padding survives recreation.
     */
    public int mapPadding = 0;

    public boolean dataHaveChanged = false;

    public boolean positionReceived = false;

    public boolean decimal = true;
    /**
     * 4326 is the EPSG code of WGS 84 geographic coordinates. It is saved under the key "cgs".
     */
    public int srid = 4326;
    /**
     * Boxed Float starting at NaN. onSaveInstanceState unboxes it for putFloat, so assigning null
     * makes saving throw NullPointerException.
     */
    public Float declination = Float.NaN;
    public boolean gnssTypeInfoExist = false;
    /**
     * The six GNSS arrays are parallel, one slot per GNSS type. Index positions must line up
     * across gnssFixTypes, satsInUse, satsInView, satsSignal and gnssTypeExists. Only slot 0
     * starts marked as existing.
     */
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    public int[] satsInUse = {0, 0, 0, 0, 0, 0};
    public int[] satsInView = {0, 0, 0, 0, 0, 0};
    public float[] satsSignal = {0, 0, 0, 0, 0, 0};
    public boolean[] gnssTypeExists = {true, false, false, false, false, false};
    public boolean hasFix = false;
    public boolean firstFix = false;
    /**
     * The current fix
     */
    public Location location = new Location("gps");
    /**
     * Raw list written with putParcelableArrayList, so every element added must be Parcelable or
     * saving fails.
     */
    public ArrayList reversibleActions = new ArrayList();
    /**
     * Replaced with a new Bundle on every save and filled by mapController, so no map state from
     * an earlier save is kept.
     */
    public Bundle savedState = null;
    public int importType = 0;
    public SurveyUnit importDBRSurvey;
    public SurveyEntity importDBEntity;
    public boolean cancelling = false;
    public int mapBackground = 4;
    /**
     * Supplies the info window height. centerMapOn returns immediately while this is null.
     */
    public MarkerInfoWindowAdapter mapReadyListener;

    /**
     * Raw lists read with casts. markerOverlays holds MarkerOverlay, areaEntries holds
     * AreaOverlay, routeList holds ContoursePolyline and lineOverlays holds Polyline. Adding any
     * other type leads to ClassCastException in the selection methods.
     */
    public final ArrayList markerOverlays = new ArrayList();
    public final ArrayList areaEntries = new ArrayList();
    public final ArrayList routeList = new ArrayList();
    public final ArrayList lineOverlays = new ArrayList();

    /**
     * The marker in the map, whose information window is shown
     */
    public Route2 selectedMarker = null;

    /**
     * The map object behind the current selection, set by selectMarker and placeSelectedObject.
     */
    public Polyline selectedObject2 = null;
    public float previousZoom;
    public LatLng previousTarget;
    /**
     * Screen pixel of the last drag. It is truncated to int and turned into a LatLng wherever a
     * selection marker is placed.
     */
    public float dragOffsetX;
    public float dragOffsetY;
    /**
     * Start inverted, with each minimum at +infinity and each maximum at -infinity, so an empty
     * extent has min greater than max. They are saved as "minPhi", "maxPhi", "minLambda" and
     * "maxLambda".
     */
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double minLatitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    public double maxLatitude = Double.NEGATIVE_INFINITY;

    /**
     * Set by placeAreaPoint to the area object that was matched.
     */
    public ProjectionHelper projectionHelper = null;

    /**
     * One instance is reused by every addPointAtCurrentPosition call, which overwrites its
     * coordinates before reading them back.
     */
    public final FullPoint coordinateFormatter2 = new FullPoint();
    /**
     * Checked for null in centerMapOn before the container and toolbar heights are measured.
     */
    public View rootView;
    public LatLng crossViewInitialPosition = null;
    public Point2 crossViewPoint = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass writes its own entries first. The keys below must not collide with them.
        super.onSaveInstanceState(outState);

        // Several keys differ from their field names (selectedEntityId goes to "surveyId"). The
        // keys, not the fields, are the contract with restoring code.
        outState.putLong("surveyId", selectedEntityId);
        outState.putLong("areaId", areaId);
        outState.putLong("routeId", routeId);
        outState.putInt("mode", mode);

        // hasSelection is stored under "pendingRequestForData", which matches the meaning in its
        // field comment.
        outState.putBoolean("pendingRequestForData", hasSelection);
        outState.putDouble("minPhi", minLatitude);
        outState.putDouble("maxPhi", maxLatitude);
        outState.putDouble("minLambda", minLongitude);
        outState.putDouble("maxLambda", maxLongitude);
        outState.putBoolean("firstShow", firstShow);
        outState.putBoolean("mapLoaded", mapLoaded);
        outState.putInt("mapBackground", mapBackground);
        outState.putBoolean("networkConnected", networkConnected);

        outState.putBoolean("display_points", displayPoints);
        outState.putBoolean("display_lines", displayLines);
        outState.putBoolean("display_hatch", displayHatch);
        outState.putBoolean("display_distances", displayDistances);
        outState.putBoolean("display_labels", displayLabels);
        outState.putBoolean("display_contours", displayContours);
        outState.putBoolean("display_refpoints", displayRefpoints);
        outState.putBoolean("display_image_overlay", displayImageOverlay);
        outState.putBoolean("display_wms_overlay", displayWmsOverlay);
        outState.putBoolean("usingMapCalibration", usingMapCalibration);
        outState.putInt("usingPositionCalibration", usingPositionCalibration);
        outState.putBoolean("currentPositionEnabled", currentPositionEnabled);
        outState.putBoolean("currentPositionEnabledBeforeMeasuring", currentPositionEnabledBeforeMeasuring);
        outState.putBoolean("followEnabled", followEnabled);

        outState.putBoolean("rotateEnabled", rotateEnabled);
        outState.putBoolean("tiltEnabled", tiltEnabled);
        outState.putBoolean("bottomBarHidden", bottomBarHidden);
        outState.putInt("selectedMarkerType", selectedMarkerType);
        outState.putBoolean("infowindowFirstView", infowindowFirstView);
        outState.putBoolean("measuring", measuring);
        // These Parcelables may be null when nothing is being measured.
        outState.putParcelable("measuringParentDBRSurvey", selectedObject);
        outState.putParcelable("measuringParentDBREntity", currentSurvey);
        outState.putParcelable("measuringParentDBRShape", activePoint);
        outState.putInt("measuringPositionIntoParent", measuringPositionIntoParent);
        outState.putInt("selectingPoint", selectingPoint);

        outState.putBoolean("followingBeforeMeasuring", followingBeforeMeasuring);
        outState.putBoolean("averaging", averaging);
        outState.putBoolean("autoAveraging", autoAveraging);
        outState.putBoolean("finishedAveraging", finishedAveraging);
        outState.putBoolean("display_satellites", displaySatellites);
        outState.putBoolean("display_settings", displaySettings);
        outState.putBoolean("display_settingsBeforeAveraging", displaySettingsBeforeAveraging);
        outState.putBoolean("display_curposition", displayCurPosition);
        outState.putBoolean("display_accposition", displayAccPosition);
        outState.putBoolean("display_condensed", displayCondensed);
        outState.putBoolean("toolbarVisible", toolbarVisible);
        outState.putBoolean("crossViewMove", crossViewMove);
        outState.putBoolean("crossViewNew", crossViewNew);
        outState.putParcelable("crossViewInitialPosition", crossViewInitialPosition);
        outState.putParcelable("crossViewPoint", crossViewPoint);
        outState.putParcelable("previousTarget", previousTarget);
        outState.putFloat("previousZoom", previousZoom);

        outState.putInt("mapPadding", mapPadding);

        outState.putBoolean("dataHaveChanged", dataHaveChanged);

        outState.putBoolean("positionReceived", positionReceived);

        outState.putBoolean("decimal", decimal);
        // srid is stored under "cgs".
        outState.putInt("cgs", srid);

        // Auto-unboxing happens here, so declination must not be null.
        outState.putFloat("declination", declination);

        outState.putBoolean("gnssTypeInfoExist", gnssTypeInfoExist);
        outState.putIntArray("gnssFixTypes", gnssFixTypes);
        outState.putIntArray("satsInUse", satsInUse);
        outState.putIntArray("satsInView", satsInView);
        // The tab and mode fields reuse the satellite almanac and ephemerides keys.
        outState.putInt("satsGpsAlmanac", currentTab);
        outState.putInt("satsGpsEphimerides", currentMode);
        outState.putFloatArray("satsSignal", satsSignal);
        outState.putBooleanArray("gnssTypeExists", gnssTypeExists);

        // The unit-conversion keys are filled from differently named fields, as listed at their
        // declarations.
        outState.putDouble("ucCurrLat", accuracyMeters);
        outState.putDouble("ucCurrLon", altitudeMeters);
        outState.putDouble("ucCalcLat", bearingDegrees);
        outState.putDouble("ucCalcLon", calcLon);
        outState.putDouble("ucAccuLat", accuracyLat);
        outState.putDouble("ucAccuLon", accuracyLon);

        outState.putDouble("lat", boundsLeft);
        outState.putDouble("lon", boundsTop);
        outState.putDouble("alt", alt);
        outState.putDouble("height", boundsBottom);
        outState.putDouble("accuracy", accuracy2);

        outState.putDouble("pdop", pdop);
        outState.putDouble("hdop", hdop);
        outState.putDouble("vdop", vdop);

        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("firstFix", firstFix);
        outState.putParcelable("location", location);
        // Unchecked call on a raw list. Elements that are not Parcelable fail at write time.
        outState.putParcelableArrayList("reversibleActions", reversibleActions);

        outState.putInt("importType", importType);
        outState.putParcelable("importDBRSurvey", importDBRSurvey);
        outState.putParcelable("importDBEntity", importDBEntity);
        outState.putBoolean("cancelling", cancelling);
        // mapController must exist by now. The map view writes its own state into a nested Bundle
        // kept under "mapSIS".
        savedState = new Bundle();
        mapController.saveState(savedState);
        outState.putBundle("mapSIS", savedState);
    }

    /**
     * Choose a parent for a new Shape to be added
     *
     * @param dbrSurvey The parent dbrSurvey
     */
    public final void chooseParentForNewShape(SurveyUnit dbrSurvey) {

        // The LOG_TAG prefix lets onBack accept the tag. "addNewShapeRequest" matches none of its
        // cases, so a back from this chooser falls to its default branch.
        String tag = LOG_TAG + ".addNewShapeRequest";
        ChooseParentDialogFragment newFragment = null;

        // Differs from chooseParentForNewSubsurvey only in the second argument (2 instead of 0)
        // and in the tags.
        newFragment = ChooseParentDialogFragment.newInstance(dbrSurvey, 2, 0, false, tag);

        // Show DialogFragment
        newFragment.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Show a short message indicating an internet connection (or the lack of)
     *
     * @param networkConnected a value indicating whether the network connectivity exists
     */
    public final void showNetworkStatus(boolean networkConnected) {
        // Both branches pass the same trailing argument 1 and differ only in icon and message.
        if (networkConnected) {
            MapUtils.showIconMessage(N0(),
                    com.velrinex.mobiletopographergis.R.drawable.internet_white,
                    com.velrinex.mobiletopographergis.R.string.datanetworkavailable,
                    1);
        } else {
            MapUtils.showIconMessage(N0(),
                    com.velrinex.mobiletopographergis.R.drawable.warning_white,
                    com.velrinex.mobiletopographergis.R.string.datanetworknotavailable,
                    1);
        }
    }

    @Override
    public void onPointsCreated(int resultCode, SurveyUnit result,
                                Entity result2, Shape selectedObject, ArrayList selectedObjects, int mode, String tag) {
        // Only resultCode 0 counts as success. Every other code, errors included, shows the
        // cancelled message. The returned survey objects and tag are ignored.
        if (resultCode == 0) {
            MapUtils.showIconText(N0(), com.velrinex.mobiletopographergis.R.drawable.ic_divide,
                    q1(com.velrinex.mobiletopographergis.R.string.dividelineadded),
                    1);
        } else {
            MapUtils.showIconText(N0(), com.velrinex.mobiletopographergis.R.drawable.ic_divide,
                    q1(com.velrinex.mobiletopographergis.R.string.dividelinecancelled),
                    1);
        }
    }

    @Override
    public void onDialogResult(int resultCode, SurveyUnit result, String tag) {
        // Same 0-versus-anything-else split as onPointsCreated, using survey messages.
        if (resultCode == 0) {
            MapUtils.showIconText(N0(), com.velrinex.mobiletopographergis.R.drawable.survey_dark,
                    q1(com.velrinex.mobiletopographergis.R.string.surveyupdated),
                    1);
        } else {
            MapUtils.showIconText(N0(), com.velrinex.mobiletopographergis.R.drawable.survey_dark,
                    q1(com.velrinex.mobiletopographergis.R.string.surveyupdatecancelled),
                    1);
        }
    }

    /**
     * Choose a parent for a new {@link SurveyUnit} to be added
     *
     * @param dbrSurvey The parent dbrSurvey
     */
    public final void chooseParentForNewSubsurvey(SurveyUnit dbrSurvey) {
        // Literal equal to LOG_TAG + ".addNewSubsurveyRequest"; the dialog's fragment tag also
        // carries the "SurveyMapFragment." prefix.
        String tag = "SurveyMapFragment.addNewSubsurveyRequest";
        ChooseParentDialogFragment newFragment = null;

        newFragment = ChooseParentDialogFragment.newInstance(dbrSurvey, 0, 0, false, tag);

        // Show DialogFragment
        newFragment.O3(M0(), "SurveyMapFragment.ChooseParentDialogFragment");
    }

    /**
     * Opens the point editor for a new point at the map's centre
     *
     * @param entityTag The request tag handed to the point editor
     */
    public final void addPointAtCurrentPosition(String entityTag) {
        // Returns silently without a map. Otherwise the camera target is converted into survey
        // latitude and longitude, with height 0.0 and elevation NaN.
        if (googleMap != null) {
            coordinateFormatter2.setCoordinates(mapSettings.coordinateSystem, "",
                    MapUtils.toSurveyLatitude(googleMap.getCameraPosition().target.latitude,
                            mapSettings, usingMapCalibration),
                    MapUtils.toSurveyLongitude(googleMap.getCameraPosition().target.longitude,
                            mapSettings, usingMapCalibration),
                    0.0, Double.NaN);

            // Id -1 with the current time builds an unsaved point. The parent chain and
            // measuringPositionIntoParent tell the editor where the point goes.
            EditPointFragment.newInstance(surveyDatabase, selectedObject,
                    currentSurvey,
                    activePoint,
                    new Point2(-1L,
                            "",
                            coordinateFormatter2.getLatitude(),
                            coordinateFormatter2.getLongitude(),
                            coordinateFormatter2.getHeight(),
                            coordinateFormatter2.getElevation(),
                            -1.0,
                            -1.0,
                            -1.0,
                            -1.0,
                            System.currentTimeMillis(),
                            0,
                            0,
                            "",
                            ""),
                    measuringPositionIntoParent,
                    true,
                    q1(com.velrinex.mobiletopographergis.R.string.edit_point),
                    entityTag).O3(M0(), "EditPointFragment");
        }
    }

    /**
     * Shows a marker for the given line overlay at the drag position and centres the map on it.
     *
     * @param markerName The line overlay to search for
     */
    public final void selectMarker(Polyline markerName) {
        if (googleMap != null) {
            int i = 0;
            i = 0;
            // Linear search using equals; the first match wins and its list index i is passed to
            // addParallelLineMarker.
            while (i < lineOverlays.size()) {
                if (((Polyline) lineOverlays.get(i)).equals(markerName)) {
                    // The drag position is truncated to whole pixels before being projected to map
                    // coordinates.
                    selectedMarker = addParallelLineMarker(googleMap.getProjection().toLatLng(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            i);
                    // Type 7 marks a line selection. The other selection methods use 3 for areas,
                    // 4 for points and 5 for contours.
                    selectedMarkerType = 7;
                    selectedObject2 = markerName;
                    // The window is shown before centring, since centerMapOn shifts the camera by
                    // the info window's height.
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    break;
                } else {
                    ++i;
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards low-memory notices to the map view after the fragment's own handling.
        mapController.onLowMemory();
    }

    @Override
    public void onLinesChanged(int resultCode, ArrayList lines, ArrayList contours) {
        // Picks 5 (choose a solution) only when resultCode is 1 or 7 and lines is non-empty;
        // otherwise 4. Example: code 1 with two lines gives 5, code 1 with none gives 4, and code
        // 3 gives 4. For codes other than 1 and 7 the size check is short-circuited, so lines may
        // then be null.
        selectingPoint = (resultCode != 1 && resultCode != 7) || lines.size() == 0 ? 4 : 5;

        // The overlays are drawn before the hint, so the state is already set when the message
        // appears.
        showIndirectOverlays(resultCode, lines, contours);

        if (selectingPoint == 4) {
            MapUtils.showIconText(N0(), com.velrinex.mobiletopographergis.R.drawable.ic_indirect,
                    q1(com.velrinex.mobiletopographergis.R.string.pressbacktoexit),
                    1);
        } else {
            MapUtils.showIconText(N0(), com.velrinex.mobiletopographergis.R.drawable.ic_indirect,
                    q1(com.velrinex.mobiletopographergis.R.string.selectfromsolutions),
                    1);
        }
    }

    /**
     * Add a new tile layer to the given map
     *
     * @return the added layer, or null when there is no map
     */
    public final DrawableResource addTileLayer(BitmapLoader maps) {
        // Null map gives null rather than an exception, so callers must check the result.
        if (maps == null) {
            return null;
        }

        TileSource tileSource = MapsSetup.createTileSource();
        // The tile layer is drawn at z-index 1.0 from a freshly created tile source on each call.
        return maps.addLayer(new Environment2().setTileSource(tileSource).setZIndex(1.0F));
    }

    /**
     * Shows a marker for the given area overlay at the drag position and centres the map on it.
     *
     * @param projectionHelper The area overlay to search for (used for equality checking)
     */
    public final void placeAreaPoint(ProjectionHelper projectionHelper) {
        if (googleMap != null) {
            AreaOverlay candidate = null;

            // Iterates all area overlays. If none matches, neither the marker nor the selection
            // fields change.
            Iterator nextOverlay = areaEntries.iterator();
            while (nextOverlay.hasNext()) {
                candidate = (AreaOverlay) nextOverlay.next();

                // equals is called on the argument, so a null argument throws as soon as the list
                // is non-empty.
                if (projectionHelper.equals(candidate.getMapObject())) {
                    // Area values are computed in the settings' coordinate system from the record
                    // and its parent shape's properties.
                    double[] myCoords = BitmapUtils.getAreaValues(candidate.getRecord(),
                            candidate.getParent().getShape().getProperties(),
                            mapSettings.coordinateSystem);
                    selectedMarker = addAreaMarker(googleMap.getProjection().toLatLng(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            myCoords,
                            candidate.getSurvey(),
                            candidate.getRecord().getEntity(),
                            candidate.getParent().getShape(),
                            candidate.getIndex());
                    selectedMarkerType = 3;
                    // this. is needed because the parameter shadows the field.
                    this.projectionHelper = projectionHelper;
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    break;
                }
            }
        }
    }

    @Override
    public void onBack(DialogAction dialogAction, String tag) {
        // The dot is escaped because split takes a regex. Example:
        // "SurveyMapFragment.addMidPointRequest" gives ["SurveyMapFragment",
        // "addMidPointRequest"]. Only the second segment is matched.
        String[] data = tag.split("\\.");
        // Tags without a dot or with another prefix belong to other screens and are ignored.
        if ((data.length < 2) || !data[0].equals(LOG_TAG)) {
            return;
        }
        // Each case reopens the matching chooser from the root survey and passes on the same tag,
        // so the next result is routed back here the same way.
        switch (data[1]) {
            case "addNewPointOnMapRequest":
                requestNewPointOnMap(surveyDatabase.getRootSurvey());
                break;
            case "requestGNSSPointParent":
                chooseParentForGnssPoint(surveyDatabase.getRootSurvey());
                break;
            case "addIndirectPoint1PRequest":
                ChooseParentDialogFragment.newInstance(surveyDatabase.getRootSurvey(), 3, 2, true, tag)
                        .O3(M0(), "ChooseParentDialogFragment");
                break;
            case "addIndirectPoint2PDRequest":
                ChooseParentDialogFragment.newInstance(surveyDatabase.getRootSurvey(), 3, 1, true, tag)
                        .O3(M0(), "ChooseParentDialogFragment");
                break;
            case "addMidPointRequest":
            // These three requests share one chooser configuration, differing from the indirect
            // cases only in the final false.
            case "extendLineRequest":
            case "addDivideLineRequest":
                ChooseParentDialogFragment.newInstance(surveyDatabase.getRootSurvey(), 3, 1, false, tag)
                        .O3(M0(), "ChooseParentDialogFragment");
                break;
            case "addIndirectPoint2PARequest":
            case "addIndirectPoint3PRequest":
                ChooseParentDialogFragment.newInstance(surveyDatabase.getRootSurvey(), 3, 1, true, tag)
                        .O3(M0(), "ChooseParentDialogFragment");
                break;
            case "addParallelLine2P":
            case "addParallelLine3P":
                ChooseParentDialogFragment.newInstance(surveyDatabase.getRootSurvey(), 3, 1, true, tag)
                        .O3(M0(), "ChooseParentDialogFragment");
                break;
            case "perpendicularRequest":
                ChooseParentDialogFragment.newInstance(surveyDatabase.getRootSurvey(), 3, 2, false, tag)
                        .O3(M0(), "ChooseParentDialogFragment");
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((FrameLayout) u1().findViewById(com.velrinex.mobiletopographergis.R.id.FL_container)).addView(mapController);
        if (listener != null) {
            listener.onCancel();
        }

        // The restored measuring and averaging flags are applied before the toolbar, buttons,
        // menus and panels are set up. The pre-draw callback is added last.
        setSurveyMode2(measuring);
        setSurveyMode(averaging);
        setupSurveyToolbar();
        installMeasuringTouchListener();
        bindMapButtons();
        setupMapTypeMenu();
        bindContentsListeners();
        setupDisplayToggles();
        setupZoomControls();
        updateMeasuringPanels();
        updateCalibrationControls();
        updateMenuState();
        addPreDrawCallback();
    }

    /**
     * Animate centering the map to the given marker, keeping its information window
     * clear of the map toolbar
     *
     * @param region the marker to center on
     */
    public final void centerMapOn(Route2 region) {
        // Nothing to do until the map, root view and info window adapter all exist.
        if (googleMap == null || rootView == null || mapReadyListener == null) {
            return;
        }
        Projection projection = googleMap.getProjection();
        // Target screen height for the window. Example: a 1000 px container gives 500, a 16 px
        // margin adds 24 and a 56 px toolbar subtracts 56, so the result is 468.
        float visibleCenter = rootView.findViewById(com.velrinex.mobiletopographergis.R.id.FL_container).getHeight() / 2
                + getResources().getDimensionPixelSize(com.velrinex.mobiletopographergis.R.dimen.maptoolbarmargin) * 1.5F
                - rootView.findViewById(com.velrinex.mobiletopographergis.R.id.TB_map).getHeight();

        // How far the info window would reach past that height. A 600 px window gives 132 and a
        // 300 px window gives 0, so the camera then centres exactly on the marker.
        float offset = Math.max(0.0F, mapReadyListener.getInfoWindowHeight() - visibleCenter);
        Point point = projection.toScreenPoint(googleMap.getCameraPosition().target);
        // Moving the current centre up by offset pixels and projecting it back gives the degree
        // shift for that many pixels at this zoom.
        point.y = (int) (point.y - offset);
        LatLng centeredCoords = projection.toLatLng(point);

        float latDelta = (float) (centeredCoords.latitude - googleMap.getCameraPosition().target.latitude);
        float lonDelta = (float) (centeredCoords.longitude - googleMap.getCameraPosition().target.longitude);

        // Adding that shift to the marker's position leaves the marker offset pixels below the
        // screen centre, leaving room above it for the window.
        googleMap.animateCamera(CameraFactory.newLatLng(new LatLng(
                        region.getPosition().latitude + latDelta,
                        region.getPosition().longitude + lonDelta)),
                null);
    }

    /**
     * Prompt to select the type of a parallel line
     *
     * @param surveyReference the survey the request belongs to
     */
    public final void setupParallelLineType(SurveyUnit surveyReference) {
        // "addParallelLineRequest" is not among onBack's cases, so a back from this dialog is
        // ignored there.
        String tag = LOG_TAG + ".addParallelLineRequest";
        IndirectTypeFragment newFragment =
                IndirectTypeFragment.newInstance(1, 7, false, tag);
        // Show DialogFragment
        newFragment.O3(M0(), "IndirectTypeFragment");
    }

    /**
     * Shows a marker for the given point or contour overlay at the drag position and centres the map on it.
     *
     * @param dbrSurvey The overlay to search for (used for equality checking)
     */
    public final void placeSelectedObject(Polyline dbrSurvey) {
        if (googleMap != null) {
            float[] myCoords = null;
            MarkerOverlay candidate = null;

            // Point overlays are searched first. A match returns at once, so contours are only
            // checked when no point overlay matches.
            Iterator nextOverlay = markerOverlays.iterator();
            while (nextOverlay.hasNext()) {
                candidate = (MarkerOverlay) nextOverlay.next();

                if (dbrSurvey.equals(candidate.getMapObject())) {
                    // Point values come from the record and its parent shape's properties; no
                    // coordinate system is passed, unlike for areas.
                    myCoords = BitmapUtils.getPointValues(candidate.getRecord(),
                            candidate.getParent().getShape().getProperties());
                    selectedMarker = addShapeInfoMarker(googleMap.getProjection().toLatLng(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            myCoords,
                            candidate.getSurvey(),
                            candidate.getRecord().getEntity(),
                            candidate.getParent().getShape(),
                            candidate.getIndex());
                    // Type 4 marks a point selection.
                    selectedMarkerType = 4;
                    selectedObject2 = dbrSurvey;
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    return;
                }
            }
            // The same iterator variable is reused for the contour list, whose elements are cast
            // to ContoursePolyline.
            nextOverlay = routeList.iterator();
            while (nextOverlay.hasNext()) {
                ContoursePolyline contoureCandidate = (ContoursePolyline) nextOverlay.next();
                if (dbrSurvey.equals(contoureCandidate.getMapObject())) {
                    // Contour markers carry the contour level in place of computed values.
                    selectedMarker = addPointMarker(googleMap.getProjection().toLatLng(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            contoureCandidate.getSurvey(),
                            contoureCandidate.getRecord(),
                            contoureCandidate.getLevel(),
                            contoureCandidate.getIndex());
                    // Type 5 marks a contour selection.
                    selectedMarkerType = 5;
                    selectedObject2 = dbrSurvey;
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    break;
                }
            }
        }
    }

    @Override
    public void onRouteSaved(int resultCode, ReferenceObject result, String tag) {
        // Only the exact tag LOG_TAG + ".EditRoute" is handled.
        if (tag.equals(LOG_TAG + ".EditRoute")) {
            // Result -2 reports a cancelled update and 0 a saved one. Any other code shows
            // nothing.
            if (resultCode == -2) {
                MapUtils.showIconMessage(N0(),
                        com.velrinex.mobiletopographergis.R.drawable.route,
                        com.velrinex.mobiletopographergis.R.string.routeupdatecancelled,
                        1);
            } else if (resultCode == 0) {
                MapUtils.showIconText(N0(), com.velrinex.mobiletopographergis.R.drawable.route,
                        q1(com.velrinex.mobiletopographergis.R.string.routeupdated),
                        1);
            }
        }
    }

}
