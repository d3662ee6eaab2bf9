/*
 * Drives a survey map screen: it holds the display toggles, the selection state, the GNSS readings
 * and the lists of drawn overlays for one map, and rebuilds the drawing whenever a toggle changes.
 * Each display setter stores its flag, sets needsRedraw and calls reloadMapData. reloadMapData
 * cancels any running LoadTask, drops the selection and the temporary markers, empties every
 * overlay list and the map, then starts a new LoadTask over surveyData. onMapReady stores the map
 * first and then runs any redraw or bounds update that was held back until a map arrived. Import
 * callbacks check the result code and the shape type before opening the import parameter dialog,
 * and a long run of static helpers lets other classes read and set the fragment's fields or call
 * its methods.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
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
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.MapUtils;
import unnamed.PermissionChecker;
import unnamed.Polyline;
import unnamed.ProjectionHelper;
import unnamed.ReferenceObject;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.ShapefileGroup;
import unnamed.SlideTransition;
import unnamed.Survey;
import unnamed.SurveyUnit;
import unnamed.TextFileChecker;

/**
 * ResponseSink supplies onMapReady, which hands over the map that every drawing step below works
 * on; the other interfaces are callbacks from the dialog fragments named in them.
 */
public class SurveyMapFragment extends Fragment
        implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener,
        EditPointsFragment.PointsListener
{

    /* Constants */
    public static final String LOG_TAG = "SurveyMapFragment";
    /* Members */
    public View rootView;
    /**
     * Starts at 0 and is exposed through getMode; nothing shown here changes it.
     */
    public int mode = 0;
    public MapActionListener listener;
    /**
     * Found in rootView by prepareMapZoom, so it stays null until that method runs with a view
     * present.
     */
    public CrossView crossView2;
    /**
     * While true, onMapReady leaves a pending redraw or bounds update for later instead of running
     * it.
     */
    public boolean hasSelection = false;
    /**
     * Must be true for reloadMapData to do anything; it is cleared there when there is no survey
     * to draw.
     */
    public boolean needsRedraw = false;
    /**
     * Checked in onMapReady, which calls updateCameraBounds when it is set and nothing is
     * selected.
     */
    public boolean boundsDirty = false;
    public boolean firstShow = true;
    public boolean displayPoints = true;
    public boolean displayLines = true;
    public boolean displayHatch = true;
    public boolean displayDistances = false;
    public boolean displayLabels = false;
    public boolean displayContours = false;
    public boolean displayRefpoints = false;
    public boolean displayWmsOverlay = false;
    public boolean usingMapCalibration = false;
    public boolean currentPositionEnabled = false;
    /**
     * -1 means no marker is selected; any other value tells reloadMapData that selectedMarker is
     * set and its info window must be hidden.
     */
    public int selectedMarkerType = -1;
    public boolean infowindowFirstView = true;
    /**
     * Main map, filled in by onMapReady; every display setter and reloadMapData does nothing while
     * it is null.
     */
    public BitmapLoader googleMap;
    /**
     * Second map, filled only by the callback registered in prepareMapZoom.
     */
    public BitmapLoader areaLayer;
    public boolean measuring = false;
    public int selectingPoint = 0;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    public boolean averaging = false;
    public boolean autoAveraging = true;
    public boolean displaySatellites = true;
    public boolean displayCurPosition = true;
    public boolean displayAccPosition = true;
    public boolean displayCondensed = false;
    public double height;
    public double altitude;
    public double horizontalAccuracy;
    public double pdop;
    public double hdop;
    public double vdop;
    public boolean crossViewMove = false;
    public double alt;
    public boolean positionReceived = false;
    public int srid = 4326;
    /**
     * Six entries, all starting at 1; getGnssFixTypes hands out this same array, so changes made
     * through it show up here.
     */
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    public double accuracy2;
    /**
     * Raw list, shared with callers through getReversibleActions.
     */
    public ArrayList reversibleActions = new ArrayList<>();
    /**
     * Data passed to each new LoadTask; when it is null, reloadMapData only clears needsRedraw and
     * refreshes overlays.
     */
    public Survey surveyData;
    /**
     * Held so that the next reloadMapData can cancel it before starting another.
     */
    public LoadTask backgroundTask = null;
    /**
     * Removed from the map and nulled at the start of every reload.
     */
    public Route2 activeSample;
    public int importType = 0;
    public Route2 gnssMarker;
    public boolean cancelling = false;
    /**
     * Passed to setMapType on the second map when it becomes ready; the default is 4.
     */
    public int mapBackground = 4;
    public double boundsBottom;
    public double accuracyLon;
    public int selectedIndex;
    // Lists and arrays
    public final ArrayList layers = new ArrayList<>();
    /**
     * These overlay lists, together with layers, are emptied at the same moment the map is
     * cleared, so they never hold entries from an earlier drawing.
     */
    public final ArrayList lineList = new ArrayList<>();
    public final ArrayList markerOverlays = new ArrayList<>();
    public final ArrayList areaEntries = new ArrayList<>();
    public final ArrayList routeList = new ArrayList<>();
    public final ArrayList circleOverlays = new ArrayList<>();
    public final ArrayList activeOverlays = new ArrayList<>();
    public final ArrayList lineOverlays = new ArrayList<>();
    // Overlays etc.
    public Route2 selectedMarker = null;
    /**
     * Read and written from outside through getSelectedObject2 and setSelectedObject2.
     */
    public Polyline selectedObject2 = null;
    // Projection helper
    public ProjectionHelper projectionHelper = null;
    // Text paints
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();

    /**
     * Written only through the static setPinchStartDistance.
     */
    public double pinchStartDistance;

    /**
     * Callback with one action hook and one cancel hook; the static getListener returns the
     * instance held in listener.
     */
    public interface MapActionListener {
        void onMapAction();

        void onCancel();
    }

    /**
     * Handles the outcome of reading an import file. On failure it shows an error toast; if the
     * file type does not fit importType it shows a mismatch toast; otherwise it opens the import
     * parameter dialog, passing every argument through unchanged.
     */
    public final void onImportResult(int resultCode, int recordCount, Uri shapeFile,
                               Uri shapeProjectionFile, Uri shapeDataFile, int fileCode,
                               String delimiter, boolean header, int importRow, int[] positions,
                               int zone, ArrayList layerNames, String fileInfo) {

        // A resultCode of -1 is the only value treated as failure; any other code goes on to the
        // type checks.
        boolean error = resultCode == -1;

        if(error) {
            // When records were counted, a detailed message is shown first: file codes 1, 2 and 5
            // take theirs from TextFileChecker and 6 and 7 from ShapefileGroup. Other codes show
            // no detail, and the generic import error below is shown in every failure case.
            if(recordCount > 0)
                if(fileCode == 1 || fileCode == 2 || fileCode == 5)
                    MapUtils.showToastText(N0(), R.drawable.ic_import, TextFileChecker.getStatusMessage(recordCount), 1);
                else if(fileCode == 6 || fileCode == 7) MapUtils.showToastText(N0(), R.drawable.ic_import, ShapefileGroup.describeError(recordCount), 1);
            MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimporterror, 1);
        }
        // Shape types come as plain, Z (+10) and M (+20) variants
        else if(importType == 0 && fileCode == 6 && zone != 1 && zone != 21 && zone != 11) {
            // For example, importType 0 with a shapefile whose zone is 3 fails this test, because
            // 3 is not 1, 21 or 11, so the point-type error is shown.
            MapUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotpoint), 1);
        }
        else if(importType == 1 && fileCode == 6 && zone != 8 && zone != 28 && zone != 18) {
            // importType 1 only takes zones 8, 28 or 18 from a shapefile; any other zone stops the
            // import here.
            MapUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotmultipoint), 1);
        }
        else if(importType == 2 && fileCode == 6 && zone != 3 && zone != 23 && zone != 13) {
            // importType 2 only takes zones 3, 23 or 13 from a shapefile.
            MapUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotpolyline), 1);
        }
        else if(importType == 3 && fileCode == 6 && zone != 5 && zone != 25 && zone != 15) {
            // importType 3 only takes zones 5, 25 or 15 from a shapefile; a type 3 import from
            // file code 5 is refused just below.
            MapUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotpolygon), 1);
        }
        else if(importType == 3 && fileCode == 5)
            MapUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.dxfcannotimportpolygons), 1);
        else {
            // Maps importType 0..2 to 1..3, and any other value to 4. For example, importType 2
            // with fileCode 6 and zone 13 passes every check above and opens the dialog with type
            // 3.
            int iType = importType == 0 ? 1 : importType == 1 ? 2 :
                        importType == 2 ? 3 : 4;
            GetImportParametersFragment gf = GetImportParametersFragment.newInstance(iType, shapeFile, shapeProjectionFile, shapeDataFile, fileCode, delimiter,
                    header, importRow, positions, zone, layerNames, fileInfo);
            gf.O3(M0(),"GetImportParameters");
        }
    }

    /**
     * Binds the smaller map view and its cross overlay. A failed lookup or cast is only logged, so
     * the cross view setup after it still runs.
     */
    public final void prepareMapZoom() {
        SupportMapFragment smf;
        try {
            smf = (SupportMapFragment) M0().i0(R.id.FG_mapZoomView);
            // The callback parameter hides the googleMap field, so only areaLayer receives this
            // map and the main map stays as it was.
            smf.y3(new ResponseSink() {
                @Override
                public void onMapReady(BitmapLoader googleMap) {
                    areaLayer = googleMap;
                    areaLayer.setMapType(mapBackground);
                }
            });
        }
        catch (Exception e) {
            // Logs under the app tag with this class's tag and method name in front; the fragment
            // keeps running without the second map.
            Log.e("MobileTopographerGIS", LOG_TAG + ".prepareMapZoom(): " + e.getMessage());
        }
        if(rootView != null) {
            // Requires rootView to contain this id; otherwise crossView2 is null and the next call
            // throws.
            crossView2 =  rootView.findViewById(R.id.CV_CrossZoom);
            crossView2.setShowLatLon(false);
        }
    }

    /**
     * When no map is attached, the flag is left unchanged and no redraw is queued.
     */
    public final void setDisplayHatch(boolean displayHatch) {
        if(googleMap != null) {
            this.displayHatch = displayHatch;
            needsRedraw = true;
            reloadMapData();
        }
    }

    /**
     * Keeps the map before anything else, because reloadMapData and the display setters return
     * early while googleMap is null.
     */
    @Override
    public void onMapReady(BitmapLoader bitmapLoader) {
        googleMap = bitmapLoader;
        attachMap(bitmapLoader);
        applyDisplaySettings();
        setGpsTracking(currentPositionEnabled);

        // A redraw asked for before the map arrived runs here, unless something is selected, in
        // which case needsRedraw stays set.
        if (needsRedraw && !hasSelection)
            reloadMapData();
        if (boundsDirty && !hasSelection)
            updateCameraBounds();
    }

    /**
     * A resultCode of 0 stores the imported survey in the application database under the survey's
     * own id; any other code only shows a cancelled toast.
     */
    public final void onImportContents(int resultCode, int count, Survey survey, String name) {
        if(resultCode == 0)
            MyApplication.database.addContents(LOG_TAG + "AddImportContents", survey.getId(), survey);
        else
            MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, 1);
    }

    /**
     * Sets up the two label paints the same way (filled, anti-aliased, centered and black), except
     * for their text sizes, which come from two different dimension resources.
     */
    public final void initTextPaints() {
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setTextSize(j1().getDimensionPixelSize(R.dimen.mapdistancetextsize));
        this.fillPaint.setTextAlign(Paint.Align.CENTER);
        this.fillPaint.setColor(PermissionChecker.getColor(N0(), android.R.color.black));

        this.strokePaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setTextSize(j1().getDimensionPixelSize(R.dimen.mappointlabeltextsize));
        this.strokePaint.setTextAlign(Paint.Align.CENTER);
        this.strokePaint.setColor(PermissionChecker.getColor(N0(), android.R.color.black));
    }

    public final void setDisplayLabels(boolean displayLabels) {
        if(googleMap != null) {
            this.displayLabels = displayLabels;
            needsRedraw = true;
            reloadMapData();
        }
    }

    /**
     * Clears everything drawn and starts a new background load of surveyData. It does nothing
     * unless a redraw is pending and a map is attached.
     */
    public final void reloadMapData() {
        if(needsRedraw && googleMap != null) {
            if (surveyData != null) {
                // Stops the previous load so that it cannot add overlays to the map that is about
                // to be cleared.
                if (backgroundTask != null) backgroundTask.cancel(true);
                // Relies on selectedMarker being non-null whenever selectedMarkerType is not -1;
                // the info window is closed and both fields reset so no stale selection remains.
                if(selectedMarkerType != -1) {
                    selectedMarker.hideInfoWindow();
                    selectedMarkerType = -1;
                    selectedMarker = null;
                }
                // The temporary sample and GNSS markers are removed on their own and nulled, so
                // later code creates new ones rather than reusing removed ones.
                if(activeSample != null) {
                    activeSample.remove();
                    activeSample = null;
                }
                if(gnssMarker != null) {
                    gnssMarker.remove();
                    gnssMarker = null;
                }
                layers.clear();
                lineList.clear();
                markerOverlays.clear();
                areaEntries.clear();
                routeList.clear();
                activeOverlays.clear();
                circleOverlays.clear();
                lineOverlays.clear();
                // The map is cleared after the lists, so that both sides start empty before the
                // new load fills them.
                googleMap.clear();
                resetBounds();
                // The task gets the current map and the current survey data; needsRedraw is left
                // set while it runs.
                backgroundTask = new LoadTask(googleMap);
                backgroundTask.execute(surveyData);
            }
            else needsRedraw = false;
            // Runs in both branches, after a new load has started or after needsRedraw was dropped
            // for lack of survey data.
            refreshMapOverlays();
        }
    }

    public final void setupTransitions() {
        // The transition classes from android.transition exist only from API 21, so older devices
        // get no transitions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SlideTransition enterTransition = new SlideTransition();
            p3(enterTransition);
            Fade exitTransition = new Fade();
            e3(exitTransition);
            Fade backTransition = new Fade();
            f3(backTransition);
            SlideTransition reEnterTransition = new SlideTransition();
            r3(reEnterTransition);
        }
    }

    /**
     * Switching lines off also switches distances off, but switching lines back on does not
     * restore distances.
     */
    public final void setDisplayLines(boolean displayLines) {
        if(googleMap != null) {
            this.displayLines = displayLines;
            if(!displayLines) displayDistances = false;
            needsRedraw = true;
            reloadMapData();
        }
    }

    /**
     * The static helpers below each forward one call or read or write one field of the given
     * fragment, so other classes can reach its members through them.
     */
    public static void callRequestMapRefresh(SurveyMapFragment fragment) {
        fragment.requestMapRefresh();
    }

    public static void callChooseParallelLineType(SurveyMapFragment fragment, SurveyUnit unit) {
        fragment.chooseParallelLineType(unit);
    }

    /**
     * Returns the stored value so a caller can assign and use it in a single expression; the other
     * static setters below do the same.
     */
    public static double setPinchStartDistance(SurveyMapFragment fragment, double distance) {
        fragment.pinchStartDistance = distance;
        return distance;
    }

    public static CrossView getCrossView(SurveyMapFragment fragment) {
        return fragment.crossView2;
    }

    /**
     * Only stores the flag; unlike the instance setters, no redraw is requested.
     */
    public static boolean setDisplayWmsOverlay(SurveyMapFragment fragment, boolean display) {
        fragment.displayWmsOverlay = display;
        return display;
    }

    public static void callShowPerpendicularRequest(SurveyMapFragment fragment, SurveyUnit unit) {
        fragment.showPerpendicularRequest(unit);
    }

    public static void callRecordGnssFix(SurveyMapFragment fragment, double a, double b, double c, double d, double e,
            double f, double g, double h, int i, int j) {
        fragment.recordGnssFix(a, b, c, d, e, f, g, h, i, j);
    }

    public static int callFindRouteIndex(SurveyMapFragment fragment, Route2 route) {
        return fragment.findRouteIndex(route);
    }

    public static void callSetLayerFlags(SurveyMapFragment fragment, boolean flag) {
        fragment.setLayerFlags(flag);
    }

    public static MapActionListener getListener(SurveyMapFragment fragment) {
        return fragment.listener;
    }

    /**
     * Returns the field's array itself, so writes by the caller change the fragment's fix types.
     */
    public static int[] getGnssFixTypes(SurveyMapFragment fragment) {
        return fragment.gnssFixTypes;
    }

    public static void callCenterMapOn(SurveyMapFragment fragment, Route2 route) {
        fragment.centerMapOn(route);
    }

    public static void callRedrawMap(SurveyMapFragment fragment) {
        fragment.redrawMap();
    }

    public static int getMapBackground(SurveyMapFragment fragment) {
        return fragment.mapBackground;
    }

    public static boolean isUsingMapCalibration(SurveyMapFragment fragment) {
        return fragment.usingMapCalibration;
    }

    public static int getSelectingPoint(SurveyMapFragment fragment) {
        return fragment.selectingPoint;
    }

    public static void callSetFollowUser(SurveyMapFragment fragment, boolean follow) {
        fragment.setFollowUser(follow);
    }

    public static void callHideMapButtons(SurveyMapFragment fragment) {
        fragment.hideMapButtons();
    }

    public static boolean setUsingMapCalibration(SurveyMapFragment fragment, boolean using) {
        fragment.usingMapCalibration = using;
        return using;
    }

    /**
     * Returns the live list that reloadMapData empties on every redraw, so a caller holding it
     * sees it go empty.
     */
    public static ArrayList getActiveOverlays(SurveyMapFragment fragment) {
        return fragment.activeOverlays;
    }

    /**
     * Has no effect while the fragment has no map, as setDisplayLines returns early then.
     */
    public static void callSetDisplayLines(SurveyMapFragment fragment, boolean display) {
        fragment.setDisplayLines(display);
    }

    public static void callUpdateMenuState(SurveyMapFragment fragment) {
        fragment.updateMenuState();
    }

    public static void callUpdateMeasuringPanels(SurveyMapFragment fragment) {
        fragment.updateMeasuringPanels();
    }

    public static int getSelectedMarkerType(SurveyMapFragment fragment) {
        return fragment.selectedMarkerType;
    }

    /**
     * Like the lines and labels helpers, this changes nothing while the fragment has no map.
     */
    public static void callSetDisplayHatch(SurveyMapFragment fragment, boolean display) {
        fragment.setDisplayHatch(display);
    }

    public static boolean setAutoAveraging(SurveyMapFragment fragment, boolean autoAveraging) {
        fragment.autoAveraging = autoAveraging;
        return autoAveraging;
    }

    public static void callRequestLabelRefresh(SurveyMapFragment fragment) {
        fragment.requestLabelRefresh();
    }

    public static boolean isInfowindowFirstView(SurveyMapFragment fragment) {
        return fragment.infowindowFirstView;
    }

    public static void callSetCompassEnabled2(SurveyMapFragment fragment, boolean enabled) {
        fragment.setCompassEnabled2(enabled);
    }

    public static void callImportSurveyFile(SurveyMapFragment fragment, Uri uri, String name) {
        fragment.importSurveyFile(uri, name);
    }

    public static boolean isMeasuring(SurveyMapFragment fragment) {
        return fragment.measuring;
    }

    public static boolean setInfowindowFirstView(SurveyMapFragment fragment, boolean firstView) {
        fragment.infowindowFirstView = firstView;
        return firstView;
    }

    public static void callSetDisplayLabels(SurveyMapFragment fragment, boolean display) {
        fragment.setDisplayLabels(display);
    }

    public static boolean isCancelling(SurveyMapFragment fragment) {
        return fragment.cancelling;
    }

    public static boolean isFirstShow(SurveyMapFragment fragment) {
        return fragment.firstShow;
    }

    /**
     * Only stores the type; reloadMapData later treats any value other than -1 as a selected
     * marker and calls hideInfoWindow on selectedMarker.
     */
    public static int setSelectedMarkerType(SurveyMapFragment fragment, int type) {
        fragment.selectedMarkerType = type;
        return type;
    }

    public static void callSetTrackingEnabled2(SurveyMapFragment fragment, boolean enabled) {
        fragment.setTrackingEnabled2(enabled);
    }

    public static boolean setCancelling(SurveyMapFragment fragment, boolean cancelling) {
        fragment.cancelling = cancelling;
        return cancelling;
    }

    public static boolean isPositionReceived(SurveyMapFragment fragment) {
        return fragment.positionReceived;
    }

    public static void callPlaceAreaPoint(SurveyMapFragment fragment, ProjectionHelper helper) {
        fragment.placeAreaPoint(helper);
    }

    public static void callSetTrackingEnabled(SurveyMapFragment fragment, boolean enabled) {
        fragment.setTrackingEnabled(enabled);
    }

    public static void callUpdateDegreesDisplay(SurveyMapFragment fragment) {
        fragment.updateDegreesDisplay();
    }

    public static boolean setFirstShow(SurveyMapFragment fragment, boolean firstShow) {
        fragment.firstShow = firstShow;
        return firstShow;
    }

    public static void callPlaceSelectedObject(SurveyMapFragment fragment, Polyline line) {
        fragment.placeSelectedObject(line);
    }

    /**
     * Hands out the fragment's own list, not a copy.
     */
    public static ArrayList getReversibleActions(SurveyMapFragment fragment) {
        return fragment.reversibleActions;
    }

    public static float callNormalizeLongitude(SurveyMapFragment fragment, float value) {
        return fragment.normalizeLongitude(value);
    }

    public static double getHeight(SurveyMapFragment fragment) {
        return fragment.height;
    }

    public static void callSelectMarker(SurveyMapFragment fragment, Polyline line) {
        fragment.selectMarker(line);
    }

    public static void callSetGpsTracking(SurveyMapFragment fragment, boolean enabled) {
        fragment.setGpsTracking(enabled);
    }

    public static boolean isDisplayContours(SurveyMapFragment fragment) {
        return fragment.displayContours;
    }

    public static double getAltitude(SurveyMapFragment fragment) {
        return fragment.altitude;
    }

    public static int getMode(SurveyMapFragment fragment) {
        return fragment.mode;
    }

    public static void callSetGnssEnabled(SurveyMapFragment fragment, boolean enabled) {
        fragment.setGnssEnabled(enabled);
    }

    public static boolean isDisplayRefpoints(SurveyMapFragment fragment) {
        return fragment.displayRefpoints;
    }

    public static double getHorizontalAccuracy(SurveyMapFragment fragment) {
        return fragment.horizontalAccuracy;
    }

    public static void callEditRoute(SurveyMapFragment fragment, ReferenceObject route) {
        fragment.editRoute(route);
    }

    public static void callSetLocationListening(SurveyMapFragment fragment, boolean enabled) {
        fragment.setLocationListening(enabled);
    }

    /**
     * The paint set up by initTextPaints with the point label text size.
     */
    public static Paint getStrokePaint(SurveyMapFragment fragment) {
        return fragment.strokePaint;
    }

    public static double getPdop(SurveyMapFragment fragment) {
        return fragment.pdop;
    }

    public static void callSetSurveyMode2(SurveyMapFragment fragment, boolean enabled) {
        fragment.setSurveyMode2(enabled);
    }

    public static void callSetCompassEnabled(SurveyMapFragment fragment, boolean enabled) {
        fragment.setCompassEnabled(enabled);
    }

    public static boolean isDisplayLines(SurveyMapFragment fragment) {
        return fragment.displayLines;
    }

    public static double getHdop(SurveyMapFragment fragment) {
        return fragment.hdop;
    }

    public static void callSetSurveyMode(SurveyMapFragment fragment, boolean enabled) {
        fragment.setSurveyMode(enabled);
    }

    public static boolean isDisplayCurPosition(SurveyMapFragment fragment) {
        return fragment.displayCurPosition;
    }

    public static boolean isDisplayHatch(SurveyMapFragment fragment) {
        return fragment.displayHatch;
    }

    public static double getVdop(SurveyMapFragment fragment) {
        return fragment.vdop;
    }

    public static void callEditSelectedPoint(SurveyMapFragment fragment) {
        fragment.editSelectedPoint();
    }

    public static boolean setDisplayCurPosition(SurveyMapFragment fragment, boolean display) {
        fragment.displayCurPosition = display;
        return display;
    }

    public static boolean isDisplayPoints(SurveyMapFragment fragment) {
        return fragment.displayPoints;
    }

    public static boolean isAveraging(SurveyMapFragment fragment) {
        return fragment.averaging;
    }

    public static Polyline getSelectedObject2(SurveyMapFragment fragment) {
        return fragment.selectedObject2;
    }

    public static void callRefreshControls(SurveyMapFragment fragment) {
        fragment.refreshControls();
    }

    public static void callExpandBounds(SurveyMapFragment fragment, double a, double b) {
        fragment.expandBounds(a, b);
    }

    public static double getAlt(SurveyMapFragment fragment) {
        return fragment.alt;
    }

    public static Polyline setSelectedObject2(SurveyMapFragment fragment, Polyline line) {
        fragment.selectedObject2 = line;
        return line;
    }

    public static boolean isDisplayAccPosition(SurveyMapFragment fragment) {
        return fragment.displayAccPosition;
    }

    /**
     * Only sets the flag; drawing follows at the next reloadMapData call or when a map arrives in
     * onMapReady with nothing selected.
     */
    public static boolean setNeedsRedraw(SurveyMapFragment fragment, boolean needsRedraw) {
        fragment.needsRedraw = needsRedraw;
        return needsRedraw;
    }

    public static double getAccuracy2(SurveyMapFragment fragment) {
        return fragment.accuracy2;
    }

    /**
     * May be null even when selectedMarkerType is set, if the two were written separately.
     */
    public static Route2 getSelectedMarker(SurveyMapFragment fragment) {
        return fragment.selectedMarker;
    }

    public static boolean setDisplayAccPosition(SurveyMapFragment fragment, boolean display) {
        fragment.displayAccPosition = display;
        return display;
    }

    public static void callUpdateCameraBounds(SurveyMapFragment fragment) {
        fragment.updateCameraBounds();
    }

    public static void callAnimateButtons(SurveyMapFragment fragment) {
        fragment.animateButtons();
    }

    public static ProjectionHelper getProjectionHelper(SurveyMapFragment fragment) {
        return fragment.projectionHelper;
    }

    public static boolean isDisplayCondensed(SurveyMapFragment fragment) {
        return fragment.displayCondensed;
    }

    public static void callUpdateSatellites(SurveyMapFragment fragment, ArrayList list, int[] a, int[] b, int c, int d) {
        fragment.updateSatellites(list, a, b, c, d);
    }

    public static double getBoundsBottom(SurveyMapFragment fragment) {
        return fragment.boundsBottom;
    }

    public static ProjectionHelper setProjectionHelper(SurveyMapFragment fragment, ProjectionHelper helper) {
        fragment.projectionHelper = helper;
        return helper;
    }

    public static boolean setDisplayCondensed(SurveyMapFragment fragment, boolean condensed) {
        fragment.displayCondensed = condensed;
        return condensed;
    }

    /**
     * The same list reloadMapData clears, so its contents match the last drawing started.
     */
    public static ArrayList getRouteList(SurveyMapFragment fragment) {
        return fragment.routeList;
    }

    public static double getAccuracyLon(SurveyMapFragment fragment) {
        return fragment.accuracyLon;
    }

    /**
     * Sets only the marker; selectedMarkerType must be set to match, or reloadMapData will not
     * hide its info window.
     */
    public static Route2 setSelectedMarker(SurveyMapFragment fragment, Route2 marker) {
        fragment.selectedMarker = marker;
        return marker;
    }

    public static boolean isDisplaySatellites(SurveyMapFragment fragment) {
        return fragment.displaySatellites;
    }
}
