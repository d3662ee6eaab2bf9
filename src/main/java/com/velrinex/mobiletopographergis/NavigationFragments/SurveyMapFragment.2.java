/*
 * Receives DataManager result notifications for the survey map screen and turns them into map
 * refreshes, toasts, undo-list changes and follow-up dialogs. Each notification carries a result
 * code, where 0 is success, and a string tag naming the request it answers. Handlers that check a
 * tag ignore results meant for other screens. The route and plan handlers build a throwaway Survey
 * in memory, then show it and zoom to it. The undo list returned by getUndoActions is shared by
 * several handlers: failed moves drop its last entry, and a successful move into a shape appends
 * one.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.graphics.Color;
import android.os.Bundle;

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
import unnamed.SurveyItem;
import unnamed.SurveyUnit;
import unnamed.ReversibleAction;
import unnamed.ShapePoint;
import unnamed.Feature;
import unnamed.RouteDetails;
import unnamed.PointGroupItem;
import unnamed.MapUtils;
import unnamed.ArItem;
import unnamed.Survey;
import unnamed.PlacedEntity;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.Reading;
import unnamed.Point2;
import unnamed.DataManager;
import unnamed.SurveyPlan;
import unnamed.ReferenceObject;
import unnamed.ShapePointLink;
import unnamed.SurveyEntity;
import unnamed.Shape;
import unnamed.RouteLeg;
import unnamed.ResponseSink;
import unnamed.AreaStyle;
import unnamed.Attribute;

public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {
    /**
     * Fields are public and mutable. The callback below reads and writes map state only through
     * the static helpers on SurveyMapFragment, never through these fields directly.
     */
    public double accuracy;
    public Survey surveyData;
    public ReferenceObject currentReference;
    public int recordMode;
    public int mode = 0;
    /**
     * -1L marks "no id". The synthetic route and plan surveys below also use -1L for their
     * SurveyUnit and route Entity ids.
     */
    public long selectedEntityId = -1L;
    public long areaId = -1L;
    public long routeId = -1L;
    public boolean isLocked = false;
    public boolean hasSelection = false;
    public boolean needsRedraw = false;
    /**
     * The four latitude and longitude bounds start at opposite infinities, the usual empty-range
     * sentinel. The first finite coordinate compared against them with a min or max replaces both
     * ends, so 45.0 gives min 45.0 and max 45.0.
     */
    public double minLatitude = Double.POSITIVE_INFINITY;
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    public boolean firstShow = true;
    public SurveyUnit selectedObject = null;
    public Entity currentEntity = null;
    public boolean crossViewMove = false;
    /**
     * Six zeroed slots. Only the length and the starting values are fixed here.
     */
    public float[] satsSignal = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};

    // Reacts to the results of data manager operations
    public final DataManager.DataCallback callbackListener = new DataManager.DataCallback() {
        @Override
        public void onArItemSaved(int resultCode, ArItem arItem, String str) {
            // Saving an area only refreshes on success. Any non-zero code is dropped without a
            // toast.
            if (resultCode == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onPointUpdated(int resultCode, Point2 point, ShapePointLink shapePointLink, String str) {
            // A switch on a String calls hashCode on the tag, so a null tag throws
            // NullPointerException. Unknown tags fall to default and are ignored.
            switch (str) {
                case "SurveyMapFragment.pointMoved":
                    SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    // Only -1 counts as failure in this branch. Any other non-zero code still
                    // reloads but shows no toast and keeps the undo entry. On -1 the last undo
                    // action is removed so undo cannot replay a move that did not happen.
                    if (resultCode == -1) {
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errormovingpoint), 1);
                        SurveyMapFragment.getUndoActions(SurveyMapFragment.this).remove(SurveyMapFragment.getUndoActions(SurveyMapFragment.this).size() - 1);
                        SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                    }
                    break;
                case "SurveyMapFragment.pointMovedByCross":
                    // The moving point is cleared before the result is checked, so a cross-driven
                    // move ends whether it succeeded or failed.
                    SurveyMapFragment.setMovingPoint(SurveyMapFragment.this, null);
                    if (resultCode == 0) {
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointupdated), 1);
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    } else {
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errormovingpoint), 1);
                        // Unlike the drag case above, any non-zero code here counts as failure and
                        // pops the last undo entry. The map is not reloaded on this path.
                        SurveyMapFragment.getUndoActions(SurveyMapFragment.this).remove(SurveyMapFragment.getUndoActions(SurveyMapFragment.this).size() - 1);
                    }
                    break;
                case "SurveyMapFragment.reverseMovePoint":
                    // Reversing a move leaves the undo list as it is. Only a toast and, on
                    // success, a reload follow.
                    if (resultCode == 0) {
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmoveundone), 1);
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    } else {
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errorreversingpointmovement), 1);
                    }
                    break;
                case "SurveyMapFragment.EditPoint":
                    if (resultCode == 0) {
                        // The selection index is reset to -1 and the object to null before
                        // redrawMap and reloadData, so both run with nothing selected.
                        SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                        SurveyMapFragment.setSelectedObject(SurveyMapFragment.this, null);
                        SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    }
                    break;
                default:
                    break;
            }
        }

        // After a point was moved into a shape, or that move was undone
        @Override
        public void onPointMovedIntoShape(int resultCode, Point2 movingThis, Shape thisShape, int atThis, int pointInThis, String str) {
            // Any non-zero code, whatever the tag, ends in the single "move cancelled" toast.
            if (resultCode == 0) {
                switch (str) {
                    case "SurveyMapFragment.movePointIntoShape":
                        // An undo entry is only recorded when the point really changed position.
                        // With atThis 3 and pointInThis 3 there is no entry, reload or toast. With
                        // atThis 5 and pointInThis 2, a ReversibleAction of kind 2 stores the
                        // shape id and old position 2 under the keys "shape_id" and "oldPosition".
                        if (atThis != pointInThis) {
                            Bundle args = new Bundle();
                            args.putLong("shape_id", thisShape.getId());
                            args.putInt("oldPosition", pointInThis);
                            SurveyMapFragment.getUndoActions(SurveyMapFragment.this).add(new ReversibleAction(2, movingThis, args));
                            SurveyMapFragment.reloadData(SurveyMapFragment.this);
                            MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmovedintoshape), 1);
                        }
                        // The edited-shape overlay is removed and the selection cleared even when
                        // the position did not change, so the editing state always ends here.
                        if (SurveyMapFragment.getEditedShape(SurveyMapFragment.this) != null) {
                            SurveyMapFragment.getEditedShape(SurveyMapFragment.this).remove();
                            SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                            SurveyMapFragment.setSelectedObject(SurveyMapFragment.this, null);
                            SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                        }
                        break;
                    // The undo path adds no new undo entry. It reloads and confirms with a toast.
                    case "SurveyMapFragment.undoMovePointIntoShape":
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmoveintoshapeundone), 1);
                        break;
                    default:
                        break;
                }
            } else {
                MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmovecancelled), 1);
            }
        }

        @Override
        public void onSurveyUnitEdited(int resultCode, SurveyUnit surveyUnit, String str) {
            // Calling equals on the tag makes a null tag throw. Only a successful edit from this
            // screen clears the selection before the redraw and reload.
            if (str.equals("SurveyMapFragment.EditSurvey") && resultCode == 0) {
                SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                SurveyMapFragment.setSelectedObject(SurveyMapFragment.this, null);
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyImported(int resultCode, SurveyUnit surveyUnit, Survey survey, String str) {
            if (resultCode == 0) {
                // The toast text is filled with the imported survey's entity, shape and point
                // counts, in that order, as format arguments.
                MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.ic_import, SurveyMapFragment.this.getString(R.string.surveyimportcompleted, survey.getEntityCount(), survey.getShapeCount(), survey.getPointCount()), 1);
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            } else {
                // A failed import shows a fixed resource string and leaves the map untouched.
                MapUtils.showToastResource(SurveyMapFragment.this.N0(), R.drawable.ic_import, R.string.surveyimportcancelled, 1);
            }
        }

        @Override
        public void onShapeEdited(int resultCode, Shape shape, PlacedEntity placedEntity, String str) {
            // Shape, area, entity and route edits share one pattern: the tag must match this
            // screen's edit request and the code must be 0, then redrawMap runs before reloadData.
            if (str.equals("SurveyMapFragment.EditShape") && resultCode == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onArItemEdited(int resultCode, ArItem arItem, AreaStyle style, String str) {
            if (str.equals("SurveyMapFragment.EditArea") && resultCode == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onArItemDeleted(int resultCode, ArItem arItem, String str) {
            // Deleting an area does not check the tag, so a successful delete from any source
            // refreshes this map.
            if (resultCode == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onEntityEdited(int resultCode, Entity entity, Attribute attribute, String str) {
            if (str.equals("SurveyMapFragment.EditEntity") && resultCode == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onRouteLoaded(RouteDetails route, String str) {
            // Only the answer to this fragment's own request tag is used. The loading indicator is
            // turned off before the route is turned into a Survey.
            if (str.equals(SurveyMapFragment.getRequestTag())) {
                SurveyMapFragment.setLoading(SurveyMapFragment.this, false, 1);
                SurveyMapFragment.setRoute(SurveyMapFragment.this, route.getRoute());
                SurveyMapFragment.setSurvey(SurveyMapFragment.this, new Survey());
                // The placeholder unit has id -1 and name "-". The route becomes a single
                // SurveyEntity of type 3 at index 0, carrying the route's name, color, width and
                // style.
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).setSurveyUnit(new SurveyUnit(-1L, "-", null, 0L, 0L, ""));
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().add(new SurveyEntity(new Entity(-1L, 3, route.getRoute().getName(), null), null, route.getRoute().getColor(), route.getRoute().getWidth(), route.getRoute().getStyle(), -1));
                ArrayList<RouteLeg> legs = route.getLegs();
                for (RouteLeg leg : legs) {
                    // Each leg becomes one shape under entity 0, typed 3 and named after the leg,
                    // so a route with 3 legs gives 3 shapes in leg order.
                    PointGroupItem lineItem = new PointGroupItem(new Shape(((SurveyEntity) SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().get(0)).getId(), 3, leg.getLeg().getName(), leg.getLeg().getDescription()), null, ((SurveyEntity) SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().get(0)).getId(), -1, true);
                    ((SurveyEntity) SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().get(0)).getShapes().add(lineItem);
                    ArrayList<Reading> readings = leg.getReadings();
                    for (Reading reading : readings) {
                        // Each reading becomes a ShapePoint built from the reading's position,
                        // accuracy, time and satellite fields. Its id comes from getPointCount()
                        // at the moment it is built, and its name is the leg name, "-", then the
                        // shape id.
                        ShapePoint point = new ShapePoint(new Point2(SurveyMapFragment.getSurvey(SurveyMapFragment.this).getPointCount(), leg.getLeg().getName() + "-" + lineItem.getId(), reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHorizontalAccuracy(), reading.getVerticalAccuracy(), reading.getTimestamp(), reading.getSatelliteCount(), reading.getPdop(), reading.getHdop(),
                                1, 1, null, null), lineItem.getId(), true);
                        lineItem.getPoints().add(point);
                    }
                }
                SurveyMapFragment.showSurvey(SurveyMapFragment.this, SurveyMapFragment.getSurvey(SurveyMapFragment.this));
                // If the map is not ready yet, the survey is still handed to showSurvey but no
                // zoom happens here.
                if (SurveyMapFragment.isMapReady(SurveyMapFragment.this)) SurveyMapFragment.zoomToSurvey(SurveyMapFragment.this);
            }
        }

        @Override
        public void onRouteEdited(int resultCode, ReferenceObject referenceObject, String tag) {
            if (tag.equals("SurveyMapFragment.EditRoute") && resultCode == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyLoaded(Survey survey, String str) {
            if (str.equals(SurveyMapFragment.getRequestTag())) {
                // Same flow as the route case without any conversion: the survey from the data
                // layer is shown as received.
                SurveyMapFragment.setLoading(SurveyMapFragment.this, false, 1);
                SurveyMapFragment.showSurvey(SurveyMapFragment.this, survey);
                if (SurveyMapFragment.isMapReady(SurveyMapFragment.this)) SurveyMapFragment.zoomToSurvey(SurveyMapFragment.this);
            }
        }

        @Override
        public void onInstancesCounted(int resultCode, Feature feature, Feature child, long id, String str) {
            // The id argument is used as an instance count. A count of 2 or more hands the same
            // tag to gisEngine, and a count of 0 or 1 asks about the last instance through
            // UniqueInstanceFragment. For example, a point shared by two shapes goes to
            // createPointLink, and a point in one shape opens the dialog.
            switch (str) {
                case "SurveyMapFragment.RemoveObjectPoint":
                    if (resultCode == 0) {
                        if (id > 1) {
                            // A null gisEngine skips the step without any message to the user.
                            if (MyApplication.gisEngine != null)
                                MyApplication.gisEngine.createPointLink(str, (Shape) feature, (Point2) child);
                        } else {
                            // The dialog is only shown when I1() returns true. Otherwise nothing
                            // happens for a single instance.
                            if (SurveyMapFragment.this.I1()) {
                                UniqueInstanceFragment newFragment = UniqueInstanceFragment.newInstance(child, feature, str);
                                newFragment.O3(SurveyMapFragment.this.M0(), "UniqueInstanceFragment");
                            }
                        }
                    } else
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errorremovingpoint), 1);
                    break;
                case "SurveyMapFragment.RemoveObjectPolyline":
                    if (resultCode == 0) {
                        if (id > 1) {
                            if (MyApplication.gisEngine != null)
                                MyApplication.gisEngine.createShapeLink(str, (Entity) feature, (Shape) child);
                        } else {
                            if (SurveyMapFragment.this.I1()) {
                                UniqueInstanceFragment newFragment = UniqueInstanceFragment.newInstance(child, feature, str);
                                newFragment.O3(SurveyMapFragment.this.M0(), "UniqueInstanceFragment");
                            }
                        }
                    } else
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.shape_icon, SurveyMapFragment.this.getString(R.string.errorremovingshape), 1);
                    break;
                // The polygon case repeats the polyline case, apart from the tag it passes on.
                case "SurveyMapFragment.RemoveObjectPolygon":
                    if (resultCode == 0) {
                        if (id > 1) {
                            if (MyApplication.gisEngine != null) {
                                MyApplication.gisEngine.createShapeLink(str, (Entity) feature, (Shape) child);
                            }
                        } else {
                            if (SurveyMapFragment.this.I1()) {
                                UniqueInstanceFragment newFragment = UniqueInstanceFragment.newInstance(child, feature, str);
                                newFragment.O3(SurveyMapFragment.this.M0(), "UniqueInstanceFragment");
                            }
                        }
                    } else
                        MapUtils.showToast(SurveyMapFragment.this.N0(), R.drawable.shape_icon, SurveyMapFragment.this.getString(R.string.errorremovingshape), 1);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlanLoaded(SurveyPlan plan, String str) {
            // A loaded plan is wrapped in a new Survey as its only plan. Its type and colors are
            // overwritten first, so any values it arrived with are replaced.
            if (str.equals(SurveyMapFragment.getRequestTag())) {
                SurveyMapFragment.setLoading(SurveyMapFragment.this, false, 1);
                SurveyMapFragment.setSurvey(SurveyMapFragment.this, new Survey());
                plan.setType(1);
                // Color.rgb packs the three channels into an opaque ARGB int: line (216, 255, 0),
                // fill (84, 255, 136).
                plan.setLineColor(Color.rgb(216, 255, 0));
                plan.setFillColor(Color.rgb(84, 255, 136));
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).getPlans().add(plan);
                // The plan's placeholder unit has an empty name, whereas the route's placeholder
                // uses "-".
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).setSurveyUnit(new SurveyUnit(-1L, "", null, 0L, 0L, ""));
                SurveyMapFragment.showSurvey(SurveyMapFragment.this, SurveyMapFragment.getSurvey(SurveyMapFragment.this));
                if (SurveyMapFragment.isMapReady(SurveyMapFragment.this)) SurveyMapFragment.zoomToSurvey(SurveyMapFragment.this);
            }
        }

        @Override
        public void onPointAdded(int resultCode, Point2 point2, ShapePointLink shapePointLink, String str) {
            // From here on, handlers ignore the tag and only reload on code 0. Failures are
            // silent.
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onShapePointsEdited(int resultCode, Shape shape, ArrayList arrayList, int changeCount, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onArItemStyleAdded(int resultCode, ArItem newArItem, AreaStyle style, String source) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyItemAdded(int resultCode, SurveyUnit surveyUnit, SurveyItem surveyItem, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyUnitAdded(int resultCode, SurveyUnit surveyUnit, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onEntityAttributeAdded(int resultCode, Entity entity, Attribute attribute, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        // Status changes are received but have no effect on this screen.
        @Override
        public void onStatusChanged(int resultCode) {

        }

        @Override
        public void onPointLinked(int resultCode, Point2 point2, ShapePointLink shapePointLink, String str) {
            // Linking and unlinking points both lead to a plain reload. There is no redraw and no
            // undo entry.
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onShapePlaced(int resultCode, Shape shape, PlacedEntity placedEntity, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onPointUnlinked(int resultCode, Point2 value, ShapePointLink link, String source) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyUnitDeleted(int resultCode, SurveyUnit surveyUnit, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        // A reset notification is deliberately left without effect here.
        @Override
        public void onReset()
        {
        }

        @Override
        public void onEntityAttributeChanged(int resultCode, Entity entity, Attribute attribute, String str) {
            // Adding, changing and removing entity attributes all end in the same success-only
            // reload.
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onShapePlacementChanged(int resultCode, Shape shape, PlacedEntity placedEntity, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onEntityAttributeRemoved(int resultCode, Entity entity, Attribute attribute, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onArItemStyleChanged(int resultCode, ArItem arItem, AreaStyle style, String str) {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyItemRemoved(int resultCode, SurveyUnit item, SurveyItem parent, String source)
        {
            // Removing a survey item reloads on success. The item and parent passed in are not
            // read.
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onArItemStyleRemoved(int resultCode, ArItem value, AreaStyle style, String source)
        {
            // Area style and shape placement removals close the callback with the same
            // success-only reload. Failures leave the map as it was.
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onShapePlacementRemoved(int resultCode, Shape shape, PlacedEntity placedEntity, String source)
        {
            if (resultCode == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }
    };
}
