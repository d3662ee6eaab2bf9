package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the link rows that tie a child record to a parent record (sur_hie, sur_ent, ent_sha,
 * sha_poi, sur_are, are_meas, ...). A link not yet stored has id -1.
 */
public abstract class AbstractEntity implements Parcelable {

    public long id = -1;
    public Feature parentFeature = null;
    public Feature childFeature = null;

    public AbstractEntity() {
    }

    public AbstractEntity(long id, Feature parent, Feature child) {
        this.id = id;
        this.parentFeature = parent;
        this.childFeature = child;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; parent and child carry their own
     * class.
     */
    public AbstractEntity(Parcel in) {
        id = in.readLong();
        parentFeature = in.readParcelable(Feature.class.getClassLoader());
        childFeature = in.readParcelable(Feature.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(parentFeature, flags);
        dest.writeParcelable(childFeature, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Feature getParent() {
        return parentFeature;
    }

    public Feature getChild() {
        return childFeature;
    }

    public void setParent(Feature parent) {
        this.parentFeature = parent;
    }

    public void setChild(Feature child) {
        this.childFeature = child;
    }
}
