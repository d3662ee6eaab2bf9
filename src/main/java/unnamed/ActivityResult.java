/*
 * Holds an activity's result code and returned Intent with a version number, and writes all three
 * to a Parcel as fields 1 to 3 inside a ParcelWriter object header; the ActivityResultCreator in
 * CREATOR rebuilds instances.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult extends AbstractSafeParcelable {


    public final int versionCode;
    public int resultCode;
    public Intent data;

    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.versionCode);
        ParcelWriter.writeInt(parcel, 2, this.resultCode);
        ParcelWriter.writeParcelable(parcel, 3, this.data, flags, false);
        // Closes the header with the start position returned above, so that value must be passed
        // back unchanged.
        ParcelWriter.finishObjectHeader(parcel, start);
    }

    public static final Parcelable.Creator<ActivityResult> CREATOR = new ActivityResultCreator();

    public ActivityResult(int versionCode, int resultCode, Intent data) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = data;
    }

}
