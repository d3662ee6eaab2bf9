/*
 * Displays a sky compass with satellites, per-constellation GNSS statistics and the current
 * position, fed by two trackers held in static fields of MyApplication. onCreate registers
 * gnssListener and orientationListener and restores saved fields. Each tracker callback writes
 * into fields and then redraws only the views those fields feed, so the update methods read fields
 * rather than their callers' arguments. Position text is rebuilt from the raw coordinates through
 * positionFormatter, either in the 4326 mode shown with the WGS84 label or in the settings'
 * coordinate system; toggleCgs switches between the two. onViewCreated pulls the trackers' current
 * state, wires clicks and animations and then notifies the host, while onResume reloads settings
 * and redraws everything.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.GnssConstellationsView;
import com.velrinex.mobiletopographergis.CustomViews.SkyCompassView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.FullPoint;
import unnamed.GnssConstellation;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.OrientationSensorTracker;

/**
* 
* Shows the sky compass with the satellites, the GNSS constellations and the current position
*
*/
public class SkyCompassFragment extends Fragment {

    /**
     * Fraction of the wrapped angular difference applied per sensor reading. With 0.2, a sudden 90
     * degree turn first moves the needle 18 degrees and then closes the remaining gap a fifth at a
     * time.
     */
    private static final Float SMOOTHING_FACTOR = 0.2f;

    public SkyCompassCallback listener;
    /**
     * True while the legend image is meant to be visible. It is saved and restored, so
     * updateLegendVisibility can replay the show or hide on the recreated view.
     */
    private boolean legendShowing = false;
    /**
     * Stays false until the first onLocationUpdate. Until then every coordinate field shows "-"
     * and updatePositionText leaves the formatter untouched.
     */
    private boolean positionReceived = false;
    /**
     * Chooses decimal degrees over degrees-minutes-seconds. It only matters while cgsCode is 4326,
     * because the lat and lon rows are clickable only in that mode.
     */
    private boolean decimal = true;
    /**
     * 4326 selects the WGS84 label and latitude/longitude output. Any other value is the
     * coordinate system taken from settings, and it switches the rows to x, y, z output.
     */
    private int cgsCode = 4326;
    private int greenColor;
    private int redColor;

    private AppSettings settings;
    private Float declination = 0f;
    /**
     * Six per-constellation slots, index-aligned with satsInUse, satsInView, satsSignal and
     * gnssTypeExists. Index 0 alone decides the red or green colour of the coordinate text.
     */
    private int[] gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};//0:fix, 1:no fix
    private int[] satsInUse = new int[]{0, 0, 0, 0, 0, 0};
    private int[] satsInView = new int[]{0, 0, 0, 0, 0, 0};
    private float[] satsSignal = new float[]{0, 0, 0, 0, 0, 0};
    /**
     * Only the first constellation counts as present until the tracker reports otherwise.
     */
    private boolean[] gnssTypeExists = new boolean[]{true, false, false, false, false, false};
    private int gpsAlmanacCount;
    private int gpsEphemerisCount;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * altitude and height reach the formatter separately. Altitude is printed with the geoid label
     * and height with the MSL label.
     */
    private double height;
    /**
     * Default location object, so the saved-state parcel never starts from null. A restore
     * replaces it and falls back to this same default when the bundle has none.
     */
    private Location location = new Location("gps");
    /**
     * Raw list handed straight to SkyCompassView. It is saved with putSerializable, so its
     * elements have to be serializable for state saving to succeed.
     */
    private ArrayList satellites;
    /**
     * Azimuth handed to the sky compass, in radians: the smoothed sensor azimuth plus a quarter
     * turn for each display rotation step.
     */
    private Float azimut = 0f;
    /**
     * Smoothed sensor azimuth in radians, without display rotation. It carries the running value
     * between readings and across recreation through the saved state.
     */
    private Float previousOrientation = 0f;
    /**
     * Read from the tracker's fix state in onCreate and later set only by flag code 0 in
     * onFlagChanged. A saved value, when present, overrides the tracker value because the restore
     * runs after it.
     */
    private boolean usingMapCalibration = false;
    // position calibration mode reported by the location tracker
    private int positionCalibrationMode = -1;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host implements it, and onDetach clears it.
        // onSkyCompassReady is therefore skipped for other hosts.
        if (context instanceof SkyCompassCallback)
            listener = (SkyCompassCallback) context;
    }

    /**
     * Lets the host learn that the view exists and that the trackers' initial state has been
     * drawn. It is called at the end of onViewCreated.
     */
    public interface SkyCompassCallback {
        void onSkyCompassReady();
    }

    /**
     * Default display whose rotation is added to the azimuth on each orientation update.
     */
    private Display display1;
    /**
     * Formatter holding the last shown position. updatePositionText refills it from the raw
     * fields, and onResume retargets it when the settings' coordinate code changes.
     */
    private final FullPoint positionFormatter = new FullPoint();

    /**
     * Pushes every field into the views in one pass; onResume uses it after reloading settings.
     * Only updatePositionText recomputes data (the formatter); the other steps only set view
     * state.
     */
    private void refreshAllViews() {
        updateCgsText();
        updateCoordinateLabels();
        updateCoordinateClickable();
        updateTextColors();
        updatePositionText();
        updateGnssView();
        updateSkyCompassView();
        updateLegendVisibility();
    }

    /**
     * Both trackers are registered before the state restore, so a restored usingMapCalibration or
     * positionCalibrationMode overrides the tracker values read here. Each tracker request is
     * keyed by the class's simple name, and onPause, onResume and onDestroy reuse that name.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.addListener(gnssListener);
            MyApplication.locationTracker.requestGps(this.getClass().getSimpleName());
            usingMapCalibration = MyApplication.locationTracker.hasFix();
            positionCalibrationMode = MyApplication.locationTracker.getFixType();
        }
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.addListener(orientationListener);
            MyApplication.sensorTracker.start(this.getClass().getSimpleName());
        }

        // Arrays and objects missing from the bundle come back null, so each is reset below to the
        // same default as its field initialiser. Primitive reads instead fall back to the current
        // field value.
        if (savedInstanceState != null) {
            legendShowing = savedInstanceState.getBoolean("legendShowing", legendShowing);
            positionReceived = savedInstanceState.getBoolean("positionReceived", positionReceived);
            decimal = savedInstanceState.getBoolean("decimal", decimal);
            cgsCode = savedInstanceState.getInt("cgs", cgsCode);

            declination = savedInstanceState.getFloat("declination", declination);
            gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
            satsInUse = savedInstanceState.getIntArray("satsInUse");
            satsInView = savedInstanceState.getIntArray("satsInView");
            satsSignal = savedInstanceState.getFloatArray("satsSignal");
            gpsAlmanacCount = savedInstanceState.getInt("satsGpsAlmanac", gpsAlmanacCount);
            gpsEphemerisCount = savedInstanceState.getInt("satsGpsEphimerides", gpsEphemerisCount);
            gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");

            latitude = savedInstanceState.getDouble("lat", latitude);
            longitude = savedInstanceState.getDouble("lon", longitude);
            altitude = savedInstanceState.getDouble("alt", altitude);
            height = savedInstanceState.getDouble("height", height);

            location = savedInstanceState.getParcelable("location");
            satellites = (ArrayList) savedInstanceState.getSerializable("satelliteArrayList");
            azimut = savedInstanceState.getFloat("azimut", azimut);
            previousOrientation = savedInstanceState.getFloat("orPrev", previousOrientation);

            if (gnssFixTypes == null) {
                gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
            }
            if (satsInUse == null) {
                satsInUse = new int[]{0, 0, 0, 0, 0, 0};
            }

            if (satsInView == null) {
                satsInView = new int[]{0, 0, 0, 0, 0, 0};
            }

            if (satsSignal == null) {
                satsSignal = new float[]{0, 0, 0, 0, 0, 0};
            }

            if (gnssTypeExists == null) {
                gnssTypeExists = new boolean[]{true, false, false, false, false, false};
            }

            if (satellites == null) {
                satellites = new ArrayList();
            }

            if (positionFormatter.isInitialized()) {
                positionFormatter.setGeodeticDefault(settings.crsCode, "", latitude, longitude, altitude, height);
            }

            if (location == null) {
                location = new Location("gps");
            }

            usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration", usingMapCalibration);
            positionCalibrationMode = savedInstanceState.getInt("usingPositionCalibration", positionCalibrationMode);
        }
        // Colours, settings and the formatter's target code are set after the restore.
        // settings.crsCode decides which coordinate system positionFormatter converts to.
        loadColors();
        settings = MapUtils.loadSettings(requireContext());
        positionFormatter.setPrefags(settings.crsCode);
        display1 = ((WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    /**
     * Calibration is applied to the raw coordinates here, on every redraw, through MapUtils with
     * positionCalibrationMode. Nothing is written back to the fields, so repeated redraws never
     * compound the adjustment.
     */
    private void updatePositionText() {
        if (positionReceived)
            positionFormatter.setGeodeticDefault(settings.crsCode, "",
                    MapUtils.addPointLatitude(latitude, settings, positionCalibrationMode), MapUtils.addPointLongitude(longitude, settings, positionCalibrationMode), altitude, height);

        // All four value views must exist. Otherwise only the formatter is updated and the old
        // text stays as it was.
        if (getView() != null && getView().findViewById(R.id.si_TV_latData) != null && getView().findViewById(R.id.si_TV_lonData) != null &&
                getView().findViewById(R.id.si_TV_altData) != null && getView().findViewById(R.id.si_TV_heightData) != null) {
            // In 4326 mode, lat and lon show decimal or DMS form as decimal chooses. In any other
            // mode, the three rows show the formatter's projected x, y and z in the user's units.
            if (cgsCode == 4326) {
                ((TextView) getView().findViewById(R.id.si_TV_latData)).setText(positionReceived ?
                        (decimal ? positionFormatter.formatPhi() : positionFormatter.phiDms()) : "-");
                ((TextView) getView().findViewById(R.id.si_TV_lonData)).setText(positionReceived ?
                        (decimal ? positionFormatter.formatLambda() : positionFormatter.lambdaDms()) : "-");
                ((TextView) getView().findViewById(R.id.si_TV_altData)).setText(positionReceived ?
                        positionFormatter.formatAlt(requireActivity(), settings.units, true) + " " + getString(R.string.altgeoid) : "-");
            } else {
                ((TextView) getView().findViewById(R.id.si_TV_latData)).setText(positionReceived ?
                        positionFormatter.formatFullCoordinate(requireActivity(), settings.units, true) : "-");
                ((TextView) getView().findViewById(R.id.si_TV_lonData)).setText(positionReceived ?
                        positionFormatter.formatGy(requireActivity(), settings.units, true) : "-");
                ((TextView) getView().findViewById(R.id.si_TV_altData)).setText(positionReceived ?
                        positionFormatter.formatGz(requireActivity(), settings.units, true) + " " + getString(R.string.altgeoid) : "-");
            }
            ((TextView) getView().findViewById(R.id.si_TV_heightData)).setText(positionReceived ?
                    positionFormatter.formatHeight(requireActivity(), settings.units, true) + " " + getString(R.string.altmsl) : "-");
        }
    }

    /**
     * Plays the CGS button's own animation. onViewCreated calls it once, after setUpAnimations has
     * set the button's delay.
     */
    private void refreshCgsButton() {
        if (getView() != null && getView().findViewById(R.id.CGS_button) != null) {
            (((CGSButtonView) getView().findViewById(R.id.CGS_button))).playAnimation();
        }
    }

    /**
     * These callbacks only copy data into fields and trigger the matching redraws. Each redraw
     * checks for its view, so a callback that arrives while no view exists still updates state for
     * the next draw.
     */
    private final LocationTracker.TrackerListener gnssListener = new LocationTracker.TrackerListener() {
        @Override
        public void onLocationUpdate(double lat, double lng, double alt, double hi, double prec,
                                long ts, double a, double v, double vert, int status, int nmeaStatus) {
            // Set before setPosition so that updatePositionText takes this first position into the
            // formatter and shows it instead of "-".
            positionReceived = true;

            setPosition(lat, lng, alt, hi);
        }

        @Override
        public void onLocation(Location loc) {
            if (loc != null && MyApplication.locationTracker != null) {
                // Declination is refreshed from the tracker for every location and affects only
                // the sky compass, not the coordinate text.
                declination = MyApplication.locationTracker.getMagneticDeclination(loc);
                updateSkyCompassView();
            }
        }

        @Override
        public void onSatellites(ArrayList satelliteArrayList, int satellitesUsedSum,
                                 int satellitesInViewSum, int[] satsUsed, int[] satsInView,
                                 int gpsAlmanac, int gpsEphemerides) {
            // Hands the per-constellation arrays and the GPS almanac and ephemeris counts to
            // setSatelliteData. That method redraws the text colours, the constellation view and
            // the compass.
            setSatelliteData(satelliteArrayList, satsUsed, satsInView, gpsAlmanac, gpsEphemerides);
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean hasFixCall) {
            // Rereads the tracker's whole constellation-usage array rather than patching one
            // entry, so any change replaces all the flags at once.
            setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
        }

        @Override
        public void onConstellationStats(int[] constellations, float[] signalsPercent, float[] snrSum) {
            // The fix types and signal sums both come from the tracker.
            setSignalsFrom(constellations, snrSum);
        }

        @Override
        public void onEvent(int eventType) {
            // Event codes -5, -1 and 1 each reload the tracker's full satellite, constellation and
            // signal state, the same data loadFromService draws, but without the fix request or
            // the position.
            switch (eventType) {
                case -5:
                    if (MyApplication.locationTracker != null) {
                        setSatelliteData(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                        setSignalsFrom(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                        break;
                    }
                case -1:
                    if (MyApplication.locationTracker != null) {
                        setSatelliteData(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                        setSignalsFrom(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                        break;
                    }
                case 1:
                    if (MyApplication.locationTracker != null) {
                        setSatelliteData(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                        setSignalsFrom(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
                        break;
                    }
                default:
                    break;
            }
        }

        @Override
        public void onFlagChanged(int flagCode, boolean value) {
            // Code 0 copies the boolean into usingMapCalibration. Codes 1, 2 and -1 ignore the
            // boolean and store the code itself as the calibration mode, so flag 2 makes
            // updatePositionText calibrate with mode 2. Every flag, known or not, ends in a redraw
            // of the position text.
            switch (flagCode) {
                case 0:
                    usingMapCalibration = value;
                    break;
                case 1:
                case 2:
                    positionCalibrationMode = flagCode;
                    break;
                case -1:
                    positionCalibrationMode = flagCode;
                    break;
                default:
                    break;
            }
            updatePositionText();
        }
    };

    /**
     * Wires clicks on whichever of the five views exist in the layout. Each long click shows a
     * toast with the view's content description, so those views need one set.
     */
    private void setUpClickListeners() {
        if (getView() != null) {
            if (getView().findViewById(R.id.CGS_button) != null) {
                getView().findViewById(R.id.CGS_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleCgs();
                    }
                });
                getView().findViewById(R.id.CGS_button).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MapUtils.showToastText(v.getContext(), 0, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                        return true;
                    }
                });
            }
            // Tapping the compass only dismisses an open legend; it never opens one.
            if (getView().findViewById(R.id.si_SV_skyCompassView) != null)
                (getView().findViewById(R.id.si_SV_skyCompassView)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (legendShowing) {
                            hideLegend();
                        }
                    }
                });

            if (getView().findViewById(R.id.si_IB_legend) != null) {
                View legendButton = getView().findViewById(R.id.si_IB_legend);
                legendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (legendShowing) {
                            hideLegend();
                        } else {
                            showLegend();
                        }
                    }
                });
                legendButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MapUtils.showToastText(v.getContext(), R.drawable.ic_more_vert_dark, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                        return true;
                    }
                });
            }

            if (getView().findViewById(R.id.CV_TR_lat) != null) {
                getView().findViewById(R.id.CV_TR_lat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both rows flip the same flag, so either one switches latitude and
                        // longitude together between decimal and DMS.
                        decimal = !decimal;
                        updatePositionText();
                    }
                });
                getView().findViewById(R.id.CV_TR_lat).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MapUtils.showToastText(v.getContext(), R.drawable.degsex_dark, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                        return true;
                    }
                });
            }

            if (getView().findViewById(R.id.CV_TR_lon) != null) {
                getView().findViewById(R.id.CV_TR_lon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decimal = !decimal;
                        updatePositionText();
                    }
                });
                getView().findViewById(R.id.CV_TR_lon).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MapUtils.showToastText(v.getContext(), R.drawable.degsex_dark, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Besides the label, the button's setCoordSystem receives 0 for the 4326 mode and 1 for any
     * other mode.
     */
    private void updateCgsText() {
        if (getView() != null && getView().findViewById(R.id.CGS_button) != null) {
            if (cgsCode == 4326) {
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setText(MapUtils.getCoordinateSystemName(requireContext(),
                        cgsCode));
                ((CGSButtonView) getView().findViewById(R.id.CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Brings the legend view in line with legendShowing. For example, after a restore where the
     * flag is true but the new view is GONE, the legend is shown again.
     */
    private void updateLegendVisibility() {
        if (legendShowing && getView().findViewById(R.id.si_IV_legend).getVisibility() == View.GONE) {
            showLegend();
        } else if (!legendShowing && getView().findViewById(R.id.si_IV_legend).getVisibility() == View.VISIBLE) {
            hideLegend();
        }
    }

    /**
     * Releases the GPS request and the sensor under the same simple class name used to start them.
     * It also unregisters both listeners, so the trackers no longer call into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.removeRequester(this.getClass().getSimpleName());
            MyApplication.locationTracker.removeListener(gnssListener);
        }

        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop(this.getClass().getSimpleName());
            MyApplication.sensorTracker.removeListener(orientationListener);
        }
    }

    /**
     * Switching to DMS applies only to degrees, so taps and long taps on the coordinate rows are
     * disabled outside the 4326 mode.
     */
    private void updateCoordinateClickable() {
        if (getView() != null && getView().findViewById(R.id.CV_TR_lat) != null && getView().findViewById(R.id.CV_TR_lon) != null) {
            getView().findViewById(R.id.CV_TR_lat).setClickable(cgsCode == 4326);
            getView().findViewById(R.id.CV_TR_lat).setLongClickable(cgsCode == 4326);
            getView().findViewById(R.id.CV_TR_lon).setClickable(cgsCode == 4326);
            getView().findViewById(R.id.CV_TR_lon).setLongClickable(cgsCode == 4326);
        }
    }

    /**
     * According to the selected coordinate system text labels for coordinates and altitude will
     * be set as well as selection spinner will be hidden/showed.
     */
    private void updateCoordinateLabels() {
        if (getView() != null && getView().findViewById(R.id.spinner_degsex) != null
                && getView().findViewById(R.id.si_TV_lat) != null && getView().findViewById(R.id.si_TV_lon) != null &&
                getView().findViewById(R.id.si_TV_alt) != null) {
            getView().findViewById(R.id.spinner_degsex).setVisibility(cgsCode == 4326 ? View.VISIBLE : View.GONE);
            ((TextView) getView().findViewById(R.id.si_TV_lat)).setText(getString(cgsCode == 4326 ? R.string.lat : R.string.x));
            ((TextView) getView().findViewById(R.id.si_TV_lon)).setText(getString(cgsCode == 4326 ? R.string.lon : R.string.y));
            ((TextView) getView().findViewById(R.id.si_TV_alt)).setText(getString(cgsCode == 4326 ? R.string.alt : R.string.z));
        }
    }

    /**
     * Colours follow only gnssFixTypes[0], where 1 means no fix, so the fix states of other
     * constellations never tint the coordinates.
     */
    private void updateTextColors() {
        if (getView() != null && getView().findViewById(R.id.si_TV_latData) != null && getView().findViewById(R.id.si_TV_lonData) != null &&
                getView().findViewById(R.id.si_TV_altData) != null && getView().findViewById(R.id.si_TV_heightData) != null) {
            // red without a fix, green with one
            ((TextView) getView().findViewById(R.id.si_TV_latData)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.si_TV_lonData)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.si_TV_altData)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
            ((TextView) getView().findViewById(R.id.si_TV_heightData)).setTextColor(gnssFixTypes[0] == 1 ? redColor : greenColor);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Called from onViewCreated so the trackers' current state appears at once, instead of waiting
     * for the next callbacks.
     */
    private void loadFromService() {
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.requestLocationFix(2, false);
            // send complete state to the fragment
            setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());

            setSignalsFrom(MyApplication.locationTracker.getConstellationFixType(), MyApplication.locationTracker.getSnrSums());
            setSatelliteData(MyApplication.locationTracker.getSatellites(), MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(),
                    MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
            // A position is set only after the tracker reports a first fix. It reuses the
            // uncalibrated coordinates the fragment already holds.
            if (MyApplication.locationTracker.isFirstFixReceived()) {
                setPosition(latitude, longitude, altitude, height);
            }
        }
    }

    /**
     * Reads the two fix colours once. API 23 and later resolve them against the activity theme,
     * while older versions use the overload without a theme. It needs an attached activity, which
     * holds because onCreate runs after onAttach.
     */
    private void loadColors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            greenColor = getResources().getColor(R.color.green_A700, requireActivity().getTheme());
            redColor = getResources().getColor(R.color.red_A700, requireActivity().getTheme());
        } else {
            greenColor = getResources().getColor(R.color.green_A700);
            redColor = getResources().getColor(R.color.red_A700);
        }
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public SkyCompassFragment() {
    }

    /**
     * Only starts the hide animation; the view becomes GONE in the animation's end listener set in
     * setUpAnimations. With no view, the NullPointerException is swallowed and legendShowing keeps
     * its value.
     */
    private void hideLegend() {
        try {
            getView().findViewById(R.id.si_IV_legend).startAnimation(hideAnimation);
            legendShowing = false;
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Both scales pivot at the view's right edge and top edge (x fraction 1, y fraction 0), so the
     * legend grows out of and shrinks into its top-right corner.
     */
    private final Animation showAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    private final Animation hideAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);

    /**
     * Timing and the end listener are attached only when the CGS button exists, since that is the
     * view checked. Both animations run 200 ms on an accelerate-decelerate curve.
     */
    private void setUpAnimations() {
        if (getView() != null && getView().findViewById(R.id.CGS_button) != null) {
            showAnimation.setInterpolator(requireContext(), android.R.anim.accelerate_decelerate_interpolator);
            showAnimation.setStartOffset(0);
            showAnimation.setDuration(200);

            hideAnimation.setInterpolator(requireContext(), android.R.anim.accelerate_decelerate_interpolator);
            hideAnimation.setStartOffset(0);
            hideAnimation.setDuration(200);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting GONE here, once the scale has reached 0, keeps the legend visible
                    // while it shrinks.
                    getView().findViewById(R.id.si_IV_legend).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((CGSButtonView) getView().findViewById(R.id.CGS_button))).setAnimationDelay(350);
        }
    }

    /**
     * Returns quietly when there is no view (getView is null, caught as NullPointerException) or
     * no compass in it. Otherwise it pushes the azimuth, the declination and the satellite list.
     */
    private void updateSkyCompassView() {
        SkyCompassView skyCompass;
        try {
            skyCompass = getView().findViewById(R.id.si_SV_skyCompassView);
            if (skyCompass == null) return;
        } catch (NullPointerException ignored) {
            return;
        }
        skyCompass.setAzimut(azimut);
        skyCompass.setDeclination(declination);
        skyCompass.setSatelittes(satellites);
    }

    /**
     * Uses the same guard as updateSkyCompassView. It then passes the presence flags, the fix
     * types with signal sums, and the in-use, in-view and GPS counts together.
     */
    private void updateGnssView() {
        GnssConstellationsView gnssConstellationsView;
        try {
            gnssConstellationsView = getView().findViewById(R.id.skycompass_GC_constellations);
            if (gnssConstellationsView == null) return;
        } catch (NullPointerException ignored) {
            return;
        }
        gnssConstellationsView.setActiveConstellations(gnssTypeExists);
        gnssConstellationsView.setSignalData(gnssFixTypes, satsSignal);
        gnssConstellationsView.setCounts(satsInUse, satsInView, gpsAlmanacCount, gpsEphemerisCount);
    }

    /**
     * Public, so code outside the tracker callbacks can also set the presence flags. The array is
     * stored as given and the constellation view is redrawn.
     */
    public void setGnssTypeExists(boolean[] constellationsUsedFlags) {
        gnssTypeExists = constellationsUsedFlags;
        updateGnssView();
    }

    /**
     * Fix types also decide the coordinate colours, so the text colours are redrawn along with the
     * constellation view.
     */
    private void setSignalsFrom(int[] constellationFixTypes, float[] snrSums) {
        gnssFixTypes = constellationFixTypes;
        satsSignal = snrSums;
        updateTextColors();
        updateGnssView();
    }

    /**
     * Stops the orientation sensor while the fragment is paused; onResume starts it again under
     * the same name.
     */
    @Override
    public void onPause() {
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop(this.getClass().getSimpleName());
        }
        super.onPause();
    }

    /**
     * Stores the uncalibrated coordinates. Calibration and formatting happen later, in
     * updatePositionText.
     */
    private void setPosition(double lat, double lng, double alt, double hi) {
        latitude = lat;
        longitude = lng;
        altitude = alt;
        height = hi;

        updatePositionText();
    }

    /**
     * Stores the satellite list and counts, then redraws colours, constellations and compass. The
     * list feeds the compass and the counts feed the constellation view.
     */
    private void setSatelliteData(ArrayList satelites, int[] satellitesUsedSum,
                                  int[] satellitesInViewSum, int gpsAlmanac, int gpsEphemerides) {
        satellites = satelites;
        satsInUse = satellitesUsedSum;
        satsInView = satellitesInViewSum;
        gpsAlmanacCount = gpsAlmanac;
        gpsEphemerisCount = gpsEphemerides;
        updateTextColors();
        updateGnssView();
        updateSkyCompassView();
    }

    /**
     * The legend bitmap is asked from the SkyCompassView each time the legend opens, and the view
     * turns visible at once while it grows. If any view is missing, the swallowed
     * NullPointerException skips the flag update, so legendShowing stays false.
     */
    private void showLegend() {
        try {

            Bitmap b = (((SkyCompassView) getView().findViewById(R.id.si_SV_skyCompassView)).getLegend());
            ((ImageView) getView().findViewById(R.id.si_IV_legend)).setImageBitmap(b);
            getView().findViewById(R.id.si_IV_legend).startAnimation(showAnimation);
            getView().findViewById(R.id.si_IV_legend).setVisibility(View.VISIBLE);

            legendShowing = true;
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Toggles between the default system cgs and wgs84
     */
    public void toggleCgs() {
        // If settings hold code 2100, 4326 becomes 2100 and the next call returns to 4326. If
        // settings themselves hold 4326, the mode never leaves 4326. Labels, clickability and
        // position text are redrawn; colours and the compass are not, since the mode does not
        // affect them.
        cgsCode = cgsCode == 4326 ? settings.crsCode : 4326;
        updateCgsText();
        updateCoordinateLabels();
        updateCoordinateClickable();
        updatePositionText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the sensor that onPause stopped.
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.start(this.getClass().getSimpleName());
        }

        // Settings may have changed elsewhere while the fragment was paused. A non-4326 mode
        // follows the new settings code, while the 4326 mode stays as chosen.
        settings = MapUtils.loadSettings(requireContext());
        // changed global cgs settings
        if (cgsCode != 4326)
            cgsCode = settings.crsCode;

        // The formatter is retargeted only when it is initialised and its code differs from
        // settings, and this happens before refreshAllViews redraws with it.
        if (positionFormatter.isInitialized() && positionFormatter.getPrefags() != settings.crsCode) {
            positionFormatter.updateConversion(settings.crsCode);
        }

        refreshAllViews();
    }

    /**
     * Keys must match the reads in onCreate exactly, including "cgs", "satsGpsEphimerides" and
     * "usingPositionCalibration". A mismatched key makes the restore fall back silently to the
     * default value.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("legendShowing", legendShowing);
        outState.putBoolean("positionReceived", positionReceived);
        outState.putBoolean("decimal", decimal);
        outState.putInt("cgs", cgsCode);
        outState.putFloat("declination", declination);
        outState.putIntArray("gnssFixTypes", gnssFixTypes);
        outState.putIntArray("satsInUse", satsInUse);
        outState.putIntArray("satsInView", satsInView);
        outState.putFloatArray("satsSignal", satsSignal);
        outState.putInt("satsGpsAlmanac", gpsAlmanacCount);
        outState.putInt("satsGpsEphimerides", gpsEphemerisCount);
        outState.putBooleanArray("gnssTypeExists", gnssTypeExists);

        outState.putDouble("lat", latitude);
        outState.putDouble("lon", longitude);
        outState.putDouble("alt", altitude);
        outState.putDouble("height", height);

        outState.putParcelable("location", location);
        outState.putSerializable("satelliteArrayList", satellites);
        outState.putFloat("azimut", azimut);
        outState.putFloat("orPrev", previousOrientation);
        outState.putBoolean("usingMapCalibration", usingMapCalibration);
        outState.putInt("usingPositionCalibration", positionCalibrationMode);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.skycompass, container, false);
    }

    /**
     * Order matters here: the trackers' state is drawn first, then clicks and animations are
     * wired, and the host is told last. That way onSkyCompassReady runs against a populated
     * screen.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadFromService();
        setUpClickListeners();
        setUpAnimations();
        refreshCgsButton();
        if (listener != null) listener.onSkyCompassReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs on each sensor reading: converts degrees to radians, smooths, adds the display rotation
     * and redraws the compass.
     */
    private final OrientationSensorTracker.OrientationCallback orientationListener = new OrientationSensorTracker.OrientationCallback() {
        @Override
        public void onOrientationChanged(float azimut, float pitch, float roll, float[] accel, float[] magnetic, float[] gyroscope) {
            double azimuthRad = Math.toRadians(azimut);
            // smoothed step towards the new azimuth, wrapped into [-PI, PI)
            previousOrientation += SMOOTHING_FACTOR * ((float) (azimuthRad - previousOrientation + 3 * Math.PI) % (float) (2 * Math.PI) - (float) Math.PI);
            // getRotation returns 0 to 3 quarter turns, so rotation 1 adds π/2 to the smoothed
            // azimuth.
            SkyCompassFragment.this.azimut = previousOrientation + display1.getRotation() * (float) (Math.PI / 2);
            updateSkyCompassView();
        }
    };
}
