package com.velrinex.mobiletopographergis.NavigationFragments;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.velrinex.mobiletopographergis.CustomViews.ConstrainedHeightRecyclerView;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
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
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;

import unnamed.DialogAction;
import unnamed.SurveyItem;
import unnamed.SurveyUnit;
import unnamed.AppSettings;
import unnamed.Feature;
import unnamed.AreaContourLink;
import unnamed.AreaFaceLink;
import unnamed.RouteDetails;
import unnamed.AreaMeasPointLink;
import unnamed.MapUtils;
import unnamed.AreaReferenceLink;
import unnamed.ArItem;
import unnamed.Survey;
import unnamed.PositionedRecord;
import unnamed.BitmapUtils;
import unnamed.Contour;
import unnamed.PlacedEntity;
import unnamed.Entity;
import unnamed.Face;
import unnamed.Leg;
import unnamed.Bounds;
import unnamed.LocationPoint;
import unnamed.ActivityLauncher;
import unnamed.Reading;
import unnamed.Point2;
import unnamed.ReferencePoint;
import unnamed.DataManager;
import unnamed.RouteLegLink;
import unnamed.DataManagerCallbacks;
import unnamed.SurveyPlan;
import unnamed.Route;
import unnamed.TwoLineAdapter;
import unnamed.ShapePointLink;
import unnamed.SurveyEntity;
import unnamed.Shape;
import unnamed.AreaStyle;
import unnamed.Attribute;

/**
 * Detail screen for one survey, with lists of its subsurveys, entities, shapes, points and areas.
 * It implements the listener interface of every dialog it opens, so each dialog's result comes
 * back to this fragment.
 */
public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener,
        EditAreaFragment.AreaEditListener, GetGnssPointFragment.GnssPointListener, GetImportParametersFragment.ImportParametersListener,
        WindowView.WindowViewListener {
    /**
     * Every request this fragment sends carries a message built as TAG plus "." plus an action
     * name. Data callbacks use that message to pick out results meant for this screen.
     */
    public static final String TAG = "SurveyDetailsFragment";
    public TwoLineAdapter subsurveysAdapter;
    public ConstrainedHeightRecyclerView subsurveysRecycler;
    public TwoLineAdapter entitiesAdapter;
    public ConstrainedHeightRecyclerView entitiesRecycler;
    public TwoLineAdapter shapesAdapter;
    public ConstrainedHeightRecyclerView shapesRecycler;
    public TwoLineAdapter pointsAdapter;
    public ConstrainedHeightRecyclerView pointsRecycler;
    /**
     * The view state flags start cleared. The measuring flag also drives the tint of the satellite
     * button in refreshFabState.
     */
    public boolean editMode = false;
    public boolean measuring = false;
    /**
     * Both selection fields start at -1 until a selection is recorded.
     */
    public long selectedId = -1L;
    public Survey survey;
    public SurveyUnit currentSurvey = null;
    public Entity currentEntity = null;
    public Shape measuringParentShape = null;
    public int selectedPosition = -1;
    /**
     * These lists are final, so the reference is never reassigned. Anything holding one of them
     * keeps seeing its current contents.
     */
    public final ArrayList subsurveyList = new ArrayList();
    public final ArrayList entityList = new ArrayList();
    public final ArrayList shapeList = new ArrayList();
    public final ArrayList pointList = new ArrayList();
    public final ArrayList areaList = new ArrayList();
    public String searchQuery = null;
    public boolean backgroundBlured = false;
    public boolean bottomBarHidden = false;
    public AppSettings importSurvey;
    public SurveyEntity importEntity;
    public SurveyUnit surveyUnit;
    public int importType = 0;
    public boolean cancelling = false;
    public ActivityLauncher filePicker = null;
    public LinearLayoutManager layoutManager;
    public LinearLayoutManager entitiesLayoutManager;
    public LinearLayoutManager shapesLayoutManager;
    public LinearLayoutManager pointsLayoutManager;
    public TwoLineAdapter areasAdapter;
    public ConstrainedHeightRecyclerView areasRecycler;
    public LinearLayoutManager areasLayoutManager;
    public Callback listener;
    /**
     * Receives every DataManager event. A result of 0 means success throughout, and failures are
     * mostly ignored here. Events this screen does not handle itself are passed to the shared
     * DataManagerCallbacks helpers.
     */
    public final DataManager.DataCallback actionListener = new DataManager.DataCallback() {
        @Override
        public void onAreaCreated(int result, ArItem area, String msg) {
            // This event is not filtered by message, so an area created from any screen triggers a
            // refresh.
            if (result == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onPointEdited(int result, Point2 point, ShapePointLink attr, String msg) {
            // The split pattern must be escaped, because split takes a regular expression and a
            // bare "." would match every character. The prefix is matched exactly. Only the second
            // segment is read as the action, and any further segments are ignored.
            String[] key = msg.split("\\.");
            // The length check rejects messages without a dot, which leave a single element and
            // would make key[1] throw.
            if (key.length >= 2 && key[0].equals(SurveyDetailsFragment.getLogTag())) {
                String action = key[1];
                // Changes to edited content call refreshDetails before reloadSurvey. Plain adds,
                // removes and moves below only call reloadSurvey.
                if (action.equals("EditPoint") && result == 0) {
                    SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                    SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
                }
            }

        }

        @Override
        public void onSurveyUpdated(int result, SurveyUnit updatedSurvey, String msg) {
            // This is an exact string match, so a photo update tagged with any extra suffix is
            // ignored.
            if (msg.equals(SurveyDetailsFragment.getLogTag() + ".UpdateSurveyPhoto")) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onSurveyImported(int result, SurveyUnit importTargetSurvey, Survey importSurvey, String msg) {
            // The toast counts come from the imported survey, not from the target survey.
            if (result == 0) {
                MapUtils.showToastText(SurveyDetailsFragment.this.N0(), R.drawable.ic_import, SurveyDetailsFragment.this.getString(R.string.surveyimportcompleted, importSurvey.countOwnEntities(), importSurvey.countShapes(), importSurvey.countPoints()), 1);
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            } else {
                MapUtils.showToastResource(SurveyDetailsFragment.this.N0(), R.drawable.ic_import, R.string.surveyimportcancelled, 1);
            }

        }

        @Override
        public void onShapeEdited(int result, Shape shape, PlacedEntity link, String msg) {
            if (msg.equals(SurveyDetailsFragment.getLogTag() + ".EditShape") && result == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaEdited(int result, ArItem area, AreaStyle style, String msg) {
            if (msg.equals(SurveyDetailsFragment.getLogTag() + ".EditArea") && result == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaDeleted(int result, ArItem area, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onEntityEdited(int result, Entity entity, Attribute entityAttribute, String msg) {
            if (msg.equals(SurveyDetailsFragment.getLogTag() + ".EditEntity") && result == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onSurveyLoaded(Survey survey, String msg) {
            // Only a load requested with the bare tag and no action suffix is applied. Expansion
            // is switched off before the survey is bound.
            if (msg.equals(SurveyDetailsFragment.getLogTag())) {
                SurveyDetailsFragment.setExpandOnStart(SurveyDetailsFragment.this, false);
                SurveyDetailsFragment.dispatchApplyWindowExpansion(SurveyDetailsFragment.this, false, 1);
                SurveyDetailsFragment.dispatchBindSurvey(SurveyDetailsFragment.this, survey);
            }

        }

        @Override
        public void onInstanceCountChecked(int result, Feature mainFeature, Feature selectedFeature, long id, String msg) {
            // Same message format as onPointEdited. The action selects which kind of object is
            // being removed.
            String[] key = msg.split("\\.");
            if (key.length >= 2 && key[0].equals(SurveyDetailsFragment.getLogTag())) {
                switch (key[1]) {
                    // Polygon and polyline removals share one path, because both detach a Shape
                    // from an Entity.
                    case "RemoveObjectPolygon":
                    case "RemoveObjectPolyline":
                        if (result == 0) {
                            // A shape used more than once is only detached from this entity
                            if (id > 1L) {
                                // If no data manager exists, the removal is silently skipped and
                                // no feedback is shown.
                                if (MyApplication.gisEngine != null) {
                                    MyApplication.gisEngine.removeShapeFromEntity(msg, (Entity) mainFeature, (Shape) selectedFeature);
                                }
                            } else {
                                // The original msg is passed on unchanged, so the dialog's outcome
                                // keeps this fragment's tag and action.
                                UniqueInstanceFragment dialog = UniqueInstanceFragment.newInstance(selectedFeature, mainFeature, msg);
                                dialog.O3(SurveyDetailsFragment.this.M0(), "UniqueInstanceFragment");
                            }
                        } else {
                            // A failed count check stops the removal, and the user only sees this
                            // toast.
                            MapUtils.showToastText(SurveyDetailsFragment.this.N0(), R.drawable.shape_icon, SurveyDetailsFragment.this.getString(R.string.errorremovingshape), 1);
                        }
                        break;
                    case "RemoveObjectPoint":
                        if (result == 0) {
                            // A point used more than once is only detached from this shape
                            if (id > 1L) {
                                if (MyApplication.gisEngine != null) {
                                    MyApplication.gisEngine.removePointFromShape(msg, (Shape) mainFeature, (Point2) selectedFeature);
                                }
                            } else {
                                UniqueInstanceFragment dialog2 = UniqueInstanceFragment.newInstance(selectedFeature, mainFeature, msg);
                                dialog2.O3(SurveyDetailsFragment.this.M0(), "UniqueInstanceFragment");
                            }
                        } else {
                            // This is the last case, so falling out of the switch has the same
                            // effect as a break.
                            MapUtils.showToastText(SurveyDetailsFragment.this.N0(), R.drawable.point_icon2, SurveyDetailsFragment.this.getString(R.string.errorremovingpoint), 1);
                        }
                }
            }

        }

        @Override
        public void onReferenceObjectAdded(int result, Route object, String msg) {
            // This is the default handling. Replacing the call with local code means this screen
            // no longer gets the shared behaviour for this event.
            DataManagerCallbacks.onReferenceObjectAdded(this, result, object, msg);
        }

        @Override
        public void onPointAdded(int result, Point2 point, ShapePointLink link, String msg) {
            // Adds only reload the survey, with no refreshDetails call, unlike the edit handlers
            // above.
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onSurveyCopied(int result, SurveyUnit survey, Survey newSurvey, String msg) {
            DataManagerCallbacks.onSurveyCopied(this, result, survey, newSurvey, msg);
        }

        @Override
        public void onShapePointsLoaded(int result, Shape shape, ArrayList mEST, int lastPointID, String msg) {
            DataManagerCallbacks.onShapePointsLoaded(this, result, shape, mEST, lastPointID, msg);
        }

        @Override
        public void onReferencePointLinked(int result, ReferencePoint point, AreaReferenceLink entity, String msg) {
            DataManagerCallbacks.onReferencePointLinked(this, result, point, entity, msg);
        }

        @Override
        public void onReadingBoundsAdded(int result, Reading reading, Bounds bounds, String msg) {
            DataManagerCallbacks.onReadingBoundsAdded(this, result, reading, bounds, msg);
        }

        @Override
        public void onPointListLoaded(ArrayList pointList, String msg) {
            DataManagerCallbacks.onPointListLoaded(this, pointList, msg);
        }

        @Override
        public void onAreaAdded(int result, ArItem area, AreaStyle style, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onReferenceObjectRemoved(int result, Route object, String msg) {
            DataManagerCallbacks.onReferenceObjectRemoved(this, result, object, msg);
        }

        @Override
        public void onSurveyItemAdded(int result, SurveyUnit parent, SurveyItem item, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onSurveyAdded(int result, SurveyUnit survey, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onEntityAdded(int result, Entity entity, Attribute entityAttribute, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onBlockListLoaded(ArrayList blockList, String msg) {
            DataManagerCallbacks.onBlockListLoaded(this, blockList, msg);
        }

        @Override
        public void onDataReset() {
            DataManagerCallbacks.onDataReset(this);
        }

        @Override
        public void onLegAdded(int result, Leg superLeg, String msg) {
            DataManagerCallbacks.onLegAdded(this, result, superLeg, msg);
        }

        @Override
        public void onCalculationsDone(int result, Bundle calculations, String msg) {
            DataManagerCallbacks.onCalculationsDone(this, result, calculations, msg);
        }

        @Override
        public void onPointInserted(int result, Point2 point, Shape shape, int segmentID, int pointIndex, String msg) {
            DataManagerCallbacks.onPointInserted(this, result, point, shape, segmentID, pointIndex, msg);
        }

        // Progress updates are ignored on this screen.
        @Override
        public void onProgressChanged(int result) {
        }

        @Override
        public void onSurveyMerged(int result, SurveyUnit survey, Survey updatedSurvey, String msg) {
            DataManagerCallbacks.onSurveyMerged(this, result, survey, updatedSurvey, msg);
        }

        @Override
        public void onPointMoved(int result, Point2 point, ShapePointLink link, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onShapeAdded(int result, Shape shape, PlacedEntity entity, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onPointRemoved(int result, Point2 point, ShapePointLink attr, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onErrorOccurred(int result) {
            DataManagerCallbacks.onErrorOccurred(this, result);
        }

        @Override
        public void onShapeExported(int result, Shape shape, Survey s, String msg) {
            DataManagerCallbacks.onShapeExported(this, result, shape, s, msg);
        }

        @Override
        public void onSurveyRemoved(int result, SurveyUnit survey, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onReadingLinked(int result, Reading reading, AreaMeasPointLink entity, String msg) {
            DataManagerCallbacks.onReadingLinked(this, result, reading, entity, msg);
        }

        @Override
        public void onFeatureAttributesLoaded(int result, Feature mainFeature, int layerID, ArrayList attributes, String msg) {
            DataManagerCallbacks.onFeatureAttributesLoaded(this, result, mainFeature, layerID, attributes, msg);
        }

        // Completion needs no action here; each specific result arrives through its own callback.
        @Override
        public void onCompleted() {
        }

        @Override
        public void onEntityRemoved(int result, Entity entity, Attribute entityAttribute, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onShapeRemoved(int result, Shape shape, PlacedEntity entity, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onContourLinked(int result, Contour contour, AreaContourLink attr, String msg) {
            DataManagerCallbacks.onContourLinked(this, result, contour, attr, msg);
        }

        @Override
        public void onEntityMoved(int result, Entity entity, Attribute entityAttribute, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onLocationPointLinked(int result, LocationPoint allPoints, PositionedRecord selectedPoint, String msg) {
            DataManagerCallbacks.onLocationPointLinked(this, result, allPoints, selectedPoint, msg);
        }

        @Override
        public void onReferenceObjectUpdated(int result, Route object, String msg) {
            DataManagerCallbacks.onReferenceObjectUpdated(this, result, object, msg);
        }

        @Override
        public void onLegRemoved(int result, Leg superLeg, String msg) {
            DataManagerCallbacks.onLegRemoved(this, result, superLeg, msg);
        }

        @Override
        public void onLegLinked(int result, Leg routeLeg, RouteLegLink entity, String msg) {
            DataManagerCallbacks.onLegLinked(this, result, routeLeg, entity, msg);
        }

        @Override
        public void onAreaRemoved(int result, ArItem area, AreaStyle style, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onReferenceObjectLoaded(int result, Route object, String msg) {
            DataManagerCallbacks.onReferenceObjectLoaded(this, result, object, msg);
        }

        @Override
        public void onSurveyItemRemoved(int result, SurveyUnit survey, SurveyItem selectedItem, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaMoved(int result, ArItem area, AreaStyle style, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaEntitiesCounted(int result, ArItem area, int numberOfEntities, String msg) {
            DataManagerCallbacks.onAreaEntitiesCounted(this, result, area, numberOfEntities, msg);
        }

        @Override
        public void onAreaListLoaded(ArrayList areaList, String msg) {
            DataManagerCallbacks.onAreaListLoaded(this, areaList, msg);
        }

        @Override
        public void onFeatureHistoryLoaded(int result, Feature parent, ArrayList history, ArrayList updatedHistory, ArrayList issues, String msg) {
            DataManagerCallbacks.onFeatureHistoryLoaded(this, result, parent, history, updatedHistory, issues, msg);
        }

        @Override
        public void onFaceLinked(int result, Face face, AreaFaceLink entity, String msg) {
            DataManagerCallbacks.onFaceLinked(this, result, face, entity, msg);
        }

        @Override
        public void onStateChanged(int result) {
            DataManagerCallbacks.onStateChanged(this, result);
        }

        @Override
        public void onShapeMoved(int result, Shape shape, PlacedEntity link, String msg) {
            if (result == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onRouteDetailsLoaded(RouteDetails details, String msg) {
            DataManagerCallbacks.onRouteDetailsLoaded(this, details, msg);
        }

        @Override
        public void onFeatureAction(int result, Feature feature, DialogAction action, String msg) {
            DataManagerCallbacks.onFeatureAction(this, result, feature, action, msg);
        }

        @Override
        public void onAreaLoaded(int result, ArItem area, String msg) {
            DataManagerCallbacks.onAreaLoaded(this, result, area, msg);
        }

        @Override
        public void onEntityExported(int result, Entity entity, Survey s, String msg) {
            DataManagerCallbacks.onEntityExported(this, result, entity, s, msg);
        }

        @Override
        public void onReadingBoundsRemoved(int result, Reading reading, Bounds bounds, String msg) {
            DataManagerCallbacks.onReadingBoundsRemoved(this, result, reading, bounds, msg);
        }

        @Override
        public void onReadingUnlinked(int result, Reading reading, AreaMeasPointLink entity, String msg) {
            DataManagerCallbacks.onReadingUnlinked(this, result, reading, entity, msg);
        }

        @Override
        public void onAreaSaved(int result, ArItem area, String msg) {
            DataManagerCallbacks.onAreaSaved(this, result, area, msg);
        }

        @Override
        public void onReferenceObjectSaved(int result, Route object, String msg) {
            DataManagerCallbacks.onReferenceObjectSaved(this, result, object, msg);
        }

        @Override
        public void onSurveyExported(int result, SurveyUnit parent, Survey newSurvey, String msg) {
            DataManagerCallbacks.onSurveyExported(this, result, parent, newSurvey, msg);
        }

        @Override
        public void onSurveyPlanLoaded(SurveyPlan plan, String msg) {
            DataManagerCallbacks.onSurveyPlanLoaded(this, plan, msg);
        }

        @Override
        public void onReferenceObjectMoved(int result, Route object, String msg) {
            DataManagerCallbacks.onReferenceObjectMoved(this, result, object, msg);
        }
    };

    /**
     * The survey id goes into the arguments bundle rather than a field. The framework keeps
     * arguments when it recreates the fragment, so the id survives configuration changes and
     * process restore.
     */
    public static SurveyDetailsFragment newInstance(long surveyId) {

        Bundle bundle = new Bundle();
        bundle.putLong("surveyId", surveyId);
        SurveyDetailsFragment fragment = new SurveyDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void requestAddSubsurvey(SurveyUnit parentSurvey, String msg) {
        // Only the request tag and the last argument differ from the point request below. The
        // numeric arguments are passed through as they stand.
        ChooseParentDialogFragment dialog = ChooseParentDialogFragment.newInstance(parentSurvey, 0, 0, false, TAG + ".addNewSubsurveyRequest");
        dialog.O3(this.M0(), TAG + ".ChooseParentDialogFragment");
    }

    public final void openShapeEditor(SurveyUnit survey) {
        // Shape and point editing both tag the result ".EditObject". They differ only in the type
        // argument given to the selection dialog.
        SelectObjectFragment dialog = SelectObjectFragment.newInstance(survey, 3, TAG + ".EditObject");
        // The manager tag is the same as in openPointEditor, so both selection dialogs are
        // registered under one name.
        dialog.O3(this.M0(), TAG + ".SelectObjectFragment");
    }

    @Override
    public void requestAddPoint(SurveyUnit survey, String msg) {
        ChooseParentDialogFragment dialog = ChooseParentDialogFragment.newInstance(survey, 3, 2, false, TAG + ".addNewPointRequest");
        dialog.O3(this.M0(), TAG + ".ChooseParentDialogFragment");
    }

    public final void openPointEditor(SurveyUnit survey) {
        SelectObjectFragment dialog = SelectObjectFragment.newInstance(survey, 1, TAG + ".EditObject");
        dialog.O3(this.M0(), TAG + ".SelectObjectFragment");
    }

    /**
     * Each bottom-bar button is tinted while its matching FAB menu is expanded. The satellite
     * button follows the measuring flag instead of a menu.
     */
    public final void refreshFabState() {
        // getView() is null before the view is created and after it is destroyed. In those states
        // the call does nothing.
        if (this.getView() != null) {
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_add), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_add)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_edit), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_edit)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_remove), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_remove)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_import), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_import)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_satellite), this.measuring);
        }

    }

    /**
     * Shows or hides the blurred backdrop behind the FAB menus. The survey icon is always given
     * the opposite visibility of the backdrop.
     */
    public final void setFabMenuVisible(boolean visible) {
        if (this.getView() != null) {
            // Use a snapshot of the main layout as the backdrop behind the open menu
            if (visible && this.getView().findViewById(R.id.survey_details_FLfwmbackground).getVisibility() == 8) {
                View background = this.getView().findViewById(R.id.survey_details_CLmain);
                // A view that has not been laid out has zero width and cannot be drawn into a
                // bitmap. In that case the backdrop keeps whatever drawable it had before.
                if (background.getWidth() > 0) {
                    // This captures the main layout as it looks right now, so later changes to the
                    // lists do not appear behind an open menu.
                    Bitmap bitmap = BitmapUtils.fromView(background);
                    this.getView().findViewById(R.id.survey_details_FLfwmbackground).setBackgroundDrawable(new BitmapDrawable(this.getResources(), bitmap));
                }
            }

            this.animateViewVisibility(this.getView().findViewById(R.id.survey_details_FABsurveyicon), !visible);
            this.animateViewVisibility(this.getView().findViewById(R.id.survey_details_FLfwmbackground), visible);
        }

    }

    /**
     * Implemented by the host to receive navigation events from this screen. onItemSelected
     * carries the id of the chosen item, and onBack asks the host to leave the screen.
     */
    public interface Callback {
        void onItemSelected(long id);

        void onBack();
    }
}
