/*
 * Holds one leg of a route as record type 23 with a label and notes, and carries it through
 * Android parcels in the order writeToParcel writes and the Parcel constructor reads. Equality
 * goes through matches, which compares id, type, label and notes.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A legs row: one leg of a route.
 */
public class Leg extends Feature {

    public String label = "";
    public String notes = "";

    /**
     * Every other constructor except the Parcel one chains here, so those legs get type 23; the
     * Parcel constructor takes typeId from the parcel instead.
     */
    public Leg() {
        typeId = 23;
    }

    public Leg(long id, String label, String notes) {
        this();
        this.id = id;
        this.label = label;
        this.notes = notes;
    }

    public Leg(Leg other) {
        this(other.id, other.label, other.notes);
    }

    public Leg(Parcel in) {
        // Feature's id and typeId must come first, then label and notes, mirroring writeToParcel;
        // a different order would shift every later value.
        super(in);
        label = in.readString();
        notes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(label);
        dest.writeString(notes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>() {
        @Override
        public Leg createFromParcel(Parcel in) {
            return new Leg(in);
        }

        @Override
        public Leg[] newArray(int size) {
            return new Leg[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        if (!(object instanceof Leg)) {
            return false;
        }
        Leg other = (Leg) object;
        // Feature's hashCode uses only id and typeId, so legs that match here also share a hash.
        return other.id == id && other.typeId == typeId
                && other.label.equals(label)
                && other.notes.equals(notes);
    }

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }


    @Override
    public String toString() {
        return "Leg id:[" + id + "]" + " label:[" + label + "]" + " notes:[" + notes + "]";
    }
}
