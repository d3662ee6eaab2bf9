/*
 * Keeps the survey map screen's toolbar menu, contents-panel checkboxes, bottom sheet and
 * measuring panels in step with the fragment's public state fields. updateMenuState reads those
 * fields, the display mode and MyApplication.surveyManager to enable or check each menu item.
 * bindContentsListeners wires each contents control to a helper that changes one visibility
 * setting, after which the map is redrawn. updateMeasuringPanels shows or hides the measurement
 * panels from the measuring flag and the per-panel display flags, then refreshes the related
 * views. Each method reads rootView, so it does nothing useful until the view exists.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.MapUtils;
import unnamed.ResourceColors;
import unnamed.ResponseSink;
import unnamed.Survey;

/**
 * Implements the listener interface of each add, edit, choose and import dialog fragment it names,
 * so those dialogs can report back to this one map fragment.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener,
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
        EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener
{
    /**
     * Root of the inflated layout; every findViewById call in this class goes through it, and the
     * methods check it for null first.
     */
    public View rootView;
    public Survey surveyData;
    public BottomSheetBehavior bottomSheetBehavior;

    /**
     * Display mode, compared against 0, 1 and 2 in updateMenuState: 0 enables every display item,
     * 2 enables points, lines and distances, and 1 enables contours and reference points.
     */
    public int mode = 0;

    /**
     * Starts at positive infinity, which is greater than any finite longitude.
     */
    public double minLongitude = Double.POSITIVE_INFINITY;
    public boolean firstShow = true;
    public boolean displayPoints = true;
    public boolean displayLines = true;
    public boolean displayHatch = true;
    public boolean displayDistances = false;
    public boolean displayLabels = false;
    public boolean displayContours = false;
    public boolean displayRefpoints = false;
    public boolean usingMapCalibration = false;
    /**
     * Holds -1 when position calibration is off; any other value shows the position-calibration
     * menu item as checked.
     */
    public int usingPositionCalibration = -1;
    public boolean currentPositionEnabled = false;
    public boolean followEnabled = false;
    public boolean rotateEnabled = false;
    public boolean tiltEnabled = false;
    public boolean measuring = false;
    public Entity currentSurvey = null;
    public boolean followingBeforeMeasuring = false;


    /**
     * These display flags only take effect while measuring is true, because updateMeasuringPanels
     * ANDs each one with it.
     */
    public boolean displaySatellites = true;
    public boolean displaySettings = true;
    public boolean displayCurPosition = true;
    public boolean displayAccPosition = true;
    public boolean optionFlag = false;

    /**
     * Pushes the fragment's current state onto the toolbar menu and can be called again whenever
     * that state changes.
     */
    public final void updateMenuState()
    {
        // Returns before any menu access, because both the toolbar lookup and the survey manager
        // queries below would fail without these.
        if(rootView == null || MyApplication.surveyManager == null)
            return; //View or survey manager is not yet available

        Menu menu = ((Toolbar)rootView.findViewById(R.id.TB_map)).getMenu();

        //Calibration
        menu.findItem(R.id.map_action_cal_map).setEnabled(MyApplication.surveyManager.countMapCalibrationPoints() >= 2);
        menu.findItem(R.id.map_action_cal_map).setChecked(usingMapCalibration);
        // Either of two kinds of calibration point is enough. For example, zero position points
        // and two GNSS points still enable the item.
        menu.findItem(R.id.map_action_cal_pos).setEnabled(MyApplication.surveyManager.countPositionCalibrationPoints() >= 2 || MyApplication.surveyManager.countGnssCalibrationPoints() >= 2);
        menu.findItem(R.id.map_action_cal_pos).setChecked(usingPositionCalibration != -1);

        //Positioning
        if(!MyApplication.surveyManager.isLocationAvailable())
        {
            // Without location, the four positioning items are both disabled and unchecked, so the
            // menu never shows an active mode it cannot provide.
            menu.findItem(R.id.map_action_current).setEnabled(false);
            menu.findItem(R.id.map_action_follow).setEnabled(false);
            menu.findItem(R.id.map_action_rotate).setEnabled(false);
            menu.findItem(R.id.map_action_tilt).setEnabled(false);
            menu.findItem(R.id.map_action_current).setChecked(false);
            menu.findItem(R.id.map_action_follow).setChecked(false);
            menu.findItem(R.id.map_action_rotate).setChecked(false);
            menu.findItem(R.id.map_action_tilt).setChecked(false);

        }
        else
        {
            menu.findItem(R.id.map_action_current).setEnabled(true);
            menu.findItem(R.id.map_action_follow).setEnabled(true);
            menu.findItem(R.id.map_action_rotate).setEnabled(true);
            menu.findItem(R.id.map_action_tilt).setEnabled(true);
            // With location available, the checkmarks mirror the stored flags, so a mode switched
            // on earlier appears again once location returns.
            menu.findItem(R.id.map_action_current).setChecked(currentPositionEnabled);
            menu.findItem(R.id.map_action_follow).setChecked(followEnabled);
            menu.findItem(R.id.map_action_rotate).setChecked(rotateEnabled);
            menu.findItem(R.id.map_action_tilt).setChecked(tiltEnabled);
        }

        //Display Mode
        menu.findItem(R.id.map_action_points).setChecked(displayPoints);
        menu.findItem(R.id.map_action_points).setEnabled(mode == 0 || mode == 2);
        menu.findItem(R.id.map_action_lines).setChecked(displayLines);
        menu.findItem(R.id.map_action_lines).setEnabled(mode == 0 || mode == 2);
        menu.findItem(R.id.map_action_hatch).setChecked(displayHatch);
        menu.findItem(R.id.map_action_hatch).setEnabled(mode == 0);
        menu.findItem(R.id.map_action_distances).setChecked(displayDistances);
        // Distances also need lines shown. In mode 0 with displayLines false, the item is disabled
        // but keeps its checked state.
        menu.findItem(R.id.map_action_distances).setEnabled((mode == 0 || mode == 2) && displayLines);
        menu.findItem(R.id.map_action_labels).setChecked(displayLabels);
        // Labels are allowed only in mode 0 and only while points are displayed.
        menu.findItem(R.id.map_action_labels).setEnabled(mode == 0 && displayPoints);
        menu.findItem(R.id.map_action_contours).setChecked(displayContours);
        menu.findItem(R.id.map_action_contours).setEnabled(mode == 0 || mode == 1);
        menu.findItem(R.id.map_action_refpoints).setChecked(displayRefpoints);
        menu.findItem(R.id.map_action_refpoints).setEnabled(mode == 0 || mode == 1);

        // Runs after the branch above and overrides its enabled state for the current-position
        // item. With location available but position unavailable, this item is disabled while
        // follow, rotate and tilt stay enabled.
        menu.findItem(R.id.map_action_current).setEnabled(!MyApplication.surveyManager.isPositionUnavailable());

        updateGnssMenuIcon();
    }

    /**
     * Calling it again replaces the earlier click listeners, since setOnClickListener keeps only
     * one listener per view. bottomSheetBehavior must already be set, because it is used at the
     * end without a null check.
     */
    public final void bindContentsListeners() {
        if (rootView == null) return;
        rootView.findViewById(R.id.mapview_contents_contentsall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the checkbox's new checked state to the helper, then applies visibility
                // and redraws. All eight layer checkboxes below use this same three-step order.
                setAllContentsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_points).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPointsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_lines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLinesVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_hatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHatchVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_distances).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDistancesVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_labels).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLabelsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_contours).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContoursVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_refpoints).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRefPointsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_curposition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These toggles read the current value from the getter and store its opposite,
                // without using the view's own state. After the redraw they refresh the contents
                // view so its controls match.
                setCurrentPositionVisible(SurveyMapFragment.this, !isCurrentPositionVisible(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_accposition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAccuratePositionVisible(SurveyMapFragment.this, !isAccuratePositionVisible(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_condensed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCondensedView(SurveyMapFragment.this, !isCondensedView(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_satellites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSatellitesVisible(SurveyMapFragment.this, !isSatellitesVisible(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other toggles, this one writes the displaySettings field directly,
                // which updateMeasuringPanels later reads.
                SurveyMapFragment.this.displaySettings = !isSettingsVisible(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });


        rootView.findViewById(R.id.map_bb_bottomsheet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Any state other than collapsed, including expanded or a mid-drag state, leads to
                // collapsed, so only a collapsed sheet expands. For example, a tap while the sheet
                // is settling collapses it.
                getBottomSheet(SurveyMapFragment.this).setState(getBottomSheet(SurveyMapFragment.this).getState() == BottomSheetBehavior.STATE_COLLAPSED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                // The toast shows the button's content description, so that text must be set in
                // the layout or toString throws.
                MapUtils.showToast(arg0.getContext(), R.drawable.openclose, true, arg0.getContentDescription().toString(), Toast.LENGTH_SHORT);
            }
        });

        // Returns true so the long press is consumed and does not also count as a click that would
        // toggle the sheet.
        rootView.findViewById(R.id.map_bb_bottomsheet).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                MapUtils.showToast(arg0.getContext(), R.drawable.openclose, true, arg0.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        // The callback below reads the state again through getBottomSheet instead of using
        // newState. It sets the close icon when the sheet is expanded and the open icon otherwise,
        // and it reapplies the primary dark tint each time.
        bottomSheetBehavior.C0(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                ((ImageButton)getMapView(SurveyMapFragment.this).findViewById(R.id.map_bb_bottomsheet)).setImageResource(getBottomSheet(SurveyMapFragment.this).getState() == BottomSheetBehavior.STATE_EXPANDED ? R.drawable.bottomsheet_close : R.drawable.bottomsheet_open);
                ((ImageButton)getMapView(SurveyMapFragment.this).findViewById(R.id.map_bb_bottomsheet)).setColorFilter(ResourceColors.getColor(SurveyMapFragment.this.N0(), R.color.colorPrimaryDark));
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

    }

    /**
     * Call it after measuring or any panel display flag changes, so the panel visibility matches
     * the new values.
     */
    public final void updateMeasuringPanels()
    {
        if(rootView != null)
        {
            // When measuring is false, every panel here is hidden whatever its own flag says. For
            // example, displaySatellites true with measuring false still hides the GNSS panel.
            rootView.findViewById(R.id.mapview_LL_measuringbottomsheetoptions).setVisibility(measuring ? View.VISIBLE : View.GONE);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_gnss), measuring && displaySatellites);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_settings), measuring && displaySettings);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_curlocation), measuring && displayCurPosition);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_acclocation), measuring && displayAccPosition);
        }

        // These three updates run outside the rootView check, so they are called even before the
        // view exists.
        updateLabelLayout();
        updateStatusDisplay();
        updateAccuracyViews();
    }

}
