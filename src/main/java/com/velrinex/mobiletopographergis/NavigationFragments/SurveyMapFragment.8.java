/*
 * Drives a survey's map screen. Public fields hold display toggles, the edit mode, the current
 * selection and the move, add-on-map and lock flags. updateContentsView and updateButtonVisibility
 * turn those fields into checkbox, button, tint and floating-button state, so callers change a
 * field and then call one of them. reloadData sends a single engine request chosen by editMode,
 * tagged with LOG_TAG. W1 clears the map controller and detaches the listeners from each global
 * service. The many dialog listener interfaces receive dialog results; onShapeResult, for example,
 * turns a shape dialog's result code into a toast.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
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
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import unnamed.Entity;
import unnamed.LocationHelper;
import unnamed.MapUtils;
import unnamed.PlacedEntity;
import unnamed.Route2;
import unnamed.SheetController;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyUnit;
import unnamed.BitmapLoader;
import unnamed.ResponseSink;

/**
 * Map screen of a survey.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener,
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener,
        SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
        EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener
{
    /**
     * Used as the tag of every engine request in reloadData, as the requester key removed from
     * surveyManager, as the key passed to sensorTracker.stop, and as the prefix of the
     * parent-chooser dialog's reference tag.
     */
    public static final String LOG_TAG;

    // Layout

    public View rootView;

    // State

    public SheetController mapController;
    /**
     * reloadData sets this to true after sending a request; nothing in this code clears it.
     */
    public boolean needsReload = false;
    /**
     * Each display flag up to showLabels sets the checked state of one contents checkbox. The
     * "contents all" checkbox is checked only when all seven flags are true.
     */
    public boolean showPoints = true;
    public boolean showLines = true;
    public boolean showRefPoints = false;
    public boolean showHatch = true;
    public boolean showDistances = false;
    public boolean showContours = false;
    public boolean showLabels = false;
    /**
     * Values 0, 3 and 4 switch the bottom bar to object buttons (remove object, edit object), and
     * 0 also shows move, move-position and drive-me. Any other value, including the initial -1,
     * shows the general add, remove, edit, tools and satellite buttons instead.
     */
    public int selectedObjectType = -1;
    /**
     * reloadData passes pointId in edit mode 0, lineId in mode 1 and areaId in mode 2.
     */
    public long pointId = -1L;
    public long lineId = -1L;
    public long areaId = -1L;
    /**
     * When true, the add, remove, edit, import, add-on-map and tools buttons are disabled, the
     * satellite button is tinted, and the get-point floating button is animated into view.
     */
    public boolean satelliteOn = false;
    /**
     * Any value other than 0 hides every bottom-bar button except back, whose visibility depends
     * on editMode and isBusy instead.
     */
    public int lockState = 0;
    /**
     * Selects the request made by reloadData (0, 1 or 2) and which contents checkboxes are
     * enabled. Most bottom-bar buttons appear only in mode 0, but edit can also appear in mode 2.
     */
    public int editMode = 0;
    public SurveyUnit selectedEntity = null;
    public Entity parentEntity = null;
    public boolean settingsExpanded = false;
    public boolean showSatellites = true;
    public boolean showSettings = true;
    public boolean showCurrentPosition = true;
    public boolean showAccuratePosition = true;
    public boolean condensedView = false;
    /**
     * moveMode and addOnMapMode hide the general buttons and show the four arrow buttons and the
     * check button. Only moveMode shows the return button.
     */
    public boolean moveMode = false;
    public boolean addOnMapMode = false;
    /**
     * Enables the return button, and enables the check button together with addOnMapMode.
     */
    public boolean returnAllowed = false;
    /**
     * Only the size is read here: the revert button is shown only while this list is non-empty.
     */
    public ArrayList editHistory = new ArrayList<>();
    public IndirectPointFragment indirectPointDialog = null;
    /**
     * The import button is shown only while this is null.
     */
    public Route2 importTask = null;

    public Survey surveyStore;
    public double scaleFactor;
    public int unitsMode;

    // Listeners

    public final LocationHelper.Listener gpsStateListener = new LocationHelper.Listener()
    {
        // Forwards each change of the setting, with this fragment instance, to the static
        // applyFollowSetting helper.
        @Override
        public void onSettingChanged(boolean enabled)
        {
            SurveyMapFragment.applyFollowSetting(SurveyMapFragment.this, enabled);
        }
    };

    /**
     * Does nothing until rootView exists. Otherwise it re-applies every contents checkbox from the
     * fields, so it is safe to call again after any flag or editMode change.
     */
    public final void updateContentsView()
    {
        if (rootView != null)
        {
            // Points and lines can be toggled in modes 0 and 2 only. Hatching can be toggled only
            // in mode 0.
            rootView.findViewById(R.id.mapview_contents_points).setEnabled(editMode == 0 || editMode == 2);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_points)).setChecked(showPoints);
            rootView.findViewById(R.id.mapview_contents_lines).setEnabled(editMode == 0 || editMode == 2);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_lines)).setChecked(showLines);
            rootView.findViewById(R.id.mapview_contents_hatch).setEnabled(editMode == 0);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_hatch)).setChecked(showHatch);
            // Distances also need showLines, and labels also need showPoints. In edit mode 1, for
            // example, the points, lines, hatch, distances and labels boxes are all disabled,
            // while contours and reference points stay enabled.
            rootView.findViewById(R.id.mapview_contents_distances).setEnabled((editMode == 0 || editMode == 2) && showLines);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_distances)).setChecked(showDistances);
            rootView.findViewById(R.id.mapview_contents_labels).setEnabled(editMode == 0 && showPoints);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_labels)).setChecked(showLabels);
            rootView.findViewById(R.id.mapview_contents_contours).setEnabled(editMode == 0 || editMode == 1);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_contours)).setChecked(showContours);
            rootView.findViewById(R.id.mapview_contents_refpoints).setEnabled(editMode == 0 || editMode == 1);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_refpoints)).setChecked(showRefPoints);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_contentsall)).setChecked(showPoints && showHatch && showDistances && showLines && showLabels && showContours && showRefPoints);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_curposition)).setChecked(showCurrentPosition);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_accposition)).setChecked(showAccuratePosition);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_satellites)).setChecked(showSatellites);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_settings)).setChecked(showSettings);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_condensed)).setChecked(condensedView);
            // The settings table is shown when settingsExpanded is false and set to GONE when it
            // is true. At the same time the settings container's width switches to WRAP_CONTENT
            // (true) or MATCH_PARENT (false).
            rootView.findViewById(R.id.mapview_TBL_settings).setVisibility(settingsExpanded ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams l = rootView.findViewById(R.id.mapview_LL_settings).getLayoutParams();
            l.width = settingsExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            // The changed params are assigned back with setLayoutParams so that the view is laid
            // out again. Changing the params object alone does not request a new layout.
            rootView.findViewById(R.id.mapview_LL_settings).setLayoutParams(l);
        }
    }

    /**
     * If gisEngine is null, nothing happens: no loading indicator is shown and needsReload is left
     * unchanged.
     */
    public final void reloadData()
    {
        if (MyApplication.gisEngine != null)
        {
            // The indicator is turned on before the switch, so an editMode outside 0 to 2 still
            // shows it and sets needsReload even though no request is sent.
            updateLoadingIndicator(true, 1);
            switch (editMode)
            {
                case 0:
                    MyApplication.gisEngine.requestSurveyTree(LOG_TAG, pointId, true);
                    break;
                case 1:
                    MyApplication.gisEngine.requestSurveyFeatures(LOG_TAG, lineId, false, true, false, true, true);
                    break;
                case 2:
                    MyApplication.gisEngine.requestSurveyLegs(LOG_TAG, areaId, true, true, true);
                    break;
            }
            needsReload = true;
        }
    }

    /**
     * The superclass version runs first. Then mapController.clear() is called without a null
     * check, so mapController must be set before this runs.
     */
    @Override
    public void W1()
    {
        super.W1();

        mapController.clear();

        // Each global service is checked for null on its own, so a missing service does not stop
        // the listeners of the others from being removed.
        if (MyApplication.gisEngine != null)
            MyApplication.gisEngine.removeListener(callbackListener);

        if (MyApplication.surveyManager != null)
        {
            // Estimation is stopped before this fragment's requester key and tracking listener are
            // removed.
            MyApplication.surveyManager.stopEstimation();
            MyApplication.surveyManager.removeRequester(LOG_TAG);
            MyApplication.surveyManager.removeListener(trackingListener);
        }

        if (MyApplication.sensorTracker != null)
        {
            MyApplication.sensorTracker.stop(LOG_TAG);
            MyApplication.sensorTracker.removeListener(mapEventListener);
        }

        if (MyApplication.locationMonitor != null)
            MyApplication.locationMonitor.removeListener(settingsListener);
    }

    /**
     * Recomputes visibility, enabled state and tint of every bottom-bar button from the fields,
     * then shows or hides the get-point floating button. Example: with editMode 0,
     * selectedObjectType 0, lockState 0 and no move or add-on-map mode, the remove-object,
     * edit-object, move, move-position and drive-me buttons show. Add, remove, edit, tools,
     * satellite, add-on-map and revert are hidden, because all of them need a type other than 0.
     */
    public final void updateButtonVisibility()
    {
        if (rootView != null)
        {
            // Back is the only button that ignores lockState; it needs edit mode 0 and isBusy() to
            // return true.
            rootView.findViewById(R.id.map_bb_back).setVisibility((editMode == 0) && isBusy() ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_add).setVisibility((editMode == 0) && selectedObjectType != 0 && selectedObjectType != 4 && selectedObjectType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_remove).setVisibility((editMode == 0) && selectedObjectType != 0 && selectedObjectType != 4 && selectedObjectType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            // Unlike add and remove, edit stays visible in edit mode 2 when the selection is not
            // type 0, 3 or 4 and no move, add-on-map or lock state is active.
            rootView.findViewById(R.id.map_bb_edit).setVisibility((editMode != 0 && editMode != 2) || (selectedObjectType == 0 || selectedObjectType == 4 || selectedObjectType == 3) || moveMode || addOnMapMode || lockState != 0 ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.map_bb_import).setVisibility((editMode == 0) && importTask == null && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            // The four arrow buttons share one condition, so they always appear and disappear
            // together.
            rootView.findViewById(R.id.map_bb_move_left).setVisibility((editMode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_up).setVisibility((editMode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_return).setVisibility((editMode == 0) && moveMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_down).setVisibility((editMode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_right).setVisibility((editMode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_add_on_map).setVisibility((editMode == 0) && selectedObjectType != 0 && selectedObjectType != 4 && selectedObjectType != 3 && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_satellite).setVisibility((editMode == 0) && selectedObjectType != 0 && selectedObjectType != 4 && selectedObjectType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_remove_object).setVisibility((editMode == 0) && (selectedObjectType == 0 || selectedObjectType == 4 || selectedObjectType == 3) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_edit_object).setVisibility((editMode == 0) && (selectedObjectType == 0 || selectedObjectType == 4 || selectedObjectType == 3) && lockState == 0 ? View.VISIBLE : View.GONE);
            // Move stays visible while moveMode is on, even when the selection is not type 0, so
            // the mode can still be turned off from the same button.
            rootView.findViewById(R.id.map_bb_move).setVisibility((editMode == 0) && (selectedObjectType == 0 || moveMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_position).setVisibility((editMode == 0) && (selectedObjectType == 0) && lockState == 0 ? View.VISIBLE : View.GONE);
            // Drive-me has no editMode condition: it only needs a type-0 selection and lockState
            // 0.
            rootView.findViewById(R.id.map_bb_driveme).setVisibility((selectedObjectType == 0) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_tools).setVisibility((editMode == 0) && selectedObjectType != 0 && selectedObjectType != 4 && selectedObjectType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_revert).setVisibility((editMode == 0) && editHistory.size() != 0 && selectedObjectType != 0 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_check).setVisibility((editMode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            // The buttons disabled while satelliteOn is true keep their visibility;
            // setButtonEnabled only changes whether they are enabled.
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_add)), !satelliteOn);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_remove)), !satelliteOn);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_edit)), !satelliteOn);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_import)), !satelliteOn);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_add_on_map)), !satelliteOn);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_tools)), !satelliteOn);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_move_return)), returnAllowed);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_check)), returnAllowed || addOnMapMode);
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_satellite), satelliteOn);
            // These tints reflect whether the matching FabWithMenu is expanded. The menus are
            // looked up through u1() rather than rootView.
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_add), ((FabWithMenu) u1().findViewById(R.id.mapview_FWM_add)).getExpanded());
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_remove), ((FabWithMenu) u1().findViewById(R.id.mapview_FWM_remove)).getExpanded());
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_edit), ((FabWithMenu) u1().findViewById(R.id.mapview_FWM_edit)).getExpanded());
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_import), ((FabWithMenu) u1().findViewById(R.id.mapview_FWM_import)).getExpanded());
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_move), moveMode);
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_add_on_map), addOnMapMode);
            setButtonTint((ImageButton) rootView.findViewById(R.id.map_bb_tools), ((FabWithMenu) u1().findViewById(R.id.mapview_FWM_tools)).getExpanded());
            // Three cases apply to the get-point floating button. Hidden with satellite off: its
            // scale is forced to 0, so a later grow animation starts from nothing. Hidden with
            // satellite on: it grows. Visible with satellite off: it shrinks. A visible button
            // with satellite on, or an INVISIBLE one, is left as it is.
            if (rootView.findViewById(R.id.mapview_FAB_getpoint).getVisibility() == View.GONE && satelliteOn == false)
            {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.mapview_FAB_getpoint);
                fab.setScaleX(0);
                fab.setScaleY(0);
            }
            if (rootView.findViewById(R.id.mapview_FAB_getpoint).getVisibility() == View.GONE && satelliteOn == true)
            {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.mapview_FAB_getpoint);
                final CoordinatorLayout.f params = (CoordinatorLayout.f) fab.getLayoutParams();
                // Grows the button from scale 0 to 1 over 150 ms.
                fab.animate()
                        .scaleY(1)
                        .scaleX(1)
                        .setDuration(150)
                        .setListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                // Visibility is set at the start of the animation so that the
                                // growth is seen. Before that, p is called on the layout params
                                // with the bottom-sheet id.
                                params.p(R.id.mapview_bottomsheet);
                                fab.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }
                        })
                        .start();

            }
            if (rootView.findViewById(R.id.mapview_FAB_getpoint).getVisibility() == View.VISIBLE && satelliteOn == false)
            {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.mapview_FAB_getpoint);
                final CoordinatorLayout.f params = (CoordinatorLayout.f) fab.getLayoutParams();
                // Shrinks the button to scale 0 over 150 ms.
                fab.animate()
                        .scaleY(0)
                        .scaleX(0)
                        .setDuration(150)
                        .setListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                // At the end of the animation, p is called with -1 and the button
                                // is set to GONE. Doing this only at the end keeps the button
                                // visible while it shrinks.
                                params.p(-1);
                                fab.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }
                        })
                        .start();
            }

        }
    }

    /**
     * Opens the parent-chooser dialog for the given unit. Its reference tag is LOG_TAG with a
     * fixed suffix, which sets it apart from the plain LOG_TAG used for engine requests.
     */
    public final void chooseGnssPointParent(SurveyUnit _unit)
    {
        ChooseParentDialogFragment chooseParentFrag = ChooseParentDialogFragment.newInstance(_unit, 3, 2, false, LOG_TAG + ".requestGNSSPointParent");
        chooseParentFrag.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Result code 0 shows the "updated" toast, -2 the "cancelled" toast and -1 the error toast,
     * each with the shape icon. Any other code shows nothing, and edited, mapped and refTag are
     * not used here.
     */
    @Override
    public void onShapeResult(int result, Shape edited, PlacedEntity mapped, String refTag)
    {
        if (result == 0)
        {
            MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.shapeupdated), 1);
        }
        if (result == -2)
        {
            MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.shapeupdatecancelled), 1);
        }
        if (result == -1)
        {
            MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.errorupdatingshape), 1);
        }
    }
}
