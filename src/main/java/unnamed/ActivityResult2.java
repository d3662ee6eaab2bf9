/*
 * Holds an activity's integer result code and an optional Intent, and moves them through a Parcel.
 * writeToParcel writes the code, then a 0/1 presence flag, then the Intent's own fields. The
 * Parcel constructor reads them back in that same order, and CREATOR uses that constructor to
 * rebuild instances.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult2 implements Parcelable {
    public final Intent data;
    public final int resultCode;

    public ActivityResult2(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public ActivityResult2(Parcel parcel) {
        resultCode = parcel.readInt();
        // The flag is read before any Intent data, so a null Intent round-trips without consuming
        // bytes meant for later fields.
        data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }

    public static final Creator<ActivityResult2> CREATOR = new Creator<ActivityResult2>() {
        @Override
        public ActivityResult2 createFromParcel(Parcel parcel) {
            return new ActivityResult2(parcel);
        }
        @Override
        public ActivityResult2[] newArray(int size) {
            return new ActivityResult2[size];
        }
    };

    public static String resultCodeToString(int resultCode) {
        String name;
        switch (resultCode) {
            // Only -1 and 0 get names; any other code, such as 5, prints as "5".
            case -1: name = "RESULT_OK"; break;
            case 0: name = "RESULT_CANCELED"; break;
            default: name = String.valueOf(resultCode); break;
        }
        return name;
    }

    @Override
    public String toString() {
        return "ActivityResult{" +
                "resultCode=" + resultCodeToString(resultCode) +
                ", data=" + data +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        // This order must match the reads in the Parcel constructor, or every later field is read
        // from the wrong position.
        dest.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(dest, flags);
        }
    }

    public Intent getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }
}
