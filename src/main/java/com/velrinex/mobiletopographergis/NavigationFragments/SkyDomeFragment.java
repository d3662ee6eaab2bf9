/*
 * Shows a SkyDomeView of the sky and keeps it fed from two shared trackers held by MyApplication:
 * the location tracker supplies satellites, constellation data and locations (which become
 * magnetic declination), and the orientation sensor tracker supplies rotation matrices and
 * declination. onCreate registers both listeners and starts them under the tag "SkyDomeFragment",
 * onResume restarts the sensor, asks for camera permission once and applies the zoom, onPause
 * stops the sensor and frees the camera, and onDestroy unregisters everything. When the camera can
 * be used, a back camera preview is placed behind the dome. The zoom level is kept separately for
 * portrait and landscape in shared preferences.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.CustomViews.SkyDomeView;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.GnssConstellation;
import unnamed.MapUtils;
import unnamed.OrientationSensorTracker;
import unnamed.LocationTracker;
import unnamed.CameraPreview;

/**
 * A Fragment that shows the SkyDomeView. Manages input and sensor feed to the chart
 */
@SuppressWarnings("deprecation")
public class SkyDomeFragment extends Fragment {
	/**
	 * Set only when the host context implements SkyDomeListener, and cleared in onDetach, so
	 * onSkyDomeReady is skipped whenever it is null.
	 */
	private SkyDomeListener listener;
    private SkyDomeView skyDomeView;
    private AppSettings displaySettings;
    
    private Display display;		//The display we use for the SkyDome
    private Camera camera; 			//The camera object
    private CameraPreview cameraPreview; //The camera preview added to the viewLayout
    
    /**
     * Tracks whether the legend image is visible, so the legend button and a tap on the dome know
     * whether to hide or show it; it survives recreation through the saved bundle.
     */
    private boolean legendShowing = false; //Flag to indicate if Legend is showing or not
    /**
     * Saved and restored, but onCreate always recomputes it from the package manager after the
     * restore, so the saved value never wins.
     */
    private boolean cameraAvailable = false; //Flag to indicate if we have a camera to open
    private boolean arAvailable = false; //Flag to indicate if AR is available
    private boolean positionReceived = false; //Flag to indicate if the app received position
    private boolean showRuler = true,
                    perspective = false;
    private float zoom;
    /**
     * permissionAsked keeps the camera permission request to a single time, including across
     * recreation, because it is written to the bundle; permissionGranted is refreshed by
     * hasCameraPermission on each resume.
     */
    private boolean permissionAsked = false,
    permissionGranted = false;
	private boolean gnssTypeInfoExists = false;
    /**
     * Raw list of satellites as delivered by the tracker; it is put into the bundle with
     * putSerializable and replaced with an empty list if none comes back.
     */
    ArrayList satellites = new ArrayList();
	/**
	 * Each of these three arrays has six slots, indexed per constellation, and each is replaced
	 * wholesale by the tracker callbacks rather than updated in place.
	 */
	int[] gnssFixTypes  = new int[]{1,1,1,1,1,1}; //Array of GNSS info: fix status for each gnss
	float[] satsSignal = new float[]{0,0,0,0,0,0}; //Array of GNSS info: average signal strength for each gnss
	/**
	 * Only slot 0 starts as true; hasAnyGnssType ignores slot 0, so these defaults count as no
	 * extra constellation.
	 */
	boolean[] gnssTypeExists = new boolean[]{true,false,false,false,false,false};
    /**
     * These orientation values are only written to and read from the saved bundle in this class;
     * declination is the one that also reaches the view.
     */
    Float azimuth = 0f;									//Earth magnetic heading
    Float previousOrientation = 0f;						//Previous orientation delta
    Float filterFactor = 0.07f,							//Low pass filter factor
    	  declination = 0f;         					//Magnetic declination
    
    private final LocationTracker.TrackerListener gnssListener = new LocationTracker.TrackerListener() {
        @Override
        public void onEvent(int eventType) {
            // Event types -5, -1 and 1 all cause a full refresh pulled straight from the tracker;
            // every other event type is ignored.
            switch (eventType) {
                case -5:
                case -1:
                case 1:
                    if (MyApplication.locationTracker != null) {
                        // Only the satellite list reaches the view; setSatellites accepts the
                        // count arguments but does not use them.
                        setSatellites(MyApplication.locationTracker.getSatellites(),
                                MyApplication.locationTracker.getUsedSatCounts(),
                                MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(),
                                MyApplication.locationTracker.getUsedTotal());
                        setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
                        setGnssFix(MyApplication.locationTracker.getConstellationFixType(),
                                MyApplication.locationTracker.getSnrSums());
                    }
                    break;
            }
        }

        // A fix change on one constellation recomputes the whole used-flags array instead of
        // updating a single entry.
        @Override public void onConstellationFix(GnssConstellation constellation, boolean isUsed) {
            if (MyApplication.locationTracker != null) {
                setGnssTypeExists(MyApplication.locationTracker.getConstellationUsed());
            }
        }

        @Override public void onLocation(Location location) {
            updateDeclinationFromLocation(location);
        }

        @Override
        public void onSatellites(ArrayList alSatellites, int visibleTotal, int usedTotal,
                               int[] visibleCounts, int[] usedCounts,
                               int signalCount, int avgCn0) {
            // The argument order here differs from setSatellites' parameter names, which makes no
            // difference because only alSatellites is used.
            setSatellites(alSatellites, visibleCounts, usedCounts, signalCount, avgCn0);
        }

        // The per-constellation used counts replace gnssFixTypes and the SNR sums replace
        // satsSignal; avgCn0 is dropped.
        @Override public void onConstellationStats(int[] usedCounts, float[] avgCn0, float[] snrSums) {
            setGnssFix(usedCounts, snrSums);
        }
    };
    
    /**
     * Sends sensor output to the view: declination updates go to setDeclination, and of each
     * orientation update only the rotation matrix is forwarded.
     */
    private final OrientationSensorTracker.OrientationCallback orientationListener =
            new OrientationSensorTracker.OrientationCallback() {
        @Override
        public void onStarted() {}

        @Override
        public void onDeclinationChanged(double declinationDeg) {
            setDeclination((float) declinationDeg);
        }

        @Override
        public void onOrientationChanged(float azimuth, float pitch, float roll,
                                        float[] deltaOrientation, float[] absoluteOrientation,
                                        float[] matrixR) {
            updateOrientationMatrix(azimuth, pitch, roll, deltaOrientation, matrixR);
        }
    };

    /**
     * Public so the host can hand on the result of the request made by
     * MainActivity.requestCameraPermission; only a grant whose first entry is CAMERA opens the
     * preview, and a denial leaves the plain background.
     */
    public final ActivityCompat.OnRequestPermissionsResultCallback permissionListener =
            new ActivityCompat.OnRequestPermissionsResultCallback() {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                             int[] grantResults) {
            // The length checks stop an empty result, such as from a cancelled request, from
            // throwing on index 0.
            if (permissions.length > 0 && grantResults.length > 0 &&
                    permissions[0].equals(Manifest.permission.CAMERA) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraPreview();
            }
        }
    };
    
	/**
	 * Both scales run between 0 and full size about a pivot at the view's right edge and top, so
	 * the legend grows out of and shrinks into its top-right corner.
	 */
	final private Animation zoomInAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f),
							zoomOutAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);	

    public SkyDomeFragment() {	}
    
///Fragment lifecycle methods
    
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof SkyDomeListener) {
            listener = (SkyDomeListener) context;
        }
    }
    
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before the bundle restore, so tracker callbacks may write to fields
        // that the restore below then overwrites.
        setHasOptionsMenu(true);

        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.addListener(gnssListener);
            // The same tag is passed to removeRequester and to stop in onDestroy, so the GPS
            // request and the sensor start are withdrawn under the name they were made with.
            MyApplication.locationTracker.requestGps("SkyDomeFragment");
        }

        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.addListener(orientationListener);
            MyApplication.sensorTracker.start("SkyDomeFragment");
        }
        
        // Each key here must match one in onSaveInstanceState; a key that is missing falls back to
        // the field's current value.
        if (savedInstanceState != null) {
        	legendShowing = savedInstanceState.getBoolean("legendShowing", legendShowing);
			cameraAvailable = savedInstanceState.getBoolean("cameraAvailable", cameraAvailable);
			arAvailable = savedInstanceState.getBoolean("ARavailable", arAvailable);
			positionReceived = savedInstanceState.getBoolean("positionReceived", positionReceived);
			gnssTypeInfoExists = savedInstanceState.getBoolean("gnssTypeInfoExist", gnssTypeInfoExists);
			satellites = (ArrayList) savedInstanceState.getSerializable("satelliteArrayList");
			gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
			satsSignal = savedInstanceState.getFloatArray("satsSignal");
			gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");
            azimuth = savedInstanceState.getFloat("azimut", azimuth);
            previousOrientation = savedInstanceState.getFloat("orPrev", previousOrientation);
            filterFactor = savedInstanceState.getFloat("kFilterFactor", filterFactor);
            declination = savedInstanceState.getFloat("declination", declination);
			zoom = savedInstanceState.getFloat("skyDome_zoom", zoom);
            showRuler = savedInstanceState.getBoolean("skyDome_showRuler", showRuler);
            perspective = savedInstanceState.getBoolean("skyDome_perspective", perspective);
            permissionAsked = savedInstanceState.getBoolean("permissionAsked", permissionAsked);
            permissionGranted = savedInstanceState.getBoolean("permissionGranted", permissionGranted);
			// getSerializable and the array getters return null for missing keys, so the defaults
			// are rebuilt here to keep later code from reading null arrays.
			if (satellites == null) satellites = new ArrayList();
			if (gnssFixTypes == null) gnssFixTypes = new int[] {1,1,1,1,1,1};
			if (satsSignal == null) satsSignal = new float[] {0,0,0,0,0,0};
			if (gnssTypeExists == null) gnssTypeExists = new boolean[] {true,false,false,false,false,false};
		}
        
		displaySettings = MapUtils.loadSettings(getActivity());
		// Runs after the restore on purpose, so camera availability always reflects the device as
		// it is now.
		cameraAvailable = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.skydome, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The restored declination, ruler, perspective and zoom are pushed into the new view; on a
		// first creation zoom is still 0 here, and onResume overwrites it from the settings.
		skyDomeView = (SkyDomeView) getView().findViewById(R.id.si_SV_skyDomeView);
        skyDomeView.setDeclination(declination);
        skyDomeView.setShowRuler(showRuler);
        skyDomeView.setPerspective(perspective);
        skyDomeView.setZoom(zoom);
		
		setupClickListeners();
        setupAnimations();

        // Called only after the view and its listeners are set up, so the host can use the dome
        // right away.
        if (listener != null) {
            listener.onSkyDomeReady();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("legendShowing", legendShowing);
		savedInstanceState.putBoolean("cameraAvailable", cameraAvailable);
		savedInstanceState.putBoolean("ARavailable", arAvailable);
		savedInstanceState.putBoolean("positionReceived", positionReceived);
		savedInstanceState.putBoolean("gnssTypeInfoExist", gnssTypeInfoExists);
		savedInstanceState.putSerializable("satelliteArrayList", satellites);
		savedInstanceState.putIntArray("gnssFixTypes", gnssFixTypes);
		savedInstanceState.putFloatArray("satsSignal", satsSignal);
		savedInstanceState.putBooleanArray("gnssTypeExists", gnssTypeExists);
        savedInstanceState.putFloat("azimut", azimuth);
        savedInstanceState.putFloat("orPrev", previousOrientation);
        savedInstanceState.putFloat("kFilterFactor", filterFactor);
        savedInstanceState.putFloat("declination", declination);
		savedInstanceState.putFloat("skyDome_zoom", zoom);
        savedInstanceState.putBoolean("skyDome_showRuler", showRuler);
        savedInstanceState.putBoolean("skyDome_perspective", perspective);
        savedInstanceState.putBoolean("permissionAsked", permissionAsked);
        savedInstanceState.putBoolean("permissionGranted", permissionGranted);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        displaySettings = MapUtils.loadSettings(getActivity());
        // Settings are reloaded on every resume, so a zoom saved by saveZoom in either orientation
        // is picked up after a rotation.
        zoom = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? displaySettings.skyDomeZoomP : displaySettings.skyDomeZoomL;
        if (MyApplication.sensorTracker != null) {
            // Restarted because onPause stops it; on a fresh start this comes after the start in
            // onCreate as well.
            MyApplication.sensorTracker.start("SkyDomeFragment");
        }

		//Open the camera and add the SurfaceView + Camera into the app -only if camera available
		if (cameraAvailable) {
			// Checked on every resume, so a permission granted elsewhere takes effect without a
			// new request.
			permissionGranted = hasCameraPermission();
            if (permissionGranted) {
                showCameraPreview();
            } else if (!permissionAsked) {
                // Set before the request, so a resume that follows the permission dialog does not
                // ask a second time.
                permissionAsked = true;
				((MainActivity) getActivity()).requestCameraPermission();
			}
		}
        
        // restoreZoom and applyZoomForOrientation both push the zoom to the view; the second one
        // sets the same orientation value again, so the view ends up at the saved zoom.
        restoreZoom();
		applyZoomForOrientation();
    }
    
    @Override
    public void onDestroy() {
		super.onDestroy();
        // Unregisters with the same tag and listener objects that onCreate used.
        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.removeRequester("SkyDomeFragment");
            MyApplication.locationTracker.removeListener(gnssListener);
        }
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop("SkyDomeFragment");
            MyApplication.sensorTracker.removeListener(orientationListener);
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Stops the sensor whenever the fragment is not in front; when a camera exists it is also
        // released, so other apps can open it and onResume can reopen it.
        if (MyApplication.sensorTracker != null) {
            MyApplication.sensorTracker.stop("SkyDomeFragment");
        }
		//If was used, release the camera for other applications
		if (cameraAvailable)
			releaseCamera();
    }
    
    @Override
    public void onDetach(){
        super.onDetach();
        // Dropping the host reference here keeps onViewCreated from calling back into a detached
        // activity.
        listener = null;

    }

	///Other methods not overriding from android components
    
	/** Rotation matrix based onOrientationChanged */
    private void updateOrientationMatrix(float azimuth, float pitch, float roll, float[] deltaOrientation, float[] rotationMatrix) {
        // Only the rotation matrix is used; azimuth, pitch, roll and the delta are ignored.
        if (skyDomeView != null) {
            skyDomeView.setMatrix(rotationMatrix);
        }
    }

	/** Update the magnetic declination from a new location */
    private void updateDeclinationFromLocation(Location location) {
        // A null location or a missing tracker leaves the current declination unchanged.
        if (location != null && MyApplication.locationTracker != null) {
            declination = MyApplication.locationTracker.getMagneticDeclination(location);
            if(skyDomeView != null) {
                skyDomeView.setDeclination(declination);
            }
        }
    }

	/** Setup click listeners*/
	private void setupClickListeners() {
        if (skyDomeView != null) {
            // A tap on the dome can only close the legend, never open it.
            skyDomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (legendShowing) {
                        hideLegend();
                    }
                }
            });
        }

		//Show or hide the map legend
        if (getView() != null) {
            getView().findViewById(R.id.si_IB_legend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (legendShowing) {
                        hideLegend();
                    } else {
                        showLegend();
                    }
                }
            });
            
            getView().findViewById(R.id.si_IB_legend).setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(final View v){
                    // A long press shows the button's content description as a toast, which stands
                    // in for a tooltip.
                    boolean result = true;
			    
                    Context context = v.getContext();
                    int resIcon = R.drawable.ic_more_vert_dark;

                    CharSequence contentDescription = v.getContentDescription();

                    MapUtils.showToastText(context, resIcon, contentDescription.toString(), Toast.LENGTH_SHORT);

                    return result;
                }
            });

			//Handle zoom
			((ZoomControls) getView().findViewById(R.id.zoomControls)).setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// zoomIn and zoomOut return the view's new zoom; it has to be stored in zoom
					// first because saveZoom persists the field.
					zoom = skyDomeView.zoomIn();
					saveZoom(); //NB use saveZoom() after updating the variable
				}
			});

			((ZoomControls) getView().findViewById(R.id.zoomControls)).setOnZoomOutClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					zoom = skyDomeView.zoomOut();
					saveZoom(); //NB use saveZoom() after updating the variable
				}
			});            
        }

	}

    public boolean hasCameraPermission() {
        // Also refreshes the permissionGranted field as a side effect, not just the return value.
        permissionGranted = ContextCompat.checkSelfPermission(getContext(),
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        return permissionGranted;
    }

	/** Apply the saved zoom for the current display orientation */
	private void applyZoomForOrientation() {
		// Reads the zoom for the current orientation from the settings loaded in onResume, so
		// displaySettings must already be loaded when this runs.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			zoom = displaySettings.skyDomeZoomP;
		} else {
			zoom = displaySettings.skyDomeZoomL;
		}
		if (skyDomeView != null) skyDomeView.setZoom(zoom);
	}
	
	/** Re-apply the current zoom to the view */
	private void restoreZoom() {
		if (skyDomeView != null) skyDomeView.setZoom(zoom);
	}

	/** Save zoom for the current orientation to preferences */
	private void saveZoom() {
		// The preference key is chosen by the current orientation ("skydomezoomp" or
		// "skydomezooml"); commit writes synchronously, before the next resume reloads the
		// settings.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			editor.putFloat("skydomezoomp", zoom);
		} else {
			editor.putFloat("skydomezooml", zoom);
		}
		editor.commit();
	}
    
///Camera related methods   
    
    /** Init and adds the camera preview for the camera */
    private void showCameraPreview() {
		// Skips the work when the fragment is not attached, for example when the permission result
		// arrives after it was removed.
		if(isAdded()) {
            // An open camera and its preview are reused; only a released or first-time camera
            // leads to a new open and a new CameraPreview.
            if (camera == null) {
				camera = openBackCamera();
                // openBackCamera yields null when Camera.open fails or there is no back-facing
                // camera; the toast tells the user and no preview is added.
                if (camera==null) {
					MapUtils.showToastText(getContext(), 0,
							"No back facing camera available!\nThe sky dome will use a white background.",
							Toast.LENGTH_LONG);
					return;
				}
                cameraPreview = new CameraPreview(getActivity().getApplicationContext(), camera);
            }
            FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.camera_preview);
            // Clearing the frame first keeps a repeated call from adding the preview view a second
            // time.
            frameLayout.removeAllViews();
            frameLayout.addView(cameraPreview);		
        }
    }

	/** Return an instance of the back facing camera (if any) */
	public static Camera openBackCamera(){
		// Camera.open() with no argument opens the first back-facing camera; any exception is
		// swallowed and turns into a null result.
		Camera c = null;
		try {
			c = Camera.open();	
		}
		catch (Exception e){
		}
		return c;
	}
    
    /** Call release() on the camera object and remove stuff */
    public void releaseCamera(){
        // Clears the preview callback and detaches the preview's surface callback before release,
        // then nulls the camera so showCameraPreview opens a fresh one next time.
        if (camera != null){
			camera.setPreviewCallback(null);
			cameraPreview.getHolder().removeCallback(cameraPreview);
            camera.release(); 
            camera = null;
        }
    }

///Legend methods    
	
	/** Show the legend by animating a view containg the image of the legend bitmap */
	private void showLegend(){
		// A null view or dome throws NullPointerException, which is swallowed before legendShowing
		// is set, so the flag stays false.
		try{
			Bitmap legendBitmap = skyDomeView.getLegend();
            ((ImageView) getView().findViewById(R.id.si_IV_legend)).setImageBitmap(legendBitmap);
            getView().findViewById(R.id.si_IV_legend).startAnimation(zoomInAnimation);
            // Made visible together with the zoom-in animation; hiding waits for the zoom-out to
            // end.
            getView().findViewById(R.id.si_IV_legend).setVisibility(View.VISIBLE);
			legendShowing = true;
		}
		catch(NullPointerException e){
			;
		}
	}
	
	/** Hide the legend */
	private void hideLegend(){
		try{
            // Only the animation starts here; the view becomes GONE in the onAnimationEnd listener
            // from setupAnimations, while the flag changes at once.
            getView().findViewById(R.id.si_IV_legend).startAnimation(zoomOutAnimation);
			legendShowing = false;
		}
		catch(NullPointerException e){
			;
		}
	}
    
    /**
     * The two animations are final fields kept for the fragment's whole life; this runs on every
     * onViewCreated, so the end listener is replaced each time the view is recreated.
     */
    private void setupAnimations() {
		//Setup legend animation
		zoomInAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_decelerate_interpolator);
		zoomInAnimation.setStartOffset(0);
		zoomInAnimation.setDuration(200);
		
		zoomOutAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_decelerate_interpolator);
		zoomOutAnimation.setStartOffset(0);
		zoomOutAnimation.setDuration(200);

		zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
                // Calls getView() when the animation ends, which assumes the view still exists at
                // that moment.
                getView().findViewById(R.id.si_IV_legend).setVisibility(View.GONE);
			}
		});
	}

    /**
     * Must be implemented by the host activity for onAttach to pick it up.
     */
    public interface SkyDomeListener {
        void onSkyDomeReady();
    }

    private void setSatellites(ArrayList alSatellites,
                               int[] usedCounts, int[] visibleCounts,
                               int visibleTotal, int usedTotal) {
        if (skyDomeView != null) {
            // Replaces the satellites the dome draws; it is a no-op before onViewCreated, and
            // nothing is stored in the satellites field here.
            skyDomeView.setSatelittes(alSatellites);
        }
    }

    private void setDeclination(float declination) {
        this.declination = declination;
        if (skyDomeView != null) {
            skyDomeView.setDeclination(declination);
        }
    }

    private void setGnssFix(int[] constellationFixTypes, float[] snrSums) {
        // Both arrays are kept by reference, not copied, so later changes the tracker makes to
        // them show up here.
        this.gnssFixTypes = constellationFixTypes;
        this.satsSignal = snrSums;

    }

    private void setGnssTypeExists(boolean[] constellationUsedFlags) {
        this.gnssTypeExists = constellationUsedFlags;
        // gnssTypeInfoExists is recomputed every time the flags change, so the two fields always
        // agree.
        gnssTypeInfoExists = hasAnyGnssType();
    }

    /** True if any constellation other than the first is present */
    private boolean hasAnyGnssType() {
        boolean hasGnss = false;
        // Starts at index 1, so slot 0 never counts: {true,false,true,false,false,false} gives
        // true, while the default array gives false.
        for (int i = 1; i < gnssTypeExists.length; i++) {
            hasGnss |= gnssTypeExists[i];
        }
        return hasGnss;
    }
}
