/*
 * Links a parent Entity to a child Shape under an id, adding a position and a container index,
 * both -1 until set. The id and both links live in fields inherited from AbstractEntity, which
 * also writes and reads them in a Parcel before this class appends position and container. CREATOR
 * rebuilds an instance through the Parcel constructor, so the write and read orders must stay in
 * step.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class PlacedEntity extends AbstractEntity {

    /**
     * -1 marks an index not yet assigned; the no-argument constructor keeps both at -1.
     */
    public int position = -1;
    public int container = -1;

    public PlacedEntity (long id, Entity parent, Shape child, int position, int container) {
        this.id = id;
        this.parentFeature = parent;
        this.childFeature = child;
        this.position = position;
        this.container = container;
    }

    public PlacedEntity () {
        super();
    }


    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // A missing parent or child prints as null instead of throwing, so partly built links can
        // still be logged.
        buffer
            .append("id:[").append(this.id).append("]")
            .append(" entity (parent):[").append(this.parentFeature != null ? this.parentFeature.getId() : null).append("]")
            .append(" shape (child):[").append(this.childFeature != null ? this.childFeature.getId() : null).append("]")
            .append(" position:[").append(position).append("]")
            .append(" container:[").append(container).append("]")
        ;

        return buffer.toString();
    }

    // ------------------------------------------------------------------------------------
    // Mandatory setters / getters
    // ------------------------------------------------------------------------------------
    public int getContainer() {
        return container;
    }

    public Entity getParentBlock() {
        // Casts the inherited parent field; the main constructor only ever stores an Entity there.
        return (Entity)this.parentFeature;
    }

    public int getPosition() {
        return position;
    }

    public void setContainer(int container) {
        this.container = container;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    // ------------------------------------------------------------------------------------
    // Parcelable interface
    // ------------------------------------------------------------------------------------
    public static final Parcelable.Creator<PlacedEntity> CREATOR = new Parcelable.Creator() {
        public PlacedEntity createFromParcel(Parcel in) {
            return new PlacedEntity(in);
        }
        public PlacedEntity[] newArray(int size) {
            return new PlacedEntity[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data goes first, and the Parcel constructor reads the two ints only after
        // super(input) has consumed it.
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
        dest.writeInt(container);
    }

    public PlacedEntity(Parcel input) {
        super(input);
        this.position   = input.readInt();
        this.container  = input.readInt();
    }

}
