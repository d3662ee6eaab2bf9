/*
 * Guides the user from the live GNSS position to a chosen target point inside a dialog. It shows
 * distance, bearing, a compass, per-constellation satellite statistics and an optional map.
 * Position and satellite data arrive through listeners on the shared location tracker and are
 * stored in fields. The update methods run them through the two point objects and push them to the
 * text views, the compass and the map markers. The fragment is retained across configuration
 * changes and also writes its fields to the saved bundle, so onCreate either reads the target from
 * the arguments or restores every field. Map work waits for onMapReady and the map-loaded
 * callback, and a zoom request that arrives too early is remembered in a flag and replayed later.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.CompassView;
import com.velrinex.mobiletopographergis.CustomViews.GnssConstellationsView;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.mySupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.InputStream;
import java.util.ArrayList;

import unnamed.AppSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import unnamed.LocationMonitor;
import unnamed.DrawableResources;
import com.google.android.gms.maps.model.TileOverlayOptions;
import unnamed.FullPoint;
import unnamed.GnssConstellation;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.TileProvider;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import com.google.android.gms.maps.model.MarkerOptions;
import unnamed.OrientationSensorTracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import unnamed.WmsTileProvider;

/**
 * Serves as its own dialog show listener, map-ready and map-loaded callback, and receiver of
 * points chosen in the child point dialog; the host activity is only reached through
 * DriveMeCallback when it implements that interface.
 */
public class DriveMeFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener,
        OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GetPointFragment.PointListener {
    /**
     * Set by the first location update or restored from the bundle; until it is true every
     * current-position value shows "-" and updateMarkers draws no current-position marker.
     */
    private boolean positionReceived = false;
    /**
     * Chooses decimal degrees versus degrees-minutes-seconds; a click on any of the four
     * coordinate rows flips it for the current and the target display together.
     */
    private boolean decimal = true;
    // EPSG code of the displayed coordinate system, 4326 being WGS84
    private int cgs = 4326;
    /**
     * NaN until the tracker reports a location, then holds the magnetic declination computed for
     * that location and forwarded to the compass.
     */
    private Float declination = Float.NaN;
    private boolean anyGnssType = false;
    /**
     * Six per-constellation slots; only slot 0 is read here, where the value 1 means no fix (red
     * text, red marker) and any other value counts as a fix.
     */
    private int[] gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
    private int[] satsInUse = new int[]{0, 0, 0, 0, 0, 0};
    private int[] satsInView = new int[]{0, 0, 0, 0, 0, 0};
    private float[] satsSignal = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
    /**
     * Two totals handed to the constellation view next to the in-use and in-view arrays;
     * setSatellites fills them from the tracker's visible and used totals.
     */
    private int satsGpsAlmanac;
    private int satsGpsEphemerides;
    /**
     * Presence flag per constellation, starting with only the first slot set; hasGnssTypes reduces
     * it to anyGnssType.
     */
    private boolean[] gnssTypeExists = new boolean[]{true, false, false, false, false, false};
    /**
     * Last raw values from the tracker before any calibration; kept so syncWithService can replay
     * the position and so they survive in the saved bundle.
     */
    private double lat;
    private double lon;
    private double alt;
    private double height;
    private double accuracy;
    private double pdop;
    private double hdop;
    private double vdop;
    /**
     * currentLocation holds the calibrated current position used for distance and bearing,
     * targetLocation the chosen target; on restore both objects are replaced by the parcelled
     * copies.
     */
    private Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
    private Location targetLocation = new Location(LocationManager.GPS_PROVIDER);
    private Marker currentMarker;
    private Marker targetMarker;
    private AppSettings settings;
    private int greenColor;
    private int redColor;
    /**
     * Conversion objects that format the current and target positions in WGS84 or the configured
     * system and supply the latitude and longitude at which the markers are drawn.
     */
    private final FullPoint currentPoint = new FullPoint();
    private final FullPoint targetPoint = new FullPoint();
    /**
     * Child map fragment, retained itself and found again under mapFragmentTag when the view is
     * rebuilt.
     */
    private mySupportMapFragment mapFragment;
    private final String mapFragmentTag = "mySupportMapFragment";
    /**
     * Updated by checkMapsAvailability; updateMarkers draws nothing while it is false.
     */
    private boolean mapsAvailability = true;
    /**
     * Mirrors whether the map window is expanded; markers, zoom and overlays are only changed
     * while it is true.
     */
    private boolean mapsDetailsVisible = true;
    /**
     * When true, each location update and each refresh moves the camera to the markers; a long
     * press on the zoom button flips it.
     */
    private boolean follow = true;
    /**
     * Starts true so the first zoom is not deferred; zoomToMarkers clears it after each camera
     * move and onMapLoaded sets it again, so later zooms wait for the map to finish loading.
     */
    private boolean mapIsLoaded = true;
    private boolean mapIsReady = false;
    /**
     * Passed unchanged to GoogleMap.setMapType; replaced from the settings in onCreate and
     * onResume.
     */
    private int mapBackground = 4;
    /**
     * Cached copy of the fix status, so updateFixTypes redraws the current marker only when the
     * status actually flips.
     */
    private boolean hasFix = false;
    /**
     * Set by every zoom request and cleared only once the camera has really moved, letting
     * onMapLoaded and onResume retry a request that could not run yet.
     */
    private boolean pendingRequestForZoom = false;
    private boolean usingMapCalibration = false;
    /**
     * Calibration selector received in onFlagChanged and passed to the MapUtils point adjustment;
     * usingMapCalibration likewise selects the offset applied to marker positions.
     */
    private int usingPositionCalibration = -1;
    private BitmapDescriptor greenMarkerIcon;
    private BitmapDescriptor redMarkerIcon;
    private double distance = Double.NaN;
    private double bearing = Double.NaN;
    /**
     * Image overlay options are built once and reused by showMapOverlays; onResume sets them back
     * to null when any image setting changes so they are rebuilt.
     */
    private GroundOverlayOptions groundOverlayOptions = null;
    private GroundOverlay groundOverlay = null;
    private TileOverlay tileOverlay = null;

    private CompassView compassView;
    private View rootView;
    private AlertDialog alertDialog;
    private GoogleMap map;
    /**
     * True while a valid target exists; it gates the target texts, distance and bearing, the
     * target marker and the compass needle.
     */
    private boolean driving = false;

    /**
     * Moves the header from one of its own heights above its place down to its resting position.
     */
    private final Animation headerAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);

    /**
     * Stores the target in the arguments; onCreate reads them only on a fresh start, when no saved
     * state is present.
     */
    public static DriveMeFragment newInstance(double lat, double lon) {
        Bundle args = new Bundle();
        args.putDouble("latitude", lat);
        args.putDouble("longitude", lon);
        DriveMeFragment f = new DriveMeFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Set in onAttach only when the context implements DriveMeCallback and cleared in onDetach, so
     * every use checks it for null first.
     */
    private DriveMeCallback callback;

    /**
     * Degrees-minutes-seconds switching only applies to geographic coordinates, so the four
     * coordinate rows accept clicks and the separators are shown only while cgs is 4326.
     */
    private void updateCoordinateViews() {
        if (rootView != null) {
            rootView.findViewById(R.id.driveme_TR_curlatitude).setClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_TR_curlatitude).setLongClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_TR_curlongitude).setClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_TR_curlongitude).setLongClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_SP_curdegsex).setVisibility(cgs == 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.driveme_TR_tarlatitude).setClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_TR_tarlatitude).setLongClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_TR_tarlongitude).setClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_TR_tarlongitude).setLongClickable(cgs == 4326);
            rootView.findViewById(R.id.driveme_SP_tardegsex).setVisibility(cgs == 4326 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Colors the five current-position values red while slot 0 of the fix types is 1 and green
     * otherwise.
     */
    private void updateTextColors() {
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.driveme_TV_curlat)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
            ((TextView) rootView.findViewById(R.id.driveme_TV_curlon)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
            ((TextView) rootView.findViewById(R.id.driveme_TV_curalt)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
            ((TextView) rootView.findViewById(R.id.driveme_TV_curhei)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
            ((TextView) rootView.findViewById(R.id.driveme_TV_curacc)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
        }
    }

    /**
     * The button shows the WGS84 label with mode 0, or the name of the active coordinate system
     * with mode 1.
     */
    private void updateCgsButton() {
        if (rootView != null && rootView.findViewById(R.id.driveme_CGS_button) != null) {
            if (cgs == 4326) {
                ((CGSButtonView) rootView.findViewById(R.id.driveme_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) rootView.findViewById(R.id.driveme_CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView) rootView.findViewById(R.id.driveme_CGS_button))
                        .setText(MapUtils.getCoordinateSystemName(getActivity(), cgs));
                ((CGSButtonView) rootView.findViewById(R.id.driveme_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Geographic mode labels the rows Lat, Lon and Alt, while a projected system uses X, Y and Z,
     * matching what updateCurrentPositionViews and updateTargetViews write into them.
     */
    private void updateLabels() {
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.driveme_TV_curlatlabel))
                    .setText(cgs == 4326 ? getString(R.string.lat) : getString(R.string.x));
            ((TextView) rootView.findViewById(R.id.driveme_TV_curlonlabel))
                    .setText(cgs == 4326 ? getString(R.string.lon) : getString(R.string.y));
            ((TextView) rootView.findViewById(R.id.driveme_TV_curaltlabel))
                    .setText(getString(cgs == 4326 ? R.string.alt : R.string.z));
            ((TextView) rootView.findViewById(R.id.driveme_TV_tarlatlabel))
                    .setText(cgs == 4326 ? getString(R.string.lat) : getString(R.string.x));
            ((TextView) rootView.findViewById(R.id.driveme_TV_tarlonlabel))
                    .setText(cgs == 4326 ? getString(R.string.lon) : getString(R.string.y));
        }
    }

    /**
     * Sizes the map container so that the map card becomes dialogHeight tall, given that its other
     * content keeps its size. Example: dialogHeight 1200, card 400 and container 300 give a
     * container of 1200 - 400 + 300 = 1100 and thus a card of 1200.
     */
    private void resizeMapContainer(int dialogHeight) {
        if (rootView != null && rootView.findViewById(R.id.driveme_FLmapcontainer) != null) {
            ViewGroup.LayoutParams params = rootView.findViewById(R.id.driveme_FLmapcontainer).getLayoutParams();
            params.height = dialogHeight - rootView.findViewById(R.id.driveme_CV_map).getHeight()
                    + rootView.findViewById(R.id.driveme_FLmapcontainer).getHeight();
            rootView.findViewById(R.id.driveme_FLmapcontainer).setLayoutParams(params);
        }
    }

    private void updateZoomButton() {
        if (rootView != null && rootView.findViewById(R.id.driveme_IBzoomtopoint) != null) {
            ((ImageButton) rootView.findViewById(R.id.driveme_IBzoomtopoint))
                    .setImageResource(follow ? R.drawable.pointmarker_zoom_follow : R.drawable.pointmarker_zoom);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built around rootView, but onCreateView attaches the newly inflated view
        // afterwards, so the view passed here need not be the final one.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_menu_driveme_color);
        builder.setTitle(R.string.driveme);
        builder.setView(rootView);
        // The close button only informs the host; dismissing is left to the dialog's own button
        // handling.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (callback != null) {
                    callback.onDriveClosed();
                }
            }
        });

        alertDialog = builder.create();
        // Outside taps are ignored, so the dialog closes only through the close button or the back
        // key.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(this);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Acts on the release of back only, so the host is told once per press; returning
                // false still lets the dialog handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (callback != null) {
                        callback.onDriveClosed();
                    }
                    dismiss();
                }
                return false;
            }
        });
        // Started under this class name; onPause and onDestroy stop it under the same name.
        OrientationSensorTracker orientation = MyApplication.sensorTracker;
        if (orientation != null) {
            orientation.start(DriveMeFragment.class.getSimpleName());
        }
        return alertDialog;
    }

    /**
     * True when at least one flag is set; an empty array yields false.
     */
    private boolean hasGnssTypes() {
        for (boolean gnssType : gnssTypeExists) {
            if (gnssType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pulls the tracker's current satellite and constellation state into the fields and views when
     * the view is created, so data that arrived earlier is shown at once. The position is replayed
     * from the stored raw fields with the tracker's present accuracy and DOP values, but only
     * after the tracker's first fix and an earlier received position.
     */
    private void syncWithService() {
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.requestLocationFix(2, false);
            setGnssTypes(MyApplication.locationTracker.getConstellationUsed());
            updateFixTypes(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
            setSatellites(MyApplication.locationTracker.getUsedSatCounts(),
                    MyApplication.locationTracker.getVisibleSatCounts(),
                    MyApplication.locationTracker.getVisibleTotal(),
                    MyApplication.locationTracker.getUsedTotal());
            if (MyApplication.locationTracker.isFirstFixReceived() && positionReceived) {
                updateLocation(lat,
                        lon,
                        alt,
                        height,
                        MyApplication.locationTracker.getAccuracy(),
                        MyApplication.locationTracker.getPdop(),
                        MyApplication.locationTracker.getHdop(),
                        MyApplication.locationTracker.getVdop());
            }
        }
    }

    /**
     * Opens the point entry dialog in the child fragment manager, preset with the current target
     * and the driving flag; the chosen point comes back through onPointSelected.
     */
    private void showGetPointDialog() {
        GetPointFragment getPointFragment = new GetPointFragment();
        getPointFragment = getPointFragment.newInstance(targetLocation.getLatitude(), targetLocation.getLongitude(), driving,
                getText(R.string.entertargetpoint).toString(), DriveMeFragment.class.getSimpleName() + ".GetPoint");
        getPointFragment.show(getChildFragmentManager(), "GetPointFragment");
    }

    /**
     * From API 23 the theme-aware getColor is used; older releases fall back to the
     * single-argument form.
     */
    private void loadColors() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            greenColor = getResources().getColor(R.color.green_A700, getContext().getTheme());
            redColor = getResources().getColor(R.color.red_A700, getContext().getTheme());
        } else {
            greenColor = getResources().getColor(R.color.green_A700);
            redColor = getResources().getColor(R.color.red_A700);
        }
    }

    /**
     * The header starts 500 ms after it is triggered and runs for 250 ms; enabling CHANGING
     * animates size changes inside the scroll container.
     */
    private void setupAnimations() {
        headerAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        headerAnimation.setStartOffset(500);
        headerAnimation.setDuration(250L);

        ((LinearLayout) rootView.findViewById(R.id.driveme_LL_scrollcontainer)).getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);
    }

    /**
     * Builds two tinted copies of the marker drawable: each is multiplied by a color, drawn onto
     * an ARGB_8888 bitmap of its intrinsic size and wrapped as a descriptor. When a drawable
     * cannot be loaded the plain resource is used instead.
     */
    private void createMarkerIcons() {
        Drawable before = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            before = getResources().getDrawable(R.drawable.pointmarker, getActivity().getTheme());
        } else {
            before = DrawableResources.getDrawable(getContext(),
                    R.drawable.pointmarker);
        }

        if (before != null) {
            Canvas canvas = new Canvas();
            Bitmap bitmap = Bitmap.createBitmap(before.getIntrinsicWidth(),
                    before.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            before.setColorFilter(0xff00ff33, PorterDuff.Mode.MULTIPLY);
            // One canvas serves both copies; setBitmap points it at the bitmap that the next draw
            // fills.
            canvas.setBitmap(bitmap);
            // Bounds must be set before draw, because a drawable paints only inside its bounds.
            before.setBounds(0, 0, before.getIntrinsicWidth(), before.getIntrinsicHeight());
            before.draw(canvas);
            greenMarkerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            Drawable after = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                after = getResources().getDrawable(R.drawable.pointmarker, getActivity().getTheme());
            } else {
                after = DrawableResources.getDrawable(getContext(),
                        R.drawable.pointmarker);
            }
            if (after != null) {
                after.setColorFilter(0xffff1633, PorterDuff.Mode.MULTIPLY);
                bitmap = Bitmap.createBitmap(after.getIntrinsicWidth(), after.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
                after.setBounds(0, 0, after.getIntrinsicWidth(), after.getIntrinsicHeight());
                after.draw(canvas);
                redMarkerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            } else {
                redMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
            }
        } else {
            greenMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
            redMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pointmarker);
        }
    }

    /**
     * Pushes the presence flags, the fix types with their signal values and the satellite counts
     * into the constellation view.
     */
    private void updateGnssView() {
        if (rootView != null && rootView.findViewById(R.id.driveme_GC_constellations) != null) {
            ((GnssConstellationsView) rootView.findViewById(R.id.driveme_GC_constellations)).setActiveConstellations(gnssTypeExists);
            ((GnssConstellationsView) rootView.findViewById(R.id.driveme_GC_constellations))
                    .setSignalData(gnssFixTypes, satsSignal);
            ((GnssConstellationsView) rootView.findViewById(R.id.driveme_GC_constellations))
                    .setCounts(satsInUse, satsInView, satsGpsAlmanac, satsGpsEphemerides);
        }
    }

    /**
     * Keeps the tracker's array by reference and recomputes anyGnssType from it.
     */
    private void setGnssTypes(boolean[] constellations) {
        gnssTypeExists = constellations;
        anyGnssType = hasGnssTypes();
        updateGnssView();
        updateGnssView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DriveMeCallback) {
            callback = (DriveMeCallback) context;
        }
    }

    /**
     * Keeps both arrays by reference, recolors the texts and the constellation view, then checks
     * the fix status. Example: slot 0 changing from 1 to any other value sets hasFix and redraws
     * the current marker green at currentLocation; another update with the same status leaves the
     * marker alone.
     */
    private void updateFixTypes(int[] types, float[] snr) {
        gnssFixTypes = types;
        satsSignal = snr;
        updateTextColors();
        updateGnssView();
        boolean fix = gnssFixTypes[0] != 1;
        if (hasFix != fix) {
            hasFix = fix;
            if (currentMarker != null) {
                currentMarker.remove();
                currentMarker = updateMarker(currentMarker, currentLocation.getLatitude(), currentLocation.getLongitude(), hasFix ? 1 : 2);
            }
        }
    }

    private void toggleCoordinateType() {
        // Alternates between WGS84 and settings.crsCode: with a settings code C, repeated clicks
        // give 4326, C, 4326; every view that depends on cgs is then refreshed.
        cgs = cgs == 4326 ? settings.crsCode : 4326;
        updateCgsButton();
        updateLabels();
        updateCoordinateViews();
        updateCurrentPositionViews();
        updateTargetViews();
    }

    /**
     * Declination depends on where the user is, so it is recomputed for each location the tracker
     * reports.
     */
    private void updateDeclination(Location location) {
        if (location != null && MyApplication.locationTracker != null) {
            declination = MyApplication.locationTracker.getMagneticDeclination(location);
            if (compassView != null) {
                compassView.setDeclination(declination);
            }
        }
    }

    /**
     * setMapType is only called when the type actually differs.
     */
    private void updateMapBackground() {
        if (map != null && map.getMapType() != mapBackground) {
            map.setMapType(mapBackground);
        }
    }

    /**
     * Marks the map as rendered and replays a zoom that zoomToMarkers had to defer.
     */
    @Override
    public void onMapLoaded() {
        mapIsLoaded = true;
        if (pendingRequestForZoom) {
            zoomToMarkers();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields, the map fragment and the dialog across rotation;
        // the listeners registered below are removed again in onDestroy.
        setRetainInstance(true);

        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.addListener(trackerListener);
            // GPS is requested under this class name, which removeRequester releases in onDestroy.
            MyApplication.locationTracker.requestGps(DriveMeFragment.class.getSimpleName());
            MyApplication.locationTracker.resumeRequests();
        }

        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.addListener(orientationCallback);
            MyApplication.sensorTracker.start(DriveMeFragment.class.getSimpleName());
        }

        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.addListener(connectivityListener);
        }
        // Settings are loaded before any conversion or restore, because both points and the target
        // need settings.crsCode.
        settings = MapUtils.loadSettings(getActivity());
        setMapBackground(settings.mapBackground);
        currentPoint.updateConversion(settings.crsCode);
        targetPoint.updateConversion(settings.crsCode);

        // Fresh start: the target comes from the arguments, and driving is only set when both
        // coordinates are numbers; the target point then gets zero altitude and a NaN height.
        if (savedInstanceState == null) {
            targetLocation.setLatitude(getArguments().getDouble("latitude", targetLocation.getLatitude()));
            targetLocation.setLongitude(getArguments().getDouble("longitude", targetLocation.getLongitude()));
            if (!Double.isNaN(targetLocation.getLatitude()) && !Double.isNaN(targetLocation.getLongitude())) {
                targetPoint.setGeodeticDefault(settings.crsCode, "", targetLocation.getLatitude(), targetLocation.getLongitude(), 0d, Double.NaN);
                driving = true;
            }
        } else {
            // Each field is read under the key onSaveInstanceState wrote, including
            // "satsGpsEphimerides", so keys must be renamed in both places together; missing
            // arrays fall back to their initial contents.
            positionReceived = savedInstanceState.getBoolean("positionReceived");
            decimal = savedInstanceState.getBoolean("decimal");
            cgs = savedInstanceState.getInt("cgs");
            declination = savedInstanceState.getFloat("declination");
            gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
            if (gnssFixTypes == null) {
                gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
            }
            anyGnssType = hasGnssTypes();
            satsInUse = savedInstanceState.getIntArray("satsInUse");
            if (satsInUse == null) {
                satsInUse = new int[]{0, 0, 0, 0, 0, 0};
            }
            satsInView = savedInstanceState.getIntArray("satsInView");
            if (satsInView == null) {
                satsInView = new int[]{0, 0, 0, 0, 0, 0};
            }
            satsSignal = savedInstanceState.getFloatArray("satsSignal");
            if (satsSignal == null) {
                satsSignal = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
            }
            satsGpsAlmanac = savedInstanceState.getInt("satsGpsAlmanac");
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
            // These replace the location objects outright, so any reference taken earlier points
            // at the old copies.
            currentLocation = savedInstanceState.getParcelable("currentLocation");
            targetLocation = savedInstanceState.getParcelable("targetLocation");
            mapsAvailability = savedInstanceState.getBoolean("mapsAvailability", mapsAvailability);
            mapsDetailsVisible = savedInstanceState.getBoolean("mapsDetailsVisible", mapsDetailsVisible);
            follow = savedInstanceState.getBoolean("follow", follow);
            mapIsLoaded = savedInstanceState.getBoolean("mapIsLoaded", mapIsLoaded);
            mapIsReady = savedInstanceState.getBoolean("mapIsReady", mapIsReady);
            mapBackground = savedInstanceState.getInt("mapBackground", mapBackground);
            hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
            pendingRequestForZoom = savedInstanceState.getBoolean("pendingRequestForZoom", pendingRequestForZoom);
            usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration", usingMapCalibration);
            usingPositionCalibration = savedInstanceState.getInt("usingPositionCalibration", usingPositionCalibration);
            driving = savedInstanceState.getBoolean("driving", driving);
            distance = savedInstanceState.getDouble("distance", distance);
            bearing = savedInstanceState.getDouble("bearing", bearing);
        }
        // The host is cast to MainActivity so its action bar can be hidden while this dialog is
        // up.
        if (getActivity() != null && ((MainActivity) getActivity()).getSupportActionBar() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().hide();
        }
        // Colors are resolved once here; the text and marker updates read the cached values.
        loadColors();
    }

    /**
     * Central position path: raw values are stored, then the calibration chosen by
     * usingPositionCalibration is applied to currentLocation. While driving, distance in meters
     * and bearing in degrees east of true north are recomputed against targetLocation and sent to
     * the compass.
     */
    private void updateLocation(double lat, double lon, double alt, double geoid,
                                double accuracy, double pdop, double hdop, double vdop) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.height = geoid;
        this.accuracy = accuracy;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;

        if (currentLocation != null) {
            currentLocation.setLatitude(MapUtils.addPointLatitude(lat, settings, usingPositionCalibration));
            currentLocation.setLongitude(MapUtils.addPointLongitude(lon, settings, usingPositionCalibration));
            currentLocation.setAltitude(alt);

            if (driving) {
                distance = currentLocation.distanceTo(targetLocation);
                bearing = currentLocation.bearingTo(targetLocation);
                if (compassView != null) {
                    compassView.setDistance(distance);
                    compassView.setBearing(bearing);
                }
            }
        }

        // Order matters: updateCurrentPositionViews rebuilds currentPoint, whose coordinates
        // updateMarkers then uses for the current marker.
        updateCurrentPositionViews();
        updateTargetViews();
        updateMarkers();

        // With follow on, the camera tracks every update; a zoom that cannot run yet stays
        // pending.
        if (follow) {
            zoomToMarkers();
        }
    }

    /**
     * Keeps the arrays by reference and refreshes the constellation view with them.
     */
    private void setSatellites(int[] sats, int[] view, int gpsAlmanac, int gpsEphimerides) {
        satsInUse = sats;
        satsInView = view;
        satsGpsAlmanac = gpsAlmanac;
        satsGpsEphemerides = gpsEphimerides;
        updateGnssView();
    }

    private void setupListeners() {
        // A tap on the target button asks for a new target point.
        rootView.findViewById(R.id.driveme_FAB_target).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGetPointDialog();
            }
        });

        // Long presses across these controls show the view's content description as a toast and
        // return true so no click follows.
        rootView.findViewById(R.id.driveme_FAB_target).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), 0, view.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });

        // Toggles between WGS84 and the configured coordinate system.
        rootView.findViewById(R.id.driveme_CGS_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCoordinateType();
            }
        });

        rootView.findViewById(R.id.driveme_CGS_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), 0, view.getContentDescription().toString(), Toast.LENGTH_LONG);
                return true;
            }
        });

        // Each of the four coordinate rows flips decimal for both current and target views, so the
        // two always use the same format.
        rootView.findViewById(R.id.driveme_TR_curlatitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decimal = !decimal;
                updateCurrentPositionViews();
                updateTargetViews();
            }
        });

        rootView.findViewById(R.id.driveme_TR_curlatitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), R.drawable.degsex_dark, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        rootView.findViewById(R.id.driveme_TR_curlongitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decimal = !decimal;
                updateCurrentPositionViews();
                updateTargetViews();
            }
        });

        rootView.findViewById(R.id.driveme_TR_curlongitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), R.drawable.degsex_dark, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        rootView.findViewById(R.id.driveme_TR_tarlatitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decimal = !decimal;
                updateCurrentPositionViews();
                updateTargetViews();
            }
        });

        rootView.findViewById(R.id.driveme_TR_tarlatitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), R.drawable.degsex_dark, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        rootView.findViewById(R.id.driveme_TR_tarlongitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decimal = !decimal;
                updateCurrentPositionViews();
                updateTargetViews();
            }
        });

        rootView.findViewById(R.id.driveme_TR_tarlongitude).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MapUtils.showToastText(view.getContext(), R.drawable.degsex_dark, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        // A tap zooms once to the markers; the long press below turns follow on or off and swaps
        // the button icon.
        rootView.findViewById(R.id.driveme_IBzoomtopoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomToMarkers();
            }
        });

        rootView.findViewById(R.id.driveme_IBzoomtopoint).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                follow = !follow;
                MapUtils.showToastResource(view.getContext(), 0,
                        follow ? R.string.follow_on : R.string.follow_off, Toast.LENGTH_LONG);
                updateZoomButton();
                return true;
            }
        });
    }

    /**
     * The type is stored even before the map exists; onMapReady applies the stored value.
     */
    private void setMapBackground(int backgroundType) {
        mapBackground = backgroundType;
        updateMapBackground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the dialog receives the view through setView instead.
        rootView = inflater.inflate(R.layout.driveme, container, false);
        if (alertDialog != null) {
            alertDialog.setView(rootView);
        }
        return rootView;
    }

    /**
     * The WMS tiles sit at zIndex 1 above the base map and below the markers, which use zIndex 5.
     */
    private TileOverlay addTileOverlay(GoogleMap map) {
        if (map != null) {
            TileProvider projection = WmsTileProvider.create();
            TileOverlayOptions mapOptions = new TileOverlayOptions().tileProvider(projection)
                    .zIndex(1.0F);
            return map.addTileOverlay(mapOptions);
        }
        return null;
    }

    /**
     * Does nothing while the map window is collapsed. The image overlay is decoded and placed once
     * and cached in groundOverlayOptions; the WMS overlay is rebuilt on every call. A previous
     * overlay is removed before adding, so repeated calls do not stack copies.
     */
    private void showMapOverlays() {
        if (mapsDetailsVisible) {
            if (settings.imageOverlay) {
                if (groundOverlayOptions == null && settings.hasOverlayImage()) {
                    InputStream imageStream = null;
                    try {
                        imageStream = getContext().getContentResolver().openInputStream(Uri.parse(settings.imageUri));
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                        // Southwest corner from the bottom-right latitude and upper-left
                        // longitude, northeast from the upper-left latitude and bottom-right
                        // longitude; any exception while opening, decoding or building leaves the
                        // options null and shows an error toast.
                        groundOverlayOptions = new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .positionFromBounds(new LatLngBounds(new LatLng(Double.valueOf(settings.brLat), Double.valueOf(settings.ulLon)),
                                        new LatLng(Double.valueOf(settings.ulLat), Double.valueOf(settings.brLon))))
                                .visible(true)
                                .transparency(settings.imageTransparency);
                    } catch (Exception e) {
                        Log.e("MobileTopographerGIS", "DriveMeFragment.showMapOverlays(): " + e.getMessage());
                        MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.project_on_map_color,
                                getString(R.string.errorloadingmapoverlay), Toast.LENGTH_LONG);
                    } finally {
                        // The stream is closed in finally, whether decoding worked or not.
                        if (imageStream != null) {
                            try {
                                imageStream.close();
                            } catch (Exception e) {
                                Log.e("MobileTopographerGIS", "DriveMeFragment.showMapOverlays(close): " + e.getMessage());
                            }
                        }
                    }
                }
                if (map != null) {
                    if (groundOverlay != null) {
                        groundOverlay.remove();
                    }
                    if (groundOverlayOptions != null) {
                        groundOverlay = map.addGroundOverlay(groundOverlayOptions);
                    }
                }
            } else if (map != null) {
                if (groundOverlay != null) {
                    groundOverlay.remove();
                }
            }

            if (settings.wmsOverlay) {
                if (map != null) {
                    if (tileOverlay != null) {
                        tileOverlay.remove();
                    }
                    tileOverlay = addTileOverlay(map);
                }
            } else if (map != null) {
                if (tileOverlay != null) {
                    tileOverlay.remove();
                }
            }
        }
    }

    private final LocationTracker.TrackerListener trackerListener = new LocationTracker.TrackerListener() {
        @Override
        public void onLocation(Location location) {
            updateDeclination(location);
        }

        @Override
        public void onLocationUpdate(double lat, double lon, double alt, double geoid,
                                     double accuracy, long time, double pdop, double hdop, double vdop,
                                     int method, int type) {
            // Set before updateLocation so the very first update already shows its values instead
            // of "-".
            positionReceived = true;
            updateLocation(lat, lon, alt, geoid, accuracy, pdop, hdop, vdop);
        }

        @Override
        public void onEvent(int what) {
            // The three handled event codes all refresh satellites, constellations and fix types
            // the same way; any other code is ignored.
            switch (what) {
                case -5:
                    if (MyApplication.locationTracker != null) {
                        setSatellites(MyApplication.locationTracker.getUsedSatCounts(),
                                MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(),
                                MyApplication.locationTracker.getUsedTotal());
                        setGnssTypes(MyApplication.locationTracker.getConstellationUsed());
                        updateFixTypes(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                    }
                    break;
                case -1:
                    if (MyApplication.locationTracker != null) {
                        setSatellites(MyApplication.locationTracker.getUsedSatCounts(),
                                MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(),
                                MyApplication.locationTracker.getUsedTotal());
                        setGnssTypes(MyApplication.locationTracker.getConstellationUsed());
                        updateFixTypes(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                    }
                    break;
                case 1:
                    if (MyApplication.locationTracker != null) {
                        setSatellites(MyApplication.locationTracker.getUsedSatCounts(),
                                MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(),
                                MyApplication.locationTracker.getUsedTotal());
                        setGnssTypes(MyApplication.locationTracker.getConstellationUsed());
                        updateFixTypes(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                    }
                    break;
            }
        }

        @Override
        public void onFixStatusChanged(int quality0, int quality1, int quality2) {
        }

        @Override
        public void onConstellationStats(int[] sats, float[] snrs, float[] avgs) {
            if (MyApplication.locationTracker != null) {
                // Takes the fix types from the tracker and the signal values from the averages.
                updateFixTypes(sats, avgs);
            }
        }

        @Override
        public void onSatellites(ArrayList satellites, int usedSatellites, int visibleSatellites, int[] usedSatCounts, int[] visibleSatCounts, int visibleTotal, int usedTotal) {
            if (MyApplication.locationTracker != null) {
                setSatellites(usedSatCounts, visibleSatCounts, visibleTotal, usedTotal);
            }
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean hasEnough) {
            // The constellation presence flags are reread from the tracker rather than taken from
            // the arguments.
            if (MyApplication.locationTracker != null) {
                setGnssTypes(MyApplication.locationTracker.getConstellationUsed());
            }
        }

        @Override
        public void onFlagChanged(int type, boolean active) {
            // Codes -1, 1 and 2 become the position calibration selector and 0 carries the map
            // calibration flag; the markers are redrawn afterwards so the new offsets show at
            // once.
            switch (type) {
                case -1:
                case 1:
                case 2:
                    usingPositionCalibration = type;
                    break;

                case 0:
                    usingMapCalibration = active;
                    break;

                default:
                    break;
            }
            updateMarkers();
        }
    };

    private final OrientationSensorTracker.OrientationCallback orientationCallback = new OrientationSensorTracker.OrientationCallback() {
        @Override
        public void onOrientationChanged(float azimuth, float pitch, float roll, float[] rotation, float[] inclination, float[] mag) {
            // Feeds the sensor azimuth to the compass so the needle turns with the device.
            compassView.setAzimut(azimuth);
        }
    };

    private final LocationMonitor.Listener connectivityListener = new LocationMonitor.Listener() {
        @Override
        public void onNetworkChanged(boolean isConnected) {
            // Rechecks map availability on each connectivity change and shows the matching online
            // or offline toast.
            mapsAvailability = checkMapsAvailability(true, true, true);
        }
    };

    @Override
    public void onDestroy() {
        // Releases everything registered in onCreate, using the same class-name key for the GPS
        // request and the sensor.
        super.onDestroy();
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.removeRequester(DriveMeFragment.class.getSimpleName());
            MyApplication.locationTracker.removeListener(trackerListener);
        }
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop(DriveMeFragment.class.getSimpleName());
            MyApplication.sensorTracker.removeListener(orientationCallback);
        }
        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.removeListener(connectivityListener);
        }
    }

    /**
     * Fits the camera to the current and target markers. It records the request first, defers it
     * while the map is not loaded, and returns without moving the camera while a marker is missing
     * or the map is hidden or not ready, leaving the request pending.
     */
    private void zoomToMarkers() {
        pendingRequestForZoom = true;
        if (!mapIsLoaded) {
            // Zoom is retried once the map has finished loading
            if (map != null) {
                map.setOnMapLoadedCallback(this);
            }
            return;
        }
        if (map != null && mapsDetailsVisible && mapIsReady) {
            // Infinity sentinels: a missing marker contributes a bound that min and max can never
            // pick, so the check below spots it.
            double minLat = Double.POSITIVE_INFINITY,
                    minLon = Double.POSITIVE_INFINITY,
                    maxLat = Double.NEGATIVE_INFINITY,
                    maxLon = Double.NEGATIVE_INFINITY;
            minLat = Math.min(minLat, currentMarker != null ? currentMarker.getPosition().latitude : Double.POSITIVE_INFINITY);
            minLon = Math.min(minLon, currentMarker != null ? currentMarker.getPosition().longitude : Double.POSITIVE_INFINITY);
            maxLat = Math.max(maxLat, currentMarker != null ? currentMarker.getPosition().latitude : Double.NEGATIVE_INFINITY);
            maxLon = Math.max(maxLon, currentMarker != null ? currentMarker.getPosition().longitude : Double.NEGATIVE_INFINITY);

            minLat = Math.min(minLat, targetMarker != null ? targetMarker.getPosition().latitude : Double.POSITIVE_INFINITY);
            minLon = Math.min(minLon, targetMarker != null ? targetMarker.getPosition().longitude : Double.POSITIVE_INFINITY);
            maxLat = Math.max(maxLat, targetMarker != null ? targetMarker.getPosition().latitude : Double.NEGATIVE_INFINITY);
            maxLon = Math.max(maxLon, targetMarker != null ? targetMarker.getPosition().longitude : Double.NEGATIVE_INFINITY);

            // Reached when either marker is absent; the request stays pending for a later retry.
            if (minLat == Double.POSITIVE_INFINITY
                    || minLon == Double.POSITIVE_INFINITY
                    || maxLat == Double.NEGATIVE_INFINITY
                    || maxLon == Double.NEGATIVE_INFINITY) {
                return;
            }
            pendingRequestForZoom = false;
            // Clearing the loaded flag makes the next zoom wait until onMapLoaded reports the map
            // rendered again.
            mapIsLoaded = false;
            // Example: current (10.0, 20.0) and target (10.5, 19.8) give bounds from (10.0, 19.8)
            // to (10.5, 20.0). If the latitudes or the longitudes match, the else branch centres
            // on the midpoint and keeps the present zoom.
            if (minLat != maxLat && minLon != maxLon) {
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                                    new LatLng(minLat, minLon),
                                    new LatLng(maxLat, maxLon)),
                            getResources().getDimensionPixelSize(R.dimen.mapzoompadding)));
                } catch (Exception e) {
                    Log.e("MobileTopographerGIS", "DriveMeFragment.zoomToMarkers(newLatLngBounds): " + e.getMessage());
                }
            } else {
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.5 * (minLat + maxLat), 0.5 * (minLon + maxLon)), map.getCameraPosition().zoom));
                } catch (Exception e) {
                    Log.e("MobileTopographerGIS", "DriveMeFragment.zoomToMarkers(newLatLngZoom): " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The compass is looked up before syncWithService and refreshViews, which push values into
        // it.
        compassView = (CompassView) rootView.findViewById(R.id.driveme_CV_compass);
        mapsAvailability = checkMapsAvailability(false, true, true);
        if (mapsAvailability) {
            FragmentManager manager = getChildFragmentManager();
            // A retained map fragment is found by tag and moved into the new container with
            // replace; otherwise a new one is created, asked for the map and added.
            mapFragment = (mySupportMapFragment) manager.findFragmentByTag(mapFragmentTag);
            if (mapFragment == null) {
                mapFragment = new mySupportMapFragment();
                mapFragment.getMapAsync(this);
                mapFragment.setRetainInstance(true);
                manager.beginTransaction()
                        .add(R.id.driveme_FLmapcontainer, mapFragment, mapFragmentTag)
                        .commit();
            } else {
                manager.beginTransaction()
                        .replace(R.id.driveme_FLmapcontainer, mapFragment, mapFragmentTag)
                        .commit();
            }
            // Touches on the map stop the scroll view from intercepting, so map gestures are not
            // taken as scrolling.
            mapFragment.setListener(new mySupportMapFragment.TouchListener() {
                @Override
                public void onTouch() {
                    ((NestedScrollView) rootView.findViewById(R.id.driveme_SV_current_position)).requestDisallowInterceptTouchEvent(true);
                }
            });
            if (alertDialog != null) {
                view.setPadding(0,
                        getResources().getDimensionPixelOffset(R.dimen.custom_dialog_default_margin),
                        0, 0);
            }
            // One-shot listener: it removes itself on the first layout and sizes the map from the
            // scroll view's height.
            view.findViewById(R.id.driveme_SV_current_position).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    resizeMapContainer(bottom - top);
                }
            });
        }
        ((WindowView) rootView.findViewById(R.id.driveme_CV_map)).setWindowViewListener(new WindowView.WindowViewListener() {
            @Override
            public void onExpandedChanged(WindowView windowView, int i) {
                // Value 1 counts as expanded; markers, zoom and overlays check this flag.
                mapsDetailsVisible = (i == 1);
            }
        });
        // Listeners come first, then the tracker state is pulled in, then every view is refreshed
        // before the host is told the dialog is ready.
        setupListeners();
        syncWithService();
        refreshViews();
        setupAnimations();
        playHeaderAnimation();
        if (callback != null) {
            callback.onDriveReady();
        }
    }

    /**
     * Needs map availability, an expanded map and a ready map; the current marker uses
     * currentPoint, so its coordinates must be rebuilt before this runs. While driving the target
     * marker is redrawn and a zoom requested, otherwise any target marker is removed.
     */
    private void updateMarkers() {
        if (mapsAvailability && mapsDetailsVisible && mapIsReady) {
            if (positionReceived) {
                currentMarker = updateMarker(currentMarker, currentPoint.getPhi(), currentPoint.getLambda(), hasFix ? 1 : 2);
            }
            if (driving) {
                targetMarker = updateMarker(targetMarker, targetPoint.getPhi(), targetPoint.getLambda(), 0);
                zoomToMarkers();
            } else {
                if (targetMarker != null) {
                    targetMarker.remove();
                    targetMarker = null;
                }
            }
        }
    }

    /**
     * Brings every view in line with the fields, used after the view is created so restored state
     * appears at once.
     */
    private void refreshViews() {
        updateCgsButton();
        updateGnssView();
        updateLabels();
        updateCoordinateViews();
        updateTextColors();
        updateCurrentPositionViews();
        updateTargetViews();
        updateMarkers();
        if (follow) {
            zoomToMarkers();
        }
    }

    /**
     * The button animation waits 750 ms, which equals the header's 500 ms offset plus its 250 ms
     * duration, so it plays once the header has settled.
     */
    private void playHeaderAnimation() {
        if (rootView != null) {
            rootView.findViewById(R.id.driveme_LL_header).startAnimation(headerAnimation);
            ((CGSButtonView) rootView.findViewById(R.id.driveme_CGS_button)).playAnimationDelayed(750L);
        }
    }

    private void updateCurrentPositionViews() {
        // currentPoint is rebuilt from currentLocation on every call, even without a view, because
        // updateMarkers reads it afterwards.
        currentPoint.setGeodeticDefault(settings.crsCode, "", currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getAltitude(), height);
        if (rootView != null && getContext() != null) {
            if (cgs == 4326) {
                ((TextView) rootView.findViewById(R.id.driveme_TV_curlat))
                        .setText(positionReceived ? decimal ? currentPoint.formatPhi() : currentPoint.phiDms() : "-");
                ((TextView) rootView.findViewById(R.id.driveme_TV_curlon))
                        .setText(positionReceived ? decimal ? currentPoint.formatLambda() : currentPoint.lambdaDms() : "-");
                ((TextView) rootView.findViewById(R.id.driveme_TV_curalt))
                        .setText(positionReceived ? currentPoint.formatAlt(getContext(), settings.units,
                                true) + " " + getString(R.string.altgeoid) : "-");
            } else {
                ((TextView) rootView.findViewById(R.id.driveme_TV_curlat))
                        .setText(positionReceived ? currentPoint.formatFullCoordinate(getContext(), settings.unitsEnz, true) : "-");
                ((TextView) rootView.findViewById(R.id.driveme_TV_curlon))
                        .setText(positionReceived ? currentPoint.formatGy(getContext(), settings.unitsEnz, true) : "-");
                ((TextView) rootView.findViewById(R.id.driveme_TV_curalt))
                        .setText(positionReceived ? currentPoint.formatGz(getContext(), settings.unitsEnz,
                                true) + " " + getString(R.string.altgeoid) : "-");
            }
            ((TextView) rootView.findViewById(R.id.driveme_TV_curhei))
                    .setText(positionReceived ? currentPoint.formatHeight(getContext(), settings.units,
                            true) + " " + getString(R.string.altmsl) : "-");

            ((TextView) rootView.findViewById(R.id.driveme_TV_curacc))
                    .setText(positionReceived ? MapUtils.formatDistance(getContext(), settings.units, accuracy, 2,
                            true) : "-");
        }
    }

    /**
     * Without a target every value shows "-"; distance and bearing also need a received position.
     * Example: a bearing of -45.27 degrees is formatted as "-45.3" followed by a degree sign,
     * using the US locale so the decimal mark is always a dot.
     */
    private void updateTargetViews() {
        if (rootView != null && getContext() != null) {
            if (cgs == 4326) {
                ((TextView) rootView.findViewById(R.id.driveme_TV_tarlat))
                        .setText(driving ? decimal ? targetPoint.formatPhi() : targetPoint.phiDms() : "-");
                ((TextView) rootView.findViewById(R.id.driveme_TV_tarlon))
                        .setText(driving ? decimal ? targetPoint.formatLambda() : targetPoint.lambdaDms() : "-");
            } else {
                ((TextView) rootView.findViewById(R.id.driveme_TV_tarlat))
                        .setText(driving ? targetPoint.formatFullCoordinate(getContext(), settings.unitsEnz, true) : "-");
                ((TextView) rootView.findViewById(R.id.driveme_TV_tarlon))
                        .setText(driving ? targetPoint.formatGy(getContext(), settings.unitsEnz, true) : "-");
            }

            ((TextView) rootView.findViewById(R.id.driveme_TV_tardis))
                    .setText(driving && positionReceived ? MapUtils.formatDistance(getContext(), settings.units, distance, 3,
                            true) : "-");
            ((TextView) rootView.findViewById(R.id.driveme_TV_tarbea))
                    .setText(driving && positionReceived ? String.format(java.util.Locale.US, "%.1f", bearing)
                            + (char) 0x00B0 : "-");
        }
    }

    @Override
    public void onDestroyView() {
        ((WindowView) rootView.findViewById(R.id.driveme_CV_map)).clearListener();
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed for a configuration change.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches the old host after it detaches.
        callback = null;
    }

    @Override
    public void onPause() {
        // The orientation sensor only runs while the dialog is in the foreground; onResume starts
        // it again.
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop(DriveMeFragment.class.getSimpleName());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.start(DriveMeFragment.class.getSimpleName());
        }
        // The previous settings are kept to detect a changed overlay image after the reload.
        AppSettings previousSettings = settings;
        settings = MapUtils.loadSettings(getActivity());
        // A projected display follows a changed coordinate system at once, while WGS84 stays as it
        // is.
        if (cgs != 4326) {
            cgs = settings.crsCode;
        }
        // Conversions are refreshed only for initialized points whose stored code differs from the
        // current settings.
        if (currentPoint.isInitialized()) {
            if (currentPoint.getPrefags() != settings.crsCode) {
                currentPoint.updateConversion(settings.crsCode);
            }
        }
        if (targetPoint.isInitialized()) {
            if (targetPoint.getPrefags() != settings.crsCode) {
                targetPoint.updateConversion(settings.crsCode);
            }
        }
        updateCgsButton();
        updateCurrentPositionViews();
        updateTargetViews();
        setMapBackground(settings.mapBackground);
        updateMarkers();
        updateZoomButton();
        // A changed overlay image or placement forces the overlay to be rebuilt
        if (!previousSettings.imageUri.equals(settings.imageUri)
                || !previousSettings.ulLat.equals(settings.ulLat)
                || !previousSettings.ulLon.equals(settings.ulLon)
                || !previousSettings.brLat.equals(settings.brLat)
                || !previousSettings.brLon.equals(settings.brLon)
                || previousSettings.imageTransparency != settings.imageTransparency) {
            groundOverlayOptions = null;
        }
        // Overlays are reapplied with the reloaded settings, and a zoom that could not run earlier
        // is retried.
        showMapOverlays();
        if (pendingRequestForZoom) {
            zoomToMarkers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every field restored in onCreate is written here under the same key.
        super.onSaveInstanceState(outState);

        outState.putBoolean("positionReceived", positionReceived);
        outState.putBoolean("decimal", decimal);
        outState.putInt("cgs", cgs);
        outState.putFloat("declination", declination);
        outState.putIntArray("gnssFixTypes", gnssFixTypes);
        outState.putIntArray("satsInUse", satsInUse);
        outState.putIntArray("satsInView", satsInView);
        outState.putFloatArray("satsSignal", satsSignal);
        outState.putInt("satsGpsAlmanac", satsGpsAlmanac);
        outState.putInt("satsGpsEphimerides", satsGpsEphemerides);
        outState.putBooleanArray("gnssTypeExists", gnssTypeExists);
        outState.putDouble("lat", lat);
        outState.putDouble("lon", lon);
        outState.putDouble("alt", alt);
        outState.putDouble("height", height);
        outState.putDouble("accuracy", accuracy);
        outState.putDouble("pdop", pdop);
        outState.putDouble("hdop", hdop);
        outState.putDouble("vdop", vdop);
        outState.putParcelable("currentLocation", currentLocation);
        outState.putParcelable("targetLocation", targetLocation);
        outState.putBoolean("mapsAvailability", mapsAvailability);
        outState.putBoolean("mapsDetailsVisible", mapsDetailsVisible);
        outState.putBoolean("follow", follow);
        outState.putBoolean("mapIsLoaded", mapIsLoaded);
        outState.putBoolean("mapIsReady", mapIsReady);
        outState.putInt("mapBackground", mapBackground);
        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("driving", driving);
        outState.putDouble("distance", distance);
        outState.putDouble("bearing", bearing);
        outState.putBoolean("pendingRequestForZoom", pendingRequestForZoom);
        outState.putBoolean("usingMapCalibration", usingMapCalibration);
        outState.putInt("usingPositionCalibration", usingPositionCalibration);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Widens the dialog to the full screen width and lets its height follow the content.
        if (dialog != null) {
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Re-requests GPS if it was stopped while the dialog was hidden; the compass needle shows
        // only when a target is set.
        if (MyApplication.locationTracker != null && !MyApplication.locationTracker.isGpsActive()) {
            MyApplication.locationTracker.requestGps(DriveMeFragment.class.getSimpleName());
        }
        if (compassView != null) {
            compassView.setNeedleVisible(driving);
        }
    }

    @Override
    public void onPointSelected(int result, double lat, double lon, String name) {
        // Only result 0 is acted on; a NaN coordinate clears driving and the target views show
        // "-". Distance and bearing are computed only with a fix, otherwise they become NaN until
        // the next location update.
        if (result == 0) {
            driving = !Double.isNaN(lat) & !Double.isNaN(lon);
            targetLocation.setLatitude(lat);
            targetLocation.setLongitude(lon);
            if (driving) {
                targetPoint.setGeodeticDefault(settings.crsCode, "", lat, lon, 0, Double.NaN);
            }
            distance = driving && hasFix ? targetDistance() : Double.NaN;
            bearing = driving && hasFix ? currentLocation.bearingTo(targetLocation) : Double.NaN;
            if (compassView != null) {
                compassView.setNeedleVisible(driving);
                compassView.setDistance(distance);
                compassView.setBearing(bearing);
            }
            updateTargetViews();
            updateMarkers();
        }
    }

    /**
     * Straight-line distance in meters from the calibrated current position to the target.
     */
    private double targetDistance() {
        return currentLocation.distanceTo(targetLocation);
    }

    private boolean checkMapsAvailability(boolean showToastMsgIfOnline,
                                          boolean showToastMsgIfOffline, boolean showToastMsgIfNotAvailable) {
        // A result of 0 means the map services are usable.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != 0) {
            if (showToastMsgIfNotAvailable) {
                MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark,
                        R.string.nomaps, Toast.LENGTH_LONG);
                return false;
            }
        } else {
            // With usable services the result is true whether the device is online or offline;
            // only the toast shown differs, each toast gated by its own argument.
            if (MyApplication.locationMonitor != null && MyApplication.locationMonitor.isConnected()) {
                if (showToastMsgIfOnline) {
                    MapUtils.showToastResource(getContext(), R.drawable.pointonmap_dark,
                            R.string.mapsonline, Toast.LENGTH_LONG);
                }
                return true;
            }
            if (showToastMsgIfOffline) {
                MapUtils.showToastResource(getContext(), 0,
                        R.string.mapsoffline, Toast.LENGTH_LONG);
            }
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The stored type is applied, the map is marked ready and the loaded callback registered
        // so deferred zooms can run, then overlays and marker icons are prepared.
        map = googleMap;
        map.setMapType(mapBackground);
        mapIsReady = true;
        map.setOnMapLoadedCallback(this);
        showMapOverlays();
        createMarkerIcons();
    }

    /**
     * Removes the old marker and adds a new one, returning it; a NaN coordinate yields null, so
     * callers replace their reference with the result. Without a map or context the passed marker
     * is returned as it is. Positions are shifted by MapUtils when usingMapCalibration is set.
     */
    private Marker updateMarker(Marker marker, double latitude, double longitude, int type) {
        if (map != null && getContext() != null) {
            if (marker != null) {
                marker.remove();
            }
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                return null;
            }
            // 1: position with fix, 2: position without fix, otherwise target
            int color;
            switch (type) {
                case 2:
                    color = redColor;
                    break;

                case 1:
                    color = greenColor;
                    break;

                default:
                    // Target markers use the accent color, read through the theme-aware call from
                    // API 23 on.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        color = getResources().getColor(R.color.colorAccent, null);
                    } else {
                        color = getResources().getColor(R.color.colorAccent);
                    }
                    break;
            }

            // The position icon is chosen by type 1 or 2, and any other type gets the target
            // icon.
            if (type == 1 || type == 2) {
                marker = map.addMarker(new MarkerOptions()
                        .icon(MapUtils.createCurrentPositionMarker(getResources(), color))
                        .position(MapUtils.addGoogleOffset(new LatLng(latitude, longitude), settings, usingMapCalibration))
                        .zIndex(5f)
                        .draggable(false)
                        .flat(true)
                        .anchor(0.5f, 0.5f));
            } else {
                marker = map.addMarker(new MarkerOptions()
                        .icon(MapUtils.drawableToBitmap(getContext(),
                                R.drawable.marker8b, color))
                        .position(MapUtils.addGoogleOffset(new LatLng(latitude, longitude), settings, usingMapCalibration))
                        .zIndex(5f)
                        .draggable(false)
                        .flat(true)
                        .anchor(0.5f, 0.5f));
            }
        }
        return marker;
    }

    /**
     * Implemented by the host activity: onDriveReady follows view setup, onDriveClosed follows the
     * close button or the back key.
     */
    public interface DriveMeCallback {
        void onDriveReady();

        void onDriveClosed();
    }
}
