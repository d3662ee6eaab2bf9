/*
 * Wires user input on the survey map to survey data and map overlays. setupMapListeners registers
 * callbacks on the googleMap loader for map readiness, camera idle, marker drags, clicks, taps and
 * releases, and polygon and polyline selection. Most callbacks share the fragment's selection
 * state (selected node, selected index, selected polygon or polyline) and call refreshMapState
 * after changing it. Dragging a marker rewrites the linked point's stored coordinates and rebuilds
 * each polyline or polygon that uses that point, then points every overlay list at the rebuilt
 * shape. googleMap must be assigned before setupMapListeners is called, or no listeners are
 * attached.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;
import unnamed.BitmapLoader;
import unnamed.CameraUpdates;
import unnamed.GnssUtils;
import unnamed.MeasureLabel;
import unnamed.NodePair;
import unnamed.PointKey;
import unnamed.PolygonLabel;
import unnamed.PolygonOptions;
import unnamed.Polyline;
import unnamed.PolylineLabel;
import unnamed.Point2;
import unnamed.ProjectionHelper;
import unnamed.ReversibleAction;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.Survey;

/**
 * Map screen fragment that also serves as the listener for the add, edit, remove, select and
 * import dialogs named in its implements clause, so their results come back to this one object.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener,
        AddSubsurveyFragment.Listener, AddEntityFragment.Listener, AddShapeFragment.Listener,
        AddPointFragment.Listener, AddAreaFragment.Listener, RemoveObjectFragment.Listener,
        SelectObjectFragment.Listener, EditSurveyFragment.Listener, EditEntityFragment.Listener,
        EditShapeFragment.Listener, EditPointFragment.Listener, EditAreaFragment.Listener,
        EditRouteFragment.Listener, ChooseParentDialogFragment.Listener, ChoosePositionDialogFragment.Listener,
        UniqueInstanceFragment.Listener, GetImportParametersFragment.Listener, IndirectTypeFragment.Listener,
        IndirectPointFragment.Listener, EditPointsFragment.Listener {

    /**
     * Survey shown and edited on this map.
     */
    public Survey survey;
    /**
     * Main map loader: every listener below is attached to it, and rebuilt polylines and polygons
     * are added to it.
     */
    public BitmapLoader googleMap;
    /**
     * Second map loader used only by the zoom view during a drag; when it is null the zoom view
     * camera is not moved.
     */
    public BitmapLoader areaLayer;
    public boolean stateFlag = false;

    /**
     * Attaches every map callback in one pass; returns early with nothing registered when
     * googleMap is still null, so call it again once the map is available.
     */
    public final void setupMapListeners() {
        if (googleMap == null) {
            return;
        }
        if(googleMap != null){
            googleMap.setMapReadyListener(new BitmapLoader.MapReadyListener(){
                @Override
                public void onMapReady() {
                    // refresh the shown coordinates on moving the map with crosshair on center
                    if(SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)){
                        // Latitude and longitude are read from two separate getCameraPosition
                        // calls, then joined into one LatLng for the offset removal below.
                        double latitude = googleMap.getCameraPosition().center.latitude;
                        double longitude = googleMap.getCameraPosition().center.longitude;
                        // removeGoogleOffset converts the on-screen map position back to survey
                        // coordinates using the current map layer and coordinate scale, the same
                        // pair used when a dragged point is stored.
                        SurveyMapFragment.getCrossView(SurveyMapFragment.this).setDisplayCoords(GnssUtils.removeGoogleOffset(new LatLng(latitude, longitude), SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getCoordinateScale(SurveyMapFragment.this)));
                    }
                }
            });
        }
        // When the camera stops moving, and only while isLoading is true, the compass state and
        // the map state are updated.
        googleMap.setCameraIdleListener(new BitmapLoader.CameraIdleListener(){
            @Override
            public void onCameraIdle() {
                if(SurveyMapFragment.isLoading(SurveyMapFragment.this)) {
                    // Compass is turned on whenever the camera center is not equal to the cursor
                    // position; LatLng equality compares exact values, so any small pan away from
                    // the cursor counts as different.
                    SurveyMapFragment.setCompassOn(SurveyMapFragment.this, !googleMap.getCameraPosition().center.equals(SurveyMapFragment.getCursorPosition(SurveyMapFragment.this)));
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                }
            }
        });


        // Drag callbacks run in the order start, drag (repeated), end; onMarkerDragStart sets the
        // start point that the other two read.
        googleMap.setMarkerDragListener(new BitmapLoader.MarkerDragListener() {
            @Override
            public void onMarkerDragEnd(Route2 marker) {
                // Hides the zoom view first, then logs the move with the point found for the
                // dragged marker, which by now holds its final coordinates.
                setZoomViewShown(false);
                MyApplication.gisEngine.logEvent("SurveyMapFragment.pointMoved", null, SurveyMapFragment.findPolyline(SurveyMapFragment.this, marker).getPoint(), null);
            }

            @Override
            public void onMarkerDragStart(Route2 marker) {
                // Starting a drag shows all five action layers again, undoing the hiding done by a
                // marker click.
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);
                // Any existing selection is cleared so the selection tracker and selected node do
                // not refer to a marker that is now moving; the map is refreshed only when there
                // was a selection.
                if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) != -1) {
                    SurveyMapFragment.getSelectionTracker(SurveyMapFragment.this).reset();
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                }
                // Dragging is switched off when either isLoading or isLabelsShown is true; the two
                // branches do the same thing.
                if (SurveyMapFragment.isLoading(SurveyMapFragment.this)) {
                    SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                }
                else
                    if (SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                    SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                }


                // Start point is the survey point linked to the dragged marker;
                // updatePointCoordinates below changes this same object in place during the drag.
                SurveyMapFragment.setStartPoint(SurveyMapFragment.this, SurveyMapFragment.findPolyline(SurveyMapFragment.this, marker).getPoint());
                // Undo entry of type 1 is pushed before the point's coordinates are rewritten on
                // the next line, so it is built from the point's pre-drag state.
                SurveyMapFragment.getUndoStack(SurveyMapFragment.this).add(new ReversibleAction(1, new Point2(SurveyMapFragment.getStartPoint(SurveyMapFragment.this)), null));
                // Applies the marker's current position right away, so the point and linked shapes
                // already match the marker when the drag begins.
                updatePointCoordinates(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker.getPosition());
                updateLinkedOverlays(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker);
                setZoomViewShown(true);
                updateZoomView(marker);
            }

            @Override
            public void onMarkerDrag(Route2 marker) {
                // On every drag step the zoom view follows first, then the stored point and every
                // linked shape are rewritten to the marker's new position.
                updateZoomView(marker);
                updatePointCoordinates(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker.getPosition());
                updateLinkedOverlays(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker);
            }

            // Does nothing unless both the coordinate label and areaLayer exist; when they do, it
            // shows the marker's raw map position and recenters areaLayer on it without changing
            // areaLayer's current zoom.
            public final void updateZoomView(Route2 marker) {
                if (SurveyMapFragment.getCoordinateLabel(SurveyMapFragment.this) != null) {
                    if (areaLayer != null) {
                        SurveyMapFragment.getCoordinateLabel(SurveyMapFragment.this).setDisplayCoords(marker.getPosition());
                        float zoom = areaLayer.getZoom();
                        areaLayer.animateCamera(CameraUpdates.forLatLng(marker.getPosition(), zoom));
                    }
                }

            }

            // Shows or hides the magnified view in 200 ms steps: showing grows it from 10% scale
            // and zero alpha to full size, hiding shrinks it back.
            public final void setZoomViewShown(boolean visible) {
                final View zoomView = SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.CV_mapZoomView);
                if (visible) {
                    // Alpha and scale are set before the view is made visible so it never flashes
                    // at full size before the animation starts.
                    zoomView.setAlpha(0.0f);
                    zoomView.setVisibility(View.VISIBLE);
                    zoomView.setScaleX(0.1f);
                    zoomView.setScaleY(0.1f);
                    zoomView.animate().setDuration(200).alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            // The crosshair inside the zoom view appears only after the grow
                            // animation ends.
                            SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.CV_CrossZoom).setVisibility(View.VISIBLE);
                        }
                    });
                    // Outer container is made visible at once so the growing view is not clipped
                    // by a hidden parent.
                    SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.FG_mapZoomView).setVisibility(View.VISIBLE);
                } else {
                    // When hiding, the crosshair goes first, then the view and its container
                    // become GONE only after the shrink animation ends.
                    SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.CV_CrossZoom).setVisibility(View.GONE);
                    zoomView.animate().setDuration(200).alpha(0.0f).scaleX(0.1f).scaleY(0.1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            zoomView.setVisibility(View.GONE);
                            SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.FG_mapZoomView).setVisibility(View.GONE);
                        }
                    });
                }
            }


            // Finds every route overlay whose point id equals the dragged point's id and updates
            // it according to its kind: polyline vertex, polygon vertex, or plain marker label. A
            // point shared by several overlays updates each of them.
            public final void updateLinkedOverlays(Point2 point, Route2 marker) {
                for (int i = 0; i < SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).size(); i++) {
                    // Matching is by id, not by object identity, so an overlay holding a different
                    // Point2 instance with the same id is still updated.
                    if (((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i)).getPoint().getId() == point.getId()) {
                        if (((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i)).getPolyline() != null) {
                            updatePolylineVertex((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i), marker);
                        } else if (((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i)).getPolygon() != null) {
                            updatePolygonVertex((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i), marker);
                        } else {
                            moveMarkerLabel((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i), marker);
                        }
                        // only refresh state on first stroke
                        if (SurveyMapFragment.getUndoStack(SurveyMapFragment.this).size() == 1) {
                            SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                        }
                    }
                }
            }

            // Writes the marker's map position into the point after removing the map offset for
            // the current layer and scale; latitude and longitude are converted separately.
            public final void updatePointCoordinates(Point2 point, LatLng nodeData) {
                point.setLatitude(GnssUtils.removeGoogleLatitude(nodeData.latitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getCoordinateScale(SurveyMapFragment.this)));
                point.setLongitude(GnssUtils.removeGoogleLongitude(nodeData.longitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getCoordinateScale(SurveyMapFragment.this)));
            }


            // Moves the label's own marker to the dragged position only when touch is active and
            // the label has a marker; otherwise the call does nothing.
            public final void moveMarkerLabel(MeasureLabel measureLabel, Route2 marker) {
                if (SurveyMapFragment.isTouchActive(SurveyMapFragment.this)) {
                    if (measureLabel.getMarker() != null) {
                        measureLabel.getMarker().setPosition(marker.getPosition());
                    }
                }

            }


            // Rebuilds the polygon with one vertex moved. A ring index of -1 means the outer ring;
            // any other value k selects hole k-1, so ring index 1 edits the first hole. The vertex
            // index is the position inside that ring.
            public final void updatePolygonVertex(MeasureLabel measureLabel, Route2 marker) {
                ProjectionHelper polygon = measureLabel.getPolygon();
                polygon.prepare();
                // A new options object is filled from the existing polygon so the rebuilt shape
                // keeps the same rings, stroke width, fill color and z-index.
                PolygonOptions polygonOptions = new PolygonOptions();
                int ringIndex = measureLabel.getRingIndex();
                // Outer ring branch: copies the outer ring, swaps the chosen vertex, then re-adds
                // all holes unchanged.
                if (ringIndex == -1) {
                    polygonOptions.setOuterRing(polygon.getOuterRing());
                    polygonOptions.getOuterPoints().remove(measureLabel.getVertexIndex());
                    // Moving vertex 0 also replaces the ring's last point before the new position
                    // goes in. For example, [A,B,C,D,A] with A moved to A' becomes [B,C,D,A], then
                    // [B,C,D,A'], then [A',B,C,D,A']. Any other index is a plain remove-and-insert
                    // at the same slot.
                    if (measureLabel.getVertexIndex() == 0 && polygonOptions.getOuterPoints().size() > 1) {
                        polygonOptions.getOuterPoints().remove(polygonOptions.getOuterPoints().size() - 1);
                        polygonOptions.getOuterPoints().add(marker.getPosition());
                    }
                    polygonOptions.getOuterPoints().add(measureLabel.getVertexIndex(), marker.getPosition());
                    for (List<LatLng> hole : (List<List<LatLng>>) polygon.getHoles()) {
                        polygonOptions.addHole(hole);
                    }
                } else {
                    // Hole branch: copies the outer ring and all holes first, then edits only the
                    // hole at ring index minus one.
                    polygonOptions.setOuterRing(polygon.getOuterRing());
                    for (List<LatLng> hole : (List<List<LatLng>>) polygon.getHoles()) {
                        polygonOptions.addHole(hole);
                    }
                    ((List) polygonOptions.getHoles().get(ringIndex - 1)).remove(measureLabel.getVertexIndex());
                    // For vertex 0 of a hole, the hole's last point is also removed before the new
                    // position is inserted at index 0.
                    if (measureLabel.getVertexIndex() == 0 && ((List) polygonOptions.getHoles().get(ringIndex - 1)).size() > 1) {
                        ((List) polygonOptions.getHoles().get(ringIndex - 1)).remove(((List) polygonOptions.getHoles().get(ringIndex - 1)).size() - 1);
                    }
                    ((List) polygonOptions.getHoles().get(ringIndex - 1)).add(measureLabel.getVertexIndex(), marker.getPosition());
                }
                polygonOptions.setStrokeWidth(polygon.getStrokeWidth());
                polygonOptions.setFillColor(polygon.getFillColor());
                polygonOptions.setZIndex(polygon.getZIndex());
                // Rebuilt polygon is added to googleMap as a new map object; the references below
                // are moved from the old polygon to this one.
                ProjectionHelper addPolygon = googleMap.addPolygon(polygonOptions);
                addPolygon.setVisible(true);
                // Every route overlay holding the old polygon now holds the new one, including
                // measureLabel itself, so later reads of measureLabel.getPolygon() return the
                // rebuilt shape.
                for (MeasureLabel measureOverlay : (ArrayList<MeasureLabel>) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)) {
                    if (measureOverlay.getPolygon() != null && measureOverlay.getPolygon().equals(polygon)) {
                        measureOverlay.setPolygon(addPolygon);
                    }
                }
                if (SurveyMapFragment.isTouchActive(SurveyMapFragment.this)) {
                    if (measureLabel.getMarker() != null) {
                        measureLabel.getMarker().setPosition(marker.getPosition());
                    }
                }
                // When locked, every measurement joined to the dragged point is redrawn: the label
                // paint takes the polygon's fill color, and each matching pair's node is removed
                // and replaced by a fresh measureBetween result for the same two endpoints.
                if (SurveyMapFragment.isLocked(SurveyMapFragment.this)) {
                    SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).setColor(measureLabel.getPolygon().getFillColor());
                    long originId = measureLabel.getPoint().getId();
                    for (int i = 0; i < SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).size(); i++) {
                        NodePair nodePair = (NodePair) SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).get(i);
                        // matchesAnyId is checked for each pair, so a pair touching the dragged
                        // point from either end is redrawn.
                        if (nodePair.matchesAnyId(originId)) {
                            nodePair.getNode().remove();
                            nodePair.setNode(SurveyMapFragment.measureBetween(SurveyMapFragment.this, nodePair.getFirst(), nodePair.getSecond()));
                        }
                    }
                }
                // Polygon labels in the marker overlay list are moved to the rebuilt polygon the
                // same way, so later updates find them by the new reference.
                for (PolygonLabel polygonLabel : (ArrayList<PolygonLabel>) SurveyMapFragment.getMarkerOverlays(SurveyMapFragment.this)) {
                    if (polygonLabel.getPolygon() != null && polygonLabel.getPolygon().equals(polygon)) {
                        polygonLabel.setPolygon(addPolygon);
                    }
                }
            }


            // Rebuilds the polyline with the vertex at the label's polyline index replaced; for
            // example [P0,P1,P2] with index 1 becomes [P0,P1',P2]. Unlike a polygon ring there is
            // no closing point to keep in step.
            public final void updatePolylineVertex(MeasureLabel measureLabel, Route2 marker) {
                Polyline Polyline = measureLabel.getPolyline();
                Polyline.detach();
                PointKey polylineOptions = new PointKey();
                polylineOptions.setPoints(Polyline.getPoints());
                polylineOptions.getPoints().remove(measureLabel.getPolylineIndex());
                polylineOptions.getPoints().add(measureLabel.getPolylineIndex(), marker.getPosition());
                polylineOptions.setWidth(Polyline.getWidth());
                polylineOptions.setColor(Polyline.getColor());
                // New polyline gets the old width and color, is added to googleMap, and every
                // route overlay that held the old polyline is moved to it.
                Polyline addPolyLine = googleMap.addPolyline(polylineOptions);
                addPolyLine.setVisible(true);
                for (MeasureLabel measureOverlay : (ArrayList<MeasureLabel>) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)) {
                    if (measureOverlay.getPolyline() != null && measureOverlay.getPolyline().equals(Polyline)) {
                        measureOverlay.setPolyline(addPolyLine);
                    }
                }
                if (SurveyMapFragment.isTouchActive(SurveyMapFragment.this)) {
                    if (measureLabel.getMarker() != null) {
                        measureLabel.getMarker().setPosition(marker.getPosition());
                    }
                }
                // When locked, measurement pairs touching the dragged point are rebuilt; the label
                // paint takes the color of the polyline now held by measureLabel, which after the
                // loop above is the rebuilt one with the same color.
                if (SurveyMapFragment.isLocked(SurveyMapFragment.this)) {
                    long originId = measureLabel.getPoint().getId();
                    SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).setColor(measureLabel.getPolyline().getColor());
                    for (int i = 0; i < SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).size(); i++) {
                        NodePair nodePair = (NodePair) SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).get(i);
                        if (nodePair.matchesAnyId(originId)) {
                            nodePair.getNode().remove();
                            nodePair.setNode(SurveyMapFragment.measureBetween(SurveyMapFragment.this, nodePair.getFirst(), nodePair.getSecond()));
                        }
                    }
                }
                // Line labels that pointed at the old polyline are moved to the rebuilt one so
                // they keep following the shape.
                for (PolylineLabel PolylineLabel : (ArrayList<PolylineLabel>) SurveyMapFragment.getLineMarkerOverlays(SurveyMapFragment.this)) {
                    if (PolylineLabel.getPolyline() != null && PolylineLabel.getPolyline().equals(Polyline)) {
                        PolylineLabel.setPolyline(addPolyLine);
                    }
                }
            }

        });

        // Returns true in every branch. What a click does depends on isBusy and, when busy, on the
        // mode value.
        googleMap.setMarkerClickListener(new BitmapLoader.MarkerClickListener() {
            @Override
            public boolean onMarkerClick(Route2 marker) {
                // Not busy: the action layers are hidden, the marker becomes the selected node
                // with its index, the map is refreshed, then the marker is selected and reported
                // through onPointSelected.
                if (!SurveyMapFragment.this.isBusy()) {
                    if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                        SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                    }
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, marker);
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, SurveyMapFragment.getNodeIndex(SurveyMapFragment.this, marker));
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                    marker.select();
                    SurveyMapFragment.onPointSelected(SurveyMapFragment.this, marker);
                } else {
                    int mode = SurveyMapFragment.getMode(SurveyMapFragment.this);

                    // Busy in modes 1, 2 or 3: the clicked marker's point is passed to
                    // onIndirectPointReturned when a linked overlay is found. In modes 4 or 5 the
                    // marker is selected only if it is already in the selection list; any other
                    // mode ignores the click.
                    if (mode != 1 && mode != 2 && mode != 3){
                        if ((mode == 4 || mode == 5) && SurveyMapFragment.getSelectionList(SurveyMapFragment.this).contains(marker)){
                            SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, marker);
                            SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, SurveyMapFragment.getNodeIndex(SurveyMapFragment.this, marker));
                            marker.select();
                            SurveyMapFragment.onPointSelected(SurveyMapFragment.this, marker);
                        }
                    } else {
                        MeasureLabel measureOverlay = SurveyMapFragment.findPolyline(SurveyMapFragment.this, marker);
                        // A marker with no linked overlay is skipped instead of returning a null
                        // point.
                        if (measureOverlay != null){
                            SurveyMapFragment.this.onIndirectPointReturned(measureOverlay.getPoint());
                        }
                    }
                }
                return true;
            }
        });

        googleMap.setMapClickListener(new BitmapLoader.MapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map stops dragging under the same condition as the other handlers,
                // clears any selection, and shows all action layers again.
                if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                    SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                }
                // The refresh runs only when something was selected, so taps on an already clear
                // map do not redraw.
                if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) != -1) {
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                }

                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

            }
        });

        googleMap.setMarkerTapListener(new BitmapLoader.MarkerTapListener() {
            @Override
            public void onMarkerTap(Route2 marker) {
                // Not busy: the action layers are shown and the overlay flag is flipped, so
                // repeated taps alternate it on and off.
                if (!SurveyMapFragment.this.isBusy()) {
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                    SurveyMapFragment.setOverlayEnabled(SurveyMapFragment.this, !SurveyMapFragment.isOverlayEnabled(SurveyMapFragment.this));
                    marker.select();
                } else {
                    // Busy handling applies only in mode 5 and depends on the selected index;
                    // other modes ignore the tap.
                    if(SurveyMapFragment.getMode(SurveyMapFragment.this) == 5) {
                        if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 6) {
                            // Only markers at position 2 or later in the selection list clear
                            // work; indexOf returns -1 for a missing marker, so it is skipped.
                            // Position 3, for example, passes 2 to clearPendingWork.
                            if (SurveyMapFragment.getSelectionList(SurveyMapFragment.this).indexOf(marker) > 1){
                                SurveyMapFragment.getSelectionTracker(SurveyMapFragment.this).reset();
                                SurveyMapFragment.this.clearPendingWork(SurveyMapFragment.getSelectionList(SurveyMapFragment.this).indexOf(marker)-1);
                            }
                        } else if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 7) {
                            // The title is split on commas and its second part is read as an
                            // integer n, which is turned into 2n-1; a title "x,3" gives 5. A title
                            // without a comma throws ArrayIndexOutOfBoundsException, and a
                            // non-numeric second part throws NumberFormatException.
                            String[] split = marker.getTitle().split(",");
                            SurveyMapFragment.getSelectionTracker(SurveyMapFragment.this).reset();
                            SurveyMapFragment.this.clearPendingWork((Integer.parseInt(split[1]) * 2) - 1);
                        }
                    }
                }
            }
        });

        googleMap.setMarkerReleaseListener(new BitmapLoader.MarkerReleaseListener() {
            @Override
            public void onMarkerRelease(Route2 marker) {
                // On release the marker itself is removed from the map when the selected index is
                // 3, 4, 5 or 7; in every case the selection is then cleared and the map refreshed.
                if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 4 || SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 3 || SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 5 || SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 7) {
                    marker.remove();
                }
                SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
            }

        });

        // Polygon selection is handled only in mode 0: action layers are hidden, any point
        // selection is dropped, and the polygon becomes the selected polygon before the refresh.
        googleMap.setPolygonSelectListener(new BitmapLoader.PolygonSelectListener() {
            @Override
            public void onPolygonSelect(ProjectionHelper polygon) {
                if (SurveyMapFragment.getMode(SurveyMapFragment.this) == 0) {
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);
                    if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                        SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                    }
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.setSelectedPolygon(SurveyMapFragment.this, polygon);
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                }
            }
        });

        // Polyline selection in mode 0 mirrors polygon selection. In mode 5 the point selection is
        // cleared and the polyline is passed to addPolylineNode without a refresh here; other
        // modes ignore it.
        googleMap.setPolylineSelectListener(new BitmapLoader.PolylineSelectListener() {
            @Override
            public void onPolylineSelect(Polyline polyLine) {
                if (SurveyMapFragment.getMode(SurveyMapFragment.this) == 0) {
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);
                    if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                        SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                    }
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.setSelectedPolyline(SurveyMapFragment.this, polyLine);
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                } else if (SurveyMapFragment.getMode(SurveyMapFragment.this) == 5){
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.addPolylineNode(SurveyMapFragment.this, polyLine);
                }
            }
        });
    }
}
