/*
 * Links a SurveyUnit parent to an Entity child and carries four ints for drawing it. The Parcel
 * layout is the base fields followed by marker, markerColor, lineColor and fillColor, written and
 * read in that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sur_ent row: an entity of a survey, with the marker and colours it is drawn with.
 */
public class Attribute extends AbstractEntity {

    /**
     * The four style values stay -1 unless given by the full constructor, the Parcel or a setter.
     */
    public int marker = -1;
    public int markerColor = -1;
    public int lineColor = -1;
    public int fillColor = -1;

    public Attribute() {
    }

    public Attribute(long id, SurveyUnit parent, Entity child, int marker, int markerColor, int lineColor, int fillColor) {
        super(id, parent, child);
        this.marker = marker;
        this.markerColor = markerColor;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
    }

    public Attribute(Parcel in) {
        super(in);
        // These reads must follow super(in) and match writeToParcel's order; as all four are ints,
        // any mismatch swaps colours without an error.
        marker = in.readInt();
        markerColor = in.readInt();
        lineColor = in.readInt();
        fillColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the base fields so the Parcel constructor can read the base part first.
        dest.writeInt(marker);
        dest.writeInt(markerColor);
        dest.writeInt(lineColor);
        dest.writeInt(fillColor);
    }

    public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel in) {
            return new Attribute(in);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };

    public int getMarker() {
        return marker;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public int getMarkerColor() {
        return markerColor;
    }

    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public String toString() {
        // Null links print as null instead of throwing; the style values follow the ids in field
        // order.
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]" + " marker:[" + marker + "]" + " markerColor:[" + markerColor + "]" + " lineColor:[" + lineColor + "]" + " fillColor:[" + fillColor + "]";
    }
}
