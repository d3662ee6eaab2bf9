package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

/**
 * A point drawn on the survey map: its marker (and label marker), where it was drawn, the survey,
 * entity and shape it belongs to, its position in the shape, and the polyline or polygon it is a
 * vertex of with its vertex and ring indices, so a moved marker can update them.
 */
public class MeasureLabel {

    private final Marker marker;
    private final LatLng location;
    private final SurveyUnit surveyUnit;
    private final Entity entity;
    private final int entityIndex;
    private final Shape shape;
    private final int position;
    private final Point2 point;
    private Polyline polyline;
    private final int polylineIndex;
    private Polygon polygon;
    private final int vertexIndex;
    private final int ringIndex;
    private final Marker label;
    private final ArrayList<Polyline> polylines = new ArrayList<>();
    private final ArrayList<Polygon> polygons = new ArrayList<>();

    public MeasureLabel(Marker marker, LatLng location, SurveyUnit surveyUnit, Entity entity, int entityIndex, Shape shape,
                        int position, Point2 point, Polyline polyline, int polylineIndex, Polygon polygon, int vertexIndex,
                        int ringIndex, Marker label) {
        this.marker = marker;
        this.location = location;
        this.surveyUnit = surveyUnit;
        this.entity = entity;
        this.entityIndex = entityIndex;
        this.shape = shape;
        this.position = position;
        this.point = point;
        this.polyline = polyline;
        this.polylineIndex = polylineIndex;
        this.polygon = polygon;
        this.vertexIndex = vertexIndex;
        this.ringIndex = ringIndex;
        this.label = label;
    }

    /** The label marker that follows the point; null while labels are not drawn. */
    public Marker getMarker() {
        return label;
    }

    /** The point's own marker, the overlay a tap or drag on the map hands over. */
    public Marker getOverlay() {
        return marker;
    }

    /** The label layer over the point, hidden while a point is picked; null while labels are not drawn. */
    public Marker getLayer() {
        return label;
    }

    public Marker getLabel() {
        return label;
    }

    public LatLng getLatLng() {
        return location;
    }

    public SurveyUnit getSurveyUnit() {
        return surveyUnit;
    }

    public Entity getEntity() {
        return entity;
    }

    public int getEntityIndex() {
        return entityIndex;
    }

    public Shape getShape() {
        return shape;
    }

    public long getObjectId() {
        return shape.getId();
    }

    /** The point's position in its shape. */
    public int getPosition() {
        return position;
    }

    public Point2 getPoint() {
        return point;
    }

    public Point2 getLocation() {
        return point;
    }

    public Point2 getLayerId() {
        return point;
    }

    public Point2 toPoint() {
        return point;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public int getPolylineIndex() {
        return polylineIndex;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public int getVertexIndex() {
        return vertexIndex;
    }

    public int getRingIndex() {
        return ringIndex;
    }

    /** A line drawn after the point that has it as a vertex. */
    public void addPolyline(Polyline polyline) {
        polylines.add(polyline);
        if (this.polyline == null) this.polyline = polyline;
    }

    /** An area drawn after the point that has it as a vertex. */
    public void addPolygon(Polygon polygon) {
        polygons.add(polygon);
        if (this.polygon == null) this.polygon = polygon;
    }
}
