/*
 * Shows the device's current GNSS position, fix quality, satellite statistics, magnetic
 * declination and a Google map with a position marker and optional image and WMS overlays. Tracker
 * callbacks in gnssListener call setters that store values in public fields and redraw only the
 * views those values feed. displayMap and zoomToMarkers then rebuild the marker and recentre the
 * camera from the formatter's calibrated point. The map flags (mapIsReady, mapIsLoaded,
 * mapsDetailsVisible, pendingRequestForZoom) decide when map work may run, and googleMap exists
 * only after onMapReady. Registrations made in onCreate are undone in onDestroy, and the Bundle
 * keys written in onSaveInstanceState are read back in onCreate.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.GnssConstellationsView;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.mySupportMapFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.DrawableResources;
import unnamed.FullPoint;
import unnamed.GnssConstellation;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.LocationMonitor;
import unnamed.WmsTileProvider;

/**
 * Fragment that implements both map callbacks itself. onMapReady delivers the map, and onMapLoaded
 * signals that a camera move has finished rendering, which releases a queued zoom.
 */
public class CurrentPositionFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Coordinate system used for display. The value 4326 selects the WGS84 layout (lat/lon/alt
     * labels, decimal or DMS text); any other value selects the projected X/Y/Z layout. toggleCgs
     * swaps between 4326 and the CRS from settings.
     */
    public int cgs =4326;

    /**
     * Stays NaN until updateDeclination receives a location, and updateDeclinationText shows "-"
     * while it is NaN. It is boxed, so isNaN() is called on the object.
     */
    public Float declination= Float.NaN;

    /**
     * Six slots, one per constellation slot of the tracker. Only index 0 drives the text colours
     * and hasFix, and the setters replace the array reference instead of copying values into it.
     */
    public int[] gnssFixTypes = {1,1,1,1,1,1};//1 - no fix
    /**
     * Recomputed by hasAnyGnssType whenever gnssTypeExists is replaced.
     */
    public boolean hasGnssType =false;
    public int[]  satsInUse = {0,0,0,0,0,0};
    public int[]  satsInView = {0,0,0,0,0,0};
    public float[]  satsSignal = {0,0,0,0,0,0};
    public int satsGpsAlmanac;
    public int satsGpsEphemerides;
    /**
     * Only slot 0 starts as present, so before the first tracker update the constellation view
     * shows just that slot as active.
     */
    public boolean[] gnssTypeExists={true,false,false,false,false,false};

    /**
     * Chooses decimal degrees over degrees-minutes-seconds for the WGS84 lat/lon text. It has no
     * effect on the projected layout.
     */
    public boolean decimal = true;

    public GoogleMap googleMap;
    public Marker positionMarker;
    public BitmapDescriptor redMarkerIcon;
    public BitmapDescriptor greenMarkerIcon;


    public AppSettings positionConfig;

    public int redColor, greenColor;
    public PositionFragmentListener listener;

    /**
     * Child map fragment; it is found again by mapFragmentTag when the view is recreated.
     */
    public mySupportMapFragment mapFragment;
    /**
     * False only when checkMapsAvailable finds Play Services unusable; every map operation in
     * displayMap is gated on it.
     */
    public boolean mapsAvailability = true;
    /**
     * Mirrors the expanded state of the map card. While false, displayMap, zoomToMarkers and
     * updateMapOverlays return without touching the map.
     */
    public  boolean mapsDetailsVisible = true;
    /**
     * When true, every marker redraw in displayMap also recentres the camera on the position.
     */
    public boolean follow = true;
    /**
     * Starts true so the first zoom can run. zoomToMarkers sets it false just before moving the
     * camera, and onMapLoaded sets it back; while it is false, new zoom requests wait for that
     * callback.
     */
    public boolean mapIsLoaded =true;
    /**
     * Set true only in onMapReady, once googleMap is usable and createMarker can add markers.
     */
    public boolean mapIsReady =false;
    /**
     * Map type passed to GoogleMap.setMapType; it is replaced from settings in onCreate and
     * onResume.
     */
    public  int mapBackground = 4;
    /**
     * Set on every zoom request and cleared only when zoomToMarkers runs to the end; onMapLoaded
     * and onResume retry while it stays set.
     */
    public boolean pendingRequestForZoom = false;
    /**
     * Tracks whether gnssFixTypes[0] differs from 1, and selects the green or red marker icon in
     * createMarker.
     */
    public boolean hasFix = false;
    /**
     * Passed to MapUtils.addGoogleOffset when placing the marker and camera target. It is seeded
     * from the tracker in onCreate and changed by onFlagChanged with mode 0.
     */
    public boolean usingMapCalibration = false;
    /**
     * Passed to MapUtils.addPointLatitude/addPointLongitude when the formatter is refreshed. -1 is
     * the initial value; the tracker's fix type and onFlagChanged modes -1, 1 and 2 overwrite it.
     */
    public  int usingPositionCalibration = -1;

    /**
     * False until the first onLocationUpdate. While false, position, accuracy and DOP texts show
     * "-" and displayMap draws nothing.
     */
    public boolean positionReceived = false;

    /**
     * Raw position as delivered by the tracker; calibration offsets are added only when
     * updatePositionText feeds the formatter.
     */
    public double lat;
    public double lon;
    public double alt;
    public double height;
    public double accuracy;
    public double pdop;
    public double hdop;
    public double vdop;
    public Location location = new Location("gps");

    /**
     * Cached overlay description built from the image in settings. null forces updateMapOverlays
     * to decode the image again.
     */
    public GroundOverlayOptions overlayOptions= null;
    /**
     * Handles to overlays currently on the map, kept so they can be removed before a replacement
     * is added.
     */
    public GroundOverlay groundOverlay = null;
    public TileOverlay trackPolyline =null;

    /**
     * Holds the last calibrated point. displayMap and zoomToMarkers read its phi and lambda, so
     * the marker follows the most recent updatePositionText call, not the raw lat/lon fields.
     */
    public final FullPoint coordinateFormatter = new FullPoint();

    public CurrentPositionFragment() {
    
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here (false) because the fragment manager adds it to the
        // container itself.
        return inflater.inflate(R.layout.currentposition, container, false);
    }

    /**
     * A manual zoom is always animated and goes through the same pending-flag logic as automatic
     * zooms.
     */
    public void onZoomButtonClick(View v){
        zoomToMarkers(true);
    }

    /**
     * Order matters: the map fragment is set up first, then click listeners, then tracker state is
     * pulled in before refreshUi redraws every view. The host is told the layout is ready only at
     * the end.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        //Map Settings
        mapsAvailability = checkMapsAvailable(false,true,true);

        // checkMapsAvailable(false, true, true) shows the offline and no-maps toasts but not the
        // online one. It returns false only when Play Services is unavailable.
        if(mapsAvailability){
            final FragmentManager fm = getChildFragmentManager();
            // Reuses an existing map fragment by tag, so a recreated view does not add a second
            // map.
            mapFragment = (mySupportMapFragment) fm.findFragmentByTag(mapFragmentTag);
            // getMapAsync is requested only for a newly created map fragment; an existing one is
            // re-attached with replace and keeps its own map.
            if (mapFragment == null) {
                mapFragment = new mySupportMapFragment();
                mapFragment.getMapAsync(this);
                mapFragment.setRetainInstance(true);
                fm.beginTransaction()
                        .add(R.id.FLmapcontainer, mapFragment, mapFragmentTag)
                        .commit();
            }//mapFragment==null
            else {
                fm.beginTransaction()
                        .replace(R.id.FLmapcontainer, mapFragment, mapFragmentTag)
                        .commit();
            }
            mapFragment.setListener(new mySupportMapFragment.TouchListener() {
                @Override
                public void onTouch() {
                    // Stops the surrounding ScrollView from intercepting the gesture, so dragging
                    // the map pans the map instead of scrolling the page.
                    ScrollView scrollView = getView().findViewById(R.id.SV_current_position);
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
            });

            //Resize the map container once the scroll view has been laid out
            v.findViewById(R.id.SV_current_position).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on the first layout pass, so the map container is
                // resized only once, to the scroll view's measured height.
                v.removeOnLayoutChangeListener(this);
                int height = bottom-top;
                resizeMapContainer(height);
                }
            });

        }



        ((WindowView)getView().findViewById(R.id.CV_map)).setWindowViewListener(new WindowView.WindowViewListener() {
            @Override
            public void onExpandedChanged(WindowView windowView, int i) {
                // Any value other than 1 counts as collapsed and pauses all map work.
                mapsDetailsVisible = (i == 1);
            }
        });

        setupClickListeners();
        // syncFromGnssService updates fields and their own views first; refreshUi then redraws
        // everything, including views those setters do not touch.
        syncFromGnssService();
        refreshUi();


        setupTransitionAnimation();
        animateHeader();


        // listener is set only when the host implements PositionFragmentListener (see onAttach).
        if(listener != null){
            listener.onLayoutReady();
        }

    }

    /**
     * Pulls the tracker's current state into the fragment instead of waiting for callbacks.
     * Constellation presence, fix types and signal, and satellite counts are set in that order,
     * and each setter refreshes its own views.
     */
    public final void syncFromGnssService() {
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.requestLocationFix(2, false);
            setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
            setFixTypesAndSignal(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
            setSatelliteCounts(
                    MyApplication.locationTracker.getUsedSatCounts(),
                    MyApplication.locationTracker.getVisibleSatCounts(),
                    MyApplication.locationTracker.getVisibleTotal(),
                    MyApplication.locationTracker.getUsedTotal()
            );

            if (MyApplication.locationTracker.isFirstFixReceived()) {
                // The coordinates are the uncalibrated ones the fragment already holds, not the
                // service's; only accuracy and DOPs are read from the service. positionReceived is
                // not changed here, so the text stays "-" until the first position callback.
                setPositionValues(
                        lat,
                        lon,
                        alt,
                        height,
                        MyApplication.locationTracker.getAccuracy(),
                        MyApplication.locationTracker.getPdop(),
                        MyApplication.locationTracker.getHdop(),
                        MyApplication.locationTracker.getVdop()
                );
            }
        }
    }

    /**
     * Redraws every view from the current fields. Each update method checks for missing views, so
     * the calls can run in any order, except that updatePositionText must come before displayMap
     * so the marker uses the refreshed formatter point.
     */
    public final void refreshUi() {
        updateCgsButton();
        updateGnssConstellations();
        updateLabels();
        updateDegsexControls();
        updatePositionColors();
        updatePositionText();
        updateAccuracyText();
        updateDopText();
        displayMap();
        updateDeclinationText();
    }

    /**
     * The new container height is scroll height minus card height plus the container's current
     * height, so the card grows to exactly fill the scroll view. Example: scroll view 1200, card
     * 800 containing a 500 container; the container becomes 900 and the card becomes 300 + 900 =
     * 1200.
     */
    public final void resizeMapContainer(int height) {
        if (getView() != null && getView().findViewById(R.id.FLmapcontainer) != null) {
            ViewGroup.LayoutParams layoutParams = getView().findViewById(R.id.FLmapcontainer).getLayoutParams();
            layoutParams.height = height - getView().findViewById(R.id.CV_map).getHeight() + getView().findViewById(R.id.FLmapcontainer).getHeight();
            getView().findViewById(R.id.FLmapcontainer).setLayoutParams(layoutParams);
        }
    }


    /**
     * Configures the shared header animation to wait 500 ms and then run for 250 ms. It also
     * enables CHANGING transitions on the scroll container, so size changes of its children, such
     * as the map card expanding, are animated.
     */
    public final void setupTransitionAnimation(){
        slideAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        slideAnimation.setStartOffset(500);
        slideAnimation.setDuration(250);

        if(getView() != null){
            ((LinearLayout)getView().findViewById(R.id.survey_details_LLscrollcontainer)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }

    }//setupTransitionAnimation


    /**
     * The CGS button animation is delayed 750 ms, which equals the header's 500 ms offset plus its
     * 250 ms duration, so it starts as the header slide ends.
     */
    public final void animateHeader(){
        //Animate header when View is ready
        if(getView() != null) {
            getView().findViewById(R.id.si_LL_header).startAnimation(slideAnimation);
            ((CGSButtonView) getView().findViewById(R.id.CGS_button)).playAnimationDelayed(750);
        }
    }


    /**
     * Slides a view from one full height above its place (Y = -1.0 of itself) down to its resting
     * position; X does not change.
     */
    public final Animation slideAnimation =
            new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps all fields across configuration changes. The Bundle restore
        // below covers the case where a new instance is created.
        setRetainInstance(true);

        // Registers for position and constellation callbacks and seeds both calibration flags from
        // the tracker. A restored Bundle may overwrite those flags just below.
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.addListener(gnssListener);
            // The client name must match the one passed to unregisterClient in onDestroy.
            MyApplication.locationTracker.requestGps("CurrentPositionFragment");
            MyApplication.locationTracker.resumeRequests();
            usingMapCalibration = MyApplication.locationTracker.hasFix();
            usingPositionCalibration = MyApplication.locationTracker.getFixType();
        }
        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.addListener(connectivityListener);
        }

        // Arrays missing from the Bundle fall back to the same defaults as the field initializers,
        // so later indexing of slot 0 does not meet a null array.
        if(savedInstanceState != null){
            //Only if bundle is not empty, i.e restoring destroyed fragment

            positionReceived = savedInstanceState.getBoolean("positionReceived");
            decimal = savedInstanceState.getBoolean("decimal");
            cgs = savedInstanceState.getInt("cgs");
            declination = savedInstanceState.getFloat("declination");

            gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
            if(gnssFixTypes == null ){
                gnssFixTypes = new int[]{1,1,1,1,1,1};
            }

            hasGnssType = hasAnyGnssType();

            satsInUse = savedInstanceState.getIntArray("satsInUse");
            if(satsInUse == null ){
                satsInUse = new int[]{0,0,0,0,0,0};
            }
            satsInView = savedInstanceState.getIntArray("satsInView");
            if(satsInView == null ){
                satsInView = new int[]{0,0,0,0,0,0};
            }

            satsSignal = savedInstanceState.getFloatArray("satsSignal");
            if(satsSignal == null ){
                satsSignal = new float[]{0,0,0,0,0,0};
            }

            satsGpsAlmanac =  savedInstanceState.getInt("satsGpsAlmanac");
            // The key spelling must match the one written in onSaveInstanceState.
            satsGpsEphemerides = savedInstanceState.getInt("satsGpsEphimerides");
            gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");
            lat = savedInstanceState.getDouble("lat");
            lon = savedInstanceState.getDouble("lon");
            alt = savedInstanceState.getDouble("alt");
            height = savedInstanceState.getDouble("height");
            accuracy = savedInstanceState.getDouble("accuracy");
            pdop = savedInstanceState.getDouble("pdop");
            hdop = savedInstanceState.getDouble("hdop");
            vdop = savedInstanceState.getDouble("vdop");
            location = savedInstanceState.getParcelable("location");
            if(location == null){
                location = new Location("gps");
            }
            // Defaults passed here match the field initializers, so a Bundle without a key leaves
            // the state as a fresh fragment would have it.
            mapsAvailability = savedInstanceState.getBoolean("mapsAvailability", true);
            mapsDetailsVisible = savedInstanceState.getBoolean("mapsDetailsVisible", true);
            follow = savedInstanceState.getBoolean("follow", true);
            mapIsLoaded = savedInstanceState.getBoolean("mapIsLoaded", true);
            mapIsReady = savedInstanceState.getBoolean("mapIsReady", false);
            mapBackground = savedInstanceState.getInt("mapBackground",mapBackground);
            hasFix = savedInstanceState.getBoolean("hasFix", false);
            pendingRequestForZoom = savedInstanceState.getBoolean("pendingRequestForZoom",pendingRequestForZoom);
            usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration",usingMapCalibration);
            usingPositionCalibration = savedInstanceState.getInt("usingPositionCalibration",usingPositionCalibration);

        }//savedInstanceState !=null

        //Init Color values
        loadColors();

        //Load settings
        positionConfig= MapUtils.loadSettings(getActivity());
        // Settings are loaded after the Bundle restore; the map type and the formatter's CRS
        // always come from settings. setMapBackground only stores the value until googleMap
        // exists.
        setMapBackground(positionConfig.mapBackground);
        coordinateFormatter.setPrefags(positionConfig.crsCode);

    }//onCreate


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Detaches the expand callback set in onViewCreated before the view hierarchy goes away.
     */
    @Override
    public void onDestroyView() {
        ((WindowView)getView().findViewById(R.id.CV_map)).clearListener();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.removeRequester("CurrentPositionFragment");
            // Undoes the registrations made in onCreate, so the tracker and network monitor stop calling
            // into this fragment.
            MyApplication.locationTracker.removeListener(gnssListener);
        }
        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.removeListener(connectivityListener);
        }
    }


    /**
     * Builds green and red variants of the point marker by multiplying the drawable with a colour
     * filter and drawing it into an ARGB bitmap of its intrinsic size. If the drawable cannot be
     * loaded, the untinted resource is used for both. It runs from onMapReady, before any marker
     * can be created.
     */
    public final void createMarkerIcons(){

        //Create marker icons with color filter

        Drawable drawable;
        // The theme-aware getDrawable overload exists from API 21; older devices go through
        // DrawableResources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(R.drawable.pointmarker, getActivity().getTheme());
        } else{
            drawable = DrawableResources.getDrawable(getContext(), R.drawable.pointmarker);
        }

        if(drawable != null){
            Canvas canvas = new Canvas();

            Bitmap srcBmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),  Bitmap.Config.ARGB_8888);
            // MULTIPLY keeps the drawable's shading and alpha while tinting it with the filter
            // colour.
            drawable.setColorFilter(0xFF00FF33, PorterDuff.Mode.MULTIPLY);
            canvas.setBitmap(srcBmap);

            // Bounds must be set before draw; a drawable's default bounds are empty, so nothing
            // would be painted into the bitmap.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);

            greenMarkerIcon = BitmapDescriptorFactory.fromBitmap(srcBmap);

            //Create red marker with filter
            if(Build.VERSION.SDK_INT >= (Build.VERSION_CODES.LOLLIPOP)) {
                // The drawable is loaded again for the red icon and drawn into a new bitmap, so
                // the green descriptor keeps its own pixels.
                drawable = getResources().getDrawable(R.drawable.pointmarker, getActivity().getTheme());
            } else{
                drawable = DrawableResources.getDrawable(getContext(), R.drawable.pointmarker);
            }

            if(drawable != null) {
                drawable.setColorFilter(0xFFFF1633, PorterDuff.Mode.MULTIPLY);
                srcBmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(srcBmap);

                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                drawable.draw(canvas);

                redMarkerIcon = BitmapDescriptorFactory.fromBitmap(srcBmap);
            }
            else {
                redMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
            }
        }
        else{
            greenMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
            redMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
        }

    }

    /**
     * Needs a live view; it is called only from onViewCreated. Long clicks show each control's
     * content description as a toast instead of acting.
     */
    public final void setupClickListeners() {
        getView().findViewById(R.id.CGS_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCgs();
            }
        });

        //Long click show button content description
        getView().findViewById(R.id.CGS_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), 0, view.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });

        getView().findViewById(R.id.TR_latitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both rows share one flag, so tapping either row switches latitude and longitude
                // together.
                decimal = !decimal;
                updatePositionText();
            }
        });

        //Long click
        getView().findViewById(R.id.TR_latitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), R.drawable.degsex_dark, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        getView().findViewById(R.id.TR_longitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decimal = !decimal;
                updatePositionText();
            }
        });

        //Long click
        getView().findViewById(R.id.TR_longitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), R.drawable.degsex_dark, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        //ZoomButton onClick
        getView().findViewById(R.id.IBzoomtopoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onZoomButtonClick(view);
            }
        });

        getView().findViewById(R.id.IBzoomtopoint).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Toggling follow does not move the camera itself; the next displayMap recentres
                // if follow is on.
                follow = !follow;
                //Announce follow mode on/off
                MapUtils.showToastResource(view.getContext(), 0, follow ? R.string.follow_on : R.string.follow_off , Toast.LENGTH_LONG);
                updateFollowIcon();
                return true;
            }
        });
    }

    public final void updateFollowIcon() {
        if(getView()!=null && getView().findViewById(R.id.IBzoomtopoint) != null){
            ((ImageButton)getView().findViewById(R.id.IBzoomtopoint)).setImageResource(follow? R.drawable.pointmarker_zoom_follow :R.drawable.pointmarker_zoom);//change zoom icon when follow on/off
        }
    }

    public final void loadColors() {
        // The theme-aware getColor overload exists from API 23; older releases use the deprecated
        // overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            greenColor = getResources().getColor(R.color.green_A700, getContext().getTheme());
            redColor = getResources().getColor(R.color.red_A700, getContext().getTheme());
        }
        else{
            greenColor = getResources().getColor(R.color.green_A700);
            redColor = getResources().getColor(R.color.red_A700);
        }
    }

    /**
     * All nine value views turn red while gnssFixTypes[0] is 1 (no fix) and green otherwise.
     * Nothing is recoloured unless every view is present.
     */
    public final void updatePositionColors() {
        //Change color of Position related Text Views
        if(getView() != null
                && getView().findViewById(R.id.TVcurrlat)!= null
                && getView().findViewById(R.id.TVcurrlon)!= null
                && getView().findViewById(R.id.TVcurralt)!= null
                && getView().findViewById(R.id.TVcurrhei)!= null
                && getView().findViewById(R.id.TVcurracc)!= null
                && getView().findViewById(R.id.TVcurrpdop)!= null
                && getView().findViewById(R.id.TVcurrhdop)!= null
                && getView().findViewById(R.id.TVcurrvdop)!= null
                && getView().findViewById(R.id.TVcurrdec)!= null){
            ((TextView) getView().findViewById(R.id.TVcurrlat)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurrlon)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurralt)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurrhei)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurracc)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurrpdop)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurrhdop)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurrvdop)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.TVcurrdec)).setTextColor(gnssFixTypes[0]==1 ? redColor : greenColor);
        }
    }

    public final void updateCgsButton(){
        if(getView() != null && getView().findViewById(R.id.CGS_button) != null) {
            // Passes 0 to setCoordSystem for WGS84 and 1 for a projected system; the projected
            // name comes from the settings CRS code.
            if(cgs == 4326){
                //WGS84
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setCoordSystem(0, true);
            }
            else{
                //Projected coordinate system from settings
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setText(MapUtils.getCoordinateSystemName(getActivity(), cgs));
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * The lat/lon rows and the degsex spinner are active only for WGS84, because the projected
     * branch of updatePositionText ignores the decimal flag.
     */
    public final void updateDegsexControls(){
        if(getView() != null && getView().findViewById(R.id.TR_latitude) != null && getView().findViewById(R.id.TR_longitude) != null && getView().findViewById(R.id.spinner_degsex) != null) {
            getView().findViewById(R.id.TR_latitude).setClickable(cgs == 4326);
            getView().findViewById(R.id.TR_latitude).setLongClickable(cgs == 4326);

            getView().findViewById(R.id.TR_longitude).setClickable(cgs == 4326);
            getView().findViewById(R.id.TR_longitude).setLongClickable(cgs == 4326);

            getView().findViewById(R.id.spinner_degsex).setVisibility( cgs == 4326 ? View.VISIBLE:View.GONE );
        }
    }


    public final void updateLabels(){
        if(getView() != null
                && getView().findViewById(R.id.TVcurrlatlabel) != null
                && getView().findViewById(R.id.TVcurrlonlabel) != null
                && getView().findViewById(R.id.TVcurraltlabel) != null){
            ((TextView)getView().findViewById(R.id.TVcurrlatlabel)).setText( getString(cgs == 4326 ?
                    R.string.lat : R.string.x));

            ((TextView)getView().findViewById(R.id.TVcurrlonlabel)).setText( getString(cgs == 4326 ?
                    R.string.lon : R.string.y));

            ((TextView)getView().findViewById(R.id.TVcurraltlabel)).setText( getString(cgs == 4326 ?
                    R.string.alt : R.string.z));
        }
    }


    /**
     * The arrays are handed over by reference, so the view shows whatever the fields hold when it
     * draws.
     */
    public final void updateGnssConstellations(){
        if(getView() != null && getView().findViewById(R.id.currentPosition_GC_constellations) != null){
            ((GnssConstellationsView) getView().findViewById(R.id.currentPosition_GC_constellations)).setActiveConstellations(gnssTypeExists);
            ((GnssConstellationsView) getView().findViewById(R.id.currentPosition_GC_constellations)).setSignalData(gnssFixTypes, satsSignal);
            ((GnssConstellationsView) getView().findViewById(R.id.currentPosition_GC_constellations)).setCounts(satsInUse, satsInView, satsGpsAlmanac, satsGpsEphemerides);
        }
    }

    /**
     * One decimal in US locale, so the separator is always a point; for example a pdop of 1.26 is
     * shown as "1.3".
     */
    public final void updateDopText(){
        if(getView() != null
                && getView().findViewById(R.id.TVcurrpdop) != null
                && getView().findViewById(R.id.TVcurrhdop) != null
                && getView().findViewById(R.id.TVcurrvdop) != null) {
            ((TextView) getView().findViewById(R.id.TVcurrpdop)).setText(
                    positionReceived ? String.format(Locale.US, "%.1f", pdop) : "-");
            ((TextView) getView().findViewById(R.id.TVcurrhdop)).setText(
                    positionReceived ? String.format(Locale.US, "%.1f", hdop) : "-");
            ((TextView) getView().findViewById(R.id.TVcurrvdop)).setText(
                    positionReceived ? String.format(Locale.US, "%.1f", vdop) : "-");
        }
    }

    /**
     * Distance formatting follows positionConfig.units; text shows "-" until the first position.
     */
    public final void updateAccuracyText(){
        if(getView() != null && getView().findViewById(R.id.TVcurracc) != null){
            ((TextView)getView().findViewById(R.id.TVcurracc)).setText(
                    positionReceived?
                            MapUtils.formatDistance(getContext(), positionConfig.units, accuracy, 2, true)
                            :"-");
        }
    }

    /**
     * Two decimals in US locale followed by the degree string; for example 3.456 becomes "3.46"
     * plus the degree suffix.
     */
    public final void updateDeclinationText(){
        if(getView() != null && getView().findViewById(R.id.TVcurrdec) != null){
            ((TextView)getView().findViewById(R.id.TVcurrdec)).setText(
                    !declination.isNaN()?
                            String.format(Locale.US,"%.2f", declination)+getString(R.string.degrees)
                            :"-");
        }
    }


    /**
     * The formatter is refreshed only after a position has arrived, and it is refreshed even when
     * there is no view. displayMap and zoomToMarkers depend on it holding the calibrated point,
     * with addPointLatitude/addPointLongitude applying the position calibration selected by
     * usingPositionCalibration.
     */
    public final void updatePositionText(){

        if (positionReceived) {
            coordinateFormatter.setGeodeticDefault(positionConfig.crsCode, "",
                    MapUtils.addPointLatitude(lat, positionConfig, usingPositionCalibration),
                    MapUtils.addPointLongitude(lon, positionConfig, usingPositionCalibration),
                    alt,  height);
        }

        if(getView() != null) {
            // In the WGS84 layout, the latitude and longitude text switches between
            // decimal-with-unit and DMS forms; altitude is labelled as geoid altitude.
            if(cgs == 4326){
                //WGS84
                ((TextView) getView().findViewById(R.id.TVcurrlat)).setText(
                        positionReceived ?
                                (decimal ? coordinateFormatter.formatPhiWithUnit(true)
                                         : coordinateFormatter.phiDms()) : "-");

                ((TextView) getView().findViewById(R.id.TVcurrlon)).setText(
                        positionReceived ?
                                (decimal ? coordinateFormatter.formatLambdaWithUnit(true)
                                        : coordinateFormatter.lambdaDms()) : "-");

                ((TextView) getView().findViewById(R.id.TVcurralt)).setText(
                        positionReceived ? coordinateFormatter.formatAlt(getContext(), positionConfig.units, true)+" "+getString(R.string.altgeoid) : "-");
            }
            else{
                //Projected coordinate system i.e. (X,Y,Z)
                ((TextView) getView().findViewById(R.id.TVcurrlat)).setText(
                        positionReceived ? coordinateFormatter.formatFullCoordinate(getContext(), positionConfig.unitsEnz, true) : "-");

                ((TextView) getView().findViewById(R.id.TVcurrlon)).setText(
                        positionReceived ? coordinateFormatter.formatGy(getContext(), positionConfig.unitsEnz, true) : "-");

                ((TextView) getView().findViewById(R.id.TVcurralt)).setText(
                        positionReceived ? coordinateFormatter.formatGz(getContext(), positionConfig.unitsEnz, true) + " "+getString(R.string.altgeoid) : "-");

            }


            ((TextView) getView().findViewById(R.id.TVcurrhei)).setText(
                    positionReceived ?
                            coordinateFormatter.formatHeight(getContext(), positionConfig.units, true)+" "+getString(R.string.altmsl) : "-");
        }       //getView() != null
    }



    /**
     * Stores the arrays, recolours the texts and updates the constellation view. It then changes
     * hasFix only when slot 0 crosses between "no fix" (1) and any other value. Example: slot 0
     * goes from 1 to 3 while hasFix is false, so hasFix becomes true and an existing marker is
     * redrawn green; repeated calls with the same state cause no redraw.
     */
    public final void setFixTypesAndSignal(int[] newGnssFixTypes, float[] newSatsSignal){
        gnssFixTypes = newGnssFixTypes;
        satsSignal = newSatsSignal;

        updatePositionColors();
        updateGnssConstellations();

        if(gnssFixTypes[0] == 1 && hasFix == true){
            hasFix = false;
            if(positionMarker != null) {
                displayMap();
            }
        }
        else if(gnssFixTypes[0] != 1 && hasFix == false){
            hasFix = true;
            if(positionMarker != null) {
                displayMap();
            }
        }
    }

    public final void setGnssTypeExists(boolean[] newTypeExists){
        gnssTypeExists=newTypeExists;
        hasGnssType = hasAnyGnssType();
        updateGnssConstellations();
    }

    /**
     * Stores counts and refreshes only the constellation view; no text or map depends on these
     * values.
     */
    public final void setSatelliteCounts(int[] newSatsInUse, int[] newSatsInView, int newGpsAlmanac, int newGpsEphemerides){
        satsInUse = newSatsInUse;
        satsInView = newSatsInView;
        satsGpsAlmanac = newGpsAlmanac;
        satsGpsEphemerides = newGpsEphemerides;
        updateGnssConstellations();
    }

    /**
     * updatePositionText must run before displayMap, because it refreshes the formatter point that
     * the marker and camera use.
     */
    public final void setPositionValues(double newLat, double newLon, double newAlt, double newHeight, double newAccuracy, double newPdop, double newHdop, double newVdop){
        lat = newLat;
        lon = newLon;
        alt = newAlt;
        height = newHeight;
        accuracy = newAccuracy;
        pdop = newPdop;
        hdop = newHdop;
        vdop = newVdop;
        updatePositionText();
        updateAccuracyText();
        updateDopText();
        displayMap();
    }

    /**
     * A null location or a missing tracker leaves the previous declination in place.
     */
    public final void updateDeclination(Location newLocation){
        if(newLocation != null && MyApplication.locationTracker != null){
            declination = MyApplication.locationTracker.getMagneticDeclination(newLocation);
            updateDeclinationText();
        }
    }

    /**
     * Returns false for an array with no true entries, including an empty array.
     */
    public final boolean hasAnyGnssType(){
        for(boolean gnssType: gnssTypeExists){
            if(gnssType==true){
                return true;
            }
        }
        return false;
    }//hasAnyGnssType


    /**
     * Tag used to find the map fragment in the child fragment manager; it is initialized at
     * construction, before onViewCreated uses it.
     */
    public final String mapFragmentTag = "mySupportMapFragment";

    /**
     * Implemented by the host to learn when onViewCreated has finished setting up the view.
     */
    public interface PositionFragmentListener {
        void onLayoutReady();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface leave listener null, and onLayoutReady is
        // skipped.
        if(context instanceof PositionFragmentListener){
            this.listener = (PositionFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a host that is no longer attached.
        listener = null;
    }


    /**
     * Settings are reloaded on every resume, and the previous copy is kept to detect overlay
     * changes. A projected display adopts the current settings CRS, while WGS84 stays as it is.
     * The formatter's conversion is updated before the texts are redrawn, so the new CRS shows at
     * once.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppSettings previousPositionConfig = positionConfig;

        //Load settings
        positionConfig=MapUtils.loadSettings(getActivity());

        if(cgs != 4326){
            //Get default coordinate system from settings if
            //different than WGS84
            cgs = positionConfig.crsCode;
        }

        // Only an initialized formatter whose CRS differs from settings is converted; otherwise
        // the next updatePositionText sets it.
        if(coordinateFormatter.isInitialized() && coordinateFormatter.getPrefags() != positionConfig.crsCode){
            coordinateFormatter.updateConversion(positionConfig.crsCode);
        }

        updateCgsButton();
        updatePositionText();
        updateAccuracyText();

        setMapBackground(positionConfig.mapBackground);
        displayMap();

        updateFollowIcon();

        // Any change to the image URI, its corner coordinates or its transparency drops the cached
        // options, so updateMapOverlays decodes and places the image again. For example,
        // transparency changing from 0.3 to 0.5 forces a rebuild, while unchanged settings reuse
        // the cached bitmap.
        if(!previousPositionConfig.imageUri.equals(positionConfig.imageUri)
                || !previousPositionConfig.ulLat.equals(positionConfig.ulLat)
                || !previousPositionConfig.ulLon.equals(positionConfig.ulLon)
                || !previousPositionConfig.brLat.equals(positionConfig.brLat)
                || !previousPositionConfig.brLon.equals(positionConfig.brLon)
                || previousPositionConfig.imageTransparency != positionConfig.imageTransparency) {
            overlayOptions = null;
        }
        updateMapOverlays();

        // Retries a zoom that could not run earlier, for example because the map card was
        // collapsed or the map was not ready.
        if(pendingRequestForZoom == true){
            zoomToMarkers(true);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key here must match the key read back in onCreate.
        outState.putBoolean("positionReceived", positionReceived);
        outState.putBoolean("decimal",decimal);
        outState.putInt("cgs",cgs);
        outState.putFloat("declination", declination);

        outState.putIntArray("gnssFixTypes", gnssFixTypes);
        outState.putIntArray("satsInUse",satsInUse);
        outState.putIntArray("satsInView",satsInView);
        outState.putFloatArray("satsSignal", satsSignal);
        outState.putInt("satsGpsAlmanac", satsGpsAlmanac);
        outState.putInt("satsGpsEphimerides", satsGpsEphemerides);
        outState.putBooleanArray("gnssTypeExists", gnssTypeExists);

        outState.putDouble("lat",lat);
        outState.putDouble("lon",lon);
        outState.putDouble("alt",alt);
        outState.putDouble("height",height);
        outState.putDouble("accuracy",accuracy);
        outState.putDouble("pdop",pdop);
        outState.putDouble("hdop",hdop);
        outState.putDouble("vdop",vdop);
        outState.putParcelable("location",location);

        outState.putBoolean("mapsAvailability", mapsAvailability);
        outState.putBoolean("mapsDetailsVisible",mapsDetailsVisible);
        outState.putBoolean("follow", follow);

        outState.putBoolean("mapIsLoaded", mapIsLoaded);
        outState.putBoolean("mapIsReady", mapIsReady);

        outState.putInt("mapBackground", mapBackground);

        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("pendingRequestForZoom", pendingRequestForZoom);
        outState.putBoolean("usingMapCalibration", usingMapCalibration);
        outState.putInt("usingPositionCalibration", usingPositionCalibration);
    }

    /**
     * Switches between WGS84 and the settings CRS. If the settings CRS is itself 4326, the value
     * stays 4326. The map is not touched, because the marker position does not depend on the
     * display system.
     */
    public void toggleCgs(){
        cgs = cgs == 4326 ? positionConfig.crsCode : 4326;

        updateCgsButton();
        updateLabels();
        updateDegsexControls();
        updatePositionText();
    }


    /**
     * Runs only when maps are available, the card is expanded, the map is ready and a position has
     * arrived. Each run removes the old marker and adds a new one at the formatter's point, and
     * recentres when follow is on.
     */
    public final void  displayMap(){
        Log.d("MobileTopographerGIS", "CurrentPositionFragment.displayMap() mapsAvailabilty="+mapsAvailability+" mapsDetailsVisible:"+mapsDetailsVisible+" follow:"+follow);
        if(mapsAvailability && mapsDetailsVisible && mapIsReady && positionReceived==true)
        {
            try{
                if(positionMarker != null) {
                    positionMarker.remove();
                }

                //Add position Marker
                positionMarker = createMarker(coordinateFormatter.phi, coordinateFormatter.lambda, hasFix);

                if(follow == true ) {
                    zoomToMarkers(true);
                }
            }
            catch(Exception e){
            }
        }
    }//displayMap


    /**
     * Needs googleMap from onMapReady and the icons from createMarkerIcons. The marker is shifted
     * by addGoogleOffset when map calibration is on, centred on its anchor, and drawn at z 5,
     * above the tile overlay (1) and the image overlay (2).
     */
    public Marker createMarker(double phi, double lambda, boolean fixed) {

        LatLng position = new LatLng(phi, lambda);

        //Adjust marker position
        position = MapUtils.addGoogleOffset(position, positionConfig, usingMapCalibration);

        return googleMap.addMarker(new MarkerOptions()
                .icon(fixed ? greenMarkerIcon : redMarkerIcon)
                .zIndex(5)
                .position(position)
                .anchor(0.5f, 0.5f));
    }


    /**
     * Recentres on the formatter's point while keeping the current zoom level. With no marker, it
     * only clears the pending flag. Example: a second position arrives while the previous
     * animation is still rendering; mapIsLoaded is false, so the callback is re-registered, the
     * request stays pending, and onMapLoaded runs the zoom again.
     */
    public final void zoomToMarkers(boolean animated){
        Log.d("MobileTopographerGIS", "CurrentPositionFragment.zoomToMarkers() mapsDetailsVisible:"+mapsDetailsVisible+" mapIsLoaded:" + mapIsLoaded +" mapIsReady:"+ mapIsReady );

        // The flag is set first and cleared only at the end, so any early return leaves the zoom
        // pending; onMapLoaded and onResume retry it.
        pendingRequestForZoom = true;

        if(mapIsLoaded == false){
            if(googleMap!= null){
                googleMap.setOnMapLoadedCallback(this);//when finished, zoomToMarkers is called again by onMapLoaded
            }
            return;
        }

        if(googleMap == null || mapsDetailsVisible==false || mapIsReady == false)
            return;

        float zoom = googleMap.getCameraPosition().zoom;

        if(positionMarker != null ){
            // Cleared before the camera moves, so further requests queue until onMapLoaded reports
            // that the move has rendered.
            mapIsLoaded = false;
            if (animated == true){
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        MapUtils.addGoogleOffset(new LatLng(coordinateFormatter.phi, coordinateFormatter.lambda), positionConfig, usingMapCalibration), zoom));
            }
            else{
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        MapUtils.addGoogleOffset(new LatLng(coordinateFormatter.phi, coordinateFormatter.lambda), positionConfig, usingMapCalibration), zoom));
            }
        }
        pendingRequestForZoom = false;
    }//zoomToMarkers


    /**
     * Releases the zoom gate, then replays a queued zoom.
     */
    @Override
    public void onMapLoaded() {
        Log.d("MobileTopographerGIS", "CurrentPositionFragment.onMapLoaded()...");
        mapIsLoaded = true;
        if(pendingRequestForZoom == true){
            zoomToMarkers(true);
        }
    }


    /**
     * Stores the map type and applies it at once if the map exists; otherwise onMapReady applies
     * it.
     */
    public final void  setMapBackground(int mapType){
        mapBackground = mapType;
        applyMapBackground();
    }//setMapType


    public final void  applyMapBackground(){
        // setMapType is called only when the type actually differs from the map's current type.
        if(googleMap != null && mapBackground!= googleMap.getMapType()) {
            googleMap.setMapType(mapBackground);
        }
    }//setMapbackground


    /**
     * Receives tracker callbacks and routes each to the setter that owns the affected fields.
     */
    public final LocationTracker.TrackerListener gnssListener = new LocationTracker.TrackerListener() {
        @Override
        public void onFlagChanged(int mode, boolean enabled) {
            // Modes -1, 1 and 2 are stored as the position calibration, and mode 0 sets map
            // calibration from enabled. Any other mode changes nothing but still redraws the text
            // and marker.
            if (mode == -1) {
                usingPositionCalibration = mode;
            } else if (mode == 0) {
                usingMapCalibration = enabled;
            } else if (mode == 1 || mode == 2) {
                usingPositionCalibration = mode;
            }
            updatePositionText();
            displayMap();
        }

        @Override
        public void onLocation(Location loc) {
            // Raw location callbacks are used only for declination; position values arrive through
            // onLocationUpdate.
            updateDeclination(loc);
        }

        @Override
        public void onConstellationStats(int[] fixType, float[] snr, float[] signal) {
            if (MyApplication.locationTracker != null) {
                // The fix types and the signal array are both taken from this callback.
                setFixTypesAndSignal(fixType, signal);
            }
        }

        @Override
        public void onEvent(int listenerType) {
            // Only event types -5, -1 and 1 trigger a full re-read of counts, constellation
            // presence and fix data from the tracker; other types are ignored.
            if (listenerType == -5 ||
                    listenerType == -1 ||
                    listenerType == 1) {
                if (MyApplication.locationTracker != null) {
                    setSatelliteCounts(
                            MyApplication.locationTracker.getUsedSatCounts(),
                            MyApplication.locationTracker.getVisibleSatCounts(),
                            MyApplication.locationTracker.getVisibleTotal(),
                            MyApplication.locationTracker.getUsedTotal());
                    setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                    setFixTypesAndSignal(MyApplication.locationTracker.getConstellationFixType(),
                            MyApplication.locationTracker.getSnrSums());
                }
            }
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean active) {
            if (MyApplication.locationTracker != null) {
                // The callback's arguments are not used; the full presence array is read from the
                // tracker again.
                setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
            }
        }

        @Override
        public void onLocationUpdate(double newLat, double newLon, double newAlt, double newHeight, double accuracy, long time, double pdop, double hdop, double vdop, int fixType, int numSats) {
            // Must be set before setPositionValues, otherwise the texts would stay "-" and
            // displayMap would skip the marker.
            positionReceived = true;
            setPositionValues(newLat, newLon, newAlt, newHeight, accuracy, pdop, hdop, vdop);
        }

        @Override
        public void onSatellites(ArrayList satellites, int usedCount, int viewCount, int[] newSatsInUse, int[] newSatsInView, int gpsAlmanac, int gpsEphemerides) {
            if (MyApplication.locationTracker != null) {
                setSatelliteCounts(newSatsInUse, newSatsInView, gpsAlmanac, gpsEphemerides);
            }
        }
    };

    public final LocationMonitor.Listener connectivityListener = new LocationMonitor.Listener() {
        @Override
        public void onNetworkChanged(boolean available) {
            // Re-evaluated on every network change and shows the online or offline toast, but it
            // does not redraw the map.
            mapsAvailability = checkMapsAvailable(true, true, true);
        }
    };

    public final boolean checkMapsAvailable(boolean showOnlineMessage, boolean showOfflineMessage, boolean checkSystemMaps) {
        // isGooglePlayServicesAvailable returns 0 on success. When Play Services is missing and
        // checkSystemMaps is false, the method falls through and returns true without a toast.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != 0){
            if(checkSystemMaps == true) {
                MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark, R.string.nomaps, Toast.LENGTH_LONG);
                return false;
            }
        }
        else if(MyApplication.locationMonitor != null && MyApplication.locationMonitor.isConnected()) {
            if (showOnlineMessage == true) {
                MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark, R.string.mapsonline, Toast.LENGTH_LONG);
            }
        }
        else{
            if(showOfflineMessage == true) {
                MapUtils.showToastResource(getContext(), 0, R.string.mapsoffline, Toast.LENGTH_LONG);
            }
        }

        return true;
    }

    /**
     * Places the optional image overlay and WMS tile overlay according to settings, removing the
     * old ones first. It is called from onResume and onMapReady; if the map is not ready yet, the
     * image options are still built and cached for the next call.
     */
    public final void updateMapOverlays()
    {
        if(mapsDetailsVisible == false){
            return;
        }

        if(positionConfig.imageOverlay == true){
            Bitmap bitmap;

            // Options are built once and reused until onResume drops them after an overlay setting
            // changes.
            if(overlayOptions == null && positionConfig.hasOverlayImage() == true){
                // Create image overlay only once for each locally stored image URI
                try {
                    InputStream inputStream = getContext().getContentResolver().openInputStream(Uri.parse(positionConfig.imageUri));
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        // The stream is closed in finally, so it is released even when decoding
                        // throws.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                    // LatLngBounds takes the south-west corner then the north-east corner, built
                    // here as (bottom-right lat, upper-left lon) and (upper-left lat, bottom-right
                    // lon). Example: corners at ul (40.2, -3.8) and br (40.1, -3.6) give
                    // south-west (40.1, -3.8) and north-east (40.2, -3.6).
                    overlayOptions = new GroundOverlayOptions()
                            .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .positionFromBounds(new LatLngBounds(
                                    new LatLng(Double.valueOf(positionConfig.brLat), Double.valueOf(positionConfig.ulLon)),
                                    new LatLng(Double.valueOf(positionConfig.ulLat), Double.valueOf(positionConfig.brLon))))
                            .visible(true)
                            .zIndex(2)
                            .transparency(positionConfig.imageTransparency);
                } catch (Exception e) {
                    Log.e("MobileTopographerGIS", "CurrentPositionFragment.showMapOverlays(): " + e.getMessage());
                    MapUtils.showToastText(getContext(), R.drawable.project_on_map_color, getString(R.string.errorloadingmapoverlay), Toast.LENGTH_LONG);
                }
            }

            if(googleMap != null) {
                if (groundOverlay != null) {
                    groundOverlay.remove();
                }
                if (overlayOptions != null) {
                    groundOverlay = googleMap.addGroundOverlay(overlayOptions);
                }
            }
        }
        else{
            if(googleMap != null) {
                if (groundOverlay != null) {
                    groundOverlay.remove();
                }
            }
        }

        // The WMS tile overlay is removed and recreated on every call while it is enabled.
        if(positionConfig.wmsOverlay == true){
            if(googleMap != null) {
                if(trackPolyline != null) {
                    trackPolyline.remove();
                }
                trackPolyline=createTrackPolyline(googleMap);
            }
        }
        else{
            if(googleMap != null) {
                if (trackPolyline != null) {
                    trackPolyline.remove();
                }
            }
        }

    }//showMapOverlays


    /**
     * Adds a WMS tile overlay at z 1, below the image overlay (2) and the marker (5). It returns
     * null without a map.
     */
    public final TileOverlay createTrackPolyline(GoogleMap googleMap) {

        if(googleMap != null) {
            TileProvider tileSource = WmsTileProvider.create();
            return googleMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(tileSource)
                    .zIndex(1.0f));
        }
        return null;
    }


    /**
     * Applies the stored map type and UI settings, then opens the map gates. No marker is drawn
     * here; the next displayMap call, such as the next position update, adds it once the icons
     * built below exist.
     */
    @Override
    public void onMapReady(GoogleMap googleMapObj) {
        googleMap = googleMapObj;
        googleMap.setMapType(mapBackground);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the tap, so the map does not run its default
                // marker-click behaviour of centring and opening an info window.
                return true;//consume event
            }
        });

        mapIsReady = true;

        // Registers the loaded callback, so onMapLoaded can release any zoom queued before the map
        // was ready.
        googleMap.setOnMapLoadedCallback(this);

        updateMapOverlays();
        createMarkerIcons();
    }
}//Current Position Fragment
