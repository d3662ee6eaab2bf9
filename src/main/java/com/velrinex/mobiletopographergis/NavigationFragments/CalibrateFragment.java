/*
 * Lets the user set one of three map calibrations, chosen by `mode` 0, 1 or 2. Each calibration
 * pairs a base position with a calibration point, and what is saved to default shared preferences
 * is the base plus the point-minus-base offset. onCreate registers `gpsListener` and
 * `networkListener`, loads the stored calibration and starts a one-shot position fetch.
 * onCreateView inflates the layout and asks the off-layout MapView for its map, and onMapReady
 * then replays any draw or zoom requested while `map` was still null. GNSS callbacks push live and
 * averaged positions into fields that the update methods render; in modes 1 and 2 a finished
 * average becomes the new base. `setAveraging` only acts while `measuring` is true, so measuring
 * must start first.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.CrossView;
import com.velrinex.mobiletopographergis.CustomViews.GnssConstellationsView;
import com.velrinex.mobiletopographergis.CustomViews.SkyCompassView;
import com.velrinex.mobiletopographergis.DialogFragments.EraseCalibrationFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.FullPoint;
import unnamed.GnssConstellation;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.LocationMonitor;
import unnamed.Point2;
import unnamed.WmsTileProvider;

public class CalibrateFragment extends Fragment implements
        GetPointFragment.PointListener,
        EraseCalibrationFragment.EraseListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback {

	/* Static Variables */
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

	/**
	 * Tint for the base marker, used both on the map icon and in the info-window icon so the two
	 * match.
	 */
	public static final int BASE_COLOR = Color.argb(255, 245, 0, 87);
	/**
	 * Tint for the calibration point marker, shared the same way between map and info window.
	 */
	public static final int POINT_COLOR = Color.argb(255, 0, 200, 83);

	/* Member Variables */
	public float touchX;
	public float touchY;
	/**
	 * Inflated in onCreateView; most update methods test it for null because GNSS and dialog
	 * callbacks can arrive before the view exists or after it is gone.
	 */
	public View rootView;
	/**
	 * Set only in onMapReady and reset to null by initMapHelper; drawCalibration and
	 * zoomToCalibration do nothing while it is null, which is why requests go through the pending
	 * flags.
	 */
	public GoogleMap map;
	/**
	 * Second map from the child SupportMapFragment FG_mapZoomView; it gets the same map type and
	 * image overlay as the main map.
	 */
	public GoogleMap zoomMap;
	/**
	 * MapView created in code rather than from the layout; onViewCreated adds it to FL_container
	 * and onDestroyView removes it, and its lifecycle calls are forwarded by hand from this
	 * fragment.
	 */
	public MapView mapHelper;
	/**
	 * Applied to both maps by updateMapType; set through setMapType from
	 * calibrationData.mapBackground.
	 */
	public int mapType;
	public CrossView zoomCrossView;
	/**
	 * Last position from any location update, written whether or not measuring is active.
	 */
	public double currentLatitude;
	public double currentLongitude;
	public BottomSheetBehavior bottomSheet;
	/**
	 * Live-position marker drawn green while measuring; replaced on every update and removed when
	 * measuring stops.
	 */
	public Marker measurementMarker;
	/**
	 * Averaged-position marker drawn red; filled from estimates and the final average, removed
	 * when measuring stops.
	 */
	public Marker averagingMarker;
	/**
	 * Base and point markers are added by drawBaseMarker and drawPointMarker; map.clear in
	 * drawCalibration removes them before each redraw.
	 */
	public Marker baseMarker;
	public Marker pointMarker;
	/**
	 * Current settings snapshot; reloaded in onCreate, onResume, after storing and in
	 * loadCalibrationData, and onResume compares the old and new snapshots to detect overlay
	 * changes.
	 */
	public AppSettings calibrationData;
	/**
	 * The accent and 900-shade colors are read once in loadColors and reused for markers, the
	 * get-point button and coordinate text colors.
	 */
	public int greenAccentColor;
	public int redAccentColor;
	public int green900Color;
	public int red900Color;
	public int primaryTextColor;
	public int satsGpsAlmanac;
	public int satsGpsEphemerides;
	/**
	 * lat through vdop hold the last live fix, recorded only while measuring, and are shown by
	 * updateCoordinates.
	 */
	public double lat;
	public MarkerInfoWindow infoAdapter;
	public double lon;
	public CrossView crossView;
	public double altitude;
	/**
	 * Camera target and zoom saved when the cross is shown, so hiding the cross can return the
	 * camera to where it was.
	 */
	public LatLng previousTarget;
	public double height;
	public float previousZoom;
	public double accuracy;
	public double pdop;
	public double hdop;
	public double vdop;
	/**
	 * The meas* fields hold the latest averaging estimate or result; resetAveragingResults sets
	 * them to NaN and the counts to zero.
	 */
	public double measLatitude;
	public double measLongitude;
	public double measAltitude;
	public double measHeight;
	public double measAccuracy;
	public double measPdop;
	/**
	 * Set in onAttach when the hosting context implements ModeListener and cleared in onDetach, so
	 * every use checks it for null.
	 */
	public ModeListener hostListener;
	public double measHdop;
	public double measVdop;
	/**
	 * Sample counts shown as "H=countH/V=countW"; recordAveraging treats the average as valid only
	 * when both are above zero.
	 */
	public int measCountH;
	public int measCountW;
	/**
	 * Selects which calibration is edited (0, 1 or 2); comes from the arguments on a fresh start
	 * or from saved state, and picks the preference keys and button layout.
	 */
	public int mode = 0;
	/**
	 * True from startCurrentPositionFetch until the next location update; while it is set,
	 * onLocationUpdate does not draw the live marker.
	 */
	public boolean pendingSingleLocation = false;
	/**
	 * pendingDraw and pendingZoom record requests made while the map was missing; zoom also waits
	 * for the draw, so bounds exist before the camera moves.
	 */
	public boolean pendingDraw = false;
	public boolean pendingZoom = false;
	/**
	 * True while a point-entry dialog is owed to the user; onResume reopens the dialog when it is
	 * still set, and updateButtons highlights the keyboard button.
	 */
	public boolean pendingGetPoint = false;
	/**
	 * Bounding box of the drawn markers in degrees; the opposite infinities mean "empty", and
	 * zoomToCalibration skips the camera move in that state.
	 */
	public double minPhi = Double.POSITIVE_INFINITY;
	public double maxPhi = Double.NEGATIVE_INFINITY;
	public double minLambda = Double.POSITIVE_INFINITY;
	public double maxLambda = Double.NEGATIVE_INFINITY;
	/**
	 * When set, the next fix from the one-shot fetch opens point entry: a dialog in mode 0, or
	 * measuring in modes 1 and 2.
	 */
	public boolean pointAfterFix = false;
	/**
	 * Gate for the automatic camera move in addMarker; onCreateView sets it false, onMapLoaded
	 * sets it true, and addMarker consumes it.
	 */
	public boolean mapLoaded = true;
	/**
	 * Starts true, so only a change reported by setNetworkConnected produces a toast.
	 */
	public boolean networkConnected = true;
	public boolean calibrationExists = false;
	public boolean usingMapCalibration = false;
	public int usingPositionCalibration = -1;
	public boolean currentPositionEnabled = false;
	public boolean currentPositionEnabledBeforeMeasuring = false;
	public boolean indicatorHidden = false;
	public boolean bottomBarHidden = false;
	public boolean infoWindowFirstView = true;
	public boolean measuring = false;
	public boolean followingBeforeMeasuring = false;
	/**
	 * True while an averaging run is active; it drives the red pulsing get-point button, the
	 * drawer lock and whether estimates are recorded.
	 */
	public boolean averagingFlag = false;
	/**
	 * Passed to the tracker's startEstimation, notifyConverged and setConvergenceEnabled; the
	 * calibrate_SW_auto switch changes it.
	 */
	public boolean autoAveraging = true;
	/**
	 * With hasAccuracyResult, switches the averaged-value rows from fix colors to the primary text
	 * color.
	 */
	public boolean finishedAveraging = false;
	public boolean displaySatellites = true;
	public boolean displaySettings = true;
	public boolean displaySettingsBeforeAveraging = true;
	public boolean displayCurPosition = true;
	public boolean displayAccPosition = true;
	public boolean displayCondensed = false;
	/**
	 * Format of the two bottom-sheet coordinate lines: 0 decimal with unit, 1
	 * degrees-minutes-seconds, 2 projected coordinates; a tap cycles 0 to 1 to 2 and back to 0.
	 */
	public int bottomSheetMode = 0;
	public boolean toolbarVisible = true;
	/**
	 * True while the user pans the map under a fixed cross to pick the calibration point; it shows
	 * the nudge, return and check buttons and hides others.
	 */
	public boolean crossViewMove = false;
	public boolean crossViewNew = false;
	public int mapPadding = 0;
	/**
	 * Set on camera idle when the target differs from where the cross started, enabling the return
	 * and check buttons.
	 */
	public boolean dataChanged = false;
	/**
	 * Base and point positions in degrees; NaN means none. On disk they are kept as base plus
	 * offset, and loadCalibrationData rebuilds the point as base + offset.
	 */
	public double calibrationBaseLatitude = Double.NaN;
	public double calibrationBaseLongitude = Double.NaN;
	public double calibrationLatitude = Double.NaN;
	public double calibrationLongitude = Double.NaN;
	/**
	 * Millisecond timestamp of the stored calibration for modes 1 and 2; 0 hides the timestamp
	 * text.
	 */
	public long calibrationTime = 0L;
	public boolean positionReceived = false;
	public boolean hasAccuracyResult = false;
	public boolean decimalFormat = true;
	/**
	 * Either 4326 or calibrationData.crsCode. With 4326 the texts show the cwgs84 label and
	 * latitude/longitude; otherwise they show E/N/Z projected values.
	 */
	public int cgs = 4326;
	/**
	 * Boxed NaN until onLocation supplies a value; onSaveInstanceState stores it unboxed.
	 */
	public Float declination = Float.NaN;
	public boolean gnssTypeInfoExist = false;
	/**
	 * Per-constellation arrays of six entries filled by the tracker. Entry 0 of gnssFixTypes
	 * drives the fix state: 1 is treated as no fix and shown red.
	 */
	public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
	public int[] satsInUse = {0, 0, 0, 0, 0, 0};
	public int[] satsInView = {0, 0, 0, 0, 0, 0};
	public float[] satsSignal = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	public boolean[] gnssTypeExists = {true, false, false, false, false, false};
	public boolean hasFix = false;
	public boolean firstFix = false;
	/**
	 * Reused in mode 0 to pass the fetched position to showGetPointDialog; restored from saved
	 * state or replaced by a fresh "gps" Location.
	 */
	public Location location = new Location("gps");
	/**
	 * Saved MapView state: passed to mapHelper.onCreate and rebuilt on every onSaveInstanceState.
	 */
	public Bundle mapSavedState = null;
	public final ArrayList pointList = new ArrayList<>();
	public long currentTime = 0L;
	public Marker selectedMarker = null;
	public final Paint distancePaint = new Paint();
	public final Paint pointLabelPaint = new Paint();
	public final Point2 referencePoint = null;
	/**
	 * Reusable formatters: each use first loads coordinates with setGeodeticDefault, then calls
	 * the format methods.
	 */
	public final FullPoint baseFormatter = new FullPoint();
	public final FullPoint pointFormatter = new FullPoint();
	public final FullPoint positionFormatter = new FullPoint();
	public final FullPoint accuracyFormatter = new FullPoint();
	public LatLng crossViewInitialPosition = null;
	public Point2 crossViewPoint = null;
	/**
	 * Cached image-overlay options built once from the configured image. onResume sets it to null
	 * when the image settings change, so the next updateOverlays rebuilds it.
	 */
	public GroundOverlayOptions mapOverlay = null;
	/**
	 * Handles of the overlays currently on each map; they are removed before a replacement is
	 * added so overlays do not pile up.
	 */
	public GroundOverlay mapOverlayHandle = null;
	public GroundOverlay zoomOverlayHandle = null;
	public TileOverlay tileOverlay = null;
	public final TileOverlay zoomTileOverlay = null;
	/* End Member Variables */

	// GPS listener
	public final LocationTracker.TrackerListener gpsListener = new LocationTracker.TrackerListener() {
		// Called when averaging finishes. The result passes through
		// MapUtils.addPointLatitude/Longitude with calibrationData before it is recorded, but
		// modes 1 and 2 take the uncorrected lat/lon as the new base.
		@Override
		public void onConverged(double lat, double lon, double alt, double geoidHeight, double accuracy, double pdop,
				double hdop, double vdop, int countH, int countW) {
			double correctedLatitude = MapUtils.addPointLatitude(lat, calibrationData, 0);
			recordAveraging(correctedLatitude, MapUtils.addPointLongitude(lon, calibrationData, 0), alt, geoidHeight,
					accuracy, pdop, hdop, vdop, countH, countW);

			updateCoordinateColors();
			// Measuring stops before the mode branch, so the live and averaged markers are gone
			// before the branch clears and redraws the map.
			setMeasuring(false);

			// A result with zero samples in both counts only gets a warning toast; the mode branch
			// below still runs with the values it was given.
			if(countH + countW==0) {
				MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newgnsspointnodata), Toast.LENGTH_LONG);
			}

			// Only modes 1 and 2 use the result; in mode 0 it only fills the averaged texts.
			switch(mode) {
				case 1:
					if(map!=null) {
						map.clear();
					}

					// The new base is kept only in memory; the calibration point is unchanged, and
					// onResume keeps this base for modes 1 and 2 until it is stored.
					calibrationBaseLatitude = lat;
					calibrationBaseLongitude = lon;

					updateIndicator();
					updateButtons();

					updateCoordinateText(calibrationBaseLatitude, calibrationBaseLongitude, calibrationLatitude, calibrationLongitude);

					requestDrawCalibration();
					requestZoom();
					break;
				case 2:
					if(map!=null) {
						map.clear();
					}

					calibrationBaseLatitude = lat;
					calibrationBaseLongitude = lon;

					updateIndicator();
					updateButtons();

					updateCoordinateText(calibrationBaseLatitude, calibrationBaseLongitude, calibrationLatitude, calibrationLongitude);

					requestDrawCalibration();
					requestZoom();

					// Mode 2 also opens point entry seeded with the averaged base, so the user
					// types the known coordinates of the same spot.
					Location pointLocation = new Location("");
					pointLocation.setLatitude(lat);
					pointLocation.setLongitude(lon);

					showGetPointDialog(pointLocation);
					break;
			}
		}

		// Running estimates during averaging; recordMeasurement stores them only while
		// averagingFlag is set, but always refreshes the averaged texts.
		@Override
		public void onEstimates(double lat, double lon, double alt, double geoidHeight, double accuracy, double pdop,
				double hdop, double vdop, int countH, int countW) {
			double correctedLatitude = MapUtils.addPointLatitude(lat, calibrationData, 0);
			recordMeasurement(correctedLatitude, MapUtils.addPointLongitude(lon, calibrationData, 0), alt, geoidHeight,
					accuracy, pdop, hdop, vdop, countH, countW);
		}

		@Override
		public void onEvent(int type) {
			// Types -5, -1 and 1 refresh the satellite data, 20 marks a fix (and a first fix), 21
			// clears the fix; other types are ignored.
			switch(type) {
				case -5:
				case -1:
				case 1:
					// Only this read is null-checked; the calls below read
					// MyApplication.locationTracker again each time.
					LocationTracker tracker = MyApplication.locationTracker;
					if(tracker!=null) {
						onSatellitesUpdate(tracker.getSatellites(),
								MyApplication.locationTracker.getUsedSatCounts(),
								MyApplication.locationTracker.getVisibleSatCounts(),
								MyApplication.locationTracker.getVisibleTotal(),
								MyApplication.locationTracker.getUsedTotal());
						satellitesTypeReceived(MyApplication.locationTracker.getConstellationUsed());
						setGnssFixes(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
					}
					break;
				case 20:
					hasFix = true;
					firstFix = true;

					updateSwitchStates();

					if(measuring) {
						updateCoordinateColors();
					}
					break;
				case 21:
					hasFix = false;

					if(measuring) {
						updateCoordinateColors();
					}
					break;
			}
		}

		@Override
		public void onLocationUpdate(double lat, double lon, double alt, double geoidHeight, double accuracy, long time,
				double pdop, double hdop, double vdop, int countH, int countW) {
			// The fragment method stores the position first, so the pending-fetch handling below
			// sees current fields.
			CalibrateFragment.this.onLocationUpdate(lat, lon, alt, geoidHeight, accuracy, pdop, hdop, vdop);

			// The first fix after startCurrentPositionFetch ends the fetch: the acquiring banner
			// is hidden and the lamp refreshed.
			if(pendingSingleLocation) {
				showAcquiring(false);
				pendingSingleLocation = false;

				updateIndicator();

				// In mode 0 the dialog opens at the fetched position; modes 1 and 2 start
				// measuring instead so the base can be averaged.
				if(pointAfterFix) {
					pointAfterFix = false;

					switch(mode) {
						case 0:
							location = new Location("");
							location.setLatitude(lat);
							location.setLongitude(lon);

							showGetPointDialog(location);
							break;
						case 1:
						case 2:
							requestGetPoint();
							break;
					}
				}

				// Redraw so the stored calibration is shown once a position is known.
				if(calibrationExists) {
					requestDrawCalibration();
				}
			}
		}

		@Override
		public void onFlagChanged(int flags, boolean enabled) {
			updateSwitchStates();
		}

		@Override
		public void onFixStatusChanged(int status, int satsInUse, int satsInView) {
			updateIndicator();
		}

		@Override
		public void onLocation(Location newLocation) {
			if (newLocation != null && MyApplication.locationTracker != null)
				declination = MyApplication.locationTracker.getMagneticDeclination(newLocation);
		}

		@Override
		public void onConstellationStats(int[] counts, float[] snrs, float[] signals) {
			setGnssFixes(counts, signals);
		}

		@Override
		public void onConstellationFix(GnssConstellation constellation, boolean has_fix) {
			// Re-reads the full constellation-used array instead of using the single constellation
			// passed in.
			satellitesTypeReceived(MyApplication.locationTracker.getConstellationUsed());
		}

		@Override
		public void onSatellites(ArrayList satList, int inUseTotal, int inViewTotal, int[] used, int[] inview,
				int gpsAlmanac, int gpsEphimerides) {
			onSatellitesUpdate(satList, used, inview, gpsAlmanac, gpsEphimerides);
		}
	};

	// Network state listener
	public final LocationMonitor.Listener networkListener = new LocationMonitor.Listener() {
		@Override
		public void onNetworkChanged(boolean connected) {
			setNetworkConnected(connected);
		}
	};

	/* Constructor Methods */
	public static CalibrateFragment newInstance(int mode) {
		// The mode travels in the arguments Bundle; onCreate reads it only when there is no saved
		// state.
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		CalibrateFragment fragment = new CalibrateFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/* Updating */
	public final void updateCondensedLayout() {
		// Condensed layout hides the latitude/longitude labels and the HDOP/VDOP rows, puts all
		// three DOPs under one "DOP:" label, and drops the separator margin.
		if(rootView!=null) {
			// This LayoutParams object is changed once and then set on four rows, so all four
			// share the same instance and margins.
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.calibrate_TR_declination).getLayoutParams();
			layoutParams.setMargins(0, displayCondensed ? 0 : getResources().getDimensionPixelSize(R.dimen.ggp_TV_seperator), 0, 0);

			rootView.findViewById(R.id.calibrate_TV_curlatlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_curlonlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curpdoplabel)).setText(displayCondensed ? "DOP:" : "PDOP:");
			rootView.findViewById(R.id.calibrate_TV_curhdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_curvdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_curhdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_curvdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TR_curaccuracy).setLayoutParams(layoutParams);
			rootView.findViewById(R.id.calibrate_TR_declination).setLayoutParams(layoutParams);

			rootView.findViewById(R.id.calibrate_TV_acclatlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_acclonlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			((TextView) rootView.findViewById(R.id.calibrate_TV_accpdoplabel)).setText(!displayCondensed ? "PDOP:" : "DOP:");
			rootView.findViewById(R.id.calibrate_TV_acchdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_accvdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_acchdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TV_accvdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_TR_accaccuracy).setLayoutParams(layoutParams);
			rootView.findViewById(R.id.calibrate_TR_measurements).setLayoutParams(layoutParams);
		}
	}

	/**
	 * Starts or stops averaging, only while measuring. Starting clears old results and calls
	 * startEstimation; stopping calls notifyConverged. The host drawer stays locked while
	 * averaging runs, and the UI refresh below runs even when the flag did not change.
	 */
	public final void setAveraging(boolean average) {
		if(measuring) {
			if(average!=averagingFlag) {
				if(average && !averagingFlag) {
					// Old results are cleared before the tracker starts, so early estimates are
					// not mixed with the previous run.
					resetAveragingResults();

					LocationTracker tracker = MyApplication.locationTracker;
					if(tracker!=null) {
						tracker.startEstimation(autoAveraging);
					}

					finishedAveraging = false;
					hasAccuracyResult = false;
				}
				else if(!average && averagingFlag) {
					LocationTracker tracker = MyApplication.locationTracker;
					if(tracker!=null) {
						tracker.notifyConverged(autoAveraging);
					}
				}

				averagingFlag = average;

				if(hostListener!=null) {
					hostListener.setDrawerLocked(average);
				}
			}

			updateButtons();

			animateGetPointButton(average);

			updateCheckboxes();
			updateBottomSheetOptions();

			updateMeasurementTexts();
		}
	}

	/**
	 * Live rows are red while entry 0 of gnssFixTypes is 1 and green otherwise. Averaged rows use
	 * the same rule until averaging has finished with a result, then switch to the primary text
	 * color.
	 */
	public final void updateCoordinateColors() {
		if(rootView!=null) {
			((TextView) rootView.findViewById(R.id.calibrate_TV_curlat)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curlon)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curalt)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curhei)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curaccurracy)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curpdop)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curhdop)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curvdop)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_curdec)).setTextColor(gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_acclat)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_acclon)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_accalt)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_acchei)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_accaccurracy)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_accpdop)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_acchdop)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_accvdop)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
			((TextView) rootView.findViewById(R.id.calibrate_TV_accmeas)).setTextColor(hasAccuracyResult && finishedAveraging ? primaryTextColor : gnssFixTypes[0]==1 ? red900Color : green900Color);
		}
	}

	public final void toggleCgs() {
		// Flips between 4326 and the configured CRS, then relabels and reformats every coordinate
		// text.
		cgs = cgs==4326 ? calibrationData.crsCode : 4326;

		updateCgsButton();
		updateCoordinateLabels();
		updateCoordinates();
		updateMeasurementTexts();
	}

	public final void updateCgsButton() {
		// The button may be absent from the layout, hence the null check.
		if(rootView!=null && rootView.findViewById(R.id.calibrate_CGS_button)!=null) {
			if(cgs==4326) {
				((CGSButtonView) rootView.findViewById(R.id.calibrate_CGS_button)).setText(R.string.cwgs84);
				((CGSButtonView) rootView.findViewById(R.id.calibrate_CGS_button)).setCoordSystem(0, true);
			}
			else {
				((CGSButtonView) rootView.findViewById(R.id.calibrate_CGS_button)).setText(MapUtils.getCoordinateSystemName(getActivity(), cgs));
				((CGSButtonView) rootView.findViewById(R.id.calibrate_CGS_button)).setCoordSystem(1, true);
			}
		}
	}

	/**
	 * Needs a ready map and crossView. Showing saves the camera and centres on the stored point,
	 * or on the base when there is no calibration; hiding restores the saved camera.
	 */
	public final void showCross(boolean show) {
		crossView.setVisibility(show ? View.VISIBLE : View.GONE);

		if(show) {
			previousTarget = map.getCameraPosition().target;
			previousZoom = map.getCameraPosition().zoom;

			crossView.setMapPadding(mapPadding);

			if(calibrationExists) {
				crossViewInitialPosition = new LatLng(calibrationLatitude, calibrationLongitude);
			}
			else {
				crossViewInitialPosition = new LatLng(calibrationBaseLatitude, calibrationBaseLongitude);
			}

			// The cross reads out the position with the map offset removed, according to
			// usingMapCalibration.
			crossView.setDisplayCoords(MapUtils.removeGoogleOffset(crossViewInitialPosition, calibrationData, usingMapCalibration));

			map.animateCamera(CameraUpdateFactory.newLatLngZoom(crossViewInitialPosition, previousZoom));

			if(selectedMarker!=null) {
				selectedMarker.hideInfoWindow();
			}

			// Set here as well as by the move button, because showCross(true) is the single entry
			// point for cross mode.
			crossViewMove = true;
		}
		else {
			// Leaving cross mode also drops any marker selection so the buttons fall back to their
			// normal set.
			crossViewMove = false;
			crossViewNew = false;

			selectedMarker = null;

			map.animateCamera(CameraUpdateFactory.newLatLngZoom(previousTarget, previousZoom));
		}

		updateButtons();
	}

	public final void updateCoordinateLabels() {
		// Geographic mode uses the lat/lon/alt string resources; projected mode uses fixed E:, N:,
		// Z: labels for both the live and averaged blocks.
		if(rootView!=null) {
			if(cgs==4326) {
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlatlabel)).setText(R.string.lat_short);
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlonlabel)).setText(R.string.lon_short);
				((TextView) rootView.findViewById(R.id.calibrate_TV_curaltlabel)).setText(R.string.alt_short);

				((TextView) rootView.findViewById(R.id.calibrate_TV_acclatlabel)).setText(R.string.lat_short);
				((TextView) rootView.findViewById(R.id.calibrate_TV_acclonlabel)).setText(R.string.lon_short);
				((TextView) rootView.findViewById(R.id.calibrate_TV_accaltlabel)).setText(R.string.alt_short);
			}
			else {
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlatlabel)).setText("E:");
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlonlabel)).setText("N:");
				((TextView) rootView.findViewById(R.id.calibrate_TV_curaltlabel)).setText("Z:");

				((TextView) rootView.findViewById(R.id.calibrate_TV_acclatlabel)).setText("E:");
				((TextView) rootView.findViewById(R.id.calibrate_TV_acclonlabel)).setText("N:");
				((TextView) rootView.findViewById(R.id.calibrate_TV_accaltlabel)).setText("Z:");
			}
		}
	}

	public final void toggleDecimal() {
		// Only geographic values have a decimal or DMS form, and the rows are shown only while
		// measuring; otherwise a tap does nothing.
		if(measuring && cgs==4326) {
			decimalFormat ^= true;
			updateCoordinates();
			updateMeasurementTexts();
		}
	}

	/**
	 * Lamp image comes from the tracker's fix status for the current mode; modes 1 and 2 also show
	 * the timestamp when calibrationTime is nonzero. The host menu is refreshed even when there is
	 * no view.
	 */
	public final void updateIndicator() {
		if(rootView!=null && MyApplication.locationTracker!=null) {
			switch(mode) {
				case 0:
					((ImageView) rootView.findViewById(R.id.calibrate_IV_indicator)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus0()));
					rootView.findViewById(R.id.calibrate_TV_timestamp).setVisibility(View.GONE);
					break;
				case 1:
					((ImageView) rootView.findViewById(R.id.calibrate_IV_indicator)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus1()));
					rootView.findViewById(R.id.calibrate_TV_timestamp).setVisibility(calibrationTime!=0L ? View.VISIBLE : View.GONE);
					((TextView) rootView.findViewById(R.id.calibrate_TV_timestamp)).setText(calibrationTime!=0L ? TIMESTAMP_FORMAT.format(calibrationTime) : "");
					break;
				case 2:
					((ImageView) rootView.findViewById(R.id.calibrate_IV_indicator)).setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus2()));
					rootView.findViewById(R.id.calibrate_TV_timestamp).setVisibility(calibrationTime!=0L ? View.VISIBLE : View.GONE);
					((TextView) rootView.findViewById(R.id.calibrate_TV_timestamp)).setText(calibrationTime!=0L ? TIMESTAMP_FORMAT.format(calibrationTime) : "");
					break;
			}
		}

		if(hostListener!=null) {
			hostListener.refreshMenuState();
		}
	}

	public final void setButtonEnabled(ImageButton button, boolean enabled) {
		// A disabled button is drawn at 30% opacity as well as refusing clicks.
		button.setAlpha(enabled ? 1.0f : 0.3f);
		button.setEnabled(enabled);
	}

	/**
	 * Each card is shown only while measuring and its display flag is on; texts are then rebuilt
	 * for the current condensed and coordinate settings.
	 */
	public final void updateBottomSheetOptions() {
		if(rootView!=null) {
			rootView.findViewById(R.id.calibrate_LL_measuringbottomsheetoptions).setVisibility(measuring ? View.VISIBLE : View.GONE);

			setVisibilityIfNeeded(rootView.findViewById(R.id.calibrate_LL_gnss), measuring && displaySatellites);

			setVisibilityIfNeeded(rootView.findViewById(R.id.calibrate_LL_settings), measuring && displaySettings);

			setVisibilityIfNeeded(rootView.findViewById(R.id.calibrate_LL_curlocation), measuring && displayCurPosition);
			setVisibilityIfNeeded(rootView.findViewById(R.id.calibrate_LL_acclocation), measuring && displayAccPosition);

			updateCondensedLayout();

			updateCoordinates();
			updateMeasurementTexts();
		}
	}

	/**
	 * No-op when the state is unchanged. Starting clears GNSS and averaging data and registers a
	 * GPS request under the "CalibrateFragment" tag; stopping releases that tag and removes both
	 * measurement markers.
	 */
	public final void setMeasuring(boolean measuring) {
		if(measuring!=this.measuring) {
			if(measuring) {
				resetGnssData();
				resetAveragingResults();

				finishedAveraging = false;
				hasAccuracyResult = false;

				updateCoordinateColors();
				updateCoordinates();

				LocationTracker tracker = MyApplication.locationTracker;
				if(tracker!=null) {
					tracker.requestGps("CalibrateFragment");
				}
			}
			else {
				// The tag must match the one passed to requestGps so the tracker releases this
				// fragment's request; onDestroy releases it again.
				MyApplication.locationTracker.removeRequester("CalibrateFragment");

				if(measurementMarker!=null) {
					measurementMarker.remove();
					measurementMarker = null;
				}

				if(averagingMarker!=null) {
					averagingMarker.remove();
					averagingMarker = null;
				}
			}

			// Set after the branches but before the refresh calls, which all read this.measuring.
			this.measuring = measuring;

			updateButtons();
			updateBottomSheetOptions();

			updateCoordinateColors();

			animateGetPointButton(averagingFlag);

			// Redraw and rezoom so the map shows the stored calibration in the new state.
			requestDrawCalibration();
			requestZoom();
		}
	}

	/**
	 * While averaging, the get-point button turns red and pulses between full and 75% size every
	 * 300 ms, reversing forever; otherwise the animation stops and the accent tint returns.
	 */
	public final void animateGetPointButton(boolean average) {
		if(rootView!=null) {
			if(average) {
				// Set the fab to red
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
					rootView.findViewById(R.id.calibrate_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(redAccentColor));
				}

				// Animate button
				Animation scaleAnimation = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(300);
				scaleAnimation.setInterpolator(new FastOutSlowInInterpolator());
				scaleAnimation.setRepeatCount(Animation.INFINITE);
				scaleAnimation.setRepeatMode(Animation.REVERSE);

				rootView.findViewById(R.id.calibrate_FAB_getpoint).startAnimation(scaleAnimation);
			}
			else {
				// Stop the animation
				rootView.findViewById(R.id.calibrate_FAB_getpoint).clearAnimation();

				// Restore the accent color
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
					rootView.findViewById(R.id.calibrate_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
				}
			}
		}
	}

	/**
	 * Grows the box to include one point. Starting empty, base (45.0, 9.0) then point (45.001,
	 * 9.002) gives lat 45.0–45.001 and lon 9.0–9.002.
	 */
	public final void extendBounds(double latitude, double longitude) {
		if(latitude<minPhi) {
			minPhi = latitude;
		}

		if(latitude>maxPhi) {
			maxPhi = latitude;
		}

		if(longitude<minLambda) {
			minLambda = longitude;
		}

		if(longitude>maxLambda) {
			maxLambda = longitude;
		}
	}

	/**
	 * Loads the calibration for the current mode. Each is stored as a centre plus an offset:
	 * centre 45.0 and offset 0.0002 give a point at 45.0002. Fields become NaN when the mode has
	 * no calibration, and mode 0 never has a timestamp.
	 */
	public final void loadCalibrationData() {
		AppSettings settings = MapUtils.loadSettings(getContext());
		calibrationData = settings;

		switch(mode) {
			case 0:
				calibrationExists = MapUtils.hasGoogleCenter(settings);

				calibrationBaseLatitude = calibrationExists ? calibrationData.googleCenterLat : Double.NaN;
				calibrationBaseLongitude = calibrationExists ? calibrationData.googleCenterLon : Double.NaN;

				calibrationLatitude = calibrationExists ? calibrationData.googleCenterLat + calibrationData.googleLat : Double.NaN;
				calibrationLongitude = calibrationExists ? calibrationData.googleCenterLon + calibrationData.googleLon : Double.NaN;

				calibrationTime = 0L;
				break;
			case 1:
				calibrationExists = MapUtils.hasPointOnMapPosition(settings);

				calibrationBaseLatitude = calibrationExists ? calibrationData.pointOnMapCenterLat : Double.NaN;
				calibrationBaseLongitude = calibrationExists ? calibrationData.pointOnMapCenterLon : Double.NaN;

				calibrationLatitude = calibrationExists ? calibrationData.pointOnMapCenterLat + calibrationData.pointOnMapLat : Double.NaN;
				calibrationLongitude = calibrationExists ? calibrationData.pointOnMapCenterLon + calibrationData.pointOnMapLon : Double.NaN;

				calibrationTime = calibrationExists ? calibrationData.pointOnMapTime : 0L;
				break;
			case 2:
				calibrationExists = MapUtils.hasKnownPoint(settings);

				calibrationBaseLatitude = calibrationExists ? calibrationData.knownPointCenterLat : Double.NaN;
				calibrationBaseLongitude = calibrationExists ? calibrationData.knownPointCenterLon : Double.NaN;

				calibrationLatitude = calibrationExists ? calibrationData.knownPointCenterLat + calibrationData.knownPointLat : Double.NaN;
				calibrationLongitude = calibrationExists ? calibrationData.knownPointCenterLon + calibrationData.knownPointLon : Double.NaN;

				calibrationTime = calibrationExists ? calibrationData.knownPointTime : 0L;
				break;
		}

		updateCoordinateText(calibrationBaseLatitude, calibrationBaseLongitude, calibrationLatitude, calibrationLongitude);
	}

	public final void loadColors() {
		// On M and later the colors resolve against the context theme; older versions use the
		// theme-less overload.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			greenAccentColor = getResources().getColor(R.color.green_A700, getContext().getTheme());
			redAccentColor = getResources().getColor(R.color.red_A700, getContext().getTheme());
			green900Color = getResources().getColor(R.color.green_900, getContext().getTheme());
			red900Color = getResources().getColor(R.color.red_900, getContext().getTheme());
			primaryTextColor = getResources().getColor(android.R.color.primary_text_light, getContext().getTheme());
		}
		else {
			greenAccentColor = getResources().getColor(R.color.green_A700);
			redAccentColor = getResources().getColor(R.color.red_A700);
			green900Color = getResources().getColor(R.color.green_900);
			red900Color = getResources().getColor(R.color.red_900);
			primaryTextColor = getResources().getColor(android.R.color.primary_text_light);
		}
	}

	/* Dialog Methods */
	@Override
	public void onResult(int button, int requestCode, String tag) {
		// Only the erase dialog's tag is handled: button 0 erases, -1 reports an error, -2 reports
		// cancellation; the host menu is refreshed in all three cases.
		if(tag.equals("CalibrateFragment.EraseCalibration")) {
			switch(button) {
				case 0:
					// Erases the stored values, then reloads from preferences so the fields match
					// what is now saved.
					clearStoredCalibration(mode);

					MapUtils.showToastText(getContext(), R.drawable.target, getString(R.string.calibrationerased), Toast.LENGTH_LONG);

					loadCalibrationData();

					updateIndicator();

					updateButtons();

					updateCoordinateText(calibrationBaseLatitude, calibrationBaseLongitude, calibrationLatitude, calibrationLongitude);

					requestDrawCalibration();
					break;
				case -1:
					MapUtils.showToastText(getContext(), R.drawable.target, getString(R.string.errorerasingexistingcalibration), Toast.LENGTH_LONG);
					break;
				case -2:
					MapUtils.showToastText(getContext(), R.drawable.target, getString(R.string.erasecalibrationcancelled), Toast.LENGTH_LONG);
					break;
			}

			if(hostListener!=null) {
				hostListener.refreshMenuState();
			}
		}
	}

	@Override
	public void onPointSelected(int button, double latitude, double longitude, String tag) {
		switch(button) {
			case 0:
				switch(mode) {
					case 0:
						calibrationBaseLatitude = latitude;
						calibrationBaseLongitude = longitude;

						calibrationTime = 0L;
						break;
					case 2:
						// Entering the base point itself erases the calibration
						if(Math.abs(latitude - calibrationBaseLatitude)<1e-8 && Math.abs(longitude - calibrationBaseLongitude)<1e-8) {
							// Goes through onResult with button 0 so the normal erase path (toast,
							// reload, redraw) runs.
							onResult(0, mode, "CalibrateFragment.EraseCalibration");
						}
						else {
							calibrationLatitude = latitude;
							calibrationLongitude = longitude;

							storeCoords();
						}
						break;
				}

				updateIndicator();

				updateButtons();

				updateCoordinateText(calibrationBaseLatitude, calibrationBaseLongitude, calibrationLatitude, calibrationLongitude);

				requestDrawCalibration();
				break;
			case -1:
				MapUtils.showToastText(getContext(), R.drawable.target, getString(R.string.entercoordinateserror), Toast.LENGTH_LONG);
				break;
			case -2:
			case -3:
				MapUtils.showToastText(getContext(), R.drawable.target, getString(R.string.entercoordinattescancelled), Toast.LENGTH_LONG);
				break;
		}

		// Runs for every button so the keyboard highlight follows pendingGetPoint.
		updateButtons();
	}

	/* Hiding and Animating */
	public final void hideBottomBarButtons() {
		if(rootView!=null) {
			// Reads the measured bar height, so it must run after layout; here it runs from the
			// pre-draw listener.
			int bottomBarHeight = rootView.findViewById(R.id.calibrate_bb_buttons).getHeight();

			Animation hideAnimation = new TranslateAnimation(0, 0, 0, bottomBarHeight);
			hideAnimation.setFillAfter(true);
			hideAnimation.setDuration(0);

			if(rootView.findViewById(R.id.calibrate_bb_extends).getVisibility()==View.VISIBLE) {
				// Only visible buttons are pushed down by the bar height; animateBottomBarIn later
				// slides the same set back to zero.
				rootView.findViewById(R.id.calibrate_bb_extends).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_satellite).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_satellite).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_left).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_left).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_up).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_up).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_return).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_return).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_down).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_down).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_right).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_right).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_move).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_check).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_check).setTranslationY((float) bottomBarHeight);
			}
			if(rootView.findViewById(R.id.calibrate_bb_remove).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_remove).setTranslationY((float) bottomBarHeight);
			}
		}

		bottomBarHidden = true;
	}

	public final void hideIndicator() {
		// Uses rootView without a null check; it is called only from the pre-draw listener, once
		// the view exists.
		int indicatorWidth = rootView.findViewById(R.id.FL_indicator).getWidth();

		Animation hideAnimation = new TranslateAnimation(0, indicatorWidth, 0, 0);
		hideAnimation.setFillAfter(true);
		hideAnimation.setDuration(0);

		if(rootView.findViewById(R.id.FL_indicator).getVisibility()==View.VISIBLE) {
			// The indicator is shifted right by its own width, off screen, so animateIndicatorIn
			// can slide it back.
			rootView.findViewById(R.id.FL_indicator).setTranslationX((float) indicatorWidth);
		}

		indicatorHidden = true;
	}

	/* Setup Methods */
	public final void setupBottomSheetListeners() {
		// One-shot pre-draw hook: sizes are known at this point, so the indicator and buttons can
		// be placed off screen and slid back before the first frame appears.
		rootView.findViewById(R.id.calibrate_bb_buttons).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener removes itself first, so the slide-in runs once per view creation.
				rootView.findViewById(R.id.calibrate_bb_buttons).getViewTreeObserver().removeOnPreDrawListener(this);

				// Move the indicator and the buttons off screen, then slide them back in
				hideIndicator();
				hideBottomBarButtons();
				animateIndicatorIn();
				animateBottomBarIn();

				// Returning true lets the current frame draw.
				return true;
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host is used only if it implements ModeListener; otherwise hostListener stays null.
		if(context instanceof ModeListener) {
			hostListener = (ModeListener) context;
		}
	}

	public final void setupBottomSheet() {
		// The sheet starts collapsed each time the view is created.
		bottomSheet = BottomSheetBehavior.from(rootView.findViewById(R.id.calibrate_bottomsheet));
		bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

		LayoutTransition bottomSheetTransition = ((LinearLayout) rootView.findViewById(R.id.LL_bottomsheetcontents)).getLayoutTransition();

		// All five change types are enabled on the sheet contents, so cards appearing or resizing
		// animate.
		bottomSheetTransition.enableTransitionType(LayoutTransition.CHANGING);
		bottomSheetTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		bottomSheetTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		bottomSheetTransition.enableTransitionType(LayoutTransition.APPEARING);
		bottomSheetTransition.enableTransitionType(LayoutTransition.DISAPPEARING);

		// Stops the transition from animating the sheet's ancestors as well.
		bottomSheetTransition.setAnimateParentHierarchy(false);
	}

	public final void setupSwitches() {
		((SwitchCompat) rootView.findViewById(R.id.calibrate_SW_auto)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				autoAveraging = checked;
			}
		});

		((SwitchCompat) rootView.findViewById(R.id.calibrate_SW_calmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				usingMapCalibration = checked;
			}
		});

		// Sets the switches to the current tracker and field state as soon as the listeners exist.
		updateSwitchStates();
	}

	public final void setupCrossView() {
		// The cross is shown only when cross mode or a new-point state was restored.
		crossView = (CrossView) rootView.findViewById(R.id.CV_Cross);
		crossView.setMapPadding(mapPadding);
		crossView.setVisibility(!crossViewMove && !crossViewNew ? View.GONE : View.VISIBLE);

		// With a ready map the cross starts at the camera target; otherwise its coordinates are
		// left as they are.
		if(map!=null) {
			crossView.setDisplayCoords(new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude));
		}
	}

	/* Overridden Methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is retained across configuration changes, so fields survive without the
		// Bundle; the saved-state branch below runs when the fragment is rebuilt from a Bundle.
		setRetainInstance(true);

		LocationTracker tracker = MyApplication.locationTracker;
		if(tracker!=null) {
			// Registration here is undone in onDestroy; both listeners live as long as the
			// fragment.
			tracker.addListener(gpsListener);
			MyApplication.locationTracker.resumeRequests();
		}

		LocationMonitor monitor = MyApplication.locationMonitor;
		if(monitor!=null) {
			monitor.addListener(networkListener);
		}

		// Fresh start: without a stored calibration, the first fix goes straight to point entry.
		if(savedInstanceState==null) {
			mode = getArguments().getInt("mode", mode);

			loadCalibrationData();

			pointAfterFix = !calibrationExists;
		}
		else {
			mode = savedInstanceState.getInt("mode", mode);

			// Stored calibration is loaded first, and the saved fields below override it, so an
			// unsaved in-memory base survives the restore.
			loadCalibrationData();

			pendingSingleLocation = savedInstanceState.getBoolean("pendingRequestForSingleLocation", pendingSingleLocation);
			pendingDraw = savedInstanceState.getBoolean("pendingRequestForDraw", pendingDraw);
			pendingZoom = savedInstanceState.getBoolean("pendingRequestForZoom", pendingZoom);
			pendingGetPoint = savedInstanceState.getBoolean("pendingRequestForGetPoint", pendingGetPoint);
			minPhi = savedInstanceState.getDouble("minPhi", minPhi);
			maxPhi = savedInstanceState.getDouble("maxPhi", maxPhi);
			minLambda = savedInstanceState.getDouble("minLambda", minLambda);
			maxLambda = savedInstanceState.getDouble("maxLambda", maxLambda);
			pointAfterFix = savedInstanceState.getBoolean("getPointAfterCurrentPositionFetched", pointAfterFix);
			mapLoaded = savedInstanceState.getBoolean("mapLoaded", mapLoaded);
			networkConnected = savedInstanceState.getBoolean("networkConnected", networkConnected);
			calibrationExists = savedInstanceState.getBoolean("calibrationExists", calibrationExists);
			calibrationBaseLatitude = savedInstanceState.getDouble("calibrationBaseLatitude", calibrationBaseLatitude);
			calibrationBaseLongitude = savedInstanceState.getDouble("calibrationBaseLongitude", calibrationBaseLongitude);
			calibrationLatitude = savedInstanceState.getDouble("calibrationLatitude", calibrationLatitude);
			calibrationLongitude = savedInstanceState.getDouble("calibrationLongitude", calibrationLongitude);
			calibrationTime = savedInstanceState.getLong("calibrationTime", calibrationTime);
			usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration", usingMapCalibration);
			usingPositionCalibration = savedInstanceState.getInt("usingPositionCalibration", usingPositionCalibration);
			currentPositionEnabled = savedInstanceState.getBoolean("currentPositionEnabled", currentPositionEnabled);
			currentPositionEnabledBeforeMeasuring = savedInstanceState.getBoolean("currentPositionEnabledBeforeMeasuring", currentPositionEnabledBeforeMeasuring);
			indicatorHidden = savedInstanceState.getBoolean("indicatorHidden", indicatorHidden);
			bottomBarHidden = savedInstanceState.getBoolean("bottomBarHidden", bottomBarHidden);
			infoWindowFirstView = savedInstanceState.getBoolean("infowindowFirstView", infoWindowFirstView);
			measuring = savedInstanceState.getBoolean("measuring", measuring);
			followingBeforeMeasuring = savedInstanceState.getBoolean("followingBeforeMeasuring", followingBeforeMeasuring);
			averagingFlag = savedInstanceState.getBoolean("averaging", averagingFlag);
			autoAveraging = savedInstanceState.getBoolean("autoAveraging", autoAveraging);
			finishedAveraging = savedInstanceState.getBoolean("finishedAveraging", finishedAveraging);
			displaySatellites = savedInstanceState.getBoolean("display_satellites", displaySatellites);
			displaySettings = savedInstanceState.getBoolean("display_settings", displaySettings);
			displaySettingsBeforeAveraging = savedInstanceState.getBoolean("display_settingsBeforeAveraging", displaySettingsBeforeAveraging);
			displayCurPosition = savedInstanceState.getBoolean("display_curposition", displayCurPosition);
			displayAccPosition = savedInstanceState.getBoolean("display_accposition", displayAccPosition);
			displayCondensed = savedInstanceState.getBoolean("display_condensed", displayCondensed);
			bottomSheetMode = savedInstanceState.getInt("bottomsheetMode", bottomSheetMode);
			toolbarVisible = savedInstanceState.getBoolean("toolbarVisible", toolbarVisible);
			crossViewMove = savedInstanceState.getBoolean("crossViewMove", crossViewMove);
			crossViewNew = savedInstanceState.getBoolean("crossViewNew", crossViewNew);
			crossViewInitialPosition = savedInstanceState.getParcelable("crossViewInitialPosition");
			crossViewPoint = savedInstanceState.getParcelable("crossViewPoint");
			previousTarget = savedInstanceState.getParcelable("previousTarget");
			previousZoom = savedInstanceState.getFloat("previousZoom", previousZoom);
			mapPadding = savedInstanceState.getInt("mapPadding", mapPadding);
			dataChanged = savedInstanceState.getBoolean("dataHaveChanged", dataChanged);
			positionReceived = savedInstanceState.getBoolean("positionReceived", positionReceived);
			decimalFormat = savedInstanceState.getBoolean("decimal", decimalFormat);
			cgs = savedInstanceState.getInt("cgs", cgs);
			declination = savedInstanceState.getFloat("declination", declination.floatValue());
			currentLatitude = savedInstanceState.getDouble("currentLatitude", currentLatitude);
			currentLongitude = savedInstanceState.getDouble("currentLongitude", currentLongitude);
			currentTime = savedInstanceState.getLong("currentTime", currentTime);
			gnssTypeInfoExist = savedInstanceState.getBoolean("gnssTypeInfoExist", gnssTypeInfoExist);
			// A missing array key yields null, so each array falls back to its declared default.
			gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
			if(gnssFixTypes==null) {
				gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
			}
			satsInUse = savedInstanceState.getIntArray("satsInUse");
			if(satsInUse==null) {
				satsInUse = new int[]{0, 0, 0, 0, 0, 0};
			}
			satsInView = savedInstanceState.getIntArray("satsInView");
			if(satsInView==null) {
				satsInView = new int[]{0, 0, 0, 0, 0, 0};
			}
			satsGpsAlmanac = savedInstanceState.getInt("satsGpsAlmanac", satsGpsAlmanac);
			satsGpsEphemerides = savedInstanceState.getInt("satsGpsEphimerides", satsGpsEphemerides);
			satsSignal = savedInstanceState.getFloatArray("satsSignal");
			if(satsSignal==null) {
				satsSignal = new float[]{0, 0, 0, 0, 0, 0};
			}
			gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");
			if(gnssTypeExists==null) {
				gnssTypeExists = new boolean[]{true, false, false, false, false, false};
			}
			lat = savedInstanceState.getDouble("lat", lat);
			lon = savedInstanceState.getDouble("lon", lon);
			altitude = savedInstanceState.getDouble("alt", altitude);
			height = savedInstanceState.getDouble("height", height);
			accuracy = savedInstanceState.getDouble("accuracy", accuracy);
			pdop = savedInstanceState.getDouble("pdop", pdop);
			hdop = savedInstanceState.getDouble("hdop", hdop);
			vdop = savedInstanceState.getDouble("vdop", vdop);
			hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
			firstFix = savedInstanceState.getBoolean("firstFix", firstFix);
			location = savedInstanceState.getParcelable("location");
			if(location==null) {
				location = new Location("gps");
			}

			mapSavedState = savedInstanceState.getBundle("mapSIS");
		}

		// Settings are reloaded after the restore so the map type and condensed default come from
		// current preferences.
		calibrationData = MapUtils.loadSettings(getContext());

		setMapType(calibrationData.mapBackground);

		// The condensed default comes from the measuring-details preference only on a fresh start;
		// a restore keeps the user's choice.
		if(savedInstanceState==null) {
			displayCondensed = !calibrationData.measuringDetails;
		}

		LocationMonitor currentMonitor = MyApplication.locationMonitor;
		if(currentMonitor!=null) {
			setNetworkConnected(currentMonitor.isConnected());
		}

		LocationTracker currentTracker = MyApplication.locationTracker;
		if(currentTracker!=null) {
			currentTracker.resumeRequests();
		}

		// A one-shot fix is requested at every creation; onLocationUpdate finishes it.
		startCurrentPositionFetch();

		loadColors();

		// The map is not ready yet, so these requests only set the pending flags; onMapReady
		// carries them out.
		initMapHelper();
		requestDrawCalibration();
		requestZoom();

		setupTransitions();
	}

	public final void initMapHelper() {
		// Cleared so nothing draws on a map belonging to an older MapView.
		map = null;

		// Maps are initialised before the MapView is created, and the view is restored from
		// mapSavedState (null on a fresh start).
		MapsInitializer.initialize(getContext());

		mapHelper = new MapView(getContext());
		mapHelper.onCreate(mapSavedState);
	}

	/**
	 * Gets the zoom map from the child fragment. If that fragment is missing, the cast yields null
	 * and the call throws, which is logged.
	 */
	public final void setupMapZoom() {
		// Setup map zoom and the cross position
		try {
			((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.FG_mapZoomView)).getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap loadedMap) {
					zoomMap = loadedMap;
					loadedMap.setMapType(mapType);
				}
			});
		}
		catch(Exception e) {
			Log.e("MobileTopographerGIS", "CalibrateFragment.prepareMapZoom(): " + e.getMessage());
		}

		zoomCrossView = (CrossView) rootView.findViewById(R.id.CV_CrossZoom);
		// The zoom cross hides its coordinate readout.
		zoomCrossView.setShowLatLon(false);
	}

	/**
	 * Both paints draw centred black text at sizes from dimension resources.
	 */
	public final void setupPaints() {
		// Create a paint object for writing distances on the map
		distancePaint.setStyle(Paint.Style.FILL);
		distancePaint.setAntiAlias(true);
		distancePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.mapdistancetextsize));
		distancePaint.setTextAlign(Paint.Align.CENTER);
		distancePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));

		// Set up the point label paint
		pointLabelPaint.setStyle(Paint.Style.FILL);
		pointLabelPaint.setAntiAlias(true);
		pointLabelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.mappointlabeltextsize));
		pointLabelPaint.setTextAlign(Paint.Align.CENTER);
		pointLabelPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));
	}

	public final void setupTransitions() {
		// Slide in and out; fade when another fragment covers or uncovers this one.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			setEnterTransition(new Slide());
			setExitTransition(new Fade());
			setReenterTransition(new Fade());
			setReturnTransition(new Slide());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Blocks the automatic camera move in addMarker until the map reports it has loaded.
		mapLoaded = false;

		try {
			rootView = inflater.inflate(R.layout.calibrate, container, false);

			// onMapReady receives the map; it cannot arrive before rootView is inflated.
			mapHelper.getMapAsync(this);
		}
		catch(Exception e) {
			Log.e("MobileTopographerGIS", "CalibrateFragment.onCreateView(): " + e.getMessage());
		}

		// Setup needs the inflated view; bottomSheet is created here and used later by
		// setupClickListeners in onViewCreated.
		setupButtonTransitionsLayout();
		setupPaints();
		setupCrossView();
		setupBottomSheet();
		setupMapZoom();
		setupSwitches();

		return rootView;
	}

	/**
	 * Button bar: buttons appear at once and disappear after 100 ms, all in 100 ms, and siblings
	 * jump instead of sliding. Measuring cards and settings options wait 300 ms before any layout
	 * change animates.
	 */
	public final void setupButtonTransitionsLayout() {
		ViewGroup buttonBar = (ViewGroup) rootView.findViewById(R.id.calibrate_bb_buttons);
		LayoutTransition buttonBarTransition = new LayoutTransition();
		buttonBar.setLayoutTransition(buttonBarTransition);
		buttonBarTransition.enableTransitionType(LayoutTransition.CHANGING);
		// With the change-appearing and change-disappearing types off, other buttons jump to their
		// new places instead of sliding when one is shown or hidden.
		buttonBarTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
		buttonBarTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		buttonBarTransition.enableTransitionType(LayoutTransition.APPEARING);
		buttonBarTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
		buttonBarTransition.setStartDelay(LayoutTransition.CHANGING, 0);
		buttonBarTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
		buttonBarTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
		buttonBarTransition.setStartDelay(LayoutTransition.APPEARING, 0);
		buttonBarTransition.setStartDelay(LayoutTransition.DISAPPEARING, 100);
		buttonBarTransition.setDuration(LayoutTransition.CHANGING, 100);
		buttonBarTransition.setDuration(LayoutTransition.CHANGE_APPEARING, 100);
		buttonBarTransition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 100);
		buttonBarTransition.setDuration(LayoutTransition.APPEARING, 100);
		buttonBarTransition.setDuration(LayoutTransition.DISAPPEARING, 100);
		buttonBarTransition.setAnimateParentHierarchy(false);
		LayoutTransition measuringCardsTransition = new LayoutTransition();
		((RelativeLayout) rootView.findViewById(R.id.calibrate_RL_measuringcards)).setLayoutTransition(measuringCardsTransition);
		measuringCardsTransition.enableTransitionType(LayoutTransition.CHANGING);
		measuringCardsTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		measuringCardsTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		measuringCardsTransition.enableTransitionType(LayoutTransition.APPEARING);
		measuringCardsTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
		measuringCardsTransition.setStartDelay(LayoutTransition.CHANGING, 300);
		measuringCardsTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
		measuringCardsTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
		measuringCardsTransition.setStartDelay(LayoutTransition.APPEARING, 300);
		measuringCardsTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
		measuringCardsTransition.setAnimateParentHierarchy(false);
		LayoutTransition bottomSheetSettingOptionsTransition = new LayoutTransition();
		((LinearLayout) rootView.findViewById(R.id.calibrate_LL_settings)).setLayoutTransition(bottomSheetSettingOptionsTransition);
		bottomSheetSettingOptionsTransition.enableTransitionType(LayoutTransition.CHANGING);
		bottomSheetSettingOptionsTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		bottomSheetSettingOptionsTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		bottomSheetSettingOptionsTransition.enableTransitionType(LayoutTransition.APPEARING);
		bottomSheetSettingOptionsTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
		bottomSheetSettingOptionsTransition.setStartDelay(LayoutTransition.CHANGING, 300);
		bottomSheetSettingOptionsTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
		bottomSheetSettingOptionsTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
		bottomSheetSettingOptionsTransition.setStartDelay(LayoutTransition.APPEARING, 300);
		bottomSheetSettingOptionsTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
		bottomSheetSettingOptionsTransition.setAnimateParentHierarchy(false);
	}

	@Override
	public void onDestroy() {
		// Destroys the MapView and undoes every tracker and monitor registration made in onCreate.
		super.onDestroy();

		mapHelper.onDestroy();

		LocationTracker tracker = MyApplication.locationTracker;
		if(tracker!=null) {
			// The pending one-shot fix is cancelled as well as the measuring request.
			tracker.cancelLocationRequest();
			MyApplication.locationTracker.removeRequester("CalibrateFragment");
			MyApplication.locationTracker.removeListener(gpsListener);
		}

		LocationMonitor monitor = MyApplication.locationMonitor;
		if(monitor!=null) {
			monitor.removeListener(networkListener);
		}
	}

	/**
	 * Final averaging result, used only while averaging. A marker and a valid result need both
	 * counts above zero: countH 12 with countW 0 leaves no marker and "-" texts. The values are
	 * stored either way.
	 */
	public final void recordAveraging(double lat, double lon, double alt, double height, double horizontalAccuracy,
			double pdop, double hdop, double vdop, int countH, int countW) {
		if(averagingFlag) {
			// Add the averaging marker
			if(countH>0 && countW>0) {
				averagingMarker = addMarker(averagingMarker, lat, lon, 2);
				hasAccuracyResult = true;

				accuracyFormatter.setGeodeticDefault(calibrationData.crsCode, "", lat, lon, alt, height);
			}
			else {
				hasAccuracyResult = false;
			}

			// Averaging stops before finishedAveraging is set, so the averaged rows get the
			// primary text color only once the run is over.
			setAveraging(false);

			finishedAveraging = true;

			measLatitude = lat;
			measLongitude = lon;

			measAltitude = alt;
			measHeight = height;

			measAccuracy = horizontalAccuracy;

			measPdop = pdop;
			measHdop = hdop;
			measVdop = vdop;

			measCountH = countH;
			measCountW = countW;

			updateMeasurementTexts();
		}
	}

	/**
	 * Intermediate estimate: while averaging, the red marker moves to each new estimate and the
	 * values are replaced. The texts refresh even when not averaging.
	 */
	public final void recordMeasurement(double lat, double lon, double alt, double height, double horizontalAccuracy,
			double pdop, double hdop, double vdop, int countH, int countW) {
		if(averagingFlag) {
			averagingMarker = addMarker(averagingMarker, lat, lon, 2);
			hasAccuracyResult = true;

			accuracyFormatter.setGeodeticDefault(calibrationData.crsCode, "", lat, lon, alt, height);

			measLatitude = lat;
			measLongitude = lon;

			measAltitude = alt;
			measHeight = height;

			measAccuracy = horizontalAccuracy;

			measPdop = pdop;
			measHdop = hdop;
			measVdop = vdop;

			measCountH = countH;
			measCountW = countW;
		}

		updateMeasurementTexts();
	}

	@Override
	public void onDestroyView() {
		// Takes the MapView out of its container so onViewCreated can add it to the next view; a
		// View can have only one parent.
		try {
			((FrameLayout) getView().findViewById(R.id.FL_container)).removeAllViews();
		}
		catch(NullPointerException e) {
			Log.e("MobileTopographerGIS", "CalibrateFragment.onDestroyView(): " + e.getMessage());
		}

		super.onDestroyView();
	}

	public final void updateConstellations() {
		GnssConstellationsView constView;

		// Returns silently when the view or the constellation widget is missing.
		try {
			constView = (GnssConstellationsView) rootView.findViewById(R.id.calibrate_GC_constellations);
			if(constView==null) {
				return;
			}
		}
		catch(NullPointerException e) {
			return;
		}

		// Pushes the stored arrays into the widget without copying them.
		constView.setActiveConstellations(gnssTypeExists);
		constView.setSignalData(gnssFixTypes, satsSignal);
		constView.setCounts(satsInUse, satsInView, satsGpsAlmanac, satsGpsEphemerides);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Cleared so no callback reaches a detached host.
		hostListener = null;
	}

	public final void satellitesTypeReceived(boolean[] gnssTypeExist) {
		// The tracker's array is stored by reference; gnssTypeInfoExist records whether any
		// constellation is flagged.
		gnssTypeExists = gnssTypeExist;
		gnssTypeInfoExist = hasAnyGnssType();

		updateConstellations();
	}

	public final void setGnssFixes(int[] gpsFix, float[] signals) {
		// Both arrays are taken by reference from the tracker, and the colors and button tint
		// refresh right away.
		gnssFixTypes = gpsFix;
		satsSignal = signals;

		updateCoordinateColors();
		animateGetPointButton(averagingFlag);

		updateConstellations();

		// A fix exists when entry 0 is anything but 1. firstFix latches true and is cleared only
		// by resetGnssData.
		boolean newHasFix = gnssFixTypes[0]!=1;
		if(hasFix!=newHasFix) {
			hasFix = newHasFix;
		}

		if(hasFix) {
			firstFix = true;
		}
	}

	public final void updateMapType() {
		// The type is set only when it differs, so calls that change nothing do not touch the
		// maps.
		if(map!=null) {
			int currentType = map.getMapType();
			if(mapType!=currentType) {
				map.setMapType(mapType);
			}
		}

		if(zoomMap!=null) {
			int currentType = zoomMap.getMapType();
			if(mapType!=currentType) {
				zoomMap.setMapType(mapType);
			}
		}
	}

	public final void setNetworkConnected(boolean networkConnected) {
		// A toast appears only when the state actually changes.
		if(networkConnected!=this.networkConnected) {
			this.networkConnected = networkConnected;
			showNetworkToast(networkConnected);
		}
	}

	/**
	 * The current position is always kept; the full fix is recorded only while measuring. During a
	 * pending one-shot fetch no marker is drawn and the texts are not refreshed.
	 */
	public final void onLocationUpdate(double lat, double lon, double alt, double geoidHeight, double accuracy,
			double pdop, double hdop, double vdop) {
		currentLatitude = lat;
		currentLongitude = lon;

		if(measuring) {
			positionReceived = true;

			positionFormatter.setGeodeticDefault(calibrationData.crsCode, "", lat, lon, alt, geoidHeight);

			this.lat = lat;
			this.lon = lon;

			altitude = alt;
			height = geoidHeight;

			this.accuracy = accuracy;

			this.pdop = pdop;
			this.hdop = hdop;
			this.vdop = vdop;

			if(!pendingSingleLocation) {
				// addMarker removes the previous live marker; inside this branch measuring is
				// true, so flag 1 (green) is used.
				measurementMarker = addMarker(measurementMarker, lat, lon, measuring ? 1 : 0);

				updateCoordinates();
			}
		}
	}

	/**
	 * Counts are always stored; the constellation view and sky compass update only while measuring
	 * with the satellite card shown.
	 */
	public final void onSatellitesUpdate(ArrayList satList, int[] used, int[] inview, int gpsAlmanac, int gpsEphimerides) {
		satsInUse = used;
		satsInView = inview;

		satsGpsAlmanac = gpsAlmanac;
		satsGpsEphemerides = gpsEphimerides;

		if(measuring && displaySatellites) {
			updateConstellations();
			((SkyCompassView) rootView.findViewById(R.id.calibrate_CV_compass)).setSatelittes(satList);
		}
	}

	public final void showEraseDialog() {
		// The tag passed here comes back in onResult so the reply can be matched.
		EraseCalibrationFragment.newInstance(mode, "CalibrateFragment.EraseCalibration").show(getChildFragmentManager(), "EraseCalibrationFragment");
	}

	public final void requestGetPoint() {
		// Marks point entry as owed, so the keyboard button is highlighted, and starts measuring;
		// the averaged result then reaches onConverged.
		pendingGetPoint = true;

		setMeasuring(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		if(mapHelper!=null) {
			mapHelper.onPause();
		}
	}

	/**
	 * Builds the entry dialog seeded with the location and tags it with the mode. If the fragment
	 * is not added, pendingGetPoint stays true and onResume opens the dialog later.
	 */
	public final void showGetPointDialog(Location location) {
		pendingGetPoint = true;

		updateButtons();

		DialogFragment getPointFragment = GetPointFragment.newInstance(location.getLatitude(), location.getLongitude(), false, getString(R.string.enterpointcoordinates), "CalibrateFragment.GetPoint." + mode);

		if(isAdded()) {
			// Cleared just before showing, so the dialog is not reopened on the next resume.
			pendingGetPoint = false;

			getPointFragment.show(getChildFragmentManager(), getPointFragment.getClass().getSimpleName());
		}
		else {
			MapUtils.showToastResource(getContext(), R.drawable.satellite, R.string.mtcalibrationbasecompleted, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Adds a WMS tile layer with the configured transparency to the given map; returns null when
	 * there is no map.
	 */
	public final TileOverlay createTileOverlay(GoogleMap targetMap) {
		if(targetMap!=null) {
			TileProvider mapTileProvider = WmsTileProvider.create();
			return targetMap.addTileOverlay(new TileOverlayOptions().tileProvider(mapTileProvider).transparency(calibrationData.wmsTransparency));
		}

		return null;
	}

	public final void requestDrawCalibration() {
		// The flag records the request first, so it is kept if the map is not ready yet.
		pendingDraw = true;

		drawCalibration();
	}

	// Moves the camera so that the info window of the marker fits on screen
	public final void adjustCameraForInfoWindow(Marker marker) {
		// Shifts the camera so a tall info window fits. shift = info height minus half the
		// container height, floored at 0; a 500 px window in an 800 px container gives 100 px.
		// That screen shift, turned into degrees, is added to the marker position.
		if(map!=null && rootView!=null && infoAdapter!=null && marker!=null) {
			Projection projection = map.getProjection();

			float halfHeight = rootView.findViewById(R.id.FL_container).getHeight() / 2;
			float shift = Math.max(0.0f, infoAdapter.getInfoHeight() - halfHeight);

			// The shift is measured at the camera target and converted to a latitude/longitude
			// difference, then applied to the marker.
			Point point = projection.toScreenLocation(map.getCameraPosition().target);
			point.y = (int) (point.y - shift);

			LatLng shiftedTarget = projection.fromScreenLocation(point);

			float latitudeShift = (float) (shiftedTarget.latitude - map.getCameraPosition().target.latitude);
			float longitudeShift = (float) (shiftedTarget.longitude - map.getCameraPosition().target.longitude);

			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude + latitudeShift, marker.getPosition().longitude + longitudeShift)), null);
		}
	}

	public final void startCurrentPositionFetch() {
		// Without a tracker nothing starts, and pendingSingleLocation stays as it was.
		if(MyApplication.locationTracker!=null) {
			showAcquiring(true);

			pendingSingleLocation = true;

			MyApplication.locationTracker.requestFix(1, false);
		}
	}

	/**
	 * Changes visibility only when it must, so layout transitions run only on real changes;
	 * INVISIBLE counts as shown and becomes GONE when hidden.
	 */
	public final void setVisibilityIfNeeded(View view, boolean visible) {
		if(view.getVisibility()==View.GONE) {
			if(visible) {
				view.setVisibility(View.VISIBLE);
			}
		}
		else if(!visible) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the calibration for the current mode as the point-minus-base offset plus the base.
	 * Base 45.0 and point 45.0002 store an offset of about 0.0002 and a centre of 45.0. Values are
	 * saved only when all four coordinates are numbers; otherwise a toast is shown.
	 */
	public final void storeCoords() {
		SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

		if(!Double.isNaN(calibrationLatitude) && !Double.isNaN(calibrationLongitude) && !Double.isNaN(calibrationBaseLatitude) && !Double.isNaN(calibrationBaseLongitude)) {
			switch(mode) {
				case 0:
					settingsEditor.putString("googlelat", String.valueOf(calibrationLatitude - calibrationBaseLatitude));
					settingsEditor.putString("googlelon", String.valueOf(calibrationLongitude - calibrationBaseLongitude));
					settingsEditor.putString("googlecenterlat", String.valueOf(calibrationBaseLatitude));
					settingsEditor.putString("googlecenterlon", String.valueOf(calibrationBaseLongitude));
					break;
				case 1:
					settingsEditor.putString("pointonmaplat", String.valueOf(calibrationLatitude - calibrationBaseLatitude));
					settingsEditor.putString("pointonmaplon", String.valueOf(calibrationLongitude - calibrationBaseLongitude));
					settingsEditor.putString("pointonmapcenterlat", String.valueOf(calibrationBaseLatitude));
					settingsEditor.putString("pointonmapcenterlon", String.valueOf(calibrationBaseLongitude));
					// Modes 1 and 2 also save the current time, which appears as the timestamp.
					settingsEditor.putLong("pointonmaptime", System.currentTimeMillis());

					// The other position-based calibration is erased, so at most one of modes 1
					// and 2 is stored. That erase commits through its own editor before this one.
					clearStoredCalibration(2);
					break;
				case 2:
					settingsEditor.putString("knownpointlat", String.valueOf(calibrationLatitude - calibrationBaseLatitude));
					settingsEditor.putString("knownpointlon", String.valueOf(calibrationLongitude - calibrationBaseLongitude));
					settingsEditor.putString("knownpointcenterlat", String.valueOf(calibrationBaseLatitude));
					settingsEditor.putString("knownpointcenterlon", String.valueOf(calibrationBaseLongitude));
					settingsEditor.putLong("knownpointtime", System.currentTimeMillis());

					clearStoredCalibration(1);
					break;
			}

			// commit writes synchronously, so the reload below reads the new values.
			settingsEditor.commit();

			loadCalibrationData();
		}
		else {
			MapUtils.showToastText(getContext(), R.drawable.warning, getString(R.string.errorstoringcalibration), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Sets the bounds back to the empty state that zoomToCalibration skips.
	 */
	public final void clearBounds() {
		minPhi = Double.POSITIVE_INFINITY;
		maxPhi = Double.NEGATIVE_INFINITY;
		minLambda = Double.POSITIVE_INFINITY;
		maxLambda = Double.NEGATIVE_INFINITY;
	}

	public final void requestZoom() {
		// The request is recorded first; zoomToCalibration clears it only after moving the camera.
		pendingZoom = true;

		zoomToCalibration();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The old snapshot is kept to compare overlay settings with the reloaded ones.
		AppSettings previousSettings = calibrationData;
		calibrationData = MapUtils.loadSettings(getActivity());

		setMapType(calibrationData.mapBackground);

		// Any change to the image, its corner coordinates or its transparency drops the cached
		// overlay, so updateOverlays rebuilds it.
		if(!previousSettings.imageUri.equals(calibrationData.imageUri)
				|| !previousSettings.ulLat.equals(calibrationData.ulLat)
				|| !previousSettings.ulLon.equals(calibrationData.ulLon)
				|| !previousSettings.brLat.equals(calibrationData.brLat)
				|| !previousSettings.brLon.equals(calibrationData.brLon)
				|| previousSettings.imageTransparency != calibrationData.imageTransparency) {
			mapOverlay = null;
		}

		if(mapHelper!=null) {
			mapHelper.onResume();
		}

		updateOverlays();

		if(pendingSingleLocation) {
			showAcquiring(true);
		}

		// A dialog that could not be shown earlier is reopened here at the current base.
		if(pendingGetPoint) {
			Location mapLocation = new Location("");
			mapLocation.setLatitude(calibrationBaseLatitude);
			mapLocation.setLongitude(calibrationBaseLongitude);

			showGetPointDialog(mapLocation);
		}

		// In modes 1 and 2 an averaged base that has not been stored yet is kept across the reload.
		double keptBaseLatitude = calibrationBaseLatitude;
		double keptBaseLongitude = calibrationBaseLongitude;

		loadCalibrationData();

		// Example: in mode 1 an averaged base of 45.1 that was never stored is replaced by the
		// stored base or NaN on reload, then put back. Mode 0 always takes the stored base.
		if((mode==1 || mode==2) && !Double.isNaN(keptBaseLatitude) && !Double.isNaN(keptBaseLongitude)) {
			calibrationBaseLatitude = keptBaseLatitude;
			calibrationBaseLongitude = keptBaseLongitude;

			updateCoordinateText(calibrationBaseLatitude, calibrationBaseLongitude, calibrationLatitude, calibrationLongitude);
		}
		updateIndicator();

		updateCgsButton();

		updateButtons();
	}

	/**
	 * Shows "-" for every averaged row until there is a result. Geographic mode shows decimal or
	 * DMS latitude/longitude; projected mode shows the full coordinate, the Gy value and the Gz
	 * value.
	 */
	public final void updateMeasurementTexts() {
		if(rootView!=null) {
			Context context = getContext();

			if(cgs==4326) {
				((TextView) rootView.findViewById(R.id.calibrate_TV_acclat)).setText(hasAccuracyResult ? (decimalFormat ? accuracyFormatter.formatPhi() : accuracyFormatter.phiDms()) : "-");
				((TextView) rootView.findViewById(R.id.calibrate_TV_acclon)).setText(hasAccuracyResult ? (decimalFormat ? accuracyFormatter.formatLambda() : accuracyFormatter.lambdaDms()) : "-");
				((TextView) rootView.findViewById(R.id.calibrate_TV_accalt)).setText(hasAccuracyResult ? accuracyFormatter.formatAlt(context, calibrationData.units, true) + " " + getString(R.string.altgeoid) : "-");
			}
			else {
				((TextView) rootView.findViewById(R.id.calibrate_TV_acclat)).setText(hasAccuracyResult ? accuracyFormatter.formatFullCoordinate(context, calibrationData.unitsEnz, true) : "-");
				((TextView) rootView.findViewById(R.id.calibrate_TV_acclon)).setText(hasAccuracyResult ? accuracyFormatter.formatGy(context, calibrationData.unitsEnz, true) : "-");
				((TextView) rootView.findViewById(R.id.calibrate_TV_accalt)).setText(hasAccuracyResult ? accuracyFormatter.formatGz(context, calibrationData.unitsEnz, true) + " " + getString(R.string.altgeoid) : "-");
			}

			((TextView) rootView.findViewById(R.id.calibrate_TV_acchei)).setText(hasAccuracyResult ? accuracyFormatter.formatHeight(context, calibrationData.units, true) + " " + getString(R.string.altmsl) : "-");
			((TextView) rootView.findViewById(R.id.calibrate_TV_accaccurracy)).setText(hasAccuracyResult ? MapUtils.formatDistance(getContext(), calibrationData.units, measAccuracy, 2, true) : "-");

			// Condensed mode joins three DOPs with one decimal and a dot: PDOP 1.84, HDOP 0.96 and
			// VDOP 1.5 give "1.8/1.0/1.5".
			if(displayCondensed) {
				((TextView) rootView.findViewById(R.id.calibrate_TV_accpdop)).setText(hasAccuracyResult ? String.format(Locale.US, "%.1f", measPdop) + "/" + String.format(Locale.US, "%.1f", measHdop) + "/" + String.format(Locale.US, "%.1f", measVdop) : "-/-/-");
			}
			else {
				((TextView) rootView.findViewById(R.id.calibrate_TV_accpdop)).setText(hasAccuracyResult ? String.format(Locale.US, "%.1f", measPdop) : "-");
			}

			((TextView) rootView.findViewById(R.id.calibrate_TV_acchdop)).setText(hasAccuracyResult ? String.format(Locale.US, "%.1f", measHdop) : "-");

			((TextView) rootView.findViewById(R.id.calibrate_TV_accvdop)).setText(hasAccuracyResult ? String.format(Locale.US, "%.1f", measVdop) : "-");

			((TextView) rootView.findViewById(R.id.calibrate_TV_accmeas)).setText(hasAccuracyResult ? "H=" + measCountH + "/V=" + measCountW : "-/-");
		}
	}

	public final void resetAveragingResults() {
		// Results become NaN and counts zero, so stale values never appear when a new run starts.
		measHeight = Double.NaN;
		measAltitude = Double.NaN;
		measLongitude = Double.NaN;
		measLatitude = Double.NaN;
		measVdop = Double.NaN;
		measHdop = Double.NaN;
		measPdop = Double.NaN;
		measAccuracy = Double.NaN;

		measCountW = 0;
		measCountH = 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the reads in onCreate; renaming one on only one side loses that field on
		// restore.
		super.onSaveInstanceState(outState);

		outState.putInt("mode", mode);
		outState.putBoolean("pendingRequestForSingleLocation", pendingSingleLocation);
		outState.putBoolean("pendingRequestForDraw", pendingDraw);
		outState.putBoolean("pendingRequestForZoom", pendingZoom);
		outState.putBoolean("pendingRequestForGetPoint", pendingGetPoint);
		outState.putDouble("minPhi", minPhi);
		outState.putDouble("maxPhi", maxPhi);
		outState.putDouble("minLambda", minLambda);
		outState.putDouble("maxLambda", maxLambda);
		outState.putBoolean("getPointAfterCurrentPositionFetched", pointAfterFix);
		outState.putBoolean("mapLoaded", mapLoaded);
		outState.putBoolean("networkConnected", networkConnected);
		outState.putBoolean("calibrationExists", calibrationExists);
		outState.putDouble("calibrationBaseLatitude", calibrationBaseLatitude);
		outState.putDouble("calibrationBaseLongitude", calibrationBaseLongitude);
		outState.putDouble("calibrationLatitude", calibrationLatitude);
		outState.putDouble("calibrationLongitude", calibrationLongitude);
		outState.putLong("calibrationTime", calibrationTime);
		outState.putBoolean("usingMapCalibration", usingMapCalibration);
		outState.putInt("usingPositionCalibration", usingPositionCalibration);
		outState.putBoolean("currentPositionEnabled", currentPositionEnabled);
		outState.putBoolean("currentPositionEnabledBeforeMeasuring", currentPositionEnabledBeforeMeasuring);
		outState.putBoolean("indicatorHidden", indicatorHidden);
		outState.putBoolean("bottomBarHidden", bottomBarHidden);
		outState.putBoolean("infowindowFirstView", infoWindowFirstView);
		outState.putBoolean("measuring", measuring);
		outState.putBoolean("followingBeforeMeasuring", followingBeforeMeasuring);
		outState.putBoolean("averaging", averagingFlag);
		outState.putBoolean("autoAveraging", autoAveraging);
		outState.putBoolean("finishedAveraging", finishedAveraging);
		outState.putBoolean("display_satellites", displaySatellites);
		outState.putBoolean("display_settings", displaySettings);
		outState.putBoolean("display_settingsBeforeAveraging", displaySettingsBeforeAveraging);
		outState.putBoolean("display_curposition", displayCurPosition);
		outState.putBoolean("display_accposition", displayAccPosition);
		outState.putBoolean("display_condensed", displayCondensed);
		outState.putInt("bottomsheetMode", bottomSheetMode);
		outState.putBoolean("toolbarVisible", toolbarVisible);
		outState.putBoolean("crossViewMove", crossViewMove);
		outState.putBoolean("crossViewNew", crossViewNew);
		outState.putParcelable("crossViewInitialPosition", crossViewInitialPosition);
		outState.putParcelable("crossViewPoint", crossViewPoint);
		outState.putParcelable("previousTarget", previousTarget);
		outState.putFloat("previousZoom", previousZoom);
		outState.putInt("mapPadding", mapPadding);
		outState.putBoolean("dataHaveChanged", dataChanged);
		outState.putBoolean("positionReceived", positionReceived);
		outState.putBoolean("decimal", decimalFormat);
		outState.putInt("cgs", cgs);
		// The boxed declination is unboxed here; it is never null because it starts as NaN and is
		// only assigned tracker values.
		outState.putFloat("declination", declination);
		outState.putDouble("currentLatitude", currentLatitude);
		outState.putDouble("currentLongitude", currentLongitude);
		outState.putLong("currentTime", currentTime);
		outState.putBoolean("gnssTypeInfoExist", gnssTypeInfoExist);
		outState.putIntArray("gnssFixTypes", gnssFixTypes);
		outState.putIntArray("satsInUse", satsInUse);
		outState.putIntArray("satsInView", satsInView);
		outState.putInt("satsGpsAlmanac", satsGpsAlmanac);
		outState.putInt("satsGpsEphimerides", satsGpsEphemerides);
		outState.putFloatArray("satsSignal", satsSignal);
		outState.putBooleanArray("gnssTypeExists", gnssTypeExists);
		outState.putDouble("lat", lat);
		outState.putDouble("lon", lon);
		outState.putDouble("alt", altitude);
		outState.putDouble("height", height);
		outState.putDouble("accuracy", accuracy);
		outState.putDouble("pdop", pdop);
		outState.putDouble("hdop", hdop);
		outState.putDouble("vdop", vdop);
		outState.putBoolean("hasFix", hasFix);
		outState.putBoolean("firstFix", firstFix);
		outState.putParcelable("location", location);

		// The MapView's state is saved into a new Bundle under "mapSIS" and kept in the field for
		// initMapHelper.
		mapSavedState = new Bundle();
		mapHelper.onSaveInstanceState(mapSavedState);
		outState.putBundle("mapSIS", mapSavedState);
	}

	/**
	 * While the cross is moving, the point line shows the camera target (its latitude as
	 * pointLatitude, its longitude as pointLongitude); otherwise it shows the stored point. The
	 * base line always shows the base.
	 */
	public final void updateCalibrationTexts() {
		double baseLatitude = calibrationBaseLatitude;
		double baseLongitude = calibrationBaseLongitude;
		double calLatitude = Double.NaN;
		double calLongitude;

		if(crossViewMove) {
			calLongitude = map!=null ? map.getCameraPosition().target.latitude : Double.NaN;
		}
		else {
			calLongitude = calibrationLatitude;
		}

		if(crossViewMove) {
			if(map!=null) {
				calLatitude = map.getCameraPosition().target.longitude;
			}
		}
		else {
			calLatitude = calibrationLongitude;
		}

		updateCoordinateText(baseLatitude, baseLongitude, calLongitude, calLatitude);
	}

	/**
	 * Clears every live GNSS value at the start of measuring. The arrays are replaced with new
	 * defaults rather than cleared, so arrays held by the tracker are untouched.
	 */
	public final void resetGnssData() {
		hasFix = false;
		firstFix = false;

		currentLatitude = Double.NaN;
		currentLongitude = Double.NaN;
		currentTime = 0L;

		positionReceived = false;
		hasAccuracyResult = false;

		gnssTypeInfoExist = false;
		gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
		satsInUse = new int[]{0, 0, 0, 0, 0, 0};
		satsInView = new int[]{0, 0, 0, 0, 0, 0};
		satsGpsAlmanac = 0;
		satsGpsEphemerides = 0;
		satsSignal = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		gnssTypeExists = new boolean[]{true, false, false, false, false, false};

		lat = Double.NaN;
		lon = Double.NaN;
		altitude = Double.NaN;
		height = Double.NaN;
	}

	/**
	 * text1 shows the base and text2 the point, each formatted by bottomSheetMode; a NaN
	 * coordinate shows "-". Altitude 0.0 and height NaN are passed because only horizontal values
	 * are shown.
	 */
	public final void updateCoordinateText(double baseLatitude, double baseLongitude, double pointLatitude, double pointLongitude) {
		if(rootView!=null) {
			if(!Double.isNaN(baseLatitude) && !Double.isNaN(baseLongitude)) {
				baseFormatter.setGeodeticDefault(calibrationData.crsCode, "", baseLatitude, baseLongitude, 0.0, Double.NaN);

				switch(bottomSheetMode) {
					case 0:
						((TextView) rootView.findViewById(R.id.text1)).setText(baseFormatter.formatPhiWithUnit(true) + ", " + baseFormatter.formatLambdaWithUnit(true));
						break;
					case 1:
						((TextView) rootView.findViewById(R.id.text1)).setText(baseFormatter.phiDms() + ", " + baseFormatter.lambdaDms());
						break;
					case 2:
						((TextView) rootView.findViewById(R.id.text1)).setText(baseFormatter.formatGx(getContext(), calibrationData.unitsEnz, true, true) + ", " + baseFormatter.formatGy(getContext(), calibrationData.unitsEnz, true));
						break;
				}
			}
			else {
				((TextView) rootView.findViewById(R.id.text1)).setText("-");
			}

			if(!Double.isNaN(pointLatitude) && !Double.isNaN(pointLongitude)) {
				pointFormatter.setGeodeticDefault(calibrationData.crsCode, "", pointLatitude, pointLongitude, 0.0, Double.NaN);

				switch(bottomSheetMode) {
					case 0:
						((TextView) rootView.findViewById(R.id.text2)).setText(pointFormatter.formatPhiWithUnit(true) + ", " + pointFormatter.formatLambdaWithUnit(true));
						break;
					case 1:
						((TextView) rootView.findViewById(R.id.text2)).setText(pointFormatter.phiDms() + ", " + pointFormatter.lambdaDms());
						break;
					case 2:
						((TextView) rootView.findViewById(R.id.text2)).setText(pointFormatter.formatGx(getContext(), calibrationData.unitsEnz, true, true) + ", " + pointFormatter.formatGy(getContext(), calibrationData.unitsEnz, true));
						break;
				}
			}
			else {
				((TextView) rootView.findViewById(R.id.text2)).setText("-");
			}
		}
	}

	/**
	 * Slides each visible button back up, spaced 100 ms apart. The first starts at 300 ms, or the
	 * extends button goes at 300 and the rest start at 400. With extends, move_left and move_up
	 * visible, the delays are 300, 400 and 500 ms.
	 */
	public final void animateBottomBarIn() {
		if(rootView!=null) {
			rootView.findViewById(R.id.calibrate_bb_buttons).getHeight();

			int visibility = rootView.findViewById(R.id.calibrate_bb_extends).getVisibility();
			int startDelay = 300;

			// Slide the visible buttons in one after the other
			if(visibility==View.VISIBLE) {
				// ViewPropertyAnimator starts on its own on the next frame, so no start() call is
				// needed.
				rootView.findViewById(R.id.calibrate_bb_extends).animate().translationY(0.0f).setStartDelay(300).withLayer();
				startDelay = 400;
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_left).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_left).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_up).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_up).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_return).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_return).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_down).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_down).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_move_right).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move_right).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_satellite).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_satellite).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_move).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_move).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_check).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_check).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
				startDelay += 100;
			}
			if(rootView.findViewById(R.id.calibrate_bb_remove).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.calibrate_bb_remove).animate().translationY(0.0f).setStartDelay(startDelay).withLayer();
			}

			bottomBarHidden = false;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		mapHelper.onLowMemory();
	}

	/**
	 * Live rows show values after a position arrives, "-" after a first fix without a new
	 * position, and the no-fix text before any fix.
	 */
	public final void updateCoordinates() {
		if(rootView!=null) {
			Context context = getContext();

			if(cgs==4326) {
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlat)).setText(positionReceived ? (decimalFormat ? positionFormatter.formatPhi() : positionFormatter.phiDms()) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlon)).setText(positionReceived ? (decimalFormat ? positionFormatter.formatLambda() : positionFormatter.lambdaDms()) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
				((TextView) rootView.findViewById(R.id.calibrate_TV_curalt)).setText(positionReceived ? positionFormatter.formatAlt(context, calibrationData.units, true) + " " + getString(R.string.altgeoid) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
			}
			else {
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlat)).setText(positionReceived ? positionFormatter.formatFullCoordinate(context, calibrationData.unitsEnz, true) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
				((TextView) rootView.findViewById(R.id.calibrate_TV_curlon)).setText(positionReceived ? positionFormatter.formatGy(context, calibrationData.unitsEnz, true) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
				((TextView) rootView.findViewById(R.id.calibrate_TV_curalt)).setText(positionReceived ? positionFormatter.formatGz(context, calibrationData.unitsEnz, true) + " " + getString(R.string.altgeoid) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
			}

			((TextView) rootView.findViewById(R.id.calibrate_TV_curhei)).setText(positionReceived ? positionFormatter.formatHeight(context, calibrationData.units, true) + " " + getString(R.string.altmsl) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
			((TextView) rootView.findViewById(R.id.calibrate_TV_curaccurracy)).setText(positionReceived ? MapUtils.formatDistance(getContext(), calibrationData.units, accuracy, 2, true) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));

			// Condensed mode shows all three DOPs in one row; the separate HDOP and VDOP rows are
			// hidden by updateCondensedLayout.
			if(displayCondensed) {
				((TextView) rootView.findViewById(R.id.calibrate_TV_curpdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", pdop) + "/" + String.format(Locale.US, "%.1f", hdop) + "/" + String.format(Locale.US, "%.1f", vdop) : (firstFix ? "-/-/-" : getResources().getString(R.string.nogpsfix)));
			}
			else {
				((TextView) rootView.findViewById(R.id.calibrate_TV_curpdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", pdop) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
			}

			((TextView) rootView.findViewById(R.id.calibrate_TV_curhdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", hdop) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
			((TextView) rootView.findViewById(R.id.calibrate_TV_curvdop)).setText(positionReceived ? String.format(Locale.US, "%.1f", vdop) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
			((TextView) rootView.findViewById(R.id.calibrate_TV_curdec)).setText(positionReceived ? String.format(Locale.US, "%.1f", declination) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
		}
	}

	public final void animateIndicatorIn() {
		// The indicator slides back to x = 0 after 300 ms, the same base delay as the bottom bar.
		if(rootView!=null) {
			rootView.findViewById(R.id.FL_indicator).getWidth();

			if(rootView.findViewById(R.id.FL_indicator).getVisibility()==View.VISIBLE) {
				rootView.findViewById(R.id.FL_indicator).animate().translationX(0.0f).setStartDelay(300).withLayer();
			}

			indicatorHidden = false;
		}
	}

	/**
	 * Attaches the MapView, tells the host the mode, wires listeners and applies state. In modes 1
	 * and 2 without a calibration, measuring starts so a base can be averaged.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((FrameLayout) getView().findViewById(R.id.FL_container)).addView(mapHelper);

		ModeListener listener = hostListener;
		if(listener!=null) {
			listener.onModeChanged(mode);
		}

		setupTouchListener();
		setupButtonListeners();
		setupClickListeners();
		updateCheckboxes();
		updateButtons();
		updateIndicator();
		updateBottomSheetOptions();
		updateSwitchStates();
		setupBottomSheetListeners();

		// A pending one-shot fetch starts point entry from onLocationUpdate, so it is not started
		// here too.
		if(!pendingSingleLocation && !calibrationExists && pointAfterFix) {
			switch(mode) {
				case 1:
				case 2:
					requestGetPoint();
					break;
			}
		}
	}

	/**
	 * Zeroes the stored offsets and centres ("0.0") and the timestamp for the given mode; the
	 * parameter hides the field, so any mode can be cleared. It commits at once.
	 */
	public final void clearStoredCalibration(int mode) {
		SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

		switch(mode) {
			case 0:
				settingsEditor.putString("googlelat", "0.0");
				settingsEditor.putString("googlelon", "0.0");
				settingsEditor.putString("googlecenterlat", "0.0");
				settingsEditor.putString("googlecenterlon", "0.0");
				break;
			case 1:
				settingsEditor.putString("pointonmaplat", "0.0");
				settingsEditor.putString("pointonmaplon", "0.0");
				settingsEditor.putString("pointonmapcenterlat", "0.0");
				settingsEditor.putString("pointonmapcenterlon", "0.0");
				settingsEditor.putLong("pointonmaptime", 0L);
				break;
			case 2:
				settingsEditor.putString("knownpointlat", "0.0");
				settingsEditor.putString("knownpointlon", "0.0");
				settingsEditor.putString("knownpointcenterlat", "0.0");
				settingsEditor.putString("knownpointcenterlon", "0.0");
				settingsEditor.putLong("knownpointtime", 0L);
				break;
		}

		settingsEditor.commit();
	}

	public final void setupClickListeners() {
		// Each checkbox row flips its display flag, then ticks and card visibility are refreshed
		// together.
		rootView.findViewById(R.id.calibrate_contents_curposition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayCurPosition = !displayCurPosition;

				updateCheckboxes();
				updateBottomSheetOptions();
			}
		});

		rootView.findViewById(R.id.calibrate_contents_accposition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayAccPosition = !displayAccPosition;

				updateCheckboxes();
				updateBottomSheetOptions();
			}
		});

		rootView.findViewById(R.id.calibrate_contents_condensed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayCondensed = !displayCondensed;

				updateCheckboxes();
				updateBottomSheetOptions();
			}
		});

		rootView.findViewById(R.id.calibrate_contents_satellites).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displaySatellites = !displaySatellites;

				updateCheckboxes();
				updateBottomSheetOptions();
			}
		});

		rootView.findViewById(R.id.calibrate_contents_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displaySettings = !displaySettings;

				updateCheckboxes();
				updateBottomSheetOptions();
			}
		});

		rootView.findViewById(R.id.calibrate_bb_bottomsheet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles between collapsed and expanded; other states, such as dragging, are
				// treated as not collapsed and collapse the sheet.
				bottomSheet.setState(bottomSheet.getState()==BottomSheetBehavior.STATE_COLLAPSED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);

				MapUtils.showToast(view.getContext(),
						R.drawable.openclose,
						true,
						view.getContentDescription().toString(),
						0);
			}
		});

		rootView.findViewById(R.id.calibrate_bb_bottomsheet).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.openclose,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});

		rootView.findViewById(R.id.calibrate_LL_gnss_rightpart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cycles the coordinate format: 0 to 1, 1 to 2, 2 back to 0.
				bottomSheetMode = (bottomSheetMode + 1) % 3;
				updateCalibrationTexts();
			}
		});

		// The open/close icon follows the final sheet state; nothing happens during the slide.
		bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View sheet, int newState) {
				((ImageButton) rootView.findViewById(R.id.calibrate_bb_bottomsheet)).setImageResource(
						bottomSheet.getState()==BottomSheetBehavior.STATE_EXPANDED ? R.drawable.bottomsheet_close : R.drawable.bottomsheet_open);
				((ImageButton) rootView.findViewById(R.id.calibrate_bb_bottomsheet)).setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
			}

			@Override
			public void onSlide(View sheet, float slideOffset) {
			}
		});
	}

	/**
	 * Runs only when a draw is pending and the map exists. It clears the map, rebuilds the bounds
	 * from base and point, re-adds overlays (map.clear removes them) and then asks for a zoom.
	 */
	public final void drawCalibration() {
		if(pendingDraw) {
			if(map!=null) {
				map.clear();

				clearBounds();

				if(!Double.isNaN(calibrationBaseLatitude) && !Double.isNaN(calibrationBaseLongitude)) {
					drawBaseMarker();

					// The marker helpers also extend the bounds; doing it twice with the same
					// point changes nothing.
					extendBounds(calibrationBaseLatitude, calibrationBaseLongitude);
				}

				if(!Double.isNaN(calibrationLatitude) && !Double.isNaN(calibrationLongitude)) {
					drawPointMarker();

					extendBounds(calibrationLatitude, calibrationLongitude);
				}

				// Show the map overlays
				updateOverlays();

				// Cleared before requestZoom, because zoomToCalibration refuses to run while a
				// draw is pending.
				pendingDraw = false;

				requestZoom();
			}
		}
	}

	public final void setupButtonListeners() {
		rootView.findViewById(R.id.calibrate_bb_extends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refits the camera to the calibration bounds.
				requestZoom();
			}
		});
		rootView.findViewById(R.id.calibrate_bb_extends).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.center,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_keyboard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Mode 0 fetches a position first and opens entry when it arrives. Mode 2 opens at
				// the stored point, or at the base when there is no point. updateButtons hides
				// this button in mode 1.
				switch(mode) {
					case 0:
						pointAfterFix = true;

						startCurrentPositionFetch();
						break;
					case 2:
						Location initialLocation = new Location("");
						initialLocation.setLatitude(!Double.isNaN(calibrationLatitude) ? calibrationLatitude : calibrationBaseLatitude);
						initialLocation.setLongitude(!Double.isNaN(calibrationLongitude) ? calibrationLongitude : calibrationBaseLongitude);

						showGetPointDialog(initialLocation);
						break;
				}
			}
		});
		rootView.findViewById(R.id.calibrate_bb_keyboard).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.keyboard,
						true,
						getString(mode==0 ? R.string.enterbasecoords : R.string.entercalibrationcoords),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_satellite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Three-way button: start measuring, stop an averaging run, or stop measuring.
				if(!measuring) {
					if(selectedMarker!=null) {
						selectedMarker.hideInfoWindow();
						selectedMarker = null;
					}

					setMeasuring(true);
				}
				else if(averagingFlag) {
					setAveraging(false);
				}
				else {
					setMeasuring(false);
				}
			}
		});
		rootView.findViewById(R.id.calibrate_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.satellite,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In cross mode the button cancels picking; otherwise it asks to erase the stored
				// calibration.
				if(crossViewMove) {
					showCross(false);
				}
				else {
					showEraseDialog();
				}
			}
		});
		rootView.findViewById(R.id.calibrate_bb_remove).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.delete,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});

		rootView.findViewById(R.id.calibrate_bb_move_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nudges the map by the smallest step that changes the target. Each pass scrolls
				// px pixels more (1, then 2, ...), so after k passes the map has moved k(k+1)/2
				// pixels in total.
				LatLng previousCoords = map.getCameraPosition().target;
				int px = 0;

				// Keep shifting the map left until the coordinates have changed
				do {
					px++;
					// The vertical part is half the map padding; configureMap sets the padding to
					// 0, so that part is 0.
					map.moveCamera(CameraUpdateFactory.scrollBy(-px, mapPadding / 2.0f));
				}
				while(map.getCameraPosition().target.equals(previousCoords));
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_left).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.move_left,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LatLng previousCoords = map.getCameraPosition().target;
				int px = 0;

				// Keep shifting the map up until the coordinates have changed
				do {
					px++;
					// Scrolling up uses a negative vertical offset that grows by one pixel each
					// pass.
					map.moveCamera(CameraUpdateFactory.scrollBy(0.0f, mapPadding / 2.0f - px));
				}
				while(map.getCameraPosition().target.equals(previousCoords));
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_up).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.move_up,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				map.animateCamera(CameraUpdateFactory.newLatLng(crossViewInitialPosition));
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_return).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.move_return,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_down).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LatLng previousCoords = map.getCameraPosition().target;
				int px = 0;

				// Keep shifting the map down until the coordinates have changed
				do {
					px++;
					map.moveCamera(CameraUpdateFactory.scrollBy(0.0f, mapPadding / 2.0f + px));
				}
				// Moving down also stops once the offset reaches the root view height, even if the
				// target has not changed.
				while(map.getCameraPosition().target.equals(previousCoords)
						&& mapPadding / 2.0f + px < rootView.getHeight());
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_down).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.move_down,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LatLng previousCoords = map.getCameraPosition().target;
				int px = 0;

				// Keep shifting the map right until the coordinates have changed
				do {
					px++;
					// The rightward nudge mirrors the leftward one with a positive horizontal
					// offset.
					map.moveCamera(CameraUpdateFactory.scrollBy(px, mapPadding / 2.0f));
				}
				while(map.getCameraPosition().target.equals(previousCoords));
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move_right).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.move_right,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Entering cross mode drops any new-point state; showCross then saves the camera
				// and centres on the calibration.
				crossViewMove = !crossViewMove;

				if(crossViewMove) {
					crossViewNew = false;
				}

				showCross(crossViewMove);
			}
		});
		rootView.findViewById(R.id.calibrate_bb_move).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.move,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_bb_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Accepted only in cross mode for modes 0 and 1: the camera target becomes the
				// point, the calibration is saved, the cross is hidden and the map is redrawn.
				if(crossViewMove && (mode==0 || mode==1)) {
					calibrationLatitude = map.getCameraPosition().target.latitude;
					calibrationLongitude = map.getCameraPosition().target.longitude;

					storeCoords();

					calibrationData = MapUtils.loadSettings(getContext());

					showCross(false);

					updateIndicator();
					updateButtons();

					requestDrawCalibration();

					loadCalibrationData();
				}
			}
		});
		rootView.findViewById(R.id.calibrate_bb_check).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.check,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});

		rootView.findViewById(R.id.calibrate_FAB_getpoint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starts or stops an averaging run; setAveraging ignores this unless measuring.
				setAveraging(!averagingFlag);
			}
		});
		rootView.findViewById(R.id.calibrate_FAB_getpoint).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.target,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_CGS_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switches every coordinate text between geographic and the configured projected
				// system.
				toggleCgs();
			}
		});
		rootView.findViewById(R.id.calibrate_CGS_button).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToastText(view.getContext(), 0, view.getContentDescription().toString(), Toast.LENGTH_LONG);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_TR_curlatitude).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping any latitude or longitude row switches between decimal and DMS.
				toggleDecimal();
			}
		});
		rootView.findViewById(R.id.calibrate_TR_curlatitude).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.target,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_TR_curlongitude).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDecimal();
			}
		});
		rootView.findViewById(R.id.calibrate_TR_curlongitude).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.target,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_TR_acclatitude).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDecimal();
			}
		});
		rootView.findViewById(R.id.calibrate_TR_acclatitude).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.target,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
		rootView.findViewById(R.id.calibrate_TR_acclongitude).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDecimal();
			}
		});
		rootView.findViewById(R.id.calibrate_TR_acclongitude).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToast(view.getContext(),
						R.drawable.target,
						true,
						view.getContentDescription().toString(),
						0);

				return true;
			}
		});
	}

	/**
	 * Adds the base marker. Its snippet "0,lat,lon" with eight decimals is read back by
	 * MarkerInfoWindow; base 45.5, 9.25 gives "0,45.50000000,9.25000000".
	 */
	public final void drawBaseMarker() {
		// Draw the base marker on the map
		LatLng basePosition = new LatLng(calibrationBaseLatitude, calibrationBaseLongitude);

		MarkerOptions baseMarkerOptions = new MarkerOptions().icon(MapUtils.drawableToBitmap(getContext(), R.drawable.marker8b, BASE_COLOR)).position(basePosition).title(getString(R.string.calibrationbase)).draggable(false);
		// snippet() and the anchor setters return the same options object, so both variables refer
		// to one builder.
		MarkerOptions snippetOptions = baseMarkerOptions.snippet("0," + String.format(Locale.US, "%.8f", calibrationBaseLatitude) + "," + String.format(Locale.US, "%.8f", calibrationBaseLongitude)).infoWindowAnchor(0.5f, 0.5f).anchor(0.5f, 0.5f);

		extendBounds(calibrationBaseLatitude, calibrationBaseLongitude);

		baseMarker = map.addMarker(snippetOptions);
	}

	/**
	 * Applies the map type, enables gestures, hides the compass, sets zero padding and installs
	 * the info-window adapter and load callback.
	 */
	public final void configureMap(GoogleMap googleMap) {
		if(googleMap!=null) {
			googleMap.setMapType(mapType);

			// Setup the map UI
			googleMap.getUiSettings().setAllGesturesEnabled(true);
			googleMap.getUiSettings().setCompassEnabled(false);

			// Zero padding means the nudge buttons and the cross use no vertical offset.
			mapPadding = 0;

			googleMap.setPadding(0, 0, 0, 0);

			infoAdapter = new MarkerInfoWindow();
			googleMap.setInfoWindowAdapter(infoAdapter);

			googleMap.setOnMapLoadedCallback(this);
		}
	}

	/**
	 * Adds the point marker, tagged "1,lat,lon" so the info window shows it as the calibration
	 * point.
	 */
	public final void drawPointMarker() {
		// Draw the calibration point on the map
		LatLng calibrationPosition = new LatLng(calibrationLatitude, calibrationLongitude);

		MarkerOptions calibrationMarkerOptions = new MarkerOptions()
				.icon(MapUtils.drawableToBitmap(getContext(), R.drawable.marker9b, POINT_COLOR))
				.position(calibrationPosition)
				.title(getString(R.string.calibrationpoint))
				.draggable(false);
		MarkerOptions snippetOptions = calibrationMarkerOptions
				.snippet("1," + String.format(Locale.US, "%.8f", calibrationLatitude) + "," + String.format(Locale.US, "%.8f", calibrationLongitude))
				.infoWindowAnchor(0.5f, 0.5f)
				.anchor(0.5f, 0.5f);

		extendBounds(calibrationLatitude, calibrationLongitude);

		pointMarker = map.addMarker(snippetOptions);
	}

	public final void setMapType(int mapType) {
		// The type is stored first so a map that becomes ready later uses it too.
		this.mapType = mapType;

		updateMapType();
	}

	// Zooms the map to the calibration bounds once the calibration has been drawn
	public final void zoomToCalibration() {
		// Runs only after the pending draw is done, so the bounds describe what is on the map.
		if(pendingZoom && !pendingDraw) {
			if(map!=null) {
				// Skipped while any bound is still infinite, meaning neither base nor point was
				// drawn.
				if(minPhi!=Double.POSITIVE_INFINITY && maxPhi!=Double.NEGATIVE_INFINITY &&
						minLambda!=Double.POSITIVE_INFINITY && maxLambda!=Double.NEGATIVE_INFINITY) {
					// A single point is centered instead of fitting bounds
					if(minPhi==maxPhi && minLambda==maxLambda) {
						// A single point, where base and point coincide or only one exists, is
						// centred at maximum zoom, and the one-shot point entry is dropped.
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minPhi + maxPhi) / 2.0, (minLambda + maxLambda) / 2.0), map.getMaxZoomLevel()));

						pointAfterFix = false;
					}
					else {
						// South-west corner is (minPhi, minLambda) and north-east is (maxPhi,
						// maxLambda): base (45.0, 9.0) and point (45.001, 9.002) span 0.001 by
						// 0.002 degrees, fitted with the padding resource.
						LatLngBounds calibrationBounds = new LatLngBounds(new LatLng(minPhi, minLambda), new LatLng(maxPhi, maxLambda));

						map.animateCamera(CameraUpdateFactory.newLatLngBounds(calibrationBounds, getResources().getDimensionPixelSize(R.dimen.mapzoompadding)));
					}
				}

				// Cleared even when the bounds were empty, so an empty calibration does not retry
				// on every call.
				pendingZoom = false;
			}
		}
	}

	public final void setupMapListeners() {
		map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				// While picking, the cross readout and the point line follow the camera target on
				// every frame of movement.
				if(crossViewMove) {
					crossView.setDisplayCoords(new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude));

					updateCoordinateText(calibrationBaseLatitude, calibrationBaseLongitude, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
				}
			}
		});

		map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				if(crossViewMove) {
					// Compared with the start position, so panning back to the exact start
					// disables return and check again.
					dataChanged = !map.getCameraPosition().target.equals(crossViewInitialPosition);

					updateButtons();
				}
			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Tapping a marker or the map leaves cross mode before the selection changes.
				if(crossViewMove || crossViewNew) {
					showCross(false);
				}

				selectedMarker = marker;

				updateButtons();

				marker.showInfoWindow();

				adjustCameraForInfoWindow(marker);

				// Returning true replaces the map's default click handling; the info window and
				// camera move are done above instead.
				return true;
			}
		});

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				if(crossViewMove || crossViewNew) {
					showCross(false);
				}

				selectedMarker = null;

				updateButtons();
			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Each tap on the window flips this flag and rebuilds the window through the
				// adapter.
				infoWindowFirstView = !infoWindowFirstView;

				marker.showInfoWindow();
			}
		});

		map.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
			@Override
			public void onInfoWindowClose(Marker marker) {
				selectedMarker = null;

				updateButtons();
			}
		});
	}

	/**
	 * Replaces a marker: the old one is removed and a new one is added, green for flag 1, red for
	 * flag 2, accent color otherwise. Without a map the passed marker is returned unchanged.
	 */
	public final Marker addMarker(Marker marker, double latitude, double longitude, int flag) {
		if(map!=null) {
			if(marker!=null) {
				marker.remove();
			}

			int markerColor;
			switch(flag) {
				case 1:
					markerColor = greenAccentColor;
					break;
				case 2:
					markerColor = redAccentColor;
					break;
				default:
					markerColor = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ?
							getResources().getColor(R.color.colorAccent, null) :
							getResources().getColor(R.color.colorAccent);
					break;
			}

			marker = map.addMarker(new MarkerOptions()
					.icon(MapUtils.createCurrentPositionMarker(getResources(), markerColor))
					.position(new LatLng(latitude, longitude))
					.draggable(false)
					.flat(true)
					.zIndex(5.0f)
					.anchor(0.5f, 0.5f));

			// The first marker after a map load moves the camera to it, keeping the zoom unless
			// the map is at minimum zoom, where it uses maximum minus 2. The flag stays false
			// until onMapLoaded fires again.
			if(mapLoaded) {
				mapLoaded = false;

				map.setOnMapLoadedCallback(this);

				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(latitude, longitude),
						map.getCameraPosition().zoom==map.getMinZoomLevel() ? map.getMaxZoomLevel() - 2.0f : map.getCameraPosition().zoom));
			}
		}

		return marker;
	}

	/**
	 * Shows or hides the acquiring-position banner.
	 */
	public final void showAcquiring(boolean show) {
		if(rootView!=null) {
			rootView.findViewById(R.id.calibrate_LLaquiring).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Ticks each checkbox from its flag. While averaging, the settings table is hidden and its
	 * container shrinks to wrap its content.
	 */
	public final void updateCheckboxes() {
		if(rootView!=null) {
			((CheckBox) rootView.findViewById(R.id.calibrate_contents_curposition)).setChecked(displayCurPosition);
			((CheckBox) rootView.findViewById(R.id.calibrate_contents_accposition)).setChecked(displayAccPosition);
			((CheckBox) rootView.findViewById(R.id.calibrate_contents_satellites)).setChecked(displaySatellites);
			((CheckBox) rootView.findViewById(R.id.calibrate_contents_settings)).setChecked(displaySettings);
			((CheckBox) rootView.findViewById(R.id.calibrate_contents_condensed)).setChecked(displayCondensed);

			rootView.findViewById(R.id.calibrate_TBL_settings).setVisibility(averagingFlag ? View.GONE : View.VISIBLE);

			ViewGroup.LayoutParams layoutParams = rootView.findViewById(R.id.calibrate_LL_settings).getLayoutParams();
			layoutParams.width = averagingFlag ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
			rootView.findViewById(R.id.calibrate_LL_settings).setLayoutParams(layoutParams);
		}
	}

	/**
	 * Keeps the image overlay and the WMS tile layer in step with the settings. The image is
	 * decoded from its content URI once and cached; each call then replaces the overlay on both
	 * maps, and the WMS layer is rebuilt on the main map.
	 */
	public final void updateOverlays() {
		AppSettings settings = calibrationData;

		if(settings.imageOverlay) {
			if(mapOverlay==null && settings.hasOverlayImage()) {
				try {
					InputStream imageStream = getContext().getContentResolver().openInputStream(Uri.parse(calibrationData.imageUri));
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(imageStream);
					}
					finally {
						// The stream is closed in finally, so it is released even when decoding
						// throws.
						if(imageStream!=null) {
							imageStream.close();
						}
					}

					// Corners are parsed from strings. South-west is (brLat, ulLon) and north-east
					// is (ulLat, brLon): ul 46.0/9.0 and br 45.0/10.0 give (45, 9) to (46, 10).
					mapOverlay = new GroundOverlayOptions()
							.image(BitmapDescriptorFactory.fromBitmap(bitmap))
							.positionFromBounds(new LatLngBounds(
									new LatLng(Double.valueOf(calibrationData.brLat), Double.valueOf(calibrationData.ulLon)),
									new LatLng(Double.valueOf(calibrationData.ulLat), Double.valueOf(calibrationData.brLon))))
							.visible(true)
							.zIndex(2.0f)
							.transparency(calibrationData.imageTransparency);
				}
				catch(Exception e) {
					// On failure mapOverlay stays null, so the next call tries again and shows the
					// error toast again.
					Log.e("MobileTopographerGIS", "CalibrateFragment.showMapOverlays(): " + e.getMessage());

					MapUtils.showToastText(getContext(), R.drawable.project_on_map_color, getString(R.string.errorloadingmapoverlay), Toast.LENGTH_LONG);
				}
			}

			if(map!=null) {
				if(mapOverlayHandle!=null) {
					mapOverlayHandle.remove();
				}

				if(mapOverlay!=null) {
					mapOverlayHandle = map.addGroundOverlay(mapOverlay);
				}
			}

			if(zoomMap!=null) {
				if(zoomOverlayHandle!=null) {
					zoomOverlayHandle.remove();
				}

				if(mapOverlay!=null) {
					zoomOverlayHandle = zoomMap.addGroundOverlay(mapOverlay);
				}
			}
		}
		else if(map!=null) {
			if(mapOverlayHandle!=null) {
				mapOverlayHandle.remove();
			}
		}

		if(calibrationData.wmsOverlay) {
			if(map!=null) {
				if(tileOverlay!=null) {
					tileOverlay.remove();
				}

				// A fresh tile layer is created on each call after the old one is removed.
				tileOverlay = createTileOverlay(map);
			}
		}
		else if(map!=null) {
			if(tileOverlay!=null) {
				tileOverlay.remove();
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap loadedMap) {
		// The map is stored first so the pending draw and zoom below can use it.
		map = loadedMap;

		configureMap(loadedMap);
		setupMapListeners();

		// Requests made before the map existed are carried out now, draw before zoom.
		if(pendingDraw) {
			drawCalibration();
		}

		if(pendingZoom) {
			zoomToCalibration();
		}
	}

	/**
	 * Sets visibility, enabled state and highlight for every bar button from mode, cross mode,
	 * calibration state and measuring, and grows or shrinks the get-point button.
	 */
	public final void updateButtons() {
		if(rootView!=null) {
			rootView.findViewById(R.id.calibrate_bb_move_left).setVisibility((mode==0 || mode==1) && crossViewMove ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.calibrate_bb_move_up).setVisibility((mode==0 || mode==1) && crossViewMove ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.calibrate_bb_move_return).setVisibility((mode==0 || mode==1) && crossViewMove ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.calibrate_bb_move_down).setVisibility((mode==0 || mode==1) && crossViewMove ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.calibrate_bb_move_right).setVisibility((mode==0 || mode==1) && crossViewMove ? View.VISIBLE : View.GONE);
			// The keyboard appears in mode 0 outside cross mode, and in mode 2 once a base exists.
			rootView.findViewById(R.id.calibrate_bb_keyboard).setVisibility((mode==0 && !crossViewMove) || (mode==2 && !Double.isNaN(calibrationBaseLatitude) && !Double.isNaN(calibrationBaseLongitude)) ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.calibrate_bb_satellite).setVisibility(mode!=0 && !crossViewMove ? View.VISIBLE : View.GONE);
			// The move button is shown only in modes 0 and 1 with a base and outside cross mode;
			// in mode 1 with base 45.0/9.0 it is visible.
			rootView.findViewById(R.id.calibrate_bb_move).setVisibility((mode!=0 && mode!=1) || Double.isNaN(calibrationBaseLatitude) || Double.isNaN(calibrationBaseLongitude) || crossViewMove ? View.GONE : View.VISIBLE);
			rootView.findViewById(R.id.calibrate_bb_check).setVisibility((mode==0 || mode==1) && crossViewMove ? View.VISIBLE : View.GONE);
			// Remove is shown when a calibration exists or the cross is active, and is disabled
			// while measuring.
			rootView.findViewById(R.id.calibrate_bb_remove).setVisibility(!calibrationExists && !crossViewMove ? View.GONE : View.VISIBLE);

			setButtonEnabled((ImageButton) rootView.findViewById(R.id.calibrate_bb_remove), !measuring);
			setButtonEnabled((ImageButton) rootView.findViewById(R.id.calibrate_bb_move_return), dataChanged);
			setButtonEnabled((ImageButton) rootView.findViewById(R.id.calibrate_bb_check), dataChanged || crossViewNew);

			setButtonHighlighted((ImageButton) rootView.findViewById(R.id.calibrate_bb_keyboard), pendingGetPoint);
			setButtonHighlighted((ImageButton) rootView.findViewById(R.id.calibrate_bb_satellite), measuring);
			setButtonHighlighted((ImageButton) rootView.findViewById(R.id.calibrate_bb_move), crossViewMove);

			// A hidden button is kept at scale 0 so the grow animation starts from nothing.
			if(rootView.findViewById(R.id.calibrate_FAB_getpoint).getVisibility()==View.GONE && !measuring) {
				FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.calibrate_FAB_getpoint);
				button.setScaleX(0.0f);
				button.setScaleY(0.0f);
			}

			// Grow the get point button while measuring
			if(rootView.findViewById(R.id.calibrate_FAB_getpoint).getVisibility()==View.GONE && measuring) {
				final FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.calibrate_FAB_getpoint);
				final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) button.getLayoutParams();

				// The anchor and visibility are set when the grow starts, so the button appears
				// attached to the sheet.
				button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {
						layoutParams.setAnchorId(R.id.calibrate_bottomsheet);
						button.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
					}

					@Override
					public void onAnimationEnd(Animator animator) {
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
					}
				}).start();
			}

			// Shrink the get point button when not measuring
			if(rootView.findViewById(R.id.calibrate_FAB_getpoint).getVisibility()==View.VISIBLE && !measuring) {
				final FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.calibrate_FAB_getpoint);
				final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) button.getLayoutParams();

				// The anchor is dropped and the view set GONE only after the shrink ends, so the
				// animation stays visible.
				button.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animator) {
						layoutParams.setAnchorId(View.NO_ID);
						button.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
					}

					@Override
					public void onAnimationStart(Animator animator) {
					}
				}).start();
			}
		}
	}

	/**
	 * Uses the application context, so the toast does not depend on this fragment being attached.
	 */
	public final void showNetworkToast(boolean connected) {
		if(connected) {
			MapUtils.showToastResource(MyApplication.getAppContext(), R.drawable.internet_white, R.string.datanetworkavailable, Toast.LENGTH_LONG);
		}
		else {
			MapUtils.showToastResource(MyApplication.getAppContext(), R.drawable.warning_white, R.string.datanetworknotavailable, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Sets usingMapCalibration from the tracker's fix outside mode 0 and pushes the auto-averaging
	 * choice to the tracker. The calibration-map switch is enabled only when the mode-0 fix status
	 * is at least 2.
	 */
	public final void updateSwitchStates() {
		if(rootView!=null) {
			LocationTracker tracker;
			if(mode!=0 && (tracker = MyApplication.locationTracker)!=null) {
				// This overwrites any value the user set on the switch.
				usingMapCalibration = tracker.hasFix();
			}
			else {
				usingMapCalibration = false;
			}

			((SwitchCompat) rootView.findViewById(R.id.calibrate_SW_auto)).setChecked(autoAveraging);

			LocationTracker averagingTracker = MyApplication.locationTracker;
			if(averagingTracker!=null) {
				averagingTracker.setConvergenceEnabled(autoAveraging);
			}

			ImageView calibrationIndicator = (ImageView) rootView.findViewById(R.id.calibrate_IV_calmap);
			LocationTracker indicatorTracker = MyApplication.locationTracker;
			calibrationIndicator.setImageResource(MapUtils.getLampDrawable(indicatorTracker!=null ? indicatorTracker.getFixStatus0() : 0));

			((SwitchCompat) rootView.findViewById(R.id.calibrate_SW_calmap)).setChecked(usingMapCalibration);

			LocationTracker switchTracker = MyApplication.locationTracker;
			rootView.findViewById(R.id.calibrate_SW_calmap).setEnabled((switchTracker!=null ? switchTracker.getFixStatus0() : 0)>=2);
		}
	}

	public final void setButtonHighlighted(ImageButton button, boolean highlighted) {
		// Highlighted buttons get the accent tint; otherwise any tint is removed.
		if(highlighted) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
				button.setColorFilter(getResources().getColor(R.color.colorAccent, null));
			}
			else {
				button.setColorFilter(getResources().getColor(R.color.colorAccent));
			}
		}
		else {
			button.clearColorFilter();
		}
	}

	public int getMode() {
		// Lets the host read which calibration is being edited.
		return mode;
	}

	@Override
	public void onMapLoaded() {
		// Allows the next addMarker call to move the camera once.
		mapLoaded = true;
	}

	/**
	 * True if any constellation flag is set; an empty array gives false.
	 */
	public final boolean hasAnyGnssType() {
		for(boolean gnssType : gnssTypeExists) {
			if(gnssType) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Records where a touch on the measuring cards started.
	 */
	public final void setupTouchListener() {
		rootView.findViewById(R.id.calibrate_RL_measuringcards).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					touchX = event.getX();
					touchY = event.getY();
				}

				// Returns false so the touch still reaches the views and handlers below.
				return false;
			}
		});
	}

	/**
	 * The host (MainActivity) shows the calibration mode, locks its drawer while averaging runs
	 * and refreshes the drawer's calibration switches and lamps.
	 */
	public interface ModeListener {
		/**
		 * Called from onViewCreated with the current mode each time the view is created.
		 */
		void onModeChanged(int mode);
		/**
		 * Receives true when averaging starts and false when it stops.
		 */
		void setDrawerLocked(boolean locked);
		/**
		 * Called after lamp updates and after the erase dialog closes.
		 */
		void refreshMenuState();
	}

	/**
	 * Info-window adapter that rebuilds its content from the marker snippet "type,lat,lon";
	 * getInfoWindow returns null, so the map's default frame wraps this content. The last built
	 * view is kept for getInfoHeight.
	 */
	public class MarkerInfoWindow implements GoogleMap.InfoWindowAdapter {
		public View infoView = null;

		public MarkerInfoWindow() {
		}

		@Override
		public View getInfoContents(Marker selectedMarker) {
			// Markers without a snippet, such as the measurement markers, fall back to the default
			// window.
			if(selectedMarker.getSnippet()==null) {
				return null;
			}

			// Get a handle on the info view and contents
			infoView = getLayoutInflater().inflate(R.layout.myinfowindow, null);

			((TextView) infoView.findViewById(R.id.title)).setText(selectedMarker.getTitle());

			// Splitting with limit 2 keeps the coordinates together: "0,45.5,9.25" gives "0" and
			// "45.5,9.25".
			String[] tagParts = selectedMarker.getSnippet().split(",", 2);

			int markerSize = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);

			FullPoint fullPoint = new FullPoint();

			// Type 0 is the base and 1 the calibration point; any other type returns null and gets
			// the default window.
			int markerType = Integer.valueOf(tagParts[0]);

			String[] latLon;
			VectorDrawableCompat markerDrawable;

			switch(markerType) {
				case 0:
					// Calibration base point
					latLon = tagParts[1].split(",");
					// Coordinates are formatted for the configured CRS, with altitude 0.0 and no
					// height.
					fullPoint.setGeodeticDefault(calibrationData.crsCode, selectedMarker.getTitle(), Double.valueOf(latLon[0]), Double.valueOf(latLon[1]), 0.0, Double.NaN);

					markerDrawable = VectorDrawableCompat.create(getResources(), R.drawable.marker8b, null);
					markerDrawable.setBounds(0, 0, markerSize, markerSize);
					markerDrawable.setTint(BASE_COLOR);
					break;
				case 1:
					// Calibration point
					latLon = tagParts[1].split(",");
					fullPoint.setGeodeticDefault(calibrationData.crsCode, selectedMarker.getTitle(), Double.valueOf(latLon[0]), Double.valueOf(latLon[1]), 0.0, Double.NaN);

					markerDrawable = VectorDrawableCompat.create(getResources(), R.drawable.marker9b, null);
					markerDrawable.setBounds(0, 0, markerSize, markerSize);
					markerDrawable.setTint(POINT_COLOR);
					break;
				default:
					return null;
			}

			((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(markerDrawable);

			((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.lat);
			((TextView) infoView.findViewById(R.id.TVl1t)).setText(fullPoint.formatPhi());

			((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.lon);
			((TextView) infoView.findViewById(R.id.TVl2t)).setText(fullPoint.formatLambda());

			((TextView) infoView.findViewById(R.id.TVl3l)).setText(" ");
			((TextView) infoView.findViewById(R.id.TVl3t)).setText(" ");

			((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.x);
			((TextView) infoView.findViewById(R.id.TVl4t)).setText(fullPoint.formatFullCoordinate(getContext(), calibrationData.unitsEnz, true));

			((TextView) infoView.findViewById(R.id.TVl5l)).setText(R.string.y);
			((TextView) infoView.findViewById(R.id.TVl5t)).setText(fullPoint.formatGy(getContext(), calibrationData.unitsEnz, true));

			// Only latitude, longitude, X and Y rows are used; the remaining rows and the click
			// hint are hidden.
			infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
			infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
			infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
			infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);

			infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
			infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);

			infoView.findViewById(R.id.TVl9l).setVisibility(View.GONE);
			infoView.findViewById(R.id.TVl9t).setVisibility(View.GONE);

			infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
			infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);

			infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);

			return infoView;
		}

		/**
		 * Height of the last built window, or 0 before any has been built;
		 * adjustCameraForInfoWindow uses it to size the camera shift.
		 */
		public int getInfoHeight() {
			View view = infoView;
			if(view!=null) {
				return view.getMeasuredHeight();
			}

			return 0;
		}

		/**
		 * Null tells the map to use its default frame and call getInfoContents for the content.
		 */
		@Override
		public View getInfoWindow(Marker selectedMarker) {
			return null;
		}
	}
}
