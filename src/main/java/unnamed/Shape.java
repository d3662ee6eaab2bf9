/*
 * Adds a shape type, label and notes to a Feature and fixes typeId at 3 on every path through the
 * no-argument constructor. The parcel constructor skips that constructor, so typeId there comes
 * from whatever Feature's parcel constructor reads. writeToParcel and the Parcel constructor must
 * keep the same field order. matches compares id, typeId and the three fields one by one.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shapes row: the shape type, label and notes.
 */
public class Shape extends Feature {

    public int type = 0;
    /**
     * Empty defaults keep label and notes non-null for shapes built without arguments, which
     * matters because matches calls equals on them.
     */
    public String label = "";
    public String notes = "";

    public Shape() {
        typeId = 3;
    }

    public Shape(long id, int type, String label, String notes) {
        // Runs the no-argument constructor first so typeId is 3 before the fields are set.
        this();
        this.id = id;
        this.type = type;
        this.label = label;
        this.notes = notes;
    }

    public Shape(Shape other) {
        // Copies by value through the four-field constructor; the strings are shared, which is
        // harmless because Strings are immutable.
        this(other.id, other.type, other.label, other.notes);
    }

    public Shape(Parcel in) {
        super(in);
        // Order is type, label, notes, after the base fields, mirroring writeToParcel.
        type = in.readInt();
        label = in.readString();
        notes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
        dest.writeString(label);
        dest.writeString(notes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Shape> CREATOR = new Parcelable.Creator<Shape>() {
        @Override
        public Shape createFromParcel(Parcel in) {
            return new Shape(in);
        }

        @Override
        public Shape[] newArray(int size) {
            return new Shape[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        // instanceof is also false for null, so matches(null) returns false.
        if (!(object instanceof Shape)) {
            return false;
        }
        Shape other = (Shape) object;
        // typeId is compared as well, so a Shape whose parcel-read typeId is not 3 never matches a
        // constructed one with equal fields.
        return other.id == id && other.typeId == typeId
                && other.type == type
                && other.label.equals(label)
                && other.notes.equals(notes);
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }


    @Override
    public String toString() {
        return "Shape id:[" + id + "]" + " type:[" + type + "]" + " label:[" + label + "]" + " notes:[" + notes + "]";
    }
}
