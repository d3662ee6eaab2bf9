package unnamed;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.ArrayList;

/**
 * An entity of a survey tree with its shapes (PointGroupItem nodes) and the marker and colours of
 * its survey link.
 */
public class SurveyEntity extends DialogAction {

    public Entity entity = null;
    public ArrayList<PointGroupItem> shapes = new ArrayList<>();
    public int marker = -1;
    public int markerColor = -1;
    public int lineColor = -1;
    public int fillColor = -1;

    public SurveyEntity() {
        super(2, true);
    }

    /**
     * A null list keeps the empty list; a given list is stored, not copied.
     */
    public SurveyEntity(Entity entity, ArrayList shapes, int marker, int markerColor, int lineColor, int fillColor, boolean show) {
        this();
        this.entity = entity;
        if (shapes != null) {
            this.shapes = shapes;
        }
        this.marker = marker;
        this.markerColor = markerColor;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.show = show;
    }

    /**
     * Shares the entity and the shape list with other.
     */
    public SurveyEntity(Entity entity, ArrayList shapes, int marker, int markerColor, int lineColor, int fillColor) {
        this(entity, shapes, marker, markerColor, lineColor, fillColor, true);
    }

    public SurveyEntity(SurveyEntity other) {
        this(other.entity, other.shapes, other.marker, other.markerColor, other.lineColor, other.fillColor, other.show);
    }

    public SurveyEntity(Parcel in) {
        super(in);
        entity = in.readParcelable(Entity.class.getClassLoader());
        shapes = in.createTypedArrayList(PointGroupItem.CREATOR);
        marker = in.readInt();
        markerColor = in.readInt();
        lineColor = in.readInt();
        fillColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(entity, flags);
        dest.writeTypedList(shapes);
        dest.writeInt(marker);
        dest.writeInt(markerColor);
        dest.writeInt(lineColor);
        dest.writeInt(fillColor);
    }

    public static final Parcelable.Creator<SurveyEntity> CREATOR = new Parcelable.Creator<SurveyEntity>() {
        @Override
        public SurveyEntity createFromParcel(Parcel in) {
            return new SurveyEntity(in);
        }

        @Override
        public SurveyEntity[] newArray(int size) {
            return new SurveyEntity[size];
        }
    };

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public ArrayList<PointGroupItem> getShapes() {
        return shapes;
    }

    public void setShapes(ArrayList shapes) {
        this.shapes = shapes != null ? shapes : new ArrayList<>();
    }

    public int getShapeCount() {
        return shapes != null ? shapes.size() : 0;
    }

    /**
     * The outer rings of a polygon entity: its shapes with container 0.
     */
    public int getContainerCount() {
        return getShapeCount() - getHoleCount();
    }

    /**
     * The holes of a polygon entity: its shapes with container 1.
     */
    public int getHoleCount() {
        int count = 0;
        for (PointGroupItem shape : shapes) {
            if (shape.getContainer() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * The points of all shapes of this entity.
     */
    public int getPointCount() {
        int count = 0;
        if (shapes != null) {
            for (PointGroupItem shape : shapes) {
                count += shape.getNumPoints();
            }
        }
        return count;
    }

    public int getMarker() {
        return marker;
    }

    public int getMarkerColor() {
        return markerColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * The marker drawable in the marker colour, built as an area's marker icon is.
     */
    public BitmapDescriptor getIcon(Resources resources) {
        SurveyPlan plan = new SurveyPlan();
        plan.setMarker(marker);
        plan.setMarkerColor(markerColor);
        return plan.getMarkerIcon(resources);
    }

    /**
     * The drawable id of the marker, as an area's marker gives it; map snippets carry this id.
     */
    public int getMarkerDrawableId() {
        SurveyPlan plan = new SurveyPlan();
        plan.setMarker(marker);
        return plan.getMarkerDrawableId();
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public String toString() {
        return entity + " shapes:[" + getShapeCount() + "] points:[" + getPointCount() + "] marker:[" + marker
                + "] markerColor:[" + markerColor + "] lineColor:[" + lineColor + "] fillColor:[" + fillColor
                + "] show:[" + show + "]";
    }
}
