/*
 * Carries two ints and a byte array across an Android Parcel: writeToParcel frames fields 2, 3 and
 * 4 inside a header, and CREATOR builds instances back from a Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ByteArrayParcel extends ParcelableBase {
    public final int major;
    public final int minor;
    public final byte[] payload;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The offset returned here goes to finishHeader, so every field write must stay between
        // these two calls.
        int start = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeInt(dest, 2, major);
        ParcelWriter.writeInt(dest, 3, minor);
        ParcelWriter.writeByteArray(dest, 4, payload, false);
        ParcelWriter.finishHeader(dest, start);
    }

    public ByteArrayParcel(int major, int minor, byte[] binarySerialForm) {
        super();
        this.major = major;
        this.minor = minor;
        payload = binarySerialForm;
    }

    public static final Parcelable.Creator<ByteArrayParcel> CREATOR = new ByteArrayParcelCreator();
}
