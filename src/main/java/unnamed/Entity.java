/*
 * Holds an entities row as a Feature with typeId 2. The Parcel form is Feature's part first,
 * written by super, followed by type, label and notes, and Entity(Parcel) reads them back in that
 * same order. matches compares every field, including id and typeId.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entities row: the entity type (point, line, polygon ...), label and notes.
 */
public class Entity extends Feature {

    public int type = 0;
    public String label = "";
    public String notes = "";

    /**
     * The constructors that take field values all go through this one, so each of them sets typeId
     * to 2.
     */
    public Entity() {
        typeId = 2;
    }

    public Entity(long id, int type, String label, String notes) {
        this();
        this.id = id;
        this.type = type;
        this.label = label;
        this.notes = notes;
    }

    /**
     * The label and notes strings are shared with other rather than copied, which is harmless
     * because strings are immutable.
     */
    public Entity(Entity other) {
        this(other.id, other.type, other.label, other.notes);
    }

    /**
     * super(in) must run first, because writeToParcel writes Feature's part before type, label and
     * notes.
     */
    public Entity(Parcel in) {
        super(in);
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

    public static final Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel in) {
            return new Entity(in);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };

    @Override
    public boolean matches(Object object) {
        if (!(object instanceof Entity)) {
            return false;
        }
        Entity other = (Entity) object;
        // A null object or one of another class fails the instanceof test and gives false;
        // otherwise every field must be equal.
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
        return "Entity id:[" + id + "]" + " type:[" + type + "]" + " label:[" + label + "]" + " notes:[" + notes + "]";
    }
}
