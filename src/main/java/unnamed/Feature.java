package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the database records: the row id and the record type code (1 survey, 2 entity, 3 shape,
 * 4 point, 10 area, 12 reading, 14 reference point, 16 face, 18 contour, 20 location point,
 * 21 route, 23 leg). A record not yet stored has id -1.
 */
public abstract class Feature implements Parcelable {

    public long id = -1;
    public int typeId = 0;

    public Feature() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Feature(Parcel in) {
        id = in.readLong();
        typeId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(typeId);
    }

    /**
     * True when other is a record of the same class with the same values.
     */
    public abstract boolean matches(Object other);

    @Override
    public boolean equals(Object other) {
        return matches(other);
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32)) * 31 + typeId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRecordType() {
        return typeId;
    }
}
