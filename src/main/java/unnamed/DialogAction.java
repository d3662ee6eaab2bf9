package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the tree nodes that wrap a record with its children: the node type (1 survey, 2 entity,
 * 3 shape, 4 point, 5 area, ...) and whether the node is shown.
 */
public abstract class DialogAction implements Parcelable {

    public int type;
    public boolean show = true;

    public DialogAction(int type, boolean show) {
        this.type = type;
        this.show = show;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public DialogAction(Parcel in) {
        type = in.readInt();
        show = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByte((byte) (show ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
