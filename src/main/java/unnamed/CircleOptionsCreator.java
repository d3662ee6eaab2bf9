/*
 * Rebuilds a CircleOptions from a Parcel laid out as an object header followed by tagged fields.
 * It reads the object's end offset, then reads one field header at a time and dispatches on the
 * field id to a typed ParcelReader call. Last, it checks the final position against that end
 * offset. Fields missing from the parcel keep the defaults set before the loop: null for center
 * and stroke pattern, zero for numbers, false for the flags.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class CircleOptionsCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        // The returned offset marks where this object's data stops and bounds the read loop below.
        int end = ParcelReader.validateObjectHeader(parcel);
        LatLng center = null;
        ArrayList strokePattern = null;
        double radius = 0.0D;
        float strokeWidth = 0.0F;
        int strokeColor = 0;
        int fillColor = 0;
        float zIndex = 0.0F;
        boolean visible = false;
        boolean clickable = false;

        // Fields may come in any order, and a later field with a repeated id overwrites the
        // earlier value.
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
            case 2:
                center = (LatLng)ParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
                break;
            case 3:
                radius = ParcelReader.readDouble(parcel, header);
                break;
            case 4:
                strokeWidth = ParcelReader.readFloat(parcel, header);
                break;
            case 5:
                strokeColor = ParcelReader.readInt(parcel, header);
                break;
            case 6:
                fillColor = ParcelReader.readInt(parcel, header);
                break;
            case 7:
                zIndex = ParcelReader.readFloat(parcel, header);
                break;
            case 8:
                visible = ParcelReader.readBoolean(parcel, header);
                break;
            case 9:
                clickable = ParcelReader.readBoolean(parcel, header);
                break;
            case 10:
                strokePattern = ParcelReader.createTypedList(parcel, header, PatternItem.CREATOR);
                break;
            // Unrecognised ids are stepped over instead of failing, so a parcel carrying extra
            // fields still yields a circle.
            default:
                ParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Runs only after the loop, comparing the read position with the end offset taken from the
        // header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new CircleOptions(center, radius, strokeWidth, strokeColor, fillColor, zIndex, visible, clickable, strokePattern);
    }

    /**
     * Typed as CircleOptions so that the Parcelable framework can fill arrays of this kind.
     */
    public final Object[] newArray(int i) {
        return new CircleOptions[i];
    }
}
