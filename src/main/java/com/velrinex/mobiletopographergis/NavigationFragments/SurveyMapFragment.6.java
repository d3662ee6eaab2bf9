/*
 * Drives a survey map screen: it draws the live GNSS position as a marker, follows and rotates the
 * camera, and switches between browsing, measuring and a cross-hair picking mode. Almost all state
 * lives in public fields that the methods read and write in turn, so the order of assignments
 * inside each method matters. Dialogs are opened with request ids of the form classPrefix plus a
 * dot and an action name, and their results come back through the listener callbacks, which route
 * on that action name. Programmatic camera moves are gated by mapLoaded: it is cleared before each
 * move and set again in onReset.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.CustomViews.CrossView;
import com.velrinex.mobiletopographergis.CustomViews.SkyCompassView;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.CameraUpdates;
import unnamed.FeatureKey;
import unnamed.Survey;
import unnamed.TrackerSettings;
import unnamed.JobPolicy;
import unnamed.GnssUtils;
import unnamed.Area;
import unnamed.Sample;
import unnamed.MapOverlay;
import unnamed.FullPoint;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.MeasureLabel;
import unnamed.Point3;
import unnamed.Route;
import unnamed.Shape;
import unnamed.ResponseSink;
import unnamed.Polyline;
import unnamed.Route2;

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
     * First segment of every request id this fragment builds, and the client key it passes to
     * MyApplication.surveyManager and MyApplication.sensorTracker.
     */
    public static final String classPrefix = "SurveyMapFragment";

    /**
     * Routes a point-dialog result by the action after the dot: "SurveyMapFragment.EditPoint"
     * splits into ["SurveyMapFragment", "EditPoint"]. In every case a replyCode of 0 shows the
     * success toast and any other value shows the cancel toast.
     */
    @Override
    public void onPointEditResult(int replyCode, Survey surveyData, Entity proj, Shape area, Point3 point, int type, String reqID){

        // split takes a regular expression, so the dot is escaped; an unescaped "." matches every
        // character and would leave an empty array.
        String [] fields = reqID.split("\\.");
        // Ids without a dot, or with another class's prefix, are ignored, so results meant for
        // other screens cause no toast.
        if (fields.length<2)return;
        if (!fields[0].equals(classPrefix))return;

        switch (fields[1]) {
            case "addNewPointOnMapRequest" :
                if (replyCode==0){
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, getString(R.string.newpointonmapadded), Toast.LENGTH_LONG);
                    // Picking mode ends only on success; after a cancel the cross stays visible so
                    // the user can pick again.
                    setPickingMode(false);
                }else{
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, getString(R.string.newpointonmapcancelled), Toast.LENGTH_LONG);
                }
                break;
            case "EditIndirectPoint" :
                if (replyCode==0){
                    GnssUtils.showToastText(N0(), R.drawable.ic_indirect, getString(R.string.indirectpointadded), Toast.LENGTH_LONG);
                }else{
                    GnssUtils.showToastText(N0(), R.drawable.ic_indirect, getString(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
                }
                break;
            case "NewGNSSPointDetails" :
                if (replyCode==0){
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, getString(R.string.newgnsspointadded), Toast.LENGTH_LONG);
                }else{
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                // The temporary GNSS marker is discarded whatever the reply code, and only when a
                // map exists.
                if (googleMap!=null){
                    if (gnssMarker!=null){
                        gnssMarker.discard();
                        gnssMarker=null;
                    }
                }
                break;
            case "EditPoint" :
                if (replyCode==0){
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, getString(R.string.pointupdated), Toast.LENGTH_LONG);
                }else{
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, getString(R.string.pointupdatecancelled), Toast.LENGTH_LONG);
                }

        }
    }

    /**
     * The host activity supplies this in onAttach; if it does not implement the interface,
     * listener stays null.
     */
    public interface MapActionListener{
        void onCancel();
        void onCancelled();
    }

    public MapActionListener listener;

    public BitmapLoader googleMap;
    public BitmapLoader areaLayer;
    public View rootView;
    public boolean hasSelection = false;
    public boolean needsRedraw = false;
    public boolean displayImageOverlay = false;
    public boolean displayWmsOverlay = false;
    /**
     * The bounds start at the opposite infinities, so the first expandBounds call sets all four;
     * while min is still +infinity, no point has been added.
     */
    public double minLatitude = Double.POSITIVE_INFINITY;
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    /**
     * Gate for camera moves: addOrUpdateMarker and onCompassUpdate clear it before moving and skip
     * while it is false, and onReset sets it again.
     */
    public boolean mapLoaded = true;
    public boolean networkConnected = true;
    public boolean usingMapCalibration = false;
    public boolean currentPositionEnabled = false;
    public boolean currentPositionEnabledBeforeMeasuring = false;
    public boolean followEnabled = false;
    public boolean rotateEnabled = false;
    public boolean tiltEnabled = false;
    public Route2 selectedMarker = null;
    public Route2 gnssMarker;
    public int selectedMarkerType = -1;
    public boolean measuring = false;
    /**
     * Slot index handed to IndirectPointFragment.applyPointSelection; reset to 0 once a point
     * comes back.
     */
    public int selectingPoint = 0;
    public Survey selectedObject = null;
    public Entity currentSurvey = null;
    public Shape activePoint = null;
    public int measuringPositionIntoParent = -1;
    public boolean followingBeforeMeasuring = false;
    public boolean averaging = false;
    public boolean finishedAveraging = false;
    public boolean displaySatellites = true;

    public boolean toolbarVisible = true;
    public boolean crossViewMove = false;
    public boolean crossViewNew = false;
    public int mapPadding = 0;
    public boolean dataHaveChanged = false;

    public CrossView cross;

    public boolean positionReceived=false;
    public boolean accuracyReached=false;

    public Sample surveyData;
    public boolean decimal = true;
    public int srid = 4326;
    /**
     * Six counters each; updateSatellites replaces these references with the caller's arrays
     * instead of copying them.
     */
    public int satsInUse[] = {0,0,0,0,0,0};
    public int satsInView[] = {0,0,0,0,0,0};
    public int currentTab;
    public int currentMode;
    public boolean hasFix = false;
    public boolean firstFix = false;
    public Location location = new Location(LocationManager.GPS_PROVIDER);

    /**
     * Camera target and zoom saved on entering picking mode and restored on leaving it.
     */
    public LatLng prevTarget;
    public float prevZoom;

    public double latitude,longitude,measuredLatitude,measuredLongitude,altitude,geoidHeight,
            accuracy, pdop, hdop, vdop;

    /**
     * Marker for the live position, replaced on every updateTargetLocation call.
     */
    public Route2 activeSample;

    public TrackerSettings mapSettings;
    public IndirectPointFragment indirectDialog = null;

    public int greenA700Color;
    public int alternateColor;

    /**
     * Map type applied to both map layers by syncMapTypes.
     */
    public int mapBackground = 4;

    /**
     * Only the reply code is used: 0 gives the area-added toast, anything else the cancelled
     * toast; the request id is not checked.
     */
    @Override
    public void onAddResult(int replyCode, Area newProj, JobPolicy policy, String reqID){
        if (replyCode==0){
            GnssUtils.showToastText(N0(), R.drawable.contours, getString(R.string.surveyareaadded), Toast.LENGTH_LONG);
        }else{
            GnssUtils.showToastText(N0(), R.drawable.contours, getString(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
        }
    }

    /**
     * Temporary overlays added while an indirect point is picked; onIndirectPointReturned casts
     * their items to MapOverlay, Route2 and Polyline, removes each one and clears the lists.
     */
    public final ArrayList circleOverlays = new ArrayList<>();
    public final ArrayList activeOverlays = new ArrayList<>();
    public final ArrayList lineOverlays = new ArrayList<>();

    /**
     * Receives the geodetic values of each measured fix in updateTargetLocation.
     */
    public final FullPoint format = new FullPoint();

    /**
     * Replaces a marker instead of moving it: the old one is discarded and a new one is added.
     * With no map the entry comes back unchanged and undiscarded. NaN coordinates return null
     * after the discard, so the caller's field is cleared. Type 1 uses alternateColor, type 2
     * greenA700Color, and 0 or any other value the accent colour; updateTargetLocation passes 1
     * while measuring and 0 otherwise.
     */
    public final Route2 addOrUpdateMarker(Route2 entry, double latitude, double longitude, int type){

        if (googleMap==null)return entry;
        if (entry!=null)entry.discard();
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return null;
        int color;
        switch (type) {
            case 0:
                // From API 23 the theme-aware getColor overload is used; older devices fall back
                // to the single-argument form.
                color = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?getResources().getColor(R.color.colorAccent, null):getResources().getColor(R.color.colorAccent);
                break;
            case 2:
                color=greenA700Color;
                break;
            case 1:
                color=alternateColor;
                break;
            default:
                color = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?getResources().getColor(R.color.colorAccent, null):getResources().getColor(R.color.colorAccent);
        }
        // The marker is placed after addGoogleOffset applies the map-settings correction, centred
        // on its position and not draggable.
        entry = googleMap.addFeature(new FeatureKey().setIcon(GnssUtils.createCurrentPositionMarker(getResources(), color))
                .setPosition(GnssUtils.addGoogleOffset(new LatLng(latitude, longitude), mapSettings, usingMapCalibration))
                .setDraggable(false).setVisible(true).setAnchor(0.5f, 0.5f));
        // Follow mode recentres only when no earlier move is pending; registering this fragment as
        // the map's listener lets onReset reopen the gate afterwards.
        if (followEnabled && mapLoaded){
            mapLoaded = false;
            googleMap.setDialogListener(this);
            googleMap.moveCamera(CameraUpdates.newLatLng(GnssUtils.addGoogleOffset(new LatLng(latitude, longitude), mapSettings, usingMapCalibration)));
        }
        return entry;
    }

    /**
     * Assumes mapSettings is set. The menu item is enabled only if the settings hold an image
     * overlay, and its check mark mirrors displayImageOverlay.
     */
    public final void updateImageOverlayMenu(){
        if (rootView==null)return;
        Toolbar bar = rootView.findViewById(R.id.TB_map);
        Menu overFlowMenu = bar.getMenu();
        if (overFlowMenu!=null){
            overFlowMenu.findItem(R.id.map_action_mapoverlay_image)
                    .setEnabled(mapSettings.hasImageOverlay());
            overFlowMenu.findItem(R.id.map_action_mapoverlay_image).setChecked(displayImageOverlay);
        }
    }

    /**
     * Entering saves the camera, shows the cross and builds crossViewPoint, either from the
     * selected marker when moving a point or from the camera target for a new point, then centres
     * the camera on it. Leaving clears the move and new flags and the selection, then restores the
     * saved camera. Both paths end in refreshControls.
     */
    public final void setPickingMode(boolean mode){
        cross.setVisibility(mode?View.VISIBLE:View.GONE);
        if (mode){
            if (googleMap!=null){
                prevTarget = googleMap.getCameraPosition().target;
                prevZoom = googleMap.getCameraPosition().zoom;
            }
            cross.setMapPadding(mapPadding);
            cross.setDisplayCoords(prevTarget);
            if (crossViewMove) {
                // Moving requires a selected marker with an overlay wrapper. dataHaveChanged is
                // reset so later edits can be detected, and the marker is hidden so the cross
                // stands in for it.
                crossViewPoint = findOverlayWrapper(selectedMarker).toPoint();
                dataHaveChanged=false;
                selectedMarker.hide();
            }else{
                // A new point starts at the camera target with the map offset removed, so it holds
                // uncorrected coordinates, an id of -1 and the current time.
                crossViewPoint = new Point3(-1L,"",GnssUtils.removeGoogleLatitude(googleMap.getCameraPosition().target.latitude, mapSettings, usingMapCalibration),
                        GnssUtils.removeGoogleLongitude(googleMap.getCameraPosition().target.longitude, mapSettings, usingMapCalibration),0.0,0.0, -1.0,-1.0,-1.0,-1.0,
                        System.currentTimeMillis(), 0, 0, "","");
            }
            // The offset is applied again only for positioning the camera, so the stored point and
            // the on-screen cross refer to the same place.
            crossViewInitialPosition = GnssUtils.addGoogleOffset(new LatLng(crossViewPoint.getLatitude(), crossViewPoint.getLongitude()), mapSettings, usingMapCalibration);
            if (googleMap!=null){
                googleMap.moveCamera(CameraUpdates.newLatLngZoom(crossViewInitialPosition, googleMap.getZoom()));
            }

        }else{
            crossViewMove = false;
            crossViewNew = false;
            selectedMarkerType = -1;
            selectedMarker = null;
            if (googleMap!=null){
                googleMap.moveCamera(CameraUpdates.newLatLngZoom(prevTarget, prevZoom));
            }

        }
        refreshControls();

    }

    /**
     * Opens the object picker in mode 5; the reply returns as "SurveyMapFragment.EditObject". The
     * other showObjectPickerMode methods differ only in the mode number.
     */
    public final void showObjectPickerMode5(Survey data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 5, prefix + ".EditObject");
        fragment.O3(M0(), "SelectObjectFragment");
    }

    /**
     * setMapType is called only on a layer whose type differs from mapBackground, so a layer
     * already on that type is left untouched.
     */
    public final void syncMapTypes(){
        if (googleMap!=null && googleMap.getMapType()!=mapBackground){
            googleMap.setMapType(mapBackground);
        }
        if (areaLayer!=null && areaLayer.getMapType()!=mapBackground){
            areaLayer.setMapType(mapBackground);
        }
    }

    /**
     * Flips the coordinate display format only while measuring and only when srid is 4326, then
     * redraws the status and accuracy views with the new format.
     */
    public final void toggleGridOverlay(){
        if (measuring && srid==4326){
            decimal = !decimal;
            updateStatusDisplay();
            updateAccuracyViews();
        }
    }

    public final void showObjectPickerMode2(Survey data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 2, prefix + ".EditObject");
        fragment.O3(M0(), "SelectObjectFragment");
    }

    public LatLng crossViewInitialPosition = null;

    public Point3 crossViewPoint = null;

    /**
     * A disabled button is dimmed to 30% opacity as well as made non-clickable.
     */
    public final void setButtonEnabled(ImageButton button, boolean enabled){
        button.setAlpha(enabled?1f:0.3f);
        button.setEnabled(enabled);
    }

    /**
     * Acts only on a change of state, so showNetworkStatus is not repeated for the same value.
     */
    public final void setShowMapControls(boolean res){
        if (res!=networkConnected){
            networkConnected = res;
            showNetworkStatus(networkConnected);
        }
    }

    /**
     * Only a selected marker of type 0 opens the point editor; its position, height, zone and
     * point come from the marker's overlay wrapper.
     */
    public final void editSelectedPoint(){
        if (selectedMarkerType==0 && selectedMarker!=null){
            MeasureLabel entry = findOverlayWrapper(selectedMarker);
            DialogFragment fragment = EditPointFragment.newInstance(surveyData, entry.getLatitude(), entry.getLongitude(), entry.getHeight(),
                    entry.toPoint(), entry.getZone(), true, getString(R.string.edit_point), classPrefix + ".EditPoint");
            fragment.O3(M0(), "EditPointFragment");
        }
    }

    /**
     * latitude and longitude are updated on every fix because onCompassUpdate centres the camera
     * on them. The measured fields, the formatter and positionReceived change only while
     * measuring.
     */
    public final void updateTargetLocation(double lat, double lng, double altitude, double geoidHeight, double accuracy, double pdop, double hdop, double vdop) {

        this.latitude = lat;
        this.longitude = lng;
        activeSample = addOrUpdateMarker(activeSample, lat, lng, measuring?1:0);
        if (measuring){
            positionReceived = true;
            format.setGeodeticDefault(mapSettings.datum,"", lat, lng, altitude, geoidHeight);
            this.measuredLatitude = lat;
            this.measuredLongitude = lng;
            this.altitude = altitude;
            this.geoidHeight = geoidHeight;
            this.accuracy = accuracy;
            this.pdop = pdop;
            this.hdop = hdop;
            this.vdop = vdop;
            updateStatusDisplay();
        }
    }

    /**
     * Does nothing when mode equals the current state. Entering clears the selection, snapshots
     * the follow and position flags, starts GPS and sensors, resets readings and loads the survey,
     * so surveyData must be set. Leaving turns off only what was off before measuring. measuring
     * is assigned before the refresh calls so they see the new mode.
     */
    public final void setSurveyMode2(boolean mode){
        if (mode!=measuring){
            if (mode){
                selectedObject = null;
                currentSurvey = null;
                activePoint = null;
                measuringPositionIntoParent = -1;
                hasFix = false;
                firstFix = false;
                // These snapshots decide on exit whether GNSS and tracking go back off.
                currentPositionEnabledBeforeMeasuring = currentPositionEnabled;
                followingBeforeMeasuring = followEnabled;
                if (MyApplication.surveyManager!=null){
                    MyApplication.surveyManager.requestGps(classPrefix);
                }
                if (MyApplication.sensorTracker!=null){
                    MyApplication.sensorTracker.start(classPrefix);
                }
                // GNSS is switched on here only when follow mode has not already enabled it.
                if (!followEnabled){
                    setGnssEnabled(true);
                }
                resetReadings();
                finishedAveraging = false;
                accuracyReached = false;
                if (MyApplication.surveyManager!=null){
                    MyApplication.surveyManager.requestDefaultLocation();
                }
                loadSurvey(surveyData.getSurveyInfo());
            }else{
                if (!followingBeforeMeasuring){
                    setGnssEnabled(false);
                }
                if (!currentPositionEnabledBeforeMeasuring){
                    setGpsTracking(false);
                }
                // The sensor tracker keeps running after measuring while map rotation still needs
                // compass readings.
                if (!rotateEnabled){
                    if (MyApplication.sensorTracker!=null){
                        MyApplication.sensorTracker.stop(classPrefix);
                    }
                }
            }
            // The toolbar is hidden while measuring and shown again on leaving.
            setToolbarVisible(!mode);
            measuring = mode;
            refreshControls();
            updateMenuState();
            updateMeasuringPanels();
            updateTextColors();
            updateSettingsPanel(averaging);
        }
    }

    /**
     * Shape-dialog result: 0 shows the shape-added toast, anything else the cancelled toast.
     */
    @Override
    public void onDialogResult(int replyCode, Shape areaData, JobPolicy policy, String reqID){
        if (replyCode==0){
            GnssUtils.showToastText(N0(), R.drawable.shape_icon, getString(R.string.surveyshapeadded), Toast.LENGTH_LONG);
        }else{
            GnssUtils.showToastText(N0(), R.drawable.shape_icon, getString(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
        }
    }

    public final void showObjectPickerMode4(Survey data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 4, prefix + ".EditObject");
        fragment.O3(M0(), "SelectObjectFragment");
    }

    /**
     * Rotates the camera around the latest position with bearing set to the reading. With tilt
     * enabled the tilt is the absolute pitch, so a pitch of -20 gives a tilt of 20; otherwise the
     * current tilt and zoom are kept. The sky compass takes radians, so 90 degrees becomes about
     * 1.571.
     */
    public final void onCompassUpdate(float reading, float pitch){
        if (googleMap!=null && rotateEnabled && mapLoaded){
            mapLoaded = false;
            googleMap.setDialogListener(this);
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .bearing(reading)
                    .tilt(tiltEnabled ?Math.abs(pitch): googleMap.getCameraPosition().tilt)
                    .zoom(googleMap.getCameraPosition().zoom)
                    .build();
            googleMap.moveCamera(CameraUpdates.newCameraPosition(position));
        }
        if (measuring && displaySatellites){
            // rootView must be set here, since it is read without a null check.
            SkyCompassView viewCompass = (SkyCompassView)rootView.findViewById(R.id.mapview_CV_compass);
            viewCompass.setAzimut((float)Math.toRadians(reading));
        }
    }

    /**
     * Slides the toolbar off the top by its height plus the margin; with a height of 56 px and a
     * margin of 8 px that is -64. The flag changes at once, so a repeat call during the 150 ms
     * animation does not start another animation.
     */
    public final void setToolbarVisible(boolean visible){
        if (rootView!=null){
            final View toolbar = rootView.findViewById(R.id.TB_map);

            int margin = getResources().getDimensionPixelSize(R.dimen.maptoolbarmargin);
            float trY = -(toolbar.getHeight()+margin);
            if (visible){
                if (!toolbarVisible){
                    // When shown, the toolbar is first placed off screen and made visible, then
                    // animated down to 0.
                    toolbar.setTranslationY(trY);
                    toolbar.setVisibility(View.VISIBLE);
                    toolbar.animate().translationY(0f)
                            .setDuration(150)
                            .setInterpolator(new DecelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    toolbar.setTranslationY(0f);
                                }
                            });
                    toolbarVisible = true;
                }
            }else{
                if (toolbarVisible){
                    toolbar.animate().translationY(trY).setDuration(150)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // When hidden, the toolbar becomes GONE only after the slide
                                    // ends, so the animation stays visible.
                                    toolbar.setVisibility(View.GONE);
                                }
                            });
                    toolbarVisible = false;
                }
            }

        }
    }

    /**
     * Opens the route editor with the route's current marker, line colour and marker; the reply
     * returns as "SurveyMapFragment.EditRoute".
     */
    public final void editRoute(Route route){
        EditRouteFragment fragment = EditRouteFragment.newInstance(route,
                route.getMarkerColor(), route.getLineColor(), route.getMarker(),
                true, classPrefix + ".EditRoute");
        fragment.O3(M0(), "EditRouteFragment");
    }

    /**
     * Counts and the tab and mode are always stored. The constellation view and sky plot are
     * redrawn only while measuring with satellites displayed.
     */
    public final void updateSatellites(ArrayList sats,
                                  int[] numSatsInUse, int[] numSatsInView, int type, int constellations){
        satsInUse=numSatsInUse;
        satsInView=numSatsInView;
        currentTab = type;
        currentMode = constellations;
        if (measuring && displaySatellites){
            updateConstellationView();
            SkyCompassView viewCompass = (SkyCompassView)rootView.findViewById(R.id.mapview_CV_compass);
            viewCompass.setSatelittes(sats);
        }
    }

    /**
     * Widens the running box; after points (10, 20) and (12, 18) it is latitude 10..12 and
     * longitude 18..20.
     */
    public final void expandBounds(double latitude, double longitude){
        if (latitude < minLatitude) minLatitude = latitude;
        if (latitude > maxLatitude) maxLatitude = latitude;
        if (longitude < minLongitude) minLongitude = longitude;
        if (longitude > maxLongitude) maxLongitude = longitude;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActionListener){
            listener = (MapActionListener)context;
        }
    }

    public final void showObjectPickerMode3(Survey data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 3, prefix + ".EditObject");
        fragment.O3(M0(), "SelectObjectFragment");
    }

    /**
     * A null survey is accepted: the title is updated and the selection is cleared, but no redraw
     * is requested. Ids are normalized before the redraw that follows.
     */
    public final void setSurvey(Sample data){
        hasSelection = false;
        surveyData = data;
        updateToolbarTitle();
        selectedMarkerType = -1;
        selectedMarker = null;
        if (data!=null){
            surveyData.normalizeIds();
            needsRedraw = true;
            requestMapRefresh();
        }
    }

    public final void showObjectPickerMode1(Survey data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 1, prefix + ".EditObject");
        fragment.O3(M0(), "SelectObjectFragment");
    }

    /**
     * Same as the image-overlay menu, but for the WMS item, using hasWmsOverlay and
     * displayWmsOverlay.
     */
    public final void updateWmsOverlayMenu(){
        if (rootView==null)return;
        Toolbar bar = rootView.findViewById(R.id.TB_map);
        Menu overFlowMenu = bar.getMenu();
        if (overFlowMenu!=null){
            overFlowMenu.findItem(R.id.map_action_mapoverlay_wms)
                    .setEnabled(mapSettings.hasWmsOverlay());
            overFlowMenu.findItem(R.id.map_action_mapoverlay_wms)
                    .setChecked(displayWmsOverlay);
        }
    }

    /**
     * Shows the saved indirect-point dialog again and hands it the picked point for the slot in
     * selectingPoint; a null result reopens the dialog without changing it. Every temporary
     * circle, marker and line is then removed, and layers are enabled again.
     */
    public void onIndirectPointReturned(Point3 result){

        setToolbarVisible(true);
        if (indirectDialog!=null){
            indirectDialog.O3(M0(), "IndirectPointFragment");
            if (result!=null){
                indirectDialog.applyPointSelection(selectingPoint, result);
            }
        }
        selectingPoint = 0;
        setLayersEnabled(true);
        for (Iterator it = circleOverlays.iterator(); it.hasNext();) {
            MapOverlay obj = (MapOverlay)it.next();
            obj.remove();
        }
        circleOverlays.clear();
        for (Iterator it = activeOverlays.iterator(); it.hasNext();) {
            Route2 marker = (Route2) it.next();
            marker.discard();
        }
        activeOverlays.clear();
        for (Iterator it = lineOverlays.iterator(); it.hasNext();) {
            Polyline line = (Polyline) it.next();
            line.discard();
        }
        lineOverlays.clear();
        // A selected marker of type 7 is hidden again once picking ends.
        if (selectedMarker !=null && selectedMarkerType==7)selectedMarker.hide();
        refreshControls();
    }

    /**
     * Opens the removal dialog in mode 5; the reply returns as "SurveyMapFragment.RemoveArea".
     */
    public final void showRemoveAreaDialog(Survey data){
        String prefix = classPrefix;
        RemoveObjectFragment fragment = RemoveObjectFragment.newInstance(data, 5, prefix + ".RemoveArea");
        fragment.O3(M0(), "RemoveObjectFragment");
    }

    /**
     * Called once a camera move has finished: it reopens the mapLoaded gate so follow and rotate
     * moves can run, and updates the camera bounds.
     */
    @Override
    public void onReset(){
        mapLoaded = true;
        updateCameraBounds();
    }
}
