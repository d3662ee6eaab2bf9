/*
 * Extends AbstractEntity's id, parent and child with an int position and carries it through an
 * Android Parcel. writeToParcel writes the inherited fields first and the position last. The
 * Parcel constructor reads them back in that same order, which the two methods must keep. CREATOR
 * rebuilds instances through that constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A con_lin row: a linepoint at a position in a contour.
 */
public class PositionedRecord extends AbstractEntity {

    /**
     * Stays -1 unless a position is given, as happens with the no-argument constructor.
     */
    public int position = -1;

    public PositionedRecord() {
    }

    public PositionedRecord(long id, Contour parent, LocationPoint child, int position) {
        super(id, parent, child);
        this.position = position;
    }

    public PositionedRecord(Parcel in) {
        super(in);
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<PositionedRecord> CREATOR = new Parcelable.Creator<PositionedRecord>() {
        @Override
        public PositionedRecord createFromParcel(Parcel in) {
            return new PositionedRecord(in);
        }

        @Override
        public PositionedRecord[] newArray(int size) {
            return new PositionedRecord[size];
        }
    };

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // A missing parent or child prints as null rather than throwing.
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]" + " position:[" + position + "]";
    }
}
