/*
 * Links a SurveyUnit parent to an ArItem child and carries three ints for drawing it. The Parcel
 * layout is the base fields followed by marker, markerColor and lineColor, written and read in
 * that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sur_are row: an area of a survey, with the marker and colours it is drawn with.
 */
public class AreaStyle extends AbstractEntity {

    /**
     * The three style values stay -1 unless given by the full constructor, the Parcel or a setter.
     */
    public int marker = -1;
    public int markerColor = -1;
    public int lineColor = -1;

    public AreaStyle() {
    }

    public AreaStyle(long id, SurveyUnit parent, ArItem child, int marker, int markerColor, int lineColor) {
        super(id, parent, child);
        this.marker = marker;
        this.markerColor = markerColor;
        this.lineColor = lineColor;
    }

    public AreaStyle(Parcel in) {
        super(in);
        // These reads must follow super(in) and keep the order of writeToParcel; reordering either
        // side swaps values silently, since all three are ints.
        marker = in.readInt();
        markerColor = in.readInt();
        lineColor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the base fields so the Parcel constructor can read the base part first.
        dest.writeInt(marker);
        dest.writeInt(markerColor);
        dest.writeInt(lineColor);
    }

    public static final Parcelable.Creator<AreaStyle> CREATOR = new Parcelable.Creator<AreaStyle>() {
        @Override
        public AreaStyle createFromParcel(Parcel in) {
            return new AreaStyle(in);
        }

        @Override
        public AreaStyle[] newArray(int size) {
            return new AreaStyle[size];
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

    @Override
    public String toString() {
        // Null links print as null instead of throwing, and the style values follow the ids in
        // field order.
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]" + " marker:[" + marker + "]" + " markerColor:[" + markerColor + "]" + " lineColor:[" + lineColor + "]";
    }
}
