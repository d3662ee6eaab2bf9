/*
 * Answers the map's edit-object selection by finding the chosen object's style, line, marker, fill
 * or position indices in the loaded survey tree and then opening the edit dialog that fits the
 * object's kind. Lookups first check whether the selection's survey unit is the main survey, and
 * otherwise search the collected subsurveys. The class also opens the parent-choice and
 * indirect-type dialogs, loads theme colours, switches the map background, stops the map
 * controller and sensor helper, and pushes the bottom buttons down out of place. Every dialog tag
 * is built from classPrefix, and results are matched back by that tag. surveyData, mapController,
 * rootView, the colour fields and bottomBarHidden are the state shared between these methods.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import java.util.ArrayList;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.ArItem;
import unnamed.MapUtils;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.ResponseSink;
import unnamed.SheetController;
import unnamed.ShapePoint;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;

/**
 * Map screen fragment. Opens the edit dialogs for selected map objects, loads the
 * display colours and hides the bottom map buttons.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaSaveListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChoiceListener, ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    /**
     * Every dialog tag built here starts with this value, and onSelectionResult only accepts
     * classPrefix + ".EditObject", so renaming it changes which results are handled.
     */
    public static final String classPrefix = "SurveyMapFragment";
    public final ArrayList markerOverlays = new ArrayList<>();
    public int srid = 4326;
    /**
     * setDisplayMode overwrites this and then calls syncMapTypes.
     */
    public int mapBackground = 4;
    public SheetController mapController;
    public Survey surveyData;

    public long routeId = -1;
    public View rootView;

    public int currentMode;

    public int greenA700Color, activeTextColor, defaultTextColor, alertTextColor, alternateColor;

    /**
     * hideMapButtons sets this to true even when rootView is null and no button moved.
     */
    public boolean bottomBarHidden = false;
    public boolean statusFlag = false;

    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;

    /**
     * Turns a select-object answer into the matching edit dialog, using the indices looked up for
     * the chosen object. When no lookup matches, every index passed on stays -1 and the dialog
     * still opens.
     */
    @Override
    public void onSelectionResult(int result, int value, Feature layer, SurveyUnit surveyUnit, Entity entity, Shape shape, String tag) {
        // Answers carrying any other tag are ignored and do nothing.
        if (tag.equals(classPrefix + ".EditObject")) {
            // Any nonzero result is taken as a cancel and shows a toast instead. A zero result
            // with a value outside 1 to 5 opens nothing.
            if (result == 0) {
                // 1 survey, 2 entity, 3 shape, 4 point, 5 area
                switch (value) {
                    case 1:
                        // For a survey the selected layer is itself the unit to edit, so it is
                        // cast to SurveyUnit.
                        EditSurveyFragment.newInstance((SurveyUnit) layer, true, classPrefix + ".EditSurvey").O3(M0(), "EditSurveyFragment");
                        break;
                    case 2: {
                        // These stay -1 when no SurveyEntity matches, and the dialog gets those -1
                        // values.
                        int style = -1, line = -1, marker = -1, fill = -1;

                        // Look up the entity's indices in the main survey or in the subsurvey it belongs to
                        if (surveyData.getSurveyInfo().getId() == surveyUnit.getId()) {
                            // The first entry whose entity id equals the layer id supplies all
                            // four indices, and break ends the scan.
                            for (SurveyEntity se : surveyData.getEntities()) {
                                if (se.getEntity().getId() == layer.getId()) {
                                    style = se.getStyleIndex();
                                    line = se.getLineIndex();
                                    marker = se.getMarkerIndex();
                                    fill = se.getFillIndex();

                                    break;
                                }
                            }
                        } else {
                            // For example, if the main survey id is 3 and surveyUnit id is 7, only
                            // the subsurvey with id 7 is searched. The outer break stops at that
                            // subsurvey even when it holds no matching entity.
                            for (Survey subsurvey : surveyData.collectAllSubsurveys()) {
                                if (subsurvey.getSurveyInfo().getId() == surveyUnit.getId()) {
                                    for (SurveyEntity se : subsurvey.getEntities()) {
                                        if (se.getEntity().getId() == layer.getId()) {
                                            style = se.getStyleIndex();
                                            line = se.getLineIndex();
                                            marker = se.getMarkerIndex();
                                            fill = se.getFillIndex();

                                            break;
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        EditEntityFragment.newInstance(surveyData, surveyUnit, (Entity) layer, style, line, marker, fill, classPrefix + ".EditEntity").O3(M0(), "EditEntityFragment");
                        break;
                    }
                    case 3: {
                        // Here the search is keyed on the passed entity, not on surveyUnit. The
                        // entity is found across all surveys, then its point groups are searched
                        // for the one whose layer is the selected shape. lIndex comes from that
                        // group's position and pgIndex from its container, and both stay -1 if
                        // either lookup fails.
                        int lIndex = -1, pgIndex = -1;

                        for (SurveyEntity se : surveyData.collectAllEntities()) {
                            if (se.getEntity().getId() == entity.getId()) {
                                for (PointGroupItem pg : se.getPointGroups()) {
                                    if (pg.getLayer().getId() == layer.getId()) {
                                        lIndex = pg.getPosition();
                                        pgIndex = pg.getContainer();
                                        break;
                                    }
                                }

                                break;
                            }
                        }

                        EditShapeFragment.newInstance(surveyData, surveyUnit, entity, (Shape) layer, lIndex, pgIndex, classPrefix + ".EditShape").O3(M0(), "EditShapeFragment");
                        break;
                    }
                    case 4: {
                        int lIndex = -1;

                        // The group whose layer matches the shape argument is found first. Inside
                        // it, the point whose feature id equals the selected layer id supplies
                        // lIndex, and only the first match in each loop counts.
                        for (PointGroupItem pg : surveyData.collectAllShapes()) {
                            if (pg.getLayer().getId() == shape.getId()) {
                                for (ShapePoint sp : pg.getPoints()) {
                                    if (sp.getFeature().getId() == layer.getId()) {
                                        lIndex = sp.getIndex();
                                        break;
                                    }
                                }

                                break;
                            }
                        }

                        // The dialog title is the edit_point string resource.
                        EditPointFragment.newInstance(surveyData, surveyUnit, entity, shape, (Point2) layer, lIndex, true, q1(R.string.edit_point), classPrefix + ".EditPoint").O3(M0(), "EditPointFragment");
                        break;
                    }
                    case 5: {
                        // This uses the same main-or-subsurvey search as the entity case, but over
                        // SurveyPlan records. Their first, second and third indices become
                        // arIndex, inIndex and exIndex, in that order.
                        int arIndex = -1, inIndex = -1, exIndex = -1;

                        if (surveyData.getSurveyInfo().getId() == surveyUnit.getId()) {
                            for (SurveyPlan sp : surveyData.getAreas()) {
                                if (sp.getArea().getId() == layer.getId()) {
                                    arIndex = sp.getFirstIndex();
                                    inIndex = sp.getSecondIndex();
                                    exIndex = sp.getThirdIndex();

                                    break;
                                }
                            }
                        } else {
                            for (Survey subsurvey : surveyData.collectAllSubsurveys()) {
                                if (subsurvey.getSurveyInfo().getId() == surveyUnit.getId()) {
                                    for (SurveyPlan sp : subsurvey.getAreas()) {
                                        if (sp.getArea().getId() == layer.getId()) {
                                            arIndex = sp.getFirstIndex();
                                            inIndex = sp.getSecondIndex();
                                            exIndex = sp.getThirdIndex();

                                            break;
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        EditAreaFragment.newInstance(surveyData, surveyUnit, (ArItem) layer, arIndex, inIndex, exIndex, true, classPrefix + ".EditArea").O3(M0(), "EditAreaFragment");
                        break;
                    }
                }
            } else {
                // The cancel toast uses the edit drawable and the editingcancelled message.
                MapUtils.showToastText(N0(), R.drawable.edit, q1(R.string.editingcancelled), 1);
            }
        }
    }

    /**
     * The ".addDivideLineRequest" tag lets the choice coming back be told apart from other
     * requests. The numeric and boolean arguments are passed as given.
     */
    public final void showDivideLineParentDialog(SurveyUnit surveyUnit) {
        ChooseParentDialogFragment.newInstance(surveyUnit, 3, 1, false, classPrefix + ".addDivideLineRequest").O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Fills the five colour fields from resources, with two greens, two reds and the platform's
     * light primary text colour. The annotation covers the one-argument getColor used on older
     * releases.
     */
    @SuppressWarnings("deprecation")
    public final void loadColors() {
        // From API 23 the theme-aware getColor overload is used, and below that the deprecated
        // one-argument form. Both branches assign the same five fields from the same resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            greenA700Color = getResources().getColor(R.color.green_A700, N0().getTheme());
            alternateColor = getResources().getColor(R.color.red_A700, N0().getTheme());

            defaultTextColor = getResources().getColor(R.color.green_900, N0().getTheme());
            activeTextColor = getResources().getColor(R.color.red_900, N0().getTheme());
            alertTextColor = getResources().getColor(android.R.color.primary_text_light, N0().getTheme());
        } else {
            greenA700Color = getResources().getColor(R.color.green_A700);
            alternateColor = getResources().getColor(R.color.red_A700);

            defaultTextColor = getResources().getColor(R.color.green_900);
            activeTextColor = getResources().getColor(R.color.red_900);
            alertTextColor = getResources().getColor(android.R.color.primary_text_light);
        }
    }

    /**
     * The field is updated before syncMapTypes runs, so anything syncMapTypes reads from
     * mapBackground sees the new value.
     */
    public final void setDisplayMode(int which) {
        mapBackground = which;

        syncMapTypes();
    }

    /**
     * Runs the superclass step first, then stops map work. With no map controller nothing is
     * stopped, including the sensor helper.
     */
    @Override
    public void h2() {
        super.h2();

        // Nothing is stopped when no map controller exists.
        if (mapController != null) {
            mapController.stop();

            // The application's sensor helper may be absent, so it is checked before use.
            // classPrefix is passed to stop as this fragment's key.
            if (MyApplication.getSensorHelper() != null)
                MyApplication.getSensorHelper().stop(classPrefix);
        }
    }

    /**
     * The ".addIndirectPointRequest" tag is how the type choice coming back is matched to this
     * request.
     */
    public final void showIndirectTypeDialog(SurveyUnit surveyUnit) {
        IndirectTypeFragment.newInstance(0, 0, false, classPrefix + ".addIndirectPointRequest").O3(M0(), "IndirectTypeFragment");
    }

    /**
     * Moves each visible bottom-bar button down by the height of the map_bb_buttons view and marks
     * the bar as hidden.
     */
    public final void hideMapButtons() {
        View v = rootView;

        if (v != null) {
            // The container's current height is the shift. For example, a height of 120 px sets
            // translationY to 120 on each visible button, moving it 120 px below its laid-out
            // spot. A height of 0, as before layout, moves nothing.
            int height = v.findViewById(R.id.map_bb_buttons).getHeight();

            Animation a = new TranslateAnimation(0, 0, 0, height);
            a.setFillAfter(true);
            a.setDuration(0);

            // Only buttons that are VISIBLE at this moment are moved. Hidden ones keep their
            // current translation, so if they are shown later they appear at that older offset.
            if (rootView.findViewById(R.id.map_bb_extends).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_extends).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_add).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_add).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_remove).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_remove).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_edit).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_edit).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_import).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_import).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_add_on_map).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_add_on_map).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_satellite).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_satellite).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_extends).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_extends).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_remove_object).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_remove_object).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_edit_object).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_edit_object).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_left).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_left).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_up).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_up).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_return).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_return).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_down).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_down).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_right).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_right).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_position).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_position).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_driveme).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_driveme).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_tools).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_tools).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_check).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_check).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_revert).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_revert).setTranslationY(height);
        }

        // Set outside the null check, so the flag reads true even when rootView was null.
        bottomBarHidden = true;
    }
}
