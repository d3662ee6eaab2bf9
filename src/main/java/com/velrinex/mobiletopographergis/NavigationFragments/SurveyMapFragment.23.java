/*
 * Draws a survey tree onto the map from a background AsyncTask and posts each finished map object
 * to the UI thread. LoadTask walks a survey, its visible entities, its plans and its visible
 * subsurveys recursively. Visible entities become areas or separate points and lines, and the task
 * transforms every coordinate with the fragment's transformation settings. Each marker carries a
 * comma-separated snippet of the point's raw data. Map objects are handed to runnables through
 * runOnUiThread, and each drawn coordinate widens the fragment's bounds through extendBounds. The
 * entity's line and label colours are written into shared paints before its shapes are drawn.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;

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
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.Entity;
import unnamed.MapUtils;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.ReferencePoint;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;
import unnamed.ab0;
import unnamed.gb;
import unnamed.hb;
import unnamed.l00;
import unnamed.wo0;
import unnamed.xo0;
import unnamed.yl0;
import unnamed.yo0;
import unnamed.zj;
import unnamed.zo0;

/**
 * Map fragment that implements the Listener interface of each dialog fragment it opens, along with
 * yl0 and l00.h, so that the dialogs report their results back to this one object.
 */
public class SurveyMapFragment extends Fragment implements yl0,
        l00.h, AddSubsurveyFragment.Listener, AddEntityFragment.Listener,
        AddShapeFragment.Listener, AddPointFragment.Listener, AddAreaFragment.Listener,
        RemoveObjectFragment.Listener, SelectObjectFragment.Listener, EditSurveyFragment.Listener,
        EditEntityFragment.Listener, EditShapeFragment.Listener, EditPointFragment.Listener,
        EditAreaFragment.Listener, EditRouteFragment.Listener, ChooseParentDialogFragment.Listener,
        ChoosePositionDialogFragment.Listener, UniqueInstanceFragment.Listener,
        GetImportParametersFragment.Listener, IndirectTypeFragment.Listener,
        IndirectPointFragment.Listener, EditPointsFragment.Listener {

    public Survey currentSurvey;
    public int currentMode;
    public boolean crossViewMove = false;
    public Entity currentEntity = null;
    public boolean tiltEnabled = false;
    //EPSG code of the coordinate system, WGS 84 by default
    public int srid = 4326;

    /**
     * Posts one marker-options object to the map on the UI thread by passing it to googleMap.c;
     * the loader builds the object off the UI thread and hands it here.
     */
    public class RemoveLayerRunnable implements Runnable {

        public final ab0 feat;

        public RemoveLayerRunnable(ab0 f) {
            feat = f;
        }

        @Override
        public void run() {
            // googleMap is read when the runnable runs, not when it is built, so a null map at
            // that moment silently drops the object instead of throwing.
            l00 map = SurveyMapFragment.this.googleMap;
            if (map != null) {
                map.c(feat);
            }
        }
    }

    /**
     * Background loader for a whole survey: doInBackground walks the tree, every map change is
     * posted through runOnUiThread, and onPostExecute ends the loading state. It writes the
     * fragment's shared paints and bounds while it runs.
     */
    public class LoadTask extends AsyncTask<Survey, Void, Void> {

        public ArrayList bitmaps = new ArrayList<>();
        public l00 loader;

        /**
         * Builds a point marker and, if labels are shown, a separate label marker, then posts both
         * with the point's identifiers to AddFeatureRunnable. lineIndex, pointIndex and ringIndex
         * tell the receiver where the point sits: callers pass -1 as ringIndex for outer rings and
         * line points.
         */
        public final void drawPointWithLabel(SurveyUnit unit, Entity entity, int itemId, Shape shape, int pointId,
                Point2 point, gb icon, int pointStyle, int labelColour, yo0 line, int lineIndex, wo0 polygon,
                int pointIndex, int ringIndex) {
            // Latitude and longitude go through the transform separately with the same
            // transformation and enabled flag; the transformed pair places the marker and widens
            // the bounds, while the snippet below keeps the untransformed values.
            double latitude = MapUtils.transformLatitude(point.getLatitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            double longitude = MapUtils.transformLongitude(point.getLongitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            LatLng center = new LatLng(latitude, longitude);
            ab0 labelMarker = SurveyMapFragment.isShowingLabels(SurveyMapFragment.this)
                    ? createLabelMarker(center, point.getName()) : null;
            ab0 feature = new ab0().q(icon).v(center)
                    .y(SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.point_sc) + " "
                            + point.getName())
                    .z(5.0F).e(true);
            //The snippet carries the point's data as comma separated values
            StringBuilder builder = new StringBuilder().append("0,");
            // Locale.US forces a dot as the decimal separator, so commas in the snippet only ever
            // separate fields; a locale that writes decimal commas would shift every field after
            // the latitude.
            Locale locale = Locale.US;
            // Field order is type, latitude, longitude, elevation, accuracy, point style, label
            // colour, then the three name lengths and the names run together. For unit "U1",
            // entity "Road" and shape "L7" the tail is "2,4,2,U1RoadL7", and the lengths are what
            // let a reader split "U1RoadL7" back into its three names.
            ab0 pointMarker = feature.x(builder.append(String.format(locale, "%.8f", point.getLatitude())).append(",")
                    .append(String.format(locale, "%.8f", point.getLongitude())).append(",")
                    .append(point.getElevation() == Double.NaN ? "NaN"
                            : String.format(locale, "%.8f", point.getElevation()))
                    .append(",")
                    .append(point.getAccuracy() != Double.NaN ? String.format(locale, "%.8f", point.getAccuracy())
                            : "NaN")
                    .append(",").append(pointStyle).append(",").append(labelColour).append(",")
                    .append(unit.getName().length()).append(",")
                    .append(entity.getName().length()).append(",").append(shape.getName().length()).append(",")
                    .append(unit.getName())
                    .append(entity.getName()).append(shape.getName()).toString()).r(0.5F, 0.5F).d(0.5F, 0.5F);
            // After cancellation nothing is posted and the bounds stay as they were, though the
            // marker objects have already been built.
            if (!isCancelled()) {
                SurveyMapFragment.this.G0().runOnUiThread(new AddFeatureRunnable(pointMarker, center, unit, entity,
                        itemId, shape, pointId, point, line, lineIndex, polygon, pointIndex, ringIndex, labelMarker));
                // Bounds grow by the transformed coordinates, matching where the marker is placed
                // on the map.
                SurveyMapFragment.extendBounds(SurveyMapFragment.this, latitude, longitude);
            }
        }

        /**
         * Draws one survey entity: type 4 entities go to drawArea and all others go to
         * drawFeatures. The line and label colours are stored in the fragment's shared paints
         * first, so the label bitmaps drawn for this entity's points use its label colour; drawing
         * entities out of this order would mix colours.
         */
        public final void drawEntity(SurveyUnit unit, SurveyEntity sSE) {
            int lineColour = sSE.getLineColour();
            int fillColour = sSE.getFillColour();
            // The paints belong to the fragment and are changed from this background thread for
            // each entity, so the last entity drawn leaves its colours in them.
            SurveyMapFragment.getLinePaint(SurveyMapFragment.this).setColor(lineColour);
            SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).setColor(sSE.getLabelColour());
            gb icon = sSE.getIcon(SurveyMapFragment.this.getResources());
            //Type 4 entities are drawn as areas
            if (sSE.getEntity().getType() == 4) {
                drawArea(unit, sSE, icon, lineColour, fillColour, sSE.getPointStyle(), sSE.getLabelColour());
            } else {
                drawFeatures(unit, sSE, icon, lineColour, sSE.getPointStyle(), sSE.getLabelColour());
            }
        }

        /**
         * Same transform and snippet as drawPointWithLabel, but the final flag in the marker chain
         * is false. The marker alone goes to RemoveLayerRunnable rather than AddFeatureRunnable,
         * so no identifiers travel with it; drawLine uses this method when the point mode is 2.
         */
        public final void drawPoint(SurveyUnit unit, Entity entity, int itemId, Shape shape, int pointId,
                Point2 point, gb icon, int pointStyle, int labelColour, yo0 line, int lineIndex, wo0 polygon,
                int pointIndex, int ringIndex) {
            double latitude = MapUtils.transformLatitude(point.getLatitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            double longitude = MapUtils.transformLongitude(point.getLongitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            LatLng center = new LatLng(latitude, longitude);
            if (SurveyMapFragment.isShowingLabels(SurveyMapFragment.this)) {
                createLabelMarker(center, point.getName());
            }
            ab0 feature = new ab0().q(icon).v(center)
                    .y(SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.point_sc) + " "
                            + point.getName())
                    .z(5.0F).e(false);
            StringBuilder builder = new StringBuilder().append("0,");
            Locale locale = Locale.US;
            ab0 pointMarker = feature.x(builder.append(String.format(locale, "%.8f", point.getLatitude())).append(",")
                    .append(String.format(locale, "%.8f", point.getLongitude())).append(",")
                    .append(point.getElevation() == Double.NaN ? "NaN"
                            : String.format(locale, "%.8f", point.getElevation()))
                    .append(",")
                    .append(point.getAccuracy() != Double.NaN ? String.format(locale, "%.8f", point.getAccuracy())
                            : "NaN")
                    .append(",").append(pointStyle).append(",").append(labelColour).append(",")
                    .append(unit.getName().length()).append(",")
                    .append(entity.getName().length()).append(",").append(shape.getName().length()).append(",")
                    .append(unit.getName())
                    .append(entity.getName()).append(shape.getName()).toString()).r(0.5F, 0.5F).d(0.5F, 0.5F);
            if (!isCancelled()) {
                // Only the marker itself is passed on; the snippet is then the one record of which
                // unit, entity and shape the point came from.
                SurveyMapFragment.this.G0().runOnUiThread(new RemoveLayerRunnable(pointMarker));
                SurveyMapFragment.extendBounds(SurveyMapFragment.this, latitude, longitude);
            }
        }

        /**
         * Builds one polyline from a line shape's points in list order and posts it to
         * AddRouteRunnable with the entity, item and colour. The visible points also become
         * markers, and when segments are shown drawSegment is called for each pair of neighbouring
         * points.
         */
        public final void drawLine(SurveyUnit unit, SurveyEntity sSE, PointGroupItem srli, int lineColour, gb icon,
                int pointStyle, int labelColour) {
            zo0 polyline = new zo0();
            // Width is the maplinethickness dimension in pixels when strokes are enabled and 0
            // otherwise, so a disabled stroke still builds and posts the polyline.
            polyline.r(SurveyMapFragment.isStrokeEnabled(SurveyMapFragment.this)
                    ? SurveyMapFragment.this.getResources()
                    .getDimensionPixelSize(com.velrinex.mobiletopographergis.R.dimen.maplinethickness) : 0.0F);
            polyline.f(lineColour);
            polyline.s(5.0F);
            Point2 previousPoint = null;
            // Every vertex joins the polyline whether or not its marker is visible; visibility
            // only decides whether a marker is drawn.
            for (int i = 0; i < srli.getPoints().size(); i++) {
                Point2 s = ((ShapePoint) srli.getPoints().get(i)).getPoint();
                LatLng center = MapUtils.transform(new LatLng(s.getLatitude(), s.getLongitude()),
                        SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                        SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
                if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)
                        && ((ShapePoint) srli.getPoints().get(i)).isVisible()) {
                    // Point mode 2 picks drawPoint and every other mode picks drawPointWithLabel;
                    // both receive i as lineIndex, 0 as pointIndex and -1 as ringIndex.
                    if (SurveyMapFragment.getPointMode(SurveyMapFragment.this) == 2) {
                        drawPoint(unit, sSE.getEntity(), srli.getId(), srli.getShape(),
                                ((ShapePoint) srli.getPoints().get(i)).getId(),
                                ((ShapePoint) srli.getPoints().get(i)).getPoint(), icon,
                                pointStyle, labelColour, null, i, null, 0, -1);
                    } else {
                        drawPointWithLabel(unit, sSE.getEntity(), srli.getId(), srli.getShape(),
                                ((ShapePoint) srli.getPoints().get(i)).getId(),
                                ((ShapePoint) srli.getPoints().get(i)).getPoint(), icon,
                                pointStyle, labelColour, null, i, null, 0, -1);
                    }
                } else {
                    // A vertex with no marker still widens the bounds here, so the fitted view
                    // covers the whole line even when points are hidden.
                    SurveyMapFragment.extendBounds(SurveyMapFragment.this, center.latitude, center.longitude);
                }
                polyline.c(center);
                // Segments use the untransformed Point2 values, unlike the polyline vertices.
                // previousPoint only advances while segments are shown, so for points A, B, C the
                // calls are (A,B) then (B,C), and the first point draws nothing.
                if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                    if (i != 0) {
                        drawSegment(previousPoint, s);
                    }
                    previousPoint = s;
                }
            }
            // The polyline is posted once, after all its vertices are added; after cancellation it
            // is never posted.
            if (!isCancelled()) {
                SurveyMapFragment.this.G0().runOnUiThread(new AddRouteRunnable(polyline, unit, sSE, srli, lineColour));
            }
        }

        /**
         * Draws a marker for each reference point of a plan, using the plan's icon, point style
         * and label colour. The snippet starts with type 2 and carries only two names, the unit
         * name passed in and the plan owner's name, so its length fields are two instead of three.
         */
        public final void drawReferencePoints(SurveyPlan surveyPlan, String unitName) {
            gb icon = surveyPlan.getIcon(SurveyMapFragment.this.getResources());
            if (surveyPlan.getReferencePointCount() > 0) {
                for (ReferencePoint refPoint : (ArrayList<ReferencePoint>) surveyPlan.getReferencePoints()) {
                    LatLng center = MapUtils.transform(new LatLng(refPoint.getLatitude(), refPoint.getLongitude()),
                            SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                            SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
                    ab0 feature = new ab0().q(icon).v(center)
                            .y("" + SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.refpoint_sc))
                            .z(5.0F).e(false);
                    // For unit "U1" and owner "Base" the snippet ends in ",2,4,U1Base", with the
                    // lengths again letting the names be split apart.
                    StringBuilder builder = new StringBuilder().append("2,");
                    Locale locale = Locale.US;
                    StringBuilder coordinates = builder.append(String.format(locale, "%.8f", refPoint.getLatitude()))
                            .append(",").append(String.format(locale, "%.8f", refPoint.getLongitude())).append(",");
                    double elevation = refPoint.getElevation();
                    String accuracy = "NaN";
                    StringBuilder withElevation = coordinates.append(elevation == Double.NaN ? "NaN"
                            : String.format(locale, "%.8f", refPoint.getElevation())).append(",");
                    if (refPoint.getAccuracy() != Double.NaN) {
                        accuracy = String.format(locale, "%.8f", refPoint.getAccuracy());
                    }
                    // Reference markers go through RemoveLayerRunnable like drawPoint's, with the
                    // transformed centre widening the bounds only when the task is not cancelled.
                    ab0 pointMarker = feature.x(withElevation.append(accuracy).append(",")
                            .append(surveyPlan.getPointStyle()).append(",").append(surveyPlan.getLabelColour())
                            .append(",").append(unitName.length()).append(",")
                            .append(surveyPlan.getOwner().getName().length()).append(",")
                            .append(unitName).append(surveyPlan.getOwner().getName()).toString())
                            .r(0.5F, 0.5F).d(0.5F, 0.5F);
                    if (!isCancelled()) {
                        SurveyMapFragment.this.G0().runOnUiThread(new RemoveLayerRunnable(pointMarker));
                        SurveyMapFragment.extendBounds(SurveyMapFragment.this, center.latitude, center.longitude);
                    }
                }
            }
        }

        /**
         * Draws every visible item of a non-area entity. Items whose shape is type 3 become
         * polylines through drawLine, and all other shapes become separate markers through
         * drawPointWithLabel, each passing 0 as lineIndex and pointIndex and -1 as ringIndex.
         */
        public final void drawFeatures(SurveyUnit unit, SurveyEntity sSE, gb icon, int lineColour, int pointStyle,
                int labelColour) {
            for (PointGroupItem srli : (ArrayList<PointGroupItem>) sSE.getItems()) {
                if (srli.isVisible()) {
                    //Type 3 shapes are drawn as lines, the others as points
                    if (srli.getShape().getType() != 3) {
                        // When points are hidden, non-line shapes draw nothing and call no
                        // extendBounds, so they do not count towards the map bounds at all.
                        if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)) {
                            for (ShapePoint sp : (ArrayList<ShapePoint>) srli.getPoints()) {
                                if (sp.isVisible()) {
                                    drawPointWithLabel(unit, sSE.getEntity(), srli.getId(), srli.getShape(),
                                            sp.getId(), sp.getPoint(), icon, pointStyle, labelColour, null, 0, null,
                                            0, -1);
                                }
                            }
                        }
                    } else {
                        drawLine(unit, sSE, srli, lineColour, icon, pointStyle, labelColour);
                    }
                }
            }
        }

        /**
         * Builds polygons from an area entity's items in list order: an item with ring 0 starts a
         * new polygon, and each later item with another ring value is added to it as an inner
         * ring. Each polygon is posted to AddIndirectRunnable with its outer ring item and
         * featureIndex, the count of markers drawn for its outer and inner points.
         */
        public final void drawArea(SurveyUnit unit, SurveyEntity sSE, gb icon, int lineColour, int fillColour,
                int pointStyle, int labelColour) {
            xo0 polygon = new xo0();
            Point2 firstPoint = null;
            Point2 previousPoint = null;
            PointGroupItem previousItem = null;
            int groupID = 0;
            int featureIndex = 0;
            // hasOuterRing only turns true once an outer ring has at least one point, so an outer
            // ring item with no points is never posted, and items before the first ring-0 item
            // land on a polygon that is replaced without being posted.
            boolean hasOuterRing = false;
            for (PointGroupItem srli : (ArrayList<PointGroupItem>) sSE.getItems()) {
                if (srli.getRing() == 0) {
                    //It's an outer polygon, post the previous one first
                    if (hasOuterRing && !isCancelled()) {
                        SurveyMapFragment.this.G0().runOnUiThread(new AddIndirectRunnable(polygon, unit, sSE,
                                previousItem, lineColour, featureIndex));
                    }
                    polygon = new xo0();
                    polygon.r(lineColour);
                    polygon.s(SurveyMapFragment.isStrokeEnabled(SurveyMapFragment.this)
                            ? SurveyMapFragment.this.getResources()
                            .getDimensionPixelSize(com.velrinex.mobiletopographergis.R.dimen.maplinethickness)
                            : 0.0F);
                    // With fill disabled the fill is the platform transparent colour, so the
                    // outline is still drawn.
                    polygon.f(SurveyMapFragment.isFillEnabled(SurveyMapFragment.this) ? fillColour
                            : zj.c(SurveyMapFragment.this.N0(), android.R.color.transparent));
                    polygon.t(5.0F);
                    // featureIndex and hasOuterRing restart for each outer ring, so the count
                    // passed on covers only the markers of the polygon being posted.
                    featureIndex = 0;
                    hasOuterRing = false;
                    for (int i = 0; i < srli.getPoints().size(); i++) {
                        Point2 s = ((ShapePoint) srli.getPoints().get(i)).getPoint();
                        LatLng center = MapUtils.transform(new LatLng(s.getLatitude(), s.getLongitude()),
                                SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                                SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
                        polygon.c(center);
                        if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)) {
                            if (((ShapePoint) srli.getPoints().get(i)).isVisible()) {
                                drawPointWithLabel(unit, sSE.getEntity(), srli.getId(), srli.getShape(),
                                        ((ShapePoint) srli.getPoints().get(i)).getId(),
                                        ((ShapePoint) srli.getPoints().get(i)).getPoint(), icon, pointStyle,
                                        labelColour, null, 0, null, i, -1);
                                // featureIndex counts only markers actually drawn; for an outer
                                // ring of 5 points with 2 hidden and a hole of 3 visible points it
                                // reaches 6.
                                featureIndex++;
                            }
                        } else {
                            SurveyMapFragment.extendBounds(SurveyMapFragment.this, center.latitude,
                                    center.longitude);
                        }
                        if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                            if (i == 0) {
                                firstPoint = s;
                                previousPoint = firstPoint;
                            } else {
                                drawSegment(previousPoint, s);
                                previousPoint = s;
                            }
                        }
                        // Set inside the point loop, so it stays false for a ring with no points.
                        hasOuterRing = true;
                    }
                    //Add the final segment
                    if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                        drawSegment(previousPoint, firstPoint);
                    }
                    // The posted polygon is tied to its outer ring item, not to any inner ring
                    // item. groupID restarts so that inner rings are numbered 1, 2 and so on
                    // within each polygon: items with rings 0, 1, 1, 0, 1 give ringIndex values
                    // -1, 1, 2, -1, 1.
                    previousItem = srli;
                    groupID = 0;
                } else {
                    //handle inner polygons
                    groupID++;
                    // Inner ring vertices are collected into their own list and added as one ring,
                    // unlike outer vertices, which are added one by one.
                    ArrayList<LatLng> listII = new ArrayList<>();
                    for (int j = 0; j < srli.getPoints().size(); j++) {
                        Point2 s = ((ShapePoint) srli.getPoints().get(j)).getPoint();
                        listII.add(MapUtils.transform(new LatLng(s.getLatitude(), s.getLongitude()),
                                SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                                SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this)));
                        // Inner points have no else branch calling extendBounds, so hidden inner
                        // points do not widen the bounds, unlike hidden outer points.
                        if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)
                                && ((ShapePoint) srli.getPoints().get(j)).isVisible()) {
                            drawPointWithLabel(unit, sSE.getEntity(), srli.getId(), srli.getShape(),
                                    ((ShapePoint) srli.getPoints().get(j)).getId(),
                                    ((ShapePoint) srli.getPoints().get(j)).getPoint(), icon, pointStyle,
                                    labelColour, null, 0, null, j, groupID);
                            featureIndex++;
                        }
                        if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                            if (j == 0) {
                                firstPoint = s;
                                previousPoint = firstPoint;
                            } else {
                                drawSegment(previousPoint, s);
                                previousPoint = s;
                            }
                        }
                    }
                    polygon.e(listII); //Add the inner boundary ring
                    if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                        drawSegment(previousPoint, firstPoint);
                    }
                }
            }
            // The last polygon has no following ring-0 item to trigger its posting, so it is
            // posted here after the loop.
            if (hasOuterRing && !isCancelled()) {
                SurveyMapFragment.this.G0().runOnUiThread(new AddIndirectRunnable(polygon, unit, sSE, previousItem,
                        lineColour, featureIndex));
            }
        }

        /**
         * Recursive walk of one survey: visible entities first, then plans and reference points,
         * then each visible subsurvey. A hidden subsurvey is skipped with all of its own
         * subsurveys.
         */
        public final void loadSurvey(Survey survey) {
            for (SurveyEntity sSE : (ArrayList<SurveyEntity>) survey.getEntities()) {
                if (sSE.isVisible()) {
                    drawEntity(survey.getUnit(), sSE);
                }
            }
            // The plan loop only runs when at least one of the two flags is on, and each flag is
            // checked again for every plan.
            if (SurveyMapFragment.isShowingPlans(SurveyMapFragment.this)
                    || SurveyMapFragment.isShowingReferencePoints(SurveyMapFragment.this)) {
                for (SurveyPlan surveyPlan : (ArrayList<SurveyPlan>) survey.getPlans()) {
                    if (SurveyMapFragment.isShowingPlans(SurveyMapFragment.this)) {
                        // drawPlan receives the unit of the fragment's own survey, while
                        // drawReferencePoints below receives the name of the unit of the survey
                        // being walked, which differs once the recursion reaches a subsurvey.
                        drawPlan(surveyPlan, SurveyMapFragment.getSurvey(SurveyMapFragment.this).getUnit());
                    }
                    if (SurveyMapFragment.isShowingReferencePoints(SurveyMapFragment.this)) {
                        drawReferencePoints(surveyPlan, survey.getUnit().getName());
                    }
                }
            }
            // Subsurveys are drawn after their parent, so their posted objects come after the
            // parent's in the UI queue.
            for (Survey child : (ArrayList<Survey>) survey.getSubsurveys()) {
                if (child.isVisible()) {
                    loadSurvey(child);
                }
            }
        }

        /**
         * Runs on the UI thread after doInBackground returns, so the loading flag is cleared
         * before onSurveyLoaded runs.
         */
        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            SurveyMapFragment.setLoading(SurveyMapFragment.this, false);
            SurveyMapFragment.onSurveyLoaded(SurveyMapFragment.this);
        }

        /**
         * Renders the label text into a bitmap for a marker. Anchor (0.5, 1.0) puts the bottom
         * centre of the bitmap on the point. A label that measures no width gets a bitmap one pixel
         * wide, because Bitmap.createBitmap rejects a zero width.
         */
        public final ab0 createLabelMarker(LatLng position, String label) {
            Rect bound = new Rect();
            SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).getTextBounds(label, 0, label.length(), bound);
            //Make room for the descenders
            bound.inset(0, (int) -SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).descent());
            // The negative inset grows the height by the truncated descent at top and bottom: text
            // bounds 20 pixels high with a descent of 4.7 give an inset of -4 and a bitmap 28
            // pixels high.
            Bitmap labelBitmap = Bitmap.createBitmap(Math.max(1, bound.width()), bound.height(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(labelBitmap);
            // The baseline sits one descent above the bitmap's bottom, in the space the inset
            // added below the text bounds; x is half the bitmap's width.
            bitmapCanvas.drawText(label, bitmapCanvas.getWidth() / 2,
                    bitmapCanvas.getHeight() - SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).descent(),
                    SurveyMapFragment.getLabelPaint(SurveyMapFragment.this));
            return new ab0().v(position).z(5.0F).q(hb.a(labelBitmap)).d(0.5F, 1.0F);
        }

        /**
         * Only the first survey passed to execute is loaded; any further arguments are ignored.
         */
        @Override
        public Void doInBackground(Survey... surveys) {
            loadSurvey(surveys[0]);
            return null;
        }
    }

    /**
     * Implements l00.b and keeps an info view that starts as null.
     */
    public class MarkerInfoWindowAdapter implements l00.b {

        public View infoView = null;

        public MarkerInfoWindowAdapter() {}
    }
}
