/*
 * Drives the survey map screen: it shows GNSS position readouts, calibration controls and a map,
 * and keeps its state in public fields that its refresh methods read. resetPositionValues clears
 * the current and averaged position values to NaN and the counters to zero. updateTextColors,
 * updateCondensedLayout, updateCalibrationControls and updateCoordinateSystemButton copy those
 * fields, and the state of MyApplication.surveyManager, onto views under rootView, and each does
 * nothing while rootView is null. requestMapScreenshot crops a square around the camera target and
 * passes it to the EditSurveyFragment found by tag, hiding the selected marker's info window
 * during the snapshot and showing it again afterwards. onDestroyView cancels backgroundTask and
 * empties the map container before the view goes.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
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

import unnamed.FeatureKey;
import unnamed.SurveyUnit;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.BitmapLoader;
import unnamed.ActivityLauncher;
import unnamed.ResponseSink;
import unnamed.Route2;

/**
 * Implements ResponseSink, BitmapLoader.DialogListener and the listener interfaces of the dialog
 * fragments it imports; requestMapScreenshot is the one override that appears here.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink,
        BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeDialogListener,
        AddPointFragment.Host, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.RemoveListener, SelectObjectFragment.OnObjectSelectedListener,
        EditSurveyFragment.SurveyListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener,
        EditAreaFragment.AreaSaveListener, EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChoiceListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

	// For logging
	public static final String classPrefix = "SurveyMapFragment";
    /**
     * Latest single-fix values; resetPositionValues sets all four to NaN, so "no reading yet"
     * stays distinct from a real coordinate of 0.
     */
    public double currentLatitude;
    public double currentLongitude;
    public double currentAltitude;
    public double currentHeight;
    /**
     * Averaged counterparts of the current values, also reset to NaN by resetPositionValues.
     */
    public double averageLatitude;
    public double averageLongitude;
    public double averageAltitude;
    /**
     * Used by updateTextColors for readouts whenever gnssFixTypes[0] is not 1.
     */
    public int defaultTextColor;
    public double averageHeight;
    /**
     * Used by updateTextColors for readouts whenever gnssFixTypes[0] is 1.
     */
    public int activeTextColor;
    /**
     * Reset to 0 together with the position values.
     */
    public int fixCount;
    /**
     * Used only for the averaged readouts, and only while accuracyReached and finishedAveraging
     * are both true; it overrides the fix-type colour.
     */
    public int alertTextColor;
    /**
     * Reset to 0 together with fixCount.
     */
    public int horizontalMeasurements;
    public float dragOffsetY;
    /**
     * Every view-updating method here checks this for null first, so calling them before the view
     * exists or after it is gone has no effect.
     */
    public View rootView;
    public Survey surveyData;
    /**
     * requestMapScreenshot does nothing at all while this is null.
     */
    public BitmapLoader googleMap;
    /**
     * Cleared in onDetach.
     */
    public MapActionListener listener;
    public double horizontalAccuracy;
    /**
     * Set by requestMapRefresh just before reloadMap runs.
     */
    public boolean needsRedraw = false;
    /**
     * Set by requestLabelRefresh just before updateCameraBounds runs.
     */
    public boolean boundsDirty = false;
    public boolean tiltEnabled = false;
    public SurveyUnit selectedObject = null;
	/**
	 * Pushed both to the auto switch and to surveyManager each time updateCalibrationControls
	 * runs, so this field, not the manager, decides the value.
	 */
	public boolean autoAveraging = true;
	public boolean finishedAveraging = false;
	/**
	 * Read by updateCondensedLayout to pick the short or full readout layout.
	 */
	public boolean displayCondensed = false;
    public boolean crossViewMove = false;
	/**
	 * Together with finishedAveraging, switches the averaged readouts to alertTextColor.
	 */
	public boolean accuracyReached = false;
	// EPSG code of the displayed coordinate system, 4326 being WGS 84
	public int srid = 4326;
    /**
     * Only index 0 is read here; every entry starts at 1, so readouts start in activeTextColor.
     */
    public int[] gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
    /**
     * Cancelled with interruption in onDestroyView if still set.
     */
    public LoadTask backgroundTask = null;
    public ActivityLauncher entityFilter = null;
    /**
     * requestMapScreenshot reads its info-window state and may rebuild a marker from it.
     */
    public Route2 selectedMarker = null;

    /**
     * Sets each calibration lamp from its level via MapUtils.getLampDrawable, then syncs the
     * switches; needs both rootView and MyApplication.surveyManager to be non-null, otherwise
     * nothing changes.
     */
    public final void updateCalibrationControls() {
        if (rootView != null && MyApplication.surveyManager != null) {
            ((ImageView)rootView.findViewById(R.id.mapview_IV_calmap))
                    .setImageResource(MapUtils.getLampDrawable(MyApplication.surveyManager.getMapCalibrationLevel()));
            ((ImageView)rootView.findViewById(R.id.mapview_IV_calonmap))
                    .setImageResource(MapUtils.getLampDrawable(MyApplication.surveyManager.getOnMapCalibrationLevel()));
            ((ImageView)rootView.findViewById(R.id.mapview_IV_calknownpoint))
                    .setImageResource(MapUtils.getLampDrawable(MyApplication.surveyManager.getKnownPointCalibrationLevel()));

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_auto)).setChecked(autoAveraging);
            // Writes the fragment's flag into the manager rather than reading it back, keeping the
            // two in step.
            MyApplication.surveyManager.setAutoAveraging(autoAveraging);

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calmap))
                    .setChecked(MyApplication.surveyManager.isMapCalibrationEnabled());
            // A calibration switch is enabled only once its level reaches 2; at level 1 it still
            // shows its checked state but is greyed out.
            rootView.findViewById(R.id.mapview_SW_calmap)
                    .setEnabled(MyApplication.surveyManager.getMapCalibrationLevel() >= 2);

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calonmap))
                    .setChecked(MyApplication.surveyManager.getCalibrationMode() == 1);
            // The on-map and known-point switches both read getCalibrationMode: 1 checks the
            // on-map switch and 2 the known-point one, so at most one is checked and any other
            // mode leaves both off; the map switch reads isMapCalibrationEnabled instead.
            rootView.findViewById(R.id.mapview_SW_calonmap)
                    .setEnabled(MyApplication.surveyManager.getOnMapCalibrationLevel() >= 2);

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calknownpoint))
                    .setChecked(MyApplication.surveyManager.getCalibrationMode() == 2);
            rootView.findViewById(R.id.mapview_SW_calknownpoint)
                    .setEnabled(MyApplication.surveyManager.getKnownPointCalibrationLevel() >= 2);
        }
    }

	/**
	 * Raises the redraw flag before calling reloadMap, so reloadMap already sees needsRedraw set.
	 */
	public final void requestMapRefresh() {

	    needsRedraw = true;
	    reloadMap();

    }

    /**
     * Takes a map snapshot, crops it and passes it to the open EditSurveyFragment; the
     * selectedObject parameter shadows the field and is not read.
     */
    @Override
    public void requestMapScreenshot(SurveyUnit selectedObject) {

        if (googleMap != null) {

            // Final so the snapshot callback can read it; records whether the info window was open
            // before it was hidden.
            final boolean passedWasRouting;
            // Captured now, so the callback works on this marker even if selectedMarker changes
            // before the snapshot arrives.
            final Route2 passedRoute = selectedMarker;

            if (passedRoute != null) {
                passedWasRouting = passedRoute.isInfoWindowShown();
                if (passedWasRouting) {
                    // Keep the info window out of the snapshot
                    selectedMarker.hideInfoWindow();
                }
            } else {
                // With no selected marker there is nothing to hide or restore.
                passedWasRouting = false;
            }

            // The cropping and handover below run inside the callback, once the bitmap is
            // delivered.
            googleMap.takeSnapshot(new BitmapLoader.SnapshotCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    // The screen position of the camera target becomes the centre of the crop.
                    Point centralPoint = googleMap.getProjection().toScreenLocation(googleMap.getCameraPosition().target);
                    // Find the highest square size that can be cropped out of the snapshot
                    int imageSize = Math.min(512, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));

                    // Worked example: a 1080x1920 snapshot gives min(1078, 1918) = 1078, capped to
                    // 512; with the target at (540, 960) the crop starts at (284, 704) and is 512
                    // by 512.
                    snapshot = Bitmap.createBitmap(snapshot,
                            centralPoint.x - imageSize / 2, centralPoint.y - imageSize / 2,
                            imageSize, imageSize);
                    // Looks the dialog up by tag; if it is not showing, the cropped bitmap is
                    // simply dropped.
                    EditSurveyFragment editSurveyFragment = (EditSurveyFragment)M0()
                            .findFragmentByTag("EditSurveyFragment");
                    if (editSurveyFragment != null) {
                        editSurveyFragment.setSnapshot(snapshot, true);
                    }

                    // Restores only what was hidden before the snapshot.
                    if (passedWasRouting) {
                        // For a marker whose type is 3 or 4, a new marker is added that copies
                        // position, alpha, draggability, title, snippet and flatness from the
                        // captured marker, with anchor and info-window anchor centred, and is
                        // stored as the travel marker.
                        if (passedRoute != null &&
                                (getMarkerType(SurveyMapFragment.this, passedRoute) == 4 ||
                                getMarkerType(SurveyMapFragment.this, passedRoute) == 3)) {
                            setTravelMarker(SurveyMapFragment.this,
                                    googleMap.addMarker(new FeatureKey()
                                            .position(passedRoute.getPosition())
                                            .alpha(passedRoute.getAlpha())
                                            .draggable(passedRoute.isDraggable())
                                            .title(passedRoute.getTitle())
                                            .snippet(passedRoute.getSnippet())
                                            .flat(passedRoute.isFlat())
                                            .anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f)));
                            // The travel marker type is recomputed from the newly added marker,
                            // not copied from the old one.
                            setTravelMarkerType(SurveyMapFragment.this,
                                    getMarkerType(SurveyMapFragment.this, getTravelMarker(SurveyMapFragment.this)));
                        }
                        // Show the info window again
                        getTravelMarker(SurveyMapFragment.this).showInfoWindow();
                    }

                }
            });

        }
    }

	/**
	 * Cancels the background task before tearing down the map container; super.onDestroyView runs
	 * last.
	 */
	@Override
	public void onDestroyView() {
        // Copied to a local so the null check and cancel act on the same task.
        AsyncTask task = backgroundTask;
        if (task != null) task.cancel(true);
        // Empty the map container before the view is destroyed
        try {
            ((FrameLayout)u1()
                    .findViewById(R.id.FL_container))
                    .removeAllViews();
        } catch (Exception e) {
            // Any failure while emptying the container, such as a missing view or a failed cast,
            // is only logged, so super.onDestroyView is still reached.
            Log.e("MobileTopographerGIS", classPrefix + ".onDestroyView(): " + e.getMessage());
        }
        super.onDestroyView();
	}

    /**
     * Takes the declination row's MarginLayoutParams, sets its top margin to 0 when condensed or
     * to the ggp_TV_seperator dimension otherwise, and applies that same object to four rows.
     */
    public final void updateCondensedLayout() {
        if (rootView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView
                    .findViewById(R.id.mapview_TR_declination).getLayoutParams();
            // The condensed display drops the top margin and shows a single DOP value
            layoutParams.setMargins(0,
                    displayCondensed ? 0 : getResources().getDimensionPixelSize(R.dimen.ggp_TV_seperator),
                    0, 0);
            // Condensed mode hides the latitude and longitude labels, the HDOP and VDOP labels and
            // values, and renames the PDOP label to "DOP:"; full mode shows them again.
            rootView.findViewById(R.id.mapview_TV_curlatlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curlonlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curpdoplabel))
                    .setText(displayCondensed ? "DOP:" : "PDOP:");
            rootView.findViewById(R.id.mapview_TV_curhdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curvdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curhdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curvdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            // One params instance is shared by the current-accuracy, declination,
            // averaged-accuracy and measurement rows, so all four get the same top margin.
            rootView.findViewById(R.id.mapview_TR_curaccuracy).setLayoutParams(layoutParams);
            rootView.findViewById(R.id.mapview_TR_declination).setLayoutParams(layoutParams);
            // Same hiding and relabelling for the averaged readouts, leaving both blocks in the
            // same layout.
            rootView.findViewById(R.id.mapview_TV_acclatlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_acclonlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accpdoplabel))
                    .setText(!displayCondensed ? "PDOP:" : "DOP:");
            rootView.findViewById(R.id.mapview_TV_acchdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_accvdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_acchdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_accvdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TR_accaccuracy).setLayoutParams(layoutParams);
            rootView.findViewById(R.id.mapview_TR_measurements).setLayoutParams(layoutParams);
        }
    }

    /**
     * Raises boundsDirty before calling updateCameraBounds, so that call already sees the flag
     * set.
     */
    public final void requestLabelRefresh() {

        boundsDirty = true;
        updateCameraBounds();

    }

    /**
     * Hook method called when a fragment is no longer attached to its activity.
     */
    @Override
    public void onDetach() {

        // Calls the superclass first, then drops the listener reference so the fragment keeps none
        // after detaching.
        super.onDetach();
        listener = null;

    }

	/**
	 * Current readouts use activeTextColor when gnssFixTypes[0] is 1, else defaultTextColor;
	 * averaged readouts follow the same rule unless accuracyReached and finishedAveraging are both
	 * true. Example: fix type 2 with both flags true gives default for current values and alert
	 * for averaged ones.
	 */
	public final void updateTextColors() {
		if (rootView != null) {

            ((TextView)rootView.findViewById(R.id.mapview_TV_curlat)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curlon)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curalt)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curhei)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curaccurracy)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curpdop)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curhdop)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curvdop)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curdec)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acclat)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acclon)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accalt)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchei)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accaccurracy)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accpdop)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchdop)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accvdop)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accmeas)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
        }
	}

    /**
     * Clears the current and averaged values to NaN and the measurement and fix counters to 0.
     */
    public final void resetPositionValues() {
        currentHeight = Double.NaN;
        currentAltitude = Double.NaN;
        currentLongitude = Double.NaN;
        currentLatitude = Double.NaN;
        averageHeight = Double.NaN;
        averageAltitude = Double.NaN;
        averageLongitude = Double.NaN;
        averageLatitude = Double.NaN;
        horizontalMeasurements = 0;
        fixCount = 0;
    }

    /**
     * Checks both rootView and the button itself, so a layout without the button is skipped.
     */
    public final void updateCoordinateSystemButton() {
        if (rootView != null && rootView.findViewById(R.id.mapview_CGS_button) != null) {
            // 4326 shows the WGS 84 text with button state 0; any other srid shows the name from
            // MapUtils.getCoordinateSystemName with state 1.
            if (srid == 4326) {
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setText(R.string.cwgs84);
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setState(0, true);
            } else {
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setText(MapUtils.getCoordinateSystemName(G0(), srid));
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setState(1, true);
            }
        }
    }

}
