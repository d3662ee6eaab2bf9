/*
 * A survey map screen that receives the results of many dialog fragments through listener
 * interfaces and answers them with toasts or further dialogs. It also drives the screen's own
 * widgets: the loading indicator, the toolbar title, the bottom sheet, the floating menus, the GPS
 * tracking switch and the accuracy panel. Most helpers share the public fields below and skip
 * their work while rootView or googleMap is still null, so they are only effective once the view
 * and map exist. The initial camera view is applied once, from a pre-draw listener, after the
 * bottom buttons have been laid out.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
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
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.Locale;

import unnamed.AbstractEntity;
import unnamed.AppSettings;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.FeatureKey;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.ResponseSink;
import unnamed.ReferenceObject;
import unnamed.Route2;
import unnamed.Survey;
import unnamed.SurveyUnit;

public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.MapEventListener,
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeDialogListener,
        AddPointFragment.Host, AddAreaFragment.AreaAddListener, RemoveObjectFragment.RemoveListener,
        SelectObjectFragment.OnObjectSelectedListener, EditSurveyFragment.SurveyListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaSaveListener,
        EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChoiceListener,
        ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener
{
    /**
     * Used both as the key under which GPS updates are requested and removed in setGpsTracking,
     * and as the prefix of the context strings passed to dialogs.
     */
    public static final String classPrefix = "SurveyMapFragment";

    /**
     * Values of the mode field; updateToolbarTitle uses them to choose the object whose name
     * becomes the title.
     */
    private final static int MODE_SURVEY = 0;
    private final static int MODE_PLAN = 1;
    private final static int MODE_ENTITY = 2;

    public View rootView;
    /**
     * Starts at 0, which is MODE_SURVEY.
     */
    public int mode = 0;
    public BitmapLoader googleMap;
    public BottomSheetBehavior bottomSheetBehavior;
    public boolean needsRedraw = false;
    public Survey surveyData;
    public boolean boundsDirty = false;
    /**
     * The bounds start at opposite infinities, so the first finite coordinate compared against
     * them with min or max replaces each one; resetBounds restores this empty state.
     */
    public double minLatitude = Double.POSITIVE_INFINITY;
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    public boolean displayPoints = true;
    public boolean displayLines = true;
    public boolean displayHatch = true;
    public boolean displayDistances = false;
    public boolean displayLabels = false;
    public boolean displayContours = false;
    public boolean displayRefpoints = false;
    public boolean currentPositionEnabled = false;
    public double lastLatitude;
    public double lastLongitude;
    public boolean tiltEnabled = false;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    public int currentMode;
    public Route2 activeFeature;
    public Route2 activeSample = null;
    public double pinchStartDistance;
    public boolean displayCondensed = false;
    public int fixCount;
    public int horizontalMeasurements;
    public double horizontalAccuracy;
    public double accuracy;
    public boolean crossViewMove = false;
    public boolean accuracyReached = false;
    public double centerLatitude;
    public AppSettings mapSettings;
    public boolean decimal = true;
    /**
     * 4326 is the EPSG code for WGS 84 latitude and longitude; updateAccuracyViews shows
     * geographic coordinates for it and projected ones for any other value.
     */
    public int srid = 4326;
    /**
     * Shared formatter whose values are read by updateAccuracyViews; it is final, so its contents
     * change but the instance never does.
     */
    public final FullPoint coordinateFormatter2 = new FullPoint();

    /**
     * Changes visibility only when it has to. GONE becomes VISIBLE when visible is true, and any
     * other state becomes GONE when it is false. An INVISIBLE view with visible true is left
     * INVISIBLE, because only GONE is treated as hidden.
     */
    public final void setViewVisibility(View v, boolean visible)
    {
        if (v.getVisibility() == View.GONE) {
            if (visible)
                v.setVisibility(View.VISIBLE);
        }
        else if (!visible)
            v.setVisibility(View.GONE);
    }

    public final void requestPerpendicularParent(SurveyUnit parent)
    {
        // The context string built from classPrefix marks this request among the other
        // ChooseParentDialogFragment requests this fragment makes.
        ChooseParentDialogFragment newFragment = ChooseParentDialogFragment.newInstance(parent, 3, 2, false, classPrefix + ".perpendicularRequest");
        newFragment.show(getParentFragmentManager(), "ChooseParentDialogFragment");
    }

    @Override
    public void onSurveyResult(int result, SurveyUnit parent, AbstractEntity extra, String context) {
        // A result of 0 means the sub-survey was added; any other value is reported as a
        // cancellation.
        if (result == 0)
            MapUtils.showToastText(requireContext(), R.drawable.survey_dark, getString(R.string.subsurveyadded), Toast.LENGTH_LONG );
        else
            MapUtils.showToastResource(requireContext(), R.drawable.survey_dark, R.string.surveyaddsubsurveycancelled, Toast.LENGTH_LONG);
    }

    @Override
    public void onObjectRemoved(int result, int type, Feature feature, AbstractEntity extra, String context) {
        // Type picks the icon and message for the removed kind, and result 0 means success. A type
        // outside 1 to 5 shows no toast at all.
        switch (type) {
            case 1:
            {
                //sub-survey
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.survey_dark, getString(R.string.subsurveyremoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.survey_dark, R.string.surveyremovesubsurveycancelled, Toast.LENGTH_LONG);
            }
            break;

            case 2:
            {
                //entity
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.entity_icon, getString(R.string.entityremoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.entity_icon, R.string.surveyremoveentitycancelled, Toast.LENGTH_LONG);
            }
            break;

            case 3:
            {
                //shape
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.shape_icon, getString(R.string.shaperemoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.shape_icon, R.string.surveyremoveshapecancelled, Toast.LENGTH_LONG);
            }
            break;

            case 4:
            {
                //point
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.point_icon, getString(R.string.pointremoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.point_icon, R.string.surveyremovepointcancelled, Toast.LENGTH_LONG);
            }
            break;

            case 5:
            {
                //area
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.contours, getString(R.string.arearemoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.contours, R.string.surveyremoveareacancelled, Toast.LENGTH_LONG);
            }
            break;
        }
    }

    @Override
    public void onScreenshotRequested(ReferenceObject reference) {
        // Without a map there is nothing to snapshot, so the request is dropped silently.
        if (googleMap == null)
            return;

        // The active sample is read once here. If it is active, it is deactivated before the
        // snapshot is taken, and wasActive records whether it must be restored afterwards.
        Route2 temp = activeSample;
        final boolean wasActive = (temp != null && activeSample.isActive());
        if (wasActive)
            activeSample.deactivate();
        // A final copy of the route the snapshot started with, because the callback runs later and
        // the activeSample field may have changed by then.
        final Route2 selectedRoute = temp;
        googleMap.takeSnapshot(new BitmapLoader.SnapshotCallback() {
            @Override
            public void onSnapshot(Bitmap snapshot) {
                // crop a square of at most 512 px around the camera centre
                Point center = googleMap.getProjection().toScreenLocation(googleMap.getCamera().center);
                // The side is capped at 512 and kept two pixels inside the smaller bitmap
                // dimension. For 1080x1920 it is min(512, 1078) = 512; for a 400x300 bitmap it is
                // min(512, 298) = 298, and the crop starts 149 pixels left of and above the
                // centre.
                int size = Math.min(512, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));
                snapshot = Bitmap.createBitmap(snapshot, center.x - (int)(size / 2.0), center.y - (int)(size / 2.0), size, size);
                // The photo only goes to an EditRouteFragment that is still attached under its
                // tag; otherwise the crop is discarded.
                EditRouteFragment fragment = (EditRouteFragment)getParentFragmentManager().findFragmentByTag("EditRouteFragment");
                if (fragment != null)
                    fragment.setPhoto(snapshot, true);
                // Only routes whose kind is 3 or 4 get a new marker built from the saved route's
                // position, alpha, draggability, label, notes and flatness. The mode then follows
                // the kind of the new active sample.
                if (wasActive && selectedRoute != null && (routeKindOf(SurveyMapFragment.this, selectedRoute) == 4 || routeKindOf(SurveyMapFragment.this, selectedRoute) == 3)) {
                    // recreate the marker that was deactivated for the snapshot
                    setActiveSample(SurveyMapFragment.this, googleMap.addMarker(new FeatureKey().position(selectedRoute.getPosition())
                    .alpha(selectedRoute.getAlpha()).draggable(selectedRoute.isDraggable())
                    .title(selectedRoute.getLabel()).snippet(selectedRoute.getNotes()).flat(selectedRoute.isFlat())
                    .anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f)));
                    setMode(SurveyMapFragment.this, routeKindOf(SurveyMapFragment.this, getActiveSample(SurveyMapFragment.this)));
                }
                // release is called on whatever getActiveSample returns at this point, which is
                // the newly created marker when the branch above ran.
                if (wasActive)
                    getActiveSample(SurveyMapFragment.this).release();
            }
        });
    }

    @Override
    public void onBack(SurveyUnit parent, String context) {
        // Going back from the area dialog reopens the parent chooser with the add-area context, so
        // the user can pick a parent again.
        ChooseParentDialogFragment newFragment = ChooseParentDialogFragment.newInstance(parent, 4, 0, false, classPrefix + ".addNewAreaRequest");
        newFragment.show(getParentFragmentManager(), "ChooseParentDialogFragment");
    }

    public final void updateLoadingIndicator(boolean show, int type)
    {
        // Nothing happens until the view is created.
        if (rootView != null)
        {
            if (show) {
                // Type 1 uses the load-only progress bar; every other type uses the load-or-save
                // bar.
                if (type == 1) {
                    rootView.findViewById(R.id.survey_map_PBloadonly).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.survey_map_PBloadorsave).setVisibility(View.GONE);
                }
                else {
                    rootView.findViewById(R.id.survey_map_PBloadonly).setVisibility(View.GONE);
                    rootView.findViewById(R.id.survey_map_PBloadorsave).setVisibility(View.VISIBLE);
                }
            }
            ((TextView)rootView.findViewById(R.id.survey_map_TVloadorsave)).setText(type == 1 ? R.string.loading : type == 2 ? R.string.saving : type == 3 ? R.string.importing : type == 4 ? R.string.exporting : type == 5 ? R.string.unzipping : R.string.checking);
            // The container's visibility alone decides whether the whole indicator appears.
            rootView.findViewById(R.id.survey_map_LLloadorsave).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public final void resetBounds()
    {
        // Returns the bounds to the empty state described at the field declarations.
        minLatitude = Double.POSITIVE_INFINITY;
        maxLatitude = Double.NEGATIVE_INFINITY;
        minLongitude = Double.POSITIVE_INFINITY;
        maxLongitude = Double.NEGATIVE_INFINITY;
    }

    public final void addPreDrawCallback()
    {
        if (rootView != null) {
            // The listener fires on the first pre-draw of the bottom buttons, when their layout is
            // known.
            rootView.findViewById(R.id.map_bb_buttons).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself through getBottomButtons, so the initial view
                    // and layout finishing run once. If getBottomButtons returns null, the
                    // listener stays registered and runs again on the next pre-draw.
                    if (getBottomButtons(SurveyMapFragment.this) != null)
                        getBottomButtons(SurveyMapFragment.this).findViewById(R.id.map_bb_buttons).getViewTreeObserver().removeOnPreDrawListener(this);
                    applyInitialView(SurveyMapFragment.this);
                    finishLayout(SurveyMapFragment.this);
                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            });
        }
    }

    public final void updateToolbarTitle()
    {
        if (surveyData != null && rootView != null) {
            // Each mode takes its title from a different source. If that source is missing or
            // empty, the title is left unchanged.
            switch (mode) {
                case MODE_SURVEY: {
                    if (surveyData.getSurveyInfo() != null)
                        ((Toolbar)rootView.findViewById(R.id.TB_map)).setTitle((surveyData.getSurveyInfo().getLabel()));
                }
                break;

                case MODE_PLAN: {
                    // Only the first plan is used, and only if it has an area.
                    if (surveyData.getPlans().size() > 0 && surveyData.getPlans().get(0).getArea() != null)
                        ((Toolbar)rootView.findViewById(R.id.TB_map)).setTitle((surveyData.getPlans().get(0).getArea().getName()));
                }
                break;

                case MODE_ENTITY: {
                    // Only the first entity entry is used, and only if it has an entity.
                    if (surveyData.getEntities().size() > 0 && surveyData.getEntities().get(0).getEntity() != null)
                        ((Toolbar)rootView.findViewById(R.id.TB_map)).setTitle((surveyData.getEntities().get(0).getEntity().getName()));
                }
                break;
            }
        }
    }

    public final void collapseFabMenu(int id, boolean update)
    {
        FabWithMenu f = (FabWithMenu) rootView.findViewById(id);
        // A missing or already collapsed menu is left alone, and updateFabState then runs only
        // when the caller asks for it.
        if (f != null && f.getExpanded()) {
            f.setExpanded(false);
            if (update)
                updateFabState();
        }
    }

    public final void setupBottomSheet()
    {
        if (rootView != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.mapview_bottomsheet));
            // The sheet always starts collapsed when it is set up.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.LL_bottomsheetcontents);
            // This relies on the layout already having a LayoutTransition, because
            // getLayoutTransition returns null otherwise.
            LayoutTransition layoutTransition = linearLayout.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
            // Disabling parent-hierarchy animation limits the animations to the contents layout,
            // so the sheet's ancestors are not animated as rows appear or change.
            layoutTransition.setAnimateParentHierarchy(false);
        }
    }

    public final void setGpsTracking(boolean enabled)
    {
        if (enabled) {
            // Tracking starts only when the survey manager exists and fine location permission is
            // granted. Otherwise this branch does nothing.
            if (MyApplication.surveyManager != null && MyApplication.surveyManager.checkFinePermission()) {
                if (googleMap != null) {
                    // The current camera centre is stored as the last known position before GPS
                    // updates are requested.
                    lastLatitude = googleMap.getCamera().center.latitude;
                    lastLongitude = googleMap.getCamera().center.longitude;
                }
                if (MyApplication.surveyManager != null)
                    MyApplication.surveyManager.requestGps(classPrefix);
            }
        }
        else {
            // Removal uses the same classPrefix key that requestGps was given when tracking was
            // enabled.
            if (MyApplication.surveyManager != null)
                MyApplication.surveyManager.removeRequester(classPrefix);
            setGnssEnabled(false);
            // The active feature is closed only while a map exists, but the reference is cleared
            // either way.
            if (activeFeature != null) {
                if (googleMap != null)
                    activeFeature.close();
                activeFeature = null;
            }
        }
        // The flag takes the requested value whichever branch ran, including when permission was
        // missing.
        currentPositionEnabled = enabled;
    }

    public final void updateAccuracyViews()
    {
        if (rootView != null) {
            Context context = requireContext();
            // For SRID 4326 the first two fields show latitude and longitude, in decimal or DMS
            // form depending on the decimal flag. For any other SRID they show projected
            // coordinates formatted with the projection code.
            if (srid == 4326) {
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclat)).setText(accuracyReached ? (decimal ? coordinateFormatter2.formatPhi() : coordinateFormatter2.phiDms()) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclon)).setText(accuracyReached ? (decimal ? coordinateFormatter2.formatLambda() : coordinateFormatter2.lambdaDms()) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_accalt)).setText(accuracyReached ? coordinateFormatter2.formatAlt(context, mapSettings.unitCode, true) + " " + getString(R.string.altgeoid) : "-");
            }
            else {
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclat)).setText(accuracyReached ? coordinateFormatter2.formatFullCoordinate(context, mapSettings.projectionCode, true) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclon)).setText(accuracyReached ? coordinateFormatter2.formatGy(context, mapSettings.projectionCode, true) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_accalt)).setText(accuracyReached ? coordinateFormatter2.formatGz(context, mapSettings.projectionCode, true) + " " + getString(R.string.altgeoid) : "-");
            }
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchei)).setText(accuracyReached ? coordinateFormatter2.formatHeight(context, mapSettings.unitCode, true) + " " + getString(R.string.altmsl) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_accaccurracy)).setText(accuracyReached ? MapUtils.formatDistance(requireContext(), mapSettings.unitCode, horizontalAccuracy, 2, true) : "-");
            // Every field shows dashes until accuracyReached is true. Locale.US keeps a dot as the
            // decimal separator, and %.1f rounds half up, so values 2.0, 1.25 and 3.04 show as
            // "2.0/1.3/3.0" in condensed form.
            if (displayCondensed)
                ((TextView)rootView.findViewById(R.id.mapview_TV_accpdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", pinchStartDistance) + "/" + String.format(Locale.US, "%.1f", centerLatitude) + "/" + String.format(Locale.US, "%.1f", accuracy) : "-/-/-");
            else
                ((TextView)rootView.findViewById(R.id.mapview_TV_accpdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", pinchStartDistance) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", centerLatitude) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_accvdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", accuracy) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_accmeas)).setText(accuracyReached ? "H=" + horizontalMeasurements + "/V=" + fixCount : "-/-");
        }
    }

    public final void setupSwitchListeners()
    {
        if (rootView != null) {
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_auto)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The auto switch is handled in this fragment; the three calibration switches
                // below forward their state to MainActivity.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setAutoLocate(SurveyMapFragment.this, isChecked);
                }
            });
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity)getActivity()).setMapsCalibrationSwitch(isChecked);
                }
            });
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calonmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity)getActivity()).setOnMapCalibrationSwitch(isChecked);
                }
            });
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calknownpoint)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity)getActivity()).setKnownPointSwitch(isChecked);
                }
            });
        }
        // Runs even when rootView is null, so the calibration controls are refreshed on every
        // call.
        updateCalibrationControls();
    }

    public final void setLayerFlags(boolean enabled)
    {
        // All seven layer flags are set together, and only while the map exists; without a map the
        // call changes nothing.
        if (googleMap != null) {
            displayPoints = enabled;
            displayLines = enabled;
            displayHatch = enabled;
            displayDistances = enabled;
            displayLabels = enabled;
            displayContours = enabled;
            displayRefpoints = enabled;
            updateMenuState();
            refreshOverlays();
            // needsRedraw is set before redrawMap runs, so the redraw sees the pending change.
            needsRedraw = true;
            redrawMap();
        }
    }
}
