/*
 * Shows a survey on a map and acts as the callback target for the many dialogs that add, edit,
 * pick or remove survey objects. Location, GNSS and orientation events reach it through the
 * listener fields, and each handler stores raw values or forwards them to static helpers on this
 * class. Before coordinates reach the camera, they go through
 * MapUtils.addPointLatitude/addPointLongitude with the current map layer and pending request. The
 * marker builders encode what an info window needs into a comma-separated snippet, and the setup
 * methods configure the toolbar and layout animations once rootView exists.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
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
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ArItem;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.FeatureKey;
import unnamed.GnssConstellation;
import unnamed.LocationHelper;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.OrientationSensorTracker;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyUnit;

/**
 * Dialog listener interfaces are implemented here so each dialog reports back to this fragment.
 * Adding a new dialog type means adding its listener to this list.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    /**
     * Callback contract for whoever hosts the map; the toolbar's navigation button calls
     * onCancelled on it.
     */
    public interface MapActionListener {
        void onCancel();
        void onCancelled();
    }

    public static final String TAG = "SurveyMapFragment";

    /**
     * Unit settings read by addPointMarker when it formats a distance for the point snippet.
     */
    public AppSettings mapSettings;
    public double accuracy;
    public View rootView;
    public Survey surveyData;
    public BitmapLoader googleMap;
    /**
     * addPointMarker reads this: at 0 the point snippet includes the parent name, and any other
     * value puts "-" there instead.
     */
    public int mode = 0;
    /**
     * Turning followUser off in setFollowUser also clears displayLabels, unless displayRefpoints
     * is set; measuring hides the toolbar in setupToolbar.
     */
    public boolean hasSelection = false, needsRedraw = false, followUser = true, displayLabels = false,
            displayRefpoints = false, measuring = false;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    public int measuringPositionIntoParent = -1;
    public boolean followingBeforeMeasuring = false, averaging = false, displaySettings = true, displayAccPosition = true,
            displayCondensed = false, toolbarVisible = true, crossViewMove = false, crossViewNew = false;
    public int mapPadding = 0;

    /**
     * Runnable that fixes its redraw flag and cancelMarker when it is built, so a task posted for
     * later still hands over the values from the moment it was created.
     */
    public class DelayedUpdateTask implements Runnable {
        public final boolean redraw;
        public final int cancelMarker;

        public DelayedUpdateTask(boolean redraw, int cancelMarker) {
            this.redraw = redraw;
            this.cancelMarker = cancelMarker;
        }
        @Override
        public void run() {
            SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, redraw, cancelMarker);
        }
    }

    /**
     * Orientation callback. A declination change is cast to float and stored as the bearing, then
     * the bearing display is refreshed; an orientation change uses only bearing and x, and the
     * matrices and other arrays are ignored.
     */
    public final OrientationSensorTracker.OrientationCallback mapEventListener = new OrientationSensorTracker.OrientationCallback() {
        @Override
        public void onDeclinationChanged(double declination) {
            SurveyMapFragment.setBearing(SurveyMapFragment.this, (float) declination);
            SurveyMapFragment.refreshBearing(SurveyMapFragment.this);
        }

        @Override
        public void onOrientationChanged(float bearing, float x, float y, float[] rotationMatrix, float[] orientationValues,
                                         float[] rotationValues) {
            SurveyMapFragment.panBy(SurveyMapFragment.this, bearing, x);
        }
    };

    /**
     * Receives tracker callbacks. Raw coordinates are stored through setters, and conversion to
     * display coordinates happens when they are used.
     */
    public final LocationTracker.TrackerListener trackingListener = new LocationTracker.TrackerListener() {
        @Override
        public void onStatusChanged(int status, boolean available) {
            // The tracker is a static that may be absent, so fix state and status views are
            // refreshed only when it exists; tracker state is refreshed in every case.
            LocationTracker manager = MyApplication.surveyManager;
            if (manager != null) {
                SurveyMapFragment.setFixFlag(SurveyMapFragment.this, manager.hasFixFlag());
                SurveyMapFragment.setPendingRequest(SurveyMapFragment.this, MyApplication.surveyManager.getFixType());
                SurveyMapFragment.resetViews(SurveyMapFragment.this);
                SurveyMapFragment.updateStatusViews(SurveyMapFragment.this);
            }
            SurveyMapFragment.refreshTrackerState(SurveyMapFragment.this);
            // With the tracker disabled the overlay is cleared. With it enabled, the camera
            // follows the stored touch position when following is on, and the map moves to the
            // stored end point unless cross view is off and both getMarkerCount and getMapHeight
            // return zero.
            if (SurveyMapFragment.isTrackerEnabled(SurveyMapFragment.this)) {
                if (SurveyMapFragment.isFollowing(SurveyMapFragment.this)) {
                    SurveyMapFragment.moveCamera(SurveyMapFragment.this,
                            SurveyMapFragment.getTouchX(SurveyMapFragment.this), SurveyMapFragment.getTouchY(SurveyMapFragment.this),
                            SurveyMapFragment.getCameraLeft(SurveyMapFragment.this), SurveyMapFragment.getCameraTop(SurveyMapFragment.this),
                            SurveyMapFragment.getCameraRight(SurveyMapFragment.this), SurveyMapFragment.getCameraBottom(SurveyMapFragment.this),
                            SurveyMapFragment.getCameraZoomX(SurveyMapFragment.this), SurveyMapFragment.getCameraZoomY(SurveyMapFragment.this));
                }
                if (SurveyMapFragment.isCrossViewActive(SurveyMapFragment.this)) {
                    moveToEnd();
                } else if (SurveyMapFragment.getMarkerCount(SurveyMapFragment.this) != 0
                        || SurveyMapFragment.getMapHeight(SurveyMapFragment.this) != 0) {
                    moveToEnd();
                }
            } else {
                SurveyMapFragment.clearTrackerOverlay(SurveyMapFragment.this);
            }
        }

        // Rebuilds the display position from the raw end coordinates saved by onConverged. Because
        // it converts them at call time, a layer changed by onSettingsChanged in the meantime is
        // already applied.
        private void moveToEnd() {
            double displayLatitude = MapUtils.addPointLatitude(SurveyMapFragment.getEndX(SurveyMapFragment.this),
                    SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(SurveyMapFragment.getEndY(SurveyMapFragment.this),
                    SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.moveMapTo(SurveyMapFragment.this, displayLatitude, displayLongitude,
                    SurveyMapFragment.getStartX(SurveyMapFragment.this), SurveyMapFragment.getStartY(SurveyMapFragment.this),
                    SurveyMapFragment.getSpanX(SurveyMapFragment.this), SurveyMapFragment.getSpanY(SurveyMapFragment.this),
                    SurveyMapFragment.getCenterLatitude(SurveyMapFragment.this), SurveyMapFragment.getCenterLongitude(SurveyMapFragment.this),
                    SurveyMapFragment.getMarkerCount(SurveyMapFragment.this), SurveyMapFragment.getMapHeight(SurveyMapFragment.this));
        }

        @Override
        public void onConverged(double convergenceLatitude, double convergenceLongitude, double originLatitude, double originLongitude,
                                double spanLatitude, double spanLongitude, double deltaLatitude, double deltaLongitude, int totalSatellites,
                                int usedSatellites) {
            // The unconverted convergence point is kept so moveToEnd can convert it again later
            // with whatever layer is current then.
            SurveyMapFragment.setEndX(SurveyMapFragment.this, convergenceLatitude);
            SurveyMapFragment.setEndY(SurveyMapFragment.this, convergenceLongitude);
            double displayLatitude = MapUtils.addPointLatitude(convergenceLatitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(convergenceLongitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.setMapBounds(SurveyMapFragment.this, displayLatitude, displayLongitude, originLatitude, originLongitude,
                    spanLatitude, spanLongitude, deltaLatitude, deltaLongitude, totalSatellites, usedSatellites);
        }

        @Override
        public void onSettingsChanged(int value1, int value2, int value3) {
            // The three int arguments are not used; layer and fix state are read again from
            // settings and from the tracker.
            SurveyMapFragment.setMapLayer(SurveyMapFragment.this, MapUtils.loadSettings(N0()));
            SurveyMapFragment.setFixFlag(SurveyMapFragment.this, MyApplication.surveyManager.hasFixFlag());
            SurveyMapFragment.setPendingRequest(SurveyMapFragment.this, MyApplication.surveyManager.getFixType());
            SurveyMapFragment.resetViews(SurveyMapFragment.this);
            SurveyMapFragment.updateStatusViews(SurveyMapFragment.this);
        }

        @Override
        public void onTargetUpdate(double convergenceLatitude, double convergenceLongitude, double originLatitude, double originLongitude,
                                   double spanLatitude, double spanLongitude, double deltaLatitude, double deltaLongitude, int totalSatellites,
                                   int usedSatellites) {
            // Same flow as onConverged, but the raw point is stored as the cross-view position and
            // the map is moved instead of having its bounds set.
            SurveyMapFragment.setCrossViewLatitude(SurveyMapFragment.this, convergenceLatitude);
            SurveyMapFragment.setCrossViewLongitude(SurveyMapFragment.this, convergenceLongitude);
            double displayLatitude = MapUtils.addPointLatitude(convergenceLatitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(convergenceLongitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.moveMapTo(SurveyMapFragment.this, displayLatitude, displayLongitude, originLatitude, originLongitude,
                    spanLatitude, spanLongitude, deltaLatitude, deltaLongitude, totalSatellites, usedSatellites);
        }

        @Override
        public void onEvent(int evCode) {
            // Codes -5, -1 and 1 apply the same GNSS snapshot, layer visibility and render state;
            // -5 then reloads the map while -1 and 1 only refresh it. Codes 20 and 21 refresh the
            // map and toggle touch dragging, and any other code does nothing.
            switch (evCode) {
                case -5: {
                    LocationTracker manager = MyApplication.surveyManager;
                    if (manager != null) {
                        SurveyMapFragment.applyGnssSnapshot(SurveyMapFragment.this, manager.getSatelliteList(),
                                MyApplication.surveyManager.getUsedSatCountsArray(), MyApplication.surveyManager.getVisibleCountsArray(),
                                MyApplication.surveyManager.getVisibleTotalCount(), MyApplication.surveyManager.getUsedTotal());
                        SurveyMapFragment.applyLayerVisibility(SurveyMapFragment.this, MyApplication.surveyManager.getConstellationUsedFlags());
                        SurveyMapFragment.updateRenderState(SurveyMapFragment.this, MyApplication.surveyManager.getConstellationFixTypes(),
                                MyApplication.surveyManager.getSnrSums());
                        SurveyMapFragment.reloadMap(SurveyMapFragment.this);
                    }
                    break;
                }
                case -1:
                case 1: {
                    LocationTracker manager = MyApplication.surveyManager;
                    if (manager != null) {
                        SurveyMapFragment.applyGnssSnapshot(SurveyMapFragment.this, manager.getSatelliteList(),
                                MyApplication.surveyManager.getUsedSatCountsArray(), MyApplication.surveyManager.getVisibleCountsArray(),
                                MyApplication.surveyManager.getVisibleTotalCount(), MyApplication.surveyManager.getUsedTotal());
                        SurveyMapFragment.applyLayerVisibility(SurveyMapFragment.this, MyApplication.surveyManager.getConstellationUsedFlags());
                        SurveyMapFragment.updateRenderState(SurveyMapFragment.this, MyApplication.surveyManager.getConstellationFixTypes(),
                                MyApplication.surveyManager.getSnrSums());
                        SurveyMapFragment.refreshMap(SurveyMapFragment.this);
                    }
                    break;
                }
                case 20:
                    SurveyMapFragment.refreshMap(SurveyMapFragment.this);
                    // Code 20 sets dragging and multi-touch together and resets views, while code
                    // 21 clears only dragging and leaves multi-touch as it was.
                    SurveyMapFragment.setTouchDragging(SurveyMapFragment.this, true);
                    SurveyMapFragment.setMultiTouch(SurveyMapFragment.this, true);
                    SurveyMapFragment.resetViews(SurveyMapFragment.this);
                    break;
                case 21:
                    SurveyMapFragment.refreshMap(SurveyMapFragment.this);
                    SurveyMapFragment.setTouchDragging(SurveyMapFragment.this, false);
                    break;
            }
        }

        @Override
        public void onLocationUpdate(double latitude, double longitude, double accuracyH, double accuracyV, double declination, long time,
                                     double bearing, double speed, double hdop, int num, int numVisible) {
            // The raw fix is stored through setTouchX/setTouchY and read back by onStatusChanged
            // when the camera follows the user; only the converted values go to the camera here.
            SurveyMapFragment.setTouchX(SurveyMapFragment.this, latitude);
            SurveyMapFragment.setTouchY(SurveyMapFragment.this, longitude);
            double displayLatitude = MapUtils.addPointLatitude(latitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(longitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.moveCamera(SurveyMapFragment.this, displayLatitude, displayLongitude, accuracyH, accuracyV, declination,
                    bearing, speed, hdop);
        }

        @Override
        public void onConstellationStats(int[] constellations, float[] signals, float[] sortedSignals) {
            // Only the sorted signals are used, paired with the render states already held by the
            // fragment; the constellations and unsorted signals are ignored.
            SurveyMapFragment.updateRenderState(SurveyMapFragment.this, SurveyMapFragment.getRenderStates(SurveyMapFragment.this), sortedSignals);
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean hasFix) {
            // Both arguments are ignored; the full set of used-constellation flags is fetched
            // again from the tracker on each call.
            SurveyMapFragment.applyLayerVisibility(SurveyMapFragment.this, MyApplication.surveyManager.getConstellationUsedFlags());
        }

        @Override
        public void onSatellites(ArrayList satellites, int visible, int used, int[] visibleCounts, int[] usedCounts, int visibleTotal,
                                 int usedTotal) {
            // The separate visible and used counts are not used; only the per-constellation arrays
            // and totals are passed on.
            SurveyMapFragment.applyGnssSnapshot(SurveyMapFragment.this, satellites, visibleCounts, usedCounts, visibleTotal, usedTotal);
        }
    };

    /**
     * Passes the location-services flag on to applyFollowSetting.
     */
    public final LocationHelper.SettingsListener settingsListener = new LocationHelper.SettingsListener() {
        @Override
        public void onSettingChanged(boolean usesGpsServices) {
            SurveyMapFragment.applyFollowSetting(SurveyMapFragment.this, usesGpsServices);
        }
    };


    /**
     * Standard fragment factory: ids go into the arguments Bundle, which the framework keeps
     * across fragment recreation, under the keys "surveyId", "areaId" and "routeId".
     */
    public static SurveyMapFragment newInstance(long surveyId, long areaId, long routeId){
        SurveyMapFragment smf = new SurveyMapFragment();
        Bundle args = new Bundle();
        args.putLong("surveyId", surveyId);
        args.putLong("areaId", areaId);
        args.putLong("routeId", routeId);
        smf.setArguments(args);
        return smf;
    }

    /**
     * The message is not used; a parent chooser opens with a request tag built from TAG, so the
     * result can be matched to the subsurvey flow.
     */
    @Override
    public void onBack2(SurveyUnit parent, String message) {
        ChooseParentDialogFragment.newInstance(
                parent, 0, 0, false,
                TAG + ".addNewSubsurveyRequest"
        ).O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Returns null without a map, so callers must handle a missing marker. The marker is fully
     * transparent and flat, centred on the position, and carries its data in the title and
     * snippet.
     */
    public final Route2 addAreaMarker(LatLng position, double[] averageCoordinates, SurveyUnit parent, Entity parentSurvey, Shape shape, int pointsCount) {
        // The three name lengths let a reader split the joined names even if a name contains a
        // comma. For example, parent "A", survey "Site" and shape "Roof" give "…,1,4,4,ASiteRoof".
        // The second average uses Locale.US "%.0f", so 12.6 becomes "13" with no decimal point.
        if (googleMap != null) {
            // snippet: type 3, averaged values, counts, name lengths, then the concatenated names
            return googleMap.addMarker(
                    new FeatureKey()
                    .position(new LatLng(position.latitude, position.longitude))
                    .alpha(0f)
                    .draggable(false)
                    .zIndex(5f)
                    .title("" + shape.getName())
                    .snippet("3," + averageCoordinates[0] + "," + String.format(Locale.US, "%.0f", averageCoordinates[1]) +
                            "," + averageCoordinates[2] + "," + averageCoordinates[3] + "," + pointsCount + "," +
                            parent.getName().length() + "," + parentSurvey.getName().length() + "," + shape.getName().length() + "," +
                            parent.getName() + parentSurvey.getName() + shape.getName())
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
            );
        } else return null;
    }

    /**
     * Does nothing until rootView is set. inflateMenu adds items to any already on the toolbar, so
     * this is meant to run once per created view.
     */
    public final void setupToolbar() {
        if (rootView != null) {
            ((Toolbar)rootView.findViewById(R.id.TB_map)).inflateMenu(R.menu.map_menu);
            ((Toolbar)rootView.findViewById(R.id.TB_map))
                    .setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The host's onCancelled is called only when I1() returns true.
                            if (SurveyMapFragment.this.I1()) {
                                SurveyMapFragment.getMapActionListener(SurveyMapFragment.this).onCancelled();
                            }
                        }
                    });
            // While something is selected the title is left untouched so it can keep showing the
            // selection.
            if (!hasSelection) { updateToolbarTitle(); }
            rootView.findViewById(R.id.TB_map).setVisibility((measuring)?View.GONE:View.VISIBLE);
        }
    }

    /**
     * Without a map this returns before followUser is changed, so the flag only records a change
     * the map has applied. needsRedraw is set before refreshViews so that pass redraws.
     */
    public final void setFollowUser(boolean follow) {
        if (googleMap != null) {
            followUser = follow;
            if (!follow && !displayRefpoints) displayLabels = false;
            needsRedraw = true;
            refreshViews();
        }
    }

    /**
     * Same chooser as onBack2 but with arguments 3 and 2 and a point-request tag; the message is
     * again unused.
     */
    @Override
    public void onSurveyPicked(SurveyUnit parent, String message) {
        ChooseParentDialogFragment.newInstance(
                parent, 3, 2, false,
                TAG + ".addNewPointRequest"
        ).O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Returns null without a map. The snippet starts with type 5, then the int argument and the
     * distance formatted to 2 decimals in the current units; the parent name appears only when
     * mode is 0, followed by the point name.
     */
    public final Route2 addPointMarker(LatLng position, SurveyUnit parent, ArItem point, double descriptionResource, int latLng) {
        if (googleMap != null) {
            return googleMap.addMarker(
                    new FeatureKey()
                    .position(new LatLng(position.latitude, position.longitude))
                    .alpha(0f)
                    .draggable(false)
                    .zIndex(5f)
                    .title("" + point.getName())
                    .snippet("5," + latLng + "," +
                            MapUtils.formatDistance(N0(), mapSettings.units, descriptionResource, 2, true) + "," +
                            (mode == 0 ? parent.getName() : "-") + "," + point.getName())
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
            );
        } else return null;
    }

    /**
     * Sets animations for three containers in rootView; nothing happens while rootView is null.
     */
    public final void setupLayoutTransitions() {
        if (rootView != null) {
            ViewGroup mapbbButtons = (ViewGroup)rootView.findViewById(R.id.map_bb_buttons);

            // The bottom button bar shows and hides buttons with 100 ms fades but does not animate
            // siblings sliding over. A disappearing button waits 100 ms before it fades.
            LayoutTransition layoutTrans2 = new LayoutTransition();
            mapbbButtons.setLayoutTransition(layoutTrans2);
            layoutTrans2.enableTransitionType(LayoutTransition.CHANGING);
            layoutTrans2.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTrans2.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTrans2.enableTransitionType(LayoutTransition.APPEARING);
            layoutTrans2.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTrans2.setStartDelay(LayoutTransition.CHANGING, 0);
            layoutTrans2.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            layoutTrans2.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            layoutTrans2.setStartDelay(LayoutTransition.APPEARING, 0);
            layoutTrans2.setStartDelay(LayoutTransition.DISAPPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.CHANGING, 100);
            layoutTrans2.setDuration(LayoutTransition.CHANGE_APPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.APPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.DISAPPEARING, 100);
            // Off so that only this container animates and its parents are not laid out again with
            // animation.
            layoutTrans2.setAnimateParentHierarchy(false);

            // The measuring cards animate every change type, each starting after 300 ms with the
            // default duration.
            LayoutTransition layoutTrans3 = new LayoutTransition();
            ((RelativeLayout)rootView.findViewById(R.id.mapview_RL_measuringcards)).setLayoutTransition(layoutTrans3);
            layoutTrans3.enableTransitionType(LayoutTransition.CHANGING);
            layoutTrans3.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTrans3.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTrans3.enableTransitionType(LayoutTransition.APPEARING);
            layoutTrans3.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTrans3.setStartDelay(LayoutTransition.CHANGING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.APPEARING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            layoutTrans3.setAnimateParentHierarchy(false);

            // The settings panel uses the same 300 ms delayed setup as the measuring cards.
            LayoutTransition layoutTrans4 = new LayoutTransition();
            ((LinearLayout)rootView.findViewById(R.id.mapview_LL_settings)).setLayoutTransition(layoutTrans4);
            layoutTrans4.enableTransitionType(LayoutTransition.CHANGING);
            layoutTrans4.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTrans4.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTrans4.enableTransitionType(LayoutTransition.APPEARING);
            layoutTrans4.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTrans4.setStartDelay(LayoutTransition.CHANGING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.APPEARING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            layoutTrans4.setAnimateParentHierarchy(false);
        }
    }
}
